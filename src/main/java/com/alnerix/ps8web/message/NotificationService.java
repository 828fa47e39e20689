/*
 * Fetches a JSON array of messages from the "messageUrl" extra and posts each one as a
 * notification. Tapping a notification opens NotificationDetailActivity with that message's title
 * and text. Each start runs on its own thread and stops itself when done. Notification ids and
 * request codes count up from FIRST_ID by array index.
 */
package com.alnerix.ps8web.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息服务：取回 messageUrl 的消息（[{"title","message"}]），每条显示为一个通知，点击打开消息界面
 */
public class NotificationService extends Service {
	/** 通知编号从这里开始，0和1是播放与下载的通知 */
	private static final int FIRST_ID = 100;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// Network work stays off the main thread, and stopSelf(startId) stops the service only if
		// no later start has arrived.
		new Thread(new Runnable() {
			public void run() {
				try {
					showMessages(new JSONArray(read(intent.getStringExtra("messageUrl"))),
							intent.getIntExtra("icon", 0));
				} catch (Exception e) {
					// Network and JSON errors are only logged; messages before a bad entry have
					// already been shown.
					Log.d("Message", "fetch failed:" + e);
				}
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	private String read(String messageUrl) throws Exception {
		InputStream in = new URL(messageUrl).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until the stream ends, then decodes all the bytes at once as UTF-8.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private void showMessages(JSONArray messages, int icon) throws Exception {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		for (int i = 0; i < messages.length(); i++) {
			JSONObject message = messages.getJSONObject(i);
			String title = message.getString("title");
			String text = message.getString("message");
			Intent detail = new Intent(this, NotificationDetailActivity.class);
			detail.putExtra("title", title);
			detail.putExtra("message", text);
			detail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A distinct request code per index keeps each PendingIntent separate; with a shared
			// code, FLAG_UPDATE_CURRENT would give all of them the last message's extras.
			PendingIntent contentIntent = PendingIntent.getActivity(this, FIRST_ID + i, detail,
					PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification.Builder(this).setSmallIcon(icon).setTicker(title)
					.setContentTitle(title).setContentText(text).setContentIntent(contentIntent)
					.setAutoCancel(true).build();
			// Ids repeat by index across fetches, so a new fetch replaces the notification at the
			// same index.
			manager.notify(FIRST_ID + i, notification);
		}
	}
}
