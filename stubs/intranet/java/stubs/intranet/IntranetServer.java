// A stand-in for the company's intranet API server, for running and testing the app here.
// It answers the API as the app calls it (route() below lists each call by method and path) from a
// plain JSON seed file (data.json beside it) and keeps every change made by later calls in memory
// only; the data file is never rewritten. Placeholder pictures come from the sibling "images" folder.
//
//   Run:   java stubs.intranet.IntranetServer [port] [data file]   (defaults 8080, stubs/intranet/data.json; 0 = any free port)
//   Tests: IntranetServer server = IntranetServer.start(0, Path.of("stubs/intranet/data.json"));
//          ... GlobalData.configuredApiEndpointBaseUrl = server.baseUrl(); ... server.stop();
package stubs.intranet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IntranetServer {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final List<String> KEPT_KINDS =
            List.of("log/add_nx_log", "log/notification", "log/add_exception", "customer/device/addedit");

    private final Object lock = new Object();
    private final HttpServer http;
    private final ExecutorService pool;
    private final Path imagesDir;
    private final JsonObject settings;
    private final List<JsonObject> customers, news, events, press, archive, documents, moods, socials;
    private final JsonArray hrMenu;
    private final Map<String, Integer> tokens = new HashMap<>();      // token -> customer id
    private final Map<String, Part> uploads = new HashMap<>();        // "upload/N.jpg" -> uploaded picture
    private final Map<String, List<Map<String, String>>> kept = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastSocialId, lastCommentId, lastUploadId;

    /** An error answer: JSON {statusCode, error}, sent in an HTTP 200 reply. */
    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A file part of a multipart body, or a kept upload. */
    private record Part(String type, byte[] bytes) {}

    /** One API call: method, path, parameters (query and body), file parts and the signed-in caller. */
    private static final class Req {
        final String method, path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();
        List<String> args = List.of();
        boolean wrongMethod;
        JsonObject me;
        String token;

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        /** True when the path fits the pattern ('*' = one segment) and the method is right. */
        boolean at(String expectedMethod, String pattern) {
            String[] want = pattern.split("/"), have = path.split("/", -1);
            if (want.length != have.length) return false;
            List<String> found = new ArrayList<>();
            for (int i = 0; i < want.length; i++) {
                if (want[i].equals("*") && !have[i].isEmpty()) found.add(have[i]);
                else if (!want[i].equals(have[i])) return false;
            }
            if (!method.equals(expectedMethod)) {
                wrongMethod = true;
                return false;
            }
            args = found;
            return true;
        }

        String param(String key) {
            return params.getOrDefault(key, "");
        }

        int intParam(String key) {
            try {
                return Integer.parseInt(param(key).trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Missing or invalid parameter: " + key);
            }
        }
    }

    // ---------------------------------------------------------------- start, stop, public view

    public static IntranetServer start(int port, Path dataFile) throws IOException {
        return new IntranetServer(port, dataFile);
    }

    private IntranetServer(int port, Path dataFile) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        settings = root.has("settings") ? root.getAsJsonObject("settings") : new JsonObject();
        customers = list(root, "customers");
        news = list(root, "news");
        events = list(root, "events");
        press = list(root, "press");
        archive = list(root, "archive");
        documents = list(root, "documents");
        moods = list(root, "ourMood");
        socials = list(root, "socials");
        hrMenu = root.has("hrMenu") ? root.getAsJsonArray("hrMenu") : new JsonArray();
        for (JsonObject n : news) if (!n.has("likes")) n.add("likes", new JsonArray());
        for (JsonObject s : socials) {
            if (!s.has("likes")) s.add("likes", new JsonArray());
            if (!s.has("comments")) s.add("comments", new JsonArray());
            lastSocialId = Math.max(lastSocialId, num(s, "id"));
            for (JsonElement c : s.getAsJsonArray("comments")) lastCommentId = Math.max(lastCommentId, num(c.getAsJsonObject(), "id"));
        }
        for (String kind : KEPT_KINDS) kept.put(kind, new ArrayList<>());
        imagesDir = dataFile.toAbsolutePath().getParent().resolve("images");

        pool = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "intranet-stub");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** "http://127.0.0.1:PORT/", ending with '/'. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** What was kept for one kind (log/add_nx_log, log/notification, log/add_exception, customer/device/addedit). */
    public List<Map<String, String>> kept(String kind) {
        synchronized (lock) {
            List<Map<String, String>> copy = new ArrayList<>();
            for (Map<String, String> entry : kept.getOrDefault(kind, List.of())) {
                copy.add(Collections.unmodifiableMap(new LinkedHashMap<>(entry)));
            }
            return Collections.unmodifiableList(copy);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/intranet/data.json");
        IntranetServer server = start(port, data);
        System.out.println("Intranet stand-in server listening on " + server.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = decode(ex.getRequestURI().getRawPath()).replaceAll("^/+|/+$", "");
            Req r = new Req(ex.getRequestMethod().toUpperCase(Locale.ROOT), path);
            synchronized (lock) {
                if (path.startsWith("images/") || path.startsWith("files/")) {
                    serveFile(ex, path);
                    return;
                }
                JsonObject answer;
                try {
                    parseForm(ex.getRequestURI().getRawQuery(), r.params);
                    parseBody(ex.getRequestHeaders().getFirst("Content-Type"), body, r);
                    answer = route(r, ex.getRequestHeaders().getFirst("Authorization"));
                } catch (ApiError e) {
                    answer = error(e.code, e.getMessage());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    answer = error(500, "Server error: " + e);
                }
                send(ex, 200, JSON_TYPE, GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, head ? -1 : bytes.length);
        if (!head) ex.getResponseBody().write(bytes);
    }

    /** Percent escapes only: a '+' stays a '+'; a '%' not followed by two hex digits stays as it is. */
    private static String decode(String s) {
        if (s == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                int cp = s.codePointAt(i);
                out.writeBytes(new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8));
                i += Character.charCount(cp) - 1;
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static void parseBody(String contentType, byte[] body, Req r) {
        if (body.length == 0) return;
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (!type.startsWith("multipart/form-data")) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
            return;
        }
        int at = type.indexOf("boundary=");
        if (at < 0) throw new ApiError(400, "Multipart body without boundary");
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start < body.length && body[start] == '\r') start++;
            if (start < body.length && body[start] == '\n') start++;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int end = next;
            if (end > start && body[end - 1] == '\n') end--;
            if (end > start && body[end - 1] == '\r') end--;
            int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (split >= 0 && split <= end) {
                String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, split + 4, Math.max(split + 4, end));
                String name = headerValue(headers, "name"), filename = headerValue(headers, "filename");
                String partType = "application/octet-stream";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) partType = line.substring(13).trim();
                }
                if (name != null && filename != null) r.files.put(name, new Part(sniff(data, partType), data));
                else if (name != null) r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerValue(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String sniff(byte[] b, String fallback) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 11 && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "image/webp";
        return fallback;
    }

    /** Pictures ("images/NAME[/tablet_detail|/tablet_list]", uploads included) and placeholder PDFs ("files/..."). */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("images/")) {
            String name = path.substring(7).replaceAll("/(tablet_detail|tablet_list)$", "");
            Part picture = uploads.get(name);
            if (picture == null && name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") && Files.isRegularFile(imagesDir.resolve(name))) {
                byte[] bytes = Files.readAllBytes(imagesDir.resolve(name));
                picture = new Part(sniff(bytes, "application/octet-stream"), bytes);
            }
            if (picture != null) {
                send(ex, 200, picture.type(), picture.bytes());
                return;
            }
        } else {
            String title = path.equals(str(settings, "organizationChartUrl")) ? "Organization chart" : null;
            for (JsonObject d : documents) if (path.equals(str(d, "file"))) title = str(d, "title");
            if (title != null) {
                send(ex, 200, "application/pdf", pdf(title));
                return;
            }
        }
        send(ex, 404, JSON_TYPE, GSON.toJson(error(404, "Not found: " + path)).getBytes(StandardCharsets.UTF_8));
    }

    /** A one-page PDF showing the title, standing in for a document file. */
    private static byte[] pdf(String title) {
        String text = title.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 20 Tf 56 770 Td (" + text + ") Tj 0 -30 Td /F1 11 Tf (Placeholder document from the intranet stand-in server.) Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- routing

    private JsonObject route(Req r, String authorization) {
        if (r.at("POST", "authenticate")) return authenticate(r, false);
        if (r.at("POST", "authenticate2")) return authenticate(r, true);

        String token = authorization == null ? "" : authorization.replaceFirst("(?i)^\\s*Bearer(\\s+|$)", "").trim();
        if (token.isEmpty()) throw new ApiError(401, "Not signed in: the token is missing");
        Integer customerId = tokens.get(token);
        if (customerId == null) throw new ApiError(401, "Session expired: please sign in again");
        r.me = find(customers, "id", customerId);
        r.token = token;

        if (r.at("GET", "customer/me")) return ok("item", profile(r.me, true));
        if (r.at("POST", "customer/me/update")) return updateProfile(r);
        if (r.at("POST", "logout")) {
            tokens.remove(r.token);
            return ok();
        }
        if (r.at("POST", "customer/device/addedit")) {
            if (r.param("notification_id").isBlank()) throw new ApiError(400, "Missing parameter: notification_id");
            return keep(r, "customer/device/addedit");
        }
        if (r.at("POST", "log/add_nx_log")) return keep(r, "log/add_nx_log");
        if (r.at("POST", "log/notification")) return keep(r, "log/notification");
        if (r.at("POST", "log/add_exception")) return keep(r, "log/add_exception");

        if (r.at("GET", "customers")) {
            JsonArray items = new JsonArray();
            sorted(customers, c -> (str(c, "surname") + " " + str(c, "name")).toLowerCase(Locale.ROOT), false)
                    .forEach(c -> items.add(profile(c, false)));
            return ok("items", items);
        }
        if (r.at("GET", "customer/*")) return ok("item", profile(need(find(customers, "user_id", toInt(r.args.get(0))), "Person"), false));

        if (r.at("GET", "home")) return home(r);
        if (r.at("GET", "posts/news/*/*")) return page(newsByDate(), r, n -> newsView(n, r.me, false));
        if (r.at("GET", "post/news/*")) return ok("item", newsView(need(find(news, "slug", r.args.get(0)), "News"), r.me, true));
        if (r.at("POST", "post/like/add")) return likeNews(r, true);
        if (r.at("POST", "post/like/remove")) return likeNews(r, false);
        if (r.at("POST", "post/share")) return share(r);
        if (r.at("GET", "posts/events/*/*")) return page(eventsWhen(r.params.getOrDefault("when", "future")), r, e -> eventView(e, false));
        if (r.at("GET", "post/events/*")) return ok("item", eventView(need(find(events, "slug", r.args.get(0)), "Event"), true));
        if (r.at("GET", "posts/press/*/*")) return page(sorted(press, p -> str(p, "date_post"), true), r, p -> pressView(p, false));
        if (r.at("GET", "post/press/*")) return ok("item", pressView(need(find(press, "slug", r.args.get(0)), "Press post"), true));

        if (r.at("GET", "documents")) {
            JsonArray items = new JsonArray();
            sorted(archive, a -> str(a, "date_post"), true).forEach(a -> items.add(archiveView(a)));
            return ok("items", items);
        }
        if (r.at("GET", "documents/istituzionali")) {
            JsonArray items = new JsonArray();
            sorted(documents, d -> str(d, "date_post"), true).forEach(d -> items.add(documentView(d)));
            return ok("items", items);
        }
        if (r.at("GET", "photogallery/*")) return ok("item", galleryView(need(gallery("nx_gallery_id", r.args.get(0)), "Gallery"), true));
        if (r.at("GET", "document/foto/*")) return ok("item", galleryView(need(gallery("slug", r.args.get(0)), "Gallery"), false));
        if (r.at("GET", "hr_portal/organigramma")) {
            JsonObject answer = ok("item", new JsonPrimitive(fileUrl(str(settings, "organizationChartUrl"))));
            answer.add("menu", hrMenu.deepCopy());
            return answer;
        }
        if (r.at("GET", "posts_year/our_mood/*")) return ourMood(r.args.get(0));
        if (r.at("POST", "search")) return search(r.param("search").trim());
        if (r.at("POST", "search_hashtag")) return searchHashtag(r.param("search").trim().replaceFirst("^#", ""));

        if (r.at("GET", "socials/*/*")) return page(socialsNewestFirst(), r, s -> socialView(s, r.me, false));
        if (r.at("GET", "socials/*/*/*")) {
            String mine = r.args.get(2);
            if (!mine.equals("0") && !mine.equals("1")) throw new ApiError(400, "The last segment must be 0 or 1");
            List<JsonObject> list = socialsNewestFirst();
            if (mine.equals("1")) list.removeIf(s -> num(s, "customer_id") != num(r.me, "id"));
            return page(list, r, s -> socialView(s, r.me, false));
        }
        if (r.at("GET", "social/*")) return ok("item", socialView(social(toInt(r.args.get(0))), r.me, true));
        if (r.at("POST", "social/like/add")) return likeSocial(r, true);
        if (r.at("POST", "social/like/remove")) return likeSocial(r, false);
        if (r.at("POST", "social/comment/add")) return addComment(r);
        if (r.at("POST", "social/comment/remove")) return removeComment(r);
        if (r.at("POST", "social/add")) return addSocial(r);
        if (r.at("POST", "social/delete")) {
            JsonObject s = social(r.intParam("social_id"));
            if (num(s, "customer_id") != num(r.me, "id")) throw new ApiError(403, "You can only delete your own posts");
            socials.remove(s);
            return ok();
        }
        if (r.wrongMethod) throw new ApiError(405, "Method " + r.method + " not allowed for " + r.path);
        throw new ApiError(404, "Unknown endpoint: " + r.path);
    }

    // ---------------------------------------------------------------- sign-in and profile

    private JsonObject authenticate(Req r, boolean service) {
        String username = r.param("username").trim(), password = r.param("password");
        JsonObject c = null;
        for (JsonObject x : customers) if (!username.isEmpty() && str(x, "username").equalsIgnoreCase(username)) c = x;
        String expected = c == null ? "" : service ? str(settings, "servicePassword") : str(c, "password");
        if (c == null || expected.isEmpty() || !expected.equals(password)) {
            String message = c == null && service ? "Unknown user: " + username : "Wrong username or password";
            JsonObject answer = error(401, message);
            answer.addProperty("validation", false);
            return answer;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.put(token.toString(), num(c, "id"));
        JsonObject answer = ok();
        answer.addProperty("validation", true);
        answer.addProperty("token", token.toString());
        return answer;
    }

    private JsonObject profile(JsonObject c, boolean own) {
        JsonObject o = copy(c, "id", "user_id", "name", "surname", "email", "status", "phone_office", "phone", "personal_mobile", "fb", "ist", "ld");
        o.addProperty("id", num(c, "id"));
        o.addProperty("user_id", num(c, "user_id"));
        o.addProperty("fullname", (str(c, "name") + " " + str(c, "surname")).trim());
        if (own) o.addProperty("global_notify", num(c, "global_notify"));
        withPicture(o, str(c, "image"));
        return o;
    }

    /** The short person object inside social posts, comments and likes. */
    private JsonObject person(int customerId) {
        JsonObject c = find(customers, "id", customerId);
        if (c == null) {
            c = GSON.fromJson("{\"user_id\":0,\"name\":\"Former\",\"surname\":\"Colleague\"}", JsonObject.class);
            c.addProperty("id", customerId);
        }
        JsonObject o = profile(c, false);
        JsonObject brief = new JsonObject();
        for (String key : List.of("id", "user_id", "name", "surname", "fullname", "image_preview", "image_preview_thumbs")) {
            brief.add(key, o.get(key));
        }
        return brief;
    }

    private JsonObject updateProfile(Req r) {
        JsonObject c = r.me;
        Part photo = picture(r);
        if (photo != null) c.addProperty("image", keepUpload(photo));
        if ("1".equals(r.param("image_preview_null").trim())) c.addProperty("image", "");
        if (r.params.containsKey("global_notify")) {
            String value = r.param("global_notify").trim();
            if (!value.equals("0") && !value.equals("1")) throw new ApiError(400, "global_notify must be 0 or 1");
            c.addProperty("global_notify", Integer.parseInt(value));
        }
        for (String key : List.of("status", "personal_mobile", "fb", "ist", "ld")) {
            if (r.params.containsKey(key)) c.addProperty(key, r.param(key).trim());
        }
        return ok("item", profile(c, true));
    }

    private static Part picture(Req r) {
        Part photo = r.files.get("image_preview");
        return photo != null || r.files.isEmpty() ? photo : r.files.values().iterator().next();
    }

    private String keepUpload(Part photo) {
        if (photo.bytes().length == 0) throw new ApiError(400, "The picture is empty");
        String extension = switch (photo.type()) {
            case "image/png" -> "png";
            case "image/gif" -> "gif";
            case "image/webp" -> "webp";
            default -> "jpg";
        };
        String name = "upload/" + (++lastUploadId) + "." + extension;
        uploads.put(name, photo);
        return name;
    }

    private JsonObject keep(Req r, String kind) {
        Map<String, String> entry = new LinkedHashMap<>(r.params);
        entry.put("customer_id", String.valueOf(num(r.me, "id")));
        kept.get(kind).add(entry);
        return ok();
    }

    // ---------------------------------------------------------------- home, news, events, press

    private JsonObject home(Req r) {
        JsonObject answer = ok();
        List<JsonObject> list = newsByDate();
        if (!list.isEmpty()) answer.add("news", pick(newsView(list.get(0), r.me, false),
                "slug", "title", "date_post", "image_preview_thumbs", "use_video_as_cover", "video", "video_type"));
        list = eventsWhen("future");
        if (list.isEmpty()) list = eventsWhen("past");
        if (!list.isEmpty()) answer.add("event", pick(eventView(list.get(0), false),
                "slug", "title", "from", "to", "image_preview_thumbs", "use_video_as_cover", "video", "video_type"));
        list = sorted(archive, a -> str(a, "date_post"), true);
        list.removeIf(a -> !str(a, "type").equals("foto"));
        if (!list.isEmpty()) answer.add("photogallery", pick(galleryView(list.get(0), false),
                "slug", "title", "subtitle", "nx_gallery_id"));
        list = sorted(press, p -> str(p, "date_post"), true);
        if (!list.isEmpty()) answer.add("comunicazione", pick(pressView(list.get(0), false),
                "slug", "title", "date_post", "image_preview_thumbs"));
        list = sorted(documents, d -> str(d, "date_post"), true);
        if (!list.isEmpty()) answer.add("doc_istituzionale", pick(documentView(list.get(0)), "slug", "title", "url_file"));
        return answer;
    }

    private List<JsonObject> newsByDate() {
        return sorted(news, n -> str(n, "date_post"), true);
    }

    private JsonObject newsView(JsonObject n, JsonObject me, boolean detail) {
        JsonObject o = copy(n, "slug", "title", "date_post", "video", "use_video_as_cover", "video_type");
        o.addProperty("id", num(n, "id"));
        withPicture(o, str(n, "image"));
        if (detail) {
            o.addProperty("subtitle", str(n, "subtitle"));
            o.addProperty("description", str(n, "description"));
            o.addProperty("customer_like", contains(n.getAsJsonArray("likes"), num(me, "id")) ? 1 : 0);
            o.addProperty("likes_count", n.getAsJsonArray("likes").size());
            o.addProperty("share_link", str(settings, "siteUrl") + "news/" + str(n, "slug"));
        }
        return o;
    }

    private JsonObject likeNews(Req r, boolean like) {
        JsonObject n = need(find(news, "id", r.intParam("post_id")), "News");
        String customerId = r.param("customer_id").trim();
        if (!customerId.isEmpty() && !customerId.equals(String.valueOf(num(r.me, "id")))) {
            throw new ApiError(403, "customer_id is not the signed-in user");
        }
        setLike(n.getAsJsonArray("likes"), num(r.me, "id"), like);
        JsonObject answer = ok();
        answer.addProperty("customer_like", like ? 1 : 0);
        answer.addProperty("likes_count", n.getAsJsonArray("likes").size());
        return answer;
    }

    private JsonObject share(Req r) {
        JsonObject n = need(find(news, "id", r.intParam("post_id")), "News");
        JsonObject s = newSocial(r.me, str(n, "title"), str(n, "subtitle"), str(n, "image"));
        s.addProperty("share_link", str(settings, "siteUrl") + "news/" + str(n, "slug"));
        return ok("item", socialView(s, r.me, false));
    }

    /** future = not yet ended, soonest first; past = ended, latest first. */
    private List<JsonObject> eventsWhen(String when) {
        String now = now();
        Predicate<JsonObject> ended = e -> (str(e, "to").isEmpty() ? str(e, "from") : str(e, "to")).compareTo(now) < 0;
        List<JsonObject> list;
        if (when.equals("future")) {
            list = sorted(events, e -> str(e, "from"), false);
            list.removeIf(ended);
        } else if (when.equals("past")) {
            list = sorted(events, e -> str(e, "to"), true);
            list.removeIf(ended.negate());
        } else {
            throw new ApiError(400, "when must be future or past");
        }
        return list;
    }

    private JsonObject eventView(JsonObject e, boolean detail) {
        JsonObject o = copy(e, "slug", "title", "subtitle", "from", "to", "video", "use_video_as_cover", "video_type");
        o.addProperty("id", num(e, "id"));
        withPicture(o, str(e, "image"));
        if (detail) o = merge(o, copy(e, "address", "postcode", "city", "description"));
        return o;
    }

    private JsonObject pressView(JsonObject p, boolean detail) {
        JsonObject o = copy(p, "slug", "title", "subtitle", "date_post");
        o.addProperty("id", num(p, "id"));
        withPicture(o, str(p, "image"));
        if (detail) o.addProperty("description", str(p, "description"));
        return o;
    }

    // ---------------------------------------------------------------- archive, documents, HR, mood, search

    private JsonObject archiveView(JsonObject a) {
        JsonObject o = copy(a, "type", "slug", "title", "subtitle", "date_post", "video", "video_type");
        o.addProperty("nx_gallery_id", num(a, "nx_gallery_id"));
        o.addProperty("url_file", fileUrl(str(a, "file")));
        JsonArray images = a.getAsJsonArray("images");
        withPicture(o, images == null || images.isEmpty() ? "" : images.get(0).getAsString());
        return o;
    }

    private JsonObject gallery(String key, String value) {
        for (JsonObject a : archive) if (str(a, "type").equals("foto") && str(a, key).equals(value)) return a;
        return null;
    }

    private JsonObject galleryView(JsonObject a, boolean withImages) {
        JsonObject o = copy(a, "slug", "title", "subtitle", "date_post");
        o.addProperty("nx_gallery_id", num(a, "nx_gallery_id"));
        if (withImages) {
            JsonArray images = new JsonArray();
            JsonArray names = a.getAsJsonArray("images");
            if (names != null) for (JsonElement name : names) images.add(withPicture(new JsonObject(), name.getAsString()));
            o.add("images", images);
        }
        return o;
    }

    private JsonObject documentView(JsonObject d) {
        JsonObject o = copy(d, "slug", "title", "subtitle", "date_post");
        o.addProperty("url_file", fileUrl(str(d, "file")));
        return o;
    }

    private JsonObject ourMood(String year) {
        if (!year.matches("\\d{4}")) throw new ApiError(400, "Invalid year: " + year);
        TreeSet<String> years = new TreeSet<>();
        JsonArray items = new JsonArray();
        for (JsonObject m : sorted(moods, m -> str(m, "date_post"), true)) {
            String y = str(m, "date_post").length() >= 4 ? str(m, "date_post").substring(0, 4) : "";
            years.add(y);
            if (!y.equals(year)) continue;
            JsonObject o = copy(m, "date_post", "title", "author");
            o.addProperty("id", num(m, "id"));
            items.add(withPicture(o, str(m, "image")));
        }
        years.remove("");
        JsonObject answer = ok("items", items);
        answer.addProperty("previous_year", years.lower(year) == null ? "" : years.lower(year));
        answer.addProperty("next_year", years.higher(year) == null ? "" : years.higher(year));
        return answer;
    }

    private JsonObject search(String query) {
        if (query.isEmpty()) throw new ApiError(400, "Please type something to search");
        String needle = query.toLowerCase(Locale.ROOT);
        return ok("items", found(text -> text.toLowerCase(Locale.ROOT).contains(needle), false));
    }

    private JsonObject searchHashtag(String tag) {
        if (tag.isEmpty()) throw new ApiError(400, "Missing hashtag");
        Pattern p = Pattern.compile("(?<![\\p{L}\\p{N}_&])#" + Pattern.quote(tag) + "(?![\\p{L}\\p{N}_])",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return ok("items", found(text -> p.matcher(text).find(), true));
    }

    /** Search hits over the visible text (HTML tags removed) of every section, newest first. */
    private JsonArray found(Predicate<String> match, boolean withSocial) {
        JsonArray items = new JsonArray();
        for (JsonObject n : newsByDate()) hit(items, match, n, "news", str(n, "slug"), "title", "subtitle", "description");
        for (JsonObject e : sorted(events, e -> str(e, "from"), true)) hit(items, match, e, "events", str(e, "slug"), "title", "subtitle", "description");
        for (JsonObject p : sorted(press, p -> str(p, "date_post"), true)) hit(items, match, p, "press", str(p, "slug"), "title", "subtitle", "description");
        for (JsonObject a : sorted(archive, a -> str(a, "date_post"), true)) {
            if (str(a, "type").equals("foto")) hit(items, match, a, "foto", str(a, "slug"), "title", "subtitle");
        }
        for (JsonObject d : sorted(documents, d -> str(d, "date_post"), true)) hit(items, match, d, "istituzionali", fileUrl(str(d, "file")), "title", "subtitle");
        if (withSocial) {
            for (JsonObject s : socialsNewestFirst()) {
                StringBuilder comments = new StringBuilder();
                for (JsonElement c : s.getAsJsonArray("comments")) comments.append(' ').append(str(c.getAsJsonObject(), "description"));
                JsonObject text = copy(s, "title", "description");
                text.addProperty("comments", comments.toString());
                hit(items, match, text, "social", String.valueOf(num(s, "id")), "title", "description", "comments");
            }
        }
        return items;
    }

    private static void hit(JsonArray items, Predicate<String> match, JsonObject o, String type, String slug, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String f : fields) text.append(str(o, f).replaceAll("<[^>]*>", " ")).append('\n');
        if (!match.test(text.toString())) return;
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        item.addProperty("title", str(o, "title"));
        item.addProperty("slug", slug);
        items.add(item);
    }

    // ---------------------------------------------------------------- social

    private List<JsonObject> socialsNewestFirst() {
        List<JsonObject> list = new ArrayList<>(socials);
        list.sort(Comparator.comparing((JsonObject s) -> str(s, "created_at")).thenComparing(s -> num(s, "id")).reversed());
        return list;
    }

    private JsonObject social(int id) {
        return need(find(socials, "id", id), "Social post");
    }

    private JsonObject socialView(JsonObject s, JsonObject me, boolean detail) {
        JsonObject o = new JsonObject();
        o.addProperty("id", num(s, "id"));
        o.addProperty("customer_id", num(s, "customer_id"));
        o.add("customer", person(num(s, "customer_id")));
        o.addProperty("title", str(s, "title"));
        o.addProperty("description", str(s, "description"));
        o.add("created_at", stamp(str(s, "created_at")));
        withPicture(o, str(s, "image"));
        JsonArray likes = s.getAsJsonArray("likes"), comments = s.getAsJsonArray("comments");
        o.addProperty("customer_like", contains(likes, num(me, "id")) ? 1 : 0);
        o.addProperty("likes_count", likes.size());
        o.addProperty("comments_count", comments.size());
        o.addProperty("share_link", str(s, "share_link"));
        if (detail) {
            JsonArray commentViews = new JsonArray(), likeViews = new JsonArray();
            for (JsonElement c : comments) commentViews.add(commentView(s, c.getAsJsonObject()));
            for (JsonElement id : likes) {
                JsonObject like = new JsonObject();
                like.addProperty("customer_id", id.getAsInt());
                like.add("customer", person(id.getAsInt()));
                likeViews.add(like);
            }
            o.add("comments", commentViews);
            o.add("likes", likeViews);
        }
        return o;
    }

    private JsonObject commentView(JsonObject s, JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", num(c, "id"));
        o.addProperty("social_id", num(s, "id"));
        o.addProperty("customer_id", num(c, "customer_id"));
        o.addProperty("description", str(c, "description"));
        o.add("created_at", stamp(str(c, "created_at")));
        o.add("customer", person(num(c, "customer_id")));
        return o;
    }

    private JsonObject newSocial(JsonObject me, String title, String description, String image) {
        JsonObject s = new JsonObject();
        s.addProperty("id", ++lastSocialId);
        s.addProperty("customer_id", num(me, "id"));
        s.addProperty("title", title);
        s.addProperty("description", description);
        s.addProperty("image", image);
        s.addProperty("created_at", now());
        s.addProperty("share_link", "");
        s.add("likes", new JsonArray());
        s.add("comments", new JsonArray());
        socials.add(s);
        return s;
    }

    private JsonObject addSocial(Req r) {
        String title = r.param("title").trim();
        if (title.isEmpty()) throw new ApiError(400, "The title is required");
        Part photo = picture(r);
        String image = photo == null ? "" : keepUpload(photo);
        return ok("item", socialView(newSocial(r.me, title, r.param("description"), image), r.me, true));
    }

    private JsonObject likeSocial(Req r, boolean like) {
        JsonObject s = social(r.intParam("social_id"));
        setLike(s.getAsJsonArray("likes"), num(r.me, "id"), like);
        return ok("item", socialView(s, r.me, false));
    }

    private JsonObject addComment(Req r) {
        JsonObject s = social(r.intParam("social_id"));
        String text = r.param("description").trim();
        if (text.isEmpty()) throw new ApiError(400, "The comment is empty");
        JsonObject c = new JsonObject();
        c.addProperty("id", ++lastCommentId);
        c.addProperty("customer_id", num(r.me, "id"));
        c.addProperty("description", text);
        c.addProperty("created_at", now());
        s.getAsJsonArray("comments").add(c);
        return ok("item", commentView(s, c));
    }

    private JsonObject removeComment(Req r) {
        int id = r.intParam("id");
        for (JsonObject s : socials) {
            JsonArray comments = s.getAsJsonArray("comments");
            for (int i = 0; i < comments.size(); i++) {
                JsonObject c = comments.get(i).getAsJsonObject();
                if (num(c, "id") != id) continue;
                if (num(c, "customer_id") != num(r.me, "id")) throw new ApiError(403, "You can only delete your own comments");
                comments.remove(i);
                return ok();
            }
        }
        throw new ApiError(404, "Comment not found");
    }

    // ---------------------------------------------------------------- small helpers

    private JsonObject page(List<JsonObject> all, Req r, Function<JsonObject, JsonObject> view) {
        int page = toInt(r.args.get(0)), perPage = toInt(r.args.get(1));
        if (page < 1 || perPage < 1) throw new ApiError(400, "Page and page size must be numbers from 1");
        JsonArray items = new JsonArray();
        long from = (long) (page - 1) * perPage;
        for (long i = from; i < Math.min(all.size(), from + perPage); i++) items.add(view.apply(all.get((int) i)));
        return ok("items", items);
    }

    private static List<JsonObject> list(JsonObject root, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (root.has(key)) for (JsonElement e : root.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    private static List<JsonObject> sorted(List<JsonObject> list, Function<JsonObject, String> key, boolean descending) {
        Comparator<JsonObject> order = Comparator.comparing(key).thenComparing(o -> num(o, "id"));
        List<JsonObject> out = new ArrayList<>(list);
        out.sort(descending ? order.reversed() : order);
        return out;
    }

    private static JsonObject find(List<JsonObject> list, String key, Object value) {
        for (JsonObject o : list) if (value instanceof Integer ? num(o, key) == (Integer) value : str(o, key).equals(value)) return o;
        return null;
    }

    private static JsonObject need(JsonObject o, String what) {
        if (o == null) throw new ApiError(404, what + " not found");
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int num(JsonObject o, String key) {
        int n = toInt(str(o, key));
        return n == Integer.MIN_VALUE ? 0 : n;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    /** The named fields as strings ("" when absent). */
    private static JsonObject copy(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) o.addProperty(key, str(src, key));
        return o;
    }

    private static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) if (src.has(key)) o.add(key, src.get(key));
        return o;
    }

    private static JsonObject merge(JsonObject a, JsonObject b) {
        for (Map.Entry<String, JsonElement> e : b.entrySet()) a.add(e.getKey(), e.getValue());
        return a;
    }

    private static boolean contains(JsonArray ids, int id) {
        for (JsonElement e : ids) if (e.getAsInt() == id) return true;
        return false;
    }

    private static void setLike(JsonArray likes, int customerId, boolean like) {
        for (int i = likes.size() - 1; i >= 0; i--) if (likes.get(i).getAsInt() == customerId) likes.remove(i);
        if (like) likes.add(customerId);
    }

    /** Adds image_preview, image_preview_url and image_preview_thumbs (all "" when there is no picture). */
    private JsonObject withPicture(JsonObject o, String image) {
        String url = image.isEmpty() || image.matches("(?i)https?://.*") ? image : baseUrl() + "images/" + image;
        JsonObject thumbs = new JsonObject();
        thumbs.addProperty("tablet_list", url.isEmpty() ? "" : url + "/tablet_list");
        thumbs.addProperty("tablet_detail", url.isEmpty() ? "" : url + "/tablet_detail");
        thumbs.addProperty("origin", url);
        o.addProperty("image_preview", url);
        o.addProperty("image_preview_url", url);
        o.add("image_preview_thumbs", thumbs);
        return o;
    }

    private String fileUrl(String file) {
        return file.isEmpty() || file.matches("(?i)https?://.*") ? file : baseUrl() + file;
    }

    private static JsonObject stamp(String timestamp) {
        JsonObject o = new JsonObject();
        o.addProperty("date", timestamp + ".000000");
        o.addProperty("timezone_type", 3);
        o.addProperty("timezone", "UTC");
        return o;
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(STAMP);
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", 200);
        return o;
    }

    private static JsonObject ok(String key, JsonElement value) {
        JsonObject o = ok();
        o.add(key, value);
        return o;
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", code);
        o.addProperty("error", message);
        return o;
    }
}
