/*
 * Groups one music row's image view and its title, singer and info text views as public fields.
 */
package com.alnerix.ps8web.util;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * @描述 音乐图片,歌名的页面绑定
 */
public final class ViewHolder {
	public ImageView img;
	public TextView title;
	public TextView singer;
	public TextView info;
}
