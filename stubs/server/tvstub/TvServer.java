// Stand-in for the TV service's server (test only). Serves api.tvservice.example,
// api.livetv.example and api.service.example over HTTPS on 127.0.0.1:443 (clients reach it via
// -Djdk.net.hosts.file=stubs/hosts and a trust store) and does the service's work on data seeded
// from stubs/seed.json: handshake sessions (version check, RSA key agreement, key update), AES
// exactly as CryptoUtils does it, request signatures, devices, users, packages, channel groups,
// channels, EPG, recharge cards, push messages, captcha images, config, app versions and the APK.
//
// Every reply is the envelope {"code": int, "dataCode": String, "msg": String}. Failures use
// code 4030 with the app's own error number in dataCode (login 60xx, register 11xx, user data
// 13xx, recharge 14xx, bind 15xx, reset 16xx, handshake 10xx, key update 12xx); 4060 asks for a
// device bind, 4011 tells the heartbeat that the session is over.
//
// Properties: tvstub.port (443), tvstub.host (127.0.0.1), tvstub.keystore
// (target/tls/server.p12, PKCS12, password changeit), tvstub.seed (stubs/seed.json).
package tvstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TvServer {
    private static TvServer instance;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final String seedPath;
    private final List<KeyPair> initialPairs = new ArrayList<>();
    private HttpsServer http;

    // state (guarded by this)
    private Data data;
    private final List<KeyPair> pairs = new ArrayList<>();         // newest last = current
    private final Map<String, Session> sessions = new HashMap<>(); // every token -> its session
    private final List<String> log = new ArrayList<>();
    private String lastCaptcha;
    private boolean offline;
    private String failNext, download;  // see failNext, setDownload
    private boolean noVersionList;
    private int epgShift;               // minutes
    private final Map<String, String> replies = new HashMap<>();   // path (lower case) -> its reply

    /** A user account. Getters for tests; the fields are the seed file's keys. */
    public static final class Account {
        String userID, alias, password, passwordHash, problem, answer, registeredFrom;
        int maxDevices = 1;
        boolean disabled;
        List<Data.Device> devices = new ArrayList<>();
        LinkedHashMap<Integer, Integer> packages = new LinkedHashMap<>(); // package id -> days left

        public String userId() { return userID; }
        public String alias() { return alias; }
        /** sha256 hex of the password, as LoginApi sends it. */
        public String passwordHash() { return passwordHash; }
        /** Days left over all packages (what the app shows). */
        public synchronized int days() { int n = 0; for (int d : packages.values()) n += d; return n; }
        public synchronized int days(int pkId) { Integer d = packages.get(pkId); return d == null ? 0 : d; }
        /** MAC addresses of the bound devices, oldest first. */
        public synchronized List<String> devices() {
            List<String> macs = new ArrayList<>();
            for (Data.Device d : devices) macs.add(d.mac);
            return macs;
        }
        @Override public String toString() { return "Account{" + userID + "/" + alias + ", days=" + days() + ", devices=" + devices() + "}"; }
    }

    private static final class Session {
        String commToken, agreed, key, pkg, rsaUpdate, aesKey, captcha;
        int pair = -1;                                   // key pair the version check named
        String bindTicket, bindMac, bindSign; Account bindUser;  // pending device bind (after 4060)
        Account user; String feature, mac;               // set on login sessions
        String ended;                                    // login sessions: "taken", "out", "expired"
        Session login;                                   // handshake sessions: the latest login made on them
    }

    private static final class Reply {
        int http = 200; String type = "application/json; charset=utf-8"; byte[] body; String note;
        String download;
    }

    // ------------------------------------------------------------------ test / start API

    /** Starts the server once per JVM (127.0.0.1:443, seed stubs/seed.json); returns the running one. */
    public static synchronized TvServer start() {
        if (instance == null) {
            TvServer s = new TvServer(System.getProperty("tvstub.seed", "stubs/seed.json"));
            s.listen(System.getProperty("tvstub.host", "127.0.0.1"),
                    Integer.getInteger("tvstub.port", 443),
                    System.getProperty("tvstub.keystore", "target/tls/server.p12"));
            instance = s;
        }
        return instance;
    }

    /** Start command: [key store path] [seed path]; prints the current public key on the first line. */
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("tvstub.keystore", args[0]);
        if (args.length > 1) System.setProperty("tvstub.seed", args[1]);
        System.out.println(start().publicKey());
        try {
            Thread.currentThread().join(); // serve until killed
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Base64 X.509 of the current key pair: the text for FavoriteStore.saveRsaKey. */
    public synchronized String publicKey() { return publicKeyText(pairs.get(pairs.size() - 1)); }

    /** Makes a new pair the current one; older pairs still serve key agreement (and trigger rsaUpdate). */
    public synchronized void rotateKey() { pairs.add(newPair()); }

    /** Reloads the seed, drops all sessions, captcha and log, and returns to the first key pair. */
    public synchronized void reset() {
        data = loadSeed(seedPath);
        sessions.clear();
        log.clear();
        lastCaptcha = null;
        failNext = download = null;
        noVersionList = false;
        epgShift = 0;
        replies.clear();
        pairs.clear();
        pairs.addAll(initialPairs);
    }

    /** The account with this user ID or alias, or null. */
    public synchronized Account account(String idOrAlias) { return data.user(idOrAlias); }

    /** Whether the recharge card with this number has been used (false for unknown cards). */
    public synchronized boolean cardUsed(String number) {
        Data.Card c = data.card(number);
        return c != null && c.usedBy != null;
    }

    /** Queues a push message (type 0..3) for one user ID, or for everyone when userId is null. */
    public synchronized void queuePush(String userId, int type, String msg) {
        Data.Push p = new Data.Push();
        p.user = userId; p.type = type; p.msg = msg;
        data.push.add(p);
    }

    /** Ends every login session: the heartbeat then answers 4011. */
    public synchronized void expireSessions() {
        for (Session s : sessions.values()) if (s.user != null && s.ended == null) s.ended = "expired";
    }

    /** Sets the newest app version the version check offers (code above the app's: update). */
    public synchronized void setAppVersion(int code, String name, boolean forced) {
        data.app.code = code; data.app.name = name; data.app.forced = forced;
    }

    /** The HTTPS URL of the current version's APK. */
    public synchronized String appUrl() { return "https://api.service.example/download/" + apkName(); }

    /** The code drawn in the most recent captcha image. */
    public synchronized String lastCaptcha() { return lastCaptcha; }

    /** While offline, every request is cut off unanswered, as by a network failure. */
    public synchronized void setOffline(boolean offline) { this.offline = offline; }

    /** The next request to this path (e.g. "/v100/User/Login") answers HTTP 500 with an empty body. */
    public synchronized void failNext(String path) { failNext = path; }

    /** How the APK goes out: "unsized" with no content length, "cut" broken off halfway; null as usual. */
    public synchronized void setDownload(String how) { download = how; }

    /** Push replies leave out the version list. */
    public synchronized void dropVersionList() { noVersionList = true; }

    /** Moves every EPG programme later by this many minutes, round the clock (one then runs over midnight). */
    public synchronized void shiftEpg(int minutes) { epgShift = minutes; }
    /** Until reset, answers this path with this JSON, or cuts it off unanswered when json is null. */
    public synchronized void setReply(String path, String json) { replies.put(path.toLowerCase(), json); }

    /** One line per request handled: "Path code[/dataCode]". */
    public synchronized List<String> requestLog() { return new ArrayList<>(log); }

    // ------------------------------------------------------------------ HTTP

    private TvServer(String seedPath) {
        this.seedPath = seedPath;
        initialPairs.add(newPair());
        reset();
    }

    private void listen(String host, int port, String keyStorePath) {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStorePath)) { ks.load(in, "changeit".toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            http = HttpsServer.create(new InetSocketAddress(host, port), 50);
            http.setHttpsConfigurator(new HttpsConfigurator(ssl));
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "tvstub");
                t.setDaemon(true);
                return t;
            }));
            http.createContext("/", this::handle);
            // started from a daemon thread so that its dispatcher thread is a daemon too: the
            // server never keeps a test JVM alive (main() waits by itself)
            Thread starter = new Thread(http::start, "tvstub-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.out.println("[tvstub] listening on https://" + host + ":" + port + " (seed " + seedPath + ")");
        } catch (Exception e) {
            throw new IllegalStateException("tvstub: cannot serve on " + host + ":" + port
                    + " with key store " + keyStorePath + ": " + e, e);
        }
    }

    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        synchronized (this) {
            if (offline || replies.containsKey(path.toLowerCase()) && replies.get(path.toLowerCase()) == null) {
                ex.close();
                return;
            }
        }
        Reply r;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            Map<String, String> p = params(ex);
            synchronized (this) {
                r = route(path, host, p);
                log.add(path + " " + r.note);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = json(500, "{\"code\":5000,\"msg\":\"" + e + "\"}");
            r.note = "500";
        }
        System.out.println("[tvstub] " + ex.getRequestMethod() + " " + path + " -> " + r.note);
        try {
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.http, "unsized".equals(r.download) ? 0 : r.body.length);
            if ("cut".equals(r.download)) ex.getResponseBody().write(r.body, 0, r.body.length / 2); // ex.close() drops the connection
            else try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
        } catch (IOException e) {
            System.out.println("[tvstub] " + path + ": reply not sent: " + e);
        } finally {
            ex.close();
        }
    }

    private Reply route(String path, String host, Map<String, String> p) {
        String url = "https://" + host + path;
        if (path.equalsIgnoreCase(failNext)) {
            failNext = null;
            Reply r = json(500, "");
            r.note = "500";
            return r;
        }
        if (replies.containsKey(path.toLowerCase())) {
            Reply r = json(200, replies.get(path.toLowerCase()));
            r.note = "200 (set reply)";
            return r;
        }
        switch (path.toLowerCase()) {
            case "/v100/core/versioncheck": return versionCheck(url, p);
            case "/v100/core/keyagree":     return keyAgree(url, p);
            case "/v100/core/rsaupdate":    return rsaUpdate(url, p);
            case "/v100/core/getconfig":    return config(url, p);
            case "/v100/core/getverify":    return captcha(url, p);
            case "/v100/core/keep":         return keep(url, p);
            case "/v100/user/login":        return login(url, p);
            case "/v100/user/reg":          return register(url, p);
            case "/v100/user/binddevice":   return bindDevice(url, p);
            case "/v100/user/resetuserpwd": return resetPassword(url, p);
            case "/v100/user/getuserdatas": return userData(url, p);
            case "/v100/user/recharge":     return recharge(url, p);
            case "/v100/user/push":         return push(url, p);
            case "/v100/user/out":          return logout(url, p);
            case "/v100/link/getchannel":   return channels(p);
            case "/v100/link/getepg":       return epg(url, p);
            default:
                if (path.equals("/download/" + apkName())) {
                    Reply r = new Reply();
                    r.type = "application/vnd.android.package-archive";
                    r.body = Blobs.apk("com.pelsatro.CHTHD", data.app.code, data.app.name);
                    r.note = "200 (" + r.body.length + " bytes)";
                    r.download = download;
                    return r;
                }
                Reply r = json(404, "{\"code\":404,\"msg\":\"no such path\"}");
                r.note = "404";
                return r;
        }
    }

    // ------------------------------------------------------------------ handshake

    /** Form: key, version, package, rsa (sha256 hex of the client's public key text), nonce, timestamp, sign. */
    private Reply versionCheck(String url, Map<String, String> p) {
        if (!signed(url, p, null)) return fail(4030, "1006", "bad sign");
        String key = p.get("key");
        if (key == null || !key.matches("[0-9a-fA-F]{64}")) return fail(4030, "1002", "missing install key");
        int version;
        try { version = Integer.parseInt(p.get("version").trim()); } catch (RuntimeException e) { return fail(4030, "1003", "bad version"); }
        int pair = -1;
        for (int i = 0; i < pairs.size(); i++)
            if (sha256Hex(publicKeyText(pairs.get(i))).equalsIgnoreCase(String.valueOf(p.get("rsa")))) pair = i;
        if (pair < 0) return fail(4030, "1001", "unknown public key");
        Session s = new Session();
        s.key = key; s.pkg = p.get("package"); s.pair = pair; s.agreed = token(16);
        String token = token(32);
        sessions.put(token, s);
        Map<String, Object> d = obj("token", token, "agreed", s.agreed);
        if (data.app.code > version) {
            d.put("appurl", appUrl());
            d.put("appver", data.app.name);
            d.put("apptype", data.app.forced ? "App_Forced_Update" : "App_Update");
        }
        if (pair != pairs.size() - 1) d.put("rsaUpdate", s.rsaUpdate = token(16));
        return ok(gson.toJson(d), "2000" + (s.rsaUpdate != null ? " rsaUpdate" : "") + (d.containsKey("apptype") ? " " + d.get("apptype") : ""));
    }

    /** Form: token, agreed, key, data = Base64(RSA/ECB/PKCS1Padding(comm_str)), nonce, timestamp, sign. */
    private Reply keyAgree(String url, Map<String, String> p) {
        if (!signed(url, p, null)) return fail(4030, "1006", "bad sign");
        Session s = sessions.get(p.get("token"));
        if (s == null || s.agreed == null) return fail(4030, "1002", "unknown token");
        if (!s.agreed.equals(p.get("agreed"))) return fail(4030, "1004", "agreed does not match");
        if (!s.key.equalsIgnoreCase(String.valueOf(p.get("key")))) return fail(4030, "1005", "install key does not match");
        String comm = null;
        List<Integer> order = new ArrayList<>();
        order.add(s.pair);
        for (int i = pairs.size() - 1; i >= 0; i--) if (i != s.pair) order.add(i);
        for (int i : order) if (comm == null) comm = rsaDecrypt(pairs.get(i), p.get("data"));
        if (comm == null || comm.isEmpty()) return fail(4030, "1007", "cannot decrypt the key");
        s.aesKey = comm;
        s.commToken = token(32);
        sessions.put(s.commToken, s);
        return ok(aes(gson.toJson(obj("commToken", s.commToken)), comm), "2000");
    }

    /** data: {rsa_up_str, sign, comm_token}. */
    private Reply rsaUpdate(String url, Map<String, String> p) {
        Session s = keyed(p);
        if (s == null) return fail(4030, "1202", "unknown token");
        Map<String, String> d = decrypt(s, p);
        if (d == null) return fail(4030, "1202", "cannot read data");
        if (!signed(url, p, d)) return fail(4030, "1201", "bad sign");
        if (!s.commToken.equals(d.get("comm_token"))) return fail(4030, "1202", "comm_token does not match");
        if (s.rsaUpdate == null || !s.rsaUpdate.equals(d.get("rsa_up_str"))) return fail(4030, "1203", "no such key update");
        return ok(aes(gson.toJson(obj("code", "0", "publicKey", publicKey())), s.aesKey), "2000");
    }

    private Reply config(String url, Map<String, String> p) {
        if (!signed(url, p, null)) return fail(4030, "1006", "bad sign");
        Session s = keyed(p);
        if (s == null) return fail(4030, "1002", "unknown token");
        return ok(aes(gson.toJson(data.config), s.aesKey), "2000");
    }

    /** Form: token, nonce, timestamp, sign; answers a PNG and keeps its code in the session. */
    private Reply captcha(String url, Map<String, String> p) {
        Session s = sessions.get(p.get("token"));
        if (!signed(url, p, null) || s == null) {
            Reply r = json(403, "{\"code\":4030,\"dataCode\":\"1102\",\"msg\":\"unknown token or bad sign\"}");
            r.note = "403";
            return r;
        }
        String code = String.format("%04d", random.nextInt(10000));
        s.captcha = code;
        lastCaptcha = code;
        Reply r = new Reply();
        r.type = "image/png";
        r.body = Blobs.captchaPng(code, random);
        r.note = "200 captcha " + code;
        return r;
    }

    // ------------------------------------------------------------------ accounts

    /** token = handshake token; data: {comm_token, username, userpwd (sha256 hex), devicemac, devicesign, sign}. */
    private Reply login(String url, Map<String, String> p) {
        Session s = keyed(p);
        if (s == null) return fail(4030, "6002", "unknown token");
        Map<String, String> d = decrypt(s, p);
        if (d == null) return fail(4030, "6002", "cannot read data");
        if (!signed(url, p, d)) return fail(4030, "6001", "bad sign");
        if (!s.commToken.equals(d.get("comm_token"))) return fail(4030, "6002", "comm_token does not match");
        Account a = data.user(d.get("username"));
        if (a == null) return fail(4030, "6004", "no such user");
        if (a.disabled) return fail(4030, "6005", "user disabled");
        if (!a.passwordHash.equalsIgnoreCase(String.valueOf(d.get("userpwd")))) return fail(4030, "6006", "wrong password");
        String mac = lower(d.get("devicemac")), sign = d.get("devicesign");
        if (mac.isEmpty()) return fail(4030, "6011", "no device");
        if (sign == null || !sign.matches("[0-9a-fA-F]{64}")) return fail(4030, "6003", "bad device sign");
        Data.Device dev = device(a, mac);
        if (dev != null && dev.sign != null && !dev.sign.equalsIgnoreCase(sign)) return fail(4030, "6003", "device sign does not match");
        if (dev == null) {
            if (a.devices.size() >= a.maxDevices) {   // account full: the device has to be bound
                s.bindTicket = token(16); s.bindUser = a; s.bindMac = mac; s.bindSign = sign;
                return fail(4060, s.bindTicket, "device not bound to this account");
            }
            synchronized (a) { a.devices.add(new Data.Device(mac, sign)); }
        } else {
            dev.sign = sign;
        }
        for (Session o : sessions.values())
            if (o.user == a && o.ended == null) o.ended = "taken";
        Session ls = new Session();
        ls.user = a; ls.mac = mac; ls.pkg = s.pkg;
        ls.aesKey = token(24); ls.feature = token(16);
        String token = token(32);
        ls.commToken = token;
        sessions.put(token, ls);
        s.login = ls;
        Map<String, Object> user = obj("userID", a.userID, "alias", a.alias);
        return ok(aes(gson.toJson(obj("token", token, "commString", ls.aesKey, "feature", ls.feature, "user", user)), s.aesKey), "2000");
    }

    /** data: {code, devicemac, devicesign, asname (absent: quick register), problem, answer, comm_token, sign}. */
    private Reply register(String url, Map<String, String> p) {
        Session s = keyed(p);
        if (s == null) return fail(4030, "1102", "unknown token");
        Map<String, String> d = decrypt(s, p);
        if (d == null) return fail(4030, "1102", "cannot read data");
        if (!signed(url, p, d)) return fail(4030, "1101", "bad sign");
        if (!s.commToken.equals(d.get("comm_token"))) return fail(4030, "1102", "comm_token does not match");
        if (s.captcha == null || !s.captcha.equalsIgnoreCase(trim(d.get("code")))) {
            s.captcha = null;
            return fail(4030, "1103", "wrong captcha");
        }
        String mac = lower(d.get("devicemac")), sign = d.get("devicesign");
        if (mac.isEmpty() || sign == null || !sign.matches("[0-9a-fA-F]{64}")) return fail(4030, "1104", "bad device");
        String alias = trim(d.get("asname"));
        if (!alias.isEmpty() && (alias.length() < 5 || alias.length() > 32)) return fail(4030, "1108", "alias must have 5 to 32 characters");
        if (!alias.isEmpty() && data.user(alias) != null) return fail(4030, "1109", "alias taken");
        Account last = null;
        int count = 0;
        for (Account a : data.users) if (mac.equals(a.registeredFrom)) { count++; last = a; }
        if (count >= data.registrationsPerDevice)
            return fail(4030, "1107", last == null ? "_CURRENT_" : last.alias != null ? last.alias : last.userID);
        s.captcha = null;
        Account a = new Account();
        do { a.userID = String.valueOf(data.nextUserId++); } while (data.user(a.userID) != null);
        String password = String.format("%06d", random.nextInt(1000000));
        a.passwordHash = sha256Hex(password);
        a.alias = alias.isEmpty() ? null : alias;
        a.problem = d.get("problem"); a.answer = trim(d.get("answer"));
        a.registeredFrom = mac;
        a.devices.add(new Data.Device(mac, sign));
        a.packages.put(data.trial.pkId, data.trial.days);
        data.users.add(a);
        List<Object> bind = new ArrayList<>();
        bind.add(obj("pkid", String.valueOf(data.trial.pkId), "pknum", String.valueOf(data.trial.days)));
        Map<String, Object> user = obj("userID", a.userID, "password", password, "alias", a.alias, "bindpklist", bind);
        return ok(aes(gson.toJson(user), s.aesKey), "2000 new user " + a.userID);
    }

    /** token = handshake token; data: {comm_token, bind_str (the 4060 dataCode), devicemac, devicesign, sign}. */
    private Reply bindDevice(String url, Map<String, String> p) {
        Session s = keyed(p);
        if (s == null) return fail(4030, "1502", "unknown token");
        Map<String, String> d = decrypt(s, p);
        if (d == null) return fail(4030, "1502", "cannot read data");
        if (!signed(url, p, d)) return fail(4030, "1501", "bad sign");
        if (!s.commToken.equals(d.get("comm_token"))) return fail(4030, "1502", "comm_token does not match");
        if (s.bindTicket == null || !s.bindTicket.equals(d.get("bind_str"))) return fail(4030, "1503", "no such bind request");
        if (!s.bindMac.equals(lower(d.get("devicemac")))) return fail(4030, "1504", "device does not match");
        Account a = s.bindUser;
        synchronized (a) {
            while (a.devices.size() >= a.maxDevices) {  // the oldest device leaves the account
                Data.Device old = a.devices.remove(0);
                for (Session o : sessions.values())
                    if (o.user == a && old.mac.equals(o.mac) && o.ended == null) o.ended = "taken";
            }
            a.devices.add(new Data.Device(s.bindMac, s.bindSign));
        }
        s.bindTicket = null;
        return ok("0", "2000/0");
    }

    /** data: {code, devicemac, devicesign, username, problem, answer, newpwd (plain), comm_token, sign}. */
    private Reply resetPassword(String url, Map<String, String> p) {
        Session s = keyed(p);
        if (s == null) return fail(4030, "1602", "unknown token");
        Map<String, String> d = decrypt(s, p);
        if (d == null) return fail(4030, "1602", "cannot read data");
        if (!signed(url, p, d)) return fail(4030, "1601", "bad sign");
        if (!s.commToken.equals(d.get("comm_token"))) return fail(4030, "1602", "comm_token does not match");
        String code = trim(d.get("code"));
        if (s.captcha == null || !s.captcha.equalsIgnoreCase(code)) {
            s.captcha = null;
            return fail(4030, "1603", "wrong captcha");
        }
        s.captcha = null;
        Account a = data.user(trim(d.get("username")));
        if (a == null) return fail(4030, "1604", "no such user");
        if (a.answer == null || a.answer.isEmpty() || !String.valueOf(a.problem).equals(d.get("problem"))
                || !a.answer.equalsIgnoreCase(trim(d.get("answer")))) return fail(4030, "1605", "security answer does not match");
        String mac = lower(d.get("devicemac")), sign = d.get("devicesign");
        if (mac.isEmpty()) return fail(4030, "1607", "no device");
        if (sign == null || !sign.matches("[0-9a-fA-F]{64}")) return fail(4030, "1606", "bad device sign");
        String pwd = d.get("newpwd");
        if (pwd == null || pwd.isEmpty()) return fail(4030, "1609", "empty password");
        a.passwordHash = sha256Hex(pwd);
        return ok("0", "2000/0");
    }

    // ------------------------------------------------------------------ logged-in calls

    /** data: {feature, sign}. */
    private Reply userData(String url, Map<String, String> p) {
        Session s = live(p);
        if (s == null) return fail(4030, "1302", "not logged in");
        Map<String, String> d = decrypt(s, p);
        if (d == null || !s.feature.equals(d.get("feature"))) return fail(4030, "1302", "bad feature");
        if (!signed(url, p, d)) return fail(4030, "1301", "bad sign");
        List<Object> userData = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : s.user.packages.entrySet()) {
            Data.Pkg pk = data.pkg(e.getKey());
            if (pk == null || e.getValue() <= 0) continue;
            List<Object> groups = new ArrayList<>();
            for (int gid : pk.groups) {
                Data.Group g = data.group(gid);
                if (g != null) groups.add(obj("resourceId", g.id, "resourceName", g.name, "groudPass", g.pass));
            }
            userData.add(obj("pk_id", pk.id, "pk_name", pk.name, "use_time", e.getValue(), "pk_pwd", pk.pwd, "groud", groups));
        }
        if (userData.isEmpty()) return fail(4030, "1303", "no days left");
        List<Object> fips = new ArrayList<>();
        for (Data.Fip f : data.fips) fips.add(obj("ip", f.ip, "port", f.port, "type", f.type));
        return ok(aes(gson.toJson(obj("userData", userData, "fips", fips)), s.aesKey), "2000");
    }

    /** token, data = AES("resourceId:pkId") (pkId 0: any of the user's packages); unsigned. */
    private Reply channels(Map<String, String> p) {
        Session s = live(p);
        if (s == null) return fail(4030, "1302", "not logged in");
        String text = aesDecrypt(p.get("data"), s.aesKey);
        int rid, pk;
        try {
            String[] parts = text.trim().split(":");
            rid = Integer.parseInt(parts[0]);
            pk = Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            return fail(4030, "1301", "bad data");
        }
        Data.Group g = data.group(rid);
        if (g == null || !allowed(s.user, g, pk)) return fail(4030, "1304", "group not in the user's packages");
        List<Object> list = new ArrayList<>();
        for (Data.Channel c : g.channels)
            list.add(obj("id", c.id, "name", c.name, "nameAS", c.nameAS, "nameTW", c.nameTW, "nameEN", c.nameEN, "tvnum", c.tvnum));
        return ok(aes(gson.toJson(obj("code", 2000, "list", list)), s.aesKey), "2000 " + list.size() + " channels");
    }

    /** token, data = AES(channel id), nonce, timestamp, sign. Programmes cover the whole day. */
    private Reply epg(String url, Map<String, String> p) {
        Session s = live(p);
        if (s == null) return fail(4030, "1302", "not logged in");
        if (!signed(url, p, null)) return fail(4030, "1006", "bad sign");
        Data.Channel ch = null;
        try {
            int id = Integer.parseInt(aesDecrypt(p.get("data"), s.aesKey).trim());
            for (Data.Group g : data.groups)
                for (Data.Channel c : g.channels)
                    if (c.id == id && allowed(s.user, g, 0)) ch = c;
        } catch (RuntimeException e) {
            return fail(4030, "1301", "bad data");
        }
        if (ch == null) return fail(4030, "1304", "channel not in the user's packages");
        List<Object> epg = new ArrayList<>();
        int slot = 30 * (1 + ch.id % 3), n = data.programmes.size();
        for (int i = 0, start = 0; start < 24 * 60; i++, start += slot) {
            int end = Math.min(start + slot, 24 * 60 - 1);
            String name = n == 0 ? "节目 " + (i + 1) : data.programmes.get((ch.id + i) % n);
            epg.add(obj("name", name, "startTime", hhmm((start + epgShift) % 1440), "endTime", hhmm((end + epgShift) % 1440)));
        }
        Map<String, Object> list = obj("filmid", ch.filmid, "p2p", "p2p://127.0.0.1:9906/" + ch.filmid, "epg", epg);
        return ok(aes(gson.toJson(obj("code", 2000, "list", list)), s.aesKey), "2000 channel " + ch.id);
    }

    /** Heartbeat, data: {feature, sign}. 2000/"0" while the session is live, 4011 once it is over. */
    private Reply keep(String url, Map<String, String> p) {
        Session s = sessions.get(p.get("token"));
        if (s == null || s.user == null) return fail(4011, "4011", "no such session");
        if (s.ended != null) return fail(4011, "4011", "session " + s.ended);
        Map<String, String> d = decrypt(s, p);
        if (d == null || !s.feature.equals(d.get("feature"))) return fail(4030, "1302", "bad feature");
        if (!signed(url, p, d)) return fail(4030, "1006", "bad sign");
        return ok("0", "2000/0");
    }

    /** data: {feature, sign}; hands out the messages not yet delivered to this user. */
    private Reply push(String url, Map<String, String> p) {
        Session s = live(p);
        if (s == null) return fail(4030, "1002", "not logged in");
        Map<String, String> d = decrypt(s, p);
        if (d == null || !s.feature.equals(d.get("feature"))) return fail(4030, "1002", "bad feature");
        if (!signed(url, p, d)) return fail(4030, "1006", "bad sign");
        List<Object> msgs = new ArrayList<>();
        for (Data.Push m : data.push)
            if ((m.user == null || m.user.equals(s.user.userID)) && m.deliveredTo.add(s.user.userID))
                msgs.add(obj("type", m.type, "msg", m.msg));
        return ok(aes(gson.toJson(obj("code", 2000, "msglits", msgs, "verlits", noVersionList ? null : new ArrayList<>())), s.aesKey),
                "2000 " + msgs.size() + " messages");
    }

    /** data: {lic_key, lic_pwd, feature, sign}. 2000/"0" adds the card's days; 1402 unknown, 1403 other app, 1404 used. */
    private Reply recharge(String url, Map<String, String> p) {
        Session s = live(p);
        if (s == null) return fail(4030, "1401", "not logged in");
        Map<String, String> d = decrypt(s, p);
        if (d == null || !s.feature.equals(d.get("feature"))) return fail(4030, "1401", "bad feature");
        if (!signed(url, p, d)) return fail(4030, "1409", "bad sign");
        Data.Card c = data.card(trim(d.get("lic_key")));
        if (c == null || !c.password.equals(trim(d.get("lic_pwd")))) return fail(4030, "1402", "no such card");
        if (c.app != null && !c.app.equals(s.pkg)) return fail(4030, "1403", "card is for another app");
        if (c.usedBy != null) return fail(4030, "1404", "card already used");
        c.usedBy = s.user.userID;
        synchronized (s.user) { s.user.packages.put(c.pkId, s.user.days(c.pkId) + c.days); }
        return ok("0", "2000/0 +" + c.days + " days");
    }

    /** Logout, data: {feature, sign}. */
    private Reply logout(String url, Map<String, String> p) {
        Session s = live(p);
        if (s == null) return fail(4030, "1002", "not logged in");
        Map<String, String> d = decrypt(s, p);
        if (d == null || !s.feature.equals(d.get("feature"))) return fail(4030, "1002", "bad feature");
        if (!signed(url, p, d)) return fail(4030, "1006", "bad sign");
        s.ended = "out";
        return ok("0", "2000/0");
    }

    // ------------------------------------------------------------------ helpers

    /** A handshake session whose key agreement is done (AES key known). */
    private Session keyed(Map<String, String> p) {
        Session s = sessions.get(p.get("token"));
        return s != null && s.aesKey != null && s.user == null && s.commToken != null ? s : null;
    }

    /** A login session that has not ended. */
    private Session live(Map<String, String> p) {
        Session s = sessions.get(p.get("token"));
        return s != null && s.user != null && s.ended == null ? s : null;
    }

    private boolean allowed(Account a, Data.Group g, int pkId) {
        for (Map.Entry<Integer, Integer> e : a.packages.entrySet()) {
            Data.Pkg pk = data.pkg(e.getKey());
            if (pk != null && e.getValue() > 0 && (pkId == 0 || pkId == pk.id) && pk.groups.contains(g.id)) return true;
        }
        return false;
    }

    private static Data.Device device(Account a, String mac) {
        for (Data.Device d : a.devices) if (d.mac.equals(mac)) return d;
        return null;
    }

    /** The outer sign must be CryptoUtils.signRequest(url, nonce, timestamp); a sign inside data must equal it. */
    private static boolean signed(String url, Map<String, String> p, Map<String, String> inner) {
        String sign = p.get("sign"), nonce = p.get("nonce"), ts = p.get("timestamp");
        if (sign == null || nonce == null || ts == null) return false;
        if (!sign.equalsIgnoreCase(signRequest(url, nonce, ts))) return false;
        return inner == null || !inner.containsKey("sign") || sign.equalsIgnoreCase(inner.get("sign"));
    }

    static String signRequest(String url, String nonce, String timestamp) {
        try {
            char[] c = URLEncoder.encode(url, "UTF-8").toUpperCase().toCharArray();
            Arrays.sort(c);
            return sha256Hex(new String(c) + nonce + timestamp);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, String> decrypt(Session s, Map<String, String> p) {
        String text = aesDecrypt(p.get("data"), s.aesKey);
        if (text == null) return null;
        try {
            return strings(JsonParser.parseString(text).getAsJsonObject());
        } catch (RuntimeException e) {
            // after a login the app keeps the handshake token but encrypts with the login's key and
            // sends the login's comm_token (LoginApi saves them): they stand for this session
            Map<String, String> d = s.login == null ? null : decrypt(s.login, p);
            if (d != null && s.login.commToken.equals(d.get("comm_token"))) d.put("comm_token", s.commToken);
            return d;
        }
    }

    private static Map<String, String> strings(JsonObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            if (!e.getValue().isJsonNull())
                m.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        return m;
    }

    /** Query string plus the body, read as JSON (JsonRequest) or as a form (Volley, FormEncodingBuilder). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), m);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        String body = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            try { m.putAll(strings(JsonParser.parseString(body).getAsJsonObject())); } catch (RuntimeException ignored) { }
        } else {
            form(body, m);
        }
        return m;
    }

    private static void form(String s, Map<String, String> m) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    // AES as CryptoUtils: key = md5hex(k) as bytes (AES-256), IV = first 16 chars of md5hex(md5hex(k)), CFB, Base64.
    static String aes(String text, String k) {
        try {
            return Base64.getEncoder().encodeToString(aesCipher(Cipher.ENCRYPT_MODE, k).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String aesDecrypt(String data, String k) {
        if (data == null || k == null) return null;
        try {
            return new String(aesCipher(Cipher.DECRYPT_MODE, k).doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher aesCipher(int mode, String k) throws Exception {
        String key = md5Hex(k), iv = md5Hex(key).substring(0, 16);
        Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
        c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    private static String rsaDecrypt(KeyPair pair, String data) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
            return new String(c.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static KeyPair newPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String publicKeyText(KeyPair pair) {
        return Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    static String sha256Hex(String s) { return hex("SHA-256", s); }
    static String md5Hex(String s) { return hex("MD5", s); }

    private static String hex(String algorithm, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private String apkName() { return "goddess-" + data.app.name + ".apk"; }

    private Data loadSeed(String path) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            return gson.fromJson(text, Data.class).normalize();
        } catch (IOException e) {
            throw new IllegalStateException("tvstub: cannot read seed " + Paths.get(path).toAbsolutePath() + ": " + e, e);
        }
    }

    private static String hhmm(int minutes) { return String.format("%02d:%02d", minutes / 60, minutes % 60); }
    private static String trim(String s) { return s == null ? "" : s.trim(); }
    private static String lower(String s) { return trim(s).toLowerCase(); }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private Reply ok(String dataCode, String note) {
        Reply r = json(200, gson.toJson(obj("code", 2000, "dataCode", dataCode, "msg", "ok")));
        r.note = note;
        return r;
    }

    private Reply fail(int code, String dataCode, String msg) {
        Reply r = json(200, gson.toJson(obj("code", code, "dataCode", dataCode, "msg", msg)));
        r.note = code + "/" + dataCode + " (" + msg + ")";
        return r;
    }

    private static Reply json(int status, String text) {
        Reply r = new Reply();
        r.http = status;
        r.body = text.getBytes(StandardCharsets.UTF_8);
        return r;
    }
}
