// Stand-in for the chat SDK (not served): the API it makes keeps every request it is sent, in
// order, in sent, instead of handing it to the chat app.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
	public static final List<SendMessageToWX.Req> sent = java.util.Collections.synchronizedList(new ArrayList<SendMessageToWX.Req>());

	public static IWXAPI createWXAPI(Context context, final String appId) {
		return new IWXAPI() {
			private String registered;

			public boolean registerApp(String id) {
				registered = id;
				return appId.equals(id);
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				if (registered == null) {
					return false;
				}
				sent.add(req);
				return true;
			}
		};
	}
}
