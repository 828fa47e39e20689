/*
 * Shows the tracks of the current play queue. The queue arrives in the intent as parallel arrays
 * (_ids, _titles, _artists, _times, _albums), all indexed by track position, along with the
 * playing position. The adapter gets those arrays and the position. A tapped row starts
 * MusicActivity with the same arrays and the tapped index, then finishes this screen, so it does
 * not stay on the back stack.
 */
package com.alnerix.ps8web.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.adapter.PlayingMusicListAdapter;
import com.alnerix.ps8web.util.CommWidget;
import com.alnerix.ps8web.util.ExitApplication;

public class PlayingMusicListActivity extends ParentActivity {
	private String[] _titles = null;
	private int[] _ids;
	private int playingPosition;
	private String[] _artists = null;
	private int[] _times = null;
	private String[] _albums;
	private ListView listView;
	private PlayingMusicListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.playlistitem_detail);
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// getExtras is not checked, so this screen must be started with a bundle holding these
		// keys.
		playingPosition = bundle.getInt("position");
		_ids = bundle.getIntArray("_ids");
		_titles = bundle.getStringArray("_titles");
		_artists = bundle.getStringArray("_artists");
		_times = bundle.getIntArray("_times");
		_albums = bundle.getStringArray("_albums");
		listView = (ListView) findViewById(R.id.lv_detail);
		TextView tv = (TextView) findViewById(R.id.tvEmpty);
		listView.setEmptyView(tv);
		listView.setOnItemClickListener(new PlayingClickListener());
		ExitApplication.getInstance().addActivity(this, "PlayingMusicListActivity");
		CommWidget.initWidget(this);
		setListData();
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

	// 播放音乐
	private void playMusic(int position) {
		Intent intent = new Intent(this, MusicActivity.class);
		// The extras use the same keys this screen reads in onCreate.
		intent.putExtra("_ids", _ids);
		intent.putExtra("_titles", _titles);
		intent.putExtra("position", position);
		intent.putExtra("_artists", _artists);
		intent.putExtra("_albums", _albums);
		intent.putExtra("_times", _times);
		startActivity(intent);
		this.overridePendingTransition(0, 0);
		// Finishing right after starting MusicActivity drops this list from the back stack. The
		// second overridePendingTransition also suppresses the closing animation.
		finish();
		this.overridePendingTransition(0, 0);
	}

	private void setListData() {
		adapter = new PlayingMusicListAdapter(this, _ids, _titles, _artists, _times, playingPosition);
		listView.setAdapter(adapter);
	}

	/**
	 * 鼠标单击事件
	 */
	private class PlayingClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
			playingPosition = position; // 播放下一首的位置
			adapter.notifyDataSetChanged();
			playMusic(position);
		}
	}
}
