/*
 * Keeps a process-wide registry of open screens so they can be closed together. getInstance lazily
 * creates one shared object, addActivity and addPhonegap record screens along with a string flag,
 * and exitApp, exitDroidApp and exit call finish on them. exit finishes both lists and then ends
 * the process with System.exit(0).
 */
package com.alnerix.ps8web.util;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.cordova.DroidGap;

/**
 * 
 * 管理所有Activity对象，需要退出程序时调用{@link #exit()}
 * 
 */
public class ExitApplication extends Application {

	private List<Activity> activityList = new LinkedList<Activity>();
	/**
	 * Both add methods write their flags here, so a flag added by addActivity also stops
	 * addPhonegap from registering a screen under the same flag.
	 */
	private List<String> activityFlags = new ArrayList<String>();
	private List<DroidGap> phonegap = new LinkedList<DroidGap>();
	private static ExitApplication instance;

	private ExitApplication() {
	}

	/**
	 * Returns the first registered DroidGap. If none is registered, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public DroidGap getPhonegap() {
		return phonegap.get(0);
	}

	public static ExitApplication getInstance() {
		if (null == instance) {
			instance = new ExitApplication();
		}
		return instance;

	}

	// 添加Activity到容器中
	public void addPhonegap(DroidGap activity, String activityFlag) {
		for (String temp : activityFlags) {
			if (temp.equals(activityFlag)) {
				return;
			}
		}
		activityFlags.add(activityFlag);
		phonegap.add(activity);
	}

	// 添加Activity到容器中
	public void addActivity(Activity activity, String activityFlag) {
		// No duplicate check here, so the same activity can be added twice. Activities already
		// finished or destroyed are dropped first, so the list holds no dead screen.
		for (Iterator<Activity> it = activityList.iterator(); it.hasNext();) {
			Activity old = it.next();
			if (old.isFinishing() || (Build.VERSION.SDK_INT >= 17 && old.isDestroyed())) {
				it.remove();
			}
		}
		activityFlags.add(activityFlag);
		activityList.add(activity);
	}
	

	// 遍历所有Activity并finish
	public void exitApp() {
		// Each entry is finished but stays in the list; addActivity drops finishing entries on its
		// next call.
		for (Activity activity : activityList) {
			activity.finish();
		}
	}

	public void exitDroidApp() {
		for (DroidGap activity : phonegap) {
			activity.finish();
		}
	}

	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		for (DroidGap activity : phonegap) {
			activity.finish();
		}
		System.exit(0);
	}

}
