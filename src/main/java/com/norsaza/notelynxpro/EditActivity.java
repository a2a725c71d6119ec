/*
 * Runs the note editor. On each resume it loads a note's title and body, from the database on the
 * first pass and from a draft in the shared preferences file afterwards, and it wires the key,
 * touch and toolbar handlers. Toolbar icons, menus and dialogs wrap the body selection in HTML or
 * insert links, tables, lists, dates, colours and generated text. Most of them read the
 * selStart/selEnd fields that setSelection fills before a dialog opens. Saving goes through
 * maybeReturn, which converts blanks and line breaks outside tags, writes the node and may rewrite
 * link types at both ends of the parent link. Picker results reach onActivityResult as imageChoice
 * or docPath, and the next loadState applies them.
 */
package com.norsaza.notelynxpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.MediaColumns;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class EditActivity extends Activity
{
    /**
     * Request code for the document picker started by doDocLink. The photo picker uses
     * photoPickerIntentID (0), and onActivityResult tells the two results apart by these codes.
     */
    static final int FILE_PICKER_INTENT_ID = 123;
    
	/**
	 * Preference keys for the draft title and body. saveData writes them while the edit is open,
	 * and loadState reads them back on every resume after the first.
	 */
	static final String keyEditTitle = "keyEditTitle", keyEditBody = "keyEditBody";

	/**
	 * saveData writes currentID under keyEditLastID and the repeatEdit flag under REPEAT_EDIT_KEY
	 * on every call, whatever the exit path.
	 */
	public static final String keyEditLastID = "keyEditLastID", REPEAT_EDIT_KEY = "repeatEditKey";

	/**
	 * Preference keys for the body selection bounds. saveData skips them after a discard, and
	 * loadState restores them on a normal resume.
	 */
	public static final String keyEditSelStart = "keyEditSelStart", keyEditSelEnd = "keyEditSelEnd";

	/**
	 * Key for the bottom toolbar's visibility. loadState reads it with a default of true, while
	 * the static field starts as false until that first read.
	 */
	public static final String EDIT_BOTTOM_TOOLBAR_KEY = "editBtmTlBar";

	/**
	 * Title that cancelEdit writes into a new note's database row when the user starts to cancel
	 * it.
	 */
	public static final String ABORT = "notelynx_abort";

	/**
	 * Toolbar icons in display order. doToolbarIndex switches on the icon id rather than the
	 * position, so reordering this array moves each action together with its icon. msg must keep
	 * the same order, because long taps index it by position.
	 */
	static final int[] iaToolbarIcons =
	{
		R.drawable.ic_date, R.drawable.ic_hyperlink, R.drawable.ic_web,
		R.drawable.ic_image, R.drawable.ic_fontsize, R.drawable.ic_bold,
		R.drawable.ic_italic, R.drawable.ic_underline, R.drawable.ic_center,
		R.drawable.ic_bullets, R.drawable.ic_table, R.drawable.ic_fgcolor,
		R.drawable.ic_doc, R.drawable.ic_email, R.drawable.ic_telephone,
		R.drawable.ic_html, R.drawable.ic_night
	};

	/**
	 * Toolbar shown when the note is a stylesheet. Position 0 is handled by doToolbar2 and
	 * described by msg2.
	 */
	static final int[] iaToolbarIcons2 =
	{
		R.drawable.ic_color,
	};

	/**
	 * Set outside this class. When it is true, loadState reads the note from the database and
	 * clears the flag, so later resumes use the saved draft.
	 */
	public static boolean justCreated;

	/**
	 * showBottomToolbar is static, so it keeps its value across instances until loadState reloads
	 * it. gptCancelled marks a Smart request as finished or abandoned: whichever of cancel,
	 * success or error comes first sets it, and the others then do nothing.
	 */
	static boolean showBottomToolbar = false,gptCancelled = false;
	
	public static final String DATE_FORMAT_KEY = "dateFormatKey";

	public static final String TIME_FORMAT_KEY = "timeFormatKey";

	/**
	 * Static RGB components (0 to 255) of the colour picker, so the picker reopens with the last
	 * colour chosen. setNightmode sets textColor and bgColour.
	 */
	static int textColor, bgColour, valRed = 0, valGreen = 0, valBlue = 0;

	/**
	 * SimpleDateFormat pattern that insertDate appends when the time option is on.
	 */
	static String timeFormat = "HH:mm";
	
	/**
	 * Patterns offered in the date dialog. initDates formats each one into the parallel dates
	 * array, and an index stored per network picks one of them. The last pattern gives only the
	 * time.
	 */
	static String[] dateFormats 
	= new String[] {"yyyy/MM/dd","yyyy MMM dd","MM/dd/yyyy"
	,"MMM dd, yyyy","dd/MM/yyyy","dd MMM yyyy","EEEE, dd MMM yyyy"
	,"EEEE, MMM dd, yyyy","HH:mm"};

	/**
	 * Stored format index for the current network, passed to the date dialog as the preselected
	 * entry.
	 */
	int currentDateIndex;

	/**
	 * HTML forms turned back into plain text when a note is loaded. Entry i is replaced by
	 * textTokens[i], so both arrays must keep the same length and order.
	 */
	public static final String[] htmlTags =
	{ // replaced with textTokens
		"<br>", "<br/>", "<br />", "&nbsp;",
	};
	/**
	 * Plain-text replacements for htmlTags. Each break form becomes the platform line separator,
	 * and the non-breaking space becomes an ordinary blank.
	 */
	public static final String[] textTokens =
	{
		System.getProperty("line.separator"),
		System.getProperty("line.separator"),
		System.getProperty("line.separator"),
		" ",
	};

	/**
	 * Long-tap labels. Entry i describes iaToolbarIcons[i].
	 */
	final String[] msg =
	{ // edit toolbar long tap status
		"Date and Time", "Wiki Link", "Web Link", "Insert Image",
		"Text Size", "Bold", "Italic", "Underline", "Centre",
		"Bulleted List", "Table", "Text Color", "Doc Link",
		"Email Link", "Telephone Link", "HTML Tag </>", "Night Mode",
	};

	final String[] msg2 = { "Color" }; // stylesheet toolbar long tap status
	
	/**
	 * The link dialogs (doLink, dialogEmail, dialogPhone, dialogHtmlTag) each build new etCoding
	 * and etName views, so these fields point at the fields of the dialog shown most recently.
	 */
	EditText
	etNote, etTitle, etName, etCoding, etTableColumns, etTableRows;

	CheckBox cbTwin;
	
	/**
	 * loadState reads currentNetwork from the preferences; it picks both the database and the
	 * per-network preference keys. gptPrompt keeps the last Smart prompt so the reply can be shown
	 * under it.
	 */
	String currentNetwork, gptPrompt = "", gptGeneratedText = "";
    
	/**
	 * currentlinkType is the link type loaded for the note, and newLinkType is the one the user
	 * has cycled to with the arrow button; maybeReturn compares the two. lnkLabel, icoName and
	 * docPath carry a picked document from onActivityResult to loadState.
	 */
	String newLinkType, currentlinkType, lnkLabel, icoName, docPath;
	
	/**
	 * calcDisplay fills these. titleSize is derived from textSizeScale and the display size.
	 */
	float displayHeight, displayWidth, textSizeScale, titleSize;
	
	/**
	 * Bounds of the body selection, with selStart <= selEnd after setSelection. Many dialogs
	 * capture them before showing and use them later in their OK handlers. setSafeSelection clamps
	 * them to the text length before use.
	 */
	int selEnd, selStart;
	
	SharedPreferences sharedPrefs;
	
	/**
	 * Id of the note being edited, read in loadState. The value 987654321 there means no id was
	 * stored.
	 */
	Long currentID;
	
	/**
	 * isCode records whether the last link, email or phone dialog took the selected text as the
	 * target (true) or as the name (false). isBackButton is set when changes are discarded, and
	 * saveData then stores neither the draft nor the selection.
	 */
	boolean // booleans
	
		isNightMode, isCode, isStylesheet, isGptList = false,
		isClickedMyEditLink, isBackButton, repeatEdit = false;
	
	AlertDialog.Builder colorDialog;
	
	SeekBar sbRed, sbGreen, sbBlue;
	
	/**
	 * Created on the first hyperlink request and reused afterwards, so its search action is bound
	 * only once.
	 */
	SearchDialog searchDialog = null;
	
	TextView tvRed,tvGreen,tvBlue;
	
	/**
	 * Used both while the app list loads and during a Smart request. Each use creates a new dialog
	 * before showing it.
	 */
	ProgressDialog progDialog;
	
	ImageView ivChosenColor;
	
	/**
	 * maybeReturn sets okButton after saving the note, which makes saveData skip the draft.
	 * newNote is true when the loaded title was blank. calcDisplay recomputes wideDisplay.
	 */
	boolean okButton, newNote, wideDisplay;
    
    String selectionString;
    
	/**
	 * Created along with the activity on the UI thread, so its messages are handled there.
	 * AppDialogThread sends message 0 once the app list is built, and handling it closes the
	 * progress dialog and shows the list.
	 */
	final Handler appHandler = new Handler()
	{
		@Override
		public void handleMessage (Message msg)
		{
			try
			{
				progDialog.dismiss();

				appDialog();
			}
			catch (Exception ex)
			{
				handleException (ex);
			}
		}
	};
	
	/**
	 * Starts itself from its constructor. run builds the app list off the UI thread and then posts
	 * to appHandler, so the dialog is built on the UI thread.
	 */
	class AppDialogThread implements Runnable
	{
		AppDialogThread ()
		{
			try
			{
				new Thread (this).start ();
			}
			catch (Exception ex)
			{
				handleException (ex);
			}
		}
	/**
	 * The empty message is posted only after getApps returns, so the dialog is built after the
	 * static lists are written.
	 */
	public void run ()
	{
		try
		{
			getApps ();
			appHandler.sendEmptyMessage (0);
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}
	}
    
	/**
	 * Remembers the With Icon checkbox between link dialogs. doLink's OK handler writes the latest
	 * choice back.
	 */
	boolean withIcon = true;
	
	/**
	 * linkTitle is the heading of the next doLink dialog. The toolbar action sets it before
	 * calling doLink.
	 */
	String selText = "", linkTitle = "Link";
	
    /**
     * Compared with getMetaState by equality, so Ctrl+Enter matches only when no other meta bit,
     * such as Shift or Alt, is set.
     */
    final int CTRL_KEY = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
	/**
	 * Only resets the per-instance picker and exit flags. Views and note content are loaded by
	 * loadState on every resume.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		setContentView (R.layout.edit);

		docPath = null;

		imageChoice = null;
		colorChoice = null;

		okButton = false;

		newNote = false;

		isBackButton = false;
		
		repeatEdit = false;

		isClickedMyEditLink = false;
		
	}

	/**
	 * Everything is reloaded on each resume, including the return from a picker; that is when a
	 * pending imageChoice or docPath is applied.
	 */
	@Override
	protected void onResume ()
	{
		super.onResume ();

		loadState ();
	}

	/**
	 * Stores the draft and cursor so the next loadState can restore them.
	 */
	@Override
	protected void onPause ()
	{
		super.onPause ();

		saveData ();
	}

	/**
	 * saveData writes the same keys each time, so a later call overwrites the earlier one.
	 */
	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);
		
		saveData ();
	}
	
    // handles the image picker and doc picker results
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // A null intent skips both branches; the superclass is still called.
        if (data != null)
        {
			// The photo branch runs whenever data is present, whatever resultCode is.
			if (requestCode == photoPickerIntentID)
			{
				try
				{
					// The empty string is set before the lookup, so loadState treats the pick as
					// pending even when no path is found. With an empty imageChoice it inserts
					// nothing.
					imageChoice = "";
					Uri uri = data.getData ();
					
					if (uri != null)
					{
						Cursor cursor = getContentResolver ().query (uri, null, null, null, null);
						
						if (cursor != null)
						{
							cursor.moveToFirst ();
							int idx = cursor.getColumnIndex (MediaColumns.DATA);
							
							// Captures the body selection now. loadState inserts the image at
							// these bounds.
							setSelection ();
							
							if (idx >= 0) imageChoice = cursor.getString (idx); // no path without a data column
							// The app's external files directory prefix is removed so the stored
							// src is relative, e.g. '<dir>/nl_images/a.png' becomes
							// 'nl_images/a.png'.
							final String prefix = getExternalFilesDir (null).toString() + "/";
								
								if (imageChoice.startsWith (prefix)) // remove outer drive prefix
									imageChoice = imageChoice.replace (prefix, "");
							
							cursor.close ();
						}
					}
				}
				
				catch (Exception ex)
				{
					handleException (ex);
				}
			}
			else if (requestCode == FILE_PICKER_INTENT_ID 
			&& resultCode == RESULT_OK)
			{
				try
				{
					final Uri uri = data.getData ();
					
					// It is possible that the user did not make a selection
					if (uri != null)
					{
						// The common primary-storage prefixes are stripped and the result is
						// lowercased. A path that still starts with '/' lies outside primary
						// storage.
						docPath = UriUtils.getPathFromUri(EditActivity.this, uri)
                        .replace ("/storage/emulated/0/", "")
						.replace ("/storage/sdcard/", "")
						.replace ("/mnt/sdcard/","")
						.toLowerCase ();
                        
                        if (docPath.startsWith("/")) // full file path outside primary storage
                        {
                            // Takes the first secondary storage root and lists only its folders,
                            // so path segments can be matched against them.
                            final String rootFolder = getSdCardPaths(getApplicationContext(), false).get(0) + "/";
							File [] fa = new File (rootFolder).listFiles (new FileFilter ()// list external root folder
							{
								public boolean accept (File file)
								{
									return file.isDirectory (); // select all folders
								}
							});

							String [] sa = MainActivity.getDirFileNames (fa);
                            String matchedFolder = null;
                            
							// Finds the first non-empty segment that equals, ignoring case, a
							// top-level folder, and rebuilds the path from the storage root. For
							// example, docPath '/x/docs/a.pdf' with a root folder 'Docs' gives
							// root + 'docs' + '/a.pdf'. split treats the folder name as a regex
							// and keeps the part after its first match.
							for (String fileName : docPath.split("/"))
							{
								if (matchedFolder == null && fileName.length() > 0)
                                {
									for (String s : sa)
									if (s.toLowerCase ().equals (fileName.toLowerCase ()))
									{
										matchedFolder = s.toLowerCase ();

										docPath = rootFolder + matchedFolder
                                        + docPath.split (matchedFolder)[1];

										break;
									}
								}
							}
                        }
                        else
                        {
                            // Within primary storage the path is read again in its original case,
                            // and only the app's external files prefix is removed.
                            docPath = UriUtils.getPathFromUri(EditActivity.this, uri);
                            
                            final String prefix = getExternalFilesDir (null).toString() + "/";
                            
                            if (docPath.startsWith (prefix)) // remove outer drive prefix
                                docPath = docPath.replace (prefix, "");
                        }
						
						// Label and icon come from the file name: 'report.pdf' gives lnkLabel
						// 'report' and icoName 'pdf.png'. If no such icon exists under nl_images,
						// icoName falls back to 'file.png'.
						lnkLabel = getShortName (getNameFromPath (docPath));
						icoName = getFileType (getNameFromPath (docPath)) + ".png";

						if (!new File (getExternalFilesDir ("nl_images"), icoName).exists ())
							icoName = "file.png";
					}
				}
				catch (Exception ex)
				{
					handleException (ex);
				}
			}
        }
        
        super.onActivityResult (requestCode, resultCode, data);
    }

    /**
     * Derives storage roots from the app's external cache dirs; index 0 is primary storage and
     * later entries are secondary volumes. With a single dir it returns null unless that volume is
     * mounted and, when the primary is excluded, not emulated. Secondary dirs that are null or not
     * mounted are skipped. An empty result comes back as null, so callers must check for null
     * rather than an empty list.
     */
    public static List<String> getSdCardPaths (final Context context, final boolean includePrimaryExternalStorage) {
        final File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);
        if (externalCacheDirs == null || externalCacheDirs.length == 0) {
            return null;
        }
        if (externalCacheDirs.length == 1) {
            if (externalCacheDirs[0] == null) {
                return null;
            }
            final String storageState = EnvironmentCompat.getStorageState(externalCacheDirs[0]);
            if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
                return null;
            }
            if (!includePrimaryExternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Environment.isExternalStorageEmulated()) {
                return null;
            }
        }
        final List<String> result = new ArrayList<>();
        // The first dir is added when the primary is wanted, or when it is the only volume and
        // passed the checks above.
        if (includePrimaryExternalStorage || externalCacheDirs.length == 1) {
            result.add(getRootOfInnerSdCardFolder(externalCacheDirs[0]));
        }
        for (int i = 1; i < externalCacheDirs.length; ++i) {
            final File file = externalCacheDirs[i];
            if (file == null) {
                continue;
            }
            final String storageState = EnvironmentCompat.getStorageState(file);
            if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                result.add(getRootOfInnerSdCardFolder(externalCacheDirs[i]));
            }
        }
        if (result.isEmpty()) {
            return null;
        }
        return result;
    }
    
    /**
     * Given any file/folder inside an sd card, this will return the path of the sd card
     */
    private static String getRootOfInnerSdCardFolder(File file) {
        if (file == null) {
            return null;
        }
        final long totalSpace = file.getTotalSpace();
        while (true) {
            final File parentFile = file.getParentFile();
            if (parentFile == null || parentFile.getTotalSpace() != totalSpace || !parentFile.canRead()) {
                return file.getAbsolutePath();
            }
            file = parentFile;
        }
    }

    
    // requestCode = FILE_PICKER_INTENT_ID
    void doDocLink ()
    {
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.setType("*/*");

        startActivityForResult(fileIntent, FILE_PICKER_INTENT_ID);
    }
    
	// strip storage prefixes from a Uri path
	String getPathFromUri (Uri uri)
	{
		String s = uri.getPath ();

		if (s.contains (":"))
		{
			String [] sa = s.split (":");
			s = sa [sa.length - 1];
		}

		if (s.contains ("/0/"))
		{
			String [] sa = s.split ("/0/");
			s = sa [sa.length - 1];
		}

		return s;
	}
    
	/**
	 * Returns the text after the last dot ('a.tar.gz' gives 'gz'), or 'file' when the name has no
	 * dot. A name ending in a dot yields the part before that dot, because split drops trailing
	 * empty strings.
	 */
	String getFileType (String name)
	{
		String s = "file";

		if (name.contains ("."))
		{
			String [] sa = name.split ("\\.");
			s = sa [sa.length - 1];
		}

		return s;
	}

	/**
	 * Returns the last '/' segment. A path ending in '/' yields the segment before it, because
	 * split drops the trailing empty string.
	 */
	String getNameFromPath (String path)
	{
		String s = path;

		if (s.contains ("/"))
		{
			String [] sa = s.split ("/");
			s = sa [sa.length - 1];
		}

		return s;
	}

	/**
	 * Cuts at the last dot: 'a.b.txt' gives 'a.b', and '.txt' gives an empty string.
	 */
	String getShortName (String name)
	{
		String s = name;

		if (s.contains ("."))
		{
			s = s.substring (0, s.lastIndexOf ("."));
		}

		return s;
	}

	/**
	 * Looks up the icon at the tapped position and dispatches on it. The web, doc, table, email,
	 * phone and HTML actions first force the soft keyboard up, because their dialogs take typed
	 * input.
	 */
	void doToolbarIndex (int index) throws Exception
	{
		InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);

		switch (iaToolbarIcons [index])
		{
		
			case R.drawable.ic_date:
				doDate ();
				break;

			case R.drawable.ic_hyperlink:
				doHyperlink ();
				break;

			case R.drawable.ic_web:
				imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);

				linkTitle = "Insert Web URL";

				doLink ("www.png", "www", "http", "", "");

				break;

			case R.drawable.ic_doc:
				imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);

				// The title is set now, but the doc link dialog opens only on the resume after the
				// picker returns.
				linkTitle = "Insert Doc Link";

				doDocLink ();

				break;

			case R.drawable.ic_image:
				doImage ();
				break;

			case R.drawable.ic_fontsize:
				doFontSize ();
				break;

			case R.drawable.ic_android:
				imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);
				doAppLink ();
				break;

			case R.drawable.ic_night:
				// The preference is flipped first so that setNightmode reads the new value.
				toggleNightmode ();
				setNightmode ();
				break;

			case R.drawable.ic_bold:
				doBold ();
				break;

			case R.drawable.ic_italic:
				doItalic ();
				break;

			case R.drawable.ic_underline:
				doUnderline ();
				break;

			case R.drawable.ic_center:
				doCenter ();
				break;

			case R.drawable.ic_email:
				imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);
				doEmail ();
				break;

			case R.drawable.ic_bullets:
				doBullets ();
				break;

			case R.drawable.ic_fgcolor:
				doRGB ();
				break;

			case R.drawable.ic_table:
				imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);
				doTable ();
				break;

			case R.drawable.ic_telephone:
				imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);
				doPhone ();
				break;

			case R.drawable.ic_html:
				imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);
				doHtmlTag ();
				break;
		}
	}

	/**
	 * Public with a View argument, which is the signature a layout's onClick attribute needs.
	 */
	public void onClickMyMenu (View v)
	{
		mainMenu (this);
		
	}
	
	/**
	 * The order must match the menu strings built in mainMenu, because the popup index is mapped
	 * with values()[x]. NIGHT has no string, so this menu never selects it.
	 */
	static enum menuOption
	{
		HELP, DATEFORMAT, SMART_NOTE, SMART_LIST, OK,OKNEXT, CANCEL, TOOLBAR, NIGHT
	}
	
	void mainMenu (final Context ctx)
	{ // called from onClickMyMenu()
		try
		{
			// Re-read here because the menu and its handlers read night mode through it.
			sharedPrefs = getSharedPreferences ("MyPrefsFile", 0);

			class OnReadyListener implements Popup_menu.ReadyListener
			{
				public void ready (int x)
				{
					try
					{
						switch (menuOption.values () [x])
						{
							case HELP:
								showMessage ("Help",
									"Toolbar scrolls left and right,"
									+"To see toolbar icon name: long tap icon,"
									+"Tap Link (Arrow) Icon to change it,"

									+ "Swipe left to OK + Next,Swipe right to Cancel,"

									+ "To create new wiki note: select text to be used as link then"
									+ " tap hyperlink icon and choose New Note from search dialog");

								break;

							case OK:
								maybeReturn ();
								break;
							case OKNEXT:
							// repeatEdit reaches the preferences through saveData when the
							// activity finishes.
							repeatEdit = true;
								maybeReturn ();
							    break;

							case CANCEL:
								cancelEdit ();
								break;

							case DATEFORMAT:
								setDateFormat ();
								break;

							case SMART_LIST:
								isGptList = true;

								showGptPrompt ();

								break;

							case SMART_NOTE:
								isGptList = false;

								showGptPrompt ();

								break;

							case TOOLBAR:
								// Only toggles the in-memory flag and the view; saveData writes
								// the flag to the preferences.
								showBottomToolbar = !showBottomToolbar;

								setBottomToolBar ();

								break;
						}
					}
					catch (Exception ex)
					{
						handleException (ex);
					}
				}
			}

			// Array of choices
			String [] sa = (
				"Help,Date Format,Smart Note,Smart List,OK,OK+Next,Cancel,"
				+ (showBottomToolbar ? "Bottom Toolbar [ON]" : "Bottom Toolbar [OFF]")
				).split (",");

			boolean isNightMode = sharedPrefs.getBoolean ("isNightMode", false);

			// calcDisplay also sets wideDisplay, which the popup receives.
			calcDisplay (); // get titleSize

			new Popup_menu (this, sa, new OnReadyListener (),
							isNightMode, "Menu", wideDisplay)
				.show ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Needs a non-empty API key; without one it shows where to set it. The prompt dialog's action
	 * starts an asynchronous request, and the reply comes back through Callback.
	 */
	void showGptPrompt ()
	{
		if (TreeViewActivity.GPT_APIKEY.length () == 0)
		{
			new MyAlertDialog (this
							   , "Smart Settings> API Key Not Set"
							   , "To do this, please read User Guide> Commands> Tree View> Main Menu> Smart Settings");
		}
		else
		{
			InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);

			imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);

			String title = isGptList ? "Smart List" : "Smart Note";

			new SettingsDialog (this, "", title, "Text Prompt", false, new SettingsDialog.SettingsAction ()
			{
				public void action (String settingString)
				{
					try
					{   

						if (settingString.length () == 0)
						{
							Toast.makeText (EditActivity.this, "Invalid Prompt", Toast.LENGTH_LONG).show ();
						}
						else
						{        progDialog = new ProgressDialog (EditActivity.this);

							// Reset for each request so that the cancel listener and Callback can
							// each mark it once.
							gptCancelled = false;

							progDialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
							{
								// Backing out of the progress dialog only marks the request as
								// abandoned. Callback drops any reply that arrives later.
								public void onCancel (DialogInterface dialogInterface)
								{
									if (!gptCancelled)
									{
										gptCancelled = true;

										Toast.makeText (EditActivity.this, "Cancelled", Toast.LENGTH_LONG).show ();
									}
								}
							});

							progDialog.setTitle ("Smart Note");

							progDialog.setMessage ("Please wait...            ");

							progDialog.show ();

							// Kept so Callback can place the prompt above the reply.
							gptPrompt = settingString;

							// In list mode an instruction is appended that asks for one bare name
							// per line, without bullets or numbering.
							final String prompt = (TreeViewActivity.fixPrompt (settingString)
													   + (isGptList ? " (just list the name names without description "
														  + "on separate lines, without preceding bullet points, "
														  + "hyphens or numbering)" : "")
												  );

							OpenAIAPI.generateText (prompt, new Callback ()
													, EditActivity.this, TreeViewActivity.GPT_APIKEY
													, TreeViewActivity.GPT_TEMP, TreeViewActivity.GPT_TIMEOUT);
						}
					}
					catch (Exception ex)
					{
						handleException (ex);
					}
				}
			});
		}
	}

	/**
	 * Shows the generated text in an editable box. OK inserts the edited text at the end of the
	 * current body selection; Cancel does nothing.
	 */
	void dialogGptList (String what)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder (this);

			builder.setTitle (isGptList ? "Smart List" : "Smart Note");

			// inflate custom layout
			LayoutInflater factory = getLayoutInflater ();

			final LinearLayout llLayout = (LinearLayout) factory.inflate (R.layout.gpt_list_dialog, null);

			final EditText etList = (EditText) llLayout.findViewById (R.id.etList);

			etList.setTextColor (Color.BLACK);
			etList.setBackgroundColor (Color.rgb (225, 225, 225));
			etList.setText (what);

			((LinearLayout) llLayout.findViewById (R.id.llListDialog))
				.setBackgroundColor (Color.WHITE);

			builder.setView (llLayout);

			builder.setPositiveButton ("Ok", new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface dialog, int whichButton)
				{
					try
					{
						// Reads the selection end when OK is tapped, not when the dialog opened.
						etNote.getText ().insert (etNote.getSelectionEnd (), etList.getText ().toString ());
					}
					catch (Exception ex)
					{
						handleException (ex);
					}
				}
			});

			builder.setNegativeButton ("Cancel", new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface dialog, int whichButton)
				{
				}
			});

			builder.show ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}
	
	/**
	 * Only changes visibility; saveData stores the flag.
	 */
	void setBottomToolBar ()
	{
		LinearLayout ll = (LinearLayout) findViewById (R.id.llEditBTB);
		ll.setVisibility (showBottomToolbar ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Uses the popup menu as a message box: each comma starts a new line, and the listener ignores
	 * taps.
	 */
	void showMessage (String head, String msg)
	{
		try
		{
			class OnNullListener implements Popup_menu.ReadyListener
			{
				public void ready (int x)
				{
				}
			}
			
			String [] sa = msg.split (",");

			boolean isNightMode = sharedPrefs.getBoolean ("isNightMode", false);

			calcDisplay (); // get titleSize

			new Popup_menu (this, sa, new OnNullListener ()
							, isNightMode, head, wideDisplay)
				.show ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Tapping the icon asks whether to keep the changes, just as Back does.
	 */
	public void onClickMyIcon (View v)
	{
		returnDialog ();
	}
	
	/**
	 * Stores a timestamped stack trace under errlogKey, then sets errorKey and finishes.
	 * sharedPrefs is fetched again first, because the other overload writes through it.
	 */
	void handleException (Exception ex)
	{
		StringWriter sw = new StringWriter ();

		PrintWriter pw = new PrintWriter (sw);

		ex.printStackTrace (pw);

		String log = MainActivity.now () + "\n" + sw.toString ();

		sharedPrefs = getSharedPreferences ("MyPrefsFile", 0);

		sharedPrefs.edit ()
		.putString ("errlogKey", log)
		.commit ();

		handleException ();
	}

	/**
	 * loadState calls this directly to leave with the error flag set. It needs sharedPrefs to be
	 * assigned already.
	 */
	void handleException ()
	{
		sharedPrefs.edit ()
		.putBoolean ("errorKey", true)
		.commit ();

		finish ();
	}
  
	/**
	 * Cycles the pending link type 3, 2, 1, 3 and shows the matching arrow (right for 2, up for 1,
	 * down for 3). Only maybeReturn writes the change to the database. Any other value leaves
	 * newLinkType unchanged; initLinkTypeImage hides the button for such values.
	 */
	public void onClickMyEditLink (View v)
	{ // change link type

		ImageButton ibLinkType = (ImageButton) findViewById (R.id.ibEdit);

		ibLinkType.setBackgroundColor (Color.BLACK);

		if (newLinkType.equals ("3"))
		{
			ibLinkType.setImageResource (R.drawable.ic_right_arrow);
			newLinkType = "2";
		}
		else if (newLinkType.equals ("2"))
		{
			ibLinkType.setImageResource (R.drawable.ic_up_arrow);
			newLinkType = "1";
		}
		else if (newLinkType.equals ("1"))
		{
			ibLinkType.setImageResource (R.drawable.ic_down_arrow);
			newLinkType = "3";
		}

		setNightmode (); // reset ibLinkType background colour

		// Tells maybeReturn that link types may need to be rewritten.
		isClickedMyEditLink = true;
	}

	public void onClickMyCancelEdit (View v)
	{
		cancelEdit ();
	}

	public void onClickMyEditOK (View v)
	{ // called from xml
		maybeReturn ();
	}

	public void onClickMyRepeatEdit (View v)
	{ // called from xml
		repeatEdit = true;
		
		maybeReturn ();
	}
	
	@Override
	public void onBackPressed ()
	{
		returnDialog ();
	}
	
	/**
	 * Validates the title, saves the note and exits. A blank, '-' or '--' title is rejected, and
	 * the note with id 1 also needs a title that MainActivity.isValidFileName accepts. An editable
	 * title starting with 'notelynx_' is refused as reserved when the note has links. A disabled
	 * title field, which loadState sets for notelynx_ titles, passes.
	 */
	void maybeReturn ()
	{
		try
		{   // input validation here
			
			String title = etTitle.getText ().toString ().trim ();
			
			if (title.length () == 0 // must be 1st item on check list
				|| title.equals ("-") || title.equals ("--")
			)
				{
					Toast.makeText (EditActivity.this, "Invalid Title", Toast.LENGTH_LONG).show ();
				}
					else if (currentID.longValue () != 1
							 || MainActivity.isValidFileName (title))
					{
						
						DbSQL db = openDb ();
						
						db.findNode (currentID);
						
						if (!etTitle.isEnabled () || !title.startsWith ("notelynx_")
							|| db.getLinksStr ().length () == 0)
						{
							// store edits in db ...
							
							String note = etNote.getText ().toString ();
							
							// Notes starting with '</>' are stored as they are. In other notes,
							// every second blank in a run and each line separator outside tags
							// become entities, which reverses what loadState's replaceTokens does.
							if (!note.startsWith ("</>")) // make html text safe
							{
								// replace " " with "&nbsp;" if outside tags
								// replace line separators with "<br>" if outside tags
								
								String sTmp = replaceHtmlTokens (note, " "
																 , "&nbsp;");
								note = replaceHtmlTokens (sTmp
														  , System.getProperty ("line.separator")
														  , "<br>");
							}
							
							// Links and link types are written back unchanged from the stored
							// node; only the title and body change here.
							db.updateNode (currentID, title, note, db.getLinksStr (), db.getLinkTypesStr ());
							
							closeDb (db);
							
							// Runs only when the arrow was tapped and the note has a link type;
							// stylesheets use ' '.
							if (isClickedMyEditLink && !currentlinkType.equals (" "))
							{ // copy changed edit link types ...
								
								// parentIDkey is written elsewhere. A value of -1 or 0 skips the
								// update.
								long parentID = sharedPrefs.getLong ("parentIDkey", -1);
								
								if (parentID >= 1)
								{
									// change parent's link to this note
									
									String current = getLinkTypeCompliment (currentlinkType);
									// Example: currentlinkType '3' and newLinkType '2' give
									// current '1' and shouldBe '2'. The parent's '3' entry for
									// this note becomes '2', and this note's '1' entry for the
									// parent becomes '2'.
									String shouldBe = getLinkTypeCompliment (newLinkType);
									
									String currentkey = currentID + ""; // child key
									
									changeLinkType (parentID + "", currentkey, currentlinkType, newLinkType);
									
									// change this note's link to the parent to the complement
									changeLinkType (currentkey, parentID + "", current, shouldBe);
								}
							}
							
							// okButton stops saveData from storing the text, which is now saved,
							// as a draft.
							okButton = true;
							
							markChanged ();
							
							finish (); // will call saveData ();

						}
						else
						{   // to avoid deleting links from both root and children
							// The database is also closed on this branch, which does not reach the
							// save path.
							closeDb (db);
							Toast.makeText (EditActivity.this, "Reserved Title", Toast.LENGTH_LONG).show ();
						}
					}
					else
					{
						Toast.makeText (EditActivity.this, "Invalid Title", Toast.LENGTH_LONG).show ();
					}
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Sets a preset colour from the id of the tapped button, then refreshes the swatch, labels and
	 * seekbars. The seekbar listener reads the progress back, so the values stay as set here.
	 */
	public void onClickMyColorDialog (final View v)
	{
		try
		{	// determine RGB values
		switch (v.getId ())
		{   
			
			case R.id.editRed:
				valRed = 255;
				valGreen = 0;
				valBlue = 0;
				break;

			case R.id.editBlue:
				valRed = 0;
				valGreen = 0;
				valBlue = 255;
				break;

			case R.id.editWhite:
				valRed = 255;
				valGreen = 255;
				valBlue = 255;
				break;

			case R.id.editGreen:
				valRed = 0;
				valGreen = 255;
				valBlue = 0;
				break;

			case R.id.editYellow:
				valRed = 255;
				valGreen = 255;
				valBlue = 0;
				break;

			case R.id.editPink:
				valRed = 255;
				valGreen = 127;
				valBlue = 127;
				break;

			case R.id.editBlack:
				valRed = 0;
				valGreen = 0;
				valBlue = 0;
				break;

			case R.id.editCyan:
				valRed = 0;
				valGreen = 255;
				valBlue = 255;
				break;

			case R.id.editBrown:
				valRed = 127;
				valGreen = 63;
				valBlue = 0;
				break;

			case R.id.editMagenta:
				valRed = 255;
				valGreen = 0;
				valBlue = 255;
				break;

			case R.id.editOrange:
				valRed = 255;
				valGreen = 127;
				valBlue = 0;
				break;
            
			case R.id.editGrey:
				valRed = 127;
				valGreen = 127;
				valBlue = 127;
				break;
		}
		updateColorDialog ();
		updateColorSeekbars ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Shows the arrow for link type '3', '2' or '1'. Any other value, such as the default '-3' or
	 * a stylesheet's ' ', hides the button.
	 */
	public void initLinkTypeImage (String linkType, ImageButton iButton)
	{
		iButton.setBackgroundColor (Color.BLACK);

		if (linkType.equals ("3"))
		{   
			iButton.setImageResource (R.drawable.ic_down_arrow);
		}
		else if (linkType.equals ("2"))
		{
			iButton.setImageResource (R.drawable.ic_right_arrow);
		}
		else if (linkType.equals ("1"))
		{
			iButton.setImageResource (R.drawable.ic_up_arrow);
		}
		else
		{
			iButton.setVisibility (View.GONE);
		}
	}
	
	/**
	 * Loads node key and changes each entry whose link is linkKey and whose type equals
	 * oldLinkType. The node is written back with its title, note and links unchanged. links and
	 * linkTypes are read as parallel arrays with one shared index.
	 */
	void changeLinkType (String key, String linkKey, String oldLinkType, String newLinkType)
	{
		try
		{
			DbSQL db = openDb ();
			
			db.findNode (key);
			
			String [] links = db.getLinks (), linkTypes = db.getLinkTypes ();
			
			int i = 0;
			
			for (String link : links)
			{
				if (link.equals (linkKey) && linkTypes [i].equals (oldLinkType))
					linkTypes [i] = newLinkType;
				
				++i;
			}
			
			db.updateNode (key, db.getTitle (), db.getNote ()
						   , db.getLinksStr (), DbSQL.flattenStringArray (linkTypes, -1));
			
			closeDb (db);
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}
	
	/**
	 * Maps a link type to the one the other end should carry: '3' and '1' swap, '2' stays '2', and
	 * anything else gives ' '.
	 */
	public static String getLinkTypeCompliment (final String linkType)
	{
		if (linkType.equals ("3"))
		{
			return "1";
		}
		
		else if (linkType.equals ("2"))
		{
			return "2";
		}
		
		else if (linkType.equals ("1"))
		{
			return "3";
		}
		else
		{
			return " ";
		}
	}

	void doToolbar (int index)
	{
		try
		{
			doToolbarIndex (index);
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Stylesheet toolbar dispatch by position. Only position 0 (colour) exists.
	 */
	void doToolbar2 (int index)
	{
		switch (index)
		{
			case 0:
				doRGB ();
				break;
		}
	}

	/**
	 * Images go only into the note body.
	 */
	void doImage ()
	{
		if (etTitle.hasFocus ())
		{
			Toast.makeText (this, "Cursor in Title", Toast.LENGTH_SHORT).show ();
		}
		else
		{
			getCloudImage ();
		}
	}

	/**
	 * Last text entered in the image URL dialog or the HTML tag dialog. dialogHtmlTag prefills its
	 * field with it, so an entry from either dialog can reappear there.
	 */
	String codingString = null;

	/**
	 * Request code for the photo picker; 0 differs from FILE_PICKER_INTENT_ID (123).
	 */
	final int photoPickerIntentID = 0;

	/**
	 * Asks for a web image URL. A blank entry opens the gallery picker instead.
	 */
	void getCloudImage ()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);

		imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);

		new SettingsDialog (this, "", "Enter Web Image URL", "Leave blank to use Image Gallery", false, new SettingsDialog.SettingsAction ()
		{
			public void action (String settingString)
			{
				try
				{
					codingString = settingString; // save global variable

					if (codingString.length () == 0)
					{
						getGalleryImage ();
					}
					else
					{   // insert imageLink
						setSelection ();
						// Collapsing the selection to its end inserts the tag after the selected
						// text instead of wrapping it.
						selStart = selEnd;

						if (! codingString.startsWith ("http://")
							&& ! codingString.startsWith ("https://"))
						{
							codingString = ("http://" + codingString);
						}

						// The tag is split so that doFormating leaves the cursor just before the
						// closing '>'. The setSelection call below then moves the cursor past it.
						String attr1 = "<img src=\"" + codingString + "\" width=\"50%\"";

						String attr2 = "" + ">";

						doFormating ("" + attr1, "" + attr2); // careful selStart is changed

						etNote.setSelection (etNote.getSelectionEnd () + 1);
					}
				}
				catch (Exception ex)
				{
					handleException (ex);
				}
			}
		});
	}

	/**
	 * Saves the draft before handing over to the picker. The result comes back through
	 * onActivityResult and is inserted on the next resume.
	 */
	void getGalleryImage ()
	{
		try
		{
			saveData ();

			Intent photoPickerIntent = new Intent (Intent.ACTION_PICK);

			photoPickerIntent.setType ("image/*");

			startActivityForResult (photoPickerIntent, photoPickerIntentID);
		}
		catch (Exception ex)
		{
			// Any failure to start the picker, such as no app handling the intent, only shows a
			// toast.
			Toast.makeText (this, "No Image Gallery", Toast.LENGTH_SHORT).show ();
		}
	}

	/**
	 * Creates an empty note with the given title and returns the id that DbSQL.createNode gives
	 * back.
	 */
	long createNewNote (String noteTitle) throws Exception
	{
		// return id of new note
		DbSQL db = openDb ();
		
		long id = db.createNode (noteTitle, "", "", "");
		
		closeDb (db);
		
		return id;
	}

	/**
	 * Opens the note search dialog to link the selection to an existing note or to a new one. The
	 * selection is captured before the dialog runs, and both actions read selStart/selEnd when the
	 * user makes a choice.
	 */
	void doHyperlink () throws Exception
	{
		if (inTitle ()) return;

		LayoutInflater imageInflater = getLayoutInflater ();

		boolean isNightMode = sharedPrefs.getBoolean ("isNightMode", false);

		calcDisplay (); // get titleSize

		if (searchDialog == null)
		{
			class MySearchAction implements SearchDialog.SearchAction
			{
				public void listAction (long selectedID)
				{
					try
					{
						DbSQL db = openDb ();

						db.findNode (selectedID);

						String title = db.getTitle ();

						closeDb (db);

						// With a selection the label stays empty and doFormating wraps the
						// selected text; with no selection the target note's title becomes the
						// label.
						final String replacement = (selStart != selEnd
													? "" : title); // label

						// make link to title note
						final String s = makeHyperLink ("" + selectedID
														, "" + replacement, false), endTag = "</a>";

						doFormating (s, endTag);

						markChanged ();
					}
					catch (Exception ex)
					{
						handleException (ex);
					}
				}

				/**
				 * Creates a note titled with the trimmed selection, or 'New Note' when there is
				 * none, and links to it.
				 */
				public void buttonAction (ArrayList<Long> alSelectedIDs)
				{
					try
					{
						String selectedTitle = ("" + etNote.getText ().toString ()
												.subSequence (selStart, selEnd)).trim ();

						if (selectedTitle.length () == 0)
						{
							selectedTitle = "New Note";
						}

						long newID = createNewNote (selectedTitle); // creates a new note

						final String replacement = (selStart != selEnd ? "" : selectedTitle);

						// The label here starts with a blank.
						String link = makeHyperLink (newID + "", " " + replacement, false), endTag = "</a>";

						doFormating (link, endTag);

						markChanged ();
					}
					catch (Exception ex)
					{
						handleException (ex);
					}
				}
			}

			SearchDialog.SearchAction action = new MySearchAction ();

            searchDialog = new SearchDialog (this, currentNetwork
                             , imageInflater, titleSize, action, sharedPrefs, true);
		}

		setSelection ();

		String selectedString = ("" + etNote.getText ().toString ().subSequence (selStart, selEnd)).trim ();

		// A non-empty selection becomes the initial search text; otherwise the previous search
		// text stays.
		if (selectedString.length () > 0) searchDialog.searchString = selectedString;

		etNote.requestFocus ();

		InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);

		imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);

		searchDialog.setDisplay (isNightMode, wideDisplay);

		searchDialog.run ();
	}

	/**
	 * Builds a link that calls goto with the note id. For example, ('42', 'Home', true) gives <a
	 * href="#"; onClick="goto(42)">Home</a>. With closeTag false the caller supplies '</a>'.
	 */
	public static String makeHyperLink (String sLinkID
										 , String name, boolean closeTag)
	{
		String s = "<a href=\"#\"; onClick=\"goto(" + sLinkID + ")\">" + name + (closeTag ? "</a>" : "");

		return s;
	}

	/**
	 * The current date formatted with each entry of dateFormats. initDates rebuilds it before each
	 * use.
	 */
	static String dates[];

	void initDates ()
	{
		dates = new String [dateFormats.length];
		
		int i = 0;
		
		for (String dateFormat : dateFormats)
			dates [i++] = makeDateStr (dateFormat);
	}

	/**
	 * Formats the current time with the given pattern. An invalid pattern yields an empty string
	 * instead of an exception.
	 */
	public static String makeDateStr (String sDateFormat)
	{
		String s = "";

		try
		{
			Calendar cal = Calendar.getInstance ();
			SimpleDateFormat sdf = new SimpleDateFormat (sDateFormat);
			s = "" + sdf.format (cal.getTime ());
		}
		catch (Exception ex)
		{
		}

		return s;
	}

	/**
	 * Rebuilds the dates so the inserted text shows the current time. It then uses this network's
	 * stored format index (default 0) and time option.
	 */
	void doDate ()
	{
		try
		{
			initDates ();

			insertDate (sharedPrefs.getInt (currentNetwork + DATE_FORMAT_KEY, 0)
						, sharedPrefs.getBoolean (currentNetwork + TIME_FORMAT_KEY, false));
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Inserts the chosen date, plus the time with blanks around it when doTime is set, at the
	 * selection start of whichever field has focus; selected text is not replaced. index must be
	 * within the dates array.
	 */
	void insertDate (int index, boolean doTime)
	{
		setSelection ();

		String s = dates [index] + " ";

		if (doTime)
		{
			s += " " + makeDateStr (timeFormat) + " ";
		}

		if (etTitle.hasFocus ()) etTitle.getText ().insert (etTitle.getSelectionStart (), s);
		else etNote.getText ().insert (etNote.getSelectionStart (), s);
	}

	/**
	 * Shows the date format dialog with this network's current choice. listAction stores the
	 * picked index and the time option; buttonAction stores only the time option.
	 */
	void setDateFormat ()
	{
		try
		{   // from menu, haven't initialized dates[] yet

			initDates ();
		
		currentDateIndex = sharedPrefs.getInt (currentNetwork + DATE_FORMAT_KEY, 0);

		boolean doTime = sharedPrefs.getBoolean (currentNetwork + TIME_FORMAT_KEY, false);

		boolean isNightMode = sharedPrefs.getBoolean ("isNightMode", false);

		class MyDateAction implements DateDialog.DateAction
		{ // inner class

			public void listAction (int selected, boolean doTime)
			{
				SharedPreferences.Editor e = sharedPrefs.edit ();

				e.putInt (currentNetwork + DATE_FORMAT_KEY, selected);
				
				// add time option
				e.putBoolean (currentNetwork+TIME_FORMAT_KEY, doTime);
				
				e.commit ();
			}

			public void buttonAction (boolean doTime)
			{
				SharedPreferences.Editor e = sharedPrefs.edit ();
				
				// add time option
				e.putBoolean (currentNetwork + TIME_FORMAT_KEY, doTime);
				
				e.commit ();
			}
		}

		new DateDialog (EditActivity.this, new MyDateAction (), dates
						, isNightMode, currentDateIndex, doTime).show ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Opens the colour picker for the body selection.
	 */
	void doRGB ()
	{
		if (inTitle ()) return;

		setSelection ();

		dialogColorPicker ();
	}

	void doHtmlTag ()
	{
		try
		{
			if (inTitle ()) return;

			setSelection ();

			dialogHtmlTag ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	void doPhone ()
	{
		try
		{
			if (inTitle ()) return;

			setSelection ();

			dialogPhone ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	void doEmail ()
	{
		try
		{
			if (inTitle ()) return;

			setSelection ();

			dialogEmail ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	void doCenter ()
	{
		if (inTitle ()) return;

		setSelection ();

		doFormating ("<center>", "</center>");
	}

	/**
	 * If the selection already contains '<li>', offers to strip the list tags; choosing No builds
	 * a new list instead.
	 */
	void doBullets ()
	{
		if (inTitle ()) return;

		setSelectionString ();

		if (selectionString.contains ("<li>"))
		{
			dialogOK ("Bullet List Selection"
					  , "Bullet list formatting detected. Remove bullet formatting tags?"
					  , "Yes", "No", new Runnable ()
					  {
						  public void run ()
						  {
							  removeBulletFormatting ();
						  }
					  }, new Runnable ()
					  {
						  public void run ()
						  {
							  dialogBullets ();
						  }
					  });
		}
		else
		{
			dialogBullets ();
		}
	}

	/**
	 * If the selection already contains '<td>', offers to strip the table tags; choosing No builds
	 * a new table instead.
	 */
	void doTable ()
	{
		if (inTitle ()) return;

		setSelectionString ();

		if (selectionString.contains ("<td>"))
		{
			dialogOK ("Table Selection"
					  , "Table formatting detected. Remove table formatting tags?"
					  , "Yes", "No", new Runnable ()
					  {
						  public void run ()
						  {
							  removeTableFormatting ();
						  }
					  }, new Runnable ()
					  {
						  public void run ()
						  {
							  dialogTable ();
						  }
					  });
		}
		else
		{
			dialogTable ();
		}
	}

	/**
	 * Example: '<table border="1px" style="width:100%">\n<tr>\n<td>a\n<td>b\n</table>\n' becomes
	 * 'a\nb\n'. The '.' in the regex does not cross line ends, so it removes only the opening
	 * line.
	 */
	void removeTableFormatting ()
	{
		// This undoes only the exact text that makeTable writes, newlines included.
		selectionString = selectionString
						  .replaceAll ("<table.*\".*\">\n", "") // border=\"1px\" style=\"width:100%\"
						  .replace ("</table>\n", "")
						  .replace ("<tr>\n", "")
						  .replace ("<td>", "");

		etNote.getText ().replace (selStart, selEnd, selectionString);		// leave selection
	}

	/**
	 * Reverses doBulletFormating: '<ul>\n<li>a\n<li>b\n</ul>\n' becomes 'a\nb\n'.
	 */
	void removeBulletFormatting ()
	{
		selectionString = selectionString
						  .replace ("<ul>\n", "")
						  .replace ("</ul>\n", "")
						  .replace ("<ol>\n", "")
						  .replace ("</ol>\n", "")
						  .replace ("<li>", "");

		etNote.getText ().replace (selStart, selEnd, selectionString);		// leave selection
	}

	/**
	 * Opens the heading size popup for the body selection.
	 */
	void doFontSize ()
	{
		try
		{
			if (inTitle ()) return;

			setSelection ();

			dialogHeader ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	void doUnderline ()
	{
		if (inTitle ()) return;

		setSelection ();

		doFormating ("<u>", "</u>");
	}

	void doItalic ()
	{
		if (inTitle ()) return;

		setSelection ();

		doFormating ("<i>", "</i>");
	}

	void doBold ()
	{
		if (inTitle ()) return;

		setSelection ();

		doFormating ("<b>", "</b>");
	}

	/**
	 * Formatting actions call this first. They act only on the body and show a toast when the
	 * title has focus.
	 */
	boolean inTitle ()
	{
		if (etTitle.hasFocus ())
		{
			Toast.makeText (this, "Cursor in Title", Toast.LENGTH_SHORT).show ();

			return true;
		}

		return false;
	}

	/**
	 * Inserts the closing text first so that selStart is not shifted by the opening text. The
	 * cursor ends after the wrapped text and before attr2: selStart 5, selEnd 8 and '<b>' give
	 * position 11. With no selection the cursor lands between the two tags.
	 */
	void doFormating (String attr1, String attr2)
	{
		try
		{   // wrap the selection in attr1 ... attr2
			
			setSafeSelection ();
			
			etNote.getText ().insert (selEnd, attr2);
			etNote.getText ().insert (selStart, attr1);
			etNote.setSelection (selStart + attr1.length () + (selEnd - selStart)); // do not place cursor in between tags
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Turns each selected line into a list item and wraps the items in prefix and suffix. The
	 * cursor goes after the last item, before the suffix. It relies on the bounds set by
	 * setSafeSelection in dialogBullets.
	 */
	void doBulletFormating (String prefix, String suffix)
	{
		try
		{
			String s = etNote.getText ().toString ().substring (selStart, selEnd);

			s = makeListItemString (s);

			final String s1 = (prefix + s + suffix);

			etNote.getText ().replace (selStart, selEnd, s1);

			etNote.setSelection (selStart + prefix.length () + s.length ()); // place cursor after the list items
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * 'a\nb' gives '<li>a\n<li>b'. An empty selection gives a single '<li>', because split returns
	 * one empty string.
	 */
	String makeListItemString (String s)
	{ // prefixes each line with <li>, keeping the line breaks between lines
		String [] sa = s.split ("\n");

		int countLines = sa.length;

		String result = "";

		for (String s1 : sa)
		{
			result += "<li>" + s1 + ((--countLines) > 0 ? "\n" : "");
		}

		return result;
	}

	/**
	 * An empty selection would split into one empty line, so the list is cleared and every cell
	 * gets a default 'row.column' label. Lines beyond the requested cells add more rows in
	 * makeTable.
	 */
	void doTableFormating (int numRows, int numCols)
	{
		try
		{   // each selected line fills one table cell
			
			ArrayList<String> alTrim = new ArrayList<String> (Arrays.asList (selectionString.split ("\n")));
			
			if (selectionString.length () == 0) alTrim.clear ();
			
			String s1 = makeTable (numRows, numCols, alTrim);
			
			while (alTrim.size () > 0)
				s1 += alTrim.remove (0) + "\n";
			
			etNote.getText ().replace (selStart, selEnd, s1);
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Writes at least numRows rows and keeps adding rows while lines remain, so every line is
	 * used. For example, 2 rows by 2 columns with lines a, b, c gives cells a, b / c, 2.2. Cells
	 * have no closing tags.
	 */
	String makeTable (int numRows, int numCols
					  , ArrayList<String> alTrim)
	{
		String s = "<table border=\"1px\" style=\"width:100%\">" + "\n";

		int i = 1;

		for (; i <= numRows || alTrim.size () > 0; ++i)
			s += makeTableRow (i, numCols, alTrim);

		s += "</table>" + "\n";

		return s;
	}

	/**
	 * numRows holds this row's own number here, and cells without a line are labelled
	 * 'row.column'. Each call removes up to numCols lines from alTrim.
	 */
	String makeTableRow (int numRows, int numCols, ArrayList<String> alTrim)
	{
		String s = "<tr>" + "\n";

		for (int i = 1; i <= numCols; ++i)
			s += "<td>" + (alTrim.size () > 0
						   ? alTrim.remove (0) : (numRows + "." + i)) + "\n";

		return s;
	}

	/**
	 * Two-button confirmation in which either action may be null. Cancelling, for example with
	 * Back, runs neither action.
	 */
	void dialogOK (String title, String message
				   , String bYes, String bNo, final Runnable dialogActionTrue, final Runnable dialogActionFalse)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder (this);

			builder.setMessage (message)
			.setCancelable (true)
			.setOnCancelListener (new DialogInterface.OnCancelListener ()
			{   // back button
				public void onCancel (DialogInterface actionDialog)
				{
				}
			})
			.setPositiveButton (bYes, new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface actionDialog, int id)
				{   // button action
					if (dialogActionTrue != null) dialogActionTrue.run ();
				}
			})
			.setTitle (title)

			.setNegativeButton (bNo, new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface actionDialog, int id)
				{
					if (dialogActionFalse != null) dialogActionFalse.run ();
				}
			});

			AlertDialog alert = builder.create ();

			alert.show ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Asks for the number of columns and rows, with 2 by 2 as the default.
	 */
	void dialogTable ()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder (this);

			builder.setTitle ("Table");

			// inflate custom layout
			LayoutInflater factory = getLayoutInflater ();

			final LinearLayout linearLayout = (LinearLayout) factory.inflate (R.layout.table, null);

			etTableColumns = (EditText) linearLayout.findViewById (R.id.tableColumns);

			etTableRows = (EditText) linearLayout.findViewById (R.id.tableRows);

			etTableColumns.setText ("2");
			etTableRows.setText ("2");

			etTableColumns.requestFocus ();

			etTableColumns.setSelection (1);

			etTableColumns.setTextColor (Color.BLACK);

			etTableRows.setTextColor (Color.BLACK);

			etTableColumns.setBackgroundColor (Color.WHITE);

			etTableRows.setBackgroundColor (Color.WHITE);

			builder.setView (linearLayout);

			builder.setPositiveButton ("Ok", new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface dialog, int whichButton)
				{
					String sCols = etTableColumns.getText ().toString ();

					String sRows = etTableRows.getText ().toString ();

					// Empty fields count as 1, and the values are then clamped to 1 to 50 columns
					// and 1 to 100 rows.
					if (sCols.length () == 0) sCols = "1";
					if (sRows.length () == 0) sRows = "1";

					int numColumns = Integer.parseInt (sCols);
					int numRows = Integer.parseInt (sRows);

					numColumns = Math.min (Math.max (numColumns, 1), 50);
					numRows = Math.min (Math.max (numRows, 1), 100);

					doTableFormating (numRows, numColumns);
				}
			});

			InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);

			imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);

			builder.show ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	String colorChoice = null;

	/**
	 * Binds the picker views to the fields that updateColorDialog and the seekbar listener use, so
	 * it must run before them. The dialog opens with the last chosen colour, and OK inserts it at
	 * the selection captured by doRGB.
	 */
	void dialogColorPicker ()
	{
		try
		{
			colorDialog = new AlertDialog.Builder (this);

			colorDialog.setTitle (null);

			LayoutInflater inflater = getLayoutInflater ();

			LinearLayout llColors = (LinearLayout) inflater
									.inflate (R.layout.colorpicker
											  , null);

			colorDialog.setView (llColors);

			ivChosenColor = (ImageView) llColors.findViewById (R.id.editChosenColor);
			sbRed = (SeekBar) llColors.findViewById (R.id.editSeekRed);
			tvRed = (TextView) llColors.findViewById (R.id.editValueR);
			sbGreen = (SeekBar) llColors.findViewById (R.id.editSeekGreen);
			tvGreen = (TextView) llColors.findViewById (R.id.editValueG);
			sbBlue = (SeekBar) llColors.findViewById (R.id.editSeekBlue);
			tvBlue = (TextView) llColors.findViewById (R.id.editValueB);

			sbRed.setOnSeekBarChangeListener (sbMyChangeListener);
			sbGreen.setOnSeekBarChangeListener (sbMyChangeListener);
			sbBlue.setOnSeekBarChangeListener (sbMyChangeListener);

			updateColorDialog ();
			updateColorSeekbars ();

			Button buttonGrey = (Button) llColors.findViewById (R.id.editGrey);
			buttonGrey.setBackgroundColor (Color.rgb (127, 127, 127));

			colorDialog.setPositiveButton ("Ok", new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface dialog, int whichButton)
				{
					insertColor ();
				}
			});

			colorDialog.show ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * imageChoice carries a picked image path from onActivityResult to loadState. null means
	 * nothing is pending; an empty string means a pick with no usable path.
	 */
	String imageChoice = null, docChoice = null;

	/**
	 * Row n of the popup wraps the selection in an h(n+1) tag pair: '1 Largest' is row 0 and gives
	 * <h1> and </h1>.
	 */
	void dialogHeader ()
	{   // called by doFontSize ();
		try
		{
			String [] sa = new String []
			{
				"1 Largest", "2 Larger", "3 Large", "4 Medium",
				"5 Smaller", "6 Smallest"
			};

			class OnHeaderPopupListener implements Popup_menu.ReadyListener
			{
				public void ready (int n)
				{
					final String param1 = "<h" + (n + 1) + ">", param2 = "</h" + (n + 1) + ">";

					doFormating (param1, param2);
				}
			}

			OnHeaderPopupListener listener = new OnHeaderPopupListener ();

			boolean isNightMode = sharedPrefs.getBoolean ("isNightMode", false);

			calcDisplay (); // get titleSize

			new Popup_menu (this, sa, listener, isNightMode, "Size", wideDisplay).show ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Returns the drawable's own bitmap when it has one. Otherwise it draws the drawable into a
	 * new ARGB bitmap of its intrinsic size, or 1 by 1 when no size is reported.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable)
	{
		if (drawable instanceof BitmapDrawable)
		{
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

			if (bitmapDrawable.getBitmap () != null)
			{
				return bitmapDrawable.getBitmap ();
			}
		}

		Bitmap bitmap = null;

		if (drawable.getIntrinsicWidth () <= 0 || drawable.getIntrinsicHeight () <= 0)
		{
			bitmap = Bitmap.createBitmap (1, 1, Bitmap.Config.ARGB_8888);
		}
		else
		{
			bitmap = Bitmap.createBitmap (drawable.getIntrinsicWidth ()
										 , drawable.getIntrinsicHeight ()
										 , Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas (bitmap);

		drawable.setBounds (0, 0, canvas.getWidth (), canvas.getHeight ());

		drawable.draw (canvas);

		return bitmap;
	}

	/**
	 * Uses the app list cached in MainActivity once it has been built. The first time, it loads
	 * the list on a background thread behind a progress dialog and shows it from appHandler.
	 */
	void doAppLink ()
	{
		if (MainActivity.appList == null)
		{
			progDialog = new ProgressDialog (this);

			progDialog.setTitle ("Getting Apps");

			progDialog.setMessage ("Please wait...");

			progDialog.show ();

			new AppDialogThread ();
		}
		else
		{
			appDialog ();
		}
	}

	/**
	 * Collects launchable activities, sorts them by label ignoring case, and fills
	 * MainActivity.appList plus the parallel appNames used as popup rows. When two neighbouring
	 * labels match, both rows get the package name in parentheses so they can be told apart.
	 */
	void getApps ()
	{
		try
		{
			final PackageManager pm = getPackageManager ();

			Intent mainIntent = new Intent (Intent.ACTION_MAIN, null);

			mainIntent.addCategory (Intent.CATEGORY_LAUNCHER);

			List<ResolveInfo> resolvedList = pm.queryIntentActivities (mainIntent, 0);

			ArrayList<AppInfo> alTmp = new ArrayList<AppInfo> ();

			for (ResolveInfo ri : resolvedList)
			{
				// Each launcher activity becomes one entry, so a package with several launcher
				// activities appears several times.
				alTmp.add (new AppInfo (ri.activityInfo.packageName, (String) ri.loadLabel (pm)));
			}

			AppInfo [] appList = new AppInfo [alTmp.size ()];

			int i = 0;

			for (AppInfo appInfo : alTmp)
			{
				appList [i++] = appInfo;
			}

			Arrays.sort (appList, new Comparator<AppInfo> ()
			{
				@Override
				public int compare (AppInfo appInfo1, AppInfo appInfo2)
				{
					return (appInfo1.appName.compareToIgnoreCase (appInfo2.appName));
				}
			});

			// Stored statically, so the list survives for later edits and doAppLink skips the
			// rebuild.
			MainActivity.appList = appList; // save apps in static variable
			MainActivity.appNames = new String [alTmp.size ()];

			MainActivity.appNames [0] = MainActivity.appList [0].appName;

			for (i = 1; i < MainActivity.appList.length; ++i)
			{
				if (MainActivity.appList [i].appName.compareToIgnoreCase (MainActivity.appList [i - 1].appName) == 0)
				{ // duplicate names: add package names
					MainActivity.appNames [i] = MainActivity.appList [i].appName + "\n("
												+ MainActivity.appList [i].pkgName + ")";

					MainActivity.appNames [i - 1] = MainActivity.appList [i - 1].appName + "\n("
													+ MainActivity.appList [i - 1].pkgName + ")";
				}
				else
				{
					MainActivity.appNames [i] = MainActivity.appList [i].appName;
				}
			}
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Saves the chosen app's icon as a PNG under nl_images, named after the app or, if that file
	 * already exists, after the package. It then opens the link dialog prefilled with the package
	 * name and label. 'com.' is the prefix doLink checks a selection against to decide whether it
	 * is a target.
	 */
	class OnAppPopupListener implements Popup_menu.ReadyListener
	{
		public void ready (int which)
		{
			try
			{
				Drawable dwIcon = getPackageManager ().getApplicationIcon (MainActivity.appList [which].pkgName);

				Bitmap bitmap = drawableToBitmap (dwIcon);

				File dir = getExternalFilesDir ("nl_images");

				String imageFileStr = MainActivity.appList [which].appName + ".png", prefixStr = "com.";

				File imageFile = new File (dir, imageFileStr);

				if (imageFile.exists ())
				{
					imageFileStr = MainActivity.appList [which].pkgName + ".png";
					imageFile = new File (dir, imageFileStr);
				}

				FileOutputStream outstream = new FileOutputStream (imageFile);

				bitmap.compress (Bitmap.CompressFormat.PNG, 100, outstream); // 100 = highest quality)

				outstream.flush ();

				outstream.close ();

				doLink (imageFileStr, "run", prefixStr
						, MainActivity.appList [which].pkgName
						, MainActivity.appList [which].appName);
			}
			catch (Exception ex)
			{
				handleException (ex);
			}
		}
	}

	/**
	 * The popup rows are appNames, so the chosen index also indexes appList.
	 */
	void appDialog ()
	{
		OnAppPopupListener listener = new OnAppPopupListener ();

		boolean isNightMode = sharedPrefs.getBoolean ("isNightMode", false);

		calcDisplay (); // get titleSize

		new Popup_menu (this, MainActivity.appNames, listener, isNightMode
						, MainActivity.appNames.length + " Apps", wideDisplay).show ();
	}

	/**
	 * The order matches the popup rows in dialogBullets.
	 */
	static enum BulletOption
	{
		UNORDERED_LIST, ORDERED_LIST, LIST_ITEMS
	}

	/**
	 * Clamps the selection before showing the list choices. Entries n of saT1 and saT2 give the
	 * prefix and suffix for row n. Add List Items uses empty ones and only adds <li> to each line.
	 */
	void dialogBullets ()
	{
		try
		{
			setSafeSelection ();
			
			final String [] sa = {
				"New Unordered List", "New Ordered List", "Add List Items"
			};

			final String [] saT1 = 
            { // list prefixes
				"<ul>\n", "<ol>\n", ""
			};

			final String [] saT2 = 
            { // list suffixes
				"\n</ul>\n", "\n</ol>\n", ""
			};                                                                            
			
			class OnBulletPopupListener implements Popup_menu.ReadyListener
			{
				public void ready (int n)
				{
					switch (BulletOption.values () [n])
					{
						case UNORDERED_LIST: // create new unordered list
							doBulletFormating (saT1 [n], saT2 [n]);
							break;
							
						case ORDERED_LIST: // create new ordered list
							doBulletFormating (saT1 [n], saT2 [n]);
							break;
							
						case LIST_ITEMS: // add list items
							doBulletFormating (saT1 [n], saT2 [n]);
							break;
							
					}
				}
			}

			OnBulletPopupListener listener = new OnBulletPopupListener ();

			boolean isNightMode = sharedPrefs.getBoolean ("isNightMode", false);

			calcDisplay (); // get titleSize

			new Popup_menu (this, sa, listener, isNightMode, "Bullet List", wideDisplay).show ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Remembers the Twin checkbox between HTML tag dialogs.
	 */
	boolean isCheckedCbTwin = false;

	/**
	 * Builds the target and name dialog for web, doc and app links. prefix is the onClick function
	 * written into the link ('run', 'doc') or 'www' for a web link; prefix2 is the scheme a
	 * selected target starts with. A non-empty prefillCode is used as the target on OK, whatever
	 * the field holds by then.
	 */
	void doLink (String webIconFileName, String prefix, String prefix2
				 , String prefillCode, String prefillName)
	{   // called for web, doc and app links
		try
		{   // show dialog to enter link target and name
			
			// Links go into the body, so focus moves there before the selection is read.
			if (etTitle.hasFocus ()) etNote.requestFocus ();
			
			setSelection ();
			
			AlertDialog.Builder builder = new AlertDialog.Builder (this);
			
 			LinearLayout llLayout = new LinearLayout (this);
			
			llLayout.setOrientation (LinearLayout.VERTICAL);
			llLayout.setPadding (60, 0, 20, 0);
            
			builder.setTitle (linkTitle);
			
			etCoding = new EditText (this);
			etCoding.setHint ("URL");
			
			etName = new EditText (this);
			etName.setHint ("Optional Name");
			
			final CheckBox cbWithIcon = new CheckBox (this);
			cbWithIcon.setChecked (withIcon);
			cbWithIcon.setText ("With Icon");
			
			etCoding.setTextColor (Color.BLACK);
			etName.setTextColor (Color.BLACK);
			etCoding.setBackgroundColor (Color.WHITE);
			etName.setBackgroundColor (Color.WHITE);
			
			// Web links start blank; doc and app links show the picked target and name.
			if (!prefix.equals ("www"))
			{   // prefill everything except web links
				etCoding.setText (prefillCode);
				etName.setText (prefillName);
			}
			
			etCoding.requestFocus ();
            
			builder.setPositiveButton ("Ok", new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface dialog, int whichButton)
				{
					String sCode = prefillCode.length () == 0 ? etCoding.getText ().toString ().trim () : prefillCode; // includes protocol
					
					if (prefix2.equals ("http") && !sCode.startsWith ("http://")
						&& !sCode.startsWith ("https://")) // add protocol if needed
					{
						sCode = ("http://" + sCode);
					}
					
					String sLinkName = etName.getText ().toString ().trim ();
					
					if (sLinkName.length () == 0) // default name = address minus protocol
					{
						sLinkName = sCode.contains ("//") ? sCode.split ("//", 2)[1] : sCode;
					}
					
					// With the checkbox on, the link is a one-cell table that holds the icon link
					// and the name. With it off, a web link is a plain href anchor, and other
					// links keep the onClick call with the name as their text.
					final String img = String.format ("<img class=\"icon\" src=\"%s\">" 
													  , "nl_images/" + webIconFileName)
					,
					
					classIcon = String.format ("<a href=\"#\"; onClick=\"%s('%s')\">%s</a>"
											   , prefix, sCode, (cbWithIcon.isChecked () ? img : sLinkName)),
					
					tableImg = String.format ("<table class=\"icon\"><tr><td>%s\n%s\n<td>\n</table>"
											  , classIcon, sLinkName),
					
					wwwUrl = prefix.equals ("www") ? String.format ("<a href=\"%s\">%s</a>", sCode, sLinkName) : classIcon,
					
					replacement = (withIcon = cbWithIcon.isChecked ()) ? tableImg : wwwUrl;
					
					// erase selection then replace selection
					etNote.getText ().replace (selStart, selEnd, "");
					// Replaces the selection captured when the dialog opened.
					etNote.getText ().insert (selStart, replacement);
					
					// if title is empty, set title to link name
					if (etTitle.getText ().length () == 0) etTitle.setText (sLinkName);
				}
			});
			
			// Except for app links, an empty name defaults to the note title.
			if (!prefix.equals ("run") && etName.getText ().length () == 0 && etTitle.getText ().length () > 0)
				etName.setText (etTitle.getText ().toString ());
			
			selText = "";
			
			setSafeSelection ();
			
			// A selection that starts (ignoring case) with prefix2 is taken as the target and
			// locked; any other selection is locked as the name.
			if (selStart < selEnd)
			{
				selText = ("" + etNote.getText ().toString ()
						   .subSequence (selStart, selEnd)).trim ();
				
				// selection is either the link target or its name

				if (selText.toLowerCase ().startsWith (prefix2))
				{
					etCoding.setText (selText);
					etCoding.setEnabled (false);
					etName.setEnabled (true);
					etName.requestFocus ();

					isCode = true;
				}
				else // Selection is a Name.
				{
					etName.setText (selText);
					etName.setEnabled (false);
					etCoding.setEnabled (true);
					etCoding.requestFocus ();
					
					isCode = false;
				}
			}
			
			llLayout.addView (etCoding);
			llLayout.addView (etName);
			llLayout.addView (cbWithIcon);
			
			builder.setView (llLayout);
			
			builder.show ();
			
			InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
			
			imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	void dialogEmail ()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder (this);

			builder.setTitle ("Insert Email Address");

			LinearLayout llLayout = new LinearLayout (this);

			llLayout.setPadding (65, 0, 20, 0);

			llLayout.setOrientation (LinearLayout.VERTICAL);

			etCoding = new EditText (this);

			etCoding.setHint ("Email Address");

			etName = new EditText (this);

			etName.setHint ("Optional Name");

			etCoding.setTextColor (Color.BLACK);

			etName.setTextColor (Color.BLACK);

			etCoding.setBackgroundColor (Color.WHITE);

			etName.setBackgroundColor (Color.WHITE);

			etCoding.requestFocus ();

			builder.setPositiveButton ("Ok", new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface dialog, int whichButton)
				{
					String sCode = etCoding.getText ().toString ().trim ();

					String sLink = etName.getText ().toString ().trim ();

					final String strPrefix = "<a href=\"mailto:", strSuffix = "</a>";

					String start = strPrefix, end = strSuffix;

					final boolean noSelection = (selStart == selEnd);

					if (noSelection)
					{
						// With no name, the address is also used as the label.
						end = (sLink.length () != 0 ? sLink : sCode) + strSuffix;

						start += "" + sCode + "\">";
					}
					else if (isCode && sLink.length () > 0) // selected address, append "name</a>"
					{
						end = "\">" + sLink + strSuffix;
					}
					else
					{
						start += "" + sCode + "\">";
					}

					doFormating (start, end);
				}
			});

			if (selStart < selEnd)
			{
				final String st = ("" + etNote.getText ().toString ().subSequence (selStart, selEnd)).trim ();

				// Selected text that contains '@' is treated as the address.
				if (st.contains ("@"))
				{
					etCoding.setText (st);
					etCoding.setEnabled (false);
					etName.setEnabled (true);
					etName.requestFocus ();

					isCode = true;
				}
				else
				{
					etName.setText (st);
					etName.setEnabled (false);
					etCoding.setEnabled (true);
					etCoding.requestFocus ();

					isCode = false;
				}
			}

			llLayout.addView (etCoding);
			llLayout.addView (etName);

			builder.setView (llLayout);

			builder.show ();

			InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);

			imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Builds the same three shapes as dialogEmail, with a tel: href.
	 */
	void dialogPhone ()
	{

		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder (this);

			builder.setTitle ("Insert Telephone Number");

			LinearLayout llLayout = new LinearLayout (this);

			llLayout.setPadding (65, 0, 20, 0);

			llLayout.setOrientation (LinearLayout.VERTICAL);

			etCoding = new EditText (this);

			etCoding.setHint ("Telphone Number");

			etName = new EditText (this);

			etName.setHint ("Optional Name");

			etCoding.setTextColor (Color.BLACK);

			etName.setTextColor (Color.BLACK);

			etCoding.setBackgroundColor (Color.WHITE);

			etName.setBackgroundColor (Color.WHITE);

			etCoding.requestFocus ();

			builder.setPositiveButton ("Ok", new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface dialog, int whichButton)
				{
					String sCode = etCoding.getText ().toString ().trim ();
					String sLink = etName.getText ().toString ().trim ();

					final String strPrefix = "<a href=\"tel:", strSuffix = "</a>";

					String start = strPrefix, end = strSuffix;

					final boolean noSelection = (selStart == selEnd);

					if (noSelection)
					{
						end = (sLink.length () != 0 ? sLink : sCode) + strSuffix;

						start += "" + sCode + "\">";
					}
					else if (isCode && sLink.length () > 0) // selected number, append "name</a>"
					{
						end = "\">" + sLink + strSuffix;
					}
					else
					{
						start += "" + sCode + "\">";
					}

					doFormating (start, end);
				}
			});

			if (selStart < selEnd)
			{
				final String st = ("" + etNote.getText ().toString ().subSequence (selStart, selEnd)).trim ();

				// A selection starting with a digit or '+' is treated as the number. After the
				// trim, a blank selection gives an empty string, which is taken as a name.
				final char c = st.length () > 0 ? st.charAt (0) : ' ';

				if (Character.isDigit (c) || c == '+')
				{
					etCoding.setText (st);
					etCoding.setEnabled (false);
					etName.setEnabled (true);
					etName.requestFocus ();

					isCode = true;
				}
				else
				{
					etName.setText (st);
					etName.setEnabled (false);
					etCoding.setEnabled (true);
					etCoding.requestFocus ();

					isCode = false;
				}
			}

			llLayout.addView (etCoding);
			llLayout.addView (etName);

			builder.setView (llLayout);

			builder.show ();

			InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);

			imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Prefills the field with codingString, the last tag or image URL entered.
	 */
	void dialogHtmlTag ()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder (this);

			builder.setTitle ("Insert Html Tag");

			LinearLayout llLayout = new LinearLayout (this);

			llLayout.setPadding (65, 0, 20, 0);

			llLayout.setOrientation (LinearLayout.VERTICAL);

			etCoding = new EditText (this);

			etCoding.setHint ("Tag Name");

			etCoding.setText (codingString == null ? "" : codingString);

			etCoding.setTextColor (Color.BLACK);
			etCoding.setBackgroundColor (Color.WHITE);
			etCoding.requestFocus ();

			llLayout.addView (etCoding);

			cbTwin = new CheckBox (this);
			cbTwin.setText ("Twin");
			cbTwin.setChecked (isCheckedCbTwin);
			llLayout.addView (cbTwin);

			builder.setView (llLayout);

			builder.setPositiveButton ("Ok", new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface dialog, int whichButton)
				{
					codingString = etCoding.getText ().toString (); // save global

					isCheckedCbTwin = cbTwin.isChecked (); // save global

					String attr1 = "", attr2 = "";

					// input format: tag[,attribute,value]
					String [] sa = codingString.split (",");

					// An empty tag name inserts "<br>", and a name starting with a blank inserts
					// "&nbsp;". Otherwise "div,class,x" becomes <div class="x">. The attribute is
					// used only when exactly three parts are given.
					if (sa [0].length () == 0)
					{
						attr1 = "<br>";
						attr2 = "";
					}
					else if (sa [0].startsWith (" "))
					{
						attr1 = "&nbsp;";
						attr2 = "";
					}
					else
					{
						sa [0] = sa [0].toLowerCase ();

						// Twin adds the matching closing tag. Without it only the opening tag is
						// inserted, e.g. 'hr' gives <hr>.
						attr2 = cbTwin.isChecked () ? "</" + sa [0] + ">" : "";

						attr1 = "<" + sa [0] + ">";

						if (sa.length == 3)
						{
							attr1 = "<" + sa [0] + " " + sa [1] + "=\"" + sa [2] + "\">";
						}
					}

					doFormating ("" + attr1, "" + attr2);
				}
			});

			builder.show ();

			InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);

			imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}
	
	/**
	 * Copies the moved bar's progress into its colour component and refreshes the swatch and hex
	 * labels. It also runs when updateColorSeekbars sets the progress.
	 */
	SeekBar.OnSeekBarChangeListener sbMyChangeListener = new SeekBar.OnSeekBarChangeListener ()
	{
		public void onProgressChanged (SeekBar seekBar, int arg, boolean from_user)
		{
			int id = seekBar.getId ();
			
			switch (id)
			{	
				
				case R.id.editSeekRed:
					valRed = sbRed.getProgress ();
					break;
					
				case R.id.editSeekGreen:
					valGreen = sbGreen.getProgress ();
					break;
					
				case R.id.editSeekBlue:
					valBlue = sbBlue.getProgress ();
					break;
			}
			
			updateColorDialog ();
		}
		
		public void onStartTrackingTouch (SeekBar seekBar)
		{
		}
		
		public void onStopTrackingTouch (SeekBar seekBar)
		{
		}
	};
	
	/**
	 * The labels show two-digit hex, e.g. 127 gives 'R #7F'.
	 */
	void updateColorDialog ()
	{
		try
		{
			ivChosenColor.setBackgroundColor (Color.rgb (valRed, valGreen, valBlue));
			String msg1 = String.format ("R #%02X", valRed);
			String msg2 = String.format ("G #%02X", valGreen);
			String msg3 = String.format ("B #%02X", valBlue);
			tvRed.setText (msg1);
			tvGreen.setText (msg2);
			tvBlue.setText (msg3);
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}
	
	void updateColorSeekbars ()
	{
		try
		{
			sbRed.setProgress (valRed);
			sbGreen.setProgress (valGreen);
			sbBlue.setProgress (valBlue);
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Accept goes through maybeReturn, which can still refuse an invalid title and stay open.
	 * Discard marks the edit unchanged and finishes with isBackButton set, so saveData keeps
	 * neither the draft nor the selection.
	 */
	void returnDialog ()
	{   // ask user to accept or discard changes
		try
		{
			dialogOK ("Return"
					  , "Accept Changes?"
					  , "Accept", "Discard", new Runnable ()
					  {
						  public void run ()
						  {
							  maybeReturn ();
						  }
					  }, new Runnable ()
					  {
						  public void run ()
						  {
							  isBackButton = true;

							  markUnchanged ();

							  finish ();
						  }
					  });
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * For a new note the title is set to ABORT in the database before the dialog appears, so it
	 * stays even if the user then picks Cancel. A later save through maybeReturn writes the typed
	 * title again.
	 */
	void cancelEdit ()
	{
		try
		{
			if (newNote)
			{   // set note title to notelynx_abort (current note)
				
				DbSQL db = openDb ();
				
				db.findNode (currentID);
				
				db.updateNode (currentID, ABORT, db.getNote ()
							   , db.getLinksStr (), db.getLinkTypesStr ());
				
				closeDb (db);
			}
			
			// ask user to confirm cancel
			dialogOK ("Cancel Edit"
					  , "Changes will not be saved. Continue?"
					  , "OK", "Cancel", new Runnable ()
					  {
						  public void run ()
						  {
							  isBackButton = true;

							  markUnchanged ();

							  finish ();
						  }
					  }, null);
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Reads the night mode preference into isNightMode and applies matching colours to both
	 * fields, the main layout, the top toolbar and the link type button.
	 */
	void setNightmode ()
	{

		try
		{
			isNightMode = sharedPrefs.getBoolean ("isNightMode", false);

			if (isNightMode)
			{
				textColor = Color.WHITE;
				bgColour = Color.BLACK;
				etTitle.getBackground ().setColorFilter (Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
				etNote.getBackground ().setColorFilter (Color.rgb (0, 0, 0), PorterDuff.Mode.MULTIPLY);
				etTitle.setTextColor (Color.WHITE);
				etNote.setTextColor (Color.rgb (192, 192, 192));
			}
			else
			{
				textColor = Color.BLACK;
				bgColour = Color.WHITE;
				etTitle.getBackground ().setColorFilter (Color.WHITE, PorterDuff.Mode.MULTIPLY);
				etNote.getBackground ().setColorFilter (Color.WHITE, PorterDuff.Mode.MULTIPLY);
				etTitle.setTextColor (Color.BLACK);
				etNote.setTextColor (Color.BLACK);
			}

			// backgrounds:
			LinearLayout mainlayout = (LinearLayout) findViewById (R.id.llEdit);
			LinearLayout topToolbar = (LinearLayout) findViewById (R.id.llEdit2);
			ImageButton ibLinkType = (ImageButton) findViewById (R.id.ibEdit);

			mainlayout.setBackgroundColor (bgColour);
			topToolbar.setBackgroundColor (bgColour);
			ibLinkType.setBackgroundColor (bgColour);
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}
	
	/**
	 * Only flips the stored flag; setNightmode applies it.
	 */
	void toggleNightmode ()
	{
		try
		{
			SharedPreferences sp = getSharedPreferences ("MyPrefsFile", 0);

			boolean isNightMode = sp.getBoolean ("isNightMode", false);

			SharedPreferences.Editor e = sp.edit ();

			e.putBoolean ("isNightMode", !isNightMode);

			e.commit ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Sets editedKey and doSortKey in the preferences file; markUnchanged clears both.
	 */
	void markChanged ()
	{
		try
		{
			SharedPreferences sp = getSharedPreferences ("MyPrefsFile", 0);
			
			final SharedPreferences.Editor e = sp.edit ();

			e.putBoolean ("editedKey", true);
			e.putBoolean ("doSortKey", true);

			e.commit ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	void markUnchanged ()
	{
		try
		{
			SharedPreferences sp = getSharedPreferences ("MyPrefsFile", 0);
			final SharedPreferences.Editor e = sp.edit ();

			e.putBoolean ("editedKey", false);
			e.putBoolean ("doSortKey", false);

			e.commit ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Formats the components as #RRGGBB, e.g. 255, 127, 0 gives '#FF7F00'. In a stylesheet only
	 * '#FF7F00;' is inserted, before the selection; elsewhere the selection is wrapped in a font
	 * tag.
	 */
	void insertColor ()
	{
		try
		{
			colorChoice = String.format ("#%02X%02X%02X", valRed, valGreen, valBlue);
			
			String attr1 = "", attr2 = "";
			
			if (isStylesheet)
			{
				attr1 += colorChoice + ";";
			}
			else
			{
				
				attr1 += "<font color=\"" + colorChoice + "\">";
				attr2 = "</font>"; // endTag
			}
			
			doFormating (attr1, attr2);
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Feeds the horizontal toolbar from iaToolbarIcons, or from iaToolbarIcons2 for stylesheets.
	 * Taps dispatch by position, and long taps show the matching label.
	 */
	void setToolbar ()
	{
		try
		{
			HorizontalListView horizontalListView = (HorizontalListView) findViewById (R.id.listview);

			BaseAdapter ba = new BaseAdapter()
			{
				public int getCount ()
				{
					return isStylesheet ? iaToolbarIcons2.length : iaToolbarIcons.length;
				}
				public Object getItem (int position)
				{
					return null;
				}
				public long getItemId (int position)
				{
					return 0;
				}
				public View getView (int position, View view, ViewGroup parent)
				{
					LayoutInflater inflater = LayoutInflater.from (parent.getContext ());

					// Each call inflates a new item view instead of reusing the one passed in.
					view = inflater.inflate (R.layout.viewitem, null);

					ImageView imageView = (ImageView) view.findViewById (R.id.image);

					imageView.setImageResource (isStylesheet ? iaToolbarIcons2 [position] : iaToolbarIcons [position]);

					return view;
				}
			};

			// listen for toolbar icon clicks
			horizontalListView.setOnItemClickListener (new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick (AdapterView<?> av, View view, int i, long l)
				{
					// run the toolbar action for edit or stylesheet mode
					if (isStylesheet) { doToolbar2 (i); }
					else { doToolbar (i); }
				}
			});

			horizontalListView.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener ()
			{
				public boolean onItemLongClick (AdapterView<?> av, View view, int position, long id)
				{
					// msg and msg2 are indexed by toolbar position, so they must follow the order of
					// iaToolbarIcons and iaToolbarIcons2.
					Toast.makeText (EditActivity.this, (isStylesheet ? msg2 : msg) [position], Toast.LENGTH_LONG).show ();

					return true;
				}
			});

			horizontalListView.setAdapter (ba);
		}

		catch (Exception ex)
		{
			handleException (ex);
		}
	}

	/**
	 * Replaces every fromStrings[i] with toStrings[i], in array order, so toStrings must be at
	 * least as long. An empty string returns at once.
	 */
	public static String replaceTokens (String s, String [] fromStrings
										, String [] toStrings)
	{
		if (s.length () == 0) return "";
		
		int i = 0;
		
		for (String token : fromStrings)
			s = s.replace (token, toStrings [i++]);
		
		return s;
	}

	/**
	 * Walks the string one character at a time and flips replaced at each bound from
	 * getHtmlTagBounds, so text from a '<' up to its '>' is copied unchanged. Outside tags, blanks
	 * alternate between kept and replaced, so 'a  b' with two blanks gives 'a &nbsp;b'. Each other
	 * match is always replaced. from is compared with one-character substrings, so only a
	 * one-character from can match. On an exception the result is an empty string.
	 */
	String replaceHtmlTokens (String s, String from, String to)
	{
		try
		{      // replace only outside html tags; every second consecutive blank is replaced
			ArrayList<Integer> al = getHtmlTagBounds (s);
			boolean replaced = true, nextBlank = true;
			String accum = "", current;
			int i = 0, i2 = 0;
			
			while (i < s.length ())
			{
				if (i == al.get (i2).intValue ())
				{
					replaced = !replaced;				// toggle
					nextBlank = true;
					++i2;
				}
				
				current = s.substring (i, i + 1);
				
				if (!replaced || !current.equals (from))
				{
					accum += current;
					
					nextBlank = true;
				}
				else
				{
					if (current.equals (" "))
					{
						if (nextBlank)
							accum += " ";
						else
							accum += to;
						
						nextBlank = !nextBlank;
					}
					else
					{
						accum += to;

						nextBlank = true;
					}
				}
				
				++i;
			}
			
			return accum;
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
		
		return "";
	}
	
	/**
	 * Records each '<' and the next '>' after it as a pair. A later '<' before the '>' restarts
	 * the pair, and a '>' with no '<' is ignored. For example, '<b>x</b>' gives [0, 2, 4, 7, -1].
	 * The -1 end marker never equals an index, so replaceHtmlTokens stops advancing there.
	 */
	public ArrayList<Integer> getHtmlTagBounds (String s)
	{ // returns start and end positions of html tags, terminated by -1
		ArrayList<Integer> al = new ArrayList<Integer> ();
		int i = 0, lastI = -1;
		
		try
		{
			while (i < s.length ())
			{
				if      (s.charAt (i) == '<')          lastI = i;
				
				else if (s.charAt (i) == '>' && lastI != -1)
				{
					al.add (lastI);     // store integer
					al.add (i);   // store integer
					lastI = -1;
				}
				
				++i;
			}
			
			al.add (-1);
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
		
		return al;
	}
	
	/**
	 * Puts the bounds in order, since the start comes after the end when text is selected
	 * backwards.
	 */
	void setSelection ()
	{
		try
		{
			selStart  = etNote.getSelectionStart ();
			selEnd = etNote.getSelectionEnd ();
			
			if (selEnd < selStart)
			{
				int tmp = selStart;
				selStart = selEnd;
				selEnd = tmp;
			}
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}
	
	/**
	 * selectionString is the raw selected text that the remove actions rewrite and put back over
	 * the same range.
	 */
	void setSelectionString ()
	{
		setSelection ();
		
		selectionString = etNote.getText ().toString ().substring (selStart, selEnd);
	}
	
	/**
	 * Positions outside 0 to 1999 are ignored.
	 */
	void setToolbarScrollPos (int posX)
	{
		HorizontalListView horizontalListView = (HorizontalListView) findViewById (R.id.listview);
		
		if (posX >= 0 && posX < 2000)
		{
			horizontalListView.scrollTo (posX);
		}
	}
	
	/**
	 * Binds the fields and their listeners, then loads the title and body. They come from the
	 * database on the first resume after justCreated is set, and from the draft saved by saveData
	 * otherwise. It then applies text size, toolbar, colours and cursor, and finally inserts any
	 * image or doc link left by onActivityResult.
	 */
	void loadState ()
	{
		try
		{
			String title, note;
			
			etTitle = (EditText) findViewById (R.id.etTitle);
			etTitle.setBackgroundColor (isNightMode ? Color.rgb (15, 15, 15) : Color.rgb (240, 240, 240));
			etTitle.setOnKeyListener (new View.OnKeyListener ()
			{
				public boolean onKey (View v, int keyCode, KeyEvent event)
				{   
					if (event.getAction() == KeyEvent.ACTION_DOWN)
					{   // shift-enter = save and edit next
						// Shift+Enter and Alt+Right save and open the next edit; Ctrl+Enter and
						// Alt+Left only save.
						if (event.isShiftPressed() && keyCode == KeyEvent.KEYCODE_ENTER)
						{
							repeatEdit = true;
							
							maybeReturn ();
							
							return true;
						}
						else if (event.getMetaState() == CTRL_KEY && keyCode == KeyEvent.KEYCODE_ENTER)
						{
							repeatEdit = false;
							
							maybeReturn ();
							
							return true;
						}
						
						// alt-right = save and edit next
						else if (event.isAltPressed() && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
						{
							repeatEdit = true;
							
							maybeReturn ();
							
							return true;
						}
						
						// alt-left = save
						else if (event.isAltPressed() && keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
						{
							repeatEdit = false;
							
							maybeReturn ();
							
							return true;
						}
						else if (keyCode == KeyEvent.KEYCODE_ENTER)
						{   // send cursor to note
							
							etNote.requestFocus ();
							
							return true;
						}
						
						else if (keyCode == KeyEvent.KEYCODE_TAB)
						{
							etNote.requestFocus ();

							return true;
						}
					}
					
					return false;
				}
			});
			
			etNote = (EditText) findViewById (R.id.etNote);
			
			etNote.setOnKeyListener (new View.OnKeyListener ()
			{
				public boolean onKey (View v, int keyCode, KeyEvent event)
				{
					// In the body only Shift+Enter and Ctrl+Enter are handled. Plain Enter is not
					// consumed and still starts a new line.
					if (event.getAction() == KeyEvent.ACTION_DOWN)
					{   // shift-enter = save and edit next
						if (event.isShiftPressed()  && keyCode == KeyEvent.KEYCODE_ENTER)
						{
							repeatEdit = true;
							
							maybeReturn ();
							
							return true;
						}
						else if (event.getMetaState() == CTRL_KEY && keyCode == KeyEvent.KEYCODE_ENTER)
						{
							repeatEdit = false;
							
							maybeReturn ();
							
							return true;
						}
					}
					
					return false;
				}
			});
			
			etNote.setOnTouchListener (new View.OnTouchListener ()
			{
				public boolean onTouch (View v, MotionEvent event)
				{
					if (gdt.onTouchEvent (event)) 
					{
						// A left-to-right swipe cancels and a right-to-left swipe saves and opens the next edit.
						// Returning false lets the editor still handle the touch.
						if (GestureListener.direction == GestureListener.LEFT_TO_RIGHT) 
						{   
							cancelEdit ();
						}
						else if (GestureListener.direction == GestureListener.RIGHT_TO_LEFT) 
						{   
							// launch repeat edit
							
							repeatEdit = true;
							
							maybeReturn ();
						}
					}
					
					return false;
				}
			});
			
			etNote.setOnFocusChangeListener (new View.OnFocusChangeListener ()
			{
				public void onFocusChange (View v, boolean hasFocus)
				{
					// While the body has focus, the window keeps the soft keyboard visible.
					if (hasFocus) // show keyboard
					{
						getWindow ().
						setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			}); // end etNote.setOnFocusChangeListener
			
			sharedPrefs = getSharedPreferences ("MyPrefsFile", 0);
			
			currentNetwork = sharedPrefs.getString ("currentNetwork", null);
			
			// Dividing by zero throws, and the catch below turns that into handleException. The
			// editor therefore closes with the error flag when the network is missing or is not a
			// networkList name.
			if (currentNetwork == null // must be set by launcher, display or treeview
				|| !currentNetwork.startsWith ("networkList")) // improperly initialized
			{
				// exit
				int i = 1 / 0;
			}
			
			currentID = sharedPrefs.getLong ("currentID", 987654321);
			
			// This value means no id was stored, and the same division leaves through
			// handleException.
			if (currentID.longValue () == 987654321) // error checking
			{
				int i = 1 / 0; // must be set by launcher, display or treeview
			}
			
			if (justCreated) // initial values
			{
				justCreated = false;
				
				DbSQL db = openDb (currentNetwork);
				
				db.findNode (currentID);
				
				title = db.getTitle ();
				
				note = db.getNote ();
				
				closeDb (db);
				
				// A note starting with "</>" is kept as raw HTML. Any other note has its <br> and
				// &nbsp; forms turned back into line separators and spaces for editing, which
				// reverses what maybeReturn does.
				if (!note.startsWith ("</>")) // html = already safe
				{
					note = replaceTokens (note, htmlTags, textTokens);
				}
				
				// A blank stored title marks a new note; cancelEdit renames such a note to ABORT,
				// and it gets title focus below.
				newNote = (title.trim ().length () == 0); // empty title = new note
			}
			else
			{
				// Draft values from saveData, with 'New' and an empty body as defaults.
				title = sharedPrefs.getString (keyEditTitle, "New");
				note = sharedPrefs.getString (keyEditBody, "");
			}
			
			// Any notelynx_ title that DisplayActivity.isValidSystemFile does not accept ends the
			// editor with the error flag.
			if (title.startsWith ("notelynx_") && !DisplayActivity.isValidSystemFile (title))
			{ // exit this activity with an error
				handleException ();
			}
			
			// Clamped to 0.5 to 2.0; calcDisplay scales titleSize by it.
			textSizeScale = sharedPrefs.getFloat ("textSize", 1);
			
			if (textSizeScale < 0.5f) textSizeScale = 0.5f;
			
			if (textSizeScale > 2.0f) textSizeScale = 2.0f;
			
			etTitle.setText (title);
			
			etNote.setText (note);
			
			isStylesheet = title.startsWith ("notelynx_style_");
			
			// The default '-3' makes initLinkTypeImage hide the link type button, and stylesheets
			// force ' ' with the same effect.
			currentlinkType = sharedPrefs.getString ("linkTypeKey", "-3");
			
			if (isStylesheet) currentlinkType = " ";
			
			newLinkType = currentlinkType;
			
			initLinkTypeImage (newLinkType, (ImageButton) findViewById (R.id.ibEdit));
			
			setToolbar ();
			
			setNightmode ();
			
			setToolbarScrollPos (0);
			
			// On API levels above 21 the translucent status flag is cleared and the navigation bar
			// is painted black.
			if (Build.VERSION.SDK_INT > 21)
			{
				Window window = this.getWindow ();
				window.clearFlags (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags (WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setNavigationBarColor (Color.BLACK);
			}
			
			etTitle.setEnabled (true);
			
			// A pending image is inserted at the selection captured in onActivityResult. This
			// branch skips the usual focus, cursor restore and text size.
			if (imageChoice != null)
			{   // set selection
				setSafeSelection ();
				
				etNote.setSelection (selStart, selEnd); // fix cursor
				
				// An empty imageChoice inserts nothing.
				String attr1 = imageChoice.length () > 0
							   ? ("<img src=\"" + imageChoice + "\" width=\"50%\">") : "";
				
				doFormating (attr1, "");
				
				imageChoice = null; // reset global variable
			}
			else
			{
				// notelynx_ titles are locked. Other titles get focus on the title for a new note
				// or a quick edit, and on the body otherwise, and the saved cursor is restored.
				if (title.startsWith ("notelynx_"))
				{
					etTitle.setEnabled (false);
				}
				else
				{   // set cursor
					if (newNote) etTitle.requestFocus ();
					
					else if (TreeViewActivity.quickEdit)
					{
						// The quick edit flag is consumed here and quickEditDone is set, so the
						// title focus applies to a single opening.
						TreeViewActivity.quickEdit = false;
						TreeViewActivity.quickEditDone = true;
						etTitle.requestFocus ();
					}
					else etNote.requestFocus ();

					selStart = sharedPrefs.getInt (keyEditSelStart, 0);
					selEnd = sharedPrefs.getInt (keyEditSelEnd, 0);
				}
				
				setSafeSelection ();
				etNote.setSelection (selStart, selEnd); // fix cursor

				// Both fields use 17 scaled by the noteTextSize preference, e.g. 1.2 gives 20.4.
				final float ts = 17 * sharedPrefs.getFloat ("noteTextSize", 1);

				etTitle.setTextSize (ts);
				etNote.setTextSize (ts);
			}
			
			// docPath is used once and then cleared, so a later resume does not open the dialog
			// again.
			if (docPath != null)
			{   // set by onActivityResult
				doLink (icoName, "doc", "file:///", docPath, lnkLabel);
			}

			docPath = null;

			// Defaults to shown when no value has been saved.
			showBottomToolbar = sharedPrefs.getBoolean (EDIT_BOTTOM_TOOLBAR_KEY, true);

			setBottomToolBar ();
			
		}
		catch (Exception ex)
		{
			handleException (ex);
		}
	}
	
	/**
	 * Clamps the stored bounds to the body text. With length 10, selStart 12 and selEnd 3 both
	 * become 10.
	 */
	void setSafeSelection ()
	{
		int max = etNote.getText ().length ();
		if (selStart < 0) selStart = 0;
		else if (selStart > max) selStart = max;
		
		if (selEnd < selStart) selEnd = selStart;
		else if (selEnd > max) selEnd = max;
	}
	
	/**
	 * titleSize is 16 times textSizeScale, multiplied by 1.35 when either side of the display is
	 * at least 1200 pixels; scale 1.0 on a wide display gives 21.6.
	 */
	void calcDisplay ()
	{
		Display display = getWindowManager ().getDefaultDisplay ();

		displayWidth = display.getWidth ();
		displayHeight = display.getHeight ();

		titleSize = 16 * textSizeScale;

		wideDisplay = displayWidth >= 1200f || displayHeight >= 1200f;

		if (wideDisplay) titleSize *= 1.35;
	}
	
	/**
	 * Swipe detection for the body's touch listener. The direction is read from GestureListener's
	 * static field after a gesture is detected.
	 */
	final GestureDetector gdt = new GestureDetector (new GestureListener ());
	
	/**
	 * Writes the draft title and body unless the note was saved or discarded, and the selection
	 * unless it was discarded. The note id, repeatEdit and the bottom toolbar flag are written
	 * every time. Called on pause, on state save and before the gallery picker opens.
	 */
	void saveData ()
	{

		try
		{
			sharedPrefs = getSharedPreferences ("MyPrefsFile", 0);
			final SharedPreferences.Editor e = sharedPrefs.edit ();

			if (!okButton && !isBackButton)
			{
				final String title = etTitle.getText ().toString ();
				final String note = etNote.getText ().toString ();

				e.putString (keyEditTitle, title);
				e.putString (keyEditBody, note);
			}

			// Refreshes selStart/selEnd from the view so the stored cursor is current.
			setSelection ();

			if (!isBackButton)
			{
				e.putInt (keyEditSelStart, selStart);
				e.putInt (keyEditSelEnd, selEnd);
			}

			e.putLong (keyEditLastID, currentID);

			e.putBoolean (REPEAT_EDIT_KEY, repeatEdit);
			e.putBoolean (EDIT_BOTTOM_TOOLBAR_KEY, showBottomToolbar);
			
			e.commit ();
		}
		catch (Exception ex)
		{
			handleException (ex);
		}

	}
	
	/**
	 * Both overloads open a new DbSQL each time; callers close it with closeDb.
	 */
	DbSQL openDb ()
	{
		return openDb (currentNetwork);
	}
	
	DbSQL openDb (String networkName)
	{
		return new DbSQL (this, networkName);
	}
	
	/**
	 * Closes the helper's cursor if it is open, then the database. A null db is ignored.
	 */
	private void closeDb (final DbSQL db)
	{ // close cursor and db
		
		if (db == null) return;
		
		try
		{
			Cursor cursor = db.getCursor ();
			
			if (cursor != null && !cursor.isClosed ())
			{
				cursor.close ();
			}
			
			db.close ();
		}
		
		catch (Exception ex)
		{
			handleException (ex);
		}
	}
	
	/**
	 * Package name and label of one launcher entry; getApps sorts on appName.
	 */
	class AppInfo
	{
		String pkgName, appName;
		
		AppInfo (String pkgName, String appName)
		{
			this.pkgName = pkgName;
			this.appName = appName;
		}
	}
	
	/**
	 * Receives the Smart reply and switches to the UI thread through the given Activity. Whichever
	 * of cancel, success or error runs first sets gptCancelled, and the later ones return early.
	 * Cancelling the progress dialog here shows no Cancelled toast, because the flag is already
	 * set.
	 */
	class Callback implements OpenAIAPI.Callback
	{ // inner class
		public void onSuccess (final String generatedText, Context c)
		{
			((Activity) c).runOnUiThread (new Runnable ()
			{
				public void run ()
				{
					try
					{
						if (gptCancelled)
						{
							return;
						}

						gptCancelled = true;

						progDialog.cancel ();

						// The prompt is placed on its own line above the reply, so the inserted text shows both.
						final String result = gptPrompt + "\n" + generatedText.trim ();

						gptGeneratedText = generatedText; // copy

						dialogGptList (result);
					}
					catch (Exception ex)
					{
						handleException (ex);
					}
				}
			});
		}

		public void onError (final String errorMessage, final Context c)
		{
			((Activity) c).runOnUiThread (new Runnable ()
			{
				public void run ()
				{
					try
					{
						if (gptCancelled)
						{
							return;
						}

						gptCancelled = true;

						progDialog.cancel ();

						// TreeViewActivity.responseCodeMsg turns a known response code into a
						// readable message. When it returns null, the raw message is shown.
						String showMessage = TreeViewActivity.responseCodeMsg (errorMessage);

						if (showMessage == null)
						{
							showMessage = errorMessage;
						}

						Toast.makeText (c, showMessage
										, Toast.LENGTH_LONG).show ();
					}
					catch (Exception ex)
					{
						handleException (ex);
					}
				}
			});
		}
	}
}
