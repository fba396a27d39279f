/*
 * Part of the stand-in for the app's server (see Main): the socket push the app's nocket client
 * connects to. It gives out device ids and the socket's address over HTTP, takes connections on a
 * loopback port, reads the client's authorisation, and sends each device the messages queued for
 * it (through /admin/push) until the device acknowledges them.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Push {

    private final Server server;
    private ServerSocket socket;
    private volatile boolean running;

    Push(Server server) {
        this.server = server;
    }

    void register() {
        server.route("/api/id/device", new Server.Handler() {
            @Override
            public Server.Reply handle(Server.Req r) {
                long id = server.next();
                Server.list(server.db, "devices").add(id);
                return Server.json(Json.obj("device_id", id));
            }
        });
        server.route("/api/route/hash", new Server.Handler() {
            @Override
            public Server.Reply handle(Server.Req r) {
                if (!known(r.queryParam("did"))) {
                    return Server.json(Json.obj("ok", false, "reason", "unknown device " + r.queryParam("did")));
                }
                return Server.json(Json.obj("ok", true, "addr", "127.0.0.1:" + socket.getLocalPort()));
            }
        });
        // Queues a message for one device (did) or for every device (no did): type 2 (default) a notice the app
        // broadcasts, type 0 a push the app shows as a notification (title, content; action, default 4, and url),
        // sent as the app's PushHelper reads it: its JSON DES-encrypted with the app's key, in Base64.
        server.route("/admin/push", new Server.Handler() {
            @Override
            public Server.Reply handle(Server.Req r) throws Exception {
                if (r.param("content").isEmpty()) {
                    return Server.err(1, "content is required");
                }
                long id = server.next();
                long now = System.currentTimeMillis();
                String content = r.param("content");
                if (r.intParam("type", 2) == 0) {
                    String item = Json.write(Json.obj("id", String.valueOf(id), "title", r.param("title"), "msg", content,
                            "action", r.param("action").isEmpty() ? "4" : r.param("action"), "show", "3", "url", r.param("url")));
                    javax.crypto.Cipher des = javax.crypto.Cipher.getInstance("DES/ECB/PKCS5Padding");
                    des.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.SecretKeyFactory.getInstance("DES")
                            .generateSecret(new javax.crypto.spec.DESKeySpec("YOUR_KEY".getBytes(StandardCharsets.UTF_8))));
                    content = java.util.Base64.getEncoder().encodeToString(des.doFinal(item.getBytes(StandardCharsets.UTF_8)));
                }
                Server.list(server.db, "push").add(Json.obj("id", id, "did", r.param("did"),
                        "type", r.intParam("type", 2), "title", r.param("title"), "content", content,
                        "time", now, "expire", now + 7L * 24 * 3600 * 1000, "acked", new java.util.ArrayList<Object>()));
                server.notifyAll();
                return Server.ok(Json.obj("id", id));
            }
        });
    }

    private boolean known(String did) {
        for (Object d : Server.list(server.db, "devices")) {
            if (String.valueOf(d).equals(did)) {
                return true;
            }
        }
        return false;
    }

    void start() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        running = true;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        final Socket s = socket.accept();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                session(s);
                            }
                        }, "push-session");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "push-accept");
        accept.setDaemon(true);
        accept.start();
    }

    void stop() {
        running = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        synchronized (server) {
            server.notifyAll();
        }
    }

    /** meta, auth, the queued messages, online; then new messages as they are queued. */
    private void session(Socket s) {
        try {
            s.setSoTimeout(0);
            final DataOutputStream out = new DataOutputStream(s.getOutputStream());
            final DataInputStream in = new DataInputStream(s.getInputStream());
            send(out, 2, new byte[]{0, (byte) 180});
            byte[] auth = read(in);
            final String did = String.valueOf(java.nio.ByteBuffer.wrap(auth, 3, 8).getLong());
            final Set<Long> sent = new HashSet<Long>();
            synchronized (server) {
                if (!known(did)) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    DataOutputStream d = new DataOutputStream(b);
                    d.writeShort(1);
                    writeString(d, "device id illegal");
                    send(out, 1, b.toByteArray());
                    s.close();
                    return;
                }
                deliver(out, did, sent);
            }
            send(out, 4, new byte[0]);
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    readAcks(in, did);
                }
            }, "push-read");
            reader.setDaemon(true);
            reader.start();
            synchronized (server) {
                while (running && !s.isClosed() && reader.isAlive()) {
                    deliver(out, did, sent);
                    server.wait(1000);
                }
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(DataOutputStream out, String did, Set<Long> sent) throws IOException {
        long now = System.currentTimeMillis();
        for (Object o : Server.list(server.db, "push")) {
            Map<String, Object> m = (Map<String, Object>) o;
            long id = Server.num(m, "id");
            String to = Server.str(m, "did");
            if ((to.isEmpty() || to.equals(did)) && !sent.contains(id) && Server.num(m, "expire") > now
                    && !((List<Object>) m.get("acked")).contains(did)) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                d.writeLong(id);
                d.writeByte((int) Server.num(m, "type"));
                d.writeLong(id);
                writeString(d, "");
                writeString(d, Server.str(m, "title"));
                d.writeBoolean(false);
                writeString(d, Server.str(m, "content"));
                d.writeLong(Server.num(m, "time"));
                d.writeLong(Server.num(m, "expire"));
                send(out, 3, b.toByteArray());
                sent.add(id);
            }
        }
    }

    /** Reads heartbeats and acknowledgements (1/2: product, count, then job id, message id, tag). */
    @SuppressWarnings("unchecked")
    private void readAcks(DataInputStream in, String did) {
        try {
            while (true) {
                byte[] p = read(in);
                if (p[1] != 2) {
                    continue;
                }
                DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(p, 2, p.length - 2));
                d.skipBytes(d.readUnsignedShort());
                int count = d.readUnsignedByte();
                synchronized (server) {
                    for (int i = 0; i < count; i++) {
                        d.readLong();
                        long id = d.readLong();
                        d.skipBytes(d.readUnsignedShort());
                        for (Object o : Server.list(server.db, "push")) {
                            Map<String, Object> m = (Map<String, Object>) o;
                            if (Server.num(m, "id") == id && !((List<Object>) m.get("acked")).contains(did)) {
                                ((List<Object>) m.get("acked")).add(did);
                            }
                        }
                    }
                    server.save();
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private static byte[] read(DataInputStream in) throws IOException {
        byte[] p = new byte[in.readUnsignedShort()];
        in.readFully(p);
        return p;
    }

    private static void send(DataOutputStream out, int subtype, byte[] body) throws IOException {
        out.writeShort(body.length + 2);
        out.writeByte(1);
        out.writeByte(subtype);
        out.write(body);
        out.flush();
    }

    private static void writeString(DataOutputStream d, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        d.writeShort(b.length);
        d.write(b);
    }
}
