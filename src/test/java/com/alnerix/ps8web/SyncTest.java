/*
 * Exercises DBUtil's playlist storage and its sync with a playlist server listening on a local
 * port. Setup indexes one track and keeps its media store id, which playlist entries refer to.
 * CommMenu.uid decides whether changes stay local (no uid) or are pushed under that uid. A push
 * that fails lands in the failInfor table, and downloadFromServer replays it. Pushes finish on
 * another thread, so the tests poll with waitFor instead of checking at once.
 */
package com.alnerix.ps8web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;

import com.alnerix.ps8web.interfaces.ICallback;
import com.alnerix.ps8web.model.Music;
import com.alnerix.ps8web.model.PMRelation;
import com.alnerix.ps8web.model.PlayList;
import com.alnerix.ps8web.util.CommMenu;
import com.alnerix.ps8web.util.DBUtil;
import com.alnerix.ps8web.util.HttpUtil;
import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.PlaylistServer;

/** Playlists kept in step with the server, through DBUtil as the screens call it. */
public class SyncTest extends AppTest {
	/**
	 * Started by each test that needs it, and stopped after the test. The queued-push test starts
	 * it late, so the first push fails.
	 */
	private PlaylistServer server;
	private int songId;

	@Before
	public void setUp() throws Exception {
		mp3("Music/a.mp3", "Song A", "Ann", "First", null, 40);
		mediaStore();
		Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_id" }, null, null, null);
		c.moveToFirst();
		// The media store id of Song A, used as the music id when linking it to a playlist.
		songId = c.getInt(0);
		c.close();
	}

	/**
	 * A helper of its own for each call, as the screens make them: a push's callback closes the
	 * helper it came from, on the HTTP thread.
	 */
	private DBUtil db() {
		return new DBUtil(app);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	private PlayList create(String name) {
		PlayList list = new PlayList();
		list.setPlayname(name);
		// Creation fills in the playlist's playid, which callers read afterwards.
		assertTrue(db().createPlayList(list));
		return list;
	}

	private void addSong(String playlistId) {
		PMRelation relation = new PMRelation();
		relation.setmId(songId);
		relation.setpId(playlistId);
		assertTrue(db().addMusicToPlayList(relation));
	}

	private int queued() {
		// Counts failInfor rows, the pushes waiting to be replayed.
		Cursor c = db().getReadableDatabase().rawQuery("select count(*) from failInfor", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private JsonArray serverLists() {
		// The lists the server holds for uid 7.
		return server.playLists("7");
	}

	@Test
	public void loggedOutChangesStayLocal() throws Exception {
		server = new PlaylistServer().start(serverPort());
		String id = create("Road").getPlayid();
		// Without a uid, ids start with "-1". With uid 7, they start with "7".
		assertTrue(id.startsWith("-1"));
		addSong(id);
		PMRelation song = db().getMusicByPlayListId(id).get(0);
		assertEquals("Song A", song.getName());
		assertEquals("0:01", song.getDuration());

		assertTrue(db().altPlayListNameById(id, "Trip"));
		assertEquals("Trip", db().getLocalPlayList().get(0).getPlayname());
		db().delRelation(song);
		assertTrue(db().getMusicByPlayListId(id).isEmpty());
		assertTrue(db().delPlayListById(id));
		assertTrue(db().getLocalPlayList().isEmpty());
		// Gives any push time to arrive before checking that none reached the server and none was
		// queued.
		Thread.sleep(300);
		assertEquals(0, server.playLists("-1").size() + server.playLists("null").size());
		assertEquals(0, queued());
	}

	@Test
	public void loggedInChangesArePushed() throws Exception {
		server = new PlaylistServer().start(serverPort());
		CommMenu.uid = "7";
		String id = create("Road").getPlayid();
		// With a uid set, each change is sent to the server.
		assertTrue(id.startsWith("7"));
		waitFor(() -> serverLists().size() == 1);
		addSong(id);
		waitFor(() -> serverLists().get(0).getAsJsonObject().getAsJsonArray("playitem").size() == 1);
		assertEquals("Road", serverLists().get(0).getAsJsonObject().get("playname").getAsString());
		assertEquals("Song A", serverLists().get(0).getAsJsonObject().getAsJsonArray("playitem").get(0)
				.getAsJsonObject().get("name").getAsString());
		db().delPlayListById(id);
		waitFor(() -> serverLists().size() == 0);
		// After successful pushes, the update flag for uid 7 reads "no".
		assertEquals("no", db().getIsUpdate("7"));
	}

	@Test
	public void failedPushIsQueuedAndReplayedOnTheNextSync() throws Exception {
		CommMenu.uid = "7";
		String id = create("Road").getPlayid();
		// No server is running yet, so the push fails: it is queued and the flag turns "yes".
		waitFor(() -> queued() == 1 && db().getIsUpdate("7").equals("yes"));

		server = new PlaylistServer().start(serverPort());
		// Syncing replays the queued push, which empties the queue and puts Road on the server
		// under its local id.
		db().downloadFromServer();
		waitFor(() -> serverLists().size() == 1 && queued() == 0);
		assertEquals(id, serverLists().get(0).getAsJsonObject().get("playid").getAsString());
		assertEquals("Road", db().getAllPlayListByUid(7).get(0).getPlayname());
		waitFor(() -> db().getIsUpdate("7").equals("no"));
	}

	@Test
	public void syncAddsTheServersListsAndDropsTheOthers() throws Exception {
		server = new PlaylistServer().start(serverPort());
		CommMenu.uid = "7";
		String id = create("Road").getPlayid();
		addSong(id);
		waitFor(() -> serverLists().size() == 1
				&& serverLists().get(0).getAsJsonObject().getAsJsonArray("playitem").size() == 1);
		// locally the server's list is gone and a list the server lacks is there
		db().getWritableDatabase().execSQL("delete from pmRelation");
		db().getWritableDatabase().execSQL("delete from playList");
		db().getWritableDatabase().execSQL("insert into playList values ('7old', 'Old', '7')");

		db().downloadFromServer();
		// After the sync only Road remains: 7old is dropped and Road comes back.
		waitFor(() -> db().getAllPlayListByUid(7).size() == 1 && db().getAllPlayListByUid(7).get(0).getPlayname().equals("Road"));
		List<PMRelation> songs = db().getMusicByPlayListId(id);
		assertEquals(1, songs.size());
		// The restored entry gets its name and artist back from the track.
		assertEquals("Song A", songs.get(0).getName());
		assertEquals("Ann", songs.get(0).getArtist());
	}

	@Test
	public void positionsLogFlagAndClearing() throws Exception {
		Music music = new Music();
		music.setMediaId(5);
		music.setStartTime(1234);
		db().recordMusicPostion(music);
		music.setStartTime(2000);
		db().recordMusicPostion(music);
		// The last recorded position wins, and an unknown media id reads 0.
		assertEquals(2000, db().getMusicLastPosition(5));
		assertEquals(0, db().getMusicLastPosition(6));

		assertFalse(db().judgePlayTime("no"));
		CommMenu.uid = "7";
		// judgePlayTime is false without a uid, and also with a uid before createLog.
		assertFalse(db().judgePlayTime("no"));
		db().createLog("7");
		assertTrue(db().judgePlayTime("no"));
		// After createLog, "no" gives true and "yes" gives false.
		assertFalse(db().judgePlayTime("yes"));

		CommMenu.uid = null;
		String first = create("One").getPlayid();
		Thread.sleep(2);
		String second = create("Two").getPlayid();
		addSong(first);
		addSong(second);
		db().delAllPlayList();
		// delAllPlayList removes every song link but keeps both lists.
		assertTrue(db().getMusicByPlayListId(first).isEmpty() && db().getMusicByPlayListId(second).isEmpty());
		assertEquals(2, db().getLocalPlayList().size());
	}

	@Test
	public void repliesWithSpaceAroundAreReadBadOnesChangeNothingFailedOnesAreQueued() throws Exception {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		// Leading space and a trailing CRLF around the cb(...) wrapper must still parse.
		final String[] reply = { " cb({\"err_code\":\"0\",\"data\":{\"playList\":[{\"playid\":\"7new\","
				+ "\"playname\":\"New\",\"playitem\":[]}]}})\r\n" };
		final int[] status = { 200 };
		// This server answers every path with whatever reply[0] and status[0] hold, so each step
		// can change the answer.
		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", serverPort()), 0);
		bad.createContext("/", exchange -> {
			byte[] body = reply[0].getBytes();
			// A length of -1 tells HttpServer there is no body, used for the empty 500 reply.
			exchange.sendResponseHeaders(status[0], body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		bad.start();
		try {
			CommMenu.uid = "7";
			db().getWritableDatabase().execSQL("insert into playList values ('7old', 'Old', '7')");
			db().downloadFromServer();
			waitFor(() -> db().getAllPlayListByUid(7).size() == 1
					&& db().getAllPlayListByUid(7).get(0).getPlayname().equals("New"));
			create("Road");
			Thread.sleep(300);
			// With a 200 reply, the push counts as sent and nothing is queued.
			assertEquals(0, queued());

			reply[0] = "cb(not json)";
			db().downloadFromServer();
			HttpUtil http = new HttpUtil();
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("t", "getUserPlayList");
			http.setUrl(params, new ICallback() {
				public void successDo(Object result) {
					seen.add("success:" + result);
				}

				public void failDo(Object result) {
					seen.add("fail");
				}

				public void completeDo(Object result) {
					seen.add("complete:" + result);
				}
			});
			http.execute();
			waitFor(() -> seen.size() == 2);
			// An unparseable body still reaches successDo as raw text and then completeDo; failDo
			// is not called.
			assertEquals("[success:cb(not json), complete:c]", seen.toString());
			Thread.sleep(200);
			// The bad reply leaves the lists untouched, so New and Road are both still there.
			assertEquals(2, db().getAllPlayListByUid(7).size());
			assertEquals(0, queued());

			// a server error fails the upload, which is queued for the next sync
			status[0] = 500;
			reply[0] = "";
			create("Trip");
			// A 500 reply fails the push, and it is queued.
			waitFor(() -> queued() == 1);
		} finally {
			bad.stop(0);
		}
	}
}
