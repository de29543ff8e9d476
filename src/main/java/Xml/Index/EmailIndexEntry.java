/*
 * Holds one row of the mail index. All fields are final except the Google message id and thread
 * id, which are the only ones with setters. A row can therefore be built without them and given
 * them later: IndexFileReader builds rows with both set to null and the id set to -1.
 */
package Xml.Index;

import java.math.BigInteger;
import java.util.Date;

/**
 * One row of the mail index: a synced Lotus document and its Gmail message. The reference ids
 * and the history id are taken by the constructor but kept only in the index tables.
 */
public final class EmailIndexEntry {

    /**
     * Row id; rows read from the old XML index by IndexFileReader carry -1.
     */
    private final int id;
    private final String unid;
    private final Date lotusTime;
    private final String messageId;
    private String googleId;
    private String googleThreadId;
    private final String[] folders;
    private final Date syncTime;
    /**
     * IndexFileReader fills this with Boolean.parseBoolean of the unread attribute, so a missing
     * attribute gives false.
     */
    private final boolean unread;

    public EmailIndexEntry(int id, String unid, Date lotusTime, String messageId, String[] referenceIds,
            String googleId, String googleThreadId, String[] folders, Date syncTime, boolean unread,
            BigInteger historyId) {
        this.id = id;
        this.unid = unid;
        this.lotusTime = lotusTime;
        this.messageId = messageId;
        this.googleId = googleId;
        this.googleThreadId = googleThreadId;
        this.folders = folders;
        this.syncTime = syncTime;
        this.unread = unread;
    }

    public final int getId() {
        return id;
    }

    public final String getUnid() {
        return unid;
    }

    public final Date getLotusTime() {
        return lotusTime;
    }

    public final String getMessageId() {
        return messageId;
    }

    public final String getGoogleId() {
        return googleId;
    }

    public final void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public final String getGoogleThreadId() {
        return googleThreadId;
    }

    public final void setGoogleThreadId(String googleThreadId) {
        this.googleThreadId = googleThreadId;
    }

    /**
     * Returns the array the entry holds, not a copy, so changes made through it change this entry.
     */
    public final String[] getFolders() {
        return folders;
    }

    public final Date getSyncTime() {
        return syncTime;
    }

    public final boolean isUnread() {
        return unread;
    }
}
