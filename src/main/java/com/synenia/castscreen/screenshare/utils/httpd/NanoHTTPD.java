/*
 * Runs a minimal HTTP server whose answers come from serve(), which a subclass overrides. A daemon
 * accept thread records each connection in sessions and passes it to the shared thread pool. There
 * handle() parses the request, calls serve(), and send() writes the status line, headers and body
 * before the socket closes. The accept thread, the pool workers and stop() all change sessions,
 * and each holds its lock while doing so. Response builds the answer from text, a stream, an
 * attachment, or a whole file or one byte range of it.
 */
package com.synenia.castscreen.screenshare.utils.httpd;

import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.ThreadPoolManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * A small HTTP/1.0 server: the constructor binds the port and starts accepting; each request is
 * parsed (method, URI without its query, query parameters, headers with lower-case names) and
 * answered with what serve() returns, one request a connection. stop() closes the port at once.
 */
public class NanoHTTPD {
    private static final String TAG = "NanoHTTPD";

    private final ServerSocket serverSocket;
    private final Thread acceptThread;
    /**
     * Connections accepted and not yet finished; stop() closes them so that sessions blocked in a
     * read end at once.
     */
    private final Set<Socket> sessions = new HashSet<>();

    public NanoHTTPD(int port) throws IOException {
        serverSocket = new ServerSocket();
        // Set before bind, the only point where it has effect, so a restarted server can take the
        // port again while old connections linger.
        serverSocket.setReuseAddress(true);
        // Port 0 lets the system choose a free port; getPort() then reports which one.
        serverSocket.bind(new InetSocketAddress(port));
        acceptThread = new Thread(() -> {
            try {
                while (true) {
                    // Blocks until a client connects; once stop() closes the server socket it
                    // throws, which ends this loop.
                    Socket socket = serverSocket.accept();
                    synchronized (sessions) {
                        // Registered before the pool runs handle(), so stop() can close it even if
                        // its session has not started yet.
                        sessions.add(socket);
                    }
                    ThreadPoolManager.getInstance().execute(() -> handle(socket));
                }
            } catch (IOException e) {
                // the server socket was closed by stop()
            }
        }, "NanoHTTPD:" + port);
        // A daemon thread does not keep the process alive if stop() is never called.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        // The port actually bound, which differs from the constructor argument when that was 0.
        return serverSocket.getLocalPort();
    }

    /**
     * Closes the listening socket and the open connections, and waits for the accept thread.
     */
    public void stop() {
        try {
            // Closing the listening socket first makes accept() throw, so the accept thread stops
            // taking connections.
            serverSocket.close();
            synchronized (sessions) {
                for (Socket socket : sessions) {
                    // A closed socket makes the worker's pending read throw, so handle() ends
                    // through its catch and finally.
                    socket.close();
                }
                sessions.clear();
            }
            // Returns once the accept loop has left on its IOException; an interrupt while waiting
            // is only printed.
            acceptThread.join();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers one request; the default answers 404. Header names are lower case.
     */
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        // Subclasses override this; the files argument is always an empty Properties, because
        // request bodies are never read.
        return new Response("404 Not Found", "text/plain", "Not Found");
    }

    private void handle(Socket socket) {
        // The try-with-resources block closes the connection on every path, so each connection
        // carries exactly one request.
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // Null when the client closed the connection before sending a request line.
            String line = in.readLine();
            if (line == null) {
                return;
            }
            StringTokenizer st = new StringTokenizer(line);
            // A request line such as "GET /a?b=1 HTTP/1.0" has three tokens; with fewer than two
            // there is no URI.
            if (st.countTokens() < 2) {
                send(s.getOutputStream(), new Response("400 Bad Request", "text/plain", "BAD REQUEST"));
                return;
            }
            String method = st.nextToken();
            String uri = st.nextToken();
            Properties parms = new Properties();
            // The query is split off before the path is decoded, so an encoded "?" in the path
            // stays part of it: "/x%3Fy?id=5" gives parms id=5 and uri "/x?y".
            int q = uri.indexOf('?');
            if (q >= 0) {
                decodeParms(uri.substring(q + 1), parms);
                uri = uri.substring(0, q);
            }
            // URLDecoder also turns "+" into a space.
            uri = URLDecoder.decode(uri, "UTF-8");
            Properties header = new Properties();
            // Headers end at the first empty line or at end of stream; nothing after them is read.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                // Lines without a name before the colon are dropped, and a repeated header name
                // keeps only its last value.
                if (colon > 0) {
                    // Names are lower-cased so that serve() and the file Response can look up
                    // "range" however the client spelled it.
                    header.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            Response response = serve(uri, method, header, parms, new Properties());
            // An override that returns null gets the same 404 as the default.
            if (response == null) {
                response = new Response("404 Not Found", "text/plain", "Not Found");
            }
            send(s.getOutputStream(), response);
        } catch (Exception e) {
            // Parse errors, write failures and sockets closed by stop() all end up here and are
            // only logged.
            LogUtils.d(TAG, "session ended: " + e);
        } finally {
            synchronized (sessions) {
                // Removed in finally, so the set holds only sessions that are still running.
                sessions.remove(socket);
            }
        }
    }

    private static void decodeParms(String query, Properties parms) throws IOException {
        // Empty pairs from "a=1&&b" are skipped, and "b", which has no "=", maps to "".
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first "=" splits a pair: "k=a=b" gives k the value "a=b".
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                parms.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } else {
                parms.put(URLDecoder.decode(pair, "UTF-8"), "");
            }
        }
    }

    private static void send(OutputStream out, Response response) throws IOException {
        // send() runs on several pool threads at once, and SimpleDateFormat instances must not be
        // shared between threads, so each call makes its own.
        SimpleDateFormat format = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder head = new StringBuilder("HTTP/1.0 ").append(response.status).append("\r\n");
        if (response.mimeType != null) {
            head.append("Content-Type: ").append(response.mimeType).append("\r\n");
        }
        head.append("Date: ").append(format.format(new Date())).append("\r\n");
        // With length -1 no Content-Length is sent; the client reads to end of stream, which
        // Connection: close provides.
        if (response.length >= 0) {
            head.append("Content-Length: ").append(response.length).append("\r\n");
        }
        for (Map.Entry<Object, Object> e : response.header.entrySet()) {
            head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        // The empty line ends the header block; the body follows directly.
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (response.data != null) {
            // The body stream is closed once it has been sent, including a FileInputStream opened
            // by the file constructor.
            try (InputStream data = response.data) {
                byte[] buffer = new byte[16 * 1024];
                // The known length caps the bytes sent even when the stream holds more: a 100-byte
                // range with a 16 KiB buffer reads min(16384, 100) = 100 bytes, then left is 0 and
                // the loop stops.
                long left = response.length >= 0 ? response.length : Long.MAX_VALUE;
                int len;
                // A stream that ends before length bytes simply stops the body early.
                while (left > 0 && (len = data.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                    out.write(buffer, 0, len);
                    left -= len;
                }
            }
        }
        out.flush();
    }

    /**
     * One answer: status line text ("200 OK"), MIME type, body and extra headers.
     */
    public static class Response {
        public String status;
        public String mimeType;
        /**
         * Consumed and closed by send(); a Response can therefore be sent only once.
         */
        public InputStream data;
        /** Body length in bytes, -1 when unknown (the body then runs to the end of the stream). */
        public long length = -1;
        /**
         * Extra headers, written after Content-Type, Date and Content-Length.
         */
        public Properties header = new Properties();

        /**
         * Text bodies get their length from the UTF-8 bytes, so "Not Found" is sent with
         * Content-Length 9.
         */
        public Response(String status, String mimeType, String txt) {
            this.mimeType = mimeType;
            setText(status, txt);
        }

        /**
         * The length stays -1, so the body runs until the stream ends.
         */
        public Response(String status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        /**
         * A download: the body is sent whole as an attachment saved under fileName (the request's
         * header is not needed for that).
         */
        public Response(String status, String mimeType, InputStream data, String fileName, Properties header) {
            this(status, mimeType, data);
            // A fileName of "a.apk" gives the header value: attachment; filename="a.apk".
            addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }

        /**
         * A file, whole (200) or the byte range that the request's "range" header asks for (206);
         * 404 when the file is missing, 416 when the range starts past its end.
         */
        public Response(String mimeType, File file, Properties header) {
            this.mimeType = mimeType;
            // A null path or a directory both answer 404.
            if (file == null || !file.isFile()) {
                this.mimeType = "text/plain";
                setText("404 Not Found", "FILE NOT FOUND");
                return;
            }
            long size = file.length();
            long start = 0;
            // end is the inclusive index of the last byte; it is -1 for an empty file.
            long end = size - 1;
            String range = header == null ? null : header.getProperty("range");
            boolean partial = false;
            // Only the "bytes=" form is read; any other range header is ignored and the whole file
            // goes out with 200.
            if (range != null && range.startsWith("bytes=")) {
                String spec = range.substring(6);
                int minus = spec.indexOf('-');
                try {
                    // "bytes=100-199" gives start 100 and end min(size-1, 199); "bytes=100-" keeps
                    // end at size-1.
                    if (minus > 0) {
                        start = Long.parseLong(spec.substring(0, minus).trim());
                        String last = spec.substring(minus + 1).trim();
                        // For a list such as "0-9,20-29" the end part contains a comma, so only
                        // the first start is used and the range runs to the end of the file.
                        if (!last.isEmpty() && !last.contains(",")) {
                            end = Math.min(end, Long.parseLong(last));
                        }
                    } else if (minus == 0) {
                        // A suffix range counts back from the end: "bytes=-500" on a 2000-byte
                        // file gives start 1500 and end 1999, and a suffix longer than the file
                        // starts at 0.
                        start = Math.max(0, size - Long.parseLong(spec.substring(1).trim()));
                    }
                    partial = true;
                } catch (NumberFormatException ignored) {
                    // A number that cannot be parsed leaves partial false, so "bytes=10-x" answers
                    // the whole file with 200.
                    start = 0;
                }
            }
            if (partial && start >= size) {
                this.mimeType = "text/plain";
                setText("416 Requested Range Not Satisfiable", "");
                addHeader("Content-Range", "bytes */" + size);
                return;
            }
            try {
                InputStream in = new FileInputStream(file);
                long skipped = 0;
                // skip() may skip fewer bytes than asked, so the loop repeats; a return of 0 or
                // less stops it.
                while (skipped < start) {
                    long n = in.skip(start - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }
                this.data = in;
            } catch (IOException e) {
                this.mimeType = "text/plain";
                setText("403 Forbidden", "FORBIDDEN: Reading file failed.");
                return;
            }
            // Both ends count: "bytes=100-199" sends 100 bytes.
            this.length = end - start + 1;
            // Sent with both 200 and 206, so clients learn they may ask for ranges.
            addHeader("Accept-Ranges", "bytes");
            if (partial) {
                this.status = "206 Partial Content";
                // For example "bytes 100-199/2000".
                addHeader("Content-Range", "bytes " + start + "-" + end + "/" + size);
            } else {
                this.status = "200 OK";
            }
        }

        private void setText(String status, String txt) {
            // A null text gives an empty body with Content-Length 0.
            byte[] bytes = txt == null ? new byte[0] : txt.getBytes(StandardCharsets.UTF_8);
            this.status = status;
            this.data = new ByteArrayInputStream(bytes);
            this.length = bytes.length;
        }

        public void addHeader(String name, String value) {
            // Properties keys are case-sensitive, so adding the same name again replaces its value
            // only when the spelling matches exactly.
            header.put(name, value);
        }
    }
}
