/*
 * Drives the update flow through the MyClass JavaScript bridge that MainActivity's WebView
 * registers, against an HTTP server serving version.xml and the APK from the cache "update"
 * folder. checkUpdate shows MyClass.progressDialog while it checks. A version code above the
 * installed one asks the user; yes downloads the APK and starts an install intent, while later or
 * cancel stop it. Checks and downloads run off the main thread, so the tests poll for dialogs and
 * then run idle to let posted work finish.
 */
package com.alnerix.ps8web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alnerix.ps8web.activity.MainActivity;
import com.alnerix.ps8web.util.MyClass;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.UpdateServer;

/** Checking for, downloading and installing an update, against the update server stand-in. */
public class UpdateTest extends AppTest {
	private MainActivity main;
	private MyClass bridge;
	private UpdateServer server;
	private File folder;
	/**
	 * Only byte 7 is set, so a byte-for-byte compare catches a download with the wrong content.
	 */
	private final byte[] apk = new byte[50000];

	@Before
	public void start() throws Exception {
		main = launch();
		// The bridge is fetched from the JavaScript interfaces registered on the main page's
		// WebView.
		bridge = (MyClass) shadowOf((WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0))
				.getJavascriptInterface("MyClass");
		folder = new File(app.getCacheDir(), "update");
		folder.mkdirs();
		apk[7] = 42;
		Files.write(new File(folder, "ps8web.apk").toPath(), apk);
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	private String version(int code) throws Exception {
		return version(code, serverPort());
	}

	/** Serves a version description of that code, whose APK is on apkPort. */
	private String version(int code, int apkPort) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(folder, "version.xml"));
		// The code also gives the name "1.<code>", and the APK URL uses apkPort, which may have no
		// server yet. For example, version(2, port + 1) names it 1.2 and points at port + 1.
		out.write(("<update><version>" + code + "</version><name>1." + code + "</name><url>http://127.0.0.1:"
				+ apkPort + "/ps8web.apk</url></update>").getBytes("UTF-8"));
		out.close();
		// The version server always listens on serverPort, whatever apkPort is.
		server = new UpdateServer(folder).start(serverPort());
		return "http://127.0.0.1:" + serverPort() + "/version.xml";
	}

	private AlertDialog question() throws Exception {
		// ProgressDialog is itself an AlertDialog, so it is excluded to find the question dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the main-thread work the click posted.
		idle();
	}

	@Test
	public void aNewerVersionIsAskedForDownloadedAndInstalled() throws Exception {
		bridge.checkUpdate("english", version(2));
		AlertDialog ask = question();
		assertEquals(main.getString(R.string.soft_update_info), shadowOf(ask).getMessage().toString());
		// The wait dialog is closed before the question is shown.
		assertFalse(MyClass.progressDialog.isShowing());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at a file holding exactly the served bytes.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void theSameVersionIsSaidOnlyWhenTheUserAsked() throws Exception {
		String url = version(1);
		bridge.checkUpdate("english", url);
		// A checkUpdate that finds the same version says so in a toast.
		waitFor(() -> main.getString(R.string.soft_update_no).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(MyClass.progressDialog.isShowing());

		ShadowToast.reset();
		ShadowDialog.reset();
		// startUpdate on the same version shows nothing at all.
		bridge.startUpdate(url, "english");
		Thread.sleep(500);
		idle();
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void laterAndCancelStopIt() throws Exception {
		// The APK port has no server for the first, declined attempt.
		String url = version(2, serverPort() + 1);
		bridge.startUpdate(url, "english");
		click(question(), DialogInterface.BUTTON_NEGATIVE);
		Thread.sleep(300);
		idle();
		assertNull(shadowOf(main).getNextStartedActivity());

		CountDownLatch gate = new CountDownLatch(1);
		// Holds the APK reply until the gate opens, so the download is still running when it is
		// cancelled.
		HttpServer slow = serve(serverPort() + 1, apk, gate);
		try {
			bridge.startUpdate(url, "english");
			click(question(), DialogInterface.BUTTON_POSITIVE);
			AlertDialog downloading = question();
			click(downloading, DialogInterface.BUTTON_NEGATIVE);
			gate.countDown();
			Thread.sleep(500);
			idle();
			assertFalse(downloading.isShowing());
		} finally {
			slow.stop(0);
		}
		assertNull(shadowOf(main).getNextStartedActivity());
		// No file named after version 2's name, 1.2, is left in the download folder.
		assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), "download/1.2.apk").exists());

		// the wait dialog cancelled while the check runs: the check asks nothing
		CountDownLatch checking = new CountDownLatch(1);
		// The version description, followed by 2048 spaces, is served from the gated port.
		byte[] padded = (new String(Files.readAllBytes(new File(folder, "version.xml").toPath()), "UTF-8")
				+ " ".repeat(2048)).getBytes("UTF-8");
		HttpServer slowCheck = serve(serverPort() + 1, padded, checking);
		try {
			ShadowDialog.reset();
			bridge.checkUpdate("english", "http://127.0.0.1:" + (serverPort() + 1) + "/version.xml");
			// Cancelling the wait dialog before the reply arrives stops the check from asking
			// anything.
			MyClass.progressDialog.cancel();
			idle();
			checking.countDown();
			Thread.sleep(500);
			idle();
			// The wait dialog is still the latest one, so no question dialog was shown.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		} finally {
			slowCheck.stop(0);
		}
	}

	@Test
	public void serverDownClosesTheDialog() throws Exception {
		// Nothing listens on serverPort here, so the check fails and the dialog must close.
		bridge.checkUpdate("english", "http://127.0.0.1:" + serverPort() + "/version.xml");
		Dialog waiting = MyClass.progressDialog;
		assertTrue(waiting.isShowing());
		waitFor(() -> !waiting.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
