package com.alnerix.ps8web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;


import com.alnerix.ps8web.activity.MainActivity;
import com.alnerix.ps8web.service.MusicService;
import com.alnerix.ps8web.util.CommMenu;
import com.alnerix.ps8web.util.Data;
import com.alnerix.ps8web.util.ExitApplication;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import device.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up: a clean process state, the media store stand-in, and MP3 files made for a test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;

	@Before
	public void resetProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Field instance = ExitApplication.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Data._ids = null;
		Data._titles = null;
		Data.position = 0;
		Data.flag = MusicService.LOOP_ALL;
		Data.listTask.clear();
		CommMenu.uid = null;
		CommMenu.loginFlag = false;
		if (com.alnerix.ps8web.service.MusicService.player != null) {
			com.alnerix.ps8web.service.MusicService.player.release();
			com.alnerix.ps8web.service.MusicService.player = null;
		}
	}

	/** Starts the launcher activity as a device would. */
	protected MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Registers the media store stand-in, which scans what is on external storage now. */
	protected void mediaStore() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	/** An MP3 file of about frames * 26 ms under external storage, tagged as given. */
	protected static File mp3(String path, String title, String artist, String album, String genre, int frames)
			throws Exception {
		File raw = File.createTempFile("raw", ".mp3");
		FileOutputStream out = new FileOutputStream(raw);
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		for (int i = 0; i < frames; i++) {
			out.write(frame);
		}
		out.close();
		Mp3File mp3 = new Mp3File(raw);
		ID3v24Tag tag = new ID3v24Tag();
		tag.setTitle(title);
		tag.setArtist(artist);
		tag.setAlbum(album);
		if (genre != null) {
			tag.setGenreDescription(genre);
		}
		mp3.setId3v2Tag(tag);
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		mp3.save(file.getPath());
		raw.delete();
		return file;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the given one started, or null. */
	protected static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The loopback port the app's server setting (ps8web.server) points at. */
	protected static int serverPort() {
		return java.net.URI.create(System.getProperty("ps8web.server")).getPort();
	}

	/** Waits up to ten seconds, idling the main looper, until the condition holds. */
	protected static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			idle();
		}
	}

	/** Builds the activity the given one started last, from that intent, after checking its class. */
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent = started(from);
		org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Lays the list out tall enough to hold every row, then taps the row holding text in view id. */
	protected static void tap(android.widget.ListView list, int id, String text) {
		press(list, id, text, false);
	}

	/** Taps, or long-presses, the row holding text in view id. */
	protected static void press(android.widget.ListView list, int id, String text, boolean longPress) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 8000);
		for (int i = 0; i < list.getChildCount(); i++) {
			android.view.View row = list.getChildAt(i);
			android.widget.TextView label = (android.widget.TextView) row.findViewById(id);
			if (label != null && label.getText().toString().equals(text)) {
				int position = list.getFirstVisiblePosition() + i;
				if (longPress) {
					list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
				} else {
					list.performItemClick(row, position, list.getItemIdAtPosition(position));
				}
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The texts of view id in every row of the list. */
	protected static java.util.List<String> rows(android.widget.ListView list, int id) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 8000);
		java.util.List<String> texts = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			android.widget.TextView label = (android.widget.TextView) list.getChildAt(i).findViewById(id);
			if (label != null) {
				texts.add(label.getText().toString());
			}
		}
		return texts;
	}

	/** The first list view in the latest dialog, e.g. the playlists to add a song to. */
	protected static android.widget.ListView dialogList() {
		return firstList(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private static android.widget.ListView firstList(android.view.View view) {
		if (view instanceof android.widget.ListView) {
			return (android.widget.ListView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.widget.ListView found = firstList(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Serves body at any path on the loopback port, the first KiB at once and the rest once gate
	 * opens (null: at once); a 404 when body is null.
	 */
	protected static com.sun.net.httpserver.HttpServer serve(int port, final byte[] body,
			final java.util.concurrent.CountDownLatch gate) throws Exception {
		com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer
				.create(new java.net.InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> {
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, body.length);
			java.io.OutputStream out = exchange.getResponseBody();
			int first = Math.min(1024, body.length);
			out.write(body, 0, first);
			out.flush();
			try {
				if (gate != null) {
					gate.await(10, java.util.concurrent.TimeUnit.SECONDS);
				}
				out.write(body, first, body.length - first);
			} catch (Exception stopped) {
				// the client went away
			}
			exchange.close();
		});
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.start();
		return http;
	}

	/** Runs what must end the process, catching the System.exit(0) it calls. */
	protected static void expectExit(Runnable exit) {
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			exit.run();
			throw new AssertionError("the process did not end");
		} catch (SecurityException expected) {
			org.junit.Assert.assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
	}
}
