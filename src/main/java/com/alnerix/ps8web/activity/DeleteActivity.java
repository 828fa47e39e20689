/*
 * Shows the device's audio files whose path contains "PaiShouBa" and whose duration is positive,
 * each row with a checkbox, and deletes the chosen ones from storage. Checking a row adds its path
 * to temp through occlistener, which finds the row by the checkbox id that getView sets to the row
 * position. The delete_all box and the first menu item switch allSelect instead. Confirming the
 * delete dialog removes either every listed path in data or just those in temp, asks the media
 * scanner to rescan each path, and then reopens DownloadActivity, which back navigation also
 * returns to.
 */
package com.alnerix.ps8web.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.util.ExitApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeleteActivity extends Activity {
	/**
	 * These three arrays are sized to the full cursor count in getPlaylistMusic, but only the
	 * first slots are filled, one per kept row, in the same order as tracks.
	 */
	private String[] _artists;
	private int[] _ids;
	private String[] _titles;
	private ContentResolver resolver;
	private ListView playlistDetail;
	private CheckBox delete_all;
	/**
	 * temp holds the paths of checked rows. data holds every listed path and is only used when
	 * allSelect is true.
	 */
	private List<String> temp = new ArrayList<String>();
	private List<String> data = new ArrayList<String>();
	private boolean allSelect = false;
	/**
	 * Holds one map per listed row, with keys "id", "singer", "name" and "url"; the list position
	 * equals the row position and the checkbox id.
	 */
	private List<HashMap<String, Object>> tracks = new ArrayList<HashMap<String, Object>>();
	public TrackAdapter trackAdapter = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete);
		// 往销毁队列中添加一个当前的activity
		ExitApplication.getInstance().addActivity(this, "DeleteActivity");

		delete_all = (CheckBox) findViewById(R.id.delete_all);
		// The same listener serves this box and every row box, and tells them apart by view id; it
		// is registered before content() builds the list.
		delete_all.setOnCheckedChangeListener(occlistener);
		content();
	}

	/**
	 * The redraw is required because getView reads allSelect to set each row's checkbox.
	 * Clearing the selection also empties temp, which the rows then show.
	 */
	private void selectall(boolean flag) {
		allSelect = flag;
		if (!flag) {
			temp.clear();
		}
		trackAdapter.notifyDataSetChanged(); // 一定要调用
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 1 selects all and item 2 asks to delete; onOptionsItemSelected dispatches on these
		// ids.
		menu.add(0, 1, 1, getString(R.string.all)).setIcon(
				android.R.drawable.checkbox_off_background);
		menu.add(0, 2, 2, getString(R.string.delete)).setIcon(
				android.R.drawable.ic_menu_delete);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 点击后退按钮
	 */
	public void onBackPressed() {
		// Starts DownloadActivity before super.onBackPressed finishes this one, so back leads to
		// the download list, with no transition animation on either step.
		Intent intent = new Intent(DeleteActivity.this,
				DownloadActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
		super.onBackPressed();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// The icon switches to the checked box. Checking delete_all fires occlistener, which
			// already calls selectall(true), so the direct call that follows repeats it; if the
			// box was already checked no event fires, and the direct call does the work.
			item.setIcon(android.R.drawable.checkbox_on_background);
			delete_all.setChecked(true);
			selectall(true);
			break;
		case 2:
			// The dialog opens only when temp holds a path. Under select-all, temp is filled as
			// rows are redrawn with their boxes checked, and the positive button then deletes from
			// data rather than temp.
			if (!temp.isEmpty()) {
				new AlertDialog.Builder(DeleteActivity.this)
						.setTitle(R.string.delete)// 标题
						.setMessage(R.string.deleteTip)// 内容
						// 确定按钮
						.setPositiveButton(R.string.dialogconfirm, dialog)
						// 取消按钮
						.setNegativeButton(R.string.cancel, dialog).show();
			}
			break;
		}
		return true;
	}

	/**
	 * 递归删除文件和文件夹
	 * 
	 * @param file要删除的根目录
	 */
	private void deleteFile(File file) {
		// Directory contents are deleted first because File.delete removes a directory only when
		// it is empty; a path that no longer exists is skipped.
		if (file.exists()) {// 判断文件是否存在
			if (file.isFile()) {// 判断是否是文件
				file.delete();// 删除文件
			} else if (file.isDirectory()) {// 否则如果它是一个目录
				File[] files = file.listFiles();// 声明目录下所有的文件 files[];
				for (int i = 0; i < files.length; i++) {// 遍历目录下所有的文件
					deleteFile(files[i]);// 把每个文件用这个方法进行迭代
				}
				file.delete();// 删除文件夹
			}
		}
	}

	/**
	 * Both dialog buttons share this listener; only the positive button acts, and cancel just lets
	 * the dialog close.
	 */
	private DialogInterface.OnClickListener dialog = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == AlertDialog.BUTTON_POSITIVE) {
				// allSelect picks data, the full list built by getPlaylistMusic, over the checked
				// subset in temp.
				if (allSelect) {
					for (int i = 0; i < data.size(); i++) {
						File file = new File(data.get(i));
						deleteFile(file);
						sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								Uri.parse("file://" + data.get(i))));
					}
				} else {
					for (int i = 0; i < temp.size(); i++) {
						File file = new File(temp.get(i));
						deleteFile(file);
						sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								Uri.parse("file://" + temp.get(i))));

					}
				}
				// After 800 ms on a new thread, this activity finishes and DownloadActivity
				// starts, which rebuilds its list from MediaStore in its own onCreate.
				new Thread(new Runnable() {

					public void run() {
						try {
							Thread.sleep(800);
							finish();
							Intent intent = new Intent(DeleteActivity.this,
									DownloadActivity.class);
							startActivity(intent);
							overridePendingTransition(0, 0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
				}).start();
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener occlistener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			int id = buttonView.getId();
			// Any id other than delete_all belongs to a row box whose id is its row position, so
			// tracks.get(id) is that row.
			if (id == R.id.delete_all) {// 全选按钮
				selectall(isChecked);
			} else {
				if (isChecked) {
					temp.add(tracks.get(buttonView.getId()).get("url")
							.toString());
				} else {
					// Removal is by an equal path string and takes out its first occurrence in
					// temp.
					temp.remove(tracks.get(buttonView.getId()).get("url")
							.toString());
				}
			}
		}
	};

	private void content() {
		resolver = this.getContentResolver();
		playlistDetail = (ListView) findViewById(R.id.listAllMusic);
		getPlaylistMusic();// 获取PaiShouBa的音乐
		trackAdapter = new TrackAdapter(this, tracks);
		if (tracks != null) {
			playlistDetail.setAdapter(trackAdapter);
		}
	}

	/**
	 * Reads every external audio row with all columns and filters in Java: a row is kept only if
	 * its duration is positive and its DATA path contains "PaiShouBa" anywhere in the path.
	 */
	private void getPlaylistMusic() {
		int count = 0;
		Cursor result = resolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
				null);
		if (result != null) {
			count = result.getCount();
		}

		_artists = new String[count];
		_ids = new int[count];
		_titles = new String[count];

		int index = 0;
		// 遍历查找符合要求的文件
		while (result != null && result.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String filePath = result.getString(result
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
			int duration = result.getInt(result
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
			// 只保留PaiShouBa目录下有时长的音乐
			if (duration > 0 && filePath.contains("PaiShouBa")) {
				map.put("id", result.getInt(result
						.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
				_ids[index] = result.getInt(result
						.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

				map.put("singer", result.getString(result
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
				_artists[index] = result.getString(result
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

				_titles[index] = result.getString(result
						.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));

				map.put("name", result.getString(result
						.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
				// data gets every kept path, so under select-all the delete also covers rows that
				// were never drawn or checked.
				data.add(filePath);
				map.put("url", filePath);
				tracks.add(map);
				index++;
			}
		}
		if (result != null) {
			result.close();
		}
	}

	/**
	 * Hours are dropped: 3,725,000 ms gives 3725 s, which is 62 minutes and 5 seconds, and minute
	 * %= 60 turns that into "02:05".
	 */
	public String toTime(int time) {
		time /= 1000;// 时分秒
		int minute = time / 60;// 分
		int second = time % 60;
		minute %= 60;
		return String.format("%02d:%02d", minute, second);// 分秒
	}

	/**
	 * Adapter over the activity's tracks list; every row's checkbox reports to the activity's
	 * occlistener.
	 */
	private class TrackAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<HashMap<String, Object>> tracks;

		public TrackAdapter(Context context,
				List<HashMap<String, Object>> tracks) {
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
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row gets a checkbox made in code and appended to delete_layout, right-aligned
			// with weight 0.5. A recycled row keeps the box stored in its holder, so a row never
			// gets a second box.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.delet_item, null);
				CheckBox chb = new CheckBox(DeleteActivity.this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.RIGHT;
				params.weight = 0.5f;
				chb.setLayoutParams(params);
				LinearLayout deleteLayout = (LinearLayout) convertView
						.findViewById(R.id.delete_layout);
				deleteLayout.addView(chb);
				holder.tvMusicName = (TextView) convertView
						.findViewById(R.id.tv_musiclistName);
				holder.tvMusicSinger = (TextView) convertView
						.findViewById(R.id.tv_musiclistSinger);
				holder.cb = chb;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvMusicName.setText(tracks.get(position).get("name")
					.toString());
			holder.tvMusicSinger.setText(tracks.get(position).get("singer")
					.toString());
			// The id is set again on each bind, so a recycled box points at its current row, which
			// occlistener uses to look up the path.
			holder.cb.setId(position);
			holder.cb.setOnCheckedChangeListener(occlistener);
			// Under select-all the listener is attached before setChecked, so this call itself
			// fires occlistener whenever the state changes, and temp is updated as rows are drawn.
			// Otherwise a recycled box shows whether this row's path is in temp, with the listener
			// off, so drawing leaves temp as it is.
			if (allSelect) {
				holder.cb.setChecked(true);
			} else {
				holder.cb.setOnCheckedChangeListener(null);
				holder.cb.setChecked(temp.contains(tracks.get(position).get("url")));
				holder.cb.setOnCheckedChangeListener(occlistener);
			}
			return convertView;
		}

		class ViewHolder {
			public CheckBox cb;
			public TextView tvMusicName;
			public TextView tvMusicSinger;
		}
	}
}
