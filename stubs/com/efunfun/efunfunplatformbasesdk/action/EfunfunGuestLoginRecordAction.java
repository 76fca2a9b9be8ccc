// Stand-in for the Efunfun platform SDK (sign-in, pay, customer service; not rebuilt): the type of the field that
// MainActivity marks with @ActionInject; nothing calls it.
package com.efunfun.efunfunplatformbasesdk.action;

public class EfunfunGuestLoginRecordAction {
}
