// Stand-in for the update server, which can't be had here: serves the files of one folder (the
// version description, e.g. version.xml, and the APK it names) by their names. Alone:
// java ... server.UpdateServer PORT FOLDER
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UpdateServer extends StubServer {
	private final File folder;

	public UpdateServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		new UpdateServer(new File(args[1])).start(port);
		announce("Update server for " + args[1], port);
	}

	public void handle(HttpExchange exchange) throws IOException {
		File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
		if (file.isFile()) {
			respond(exchange, 200, read(new FileInputStream(file)));
		} else {
			respond(exchange, 404, new byte[0]);
		}
	}
}
