package kr.co.sysavan.sspatcher;

import android.os.Environment;

import java.io.File;

/**
 * Storage directories and their sizes in bytes, for the device information of the about screen.
 */
public class StorageUtils {
	public static File getInternalStorageDir(String sub) {
		return new File(Environment.getDataDirectory(), sub);
	}

	public static File getExternalStorageDir(String sub) {
		return new File(Environment.getExternalStorageDirectory(), sub);
	}

	/**
	 * Only MEDIA_MOUNTED counts, so storage mounted read-only reports as unavailable.
	 */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Both sizes are in bytes. Both methods return 0 when dir names no partition, for example a
	 * path that does not exist.
	 */
	public static long getTotalSize(File dir) {
		return dir.getTotalSpace();
	}

	public static long getAvailableSize(File dir) {
		return dir.getUsableSpace();
	}
}
