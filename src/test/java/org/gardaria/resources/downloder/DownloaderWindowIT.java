/*
 * Drives the Swing window end to end. HostLauncher.main starts an OSGi framework, serves a config
 * file whose URL_RESOURCES holds rules separated by "||", and opens the window from the packaged
 * jar. The tests find components by type and label, and click on the event thread. They answer
 * JOptionPane dialogs by setting their value and poll with waitFor. Each test gets a TestServer
 * with a random 600,000-byte big.bin, a one-entry pack.zip and their .sha files. Downloads are
 * expected under dir/resources.
 */
package org.gardaria.resources.downloder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.gardaria.zaldalix.HostLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/** The window jobs, through the stand-in host, a real OSGi framework and the packaged bundle. */
class DownloaderWindowIT {
	/**
	 * This is resolved when the class loads, against the original working directory, before serve
	 * changes user.dir.
	 */
	static final String BUNDLE = new File("target/resources-downloder.jar").getAbsolutePath();

	@TempDir
	Path dir;
	TestServer server;
	Frame frame;
	byte[] big = new byte[600_000];

	@BeforeEach
	void serve() throws Exception {
		Files.createDirectories(dir.resolve("www"));
		server = new TestServer(dir.resolve("www"));
		new Random(1).nextBytes(big);
		server.add("big.bin", big);
		server.add("pack.zip", TestServer.zip("readme.txt"));
		// The assertions below expect downloaded files under dir/resources, the temp folder set
		// here.
		System.setProperty("user.dir", dir.toString());
	}

	@AfterEach
	void close() throws Exception {
		// Disposing every window, dialogs included, on the event thread means that the next test
		// finds only its own frame.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
		server.close();
	}

	@Test
	void opensWithEveryRuleAndItsShaAndTheirSizes() throws Exception {
		// Each rule gives two rows, the file and then its .sha, so two rules give four rows.
		TableModel rows = open(server.url("pack.zip") + ";" + dir.resolve("pack") + ";REPLACE||" + server.url("big.bin"));
		String[] names = { "pack.zip", "pack.zip.sha", "big.bin", "big.bin.sha" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], rows.getValueAt(i, 0));
			// The size column must equal the server's file length, which TestServer sends as the
			// HEAD Content-Length.
			assertEquals(Files.size(server.root.resolve(names[i])), rows.getValueAt(i, 1));
			assertEquals("En attente", rows.getValueAt(i, 3));
		}
		assertEquals(4, rows.getRowCount());
		// Installer stays disabled while nothing has been downloaded.
		assertFalse(button("Installer").isEnabled());
	}

	@Test
	void downloadsEveryFileAndWarnsOfAWrongChecksum() throws Exception {
		// A wrong digest must still let every file arrive intact, while the summary reports a
		// checksum error.
		Files.writeString(server.root.resolve("big.bin.sha"), "0000  big.bin\n");
		TableModel rows = open(server.url("pack.zip") + "||" + server.url("big.bin"));
		click("Télécharger");
		assertTrue(answer("Tous les fichiers ont été téléchargés", 0).endsWith("des erreurs de checksum ont été détectées."));
		for (int i = 0; i < 4; i++) {
			assertEquals("Terminé", rows.getValueAt(i, 3));
			assertEquals("100%", rows.getValueAt(i, 4));
			assertArrayEquals(Files.readAllBytes(server.root.resolve((String) rows.getValueAt(i, 0))),
					Files.readAllBytes(dir.resolve("resources").resolve((String) rows.getValueAt(i, 0))));
		}
		// Once all files are done, the overall progress bar must stand at 100.
		assertEquals(100, find(frame, JProgressBar.class, b -> true).getValue());
	}

	@Test
	void resumesAPartialDownloadWithARange() throws Exception {
		Files.createDirectories(dir.resolve("resources"));
		// A 1000-byte prefix is left as a partial file. The request log must show "bytes=1000-"
		// and the final file must equal big, so the prefix was kept and completed.
		Files.write(dir.resolve("resources/big.bin.download"), Arrays.copyOf(big, 1000));
		TableModel rows = open(server.url("big.bin"));
		click("Télécharger");
		answer("Toutes les vérifications de checksums sont réussies.", 0);
		assertTrue(server.requests.contains("GET /big.bin bytes=1000-"));
		assertArrayEquals(big, Files.readAllBytes(dir.resolve("resources/big.bin")));
	}

	@Test
	void marksAMissingFileAsErrorAndDownloadsTheOthersOnce() throws Exception {
		// Rows 0-1 are the unreachable file on port 1 and its sha, rows 2-3 are missing.bin, which
		// gets 404, and its sha, and rows 4-5 are big.bin. The wait is on row 5.
		TableModel rows = open("http://localhost:1/unreachable.bin||" + server.url("missing.bin") + "||" + server.url("big.bin"));
		click("Télécharger");
		waitFor(() -> "Terminé".equals(rows.getValueAt(5, 3)));
		Thread.sleep(6000); // a failed file would be tried again after 5 seconds
		for (int i = 0; i < 4; i++) {
			assertEquals("Erreur", rows.getValueAt(i, 3));
		}
		assertEquals("Terminé", rows.getValueAt(4, 3));
		// Only GETs are compared, since the size lookups are HEADs. The list shows each failed
		// file asked for only once and nothing from port 1 reaching this server.
		assertEquals(List.of("GET /missing.bin bytes=0-", "GET /missing.bin.sha bytes=0-", "GET /big.bin bytes=0-", "GET /big.bin.sha bytes=0-"),
				server.requests.stream().filter(r -> r.startsWith("GET")).collect(Collectors.toList()));
	}

	@Test
	void pausesAndResumes() throws Exception {
		// At 30 ms after each of 74 chunks, the 600,000 bytes take over 2.2 s, which leaves time
		// to click Pause.
		server.delayMillis = 30;
		TableModel rows = open(server.url("big.bin"));
		click("Télécharger");
		Path part = dir.resolve("resources/big.bin.download");
		// This waits for bytes in the partial file, so that the pause hits a running transfer.
		waitFor(() -> Files.exists(part) && Files.size(part) > 0);
		click("Pause");
		waitFor(() -> "En pause".equals(rows.getValueAt(0, 3)));
		// 500 ms lets data already in flight settle; the size is then read twice, 1 s apart, and
		// must not grow while paused.
		Thread.sleep(500);
		long size = Files.size(part);
		Thread.sleep(1000);
		assertEquals(size, Files.size(part));
		click("Reprendre");
		answer("Toutes les vérifications de checksums sont réussies.", 0);
		assertArrayEquals(big, Files.readAllBytes(dir.resolve("resources/big.bin")));
	}

	@Test
	void installsOnceWhatWasDownloaded() throws Exception {
		// A password-protected zip is made with zip4j; installing it is expected to raise a
		// password dialog and to leave secret/secret.txt absent.
		Path secret = dir.resolve("secret.txt");
		Files.writeString(secret, "secret");
		ZipParameters encrypted = new ZipParameters();
		encrypted.setEncryptFiles(true);
		encrypted.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		encrypted.setPassword("motdepasse");
		new ZipFile(dir.resolve("secret.zip").toFile()).addFile(secret.toFile(), encrypted);
		server.add("secret.zip", Files.readAllBytes(dir.resolve("secret.zip")));
		open(server.url("pack.zip") + ";" + dir.resolve("pack") + ";REPLACE||" + server.url("big.bin") + ";" + dir.resolve("bin")
				+ ";RENAME||" + server.url("secret.zip") + ";" + dir.resolve("secret"));
		click("Télécharger");
		answer("Toutes les vérifications de checksums sont réussies.", 0);
		// The second run finds all six files complete and asks about each one in turn.
		click("Télécharger");
		// Only pack.zip and its sha are downloaded again, as copies; the other four are answered
		// with Ignorer.
		answer("pack.zip existe déjà (complet)", "Télécharger");
		answer("pack.zip.sha existe déjà (complet)", "Télécharger");
		for (int i = 0; i < 4; i++) {
			answer("existe déjà (complet)", "Ignorer");
		}
		answer("Toutes les vérifications de checksums sont réussies.", 0); // pack(1).zip with pack(1).zip.sha
		// Installing waits until Télécharger is enabled again, which marks the end of the second
		// run.
		waitFor(() -> button("Télécharger").isEnabled());
		click("Installer");
		answer("protégé par mot de passe", 0);
		answer("Installation terminée avec succès", 0);
		// The empty task flushes the event queue, so that the last dialog is gone before the check
		// for showing panes.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && find(w, JOptionPane.class, p -> true) != null));

		assertEquals("bonjour", Files.readString(dir.resolve("pack/readme.txt")));
		assertArrayEquals(big, Files.readAllBytes(dir.resolve("bin/big.bin")));
		// With RENAME into an empty folder, big.bin keeps its name and its .sha is not installed.
		assertArrayEquals(new String[] { "big.bin" }, dir.resolve("bin").toFile().list());
		assertFalse(Files.exists(dir.resolve("secret/secret.txt")));
		// The frame's class comes from the bundle's class loader, so the method is reached by
		// reflection instead of through a cast.
		assertEquals(true, frame.getClass().getMethod("isDownloadCompleted").invoke(frame));
	}

	@Test
	void saysWhenAnInstallFails() throws Exception {
		// A regular file named pack stands where the install folder should be, so installing must
		// fail and leave isDownloadCompleted false.
		Files.writeString(dir.resolve("pack"), "un fichier à la place du dossier");
		open(server.url("pack.zip") + ";" + dir.resolve("pack") + ";REPLACE");
		click("Télécharger");
		answer("Toutes les vérifications de checksums sont réussies.", 0);
		click("Installer");
		answer("Erreur lors de l'installation", 0);
		assertEquals(false, frame.getClass().getMethod("isDownloadCompleted").invoke(frame));
	}

	@Test
	void addsLocalZipsThatHaveARuleAndInstallsThemFromWhereTheyAre() throws Exception {
		Path local = Files.createDirectories(dir.resolve("local"));
		Files.copy(server.root.resolve("pack.zip"), local.resolve("pack.zip"));
		Files.write(local.resolve("other.zip"), TestServer.zip("other.txt"));
		Files.writeString(local.resolve("notes.txt"), "notes");
		// The delay also applies to HEAD answers, which keeps the size column empty while the
		// local zip is added.
		server.delayMillis = 1000; // the sizes come after the zip is added
		TableModel rows = show(server.url("pack.zip") + ";" + dir.resolve("pack") + ";REPLACE");

		// A local zip that matches a rule is added as a third row, marked Fichier local at 100%.
		choose(local.resolve("pack.zip"));
		waitFor(() -> rows.getRowCount() == 3);
		assertEquals("Fichier local", rows.getValueAt(2, 3));
		assertEquals("100%", rows.getValueAt(2, 4));
		// Three refusals follow: a file that is not a zip, a zip with no matching rule, and a zip
		// already in the list.
		choose(local.resolve("notes.txt"));
		answer("Veuillez sélectionner un fichier ZIP", 0);
		choose(local.resolve("other.zip"));
		answer("n'a pas de règle correspondante", 0);
		choose(local.resolve("pack.zip"));
		answer("existe déjà dans la liste", 0);

		// This waits for the sha row's size before downloading.
		waitFor(() -> rows.getValueAt(1, 1) != null);
		click("Télécharger");
		// The rule's pack.zip is skipped because a local copy is listed, so install extracts from
		// the local folder and resources/pack.zip is never written.
		answer("existe déjà en version locale", 0);
		answer("Toutes les vérifications de checksums sont réussies.", 0);
		assertEquals("Ignoré (existe local)", rows.getValueAt(0, 3));
		assertEquals(100, find(frame, JProgressBar.class, b -> true).getValue());
		click("Installer");
		answer("Installation terminée avec succès", 0);
		assertEquals("bonjour", Files.readString(dir.resolve("pack/readme.txt")));
		assertFalse(Files.exists(dir.resolve("resources/pack.zip")));
		assertEquals(3, rows.getRowCount());
	}

	/** Clicks "Ouvrir" and picks the file in the file dialog. */
	void choose(Path file) throws Exception {
		click("Ouvrir");
		FileDialog dialog = waitFor(() -> (FileDialog) Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof FileDialog && w.isShowing()).findFirst().orElse(null));
		// FileDialog.getFiles answers this private field. Setting it, then hiding the dialog, ends
		// the modal show with this file as the choice.
		Field files = FileDialog.class.getDeclaredField("files");
		files.setAccessible(true);
		files.set(dialog, new File[] { file.toFile() });
		SwingUtilities.invokeAndWait(() -> dialog.setVisible(false));
	}

	/** Starts the host with URL_RESOURCES set to the rules; answers the window's table once its sizes are in. */
	TableModel open(String rules) throws Exception {
		TableModel rows = show(rules);
		// Either the table is empty or the last row has a size, and that last size is taken to
		// mean that all lookups are done.
		waitFor(() -> rows.getRowCount() == 0 || rows.getValueAt(rows.getRowCount() - 1, 1) != null);
		return rows;
	}

	/** Starts the host with URL_RESOURCES set to the rules; answers the window's table as soon as it shows. */
	TableModel show(String rules) throws Exception {
		Path config = dir.resolve("config.properties");
		Files.writeString(config, "URL_RESOURCES=" + rules + "\n");
		HostLauncher.main(new String[] { config.toString(), BUNDLE });
		// The first showing frame is taken to be the downloader window.
		frame = waitFor(() -> Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().orElse(null));
		return find(frame, JTable.class, t -> true).getModel();
	}

	AbstractButton button(String text) {
		return find(frame, AbstractButton.class, b -> text.equals(b.getText()));
	}

	void click(String text) {
		AbstractButton button = button(text);
		// invokeLater keeps the test thread free when the click opens a modal dialog, which would
		// block invokeAndWait.
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Waits for a dialog whose message holds the text, answers it with the value and gives its message. */
	String answer(String text, Object value) throws Exception {
		// Every showing window is searched, since each dialog is its own window; the pane is
		// matched by a part of its message.
		JOptionPane pane = waitFor(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
				.map(w -> find(w, JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(text)))
				.filter(p -> p != null).findFirst().orElse(null));
		// Setting the value closes the dialog, and its caller gets this value: 0 for a standard
		// first button, or a label such as Télécharger where named options are shown.
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
		return String.valueOf(pane.getMessage());
	}

	/**
	 * The search is depth-first and returns the first match in component order, or null if there
	 * is none.
	 */
	static <T extends Component> T find(Container parent, Class<T> type, java.util.function.Predicate<T> test) {
		for (Component child : parent.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Null and FALSE both mean "not yet". The condition is tried 300 times, 100 ms apart, so about
	 * 30 s in all.
	 */
	static <T> T waitFor(Callable<T> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(100);
		}
		// fail always throws; its generic return type only lets the call be returned.
		return fail("attente dépassée");
	}
}
