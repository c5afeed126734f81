// Stand-in for the backend servers (stream.example, stream-mirror.example, stream.appvendor.example, search-*.example): one HTTP server on 127.0.0.1:80 and HTTPS on :443.
package standin.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * The code's hosts reach it through -Djdk.net.hosts.file; HTTPS uses the default SSL context, whose key
 * (javax.net.ssl.keyStore) is the certificate keytool made for those hosts. Request lines are read leniently,
 * since the clients send some query values unencoded (e.g. appids=["a"]).
 */
public final class StandInServer {
    private StandInServer() {
    }

    /** Starts the server once per JVM; further calls, from any class loader, do nothing. */
    public static void start() {
        if (System.getProperties().putIfAbsent("standin.server", "up") != null) {
            return;
        }
        try {
            Backend backend = new Backend(new File(System.getProperty("standin.data", "stubs/standin/server/data")));
            InetAddress local = InetAddress.getByName("127.0.0.1");
            listen(bind(ServerSocketFactory.getDefault(), 80, local), backend);
            listen(bind(SSLServerSocketFactory.getDefault(), 443, local), backend);
        } catch (IOException | InterruptedException e) {
            System.getProperties().remove("standin.server");
            throw new IllegalStateException("stand-in server could not start", e);
        }
    }

    /** Waits up to 5 minutes for a port another test JVM on this machine holds (each holds it until it exits). */
    private static ServerSocket bind(ServerSocketFactory factory, int port, InetAddress local) throws IOException, InterruptedException {
        for (int tries = 0; ; tries++) {
            try {
                return factory.createServerSocket(port, 50, local);
            } catch (BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    private static void listen(ServerSocket server, Backend backend) {
        daemon(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> answer(socket, backend));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "standin-server");
        thread.setDaemon(true);
        thread.start();
    }

    private static void answer(Socket socket, Backend backend) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            String line = readLine(in);
            int first = line.indexOf(' '), last = line.lastIndexOf(' ');
            if (first < 0 || last <= first) {
                return;
            }
            // The method is dropped here and the Host header is skipped below, so requests for
            // every host this class stands in for reach one Backend, chosen by path and parameters
            // alone, where the real hosts are separate servers.
            String target = line.substring(first + 1, last);
            int length = 0;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            in.readFully(body);
            int q = target.indexOf('?');
            Map<String, String> params = new HashMap<>();
            parse(q < 0 ? "" : target.substring(q + 1), params);
            parse(new String(body, StandardCharsets.UTF_8), params);
            Backend.Reply reply = backend.answer(q < 0 ? target : target.substring(0, q), params);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Error") + "\r\nContent-Type: "
                    + reply.type + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void parse(String query, Map<String, String> into) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }
}
