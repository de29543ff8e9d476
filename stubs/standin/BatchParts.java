/*
 * Stand-in helper for the Gmail API v1 stand-in: reads and writes the MIME multipart bodies of
 * Google's batch endpoint (multipart/mixed of application/http parts) and of the multipart upload
 * protocol (multipart/related: JSON metadata, then the media).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BatchParts {
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /** The boundary parameter of a multipart content type, or null. */
    static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) return null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String b = p.substring(9).trim();
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) b = b.substring(1, b.length() - 1);
                return b.length() > 0 ? b : null;
            }
        }
        return null;
    }

    /** The parts between the delimiters (each with its own headers), or null when malformed. */
    static List<byte[]> split(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(LATIN1);
        List<byte[]> parts = new ArrayList<byte[]>();
        int pos = indexOf(body, delim, 0);
        if (pos < 0) return null;
        while (true) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') return parts;
            while (start < body.length && body[start] != '\n') start++;
            start++;
            int next = indexOf(body, delim, start);
            if (next < 0) return null;
            int end = next;
            if (end > start && body[end - 1] == '\n') end--;
            if (end > start && body[end - 1] == '\r') end--;
            parts.add(Arrays.copyOfRange(body, start, end));
            pos = next;
        }
    }

    /** Index just past the blank line that ends a header block, or -1. */
    static int headerEnd(byte[] b, int from) {
        for (int i = from; i < b.length; i++) {
            if (b[i] != '\n') continue;
            if (i + 1 < b.length && b[i + 1] == '\n') return i + 2;
            if (i + 2 < b.length && b[i + 1] == '\r' && b[i + 2] == '\n') return i + 3;
        }
        return -1;
    }

    /** Header lines (names in lower case) of b[from, to), after skipLines first lines. */
    static Map<String, String> headers(byte[] b, int from, int to, int skipLines) {
        Map<String, String> h = new LinkedHashMap<String, String>();
        String[] lines = new String(b, from, to - from, LATIN1).split("\r?\n");
        for (int i = skipLines; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) h.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
        }
        return h;
    }

    static String firstLine(byte[] b, int from) {
        int end = from;
        while (end < b.length && b[end] != '\n') end++;
        return new String(b, from, end - from, LATIN1).trim();
    }

    /** The body of a part after its headers. */
    static byte[] content(byte[] part) {
        int end = part.length > 0 && firstLine(part, 0).length() == 0 ? (part[0] == '\r' ? 2 : 1) : headerEnd(part, 0);
        return end < 0 ? new byte[0] : Arrays.copyOfRange(part, Math.min(end, part.length), part.length);
    }

    /**
     * The requests of a batch body: each part holds a request line with an absolute or relative
     * URL, headers and a body. Headers the part lacks (Authorization) come from the outer request.
     * Returns null when malformed; contentIds receives each part's Content-ID.
     */
    static List<StandInServer.Req> requests(StandInServer.Req outer, String boundary, List<String> contentIds) throws IOException {
        List<byte[]> parts = split(outer.body, boundary);
        if (parts == null) return null;
        List<StandInServer.Req> reqs = new ArrayList<StandInServer.Req>();
        for (byte[] part : parts) {
            int outerEnd = headerEnd(part, 0);
            if (outerEnd < 0) return null;
            Map<String, String> partHeaders = headers(part, 0, outerEnd, 0);
            String[] requestLine = firstLine(part, outerEnd).split(" ");
            if (requestLine.length < 2) return null;
            int innerEnd = headerEnd(part, outerEnd);
            if (innerEnd < 0) innerEnd = part.length;
            Map<String, String> h = headers(part, outerEnd, innerEnd, 1);
            for (Map.Entry<String, String> e : outer.headers.entrySet()) {
                if (!h.containsKey(e.getKey()) && !e.getKey().startsWith("content-")) h.put(e.getKey(), e.getValue());
            }
            int bodyEnd = part.length;
            if (h.containsKey("content-length")) bodyEnd = Math.min(part.length, innerEnd + Integer.parseInt(h.get("content-length")));
            URI uri = URI.create(requestLine[1]);
            String base = uri.getScheme() != null ? uri.getScheme() + "://" + uri.getRawAuthority() : outer.base;
            reqs.add(new StandInServer.Req(requestLine[0].toUpperCase(Locale.ROOT), uri.getRawPath(), uri.getRawQuery(), h,
                    Arrays.copyOfRange(part, innerEnd, bodyEnd), base));
            contentIds.add(partHeaders.get("content-id"));
        }
        return reqs;
    }

    /** A multipart/mixed batch answer: one application/http part per response, in order. */
    static StandInServer.Resp response(List<StandInServer.Resp> resps, List<String> contentIds) throws IOException {
        String boundary = "batch_" + StandInServer.randomHex(12);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < resps.size(); i++) {
            StandInServer.Resp r = resps.get(i);
            StringBuilder sb = new StringBuilder();
            sb.append("--").append(boundary).append("\r\n");
            sb.append("Content-Type: application/http\r\n");
            String id = contentIds.get(i);
            if (id != null) {
                boolean angle = id.startsWith("<") && id.endsWith(">");
                sb.append("Content-ID: ").append(angle ? "<response-" + id.substring(1) : "response-" + id).append("\r\n");
            }
            sb.append("\r\n");
            sb.append("HTTP/1.1 ").append(r.code).append(' ').append(StandInServer.Resp.reason(r.code)).append("\r\n");
            for (Map.Entry<String, String> e : r.headers.entrySet()) sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            if (r.contentType != null) sb.append("Content-Type: ").append(r.contentType).append("\r\n");
            sb.append("Content-Length: ").append(r.body.length).append("\r\n\r\n");
            out.write(sb.toString().getBytes(StandInServer.UTF8));
            out.write(r.body);
            out.write("\r\n".getBytes(LATIN1));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(LATIN1));
        return new StandInServer.Resp(200, "multipart/mixed; boundary=" + boundary, out.toByteArray());
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i + what.length <= b.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
