/*
 * Follows pushed messages from fetch to screen. The page's bridge asks for NotificationService,
 * and the test takes the recorded start intent, runs the service by hand and waits until it stops
 * itself. It then reads the posted notifications and opens NotificationDetailActivity from their
 * saved pending intents. A local MessageServer on the test port supplies the messages. The @Before
 * step launches the main activity, keeps its WebView and bridge, and resets the static
 * CommNotificationMenu.loginFlag, which decides which menu buttons the detail screen shows.
 */
package com.alnerix.ps8web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnerix.ps8web.activity.MainActivity;
import com.alnerix.ps8web.message.NotificationDetailActivity;
import com.alnerix.ps8web.message.NotificationService;
import com.alnerix.ps8web.util.CommNotificationMenu;
import com.alnerix.ps8web.util.MyClass;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import server.MessageServer;

/** Pushed messages: fetched by the message service, shown as notifications, opened on the message screen. */
public class MessagesTest extends AppTest {
	private MainActivity main;
	private MyClass bridge;
	private WebView page;
	private NotificationManager notifications;

	@Before
	public void start() {
		main = launch();
		// As in the launch test, the WebView is the first child of the content view, and the
		// bridge is the object registered under "MyClass".
		page = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		bridge = (MyClass) shadowOf(page).getJavascriptInterface("MyClass");
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// loginFlag is static and survives from one test to the next, so each test starts logged
		// out.
		CommNotificationMenu.loginFlag = false;
	}

	/** The page asks for the service; the device then runs it until it stops itself. */
	private NotificationService startService(String url) throws Exception {
		// Under Robolectric, startService only records the intent, so the test builds the service
		// from it and drives it itself.
		bridge.startNotificationService(url);
		Intent intent = shadowOf(app).getNextStartedService();
		// startCommand(0, 1) passes flags 0 and start id 1.
		NotificationService service = Robolectric.buildService(NotificationService.class, intent).create()
				.startCommand(0, 1).get();
		// The service fetches in the background; returning before it stops itself would leave the
		// notifications not yet posted.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	@Test
	public void twoMessagesTwoNotificationsATapOpensTheMessage() throws Exception {
		MessageServer server = new MessageServer().start(serverPort());
		server.add("Sale", "Half price today");
		server.add("News", "A new album");
		// finally stops the server even when the service never stops and waitFor fails.
		try {
			startService("http://127.0.0.1:" + serverPort() + "/messages");
		} finally {
			server.stop();
		}
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		assertEquals(2, shown.size());
		assertEquals(R.drawable.ic_launcher, shown.get(0).getSmallIcon().getResId());
		// The test expects ids 100 and 101 for the first and second message in the order the
		// server holds them, so id 100 is "Sale".
		Intent tap = shadowOf(shadowOf(notifications).getNotification(100).contentIntent).getSavedIntent();
		NotificationDetailActivity screen = Robolectric.buildActivity(NotificationDetailActivity.class, tap).setup().get();
		assertEquals("Sale", ((TextView) screen.findViewById(R.id.tv_messageTitle)).getText().toString());
		assertEquals("Half price today", ((TextView) screen.findViewById(R.id.tv_messageContent)).getText().toString());
		// While loginFlag is false, the community button is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.imgbtn_comm).getVisibility());
		// A menu button runs the matching page function in the main WebView and finishes the
		// detail screen.
		screen.findViewById(R.id.imgbtn_ebook).performClick();
		assertEquals("javascript:setEbooks();", shadowOf(page).getLastLoadedUrl());
		assertTrue(screen.isFinishing());

		// The flag is read when the screen is set up, so it is switched before the second screen
		// is built, and that screen then shows the hidden buttons.
		CommNotificationMenu.loginFlag = true;
		Intent second = shadowOf(shadowOf(notifications).getNotification(101).contentIntent).getSavedIntent();
		NotificationDetailActivity news = Robolectric.buildActivity(NotificationDetailActivity.class, second).setup().get();
		assertEquals("News", ((TextView) news.findViewById(R.id.tv_messageTitle)).getText().toString());
		assertEquals(View.VISIBLE, news.findViewById(R.id.imgbtn_comm).getVisibility());
		assertEquals(View.VISIBLE, news.findViewById(R.id.imgbtn_awards).getVisibility());
		news.findViewById(R.id.imgbtn_myps8).performClick();
		assertEquals("javascript:setMyInfo();", shadowOf(page).getLastLoadedUrl());
		assertTrue(news.isFinishing());
	}

	@Test
	public void noMessagesOrTheServerDownShowNothing() throws Exception {
		// A server holding no messages.
		MessageServer server = new MessageServer().start(serverPort());
		try {
			startService("http://127.0.0.1:" + serverPort() + "/messages");
		} finally {
			server.stop();
		}
		assertEquals(0, shadowOf(notifications).size());
		// The server is already stopped here, so the fetch cannot connect; the service must still
		// stop itself, and it posts nothing.
		startService("http://127.0.0.1:" + serverPort() + "/messages");
		assertEquals(0, shadowOf(notifications).size());
	}
}
