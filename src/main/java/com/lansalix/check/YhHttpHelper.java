package com.lansalix.check;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET that answers its listener on the calling thread.
 */
public class YhHttpHelper {

	public interface OnHttpResponseListener {
		/** code 0 with the body on HTTP 200; else the HTTP status, or -1 when the request fails. */
		void OnResponse(int code, String body);
	}

	public void Get(String url, OnHttpResponseListener listener) {
		int code;
		String body = "";
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try {
				code = conn.getResponseCode();
				if(code == HttpURLConnection.HTTP_OK) {
					code = 0;
					try (InputStream in = conn.getInputStream()) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						for(int n; (n = in.read(buf)) > 0; ) {
							out.write(buf, 0, n);
						}
						body = out.toString("UTF-8");
					}
				}
			} finally {
				conn.disconnect();
			}
		} catch(IOException | RuntimeException e) {
			MyLog.e("YhHttpHelper", "Get " + url + " failed: " + e);
			code = -1;
		}
		listener.OnResponse(code, body);
	}
}
