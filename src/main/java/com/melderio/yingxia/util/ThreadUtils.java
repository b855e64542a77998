package com.melderio.yingxia.util;

public class ThreadUtils {

	public static void sleep(long millis) {
		try {
			// An interrupt ends the sleep early; the exception is printed and the interrupt
			// flag is restored so callers can tell.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}
}
