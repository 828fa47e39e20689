/*
 * Starts NotificationService with the stored URL and icon as the "messageUrl" and "icon" extras.
 * The icon stays 0 unless setNotificationIcon is called before startService.
 */
package com.alnerix.ps8web.message;

import android.content.Context;
import android.content.Intent;

/**
 * 启动消息服务：读取 messageUrl 的消息，每条显示为一个通知
 */
public class ServiceManager {
	private Context context;
	private String messageUrl;
	private int notificationIcon;

	public ServiceManager(Context context, String messageUrl) {
		this.context = context;
		this.messageUrl = messageUrl;
	}

	public void setNotificationIcon(int icon) {
		this.notificationIcon = icon;
	}

	public void startService() {
		Intent intent = new Intent(context, NotificationService.class);
		intent.putExtra("messageUrl", messageUrl);
		intent.putExtra("icon", notificationIcon);
		context.startService(intent);
	}
}
