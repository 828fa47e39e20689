/*
 * Holds one public constant, an application id string listed under the sharing section.
 */
package com.alnerix.ps8web.util;

public class Constants {
	
	/////////////////////////////////分享///////////////////////////////////////
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/////////////////////////////////分享///////////////////////////////////////
}
