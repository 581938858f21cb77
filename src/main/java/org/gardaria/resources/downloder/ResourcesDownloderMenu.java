/*
 * Eclipse e4 menu handler that opens a new downloader window each time it runs.
 */
package org.gardaria.resources.downloder;

import org.eclipse.e4.core.di.annotations.Execute;

public class ResourcesDownloderMenu {

	@Execute
	public void execute() {
		DownloaderUI downloaderUI = new DownloaderUI();
		downloaderUI.open();
	}
}
