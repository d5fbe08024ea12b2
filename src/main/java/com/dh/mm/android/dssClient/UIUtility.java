package com.dh.mm.android.dssClient;

import java.io.File;

import android.os.Environment;
import android.os.StatFs;

/**
 * Storage helpers for recording to the external card.
 */
public class UIUtility {
	/** Space a recording needs at least before it is started. */
	private static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

	/**
	 * Whether the external card has at least MIN_FREE_BYTES left. An unreadable card counts as
	 * full.
	 */
	public static boolean checkSDCard() {
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long free = (long) stat.getAvailableBlocks() * stat.getBlockSize();
			return free >= MIN_FREE_BYTES;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Makes sure the folder that will hold filePath exists. filePath is taken inside folder when
	 * folder is not null. The file itself is not created. Returns whether the folder exists.
	 */
	public static boolean createFilePath(String folder, String filePath) {
		File file = folder == null ? new File(filePath) : new File(folder, filePath);
		File dir = file.getParentFile();
		if (dir == null) {
			return false;
		}
		return dir.isDirectory() || dir.mkdirs();
	}
}
