package com.norsaza.notelynxpro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.util.Pair;
import android.widget.CheckBox;
import android.widget.Toast;
import java.util.ArrayList;

public class TreeViewActivity extends Activity {

	// preferences
	SharedPreferences sharedPrefs;

	// threading
	ProgressDialog progDialog;

	// parent network
	String currentNetwork;

	// current note
	long currentID;

	// copy/paste/links
	DbSQL copyDb, pasteDb;
	ArrayList<String> alCopyNoteID, alPasteNoteID;
	ArrayList<CheckBox> alCheckBox;
	String[] saFullClip;
	Boolean followParentLinks, followFriendLinks, followChildLinks;
	String[] linkTypes, links;
	boolean newClip = true;

	
	long insParentID;
	int insLinkPos;


	

	void pasteCatLinks() {
		try {
			// current parent (category) links
			String catLinkStr = getLinks(currentID, "1").trim();
			String[] catLinks = catLinkStr.split(" ");
			boolean foundLink;
			String catID, parID = "" + currentID;
			// Walks the clipboard backwards. saFullClip and alCheckBox are index-aligned, so
			// checkbox i belongs to clipboard entry i.
			for (int i = saFullClip.length-1; i >=0; i--) {
				catID = saFullClip[i];
				foundLink = false;
				// is this category already linked?
				for (int j = 0, catL = catLinks.length; j < catL; j++) {
					if (catID.equals(catLinks[j])) {
						foundLink = true;
						break;
					} // found array match
				} // loop over current category links
				if (alCheckBox.get(i).isChecked()) {
					if (!foundLink) {
						// only if not same as current
						if (!catID.equals(parID)) {
							DbSQL db = openDb();
							db.linkNodes(catID, parID, "3", "1");
							closeDb(db);
							// re-sort
							Pair combinedSortMode = testCombinedSortMode(catID);
							sort(catID, combinedSortMode);
						} // not current note
					} // not currently linked
				} // checkbox checked
				else if (foundLink) {
					// delete the category link from the current note
					DbSQL db = openDb();
					db.findNode(currentID);
					String[] delLinks = db.getLinks();
					String[] delLinkTypes = db.getLinkTypes();
					int l = -1;
					for (int d = 0, dll = delLinks.length; d < dll; d++) {
						// The search stops at the first parent-type link to catID, so only that
						// one link is removed.
						if (delLinkTypes[d].equals("1") && delLinks[d].equals(catID)) {
							l = d;
							break;
						}
					}
					if (l >= 0)
						db.unlink(currentID, l);
					closeDb(db);
				} // checkbox unchecked
			} // loop over clipboard contents

			// re-sort
			Pair combinedSortMode = testCombinedSortMode(currentID);
			sort(currentID, combinedSortMode);

		} catch (Exception e) {
			handleException(e);
		}
	} // end paste Cat Links

	
	
	String getLinks(String noteId, String linkType) {
		return getLinks(Long.parseLong(noteId), linkType);
	}

	String getLinks(long noteId, String linkType) {
		// Starts as " " and each match adds "id ", e.g. types [1,3,1] and links [5,6,7] with
		// linkType "1" give " 5 7 ". If the lookup fails, " " is returned.
		String result = " ";
		try {
			DbSQL db = openDb();
			db.findNode(noteId);
			String[] catLinks = db.getLinks();
			String[] catLinkTypes = db.getLinkTypes();
			closeDb(db);
			int l=0;
			for (String linkT : catLinkTypes ) {
				if (linkT.equals(linkType)) {
					result += catLinks[l] + " ";
				} // correct link type
				// The counter keeps catLinks aligned with catLinkTypes while iterating by value.
				l++; // increment the link counter
			} // loop over link types
		} catch (Exception e) {
			handleException(e);
		}
		return result;
	} // end getLinks

	
	
	private String getLinkStats(String[] linkTypes) {
	    int parents = 0, friends = 0, children = 0;

	    for (String type : linkTypes) {
	        if (type.equals("1")) {
	            parents++;
	        } else if (type.equals("2")) {
	            friends++;
	        } else if (type.equals("3")) {
	            children++;
	        }
	    }

	    // For example, types [1,1,3] give " : P2 F0 C1". Other type values are not counted.
	    return String.format(" : P%d F%d C%d", parents, friends, children);
	}

	
	

	void pasteThread (String linkType, boolean parentLink ) {
		try {
			progDialog = new ProgressDialog(this);
			progDialog.setTitle("Paste Links");
			progDialog.setMessage("Please wait");
			progDialog.show();
			new MyPasteThread(linkType, parentLink);
		} catch (Exception e) {
			handleException(e);
		}
	}

	class MyPasteThread implements Runnable {
		String linkType, linkCompliment;
		boolean parentLink; // link to the current note, or insert under the insert parent

		/**
		 * The constructor starts its own thread, so creating the object is enough to run the
		 * paste.
		 */
		MyPasteThread(String linkT, boolean parLink) {
			try {
				linkType = linkT;
				linkCompliment = EditActivity.getLinkTypeCompliment(linkType);
				// " " is what getLinkTypeCompliment is checked against for an invalid type. The
				// throw is caught just below, so no thread is started.
				if (linkCompliment.equals(" "))
					throw new Exception ("Invalid Link Type: "+linkType);
				parentLink = parLink;
				Thread thread = new Thread(this);
				thread.start();
			} catch (Exception e) {
				handleException(e);
			}
		}

		@Override
		public void run() {
			try {
				pasteLinks(linkType, linkCompliment, parentLink);
				pasteHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				handleException(e);
			}
		}
	} // end class MyPasteThread

	
	
	void pasteLinks(String linkType, String linkCompliment, boolean parentFlag) {
		try {
			// assign the correct parent ID
			long targetID; // the location of links to be added, parent or current note
			// parentFlag true pastes under the current note. False pastes under insParentID at
			// insLinkPos.
			if (parentFlag)
				targetID = currentID;
			else
				targetID = insParentID;

			// initialize the test ID
			String existsID, parID = "" + targetID;

			for (int i = saFullClip.length-1; i >=0; i--) {
				if (alCheckBox.get(i).isChecked()) {
					existsID = saFullClip[i];
					// ensure not the same as the target
					if (!existsID.equals(parID)) {
						DbSQL db = openDb();
						if (parentFlag)
							// paste to the bottom
							db.linkNodes(existsID, parID, linkType, linkCompliment);
						else
							// insert at the insert position
							db.insertNodes(existsID, parID, insLinkPos, linkType, linkCompliment);
						closeDb(db);
						// re-sort
						Pair combinedSortMode = testCombinedSortMode(existsID);
						sort(existsID, combinedSortMode);
					} // not the target note
				} // checkbox checked
			} // loop over the full clipboard array

			// re-sort
			Pair combinedSortMode = testCombinedSortMode(targetID);
			sort(targetID, combinedSortMode);

		} catch (Exception e) {
			handleException(e);
		}
	} // end paste Links

	
	
	void orphanPurgeThread() {
		// purge orphans in a background thread
		try {
			progDialog = new ProgressDialog(this);
			progDialog.setTitle("Purge");
			progDialog.setMessage("Please wait...");
			progDialog.show();
			Thread thread = new Thread() {
				@Override
				public void run() {
					// The clipboard is cleared before purging, presumably so it keeps no IDs of
					// notes the purge deletes.
					setClipboard("");
					// delete orphans in the current network
					purgeOrphans();
					// send message back to the handler
					orphanPurgeHandler.sendEmptyMessage(0);
				} // end run
			};
			thread.start();
		} catch (Exception e) {
			handleException(e);
		}
	}








	void sortAllThread () {
		try {
			progDialog = new ProgressDialog(this);
			progDialog.setTitle("Sort");
			progDialog.setMessage("Please wait...");
			progDialog.show();
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						sortProject();
						threadHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						handleException(e);
					}			}
			};
			thread.start();
		} catch (Exception e) {
			handleException(e);
		}
	}








	// isPasted
	boolean isPasted() {
		boolean isPasted = true;
		try {
			// Defaults to true when the key has never been written.
			sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			 isPasted = sharedPrefs.getBoolean("isPastedKey", true);
		} catch (Exception e) {
			handleException(e);
		}
		return isPasted;
		}

	// set the pasted flag
	void setIsPasted(boolean isPasted) {
		try {
			sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("isPastedKey", isPasted);
			editor.commit();
		} catch (Exception e) {
			handleException(e);
		}
	}
	// end isPasted

	
	
	public void addToClipboard(long noteID, boolean showToast) {
		try {
			long clipItemID = getOrCreateClipboardNodeId();
			DbSQL db = openDb();
			db.findNode(clipItemID);
			String links = db.getLinksStr();
			strArrNodes = links.trim().split(" ");

			boolean canAdd = true;
			String zString = "";
			for (String z : strArrNodes ) {
				zString = z.trim();
				// Compares whole tokens, so ID 1 does not match 12.
				if (zString.equals(noteID+""))
					canAdd = false; // don't add because it's in the clipboard already
				} // check clipboard for pre-existing

			if (canAdd) {
				// The links string keeps a trailing space after every ID, so appending "id " keeps
				// it well formed.
				links += noteID + " ";
				db.updateNode(clipItemID, "notelynx_clipboard", "", links, "");
			} // adding is permitted

			closeDb(db);

			if (showToast)
				reportClipItems();
		} catch (Exception e) {
			handleException(e);
		}
	}

	void reportClipItems() {
		int numClipItems = getNumClipItems();
		Toast.makeText(getApplicationContext(), "Clipboard " + getClipLenMsg(numClipItems), Toast.LENGTH_SHORT).show();
	}

	int getNumClipItems() {
		int numClipItems = 0;
		try {
			long clipItemID = getOrCreateClipboardNodeId();

			DbSQL db = openDb();
			db.findNode(clipItemID);
			String links = db.getLinksStr();
			closeDb(db);

			// An empty string would split into one "" element and count as one item, hence the
			// early return of 0.
			if (links.length() == 0) return 0;

			strArrNodes = links.trim().split(" ");
			numClipItems = strArrNodes.length;
		} catch (Exception e) {
			handleException(e);
		}
		return numClipItems;
	} // end getNumClipItems()


	
	String getClipLenMsg (int numClipItems) {
		// provide a message for the number of items in the clipboard
		String singular = "";
		// 1 gives "1 item". Every other count, including 0, gets the plural.
		if (numClipItems == 1)
			singular = "";
		else
			singular = "s";
		String mssg = "";
		try {
			mssg = numClipItems + " item" + singular;
		} catch (Exception e) {
			handleException(e);
		}
		return mssg;
	} // end ClipLenMsg

	
	

	String[] strArrNodes = null;

	
	
	void removeFromClipboard(long noteID, boolean showToast) {
		try {
			removeFromClipboard(noteID, showToast, getOrCreateClipboardNodeId());
		} catch (Exception e) {
			handleException(e);
		}
	}

	void removeFromClipboard(long noteID, boolean showToast, long clipItemID) {
		try {
			DbSQL db = openDb();
			db.findNode(clipItemID);
			String links = db.getLinksStr();
			if (links.length() == 0) {
				closeDb(db);
				return;
			}
			strArrNodes = links.trim().split(" ");
			String keepStr = "";
			for (String z : strArrNodes ) {
				if (!z.equals(noteID+""))
					keepStr += z + " ";
			} // loop over clipboard contents
			db.updateNode(clipItemID, "notelynx_clipboard", "", keepStr, "");
			closeDb(db);

			if (showToast) {
				// Assumes noteID appeared once. If it was absent, the count shown is one below the
				// real number.
				int numClipItems = strArrNodes.length - 1;
				Toast.makeText(getApplicationContext(), "Clipboard " + getClipLenMsg(numClipItems), Toast.LENGTH_SHORT).show();
			} // report to user
		} catch (Exception e) {
			handleException(e);
		}
	}

	
	
	void emptyClipboard(boolean showToast) {
		try {
			newClip = true;
			setClipboard("");
			if (showToast)
				Toast.makeText(getApplicationContext(), "Clipboard Empty", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			handleException(e);
		}
	}

	
	
	void append2Clipboard(String links) {
		try {
			// get the clipboard id
			long clipItemID = getOrCreateClipboardNodeId();
			// retrieve the clipboardNode
			DbSQL db = openDb();
			db.findNode(clipItemID);
			String clipItems = db.getLinksStr();
			closeDb(db);
			// append the links
			if (clipItems.length() > 0 && !clipItems.endsWith(" "))
				clipItems += " ";
			clipItems += links;
			setClipboard(clipItems);
		} catch (Exception e) {
			handleException(e);
		}
	} // end append2Clipboard


	void setClipboard(String links) {
		try {
			// get the clipboard id
			long clipItemID = getOrCreateClipboardNodeId();
			// set the new clipboard contents
			if (links.length() > 0 && !links.endsWith(" "))
				links += " ";
			DbSQL db = openDb();
			db.updateNode(clipItemID, "notelynx_clipboard", "", links, "");
			closeDb(db);
		} catch (Exception e) {
			handleException(e);
		}
	} // end set clipboard


	/**
	 * Returns -1 only if both the lookup and the create fail, since errors are handled and not
	 * thrown.
	 */
	long getOrCreateClipboardNodeId() {
		long clipItemId = -1;
		try {
			clipItemId = getClipboardNodeId();
			if (clipItemId == -1) {
				// create the clipboard node
				DbSQL db = openDb();
				clipItemId = db.createNode("notelynx_clipboard", "", "", "");
				closeDb(db);
			}
		} catch (Exception e) {
			handleException(e);
		}
		return clipItemId;
	}


	/**
	 * Linear scan over all notes for the reserved title. Returns -1 when it is absent.
	 */
	long getClipboardNodeId() {
		long clipItemId = -1;
		try {
			DbSQL db = openDb();
			db.findAll();
			while (true) {
				String currentTitle = db.getTitle();
				if (currentTitle.equals("notelynx_clipboard")) {
					clipItemId = db.getID();
					break;
				} // clipboard found

				if (db.isLast())
					break;
				else
					db.next();
			} // all notes loop

			closeDb(db);
		} catch (Exception e) {
			handleException(e);
		}
		return clipItemId;
	}

	
	
	long getOrCreateCategoryNodeId() {
		long catId = -1;
		try {
			catId = getCategoryNodeId();

			if (catId == -1) {
				// create the category node
				DbSQL db = openDb();
				catId = db.createNode("notelynx_categories", "", " ", "");
				closeDb(db);
			}
		} catch (Exception e) {
			handleException(e);
		}
		return catId;
	}
	
	
	long getOrCreateBookmarksNodeId() {
		long bookmarksID = -1;
		try {
			bookmarksID = getBookmarksNodeId();
			if (bookmarksID == -1) {
				// create the bookmarks node
				String bookmarks = sharedPrefs.getString(currentNetwork+"bookmark", null);
				// With no stored bookmarks, the new node starts with note 1 bookmarked.
				if (bookmarks == null) // new network
					bookmarks = " 1 ";
				else {
					// The stored preference format uses "a" and "c" as separators. Each is turned
					// into a space and doubled spaces are collapsed.
					bookmarks = bookmarks.replace("a", " ");
					bookmarks = bookmarks.replace("c", " ");
					bookmarks = bookmarks.replace("  ", " ");
				} // convert from the stored preference format
				DbSQL db = openDb();
				bookmarksID = db.createNode("notelynx_bookmarks", "", paddedBookmarks(bookmarks), "");
				closeDb(db);
			} // create the bookmark node
		} catch (Exception e) {
			handleException(e);
		}
		return bookmarksID;
	}


	long getBookmarksNodeId() {
		long bookmarkNodeId = -1;
		try {
			DbSQL db = openDb();
			db.findAll();
			while (true) {
				String title = db.getTitle();
				if (title.equals("notelynx_bookmarks")) {
					bookmarkNodeId = db.getID();
					break;
				}
				if (db.isLast())
					break;
				else
					db.next();
			} // all notes loop
			closeDb(db);
		} catch (Exception e) {
			handleException(e);
		}
		return bookmarkNodeId;
	}

	
	long getCategoryNodeId() {
		long catNodeId = -1;
		try {
			DbSQL db = openDb();
			db.findAll();
			while (true) {
				String currentTitle = db.getTitle();
				if (currentTitle.equals("notelynx_categories")) {
					catNodeId = db.getID();
					break;
				}
				if (db.isLast())
					break;
				else
					db.next();
			} // all notes loop
			closeDb(db);
		} catch (Exception e) {
			handleException(e);
		}
		return catNodeId;
	}



	
	
	void deleteNoteThread() {
		try {
			progDialog = new ProgressDialog(this);
			progDialog.setTitle("Delete");
			progDialog.setMessage("Please wait...");
			progDialog.show();
			new MyDeleteNoteThread();
		} catch (Exception e) {
			handleException(e);
		}
	}

	class MyDeleteNoteThread implements Runnable {
		MyDeleteNoteThread() {
			Thread thread = new Thread(this);
			thread.start();
		}

		@Override
		public void run() {
			try {
				boolean isDeleted = deleteNote();
				int result;
				if (isDeleted) result = 0;
				else result = 1;
				// Message what-code 0 means deleted, 1 means not deleted.
				deleteNoteHandler.sendEmptyMessage(result);
			} catch (Exception e) {
				handleException(e);
			}
		}
	} // end MyDeleteNoteThread



	class OrphanScanThread implements Runnable {
		OrphanScanThread() {
			Thread thread = new Thread(this);
			thread.start();
		}

		@Override
		public void run() {
			try {
				Orphans orphans = new Orphans(getApplicationContext(), currentNetwork);
				orphanNotes = orphans.getOrphanNotes();
				// The handler receives the number of orphans as the message what-code.
				orphanScanHandler.sendEmptyMessage(orphanNotes.length());
			} catch (Exception e) {
				handleException(e);
			}
		}
	} // end OrphanScanThread


	void orphanScanThread() {
		try {
			progDialog = new ProgressDialog(this);
			progDialog.setTitle("Orphan Scan");
			progDialog.setMessage("Please wait...");
			progDialog.show();
			new OrphanScanThread();
		} catch (Exception e) {
			handleException(e);
		}
	}



	
	
	
	boolean deleteNote() {
		try {
			DbSQL db = openDb();
			// The cleanup below runs only if the node was actually deleted, so a failed delete
			// leaves the clipboard, categories and bookmarks as they were.
			boolean isDeleted = db.deleteNode(currentID);
			if (!isDeleted) {
				closeDb(db);
				return false;
			}
			closeDb(db);

			// delete clipboard entry
			removeFromClipboard(currentID, false);

			// delete category / bookmark / sort entries
			removeFromCategories(currentID + "");
			removeFromBookmarks(currentID + "");
			// Writes sort mode 1 for the deleted note's ID.
			setSortMode(currentID, 1);
			return true;

		} // end delete the note
		catch (Exception e) {
			handleException(e);
			return false;
		}
	}





	void pasteNoteThread(long linkLow, int linkPos) {
		try {
			progDialog = new ProgressDialog(this);
			progDialog.setTitle("Paste");
			progDialog.setMessage("Please wait...");
			progDialog.show();
			new MyPasteNoteThread(linkLow, linkPos);
		}
		catch (Exception e) {
			handleException(e);
		}
	} // end pasteNoteThread

	class MyPasteNoteThread implements Runnable {
		long parID;
		int linkPos; // pos of the selected note
		MyPasteNoteThread(long linkLow, int linkHi) {
			try {
				parID = linkLow;
				linkPos = linkHi;
				Thread thread = new Thread(this);
				thread.start();
			} catch (Exception e) {
				handleException(e);
			}
		} // end constructor
		@Override
		public void run() {
			try {
				pasteNote(parID, linkPos);
				pasteNoteHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				handleException(e);
			}
		} // end run
	} // end MyPasteNoteThread



	void pasteNote(long parID, int linkPos) {
		// paste a copied / cloned note
		try {
			sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			String copyDbName = sharedPrefs.getString("copyNoteDb", "-1");
			String copyID = sharedPrefs.getString("copyNoteId", "-1");
			String copyPar = sharedPrefs.getString("copyNotePar", "-1");
			followChildLinks = sharedPrefs.getBoolean("copyNoteChildLinks", false);
			followFriendLinks = sharedPrefs.getBoolean("copyNoteFriendLinks", false);
			followParentLinks = sharedPrefs.getBoolean("copyNoteParentLinks", false);
			// "-1" is the sentinel written by cancelCopyNote and the default when nothing was ever
			// copied.
			if (copyDbName.equals("-1") || copyID.equals("-1")) {
				Toast.makeText(getApplicationContext(), "Nothing to paste", Toast.LENGTH_SHORT).show();
				return;
			}

			// initialize tag management arrays
			alCopyNoteID = new ArrayList<String>();
			alPasteNoteID = new ArrayList<String>();

			pasteDb = openDb();

			// Source and target can be different network databases. copyDb must stay open until
			// getPasteLink finishes, because the recursion reads from it.
			copyDb = openDb(copyDbName);
			copyID = copyID.trim();
			copyPar = copyPar.trim();
			// Passes a null copyParent so no link of the root note is skipped. isSubLink is false,
			// so the root starts with no link lists and is only tied to parID below.
			String parLinks = getPasteLink(copyID, null, copyPar, "1", false); // don't add parent to initial parent of copy note
			closeDb(copyDb);

			// paste the parent note
			try {
				// linkPos -1 means append at the bottom of parID's links. Any other value inserts
				// at that position.
				if (linkPos == -1)
					pasteDb.linkNodes(parLinks, parID + "", "1", "3"); // paste in at the bottom
				else
					// insert at the existing position
					pasteDb.insertNodes(parLinks, parID + "", linkPos, "1", "3");
			} catch (Exception e) {
				handleException(e);
			}
			closeDb(pasteDb);

			sort(parID, testCombinedSortMode(parID));

		} catch (Exception e) {
			handleException(e);
		}
	} // end paste note



	/**
	 * Copies one note into pasteDb and, depending on the follow flags, the notes it links to,
	 * recursing through them. Returns the new note's ID, or "" on failure. alCopyNoteID and
	 * alPasteNoteID are index-aligned (copied ID at i maps to pasted ID at i), so a note reached
	 * twice is created once when its link type is followed.
	 */
	String getPasteLink(String copyLink, String copyParent, String pasteParent, String linkType, boolean isSubLink) {
		try {
			// test if the note has already been copied
			int indexOfTitle = alCopyNoteID.indexOf(copyLink);

			// reuse the pasted note when this link type is followed
			if (indexOfTitle >= 0 && (
					(linkType.equals("1") && followParentLinks) ||
					(linkType.equals("3") && followChildLinks) ||
					(linkType.equals("2") && followFriendLinks) ))
				return alPasteNoteID.get(indexOfTitle);

			copyDb.findNode(copyLink);

			// get current note properties
			String copyTitle = copyDb.getTitle();
			String copyNoteTxt = copyDb.getNote();
			String[] copyLinks = copyDb.getLinks();
			String[] copyLinkTypes = copyDb.getLinkTypes();

			// a linked note starts with the link back to its pasted parent
			String pasteLinks, pasteLinkTypes;
			if (isSubLink) {
				pasteLinks = pasteParent + " ";
				pasteLinkTypes = linkType + " ";
			} else {
				pasteLinkTypes = "";
				pasteLinks = "";
			}

			// paste note
			String freshID = "" + pasteDb.createNode(copyTitle, copyNoteTxt, pasteLinks, pasteLinkTypes);

			// add freshNote ID to arrays
			alCopyNoteID.add(copyLink);
			alPasteNoteID.add(freshID);

			// copy in linked nodes
			for (int i = 0; i < copyLinkTypes.length; i++) {
				// copyLinks and copyLinkTypes are parallel arrays, so entry i of each describes
				// the same link.
				String oldChildID = copyLinks[i].trim();
				String linkTypeInt = copyLinkTypes[i].trim();
				// skip the note this one was reached from
				if (oldChildID.equals(copyParent))
					continue;
				if (linkTypeInt.equals("1") && !followParentLinks)
					continue;
				else if (linkTypeInt.equals("2") && !followFriendLinks)
					continue;
				else if (linkTypeInt.equals("3") && !followChildLinks)
					continue;
				// paste the linked note
				String linkTypeComp = getLinkTypePair(linkTypeInt);
				// The sub-note gets the complementary type (parent 1 <-> child 3, friend 2 stays
				// 2), because its link points back at this note. This note keeps the original
				// type.
				pasteLinks += getPasteLink(oldChildID, copyLink, freshID, linkTypeComp, true) + " ";
				pasteLinkTypes += copyLinkTypes[i] + " ";
			} // end of copy in linked nodes loop

			pasteDb.updateNode(freshID, copyTitle, copyNoteTxt, pasteLinks, pasteLinkTypes);
			return freshID;

		} catch (Exception e) {
			handleException(e);
			return "";
		} // end catch
	} // end getPasteLink

	String getLinkTypePair(String linkType) {
		String linkTypeComp;
		if (linkType.equals("1"))
			linkTypeComp = "3";
		else if (linkType.equals("3"))
			linkTypeComp = "1";
		else
			linkTypeComp = "2";
		return linkTypeComp;
	}

	void copyNote(boolean followChildLinks, boolean followFriendLinks, boolean followParentLinks, long copyParID) {
		// store the copy settings to be used when pasting
		try {
			sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

			SharedPreferences.Editor editor = sharedPrefs.edit();

			currentNetwork = sharedPrefs.getString("currentNetwork", null);
			editor.putString("copyNoteDb", currentNetwork);
			editor.putString("copyNoteId", currentID + "");
			editor.putString("copyNotePar", copyParID + "");
			editor.putBoolean("copyNoteChildLinks", followChildLinks);
			editor.putBoolean("copyNoteFriendLinks", followFriendLinks);
			editor.putBoolean("copyNoteParentLinks", followParentLinks);

			editor.commit();



			Toast.makeText(this.getApplicationContext(), "Cloned Note", Toast.LENGTH_SHORT).show();

		} catch (Exception e) {
			handleException(e);
		}
	}


	void cancelCopyNote() {
		try {
			SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();

			// Only the ID is reset, which is enough because pasteNote and isCancelledCopyNote
			// treat "-1" as nothing copied.
			editor.putString("copyNoteId", "-1");

			editor.commit();

		} catch (Exception e) {
			handleException(e);
		}
	}

	boolean isCancelledCopyNote() {
		boolean isCancelled = true;
		try {
			sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			String copyID = sharedPrefs.getString("copyNoteId", "-1");
			if (!copyID.equals("-1")) {
				isCancelled = false;
			}
		} catch (Exception e) {
			handleException(e);
			// If reading fails, this reports not cancelled, unlike the default of true.
			return false;
		}
		return isCancelled;
	}




	void resetAllDone() {
		try {
			String title;
			DbSQL readDb = openDb();
			// A separate handle writes updates while readDb's cursor keeps walking all notes.
			DbSQL writeDb = openDb();
			readDb.findAll();
			while (true) {
				title = readDb.getTitle();
				// The length test skips titles too short to hold anything beyond the strike-out
				// marking.
				if (isStruckOut(title) && title.length() > 2) {
					long noteID = readDb.getID();
					String reset = removeStrikeOut(title);
					String note = readDb.getNote();
					String links = readDb.getLinksStr();
					String linkTypes = readDb.getLinkTypesStr();
					writeDb.updateNode(noteID, reset, note, links, linkTypes);
				} // update db

				if (readDb.isLast()) break;
				else readDb.next();
			} // all notes loop

			closeDb(writeDb);
			closeDb(readDb);

			markChanged();

			Toast.makeText(getApplicationContext(), "Done Cancelled", Toast.LENGTH_SHORT).show();

			createTree();

		} catch (Exception e) {
			handleException(e);
		}
	}

	 boolean isBookmark(long noteID) {
 		try {
			long bookmarkId = getOrCreateBookmarksNodeId();
 			DbSQL db = openDb();
 			db.findNode(bookmarkId);
 			String bookmarks = paddedBookmarks(db.getLinksStr());
 			closeDb(db);
 			// Padding lets a space-delimited search match whole IDs only, so 1 does not match 11.
 			return bookmarks.contains(" " + noteID + " ");
 		} catch (Exception e) {
 			handleException(e);
 		}
 		return false;
 	}



}
