/*
 * Hands every received broadcast Intent to a Handler as a Message whose obj is the Intent, so the
 * handling runs on that Handler's thread.
 */
package com.melderio.yingxia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * 该Receiver将收到的广播转交给Handler处理。
 *
 */
public class YXBroadcastReceiver extends BroadcastReceiver {

	private Handler handler;

	public YXBroadcastReceiver(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The what field stays at its default, so the Handler must tell broadcasts apart by the
		// Intent's action.
		Message msg = handler.obtainMessage();
		msg.obj = intent;
		handler.sendMessage(msg);
	}
}
