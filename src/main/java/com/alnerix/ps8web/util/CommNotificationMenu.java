/*
 * Wires the same top navigation as CommMenu for a screen without a library list: initMenu finds
 * the buttons, the centre strip and the logo in the given activity, sizes the strip and logo from
 * the display width, and attaches click handlers. Most handlers pass a call string to
 * MyClass.openWebPage and then finish the activities registered with ExitApplication, while search
 * opens a screen on top. Unlike CommMenu, it keeps no scroll or selection state, does not apply
 * the configured locale, and has its own static loginFlag that also controls the comm and award
 * buttons.
 */
package com.alnerix.ps8web.util;

import android.app.Activity;
import android.content.Intent;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.activity.SearchActivity;

public class CommNotificationMenu {
	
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
	private static ImageButton commBtn = null;
	private static ImageButton awardBtn = null;
	public static boolean loginFlag = false;
	private static LinearLayout linearCenter = null;
	private static ImageView ivLogo = null;

	/**
	 * The last activity given to initMenu. Handlers read this static field when clicked, so after
	 * another initMenu call they act on the newer activity.
	 */
	private static Activity act = null;

	/**
	 * Call this after the content view is set. The lookups are used without null checks, so every
	 * id, including the comm and award buttons, must exist in the layout.
	 */
	public static void initMenu(Activity activity) {
		act = activity;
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
		commBtn = (ImageButton)act.findViewById(R.id.imgbtn_comm);
		awardBtn = (ImageButton)act.findViewById(R.id.imgbtn_awards);
		// The comm and award buttons follow loginFlag like checkout and myps8. This loginFlag is
		// separate from CommMenu.loginFlag and must be set on its own.
		if(loginFlag){
			checkoutBtn.setVisibility(View.VISIBLE);
			myps8Btn.setVisibility(View.VISIBLE);
			commBtn.setVisibility(View.VISIBLE);
			awardBtn.setVisibility(View.VISIBLE);
		}else{
			checkoutBtn.setVisibility(View.GONE);
			myps8Btn.setVisibility(View.GONE);
			commBtn.setVisibility(View.GONE);
			awardBtn.setVisibility(View.GONE);
		}

		linearCenter = (LinearLayout) act.findViewById(R.id.linearCenter);
		ivLogo = (ImageView) act.findViewById(R.id.ivLogo);

		WindowManager manage = activity.getWindowManager();
		Display display = manage.getDefaultDisplay();
		// A third of the screen width minus 4 pixels, for example 720 / 3 - 4 = 236 on a 720-pixel
		// screen. Only the strip height and the logo sides take this value; no menu column is
		// resized here.
		int width = display.getWidth() / 3 - 4;
		
		linearCenter.getLayoutParams().height = width;
		ivLogo.getLayoutParams().height = width;
		ivLogo.getLayoutParams().width = width;

		// Search opens a new screen and leaves the current one running.
		searchBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				act.startActivity(new Intent(act, SearchActivity.class));
			}
		});

		// Each web-page handler gives MyClass.openWebPage its call string, finishes every activity
		// registered through ExitApplication.addActivity, and then turns off the transition
		// animation on act.
		homeBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				MyClass.openWebPage("setHomePage()");
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});

		// The player button passes no call string and only finishes the registered activities.
		playerBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});

		musicBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				MyClass.openWebPage("setMusic()");
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});
		
		gamesBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				MyClass.openWebPage("setGames()");
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});
		
		appsBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				MyClass.openWebPage("setApps()");
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});
		
		ebookBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				MyClass.openWebPage("setEbooks()");
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});
		
		settingBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				MyClass.openWebPage("setSetting()");
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});
		
		checkoutBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				MyClass.openWebPage("setCheckout()");
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});

		myps8Btn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				MyClass.openWebPage("setMyInfo()");
				ExitApplication.getInstance().exitApp();
				act.overridePendingTransition(0, 0);
			}
		});
	}

}
