/*
 * Wraps the JDK HttpServer on a free localhost port to serve files under root. Every request is
 * logged; a missing file gets 404. A HEAD gets only Content-Length, after a delay, and a GET
 * streams from the requested offset in 8 KiB chunks, sleeping after each one. add writes a file
 * with its .sha, and zip builds a one-entry archive holding "bonjour".
 */
package org.gardaria.resources.downloder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Serves the files of a folder over HTTP, honouring HEAD and "Range: bytes=N-". */
class TestServer implements AutoCloseable {
	final Path root;
	/**
	 * With no Range header, the range part reads "null", since a null is concatenated.
	 */
	final List<String> requests = new CopyOnWriteArrayList<>(); // "GET /path Range"
	volatile int delayMillis; // pause after each 8 KiB sent, and before answering a HEAD
	private final HttpServer http;

	TestServer(Path root) throws IOException {
		this.root = root;
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", this::serve);
		// A cached pool keeps slow, chunked answers from queueing behind one another.
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	String url(String name) {
		return "http://localhost:" + http.getAddress().getPort() + "/" + name;
	}

	/** Writes a file to serve, with its ".sha" made as sha256sum does. */
	Path add(String name, byte[] data) throws Exception {
		// The .sha holds the hex digest, two spaces, the name and a newline.
		Files.write(root.resolve(name + ".sha"), (HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)) + "  " + name + "\n").getBytes());
		return Files.write(root.resolve(name), data);
	}

	/** A zip holding one entry. */
	static byte[] zip(String entry) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write("bonjour".getBytes());
		}
		return bytes.toByteArray();
	}

	private void serve(HttpExchange exchange) throws IOException {
		Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + range);
		if (!Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] data = Files.readAllBytes(file);
		if ("HEAD".equals(exchange.getRequestMethod())) {
			LockSupport.parkNanos(delayMillis * 1_000_000L);
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			return;
		}
		int start = 0;
		if (range != null) {
			// Every non-digit is dropped, so "bytes=1000-" gives 1000, and for 600,000 bytes the
			// header becomes "bytes 1000-599999/600000".
			start = Integer.parseInt(range.replaceAll("\\D", ""));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
		}
		try (OutputStream out = exchange.getResponseBody()) {
			// With any Range, even bytes=0-, the status is 206, and the length is what remains:
			// 599,000 for a start of 1000.
			exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - start);
			for (int i = start; i < data.length; i += 8192) {
				out.write(data, i, Math.min(8192, data.length - i));
				// The sleep also follows the last chunk, so each GET lasts chunks × delay.
				Thread.sleep(delayMillis);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	@Override
	public void close() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		http.stop(0);
	}
}
