/*
 * Sends one file to the Sk1 server and reports whether it was accepted. The header line and the
 * file's bytes go out on a new socket, then the single reply line decides the result, and any
 * failure is shown to the user as an error toast.
 */
package vin.Class;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import vin.controller.FXMLDocumentController;

/**
 * Uploads a file to the Sk1 server on its file port (the main port + 1, chosen by the caller).
 * Wire form, one new connection per file:
 *   client: "<tipo>#@<file name>#@<length in bytes>\n" (UTF-8), then exactly that many raw bytes,
 *           then it half-closes its output;
 *   server: handles the file (tipo says what to do with it) and answers one line, "#ERR: <message>"
 *           on failure, anything else (e.g. "#OK") on success, then closes.
 */
public class SendFileToSk1 {

    /**
     * Returns true unless the connection fails or the reply is missing or contains "#ERR". On
     * false the toast has already been shown, and the caller gets only the flag, no message text.
     */
    public boolean sendFile(String tipo, File file, String ip, int port) {
        String resp;
        try (Socket socket = new Socket(ip, port); InputStream in = new FileInputStream(file)) {
            OutputStream out = socket.getOutputStream();
            out.write((tipo + "#@" + file.getName() + "#@" + file.length() + "\n").getBytes(StandardCharsets.UTF_8));
            // The header announces file.length() taken before streaming, so if the file changed
            // while being sent, the byte count the server expects would differ from the bytes
            // written.
            in.transferTo(out);
            out.flush();
            // Half-closing tells the server that no more bytes follow, while the input stays open
            // for the reply.
            socket.shutdownOutput();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            resp = reader.readLine();
        } catch (IOException ex) {
            // Connection and I/O failures become an "#ERR:" reply, so they follow the same toast
            // path as a server error.
            resp = "#ERR: " + ex.getMessage();
        }
        // A null reply means the server closed without answering; it is treated as a failure with
        // its own message.
        if (resp == null || resp.contains("#ERR")) {
            FXMLDocumentController.toast.startToast(resp == null ? "#ERR: nessuna risposta dal server" : resp, "ERRORE", "ERRORE");
            return false;
        }
        return true;
    }
}
