/*
 * Plain holder for one play list and track relation, with a getter and setter per field. toString
 * serialises the whole object to JSON with Gson.
 */
package com.alnerix.ps8web.model;

import com.google.gson.Gson;

/**
 * 歌单与歌曲的关系（pmRelation表）
 */
public class PMRelation {
	/**
	 * Starts at -1; the other fields start at null, 0 or false.
	 */
	private int mId = -1;
	/**
	 * pId and pid are separate fields that differ only in case, and Gson writes them as two keys,
	 * "pId" and "pid".
	 */
	private String pId;
	private int type;
	private String name;
	private String artist;
	private String duration;
	private String pid;
	private String spid;
	private String album;
	private String path;
	private String failInforTime;
	private boolean failAction;

	public int getmId() {
		return mId;
	}
	public void setmId(int mId) {
		this.mId = mId;
	}
	public String getpId() {
		return pId;
	}
	public void setpId(String pId) {
		this.pId = pId;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getArtist() {
		return artist;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getSpid() {
		return spid;
	}
	public void setSpid(String spid) {
		this.spid = spid;
	}
	public String getAlbum() {
		return album;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getFailInforTime() {
		return failInforTime;
	}
	public void setFailInforTime(String failInforTime) {
		this.failInforTime = failInforTime;
	}
	public boolean isFailAction() {
		return failAction;
	}
	public void setFailAction(boolean failAction) {
		this.failAction = failAction;
	}

	@Override
	public String toString() {
		// A new Gson on each call; with Gson's defaults, null fields are left out of the JSON.
		return new Gson().toJson(this);
	}
}
