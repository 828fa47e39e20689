/*
 * Drives the music library screens under Robolectric against four tagged MP3 files that are put in
 * the media store before each test, then checks list rows, taps and the intents each screen
 * starts. Each test opens a fully set-up screen, reads its ListView rows by a text view id, taps a
 * row by its text, and either follows the next started screen or inspects its intent. For the
 * player, that intent carries the parallel "_titles", "_ids" and "_times" arrays and a "position"
 * index into them. Some tests set static state (Data fields, CommMenu.loginFlag) before opening a
 * screen, because the screen reads it while being created.
 */
package com.alnerix.ps8web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnerix.ps8web.activity.AlbumMusicListActivity;
import com.alnerix.ps8web.activity.AlbumsActivity;
import com.alnerix.ps8web.activity.ArtistMusicListActivity;
import com.alnerix.ps8web.activity.ArtistsActivity;
import com.alnerix.ps8web.activity.DeleteActivity;
import com.alnerix.ps8web.activity.DownloadActivity;
import com.alnerix.ps8web.activity.FolderActivity;
import com.alnerix.ps8web.activity.FolderMusicListActivity;
import com.alnerix.ps8web.activity.GenresActivity;
import com.alnerix.ps8web.activity.MainActivity;
import com.alnerix.ps8web.activity.MusicActivity;
import com.alnerix.ps8web.activity.PlayListActivity;
import com.alnerix.ps8web.activity.SearchActivity;
import com.alnerix.ps8web.activity.SearchResultActivity;
import com.alnerix.ps8web.activity.TrackActivity;
import com.alnerix.ps8web.util.CommMenu;
import com.alnerix.ps8web.util.Data;
import com.alnerix.ps8web.util.ExitApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The music library screens, the side menu and the mini player bar, on tracks made here. */
public class ScreensTest extends AppTest {
	/**
	 * The Delta track file, kept so tests can copy it elsewhere, add a file beside it, or check
	 * that a delete removed it.
	 */
	private File delta;

	@Before
	public void tracks() throws Exception {
		// The four tracks give two artists (Ann, Bob), three albums (Third is shared by Gamma and
		// Delta), three genres and two folders, and the counts asserted below follow from these.
		mp3("Music/a1.mp3", "Alpha", "Ann", "First", "Rock", 40);
		mp3("Music/a2.mp3", "Beta", "Ann", "Second", "Jazz", 80);
		mp3("Music/b1.mp3", "Gamma", "Bob", "Third", "Rock", 40);
		// Delta is the only track under PaiShouBa, and it is the one track the downloads screen
		// lists.
		delta = mp3("PaiShouBa/Bob/d1.mp3", "Delta", "Bob", "Third", "Pop", 40);
		// Runs after all files are written; tests that add a file later call it again before
		// opening a screen.
		mediaStore();
	}

	/**
	 * Runs the screen through setup (create, start, resume, visible), so its views and adapters
	 * exist when it is returned.
	 */
	private static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** The player was asked to play just these titles, from the tapped one. */
	private static void plays(Activity from, String tapped, String... titles) {
		// Reads the next intent the screen started, so each tap should be checked once.
		Intent intent = started(from);
		assertEquals(MusicActivity.class.getName(), intent.getComponent().getClassName());
		String[] list = intent.getStringArrayExtra("_titles");
		assertEquals(Arrays.asList(titles), Arrays.asList(list));
		// "position" indexes the titles array: with titles Alpha, Beta, Gamma and Beta tapped, it
		// must be 1.
		assertEquals(tapped, list[intent.getIntExtra("position", -1)]);
		// The ids array runs parallel to the titles, one per track.
		assertEquals(list.length, intent.getIntArrayExtra("_ids").length);
	}

	@Test
	public void albumsThenAnAlbumsTracks() {
		AlbumsActivity albums = open(AlbumsActivity.class);
		ListView list = albums.findViewById(R.id.lv_albums);
		// Three albums: First, Second and Third.
		assertEquals(3, rows(list, R.id.tv_ablumstitle).size());
		tap(list, R.id.tv_ablumstitle, "Third");
		AlbumMusicListActivity tracks = follow(albums, AlbumMusicListActivity.class);
		ListView songs = tracks.findViewById(R.id.lv_detail);
		// Third holds Gamma and Delta.
		assertEquals(2, rows(songs, R.id.tv_musiclistName).size());
		tap(songs, R.id.tv_musiclistName, "Delta");
		Intent play = started(tracks);
		assertEquals("Delta", play.getStringArrayExtra("_titles")[play.getIntExtra("position", -1)]);
	}

	@Test
	public void artistsWithSeveralAlbumsOrOne() {
		ArtistsActivity artists = open(ArtistsActivity.class);
		ListView list = artists.findViewById(R.id.lv_artist);
		// Two artists, Ann and Bob.
		assertEquals(2, rows(list, R.id.tv_artist).size());
		tap(list, R.id.tv_artist, "Ann");
		// Ann has two albums, so her row opens an albums screen limited to hers. Bob has only
		// Third, so his row opens his tracks directly.
		AlbumsActivity annsAlbums = follow(artists, AlbumsActivity.class);
		assertEquals(2, rows((ListView) annsAlbums.findViewById(R.id.lv_albums), R.id.tv_ablumstitle).size());

		tap(list, R.id.tv_artist, "Bob");
		ArtistMusicListActivity bobs = follow(artists, ArtistMusicListActivity.class);
		ListView songs = bobs.findViewById(R.id.lv_detail);
		assertEquals(2, rows(songs, R.id.tv_musiclistName).size());
		tap(songs, R.id.tv_musiclistName, "Gamma");
		assertEquals(MusicActivity.class.getName(), started(bobs).getComponent().getClassName());
	}

	@Test
	public void genresThenAGenresTracks() {
		GenresActivity genres = open(GenresActivity.class);
		ListView list = genres.findViewById(R.id.listAllMusic);
		// The genres come back in alphabetical order.
		assertEquals(Arrays.asList("Jazz", "Pop", "Rock"), rows(list, R.id.tv_artist));
		tap(list, R.id.tv_artist, "Rock");
		// A genre's tracks replace the genres in the same ListView instead of opening a new
		// screen.
		assertEquals(2, rows(list, R.id.tv_musiclistName).size());
		tap(list, R.id.tv_musiclistName, "Gamma");
		Intent play = started(genres);
		assertEquals("Gamma", play.getStringArrayExtra("_titles")[play.getIntExtra("position", -1)]);
		// Back swaps the genre rows in again, on the same list.
		genres.onBackPressed();
		assertEquals(3, rows(list, R.id.tv_artist).size());
	}

	@Test
	public void everyTrackPlays() {
		TrackActivity tracks = open(TrackActivity.class);
		ListView list = tracks.findViewById(R.id.listAllMusic);
		assertEquals(4, rows(list, R.id.tv_musiclistName).size());
		tap(list, R.id.tv_musiclistName, "Beta");
		Intent play = started(tracks);
		assertEquals("Beta", play.getStringArrayExtra("_titles")[play.getIntExtra("position", -1)]);
		// The player gets every track in the library, so "_times" holds four entries, not just the
		// tapped one.
		assertEquals(4, play.getIntArrayExtra("_times").length);
		// The track list closes itself after handing off to the player.
		assertTrue(tracks.isFinishing());
	}

	@Test
	public void foldersThenAFoldersTracks() throws Exception {
		// a track on a removable card, outside the storage root, has no folder here
		File card = new File(Environment.getExternalStorageDirectory().getParentFile(), "sdcard1/Music/c1.mp3");
		// The card folder sits beside the storage root, not under it.
		card.getParentFile().mkdirs();
		Files.copy(delta.toPath(), card.toPath());
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(card)));
		// Lets the scan broadcast be handled before the folders screen queries the store.
		idle();
		FolderActivity folders = open(FolderActivity.class);
		ListView list = folders.findViewById(R.id.lv_folder);
		// Folders appear as paths relative to the storage root, and the card copy adds no entry.
		assertEquals(Arrays.asList("/Music/", "/PaiShouBa/Bob/"), rows(list, R.id.tv_folderName));
		tap(list, R.id.tv_folderName, "/Music/");
		FolderMusicListActivity music = follow(folders, FolderMusicListActivity.class);
		ListView songs = music.findViewById(R.id.lv_detail);
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rows(songs, R.id.tv_musiclistName));
		tap(songs, R.id.tv_musiclistName, "Beta");
		// Only the folder's three tracks are handed over, with Beta at index 1.
		plays(music, "Beta", "Alpha", "Beta", "Gamma");
	}

	@Test
	public void downloadsListPlayAndDelete() throws Exception {
		// a half-downloaded file, which has no duration, is neither listed nor handed to the player
		Files.write(new File(delta.getParentFile(), "e1.mp3").toPath(), new byte[] { 1 });
		// The store is refreshed so the one-byte file is known to it when the screen queries.
		mediaStore();
		DownloadActivity downloads = open(DownloadActivity.class);
		ListView list = downloads.findViewById(R.id.listAllMusic);
		assertEquals(Arrays.asList("Delta"), rows(list, R.id.tv_musiclistName));
		tap(list, R.id.tv_musiclistName, "Delta");
		plays(downloads, "Delta", "Delta");

		File echo = mp3("PaiShouBa/Bob/f1.mp3", "Echo", "Bob", "Third", null, 40);
		mediaStore();
		downloads = open(DownloadActivity.class);
		// Menu item id 4 on the downloads screen opens the delete screen, as follow checks.
		downloads.onOptionsItemSelected(new RoboMenuItem(4));
		DeleteActivity delete = follow(downloads, DeleteActivity.class);
		delete.onBackPressed();
		// Back on the delete screen starts the downloads screen again rather than only finishing.
		assertEquals(DownloadActivity.class.getName(), started(delete).getComponent().getClassName());
		ListView files = delete.findViewById(R.id.listAllMusic);
		rows(files, R.id.tv_musiclistName);
		View first = files.getChildAt(0);
		// Ticks Delta's row, the first of the two tracks now under PaiShouBa.
		box(first).setChecked(true);
		// scrolled away and back: the ticked row's view is recycled for the other row, and back
		BaseAdapter adapter = (BaseAdapter) files.getAdapter();
		// The check state belongs to the position, not the view: row 0's ticked view reused for
		// row 1 must come back unticked.
		assertFalse(box(adapter.getView(1, first, files)).isChecked());
		// Handing row 1's view to position 0 restores row 0's tick.
		assertTrue(box(adapter.getView(0, files.getChildAt(1), files)).isChecked());
		// Ticks the second row too, so both files are marked for deletion.
		box(adapter.getView(1, first, files)).setChecked(true);
		// Menu item id 2 on the delete screen asks for confirmation before deleting.
		delete.onOptionsItemSelected(new RoboMenuItem(2));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Both ticked files are gone from disk.
		assertFalse(delta.exists() || echo.exists());
		// The return to downloads comes only after the deletion has run, not at once, so the test
		// polls for it.
		waitFor(() -> shadowOf(delete).peekNextStartedActivity() != null);
		DownloadActivity after = follow(delete, DownloadActivity.class);
		assertTrue(rows((ListView) after.findViewById(R.id.listAllMusic), R.id.tv_musiclistName).isEmpty());
		// With nothing left, the empty-list text is shown.
		assertEquals(View.VISIBLE, after.findViewById(R.id.tvEmpty).getVisibility());

		after.onOptionsItemSelected(new RoboMenuItem(4));
		// With no files, item 4 opens nothing and the nofileTip toast is shown instead.
		assertNull(started(after));
		assertEquals(after.getString(R.string.nofileTip), ShadowToast.getTextOfLatestToast());
	}

	private static CheckBox box(View row) {
		// In each row, the checkbox is the second child of delete_layout.
		return (CheckBox) ((android.view.ViewGroup) row.findViewById(R.id.delete_layout)).getChildAt(1);
	}

	@Test
	public void searchAsYouTypeThenResultsOrNone() {
		SearchActivity search = open(SearchActivity.class);
		ListView list = search.findViewById(R.id.lv_search);
		EditText term = search.findViewById(R.id.searchContentTxt);
		// Every title contains "a", so all four match. Their order is not fixed, so sorted lines
		// them up before comparing.
		term.setText("a");
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma", "Delta"), sorted(rows(list, R.id.searchTitle),
				Arrays.asList("Alpha", "Beta", "Gamma", "Delta")));
		term.setText("mm");
		// Only Gamma contains "mm".
		assertEquals(Arrays.asList("Gamma"), rows(list, R.id.searchTitle));
		// the search art carries the word, so the button adds none of its own
		assertEquals("", ((Button) search.findViewById(R.id.searchDoBtn)).getText().toString());
		search.findViewById(R.id.searchDoBtn).performClick();
		SearchResultActivity result = follow(search, SearchResultActivity.class);
		// The results screen echoes the search term.
		assertEquals("mm", ((TextView) result.findViewById(R.id.searchCondtion)).getText().toString());
		ListView found = result.findViewById(R.id.lv_searchResult);
		tap(found, R.id.tv_searchResultName, "Gamma");
		plays(result, "Gamma", "Gamma");

		// The apostrophe in the term must not break the search: it simply matches nothing.
		term.setText("it's none");
		assertTrue(rows(list, R.id.searchTitle).isEmpty());
		term.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Enter with no matches opens no results screen and shows the noresult toast.
		assertNull(started(search));
		assertEquals(search.getString(R.string.noresult), ShadowToast.getTextOfLatestToast());
	}

	private static java.util.List<String> sorted(java.util.List<String> got, java.util.List<String> order) {
		java.util.List<String> copy = new java.util.ArrayList<String>(got);
		// Sorts a copy by each item's index in order. An item missing from order gets -1 and sorts
		// first: with order [Alpha, Beta], [Beta, X, Alpha] becomes [X, Alpha, Beta].
		copy.sort((a, b) -> order.indexOf(a) - order.indexOf(b));
		return copy;
	}

	@Test
	public void sideMenuOpensEachScreenAndKeepsTheSelection() {
		AlbumsActivity albums = open(AlbumsActivity.class);
		ListView menu = albums.findViewById(R.id.lv_subitem);
		Class<?>[] screens = { AlbumsActivity.class, ArtistsActivity.class, GenresActivity.class,
				PlayListActivity.class, TrackActivity.class, FolderActivity.class, DownloadActivity.class };
		int[] names = { R.string.albums, R.string.artists, R.string.genres, R.string.playlists, R.string.tracks,
				R.string.folders, R.string.downloads };
		// Taps each of the seven side-menu rows by its label and checks that the matching screen
		// was started.
		for (int i = 0; i < screens.length; i++) {
			tap(menu, R.id.tv_subItemName, albums.getString(names[i]));
			assertEquals(screens[i].getName(), started(albums).getComponent().getClassName());
		}
		TrackActivity tracks = open(TrackActivity.class);
		ListView kept = tracks.findViewById(R.id.lv_subitem);
		// A forced measure and a tall layout make the ListView create child views for its rows.
		// Without them, getChildAt would return null.
		kept.measure(0, 0);
		kept.layout(0, 0, 480, 8000);
		int marked = tracks.getResources().getColor(R.color.thinblue);
		// On the tracks screen, the row at child index 6 carries the thinblue highlight and the
		// first row does not, so the menu's row order fixes these indexes.
		assertEquals(marked, ((ColorDrawable) kept.getChildAt(6).getBackground()).getColor());
		assertFalse(marked == ((ColorDrawable) kept.getChildAt(0).getBackground()).getColor());
	}

	@Test
	public void headerButtonsSwitchThePagesSectionAndClose() throws Exception {
		MainActivity main = launch();
		// The main page's WebView is the first child of the content view. Header buttons run
		// scripts in it.
		WebView page = (WebView) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		AlbumsActivity albums = open(AlbumsActivity.class);
		albums.findViewById(R.id.imgbtn_btnSearch).performClick();
		assertEquals(SearchActivity.class.getName(), started(albums).getComponent().getClassName());
		// Before loginFlag is set to true below, the checkout button is hidden.
		assertEquals(View.GONE, albums.findViewById(R.id.imgbtn_checkout).getVisibility());
		albums.findViewById(R.id.imgbtn_games).performClick();
		// The games button loads a script into the main page and closes the library screen while
		// MainActivity stays open.
		assertEquals("javascript:setGames();", shadowOf(page).getLastLoadedUrl());
		assertTrue(albums.isFinishing());
		assertFalse(main.isFinishing());

		CommMenu.loginFlag = true;
		TrackActivity tracks = open(TrackActivity.class);
		// the closed screen is let go once the next one registers
		java.lang.reflect.Field registered = ExitApplication.class.getDeclaredField("activityList");
		registered.setAccessible(true);
		// Once the tracks screen has registered, the finished albums screen is no longer in the
		// list.
		assertFalse(((java.util.List<?>) registered.get(ExitApplication.getInstance())).contains(albums));
		// With loginFlag true, the checkout button is shown.
		assertEquals(View.VISIBLE, tracks.findViewById(R.id.imgbtn_checkout).getVisibility());
		tracks.findViewById(R.id.imgbtn_checkout).performClick();
		assertEquals("javascript:setCheckout();", shadowOf(page).getLastLoadedUrl());
		assertTrue(tracks.isFinishing());
	}

	@Test
	public void miniBarShowsTheSongAndReopensThePlayer() {
		// The Data arrays run parallel, and position 1 picks Beta by Ann for the mini bar.
		Data._ids = new int[] { 1, 2 };
		Data._titles = new String[] { "Alpha", "Beta" };
		Data._artists = new String[] { "Ann", "Ann" };
		Data._albums = new String[] { "First", "Second" };
		Data._times = new int[] { 1000, 2000 };
		Data.position = 1;
		ActivityController<FolderActivity> screen = Robolectric.buildActivity(FolderActivity.class).setup();
		FolderActivity folders = screen.get();
		assertEquals(View.VISIBLE, folders.findViewById(R.id.linnerWidget).getVisibility());
		assertEquals("Beta", ((TextView) folders.findViewById(R.id.tv_widMusicName)).getText().toString());
		assertEquals("Ann", ((TextView) folders.findViewById(R.id.tv_widSinger)).getText().toString());
		folders.findViewById(R.id.linnerWidget).performClick();
		Intent player = started(folders);
		assertEquals(MusicActivity.class.getName(), player.getComponent().getClassName());
		// Tapping the bar reopens the player on the same position and the same ids.
		assertEquals(1, player.getIntExtra("position", -1));
		assertArrayEquals(new int[] { 1, 2 }, player.getIntArrayExtra("_ids"));
		// The screen clears Data._titles once it has handed the list to the player.
		assertNull(Data._titles);

		// the player hands its list back on leaving; the folders screen shows it on return
		screen.pause().stop();
		Data._titles = new String[] { "Alpha", "Beta" };
		Data.position = 0;
		// On restart, the bar reads Data again, so position 0 now shows Alpha.
		screen.restart();
		assertEquals(View.VISIBLE, folders.findViewById(R.id.linnerWidget).getVisibility());
		assertEquals("Alpha", ((TextView) folders.findViewById(R.id.tv_widMusicName)).getText().toString());
	}
}
