/*
 * Shows a find dialog and then searches every row of the named database on a background thread,
 * reporting the matches. run opens the dialog. Ok copies the checkbox states and the trimmed text
 * into this object and into TreeViewActivity's static fields, saves the text unless in hyperlink
 * mode, and calls searchThread. That thread runs findSearchString, which fills alTitle and
 * alNodeID, then posts a message to searchHandler. The handler closes the progress dialog and
 * shows either a toast or a FoundDialog whose picks go back through SearchAction.
 */
package com.norsaza.notelynxpro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchDialog {
	Context context;
	public String searchString = null;
	LayoutInflater inflater;
	String dbName;
	CheckBox cbCaseSensitive,cbWord,cbTitle,cbText;
	AlertDialog.Builder searchDialog;
	ProgressDialog progDialog;
	float titleSize;
	SearchAction searchAction;
	SharedPreferences sharedPrefs;
	boolean nightMode,wideDisplay;
	boolean caseSensitive = false;
	boolean wholeWords = false;
	boolean searchTitle = true;
	boolean searchText = true;
	boolean isHyperlink = false;
	/**
	 * Parallel to alTitle: each match adds its row ID here and its display string there, so index
	 * i of one belongs with index i of the other.
	 */
	ArrayList<Long> alNodeID;
	ArrayList<String> alTitle;
	public static final String SEARCH_KEY = "srchKey";

	public interface SearchAction {	
		void listAction(long nodeID );
		void buttonAction(ArrayList<Long> alFoundID);
	}
	public SearchDialog (Context context,String dbName,LayoutInflater inflater,
			float titleSize,SearchAction searchAction,SharedPreferences sharedPrefs,
			boolean isHyperlink)
			throws Exception {
		this.context = context;
		this.dbName = dbName;
		this.inflater = inflater;
		this.titleSize = titleSize;
		this.searchAction = searchAction;
		this.sharedPrefs = sharedPrefs;
		this.isHyperlink = isHyperlink;
		// In hyperlink mode the box starts empty and the saved search string is neither read nor,
		// on Ok, written.
		if (isHyperlink) searchString ="";
		else searchString = sharedPrefs.getString(dbName+SEARCH_KEY,"");
	}

	/**
	 * Call before run: nightMode is passed on to FoundDialog, and both flags stay false if this is
	 * never called.
	 */
	public void setDisplay (boolean nightMode,boolean wideDisplay) 
		{
		this.nightMode = nightMode;
		this.wideDisplay = wideDisplay;
	}
	public void run () throws Exception {
		showSearchDialog();
	}
	EditText etFindTextInput;
	void showSearchDialog () throws Exception
	{
		LinearLayout llFind=
			(LinearLayout) inflater.inflate(R.layout.find, null);
		searchDialog = new AlertDialog.Builder(context);
		etFindTextInput = (EditText)llFind.findViewById(R.id.findTextInput);
		etFindTextInput.setTextColor(Color.BLACK);
		etFindTextInput.setBackgroundColor(Color.WHITE);
		etFindTextInput.setText(searchString);
		etFindTextInput.setSelection(searchString.length());
		etFindTextInput.setHint(isHyperlink?"Wiki Link":"Search String");
		etFindTextInput.requestFocus();
		cbCaseSensitive = (CheckBox)llFind.findViewById(R.id.checkBoxCase);
		cbCaseSensitive.setChecked(caseSensitive);
		cbWord = (CheckBox)llFind.findViewById(R.id.checkBoxWord);
		cbWord.setChecked(wholeWords);
		cbTitle = (CheckBox)llFind.findViewById(R.id.checkBoxTitle);
		cbTitle.setChecked(searchTitle);
		cbText = (CheckBox)llFind.findViewById(R.id.checkBoxText);
		cbText.setChecked(searchText);
		searchDialog.setView(llFind);	
		searchDialog.setPositiveButton("Ok",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {	
					try	{
						// Every field that findSearchString reads is set here, before searchThread
						// starts the worker thread.
						caseSensitive = cbCaseSensitive.isChecked();
						TreeViewActivity.caseSensitive = caseSensitive;
						wholeWords = cbWord.isChecked();
						TreeViewActivity.wholeWords = wholeWords;
						searchTitle = cbTitle.isChecked();
						TreeViewActivity.searchTitle = searchTitle;
						searchText = cbText.isChecked();
						TreeViewActivity.searchNote = searchText;
						searchString = 
						etFindTextInput.getText().toString().trim();
						TreeViewActivity.searchString = searchString;
						if (!isHyperlink) {
							SharedPreferences.Editor editor=
								sharedPrefs.edit();
							editor.putString(dbName+SEARCH_KEY,
								searchString);
							editor.commit();
						}
						// Any exception in this block, including a failure to commit or to start
						// the search, is swallowed without a message.
						searchThread();
					}
					catch (Exception e) {
					}
					InputMethodManager imm=(InputMethodManager)
					context.getSystemService(context.INPUT_METHOD_SERVICE);
					// SHOW_FORCED is toggled again here to undo the keyboard forced open when the
					// dialog was built.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
						0);
				}
			}
		);
		searchDialog.setNegativeButton("Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			}
		);
		InputMethodManager imm=(InputMethodManager)
		context.getSystemService(context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
		searchDialog.show();
	}
	/**
	 * Any change the user makes is undone by resetting the box to setting, with a toast, so the
	 * option stays fixed.
	 */
	void mySetChangeListener(CheckBox cb,final boolean setting) throws Exception {
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		    {
		    	Toast.makeText(context,"NoteLynX Pro Feature",Toast.LENGTH_SHORT).show();
		    	buttonView.setChecked(setting);
		    }
		});
	}
	/**
	 * The progress dialog is shown on the calling thread before the worker starts and is dismissed
	 * only in searchHandler.
	 */
	void searchThread () throws Exception {
		progDialog = new ProgressDialog(context);
		progDialog.setTitle("Search");
		progDialog.setMessage("Please wait...");
		progDialog.show();
		Thread thread = new Thread()  {
			@Override
			public void run()	{
				Exception error = null;
				try{
					findSearchString();
				} catch (Exception e) {error = e;}
				// This message is sent even when findSearchString throws, so the progress dialog
				// is always dismissed; it carries the error, if any.
				searchHandler.sendMessage(searchHandler.obtainMessage(0, error));
			}
		};
		thread.start();
	}
	/**
	 * Built with no Looper argument, the Handler binds to the thread that creates this
	 * SearchDialog, so handleMessage runs there and can touch dialogs, unlike the worker thread.
	 */
	final Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)	{
		    progDialog.dismiss();
              		// In hyperlink mode an empty result still opens FoundDialog. In normal mode it
              		// only shows a toast, which names the error of a failed search.
              		if (msg.obj != null && !isHyperlink) {
                  		Toast.makeText(context,"Search Error: "+((Exception) msg.obj).getMessage(),Toast.LENGTH_LONG).show();
                  		alNodeID = null;
              		}
              		else if (alTitle.size() == 0 && !isHyperlink) {
                  		Toast.makeText(context,"Not Found",Toast.LENGTH_LONG).show();
                  		alNodeID = null;
              		}
              		else {
				try {
					dialogFound(alTitle,alNodeID,isHyperlink);
				} catch (Exception e) {}
              		}
		}
	};
	/**
	 * The search string is compiled as a regular expression, not as literal text, so characters
	 * such as "." or "(" act as regex syntax. A bad pattern throws here and reaches searchHandler
	 * as the error. Example: "cat" with whole words on and case off becomes "(?i)\bcat\b".
	 */
	void findSearchString () throws Exception {
		alTitle = new ArrayList<String>();
		alNodeID = new ArrayList<Long>();
		String text = searchString;
		DbSQL db = openDb();
		try {
			int iMaxLines = MainActivity.maxLinesList;
			if (wholeWords) text = "\\b"+text+"\\b";
			Pattern pattern = Pattern.compile(caseSensitive?text:("(?i)"+text));
			// Rows are visited from findAll until isLast; the last row is processed before the
			// loop breaks.
			db.findAll();
			while (true) {
				String title = db.getTitle();
				// titles with the reserved "notelynx_" prefix are skipped
				if (!title.startsWith("notelynx_")) {
					Matcher matchTitle = pattern.matcher(title);
					// A title match wins, so a row matching in both title and note is listed once,
					// with its title highlighted. When title search is off, the row falls through
					// to the note test.
					if (searchTitle && matchTitle.find()) {
						alNodeID.add(db.getID());
						String tempNote = TreeViewActivity.removeHtmlAndWhiteSpace(db.getNote().trim());
						String orange = "<font color=\"#FF6600\">"; 
						// $0 is the whole first match, so only that match is wrapped in an orange
						// font tag.
						String s = matchTitle.replaceFirst(orange+"$0</font>"); 
						int iNoteLength = tempNote.length();
						// The "_sprtr_" marker and a note preview of up to 200 characters are
						// added only when MainActivity.maxLinesList is above zero and the cleaned
						// note is non-empty.
						if (iMaxLines > 0  && iNoteLength > 0) {
							if (tempNote.length() > 200) tempNote = tempNote.substring(0,200);
							s = s+"_sprtr_"+tempNote;
						}
						alTitle.add(s);
					}
					else {
						Matcher matchText = pattern.matcher(TreeViewActivity.removeHtmlAndWhiteSpace(db.getNote().trim()));
						if (searchText && matchText.find()) {
							alNodeID.add(db.getID());
							int iNoteLength = TreeViewActivity.removeHtmlAndWhiteSpace(db.getNote().trim()).length();
							if (iMaxLines > 0  && iNoteLength > 0) {
								String orange = "<font color=\"#FF6600\">"; 
								// replaceFirst leaves the matcher on the first match, so start()
								// below is that match's offset in the cleaned note.
								String s = matchText.replaceFirst(orange+"$0</font>");
								// The snippet begins 20 characters before the match: a match at 50
								// starts it at 30, and a match at 5 clamps it to 0. Text before
								// the match is unchanged by the inserted tag, so the offset is
								// still valid in s.
								int start = matchText.start()-20;
								if (start<0) start = 0;
								s = s.substring(start);
								if (s.length() > 200) s = s.substring(0, 200);
								title = title+"_sprtr_"+s;
							}
							alTitle.add(title);
						}
					}
				}
				if (db.isLast()) break;
				db.next();
			}
		} finally {
			// The cursor and the database are closed even when the pattern or a row read throws.
			closeDb(db);
		}
	}
	void dialogFound (ArrayList<String>altitle,ArrayList<Long> alFoundID,
			boolean isHyperlink) 
	throws Exception {
		class MyFoundAction implements FoundDialog.FoundAction {
			public void listAction(int index) {
				// The list index picked in FoundDialog is mapped back to a row ID through the
				// parallel alFoundID list.
				searchAction.listAction(alFoundID.get(index));
			}
			public void buttonAction(ArrayList<Long> alDeleteID) {
				searchAction.buttonAction(alDeleteID);
			}
		}
		MyFoundAction foundAction =  new MyFoundAction();
		String[] arrTitle =  TreeViewActivity.toStringArray(altitle);
		// For example, three matches for cat give the heading "cat" : 3 Found.
		String title = "\""+searchString+"\" : "+altitle.size()+" Found" ;
		FoundDialog foundDialog =
		new FoundDialog(context,foundAction,alFoundID,arrTitle,title,
			nightMode,isHyperlink);
		foundDialog.show();
	}
	DbSQL openDb () throws Exception {
		DbSQL db = new DbSQL(context,dbName);
		return db;
	}
	void closeDb (DbSQL db) throws Exception {
		if (db == null) return;
		Cursor c = db.getCursor();
		// The cursor is closed first, and only while it is still open, before the database itself
		// is closed.
		if (c != null && !c.isClosed()) c.close();
		db.close();
	}
}
