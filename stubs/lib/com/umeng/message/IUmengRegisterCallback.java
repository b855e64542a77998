// Stand-in for UMeng push's IUmengRegisterCallback (2.x API).
package com.umeng.message;

public interface IUmengRegisterCallback {
	void onRegistered(String registrationId);
}
