// Stand-in for the playlist server (HttpUtil's address), which can't be had here.
// t=setUserPlayList stores form_playlist for form_uid; t=getUserPlayList answers that user's lists
// as {"err_code":"0","data":{"playList":[{"playid","playname","playitem":[songs]}]}}, every song
// with all its keys, wrapped in "cb(" and ")" as the app expects. Alone:
// java ... server.PlaylistServer PORT
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlaylistServer extends StubServer {
	private static final String[] SONG_KEYS = { "name", "spid", "pid", "artist", "duration", "createtime", "path",
			"album" };
	private final Map<String, JsonArray> lists = new ConcurrentHashMap<String, JsonArray>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		new PlaylistServer().start(port);
		announce("Playlist server", port);
	}

	/** The lists the server holds for a user, as last stored. */
	public JsonArray playLists(String uid) {
		JsonArray stored = lists.get(uid);
		return stored == null ? new JsonArray() : stored;
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		JsonObject answer = new JsonObject();
		String uid = form.get("form_uid");
		if ("setUserPlayList".equals(form.get("t")) && uid != null && form.get("form_playlist") != null) {
			lists.put(uid, JsonParser.parseString(form.get("form_playlist")).getAsJsonArray());
			answer.addProperty("err_code", "0");
		} else if ("getUserPlayList".equals(form.get("t")) && uid != null) {
			JsonArray playList = new JsonArray();
			for (JsonElement stored : playLists(uid)) {
				JsonObject list = stored.getAsJsonObject();
				JsonObject out = new JsonObject();
				out.add("playid", list.get("playid"));
				out.add("playname", list.get("playname"));
				JsonArray items = new JsonArray();
				JsonArray songs = list.has("playitem") ? list.getAsJsonArray("playitem") : new JsonArray();
				for (JsonElement song : songs) {
					JsonObject item = new JsonObject();
					for (String key : SONG_KEYS) {
						JsonElement value = song.getAsJsonObject().get(key);
						item.add(key, value == null ? JsonNull.INSTANCE : value);
					}
					items.add(item);
				}
				out.add("playitem", items);
				playList.add(out);
			}
			JsonObject data = new JsonObject();
			data.add("playList", playList);
			answer.addProperty("err_code", "0");
			answer.add("data", data);
		} else {
			answer.addProperty("err_code", "1");
		}
		respond(exchange, 200, ("cb(" + answer + ")").getBytes("UTF-8"));
	}
}
