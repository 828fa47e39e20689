/*
 * Searches the device's music by title as the user types, then plays a tapped result or opens the
 * full result screen. Each text change runs searchByCondtion, which queries the media store,
 * refills the tracks list the adapter shows, and rebuilds parallel arrays of titles, artists, ids,
 * albums and durations in the same order. playMusic and toResult both send those arrays as intent
 * extras, so list positions and array indexes must stay aligned. The screen starts with an empty
 * query, which lists all audio in the media store.
 */
package com.alnerix.ps8web.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.util.CommonTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchActivity extends ParentActivity {
    private EditText searchContent;
    private Button searchBtn;
    private Button backTo;
    private ListView lvSearch;
    private BaseAdapter searchAdapter;
    private List<HashMap<String, Object>> tracks = new ArrayList<HashMap<String, Object>>();
    /**
     * Static, so the last query text is shared by all instances; it is passed to
     * SearchResultActivity as "condtion".
     */
    private static String condtion;
    /**
     * Parallel arrays rebuilt by each search, index i matching row i of tracks.
     */
    private String[] _artists;
    private String[] _titles;
    private int[] _ids;
    private String[] albumNames;
    private int[] _times;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        backTo = (Button) super.findViewById(R.id.searchBackBtn);
        backTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.this.finish();
            }
        });
        // The empty search runs before any listener is set, so the arrays exist before Enter or
        // the button can reach toResult.
        this.searchByCondtion("");
        searchBtn = (Button) super.findViewById(R.id.searchDoBtn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.this.toResult();
            }
        });
        searchContent = (EditText) super.findViewById(R.id.searchContentTxt);
        searchContent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-down half of Enter searches, so one press opens the results once.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    SearchActivity.this.toResult();
                    handled = true;
                }
                return handled;
            }
        });
        searchContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchStr = s.toString();
                // The button is plain white while the box is empty and shows the search drawable
                // otherwise.
                if (searchStr.equals("")) {
                    searchBtn.setBackgroundColor(getResources().getColor(android.R.color.white));
                } else {
                    searchBtn.setBackgroundResource(R.drawable.search);
                }
                searchByCondtion(searchStr);
                // searchAdapter is assigned further down in onCreate, before any typing can
                // trigger this.
                searchAdapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        lvSearch = (ListView) super.findViewById(R.id.lv_search);
        searchAdapter = new SearchAdapter(SearchActivity.this, tracks);
        lvSearch.setAdapter(searchAdapter);
        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchActivity.this.playMusic(position);
            }
        });

    }

    /**
     * _ids has one entry per match of the current query, so a length of zero means nothing
     * matched, and only a toast is shown.
     */
    private void toResult() {
        if (_ids.length == 0) {
            Toast.makeText(SearchActivity.this, this.getString(R.string.noresult), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, SearchResultActivity.class);
            intent.putExtra("_ids", _ids);
            intent.putExtra("_titles", _titles);
            intent.putExtra("_artists", _artists);
            intent.putExtra("_albums", albumNames);
            intent.putExtra("_times", _times);
            intent.putExtra("condtion", condtion);
            startActivity(intent);
        }
    }

    /**
     * Plays the tapped row: position indexes the same arrays that filled the list. The search
     * screen closes after the player starts, with transitions switched off for both steps.
     */
    private void playMusic(int position) {
        Intent intent = new Intent(this, MusicActivity.class);
        intent.putExtra("_ids", _ids);
        intent.putExtra("_titles", _titles);
        intent.putExtra("position", position);
        intent.putExtra("_artists", _artists);
        intent.putExtra("_albums", albumNames);
        intent.putExtra("_times", _times);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Rebuilds the tracks list and the arrays from one media store query. The text is escaped with
     * CommonTool.sqliteEscape and placed in a LIKE pattern, and only tracks with a positive
     * duration match; "love" gives duration > 0 and title like '%love%'. An empty text drops the
     * selection, so every audio row is returned, zero-duration ones included.
     */
    private void searchByCondtion(String condtion) {
        SearchActivity.condtion = condtion;
        tracks.clear();
        int size = 0;
        int index = 0;
        String tempCondtion = "duration > 0 and title like '%" + CommonTool.sqliteEscape(condtion) + "%'";
        if (condtion.equals("")) {
            tempCondtion = null;
        }
        Cursor result = getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                "title", "artist",
                                "duration", "_id", "album"}, tempCondtion, null,
                        null);
        // If the query returns null, the arrays are sized 0 and the list stays empty.
        if (result != null) {
            size = result.getCount();
        }
        _artists = new String[size];
        _ids = new int[size];
        _titles = new String[size];
        albumNames = new String[size];
        _times = new int[size];
        // Columns are read by projection order: 0 title, 1 artist, 2 duration, 3 _id, 4 album.
        // _times keeps the raw media store duration in milliseconds, while the map's "time" holds
        // the text from CommonTool.toTime for display.
        while (result != null && result.moveToNext()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            _titles[index] = result.getString(0);
            map.put("name", result.getString(0));
            map.put("singer", result.getString(1));
            _artists[index] = result.getString(1);
            map.put("time", CommonTool.toTime(result.getInt(2)));
            _times[index] = result.getInt(2);
            map.put("id", result.getInt(3));
            _ids[index] = result.getInt(3);
            albumNames[index] = result.getString(4);
            map.put("album", result.getString(4));
            tracks.add(map);
            index++;
        }
        if (result != null) {
            result.close();
        }
    }

    /**
     * Shows only each track's name, reusing row views through a ViewHolder kept in the view's tag.
     */
    private class SearchAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<HashMap<String, Object>> tracks;

        public SearchAdapter(Context context, List<HashMap<String, Object>> tracks) {
            this.inflater = LayoutInflater.from(context);
            this.tracks = tracks;
        }

        @Override
        public int getCount() {
            return tracks.size();
        }

        @Override
        public Object getItem(int position) {
            return tracks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when the list offers no recycled view; otherwise its holder
            // is read back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.search_item, null);
                holder.tvMusicName = (TextView) convertView.findViewById(R.id.searchTitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HashMap<String, Object> map = tracks.get(position);
            holder.tvMusicName.setText(map.get("name").toString());
            return convertView;
        }

        class ViewHolder {
            public TextView tvMusicName;
        }
    }
}
