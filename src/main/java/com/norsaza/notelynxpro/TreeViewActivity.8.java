package com.norsaza.notelynxpro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class TreeViewActivity extends Activity {
	public static boolean isFoundNote = false;

	long currentID;
	long rootID;
	long parentID;
	long insParentID;
	int clickPosition;
	static int treeViewMode;

	int listPosition;
	int positionOffset;
	static int mindmapXPosition;
	static int mindmapYPosition;
	HorizontalScrollView hsvMindmap;
	ScrollView vsvMindmap;

	String[] links;
	String[] linkTypes;
	String[] linkTitles;

	int linkNumber;

	static ArrayList<TreeNode> alTreeNodes;
	PathList expList;

	SharedPreferences sharedPrefs;

	String currentNetwork;

	static boolean sortAscending = true;

	ListView lvTree;

	HyperLink hyperLink;

	class LinkAndTitle {
		String link;
		String title;
		public LinkAndTitle(String link, String title) {
			this.link = link;
			this.title = title;
		}
	}

	
	boolean isCategory(long linkID) {
		try {
			long categoryID = getOrCreateCategoryNodeId();
			DbSQL db = openDb();
			db.findNode(categoryID);
			String categories = db.getLinksStr();
			closeDb(db);
			// Ids in link strings are space-delimited; matching " id " with both spaces keeps 12
			// from matching inside 112.
			String link = " " + linkID + " ";
			return categories.contains(link);
		}
		catch(Exception e) {
			handleException(e);
			return false;
		}
	}


	void toggleBookmark() {
		toggleBookmark(true);
	}


	/**
	 * With singleBookmark false nothing is toggled; the stored bookmarks are only re-sorted and
	 * re-padded, with no toast and no tree refresh.
	 */
	void toggleBookmark(boolean singleBookmark) {
		try {
			// Node 1 cannot be bookmarked on its own.
			if (currentID == 1 && singleBookmark) {
				Toast.makeText(getApplicationContext(), "N/A", Toast.LENGTH_SHORT).show();
				return;
			}
			String title = null;
			String link = null;
			if (singleBookmark) {
				DbSQL db = openDb();
				db.findNode(currentID);
				title = db.getTitle();
				closeDb(db);
				link = " " + currentID + " ";
			}
			long bookmarksID = getOrCreateBookmarksNodeId();
			DbSQL db = openDb();
			db.findNode(bookmarksID);
			String bookmarksStr = paddedBookmarks(db.getLinksStr());
			closeDb(db);
			if (singleBookmark) {
				if (bookmarksStr.contains(link)) {
					// Replacing with a single space keeps the neighbouring ids delimited.
					bookmarksStr = bookmarksStr.replace(link, " ");
					Toast.makeText(getApplicationContext(), "Removed Bookmark \"" + title + "\"", Toast.LENGTH_SHORT).show();
				}
				else {
					// Appending relies on the string already ending in a space, which the padding
					// provides.
					bookmarksStr += currentID + " ";
					Toast.makeText(getApplicationContext(), "Added Bookmark \"" + title + "\"", Toast.LENGTH_SHORT).show();
				}
			}
			bookmarksStr = sortStrLinks(bookmarksStr, " ");
			db = openDb();
			db.updateNode(bookmarksID, "notelynx_bookmarks", "", paddedBookmarks(bookmarksStr), "");
			closeDb(db);
			if (singleBookmark) {
				markChanged();
				createTree();
			}
		}
		catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Returns the ids ordered by lowercased title, with a leading and trailing space, e.g. " 7 3 "
	 * for titles "apple" and "Zoo" on nodes 7 and 3.
	 */
	String sortStrLinks(String links, String delimiter) throws Exception {
		links = links.trim();
		String[] linkArray = links.split(delimiter);
		String[] nodeTitles = getTitles(linkArray);
		LinkAndTitle[] linkAndTitles = new LinkAndTitle[linkArray.length];
		for (int i = 0; i < linkArray.length; i++) {
			linkAndTitles[i] = new LinkAndTitle(linkArray[i], nodeTitles[i]);
		}
		Arrays.sort(linkAndTitles, new Comparator<LinkAndTitle>() {
			@Override
			public int compare(LinkAndTitle lt1, LinkAndTitle lt2) {
				return lt1.title.compareTo(lt2.title);
			}});
		String sorted = " ";
		for (int i = 0; i < linkAndTitles.length; i++) {
			sorted += linkAndTitles[i].link + " ";
		}
		return sorted;
	}

	
	/**
	 * If a lookup fails, the array is returned with the remaining entries left null.
	 */
	String[] getTitles(String[] links) {
		String[] titles = new String[links.length];
		for (int i = 0; i < links.length; i++) {
			try {
				DbSQL db = openDb();
				db.findNode(links[i]);
				String title = db.getTitle();
				closeDb(db);
				if (isStruckOut(title))
					title = removeStrikeOut(title);
				title = title.toLowerCase(Locale.getDefault());
				titles[i] = title;
			}
			catch (Exception e) {
				handleException(e);
				return titles;
			}
		}
		return titles;
	}


	void toggleCategory() {
		try {
			DbSQL db = openDb();
			db.findNode(currentID);
			String title = db.getTitle();
			String currentIDStr = " " + currentID + " ";
			long categoryID = getOrCreateCategoryNodeId();
			db.findNode(categoryID);
			String categoryStr = db.getLinksStr();
			if (categoryStr.contains(currentIDStr)) {
				categoryStr = categoryStr.replace(currentIDStr, " ");
				Toast.makeText(getApplicationContext(), "Removed Category \"" + title + "\"", Toast.LENGTH_SHORT).show();
			}
			else {
				categoryStr += currentID + " ";
				Toast.makeText(getApplicationContext(), "Added Category \"" + title + "\"", Toast.LENGTH_SHORT).show();
			}
			db.updateNode(categoryID, "notelynx_categories", "", categoryStr, "");
			closeDb(db);
			markChanged();
			createTree();
		}
		catch (Exception e) {
			handleException(e);
		}
	}


	/**
	 * Copies the current node's title and note into the networkList entry named by mainCurrentID,
	 * keeping that entry's links and link types. Reserved "notelynx_" nodes and a missing main id
	 * are routed to handleException().
	 */
	void updateNetworkList() {
		try {
			DbSQL db = openDb();
			db.findNode(currentID);
			String editedTitle = db.getTitle();
			if (editedTitle.startsWith("notelynx_"))
				handleException();
			String editedNote = db.getNote();
			closeDb(db);
			// -1 is the default returned when no main id was saved.
			long mainID = sharedPrefs.getLong("mainCurrentID", -1);
			if (mainID == -1)
				handleException();
			db = openDb("networkList");
			db.findNode(mainID);
			String linksStr = db.getLinksStr();
			String linkTypesStr = db.getLinkTypesStr();
			db.updateNode(mainID, editedTitle, editedNote, linksStr, linkTypesStr);
			closeDb(db);
		}
		catch (Exception e) {
			handleException(e);
		}
	}

	
	public void displayNote() {
		try {
			currentID = alTreeNodes.get(clickPosition).link;
			display_note();
		} catch (Exception e) {
			handleException(e);
		}
	}

	public void display_note() {
		// Go to DisplayActivity
		String linkType = " ";

		// Row 0 is the root row; its link type is left as a single space.
		if (clickPosition != 0) {
			linkType = alTreeNodes.get(clickPosition).linkTypes;
			parentID = alTreeNodes.get(clickPosition).parent;
		}
		else
			parentID = alTreeNodes.get(clickPosition).parent;
		insParentID = parentID;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("linkTypeKey", linkType);
		editor.putInt("clickPositionKey", clickPosition);
		editor.commit();
		Intent intent = new Intent(getBaseContext(), DisplayActivity.class);
		startActivityForResult(intent, 5);
	}


	/**
	 * Opens a search hit as if it were row 0 and derives its parent through HyperLink instead of
	 * the tree list.
	 */
	public void displayFoundNote(long foundID) {
		try {
			isFoundNote = true;
			clickPosition = 0;
			currentID = foundID;

			if (hyperLink == null)
				hyperLink = new HyperLink(this, sharedPrefs, currentNetwork);

			parentID = hyperLink.selectSuperID(foundID, -3L);
			insParentID = parentID;

			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("linkTypeKey", " ");
			editor.putInt("clickPositionKey", clickPosition);
			editor.commit();

			Intent intent = new Intent(getBaseContext(), DisplayActivity.class);
			startActivityForResult(intent, 5);
		}
		catch (Exception e) {
			handleException(e);
		}
	}


	/**
	 * Reopens the preferences because this can run before sharedPrefs is assigned.
	 */
	void markChanged() {
		try {
			sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("editedKey", true);
			editor.commit();
		}
		catch (Exception e) {
			handleException(e);
		}
	}


	/**
	 * Counts exact matches of the id string; it returns 0 for an empty array.
	 */
	int getLinkCount(String[] links, String link) {
		int countLink = 0;
		try {
			for (int counter = 0, linksLength = links.length; counter < linksLength; counter++) {
				if (links[counter].equals(link)) {
					countLink++;
				}
			}

		} catch (Exception e) {
			handleException(e);
		}
		return countLink;
	}


	/**
	 * Strips every "a" and "c" from depthID, splits on "b" and parses the last part. For example
	 * "a0b3b2c" becomes "0b3b2", and the result is 2. Returns -1 if parsing fails.
	 */
	int getLinkPos(int nodeID) {
		int linkPosition = -1;
		String depth = "";
		try {
			depth = alTreeNodes.get(nodeID).depthID;
			depth = depth.replace("a", "");
			depth = depth.replace("c", "");
			String[] arrDepth = depth.split("b");
			linkPosition = Integer.parseInt(arrDepth[arrDepth.length - 1]);
		}
		catch (Exception e) {
			handleException(e);
		}
		return linkPosition;
	}


	/**
	 * Finds the sort settings node by a linear scan for its reserved title, and creates it with
	 * blank links if it is absent. Returns -1 on failure.
	 */
	long getOrCreateSortNodeId() {
		long sortNodeID = -1;
		try {
			DbSQL db = openDb();
			db.findAll();
			do {
				if (db.getTitle().equals("notelynx_sort")) {
					sortNodeID = db.getID();
					break;
				}
				if (db.isLast())
					break;
				db.next();
			}
			while (true);
			if (sortNodeID == -1)
				sortNodeID = db.createNode("notelynx_sort", "", " ", " ");
			closeDb(db);
			return sortNodeID;
		}
		catch(Exception e) {
			handleException(e);
			return sortNodeID;
		}
	}


	void setSortMode(long linkID, int sortMode) {
		try {
			long sortNodeID = getOrCreateSortNodeId();
			DbSQL db = openDb();
			db.findNode(sortNodeID);
			String links = db.getLinksStr();
			String link = " " + linkID + " ";
			// Both the plain and the negated id are removed, so a node is never listed twice
			// whatever direction it had before.
			String linkn = " " + -linkID + " ";
			links = links.replace(link, " ");
			links = links.replace(linkn, " ");
			String linkTypes = db.getLinkTypesStr();
			linkTypes = linkTypes.replace(link, " ");
			linkTypes = linkTypes.replace(linkn, " ");
			String note = db.getNote();
			switch (sortMode) {
			case 0:
				// unsorted nodes are kept in the link types string
				linkTypes += linkID + " ";
				break;
			// Mode 1 only clears the node's entries, so testCombinedSortMode falls back to the
			// global setting for it.
			case 1:
				break;
			case 2:
				links += linkID + " ";
				break;
			}
			db.updateNode(sortNodeID, "notelynx_sort", note, links, linkTypes);
			closeDb(db);
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	void setSortDir(long linkID, int sortDir) {
		try {
			long sortNodeID = getOrCreateSortNodeId();
			DbSQL db = openDb();
			db.findNode(sortNodeID);
			String links = db.getLinksStr();
			// Direction 0 keeps the positive id (ascending); any other value stores the negated id
			// (descending). Only an id already in links is changed.
			long sortLinkID = sortDir == 0 ? linkID : -linkID;
			links = links.replace(" " + linkID + " ", " " + sortLinkID + " ");
			String linkTypes = db.getLinkTypesStr();
			String note = db.getNote();
			db.updateNode(sortNodeID, "notelynx_sort", note, links, linkTypes);
			closeDb(db);
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	final boolean getGlobalSortMode() {
		boolean sortModeOnOff = false;
		try {
			long sortNodeID = getOrCreateSortNodeId();
			DbSQL db = openDb();
			db.findNode(sortNodeID);
			String note = db.getNote();
			closeDb(db);
			sortModeOnOff = note.equals("ON");
		}
		catch(Exception e) {
			handleException(e);
		}
		return sortModeOnOff;
	}


	void setGlobalSortMode(boolean sortModeOnOff) {
		try {
			long sortNodeID = getOrCreateSortNodeId();
			DbSQL db = openDb();
			db.findNode(sortNodeID);
			String links = db.getLinksStr();
			String linkTypes = db.getLinkTypesStr();
			String note = sortModeOnOff ? "ON" : "OFF";
			db.updateNode(sortNodeID, "notelynx_sort", note, links, linkTypes);
			closeDb(db);
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	final Pair testCombinedSortMode(String linkIDStr) {
		try {
			return testCombinedSortMode(Long.parseLong(linkIDStr));
		}
		catch(Exception e) {
			handleException(e);
			return new Pair(false, false);
		}
	}


	final Pair testCombinedSortMode(long linkID) {
		boolean direction = sortAscending;
		try {
			long sortNodeID = getOrCreateSortNodeId();
			DbSQL db = openDb();
			db.findNode(sortNodeID);
			String note = db.getNote();
			String links = db.getLinksStr();
			String linkTypes = db.getLinkTypesStr();
			db.findNode(currentID);
			closeDb(db);
			// The sort node's links hold ids sorted ascending, and the negated id means
			// descending. Its link types hold ids explicitly marked unsorted. If the id appears in
			// none of them, the global ON/OFF note decides sortAll. The order of these checks
			// decides which entry wins.
			final String slinkID = " " + linkID + " ";
			if (links.contains(slinkID))
				return new Pair(true, true);
			final String slinkIDn = " " + -linkID + " ";
			if (links.contains(slinkIDn))
				return new Pair(true, false);
			if (linkTypes.contains(slinkID))
				return new Pair(false, direction);
			return new Pair(note.equals("ON"), direction);
		}
		catch(Exception e) {
			handleException(e);
			return new Pair(false, false);
		}
	}


	void sortProject() {
		try {
			// sort everything
			DbSQL db = new DbSQL(this, currentNetwork);
			int count = db.findAll();
			if (count > 0) {
				do {
					String title = db.getTitle();
					if (!title.startsWith("notelynx_")) {
						long linkID = db.getID();
						final Pair sortModes = testCombinedSortMode(linkID);
						sort(linkID, sortModes);
					}
					if (db.isLast())
						break;
					db.next();
				}
				while (true);
			}
			db.close();
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	void sortLinkedNodes(String sLinkID) {
		sortLinkedNodes(Long.parseLong(sLinkID));
	}


	void sortLinkedNodes(long linkID) {
		try {
			DbSQL db = openDb();
			db.findNode(linkID);
			String[] links = db.getLinks();
			closeDb(db);
			for (String sLinkID : links) {
				linkID = Long.parseLong(sLinkID);
				final Pair sortModes = testCombinedSortMode(linkID);
				sort(linkID, sortModes);
			}
		}
		catch(Exception e) {
			handleException(e);
		}
	}

	
	void sort(String sLinkID, Pair sortModes) {
		try {
			sort(Long.parseLong(sLinkID), sortModes);
		}
		catch(Exception e) {
			handleException(e);
		}
	}
	
	
	void sort(long linkID, Pair sortModes) {
		try {
			// first is sortAll and second is ascending; see testCombinedSortMode for how the pair
			// is built.
			final boolean sortAll = (Boolean) sortModes.first;
			final boolean sortAlphabetically = (Boolean) sortModes.second;
			// sort works on the fields currentID, links and linkTypes, and saveCurrentNode saves
			// whichever node currentID names, so the caller's currentID is swapped out here and
			// put back after saving.
			final long restoreLinkID = currentID;
			currentID = linkID;
			DbSQL db = openDb();
			db.findNode(currentID);
			links = db.getLinks();
			linkTypes = db.getLinkTypes();
			closeDb(db);
			linkTitles = getLinkTitles();
			boolean bChangeMade;
			do {
				bChangeMade = false;
				// Bubble sort run from the end of the list back to index 1, repeated until a full
				// pass makes no swap. Link type is the primary key; titles only break ties between
				// equal types, and only for type "1" links or when sortAll is set.
				for (int i = linkTypes.length - 1; i > 0; i--) {
					linkNumber = i;
					if (comp(linkTypes[i], linkTypes[i-1], sortAlphabetically)) {
						// moveLink and moveLinkTitle must always be called together so that links,
						// linkTypes and linkTitles stay parallel; saveCurrentNode writes links and
						// linkTypes back by index.
						moveLink(-1);
						moveLinkTitle(-1);
						bChangeMade = true;
					}
					else if (linkTypes[i].compareTo(linkTypes[i-1]) == 0 && (linkTypes[i].equals("1") || sortAll))	{
						if (comp(linkTitles[i], linkTitles[i-1], sortAlphabetically)) {
							moveLink(-1);
							moveLinkTitle(-1);
							bChangeMade = true;
						}
					}
				}
			}
			while(bChangeMade);
			saveCurrentNode();
			currentID = restoreLinkID;
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	boolean comp(String s1, String s2, boolean sortAlphabetically) {
		int compare = s1.compareTo(s2);
		// With sortAlphabetically true this returns true when s1 should come before s2, giving
		// ascending order; otherwise the order is reversed.
		return sortAlphabetically ? compare < 0 : compare > 0;
	}


	String[] getLinkTitles() {
		String[] nodeTitles = new String[links.length];
		try {
			DbSQL db = openDb();
			for (int i = 0; i < nodeTitles.length; i++) {
				db.findNode(links[i]);
				String nodeTitle = db.getTitle();
				if (isStruckOut(nodeTitle))
					nodeTitle = removeStrikeOut(nodeTitle);
				// Titles are lowercased with strike-out removed, so ordering ignores case and
				// struck-out state.
				nodeTitle = nodeTitle.toLowerCase(Locale.getDefault());
				nodeTitles[i] = nodeTitle;
				// A type "1" link whose own first link is also type "1" gets that node's title as
				// a prefix, so it sorts together with its siblings under the same parent.
				if (linkTypes[i].equals("1")) {
					String[] targetLinks = db.getLinks();
					if (targetLinks.length != 0 && db.getLinkTypes()[0].equals("1")) {
						DbSQL superDB = openDb();
						superDB.findNode(targetLinks[0]);
						String superNodeTitle = superDB.getTitle();
						closeDb(superDB);
						nodeTitles[i] = superNodeTitle + nodeTitles[i];
					}
				}
			}
			closeDb(db);
		}
		catch(Exception e) {
			handleException(e);
		}
		return nodeTitles;
	}


	void moveLinkTitle(int step) {
		try {
			final String tempTitle = linkTitles[linkNumber + step];
			linkTitles[linkNumber + step] = linkTitles[linkNumber];
			linkTitles[linkNumber] = tempTitle;
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	void moveLink(int step) {
		try {
			final String tempLink = links[linkNumber + step];
			links[linkNumber + step] = links[linkNumber];
			links[linkNumber] = tempLink;
			final String tempLinkType = linkTypes[linkNumber + step];
			linkTypes[linkNumber + step] = linkTypes[linkNumber];
			linkTypes[linkNumber] = tempLinkType;
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	void saveCurrentNode() {
		try {
			DbSQL db = openDb();
			db.findNode(currentID);
			String title = db.getTitle();
			String note = db.getNote();
			final String linksStr = DbSQL.flattenStringArray(links, -1);
			final String linkTypesStr = DbSQL.flattenStringArray(linkTypes, -1);
			db.updateNode(currentID, title, note, linksStr, linkTypesStr);
			closeDb(db);
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	/**
	 * Changing the root clears the expanded paths and the scroll state, since both belong to the
	 * old root.
	 */
	void setRoot(long rootNodeID) {
		try {
			rootID = rootNodeID;
			expList.clear();
			listPosition = 0;
			positionOffset = 0;
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	void setDefaults() {
		lvTree = (ListView) findViewById(R.id.lvTree);
		currentID = 1;
		rootID = 1;
		expList.clear();
		listPosition = 0;
		positionOffset = 0;
	}


	/**
	 * Mode 0 saves the list position; any other mode saves the mindmap scroll offsets.
	 */
	void getTreeState() {
		try {
			if (treeViewMode != 0) {
				hsvMindmap = (HorizontalScrollView) findViewById(R.id.hsvMindmap);
				vsvMindmap = (ScrollView) findViewById(R.id.vsvMindmap);
				mindmapXPosition = hsvMindmap.getScrollX();
				mindmapYPosition = vsvMindmap.getScrollY();
			}
			else {
				lvTree = (ListView) findViewById(R.id.lvTree);
				listPosition = lvTree.getFirstVisiblePosition();
				View vTree = lvTree.getChildAt(0);
				// The top of the first visible row keeps a partly scrolled row in place when the
				// position is restored.
				positionOffset = (vTree == null) ? 0 : vTree.getTop();
			}
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	int getToolbarScrollPos() {
		HorizontalListView hToolbar = (HorizontalListView) findViewById(R.id.treeListview);
		return hToolbar.getScrollPos();
	}


	void setToolbarScrollPos(int toolbarXPosition) {
		HorizontalListView hToolbar = (HorizontalListView) findViewById(R.id.treeListview);
		// Only offsets from 0 to 1999 are applied; anything else leaves the toolbar where it is.
		if (toolbarXPosition >= 0 && toolbarXPosition < 2000)
			hToolbar.scrollTo(toolbarXPosition);
	}



	/**
	 * Joins the titles of type "1" links with ", ", skipping linkID itself unless linkID is -1.
	 */
	private String getCategoryLabels(String[] linkArray, String[] linkTypes, long linkID) {
		String categoryLabel = "";
		try {
			for (int i = 0; i < linkArray.length; i++) {
				if (linkTypes[i].equals("1")) {
					long catID = Long.parseLong(linkArray[i]);
					if (catID != linkID || linkID == -1) {
						DbSQL db = openDb();
						db.findNode(catID);
						String catLabel = db.getTitle();
						closeDb(db);
						categoryLabel += (categoryLabel.length() > 0 ? ", " : "") + catLabel;
					}
				}
			}
		}
		catch(Exception e) {
			handleException(e);
		}
		return categoryLabel;
	}


	/**
	 * Saves the stack trace with a timestamp under errlogKey, then resets state and finishes the
	 * activity.
	 */
	void handleException(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String errlog = MainActivity.now() + "\n" + sw.toString();
		sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("errlogKey", errlog);
		editor.commit();
		handleException();
	}

	/**
	 * Resets the tree to node 1, sets errorKey and finishes the activity. It does not throw, so
	 * callers decide whether to return.
	 */
	void handleException() {
		setDefaults();
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("errorKey", true);
		editor.commit();
		finish();
	}


	/**
	 * On failure the activity finishes without recording an error, and false is returned.
	 */
	boolean isNullLink(long nodeID) {
		boolean nullLink = false;
		try {
			DbSQL db = openDb();
			nullLink = (db.findNode(nodeID).getCount() == 0);
			closeDb(db);
		} catch (Exception e) {
			finish();
		}
		return nullLink;
	}


	/**
	 * Unlike the sort node, the orphans node is never created here; -1 means it was not found.
	 */
	long getOrphanNodeId() {
		long nodeId = -1;
		try {
			DbSQL db = openDb();
			db.findAll();
			do {
				if (db.getTitle().equals("notelynx_orphans")) {
					nodeId = db.getID();
					break;
				}
				if (db.isLast())
					break;
				db.next();
			}
			while (true);
			closeDb(db);
		}
		catch(Exception e) {
			handleException(e);
		}
		return nodeId;
	}


	/**
	 * One handle walks the rows while a second handle performs the updates.
	 */
	void resetFoundOrphans() {
		try {
			DbSQL dba = openDb();
			DbSQL dbu = openDb();
			dba.findAll();
			do {
				String editedTitle = dba.getTitle();
				// strip the found-orphan marker from the title
				if (editedTitle.endsWith("   ~")) {
					long editedID = dba.getID();
					editedTitle = editedTitle.replace("   ~", "");
					String editedNote = dba.getNote();
					String editedLinksStr = dba.getLinksStr();
					String editedLinkTypesStr = dba.getLinkTypesStr();
					dbu.updateNode(editedID, editedTitle, editedNote, editedLinksStr, editedLinkTypesStr);
				}
				if (dba.isLast())
					break;
				dba.next();
			}
			while(true);
			closeDb(dbu);
			closeDb(dba);
			markChanged();
		}
		catch(Exception e) {
			handleException(e);
		}
	}

}
