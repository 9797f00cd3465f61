/*
 * A stand-in for the file server the app talks to, written for this project's tests and runs.
 * It needs the JDK alone (com.sun.net.httpserver), listens on 127.0.0.1 and keeps real files in a data folder.
 *
 *   java stubs/server/stubserver/FileServer.java PORT DATADIR        (or: java -cp <classes> stubserver.FileServer PORT DATADIR)
 *   Tests: FileServer s = FileServer.start(0, dir); ... s.port() ... s.stop();
 *
 * Data folder:
 *   users.txt        one user a line: name:password[:email[:two-factor-code[:question:answer]]]
 *                    A non-empty two-factor code makes the login ask for exactly that code; a question with its
 *                    answer makes the login ask that security question. Blank lines and lines starting with # are
 *                    skipped. Read on every use; created with the single line "demo:demo:demo@example.com" if missing.
 *   groups.txt       one group a line: groupname:member,member,...   (the group id is its name)
 *   files/<user>/    each user's files ("/<user>/..." in the app); files/team/ is the team folder ("/SHARED/team").
 *   rmc/<user>.txt   that user's queue of remote commands, one a line: remote_command_id[:message[:payload]].
 *                    The command's rid is its line number; an acknowledged line is blanked.
 *   outbox.txt       every mail the server would send (share invitations, device codes, password resets).
 *   retention.txt    optional retention policies: path-prefix:name:description:expiry yyyy-MM-dd
 *   profiles/<user>.png|.jpg  avatars; customimage.png the custom logo.
 *   tmp/             partial chunked uploads.
 * Sessions, favourites, recent files, colour tags, metadata, comments, shares, activity, searches and device codes
 * are kept in memory. Every answer is XML in the vocabulary of VOCABULARY.md beside this file, unless it is a file,
 * an image or plain text.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class FileServer {
    static final String TEAM = "team", SID = "sid";
    /** The three cookies the app's single sign-on screen waits for. */
    static final String SSO_USER = "tonido-login-user", SSO_SEED = "tonido-login-seed", SSO_HASH = "tonido-login-hash";
    static final String COLORS = "Red:#E53935,Orange:#FB8C00,Yellow:#FDD835,Green:#43A047,Blue:#1E88E5,Purple:#8E24AA,Grey:#757575";
    static final List<MetadataSet> SETS = List.of(
            new MetadataSet("1", "Color Tag", "Colour tag of the object", 1,
                    List.of(new Attribute("11", "Color", "Colour of the tag", "9", COLORS))),
            new MetadataSet("2", "Document", "Facts about a document", 3, List.of(
                    new Attribute("21", "Author", "Who wrote it", "1", ""),
                    new Attribute("22", "Pages", "Number of pages", "2", ""),
                    new Attribute("23", "Score", "Review score", "3", ""),
                    new Attribute("24", "Reviewed", "Has been reviewed", "4", ""),
                    new Attribute("25", "Due", "Due date", "5", ""),
                    new Attribute("26", "Status", "Document status", "6", "Draft,Final,Archived"),
                    new Attribute("27", "Tags", "Keywords", "7", ""))));
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    static final SecureRandom RANDOM = new SecureRandom();
    /** Patterns used on every request: multipart boundary, a part's name and file name, an XML-wrapped text, text runs. */
    static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)"),
            PART_NAME = Pattern.compile("(?<![a-z])name=\"([^\"]*)\""), PART_FILE = Pattern.compile("filename=\"([^\"]*)\""),
            WRAPPED = Pattern.compile("(?s)^\\s*(<\\?xml[^>]*\\?>)?\\s*<(\\w+)[^>]*>(.*)</\\2>\\s*$"),
            RUN = Pattern.compile("[\\x20-\\x7e]{4,}");

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path data;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> aliases = new ConcurrentHashMap<>();
    private final Map<String, String> pendingTwoFactor = new HashMap<>(), deviceCodes = new HashMap<>(), shareKeys = new HashMap<>();
    private final Map<String, List<String>> favorites = new HashMap<>(), recent = new HashMap<>();
    private final Map<String, LinkedHashSet<String>> terms = new HashMap<>();
    private final Map<String, Map<String, Map<String, String>>> metadata = new HashMap<>();
    private final Map<String, List<Comment>> comments = new HashMap<>();
    private final List<Activity> activities = new ArrayList<>();
    private final Map<String, Share> shares = new LinkedHashMap<>();
    private final Map<String, Search> searches = new HashMap<>();
    private final Map<String, Integer> copying = new HashMap<>();
    private int sequence = 1;

    record User(String name, String password, String email, String code, String question, String answer) {}
    record Attribute(String id, String name, String description, String type, String choices) {}
    record MetadataSet(String id, String name, String description, int type, List<Attribute> attributes) {}
    record Activity(String path, String who, int code, long when) {}
    record Comment(String id, String who, String text, long when) {}
    /** A path the request may use: the path as the app wrote it, the owner's real path, write right, public share. */
    record Place(String virtualPath, String real, boolean write, Share publicShare) {}
    record Part(String filename, byte[] body) {}

    static final class Session {
        final String user;
        boolean signedIn;
        Session(String user, boolean signedIn) { this.user = user; this.signedIn = signedIn; }
    }

    static final class Share {
        String id, owner, location, name, validity = "", password = "";
        long sizeLimit;
        int maxDownloads, hideNotifications, publicAccess = 1, publicUpload, publicViewOnly, publicUploadOnly, downloads;
        /** user id or group id -> {download, write, share, sync} */
        final Map<String, boolean[]> users = new LinkedHashMap<>(), groups = new LinkedHashMap<>();
        boolean isPublic() { return publicAccess + publicUpload + publicViewOnly + publicUploadOnly > 0; }
    }

    static final class Search {
        final String id;
        final CountDownLatch done = new CountDownLatch(1);
        final List<String[]> hits = new ArrayList<>();  // {vpath, real, highlight, write}
        long completed;
        Search(String id) { this.id = id; }
    }

    static final class Request {
        HttpExchange exchange;
        String endpoint, host;
        final Map<String, String> params = new HashMap<>();
        final Map<String, Part> parts = new HashMap<>();
        final List<String[]> cookies = new ArrayList<>();
        final List<String> setCookies = new ArrayList<>();
        Session session;
        String param(String k) { return params.getOrDefault(k, ""); }
        String user() { return session != null && session.signedIn ? session.user : null; }
        String base() { return "http://" + host; }
    }

    /** Builds an XML answer; text is escaped. */
    static final class Xml {
        final StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        Xml open(String n) { builder.append('<').append(n).append('>'); return this; }
        Xml close(String n) { builder.append("</").append(n).append('>'); return this; }
        Xml element(String n, Object v) { return open(n).text(v).close(n); }
        Xml text(Object v) {
            String s = v == null ? "" : v.toString();
            builder.append(s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            return this;
        }
        @Override public String toString() { return builder.toString(); }
    }

    // ---------------------------------------------------------------------------------------------- life cycle

    private FileServer(int port, Path dataDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        data = dataDir.toAbsolutePath();
        Files.createDirectories(data.resolve("files").resolve(TEAM));
        Files.createDirectories(data.resolve("tmp"));
        if (!Files.exists(data.resolve("users.txt")))
            Files.writeString(data.resolve("users.txt"), "demo:demo:demo@example.com\n");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public static FileServer start(int port, Path dataDir) {
        try {
            return new FileServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: FileServer PORT DATADIR");
            System.exit(2);
        }
        FileServer s = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Listening on http://127.0.0.1:" + s.port() + " with data in " + s.data);
    }

    // ---------------------------------------------------------------------------------------------- dispatch

    /** Endpoints that need no signed-in session (the path-based ones check public shares instead). */
    static final Set<String> OPEN = Set.of("core/loginguest", "core/loginprofile", "core/2falogin",
            "core/authenticateprofile", "core/getsystemstatus", "core/resetpassword", "core/requestdeviceaccess",
            "auth/samlsso.php", "core/getcustomimage", "core/getprofileimage", "core/loginprotectedshare",
            "core/registerclientforrmc", "core/getfilelist", "core/fileinfo", "core/downloadfile",
            "core/getfsthumbimage", "core/getfsslideimage", "core/docconvert", "upload", "core/getauthurl");

    private void handle(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.exchange = ex;
        try {
            parse(r);
            if (r.endpoint.equals("core/dosearch") && r.user() != null) {
                doSearch(r);
                return;
            }
            synchronized (this) {
                if (!OPEN.contains(r.endpoint) && !r.endpoint.startsWith("url/") && r.user() == null) authenticationFailed(r);
                else route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(r, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
            } catch (Exception ignored) {
                // the answer was already under way
            }
        } finally {
            ex.close();
        }
    }

    private void route(Request r) throws Exception {
        switch (r.endpoint) {
            case "core/loginguest", "core/loginprofile" -> login(r);
            case "core/2falogin" -> twoFactor(r);
            case "core/authenticateprofile" -> answerQuestion(r);
            case "core/registerclientforrmc" -> {
                if (r.user() != null && r.user().equals(cookie(r, SSO_USER)) && r.user().equals(r.param("userid")))
                    command(r, "registerclientforrmc", 1, "");
                else authenticationFailed(r);
            }
            case "core/getsystemstatus" -> systemStatus(r);
            case "core/resetpassword" -> resetPassword(r);
            case "core/requestdeviceaccess" -> requestDeviceAccess(r);
            case "auth/samlsso.php" -> sso(r);
            case "core/getcustomimage" -> sendFile(r, data.resolve("customimage.png"));
            case "core/getprofileimage" -> sendFile(r, avatar(r.param("username")));
            case "core/getrmccommands" -> rmcCommands(r);
            case "core/ackrmccommands" -> rmcAcknowledge(r);
            case "core/getfilelist" -> fileList(r);
            case "core/getfavoritesinnamedlist" -> favoriteList(r, r.param("name").toLowerCase());
            case "core/getfavoritesinlist" -> favoriteList(r, r.param("id"));
            case "core/getallfavoritelists" -> xml(r, new Xml().open("favoritelists").open("meta").element("total", 1).close("meta")
                    .open("favoritelist").element("id", "default").element("name", "Favorites").element("count", list(favorites, r.user()).size())
                    .close("favoritelist").close("favoritelists").toString());
            case "core/setfavorite" -> setFavorite(r, true);
            case "core/unsetfavorite" -> setFavorite(r, false);
            case "core/removefavoritelist" -> {
                boolean ok = r.param("id").equals("default");
                if (ok) list(favorites, r.user()).clear();
                command(r, "removefavoritelist", ok ? 1 : 0, ok ? "" : "No such list");
            }
            case "core/fileinfo" -> fileInfo(r);
            case "core/fileexists", "app/explorer/fileexists" -> {
                Place place = place(r, r.param("file"));
                command(r, "fileexists", 1, place != null && Files.exists(file(place.real())) ? "1" : "0");
            }
            case "app/explorer/createfolder" -> createFolder(r);
            case "app/explorer/renameormove" -> renameOrMove(r);
            case "app/explorer/copyfile" -> copyFile(r);
            case "app/explorer/copyfilestatus" -> command(r, "copyfilestatus", copying.getOrDefault(r.user(), 0) > 0 ? 1 : 0, "");
            case "app/explorer/deletefile" -> deleteFile(r);
            case "core/downloadfile" -> download(r);
            case "upload" -> upload(r);
            case "core/getfsthumbimage" -> image(r, 600, 600);
            case "core/getfsslideimage" -> image(r, 3840, 2160);
            case "core/docconvert" -> convertDocument(r);
            case "core/getauthurl" -> send(r, 200, "text/plain; charset=utf-8", ("authtoken=" + alias(r)).getBytes(UTF_8));
            case "core/getwopiediturl" -> wopiUrl(r);
            case "core/getdiskusagedetails" -> diskUsage(r);
            case "core/getaccessdetailsforpath" -> accessDetails(r);
            case "core/getsharedlink" -> sharedLink(r);
            case "app/indexer/getindexeddata" -> indexedAudio(r);
            case "core/searchtermsearch" -> {
                Xml x = new Xml().open("searchterms");
                for (String t : terms.getOrDefault(r.user(), new LinkedHashSet<>()))
                    if (t.toLowerCase().contains(r.param("searchterm").toLowerCase())) x.open("searchterm").element("term", t).close("searchterm");
                xml(r, x.close("searchterms").toString());
            }
            case "core/getcolortags" -> colorTags(r);
            case "core/getavailablemetadatasets" -> availableSets(r);
            case "core/getmetadatavalues" -> metadataValues(r);
            case "core/addsettofileobject" -> addSet(r);
            case "core/saveattributevalues" -> saveAttributes(r);
            case "core/removesetfromfileobject" -> removeSet(r);
            case "core/getcommentsforitem" -> comments(r);
            case "core/addcommentforitem" -> addComment(r);
            case "core/removecommentforitem" -> removeComment(r);
            case "core/getactivitystream" -> activityStream(r);
            case "core/getretentionpoliciesforfileobject" -> retention(r);
            case "core/getshareforpath" -> shareForPath(r);
            case "app/websharepro/quickshare" -> quickShare(r);
            case "app/websharepro/getshares" -> {
                List<Share> mine = shares.values().stream().filter(s -> s.owner.equals(r.user())).toList();
                shareList(r, mine);
            }
            case "app/websharepro/updateshare" -> updateShare(r);
            case "app/websharepro/setallowpublicaccess" -> setPublicAccess(r);
            case "app/websharepro/deleteshare" -> deleteShare(r);
            case "core/getsharepassword" -> {
                Share sh = ownShare(r);
                command(r, "getsharepassword", sh == null ? 0 : 1, sh == null ? "No such share" : sh.password);
            }
            case "core/getrandompassword" -> command(r, "getrandompassword", 1, token().substring(0, 12));
            case "app/websharepro/getuseraccessforshare" -> members(r, false);
            case "app/websharepro/getgroupaccessforshare" -> members(r, true);
            case "app/websharepro/setuseraccessforshare" -> setAccess(r, false);
            case "app/websharepro/setgroupaccessforshare" -> setAccess(r, true);
            case "core/addusertoshare" -> addMember(r, false);
            case "core/addgrouptoshare" -> addMember(r, true);
            case "app/websharepro/deleteuserfromshare" -> removeMember(r, false);
            case "app/websharepro/deletegroupfromshare" -> removeMember(r, true);
            case "core/searchprofiles" -> searchProfiles(r);
            case "core/searchgroups" -> {
                Xml x = new Xml().open("groups");
                for (String g : groups().keySet()) x.open("group").element("groupid", g).element("groupname", g).close("group");
                xml(r, x.close("groups").toString());
            }
            case "core/getemailtemplate" -> emailTemplate(r);
            case "core/getemailsubject" -> xml(r, new Xml().open("emailsubject").open("subject").element("value",
                    r.param("param").equals("CUSTOMIZATION_EMAIL_SUBJECT_addnewusertoshare") ? r.user() + " has shared a file with you" : "")
                    .close("subject").close("emailsubject").toString());
            case "core/sendemail" -> {
                mail(r.param("from"), r.param("replyto"), r.param("toemailid"), r.param("subject"), r.param("message"));
                Share sh = shares.get(r.param("publicshare"));
                if (sh != null) recordActivity(sh.location, r.user(), 14);
                command(r, "sendemail", 1, "");
            }
            case "core/loginprotectedshare" -> loginProtectedShare(r);
            case "browse" -> {
                Place place = place(r, r.param("path"));
                if (place == null) send(r, 404, "text/html", "<html><body>Not found</body></html>".getBytes(UTF_8));
                else htmlList(r, leaf(place.virtualPath()), place.virtualPath(), place.real(), d -> "/browse?path=" + encode(d));
            }
            default -> {
                if (r.endpoint.startsWith("url/")) sharePage(r, r.endpoint.substring(4));
                else send(r, 404, "text/plain", ("No such endpoint: " + r.endpoint).getBytes(UTF_8));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------- request / answer

    private void parse(Request r) throws IOException {
        HttpExchange ex = r.exchange;
        r.endpoint = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        r.host = ex.getRequestHeaders().getFirst("Host");
        if (r.host == null) r.host = "127.0.0.1:" + port();
        form(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = BOUNDARY.matcher(type);
        if (type.startsWith("multipart/") && m.find()) multipart(body, m.group(1), r);
        else if (body.length > 0) form(new String(body, UTF_8), r.params);
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                int i = c.indexOf('=');
                if (i > 0) r.cookies.add(new String[]{c.substring(0, i).trim(), c.substring(i + 1).trim()});
            }
        r.cookies.addAll(aliases.getOrDefault(r.param("authtoken"), List.of()));
        for (String[] c : r.cookies)
            if ((c[0].equals(SID) || c[0].equals(SSO_HASH)) && sessions.containsKey(c[1])) r.session = sessions.get(c[1]);
    }

    static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) into.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
            else if (!kv.isEmpty()) into.put(decode(kv), "");
        }
    }

    static void multipart(byte[] b, String boundary, Request r) {
        byte[] delim = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        int i = indexOf(b, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (i >= 0) {
            int start = i + delim.length - 2;
            if (start + 1 >= b.length || b[start] == '-') break;
            int head = indexOf(b, "\r\n\r\n".getBytes(ISO_8859_1), start);
            int next = head < 0 ? -1 : indexOf(b, delim, head + 4);
            if (next < 0) break;
            String headers = new String(b, start, head - start, UTF_8);
            Matcher name = PART_NAME.matcher(headers);
            Matcher file = PART_FILE.matcher(headers);
            byte[] body = Arrays.copyOfRange(b, head + 4, next);
            if (name.find()) {
                if (file.find()) r.parts.put(name.group(1), new Part(file.group(1), body));
                else r.params.put(name.group(1), unwrapXml(new String(body, UTF_8)));
            }
            i = next + 2;
        }
    }

    /** A text part that a converter wrapped in an XML element arrives as its text. */
    static String unwrapXml(String v) {
        Matcher m = WRAPPED.matcher(v);
        if (m.matches()) return m.group(3).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        return v.matches("(?s)^\\s*(<\\?xml[^>]*\\?>)?\\s*<\\w+\\s*/>\\s*$") ? "" : v;
    }

    static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String cookie(Request r, String name) {
        for (String[] c : r.cookies) if (c[0].equals(name)) return c[1];
        return "";
    }

    private void send(Request r, int code, String type, byte[] body) throws IOException {
        var h = r.exchange.getResponseHeaders();
        h.set("Content-Type", type);
        for (String c : r.setCookies) h.add("Set-Cookie", c);
        r.exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) r.exchange.getResponseBody().write(body);
    }

    private void xml(Request r, String s) {
        try {
            send(r, 200, "text/xml; charset=utf-8", s.getBytes(UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String envelope(String type, int result, String message) {
        return new Xml().open("commands").open("command").element("type", type).element("result", result).element("message", message)
                .close("command").close("commands").toString();
    }

    private void command(Request r, String type, int result, String message) { xml(r, envelope(type, result, message)); }

    /** Endpoints that answer with a file or an image; a failed sign-in gets 401 there. */
    static final Set<String> RAW = Set.of("core/downloadfile", "core/getfsthumbimage", "core/getfsslideimage", "core/docconvert", "upload");

    /** The answer to a request whose session is missing or not signed in; files and images get it with 401. */
    private void authenticationFailed(Request r) throws IOException {
        send(r, RAW.contains(r.endpoint) ? 401 : 200, "text/xml; charset=utf-8",
                envelope("AuthenticationFailed", 0, "Authentication failed").getBytes(UTF_8));
    }

    private void sendFile(Request r, Path f) throws IOException {
        if (f == null || !Files.isRegularFile(f)) {
            send(r, 404, "text/plain", "Not found".getBytes(UTF_8));
            return;
        }
        String type = Files.probeContentType(f);
        r.exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''" + encode(f.getFileName().toString()));
        send(r, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
    }

    // ---------------------------------------------------------------------------------------------- helpers

    static String decode(String s) { return URLDecoder.decode(s, UTF_8); }

    static String encode(String s) { return URLEncoder.encode(s, UTF_8).replace("+", "%20"); }

    static String token() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String sha1(String s) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(UTF_8))) out.append(String.format("%02x", x));
        return out.toString();
    }

    /** "/a//b/" -> "/a/b"; "" stays "" (the top level). A path sent encoded once too often is decoded here. */
    static String normalize(String p) {
        if (p == null) return "";
        if (p.regionMatches(true, 0, "%2F", 0, 3)) p = decode(p);
        String s = ("/" + p.replace('\\', '/')).replaceAll("/+", "/");
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    static String leaf(String p) { return p.substring(p.lastIndexOf('/') + 1); }

    static String parent(String p) { return p.substring(0, Math.max(p.lastIndexOf('/'), 0)); }

    static boolean under(String p, String root) { return p.equals(root) || p.startsWith(root + "/"); }

    static String extension(String name) {
        int i = name.lastIndexOf('.');
        return i > 0 ? name.substring(i + 1).toLowerCase() : "";
    }

    static String human(long n) {
        if (n < 1024) return n + " B";
        String[] u = {"KB", "MB", "GB", "TB"};
        double v = n;
        int i = -1;
        while (v >= 1024 && i < u.length - 1) {
            v /= 1024;
            i++;
        }
        return String.format(java.util.Locale.ROOT, "%.1f %s", v, u[i]);
    }

    static int number(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private Path file(String real) { return data.resolve("files").resolve(real.substring(1)); }

    private Path avatar(String user) {
        for (String e : new String[]{".png", ".jpg"}) {
            Path f = data.resolve("profiles").resolve(user + e);
            if (!user.contains("/") && Files.isRegularFile(f)) return f;
        }
        return null;
    }

    static <T> List<T> list(Map<String, List<T>> m, String user) { return m.computeIfAbsent(user, k -> new ArrayList<>()); }

    /** Records an activity; no user (someone using a public share) is "guest". */
    private void recordActivity(String real, String who, int code) {
        activities.add(new Activity(real, who == null ? "guest" : who, code, Instant.now().getEpochSecond()));
    }

    private void touch(String user, String vp) {
        List<String> l = list(recent, user);
        l.remove(vp);
        l.add(0, vp);
        if (l.size() > 50) l.remove(50);
    }

    private List<User> users() throws IOException {
        List<User> out = new ArrayList<>();
        Path f = data.resolve("users.txt");
        if (!Files.exists(f)) return out;
        for (String line : Files.readAllLines(f)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] a = Arrays.copyOf(line.trim().split(":", 6), 6);
            for (int i = 0; i < 6; i++) if (a[i] == null) a[i] = "";
            out.add(new User(a[0], a[1], a[2], a[3], a[4], a[5]));
        }
        return out;
    }

    private User user(String nameOrEmail) throws IOException {
        for (User u : users())
            if (u.name().equals(nameOrEmail) || (!u.email().isEmpty() && u.email().equalsIgnoreCase(nameOrEmail))) return u;
        return null;
    }

    private Map<String, List<String>> groups() throws IOException {
        Map<String, List<String>> out = new LinkedHashMap<>();
        Path f = data.resolve("groups.txt");
        if (Files.exists(f))
            for (String line : Files.readAllLines(f)) {
                if (line.isBlank() || line.startsWith("#") || !line.contains(":")) continue;
                String[] a = line.split(":", 2);
                out.put(a[0].trim(), Arrays.stream(a[1].split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
            }
        return out;
    }

    private void mail(String from, String replyTo, String to, String subject, String body) throws IOException {
        String m = "--- " + STAMP.format(Instant.now()) + "\nFrom: " + from + "\nReply-To: " + replyTo + "\nTo: " + to
                + "\nSubject: " + subject + "\n\n" + body + "\n\n";
        Files.writeString(data.resolve("outbox.txt"), m, UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // ---------------------------------------------------------------------------------------------- access

    /** Rights of a user on a share through the user's own entry and the groups the user is in; null = none. */
    private boolean[] permissions(Share sh, String user) throws IOException {
        User u = user(user);
        boolean[] p = null;
        for (var e : sh.users.entrySet())
            if (e.getKey().equals(user) || (u != null && e.getKey().equalsIgnoreCase(u.email()))) p = e.getValue().clone();
        Map<String, List<String>> g = groups();
        for (var e : sh.groups.entrySet())
            if (g.getOrDefault(e.getKey(), List.of()).contains(user)) {
                if (p == null) p = new boolean[4];
                for (int i = 0; i < 4; i++) p[i] |= e.getValue()[i];
            }
        return p;
    }

    static boolean expired(Share sh) {
        try {
            return !sh.validity.isBlank() && LocalDate.parse(sh.validity.trim().substring(0, 10)).isBefore(LocalDate.now());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Maps a path the app sent to a real place, or null when the request may not use it. "/<me>/..." and the team
     * folder are the signed-in user's; "/SHARED/<owner>/<item>/..." is an item shared with the user;
     * anything inside a public share (unlocked by its password cookie when it has one) is open to anyone.
     */
    private Place place(Request r, String path) throws IOException {
        String vp = normalize(path);
        if (vp.isEmpty() || Arrays.asList(vp.split("/")).contains("..")) return null;
        String u = r.user();
        String[] s = vp.split("/");
        if (u != null) {
            if (s[1].equals(u) || s[1].equals(TEAM)) return new Place(vp, vp, true, null);
            if (s[1].equals("SHARED") && s.length >= 3 && s[2].equals(TEAM)) return new Place(vp, "/" + TEAM + tail(s, 3), true, null);
            Share sh = s[1].equals("SHARED") && s.length >= 4 ? sharedItem(u, s[2], s[3]) : null;
            if (sh != null) return new Place(vp, sh.location + tail(s, 4), permissions(sh, u)[1], null);
        }
        for (Share sh : shares.values())
            if (sh.isPublic() && !expired(sh) && under(vp, sh.location) && (sh.password.isEmpty() || unlocked(r, sh)))
                return new Place(vp, vp, sh.publicUpload == 1 || sh.publicUploadOnly == 1, sh);
        return null;
    }

    /** Whether the user may download what is at vp: not inside a share given to the user without the download right. */
    private boolean downloadable(Request r, String vp) throws IOException {
        String[] s = normalize(vp).split("/");
        if (r.user() == null || s.length < 4 || !s[1].equals("SHARED") || s[2].equals(TEAM)) return true;
        Share sh = sharedItem(r.user(), s[2], s[3]);
        return sh == null || permissions(sh, r.user())[0];
    }

    /** The share "/SHARED/<owner>/<item>" names for the user: owner's share of that leaf that gives the user rights; or null. */
    private Share sharedItem(String u, String owner, String item) throws IOException {
        for (Share sh : shares.values())
            if (sh.owner.equals(owner) && leaf(sh.location).equals(item) && permissions(sh, u) != null) return sh;
        return null;
    }

    static String tail(String[] s, int from) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < s.length; i++) b.append('/').append(s[i]);
        return b.toString();
    }

    private boolean unlocked(Request r, Share sh) {
        for (String[] c : r.cookies) if (sh.id.equals(shareKeys.get(c[1]))) return true;
        return false;
    }

    /** Moves every piece of state kept for a path (and what is under it) to a new path. */
    private void moveState(String from, String to) {
        for (Map<String, ?> m : List.of(metadata, comments))
            for (String k : new ArrayList<>(m.keySet()))
                if (under(k, from)) {
                    @SuppressWarnings("unchecked") Map<String, Object> mm = (Map<String, Object>) m;
                    mm.put(to + k.substring(from.length()), mm.remove(k));
                }
        activities.replaceAll(a -> under(a.path(), from) ? new Activity(to + a.path().substring(from.length()), a.who(), a.code(), a.when()) : a);
        for (Share sh : shares.values()) if (under(sh.location, from)) sh.location = to + sh.location.substring(from.length());
        for (Map<String, List<String>> m : List.of(favorites, recent))
            for (List<String> l : m.values()) l.replaceAll(p -> under(p, from) ? to + p.substring(from.length()) : p);
    }

    private void dropState(String real) {
        metadata.keySet().removeIf(k -> under(k, real));
        comments.keySet().removeIf(k -> under(k, real));
        shares.values().removeIf(sh -> under(sh.location, real));
    }

    // ---------------------------------------------------------------------------------------------- sign-in

    /** Starts a session for the user and makes sure the user's folder exists; returns its token. */
    private String startSession(String user, boolean signedIn) throws IOException {
        String t = token();
        sessions.put(t, new Session(user, signedIn));
        Files.createDirectories(file("/" + user));
        return t;
    }

    private void newSession(Request r, String user, boolean signedIn) throws IOException {
        String t = startSession(user, signedIn);
        r.session = sessions.get(t);
        r.setCookies.add(SID + "=" + t + "; path=/");
    }

    /**
     * A token that stands for the request's cookies, for links opened outside the app: it carries the session of a
     * signed-in user and the shares a visitor unlocked, no more.
     */
    private String alias(Request r) {
        String t = token();
        aliases.put(t, List.copyOf(r.cookies));
        return t;
    }

    private void login(Request r) throws Exception {
        User u = user(r.param("userid"));
        String dsc = r.param("dsc");
        if (u == null || (dsc.isEmpty() ? !u.password().equals(r.param("password")) : !u.name().equals(deviceCodes.get(dsc)))) {
            command(r, "login", 0, dsc.isEmpty() ? "Invalid username or password" : "Invalid device code");
        } else if (dsc.isEmpty() && !u.code().isEmpty()) {
            String t = token();
            pendingTwoFactor.put(t, u.name());
            command(r, "login", 3, t);
        } else if (dsc.isEmpty() && !u.question().isEmpty()) {
            newSession(r, u.name(), false);
            command(r, "login", 2, u.question());
        } else {
            newSession(r, u.name(), true);
            command(r, "login", 1, "");
        }
    }

    private void twoFactor(Request r) throws Exception {
        String name = pendingTwoFactor.get(r.param("token"));
        User u = name == null ? null : user(name);
        boolean ok = u != null && (u.name().equals(r.param("userid")) || u.email().equalsIgnoreCase(r.param("userid")))
                && u.code().equals(r.param("code").trim());
        if (ok) {
            pendingTwoFactor.remove(r.param("token"));
            newSession(r, u.name(), true);
        }
        command(r, "2falogin", ok ? 1 : 0, ok ? "" : "Incorrect code");
    }

    private void answerQuestion(Request r) throws Exception {
        User u = r.session == null ? null : user(r.session.user);
        boolean ok = u != null && sha1(u.password()).equalsIgnoreCase(r.param("password"))
                && u.question().equals(r.param("secretqn")) && u.answer().equals(r.param("secretans"));
        if (ok) r.session.signedIn = true;
        command(r, "authenticateprofile", ok ? 1 : 0, ok ? "" : "Incorrect answer");
    }

    private void systemStatus(Request r) throws IOException {
        Xml x = new Xml().open("systemstatus").open("status").element("OS", "LINUX").element("appversion", "1.0").element("needsupdate", 0);
        String u = r.user();
        if (u != null) {
            User user = user(u);
            x.element("displayname", u).element("email", user == null ? "" : user.email()).element("mediasync", 1)
                    .element("mediasyncstorepath", "/" + u + "/MediaSync").element("rmclevel", 1);
        }
        x.element("teamfoldername", "Team Folders").element("teamfolderaccount", TEAM).element("networkfoldername", "Network Shares");
        xml(r, x.close("status").close("systemstatus").toString());
    }

    private void resetPassword(Request r) throws IOException {
        User u = user(r.param("profile"));
        if (u == null || u.email().isEmpty()) {
            command(r, "resetpassword", 0, u == null ? "No such account" : "The account has no e-mail address");
            return;
        }
        mail("server", "", u.email(), "Password reset", "A password reset was asked for account " + u.name()
                + ". Reset key: " + token());
        command(r, "resetpassword", 1, "A password reset mail was sent");
    }

    private void requestDeviceAccess(Request r) throws IOException {
        User u = user(r.param("userid"));
        if (u == null) {
            command(r, "requestdeviceaccess", 0, "Unknown account");
            return;
        }
        String code = String.format("%08d", RANDOM.nextInt(100_000_000));
        deviceCodes.put(code, u.name());
        mail("server", "", u.email().isEmpty() ? u.name() : u.email(), "Device access code",
                "Device " + r.param("remote_client_disp_name") + " asked for access to account " + u.name() + ". Code: " + code);
        command(r, "requestdeviceaccess", 1, "A device code was sent");
    }

    private void sso(Request r) throws IOException {
        String err = "";
        if (r.exchange.getRequestMethod().equals("POST")) {
            User u = user(r.param("username"));
            if (u != null && u.password().equals(r.param("password"))) {
                String t = startSession(u.name(), true);
                r.setCookies.addAll(List.of(SSO_USER + "=" + u.name() + "; path=/", SSO_SEED + "=" + token() + "; path=/",
                        SSO_HASH + "=" + t + "; path=/"));
                send(r, 200, "text/html; charset=utf-8", ("<html><body><p>Signed in as " + u.name() + "</p></body></html>")
                        .getBytes(UTF_8));
                return;
            }
            err = "<p>Wrong user name or password</p>";
        } else {
            for (String c : List.of(SSO_USER, SSO_SEED, SSO_HASH)) r.setCookies.add(c + "=; Max-Age=0; path=/");
        }
        send(r, 200, "text/html; charset=utf-8", ("<html><body><h3>Sign in</h3>" + err + "<form method=\"post\">"
                + "<input name=\"username\" placeholder=\"User\"><input name=\"password\" type=\"password\" placeholder=\"Password\">"
                + "<button type=\"submit\">Sign in</button></form></body></html>").getBytes(UTF_8));
    }

    // ---------------------------------------------------------------------------------------------- remote commands

    private Path rmcFile(Request r) { return data.resolve("rmc").resolve(r.user() + ".txt"); }

    private void rmcCommands(Request r) throws IOException {
        Xml x = new Xml().open("rmc_commands");
        Path f = rmcFile(r);
        List<String> lines = Files.exists(f) ? Files.readAllLines(f) : List.of();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).isBlank() || lines.get(i).startsWith("#")) continue;
            String[] a = Arrays.copyOf(lines.get(i).trim().split(":", 3), 3);
            x.open("rmc_command").element("rid", i + 1).element("remote_command_id", a[0]).element("message", a[1]).element("payload", a[2]).close("rmc_command");
        }
        xml(r, x.close("rmc_commands").toString());
    }

    private void rmcAcknowledge(Request r) throws IOException {
        Path f = rmcFile(r);
        if (Files.exists(f)) {
            List<String> lines = new ArrayList<>(Files.readAllLines(f));
            for (String rid : r.param("command_rids").split("#")) {
                int i = number(rid, 0) - 1;
                if (i >= 0 && i < lines.size()) lines.set(i, "");
            }
            Files.write(f, lines);
        }
        command(r, "ackrmccommands", 1, "");
    }

    // ---------------------------------------------------------------------------------------------- listing

    private void entry(Xml x, Request r, String vp, String real, boolean write, String highlight) throws IOException {
        Path f = file(real);
        boolean dir = Files.isDirectory(f);
        long size = dir ? 0 : Files.size(f), mt = Files.getLastModifiedTime(f).toMillis() / 1000;
        String name = leaf(vp), color = metadata.getOrDefault(real, Map.of()).getOrDefault("1", Map.of()).get("11");
        x.open("entry").element("path", vp).element("dirpath", parent(vp) + "/").element("name", name).element("ext", dir ? "" : extension(name))
                .element("fullsize", size).element("size", dir ? "" : human(size)).element("modified", STAMP.format(Instant.ofEpochSecond(mt)))
                .element("modifiedepoch", mt).element("type", dir ? "dir" : "file").element("isroot", 0)
                .element("isshared", isShared(real) ? "1" : "")
                .element("canupload", write ? 1 : 0).element("candownload", downloadable(r, vp) ? 1 : 0)
                .element("favoritelistid", r.user() != null && list(favorites, r.user()).contains(vp) ? "default" : "0")
                .element("commented", comments.getOrDefault(real, List.of()).size());
        if (color != null && !color.isEmpty()) x.element("colortag", color);
        if (highlight != null) x.element("highlight", highlight);
        x.close("entry");
    }

    private boolean isShared(String real) { return shares.values().stream().anyMatch(s -> s.location.equals(real)); }

    private static void virtualEntry(Xml x, String vp, String name, boolean write) {
        x.open("entry").element("path", vp).element("dirpath", parent(vp) + "/").element("name", name).element("ext", "").element("fullsize", 0).element("size", "")
                .element("modified", "").element("modifiedepoch", 0).element("type", "dir").element("isroot", 1).element("isshared", "")
                .element("canupload", write ? 1 : 0).element("candownload", 1).element("favoritelistid", "0").element("commented", 0).close("entry");
    }

    private static Xml listHead(String root, int result, String message, int total, boolean isRoot, int dl, int ul) {
        return new Xml().open(root).open("meta").element("result", result).element("message", message).element("total", total)
                .element("isroot", isRoot ? 1 : 0).element("downloadenabled", dl).element("uploadenabled", ul).close("meta");
    }

    /** Owners who share something with the user, each with the items shared: owner -> [share]. */
    private Map<String, List<Share>> sharedWith(String user) throws IOException {
        Map<String, List<Share>> out = new LinkedHashMap<>();
        for (Share sh : shares.values())
            if (!sh.owner.equals(user) && permissions(sh, user) != null && Files.exists(file(sh.location)))
                out.computeIfAbsent(sh.owner, k -> new ArrayList<>()).add(sh);
        return out;
    }

    private void fileList(Request r) throws IOException {
        String vp = normalize(r.param("path")), u = r.user();
        String[] s = vp.split("/");
        int start = Math.max(number(r.param("start"), 0), 0), limit = number(r.param("limit"), Integer.MAX_VALUE);
        List<String[]> rows = new ArrayList<>();  // {vpath, real or null for a virtual folder, name, write}
        int dl = 1, ul = 1;
        boolean root = false;
        if (u != null && (vp.isEmpty() || vp.equals("/SHARED") || (s.length == 3 && s[1].equals("SHARED") && !s[2].equals(TEAM)))) {
            root = true;
            ul = 0;
            if (vp.isEmpty()) {
                rows.add(new String[]{"/" + u, null, "My Files", "1"});
                rows.add(new String[]{"/SHARED", null, "Shared with me", "0"});
                rows.add(new String[]{"/SHARED/" + TEAM, null, "Team Folders", "1"});
            } else if (vp.equals("/SHARED")) {
                rows.add(new String[]{"/SHARED/" + TEAM, null, "Team Folders", "1"});
                for (String owner : sharedWith(u).keySet()) rows.add(new String[]{"/SHARED/" + owner, null, owner, "0"});
            } else {
                for (Share sh : sharedWith(u).getOrDefault(s[2], List.of()))
                    rows.add(new String[]{vp + "/" + leaf(sh.location), sh.location, null, permissions(sh, u)[1] ? "1" : "0"});
            }
        } else {
            Place place = place(r, vp);
            if (place == null) {
                if (u == null) authenticationFailed(r);
                else xml(r, listHead("entries", 0, "You have no access to " + vp, 0, false, 0, 0).close("entries").toString());
                return;
            }
            Path dir = file(place.real());
            if (!Files.isDirectory(dir)) {
                xml(r, listHead("entries", 0, "Folder not found: " + vp, 0, false, 0, 0).close("entries").toString());
                return;
            }
            if (place.publicShare() != null) dl = place.publicShare().publicUploadOnly == 1 || place.publicShare().publicViewOnly == 1 ? 0 : 1;
            ul = place.write() ? 1 : 0;
            if (place.publicShare() == null || place.publicShare().publicUploadOnly == 0)
                try (Stream<Path> st = Files.list(dir)) {
                    for (Path c : st.sorted(Comparator.comparing((Path p) -> !Files.isDirectory(p))
                            .thenComparing(p -> p.getFileName().toString().toLowerCase())).toList()) {
                        String n = c.getFileName().toString();
                        rows.add(new String[]{vp + "/" + n, place.real() + "/" + n, null, place.write() ? "1" : "0"});
                    }
                }
        }
        Xml x = listHead("entries", 1, "", rows.size(), root, dl, ul);
        for (String[] row : rows.subList(Math.min(start, rows.size()), (int) Math.min(rows.size(), (long) start + limit))) {
            if (row[1] == null) virtualEntry(x, row[0], row[2], row[3].equals("1"));
            else entry(x, r, row[0], row[1], row[3].equals("1"), null);
        }
        xml(r, x.close("entries").toString());
    }

    private void favoriteList(Request r, String name) throws IOException {
        List<String> l = name.equals("recent") ? list(recent, r.user()) : name.equals("default") ? list(favorites, r.user()) : null;
        if (l == null) {
            xml(r, listHead("entries", 0, "No such list", 0, false, 1, 1).close("entries").toString());
            return;
        }
        List<Place> found = new ArrayList<>();
        for (String vp : l) {
            Place place = place(r, vp);
            if (place != null && Files.exists(file(place.real()))) found.add(place);
        }
        Xml x = listHead("entries", 1, "", found.size(), false, 1, 1);
        for (Place place : found) entry(x, r, place.virtualPath(), place.real(), place.write(), null);
        xml(r, x.close("entries").toString());
    }

    private void setFavorite(Request r, boolean on) throws IOException {
        Place place = place(r, r.param("name"));
        List<String> f = list(favorites, r.user());
        if (place == null || !Files.exists(file(place.real()))) {
            command(r, on ? "setfavorite" : "unsetfavorite", 0, "File not found");
        } else if (on) {
            if (!f.contains(place.virtualPath())) f.add(place.virtualPath());
            command(r, "setfavorite", 1, "");
        } else {
            boolean was = f.remove(place.virtualPath());
            command(r, "unsetfavorite", was ? 1 : 0, was ? "" : "Not a favorite");
        }
    }

    private void fileInfo(Request r) throws IOException {
        Place place = place(r, r.param("file"));
        if (place == null && r.user() == null) authenticationFailed(r);
        else if (place == null || !Files.exists(file(place.real())))
            send(r, 404, "text/xml", new Xml().open("entries").close("entries").toString().getBytes(UTF_8));
        else {
            Xml x = new Xml().open("entries");
            entry(x, r, place.virtualPath(), place.real(), place.write(), null);
            xml(r, x.close("entries").toString());
        }
    }

    private void indexedAudio(Request r) throws IOException {
        List<Path> found = new ArrayList<>();
        Path home = file("/" + r.user());
        try (Stream<Path> st = Files.walk(home)) {
            st.filter(p -> Files.isRegularFile(p) && Set.of("mp3", "m4a", "aac", "ogg", "wav", "flac").contains(extension(p.toString())))
                    .forEach(found::add);
        }
        Comparator<Path> byDate = Comparator.comparingLong(p -> p.toFile().lastModified());
        found.sort(r.param("sort").equals("asc") ? byDate : byDate.reversed());
        int start = Math.max(number(r.param("start"), 1), 1) - 1, count = number(r.param("count"), 100);
        Xml x = listHead("entries", 1, "", found.size(), false, 1, 1);
        for (Path p : found.subList(Math.min(start, found.size()), Math.min(found.size(), start + count))) {
            String vp = "/" + r.user() + "/" + home.relativize(p).toString().replace('\\', '/');
            entry(x, r, vp, vp, true, null);
        }
        xml(r, x.close("entries").toString());
    }

    // ---------------------------------------------------------------------------------------------- file operations

    static boolean badName(String n) { return n.isBlank() || n.contains("/") || n.contains("\\") || n.equals(".") || n.equals(".."); }

    private void createFolder(Request r) throws IOException {
        Place place = place(r, r.param("path"));
        String name = r.param("name").trim();
        if (place == null || !place.write() || !Files.isDirectory(file(place.real()))) command(r, "createfolder", 0, "You cannot create a folder here");
        else if (badName(name)) command(r, "createfolder", 0, "Invalid folder name");
        else if (Files.exists(file(place.real() + "/" + name))) command(r, "createfolder", 0, "A file or folder named " + name + " already exists");
        else {
            Files.createDirectory(file(place.real() + "/" + name));
            recordActivity(place.real() + "/" + name, r.user(), 2);
            command(r, "createfolder", 1, "");
        }
    }

    private void renameOrMove(Request r) throws IOException {
        Place from = place(r, r.param("fromname")), to = place(r, r.param("toname"));
        if (from == null || to == null || !from.write() || !to.write() || !Files.exists(file(from.real())))
            command(r, "renameormove", 0, "Cannot rename " + r.param("fromname"));
        else if (badName(leaf(to.real())) || !Files.isDirectory(file(parent(to.real()))) || Files.exists(file(to.real()))
                || under(to.real(), from.real()))
            command(r, "renameormove", 0, "Cannot use the name " + r.param("toname"));
        else {
            Files.move(file(from.real()), file(to.real()));
            moveState(from.real(), to.real());
            if (!from.virtualPath().equals(from.real())) moveState(from.virtualPath(), to.virtualPath());
            recordActivity(to.real(), r.user(), 10);
            command(r, "renameormove", 1, "");
        }
    }

    private void copyFile(Request r) throws IOException {
        Place src = place(r, r.param("path") + "/" + r.param("name")), dst = place(r, r.param("copyto") + "/" + r.param("name"));
        if (src == null || dst == null || !dst.write() || !Files.exists(file(src.real())) || Files.exists(file(dst.real()))
                || !Files.isDirectory(file(parent(dst.real()))) || under(dst.real(), src.real())) {
            command(r, "copyfile", 0, "Cannot copy " + r.param("name"));
            return;
        }
        copying.merge(r.user(), 1, Integer::sum);
        try {
            Path a = file(src.real()), b = file(dst.real());
            try (Stream<Path> st = Files.walk(a)) {
                for (Path p : st.toList()) Files.copy(p, b.resolve(a.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
        } finally {
            copying.merge(r.user(), -1, Integer::sum);
        }
        recordActivity(dst.real(), r.user(), 1);
        command(r, "copyfile", 1, "");
    }

    private void deleteFile(Request r) throws IOException {
        Place place = place(r, r.param("path") + "/" + r.param("name"));
        if (place == null || !place.write() || !Files.exists(file(place.real())) || place.real().split("/").length < 3) {
            command(r, "deletefile", 0, "Cannot delete " + r.param("name"));
            return;
        }
        try (Stream<Path> st = Files.walk(file(place.real()))) {
            for (Path p : st.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
        dropState(place.real());
        recordActivity(place.real(), r.user(), 3);
        command(r, "deletefile", 1, "");
    }

    private void download(Request r) throws IOException {
        Place place = place(r, r.param("filepath"));
        if (place == null && r.user() == null) authenticationFailed(r);
        else if (place == null || !Files.isRegularFile(file(place.real()))) send(r, 404, "text/plain", "File not found".getBytes(UTF_8));
        else if (!downloadable(r, place.virtualPath()) || place.publicShare() != null && (place.publicShare().publicUploadOnly == 1 || (place.publicShare().maxDownloads > 0 && place.publicShare().downloads >= place.publicShare().maxDownloads)))
            send(r, 403, "text/plain", "Downloads are not allowed".getBytes(UTF_8));
        else {
            if (place.publicShare() != null) place.publicShare().downloads++;
            if (r.user() != null) touch(r.user(), place.virtualPath());
            recordActivity(place.real(), r.user(), 6);
            sendFile(r, file(place.real()));
        }
    }

    /** Chunked upload: each chunk is taken only at the offset the partial file has reached; complete=1 puts it in place. */
    private void upload(Request r) throws Exception {
        Place place = place(r, r.param("path"));
        Part part = r.parts.values().stream().findFirst().orElse(null);
        if (place == null && r.user() == null) {
            authenticationFailed(r);
            return;
        }
        if (place == null || !place.write() || !Files.isDirectory(file(place.real())) || part == null) {
            send(r, 403, "text/plain", "Upload refused".getBytes(UTF_8));
            return;
        }
        String name = leaf(part.filename().replace('\\', '/'));
        if (badName(name)) {
            send(r, 400, "text/plain", "Invalid file name".getBytes(UTF_8));
            return;
        }
        String real = place.real() + "/" + name;
        Path partial = data.resolve("tmp").resolve(sha1(r.user() + "|" + real) + ".part");
        long offset = Long.parseLong(r.param("offset").isEmpty() ? "0" : r.param("offset"));
        long have = Files.exists(partial) ? Files.size(partial) : 0;
        if (offset != 0 && offset != have) {
            send(r, 409, "text/plain", ("Wrong offset " + offset + ", expected " + have).getBytes(UTF_8));
            return;
        }
        if (offset == 0) Files.write(partial, part.body());
        else Files.write(partial, part.body(), StandardOpenOption.APPEND);
        if (r.param("complete").equals("1")) {
            boolean existed = Files.exists(file(real));
            Files.move(partial, file(real), StandardCopyOption.REPLACE_EXISTING);
            recordActivity(real, r.user(), existed ? 5 : 1);
            if (r.user() != null) touch(r.user(), place.virtualPath() + "/" + name);
        }
        send(r, 200, "text/plain", "OK".getBytes(UTF_8));
    }

    private void image(Request r, int w, int h) throws IOException {
        Place place = place(r, r.param("name"));
        if (place == null && r.user() == null) {
            authenticationFailed(r);
            return;
        }
        BufferedImage img = place == null || !Files.isRegularFile(file(place.real())) ? null : ImageIO.read(file(place.real()).toFile());
        if (img == null) {
            send(r, 404, "text/plain", "No image".getBytes(UTF_8));
            return;
        }
        double scale = Math.min(1, Math.min(number(r.param("width"), w) / (double) img.getWidth(),
                number(r.param("height"), h) / (double) img.getHeight()));
        int tw = Math.max(1, (int) (img.getWidth() * scale)), th = Math.max(1, (int) (img.getHeight() * scale));
        BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, tw, th, Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", b);
        send(r, 200, "image/jpeg", b.toByteArray());
    }

    /** Converts a document to PDF: its text (plain, office zip formats, or the readable runs of a binary), paged. */
    private void convertDocument(Request r) throws IOException {
        Place place = place(r, r.param("name"));
        if (place == null && r.user() == null) {
            authenticationFailed(r);
            return;
        }
        if (place == null || !Files.isRegularFile(file(place.real()))) {
            send(r, 404, "text/plain", "File not found".getBytes(UTF_8));
            return;
        }
        byte[] b = Files.readAllBytes(file(place.real()));
        recordActivity(place.real(), r.user(), 13);
        if (extension(place.real()).equals("pdf")) {
            send(r, 200, "application/pdf", b);
            return;
        }
        String text;
        if (b.length > 4 && b[0] == 'P' && b[1] == 'K') {
            StringBuilder s = new StringBuilder();
            try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(b))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; )
                    if (e.getName().matches("word/document\\.xml|content\\.xml|xl/sharedStrings\\.xml|ppt/slides/slide\\d+\\.xml"))
                        s.append(new String(z.readAllBytes(), UTF_8).replaceAll("</(w:p|text:p|text:h|a:p|si)>", "\n")
                                .replaceAll("<[^>]+>", "")).append('\n');
            }
            text = s.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                    .replace("&amp;", "&");
        } else {
            text = new String(b, UTF_8);
            if (text.indexOf('\0') >= 0) {
                StringBuilder s = new StringBuilder();
                Matcher m = RUN.matcher(new String(b, ISO_8859_1));
                while (m.find()) s.append(m.group()).append('\n');
                text = s.toString();
            }
        }
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\r?\n", -1)) {
            do {
                lines.add(line.substring(0, Math.min(95, line.length())));
                line = line.length() > 95 ? line.substring(95) : "";
            } while (!line.isEmpty());
        }
        send(r, 200, "application/pdf", pdf(lines));
    }

    static byte[] pdf(List<String> lines) {
        int per = 60, n = Math.max(1, (lines.size() + per - 1) / per);
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < n; i++) {
            StringBuilder s = new StringBuilder("BT /F1 10 Tf 12 TL 40 800 Td\n");
            for (String l : lines.subList(Math.min(i * per, lines.size()), Math.min(lines.size(), (i + 1) * per)))
                s.append('(').append(l.replaceAll("[^\\x20-\\x7e\\xa0-\\xff]", "?").replace("\\", "\\\\")
                        .replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            s.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + s.length() + " >>\nstream\n" + s + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int v : offsets) out.append(String.format("%010d 00000 n \n", v));
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(ISO_8859_1);
    }

    private void wopiUrl(Request r) throws IOException {
        Place place = place(r, r.param("path"));
        if (place == null || !Files.isRegularFile(file(place.real()))) {
            command(r, "getwopiediturl", 0, "File not found");
            return;
        }
        command(r, "getwopiediturl", 1, r.base() + "/core/downloadfile?redirect=1&filepath=" + encode(place.virtualPath()) + "&filename="
                + encode(leaf(place.virtualPath())) + "&authtoken=" + alias(r));
    }

    private void diskUsage(Request r) throws IOException {
        long[] n = new long[3];  // files, folders, bytes
        Path home = file("/" + r.user());
        try (Stream<Path> st = Files.walk(home)) {
            st.filter(p -> !p.equals(home)).forEach(p -> {
                if (Files.isDirectory(p)) n[1]++;
                else {
                    n[0]++;
                    n[2] += p.toFile().length();
                }
            });
        }
        xml(r, new Xml().open("diskusage").open("usage").element("totalfiles", n[0]).element("totalfolders", n[1]).element("usage", human(n[2]))
                .element("limit", "Unlimited").close("usage").close("diskusage").toString());
    }

    private void accessDetails(Request r) throws IOException {
        Place place = place(r, r.param("fullpath"));
        Xml x = new Xml().open("accessdetails").element("path", normalize(r.param("fullpath"))).element("canread", place == null ? 0 : 1)
                .element("canwrite", place != null && place.write() ? 1 : 0);
        if (place != null)
            x.element("owner", place.real().split("/")[1]).element("isshared", isShared(place.real()) ? 1 : 0);
        xml(r, x.close("accessdetails").toString());
    }

    private void sharedLink(Request r) throws IOException {
        Place place = place(r, r.param("sharelocation"));
        if (place == null || !Files.exists(file(place.real()))) command(r, "getsharedlink", 0, "File not found");
        else if (Files.isDirectory(file(place.real()))) command(r, "getsharedlink", 1, r.base() + "/browse?path=" + encode(place.virtualPath()));
        else command(r, "getsharedlink", 1, r.base() + "/core/downloadfile?redirect=1&filepath=" + encode(place.virtualPath())
                + "&filename=" + encode(leaf(place.virtualPath())));
    }

    // ---------------------------------------------------------------------------------------------- search

    /** Starts a search over what the user can reach (or the given folder) on the first call; later calls poll it. */
    private void doSearch(Request r) throws Exception {
        Search s;
        boolean first = false;
        String term = r.param("searchstring").trim(), key = r.user() + "\n" + normalize(r.param("searchloc")) + "\n" + term;
        synchronized (this) {
            s = searches.get(key);
            if (s == null || r.param("refresh").equals("1")) {
                first = true;
                s = new Search(String.valueOf(sequence++));
                searches.put(key, s);
                terms.computeIfAbsent(r.user(), k -> new LinkedHashSet<>()).add(term);
                List<Place> roots = new ArrayList<>();
                if (!normalize(r.param("searchloc")).isEmpty()) roots.add(place(r, r.param("searchloc")));
                else {
                    roots.add(place(r, "/" + r.user()));
                    roots.add(place(r, "/SHARED/" + TEAM));
                    for (var e : sharedWith(r.user()).entrySet())
                        for (Share sh : e.getValue()) roots.add(place(r, "/SHARED/" + e.getKey() + "/" + leaf(sh.location)));
                }
                Search found = s;
                Thread t = new Thread(() -> find(found, roots, term.toLowerCase()));
                t.setDaemon(true);
                t.start();
            }
        }
        if (!first) s.done.await(300, TimeUnit.MILLISECONDS);
        synchronized (this) {
            if (first || s.done.getCount() > 0) {
                xml(r, new Xml().open("search").open("meta").element("status", "INPROGRESS").element("id", s.id).element("completedtime", 0).close("meta")
                        .close("search").toString());
                return;
            }
            searches.remove(key);
            Xml x = new Xml().open("search").open("meta").element("status", "COMPLETE").element("id", s.id).element("completedtime", s.completed).close("meta");
            for (String[] h : s.hits)
                if (Files.exists(file(h[1]))) entry(x, r, h[0], h[1], h[3].equals("1"), h[2]);
            xml(r, x.close("search").toString());
        }
    }

    /** The text around the first match of the term, with the match marked <hlt>...</hlt>; null when none. */
    static String mark(String text, String term) {
        int i = text.toLowerCase().indexOf(term), from = Math.max(0, i - 30), to = Math.min(text.length(), i + term.length() + 30);
        if (i < 0) return null;
        return (from > 0 ? "..." : "") + text.substring(from, i) + "<hlt>" + text.substring(i, i + term.length()) + "</hlt>"
                + text.substring(i + term.length(), to) + (to < text.length() ? "..." : "");
    }

    private void find(Search s, List<Place> roots, String term) {
        try {
            for (Place root : roots) {
                if (root == null || term.isEmpty() || !Files.isDirectory(file(root.real()))) continue;
                Path base = file(root.real());
                try (Stream<Path> st = Files.walk(base)) {
                    for (Path p : st.filter(p -> !p.equals(base)).toList()) {
                        String rel = "/" + base.relativize(p).toString().replace('\\', '/'), name = p.getFileName().toString();
                        String hl = mark(name, term);
                        if (hl == null && Files.isRegularFile(p) && Files.size(p) < 1 << 20
                                && Set.of("txt", "md", "csv", "log", "xml", "json", "html", "htm").contains(extension(name)))
                            hl = mark(new String(Files.readAllBytes(p), UTF_8).replaceAll("\\s+", " "), term);
                        if (hl != null) s.hits.add(new String[]{root.virtualPath() + rel, root.real() + rel, hl, root.write() ? "1" : "0"});
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            s.completed = Instant.now().getEpochSecond();
            s.done.countDown();
        }
    }

    // ---------------------------------------------------------------------------------------------- metadata

    static MetadataSet set(String id) {
        return SETS.stream().filter(s -> s.id().equals(id)).findFirst().orElse(null);
    }

    private void colorTags(Request r) {
        Xml x = new Xml().open("colortags").open("meta").element("canwrite", 1).element("setid", "1").element("attributeid", "11").close("meta");
        for (String c : COLORS.split(",")) x.open("colortag").element("value", c.split(":")[1]).close("colortag");
        xml(r, x.close("colortags").toString());
    }

    private void writeSet(Xml x, MetadataSet s, Map<String, String> values, boolean write) {
        x.open("metadataset").element("id", s.id()).element("name", s.name()).element("description", s.description()).element("settype", s.type())
                .element("write", write ? 1 : 0).element("totalattributes", values == null ? 0 : s.attributes().size());
        if (values != null)
            for (Attribute a : s.attributes())
                x.open("attribute").element("id", a.id()).element("name", a.name()).element("description", a.description()).element("value", values.getOrDefault(a.id(), ""))
                        .element("attributetype", a.type()).element("enumvalues", a.choices()).element("iseditable", write).element("setid", s.id()).close("attribute");
        x.close("metadataset");
    }

    private void availableSets(Request r) throws IOException {
        Place place = place(r, r.param("fullpath"));
        List<MetadataSet> free = new ArrayList<>();
        if (place != null) for (MetadataSet s : SETS) if (!metadata.getOrDefault(place.real(), Map.of()).containsKey(s.id())) free.add(s);
        Xml x = new Xml().open("metadatasets").open("meta").element("total", free.size()).close("meta");
        for (MetadataSet s : free) writeSet(x, s, null, place.write());
        xml(r, x.close("metadatasets").toString());
    }

    private void metadataValues(Request r) throws IOException {
        Place place = place(r, r.param("fullpath"));
        Map<String, Map<String, String>> m = place == null ? Map.of() : metadata.getOrDefault(place.real(), Map.of());
        Xml x = new Xml().open("metadatasets").open("meta").element("total", m.size()).close("meta");
        for (var e : m.entrySet()) writeSet(x, set(e.getKey()), e.getValue(), place.write());
        xml(r, x.close("metadatasets").toString());
    }

    private Place metadataTarget(Request r, String type) throws IOException {
        Place place = place(r, r.param("fullpath"));
        if (place == null || !Files.exists(file(place.real()))) command(r, type, 0, "File not found");
        else if (!place.write()) command(r, type, 0, "You may not change this object");
        else if (set(r.param("setid")) == null) command(r, type, 0, "No such metadata set");
        else return place;
        return null;
    }

    private void addSet(Request r) throws IOException {
        Place place = metadataTarget(r, "addsettofileobject");
        if (place == null) return;
        Map<String, Map<String, String>> m = metadata.computeIfAbsent(place.real(), k -> new LinkedHashMap<>());
        if (m.containsKey(r.param("setid"))) {
            command(r, "addsettofileobject", 0, "The set is already added");
            return;
        }
        addBlankSet(r, place, m, set(r.param("setid")));
        command(r, "addsettofileobject", 1, "Metadata set added");
    }

    /** Adds a set to an object with every value blank ("false" for a yes/no attribute). */
    private void addBlankSet(Request r, Place place, Map<String, Map<String, String>> m, MetadataSet s) {
        Map<String, String> v = new LinkedHashMap<>();
        for (Attribute a : s.attributes()) v.put(a.id(), a.type().equals("4") ? "false" : "");
        m.put(s.id(), v);
        recordActivity(place.real(), r.user(), 15);
    }

    static String checkValue(Attribute a, String v) {
        if (v.isEmpty()) return null;
        List<String> items = Arrays.asList(a.choices().split(","));
        boolean ok = switch (a.type()) {
            case "2" -> v.matches("-?\\d+");
            case "3" -> v.matches("-?\\d+(\\.\\d+)?");
            case "4" -> v.equals("true") || v.equals("false");
            case "5" -> v.matches("\\d{4}-\\d{1,2}-\\d{1,2}( \\d{2}:\\d{2}:\\d{2})?");
            case "6" -> items.contains(v);
            case "9" -> items.stream().anyMatch(i -> i.endsWith(":" + v));
            default -> true;
        };
        return ok ? null : "Invalid value for " + a.name() + ": " + v;
    }

    private void saveAttributes(Request r) throws IOException {
        Place place = metadataTarget(r, "saveattributevalues");
        if (place == null) return;
        MetadataSet s = set(r.param("setid"));
        Map<String, String> v = new LinkedHashMap<>();
        for (int i = 0; i < number(r.param("attributes_total"), 0); i++) {
            String id = r.param("attribute" + i + "_attributeid"), value = r.param("attribute" + i + "_value");
            Attribute a = s.attributes().stream().filter(x -> x.id().equals(id)).findFirst().orElse(null);
            String err = a == null ? "No such attribute: " + id : checkValue(a, value);
            if (err != null) {
                command(r, "saveattributevalues", 0, err);
                return;
            }
            v.put(id, value);
        }
        Map<String, Map<String, String>> m = metadata.computeIfAbsent(place.real(), k -> new LinkedHashMap<>());
        if (!m.containsKey(s.id())) addBlankSet(r, place, m, s);
        m.get(s.id()).putAll(v);
        recordActivity(place.real(), r.user(), 17);
        command(r, "saveattributevalues", 1, "Metadata saved");
    }

    private void removeSet(Request r) throws IOException {
        Place place = metadataTarget(r, "removesetfromfileobject");
        if (place == null) return;
        boolean had = metadata.getOrDefault(place.real(), new HashMap<>()).remove(r.param("setid")) != null;
        if (had) recordActivity(place.real(), r.user(), 16);
        command(r, "removesetfromfileobject", had ? 1 : 0, had ? "Metadata set removed" : "The set is not on this object");
    }

    // ---------------------------------------------------------------------------------------------- comments, activity

    private void writeComments(Request r, List<Comment> list) {
        Xml x = new Xml().open("comments");
        for (Comment c : list)
            x.open("comment").element("id", c.id()).element("who", c.who()).element("text", encode(c.text())).element("whents", c.when()).close("comment");
        xml(r, x.close("comments").toString());
    }

    private void comments(Request r) throws IOException {
        Place place = place(r, r.param("fullpath"));
        writeComments(r, place == null ? List.of() : comments.getOrDefault(place.real(), List.of()));
    }

    private void addComment(Request r) throws IOException {
        Place place = place(r, r.param("fullpath"));
        if (place == null || !Files.exists(file(place.real())) || r.param("text").isBlank()) {
            send(r, 400, "text/xml", new Xml().open("comments").close("comments").toString().getBytes(UTF_8));
            return;
        }
        Comment c = new Comment(String.valueOf(sequence++), r.user(), r.param("text"), Instant.now().getEpochSecond());
        list(comments, place.real()).add(0, c);
        writeComments(r, List.of(c));
    }

    private void removeComment(Request r) throws IOException {
        Place place = place(r, r.param("fullpath"));
        List<Comment> list = place == null ? List.of() : comments.getOrDefault(place.real(), new ArrayList<>());
        boolean ok = list.removeIf(c -> c.id().equals(r.param("id"))
                && (c.who().equals(r.user()) || place.real().startsWith("/" + r.user() + "/")));
        command(r, "removecommentforitem", ok ? 1 : 0, ok ? "" : "No such comment");
    }

    private void activityStream(Request r) throws IOException {
        Place place = place(r, r.param("fullpath"));
        Xml x = new Xml().open("activities");
        if (place != null)
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity a = activities.get(i);
                if (under(a.path(), place.real()))
                    x.open("activity").element("whents", a.when()).element("who", a.who()).element("hasprofileimage", avatar(a.who()) != null ? 1 : 0)
                            .element("actioncode", a.code()).close("activity");
            }
        xml(r, x.close("activities").toString());
    }

    private void retention(Request r) throws IOException {
        Place place = place(r, r.param("realpath"));
        Path f = data.resolve("retention.txt");
        Xml x = new Xml().open("policies");
        if (place != null && Files.exists(f))
            for (String line : Files.readAllLines(f)) {
                String[] a = line.split(":", 4);
                if (a.length < 4 || line.startsWith("#") || !under(place.real(), normalize(a[0]))) continue;
                boolean on;
                try {
                    on = !LocalDate.parse(a[3].trim()).isBefore(LocalDate.now());
                } catch (RuntimeException e) {
                    on = false;
                }
                x.open("policy").element("name", a[1]).element("description", a[2]).element("expiry_date_local", a[3].trim())
                        .element("is_effective", on ? 1 : 0).close("policy");
            }
        xml(r, x.close("policies").toString());
    }

    // ---------------------------------------------------------------------------------------------- shares

    private String shareUrl(Request r, Share sh) {
        boolean dir = Files.isDirectory(file(sh.location)), up = dir && sh.publicUploadOnly == 1;
        return r.base() + "/url/" + sh.id + (up ? "?mode=upload" : dir ? "?mode=public" : "?path=" + encode(sh.location))
                + (sh.password.isEmpty() ? "" : "&secure=1") + (up ? "#" + sh.location : dir ? "#expl-tabl." + sh.location : "");
    }

    private void shareList(Request r, List<Share> list) {
        Xml x = new Xml().open("shares");
        for (Share sh : list)
            x.open("share").element("shareid", sh.id).element("sharename", sh.name).element("sharelocation", sh.location).element("shareurl", shareUrl(r, sh))
                    .element("sharedobjname", leaf(sh.location)).element("validityperiod", sh.validity).element("sharesizelimit", sh.sizeLimit)
                    .element("maxdownloads", sh.maxDownloads).element("isnotificationhidden", sh.hideNotifications).element("ispublicaccessallowed", sh.publicAccess)
                    .element("ispublicuploadallowed", sh.publicUpload).element("ispublicviewonlyallowed", sh.publicViewOnly).element("ispublicuploadonlyallowed", sh.publicUploadOnly)
                    .element("ispublicsecure", sh.password.isEmpty() ? 0 : 1).element("isvalid", expired(sh) ? 0 : 1).close("share");
        xml(r, x.close("shares").toString());
    }

    private Share ownShare(Request r) {
        Share sh = shares.get(r.param("shareid"));
        return sh != null && sh.owner.equals(r.user()) ? sh : null;
    }

    /** The shares the user made of exactly this real path. */
    private List<Share> ownSharesAt(Request r, String real) {
        return shares.values().stream().filter(s -> s.location.equals(real) && s.owner.equals(r.user())).toList();
    }

    private void shareForPath(Request r) throws IOException {
        Place place = place(r, r.param("path"));
        shareList(r, place == null ? List.of() : ownSharesAt(r, place.real()));
    }

    private void quickShare(Request r) throws IOException {
        Place place = place(r, r.param("sharelocation"));
        if (place == null || !Files.exists(file(place.real())) || place.real().split("/").length < 3 || place.publicShare() != null) {
            shareList(r, List.of());
            return;
        }
        Share sh = ownSharesAt(r, place.real()).stream().findFirst().orElse(null);
        if (sh == null) {
            sh = new Share();
            sh.id = String.valueOf(sequence++);
            sh.owner = r.user();
            sh.location = place.real();
            sh.name = leaf(place.real());
            shares.put(sh.id, sh);
            recordActivity(sh.location, r.user(), 7);
        }
        shareList(r, List.of(sh));
    }

    private void updateShare(Request r) {
        Share sh = ownShare(r);
        if (sh == null) {
            shareList(r, List.of());
            return;
        }
        if (!r.param("sharename").isBlank()) sh.name = r.param("sharename");
        sh.validity = r.param("validityPeriod");
        sh.sizeLimit = Long.parseLong(r.param("sharesizelimit").matches("\\d+") ? r.param("sharesizelimit") : "0");
        sh.maxDownloads = number(r.param("maxdownload"), 0);
        sh.hideNotifications = number(r.param("hidenotifications"), 0);
        sh.password = r.param("sharepassword");
        shareKeys.values().removeIf(sh.id::equals);
        shareList(r, List.of(sh));
    }

    private void setPublicAccess(Request r) {
        Share sh = ownShare(r);
        if (sh == null) {
            command(r, "setallowpublicaccess", 0, "No such share");
            return;
        }
        sh.publicAccess = number(r.param("allowpublicaccess"), 0);
        sh.publicUpload = number(r.param("allowpublicupload"), 0);
        sh.publicViewOnly = number(r.param("allowpublicviewonly"), 0);
        sh.publicUploadOnly = number(r.param("allowpublicuploadonly"), 0);
        recordActivity(sh.location, r.user(), sh.isPublic() ? 7 : 8);
        command(r, "setallowpublicaccess", 1, "");
    }

    private void deleteShare(Request r) {
        Share sh = ownShare(r);
        if (sh != null) {
            shares.remove(sh.id);
            recordActivity(sh.location, r.user(), 9);
        }
        command(r, "deleteshare", sh == null ? 0 : 1, sh == null ? "No such share" : "");
    }

    private void members(Request r, boolean groups) {
        Share sh = ownShare(r);
        Xml x = new Xml().open(groups ? "groups" : "users");
        if (sh != null)
            for (var e : (groups ? sh.groups : sh.users).entrySet()) {
                boolean[] p = e.getValue();
                x.open(groups ? "group" : "user");
                if (groups) x.element("groupid", e.getKey()).element("groupname", e.getKey());
                else x.element("name", e.getKey());
                x.element("view", true).element("download", p[0]).element("upload", p[1]).element("share", p[2]).element("sync", p[3]);
                if (!groups) x.element("manage", false).element("disallowdelete", false);
                x.close(groups ? "group" : "user");
            }
        xml(r, x.close(groups ? "groups" : "users").toString());
    }

    private void setAccess(Request r, boolean group) {
        Share sh = ownShare(r);
        boolean[] p = sh == null ? null : (group ? sh.groups : sh.users).get(r.param(group ? "groupid" : "userid"));
        if (p == null) {
            command(r, group ? "setgroupaccessforshare" : "setuseraccessforshare", 0, "Not on this share");
            return;
        }
        String[] k = {"download", "write", "share", "sync"};
        for (int i = 0; i < 4; i++) p[i] = Boolean.parseBoolean(r.param(k[i]));
        command(r, group ? "setgroupaccessforshare" : "setuseraccessforshare", 1, "");
    }

    private void addMember(Request r, boolean group) throws IOException {
        Share sh = ownShare(r);
        String id = r.param(group ? "groupid" : "userid").trim(), type = group ? "addgrouptoshare" : "addusertoshare";
        Map<String, boolean[]> m = sh == null ? null : group ? sh.groups : sh.users;
        if (m == null) command(r, type, 0, "No such share");
        else if (id.isEmpty() || (group && !groups().containsKey(id))) command(r, type, 0, "No such " + (group ? "group" : "user"));
        else if (m.containsKey(id)) command(r, type, 0, id + " is already on this share");
        else {
            m.put(id, new boolean[]{true, false, false, false});
            recordActivity(sh.location, r.user(), 8);
            command(r, type, 1, "");
        }
    }

    private void removeMember(Request r, boolean group) {
        Share sh = ownShare(r);
        boolean ok = sh != null && (group ? sh.groups : sh.users).remove(r.param(group ? "groupid" : "userid")) != null;
        command(r, group ? "deletegroupfromshare" : "deleteuserfromshare", ok ? 1 : 0, ok ? "" : "Not on this share");
    }

    private void searchProfiles(Request r) throws IOException {
        String f = r.param("filter").toLowerCase();
        Xml x = new Xml().open("profiles");
        for (User u : users())
            if ((u.name() + " " + u.email()).toLowerCase().contains(f))
                x.open("profile").element("emailid", u.email().isEmpty() ? u.name() : u.email()).element("username", u.name())
                        .element("displayname", u.name()).close("profile");
        xml(r, x.close("profiles").toString());
    }

    private void emailTemplate(Request r) throws IOException {
        if (!r.param("templatename").equals("CUSTOMIZATION_TEMPLATE_addnewusertoshare_body_tmpl.txt")) {
            send(r, 404, "text/plain", "No such template".getBytes(UTF_8));
            return;
        }
        send(r, 200, "text/plain; charset=utf-8", ("Hello " + r.param("toemailid") + ",\n\n" + r.user() + " has shared \""
                + r.param("sharename") + "\" with you.\n\nOpen it here: " + r.param("shareurl") + "\n").getBytes(UTF_8));
    }

    private void loginProtectedShare(Request r) throws IOException {
        Share sh = null;
        for (Share s : shares.values())
            if (s.location.equals(normalize(r.param("path"))) || r.param("fullquerystring").endsWith("expl-tabl." + s.location)) sh = s;
        if (sh == null || !sh.isPublic() || (!sh.password.isEmpty() && !sh.password.equals(r.param("password")))) {
            command(r, "loginprotectedshare", 0, "Wrong password");
            return;
        }
        unlock(r, sh);
        command(r, "loginprotectedshare", 1, "");
    }

    /** Unlocks a password-protected share for the browser with a "share<id>" cookie; returns the key. */
    private String unlock(Request r, Share sh) {
        String key = token();
        shareKeys.put(key, sh.id);
        r.setCookies.add("share" + sh.id + "=" + key + "; path=/");
        return key;
    }

    /** The page a share link opens: the password form of a protected share, then the shared file or folder. */
    private void sharePage(Request r, String id) throws IOException {
        Share sh = shares.get(id);
        if (sh == null || !sh.isPublic() || expired(sh)) {
            send(r, 404, "text/html", "<html><body>This share is not available</body></html>".getBytes(UTF_8));
            return;
        }
        if (!sh.password.isEmpty() && !unlocked(r, sh)) {
            if (sh.password.equals(r.param("password"))) r.cookies.add(new String[]{"share" + sh.id, unlock(r, sh)});
            else {
                send(r, 200, "text/html; charset=utf-8", ("<html><body><h3>" + escape(sh.name) + " is protected</h3>"
                        + "<form method=\"post\"><input name=\"password\" type=\"password\"><button type=\"submit\">Open</button>"
                        + "</form></body></html>").getBytes(UTF_8));
                return;
            }
        }
        Place place = place(r, sh.location + "/" + r.param("dir"));
        if (place == null || !under(place.virtualPath(), sh.location)) send(r, 404, "text/html", "<html><body>Not found</body></html>".getBytes(UTF_8));
        else htmlList(r, sh.name, place.virtualPath(), place.real(), d -> "/url/" + sh.id + "?dir=" + encode(d.substring(sh.location.length())));
    }

    static String escape(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    private void htmlList(Request r, String title, String vp, String real, Function<String, String> dirLink) throws IOException {
        if (Files.isRegularFile(file(real))) {
            r.params.put("filepath", vp);
            download(r);
            return;
        }
        StringBuilder h = new StringBuilder("<html><body><h3>" + escape(title) + "</h3><ul>");
        try (Stream<Path> st = Files.list(file(real))) {
            for (Path c : st.sorted().toList()) {
                String n = c.getFileName().toString(), p = vp + "/" + n;
                String link = Files.isDirectory(c) ? dirLink.apply(p) : "/core/downloadfile?redirect=1&filepath=" + encode(p) + "&filename=" + encode(n);
                h.append("<li><a href=\"").append(escape(link)).append("\">").append(escape(n)).append("</a></li>");
            }
        }
        send(r, 200, "text/html; charset=utf-8", h.append("</ul></body></html>").toString().getBytes(UTF_8));
    }
}
