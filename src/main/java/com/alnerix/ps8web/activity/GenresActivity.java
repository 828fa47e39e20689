/*
 * Shows the genres in the media store and, after one is tapped, that genre's tracks in the same
 * list view. The tracks field doubles as the mode: null means genres are shown, and non-null means
 * a genre's tracks are shown. In genre mode a click loads the tapped genre's members; in track
 * mode it plays the list from that row through MusicActivity.playList. Back returns from tracks to
 * genres before it leaves the activity.
 */
package com.alnerix.ps8web.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Genres;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.adapter.MusicListAdapter;
import com.alnerix.ps8web.util.CommMenu;
import com.alnerix.ps8web.util.CommWidget;
import com.alnerix.ps8web.util.ExitApplication;

/**
 * @ClassName: GenresActivity
 * @Description: 显示流派列表，点击显示该流派的歌曲
 */
public class GenresActivity extends ParentActivity {

	private ListView genreListView;
	/** 当前流派下的歌曲；为null时显示流派列表 */
	private Cursor tracks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist);
		ExitApplication.getInstance().addActivity(this,
				GenresActivity.class.getSimpleName());
		CommMenu.initMenu(this);
		CommWidget.initWidget(this);
		genreListView = (ListView) findViewById(R.id.listAllMusic);
		genreListView.setEmptyView(findViewById(R.id.tvEmpty));
		genreListView.setOnItemClickListener(new GenresItemClickListener());
		getGenres();
	}

	/**
	 * @Title: getGenres
	 * @Description: 流派列表
	 */
	private void getGenres() {
		// Clearing tracks first switches the click and back handlers to genre mode.
		tracks = null;
		Cursor c = getContentResolver().query(Genres.EXTERNAL_CONTENT_URI,
				new String[] { Genres._ID, Genres.NAME }, null, null, Genres.NAME);
		// Genres._ID is queried because a cursor adapter needs an _id column, and it becomes the
		// row id that the click handler passes on. Flags 0 means no content observer and no auto
		// requery.
		genreListView.setAdapter(new SimpleCursorAdapter(this, R.layout.artistslist, c,
				new String[] { Genres.NAME }, new int[] { R.id.tv_artist }, 0));
	}

	/**
	 * 流派下的歌曲
	 */
	private void getGenreMusic(long genreId) {
		// The member column names title, duration, artist and album match the names playList
		// reads, and AUDIO_ID is passed to it as the id column.
		tracks = getContentResolver().query(Genres.Members.getContentUri("external", genreId),
				new String[] { Genres.Members.TITLE, Genres.Members.DURATION, Genres.Members.ARTIST,
						Genres.Members.AUDIO_ID, Genres.Members.ALBUM }, null, null, null);
		genreListView.setAdapter(new MusicListAdapter(this, tracks));
	}

	class GenresItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (tracks == null) {
				// Here id is the tapped genre's _ID from the genre adapter.
				getGenreMusic(id);
			} else {
				MusicActivity.playList(GenresActivity.this, tracks, Genres.Members.AUDIO_ID, position);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// From a genre's tracks, back shows the genre list again instead of closing the activity.
		if (tracks != null) {
			getGenres();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		CommWidget.initData();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		CommWidget.initWidget(this);
	}
}
