/*
 * Checks external storage state and resolves paths under the external storage root. "Mounted"
 * means MEDIA_MOUNTED, and "writable" means only that the state is not read-only. The two path
 * helpers create what is missing and return the absolute path, or null when storage isn't usable.
 */
package com.melderio.yingxia.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;

public class StorageUtils {
	
	/**
	 * These constants match switch cases 1 to 3 in getAvailableSpace.
	 */
	public static final int UNIT_BYTE = 1;
	public static final int UNIT_KB = 2;
	public static final int UNIT_MB = 3;

	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageMounted() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	/* Checks that external storage is not mounted read-only */
	public static boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    // This returns true for every state except MEDIA_MOUNTED_READ_ONLY, including unmounted
	    // states, which is why getExternalFileWritable also checks isExternalStorageMounted.
	    return state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)? false: true;
	}
	/* Checks if external storage is available */
	public static boolean isExternalStorageAvailable() {
	    return isExternalStorageMounted();
	}
	/* get availablle space size of external storage, unit: byte, or kb, or mb*/
	public static long getAvailableSpace(int unit) {
		// The result stays -1 when storage is unavailable or unit is not 1, 2 or 3.
		long availableSize = -1;
		if(isExternalStorageAvailable()){
			File file = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(file.getPath()); 
			long blockSize = statFs.getBlockSize(); 
			long availableBlocks = statFs.getAvailableBlocks();
			switch (unit) {
			case 1:
				// For example, 1000 free blocks of 4096 bytes give 4,096,000 bytes, which is 4000
				// in KB and 3 in MB after integer division.
				availableSize = availableBlocks * blockSize;
				break;
			case 2:
				availableSize = availableBlocks * blockSize / 1024;
				break;
			case 3:
				availableSize = availableBlocks * blockSize / 1024 / 1024;
				break;
			}
		}
		return availableSize;
	}
	
	public static File getExternalDir() {
		File dir = null;
		if(isExternalStorageMounted()){
			dir = Environment.getExternalStorageDirectory();
		}
		return dir;
	}
	
	public static String getExternalFile(String name) {
		String path = null;
		if(isExternalStorageWritable()){
			File external = getExternalDir();
			if(external != null){
				File file = new File(external + File.separator + name);
				if (!file.exists()) {
					// StorageUtil.makeDirs receives the full path. The absolute path is returned
					// whether or not anything was created.
					StorageUtil.makeDirs(file.getPath());
				}
				path = file.getAbsolutePath();
			}
		}
		return path;
	}

	public static String getExternalFileWritable(String name) {
		String path = null;
		if(isExternalStorageMounted() && isExternalStorageWritable()){
			File external = getExternalDir();
			if(external != null){
				File file = new File(external + File.separator + name);
				if (!file.exists()) {
					try {
						StorageUtil.createFile(file);
					} catch (IOException e) {
						// If the file cannot be created, path is still null, so the method returns
						// null.
						return path;
					}
				}
				path = file.getAbsolutePath();
			}
		}
		return path;
	}
	
}
