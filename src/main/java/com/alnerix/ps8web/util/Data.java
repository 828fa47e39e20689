/*
 * Static state shared across screens: the current playlist as parallel arrays indexed by position,
 * the playback time, the loop mode taken from MusicService, the interface locale, and a list of
 * named Async tasks.
 */
package com.alnerix.ps8web.util;

import com.alnerix.ps8web.service.Async;
import com.alnerix.ps8web.service.MusicService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Data {

	public static int[] _ids;
	public static String[] _titles;
	public static String[] _artists;
	public static String[] _albums;
	public static int[] _times;

	public static int position = 0;
	public static int currentTime = 0; // 记录当前播放时间

	public static int flag = MusicService.LOOP_ALL;
	public static Locale locale = Locale.SIMPLIFIED_CHINESE;
	public static List<Map<String, Async>> listTask = new ArrayList<Map<String, Async>>();

}
