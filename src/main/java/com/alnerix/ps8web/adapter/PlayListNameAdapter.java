/*
 * Shows saved playlists as playlist_item rows. Each playlist is a map holding its name under
 * "palyListName" and its id under "playListId". The id is written into tv_playListId, where
 * TrackActivity's dialog handler reads it back from the tapped row. The adapter keeps the caller's
 * list object, so clearing that list and calling notifyDataSetChanged empties the view.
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

import java.util.HashMap;
import java.util.List;

public class PlayListNameAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private List<HashMap<String, Object>> playListName;

	public PlayListNameAdapter(Context context,
			List<HashMap<String, Object>> playListName) {
		this.playListName = playListName;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return playListName.size();
	}

	@Override
	public Object getItem(int position) {

		return playListName.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Always 0; TrackActivity gets the playlist from the row's tv_playListId text instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.playlist_item, null);
			holder.ivPlayListImg = (ImageView) convertView
					.findViewById(R.id.iv_playListImg);
			holder.tvPlayListName = (TextView) convertView
					.findViewById(R.id.tv_playListName);
			holder.tvPlayListId = (TextView) convertView
					.findViewById(R.id.tv_playListId);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The same icon is set on every bind, so recycled rows need no reset.
		holder.ivPlayListImg.setBackgroundResource(R.drawable.playlists);

		// A map missing either key makes toString throw here, so every entry must carry both
		// values.
		holder.tvPlayListName.setText(playListName.get(position)
				.get("palyListName").toString());
		
		holder.tvPlayListId.setText(playListName
				.get(position).get("playListId").toString());

		return convertView;
	}

	public class ViewHolder {
		public ImageView ivPlayListImg;
		public TextView tvPlayListName;
		public TextView tvPlayListId;
	}

}
