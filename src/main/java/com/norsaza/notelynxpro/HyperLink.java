/*
 * Picks a note to display and the note that serves as its parent, then stores both in shared
 * preferences. setNote rejects missing ids and notes titled "notelynx_", then calls selectSuperID.
 * selectSuperID reads the note's parallel link and link-type arrays and chooses a parent from
 * DisplayActivity's comeFromID, isReturning and superID. Every database read opens its own DbSQL
 * and closes it through closeDb before going on.
 */
package com.norsaza.notelynxpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

public class HyperLink 
{
	Context context;
	String dbName;
	SharedPreferences sharedPrefs;

	public HyperLink(Context context, SharedPreferences sharedPrefs, String dbName) throws Exception
	{
		this.context = context;
		this.sharedPrefs = sharedPrefs;
		this.dbName = dbName;
	}

	boolean setNote (long n) throws Exception
	{
		DbSQL dbSQL = openDb();

		// A missing id returns false before anything is written.
		if (!dbSQL.exists(""+n))
		{
			closeDb(dbSQL);
			return false;
		}

		dbSQL.findNode(n);
		String title = dbSQL.getTitle();
		closeDb(dbSQL);
		if (title.startsWith("notelynx_"))
			return false;

		long superID = selectSuperID(n,DisplayActivity.comeFromID);

		boolean superExists = superID != -1;
		String linkType = " " ;

		if (superExists) linkType = "3";
		
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("linkTypeKey" ,linkType );
		editor.putLong  ("currentID"   ,n        );
		editor.putLong  ("parentIDkey" ,superID  );
		editor.putLong  ("parentID"    ,superID  );
		editor.putLong  ("parentID"    ,superID  );
		// commit writes synchronously, so the values are already stored when true is returned.
		editor.commit();

		return true;
	}

	long selectSuperID (long newID, long cameFromID) throws Exception
	{
		// Apart from -3, a returning display keeps cameFromID as the parent and -1 gives no
		// parent; all other cases scan the links.
		if (cameFromID != -3)
		{
			if (DisplayActivity.isReturning)
				return cameFromID;
			else
			{
				if (cameFromID == -1)
					return -1;
			}
		}

		DbSQL dbSQL = openDb();
		dbSQL.findNode(newID);
		String links[] = dbSQL.getLinks();
		String linkTypes[] = dbSQL.getLinkTypes();

		closeDb(dbSQL);

		
		// norm means the note was reached from itself, and then the link after
		// DisplayActivity.superID wins. Example: links 5,7,9 with types 1,1,2 and superID 7 set
		// cfDone at 7, so the friend link 9 returns links[0], which is 5.
		boolean norm = newID == cameFromID;

		int firstFriendIndex = -1;
		int firstLinkIndex = -1;
		boolean cfDone = false;
		boolean superFound = false;

		int i = -1;

		// scan the leading "1"/"2" links for the one to use as the parent
		for (String linkType : linkTypes)
		{
			i++;

			boolean isParentLink = linkType.equals("1");
			boolean isFriendLink = linkType.equals("2");
			boolean usingCF = links[i].equals(""+cameFromID);
			boolean usingSD = links[i].equals(""+DisplayActivity.superID);

			if (isParentLink)
			{
				if (firstLinkIndex == -1) firstLinkIndex = i;
				
				if (norm)
				{
					if (cfDone)
						return Long.parseLong(links[i]);
					
					if (usingSD)
						cfDone = true;
				}
				else
				{
					if (usingCF)
						return Long.parseLong(links[i]);
				}
			}
			else if (isFriendLink)
			{
				if (firstFriendIndex == -1) firstFriendIndex = i;
				if (firstLinkIndex == -1) firstLinkIndex = i;

				if (norm)
				{
					if (cfDone)
						return Long.parseLong(links[0]);

					if (superFound)
						return Long.parseLong(links[i]);

					if (usingSD)
						superFound = true;
				}
				else
				{
					if (usingCF)
						return Long.parseLong(links[i]);
				}
			}
			else
				break;
		}

		if (norm)
		{
			if (cfDone)
				return Long.parseLong(links[0]);
			
			if (superFound)
				return Long.parseLong(links[firstFriendIndex]);
		}
		
		// Otherwise the first leading 1 or 2 link is used, or -1 if the first type is neither or
		// there are no links.
		if (firstLinkIndex == -1)
			return -1;
		return Long.parseLong(links[firstLinkIndex]);
	}

	DbSQL openDb() throws Exception
	{
		return new DbSQL(context, dbName);
	}

	void closeDb(DbSQL dbSQL) throws Exception
	{
		// Null is ignored, and the cursor is closed before the DbSQL.
		if (dbSQL == null) return;
		Cursor cursor = dbSQL.getCursor();
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		dbSQL.close();
	}
}
