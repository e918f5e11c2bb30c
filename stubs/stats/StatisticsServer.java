// Stand-in for the ad statistics server, which can't be had: a plain HTTP server on this
// machine's loopback that takes the form Statistics posts (appId, adType, type), keeps a count
// for each appId, adType and type, prints each one with its count and answers with that count.
package stats;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatisticsServer {
	/** The port Statistics.STATISTICS_URL points at by default; 0 takes a free one. */
	public static int PORT = Integer.getInteger("statistics.port", 18088);

	private final Map<String, Integer> counts = new ConcurrentHashMap<>();
	private final HttpServer server;

	public StatisticsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/statistics", exchange -> {
			Map<String, String> form = new HashMap<>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			int count = counts.merge(form.get("appId") + "," + form.get("adType") + "," + form.get("type"), 1, Integer::sum);
			System.out.println("statistics server: appId=" + form.get("appId") + " adType=" + form.get("adType")
					+ " type=" + form.get("type") + " count=" + count);
			byte[] answer = String.valueOf(count).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public int count(String appId, String adType, String type) {
		return counts.getOrDefault(appId + "," + adType + "," + type, 0);
	}

	public void stop() {
		server.stop(1);
	}
}
