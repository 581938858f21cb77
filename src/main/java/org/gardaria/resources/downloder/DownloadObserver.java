/*
 * Callbacks a download reports to: percent progress, status text, completion and errors.
 */
package org.gardaria.resources.downloder;

public interface DownloadObserver {
	void onProgress(long percent);

	void onStatus(String message);

	void onCompleted();

	void onErreur(String erreur);
}
