/*
 * Builds the shared navigation for the music library screens: initMenu looks up the top buttons,
 * the centre strip, the logo and a seven-row library list in the given activity, sizes them from
 * the display width and wires their clicks. All state is static, so the listeners act on whichever
 * activity was passed last, and the list's scroll offset and selected row carry over to the next
 * screen that calls initMenu. List rows open native screens, while most top buttons clear that
 * remembered state, pass a call string to MyClass.openWebPage and finish the activities registered
 * with ExitApplication.addActivity.
 */
package com.alnerix.ps8web.util;

import android.app.Activity;
import android.content.Intent;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.activity.AlbumsActivity;
import com.alnerix.ps8web.activity.ArtistsActivity;
import com.alnerix.ps8web.activity.DownloadActivity;
import com.alnerix.ps8web.activity.FolderActivity;
import com.alnerix.ps8web.activity.GenresActivity;
import com.alnerix.ps8web.activity.PlayListActivity;
import com.alnerix.ps8web.activity.SearchActivity;
import com.alnerix.ps8web.activity.TrackActivity;
import com.alnerix.ps8web.adapter.SubItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class CommMenu {

	private static ImageButton playerBtn = null; // 音乐播放
	private static ImageButton searchBtn = null; // 搜索
	private static ImageButton homeBtn = null; // 返回首页
	private static ImageButton musicBtn = null; // 音乐
	private static ImageButton gamesBtn = null; // 游戏
	private static ImageButton appsBtn = null; // 应用
	private static ImageButton ebookBtn = null; // 电子书
	private static ImageButton myps8Btn = null;
	private static ImageButton settingBtn = null;
	private static ImageButton checkoutBtn = null;
	public static boolean loginFlag = false;
	private static LinearLayout linearCenter = null;
	private static LinearLayout linearMenu = null;
	private static ImageView ivLogo = null;
	private static ListView lvSubItem = null;

	/**
	 * Holds the activity from the latest initMenu call. Every click handler reads this static
	 * field at click time, so a listener attached on an older screen still starts intents and
	 * overrides transitions on the newest activity.
	 */
	private static Activity act = null;
	public static String uid;
	private static Intent intent = null;
	
	/**
	 * Remembered list state shared by every screen that calls initMenu: scrollPos is the first
	 * visible row index and scrollTop is that row's pixel offset, both in the form
	 * setSelectionFromTop takes, and selectPosition is the last tapped row. clearPosition sets all
	 * three back to 0.
	 */
	private static int scrollPos = 0;
	private static int scrollTop = 0;
	private static int selectPosition = 0;

	/**
	 * Call this after the activity's content view is set, because each findViewById result is used
	 * without a null check, so every id must exist in the layout. ConfigurationTool runs first so
	 * that the labels read in getData use Data.locale.
	 */
	public static void initMenu(Activity activity) {
		act = activity;
		ConfigurationTool.initConfiguration(act);

		// 初始化控件
		searchBtn = (ImageButton) act.findViewById(R.id.imgbtn_btnSearch);
		playerBtn = (ImageButton) act.findViewById(R.id.imgbtn_btnPlayer);
		homeBtn = (ImageButton) act.findViewById(R.id.imgbtn_home);
		musicBtn = (ImageButton) act.findViewById(R.id.imgbtn_music);
		gamesBtn = (ImageButton) act.findViewById(R.id.imgbtn_games);
		appsBtn = (ImageButton) act.findViewById(R.id.imgbtn_apps);
		ebookBtn = (ImageButton) act.findViewById(R.id.imgbtn_ebook);
		settingBtn = (ImageButton)act.findViewById(R.id.imgbtn_settings);
		checkoutBtn = (ImageButton)act.findViewById(R.id.imgbtn_checkout);
		myps8Btn = (ImageButton)act.findViewById(R.id.imgbtn_myps8);
		// The two account buttons show only when loginFlag is set before this call.
		if(loginFlag){
			checkoutBtn.setVisibility(View.VISIBLE);
			myps8Btn.setVisibility(View.VISIBLE);
		}else{
			checkoutBtn.setVisibility(View.GONE);
			myps8Btn.setVisibility(View.GONE);
		}

		linearCenter = (LinearLayout) act.findViewById(R.id.linearCenter);
		linearMenu = (LinearLayout) act.findViewById(R.id.linearMenu);
		ivLogo = (ImageView) act.findViewById(R.id.ivLogo);

		WindowManager manage = activity.getWindowManager();
		Display display = manage.getDefaultDisplay();
		// Each side is a third of the display width minus 4 pixels, with integer division: a
		// 1080-pixel-wide screen gives 1080 / 3 - 4 = 356, and a 720-pixel screen gives 236. The
		// same value sets the strip height, the menu column width and both sides of the logo.
		int width = display.getWidth() / 3 - 4;
		linearCenter.getLayoutParams().height = width;
		linearMenu.getLayoutParams().width = width;
		ivLogo.getLayoutParams().height = width;
		ivLogo.getLayoutParams().width = width;

		lvSubItem = (ListView) act.findViewById(R.id.lv_subitem);
		
		
		// getData reads its labels through act, so it must run after act is assigned. Its rows
		// come in the same order as the position cases in the click handler below, from 0 to 6.
		final SubItemAdapter listItemAdapter = new SubItemAdapter(act, getData());
		lvSubItem.setAdapter(listItemAdapter);

		
		lvSubItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// Saved before leaving so that the next screen's initMenu highlights the same row
				// through setSelectItem.
				selectPosition = position;
				switch (position) {
				case 0:
					intent = new Intent(act, AlbumsActivity.class);
					intent.putExtra("type", 0);
					break;
				case 1:
					intent = new Intent(act, ArtistsActivity.class);
					break;
				case 2:
					intent = new Intent(act, GenresActivity.class);
					break;
				case 3:
					intent = new Intent(act, PlayListActivity.class);
					break;
				case 4:
					intent = new Intent(act, TrackActivity.class);
					break;
				case 5:
					intent = new Intent(act, FolderActivity.class);
					break;
				case 6:
					intent = new Intent(act, DownloadActivity.class);
					break;

				default:
					break;
				}
				act.startActivity(intent);
				// Passing 0 for both animations makes the switch between library screens instant.
				act.overridePendingTransition(0, 0);
			}
		});
		
		// 记录列表滚动位置，重新进入时恢复
		lvSubItem.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only an idle state updates scrollPos, but scrollTop is refreshed on every state
				// change, so the two values match once scrolling stops.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {  
					scrollPos = lvSubItem.getFirstVisiblePosition();  
		        }   
		        // The first child is the first visible row, so its top is 0 or negative, for
		        // example -40 when 40 pixels of it sit above the list. With no child the offset
		        // falls back to 0.
		        View v = lvSubItem.getChildAt(0);  
		        scrollTop = (v == null) ? 0 : v.getTop();
			}
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		// Restores the remembered position and highlight. On the first call, or after
		// clearPosition, all three values are 0, so the list opens at the top with row 0 selected.
		// notifyDataSetInvalidated makes the rows redraw with the new selection.
		lvSubItem.setSelectionFromTop(scrollPos, scrollTop);
		listItemAdapter.setSelectItem(selectPosition);  
		listItemAdapter.notifyDataSetInvalidated();

		// Search opens a screen on top of this one and keeps the remembered list position.
		searchBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				act.startActivity(new Intent(act, SearchActivity.class));
			}
		});

		// The web-page buttons share one pattern: forget the list position, give openWebPage their
		// call string, finish every activity in ExitApplication's list, and then turn off the
		// transition animation on act.
		homeBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				clearPosition();
				MyClass.openWebPage("setHomePage()");
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});

		// The player button follows the same steps but passes no call string, so it only clears
		// the position and finishes the registered activities.
		playerBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				clearPosition();
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});

		musicBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				clearPosition();
				MyClass.openWebPage("setMusic()");
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});
		
		gamesBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				clearPosition();
				MyClass.openWebPage("setGames()");
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});
		
		appsBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				clearPosition();
				MyClass.openWebPage("setApps()");
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});
		
		ebookBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				clearPosition();
				MyClass.openWebPage("setEbooks()");
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});
		
		myps8Btn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				clearPosition();
				MyClass.openWebPage("setMyInfo()");
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});
		
		settingBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				clearPosition();
				MyClass.openWebPage("setSetting()");
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});
		
		checkoutBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				clearPosition();
				MyClass.openWebPage("setCheckout()");
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});

	}

	/**
	 * After this, the next library screen opens scrolled to the top with the first row
	 * highlighted.
	 */
	private static void clearPosition(){
		scrollPos = 0;
		scrollTop = 0;
		selectPosition = 0;
	}
	
	/**
	 * Builds one map per row, keyed by "Name", in the fixed order albums, artists, genres,
	 * playlists, tracks, folders, downloads. This order must stay in step with the position cases
	 * in the item click handler.
	 */
	private static ArrayList<HashMap<String, Object>> getData() {
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("Name", act.getString(R.string.albums));
		listItem.add(map1);

		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("Name", act.getString(R.string.artists));
		listItem.add(map2);

		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("Name", act.getString(R.string.genres));
		listItem.add(map3);

		HashMap<String, Object> map4 = new HashMap<String, Object>();
		map4.put("Name", act.getString(R.string.playlists));
		listItem.add(map4);

		HashMap<String, Object> map5 = new HashMap<String, Object>();
		map5.put("Name", act.getString(R.string.tracks));
		listItem.add(map5);

		HashMap<String, Object> map6 = new HashMap<String, Object>();
		map6.put("Name", act.getString(R.string.folders));
		listItem.add(map6);

		HashMap<String, Object> map7 = new HashMap<String, Object>();
		map7.put("Name", act.getString(R.string.downloads));
		listItem.add(map7);

		return listItem;
	}
}
