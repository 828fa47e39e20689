package com.alnerix.ps8web.plugins;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.alnerix.ps8web.service.Async;
import com.alnerix.ps8web.util.Data;
import com.alnerix.ps8web.util.ExitApplication;

import java.io.File;
import java.util.Set;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManager extends CordovaPlugin {

	/**
	 * Plugin entry point.
	 * 
	 * @param param1 : dirname to save dir
	 * @param param2 : filename to save file
	 * @param param3 : dataid to ui's track id
	 * @param param4 : filetype to operate type(0 to delete file,1 to delete
	 *               download queue,2 to delete all queue)
	 * @param param5 : album to album dir of the file
	 * @param param6 : loginflg to whether have permission to download
	 * @param callbackContext
	 */
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		boolean state = false;
		if ("fileManager".equals(action)) {// 下载文件
			dowloadFileManager(data.getString(0), data.getString(1),data.getString(2), 
					data.getString(3), data.getString(4), data.getString(5), callbackContext);
			state = true;
		}
		return state;
	}

	/**
	 * 文件管理
	 * 
	 * @param dirName
	 * @param filename
	 * @param dataid
	 * @param filetype
	 * @param album
	 * @param loginflg
	 */
	private void dowloadFileManager(String dirName, String filename, String dataid, String filetype, String album,
			String loginflg, final CallbackContext callbackContext) {
		// delete operation
		if (Integer.parseInt(filetype) == 0) {
			deleteFile(dirName, filename, album ,callbackContext);
		} else if (Integer.parseInt(filetype) == 1) {
			deleteDownload(dirName, filename, dataid, callbackContext);
		} else if (Integer.parseInt(filetype) == 2) {
			deleteAllDownload(dirName, callbackContext);
		}
	}

	/**
	 * delete download queue
	 * 
	 * @param dirName
	 * @param filename
	 * @param dataid
	 */
	private void deleteDownload(String dirName, String filename, String dataid,
			final CallbackContext callbackContext) {
		File dirs = new File(Environment.getExternalStorageDirectory().getPath() + "/" + dirName);
		int taskCount = Data.listTask.size();
		for (int i = 0; i < taskCount; i++) {
			Async cancleTask = Data.listTask.get(i).get(dataid);
			if (cancleTask != null) {
				cancleTask.cancel(true);
				Log.d("MusicServer", "remove sucess:" + i + "," + dataid);
				Data.listTask.remove(i);
				JSONObject obj = new JSONObject();
				try {
					obj.put("id", dataid);
					obj.put("statu", "delete");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
				result.setKeepCallback(true);
				callbackContext.sendPluginResult(result);
				// 没有下载完的文件删除
				if (dirs.exists()) {
					File file = new File(
							Environment.getExternalStorageDirectory().getPath() + "/" + dirName + "/"+cancleTask.albumName+"/" + filename);
					if (file.exists()) {
						file.delete();
					}
				}
				break;
			}
		}
	}

	/**
	 * delete download all queue
	 * 
	 * @param dirName
	 */
	private void deleteAllDownload(String dirName, final CallbackContext callbackContext) {
		File dirs = new File(Environment.getExternalStorageDirectory().getPath() + "/" + dirName);
		int j = Data.listTask.size();
		Log.d("MusicServer", "taskCount:" + j);

		for (int i = 0; i < j; i++) {
			Set<String> set = Data.listTask.get(0).keySet();
			String t = set.toString().substring(1, (set.toString().length() - 1));

			Async cancleTask = Data.listTask.get(0).get(t);
			if (cancleTask != null) {
				cancleTask.cancel(true);
				Data.listTask.remove(0);
				// 没有下载完的文件删除
				if (dirs.exists()) {
					File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + dirName + "/"+cancleTask.albumName+"/" + cancleTask.fileName);
					if (file.exists()) {
						file.delete();
					}
				}
			}
		}
		if (Data.listTask != null && Data.listTask.size() == 0) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("result", "success");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
		}
	}

	/**
	 * delete single file
	 * 
	 * @param dirName
	 * @param filename
	 */
	private void deleteFile(String dirName, String filename ,String album, final CallbackContext callbackContext) {
		boolean flg = true;
		File dirs = new File(Environment.getExternalStorageDirectory().getPath() + "/" + dirName);
		// delete file
		if (dirs.exists()) {
			File file = new File(
					Environment.getExternalStorageDirectory().getPath() + "/" + dirName + "/" +album+"/"+filename);
			if (file.exists()) {
				flg = file.delete();
				// delete file success, let the media scanner rescan it
				if (flg) {
					ExitApplication.getInstance().getPhonegap().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + dirs.getPath() + "/"+album+"/" +filename)));
				}
			}
		}
		JSONObject obj = new JSONObject();
		try {
			obj.put("name", filename);
			obj.put("state", flg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
		callbackContext.sendPluginResult(result);
	}
}
