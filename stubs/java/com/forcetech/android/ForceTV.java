// Stand-in for the ForceTV native P2P stream engine; not the real library.
// a() serves plain HTTP on 127.0.0.1:9906: GET /cmd.xml?cmd=switch_chan&id=X switches to X
// (200 for a non-empty id), GET /X.ts then streams a few MPEG-TS packets for that id only.
package com.forcetech.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ForceTV {
    private static final int PORT = 9906;
    private static final int TS_PACKET = 188;
    private static final int TS_PACKETS = 16;

    private static HttpServer server;
    private static ExecutorService executor;
    private static volatile String channelId;

    /** Starts the engine; does nothing when it already runs. */
    public static synchronized void a() {
        if (server != null) {
            return;
        }
        try {
            final HttpServer s = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
            s.createContext("/", new Handler());
            ExecutorService ex = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ForceTV-http");
                    t.setDaemon(true);
                    return t;
                }
            });
            s.setExecutor(ex);
            // The server's dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    s.start();
                }
            }, "ForceTV-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            executor = ex;
        } catch (IOException e) {
            System.err.println("ForceTV: cannot listen on 127.0.0.1:" + PORT + ": " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Stops the engine and forgets the channel; fine when not started. */
    public static synchronized void stop() {
        channelId = null;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    private static class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String method = exchange.getRequestMethod();
                boolean head = "HEAD".equalsIgnoreCase(method);
                if (!head && !"GET".equalsIgnoreCase(method)) {
                    send(exchange, 404, "text/plain", new byte[0], false);
                    return;
                }
                String path = exchange.getRequestURI().getRawPath();
                if ("/cmd.xml".equals(path)) {
                    String query = exchange.getRequestURI().getRawQuery();
                    String cmd = param(query, "cmd");
                    String id = param(query, "id");
                    if ("switch_chan".equals(cmd) && id != null && id.length() > 0) {
                        channelId = id;
                        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                                + "<result cmd=\"switch_chan\" id=\"" + xml(id) + "\">ok</result>\n")
                                .getBytes("UTF-8");
                        send(exchange, 200, "text/xml; charset=utf-8", body, head);
                        return;
                    }
                } else if (path != null && path.endsWith(".ts") && path.length() > 4) {
                    String id = decode(path.substring(1, path.length() - 3));
                    String current = channelId;
                    if (current != null && current.equals(id)) {
                        send(exchange, 200, "video/mp2t", tsBody(), head);
                        return;
                    }
                }
                send(exchange, 404, "text/plain", "not found\n".getBytes("UTF-8"), head);
            } finally {
                exchange.close();
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body, boolean head)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** Null packets (PID 0x1FFF) of 188 bytes, each starting with the 0x47 sync byte. */
    private static byte[] tsBody() {
        byte[] b = new byte[TS_PACKET * TS_PACKETS];
        for (int p = 0; p < TS_PACKETS; p++) {
            int o = p * TS_PACKET;
            b[o] = 0x47;
            b[o + 1] = 0x1F;
            b[o + 2] = (byte) 0xFF;
            b[o + 3] = (byte) (0x10 | (p & 0x0F));
            for (int i = 4; i < TS_PACKET; i++) {
                b[o + i] = (byte) 0xFF;
            }
        }
        return b;
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (name.equals(decode(key))) {
                return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
