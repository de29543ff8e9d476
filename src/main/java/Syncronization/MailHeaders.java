package Syncronization;

import Contacts.AddressInfo;
import Contacts.RelationInfo;
import Contacts.ContactInfo;
import Contacts.DateInfo;
import Contacts.EmailInfo;
import Contacts.NameInfo;
import Contacts.PhoneInfo;

import Syncronization.Settings.Settings;
import Syncronization.Sync.SyncWorker;

import Utils.CommonUtils;

import com.google.api.services.gmail.model.MessagePartHeader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.NotesException;

public class MailHeaders {

	private String name;
	private String value;
	private String valueAndParams;

	//Joins the trimmed segments of a '/' separated path with " / ", so a joined
	//   path comes back unchanged; returns the given path if there are no segments.
	public static String formatPath(String path) {
		String fDiv = "/";
		// String.split drops trailing empty tokens and treats the argument as a regex; "a/b/"
		// gives "a / b", and "/" alone gives no tokens, so the input comes back unchanged.
		String[] tokens = path.split(fDiv);
		StringBuilder res = new StringBuilder();
		for (String token : tokens) {
			if (res.length() > 0) {
				res.append(" ").append(fDiv).append(" ");
			}
			res.append(token.trim());
		}
		if (res.length() > 0) {
			return res.toString();
		}
		else {
			return path;
		}
	}

	//Strips the last token of a hierarchical folder path (tokens are separated
	//   by the '|' character).
	public static String stripLastSegment(String path) {
		// A path with no '|' gives one token, so the result is the empty join. An empty input
		// string also yields one empty token and so an empty result.
		String[] tokens = path.split("\\|");
		// copyOfRange drops exactly one token; for "A|B|C" the result is "A|B".
		return CommonUtils.join(Arrays.copyOfRange(tokens, 0, tokens.length - 1), "|");
	}

	public static void sortFolders(String[] folders) {
		//Sort the list of folders
		Arrays.sort(folders, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				String sNode1 = s1;
				String sNode2 = s2;
				s1 = stripLastSegment(s1);
				s2 = stripLastSegment(s2);

				//Put children after parents
				if (s1.length() < s2.length() && s2.startsWith(s1 + " / ")) {
					return -1;
				}
				if (s1.length() > s2.length() && s1.startsWith(s2 + " / ")) {
					return 1;
				}
				//Compare the whole entries
				return sNode1.compareTo(sNode2);
			}
		});
	}

	//Merges the given folders (each one in the form <name>|<fullPath>) with the target
	//   folder from the settings and persists the folder list and the target folder.
	public static void syncFolders(SyncWorker worker, Settings settings, String[] folders, boolean isShared) throws Exception {
		//key = full folder path; value = folder name
		HashMap<String, String> fldDict = parseFolderMap(folders);

		//Get the list of folders stored at the last sync
		HashMap<String, String> prevFolders = parseFolderMap(settings.getFolders());

		//Check the previous folder for validity
		String tgtFolder = settings.getTargetFolder();
		// A stored target that is no longer among the folders saved at the last sync falls back to
		// the default target.
		if (tgtFolder == null || tgtFolder.length() <= 0 || !prevFolders.containsKey(tgtFolder)) {
			tgtFolder = Settings.getDefaultTargetFolder();
		}

		//Set when a folder entry was added locally and the list has to be saved again
		boolean changed = false;

		//Sort the folders prior to saving to settings
		MailHeaders.sortFolders(folders);

		//Persist the folders list for the next sync
		settings.setFolders(folders);

		//key = folder name; value = full folder path
		HashMap<String, String> fldIds = new HashMap<String, String>();
		// If two paths share one display name, the last one iterated wins; HashMap order decides
		// which.
		for (Map.Entry<String, String> e : fldDict.entrySet()) {
			fldIds.put(e.getValue(), e.getKey());
		}

		//Get a folder that matches the target folder. If this
		  ////folder is missing then we create it.
		if (!fldDict.containsKey(tgtFolder)) {
			//Get the target folder
			String baseTargetFolder = tgtFolder;

			//The target folder is given by its name
			if (fldIds.containsKey(baseTargetFolder)) {
				// The target was stored by display name; from here on it is kept by full path.
				tgtFolder = fldIds.get(baseTargetFolder);
			}
			else {
				String newFolder;
				if (isShared) {
					// For shared folders the worker creates the folder. Only the part after the
					// last '|' of the returned entry is kept as the new target path, so the entry
					// must follow the <name>|<fullPath> form.
					newFolder = worker.createFolder(settings, null, tgtFolder);
					int sepIndex = newFolder.lastIndexOf("|");
					tgtFolder = (sepIndex < 0 ? newFolder : newFolder.substring(sepIndex + 1).trim());
				}
				else {
					// A local folder is only recorded as a list entry here, named by its path as
					// the default entry is; nothing is created through the worker.
					newFolder = baseTargetFolder + "|" + baseTargetFolder;
					changed = true;
				}
				ArrayList<String> tmp = new ArrayList<String>(Arrays.asList(folders));
				tmp.add(newFolder);
				// The local reassignment only affects the list saved below. The caller's array
				// does not gain the entry.
				folders = tmp.toArray(new String[tmp.size()]);
			}
		}

		//Remember the target folder
		settings.setTargetFolder(tgtFolder);

		//Always sort the list of folders before saving.
		MailHeaders.sortFolders(folders);

		//Persist the folders only if a folder was added locally
		if (changed) {
			// The sorted list was already saved above; it is saved again only when a local entry
			// was appended, so a shared-folder entry is not persisted here.
			settings.setFolders(folders);
		}
	}

	//The folders array contains the displayed folder name and a full path, which
	  //   is a sequence of folders (parents) starting from the root folder and
		//   ending with the displayed folder name i.e. <displayName>|<fullPath>
	private static HashMap<String, String> parseFolderMap(String[] values) {
		HashMap<String, String> folderMap = new HashMap<String, String>();
		if (values != null) {
			for (String v : values) {
				String name, fullPath;

				//Get the displayed folder name
				int sepIndex = v.lastIndexOf("|");
				if (sepIndex < 0) {
					// An entry without '|' maps to itself. A duplicate full path overwrites the
					// earlier name.
					name = fullPath = v;
				}
				else {
					name = v.substring(0, sepIndex).trim();
					fullPath = v.substring(sepIndex + 1).trim();
				}

				//key = full folder path; value = folder name
				folderMap.put(fullPath, name);
			}
		}
		return folderMap;
	}

	//Returns the header value. Returns a null reference if no header name
	  //    is found or if the type of the header value does not match the
		//    expected type.
	public static <T> T getHeaderValue(List<MessagePartHeader> headers, String name, Class<T> type) {
		if (headers == null) {
			return null;
		}
		for (MessagePartHeader h : headers) {
			// Header names match case-insensitively, and the first matching header with a value of
			// the exact requested class is returned. Subclasses do not match, because of the ==
			// class check.
			if (h.getName().equalsIgnoreCase(name) && h.containsKey("value")) {
				Object v = h.get("value");
				if (v != null && v.getClass() == type) {
					return (type).cast(v);
				}
			}
		}
		return null;
	}

	public MailHeaders() {
	}

	public void reset() {

	}

	public void handle(ContactInfo contactInfo) {

	}

	public void handle(EmailInfo emailInfo) {

	}

	public void handle(AddressInfo addressInfo) {

	}

	public void handle(PhoneInfo phoneInfo) {

	}

	public void handle(DateInfo dateInfo) {

	}

	public void handle(RelationInfo relationInfo) {

	}

	public void handle(NameInfo nameInfo) {

	}

	//Gets the header name, the header value and the value with its parameters
	String getName() { return name; }
	String getValue() { return value; }
	String getValueAndParams() { return valueAndParams; }

	//Creates the header from a Domino MIME header
	MailHeaders(LotusDocReaderToInputStream itemStream, MIMEHeader header) throws NotesException {
		//Get the header data
		this.name = header.getHeaderName();
		this.value = header.getHeaderVal();
		this.valueAndParams = header.getHeaderValAndParams();
	}

	//Replaces the header value, keeping its parameters
	void setValue(String value) {
		//Value (without any parameters)
		this.value = value;

		//Value with the parameters; we get the parameter list first
		int index = valueAndParams.indexOf(";");
		// Parameters start at the first ';'. For "text/plain; charset=x" with value "text/html",
		// the result is "text/html; charset=x". This requires valueAndParams to be non-null.
		String params = index < 0 ? "" : valueAndParams.substring(index);
		valueAndParams = value + params;
	}

	//Sets the content transfer encoding from a Domino MIME encoding code;
	  //     an unknown code leaves the header unchanged.
  void setEncoding(int encoding) {
		String enc = "";
		switch (encoding) {
			case MIMEEntity.ENC_IDENTITY_7BIT:
				enc = "7bit";
				break;
			case MIMEEntity.ENC_IDENTITY_8BIT:
				enc = "8bit";
				break;
			case MIMEEntity.ENC_BASE64:
				enc = "base64";
				break;
			case MIMEEntity.ENC_IDENTITY_BINARY:
				enc = "binary";
				break;
			case MIMEEntity.ENC_EXTENSION:
				enc = "extension";
				break;
			case MIMEEntity.ENC_QUOTED_PRINTABLE:
				enc = "quoted-printable";
				break;
		}
		// An unknown code leaves enc empty, so both fields keep their current values. A known code
		// replaces them and drops any parameters.
		if (enc.length() > 0) {
			this.value = enc;
			this.valueAndParams = enc;
		}
	}

	//Reads all headers from the given file and returns them in the form
	  //    of a map object. The map key is the header name converted to
		//    upper capitals for case insensitive comparison and the map
		//    object stores the header values for the given keys. A list
		//    object is used for multiple values for the same header name.
	static HashMap<String, ArrayList<String>> readHeaders(String fileName, boolean autoTrimHeaderValues) {
		HashMap<String, ArrayList<String>> headers = new HashMap<String, ArrayList<String>>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(fileName));

			String line;
			boolean isBodyLine = false;
			StringBuilder nvSb = new StringBuilder();
			// The blank separator line, or the end of the file, ends the headers and flushes the
			// last one; the body is not read.
			while (!isBodyLine) {
				line = br.readLine();
				//Blank line between header and body
				if (line == null || line.length() <= 0) {
					line = "";
					isBodyLine = true;
				}

				//Search for the key-value pair separator
				if (!line.startsWith(" ") && !line.startsWith("\t")) {
					// The buffered header is flushed when a new unindented line starts or the
					// headers end.
					int nvIndex = nvSb.indexOf(":");
					// The index must be greater than 0: a header with an empty name, or an empty
					// buffer on the first pass, is skipped.
					if (nvIndex > 0) {
						//Get the name and value for the current header
						String name = nvSb.substring(0, nvIndex).trim();
						String value = autoTrimHeaderValues ? nvSb.substring(nvIndex + 1).trim() : nvSb.substring(nvIndex + 1);

						//Add the new header to the map
						String key = name.toUpperCase();
						if (!headers.containsKey(key)) {
							headers.put(key, new ArrayList<String>());
						}
						headers.get(key).add(value);
					}

					//Start a new header line
					nvSb = new StringBuilder(line);
				}
				//Parse the header until we reach the body of the message (if any)
				else {
					//Append to the current header; unfolding keeps the leading white space
					nvSb.append(line);
				}
			}
			// If readLine throws, close is skipped and the reader stays open. Headers parsed so
			// far are still returned.
			br.close();
		}
		catch(IOException ex1) {
			Synchronizer.logger.warn("Error: " + CommonUtils.getErrorMessage(ex1), ex1);
		}
		return headers;
	}


}
