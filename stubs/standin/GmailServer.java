// Stand-in for the Gmail REST API (host www.googleapis.com): keeps one mailbox per account (the account comes from the
// stand-in bearer token) and serves labels, messages list/get (full, metadata, minimal, raw), send, history and batch.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public final class GmailServer {
    public static final String HOST = "www.googleapis.com";
    private static final String TOKEN_PREFIX = "Bearer standin.";
    private static final List<String> SYSTEM_LABELS = Arrays.asList("INBOX", "SENT", "DRAFT", "SPAM", "TRASH", "UNREAD", "STARRED", "IMPORTANT");
    private static final Session SESSION = Session.getInstance(new Properties());
    private static final Map<String, Mailbox> BOXES = new HashMap<>();
    private static final Gson GSON = new Gson();
    /** History ids only ever grow, across resets too, as a mailbox's do. */
    private static long lastHistoryId = 1000;

    /** One stored message, as the mailbox holds it. */
    public static final class Stored {
        public final String id;
        public final String threadId;
        public final List<String> labelIds;
        public final long historyId;
        public final long internalDate;
        public final byte[] raw;
        final MimeMessage mime;

        Stored(String id, String threadId, List<String> labelIds, long historyId, long internalDate, byte[] raw) throws MessagingException {
            this.id = id;
            this.threadId = threadId;
            this.labelIds = labelIds;
            this.historyId = historyId;
            this.internalDate = internalDate;
            this.raw = raw;
            this.mime = new MimeMessage(SESSION, new ByteArrayInputStream(raw));
        }

        public String header(String name) throws MessagingException {
            return mime.getHeader(name, ",");
        }
    }

    private static final class Mailbox {
        final List<Stored> messages = new ArrayList<>();
        /** messageAdded records: {historyId, message id}. */
        final List<Object[]> history = new ArrayList<>();
    }

    private GmailServer() {
    }

    public static void start() {
        StandIn.handle(HOST, GmailServer::handle);
    }

    /** Empties every mailbox. */
    public static synchronized void reset() {
        BOXES.clear();
    }

    /** Files an RFC 822 message into the account's mailbox under these labels and returns its id. */
    public static synchronized String deliver(String account, String rfc822, String... labelIds) throws MessagingException {
        return store(box(account), rfc822.getBytes(StandardCharsets.UTF_8), null, new ArrayList<>(Arrays.asList(labelIds))).id;
    }

    /** The account's messages, oldest first. */
    public static synchronized List<Stored> mailbox(String account) {
        return new ArrayList<>(box(account).messages);
    }

    /** Files the sample mails that ship in stubs/standin/data/gmail/ into the account's inbox. */
    public static void loadSample(String account) throws IOException, MessagingException {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (!new File(dir, "stubs/standin/data/gmail").isDirectory()) {
            dir = dir.getParentFile();
        }
        File[] files = new File(dir, "stubs/standin/data/gmail").listFiles();
        Arrays.sort(files);
        for (File file : files) {
            deliver(account, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), "INBOX", "UNREAD");
        }
    }

    private static Mailbox box(String account) {
        Mailbox box = BOXES.get(account);
        if (box == null) {
            box = new Mailbox();
            BOXES.put(account, box);
        }
        return box;
    }

    private static Stored store(Mailbox box, byte[] raw, String threadId, List<String> labels) throws MessagingException {
        MimeMessage mime = new MimeMessage(SESSION, new ByteArrayInputStream(raw));
        String id = Long.toHexString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
        if (mime.getHeader("Message-ID") == null) {
            // Gmail gives each message it files an id of its own, so later replies can name it.
            raw = concat(("Message-ID: <" + id + "@mail.standin>\r\n").getBytes(StandardCharsets.UTF_8), raw);
        }
        if (threadId == null) {
            threadId = threadOf(box, mime.getHeader("In-Reply-To", " ") + " " + mime.getHeader("References", " "));
        }
        long historyId = ++lastHistoryId;
        // internalDate comes from the Date header when there is one. In Gmail, received mail
        // instead carries the time Google accepted it.
        long date = mime.getSentDate() != null ? mime.getSentDate().getTime() : System.currentTimeMillis();
        Stored stored = new Stored(id, threadId == null ? id : threadId, labels, historyId, date, raw);
        box.messages.add(stored);
        box.history.add(new Object[]{historyId, stored});
        return stored;
    }

    /** The thread of the first stored message whose Message-ID the references name, or null. */
    private static String threadOf(Mailbox box, String references) throws MessagingException {
        for (Stored stored : box.messages) {
            String messageId = stored.header("Message-ID");
            if (messageId != null && references.contains(messageId.trim())) {
                return stored.threadId;
            }
        }
        return null;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(HOST.length() + 1);
        Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] body = readAll("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody());
        if (path.startsWith("/batch")) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            String reply = batch(new String(body, StandardCharsets.ISO_8859_1), boundary, auth);
            StandIn.reply(exchange, 200, "multipart/mixed; boundary=batch_standin", reply.getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        Object[] answer = answer(exchange.getRequestMethod(), path, query, auth, body);
        StandIn.reply(exchange, (Integer) answer[0], "application/json; charset=UTF-8", (String) answer[1]);
    }

    /** Answers each part of a batch as its own request would be answered. */
    private static String batch(String body, String boundary, String outerAuth) throws IOException {
        StringBuilder out = new StringBuilder();
        int count = 0;
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start < 0 || part.startsWith("--")) {
                continue;
            }
            String[] lines = part.substring(start + 4).split("\r\n");
            String[] requestLine = lines[0].split(" ");
            String auth = outerAuth;
            int i = 1;
            for (; i < lines.length && !lines[i].isEmpty(); i++) {
                if (lines[i].toLowerCase().startsWith("authorization:")) {
                    auth = lines[i].substring(14).trim();
                }
            }
            StringBuilder inner = new StringBuilder();
            for (i++; i < lines.length; i++) {
                inner.append(lines[i]).append(i < lines.length - 1 ? "\r\n" : "");
            }
            URI uri = URI.create(requestLine[1]);
            String path = uri.getRawPath();
            if (path.startsWith("/" + HOST)) {
                path = path.substring(HOST.length() + 1);
            }
            Object[] answer = answer(requestLine[0], path, query(uri.getRawQuery()), auth, inner.toString().getBytes(StandardCharsets.UTF_8));
            byte[] json = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            out.append("--batch_standin\r\nContent-Type: application/http\r\nContent-ID: response-").append(++count)
                    .append("\r\n\r\nHTTP/1.1 ").append(answer[0]).append(" X\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: ")
                    .append(json.length).append("\r\n\r\n").append(new String(json, StandardCharsets.ISO_8859_1)).append("\r\n");
        }
        return out.append("--batch_standin--\r\n").toString();
    }

    /** {status, JSON body} for one API call. */
    private static synchronized Object[] answer(String method, String path, Map<String, List<String>> query, String auth, byte[] body) {
        if (auth == null || !auth.startsWith(TOKEN_PREFIX)) {
            return error(401, "Login Required");
        }
        String[] parts = path.split("/");
        // "", "gmail", "v1", "users", user, resource...
        if (parts.length < 6 || !"gmail".equals(parts[1]) || !"users".equals(parts[3])) {
            return error(404, "Not Found");
        }
        String account = auth.substring(TOKEN_PREFIX.length());
        if (!"me".equals(parts[4]) && !account.equals(decode(parts[4]))) {
            return error(403, "Delegation denied for " + account);
        }
        Mailbox box = box(account);
        try {
            if (parts.length == 6 && "labels".equals(parts[5]) && "GET".equals(method)) {
                return ok(labels(box));
            }
            if (parts.length == 6 && "history".equals(parts[5]) && "GET".equals(method)) {
                return history(box, query);
            }
            if (parts.length == 6 && "messages".equals(parts[5]) && "GET".equals(method)) {
                return ok(list(box, query));
            }
            if (parts.length == 7 && "messages".equals(parts[5]) && "send".equals(parts[6]) && "POST".equals(method)) {
                return ok(send(account, box, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()));
            }
            if (parts.length == 7 && "messages".equals(parts[5]) && "GET".equals(method)) {
                for (Stored stored : box.messages) {
                    if (stored.id.equals(parts[6])) {
                        return ok(message(stored, first(query, "format", "full")));
                    }
                }
                return error(404, "Requested entity was not found.");
            }
        } catch (MessagingException | IOException | RuntimeException e) {
            return error(400, String.valueOf(e));
        }
        return error(404, "Not Found");
    }

    private static JsonObject labels(Mailbox box) {
        // A user label gets an id equal to its name here. Gmail gives user labels ids apart from
        // their names, and its list also holds category labels that are absent here.
        Set<String> ids = new LinkedHashSet<>(SYSTEM_LABELS);
        for (Stored stored : box.messages) {
            ids.addAll(stored.labelIds);
        }
        JsonArray labels = new JsonArray();
        for (String id : ids) {
            JsonObject label = new JsonObject();
            label.addProperty("id", id);
            label.addProperty("name", id);
            label.addProperty("type", SYSTEM_LABELS.contains(id) ? "system" : "user");
            labels.add(label);
        }
        JsonObject result = new JsonObject();
        result.add("labels", labels);
        return result;
    }

    /** Newest first; every labelIds value must be on a message; SPAM and TRASH only when asked for. */
    private static JsonObject list(Mailbox box, Map<String, List<String>> query) {
        // The q search parameter is ignored here, while Gmail filters the list by it. pageToken is
        // a plain numeric offset into the sorted list here, where Gmail's token is opaque.
        List<String> wanted = query.containsKey("labelIds") ? query.get("labelIds") : Collections.<String>emptyList();
        boolean spamTrash = Boolean.parseBoolean(first(query, "includeSpamTrash", "false"));
        List<Stored> found = new ArrayList<>();
        for (Stored stored : box.messages) {
            boolean hidden = !spamTrash && (stored.labelIds.contains("SPAM") || stored.labelIds.contains("TRASH"))
                    && !wanted.contains("SPAM") && !wanted.contains("TRASH");
            if (!hidden && stored.labelIds.containsAll(wanted)) {
                found.add(stored);
            }
        }
        found.sort((a, b) -> Long.compare(b.internalDate, a.internalDate) != 0 ? Long.compare(b.internalDate, a.internalDate) : Long.compare(b.historyId, a.historyId));
        int max = Math.min(500, Integer.parseInt(first(query, "maxResults", "100")));
        int from = Integer.parseInt(first(query, "pageToken", "0"));
        JsonArray messages = new JsonArray();
        for (int i = from; i < Math.min(found.size(), from + max); i++) {
            JsonObject ref = new JsonObject();
            ref.addProperty("id", found.get(i).id);
            ref.addProperty("threadId", found.get(i).threadId);
            messages.add(ref);
        }
        JsonObject result = new JsonObject();
        if (messages.size() > 0) {
            result.add("messages", messages);
        }
        if (from + max < found.size()) {
            result.addProperty("nextPageToken", String.valueOf(from + max));
        }
        result.addProperty("resultSizeEstimate", found.size());
        return result;
    }

    private static Object[] history(Mailbox box, Map<String, List<String>> query) {
        // Gmail requires startHistoryId and answers 404 when it is too old. Here a missing one
        // reads as 0 and returns every record. historyTypes is ignored, and the only records are
        // messagesAdded, never label changes or deletions.
        long start = Long.parseLong(first(query, "startHistoryId", "0"));
        String label = first(query, "labelId", null);
        JsonArray records = new JsonArray();
        for (Object[] record : box.history) {
            Stored stored = (Stored) record[1];
            if ((Long) record[0] > start && (label == null || stored.labelIds.contains(label))) {
                JsonObject ref = new JsonObject();
                ref.addProperty("id", stored.id);
                ref.addProperty("threadId", stored.threadId);
                JsonObject added = new JsonObject();
                JsonObject message = ref.deepCopy();
                message.add("labelIds", GSON.toJsonTree(stored.labelIds));
                added.add("message", message);
                JsonObject entry = new JsonObject();
                entry.addProperty("id", String.valueOf(record[0]));
                entry.add("messages", new JsonArray());
                entry.getAsJsonArray("messages").add(ref);
                entry.add("messagesAdded", new JsonArray());
                entry.getAsJsonArray("messagesAdded").add(added);
                records.add(entry);
            }
        }
        JsonObject result = new JsonObject();
        if (records.size() > 0) {
            result.add("history", records);
        }
        result.addProperty("historyId", String.valueOf(lastHistoryId));
        return ok(result);
    }

    /** Files the message as SENT for the sender, threaded by threadId or its references, and into the inbox of each recipient with a mailbox here. */
    private static JsonObject send(String account, Mailbox box, JsonObject request) throws MessagingException {
        byte[] raw = Base64.getUrlDecoder().decode(request.get("raw").getAsString().replace("=", ""));
        String threadId = request.has("threadId") ? request.get("threadId").getAsString() : null;
        Stored sent = store(box, raw, threadId, new ArrayList<>(Collections.singletonList("SENT")));
        Address[] recipients = sent.mime.getAllRecipients();
        for (Address address : recipients == null ? new Address[0] : recipients) {
            String to = ((InternetAddress) address).getAddress();
            if (BOXES.containsKey(to) && !to.equals(account)) {
                store(BOXES.get(to), sent.raw, null, new ArrayList<>(Arrays.asList("INBOX", "UNREAD")));
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", sent.id);
        result.addProperty("threadId", sent.threadId);
        result.add("labelIds", GSON.toJsonTree(sent.labelIds));
        return result;
    }

    private static JsonObject message(Stored stored, String format) throws MessagingException, IOException {
        JsonObject message = new JsonObject();
        message.addProperty("id", stored.id);
        message.addProperty("threadId", stored.threadId);
        message.add("labelIds", GSON.toJsonTree(stored.labelIds));
        message.addProperty("snippet", snippet(stored.mime));
        message.addProperty("historyId", String.valueOf(stored.historyId));
        message.addProperty("internalDate", String.valueOf(stored.internalDate));
        message.addProperty("sizeEstimate", stored.raw.length);
        if ("raw".equals(format)) {
            message.addProperty("raw", Base64.getUrlEncoder().encodeToString(stored.raw));
        } else if (!"minimal".equals(format)) {
            // For the metadata format this gives every top-level header and ignores
            // metadataHeaders. Gmail returns only the named headers when that parameter is given.
            message.add("payload", part(stored.mime, "", "full".equals(format)));
        }
        return message;
    }

    private static JsonObject part(Part part, String partId, boolean full) throws MessagingException, IOException {
        JsonObject json = new JsonObject();
        json.addProperty("partId", partId);
        json.addProperty("mimeType", part.getContentType().split(";")[0].trim().toLowerCase());
        json.addProperty("filename", part.getFileName() == null ? "" : part.getFileName());
        JsonArray headers = new JsonArray();
        for (java.util.Enumeration<?> e = part.getAllHeaders(); e.hasMoreElements(); ) {
            javax.mail.Header header = (javax.mail.Header) e.nextElement();
            JsonObject h = new JsonObject();
            h.addProperty("name", header.getName());
            h.addProperty("value", header.getValue());
            headers.add(h);
        }
        json.add("headers", headers);
        JsonObject body = new JsonObject();
        if (full && part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            JsonArray parts = new JsonArray();
            for (int i = 0; i < multipart.getCount(); i++) {
                parts.add(part(multipart.getBodyPart(i), (partId.isEmpty() ? "" : partId + ".") + i, true));
            }
            json.add("parts", parts);
            body.addProperty("size", 0);
        } else if (full) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = part.getInputStream()) {
                data.write(readAll(in));
            }
            body.addProperty("size", data.size());
            // Part data is always inlined here. Gmail gives attachment parts an attachmentId to
            // fetch separately instead of data.
            body.addProperty("data", Base64.getUrlEncoder().encodeToString(data.toByteArray()));
        }
        if (full) {
            json.add("body", body);
        }
        return json;
    }

    /** The first text of the message, HTML tags dropped, spaces collapsed, escaped and cut to 200 characters. */
    static String snippet(Part part) throws MessagingException, IOException {
        String text = text(part);
        if (text == null) {
            return "";
        }
        text = text.replaceAll("\\s+", " ").trim();
        text = text.length() > 200 ? text.substring(0, 200) : text;
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String text(Part part) throws MessagingException, IOException {
        if (part.isMimeType("text/plain")) {
            return String.valueOf(part.getContent());
        }
        if (part.isMimeType("text/html")) {
            return String.valueOf(part.getContent()).replaceAll("(?s)<(style|script)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ");
        }
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            String html = null;
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart child = multipart.getBodyPart(i);
                if (Part.ATTACHMENT.equalsIgnoreCase(child.getDisposition())) {
                    continue;
                }
                if (child.isMimeType("text/plain")) {
                    return text(child);
                }
                if (html == null) {
                    html = text(child);
                }
            }
            return html;
        }
        return null;
    }

    private static Object[] ok(JsonObject json) {
        return new Object[]{200, json.toString()};
    }

    /**
     * The error body carries only code and message, without the errors array and status field of
     * Google's API errors.
     */
    private static Object[] error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject result = new JsonObject();
        result.add("error", error);
        return new Object[]{code, result.toString()};
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.computeIfAbsent(decode(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return query;
    }

    private static String first(Map<String, List<String>> query, String name, String fallback) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? fallback : values.get(0);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
