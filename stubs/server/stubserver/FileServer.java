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
    static final List<MSet> SETS = List.of(
            new MSet("1", "Color Tag", "Colour tag of the object", 1,
                    List.of(new Attr("11", "Color", "Colour of the tag", "9", COLORS))),
            new MSet("2", "Document", "Facts about a document", 3, List.of(
                    new Attr("21", "Author", "Who wrote it", "1", ""),
                    new Attr("22", "Pages", "Number of pages", "2", ""),
                    new Attr("23", "Score", "Review score", "3", ""),
                    new Attr("24", "Reviewed", "Has been reviewed", "4", ""),
                    new Attr("25", "Due", "Due date", "5", ""),
                    new Attr("26", "Status", "Document status", "6", "Draft,Final,Archived"),
                    new Attr("27", "Tags", "Keywords", "7", ""))));
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    static final SecureRandom RND = new SecureRandom();
    /** Patterns used on every request: multipart boundary, a part's name and file name, an XML-wrapped text, text runs. */
    static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)"),
            PART_NAME = Pattern.compile("(?<![a-z])name=\"([^\"]*)\""), PART_FILE = Pattern.compile("filename=\"([^\"]*)\""),
            WRAPPED = Pattern.compile("(?s)^\\s*(<\\?xml[^>]*\\?>)?\\s*<(\\w+)[^>]*>(.*)</\\2>\\s*$"),
            RUN = Pattern.compile("[\\x20-\\x7e]{4,}");

    private final HttpServer http;
    private final ExecutorService exec = Executors.newCachedThreadPool();
    private final Path data;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> pending2fa = new HashMap<>(), deviceCodes = new HashMap<>(), shareKeys = new HashMap<>();
    private final Map<String, List<String>> favs = new HashMap<>(), recent = new HashMap<>();
    private final Map<String, LinkedHashSet<String>> terms = new HashMap<>();
    private final Map<String, Map<String, Map<String, String>>> meta = new HashMap<>();
    private final Map<String, List<Comment>> comments = new HashMap<>();
    private final List<Act> acts = new ArrayList<>();
    private final Map<String, Share> shares = new LinkedHashMap<>();
    private final Map<String, Search> searches = new HashMap<>();
    private final Map<String, Integer> copying = new HashMap<>();
    private int seq = 1;

    record User(String name, String password, String email, String code, String question, String answer) {}
    record Attr(String id, String name, String desc, String type, String enums) {}
    record MSet(String id, String name, String desc, int type, List<Attr> attrs) {}
    record Act(String path, String who, int code, long ts) {}
    record Comment(String id, String who, String text, long ts) {}
    /** A path the request may use: the path as the app wrote it, the owner's real path, write right, public share. */
    record Loc(String vp, String real, boolean write, Share pub) {}
    record Part(String filename, byte[] body) {}

    static final class Session {
        final String user;
        boolean ok;
        Session(String user, boolean ok) { this.user = user; this.ok = ok; }
    }

    static final class Share {
        String id, owner, location, name, validity = "", password = "";
        long sizeLimit;
        int maxDl, hideNotif, pa = 1, pu, pv, puo, downloads;
        /** user id or group id -> {download, write, share, sync} */
        final Map<String, boolean[]> users = new LinkedHashMap<>(), groups = new LinkedHashMap<>();
        boolean isPublic() { return pa + pu + pv + puo > 0; }
    }

    static final class Search {
        final String id;
        final CountDownLatch done = new CountDownLatch(1);
        final List<String[]> hits = new ArrayList<>();  // {vpath, real, highlight, write}
        long completed;
        Search(String id) { this.id = id; }
    }

    static final class Req {
        HttpExchange ex;
        String ep, host;
        final Map<String, String> p = new HashMap<>();
        final Map<String, Part> parts = new HashMap<>();
        final List<String[]> cookies = new ArrayList<>();
        final List<String> setCookies = new ArrayList<>();
        Session s;
        String p(String k) { return p.getOrDefault(k, ""); }
        String user() { return s != null && s.ok ? s.user : null; }
        String base() { return "http://" + host; }
    }

    /** Builds an XML answer; text is escaped. */
    static final class X {
        final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        X o(String n) { b.append('<').append(n).append('>'); return this; }
        X c(String n) { b.append("</").append(n).append('>'); return this; }
        X e(String n, Object v) { return o(n).t(v).c(n); }
        X t(Object v) {
            String s = v == null ? "" : v.toString();
            b.append(s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            return this;
        }
        @Override public String toString() { return b.toString(); }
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
        http.setExecutor(exec);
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
        exec.shutdownNow();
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
            "core/getfsthumbimage", "core/getfsslideimage", "core/docconvert", "upload");

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        try {
            parse(r);
            if (r.ep.equals("core/dosearch") && r.user() != null) {
                doSearch(r);
                return;
            }
            synchronized (this) {
                if (!OPEN.contains(r.ep) && !r.ep.startsWith("url/") && r.user() == null) authFail(r);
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

    private void route(Req r) throws Exception {
        switch (r.ep) {
            case "core/loginguest", "core/loginprofile" -> login(r);
            case "core/2falogin" -> twoFactor(r);
            case "core/authenticateprofile" -> answerQuestion(r);
            case "core/registerclientforrmc" -> {
                if (r.user() != null && r.user().equals(cookie(r, SSO_USER)) && r.user().equals(r.p("userid")))
                    cmd(r, "registerclientforrmc", 1, "");
                else authFail(r);
            }
            case "core/getsystemstatus" -> systemStatus(r);
            case "core/resetpassword" -> resetPassword(r);
            case "core/requestdeviceaccess" -> requestDeviceAccess(r);
            case "auth/samlsso.php" -> sso(r);
            case "core/getcustomimage" -> sendFile(r, data.resolve("customimage.png"));
            case "core/getprofileimage" -> sendFile(r, avatar(r.p("username")));
            case "core/getrmccommands" -> rmcCommands(r);
            case "core/ackrmccommands" -> rmcAck(r);
            case "core/getfilelist" -> fileList(r);
            case "core/getfavoritesinnamedlist" -> favList(r, r.p("name").toLowerCase());
            case "core/getfavoritesinlist" -> favList(r, r.p("id"));
            case "core/getallfavoritelists" -> xml(r, new X().o("favoritelists").o("meta").e("total", 1).c("meta")
                    .o("favoritelist").e("id", "default").e("name", "Favorites").e("count", list(favs, r.user()).size())
                    .c("favoritelist").c("favoritelists").toString());
            case "core/setfavorite" -> setFavorite(r, true);
            case "core/unsetfavorite" -> setFavorite(r, false);
            case "core/removefavoritelist" -> {
                boolean ok = r.p("id").equals("default");
                if (ok) list(favs, r.user()).clear();
                cmd(r, "removefavoritelist", ok ? 1 : 0, ok ? "" : "No such list");
            }
            case "core/fileinfo" -> fileInfo(r);
            case "core/fileexists", "app/explorer/fileexists" -> {
                Loc l = loc(r, r.p("file"));
                cmd(r, "fileexists", 1, l != null && Files.exists(file(l.real())) ? "1" : "0");
            }
            case "app/explorer/createfolder" -> createFolder(r);
            case "app/explorer/renameormove" -> renameOrMove(r);
            case "app/explorer/copyfile" -> copyFile(r);
            case "app/explorer/copyfilestatus" -> cmd(r, "copyfilestatus", copying.getOrDefault(r.user(), 0) > 0 ? 1 : 0, "");
            case "app/explorer/deletefile" -> deleteFile(r);
            case "core/downloadfile" -> download(r);
            case "upload" -> upload(r);
            case "core/getfsthumbimage" -> image(r, 600, 600);
            case "core/getfsslideimage" -> image(r, 3840, 2160);
            case "core/docconvert" -> docConvert(r);
            case "core/getauthurl" -> send(r, 200, "text/plain; charset=utf-8", ("authtoken=" + alias(r)).getBytes(UTF_8));
            case "core/getwopiediturl" -> wopiUrl(r);
            case "core/getdiskusagedetails" -> diskUsage(r);
            case "core/getaccessdetailsforpath" -> accessDetails(r);
            case "core/getsharedlink" -> sharedLink(r);
            case "app/indexer/getindexeddata" -> indexedAudio(r);
            case "core/searchtermsearch" -> {
                X x = new X().o("searchterms");
                for (String t : terms.getOrDefault(r.user(), new LinkedHashSet<>()))
                    if (t.toLowerCase().contains(r.p("searchterm").toLowerCase())) x.o("searchterm").e("term", t).c("searchterm");
                xml(r, x.c("searchterms").toString());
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
            case "core/getactivitystream" -> activity(r);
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
                cmd(r, "getsharepassword", sh == null ? 0 : 1, sh == null ? "No such share" : sh.password);
            }
            case "core/getrandompassword" -> cmd(r, "getrandompassword", 1, token().substring(0, 12));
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
                X x = new X().o("groups");
                for (String g : groups().keySet()) x.o("group").e("groupid", g).e("groupname", g).c("group");
                xml(r, x.c("groups").toString());
            }
            case "core/getemailtemplate" -> emailTemplate(r);
            case "core/getemailsubject" -> xml(r, new X().o("emailsubject").o("subject").e("value",
                    r.p("param").equals("CUSTOMIZATION_EMAIL_SUBJECT_addnewusertoshare") ? r.user() + " has shared a file with you" : "")
                    .c("subject").c("emailsubject").toString());
            case "core/sendemail" -> {
                mail(r.p("from"), r.p("replyto"), r.p("toemailid"), r.p("subject"), r.p("message"));
                Share sh = shares.get(r.p("publicshare"));
                if (sh != null) act(sh.location, r.user(), 14);
                cmd(r, "sendemail", 1, "");
            }
            case "core/loginprotectedshare" -> loginProtectedShare(r);
            case "browse" -> {
                Loc l = loc(r, r.p("path"));
                if (l == null) send(r, 404, "text/html", "<html><body>Not found</body></html>".getBytes(UTF_8));
                else htmlList(r, leaf(l.vp()), l.vp(), l.real(), d -> "/browse?path=" + enc(d));
            }
            default -> {
                if (r.ep.startsWith("url/")) sharePage(r, r.ep.substring(4));
                else send(r, 404, "text/plain", ("No such endpoint: " + r.ep).getBytes(UTF_8));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------- request / answer

    private void parse(Req r) throws IOException {
        HttpExchange ex = r.ex;
        r.ep = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        r.host = ex.getRequestHeaders().getFirst("Host");
        if (r.host == null) r.host = "127.0.0.1:" + port();
        form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = BOUNDARY.matcher(type);
        if (type.startsWith("multipart/") && m.find()) multipart(body, m.group(1), r);
        else if (body.length > 0) form(new String(body, UTF_8), r.p);
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                int i = c.indexOf('=');
                if (i > 0) r.cookies.add(new String[]{c.substring(0, i).trim(), c.substring(i + 1).trim()});
            }
        for (String[] c : r.cookies)
            if ((c[0].equals(SID) || c[0].equals(SSO_HASH)) && sessions.containsKey(c[1])) r.s = sessions.get(c[1]);
        if (r.s == null && !r.p("authtoken").isEmpty()) r.s = sessions.get(r.p("authtoken"));
    }

    static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) into.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            else if (!kv.isEmpty()) into.put(dec(kv), "");
        }
    }

    static void multipart(byte[] b, String boundary, Req r) {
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
                else r.p.put(name.group(1), unxml(new String(body, UTF_8)));
            }
            i = next + 2;
        }
    }

    /** A text part that a converter wrapped in an XML element arrives as its text. */
    static String unxml(String v) {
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

    static String cookie(Req r, String name) {
        for (String[] c : r.cookies) if (c[0].equals(name)) return c[1];
        return "";
    }

    private void send(Req r, int code, String type, byte[] body) throws IOException {
        var h = r.ex.getResponseHeaders();
        h.set("Content-Type", type);
        for (String c : r.setCookies) h.add("Set-Cookie", c);
        r.ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) r.ex.getResponseBody().write(body);
    }

    private void xml(Req r, String s) {
        try {
            send(r, 200, "text/xml; charset=utf-8", s.getBytes(UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String envelope(String type, int result, String message) {
        return new X().o("commands").o("command").e("type", type).e("result", result).e("message", message)
                .c("command").c("commands").toString();
    }

    private void cmd(Req r, String type, int result, String message) { xml(r, envelope(type, result, message)); }

    /** Endpoints that answer with a file or an image; a failed sign-in gets 401 there. */
    static final Set<String> RAW = Set.of("core/downloadfile", "core/getfsthumbimage", "core/getfsslideimage", "core/docconvert", "upload");

    /** The answer to a request whose session is missing or not signed in; files and images get it with 401. */
    private void authFail(Req r) throws IOException {
        send(r, RAW.contains(r.ep) ? 401 : 200, "text/xml; charset=utf-8",
                envelope("AuthenticationFailed", 0, "Authentication failed").getBytes(UTF_8));
    }

    private void sendFile(Req r, Path f) throws IOException {
        if (f == null || !Files.isRegularFile(f)) {
            send(r, 404, "text/plain", "Not found".getBytes(UTF_8));
            return;
        }
        String type = Files.probeContentType(f);
        r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''" + enc(f.getFileName().toString()));
        send(r, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
    }

    // ---------------------------------------------------------------------------------------------- helpers

    static String dec(String s) { return URLDecoder.decode(s, UTF_8); }

    static String enc(String s) { return URLEncoder.encode(s, UTF_8).replace("+", "%20"); }

    static String token() {
        byte[] b = new byte[16];
        RND.nextBytes(b);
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
    static String norm(String p) {
        if (p == null) return "";
        if (p.regionMatches(true, 0, "%2F", 0, 3)) p = dec(p);
        String s = ("/" + p.replace('\\', '/')).replaceAll("/+", "/");
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    static String leaf(String p) { return p.substring(p.lastIndexOf('/') + 1); }

    static String parent(String p) { return p.substring(0, Math.max(p.lastIndexOf('/'), 0)); }

    static boolean under(String p, String root) { return p.equals(root) || p.startsWith(root + "/"); }

    static String ext(String name) {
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

    static int num(String s, int def) {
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
    private void act(String real, String who, int code) {
        acts.add(new Act(real, who == null ? "guest" : who, code, Instant.now().getEpochSecond()));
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
    private boolean[] perms(Share sh, String user) throws IOException {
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
    private Loc loc(Req r, String path) throws IOException {
        String vp = norm(path);
        if (vp.isEmpty() || Arrays.asList(vp.split("/")).contains("..")) return null;
        String u = r.user();
        String[] s = vp.split("/");
        if (u != null) {
            if (s[1].equals(u) || s[1].equals(TEAM)) return new Loc(vp, vp, true, null);
            if (s[1].equals("SHARED") && s.length >= 3 && s[2].equals(TEAM)) return new Loc(vp, "/" + TEAM + tail(s, 3), true, null);
            Share sh = s[1].equals("SHARED") && s.length >= 4 ? sharedItem(u, s[2], s[3]) : null;
            if (sh != null) return new Loc(vp, sh.location + tail(s, 4), perms(sh, u)[1], null);
        }
        for (Share sh : shares.values())
            if (sh.isPublic() && !expired(sh) && under(vp, sh.location) && (sh.password.isEmpty() || unlocked(r, sh)))
                return new Loc(vp, vp, sh.pu == 1 || sh.puo == 1, sh);
        return null;
    }

    /** Whether the user may download what is at vp: not inside a share given to the user without the download right. */
    private boolean downloadable(Req r, String vp) throws IOException {
        String[] s = norm(vp).split("/");
        if (r.user() == null || s.length < 4 || !s[1].equals("SHARED") || s[2].equals(TEAM)) return true;
        Share sh = sharedItem(r.user(), s[2], s[3]);
        return sh == null || perms(sh, r.user())[0];
    }

    /** The share "/SHARED/<owner>/<item>" names for the user: owner's share of that leaf that gives the user rights; or null. */
    private Share sharedItem(String u, String owner, String item) throws IOException {
        for (Share sh : shares.values())
            if (sh.owner.equals(owner) && leaf(sh.location).equals(item) && perms(sh, u) != null) return sh;
        return null;
    }

    static String tail(String[] s, int from) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < s.length; i++) b.append('/').append(s[i]);
        return b.toString();
    }

    private boolean unlocked(Req r, Share sh) {
        for (String[] c : r.cookies) if (sh.id.equals(shareKeys.get(c[1]))) return true;
        return false;
    }

    /** Moves every piece of state kept for a path (and what is under it) to a new path. */
    private void moveState(String from, String to) {
        for (Map<String, ?> m : List.of(meta, comments))
            for (String k : new ArrayList<>(m.keySet()))
                if (under(k, from)) {
                    @SuppressWarnings("unchecked") Map<String, Object> mm = (Map<String, Object>) m;
                    mm.put(to + k.substring(from.length()), mm.remove(k));
                }
        acts.replaceAll(a -> under(a.path(), from) ? new Act(to + a.path().substring(from.length()), a.who(), a.code(), a.ts()) : a);
        for (Share sh : shares.values()) if (under(sh.location, from)) sh.location = to + sh.location.substring(from.length());
        for (Map<String, List<String>> m : List.of(favs, recent))
            for (List<String> l : m.values()) l.replaceAll(p -> under(p, from) ? to + p.substring(from.length()) : p);
    }

    private void dropState(String real) {
        meta.keySet().removeIf(k -> under(k, real));
        comments.keySet().removeIf(k -> under(k, real));
        shares.values().removeIf(sh -> under(sh.location, real));
    }

    // ---------------------------------------------------------------------------------------------- sign-in

    /** Starts a session for the user and makes sure the user's folder exists; returns its token. */
    private String session(String user, boolean ok) throws IOException {
        String t = token();
        sessions.put(t, new Session(user, ok));
        Files.createDirectories(file("/" + user));
        return t;
    }

    private void newSession(Req r, String user, boolean ok) throws IOException {
        String t = session(user, ok);
        r.s = sessions.get(t);
        r.setCookies.add(SID + "=" + t + "; path=/");
    }

    /** A second token for the request's session, for links opened outside the app. */
    private String alias(Req r) {
        String t = token();
        sessions.put(t, r.s);
        return t;
    }

    private void login(Req r) throws Exception {
        User u = user(r.p("userid"));
        String dsc = r.p("dsc");
        if (u == null || (dsc.isEmpty() ? !u.password().equals(r.p("password")) : !u.name().equals(deviceCodes.get(dsc)))) {
            cmd(r, "login", 0, dsc.isEmpty() ? "Invalid username or password" : "Invalid device code");
        } else if (dsc.isEmpty() && !u.code().isEmpty()) {
            String t = token();
            pending2fa.put(t, u.name());
            cmd(r, "login", 3, t);
        } else if (dsc.isEmpty() && !u.question().isEmpty()) {
            newSession(r, u.name(), false);
            cmd(r, "login", 2, u.question());
        } else {
            newSession(r, u.name(), true);
            cmd(r, "login", 1, "");
        }
    }

    private void twoFactor(Req r) throws Exception {
        String name = pending2fa.get(r.p("token"));
        User u = name == null ? null : user(name);
        boolean ok = u != null && (u.name().equals(r.p("userid")) || u.email().equalsIgnoreCase(r.p("userid")))
                && u.code().equals(r.p("code").trim());
        if (ok) {
            pending2fa.remove(r.p("token"));
            newSession(r, u.name(), true);
        }
        cmd(r, "2falogin", ok ? 1 : 0, ok ? "" : "Incorrect code");
    }

    private void answerQuestion(Req r) throws Exception {
        User u = r.s == null ? null : user(r.s.user);
        boolean ok = u != null && sha1(u.password()).equalsIgnoreCase(r.p("password"))
                && u.question().equals(r.p("secretqn")) && u.answer().equals(r.p("secretans"));
        if (ok) r.s.ok = true;
        cmd(r, "authenticateprofile", ok ? 1 : 0, ok ? "" : "Incorrect answer");
    }

    private void systemStatus(Req r) throws IOException {
        X x = new X().o("systemstatus").o("status").e("OS", "LINUX").e("appversion", "1.0").e("needsupdate", 0);
        String u = r.user();
        if (u != null) {
            User user = user(u);
            x.e("displayname", u).e("email", user == null ? "" : user.email()).e("mediasync", 1)
                    .e("mediasyncstorepath", "/" + u + "/MediaSync").e("rmclevel", 1);
        }
        x.e("teamfoldername", "Team Folders").e("teamfolderaccount", TEAM).e("networkfoldername", "Network Shares");
        xml(r, x.c("status").c("systemstatus").toString());
    }

    private void resetPassword(Req r) throws IOException {
        User u = user(r.p("profile"));
        if (u == null || u.email().isEmpty()) {
            cmd(r, "resetpassword", 0, u == null ? "No such account" : "The account has no e-mail address");
            return;
        }
        mail("server", "", u.email(), "Password reset", "A password reset was asked for account " + u.name()
                + ". Reset key: " + token());
        cmd(r, "resetpassword", 1, "A password reset mail was sent");
    }

    private void requestDeviceAccess(Req r) throws IOException {
        User u = user(r.p("userid"));
        if (u == null) {
            cmd(r, "requestdeviceaccess", 0, "Unknown account");
            return;
        }
        String code = String.format("%08d", RND.nextInt(100_000_000));
        deviceCodes.put(code, u.name());
        mail("server", "", u.email().isEmpty() ? u.name() : u.email(), "Device access code",
                "Device " + r.p("remote_client_disp_name") + " asked for access to account " + u.name() + ". Code: " + code);
        cmd(r, "requestdeviceaccess", 1, "A device code was sent");
    }

    private void sso(Req r) throws IOException {
        String err = "";
        if (r.ex.getRequestMethod().equals("POST")) {
            User u = user(r.p("username"));
            if (u != null && u.password().equals(r.p("password"))) {
                String t = session(u.name(), true);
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

    private Path rmcFile(Req r) { return data.resolve("rmc").resolve(r.user() + ".txt"); }

    private void rmcCommands(Req r) throws IOException {
        X x = new X().o("rmc_commands");
        Path f = rmcFile(r);
        List<String> lines = Files.exists(f) ? Files.readAllLines(f) : List.of();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).isBlank() || lines.get(i).startsWith("#")) continue;
            String[] a = Arrays.copyOf(lines.get(i).trim().split(":", 3), 3);
            x.o("rmc_command").e("rid", i + 1).e("remote_command_id", a[0]).e("message", a[1]).e("payload", a[2]).c("rmc_command");
        }
        xml(r, x.c("rmc_commands").toString());
    }

    private void rmcAck(Req r) throws IOException {
        Path f = rmcFile(r);
        if (Files.exists(f)) {
            List<String> lines = new ArrayList<>(Files.readAllLines(f));
            for (String rid : r.p("command_rids").split("#")) {
                int i = num(rid, 0) - 1;
                if (i >= 0 && i < lines.size()) lines.set(i, "");
            }
            Files.write(f, lines);
        }
        cmd(r, "ackrmccommands", 1, "");
    }

    // ---------------------------------------------------------------------------------------------- listing

    private void entry(X x, Req r, String vp, String real, boolean write, String highlight) throws IOException {
        Path f = file(real);
        boolean dir = Files.isDirectory(f);
        long size = dir ? 0 : Files.size(f), mt = Files.getLastModifiedTime(f).toMillis() / 1000;
        String name = leaf(vp), color = meta.getOrDefault(real, Map.of()).getOrDefault("1", Map.of()).get("11");
        x.o("entry").e("path", vp).e("dirpath", parent(vp) + "/").e("name", name).e("ext", dir ? "" : ext(name))
                .e("fullsize", size).e("size", dir ? "" : human(size)).e("modified", STAMP.format(Instant.ofEpochSecond(mt)))
                .e("modifiedepoch", mt).e("type", dir ? "dir" : "file").e("isroot", 0)
                .e("isshared", isShared(real) ? "1" : "")
                .e("canupload", write ? 1 : 0).e("candownload", downloadable(r, vp) ? 1 : 0)
                .e("favoritelistid", r.user() != null && list(favs, r.user()).contains(vp) ? "default" : "0")
                .e("commented", comments.getOrDefault(real, List.of()).size());
        if (color != null && !color.isEmpty()) x.e("colortag", color);
        if (highlight != null) x.e("highlight", highlight);
        x.c("entry");
    }

    private boolean isShared(String real) { return shares.values().stream().anyMatch(s -> s.location.equals(real)); }

    private static void virtualEntry(X x, String vp, String name, boolean write) {
        x.o("entry").e("path", vp).e("dirpath", parent(vp) + "/").e("name", name).e("ext", "").e("fullsize", 0).e("size", "")
                .e("modified", "").e("modifiedepoch", 0).e("type", "dir").e("isroot", 1).e("isshared", "")
                .e("canupload", write ? 1 : 0).e("candownload", 1).e("favoritelistid", "0").e("commented", 0).c("entry");
    }

    private static X listHead(String root, int result, String message, int total, boolean isRoot, int dl, int ul) {
        return new X().o(root).o("meta").e("result", result).e("message", message).e("total", total)
                .e("isroot", isRoot ? 1 : 0).e("downloadenabled", dl).e("uploadenabled", ul).c("meta");
    }

    /** Owners who share something with the user, each with the items shared: owner -> [share]. */
    private Map<String, List<Share>> sharedWith(String user) throws IOException {
        Map<String, List<Share>> out = new LinkedHashMap<>();
        for (Share sh : shares.values())
            if (!sh.owner.equals(user) && perms(sh, user) != null && Files.exists(file(sh.location)))
                out.computeIfAbsent(sh.owner, k -> new ArrayList<>()).add(sh);
        return out;
    }

    private void fileList(Req r) throws IOException {
        String vp = norm(r.p("path")), u = r.user();
        String[] s = vp.split("/");
        int start = Math.max(num(r.p("start"), 0), 0), limit = num(r.p("limit"), Integer.MAX_VALUE);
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
                    rows.add(new String[]{vp + "/" + leaf(sh.location), sh.location, null, perms(sh, u)[1] ? "1" : "0"});
            }
        } else {
            Loc l = loc(r, vp);
            if (l == null) {
                if (u == null) authFail(r);
                else xml(r, listHead("entries", 0, "You have no access to " + vp, 0, false, 0, 0).c("entries").toString());
                return;
            }
            Path dir = file(l.real());
            if (!Files.isDirectory(dir)) {
                xml(r, listHead("entries", 0, "Folder not found: " + vp, 0, false, 0, 0).c("entries").toString());
                return;
            }
            if (l.pub() != null) dl = l.pub().puo == 1 || l.pub().pv == 1 ? 0 : 1;
            ul = l.write() ? 1 : 0;
            if (l.pub() == null || l.pub().puo == 0)
                try (Stream<Path> st = Files.list(dir)) {
                    for (Path c : st.sorted(Comparator.comparing((Path p) -> !Files.isDirectory(p))
                            .thenComparing(p -> p.getFileName().toString().toLowerCase())).toList()) {
                        String n = c.getFileName().toString();
                        rows.add(new String[]{vp + "/" + n, l.real() + "/" + n, null, l.write() ? "1" : "0"});
                    }
                }
        }
        X x = listHead("entries", 1, "", rows.size(), root, dl, ul);
        for (String[] row : rows.subList(Math.min(start, rows.size()), (int) Math.min(rows.size(), (long) start + limit))) {
            if (row[1] == null) virtualEntry(x, row[0], row[2], row[3].equals("1"));
            else entry(x, r, row[0], row[1], row[3].equals("1"), null);
        }
        xml(r, x.c("entries").toString());
    }

    private void favList(Req r, String name) throws IOException {
        List<String> l = name.equals("recent") ? list(recent, r.user()) : name.equals("default") ? list(favs, r.user()) : null;
        if (l == null) {
            xml(r, listHead("entries", 0, "No such list", 0, false, 1, 1).c("entries").toString());
            return;
        }
        List<Loc> found = new ArrayList<>();
        for (String vp : l) {
            Loc loc = loc(r, vp);
            if (loc != null && Files.exists(file(loc.real()))) found.add(loc);
        }
        X x = listHead("entries", 1, "", found.size(), false, 1, 1);
        for (Loc loc : found) entry(x, r, loc.vp(), loc.real(), loc.write(), null);
        xml(r, x.c("entries").toString());
    }

    private void setFavorite(Req r, boolean on) throws IOException {
        Loc l = loc(r, r.p("name"));
        List<String> f = list(favs, r.user());
        if (l == null || !Files.exists(file(l.real()))) {
            cmd(r, on ? "setfavorite" : "unsetfavorite", 0, "File not found");
        } else if (on) {
            if (!f.contains(l.vp())) f.add(l.vp());
            cmd(r, "setfavorite", 1, "");
        } else {
            boolean was = f.remove(l.vp());
            cmd(r, "unsetfavorite", was ? 1 : 0, was ? "" : "Not a favorite");
        }
    }

    private void fileInfo(Req r) throws IOException {
        Loc l = loc(r, r.p("file"));
        if (l == null && r.user() == null) authFail(r);
        else if (l == null || !Files.exists(file(l.real())))
            send(r, 404, "text/xml", new X().o("entries").c("entries").toString().getBytes(UTF_8));
        else {
            X x = new X().o("entries");
            entry(x, r, l.vp(), l.real(), l.write(), null);
            xml(r, x.c("entries").toString());
        }
    }

    private void indexedAudio(Req r) throws IOException {
        List<Path> found = new ArrayList<>();
        Path home = file("/" + r.user());
        try (Stream<Path> st = Files.walk(home)) {
            st.filter(p -> Files.isRegularFile(p) && Set.of("mp3", "m4a", "aac", "ogg", "wav", "flac").contains(ext(p.toString())))
                    .forEach(found::add);
        }
        Comparator<Path> byDate = Comparator.comparingLong(p -> p.toFile().lastModified());
        found.sort(r.p("sort").equals("asc") ? byDate : byDate.reversed());
        int start = Math.max(num(r.p("start"), 1), 1) - 1, count = num(r.p("count"), 100);
        X x = listHead("entries", 1, "", found.size(), false, 1, 1);
        for (Path p : found.subList(Math.min(start, found.size()), Math.min(found.size(), start + count))) {
            String vp = "/" + r.user() + "/" + home.relativize(p).toString().replace('\\', '/');
            entry(x, r, vp, vp, true, null);
        }
        xml(r, x.c("entries").toString());
    }

    // ---------------------------------------------------------------------------------------------- file operations

    static boolean badName(String n) { return n.isBlank() || n.contains("/") || n.contains("\\") || n.equals(".") || n.equals(".."); }

    private void createFolder(Req r) throws IOException {
        Loc l = loc(r, r.p("path"));
        String name = r.p("name").trim();
        if (l == null || !l.write() || !Files.isDirectory(file(l.real()))) cmd(r, "createfolder", 0, "You cannot create a folder here");
        else if (badName(name)) cmd(r, "createfolder", 0, "Invalid folder name");
        else if (Files.exists(file(l.real() + "/" + name))) cmd(r, "createfolder", 0, "A file or folder named " + name + " already exists");
        else {
            Files.createDirectory(file(l.real() + "/" + name));
            act(l.real() + "/" + name, r.user(), 2);
            cmd(r, "createfolder", 1, "");
        }
    }

    private void renameOrMove(Req r) throws IOException {
        Loc from = loc(r, r.p("fromname")), to = loc(r, r.p("toname"));
        if (from == null || to == null || !from.write() || !to.write() || !Files.exists(file(from.real())))
            cmd(r, "renameormove", 0, "Cannot rename " + r.p("fromname"));
        else if (badName(leaf(to.real())) || !Files.isDirectory(file(parent(to.real()))) || Files.exists(file(to.real()))
                || under(to.real(), from.real()))
            cmd(r, "renameormove", 0, "Cannot use the name " + r.p("toname"));
        else {
            Files.move(file(from.real()), file(to.real()));
            moveState(from.real(), to.real());
            if (!from.vp().equals(from.real())) moveState(from.vp(), to.vp());
            act(to.real(), r.user(), 10);
            cmd(r, "renameormove", 1, "");
        }
    }

    private void copyFile(Req r) throws IOException {
        Loc src = loc(r, r.p("path") + "/" + r.p("name")), dst = loc(r, r.p("copyto") + "/" + r.p("name"));
        if (src == null || dst == null || !dst.write() || !Files.exists(file(src.real())) || Files.exists(file(dst.real()))
                || !Files.isDirectory(file(parent(dst.real()))) || under(dst.real(), src.real())) {
            cmd(r, "copyfile", 0, "Cannot copy " + r.p("name"));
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
        act(dst.real(), r.user(), 1);
        cmd(r, "copyfile", 1, "");
    }

    private void deleteFile(Req r) throws IOException {
        Loc l = loc(r, r.p("path") + "/" + r.p("name"));
        if (l == null || !l.write() || !Files.exists(file(l.real())) || l.real().split("/").length < 3) {
            cmd(r, "deletefile", 0, "Cannot delete " + r.p("name"));
            return;
        }
        try (Stream<Path> st = Files.walk(file(l.real()))) {
            for (Path p : st.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
        dropState(l.real());
        act(l.real(), r.user(), 3);
        cmd(r, "deletefile", 1, "");
    }

    private void download(Req r) throws IOException {
        Loc l = loc(r, r.p("filepath"));
        if (l == null && r.user() == null) authFail(r);
        else if (l == null || !Files.isRegularFile(file(l.real()))) send(r, 404, "text/plain", "File not found".getBytes(UTF_8));
        else if (!downloadable(r, l.vp()) || l.pub() != null && (l.pub().puo == 1 || (l.pub().maxDl > 0 && l.pub().downloads >= l.pub().maxDl)))
            send(r, 403, "text/plain", "Downloads are not allowed".getBytes(UTF_8));
        else {
            if (l.pub() != null) l.pub().downloads++;
            if (r.user() != null) touch(r.user(), l.vp());
            act(l.real(), r.user(), 6);
            sendFile(r, file(l.real()));
        }
    }

    /** Chunked upload: each chunk is taken only at the offset the partial file has reached; complete=1 puts it in place. */
    private void upload(Req r) throws Exception {
        Loc l = loc(r, r.p("path"));
        Part part = r.parts.values().stream().findFirst().orElse(null);
        if (l == null && r.user() == null) {
            authFail(r);
            return;
        }
        if (l == null || !l.write() || !Files.isDirectory(file(l.real())) || part == null) {
            send(r, 403, "text/plain", "Upload refused".getBytes(UTF_8));
            return;
        }
        String name = leaf(part.filename().replace('\\', '/'));
        if (badName(name)) {
            send(r, 400, "text/plain", "Invalid file name".getBytes(UTF_8));
            return;
        }
        String real = l.real() + "/" + name;
        Path partial = data.resolve("tmp").resolve(sha1(r.user() + "|" + real) + ".part");
        long offset = Long.parseLong(r.p("offset").isEmpty() ? "0" : r.p("offset"));
        long have = Files.exists(partial) ? Files.size(partial) : 0;
        if (offset != 0 && offset != have) {
            send(r, 409, "text/plain", ("Wrong offset " + offset + ", expected " + have).getBytes(UTF_8));
            return;
        }
        if (offset == 0) Files.write(partial, part.body());
        else Files.write(partial, part.body(), StandardOpenOption.APPEND);
        if (r.p("complete").equals("1")) {
            boolean existed = Files.exists(file(real));
            Files.move(partial, file(real), StandardCopyOption.REPLACE_EXISTING);
            act(real, r.user(), existed ? 5 : 1);
            if (r.user() != null) touch(r.user(), l.vp() + "/" + name);
        }
        send(r, 200, "text/plain", "OK".getBytes(UTF_8));
    }

    private void image(Req r, int w, int h) throws IOException {
        Loc l = loc(r, r.p("name"));
        if (l == null && r.user() == null) {
            authFail(r);
            return;
        }
        BufferedImage img = l == null || !Files.isRegularFile(file(l.real())) ? null : ImageIO.read(file(l.real()).toFile());
        if (img == null) {
            send(r, 404, "text/plain", "No image".getBytes(UTF_8));
            return;
        }
        double k = Math.min(1, Math.min(num(r.p("width"), w) / (double) img.getWidth(),
                num(r.p("height"), h) / (double) img.getHeight()));
        int tw = Math.max(1, (int) (img.getWidth() * k)), th = Math.max(1, (int) (img.getHeight() * k));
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
    private void docConvert(Req r) throws IOException {
        Loc l = loc(r, r.p("name"));
        if (l == null && r.user() == null) {
            authFail(r);
            return;
        }
        if (l == null || !Files.isRegularFile(file(l.real()))) {
            send(r, 404, "text/plain", "File not found".getBytes(UTF_8));
            return;
        }
        byte[] b = Files.readAllBytes(file(l.real()));
        act(l.real(), r.user(), 13);
        if (ext(l.real()).equals("pdf")) {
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
        List<String> o = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(4 + 2 * i).append(" 0 R ");
        o.add("<< /Type /Catalog /Pages 2 0 R >>");
        o.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        o.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < n; i++) {
            StringBuilder s = new StringBuilder("BT /F1 10 Tf 12 TL 40 800 Td\n");
            for (String l : lines.subList(Math.min(i * per, lines.size()), Math.min(lines.size(), (i + 1) * per)))
                s.append('(').append(l.replaceAll("[^\\x20-\\x7e\\xa0-\\xff]", "?").replace("\\", "\\\\")
                        .replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            s.append("ET");
            o.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            o.add("<< /Length " + s.length() + " >>\nstream\n" + s + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] off = new int[o.size()];
        for (int i = 0; i < o.size(); i++) {
            off[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(o.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(o.size() + 1).append("\n0000000000 65535 f \n");
        for (int v : off) out.append(String.format("%010d 00000 n \n", v));
        out.append("trailer\n<< /Size ").append(o.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(ISO_8859_1);
    }

    private void wopiUrl(Req r) throws IOException {
        Loc l = loc(r, r.p("path"));
        if (l == null || !Files.isRegularFile(file(l.real()))) {
            cmd(r, "getwopiediturl", 0, "File not found");
            return;
        }
        cmd(r, "getwopiediturl", 1, r.base() + "/core/downloadfile?redirect=1&filepath=" + enc(l.vp()) + "&filename="
                + enc(leaf(l.vp())) + "&authtoken=" + alias(r));
    }

    private void diskUsage(Req r) throws IOException {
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
        xml(r, new X().o("diskusage").o("usage").e("totalfiles", n[0]).e("totalfolders", n[1]).e("usage", human(n[2]))
                .e("limit", "Unlimited").c("usage").c("diskusage").toString());
    }

    private void accessDetails(Req r) throws IOException {
        Loc l = loc(r, r.p("fullpath"));
        X x = new X().o("accessdetails").e("path", norm(r.p("fullpath"))).e("canread", l == null ? 0 : 1)
                .e("canwrite", l != null && l.write() ? 1 : 0);
        if (l != null)
            x.e("owner", l.real().split("/")[1]).e("isshared", isShared(l.real()) ? 1 : 0);
        xml(r, x.c("accessdetails").toString());
    }

    private void sharedLink(Req r) throws IOException {
        Loc l = loc(r, r.p("sharelocation"));
        if (l == null || !Files.exists(file(l.real()))) cmd(r, "getsharedlink", 0, "File not found");
        else if (Files.isDirectory(file(l.real()))) cmd(r, "getsharedlink", 1, r.base() + "/browse?path=" + enc(l.vp()));
        else cmd(r, "getsharedlink", 1, r.base() + "/core/downloadfile?redirect=1&filepath=" + enc(l.vp())
                + "&filename=" + enc(leaf(l.vp())));
    }

    // ---------------------------------------------------------------------------------------------- search

    /** Starts a search over what the user can reach (or the given folder) on the first call; later calls poll it. */
    private void doSearch(Req r) throws Exception {
        Search s;
        boolean first = false;
        String term = r.p("searchstring").trim(), key = r.user() + "\n" + norm(r.p("searchloc")) + "\n" + term;
        synchronized (this) {
            s = searches.get(key);
            if (s == null || r.p("refresh").equals("1")) {
                first = true;
                s = new Search(String.valueOf(seq++));
                searches.put(key, s);
                terms.computeIfAbsent(r.user(), k -> new LinkedHashSet<>()).add(term);
                List<Loc> roots = new ArrayList<>();
                if (!norm(r.p("searchloc")).isEmpty()) roots.add(loc(r, r.p("searchloc")));
                else {
                    roots.add(loc(r, "/" + r.user()));
                    roots.add(loc(r, "/SHARED/" + TEAM));
                    for (var e : sharedWith(r.user()).entrySet())
                        for (Share sh : e.getValue()) roots.add(loc(r, "/SHARED/" + e.getKey() + "/" + leaf(sh.location)));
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
                xml(r, new X().o("search").o("meta").e("status", "INPROGRESS").e("id", s.id).e("completedtime", 0).c("meta")
                        .c("search").toString());
                return;
            }
            searches.remove(key);
            X x = new X().o("search").o("meta").e("status", "COMPLETE").e("id", s.id).e("completedtime", s.completed).c("meta");
            for (String[] h : s.hits)
                if (Files.exists(file(h[1]))) entry(x, r, h[0], h[1], h[3].equals("1"), h[2]);
            xml(r, x.c("search").toString());
        }
    }

    /** The text around the first match of the term, with the match marked <hlt>...</hlt>; null when none. */
    static String mark(String text, String term) {
        int i = text.toLowerCase().indexOf(term), from = Math.max(0, i - 30), to = Math.min(text.length(), i + term.length() + 30);
        if (i < 0) return null;
        return (from > 0 ? "..." : "") + text.substring(from, i) + "<hlt>" + text.substring(i, i + term.length()) + "</hlt>"
                + text.substring(i + term.length(), to) + (to < text.length() ? "..." : "");
    }

    private void find(Search s, List<Loc> roots, String term) {
        try {
            for (Loc root : roots) {
                if (root == null || term.isEmpty() || !Files.isDirectory(file(root.real()))) continue;
                Path base = file(root.real());
                try (Stream<Path> st = Files.walk(base)) {
                    for (Path p : st.filter(p -> !p.equals(base)).toList()) {
                        String rel = "/" + base.relativize(p).toString().replace('\\', '/'), name = p.getFileName().toString();
                        String hl = mark(name, term);
                        if (hl == null && Files.isRegularFile(p) && Files.size(p) < 1 << 20
                                && Set.of("txt", "md", "csv", "log", "xml", "json", "html", "htm").contains(ext(name)))
                            hl = mark(new String(Files.readAllBytes(p), UTF_8).replaceAll("\\s+", " "), term);
                        if (hl != null) s.hits.add(new String[]{root.vp() + rel, root.real() + rel, hl, root.write() ? "1" : "0"});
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

    static MSet set(String id) {
        return SETS.stream().filter(s -> s.id().equals(id)).findFirst().orElse(null);
    }

    private void colorTags(Req r) {
        X x = new X().o("colortags").o("meta").e("canwrite", 1).e("setid", "1").e("attributeid", "11").c("meta");
        for (String c : COLORS.split(",")) x.o("colortag").e("value", c.split(":")[1]).c("colortag");
        xml(r, x.c("colortags").toString());
    }

    private void writeSet(X x, MSet s, Map<String, String> values, boolean write) {
        x.o("metadataset").e("id", s.id()).e("name", s.name()).e("description", s.desc()).e("settype", s.type())
                .e("write", write ? 1 : 0).e("totalattributes", values == null ? 0 : s.attrs().size());
        if (values != null)
            for (Attr a : s.attrs())
                x.o("attribute").e("id", a.id()).e("name", a.name()).e("description", a.desc()).e("value", values.getOrDefault(a.id(), ""))
                        .e("attributetype", a.type()).e("enumvalues", a.enums()).e("iseditable", write).e("setid", s.id()).c("attribute");
        x.c("metadataset");
    }

    private void availableSets(Req r) throws IOException {
        Loc l = loc(r, r.p("fullpath"));
        List<MSet> free = new ArrayList<>();
        if (l != null) for (MSet s : SETS) if (!meta.getOrDefault(l.real(), Map.of()).containsKey(s.id())) free.add(s);
        X x = new X().o("metadatasets").o("meta").e("total", free.size()).c("meta");
        for (MSet s : free) writeSet(x, s, null, l.write());
        xml(r, x.c("metadatasets").toString());
    }

    private void metadataValues(Req r) throws IOException {
        Loc l = loc(r, r.p("fullpath"));
        Map<String, Map<String, String>> m = l == null ? Map.of() : meta.getOrDefault(l.real(), Map.of());
        X x = new X().o("metadatasets").o("meta").e("total", m.size()).c("meta");
        for (var e : m.entrySet()) writeSet(x, set(e.getKey()), e.getValue(), l.write());
        xml(r, x.c("metadatasets").toString());
    }

    private Loc metaTarget(Req r, String type) throws IOException {
        Loc l = loc(r, r.p("fullpath"));
        if (l == null || !Files.exists(file(l.real()))) cmd(r, type, 0, "File not found");
        else if (!l.write()) cmd(r, type, 0, "You may not change this object");
        else if (set(r.p("setid")) == null) cmd(r, type, 0, "No such metadata set");
        else return l;
        return null;
    }

    private void addSet(Req r) throws IOException {
        Loc l = metaTarget(r, "addsettofileobject");
        if (l == null) return;
        Map<String, Map<String, String>> m = meta.computeIfAbsent(l.real(), k -> new LinkedHashMap<>());
        if (m.containsKey(r.p("setid"))) {
            cmd(r, "addsettofileobject", 0, "The set is already added");
            return;
        }
        addBlankSet(r, l, m, set(r.p("setid")));
        cmd(r, "addsettofileobject", 1, "Metadata set added");
    }

    /** Adds a set to an object with every value blank ("false" for a yes/no attribute). */
    private void addBlankSet(Req r, Loc l, Map<String, Map<String, String>> m, MSet s) {
        Map<String, String> v = new LinkedHashMap<>();
        for (Attr a : s.attrs()) v.put(a.id(), a.type().equals("4") ? "false" : "");
        m.put(s.id(), v);
        act(l.real(), r.user(), 15);
    }

    static String checkValue(Attr a, String v) {
        if (v.isEmpty()) return null;
        List<String> items = Arrays.asList(a.enums().split(","));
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

    private void saveAttributes(Req r) throws IOException {
        Loc l = metaTarget(r, "saveattributevalues");
        if (l == null) return;
        MSet s = set(r.p("setid"));
        Map<String, String> v = new LinkedHashMap<>();
        for (int i = 0; i < num(r.p("attributes_total"), 0); i++) {
            String id = r.p("attribute" + i + "_attributeid"), value = r.p("attribute" + i + "_value");
            Attr a = s.attrs().stream().filter(x -> x.id().equals(id)).findFirst().orElse(null);
            String err = a == null ? "No such attribute: " + id : checkValue(a, value);
            if (err != null) {
                cmd(r, "saveattributevalues", 0, err);
                return;
            }
            v.put(id, value);
        }
        Map<String, Map<String, String>> m = meta.computeIfAbsent(l.real(), k -> new LinkedHashMap<>());
        if (!m.containsKey(s.id())) addBlankSet(r, l, m, s);
        m.get(s.id()).putAll(v);
        act(l.real(), r.user(), 17);
        cmd(r, "saveattributevalues", 1, "Metadata saved");
    }

    private void removeSet(Req r) throws IOException {
        Loc l = metaTarget(r, "removesetfromfileobject");
        if (l == null) return;
        boolean had = meta.getOrDefault(l.real(), new HashMap<>()).remove(r.p("setid")) != null;
        if (had) act(l.real(), r.user(), 16);
        cmd(r, "removesetfromfileobject", had ? 1 : 0, had ? "Metadata set removed" : "The set is not on this object");
    }

    // ---------------------------------------------------------------------------------------------- comments, activity

    private void writeComments(Req r, List<Comment> list) {
        X x = new X().o("comments");
        for (Comment c : list)
            x.o("comment").e("id", c.id()).e("who", c.who()).e("text", enc(c.text())).e("whents", c.ts()).c("comment");
        xml(r, x.c("comments").toString());
    }

    private void comments(Req r) throws IOException {
        Loc l = loc(r, r.p("fullpath"));
        writeComments(r, l == null ? List.of() : comments.getOrDefault(l.real(), List.of()));
    }

    private void addComment(Req r) throws IOException {
        Loc l = loc(r, r.p("fullpath"));
        if (l == null || !Files.exists(file(l.real())) || r.p("text").isBlank()) {
            send(r, 400, "text/xml", new X().o("comments").c("comments").toString().getBytes(UTF_8));
            return;
        }
        Comment c = new Comment(String.valueOf(seq++), r.user(), r.p("text"), Instant.now().getEpochSecond());
        list(comments, l.real()).add(0, c);
        writeComments(r, List.of(c));
    }

    private void removeComment(Req r) throws IOException {
        Loc l = loc(r, r.p("fullpath"));
        List<Comment> list = l == null ? List.of() : comments.getOrDefault(l.real(), new ArrayList<>());
        boolean ok = list.removeIf(c -> c.id().equals(r.p("id"))
                && (c.who().equals(r.user()) || l.real().startsWith("/" + r.user() + "/")));
        cmd(r, "removecommentforitem", ok ? 1 : 0, ok ? "" : "No such comment");
    }

    private void activity(Req r) throws IOException {
        Loc l = loc(r, r.p("fullpath"));
        X x = new X().o("activities");
        if (l != null)
            for (int i = acts.size() - 1; i >= 0; i--) {
                Act a = acts.get(i);
                if (under(a.path(), l.real()))
                    x.o("activity").e("whents", a.ts()).e("who", a.who()).e("hasprofileimage", avatar(a.who()) != null ? 1 : 0)
                            .e("actioncode", a.code()).c("activity");
            }
        xml(r, x.c("activities").toString());
    }

    private void retention(Req r) throws IOException {
        Loc l = loc(r, r.p("realpath"));
        Path f = data.resolve("retention.txt");
        X x = new X().o("policies");
        if (l != null && Files.exists(f))
            for (String line : Files.readAllLines(f)) {
                String[] a = line.split(":", 4);
                if (a.length < 4 || line.startsWith("#") || !under(l.real(), norm(a[0]))) continue;
                boolean on;
                try {
                    on = !LocalDate.parse(a[3].trim()).isBefore(LocalDate.now());
                } catch (RuntimeException e) {
                    on = false;
                }
                x.o("policy").e("name", a[1]).e("description", a[2]).e("expiry_date_local", a[3].trim())
                        .e("is_effective", on ? 1 : 0).c("policy");
            }
        xml(r, x.c("policies").toString());
    }

    // ---------------------------------------------------------------------------------------------- shares

    private String shareUrl(Req r, Share sh) {
        boolean dir = Files.isDirectory(file(sh.location)), up = dir && sh.puo == 1;
        return r.base() + "/url/" + sh.id + (up ? "?mode=upload" : dir ? "?mode=public" : "?path=" + enc(sh.location))
                + (sh.password.isEmpty() ? "" : "&secure=1") + (up ? "#" + sh.location : dir ? "#expl-tabl." + sh.location : "");
    }

    private void shareList(Req r, List<Share> list) {
        X x = new X().o("shares");
        for (Share sh : list)
            x.o("share").e("shareid", sh.id).e("sharename", sh.name).e("sharelocation", sh.location).e("shareurl", shareUrl(r, sh))
                    .e("sharedobjname", leaf(sh.location)).e("validityperiod", sh.validity).e("sharesizelimit", sh.sizeLimit)
                    .e("maxdownloads", sh.maxDl).e("isnotificationhidden", sh.hideNotif).e("ispublicaccessallowed", sh.pa)
                    .e("ispublicuploadallowed", sh.pu).e("ispublicviewonlyallowed", sh.pv).e("ispublicuploadonlyallowed", sh.puo)
                    .e("ispublicsecure", sh.password.isEmpty() ? 0 : 1).e("isvalid", expired(sh) ? 0 : 1).c("share");
        xml(r, x.c("shares").toString());
    }

    private Share ownShare(Req r) {
        Share sh = shares.get(r.p("shareid"));
        return sh != null && sh.owner.equals(r.user()) ? sh : null;
    }

    /** The shares the user made of exactly this real path. */
    private List<Share> ownSharesAt(Req r, String real) {
        return shares.values().stream().filter(s -> s.location.equals(real) && s.owner.equals(r.user())).toList();
    }

    private void shareForPath(Req r) throws IOException {
        Loc l = loc(r, r.p("path"));
        shareList(r, l == null ? List.of() : ownSharesAt(r, l.real()));
    }

    private void quickShare(Req r) throws IOException {
        Loc l = loc(r, r.p("sharelocation"));
        if (l == null || !Files.exists(file(l.real())) || l.real().split("/").length < 3 || l.pub() != null) {
            shareList(r, List.of());
            return;
        }
        Share sh = ownSharesAt(r, l.real()).stream().findFirst().orElse(null);
        if (sh == null) {
            sh = new Share();
            sh.id = String.valueOf(seq++);
            sh.owner = r.user();
            sh.location = l.real();
            sh.name = leaf(l.real());
            shares.put(sh.id, sh);
            act(sh.location, r.user(), 7);
        }
        shareList(r, List.of(sh));
    }

    private void updateShare(Req r) {
        Share sh = ownShare(r);
        if (sh == null) {
            shareList(r, List.of());
            return;
        }
        if (!r.p("sharename").isBlank()) sh.name = r.p("sharename");
        sh.validity = r.p("validityPeriod");
        sh.sizeLimit = Long.parseLong(r.p("sharesizelimit").matches("\\d+") ? r.p("sharesizelimit") : "0");
        sh.maxDl = num(r.p("maxdownload"), 0);
        sh.hideNotif = num(r.p("hidenotifications"), 0);
        sh.password = r.p("sharepassword");
        shareKeys.values().removeIf(sh.id::equals);
        shareList(r, List.of(sh));
    }

    private void setPublicAccess(Req r) {
        Share sh = ownShare(r);
        if (sh == null) {
            cmd(r, "setallowpublicaccess", 0, "No such share");
            return;
        }
        sh.pa = num(r.p("allowpublicaccess"), 0);
        sh.pu = num(r.p("allowpublicupload"), 0);
        sh.pv = num(r.p("allowpublicviewonly"), 0);
        sh.puo = num(r.p("allowpublicuploadonly"), 0);
        act(sh.location, r.user(), sh.isPublic() ? 7 : 8);
        cmd(r, "setallowpublicaccess", 1, "");
    }

    private void deleteShare(Req r) {
        Share sh = ownShare(r);
        if (sh != null) {
            shares.remove(sh.id);
            act(sh.location, r.user(), 9);
        }
        cmd(r, "deleteshare", sh == null ? 0 : 1, sh == null ? "No such share" : "");
    }

    private void members(Req r, boolean groups) {
        Share sh = ownShare(r);
        X x = new X().o(groups ? "groups" : "users");
        if (sh != null)
            for (var e : (groups ? sh.groups : sh.users).entrySet()) {
                boolean[] p = e.getValue();
                x.o(groups ? "group" : "user");
                if (groups) x.e("groupid", e.getKey()).e("groupname", e.getKey());
                else x.e("name", e.getKey());
                x.e("view", true).e("download", p[0]).e("upload", p[1]).e("share", p[2]).e("sync", p[3]);
                if (!groups) x.e("manage", false).e("disallowdelete", false);
                x.c(groups ? "group" : "user");
            }
        xml(r, x.c(groups ? "groups" : "users").toString());
    }

    private void setAccess(Req r, boolean group) {
        Share sh = ownShare(r);
        boolean[] p = sh == null ? null : (group ? sh.groups : sh.users).get(r.p(group ? "groupid" : "userid"));
        if (p == null) {
            cmd(r, group ? "setgroupaccessforshare" : "setuseraccessforshare", 0, "Not on this share");
            return;
        }
        String[] k = {"download", "write", "share", "sync"};
        for (int i = 0; i < 4; i++) p[i] = Boolean.parseBoolean(r.p(k[i]));
        cmd(r, group ? "setgroupaccessforshare" : "setuseraccessforshare", 1, "");
    }

    private void addMember(Req r, boolean group) throws IOException {
        Share sh = ownShare(r);
        String id = r.p(group ? "groupid" : "userid").trim(), type = group ? "addgrouptoshare" : "addusertoshare";
        Map<String, boolean[]> m = sh == null ? null : group ? sh.groups : sh.users;
        if (m == null) cmd(r, type, 0, "No such share");
        else if (id.isEmpty() || (group && !groups().containsKey(id))) cmd(r, type, 0, "No such " + (group ? "group" : "user"));
        else if (m.containsKey(id)) cmd(r, type, 0, id + " is already on this share");
        else {
            m.put(id, new boolean[]{true, false, false, false});
            act(sh.location, r.user(), 8);
            cmd(r, type, 1, "");
        }
    }

    private void removeMember(Req r, boolean group) {
        Share sh = ownShare(r);
        boolean ok = sh != null && (group ? sh.groups : sh.users).remove(r.p(group ? "groupid" : "userid")) != null;
        cmd(r, group ? "deletegroupfromshare" : "deleteuserfromshare", ok ? 1 : 0, ok ? "" : "Not on this share");
    }

    private void searchProfiles(Req r) throws IOException {
        String f = r.p("filter").toLowerCase();
        X x = new X().o("profiles");
        for (User u : users())
            if ((u.name() + " " + u.email()).toLowerCase().contains(f))
                x.o("profile").e("emailid", u.email().isEmpty() ? u.name() : u.email()).e("username", u.name())
                        .e("displayname", u.name()).c("profile");
        xml(r, x.c("profiles").toString());
    }

    private void emailTemplate(Req r) throws IOException {
        if (!r.p("templatename").equals("CUSTOMIZATION_TEMPLATE_addnewusertoshare_body_tmpl.txt")) {
            send(r, 404, "text/plain", "No such template".getBytes(UTF_8));
            return;
        }
        send(r, 200, "text/plain; charset=utf-8", ("Hello " + r.p("toemailid") + ",\n\n" + r.user() + " has shared \""
                + r.p("sharename") + "\" with you.\n\nOpen it here: " + r.p("shareurl") + "\n").getBytes(UTF_8));
    }

    private void loginProtectedShare(Req r) throws IOException {
        Share sh = null;
        for (Share s : shares.values())
            if (s.location.equals(norm(r.p("path"))) || r.p("fullquerystring").endsWith("expl-tabl." + s.location)) sh = s;
        if (sh == null || !sh.isPublic() || (!sh.password.isEmpty() && !sh.password.equals(r.p("password")))) {
            cmd(r, "loginprotectedshare", 0, "Wrong password");
            return;
        }
        unlock(r, sh);
        cmd(r, "loginprotectedshare", 1, "");
    }

    /** Unlocks a password-protected share for the browser with a "share<id>" cookie; returns the key. */
    private String unlock(Req r, Share sh) {
        String key = token();
        shareKeys.put(key, sh.id);
        r.setCookies.add("share" + sh.id + "=" + key + "; path=/");
        return key;
    }

    /** The page a share link opens: the password form of a protected share, then the shared file or folder. */
    private void sharePage(Req r, String id) throws IOException {
        Share sh = shares.get(id);
        if (sh == null || !sh.isPublic() || expired(sh)) {
            send(r, 404, "text/html", "<html><body>This share is not available</body></html>".getBytes(UTF_8));
            return;
        }
        if (!sh.password.isEmpty() && !unlocked(r, sh)) {
            if (sh.password.equals(r.p("password"))) r.cookies.add(new String[]{"share" + sh.id, unlock(r, sh)});
            else {
                send(r, 200, "text/html; charset=utf-8", ("<html><body><h3>" + esc(sh.name) + " is protected</h3>"
                        + "<form method=\"post\"><input name=\"password\" type=\"password\"><button type=\"submit\">Open</button>"
                        + "</form></body></html>").getBytes(UTF_8));
                return;
            }
        }
        Loc l = loc(r, sh.location + "/" + r.p("dir"));
        if (l == null || !under(l.vp(), sh.location)) send(r, 404, "text/html", "<html><body>Not found</body></html>".getBytes(UTF_8));
        else htmlList(r, sh.name, l.vp(), l.real(), d -> "/url/" + sh.id + "?dir=" + enc(d.substring(sh.location.length())));
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    private void htmlList(Req r, String title, String vp, String real, Function<String, String> dirLink) throws IOException {
        if (Files.isRegularFile(file(real))) {
            r.p.put("filepath", vp);
            download(r);
            return;
        }
        StringBuilder h = new StringBuilder("<html><body><h3>" + esc(title) + "</h3><ul>");
        try (Stream<Path> st = Files.list(file(real))) {
            for (Path c : st.sorted().toList()) {
                String n = c.getFileName().toString(), p = vp + "/" + n;
                String link = Files.isDirectory(c) ? dirLink.apply(p) : "/core/downloadfile?redirect=1&filepath=" + enc(p) + "&filename=" + enc(n);
                h.append("<li><a href=\"").append(esc(link)).append("\">").append(esc(n)).append("</a></li>");
            }
        }
        send(r, 200, "text/html; charset=utf-8", h.append("</ul></body></html>").toString().getBytes(UTF_8));
    }
}
