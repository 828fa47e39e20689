/*
 * Adapter for menu sub items, where each item is a map whose "Name" entry is the row text. The row
 * at selectItem gets the highlight colour and every other row gets transparent. selectItem starts
 * at -1, so no row is highlighted until setSelectItem is called.
 */
package com.alnerix.ps8web.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnerix.ps8web.R;

import java.util.HashMap;
import java.util.List;

/**
 * 菜单的子项（key "Name"），选中的一项高亮
 */
public class SubItemAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<HashMap<String, Object>> items;
	private int selectItem = -1;

	public SubItemAdapter(Activity activity, List<HashMap<String, Object>> items) {
		this.inflater = LayoutInflater.from(activity);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.subitem, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.tv_subItemName);
		// A map without a "Name" entry throws NullPointerException here.
		name.setText(items.get(position).get("Name").toString());
		// Both colours are set, so a recycled row drops an old highlight.
		convertView.setBackgroundResource(position == selectItem ? R.color.thinblue : R.color.transparent);
		return convertView;
	}

	/**
	 * Only stores the index; rows change on their next getView, e.g. after notifyDataSetChanged.
	 */
	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}
}
