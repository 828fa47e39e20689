/*
 * Lists the songs of one album from the shared audio store, plays a tapped song, and on a long
 * press offers the saved playlists so the pressed song can be added to one. onCreate reads the
 * album id from the intent, and setListData fills parallel arrays with one slot per cursor row,
 * indexed the same as the list positions. A tap hands those arrays and the position to
 * MusicActivity. A long press stores the position in musicPosition, builds the playlist picker
 * through getPlayList and shows it in a dialog. The picker's click listener then reads the arrays
 * at musicPosition and writes the song into the chosen playlist through DBUtil.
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
 * @ClassName: AlbumMusicListActivity
 * @Description: 显示指定专辑下的所有歌曲
 * 
 */
public class AlbumMusicListActivity extends ParentActivity {

	/**
	 * Album id from the "id" extra; it is concatenated into the query's selection as
	 * album_id=<id>.
	 */
	private int id = 0;
	private MusicListAdapter adapter;
	private ListView listview;

	private String[] _titles;
	private String[] _artists;
	private String[] _albums;
	private String[] _path;
	private int[] _times;
	private int[] _ids;
	private int[] _types; // Type： 0：young，1：old

	private List<HashMap<String, Object>> playLists = new ArrayList<HashMap<String, Object>>();
	private PlayListNameAdapter playlistAdapter;

	AlertDialog playListDialog;
	private ListView playListView;

	/**
	 * Row pressed last: the long-click listener sets it before the dialog opens, and the playlist
	 * click reads it back.
	 */
	private int musicPosition = 0;

	/**
	 * Created in getPlayList, so it exists only after the first long press; the playlist click
	 * handler relies on that order.
	 */
	private DBUtil db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlistitem_detail);
		ExitApplication.getInstance().addActivity(this,
				AlbumMusicListActivity.class.getSimpleName());
		CommWidget.initWidget(this);
		Intent intent = getIntent();
		id = intent.getExtras().getInt("id");// 接收从AlbumsActivity传过来的专辑id
		listview = (ListView) findViewById(R.id.lv_detail);
		TextView tv = (TextView) findViewById(R.id.tvEmpty);
		listview.setEmptyView(tv);
		setListData();
		listview.setOnItemClickListener(new ListItemClickListener());
		listview.setOnItemLongClickListener(new ListItemLongClickListener());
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
						MediaStore.Audio.Media.ALBUM }, "album_id=" + id, null,
				null);
		// No cursor, e.g. with shared storage unavailable, leaves the list empty, as on the albums
		// screen. A cursor is closed with the screen.
		if (c == null) {
			return;
		}
		startManagingCursor(c);
		// Row i of the cursor fills slot i of every array, so the arrays line up with adapter
		// positions; on an empty result size is zero and the loop is skipped.
		c.moveToFirst();
		int size = c.getCount();
		_ids = new int[size];
		_titles = new String[size];
		_path = new String[size];
		_artists = new String[size];
		_albums = new String[size];
		_times = new int[size];
		_types = new int[size];
		for (int i = 0; i < size; i++) {
			// Indices follow the projection: 0 is title, 1 duration, 3 _ID, 5 DATA and 7 ALBUM.
			_times[i] = c.getInt(1);
			_ids[i] = c.getInt(3);
			_titles[i] = c.getString(0);
			_path[i] = c.getString(5);
			// A non-null result from CommonTool.searchMp3Tag on the file path gives the song type
			// 1, otherwise 0; that type is stored with the playlist entry.
			String tempStr = CommonTool.searchMp3Tag(_path[i]);
			if (tempStr != null) {
				// old
				_types[i] = 1;
			} else {
				_types[i] = 0;
			}
			_artists[i] = c.getString(c.getColumnIndex("artist"));
			_albums[i] = c.getString(7);
			c.moveToNext();
		}
		// The adapter gets the same cursor the arrays were read from, now moved past its last row.
		adapter = new MusicListAdapter(this, c);
		listview.setAdapter(adapter);
	}

	/**
	 * Called on every long press, so each dialog gets a new ListView with the playlists freshly
	 * reloaded from the database.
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

	/**
	 * _path and _types are not sent; MusicActivity gets only arrays indexed like the list, plus
	 * the tapped position.
	 */
	private void playMusic(int position) {
		Intent intent = new Intent(this, MusicActivity.class);
		intent.putExtra("_ids", _ids);
		intent.putExtra("_titles", _titles);
		intent.putExtra("position", position);
		intent.putExtra("_artists", _artists);
		intent.putExtra("_times", _times);
		intent.putExtra("_albums", _albums);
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
			// The playlist id comes from the text of the tv_playListId view in the clicked row,
			// not from the row position.
			PMRelation pmRelation = new PMRelation();
			pmRelation.setmId(_ids[musicPosition]);
			pmRelation.setpId(((TextView) view.findViewById(R.id.tv_playListId))
					.getText().toString());
			pmRelation.setType(_types[musicPosition]);
			pmRelation.setName(_titles[musicPosition]);
			pmRelation.setArtist(_artists[musicPosition]);
			pmRelation.setDuration(CommonTool.toTime(_times[musicPosition]));

			// The picker's list is emptied and the dialog closed only when the insert succeeds; on
			// failure the dialog stays open.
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
			getPlayList();
			// The title puts the pressed song's title in quotes before the addplaylist string.
			playListDialog = new AlertDialog.Builder(AlbumMusicListActivity.this)
					.setTitle(
							"\"" + _titles[position] + "\""
									+ getString(R.string.addplaylist))
					.setView(playListView).create();
			// The dialog now holds the view; the field is cleared because the next long press
			// builds a new one in getPlayList anyway.
			playListView = null;
			playListDialog.show();
			return true;
		}

	}

}
