// Stand-in for the Firebase Realtime Database service: a small server on this machine that keeps
// the tree in memory, so that app instances in separate JVMs (like two phones) share one database.
// It starts from the seed file (system property melrario.firebase.seed, default
// stubs/firebase-seed.json) and listens on melrario.firebase.host:melrario.firebase.port (default
// 127.0.0.1:9400). One line of JSON per message, from DatabaseClient:
//   {"op":"set","path":"a/b","value":v}            v null deletes; ServerValue.TIMESTAMP is resolved
//   {"op":"listen","id":n,"path":"a/b","orderBy":c,"startAt":x,"endAt":y,"limit":k}
//   {"op":"unlisten","id":n}
// and back {"id":n,"value":v}: the listen's result at once, then again whenever a write changes it.
// A plain HTTP GET on the same port is answered with the caller's IP address as text (the seed's
// getIPWebsite points here). Run: java DatabaseServer [port]; tests: start(0), getPort(), stop().
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DatabaseServer {
    private static final String TAG = "DatabaseServer";
    private static final int DEFAULT_PORT = 9400;

    // A client's listen: a path and query, and the result last sent.
    private static class Listen {
        final Writer out;
        final int id;
        final List<String> path;
        final String orderBy;
        final Object startAt, endAt;
        final int limit;
        Object last;

        Listen(Writer out_, JSONObject msg_) {
            out = out_;
            id = msg_.optInt("id");
            path = Nodes.split(msg_.optString("path"));
            orderBy = msg_.opt("orderBy") instanceof String ? msg_.optString("orderBy") : null;
            startAt = Nodes.fromJson(msg_.opt("startAt"));
            endAt = Nodes.fromJson(msg_.opt("endAt"));
            limit = msg_.optInt("limit");
        }
    }

    private final ServerSocket serverSocket;
    private final Thread acceptor = new Thread(this::accept, TAG);
    private final Set<Socket> sockets = new HashSet<>();
    private final List<Listen> listens = new ArrayList<>();
    private Object root; // plain, see Nodes; replaced, never changed in place

    private DatabaseServer(ServerSocket serverSocket_) {
        serverSocket = serverSocket_;
    }

    static String host() {
        return System.getProperty("melrario.firebase.host", "127.0.0.1");
    }

    static int port() {
        return Integer.getInteger("melrario.firebase.port", DEFAULT_PORT);
    }

    // port_ 0 takes a free port.
    public static DatabaseServer start(int port_) throws IOException {
        DatabaseServer server = new DatabaseServer(new ServerSocket(port_, 50, InetAddress.getByName(host())));
        server.root = server.loadSeed();
        server.acceptor.setDaemon(true);
        server.acceptor.start();
        log("Listening on " + host() + ":" + server.getPort());
        return server;
    }

    public static void main(String[] args_) throws Exception {
        start(args_.length > 0 ? Integer.parseInt(args_[0]) : port()).acceptor.join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
            synchronized (sockets) {
                for (Socket s : sockets) s.close();
            }
        } catch (IOException e) {
            log("stop: " + e);
        }
    }

    // The seed with %SERVER% replaced by this server's host:port, so no address is fixed in it.
    private Object loadSeed() {
        String path = System.getProperty("melrario.firebase.seed", "stubs/firebase-seed.json");
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            return Nodes.fromJson(new JSONObject(text.replace("%SERVER%", host() + ":" + getPort())));
        } catch (IOException | JSONException e) {
            log("No seed read from " + path + ": " + e);
            return null;
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket s = serverSocket.accept();
                Thread t = new Thread(() -> serve(s), TAG + "-client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            log("Stopped: " + e);
        }
    }

    private void serve(Socket s_) {
        synchronized (sockets) {
            sockets.add(s_);
        }
        Writer out = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s_.getInputStream(), StandardCharsets.UTF_8));
            out = new BufferedWriter(new OutputStreamWriter(s_.getOutputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            if (line != null && line.startsWith("GET ")) {
                answerIP(s_, in);
            } else {
                for (; line != null; line = in.readLine()) handle(out, new JSONObject(line));
            }
        } catch (IOException | JSONException e) {
            log("Client: " + e);
        }
        synchronized (this) {
            for (int i = listens.size() - 1; i >= 0; i--) if (listens.get(i).out == out) listens.remove(i);
        }
        synchronized (sockets) {
            sockets.remove(s_);
        }
        try {
            s_.close();
        } catch (IOException e) {
            log("close: " + e);
        }
    }

    // The getIPWebsite page: the caller's address as text.
    private void answerIP(Socket s_, BufferedReader in_) throws IOException {
        for (String line = in_.readLine(); line != null && !line.isEmpty(); line = in_.readLine()) {
            // request headers, not needed
        }
        byte[] body = s_.getInetAddress().getHostAddress().getBytes(StandardCharsets.UTF_8);
        OutputStream out = s_.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private synchronized void handle(Writer out_, JSONObject msg_) {
        String op = msg_.optString("op");
        if ("set".equals(op)) {
            List<String> path = Nodes.split(msg_.optString("path"));
            root = put(root, path, 0, Nodes.fromJson(msg_.opt("value")));
            for (Listen l : listens) {
                int n = Math.min(l.path.size(), path.size());
                if (l.path.subList(0, n).equals(path.subList(0, n))) push(l, false);
            }
        } else if ("listen".equals(op)) {
            Listen l = new Listen(out_, msg_);
            listens.add(l);
            push(l, true);
        } else if ("unlisten".equals(op)) {
            int id = msg_.optInt("id");
            listens.removeIf(l -> l.out == out_ && l.id == id);
        }
    }

    // The tree node_ with value_ at path_ (from index i_), made of new maps along the path; empty
    // maps become null.
    private static Object put(Object node_, List<String> path_, int i_, Object value_) {
        if (i_ == path_.size()) return value_;
        Map<String, Object> copy = new HashMap<>(Nodes.children(node_));
        Object child = put(copy.get(path_.get(i_)), path_, i_ + 1, value_);
        if (child == null) copy.remove(path_.get(i_));
        else copy.put(path_.get(i_), child);
        return copy.isEmpty() ? null : copy;
    }

    // Sends the listen's result if it changed (or always, when force_).
    private void push(Listen l_, boolean force_) {
        Object node = root;
        for (String part : l_.path) node = Nodes.children(node).get(part);
        Object result = Nodes.query(node, l_.orderBy, l_.startAt, l_.endAt, l_.limit);
        if (!force_ && Objects.equals(result, l_.last)) return;
        l_.last = result;
        Map<String, Object> msg = new HashMap<>();
        msg.put("id", l_.id);
        msg.put("value", Nodes.toJson(result));
        try {
            l_.out.write(new JSONObject(msg) + "\n");
            l_.out.flush();
        } catch (IOException e) {
            log("Send: " + e);
        }
    }

    // Plain output rather than android.util.Log: the server also runs in a plain JVM.
    private static void log(String message_) {
        System.out.println(TAG + ": " + message_);
    }
}
