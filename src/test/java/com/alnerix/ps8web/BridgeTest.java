/*
 * Robolectric tests that call the MyClass object MainActivity registers on its WebView, as the
 * page's script would. Set-up writes two tagged MP3 files, registers the test media store provider
 * and launches MainActivity with a seoid extra. It then takes the WebView as the first child of
 * the content view and fetches the bridge from its registered interfaces. Each test checks what
 * the calls leave behind: started activities, dialogs, files, broadcasts, static fields in
 * CommMenu and Data, or share requests captured in WXAPIFactory.sent.
 */
package com.alnerix.ps8web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alnerix.ps8web.activity.AlbumsActivity;
import com.alnerix.ps8web.activity.DownloadActivity;
import com.alnerix.ps8web.activity.MainActivity;
import com.alnerix.ps8web.activity.MusicActivity;
import com.alnerix.ps8web.model.PlayList;
import com.alnerix.ps8web.util.CommMenu;
import com.alnerix.ps8web.util.DBUtil;
import com.alnerix.ps8web.util.Data;
import com.alnerix.ps8web.util.MyClass;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.PlaylistServer;

/** The page's calls on the MyClass object that the launcher activity built. */
public class BridgeTest extends AppTest {
	private MainActivity main;
	private MyClass bridge;
	private WebView page;

	@Before
	public void start() throws Exception {
		// Forty frames is roughly one second of audio; the titles Alpha and Beta are what the play
		// tests look for.
		mp3("Music/a1.mp3", "Alpha", "Ann", "First", null, 40);
		mp3("Music/b1.mp3", "Beta", "Bob", "Second", null, 40);
		// The provider is registered after the files are written because it scans external storage
		// at that moment; this is why c1.mp3 in the cache test is unknown until scanSdCard.
		mediaStore();
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("seoid", "s42")).setup().get();
		page = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		bridge = (MyClass) shadowOf(page).getJavascriptInterface("MyClass");
	}

	@Test
	public void openPlayerActivitySetsTheUserSyncsAndOpensAlbums() throws Exception {
		// Listens on the port of the ps8web.server setting, so the app's sync requests reach this
		// server.
		PlaylistServer server = new PlaylistServer().start(serverPort());
		CommMenu.uid = "7";
		PlayList list = new PlayList();
		list.setPlayname("Road");
		// With uid 7 set, the new playlist should reach the server, which is polled until it holds
		// one list for user 7. The local table is then emptied, so the later check proves that the
		// lists came back from the server.
		new DBUtil(app).createPlayList(list);
		waitFor(() -> server.playLists("7").size() == 1);
		new DBUtil(app).getWritableDatabase().execSQL("delete from playList");

		// Arguments are login flag, language and uid. Logging in sets Data.locale and loginFlag,
		// pulls user 7's lists into the database and opens AlbumsActivity with English strings.
		bridge.openPlayerActivity(true, "english", "7");
		assertEquals(Locale.ENGLISH, Data.locale);
		assertTrue(CommMenu.loginFlag);
		waitFor(() -> new DBUtil(app).getAllPlayListByUid(7).size() == 1);
		AlbumsActivity albums = follow(main, AlbumsActivity.class);
		assertEquals("Albums", albums.getString(R.string.albums));
		server.stop();

		// The string undefined, as a page with no user sends it, leaves uid null, and chinese maps
		// to simplified Chinese.
		bridge.openPlayerActivity(false, "chinese", "undefined");
		assertNull(CommMenu.uid);
		assertEquals(Locale.SIMPLIFIED_CHINESE, Data.locale);
	}

	@Test
	public void playMusicOpensTheNamedTrackOrTheFirst() {
		// Naming b1.mp3 starts MusicActivity with Beta first in _titles. An empty name still
		// starts playback with one title, and an unknown name starts nothing.
		bridge.playMusic("b1.mp3", true);
		Intent play = started(main);
		assertEquals(MusicActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("Beta", play.getStringArrayExtra("_titles")[0]);
		assertTrue(CommMenu.loginFlag);
		bridge.playMusic("", false);
		assertEquals(1, started(main).getStringArrayExtra("_titles").length);
		bridge.playMusic("none.mp3", false);
		assertNull(started(main));
	}

	@Test
	public void withoutAMediaStorePlayMusicOpensDownloads() {
		// With providers cleared there is no media store, and the same call opens DownloadActivity
		// instead.
		org.robolectric.shadows.ShadowContentResolver.reset();
		bridge.playMusic("b1.mp3", false);
		assertEquals(DownloadActivity.class.getName(), started(main).getComponent().getClassName());
	}

	@Test
	public void answersToThePage() throws Exception {
		// Checks a known name, an unknown name and an empty one; the cache test shows the answer
		// follows the media store rather than the disk.
		assertTrue(bridge.fileIsExit("a1.mp3"));
		assertFalse(bridge.fileIsExit("none.mp3"));
		assertFalse(bridge.fileIsExit(""));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(bridge.sdcardReady());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(bridge.sdcardReady());
		DisplayMetrics dm = main.getResources().getDisplayMetrics();
		// screenDisplay joins the pixel width and height with an asterisk.
		assertEquals(dm.widthPixels + "*" + dm.heightPixels, bridge.screenDisplay());
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		assertEquals("1.0", info.versionName);
		assertEquals("1.0", bridge.getVersionName());
		assertEquals("s42", bridge.obtainSeoid());
	}

	@Test
	public void configurationLocaleSwitchesTheNativeScreensLanguage() {
		// The resources the activity already holds are switched, so the same getString call
		// returns English and then Chinese text.
		bridge.configurationLocale("english");
		assertEquals("Albums", main.getString(R.string.albums));
		bridge.configurationLocale("chinese");
		assertEquals("专辑", main.getString(R.string.albums));
	}

	@Test
	public void clearCacheDeleteHeadPicAndScanSdCard() throws Exception {
		File cached = new File(main.getCacheDir(), "old.png");
		new FileOutputStream(cached).close();
		// Backdated one second so the file counts as old; waitFor allows the removal to complete
		// after clearCache returns.
		cached.setLastModified(System.currentTimeMillis() - 1000);
		bridge.clearCache();
		waitFor(() -> !cached.exists());

		File head = new File(Environment.getExternalStorageDirectory(), "PaiShouBa/Image/1.jpg");
		head.getParentFile().mkdirs();
		new FileOutputStream(head).close();
		bridge.deleteHeadPic();
		assertFalse(head.getParentFile().exists());

		mp3("Music/c1.mp3", "Gamma", "Cy", "Third", null, 40);
		assertFalse(bridge.fileIsExit("c1.mp3"));
		MyClass.scanSdCard();
		idle();
		// scanSdCard broadcasts MEDIA_MOUNTED, and once the main looper has run, the new file is
		// known to the media store.
		assertEquals(Intent.ACTION_MEDIA_MOUNTED, shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(bridge.fileIsExit("c1.mp3"));
	}

	@Test
	public void exitAppClosesEverything() {
		AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
		// expectExit traps System.exit(0); afterwards the separately built AlbumsActivity must be
		// finishing as well as main.
		expectExit(() -> bridge.exitApp());
		assertTrue(albums.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void takeAndChooseAHeadPicture() throws Exception {
		bridge.takeSmallPicture();
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		// Request code 1 is the camera and 3 the gallery; both use imageUri, a file under
		// PaiShouBa/Image, as their output.
		assertEquals(1, camera.requestCode);
		File picture = new File(bridge.imageUri.getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "PaiShouBa/Image"), picture.getParentFile());
		// The camera app writes the picture through the output address as the intent left the app.
		OutputStream out = app.getContentResolver().openOutputStream(
				(Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		// Three bytes written through the intent's EXTRA_OUTPUT land in the file imageUri names,
		// so both refer to the same place.
		assertEquals(3, picture.length());

		bridge.chooseSmallPicture();
		ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		assertEquals(3, gallery.requestCode);
		assertEquals(bridge.imageUri, gallery.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}

	@Test
	public void shareToAChatOrTheTimeline() throws Exception {
		bridge.sendWeChatForMusic("http://m.example/a.mp3", "http://m.example/a", "http://127.0.0.1/none.png", "Alpha", "Ann");
		// Without that app installed, only a toast appears and nothing is sent.
		assertEquals(main.getString(R.string.no_wechat), ShadowToast.getTextOfLatestToast());

		PackageInfo chat = new PackageInfo();
		chat.packageName = "com.tencent.mm";
		chat.applicationInfo = new android.content.pm.ApplicationInfo();
		chat.applicationInfo.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(chat);
		// album art of noise, so that most of it comes after the server's first KiB
		Bitmap noise = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		java.util.Random random = new java.util.Random(1);
		for (int i = 0; i < 100 * 100; i++) {
			noise.setPixel(i % 100, i / 100, random.nextInt());
		}
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		noise.compress(Bitmap.CompressFormat.PNG, 100, png);
		java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
		// The server sends the first KiB of the PNG at once and holds the rest until gate opens.
		com.sun.net.httpserver.HttpServer art = serve(serverPort(), png.toByteArray(), gate);
		String albumUrl = "http://127.0.0.1:" + serverPort() + "/album.png";
		try {
			WXAPIFactory.sent.clear();
			bridge.sendWeChatForMusic("http://m.example/a.mp3", "http://m.example/a", albumUrl, "Alpha", "Ann");
			// the option returns while the art is still coming: it is fetched off the UI thread
			shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
			assertTrue(WXAPIFactory.sent.isEmpty());
			// Opening the gate lets the image finish, after which exactly one request appears.
			gate.countDown();
			waitFor(() -> WXAPIFactory.sent.size() == 1);
			bridge.sendWeChatForWebPage("First", "Ann's album", "http://m.example/first", albumUrl);
			shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
			waitFor(() -> WXAPIFactory.sent.size() == 2);
		} finally {
			// Stopped in finally so that a failed wait does not leave the port bound for later
			// tests.
			art.stop(0);
		}
		assertEquals(2, WXAPIFactory.sent.size());
		SendMessageToWX.Req music = WXAPIFactory.sent.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, music.scene);
		assertEquals("Alpha", music.message.title);
		assertEquals("Ann", music.message.description);
		assertEquals("http://m.example/a.mp3", ((WXMusicObject) music.message.mediaObject).musicDataUrl);
		// A non-empty thumbnail shows that the fetched art was encoded into the message.
		assertTrue(music.message.thumbData.length > 0);
		SendMessageToWX.Req web = WXAPIFactory.sent.get(1);
		assertEquals(SendMessageToWX.Req.WXSceneSession, web.scene);
		assertEquals("http://m.example/first", ((WXWebpageObject) web.message.mediaObject).webpageUrl);
		assertEquals("Ann's album", web.message.description);
	}

	@Test
	public void openWebPageAndTheOptionsMenuSwitchThePage() {
		// openWebPage is static and reaches the page MainActivity holds, wrapping the call as a
		// javascript: URL ending in a semicolon.
		MyClass.openWebPage("setMusic()");
		assertEquals("javascript:setMusic();", shadowOf(page).getLastLoadedUrl());
		AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
		// Menu item 1 loads the support page and item 2 the main page, and each finishes its
		// AlbumsActivity; the doubled semicolon is the one openWebPage appends after an argument
		// that already ends in one.
		albums.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals("javascript:setsupportPage();;", shadowOf(page).getLastLoadedUrl());
		assertTrue(albums.isFinishing());
		AlbumsActivity again = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
		again.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals("javascript:setPage();;", shadowOf(page).getLastLoadedUrl());
		assertTrue(again.isFinishing());
	}
}
