/*
 * Static playback engine around a single MediaPlayer; the service lifecycle only makes sure
 * stopping it saves the position and frees the player. Before a track changes, its position is
 * saved through DBUtil. start then frees the old player, prepares the new track from its media
 * store id and seeks to the last saved position. When a track ends, its position is reset to 0 and
 * next(true) moves on.
 */
package com.alnerix.ps8web.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.provider.MediaStore;

import com.alnerix.ps8web.model.Music;
import com.alnerix.ps8web.util.DBUtil;
import com.alnerix.ps8web.util.Data;

import java.util.Random;

/**
 * 播放服务：播放器在这里，音乐在其它界面显示时继续播放；停止服务即停止音乐。
 * 播放的列表是 Data._ids，当前一首是 Data.position，Data.flag 是播放模式。
 */
public class MusicService extends Service {
	public static final int LOOP_ALL = 1;
	public static final int LOOP_ONE = 2;
	public static final int RANDOM = 3;

	public static MediaPlayer player;
	/**
	 * Media id of the loaded track, -1 before any start.
	 */
	private static int playingId = -1;
	/**
	 * The application context saved by play; start and record need it, so toggle, next and latest
	 * depend on an earlier play.
	 */
	private static Context context;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// remember runs before release because it reads the position from the player.
		remember();
		release();
		super.onDestroy();
	}

	/** 播放 Data.position 这一首；它已载入时不重新开始，暂停的从原处接着播。返回能否播放 */
	public static boolean play(Context c) {
		context = c.getApplicationContext();
		// The same media id already loaded means resume, not restart.
		if (player != null && playingId == Data._ids[Data.position]) {
			if (!player.isPlaying()) {
				player.start();
			}
			return true;
		}
		remember();
		return start();
	}

	public static void toggle() {
		if (player == null) {
			start();
		} else if (player.isPlaying()) {
			player.pause();
			remember();
		} else {
			player.start();
		}
	}

	/** 下一首：auto 为播完自动切换，单曲循环时重播这一首 */
	public static boolean next(boolean auto) {
		remember();
		int size = Data._ids.length;
		if (Data.flag == RANDOM) {
			// Random may pick the current index again.
			Data.position = new Random().nextInt(size);
		} else if (!(auto && Data.flag == LOOP_ONE)) {
			Data.position = (Data.position + 1) % size;
		}
		return start();
	}

	public static boolean latest() {
		remember();
		// Adding the length keeps the left operand non-negative, since Java's % keeps the sign:
		// index 0 of 5 gives (0 - 1 + 5) % 5 = 4.
		Data.position = (Data.position - 1 + Data._ids.length) % Data._ids.length;
		return start();
	}

	public static int currentTime() {
		return player == null ? 0 : player.getCurrentPosition();
	}

	private static boolean start() {
		release();
		// Set before the try, so play's same-track check and the completion listener refer to this
		// track.
		playingId = Data._ids[Data.position];
		try {
			player = new MediaPlayer();
			player.setDataSource(context,
					ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, playingId));
			player.prepare();
			// A finished track was saved as 0, so it replays from the start.
			player.seekTo((int) new DBUtil(context).getMusicLastPosition(playingId));
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// Saving 0 and then releasing means next's remember finds no player and cannot
					// overwrite the 0 with the end position.
					record(playingId, 0);
					release();
					next(true);
				}
			});
			player.start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the player stays null, and callers get false to show a message.
			release();
			return false;
		}
	}

	/** 记录当前一首的播放位置 */
	private static void remember() {
		// With no player there is no position to save.
		if (player != null) {
			record(playingId, player.getCurrentPosition());
		}
	}

	private static void record(int id, long time) {
		Music music = new Music();
		music.setMediaId(id);
		music.setStartTime(time);
		new DBUtil(context).recordMusicPostion(music);
	}

	private static void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
