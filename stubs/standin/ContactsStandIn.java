/*
 * Stand-in for Google's GData contacts and groups feeds (www.google.com/m8/feeds/contacts/... and
 * /m8/feeds/groups/..., protocol version 3, retired by Google) for one account: feed queries,
 * entry get/insert/update/delete, batch feeds, deleted entries. It also serves the account check
 * of the sign-in (the contacts feed's author is the signed-in account). Entries are read and
 * written with the gdata library's own classes and kept in memory as Atom XML.
 */
package standin;

import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.ILink;
import com.google.gdata.data.Person;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.batch.BatchId;
import com.google.gdata.data.batch.BatchInterrupted;
import com.google.gdata.data.batch.BatchOperation;
import com.google.gdata.data.batch.BatchOperationType;
import com.google.gdata.data.batch.BatchStatus;
import com.google.gdata.data.batch.BatchUtils;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.contacts.GroupMembershipInfo;
import com.google.gdata.data.contacts.SystemGroup;
import com.google.gdata.data.extensions.Deleted;
import com.google.gdata.util.VersionRegistry;
import com.google.gdata.util.common.xml.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public final class ContactsStandIn {
    private static final String ATOM = "application/atom+xml; charset=UTF-8";

    private final StandInServer server;
    private final ExtensionProfile profile = new ContactsService("standin").getExtensionProfile();
    private final Kind contacts = new Kind("contacts", ContactEntry.class, ContactFeed.class, "Contact not found.");
    private final Kind groups = new Kind("groups", ContactGroupEntry.class, ContactGroupFeed.class, "Group not found.");
    private long seq = 0x10000;
    private long lastUpdated;
    private boolean batchesUnrun;

    /** One stored entry: its Atom XML without links, etag or batch elements. */
    private static final class Item {
        String n;
        String xml;
        long updated;
        String etag;
        boolean deleted;
        boolean system;
    }

    private static final class Kind {
        final String name;
        final Class<? extends BaseEntry<?>> entryClass;
        final Class<? extends BaseFeed<?, ?>> feedClass;
        final String notFound;
        final Map<String, Item> items = new LinkedHashMap<String, Item>();

        @SuppressWarnings("unchecked")
        Kind(String name, Class<?> entryClass, Class<?> feedClass, String notFound) {
            this.name = name;
            this.entryClass = (Class<? extends BaseEntry<?>>) entryClass;
            this.feedClass = (Class<? extends BaseFeed<?, ?>>) feedClass;
            this.notFound = notFound;
        }
    }

    ContactsStandIn(StandInServer server) {
        this.server = server;
        v3(new Callable<Void>() {
            public Void call() throws Exception {
                String[][] system = {{"6", "Contacts", "My Contacts"}, {"d", "Friends", "Friends"}, {"e", "Family", "Family"}, {"f", "Coworkers", "Coworkers"}};
                for (String[] g : system) {
                    ContactGroupEntry e = new ContactGroupEntry();
                    e.setTitle(new PlainTextConstruct("System Group: " + g[2]));
                    e.setSystemGroup(new SystemGroup(g[1]));
                    store(groups, g[0], e, ContactsStandIn.this.server.getAccount()).system = true;
                }
                return null;
            }
        });
    }

    // ---- test-facing API (entries come back with links at the stand-in's base URL) ----

    /** Adds a contact as if created in Google; returns it as stored. */
    public synchronized ContactEntry addContact(final ContactEntry entry) {
        return (ContactEntry) v3(new Callable<BaseEntry<?>>() {
            public BaseEntry<?> call() throws Exception {
                Item it = store(contacts, Long.toHexString(++seq), copy(contacts, entry), server.getAccount());
                return load(contacts, it, server.getBaseUrl(), server.getAccount());
            }
        });
    }

    /** Replaces the contact with entry's id as if changed in Google; returns it as stored. */
    public synchronized ContactEntry updateContact(final ContactEntry entry) {
        return (ContactEntry) v3(new Callable<BaseEntry<?>>() {
            public BaseEntry<?> call() throws Exception {
                Item it = find(contacts, entry.getId());
                if (it == null || it.deleted) throw new IllegalArgumentException("No contact " + entry.getId());
                store(contacts, it.n, copy(contacts, entry), server.getAccount());
                return load(contacts, it, server.getBaseUrl(), server.getAccount());
            }
        });
    }

    /** Deletes the contact with this id (or self link) as if deleted in Google. */
    public synchronized void deleteContact(String id) {
        Item it = find(contacts, id);
        if (it == null || it.deleted) throw new IllegalArgumentException("No contact " + id);
        tombstone(contacts, it);
    }

    /** While set, contacts batches are not run, and each result names its entry and batch id alone. */
    public synchronized void leaveBatchesUnrun(boolean unrun) {
        batchesUnrun = unrun;
    }

    /** The contacts not deleted. */
    public synchronized List<ContactEntry> contacts() {
        List<ContactEntry> list = new ArrayList<ContactEntry>();
        for (BaseEntry<?> e : live(contacts)) list.add((ContactEntry) e);
        return list;
    }

    private List<BaseEntry<?>> live(final Kind kind) {
        return v3(new Callable<List<BaseEntry<?>>>() {
            public List<BaseEntry<?>> call() throws Exception {
                List<BaseEntry<?>> list = new ArrayList<BaseEntry<?>>();
                for (Item it : kind.items.values()) {
                    if (!it.deleted) list.add(load(kind, it, server.getBaseUrl(), server.getAccount()));
                }
                return list;
            }
        });
    }

    /** Runs with gdata protocol version 3 on this thread, as the feeds speak it. */
    private static <T> T v3(Callable<T> c) {
        VersionRegistry.ensureRegistry().setThreadVersion(ContactsService.Versions.V3);
        try {
            return c.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            VersionRegistry.get().resetThreadVersion();
        }
    }

    // ---- storage ----

    private long nextUpdated() {
        lastUpdated = Math.max(System.currentTimeMillis(), lastUpdated + 1);
        return lastUpdated;
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static String lastSegment(String s) {
        return s == null ? null : s.substring(s.lastIndexOf('/') + 1);
    }

    private static Item find(Kind kind, String idOrUrl) {
        return idOrUrl == null ? null : kind.items.get(lastSegment(idOrUrl));
    }

    /** Stores entry (as a new version) under n; sets id, updated, edited and a new etag. */
    private Item store(Kind kind, String n, BaseEntry<?> e, String account) throws Exception {
        Item it = kind.items.get(n);
        if (it == null) {
            it = new Item();
            it.n = n;
            kind.items.put(n, it);
        }
        it.deleted = false;
        it.updated = nextUpdated();
        it.etag = "\"" + Long.toString(it.updated, 36) + ".\"";
        e.setId("http://www.google.com/m8/feeds/" + kind.name + "/" + enc(account) + "/base/" + n);
        e.setUpdated(new DateTime(it.updated, 0));
        e.setEdited(new DateTime(it.updated, 0));
        e.setEtag(null);
        e.getLinks().clear();
        e.removeExtension(BatchId.class);
        e.removeExtension(BatchOperation.class);
        e.removeExtension(BatchStatus.class);
        e.removeExtension(BatchInterrupted.class);
        e.removeExtension(Deleted.class);
        it.xml = write(e);
        return it;
    }

    /** Keeps only id, updated and gd:deleted, as the feeds report deleted entries. */
    private void tombstone(Kind kind, Item it) {
        try {
            BaseEntry<?> e = kind.entryClass.getConstructor().newInstance();
            e.setId(kind.entryClass.cast(read(kind, it.xml)).getId());
            store(kind, it.n, e, server.getAccount());
            e.setExtension(new Deleted());
            it.xml = write(e);
            it.deleted = true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh copy of a stored entry with its etag and self/edit links at base. */
    private BaseEntry<?> load(Kind kind, Item it, String base, String account) throws Exception {
        BaseEntry<?> e = read(kind, it.xml);
        e.setEtag(it.etag);
        if (!it.deleted) {
            // Entries come back with only self and edit links, whereas Contacts API contact
            // entries also carried a photo link, which this stub never adds.
            String href = base + "/m8/feeds/" + kind.name + "/" + enc(account) + "/full/" + it.n;
            e.addLink(ILink.Rel.SELF, ILink.Type.ATOM, href);
            e.addLink(ILink.Rel.ENTRY_EDIT, ILink.Type.ATOM, href);
        }
        return e;
    }

    private BaseEntry<?> copy(Kind kind, BaseEntry<?> e) throws Exception {
        return read(kind, write(e));
    }

    private BaseEntry<?> read(Kind kind, String xml) throws Exception {
        BaseEntry<?> e = kind.entryClass.getConstructor().newInstance();
        e.parseAtom(profile, new StringReader(xml));
        return e;
    }

    private String write(Object entryOrFeed) throws Exception {
        StringWriter sw = new StringWriter();
        XmlWriter w = new XmlWriter(sw);
        if (entryOrFeed instanceof BaseFeed) ((BaseFeed<?, ?>) entryOrFeed).generateAtom(w, profile);
        else ((BaseEntry<?>) entryOrFeed).generateAtom(w, profile);
        w.flush();
        return "<?xml version='1.0' encoding='UTF-8'?>" + sw;
    }

    // ---- HTTP ----

    synchronized StandInServer.Resp handle(final StandInServer.Req req) {
        return v3(new Callable<StandInServer.Resp>() {
            public StandInServer.Resp call() throws Exception {
                return route(req);
            }
        });
    }

    private StandInServer.Resp route(StandInServer.Req req) throws Exception {
        // /m8/feeds/{contacts|groups}/{user}/full[/{id}|/batch]
        String[] seg = req.path.substring("/m8/feeds/".length()).split("/", -1);
        Kind kind = seg[0].equals("contacts") ? contacts : seg[0].equals("groups") ? groups : null;
        // Only the full projection is served here, and other projection names get a 404; the
        // Contacts API also answered the thin and property-specific projections.
        if (kind == null || seg.length < 3 || seg.length > 4 || !seg[2].equals("full")) return StandInServer.Resp.text(404, "Not Found");
        String account = server.accountOf(req);
        String feedUrl = req.base + "/m8/feeds/" + kind.name + "/" + enc(account) + "/full";
        String m = req.method;
        if (seg.length == 3) {
            if (m.equals("GET")) return query(kind, req, feedUrl, account);
            if (m.equals("POST")) {
                BaseEntry<?> e = parseEntry(kind, req.body);
                if (e == null) return StandInServer.Resp.text(400, "Invalid entry");
                Item it = store(kind, Long.toHexString(++seq), e, account);
                return entry(201, load(kind, it, req.base, account));
            }
            return StandInServer.Resp.text(405, "Method Not Allowed");
        }
        String n = URLDecoder.decode(seg[3], "UTF-8");
        if (n.equals("batch")) return m.equals("POST") ? batch(kind, req, feedUrl, account) : StandInServer.Resp.text(405, "Method Not Allowed");
        Item it = kind.items.get(n);
        if (it == null || it.deleted) return StandInServer.Resp.text(404, kind.notFound);
        if (m.equals("GET")) {
            if (it.etag.equals(req.header("If-None-Match"))) return new StandInServer.Resp(304, null, new byte[0]);
            return entry(200, load(kind, it, req.base, account));
        }
        if (!m.equals("PUT") && !m.equals("DELETE")) return StandInServer.Resp.text(405, "Method Not Allowed");
        if (it.system) return StandInServer.Resp.text(403, "System groups cannot be changed.");
        BaseEntry<?> e = m.equals("PUT") ? parseEntry(kind, req.body) : null;
        if (m.equals("PUT") && e == null) return StandInServer.Resp.text(400, "Invalid entry");
        String etag = req.header("If-Match") != null ? req.header("If-Match") : e != null ? e.getEtag() : null;
        if (etag != null && !etag.equals("*") && !etag.equals(it.etag)) return StandInServer.Resp.text(412, "Etags mismatch");
        if (m.equals("DELETE")) {
            tombstone(kind, it);
            return new StandInServer.Resp(200, null, new byte[0]);
        }
        store(kind, n, e, account);
        return entry(200, load(kind, it, req.base, account));
    }

    private BaseEntry<?> parseEntry(Kind kind, byte[] body) {
        try {
            BaseEntry<?> e = kind.entryClass.getConstructor().newInstance();
            e.parseAtom(profile, new ByteArrayInputStream(body));
            return e;
        } catch (Exception e) {
            return null;
        }
    }

    private StandInServer.Resp entry(int code, BaseEntry<?> e) throws Exception {
        StandInServer.Resp r = new StandInServer.Resp(code, ATOM + "; type=entry", write(e).getBytes(StandInServer.UTF8));
        r.headers.put("ETag", e.getEtag());
        return r;
    }

    private BaseFeed<?, ?> newFeed(Kind kind, String feedUrl, String account) throws Exception {
        BaseFeed<?, ?> f = kind.feedClass.getConstructor().newInstance();
        f.setId(account);
        f.setTitle(new PlainTextConstruct(account + (kind == contacts ? "'s Contacts" : "'s Contact Groups")));
        f.setUpdated(DateTime.now());
        f.getAuthors().add(new Person(account, null, account));
        f.addLink("http://schemas.google.com/g/2005#feed", ILink.Type.ATOM, feedUrl);
        f.addLink("http://schemas.google.com/g/2005#post", ILink.Type.ATOM, feedUrl);
        f.addLink("http://schemas.google.com/g/2005#batch", ILink.Type.ATOM, feedUrl + "/batch");
        return f;
    }

    @SuppressWarnings("unchecked")
    private static void add(BaseFeed<?, ?> f, BaseEntry<?> e) {
        ((List<BaseEntry<?>>) f.getEntries()).add(e);
    }

    /**
     * Only orderby, sortorder, updated-min, start-index, max-results, showdeleted and group are
     * read; any other parameter, such as the q full-text search the Contacts API offered, is
     * ignored, so it filters nothing out.
     */
    private StandInServer.Resp query(Kind kind, StandInServer.Req req, String feedUrl, String account) throws Exception {
        String orderBy = req.param("orderby");
        String sortOrder = req.param("sortorder");
        if (orderBy != null && !orderBy.equals("lastmodified")) return StandInServer.Resp.text(400, "Invalid value for orderby parameter: " + orderBy);
        if (sortOrder != null && !sortOrder.equals("ascending") && !sortOrder.equals("descending")) return StandInServer.Resp.text(400, "Invalid value for sortorder parameter: " + sortOrder);
        long updatedMin = Long.MIN_VALUE;
        int start;
        int max;
        try {
            if (req.param("updated-min") != null) updatedMin = DateTime.parseDateTimeChoice(req.param("updated-min").replace(' ', '+')).getValue();
            start = req.param("start-index") != null ? Integer.parseInt(req.param("start-index")) : 1;
            max = req.param("max-results") != null ? Integer.parseInt(req.param("max-results")) : 25;
        } catch (NumberFormatException e) {
            return StandInServer.Resp.text(400, "Invalid query parameter: " + e.getMessage());
        }
        if (start < 1 || max < 0) return StandInServer.Resp.text(400, "Invalid start-index or max-results");
        boolean showDeleted = "true".equals(req.param("showdeleted"));
        String group = kind == contacts ? req.param("group") : null;
        List<Item> found = new ArrayList<Item>();
        for (Item it : kind.items.values()) {
            if ((it.deleted && !showDeleted) || it.updated < updatedMin) continue;
            if (group != null && (it.deleted || !inGroup((ContactEntry) read(kind, it.xml), group))) continue;
            found.add(it);
        }
        if (orderBy != null) {
            Collections.sort(found, new Comparator<Item>() {
                public int compare(Item a, Item b) {
                    return a.updated < b.updated ? -1 : a.updated > b.updated ? 1 : 0;
                }
            });
        }
        if ("descending".equals(sortOrder)) Collections.reverse(found);
        BaseFeed<?, ?> f = newFeed(kind, feedUrl, account);
        f.addLink(ILink.Rel.SELF, ILink.Type.ATOM, req.url());
        int from = Math.min(start - 1, found.size());
        int to = Math.min(found.size(), from + max);
        for (Item it : found.subList(from, to)) add(f, load(kind, it, req.base, account));
        if (to < found.size()) {
            String query = req.rawQuery == null ? "" : req.rawQuery.replaceAll("(^|&)(start-index|max-results)=[^&]*", "");
            query = (query.startsWith("&") ? query.substring(1) : query);
            f.addLink(ILink.Rel.NEXT, ILink.Type.ATOM, feedUrl + "?" + query + (query.length() > 0 ? "&" : "")
                    + "start-index=" + (to + 1) + "&max-results=" + max);
        }
        f.setTotalResults(found.size());
        f.setStartIndex(start);
        f.setItemsPerPage(max);
        return new StandInServer.Resp(200, ATOM + "; type=feed", write(f).getBytes(StandInServer.UTF8));
    }

    private static boolean inGroup(ContactEntry e, String group) {
        for (GroupMembershipInfo g : e.getGroupMembershipInfos()) {
            if (!Boolean.TRUE.equals(g.getDeleted()) && lastSegment(group).equals(lastSegment(g.getHref()))) return true;
        }
        return false;
    }

    private StandInServer.Resp batch(Kind kind, StandInServer.Req req, String feedUrl, String account) throws Exception {
        BaseFeed<?, ?> in = kind.feedClass.getConstructor().newInstance();
        try {
            in.parseAtom(profile, new ByteArrayInputStream(req.body));
        } catch (Exception e) {
            return StandInServer.Resp.text(400, "Invalid batch feed: " + e.getMessage());
        }
        if (in.getEntries().size() > 100) return StandInServer.Resp.text(400, "A batch request can contain at most 100 operations.");
        BatchOperationType defaultOp = BatchUtils.getBatchOperationType(in);
        BaseFeed<?, ?> out = newFeed(kind, feedUrl, account);
        for (BaseEntry<?> e : in.getEntries()) {
            BatchOperationType op = BatchUtils.getBatchOperationType(e);
            if (op == null) op = defaultOp != null ? defaultOp : BatchOperationType.INSERT;
            String batchId = BatchUtils.getBatchId(e);
            BaseEntry<?> result;
            if (batchesUnrun && kind == contacts) {
                result = kind.entryClass.getConstructor().newInstance();
                result.setId(e.getId());
                if (batchId != null) BatchUtils.setBatchId(result, batchId);
                add(out, result);
                continue;
            }
            int code = 200;
            String reason = "Success";
            Item it = find(kind, e.getId());
            if (op == BatchOperationType.INSERT) {
                result = load(kind, store(kind, Long.toHexString(++seq), e, account), req.base, account);
                code = 201;
                reason = "Created";
            } else if (it == null || it.deleted || (it.system && op != BatchOperationType.QUERY)) {
                result = kind.entryClass.getConstructor().newInstance();
                result.setId(e.getId());
                code = it != null && !it.deleted ? 403 : 404;
                reason = code == 403 ? "System groups cannot be changed." : kind.notFound;
            } else if (op != BatchOperationType.QUERY && e.getEtag() != null && !e.getEtag().equals("*") && !e.getEtag().equals(it.etag)) {
                result = load(kind, it, req.base, account);
                code = 412;
                reason = "Etags mismatch";
            } else if (op == BatchOperationType.UPDATE) {
                result = load(kind, store(kind, it.n, e, account), req.base, account);
            } else if (op == BatchOperationType.DELETE) {
                tombstone(kind, it);
                result = kind.entryClass.getConstructor().newInstance();
                result.setId(e.getId());
            } else {
                result = load(kind, it, req.base, account);
            }
            if (batchId != null) BatchUtils.setBatchId(result, batchId);
            BatchUtils.setBatchOperationType(result, op);
            BatchStatus status = new BatchStatus();
            status.setCode(code);
            status.setReason(reason);
            result.setExtension(status);
            add(out, result);
        }
        return new StandInServer.Resp(200, ATOM + "; type=feed", write(out).getBytes(StandInServer.UTF8));
    }
}
