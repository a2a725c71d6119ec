package com.norsaza.notelynxpro;

import android.content.Context;
import android.database.Cursor;

/**
 * Walks every node in the database, checks its links and repairs bad ones in place, counting each
 * repaired node or file in errors.
 */
public class HealthCheck
{
    Context context;
    String dbName;
    public int errors;              //Remember if errors occurred along the way
    boolean pathError;

    public HealthCheck(Context context, String dbName) throws Exception
    {
        this.context = context; this.dbName = dbName;
        errors = 0; pathError = false;
    }

    /*
     * Perform a health check on specified db. Correct errors if possible.
     */
    public void run() throws Exception
    {
        long tmpID;
        DbSQL sql = openDb();
        sql.findAll();

        // Assumes findAll leaves the cursor on a first row; an empty table is not guarded against.
        while(true)
        {
            tmpID = sql.getID();
            String title = sql.getTitle();
            // System files are recognised by the "notelynx_" title prefix; other such titles are
            // skipped.
            if(!title.startsWith("notelynx_")) scan4InvalidLinks(tmpID);             //normal nodes
            else if(title.equals("notelynx_bookmarks")) scan4InvalidBookmarks(sql);
            else if(title.equals("notelynx_sort")) scan4InvalidSort(sql);
            else if(title.equals("notelynx_clipboard")) scan4InvalidClipboard(sql);
            else if(title.equals("notelynx_orphans")) scan4InvalidLinks(tmpID); //like a normal node
            if(sql.isLast()) break;
            sql.next();
        }
        closeDb(sql);
    }

    private void scan4InvalidLinks(long ID) throws Exception
    {
        if(hasInvalidLinks(ID))
        {
            removeInvalidLinks(ID);
            errors++;
        }
    }

    /**
     * A link is valid only if it is well formed, points to an existing non-system node and that
     * node links back with the complementary link type. Every check reopens the database.
     */
    boolean hasInvalidLinks(long ID) throws Exception
    {
        DbSQL sql = openDb();
        sql.findNode(ID);
        String[] strArr = sql.getLinks();
        String[] strArr2 = sql.getLinkTypes();

        //Check that the same number of links and linktypes exist and also that each link has a corresponding linktype
        if(strArr.length != strArr2.length) { closeDb(sql); return true; }

        String IDstr = ID + "", currentLinkType;
        int n=0;
        for(String s : strArr)
        {
            currentLinkType = strArr2[n];
            if(DbSQL.isReadableLink(s) &&           //Ensure link conforms to allowable chars
                    !isNullLink(s) &&
                    DbSQL.isLinkType(currentLinkType) &&
                    !isSystemFile(s) &&              //Ensure no link goes to system files (e.g actual notelynx_ files (not notes pre-pended with notelynx_))
                    hasReturnLink(s, IDstr, currentLinkType))    //Also need matching returnlink
                n++;
            else
            {
                closeDb(sql);
                return true;
            }
        }
        closeDb(sql);
        return false;
    }

    boolean isSystemFile(String linkID) throws Exception
    {
        DbSQL sql = openDb();
        sql.findNode(linkID);
        String linkTitle = sql.getTitle();
        closeDb(sql);
        if(linkTitle.startsWith("notelynx_")) return true;
        return false;
    }

    void removeInvalidLinks(long ID) throws Exception
    {
        DbSQL sql = openDb();
        sql.findNode(ID);
        String newStr, newStr2;
        String[] strArr = sql.getLinks();
        String[] strArr2 = sql.getLinkTypes();
        // Pairs are kept by position up to the shorter list, so surplus entries on either side are
        // dropped.
        int n = (strArr.length <= strArr2.length ? strArr.length : strArr2.length);     //In case the same number do not exist
        newStr=""; newStr2="";

        String IDstr = "" + ID, currentLinkType;
        for(int i=0; i<n; i++)
        {
            currentLinkType = strArr2[i];
            if(DbSQL.isReadableLink(strArr[i]) &&           //Ensure link conforms to allowable chars
                     !isNullLink(strArr[i]) &&
                    DbSQL.isLinkType(currentLinkType) &&
                    !isSystemFile(strArr[i]) &&             //Ensure no link goes to system files (e.g actual notelynx_ files (not notes pre-pended with notelynx_))
                    hasReturnLink(strArr[i], IDstr, currentLinkType))    //Also need matching returnlink
            {
                newStr = newStr + strArr[i] + " ";
                newStr2 = newStr2 + strArr2[i] + " ";
            }
        }
        newStr = newStr.trim(); newStr2 = newStr2.trim();
        // Rewrites title and note unchanged; only the link and link-type strings are replaced.
        sql.updateNode(ID, sql.getTitle(), sql.getNote(), newStr, newStr2);
        closeDb(sql);
    }

    /*Does linkID have a return link of linkType back to IDstr (same thing as nodeID)?*/
    boolean hasReturnLink(String linkID, String IDstr, String linkType) throws Exception
    {
        DbSQL sql = openDb();
        sql.findNode(linkID);
        String[] strArr = sql.getLinks();
        String[] strArr2 = sql.getLinkTypes();
        closeDb(sql);
        if(strArr.length != strArr2.length) return false;
        // The return link must use the complement type, not the same type.
        linkType = EditActivity.getLinkTypeCompliment(linkType);
        int n=0;
        for(String s : strArr)
        {
            // Only an exact string match on the ID counts; types are matched by the same index.
            if(s.equals(IDstr)) if(strArr2[n].equals(linkType)) return true;
            n++;
        }
        return false;
    }

    private void scan4InvalidSort(DbSQL sql) throws Exception
    {
        String str = sql.getNote();
        String sortLinks = sql.getLinksStr();
        String sortLinkTypes = sql.getLinkTypesStr();

        // An invalid mode is reset to empty and str is cleared, so the later updates do not
        // restore it.
        if(!isValidSortGlobalMode(str)) {errors++; str=""; DbSQL tmpSql = openDb(); tmpSql.updateNode(sql.getID(), "notelynx_sort", "", sortLinks, sortLinkTypes); closeDb(tmpSql); }

        if(sortLinks.trim().length()!=0)
        {
            String[] strArr;
            strArr = sortLinks.trim().split(" ");
            if(containsInvalidLinks(strArr))
            {
                errors++;
                sortLinks = removeInvalidLinks(strArr);
                DbSQL tmpSql = openDb();
                tmpSql.updateNode(sql.getID(), "notelynx_sort", str, sortLinks, sortLinkTypes);
                closeDb(tmpSql);
            }
        }

        if(sortLinkTypes.trim().length()!=0)
        {
            String[] strArr;
            // Link types here are checked as links too, so each entry must name an existing node.
            strArr = sortLinkTypes.trim().split(" ");
            if(containsInvalidLinks(strArr))
            {
                errors++;
                sortLinkTypes = removeInvalidLinks(strArr);
                DbSQL tmpSql = openDb();
                // Writes the possibly already cleaned sortLinks together with the cleaned types.
                tmpSql.updateNode(sql.getID(), "notelynx_sort", str, sortLinks, sortLinkTypes);
                closeDb(tmpSql);
            }
        }
    }

    //Is the global sort mode setting valid
    boolean isValidSortGlobalMode(String str) throws Exception
    {
        if(str.equals("") ||
                str.equals("ON") ||
                str.equals("OFF"))
            return true;
        return false;
    }

    //Validate all links in the clipboard file fulfill criteria
    private void scan4InvalidClipboard(DbSQL sql) throws Exception
    {
        String str = sql.getLinksStr().trim();
        if(str.length()!=0)
        {
            String[] strArr = str .trim().split(" ");
            if(containsInvalidLinks(strArr))
            {
                errors++;
                str = removeInvalidLinks(strArr).trim();
                str += " ";
                // The clipboard string is stored with one trailing space after the last link; if
                // no link survives, it becomes empty rather than a lone space.
                if(str.equals(" ")) str = "";       //Catch if all links in Clipboard are invalid (no space!)
                DbSQL tmpSql = openDb();
                tmpSql.updateNode(sql.getID(), "notelynx_clipboard", "", str, "");
                closeDb(tmpSql);
            }
        }
    }

    //Validate all links in the bookmarks file fulfill criteria
    private void scan4InvalidBookmarks(DbSQL sql) throws Exception
    {
        String str = sql.getLinksStr().trim();
        if(str.length()!=0)
        {
            String[] strArr;
            strArr = str.split(" ");
            if(containsInvalidLinks(strArr))
            {
                errors++;
                str = removeInvalidLinks(strArr);
                DbSQL tmpSql = openDb();
                tmpSql.updateNode(sql.getID(), "notelynx_bookmarks", "", str, "");
                closeDb(tmpSql);
            }
        }
    }

    /*
     * This routine is for checking notelynx_xxxx files. For checking links on normal nodes see hasInvalidLinks.
     */
    boolean containsInvalidLinks(String[] strArr) throws Exception
    {
        for(String s : strArr)
        {
            if(!DbSQL.isReadableLink(s)) return true;           //Ensure link conforms to allowable chars
            if(isNullLink(s)) return true;                      //Ensure link goes to actual node
        }
        return false;
    }

    String removeInvalidLinks(String[] strArr) throws Exception
    {
        // With no survivors the result is a single space, not an empty string.
        String newStr = " ";        //Result keeps a leading space
        for(String s : strArr)
            if(DbSQL.isReadableLink(s))                         //Ensure link conforms to allowable chars
                if(!isNullLink(s))                               //Ensure link goes to actual node
                    newStr += s + " ";
        return newStr;
    }

    boolean isNullLink(String s) throws Exception
    {
        DbSQL tmpSql = openDb();
        Cursor cursor = tmpSql.findNode(s);
        // A node is missing when the lookup returns no rows.
        boolean isNull = cursor.getCount()==0 ? true:false;
        closeDb(tmpSql);
        return isNull;
    }

    /*Open the database and return sql*/
    DbSQL openDb() throws Exception
    {
        return new DbSQL(context, dbName);
    }

    /**
     * Closes the cursor before the database that owns it; a null sql is ignored.
     */
    void closeDb(DbSQL sql) throws Exception
    {
        if(sql == null) return;
        Cursor cursor = sql.getCursor();
        if(cursor != null)
        {
            if(!cursor.isClosed()) cursor.close();  //Close cursor
        }
        sql.close();		//Close database
    }
}
