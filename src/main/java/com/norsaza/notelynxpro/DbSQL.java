/*
 * Stores notes as graph nodes on top of SqlAdapter. Each note row has a space-separated "links"
 * string of other note IDs and a parallel "link_types" string, where position i in one describes
 * position i in the other. The link methods keep both strings the same length and give each link a
 * reciprocal entry in the other node: parent "1" pairs with child "3", and friend "2" pairs with
 * friend. All reads go through one shared cursor, note. findNode and findAll replace it and close
 * the old one, so any getter reads whichever row was fetched last, and callers must fetch before
 * they read.
 */
package com.norsaza.notelynxpro;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

/**
 * The PREFS and KEY constants are names for preferences, while the notelynx_ strings are reserved
 * node titles; HOME_ID matches the record that deleteNode refuses to delete.
 */
public class DbSQL {
    public final static String PREFS_NAME = "MyPrefsFile";
    public final static String CURRENT_ID_KEY = "currentID";
    public final static String MAIN_CURRENT_ID_KEY = "mainCurrentID";
    public final static String PARENT_ID_KEY = "parentIDkey";
    public final static String EXIT_KEY = "exitKey";
    public final static String LINK_TYPE_KEY = "linkTypeKey";
    public final static String BOOKMARKS_NODE = "notelynx_bookmarks";
    public final static String CLIPBOARD_NODE = "notelynx_clipboard";
    public final static String LAST_CREATED_ID_KEY = "lastCreatedID";
    public final static String SORT_NODE = "notelynx_sort";
    public final static String CATEGORIES_NODE = "notelynx_categories";
    public final static String ORPHAN_NODE = "notelynx_orphans";
    public final static String LINK_TYPE_NONE= " ";
    public final static String LINK_TYPE_PARENT = "1";
    public final static String LINK_TYPE_CHILD = "3";
    public final static String LINK_TYPE_FRIEND = "2";
    public final static String OLD_NETWORK_KEY = "oldNetwork";
    public final static String CURRENT_NETWORK = "currentNetwork";
    public final static String NETWORK_LIST = "networkList";
    public final static String HOME_ID = "1";
    public final static String ONF = "ONF";

    private Context context;
    private SqlAdapter mDbHelper;
    /**
     * The one cursor shared by every getter; each findNode or findAll call invalidates any Cursor
     * it handed out earlier.
     */
    private Cursor note;

    /**
     * The database is opened here, so an instance is ready to use as soon as it is built and stays
     * open until close.
     */
    public DbSQL(Context context, String dbName) throws SQLException {
        this.context = context;
        mDbHelper = new SqlAdapter(this.context, dbName);
        mDbHelper.open();
    }

    public long createNode(String title, String body, String links, String linkTypes) throws Exception {
        return mDbHelper.createNote(title, body, links, linkTypes);
    }

    public long createNodeID(String id, String title, String body, String links, String linkTypes) throws Exception {
        return mDbHelper.createNoteID(id, title, body, links,linkTypes);
    }

    public void updateNode(Long id, String title, String body, String links, String linkTypes) throws Exception {
        updateNode(Long.toString(id), title, body, links, linkTypes);
    }

    public void updateNode(String id, String title, String body, String links, String linkTypes) throws Exception {
		// IDs travel as strings in the link lists; a non-numeric id throws NumberFormatException
		// before anything is written.
		long noteID = Long.parseLong(id);
        mDbHelper.updateNote(noteID, title, body, links, linkTypes);
    }

    void close() throws Exception {
        mDbHelper.close();
    }

    public Cursor getCursor() throws Exception {
        return note;
    }

    public Cursor findNode(String id) throws Exception {
		return findNode(Long.parseLong(id));
    }

    public Cursor findNode(long id) throws Exception {
        // Closes the previous cursor first, so a caller holding the old Cursor from findNode or
        // getCursor must not use it after this call.
        if (note != null) note.close();
        note = mDbHelper.fetchNote(id);
        return note;
    }

    public boolean exists(String id) throws Exception {
        return mDbHelper.exists(id);
    }

    public int findAll() throws Exception {
        if (note != null) note.close();
        note = mDbHelper.fetchAllNotes();
        // Positions on the first row so the getters can read at once; on an empty table the count
        // is 0 and no row should be read.
        note.moveToFirst();
        return note.getCount();
    }

    public void next() throws Exception {
        note.moveToNext();
    }

    public boolean isLast() throws Exception {
        return note.isLast();
    }

    public Long getID() throws Exception {
        int column_pos_id = note.getColumnIndex("_id");
        return note.getLong(column_pos_id);
    }

    public String getTitle() throws Exception {
        return note.getString(note.getColumnIndexOrThrow("title"));
    }

    public String getNote() throws Exception {
        return note.getString(note.getColumnIndexOrThrow("body"));
    }

    public static boolean isReadableLink(String link){
        boolean readable = false;
        try {
            // For example, "12" is readable, while "0", "-3", " " and "abc" are not.
            if (Long.parseLong(link) > 0)
                readable = true;
        }catch (NumberFormatException ignore){}
        return readable;
    }

    public String[] getLinks() throws Exception {
        String linksStr = getLinksStr();
        String[] links = new String[0];
        // Without this check an empty string would split into one empty element, giving a link
        // count of 1 instead of 0.
        if(linksStr.length() > 0)
            links = linksStr.split(" ");
        return links;
    }

    public String getLinksStr() throws Exception {
        return note.getString(note.getColumnIndexOrThrow("links"));
    }

    public String[] getLinkTypes() throws Exception {
        String linkTypesStr = getLinkTypesStr();
        String[] linkTypes = new String[0];
        if(linkTypesStr.length() > 0)
            linkTypes = linkTypesStr.split(" ");
        return linkTypes;
    }

    public String getLinkTypesStr() throws Exception {
        return note.getString(note.getColumnIndexOrThrow("link_types"));
    }

    /**
     * Example: ["5","7","9"] with skipIndex 1 gives "5 9"; a skipIndex of -1 or one past the end
     * keeps every element.
     */
    public static String flattenStringArray(String[] original, int skipIndex) throws Exception {
        String flattened = "";
        for(int i = 0; i < original.length; i++){
            if(i != skipIndex)
                flattened += original[i] + " ";
        }
        return flattened.trim();
    }

    /**
     * The new link goes after position insertIndex: index 1 in "5 7 9" with "3" gives "5 7 3 9".
     * An empty list splits to one empty element, so index 0 gives just "3", and an index past the
     * end adds nothing.
     */
    String insertLink(int insertIndex, String currentLinks, String newLink) throws Exception {
        String[] links = currentLinks.split(" ");
        String newLinks = "";
        for(int i = 0; i < links.length; i++) {
            newLinks += links[i] + " ";
            if(i == insertIndex)
                newLinks += newLink + " ";
        }
        return newLinks.trim();
    }

    void insertNodes(Long fromID, Long toID, int toIndex, String toType, String fromType) throws Exception{
        insertNodes(Long.toString(fromID), Long.toString(toID), toIndex, toType, fromType);
    }

    void insertNodes(String fromID, String toID, int toIndex, String toType, String fromType) throws Exception{
        String title;
        String body;
        String links;
        String linkTypes;

        //save the new data
        findNode(fromID);
        title = getTitle();
        body = getNote();
        // fromID's list gains toID at the front, while toType, describing toID as seen from
        // fromID, is prepended to its types in step.
        links = prependLink(getLinksStr(), toID);
        linkTypes = prependLink(getLinkTypesStr(), toType);
        updateNode(fromID, title, body, links, linkTypes);

        //insert the node at specified index
        findNode(toID);
        title = getTitle();
        body = getNote();
        links = getLinksStr();
        linkTypes = getLinkTypesStr();
        // On toID the back link is placed just after position toIndex rather than at the front,
        // and fromType is inserted at the same spot.
        links = insertLink(toIndex, links, fromID);
        linkTypes = insertLink(toIndex, linkTypes, fromType);
        updateNode(toID, title, body, links, linkTypes);
    }

    /**
     * Example: "7 9" with "5" gives "5 7 9"; an empty value gives "5" with no leading space.
     */
    String prependLink(String currentValue, String newLink) throws Exception{
        if(currentValue.length() > 0)
            currentValue = " " + currentValue;
        return newLink + currentValue;
    }

    void linkNodes(Long fromID, Long toID, String toType, String fromType) throws Exception {
        linkNodes(Long.toString(fromID), Long.toString(toID), toType, fromType);
    }

	/*
	 * link up the old and new nodes
	 */
    void linkNodes(String fromID, String toID, String toType, String fromType) throws Exception {
        String links;
        String linkTypes;

        //update new node
        findNode(fromID);
        // Each side gets the other's ID and the matching type at the front of its lists, so the
        // newest link is always at index 0 on both nodes.
        links = prependLink(getLinksStr(), toID);
        linkTypes = prependLink(getLinkTypesStr(), toType);
        updateNode(fromID, getTitle(), getNote(), links, linkTypes);

        //update old node
        findNode(toID);
        links = prependLink(getLinksStr(), fromID);
        linkTypes = prependLink(getLinkTypesStr(), fromType);
        updateNode(toID, getTitle(), getNote(), links, linkTypes);
    }

    int unlink(long forgetMe, int fromIndex) throws Exception {
        return unlink(Long.toString(forgetMe), fromIndex);
    }

    /**
     * Removes the link at the specified index from the master node specified by masterID, and then tries to find and
     * remove any reciprocal link in other node
     *
     * @param masterID  ID of node to remove the link from
     * @param fromIndex the array index of the link in the master node to remove
     * @return int value - 0: link successfully removed
     * 1: link array counts differ - corrupt data
     * 2: reciprocal array string counts differ - corrupt data
     * 3: unable to create reciprocal link type - corrupt data
     * 4: non-reciprocal link or link type found - corrupt data
     */
    int unlink(String masterID, int fromIndex) throws Exception {
        //store master node properties
        findNode(masterID);
        // Error codes 1 to 4 all return before any write, so a node is only changed when 0 is
        // returned.
        String[] links = getLinks();
        String[] linkTypes = getLinkTypes();
        if (links.length != linkTypes.length)
            return 1;
        // A fromIndex outside the master's link list throws ArrayIndexOutOfBoundsException instead
        // of returning a code.
        String otherID = links[fromIndex];
        String otherNodeType = linkTypes[fromIndex];
        String links2 = DbSQL.flattenStringArray(links, fromIndex);
        String linkTypes2 = DbSQL.flattenStringArray(linkTypes, fromIndex);
        String title = getTitle();
        String body = getNote();

        //store other node properties
        findNode(otherID);
        links = getLinks();
        linkTypes = getLinkTypes();
        if (links.length != linkTypes.length) //other node link counts differ - corrupt data
            return 2;
        String title2 = getTitle();
        String body2 = getNote();

        // Example: if the master sees the other node as parent "1", the other node must list the
        // master with type child "3".
        String reciprocalType = "";
        if (otherNodeType.equals(LINK_TYPE_PARENT)) {
            reciprocalType = LINK_TYPE_CHILD;
        } else if (otherNodeType.equals(LINK_TYPE_CHILD)) {
            reciprocalType = LINK_TYPE_PARENT;
        } else if (otherNodeType.equals(LINK_TYPE_FRIEND)) {
            reciprocalType = LINK_TYPE_FRIEND;
        } else {
            //couldn't find reciprocal type - link type corrupt
            return 3;
        }

        //find corresponding link to this node
        fromIndex = -1;
        // Only the first entry that has both the master's ID and the reciprocal type is taken; a
        // matching ID with a type that is not a link type stops the unlink with 4.
        for (int i = 0; i < links.length; i++) {
            if (links[i].equals(masterID)) {
                if (DbSQL.isLinkType(linkTypes[i])) {
                    if (linkTypes[i].equals(reciprocalType)) {
                        fromIndex = i;
                        break;
                    }
                } else {
                    //reciprocal link appears to be corrupt
                    return 4;
                }
            }
        }

        //unlink the nodes
        updateNode(masterID, title, body, links2, linkTypes2);

        //remove reciprocol link
        links2 = DbSQL.flattenStringArray(links, fromIndex);
        // With fromIndex still -1 the flatten keeps every entry, but the update below is skipped,
        // so the other node stays as it was.
        linkTypes2 = DbSQL.flattenStringArray(linkTypes, fromIndex);
        //didn't find any reciprocating link, so nothing extra to set
        if (fromIndex != -1) {
            updateNode(otherID, title2, body2, links2, linkTypes2);
        }
        return 0;
    }


    /**
     * LINK_TYPE_NONE is not accepted as a link type.
     */
    public static boolean isLinkType(String linkCandidate) throws Exception {
        boolean isLT = false;
        if (linkCandidate.equals(LINK_TYPE_PARENT) || linkCandidate.equals(LINK_TYPE_CHILD)
                || linkCandidate.equals(LINK_TYPE_FRIEND)) {
            isLT = true;
        }
        return isLT;
    }

    /**
     * This and delete only remove the row; unlike deleteNode they leave any links to it in other
     * nodes untouched.
     */
    void deleteNote(long rowId) throws Exception {
        mDbHelper.deleteNote(rowId);
    }

    void delete(long rowId) throws Exception {
        mDbHelper.deleteNote(rowId);
    }

    /**
     * Remove links with parents and children, then
     * delete the node from the db
     *
     * @param victim record ID
     * @return true, if successful
     */
    boolean deleteNode(long victim) throws Exception {
        // Record 1 is the home node and is never deleted this way.
        if (victim == 1) //home record
            return false;
        findNode(victim);
        String[] links = getLinks();
        // Each unlink removes what is then the first link, so repeating it once for each original
        // link clears them all. Example: with links "5 7", two calls with index 0 unlink 5 and
        // then 7.
        for (int i = 0; i < links.length; i++) {
            // An error leaves the unlinks already done in place and returns false with the row
            // still in the table.
            if (unlink(victim, 0) != 0) //stop on any error
                return false;
        }
        // Runs only after every link has been removed from both sides, and returns the helper's
        // result.
        return mDbHelper.deleteNote(victim);
    }

    void deleteRecord(String nodeName) throws Exception {
		// Parses the title-style string as a row ID; like delete, it skips unlinking.
		long record = Long.parseLong(nodeName);
        mDbHelper.deleteNote(record);
    }

    void deleteRecord(long rowId) throws Exception {
        mDbHelper.deleteNote(rowId);
    }
}
