/*
 * Shows one message's title and text from the "title" and "message" extras, under the menu built
 * by CommNotificationMenu, and registers itself with ExitApplication.
 */
package com.alnerix.ps8web.message;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.util.CommNotificationMenu;
import com.alnerix.ps8web.util.ExitApplication;

/**
 * 消息界面：标题与内容，上方是 CommNotificationMenu 的菜单
 */
public class NotificationDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_detail);
		ExitApplication.getInstance().addActivity(this, "NotificationDetailActivity");
		CommNotificationMenu.initMenu(this);
		((TextView) findViewById(R.id.tv_messageTitle)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.tv_messageContent)).setText(getIntent().getStringExtra("message"));
	}
}
