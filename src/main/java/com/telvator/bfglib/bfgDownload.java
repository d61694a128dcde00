package com.telvator.bfglib;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

/**
 * Static facade for game-requested downloads. Each call rebuilds the same key, data_url + "/" +
 * package + "/" + remote name, so the key used by beginDownload must match the one used by the
 * status, size and stop lookups.
 */
public class bfgDownload
{
	public static final int DOWNLOAD_STATUS_UNLISTED = -1; 		// not even included in download db
	public static final int DOWNLOAD_STATUS_IN_PROGRESS = 0;
	public static final int DOWNLOAD_STATUS_COMPLETED_SUCCESS = 1;
	public static final int DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR = 2;	// should use resume flag to resume downloads
	public static final int DOWNLOAD_STATUS_INTERRUPTED_BY_USER = 3;	// a previously stopped download will be restarted if resume flag used
	
	private static Runnable m_downloadStatusChangeRunnable = null; // this runnable (if set) will be invoked whenever the status of any download changes
	
	// returns path to local storage folder
	public static String getLocalStoragePath() {
		String lpath = bfgManager.getParentViewController().getFilesDir().getAbsolutePath();
		// Internal storage stays the fallback whenever external storage is not mounted or throws.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) { // API Level 8 required for getExternalFilesDir()
			try {
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					lpath = bfgManager.getParentViewController().getExternalFilesDir(null).getAbsolutePath();
				}
			} catch (Exception e) {
				Log.v("bfgDownload", "No permission to access external storage, missing android.permission.WRITE_EXTERNAL_STORAGE in manifest");
			}
		}
		return lpath;
	}
	
	// returns number of free megabytes on local storage device
	@SuppressWarnings("deprecation") // getAvailableBlocks() and getBlockSize() are deprecated in newer API levels
	public static int getLocalStorageFreeMegabytes() {
		String lpath = getLocalStoragePath();
		StatFs stat = new StatFs(lpath);
		// Both factors are widened to long before multiplying, so large volumes do not overflow
		// int. For example, 500000 blocks of 4096 bytes gives 2048000000 bytes, which is 1953 MB.
		long availmegs = ((long)stat.getAvailableBlocks() * (long)stat.getBlockSize()) / (1024 * 1024);
	    // The narrowing cast back to int truncates only beyond about two billion megabytes.
	    return (int)availmegs;
	}

	// sets a Runnable that will be invoked whenever the status of any download changes, null to remove
	public static void setDownloadStatusChangeCallback(Runnable runnable) {
		m_downloadStatusChangeRunnable = runnable;
	}
	
	// Downloads data_url/<package>/onlyRemoteFilename to onlyLocalFilename as a "game" component download.
	// If resumeFlag is true and the local file exists, download resumes at the current file length.
	// If resumeFlag is false, any previous attempt will be removed, and we will start downloading data from beginning.
	// returns false if data_url is not configured
	public static boolean beginDownload(String onlyRemoteFilename, String onlyLocalFilename, boolean resumeFlag) {
		boolean result = false;
		String data_url = bfgSettings.getString("data_url", null);
		// A null or empty data_url means nothing is started and false is returned.
		if ((data_url != null) && !data_url.equals("")) {
			if (data_url.endsWith("/") != true) {
				data_url = data_url + "/";
			}
			// data_url_package, when set, overrides the app package in the path.
			String package_name = getGamePackageName();
			data_url = data_url + package_name + "/" + onlyRemoteFilename;		
			String component = "game";
			Log.v("bfgDownload", "game requests download of " + data_url);
			result = bfgManager.sharedInstance().beginDownload(data_url, onlyLocalFilename, resumeFlag,  component);
		} else {
			Log.v("bfgDownload", "error, data_url not set in bfgconfig.json; download not started");
		}
		return result;
	}

	// attempt to stop download - may not stop right away, poll status to get accurate info
	public static void stopDownload(String onlyRemoteFilename) {
		String data_url = bfgSettings.getString("data_url", null);
		// With no data_url there is no key to flag, so the stop request is silently dropped.
		if ((data_url != null) && !data_url.equals("")) {
			bfgDownloadDb downloadDb = bfgManager.sharedInstance().getDownloadDb();
			if (data_url.endsWith("/") != true) {
				data_url = data_url + "/";
			}
			String package_name = getGamePackageName();
			data_url = data_url + package_name + "/" + onlyRemoteFilename;
			if (downloadDb != null) {
				Log.v("bfgDownload", "request stop of " + data_url);
				// This only sets a flag in the db; the service's read loop checks it after each
				// chunk it writes.
				downloadDb.setDownloadStopRequest(data_url, 1);
			}
		}	
	}

	// returns actual downloaded file name if known, or "" if N/A
	public static String getDownloadFilename(String onlyRemoteFilename) {
		String filename = "";
		bfgDownloadDb downloadDb = bfgManager.sharedInstance().getDownloadDb();
		if (downloadDb != null) {
			String data_url = bfgSettings.getString("data_url", null);
			if ((data_url != null) && !data_url.equals("")) {
				if (data_url.endsWith("/") != true) {
					data_url = data_url + "/";
				}
				String package_name = getGamePackageName();
				data_url = data_url + package_name + "/" + onlyRemoteFilename;				
				// Lookups build the key exactly as beginDownload does; any change to the key
				// format must be made in all five places.
				filename = downloadDb.getDownloadFilename(data_url);
			}
		}
		return filename;
	}
	
	// returns DOWNLOAD_STATUS_UNLISTED, DOWNLOAD_STATUS_IN_PROGRESS, DOWNLOAD_STATUS_COMPLETED_SUCCESS,
	// DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR, or DOWNLOAD_STATUS_INTERRUPTED_BY_USER
	public static int getDownloadStatus(String onlyRemoteFilename) {
		// UNLISTED is returned when the db or data_url is unavailable, as well as when the key is
		// not found.
		int status = DOWNLOAD_STATUS_UNLISTED;
		bfgDownloadDb downloadDb = bfgManager.sharedInstance().getDownloadDb();
		if (downloadDb != null) {
			String data_url = bfgSettings.getString("data_url", null);
			if ((data_url != null) && !data_url.equals("")) {
				if (data_url.endsWith("/") != true) {
					data_url = data_url + "/";
				}
				String package_name = getGamePackageName();
				data_url = data_url + package_name + "/" + onlyRemoteFilename;
				status = downloadDb.getDownloadStatus(data_url);
			}
		}
		return status;
	}

	// returns number of bytes downloaded so far if known, or 0 if N/A
	public static int getDownloadSize(String onlyRemoteFilename) {
		int size = 0;
		bfgDownloadDb downloadDb = bfgManager.sharedInstance().getDownloadDb();
		if (downloadDb != null) {
			String data_url = bfgSettings.getString("data_url", null);
			if ((data_url != null) && !data_url.equals("")) {
				if (data_url.endsWith("/") != true) {
					data_url = data_url + "/";
				}
				String package_name = getGamePackageName();
				data_url = data_url + package_name + "/" + onlyRemoteFilename;
				size = downloadDb.getDownloadSize(data_url);
			}
		}
		return size;
	}
	
	// posts the status change callback, if one is set
	static void downloadStatusChanged() {
		if (m_downloadStatusChangeRunnable != null) {
			// The callback is posted rather than run directly, so it never executes on the
			// download thread.
			bfgManager.postRunnable(m_downloadStatusChangeRunnable);
		}
	}
	
	// returns package name to use for data_url, depending on any data_url_package setting
	private static String getGamePackageName() {
		String package_name = bfgSettings.getString("data_url_package", null);
		if ((package_name == null) || package_name.equals("")) {
			package_name = bfgManager.getParentViewController().getPackageName();
		}
		return package_name;
	}
	
}
