/*
 * Shows one note of the current network as an HTML page in a WebView and lets the user move
 * between notes, edit them and reach the toolbar tools. loadState reads currentNetwork and
 * currentID from the "MyPrefsFile" preferences and rebuilds the views, listeners, style sheets,
 * sibling index and page; it runs on every resume, after an edit returns, and after most setting
 * changes. Sibling stepping uses the parent's parallel link arrays. Jumps through page links or
 * bookmarks push entries onto the static alBrowserHistory, which onBackPressed pops. Each database
 * access opens a DbSQL with openDb and releases it with closeDb. handleException logs the fault to
 * preferences and ends the activity.
 */
package com.norsaza.notelynxpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.ClipboardManager;
import android.util.Pair;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DisplayActivity extends Activity
{
	//Toolbar handler
	final static int[] iaToolbarIcons={
		R.drawable.ic_bookmark,		// 0
		R.drawable.ic_copy,			// 1
		R.drawable.ic_share,		// 2
		R.drawable.ic_find,			// 3
		R.drawable.ic_night			// 4
		};

	/**
	 * These three are static so they can be read outside this instance. goNote and onBackPressed
	 * set them just before a HyperLink is created, and loadState resets them to 0 and false.
	 */
	public static boolean isReturning=false;
	public static long gotoID=0;
	public static long comeFromID=0;
	/**
	 * Back stack of jumped-from notes. It stays null until the first goNote, and onCreate sets it
	 * to null again, so each new display starts with no history; onBackPressed finishes the
	 * activity when it is null or empty.
	 */
	public static ArrayList<BrowserHistory> alBrowserHistory=null;
	/**
	 * Both toggles are stored per network by saveState, under currentNetwork+ZOOM_MODE_KEY and
	 * currentNetwork+SHOW_BOTTOM_TOOLBAR_KEY, and loadState reads them back.
	 */
	static boolean isZoom=false;
	static boolean showBottomToolbar=false;
	/**
	 * Set by getAllHyperSubLinks from the "parentID" preference. The link with this ID becomes the
	 * root link instead of being listed with the other links.
	 */
	public static long superID;

	/**
	 * One back-stack entry. go is the note that was current when the jump happened, and come is
	 * the "parentID" preference at that moment; onBackPressed copies them into gotoID and
	 * comeFromID.
	 */
	public class BrowserHistory
	{
		long go;
		long come;

		public BrowserHistory(long go,long come) {
			super();
			this.go=go;
			this.come=come;
		}
	}

	/**
	 * Holds the bookmark IDs in the same order as the popup items, so the selected popup position
	 * indexes straight into it.
	 */
	ArrayList<Long> alBookmarks;

	/**
	 * A single digit that indexes linkName. displayNote resets it to "0", and getHyperSubLinks
	 * changes it only when it finds the super note among the links.
	 */
	String currentLinkType="0";
	String rootHyperLink="";
	/**
	 * Cleared after the first displayNote, so setAllowFileAccess(true) is applied once per
	 * instance.
	 */
	boolean allowSetFileAccess=true;

	/**
	 * These CSS fragments are prepended to every page in displayNote, and DEFAULT_MAINSTYLE also
	 * includes them.
	 */
	public static final String iconStyle="\n\nimg.icon {\nwidth: 50;\n}\n\ntable.icon {\n"
		+"text-align:center;\nwidth: 100%;\n}\n\ntable.icon tr {\nwidth:100%;\n}\n\n"
		+"table.icon td {\nwidth:50%;\n}";

	public static final String linkColor="a:link {\ncolor: #007FFF;\n}\n\na:visited {\n"
		+"color: #007FFF;\n}\n\n";

	public static final String titleStyle=".title {\nfont-size:120%;\nfont-weight: bold;\n}";

	/**
	 * Notes whose titles start with this prefix are internal (style sheets, sort, clipboard,
	 * bookmarks). displayNote ends the activity for any of them except the three style sheets
	 * accepted by isValidSystemFile.
	 */
	public static final String SYSTEMFILE="notelynx_";
	public static final String SYSTEMFILE_STYLE="notelynx_style_";
	public static final String SYSTEMFILE_MAINSTYLE="notelynx_style_main";
	public static final String SYSTEMFILE_NIGHTSTYLE="notelynx_style_night";
	public static final String SYSTEMFILE_DAYSTYLE="notelynx_style_day";

	/**
	 * Negative pseudo IDs for the style notes. When currentID equals one of them, getStyleSheet
	 * swaps in the real node ID of that style note and saves it.
	 */
	public static final long MAINSTYLE=-2;
	public static final long NIGHTSTYLE=-4;
	public static final long DAYSTYLE=-3;
	/**
	 * Used only when no note titled SYSTEMFILE_MAINSTYLE exists. getStyleSheet then creates that
	 * note from this text, so later edits to the note take effect instead of this default.
	 */
	public static final String DEFAULT_MAINSTYLE=
		"body {\n"
		+"font-family: \"Arial\";\n"
		+"font-size: 100%;\n"
		+"\n"
		+"margin-top: 10px;\n"
		+"margin-left: 10px;\n"
		+"margin-right: 10px;\n"
		+"margin-bottom: 10px;\n"
		+"}\n"
		+"\n"
		+"/* Alternate Fonts\n"
		+"Arial, Times, Courier, Monospace\n"
		+"*/\n"
		+"\n"
		+"h1, h2, h3, h4, h5, h6 {\n"
		+"display: inline;\n"
		+"}"
		+linkColor
		+titleStyle
		+iconStyle
		;

	public static final String DEFAULT_NIGHTSTYLE=
		"body\n"
		+"{\n"
		+"background-color: black;\n"
		+"color: white;\n"
		+"}\n\n"
		;

	public static final String DEFAULT_DAYSTYLE=
		"body\n"
		+"{\n"
		+"background-color: white;\n"
		+"color: black;\n"
		+"}\n\n"
		;

	public static final String ZOOM_MODE_KEY="zoomModeKey";
	public static final String SHOW_BOTTOM_TOOLBAR_KEY="showBtmTlBarKey";
	/**
	 * mainStyle and modeStyle are filled by setStyleSheets. modeStyle holds the day or night
	 * sheet, chosen by the "isNightMode" preference.
	 */
	String mainStyle;
	String modeStyle;
	public static long currentID;
	String currentNetwork;
	/**
	 * Gives the 1-based position of the current note among the parent's non-parent links. It is 0
	 * only when the parent has no such links, and displayNoteIndex then shows "1/1".
	 */
	int currentIndex;
	int numLinks;
	int numParentLinks;
	int numSubLinks;
	/**
	 * Read from the "parentID" preference; -1 means the note has no parent list to step through.
	 */
	long parentID;
	/**
	 * Parallel arrays holding the parent's link IDs and their type codes. "1" marks a parent link;
	 * "2" and "3" are the friend and child types used by getAllHyperSubLinks.
	 */
	String[] parentLinks;
	String[] parentLinkTypes;
	/**
	 * Computed by calcDisplay and passed to SearchDialog when it is first built.
	 */
	float titleSize;
	TextView tvTitle;
	WebView wvNote;
	boolean isNightMode;
	int selStart;

	/**
	 * Matches a tag only when '<' is followed by a character that is neither whitespace nor a
	 * digit, ending at the first '>'. "<b>" and "</li>" match, while "a < b" and "x<5>" do not.
	 * displayNote splits the note on this pattern, and extractHtml collects the matches, so the
	 * text pieces and the tags alternate.
	 */
	static final String htmlStr="<[^\\s\\d]+?.*?>";

	public static final String REPEAT_SORT_KEY="repeatSortKey";
	/**
	 * The full key is this prefix, then currentNetwork, "_" and currentID. For network "work" and
	 * note 12 it is "javaDataKeywork_12".
	 */
	public static final String JAVA_DATA_KEY="javaDataKey";//Prefixed with currentNetwork and currentID

	boolean wideDisplay;
	float displayWidth;
	float displayHeight;
	/**
	 * Lets only one double tap start the editor per loadState; loadState sets it back to false.
	 */
	boolean doneEdit=false;

	/**
	 * goNote posts this runnable to the handler, so the title index updates after the current
	 * message finishes.
	 */
	private final Handler myMessageHandler=new Handler();
	final Runnable updateTitleBarRunnable=new Runnable()
	{
		@Override
		public void run()
		{
			displayNoteIndex();
		}
	};

	SharedPreferences sharedPrefs = null;
	/**
	 * After each touch event that gdt handles, the touch listener in loadState reads the static
	 * GestureListener.direction to choose previous, next or edit.
	 */
	final GestureDetector gdt=new GestureDetector(new GestureListener());
	/**
	 * Indexed by link type digit: 0 root, 1 parent, 2 friend, 3 child. Each name is both a ul
	 * class and a selector in the style1 rules of displayNote.
	 */
	public static String[] linkName={"nl_root","nl_parent","nl_friend","nl_child"};

	class OnBookmarksPopupListener implements Popup_menu.ReadyListener
	{
		@Override
		public void ready(int selecteditem)
		{
			try
			{
				// The popup position maps to alBookmarks, which doBookmark filled in the same
				// order as the popup labels.
				long selectedID=alBookmarks.get(selecteditem);
				goNote(selectedID);
			}
			catch(Exception err)
			{
				handleException(err);
			}
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display);
		// Starts the repeat-sort set as a single space, so every entry in it can be found as " id
		// ".
		resetRepeatSort();

		alBrowserHistory=null;

		// The ad view is shown and loaded only when MainActivity.isAdSupported; otherwise it takes
		// no layout space.
		AdView adViewNote=(AdView)findViewById(R.id.adViewNote);
		if(MainActivity.isAdSupported)
		{
			adViewNote.loadAd(new AdRequest.Builder().build());
			adViewNote.setVisibility(View.VISIBLE);
		}
		else adViewNote.setVisibility(View.GONE);
    }

	@Override
	protected void onResume()
	{
		super.onResume();

		// All views, listeners and the page are rebuilt from preferences on each resume.
		loadState();//Retrieve state
	}

	@Override
	public void onBackPressed()
	{
		if(alBrowserHistory!=null)
		{
			int len=alBrowserHistory.size();

			if(len>0)
			{
				// Pops the newest entry and restores its go and come IDs before HyperLink.setNote
				// is called with the go ID. A false result from setNote ends the activity through
				// handleException.
				BrowserHistory historyEntry=alBrowserHistory.remove(len-1);
					gotoID=historyEntry.go;
					comeFromID=historyEntry.come;
					isReturning=true;
				tvTitle=(TextView)this.findViewById(R.id.label);
				try
				{
					HyperLink hl=new HyperLink(this.getApplicationContext(),sharedPrefs,currentNetwork);
					boolean isVisited=hl.setNote(gotoID);

					if(!isVisited) handleException();
				}
				catch(Exception err)
				{
					handleException(err);
				}
				// currentNetwork and currentID are read back from preferences after setNote, so
				// the page shows whatever those keys hold once setNote has run.
				currentNetwork=sharedPrefs.getString("currentNetwork",null);
				currentID=sharedPrefs.getLong("currentID",-1);
				setCurrentIndex();
				displayNoteIndex();
				displayNote();
			}
			else finish();
		}
		else finish();
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// loadState runs first so that currentID is the note that was just edited before the
		// checks below use it.
		loadState();//Get currentID etc

		if(requestCode==MainActivity.EDIT_ACTIVITY)
		{
			// ID 1 is the note that doBookmark labels "(Home)". When it is edited, its title and
			// text are copied into the networkList entry.
			if(currentID==1)updateNetworkList();
			addToRepeatSort();
		}
		super.onActivityResult(requestCode,resultCode,data);
	}

	public void onClickMyIcon(View view)
	{
	   finish();
   	}

	public void onClickMyDisplayEdit(View view)
	{
		doEdit();
	}

	public void onClickMyDisplayPrevious(View view)
	{
		doPreviousNote();
	}

	public void onClickMyDisplayNext(View view)
	{
		doNextNote();
	}

	void doToolbar(int selpos)
	{
		try
		{
			// The switch uses the drawable id rather than the position, so reordering
			// iaToolbarIcons keeps each action with its icon.
			switch(iaToolbarIcons[selpos])
			{

				case R.drawable.ic_bookmark:
					doBookmark();
					break;
				case R.drawable.ic_copy:
					doCopy();
					break;
				case R.drawable.ic_find:
					doFind();
					break;
				case R.drawable.ic_night:
					doNight();
					break;
				case R.drawable.ic_share:
					doShare();
					break;
			}
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	public void onClickMyMenu(View view)
	{
		mainMenu();
	}

	/**
	 * The order must match the comma-separated items in mainMenu, because the selected index is
	 * turned into a constant with values()[selecteditem].
	 */
	enum menuOption
	{
		HELP,
		ZOOM,
		TEXT_SIZE,
		BTM_TOOLBAR,
		HOIST;
	}

	//Returns webkit mime type eg "application/pdf"
	public static String getMimeType(String url)
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if(extension!=null)
		{
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return null;
	}

	//Popup_menu
	void mainMenu()
	{
	   try
	   {
		   String zoomMode=" [OFF]";
		   if(isZoom)zoomMode=" [ON]";

		   String toolbarMode=" [OFF]";
		   if(showBottomToolbar)toolbarMode=" [ON]";
		   String toolbar="Bottom Toolbar"+toolbarMode;
		   String zoom="Pinch to Zoom"+zoomMode;
		   sharedPrefs=getSharedPreferences("MyPrefsFile",MODE_PRIVATE);
		   // A stored factor of 1.25 gives the label "Text Size [125%]".
		   String textSize="Text Size ["
		   +(int)(100*sharedPrefs.getFloat("noteTextSize",1))+"%]";

		   // The labels are joined with commas and then split again, so no label may contain a
		   // comma.
		   String items="Help,"+zoom+","+textSize+","+toolbar+",Hoist & Exit";

		   Popup_menu.ReadyListener rdl=new Popup_menu.ReadyListener()
		   {
				@Override
				public void ready(int selecteditem)
				{
					try
					{
						menuOption selectedOption=menuOption.values()[selecteditem];
						switch(selectedOption)
						{
							case HELP:
								showMessage("Help",
									"Toolbar scrolls on smaller screens"
									+",To see toolbar icon name: long tap icon"
									+",Swipe left and right to scroll through a list"
									+",Double tap to edit"
									);
								break;

							case ZOOM:
								isZoom=!isZoom;
								// setContentView inflates the layout again, so the ad view must be
								// found and loaded again.
								setContentView(R.layout.display);

								AdView adViewNote=(AdView)findViewById(R.id.adViewNote);
								if(MainActivity.isAdSupported)
								{
									adViewNote.loadAd(new AdRequest.Builder().build());
									adViewNote.setVisibility(View.VISIBLE);
								}
								else adViewNote.setVisibility(View.GONE);

								// saveState must come first, because loadState reads isZoom back
								// from preferences and applies it to the new WebView; in the other
								// order the old value would return.
								saveState();
								loadState();
								break;

							case TEXT_SIZE:
								textSizeDialog(DisplayActivity.this);
								break;

							case BTM_TOOLBAR:
								// The same save-then-load order keeps the new toolbar state,
								// because loadState reads showBottomToolbar from preferences.
								showBottomToolbar=!showBottomToolbar;
								setBottomToolBar();
								saveState();
								loadState();
								break;

							case HOIST:
								doHoist();
								break;
						}
					}
					catch(Exception err)
					{
						handleException(err);
					}
				}
		   };

		   // Only the popup's colours depend on this flag; the page itself follows the isNightMode
		   // field that loadState sets.
		   boolean isNightMode=sharedPrefs.getBoolean("isNightMode",false);

		   calcDisplay();
		   Popup_menu menu=new Popup_menu(this,items.split(","),rdl,isNightMode,"Menu",wideDisplay);
		   menu.show();
	   }
	   catch(Exception err)
	   {
		   handleException(err);
	   }
	}

	/**
	 * Shows the current factor as a percentage and clamps the input to 33..200 before storing it
	 * as a factor. "250" is stored as 2.0 and "20" as 0.33. loadState then sets the default font
	 * size to 17 times the factor, for example 34 for 2.0.
	 */
	void textSizeDialog(Context context)
	{
		sharedPrefs=getSharedPreferences("MyPrefsFile",MODE_PRIVATE);
		String oldSize=""
					   +(int)(100*sharedPrefs.getFloat("noteTextSize",1));

		new SettingsDialog(context,oldSize,
						   "Zoom 33 - 200, Default 100 % ","",true,msg->
		{
			try
			{
				int newSize=Integer.parseInt(msg);
				if(newSize<33)newSize=33;
				if(newSize>200)newSize=200;
				SharedPreferences.Editor editor=sharedPrefs.edit();
				editor.putFloat("noteTextSize",(float)newSize/100);
				editor.commit();
				loadState();
			}
			catch(NumberFormatException err){}//Not a number: size unchanged
			catch(Exception err)
			{
				handleException(err);
			}
		});
	}

	/**
	 * Writes the stack trace, prefixed with the time from MainActivity.now(), to "errlogKey",
	 * replacing any earlier trace. It then raises the error flag and finishes.
	 */
	void handleException(Exception exception)
	{//Do not use for other exception messages (which do not relate to fault in app code)

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);
		String stackTrace = sw.toString();//Print to string

		String now=MainActivity.now();

		stackTrace = now+"\n"+stackTrace;//Prepend datetime

		sharedPrefs=getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor=sharedPrefs.edit();
		editor.putString("errlogKey",stackTrace);//Save error message
		editor.commit();

		handleException();
	}

	/**
	 * Uses the sharedPrefs field, so a preferences object must already be loaded. This class never
	 * clears "errorKey", so while it stays true each later loadState here finishes the activity
	 * again.
	 */
	void handleException()
	{
		SharedPreferences.Editor editor=sharedPrefs.edit();
		editor.putBoolean("errorKey",true);
		editor.commit();
		finish();
	}

	void showMessage(String title,String message)
	{
		try
		{
			Popup_menu.ReadyListener rdl=new Popup_menu.ReadyListener()
			{
				@Override
				public void ready(int selecteditem) {}
			};

			// Each comma-separated part of the message becomes its own popup line, and the
			// listener ignores taps.
			String[] items=message.split(",");

			boolean isNightMode=sharedPrefs.getBoolean("isNightMode",false);

			calcDisplay();
			Popup_menu menu=new Popup_menu(this,items,rdl,isNightMode,title,wideDisplay);
			menu.show();
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	void doHoist()
	{
		try
		{
			// Stores the current note ID in TreeViewActivity.hoistID, then closes this screen.
			TreeViewActivity.hoistID=currentID;
			finish();
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	void markChanged()
	{
		try
		{
			// Sets the "editedKey" flag to true.
			SharedPreferences.Editor editor=sharedPrefs.edit();
			editor.putBoolean("editedKey",true);
			editor.commit();
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	void doShare()
	{
		try
		{
			DbSQL dbNetSQL=openDb();
			dbNetSQL.findNode(currentID);
			String title=dbNetSQL.getTitle();
			String note=dbNetSQL.getNote();
			// The token swap here uses the reverse argument order from the call in getStyleSheet
			// that writes a new style note.
			note=EditActivity.replaceTokens(note,EditActivity.htmlTags,EditActivity.textTokens);

			closeDb(dbNetSQL);
			// The database is closed before the text is stripped; the title becomes the subject
			// and the plain note becomes the body.
			note=html2text(note);

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");

			sharingIntent.putExtra(Intent.EXTRA_SUBJECT,title);

			String shareBody=note;
			sharingIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
			startActivity(sharingIntent);
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	void doCopy()
	{
		try
		{
			DbSQL dbNetSQL=openDb();
			dbNetSQL.findNode(currentID);
			String title=dbNetSQL.getTitle();
			String note=dbNetSQL.getNote();
			note=EditActivity.replaceTokens(note,EditActivity.htmlTags,EditActivity.textTokens);

			closeDb(dbNetSQL);
			note=html2text(note);

			android.text.ClipboardManager clipboard =(android.text.ClipboardManager)getSystemService(
				Context.CLIPBOARD_SERVICE);
			// The system clipboard gets the title, a blank line and the plain note, and the note
			// ID is also added to the app's own clipboard note.
			clipboard.setText(title+"\n\n"+note);

			addToMyClipboard(currentID);
			Toast.makeText(this, "Copied to Clipboard", Toast.LENGTH_SHORT).show();
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	/**
	 * Removes "<li>", then every tag matched like htmlStr together with the spaces after it, then
	 * the comment markers, keeping the comment text. For example, "<b>Hi</b> there" becomes
	 * "Hithere".
	 */
	String html2text(String html)
	{
		html=html.replace("<li>","");
		html=html.replaceAll("<[^\\s\\d]+?.*?> *","");
		html=html.replace("<!--","");
		html=html.replace("-->","");
		return html;
	}

	void resetRepeatSort()
	{
		sharedPrefs=getSharedPreferences("MyPrefsFile",MODE_PRIVATE);
		SharedPreferences.Editor editor=sharedPrefs.edit();
		editor.putString(REPEAT_SORT_KEY," ");
		editor.commit();
	}

	void addToRepeatSort()
	{
		SharedPreferences.Editor editor = sharedPrefs.edit();
		String repeats=sharedPrefs.getString(REPEAT_SORT_KEY," ");
		// Entries are space-delimited on both sides. Starting from " ", adding 5 gives " 5 ", and
		// adding 12 gives " 5 12 "; adding 5 again changes nothing.
		if(!repeats.contains(" "+currentID+" "))
		{
			repeats=repeats+currentID+" ";
			editor.putString(REPEAT_SORT_KEY,repeats);
			editor.commit();
		}
	}

	public void doEdit()
	{
		try
		{
			SharedPreferences.Editor editor=getSharedPreferences("MyPrefsFile",MODE_PRIVATE).edit();
			// The WebView scroll offset is stored as both the selection start and the selection
			// end, together with the current and parent IDs. onActivityResult handles the
			// EDIT_ACTIVITY result.
			int scrollY=wvNote.getScrollY();
			editor.putInt("keyEditSelStart",scrollY);
			editor.putInt("keyEditSelEnd",scrollY);
			editor.putLong("currentID",currentID);
			editor.putLong("parentIDkey",parentID);
			editor.commit();

			Intent intEdit=new Intent(DisplayActivity.this,EditActivity.class);
			startActivityForResult(intEdit,MainActivity.EDIT_ACTIVITY);
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	public void doNight()
	{
		try
		{
			// A local preferences object shadows the field here. loadState then applies the
			// flipped flag to the colours, icons and mode style sheet.
			SharedPreferences sharedPrefs=getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			isNightMode=sharedPrefs.getBoolean("isNightMode",false);
			SharedPreferences.Editor editor=sharedPrefs.edit();
			editor.putBoolean("isNightMode",!isNightMode);
			editor.commit();
			loadState();
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	public void dialogOK(String title,String message,final Runnable method)
	{
		try
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder
				.setMessage(message)
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {}
				})
				.setNegativeButton("Cancel",new DialogInterface.OnClickListener()
				{public void onClick(DialogInterface dialog,int id){}})
				.setPositiveButton("OK",new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int id)
					{
						// Only OK runs the supplied action, and a null action is skipped; Cancel
						// and the back key just close the dialog.
						if(method!=null)method.run();
					}
				})
				.setTitle(title);

			AlertDialog alert=builder.create();
			alert.show();
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	void updateNetworkList()
	{
		try
		{
			DbSQL dbNetCS=openDb();
			dbNetCS.findNode(currentID);

			String title=dbNetCS.getTitle();
			if(title.startsWith(SYSTEMFILE))handleException();

			String note=dbNetCS.getNote();

			closeDb(dbNetCS);

			// A "mainCurrentID" below 1 means there is no entry to update. Otherwise the entry in
			// the "networkList" database gets this note's title and text, while its links and link
			// types are read and written back unchanged.
			long mainCurrentID=sharedPrefs.getLong("mainCurrentID",-1);
			if(mainCurrentID<1)return;
			dbNetCS=openDb("networkList");

			dbNetCS.findNode(mainCurrentID);

			String links=dbNetCS.getLinksStr();
			String linkTypes=dbNetCS.getLinkTypesStr();

			dbNetCS.updateNode(mainCurrentID,title,note,links,linkTypes);

			closeDb(dbNetCS);
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	void setStyleSheets()
	{//Load persistent stylesheets (main, day and night)
		try
		{
			mainStyle=getStyleSheet(MAINSTYLE,SYSTEMFILE_MAINSTYLE,DEFAULT_MAINSTYLE);
			boolean isIcons=mainStyle.contains("img.icon");
			// A main sheet without an img.icon rule gets a 35% width rule first, so any img.icon
			// rule in the sheet itself still overrides it.
			if(!isIcons)mainStyle="img.icon {\nwidth: 35%;\n}\n\n"+mainStyle;

			String sheetDay=getStyleSheet(DAYSTYLE,SYSTEMFILE_DAYSTYLE,DEFAULT_DAYSTYLE);
			String sheetNight=getStyleSheet(NIGHTSTYLE,SYSTEMFILE_NIGHTSTYLE,DEFAULT_NIGHTSTYLE);
			modeStyle=sharedPrefs.getBoolean("isNightMode",false)?sheetNight:sheetDay;
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	/**
	 * Scans every node until one has the title systemFile, or until the last node. If none is
	 * found, it returns defaultSheet and creates the node from it with tokens converted for
	 * storage. When currentID holds this sheet's pseudo ID, it is swapped for the real node ID and
	 * saved.
	 */
	String getStyleSheet(long nodeNum,String systemFile,String defaultSheet)
	{
		long styleID=-1;
		DbSQL dbNetStyleSQL=null;
		String style=null;
		try
		{
			dbNetStyleSQL=openDb();
			dbNetStyleSQL.findAll();

			String sheetTitle;
			do
			{
				sheetTitle=dbNetStyleSQL.getTitle();
				if(sheetTitle.equals(systemFile))
				{
					style=EditActivity.replaceTokens(dbNetStyleSQL.getNote(),EditActivity.htmlTags,
													 EditActivity.textTokens);
					styleID=dbNetStyleSQL.getID();
					break;
				}
				boolean isLast=dbNetStyleSQL.isLast();
				if(isLast)break;
				dbNetStyleSQL.next();
			}
			while(true);

			if(style==null)
			{
				style=defaultSheet;
				styleID=dbNetStyleSQL.createNode(systemFile,
												 EditActivity.replaceTokens(style,EditActivity.textTokens,
																			EditActivity.htmlTags),"","");
			}

			if(currentID==nodeNum)
			{
				currentID=styleID;
				SharedPreferences.Editor editor=sharedPrefs.edit();
				editor.putLong("currentID",currentID);
				editor.commit();
			}

			closeDb(dbNetStyleSQL);

			return style;
		}
		catch(Exception err)
		{
			handleException(err);
			return style;
		}
	}

	void saveCurrentID(long ID)
	{
		try
		{
			SharedPreferences.Editor editor;
			sharedPrefs=getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			editor=sharedPrefs.edit();
			currentID=ID;
			editor.putLong("currentID",currentID);
			editor.commit();
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	/**
	 * A string that is not a number reaches handleException and ends the activity.
	 */
	void saveCurrentID(String IDsr)
	{
		try
		{
			saveCurrentID(Long.parseLong(IDsr));
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	public static String removeBulletBreakTags(String note)
	{
		// Drops a <br> and the whitespace around it that follow a list tag. For example,
		// "</li>\n<br> <li>" becomes "</li><li>".
		note=note.replaceAll("</li>\\s*<br>\\s*","</li>");
		note=note.replaceAll("<ul>\\s*<br>\\s*","<ul>");
		note=note.replaceAll("</ul>\\s*<br>\\s*","</ul>");
		note=note.replaceAll("<ol>\\s*<br>\\s*","<ol>");
		note=note.replaceAll("</ol>\\s*<br>\\s*","</ol>");
		return note;
	}

	public static String removeTableBreakTags(String note)
	{
		// Drops the <br> right after a table opening tag that carries a quoted attribute, and
		// after "</table>" and "<tr>". For example, <table class="icon"><br> keeps only the table
		// tag.
		note=note.replaceAll("(<table.*\".*\">)(<br>)","$1");
		note=note.replaceAll("</table><br>","</table>");
		note=note.replaceAll("<tr><br>","<tr>");
		return note;
	}

	/**
	 * links and linkTypes are parallel arrays. Each link of the requested type becomes an "<li>"
	 * hyperlink, except the one equal to superID, which is stored in rootHyperLink and sets
	 * currentLinkType. A negative superID never matches.
	 */
	String getHyperSubLinks(String findLinkType,String[] links,String[] linkTypes,long superID)
	throws Exception
	{
		String linkTitle;
		String retSt="";
		int ifeTypes=-1;

		DbSQL dbNetGHSL=openDb();

		for(String eType:linkTypes)
		{
			ifeTypes++;

			if(eType.equals(findLinkType))
			{
				dbNetGHSL.findNode(links[ifeTypes]);
				linkTitle=dbNetGHSL.getTitle();

				if(superID>=0&&links[ifeTypes].equals(""+superID))
				{//Add link to root
					rootHyperLink=EditActivity.makeHyperLink(links[ifeTypes],linkTitle,true);
					currentLinkType=EditActivity.getLinkTypeCompliment(findLinkType);
				}
				else
				{
					retSt+="<li>"+EditActivity.makeHyperLink(links[ifeTypes],linkTitle,true);
				}
			}
		}
		closeDb(dbNetGHSL);

		return retSt;
	}

	String getAllHyperSubLinks(String[] links,String[] linkTypes) throws Exception
	{//Links hierarchy: parent, friend, then child links
		final String parentLinkType="1";
		final String childLinkType="3";
		final String friendLinkType="2";

		// The static superID is set here and then shared by all three calls below.
		superID=sharedPrefs.getLong("parentID",0);//ie super

		// The lists are built in a fixed order: parent, then friend, then child. Each list is
		// wrapped only when it is non-empty.
		String parentSubLinks=getHyperSubLinks(parentLinkType,links,linkTypes,superID);
		int sublen=parentSubLinks.length();

		String subLinks="";
		if(sublen>0)subLinks+=bulletList("nl_parent",parentSubLinks);

		String friendSubLinks=getHyperSubLinks(friendLinkType,links,linkTypes,superID);
		sublen=friendSubLinks.length();
		if(sublen>0)subLinks+=bulletList("nl_friend",friendSubLinks);

		String childSubLinks=getHyperSubLinks(childLinkType,links,linkTypes,superID);
		sublen=childSubLinks.length();
		if(sublen>0)subLinks+=bulletList("nl_child",childSubLinks);

		return subLinks;
	}

	public static String bulletList(String linkClass,String linkItem)
	{
		// For example, bulletList("nl_child","<li>a") returns <ul class="nl_child"><li>a</ul>.
		return "<ul class=\""+linkClass+"\">"+linkItem+"</ul>";
	}

	public static boolean isValidSystemFile(String title)
	{//Style sheet files are the system files that may be displayed
		boolean valid=title.equals(SYSTEMFILE_DAYSTYLE);
		if(valid)return valid;
		valid=title.equals(SYSTEMFILE_MAINSTYLE);
		if(valid)return valid;
		valid=title.equals(SYSTEMFILE_NIGHTSTYLE);
		return valid;
	}

	void displayNote()
	{
		try
		{
			DbSQL dbNetDNSQL=openDb();
			dbNetDNSQL.findNode(currentID);
			String title=dbNetDNSQL.getTitle();
			String note=dbNetDNSQL.getNote();
			String[] links=dbNetDNSQL.getLinks();
			String[] linkTypes=dbNetDNSQL.getLinkTypes();
			closeDb(dbNetDNSQL);

			// Internal notes end the activity unless they are one of the three displayable style
			// sheets.
			if(title.startsWith(SYSTEMFILE)&&!isValidSystemFile(title))handleException();

			if(note.contains("<li>"))
			{//Remove breaks in bullet lists
				note=removeBulletBreakTags(note);
			}

			if(note.contains("<td>"))
			{
				note=removeTableBreakTags(note);
			}

			currentLinkType="0";
			// "root" is only a placeholder; it is used only when getHyperSubLinks sets
			// currentLinkType above 0, and that also replaces rootHyperLink.
			rootHyperLink="root";
			String links1="";
			String style1="";
			int nLinks=links.length;
			if(nLinks>0)
			{
				style1="ul.nl_child {list-style-image:url('nl_images/ic_down_arrow.png');}"
					+" ul.nl_friend {list-style-image:url('nl_images/ic_right_arrow.png');}"
					+" ul.nl_parent {list-style-image:url('nl_images/ic_up_arrow.png');}"
					+" ul.nl_root {list-style-image:url('nl_images/ic_circle.png');} ";

				links1=getAllHyperSubLinks(links,linkTypes);
				// When currentLinkType stays "0", the current note heads an nl_root list of its
				// links. Otherwise that list takes the class linkName[currentLinkType] and is
				// nested under an nl_root list headed by rootHyperLink.
				int currentLinkTypeInt=Integer.parseInt(currentLinkType);
				links1=bulletList(linkName[currentLinkTypeInt],"<li>"+EditActivity.makeHyperLink(currentID+"",title,true)
										  +"<br>"+links1);
				if(currentLinkTypeInt>0)
				links1=bulletList("nl_root","<li>"+rootHyperLink+"<br>"+links1);
			}

			if(TreeViewActivity.isFoundNote)
			{//Highlight search result
				TreeViewActivity.isFoundNote=false;
				String searchString=TreeViewActivity.searchString;
				boolean wholeWords=TreeViewActivity.wholeWords;
				// The search text is used as a regex. "cat" with whole words and no case match
				// becomes "(?i)\bcat\b", and $0 wraps each match in a highlight span.
				if(wholeWords)searchString="\\b"+searchString+"\\b";
				boolean caseSensitive=TreeViewActivity.caseSensitive;
				if(!caseSensitive)searchString="(?i)"+searchString;
				String highlight;
				if(isNightMode) highlight="#FF9900";
				else highlight="#FFFF00";

				Pattern pattern=Pattern.compile(searchString);
				if(TreeViewActivity.searchTitle)
				{//Highlight found searchString in title
					Matcher matcher=pattern.matcher(title);
					boolean matchFound=matcher.find();
					if(matchFound)
					{
						String matchStr="<span style=\"background-color:"+highlight+"\">$0</span>";
						title=matcher.replaceAll(matchStr);
					}
				}

				if(TreeViewActivity.searchNote&&note.length()>0)
				{//Highlight found searchString in note text outside html tags
					// The leading and trailing spaces give split a text piece before the first tag
					// and after the last one. Without the trailing one, split would drop a final
					// empty piece and mergeArrays would lose the last tag. " a<b>c</b> " splits
					// into [" a","c"," "] with tags ["<b>","</b>"].
					note=" "+note+" ";
					String[] textArr=note.split(htmlStr);
					ArrayList<String> htmlTagsArr=extractHtml(note);
					int len=textArr.length;
					Matcher matcher2;
					boolean matchFound2;
					String matchStr2;
					for(int ife=0;ife<len;ife++)
					{
						matcher2=pattern.matcher(textArr[ife]);
						matchFound2=matcher2.find();
						if(matchFound2)
						{
							matchStr2="<span style=\"background-color:"+highlight+"\">$0"
							+"</span>";
							textArr[ife]=matcher2.replaceAll(matchStr2);
						}
					}

					note=mergeArrays(textArr,htmlTagsArr);
				}
			}

			// Later CSS rules override earlier ones of equal weight, so the user's main sheet
			// overrides the built-in fragments and the mode sheet overrides both. Page script can
			// call goto, run, doc and www, which forward to WebAppInterface.
			String htmlString=
				"<html> <head> "
				+"<style type=\"text/css\"> "
				+linkColor
				+titleStyle
				+iconStyle
				+mainStyle+" "+modeStyle+style1
				+" </style> "
				+"<script> "
				+"function goto(n) { "
				+"Android.gotoNote(n); "
				+"} "
				+"function run(s) { "
				+"Android.openApp(s); "
				+"} "
				+"function doc(s) { "
				+"Android.openDoc(s); "
				+"} "
				+"function www(s) { "
				+"Android.openWeb(s); "
				+"}"
				+"</script> "
				+"</head> "

				+"<body font-size: 1%> "
				+"<span class=\"title\">"
				+title
				+"</span>"
				+"<hr>"
				+note
				+"<hr>"
				+"<div style=\"margin-right: 15px;\">"
				+links1
				+"</div>"
				+"</body> </html>";

			if(allowSetFileAccess)
			{
				wvNote.getSettings().setAllowFileAccess(true);
				allowSetFileAccess=false;
			}

			final String htmlStringFinal=htmlString;
			// The page is loaded through the WebView's queue. Its base is the app's external files
			// folder, so relative URLs such as nl_images/ic_down_arrow.png resolve to files there.
			wvNote.post(new Runnable()
			{
				@Override
				public void run()
				{
					String basePath="file://"+getExternalFilesDir(null).toString()+"/";
					wvNote.loadDataWithBaseURL(basePath,htmlStringFinal,"text/html","utf-8","");
				}
			});
		}//try
		catch(Exception err)
		{
			handleException(err);
		}
	}

	/**
	 * Registered under the name "Android" in loadState and called from page script. Only gotoNote
	 * moves its work to the UI thread; the other methods run directly on the thread that calls
	 * them.
	 */
	public class WebAppInterface
	{
		Context mContext;

		WebAppInterface(Context c)
		{
			mContext=c;
		}

		@JavascriptInterface
		public void saveJS(String javascript)
		{
			saveJavascript(javascript);
		}

		@JavascriptInterface
		public void gotoNote(String ID)
		{//Called on the bridge thread: the note changes on the UI thread
			// A non-numeric ID throws NumberFormatException before any navigation happens.
			final long selectedID=Long.parseLong(ID);
			runOnUiThread(()->goNote(selectedID));
		}

		@JavascriptInterface
		public void openApp(String App)
		{
			runApp(App);
		}

		@JavascriptInterface
		public void openDoc(String Doc)
		{
			viewDoc(Doc);
		}

		@JavascriptInterface
		public void openWeb(String Web)
		{
			openWww(Web);
		}
	}

	void saveJavascript(String javascript)
	{
		sharedPrefs=getSharedPreferences("MyPrefsFile",MODE_PRIVATE);
		SharedPreferences.Editor editor=sharedPrefs.edit();

		// The string is stored under JAVA_DATA_KEY plus the network and note ID, one value per
		// note.
		editor.putString(JAVA_DATA_KEY+currentNetwork+"_"+currentID,javascript);
		editor.commit();
	}

	ArrayList<String> extractHtml(String str)
	{
	   // Uses the same pattern as htmlStr, so the tags come back in document order and line up
	   // with the pieces from note.split(htmlStr).
	   Pattern regex = Pattern.compile("(<[^\\s\\d]+?.*?>)");
	   Matcher m = regex.matcher(str);
	   ArrayList<String> htmlTags=new ArrayList<String>();

	   while(m.find())
	   htmlTags.add(m.group(1));

	   return htmlTags;
	}

	String mergeArrays(String[] textArr,ArrayList<String> htmlTags)
	{
	   String ret="";

	   // Joins the pieces as text[0], tag[0], text[1], tag[1] and so on. Tags past the last text
	   // piece are dropped.
	   for(int ife=0;ife<textArr.length;ife++)
	   {
		  ret+=textArr[ife];
		  if(ife<htmlTags.size())ret+=htmlTags.get(ife);
	   }
	   return ret;
	}

	/**
	 * Example: parentLinks ["7","3","9","4"] with types ["1","3","3","2"] and currentID 9. Link 7
	 * is skipped as a parent link, 3 counts as 1 and 9 counts as 2, so the result is 2. A note
	 * that is not found returns the total count of non-parent links, here 3.
	 */
	int getCurrentIndex()
	{//1-based position of currentID among the parent's non-parent links
		setParentLinks();
		setNumLinks();
		setNumParentLinks();
		setNumSubLinks();

		int ifeSubLink=0;
		int ifeAllLinks=0;
		String dbStrID=""+currentID;

		String lnk;

		while(ifeAllLinks<numLinks)
		{
			if(!parentLinkTypes[ifeAllLinks].equals("1"))
			{
				ifeSubLink++;
				lnk=parentLinks[ifeAllLinks];
				if(dbStrID.equals(lnk))return ifeSubLink;
			}
			ifeAllLinks++;
		}
		return ifeSubLink;
	}

	void setCurrentIndex()
	{
		currentIndex=getCurrentIndex();
	}

	void setParentLinks()
	{
		try
		{
			parentID=sharedPrefs.getLong("parentID",0);
			// With no parent, the list holds only the current note as a child link, so numSubLinks
			// is 1 and stepping shows "List of One".
			if(parentID==-1)
			{
				parentLinks=new String[1];
				parentLinks[0]=""+currentID;

				parentLinkTypes=new String[1];
				parentLinkTypes[0]="3";
				return;
			}
			DbSQL dbNetSPL=openDb();
			dbNetSPL.findNode(parentID);
			String[] parentLinks2=dbNetSPL.getLinks();
			String[] parentLinkTypes2=dbNetSPL.getLinkTypes();
			closeDb(dbNetSPL);

			parentLinks=parentLinks2;
			parentLinkTypes=parentLinkTypes2;
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	void setNumLinks()
	{
		numLinks=parentLinks.length;
	}

	void setNumParentLinks()
	{
		numParentLinks=0;
		for(String cType:parentLinkTypes)if(cType.equals("1"))numParentLinks++;
	}

	void setNumSubLinks()
	{
		numSubLinks=numLinks-numParentLinks;
	}

	/**
	 * Returns (sort on, ascending), looked up in the sort node for parentID 12. Links " 5 12 "
	 * give (true,true) and " -12 " give (true,false). Link types containing " 12 " give (false,
	 * global ascending). Otherwise the result is (note equals "ON", global ascending).
	 */
	final Pair testCombinedSortMode(long parentID)
	{
		try
		{
			long sortID=getOrCreateSortNodeId();

			DbSQL dbNetTSID=openDb();
			dbNetTSID.findNode(sortID);
			String note=dbNetTSID.getNote();
			String links=dbNetTSID.getLinksStr();
			String linkTypes=dbNetTSID.getLinkTypesStr();

			dbNetTSID.findNode(currentID);

			closeDb(dbNetTSID);

			if(links.contains(" "+parentID+" "))return new Pair(true,true);
			if(links.contains(" "+(-parentID)+" "))return new Pair(true,false);

			boolean sortAsc;
			if(linkTypes.contains(" "+parentID+" "))
			{
				sortAsc=TreeViewActivity.sortAscending;
				return new Pair(false,sortAsc);
			}

			boolean sortOn=note.equals("ON");
			sortAsc=TreeViewActivity.sortAscending;
			return new Pair(sortOn,sortAsc);
		}
		catch(Exception err)
		{
			handleException(err);
			return new Pair(false,false);
		}
	}

	long getOrCreateSortNodeId()
	{
		long sortID=-1;
		try
		{
			DbSQL dbNetGOCSNI=openDb();
			dbNetGOCSNI.findAll();

			String sortTitle;
			do
			{
				sortTitle=dbNetGOCSNI.getTitle();
				if(sortTitle.equals("notelynx_sort"))
				{
					sortID=dbNetGOCSNI.getID();
					break;
				}
				boolean isLast=dbNetGOCSNI.isLast();
				if(isLast){sortID=-1;break;}
				dbNetGOCSNI.next();
			}
			while(true);

			if(sortID==-1)
			{
				// The new node's links and link types are a single space, so the " id " lookups in
				// testCombinedSortMode find nothing until entries are added.
				sortID=dbNetGOCSNI.createNode(
					"notelynx_sort",""," "," ");
			}

			closeDb(dbNetGOCSNI);
			return sortID;
		}
		catch(Exception err)
		{
			handleException(err);
		}
		return sortID;
	}

	void doNextNote()
	{
		nextNote();
		displayNoteIndex();
		displayNote();
	}

	void doPreviousNote()
	{
		previousNote();
		displayNoteIndex();
		displayNote();
	}

	void nextNote()
	{
		try
		{
			long parentID=this.parentID;
			if(parentID==-1||numSubLinks==1)
			{
				Toast.makeText(this,"List of One",Toast.LENGTH_SHORT).show();
				return;
			}
			// Wraps around: with 3 sub-links, index 3 goes back to 1, while previousNote moves
			// from 1 to 3.
			if(currentIndex<numSubLinks)currentIndex++;
			else currentIndex=1;

			// When the second value is true, the index is shifted past the parent links. With one
			// parent link and currentIndex 2, the array index is 2 instead of 1.
			boolean isReverse=(Boolean)testCombinedSortMode(parentID).second;

			if(isReverse)
			{
				saveCurrentID(parentLinks[currentIndex-1+numParentLinks]);
			}
			else
			{
				saveCurrentID(parentLinks[currentIndex-1]);
			}
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	void previousNote()
	{
		try
		{
			long parentID=this.parentID;
			if(parentID==-1||numSubLinks==1)
			{
				Toast.makeText(this,"List of One",Toast.LENGTH_SHORT).show();
				return;
			}
			if(currentIndex>1)currentIndex--;
			else currentIndex=numSubLinks;

			boolean isReverse=(Boolean)testCombinedSortMode(parentID).second;
			if(isReverse)
			{
				saveCurrentID(parentLinks[currentIndex-1+numParentLinks]);
			}
			else
			{
				saveCurrentID(parentLinks[currentIndex-1]);
			}
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	void displayNoteIndex()
	{
		try
		{
			String index="";
			// Shows the position as "current/total", for example "2/3".
			if(currentIndex==0)index="1/1";
			else index=currentIndex+"/"+numSubLinks;

			tvTitle.setText(index);
			tvTitle.setTextColor(Color.WHITE);
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}
	//Clipboards
	String[] strArrNodes=null;

	public void addToMyClipboard(long ID)//MY CLIPBOARD
	{
		try
		{
			boolean notPresent=true;
			long clipID=getOrCreateClipboardNodeId();
			DbSQL dbNetAMCL=openDb();
			dbNetAMCL.findNode(clipID);
			String items=dbNetAMCL.getLinksStr();
			// The links string is space-separated. "4 9 " with ID 12 becomes "4 9 12 ", and an ID
			// already present leaves it unchanged.
			strArrNodes=items.trim().split(" ");

			IfeNodes:
			for(String Node:strArrNodes)
			{
				if(Node.equals(""+ID))
				{
					notPresent=false;
					break IfeNodes;
				}
			}

			if(notPresent)
			{
				items=items+ID+" ";
				String clip="notelynx_clipboard";
				dbNetAMCL.updateNode(clipID,clip,"",items,"");
			}

			closeDb(dbNetAMCL);
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	void reportClipItems()
	{
		int cLen=getNumClipItems();
		String clipLenMsg=getClipLenMsg(cLen);
		Toast.makeText(getApplicationContext(),"Clipboard "+clipLenMsg,Toast.LENGTH_SHORT).show();
	}

	int getNumClipItems()
	{
		try
		{
			long clipID=getOrCreateClipboardNodeId();

			DbSQL dbNetGNCI=openDb();
			dbNetGNCI.findNode(clipID);
			String items=dbNetGNCI.getLinksStr();
			closeDb(dbNetGNCI);

			// An empty links string counts as 0; otherwise the count is the number of
			// space-separated tokens.
			if(items.length()==0)return 0;
			strArrNodes=items.trim().split(" ");
			int len=strArrNodes.length;

			return len;
		}
		catch(Exception err)
		{
			handleException(err);
		}
		return 0;
	}

	String getClipLenMsg(int len)
	{
		String msg="";
		try
		{
			msg=len+" item";
			if(len!=1)msg+="s";
		}
		catch(Exception err)
		{
			handleException(err);
		}
		return msg;
	}

	void setClipboard(String items)
	{
		try
		{
			long clipID=getOrCreateClipboardNodeId();

			DbSQL dbNetSC=openDb();
			int len=items.length();
			// A trailing space is added, so "4 9" is stored as "4 9 " and a later append in
			// addToMyClipboard stays separated.
			if(len>0&&!items.endsWith(" "))items=items+" ";
			dbNetSC.updateNode(clipID,"notelynx_clipboard","",items,"");
			closeDb(dbNetSC);
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	long getOrCreateClipboardNodeId()
	{
		long clipID=-1;
		try
		{
			clipID=getClipboardNodeId();

			if(clipID==-1)
			{
				DbSQL dbNetSC=openDb();
				clipID=dbNetSC.createNode("notelynx_clipboard","","","");
				closeDb(dbNetSC);
			}
		}
		catch(Exception err)
		{
			handleException(err);
		}
		return clipID;
	}

	/**
	 * Returns -1 when no node has the title "notelynx_clipboard"; getOrCreateClipboardNodeId then
	 * creates one.
	 */
	long getClipboardNodeId()
	{
		long clipID=-1;
		try
		{
			DbSQL dbNetGCNI=openDb();
			dbNetGCNI.findAll();

			String clipTitle;
			do
			{
				clipTitle=dbNetGCNI.getTitle();
				if(clipTitle.equals("notelynx_clipboard"))
				{
					clipID=dbNetGCNI.getID();
					break;
				}
				boolean isLast=dbNetGCNI.isLast();
				if(isLast)break;
				dbNetGCNI.next();
			}
			while(true);

			closeDb(dbNetGCNI);

		}
		catch(Exception err)
		{
			handleException(err);
		}
		return clipID;
	}

	long getBookmarksNodeId()
	{
		long bookID=-1;
		try
		{
			DbSQL dbNetGBNI=openDb();

			dbNetGBNI.findAll();

			String bookTitle;
			do
			{
				bookTitle=dbNetGBNI.getTitle();
				if(bookTitle.equals("notelynx_bookmarks"))
				{
					bookID=dbNetGBNI.getID();
					break;
				}
				boolean isLast=dbNetGBNI.isLast();
				if(isLast)break;
				dbNetGBNI.next();
			}
			while(true);

			closeDb(dbNetGBNI);

		}
		catch(Exception err)
		{
			handleException(err);
		}
		// Returns -1 when no node has the title "notelynx_bookmarks".
		return bookID;
	}//getBookmarksNodeId()

	/**
	 * Makes sure ID 1 is present, adding it at the front when it is missing. "" becomes " 1 ", "5
	 * 8" becomes " 1 5 8 ", and "1 5" becomes " 1 5 ".
	 */
	String paddedBookmarks(String bookmarks)
	{
		String newBookmarks="";
		bookmarks=bookmarks.trim();

		int len=bookmarks.length();
		if(len==0)newBookmarks=" 1 ";//Create new with Home
		else
		{
			bookmarks=" "+bookmarks+" ";
			if(!bookmarks.contains(" 1 "))newBookmarks=" 1"+bookmarks;//Pad old with 1
			else newBookmarks=bookmarks;
		}

		return newBookmarks;
	}

	long getOrCreateBookmarksNodeId()
	{
		long bookID=-1;
		try
		{
			bookID=getBookmarksNodeId();

			if(bookID==-1)//Create from old currentNetwork+"bookmark" key
			{
				// The bookmark note is built from the preference currentNetwork+"bookmark", where
				// 'a' and 'c' become spaces. "a5c8a" becomes " 5 8 ", and paddedBookmarks turns
				// that into " 1 5 8 ". With no such preference, the note holds only " 1 ".
				String oldBookmarks=sharedPrefs.getString(currentNetwork+"bookmark",null);
				if(oldBookmarks==null)oldBookmarks=" 1 ";//HOME
				else
				{
					oldBookmarks=oldBookmarks.replace("a"," ");//old spacer
					oldBookmarks=oldBookmarks.replace("c"," ");//old spacer
					oldBookmarks=oldBookmarks.replace("  "," ");//Merge double spaces
				}

				String newBookmarks=paddedBookmarks(oldBookmarks);

				DbSQL dbNetBSC=openDb();
				bookID=dbNetBSC.createNode("notelynx_bookmarks","",newBookmarks,"");
				closeDb(dbNetBSC);
			}
		}
		catch(Exception err)
		{
			handleException(err);
		}
		return bookID;
	}

	void doBookmark()
	{
		try
		{
			long bookID=getOrCreateBookmarksNodeId();

			DbSQL dbNetBSD=openDb();

			dbNetBSD.findNode(bookID);
			String bookmarks=dbNetBSD.getLinksStr();
			bookmarks=paddedBookmarks(bookmarks);

			// listBookmarks and alBookmarks are filled at the same index, so a popup position maps
			// to its note ID.
			String[] strBookmarks=bookmarks.trim().split(" ");
			String strTitle="";
			String[] listBookmarks=new String[strBookmarks.length];
			alBookmarks=new ArrayList<Long>();
			for(int ifeBook=0;ifeBook<strBookmarks.length;ifeBook++)
			{
				dbNetBSD.findNode(strBookmarks[ifeBook]);
				strTitle=dbNetBSD.getTitle();

				if(strBookmarks[ifeBook].equals("1"))strTitle+=" (Home)";

				String bkNote=dbNetBSD.getNote();
				bkNote=bkNote.trim();

				if(bkNote.length()>0)
				{//ghost title
					// A bookmark whose note has text gets a label made of the title, "_sprtr_",
					// and the note with HTML and whitespace removed.
					String ghostTitle=strTitle+"_sprtr_";
					ghostTitle+=TreeViewActivity.removeHtmlAndWhiteSpace(bkNote);

					strTitle=ghostTitle;
				}

				listBookmarks[ifeBook]=strTitle;
				alBookmarks.add(Long.parseLong(strBookmarks[ifeBook]));
			}
			closeDb(dbNetBSD);

			OnBookmarksPopupListener rdl=new OnBookmarksPopupListener();

			boolean isNightMode=sharedPrefs.getBoolean("isNightMode",false);

			calcDisplay();

			Popup_menu bookmarksMenu=new Popup_menu(this,listBookmarks,rdl,isNightMode,"Bookmarks",
													wideDisplay);
			bookmarksMenu.show();
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}//doBookmark()

	/**
	 * Built once on the first doFind with the network current at that time, then reused; only its
	 * display settings are refreshed.
	 */
	SearchDialog searchDialog=null;

	void doFind()
	{
		try
		{
			LayoutInflater layoutInflater=getLayoutInflater();

			calcDisplay();

			if(searchDialog==null)
			{
				class MySearchAction implements SearchDialog.SearchAction
				{
					@Override
					public void listAction(long selectedID)
					{
						try
						{
							 // Setting isFoundNote makes the next displayNote highlight the search
							 // text; displayNote clears it again.
							 TreeViewActivity.isFoundNote=true;

							 goNote(selectedID);
						}
						catch(Exception err)
						{
							handleException(err);
						}
					}

					@Override
					public void buttonAction(ArrayList<Long> multiSelectedIDs)
					{
						try
						{
							markChanged();

							// The selected IDs replace the app clipboard instead of being added to
							// it, and then the new count is shown.
							String clipboard=TreeViewActivity.arrayListLong2string(multiSelectedIDs);
							setClipboard(clipboard);
							reportClipItems();
						}
						catch(Exception err)
						{
							handleException(err);
						}
					}
				}
				SearchDialog.SearchAction action=new MySearchAction();

				searchDialog=new SearchDialog(
					this,currentNetwork,layoutInflater,titleSize,action,sharedPrefs,false);
			}

			searchDialog.setDisplay(isNightMode,wideDisplay);
			searchDialog.run();
		}//try
		catch(Exception err)
		{
			handleException(err);
		}
	}//doFind()

	void calcDisplay()
	{
		Display display=getWindowManager().getDefaultDisplay();
		displayWidth=display.getWidth();
		displayHeight=display.getHeight();

		// The factor under "textSize", which is separate from "noteTextSize", is clamped to 0.5..2
		// and scales a 16 title. A 1080x2340 screen counts as wide because one side is at least
		// 1200, so a factor of 1 gives 16*1.35 = 21.6.
		float textSize=sharedPrefs.getFloat("textSize",1);
		if(textSize<0.5f)textSize=0.5f;
		if(textSize>2f)textSize=2f;
		titleSize=16*textSize;

		boolean isWide=false;
		if(displayWidth>=1200||displayHeight>=1200)isWide=true;

		wideDisplay=isWide;
		if(wideDisplay)titleSize=(float)(titleSize*1.35);
	}

	void setToolbar()
	{
		try
		{
			HorizontalListView hlvListView;
			hlvListView=(HorizontalListView)findViewById(R.id.displayListview);

			BaseAdapter baPopup=new BaseAdapter()
			{
				@Override
				public int getCount()
				{return iaToolbarIcons.length;}

				@Override
				public Object getItem(int position)
				{
					return null;
				}

				@Override
				public long getItemId(int position)
				{
					return 0;
				}

				@Override
				public View getView(int position,View convertView,ViewGroup parent)
				{
					// A new row view is inflated for every position without reusing convertView.
					View v=LayoutInflater.from(parent.getContext()).inflate(
						R.layout.viewitem,null);
					ImageView imageView=(ImageView)v.findViewById(R.id.image);
					imageView.setImageResource(iaToolbarIcons[position]);
					return v;
				}
			};

			hlvListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent,View view,int position,long id)
				{
					doToolbar(position);
				}
			});

			final String[] strarrIcons={
				"Bookmarks","Copy Note","Share","Search","Night Mode"
				};

			hlvListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,View view,int position,long id)
				{

					Toast.makeText(DisplayActivity.this,strarrIcons[position],Toast.LENGTH_LONG
						).show();
					return true;
				}
			});

			hlvListView.setAdapter(baPopup);
		}
		catch(Exception err)
		{
			handleException(err);
		}

	}//setToolbar()

	DbSQL openDb()
	{
		return openDb(currentNetwork);
	}

	/**
	 * Each DbSQL returned here must be released with closeDb.
	 */
	DbSQL openDb(String _currentNetwork)
	{
		//Call closeDb(dbNetSQL) after use
		DbSQL dbNetSQL=new DbSQL(this,_currentNetwork);
		return dbNetSQL;
	}

	private void closeDb(DbSQL dbSQL)
	{
		if(dbSQL==null)return;
		try
		{
			// The cursor is closed before the database, and a null DbSQL is ignored.
			Cursor c=dbSQL.getCursor();
			if(c!=null&&!c.isClosed())c.close();
			dbSQL.close();
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}

	void runApp(String packageName)
	{
		try
		{
			// getLaunchIntentForPackage returns null for an app that is not installed, and the
			// exception that follows is ignored, so nothing happens.
			Intent intent=getPackageManager().getLaunchIntentForPackage(packageName);
			startActivity(intent);
		}
		catch(Exception err){}
	}

	void viewDoc(String filePath)
	{
		try
		{
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
			File file;
			if(filePath.startsWith("/"))
			{//File is absolute path
				file=new File(filePath);
			}
			else
			{
				// A relative path is resolved against the app's external files folder, the same
				// base the page uses.
				file=new File(getExternalFilesDir(null),filePath);
			}
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setDataAndType(uri, getMimeType(uri.toString()));
			startActivity(intent);
		}
		catch(Exception err){}
	}

	void openWww(String urlStr)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(urlStr));
			startActivity(intent);
		}
		catch(Exception err){}
	}

	void goNote(long selectedID)
	{
		if(alBrowserHistory==null)
		{
			alBrowserHistory=new ArrayList<BrowserHistory>();
		}
		// The history entry keeps the note being left and its "parentID", so onBackPressed can
		// restore both.
		long superID=sharedPrefs.getLong("parentID",0);//NB originating note's parent
		BrowserHistory historyEntry=new BrowserHistory(currentID,superID);
		alBrowserHistory.add(historyEntry);

		gotoID=selectedID;
		comeFromID=currentID;
		isReturning=false;
		try
		{
			HyperLink hl=new HyperLink(DisplayActivity.this.getApplicationContext(),sharedPrefs,currentNetwork);
			boolean isVisited=hl.setNote(gotoID);

			if(!isVisited)handleException();
		}
		catch(Exception err)
		{
			handleException(err);
		}
		// HyperLink.setNote runs before these reads, so the network and note shown are whatever
		// the preferences hold afterwards.
		currentNetwork=sharedPrefs.getString("currentNetwork",null);//Gets new network name
		currentID=sharedPrefs.getLong("currentID",-1);//Gets new currentID

		setCurrentIndex();
		myMessageHandler.post(updateTitleBarRunnable);
		displayNote();
	}

	void setToolbarScrollPos(int pos)
	{
		HorizontalListView hlvListView=(HorizontalListView)findViewById(R.id.displayListview);
		if(pos>=0&&pos<2000)hlvListView.scrollTo(pos);
	}//setToolbarScrollPos()

	void loadState()
	{
		try
		{
			sharedPrefs=getSharedPreferences("MyPrefsFile",MODE_PRIVATE);

			// While the error flag is set, the activity ends at once.
			boolean isError=sharedPrefs.getBoolean("errorKey",false);
			if(isError)handleException();

			gotoID=0;
			comeFromID=0;
			doneEdit=false;
			isReturning=false;
			TreeViewActivity.hoistID=0;
			tvTitle=(TextView)this.findViewById(R.id.label);
			isNightMode=sharedPrefs.getBoolean("isNightMode",false);

			// The scroll position is applied only when it is in the range 0..1999.
			setToolbarScrollPos(0);

			if(Build.VERSION.SDK_INT>21)
			{
				Window window=this.getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setNavigationBarColor(Color.BLACK);
			}
			//Web view
			wvNote=(WebView)this.findViewById(R.id.wvNote);
			int backgroundColor=isNightMode?Color.BLACK:Color.WHITE;
			wvNote.setBackgroundColor(backgroundColor);

			String osVersion=Build.VERSION.RELEASE;
			// The "Android" bridge is not added on Android 2.3 and 2.3.3, so the page's goto, run,
			// doc and www calls have no bridge there.
			boolean isOldOS=osVersion.equals("2.3")||osVersion.equals("2.3.3");
			if(!isOldOS)
			{
				WebAppInterface javascriptInterface=new WebAppInterface(this);
				wvNote.addJavascriptInterface(javascriptInterface,"Android");
			}
			WebSettings settings=wvNote.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			// The base font size is 17 times the "noteTextSize" factor; for example, 1.5 gives 25
			// after the int cast.
			int defaultTextSize=(int)(17*(sharedPrefs.getFloat("noteTextSize",1)));
			settings.setDefaultFontSize(defaultTextSize);
			// opens phone default app if tel:

			wvNote.setWebViewClient(new WebViewClient()
			{
				   @Override
				   public boolean shouldOverrideUrlLoading(WebView wv,String url){
					if (url == null) return false;
					if (url.startsWith("http:") || url.startsWith("https:")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} else if (url.startsWith("tel:")) {
						   Intent intent=new Intent(Intent.ACTION_DIAL,Uri.parse(url));
						   startActivity(intent);
					} else if (url.startsWith("mailto:")) {
						   MailTo mt=MailTo.parse(url);
						   Intent i=new Intent(Intent.ACTION_SEND);
						   i.setType("message/rfc822");
						   i.putExtra(Intent.EXTRA_EMAIL,new String[]{mt.getTo()});
						   DisplayActivity.this.startActivity(i);
					}
					return true;
				}
			});
			//Web view listeners
			wvNote.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v,MotionEvent event)
				{
					if(gdt.onTouchEvent(event))
					{
						if(GestureListener.direction==GestureListener.LEFT_TO_RIGHT)
						{
							doPreviousNote();
						}
						else if(GestureListener.direction==GestureListener.RIGHT_TO_LEFT)
						{
							doNextNote();
						}
						else if(GestureListener.direction==GestureListener.DOUBLE_TAP)
						{
							if(!doneEdit)
							{
								doneEdit=true;
								doEdit();
							}
						}
					}
					// Returning false lets the WebView still receive the event, so scrolling and
					// link taps keep working next to the gestures.
					return false;
				}
			});

			wvNote.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v,int keyCode,KeyEvent event)
				{
					if(event.getAction()==KeyEvent.ACTION_DOWN)
					{
						if(keyCode==KeyEvent.KEYCODE_ENTER)
						{
							doEdit();
							return true;
						}
						else if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT)
						{
							doNextNote();
							return true;
						}
						else if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT)
						{
							doPreviousNote();
							return true;
						}
					}
					return false;
				}
			});
			EditActivity.justCreated=true;

			LinearLayout layout=(LinearLayout)findViewById(R.id.llDisplay);
			layout.setBackgroundColor(isNightMode?Color.BLACK:Color.WHITE);

			ImageView ivPrev=(ImageView)layout.findViewById(R.id.btnDisPrev);
			int previousResId=isNightMode?R.drawable.ic_previous:R.drawable.ic_previous_dark;
			ivPrev.setImageResource(previousResId);
			ImageView ivNext=(ImageView)layout.findViewById(R.id.btnDisNext);
			int nextResId=isNightMode?R.drawable.ic_next:R.drawable.ic_next_dark;
			ivNext.setImageResource(nextResId);

			ImageView ivEdit=(ImageView)layout.findViewById(R.id.btnDisEdit);
			int editResId=isNightMode?R.drawable.ic_edit:R.drawable.ic_edit_dark;
			ivEdit.setImageResource(editResId);

			//Main logic
			currentNetwork=sharedPrefs.getString("currentNetwork",null);
			currentID=sharedPrefs.getLong("currentID",-1);

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// Style sheets are loaded first because getStyleSheet may change a pseudo currentID to
			// a real one before the index and the page use it.
			setStyleSheets();
			setCurrentIndex();
			displayNoteIndex();
			displayNote();
			setToolbar();

			// The per-network toolbar and zoom settings are read after displayNote, using the
			// network just loaded; the toolbar is shown by default.
			showBottomToolbar=sharedPrefs.getBoolean(currentNetwork+SHOW_BOTTOM_TOOLBAR_KEY,true);
			setBottomToolBar();
			isZoom=sharedPrefs.getBoolean(currentNetwork+ZOOM_MODE_KEY,false);
			wvNote.getSettings().setBuiltInZoomControls(isZoom);
			// A set quickEdit opens the editor straight away, and a set quickEditDone is cleared
			// and closes this screen.
			if(TreeViewActivity.quickEdit)
			{
				doEdit();
			}
			if(TreeViewActivity.quickEditDone)
			{
				TreeViewActivity.quickEditDone=false;
				finish();
			}
		}
		catch(Exception err)
		{
			handleException(err);
		}
	}//loadState()

	void setBottomToolBar()
	{
		LinearLayout llDisplay=(LinearLayout)findViewById(R.id.llDisp);
		int visibility=showBottomToolbar?View.VISIBLE:View.GONE;
		llDisplay.setVisibility(visibility);
	}

	void saveState()
	{
		SharedPreferences.Editor editor;
		// The toggles are saved under keys prefixed with currentNetwork, so each network keeps its
		// own zoom and toolbar settings.
		sharedPrefs=getSharedPreferences("MyPrefsFile",MODE_PRIVATE);

		editor=sharedPrefs.edit();
		editor.putBoolean(currentNetwork+ZOOM_MODE_KEY,isZoom);
		editor.putBoolean(currentNetwork+SHOW_BOTTOM_TOOLBAR_KEY,showBottomToolbar);
		editor.commit();
	}
}
