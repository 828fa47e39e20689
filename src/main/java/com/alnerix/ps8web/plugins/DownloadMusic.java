package com.alnerix.ps8web.plugins;

import android.os.Environment;
import android.util.Log;

import com.alnerix.ps8web.service.Async;
import com.alnerix.ps8web.util.CommMenu;
import com.alnerix.ps8web.util.Data;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadMusic extends CordovaPlugin {
	private Async asyncTask = null;
	private Map<String,Async> map = null;

	/**
	 * Plugin entry point.
	 * 
	 * @param param1 : pathUrl to download Url
	 * @param param2 : dirname to save dir
	 * @param param3 : filename to save file
	 * @param param4 : dataid to ui's track id
	 * @param param5 : spid to Sp's id
	 * @param param6 : pid to this track id
	 * @param param7 : downtype to this file type
	 * @param param8 : override to whether override this file
	 * @param param9 : loginflg to whether have permission to download
	 * @param callbackContext
	 */
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		boolean state = false;
		if ("downloadFile".equals(action)) {// 下载文件
			downloadUrl(data.getString(0), data.getString(1), data.getString(2),data.getString(3),data.getString(4),data.getString(5),data.getString(6),data.getString(7),data.getString(8),callbackContext);
			state = true;
		}
		return state;
	}

	/**
	 * download file to local disk.
	 * 
	 * @param filepath 
	 * @param dirName
	 * @param filename
	 * @param dataid
	 * @param spid
	 * @param pid
	 * @param downType
	 * @param override
	 * @param loginflg
	 */
	private void downloadUrl(String filepath, String dirName, String filename,String dataid ,String spid, String pid, String downType, String override, String loginflg, final CallbackContext callbackContext) {
		Log.d("DownLoad", "plug:" + filename);
		File dirs = new File(
				Environment.getExternalStorageDirectory().getPath() + "/" + dirName);
		if (!dirs.exists()) {
			dirs.mkdirs();
		}
		File file = new File(
				Environment.getExternalStorageDirectory().getPath() + "/" + dirName + "/" + filename);
		if (override.equals("false") && file.exists()) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("id", dataid);
				obj.put("statu", "exit");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			PluginResult result = new PluginResult(
					PluginResult.Status.OK, obj);
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
		} else {
			boolean islogin = true;
			if (loginflg.equals("false")) {
				islogin = false;
			}
			CommMenu.loginFlag = islogin;
			String albumName = null;
			if (dirName.split("/").length > 1) {
				albumName = dirName.split("/")[1];
			}
			// 开始下载文件
			startDownload(filepath, dataid, spid, pid, dirs, filename, downType,albumName,callbackContext);
		}
	}

	/**
	 * start dowload file
	 * 
	 * @param filepath
	 * @param dataid
	 * @param spid
	 * @param pid
	 * @param dirs
	 * @param filename
	 * @param downType
	 */
	private void startDownload(String filepath, String dataid, String spid, String pid, File dirs, final String filename, String downType, String albumName ,final CallbackContext callbackContext) {
		boolean isHas = false;
		int taskCount = Data.listTask.size();
		for(int i =0;i<taskCount;i++){
			Async startTask = Data.listTask.get(i).get(dataid);
			if(startTask!=null){
				isHas = true;
				break;
			}
		}
		Log.d("Music", "dir:" + dirs);
		if(!isHas){
			asyncTask = new Async(filepath, dirs, filename, downType,albumName,spid, pid, callbackContext);
			
			map = new Hashtable<String, Async>();
			map.put(dataid, asyncTask);
			Data.listTask.add(map);
			
			asyncTask.execute(dataid);
		}
	}
}
