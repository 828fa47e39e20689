/*
 * Holds one playlist: a uId number, playid, playname, createtime, a failure flag with its failure
 * time, and a list of Song items; toString turns the whole object into JSON.
 */
package com.alnerix.ps8web.model;

import com.google.gson.Gson;

import java.util.List;

public class PlayList {

	private int uId;
	private String playid;
	private boolean isFailAction;
	
	public boolean isFailAction() {
		return isFailAction;
	}
	public void setFailAction(boolean isFailAction) {
		this.isFailAction = isFailAction;
	}

	public String getFailInforTime() {
		return failInforTime;
	}
	public void setFailInforTime(String failInforTime) {
		this.failInforTime = failInforTime;
	}
	private String failInforTime;
	private String playname;
	private String createtime;
	private List<Song> playitem;
	
	public int getuId() {
		return uId;
	}
	public void setuId(int uId) {
		this.uId = uId;
	}
	public String getPlayid() {
		return playid;
	}
	public void setPlayid(String playid) {
		this.playid = playid;
	}
	public String getPlayname() {
		return playname;
	}
	public void setPlayname(String playname) {
		this.playname = playname;
	}
	public String getCreatetime() {
		return createtime;
	}
	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}
	public List<Song> getPlayitem() {
		return playitem;
	}
	public void setPlayitem(List<Song> playitem) {
		this.playitem = playitem;
	}
	
	/**
	 * Gson uses the field names, such as playid and isFailAction, as the JSON keys and includes
	 * the nested Song list, so the output grows with the playlist.
	 */
	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
}
