/*
 * Base activity whose subclasses share one options menu with support, settings and exit items.
 * Support and settings each pass a script string to MyClass.openWebPage and then call
 * ExitApplication.exitApp. Exit tears the app down in a fixed order: it clears the cache, stops
 * the music service, cancels notifications 0 and 1, closes the registered activities and finally
 * ends the process.
 */
package com.alnerix.ps8web.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.view.Menu;
import android.view.MenuItem;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.util.CommonTool;
import com.alnerix.ps8web.util.ExitApplication;
import com.alnerix.ps8web.util.MyClass;

public class ParentActivity extends Activity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The third argument is the display order, so settings (order 1) appears before support
		// (order 2) and exit (order 3).
		menu.add(Menu.NONE, 1, 2, R.string.menu_support).setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(Menu.NONE, 2, 1, R.string.menu_set).setIcon(android.R.drawable.ic_menu_manage);
		menu.add(Menu.NONE, 3, 3, R.string.menu_exit).setIcon(android.R.drawable.ic_lock_power_off);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			MyClass.openWebPage("setsupportPage();");
			ExitApplication.getInstance().exitApp();
		}
		else if (item.getItemId() == 2) {
			MyClass.openWebPage("setPage();");
			ExitApplication.getInstance().exitApp();
		}
		else if (item.getItemId() == 3) {

			// The current time is passed as clearCacheFolder's second argument.
			CommonTool.clearCacheFolder(getCacheDir(), System.currentTimeMillis());
			this.stopService(MusicActivity.musicintent);
			NotificationManager nfmMusic = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			nfmMusic.cancel(1);
			nfmMusic.cancel(0);
			
			ExitApplication.getInstance().exitApp();
			ExitApplication.getInstance().exitDroidApp();

			// The process is killed only after every cleanup step, since System.exit ends
			// everything at once.
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			am.restartPackage("com.alnerix.ps8web.activity");
			System.exit(0);
		}

		// True is returned for every id, including ids this menu did not add, so subclasses
		// calling super still get the event marked handled.
		return true;
	}
}
