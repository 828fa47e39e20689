/*
 * Lists the user's playlists, read from the local database, in a ListView whose last row is a
 * footer for adding a playlist. searchPlayList refills the shared static playLists, which the
 * adapter wraps, and then posts a message so the handler calls notifyDataSetChanged. It runs on
 * create, on every resume, and after each create or delete. A tap on the footer, or the menu item
 * with id 0, opens a naming dialog. A tap on a playlist row opens PlaylistDetailActivity. A long
 * press opens a dialog with a delete button, and the id of the pressed row is kept in playlistId
 * until that button is clicked.
 */
package com.alnerix.ps8web.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.adapter.PlayListNameAdapter;
import com.alnerix.ps8web.model.PlayList;
import com.alnerix.ps8web.util.CommMenu;
import com.alnerix.ps8web.util.CommWidget;
import com.alnerix.ps8web.util.CommonTool;
import com.alnerix.ps8web.util.DBUtil;
import com.alnerix.ps8web.util.ExitApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlayListActivity extends ParentActivity {
	private ListView listView;
	private View layout;
	private LayoutInflater inflater;
	/**
	 * The DB helper and row list are static, so every instance shares them. onCreate rebuilds the
	 * helper and the screen's own adapter.
	 */
	private static DBUtil db;
	public static List<HashMap<String, Object>> playLists = new ArrayList<HashMap<String, Object>>();
	public PlayListNameAdapter playlistAdapter = null;
	private TextView tvAddName;
	private TextView tvAddId;
	private ImageView imageView;
	/**
	 * Set by both the click and long-press listeners, and read later by DeleteClick, so it always
	 * holds the row touched most recently.
	 */
	private String playlistId;// 被击中的用户歌单主键ID
	private static final int ITEMNEWPLAYLIST = 0; // 新建歌单菜单项ID
	@SuppressWarnings("unused")
	private static final String TAG = "PlayListActivity";
	AlertDialog deleteDialog;

	// 刷新歌单列表
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String infor = msg.getData().getString("infor");
			// Only what 0 with infor "pAdapter" triggers a refresh, and notiflyData is the sender
			// that builds that message.
			switch (msg.what) {
				case 0:
					if (infor.equals("pAdapter")) {
						if (null != playlistAdapter)
							playlistAdapter.notifyDataSetChanged();
					}
					break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.playlist);
		ExitApplication.getInstance().addActivity(this, "PlayListActivity");
		CommMenu.initMenu(this);
		CommWidget.initWidget(this);
		db = new DBUtil(getApplicationContext());
		inflater = this.getLayoutInflater();
		// The list is static, so it is cleared before a new adapter wraps it; otherwise rows from
		// an earlier instance would show.
		playLists.clear();
		playlistAdapter = new PlayListNameAdapter(this, playLists);
		// The footer reuses the playlist row layout, so it has the same child views as a real row.
		View footView = this.getLayoutInflater().inflate(R.layout.playlist_item, null);
		/** 添加歌单 */
		imageView = (ImageView) footView.findViewById(R.id.iv_playListImg);
		imageView.setBackgroundResource(R.drawable.plus);
		tvAddName = (TextView) footView.findViewById(R.id.tv_playListName);
		// The footer's name view gets id 0 (ITEMNEWPLAYLIST) in place of its layout id.
		tvAddName.setId(ITEMNEWPLAYLIST);
		tvAddName.setText(R.string.addlist);
		// 隐藏ID
		tvAddId = (TextView) footView.findViewById(R.id.tv_playListId);
		// The hidden id "add" is how ItemClickListener tells the footer apart from real playlist
		// rows.
		tvAddId.setText("add");
		listView = (ListView) findViewById(R.id.listAllMusic);
		// The footer is added before setAdapter, which older Android versions require.
		listView.addFooterView(footView);
		listView.setAdapter(playlistAdapter);
		// 单击歌单
		listView.setOnItemClickListener(new ItemClickListener());
		// 长击歌单
		listView.setOnItemLongClickListener(new ItemLongClickListener());
		// 查询所有歌单
		searchPlayList();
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

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume makes the rows reflect changes made while another screen was
		// in front.
		searchPlayList();
	}

	/**
	 * 根据UID查找歌单
	 */
	public void searchPlayList() {
		// Playlists for the signed-in user come first, and only when CommMenu.uid is set.
		// Integer.valueOf throws if uid is not numeric. Local playlists are appended after them.
		// The rows fill the same list the adapter holds.
		playLists.clear();
		playLists.addAll(CommonTool.obtainPlayListFromLocation(db));
		// The refresh is posted to the handler's queue, so notifyDataSetChanged runs on the main
		// thread after the current callback returns.
		notiflyData();
	}

	private void notiflyData() {
		Message message = new Message();
		message.what = 0;
		Bundle bundle = new Bundle();
		bundle.putString("infor", "pAdapter");
		message.setData(bundle);
		handler.sendMessage(message);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Id 0 does not clash with the parent's ids 1 to 3, so both menus can share one
		// onOptionsItemSelected.
		menu.add(0, ITEMNEWPLAYLIST, 0, getString(R.string.addnewplaylist)).setIcon(android.R.drawable.ic_menu_add);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The parent handles ids 1 to 3. For id 0 it does nothing and returns true.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case ITEMNEWPLAYLIST:
				// 新建歌单
				doAction();
				break;
		}
		return true;
	}

	/**
	 * 写歌单名 的对话框
	 */
	private void doAction() {
		// The layout field is reassigned on each call. NewPlaylist reads the field when its button
		// is clicked, so it reads the dialog inflated most recently.
		layout = inflater.inflate(R.layout.newplaylist_dialog, null);
		new AlertDialog.Builder(this).setTitle(getString(R.string.playlistName)).setView(layout)
				.setPositiveButton(getString(R.string.ok), new NewPlaylist())
				.setNegativeButton(getString(R.string.cancel), null).show();
	}

	// 新建一个歌单
	private class NewPlaylist implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			EditText title = (EditText) layout.findViewById(R.id.et_playlistName);
			String playlistName = title.getText().toString();
			PlayList playlist = new PlayList();
			playlist.setPlayname(playlistName);
			// The refresh and the toast happen only when createPlayList returns true. On false the
			// dialog just closes.
			boolean mark = db.createPlayList(playlist);
			if (mark) {
				Toast.makeText(getApplicationContext(), getString(R.string.createsuccess), Toast.LENGTH_SHORT).show();
				playLists.clear();
				searchPlayList();
				playlistAdapter.notifyDataSetChanged();
			}
		}
	}

	// / 歌单的鼠标单击事件
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)

		{
			TextView textId = (TextView) view.findViewById(R.id.tv_playListId);
			playlistId = textId.getText().toString();
			System.out.println(playlistId + "-----------------");
			if (playlistId.equals("add")) {
				// 单击最后一个 直接新增一个歌单
				doAction();
			}
			else {
				Bundle bundle = new Bundle();
				// The detail screen receives the row's database id under the key "pid".
				bundle.putString("pid", playlistId);
				Intent intent = new Intent(PlayListActivity.this, PlaylistDetailActivity.class);
				intent.putExtras(bundle);
				PlayListActivity.this.startActivity(intent);
				// Passing 0 for both animations switches the screen without a transition.
				PlayListActivity.this.overridePendingTransition(0, 0);
			}
		}
	}

	// 歌单的长击事件
	private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			view.setBackgroundColor(getResources().getColor(android.R.color.white));
			TextView theName = (TextView) view.findViewById(R.id.tv_playListName);
			String playlistName = theName.getText().toString();
			TextView textid = (TextView) view.findViewById(R.id.tv_playListId);
			// The id is stored in the field because DeleteClick runs later and has no access to
			// this row.
			playlistId = textid.getText().toString();
			layout = inflater.inflate(R.layout.playlistitem_dialog, null);
			Button delete = (Button) layout.findViewById(R.id.btn_delete);
			delete.setOnClickListener(new DeleteClick());
			deleteDialog = new AlertDialog.Builder(PlayListActivity.this).setTitle(playlistName).setView(layout)
					.create();
			deleteDialog.show();
			return true;
		}
	}

	/**
	 * 删除歌单
	 */
	private class DeleteClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			boolean mark = db.delPlayListById(playlistId);
			if (mark) {
				playLists.clear();
				searchPlayList();
				playlistAdapter.notifyDataSetChanged();
				Toast.makeText(getApplicationContext(), getString(R.string.deletesuccess), Toast.LENGTH_SHORT).show();
			}
			// The dialog closes whether or not the delete succeeded.
			deleteDialog.dismiss();// 隐藏对话框
		}
	}
}
