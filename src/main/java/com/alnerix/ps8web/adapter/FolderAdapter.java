/*
 * Adapter over a list of folder path strings that shows each path as one row. Rows are reused
 * through convertView, and a row's id is its index.
 */
package com.alnerix.ps8web.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnerix.ps8web.R;

import java.util.List;

/**
 * 文件夹列表：每行一个相对路径
 */
public class FolderAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<String> folders;

	public FolderAdapter(Context context, List<String> folders) {
		this.inflater = LayoutInflater.from(context);
		this.folders = folders;
	}

	@Override
	public int getCount() {
		// The caller's list is kept as given, so the count follows its current size.
		return folders.size();
	}

	@Override
	public Object getItem(int position) {
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when no row is recycled; the text is set on every call because a
			// reused row still shows its old path.
			convertView = inflater.inflate(R.layout.folder_item, null);
		}
		((TextView) convertView.findViewById(R.id.tv_folderName)).setText(folders.get(position));
		return convertView;
	}
}
