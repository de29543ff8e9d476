/*
 * Serializes one Lotus Notes document as an internet mail message into two output streams at once:
 * a full copy, and a reduced copy from which the MIME path drops application and attachment parts.
 * writeMessage chooses the route. A MIME Body is walked entity by entity, with headers filtered
 * and content re-encoded. A rich text or plain Body instead gets generated headers, then an HTML
 * alternative built from a DXL export through a cached XSL transformer, or else plain text,
 * followed by attachments. Notes names in address headers are resolved to internet addresses by
 * directory lookup or by guessing. Each instance keeps the last message id and date it wrote.
 */
package Syncronization;

import Syncronization.Settings.Settings;

import Utils.CommonUtils;
import Utils.IoUtils;
import Utils.LotusHelper;
import Utils.PasswordCipher;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DxlExporter;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.Session;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Writes one message per call to writeMessage; an instance is tied to one session and local
 * database, and its cached messageId survives between calls.
 */
public class LotusDocReaderToInputStream {
	/**
	 * Shared by every instance; failures during name lookup, MIME encoding and template loading
	 * are reported here rather than thrown.
	 */
	private static Logger logger = Logger.getLogger("mainlogger");
	private Settings settings;
	private Session session;
	private Database dbCurrentLocal;
	/**
	 * Combined with settings.isConvertToMime() in writeMessage; both must be true before a rich
	 * text Body is converted to MIME.
	 */
	private boolean mimeConversionAllowed;
	
	/**
	 * Accumulated nanoseconds spent re-encoding MIME entities in writeEntity, summed over every
	 * entity and every call on this instance.
	 */
	private long encodeNanos = 0;
	/**
	 * Accumulated nanoseconds spent writing boundaries, headers and entity content in writeEntity.
	 */
	private long writeNanos = 0;
	/**
	 * Static, so the stylesheet is loaded and compiled once and then reused by every instance in
	 * writeHtmlBody.
	 */
	private static Transformer cachedTransformer = null;
	/**
	 * Filled lazily by getMessageId, and overwritten by writeEntityHeaders whenever a MIME
	 * Message-ID header is written.
	 */
	private String messageId;
	/**
	 * Set by writeHeaders from the formatted document date, or by writeEntityHeaders from a MIME
	 * Date header.
	 */
	private String date;
	
	/**
	 * Only stores its collaborators; nothing is read from the session or database until
	 * writeMessage runs.
	 */
	public LotusDocReaderToInputStream(Settings settings, Session session, Database dbCurrentLocal, boolean mimeConversionAllowed)
	{
		this.settings = settings;
		this.session = session;
		this.dbCurrentLocal = dbCurrentLocal;
		this.mimeConversionAllowed = mimeConversionAllowed;
	}

	public final String getMessageId(Document doc)
			throws NotesException {
		if (CommonUtils.isNullOrEmpty(messageId))
		{
			String id = LotusHelper.getItemText(doc, "$MessageID");
			if (CommonUtils.isNullOrEmpty(id))
			{
				id = String.format("<%s@mailsync.example>",
						doc.getUniversalID());
			}
			messageId = CommonUtils.cleanAddressList(id);
		}
		return messageId;
	}

	/**
	 * Writes the same document to both streams. The MIME route walks the entity tree twice, once
	 * per stream. Any other Body gets generated headers on both streams, then HTML when it is rich
	 * text, with plain text and attachments used where no HTML part was written.
	 */
	final void writeMessage(Document doc, OutputStream full, OutputStream reduced) throws NotesException, IOException, SAXException, ParserConfigurationException, TransformerException, InterruptedException {
		
		boolean conversionToMime = false;
		
		// Get the Body item from the document
		Item body = doc.getFirstItem("Body");

		// Ensures the Body field is MIME
		if (mimeConversionAllowed && settings.isConvertToMime()) {
			// If the body isRichText
			if (body != null) {
				// Only rich text is converted; a Body that is already MIME or plain text is left
				// as it is.
				if (body.getType() == Item.RICHTEXT) {
					// Converts the Body field from Notes Rich Text to MIME
					body.recycle();
					// The old Item handle is recycled first and Body is fetched again afterwards,
					// because the conversion replaces the item in the document.
					doc.convertToMIME(Document.CVT_RT_TO_PLAINTEXT_AND_HTML);

					/* Retrieve newly MIMEified body */
					body = doc.getFirstItem("Body");
					// Passed on to writeMimeEntity so the entity walk knows the MIME tree came
					// from this conversion.
					conversionToMime = true;
				}
			}
		}
		
		// The document is MIME if the Body item is a MIME part.
		boolean docIsMime = ((body != null) && body.getType() == Item.MIME_PART);
		// The MIME tree is walked once per stream, once for the full file and once for the reduced
		// one, and each walk recycles its own entities.
		if (docIsMime) {
			writeMimeEntity(doc, body.getMIMEEntity(), conversionToMime, full, true);
			writeMimeEntity(doc, body.getMIMEEntity(), conversionToMime, reduced, false);
		} else {
			// Each stream gets its own writer, so the part structures of the full and reduced
			// outputs are built independently.
			MultipartWriter mwFull = new MultipartWriter(full);
			MultipartWriter mwReduced = new MultipartWriter(reduced);
			
			writeHeaders(doc, mwFull);
			writeHeaders(doc, mwReduced);
			
			boolean htmlWrittenFull = false;
			boolean htmlWrittenReduced = false;
			if (body != null && body.getType() == Item.RICHTEXT) {
				// The full stream passes true, so it may receive embedded objects written
				// separately; the reduced stream passes false.
				htmlWrittenFull = writeHtmlBody(doc, mwFull, true);
				htmlWrittenReduced = writeHtmlBody(doc, mwReduced, false);
			}
			
			// Plain text is the fallback when the Body is not rich text, or when the DXL extractor
			// found no rich text body.
			if (!htmlWrittenFull)
				writeBodyText(doc, body, mwFull);
			
			if (!htmlWrittenReduced)
				writeBodyText(doc, body, mwReduced);
			
			// Closes the top-level multipart on each stream after all of its parts have been
			// written.
			mwFull.endPart();
			mwReduced.endPart();
		}
		
		// The Body handle is recycled only after both streams are complete, since every route
		// above reads from it.
		if (body != null) {
			body.recycle();
		}
	}

	/**
	 * Writes the envelope headers for the non-MIME route. The sender comes from the Principal pair
	 * when both of its items are present, with the From pair then used as Sender. The message id,
	 * universal ID and sync time are added as well, plus a hash header when settings provide a
	 * non-empty value.
	 */
	private void writeHeaders(Document doc, MultipartWriter mw) throws IOException, NotesException {
		// write from
		@SuppressWarnings({"rawtypes"})
		ArrayList principal = LotusHelper.getItemValues(doc, "Principal");
		@SuppressWarnings({"rawtypes"})
		ArrayList inetPrincipal = LotusHelper.getItemValues(doc, "$INetPrincipal");
		// If either Principal item has a blank first value, From is taken from the From items and
		// no Sender header is written.
		if (CommonUtils.isFirstBlank(principal) || CommonUtils.isFirstBlank(inetPrincipal)) {
			writeAddressHeader(session, doc, "From", "From", "INetFrom", mw); // write from
		}
		else {
			writeAddressHeader(session, doc, "From", "Principal", "$INetPrincipal", mw); // write from
			writeAddressHeader(session, doc, "Sender", "From", "INetFrom", mw); // write sender
		}
		writeAddressHeader(session, doc, "To", "SendTo", "InetSendTo", mw); // write to
		writeAddressHeader(session, doc, "Cc", "CopyTo", "InetCopyTo", mw); // write cc
		writeAddressHeader(session, doc, "Bcc", "BlindCopyTo", "InetBlindCopyTo", mw); // write bcc
		writeAddressHeader(session, doc, "Reply-To", "ReplyTo", "$INetReplyTo", mw); // write reply to
		
		// write subject, date and items
		mw.writeHeader("Subject", LotusHelper.getItemText(doc, "Subject").replaceAll("\n", " "));
		mw.writeHeader("MIME-Version", "1.0");
		
		// Also stored in the date field, so the instance remembers the date it wrote last.
		date = LotusHelper.formatDate(doc);
		mw.writeHeader("Date", date);
		mw.writeHeader("Message-ID", getMessageId(doc));
		
		String in_reply_to = CommonUtils.cleanAddressList(LotusHelper.getItemText(doc, "In_Reply_To"));
		// The header is written only when cleanAddressList returns a value, so a missing
		// In_Reply_To item adds no empty header.
		if (in_reply_to != null)
			mw.writeHeader("In-Reply-To", in_reply_to);
		
		String references = CommonUtils.cleanAddressList(LotusHelper.getItemText(doc, "References"));
		if (references != null)
			mw.writeHeader("References", references);
		
		mw.writeHeader("X-Lotus-UniversalID", doc.getUniversalID());
		// The sync time is the current time when the header is written, so the full and reduced
		// streams can carry different values.
		mw.writeHeader("X-AweSync-SyncTimeUtc", CommonUtils.formatDateTime(new GregorianCalendar().getTime()));
		
		String hash = settings.getEncodedIndexInfo();
		
		if (hash != null && hash.length() > 0)
		{
			mw.writeHeader("X-AweSync-Hash", hash);
		}
	}
	
	/**
	 * Pairs the Notes names with the internet addresses by index; if the internet list is shorter,
	 * the missing entries count as empty. For each name the first usable form wins: a valid
	 * internet address shown with the common name, a name that is itself an email, a directory
	 * lookup, a guessed address, and finally the raw name. Empty results are dropped, and no
	 * header is written when nothing is left.
	 */
	private static void writeAddressHeader (Session session, Document doc, String header_name, String nd8name_address, String nd8name_inetaddress, MultipartWriter mw) throws NotesException, IOException
	{
		ArrayList<String> addresses = CommonUtils.toStringList(doc.getItemValue(nd8name_address));
		ArrayList<String> inetaddresses = CommonUtils.toStringList(doc.getItemValue(nd8name_inetaddress));
		
		ArrayList<String> writeableAddresses = new ArrayList<String>();
		
		for (int i = 0; i < addresses.size(); i++)
		{
			String address = addresses.get(i);
			String inetAddress;
			if (inetaddresses.size() <= i)
				inetAddress = "";
			else
				inetAddress = inetaddresses.get(i);
			
			String toWrite;
			
			// check if it was saved properly
			if (CommonUtils.isValidEmail(inetAddress))
			{
				toWrite = formatAddress(session, address, inetAddress);
			}
			else if (CommonUtils.isValidEmail(address))
			{
				toWrite = address;
			}
			else
			{
				// The lookup uses the abbreviated form of the name, for example John
				// Doe/Sales/Org. If that form is empty, no lookup is made and the code goes
				// straight to guessing.
				String notesAbbreviated = getNameOf(session, address, LotusNameType.Abbreviated);
				String lookedUpAddress = "";

				if (notesAbbreviated.length() > 0)
					lookedUpAddress = lookupInternetAddress(session, notesAbbreviated);
				
				if (lookedUpAddress.length() > 0)
				{
					toWrite = lookedUpAddress;
				}
				else
				{
					// fallback, generate something
					String emailGuess = extractEmailAddress(address, notesAbbreviated);
					if (emailGuess.length() > 0)
					{
						// a guess taken from the angle brackets is already a whole address
						toWrite = emailGuess.endsWith(">") ? emailGuess : formatAddress(session, address, emailGuess);
					}
					else
					{
						toWrite = address;
					}
				}
			}
			
			if (toWrite.length() > 0)
			{
				writeableAddresses.add(toWrite);
			}
		}
		
		// set in headers
		if (writeableAddresses.size() > 0)
			mw.writeHeader(header_name, CommonUtils.join(writeableAddresses, ", "));
	}
	
	
	private static String lookupInternetAddress(Session session, String address)
	{
		try {
			// Backslashes are escaped before quotes, so the backslashes added for quotes are not
			// doubled. The input a"b\c becomes a\"b\\c inside the formula string.
			Vector lookedUpAddress = session.evaluate("@NameLookup([TrustedOnly]; \"" + address.replace("\\", "\\\\").replace("\"", "\\\"") + "\"; \"InternetAddress" + "\")");
			if (lookedUpAddress == null || lookedUpAddress.size() <= 0)
				return "";
			else if (CommonUtils.isValidEmail((String)lookedUpAddress.get(0)))
				return (String)lookedUpAddress.get(0);
			else
				return "";
		} catch (NotesException ex) {
			logger.warn("Error while finding name (" + address + "): " + CommonUtils.getErrorMessage(ex));
		}
		return "";
	}
	
	/**
	 * Chooses which getter of the Notes Name object getNameOf returns.
	 */
	enum LotusNameType {
		Common,
		Abbreviated,
		Canonical
	}

	/**
	 * Cuts the name at its first @ (when that is not the first character) to drop routing domain
	 * information, parses it with createName and returns the requested form. Null, empty or
	 * unparsable input gives the empty string, and the Name object is recycled in every case.
	 */
	private static String getNameOf(Session session, String nlAddress, LotusNameType lnt) {
		if (nlAddress == null || nlAddress.length() <= 0)
			return "";
		
		String adressToUse = nlAddress;
		
		// strip domain info
		int atIndex = adressToUse.indexOf("@");
		if (atIndex > 0)
			adressToUse = adressToUse.substring(0, atIndex);
		
		Name notesName = null;
		try {
			notesName = session.createName(adressToUse);
			if (lnt == LotusNameType.Abbreviated)
				return notesName.getAbbreviated();
			else if (lnt == LotusNameType.Canonical)
				return notesName.getCanonical();
			else if (lnt == LotusNameType.Common)
				return notesName.getCommon();
			else
				throw new NotesException(5000, "Unexpected name type: " + lnt);
		} catch (NotesException ex) {
			logger.warn("Can't get Notes Name object (" + nlAddress + "): " + CommonUtils.getErrorMessage(ex));
		} finally {
			try {
				if (notesName != null)
					notesName.recycle();
			} catch (NotesException ex) {
				logger.warn("Can't recycle NotesName: " + CommonUtils.getErrorMessage(ex));
			}
		}
		return "";
	}
	
	private static String formatAddress(Session session, String source, String emailAddress)
	{
		String common = getNameOf(session, source, LotusNameType.Common);
		if (common == null || common.length() <= 0)
			return emailAddress;
		else
			return common + " <" + emailAddress + ">";
	}
	
	private static String extractEmailAddress(String source, String sourceAbbreviated) {		
        // If the address contains an email address between angle brackets,
        // extract it.
        int pos1 = source.lastIndexOf("<");
        if (pos1 > 0) {
            int pos2 = source.indexOf(">", pos1 + 1);
            if (pos2 > 0) {
                String proposedAddress = source.substring(pos1 + 1, pos2).trim();
                if (CommonUtils.isValidEmail(proposedAddress)) {
                    return source.substring(0, pos2 + 1).trim();
                }
            }
        }

        // The address does not contain an email address; build one from the
        // abbreviated address.
        if (sourceAbbreviated.length() > 0) {
            int pos = sourceAbbreviated.indexOf("/");
            String[] emailComponents = new String[] {sourceAbbreviated, "mailsync.example"};
            if (pos > 0) {
            	emailComponents[0] = sourceAbbreviated.substring(0, pos);
            	int ppos = sourceAbbreviated.lastIndexOf("/");
            	if (ppos > 0)
            		emailComponents[1] = sourceAbbreviated.substring(ppos + 1);
            }
            
            String allowedCharacters = "[a-zA-Z0-9]";
            // Both parts are filtered: letters, digits, hyphens, dots and underscores are kept,
            // spaces become underscores, and any other character is dropped.
            for (int comp = 0; comp < emailComponents.length; comp++)
            {
            	StringBuilder result = new StringBuilder();
            	for (int chi = 0; chi < emailComponents[comp].length(); chi++)
            	{
            		String currentchar = emailComponents[comp].substring(chi, chi + 1);
            		if (currentchar.matches(allowedCharacters) || currentchar.equalsIgnoreCase("-") || currentchar.equalsIgnoreCase(".") || currentchar.equalsIgnoreCase("_"))
            		{
            			result.append(currentchar);
            		}
            		else if (currentchar.equalsIgnoreCase(" "))
            		{
            			result.append("_");
            		}
            		// else do nothing, ignore the character
            	}
            	emailComponents[comp] = result.toString();
            }
                    
            if (emailComponents[0].length() > 0 && emailComponents[1].length() >0)
            {
            	// A domain without a dot, such as a bare organisation name, gets .com added so
            	// that the result can pass the email check.
            	if (!emailComponents[1].contains("."))
            	{
            		emailComponents[1] = emailComponents[1] + ".com";
            	}
            	
            	String proposedEmail = emailComponents[0] + "@" + emailComponents[1];
            	if (CommonUtils.isValidEmail(proposedEmail))
            		return proposedEmail;
            }
        }

        return "";
    }
	
	/**
	 * Walks the whole tree starting at the root entity. Only after the walk ends does it recycle
	 * every entity handle it visited, so handles stay valid while siblings and children are still
	 * being traversed.
	 */
	private void writeMimeEntity(Document doc, MIMEEntity mimeObject,
			boolean docWasConvertedToMIME, OutputStream os, boolean withAttachments) throws NotesException, IOException {
		
		boolean topLevel = true;
        
		/* 
		 * Keep track of MIME entities encountered so that they can be
		 * recycled later
		 */
		List<MIMEEntity> transientEntities = new ArrayList<MIMEEntity>();
		
		writeEntity(doc, mimeObject, os, transientEntities, topLevel, docWasConvertedToMIME, withAttachments);
		
		// recycle
		for (MIMEEntity ent : transientEntities)
		{
			ent.recycle();
		}
	}
	
	/**
	 * Writes one entity and then, depth first, its children, and finally its closing boundary. A
	 * child's parts therefore appear inside the parent's boundaries. Each entity is recorded
	 * before it is filtered, so skipped parts are recycled too.
	 */
	private void writeEntity(Document doc, MIMEEntity mimeEntity, OutputStream os, List<MIMEEntity> transientEntities, boolean topLevel, boolean docWasConvertedToMIME, boolean withAttachments) throws NotesException, IOException
	{
		// Stops at an entity that has already been visited in this walk.
		if (transientEntities.contains(mimeEntity))
			return;
		
		transientEntities.add(mimeEntity);
		
		// Get the content type
		String contentType = mimeEntity.getContentType();

		// Application parts are left out of the reduced stream, and their children are skipped too.
		// The full stream keeps them.
		if (contentType.compareToIgnoreCase("application") == 0 && !withAttachments)
			return;

		
		// get headers
		HashMap<String, MailHeaders> headers = getHeaderMap(mimeEntity.getHeaderObjects(), withAttachments);
		// A null map means getHeaderMap rejected the part: either an attachment in the reduced
		// stream, or a text part with an image-style name but an extension that is not on its
		// list. The part and its subtree are then left out.
		if (headers == null)
			return;
		
		// headers that are not written out
		java.util.Vector<java.lang.String> toRemove = new java.util.Vector<java.lang.String>();
		MailHeaders contentTypeHeader = null;

		// Headers named here are skipped by writeEntityHeaders.
		toRemove.add("X-Notes-Item");
		
		toRemove.add("Received");

		

		{
			long startTime = System.nanoTime();
			// Re-encoding is attempted only when both the content type header and the transfer
			// encoding header exist, because the new encoding must be written back into the
			// transfer encoding header.
			if (headers.containsKey("content-type") && headers.containsKey("content-transfer-encoding"))
			{
				contentTypeHeader = headers.get("content-type");
				boolean changed = false;

				try {
					// check if we need to encode the MIME object before
					// displaying headers
					if (contentTypeHeader.getValue().toLowerCase()
							.startsWith("text")) {
						// unencoded or identity-encoded text becomes quoted-printable
						if (mimeEntity.getEncoding() == MIMEEntity.ENC_NONE
								|| mimeEntity.getEncoding() == MIMEEntity.ENC_IDENTITY_BINARY
								|| mimeEntity.getEncoding() == MIMEEntity.ENC_IDENTITY_7BIT
								|| mimeEntity.getEncoding() == MIMEEntity.ENC_IDENTITY_8BIT) {
							mimeEntity
									.encodeContent(MIMEEntity.ENC_QUOTED_PRINTABLE);
							changed = true;
						}
					} else if (contentTypeHeader.getValue().toLowerCase().startsWith(
							"image")) {
						// unencoded or identity-encoded images become base64
						if (mimeEntity.getEncoding() == MIMEEntity.ENC_NONE
								|| mimeEntity.getEncoding() == MIMEEntity.ENC_IDENTITY_BINARY
								|| mimeEntity.getEncoding() == MIMEEntity.ENC_IDENTITY_7BIT
								|| mimeEntity.getEncoding() == MIMEEntity.ENC_IDENTITY_8BIT) {
							mimeEntity
									.encodeContent(MIMEEntity.ENC_BASE64);
							changed = true;
						}
					} else if (contentTypeHeader.getValue().toLowerCase().startsWith("multipart")) {
						// nothing to do with it here
					} else {
						// other parts are encoded as base64
						if (mimeEntity.getEncoding() == MIMEEntity.ENC_NONE
								|| mimeEntity.getEncoding() == MIMEEntity.ENC_IDENTITY_BINARY) {
							// For types other than text, image and multipart, changed is set even
							// when no encoding happens, so the transfer encoding header always
							// reflects the entity's current encoding.
							mimeEntity.encodeContent(MIMEEntity.ENC_BASE64);
						}
						changed = true;
					}

				} catch (Throwable t) {
					// Any failure is logged, and the part is written with whatever encoding it
					// has.
					logger.warn("Error in encodeMimeEntity: " + CommonUtils.getErrorMessage(t) + " (Mime: " + mimeEntity.getHeaders() + ")", t);
				}
				
				if (changed)
				{
					headers.get("content-transfer-encoding").setEncoding(mimeEntity.getEncoding());
				}

				encodeNanos += System.nanoTime() - startTime;
			}
		}

		// write out content
		long writeStartTime = System.nanoTime();

		// Multipart entities have no content of their own: only the opening boundary and headers
		// are written, and the children follow.
		if (contentType.compareToIgnoreCase("multipart") == 0) {
			// write the out initial boundary
			os.write(mimeEntity.getBoundaryStart().getBytes());
			writeEntityHeaders(mimeEntity, headers, toRemove, os, topLevel, doc);
		} else {
			Reader r = null;
			try {
				// get the reader object for the content
				try {
					r = mimeEntity.getReader();
				} catch (NullPointerException ne) {
					// When no reader can be obtained, neither the opening boundary nor the headers
					// of this part are written; its children and closing boundary still are.
					logger.warn("Document " + doc.getUniversalID() + " contains empty item.");
				} catch (OutOfMemoryError e) {
					logger.warn("Can't get item from document: " + doc.getUniversalID() + ". MIME: " + mimeEntity.getHeaders());
				}
				
				// write the headers and the raw content
				if (r != null) {
					// write the out initial boundary
					os.write(mimeEntity.getBoundaryStart().getBytes());
					writeEntityHeaders(mimeEntity, headers, toRemove, os, topLevel, doc);
									
					// But allocate buffer only when r != null
					char[] buf = new char[64 * 1024];
					int charsRead;
					// Copies the content in chunks of 64K chars. Each chunk is turned into bytes
					// with the platform default charset.
					while ((charsRead = r.read(buf, 0, buf.length)) >= 0) {
						String result = new String(buf	, 0, charsRead);
						os.write(result.getBytes());
					}
				}
			} catch (Exception pe) {
				logger.error(CommonUtils.getErrorMessage(pe), pe);
				// The error is logged and then rethrown, so the message write fails; the finally
				// block still closes the reader.
				throw pe;
			} finally {
				if (r != null) {
					r.close();
				}
			}
		}
		writeNanos += System.nanoTime() - writeStartTime;
		

		// get child nodes
		MIMEEntity child = mimeEntity.getFirstChildEntity();
		while (child != null) {
			// Child entities never receive the extra document-level headers, because only the
			// top-level call passes topLevel as true.
			writeEntity(doc, child, os, transientEntities, false, docWasConvertedToMIME, withAttachments);
			child = child.getNextSibling(); // go on to the next sibling too
											// once we are done
		}

		// write final boundary
		os.write(mimeEntity.getBoundaryEnd().getBytes());
	}
	
	/**
	 * Builds a map of the entity's headers keyed by lower-case name, wrapping each MIMEHeader in
	 * MailHeaders before recycling it. Because of the lower-case keys, a header name that repeats
	 * keeps only its last occurrence.
	 */
	private HashMap<String, MailHeaders> getHeaderMap(Vector headers, boolean withAttachments) throws NotesException {
		HashMap<String, MailHeaders> result = new HashMap<String, MailHeaders>();
		// if headers exist, write them out
		if (headers != null) {
			// create an enumeration to look through the headers
			Enumeration eHeaders = headers.elements();
			while (eHeaders.hasMoreElements()) {
				MIMEHeader header = null;
				// get the current header
				Object val = eHeaders.nextElement();
				if (val != null) {
					try {
						header = ((MIMEHeader) val);

						// Attachment parts are dropped only for the reduced stream, which is called
						// with withAttachments set to false. The full stream keeps them.
						if (header.getHeaderName().equalsIgnoreCase(
								"Content-Disposition")
								&& header.getHeaderVal().equalsIgnoreCase(
										"attachment")
								&& !withAttachments) {
							// Only a Content-Disposition whose whole value is attachment (ignoring
							// case) triggers this, and only for the reduced stream.
							return null;
						}

						result.put(header.getHeaderName().toLowerCase(), new MailHeaders(this, header));
					} finally {
						if (header != null) {
							header.recycle();
						}
					}
				}
			} // end while
		} 
		
		// last step: if a text part has a Content-ID and its name has an
		//            image extension, change Content-Type field to
		//            Content-Type: image/...
		if (result.containsKey("content-type") && result
				.get("content-type").getValue().toLowerCase()
				.startsWith("text") && result.containsKey("content-id"))
		{
			// find name
			String contentType = result.get("content-type").getValueAndParams();
			// Element 0 is the media type itself, so the loop scans only the parameters; a name=
			// test also matches filename=.
			String[] parameters = contentType.split(";");
			
			for (int parindx = 1; parindx < parameters.length; parindx++)
			{
				if (parameters[parindx].toLowerCase().contains("name="))
				{
					int equalPosition = parameters[parindx].indexOf("=");
					String fileName = parameters[parindx].substring(equalPosition + 1).trim();
					
					// find extension
					int dotIndex = fileName.lastIndexOf(".");
					
					// A file name needs at least two characters before its last dot to be
					// examined.
					if (dotIndex > 1)
					{
						String extension = fileName.substring(dotIndex + 1).toLowerCase();
						
						String format = "";
						
						String possibleFormats = "jpg,jpeg,gif,png,tiff";
						for (String ext : possibleFormats.split(","))
						{
							// startsWith tolerates a trailing quote: name="logo.png" gives the
							// extension png" and so image/png, while photo.jpeg matches jpeg and
							// gives image/jpeg.
							if (extension.startsWith(ext))
							{
								format = ext;
								break;
							}
						}
						
						if (format.length() > 0)
						{
							result.get("content-type").setValue("image/" + format);
						}
						else
						{
							// A text part with a Content-ID and an unlisted extension, such as
							// notes.txt, makes the whole part rejected.
							return null;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Writes the entity's filtered headers in HashMap order, which is not fixed. Message-ID,
	 * In-Reply-To and References are cleaned, and a charset is added to text types that are not
	 * base64 or quoted-printable. The values of Message-ID and Date are remembered, and the
	 * top-level entity gets the document headers. A blank line ends the header block.
	 */
	private void writeEntityHeaders(MIMEEntity mimeEntity,
			HashMap<String, MailHeaders> headers,
			Vector<java.lang.String> toRemove, OutputStream os, boolean topLevel,
			Document doc) throws NotesException, IOException {
		if (headers == null)
			return;
		
		// loop through our headers display each header name & values
		// here, the headers should be encoded if need be
		for (Map.Entry<String, MailHeaders> header : headers.entrySet()) {
			// Get the current header
			String headerName = header.getValue().getName();

			// skip headers that are not written out
			boolean found = false;
			for (String remove : toRemove) {
				if (remove.equalsIgnoreCase(headerName))
					found = true;
			}

			if (!found) {
				String headerValue = header.getValue().getValueAndParams();
				if (headerName.equalsIgnoreCase("Message-ID")
						|| headerName
								.equalsIgnoreCase("In-Reply-To")
						|| headerName
								.equalsIgnoreCase("References"))
				{
					headerValue = CommonUtils.cleanAddressList(headerValue);
				}
				else if (headerName.equalsIgnoreCase("Content-Type") && mimeEntity.getEncoding() != MIMEEntity.ENC_BASE64 && mimeEntity.getEncoding() != MIMEEntity.ENC_QUOTED_PRINTABLE)
				{
					// Only the bare media type is used here; the parameters are read from
					// headerValue.
					String mimeType = header.getValue().getValue().trim().toLowerCase();
					
					if (mimeType.startsWith("text/"))
					{
						String[] parameters = headerValue.split(";");
						boolean hasCharset = false;
						for (int i = 0; i < parameters.length; i++)
						{
							// Line breaks are removed first, so a folded parameter such as "\r\n
							// charset=x" is still recognised.
							String parameter = parameters[i].replaceAll("[\r\n]", "");
							int eqPos = parameter.indexOf("=");
							if (eqPos > 0)
							{
								if (parameter.substring(0, eqPos).trim().equalsIgnoreCase("charset"))
								{
									hasCharset = true;
									break;
								}
							}
						}
						
						if (!hasCharset)
						{
							// change header
							headerValue = mimeType + ";charset=\"utf-8\"";
						}
					}
				}
				
				if (headerValue != null) {
					// write out the current header
					MultipartWriter.writeHeaderTo(os, headerName, headerValue);
					
					if (headerName.equalsIgnoreCase("Message-ID"))
					{
						// continue skips the Date check; it only ends work on this header, which
						// has already been written.
						messageId = headerValue;
						continue;
					}
					
					if (headerName.equalsIgnoreCase("Date"))
					{
						date = headerValue;
					}
				}
			}
		}

		// Only the call for the root entity passes topLevel as true, so these headers appear once
		// per message.
		if (topLevel) {
			MultipartWriter.writeHeaderTo(os, "X-Lotus-UniversalID", doc.getUniversalID());
			MultipartWriter.writeHeaderTo(os, "X-AweSync-SyncTimeUtc", CommonUtils.formatDateTime(new GregorianCalendar().getTime()));
			String encodedData = settings.getEncodedIndexInfo();
			if (encodedData != null && encodedData.length() > 0)
			{
				MultipartWriter.writeHeaderTo(os, "X-AweSync-Hash", encodedData);
			}
		}
		
		// one new-line delimiter between header fields and the body
		os.write(IoUtils.lineSeparatorBytes());
	}
	
	/**
	 * Reads the stylesheet resource from the classpath, or failing that from the same relative
	 * path under the working directory. It joins the lines with \n, passes the text through
	 * PasswordCipher.decrypt and returns the result as UTF-8 bytes. Any exception is logged and
	 * gives null.
	 */
	private static InputStream loadTemplate()
	{
		String rtfres = "/res/rtf.txt";
		InputStream rtfstr = null;
		
		try
		{	
			rtfstr = LotusDocReaderToInputStream.class.getResourceAsStream(rtfres);
			
			if (rtfstr == null)
			{
				String currentDirectory = System.getProperty("user.dir");
				if (currentDirectory == null)
					currentDirectory = "";
				
				File f = new File(CommonUtils.combinePath(currentDirectory, rtfres));
				rtfstr = new FileInputStream(f);
			}
			
	        BufferedReader in = new BufferedReader(new InputStreamReader(rtfstr));
	        StringBuilder result = new StringBuilder();
	        String str;
	        while ((str = in.readLine()) != null)
	        {
	        	result.append(str);
	        	result.append("\n");
	        }
	        rtfstr.close();
	        
	        String rtf = result.toString();
	        rtf = PasswordCipher.decrypt(rtf);
	        
	        return new ByteArrayInputStream(rtf.getBytes("UTF-8"));
		}
		catch (Exception ex)
		{
			logger.error(CommonUtils.getErrorMessage(ex), ex);
			return null;
		}
	}

	private void writeBodyText(Document doc, Item body, MultipartWriter mw) throws IOException, NotesException {
		
		if (body != null)
		{
			MultipartWriter mwalt = mw.startPart();
			MultipartWriter mwText = mwalt.startPart();

			mwText.writeHeader("Content-Type", "text/plain; charset=UTF-8");
			mwText.writeHeader("Content-Disposition", "inline");
			mwText.writeHeader("Content-Transfer-Encoding", "none");
			
			mwText.getOutputStream().write(IoUtils.lineSeparatorBytes());

			String bodyText = body.getText();
			// The regex dot does not match line breaks, so each NUL is removed together with the
			// rest of its line only.
			int zero = bodyText.indexOf((char) 0);
			if (zero > -1)
				bodyText = bodyText.replaceAll("\0.*","");
			
			IoUtils.writeString(mwText.getOutputStream(), bodyText);
			
			mwalt.endPart();
		}

		Vector attachNames = session.evaluate("@AttachmentNames;", doc);
		if (attachNames != null)
		{
			Enumeration etemp = attachNames.elements();
			while (etemp != null && etemp.hasMoreElements()) {
				// get attachment name
				String name = (String) etemp.nextElement();
				if (name != null && !name.equalsIgnoreCase("")) {
					// write out the attachment
					EmbeddedObject embedObject = null;
					try {
						// get filename=name of attachment
						embedObject = doc.getAttachment(name);
						if (embedObject != null) {

							InputStream is = null;
							try {
								is = embedObject.getInputStream();
								mw.writeAttachment(name, is);
							} catch (NotesException ne) {
								// Objects that Notes refuses to extract are logged and skipped;
								// any other NotesException stops the message.
								if (ne.text.contains("Cannot extract objects or objectlinks"))
								{
									logger.warn("Can't extract attachment \"" + name + "\".");
								}
								else
									throw ne;
							} finally {
								if (is != null) {
									is.close();
								}
							}
						}
					} finally {
						if (embedObject != null) {
							embedObject.recycle();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Exports the document as DXL and extracts its body with a SAX pass. When rich text is found,
	 * it writes an HTML alternative through the XSL transformer and runs a second extraction pass,
	 * then returns true. It returns false without writing anything when there is no rich text, so
	 * the caller falls back to plain text.
	 */
	private boolean writeHtmlBody(Document doc, MultipartWriter mw, boolean writeEmbeddedObjects) throws NotesException, InterruptedException, IOException, SAXException, ParserConfigurationException, TransformerException {
		
		DxlExporter dxl = LotusHelper.getDxlExporter(session);
		
		// true when embedded objects have to be written separately after a fallback export
		boolean inlineCopy = false;
		byte[] dxlDataBefore = null;
		String dxlData;
		
		// remove MIME related items before the export
		doc.removeItem("MIME_Version");
		doc.removeItem("$NoteHasNativeMIME");
		doc.removeItem("$MIMETrack");
		
		try {
			dxlData = dxl.exportDxl(doc);
			dxlDataBefore = dxlData.getBytes();
		} catch (OutOfMemoryError e) {
			// ignore it
		}
		
		// A null here means the full export ran out of memory. The fallback exports a temporary
		// copy whose attachment items have been removed.
		if (dxlDataBefore == null)
		{
			// export a copy without attachments
			Document doc_temp = dbCurrentLocal.createDocument(); 
			doc.copyAllItems(doc_temp, true);
			
			// remove all attachment items (type 1084)
			ArrayList<Item> itemsToDelete = new ArrayList<Item>();
			Vector<Item> vect = doc_temp.getItems();
			if (vect != null)
			{
				for (Object o : doc_temp.getItems())
				{
					Item item = (Item)o;
					if (item.getType() == Item.ATTACHMENT)
					{
						itemsToDelete.add(item);
					}
				}
			
			}
		
			for (Item i: itemsToDelete)
			{
				i.remove();
				i.recycle();
			}
			
			dxlData = dxl.exportDxl(doc_temp);
			dxlDataBefore = dxlData.getBytes();
			
			doc_temp.recycle();
			// Only a caller that asked for embedded objects writes them afterwards; the reduced
			// stream never does.
			inlineCopy = writeEmbeddedObjects;
		}
				
		ByteArrayInputStream bais = new ByteArrayInputStream(dxlDataBefore);

		Xml.SaxBodyExtractor br = new Xml.SaxBodyExtractor(bais, mw, true, false, false);
		
		if (!br.isRichText())
		{
			return false;
		}
		
		MultipartWriter mwalt = mw.startPart();
		MultipartWriter mwHtml = mwalt.startPart();

		mwHtml.writeHeader("Content-type", "text/html; charset=UTF-8");
		mwHtml.writeHeader("Content-Disposition", "inline");
		mwHtml.writeHeader("Content-Transfer-Encoding", "none");
		
		mwHtml.getOutputStream().write(IoUtils.lineSeparatorBytes());
		
		// the XSL transformer is created once and cached
		InputStream rtfstr = null;
		Transformer trans = null;
		// The first call loads and compiles the template and stores it in the static field; later
		// calls on any instance reuse it.
		if (cachedTransformer != null)
		{
			trans = cachedTransformer;
		}
		else
		{
			TransformerFactory tf = TransformerFactory.newInstance();
			rtfstr = loadTemplate();
			if (rtfstr == null)
			{
				throw new TransformerConfigurationException("Can't get decrypted XSL file.");
			}
			trans = cachedTransformer = tf.newTransformer(new javax.xml.transform.stream.StreamSource(rtfstr));
		}
		
		trans.transform(new javax.xml.transform.stream.StreamSource(new ByteArrayInputStream(br.getBody().toByteArray())), new javax.xml.transform.stream.StreamResult(mwHtml.getOutputStream()));
		
		
		mwalt.endPart();
		
		// Rewinds to the start of the DXL bytes, so the second extractor re-reads the same export
		// with different flags.
		bais.reset();
		
		br = new Xml.SaxBodyExtractor(bais, mw, false, true, !inlineCopy);
		
		if (inlineCopy)
			writeEmbeddedObjects(doc, mw);
		
		return true;
	}
	
	/**
	 * Reads Body again from the original document; only a rich text Body is used. Each embedded
	 * object is written as an attachment under its own name, and the streams, objects and item
	 * handle are closed or recycled even when a write fails.
	 */
	private static void writeEmbeddedObjects(Document doc, MultipartWriter mw) throws NotesException, IOException {
		Item bodyField = doc.getFirstItem("Body");
		try {
			if (bodyField != null && bodyField.getType() == Item.RICHTEXT) {
				RichTextItem richtextField = (RichTextItem) bodyField; 
				
				// Get a Vector of the EmbeddedObjects
				@SuppressWarnings({"rawtypes"})
				java.util.Vector embeds = richtextField.getEmbeddedObjects();
				Enumeration eembeds = embeds.elements();
				
				while (eembeds != null && eembeds.hasMoreElements()) {
					EmbeddedObject embedObject = null;
					try {
						embedObject = (EmbeddedObject) eembeds.nextElement();
						InputStream is = null;
						try {
							is = embedObject.getInputStream();
							mw.writeAttachment(embedObject.getName(), is);
						} finally {
							if (is != null) {
								is.close();
							}
						}
					} finally {
						if (embedObject != null) {
							embedObject.recycle();
						}
					}
				}
			}
		}
		finally {
			if (bodyField != null) {
				bodyField.recycle();
			}
		}
	}
}
