// Stand-in for the WI (web-interface) server: the server commands desktops, so it is not rebuilt.
// This plain HTTPS server on 127.0.0.1 holds users, desktops, apps, tokens and codes in memory and
// answers each path the client calls (wi/cs/WIInterface, utils/HttpMethod, impl/utils/HandleErrorCode,
// impl/utils/UpdateUtil, impl/wi/bs/WIActivity) from the request and that state.
package stubs.wi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The WI server stand-in. Tests and the start launcher run it in-process:
 * <pre>
 *   WiStandIn wi = new WiStandIn().start();
 *   wi.addUser("alice", "secret");
 *   wi.addDesktop("alice", "vm-1", "Office");
 *   // the user types wi.url() into the server list
 *   wi.stop();
 * </pre>
 * Its certificate names 127.0.0.1 and localhost. The client accepts any certificate unless SSL
 * verification is enabled; {@link #sslSocketFactory()} and {@link #trustManager()} trust this
 * server's certificate for callers that verify. After {@link #askClientCertificate()} it asks each
 * new connection for a client certificate; {@link #clientCertificate()} is the one presented.
 *
 * <p>User names are unique (a user has at most one domain). Desktops and apps belong to one user.
 * {@link Desktop} and {@link App} fields are meant to be set right after adding, before the client
 * asks for them; state the server changes (desktop state, favourites, sessions, tokens, codes) is
 * read back through the methods here. All methods are thread-safe.
 */
public final class WiStandIn {

    // ---- result codes: the ones whose handling the client shows, and the stand-in's choices ----

    public static final int OK = 0;
    /** Unknown user or wrong password: the client clears the password, shows the code and stays on the form. */
    public static final int BAD_CREDENTIALS = 410101;
    /** The password must be changed first: the client opens impl/wi/ChangeUserPwdActivity. */
    public static final int PASSWORD_MUST_CHANGE = 410112;
    /** Several domains and none given: the same code the client itself shows in that case (LoginUtil). */
    public static final int DOMAIN_REQUIRED = 410242;
    /** Token unknown or expired: the client logs in again (reGetToken) and retries. */
    public static final int TOKEN_INVALID = 410409;
    /** Wrong or missing picture verify code or dynamic/SMS code (a code in the client's WI table). */
    public static final int BAD_CODE = 10031;
    /** The user has no desktop with that sid (a code in the client's WI table). */
    public static final int NO_SUCH_DESKTOP = 410209;
    /** The user has no app with that id (a code in the client's WI table). */
    public static final int NO_SUCH_APP = 410223;

    /** A desktop whose agent is registered: running (the client's "good" icon). */
    public static final String STATE_REGISTERED = "REGISTERED";
    /** A desktop whose agent is not registered: stopped or restarting (the client's "unusable" look). */
    public static final String STATE_UNREGISTER = "UNREGISTER";

    /** The guest account the anonymous login uses (impl/wi/GuestLoginActivity logs in as "Guest"). */
    public static final String GUEST = "Guest";

    /** The upgrade package's name, appended by the client to clientDownloadPath. */
    public static final String APK_NAME = "aHDP.apk";

    private static final String TOKEN_COOKIE = "WI_TOKEN";

    private static final List<String> SERVER_INFO_FIELDS = Arrays.asList(
            "hasvcode", "anonymousFlag", "clientAcType", "clientDownloadPath", "cloudComputerDownloadPath",
            "cloudComputerFlag", "cloudComputerVersion", "cloudMode", "downloadFlag", "noticeEN", "noticeZH",
            "smsOTPAuth", "domainNum", "versionCode", "versionName", "androidClientVersion", "mobileAutoLogin",
            "uiStyle", "logintype");

    /** A desktop as getVmList lists it (VmModel), plus what loginVm answers with. */
    public static final class Desktop {
        public final String sid;
        public String name;
        /** Initial state; afterwards read it with {@link WiStandIn#desktopState(String)}. */
        public String state = STATE_REGISTERED;
        public String osType = "Windows 10";
        /** singleVm, vmGroup or vmStaticGroup (DesktopFragment's restart options follow it). */
        public String type = "singleVm";
        public String dgId;
        public String dgName;
        public String farmId = "farm-1";
        public String groupId;
        public String groupVmOpFlag;
        public String isFistStaticGroup;
        public int inMaintenanceMode;
        public String platformKind;
        public String vmDomain;
        /** What loginVm answers: the desktop's ip:port, "direct" or "gw", the gateway and client-auth flag. */
        public String address = "127.0.0.1:8443";
        public String linkType = "direct";
        public String gwIp;
        public String gwIps = "";
        public int clientAuth;
        /** False: loginVm answers success without loginTicket and addressTicket. */
        public boolean issuesTicket = true;
        /** What loginVm answers as the session type and the desktop agent's version (null: none); type 1 or 2 with agent 1.8.10000 or later is a V2 session. */
        public int sessionType;
        public String agentVersion;

        long backAt = -1;

        Desktop(String sid, String name) {
            this.sid = sid;
            this.name = name;
            this.dgId = "dg-" + sid;
            this.dgName = name;
        }
    }

    /** An app as getVmList with queryType 1 lists it (AppModel), plus its icon and logon answer. */
    public static final class App {
        public final String appId;
        public String name;
        /** The group the all-apps page files it under. */
        public String appCgyName;
        /** PNG (or other image) bytes served base64 by getAppIcon; null for none. */
        public byte[] icon;
        public String farmId = "farm-1";
        public String appGroupId = "ag-1";
        /** 1 makes the client show the desktop icon instead of this app's. */
        public int appType;
        public String resourcePoolId = "rp-1";
        public String resourcePoolName = "pool-1";
        public String state = "0";
        public String userSid;
        /** What getApploginInfo answers. */
        public String vmName = "app-host-1";
        public String address = "127.0.0.1:8443";
        public String linkType = "direct";
        public String gwIp;
        public String gwIps = "";
        public int clientAuth;
        public boolean issuesTicket = true;

        App(String appId, String name, String group) {
            this.appId = appId;
            this.name = name;
            this.appCgyName = group;
        }
    }

    private static final class User {
        final String name;
        String password;
        final String domain;
        boolean mustChange;
        String dynamicCode;
        final List<Desktop> desktops = new ArrayList<>();
        final List<App> apps = new ArrayList<>();
        final Set<String> favourites = new LinkedHashSet<>();

        User(String name, String password, String domain) {
            this.name = name;
            this.password = password;
            this.domain = domain;
        }

        Desktop desktop(String sid) {
            for (Desktop d : desktops) {
                if (d.sid.equals(sid)) {
                    return d;
                }
            }
            return null;
        }

        App app(String appId) {
            for (App a : apps) {
                if (a.appId.equals(appId)) {
                    return a;
                }
            }
            return null;
        }
    }

    private static final class Session {
        final String id;
        final User user;
        final String target; // desktop sid or app id
        final String desktopGroupId;
        final String farmId;
        final String appName;
        final int sessionType;

        Session(String id, User user, String target, String desktopGroupId, String farmId, String appName,
                int sessionType) {
            this.id = id;
            this.user = user;
            this.target = target;
            this.desktopGroupId = desktopGroupId;
            this.farmId = farmId;
            this.appName = appName;
            this.sessionType = sessionType;
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final class BadRequest extends Exception {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>(); // lower-case name -> user
    private final Map<String, Object> serverInfo = new LinkedHashMap<>();
    private final List<JSONObject> policyGroups = new ArrayList<>();
    private final Map<Integer, String> codeMessages = new HashMap<>();
    private final Map<String, User> tokens = new LinkedHashMap<>();
    private final Map<String, String> sessionCodes = new HashMap<>(); // getVerifyCode: sessionId -> code
    private String servletCode; // /servlet/VerifyCodeServlet's current code
    private String lastVerifyCode;
    private final List<Session> sessions = new ArrayList<>();
    private final Map<String, String> lastTickets = new HashMap<>();
    private final Map<String, String> lastBodies = new HashMap<>();
    private final Map<String, Integer> requestCounts = new HashMap<>();
    private volatile boolean askClientCertificate;
    private X509Certificate clientCertificate;
    private String wiState = "ok";
    private byte[] upgradeFile;
    private long rebootMillis = 10_000;
    private int sessionCounter;

    private HttpsServer server;
    private ExecutorService executor;
    private HeldCertificate certificate;
    private HandshakeCertificates clientTrust;

    public WiStandIn() {
        serverInfo.put("hasvcode", false);
        serverInfo.put("anonymousFlag", "0");
        serverInfo.put("clientAcType", "cs");
        serverInfo.put("clientDownloadPath", "/download/android/");
        serverInfo.put("downloadFlag", 0);
        serverInfo.put("smsOTPAuth", 0);
        serverInfo.put("versionCode", 1);
        serverInfo.put("versionName", "8.2.0");
        serverInfo.put("mobileAutoLogin", false);
        serverInfo.put("uiStyle", 0);
        serverInfo.put("logintype", 0);
    }

    // ---------------------------------------------------------------- lifecycle and transport

    /** Binds 127.0.0.1 on a free port and starts serving; returns this. */
    public synchronized WiStandIn start() throws IOException {
        if (server != null) {
            return this;
        }
        certificate = new HeldCertificate.Builder()
                .commonName("WI stand-in")
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();
        clientTrust = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate())
                .build();

        // Any client certificate is accepted; askClientCertificate() makes new connections ask for one.
        X509TrustManager anyClient = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("a server");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext tls;
        try {
            tls = SSLContext.getInstance("TLS");
            tls.init(new KeyManager[]{serverCertificates.keyManager()}, new TrustManager[]{anyClient}, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                params.setWantClientAuth(askClientCertificate);
            }
        });
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "wi-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return this;
    }

    /** Stops serving; the state is kept, and start() serves it again on a new port. */
    public synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    /** https://127.0.0.1:port, what the user types into the server list. */
    public synchronized String url() {
        return "https://127.0.0.1:" + port();
    }

    public synchronized int port() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return server.getAddress().getPort();
    }

    /** Socket factory trusting this server's certificate only (for callers that verify). */
    public synchronized SSLSocketFactory sslSocketFactory() {
        requireStarted();
        return clientTrust.sslSocketFactory();
    }

    /** Trust manager trusting this server's certificate only. */
    public synchronized X509TrustManager trustManager() {
        requireStarted();
        return clientTrust.trustManager();
    }

    public synchronized X509Certificate certificate() {
        requireStarted();
        return certificate.certificate();
    }

    public synchronized String certificatePem() {
        requireStarted();
        return certificate.certificatePem();
    }

    private void requireStarted() {
        if (certificate == null) {
            throw new IllegalStateException("not started");
        }
    }

    // ---------------------------------------------------------------- users and tokens

    public void addUser(String name, String password) {
        addUser(name, password, null);
    }

    /** Adds a user; a non-empty domain counts towards the domains the server announces. */
    public synchronized void addUser(String name, String password, String domain) {
        String key = name.toLowerCase();
        if (users.containsKey(key)) {
            throw new IllegalArgumentException("user exists: " + name);
        }
        users.put(key, new User(name, password, domain));
    }

    /** The user's current password (changed by changePwd and by a guest login). */
    public synchronized String password(String user) {
        return user(user).password;
    }

    /** With true, a right password is answered with {@link #PASSWORD_MUST_CHANGE} until changePwd. */
    public synchronized void setPasswordMustChange(String user, boolean mustChange) {
        user(user).mustChange = mustChange;
    }

    /**
     * The code a login with logintype 5 (dynamic token) or 6 (SMS) must carry. With logintype 6 a
     * login with the right password and no code makes the server "send" a new one, read here.
     */
    public synchronized void setDynamicCode(String user, String code) {
        user(user).dynamicCode = code;
    }

    public synchronized String dynamicCode(String user) {
        return user(user).dynamicCode;
    }

    /** The newest valid token issued to the user (by login or updateToken), or null. */
    public synchronized String tokenOf(String user) {
        User u = user(user);
        String last = null;
        for (Map.Entry<String, User> e : tokens.entrySet()) {
            if (e.getValue() == u) {
                last = e.getKey();
            }
        }
        return last;
    }

    /** Makes every token issued so far invalid, as when the sessions time out. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    // ---------------------------------------------------------------- server settings

    /**
     * Sets a field of the getServerInfos answer (GetServerInfoRsp's names: hasvcode, anonymousFlag,
     * clientAcType, clientDownloadPath, domainNum, logintype, androidClientVersion, downloadFlag,
     * uiStyle, versionName ...); null removes it. domainNum, unless set, is the number of distinct
     * user domains (at least 1).
     */
    public synchronized void setServerInfo(String field, Object value) {
        if (!SERVER_INFO_FIELDS.contains(field)) {
            throw new IllegalArgumentException("not a server-info field: " + field);
        }
        if (value == null) {
            serverInfo.remove(field);
        } else {
            serverInfo.put(field, value);
        }
    }

    public synchronized Object serverInfo(String field) {
        if ("domainNum".equals(field)) {
            return domainNum();
        }
        return serverInfo.get(field);
    }

    /** "cs" (native lists) or "bs" (browser portal). */
    public void setClientAcType(String type) {
        setServerInfo("clientAcType", type);
    }

    /** Announces hasvcode, and makes login check vcode against the code getVerifyCode gave the sessionId. */
    public void setVerifyCodeRequired(boolean required) {
        setServerInfo("hasvcode", required);
    }

    /** What monitorStatus reports as WIState ("ok" by default). */
    public synchronized void setWiState(String state) {
        wiState = state;
    }

    /** A policy group served by getPolicyInfos to the platform named by apply (ANDROID). */
    public synchronized void addPolicyGroup(String apply, String type, String rule) {
        JSONObject group = new JSONObject();
        group.put("apply", apply);
        group.put("type", type);
        group.put("rule", rule);
        policyGroups.add(group);
    }

    /** The message getCodeMessage gives for a code; without one it answers "", and the client uses its own text. */
    public synchronized void setCodeMessage(int code, String message) {
        if (message == null) {
            codeMessages.remove(code);
        } else {
            codeMessages.put(code, message);
        }
    }

    /** The upgrade package served at {@link #upgradePath()}; null serves none (404). */
    public synchronized void setUpgradeFile(byte[] apk) {
        upgradeFile = apk == null ? null : apk.clone();
    }

    /** clientDownloadPath's path plus aHDP.apk: where the client downloads the upgrade. */
    public synchronized String upgradePath() {
        Object configured = serverInfo.get("clientDownloadPath");
        String path = configured == null ? "/" : configured.toString();
        if (path.startsWith("http://") || path.startsWith("https://")) {
            path = URI.create(path).getPath();
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return path + APK_NAME;
    }

    // ---------------------------------------------------------------- desktops and apps

    /** Adds a desktop to the user's list (state REGISTERED); its other fields can be set on the result. */
    public synchronized Desktop addDesktop(String user, String sid, String name) {
        if (findDesktop(sid) != null) {
            throw new IllegalArgumentException("desktop exists: " + sid);
        }
        Desktop d = new Desktop(sid, name);
        user(user).desktops.add(d);
        return d;
    }

    /** Adds an app to the user's list under the group name; its other fields can be set on the result. */
    public synchronized App addApp(String user, String appId, String name, String group) {
        User u = user(user);
        if (u.app(appId) != null) {
            throw new IllegalArgumentException("app exists: " + appId);
        }
        App a = new App(appId, name, group);
        a.userSid = "S-1-5-21-" + (u.name.toLowerCase().hashCode() & 0x7fffffff);
        u.apps.add(a);
        return a;
    }

    /** The desktop's state now: rebootVm and stopVm make it UNREGISTER; a restart comes back after the reboot time. */
    public synchronized String desktopState(String sid) {
        Desktop d = findDesktop(sid);
        if (d == null) {
            throw new IllegalArgumentException("no desktop " + sid);
        }
        return currentState(d);
    }

    public synchronized void setDesktopState(String sid, String state) {
        Desktop d = findDesktop(sid);
        if (d == null) {
            throw new IllegalArgumentException("no desktop " + sid);
        }
        d.state = state;
        d.backAt = -1;
    }

    /** How long a restarted desktop stays UNREGISTER before it is REGISTERED again (10 s by default). */
    public synchronized void setRebootMillis(long millis) {
        rebootMillis = millis;
    }

    /** The loginTicket last issued for the desktop sid or app id, or null. */
    public synchronized String lastTicket(String sidOrAppId) {
        return lastTickets.get(sidOrAppId);
    }

    /** The app ids the user has marked as favourites, in the order marked. */
    public synchronized List<String> favourites(String user) {
        return new ArrayList<>(user(user).favourites);
    }

    /** Marks the user's app as a favourite, as the user did earlier on another client. */
    public synchronized void addFavourite(String user, String appId) {
        user(user).favourites.add(appId);
    }

    /** The ids of the sessions the server knows for the user (opened by loginVm / getApploginInfo). */
    public synchronized List<String> sessionIds(String user) {
        User u = user(user);
        List<String> ids = new ArrayList<>();
        for (Session s : sessions) {
            if (s.user == u) {
                ids.add(s.id);
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- read-back

    /** The verify code generated last, by getVerifyCode or VerifyCodeServlet; null if none. */
    public synchronized String lastVerifyCode() {
        return lastVerifyCode;
    }

    /** The pending code getVerifyCode gave sessionId, or with null the VerifyCodeServlet's; null once used. */
    public synchronized String verifyCode(String sessionId) {
        return sessionId == null ? servletCode : sessionCodes.get(sessionId);
    }

    /** The last request body sent to the path (for a GET, its query string), or null. */
    public synchronized String lastRequestBody(String path) {
        return lastBodies.get(path);
    }

    /** From now on each new connection asks the client for a certificate (the client may send none). */
    public void askClientCertificate() {
        askClientCertificate = true;
    }

    /** The certificate the client presented on the last request's connection, or null. */
    public synchronized X509Certificate clientCertificate() {
        return clientCertificate;
    }

    public synchronized int requestCount(String path) {
        Integer n = requestCounts.get(path);
        return n == null ? 0 : n;
    }

    // ---------------------------------------------------------------- request handling

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            byte[] raw = readAll(exchange.getRequestBody());
            String body = new String(raw, StandardCharsets.UTF_8);
            Certificate[] presented;
            try {
                presented = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
            } catch (SSLPeerUnverifiedException e) {
                presented = null;
            }
            Reply reply;
            synchronized (this) {
                clientCertificate = presented == null ? null : (X509Certificate) presented[0];
                requestCounts.merge(path, 1, Integer::sum);
                String query = uri.getRawQuery();
                lastBodies.put(path, "GET".equals(method) ? (query == null ? "" : query) : body);
                try {
                    reply = route(method, path, query, body, exchange.getRequestHeaders());
                } catch (BadRequest e) {
                    // Not 400: the client reads a POST's 400 as an expired token.
                    JSONObject o = result(-1, "malformed request: " + e.getMessage());
                    reply = new Reply(500, "application/json;charset=UTF-8", bytes(o.toJSONString()));
                }
            }
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                exchange.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            if (reply.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            }
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (RuntimeException e) {
            byte[] msg = bytes("stand-in error: " + e);
            exchange.sendResponseHeaders(500, msg.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(msg);
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(String method, String path, String query, String body, Headers headers)
            throws BadRequest {
        switch (path) {
            case "/services/monitor/monitorStatus":
                if (!"GET".equals(method)) return notAllowed();
                JSONObject status = new JSONObject();
                status.put("WIState", wiState);
                return json(status);
            case "/services/api/monitor/getServerInfos":
                if (!"GET".equals(method)) return notAllowed();
                return json(serverInfoAnswer());
            case "/services/api/auth/authConfig":
                if (!"GET".equals(method)) return notAllowed();
                return json(authConfig());
            case "/services/api/monitor/getPolicyInfos":
                if (!"GET".equals(method)) return notAllowed();
                return json(policyInfos(query(query).get("platform")));
            case "/services/api/auth/getCodeMessage":
                if (!"GET".equals(method)) return notAllowed();
                return json(codeMessage(query(query)));
            case "/servlet/VerifyCodeServlet":
                if (!"GET".equals(method)) return notAllowed();
                servletCode = newCode(4);
                lastVerifyCode = servletCode;
                return new Reply(200, "image/png", WiPages.verifyCodePng(servletCode));
            case "/services/api/auth/getVerifyCode":
                if (!"POST".equals(method)) return notAllowed();
                return json(getVerifyCode(parse(body)));
            case "/services/api/auth/login":
                if (!"POST".equals(method)) return notAllowed();
                return login(parse(body));
            case "/services/api/auth/changePwd":
                if (!"POST".equals(method)) return notAllowed();
                return json(changePwd(parse(body)));
            case "/services/api/auth/updateToken":
                if (!"POST".equals(method)) return notAllowed();
                return json(updateToken(parse(body)));
            case "/services/api/desktop/getVmList":
                if (!"POST".equals(method)) return notAllowed();
                return json(getVmList(parse(body)));
            case "/services/api/desktop/getAppIcon":
                if (!"POST".equals(method)) return notAllowed();
                return json(getAppIcon(parse(body)));
            case "/services/api/desktop/dealFavoriteApp":
                if (!"POST".equals(method)) return notAllowed();
                return json(dealFavoriteApp(parse(body)));
            case "/services/api/desktop/loginVm":
                if (!"POST".equals(method)) return notAllowed();
                return json(loginVm(parse(body)));
            case "/services/api/desktop/getApploginInfo":
                if (!"POST".equals(method)) return notAllowed();
                return json(getAppLoginInfo(parse(body)));
            case "/services/api/desktop/getSessionByUserName":
                if (!"POST".equals(method)) return notAllowed();
                return json(getSessionByUserName(parse(body)));
            case "/services/api/desktop/logoffSessions":
                if (!"POST".equals(method)) return notAllowed();
                return json(logoffSessions(parse(body)));
            case "/services/api/desktop/rebootVm":
                if (!"POST".equals(method)) return notAllowed();
                return json(powerAction(parse(body), true));
            case "/services/api/desktop/stopVm":
                if (!"POST".equals(method)) return notAllowed();
                return json(powerAction(parse(body), false));
            case "/":
                if (!"GET".equals(method)) return notAllowed();
                return new Reply(200, "text/html;charset=UTF-8", bytes(WiPages.portalPage()));
            case "/pages/logout.do":
                if (!"GET".equals(method)) return notAllowed();
                String token = cookie(headers, TOKEN_COOKIE);
                boolean ended = token != null && tokens.remove(token) != null;
                Reply logout = new Reply(200, "text/html;charset=UTF-8", bytes(WiPages.logoutPage(ended)));
                logout.headers.put("Set-Cookie", TOKEN_COOKIE + "=; Path=/; Max-Age=0; Secure; HttpOnly");
                return logout;
            default:
                if ("GET".equals(method) && upgradeFile != null && path.equals(upgradePath())) {
                    return new Reply(200, "application/vnd.android.package-archive", upgradeFile.clone());
                }
                return new Reply(404, "text/plain;charset=UTF-8", bytes("not found: " + path));
        }
    }

    // ---------------------------------------------------------------- monitor, auth config, policy

    private JSONObject serverInfoAnswer() {
        JSONObject o = result(OK, "success");
        o.putAll(serverInfo);
        o.put("domainNum", domainNum());
        return o;
    }

    private Set<String> domains() {
        Set<String> domains = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (User u : users.values()) {
            if (u.domain != null && !u.domain.isEmpty()) {
                domains.add(u.domain);
            }
        }
        return domains;
    }

    private int domainNum() {
        Object set = serverInfo.get("domainNum");
        if (set != null) {
            return Integer.parseInt(set.toString());
        }
        return Math.max(1, domains().size());
    }

    private JSONObject authConfig() {
        Set<String> domains = domains();
        JSONObject o = result(OK, "success");
        o.put("domainNames", JSON.toJSONString(new ArrayList<>(domains)));
        o.put("multiDomainFlag", domains.size() > 1);
        o.put("adEnable", !domains.isEmpty());
        int loginType = intInfo("logintype");
        o.put("supportLoginType", new JSONArray(Arrays.<Object>asList(loginType)));
        o.put("currentLoginType", loginType);
        return o;
    }

    private JSONObject policyInfos(String platform) {
        JSONArray groups = new JSONArray();
        for (JSONObject g : policyGroups) {
            if (platform == null || platform.equalsIgnoreCase(g.getString("apply"))) {
                groups.add(g.clone());
            }
        }
        JSONObject o = result(OK, "success");
        o.put("policyGroups", groups);
        return o;
    }

    private JSONObject codeMessage(Map<String, String> query) {
        JSONObject o = result(OK, "success");
        String message = "";
        try {
            String text = codeMessages.get(Integer.parseInt(query.get("resultCode")));
            if (text != null) {
                message = text;
            }
        } catch (NumberFormatException e) {
            o = result(-1, "resultCode is not a number");
        }
        o.put("message", message);
        return o;
    }

    // ---------------------------------------------------------------- verify code, login, password

    private JSONObject getVerifyCode(JSONObject b) {
        String sessionId = b.getString("sessionId");
        if (sessionId == null || sessionId.isEmpty()) {
            return result(BAD_CODE, "no sessionId");
        }
        String code = newCode(4);
        sessionCodes.put(sessionId, code);
        lastVerifyCode = code;
        JSONObject o = result(OK, "success");
        o.put("codeImage", Base64.getEncoder().encodeToString(WiPages.verifyCodePng(code)));
        return o;
    }

    /** Checks a typed code against the pending one and uses the pending one up either way. */
    private boolean takeSessionCode(String sessionId, String typed) {
        String expected = sessionId == null ? null : sessionCodes.remove(sessionId);
        return expected != null && expected.equalsIgnoreCase(typed == null ? "" : typed.trim());
    }

    private boolean takeServletCode(String typed) {
        String expected = servletCode;
        servletCode = null;
        return expected != null && expected.equalsIgnoreCase(typed == null ? "" : typed.trim());
    }

    private Reply login(JSONObject b) {
        String name = b.getString("username");
        name = name == null ? "" : name.trim();
        String password = b.getString("password");
        String domain = b.getString("domain");
        String verifyCode = b.getString("verifyCode");

        boolean anonymous = "1".equals(String.valueOf(serverInfo.get("anonymousFlag")));
        if (anonymous && GUEST.equalsIgnoreCase(name) && verifyCode != null) {
            // Anonymous login: the picture code admits the guest, whose password becomes the one sent.
            if (!takeServletCode(verifyCode)) {
                return json(result(BAD_CODE, "verify code is wrong"));
            }
            User guest = users.get(GUEST.toLowerCase());
            if (guest == null) {
                guest = new User(GUEST, password, null);
                users.put(GUEST.toLowerCase(), guest);
            }
            guest.password = password;
            return loggedIn(guest);
        }

        if ((domain == null || domain.isEmpty()) && domainNum() > 1) {
            return json(result(DOMAIN_REQUIRED, "domain required"));
        }
        if ("true".equalsIgnoreCase(String.valueOf(serverInfo.get("hasvcode")))
                && !takeSessionCode(b.getString("sessionId"), b.getString("vcode"))) {
            return json(result(BAD_CODE, "verify code is wrong"));
        }
        if (verifyCode != null && !takeServletCode(verifyCode)) {
            return json(result(BAD_CODE, "verify code is wrong"));
        }
        User u = users.get(name.toLowerCase());
        if (u == null || password == null || !password.equals(u.password)
                || (domain != null && !domain.isEmpty() && !domain.equalsIgnoreCase(u.domain))) {
            return json(result(BAD_CREDENTIALS, "user name or password is wrong"));
        }
        if (u.mustChange) {
            JSONObject o = result(PASSWORD_MUST_CHANGE, "password must be changed");
            o.put("userName", u.name);
            return json(o);
        }
        int loginType = intInfo("logintype");
        if (loginType == 5 || loginType == 6) {
            String dynamicCode = b.getString("dymanicCode");
            if (dynamicCode == null || dynamicCode.isEmpty()) {
                if (loginType == 6) {
                    // The SMS: a new code for the user; the answer carries no token.
                    u.dynamicCode = newCode(6);
                    JSONObject o = result(OK, "code sent");
                    o.put("userName", u.name);
                    return json(o);
                }
                return json(result(BAD_CODE, "dynamic code required"));
            }
            if (!dynamicCode.equals(u.dynamicCode)) {
                return json(result(BAD_CODE, "dynamic code is wrong"));
            }
            if (loginType == 6) {
                u.dynamicCode = null;
            }
        }
        return loggedIn(u);
    }

    private Reply loggedIn(User u) {
        String token = newToken(u);
        JSONObject o = result(OK, "success");
        o.put("tokenId", token);
        o.put("userName", u.name);
        Reply reply = json(o);
        // The portal page's session, which /pages/logout.do ends.
        reply.headers.put("Set-Cookie", TOKEN_COOKIE + "=" + token + "; Path=/; Secure; HttpOnly");
        return reply;
    }

    private JSONObject changePwd(JSONObject b) throws BadRequest {
        String name = b.getString("username");
        String domain = b.getString("domain");
        String oldPassword = base64Text(b.getString("oldpwd"));
        String newPassword = base64Text(b.getString("newpwd"));
        User u = name == null ? null : users.get(name.trim().toLowerCase());
        if (u == null || oldPassword == null || !oldPassword.equals(u.password)
                || (domain != null && !domain.isEmpty() && !domain.equalsIgnoreCase(u.domain))) {
            return result(BAD_CREDENTIALS, "user name or password is wrong");
        }
        if (newPassword == null || newPassword.isEmpty()) {
            throw new BadRequest("no new password");
        }
        u.password = newPassword;
        u.mustChange = false;
        return result(OK, "success");
    }

    private JSONObject updateToken(JSONObject b) {
        User u = tokens.get(b.getString("oldTokenId"));
        if (u == null) {
            return result(TOKEN_INVALID, "token invalid");
        }
        JSONObject o = result(OK, "success");
        o.put("newTokenId", newToken(u));
        return o;
    }

    // ---------------------------------------------------------------- lists, icons, favourites

    private JSONObject getVmList(JSONObject b) {
        User u = tokens.get(b.getString("tokenId"));
        if (u == null) {
            return result(TOKEN_INVALID, "token invalid");
        }
        JSONObject o = result(OK, "success");
        if ("1".equals(b.getString("queryType"))) {
            JSONArray apps = new JSONArray();
            for (App a : u.apps) {
                apps.add(appModel(u, a));
            }
            o.put("appInfos", apps);
        } else {
            JSONArray vms = new JSONArray();
            for (Desktop d : u.desktops) {
                vms.add(vmModel(d));
            }
            o.put("vms", vms);
        }
        return o;
    }

    private JSONObject vmModel(Desktop d) {
        JSONObject vm = new JSONObject();
        vm.put("sid", d.sid);
        vm.put("name", d.name);
        vm.put("state", currentState(d));
        vm.put("osType", d.osType);
        vm.put("type", d.type);
        vm.put("dgId", d.dgId);
        vm.put("dgName", d.dgName);
        vm.put("farmId", d.farmId);
        vm.put("groupId", d.groupId);
        vm.put("groupVmOpFlag", d.groupVmOpFlag);
        vm.put("isFistStaticGroup", d.isFistStaticGroup);
        vm.put("inMaintenanceMode", d.inMaintenanceMode);
        vm.put("platformKind", d.platformKind);
        vm.put("vmDomain", d.vmDomain);
        return vm;
    }

    private JSONObject appModel(User u, App a) {
        JSONObject app = new JSONObject();
        app.put("appId", a.appId);
        app.put("name", a.name);
        app.put("appCgyName", a.appCgyName);
        app.put("farmId", a.farmId);
        app.put("appGroupId", a.appGroupId);
        app.put("appType", a.appType);
        app.put("resourcePoolId", a.resourcePoolId);
        app.put("resourcePoolName", a.resourcePoolName);
        app.put("state", a.state);
        app.put("userSid", a.userSid);
        app.put("favoriteFlag", u.favourites.contains(a.appId) ? 1 : 0);
        return app;
    }

    private JSONObject getAppIcon(JSONObject b) {
        User u = tokens.get(b.getString("tokenId"));
        if (u == null) {
            return result(TOKEN_INVALID, "token invalid");
        }
        JSONArray icons = new JSONArray();
        JSONArray requested = b.getJSONArray("appList");
        if (requested != null) {
            for (int i = 0; i < requested.size(); i++) {
                Object item = requested.get(i);
                String appId = item instanceof JSONObject ? ((JSONObject) item).getString("appId") : null;
                App a = appId == null ? null : u.app(appId);
                if (a == null) {
                    continue;
                }
                JSONObject icon = new JSONObject();
                icon.put("appId", a.appId);
                icon.put("iconid", "icon-" + a.appId);
                if (a.icon != null) {
                    icon.put("icon", Base64.getEncoder().encodeToString(a.icon));
                }
                icons.add(icon);
            }
        }
        JSONObject o = result(OK, "success");
        o.put("iconInfos", icons);
        return o;
    }

    private JSONObject dealFavoriteApp(JSONObject b) {
        User u = tokens.get(b.getString("tokenId"));
        if (u == null) {
            return result(TOKEN_INVALID, "token invalid");
        }
        App a = u.app(b.getString("appId"));
        if (a == null) {
            return result(NO_SUCH_APP, "no such app");
        }
        if (b.getIntValue("favoriteFlag") == 1) {
            u.favourites.add(a.appId);
        } else {
            u.favourites.remove(a.appId);
        }
        return result(OK, "success");
    }

    // ---------------------------------------------------------------- logon tickets and sessions

    private JSONObject loginVm(JSONObject b) throws BadRequest {
        String token = b.getString("tokenId");
        User u = tokens.get(token);
        if (u == null) {
            return result(TOKEN_INVALID, "token invalid");
        }
        Desktop d = u.desktop(b.getString("id"));
        if (d == null) {
            return result(NO_SUCH_DESKTOP, "no such desktop");
        }
        if (!passwordMatches(u, b)) {
            return result(BAD_CREDENTIALS, "user name or password is wrong");
        }
        if (!isRunning(currentState(d))) {
            // Logging on to a stopped desktop starts it.
            d.state = STATE_REGISTERED;
            d.backAt = -1;
        }
        JSONObject o = result(OK, "success");
        o.put("address", d.address);
        o.put("linkType", d.linkType);
        o.put("gwIp", d.gwIp);
        o.put("gwIps", d.gwIps);
        o.put("clientAuth", String.valueOf(d.clientAuth));
        o.put("sessionType", d.sessionType);
        o.put("agentVersion", d.agentVersion);
        o.put("vmName", d.name);
        if (d.issuesTicket) {
            String ticket = ticket("login", token, d.sid);
            o.put("loginTicket", ticket);
            o.put("addressTicket", ticket("address", token, d.sid));
            lastTickets.put(d.sid, ticket);
            openSession(u, d.sid, d.dgId, d.farmId, d.name, 0);
        }
        return o;
    }

    private JSONObject getAppLoginInfo(JSONObject b) throws BadRequest {
        String token = b.getString("tokenId");
        User u = tokens.get(token);
        if (u == null) {
            return result(TOKEN_INVALID, "token invalid");
        }
        App a = u.app(b.getString("appId"));
        if (a == null) {
            return result(NO_SUCH_APP, "no such app");
        }
        if (!passwordMatches(u, b)) {
            return result(BAD_CREDENTIALS, "user name or password is wrong");
        }
        JSONObject o = result(OK, "success");
        o.put("address", a.address);
        o.put("linkType", a.linkType);
        o.put("gwIp", a.gwIp);
        o.put("gwIps", a.gwIps);
        o.put("clientAuth", String.valueOf(a.clientAuth));
        o.put("domain", u.domain == null ? "" : u.domain);
        o.put("farmId", a.farmId);
        o.put("sessionType", "2");
        o.put("transactionId", b.getString("transactionId"));
        o.put("userName", u.name);
        o.put("vmName", a.vmName);
        if (a.issuesTicket) {
            String ticket = ticket("login", token, a.appId);
            o.put("loginTicket", ticket);
            o.put("addressTicket", ticket("address", token, a.appId));
            o.put("loginInfoTicket", ticket("info", token, a.appId));
            lastTickets.put(a.appId, ticket);
            openSession(u, a.appId, a.appGroupId, a.farmId, a.name, 2);
        }
        return o;
    }

    /** userInfo.password is Base64 of the password (Android's Base64 with line breaks). */
    private boolean passwordMatches(User u, JSONObject b) throws BadRequest {
        JSONObject userInfo = b.getJSONObject("userInfo");
        String sent = userInfo == null ? null : base64Text(userInfo.getString("password"));
        return sent != null && sent.equals(u.password);
    }

    private void openSession(User u, String target, String groupId, String farmId, String appName, int type) {
        for (Session s : sessions) {
            if (s.user == u && s.target.equals(target)) {
                return;
            }
        }
        sessions.add(new Session("S-" + (++sessionCounter), u, target, groupId, farmId, appName, type));
    }

    private JSONObject getSessionByUserName(JSONObject b) {
        User u = tokens.get(b.getString("tokenId"));
        if (u == null) {
            return result(TOKEN_INVALID, "token invalid");
        }
        String name = b.getString("userName");
        JSONArray list = new JSONArray();
        if (name != null && name.trim().equalsIgnoreCase(u.name)) {
            for (Session s : sessions) {
                if (s.user != u) {
                    continue;
                }
                JSONObject info = new JSONObject();
                info.put("sessionInfoId", s.id);
                info.put("desktopGroupId", s.desktopGroupId);
                info.put("farmId", s.farmId);
                info.put("appName", s.appName);
                info.put("loginUser", u.name);
                info.put("sessionState", "ACTIVE");
                info.put("sessionType", s.sessionType);
                list.add(info);
            }
        }
        JSONObject o = result(OK, "success");
        o.put("sessionInfoList", list);
        return o;
    }

    private JSONObject logoffSessions(JSONObject b) {
        User u = tokens.get(b.getString("tokenId"));
        if (u == null) {
            return result(TOKEN_INVALID, "token invalid");
        }
        String farmId = b.getString("farmId");
        Set<String> ids = new LinkedHashSet<>();
        Object listed = b.get("sessionInfoIdList");
        if (listed instanceof JSONArray) {
            for (Object id : (JSONArray) listed) {
                ids.add(String.valueOf(id).trim());
            }
        } else if (listed != null) {
            for (String id : listed.toString().split(",")) {
                ids.add(id.trim());
            }
        }
        for (Iterator<Session> it = sessions.iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (s.user == u && ids.contains(s.id)
                    && (farmId == null || farmId.isEmpty() || farmId.equals(s.farmId))) {
                it.remove();
            }
        }
        return result(OK, "success");
    }

    /** rebootVm (restart) or stopVm: the desktop goes UNREGISTER, a restart comes back later; its sessions end. */
    private JSONObject powerAction(JSONObject b, boolean restart) {
        User u = tokens.get(b.getString("tokenId"));
        if (u == null) {
            return result(TOKEN_INVALID, "token invalid");
        }
        Desktop d = u.desktop(b.getString("sid"));
        if (d == null) {
            return result(NO_SUCH_DESKTOP, "no such desktop");
        }
        d.state = STATE_UNREGISTER;
        d.backAt = restart ? System.currentTimeMillis() + rebootMillis : -1;
        for (Iterator<Session> it = sessions.iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (s.user == u && s.target.equals(d.sid)) {
                it.remove();
            }
        }
        return result(OK, "success");
    }

    // ---------------------------------------------------------------- helpers

    private String currentState(Desktop d) {
        if (d.backAt >= 0 && System.currentTimeMillis() >= d.backAt) {
            d.state = STATE_REGISTERED;
            d.backAt = -1;
        }
        return d.state;
    }

    private static boolean isRunning(String state) {
        return state != null && (state.equalsIgnoreCase(STATE_REGISTERED) || state.equalsIgnoreCase("CONNECTED")
                || state.equalsIgnoreCase("DISCONNECTED"));
    }

    private Desktop findDesktop(String sid) {
        for (User u : users.values()) {
            Desktop d = u.desktop(sid);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    private User user(String name) {
        User u = name == null ? null : users.get(name.toLowerCase());
        if (u == null) {
            throw new IllegalArgumentException("no user " + name);
        }
        return u;
    }

    private int intInfo(String field) {
        Object value = serverInfo.get(field);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String newToken(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = "T-" + hex(b);
        tokens.put(token, u);
        return token;
    }

    private String newCode(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            sb.append((char) ('0' + random.nextInt(10)));
        }
        return sb.toString();
    }

    /** A ticket derived from the token and the desktop or app: hex, so it is safe in the hwcloud:// URL. */
    private static String ticket(String kind, String token, String target) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha.digest((kind + "|" + token + "|" + target).getBytes(StandardCharsets.UTF_8));
            return hex(digest).substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String base64Text(String encoded) throws BadRequest {
        if (encoded == null) {
            return null;
        }
        try {
            return new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new BadRequest("not base64");
        }
    }

    private static JSONObject parse(String body) throws BadRequest {
        try {
            JSONObject o = JSON.parseObject(body);
            if (o == null) {
                throw new BadRequest("empty body");
            }
            return o;
        } catch (RuntimeException e) {
            throw new BadRequest("not a JSON object");
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                params.put(key, value);
            }
        }
        return params;
    }

    private static String cookie(Headers headers, String name) {
        List<String> values = headers.get("Cookie");
        if (values == null) {
            return null;
        }
        for (String header : values) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(name + "=")) {
                    return p.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static JSONObject result(int code, String desc) {
        JSONObject o = new JSONObject();
        o.put("resultCode", code);
        o.put("resultDesc", desc);
        return o;
    }

    private static Reply json(JSONObject o) {
        return new Reply(200, "application/json;charset=UTF-8", bytes(o.toJSONString()));
    }

    private static Reply notAllowed() {
        return new Reply(405, "text/plain;charset=UTF-8", bytes("method not allowed"));
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
