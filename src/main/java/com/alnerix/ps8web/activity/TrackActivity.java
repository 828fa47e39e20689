/*
 * Lists every audio entry in the device media store with a positive duration, and lets the user
 * play one or add it to a saved playlist. content() fills tracks and five parallel arrays from one
 * query, so a row's position indexes all of them. A tap sends the arrays and the position to
 * MusicActivity and closes this screen. A long press reads the row's id and duration, then shows
 * the playlists in a new dialog; a tap in that dialog stores the pairing through DBUtil, using db,
 * musicId, musicTime and musicPosition as the long press set them.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.adapter.PlayListNameAdapter;
import com.alnerix.ps8web.model.PMRelation;
import com.alnerix.ps8web.util.CommMenu;
import com.alnerix.ps8web.util.CommWidget;
import com.alnerix.ps8web.util.CommonTool;
import com.alnerix.ps8web.util.DBUtil;
import com.alnerix.ps8web.util.ExitApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrackActivity extends ParentActivity {

	/**
	 * Holds one map per query row, with keys id, singer, time (formatted), name, album and path;
	 * its order matches the parallel arrays below.
	 */
	private List<HashMap<String, Object>> tracks = new ArrayList<HashMap<String, Object>>();
	public TrackAdapter trackAdapter = null;
	private List<HashMap<String, Object>> playLists = new ArrayList<HashMap<String, Object>>();

	private ContentResolver resolver;
	private PlayListNameAdapter playlistAdapter;
	private ListView playlistDetail;
	private int musicPosition;
	/**
	 * Set in getPlayList on each long press and used by PlayListItemClickListener, so a playlist
	 * tap can only follow a long press.
	 */
	private DBUtil db;
	private ListView playListView;
	private int musicId = 0;
	private String musicTime;
	AlertDialog playListDialog;
	/**
	 * These five arrays are sized to the cursor count, and entry i describes the same track as
	 * tracks.get(i).
	 */
	private String[] _artists;
	private int[] _ids;
	private String[] _titles;
	private String[] albumNames;
	private int[] _times;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist);
		ExitApplication.getInstance().addActivity(this, "TrackActivity");
		CommMenu.initMenu(this);
		CommWidget.initWidget(this);

		content();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CommWidget.initData();
	}

	private void content() {
		resolver = getContentResolver();

		playlistDetail = (ListView) findViewById(R.id.listAllMusic);

		// 列表为空时显示提示
		TextView tv = (TextView) findViewById(R.id.tvEmpty);
		// When no track matches, the adapter reports zero rows and the list shows tvEmpty instead.
		playlistDetail.setEmptyView(tv);

		getPlaylistMusic();

		trackAdapter = new TrackAdapter(this, tracks);
		if (tracks != null)
			playlistDetail.setAdapter(trackAdapter);

		playlistDetail.setOnItemClickListener(new MusicClickListener());
		// add long click listener
		playlistDetail.setOnItemLongClickListener(new ListItemLongClickListener());
	}

	private void getPlaylistMusic() {
		int count = 0;
		int index = 0;
		// The projection's order fixes the column indexes used below: 0 title, 1 artist, 2
		// duration, 3 _ID, 4 album, 5 data path; the selection drops entries with no duration.
		Cursor cur = resolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.DURATION,
						MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.ALBUM,
						MediaStore.Audio.Media.DATA }, "duration > 0",
				null, null);
		// A null cursor leaves count at 0, so the arrays are empty and the loop body never runs.
		if (cur != null) {
			count = cur.getCount();
		}
		_artists = new String[count];
		_ids = new int[count];
		_titles = new String[count];
		albumNames = new String[count];
		_times = new int[count];
		while (cur != null && cur.moveToNext()) {

			HashMap<String, Object> musics = new HashMap<String, Object>();
			musics.put("id", cur.getInt(3));
			_ids[index] = cur.getInt(3);
			musics.put("singer", cur.getString(1));
			_artists[index] = cur.getString(1);
			// The map keeps the formatted duration for display, while _times keeps the raw value
			// from the media store.
			musics.put("time", CommonTool.toTime(cur.getInt(2)));
			_times[index] = cur.getInt(2);
			musics.put("name", cur.getString(0));
			_titles[index] = cur.getString(0);
			albumNames[index] = cur.getString(4);
			musics.put("album", cur.getString(4));
			musics.put("path", cur.getString(5));
			tracks.add(musics);
			
			index += 1;
		}
		if (cur != null) {
			cur.close();
		}
	}

	private void playMusic(int position) {
		Intent intent = new Intent(TrackActivity.this, MusicActivity.class);

		// MusicActivity receives the whole list plus the tapped index, not just one track.
		intent.putExtra("_ids", _ids);
		intent.putExtra("_titles", _titles);
		intent.putExtra("position", position);
		intent.putExtra("_artists", _artists);
		intent.putExtra("_albums", albumNames);
		intent.putExtra("_times", _times);
		startActivity(intent);

		// overridePendingTransition(0, 0) around both startActivity and finish turns off the open
		// and close animations.
		overridePendingTransition(0, 0);
		finish();
		overridePendingTransition(0, 0);
	}

	// 初始化数据
	private void getPlayList() {
		playListView = new ListView(this);

		playListView.setOnItemClickListener(new PlayListItemClickListener());

		db = new DBUtil(getApplicationContext());
		playlistData(db);

		playlistAdapter = new PlayListNameAdapter(this, playLists);
		playListView.setAdapter(playlistAdapter);
	}

	// 读取本地歌单
	private void playlistData(DBUtil db) {
		playLists = CommonTool.obtainPlayListFromLocation(db);
	}

	// 长按列表，选择要添加的歌单
	class ListItemLongClickListener implements AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Stored for the dialog handler, which looks up the file path in tracks at this index.
			musicPosition = position;
			// The id comes from the row's tv_musiclistId text, which TrackAdapter fills from the
			// map's id value.
			musicId = Integer.parseInt(((TextView) view
					.findViewById(R.id.tv_musiclistId)).getText().toString());
			musicTime = ((TextView) view.findViewById(R.id.tv_muslicListTime))
					.getText().toString();
			// A row whose id reads 0 is refused with a toast, and returning false leaves the long
			// press unconsumed.
			if(musicId==0){
				Toast.makeText(getApplicationContext(), getString(R.string.cantadd),
						Toast.LENGTH_SHORT).show();
				return false;
			}
			// Builds a new ListView and reloads the playlists on every long press.
			getPlayList();

			playListDialog = new AlertDialog.Builder(TrackActivity.this)
					.setTitle(
							"\"" + _titles[position] + "\""
									+ getString(R.string.addplaylist))
					.setView(playListView).create();
			// The dialog now holds the view; getPlayList creates a fresh one for the next long
			// press.
			playListView = null;
			playListDialog.show();
			return true;
		}
	}

	// 音乐列表
	private class MusicClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			playMusic(position);
		}

	}


	// 添加到歌单
	private class PlayListItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			PMRelation playlistMusic = new PMRelation();

			playlistMusic.setmId(musicId);

			// The file path decides the stored type: 1 when CommonTool.searchMp3Tag returns a
			// value, 0 when it returns null.
			String uri = tracks.get(musicPosition).get("path").toString();
			String tempStr = CommonTool.searchMp3Tag(uri);

			if (tempStr != null) {
				playlistMusic.setType(1);
			} else {
				playlistMusic.setType(0);
			}

			playlistMusic.setDuration(musicTime);
			// The playlist id is read from the tapped dialog row's tv_playListId text, which
			// PlayListNameAdapter fills from the playListId value.
			playlistMusic.setpId(((TextView) view
					.findViewById(R.id.tv_playListId)).getText().toString());
			
			// If the add fails, no toast is shown and the dialog stays open. On success, playLists
			// (the same list object the adapter holds) is emptied before the dialog closes.
			if (db.addMusicToPlayList(playlistMusic)) {
				Toast.makeText(getApplicationContext(), getString(R.string.createsuccess),
						Toast.LENGTH_SHORT).show();
				playLists.clear();
				playlistAdapter.notifyDataSetChanged();
				playListDialog.dismiss();
								
			}
		}
	}

	/**
	 * Binds the track maps to musiclist_item rows and writes each track id into the text view that
	 * the long-press handler reads back.
	 */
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
		public long getItemId(int position) {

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
