// Stand-in for the Efunfun platform SDK (sign-in, pay, customer service; not rebuilt): a game server.
package com.efunfun.efunfunplatformbasesdk.dto;

public class EfunfunServerInfo {
	private String serverid;
	private String name;

	public EfunfunServerInfo(String serverid, String name) {
		this.serverid = serverid;
		this.name = name;
	}

	public String getServerid() {
		return serverid;
	}

	public void setServerid(String serverid) {
		this.serverid = serverid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return serverid + ":" + name;
	}
}
