/*
 * Lists search hits from the "_titles", "_artists" and "_times" extras, with the "condtion" text
 * above them. A tap starts MusicActivity with the whole received bundle plus the tapped index. The
 * bundle must therefore also carry the "_ids" and "_albums" arrays MusicActivity reads, in the
 * same order as the titles.
 */
package com.alnerix.ps8web.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.util.CommonTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 搜索结果：显示搜索词和找到的歌曲，点击播放
 */
public class SearchResultActivity extends ParentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		// Final so the click listener can forward the same bundle.
		final Bundle bundle = getIntent().getExtras();
		String[] titles = bundle.getStringArray("_titles");
		String[] artists = bundle.getStringArray("_artists");
		int[] times = bundle.getIntArray("_times");
		((TextView) findViewById(R.id.searchCondtion)).setText(bundle.getString("condtion"));
		List<HashMap<String, Object>> tracks = new ArrayList<HashMap<String, Object>>();
		// The loop runs over titles.length, so artists and times must be at least that long.
		for (int i = 0; i < titles.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", titles[i]);
			map.put("singer", artists[i]);
			map.put("time", CommonTool.toTime(times[i]));
			tracks.add(map);
		}
		ListView lvResult = (ListView) findViewById(R.id.lv_searchResult);
		lvResult.setAdapter(new SimpleAdapter(this, tracks, R.layout.search_result_item,
				new String[] { "name", "singer", "time" }, new int[] { R.id.tv_searchResultName,
						R.id.tv_searchResultSinger, R.id.tv_searchResultTime }));
		lvResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SearchResultActivity.this, MusicActivity.class);
				intent.putExtras(bundle);
				// Set after putExtras, so it replaces any "position" already in the bundle.
				intent.putExtra("position", position);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});
	}
}
