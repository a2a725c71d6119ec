/*
 * Finds notes that cannot be reached from note 1 by following links. walkTree does a depth-first
 * walk and records visited ids in treeNotes. getOrphanNotes then scans every row and returns,
 * space-separated, the ids absent from that set whose titles do not start with "notelynx_".
 */
package com.norsaza.notelynxpro;

import android.content.Context;
import android.database.Cursor;

public class Orphans 
{
	Context context;
	String dbName;
	String treeNotes, orphanNotes;

	public Orphans(Context context, String dbName) throws Exception
	{
		this.context = context;
		this.dbName = dbName;
	}

	String getOrphanNotes() throws Exception
	{
		getTreeNotes(); // a string
		orphanNotes = "";

		DbSQL dbSQL = openDb();
		dbSQL.findAll();

		String num;

		while (true)
		{
			num = "" + dbSQL.getID();

			// Padding ids with spaces makes this test match whole ids only, so " 1 " is not found
			// in " 11 ".
			if (!treeNotes.contains(" "+num+" ")
			   && !dbSQL.getTitle().startsWith("notelynx_"))
				orphanNotes += num + " ";

			if (dbSQL.isLast()) break;
			dbSQL.next();
		}

		closeDb(dbSQL);

		return orphanNotes.trim();
	}

	String getTreeNotes() throws Exception
	{
		treeNotes = " ";
		walkTree("1");
		return treeNotes;
	}

	void walkTree(String num) throws Exception
	{
		// An already-visited id ends the recursion, so link cycles terminate.
		if (treeNotes.contains(" "+num+" "))
			return;

		treeNotes += num + " ";
		DbSQL dbSQL = openDb();
		dbSQL.findNode(num);
		String links[] = dbSQL.getLinks();
		closeDb(dbSQL);

		for (String i : links)
			walkTree(i);
	}

	DbSQL openDb() throws Exception
	{
		return new DbSQL(context, dbName);
	}

	void closeDb(DbSQL d) throws Exception
	{
		if (d == null) return;
		Cursor cursor = d.getCursor();
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		d.close();
	}
}
