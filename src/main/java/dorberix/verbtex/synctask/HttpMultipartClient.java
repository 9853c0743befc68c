/*
 * Uploads one stream as a single-part multipart/form-data POST and returns the server's JSON
 * answer as a StatusResult. addFile must come before send, which builds the body from a boundary
 * head, exactly length raw bytes and a closing boundary, and declares that total up front. Each
 * written chunk is reported to observers as an Integer byte count. The stream and the connection
 * are closed whether send succeeds or throws.
 */
package dorberix.verbtex.synctask;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Observable;
import java.util.UUID;

import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;

/**
 * Posts one file as multipart/form-data to an action of the server and parses the JSON status it
 * answers. Observers get the byte count of each chunk sent.
 */
public class HttpMultipartClient extends Observable {

    /**
     * Multipart bodies separate their lines with CRLF.
     */
    private static final String LINE_END = "\r\n";
    private final String host;
    private final String action;
    private final int port;
    private final String cookie;
    /**
     * A new value for each instance: 11 fixed characters plus the 32 hex digits of a UUID without
     * dashes, 43 characters in all.
     */
    private final String boundary = "----VerbTeX" + UUID.randomUUID().toString().replace("-", "");
    private String fileName;
    private InputStream inputStream;
    private int length;

    /**
     * The scheme follows Constant.SERVER_ADDRESS. A null cookie sends the request without a
     * session.
     */
    public HttpMultipartClient(String host, String action, int port, String cookie) {
        this.host = host;
        this.action = action;
        this.port = port;
        this.cookie = cookie;
    }

    /**
     * length is the exact number of bytes sent from the stream and is part of the declared content
     * length.
     */
    public void addFile(String fileName, InputStream inputStream, int length) {
        this.fileName = fileName;
        this.inputStream = inputStream;
        this.length = length;
    }

    /**
     * Sends length bytes of the added stream and closes it. Any status other than 200 or a body
     * that is no status JSON throws.
     */
    public StatusResult send() throws Exception {
        HttpURLConnection con = null;
        try {
            // HTTPS is used only when the configured server address uses it; the action is
            // appended directly after the port.
            String scheme = Constant.SERVER_ADDRESS.startsWith(Constant.SERVER_HTTPS) ? Constant.SERVER_HTTPS : Constant.SERVER_HTTP;
            URL url = new URL(scheme + host + ":" + port + action);
            // The head is encoded as UTF-8 bytes so the declared length counts the bytes of a
            // non-ASCII file name, not its characters.
            byte[] head = ("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + LINE_END
                    + "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes(StandardCharsets.UTF_8);
            // With the 43-character boundary the tail is always 51 bytes.
            byte[] tail = (LINE_END + "--" + boundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8);

            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(Constant.SERVER_TIMEOUT_CONNECT);
            con.setReadTimeout(Constant.SERVER_TIMEOUT_READ_LONG);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            // Head, file and tail must add up to exactly this total, for example 180 + 20000 + 51
            // = 20231; writing more, or closing after fewer bytes, fails with an IOException.
            con.setFixedLengthStreamingMode((long) head.length + length + tail.length);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (cookie != null) {
                con.setRequestProperty("Cookie", cookie);
            }
            con.setRequestProperty("mobile", "a");
            con.setRequestProperty("clientId", "" + Global.clientId);

            try (OutputStream out = con.getOutputStream()) {
                out.write(head);
                byte[] buffer = new byte[8192];
                int remaining = length;
                int read;
                // Never reads past length even if the stream holds more, and stops early at end of
                // stream; a length of 20000 is sent in chunks of 8192, 8192 and 3616.
                while (remaining > 0 && (read = inputStream.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
                    out.write(buffer, 0, read);
                    remaining -= read;
                    setChanged();
                    notifyObservers(read);
                }
                out.write(tail);
            }

            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ConnectException("[send] Server answered " + con.getResponseCode());
            }

            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The lines are joined again with CHARACTER_NEWLINE before Gson parses the
                    // whole text.
                    sb.append(line).append(Constant.CHARACTER_NEWLINE);
                }
            }
            return new Gson().fromJson(sb.toString(), StatusResult.class);
        } finally {
            // Runs after success and after every exception, so the caller's stream is always
            // closed.
            if (inputStream != null) {
                inputStream.close();
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
