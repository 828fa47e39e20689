/*
 * Shows the folders under external storage that hold at least one audio file with positive
 * duration, and opens the chosen folder's track list. obtainAllMusic reduces each MediaStore path
 * to its folder relative to the storage root, drops duplicates and sorts the result into
 * folderList, which initData hands to FolderAdapter. A tap passes the row's folder text as the
 * "path" extra to FolderMusicListActivity, leaving this activity on the back stack.
 */
package com.alnerix.ps8web.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.adapter.FolderAdapter;
import com.alnerix.ps8web.util.CommMenu;
import com.alnerix.ps8web.util.CommWidget;
import com.alnerix.ps8web.util.ExitApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 文件夹界面
 */
public class FolderActivity extends ParentActivity {

	private ListView lvFolder; // 文件夹
	private List<String> folderList; // 文件夹列表数据
	private FolderAdapter adapter; // 适配器
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, since Android rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 往销毁队列中添加一个当前的activity
		ExitApplication.getInstance().addActivity(this, "FolderActivity");

		setContentView(R.layout.folder);

		// 初始化底部菜单
		CommMenu.initMenu(this);

		CommWidget.initWidget(this);

		// initView must run before initData, which sets the adapter and click listener on
		// lvFolder, and obtainAllMusic must fill folderList before initData reads it.
		initView();

		obtainAllMusic(); //获取所有音乐

		initData();
	}

	/******************************* 初始化界面 *******************************/
	private void initView() {
		lvFolder = (ListView) findViewById(R.id.lv_folder);
	}

	/******************************* 加载数据 *******************************/
	private void initData() {

		adapter = new FolderAdapter(this, folderList);

		if (folderList != null) {
			lvFolder.setAdapter(adapter);
		}
		lvFolder.setOnItemClickListener(oClickListener); //设置事件
	}

	/**
	 * 文件夹列表点击事件
	 */
	private AdapterView.OnItemClickListener oClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TextView tvName = (TextView) view.findViewById(R.id.tv_folderName);
			Intent intent = new Intent();
			intent.setClass(FolderActivity.this,
					FolderMusicListActivity.class);
			// The extra is the trimmed text of the row's tv_folderName view, so it is whatever
			// FolderAdapter put there.
			intent.putExtra("path", tvName.getText().toString().trim());
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	};

	/**
	 * 获取音乐
	 */
	@SuppressWarnings("deprecation")
	private void obtainAllMusic() {
		// This is the absolute storage root, e.g. "/mnt/sdcard"; startLength marks where the
		// relative part of each path begins.
		String path = Environment.getExternalStorageDirectory().getPath();
		int startLength = path.length();
		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DATA },
				MediaStore.Audio.Media.DURATION + " > 0", null, null);

		// A set keeps each folder once, however many tracks it holds.
		Set<String> folderPathSet = new HashSet<String>();
		String dataName = "";
		String relative = "";

		while (cursor != null && cursor.moveToNext()) {
			dataName = cursor.getString(0);
			
			// Files on another volume are skipped: a folder is opened under the storage root.
			if(dataName == null || !dataName.startsWith(path + "/")){
				continue;
			}else{
				// Keeps the part between the storage root and the last '/', inclusive. For example,
				// root "/mnt/sdcard" and "/mnt/sdcard/Music/a.mp3" give "/Music/".
				relative = dataName.substring(startLength, dataName.lastIndexOf("/") + 1);
				folderPathSet.add(relative);
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		
		// 对界面是的文件夹进行排序
		folderList = new ArrayList<String>();
		for (Iterator<String> iterator = folderPathSet.iterator(); iterator
				.hasNext();) {
			folderList.add(iterator.next());
		}
		// Sorting uses plain string order, so "/Music/" comes before "/Music/Pop/", and uppercase
		// comes before lowercase.
		Collections.sort(folderList);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// This is paired with onRestart below, which calls CommWidget.initWidget again with this
		// activity when it comes back.
		CommWidget.initData();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		CommWidget.initWidget(this);
	}
}
