/*
 * Runs HttpFileDownloader on its own thread against a raw ServerSocket. The socket answers every
 * request with one fixed status, a Content-Length for the whole body, and the body less some
 * trailing bytes. The observer records each error and calls stop, so the first error ends the run.
 * The tests then join with a timeout and check the file and the error texts.
 */
package org.gardaria.resources.downloder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HttpFileDownloader.run against a server that gives every request the same answer, stopped on error as the window does. */
class HttpFileDownloaderTest {

	@TempDir
	Path dir;
	ServerSocket server;
	final List<String> errors = new CopyOnWriteArrayList<>();

	@AfterEach
	void close() throws IOException {
		server.close();
	}

	@Test
	void startsAgainFromTheFirstByteWhenTheServerIgnoresTheRange() throws Exception {
		// With a stale partial file and a 200 answer to the Range request, the result must hold
		// only the new body, not "ancien" followed by it.
		Files.writeString(dir.resolve("f.bin.download"), "ancien");
		download("200 OK", "tout le fichier", 0).join(5000);
		assertEquals("tout le fichier", Files.readString(dir.resolve("f.bin")));
	}

	@Test
	void endsOnAnErrorStatusWithoutTryingAgain() throws Exception {
		Thread run = download("404 Not Found", "absent", 0);
		run.join(3000);
		// A thread still alive after 3 s would mean that the 404 was being retried.
		assertFalse(run.isAlive());
		assertEquals(List.of("Le serveur a répondu 404 pour " + url()), errors);
	}

	@Test
	void reportsAStreamClosedBeforeTheEnd() throws Exception {
		// Content-Length promises 15 bytes but only 10 are sent before the close, so an error is
		// expected and no final file.
		download("200 OK", "tout le fichier", 5).join(1000);
		assertEquals("Connexion fermée avant la fin du fichier.", errors.get(0));
		assertFalse(Files.exists(dir.resolve("f.bin")));
	}

	/** Serves the answer, less its last bytes, and runs a download of it on a new thread. */
	Thread download(String status, String body, int missing) throws IOException {
		// Port 0 picks a free port on the loopback address.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread serving = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					// Reading the request headers up to the blank line before answering means the
					// client's request has been fully taken in.
					new BufferedReader(new InputStreamReader(socket.getInputStream())).lines().takeWhile(line -> !line.isEmpty()).count();
					// body.length() counts characters, which equals bytes here because every body
					// is ASCII.
					socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n"
							+ body.substring(0, body.length() - missing)).getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					// close() closes the server socket, which makes accept throw and ends this
					// loop.
					return;
				}
			}
		});
		// As a daemon, the serving thread cannot keep the JVM alive.
		serving.setDaemon(true);
		serving.start();
		HttpFileDownloader downloader = new HttpFileDownloader(url(), dir.resolve("f.bin").toString());
		downloader.addObserver(new DownloadObserver() {
			public void onProgress(long percent) {
			}

			public void onStatus(String message) {
			}

			public void onCompleted() {
			}

			public void onErreur(String error) {
				errors.add(error);
				downloader.stop();
			}
		});
		Thread run = new Thread(downloader);
		run.start();
		return run;
	}

	String url() {
		return "http://localhost:" + server.getLocalPort() + "/f.bin";
	}
}
