/*
 * Queues Google contact writes (insert, update, delete) and contact reads, and sends them as GData
 * batch requests to the feed's batch link, keeping the address index in step with the results.
 * enqueue tags each change with its Lotus UNID as batch id and stores it in pendingEntries and
 * pendingByKey, flushing once settings.batchSize is reached. flush sends the batch, records
 * successes in the index and resends each failed change on its own through sendEntry.
 * queueRetrieve and flushRetrieves do the same for QUERY operations, then hand each fetched
 * contact to the public queue field, which must be set first. Partial batches stay queued until
 * the caller runs flush and flushRetrieves.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.errors.ConfigException;
import Utils.errors.SyncException;

import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.ILink;
import com.google.gdata.data.Link;
import com.google.gdata.data.batch.BatchId;
import com.google.gdata.data.batch.BatchOperation;
import com.google.gdata.data.batch.BatchOperationType;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import lotus.domino.Database;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

public final class ContactBatcher
{
  private static Logger log = Logger.getLogger("mainlogger");
  private Settings settings;

  /**
   * Links Google ids to UNIDs (unidById), self URIs (selfUriById) and full names (fullNameById);
   * every applied result adds, marks or removes entries here.
   */
  private Xml.Index.AddressIndex index;
  /**
   * Caller's list; each Google id written successfully in a batch is appended to it.
   */
  private ArrayList<String> ids;
  // Receives the retrieved contacts for further processing
  public ContactsSynchronizer queue;
  private GroupSyncEngine groupSyncEngine;
  private Database database;
  private ContactDirectory mapper;
  private Synchronizer synchronizer;

  /**
   * Its entries are replaced by pendingEntries on every flush, and its self link is the URL single
   * inserts are posted to.
   */
  private ContactFeed feed;

  /**
   * Outgoing changes in send order; pendingByKey finds the same change by UNID, which comes back
   * as each result's batch id.
   */
  private ArrayList<ContactEntry> pendingEntries = new ArrayList<ContactEntry>();
  private HashMap<String, PendingEntry> pendingByKey = new HashMap<String, PendingEntry>();

  private String batchUrl;

  /**
   * QUERY entries waiting to be sent; queryTargets maps each queried Google id to its self URI and
   * its Lotus contact, or null when no Lotus document is waiting.
   */
  private ArrayList<ContactEntry> pendingQueries = new ArrayList<ContactEntry>();
  private HashMap<String, Map.Entry<String, LotusContact>> queryTargets = new HashMap<String, Map.Entry<String, LotusContact>>();

  private ContactsService service;

  public ContactBatcher(Synchronizer synchronizer, ContactFeed cfeed, Settings settings, Xml.Index.AddressIndex index,
      ArrayList<String> ids, ContactsService service, GroupSyncEngine groupSyncEngine, Database database, ContactDirectory mapper)
  {
    this.synchronizer = synchronizer;
    this.feed = new ContactFeed(cfeed);
    this.settings = settings;
    this.index = index;
    this.ids = ids;
    this.groupSyncEngine = groupSyncEngine;
    this.database = database;
    this.mapper = mapper;

    this.service = service;

    // Batching can't work without the feed's batch link, so construction fails when the link is
    // absent.
    Link link = cfeed.getLink("http://schemas.google.com/g/2005#batch", ILink.Type.ATOM);
    if (link != null)
    {
      this.batchUrl = link.getHref();
    }
    else
    {
      throw new RuntimeException(" batching is not supported for this feed");
    }
  }

  private void flushIfFull() throws IOException, ServiceException, SyncException, ConfigException
  {
    // Flushes once the queue reaches settings.batchSize entries;
    // with batchSize 50 the 50th enqueue sends the batch. A value of zero or less makes every
    // enqueue flush at once.
    if (this.pendingEntries.size() < this.settings.batchSize)
    {
      return;
    }
    flush();
  }

  public final void flush() throws IOException, ServiceException, SyncException, ConfigException
  {
    // An empty queue sends nothing and leaves pendingByKey untouched.
    if (this.pendingEntries.size() <= 0)
    {
      return;
    }
    
    this.feed.setEntries(this.pendingEntries);

    ContactFeed batchResultFeed = null;
    Map<String, ContactEntry> categoryMap = new HashMap<String, ContactEntry>();
    // Any failure of the batch call is only logged and leaves batchResultFeed null, which selects
    // the one-by-one path below.
    try
    {
      batchResultFeed = service.batch(new URL(batchUrl), this.feed);
    }
    catch (Exception e)
    {
      ContactBatcher.log.warn(SyncMessages.BATCH_RUN_ERROR + " " + e.getMessage()
          + (e.getCause() != null ? ", Cause: " + e.getCause().getMessage() : ""));
    }
    if (batchResultFeed == null)
    {
      // Without a result feed every queued change is sent singly with no Google id. An exception
      // from sendEntry skips the clearing at the end, so both queues keep their entries.
      for (Map.Entry<String, PendingEntry> entry : this.pendingByKey.entrySet())
      {
        synchronizer.tick();
        sendEntry(null, entry.getValue().key, entry.getValue().replicaId, entry.getValue().groupRelId, entry.getValue().entry,
            entry.getValue().operation);
      }
    }
    else
    {
      // 1-based position of the current result, passed to logContactXmlList when the source entry
      // can't be found by UNID; the third result gives pos 3.
      int pos = 0;
      String google_id = "";
      String lotus_key = "";
      for (ContactEntry contact : batchResultFeed.getEntries())
      {
        synchronizer.tick();
        pos++;
        // A result without its batch operation can't be applied, so it is handled as failed.
        boolean error = contact.getBatchOperation() == null;
        google_id = contact.getId();
        lotus_key = "";
        String reason;
        if (contact.getBatchStatus() != null
            && !ContactUtil.isBlank(contact.getBatchStatus().getReason())) 
        {
          reason = contact.getBatchStatus().getReason();
        }
        else
          reason = "";

        try
        {
          // The batch id is the UNID set in enqueue; if the result carries none, the exception is
          // swallowed and lotus_key stays empty.
          lotus_key = contact.getBatchId().getId();
        }
        catch (Exception e) {
        }
        String details = contact.getBatchInterrupted() != null ? " " + SyncMessages.INTERRUPT_REASON + " " + contact.getBatchInterrupted().getReason() : "";
        details += contact.getBatchStatus() != null?( " " + SyncMessages.STATUS_REASON + " " + contact.getBatchStatus().getReason()) : "";
        if (ContactUtil.isBlank(google_id) && ContactUtil.isBlank(lotus_key))
        {
          log.warn(String.format(SyncMessages.NO_ID_OR_BATCH_ID, details));
        }
        else
        {
          if (ContactUtil.isBlank(google_id))
            log.warn(String.format(SyncMessages.NO_ID_BATCH_ID_PRESENT, lotus_key, details));
          else if (ContactUtil.isBlank(lotus_key))
            log.warn(String.format(SyncMessages.NO_BATCH_ID, google_id, details));
          // A missing operation is only logged, since error is already true; a missing status, or
          // any code other than 200 or 201, marks the result failed.
          if (contact.getBatchOperation() == null)
            log.warn(String.format(SyncMessages.BATCH_ABSENT, google_id, lotus_key));
          else if (contact.getBatchStatus() == null)
          {
            log.warn(String.format(SyncMessages.BATCH_STATUS_NULL, contact.getBatchId(), details));
            error = true;
          }
          else if ((contact.getBatchStatus().getCode() != HttpURLConnection.HTTP_OK) && (contact.getBatchStatus().getCode() != HttpURLConnection.HTTP_CREATED))
          {
            log.warn(String.format(SyncMessages.BATCH_STATUS_UNEXPECTED, contact.getBatchStatus().getCode(), details));
            error = true;
            if ((!ContactUtil.isBlank(lotus_key)) && (this.pendingByKey.containsKey(lotus_key)))
              ContactHelper.logContactXml("Source contact", log, this.pendingByKey.get(lotus_key).entry);
            else
            {
              ContactHelper.logContactXmlList("Source contact", log, this.pendingEntries, pos);
            }
            ContactHelper.logContactXml("Received contact", log, contact);

            // A 503 whose reason says the user is over quota aborts the whole flush; the queues
            // are not cleared.
            if((contact.getBatchStatus().getCode() == HttpURLConnection.HTTP_UNAVAILABLE) && reason.contains("The user is over quota"))
            {
              throw new SyncException(reason);
            }
          }
        }

        // A failed result is retried singly only if its UNID still has a pending change; otherwise
        // it is just logged.
        if (error)
        {
          if ((!ContactUtil.isBlank(lotus_key)) && (this.pendingByKey.containsKey(lotus_key)))
          {
            PendingEntry e = this.pendingByKey.get(lotus_key);
            String etag = null;
            try
            {
              etag = contact.getSelf().getEtag();
            }
            catch (Exception e1) {
            }
            // On 412 (precondition failed) the entry takes the etag from the result, so the single
            // retry is sent against the server's current version.
            if ((!ContactUtil.isBlank(etag)) && (e.entry != null) && (contact.getBatchStatus() != null)
                && (contact.getBatchStatus().getCode() == HttpURLConnection.HTTP_PRECON_FAILED))
            {
              e.entry.setEtag(etag);
            }
            
            sendEntry(google_id, lotus_key, e.replicaId, e.groupRelId, e.entry, e.operation);
          }          
          else
          {
            log.warn(String.format(SyncMessages.REPROCESS_NOT_FOUND, lotus_key));
          }
        }
        else
        {
          // A successful delete drops the Google id from the index, if present.
          if (contact.getBatchOperation().getType() == BatchOperationType.DELETE)
          {
            if (this.index.unidById.containsKey(google_id))
            {
              this.index.removeEntry(google_id);
            }
          }
          else
          {
            // A new index entry is made only for a Google id not yet indexed whose UNID matches a
            // pending change; full name, replica id and groups come from that change.
            if ((!ContactUtil.isBlank(google_id)) && (!this.index.unidById.containsKey(google_id)) && (!ContactUtil.isBlank(lotus_key))
                && (this.pendingByKey.containsKey(lotus_key)))
            {
              PendingEntry e = this.pendingByKey.get(lotus_key);
              this.index.addEntry(google_id, lotus_key, contact.getSelfLink().getHref(),
                  e.groupRelId, e.replicaId, e.groups);
            }
            this.ids.add(google_id);
            // Marks the contact updated with the server's timestamp, passing the pending change's
            // groups when the UNID is known and null otherwise.
            this.index.markUpdated(google_id, new Date(contact.getUpdated().getValue()), true,
                (!(ContactUtil.isBlank(lotus_key)) && (this.pendingByKey.containsKey(lotus_key)) ? this.pendingByKey.get(lotus_key).groups : null));
          }
        }
      }
    }
    // Both queues are emptied only after every result has been handled.
    this.pendingEntries.clear();
    this.pendingByKey.clear();
  }

  /**
   * Performs one operation directly instead of in a batch and updates the index to match. group_rel_id
   * receives the Lotus full name from the callers.
   */
  private void sendEntry(String google_id, String lotus_key, String replica_id, String group_rel_id, ContactEntry contact, BatchOperationType optype)
      throws IOException, ServiceException, SyncException
  {
    ContactHelper.logContactXml("ContactEntry Xml", log, contact);

    if (optype == BatchOperationType.DELETE)
    {
      // A delete without a Google id looks it up from the UNID in the index so the index entry can
      // be removed.
      if ((ContactUtil.isBlank(google_id)) && (this.index.unidById.containsValue(lotus_key)))
        google_id = this.index.getGoogleIdByUnid(lotus_key);

      // The contact is backed up before its self link is deleted.
      ContactHelper.backupContact(contact);

      this.service.delete(new URL(contact.getSelfLink().getHref()));
      if ((!ContactUtil.isBlank(google_id)) && (this.index.unidById.containsKey(google_id)))
        this.index.removeEntry(google_id);
    }
    else
    {
      ContactEntry created = null;
      // Inserts post to the feed's self link and updates go to the entry's own self link; any
      // other operation type throws SyncException.
      if (optype == BatchOperationType.INSERT)
        created = this.service.insert(new URL(this.feed.getSelfLink().getHref()), contact);
      else if (optype == BatchOperationType.UPDATE)
        created = this.service.update(new URL(contact.getSelfLink().getHref()), contact);
      else {
        throw new SyncException(String.format(String.format(SyncMessages.UNEXPECTED_OPERATION_TYPE, optype,
            "http://www.vendor.example/error/bad_oper_type")));
      }

      // A newly created contact is indexed with null groups; markUpdated then sets groups from the
      // pending change when the UNID is still queued.
      if (!this.index.unidById.containsKey(created.getId()))
        this.index.addEntry(created.getId(), lotus_key, created.getSelfLink().getHref(), group_rel_id,
            replica_id, null);

      this.index.markUpdated(created.getId(), new Date(created.getUpdated().getValue()), true,
          !(ContactUtil.isBlank(lotus_key)) && (this.pendingByKey.containsKey(lotus_key)) ? this.pendingByKey.get(lotus_key).groups : null);
    }
  }

  /**
   * A blank UNID is rejected and logged with the caller's stack trace, because results could not
   * be matched back without it.
   */
  public final void enqueue(LotusContact lotusContact, ContactEntry contact, BatchOperationType bot, String lotus_key) {
    if (ContactUtil.isBlank(lotus_key)) {
      log.warn(String.format(SyncMessages.UNID_NOT_DEFINED, Utils.CommonUtils.getStackTraceText(Thread.currentThread())));
      return;
    }
    // Batch operation and batch id are set on the entry itself, so the UNID travels in the request
    // and returns in the result.
    contact.setBatchOperation(new BatchOperation(bot));
    contact.setBatchId(new BatchId(lotus_key));

    // Queuing the same entry object again moves it to the end rather than sending it twice;
    // pendingByKey likewise keeps only the latest change per UNID.
    if (this.pendingEntries.contains(contact))
      this.pendingEntries.remove(contact);
    this.pendingEntries.add(contact);

    if (this.pendingByKey.containsKey(lotus_key))
    {
      this.pendingByKey.remove(lotus_key);
    }
    String groupRelId=null;

    //For the delete operation lotusContact may be not passed so
    //search for group_rel_id with the google_id
    if(lotusContact != null)
      groupRelId = lotusContact.fullName;
    else if(this.index.fullNameById.containsKey(contact.getId()))
      groupRelId = this.index.fullNameById.get(contact.getId());
    else
      groupRelId = "";
      
    // Stays an empty map when no full name is known, so no group lookup is made.
    java.util.TreeMap<String, String> groupMembers = new java.util.TreeMap<String, String>();
    if(!ContactUtil.isBlank(groupRelId))
      groupMembers = mapper.getGroupMembers(groupRelId, true);
  
    // Without a Lotus contact the replica id is stored as an empty string.
    this.pendingByKey.put(lotus_key, new PendingEntry(lotus_key, contact, bot, groupRelId,
        lotusContact != null ? lotusContact.replicaId : "", groupMembers));
    
    // enqueue declares no checked exceptions, so any failure of the flush is rethrown wrapped in a
    // RuntimeException.
    try
    {
      flushIfFull();
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads one contact by URL; any failure is logged and yields null.
   */
  public final ContactEntry fetchEntry(String address)
  {
    ContactEntry result = null;
    try
    {
      result = this.service.getEntry(new URL(address), ContactEntry.class, (String) null);
    }
    catch (Exception e)
    {
      log.warn(SyncMessages.CANT_RETRIEVE_CONTACT_URI + " " + e.getMessage() + " " + address);
    }
    return result;
  }

  /**
   * A later request for the same Google id replaces its target in queryTargets.
   */
  public final void queueRetrieve(LotusContact lotusContact, String google_id) throws NotesException, ServiceException, IOException, SyncException, ConfigException
  {
    if (this.queryTargets.containsKey(google_id))
      this.queryTargets.remove(google_id);
    
    // An invalid or deleted Notes document is treated as absent, so the contact is handled as
    // having no Lotus counterpart (a delete candidate) instead of being synced.
    if(lotusContact != null && (!lotusContact.document.isValid() || lotusContact.document.isDeleted()))
    {
      log.warn("AddInfoToRetrieve. Document is invalid:  " + lotusContact.fullName);
      lotusContact = null;
    }
    // The query entry's id is the self URI from the index, while its batch id is the Google id.
    String lSelf = this.index.getSelfUri(google_id);

    this.queryTargets.put(google_id, new AbstractMap.SimpleEntry<String, LotusContact>(lSelf, lotusContact));

    ContactEntry retrieval = new ContactEntry();
    retrieval.setId(lSelf);
    retrieval.setBatchOperation(new BatchOperation(BatchOperationType.QUERY));
    retrieval.setBatchId(new BatchId(google_id));

    this.pendingQueries.add(retrieval);

    // Uses the same batchSize threshold as the write batch.
    if (this.pendingQueries.size() >= this.settings.batchSize) {
      flushRetrieves();
    }
  }

  /**
   * Sends queued reads and dispatches results: contacts with a Lotus document are synced, those
   * without are deleted from Google, and Lotus documents whose contact never came back are
   * removed.
   */
  public final void flushRetrieves() throws ServiceException, IOException, SyncException, NotesException, ConfigException
  {
    if (this.pendingQueries.size() > 0)
    {
      // A local feed that shadows the field, holding only the QUERY entries.
      ContactFeed feed = new ContactFeed();
      feed.getEntries().addAll(this.pendingQueries);
      ContactFeed feedResult = service.batch(new URL(this.batchUrl), feed);
      ArrayList<String> retrieved = new ArrayList<String>();
      for (ContactEntry entry : feedResult.getEntries())
      {
        synchronizer.tick();
        ContactEntry gcontact = entry;
        boolean flag = false;
        // Any result that carries an operation and a status other than 200 goes down the recovery
        // path.
        if (entry.getBatchOperation() != null && entry.getBatchStatus() != null && entry.getBatchStatus().getCode()!=HttpURLConnection.HTTP_OK) {
          //this could be the group error or the error because user has deleted this contact
          if(entry.getBatchStatus().getCode()==HttpURLConnection.HTTP_NOT_FOUND && entry.getBatchStatus().getReason().contains("Contact not found"))
          {
            //Iterate over the queued retrievals to find matching ids
            for(Map.Entry<String, Map.Entry<String, LotusContact>> e:queryTargets.entrySet())
            {
              // Only the last path segment is compared, so an id and a self URI ending in the same
              // segment match; "a/b/abc" and "x/abc" both give "abc".
              String entryId = entry.getId().substring(entry.getId().lastIndexOf("/")+1);
              String targetId = e.getKey().substring(e.getKey().lastIndexOf("/")+1);
              String targetSelfId = e.getValue().getKey().substring(e.getValue().getKey().lastIndexOf("/")+1);
              
              // Only targets with no Lotus document count; the missing contact's index entry is
              // dropped and the result is not dispatched.
              if((entryId.equals(targetId) || entryId.equals(targetSelfId)) && e.getValue().getValue() == null)
              {
                flag = true;
                //No Lotus document waits for this contact, so drop it from the index
                if(this.index.unidById.containsKey(e.getKey()))
                  index.removeEntry(e.getKey());
              }
            }
          }

          // Other failures are retried by reading the contact directly from the self URI recorded
          // in the index.
          if (!flag)
          {
            try
            {
              String resId = this.index.getSelfUri(entry.getId());
              if(ContactUtil.isBlank(resId))
              {
                throw new RuntimeException(String.format(SyncMessages.SELF_URI_MISSING, entry.getId()));
              }
              gcontact = this.service.getEntry(new URL(resId), ContactEntry.class, (String) null);
            }
            catch (Exception e)
            {
              // A 404 on the direct read removes the index entry whose self URI equals the result
              // id. Other errors are only logged and gcontact stays the failed batch result, so
              // the check below skips it.
              if(e instanceof ResourceNotFoundException){
                //found error code 404 (resource not found)
                flag = true;
                
                if (this.index.selfUriById.containsValue(entry.getId()))
                {
                  for (Map.Entry<String, String> pair : this.index.selfUriById.entrySet())
                  {
                    if (Objects.equals(pair.getValue(), entry.getId()) && this.index.unidById.containsKey(pair.getKey()))
                    {
                      this.index.removeEntry(pair.getKey());
                      break;
                    }
                  }
                }
              }
              else{
                log.warn(String.format(SyncMessages.CANT_RETRIEVE_ONE_CONTACT, entry.getId(), e.getMessage(), e.getCause()==null?"":"\n Inner: "+e.getCause().getMessage()));
              }
            }
          }
        }
        
        if(!flag)
        {
          // A null or still-failed contact is skipped, so its target is not marked retrieved.
          if(gcontact==null || (gcontact.getBatchOperation() != null && gcontact.getBatchStatus() != null && gcontact.getBatchStatus().getCode()!=HttpURLConnection.HTTP_OK)){
            log.warn(String.format(SyncMessages.CANT_RETRIEVE_CONTACT, entry.getId()));
            continue;
          }
          // Results are matched to targets by the returned contact's Google id; unmatched results
          // are only logged.
          if (this.queryTargets.containsKey(gcontact.getId()))
          {
            retrieved.add(gcontact.getId());
  
            GoogleContact gtarget = new GoogleContact(gcontact, this.index, this, this.groupSyncEngine, database, settings);
  
            // With a Lotus document the two sides are synced; otherwise the Google contact is
            // passed on for deletion.
            if (this.queryTargets.get(gcontact.getId()).getValue() != null){
              this.queue.syncLotusAndGoogle(this.queryTargets.get(gcontact.getId()).getValue(), gtarget);
              continue;
            }
            
            this.queue.deleteGoogleDoc(gtarget);
          }
          else
          {
            log.warn(String.format(SyncMessages.LOTUS_NO_GOOGLE_ID, entry.getId()));
          }
        }
      }

      // Each target that has a Lotus document but was not retrieved leads to removeLotusDoc for
      // that document.
      for (Map.Entry<String, Map.Entry<String, LotusContact>> entry : this.queryTargets.entrySet())
      {
        synchronizer.tick();
        if ((!retrieved.contains(entry.getKey())) && (entry.getValue().getValue() != null))
        {
          this.queue.removeLotusDoc(entry.getValue().getValue());
        }
      }
    }
    // Both query queues are cleared even when nothing was sent.
    this.pendingQueries.clear();
    this.queryTargets.clear();
  }

  /**
   * One queued change: the Lotus key (UNID) it is batched under, the entry and its operation, the
   * Lotus full name (groupRelId) and replica id (replicaId) recorded when the change creates an index
   * entry, and the contact's Notes groups (name to group id).
   */
  private static final class PendingEntry
  {
    public final String key;
    public final ContactEntry entry;
    public final BatchOperationType operation;
    public final String groupRelId;
    public final String replicaId;
    public final TreeMap<String, String> groups;

    PendingEntry(String key, ContactEntry entry, BatchOperationType operation, String groupRelId, String replicaId,
        TreeMap<String, String> groups)
    {
      this.key = key;
      this.entry = entry;
      this.operation = operation;
      this.groupRelId = groupRelId;
      this.replicaId = replicaId;
      this.groups = groups;
    }
  }
}
