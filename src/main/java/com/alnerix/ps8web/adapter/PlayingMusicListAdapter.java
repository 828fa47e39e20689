/*
 * Adapter over the parallel arrays of one play list that shows the title, artist and formatted
 * duration on each row. The playing row gets a distinct icon. The row count comes from ids, so
 * titles, artists and times must be at least that long. getItemId gives the media id, while
 * getItem gives only the index. Rows are recycled with a ViewHolder kept in each row's tag.
 */
package com.alnerix.ps8web.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.util.CommonTool;
import com.alnerix.ps8web.util.ViewHolder;

/**
 * 正在播放的列表，正在播放的一首标上图标
 */
public class PlayingMusicListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int[] ids;
	private String[] titles;
	private String[] artists;
	private int[] times;
	/**
	 * Fixed when the adapter is built; moving the marker needs a new adapter.
	 */
	private int playingPosition;

	public PlayingMusicListAdapter(Context context, int[] ids, String[] titles, String[] artists, int[] times,
			int playingPosition) {
		this.inflater = LayoutInflater.from(context);
		this.ids = ids;
		this.titles = titles;
		this.artists = artists;
		this.times = times;
		this.playingPosition = playingPosition;
	}

	@Override
	public int getCount() {
		return ids.length;
	}

	@Override
	public Object getItem(int position) {
		// The boxed position itself, not a track object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are media ids, so a click listener's id argument is the track id.
		return ids[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.musiclist_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.tv_musiclistName);
			holder.singer = (TextView) convertView.findViewById(R.id.tv_musiclistSinger);
			holder.info = (TextView) convertView.findViewById(R.id.tv_muslicListTime);
			holder.img = (ImageView) convertView.findViewById(R.id.iv_musiclistImage);
			convertView.setTag(holder);
		} else {
			// A recycled row brings its holder, so no findViewById calls are repeated.
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(titles[position]);
		holder.singer.setText(artists[position]);
		holder.info.setText(CommonTool.toTime(times[position]));
		// Both icons are set, so a recycled row loses a stale playing marker.
		holder.img.setImageResource(position == playingPosition ? R.drawable.isplaying : R.drawable.albums);
		return convertView;
	}
}
