/*
 * Downloads files in the background for the rest of the library. Each start intent is queued to a
 * single worker thread, which fetches the URL over HTTP into a local file and records the row,
 * byte count and final status in bfgDownloadDb. The database is opened in onCreate and closed in
 * onDestroy. The worker checks the database's stop-request flag (set by bfgDownload.stopDownload)
 * after each written chunk, so a stop takes effect between chunks. A NOTIFY broadcast follows
 * every chunk and the final status, so listeners can reread status and size from the database.
 */
package com.telvator.bfglib;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Started, never bound; requests run one at a time in arrival order because they share one
 * HandlerThread.
 */
public class bfgDownloadService extends Service {

	private DownloadHandler m_downloadHandler = null;
	/**
	 * Opened in onCreate and used from the worker thread; set to null in onDestroy.
	 */
	private bfgDownloadDb m_downloadDb = null;
	
	@Override
	public void onCreate() {
		Log.v("bfgDownloadService", "service created");
		m_downloadDb = new bfgDownloadDb(this);
		m_downloadDb.open();
		// A single worker means a second download waits until the current one finishes.
		HandlerThread thread = new HandlerThread("bfgDownloadService");
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
		m_downloadHandler = new DownloadHandler(thread.getLooper());
	}

	// The service is starting, due to a call to startService()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky service restarted by the system can receive a null intent; nothing is queued
		// then.
		if (intent != null) {
			Message msg = m_downloadHandler.obtainMessage();
	        // The start id travels with the message so the handler can stop the service for
	        // exactly this request.
	        msg.arg1 = startId;
	        msg.obj = intent;
	        m_downloadHandler.sendMessage(msg);
		}
		return START_STICKY; // want onStartCommand to be called again if service killed by OS
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null; // binding is not supported
	}
	
	@Override
	public void onDestroy() {
		m_downloadDb.close();
		m_downloadDb = null;
		m_downloadHandler.getLooper().quit();
		Log.v("bfgDownloadService", "service destroyed");
	}

	/* ====================================================================================================== */
	
	private final class DownloadHandler extends Handler {
		public DownloadHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			Intent intent = (Intent)msg.obj;
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String url = extras.getString("url");
				String file = extras.getString("filename");
				String component = extras.getString("component");
				String resume = extras.getString("resume");
				boolean resume_flag = false;
				// Only the exact string "yes" turns on resume; any other value or a missing extra
				// starts over.
				if ((resume != null) && (resume.equals("yes") == true)) {
					resume_flag = true;
				}
				// A request lacking url, filename or component is dropped without creating a
				// database row.
				if ((url != null) && (file != null) && (component != null)) {
					downloadFile(url, file, resume_flag, component);
				}
			}
			// stopSelf(startId) stops the service only if no newer start arrived, so queued
			// requests still run.
			stopSelf(msg.arg1); // explicitly stop service for this start id
		}
		
		public void downloadFile(String url, String file, boolean resumeFlag, String component) {
			boolean success = false;
			int stopRequest = 0;
			// The row and IN_PROGRESS status exist before any network call, so status polls see
			// the download even if connecting fails.
			m_downloadDb.insertDownload(url, file, component);
			m_downloadDb.setDownloadStatus(url, bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS); // assume download in progress until notified otherwise
			try {
				File outFile = new File(file);
				byte cbArray[] = new byte[1024 * 128];
				Log.v("bfgDownloadService", "begin downloading " + url + " to " + file + ", resume: " + resumeFlag);
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 3000); // 3 secs to connect
				HttpConnectionParams.setSoTimeout(httpParams, 5000); // 5 secs to receive data
				HttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpGet httpGet = new HttpGet(new URI(url));
				if (resumeFlag != true) {
					outFile.delete(); // remove any earlier attempt
				} else if (outFile.exists()) {
					long curPosition = outFile.length();
					// For a 4000-byte partial file this sends "Range: bytes=4000-", asking only
					// for the rest.
					httpGet.addHeader("Range", "bytes=" + curPosition + "-");
					Log.v("bfgDownloadService", "resume downloading " + url + " at position " + curPosition);
					// Reports the existing bytes at once, before the first new chunk arrives.
					m_downloadDb.setDownloadSize(url, (int)outFile.length());
				}
				HttpResponse httpResponse = httpClient.execute(httpGet);
				int responseCode = httpResponse.getStatusLine().getStatusCode();
				BufferedInputStream inReader = new BufferedInputStream(httpResponse.getEntity().getContent());
				// Append mode keeps the existing bytes: a partial answer (206) continues them, and an
				// error answer is not written. A full answer (200) replaces them.
				FileOutputStream outWriter = new FileOutputStream(outFile, responseCode != 200); // true means append
				int readCount = 0;
				do {
					readCount = inReader.read(cbArray);
					// Only 2xx bodies are written; an error body is read and discarded.
					if ((readCount > 0) && (responseCode >= 200) && (responseCode <= 299)) {
						outWriter.write(cbArray, 0, readCount);
						// The stop flag is read once per chunk of up to 128 KB, so a stop can lag
						// by one chunk.
						stopRequest = m_downloadDb.getDownloadStopRequest(url);
						// update size in db and post based on real size, not adjusted for any resume 
						m_downloadDb.setDownloadSize(url, (int)outFile.length());
						sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));
						if (stopRequest != 0) {
							Log.v("bfgDownloadService", "stop requested for " + url);
						}
					}
				} while ((readCount > 0) && (stopRequest == 0));
				// stopRequest is set here only when the loop broke after a written chunk with body
				// still unread, so the request is aborted.
				if ((stopRequest != 0) && (readCount != 0)) { 
					httpGet.abort();
				} else {
					if (((responseCode >= 200) &&
							(responseCode <= 299)) || (responseCode == 416)) { // 416: requested range not satisfiable, local file already complete
						success = true;
						Log.v("bfgDownloadService", "successfully downloaded " + url);
					} else if (stopRequest != 0) {
						httpGet.abort();
					} else {
						Log.v("bfgDownloadService", "error downloading " + url + ", status code: " + responseCode);
					}
				}
				outWriter.close();
				inReader.close();
			} catch (Exception e) {
				// An exception after a stop was seen is logged as a stop, not an error.
				if (stopRequest != 0) {
					Log.v("bfgDownloadService", "download stopped for " + url);
				} else {
					Log.v("bfgDownloadService", "error dowloading " + url + ": " + e.toString());
				}
			}
			// A stop outranks success or error: the flag is cleared so a later request for the
			// same URL does not halt at once, and the status becomes INTERRUPTED_BY_USER.
			if (stopRequest != 0) {
				m_downloadDb.setDownloadStopRequest(url, 0); // stopped now, reset stopRequest flag
				m_downloadDb.setDownloadStatus(url, bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_BY_USER);
			} else {
				// An exception leaves success false, giving INTERRUPTED_WITH_ERROR.
				m_downloadDb.setDownloadStatus(url, success ? bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS : bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR);
			}
			// Sent on every path, including failures, so listeners always see the final status.
			sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));
		}
	}
	
}
