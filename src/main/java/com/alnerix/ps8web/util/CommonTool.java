/*
 * Stateless helpers for the music screens: they format play time, read an MP3 comment tag, turn
 * stored playlists into adapter rows, escape search words, load album art, check installed
 * packages, build remote track addresses, encode share thumbnails and prune old cache files. The
 * only shared value is the album-art content address, and obtainPlayListFromLocation reads the
 * logged-in id from CommMenu.uid.
 */
package com.alnerix.ps8web.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.model.PlayList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

/**
 * @描述 公共工具
 */
public class CommonTool {

	private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

	/**
	 * 毫秒转化为“m:ss”的格式，例如 205000 为 "3:25"
	 */
	public static String toTime(int time) {
		// Integer division drops leftover milliseconds, so 59999 shows as 0:59, and minutes are
		// not wrapped into hours, so 3600000 gives 60:00.
		time /= 1000;
		return String.format("%d:%02d", time / 60, time % 60);
	}

	/**
	 * 读取mp3文件的ID3注释（"pid|spid"），没有则返回null
	 */
	public static String searchMp3Tag(String path) {
		// A missing file or unreadable tag is logged and gives null, the same result as a file
		// with no comment.
		try {
			MusicMetadataSet srcSet = new MyID3().read(new File(path));
			if (srcSet != null) {
				return srcSet.getSimplified().getComment();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 歌单列表：先是登录用户的歌单，再是本地歌单
	 */
	public static List<HashMap<String, Object>> obtainPlayListFromLocation(DBUtil db) {
		List<PlayList> all = new ArrayList<PlayList>();
		if (CommMenu.uid != null) {
			all.addAll(db.getAllPlayListByUid(Integer.valueOf(CommMenu.uid)));
		}
		all.addAll(db.getLocalPlayList());
		List<HashMap<String, Object>> playLists = new ArrayList<HashMap<String, Object>>();
		for (PlayList playList : all) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("playListId", playList.getPlayid());
			map.put("palyListName", playList.getPlayname());
			map.put("playItem", playList.getPlayitem());
			playLists.add(map);
		}
		return playLists;
	}

	/**
	 * 转义搜索词中的单引号，用于拼接的 LIKE 条件
	 */
	public static String sqliteEscape(String keyWord) {
		// Doubling a quote keeps it literal inside a single-quoted SQL string, e.g. rock'n becomes
		// rock''n; % and _ are left alone and still act as LIKE wildcards.
		return keyWord.replace("'", "''");
	}

	/**
	 * 专辑图片；没有时 allowDefault 为真则返回默认图片，否则返回null
	 */
	public static Bitmap getArtwork(Context context, int albumId, boolean allowDefault, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize shrinks by the given factor, e.g. 2 decodes 500x500 art as 250x250; the
		// same options apply to the default image below.
		options.inSampleSize = sampleSize;
		Bitmap bm = null;
		try {
			InputStream in = context.getContentResolver().openInputStream(
					ContentUris.withAppendedId(ALBUM_ART_URI, albumId));
			bm = BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (Exception e) {
			// 没有专辑图片
		}
		if (bm == null && allowDefault) {
			bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.album, options);
		}
		return bm;
	}

	/**
	 * 判断是否安装了某个应用
	 */
	public static boolean checkApkExist(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Builds the remote URL of a track clip ("track") or full download ("download") from its
	 * stored path.
	 */
	public static String dealMusicUrl(String fileName, String type) {
		String url = "";
		String baseUrl = "http://api.media.example/mediacontent/";
		// Three cases: a full http address is used as is, a relative path with a slash goes under
		// the base address, and a bare name is split into folder parts. If type is neither value,
		// only the address built so far is returned.
		if (fileName.indexOf("http://")!=-1){
			url += fileName;
		}else if (fileName.indexOf("http://")==-1&&fileName.indexOf("/")!=-1){
			url += baseUrl;
			// The path must contain a "."; e.g. "a/b/song.wav" with "download" gives base +
			// "a/b/song.mp3".
			String s = fileName.substring(0,fileName.lastIndexOf("."));
			if (type=="track"){
				url += s + "_CLIP.mp3";
			}else if (type=="download"){
				url += s + ".mp3";
			}
		}else{
			// The name must contain "_" and have at least six characters before it. E.g.
			// "1234567_01" gives folders "123456/1234567/" and then "1234567_01.mp3" for a
			// download.
			String no = fileName.substring(0,fileName.indexOf("_"));
			url += baseUrl;
			url += "theorchard/";
			url += no.substring(0,6);
			url += ("/"+ no);
			if (type=="track"){
				url += ("/" + fileName + "_CLIP.mp3");
			}else if (type=="download"){
				url += ("/" + fileName + ".mp3");
			}
		}
		return url;
	}

	/**
	 * 图片转为PNG字节（分享的缩略图）
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality value; the bitmap can be recycled afterwards
		// because output already holds the bytes.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/**
	 * 清除文件缓存
	 *
	 * @param dir      目录
	 * @param numDays  当前系统时间
	 * @return 成功清除的文件数
	 */
	public static int clearCacheFolder(File dir, long numDays) {
		int deletedFiles = 0;
		// numDays is a cut-off time in milliseconds, and anything modified before it is deleted.
		// For example, passing System.currentTimeMillis() removes everything older than now.
		if (dir != null && dir.isDirectory()) {
			// If listFiles returns null, the loop throws; the exception is logged and the count
			// gathered so far is still returned.
			try {
				for (File child : dir.listFiles()) {
					// 递归删除目录中的子目录下
					if (child.isDirectory()) {
						// Children are cleared first so that an emptied old folder can be deleted
						// just below; a folder that still holds files fails delete and is not
						// counted.
						deletedFiles += clearCacheFolder(child, numDays);
					}
					// 删除相应的缓存多余的文件
					if (child.lastModified() < numDays) {
						if (child.delete())
							deletedFiles++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deletedFiles;
	}
}
