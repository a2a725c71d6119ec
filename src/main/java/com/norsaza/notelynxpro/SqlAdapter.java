package com.norsaza.notelynxpro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Simple notes database access helper class. Defines the basic CRUD operations
 * for notes, and gives the ability to list all notes as well as
 * retrieve or modify a specific note.
 */
public class SqlAdapter {

	public static final String KEY_TITLE = "title";
	public static final String KEY_BODY = "body";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_LINKS = "links";
	public static final String KEY_LINK_TYPES= "link_types";
	
	
	private static final String TAG = "NotesDbAdapter";
	/**
	 * The database file this adapter's open() uses.
	 */
	private String mDatabaseName;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_CREATE =
			"create table notes (_id integer primary key, " +
					"title text not null, " +
					"body text not null, " +
					"links text not null, " +
					"link_types text not null);";

	private static final String DATABASE_TABLE = "notes";
	private static final int DATABASE_VERSION = 2;

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context, String databaseName) {
			super(context, databaseName, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all oldIDs data");
			// Any version change drops the table and recreates it empty; every stored note is
			// lost.
			db.execSQL("DROP TABLE IF EXISTS notes");
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public SqlAdapter(Context ctx, String mDatabaseName) {
		this.mCtx = ctx;
		this.mDatabaseName = mDatabaseName;
	}

	/**
	 * Open the notes database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public SqlAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx, mDatabaseName);
		// Creates the table through onCreate when the file is new, or runs onUpgrade when the
		// stored version differs.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Throws NullPointerException if open() was never called.
		mDbHelper.close();
	}


	/**
	 * Create a new note using the title and body provided. If the note is
	 * successfully created return the new rowId for that note, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @param title the title of the note
	 * @param body the body of the note
	 * @return rowId or -1 if failed
	 */
	public long createNote(String title, String body, String links, String linkTypes) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_BODY, body);
		initialValues.put(KEY_LINKS, links);
		initialValues.put(KEY_LINK_TYPES, linkTypes);

		// No _id is supplied, so SQLite assigns the next integer key; insert returns -1 on failure
		// instead of throwing.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	
	public long createNoteID(String nodeID, String title, String body, String links, String linkTypes) {
		ContentValues initialValues = new ContentValues();
		// The id is stored as given, so it must be unique; a duplicate makes insert return -1 and
		// leaves the row unchanged.
		initialValues.put(KEY_ROWID, nodeID);
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_BODY, body);
		initialValues.put(KEY_LINKS, links);
		initialValues.put(KEY_LINK_TYPES, linkTypes);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	
	
		
	/**
	 * Delete the note with the given rowId
	 * 
	 * @param rowId id of note to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteNote(long rowId) {

		// rowId is a long joined into the clause, so it is always a plain number.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all notes in the database
	 * 
	 * @return Cursor over all notes
	 */
	public Cursor fetchAllNotes() {


		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_TITLE,
				KEY_BODY, KEY_LINKS, KEY_LINK_TYPES}, null, null, null, null, null);
	}

	/**
	 * Return a Cursor positioned at the note that matches the given rowId
	 * 
	 * @param rowId id of note to retrieve
	 * @return Cursor positioned to matching note, if found
	 * @throws SQLException if note could not be found/retrieved
	 */
	public Cursor fetchNote(long rowId) throws SQLException {

		Cursor mCursor =

				mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
						KEY_TITLE, KEY_BODY, KEY_LINKS, KEY_LINK_TYPES}, KEY_ROWID + "=" + rowId, null,
						null, null, null, null);
		// moveToFirst returns false when no row matches; callers get an empty cursor, not an
		// exception.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}
	
	/**
	 * Check whether a note with the given id exists
	 * 
	 * @param nodeID id of note to look for
	 * @return true if note exists
	 */
	public boolean exists(String nodeID) {
		
		
		Cursor check = 
			    mDb.query
			    (true, DATABASE_TABLE, new String[] {KEY_TITLE}, 
			    		     KEY_ROWID + "=?", new String[] {nodeID}, null, null,
			     null, null);
		
		// Only the row count matters; the cursor is closed before returning.
		boolean exists = check.getCount() > 0;
		check.close();
		return exists;
	}


	/**
	 * Update the note using the details provided. The note to be updated is
	 * specified using the rowId, and it is altered to use the title and body
	 * values passed in
	 * 
	 * @param rowId id of note to update
	 * @param title value to set note title to
	 * @param body value to set note body to
	 * @return true if the note was successfully updated, false otherwise
	 */
	public boolean updateNote(long rowId, String title, String body, String links,  String linkTypes) {
		ContentValues args = new ContentValues();
		args.put(KEY_TITLE, title);
		args.put(KEY_BODY, body);
		args.put(KEY_LINKS, links);
		args.put(KEY_LINK_TYPES, linkTypes);
		
		// Returns false when no row has this id; no row is inserted.
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
}
