/*
 * Shows the tracks of one playlist, read from the local database by the playlist id in the
 * launching intent, and keeps each row matched to the device media store. A row whose media id is
 * -1 has no local file yet: tapping it, when a download is offered, saves the file to external
 * storage, writes a comment tag into it, has the media scanner index it, and then stores the media
 * id found back in the row and the database. A linked row is refreshed from the media store and
 * handed to the player along with the whole list. The relations list is the same object the
 * adapter draws from, so reloading it in place and calling notifyDataSetChanged is how the screen
 * is redrawn.
 */
package com.alnerix.ps8web.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.localdownload.DownloadApi;
import com.alnerix.ps8web.interfaces.ICallback;
import com.alnerix.ps8web.model.PMRelation;
import com.alnerix.ps8web.util.CommWidget;
import com.alnerix.ps8web.util.CommonTool;
import com.alnerix.ps8web.util.DBUtil;
import com.alnerix.ps8web.util.ExitApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistDetailActivity extends ParentActivity {


    /**
     * Backing list for the adapter, which holds this same object, so it is only cleared and
     * refilled, never reassigned.
     */
    private List<PMRelation> relations = new ArrayList<PMRelation>();
    public PlaylistDetailAdapter playlistDetailAdapter = null;

    private ListView playlistDetail;
    private View layout;
    private LayoutInflater inflater;
    private DBUtil db;
    private String playlistId;
    private ContentResolver resolver;
    /**
     * Row index of the last long press, set by MusicLongClickListener before the context menu
     * opens and read by onContextItemSelected.
     */
    private int position;
    /**
     * Parallel arrays rebuilt by playMusic, one slot per row in list order, and sent as extras to
     * MusicActivity.
     */
    private String[] _artists;
    private String[] _titles;
    private int[] _ids;
    private int[] _times;
    private String[] albumNames;
    AlertDialog deleteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlistitem_detail);
        ExitApplication.getInstance().addActivity(this, "PlaylistDetailActivity");

        this.content();
    }

    /**
     * Sets up the list: empty view, widget, database, first load from the playlist, adapter, and
     * the click, long-click and context-menu listeners. The rows are loaded before the adapter is
     * built, so the first draw already has them.
     */
    private void content() {

        resolver = this.getContentResolver();
        playlistDetail = (ListView) findViewById(R.id.lv_detail);
        TextView tv = (TextView) findViewById(R.id.tvEmpty);
        playlistDetail.setEmptyView(tv);
        CommWidget.initWidget(this);
        db = new DBUtil(this);
        this.getPlaylistMusic();
        playlistDetailAdapter = new PlaylistDetailAdapter(this, relations);
        playlistDetail.setAdapter(playlistDetailAdapter);
        playlistDetail.setOnItemClickListener(new MusicClickListener());
        playlistDetail.setOnItemLongClickListener(new MusicLongClickListener());
        playlistDetail.setOnCreateContextMenuListener(occListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the CommWidget.initWidget calls in content and onRestart.
        CommWidget.initData();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        CommWidget.initWidget(this);
    }

    /**
     * Reads the playlist id from the "pid" extra and copies the database rows into relations in
     * place. The launching intent must carry extras holding "pid", or getExtras().getString fails.
     */
    private void getPlaylistMusic() {
        Intent intent = getIntent();
        playlistId = intent.getExtras().getString("pid");
        List<PMRelation> relationsTemp = this.db.getMusicByPlayListId(playlistId);
        // Clearing and refilling keeps the adapter's reference valid; a new list here would leave
        // the adapter drawing the old one.
        this.relations.clear();
        for (int i = 0; i < relationsTemp.size(); i++) {
            relations.add(relationsTemp.get(i));
        }
    }

    /**
     * Both items share group 1; item id 0 uses the cancel text and does nothing when chosen, item
     * id 1 deletes.
     */
    View.OnCreateContextMenuListener occListener = new View.OnCreateContextMenuListener() {

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(1, 0, 0, PlaylistDetailActivity.this.getString(R.string.soft_update_cancel));
            menu.add(1, 1, 1, PlaylistDetailActivity.this.getString(R.string.delete));
        }
    };

    /**
     * Only item id 1 acts: it deletes the relation at the long-pressed position, reloads the list
     * from the database and redraws it. Returning false lets normal menu handling go on.
     */
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 1:
                this.db.delRelation(relations.get(position));
                getPlaylistMusic();
                this.playlistDetailAdapter.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(),
                        this.getString(R.string.deletesuccess), Toast.LENGTH_SHORT).show();
                break;
        }
        return false;
    }

    /**
     * Flattens relations into parallel arrays for MusicActivity, with position as the starting
     * track. Durations are stored as "m:ss" text and turned into milliseconds: "3:25" gives (3*60
     * + 25) * 1000 = 205000. Text without a second part, or with parts that are not numbers, falls
     * into the catch and becomes 0.
     */
    private void playMusic(int position) {
        Intent intent = new Intent(this, MusicActivity.class);
        int index = 0;
        int size = relations.size();
        _artists = new String[size];
        _ids = new int[size];
        _titles = new String[size];
        _times = new int[size];
        albumNames = new String[size];
        for (PMRelation relation : relations) {
            _ids[index] = relation.getmId();
            _artists[index] = relation.getArtist();
            _titles[index] = relation.getName();
            albumNames[index] = relation.getAlbum();
            String[] times = relation.getDuration().split(":");
            try {
                int mintues = Integer.parseInt(times[0]) * 60;
                int seconds = Integer.parseInt(times[1]);
                _times[index] = (mintues + seconds) * 1000;
                Log.d("Music", "time:" + _times[index]);
            } catch (Exception e) {
                _times[index] = 0;
            }
            index++;
        }
        intent.putExtra("_ids", _ids);
        intent.putExtra("_titles", _titles);
        intent.putExtra("position", position);
        intent.putExtra("_artists", _artists);
        intent.putExtra("_albums", albumNames);
        intent.putExtra("_times", _times);
        startActivity(intent);
        // Passing 0 for both animations switches off the transition into the player.
        overridePendingTransition(0, 0);
    }

    // Builds the remote URL of a track clip or full download from its stored path.
    private String dealMusic(String fileName,String type){
        return CommonTool.dealMusicUrl(fileName, type);
    }


    /**
     * Tapping a row downloads an unlinked track or plays a linked one.
     */
    private class MusicClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            Log.d("demo", "mid:"+relations.get(position).getmId()+",pid:"+relations.get(position).getPid()+",spid:"+relations.get(position).getSpid()+",path:"+relations.get(position).getPath());
            // An mId of -1 marks a row with no media store entry yet.
            if (relations.get(position).getmId() == -1) {
                final View download = view.findViewById(R.id.ib_download_playlist);
                // A download starts only when spid is not the text "null" and the download icon is
                // visible, which getView sets when no local file matches the row. The icon is
                // hidden at once, so a second tap on the same row fails this check and starts
                // nothing.
                if (!relations.get(position).getSpid().equals("null") && download.getVisibility() == View.VISIBLE) {
                    String downloadUrl = dealMusic(relations.get(position).getPath(),"download");
                    Log.d("demo", downloadUrl + ":downloadUrl");
                    final View downloadView = view.findViewById(R.id.tv_musicType);
                    download.setVisibility(View.GONE);
                    downloadView.setVisibility(View.VISIBLE);
                    final DownloadApi da = DownloadApi.getInstance();
                    // Files go into one folder per artist below external storage; mkdirs also
                    // creates any missing parent folders.
                    final File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "PaiShouBa/" + relations.get(position).getArtist());
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    final String tempLocalPath;
                    final String name;
                    // The extension is taken from the URL's last dot, so a URL ending in
                    // "song.mp3" gives ".mp3", and the local file becomes the track name plus
                    // ".mp3". A URL with no dot makes lastIndexOf return -1 and substring throw.
                    String type = downloadUrl.substring(downloadUrl
                            .lastIndexOf("."), downloadUrl.length());
                    name = relations.get(position).getName() + type;
                    tempLocalPath = dir.getAbsolutePath() + "/"
                            + relations.get(position).getName()
                            + type;
                    // Progress and completion arrive through the callback; successDo receives a
                    // JSON object whose "progress" integer is shown as a percentage in the row's
                    // text view.
                    da.startDownload(downloadUrl, "no", dir, name,
                            "0", relations.get(position).getName(),
                            new ICallback() {

                                @Override
                                public void successDo(Object data) {
                                    JSONObject obj = (JSONObject) data;
                                    try {
                                        ((TextView) downloadView)
                                                .setText(obj
                                                        .getInt("progress")
                                                        + "%");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void failDo(Object data) {

                                }

                                @Override
                                public void completeDo(Object data) {
                                    // After the download, the file's ID3 tags are read and a
                                    // comment is written holding pid and spid joined by "|", so
                                    // pid 12 and spid 7 give "12|7". Tag errors are only logged
                                    // and do not stop the media scan that follows.
                                    File src = new File(tempLocalPath);
                                    try {
                                        MusicMetadataSet src_set = new MyID3()
                                                .read(src);
                                        if (src_set == null) {
                                            Log.d("Music", "NULL");
                                        } else {
                                            src_set.getSimplified();
                                            MusicMetadata new_set = new MusicMetadata(
                                                    "name");
                                            new_set.setComment(relations.get(position).getPid()
                                                    + "|"
                                                    + relations.get(position).getSpid());
                                            new MyID3().update(src, src_set,
                                                    new_set);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Log.d("demo", tempLocalPath
                                            + ":tempLocalPath");
                                    // Asks the media scanner to index the tagged file. Scanning
                                    // runs apart, so the media store is searched once it is done.
                                    final Runnable found = new Runnable() {
                                        // Looks up the new file by display name, then skips any
                                        // match whose path is not the download path, since files
                                        // with the same name can sit in other folders. The first
                                        // exact match gives the row its media id and duration,
                                        // saves the id to the database and redraws the list.
                                        public void run() {
                                            String tempCondtion = "_display_name = ?";
                                            Log.d("demo", name + ":name");
                                            Cursor result = getContentResolver()
                                                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                            new String[]{
                                                                    "title",
                                                                    "artist",
                                                                    "duration",
                                                                    "_id",
                                                                    "album",
                                                                    "_display_name",
                                                                    "_data"},
                                                            tempCondtion, new String[]{name}, null);
                                            while (result.moveToNext()) {
                                                Log.d("demo",
                                                        result.getString(6)
                                                                + ":result.getString(6)");
                                                if (!result.getString(6).equals(
                                                        tempLocalPath)) {
                                                    continue;
                                                }
                                                // The id is set on the row before
                                                // altpmRelationMidById, so the database stores the
                                                // new media id.
                                                relations.get(position).setmId(
                                                        result.getInt(3));
                                                db.altpmRelationMidById(relations.get(position));
                                                relations.get(position)
                                                        .setDuration(
                                                                CommonTool
                                                                        .toTime(result
                                                                                .getInt(2)));
                                                playlistDetailAdapter.notifyDataSetChanged();
                                                Toast.makeText(
                                                        getApplicationContext(),
                                                        relations.get(position)
                                                                .getName()
                                                                + getApplicationContext()
                                                                .getString(R.string.downsuccess),
                                                        Toast.LENGTH_LONG).show();
                                                break;
                                            }
                                            result.close();
                                        }
                                    };
                                    // The one-element array lets the anonymous client reach the
                                    // connection it is being passed to, which has no variable to
                                    // be read from while its own constructor runs.
                                    final MediaScannerConnection[] scanner = new MediaScannerConnection[1];
                                    scanner[0] = new MediaScannerConnection(getApplicationContext(),
                                            new MediaScannerConnection.MediaScannerConnectionClient() {
                                                // scanFile works only after the connection is made,
                                                // so the request is sent from this callback rather
                                                // than right after connect().
                                                public void onMediaScannerConnected() {
                                                    scanner[0].scanFile(tempLocalPath, null);
                                                }

                                                // The scan callback may not come on the UI thread,
                                                // so the lookup, which changes the adapter and shows
                                                // a toast, is posted with runOnUiThread.
                                                public void onScanCompleted(String path, Uri uri) {
                                                    scanner[0].disconnect();
                                                    runOnUiThread(found);
                                                }
                                            });
                                    scanner[0].connect();
                                }
                            });
                }
            } else {
                // A linked row is looked up by its media id so its duration is refreshed from the
                // store before playing; if the id is no longer found, the stored duration is used
                // unchanged.
                Cursor result = getContentResolver()
                        .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                new String[]{
                                        "title", "artist",
                                        "duration", "_id",
                                        "album", "_display_name",
                                        "_data"}, "_id=?",
                                new String[]{String.valueOf(relations
                                        .get(position).getmId())}, null);
                if (result.moveToNext()) {
                    relations.get(position).setDuration(CommonTool.toTime(result.getInt(2)));
                    db.altpmRelationMidById(relations.get(position));
                    playlistDetailAdapter.notifyDataSetChanged();
                }
                result.close();

                playMusic(position);
            }
        }
    }

    /**
     * Only records the pressed row; returning false lets the long press go on to open the context
     * menu.
     */
    private class MusicLongClickListener implements
            AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int positionIndex, long id) {
            PlaylistDetailActivity.this.position = positionIndex;
            return false;
        }
    }

    /**
     * Draws rows from the shared relations list, inflating a fresh row on every call. Rows with
     * mId -1 are matched against the media store by artist, title and album, and a match links the
     * row while it is being drawn.
     */
    private class PlaylistDetailAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;
        private List<PMRelation> playListDetails;

        public PlaylistDetailAdapter(Context context, List<PMRelation> playListDetails) {
            this.inflater = LayoutInflater.from(context);
            this.playListDetails = playListDetails;
            this.context = context;
        }

        @Override
        public int getCount() {
            return playListDetails.size();
        }

        @Override
        public Object getItem(int position) {
            return playListDetails.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.play_list_iteam, null);
            TextView tvMusicName = (TextView) convertView.findViewById(R.id.tv_musiclistName);
            TextView tvMusicSinger = (TextView) convertView.findViewById(R.id.tv_musiclistSinger);
            TextView tvMusicTime = (TextView) convertView.findViewById(R.id.tv_muslicListTime);
            ImageView ibMusicImg = (ImageView) convertView.findViewById(R.id.ib_download_playlist);

            // Every row starts with the download icon hidden and a white background; only the
            // unmatched case below shows the icon.
            ibMusicImg.setVisibility(View.GONE);
            convertView.setBackgroundColor(context.getResources().getColor(R.color.white));

            if (playListDetails.get(position).getmId() == -1) {
                Log.d("demo", playListDetails.get(position).getPid());
                // A pid that is the text "null" is drawn gray and gets neither a lookup nor a
                // download icon.
                if (playListDetails.get(position).getPid().equals("null")) {
                    convertView.setBackgroundColor(context.getResources().getColor(R.color.lightgray));
                } else {
                    Cursor result = getContentResolver()
                            .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    new String[]{
                                            "title", "artist",
                                            "duration", "_id",
                                            "album", "_display_name",
                                            "_data"}, "artist=? and title=? and album=?",
                                    new String[]{playListDetails.get(position).getArtist(),
                                            playListDetails.get(position).getName(),
                                            playListDetails.get(position).getAlbum()}, null);
                    // No local file matches, so the download icon is offered; MusicClickListener
                    // checks this visibility before downloading.
                    if (result.getCount() == 0) {
                        ibMusicImg.setVisibility(View.VISIBLE);
                    } else if (result.moveToNext()) {
                        relations.get(position).setDuration(CommonTool.toTime(result.getInt(2)));
                        relations.get(position).setmId(result.getInt(3));
                        db.altpmRelationMidById(relations.get(position));
                        notifyDataSetChanged();
                        Log.d("demo", "1");
                    }
                    result.close();
                }
            } else {
                // A linked row only refreshes its duration from the store for display; nothing is
                // saved to the database.
                Cursor result = getContentResolver()
                        .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                new String[]{
                                        "title", "artist",
                                        "duration", "_id",
                                        "album", "_display_name",
                                        "_data"}, "_id=?",
                                new String[]{String.valueOf(playListDetails
                                        .get(position).getmId())}, null);
                if (result.moveToNext()) {
                    relations.get(position).setDuration(CommonTool.toTime(result.getInt(2)));
                }
                result.close();
            }
            tvMusicName.setText(playListDetails.get(position).getName());
            tvMusicSinger.setText(playListDetails.get(position).getArtist());
            // Shows the stored duration or the one just refreshed from the media store above.
            tvMusicTime.setText(playListDetails.get(position).getDuration());

            return convertView;
        }
    }

}
