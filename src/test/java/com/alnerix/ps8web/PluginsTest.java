/*
 * Calls the DownloadMusic and FileManager plugins straight through execute, with JSONArray
 * arguments in the order the page sends them. Every PluginResult sent to the CallbackContext goes
 * into a synchronized list. Before each test, an mp3 is built and its bytes kept as the body the
 * local HttpServer from serve() returns, and the main activity is launched. Downloads run off the
 * test thread, so the tests wait with waitFor and use CountDownLatch gates to hold the server's
 * answer. The static Data.listTask holds the queued downloads and must be empty again when each
 * flow ends.
 */
package com.alnerix.ps8web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.alnerix.ps8web.activity.DownloadActivity;
import com.alnerix.ps8web.activity.MainActivity;
import com.alnerix.ps8web.plugins.DownloadMusic;
import com.alnerix.ps8web.plugins.FileManager;
import com.alnerix.ps8web.util.CommonTool;
import com.alnerix.ps8web.util.Data;
import com.alnerix.ps8web.util.ExitApplication;
import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The two Cordova plugins, called as the Cordova bridge calls them, with the launcher activity running. */
public class PluginsTest extends AppTest {
	private MainActivity main;
	/**
	 * Body the server returns: a file whose downloaded copy has 200 frames.
	 */
	private byte[] song;
	private HttpServer server;
	/**
	 * Results arrive from download threads while the test thread reads them.
	 */
	private final List<PluginResult> results = Collections.synchronizedList(new ArrayList<PluginResult>());
	private final CallbackContext page = new CallbackContext(results::add);
	/**
	 * Downloads for the artist Bob land here.
	 */
	private final File bob = new File(Environment.getExternalStorageDirectory(), "PaiShouBa/Bob");

	@Before
	public void start() throws Exception {
		File made = mp3("made/Delta.mp3", "Delta", "Bob", "Third", null, 200);
		song = Files.readAllBytes(made.toPath());
		// Deleted so that the served bytes are the only copy.
		made.delete();
		mediaStore();
		main = launch();
		assertEquals(main, ExitApplication.getInstance().getPhonegap());
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void download(String dataid, String dir, String name, String downType, String override) throws Exception {
		String url = "http://127.0.0.1:" + serverPort() + "/" + name;
		// The arguments are url, directory, file name, data id, "34", "12", download type ("0"
		// track, "1" apk), override, and a final "true". Each result then comes back through page.
		assertTrue(new DownloadMusic().execute("downloadFile",
				new JSONArray(new String[] { url, dir, name, dataid, "34", "12", downType, override, "true" }), page));
	}

	/**
	 * Clearing first makes the last result this call's answer. The type is "0" to delete a file,
	 * "1" to cancel one download and "2" to cancel all of them.
	 */
	private JSONObject manage(String dir, String name, String dataid, String type, String album) throws Exception {
		results.clear();
		assertTrue(new FileManager().execute("fileManager",
				new JSONArray(new String[] { dir, name, dataid, type, album, "true" }), page));
		return results.get(results.size() - 1).getMessage();
	}

	@Test
	public void aTrackIsDownloadedTaggedScannedAndNotified() throws Exception {
		server = serve(serverPort(), song, null);
		// A 400-frame file already sits at the target, and override is "true".
		File file = mp3("PaiShouBa/Bob/Delta.mp3", "Delta", "Bob", "Third", null, 400);
		download("5", "PaiShouBa/Bob", "Delta.mp3", "0", "true");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).size() == 1);
		assertTrue(results.size() > 1);
		JSONObject last = results.get(results.size() - 1).getMessage();
		assertEquals(100, last.getInt("progress"));
		assertEquals(5, last.getInt("id"));
		assertEquals("Delta.mp3", last.getString("name"));
		// Progress updates come before the final result, and they keep the callback open.
		assertTrue(results.get(0).getKeepCallback());
		assertEquals("12|34", CommonTool.searchMp3Tag(file.getPath()));
		// overriding a longer file leaves none of its tail
		assertEquals(200, new Mp3File(file).getFrameCount());
		// The first broadcast asks the media scanner to index the saved file.
		Intent scan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(file.getPath(), scan.getData().getPath());
		Intent open = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(DownloadActivity.class.getName(), open.getComponent().getClassName());
		idle();
		// idle() lets the finished task leave the queue.
		assertTrue(Data.listTask.isEmpty());
	}

	@Test
	public void theSameTrackTwiceStartsOneDownload() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		// The gate holds the server's answer, so the first download is still queued when the
		// identical second request arrives.
		server = serve(serverPort(), song, gate);
		download("5", "PaiShouBa/Bob", "Delta.mp3", "0", "true");
		download("5", "PaiShouBa/Bob", "Delta.mp3", "0", "true");
		assertEquals(1, Data.listTask.size());
		gate.countDown();
		// The gate is released and the test waits for the queue to empty, so the static list holds
		// no leftover task.
		waitFor(() -> Data.listTask.isEmpty());
	}

	@Test
	public void anExistingFileIsKeptUnlessOverridden() throws Exception {
		bob.mkdirs();
		// An empty file already exists and override is "false", so the plugin answers "exit" and
		// queues nothing.
		new FileOutputStream(new File(bob, "Delta.mp3")).close();
		download("5", "PaiShouBa/Bob", "Delta.mp3", "0", "false");
		JSONObject answer = results.get(0).getMessage();
		assertEquals("5", answer.getString("id"));
		assertEquals("exit", answer.getString("statu"));
		assertTrue(Data.listTask.isEmpty());
	}

	@Test
	public void aFailedDownloadAnswersAnError() throws Exception {
		// A null body makes the download fail, and the single error result carries the id, "error"
		// and the file name.
		server = serve(serverPort(), null, null);
		download("6", "PaiShouBa/Bob", "Gone.mp3", "0", "true");
		waitFor(() -> !results.isEmpty());
		PluginResult error = results.get(0);
		assertEquals(PluginResult.Status.ERROR, error.getStatus());
		assertEquals("6", error.getMessage().getString("id"));
		assertEquals("error", error.getMessage().getString("info"));
		assertEquals("Gone.mp3", error.getMessage().getString("name"));
	}

	@Test
	public void anApkIsInstalledOnceDownloaded() throws Exception {
		server = serve(serverPort(), song, null);
		// Type "1" saves into the download directory and, when finished, starts the package
		// installer on the file.
		download("7", "download", "ps8web.apk", "1", "true");
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("/download/ps8web.apk"));
	}

	@Test
	public void fileManagerDeletesAFileOrCancelsDownloads() throws Exception {
		bob.mkdirs();
		File kept = new File(bob, "Delta.mp3");
		Files.write(kept.toPath(), song);
		// The file is found at dir/album/name, that is PaiShouBa/Bob/Delta.mp3.
		JSONObject deleted = manage("PaiShouBa", "Delta.mp3", "0", "0", "Bob");
		assertEquals("Delta.mp3", deleted.getString("name"));
		assertTrue(deleted.getBoolean("state"));
		assertFalse(kept.exists());

		CountDownLatch gate = new CountDownLatch(1);
		server = serve(serverPort(), song, gate);
		download("8", "PaiShouBa/Bob", "One.mp3", "0", "true");
		// The file appears while the gate still holds the rest, so the download is in progress
		// when it is cancelled.
		waitFor(() -> new File(bob, "One.mp3").exists());
		JSONObject cancelled = manage("PaiShouBa", "One.mp3", "8", "1", "Bob");
		assertEquals("8", cancelled.getString("id"));
		assertEquals("delete", cancelled.getString("statu"));
		assertFalse(new File(bob, "One.mp3").exists());
		assertTrue(Data.listTask.isEmpty());

		// The old server is released and stopped before the same port is bound again.
		gate.countDown();
		server.stop(0);

		// downloads run one at a time: the second waits behind the first
		CountDownLatch second = new CountDownLatch(1);
		server = serve(serverPort(), song, second);
		download("9", "PaiShouBa/Bob", "Two.mp3", "0", "true");
		download("10", "PaiShouBa/Bob", "Three.mp3", "0", "true");
		waitFor(() -> new File(bob, "Two.mp3").exists());
		assertEquals(2, Data.listTask.size());
		// Cancel-all empties the queue and deletes the partial Two.mp3. After the gate opens,
		// Three.mp3 is never written, and the sleep gives any remaining thread time to act.
		assertEquals("success", manage("PaiShouBa", "", "", "2", "").getString("result"));
		assertTrue(Data.listTask.isEmpty());
		assertFalse(new File(bob, "Two.mp3").exists());
		second.countDown();
		Thread.sleep(300);
		assertFalse(new File(bob, "Three.mp3").exists());
	}
}
