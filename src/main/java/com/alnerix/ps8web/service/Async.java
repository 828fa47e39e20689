/*
 * Downloads one file over HTTP on a background thread, writes it into a directory and reports
 * progress to a Cordova callback. DownloadMusic creates each task, stores it in Data.listTask as a
 * one-entry map keyed by the data id, and starts it with that id. doInBackground streams the body
 * in 10240-byte chunks and polls a pause flag that pause and continued set. When the download
 * ends, onPostExecute removes the task from the list and, depending on downType, tags and
 * announces an audio file or opens an APK installer.
 */
package com.alnerix.ps8web.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.activity.DownloadActivity;
import com.alnerix.ps8web.util.Data;
import com.alnerix.ps8web.util.ExitApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.cordova.DroidGap;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.PluginResult;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String parameter and result are both the data id; the Integer progress values carry the
 * percent and the id.
 */
public class Async extends AsyncTask<String, Integer, String> {
	// Set from the UI thread and read by the download loop.
	private volatile boolean finished = true;
	private volatile boolean paused = false;
	/**
	 * Set by any caught exception or by a stream that ends early, and read in onPostExecute to
	 * choose between success handling and downloadError.
	 */
	private boolean isError = false;
	private String pathUrl = null;
	private File dir = null;
	/**
	 * Public because FileManager reads fileName and albumName to find and delete the partial file
	 * after cancelling the task.
	 */
	public String fileName = null;
	public String albumName = null;
	private String pid = null;
	private String spid = null;
	private CallbackContext callBack = null;
	private String downType = null;
	
	public Async(String pathUrl, File dir, String filename,String downtype,String albumName, String spid, String pid, CallbackContext callBack) {
		this.pathUrl = pathUrl;
		this.dir = dir;
		this.fileName = filename;
		this.callBack = callBack;
		this.downType = downtype;
		this.albumName = albumName;
		this.pid = pid;
		this.spid = spid;
	}
	
	public boolean isPaused() {
		return paused;
	}

	@Override
	protected String doInBackground(String... params) {
		// A non-numeric id throws NumberFormatException here, before any network work.
		int id = Integer.parseInt(params[0]);
		if (finished) {
			HttpURLConnection httpURLConnection = null;
			InputStream is = null;
			RandomAccessFile fos = null;
			try {
				URL url = new URL(pathUrl);
				// open connection
				httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setAllowUserInteraction(true);
				// get http body's length
				int fileSize = httpURLConnection.getContentLength();
				int curSize = 0;
				is = httpURLConnection.getInputStream();
				File localFile = new File(dir.getPath() + "/" +fileName);
				// random read/write model
				fos = new RandomAccessFile(localFile, "rw");

				byte byteArr[] = new byte[10240];
				// curSize is 0, so any existing file at this path is truncated and rewritten from
				// the start rather than appended to.
				fos.seek(curSize);
				fos.setLength(curSize);
				while (finished) {
					// A paused task keeps its connection open and checks every 500 ms;
					// cancel(true) interrupts the sleep and ends in the InterruptedException
					// branch.
					while(paused){
						Thread.sleep(500);
					}
					int size = is.read(byteArr);
					if (size == -1) {
						// A stream that ends short of the declared length leaves a cut file.
						if (curSize < fileSize) {
							isError = true;
						}
						break;
					}
					fos.write(byteArr, 0, size);
					curSize += size;
					// Example: 5,120,000 of 10,240,000 bytes gives 50.0, which is published as 50
					// along with the id.
					float prog = (((float) curSize) / fileSize) * 100;
					publishProgress((int) prog, id);
					if(curSize == fileSize){
						break;
					}
					// One 10 ms sleep per chunk limits the rate to at most 1,024,000 bytes per
					// second.
					Thread.sleep(10);
				}
				is.close();
				fos.close();
				httpURLConnection.disconnect();
			} catch (MalformedURLException e) {
				Log.d("DownLoad", "download zhong error1:" + fileName);
				isError = true;
				e.printStackTrace();
			} catch (IOException e) {
				Log.d("DownLoad", "download zhong error2:" + fileName);
				isError = true;
				e.printStackTrace();
			} catch (InterruptedException e) {
				Log.d("DownLoad", "download zhong error3:" + fileName);
				isError = true;
				e.printStackTrace();
			} finally {
				finished = false;
				// The normal path has already closed these, so this mainly covers exits through an
				// exception.
				if(is != null){
					try {
						is.close();
						if (fos != null) {
							fos.close();
						}
						if (httpURLConnection != null) {
							httpURLConnection.disconnect();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}
		}
		// The id is returned even after an error, so onPostExecute can still find this task's
		// entry.
		return String.valueOf(id);
	}

	/**
	 * Task pause
	 */
	public void pause() {
		this.paused = true;
	}

	/**
	 * Task continue
	 */
	public void continued() {
		this.paused = false;
		Log.d("Music", "paused------------" + paused);
	}

	@Override
	protected void onCancelled() {
		Log.d("Music", "onCancelled");
		// AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled task is
		// removed from Data.listTask by FileManager, not here.
		finished = false;
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			int pos = Integer.parseInt(result);
			// The break after remove(i) matters because removing shifts the later indices while
			// count stays fixed.
			int count = Data.listTask.size();
			for (int i = 0; i < count; i++) {
				if (Data.listTask.get(i).get(String.valueOf(pos)) != null) {
					finished = false;
					Data.listTask.remove(i);
					Log.d("Music", "isError:" + isError + ",downType:" + downType);
					// downType 0 is handled as audio and 1 as an APK; for any other value the task
					// is only removed from the list.
					switch (Integer.parseInt(downType)) {
					case 0:
						if (!isError) {
							updateMp3Tag();
							ExitApplication.getInstance().getPhonegap().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + dir.getPath() + "/" + fileName)));
							updateNotification();
						} else {
							downloadError(String.valueOf(pos));
						}
						break;
					case 1:
						installApk();
						break;
					}
					break;
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", values[1]);
			obj.put("progress", values[0]);
			obj.put("name", fileName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
		// Keeping the callback lets one JavaScript callback receive many progress results and any
		// later error.
		result.setKeepCallback(true);
		this.callBack.sendPluginResult(result);
		super.onProgressUpdate(values);
	}
	
	private void downloadError(String id){
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			obj.put("info", "error");
			obj.put("name", fileName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PluginResult result = new PluginResult(PluginResult.Status.ERROR, obj);
		result.setKeepCallback(true);
		Log.d("DownLoad", "error:" + fileName);
		callBack.sendPluginResult(result);
	}
	
	/**
	 * install apk 
	 */
	private void installApk() {
		File apkfile = new File(dir.getPath(), fileName);
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Hands the file to the package installer through the APK MIME type; if the file is
		// missing, the method returns without doing anything.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		ExitApplication.getInstance().getPhonegap().startActivity(i);
	}
	
	/**
	 * show download success notification
	 */
	private void updateNotification() {
		Log.d("DownLoad", "download success:" + fileName);
		DroidGap phonegap = ExitApplication.getInstance().getPhonegap();
		NotificationManager nfmMusic = (NotificationManager) phonegap.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		Intent myIntent = new Intent(phonegap, DownloadActivity.class);
		// The fixed request code and notification id 1 mean that each success notification
		// replaces the previous one.
		PendingIntent appIntent = PendingIntent.getActivity(phonegap, 1, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification nfMusic = new Notification.Builder(phonegap).setSmallIcon(R.drawable.con_logo)
				.setTicker("\"" + fileName + "\"" + phonegap.getString(R.string.downsuccess)).setWhen(System.currentTimeMillis())
				.setAutoCancel(true).setContentTitle(fileName).setContentText(phonegap.getString(R.string.downsuccess))
				.setContentIntent(appIntent).build();
		nfmMusic.notify(1, nfMusic);
	}
	
	/**
	 * update mp3
	 */
	private void updateMp3Tag() {
		File src = new File(dir.getPath() + "/" + fileName);
		try {
			MusicMetadataSet src_set = new MyID3().read(src); // read metadata
			if (src_set == null) {
				Log.d("Music", "NULL");
			} else {
				// simplified representations of all (nearly all) the supported metadata. 
				IMusicMetadata metadata = src_set.getSimplified(); 
				Log.d("Music", dir.getPath() + "/" + fileName + ",comment:" + pid + "|" + spid);
				// Only the comment field is written, holding pid and spid joined by a bar: for
				// example, pid 12 and spid 3 give 12|3.
				MusicMetadata meta = new MusicMetadata("name");
				meta.setComment(pid + "|" + spid); 
				new MyID3().update(src, src_set, meta); 
				Log.d("Music", metadata.getSongTitle() + ",comment:" + metadata.getComment());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}	
}
