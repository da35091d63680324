/*
 * Stand-in for the Sk1/WBS server that the vin client talks to through
 * vin.Comunicator.Sk1SrvCommunicator (and vin.Class.SendFileToSk1), and for the outside hosts behind it:
 * the Mexal ERP link (stub.Mexal), the report engine (stub.Reports) and the web pages the client reads
 * (stub.WebProxy). The real server is not part of this project and can't be had; this one does the same
 * jobs on the same MariaDB database: a new connection per request, one request line
 * "<command>#@<args>", one reply line ("#ERR: ..." on failure); file_download streams raw bytes.
 * Settings: stub.properties (beside this project's pom), each one overridable with -Dname=value.
 */
package stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * main loads the settings, where a -D system property wins over stub.properties. It then prepares
 * the working folder, the ERP tables and the web proxy before opening the upload port (port+1) and
 * the command port; each accept loop hands every socket to one shared cached thread pool. handle
 * splits the first line at the first "#@" into command and arguments. file_download goes to
 * sendFile and everything else goes through dispatch, which turns any exception into "#ERR: " plus
 * its message and flattens line breaks so the reply stays one line. sendFile sends only existing
 * files under the working folder, checked after canonicalising the path, or the client package;
 * otherwise the client just sees EOF. receiveUpload reads exactly the announced length into a
 * time-stamped file under upload and fails if the stream ends early. newFile adds _1, _2 and so on
 * when stamps collide. updateDownload is synchronized, so a request made while a copy is alive
 * starts no second thread.
 */
public class Sk1Server {

    static final Properties conf = new Properties();
    static File confDir;
    static File workDir;
    static final ExecutorService pool = Executors.newCachedThreadPool();
    static volatile Thread updateDownload;

    public static void main(String[] args) throws Exception {
        loadSettings();
        workDir = new File(get("work.dir", "/tmp/sk1stub"));
        workDir.mkdirs();
        Mexal.init();
        WebProxy.start(Integer.parseInt(get("proxy.port", "1177")));
        int port = Integer.parseInt(get("port", "1175"));
        ServerSocket upload = new ServerSocket(port + 1);
        pool.execute(() -> acceptLoop(upload, true));
        ServerSocket main = new ServerSocket(port);
        System.out.println("sk1-stub: port " + port + " (uploads " + (port + 1) + "), proxy " + get("proxy.port", "1177")
                + ", db " + get("db.url", "") + ", work dir " + workDir + ", server_release " + serverRelease());
        acceptLoop(main, false);
    }

    static void acceptLoop(ServerSocket ss, boolean upload) {
        while (true) {
            try {
                Socket s = ss.accept();
                pool.execute(() -> {
                    try (s) {
                        if (upload) {
                            receiveUpload(s);
                        } else {
                            handle(s);
                        }
                    } catch (Exception e) {
                        System.err.println("sk1-stub: " + e);
                    }
                });
            } catch (IOException e) {
                System.err.println("sk1-stub: accept: " + e);
            }
        }
    }

    static void loadSettings() throws Exception {
        File f = new File(System.getProperty("config", "stub.properties"));
        if (!f.exists()) {
            // the jar sits in stubs/target: the settings file is beside stubs/pom.xml
            File jar = new File(Sk1Server.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            f = new File(jar.getParentFile().getParentFile(), "stub.properties");
        }
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                conf.load(in);
            }
        }
        confDir = f.getAbsoluteFile().getParentFile();
    }

    static String get(String key, String def) {
        return System.getProperty(key, conf.getProperty(key, def)).trim();
    }

    /** A file named by a setting, relative to the settings file's folder. */
    static File file(String key, String def) {
        File f = new File(get(key, def));
        return f.isAbsolute() ? f : new File(confDir, f.getPath());
    }

    /** A new file in a sub-folder of the working folder, with a time stamp in its name. */
    static File newFile(String sub, String base, String ext) {
        File dir = new File(workDir, sub);
        dir.mkdirs();
        String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS"));
        File f = new File(dir, base.replaceAll("[^A-Za-z0-9_.-]", "_") + "_" + ts + ext);
        for (int i = 1; f.exists(); i++) {
            f = new File(dir, base.replaceAll("[^A-Za-z0-9_.-]", "_") + "_" + ts + "_" + i + ext);
        }
        return f;
    }

    static String serverRelease() {
        String v = get("server_release", "");
        if (v.isEmpty()) {
            // the client's own version, from its source beside the stubs folder
            try {
                String src = Files.readString(new File(confDir, "../src/main/java/vin/Wbs.java").toPath());
                Matcher m = Pattern.compile("VERSION\\s*=\\s*\"([^\"]*)\"").matcher(src);
                if (m.find()) {
                    v = m.group(1);
                }
            } catch (IOException e) {
                v = "#ERR: server_release non impostato";
            }
        }
        return v;
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            b.write(c);
        }
        if (c == -1 && b.size() == 0) {
            return null;
        }
        String line = b.toString(StandardCharsets.UTF_8);
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    /** Splits "a#@b#@c" into n parts, taking the separators from the right (the first part may hold "#@"). */
    static String[] rsplit(String s, int n) {
        String[] p = new String[n];
        for (int i = n - 1; i > 0; i--) {
            int k = s.lastIndexOf("#@");
            p[i] = k < 0 ? "" : s.substring(k + 2);
            s = k < 0 ? "" : s.substring(0, k);
        }
        p[0] = s;
        return p;
    }

    static void handle(Socket s) throws Exception {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        String line = readLine(in);
        if (line == null) {
            return;
        }
        int k = line.indexOf("#@");
        String cmd = k < 0 ? line.trim() : line.substring(0, k);
        String arg = k < 0 ? "" : line.substring(k + 2);
        if (cmd.equals("file_download")) {
            sendFile(arg.trim(), out);
            return;
        }
        String reply;
        try {
            reply = dispatch(cmd, arg);
        } catch (Exception e) {
            reply = "#ERR: " + e.getMessage();
        }
        if (reply == null) {
            reply = "";
        }
        out.write((reply.replace("\r", " ").replace("\n", " ") + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    static String dispatch(String cmd, String arg) throws Exception {
        switch (cmd) {
            case "dbInteraction":
                return Db.interaction(arg);
            case "CreaTabellaTemporaneaTempUtente":
                return Db.creaTabellaUtente(arg);
            case "JasperReport":
                return Reports.jasper(arg);
            case "SianGeneraFileAnagVasi": {
                String[] p = arg.split("#@", 2);
                return Reports.sianAnagVasi(p[0], p.length > 1 ? p[1] : "");
            }
            case "mdsZAPPER":
            case "createGESTDoc":
            case "deleteGESTDoc":
            case "mxSelectArti":
            case "mxSelectCli":
            case "mxSelectMag":
            case "mxGetSottoAzie":
            case "mxGetLotto":
            case "mxCreaLotto":
            case "InsertAnaArticolo":
            case "DeletePreAnaArticolo":
                return Mexal.command(cmd, arg);
            case "server_release":
                return serverRelease();
            case "db_release":
                return Db.release();
            case "checkModuloConferimenti":
                return String.valueOf(Arrays.asList(get("conferimenti.icqrf", "").split("\\s*,\\s*")).contains(arg.trim()));
            case "dumpDB":
                return dumpDB();
            case "ImportTabelleEsterne":
                return Db.importTabelleEsterne();
            case "check_server_update":
                return get("update.version", "");
            case "check_files_update":
                return file("update.file", new File(workDir, "update/server_update.zip").getPath()).isFile()
                        ? "#OK: pacchetto di aggiornamento scaricato" : "#NO: pacchetto di aggiornamento non scaricato";
            case "check_download_update_running":
                return updateDownload != null && updateDownload.isAlive() ? "#OK: download in corso" : "#NO: nessun download in corso";
            case "update_download":
                return updateDownload();
            case "update_start": {
                File f = file("update.file", new File(workDir, "update/server_update.zip").getPath());
                return f.isFile() ? "#OK: pacchetto " + f + " pronto (il server di prova non si reinstalla)"
                        : "#ERR: pacchetto di aggiornamento non scaricato";
            }
            case "get_pathfile_client_download": {
                File f = file("client.package", new File(workDir, "update/client_update.zip").getPath());
                return f.isFile() ? f.getAbsolutePath() : "#ERR: pacchetto client non presente: " + f;
            }
            default:
                return "#ERR: comando sconosciuto: " + cmd;
        }
    }

    /** file_download: the raw bytes of a file of the working folder (or the client package), then EOF; nothing for any other path. */
    static void sendFile(String path, OutputStream out) throws IOException {
        File f = new File(path).getCanonicalFile();
        File client = file("client.package", new File(workDir, "update/client_update.zip").getPath()).getCanonicalFile();
        if (f.isFile() && (f.getPath().startsWith(workDir.getCanonicalPath() + File.separator) || f.equals(client))) {
            Files.copy(f.toPath(), out);
        }
        out.flush();
    }

    /** Uploads on port+1 (vin.Class.SendFileToSk1): "tipo#@name#@length\n", the bytes, then one reply line. */
    static void receiveUpload(Socket s) throws Exception {
        InputStream in = new BufferedInputStream(s.getInputStream());
        String head = readLine(in);
        String reply;
        if (head == null) {
            return;
        }
        String[] p = head.split("#@");
        if (p.length < 3) {
            reply = "#ERR: intestazione non valida";
        } else {
            String name = new File(p[1]).getName();
            int dot = name.lastIndexOf('.');
            File f = newFile("upload", p[0] + "_" + (dot > 0 ? name.substring(0, dot) : name), dot > 0 ? name.substring(dot) : "");
            long len = Long.parseLong(p[2].trim());
            try (OutputStream o = Files.newOutputStream(f.toPath())) {
                byte[] buf = new byte[8192];
                long left = len;
                int r;
                while (left > 0 && (r = in.read(buf, 0, (int) Math.min(buf.length, left))) != -1) {
                    o.write(buf, 0, r);
                    left -= r;
                }
                if (left > 0) {
                    throw new IOException("file incompleto: mancano " + left + " byte");
                }
            }
            try {
                reply = p[0].equals("IMPORT_ANAG_PRODOTTI") ? Db.importProdotti(f) : "#ERR: tipo di file non gestito: " + p[0];
            } catch (Exception e) {
                reply = "#ERR: " + e.getMessage();
            }
        }
        OutputStream out = s.getOutputStream();
        out.write((reply.replace("\r", " ").replace("\n", " ") + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** mysqldump of the database into the backup folder. */
    static String dumpDB() throws Exception {
        Matcher m = Pattern.compile("jdbc:\\w+://([^:/]+)(?::(\\d+))?/([^?]+)").matcher(get("db.url", Db.DEFAULT_URL));
        if (!m.find()) {
            return "#ERR: db.url non riconosciuto";
        }
        File f = newFile("backup", "v01dump", ".sql");
        ProcessBuilder pb = new ProcessBuilder(get("dump.command", "mysqldump"), "--single-transaction", "--no-tablespaces",
                "-h", m.group(1), "-P", m.group(2) == null ? "3306" : m.group(2), "-u", get("db.user", "wbs"), m.group(3));
        pb.environment().put("MYSQL_PWD", get("db.password", "wbs"));
        pb.redirectOutput(f);
        File err = new File(f.getPath() + ".err");
        pb.redirectError(err);
        int rc = pb.start().waitFor();
        String msg = Files.readString(err.toPath()).trim();
        err.delete();
        if (rc != 0) {
            f.delete();
            return "#ERR: dump non riuscito: " + msg;
        }
        return "#OK: " + f.getAbsolutePath();
    }

    /** update_download: copies the update package from update.source into the working folder, in the background. */
    static synchronized String updateDownload() {
        String src = get("update.source", "");
        if (src.isEmpty()) {
            return "#ERR: update.source non impostato";
        }
        if (updateDownload != null && updateDownload.isAlive()) {
            return "#OK: download in corso";
        }
        File to = file("update.file", new File(workDir, "update/server_update.zip").getPath());
        updateDownload = new Thread(() -> {
            try {
                to.getParentFile().mkdirs();
                Files.copy(new File(src).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                System.err.println("sk1-stub: update_download: " + e);
            }
        });
        updateDownload.start();
        return "#OK: download avviato";
    }
}
