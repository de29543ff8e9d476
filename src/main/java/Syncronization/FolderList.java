package Syncronization;

import Syncronization.Settings.Settings;

import Utils.CommonUtils;
import Utils.errors.ConfigException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewNavigator;

import org.apache.log4j.Logger;

//Contains a list of all Domino folders (by folder name) for item synchronization
public final class FolderList {

	private static Logger logger = Logger.getLogger("mainlogger");
	private Synchronizer synchronizer;

	private List<ViewFolder> folders = new ArrayList<ViewFolder>();
	/**
	 * Starting at 1 keeps the progress division safe when no view has entries. It also makes the
	 * final percentage slightly below 85.
	 */
	private int totalEntries = 1; //to avoid division by zero
	private int processedEntries = 0;
		
	//Constructor for local Domino databases
	public FolderList(Database database, Synchronizer synchronizer) throws NotesException, ConfigException {
		this.synchronizer = synchronizer;
			
		//Process the *Sent* special folder
		int processedFolders = 0;
		View sentView = database.getView("($Sent)");
		if (sentView != null) {
			totalEntries += sentView.getEntryCount();
			ViewFolder vf = new ViewFolder(sentView, this, synchronizer);
			folders.add(vf);
			processedFolders++;
			sentView.recycle();
		}
			
		//Gather information about all folders that are to be synchronized
		NoteCollection nc = database.createNoteCollection(false);
		nc.setSelectFolders(true);
		nc.buildCollection();

		//Folder processing
		int totalFolders = processedFolders + nc.getCount();
		ThrottledLogger tl = new ThrottledLogger();
		tl.log(true, true, "Found folders: " + totalFolders); 
		// A Notes collection signals its end with an empty note ID, not null.
		for (String noteId = nc.getFirstNoteID(); noteId.length() > 0; noteId = nc.getNextNoteID(noteId)) {
			processedFolders++;
			
			//Report progress (the folder scan takes the first 15 percent)
			if (synchronizer != null) {
				// If no folder notes exist and $Sent is missing, totalFolders is 0. The loop body
				// does not run, so there is no division by it.
				synchronizer.setProgress((int)Math.round(((double)processedFolders / totalFolders) * 15));
				if (synchronizer.isCancelled()) {
					// A cancel aborts the constructor with a ConfigException, leaving the list
					// partly built.
					throw new ConfigException();
				}
			}
					
			tl.log(true, false, "Processed folders: " + processedFolders + " / " + totalFolders); 
					
			//Process the next folder
	        Document doc = database.getDocumentByID(noteId);
	        if (doc != null) {
	        	//Get the name of the folder
		        String folderName = doc.getItemValueString("$TITLE"); 
		        int separatorIndex = folderName.indexOf("|");
		        if (separatorIndex > 0) {
		        	//Ignore the part of the title after the '|' separator
		        	folderName = folderName.substring(0, separatorIndex).trim();
		        }

		        //Continue with the *next* view if the current view is invalid or not
		        //   to be synchronized
		        if (!CommonUtils.isNullOrEmpty(folderName) && (!folderName.startsWith("(") || folderName.equalsIgnoreCase("($Inbox)"))) {
	        		try {
	        			View view = database.getView(folderName);
			    		if (view != null) {
			    			int entryCount = view.getEntryCount();
			    			// The count must be added before the ViewFolder is built, because its
			    			// constructor reports progress against totalEntries. Only views opened
			    			// earlier and this one are counted at that point, so progress can
			    			// jump.
			    			totalEntries += entryCount;
			    			ViewFolder vf = new ViewFolder(view, this, synchronizer);
				    		folders.add(vf);
				    		view.recycle();
			    		}
	        		}
	        		catch (Exception ex) {
						// A folder that cannot be opened is logged and left out, and the scan
						// continues.
						logger.warn(String.format("Can't open folder (%s): %s", folderName, CommonUtils.getErrorMessage(ex)));
	        		}
				}						
	        	// Domino objects hold native handles; each document and view is recycled inside the
	        	// loop to avoid exhausting them.
	        	doc.recycle();
	        }					
		}
		nc.recycle();

		//Sort the folders array
		ViewFolder[] vfa = new ViewFolder[folders.size()];
		vfa = folders.toArray(vfa);
		Arrays.sort(vfa, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				ViewFolder vf1 = (ViewFolder)o1;
				ViewFolder vf2 = (ViewFolder)o2;
				
				//First sort by order
				if (vf1.getSortOrder() != vf2.getSortOrder()) {
					// Lower sortOrder comes first, so the inbox (1), then Sent (2), then other
					// folders (1000) sorted by name ignoring case.
					return vf1.getSortOrder() < vf2.getSortOrder() ? - 1 : 1;
				}
				
				//Otherwise sort by name
				else {
					return vf1.folderName.compareToIgnoreCase(vf2.folderName);
				}
			}
		});
		// Arrays.asList gives a fixed-size list, so folders can no longer be added to after
		// construction.
		folders = Arrays.asList(vfa);
		
		tl.log(true, true, "All folders processed: " + totalFolders); 		
	}
		
	//Returns the list of all folders (in the form of a list of folder names) 
	//    that contain the unique entry Id
	final ArrayList<String> getFoldersContaining(String uniqueId, Settings settings) {
		ArrayList<String> list = new ArrayList<String>();
		
		//List of folders to check for updates
		boolean allFolders = settings.isSyncFoldersAll();
		ArrayList<String> folderList = settings.getSyncFoldersList();
		
		//Find all of the folders which have the given id
		for (ViewFolder vf : folders) {
			if (vf.entryIds.contains(uniqueId)) {
				// A null list with allFolders false still includes every folder.
				if (allFolders || folderList == null || folderList.contains(vf.folderName)) {
					list.add(vf.folderName);
				}
			}
		}
		return list;
	}

	//Returns a list of all folders
	public final ArrayList<String> getFolderNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (ViewFolder vf : folders) {
			names.add(vf.folderName);
		}
		return names;
	}
		
	//Custom logging class
	final class ThrottledLogger {
		private Calendar lastLogTime = Calendar.getInstance();

		public ThrottledLogger() {
		}
		
		//Logs the message only if the last call for logging occurred 10 seconds
		//   prior to the current time
		final void log(boolean trace, boolean ignoreTimeOut, String msg) {
			boolean doLogging = false;
			if (ignoreTimeOut) {
				doLogging = true;
			}
			else {  
				// Elapsed milliseconds; 10000 means at most one throttled message every 10
				// seconds. The trace flag is not used.
				long delta = Calendar.getInstance().getTime().getTime() - lastLogTime.getTime().getTime(); 
				doLogging = (delta >= 10000);
			}
			if (doLogging) {
				lastLogTime = Calendar.getInstance();
				FolderList.logger.debug(msg);
			}
		}		
	}
		
	//Contains information for a view pertaining to a database 
	public final class ViewFolder {
		//The disambiguating name is the folder name instead of the view name
		private String folderName;
		ArrayList<String> entryIds;
		
		//Folder sort order (1000 is for normal folders; a lower value has higher priority)
		private int sortOrder = 1000;
			
		//Constructor
		public ViewFolder(View view, FolderList folders, Synchronizer synchronizer) throws NotesException, ConfigException  {
			entryIds = new ArrayList<String>();
			
			//Get the folder name
			folderName = view.getName();
			
			//Process the special folder names
			if (folderName.equalsIgnoreCase("($Inbox)")) {
				sortOrder = 1;
			}
			else if (folderName.equalsIgnoreCase("($Sent)")) {
				sortOrder = 2;
				// $Sent is renamed so callers see "Sent" in getFolderNames and
				// getFoldersContaining.
				folderName = "Sent";
			}
			
			//If we don't have the synchronization object then we don't
			//   have to process the folder
			if (synchronizer == null) {
				return;
			}
			
			//Process all documents in the folders of a database
			ViewNavigator vn = null;
			try {
				//Navigator creation is retried up to three times
				for (int i = 1; i <= 3; i++) {
					//Collection creation may fail under various circumstances
					try {
						vn = view.createViewNav();
						break;
					}
					catch (NotesException ex) {
						// The back-off grows by 10 seconds per try (10 s, 20 s); the third
						// failure is thrown.
						if (i >= 3) throw ex;
						try { Thread.sleep(i * 10000); } catch (InterruptedException ex2) { throw new ConfigException(); }
					}
				}
		
				ViewEntry ve = vn.getFirst();
				while (ve != null) {
					//Stop if the synchronizer is shutting down
					if (synchronizer.isCancelled()) {
						throw new ConfigException();
					}
					
					//Remember the entry
					entryIds.add(ve.getUniversalID());
					
					//Report progress (the entries take the remaining 85 percent)
					folders.processedEntries++;
					// This uses the outer list's synchronizer, which is the same one checked for
					// null above when built from the constructor.
					folders.synchronizer.setProgress(15 + (int)Math.round(((double)folders.processedEntries / folders.totalEntries) * 85));					
					
					
					// The next entry is fetched before recycling the current one, because getNext
					// needs the current entry.
					ViewEntry tmpVE = ve;
					ve = vn.getNext(ve);
					tmpVE.recycle();
				}							
			}
			finally {
				if (vn != null) {
					vn.recycle();
				}
			}
		}
			
		final int getSortOrder() {
			return sortOrder;
		}
	}
		
}
