/*
 * Lists artists from the shared audio store with a count in each row. A tap opens either the album
 * list filtered to that artist or, when the count is one or less, that artist's song list
 * directly.
 */
package com.alnerix.ps8web.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Artists;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.adapter.ArtistsAdapter;
import com.alnerix.ps8web.util.CommMenu;
import com.alnerix.ps8web.util.CommWidget;
import com.alnerix.ps8web.util.ExitApplication;

/**
 * @ClassName: ArtistsActivity
 * @Description: 显示艺术家列表
 */
public class ArtistsActivity extends ParentActivity {

	private ListView artistListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.artist);
		ExitApplication.getInstance().addActivity(this,
				ArtistsActivity.class.getSimpleName());
		CommMenu.initMenu(this);
		CommWidget.initWidget(this);
		getArtists();
	}

	/**
	 * @Title: getArtists
	 * @Description: 艺术家列表
	 */
	private void getArtists() {
		// No selection, so all artists are returned, sorted by artist _ID; a null cursor leaves
		// the list without an adapter but still sets the listener.
		Cursor c = getContentResolver().query(
				Artists.EXTERNAL_CONTENT_URI,
				new String[] { Artists._ID, Artists.ARTIST,
						Artists.NUMBER_OF_ALBUMS }, null, null, Artists._ID);
		artistListView = (ListView) findViewById(R.id.lv_artist);
		if (c != null) {
			artistListView.setAdapter(new ArtistsAdapter(this, c));
		}
		artistListView.setOnItemClickListener(new ArtistsItemClickListener());
	}

	class ArtistsItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TextView tvCount = (TextView) view.findViewById(R.id.tv_musiccounts);
			// The count is read back from the row's tv_musiccounts text and must parse as an
			// integer, or parseInt throws.
			int count = Integer.parseInt(tvCount.getText().toString().trim());
			Intent intent = new Intent();
			// Example: a count of 3 opens AlbumsActivity with type 1 and the trimmed artist name;
			// a count of 1 or 0 opens ArtistMusicListActivity with the row view's id as
			// "artistid".
			if (count > 1) {
				intent.setClass(ArtistsActivity.this, AlbumsActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("artist", ((TextView) view
						.findViewById(R.id.tv_artist)).getText().toString()
						.trim());
			} else {
				intent.setClass(ArtistsActivity.this,
						ArtistMusicListActivity.class);
				intent.putExtra("artistid", view.getId());
			}
			startActivity(intent);
			overridePendingTransition(0, 0);
		}

	}

	/**
	 * CommWidget.initData runs on pause and initWidget again on restart, bracketing the time the
	 * screen is hidden, like the initWidget call in onCreate.
	 */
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
