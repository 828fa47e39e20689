/*
 * Player screen for a track list kept in the shared Data fields. playList flattens a cursor into
 * parallel arrays and starts this activity. onCreate copies those arrays into Data, wires the
 * controls, starts MusicService and plays Data.position. Playback lives in MusicService's static
 * player, so this screen only calls its static methods and redraws from Data and the player. While
 * resumed, a runnable redraws once a second; on pause it is removed and the play time is stored in
 * Data.
 */
package com.alnerix.ps8web.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.service.MusicService;
import com.alnerix.ps8web.util.CommonTool;
import com.alnerix.ps8web.util.Data;
import com.alnerix.ps8web.util.ExitApplication;

/**
 * @描述 播放界面：播放传入的列表（_ids, _titles, _artists, _albums, _times, position）
 */
public class MusicActivity extends ParentActivity {

	/** 播放服务的intent，退出时以它停止音乐 */
	public static Intent musicintent = new Intent().setClassName("com.alnerix.ps8web",
			MusicService.class.getName());

	private ImageButton imgPlay;
	private ImageButton imgLoop;
	private ImageButton imgRandom;
	private SeekBar sbarDuration;
	private TextView tvStartTime;
	private TextView tvEndTime;
	private TextView tvMusicName;
	private TextView tvMusicSinger;
	private TextView tvMusicAlbum;
	/**
	 * -1 matches no list index, so the first showPlaying fills in every track label.
	 */
	private int shownPosition = -1;
	/**
	 * Built with the activity, so it posts to the main thread where views may be touched.
	 */
	private final Handler handler = new Handler();

	/** 每秒刷新进度，播完自动换歌后刷新歌名 */
	private final Runnable refresh = new Runnable() {
		public void run() {
			showPlaying();
			// Reposts itself each second until onPause removes it.
			handler.postDelayed(this, 1000);
		}
	};

	/** 以游标中的列表从 position 开始播放（列 title, artist, album, duration 与 idColumn） */
	public static void playList(Activity from, Cursor c, String idColumn, int position) {
		int size = c.getCount();
		int[] ids = new int[size];
		int[] times = new int[size];
		String[] titles = new String[size];
		String[] artists = new String[size];
		String[] albums = new String[size];
		// The loop ends when moveToPosition fails at i == size, so every row lands at the same
		// index in all five arrays.
		for (int i = 0; c.moveToPosition(i); i++) {
			ids[i] = c.getInt(c.getColumnIndexOrThrow(idColumn));
			// Columns other than idColumn are read by these literal names; a cursor lacking one
			// makes getColumnIndexOrThrow throw IllegalArgumentException.
			times[i] = c.getInt(c.getColumnIndexOrThrow("duration"));
			titles[i] = c.getString(c.getColumnIndexOrThrow("title"));
			artists[i] = c.getString(c.getColumnIndexOrThrow("artist"));
			albums[i] = c.getString(c.getColumnIndexOrThrow("album"));
		}
		Intent intent = new Intent(from, MusicActivity.class);
		intent.putExtra("_ids", ids);
		intent.putExtra("_titles", titles);
		intent.putExtra("position", position);
		intent.putExtra("_artists", artists);
		intent.putExtra("_albums", albums);
		intent.putExtra("_times", times);
		from.startActivity(intent);
		// Zero resources turn off the switch animation.
		from.overridePendingTransition(0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.musicplayer);
		ExitApplication.getInstance().addActivity(this, "MusicActivity");
		Bundle bundle = getIntent().getExtras();
		// Overwrites the shared list, so the service's next, latest and auto advance now walk this
		// list.
		Data._ids = bundle.getIntArray("_ids");
		Data._titles = bundle.getStringArray("_titles");
		Data._artists = bundle.getStringArray("_artists");
		Data._albums = bundle.getStringArray("_albums");
		Data._times = bundle.getIntArray("_times");
		Data.position = bundle.getInt("position");

		imgPlay = (ImageButton) findViewById(R.id.imgbtn_play);
		imgLoop = (ImageButton) findViewById(R.id.imgbtn_loop);
		imgRandom = (ImageButton) findViewById(R.id.imgbtn_random);
		sbarDuration = (SeekBar) findViewById(R.id.sbar_duration);
		tvStartTime = (TextView) findViewById(R.id.tv_start_time);
		tvEndTime = (TextView) findViewById(R.id.tv_end_time);
		tvMusicName = (TextView) findViewById(R.id.tv_musicName);
		tvMusicSinger = (TextView) findViewById(R.id.tv_musicSinger);
		tvMusicAlbum = (TextView) findViewById(R.id.tv_musicAlbum);

		imgPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MusicService.toggle();
				showPlaying();
			}
		});
		findViewById(R.id.imgbtn_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				played(MusicService.next(false));
			}
		});
		findViewById(R.id.imgbtn_latest).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				played(MusicService.latest());
			}
		});
		imgLoop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Loop flips between LOOP_ALL and LOOP_ONE; from RANDOM it goes to LOOP_ALL.
				setMode(Data.flag == MusicService.LOOP_ALL ? MusicService.LOOP_ONE : MusicService.LOOP_ALL);
			}
		});
		imgRandom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Random flips between RANDOM and LOOP_ALL, so from either loop mode it turns
				// random on.
				setMode(Data.flag == MusicService.RANDOM ? MusicService.LOOP_ALL : MusicService.RANDOM);
			}
		});
		findViewById(R.id.imgbtn_btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.imgbtn_widPlayerList).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The list screen gets the current list and position, so it can mark the playing
				// row.
				Intent intent = new Intent(MusicActivity.this, PlayingMusicListActivity.class);
				intent.putExtra("_ids", Data._ids);
				intent.putExtra("_titles", Data._titles);
				intent.putExtra("position", Data.position);
				intent.putExtra("_artists", Data._artists);
				intent.putExtra("_albums", Data._albums);
				intent.putExtra("_times", Data._times);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});
		sbarDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Seeking waits for the finger to lift, so dragging does not seek on every step.
			// Progress is in the same milliseconds as the track's duration set as the bar's max.
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (MusicService.player != null) {
					MusicService.player.seekTo(seekBar.getProgress());
				}
				showPlaying();
			}
		});

		// Starting the service keeps it alive while other screens show; stopping it with
		// musicintent runs its onDestroy, which saves the position and frees the player.
		startService(musicintent);
		// Passing the current flag shows no toast and only sets the two icons.
		setMode(Data.flag);
		// If this track is already loaded, play resumes it instead of restarting.
		played(MusicService.play(this));
	}

	private void played(boolean ok) {
		if (!ok) {
			Toast.makeText(this, R.string.cantplay, Toast.LENGTH_SHORT).show();
		}
		showPlaying();
	}

	private void setMode(int flag) {
		// A toast only on a real change; e.g. LOOP_ALL to RANDOM shows the random text.
		if (flag != Data.flag) {
			Toast.makeText(this, flag == MusicService.LOOP_ONE ? R.string.play_loop_spec
					: flag == MusicService.RANDOM ? R.string.play_random : R.string.play_loop_sel,
					Toast.LENGTH_SHORT).show();
		}
		Data.flag = flag;
		// In RANDOM the loop icon shows its plain state, and the random icon shows its selected
		// state.
		imgLoop.setImageResource(flag == MusicService.LOOP_ONE ? R.drawable.play_loop_spec
				: flag == MusicService.LOOP_ALL ? R.drawable.play_loop_sel : R.drawable.play_loop);
		imgRandom.setImageResource(flag == MusicService.RANDOM ? R.drawable.play_random_sel : R.drawable.play_random);
	}

	private void showPlaying() {
		// Track labels are rewritten only when the index moves, which also catches the service
		// advancing on its own after a track ends.
		if (shownPosition != Data.position) {
			shownPosition = Data.position;
			tvMusicName.setText(Data._titles[Data.position]);
			tvMusicSinger.setText(Data._artists[Data.position]);
			tvMusicAlbum.setText(Data._albums[Data.position]);
			tvEndTime.setText(CommonTool.toTime(Data._times[Data.position]));
			sbarDuration.setMax(Data._times[Data.position]);
		}
		// The player is null after a failed start, so it counts as not playing.
		boolean playing = MusicService.player != null && MusicService.player.isPlaying();
		imgPlay.setImageResource(playing ? R.drawable.pause : R.drawable.play);
		int current = MusicService.currentTime();
		sbarDuration.setProgress(current);
		tvStartTime.setText(CommonTool.toTime(current));
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.post(refresh);
	}

	/** 离开播放界面：Data 保存列表与播放时间，迷你播放条据此显示 */
	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(refresh);
		// Read before the player may go away, so the mini bar can show where playback stood.
		Data.currentTime = MusicService.currentTime();
	}
}
