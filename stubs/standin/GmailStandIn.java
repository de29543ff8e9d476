/*
 * Stand-in for the Gmail API v1 (www.googleapis.com/gmail/v1/users/..., the media upload path
 * /upload/gmail/v1/users/... and the batch endpoint /batch/gmail/v1) for one mailbox: labels
 * list/create/get, messages insert (simple, multipart and resumable uploads, or JSON raw), list,
 * get, modify, threads get. Messages are kept in memory as their RFC 822 bytes.
 */
package standin;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonErrorContainer;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.api.services.gmail.model.ModifyMessageRequest;
import com.google.api.services.gmail.model.Thread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

public final class GmailStandIn {
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    /**
     * These eight are the only system labels here, so ids such as CHAT or the CATEGORY_ labels
     * that Gmail also lists are rejected as invalid labels by this stub.
     */
    private static final String[] SYSTEM_LABELS = {"INBOX", "UNREAD", "SENT", "TRASH", "DRAFT", "SPAM", "STARRED", "IMPORTANT"};

    private final StandInServer server;
    private final Map<String, Label> labels = new LinkedHashMap<String, Label>();
    private final Map<String, Msg> messages = new LinkedHashMap<String, Msg>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    private long history = 1000;
    private long lastId = System.currentTimeMillis() << 20;
    private int labelSeq;

    /** A message as the stand-in keeps it. */
    private static final class Msg {
        String id;
        String threadId;
        Set<String> labelIds = new LinkedHashSet<String>();
        byte[] raw;
        long internalDate;
        long historyId;
        String messageId;
    }

    /** A resumable upload session. */
    private static final class Upload {
        Message meta;
        boolean dateHeader;
        long total = -1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    /** A copy of a stored message, for tests. */
    public static final class StoredMessage {
        public final String id;
        public final List<String> labelIds;
        public final byte[] raw;
        /** The Message-ID header as stored, or null. */
        public final String messageId;

        private StoredMessage(Msg m) {
            id = m.id;
            labelIds = Collections.unmodifiableList(new ArrayList<String>(m.labelIds));
            raw = m.raw.clone();
            messageId = m.messageId;
        }
    }

    GmailStandIn(StandInServer server) {
        this.server = server;
        for (String id : SYSTEM_LABELS) labels.put(id, new Label().setId(id).setName(id).setType("system"));
    }

    // ---- test-facing API ----

    public synchronized List<StoredMessage> messages() {
        List<StoredMessage> list = new ArrayList<StoredMessage>();
        for (Msg m : messages.values()) list.add(new StoredMessage(m));
        return list;
    }

    /** Label id to name, system labels first. */
    public synchronized Map<String, String> labels() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (Label l : labels.values()) m.put(l.getId(), l.getName());
        return m;
    }

    /** Creates a user label as if made in Gmail; returns its id. */
    public synchronized String createLabel(String name) {
        if (labelNamed(name) != null) throw new IllegalArgumentException("Label name exists or conflicts: " + name);
        return newLabel(new Label().setName(name)).getId();
    }

    /** Adds labels to a message as if done in Gmail (e.g. TRASH to trash it). */
    public synchronized void addLabels(String id, String... labelIds) {
        relabel(id, Arrays.asList(labelIds), Collections.<String>emptyList());
    }

    /** Removes labels from a message as if done in Gmail (e.g. UNREAD to mark it read). */
    public synchronized void removeLabels(String id, String... labelIds) {
        relabel(id, Collections.<String>emptyList(), Arrays.asList(labelIds));
    }

    public void markRead(String id) {
        removeLabels(id, "UNREAD");
    }

    public void trash(String id) {
        addLabels(id, "TRASH");
    }

    private void relabel(String id, List<String> add, List<String> remove) {
        Msg m = messages.get(id);
        if (m == null) throw new IllegalArgumentException("No message " + id);
        String bad = unknownLabel(add, remove);
        if (bad != null) throw new IllegalArgumentException("Invalid label: " + bad);
        applyLabels(m, add, remove);
    }

    // ---- HTTP ----

    synchronized StandInServer.Resp handle(StandInServer.Req req) throws Exception {
        if (req.path.equals("/batch/gmail/v1")) {
            return req.method.equals("POST") ? batch(req) : error(405, "Method Not Allowed", "httpMethodNotAllowed");
        }
        boolean upload = req.path.startsWith("/upload/");
        String prefix = upload ? "/upload/gmail/v1/users/" : "/gmail/v1/users/";
        if (!req.path.startsWith(prefix)) return error(404, "Not Found", "notFound");
        String[] seg = req.path.substring(prefix.length()).split("/", -1);
        for (int i = 0; i < seg.length; i++) seg[i] = URLDecoder.decode(seg[i], "UTF-8");
        if (seg.length < 2) return error(404, "Not Found", "notFound");
        if (!seg[0].equals("me") && !seg[0].equalsIgnoreCase(server.accountOf(req))) {
            return error(403, "Delegation denied for " + server.accountOf(req), "forbidden");
        }
        String m = req.method;
        if (upload) {
            if (seg.length != 2 || !seg[1].equals("messages")) return error(404, "Not Found", "notFound");
            if (m.equals("POST")) return uploadStart(req);
            if (m.equals("PUT")) return uploadPut(req);
        } else if (seg[1].equals("labels")) {
            if (seg.length == 2 && m.equals("GET")) return listLabels();
            if (seg.length == 2 && m.equals("POST")) return createLabel(req);
            if (seg.length == 3 && m.equals("GET")) {
                Label l = labels.get(seg[2]);
                return l == null ? error(404, "Not Found", "notFound") : ok(l);
            }
        } else if (seg[1].equals("messages")) {
            if (seg.length == 2 && m.equals("GET")) return listMessages(req);
            if (seg.length == 2 && m.equals("POST")) {
                Message meta = parse(req.body, Message.class);
                if (meta.getRaw() == null) return error(400, "'raw' RFC822 payload message string or uploading message via /upload/* URL required", "invalidArgument");
                return insert(meta, meta.decodeRaw(), "dateHeader".equals(req.param("internalDateSource")));
            }
            if (seg.length == 3 && m.equals("GET")) return getMessage(req, seg[2]);
            if (seg.length == 4 && seg[3].equals("modify") && m.equals("POST")) return modify(req, seg[2]);
        } else if (seg[1].equals("threads")) {
            if (seg.length == 3 && m.equals("GET")) return getThread(req, seg[2]);
        }
        return error(404, "Not Found", "notFound");
    }

    static StandInServer.Resp error(int code, String message, String reason) throws IOException {
        GoogleJsonError.ErrorInfo info = new GoogleJsonError.ErrorInfo();
        info.setDomain("global");
        info.setReason(reason);
        info.setMessage(message);
        GoogleJsonError e = new GoogleJsonError();
        e.setCode(code);
        e.setMessage(message);
        e.setErrors(Collections.singletonList(info));
        GoogleJsonErrorContainer c = new GoogleJsonErrorContainer();
        c.setError(e);
        return StandInServer.Resp.json(code, JSON.toString(c));
    }

    private static StandInServer.Resp ok(Object o) throws IOException {
        return StandInServer.Resp.json(200, JSON.toString(o));
    }

    private static <T> T parse(byte[] body, Class<T> type) throws IOException {
        String s = new String(body, StandInServer.UTF8).trim();
        return JSON.fromString(s.length() == 0 ? "{}" : s, type);
    }

    private StandInServer.Resp listLabels() throws IOException {
        return ok(new ListLabelsResponse().setLabels(new ArrayList<Label>(labels.values())));
    }

    private StandInServer.Resp createLabel(StandInServer.Req req) throws IOException {
        Label in = parse(req.body, Label.class);
        if (in.getName() == null || in.getName().trim().length() == 0) return error(400, "Invalid label name", "invalidArgument");
        if (labelNamed(in.getName()) != null) return error(409, "Label name exists or conflicts", "failedPrecondition");
        return ok(newLabel(in));
    }

    private Label labelNamed(String name) {
        for (Label l : labels.values()) {
            if (l.getName().equalsIgnoreCase(name.trim())) return l;
        }
        return null;
    }

    private Label newLabel(Label in) {
        Label l = new Label().setId("Label_" + (++labelSeq)).setName(in.getName().trim()).setType("user")
                .setLabelListVisibility(in.getLabelListVisibility()).setMessageListVisibility(in.getMessageListVisibility());
        labels.put(l.getId(), l);
        return l;
    }

    private String unknownLabel(List<String> a, List<String> b) {
        for (List<String> list : Arrays.asList(a, b)) {
            if (list == null) continue;
            for (String id : list) {
                if (!labels.containsKey(id)) return id;
            }
        }
        return null;
    }

    private void applyLabels(Msg m, List<String> add, List<String> remove) {
        if (remove != null) m.labelIds.removeAll(remove);
        if (add != null) m.labelIds.addAll(add);
        m.historyId = ++history;
    }

    // ---- messages ----

    private StandInServer.Resp listMessages(StandInServer.Req req) throws IOException {
        String q = req.param("q");
        String msgId = null;
        if (q != null && q.trim().length() > 0) {
            q = q.trim();
            // Only rfc822msgid: searches are answered; any other query gets a 400 here, where
            // Gmail would run its full search syntax.
            if (!q.toLowerCase(Locale.ROOT).startsWith("rfc822msgid:")) return error(400, "Search query not supported by the stand-in: " + q, "invalidArgument");
            msgId = normalizeMessageId(q.substring("rfc822msgid:".length()));
        }
        boolean spamTrash = "true".equals(req.param("includeSpamTrash"));
        List<Message> found = new ArrayList<Message>();
        List<Msg> all = new ArrayList<Msg>(messages.values());
        Collections.reverse(all);
        for (Msg m : all) {
            if (!spamTrash && (m.labelIds.contains("TRASH") || m.labelIds.contains("SPAM"))) continue;
            if (!m.labelIds.containsAll(req.params("labelIds"))) continue;
            if (msgId != null && (m.messageId == null || !normalizeMessageId(m.messageId).equalsIgnoreCase(msgId))) continue;
            found.add(new Message().setId(m.id).setThreadId(m.threadId));
        }
        int max = req.param("maxResults") != null ? Math.min(500, Integer.parseInt(req.param("maxResults"))) : 100;
        // The page token is the decimal offset of the next match in the newest-first list, for
        // example "100" after a first page of 100, unlike Gmail's opaque tokens.
        int from = req.param("pageToken") != null ? Integer.parseInt(req.param("pageToken")) : 0;
        int to = Math.min(found.size(), from + max);
        // The estimate here is the exact count of matching messages after filtering, while Gmail's
        // resultSizeEstimate is only an approximation.
        ListMessagesResponse r = new ListMessagesResponse().setResultSizeEstimate((long) found.size());
        if (from < to) r.setMessages(new ArrayList<Message>(found.subList(from, to)));
        if (to < found.size()) r.setNextPageToken(String.valueOf(to));
        return ok(r);
    }

    private static String normalizeMessageId(String s) {
        s = s.trim();
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1).trim();
        if (s.startsWith("<") && s.endsWith(">")) s = s.substring(1, s.length() - 1).trim();
        return s;
    }

    private StandInServer.Resp getMessage(StandInServer.Req req, String id) throws Exception {
        Msg m = messages.get(id);
        if (m == null) return error(404, "Not Found", "notFound");
        String format = req.param("format") == null ? "full" : req.param("format");
        if (!Arrays.asList("full", "metadata", "minimal", "raw").contains(format)) {
            return error(400, "Invalid value for format: " + format, "invalidArgument");
        }
        return ok(format(m, format, req.params("metadataHeaders")));
    }

    private Message format(Msg m, String format, List<String> metadataHeaders) throws Exception {
        Message out = new Message().setId(m.id).setThreadId(m.threadId)
                .setLabelIds(m.labelIds.isEmpty() ? null : new ArrayList<String>(m.labelIds))
                .setHistoryId(BigInteger.valueOf(m.historyId)).setInternalDate(m.internalDate).setSizeEstimate(m.raw.length);
        if (format.equals("raw")) {
            out.encodeRaw(m.raw);
        } else if (format.equals("metadata")) {
            MimeMessage mime = mime(m.raw);
            out.setPayload(new MessagePart().setMimeType(baseType(mime)).setHeaders(headers(mime, metadataHeaders)));
        } else if (format.equals("full")) {
            out.setPayload(part(mime(m.raw), ""));
        }
        return out;
    }

    private static MimeMessage mime(byte[] raw) throws MessagingException {
        return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw));
    }

    private static String baseType(Part p) throws MessagingException {
        String type = p.getContentType();
        try {
            return type == null ? "text/plain" : new ContentType(type).getBaseType().toLowerCase(Locale.ROOT);
        } catch (MessagingException e) {
            return "text/plain";
        }
    }

    private static List<MessagePartHeader> headers(Part p, List<String> only) throws MessagingException {
        List<MessagePartHeader> list = new ArrayList<MessagePartHeader>();
        Enumeration<?> e = p.getAllHeaders();
        while (e.hasMoreElements()) {
            Header h = (Header) e.nextElement();
            boolean wanted = only == null || only.isEmpty();
            if (!wanted) {
                for (String name : only) wanted |= name.equalsIgnoreCase(h.getName());
            }
            if (wanted) list.add(new MessagePartHeader().setName(h.getName()).setValue(decode(MimeUtility.unfold(h.getValue()).trim())));
        }
        return list;
    }

    /** Header values are given with RFC 2047 encoded words decoded, as Gmail gives them. */
    private static String decode(String value) {
        try {
            return MimeUtility.decodeText(value);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static MessagePart part(Part p, String partId) throws MessagingException, IOException {
        MessagePart mp = new MessagePart().setPartId(partId).setMimeType(baseType(p))
                .setFilename(p.getFileName() == null ? "" : p.getFileName()).setHeaders(headers(p, null));
        if (p.isMimeType("multipart/*")) {
            Multipart mm = (Multipart) p.getContent();
            List<MessagePart> parts = new ArrayList<MessagePart>();
            for (int i = 0; i < mm.getCount(); i++) parts.add(part(mm.getBodyPart(i), (partId.length() == 0 ? "" : partId + ".") + i));
            mp.setParts(parts).setBody(new MessagePartBody().setSize(0));
        } else {
            byte[] data = StandInServer.readAll(((MimePart) p).getInputStream());
            mp.setBody(new MessagePartBody().setSize(data.length).setData(Base64.encodeBase64URLSafeString(data)));
        }
        return mp;
    }

    private StandInServer.Resp modify(StandInServer.Req req, String id) throws Exception {
        Msg m = messages.get(id);
        if (m == null) return error(404, "Not Found", "notFound");
        ModifyMessageRequest r = parse(req.body, ModifyMessageRequest.class);
        String bad = unknownLabel(r.getAddLabelIds(), r.getRemoveLabelIds());
        if (bad != null) return error(400, "Invalid label: " + bad, "invalidArgument");
        applyLabels(m, r.getAddLabelIds(), r.getRemoveLabelIds());
        return ok(format(m, "minimal", null));
    }

    private StandInServer.Resp getThread(StandInServer.Req req, String id) throws Exception {
        String format = req.param("format") == null ? "full" : req.param("format");
        if (!Arrays.asList("full", "metadata", "minimal").contains(format)) {
            return error(400, "Invalid value for format: " + format, "invalidArgument");
        }
        List<Message> list = new ArrayList<Message>();
        long historyId = 0;
        for (Msg m : messages.values()) {
            if (!m.threadId.equals(id)) continue;
            list.add(format(m, format, req.params("metadataHeaders")));
            historyId = Math.max(historyId, m.historyId);
        }
        if (list.isEmpty()) return error(404, "Not Found", "notFound");
        return ok(new Thread().setId(id).setHistoryId(BigInteger.valueOf(historyId)).setMessages(list));
    }

    /** Checks the insert metadata: labels must exist, a given thread must exist. */
    private StandInServer.Resp checkMeta(Message meta) throws IOException {
        String bad = unknownLabel(meta.getLabelIds(), null);
        if (bad != null) return error(400, "Invalid label: " + bad, "invalidArgument");
        if (meta.getThreadId() != null && !threadExists(meta.getThreadId())) return error(404, "Not Found", "notFound");
        return null;
    }

    private boolean threadExists(String threadId) {
        for (Msg m : messages.values()) {
            if (m.threadId.equals(threadId)) return true;
        }
        return false;
    }

    private StandInServer.Resp insert(Message meta, byte[] raw, boolean dateHeader) throws Exception {
        StandInServer.Resp bad = checkMeta(meta);
        if (bad != null) return bad;
        Msg m = new Msg();
        try {
            MimeMessage mime = mime(raw);
            if (raw.length == 0 || !mime.getAllHeaders().hasMoreElements()) return error(400, "Invalid raw message", "invalidArgument");
            m.messageId = mime.getHeader("Message-ID", null);
            Date sent = dateHeader ? mime.getSentDate() : null;
            m.internalDate = sent != null ? sent.getTime() : System.currentTimeMillis();
        } catch (MessagingException e) {
            return error(400, "Invalid raw message: " + e.getMessage(), "invalidArgument");
        }
        m.id = Long.toHexString(++lastId);
        m.threadId = meta.getThreadId() != null ? meta.getThreadId() : m.id;
        m.raw = raw;
        if (meta.getLabelIds() != null) m.labelIds.addAll(meta.getLabelIds());
        m.historyId = ++history;
        messages.put(m.id, m);
        return ok(new Message().setId(m.id).setThreadId(m.threadId).setLabelIds(m.labelIds.isEmpty() ? null : new ArrayList<String>(m.labelIds)));
    }

    // ---- uploads ----

    private StandInServer.Resp uploadStart(StandInServer.Req req) throws Exception {
        String type = req.param("uploadType");
        boolean dateHeader = "dateHeader".equals(req.param("internalDateSource"));
        if ("media".equals(type)) return insert(new Message(), req.body, dateHeader);
        if ("multipart".equals(type)) {
            String boundary = BatchParts.boundary(req.header("Content-Type"));
            List<byte[]> parts = boundary == null ? null : BatchParts.split(req.body, boundary);
            if (parts == null || parts.size() != 2) return error(400, "Bad multipart upload request", "badRequest");
            return insert(parse(BatchParts.content(parts.get(0)), Message.class), BatchParts.content(parts.get(1)), dateHeader);
        }
        if (!"resumable".equals(type)) return error(400, "Upload requests must include an uploadType URL parameter", "badRequest");
        if (req.param("upload_id") != null) return error(400, "Bad upload request", "badRequest");
        Upload u = new Upload();
        u.meta = parse(req.body, Message.class);
        StandInServer.Resp bad = checkMeta(u.meta);
        if (bad != null) return bad;
        u.dateHeader = dateHeader;
        if (req.header("X-Upload-Content-Length") != null) u.total = Long.parseLong(req.header("X-Upload-Content-Length"));
        String id = StandInServer.randomHex(16);
        uploads.put(id, u);
        StandInServer.Resp r = new StandInServer.Resp(200, null, new byte[0]);
        r.headers.put("Location", req.base + req.path + "?uploadType=resumable&upload_id=" + id);
        return r;
    }

    private StandInServer.Resp uploadPut(StandInServer.Req req) throws Exception {
        String id = req.param("upload_id");
        Upload u = id == null ? null : uploads.get(id);
        if (u == null) return error(404, "Not Found", "notFound");
        String range = req.header("Content-Range");
        long received = u.data.size();
        if (range == null) {
            u.data.write(req.body);
            u.total = u.data.size();
        } else {
            // "bytes first-last/total", "bytes first-last/*" or the status query "bytes */total"
            String spec = range.trim().replaceFirst("(?i)^bytes[ =]", "").trim();
            int slash = spec.indexOf('/');
            if (slash < 0) return error(400, "Bad Content-Range: " + range, "badRequest");
            String totalPart = spec.substring(slash + 1).trim();
            if (!totalPart.equals("*")) u.total = Long.parseLong(totalPart);
            String span = spec.substring(0, slash).trim();
            if (!span.equals("*")) {
                long first = Long.parseLong(span.substring(0, span.indexOf('-')).trim());
                if (first <= received) {
                    int skip = (int) (received - first);
                    if (skip < req.body.length) u.data.write(req.body, skip, req.body.length - skip);
                }
            }
        }
        if (u.total >= 0 && u.data.size() >= u.total) {
            uploads.remove(id);
            return insert(u.meta, u.data.toByteArray(), u.dateHeader);
        }
        StandInServer.Resp r = new StandInServer.Resp(308, null, new byte[0]);
        if (u.data.size() > 0) r.headers.put("Range", "bytes=0-" + (u.data.size() - 1));
        return r;
    }

    // ---- batch ----

    private StandInServer.Resp batch(StandInServer.Req req) throws Exception {
        String boundary = BatchParts.boundary(req.header("Content-Type"));
        List<String> contentIds = new ArrayList<String>();
        List<StandInServer.Req> parts = boundary == null ? null : BatchParts.requests(req, boundary, contentIds);
        if (parts == null) return error(400, "Failed to parse batch request", "badRequest");
        if (parts.size() > 100) return error(400, "Too many requests in batch (the limit is 100)", "badRequest");
        List<StandInServer.Resp> answers = new ArrayList<StandInServer.Resp>();
        for (StandInServer.Req part : parts) {
            if (!part.path.startsWith("/gmail/v1/")) answers.add(error(404, "Not Found", "notFound"));
            else answers.add(part.bearer() == null ? error(401, "Login Required", "required") : handle(part));
        }
        return BatchParts.response(answers, contentIds);
    }
}
