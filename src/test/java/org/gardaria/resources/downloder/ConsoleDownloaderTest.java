/*
 * Runs the downloader's main in a separate JVM, with its working directory set to the temp folder,
 * and drives it through the console. It waits for French text on the process output and types
 * commands on its input. Before each test, a TestServer starts serving a random 300,000-byte file
 * with a pause after each 8 KiB, so the download lasts long enough to be paused. Each test calls
 * start, then calls type in turn to read and answer, and after each test the process is killed and
 * the server stopped.
 */
package org.gardaria.resources.downloder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** HttpFileDownloader.main run as a console program, with typed commands. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ConsoleDownloaderTest {

	@TempDir
	Path dir;
	TestServer server;
	/**
	 * Seed 2 makes the bytes the same on every run; they go out in 37 chunks of up to 8192 bytes.
	 */
	byte[] big = new byte[300_000];
	Process process;
	BufferedReader out;
	PrintWriter in;

	@BeforeEach
	void serve() throws Exception {
		server = new TestServer(Files.createDirectories(dir.resolve("www")));
		new Random(2).nextBytes(big);
		server.add("big.bin", big);
		// With 20 ms after each of the 37 chunks, the transfer takes at least 0.7 s, which leaves
		// time for "pause" to reach the process mid-download.
		server.delayMillis = 20;
	}

	@AfterEach
	void close() {
		// This kills a process still waiting for input after a failed assertion, so it does not
		// outlive the test.
		process.destroyForcibly();
		server.close();
	}

	@Test
	void downloadsWithPauseAndResumeFromTheFirstCommand() throws Exception {
		start(server.url("big.bin"));
		type("Progression:", "pause");
		type("en pause...", "reprendre");
		type("Téléchargement terminé !", "exit");
		assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		// The download is expected to be saved in the working directory under the URL's file name.
		assertArrayEquals(big, Files.readAllBytes(dir.resolve("big.bin")));
	}

	@Test
	void exitWhilePausedEndsTheProgram() throws Exception {
		start(server.url("big.bin"));
		type("Progression:", "pause");
		type("en pause...", "exit");
		assertTrue(process.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	void asksWhatToDoWithACompleteFileAndDownloadsACopy() throws Exception {
		Files.write(dir.resolve("big.bin"), big);
		start(server.url("big.bin"));
		// The copy is expected under the name big(1).bin, which the assertion below checks.
		type("3: Ne rien faire", "5\n2"); // another number asks again
		type("Téléchargement terminé !", "exit");
		assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		assertArrayEquals(big, Files.readAllBytes(dir.resolve("big(1).bin")));
	}

	@Test
	void saysWhenTheSizeCannotBeHad() throws Exception {
		start(server.url("absent.bin"));
		type("Impossible de récupérer la taille du fichier.", "");
		assertTrue(process.waitFor(10, TimeUnit.SECONDS));
	}

	void start(String url) throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The child uses the same java binary and classpath, and UTF-8 so that the accented
		// prompts match. Standard error is merged into the output so that error messages also
		// reach type.
		process = new ProcessBuilder(java, "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
				HttpFileDownloader.class.getName(), url).directory(dir.toFile()).redirectErrorStream(true).start();
		// The reader decodes with the child's encoding, and the writer flushes on each println so
		// each command reaches the process at once.
		out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
	}

	/** Waits for a printed text, then types the line. */
	void type(String text, String line) throws Exception {
		// readLine only returns whole lines, so a prompt without a line end is seen only when the
		// next newline arrives. At end of stream it returns null, which throws here, and a silent
		// live process is stopped by the 30 s class timeout.
		for (String printed = out.readLine(); !printed.contains(text); printed = out.readLine()) {
		}
		in.println(line);
	}
}
