/*
 * A stand-in for the SDK's backend (CkGlobalSetting.DEFAULT_SERVER_ADDRESS), not the real one:
 * a small HTTP server on 127.0.0.1 for the tests and the example. It takes the form posts of
 * CkSdkHttpClient (field "command" plus the command's fields) and answers JSON made from what it
 * is sent. Alone: java -cp <classes> server.SdkBackend [port [sdkType]] prints its address.
 */
package server;

import com.garlelia.CkGlobalSetting;
import com.garlelia.payment.PaymentSdkType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class SdkBackend {

	/** One request received: its command and its decoded form fields ("command" included). */
	public static class Post {
		public final int command;
		public final Map<String, String> body;

		Post(int command, Map<String, String> body) {
			this.command = command;
			this.body = body;
		}

		@Override
		public String toString() {
			return command + " " + body;
		}
	}

	private final int sdkType;
	private final int port;
	private final AtomicInteger payIds = new AtomicInteger();
	private final List<Post> posts = new ArrayList<Post>();
	private HttpServer server;

	/** Hands out sdkType to COMMAND_GET_SDK; listens on a free port. */
	public SdkBackend(int sdkType) {
		this(sdkType, 0);
	}

	public SdkBackend(int sdkType, int port) {
		this.sdkType = sdkType;
		this.port = port;
	}

	/** Starts the server and returns its address, the value for the "ck.server.address" property. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] out = answer(exchange.getRequestBody().readAllBytes()).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, out.length);
				OutputStream os = exchange.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Every request received so far, oldest first. */
	public synchronized List<Post> getPosts() {
		return new ArrayList<Post>(posts);
	}

	private String answer(byte[] raw) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(raw, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String cmd = form.get("command");
		int command = cmd == null ? -1 : Integer.parseInt(cmd);
		synchronized (this) {
			posts.add(new Post(command, form));
		}
		switch (command) {
		case CkGlobalSetting.COMMAND_GET_SDK:
			return "{\"sdk_type\": " + sdkType + "}";
		case CkGlobalSetting.COMMAND_GET_PAY_ID:
			return "{\"payid\": \"PAY" + payIds.incrementAndGet() + "\"}";
		case CkGlobalSetting.COMMAND_GET_PAY_RESULT:
			return "{\"payid\": 0}";	// not paid
		case CkGlobalSetting.COMMAND_POST_UID:
			String info = String.valueOf(form.get("json"));
			return "{\"uid\": \"" + UUID.nameUUIDFromBytes(info.getBytes(StandardCharsets.UTF_8)) + "\"}";
		default:
			return "{\"result\": 0}";
		}
	}

	/** Arguments: [port [sdkType]], by default a free port and PaymentSdkType.MM_TYPE. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		int type = args.length > 1 ? Integer.parseInt(args[1]) : PaymentSdkType.MM_TYPE;
		System.out.println(new SdkBackend(type, port).start());
	}
}
