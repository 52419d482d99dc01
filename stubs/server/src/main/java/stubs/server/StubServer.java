// Backend stand-in (not the real backend): a JDK-only HTTP server answering the app's API, web pages, short links and uploads from in-memory state.
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static stubs.server.Json.bool;
import static stubs.server.Json.dbl;
import static stubs.server.Json.list;
import static stubs.server.Json.map;
import static stubs.server.Json.num;
import static stubs.server.Json.obj;
import static stubs.server.Json.str;

/**
 * The stand-in for the app's backend. Every answer is computed from the requests it got: the OTP
 * it issued is checked, the listing it stored is what the listing endpoints return, the products
 * added are listed. API answers use the envelope {"status", "msg", "data"} (status 0 = success,
 * status 1 with msg TOKEN_EXPIRED for a token it did not issue or that expired, NOT_SIGNED_IN for
 * none). Catalogue data the app only displays comes from the JSON files beside this class
 * (resources stubs/server/*.json).
 * Nothing here grants a paid plan; only a test may set one through {@link #setPaidPlan}.
 */
public final class StubServer {

    /** Endpoints a device may call before it holds a session token. */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("signinv2", "resendotp",
            "verifyuser", "verifycall", "generatetoken", "getbrand", "getallcategories", "getconfig",
            "getsamplecoverimages", "getlatlngfromclientip", "marketplace", "capturetalteniaevents"));

    /** Endpoints that need a session (last path segment, lower case). */
    private static final Set<String> ENDPOINTS = new HashSet<>(Arrays.asList("createbrand", "updateuserprofile",
            "deleteaccount", "getvelfiecriteria", "getpaiduserdata", "claimreward", "getreferralcards", "getnewboards",
            "getcardbytype", "setboardstatus", "getsharedlistv2", "getmarkerbyid", "getlisting", "getsubsection",
            "updatelisting", "deletelistingbyid", "getassets", "geturlforupload", "starttrackingv2", "getproducts",
            "updateproducts", "deleteproducts", "getreviews", "approvereviews", "fetchlinqquestions", "savelinqquestions",
            "fetchlinqanswers", "visitoranswersreportmailsending", "visitorregistration", "generatepdfassets",
            "generatemagicqr", "shorten", "synccontacts", "registerfeedback"));

    /** Listing sections the app sends in UpdateListing and reads back in GetListing. */
    private static final List<String> SECTIONS = Arrays.asList("basicInfo", "addressInfo", "paymentInfo",
            "facilitiesInfo", "specialInfo", "socialInfo", "imageInfo", "coverInfo", "profilePhotoInfo",
            "orderInfo", "externalLinksInfo", "menuInfo", "catalogueInfo", "offerInfo");

    /** Asset sub-fields: 1 menu/brochure, 2 shop photos, 3 offers, 4 cover, 5 profile, 6 products. */
    private static final int SUB_MENU = 1, SUB_PHOTOS = 2, SUB_OFFERS = 3, SUB_COVER = 4, SUB_PROFILE = 5, SUB_PRODUCTS = 6;

    private static final class User {
        final String mobile;
        final int no;
        String countryCode = "91", name = "", email = "", fcmId = "";
        boolean smartReply;
        Map<String, Object> brand;
        String otp;
        long otpExpires;
        int otpFailures;
        final Map<String, String> signInSecrets = new HashMap<>();
        final Set<String> devices = new HashSet<>();
        Integer paidListings;
        boolean paidReports;
        int referrals;
        /** Rewards claimed: referrals needed -> the coupon issued for them. */
        final Map<Long, String> claimed = new HashMap<>();
        final List<Object> events = new ArrayList<>();
        final Map<String, Object> contacts = new LinkedHashMap<>();
        final List<Object> feedback = new ArrayList<>();
        final Set<Long> tracked = new LinkedHashSet<>();
        final Map<Long, Long> cardStatus = new HashMap<>();

        User(String mobile, int no) {
            this.mobile = mobile;
            this.no = no;
        }
    }

    private static final class Listing {
        final long id;
        String owner;
        final String shareCode;
        final Map<String, Object> sections = new LinkedHashMap<>();
        final Map<Integer, List<Long>> assets = new HashMap<>();
        final Map<Long, Map<String, Object>> products = new LinkedHashMap<>();
        final List<Map<String, Object>> reviews = new ArrayList<>();
        final Map<Long, Map<String, Object>> questions = new LinkedHashMap<>();
        final List<Map<String, Object>> answers = new ArrayList<>();

        Listing(long id, String owner, String shareCode) {
            this.id = id;
            this.owner = owner;
            this.shareCode = shareCode;
        }

        Map<String, Object> section(String name) {
            Map<String, Object> m = map(sections.get(name));
            return m == null ? new LinkedHashMap<>() : m;
        }
    }

    private static final class Session {
        final String mobile, appId;
        long expires;

        Session(String mobile, String appId, long expires) {
            this.mobile = mobile;
            this.appId = appId;
            this.expires = expires;
        }
    }

    private static final class Upload {
        final long id;
        final String owner, signature;
        final long expires;
        String contentType;
        byte[] bytes;

        Upload(long id, String owner, String signature, long expires) {
            this.id = id;
            this.owner = owner;
            this.signature = signature;
            this.expires = expires;
        }
    }

    private static final class Req {
        String method, path, lower, rawQuery;
        Headers headers;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> form = new LinkedHashMap<>();
        Object body;
        byte[] raw;
        User user;
        String token;

        /** A parameter from the query, then the form, then the JSON body. */
        String p(String key) {
            if (query.containsKey(key)) return query.get(key);
            if (form.containsKey(key)) return form.get(key);
            return str(map(body), key);
        }

        long n(String key, long def) {
            try {
                return Long.parseLong(p(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        Map<String, Object> bodyMap() {
            Map<String, Object> m = map(body);
            return m == null ? new LinkedHashMap<>() : m;
        }

        List<Object> bodyList() {
            List<Object> l = list(body);
            return l == null ? new ArrayList<>() : l;
        }
    }

    private static final class Answer {
        int code = 200;
        String type;
        byte[] bytes;
        final Map<String, String> headers = new LinkedHashMap<>();

        Answer(int code, String type, byte[] bytes) {
            this.code = code;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final String signingKey;
    private final Map<String, Object> settings;
    private final Object lock = new Object();

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, Listing> listings = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> assets = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Map<String, Object>> shortLinks = new HashMap<>();
    private final List<Map<String, Object>> outbox = new ArrayList<>();
    private final List<String> requestLog = new CopyOnWriteArrayList<>();
    private long nextListing = 1001, nextAsset = 5001, nextProduct = 7001, nextQuestion = 9001,
            nextClient = 20001, nextBrand = 301, nextAnswer = 30001;
    private long tokenMillis;
    /** Set when run alone: the SMS it would send is printed instead. */
    private boolean printSms;

    private StubServer(int port) throws IOException {
        settings = data("server.json");
        tokenMillis = num(settings, "tokenHours", 24) * 3600_000L;
        signingKey = hex(16);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
    }

    /** Starts the server on the loopback address; port 0 picks any free port. */
    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not start on port " + port, e);
        }
    }

    private static StubServer shared;

    /**
     * One server for the whole JVM, started on first use. Tests and the start runner share it
     * (Robolectric leaves this package out of its sandboxes, so every test sees the same one).
     */
    public static synchronized StubServer shared() {
        if (shared == null) {
            shared = start(0);
        }
        return shared;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Runs the stand-in alone: java stubs.server.StubServer [port] (default 8080). */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port);
        server.printSms = true;
        System.out.println("Backend stand-in listening on " + server.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- accessors for tests

    /** The OTP last issued to this number and not yet used, or null. */
    public String lastOtp(String mobile) {
        synchronized (lock) {
            User u = users.get(mobile);
            return u == null ? null : u.otp;
        }
    }

    /** Makes every session token issued so far expired, so the next call gets TOKEN_EXPIRED. */
    public void expireTokens() {
        synchronized (lock) {
            for (Session s : sessions.values()) s.expires = 0;
        }
    }

    /** The ids of the listings this number owns, oldest first. */
    public List<Long> listingIds(String mobile) {
        synchronized (lock) {
            List<Long> ids = new ArrayList<>();
            for (Listing l : listings.values()) if (l.owner.equals(mobile)) ids.add(l.id);
            return ids;
        }
    }

    /** The stored listing as the GetListing data (JSON text), or null. */
    public String listingJson(long listingId) {
        synchronized (lock) {
            Listing l = listings.get(listingId);
            return l == null ? null : Json.write(listingData(l, null));
        }
    }

    /** The stored brand of this number (JSON text), or null. */
    public String brandJson(String mobile) {
        synchronized (lock) {
            User u = users.get(mobile);
            return u == null || u.brand == null ? null : Json.write(brandData(u));
        }
    }

    /** The products of a listing as GetProducts lists them (JSON text). */
    public String productsJson(long listingId) {
        synchronized (lock) {
            Listing l = listings.get(listingId);
            List<Object> out = new ArrayList<>();
            if (l != null) for (Map<String, Object> p : l.products.values()) out.add(productData(p));
            return Json.write(out);
        }
    }

    /** Sets a paid plan for a number. Only tests call this; no request can. */
    public void setPaidPlan(String mobile, int listingsAllowed, boolean reports) {
        synchronized (lock) {
            User u = user(mobile);
            u.paidListings = listingsAllowed;
            u.paidReports = reports;
        }
    }

    /**
     * Counts a business that joined through this number's invite (install attribution reaches the
     * backend outside the app's requests). Only tests call this; no request can.
     */
    public void addReferral(String mobile) {
        synchronized (lock) {
            user(mobile).referrals++;
        }
    }

    /** The auto-reply state the user's profile last reported (UpdateUserProfile's smartReply). */
    public boolean smartReply(String mobile) {
        synchronized (lock) {
            return user(mobile).smartReply;
        }
    }

    /** What the stand-in holds of a user (name, email, fcmId, events, feedback) as JSON text, or null. */
    public String userJson(String mobile) {
        synchronized (lock) {
            User u = users.get(mobile);
            return u == null ? null : Json.write(obj("name", u.name, "email", u.email, "fcmId", u.fcmId,
                    "events", u.events, "feedback", u.feedback, "contacts", u.contacts));
        }
    }

    /** The mails sent so far (visitor reports), as JSON text, oldest first. */
    public List<String> sentMail() {
        synchronized (lock) {
            List<String> out = new ArrayList<>();
            for (Map<String, Object> m : outbox) out.add(Json.write(m));
            return out;
        }
    }

    /** Every request received, as "METHOD /path" in arrival order. */
    public List<String> requestLog() {
        return Collections.unmodifiableList(requestLog);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void exchange(HttpExchange ex) throws IOException {
        Answer a;
        try {
            Req r = read(ex);
            requestLog.add(r.method + " " + r.path);
            synchronized (lock) {
                a = route(r);
            }
        } catch (RuntimeException e) {
            a = new Answer(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, String> h : a.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        if (a.type != null) ex.getResponseHeaders().set("Content-Type", a.type);
        byte[] bytes = a.bytes == null ? new byte[0] : a.bytes;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(a.code, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        r.path = ex.getRequestURI().getRawPath();
        try {
            r.path = URLDecoder.decode(r.path.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException ignored) {
            // keep the raw path
        }
        r.lower = r.path.toLowerCase(Locale.ROOT);
        r.rawQuery = ex.getRequestURI().getRawQuery();
        r.headers = ex.getRequestHeaders();
        parsePairs(r.rawQuery, r.query);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            r.raw = buf.toByteArray();
        }
        String type = String.valueOf(r.headers.getFirst("Content-Type")).toLowerCase(Locale.ROOT);
        String text = new String(r.raw, StandardCharsets.UTF_8);
        if (type.contains("x-www-form-urlencoded")) parsePairs(text, r.form);
        else if (!r.lower.startsWith("/upload/")) r.body = Json.tryParse(text);
        String auth = r.headers.getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) r.token = auth.substring(7).trim();
        if ((r.token == null || r.token.isEmpty()) && r.query.containsKey("token")) r.token = r.query.get("token");
        Session s = r.token == null ? null : sessions.get(r.token);
        if (s != null && s.expires > System.currentTimeMillis()) r.user = users.get(s.mobile);
        return r;
    }

    private static void parsePairs(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Answer route(Req r) {
        String p = r.lower;
        if (p.startsWith("/api/linq/") || p.startsWith("/api/linqapi/")) return api(r, p.substring(p.lastIndexOf('/') + 1));
        if (p.equals("/api/marketplace")) return api(r, "marketplace");
        if (p.startsWith("/maps/api/")) return maps(r, p);
        if (p.startsWith("/upload/")) return upload(r);
        if (p.startsWith("/img/")) return image(r);
        if (p.startsWith("/assets/demo_cards/")) return demoCard(r);
        if (p.startsWith("/files/")) return file(r);
        if (p.contains("/visitoranswerreport/")) return visitorReport(r);
        // The app's own Retrofit calls (User-Agent "Swap") to a page address ask what it resolves to.
        if ("GET".equals(r.method) && "Swap".equals(r.headers.getFirst("User-Agent"))) return resolve(r);
        return page(r);
    }

    // ---------------------------------------------------------------- answers

    private static Answer json(int code, Object value) {
        return new Answer(code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Answer ok(String msg, Object data) {
        return json(200, obj("status", 0, "msg", msg, "data", data));
    }

    private static Answer fail(String msg) {
        return json(200, obj("status", 1, "msg", msg, "data", null));
    }

    private static Answer html(int code, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + Docs.xml(title)
                + "</title></head><body><h1>" + Docs.xml(title) + "</h1>" + body + "</body></html>";
        return new Answer(code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Answer redirect(String location) {
        Answer a = new Answer(302, "text/plain", new byte[0]);
        a.headers.put("Location", location);
        return a;
    }

    private Answer notFound() {
        return html(404, "Page not found", "<p>This page does not exist.</p>");
    }

    // ---------------------------------------------------------------- API dispatch

    private Answer api(Req r, String name) {
        // No token at all (a signed-out app, e.g. the FCM update logout sends) is not an expired session.
        if (!OPEN.contains(name) && r.user == null) {
            return !ENDPOINTS.contains(name) ? unknown() : fail(r.token == null || r.token.isEmpty() ? "NOT_SIGNED_IN" : "TOKEN_EXPIRED");
        }
        switch (name) {
            case "signinv2": return signIn(r);
            case "resendotp": return resendOtp(r);
            case "verifyuser":
            case "verifycall": return verify(r);
            case "generatetoken": return generateToken(r);
            case "getbrand": return getBrand(r);
            case "createbrand": return createBrand(r);
            case "updateuserprofile": return updateUserProfile(r);
            case "deleteaccount": return deleteAccount(r);
            case "getconfig": return ok("SUCCESS", strip(data("config.json")));
            case "getallcategories": return getCategories();
            case "getsamplecoverimages": return getSampleCovers();
            case "getvelfiecriteria": return ok("SUCCESS", Json.write(list(data("velfie_criteria.json"), "criteria")));
            case "getlatlngfromclientip": return getLatLng(r);
            case "marketplace": return searchMarketplace(r);
            case "capturetalteniaevents": return captureEvents(r);
            case "getpaiduserdata": return getPaidUserData(r);
            case "claimreward": return claimReward(r);
            case "getreferralcards": return ok("SUCCESS", referralCards(r.user));
            case "getnewboards": return ok("SUCCESS", board(r.user, r.p("type")));
            case "getcardbytype": return ok("SUCCESS", cardsByType(r.user, r.p("type"), r.p("lang")));
            case "setboardstatus": return setBoardStatus(r);
            case "getsharedlistv2": return getSharedList(r);
            case "getmarkerbyid": return getMarkerById(r);
            case "getlisting": return getListing(r, null);
            case "getsubsection": return getListing(r, r.p("subField"));
            case "updatelisting": return updateListing(r);
            case "deletelistingbyid": return deleteListing(r);
            case "getassets": return getAssets(r);
            case "geturlforupload": return getUploadUrl(r);
            case "starttrackingv2": return startTracking(r);
            case "getproducts": return getProducts(r);
            case "updateproducts": return updateProducts(r);
            case "deleteproducts": return deleteProducts(r);
            case "getreviews": return getReviews(r);
            case "approvereviews": return approveReview(r);
            case "fetchlinqquestions": return fetchQuestions(r);
            case "savelinqquestions": return saveQuestions(r);
            case "fetchlinqanswers": return fetchAnswers(r);
            case "visitoranswersreportmailsending": return mailVisitorReport(r);
            case "visitorregistration": return visitorRegistration(r);
            case "generatepdfassets": return generatePdfAssets(r);
            case "generatemagicqr": return generateMagicQr(r);
            case "shorten": return shorten(r);
            case "synccontacts": return syncContacts(r);
            case "registerfeedback": return registerFeedback(r);
            default: return unknown();
        }
    }

    private static Answer unknown() {
        return json(404, obj("status", 1, "msg", "UNKNOWN_ENDPOINT", "data", null));
    }

    // ---------------------------------------------------------------- sign-in and session

    private User user(String mobile) {
        User u = users.get(mobile);
        if (u == null) {
            u = new User(mobile, users.size() + 1);
            users.put(mobile, u);
        }
        return u;
    }

    private void issueOtp(User u) {
        long now = System.currentTimeMillis();
        // A code still pending is sent again, so an earlier SMS stays valid.
        if (u.otp == null || u.otpExpires < now) u.otp = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        u.otpExpires = now + num(settings, "otpMinutes", 10) * 60_000L;
        u.otpFailures = 0;
        if (printSms) System.out.println("SMS to " + u.mobile + ": your code is " + u.otp);
    }

    /** Null when the code matches the pending OTP, else the reason. */
    private String checkOtp(User u, String code) {
        if (u.otp == null) return "OTP_NOT_REQUESTED";
        if (u.otpExpires < System.currentTimeMillis()) return "OTP_EXPIRED";
        if (!u.otp.equals(code == null ? "" : code.trim())) {
            if (++u.otpFailures >= num(settings, "otpAttempts", 5)) u.otp = null;
            return "INVALID_OTP";
        }
        return null;
    }

    private String issueToken(User u, String appId) {
        sessions.values().removeIf(s -> s.mobile.equals(u.mobile) && s.appId.equals(appId));
        String token = hex(24);
        sessions.put(token, new Session(u.mobile, appId, System.currentTimeMillis() + tokenMillis));
        return token;
    }

    private Answer signIn(Req r) {
        String mobile = r.p("mobile").trim(), appId = r.p("appId").trim();
        if (!mobile.matches("\\d{6,15}")) return fail("INVALID_MOBILE");
        if (appId.isEmpty()) return fail("INVALID_APP_ID");
        User u = user(mobile);
        if (!r.p("countryCode").isEmpty()) u.countryCode = r.p("countryCode");
        String password = r.p("password");
        if (password.isEmpty()) {
            // No flash call can be placed from here, so every route is the SMS OTP.
            issueOtp(u);
            return ok("OTP_VERIFICATION_REQUIRED", obj("message", "OTP sent to " + mobile));
        }
        boolean bySecret = password.equals(u.signInSecrets.get(appId));
        if (!bySecret && checkOtp(u, password) != null) return fail("INVALID_PASSWORD");
        u.signInSecrets.remove(appId);
        u.otp = null;
        u.devices.add(appId);
        Map<String, Object> shopBrand = map(r.bodyMap().get("shopbrand"));
        if (u.brand == null && shopBrand != null && !str(shopBrand, "brand_name").isEmpty()) {
            u.brand = obj("brand_id", nextBrand++);
            copyBrandFields(shopBrand, u.brand);
        }
        String token = issueToken(u, appId);
        return ok("USER_VERIFIED", obj("token", token, "isMerchant", u.brand != null || !listingIds(u.mobile).isEmpty(),
                "wasAutoReplyEnabled", u.smartReply, "user", userData(u, appId)));
    }

    private Map<String, Object> userData(User u, String appId) {
        return obj("mobile", u.mobile, "nasid", businessName(u), "appId", appId, "name", u.name, "email", u.email,
                "isSalesPerson", false);
    }

    private Answer resendOtp(Req r) {
        String mobile = r.p("mobile").trim();
        if (!mobile.matches("\\d{6,15}")) return fail("INVALID_MOBILE");
        // A resend issues a new code; the one sent before no longer verifies.
        User u = user(mobile);
        String previous = u.otp;
        do {
            u.otp = null;
            issueOtp(u);
        } while (u.otp.equals(previous));
        return ok("OTP_VERIFICATION_REQUIRED", obj("message", "OTP sent to " + mobile));
    }

    /** VerifyUser and VerifyCall: the code must be the OTP issued; the answer is a one-time sign-in secret. */
    private Answer verify(Req r) {
        User u = users.get(r.p("mobile").trim());
        if (u == null) return fail("OTP_NOT_REQUESTED");
        String error = checkOtp(u, r.p("otp"));
        if (error != null) return fail(error);
        String secret = hex(8);
        u.signInSecrets.put(r.p("appId"), secret);
        u.otp = null;
        return ok("OTP_VERIFIED", obj("password", secret));
    }

    private Answer generateToken(Req r) {
        User u = users.get(r.p("mobile").trim());
        String appId = r.p("appId");
        if (u == null || !u.devices.contains(appId)) return fail("VALIDATION_ERROR");
        return ok("TOKEN_GENERATED", obj("token", issueToken(u, appId)));
    }

    private Answer updateUserProfile(Req r) {
        User u = r.user;
        Map<String, Object> b = r.bodyMap();
        if (b.containsKey("name")) u.name = str(b, "name");
        if (b.containsKey("email")) u.email = str(b, "email");
        if (b.containsKey("fcm_id")) u.fcmId = str(b, "fcm_id");
        if (b.containsKey("smartReply")) u.smartReply = bool(b, "smartReply", false);
        String code = "T" + Long.toString(1000 + u.no, 36).toUpperCase(Locale.ROOT);
        Map<String, Object> user = obj("mobile", u.mobile, "nasid", businessName(u), "appId", r.p("appId"),
                "name", u.name, "email", u.email, "inviteCode", code, "inviteUrl", baseUrl() + "/invite/" + code);
        return ok("PROFILE_UPDATED", obj("user", user, "shareUrl", Collections.singletonList(baseUrl() + "/" + u.mobile)));
    }

    private Answer deleteAccount(Req r) {
        User u = r.user;
        listings.values().removeIf(l -> l.owner.equals(u.mobile));
        sessions.values().removeIf(s -> s.mobile.equals(u.mobile));
        users.remove(u.mobile);
        return ok("ACCOUNT_DELETED", null);
    }

    // ---------------------------------------------------------------- brand

    private static void copyBrandFields(Map<String, Object> from, Map<String, Object> to) {
        for (String k : Arrays.asList("brand_category", "brand_name", "brand_owner_name", "cover_photo", "profile_photo",
                "photos", "tempSubcat", "sub_category", "products", "famous_for", "social_media", "extras")) {
            if (from.containsKey(k) && from.get(k) != null) to.put(k, Json.copy(from.get(k)));
        }
    }

    private Map<String, Object> brandData(User u) {
        Map<String, Object> b = map(Json.copy(u.brand));
        // A brand made without details (createBrand before the app knows its brand id) is named
        // after the business it holds.
        if (str(b, "brand_name").isEmpty() && !businessName(u).isEmpty()) b.put("brand_name", businessName(u));
        List<Long> ids = listingIds(u.mobile);
        b.put("listId", ids.isEmpty() ? 0 : ids.get(ids.size() - 1));
        return b;
    }

    private Answer getBrand(Req r) {
        User u = users.get(r.p("mobile").trim());
        if (u == null || u.brand == null) return ok("BRAND_NOT_FOUND", null);
        return ok("BRAND_FOUND", brandData(u));
    }

    private Answer createBrand(Req r) {
        User u = r.user;
        if (u.brand == null) u.brand = obj("brand_id", nextBrand++);
        copyBrandFields(r.bodyMap(), u.brand);
        return ok("BRAND_SAVED", obj("brand_id", u.brand.get("brand_id")));
    }

    private String businessName(User u) {
        List<Long> ids = listingIds(u.mobile);
        if (!ids.isEmpty()) {
            String name = str(listings.get(ids.get(ids.size() - 1)).section("basicInfo"), "businessName");
            if (!name.isEmpty()) return name;
        }
        return u.brand == null ? "" : str(u.brand, "brand_name");
    }

    // ---------------------------------------------------------------- catalogue data

    private Answer getCategories() {
        List<Object> out = new ArrayList<>();
        for (Object c : list(map(fill(data("categories.json"), null)), "categories")) {
            if (bool(map(c), "isPublic", true)) out.add(c);
        }
        // The app reads "data" as text and parses it again.
        return ok("SUCCESS", Json.write(out));
    }

    private Answer getSampleCovers() {
        List<Object> out = new ArrayList<>();
        for (Object o : list(data("covers.json"), "covers")) {
            Map<String, Object> c = map(o);
            String title = str(c, "title");
            List<Object> urls = new ArrayList<>();
            for (Object color : list(c, "colors")) {
                urls.add(baseUrl() + "/img/" + color + "/" + encode(title) + ".png?w=720&h=360");
            }
            out.add(obj("title", title, "title_en", title, "title_hi", title, "urls", urls));
        }
        return ok("SUCCESS", out);
    }

    private Answer getLatLng(Req r) {
        User u = r.user != null ? r.user : users.get(r.p("mobile"));
        if (u != null) {
            List<Long> ids = listingIds(u.mobile);
            for (int k = ids.size() - 1; k >= 0; k--) {
                Map<String, Object> a = listings.get(ids.get(k)).section("addressInfo");
                if (a.get("latitude") instanceof Number && dbl(a, "latitude", 0) != 0) {
                    return ok("SUCCESS", obj("latitude", dbl(a, "latitude", 0), "longitude", dbl(a, "longitude", 0)));
                }
            }
        }
        Map<String, Object> d = map(settings, "defaultLocation");
        return ok("SUCCESS", obj("latitude", dbl(d, "latitude", 0), "longitude", dbl(d, "longitude", 0)));
    }

    private Answer searchMarketplace(Req r) {
        String q = r.p("query").trim().toLowerCase(Locale.ROOT);
        List<Object> matches = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<Map<String, Object>> places = new ArrayList<>();
        for (Object o : list(data("marketplaces.json"), "marketplaces")) places.add(map(o));
        long id = 100000;
        for (Listing l : listings.values()) {
            Map<String, Object> a = l.section("addressInfo");
            if (!str(a, "marketPlace").isEmpty()) places.add(obj("id", id++, "marketplace", str(a, "marketPlace"), "city", str(a, "city")));
        }
        for (Map<String, Object> m : places) {
            String key = (str(m, "marketplace") + ", " + str(m, "city")).toLowerCase(Locale.ROOT);
            if (key.contains(q) && seen.add(key) && matches.size() < 10) matches.add(m);
        }
        return ok("SUCCESS", obj("bestmatches", matches));
    }

    // ---------------------------------------------------------------- maps web services

    /**
     * Google's geocoding and places web services over the known market places: reverse geocoding
     * answers the place nearest the point, autocomplete the places whose name or city holds the
     * input, details the place's position.
     */
    private Answer maps(Req r, String p) {
        List<Map<String, Object>> places = new ArrayList<>();
        for (Object o : list(data("marketplaces.json"), "marketplaces")) places.add(map(o));
        if (p.endsWith("/geocode/json")) {
            String[] ll = r.p("latlng").split(",");
            Map<String, Object> best = null;
            double bestD = Double.MAX_VALUE;
            try {
                double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
                for (Map<String, Object> m : places) {
                    double d = Math.pow(dbl(m, "lat", 0) - lat, 2) + Math.pow(dbl(m, "lng", 0) - lng, 2);
                    if (d < bestD) {
                        bestD = d;
                        best = m;
                    }
                }
            } catch (RuntimeException e) {
                return json(200, obj("results", new ArrayList<>(), "status", "INVALID_REQUEST"));
            }
            List<Object> components = Arrays.asList(
                    component(str(best, "marketplace"), "sublocality_level_1"), component(str(best, "city"), "locality"),
                    component(str(best, "city"), "administrative_area_level_2"),
                    component(str(best, "state"), "administrative_area_level_1"), component("India", "country"),
                    component(str(best, "pincode"), "postal_code"));
            return json(200, obj("results", Collections.singletonList(obj("formatted_address", placeAddress(best),
                    "address_components", components, "geometry", obj("location", obj("lat", dbl(best, "lat", 0),
                    "lng", dbl(best, "lng", 0))))), "status", "OK"));
        }
        if (p.endsWith("/place/autocomplete/json")) {
            String q = r.p("input").trim().toLowerCase(Locale.ROOT);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> m : places) {
                if (!q.isEmpty() && (str(m, "marketplace") + ", " + str(m, "city")).toLowerCase(Locale.ROOT).contains(q)) {
                    out.add(obj("description", placeAddress(m), "id", "m" + str(m, "id"), "place_id", "place-" + str(m, "id"),
                            "structured_formatting", obj("main_text", str(m, "marketplace"),
                                    "secondary_text", str(m, "city") + ", " + str(m, "state"))));
                }
            }
            return json(200, obj("predictions", out, "status", out.isEmpty() ? "ZERO_RESULTS" : "OK"));
        }
        if (p.endsWith("/place/details/json")) {
            for (Map<String, Object> m : places) {
                if (("place-" + str(m, "id")).equals(r.p("placeid"))) {
                    return json(200, obj("result", obj("name", str(m, "marketplace"), "formatted_address", placeAddress(m),
                            "geometry", obj("location", obj("lat", dbl(m, "lat", 0), "lng", dbl(m, "lng", 0)))), "status", "OK"));
                }
            }
            return json(200, obj("status", "NOT_FOUND"));
        }
        return notFound();
    }

    private static Map<String, Object> component(String name, String type) {
        return obj("long_name", name, "short_name", name, "types", Arrays.asList(type, "political"));
    }

    private static String placeAddress(Map<String, Object> m) {
        return str(m, "marketplace") + ", " + str(m, "city") + ", " + str(m, "state") + " " + str(m, "pincode") + ", India";
    }

    // ---------------------------------------------------------------- plan, rewards, cards

    private Answer getPaidUserData(Req r) {
        User u = r.user;
        boolean paid = u.paidListings != null || u.paidReports;
        int allowed = u.paidListings != null ? u.paidListings : (int) num(settings, "freeListings", 2);
        return ok(paid ? "PAID_PLAN" : "UNPAID", obj("no_of_linq", allowed, "linq_end_date", "", "reports", u.paidReports,
                "report_end_date", ""));
    }

    private Answer claimReward(Req r) {
        String claim = r.p("claimType");
        long cardId = -1;
        if (claim.startsWith("refer_plan")) {
            try {
                cardId = Long.parseLong(claim.substring("refer_plan".length()));
            } catch (NumberFormatException ignored) {
                // not a card id
            }
        }
        for (Object o : list(data("cards.json"), "referral")) {
            Map<String, Object> c = map(o);
            if (num(c, "cardId", -2) == cardId || num(map(c, "data"), "id", -2) == cardId) {
                long needed = num(map(c, "data"), "id", 0);
                // The reward is a coupon for the printed-assets plan; it changes no plan by itself.
                if (r.user.referrals < needed) return fail("NOT_ELIGIBLE");
                if (r.user.claimed.containsKey(needed)) return fail("ALREADY_CLAIMED");
                String coupon = "REF" + needed + "-" + Long.toString(1000 + r.user.no, 36).toUpperCase(Locale.ROOT);
                r.user.claimed.put(needed, coupon);
                return ok("REWARD_CLAIMED", obj("type", "coupon", "value", coupon));
            }
        }
        return fail("UNKNOWN_REWARD");
    }

    private long clientCardId(User u, long cardId) {
        return u.no * 100000L + cardId;
    }

    /** A card (or group) for this user: ids, text variables, and whether it is still shown. */
    private Object card(User u, Object raw) {
        if (raw instanceof List) {
            List<Object> group = new ArrayList<>();
            for (Object c : (List<?>) raw) {
                Object one = card(u, c);
                if (one != null) group.add(one);
            }
            return group.isEmpty() ? null : group;
        }
        Map<String, Object> c = map(fill(raw, u));
        long client = clientCardId(u, num(c, "cardId", 0));
        if (bool(c, "once", false) && Long.valueOf(1).equals(u.cardStatus.get(client))) return null;
        c.remove("once");
        c.remove("lang");
        c.put("clientCardId", client);
        return c;
    }

    private List<Object> board(User u, String type) {
        List<Object> out = new ArrayList<>();
        List<Object> cards = list(map(data("cards.json"), "boards"), type.trim());
        if (cards != null) {
            for (Object raw : cards) {
                Object c = card(u, raw);
                if (c != null) out.add(c);
            }
        }
        // The app stores each card with its board, place and group (0: a card on its own).
        int position = 0;
        for (Object c : out) {
            for (Object one : c instanceof List ? (List<?>) c : Collections.singletonList(c)) {
                Map<String, Object> m = map(one);
                m.put("boardType", (int) num(obj("t", type), "t", 0));
                m.put("position", position++);
                m.putIfAbsent("templateGroup", 0);
                m.put("added_time", iso(System.currentTimeMillis()));
                if (str(m, "type").startsWith("refer_")) map(m, "data").put("referrers", u.referrals);
            }
        }
        return out;
    }

    private List<Object> cardsByType(User u, String type, String lang) {
        List<Object> same = new ArrayList<>(), english = new ArrayList<>();
        for (Object raw : list(data("cards.json"), "byType")) {
            Map<String, Object> m = map(raw);
            if (!str(m, "type").equalsIgnoreCase(type)) continue;
            String cardLang = str(m, "lang").isEmpty() ? "en" : str(m, "lang");
            Object c = card(u, raw);
            if (c == null) continue;
            if (cardLang.equalsIgnoreCase(lang.isEmpty() ? "en" : lang)) same.add(c);
            if ("en".equals(cardLang)) english.add(c);
        }
        return same.isEmpty() ? english : same;
    }

    private List<Object> referralCards(User u) {
        List<Object> out = new ArrayList<>();
        for (Object raw : list(data("cards.json"), "referral")) {
            Map<String, Object> c = map(card(u, raw));
            map(c, "data").put("referrers", u.referrals);
            out.add(c);
        }
        return out;
    }

    private Answer setBoardStatus(Req r) {
        int n = 0;
        for (Object o : r.bodyList()) {
            Map<String, Object> e = map(o);
            if (e == null || !e.containsKey("clientCardId")) continue;
            r.user.cardStatus.put(num(e, "clientCardId", 0), num(e, "cardStatus", 1));
            n++;
        }
        return ok("SUCCESS", obj("updated", n));
    }

    // ---------------------------------------------------------------- listings

    private Listing owned(Req r, String key) {
        Listing l = listings.get(r.n(key, -1));
        return l != null && l.owner.equals(r.user.mobile) ? l : null;
    }

    private Answer getSharedList(Req r) {
        List<Object> out = new ArrayList<>();
        for (Listing l : listings.values()) if (l.owner.equals(r.user.mobile)) out.add(shopInfo(l));
        return ok("SUCCESS", out);
    }

    private Answer getMarkerById(Req r) {
        Listing l = listings.get(r.n("linqid", r.n("linqId", -1)));
        return l == null ? fail("LISTING_NOT_FOUND") : ok("SUCCESS", shopInfo(l));
    }

    /** GetListing (all sections) and GetSubSection (the sections named in subField). */
    private Answer getListing(Req r, String subField) {
        Listing l = listings.get(r.n("listingId", -1));
        if (l == null) return fail("LISTING_NOT_FOUND");
        boolean editable = subField != null || "true".equalsIgnoreCase(r.p("editable")) || "1".equals(r.p("editable"));
        if (editable && !l.owner.equals(r.user.mobile)) return fail("NOT_OWNER");
        Set<String> only = null;
        if (subField != null && !subField.trim().isEmpty()) {
            only = new HashSet<>();
            for (String s : subField.split(",")) if (!s.trim().isEmpty()) only.add(s.trim());
        }
        return ok("SUCCESS", listingData(l, only));
    }

    private Map<String, Object> listingData(Listing l, Set<String> only) {
        User owner = users.get(l.owner);
        Map<String, Object> d = obj("listingId", l.id, "ownerMobile", l.owner,
                "brand_id", owner == null || owner.brand == null ? 0 : owner.brand.get("brand_id"));
        for (String s : SECTIONS) {
            if (l.sections.containsKey(s) && (only == null || only.contains(s))) d.put(s, Json.copy(l.sections.get(s)));
        }
        return d;
    }

    private Answer updateListing(Req r) {
        Map<String, Object> b = r.bodyMap();
        long id = num(b, "listingId", r.n("listingId", -1));
        Listing l;
        if (id > 0) {
            l = listings.get(id);
            if (l == null || !l.owner.equals(r.user.mobile)) return fail("LISTING_NOT_FOUND");
        } else {
            User u = r.user;
            int allowed = u.paidListings != null ? u.paidListings : (int) num(settings, "freeListings", 2);
            if (listingIds(u.mobile).size() >= allowed) return fail("LISTING_LIMIT_REACHED");
            l = new Listing(nextListing++, u.mobile, code(6));
            listings.put(l.id, l);
            shortLinks.put("/L" + l.id + "/" + l.shareCode, obj("owner", u.mobile, "target", "/linq/" + l.id));
        }
        for (String s : SECTIONS) {
            if (map(b.get(s)) != null) l.sections.put(s, Json.copy(b.get(s)));
        }
        linkAssets(l, b);
        return ok("LISTING_SAVED", l.id);
    }

    /** The photos each section names (uploaded asset ids or URLs) become the listing's assets. */
    private void linkAssets(Listing l, Map<String, Object> b) {
        Map<String, Object> images = map(b.get("imageInfo"));
        if (images != null) {
            List<Long> ids = assetIds(list(images, "photoIds"), list(images, "captions"), SUB_PHOTOS);
            if (ids.isEmpty()) ids = urlAssets(list(images, "shopPhotos"), SUB_PHOTOS);
            l.assets.put(SUB_PHOTOS, ids);
        }
        Map<String, Object> cover = map(b.get("coverInfo"));
        if (cover != null) l.assets.put(SUB_COVER, urlAssets(Collections.singletonList(cover.get("coverPhoto")), SUB_COVER));
        Map<String, Object> profile = map(b.get("profilePhotoInfo"));
        if (profile != null) {
            l.assets.put(SUB_PROFILE, urlAssets(Collections.singletonList(profile.get("profilePhoto")), SUB_PROFILE));
        }
        Map<String, Object> menu = map(b.get("menuInfo"));
        if (menu != null) l.assets.put(SUB_MENU, assetIds(list(menu, "photoIds"), null, SUB_MENU));
        Map<String, Object> offer = map(b.get("offerInfo"));
        if (offer != null && (offer.containsKey("photoIds") || offer.containsKey("photoUrls"))) {
            List<Long> ids = assetIds(list(offer, "photoIds"), null, SUB_OFFERS);
            if (ids.isEmpty()) ids = urlAssets(list(offer, "photoUrls"), SUB_OFFERS);
            l.assets.put(SUB_OFFERS, ids);
        }
    }

    private List<Long> assetIds(List<Object> ids, List<Object> captions, int subField) {
        List<Long> out = new ArrayList<>();
        if (ids == null) return out;
        for (int k = 0; k < ids.size(); k++) {
            if (!(ids.get(k) instanceof Number)) continue;
            Map<String, Object> a = assets.get(((Number) ids.get(k)).longValue());
            if (a == null) continue;
            a.put("sub_field_id", subField);
            if (captions != null && k < captions.size() && captions.get(k) != null) {
                a.put("attributes", Json.write(obj("caption", String.valueOf(captions.get(k)))));
            }
            out.add(num(a, "asset_id", 0));
        }
        return out;
    }

    private List<Long> urlAssets(List<Object> urls, int subField) {
        List<Long> out = new ArrayList<>();
        if (urls == null) return out;
        for (Object u : urls) {
            if (!(u instanceof String) || ((String) u).isEmpty()) continue;
            Map<String, Object> found = null;
            for (Map<String, Object> a : assets.values()) if (u.equals(a.get("url"))) found = a;
            if (found == null) found = newAsset(nextAsset++, (String) u);
            found.put("sub_field_id", subField);
            out.add(num(found, "asset_id", 0));
        }
        return out;
    }

    private Map<String, Object> newAsset(long id, String url) {
        Map<String, Object> a = obj("asset_id", id, "url", url, "sub_field_id", SUB_PHOTOS, "content_type", 0,
                "attributes", "{}", "addedTime", iso(System.currentTimeMillis()));
        assets.put(id, a);
        return a;
    }

    private String assetUrl(Listing l, int subField) {
        List<Long> ids = l.assets.get(subField);
        if (ids == null || ids.isEmpty()) return "";
        return str(assets.get(ids.get(ids.size() - 1)), "url");
    }

    private Answer deleteListing(Req r) {
        Listing l = owned(r, "linqid");
        if (l == null) return fail("LISTING_NOT_FOUND");
        Map<String, Object> deleted = shopInfo(l);
        listings.remove(l.id);
        // The app reads "data" as text holding {"Deleted": <listing>}.
        return ok("LISTING_DELETED", Json.write(obj("Deleted", deleted)));
    }

    /** The listing in the app's ShopInfo form (the "shared marker" of its local table). */
    private Map<String, Object> shopInfo(Listing l) {
        Map<String, Object> basic = l.section("basicInfo"), address = l.section("addressInfo"),
                social = l.section("socialInfo"), pay = l.section("paymentInfo"), order = l.section("orderInfo"),
                links = l.section("externalLinksInfo"), offer = l.section("offerInfo");
        User owner = users.get(l.owner);
        Map<String, Object> brand = owner == null ? null : owner.brand;
        String category = "";
        List<String> subs = new ArrayList<>();
        List<Object> subCats = list(basic, "shopSubCat");
        if (subCats == null && brand != null) subCats = list(brand, "sub_category");
        if (subCats != null) {
            for (Object o : subCats) {
                Map<String, Object> m = map(o);
                if (m == null) continue;
                if (category.isEmpty()) category = str(m, "category");
                if (!str(m, "subCategory").isEmpty()) subs.add(str(m, "subCategory"));
            }
        }
        String subCategory = subs.isEmpty() ? first(str(basic, "tempSubcat"), str(brand, "tempSubcat")) : String.join(", ", subs);
        List<String> phones = new ArrayList<>();
        List<Object> numbers = list(basic, "phoneNumbers");
        if (numbers != null) {
            for (Object o : numbers) {
                String p = o instanceof Map ? str(map(o), "number") : o == null ? "" : String.valueOf(o);
                if (!p.trim().isEmpty()) phones.add(p.trim());
            }
        }
        Map<String, Object> extra = obj(
                "owner_name", first(str(basic, "businessOwnerName"), str(brand, "brand_owner_name")),
                "contactNumber", phones.isEmpty() ? l.owner : phones.get(0),
                "secondaryContactNumber", phones.size() > 1 ? phones.get(1) : "",
                "whatsappNumber", first(str(social, "whatsapp"), str(basic, "whatsapp")),
                "facebookLink", str(social, "facebook"),
                "instagramLink", str(social, "instagram"),
                "twitterLink", str(social, "twitter"),
                "websiteLink", first(str(links, "website"), str(order, "order_website")),
                "paytmNumber", str(pay, "paytmNumber"),
                "upi", str(pay, "upi"),
                "isAdmin", 1,
                "share_url", baseUrl() + "/L" + l.id + "/" + l.shareCode,
                "thumb", first(assetUrl(l, SUB_PROFILE), str(brand, "profile_photo")),
                "cover", first(assetUrl(l, SUB_COVER), str(brand, "cover_photo")));
        if (list(basic, "operatingHours") != null) extra.put("operating_hours", Json.write(basic.get("operatingHours")));
        extra.values().removeIf(v -> "".equals(v));
        // The app keys its listings table on the (unique, not null) Wi-Fi MAC and looks a listing up
        // by its id there (getMarkerByMac(listingId)): a listing without Wi-Fi carries its id.
        Map<String, Object> shop = obj("listingId", l.id, "wifi_mac_address", String.valueOf(l.id),
                "name", first(str(basic, "businessName"), str(brand, "brand_name")),
                "address", str(address, "address"), "marketPlace", str(address, "marketPlace"),
                "city", str(address, "city"), "state", str(address, "state"),
                "country", owner == null || "91".equals(owner.countryCode) ? "India" : "",
                "category", category, "subCategory", subCategory, "isActive", true, "type", 6,
                "latitude", dbl(address, "latitude", 0), "longitude", dbl(address, "longitude", 0),
                "extra", Json.write(extra));
        if (offer.containsKey("contentType")) shop.put("offerContentType", num(offer, "contentType", 100));
        return shop;
    }

    private Answer getAssets(Req r) {
        Listing l = listings.get(r.n("linqId", r.n("linqid", -1)));
        if (l == null) return fail("LISTING_NOT_FOUND");
        Set<Integer> only = new HashSet<>();
        for (String s : r.p("subField").split(",")) {
            try {
                if (!s.trim().isEmpty()) only.add(Integer.parseInt(s.trim()));
            } catch (NumberFormatException ignored) {
                // not a sub-field number
            }
        }
        List<Object> out = new ArrayList<>();
        for (int sub : new int[] {SUB_MENU, SUB_PHOTOS, SUB_OFFERS, SUB_COVER, SUB_PROFILE}) {
            if (!only.isEmpty() && !only.contains(sub)) continue;
            for (Long id : l.assets.getOrDefault(sub, Collections.emptyList())) {
                Map<String, Object> a = map(Json.copy(assets.get(id)));
                if (a == null) continue;
                a.put("sub_field_id", sub);
                out.add(a);
            }
        }
        if (only.isEmpty() || only.contains(SUB_PRODUCTS)) {
            for (Map<String, Object> p : l.products.values()) {
                Map<String, Object> data = productData(p);
                List<Object> images = list(data, "images");
                String url = images == null || images.isEmpty() ? "" : str(map(images.get(0)), "url");
                out.add(obj("asset_id", data.get("productId"), "url", url, "sub_field_id", SUB_PRODUCTS, "content_type", 1,
                        "attributes", Json.write(data.get("attributes")), "addedTime", str(p, "addedTime")));
            }
        }
        return ok("SUCCESS", out);
    }

    private Answer startTracking(Req r) {
        List<Object> tracked = new ArrayList<>();
        for (Object o : r.bodyList()) {
            Listing l = o instanceof Number ? listings.get(((Number) o).longValue()) : null;
            if (l != null && l.owner.equals(r.user.mobile)) {
                r.user.tracked.add(l.id);
                tracked.add(l.id);
            }
        }
        if (!r.p("fcmId").isEmpty() && !"null".equals(r.p("fcmId"))) r.user.fcmId = r.p("fcmId");
        return ok("TRACKING_STARTED", obj("tracking", tracked));
    }

    // ---------------------------------------------------------------- uploads and files

    private String signature(String path, long expires) {
        return sha256(signingKey + "|" + path + "|" + expires).substring(0, 32);
    }

    private Answer getUploadUrl(Req r) {
        String folder = r.p("folder").replaceAll("[^A-Za-z0-9_-]", "");
        if (folder.isEmpty()) folder = "files";
        long id = nextAsset++;
        long minutes = num(settings, "uploadMinutes", 15);
        long expires = System.currentTimeMillis() + minutes * 60_000L;
        String path = "/upload/" + folder + "/" + id + "-" + code(6) + ".jpg";
        String sig = signature(path, expires);
        uploads.put(path, new Upload(id, r.user.mobile, sig, expires));
        return ok("SUCCESS", obj("id", id, "signedUrl", baseUrl() + path + "?expires=" + expires + "&signature=" + sig,
                "validInMinutes", minutes));
    }

    /** PUT to a signed URL stores the bytes; GET of the URL without its query returns them. */
    private Answer upload(Req r) {
        Upload up = uploads.get(r.path);
        if ("PUT".equals(r.method)) {
            if (up == null || !up.signature.equals(r.query.get("signature"))
                    || !String.valueOf(up.expires).equals(r.query.get("expires")) || up.expires < System.currentTimeMillis()) {
                return new Answer(403, "text/plain", "Signature does not match or expired".getBytes(StandardCharsets.UTF_8));
            }
            up.bytes = r.raw;
            String type = r.headers.getFirst("Content-Type");
            up.contentType = type == null ? "application/octet-stream" : type.replace(";", "").trim();
            if (!assets.containsKey(up.id)) newAsset(up.id, baseUrl() + r.path);
            Answer a = new Answer(200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            a.headers.put("ETag", "\"" + sha256(new String(r.raw, StandardCharsets.ISO_8859_1)).substring(0, 32) + "\"");
            return a;
        }
        if (up == null || up.bytes == null) return new Answer(404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
        return new Answer(200, up.contentType, up.bytes);
    }

    /**
     * /assets/demo_cards/drawable-&lt;density&gt;/&lt;site&gt;_how_&lt;n&gt;.webp : a help step, and
     * .../group_&lt;n&gt;.webp : a share card's demo; each a plain image naming it.
     */
    private Answer demoCard(Req r) {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1).replaceAll("\\.[a-z]+$", "");
        if (name.matches("group_[0-9]+")) {
            return new Answer(200, "image/png", Docs.png(360, 640, "eeeeee", Collections.singletonList("demo card " + name.substring(6))));
        }
        if (!name.matches("[a-z]+_how_[0-9]+")) return notFound();
        String[] parts = name.split("_how_");
        return new Answer(200, "image/png", Docs.png(360, 640, "eeeeee", Collections.singletonList(parts[0] + " step " + parts[1])));
    }

    /** /img/&lt;colour&gt;/&lt;text&gt;.png?w=&amp;h= : a plain image with the text on it. */
    private Answer image(Req r) {
        String[] parts = r.path.split("/", 4);
        if (parts.length < 4) return notFound();
        String text = parts[3].replaceAll("\\.png$", "");
        int w = (int) Math.max(16, Math.min(2000, r.n("w", 512))), h = (int) Math.max(16, Math.min(2000, r.n("h", 512)));
        return new Answer(200, "image/png", Docs.png(w, h, parts[2], Collections.singletonList(text)));
    }

    /** /files/&lt;kind&gt;/&lt;listingId&gt;.(pdf|png): printable assets of a listing, built from its stored data. */
    private Answer file(Req r) {
        String[] parts = r.lower.split("/");
        if (parts.length != 4) return notFound();
        String kind = parts[2], name = parts[3];
        int dot = name.lastIndexOf('.');
        Listing l;
        try {
            l = listings.get(Long.parseLong(name.substring(0, Math.max(0, dot))));
        } catch (NumberFormatException e) {
            l = null;
        }
        if (l == null || dot < 0) return notFound();
        Map<String, Object> shop = shopInfo(l);
        String title = kind.replace('-', ' ');
        String link = baseUrl() + (kind.startsWith("qr-") ? "/linq/" + l.id + "#" + kind.substring(3)
                : kind.equals("visitor") ? "/visit/" + l.id : "/L" + l.id + "/" + l.shareCode);
        List<String> lines = Arrays.asList(str(shop, "name"), str(shop, "address"), str(shop, "city"), link);
        if (name.endsWith(".pdf")) return new Answer(200, "application/pdf", Docs.pdf(title, lines));
        if (name.endsWith(".png")) return new Answer(200, "image/png", Docs.png(600, 600, "ffffff", lines));
        return notFound();
    }

    private Answer generatePdfAssets(Req r) {
        Listing l = owned(r, "linqid");
        if (l == null) return fail("LISTING_NOT_FOUND");
        String f = baseUrl() + "/files/";
        return ok("SUCCESS", obj("tentCard", f + "tent-card/" + l.id + ".pdf", "visitingCard", f + "visiting-card/" + l.id + ".pdf",
                "sticker", f + "sticker/" + l.id + ".pdf", "inchsticker", f + "inch-sticker/" + l.id + ".pdf",
                "timestamp", iso(System.currentTimeMillis())));
    }

    private Answer generateMagicQr(Req r) {
        Listing l = owned(r, "linqid");
        if (l == null) return fail("LISTING_NOT_FOUND");
        Map<String, Object> d = obj();
        for (String k : Arrays.asList("catalogue", "offer", "payment", "menu", "brochure")) {
            d.put(k, baseUrl() + "/files/qr-" + k + "/" + l.id + ".png");
        }
        d.put("timestamp", iso(System.currentTimeMillis()));
        return ok("SUCCESS", d);
    }

    // ---------------------------------------------------------------- products

    private Map<String, Object> productData(Map<String, Object> stored) {
        Map<String, Object> p = map(Json.copy(stored));
        List<Object> images = new ArrayList<>();
        List<Object> ids = list(p, "images");
        if (ids != null) {
            for (Object o : ids) {
                Map<String, Object> a = assets.get(num(map(o), "asset_id", -1));
                if (a != null) images.add(Json.copy(a));
            }
        }
        p.put("images", images);
        return p;
    }

    private Answer getProducts(Req r) {
        Listing l = listings.get(r.n("listingId", -1));
        if (l == null) return fail("LISTING_NOT_FOUND");
        long page = Math.max(1, r.n("pageNumber", 1)), size = Math.max(1, r.n("pageSize", 1000));
        List<Object> out = new ArrayList<>();
        long index = 0;
        for (Map<String, Object> p : l.products.values()) {
            if (index >= (page - 1) * size && index < page * size) out.add(productData(p));
            index++;
        }
        return ok("SUCCESS", out);
    }

    private Answer updateProducts(Req r) {
        Listing l = owned(r, "listingId");
        if (l == null) return fail("LISTING_NOT_FOUND");
        List<Object> ids = new ArrayList<>();
        for (Object o : r.bodyList()) {
            Map<String, Object> p = map(Json.copy(o));
            if (p == null) continue;
            long id = num(p, "productId", 0);
            Map<String, Object> old = l.products.get(id);
            if (old == null) id = nextProduct++;
            p.put("productId", id);
            p.put("addedTime", old == null ? iso(System.currentTimeMillis()) : str(old, "addedTime"));
            List<Object> images = new ArrayList<>();
            List<Object> given = list(p, "images");
            if (given != null) {
                for (Object g : given) {
                    long assetId = num(map(g), "asset_id", -1);
                    if (assets.containsKey(assetId)) images.add(obj("asset_id", assetId));
                }
            }
            p.put("images", images);
            l.products.put(id, p);
            ids.add(id);
        }
        return ok("PRODUCTS_SAVED", ids);
    }

    private Answer deleteProducts(Req r) {
        Listing l = owned(r, "listingId");
        if (l == null) return fail("LISTING_NOT_FOUND");
        int n = 0;
        for (Object o : r.bodyList()) {
            if (o instanceof Number && l.products.remove(((Number) o).longValue()) != null) n++;
        }
        return ok("PRODUCTS_DELETED", obj("deleted", n));
    }

    // ---------------------------------------------------------------- reviews, questions, visitors

    private Answer getReviews(Req r) {
        Listing l = owned(r, "listingId");
        if (l == null) return fail("LISTING_NOT_FOUND");
        Set<String> statuses = new HashSet<>(Arrays.asList(r.p("reviewStatus").split(",")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> rv : l.reviews) {
            if (r.p("reviewStatus").isEmpty() || statuses.contains(str(rv, "reviewStatus"))) out.add(Json.copy(rv));
        }
        return ok("SUCCESS", out);
    }

    private Answer approveReview(Req r) {
        Listing l = owned(r, "listingId");
        if (l == null) return fail("LISTING_NOT_FOUND");
        Map<String, Object> b = r.bodyMap();
        for (Map<String, Object> rv : l.reviews) {
            if (num(rv, "clientId", -1) == num(b, "clientId", -2)) {
                rv.put("reviewStatus", num(b, "reviewStatus", 0));
                return ok("REVIEW_UPDATED", null);
            }
        }
        return fail("REVIEW_NOT_FOUND");
    }

    private Answer fetchQuestions(Req r) {
        Listing l = owned(r, "listingId");
        if (l == null) return fail("LISTING_NOT_FOUND");
        return ok("SUCCESS", Json.write(new ArrayList<Object>(l.questions.values())));
    }

    private Answer saveQuestions(Req r) {
        Listing l = owned(r, "listingId");
        if (l == null) return fail("LISTING_NOT_FOUND");
        List<Object> ids = new ArrayList<>();
        for (Object o : r.bodyList()) {
            Map<String, Object> q = map(Json.copy(o));
            if (q == null) continue;
            long id = num(q, "id", 0);
            Map<String, Object> old = l.questions.get(id);
            if (old == null) id = nextQuestion++;
            q.put("id", id);
            q.put("questionId", id);
            q.remove("isUpdated");
            q.put("addedTime", old == null ? iso(System.currentTimeMillis()) : str(old, "addedTime"));
            List<Object> options = list(q, "options");
            if (options != null) {
                for (Object opt : options) {
                    Map<String, Object> m = map(opt);
                    if (m != null && m.containsKey("id") && num(m, "id", 0) == 0) m.put("id", nextQuestion++);
                }
            }
            l.questions.put(id, q);
            ids.add(id);
        }
        return ok("QUESTIONS_SAVED", ids);
    }

    private List<Map<String, Object>> answersBetween(Listing l, String from, String to) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : l.answers) {
            String day = str(a, "addedTime").substring(0, 10);
            if ((from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)) out.add(a);
        }
        return out;
    }

    private Answer fetchAnswers(Req r) {
        Listing l = owned(r, "listingId");
        if (l == null) return fail("LISTING_NOT_FOUND");
        List<Map<String, Object>> all = answersBetween(l, r.p("fromDate"), r.p("toDate"));
        long page = Math.max(1, r.n("pageNumber", 1)), size = Math.max(1, r.n("pageSize", 50));
        List<Object> slice = new ArrayList<>();
        for (int k = (int) ((page - 1) * size); k < all.size() && k < page * size; k++) slice.add(all.get(k));
        long pages = (all.size() + size - 1) / size;
        // Both "data" and "answers" are read as text and parsed again by the app.
        return ok("SUCCESS", Json.write(obj("answers", Json.write(slice), "pageCount", pages, "pageNumber", page, "pageSize", size)));
    }

    private Answer mailVisitorReport(Req r) {
        Listing l = owned(r, "listingId");
        if (l == null) return fail("LISTING_NOT_FOUND");
        String email = r.p("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("INVALID_EMAIL");
        String type = "xlsx".equalsIgnoreCase(r.p("fileType")) ? "xlsx" : "pdf";
        String link = baseUrl() + "/example-bucket/VisitorAnswerReport/Visitor_Answers_Report_" + l.id + "." + type
                + "?fromDate=" + encode(r.p("fromDate")) + "&toDate=" + encode(r.p("toDate"));
        outbox.add(obj("to", email, "subject", "Visitor report", "link", link, "time", iso(System.currentTimeMillis())));
        return ok("MAIL_QUEUED", true);
    }

    private Answer visitorRegistration(Req r) {
        Listing l = owned(r, "linqId");
        if (l == null) return fail("LISTING_NOT_FOUND");
        return ok("SUCCESS", obj("image", baseUrl() + "/files/visitor/" + l.id + ".png", "pdf", baseUrl() + "/files/visitor/" + l.id + ".pdf",
                "url", baseUrl() + "/visit/" + l.id, "timestamp", iso(System.currentTimeMillis())));
    }

    /** The visitor answer report file (pdf or xlsx) built from the stored answers. */
    private Answer visitorReport(Req r) {
        String name = r.lower.substring(r.lower.lastIndexOf('/') + 1);
        if (!name.startsWith("visitor_answers_report_")) return notFound();
        String rest = name.substring("visitor_answers_report_".length());
        int dot = rest.lastIndexOf('.');
        Listing l;
        try {
            l = dot < 0 ? null : listings.get(Long.parseLong(rest.substring(0, dot)));
        } catch (NumberFormatException e) {
            l = null;
        }
        if (l == null) return notFound();
        List<List<String>> rows = new ArrayList<>();
        rows.add(Arrays.asList("Date", "Name", "Mobile", "Question", "Answer"));
        for (Map<String, Object> a : answersBetween(l, r.p("fromDate"), r.p("toDate"))) {
            rows.add(Arrays.asList(str(a, "addedTime"), str(a, "name"), str(a, "mobile"), str(a, "question"), str(a, "text")));
        }
        String title = "Visitors of " + str(shopInfo(l), "name");
        if (rest.endsWith(".xlsx")) {
            return new Answer(200, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", Docs.xlsx(rows));
        }
        List<String> lines = new ArrayList<>();
        for (List<String> row : rows) lines.add(String.join(" | ", row));
        return new Answer(200, "application/pdf", Docs.pdf(title, lines));
    }

    // ---------------------------------------------------------------- events, contacts, feedback

    private Answer captureEvents(Req r) {
        User u = r.user != null ? r.user : users.get(r.p("mobile"));
        List<Object> events = list(r.bodyMap(), "events");
        int n = events == null ? 0 : events.size();
        if (u != null && events != null) u.events.addAll(events);
        return ok("EVENTS_SAVED", obj("received", n));
    }

    private Answer syncContacts(Req r) {
        int n = 0;
        for (Object o : r.bodyList()) {
            Map<String, Object> c = map(o);
            if (c == null) continue;
            String key = first(str(c, "mobile"), first(str(c, "phone"), first(str(c, "number"), Json.write(c))));
            r.user.contacts.put(key, c);
            n++;
        }
        return ok("CONTACTS_SYNCED", obj("synced", n, "total", r.user.contacts.size()));
    }

    private Answer registerFeedback(Req r) {
        Map<String, Object> b = r.bodyMap();
        if (str(b, "feedback").trim().isEmpty() && str(b, "subject").trim().isEmpty()) return fail("EMPTY_FEEDBACK");
        long ticket = 40001 + r.user.feedback.size() + (long) r.user.no * 1000;
        r.user.feedback.add(obj("ticketId", ticket, "subject", str(b, "subject"), "feedback", str(b, "feedback"),
                "images", b.get("images"), "time", iso(System.currentTimeMillis())));
        return ok("FEEDBACK_SAVED", obj("ticketId", ticket));
    }

    // ---------------------------------------------------------------- short links

    private Answer shorten(Req r) {
        // The app encodes each value once and Retrofit encodes it again.
        String host = decode(r.p("host")), path = decode(r.p("path")), parameters = decode(r.p("parameters"));
        if (!path.startsWith("/")) return fail("INVALID_PATH");
        String target = linkTarget(path, parameters);
        if (target == null) {
            // A path of the app's own making (user handle, profile id) leads to the sender's latest listing.
            List<Long> ids = listingIds(r.user.mobile);
            if (ids.isEmpty()) return fail("NO_LISTING");
            target = withParameters("/linq/" + ids.get(ids.size() - 1), parameters);
        }
        shortLinks.put(path, obj("owner", r.user.mobile, "host", host, "target", target));
        return ok("SHORT_URL_SAVED", obj("shortUrl", baseUrl() + path, "url", baseUrl() + target));
    }

    /** Where a short path leads: a registered link, /L&lt;id&gt;, /C&lt;id&gt; or a number's latest listing. */
    private String linkTarget(String path, String parameters) {
        Map<String, Object> known = shortLinks.get(path);
        if (known != null && parameters == null) return str(known, "target");
        String[] seg = path.substring(1).split("/");
        String target = null;
        if (seg[0].matches("[LC]\\d+")) {
            long id = Long.parseLong(seg[0].substring(1));
            if (listings.containsKey(id)) target = "/linq/" + id + (seg[0].startsWith("C") ? "#catalogue" : "");
        } else if (seg[0].matches("\\d{6,15}")) {
            List<Long> ids = listingIds(seg[0]);
            if (!ids.isEmpty()) target = "/linq/" + ids.get(ids.size() - 1);
        }
        return target == null ? null : withParameters(target, parameters);
    }

    /** A "#section" replaces the target's section, "a=b&amp;..." joins its query; other text (share text) is not part of it. */
    private static String withParameters(String target, String parameters) {
        if (parameters == null || parameters.isEmpty()) return target;
        if (parameters.startsWith("#")) return target.replaceAll("#.*$", "") + parameters;
        if (parameters.contains("=") && !parameters.contains(" ")) {
            int hash = target.indexOf('#');
            String base = hash < 0 ? target : target.substring(0, hash), section = hash < 0 ? "" : target.substring(hash);
            return base + (base.contains("?") ? "&" : "?") + parameters.replaceFirst("^\\?", "") + section;
        }
        return target;
    }

    /** The redirect resolver: a short link answers where it leads; any other address gets a short link. */
    private Answer resolve(Req r) {
        String target = linkTarget(r.path, null);
        if (target != null) return json(200, obj("url", baseUrl() + target));
        String full = r.path + (r.rawQuery == null ? "" : "?" + r.rawQuery);
        for (Map.Entry<String, Map<String, Object>> e : shortLinks.entrySet()) {
            if (full.equals(str(e.getValue(), "target"))) return json(200, obj("url", baseUrl() + e.getKey()));
        }
        String path = "/s/" + code(7);
        shortLinks.put(path, obj("owner", "", "target", full));
        return json(200, obj("url", baseUrl() + path));
    }

    // ---------------------------------------------------------------- web pages

    private Answer page(Req r) {
        String p = r.lower.replaceAll("/+$", "");
        String[] seg = p.isEmpty() ? new String[] {""} : p.substring(1).split("/");
        if (p.isEmpty()) {
            return html(200, "Backend stand-in", "<p>This is the local stand-in for the app's backend.</p>");
        }
        if ((seg[0].equals("linq") || seg[0].equals("mylinqv1")) && seg.length >= 2) {
            if (seg.length == 3 && seg[2].equals("review") && "POST".equals(r.method)) return postReview(r, seg[1]);
            return listingPage(r, seg[1]);
        }
        if (seg[0].equals("visit") && seg.length == 2) return visitPage(r, seg[1]);
        if (seg[0].equals("subscriptionsv1") || seg[0].equals("plandetailv1")) return planPage(r);
        if (seg[0].equals("payment") && seg.length == 2 && seg[1].equals("callback")) {
            return html(200, "Payment not confirmed", "<p>No payment was confirmed, so your plan is unchanged.</p>");
        }
        if (seg[0].equals("voucher")) {
            String coupon = first(r.p("cuponCode"), r.p("coupon"));
            User owner = users.get(r.p("mobile"));
            boolean issued = owner != null && owner.claimed.containsValue(coupon);
            return html(200, "Redeem coupon", coupon.isEmpty()
                    ? "<form method=\"get\"><input name=\"cuponCode\" placeholder=\"Coupon code\"><button>Redeem</button></form>"
                    : issued ? "<p>Coupon " + Docs.xml(coupon) + " is yours: a reward for inviting businesses. Use it when you buy"
                    + " printed assets.</p><button onclick=\"Android.showView('subscription_plan', '')\">Choose a plan</button>"
                    : "<p>Coupon " + Docs.xml(coupon) + " is not valid.</p>");
        }
        if (seg[0].equals("visitors")) return visitorsPage(r);
        if (p.startsWith("/admin/transfer-business")) return transferPage(r);
        if (seg[0].equals("invite") && seg.length == 2) {
            return html(200, "Join the app", "<p>Invite code " + Docs.xml(seg[1].toUpperCase(Locale.ROOT))
                    + ". Install the app from the Play Store and enter this code.</p>");
        }
        if (seg[0].equals("google_pe_no_1")) {
            Listing l = listings.get(r.n("linqId", -1));
            return l == null ? notFound() : html(200, "Find " + str(shopInfo(l), "name") + " on Google",
                    "<p>" + Docs.xml(str(shopInfo(l), "address")) + "</p><p>" + Docs.xml(baseUrl() + "/L" + l.id + "/" + l.shareCode) + "</p>");
        }
        if (seg[0].equals("payment.html")) {
            String upi = r.p("upi"), paytm = r.p("paytm");
            String body = !upi.isEmpty() ? "<p><a href=\"upi://pay?pa=" + Docs.xml(encode(upi)) + "\">Pay to " + Docs.xml(upi) + "</a></p>"
                    : !paytm.isEmpty() ? "<p>Pay with Paytm to " + Docs.xml(paytm) + "</p>" : "<p>No payment address given.</p>";
            return html(200, "Pay", body);
        }
        if (p.equals("/page_not_found") || p.startsWith("/errorpages")) return notFound();
        if (p.equals("/assets/myresources")) {
            return html(200, "Resources", "<ul><li>Share your listing link with every caller.</li>"
                    + "<li>Add photos and business hours.</li><li>Print your business card and QR sticker.</li></ul>");
        }
        if (p.equals("/covid")) return html(200, "Safety", "<p>Tell customers how you keep your shop safe.</p>");
        if (p.endsWith("privacy_policy.html")) return html(200, "Privacy policy", "<p>The stand-in keeps data in memory only.</p>");
        if (p.endsWith("termsandconditions.html")) return html(200, "Terms and conditions", "<p>For local runs and tests only.</p>");
        String target = linkTarget(r.path, null);
        if (target != null) return redirect(baseUrl() + target);
        return notFound();
    }

    private Answer listingPage(Req r, String idText) {
        Listing l;
        try {
            l = listings.get(Long.parseLong(idText));
        } catch (NumberFormatException e) {
            l = null;
        }
        if (l == null) return notFound();
        Map<String, Object> shop = shopInfo(l);
        Map<String, Object> extra = map(Json.parse(str(shop, "extra")));
        StringBuilder b = new StringBuilder();
        b.append("<p>").append(Docs.xml(str(shop, "subCategory").isEmpty() ? str(shop, "category") : str(shop, "subCategory"))).append("</p>");
        b.append("<p id=\"address\">").append(Docs.xml(String.join(", ", nonEmpty(str(shop, "address"), str(shop, "marketPlace"),
                str(shop, "city"), str(shop, "state"))))).append("</p>");
        if (!str(extra, "contactNumber").isEmpty()) b.append("<p>Call: ").append(Docs.xml(str(extra, "contactNumber"))).append("</p>");
        if (!str(extra, "whatsappNumber").isEmpty()) {
            b.append("<p><a href=\"https://wa.me/").append(Docs.xml(str(extra, "whatsappNumber"))).append("\">WhatsApp</a></p>");
        }
        List<Object> hours = list(l.section("basicInfo"), "operatingHours");
        if (hours != null) {
            b.append("<table id=\"hours\">");
            for (Object o : hours) {
                Map<String, Object> d = map(o);
                if (d == null) continue;
                b.append("<tr><td>").append(Docs.xml(str(d, "day"))).append("</td><td>")
                        .append(bool(d, "isOpen", false) ? Docs.xml(str(d, "openingHour") + " - " + str(d, "closingHour")) : "Closed")
                        .append("</td></tr>");
            }
            b.append("</table>");
        }
        for (Long id : l.assets.getOrDefault(SUB_PHOTOS, Collections.emptyList())) {
            b.append("<img width=\"160\" src=\"").append(Docs.xml(str(assets.get(id), "url"))).append("\">");
        }
        if (!l.products.isEmpty()) {
            b.append("<h2 id=\"catalogue\">Products</h2><ul>");
            for (Map<String, Object> p : l.products.values()) {
                Map<String, Object> a = map(p, "attributes");
                b.append("<li>").append(Docs.xml(str(a, "title"))).append(" ").append(Docs.xml(str(a, "price"))).append("</li>");
            }
            b.append("</ul>");
        }
        b.append("<h2>Reviews</h2><ul>");
        for (Map<String, Object> rv : l.reviews) {
            if (num(rv, "reviewStatus", 0) == 1) {
                b.append("<li>").append(Docs.xml(str(rv, "name"))).append(": ").append(Docs.xml(str(rv, "reviewText"))).append("</li>");
            }
        }
        b.append("</ul><form method=\"post\" action=\"/linq/").append(l.id).append("/review\">")
                .append("<input name=\"name\" placeholder=\"Your name\"><input name=\"mobile\" placeholder=\"Mobile\">")
                .append("<textarea name=\"text\" placeholder=\"Your review\"></textarea><button>Send review</button></form>");
        b.append("<p><a href=\"/visit/").append(l.id).append("\">Register your visit</a></p>");
        // In the app's board view the page tells the app it has loaded.
        b.append("<script>if (window.Android) Android.pageLoadComplete();</script>");
        return html(200, str(shop, "name"), b.toString());
    }

    private Answer postReview(Req r, String idText) {
        Listing l = listings.get(parseLong(idText));
        if (l == null) return notFound();
        String text = r.p("text").trim();
        if (text.isEmpty()) return html(400, "Review not sent", "<p>Please write a review.</p>");
        l.reviews.add(obj("clientId", nextClient++, "listId", l.id, "mobile", r.p("mobile").trim(), "name", r.p("name").trim(),
                "reviewDate", iso(System.currentTimeMillis()), "reviewStatus", 0, "reviewText", text));
        return html(200, "Thank you", "<p>Your review will appear once the business approves it.</p>");
    }

    /** The visitor register: GET shows the listing's active questions, POST stores the answers. */
    private Answer visitPage(Req r, String idText) {
        Listing l = listings.get(parseLong(idText));
        if (l == null) return notFound();
        String name = str(shopInfo(l), "name");
        if ("POST".equals(r.method)) {
            String visitor = r.p("name").trim(), mobile = r.p("mobile").trim();
            if (visitor.isEmpty() && mobile.isEmpty()) return html(400, "Not registered", "<p>Please give your name or mobile.</p>");
            long client = nextClient++;
            int n = 0;
            for (Map<String, Object> q : l.questions.values()) {
                String answer = r.p("q" + num(q, "id", 0)).trim();
                if (answer.isEmpty()) continue;
                l.answers.add(obj("id", nextAnswer++, "questionId", num(q, "id", 0), "clientId", client, "mobile", mobile,
                        "name", visitor, "question", str(q, "text"), "text", answer, "addedTime", iso(System.currentTimeMillis())));
                n++;
            }
            if (n == 0) {
                l.answers.add(obj("id", nextAnswer++, "questionId", 0, "clientId", client, "mobile", mobile, "name", visitor,
                        "question", "Visit", "text", "Registered", "addedTime", iso(System.currentTimeMillis())));
            }
            return html(200, "Thank you", "<p>Your visit to " + Docs.xml(name) + " is registered.</p>");
        }
        StringBuilder b = new StringBuilder("<form method=\"post\"><input name=\"name\" placeholder=\"Your name\">"
                + "<input name=\"mobile\" placeholder=\"Mobile\">");
        for (Map<String, Object> q : l.questions.values()) {
            b.append("<p>").append(Docs.xml(str(q, "text"))).append("<br><input name=\"q").append(num(q, "id", 0)).append("\"></p>");
        }
        b.append("<button>Register</button></form>");
        return html(200, "Visitor register: " + name, b.toString());
    }

    private Answer planPage(Req r) {
        User u = r.user;
        if (u == null) return html(401, "Please sign in again", "<p>This page needs the app's session.</p>");
        String type = r.p("type");
        if (type.startsWith("payment")) return html(200, "Payment history", "<p>No payments yet.</p>");
        if (type.equals("sample-report")) return html(200, "Sample report", "<p>Views, calls and visitors of a listing, week by week.</p>");
        if (type.equals("sample-qr")) return html(200, "Sample QR", "<p>A QR code that opens your listing.</p>");
        int allowed = u.paidListings != null ? u.paidListings : (int) num(settings, "freeListings", 2);
        StringBuilder b = new StringBuilder("<p id=\"plan\">Your plan: ")
                .append(u.paidListings == null && !u.paidReports ? "Free" : "Paid").append(". Listings allowed: ").append(allowed)
                .append(". Reports: ").append(u.paidReports ? "yes" : "no").append(".</p><ul>");
        long pid = r.n("pid", 0);
        for (Object o : list(settings, "plans")) {
            Map<String, Object> plan = map(o);
            if (pid != 0 && num(plan, "pid", 0) != pid) continue;
            String bill = Json.write(obj("name", str(plan, "name"), "description", str(plan, "detail"), "currency", "INR",
                    "amount", num(plan, "price", 0) * 100, "prefill", obj("contact", u.mobile), "notes", obj("pid", num(plan, "pid", 0))));
            b.append("<li>").append(Docs.xml(str(plan, "name"))).append(": ").append(Docs.xml(str(plan, "detail")))
                    .append(" (Rs ").append(num(plan, "price", 0)).append(") <button onclick='if(window.Android)Android.initPaymentFlow(")
                    .append(Docs.xml(Json.write(baseUrl() + "/payment/callback?pid=" + num(plan, "pid", 0)))).append(",")
                    .append(Docs.xml(Json.write(bill))).append(")'>Buy</button></li>");
        }
        return html(200, "Plans", b.append("</ul>").toString());
    }

    private Answer visitorsPage(Req r) {
        User u = r.user;
        if (u == null) return html(401, "Please sign in again", "<p>This page needs the app's session.</p>");
        Listing l = listings.get(r.n("linqId", r.n("listingId", -1)));
        if (l == null || !l.owner.equals(u.mobile)) return notFound();
        if (!u.paidReports) return html(200, "Visitor report", "<p>Visitor reports come with the reports plan.</p>");
        StringBuilder b = new StringBuilder("<table>");
        for (Map<String, Object> a : l.answers) {
            b.append("<tr><td>").append(Docs.xml(str(a, "addedTime"))).append("</td><td>").append(Docs.xml(str(a, "name")))
                    .append("</td><td>").append(Docs.xml(str(a, "question"))).append("</td><td>").append(Docs.xml(str(a, "text")))
                    .append("</td></tr>");
        }
        return html(200, "Visitor report", b.append("</table>").toString());
    }

    /** Transfer of a listing to another registered number; POST needs the owner's session token. */
    private Answer transferPage(Req r) {
        User u = r.user;
        if (u == null) return html(401, "Please sign in again", "<p>This page needs the app's session.</p>");
        Listing l = listings.get(r.n("listingId", -1));
        if (l == null || !l.owner.equals(u.mobile)) return notFound();
        String name = str(shopInfo(l), "name");
        if ("POST".equals(r.method)) {
            String to = r.p("newOwner").trim();
            if (!users.containsKey(to) || to.equals(u.mobile)) {
                return html(400, "Not transferred", "<p>" + Docs.xml(to) + " has not signed in to the app.</p>");
            }
            l.owner = to;
            return html(200, "Transferred", "<p>" + Docs.xml(name) + " now belongs to " + Docs.xml(to) + ".</p>");
        }
        return html(200, "Transfer " + name, "<form method=\"post\" action=\"/admin/transfer-business/index.html?listingId=" + l.id
                + "&token=" + Docs.xml(encode(r.token)) + "\"><input name=\"newOwner\" placeholder=\"New owner's mobile\">"
                + "<button>Transfer</button></form>");
    }

    // ---------------------------------------------------------------- helpers

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String first(String a, String b) {
        return a != null && !a.trim().isEmpty() ? a : b == null ? "" : b;
    }

    private static List<String> nonEmpty(String... parts) {
        List<String> out = new ArrayList<>();
        for (String s : parts) if (s != null && !s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private String code(int length) {
        String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < length; k++) s.append(chars.charAt(random.nextInt(chars.length())));
        return s.toString();
    }

    private static String sha256(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (byte x : d) s.append(String.format("%02x", x));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ISO time in UTC with milliseconds, the form the app's date parser expects. */
    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** A copy of the value without the "_about" notes of the data files. */
    private static Object strip(Object v) {
        Map<String, Object> m = map(Json.copy(v));
        if (m != null) m.keySet().removeIf(k -> k.startsWith("_"));
        return m;
    }

    /** A deep copy with {server}, {name} and {link} filled in for this user. */
    private Object fill(Object v, User u) {
        if (v instanceof String) {
            String s = ((String) v).replace("{server}", baseUrl());
            if (u != null) {
                List<Long> ids = listingIds(u.mobile);
                String link = ids.isEmpty() ? baseUrl() + "/" + u.mobile
                        : baseUrl() + "/L" + ids.get(ids.size() - 1) + "/" + listings.get(ids.get(ids.size() - 1)).shareCode;
                String name = businessName(u);
                s = s.replace("{name}", name.isEmpty() ? "your business" : name).replace("{link}", link);
            }
            return s.startsWith(baseUrl()) ? s.replace(" ", "%20") : s;
        }
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : map(v).entrySet()) {
                if (!e.getKey().startsWith("_")) out.put(e.getKey(), fill(e.getValue(), u));
            }
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) out.add(fill(o, u));
            return out;
        }
        return v;
    }

    private static final Map<String, Object> DATA = new HashMap<>();

    /**
     * A data file from the class path (stubs/server/NAME) or, when that folder is not on the class
     * path, from stubs/server/src/main/resources/stubs/server under the working directory, the
     * classes' location, or a parent of either.
     */
    static Map<String, Object> data(String name) {
        synchronized (DATA) {
            Object cached = DATA.get(name);
            if (cached == null) {
                cached = Json.parse(readData(name));
                DATA.put(name, cached);
            }
            return map(Json.copy(cached));
        }
    }

    private static String readData(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubs/server/" + name)) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // try the source folder
        }
        List<File> starts = new ArrayList<>();
        starts.add(new File(System.getProperty("user.dir")));
        try {
            starts.add(new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
            // no code source: the working directory is searched only
        }
        for (File start : starts) {
            for (File dir = start.getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
                File f = new File(new File(dir, "stubs/server/src/main/resources/stubs/server"), name);
                if (f.isFile()) {
                    try (InputStream in = new FileInputStream(f)) {
                        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalStateException("stand-in data file not found: " + name);
    }
}
