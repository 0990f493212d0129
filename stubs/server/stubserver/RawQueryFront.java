package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Port 80 in front of the JDK HttpServer, which refuses a request line whose query holds characters
 * a URI may not (the app sends raw JSON such as pids=[{"pid":5}]): each request's line has those
 * characters percent-encoded and goes on, one request a connection, to the server behind.
 */
final class RawQueryFront {
    private final ServerSocket socket;
    private final InetSocketAddress back;

    RawQueryFront(InetAddress address, int port, InetSocketAddress back) throws IOException {
        this.back = back;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, port), 64);
        daemon(this::accept);
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                daemon(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client; Socket b = new Socket(back.getAddress(), back.getPort())) {
            InputStream in = c.getInputStream();
            String text = head(in);
            int eol = text.indexOf("\r\n");
            if (eol < 0) return;
            StringBuilder sb = new StringBuilder(encode(text.substring(0, eol)));
            for (String line : text.substring(eol + 2).split("\r\n")) {
                if (!line.isEmpty() && !line.regionMatches(true, 0, "Connection:", 0, 11)) sb.append("\r\n").append(line);
            }
            sb.append("\r\nConnection: close\r\n\r\n");
            OutputStream out = b.getOutputStream();
            out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread body = daemon(() -> pipe(in, out));
            // the answer says so too, so that the client opens a new connection for its next request
            InputStream answer = b.getInputStream();
            String rh = head(answer);
            if (!rh.endsWith("\r\n\r\n")) return;
            c.getOutputStream().write((rh.substring(0, rh.length() - 2) + "Connection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            pipe(answer, c.getOutputStream());
            body.interrupt();
        } catch (IOException ignored) {
        }
    }

    /** Reads a message head up to its blank line. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) >= 0) {
            head.write(ch);
            byte[] h = head.toByteArray();
            int n = h.length;
            if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') break;
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    /** Percent-encodes, in the request line's target, the bytes a URI may not hold. */
    private static String encode(String requestLine) {
        StringBuilder sb = new StringBuilder();
        int first = requestLine.indexOf(' '), last = requestLine.lastIndexOf(' ');
        for (int i = 0; i < requestLine.length(); i++) {
            char ch = requestLine.charAt(i);
            boolean inTarget = i > first && i < last;
            if (inTarget && (ch <= ' ' || ch >= 0x7f || "\"<>\\^`{|}[]".indexOf(ch) >= 0)) {
                sb.append(String.format("%%%02X", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static void pipe(InputStream from, OutputStream to) {
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = from.read(buf)) > 0) {
                to.write(buf, 0, n);
                to.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stubserver-front");
        t.setDaemon(true);
        t.start();
        return t;
    }
}
