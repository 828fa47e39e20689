/*
 * Binds each row of an album cursor supplied by the caller to an albums_item view. Column 0 is
 * read as the album id, column 1 as the album title and column 2 as the artist. getView moves the
 * shared cursor to the requested position before reading, so after drawing, the cursor is left on
 * the last row drawn.
 */
package com.alnerix.ps8web.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.util.CommonTool;
import com.alnerix.ps8web.util.ViewHolder;

public class AlbumsAdapter extends BaseAdapter {

	private Cursor myCur;
	private Context con;
	private LayoutInflater inflater;
	private int id = 0;
	private int m = 0;

	public AlbumsAdapter(Context c, Cursor cur) {
		con = c;
		myCur = cur;
		inflater = LayoutInflater.from(c);
	}

	@Override
	public int getCount() {
		// The row count is the cursor's count, so the caller must keep the cursor open while the
		// adapter is attached.
		return myCur.getCount();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.albums_item, null);
			holder.title = (TextView) convertView
					.findViewById(R.id.tv_ablumstitle);
			holder.singer = (TextView) convertView
					.findViewById(R.id.tv_albumartist);
			holder.img = (ImageView) convertView
					.findViewById(R.id.iv_ablumsimage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		myCur.moveToPosition(position);

		// The media store's "<unknown>" value is replaced by a localized string; any other value
		// is shown trimmed.
		if (myCur.getString(1).trim().equals("<unknown>")) {
			holder.title.setText(con.getString(R.string.unknownalbum));
		} else {
			holder.title.setText(myCur.getString(1).trim());
		}

		if (myCur.getString(2).trim().equals("<unknown>")) {
			holder.singer.setText(con.getString(R.string.unknownartist));
		} else {
			holder.singer.setText(myCur.getString(2).trim());
		}

		holder.img.setImageBitmap(CommonTool.getArtwork(con,
				myCur.getInt(0), true, 4));

		// The row view's id is set to the album id, so code holding the view can read it back with
		// getId().
		convertView.setId(myCur.getInt(0));
		return convertView;
	}
}
