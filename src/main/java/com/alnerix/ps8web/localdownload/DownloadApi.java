/*
 * Downloads a URL to a file on a new thread per call and reports back through an ICallback on the
 * main thread. startDownload decides whether to fetch, download streams the response into the file
 * while posting progress, and post maps a code to one callback method. One lazily built instance
 * is shared and owns the main looper handler.
 */
package com.alnerix.ps8web.localdownload;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alnerix.ps8web.interfaces.ICallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 歌单中缺少的歌曲的下载：在后台线程下载，回调在UI线程执行
 */
public class DownloadApi {
	private static DownloadApi instance;
	/**
	 * Bound to the main looper, so callbacks run on the UI thread whichever thread posts.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Synchronized so two threads asking at once cannot build two instances.
	 */
	public static synchronized DownloadApi getInstance() {
		if (instance == null) {
			instance = new DownloadApi();
		}
		return instance;
	}

	/**
	 * Fetches url into dir/fileName. successDo gets {"progress": percent} as it goes, failDo the
	 * error, completeDo the file once it is whole. With override "no" an existing file is kept and
	 * completes at once. downType "0" is a track.
	 */
	public void startDownload(final String url, final String override, final File dir, final String fileName,
			final String downType, final String title, final ICallback callback) {
		Log.d("DownLoad", "start:" + title + ",type:" + downType);
		new Thread(new Runnable() {
			public void run() {
				File file = new File(dir, fileName);
				try {
					// The fetch is skipped only when override is "no" and the file already exists;
					// any other override value downloads over it.
					if (!(override.equals("no") && file.exists())) {
						download(url, file, callback);
					}
					// completeDo runs after a download or a skip, with the file path.
					post(callback, 2, file.getPath());
				} catch (Exception e) {
					e.printStackTrace();
					// The partial file is removed, so a later "no" call does not keep a broken
					// file as done.
					file.delete();
					post(callback, 1, e.getMessage());
				}
			}
		}).start();
	}

	private void download(String url, File file, ICallback callback) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// Any status other than 200 becomes an exception and ends in failDo.
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			// -1 when the server sends no length, which makes every progress value 0.
			int fileSize = conn.getContentLength();
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[10240];
				long curSize = 0;
				int shown = -1;
				int size;
				while ((size = is.read(buffer)) != -1) {
					os.write(buffer, 0, size);
					curSize += size;
					// E.g. 30720 of 102400 bytes gives 30; only changed values are posted, so a
					// known length gives at most 101 progress callbacks.
					int progress = fileSize > 0 ? (int) (curSize * 100 / fileSize) : 0;
					if (progress != shown) {
						shown = progress;
						post(callback, 0, new JSONObject().put("progress", progress));
					}
				}
			} finally {
				// Both streams close even if a read or write throws.
				os.close();
				is.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** 0 success, 1 fail, 2 complete, on the UI thread */
	private void post(final ICallback callback, final int what, final Object data) {
		handler.post(new Runnable() {
			public void run() {
				if (what == 0) {
					callback.successDo(data);
				} else if (what == 1) {
					callback.failDo(data);
				} else {
					callback.completeDo(data);
				}
			}
		});
	}
}
