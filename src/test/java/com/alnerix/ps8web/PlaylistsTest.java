/*
 * Tests the playlist screens against the app's database, through DBUtil, and against two mp3 files
 * indexed into the media store. create() adds a playlist through DBUtil and returns the id it
 * assigns. The tests cover the list screen (create through a dialog, delete by long press, open),
 * adding a song from the track, album and artist lists through the long-press playlist dialog, and
 * playing and deleting on the detail screen. They also cover a playlist row with no local file,
 * which is fetched from a local UpdateServer, tagged, scanned and linked to its new media id. A
 * failed fetch must leave nothing behind.
 */
package com.alnerix.ps8web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnerix.ps8web.activity.AlbumMusicListActivity;
import com.alnerix.ps8web.activity.ArtistMusicListActivity;
import com.alnerix.ps8web.activity.MusicActivity;
import com.alnerix.ps8web.activity.PlayListActivity;
import com.alnerix.ps8web.activity.PlaylistDetailActivity;
import com.alnerix.ps8web.activity.TrackActivity;
import com.alnerix.ps8web.model.PMRelation;
import com.alnerix.ps8web.model.PlayList;
import com.alnerix.ps8web.util.CommMenu;
import com.alnerix.ps8web.util.CommonTool;
import com.alnerix.ps8web.util.DBUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.UpdateServer;

/** The playlist screens, adding a song to a playlist, and downloading a playlist's missing track. */
public class PlaylistsTest extends AppTest {
	/**
	 * The screens read and write the same database, so what the screens do shows up through this
	 * helper.
	 */
	private DBUtil db;
	private UpdateServer files;

	@Before
	public void library() throws Exception {
		mp3("Music/a1.mp3", "Alpha", "Ann", "First", null, 40);
		mp3("Music/b1.mp3", "Gamma", "Bob", "Third", null, 40);
		// The files are indexed so the screens' media store queries find Alpha and Gamma.
		mediaStore();
		db = new DBUtil(app);
	}

	@After
	public void stopFiles() {
		if (files != null) {
			files.stop();
		}
	}

	private String create(String name) {
		PlayList list = new PlayList();
		list.setPlayname(name);
		db.createPlayList(list);
		// createPlayList sets the id on the object passed in, so it is read back afterwards.
		return list.getPlayid();
	}

	private void clickPositive() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void playlistsListCreateDeleteAndOpen() {
		String local = create("Local");
		// CommMenu.uid is static. A playlist created while it is set gets an id that starts with
		// the uid, and one created without it is local.
		CommMenu.uid = "7";
		create("Mine");
		PlayListActivity screen = Robolectric.buildActivity(PlayListActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.listAllMusic);
		idle();
		assertEquals(Arrays.asList("Mine", "Local"), rows(list, R.id.tv_playListName));
		assertEquals(View.GONE, screen.findViewById(R.id.tvEmpty).getVisibility());
		List<String> ids = rows(list, R.id.tv_playListId);
		assertTrue(ids.get(0).startsWith("7"));
		// The ids run as: the user's playlist, the local playlist's id as returned by create, and
		// a final "add" row that opens the create dialog.
		assertEquals(Arrays.asList(local, "add"), ids.subList(1, 3));

		tap(list, R.id.tv_playListId, "add");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_playlistName)).setText("Road");
		clickPositive();
		assertEquals(screen.getString(R.string.createsuccess), ShadowToast.getTextOfLatestToast());
		assertTrue(rows(list, R.id.tv_playListName).contains("Road"));

		// Options item 0 opens the same name dialog.
		screen.onOptionsItemSelected(new RoboMenuItem(0));
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.et_playlistName) != null);

		press(list, R.id.tv_playListName, "Local", true);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
		assertFalse(rows(list, R.id.tv_playListName).contains("Local"));
		assertTrue(db.getLocalPlayList().isEmpty());

		// Road was made while uid was "7", so deleting Local left no local playlist, and Road
		// opens with no songs.
		tap(list, R.id.tv_playListName, "Road");
		PlaylistDetailActivity detail = follow(screen, PlaylistDetailActivity.class);
		assertTrue(rows((ListView) detail.findViewById(R.id.lv_detail), R.id.tv_musiclistName).isEmpty());
	}

	@Test
	public void longPressAddsTheSongToAChosenPlaylist() {
		String id = create("Road");
		TrackActivity tracks = Robolectric.buildActivity(TrackActivity.class).setup().get();
		ListView list = tracks.findViewById(R.id.listAllMusic);
		// A long press opens a dialog that lists the playlists; tapping one adds the pressed track
		// to it.
		press(list, R.id.tv_musiclistName, "Gamma", true);
		tap(dialogList(), R.id.tv_playListName, "Road");
		assertEquals(tracks.getString(R.string.createsuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("Gamma", db.getMusicByPlayListId(id).get(0).getName());

		// a track the media store gave id 0 is refused
		rows(list, R.id.tv_musiclistName);
		((TextView) list.getChildAt(0).findViewById(R.id.tv_musiclistId)).setText("0");
		// Clearing the latest dialog lets the null check prove that no dialog opened for id 0.
		ShadowDialog.reset();
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
		assertEquals(tracks.getString(R.string.cantadd), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void albumAndArtistTrackListsAddToAPlaylist() {
		String id = create("Road");
		// The album and artist ids for Alpha open the album and artist track lists.
		android.database.Cursor c = app.getContentResolver().query(
				android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "album_id", "artist_id" }, "title='Alpha'", null, null);
		c.moveToFirst();
		AlbumMusicListActivity album = Robolectric.buildActivity(AlbumMusicListActivity.class,
				new Intent(app, AlbumMusicListActivity.class).putExtra("id", c.getInt(0))).setup().get();
		ArtistMusicListActivity artist = Robolectric.buildActivity(ArtistMusicListActivity.class,
				new Intent(app, ArtistMusicListActivity.class).putExtra("artistid", c.getInt(1))).setup().get();
		c.close();
		press((ListView) album.findViewById(R.id.lv_detail), R.id.tv_musiclistName, "Alpha", true);
		tap(dialogList(), R.id.tv_playListName, "Road");
		press((ListView) artist.findViewById(R.id.lv_detail), R.id.tv_musiclistName, "Alpha", true);
		tap(dialogList(), R.id.tv_playListName, "Road");
		// Adding the same track twice keeps both rows. These two screens toast R.string.success,
		// whereas the track list toasts createsuccess.
		List<PMRelation> songs = db.getMusicByPlayListId(id);
		assertEquals(2, songs.size());
		assertEquals("Alpha", songs.get(1).getName());
		assertEquals(album.getString(R.string.success), ShadowToast.getTextOfLatestToast());
	}

	private PlaylistDetailActivity detail(String playlistId) {
		return Robolectric.buildActivity(PlaylistDetailActivity.class,
				new Intent(app, PlaylistDetailActivity.class).putExtra("pid", playlistId)).setup().get();
	}

	@Test
	public void playlistDetailPlaysAndDeletesASong() {
		String id = create("Road");
		Robolectric.buildActivity(TrackActivity.class).setup();
		for (String title : new String[] { "Alpha", "Gamma" }) {
			// Each relation points at the media row found by title.
			android.database.Cursor c = app.getContentResolver().query(
					android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" },
					"title=?", new String[] { title }, null);
			c.moveToFirst();
			PMRelation relation = new PMRelation();
			relation.setmId(c.getInt(0));
			relation.setpId(id);
			db.addMusicToPlayList(relation);
			c.close();
		}
		PlaylistDetailActivity screen = detail(id);
		ListView list = screen.findViewById(R.id.lv_detail);
		assertEquals(Arrays.asList("Alpha", "Gamma"), rows(list, R.id.tv_musiclistName));
		tap(list, R.id.tv_musiclistName, "Gamma");
		Intent play = started(screen);
		assertEquals(MusicActivity.class.getName(), play.getComponent().getClassName());
		// Gamma is the second row, so it plays from position 1, and its duration passed in _times
		// is 1000.
		assertEquals(1, play.getIntExtra("position", -1));
		assertEquals(1000, play.getIntArrayExtra("_times")[1]);

		press(list, R.id.tv_musiclistName, "Alpha", true);
		// Context menu item 1 removes the pressed row from both the list and the database.
		screen.onContextItemSelected(new RoboMenuItem(1));
		assertEquals(Arrays.asList("Gamma"), rows(list, R.id.tv_musiclistName));
		assertEquals(1, db.getMusicByPlayListId(id).size());
	}

	/** A playlist row whose track is on the device, then one whose track is not, to be fetched from path. */
	private PlaylistDetailActivity missingTrack(String path) {
		String id = create("Road");
		// The first row points at Alpha's real media id. The second row is inserted through raw
		// SQL with no m_Id but with pid, spid and a download path, which makes it a track to be
		// fetched.
		android.database.Cursor alpha = app.getContentResolver().query(
				android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "title='Alpha'",
				null, null);
		alpha.moveToFirst();
		db.getWritableDatabase().execSQL("insert into pmRelation (p_Id, m_Id, name, artist, album) values (?, ?,"
				+ " 'Alpha', 'Ann', 'First')", new Object[] { id, alpha.getInt(0) });
		alpha.close();
		db.getWritableDatabase().execSQL("insert into pmRelation (p_Id, name, artist, album, duration, pid, spid, path)"
				+ " values (?, 'Delta', 'Bob', 'Third', '0:01', '12', '34', ?)", new Object[] { id, path });
		return detail(id);
	}

	@Test
	public void aMissingTrackIsDownloadedTaggedAndThenPlays() throws Exception {
		// The generated Delta file is moved into the served directory, so the server offers it as
		// /delta.mp3.
		File served = new File(app.getCacheDir(), "served");
		served.mkdirs();
		File song = mp3("tmp/Delta.mp3", "Delta", "Bob", "Third", null, 40);
		Files.move(song.toPath(), new File(served, "delta.mp3").toPath());
		files = new UpdateServer(served).start(serverPort());

		PlaylistDetailActivity screen = missingTrack("http://127.0.0.1:" + serverPort() + "/delta.mp3");
		ListView list = screen.findViewById(R.id.lv_detail);
		rows(list, R.id.tv_musiclistName);
		View row = list.getChildAt(1);
		// Only a row whose track is missing shows the download button.
		assertEquals(View.VISIBLE, row.findViewById(R.id.ib_download_playlist).getVisibility());
		// Tapping a missing row starts the download instead of playing, and its progress shows in
		// the row's type text.
		tap(list, R.id.tv_musiclistName, "Delta");
		TextView progress = row.findViewById(R.id.tv_musicType);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// the list lays out again while the track downloads: the tapped row keeps its progress
		rows(list, R.id.tv_musiclistName);
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.ib_download_playlist).getVisibility());
		File local = new File(Environment.getExternalStorageDirectory(), "PaiShouBa/Bob/Delta.mp3");
		// The file is saved under PaiShouBa/<artist>/<title>.mp3. The download counts as done once
		// progress reads 100% and the tag holds the row's pid and spid joined by "|".
		waitFor(() -> "100%".equals(progress.getText().toString()) && "12|34".equals(CommonTool.searchMp3Tag(local.getPath())));
		// once the scanner has indexed the file, the row takes its media id and the user is told
		waitFor(() -> db.getMusicByPlayListId(db.getLocalPlayList().get(0).getPlayid()).get(1).getmId() > 0);
		assertEquals("Delta" + screen.getString(R.string.downsuccess), ShadowToast.getTextOfLatestToast());

		// The list is laid out again so the tap reaches the row as it now stands, which plays the
		// track.
		rows(list, R.id.tv_musiclistName);
		tap(list, R.id.tv_musiclistName, "Delta");
		assertEquals(MusicActivity.class.getName(), started(screen).getComponent().getClassName());
	}

	@Test
	public void aFailedDownloadLeavesNothingBehind() throws Exception {
		// The served directory has no gone.mp3, so the request fails.
		files = new UpdateServer(app.getCacheDir()).start(serverPort());
		PlaylistDetailActivity screen = missingTrack("http://127.0.0.1:" + serverPort() + "/gone.mp3");
		ListView list = screen.findViewById(R.id.lv_detail);
		tap(list, R.id.tv_musiclistName, "Delta");
		File local = new File(Environment.getExternalStorageDirectory(), "PaiShouBa/Bob/Delta.mp3");
		// A fixed wait plus idle() gives the failed download time to finish. After it, no file
		// exists, the row's mId stays -1, and no player screen opened.
		Thread.sleep(500);
		idle();
		assertFalse(local.exists());
		assertEquals(-1, db.getMusicByPlayListId(db.getLocalPlayList().get(0).getPlayid()).get(1).getmId());
		assertNull(started(screen));
	}
}
