/*
 * Routes each matched pair, or each contact found on only one side, to strategy objects chosen by
 * the configured contact sync mode. The constructor builds one Lotus-side task, one Google-side
 * task and one conflict rule. One-way modes put a NoOpSyncHandler on the side that must not be
 * written. Before any work on a Lotus contact, its backing Notes document is checked for validity.
 * Removals go either through that side's syncDocument or, in one-way restore mode, recreate the
 * contact on the other side from the surviving copy. The unids list and the index are shared with
 * the tasks and changed here.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;
import Utils.errors.SyncException;
import Xml.Index.AddressIndex;

import java.util.ArrayList;
import java.util.HashMap;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

/**
 * Synchronization is done by ContactsSynchonizer instance
 */
final class ContactsSynchronizer {
    private static Logger logger = Logger.getLogger("mainlogger");

    private AddressIndex index = new AddressIndex();
    private Database database;
    private ContactDirectory syncContext;
    private GroupSyncEngine lotusHistory;
    private Settings settings;
    private ContactBatcher state;
    /**
     * Passed to LotusContactCreator together with unids, so the creator and this class share the
     * same map and list objects.
     */
    private HashMap<String, String> contactIdMap;
    private ArrayList<String> unids;
    private GroupSyncEngine googleHistory;
    private ContactsEngine engine;
    private SyncTask lotusSync;
    private SyncTask googleSync;
    private BaseSyncer conflictRule;
    private Boolean oneWay = false;
    private Synchronizer synchronizer;

    public ContactsSynchronizer(
        AddressIndex par_ind,
        Settings par_s,
        Database par_d,
        ContactDirectory par_ctx,
        GroupSyncEngine par_lh,
        ContactBatcher par_dq,
        HashMap<String, String> par_lids,
        ArrayList<String> par_names,
        GroupSyncEngine par_gh,
        ContactsEngine par_engine,
        Synchronizer par_synch) throws SyncException {
        index = par_ind;
        database = par_d;
        syncContext = par_ctx;
        lotusHistory = par_lh;
        settings = par_s;
        state = par_dq;
        // Gives the shared batcher a back reference to this synchronizer.
        state.queue = this;
        contactIdMap = par_lids;
        unids = par_names;
        googleHistory = par_gh;
        synchronizer = par_synch;
        engine = par_engine;

        // Each mode fixes which side may be written. The three two-way modes differ only in their
        // conflict rule. One-way modes replace the side that must not change with a
        // NoOpSyncHandler.
        switch (settings.getContSyncMode()) {
        case TwoWaySelectNewer:
            lotusSync = new LotusContactCreator(index, settings, database, contactIdMap, unids, synchronizer, engine);
            googleSync = new GoogleContactWriter(index, settings, state, googleHistory, synchronizer, database, syncContext);
            conflictRule = new ConflictResolver(index, settings, synchronizer, syncContext, lotusHistory, state);
            break;
        case TwoWayGoogleToLotus:
            lotusSync = new LotusContactCreator(index, settings, database, contactIdMap, unids, synchronizer, engine);
            googleSync = new GoogleContactWriter(index, settings, state, googleHistory, synchronizer, database, syncContext);
            conflictRule = new TwoWayConflictResolver(index, settings, synchronizer, syncContext, lotusHistory, state);
            break;
        case TwoWayLotusToGoogle:
            lotusSync = new LotusContactCreator(index, settings, database, contactIdMap, unids, synchronizer, engine);
            googleSync = new GoogleContactWriter(index, settings, state, googleHistory, synchronizer, database, syncContext);
            conflictRule = new DateOrderedStrategy(index, settings, synchronizer, syncContext, lotusHistory, state);
            break;
        case OneWayGoogleToLotus:
            oneWay = true;
            lotusSync = new LotusContactCreator(index, settings, database, contactIdMap, unids, synchronizer, engine);
            googleSync = new NoOpSyncHandler(index, settings);
            conflictRule = new OneWayGoogleToLotusResolver(index, settings, synchronizer, syncContext, lotusHistory, state);
            break;
        case OneWayLotusToGoogle:
            oneWay = true;
            lotusSync = new NoOpSyncHandler(index, settings);
            googleSync = new GoogleContactWriter(index, settings, state, googleHistory, synchronizer, database, syncContext);
            conflictRule = new AlwaysCopyStrategy(index, settings, synchronizer, syncContext, lotusHistory, state);
            break;
        case OneWayGoogleToLotusIfOlder:
            oneWay = true;
            lotusSync = new LotusContactCreator(index, settings, database, contactIdMap, unids, synchronizer, engine);
            googleSync = new NoOpSyncHandler(index, settings);
            conflictRule = new OneWayGoogleToLotusIfOlderResolver(index, settings, synchronizer, syncContext, lotusHistory, state);
            break;
        case OneWayLotusToGoogleIfOlder:
            oneWay = true;
            lotusSync = new NoOpSyncHandler(index, settings);
            googleSync = new GoogleContactWriter(index, settings, state, googleHistory, synchronizer, database, syncContext);
            conflictRule = new ConditionalCopyStrategy(index, settings, synchronizer, syncContext, lotusHistory, state);
            break;
        default:
            // Any mode not listed above stops construction with a SyncException that names the
            // mode.
            throw new SyncException(String.format(SyncMessages.UNEXPECTED_SYNC_TYPE, settings.getContSyncMode(), "http://www.vendor.example/error/bad_syncmode"));
        }
        // Restore behaviour needs both a one-way mode and the restore setting. For example,
        // OneWayLotusToGoogle with isContOneWayRestore false leaves oneWay false, so removals take
        // the normal removal path.
        oneWay = oneWay && settings.isContOneWayRestore();

    }

    /**
     * Returns false for an invalid or deleted Notes document and logs the calling method and id. A
     * NotesException during the check also yields false, but nothing is logged.
     */
    private static boolean isDocumentValid(String method, Document document, String id) {
        try {
            if (!document.isValid() || document.isDeleted()) {
                logger.warn(String.format("%s. NotesDocument is invalid, unid: %s", method, id));
                return false;
            }

            return true;
        } catch (NotesException e) {
            return false;
        }
    }

    public final void createGoogleDoc(LotusContact lotusContext) throws SyncException {
        // An invalid Lotus document is skipped without an error; the warning is the only trace.
        if (isDocumentValid("ContactsSynchronizer.CreateNewGoogleDoc", lotusContext.document, lotusContext.displayName))
            googleSync.process(lotusContext);
    }

    final void removeLotusDoc(LotusContact lotusContext) throws SyncException {
        if (!isDocumentValid("ContactsSynchronizer.RemoveLotusDoc", lotusContext.document, lotusContext.displayName))
            return;

        // In restore mode with a no-op Lotus side, the Lotus document is not removed. Its index
        // mapping is dropped, and it is sent to Google again as a new contact.
        if (oneWay && (lotusSync instanceof NoOpSyncHandler)) {
            if (index.unidById.containsKey(lotusContext.uri))
                index.unidById.remove(lotusContext.uri);

            this.createGoogleDoc(lotusContext);
        } else if (settings.isContSyncRemoved())
            lotusSync.syncDocument(lotusContext);
    }

    public final void syncLotusAndGoogle(LotusContact lotusContext, GoogleContact googleContact) throws SyncException, NotesException {
        if (!isDocumentValid("ContactsSynchronizer.SyncLotusAndGoogle", lotusContext.document, lotusContext.displayName))
            return;

        // Both identifiers are recorded only after the rule returns, so if the rule throws,
        // neither is added to unids.
        conflictRule.resolve(lotusContext, googleContact);
        unids.add(lotusContext.displayName);
        unids.add(googleContact.uri);
    }

    public final void deleteGoogleDoc(GoogleContact googleContact) throws SyncException {
        // Mirror of removeLotusDoc for the Google side, without a validity check because a Google
        // contact has no Notes document. In restore mode the Google contact is copied back to
        // Lotus instead of being deleted.
        if (oneWay && (googleSync instanceof NoOpSyncHandler)) {
            if (index.unidById.containsKey(googleContact.uri))
                index.unidById.remove(googleContact.uri);
            this.updateLotusDoc(googleContact);
        } else if (settings.isContSyncRemoved())
            googleSync.syncDocument(googleContact);
    }

    public final void updateLotusDoc(GoogleContact googleContact) throws SyncException {
        lotusSync.process(googleContact);
    }
}
