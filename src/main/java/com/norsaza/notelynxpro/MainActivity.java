/*
 * Main screen of the app: it lists the projects and runs the import, export, backup, restore and
 * settings actions on them. Each project is a row in the project-list database whose links field
 * names that project's own node database. Display state lives in fields and in the shared
 * preferences file: loadState rebuilds the list from the stored space-separated ID order on every
 * resume, and saveState writes it back on pause. Tapping a project either opens the tree view
 * directly or first synchronizes, when the project's XML export on disk carries a newer modified
 * stamp. Imports and exports run on worker threads that signal Handlers on the main thread to
 * dismiss progress dialogs and refresh the list, and caught errors go to handleException, which
 * stores the stack trace and closes the activity.
 */
package com.norsaza.notelynxpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainActivity extends AppCompatActivity {

	static final String SEPERATOR = "<NxtFld/>";
	static final String FTYPE_CSV = ".csv";
	static final String FTYPE_TXT = ".txt";
	static final String USERGUIDE = "User Guide";
	static final String USERGUIDEPRO = "User Guide Pro";
	static final String BACKUPFOLDER = "Backups";
	static final String MY_BACKUP_DIR = "NoteLynX/Backups/";
	/**
	 * Wraps the modified stamp inside the comment that getXmlString writes into each XML export;
	 * getExtModDate splits on it and takes the piece between the first two markers.
	 */
	static final String DATE_DELIM = "_#_";
	static final String ExtXML = ".xml";
	static final String NOTE_FIELD_NAME_KEY = "noteFieldName_key";
	static final String ExtOPML = ".opml";
	static final String ExtCSV = ".csv";
	static final String LIST_ORDER_KEY = "listOrder_key";
	static final String MODIFIED_KEY = "modified";
	/**
	 * Matches a CSV line that starts a new record: a quoted first field, then a quoted run of
	 * digits, then two quoted single digits. defragCSV treats any line that fails this test as a
	 * continuation of the previous record's body.
	 */
	static final String csvFieldStart = "^\".*\",\"\\d*\",\"\\d\",\"\\d\".*";
	static String noteFieldName;
	static String mChosenFile;
	static String ctDbName;

	public static final String CAT_LABELS_KEY = "catLabels";
	public static final String BACKUPS_KEY = "backups";
	public static final float PROJECT_TEXT_SIZE_MODIFIER = 16;
	public static final String MAX_LINES_LIST_KEY = "maxLinesList";

    /**
     * Requested together on API 23 to 32 by verifyStoragePermissions; onRequestPermissionsResult
     * looks only at the first grant result.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE
    };

	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	public static EditActivity.AppInfo[] appList = null;
	public static String[] appNames = null;

	/**
	 * Request codes passed to startActivityForResult. onActivityResult switches on them, and for
	 * any code other than NEW_EDIT_ACTIVITY it first checks the project title.
	 */
	public static final int NEW_EDIT_ACTIVITY = 0;
	public static final int EDIT_ACTIVITY = 2;
	public static final int SETTINGS_ACTIVITY = 3;
	public static final int NULL_ACTIVITY = 4;
	public static final int DISPLAY_ACTIVITY = 5;
	public static final int NETWORK_ACTIVITY = 1;
	public static final int LIST_HEIGHT = 72;

	/**
	 * Compared with the version stored in preferences in createCode; when they differ, the version
	 * dialog is shown and its OK button re-imports the user guide project.
	 */
	public static final String NEWEST_VERSION = "8.12.7";
	public static final String MINDMAP_FILE = "NoteLynX/_mindmap";
	public static final String MINDMAP = "_mindmap";
	public static final String MY_IMAGES_DIR = "nl_images";
	/**
	 * Zero-padded, with the largest unit first, so two stamps compare as plain strings in time
	 * order; onClickMyTitle and backup pruning rely on this.
	 */
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH-mm-ss";
	public static final String TITLE_WRAP_KEY = "lineWrap";
	public static final String FIRST_USE_KEY = "firstUseKey";
	public static final String NEW_INSTALL_KEY = "newInstallKey";
	public static final String CURRENT_VERSION = "curVerKey";
	public static final String COPY_NOTE_ID_KEY = "copyNoteId";
	public static final String MY_EXPORT_DIR = "NoteLynX";
	public static final String IS_PASTED_KEY = "isPastedKey";
	public static final String EDITED_KEY = "editedKey";
	public static final String IS_SHOWN_KEY = "isShown";
	public static final String ERROR_KEY = "errorKey";
	public static final String LIST_TEXT_SIZE_KEY = "textSize";
	public static final String NOTE_TEXT_SIZE_KEY = "noteTextSize";
	public static final String ICON_SCALE_KEY = "iconScale";
	public static final String PROJECTS_SORTED_KEY = "projectsSorted";
	public static final String DOSORT_KEY = "doSortKey";
	public static final String PROJECT_SCALE_KEY = "projectScale";
	public static final String ERRLOG_KEY = "errlogKey";
	public static final String NIGHT_MODE_KEY = "isNightMode";
	public static final String ADMOB_KEY = "ADMOB_KEY";
	public static final String SHOW_NAVBAR_KEY = "showNavbar";
	public static final String EXPANDED_KEY = "expanded";
	public static final String TAG = "NoteLynX";
	public static final float DIALOG_TEXT_SIZE = 20;
	public static final float NOTE_TEXT_SIZE_MODIFIER = 17;
	public static final int DEFAULT_BACKUPS = 8;
	public static final String SELECTION_MSG = "Selection Required, Tap Project Icons";
	/**
	 * Toolbar icons in display order. doToolbar dispatches on the resource at the tapped position,
	 * and the long-press labels in setToolbar must stay in the same order.
	 */
	static final int[] iaToolbarIcons = {R.drawable.ic_add, R.drawable.ic_import, R.drawable.ic_bullets, R.drawable.ic_night};
	public static final String FREE_MESSAGE = "NoteLynX Pro Feature";
	public static final boolean IS_GOOGLE = true;
	public static final boolean IS_NOTELYNX_FREE = false;

	/**
	 * Public and static, so other classes can read the shared text after handleSendText stores it;
	 * isShared marks that a share is pending.
	 */
	public static String sharedText = null;
	public static String sharedSubject = null;
	public static Boolean isShared = false;
	/**
	 * Number of note lines shown under each project title, 0 to 3. projectSubtitlesDialog clamps
	 * and stores it, and loadState reads it back.
	 */
	public static int maxLinesList;

	/**
	 * Index into alCsvFinal of the next CSV record that the CSV tree builder will consume.
	 */
	int csvLineIndex;
	int backups;
	int minListItemHeight;
	int linkIconSize;
	int linkTypeWidth;
	int linkTypeHeight;
	int error;
	/**
	 * First visible row and its pixel offset. getTreeState captures them when scrolling stops, and
	 * displayProjectList restores them.
	 */
	int listPosition;
	int positionOffset;
	boolean wideDisplay;
	boolean isNightMode;
	boolean nightMode;
	/**
	 * Set by setNightFont from isNightMode: white on black at night, black on white otherwise.
	 */
	static int textColor;
	static int bgColour;
	
	/**
	 * Row ID of the current project in the project-list database; deleteNetwork sets it to -1.
	 * Many methods read it implicitly, so list taps, newProject and the imports overwrite it
	 * before acting.
	 */
	long main_currentID;

	float displayWidth;
	float displayHeight;
	float textSizeScale;
	float titleSize;
	float iconScale;

	Display display;
	
	/**
	 * Space-separated project IDs in display order, persisted under LIST_ORDER_KEY. The move
	 * helpers pad it with a space at each end so that ' 12 ' matches only the whole ID 12 and
	 * never 112.
	 */
	String listOrder;
	/**
	 * Name of the current project's node database, set before an HTML export;
	 * setExpansionPriority, getNote and the style lookup all open it.
	 */
	String dbName;
	String menuName;
	/**
	 * Selected project IDs, led by one space and each followed by a space, such as ' 4 9 '; a lone
	 * ' ' means nothing is selected.
	 */
	String selected;
	/**
	 * Results handed from the export worker threads to their handlers; a null value tells the
	 * handler that the export failed.
	 */
	String html;
	String txt;
	String opml;
	String csv;
	/**
	 * File name of the last OPML, text or CSV export, shown in the success toast.
	 */
	String fname;
	/**
	 * Project title picked in dialogRestore. When importing from a backup folder, importXML and
	 * importOPML delete the project with this title.
	 */
	String project2restore;
	/**
	 * Subfolder of the external files directory to import from; empty means the top folder.
	 * readXportDir sets it, and the import handlers re-export only when it is non-empty.
	 */
	String strChosenBackupDir;
	String htmlFolderName;
	
	/**
	 * Parallel lists of the visible project rows: index i in each refers to the same project.
	 * initLinkList rebuilds all three from listOrder.
	 */
	ArrayList<String> linkList;
	ArrayList<String> titleList;
	ArrayList<String> bodyList;
	/**
	 * Raw lines of an imported CSV file, then the same records joined so that each holds one full
	 * note; both are cleared once the import has used them.
	 */
	ArrayList<String> alCsvRaw;
	ArrayList<String> alCsvFinal;
	/**
	 * Parallel lists holding, for each node ID reached during an HTML export, the smallest depth
	 * at which it can be reached from the root. getNote expands a node only at that depth and then
	 * sets the depth to 0, so the node expands once.
	 */
	ArrayList<Integer> expansionID;
	ArrayList<Integer> expansionDepth;
	/**
	 * Node database of the project being built from a CSV file.
	 */
	DbSQL csvSql;

	/**
	 * Mirrors PROJECTS_SORTED_KEY; when true, displayProjectList reorders the list by title.
	 */
	boolean isSorted = false;
	/**
	 * IDs on the current recursion path of the OPML, text and CSV exporters. A node already on it
	 * is not expanded again, which stops cycles in the link graph.
	 */
	Stack<String> stack;
	/**
	 * True while EditActivity edits an existing project. saveState does nothing then, so it cannot
	 * overwrite the currentID and mainCurrentID that the edit set up; loadState clears the flag.
	 */
	boolean projectEdit;

	ProgressDialog progDialog;
	ProgressDialog filePathProgDialog;
	ProgressDialog mDialog;
	Handler handler;
	/**
	 * Runs on the main thread after a SyncThread finishes. A result code of 1 makes it re-import
	 * the export file in full; after the switch it copies the root title into the list row and
	 * opens the project.
	 */
	Handler syncHandler = new Handler()
	{  
		@Override
		public void handleMessage(Message message)
		{  
			try {
				progDialog.dismiss();
				switch (message.what)
				{
					case 0:
						break;
					case 1:
						dom = null;
						importXML();
						break;
				}
				editListUpdate();
				enterCurrentProject();
			}
			catch (Exception e) {
				handleException(e);
			}
		}  
	};
	/**
	 * Receives as the message code the number of issues that HealthCheck resolved, and reports
	 * that number.
	 */
	Handler scan4InvalidLinksHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			try {
				progDialog.dismiss();
				int issuesResolved = message.what;
				if (issuesResolved == 0)
					Toast.makeText(getApplicationContext(), "No Issues Detected", Toast.LENGTH_SHORT).show();
				else
				{
					Toast.makeText(getApplicationContext(), "Resolved " + issuesResolved + " issue" + TreeViewActivity.plural(issuesResolved), Toast.LENGTH_LONG).show();
					Toast.makeText(getApplicationContext(), "Please run TreeView->Find Orphans on this project", Toast.LENGTH_LONG).show();
				}
			}
			catch (Exception e)
			{
				handleException(e);
			}
		}
	};

	/**
	 * Only dismisses the progress dialog when the file path check ends; the count it receives is
	 * not shown.
	 */
	Handler filePathHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			try {
				filePathProgDialog.dismiss();
			}
			catch (Exception e)
			{
				handleException(e);
			}
		}
	};

	/**
	 * XML or OPML document shared between a worker thread and its handler. The worker leaves it
	 * null on failure, and the handler treats non-null as success and then clears it.
	 */
	Document dom;

	ListView lvLinks;
	public static boolean backupsFolderExists;

	public static boolean isNewUser = false;
	public static boolean isAdSupported = false;

	Handler opmlHandler;
	Handler txtHandler;
	Handler csvHandler;
	Handler htmlHandler;

	// CheckBox's
	CheckBox cbIndents;
	/**
	 * Controls of the export dialogs. The exporters read them on a worker thread after the
	 * dialog's OK button has started the export.
	 */
	CheckBox cbNumbering;
	CheckBox cbSubMenus;
	CheckBox cbLinkTypeIcons;
	CheckBox cbDeleteXML;

	// Text Entry
	EditText etLineLength;
	EditText etTabSize;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// On API 23 to 32, setup waits for the storage permission; on other levels createCode runs
		// at once.
		if (Build.VERSION.SDK_INT>=23 && Build.VERSION.SDK_INT < 33)
			verifyStoragePermissions(MainActivity.this);
		else
			createCode();
	}


	/**
	 * Checks if the app has permission to write to device storage
	 * If the app does not has permission then the user will be prompted to grant permissions
	 */

	void verifyStoragePermissions(Activity activity) {
		// Check if we have write permission
		int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// If we don't have permissions, ask user for permissions
		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			// createCode then runs from onRequestPermissionsResult, and only when the first result
			// is granted; otherwise the activity closes.
			ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
		}
		else
			createCode();
	}


	@Override
	protected void onResume(){
		super.onResume();
		// loadState rebuilds the project list on every resume, including returns from the edit and
		// tree screens.
		loadState();
		if (Build.VERSION.SDK_INT>=33)
		{
			SharedPreferences prefs = getSharedPrefs();
			int isNew = prefs.getInt("isNew13", 0);
			// On API 33 and later, the counter stored under this key makes the first two resumes
			// mark the app as newly installed and rerun createCode, so the version dialog and the
			// guide import are offered then.
			if (isNew < 2)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("isNew13", isNew + 1);
				editor.putBoolean(NEW_INSTALL_KEY, true);
				editor.putString(CURRENT_VERSION, "");
				editor.commit();
				createCode();
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Persists the list order, selection and scroll position whenever the activity leaves the
		// foreground.
		saveState();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			createCode();
		}
		else
		{
			Toast.makeText(this, "Storage Access Denied ", Toast.LENGTH_LONG).show();
			finish();
		}
	}


	void createCode()
	{
		SharedPreferences prefs = getSharedPrefs();
		SharedPreferences.Editor editor = prefs.edit();

		// Check for Error
		boolean isErr = prefs.getBoolean(ERROR_KEY, false);
		// Copies the stored error flag into isError; when it was set, both are cleared again.
		if (isError = isErr)
		{
			isError = false;
			editor.putBoolean(ERROR_KEY, false);
            editor.commit();
		}

        if (IS_GOOGLE)
        {
            // isAdSupported is forced false here, so the ad view is hidden; any exception from the
            // ad view is ignored.
            isAdSupported = false;
            try {
                AdView adView = findViewById(R.id.adViewMain);
                if (isAdSupported)
                {
                    AdRequest adReq = new AdRequest.Builder().build();
                    adView.loadAd(adReq);
                    adView.setVisibility(View.VISIBLE);
                }
                else
                    adView.setVisibility(View.GONE);
            }
            catch (Exception e) {}
        }

		// Prepare External Directory
		File externalFilesDir = getExternalFilesDir(null);
		File backupsFolder = new File(externalFilesDir.toString() + "/" + BACKUPFOLDER);
		// Whether the Backups folder existed must be recorded before
		// getExternalFilesDir(BACKUPFOLDER) on the next line creates it; migrateNoteLynX skips
		// copying old data when the folder already existed.
		backupsFolderExists = backupsFolder.exists();
		backupsFolder = getExternalFilesDir(BACKUPFOLDER);
		verifyExportDirectory();
		verifyImageFolder();

		// Check for New User
		isNewUser = isNewUser();

		// Check For New Install Or Version Change
		boolean isNewInstall = prefs.getBoolean(NEW_INSTALL_KEY, true);

		// A stored version that differs from NEWEST_VERSION, including a missing (empty) one,
		// counts as an upgrade.
		boolean isVersionChange = !NEWEST_VERSION.equals(prefs.getString(CURRENT_VERSION, ""));

		if (isNewInstall || isVersionChange)
		{
			// The flags are committed before the dialog opens. If the dialog is dismissed without
			// OK, the upgrade steps are skipped for this version.
			editor.putBoolean(NEW_INSTALL_KEY, false);

			editor.putString(CURRENT_VERSION, NEWEST_VERSION);
			editor.commit();

            // Only OK runs the upgrade: copy data from older locations, copy the guide from
            // assets, delete the existing guide project, then import the fresh one.
            webviewDialog("version.html","Version History\n", new Runnable() {
                public void run() {
                    migrateNoteLynX();
                    copyUserGuideFromAssets();
                    deleteProject(USERGUIDE);
                    importUserGuide();
                }});
		}
		isShared = false;
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// Only plain-text shares are handled; any other type is ignored.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				handleSendText(intent); // Handle text being sent
			}
		}
	}



	boolean isNewUser()
	{
		// Counts as a new user when the file under nl_images is missing or larger than 52000
		// bytes.
		boolean retVal = false;
		File externalFilesDir = getExternalFilesDir("nl_images/lynx.jpg");
		if (!externalFilesDir.exists())
			retVal = true;
		else
		{
			if (externalFilesDir.length()>52000)
				retVal = true;
		}
		return retVal;
	}

	void handleSendText(Intent intent)
	{
		// Subject and text go into static fields; the toast asks the user to pick the project that
		// should receive the share.
		sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		isShared = true;
		if (sharedText!=null)
		{
			Toast.makeText(this, "Choose Project for Share", Toast.LENGTH_LONG).show();
		}
	}

	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
		saveState();
    }

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{	
		super.onActivityResult(requestCode, resultCode, intent);
		// State is reloaded first, so main_currentID and the list reflect the preferences before
		// the result is applied.
		loadState();
		try {
			SharedPreferences.Editor prefsEditor = getSharedPrefs().edit();
			if (requestCode!=NEW_EDIT_ACTIVITY)
			{
				// For anything but a new project, a title with characters not allowed in file
				// names is cleaned. The case is then handled as EDIT_ACTIVITY, so the cleaned
				// title also reaches the list row.
				boolean wasInvalid = constrainProjectTitle();
				if (wasInvalid)
					requestCode = EDIT_ACTIVITY;
			}
			switch(requestCode)
			{
				case EDIT_ACTIVITY:
					editListUpdate();
					doAutoExport();
					break;
				case NETWORK_ACTIVITY:
					doAutoExport();
					break;
				case NEW_EDIT_ACTIVITY:
                    // A new project's list row holds its database name in the links field; its
                    // title and note come from what EditActivity saved in the row.
                    DbSQL sql = openDb();

                    sql.findNode(main_currentID);
					String dbName = sql.getLinksStr();
					String projectTitle = sql.getTitle();
					String projectNote = sql.getNote();
					// A blank title becomes 'New Project' in the list row.
					if (projectTitle.trim().length()==0)
					{
						projectTitle = "New Project";
						sql.updateNode(main_currentID, projectTitle, projectNote, sql.getLinksStr(), sql.getLinkTypesStr());
					}

					closeDb(sql);

					sql = openDb(dbName);
					sql.findNode(1L);
					// Copies the title and note into root node 1 of the project database and
					// clears its links.
					sql.updateNode("1", projectTitle, projectNote, "", "");

                    // Adds the marker note that isAndroid11 looks for, so initCurrentProject does
                    // not start the file path check for this new project.
                    sql.createNode("notelynx_android11","","","");

					closeDb(sql);
                    prefsEditor.putLong(dbName, 1);
                    prefsEditor.commit();

					// A project titled notelynx_abort is deleted instead of being exported and
					// kept.
					if (projectTitle.equals("notelynx_abort"))
						deleteNetwork();
					else
					{
						doAutoExport();
						saveState();

					boolean wasInvalid2 = constrainProjectTitle();
					if (wasInvalid2)
					{
						editListUpdate();
						doAutoExport();
					}
					}
					displayProjectList();
					break;
			}
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}


	public static boolean isValidFileName(String fileName)
	{
		boolean ret = true;
		if (fileName.length() == 0)
			ret = false;
		else
		{
			for (int i = 0; i < fileName.length(); i++)
			{
				char ch = fileName.charAt(i);
				// Allowed are letters, digits, underscore, hyphen, space and ampersand, the same
				// set that validFileName keeps; an empty name is invalid.
				if (!Character.isLetterOrDigit(ch) && (ch != '_') && (ch != '-') && (ch != ' ') && (ch != '&'))
				{
					ret = false;
					break;
				}
			}
		}
		return ret;
	}


	boolean constrainProjectTitle()
	{
		boolean isConstrained = false;
		try
		{
			DbSQL sql = openDb();

			sql.findNode(main_currentID);
			String dbName = sql.getLinksStr();

			closeDb(sql);
			sql = openDb(dbName);

			sql.findNode(1L);
			String projectTitle = sql.getTitle();
			String cleanTitle = validFileName(projectTitle);
			// validFileName only removes characters and trims, so a different length means
			// something was dropped; 'Plan/A' becomes 'PlanA'. A title with no allowed character
			// becomes 'Export ' plus the time, which also differs in length.
			if (cleanTitle.length() != projectTitle.length())
			{
				sql.updateNode("1", cleanTitle, sql.getNote(), sql.getLinksStr(), sql.getLinkTypesStr());
				isConstrained = true;
				Toast.makeText(getApplicationContext(), "Invalid chars removed from Project Title", Toast.LENGTH_LONG).show();
			}
			closeDb(sql);
		}
		catch (Exception e) {
			handleException(e);
		}
		return isConstrained;
	}


	void editListUpdate() throws Exception
	{
		// Copies the root node's title and note from the project database into the project's list
		// row, keeping the row's database name and link types.
		DbSQL sql = openDb();
		sql.findNode(main_currentID);
		DbSQL networkSql = openDb(sql.getLinksStr());
		networkSql.findNode(1L);
		String projectTitle = networkSql.getTitle();
		String projectNote = networkSql.getNote();
		closeDb(networkSql);

		String links = sql.getLinksStr();
		String linkTypes = sql.getLinkTypesStr();
		sql.updateNode(main_currentID, projectTitle, projectNote, links, linkTypes);
		closeDb(sql);
	}

	void doToolbar(int which, Context ctx)
	{
		// Dispatches on the icon resource at the tapped position rather than on the position
		// itself, so reordering iaToolbarIcons keeps each action bound to its icon.
		try {
			// Add Project
			if (iaToolbarIcons[which] == R.drawable.ic_add)
				newNetwork();
			// Import XML
			else if (iaToolbarIcons[which] == R.drawable.ic_import) {
				readXportDir(ExtXML, "");
				// readXportDir leaves xportDirList null when no matching file exists.
				if (xportDirList == null)
					Toast.makeText(getApplicationContext(), "Nothing to Import", Toast.LENGTH_LONG).show();
				else
					dialogImportXML();
			}
			// Sub Titles
			else if (iaToolbarIcons[which] == R.drawable.ic_bullets) {
				projectSubtitlesDialog(ctx);
			}
			// Night Mode
			else if (iaToolbarIcons[which] == R.drawable.ic_night) {
				doNight();
				// loadState reapplies the colours after doNight has flipped the stored night mode.
				loadState();
			}
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}

	void mainMenu (final Context ctx)
	{
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		noteFieldName = prefs.getString(NOTE_FIELD_NAME_KEY, "_note");
		noteFieldName = noteFieldName.trim();
		String noteFldName = "OPML Note [" + noteFieldName + "]";
		String backups = "Backups [" + prefs.getInt(BACKUPS_KEY, DEFAULT_BACKUPS) + "]";
		String zoom = "Zoom [" + (int)(prefs.getFloat(PROJECT_SCALE_KEY, 1) * 100) + "%]";
		String doSort = isSorted ? "Sort [ON]" : "Sort [OFF]";
		// The labels are joined by commas and split again, and the tapped position indexes
		// mainOption. The label order must therefore match the enum order, and no label may
		// contain a comma, including the stored note field name.
		String menuStr = "Help,Add Project,Import Project,Import OPML,Import Bonsai CSV,Restore Project," + noteFldName + "," + zoom + ",Move to Top,Cancel Selected,Update User Guide," + backups + "," + doSort + ",Version " + NEWEST_VERSION;
		String[] menus = menuStr.split(",");
		boolean nightMode = prefs.getBoolean(NIGHT_MODE_KEY, false);
		calcDisplay();

		class OnReadyListener implements Popup_menu.ReadyListener {
			public void ready(int n)
			{
				try {
					setNightFont();
					switch (mainOption.values()[n]) {
						case HELP:
							showMessage("Help", "To see toolbar icon name: long tap icon,To edit or delete project: long tap project title,To move projects(s): choose those to be moved by tapping their selector icons (circles) then long tap the target project and tap Move,See User Guide for full instructions.");
							break;

						case ADD:
							newNetwork();
							break;

						case IMPORT_PROJECT:
							readXportDir(ExtXML, "");
							if (xportDirList == null)
								Toast.makeText(getApplicationContext(), "Nothing to Import", Toast.LENGTH_LONG).show();
							else
								dialogImportXML();
							break;

						case IMPORT_OPML:
							readXportDir(ExtOPML, "");
							if (xportDirList == null)
								Toast.makeText(getApplicationContext(), "Nothing to Import", Toast.LENGTH_LONG).show();
							else
								dialogImportOPML();
							break;

						case IMPORT_CSV:
							readXportDir(ExtCSV, "");
							if (xportDirList == null)
								Toast.makeText(getApplicationContext(), "Nothing to Import", Toast.LENGTH_LONG).show();
							else
								dialogImportCSV();
							break;

						case RESTORE:
							readBackupDir();
							if (xportDirList == null)
								Toast.makeText(getApplicationContext(), "No Backups", Toast.LENGTH_LONG).show();
							else
								dialogRestore();
							break;

						case SETTINGS_OPML:
							opmlSettingsDialog(ctx);
							break;

						case SET_ZOOM:
							zoomDialog(ctx);
							break;

						case MOVE_TOP:
							// MOVE_TOP needs a selection; a lone space means none.
							if (selected.equals(" ")) {
								Toast.makeText(getApplicationContext(), SELECTION_MSG, Toast.LENGTH_SHORT).show();
								break;
							}
							// With sorting on, the move still happens, but displayProjectList
							// re-sorts by title, so the toast asks the user to turn sorting off.
							if (isSorted) {
								Toast.makeText(getApplicationContext(), "Turn off Sort", Toast.LENGTH_SHORT).show();
							}
							move2top();
							selected = " ";
							displayProjectList();
							break;

						case CANCEL_SELECTED:
							selected = " ";
							saveState();
							displayProjectList();
							break;

						case USER_GUIDE:
							// Same steps as the upgrade path in createCode: copy from assets,
							// delete the current guide project, import it again.
							copyUserGuideFromAssets();
							deleteProject(USERGUIDE);
							importUserGuide();
							break;

						case BACKUPS:
							backupsDialog(ctx);
							break;

						case SORT:
							SharedPreferences sortPrefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
							SharedPreferences.Editor prefsEditor = sortPrefs.edit();
							// The stored flag is read before toggling, so the field and the
							// preference stay in step.
							isSorted = sortPrefs.getBoolean(PROJECTS_SORTED_KEY, false);
							isSorted = !isSorted;
							prefsEditor.putBoolean(PROJECTS_SORTED_KEY, isSorted);
							prefsEditor.commit();
							displayProjectList();
							String sortStr = isSorted ? "Sort [ON]" : "Sort [OFF]";
							Toast.makeText(getApplicationContext(), sortStr, Toast.LENGTH_SHORT).show();
							break;

						case VERSION:
							webviewDialog("version.html", "Version History", null);
							break;
					}
				}
				catch (Exception e)
				{
					handleException(e);
				}
			}
		}

		OnReadyListener listener = new OnReadyListener();
		String title = "Menu";
		Popup_menu gmp = new Popup_menu(this, menus, listener, nightMode, title, wideDisplay);
		gmp.show();
	}

	enum mainOption {HELP, ADD, IMPORT_PROJECT, IMPORT_OPML, IMPORT_CSV, RESTORE, SETTINGS_OPML, SET_ZOOM, MOVE_TOP, CANCEL_SELECTED, USER_GUIDE, BACKUPS, SORT, VERSION}

	enum TitleOption {EDIT, MOVE, REMOVE, EXPORT, OPTIMIZE}


	public void onLongClickMyTitle(int pos)
	{
		class OnPopupListener implements Popup_menu.ReadyListener {
			public void ready(int n)
			{
				try {
					// The popup handler re-reads the title and database name of main_currentID,
					// which was set from the long-pressed row before the popup opened.
					DbSQL sql = openDb();
					sql.findNode(main_currentID);
					menuName = sql.getTitle();
					dbName = sql.getLinksStr();
					closeDb(sql);

					switch(TitleOption.values()[n])
					{
						case EDIT:
							// EditActivity is given the project database, root node 1 and the
							// project ID through these keys; projectEdit then keeps saveState from
							// overwriting currentID while the edit runs.
							SharedPreferences.Editor editor = getSharedPrefs().edit();
							editor.putString("currentNetwork", dbName);
							editor.putLong("currentID", 1);
							editor.putLong("mainCurrentID", main_currentID);
                            editor.putString("linkTypeKey", " ");
							editor.commit();
							projectEdit = true;
							Intent intent = new Intent(getApplicationContext(), EditActivity.class);
							startActivityForResult(intent, EDIT_ACTIVITY);
							break;

						case MOVE:
							if (selected.equals(" "))
							{
								Toast.makeText(getApplicationContext(), SELECTION_MSG, Toast.LENGTH_SHORT).show();
								break;
							}
							if (isSorted)
							{
								Toast.makeText(getApplicationContext(), "Turn off Sort", Toast.LENGTH_SHORT).show();
							}
							// Moves the selected projects to just below the long-pressed one.
							move(main_currentID);
							selected = " ";
							displayProjectList();
							break;

						case REMOVE:
							createRemoveNetworkDialog();
							break;

						case EXPORT:
							dialogExport();
							break;

						case OPTIMIZE:
							optimizeThread(dbName);
							break;
					}
				}
				catch (Exception e)
				{
					handleException(e);
				}
			}
		}

		OnPopupListener listener = new OnPopupListener();
		String menuStr = "Edit,Move,Remove,Export,Optimize";
		String[] menus = menuStr.split(",");
		SharedPreferences prefs = getSharedPrefs();
		nightMode = prefs.getBoolean(NIGHT_MODE_KEY, false);
		String title = titleList.get(pos);
		// Set before the popup opens, so each menu action works on the long-pressed project.
		main_currentID = Long.parseLong(linkList.get(pos));
		calcDisplay();
		Popup_menu gmp = new Popup_menu(this, menus, listener, nightMode, title, wideDisplay);
		gmp.show();
	}


	void migrateNoteLynX()
	{

		try {
			// Migration runs only when no Backups folder existed before this start.
			if (backupsFolderExists) return;

			File externalFilesDir = getExternalFilesDir(null);
			// Two levels above this app's files directory is the folder holding app data. Data of
			// two other package names is looked for there, then a folder on shared storage; the
			// first source found is copied and the rest are skipped.
			String path = externalFilesDir.getParentFile().getParentFile().toString();	// Check for NoteLynX Pro data
			File src = new File(path + "/com.norsaza.notelynx/files");
			if (src.exists()) {
				copyDirectoryContents(src, externalFilesDir);
				return;
			}

			src = new File(path + "/com.norsaza.notelynxfree/files");	// Check for NoteLynX Free data
			if (src.exists()) {
				copyDirectoryContents(src, externalFilesDir);
				return;
			}
			// Check for NoteLynX folder on shared storage
			src = new File(Environment.getExternalStorageDirectory().toString() + "/NoteLynX");
			if (src.exists()) {
				copyDirectoryContents(src, externalFilesDir);
				return;
			}
		}
		catch (IOException e)
		{
			handleException(e);
		}
	}


	public static void copyDirectoryContents(File sourceLocation, File targetLocation) throws IOException {

		// Copies recursively: directories are created in the target as needed, and files are
		// copied in 1024-byte chunks over any file of the same name.
		if (sourceLocation.isDirectory())
		{
			if (!targetLocation.exists())
				targetLocation.mkdir();

			String[] children = sourceLocation.list();
			if (children == null) return;
			for (int i=0; i<sourceLocation.listFiles().length;i++)
			{
				copyDirectoryContents(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
			}
		}
		else
		{
			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);

			// Copy the bits from instream to outstream
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
	}



	void doAutoExport()
	{
		SharedPreferences prefs = getSharedPrefs();
		boolean isEdited = prefs.getBoolean(EDITED_KEY, false);
		// Runs only when EDITED_KEY is set; initCurrentProject clears that key whenever a project
		// is entered.
		if (isEdited)
		{
			String now = now();
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// The same stamp is stored, written into the export, and read back from the export by
			// backupProject for the backup's file name, so all three agree.
			prefsEditor.putString(MODIFIED_KEY + main_currentID, now);
			prefsEditor.commit();
			exportProject(false, now);
			backupProject(main_currentID);
		}
	}


	void opmlSettingsDialog(final Context ctx)
	{
        SharedPreferences prefs = getSharedPrefs();
        noteFieldName = prefs.getString(NOTE_FIELD_NAME_KEY, "_note");
        noteFieldName = noteFieldName.trim();
        String curNoteFieldName = "" + noteFieldName;

        SettingsDialog settingsDialog = new SettingsDialog(ctx, curNoteFieldName, "OPML Note Field Name", "", false, new SettingsDialog.SettingsListener()
        {
            public void ready(String result)
            {
                try {
                    noteFieldName = result;
                    // A blank answer restores the default attribute name '_note'.
                    if (noteFieldName.trim().length()==0)
                        noteFieldName = "_note";
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString(NOTE_FIELD_NAME_KEY, noteFieldName);
                    prefsEditor.commit();
                }
                catch (Exception e) {
                    handleException(e);
                }
            }
        });
	}

	void zoomDialog(final Context ctx)
	{
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		String  textSizeScale = "" + (int)(prefs.getFloat(PROJECT_SCALE_KEY, 1) * 100);

		SettingsDialog settingsDialog = new SettingsDialog(ctx, textSizeScale, "Zoom 33 - 200, Default 100 % ", "", true, new SettingsDialog.SettingsListener()
		{
			public void ready(String result)
			{
				try {
					// The entry is a percentage, clamped to 33..200 and stored as a fraction: 250
					// stores 2.0 and 10 stores 0.33. A non-number throws into handleException.
					int zoom = Integer.parseInt(result);
					if (zoom < 33)
						zoom = 33;
					if (zoom > 200)
						zoom = 200;
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putFloat(PROJECT_SCALE_KEY, ((float) zoom) / 100);
					prefsEditor.commit();
					displayProjectList();
				}
				catch (Exception e) {
					handleException(e);
				}
			}
		});
	}

	void backupsDialog(final Context ctx)
	{
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		int backups = prefs.getInt(BACKUPS_KEY ,DEFAULT_BACKUPS);
		String  backupsStr = "" + backups;

		SettingsDialog settingsDialog = new SettingsDialog(ctx, backupsStr, "Backups [0 - 25], Default "+DEFAULT_BACKUPS, "", true, new  SettingsDialog.SettingsListener()
		{
			public void ready(String result) 
			{
				try {
					int backups = Integer.parseInt(result);
					// Counts from 0 to 25 are stored. Any other number is ignored, except the one
					// value below, which copies the last stored stack trace to the clipboard
					// instead.
					if (backups >= 0 && backups <= 25 ) {
						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.putInt(BACKUPS_KEY, backups);
						prefsEditor.commit();
					}
					else if (backups == 2468)
                    {
                        String errLog = prefs.getString(ERRLOG_KEY, "N/A");
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
                        clipboard.setText(errLog);
                    }
				}
				catch (Exception e) {
					handleException(e);
				}
			}
		});
	}


	void setNightFont()
	{
		try {
			if (isNightMode) {
				textColor = Color.WHITE;
				bgColour = Color.BLACK;
			}
			else {
				textColor = Color.BLACK;
				bgColour = Color.WHITE;
			}
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}

	public void onClickMyIcon(View view)
	{
		// The title icon closes the main screen.
		finish();
	}

	public void onClickMyMenu(View view)
	{
		mainMenu(this);
	}



	void showMessage(String title, String message)
	{
		try {
			class OnNullListener implements Popup_menu.ReadyListener {
				public void ready(int n) {
				}
			}
			OnNullListener listener = new OnNullListener();
			// Each comma-separated piece of the message becomes one line of the popup; the
			// listener ignores taps.
			String[] menus = message.split(",");
			SharedPreferences prefs = getSharedPrefs();
			boolean nightMode = prefs.getBoolean(NIGHT_MODE_KEY, false);
			calcDisplay();
			Popup_menu gmp = new Popup_menu(this, menus, listener, nightMode, title, wideDisplay);
			gmp.show();
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}


    void webviewDialog(String url, String title, final Runnable method)
    {
        try {
            SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            boolean nightMode = prefs.getBoolean(NIGHT_MODE_KEY, false);
            String lynxFree = getAssetFile(url);

            String nightModeHTML = lynxFree;
            if (nightMode) {
                // Night mode swaps the colours by replacing the exact CSS text used in the asset;
                // other spellings of those rules stay unchanged.
                nightModeHTML = lynxFree.replace("background-color: white", "background-color: black");
                nightModeHTML = nightModeHTML.replace("color : black", "color : white");
            }
            String appName = getResources().getString(R.string.app_name);
            // Puts the app_name string in place of the product name written in the asset.
            String editedForNlFree = nightModeHTML.replace("NoteLynX-Pro", appName);

            editedForNlFree = editedForNlFree.replace("M-S-G" , "");

            // loadData takes URL-encoded content, but URLEncoder turns spaces into '+', so each
            // '+' is turned back into a plain space.
            String encodedHtml = URLEncoder.encode(editedForNlFree);
            encodedHtml = encodedHtml.replaceAll("\\+"," ");

            WebView wv = new WebView(this);
            wv.loadData(encodedHtml, "text/html", "UTF-8");
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(wv);

            int style;
            if (isNightMode)
                style = R.style.CustomDialogThemeDark;
            else
                style = R.style.CustomDialogThemeLight;
            AlertDialog.Builder builder = new AlertDialog.Builder(this, style);
            builder.setTitle("");
            builder.setView(layout);

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int which)
                {
                    // The follow-up action runs only from OK; closing the dialog any other way
                    // skips it.
                    if (method != null)
                            method.run();
                }
            });

            AlertDialog dialog = builder.show();
            Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            int color = isNightMode ? android.R.color.black : android.R.color.white;
            b.setBackgroundColor(getResources().getColor(color));
            color = isNightMode ? android.R.color.white : android.R.color.black;
            b.setTextColor(getResources().getColor(color));
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }


	void handleException(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String sStackTrace = sw.toString();
        // Only the latest stack trace is kept, prefixed with the time, under ERRLOG_KEY; the
        // backups dialog can copy it to the clipboard.
        sStackTrace = now() + "\n" + sStackTrace;
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(ERRLOG_KEY, sStackTrace);
		prefsEditor.commit();
		handleException();
	}


	void handleException() {
		// Any handled exception sets the static error flag and closes this activity.
		isError = true;
        finish();
    }


	void dialogRestore()
	{
		try {
			class OnRestorePopupListener implements Popup_menu.ReadyListener {
				public void ready(int n) {
					// The first pick is the project's backup folder. The second popup lists the
					// XML backups inside it, and readXportDir records that folder so that initDom
					// reads from there.
					project2restore = xportDirList[n];
					String backupDir = "/" + BACKUPFOLDER + "/" + project2restore + "/";
					readXportDir(ExtXML, backupDir);
					if (xportDirList == null)
						Toast.makeText(getApplicationContext(), "Nothing to Import", Toast.LENGTH_LONG).show();
					else
						dialogImportXML();
				}
			}
			OnRestorePopupListener listener = new OnRestorePopupListener();
			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
			boolean nightMode = prefs.getBoolean(NIGHT_MODE_KEY, false);
			String title = "Restore";
			calcDisplay();
			Popup_menu gmp = new Popup_menu(this, xportDirList, listener, nightMode, title, wideDisplay);
			gmp.show();
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}


	void dialogImportXML()
	{
		try {
			mDialog = new ProgressDialog(this);
			mDialog.setTitle("Import Project");
			mDialog.setMessage("Please wait...");

			class OnImportPopupListener implements Popup_menu.ReadyListener {
				public void ready(int n) {
					// The chosen name has no extension; initDom adds .xml and reads the file from
					// strChosenBackupDir.
					mChosenFile = xportDirList[n];
					mDialog.show();
					importXMLThread();
				}
			}
			OnImportPopupListener listener = new OnImportPopupListener();
			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
			boolean nightMode = prefs.getBoolean(NIGHT_MODE_KEY, false);
			String title = "Import Project";
			calcDisplay();
			Popup_menu gmp = new Popup_menu(this, xportDirList, listener, nightMode, title, wideDisplay);
			gmp.show();
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}

	void dialogImportCSV()
	{
		try {
			mDialog = new ProgressDialog(this);
			mDialog.setTitle("Import CSV");
			mDialog.setMessage("Please wait...");

			class OnImportCSVPopupListener implements Popup_menu.ReadyListener {
				public void ready(int n) {
					// The CSV import always reads from the top external files folder, whatever
					// strChosenBackupDir holds.
					mChosenFile = xportDirList[n];
					mDialog.show();
					importCSVThread();
				}
			}
			OnImportCSVPopupListener listener = new OnImportCSVPopupListener();
			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
			boolean nightMode = prefs.getBoolean(NIGHT_MODE_KEY, false);
			String title = "Import Natara Bonsai 5 CSV";
			calcDisplay();
			Popup_menu gmp = new Popup_menu(this, xportDirList, listener, nightMode, title, wideDisplay);
			gmp.show();
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}

	void dialogImportOPML()
	{
		try {
		    mDialog = new ProgressDialog(this);
		    mDialog.setTitle("Import OPML");
		    mDialog.setMessage("Please wait...");

		    class OnImportOPMLPopupListener implements Popup_menu.ReadyListener {
			    public void ready(int n) {
				    mChosenFile = xportDirList[n];
				    mDialog.show();
				    importOPMLThread();
		    	}
	    	}
            OnImportOPMLPopupListener listener = new OnImportOPMLPopupListener();
		    SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		    boolean nightMode = prefs.getBoolean(NIGHT_MODE_KEY, false);
		    String title = "Import OPML";
		    calcDisplay();
		    Popup_menu gmp = new Popup_menu(this, xportDirList, listener, nightMode, title, wideDisplay);
		    gmp.show();
        }
		catch (Exception e)
		{
			handleException(e);
		}
    }

	void importOPMLThread()
	{
	    try {
		    handler = new Handler() 
			{
			    @Override
			    public void handleMessage(Message msg) 
		    	{
				    try {
					    mDialog.dismiss();
					    // dom is non-null only when the worker's parse succeeded.
					    if (dom == null)
						    Toast.makeText(getApplicationContext(), "Import Failed", Toast.LENGTH_LONG).show();
					    else
					    {
						    dom = null;
                            // After an import from a backup subfolder, the project is exported
                            // again with a fresh stamp, so the main export file matches the
                            // restored data.
                            if (strChosenBackupDir.length() > 0) {
                                String now = now();
                                SharedPreferences prefs = getSharedPrefs();
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                prefsEditor.putString(MODIFIED_KEY + main_currentID, now);
                                prefsEditor.commit();
                                exportProject(false, now);
                            }
						    displayProjectList();
					    }
				    }
				    catch (Exception e)
				    {
					    handleException(e);
				    }
			    }
		    };
		    
		    // Parsing and database writes run off the main thread; the handler updates the UI
		    // afterwards.
		    new Thread()
		    {
			    public void run() 
		    	{
				    dom = null;
                    importOPML();
				    handler.sendEmptyMessage(0);
			    }
		    }.start();
	    }
		catch (Exception e)
		{
			handleException(e);
		}
	}


	void importOPML()
	{
		try {
			SharedPreferences prefs = getSharedPrefs();
			noteFieldName = prefs.getString(NOTE_FIELD_NAME_KEY, "_note");
			noteFieldName = noteFieldName.trim();
			initOpmlDom();
            if (dom == null)
                return;
            // Any existing project with the same title is deleted before the new one is created:
            // the backup's project title when restoring, otherwise the file name.
            if (strChosenBackupDir.length() > 0)
                deleteProject(project2restore);
            else
                deleteProject(mChosenFile);

            parseOpmlDocument();
		} catch (Exception e) {
			dom = null;
			handleException(e);
		}
	}

    void initOpmlDom() {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // External entity resolution is turned off; a parser that does not support these
                // features keeps its defaults and parsing goes ahead.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException e) {
                // Feature not supported by this parser
            }
            // Reads mChosenFile plus .opml from the current import folder. On any failure dom
            // becomes null, which the handler reports as 'Import Failed'.
            File externalFilesDir = getExternalFilesDir(strChosenBackupDir);
            externalFilesDir.mkdirs();
            String fname = mChosenFile + ExtOPML;
            File file = new File(externalFilesDir, fname);
            DocumentBuilder db = dbf.newDocumentBuilder();
            dom = db.parse(file);
        }
        catch (Exception e) {
            dom = null;
            handleException(e);
        }
    }


    private void parseOpmlDocument() throws Exception {
        try {
            Element docEle = dom.getDocumentElement();
            NodeList nl = docEle.getElementsByTagName("body");
            if (nl == null) return;
            if (nl.getLength() == 0) return;

            Element bodyEle = (Element) nl.item(0);
            String projectTitle = mChosenFile;
            String projectNote = "";
            int childCount = countOpmlChildren(bodyEle);
            // When the body holds exactly one element, the first outline becomes the project root
            // with its own title and note. Otherwise the file name is the title, and every outline
            // under body becomes a child of the root.
            if (childCount == 1) {
                bodyEle = (Element) docEle.getElementsByTagName("outline").item(0);
                projectTitle = bodyEle.getAttribute("text");
                projectNote = bodyEle.getAttribute(noteFieldName);
                if (projectNote == null)
                    projectNote = "";
            }

            DbSQL sql = openDb();

            // Creates the list row first; its ID names the project database, so ID 12 gives
            // networkList12.
            main_currentID = newProject(sql);
            String dbName = "networkList" + main_currentID;

            sql.updateNode(main_currentID, projectTitle, projectNote, dbName, "");
            closeDb(sql);
            saveNewProjectSettings(dbName);
            SharedPreferences.Editor prefsEditor = getSharedPrefs().edit();
            prefsEditor.putLong(dbName, 1);
            prefsEditor.putLong("mainCurrentID", main_currentID);
            // New projects go to the top of the list.
            listOrder = main_currentID + " " + listOrder.trim();
            saveState();

            String now = getExtModDate(mChosenFile + ExtXML);    // Modified date is read from the XML export
            prefsEditor.putString(MODIFIED_KEY + main_currentID, now);
            prefsEditor.commit();

            DbSQL networkSql = new DbSQL(this, dbName);
            // Root node 1 starts with no links; addOpmlChildren fills in its child links after
            // recursing.
            networkSql.createNodeID("1", projectTitle, projectNote, "", "");
            closeDb(networkSql);

            addOpmlChildren("1", projectTitle, projectNote, bodyEle, dbName);
        }
        catch (Exception e) {
            handleException(e);
        }
    }



    void addOpmlChildren(String id, String projectTitle, String projectNote, Element parentEle, String dbName) throws Exception {
        NodeList children = parentEle.getChildNodes();
        int childCount = children.getLength();
        if (childCount <= 0) return;
        DbSQL networkSql = openDb(dbName);
        networkSql.findNode(id);
        // Starts from the node's existing links plus a space, and new child IDs are appended. The
        // trim at the end removes the extra spaces: an empty list grows from ' ' to ' 5 6 ' and is
        // stored as '5 6'.
        String links = networkSql.getLinksStr() + " ";
        String linkTypes= networkSql.getLinkTypesStr() + " ";
        for (int i = 0; i < childCount; ++i) {
            // Only element children count; text and comment nodes between outlines are skipped.
            if (children.item(i) instanceof Element) {
                Element ele = (Element) children.item(i);
                String nodeTitle = ele.getAttribute("text");
                String nodeBody = ele.getAttribute(noteFieldName);
                if (nodeBody == null)
                    nodeBody = "";
                // Each child stores a parent link to id with type "1". The parent's own link list
                // of type "3" is added to its parent link and written after the loop.
                long childID = networkSql.createNode(nodeTitle, nodeBody, id, "1");
                // Depth-first: each child's subtree is written before the next sibling is created.
                links += childID + " ";
                linkTypes += "3 ";
                addOpmlChildren("" + childID, nodeTitle, nodeBody, ele, dbName);
            }
        }
        // The parent row is rewritten once with the full lists, for example links '5 6' and link
        // types '3 3' after two children.
        networkSql.updateNode(id, projectTitle, projectNote, links.trim(), linkTypes.trim());
        closeDb(networkSql);
    }

    int countOpmlChildren(Element parent) throws Exception {
        NodeList children = parent.getChildNodes();
        int childCount = children.getLength();
        // Counts only element children, ignoring whitespace text between tags.
        int elementCount = 0;
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                if (children.item(i) instanceof Element) {
                    elementCount++;
                }
            }
        }
        return elementCount;
    }


    void createRemoveNetworkDialog()
    {
    	try {
	        class OkOnClickListener implements DialogInterface.OnClickListener
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
	                // Deletes the project's list row and its database, then optionally the XML
	                // export, by the menuName read when the long-press menu opened.
	                deleteNetwork();

					if(cbDeleteXML.isChecked())
						deleteXMLExport(menuName);
	                cancelSelected();
	                displayProjectList();
	            }
	        }

	        class CancelOnClickListener implements DialogInterface.OnClickListener
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
	            }
	        }

	        class CancelOnCancelListener implements DialogInterface.OnCancelListener
	        {
	            public void onCancel(DialogInterface dialog)
	            {
	            }
	        }
	        
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		LayoutInflater li = getLayoutInflater();
	    	LinearLayout layout = (LinearLayout) li.inflate(R.layout.delete, null);
    		builder.setView(layout);

    		// Kept in a field because the OK listener reads it after the dialog has been built.
    		cbDeleteXML= layout.findViewById(R.id.cbDeleteXML);
    		String msg = "Remove '" + menuName + "'";
    		builder.setMessage(msg)
            .setCancelable(true)
            .setOnCancelListener(new CancelOnCancelListener())
            .setNegativeButton("Cancel", new CancelOnClickListener())
            .setPositiveButton("OK", new OkOnClickListener());
            AlertDialog alert = builder.create();
            alert.show();
 		}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }

    
    void verifyExportDirectory()
    {
		File externalFilesDir = getExternalFilesDir(null);

        // When the external files directory is missing, it is created and IS_SHOWN_KEY is reset to
        // false.
        if(!externalFilesDir.exists()) 
        {
    		SharedPreferences prefs = getSharedPrefs();
	    	SharedPreferences.Editor prefsEditor = prefs.edit();
    		prefsEditor.putBoolean(IS_SHOWN_KEY, false);
            prefsEditor.commit();
            externalFilesDir.mkdir();
        }
    }



    
    public void copyUserGuideFromAssets()
    {
        try{
        	File externalFilesDir = getExternalFilesDir(null);
        	AssetManager assetManager = getAssets();
        	// Copies only the user guide XML from the asset root into the external files
        	// directory, where importProject looks for it.
        	String[] files = assetManager.list("");
            for (String fileName : files)
            {
	        	if (fileName.equals(USERGUIDE+ExtXML))
	        	{
	                InputStream in = assetManager.open(fileName);
	                OutputStream out = new FileOutputStream(externalFilesDir + "/" + fileName);
	                copyFile(in, out);
	                in.close();
	                in = null;
                    out.flush();
                    out.close();
	                out = null;
	        	}
            }
        }
        catch(Exception e) {
        	handleException(e);
        }
    }
    
    
    String getAssetFile(String filename)
    {
    	AssetManager manager = getAssets();
    	InputStream file;
        try {
            // On a missing asset the error is logged and readTextFile receives null.
            file = manager.open(filename);
        } catch (IOException e) {
            file = null;
            Log.e("tag", e.getMessage());
        }
        return readTextFile(file);
    }


    private String readTextFile(InputStream inputStream) {
        // Reads the whole stream into memory and decodes it with the platform default charset; an
        // IOException ends reading early and returns what was read so far.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
        }
        catch (IOException e) {
        }
        return outputStream.toString();
    }


    boolean copyFile(String inpt, String otpt)
    {
    	// Returns false instead of throwing when either file cannot be opened or the copy fails.
    	try {
	    	InputStream in = new FileInputStream(inpt);
	        OutputStream out = new FileOutputStream(otpt);
	        copyFile(in, out);
	        in.close();
	        in = null;
	        out.flush();
	        out.close();
	        out = null;
	        return true;
    	} 
        catch (Exception e) {
        	return false;
        }
    }
   
    
    public static void copyFile(InputStream in, OutputStream out) throws Exception 
    {
    	// Copies until end of stream; the caller closes both streams.
    	byte[] buffer = new byte[1024];
    	int read;
    	while((read = in.read(buffer)) != -1){
    		out.write(buffer, 0, read);
    	}
    }
    


    void importUserGuide()
	{
    	try{
    		importProject(USERGUIDE);
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
	}
	

    void importProject(String projectFile)
	{
		try {
			// Clears the backup folder so the file is read from the top external files folder,
			// then uses the normal XML import thread.
			strChosenBackupDir = "";
			mChosenFile = projectFile;
			mDialog = new ProgressDialog(this);
			mDialog.setMessage("Please wait...");
			mDialog.show();
			importXMLThread();
		}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
	}
    


    void initCurrentProject()
    {
    	try{
			boolean is11;
			SharedPreferences.Editor prefsEditor = getSharedPrefs().edit();
			DbSQL sql = openDb();
			sql.findNode(main_currentID);
			String dbName = sql.getLinksStr();
			closeDb(sql);
			// Points currentNetwork at the project's database and clears EDITED_KEY, so
			// doAutoExport after returning exports only if the project was changed.
			prefsEditor.putString("currentNetwork", dbName);
	    	prefsEditor.putBoolean(EDITED_KEY, false);
	        prefsEditor.commit();
            DbSQL networkSql = openDb(dbName);
			is11 = isAndroid11(networkSql);
			closeDb(networkSql);
			// Projects without the marker note get the file path check on a worker thread.
			if(!is11)
				fixFilePathsThread(dbName);
		}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }


    boolean isAndroid11(DbSQL sql)throws Exception
	{
		boolean ret = false;
		// Walks every node of the project database looking for the title notelynx_android11; an
		// empty database returns false.
		if (sql.findAll() == 0)
			return ret;
		while (!sql.getTitle().equals("notelynx_android11"))
		{
			if (sql.isLast())
				break;
			sql.next();
		}
		if (sql.getTitle().equals("notelynx_android11")) {
			ret = true;
		}
		return ret;
	}


    // Go into a project
    void enterCurrentProject()
    {
    	try{
	    	initCurrentProject();
	        // The result comes back to onActivityResult as NETWORK_ACTIVITY, which runs the auto
	        // export.
	        startActivityForResult(new Intent(getBaseContext(), TreeViewActivity.class), NETWORK_ACTIVITY);
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }
    
    
    // Project MultiList onClick Receiver
    public void onClickMyTitle(int pos)
    {
    	try{
			// Get the current ID
            main_currentID = Long.parseLong(linkList.get(pos));	
            
            // Check for External Changes
            String chosenFile = titleList.get(pos);
            String extModified = getExtModDate(chosenFile + ExtXML);
            SharedPreferences prefs = getSharedPrefs();
            // With no stored stamp the current time is the default, so only an export stamped
            // later than now counts as newer.
            String intModified = prefs.getString(MODIFIED_KEY + main_currentID, now());
         	
	    	// Stamps share the yyyy-MM-dd HH-mm-ss pattern, so string order is time order. A
	    	// missing export gives '', which never counts as newer.
	    	if(extModified.compareTo(intModified) > 0)	// Ext File is Newer
	    	{
		    	SharedPreferences.Editor prefsEditor = prefs.edit();
		    	prefsEditor.putString(MODIFIED_KEY + main_currentID, extModified);
		    	prefsEditor.commit();
				DbSQL sql = openDb();
		    	sql.findNode(main_currentID);
	    		String dbName = sql.getLinksStr();
	    		closeDb(sql);
	    		mChosenFile = chosenFile;
	    		strChosenBackupDir = "";
	    		// Parses the export into dom, which Synchronize then receives on a worker thread.
	    		initDom();
				runSyncThread(dbName, dom);
	    	}
	    	else	// No External Changes
	    		enterCurrentProject();
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }

    
    void runSyncThread(String dbName, Document dom)
    {
    	try {
			progDialog = new ProgressDialog(this);
			progDialog.setTitle("Synchronizing");
			progDialog.setMessage("Please wait...");
			progDialog.show();
			// The SyncThread constructor starts its own thread; syncHandler dismisses progDialog
			// when it finishes.
			new SyncThread(dbName, dom);
    	}
     	catch (Exception e)
     	{
     		handleException(e);
     	}
    }

    
    enum ExportOption {ExportProject, ExportOPML, ExportBonsaiCSV, ExportHTML, ExportPlainText}
    
    void dialogExport()
    {
    	try {			
            String[] menus = "Export Project,Export OPML,Export Bonsai CSV,Export HTML,Export Plain Text".split(",");
			
            class OnExportPopupListener implements Popup_menu.ReadyListener {
            	public void ready(int n) 	
				{
					try {
						// Position n indexes ExportOption, whose order matches the menu labels.
						switch(ExportOption.values()[n])
						{
							case ExportProject:
								SharedPreferences prefs = getSharedPrefs();
								// Re-exports with the project's stored stamp, so a manual export
								// is not seen as newer when the project is next opened.
								String now = prefs.getString(MODIFIED_KEY + main_currentID, now());
								exportProject(true, now);
								break;
							case ExportOPML:
								exportOpmlThread();
								break;
							case ExportBonsaiCSV:
								exportCsvThread();
								break;
							case ExportHTML:
								runExportHtmlDialog();
								break;
							case ExportPlainText:
								runExportTxtDialog();
								break;
						}
					}
					catch (Exception e) 
	        		{
	        			handleException(e);
	        		}
            	}
			}

            OnExportPopupListener listener = new OnExportPopupListener();      
            // Uses nightMode and wideDisplay as onLongClickMyTitle left them.
            Popup_menu gmp = new Popup_menu(this, menus, listener, nightMode, menuName, wideDisplay);
            gmp.show();
        }
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }
 

    private void move(long targetID)
 	{
 		// Drops the target from the selection so it is not moved relative to itself, and returns
 		// when nothing else is selected.
 		selected = selected.replace(" "+targetID+" ", " ");
 		if(selected.equals(" ")) return;
 		listOrder = " " + listOrder + " ";
 		// Walks the list bottom-up and inserts each selected ID right after the target, so they
 		// keep their order. With order '1 2 3 4', selection ' 2 3 ' and target 4, ID 3 moves
 		// first, giving '1 2 4 3', and then 2, giving '1 4 2 3'.
 		for(int i = linkList.size()-1; i >= 0; --i)
 		{
 			String link = linkList.get(i);
			if(selected.contains(" "+link+" "))
				move(link, targetID);
 		}
 		
 		listOrder = listOrder.trim();
 	}
 	
 	
 	private void move2top()
 	{
 		listOrder = " " + listOrder + " ";
		// Also bottom-up: each selected ID is put at the front, so order '1 2 3 4' with selection
		// ' 2 4 ' becomes '2 4 1 3'.
		for(int i = linkList.size()-1; i >= 0; --i)
		{
			String link = linkList.get(i);
			if(selected.contains(" "+link+" "))
				moveTop(link);
		}
		
		listOrder = listOrder.trim();
	}
 	
 	
 	private void move(String sourceID, long targetID)
 	{
        String find = " " + sourceID + " ";
 		listOrder = listOrder.replace(find, " ");		// Remove sourceID
        find = " " + targetID + " ";
        String replace = " " + targetID + " " + sourceID + " ";
 		listOrder = listOrder.replace(find, replace);	// Insert below targetID 
 	}
 	
 	
 	private void moveTop(String targetID)
 	{
        String find = " " + targetID + " ";
 		listOrder = listOrder.replace(find, " ");		// Remove Target ID
 		listOrder = " " + targetID + listOrder;
 	}
    
 	
    void toggleSelected(String ID)
	{
    	try{
			// Removes the ID when present, otherwise appends it. With selected ' 4 ', toggling 9
			// gives ' 4 9 ', and toggling 4 then gives ' 9 '.
			if (selected.contains(" "+ID+" "))
			    selected = selected.replaceFirst(" "+ID+" ", " ");
			else
			    selected += ID + " ";
			
			saveState();
		}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }


    void cancelSelected()
    {
        selected = " ";
        saveState();
    }


    void makeSelected(String ID)
	{
    	try{
			selected += ID + " ";
			saveState();
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }


    void singleSelected(String ID)
	{
		try {
			// Replaces the whole selection with this one ID.
			selected = " " + ID + " ";
			saveState();
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}

    
    public void onClickMySelectedIcon(int pos)
    {
    	try{
	    	// A tap on the circle only toggles selection; taps on the rest of the row open the
	    	// project.
	    	final String ID = linkList.get(pos);
	    	toggleSelected(ID);
	    	displayProjectList();
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }
    
    
	void optimizeThread(String dbName)
	{
    	try{
	    	progDialog = new ProgressDialog(this); 
			progDialog.setTitle("Optimize '" + menuName + "'");
			progDialog.setMessage("Running...");
			progDialog.show();
			// MyOptimizeThread starts itself; scan4InvalidLinksHandler reports the result.
			new MyOptimizeThread(this, dbName);
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
	}


	void fixFilePathsThread(String dbName)
	{
		try{
			filePathProgDialog = new ProgressDialog(this);
			filePathProgDialog.show();
			// MyFilePathThread starts itself; filePathHandler dismisses this dialog when it ends.
			new MyFilePathThread(this, dbName);
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}

	/**
	 * File or folder names offered by the import and restore popups, without extensions, or null
	 * when there is nothing to offer; the tapped popup position indexes this array.
	 */
	String[] xportDirList;

	
	void readBackupDir()
    {
		try {
			xportDirList = null;
			File externalFilesDir = getExternalFilesDir(BACKUPFOLDER);
			externalFilesDir.mkdirs();
			if (externalFilesDir.exists())
			{
				// Get list of project backup directories
				File[] aDirFiles = externalFilesDir.listFiles(new FileFilter()
				{
					public boolean accept(File file)
					{
						if (file.isDirectory())
							return true;
						else
							return false;
					}
				});
				String[] dirFiles = getDirFileNames(aDirFiles);
				if (dirFiles.length == 0)
					xportDirList = null;
				else
				{
					Comparator<String> nameSorter = new Comparator<String>()
					{
						public int compare(String strA, String strB)
						{
							return (strA.compareTo(strB));
						}
					};
					xportDirList = dirFiles;
					// Sorted by name with String.compareTo, which is case-sensitive.
					Arrays.sort(xportDirList, nameSorter);
				}
			}
		}
		catch (Exception e)
		{
			handleException(e);
		}
    }
    
    public static String[] getDirFileNames(File[] fileArray)
    {
		int n = fileArray.length;
		String[] fileNames = new String[n];
		for (int i = 0; i < n; i++)
			fileNames[i] = fileArray[i].getName();
		return fileNames;
    }

    
    void readXportDir(final String extention, String subDir)
    {
    	try {
    		// Also records subDir as the folder that later imports read from.
    		strChosenBackupDir = subDir;
    		xportDirList = null;
    		File externalFilesDir = getExternalFilesDir(subDir);
			externalFilesDir.mkdirs();
    		if(externalFilesDir.exists())
    		{
		    	xportDirList = externalFilesDir.list(new FilenameFilter()
			    {
		    		public boolean accept(File dir, String name)
		    		{
				    	return name.endsWith(extention); 
		    		}
			    });
		    	
		    	for (int i = 0; i < xportDirList.length; ++i)
		    	{
		    		// Cuts at the last dot, so 'My.Plan.xml' is listed as 'My.Plan'.
		    		int pos = xportDirList[i].lastIndexOf(".");
		    		xportDirList[i] = xportDirList[i].substring(0, pos);
		    	}
		    	
		    	if(xportDirList.length == 0)
		    		xportDirList = null;
		    	else
		    	{
			    	Comparator<String> nameSorter = new Comparator<String>() 
			    	{
			            public int compare(String strA, String strB) 
			            {
			                return (strA.compareTo(strB)); 
			            }
			    	};
			    	Arrays.sort(xportDirList, nameSorter);
		    	}
    		}
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }
    

    Element newXmlNode(Document doc, String id, String title, String note, String links, String linkTypes)
    {
    	// One node element per database row, with the row's fields as attributes; parseXmlDocument
    	// reads the same five attribute names back.
    	Element node = null;
    	try {
	        node = doc.createElement("node");
	        node.setAttribute("id", id);
		    node.setAttribute("title", title);
		    node.setAttribute("body", note);
	        node.setAttribute("links", links);
	        node.setAttribute("linkTypes", linkTypes);
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
        return node;
    }
    
    
    String getXmlString(String dbName, String modified)
    {
    	String xml = null;
    	try {
    		DbSQL sql = new  DbSQL(this, dbName);
	    	sql.findAll();
	    	
	        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	        Element root = doc.createElement("network");
	        doc.appendChild(root);
	        
	        // The stamp sits between two DATE_DELIM markers. With the declaration omitted and
	        // indenting on, this comment is the export's second line, where getExtModDate looks
	        // for it.
	        root.appendChild(doc.createComment("NoteLynX Export - Modified " + DATE_DELIM + modified + DATE_DELIM));
	        
	        Element ele;
	        // Writes the rows in database order with their IDs, so links between notes stay valid
	        // after import.
	        do
	        {
	        	String id = Long.toString(sql.getID());
		        ele = newXmlNode(doc, id, sql.getTitle(), sql.getNote(), sql.getLinksStr(), sql.getLinkTypesStr()); 
	            root.appendChild(ele);
	            if(sql.isLast())
	            	break;
	        	sql.next();
	        } while(true);           
	        closeDb(sql);
	        Transformer tf = TransformerFactory.newInstance().newTransformer();
	        tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	        tf.setOutputProperty(OutputKeys.INDENT, "yes");
	        Writer out = new StringWriter();
	        tf.transform(new DOMSource(doc), new StreamResult(out));
	        xml = out.toString();
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
        return xml;
    }


	void exportProject(boolean showToast, String modifiedMS)
	{
    	try{
			// Returns quietly when there is no current project or its row is missing; the failure
			// toast at the end appears only when building or writing the XML fails.
			if(main_currentID < 1)
				return;

			DbSQL sql = openDb();
			sql.findNode(main_currentID);
			if(sql.getID() < 1)
			{
				closeDb(sql);
				return;
			}

			String title = sql.getTitle();
			String dbName = sql.getLinksStr();
			// The file name is the cleaned title plus .xml, so 'Plan A' gives 'Plan A.xml'.
			String fName = validFileName(title) + ExtXML;
			closeDb(sql);

			String xml = getXmlString(dbName, modifiedMS);
			if(xml != null && writeStringToFile(xml, fName))
			{
				if (showToast)
					Toast.makeText(this, "Exported "+fName, Toast.LENGTH_SHORT).show();
				return;
			}
		}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
		Toast.makeText(getApplicationContext(), "Export Failed", Toast.LENGTH_LONG).show();
	}
    
    
    
    
    // Export Opml
    void exportOpmlThread()
    {
    	try {
	        mDialog = new ProgressDialog(this);		        
	        mDialog.setTitle(menuName);
	        mDialog.setMessage("Export as Opml");	
	        mDialog.show();
	        
	    	opmlHandler = new Handler() 
			{  
				@Override
				public void handleMessage(Message msg) 
				{  
					try {
						mDialog.dismiss();
			        	// Code 0 means success; exportOPML returns 1, 2 or 3 otherwise.
			        	if(msg.what == 0)		// Success
		        			Toast.makeText(getApplicationContext(), "Exported " + fname, Toast.LENGTH_SHORT).show();
		        		else					// Failure
							Toast.makeText(getApplicationContext(), "Export Failed", Toast.LENGTH_LONG).show();
			        	loadState();
					}
					catch (Exception e)
	        		{
	        			handleException(e);
	        		}
				}  
			};
			
			new Thread()
			{
				public void run() 
				{
					int errCode = exportOPML();
					opmlHandler.sendEmptyMessage(errCode);
				}
			}.start();
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }


	int exportOPML()
    {
		try{
			// Reloads the note attribute name, so newOpmlNode writes notes under the current
			// setting.
			noteFieldName = getSharedPrefs().getString(NOTE_FIELD_NAME_KEY, "_note");
			noteFieldName = noteFieldName.trim();
			// Return codes: 2 when there is no current project, 3 when its row is missing, 1 when
			// building or writing fails, and 0 when the file is written.
			if(main_currentID < 1)
				return 2;

			DbSQL sql = openDb();
			sql.findNode(main_currentID);
			if(sql.getID() < 1)
			{
				closeDb(sql);
				return 3;
			}
			String title = sql.getTitle();
			String dbName = sql.getLinksStr();
			fname = validFileName(title) + ExtOPML;
			closeDb(sql);
			
			String opmlStr = getOpmlString(dbName, "");
			if(opmlStr != null && writeStringToFile(opmlStr, fname))
				return 0;
		}
		catch (Exception e)
		{
			handleException(e);
		}
		return 1;
    }
    

    String getOpmlString(String dbName, String modified)
    {
    	String retVal = null;
    	try {
	        Transformer txform = TransformerFactory.newInstance().newTransformer();
	        txform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
	        txform.setOutputProperty(OutputKeys.INDENT, "yes");
	        txform.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
	
	        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	
	        // Create OPML root
	        Element root = doc.createElement("opml");
	        root.setAttribute("version", "2.0");
	        doc.appendChild(root);
	        
	        // Add the head
	        Element head = doc.createElement("head");
	        root.appendChild(head);
	
	        // Add the body
	        Element body = doc.createElement("body");
	        root.appendChild(body);
	
	        stack = new Stack<String>();
	        String nodeID = "1";
	        // When isMindmap is true, the root itself becomes the single top outline; otherwise
	        // the root's children sit directly under body and the root's title is not written.
	        if(isMindmap(dbName))
	        	body.appendChild(newOpmlTree(doc, dbName, nodeID, null));
	        else 
	        	newOpmlTree(doc, dbName, nodeID, body);
	        	
	        StreamResult result = new StreamResult(new StringWriter());

	        txform.transform(new DOMSource(doc), result);
	        // Puts every tag on its own line.
	        retVal = result.getWriter().toString().replace("><", ">\n<");
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    	return retVal;
    }


    Element newOpmlTree(Document doc, String dbName, String nodeID, Element parent)
	{
    	Element ele = null;
    	try {
    		String title = "", note, links = "", linkTypes = "";
	    	DbSQL sql = new DbSQL(this, dbName);
			sql.findNode(nodeID);
			title = sql.getTitle();
			note = sql.getNote();
			links = sql.getLinksStr();
			linkTypes = sql.getLinkTypesStr();
			closeDb(sql);
			
			// With no parent, the node gets its own outline, which is filled and returned. With a
			// parent given, the node's children are appended to that parent and the parent is
			// returned.
			if(parent == null)
			{
				ele = newOpmlNode(doc, title, note);
				parent = ele;
			}
			
			// A node already on the current path gets an outline but no children, which breaks
			// cycles.
			if(!stack.contains(nodeID)) {
				stack.push(nodeID);				
								
				String[] linkList = links.split(" ");
				String[] linkTypeList = linkTypes.split(" ");
				int ldx = 0;
				for(String link : linkList)
				{
					// Only child links, type 3, are followed; parent and friend links are left out
					// of the outline.
					if(linkTypeList[ldx].equals("3"))
						parent.appendChild(newOpmlTree(doc, dbName, link, null));
					ldx += 1;
				}	
				stack.pop();
			}
    	} 
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    	return parent;
	}
    
    
    Element newOpmlNode(Document doc, String nodeTitle, String nodeBody)
    {
    	Element ele = null;
    	try{
			ele = doc.createElement("outline");
			ele.setAttribute("text", nodeTitle);
			// The note goes into an attribute named by the user setting, '_note' by default.
			ele.setAttribute(noteFieldName, nodeBody);
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    	return ele;
    }


    boolean isMindmap(String dbName)
    {
    	boolean mindmap = false;
    	SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    	// Any non-zero value stored under the database name plus treeViewMode counts as true.
    	if (prefs.getInt(dbName + "treeViewMode", 0) != 0)
    		mindmap = true;
    	return mindmap;
    }
    

    void backupProject (long dbID)
    {
    	try{
			if(dbID < 1)
				return;

			DbSQL sql = openDb();
			sql.findNode(dbID);
			if(sql.getID() < 1)
			{
				closeDb(sql);
				return;
			}
			String title = sql.getTitle();
			closeDb(sql);
			title = validFileName(title);
			String fName = title  + ExtXML;
			// The backup name is the title, a space, the stamp read from the export and .xml.
			// Since all backups of a project share the title prefix, sorting by name sorts them
			// oldest first.
			String modified = getExtModDate(fName);
			File src = getExternalFilesDir(fName);
			if (!src.exists())
				return;

			// Construct Backup File Path
			File bdir = getExternalFilesDir(BACKUPFOLDER + "/" + title + "/");
			if (!bdir.exists())
				bdir.mkdirs();
			File dst = new File(getExternalFilesDir(BACKUPFOLDER + "/" + title), title + " " + modified + ExtXML);

			copyFile(src.getPath(), dst.getPath());

			// Limit Number of Files
			limitProjectBackups(bdir, backups, title);
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }


    private void limitProjectBackups(File dir, int backups, String projectTitle)
	{
		// Deletes one file per pass until the count is within the limit: with 9 files and a limit
		// of 8 one is removed, and a limit of 0 removes them all.
		while (projectBackupCount(dir) > backups)
			deleteOldestProjectBackup(dir, projectTitle);
	}


	private int projectBackupCount(File dir)
	{
		String[] files = dir.list();
		return files.length;
	}


	private void deleteOldestProjectBackup(File dir, String projectTitle)
	{
		String[] files = dir.list();
		Comparator<String> nameSorter = new Comparator<String>()
		{
			public int compare(String strA, String strB)
			{
				return (strA.compareTo(strB));
			}
		};
		// The lowest name first, which for these names is the oldest stamp.
		Arrays.sort(files, nameSorter);
		File oldest = getExternalFilesDir(BACKUPFOLDER + "/" + projectTitle + "/" + files[0]);
		oldest.delete();
	}



    void exportHtml()
    {
		try {
			if(main_currentID < 1)
				return;

			DbSQL sql = openDb();
			sql.findNode(main_currentID);

			if(sql.getID() < 1)
			{
				closeDb(sql);
				return;
			}

			String title = sql.getTitle();
			dbName = sql.getLinksStr();

			closeDb(sql);
			// Spaces become underscores in the folder name, so 'Plan A' gives the folder 'Plan_A',
			// which holds index.htm and an images folder.
			htmlFolderName = validFileName(title.replace(' ', '_'));
			if ((html = getHtmlString()) == null)
				return;
			// handleException sets isError, so a failure inside getHtmlString stops the write.
			if (isError)
					return;
			if(!writeStringToFile(html, htmlFolderName + "/index.htm"))
				html = null;
		}
		catch (Exception e)
		{
			handleException(e);
		}
    }


	String getHtmlString()
	{
		String html = "";
		try {
			// Depths must be computed before getNote, which reads and then clears them.
			initExpansionPriority();
			html = getNote("1", 1, "0", "0", "");

			// Turns in-app goto links into page anchors: '<a href="#"; onClick="goto(42)">'
			// becomes '<a href="#42">', which matches the '<a id="42">' that getNote writes for
			// expanded notes.
			Pattern p = Pattern.compile("(<a href=\"#\"; onClick=\"goto\\()(\\d+)\\)");
			Matcher m = p.matcher(html);
			if (m.find())
				html = m.replaceAll("<a href=\"#$2");

			if(html.contains("<li>"))
				html = DisplayActivity.removeBulletBreakTags(html);

			if(html.contains("<td>"))
				html = DisplayActivity.removeTableBreakTags(html);

			String imgFolder = htmlFolderName + "/images";
			File dstFolder = getExternalFilesDir(imgFolder);
			dstFolder.mkdirs();
			// The ic_ assets are copied so the bullet style below can refer to images/ic_*.png.
			copyDefaultHtmlImages(dstFolder);

			String lowerHtml = html.toLowerCase();
			// Local images are processed only when a quoted .jpg, .png or .gif path appears.
			if (lowerHtml.contains(".jpg\"") || lowerHtml.contains(".png\"") || lowerHtml.contains(".gif\"")) {
				html = processImages(html, htmlFolderName , dstFolder);
			}

			// Bullet images per link class, matching the class names from getBulletClass.
			String bullets =
					"\n" +
					"li.nl_root {\n" +
					"list-style-image:url('images/ic_circle.png');\n" +
					"}\n" +
					"li.nl_child {\n" +
					"list-style-image:url('images/ic_down_arrow.png');\n" +
					"}\n" +
					"li.nl_parent {\n" +
					"list-style-image:url('images/ic_up_arrow.png');\n" +
					"}\n" +
					"li.nl_friend {\n" +
					"list-style-image:url('images/ic_right_arrow.png');\n" +
					"}\n" +
					"\n";

			String colors;

			if (isNightMode)
				colors =
						"body\n" +
						"{\n" +
						"background-color: black;\n" +
						"color: white;\n" +
						"}\n\n";
			else
				colors =
						"body\n" +
						"{\n" +
						"background-color: white;\n" +
						"color: black;\n" +
						"}\n\n";

			String mainStyle = getMainStyle();

			html = "<html>" + "\n"
					+ "<head>" + "\n"
					+ "<meta http-equiv=" + "\"Content-Type\" content=" + "\"text/html; charset=UTF-8\"/>" + "\n"
					+ "<style type=" + "\"text/css\">" + "\n"
					+ mainStyle + "\n\n"
					+ colors + "\n\n"
					+ bullets
					+ "</style>" + "\n"
					+ "</head>" + "\n"
					+ "<body>" + "\n"
					+ html + "\n"
					+ "</body>" + "\n"
					+ "</html>";
		}
		catch (Exception e)
		{
			handleException(e);
			html = "";
		}
		return html;
	}



	void initExpansionPriority()
	{
		try {
			expansionID = new ArrayList<Integer>();
			expansionDepth = new ArrayList<Integer>();
			int nodeID = 1;
			// Starts from root node 1 at depth 1.
			setExpansionPriority(nodeID, 1);
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}


	void setExpansionPriority(int nodeID, int depth) throws Exception
	{
		// Records the smallest depth at which each node is reached by following links in any
		// direction. With root 1 linking to 2 and 3, and 3 linking to 2, node 2 keeps depth 2. If
		// the path through 3 is walked first, 2 gets depth 3, and the shorter path found later
		// lowers it to 2 and walks its links again.
		final int idx = expansionID.indexOf(nodeID);
		if (idx < 0)   // First time for this note ?
		{
			expansionID.add(nodeID);
			expansionDepth.add(depth);
		}
		else if (expansionDepth.get(idx) <= depth)  // Already visited with highest priority ?
			return;
		else
			expansionDepth.set(idx, depth);
		DbSQL sql = openDb(dbName);
		sql.findNode(nodeID);
		String[] links = sql.getLinks();
		closeDb(sql);
		for(int idx2=0; idx2<links.length; idx2 += 1)
		{
			// Parent links are followed as well; they stop quickly because the parent already
			// holds a smaller depth.
			setExpansionPriority(Integer.parseInt(links[idx2]), depth + 1);
		}
	}


	String getNote (String nodeID, int level, String linkType, String parentID, String indexStr)
	{
		int idx = 0;
		String html = "";
		try {
			DbSQL sql = openDb(dbName);
			sql.findNode(nodeID);
			String title = sql.getTitle();
			if (TreeViewActivity.isStruckOut(title))
				title = "<s>" + TreeViewActivity.removeStrikeOut(title) + "</s>";
			String dot = "";
			// Numbering puts indexStr before titles below the root: the root's children get '1',
			// '2' and so on, and their children '1.1', '1.2', because dot becomes '.' only from
			// level 2 down.
			if (cbNumbering.isChecked() && level > 1) {
				// Add Level Numbering
				dot = ".";
				title = indexStr + " " + title;
			}

			// The note's text is left out when the note was reached through a parent link.
			String note = "";
			if (!linkType.equals("1"))
				note = sql.getNote().trim();
			String[] links = sql.getLinks();
			String[] linkTypes = sql.getLinkTypes();
			closeDb(sql);
			int id = Integer.parseInt(nodeID);
			idx = expansionID.indexOf(id);
			boolean expand;
			// A note is expanded only at its smallest depth; anywhere else only its title is
			// shown, with no anchor.
			if (expansionDepth.get(idx) == level)
				expand = true;
			else
				expand = false;
			String anchorStart, anchorEnd;
			if (expand) {
				anchorStart = "<a id=" + "\"" + nodeID + "\"" + ">";
				anchorEnd = "</a>";
			} else {
				anchorStart = "";
				anchorEnd = "";
			}
			int indent;
			int activeIndent;
			// With indents on, each level adds 20 px, so level 3 is indented 40 px, and note text
			// gets another 35 px.
			if (cbIndents.isChecked()) {
				indent = (level - 1) * 20;
				activeIndent = 35;
			}
			else {
				indent = 0;
				activeIndent = 0;
			}

			// Sub Menus
			String subMenus = "";
			// Sub menus list every link of the note, of any type, as bullet links to the anchors.
			if (cbSubMenus.isChecked()) {
				String outlineText = getOutlineText(links, linkTypes);
				subMenus = "<div style=" + "\"padding-left: 40px\"" + ">" + "\n"
						+ "<ul>" + "\n"
						+ outlineText + "</ul>" + "\n"
						+ "</div>";
			}

			// Note
			if (note.length() > 0)
				note = "<div style=" + "\"padding-left:" + activeIndent + "px\"" + ">" + "\n" + note + "<br>" + "\n" + "</div>" + "\n";

			// Title w/ Link Type Icons
			String linkIcons = "";
			// The icon before the title shows how the note was reached, using the same mapping as
			// the bullets.
			if (cbLinkTypeIcons.isChecked())
				linkIcons = "<img src=\"" + "images/" + toLinkTypeImage(linkType) + " " + "\"> ";

			html = "<div style=" + "\" padding-left:" + indent + "px" + "\"" + ">" + "\n" +
					linkIcons + anchorStart + "<span class=" + "\"title\"" + ">" + title + "</span>" + anchorEnd + "\n" +
					note +
					subMenus + "\n" +
					"</div><br>" + "\n";

			// Recurse Children
			if (expand) {
				// Depth 0 matches no level, so a note expanded once is never expanded again, even
				// through another path of the same depth.
				expansionDepth.set(idx, 0);
				int childIndex = 1;
				for (int idx2 = 0; idx2 < links.length; idx2 += 1) {
					// Skips the link back to the note it was reached from and all parent links.
					if (!links[idx2].equals(parentID) && !linkTypes[idx2].equals("1") && (!(cbSubMenus.isChecked() && linkTypes[idx2].equals("1")))) {
						html += getNote(links[idx2], level + 1, linkTypes[idx2], nodeID, indexStr + dot + childIndex);
						childIndex += 1;
					}
				}
			}
		}
		catch (Exception e)
		{
			handleException(e);
		}
		return html;
	}


	void copyDefaultHtmlImages(File dstDir) throws Exception
	{
		AssetManager am = getAssets();
		String[] files = am.list("");
		// Copies every asset whose name starts with ic_.
		for (String fileName : files)
		{
			if (fileName.startsWith("ic_"))
			{
				InputStream in = am.open(fileName);
				OutputStream out = new FileOutputStream(dstDir + "/" + fileName);
				copyFile(in, out);
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			}
		}
	}


	String processImages(String html, String title, File dstFolder)
	{
		String retHTML = "";
		try {
			String[] imgNames;
			String[] srcPath;
			// Splitting on quotes puts each quoted value at an odd index. For '<img
			// src="nl_images/a.png">' the pieces are '<img src=', 'nl_images/a.png' and '>'; the
			// image is copied and the result reads '<img src="images/a.png">'.
			imgNames = html.split("\"");
			retHTML = imgNames[0];
			int last = 0;
			for (int i = 1; i < imgNames.length; i++) {
				String lowerPiece = imgNames[i].toLowerCase();
				if ((lowerPiece.endsWith(".jpg") || lowerPiece.endsWith(".png") || lowerPiece.endsWith(".gif")) && !lowerPiece.startsWith("http")) {
					srcPath = imgNames[i].split("/");
					last = srcPath.length - 1;
					String fqp = imgNames[i];
					// Paths without a leading slash are taken relative to the external files
					// directory, as nl_images/a.png is.
					if (!imgNames[i].startsWith("/") && !lowerPiece.startsWith("http")) {
						fqp = getExternalFilesDir(null).getPath() + "/" + imgNames[i];
					}

					copyFile(fqp, dstFolder.getPath() + "/" + srcPath[last]);
					retHTML += "\"" + "images/" + srcPath[last];
				} else
					retHTML += "\"" + imgNames[i];
			}
		}
		catch (Exception e)
		{
			handleException(e);
		}
		return retHTML;
	}


	String getMainStyle()
	{
		String lookFor = "notelynx_style_main";	// A note with this title overrides the default styles
		String mainStyle = "";
		try {
			long fileID = findNoteID(lookFor);
			if(fileID != -1)
			{
				DbSQL sql = openDb(dbName);
				sql.findNode(fileID);
				String mainStyleNote = sql.getNote();
				// The note's text is passed through EditActivity.replaceTokens with the HTML tag
				// and text token tables before use.
				mainStyle = EditActivity.replaceTokens (mainStyleNote, EditActivity.htmlTags, EditActivity.textTokens);
				closeDb(sql);
			}
			else	// Default NoteLynX Styles
				mainStyle =
							"body {\n" +
							"font-family: " + "\"Arial\"" + ";\n" +
							"font-size: 100%;\n" +
							"\n" +
							"margin-top: 10px;\n" +
							"margin-left: 10px;\n" +
							"margin-right: 10px;\n" +
							"margin-bottom: 10px;\n" +
							"}\n" +
							"\n" +
							"/* Alternate Fonts\n" +
							"Arial, Times, Courier, Monospace\n" +
							"*/\n" +
							"\n" +
							"h1, h2, h3, h4, h5, h6 {\n" +
							"display: inline;\n" +
							"}" +
							"a:link {\n" +
							"color: #007FFF;\n" +
							"}\n" +
							"\n" +
							"a:visited {\n" +
							"color: #007FFF;\n" +
							"}\n" +
							"\n" +
							".title {\n" +
							"font-size:120%;\n" +
							"font-weight: bold;\n" +
							"}\n" +
							"\n" +
							"img.icon {\n" +
							"width: 50;\n" +
							"}\n" +
							"\n" +
							"table.icon {\n" +
							"text-align:center;\n" +
							"width: 100%;\n" +
							"}\n" +
							"\n" +
							"table.icon tr {\n" +
							"width:100%;\n" +
							"}\n" +
							"\n" +
							"table.icon td {\n" +
							"width:50%;\n" +
							"}";
		}
		catch (Exception e)
		{
			handleException(e);
		}
		return mainStyle;
	}


	long findNoteID(String title)
	{
		long fileID = -1;
		try{
			DbSQL sql = openDb(dbName);
			// Linear scan that returns the ID of the first node with exactly this title, or -1.
			sql.findAll();
			do {
				if(sql.getTitle().equals(title))
				{
					fileID = sql.getID();
					break;
				}
				if(sql.isLast()) break;
				sql.next();
			} while(true);
			closeDb(sql);
		}
		catch (Exception e)
		{
			handleException(e);
		}
		return fileID;
	}


    String getOutlineText(String[] links, String[] linkTypes) throws Exception
    {
        String outline = "";
        DbSQL sql = openDb(dbName);
        int idx2 = 0;
        // One list item per link, with one open database shared by all title lookups.
        for(int idx=0;idx<links.length;idx++)
        	outline += makeHyperlink (links[idx], linkTypes[idx2++] , sql);
        closeDb(sql);
        return outline;
    }


    String makeHyperlink (String link, String linkType, DbSQL sql) throws Exception
    {
    	sql.findNode(link);
    	String title = sql.getTitle();
    	String bulletClass = getBulletClass(linkType);
        // The href points to the anchor that getNote writes for an expanded note with this ID.
        String target = "<a href=\"#" + link + "\">";
        return  "<li class=" + "\"" + bulletClass + "\"> " + target + title + "</a>" + "\n";
    }


    String getBulletClass(String linkType) throws Exception
    {
    		// Type 3 is child, 2 friend, 1 parent, and anything else root.
    		if (linkType.equals("3") )
    			return "nl_child";
    		if (linkType.equals("2") )
    			return "nl_friend";
    		if (linkType.equals("1") )
    			return "nl_parent";
    		return "nl_root";
    }


	String toLinkTypeImage(String linkType) throws Exception
	{
		// Same mapping as getBulletClass, as icon file names copied into the images folder.
		if (linkType.equals("3") )
			return "ic_down_arrow.png";
		if (linkType.equals("2") )
			return "ic_right_arrow.png";
		if (linkType.equals("1") )
			return "ic_up_arrow.png";
		return "ic_circle.png";
	}


    String linkTypeSymbol(String linkType, boolean useV)
    {
    	// Title prefix for CSV rows: '>' for type 2, '^' for type 1, and 'v' for type 3 only when
    	// useV is true; otherwise nothing.
    	if (linkType.equals("3"))
    		return useV == true ? "v ":"";
    	if (linkType.equals("2"))
    		return "> ";
    	if (linkType.equals("1"))
    		return "^ ";
    	return "";
    }


    public boolean writeStringToFile(String xml, String fName) throws Exception
    {
        // Writes into the app's external files directory.
        return writeStringToFile(xml,fName, MY_EXPORT_DIR);
    }


    public boolean writeStringToFile(String xml, String fName, String dir)
    {
        try
        {
        	// Overwrites any existing file of that name, and returns false on any failure instead
        	// of throwing.
        	File folder = getExternalFilesDir(null);
            folder.mkdirs();
            File file = new File(folder, fName);
            FileWriter fw = new FileWriter(file);
            fw.write(xml);
            fw.close();
            return true;
        }
        catch(Exception e)
        {
        	return false;
        }
    }

    
    static String validFileName(String name)
    {
    	int i;
    	String ret = "";
    	try {
	    	for(i = 0; i < name.length(); i += 1)
	        {
	            // For example, ' My/Plan: 2 ' becomes 'MyPlan 2' after trimming; a name of only
	            // disallowed characters becomes 'Export ' plus the current time.
	            if( Character.isLetterOrDigit(name.charAt(i)) || 
	            	name.charAt(i) == '_' || 
	            	name.charAt(i) == '-' || 
	            	name.charAt(i) == ' ' ||
	            	name.charAt(i) == '&'
    			)
	            	ret += name.charAt(i);
	        }
	        ret = ret.trim();
	        if(ret.length() == 0)
	        	ret = "Export " + now();
    	}
    	catch (Exception e)
    	{
    		
    	}
        return ret;
    }


    public static String now()
    {
    	// Local time in DATE_FORMAT_NOW, or an empty string if formatting fails.
    	String nowStr = "";
    	try {
        	Calendar cal = Calendar.getInstance();
        	SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_NOW);
        	nowStr = formatter.format(cal.getTime());
    	}
    	catch (Exception e)
    	{
    		
    	}
    	return nowStr;
    }

			
	void runExportTxtDialog()	
	{
    	try {
	        class OkOnClickListener implements DialogInterface.OnClickListener
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
					try {
						setLineWrap();
						setTabSize();
						exportTxtThread();
					}
					catch (NumberFormatException e) {
						maxLineLen = 60;
						tabSize = 4;
						exportTxtThread();
					}
	            }
	        }

	        class CancelOnClickListener implements DialogInterface.OnClickListener
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
	            }
	        }

	        class CancelOnCancelListener implements DialogInterface.OnCancelListener
	        {
	            public void onCancel(DialogInterface dialog)
	            {
	            }
	        }
	        
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		LayoutInflater li = getLayoutInflater();
	    	LinearLayout layout = (LinearLayout) li.inflate(R.layout.text, null);
    		builder.setView(layout);

    		cbNumbering= layout.findViewById(R.id.cbNumbering);
    		// Numbering starts checked every time the dialog opens.
    		cbNumbering.setChecked(true);
    		etLineLength= layout.findViewById(R.id.textNumbering);
			etLineLength.setInputType(InputType.TYPE_CLASS_NUMBER);
    		etTabSize= layout.findViewById(R.id.textTabsize);
			etTabSize.setInputType(InputType.TYPE_CLASS_NUMBER);
    		builder.setTitle ("Export '" + menuName + "' as TXT")
            .setCancelable(true)
            .setOnCancelListener(new CancelOnCancelListener())
            .setNegativeButton("Cancel", new CancelOnClickListener())
            .setPositiveButton("OK", new OkOnClickListener());

            AlertDialog alert = builder.create();
            alert.show();
 		}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
	}

	
	void setLineWrap()
	{
	    maxLineLen = 60;
		String strLineLen = etLineLength.getText().toString();
		// An empty entry keeps 60; any other value is clamped to 16..120, so 200 becomes 120.
		if (strLineLen.length()>0) {
			int tmp = Integer.parseInt(strLineLen);
			if (tmp < 16)
				tmp = 16;
			if (tmp > 120)
				tmp = 120;
			maxLineLen = tmp;
		}
	}

	
	void setTabSize()
	{
	    tabSize = 4;
		String strTabSize = etTabSize.getText().toString();
		// An empty entry keeps 4; any other value is clamped to 0..10, which keeps getTabString's
		// substring within TAB_STRING.
		if (strTabSize.length()>0) {
			int tmp = Integer.parseInt(strTabSize);
			if(tmp < 0)
				tmp = 0;
			if(tmp > 10)
				tmp = 10;
			tabSize = tmp;
		}
	}
	

    void exportTxtThread()
    {
    	try{
	        mDialog = new ProgressDialog(this);	   
	        mDialog.setTitle("Export as TXT");
	        mDialog.setMessage("Please wait...");
			mDialog.show();
			
	    	txtHandler = new Handler() 
			{  
				@Override
				public void handleMessage(Message msg) 
				{  
					try {
						mDialog.dismiss();
			        	// txt is non-null only when the text was built and written.
			        	if(txt != null)
			        	{
							Toast.makeText(getApplicationContext(), "Exported " + fname, Toast.LENGTH_SHORT).show();
			        		txt = null;
			        	}
		        		else
							Toast.makeText(getApplicationContext(), "Export Failed", Toast.LENGTH_LONG).show();
			        	loadState();
					}
					catch (Exception e)
	        		{
	        			handleException(e);
	        		}
				}  
			};
			
			new Thread() 
			{
				public void run() 
				{
					exportTxt();
					txtHandler.sendEmptyMessage(0);
				}
			}.start();
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }

    
  
    void exportTxt()
    {
    	try{
			if(main_currentID < 1)
				return;
	
			DbSQL sql = openDb();
			sql.findNode(main_currentID);
			if(sql.getID() < 1)
			{
				closeDb(sql);
				return;
			}
			
			String title = sql.getTitle();
			// ctDbName is static and shared by the recursive methods of the text and CSV
			// exporters.
			ctDbName = sql.getLinksStr();
	
			closeDb(sql);
			fname = validFileName(title) + FTYPE_TXT;
			if ((txt = getTxtString()) == null)
				return;
			if (!writeStringToFile(txt, fname))
				txt = null;
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }

    
    String getTxtString()
    {
    	String txt = "";
    	try {
	    	// Starts at root node 1, level 1, with no parent and no number.
	    	stack = new Stack<String>();
	        String nodeID = "1";
	        int level = 1;
	        String linkType = "0";
	        String parentID = "0";  
	        txt = getTxtNote(nodeID, level, linkType, parentID, "");
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
        return txt;
    }
    
    
    String getTxtNote (String nodeID, int level, String linkType, String parentID, String indexStr)
    {
    	String txt = "";
		try {
	    	DbSQL sql = openDb(ctDbName);
	    	sql.findNode(nodeID);
	    	String title = sql.getTitle();
			// Titles starting with notelynx_ are skipped along with their subtrees, as
			// initLinkList hides them from the list.
			if(title.startsWith("notelynx_"))
			{
				closeDb(sql);
				return "";
			}
	    	if(TreeViewActivity.isStruckOut(title))
				title = TreeViewActivity.removeStrikeOut(title);
			// Without numbering the index is dropped; with it, a space separates number and title,
			// as in '1.2 Title'.
			if (!cbNumbering.isChecked())
				indexStr = "";
			if (indexStr.length()>0)
				title = " " + title;
			String note = sql.getNote();
			note = note.trim();
	    	// Each <br>-separated line of the note is stripped of HTML and wrapped at maxLineLen
	    	// under the note's indent; empty lines stay blank.
	    	String[] lines = note.split("<br>");
	    	// One tab per level below the root: level 3 with tabSize 4 gives 8 spaces.
	    	String indent = getTabString(level-1);
	    	txt = indent + indexStr + title + "\n";
	    	
	    	for(String line : lines)
	    	{
		    	if(line.length() > 0)
		    	{
			    	line = stripHtml(line, false);
			    	txt += indentString(line, indent);
		    	}
		    	else
		    		txt += "\n";
	    	}
	    	if(note.length() > 0)
	    		txt += "\n";
	    	
	    	if(!stack.contains(nodeID)) {
	
	        	stack.push(nodeID);				
				String[] links = sql.getLinks();
				String[] linkTypes = sql.getLinkTypes();
				closeDb(sql);

				// Same numbering rule as getNote: '1', '2' under the root, then '1.1', '1.2'
				// below.
				String dot = "";
				if (level > 1)
					dot = ".";
				int childIndex = 1;
		        for(int idx2 = 0; idx2 < links.length; idx2++)
					if(!links[idx2].equals(parentID) && linkTypes[idx2].equals("3"))
					{
						// Only child links, type 3, are followed, and never the one back to the
						// parent.
						txt += getTxtNote(links[idx2], level + 1, linkTypes[idx2], nodeID, indexStr + dot + childIndex);
						childIndex++;
					}
	        	stack.pop();
	    	}
	    	else
	    		closeDb(sql);
		}
		catch (Exception e)
		{
			handleException(e);
		}
    	return txt;
    }
    
 
    String indentString (String s, String indent)
    {
	  	// wordsIndex is static and reset here; getNextLine advances it until every word is used.
	  	wordsIndex = 0;
	  	String indentedStr = "";
		String[] words = s.split(" ");
		while (wordsIndex < words.length)
			indentedStr += indent + getNextLine(words) + "\n";
		return indentedStr;
    }


    /**
     * Line width for the text export, set from the dialog before the export thread starts.
     */
    static int maxLineLen;



	String getNextLine (String[] words)
	{
		String nextWord;
		nextWord = words[wordsIndex];
		// A word as long as the line limit or longer is put on a line of its own so the loop always
		// moves forward.
		if (nextWord.length() >= maxLineLen)
			return words[wordsIndex++];
		String line = "";
		// Words are added while the line plus the next word stays shorter than the limit. With a
		// limit of 20, 'alpha beta gamma delta' gives 'alpha beta gamma ' (adding delta would
		// reach 22), then 'delta'.
		while ( (line + words [ wordsIndex ]).length() < maxLineLen )
		{
			line += (words [wordsIndex ] + " ");
			++wordsIndex;
			if (wordsIndex >= words.length)
				break;
		}
		return line;
	}


	/**
	 * Spaces that tab strings are cut from; it is longer than the largest tabSize of 10.
	 */
	static final String TAB_STRING = "                     ";
	static int tabSize;
	
	String getTabString(int level)
    {
   		String tabStr = "";
   		while(level-- > 0)
   			tabStr += TAB_STRING.substring(0, tabSize);
   		return tabStr;
    }
    

    /**
     * Position of the next word in indentString's word list, shared with getNextLine.
     */
    static int wordsIndex;
    

    
    
	void exportCsvThread()
    {
    	try{		
	        mDialog = new ProgressDialog(this); 
	        mDialog.setTitle(menuName);
	        mDialog.setMessage("Export as CSV");	
	        mDialog.show();
	        
	    	csvHandler = new Handler() 
			{  
				@Override
				public void handleMessage(Message msg) 
				{  
					try {
						mDialog.dismiss();
						// csv is non-null only when the file was built and written.
						if(csv != null)
			        	{
							Toast.makeText(getApplicationContext(), "Exported " + fname, Toast.LENGTH_SHORT).show();
			        		csv = null;
			        	}
		        		else
		        			Toast.makeText(getApplicationContext(), "Export Failed", Toast.LENGTH_LONG).show();
			        	loadState();
					}
					catch (Exception e)
	        		{
	        			handleException(e);
	        		}
				}  
			};
			
			new Thread() 
			{
				public void run() 
				{
					exportCsv();
					csvHandler.sendEmptyMessage(0);
				}
			}.start();
        }
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }
    
    
    void exportCsv()
    {
    	try {
			if(main_currentID < 1)
				return;
	
			DbSQL sql = openDb();
			sql.findNode(main_currentID);
			if(sql.getID() < 1)
			{
				closeDb(sql);
				return;
			}
			
			String title = sql.getTitle();
			// Shares the static ctDbName with the text exporter.
			ctDbName = sql.getLinksStr();
	
			closeDb(sql);
			fname = validFileName(title) + FTYPE_CSV;
			if ((csv = getCsvString()) == null)
				return;
			if (!writeStringToFile(csv, fname))
				csv = null;
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }

    
    String getCsvString()
    {
    	String csv = "";
    	try {
			// Starts at root node 1, level 1, with no parent.
			stack = new Stack<String>();
	        String nodeID = "1";
	        int level = 1;
	        String linkType = "0";
	        String parentID = "0";  
	        csv = getCsvNote(nodeID, level, linkType, parentID);
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
        return csv;
    }
    
    
    String getCsvNote (String nodeID, int level, String linkType, String parentID)
    {
    	String csv = "";
		try {
	    	DbSQL sql = openDb(ctDbName);
	    	sql.findNode(nodeID);
	    	String title = sql.getTitle();
			if(title.startsWith("notelynx_"))
			{
				closeDb(sql);
				return "";
			}
	    	// The root itself is not written, and its children start at level 0, because the level
	    	// column holds level minus 2.
	    	if(!nodeID.equals("1"))
	    	{	
				String note = sql.getNote();
				note = note.trim();
		    	note = stripHtml(note, true);
		    	if(TreeViewActivity.isStruckOut(title))
					title = TreeViewActivity.removeStrikeOut(title);
	    		// The title gets the prefix from linkTypeSymbol; child notes get none because useV
	    		// is false.
	    		String csvTitle = linkTypeSymbol(linkType, false) + title;
	    		// Fifteen quoted fields in the column order labelled beside each; only the title,
	    		// ID, level and body vary by note. The CSV import reads the same layout, with
	    		// level in field 3 and body in field 14.
	    		csv = csvTerm(csvTitle)					// 	Title
					+ csvTerm(nodeID)					//	IDNumber
					+ csvTerm("0")						//	TaskParent (null)
					+ csvTerm((level - 2) + "")			// 	Level
					+ csvTerm("0")						//	Complete
					+ csvTerm("1")						//	Remaining (Hours)
					+ csvTerm("0")						//	Expense
					+ csvTerm("01/01/1900")				//	DueBy
					+ csvTerm("")							//	ActiveOnGantt
					+ csvTerm("")							//	DoColor
					+ csvTerm("")							//	FlaggedIndex
					+ csvTerm("Unfiled")					//	Category1
					+ csvTerm("")							//	Category2
					+ csvTerm("")							//	Category3
					+ lastCsvTerm(note);					// Body
	    	}
	    	
	    	if(!stack.contains(nodeID)) {
	
	        	stack.push(nodeID);				
				String[] links = sql.getLinks();
				String[] linkTypes = sql.getLinkTypes();

				closeDb(sql);
		        for(int idx2 = 0; idx2 < links.length; idx2++)
					if(!links[idx2].equals(parentID) && !linkTypes[idx2].equals("1") && !linkTypes[idx2].equals("2"))
						csv += getCsvNote(links[idx2], level + 1, linkTypes[idx2], nodeID);	        	
				stack.pop();
	    	}
	    	else
	    		closeDb(sql);
		}
		catch (Exception e)
		{
			handleException(e);
		}
    	return csv;
    }
    
    
    String csvTerm(String term)
    {
    	// Wraps a field in quotes and adds the separating comma.
    	return "\"" + term + "\"" + ",";
    }
    
    
    String lastCsvTerm(String term)
    {
	      // The last field ends the record with the platform line separator instead of a comma.
	      return "\"" + term + "\"" + System.getProperty("line.separator");
    }

    
    public static String stripHtml(String html, boolean isCSV) throws Exception
	{
    	html = html.replaceAll("<li>", "* ");								// Unordered List
    	html = html.replaceAll("(?i)&nbsp;", " ");						// Non Breaking Space
    	// Break tags become line separators, then tags whose name starts with something other than
    	// a space or digit are removed. 'a<b>b</b><br>c' gives 'ab', a line break and 'c', while
    	// '< 5' or '<3' is kept.
    	String retVal = html.replaceAll("(?i)<br[\\s/]*?>", System.getProperty("line.separator")).replaceAll("<[^\\s\\d]+?.*?>","");  // Break Tags & Html Tags  				
		retVal = retVal.replace("<!--", " ");
		retVal = retVal.replace("-->", " ");
		// For CSV, quotes are doubled, which the CSV import turns back into single quotes.
		if (isCSV)
			retVal = retVal.replace("\"","\"\"");
		return retVal;
	}

  
    void runExportHtmlDialog()
   	{
       	try{
   	        class OkOnClickListener implements DialogInterface.OnClickListener
   	        {
   	            public void onClick(DialogInterface dialog, int which)   
   	            {
   	            	exportHtmlThread();
   	            }
   	        }
   	        
		    class CancelOnClickListener implements DialogInterface.OnClickListener 
		    {
		        public void onClick(DialogInterface dialog, int which)
		        {
		        }
		    }

	        class CancelOnCancelListener implements DialogInterface.OnCancelListener 
	        {
	            public void onCancel(DialogInterface dialog)  
	            {
	            }
	        }
	        
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);	
    		LayoutInflater li = getLayoutInflater();
	    	LinearLayout layout = (LinearLayout) li.inflate(R.layout.html, null);
    		builder.setView(layout);

    		// Stored in fields because getNote reads them later on the export thread.
    		cbSubMenus= layout.findViewById(R.id.cbSubmenus);
    		cbLinkTypeIcons= layout.findViewById(R.id.cbLinkTypeIcons);

    		cbNumbering= layout.findViewById(R.id.cbNumbering);
    		cbIndents= layout.findViewById(R.id.cbIndents);
    		
    		builder.setTitle ("Export '" + menuName + "' as HTML")
            .setCancelable(true)
            .setOnCancelListener(new CancelOnCancelListener())
            .setNegativeButton("Cancel", new CancelOnClickListener())
            .setPositiveButton("OK", new OkOnClickListener());

            AlertDialog alert = builder.create();
            alert.show();
    	}
       	catch (Exception e) {
       		handleException(e);
       	}
   	}
  

    void exportHtmlThread()
    {
    	try{
	        mDialog = new ProgressDialog(this);	   
	        mDialog.setTitle("Export as HTML");
	        mDialog.setMessage("Please wait...");
			mDialog.show();
			
	    	htmlHandler = new Handler() 
			{  
				@Override
				public void handleMessage(Message msg) 
				{  
					try {
						mDialog.dismiss();
			        	// isError counts as well, because getNote and its helpers report failures
			        	// through handleException rather than by returning null.
			        	if(!isError && html != null)
			        	{
							Toast.makeText(getApplicationContext(), "Exported " + htmlFolderName, Toast.LENGTH_SHORT).show();
			        		html = null;
			        	}
		        		else
		        			Toast.makeText(getApplicationContext(), "Export Failed", Toast.LENGTH_LONG).show();
			        	loadState();
					}
					catch (Exception e)
	        		{
	        			handleException(e);
	        		}
				}  
			};
			
			new Thread()
			{
				public void run() 
				{
					exportHtml();
					htmlHandler.sendEmptyMessage(0);
				}
			}.start();
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }


	void importXMLThread()
    {
		try {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						mDialog.dismiss();
						// Same success test and backup re-export as the OPML import handler.
						if (dom == null)
							Toast.makeText(getApplicationContext(), "Import Failed", Toast.LENGTH_LONG).show();
						else {
							dom = null;
							if (strChosenBackupDir.length() > 0) {
								String now = now();
								SharedPreferences prefs = getSharedPrefs();
								SharedPreferences.Editor prefsEditor = prefs.edit();
								prefsEditor.putString(MODIFIED_KEY + main_currentID, now);
								prefsEditor.commit();
								exportProject(false, now);
							}
							displayProjectList();
						}
					}
					catch (Exception e) {
						handleException(e);
					}
				}
			};

			new Thread() {
				public void run() {
					dom = null;
					importXML();
					handler.sendEmptyMessage(0);
				}
			}.start();
		}
        catch (Exception e)
		{
			handleException(e);
		}
    }


	void importCSVThread()
	{
		try {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						mDialog.dismiss();
						// loadState reloads listOrder from preferences, where createProjectFromCSV
						// saved the new project at the top.
						loadState();
					}
					catch (Exception e) {
						handleException(e);
					}
				}
			};

			new Thread() {
				public void run() {
					// The file is read first, then any project with the file's name is deleted,
					// then the new project is built from the lines read.
					importCsvRaw();
					deleteProject(mChosenFile);
					createProjectFromCSV();
					handler.sendEmptyMessage(0);
				}
			}.start();
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}


	void importCsvRaw()
	{
		try {
			File externalFilesDir = getExternalFilesDir(null);
			externalFilesDir.mkdirs();
			String fname = mChosenFile + ExtCSV;
			alCsvRaw = new ArrayList<String>();
			// Reads every line of mChosenFile plus .csv from the top external files folder.
			fileReadLines(new File(externalFilesDir, fname), alCsvRaw, -1);
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}


	// Reads the modified date stored in the comment line of an exported project
	String getExtModDate(String fName)
	{
		File externalFilesDir = getExternalFilesDir(null);
		File file = new File(externalFilesDir, fName);
		if (!file.exists())
			return "";
		ArrayList<String> lines = new ArrayList<String>();
		// Only the first two lines are kept. The second must contain the stamp between DATE_DELIM
		// markers, or '' is returned, which sorts below any stamp.
		fileReadLines(file, lines, 2);
		if (lines.size() < 2)
			return "";
		String line = lines.get(1);
		if (!line.contains(DATE_DELIM))
			return "";
		return line.split(DATE_DELIM)[1].trim();
	}


	// Reads up to maxLines lines (-1 for all) into lines
	void fileReadLines(File file, ArrayList<String> lines, int maxLines)
	{
		try {
			// -1 becomes a cap of 100000 lines. The whole file is still read, but lines past the
			// cap are not kept, so a cap of 2 on a five-line file keeps two.
			if (maxLines == -1)
				maxLines = 100000;
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null)
			{
				if (--maxLines >= 0)
					lines.add(line);
			}
			br.close();
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}


	void createProjectFromCSV()
	{
		try {
			DbSQL sql = openDb();
			main_currentID = newProject(sql);
			String dbName = "networkList" + main_currentID;
			// The list row's title is the file name, and the database is named after the new ID.
			sql.updateNode(main_currentID, mChosenFile, "", dbName, "");
			saveNewProjectSettings(dbName);
			SharedPreferences.Editor prefsEditor = getSharedPrefs().edit();
			prefsEditor.putLong(dbName, 1);
			prefsEditor.putLong("mainCurrentID", main_currentID);
			prefsEditor.commit();
			csvSql = new DbSQL(this, dbName);
			defragCSV();
			// Starts with parent level -2 and no parent, so the first record at level -1 is
			// accepted as the project root and every other record nests under it by level.
			createNataraBonzaiCsvNote(-2, -1);
			alCsvFinal = null;
			closeDb(csvSql);
			closeDb(sql);
			listOrder = main_currentID + " " + listOrder.trim();
			saveState();
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}


	// Joins multi-line CSV records into single lines
	void defragCSV()
	{
		// A first record is added with the file name as its title and level -1, to become the root
		// of the imported tree.
		String rootLine = makeNataraBonzaiCsvLine(mChosenFile);
		alCsvFinal = new ArrayList<String>();
		alCsvFinal.add(rootLine);
		for (int i = 0; i < alCsvRaw.size(); i++)
		{
			String line = alCsvRaw.get(i);
			// Lines that start a record are kept. Any other line, including one matching the
			// second pattern, is appended to the previous record with <br>, so a body spread over
			// two lines becomes 'first<br>second' in one record.
			if (line.matches(csvFieldStart) && !line.matches("^\".*ActivityName.*\",\"405719297\".*"))
				alCsvFinal.add(line);
			else
			{
				// Continuation of the previous record's body
				int last = alCsvFinal.size() - 1;
				String joined = alCsvFinal.get(last) + "<br>" + line;
				alCsvFinal.set(last, joined);
			}
		}
		alCsvRaw = null;
		// The tree builder starts at the first record, the added root.
		csvLineIndex = 0;
	}


	String makeNataraBonzaiCsvLine(String title)
	{
		return "\"" + title + "\",\"\",\"\",\"-1\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\"";
	}


	String[] getFields()
	{
		// Splits on the quote-comma-quote between fields. The first field keeps its leading quote
		// and the last its trailing quote, which the tree builder strips.
		String[] fields = alCsvFinal.get(csvLineIndex).split("\",\"");
		// Rejoin any extra fields into the body field
		if (fields.length > 15)
		{
			// A body containing the separator splits further, so the pieces past index 14 are
			// joined back into it with the same separator.
			for (int i = 15; i < fields.length; i++)
				fields[14] = fields[14] + "\",\"" + fields[i];
		}
		return fields;
	}


	// Creates the note for the current CSV line and its children, returns the new ID or -1
	long createNataraBonzaiCsvNote(int parentLevel, long parentID)
	{
		String links = "";
		String[] fields = getFields();
		try {
			int level = Integer.parseInt(fields[3]);
			// A record at or above the parent's level ends that parent's children and is left for
			// an ancestor. With levels -1, 0, 1, 0 the records become the root, A, A's child B,
			// and then C back under the root.
			if (level <= parentLevel)
				return -1;
			csvLineIndex++;
			String title = fields[0].replaceFirst("\"", "");
			// The body loses its trailing quote, and doubled quotes become single ones.
			String body = fields[14].substring(0, fields[14].length() - 1).replace("\"\"", "\"");
			String linkTypes;
			// Children store a type 1 link to their parent; the parent gets a type 3 link for each
			// child, written in one update once all children are built.
			if (parentID != -1)
			{
				links = parentID + " ";
				linkTypes = "1 ";
			}
			else
				linkTypes = "";
			long nodeID = csvSql.createNode(title, body, links, linkTypes);
			while (csvLineIndex < alCsvFinal.size())
			{
				long childID = createNataraBonzaiCsvNote(level, nodeID);
				if (childID == -1)
					break;
				links += childID + " ";
				linkTypes += "3 ";
			}
			csvSql.updateNode(nodeID, title.trim(), body.trim(), links.trim(), linkTypes.trim());
			return nodeID;
		}
		catch (Exception e)
		{
		}
		// A parse failure, such as a non-numeric level, also ends the branch with -1.
		return -1;
	}

    
    
    void importXML()
    {
        try {
			initDom();
            if (dom == null)
                return;
            // Deletes the existing project first: the backup's project title when restoring,
            // otherwise the file name.
            if (strChosenBackupDir.length() > 0)
                deleteProject(project2restore);
            else
                deleteProject(mChosenFile);
            parseXmlDocument();
        }
        catch (Exception e) {
            dom = null;
            handleException(e);
        }
    }
    
    
    void initDom()
    {
    	try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e) {
				// Feature not supported by this parser
			}
			// Reads mChosenFile plus .xml from the chosen import folder; any failure leaves dom
			// null.
			File externalFilesDir = getExternalFilesDir(strChosenBackupDir);
			externalFilesDir.mkdirs();
			String fname = mChosenFile + ExtXML;
			File file = new File(externalFilesDir, fname);
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(file);
    	}
    	catch (Exception e)
    	{
    		dom = null;
    		handleException(e);
    	}
    }
    
    
    private void parseXmlDocument() throws Exception 
    {
    	DbSQL sql = null;
    	DbSQL networkSql = null;
    	try
        {
	        networkSql = openDb();
	
	        main_currentID = newProject(networkSql);
	        String dbName = "networkList" + main_currentID;
	        networkSql.updateNode(main_currentID, mChosenFile, "", dbName, "");
	        saveNewProjectSettings(dbName);
	        SharedPreferences.Editor prefsEditor = getSharedPrefs().edit();
            prefsEditor.putLong(dbName, 1);
            prefsEditor.putLong("mainCurrentID", main_currentID);
            prefsEditor.commit();
	        sql = new DbSQL(this, dbName);
	        Element docEle = dom.getDocumentElement();
	        NodeList nl = docEle.getElementsByTagName("node");
	         
	        if(nl != null && nl.getLength() > 0) 
	        {
	            for(int i = 0 ; i < nl.getLength();i++)
	            {
	                Element el = (Element)nl.item(i);
	                // Rows are created with the IDs, titles, notes, links and link types from the
	                // file, so links between notes stay valid.
	                sql.createNodeID(el.getAttribute("id"), el.getAttribute("title"), el.getAttribute("body"), el.getAttribute("links"), el.getAttribute("linkTypes"));
	            }

	            // Without a node 1, a root with an explanatory note is created so the project can
	            // still be opened.
	            if(sql.findNode(1L).getCount() == 0)
	            {
	                sql.createNodeID("1", mChosenFile, "The Project Root Node was found to be missing & has been replaced by this default. Run 'Orphan Scan' to recover missing notes.", "", "");
	                sql.findNode(1L);
	            }
	            String pro_title = sql.getTitle();
	            String pro_note = sql.getNote();
	            // The list row takes the root's title and note rather than the file name.
	            networkSql.updateNode(main_currentID, pro_title, pro_note, dbName, "");
	            listOrder = main_currentID + " " + listOrder.trim();
	            saveState();
	            // The stored stamp is the one in the file, so opening the project later does not
	            // count the export as newer.
	            String now = getExtModDate(mChosenFile + ExtXML);
	            prefsEditor.putString(MODIFIED_KEY + main_currentID, now);
	            prefsEditor.commit();
	        }
        }
        catch(Exception e)
        {
            handleException(e);
        }
        closeDb(networkSql);
        sql.close();
    }
    
    
	long getLastCreatedID()
	{
    	SharedPreferences prefs = getSharedPrefs();
    	// Defaults to 1 when nothing has been saved.
    	return prefs.getLong("lastCreatedID", 1);
	}


	void saveLastCreatedID(long lastCreatedID)
	{
    	SharedPreferences.Editor prefsEditor = getSharedPrefs().edit();
    	prefsEditor.putLong("lastCreatedID", lastCreatedID);
    	prefsEditor.commit();
	}


    long newProject(DbSQL sql)
    {
    	try {
	    	main_currentID = sql.createNode("", "", "", ""); 
			long lastCreatedID = getLastCreatedID();
			// Keeps project IDs, and therefore database names, from repeating after deletions.
			// With lastCreatedID 7 and a new row given ID 5, that row is deleted and ID 8 is
			// created instead.
			if(main_currentID <= lastCreatedID)	// prevent re-used ID's
			{
				sql.delete(main_currentID);
				main_currentID = sql.createNodeID("" + (lastCreatedID + 1), "", "", "", "");
			}
			saveLastCreatedID(main_currentID);
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    	return main_currentID;
    }
    
    
    void saveNewProjectSettings(String dbName)
    {
    	try {
	    	SharedPreferences.Editor prefsEditor = getSharedPrefs().edit();
	        // Per-project keys are the database name plus a suffix: tree root 1, the initial
	        // expanded-state string, and list position and offset 0.
	        prefsEditor.putLong(dbName + "treeRoot", 1);
	        prefsEditor.putString(dbName + EXPANDED_KEY, "a0c");
	        prefsEditor.putInt(dbName + "listPosition", 0);
	        prefsEditor.putInt(dbName + "positionOffset", 0);
	        prefsEditor.commit();
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }


    void newNetwork()
    {
    	try{
			DbSQL sql = openDb();
	        main_currentID = newProject(sql);
	        listOrder = main_currentID + " " + listOrder.trim();
	        String dbName = "networkList" + main_currentID;
	        sql.updateNode(main_currentID, "", "", dbName, "");
	        closeDb(sql);
			DbSQL networkSql = openDb(dbName);
	        // Creates the empty root note that EditActivity edits; onActivityResult later fills it
	        // in and names the project.
	        networkSql.createNode("", "", "", "");
            closeDb(networkSql);
			saveNewProjectSettings(dbName);
	        SharedPreferences.Editor prefsEditor = getSharedPrefs().edit();
            prefsEditor.putString("linkTypeKey", " ");
            prefsEditor.putBoolean(IS_SHOWN_KEY, false);
	    	prefsEditor.commit();
	        Intent intent = new Intent(this, EditActivity.class);
	        // The result returns as NEW_EDIT_ACTIVITY, which copies the title into the root note.
	        startActivityForResult(intent, NEW_EDIT_ACTIVITY);
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }
    
    
    void deleteNetwork()
	{
    	try{
	    	DbSQL sql = openDb();
	    	sql.findNode(main_currentID);
	    	// The row's links field holds the database name, so it is read before the row is
	    	// deleted.
	    	String db2drop = sql.getLinksStr();
	        sql.delete(main_currentID);
	        closeDb(sql);
	        // Padding makes the replace remove only the whole ID: ' 3 13 ' with ID 3 gives '13'.
	        listOrder = " " + listOrder + " ";
	        String id = " " + main_currentID + " ";
	        listOrder = listOrder.replace(id, " ").trim(); 	// Remove ID
	        main_currentID = -1;
            // Clears any pending copy-note ID in preferences.
            cancelCopyNote();
            saveState();
	        deleteDatabase(db2drop);
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }


	boolean deleteProject(String projectFile)
	{
		boolean res = false;
		DbSQL sql = openDb();
		try {
			int count = sql.findAll();
			if (count > 0) {
				sql.findAll();
				do {
					String title = sql.getTitle();
					// Deletes every project whose list title equals the name exactly; returns true
					// when at least one was deleted.
					if (title.equals(projectFile)) {
						main_currentID = sql.getID();
						deleteNetwork();
						res = true;
					}
					if (sql.isLast()) break;
					sql.next();
				} while (true);
			}
		}
		catch (Exception e)
		{
			handleException(e);
		}
		closeDb(sql);
		return res;
	}


	void deleteXMLExport (String projectFile)
	{	
		// The export is found by the cleaned title plus .xml.
		File xmlFile = getExternalFilesDir(validFileName(projectFile) + ExtXML);
		if(xmlFile.exists())
			xmlFile.delete();
	}


    void cancelCopyNote()
    {
    	SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    	SharedPreferences.Editor prefsEditor = prefs.edit();
    	// -1 marks that no note is waiting to be copied.
    	prefsEditor.putString(COPY_NOTE_ID_KEY, "-1");
        prefsEditor.commit();
    }
	


    DbSQL openDb()
    {
        // The project list itself is the database named networkList; each project's notes live in
        // networkList plus the project's ID.
        return new DbSQL(this, "networkList");
    }
    
    
    DbSQL openDb(String dbName)
    {
        return new DbSQL(this, dbName);
    }
    
    
    SharedPreferences getSharedPrefs()
   	{
       	return getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
   	}
    
    
    private void closeDb(DbSQL sql)
    {
    	// Null is allowed; the cursor is closed before the database.
    	if(sql == null) return;
    	try {
			Cursor cursor = sql.getCursor();
			if(cursor != null && !cursor.isClosed())
				cursor.close();
			sql.close();
    	}
    	catch (Exception e)
    	{
    		handleException(e);
    	}
    }


	void setToolbar (final Context ctx)
	{
		try {
			HorizontalListView listView = findViewById(R.id.mainListview);
			BaseAdapter adapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return iaToolbarIcons.length;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// A fresh cell is inflated for each position; convertView is not reused.
					View cell = LayoutInflater
							.from(parent.getContext())
							.inflate(R.layout.viewitem, null);
					ImageView imageview = cell.findViewById(R.id.image);
					imageview.setImageResource(iaToolbarIcons[position]);
					return cell;
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}
			};
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> view, View v, int position, long id) {
					doToolbar(position, ctx);
				}
			});
			// Long-press labels, in the same order as iaToolbarIcons.
			final String[] msg = {"Add Project", "Import Project", "Project Subtitles", "Night Mode"};
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> view, View v, int position, long id) {
					Toast.makeText(MainActivity.this, msg[position], Toast.LENGTH_LONG).show();
					return true;
				}
			});
			listView.setAdapter(adapter);
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}


	void projectSubtitlesDialog(final Context ctx)
	{
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		int savedMaxLines = prefs.getInt(MAX_LINES_LIST_KEY, 2);
		String  maxLinesStr = "" + savedMaxLines;

		SettingsDialog settingsDialog = new SettingsDialog(ctx, maxLinesStr, "Subtitles 0 - 3, Default 2", "", true, new SettingsDialog.SettingsListener()
		{
			public void ready(String result)
			{
				try {
					// Clamped to 0..3, so 5 becomes 3 and -1 becomes 0; a non-number throws into
					// handleException.
					maxLinesList = Integer.parseInt(result);
					if (maxLinesList < 0)
						maxLinesList = 0;
					if (maxLinesList > 3)
						maxLinesList = 3;
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putInt(MAX_LINES_LIST_KEY, maxLinesList);
					prefsEditor.commit();
					displayProjectList();
				}
				catch (Exception e) {
					handleException(e);
				}
			}
		});
	}


	String getDefaultListOrder()
	{
        String lO = "";
        try {
            DbSQL sql = openDb();
            // All project IDs in database order, hidden ones included; used when the stored order
            // is missing or no longer matches the table.
            if (sql.findAll() > 0) 
            {
            	do {
            		lO += sql.getID() + " ";
            		if(sql.isLast())
            			break;
            		sql.next();
            	} while(true);
            }
            closeDb(sql);
        }
        catch (Exception e)
        {
        	handleException(e);
        }
        return lO.trim();
	}
	

	// Updates:
	// linkList, titleList and bodyList
	void initLinkList() 
	{
		try{
			linkList.clear();
			titleList.clear();
			bodyList.clear();

			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor;
			if(listOrder.length() > 0)
			{
				String[] links = listOrder.split(" ");
				DbSQL sql = openDb();
				for (String link : links) {
					String title, body;
					sql.findNode(link);
					title = sql.getTitle();
					// Rows whose title starts with notelynx_ stay in listOrder but are left out of
					// the three display lists.
					if (title.startsWith("notelynx_"))
						continue;
					titleList.add(title);
					body = sql.getNote();
					bodyList.add(body);
					linkList.add(link);
				}
				closeDb(sql);
				prefsEditor = prefs.edit();
	            prefsEditor.commit();
			}
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}


	void sortListOrder() 
	{
		try{
	        idTitle[] lbt = initSortedListOrder();
	        // Sorts by title with String.compareTo, which is case-sensitive, so 'b' sorts after
	        // 'Z'; the sorted order replaces listOrder.
	        Arrays.sort(lbt, new Comparator<idTitle>()
	    	{
		    	public int compare(idTitle a1, idTitle a2)
		    	{
		    		return a1.title.compareTo(a2.title);
		    	}
	    	});
	        listOrder = extractListOrder(lbt);
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}
	
	
	private idTitle[] initSortedListOrder()
	{
		// Returns null when there is no visible project.
		idTitle[] lbt = null;
		try{
	        int i = titleList.size();
	        if(i > 0)
	        {
			    lbt = new idTitle[i];
			    i = 0;
		        for(String title : titleList)
		        {
		        	lbt[i] = new idTitle();
				    lbt[i].id = linkList.get(i);
				    lbt[i].title = title;
				    lbt[i].body = bodyList.get(i);
					i += 1;
		        }
	        }
		}
		catch (Exception e)
		{
			handleException(e);
		}
		return lbt;
	}


	private String extractListOrder(idTitle[] lbt)
	{
		String lO = "";
        for(idTitle t : lbt)
        	lO += t.id + " ";
        lO = lO.trim();
        return lO;
	}


	private class idTitle
	{
		/**
		 * One visible project, kept together for sorting.
		 */
		String id;
		String title;
		String body;
	}



	void calcScreen()
	{
		// Width and height in pixels; calcDisplay tests them for a wide display.
		display = getWindowManager().getDefaultDisplay();
	    displayWidth = display.getWidth();
	    displayHeight = display.getHeight();
	}


	void calcDisplay()
	{
		try {
			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
			float pScale = prefs.getFloat(PROJECT_SCALE_KEY, 1);
			// Project zoom is clamped to 0.33..2 and icon scale to 0.5..2.
			textSizeScale = pScale < (float) 0.33 ? (float) 0.33 : pScale;
			textSizeScale = textSizeScale > 2 ? 2 : textSizeScale;

			pScale = prefs.getFloat(ICON_SCALE_KEY, 1);
			iconScale = pScale < (float) 0.5 ? (float) 0.5 : pScale;
			iconScale = iconScale > 2 ? 2 : iconScale;

			calcScreen();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// With density 2, zoom 1 and icon scale 1, the selector icon is 30 dp times 2, which
			// is 60 px.
			int dp = (int) (30 * metrics.density);				// Base Linkicon Size
			linkIconSize = (int) (dp * (textSizeScale * iconScale));
			titleSize = PROJECT_TEXT_SIZE_MODIFIER * textSizeScale;
			// A screen side of at least 1200 px counts as wide and enlarges titles by 1.35, so 16
			// becomes 21.6.
			wideDisplay = displayWidth >= 1200 || displayHeight >= 1200 ? true : false;
			if (wideDisplay)
				titleSize = (float) (titleSize * 1.35);
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}

	
	public void doNight()
	{
		try {
			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
			boolean nightModeOn = prefs.getBoolean(NIGHT_MODE_KEY, false);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// Flips the stored night mode; displayProjectList repaints the list with it.
			nightModeOn = !nightModeOn;
			prefsEditor.putBoolean(NIGHT_MODE_KEY, nightModeOn);
			prefsEditor.commit();
			displayProjectList();
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}


	void getTreeState() {
		try {
			View v = lvLinks.getChildAt(0);
			listPosition = lvLinks.getFirstVisiblePosition();
			// The top of the first visible child gives the pixel offset that setSelectionFromTop
			// restores; an empty list gives 0.
			positionOffset = (v == null) ? 0 : v.getTop();
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}


	void displayProjectList()
	{
		try
		{
			// Falls back to database order when the saved order lists different IDs.
			if (!isValidListOrder())
				listOrder = getDefaultListOrder();

			// With fewer than two projects the selection is cleared.
			if (!hasMultipleElements(listOrder))
				selected = " ";
			
			initLinkList();
			if (isSorted) {
				if (listOrder.length()>0)
					sortListOrder();
				// initLinkList runs again after sorting, because the display lists must follow the
				// new order.
				initLinkList(); // Update link and title arrays
			}

			calcDisplay();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_row, R.id.label, titleList) {
				@Override
				public View getView(final int position, View view, ViewGroup parent) {
					if (view == null)
						view = getLayoutInflater().inflate(R.layout.list_row, parent, false);
					LinearLayout linearLayout = view.findViewById(R.id.llMainRow);
					ImageView ivSelector = view.findViewById(R.id.ivMainSelector);
					TextView tvTitle = view.findViewById(R.id.tvMainTitle);
					TextView tvBody = view.findViewById(R.id.tvMainBody);

					ViewGroup.LayoutParams params = ivSelector.getLayoutParams();

					params.width = linkIconSize;
					params.height = linkIconSize;

					ivSelector.setLayoutParams(params);

					linearLayout.setPadding(0, 0, 0, 15);		// Line Spacing
					// Each row's listeners capture its position, which indexes linkList when they
					// fire.
					linearLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							onClickMyTitle(position);
						}
					});

					ivSelector.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							onClickMySelectedIcon(position);
						}
					});

					linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							onLongClickMyTitle(position);
							return true;
						}
					});

					String ID = " " + linkList.get(position) + " ";
					if (selected.contains(ID))
						ivSelector.setImageResource(R.drawable.ic_circle_s);
					else
						ivSelector.setImageResource(R.drawable.ic_circle);
					tvTitle.setText(titleList.get(position));

					// White title on black in night mode, black on white otherwise.
					int val = isNightMode ? 255 : 0;
					tvTitle.setTextColor(Color.rgb(val, val, val));
					val = isNightMode ? 0 : 255;
					linearLayout.setBackgroundColor(Color.rgb(val, val, val));
					tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);

					SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
					// Note text is hidden unless subtitles are on and the project has a note; it
					// is then stripped of HTML and limited to maxLinesList lines.
					tvBody.setMaxLines(0);
					if (maxLinesList > 0) {
						String body = bodyList.get(position);
						if (body.length() > 0) {
							try {
								body = TreeViewActivity.removeHtmlAndWhiteSpace(body);
							}
							catch (Exception e)
							{
								handleException(e);
							}
							tvBody.setText(body.trim());
							tvBody.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize * 0.75F);
							val = isNightMode ? 190 : 80;
							tvBody.setTextColor(Color.rgb(val, val, val));
							tvBody.setMaxLines(maxLinesList);
						}
					}
					linearLayout.setMinimumHeight(0);
					return view;
				}
			};

			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
			isNightMode = prefs.getBoolean(NIGHT_MODE_KEY, false);
			int val = isNightMode ? 0 : 255;
			lvLinks.setBackgroundColor(Color.rgb(val, val, val));
			lvLinks.setAdapter(adapter);
			lvLinks.setSelectionFromTop(listPosition, positionOffset);
			lvLinks.setOnScrollListener(scrollListener);
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}


	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				// The scroll position is saved only when scrolling stops.
				case SCROLL_STATE_IDLE:
					try {
						getTreeState();
					}
					catch (Exception e)
					{
						handleException(e);
					}
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					break;
				case SCROLL_STATE_FLING:
					break;
			}
		}

		public void onScroll(
				AbsListView view,
				int firstVisibleItem,
				int visibleItemCount,
				int totalItemCount) {
		}
	};





	boolean isValidListOrder()
	{
		String defaults = getDefaultListOrder();
		// Also trims listOrder as a side effect.
		listOrder = listOrder.trim();
		if (defaults.length()==0)
		{
			if (listOrder.length()!=0)
				return false;
			return true;
		}

		String[] dList = defaults.split(" ");
		String[] oList = listOrder.split(" ");
		// The stored order must list each database ID exactly once. Each match is removed from
		// defaults, so a repeated ID fails: with defaults '1 2 3', the order '3 1 2' passes and '3
		// 3 1' fails.
		if (oList.length!=dList.length)
			return false;
		defaults = " " + defaults + " ";
		for(String s : oList){
			String id = " " + s + " ";
			if (!defaults.contains(id))
				return false;
			defaults = defaults.replace(id, " ");
		}
		return true;
	}

	
	boolean hasMultipleElements(String s)
	{
		s = s.trim();
		// True when the trimmed string holds a space, meaning two or more IDs.
		if(s.contains(" "))
			return true;
		return false;
	}


	private void verifyImageFolder() {
		AssetManager assetManager = getAssets();

		String[] files = null;
		try {
			files = assetManager.list("");
		} catch (IOException e) {
			Log.e("tag", "Failed to get asset file list.", e);
		}
		if (files != null) for (String filename : files) {
			// Copies ic_ assets, lynx.jpg and every .png asset into nl_images, overwriting earlier
			// copies; a file that fails is logged and the loop moves on.
			if (!filename.startsWith("ic_") && !filename.equals("lynx.jpg") && !filename.endsWith(".png"))
				continue;
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open(filename);
				File outFile = new File(getExternalFilesDir(MY_IMAGES_DIR), filename);
				out = new FileOutputStream(outFile);
				copyTheFile(in, out);
			} catch (IOException e) {
				Log.e("tag", "Failed to copy asset file: " + filename, e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// NOOP
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						// NOOP
					}
				}
			}
		}
	}
    
    private void copyTheFile(InputStream in, OutputStream out) throws IOException 
    {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
		  out.write(buffer, 0, read);
		}
	}

	void setToolbarScrollPos (int x )
	{
		HorizontalListView listView = findViewById(R.id.mainListview);
		// Offsets outside 0..1999 are ignored.
		if (x < 0 || x >= 2000)
			return;
		listView.scrollTo(x);
	}

	
	void loadState()
	{
		try {
			SharedPreferences prefs = getSharedPrefs();
			SharedPreferences.Editor prefsEditor = prefs.edit();

			// Check for recent Error
			boolean isErr = prefs.getBoolean(ERROR_KEY, false);
			// A stored error flag sets isError and closes the activity straight away.
			if (isError = isErr)
				handleException();

			isNightMode = prefs.getBoolean(NIGHT_MODE_KEY, false);

			setToolbarScrollPos(0);
			// From API 22 up, the window draws its own system bar background, so the navigation
			// bar can be set to black.
			if (android.os.Build.VERSION.SDK_INT > 21) {
				// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required
				// before setNavigationBarColor has any effect.
				Window window = getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setNavigationBarColor(Color.BLACK);
			}

			maxLinesList = prefs.getInt(MAX_LINES_LIST_KEY, 2);
			if (maxLinesList < 0)
				maxLinesList = 2;

			EditActivity.justCreated = true;
			LinearLayout mainScreen = findViewById(R.id.linearLayoutMain);
			int bgCol = !isNightMode ? Color.WHITE : Color.BLACK;
			mainScreen.setBackgroundColor(bgCol);

			lvLinks= findViewById(R.id.lvLinks);

            // Defaults to project 1 when nothing has been saved.
            main_currentID = prefs.getLong("mainCurrentID", 1);
			// currentNetwork is reset to the project list database.
			prefsEditor.putString("currentNetwork", "networkList");
			linkList = new ArrayList<String>();
			titleList = new ArrayList<String>();
			bodyList = new ArrayList<String>();

			projectEdit = false;

			if (selected==null) selected = " ";
			isSorted = prefs.getBoolean(PROJECTS_SORTED_KEY, false);
			listPosition = prefs.getInt("listPosition", 0);
			if (listPosition < 0)
				listPosition = 0;
			backups = prefs.getInt(BACKUPS_KEY, DEFAULT_BACKUPS);
			positionOffset = prefs.getInt("positionOffset", 0);
			if (positionOffset < 0)
				positionOffset = 0;
			// An empty saved order is rebuilt from the database.
			listOrder = prefs.getString(LIST_ORDER_KEY, "");
			if (listOrder.trim().length() == 0)
				listOrder = getDefaultListOrder();
			selected = prefs.getString("selected", " ");
			noteFieldName = prefs.getString(NOTE_FIELD_NAME_KEY, "_note");
			prefsEditor.commit();
			// Builds the toolbar and then the list from the freshly loaded state.
			setToolbar(this);
			displayProjectList();
		}
		catch (Exception e)
		{
			handleException(e);
		}
    }
    
    
	void saveState() {
		if (!projectEdit) {
			SharedPreferences.Editor prefsEditor = getSharedPrefs().edit();
			prefsEditor.putLong("mainCurrentID", main_currentID);
			// currentID is set to the project ID too; during a project edit this whole block is
			// skipped, so the edit's currentID of 1 is kept.
			prefsEditor.putLong("currentID", main_currentID);
			prefsEditor.putString(LIST_ORDER_KEY, listOrder);
			prefsEditor.putString("selected", selected);
			prefsEditor.putInt("listPosition", listPosition);
			prefsEditor.putInt("positionOffset", positionOffset);
			prefsEditor.putString(NOTE_FIELD_NAME_KEY, noteFieldName);
			prefsEditor.commit();
		}
	}

    
	/**
	 * Static error flag: handleException sets it, and exportHtml and the HTML handler read it to
	 * detect failures.
	 */
	static boolean isError = false;


	class SyncThread implements Runnable
	{
		String dbName;
		Document dom;

		SyncThread(String dbName, Document dom)
		{
			try {
				this.dbName = dbName;
				this.dom = dom;
				// The constructor starts the thread itself, so creating the object is enough.
				new Thread(this).start();
			}
			catch (Exception e)
			{
				handleException(e);
			}
		}

		@Override
		public void run()
		{
			try {
				Synchronize synchronize = new Synchronize(getApplicationContext(), dbName, dom);
				synchronize.run();
				// Synchronize.error becomes the message code that syncHandler switches on.
				syncHandler.sendEmptyMessage(synchronize.error);
			}
			catch (Exception e)
			{
				handleException(e);
			}
		}
	}


	class MyOptimizeThread implements Runnable
	{
		Context context;
		String network;

		MyOptimizeThread(Context context, String network)
		{
			this.context = context;
			this.network = network;
			new Thread(this).start();
		}

		@Override
		public void run()
		{
			try {
				HealthCheck check = new HealthCheck(context, network);
				check.run();
				// HealthCheck.errors is passed on as the count of resolved issues.
				scan4InvalidLinksHandler.sendEmptyMessage(check.errors);
			}
			catch (Exception e)
			{
				handleException(e);
			}
		}
	}


	class MyFilePathThread implements Runnable
	{
		Context context;
		String network;

		MyFilePathThread(Context context, String network)
		{
			this.context = context;
			this.network = network;
			new Thread(this).start();
		}

		@Override
		public void run()
		{
			try {
				FilePathCheck check = new FilePathCheck(context, network);
				check.run();
				// The check runs off the main thread; the handler only closes the progress dialog.
				filePathHandler.sendEmptyMessage(check.errors);
			}
			catch (Exception e)
			{
				handleException(e);
			}
		}
	}


}
