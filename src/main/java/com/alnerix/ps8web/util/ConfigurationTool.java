/*
 * Sets the default locale to simplified Chinese, then applies Data.locale to the activity's
 * resources so later string lookups use Data.locale.
 */
package com.alnerix.ps8web.util;

import android.app.Activity;
import android.content.res.Configuration;

import java.util.Locale;

public class ConfigurationTool {

	public static void initConfiguration(Activity activity) {
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		Configuration config = new Configuration();
		config.locale = Data.locale;
		activity.getResources().updateConfiguration(config, null);
	}
}
