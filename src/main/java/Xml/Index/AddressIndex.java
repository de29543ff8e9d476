package Xml.Index;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The contacts index: one record per linked pair of a Google contact and a Notes document, keyed by
 * the Google id, with the times each side had at its last sync. A Google id counts as indexed while
 * unidById holds it; save() writes only those records, so an id removed from unidById alone is
 * dropped with the next save.
 */
public final class AddressIndex {

    /** Google id to the UNID of the linked Notes document. */
    public final HashMap<String, String> unidById = new HashMap<String, String>();
    /** Google id to the replica id of the address book holding the Notes document. */
    public final HashMap<String, String> replicaIdById = new HashMap<String, String>();
    /** Google id to the Notes full name of the document. */
    public final HashMap<String, String> fullNameById = new HashMap<String, String>();
    /** Google id to the self link of the Google contact. */
    public final HashMap<String, String> selfUriById = new HashMap<String, String>();
    /** Google id to the Notes groups of the contact (name to group id) recorded at its last sync. */
    public final HashMap<String, TreeMap<String, String>> groupMappings = new HashMap<String, TreeMap<String, String>>();
    /** Google id to the updated time of the Google contact at its last sync. */
    public final HashMap<String, Date> updatedById = new HashMap<String, Date>();
    /** UNID to the last-modified time of the Notes document at its last sync. */
    public final HashMap<String, Date> syncDatesByUnid = new HashMap<String, Date>();

    /**
     * Set only by the path constructor. save() writes to this path.
     */
    private String path;

    /**
     * An index held only in memory, with no file behind it.
     */
    public AddressIndex() {
    }

    /**
     * Opens the index stored at path; a missing file gives an empty index that save() creates.
     */
    public AddressIndex(String path) throws IOException {
        this.path = path;
        File file = new File(path);
        // isFile is false both for a missing path and for a directory, and either gives an empty
        // index.
        if (file.isFile()) {
            load(file);
        }
    }

    public String getSelfUri(String googleId) {
        return selfUriById.get(googleId);
    }

    /**
     * Returns the Google id linked to the Notes document, or null when the UNID is not indexed.
     */
    public String getGoogleIdByUnid(String unid) {
        // Scans every pair. If two Google ids share a UNID, which one is returned is not defined
        // by HashMap order.
        for (Map.Entry<String, String> pair : unidById.entrySet()) {
            if (unid.equals(pair.getValue())) {
                return pair.getKey();
            }
        }
        return null;
    }

    /**
     * Links a Google contact to a Notes document; null groups keep the groups recorded before.
     */
    public void addEntry(String googleId, String unid, String selfUri, String fullName, String replicaId,
            TreeMap<String, String> groups) {
        // Replaces the link fields of an id already present. updatedById and syncDatesByUnid are
        // left as they were.
        unidById.put(googleId, unid);
        selfUriById.put(googleId, selfUri);
        fullNameById.put(googleId, fullName);
        replicaIdById.put(googleId, replicaId);
        if (groups != null) {
            // Copied, so later changes to the caller's map do not reach the index.
            groupMappings.put(googleId, new TreeMap<String, String>(groups));
        }
    }

    /**
     * Drops the pair of this Google id, with the sync time of its Notes document.
     */
    public void removeEntry(String googleId) {
        // The UNID is taken while it is removed, so the Notes sync time keyed by it can be dropped
        // too.
        String unid = unidById.remove(googleId);
        replicaIdById.remove(googleId);
        fullNameById.remove(googleId);
        selfUriById.remove(googleId);
        groupMappings.remove(googleId);
        updatedById.remove(googleId);
        if (unid != null) {
            syncDatesByUnid.remove(unid);
        }
    }

    /**
     * Drops the pair of this Notes document.
     */
    public void removeUid(String unid) {
        String googleId = getGoogleIdByUnid(unid);
        if (googleId != null) {
            removeEntry(googleId);
        }
        // Runs even when no pair holds the UNID, so a sync time left without a pair is cleared as
        // well.
        syncDatesByUnid.remove(unid);
    }

    /**
     * Drops the pair whose Google self link is selfUri; the sync calls it for a contact deleted on one
     * side that is known only by its self link.
     */
    public void removeBySelfUri(String selfUri) {
        for (Map.Entry<String, String> pair : selfUriById.entrySet()) {
            if (selfUri.equals(pair.getValue())) {
                // The return is needed: removeEntry changes selfUriById, and going on with the
                // loop would throw ConcurrentModificationException. Only the first matching pair
                // is dropped.
                removeEntry(pair.getKey());
                return;
            }
        }
    }

    /**
     * Records the Google contact's updated time after a write; with keepLater an earlier time does
     * not replace a later one. Non-null groups replace the recorded groups.
     */
    public void markUpdated(String googleId, Date updated, boolean keepLater, TreeMap<String, String> groups) {
        Date stored = updatedById.get(googleId);
        // Without keepLater the given time always wins, even an earlier one. With keepLater an
        // equal time keeps the stored one.
        if (!keepLater || stored == null || updated.after(stored)) {
            updatedById.put(googleId, updated);
        }
        if (groups != null) {
            groupMappings.put(googleId, new TreeMap<String, String>(groups));
        }
    }

    /**
     * Records the Notes document's last-modified time after a write; with keepLater an earlier time
     * (such as the zero date of a group change that saved nothing) does not replace a later one.
     * Non-null groups replace the groups recorded for the document's pair.
     */
    public void record(String unid, Date modified, boolean keepLater, TreeMap<String, String> groups) {
        Date stored = syncDatesByUnid.get(unid);
        if (!keepLater || stored == null || modified.after(stored)) {
            syncDatesByUnid.put(unid, modified);
        }
        // Groups are kept under the Google id. A UNID linked to no pair still gets its time, but
        // its groups are not recorded.
        String googleId = getGoogleIdByUnid(unid);
        if (groups != null && googleId != null) {
            groupMappings.put(googleId, new TreeMap<String, String>(groups));
        }
    }

    /**
     * Writes the index to the file it was opened from.
     */
    public void save() throws IOException {
        try {
            Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = xml.createElement("contacts");
            xml.appendChild(root);
            // Only ids in unidById are written. Values in the other maps without such an id are
            // lost here.
            for (Map.Entry<String, String> pair : unidById.entrySet()) {
                String googleId = pair.getKey();
                Element contact = xml.createElement("contact");
                setAttribute(contact, "id", googleId);
                setAttribute(contact, "unid", pair.getValue());
                setAttribute(contact, "selfUri", selfUriById.get(googleId));
                setAttribute(contact, "fullName", fullNameById.get(googleId));
                setAttribute(contact, "replicaId", replicaIdById.get(googleId));
                if (updatedById.containsKey(googleId)) {
                    // Times are written as epoch milliseconds, and load reads them back with
                    // Long.parseLong.
                    setAttribute(contact, "updated", String.valueOf(updatedById.get(googleId).getTime()));
                }
                // The Notes time is keyed by the UNID, not by the Google id.
                if (syncDatesByUnid.containsKey(pair.getValue())) {
                    setAttribute(contact, "modified", String.valueOf(syncDatesByUnid.get(pair.getValue()).getTime()));
                }
                if (groupMappings.containsKey(googleId)) {
                    for (Map.Entry<String, String> group : groupMappings.get(googleId).entrySet()) {
                        Element groupElement = xml.createElement("group");
                        setAttribute(groupElement, "name", group.getKey());
                        setAttribute(groupElement, "id", group.getValue());
                        contact.appendChild(groupElement);
                    }
                }
                root.appendChild(contact);
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(xml), new StreamResult(new File(path)));
        } catch (ParserConfigurationException | TransformerException e) {
            // Parser and transformer failures, write errors the transformer reports among them,
            // reach the caller as IOException.
            throw new IOException("Can't save the contacts index " + path + ": " + e.getMessage(), e);
        }
    }

    private void load(File file) throws IOException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            NodeList contacts = root.getElementsByTagName("contact");
            for (int i = 0; i < contacts.getLength(); i++) {
                Element contact = (Element) contacts.item(i);
                // DOM getAttribute gives "" for a missing attribute, so a missing id or unid
                // becomes the key "", not null.
                String googleId = contact.getAttribute("id");
                String unid = contact.getAttribute("unid");
                TreeMap<String, String> groups = new TreeMap<String, String>();
                // Matches group elements at any depth below the contact. A repeated group name
                // keeps the last id.
                NodeList groupElements = contact.getElementsByTagName("group");
                for (int j = 0; j < groupElements.getLength(); j++) {
                    Element group = (Element) groupElements.item(j);
                    groups.put(group.getAttribute("name"), getAttribute(group, "id"));
                }
                // groups is never null here, so every loaded pair gets a group record, an empty
                // one included. save writes no group elements for an empty record.
                addEntry(googleId, unid, getAttribute(contact, "selfUri"), getAttribute(contact, "fullName"),
                        getAttribute(contact, "replicaId"), groups);
                if (contact.hasAttribute("updated")) {
                    updatedById.put(googleId, new Date(Long.parseLong(contact.getAttribute("updated"))));
                }
                if (contact.hasAttribute("modified")) {
                    syncDatesByUnid.put(unid, new Date(Long.parseLong(contact.getAttribute("modified"))));
                }
            }
        } catch (ParserConfigurationException | SAXException | NumberFormatException e) {
            // A malformed time gives NumberFormatException, and it is wrapped so the caller sees
            // one IOException.
            throw new IOException("Can't read the contacts index " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Null values are left out, so they read back as null.
     */
    private static void setAttribute(Element element, String name, String value) {
        if (value != null) {
            element.setAttribute(name, value);
        }
    }

    private static String getAttribute(Element element, String name) {
        // Gives null where DOM would give "", so an attribute that save left out reads back as
        // null.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
