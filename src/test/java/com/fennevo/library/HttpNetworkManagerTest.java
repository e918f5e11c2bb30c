/*
 * Tests each HttpNetworkManager call against an in-process HTTP server on the loopback that echoes
 * requests and serves byte runs of a chosen length. Asynchronous answers arrive on the main
 * looper, so await idles it until a Recorder gets its result; postNoneThread is checked without
 * waiting. The tests also pin how the form is encoded, how a file size is cut to whole MiB and
 * which error codes reach the listener.
 */
package com.fennevo.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fennevo.library.HttpNetworkManager.HttpNetworkListener;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpNetworkManagerTest {
	static HttpServer server;
	static String base;

	/** Records what a listener is told; progress in the order it came. */
	static class Recorder implements HttpNetworkListener, HttpNetworkManager.HttpFileDownLoadListener {
		/**
		 * Null until the listener answers, which is what await polls; errors are folded into the
		 * same string as "error " plus the code.
		 */
		String result;
		List<Integer> progress = new ArrayList<>();
		public void onComplete(String response) { result = response; }
		public void onError(int code) { result = "error " + code; }
		public void onProgress(int percent) { progress.add(percent); }
	}

	/** /echo answers "METHOD query-or-body"; /bytes?N serves N bytes; anything else is 404. */
	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A thread pool rather than the default executor lets two requests be served at once, as
		// errorsReachTheListener sends them together.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			byte[] answer;
			if (path.startsWith("/echo")) {
				String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				// GET carries the pairs in the query and POST in the body, so whichever is present
				// is echoed after the method.
				answer = (exchange.getRequestMethod() + " " + (query != null ? query : body)).getBytes("UTF-8");
			} else if (path.equals("/bytes")) {
				answer = bytes(Integer.parseInt(query));
			} else {
				// A 404 with length -1 sends no body; the download test uses it to force an error.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			} catch (java.io.IOException ignored) {
				// getFileSize reads the length only and hangs up.
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	static byte[] bytes(int n) {
		byte[] data = new byte[n];
		// Each byte is i * 7 cut to a byte, so a shifted or repeated block would not match: byte
		// 37 is 259, stored as 3.
		for (int i = 0; i < n; i++) data[i] = (byte) (i * 7);
		return data;
	}

	static List<NameValuePair> pairs() {
		// The second value holds a space and an ampersand, so the echoes show whether a request
		// encodes them.
		return Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", "x y&z"));
	}

	/** Runs the main looper, where onPostExecute lands, until the listener has its answer. */
	static void await(Recorder recorder) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (recorder.result == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void getExecuteSendsTheQueryAndDecodesTheBody() throws Exception {
		Recorder recorder = new Recorder();
		HttpNetworkManager.getExecute(base + "/echo/get", pairs(), recorder);
		await(recorder);
		// GET sends the value raw ("x y&z"), and the reply ends in a newline that the server never
		// sent, so the manager adds it.
		assertEquals("GET a=1&b=x y&z\n", recorder.result);
	}

	@Test
	public void postExecuteSendsTheFormAndKeepsTheBody() throws Exception {
		Recorder recorder = new Recorder();
		HttpNetworkManager.postExecute(base + "/echo/post", pairs(), recorder);
		await(recorder);
		// POST form-encodes the pairs, the space becoming + and the ampersand %26.
		assertEquals("POST a=1&b=x+y%26z\n", recorder.result);
	}

	@Test
	public void postNoneThreadAnswersBeforeItReturns() {
		Recorder recorder = new Recorder();
		HttpNetworkManager.postNoneThread(base + "/echo/blocking", pairs(), recorder);
		// No looper idling: the listener has its answer when the call returns, and the body goes
		// unencoded, unlike postExecute.
		assertEquals("POST a=1&b=x y&z\n", recorder.result);
	}

	@Test
	public void getFileDownloadWritesTheFileWithProgress() throws Exception {
		File file = File.createTempFile("download", ".bin");
		Recorder recorder = new Recorder();
		HttpNetworkManager.getFileDownload(base + "/bytes?3000", file.getPath(), recorder);
		await(recorder);
		// A finished download reports "0" through onComplete, and the last progress value is 100.
		assertEquals("0", recorder.result);
		assertArrayEquals(bytes(3000), Files.readAllBytes(file.toPath()));
		assertEquals(100, (int) recorder.progress.get(recorder.progress.size() - 1));
	}

	@Test
	public void getFileSizeGivesWholeMiB() throws Exception {
		Recorder recorder = new Recorder();
		// 5767168 bytes is 5.5 MiB (5 × 1048576 = 5242880, plus 524288); the result "5" shows the
		// size is cut down to whole MiB, not rounded.
		HttpNetworkManager.getFileSize(base + "/bytes?5767168", recorder);
		await(recorder);
		assertEquals("5", recorder.result);
	}

	@Test
	public void errorsReachTheListener() throws Exception {
		Recorder first = new Recorder(), second = new Recorder();
		HttpNetworkManager.getExecute(base + "/echo/twice", pairs(), first);
		HttpNetworkManager.getExecute(base + "/echo/twice", pairs(), second);
		// Checked before any waiting: a second request for a URL still in flight fails at once
		// with ERROR_DUPLICATION_URL, while the first completes normally.
		assertEquals("error " + HttpNetworkListener.ERROR_DUPLICATION_URL, second.result);
		await(first);
		assertTrue(first.result.startsWith("GET"));

		Recorder unreachable = new Recorder();
		// Nothing listens on port 1, so the connection fails and surfaces as ERROR_EXCEPTION.
		HttpNetworkManager.getExecute("http://127.0.0.1:1/", pairs(), unreachable);
		await(unreachable);
		assertEquals("error " + HttpNetworkListener.ERROR_EXCEPTION, unreachable.result);

		Recorder missing = new Recorder();
		// A 404 download also ends in ERROR_EXCEPTION rather than a separate status code.
		HttpNetworkManager.getFileDownload(base + "/missing", File.createTempFile("missing", ".bin").getPath(), missing);
		await(missing);
		assertEquals("error " + HttpNetworkListener.ERROR_EXCEPTION, missing.result);

		Recorder noSize = new Recorder();
		HttpNetworkManager.getFileSize("http://127.0.0.1:1/", noSize);
		await(noSize);
		assertEquals("error " + HttpNetworkListener.ERROR_EXCEPTION, noSize.result);
	}
}
