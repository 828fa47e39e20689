/*
 * Three hooks, success, failure and completion, each given an untyped result.
 */
package com.alnerix.ps8web.interfaces;

/**
 * 异步请求（HttpUtil、DownloadApi）的回调
 */
public interface ICallback {
	void successDo(Object result);

	void failDo(Object result);

	void completeDo(Object result);
}
