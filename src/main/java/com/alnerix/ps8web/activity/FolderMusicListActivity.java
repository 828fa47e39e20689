/*
 * Lists the audio tracks that sit directly in one folder of external storage, and plays them as a
 * list from the tapped row. onCreate builds the folder path from the "path" extra. It then queries
 * the media store for tracks with a positive duration under that folder and binds the cursor to a
 * MusicListAdapter. A tap hands the same cursor and row index to MusicActivity.playList.
 * CommWidget state is reset on pause and rebuilt on restart.
 */
package com.alnerix.ps8web.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.adapter.MusicListAdapter;
import com.alnerix.ps8web.util.CommWidget;
import com.alnerix.ps8web.util.ExitApplication;

/**
 * @Description: 显示指定文件夹（"path"，相对于外部存储）中的歌曲
 */
public class FolderMusicListActivity extends ParentActivity {

	private ListView listview;
	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlistitem_detail);
		ExitApplication.getInstance().addActivity(this,
				FolderMusicListActivity.class.getSimpleName());
		CommWidget.initWidget(this);
		// The extra is appended without a separator, so it must start with "/": with a storage
		// root of /sdcard, "/Music" gives /sdcard/Music.
		String folder = Environment.getExternalStorageDirectory().getPath()
				+ getIntent().getExtras().getString("path");
		listview = (ListView) findViewById(R.id.lv_detail);
		listview.setEmptyView(findViewById(R.id.tvEmpty));
		// 只取这个文件夹中的文件，不含子文件夹
		cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
						MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.DURATION,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.ALBUM },
				MediaStore.Audio.Media.DURATION + " > 0 and " + MediaStore.Audio.Media.DATA
						+ " like ? and " + MediaStore.Audio.Media.DATA + " not like ?",
				new String[] { folder + "%", folder + "%/%" }, MediaStore.Audio.Media.TITLE);
		// The first LIKE pattern keeps every path under the folder, and the second drops any path
		// with a further "/". For /sdcard/Music, the file /sdcard/Music/a.mp3 stays and
		// /sdcard/Music/x/b.mp3 goes.
		startManagingCursor(cursor);
		listview.setAdapter(new MusicListAdapter(this, cursor));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// playList reads every row of this cursor with _ID as the track id, so position is
				// the row index in title order.
				MusicActivity.playList(FolderMusicListActivity.this, cursor, MediaStore.Audio.Media._ID, position);
			}
		});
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
