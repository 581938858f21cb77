package org.gardaria.resources.downloder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.gardaria.zaldalix.HostLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window jobs, through the stand-in host, a real OSGi framework and the packaged bundle. */
class DownloaderWindowIT {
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
		System.setProperty("user.dir", dir.toString());
	}

	@AfterEach
	void close() {
		Arrays.stream(Window.getWindows()).forEach(Window::dispose);
		server.close();
	}

	@Test
	void opensWithEveryRuleAndItsShaAndTheirSizes() throws Exception {
		TableModel rows = open(server.url("pack.zip") + ";" + dir.resolve("pack") + ";REPLACE||" + server.url("big.bin"));
		waitFor(() -> rows.getValueAt(3, 1) != null);
		String[] names = { "pack.zip", "pack.zip.sha", "big.bin", "big.bin.sha" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], rows.getValueAt(i, 0));
			assertEquals(Files.size(server.root.resolve(names[i])), rows.getValueAt(i, 1));
			assertEquals("En attente", rows.getValueAt(i, 3));
		}
		assertEquals(4, rows.getRowCount());
		assertFalse(button("Installer").isEnabled());
	}

	/** Starts the host with URL_RESOURCES set to the rules; answers the window's table. */
	TableModel open(String rules) throws Exception {
		Path config = dir.resolve("config.properties");
		Files.writeString(config, "URL_RESOURCES=" + rules + "\n");
		HostLauncher.main(new String[] { config.toString(), BUNDLE });
		frame = waitFor(() -> Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().orElse(null));
		return find(frame, JTable.class, t -> true).getModel();
	}

	AbstractButton button(String text) {
		return find(frame, AbstractButton.class, b -> text.equals(b.getText()));
	}

	void click(String text) {
		AbstractButton button = button(text);
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Waits for a dialog whose message holds the text, answers it with the value and gives its message. */
	String answer(String text, Object value) throws Exception {
		JOptionPane pane = waitFor(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
				.map(w -> find(w, JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(text)))
				.filter(p -> p != null).findFirst().orElse(null));
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
		return String.valueOf(pane.getMessage());
	}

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

	static <T> T waitFor(Callable<T> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(100);
		}
		return fail("attente dépassée");
	}
}
