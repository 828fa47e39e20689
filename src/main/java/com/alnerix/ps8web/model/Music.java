/*
 * Pairs a media id with a start time; MusicService fills it with the player position in
 * milliseconds to save where a track stopped.
 */
package com.alnerix.ps8web.model;

/**
 * 一首歌上次停止的位置（music表）
 */
public class Music {
	private int mediaId;
	private long startTime;

	public int getMediaId() {
		return mediaId;
	}
	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
}
