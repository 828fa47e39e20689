/*
 * Lists the songs of one artist from the shared audio store, plays a tapped song, and on a long
 * press offers the saved playlists so the pressed song can be added to one. setListData fills
 * parallel arrays, one slot per cursor row, indexed the same as the list positions. onCreate
 * builds the first playlist picker ahead of time. A long press records the position in
 * musicPosition and shows the picker in a dialog. Choosing a playlist reads the arrays at
 * musicPosition and writes the song through DBUtil.
 */
package com.alnerix.ps8web.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.adapter.MusicListAdapter;
import com.alnerix.ps8web.adapter.PlayListNameAdapter;
import com.alnerix.ps8web.model.PMRelation;
import com.alnerix.ps8web.util.CommWidget;
import com.alnerix.ps8web.util.CommonTool;
import com.alnerix.ps8web.util.DBUtil;
import com.alnerix.ps8web.util.ExitApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @ClassName: ArtistMusicListActivity
 * @Description: 显示指定的艺术家下的所有歌曲
 */
public class ArtistMusicListActivity extends ParentActivity {

	/**
	 * Stays 0 when the intent has no "artistid" extra; it is concatenated into the selection as
	 * artist_id=<id>.
	 */
	private int artistid = 0;
	private MusicListAdapter adapter;

	private String[] _titles;
	private String[] _artists;
	private String[] _albums;
	private String[] _path;
	private int[] _times;
	private int[] _ids;
	private int[] _types;

	private ListView listview;

	AlertDialog playListDialog;

	private int musicPosition = 0;

	private List<HashMap<String, Object>> playLists = new ArrayList<HashMap<String, Object>>();
	private PlayListNameAdapter playlistAdapter;
	private ListView playListView;

	/**
	 * Set by getPlayList, which onCreate calls, so it is ready before any playlist row can be
	 * clicked.
	 */
	private DBUtil db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlistitem_detail);
		Intent intent = getIntent();
		ExitApplication.getInstance().addActivity(this,
				ArtistMusicListActivity.class.getSimpleName());
		CommWidget.initWidget(this);
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.containsKey("artistid")) {
			artistid = bundle.getInt("artistid");
		}
		listview = (ListView) findViewById(R.id.lv_detail);
		TextView tv = (TextView) findViewById(R.id.tvEmpty);
		listview.setEmptyView(tv);
		setListData();
		listview.setOnItemClickListener(new ListItemClickListener());
		listview.setOnItemLongClickListener(new ListItemLongClickListener());
		// The picker built here serves only the first long press; later presses build their own
		// after the field is cleared.
		getPlayList();
	}

	/**
	 * Reloads the playlists from the database into a new ListView each time, so a rebuilt picker
	 * shows current playlists.
	 */
	private void getPlayList() {
		playListView = new ListView(this);
		playListView.setOnItemClickListener(new PlayListItemClickListener());
		db = new DBUtil(getApplicationContext());
		playlistData(db);
		playlistAdapter = new PlayListNameAdapter(this, playLists);
		playListView.setAdapter(playlistAdapter);
	}

	public void playlistData(DBUtil db) {
		playLists = CommonTool.obtainPlayListFromLocation(db);
	}

	private void setListData() {
		Cursor c = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
						MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.DURATION,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.DISPLAY_NAME,
						MediaStore.Audio.Media.DATA,
						MediaStore.Audio.Media.ALBUM_ID,
						MediaStore.Audio.Media.ALBUM }, "artist_id=" + artistid,
				null, null);
		// No cursor, e.g. with shared storage unavailable, leaves the list empty. A cursor is
		// closed with the screen.
		if (c == null) {
			return;
		}
		startManagingCursor(c);
		// Row i of the cursor fills slot i of every array so the arrays match adapter positions;
		// with no rows size is zero and the loop does nothing.
		c.moveToFirst();
		int size = c.getCount();
		_ids = new int[size];
		_titles = new String[size];
		_artists = new String[size];
		_path = new String[size];
		_albums = new String[size];
		_times = new int[size];
		_types = new int[size];
		for (int i = 0; i < size; i++) {
			// Indices follow the projection: 0 is title, 1 duration, 3 _ID, 5 DATA and 7 ALBUM;
			// artist is looked up by column name.
			_times[i] = c.getInt(1);
			_ids[i] = c.getInt(3);
			_artists[i] = c.getString(c.getColumnIndex("artist"));
			_titles[i] = c.getString(0);
			_path[i] = c.getString(5);
			// A non-null result from CommonTool.searchMp3Tag for the path gives type 1, otherwise
			// 0; the type travels into the playlist entry.
			String tempStr = CommonTool.searchMp3Tag(_path[i]);
			if (tempStr != null) { // old
				_types[i] = 1;
			} else {
				_types[i] = 0;
			}
			_albums[i] = c.getString(7);
			c.moveToNext();
		}
		adapter = new MusicListAdapter(this, c);
		listview.setAdapter(adapter);
	}

	/**
	 * Only the arrays indexed like the list, plus the tapped position, go to MusicActivity; _path
	 * and _types stay here.
	 */
	private void playMusic(int position) {
		Intent intent = new Intent(this, MusicActivity.class);
		intent.putExtra("_ids", _ids);
		intent.putExtra("_titles", _titles);
		intent.putExtra("position", position);
		intent.putExtra("_artists", _artists);
		intent.putExtra("_albums", _albums);
		intent.putExtra("_times", _times);
		startActivity(intent);
		overridePendingTransition(0, 0);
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

	class PlayListItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			PMRelation pmRelation = new PMRelation();
			pmRelation.setmId(_ids[musicPosition]);
			// The playlist id is the text of the tv_playListId view in the clicked row, not the
			// row position.
			pmRelation.setpId(((TextView) view.findViewById(R.id.tv_playListId))
					.getText().toString());
			pmRelation.setType(_types[musicPosition]);
			pmRelation.setName(_titles[musicPosition]);
			pmRelation.setArtist(_artists[musicPosition]);
			pmRelation.setDuration(CommonTool.toTime(_times[musicPosition]));

			// The picker's list is emptied and the dialog closed only on a successful insert;
			// otherwise the dialog stays open.
			if (db.addMusicToPlayList(pmRelation)) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.success), Toast.LENGTH_SHORT).show();
				playLists.clear();
				playlistAdapter.notifyDataSetChanged();
				playListDialog.dismiss();
			}
		}
	}

	class ListItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			playMusic(position);
		}
	}

	class ListItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			musicPosition = position;
			// the previous list view is dropped after each dialog, so build a new one
			if (playListView == null) {
				getPlayList();
			}
			// The title quotes the pressed song's title before the addplaylist string.
			playListDialog = new AlertDialog.Builder(
					ArtistMusicListActivity.this).setTitle(
					"\"" + _titles[position] + "\""
							+ getString(R.string.addplaylist)).setView(
					playListView).create();
			// The dialog keeps the view, and a null field makes the next long press take the
			// rebuild branch above.
			playListView = null;
			playListDialog.show();
			return true;
		}

	}

}
