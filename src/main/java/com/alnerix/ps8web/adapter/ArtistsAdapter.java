/*
 * Binds each row of an artist cursor to an artistslist view. Column 1 gives the name, with
 * "<unknown>" replaced by a localized string, and column 2 is an integer shown as a plain number
 * in tv_musiccounts. The cursor is moved to each position as that row is drawn, and the row view's
 * id is set to column 0 so it can be read back with getId().
 */
package com.alnerix.ps8web.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.util.ViewHolder;

public class ArtistsAdapter extends BaseAdapter {

	private Cursor myCur;
	private Context context;
	private LayoutInflater inflater;

	public ArtistsAdapter(Context c, Cursor cur) {
		context = c;
		myCur = cur;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return myCur.getCount();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId both return the position itself, not cursor data.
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
			convertView = inflater.inflate(R.layout.artistslist, null);
			holder.title = (TextView) convertView
					.findViewById(R.id.tv_artist);
			holder.info = (TextView) convertView
					.findViewById(R.id.tv_musiccounts);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		myCur.moveToPosition(position);

		if (myCur.getString(1).trim().equals("<unknown>")) {
			holder.title.setText(context.getString(R.string.unknownartist));
		} else {
			holder.title.setText(myCur.getString(1).trim());
		}

		// String.valueOf is needed because passing the int directly to setText would be treated as
		// a string resource id.
		holder.info.setText(String.valueOf(myCur.getInt(2)));

		convertView.setId(myCur.getInt(0));
		return convertView;
	}
}
