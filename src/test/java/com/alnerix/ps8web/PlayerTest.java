/*
 * Drives MusicActivity with a three-track list passed as parallel intent extras. The checks fall
 * on the static MediaPlayer in MusicService and on the static Data fields that the player, the
 * now-playing list and the mini bar on other screens all share. The @Before step registers each
 * track's content URI with ShadowMediaPlayer so the player can prepare it. The tests cover play
 * and pause, wrapping next and previous, the repeat and random modes, seeking and the remembered
 * position, the now-playing list, the mini bar, and exit from the options menu.
 */
package com.alnerix.ps8web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alnerix.ps8web.activity.AlbumsActivity;
import com.alnerix.ps8web.activity.MusicActivity;
import com.alnerix.ps8web.activity.PlayingMusicListActivity;
import com.alnerix.ps8web.service.MusicService;
import com.alnerix.ps8web.util.Data;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player, its service and the now-playing list. */
public class PlayerTest extends AppTest {
	/**
	 * Media ids of the three tracks; list index i of each extra array describes the track with
	 * ids[i].
	 */
	private final int[] ids = { 11, 12, 13 };

	@Before
	public void media() {
		// the device's part: what each track's media holds
		for (int id : ids) {
			// ShadowMediaPlayer can only prepare a data source that has MediaInfo registered; this
			// gives each track a duration of 60000 ms and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
					ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
	}

	/**
	 * The extras are parallel arrays indexed by track, and position picks the track that plays
	 * first.
	 */
	private Intent list(int position) {
		Intent intent = new Intent(app, MusicActivity.class);
		intent.putExtra("_ids", ids);
		intent.putExtra("_titles", new String[] { "Alpha", "Beta", "Gamma" });
		intent.putExtra("_artists", new String[] { "Ann", "Ann", "Bob" });
		intent.putExtra("_albums", new String[] { "First", "Second", "Third" });
		intent.putExtra("_times", new int[] { 60000, 60000, 60000 });
		intent.putExtra("position", position);
		return intent;
	}

	private MusicActivity player(int position) {
		return Robolectric.buildActivity(MusicActivity.class, list(position)).setup().get();
	}

	/**
	 * The player is a static field, so this returns whatever source the last activity or service
	 * set.
	 */
	private static DataSource playing() {
		return shadowOf(MusicService.player).getDataSource();
	}

	private DataSource uri(int id) {
		return DataSource.toDataSource(app, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
	}

	private static String text(MusicActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void playsTheListFromItsPositionThenPausesAndResumes() {
		MusicActivity activity = player(1);
		assertTrue(MusicService.player.isPlaying());
		assertEquals(uri(12), playing());
		assertEquals("Beta", text(activity, R.id.tv_musicName));
		// The 60000 ms duration is shown as "1:00".
		assertEquals("1:00", text(activity, R.id.tv_end_time));
		assertEquals(MusicActivity.musicintent.getComponent(), shadowOf(app).getNextStartedService().getComponent());
		// The play button toggles: the first click pauses, the second resumes.
		activity.findViewById(R.id.imgbtn_play).performClick();
		assertFalse(MusicService.player.isPlaying());
		activity.findViewById(R.id.imgbtn_play).performClick();
		assertTrue(MusicService.player.isPlaying());
	}

	@Test
	public void nextAndPreviousWrapAtTheEnds() {
		// Position 2 is the last track, so next wraps to index 0 (id 11), and previous from index
		// 0 wraps back to index 2 (id 13).
		MusicActivity activity = player(2);
		activity.findViewById(R.id.imgbtn_next).performClick();
		assertEquals(uri(11), playing());
		assertEquals("Alpha", text(activity, R.id.tv_musicName));
		activity.findViewById(R.id.imgbtn_latest).performClick();
		assertEquals(uri(13), playing());
		assertEquals("Gamma", text(activity, R.id.tv_musicName));
	}

	@Test
	public void eachModeChoosesTheNextTrack() {
		MusicActivity activity = player(0);
		// In the default mode, completion advances from index 0 to index 1, which is id 12.
		shadowOf(MusicService.player).invokeCompletionListener();
		assertEquals(uri(12), playing());

		// In LOOP_ONE, completion replays id 12, yet the next button still advances to id 13.
		activity.findViewById(R.id.imgbtn_loop).performClick();
		assertEquals(MusicService.LOOP_ONE, Data.flag);
		assertEquals(activity.getString(R.string.play_loop_spec), ShadowToast.getTextOfLatestToast());
		shadowOf(MusicService.player).invokeCompletionListener();
		assertEquals(uri(12), playing());
		activity.findViewById(R.id.imgbtn_next).performClick();
		assertEquals(uri(13), playing());

		// The random button cycles the mode: the first click gives RANDOM, and the second returns
		// to LOOP_ALL. Each of the 20 random completions must land on one of the three tracks.
		activity.findViewById(R.id.imgbtn_random).performClick();
		assertEquals(MusicService.RANDOM, Data.flag);
		for (int i = 0; i < 20; i++) {
			shadowOf(MusicService.player).invokeCompletionListener();
			assertTrue(playing().equals(uri(11)) || playing().equals(uri(12)) || playing().equals(uri(13)));
		}
		activity.findViewById(R.id.imgbtn_random).performClick();
		assertEquals(MusicService.LOOP_ALL, Data.flag);
	}

	@Test
	public void seekingAndATrackResumedWhereItStopped() {
		MusicActivity activity = player(0);
		SeekBar bar = activity.findViewById(R.id.sbar_duration);
		// setProgress alone does not seek. The seek happens in onStopTrackingTouch, which is
		// called by hand because no touch occurs, and idle() runs the work it posts. The position
		// check allows 100 ms of slack.
		bar.setProgress(30000);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
		assertEquals(30000, MusicService.player.getCurrentPosition(), 100);

		// The next track starts near 0. Going back to the first track restores 30000, so the
		// position where a track stopped is remembered.
		activity.findViewById(R.id.imgbtn_next).performClick();
		assertTrue(MusicService.player.getCurrentPosition() < 1000);
		activity.findViewById(R.id.imgbtn_latest).performClick();
		idle();
		assertEquals(uri(11), playing());
		assertEquals(30000, MusicService.player.getCurrentPosition(), 100);
	}

	@Test
	public void nowPlayingListMarksAndPlaysARow() {
		MusicActivity activity = player(1);
		activity.findViewById(R.id.imgbtn_widPlayerList).performClick();
		PlayingMusicListActivity list = follow(activity, PlayingMusicListActivity.class);
		ListView rows = list.findViewById(R.id.lv_detail);
		assertEquals(3, rows(rows, R.id.tv_musiclistName).size());
		// Row 1 is the track now playing (position 1), and only its image is the isplaying
		// drawable.
		assertEquals(R.drawable.isplaying,
				shadowOf(((android.widget.ImageView) rows.getChildAt(1).findViewById(R.id.iv_musiclistImage))
						.getDrawable()).getCreatedFromResId());
		// Tapping a row reopens MusicActivity on that track and finishes the list screen.
		tap(rows, R.id.tv_musiclistName, "Gamma");
		MusicActivity again = follow(list, MusicActivity.class);
		assertTrue(list.isFinishing());
		assertEquals(uri(13), playing());
		assertEquals("Gamma", text(again, R.id.tv_musicName));
	}

	@Test
	public void leavingShowsTheMiniBarWhoseTapReopensTheSameTrack() {
		ActivityController<MusicActivity> controller = Robolectric.buildActivity(MusicActivity.class, list(2)).setup();
		// Captured to prove that reopening from the mini bar reuses the same player instance
		// rather than creating a new one.
		Object sameMedia = MusicService.player;
		controller.get().findViewById(R.id.imgbtn_play).performClick();
		controller.pause().stop();
		// Data.position and Data._titles are static and outlive the stopped activity; the mini bar
		// on AlbumsActivity reads them.
		assertEquals("Gamma", Data._titles[Data.position]);
		AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
		assertEquals("Gamma", ((TextView) albums.findViewById(R.id.tv_widMusicName)).getText().toString());
		albums.findViewById(R.id.linnerWidget).performClick();
		MusicActivity again = follow(albums, MusicActivity.class);
		assertSame(sameMedia, MusicService.player);
		assertTrue(MusicService.player.isPlaying());
		assertEquals("Gamma", text(again, R.id.tv_musicName));
	}

	@Test
	public void exitFromTheOptionsMenuStopsTheMusicAndClosesEverything() {
		AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted beforehand shows that exit clears every notification, not only the
		// player's own.
		notifications.notify(1, new android.app.Notification.Builder(app).setSmallIcon(R.drawable.con_logo).build());
		// Menu item id 3 is the exit entry; the call runs inside the base test's expectExit.
		expectExit(() -> albums.onOptionsItemSelected(new RoboMenuItem(3)));
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertNotNull(stopped);
		// filterEquals compares action, data, type, component and categories, but not extras.
		assertTrue(stopped.filterEquals(MusicActivity.musicintent));
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(albums.isFinishing());
	}
}
