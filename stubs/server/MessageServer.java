// Stand-in for the message server, which can't be had here: holds the messages given to it (a
// POST with title and message) and answers a GET with all of them as [{"title","message"}].
// Alone: java ... server.MessageServer PORT
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class MessageServer extends StubServer {
	private final JsonArray messages = new JsonArray();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		new MessageServer().start(port);
		announce("Message server", port);
	}

	public synchronized void add(String title, String message) {
		JsonObject item = new JsonObject();
		item.addProperty("title", title);
		item.addProperty("message", message);
		messages.add(item);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		if (exchange.getRequestMethod().equals("POST")) {
			add(form.get("title"), form.get("message"));
		}
		String answer;
		synchronized (this) {
			answer = messages.toString();
		}
		respond(exchange, 200, answer.getBytes("UTF-8"));
	}
}
