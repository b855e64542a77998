// Stand-in for UMeng social 4.x SocializeConfig: only the toast switch the app calls; the
// stand-in shows no toasts, so it changes nothing.
package com.umeng.socialize.bean;

public class SocializeConfig {

	public void closeToast() {
	}
}
