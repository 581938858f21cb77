package org.gardaria.resources.downloder;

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
		FileInstaller.installFiles(ui.downloadRules, ui.localFilesForInstall, progress -> {

		});
		return null;
	}

	@Override
	protected void done() {
		dialog.dispose();
		JOptionPane.showMessageDialog(null, "Installation terminée avec succès", "Information",
				JOptionPane.INFORMATION_MESSAGE);
		ui.downloadCompleted = true;
	}
}
