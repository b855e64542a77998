// Stand-in for the Qiniu Android SDK 6.x PutExtra: the CRC32 check of an upload.
package com.qiniu.io;

public class PutExtra {
	public static final int UNUSE_CRC32 = 0;
	public static final int AUTO_CRC32 = 1;

	public long crc32;
	public int checkCrc = UNUSE_CRC32;
}
