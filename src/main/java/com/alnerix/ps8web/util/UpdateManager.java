/*
 * Compares the version in a remote XML note with the installed versionCode. When the note is
 * newer, it asks the user, downloads the package behind a progress dialog and starts the
 * installer. Checks run on a worker thread with its own Looper, which quitWorker ends afterwards,
 * and all UI is posted to the main thread through mHandler. mHashMap carries the parsed note from
 * the check to downloadApk, and cancelUpdate links the cancel button to the download loop.
 */
package com.alnerix.ps8web.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alnerix.ps8web.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * @描述 软件更新：读取 updateurl 的版本说明（version, name, url），有新版本时询问、下载并安装
 */
public class UpdateManager {
	/**
	 * Must be set before a check runs; a null or bad address ends in isUpdate's catch and counts
	 * as no update.
	 */
	public static String updateurl;

	private Context mContext;
	private Handler mHandler;
	private HashMap<String, String> mHashMap;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	private boolean cancelUpdate = false;

	public UpdateManager(Context context) {
		this.mContext = context;
		this.mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * 用户自己检测：关闭等待框，没有新版本时提示
	 */
	public void checkUpdateForWeb() {
		boolean update = isUpdate();
		if (MyClass.progressDialog != null) {
			MyClass.progressDialog.dismiss();
		}
		if (Thread.currentThread().isInterrupted()) {
			// 等待框已被取消：什么也不问
		} else if (update) {
			showNoticeDialog();
		} else if (mHashMap != null) {
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_LONG).show();
				}
			});
		}
		quitWorker();
	}

	/**
	 * 自动检测：没有新版本时不提示
	 */
	public void checkUpdate() {
		if (isUpdate()) {
			showNoticeDialog();
		}
		quitWorker();
	}

	/** 检测线程的 Looper 不再需要 */
	private void quitWorker() {
		Looper looper = Looper.myLooper();
		// The main looper is never quit, so running a check on the UI thread leaves the app's
		// looper alive.
		if (looper != null && looper != Looper.getMainLooper()) {
			looper.quit();
		}
	}

	private boolean isUpdate() {
		try {
			int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			mHashMap = parseXml(new URL(updateurl).openStream());
			// For example, note version 12 against installed 11 returns true. A missing version
			// element throws, which is caught, clears mHashMap and counts as no update.
			return Integer.valueOf(mHashMap.get("version").trim()) > versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			mHashMap = null;
			return false;
		}
	}

	/** 版本说明的每个元素的文字，以元素名为键 */
	private HashMap<String, String> parseXml(InputStream in) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			String name = null;
			// Flat parse: the first text after a start tag is stored untrimmed under that tag's
			// name, so <version>12</version> gives version=12. The name is then cleared so that
			// text after end tags is not stored again, and a repeated element name overwrites the
			// earlier value.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					name = parser.getName();
				} else if (event == XmlPullParser.TEXT && name != null) {
					map.put(name, parser.getText());
					name = null;
				}
			}
		} finally {
			in.close();
		}
		return map;
	}

	private void showNoticeDialog() {
		mHandler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mContext).setTitle(R.string.soft_update_title)
						.setMessage(R.string.soft_update_info)
						.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								showDownloadDialog();
							}
						}).setNegativeButton(R.string.soft_update_later, null).show();
			}
		});
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle(R.string.soft_updating).setView(v)
				.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only sets the flag; the download loop sees it before its next read, and
						// the partial file is deleted.
						cancelUpdate = true;
					}
				}).show();
		new Thread(new Runnable() {
			public void run() {
				final File apk = downloadApk();
				mHandler.post(new Runnable() {
					public void run() {
						mDownloadDialog.dismiss();
						if (apk != null) {
							installApk(apk);
						}
					}
				});
			}
		}).start();
	}

	/** 下载APK，取消或出错时返回null */
	private File downloadApk() {
		// The file name comes from the note's name element, e.g. name ps8web gives
		// download/ps8web.apk on external storage.
		File apk = new File(Environment.getExternalStorageDirectory().getPath() + "/download", mHashMap.get("name") + ".apk");
		try {
			apk.getParentFile().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(mHashMap.get("url").trim()).openConnection();
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(apk);
			byte[] buf = new byte[1024];
			int count = 0;
			int numread;
			while (!cancelUpdate && (numread = is.read(buf)) > 0) {
				fos.write(buf, 0, numread);
				count += numread;
				// Percent of the declared length, e.g. 51200 of 204800 bytes gives 25; when the
				// length is unknown (-1), the bar stays at 0.
				final int progress = length > 0 ? count * 100 / length : 0;
				mHandler.post(new Runnable() {
					public void run() {
						mProgress.setProgress(progress);
					}
				});
			}
			fos.close();
			is.close();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			// An error is handled like a cancel, so the incomplete file is removed and null is
			// returned.
			cancelUpdate = true;
		}
		if (cancelUpdate) {
			apk.delete();
			return null;
		}
		return apk;
	}

	private void installApk(File apk) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
