/*
 * Drives a small now-playing strip from the static playlist in Data. initWidget binds the strip
 * and its two labels in an activity, fills them with the current track's title and artist, and
 * makes a tap on the strip open the player screen. initData can be called again to refresh the
 * labels, and it hides the strip whenever Data._titles is null.
 */
package com.alnerix.ps8web.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.activity.MusicActivity;

public class CommWidget {
	private static Notification nfMusic;
	private static NotificationManager nfmMusic;
	private static TextView tvMusicName = null;
	private static TextView tvSonger = null;
	private static LinearLayout linnerWidget = null;

	private static Activity act = null;
	private ImageButton imgPlay = null;
	private ImageButton imgLastest = null;
	private ImageButton imgNext = null;

	public static void initWidget(Activity activity) {
		act = activity;
		linnerWidget = (LinearLayout)act.findViewById(R.id.linnerWidget);
		tvMusicName = (TextView) act.findViewById(R.id.tv_widMusicName);
		tvSonger = (TextView) act.findViewById(R.id.tv_widSinger);

		linnerWidget.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toPlayer();
			}
		});

		initData();
	}

	/**
	 * Data.position indexes _titles and _artists directly, so whenever _titles is set it must be a
	 * valid index into both arrays.
	 */
	public static void initData() {
		if (Data._titles != null) {
			tvMusicName.setText(Data._titles[Data.position]);
			tvSonger.setText(Data._artists[Data.position]);
			linnerWidget.setVisibility(View.VISIBLE);
		} else {
			linnerWidget.setVisibility(View.GONE);
		}
	}

	/**
	 * Passes the whole playlist and the current position to MusicActivity, then sets Data._titles
	 * to null. Until something fills _titles again, initData hides the strip and further taps do
	 * nothing.
	 */
	private static void toPlayer() {
		if (Data._titles != null) {
			Intent intent = new Intent(act, MusicActivity.class);
			intent.putExtra("_ids", Data._ids);
			intent.putExtra("_titles", Data._titles);
			intent.putExtra("position", Data.position);
			intent.putExtra("_artists", Data._artists);
			intent.putExtra("_albums", Data._albums);
			intent.putExtra("_times", Data._times);
			Data._titles = null;
			act.startActivity(intent);
		}
	}

	private static void initPlayingInfo() {
		if (Data._titles != null) {
			tvMusicName.setText(Data._titles[Data.position]);
			tvSonger.setText(Data._artists[Data.position]);

		}
	}

}
