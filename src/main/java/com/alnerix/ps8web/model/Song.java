/*
 * Holds one song's name, ids, artist, duration, creation time, path and album, all as strings,
 * with a getter and setter each. The empty constructor lets fields be filled one by one, and the
 * full constructor sets all eight at once.
 */
package com.alnerix.ps8web.model;

/**
 * 歌单中的一首歌；字段名即服务器的键（Gson）
 */
public class Song {
	private String name;
	private String spid;
	private String pid;
	private String artist;
	private String duration;
	private String createtime;
	private String path;
	private String album;

	/**
	 * Gson uses a no-argument constructor when one exists.
	 */
	public Song() {
	}

	/**
	 * All eight parameters are strings, so swapped arguments still compile; the order must match
	 * the declaration.
	 */
	public Song(String name, String spid, String pid, String artist, String duration, String createtime, String path,
			String album) {
		this.name = name;
		this.spid = spid;
		this.pid = pid;
		this.artist = artist;
		this.duration = duration;
		this.createtime = createtime;
		this.path = path;
		this.album = album;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSpid() {
		return spid;
	}
	public void setSpid(String spid) {
		this.spid = spid;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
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
	public String getCreatetime() {
		return createtime;
	}
	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getAlbum() {
		return album;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
}
