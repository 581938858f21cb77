/*
 * Downloads one URL over HTTP into a side file named outputPath plus .download. It resumes from
 * that file's current length with a Range request and moves the file to outputPath once totalSize
 * bytes are written. run() executes on a worker thread, while togglePause and stop flip volatile
 * flags that it polls around each buffer read. Progress, status, completion and errors are pushed
 * to the observers from the download thread. On any exception the attempt is retried after five
 * seconds until stop is requested, whereas an unexpected response code or an unknown length ends
 * the run without a retry.
 */
package org.gardaria.resources.downloder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class HttpFileDownloader implements Runnable {

	private final String url;
	private final String outputPath;
	private final String tempOutputPath;
	/**
	 * Observers are called from whichever thread runs run(), so observer code executes on that
	 * thread.
	 */
	private final List<DownloadObserver> observers = new ArrayList<>();
	private volatile boolean paused = false;
	private volatile boolean stopRequested = false;
	/**
	 * -1 means not yet known. It is set from the first response and kept across retries, so
	 * percentages stay relative to the whole file.
	 */
	private long totalSize = -1;

	public HttpFileDownloader(String url, String outputPath) {
		this.url = url;
		this.outputPath = outputPath;
		this.tempOutputPath = outputPath + ".download";
	}

	public void addObserver(DownloadObserver observer) {
		observers.add(observer);
	}

	public void togglePause() {
		paused = !paused;
		// The read loop sleeps while this flag is true; the status message reports the new state.
		notifyStatus(paused ? "Téléchargement en pause..." : "Téléchargement en cours...");
	}

	public void stop() {
		stopRequested = true;
	}

	@Override
	public void run() {
		File tempFile = new File(tempOutputPath);
		File finalFile = new File(outputPath);
		// The resume point is the number of bytes already in the .download file; e.g. 3000
		// produces the header Range: bytes=3000-.
		long downloadedBytes = tempFile.exists() ? tempFile.length() : 0;
		long lastProgress = -1;

		// Nouvelle tentative uniquement en cas d'erreur
		while (!stopRequested) {
			HttpURLConnection conn = null;
			try {
				URL downloadUrl = new URL(url);
				conn = (HttpURLConnection) downloadUrl.openConnection();
				conn.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(15000);
				conn.connect();

				int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					// A 200 response carries the whole body, so writing restarts at offset 0. Any
					// code other than 200 or 206 ends the run without a retry.
					downloadedBytes = 0; // Range ignoré : le serveur renvoie le fichier entier
				} else if (code != HttpURLConnection.HTTP_PARTIAL) {
					notifyError("Le serveur a répondu " + code + " pour " + url);
					return;
				}

				if (totalSize == -1) {
					long contentLength = conn.getContentLengthLong();
					if (contentLength == -1) {
						notifyError("Impossible de déterminer la taille du fichier.");
						return;
					}
					// The Content-Length of a 206 response covers only the remaining bytes, so the
					// resume offset is added: 3000 bytes already held plus 7000 sent gives 10000.
					totalSize = downloadedBytes + contentLength;
				}

				try (InputStream in = conn.getInputStream(); RandomAccessFile raf = new RandomAccessFile(tempOutputPath, "rw")) {
					// Writing starts at the resume offset, so the bytes already in the temp file
					// are kept.
					raf.seek(downloadedBytes);
					byte[] buffer = new byte[4096];
					int bytesRead;
					notifyStatus("Téléchargement en cours...");

					while ((bytesRead = in.read(buffer)) != -1 && !stopRequested) {
						// While paused, the chunk already read waits in 500 ms steps until resume
						// or stop before it is written.
						while (paused && !stopRequested) {
							Thread.sleep(500);
						}
						raf.write(buffer, 0, bytesRead);
						downloadedBytes += bytesRead;

						// Integer percent, e.g. 2500 of 10000 bytes gives 25; observers are called
						// only when the value changes.
						long progress = (downloadedBytes * 100) / totalSize;
						if (progress != lastProgress) {
							lastProgress = progress;
							notifyProgress(progress);
						}
					}

					if (!stopRequested && downloadedBytes >= totalSize) {
						// The file is closed before the move so that the rename or copy sees the
						// finished file.
						raf.close();
						// If renameTo returns false, the file is copied over the target with
						// replace and the temp file is then deleted.
						boolean renamed = tempFile.renameTo(finalFile);
						if (!renamed) {
							try {
								Files.copy(tempFile.toPath(), finalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
								tempFile.delete();
								notifyCompleted();
							} catch (IOException e) {
								notifyError("Erreur lors du renommage par copie : " + e.getMessage());
							}
						} else {
							notifyCompleted();
						}
					} else if (!stopRequested) {
						// A stream that ends early is handled like a network error. It goes to the
						// retry path, with the bytes written so far as the new resume offset.
						throw new IOException("Connexion fermée avant la fin du fichier.");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				notifyError(e.getMessage());
				notifyError("Connexion perdue. Nouvelle tentative dans 5 secondes...");
				notifyStatus("Erreur réseau .");
				
				try {
					// After five seconds the loop retries. An interrupt during this wait is only
					// reported, and the retry still goes ahead.
					Thread.sleep(5000); 
				} catch (InterruptedException interrupted) {
					notifyError(interrupted.getMessage());
				}
				continue;

			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			// Reached after a completed, stopped or failed-copy attempt, which ends the retry
			// loop.
			return;
		}
	}

	private void notifyProgress(long percent) {
		for (DownloadObserver ob : observers) {
			ob.onProgress(percent);
		}
	}

	private void notifyStatus(String message) {
		for (DownloadObserver ob : observers) {
			ob.onStatus(message);
		}
	}

	private void notifyCompleted() {
		// Each observer receives the final status message before onCompleted.
		String fileName = new File(outputPath).getName();
		String message = "Le téléchargement de \"" + fileName + "\" a été terminé avec succès.";
		for (DownloadObserver ob : observers) {
			ob.onStatus(message); // message final
			ob.onCompleted(); // événement de fin
		}

	}

	private void notifyError(String errorMsg) {
		for (DownloadObserver o : observers) {
			o.onErreur(errorMsg);
		}
	}

	/**
	 * Uses the size learned by run() if there is one; otherwise it sends a HEAD request without
	 * storing the answer. Returns -1 if the server sends no length or the request fails.
	 */
	public long getTotalFileSize() {
		if (totalSize != -1)
			return totalSize;

		try {
			URL url = new URL(this.url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("HEAD");
			System.out.println("this is getTotalFileSize");
			conn.connect();

			long size = conn.getContentLengthLong();
			conn.disconnect();
			return size;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Console driver. The URL comes from the first argument, and the file is saved under user.dir,
	 * named after the URL's last path segment.
	 */
	public static void main(String[] args) {
		String url = args.length > 0 ? args[0] : "http://files.example/resources/ScomLightService_latest.msi";
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		String baseOutputPath = System.getProperty("user.dir") + File.separator + fileName;
		String outputPath = baseOutputPath;

		HttpFileDownloader tempDownloader = new HttpFileDownloader(url, baseOutputPath);
		long totalSize = tempDownloader.getTotalFileSize();

		if (totalSize <= 0) {
			System.err.println("Impossible de récupérer la taille du fichier.");
			return;
		}

		Scanner scanner = new Scanner(System.in);

		File existingFile = new File(baseOutputPath);
		File existingDownload = new File(baseOutputPath + ".download");

		// A file counts as complete only when its length equals the server's size, so a partial
		// .download is resumed without asking.
		boolean finishedFileExists = existingFile.exists() && existingFile.length() == totalSize;
		boolean tempFileExists = existingDownload.exists() && existingDownload.length() == totalSize;

		if (finishedFileExists || tempFileExists) {
			System.out.println("Un fichier complet existe déjà :");
			if (finishedFileExists)
				System.out.println("- " + existingFile.getName());
			if (tempFileExists)
				System.out.println("- " + existingDownload.getName());

			System.out.println("Que voulez-vous faire ?");
			System.out.println("1: Remplacer");
			System.out.println("2: Télécharger une copie");
			System.out.println("3: Ne rien faire");

			int choice;
			while (true) {
				System.out.print("Votre choix (1/2/3): ");
				if (!scanner.hasNextInt()) {
					scanner.next(); // pas un nombre : on redemande
					continue;
				}
				choice = scanner.nextInt();
				if (choice >= 1 && choice <= 3)
					break;
			}

			switch (choice) {
			case 1:
				// Replacing deletes the complete files, so the new download starts from byte 0.
				if (finishedFileExists)
					existingFile.delete();
				if (tempFileExists)
					existingDownload.delete();
				outputPath = baseOutputPath;
				break;
			case 2:
				int i = 1;
				while (true) {
					// Inserts (n) before the final extension: app.msi becomes app(1).msi, then
					// app(2).msi while those names exist.
					String newPath = baseOutputPath.replaceFirst("(\\.\\w+)$", "(" + i + ")$1");
					File newFile = new File(newPath);
					if (!newFile.exists()) {
						outputPath = newPath;
						break;
					}
					i++;
				}
				break;
			case 3:
			default:
				System.out.println("Aucune action effectuée.");
				scanner.close();
				return;
			}
		}

		HttpFileDownloader downloader = new HttpFileDownloader(url, outputPath);

		downloader.addObserver(new DownloadObserver() {

			@Override
			public void onProgress(long percent) {
				System.out.println("Progression: " + percent + "%");
			}

			@Override
			public void onStatus(String message) {
				System.out.println("Statut: " + message);
			}

			@Override
			public void onCompleted() {
				System.out.println("Téléchargement terminé !");
			}

			@Override
			public void onErreur(String errorMsg) {
				System.err.println("Erreur: " + errorMsg);
			}
		});

		Thread downloadThread = new Thread(downloader);
		downloadThread.start();

		System.out.println("Tapez 'pause', 'reprendre', ou 'exit' pour contrôler :");
		if (finishedFileExists || tempFileExists)
			scanner.nextLine(); // fin de la ligne du choix

		// isAlive is checked before the blocking read, so after the download ends the loop exits
		// only once another line is entered.
		while (downloadThread.isAlive()) {
			String command = scanner.nextLine().trim().toLowerCase();
			switch (command) {
			case "pause":
			case "reprendre":
				// The flag is toggled only when the current state differs from the request, so
				// repeating pause or reprendre has no effect.
				if (downloader.paused != command.equals("pause"))
					downloader.togglePause();
				break;
			case "exit":
				downloader.stop();
				System.out.println("Arrêt demandé...");
				// Returns without joining the thread; the download thread sees stopRequested and
				// ends after its current read or wait.
				return;
			default:
				System.out.println("Commande inconnue. Essayez: pause, reprendre, exit");
			}
		}

		scanner.close();
	}

}
