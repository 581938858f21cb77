/*
 * Runs FileInstaller.installFiles off the Swing event thread, using the rules and local files held
 * by the UI. When it finishes, it closes the progress dialog and shows the result.
 */
package org.gardaria.resources.downloder;

import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

class InstallWorker extends SwingWorker<Void, Void> {
	final DownloaderUI ui;
	private final JDialog dialog;

	InstallWorker(DownloaderUI ui, JDialog dialog) {
		this.ui = ui;
		this.dialog = dialog;
	}

	@Override
	protected Void doInBackground() {
		// Per-file progress is discarded, so the dialog is the only feedback during installation.
		FileInstaller.installFiles(ui.downloadRules, ui.localFilesForInstall, progress -> {

		});
		return null;
	}

	@Override
	protected void done() {
		dialog.dispose();
		try {
			get();
		} catch (InterruptedException | ExecutionException e) {
			// get() rethrows the UncheckedIOException from installFiles wrapped in an
			// ExecutionException. Its cause's message is shown, and downloadCompleted is left
			// unchanged.
			JOptionPane.showMessageDialog(null,
					"Erreur lors de l'installation : " + (e.getCause() != null ? e.getCause() : e).getMessage(), "Erreur",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		JOptionPane.showMessageDialog(null, "Installation terminée avec succès", "Information",
				JOptionPane.INFORMATION_MESSAGE);
		// Set only after the installation ends without an exception.
		ui.downloadCompleted = true;
	}
}
