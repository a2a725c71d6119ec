package com.norsaza.notelynxpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import java.util.ArrayList;
import java.util.Stack;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;

public class TreeViewActivity extends Activity {

    /**
     * Passed as msg.what to moveHandler, which handles MOVE_SUB_LINK specially and treats any
     * other value as a move beside the target.
     */
    static final int MOVE_LINK = 0;
    static final int MOVE_SUB_LINK = 1;

    public static final String OPT_MSG = "Running...";
    public static final String OPT_END = "Scan Complete";

    static int mindmapXPosition;
    static int mindmapYPosition;
    float displayHeight;
    float displayWidth;
    static int treeViewMode;

    // for gpt
    static boolean gptCancelled = false;

    /**
     * SORT_AUTO shares the value 1 with SORT_DESCENDING, so the two cannot be told apart by value
     * alone.
     */
    static final int SORT_AUTO = 1;
    static final int SORT_ASCENDING = 0;
    static final int SORT_DESCENDING = 1;
    static final int SORT_ON = 2;
    static final int SORT_OFF = 0;
    static boolean sortAscending = true; // global for all Activities
    static boolean zoomBarShowing = false;

    public static boolean isFoundNote = false;
    public static String searchString = "";
    public static boolean wholeWords = false;
    public static boolean caseSensitive = false;
    public static boolean searchTitle = true;
    public static boolean searchNote = true;

    static ArrayList<TreeNode> alTreeNodes;

    /**
     * Padded with spaces on both sides.
     */
    static final String defaultBookmark = " 1 ";
    /**
     * Three spaces then a tilde.
     */
    static final String ORPHAN_INDICATOR = "   ~";

    String selected;
    String depthKey;
    String curLinkType;

    int currentExpansion;
    int clickPosition;

    AlertDialog.Builder pasteLinkDialog;
    AlertDialog.Builder quickListDialog;

    public static final String PARENTID = "parentID";  // keys for saving data

    public static final String LEFT_BRACKET = "a";
    public static final String SEPERATOR = "b";
    public static final String RIGHT_BRACKET = "c";

    public static final String AUTO_EMPTY_CLPBRD_KEY = "AUTO_EMP_CLP";
    public static final String BOOKMARK_KEY = "bookmark";
    public static final String EXPANDLIST_KEY = "expandList";
    public static final String LINKPOS_KEY = "linkPosKey";
    public static final String MINDMAP_X_POSITION_KEY = "mmxPosition";
    public static final String MINDMAP_Y_POSITION_KEY = "mmyPosition";
    public static final String MAX_LINES_KEY = "maxLines";
    public static final String LIST_POSITION_KEY = "listPosition";

    public static final String SELECTED_KEY = "selected";
    public static final String SELECTION_MSG = "Selection Required, Tap Link Icons (colored arrows)";
    /**
     * Sentinel for "not set"; any real flag value must differ from -329.
     */
    static final int FLAG_NOT_SET = -329;

    int strikeOutFlags;
    int noStikeOutFlags;
    float titleSize;
    public static final String SHOW_PARENTS_KEY = "showParents";
    public static final String DEFAULT_SUBTITLE_SYMBOL = "..";
    public static final String SUBTITLE_SYMBOL_KEY = "subtitleSymbol";
    public static final String SHOW_ZOOMBAR_KEY = "showZoomBar";
    public static final String TREEVIEW_KEY = "treeViewMode";
    public static final String TREE_ROOT_KEY = "treeRoot";
    static final String SUBNOTE_KEY = "subNoteKey";

    public static final String CLICK_POSITION_KEY = "clickPositionKey";
    public static final String POSITION_OFFSET_KEY = "positionOffset";

    public static final String SHOW_NUMBERING_KEY = "showNumbering";
    public static final String SHOW_CRLF_KEY = "showCRLF";

    public static final String SORT_ASCENDING_KEY = "sortAscending";

    /**
     * Open/close counters, reset to zero in onCreate.
     */
    public static int dbOpened = 0;
    public static int dbClosed = 0;

    public static final String COPY_NOTE_DB_KEY = "copyNoteDb";
    public static final String COPY_NOTE_PARENT_KEY = "copyNotePar";
    public static final String COPY_NOTE_PARENT_LINKS_KEY = "copyNoteParentLinks";
    public static final String COPY_NOTE_CHILD_LINKS_KEY = "copyNoteChildLinks";
    public static final String COPY_NOTE_FRIEND_LINKS_KEY = "copyNoteFriendLinks";

    public static long hoistID;

    /**
     * doToolbar receives an index into this array and switches on the drawable id found there, so
     * reordering entries moves icons without breaking their actions.
     */
    static final int[] iaToolbarIcons = {
            R.drawable.ic_add ,
            R.drawable.ic_add_sub,
            R.drawable.ic_dragdrop,
            R.drawable.ic_mindmap,
            R.drawable.ic_tick,
            R.drawable.ic_find,
            R.drawable.ic_bookmark,
            R.drawable.ic_cross_red,
            R.drawable.ic_copy,
            R.drawable.ic_cut,
            R.drawable.ic_tree_collapse, R.drawable.ic_tree_expand,
            R.drawable.ic_night
    };

    /**
     * Static, so shared by every instance; cleared again when the expand or create dialogs are
     * dismissed.
     */
    static boolean displaying = false;
    boolean isTitleWrap;

    ScrollView vsvMindmap;
    HorizontalScrollView hsvMindmap;
    LinearLayout llMindMap;
    LinearLayout llMindMapRight;
    LinearLayout llMindMapLeft;
    View gView;

    HorizontalScrollView hsvOutliner;

    boolean subNote = true;
    boolean isLeftMindMap;

    int linkNumber;

    String theTitle = "";
    /**
     * Example: finds "-3.5", "+.25" and "42"; at least one digit must follow any decimal point.
     */
    String numberRegex = "[-+]?[0-9]*\\.?[0-9]+";  // double version
    Pattern numberPattern = Pattern.compile(numberRegex);

    long currentID;
    long parentID;
    long rootID;
    long insParentID;

    ArrayList<CheckBox> alCheckBox;

    // A flag to indicate drag drop has been started
    boolean isDragDrop = false;
    int lastDragID;
    int linkPos;
    String insParentLinkType;
    int insLinkPos;

    ScriptEngine scriptEngine = null;

    ArrayList<Long> alNodeID;

    // for gpt stuff
    static public String GPT_APIKEY = "";
    static public float GPT_TEMP = 0f;
    static public int GPT_TIMEOUT = 30;

    boolean isGptList = true;
    int treeMax;
    int treeSize;

    String gptPrompt = "";
    String gptGeneratedText = "";

    // An empty message to tell the handler to dismiss expand branch dialog
    final Handler expandBranchHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            try {
                progDialog.dismiss();
                displaying = false;

            } catch (Exception e) { handleException(e); }
        }
    };

    final Handler createTreeHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            try {
                progDialog.dismiss();
                displaying = false;

            } catch (Exception e) { handleException(e); }
        }
    };


    // An empty message to tell the handler to dismiss the progress dialog.
    final Handler drawTreeHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            try {
                progDialog.dismiss();

            } catch (Exception e) {
                handleException(e);
            }
        }
    };


    // paste stuff
    String[] saFullClip;
    public static final String[] htmlBullets = new String[] { "<li>" };
    public static final String[] textBullets = new String[] { "* " };

    boolean showNumbering = false;
    boolean showCRLF = false;
    int bgcolor;
    int fgcolor;

    /**
     * Parallel to textTokens: the entry at each index is replaced by the token at the same index,
     * so both arrays must keep the same length and order.
     */
    public static final String[] htmlTags = new String[] { "<br>",  "<br/>", "<br />",  "&nbsp;", "<li>" };
    /**
     * The three <br> forms all map to the platform line separator, "&nbsp;" to a space and "<li>"
     * to the text bullet.
     */
    public static final String[] textTokens = new String[] {
            System.getProperty("line.separator"),  // \r\n or \n depending on environment
            System.getProperty("line.separator"),
            System.getProperty("line.separator"),
            " ",
            textBullets[0] };

    boolean isMoveBottom = false;

    String orphanNotes;

    float textSizeScale;

    float iconScale;
    int toolbarScrollPos;

    public static boolean quickEdit = false;
    public static boolean quickEditDone = false;

    boolean isReturnActivity = false;
    SearchDialog searchDialog = null;
    boolean showOrphanLinks = false;

    TextView tvPasteLabel;
    PathList expList;
    int minListItemHeight;
    boolean isExpanding;

    LayoutInflater inflater;
    boolean wideDisplay;
    GestureDetector gd;
    boolean doSort;

    // Multi-paste stuff
    String[] saCategories;
    String[] arrOrphans;
    DbSQL copyDb;
    ArrayList<String> alCopyNoteID;
    ArrayList<String> alPasteNoteID;
    DbSQL pasteDb;
    ArrayList<Long> alOrphans;
    ArrayList<Long> alBookmarks;


    int positionOffset;
    int listPosition;

    // An empty message to tell the handler to dismiss the progress dialog and redraw the tree
    final Handler pasteNoteHandler = new Handler(){
        // The node table is rebuilt before the dialog is dismissed, so the progress dialog stays
        // up until the tree reflects the paste.
        public void handleMessage(Message msg)
        {
            try {
                markChanged();
                _createTree();
                progDialog.dismiss();
            } catch (Exception e) { handleException(e); }
        }
    };

    // An empty message to tell the handler to dismiss the progress dialog and redraw the tree
    final Handler pasteHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            try {
                markChanged();
                _createTree();
                progDialog.dismiss();
            } catch (Exception e) { handleException(e); }
        }
    };

    // An empty message to tell the handler to dismiss dialog and call dialogOrphans()
    final Handler orphanScanHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            try {
                progDialog.dismiss();
                // Sender puts the number of orphans found in what; zero means nothing to show.
                if (msg.what == 0) {
                    Toast.makeText(getApplicationContext(), "No orphans found", Toast.LENGTH_SHORT).show();
                }
                else { dialogOrphans(); }
            } catch (Exception e) { handleException(e);
            }
        }
    };


    // An empty message to tell the handler to dismiss dialog and report the purge
    final Handler orphanPurgeHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            try {
                progDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Purge Complete", Toast.LENGTH_SHORT).show();

            } catch (Exception e) { handleException(e); }
        }
    };


    // An empty message to tell the handler to empty the clipboard, redraw the tree and dismiss the dialog
    final Handler delHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            try {
                emptyClipboard(false);
                _createTree();
                progDialog.dismiss();
            } catch (Exception e) { handleException(e); }
        }
    };


    // An empty message to tell the handler to call _createTree(), dismiss the dialog
    // and report the clipboard items.

    final Handler cutHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            try {
                _createTree();
                progDialog.dismiss();
                reportClipItems();

            } catch (Exception e) { handleException(e); }
        }
    };



    // An empty message to tell the handler to reset the root, redraw the tree and dismiss the dialog
    final Handler threadHandler = new Handler(){

        public void handleMessage(Message msg)
        {
            try {
                // Resets the root to node 1 before rebuilding, so the tree is not drawn from a
                // root that may no longer exist.
                setRoot(1);
                markChanged();

                _createTree();
                progDialog.dismiss();

            } catch (Exception e) { handleException(e); }
        }

    };

    // Dismisses the expand dialog, reports when no further level could be expanded, then redraws
    final Handler expandTreeHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            try {
                progDialog.dismiss();
                // If the expansion level did not grow, the last expand step reached the deepest
                // level.
                int expansion = calcExpansion();
                if (expansion == currentExpansion) {
                    Toast.makeText(getApplicationContext(), "Maximum Level " + expansion, Toast.LENGTH_SHORT).show();
                }
                drawTree();
            } catch (Exception e) { handleException(e); }
        }
    };

    // Records the tree state once scrolling stops
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Saving only when scrolling stops avoids writing state on every scroll frame.
            if (scrollState == SCROLL_STATE_IDLE) {
                try {
                    getTreeState();
                } catch (Exception e) { handleException(e); }
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
    };

    // what == 0: note deleted, redraw the tree; otherwise report the failure
    final Handler deleteNoteHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            try {
                // what == 0 means the delete succeeded; any other value goes to the error handler
                // and leaves the dialog showing.
                if (msg.what == 0) {
                    markChanged();
                    cancelCopyNote();
                    // If the deleted note was the current root, drawing must fall back to node 1.
                    if (rootID == currentID) {
                        setRoot(1);
                    }
                    _createTree();
                    progDialog.dismiss();
                }
                else {
                    handleException();
                }
            } catch (Exception e) { handleException(e); }
        }
    };

    // Rebuilds the tree after a move and recalculates the depth key of the moved link
    final Handler moveHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            try {
                markChanged();
                if (msg.what == MOVE_SUB_LINK) {
                    // The depth pattern is read from the click position before the tree is
                    // rebuilt, because insertLinks renumbers the positions.
                    String depthPattern = getDepthPattern(clickPosition);
                    initVars();
                    // insertIndex must be zeroed before insertLinks rebuilds the node list from
                    // the root.
                    insertIndex = 0;
                    insertLinks(rootID, null, 0, -1L, "0");
                    depthKey = newDepthID(depthPattern, currentID, currentLinkType);
                }
                else {
                    initVars();
                    insertIndex = 0;
                    insertLinks(rootID, null, 0, -1L, "0");
                    // For a sibling move the new depth key comes from the insert parent's pattern,
                    // id and link type.
                    depthKey = newDepthID(parentDepthPattern, insParentID, insParentLinkType);
                }
                // Selection is cleared because rebuilt positions no longer match the old
                // selection.
                selected = "";
                _createTree();
                progDialog.dismiss();
            } catch (Exception e) { handleException(e); }
        }
    };


    /**
     * One row of the outline: its indent, its own link id, its parent id, and the link types,
     * labels and depth id used when drawing it.
     */
    class TreeNode {
        int inset;
        long link;
        long parent;
        int expandCount;
        public String linkTypes;
        public String subCategoryLabels;
        public String depthID;
    }

    SharedPreferences sharedPrefs;

    boolean doQuickListPath = false;
    int sfTi;
    int tcTi;
    int tcBo;

    int tcCo;
    int tcCR;
    int tcCG;
    int tcCB;
    int bcGe;
    int bcLt;
    int bcSel;
    String currentNetwork;
    boolean isNightMode;

    String strClipSettings = null;
    String[] strArrNodes = null;

    Display display;
    static int maxLeftLinks;
    static int maxLines;
    static int leftLinksCount;
    static String subtitleSymbol;

    ProgressDialog progDialog;

    HyperLink hyperLink;
    ListView lvTree;

    boolean showParents;
    boolean isCatLab;

    String currentLinkType;
    Stack<Long> stack;
    int insertIndex;
    String insDepthKey;
    String parentDepthPattern;

    String currentNodePath = "";

    static int bgColour;
    static int textColor;
    CheckBox cbFollowParentLinks;
    CheckBox cbFollowChildLinks;
    CheckBox cbFollowFriendLinks;

    CheckBox cbAutoEmp;

    Boolean followParentLinks;
    Boolean followChildLinks;
    Boolean followFriendLinks;

    int mindNodeIndex;
    int linkIconSize;

    String[] links;
    String[] linkTypes;
    String[] linkTitles;

    boolean newClip = true;

    /**
     * Parallel to scales: the button at index i selects the scale at index i, for example btn75
     * selects 0.75.
     */
    static int[] btnIDS = {R.id.btn33, R.id.btn50, R.id.btn75, R.id.btn100, R.id.btn125, R.id.btn150, R.id.btn200};
    static float[] scales = {0.33f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

    boolean iscentred;

    @Override
    public void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            setContentView(R.layout.tree);
            sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            currentNetwork = sharedPrefs.getString("currentNetwork", null);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // The search key is cleared for the current network on every create; with no network
            // stored the key starts with "null".
            editor.putString(currentNetwork + "srchKey", "");
            editor.commit();
            toolbarScrollPos = 0;
            dbClosed = 0;
            dbOpened = 0;
            AdView adView = (AdView) findViewById(R.id.adViewTree);
            if (MainActivity.isAdSupported) {
                adView.loadAd(new AdRequest.Builder().build());
                adView.setVisibility(View.VISIBLE);
            }
            else {
                adView.setVisibility(View.GONE);
            }
            // The tip shows until the dialog's runnable stores firstUseKey as false.
            if (sharedPrefs.getBoolean("firstUseKey", true)) {
                // Shows the tip only once
                class FirstUse implements Runnable {
                    public void run() {
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putBoolean("firstUseKey", false);
                        editor.commit();
                    }
                }
                dialogOK("Tip", "1. Toolbar swipes Left and Right\n2. Long-tap Toolbar Icons to see Name",
                        new FirstUse());
            }
        } catch (Exception e) { handleException(e); }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            loadState();
            boolean edited = sharedPrefs.getBoolean("editedKey", false);
            // A plain redraw is used only when returning from another activity with nothing edited
            // and a node list already built; otherwise the whole tree is rebuilt.
            if (isReturnActivity && !edited && alTreeNodes != null) {
                isReturnActivity = false;
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("editedKey", false);
                editor.commit();
                drawTree();
            }
            else {
                createTree();
            }
        } catch (Exception e) { handleException(); }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            saveState();
        } catch (Exception e) { handleException(e); }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        try {
            super.onSaveInstanceState(bundle);
            saveState();
        } catch (Exception e) { handleException(e); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            loadState();
            int insertPos = 0;
            sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            if (requestCode == 0) {
                DbSQL sql = openDb();
                sql.findNode(currentID);
                theTitle = sql.getTitle().trim();
                // The editor marks a cancelled new note with this title, and the note is then
                // removed.
                if (theTitle.equals("notelynx_abort")) {
                    deleteNote();
                }
                else {
                    // An empty title is replaced by "New Note" so every node has a visible title.
                    if (theTitle.length() == 0) {
                        sql.updateNode(Long.valueOf(currentID), "New Note", sql.getNote(), sql.getLinksStr(),
                                sql.getLinkTypesStr());
                    }
                    // The links string must be a single parseable id here; anything else throws
                    // and ends in handleException.
                    long parentLink = Long.parseLong(sql.getLinksStr());
                    sort(parentLink, testCombinedSortMode(parentLink));
                    closeDb(sql);
                    loadCurrentNodePath();
                    if (subNote) {
                        currentNodePath = PathList.pathSubNote(currentNodePath, currentID);
                    }
                    else {
                        currentNodePath = PathList.pathInsertNote(currentNodePath, currentID);
                    }
                    validateCurrentNodePath(true);
                    saveCurrentNodePath();
                    // Open the editor for a further note straight away
                    if (sharedPrefs.getBoolean("repeatEditKey", false)) {
                        if (subNote) {
                            // After a sub-note, the next note is a sibling: position 1 under a
                            // non-root parent, otherwise 0.
                            subNote = false;
                            if (parentLink != rootID) {
                                insertPos = 1;
                            }
                        }
                        else {
                            // The next note goes just after the last link position; with no stored
                            // position, -1 + 1 gives 0.
                            insertPos = sharedPrefs.getInt(LINKPOS_KEY, -1) + 1;
                        }
                        initTreeView();
                        // The click position must be refreshed from the rebuilt tree before
                        // inserting.
                        clickPosition = PathList.getTreePosition(alTreeNodes, currentNodePath);
                        insertNote(parentLink, insertPos, "1", "3");
                    }
                }
                closeDb(sql);
            }
            else if (requestCode == 2) {
                isReturnActivity = true;
                // Node 1 is treated specially: edits to it refresh the network list.
                if (currentID == 1) {
                    updateNetworkList();
                }
                if (doSort) {
                    sortLinkedNodes(currentID);
                }
            }
            else if (requestCode == 5) {
                isReturnActivity = true;
                if (doSort) {
                    String repeatSort = sharedPrefs.getString("repeatSortKey", "").trim();
                    if (repeatSort.length() != 0) {
                        // repeatSortKey holds node ids separated by single spaces; each listed
                        // node is sorted again.
                        for (String node : repeatSort.split(" ")) {
                            sortLinkedNodes(node);
                        }
                    }
                }
                // A non-zero hoistID is saved as the new root and then hoisted; zero means no
                // hoist.
                if (hoistID != 0) {
                    saveRootID(hoistID);
                    doHoist(hoistID);
                }
            }
            super.onActivityResult(requestCode, resultCode, intent);
        } catch (Exception e) { handleException(e); }
    }

    // Handle the toolbar clicks
    void doToolbar(int index) {
        try {
            // The toolbar scroll position is stored before acting, since several actions redraw
            // the toolbar.
            toolbarScrollPos = getToolbarScrollPos();
            switch (iaToolbarIcons[index]) {
                case R.drawable.ic_add:
                    doAddNote();
                    break;
                case R.drawable.ic_add_sub:
                    doAddSubNote();
                    break;
                case R.drawable.ic_bookmark:
                    doBookmark();
                    break;
                case R.drawable.ic_copy:
                    doCopy();
                    break;
                case R.drawable.ic_cross_red:
                    // Delete needs a selection; without one the user is told how to select and
                    // nothing is deleted.
                    if (!isSelected()) {
                        Toast.makeText(this, SELECTION_MSG, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    class DeleteNotes implements Runnable {
                        public void run() {
                            doDelete();
                        }
                    }
                    // doDelete runs only if the user confirms.
                    dialogOK("", "Delete all selected notes?\nAre you sure?", new DeleteNotes());
                    break;
                case R.drawable.ic_cut:
                    doCut();
                    break;
                case R.drawable.ic_dragdrop:
                    isDragDrop = !isDragDrop;
                    // Turning drag and drop off also clears the selection made while it was on.
                    if (!isDragDrop) {
                        Toast.makeText(this, "Cancel Drag and Drop", Toast.LENGTH_SHORT).show();
                        selected = "";
                    }
                    setToolbar();
                    drawTree();
                    break;
                case R.drawable.ic_find:
                    doFind();
                    break;
                case R.drawable.ic_mindmap:
                    doDialogTreeViewMode();
                    break;
                case R.drawable.ic_night:
                    doNight();
                    break;
                case R.drawable.ic_tick:
                    doDone();
                    break;
                case R.drawable.ic_tree_collapse:
                    doCollapseTree();
                    break;
                case R.drawable.ic_tree_expand:
                    doExpandTreeThread();
                    break;
                default:
                    break;
            }
        } catch (Exception e) { handleException(e); }
    }

}
