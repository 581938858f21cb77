/*
 * Checks how DownloadRule splits "url;installPath;action", with an empty path and IGNORE as
 * defaults, and how it rewrites a backslashed http URL.
 */
package org.gardaria.resources.downloder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DownloadRuleTest {

	@Test
	void parsesOneTwoAndThreeParts() {
		DownloadRule one = new DownloadRule("http://h/a/pack.zip");
		assertEquals("http://h/a/pack.zip", one.getUrl());
		assertEquals("", one.getInstallPath());
		assertEquals("IGNORE", one.getIfExistsAction());

		DownloadRule two = new DownloadRule("http://h/pack.zip;/opt/x");
		assertEquals("/opt/x", two.getInstallPath());
		assertEquals("IGNORE", two.getIfExistsAction());

		DownloadRule three = new DownloadRule("http://h/pack.zip;/opt/x;RENAME");
		assertEquals("RENAME", three.getIfExistsAction());
		assertEquals("pack.zip", three.getFileName());
	}

	@Test
	void turnsBackslashesOfAnHttpUrlIntoSlashes() {
		// The Java literal is the text http:\\h\dir\pack.zip. Only the URL part is rewritten; the
		// install path after the semicolon keeps its backslash.
		DownloadRule rule = new DownloadRule("http:\\\\h\\dir\\pack.zip;C:\\install");
		assertEquals("http://h/dir/pack.zip", rule.getUrl());
		assertEquals("pack.zip", rule.getFileName());
		assertEquals("C:\\install", rule.getInstallPath());
	}
}
