/*
 * Shows albums from the shared audio store and opens the song list of a tapped album. It shows all
 * albums, or only one artist's when started with type 1 and an artist name. onCreate picks the
 * query from the intent extras, and each query method binds an AlbumsAdapter and the click
 * listener to the same list view. The listener starts AlbumMusicListActivity, and start and stop
 * are reported to the analytics tracker.
 */
package com.alnerix.ps8web.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Albums;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.alnerix.ps8web.R;
import com.alnerix.ps8web.adapter.AlbumsAdapter;
import com.alnerix.ps8web.util.CommMenu;
import com.alnerix.ps8web.util.CommWidget;
import com.alnerix.ps8web.util.ExitApplication;

/**
 * @ClassName: AlbumsActivity
 * @Description: 显示专辑列表
 * 
 */
public class AlbumsActivity extends ParentActivity {

	private ListView albumListView;

	/**
	 * 0 lists every album and 1 lists the albums of the "artist" extra; an intent without extras
	 * or without a "type" key also lists every album.
	 */
	private int type = 0; // 默认显示所有专辑
	private int width = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.albums);
		ExitApplication.getInstance().addActivity(this,
				AlbumsActivity.class.getSimpleName());
		CommMenu.initMenu(this);
		CommWidget.initWidget(this);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		EasyTracker.getInstance().setContext(this);
		if (bundle != null && bundle.containsKey("type")) {
			type = bundle.getInt("type");
			if (type == 0) {
				getAlblums();
			} else if (type == 1) {
				String artist = bundle.getString("artist");
				Log.d("Music", "artist:" + artist);
				// With type 1 and a missing or empty artist name, no query runs and the list gets
				// neither an adapter nor a click listener.
				if (artist != null && !artist.equals("")) {
					getAlblumsByArtist(artist);
				}
			}
		} else {
			getAlblums();
		}
	}

	/**
	 * 显示所有专辑
	 */
	private void getAlblums() {
		// No selection, so every album is returned, sorted by album _ID; a null cursor leaves the
		// list without an adapter but still sets the listener.
		Cursor c = getContentResolver().query(
				Albums.EXTERNAL_CONTENT_URI,
				new String[] { Albums._ID, Albums.ALBUM, Albums.ARTIST }, null,
				null, Albums._ID);
		albumListView = (ListView) findViewById(R.id.lv_albums);
		if (c != null) {
			albumListView.setAdapter(new AlbumsAdapter(this, c));
		}
		albumListView.setOnItemClickListener(new AlbumsItemClickListener());
	}

	/**
	 * 显示指定的艺术家下的专辑
	 */
	private void getAlblumsByArtist(String artist) {
		Log.d("Music", "artist2:" + artist);
		Cursor c = getContentResolver().query(
				Albums.EXTERNAL_CONTENT_URI,
				new String[] { Albums._ID, Albums.ALBUM, Albums.ARTIST },
				Albums.ARTIST + "=?", new String[] { artist }, Albums._ID);
		albumListView = (ListView) findViewById(R.id.lv_albums);
		albumListView.setAdapter(new AlbumsAdapter(this, c));
		albumListView.setOnItemClickListener(new AlbumsItemClickListener());
	}

	class AlbumsItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
			intent.setClass(AlbumsActivity.this, AlbumMusicListActivity.class);
			// The row view's id is sent as "id", which AlbumMusicListActivity uses as its album_id
			// filter.
			intent.putExtra("id", view.getId());
			startActivity(intent);
			overridePendingTransition(0, 0);
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		CommWidget.initWidget(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getTracker().sendView("Player Activity");
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
