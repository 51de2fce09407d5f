/*
 * Streams one url over HTTP into a file, calling onDownloading after each chunk and then exactly
 * one of onFailed or onComplete. Nothing runs until start is called.
 */
package com.wellevik.core;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url to localPath on its own thread; the listener is called on that thread.
 */
public class DownloadTask {
	private String mUrl;
	private String mLocalPath;
	private DownloadListener mListener;

	public DownloadTask(Context ctx, String url, String localPath, boolean isShowNotifi,
			DownloadListener listener) {
		mUrl = url;
		mLocalPath = localPath;
		mListener = listener;
	}

	public void start() {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					// Any status other than 200 becomes an IOException and so leads to an onFailed
					// call.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + conn.getResponseCode());
					}
					// getContentLength gives -1 when the server sends no length, so total may be
					// -1 while done keeps growing.
					long total = conn.getContentLength();
					long done = 0;
					try (InputStream in = conn.getInputStream();
							OutputStream out = new FileOutputStream(mLocalPath)) {
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							done += n;
							mListener.onDownloading(mUrl, total, done);
						}
					} finally {
						// The connection is closed whether or not the copy succeeds.
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
					mListener.onFailed(mUrl);
					// Returning here keeps onComplete from following a failure.
					return;
				}
				mListener.onComplete(mUrl, mLocalPath);
			}
		}.start();
	}

	public interface DownloadListener {
		void onFailed(String url);

		void onDownloading(String url, long total, long done);

		void onComplete(String url, String localPath);
	}
}
