/*
 * Shows a titled list dialog and reports the tapped item's index through OnAlertSelectId; the
 * optional cancel button only closes the dialog.
 */
package com.alnerix.ps8web.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * @描述 选项列表对话框
 */
public class CommonAlert {

	/**
	 * Callback for showAlert: whichButton is the zero-based index into the items array that was
	 * shown.
	 */
	public interface OnAlertSelectId {
		void onClick(int whichButton);
	}

	/**
	 * 显示 items 的列表，选中一项时以其下标调用 alertDo；exit 不为null时是取消按钮的文字
	 */
	public static Dialog showAlert(Context context, String title, String[] items, String exit,
			final OnAlertSelectId alertDo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDo.onClick(which);
					}
				});
		if (exit != null) {
			builder.setNegativeButton(exit, null);
		}
		return builder.show();
	}
}
