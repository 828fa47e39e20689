/*
 * Starts the Cordova web view and exposes a MyClass object to page scripts under the name
 * "MyClass". It then loads the start page; init runs first so appView exists before the interface
 * is added.
 */
package com.alnerix.ps8web.activity;

import android.os.Bundle;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.util.ExitApplication;
import com.alnerix.ps8web.util.MyClass;

import org.apache.cordova.DroidGap;

/**
 * @描述 启动界面：加载网页，网页通过 MyClass 调用本地功能
 */
public class MainActivity extends DroidGap {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addPhonegap(this, MainActivity.class.getSimpleName());
		super.init();
		appView.addJavascriptInterface(new MyClass(this, appView), "MyClass");
		super.loadUrl(getString(R.string.start_page));
	}
}
