/*
 * Installs five local files against six rules, all aimed at one out folder, and checks each case.
 * REPLACE overwrites, RENAME keeps the old file and writes "n (1).txt", and IGNORE keeps the old
 * file. A .sha file is not installed even under REPLACE, a rule without a local file is skipped,
 * and a zip is extracted rather than copied. The progress callback does nothing.
 */
package org.gardaria.resources.downloder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileInstallerTest {

	@TempDir
	Path dir;

	@Test
	void appliesEachRuleActionAndSkipsShaAndMissingFiles() throws Exception {
		Path src = Files.createDirectories(dir.resolve("src"));
		List<File> local = new ArrayList<>();
		for (String name : new String[] { "r.txt", "n.txt", "i.txt", "r.txt.sha" }) {
			local.add(Files.writeString(src.resolve(name), "nouveau").toFile());
		}
		local.add(Files.write(src.resolve("pack.zip"), TestServer.zip("readme.txt")).toFile());
		Path out = Files.createDirectories(dir.resolve("out"));
		for (String name : new String[] { "r.txt", "n.txt", "i.txt" }) {
			Files.writeString(out.resolve(name), "ancien");
		}

		FileInstaller.installFiles(List.of(rule("r.txt", "REPLACE"), rule("n.txt", "RENAME"), rule("i.txt", "IGNORE"),
				rule("r.txt.sha", "REPLACE"), rule("absent.txt", "REPLACE"), rule("pack.zip", "REPLACE")), local, progress -> {
		});

		assertEquals("nouveau", Files.readString(out.resolve("r.txt")));
		assertEquals("ancien", Files.readString(out.resolve("n.txt")));
		// The renamed copy has a space before "(1)", unlike big(1).bin made by the console
		// download.
		assertEquals("nouveau", Files.readString(out.resolve("n (1).txt")));
		assertEquals("ancien", Files.readString(out.resolve("i.txt")));
		assertFalse(Files.exists(out.resolve("r.txt.sha")));
		assertFalse(Files.exists(out.resolve("absent.txt")));
		assertTrue(Files.exists(out.resolve("readme.txt")));
		assertFalse(Files.exists(out.resolve("pack.zip")));
	}

	private DownloadRule rule(String name, String action) {
		// The last segment of the URL names the local file that the rule matches.
		return new DownloadRule("http://h/" + name + ";" + dir.resolve("out") + ";" + action);
	}
}
