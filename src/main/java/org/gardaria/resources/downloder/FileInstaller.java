/*
 * Installs already downloaded files according to their rules. Each rule's file name is looked up
 * among the local files, then under user.dir/resources. A found file is copied into the rule's
 * install path, or extracted there if it is a .zip. A conflict with an existing target follows the
 * rule's action. Progress is reported through the callback once per rule, and the last I/O failure
 * is rethrown unchecked only after every rule has been tried.
 */
package org.gardaria.resources.downloder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class FileInstaller {
	

	public static void installFiles(List<DownloadRule> rules, List<File> localFiles, Consumer<Integer> onProgress) {
		int progress = 0;
		// Holds only the most recent failure, so one bad file does not stop the remaining rules
		// from being processed.
		IOException failure = null;

		for (DownloadRule rule : rules) {
			String fileName = rule.getFileName();

			// 1. Ignorer les fichiers .sha
			if (fileName.endsWith(".sha")) {
				System.out.println("Ignoré (fichier .sha) : " + fileName);
				// Skipped files still count toward progress, so the callback reaches rules.size()
				// once the loop ends.
				onProgress.accept(++progress);
				continue;
			}

			// 2. Trouver le fichier correspondant dans localFiles
			File sourceFile = findSourceFile(fileName, localFiles);

			if (sourceFile == null) {
				// 3. fallback : fichier dans ressources
				String resourcesDir = System.getProperty("user.dir") + File.separator + "resources";
				sourceFile = new File(resourcesDir + File.separator + fileName);
			}

			if (sourceFile.exists()) {
				try {
					processFile(sourceFile, rule);
					System.out.println("Installation réussie: " + fileName + " vers " + rule.getInstallPath());
				} catch (IOException e) {
					System.err.println("Erreur d'installation pour " + fileName + ": " + e.getMessage());
					e.printStackTrace();
					failure = e;
				}
			} else {
				// A missing file is only logged and is not recorded as a failure, so it does not
				// make installFiles throw.
				System.err.println(
						"Fichier introuvable: " + fileName + " (Recherché dans: " + sourceFile.getAbsolutePath() + ")");
			}

			onProgress.accept(++progress);
		}
		if (failure != null) {
			throw new UncheckedIOException(failure.getMessage(), failure);
		}
	}

	/**
	 * Returns the first local file whose bare name equals fileName, or null; the directory part of
	 * each path is not compared.
	 */
	private static File findSourceFile(String fileName, List<File> localFiles) {
		// Cherche le fichier par son nom dans localFiles
		for (File file : localFiles) {
			if (file.getName().equals(fileName)) {
				return file;
			}
		}
		return null;
	}

	private static void processFile(File sourceFile, DownloadRule rule) throws IOException {
		File destFile = new File(rule.getInstallPath(), sourceFile.getName());

		// Créer le répertoire si nécessaire
		if (!destFile.getParentFile().exists()) {
			destFile.getParentFile().mkdirs();
		}

		// Gestion des conflits de fichiers
		if (destFile.exists()) {
			// The action is matched case-insensitively. Any value other than REPLACE or RENAME,
			// including IGNORE, leaves the existing file untouched and skips both copy and
			// extraction.
			switch (rule.getIfExistsAction().toUpperCase()) {
			case "REPLACE":
				if (!destFile.delete()) {
					throw new IOException("Impossible de supprimer le fichier existant: " + destFile.getPath());
				}
				break;
			case "RENAME":
				// RENAME picks a name such as data (1).bin next to data.bin. A .zip is still
				// extracted into the install path rather than the renamed target.
				destFile = getUniqueFileName(destFile);
				break;
			case "IGNORE":
			default:
				return; // Ne rien faire si existe déjà
			}
		}

		// Traitement des archives
		try {
			if (sourceFile.getName().toLowerCase().endsWith(".zip")) {
				extractArchive(sourceFile, rule.getInstallPath());
			} else {
				copyFile(sourceFile, destFile);
			}
		} catch (Exception e) {
			// Any failure is rewrapped as IOException, so installFiles records it as the failure
			// for this rule.
			throw new IOException(
					"Erreur lors du traitement du fichier " + sourceFile.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Returns the file itself if no file exists at that path; otherwise appends " (n)" before the
	 * extension, with n counting from 1 until a free name is found. For example, report.txt
	 * becomes report (1).txt, then report (2).txt. A name whose only dot is the first character,
	 * like .config, is treated as having no extension.
	 */
	public static File getUniqueFileName(File file) {
		if (!file.exists())
			return file;

		String name = file.getName();
		String ext = "";
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex > 0) {
			ext = name.substring(dotIndex);
			name = name.substring(0, dotIndex);
		}

		int counter = 1;
		File newFile;
		do {
			newFile = new File(file.getParent(), name + " (" + counter + ")" + ext);
			counter++;
		} while (newFile.exists());

		return newFile;
	}

	public static void copyFile(File source, File dest) throws IOException {
		// Vérifier si le fichier source existe
		if (!source.exists()) {
			throw new IOException("Fichier source inexistant: " + source.getPath());
		}

		// Créer les répertoires parents si nécessaire
		File parent = dest.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}

		// Copier avec écrasement si existe
		Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.COPY_ATTRIBUTES);

		// Vérification
		if (!dest.exists() || dest.length() != source.length()) {
			// Comparing lengths after the copy catches a missing or truncated target.
			throw new IOException("Échec de la copie du fichier: " + source.getName());
		}
	}

	/**
	 * Only .zip is accepted; the name is lower-cased first, so FILE.ZIP also qualifies.
	 */
	public static void extractArchive(File archive, String destPath) throws IOException {
		String archiveName = archive.getName().toLowerCase();

		if (archiveName.endsWith(".zip")) {
			extractZip(archive, destPath);
		} else {
			throw new IOException("Format d'archive non supporté: " + archiveName);
		}
	}

	private static void extractZip(File zipFile, String destPath) throws IOException {
		try {
			ZipFile zip = new ZipFile(zipFile);

			// An encrypted archive is not extracted. A warning dialog is shown and the method
			// returns normally, so installFiles does not count it as a failure.
			if (zip.isEncrypted()) {
				JOptionPane.showMessageDialog(null, "Le fichier ZIP est protégé par mot de passe et ne peut pas être extrait.",
						"Fichier protégé", JOptionPane.WARNING_MESSAGE);
				return;
			}

			zip.extractAll(destPath);
		} catch (ZipException e) {
			// zip4j's ZipException is rewrapped as IOException with the original as its cause.
			throw new IOException("Erreur d'extraction ZIP: " + e.getMessage(), e);
		}
	}

}
