package com.melderio.yingxia.util;

public class ThreadUtils {

	public static void sleep(long millis) {
		try {
			// An interrupt ends the sleep early; the exception is only printed, so callers can't
			// tell.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
