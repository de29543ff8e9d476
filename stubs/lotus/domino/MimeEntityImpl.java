// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.codec.binary.Base64;

/**
 * One entity of a MIME item, parsed from the item's raw message text with javax.mail. The
 * content is held decoded; getReader gives it in the entity's current transfer encoding, which
 * encodeContent changes (together with the Content-Transfer-Encoding header).
 */
final class MimeEntityImpl implements MIMEEntity {
    private static final String[] ENCODINGS = { null, "quoted-printable", "base64", "7bit", "8bit", "binary" };

    private final List<String[]> headers = new ArrayList<String[]>();
    private final List<MimeEntityImpl> children = new ArrayList<MimeEntityImpl>();
    private MimeEntityImpl parent;
    private String type = "text";
    private String charset;
    private String boundary;
    private byte[] content = new byte[0];
    private int encoding = ENC_NONE;

    static MimeEntityImpl parse(String raw) throws NotesException {
        try {
            MimeMessage message = new MimeMessage(javax.mail.Session.getInstance(new Properties()),
                    new ByteArrayInputStream(raw.getBytes("UTF-8")));
            return fromPart(message, message.getRawInputStream(), null);
        } catch (Exception e) {
            throw new NotesException(NotesException.ERR_ERROR, "Can't parse MIME item: " + e.getMessage(), e);
        }
    }

    private static MimeEntityImpl fromPart(MimePart part, InputStream raw, MimeEntityImpl parent) throws MessagingException, IOException {
        MimeEntityImpl e = new MimeEntityImpl();
        e.parent = parent;
        for (Enumeration<?> lines = part.getAllHeaderLines(); lines.hasMoreElements();) {
            String line = MimeUtility.unfold((String) lines.nextElement());
            int colon = line.indexOf(':');
            if (colon > 0)
                e.headers.add(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
        }
        ContentType ct = new ContentType(part.getContentType());
        e.type = ct.getPrimaryType();
        e.charset = ct.getParameter("charset");
        String cte = part.getEncoding();
        e.encoding = ENC_EXTENSION;
        for (int i = 0; i < ENCODINGS.length; i++)
            if (cte == null ? ENCODINGS[i] == null : cte.equalsIgnoreCase(ENCODINGS[i]))
                e.encoding = ENC_NONE + i;
        byte[] bytes = readAll(raw);
        if (e.type.equalsIgnoreCase("multipart")) {
            e.boundary = ct.getParameter("boundary");
            MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(bytes, part.getContentType()));
            for (int i = 0; i < multipart.getCount(); i++) {
                MimeBodyPart child = (MimeBodyPart) multipart.getBodyPart(i);
                e.children.add(fromPart(child, child.getRawInputStream(), e));
            }
        } else if (e.encoding == ENC_BASE64 || e.encoding == ENC_QUOTED_PRINTABLE) {
            e.content = readAll(MimeUtility.decode(new ByteArrayInputStream(bytes), cte));
        } else {
            e.content = bytes;
        }
        return e;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The content in the current transfer encoding. */
    private String encodedContent() throws NotesException {
        try {
            if (encoding == ENC_BASE64)
                return new String(new Base64(76, "\r\n".getBytes("US-ASCII")).encode(content), "US-ASCII");
            if (encoding == ENC_QUOTED_PRINTABLE) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                OutputStream qp = MimeUtility.encode(out, "quoted-printable");
                qp.write(content);
                qp.close();
                return out.toString("US-ASCII");
            }
            String cs = charset != null ? MimeUtility.javaCharset(charset) : type.equalsIgnoreCase("text") ? "UTF-8" : "ISO-8859-1";
            return new String(content, cs);
        } catch (Exception e) {
            throw new NotesException(NotesException.ERR_ERROR, "Can't encode MIME content: " + e.getMessage(), e);
        }
    }

    /** The entity (and its children) as MIME text. */
    String serialize() throws NotesException {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) throws NotesException {
        sb.append(getBoundaryStart()).append(getHeaders()).append("\r\n");
        if (boundary == null)
            sb.append(encodedContent());
        for (MimeEntityImpl child : children)
            child.write(sb);
        sb.append(getBoundaryEnd());
    }

    public String getContentType() {
        return type;
    }

    public String getHeaders() {
        StringBuilder sb = new StringBuilder();
        for (String[] h : headers)
            sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        return sb.toString();
    }

    public Vector getHeaderObjects() {
        Vector<MIMEHeader> result = new Vector<MIMEHeader>();
        for (final String[] h : headers)
            result.add(new MIMEHeader() {
                public String getHeaderName() {
                    return h[0];
                }

                /** The value without parameters (for the Content-* headers, which carry them). */
                public String getHeaderVal() {
                    int semi = h[1].indexOf(';');
                    return semi >= 0 && h[0].toLowerCase().startsWith("content-") ? h[1].substring(0, semi).trim() : h[1];
                }

                public String getHeaderValAndParams() {
                    return h[1];
                }

                public void recycle() {
                    // Nothing to free: the stand-in holds no native handles.
                }
            });
        return result;
    }

    public int getEncoding() {
        return encoding;
    }

    public void encodeContent(int newEncoding) throws NotesException {
        if (newEncoding < ENC_NONE || newEncoding > ENC_IDENTITY_BINARY)
            throw new NotesException(NotesException.ERR_ERROR, "Unsupported MIME encoding: " + newEncoding);
        encoding = newEncoding;
        for (int i = 0; i < headers.size(); i++)
            if (headers.get(i)[0].equalsIgnoreCase("Content-Transfer-Encoding"))
                headers.remove(i--);
        if (encoding != ENC_NONE)
            headers.add(new String[] { "Content-Transfer-Encoding", ENCODINGS[encoding - ENC_NONE] });
    }

    public Reader getReader() throws NotesException {
        return new StringReader(boundary == null ? encodedContent() : "");
    }

    /** The delimiter line before a child of a multipart entity (with the line break before it). */
    public String getBoundaryStart() {
        return parent == null ? "" : "\r\n--" + parent.boundary + "\r\n";
    }

    /** The closing delimiter of a multipart entity. */
    public String getBoundaryEnd() {
        return boundary == null ? "" : "\r\n--" + boundary + "--\r\n";
    }

    public MIMEEntity getFirstChildEntity() {
        return children.isEmpty() ? null : children.get(0);
    }

    public MIMEEntity getNextSibling() {
        if (parent == null)
            return null;
        int i = parent.children.indexOf(this);
        return i + 1 < parent.children.size() ? parent.children.get(i + 1) : null;
    }

    public void recycle() {
        // Nothing to free: the stand-in holds no native handles.
    }
}
