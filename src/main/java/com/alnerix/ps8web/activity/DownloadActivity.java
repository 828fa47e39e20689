/*
 * Lists the audio files that MediaStore reports under a "PaiShouBa/" path with positive duration,
 * and lets the user play one or switch to delete mode. getPlaylistMusic fills tracks for the
 * adapter and, in the same order, parallel arrays of titles, artists, ids, albums and durations. A
 * tap hands all the arrays and the tapped position to MusicActivity and finishes this activity.
 * The delete menu item opens DeleteActivity only when the list is non-empty.
 */
package com.alnerix.ps8web.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.util.CommMenu;
import com.alnerix.ps8web.util.CommWidget;
import com.alnerix.ps8web.util.CommonTool;
import com.alnerix.ps8web.util.ExitApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***
 * 下载列表
 * */
public class DownloadActivity extends ParentActivity {

	/**
	 * These arrays run parallel to tracks: slot i of each array describes row i, which playMusic
	 * relies on when it sends the position together with the arrays.
	 */
	private String[] _artists;
	private int[] _ids;
	private String[] _titles;
	private String[] albumNames;
	/**
	 * Holds raw durations in milliseconds as MediaStore stores them; the rows show them formatted
	 * through CommonTool.toTime.
	 */
	private int[] _times;

	private ContentResolver resolver;
	private ListView playlistDetail;

	private List<HashMap<String, Object>> tracks = new ArrayList<HashMap<String, Object>>();
	public TrackAdapter trackAdapter = null;
	AlertDialog deleteDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist);

		// 往销毁队列中添加一个当前的activity
		ExitApplication.getInstance().addActivity(this, "DownloadActivity");

		// 初始化底部菜单
		CommMenu.initMenu(this);

		CommWidget.initWidget(this);
		content();

	}

	/**
	 * 创建菜单
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 4 is appended after whatever menu super builds, and onOptionsItemSelected
		// handles only this id here.
		menu.add(0, 4, 0, getString(R.string.delete)).setIcon(
				android.R.drawable.ic_menu_delete);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// super runs first for every item, then id 4 is handled here; true is returned for every
		// item.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 4:
			if (!tracks.isEmpty()) {
				// 跳转到 DeleteActivity页面
				Intent intent = new Intent(this, DeleteActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				// This activity finishes after launching DeleteActivity, which starts
				// DownloadActivity anew when it is done or backed out of.
				this.finish();
				overridePendingTransition(0, 0);
			} else {
				// 下载列表文件为空，请下载文件
				Toast.makeText(DownloadActivity.this, R.string.nofileTip,
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
		return true;
	}

	private void content() {
		resolver = this.getContentResolver();
		playlistDetail = (ListView) findViewById(R.id.listAllMusic);

		TextView tv = (TextView) findViewById(R.id.tvEmpty);
		// tvEmpty is shown in place of the list when tracks has no rows.
		playlistDetail.setEmptyView(tv);

		getPlaylistMusic(); // 获取PaiShouBa的音乐

		trackAdapter = new TrackAdapter(this, tracks);
		if (tracks != null) {
			playlistDetail.setAdapter(trackAdapter);
		}

		playlistDetail.setOnItemClickListener(new MusicClickListener());
	}

	private void getPlaylistMusic() {
		// Clearing first keeps a repeated call from appending the same rows twice.
		tracks.clear();
		int count = 0;
		// 只查询出PaiShouBa的音乐
		String tempCondtion = MediaStore.Audio.Media.DATA
				+ " like '%PaiShouBa/%' and " + MediaStore.Audio.Media.DURATION + " > 0";
		// The column order in this projection fixes the indices read below: 0 DATA, 1 TITLE, 2
		// ARTIST, 3 DURATION, 4 _ID, 5 ALBUM. Reordering it means changing every getString and
		// getInt index.
		Cursor resultTemp = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DATA,
						MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.DURATION,
						MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.ALBUM }, tempCondtion, null,
				null);
		if (resultTemp != null) {
			count = resultTemp.getCount();
		}

		int duration;
		int index = 0;
		_artists = new String[count]; // 对应的位置
		_ids = new int[count];
		_titles = new String[count];
		albumNames = new String[count];
		_times = new int[count];

		// 遍历查找符合要求的文件
		while (resultTemp != null && resultTemp.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			duration = resultTemp.getInt(3);
			// Zero-length entries are left out by the query, so the arrays hold just the listed rows.
			if (duration > 0) {
				_titles[index] = resultTemp.getString(1);
				map.put("name", resultTemp.getString(1));
				map.put("singer", resultTemp.getString(2));
				_artists[index] = resultTemp.getString(2);
				map.put("time", CommonTool.toTime(resultTemp.getInt(3)));
				_times[index] = resultTemp.getInt(3);
				map.put("id", resultTemp.getInt(4));
				_ids[index] = resultTemp.getInt(4);
				albumNames[index] = resultTemp.getString(5);
				map.put("album", resultTemp.getString(5));
				tracks.add(map);
				index++;
			}
		}
		if (resultTemp != null) {
			resultTemp.close();
		}
	}

	// 点击歌曲播放
	private class MusicClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// position is the adapter position, which equals the slot in every array because both
			// were filled in one pass.
			playMusic(position);
		}
	}

	/**
	 * MusicActivity receives the whole list as arrays plus the chosen index rather than a single
	 * track. This activity then finishes, with both transitions turned off.
	 */
	private void playMusic(int selectItem) {
		Intent intent = new Intent();
		intent.setClass(DownloadActivity.this, MusicActivity.class);
		intent.putExtra("_ids", _ids);
		intent.putExtra("_titles", _titles);
		intent.putExtra("position", selectItem);
		intent.putExtra("_artists", _artists);
		intent.putExtra("_albums", albumNames);
		intent.putExtra("_times", _times);
		startActivity(intent);
		overridePendingTransition(0, 0);
		DownloadActivity.this.finish();
		overridePendingTransition(0, 0);
	}

	// 歌曲列表适配器
	private class TrackAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<HashMap<String, Object>> tracks;

		public TrackAdapter(Context context,
				List<HashMap<String, Object>> tracks) {
			this.inflater = LayoutInflater.from(context);
			this.tracks = tracks;
		}

		@Override
		public int getCount() {
			return tracks.size();
		}

		@Override
		public Object getItem(int position) {
			return tracks.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.musiclist_item, null);
				holder.tvMusicName = (TextView) convertView
						.findViewById(R.id.tv_musiclistName);
				holder.tvMusicSinger = (TextView) convertView
						.findViewById(R.id.tv_musiclistSinger);
				holder.tvMusicTime = (TextView) convertView
						.findViewById(R.id.tv_muslicListTime);
				holder.tvMusicId = (TextView) convertView
						.findViewById(R.id.tv_musiclistId);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvMusicName.setText(tracks.get(position).get("name")
					.toString());
			holder.tvMusicSinger.setText(tracks.get(position).get("singer")
					.toString());
			holder.tvMusicTime.setText(tracks.get(position).get("time")
					.toString());
			// The MediaStore _ID is shown as text, taken from the map's Integer.
			holder.tvMusicId.setText(tracks.get(position).get("id").toString());

			return convertView;
		}

		class ViewHolder {
			public TextView tvMusicName;
			public TextView tvMusicSinger;
			public TextView tvMusicTime;
			public TextView tvMusicId;
		}
	}
}
