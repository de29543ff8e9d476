package Xml.Index;

import Utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the mail index of earlier versions, the XML file "&lt;dbName&gt;.xml" beside the SQLite
 * index, one element per synced Lotus document:
 * &lt;message unid="..." lotusTime="..." messageId="..." folders="A~#~B" syncTime="..." unread="true"/&gt;
 * with dates as CommonUtils.formatDateTime writes them. A fresh installation has no such file.
 */
public final class IndexFileReader {

    private final File file;

    public IndexFileReader(String dbName) {
        // With no directory part in dbName, the path is taken relative to the working directory.
        this.file = new File(dbName + ".xml");
    }

    /**
     * Entries keyed by unid, without Google ids; empty when there is no old index.
     */
    public final Map<String, EmailIndexEntry> readEntries() throws IOException {
        Map<String, EmailIndexEntry> entries = new HashMap<String, EmailIndexEntry>();
        if (!file.exists()) {
            return entries;
        }
        NodeList nodes;
        try {
            // Any parse failure is rethrown as IOException naming the file.
            nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getDocumentElement().getElementsByTagName("message");
        } catch (Exception e) {
            throw new IOException("Can't read the old index " + file + ": " + CommonUtils.getErrorMessage(e), e);
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            // A missing unid attribute gives the key "". A later element with the same unid
            // replaces the earlier one.
            String unid = node.getAttribute("unid");
            // The separator must be the one the old index used to join folder names.
            String[] folders = CommonUtils.splitToList(node.getAttribute("folders"), "~#~").toArray(new String[0]);
            // -1 stands for an entry with no row id. Boolean.parseBoolean gives false for a
            // missing unread attribute and for anything but "true" in any case.
            entries.put(unid, new EmailIndexEntry(-1, unid, CommonUtils.parseDateTime(node.getAttribute("lotusTime")),
                    node.getAttribute("messageId"), null, null, null, folders,
                    CommonUtils.parseDateTime(node.getAttribute("syncTime")),
                    Boolean.parseBoolean(node.getAttribute("unread")), null));
        }
        return entries;
    }
}
