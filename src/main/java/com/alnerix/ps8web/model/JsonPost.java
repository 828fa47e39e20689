/*
 * Holds a posted form as a string t, a form_uid string and a list of PlayList entries, each read
 * and written through a plain getter and setter.
 */
package com.alnerix.ps8web.model;

import java.util.List;

public class JsonPost {
	private String t;
	private String form_uid;
	private List<PlayList> form_playlist;

	
	public String getT() {
		return t;
	}
	public void setT(String t) {
		this.t = t;
	}
	public String getForm_uid() {
		return form_uid;
	}
	public void setForm_uid(String form_uid) {
		this.form_uid = form_uid;
	}
	public List<PlayList> getForm_playlist() {
		return form_playlist;
	}
	public void setForm_playlist(List<PlayList> form_playlist) {
		this.form_playlist = form_playlist;
	}
}
