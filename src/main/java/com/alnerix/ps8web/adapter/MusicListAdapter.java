/*
 * Binds a track cursor supplied by the caller to musiclist_item rows. Column 0 is read as the
 * title, column 1 as a duration formatted by CommonTool.toTime, and column 2 as the artist. One
 * row can be marked as playing: setItemIcon stores its position in pos, and getView gives that row
 * the isplaying image and every other row the albums image. The cursor is repositioned for each
 * row drawn.
 */
package com.alnerix.ps8web.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.util.CommonTool;
import com.alnerix.ps8web.util.ViewHolder;

import java.io.File;

import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class MusicListAdapter extends BaseAdapter{

	private Cursor myCur;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * -1 matches no position, so no row is marked until setItemIcon is called.
	 */
	private int pos = -1;
	
	public MusicListAdapter (Context c, Cursor cur){
		context = c;
		myCur = cur;
		inflater = LayoutInflater.from(c);
	}
	
	@Override
	public int getCount() {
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
			convertView = inflater.inflate(R.layout.musiclist_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.tv_musiclistName);
			holder.singer = (TextView) convertView.findViewById(R.id.tv_musiclistSinger);
			holder.info = (TextView) convertView.findViewById(R.id.tv_muslicListTime);
			holder.img = (ImageView) convertView.findViewById(R.id.iv_musiclistImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		myCur.moveToPosition(position);
		
		holder.title.setText(myCur.getString(0).trim());
		String singer = myCur.getString(2).trim();
		// The media store's "<unknown>" artist is replaced by a localized string; the title is
		// always shown as read, trimmed.
		if (singer.equals("<unknown>")) {
			holder.singer.setText(context.getString(R.string.unknownartist));
		} else {
			holder.singer.setText(singer);
		}

		holder.info.setText(CommonTool.toTime(myCur.getInt(1)));
		// Both branches set the image, so a recycled view that showed the playing icon gets reset.
		// For example, after setItemIcon(3) only the row at position 3 shows isplaying.
		if(position == pos){
			holder.img.setImageResource(R.drawable.isplaying);
		}else{
			holder.img.setImageResource(R.drawable.albums);
		}

		return convertView;
	}
	
	
	// Reads the ID3 comment of the given file; null if it cannot be read
	private String  updateMp3Tag(String fileName){
		File src = new File("mnt/sdcard/PaiShouBa/Lust Lust Lust (Bonus Track Version)/"+fileName);
	    String tempStr = null;
		try {
			MyID3 myID3 = new MyID3();
	        MusicMetadataSet srcSet = myID3.read(src);
	        // When MyID3.read yields null, or any exception is thrown and printed, tempStr stays
	        // null.
	        if(srcSet != null){
	        	IMusicMetadata metadata = srcSet.getSimplified();
	        	Log.d("Music", fileName+",comment:"+metadata.getComment());
	        	tempStr  = metadata.getComment();
	        }else{
	        	Log.d("Music", "NULL");
	        }
	        
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return tempStr;
	}
	
	/**
	 * Only stores the position; rows already on screen change once the list redraws them, for
	 * example after notifyDataSetChanged.
	 */
	public void setItemIcon(int position) { 
		pos = position;
	} 
	
}
