/*
 * Shows a Swing window that reads download rules from a ConfigurationManager obtained as an OSGi
 * service, lists each rule's URL plus a derived ".sha" companion in a table, and sizes every entry
 * on a background thread. Remote entries are then downloaded one at a time into "resources" under
 * the working directory, each completion or error advancing currentDownloadIndex and calling
 * startNextDownload again until the list is exhausted and the Install button is enabled. The lists
 * urls, fileSizes and downloadedBytesPerFile share their index with the table rows, and every
 * downloader callback is moved onto the event thread with invokeLater. After the last chained
 * download completes, each downloaded non-.sha file is checked against its .sha file by SHA-256,
 * and the "Ouvrir" button lets the user add local ZIPs whose name matches a rule.
 */
package org.gardaria.resources.downloder;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.gardaria.zaldalix.config.ConfigurationManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class DownloaderUI extends JFrame {

    /**
     * Rebuilt in initDownloadList; row i always describes urls.get(i), so the table and the
     * parallel lists must grow together.
     */
    private DefaultTableModel tableModel;
    private List<String> urls = new ArrayList<>();
    private List<String> localFiles = new ArrayList<>();
    /**
     * Package-private File objects of the chosen local ZIPs, kept next to localFiles for
     * installation.
     */
    List<File> localFilesForInstall = new ArrayList<>();
    /**
     * Holds -1 until computeTotalSize or openFile stores a real size for that index.
     */
    private List<Long> fileSizes = new ArrayList<>();
    /**
     * One entry per started download; togglePause walks all of them and onCompleted compares its
     * size with completedDownloads.
     */
    private List<HttpFileDownloader> downloaders = new ArrayList<>();
    /**
     * Sum of every size learned so far, used as the denominator of the global progress bar.
     */
    private long totalSize = 0;
    /**
     * Read by onProgress so that a row updated during a pause keeps the "En pause" label.
     */
    private boolean paused = false;
    /**
     * Index into urls of the row being handled; startNextDownload and the callbacks advance it.
     */
    private int currentDownloadIndex = 0;

    /**
     * Local file rows are pre-filled with their full size so the global bar counts them as done.
     */
    private List<Long> downloadedBytesPerFile = new ArrayList<>(); // Stocke les octets téléchargés pour chaque fichier
    /**
     * Set when startNextDownload begins and cleared only at the end of the list, in onCompleted
     * and in onErreur, so a second call cannot start a parallel download.
     */
    private boolean isDownloading = false; // Variable pour vérifier si un téléchargement est en cours
    /**
     * Incremented only in onCompleted; skipped rows and failed downloads never count.
     */
    private int completedDownloads = 0;

    /**
     * Each configured rule is immediately followed by its generated ".sha" rule.
     */
    List<DownloadRule> downloadRules = new ArrayList<>();



    /**
     * initComponents has to run first because every widget used below, including the table and the
     * buttons, is created there.
     */
    public DownloaderUI() {
        initComponents();

        ImageIcon labelIcon = new ImageIcon(getClass().getResource("/icons/zaldalix.png"));
        label2.setIcon(labelIcon);
        ImageIcon icon = new ImageIcon(getClass().getResource("/icons/icon-zaldalix32.jpg")); // "/icons/" est le chemin relatif du dossier 'icons'
        setIconImage(icon.getImage()); // Définir l'icône de la fenêtre

        setSize(530, 580);

        // Re-centres after setSize, since the centring done in initComponents used the packed
        // size.
        setLocationRelativeTo(null);  // Centrer la fenêtre
        // Install stays disabled until startNextDownload reaches the end of the list.
        btExtraire.setEnabled(false);
        initDownloadList();
        initEvents();
        buttonPause.addActionListener(this::togglePause);
        // Closing this window exits the whole JVM.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
    }

    // Initialise les fichiers à télécharger
    private void initDownloadList() {
        // Chargement des règles depuis la configuration
        loadDownloadRules();

        // Extraction des URLs depuis les règles
        for (DownloadRule rule : downloadRules) {
            // URLs keep rule order, so each ".sha" URL sits right after its archive and row
            // indexes follow the same order.
            urls.add(rule.getUrl());
        }

        // Initialisation des autres listes
        fileSizes = new ArrayList<>(Collections.nCopies(urls.size(), -1L)); // -1 : taille pas encore connue
        // Left empty here; startDownloads fills it with one entry per URL before any progress is
        // computed.
        downloadedBytesPerFile = new ArrayList<>();

        // Configuration du modèle de table
        tableModel = new DefaultTableModel(
                new String[]{"Nom du fichier","Taille", "Chemin/URL", "État", "Progression"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false; // Rendre les cellules non éditables
            }

            // Reporting Long for column 1 makes the JTable pick the Long.class renderer registered
            // below for the size column.
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // Déclarer la colonne 1 comme contenant des objets Long
                if (columnIndex == 1) {
                    return Long.class;
                }
                return String.class;
            }
        };

        // Replaces the three-column placeholder model that initComponents installed.
        table.setModel(tableModel);
        // Ajouter un rendu personnalisé pour la colonne de taille
        table.setDefaultRenderer(Long.class, new DefaultTableCellRenderer() {
            // Turns a size into text through formatFileSize, e.g. 2048 shows as "2.0 Ko" (decimal
            // mark per default locale); a null size, not yet computed, shows as blank.
            @Override
            protected void setValue(Object value) {
                if (value instanceof Long) {
                    setText(formatFileSize((Long) value));
                } else if (value instanceof String) {
                    try {
                        long size = Long.parseLong((String) value);
                        setText(formatFileSize(size));
                    } catch (NumberFormatException e) {
                        setText(value.toString());
                    }
                } else {
                    setText(value == null ? "" : value.toString());
                }
            }
        });

            // Ajout des fichiers à la table
            urls.forEach(url -> {
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                String pathOrUrl = url.startsWith("file://") ?
                        url.substring(7) : url;

                // Size stays null until computeTotalSize writes it into the same row index.
                tableModel.addRow(new Object[]{
                        fileName, // Nom du fichier
                        null, // Taille (calculée en arrière-plan)
                        pathOrUrl, // Chemin ou URL complète
                        "En attente", // État initial
                        "0%" // Progression initiale
                });
            });

            // Calcul de la taille totale en arrière-plan
            computeTotalSize();
        }

        private void loadDownloadRules () {
        // Clearing first keeps a repeated call from duplicating rules.
        downloadRules.clear();

        // Récupérer le ConfigurationManager depuis le contexte OSGi
        BundleContext ctx = FrameworkUtil.getBundle(getClass()).getBundleContext();
        ServiceReference<ConfigurationManager> ref = ctx.getServiceReference(ConfigurationManager.class);
        ConfigurationManager configManager = ctx.getService(ref);
        try {
            // Récupérer la valeur de la clé de configuration
            String urlsStr = configManager.getProperty("URL_RESOURCES");


            // Missing or blank key leaves downloadRules empty, so the table starts with no rows.
            if (urlsStr == null || urlsStr.trim().isEmpty()) {
                System.err.println("Aucune règle trouvée dans la configuration (clé: URL_RESOURCES)");
                return;
            }


            // The pipes are escaped because split takes a regex and a bare "|" would mean
            // alternation.
            String[] rules = urlsStr.split("\\|\\|");




            for (String rule : rules) {
                rule = rule.trim();
                // Trimming and skipping blanks tolerates spaces and a trailing "||".
                if (!rule.isEmpty()) {
                    try {

                        // If this constructor throws IllegalArgumentException, the catch below
                        // skips the ".sha" twin as well; if only the twin throws, the first rule
                        // stays.
                        downloadRules.add(new DownloadRule(rule));
                        // Crée une règle pour le fichier .sha
                        String[] parts = rule.split(";");
                        if (parts.length >= 1) {
                            String urlZip = parts[0];
                            String urlSha = urlZip + ".sha";

                            // Reprend les autres paramètres si présents
                            String installPath = parts.length >= 2 ? parts[1] : "";
                            // Missing fields in the source rule fall back to an empty install path
                            // and the "IGNORE" action for the twin.
                            String ifExistsAction = parts.length >= 3 ? parts[2] : "IGNORE";

                            // Construit la règle pour le fichier .sha
                            String shaRule = urlSha + ";" + installPath + ";" + ifExistsAction;
                            downloadRules.add(new DownloadRule(shaRule));
                        }
                    } catch (IllegalArgumentException e) {
                        System.err.println("Règle ignorée (format invalide): " + rule);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Erreur lors du chargement des règles de téléchargement: " + e.getMessage());
            e.printStackTrace();
        }
    }



    // Calcul de la taille totale des fichiers
    private void computeTotalSize() {
        // Snapshot copy so the background loop is not disturbed when openFile appends entries;
        // local files are appended after rule URLs, so index i still matches row i.
        final List<String> urls = new ArrayList<>(this.urls); // les fichiers ajoutés ensuite ont déjà leur taille
        // Runs off the event thread because of the network calls; results go back through
        // invokeLater so fileSizes, totalSize and the table are written on the event thread.
        new Thread(() -> {
            for (int i = 0; i < urls.size(); i++) {
                try {
                    final int currentIndex = i; // Créez une copie finale de i
                    String urlStr = urls.get(currentIndex);

                    if (urlStr.startsWith("file://")) {
                        // Gestion des fichiers locaux
                        File file = new File(urlStr.substring(7));
                        // File.length gives 0 when the file does not exist.
                        long size = file.length();

                        SwingUtilities.invokeLater(() -> {
                            fileSizes.set(currentIndex, size);
                            totalSize += size;
                            tableModel.setValueAt(size, currentIndex, 1);
                            tableModel.setValueAt(urlStr.substring(7), currentIndex, 2);
                        });
                    } else {
                        // Gestion des URL http
                        URL url = new URL(urlStr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // A HEAD request fetches only headers, enough to read the length without
                        // the body.
                        conn.setRequestMethod("HEAD");

                        int code = conn.getResponseCode();
                        // A non-200 reply is only logged; the length below is still read and
                        // stored.
                        if (code != HttpURLConnection.HTTP_OK) {
                            appendToConsole("Erreur lors du calcul des tailles : " + code);
                        }

                        // Yields -1 when the server sends no Content-Length, and that value is
                        // stored as is.
                        long size = conn.getContentLengthLong();
                        conn.disconnect();

                        SwingUtilities.invokeLater(() -> {
                            fileSizes.set(currentIndex, size);
                            totalSize += size;
                            tableModel.setValueAt(size, currentIndex, 1);
                        });
                    }
                } catch (Exception e) {
                    // A failure for one URL is logged and the loop moves on; that row keeps -1 in
                    // fileSizes and an empty size cell.
                    appendToConsole("Erreur lors du calcul des tailles : " + e.getMessage());
                }
            }
        }).start();
    }


    // Initialisation des événements des boutons
    private void initEvents() {
        buttonDownloder.addActionListener(this::startDownloads);
        btOuvrir.addActionListener(this::openFile);
    }

    // Démarrage des téléchargements
    private void startDownloads(ActionEvent e) {
        // Resetting counters and the downloader list lets the button start a fresh pass over all
        // rows.
        currentDownloadIndex = 0;
        completedDownloads = 0;
        downloaders.clear();
        // Rebuilt from urls so it has exactly one entry per row, e.g. sizes [1000, 64, 500] with
        // only the third local give [0, 0, 500].
        downloadedBytesPerFile = new ArrayList<Long>();
        for (int i = 0; i < urls.size(); i++) {
            if (urls.get(i).startsWith("file://")) {
                downloadedBytesPerFile.add(fileSizes.get(i));
            }
            else {downloadedBytesPerFile.add(0L); }
        }
        System.out.println("downloadedBytesPerFile"+downloadedBytesPerFile);

        // Download stays disabled and Pause enabled until the chain reaches the end of the list.
        buttonDownloder.setEnabled(false);
        buttonPause.setEnabled(true);

        // Exécuter startNextDownload sur le thread de l'interface, comme les suivants
        SwingUtilities.invokeLater(() -> {
            startNextDownload();
        });

    }


    // Démarre un téléchargement à la fois
    private void startNextDownload() {
        // Also keeps a late callback from starting a second download while one runs.
        if (isDownloading) {
            return; // Éviter de démarrer un téléchargement si un autre est déjà en cours
        }
        isDownloading = true;
        String url;
        String fileName;
        long expectedSize;
        String outputPath;

        // Skips rows needing no download, breaks on the first one to fetch, or returns once every
        // row is handled.
        while (true) {
            if (currentDownloadIndex >= urls.size()) {
                // Tous les fichiers ont été traités : activer l'installation
                isDownloading = false;
                buttonPause.setEnabled(false);
                buttonDownloder.setEnabled(true);
                btExtraire.setEnabled(true);
                // The listener is attached only once even when downloads are started again.
                if (btExtraire.getActionListeners().length == 0)
                btExtraire.addActionListener(event -> {
                    // The dialog has no buttons and ignores the close box; createDialog makes it
                    // modal, so setVisible blocks and the worker must be started before it.
                    JOptionPane optionPane = new JOptionPane("Installation en cours...",
                            JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{}, null);
                    JDialog dialog = optionPane.createDialog(null, "Installation");
                    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                    SwingWorker<Void, Void> worker = new InstallWorker(this, dialog);
                    worker.execute();
                    dialog.setVisible(true);
                });
                return;
            }

            // 1. Vérification initiale - skip si c'est un fichier local
            url = urls.get(currentDownloadIndex);
            // Local entries were pre-counted at full size in startDownloads and need no transfer.
            if (url.startsWith("file://")) {
                currentDownloadIndex++;
                continue;
            }

            // 2. Vérification de l'existence locale (priorité haute)
            fileName = url.substring(url.lastIndexOf("/") + 1);
            expectedSize = fileSizes.get(currentDownloadIndex);

            // Suffix match on the name, so a local ".../mod.zip" matches "mod.zip" and also
            // "oldmod.zip" matches it.
            if (localFileExistsForUrl(fileName)) {
                JOptionPane.showMessageDialog(this,
                        "Le fichier \"" + fileName + "\" existe déjà en version locale.",
                        "Information", JOptionPane.INFORMATION_MESSAGE);

                // Marquer comme terminé et passer au suivant
                downloadedBytesPerFile.set(currentDownloadIndex, expectedSize);
                updateTableStatus(currentDownloadIndex, "Ignoré (existe local)", "100%");
                currentDownloadIndex++;
                updateGlobalProgress();
                continue;
            }


            // 3. Dossier "resources" : le créer s'il n'existe pas
            String resourcesDirPath = System.getProperty("user.dir") + File.separator + "resources";
            File resourcesDir = new File(resourcesDirPath);
            if (!resourcesDir.exists()) {
                try {
                    boolean created = resourcesDir.mkdirs(); // Crée le dossier si nécessaire

                    // A failed creation is only printed; the output path is still built and the
                    // download still attempted.
                    if (!created) {
                        throw new IOException("Impossible de créer le dossier resources : " + resourcesDirPath);
                    }
                } catch (IOException e) {

                    e.printStackTrace(); // Affiche l'exception pour déboguer en cas d'erreur
                }
            }

            outputPath = resourcesDirPath + File.separator + fileName;
            // Nouveau emplacement pour le fichier dans "resources"

            // 4. Gestion des fichiers existants (.download ou final)
            File targetFile = new File(outputPath);
            File downloadFile = new File(outputPath + ".download");
            // A file only counts as present when its length equals the expected size; a partial
            // file, or an unknown size of -1, falls through to a normal download.
            boolean targetExists = targetFile.exists() && targetFile.length() == expectedSize;
            boolean downloadExists = downloadFile.exists() && downloadFile.length() == expectedSize;

            if (targetExists || downloadExists) {
                String message;
                if (targetExists && downloadExists) {
                    message = "Deux versions du fichier existent :\n" +
                            "- " + fileName + " (complet)\n" +
                            "- " + fileName + ".download (complet)\n" +
                            "Que faire ?";
                } else if (targetExists) {
                    message = "Le fichier " + fileName + " existe déjà (complet).\n" +
                            "Que faire ?";
                } else {
                    message = "Le fichier " + fileName + ".download existe déjà (complet).\n" +
                            "Que faire ?";
                }

                // Buttons map to YES (Remplacer), NO (Télécharger) and CANCEL (Ignorer); closing
                // the dialog returns CLOSED_OPTION, which lands in the Ignore branch.
                int choice = JOptionPane.showOptionDialog(
                        this,
                        message,
                        "Fichier existant",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        new String[]{"Remplacer", "Télécharger", "Ignorer"},
                        "Remplacer"
                );

                if (choice == JOptionPane.YES_OPTION) {
                    // Remplacer - supprimer les deux versions
                    targetFile.delete();
                    downloadFile.delete();
                    break; // Sortir de la boucle pour commencer le téléchargement
                } else if (choice == JOptionPane.NO_OPTION) {
                    // Télécharger - renommer et repartir à zéro
                    outputPath = renameFile(outputPath); // Renommer le nom du fichier de sortie
                    break; // Sortir de la boucle pour commencer le téléchargement
                } else {
                    // Ignorer - marquer comme terminé et passer au suivant
                    updateTableStatus(currentDownloadIndex, "Ignoré", " ");
                    downloadedBytesPerFile.set(currentDownloadIndex, expectedSize);
                    currentDownloadIndex++;
                    updateGlobalProgress();
                    continue;
                }
            }

            // 5. Aucun fichier existant - télécharger normalement
            break;
        }

        // 6. Lancement du téléchargement avec les paramètres finaux
        startSingleDownload(currentDownloadIndex, url, outputPath);
    }

    /**
     * Returns true as soon as any added local file URL ends with the given name; with no local
     * files it is always false.
     */
    private boolean localFileExistsForUrl(String fileName) {
        // Vérifie si un fichier local correspond à l'URL
        for (String localFile : localFiles) {
            if (localFile.endsWith(fileName)) {
                return true;
            }
        }
        return false;
    }

    // Démarrage du téléchargement
    private void startSingleDownload(int rowIndex, String url, String outputPath) {
        // Always called on the event thread, so the status and URL set after the thread starts are
        // in place before any queued callback runs.
        System.out.println("Start downlading " + outputPath);
        HttpFileDownloader downloader = new HttpFileDownloader(url, outputPath);
        // Registered before the thread starts so togglePause can reach it from the first byte.
        downloaders.add(downloader);

        // The observer is attached before the thread is started so no early event is lost.
        downloader.addObserver(new DownloadObserver() {
            @Override
            public void onProgress(long percent) {
                SwingUtilities.invokeLater(() -> {
                    updateTableProgress(rowIndex, (int) percent);
                    // Keeps the row label consistent with the pause state when progress arrives
                    // during a pause.
                    tableModel.setValueAt(paused ? "En pause" : "En cours", rowIndex, 3);

                    long fileSize = fileSizes.get(rowIndex);
                    long downloadedBytes = (percent * fileSize) / 100;
                    downloadedBytesPerFile.set(rowIndex, downloadedBytes);
                    System.out.println(downloadedBytesPerFile + "final");
                    updateGlobalProgress();
                });
            }

            @Override
            public void onStatus(String message) {
                SwingUtilities.invokeLater(() -> appendToConsole(message));
            }

            @Override
            public void onCompleted() {
                SwingUtilities.invokeLater(() -> {
                    updateTableStatus(rowIndex, "Terminé", "100%");
                    // The row now holds the local output path, which the verification loop tests
                    // with isFile.
                    tableModel.setValueAt(outputPath, rowIndex, 2);

                    downloadedBytesPerFile.set(rowIndex, fileSizes.get(rowIndex));
                    updateGlobalProgress();

                    currentDownloadIndex++;
                    isDownloading = false;
                    startNextDownload();
                    completedDownloads++;
                    if (completedDownloads == downloaders.size()) {
                        // Reset before each verification pass; any single failing file sets it
                        // false.
                        allChecksumsValid = true;

                        // Boucle pour lire les fichiers téléchargés (sauf .sha)
                        for (int i = 0; i < tableModel.getRowCount(); i++) {
                            String downloadedFilePath = (String) tableModel.getValueAt(i, 2);
                            String downloadedFileName = new File(downloadedFilePath).getName();
                            // Skipped rows still hold the URL and fail isFile; local ZIP rows hold
                            // a real path and are verified too.
                            if (!new File(downloadedFilePath).isFile()) {
                                continue; // ligne non téléchargée : la colonne contient encore l'URL
                            }
                            System.out.println(downloadedFilePath);
                            System.out.println(downloadedFileName);
                            if (!downloadedFileName.toLowerCase().endsWith(".sha")) {
                                // The checksum file is always looked up in "resources" as the
                                // row's file name plus ".sha", so a renamed "a(1).zip" is checked
                                // against "a(1).zip.sha".
                                String shaFilePath = System.getProperty("user.dir") + File.separator + "resources" + File.separator + downloadedFileName + ".sha";
                                System.out.println(shaFilePath);
                                File shaFile = new File(shaFilePath);
                                System.out.println(shaFile);
                                boolean currentFileChecksumValid = false;

                                if (shaFile.exists()) {
                                    try {
                                        String calculatedChecksum = calculateChecksum(downloadedFilePath);
                                        String shaChecksum = readChecksumFromFile(shaFilePath);
                                        System.out.println("Checksum attendu : " + shaChecksum);
                                        System.out.println("Checksum calculé : " + calculatedChecksum);

                                        // Case-insensitive because calculateChecksum returns
                                        // lowercase hex while the .sha file may use capitals.
                                        if (calculatedChecksum.equalsIgnoreCase(shaChecksum)) {
                                            currentFileChecksumValid = true;
                                            System.out.println("Checksum vérifié pour " + downloadedFileName + " : OK");
                                        } else {
                                            System.err.println("Erreur de checksum pour " + downloadedFileName + ". Les checksums ne correspondent pas !");
                                        }
                                    } catch (IOException | NoSuchAlgorithmException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    System.err.println("Fichier .sha introuvable pour " + downloadedFileName);
                                }

                                // Si au moins un fichier échoue la vérification, on marque toutes les vérifications comme échouées
                                if (!currentFileChecksumValid) {
                                    allChecksumsValid = false;
                                }
                            } else {
                                System.out.println("Fichier " + downloadedFileName + " est un fichier .sha, vérification ignorée.");
                            }
                        }

                        // Afficher le message final en fonction du résultat de la vérification
                        String message = "Tous les fichiers ont été téléchargés avec succès !\n";
                        if (allChecksumsValid) {
                            message += "Toutes les vérifications de checksums sont réussies.";
                        } else {
                            message += "Attention : des erreurs de checksum ont été détectées.";
                        }

                        JOptionPane.showMessageDialog(null, message);

                    }
                });
            }

            // One flag per observer, hence per file, so repeated error callbacks advance the chain
            // only once.
            private boolean failed = false;

            @Override
            public void onErreur(String errorMsg) {
                // The downloader is stopped on the calling thread at once, before the UI work is
                // queued.
                downloader.stop();
                SwingUtilities.invokeLater(() -> {
                    appendToConsole("Erreur: " + errorMsg);
                    updateTableStatus(rowIndex, "Erreur", "0%");
                    // Repeated errors still re-mark the row "Erreur" but return here without
                    // advancing again.
                    if (failed) {
                        return; // une seule fois par fichier en échec
                    }
                    failed = true;

                    currentDownloadIndex++;
                    isDownloading = false;
                    startNextDownload();
                });
            }
        });

        // The downloader runs on its own thread; its callbacks return to the event thread through
        // invokeLater.
        new Thread(downloader).start();
        updateTableStatus(rowIndex, "En cours", "0%");
        // Column 2 shows the URL while downloading; onCompleted swaps in the output path.
        tableModel.setValueAt(url, rowIndex, 2);

    }
    // Fonction pour calculer le checksum SHA-256 d'un fichier
    private String calculateChecksum(String filePath) throws IOException, NoSuchAlgorithmException {
        // Streams the file through a DigestInputStream in 16 KiB chunks so the whole file is never
        // held in memory; the read loop only drives the digest.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream is = new FileInputStream(filePath);
             DigestInputStream dis = new DigestInputStream(is, digest)) {
            byte[] buffer = new byte[16384];
            while (dis.read(buffer) != -1);
        }
        // Taken after the stream is closed, once every byte has gone through the digest.
        byte[] hashBytes = digest.digest();
        StringBuilder hexString = new StringBuilder();
        for (byte b : hashBytes) {
            // Two lowercase hex digits per byte, giving a 64-character string for SHA-256.
            hexString.append(String.format("%02x", b));
        }
        return hexString.toString();
    }

    // Fonction pour lire le checksum depuis un fichier .sha
    private String readChecksumFromFile(String shaFilePath) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(shaFilePath))) {
            // Keeps the text before the first space of the first line, so "<hex>  a.zip" yields
            // just the hex part.
            return reader.readLine().split(" ")[0]; // Retourne le premier élément (le checksum)
        }
    }

    /**
     * Shared result of the latest verification pass, reset at its start.
     */
    private boolean allChecksumsValid = true; // Variable pour stocker l'état global des checksums


    // Ajouter des fichiers ZIP locaux
    private void openFile(ActionEvent e) {
        FileDialog fileDialog = new FileDialog(this,
                "Sélectionner un fichier ZIP",
                FileDialog.LOAD);

        // Several ZIPs can be chosen at once; each one is checked on its own below.
        fileDialog.setMultipleMode(true); // Permet la sélection multiple
        fileDialog.setFile("*.zip");
        fileDialog.setVisible(true);

        // A cancelled dialog gives an empty array, so nothing happens.
        File[] selectedFiles = fileDialog.getFiles();
        if (selectedFiles != null && selectedFiles.length > 0) {
            for (File selectedFile : selectedFiles) {

                String filePath = selectedFile.getAbsolutePath();
                String fileName = selectedFile.getName();
                long fileSize = selectedFile.length();
                String fileUrl = "file://" + filePath;
                // Vérification que c'est bien un fichier ZIP
                if (!filePath.toLowerCase().endsWith(".zip")) {
                    JOptionPane.showMessageDialog(this,
                            "Veuillez sélectionner un fichier ZIP",
                            "Format incorrect",
                            JOptionPane.ERROR_MESSAGE);
                    // Stops at the first non-ZIP entry: later selected files are not processed and
                    // the global progress update is skipped.
                    return;
                }

                // Vérification si une règle existe pour ce fichier
                boolean hasRule = false;
                for (DownloadRule rule : downloadRules) {
                    // Compares against the name after the last '/' of every rule URL, ".sha" rules
                    // included.
                    String ruleFileName = rule.getUrl().substring(rule.getUrl().lastIndexOf('/') + 1);
                    if (fileName.equals(ruleFileName)) {
                        hasRule = true;
                        break;
                    }
                }

                if (!hasRule) {
                    JOptionPane.showMessageDialog(this,
                            "Le fichier \"" + fileName + "\" n'a pas de règle correspondante",
                            "Information", JOptionPane.INFORMATION_MESSAGE);
                    // Continue to next file instead of returning
                } else if (!localFiles.contains(fileUrl) && !urls.contains(fileUrl)) {
                    // Ajout du fichier valide
                    localFiles.add(fileUrl);
                    // All parallel lists get one entry together with the new row, keeping row
                    // index and list index equal.
                    localFilesForInstall.add(selectedFile);
                    // Mise à jour des structures de données
                    urls.add(fileUrl);
                    fileSizes.add(fileSize);
                    // A local file counts as fully downloaded from the moment it is added.
                    downloadedBytesPerFile.add(fileSize);
                    totalSize += fileSize;

                    // Ajout à la table
                    tableModel.addRow(new Object[]{
                            fileName,
                            fileSize,
                            filePath,
                            "Fichier local",
                            "100%"
                    });

                    appendToConsole("Fichier ajouté: " + fileName +
                            " (" + formatFileSize(fileSize) + ")");
                } else {
                    JOptionPane.showMessageDialog(this,
                            "Le fichier \"" + fileName + "\" existe déjà dans la liste.",
                            "Information", JOptionPane.INFORMATION_MESSAGE);
                }
            }

            updateGlobalProgress();
        }
    }

    // Fonction utilitaire pour formater la taille
    private String formatFileSize(long size) {
        // Binary thresholds: 1023 gives "1023 octets", 1536 gives "1.5 Ko", 1048576 gives "1.0
        // Mo"; 1024³ still fits in an int.
        if (size < 1024) return size + " octets";
        if (size < 1024 * 1024) return String.format("%.1f Ko", size / 1024.0);
        if (size < 1024 * 1024 * 1024) return String.format("%.1f Mo", size / (1024.0 * 1024));
        return String.format("%.1f Go", size / (1024.0 * 1024 * 1024));
    }




    // Mise à jour de la progression globale
    private void updateGlobalProgress() {
        // Sums bytes across every row, local files counted at full size.
        long totalDownloaded = downloadedBytesPerFile.stream().mapToLong(Long::longValue).sum(); // Calcul de la somme des octets téléchargés
        System.out.println(downloadedBytesPerFile + "pro");
        // Multiplying by 100 before dividing keeps precision: 800 000 of 2 000 000 bytes gives 40.
        int globalPercent = (int) ((totalDownloaded * 100) / totalSize);
        progressBar.setValue(globalPercent);
    }

    // Mise à jour de l'état de la table
    private void updateTableStatus(int rowIndex, String status, String progress) {
        tableModel.setValueAt(status, rowIndex, 3);
        tableModel.setValueAt(progress, rowIndex, 4);
    }

    // Mise à jour de la progression dans la table
    private void updateTableProgress(int rowIndex, int percent) {
        tableModel.setValueAt(percent + "%", rowIndex, 4);

    }


    // Gestion de la pause
    private void togglePause(ActionEvent e) {
        // Flips the state of every started downloader, finished ones included.
        paused = !paused;

        // Met en pause ou reprend tous les téléchargements
        for (HttpFileDownloader downloader : downloaders) {
            downloader.togglePause();
        }


        buttonPause.setText(paused ? "Reprendre" : "Pause");
        // Mettre à jour l'état dans la JTable
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            String etat = (String) tableModel.getValueAt(i, 3);
            if (paused && "En cours".equalsIgnoreCase(etat)) {
                tableModel.setValueAt("En pause", i, 3);
            } else if (!paused && "En pause".equalsIgnoreCase(etat)) {
                tableModel.setValueAt("En cours", i, 3);
            }
        }
    }

    // Ajout de texte dans la console
    private void appendToConsole(String text) {
        textArea.append(text + "\n");
        // Moving the caret to the end keeps the newest line scrolled into view.
        textArea.setCaretPosition(textArea.getDocument().getLength());
    }

    // Renommage d'un fichier si nécessaire

    private String renameFile(String originalPath) {
        // Inserts "(n)" before the extension and counts up until no file has that name: "a.zip"
        // tries "a(1).zip", "a(2).zip"; "a.zip.sha" keeps ".zip.sha" as extension and gives
        // "a(1).zip.sha"; "data" gives "data(1)".
        File file = new File(originalPath);
        String name = file.getName();
        String stem = name.endsWith(".sha") ? name.substring(0, name.length() - 4) : name; // "x.zip.sha" devient "x(1).zip.sha", comme "x(1).zip"
        String baseName = stem.contains(".") ? stem.substring(0, stem.lastIndexOf(".")) : stem;
        String extension = name.substring(baseName.length());

        int count = 1;
        File newFile;
        do {
            newFile = new File(file.getParent(), baseName + "(" + count + ")" + extension);
            count++;
        } while (newFile.exists());

        return newFile.getAbsolutePath();
    }
    boolean downloadCompleted=false;

    public boolean isDownloadCompleted() {
        return downloadCompleted;
    }

    /**
     * Creates every widget and lays them out in four equal columns and five rows of 121, 51, 130,
     * fill and 50 pixels, with 7-pixel gaps.
     */
    private void initComponents() {
        label2 = new JLabel();
        btExtraire = new JButton();
        btOuvrir = new JButton();
        buttonDownloder = new JButton();
        buttonPause = new JButton();
        scrollPane1 = new JScrollPane();
        textArea = new JTextArea();
        scrollPane2 = new JScrollPane();
        table = new JTable();
        progressBar = new JProgressBar();

        //======== this ========
        setTitle("Downloader Resources ZaldaLix");
        setBackground(Color.white);
        setFont(new Font("Dialog", Font.BOLD, 12));
        Container contentPane = getContentPane();
        contentPane.setLayout(new TableLayout(new double[][] {
                {TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL},
                {121, 51, 130, TableLayout.FILL, 50}}));
        ((TableLayout)contentPane.getLayout()).setHGap(7);
        ((TableLayout)contentPane.getLayout()).setVGap(7);

        //---- label2 ----
        label2.setHorizontalTextPosition(SwingConstants.LEADING);
        // The banner label spans all four columns of the first row.
        contentPane.add(label2, new TableLayoutConstraints(0, 0, 3, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        //---- btExtraire ----
        btExtraire.setText("Installer");
        btExtraire.setBackground(Color.white);
        // The four buttons share row 1, one per column, stretched horizontally and centred
        // vertically.
        contentPane.add(btExtraire, new TableLayoutConstraints(0, 1, 0, 1, TableLayoutConstraints.FULL, TableLayoutConstraints.CENTER));

        //---- btOuvrir ----
        btOuvrir.setText("Ouvrir");
        btOuvrir.setBackground(Color.white);
        contentPane.add(btOuvrir, new TableLayoutConstraints(1, 1, 1, 1, TableLayoutConstraints.FULL, TableLayoutConstraints.CENTER));

        //---- buttonDownloder ----
        buttonDownloder.setText("Télécharger");
        buttonDownloder.setBackground(Color.white);
        contentPane.add(buttonDownloder, new TableLayoutConstraints(2, 1, 2, 1, TableLayoutConstraints.FULL, TableLayoutConstraints.CENTER));

        //---- buttonPause ----
        buttonPause.setText("Pause");
        buttonPause.setBackground(Color.white);
        contentPane.add(buttonPause, new TableLayoutConstraints(3, 1, 3, 1, TableLayoutConstraints.FULL, TableLayoutConstraints.CENTER));

        //======== scrollPane1 ========
        {

            //---- textArea ----
            textArea.setEditable(false);
            scrollPane1.setViewportView(textArea);
        }
        // The console spans row 2 at a fixed 130-pixel height.
        contentPane.add(scrollPane1, new TableLayoutConstraints(0, 2, 3, 2, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        //======== scrollPane2 ========
        {

            //---- table ----
            table.setModel(new DefaultTableModel(
                    new Object[0][],
                    new String[] {
                            "Nom du fichier", "État", "Progression"
                    }
            ) {
                boolean[] columnEditable = new boolean[] {
                        false, false, false
                };
                @Override
                public boolean isCellEditable(int rowIndex, int columnIndex) {
                    return columnEditable[columnIndex];
                }
            });
            scrollPane2.setViewportView(table);
        }
        // The table takes the row that grows with the window.
        contentPane.add(scrollPane2, new TableLayoutConstraints(0, 3, 3, 3, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        //---- progressBar ----
        progressBar.setStringPainted(true);
        contentPane.add(progressBar, new TableLayoutConstraints(0, 4, 3, 4, TableLayoutConstraints.FULL, TableLayoutConstraints.CENTER));
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * setVisible is queued on the event thread so callers on any thread can open the window.
     */
    public void open() {
        SwingUtilities.invokeLater(() -> {
            setVisible(true);
        });
    }


    /**
     * Created in initComponents, which must run before any other use of these widgets.
     */
    private JLabel label2;
    private JButton btExtraire;
    private JButton btOuvrir;
    private JButton buttonDownloder;
    private JButton buttonPause;
    private JScrollPane scrollPane1;
    private JTextArea textArea;
    private JScrollPane scrollPane2;
    private JTable table;
    private JProgressBar progressBar;

}
