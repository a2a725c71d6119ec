/*
 * Shows one project's notes as an indented outline list or as a left, right or two-sided mindmap,
 * and runs the edit, move, copy, paste, sort, bookmark, category, sum and text-generation commands
 * on them. Each build starts at createTree, which calls initTreeView and insertLinks to flatten
 * the notes reachable from rootID into alTreeNodes, one TreeNode per row with a depthID such as
 * "a0b2c"; drawTree then paints that list with drawOutliner or drawMindmap. The row selection
 * lives in the selected string of joined depthIDs and the expanded rows in expList. The clipboard,
 * bookmarks, categories and sort settings are kept in special notes found by their notelynx_
 * titles. Slow work runs on a plain Thread behind the shared progDialog and ends by posting to a
 * Handler that redraws on the UI thread, and loadState must run before any drawing because it sets
 * currentNetwork, rootID, the view fields and the gesture detector the rows use.
 */
package com.norsaza.notelynxpro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class TreeViewActivity extends Activity {

    /**
     * Message codes for moveHandler: MyMoveThread sends MOVE_SUB_LINK when the moved notes were
     * linked into the target note's own list, and MOVE_LINK when they were inserted beside the
     * target.
     */
    static final int MOVE_LINK = 0;
    static final int MOVE_SUB_LINK = 1;

    public static final String OPT_MSG = "Running...";
    public static final String OPT_END = "Scan Complete";

    /**
     * Saved mindmap scroll offsets in pixels; getTreeState reads them from the scroll views, the
     * zoom dialogs rescale them, and initTreeObserver scrolls back to them after layout.
     */
    static int mindmapXPosition;
    static int mindmapYPosition;
    /**
     * Screen size in pixels from calcScreen, used for row widths, the wide-display test and
     * mindmap centring.
     */
    float displayHeight;
    float displayWidth;
    // 0=outline 1=mindmap_right 2=mindmap_left 3=mindmap_both
    static int treeViewMode;

    // for gpt
    static boolean gptCancelled = false;

    /**
     * Local sort codes returned by getSortMode and written by setSortMode, and direction codes for
     * setSortDir. The two groups share values (SORT_AUTO and SORT_DESCENDING are both 1, SORT_OFF
     * and SORT_ASCENDING both 0), so a value only has meaning to the method it is passed to.
     */
    static final int SORT_AUTO = 1;
    static final int SORT_ASCENDING = 0;
    static final int SORT_DESCENDING = 1;
    static final int SORT_ON = 2;
    static final int SORT_OFF = 0;
    /**
     * Global direction that testCombinedSortMode uses for lists without a direction of their own;
     * saveState and loadState keep it per project.
     */
    static boolean sortAscending = true; // global for all Activities
    static boolean zoomBarShowing = false;

    /**
     * Set by displayFoundNote when a search result is opened, and cleared again in loadState.
     */
    public static boolean isFoundNote = false;
    public static String searchString = "";
    public static boolean wholeWords = false;
    public static boolean caseSensitive = false;
    public static boolean searchTitle = true;
    public static boolean searchNote = true;

    /**
     * Flattened rows of the visible tree in display order: the index is the ListView position or,
     * in mindmaps, the view id. It is static, so TitlePopupListener reaches it through the class
     * name and onResume can repaint from it without a rebuild.
     */
    static ArrayList<TreeNode> alTreeNodes;

    /**
     * Home note 1 padded with spaces, the same form paddedBookmarks returns for an empty bookmark
     * list.
     */
    static final String defaultBookmark = " 1 ";
    /**
     * Marker suffix on the titles of found orphans; resetFoundOrphans strips the same three spaces
     * and tilde.
     */
    static final String ORPHAN_INDICATOR = "   ~";

    /**
     * Selected rows as depthIDs joined with no separator, for example "a0b2ca0b5c". Membership is
     * tested with contains, and "ca" inside it means at least two rows are selected.
     */
    String selected;
    /**
     * depthID of the row a command acts on: the target of moves, and the key that moveHandler
     * works out again after the tree is rebuilt.
     */
    String depthKey;
    /**
     * Link type chosen in the paste and quick-list dialogs: "3" child, "2" friend, "1" parent.
     * onClickMyPasteLink cycles it, and the dialogs read null as child.
     */
    String curLinkType;

    /**
     * Expansion level recorded before expanding or collapsing, so the handlers can report when the
     * level did not change.
     */
    int currentExpansion;
    /**
     * Index into alTreeNodes of the row last tapped, long-tapped or dropped on.
     */
    int clickPosition;

    AlertDialog.Builder pasteLinkDialog;
    AlertDialog.Builder quickListDialog;

    /**
     * Preference key names. The methods below mostly write the same strings as literals, so a
     * renamed constant must also be renamed there.
     */
    public static final String PARENTID = "parentID";  // keys for saving data

    /**
     * The three letters that build a depthID: insertLinks writes "a" + path + "c", and the path
     * joins link positions with "b". So the root is "a0c" and the root's link at index 2 is
     * "a0b2c".
     */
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
     * Sentinel in noStrikeOutFlags meaning the title paint flags have not yet been read; loadState
     * sets it and setPaintFlags replaces it on the first row drawn.
     */
    static final int FLAG_NOT_SET = -329;

    // Will Be Set At Runtime
    int strikeOutFlags;
    int noStrikeOutFlags;
    /**
     * Title text size in dip, set by calcDisplay as 16 times the zoom factor, and 1.35 times that
     * on wide displays.
     */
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
     * Counts of database handles opened and closed through openDb and closeDb, reset in onCreate.
     */
    public static int dbOpened = 0;
    public static int dbClosed = 0;

    public static final String COPY_NOTE_DB_KEY = "copyNoteDb";
    public static final String COPY_NOTE_PARENT_KEY = "copyNotePar";
    public static final String COPY_NOTE_PARENT_LINKS_KEY = "copyNoteParentLinks";
    public static final String COPY_NOTE_CHILD_LINKS_KEY = "copyNoteChildLinks";
    public static final String COPY_NOTE_FRIEND_LINKS_KEY = "copyNoteFriendLinks";

    /**
     * Note to hoist on return from the display screen (request 5); zero means no hoist.
     */
    public static long hoistID;

    /**
     * Toolbar items in display order. doToolbar switches on the drawable id at the tapped index,
     * the long-tap names in setToolbar follow the same order, and setToolbar swaps the icon at
     * index 2 while drag and drop is on, so inserting an icon shifts all three.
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
     * True while a CreateTreeThread or ExpandBranchThread is building the tree. createTree returns
     * early instead of starting a second build, and the matching handler clears the flag.
     */
    static boolean displaying = false;
    // for wrapping titles
    boolean isTitleWrap;

    ScrollView vsvMindmap;
    HorizontalScrollView hsvMindmap;
    LinearLayout llMindMap;
    LinearLayout llMindMapRight;
    LinearLayout llMindMapLeft;
    /**
     * The title view last touched. The touch listeners store it before passing the event to the
     * gesture detector, whose tap and long-press callbacks then act on it.
     */
    View gView;

    HorizontalScrollView hsvOutliner;

    /**
     * Whether the note just created was added as a sub-note or inserted beside a row;
     * onActivityResult uses it to extend currentNodePath and to place a repeated note, and
     * saveState persists it.
     */
    boolean subNote = true;
    boolean isLeftMindMap;

    /**
     * Index of the link being compared in sort; moveLink and moveLinkTitle swap that entry with
     * its neighbour.
     */
    int linkNumber;

    /**
     * Title read back after the editor returns. The value "notelynx_abort" marks a cancelled new
     * note, and createTree skips one build and clears the value when it sees it.
     */
    String theTitle = "";
    /**
     * Matches the first signed decimal number in a title, for example "12.50" in "Total 12.50" or
     * "-3" in "Balance -3 left"; sumList rewrites that number.
     */
    String numberRegex = "[-+]?[0-9]*\\.?[0-9]+";  // double version
    Pattern numberPattern = Pattern.compile(numberRegex);

    // current note
    long currentID;
    /**
     * parentID is the tree parent of the tapped row, rootID the note drawn at the top, and
     * insParentID the parent whose list receives inserted notes.
     */
    long parentID;
    long rootID;
    long insParentID;

    /**
     * One check box per entry of saFullClip, in the same order, so index i in each refers to the
     * same note.
     */
    ArrayList<CheckBox> alCheckBox;

    // A flag to indicate drag drop has been started
    boolean isDragDrop = false;
    /**
     * lastDragID is reset at the start of each drag. linkPos and insLinkPos are positions in the
     * insert parent's link list, and insParentLinkType is the link type of that parent's own row.
     */
    int lastDragID;
    int linkPos;
    String insParentLinkType;
    int insLinkPos;

    /**
     * Script engine for sum expressions, created on first use in evalSum and then reused.
     */
    ScriptEngine scriptEngine = null;

    /**
     * Search results list; doFind and doCancelSelected set it back to null.
     */
    ArrayList<Long> alNodeID;

    // for gpt stuff
    static public String GPT_APIKEY = "";
    /**
     * Text generation settings, edited in dialogOpenAI and persisted by saveState; the timeout is
     * in seconds.
     */
    static public float GPT_TEMP = 0f;
    // GPT_TIMEOUT is in seconds
    static public int GPT_TIMEOUT = 30;

    // ie List versus Note
    boolean isGptList = true;
    /**
     * Limit and running count for treeSizeAtLeast, kept in fields so the recursion can stop as
     * soon as the limit is reached.
     */
    int treeMax;
    int treeSize;

    /**
     * Prompt typed for the last text request and the text that came back; insertGptNote turns them
     * into a note's title and body.
     */
    String gptPrompt = "";
    String gptGeneratedText = "";

    // An empty message to tell the handler to dismiss expand branch dialog
    final Handler expandBranchHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            try {
                progDialog.dismiss();
                // Clears the flag that ExpandBranchThread set, so createTree may start a build
                // again.
                displaying = false;

            } catch (Exception e) { handleException(e); }
        }
    };

    /**
     * Posted by CreateTreeThread after drawTree has run on the UI thread; it closes the progress
     * dialog and lets createTree start builds again.
     */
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
    /**
     * Bullet markers: htmlBullets[0] and textBullets[0] are the same bullet in HTML and in plain
     * text, and textTokens reuses textBullets[0].
     */
    public static final String[] htmlBullets = new String[] { "<li>" };
    public static final String[] textBullets = new String[] { "* " };

    boolean showNumbering = false;
    boolean showCRLF = false;
    int bgcolor;
    int fgcolor;

    /**
     * Pairs by index with textTokens: entry i of htmlTags is replaced by entry i of textTokens
     * when drawOutliner shows split subtitles, so both arrays must keep the same length and order.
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

    /**
     * Set by the Move to Bottom choice so that MyMoveThread keeps the clicked row in the selection
     * instead of removing it as the target.
     */
    boolean isMoveBottom = false;

    /**
     * Space-separated IDs of the orphan notes found by the last scan; dialogOrphans splits it and
     * the Recover action puts it on the clipboard.
     */
    String orphanNotes;

    /**
     * Zoom factor from preferences, clamped by calcDisplay to 0.25 - 2.0.
     */
    float textSizeScale;

    float iconScale;
    /**
     * Toolbar scroll offset saved by doToolbar before a command, so setToolbar can rebuild the
     * toolbar without jumping back to the start.
     */
    int toolbarScrollPos;

    /**
     * Set by a double tap or the Edit menu item just before the note is displayed; quickEditDone
     * is cleared at the same time.
     */
    public static boolean quickEdit = false;
    public static boolean quickEditDone = false;

    /**
     * Set when request 2 or 5 returns, so that onResume can repaint the existing rows instead of
     * rebuilding them when nothing was edited.
     */
    boolean isReturnActivity = false;
    SearchDialog searchDialog = null;
    /**
     * When true, the paste dialog appends link counts such as " : P0 F0 C1" to each title. It is
     * set when orphans are sent to the clipboard and cleared by find, copy, cut and delete.
     */
    boolean showOrphanLinks = false;

    TextView tvPasteLabel;
    /**
     * Paths of the expanded rows. A path is the comma-separated note IDs from the root, for
     * example "1,5,9", the same form expandNode and treeSizeAtLeast_ build by appending "," and an
     * ID.
     */
    PathList expList = new PathList();
    int minListItemHeight;
    /**
     * Direction for expandNode: true adds paths to expList, false removes them.
     */
    boolean isExpanding;

    LayoutInflater inflater;
    boolean wideDisplay;
    GestureDetector gd;
    /**
     * Read from preferences in loadState and reset to false by saveState; when set, the returns
     * from requests 2 and 5 re-sort linked lists.
     */
    boolean doSort;

    // Multi-paste stuff
    String[] saCategories;
    /**
     * Orphan scan results: arrOrphans holds the IDs as text and alOrphans the same IDs as numbers,
     * both in menu order.
     */
    String[] arrOrphans;
    /**
     * Working state of pasteNote: the source and target handles, and parallel lists mapping each
     * copied note ID to the ID of its pasted duplicate.
     */
    DbSQL copyDb;
    ArrayList<String> alCopyNoteID;
    ArrayList<String> alPasteNoteID;
    DbSQL pasteDb;
    ArrayList<Long> alOrphans;
    /**
     * Bookmark IDs in the order dialogBookmark listed them, so BookmarkPopupListener can map the
     * chosen index back to a note.
     */
    ArrayList<Long> alBookmarks;


    /**
     * Outline scroll state: listPosition is the first visible row and positionOffset that row's
     * top in pixels, restored with setSelectionFromTop.
     */
    int positionOffset;
    int listPosition;

    // An empty message to tell the handler to dismiss the progress dialog and redraw the tree
    final Handler pasteNoteHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            try {
                // markChanged makes the next onResume rebuild the rows rather than reuse them.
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
                // what carries the length of the orphan ID string, so 0 means the scan found
                // nothing.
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
                // The deleted notes' IDs may be on the clipboard, so it is emptied before the tree
                // is rebuilt.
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
                // Rebuilds first so the cut rows disappear, then reports how many notes the
                // clipboard now holds.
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
                // Posted after sortAllThread; the root goes back to note 1, and expansions and
                // scroll positions are cleared before the rebuild.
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
                // calcExpansion gives the longest expanded path; if it equals the level recorded
                // before expanding, for example 3 before and 3 after, there was no deeper level.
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
            // Saves the scroll position only once scrolling settles, so saveState and the zoom
            // dialogs see where the list came to rest.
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
                if (msg.what == 0) {
                    markChanged();
                    // The pending clone is cancelled after every delete.
                    cancelCopyNote();
                    // If the deleted note was the hoisted root, the tree returns to the home note.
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
                // After linking into the target, the rows are rebuilt and the target's new depthID
                // is found by its note and link type among the rows that share the clicked row's
                // parent path.
                if (msg.what == MOVE_SUB_LINK) {
                    String depthPattern = getDepthPattern(clickPosition);
                    initVars();
                    insertIndex = 0;
                    insertLinks(rootID, null, 0, -1L, "0");
                    depthKey = newDepthID(depthPattern, currentID, currentLinkType);
                }
                else {
                    // After an insert beside the target, the insert parent's new depthID is found
                    // among the rows matching the parent pattern captured before the move.
                    initVars();
                    insertIndex = 0;
                    insertLinks(rootID, null, 0, -1L, "0");
                    depthKey = newDepthID(parentDepthPattern, insParentID, insParentLinkType);
                }
                // The selection is cleared because the depthIDs it held no longer name the same
                // rows.
                selected = "";
                _createTree();
                progDialog.dismiss();
            } catch (Exception e) { handleException(e); }
        }
    };


    /**
     * One row of the flattened tree. inset is the depth (root 0), link the note ID, parent the
     * note the row hangs from (-1 for the root), expandCount the number of child rows the note
     * would show, linkTypes the type of the link from the parent ("1", "2", "3", or null for the
     * root), and subCategoryLabels the parent-link titles shown above the title.
     */
    class TreeNode {
        int inset;
        long link;
        long parent;
        int expandCount;
        public String linkTypes;
        public String subCategoryLabels;
        // node trail
        public String depthID;
    }

    SharedPreferences sharedPrefs;

    /**
     * Set by insertList and insertGptNote so that only the first note they insert updates
     * currentNodePath.
     */
    boolean doQuickListPath = false;
    // set by setColours: the title's paint flags, grey levels (0-255) and the category labels' RGB
    int titlePaintFlags;
    /**
     * Grey levels 0 - 255 chosen by setColours for titles, subtitles, expand counts and the row
     * background, plus the shade of the category labels.
     */
    int titleShade;
    int bodyShade;

    int countShade;
    int catRed;
    int catGreen;
    int catBlue;
    int rowShade;
    int bcLt;
    int bcSel;
    // network code
    String currentNetwork;
    /**
     * Switches every row colour in setColours and the background colours in the draw methods.
     */
    boolean isNightMode;

    /**
     * Check box states of the last paste dialog, "1" or "0" per clipboard entry, restored when the
     * same clip is shown again.
     */
    String strClipSettings = null;
    /**
     * Clipboard IDs last split out by the clipboard methods; removeFromClipboard uses its length
     * for the count it reports.
     */
    String[] strArrNodes = null;

    Display display;
    /**
     * Number of root children drawn on the left of a mindmap; leftLinksCount counts those placed
     * so far.
     */
    static int maxLeftLinks;
    // maximum no. of subtitle lines to show in mindmaps
    static int maxLines;
    static int leftLinksCount;
    /**
     * Text appended to a title whose note has a body, when the body is not shown as subtitle
     * lines.
     */
    static String subtitleSymbol;

    /**
     * One progress dialog shared by every background task; each starter creates a new one and the
     * finishing handler dismisses whichever is current.
     */
    ProgressDialog progDialog;

    /**
     * Created on first use in displayFoundNote to choose a parent for a search result.
     */
    HyperLink hyperLink;
    ListView lvTree;

    /**
     * When true, links of type "1" (parents) become rows too; insertLinks and the numbering count
     * both depend on it.
     */
    boolean showParents;
    // category labels
    boolean isCatLab;

    String currentLinkType;
    /**
     * IDs of the notes on the path being built. insertLinks, expandNode and initStack use it to
     * stop at a note that is already an ancestor, so cyclic links do not recurse forever.
     */
    Stack<Long> stack;
    /**
     * Position in alTreeNodes where insertLinks adds its next row; expanding one row sets it just
     * below that row.
     */
    int insertIndex;
    String insDepthKey;
    /**
     * Regex from getDepthPattern matching the insert parent's depthID and its siblings', captured
     * before a move because positions change afterwards.
     */
    String parentDepthPattern;

    /**
     * Path of the current note, stored in the note text of the bookmarks note; the row whose path
     * equals it gets the blue marker.
     */
    String currentNodePath = "";

    /**
     * Text and background colours set by setNightFont from isNightMode.
     */
    static int bgColour;
    static int textColor;
    CheckBox cbFollowParentLinks;
    CheckBox cbFollowChildLinks;
    CheckBox cbFollowFriendLinks;

    CheckBox cbAutoEmp;

    /**
     * Follow flags read back from preferences when a clone is pasted; getPasteLink copies only the
     * link types whose flag is true.
     */
    Boolean followParentLinks;
    Boolean followChildLinks;
    Boolean followFriendLinks;

    int mindNodeIndex;
    /**
     * Size in pixels of the link icons, from calcDisplay: 30 dp scaled by the zoom and the icon
     * scale.
     */
    int linkIconSize;

    /**
     * Working arrays of the list sort: the note's link IDs, their link types and their sort keys,
     * kept in step by moveLink and moveLinkTitle.
     */
    String[] links;
    String[] linkTypes;
    String[] linkTitles;

    /**
     * True when the clipboard changed since the paste dialog was last shown, so saved check box
     * states are dropped and every entry starts checked.
     */
    boolean newClip = true;

    /**
     * Zoom bar buttons and their zoom factors, paired by index; getZoomBtn returns the first
     * button whose factor is at least the current zoom.
     */
    static int[] btnIDS = {R.id.btn33, R.id.btn50, R.id.btn75, R.id.btn100, R.id.btn125, R.id.btn150, R.id.btn200};
    static float[] scales = {0.33f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

    /**
     * Set once the mindmap has been scrolled and padded after a layout pass; drawMindmap clears it
     * for the next draw.
     */
    boolean iscentred;

    @Override
    public void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            setContentView(R.layout.tree);
            sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            currentNetwork = sharedPrefs.getString("currentNetwork", null);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // Clears this project's stored search text each time the activity is created.
            editor.putString(currentNetwork + "srchKey", "");
            editor.commit();
            toolbarScrollPos = 0;
            dbClosed = 0;
            dbOpened = 0;
            // The ad view is loaded only when MainActivity reports ads are supported; otherwise it
            // is removed from the layout.
            AdView adView = (AdView) findViewById(R.id.adViewTree);
            if (MainActivity.isAdSupported) {
                adView.loadAd(new AdRequest.Builder().build());
                adView.setVisibility(View.VISIBLE);
            }
            else {
                adView.setVisibility(View.GONE);
            }
            // FirstUse runs only when OK is pressed, so a tip dismissed with Cancel or Back is
            // shown again on the next start.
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
            // A return through request 2 or 5 with nothing edited reuses the existing rows and
            // only repaints them; any other resume, or an edit flagged by markChanged, rebuilds
            // the whole tree.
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
        } catch (Exception e) { handleException(e); }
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
            // State is reloaded first, because the screen that just closed can change the current
            // note, the root and the preferences.
            loadState();
            int insertPos = 0;
            sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            // Request 0 is the editor opened for a new note by insertNote, addNote or
            // handleShared.
            if (requestCode == 0) {
                DbSQL sql = openDb();
                sql.findNode(currentID);
                theTitle = sql.getTitle().trim();
                // The title "notelynx_abort" marks a new note that was abandoned, so the empty
                // note is deleted again.
                if (theTitle.equals("notelynx_abort")) {
                    // After OK+Next the new note is already shown, so the tree is rebuilt without it.
                    if (alTreeNodes != null) for (TreeNode tn : alTreeNodes) if (tn.link == currentID) theTitle = "";
                    deleteNote();
                    closeDb(sql);
                }
                else {
                    // A note saved without a title is given "New Note" so that it has a visible
                    // row.
                    if (theTitle.length() == 0) {
                        sql.updateNode(Long.valueOf(currentID), "New Note", sql.getNote(), sql.getLinksStr(),
                                sql.getLinkTypesStr());
                    }
                    // The new note was created with a single link, to its parent, so its links
                    // string is read as that one ID, and that parent's list is then re-sorted.
                    long parentLink = Long.parseLong(sql.getLinksStr());
                    sort(parentLink, testCombinedSortMode(parentLink));
                    closeDb(sql);
                    loadCurrentNodePath();
                    // currentNodePath is extended to the new note: as a child of the current path
                    // for a sub-note, or as a sibling inserted beside it otherwise.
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
                            subNote = false;
                            if (parentLink != rootID) {
                                insertPos = 1;
                            }
                        }
                        else {
                            insertPos = sharedPrefs.getInt(LINKPOS_KEY, -1) + 1;
                        }
                        // The tree is rebuilt first so that clickPosition can be found for the
                        // path of the note just saved; insertNote builds its path from that row.
                        initTreeView();
                        clickPosition = PathList.getTreePosition(alTreeNodes, currentNodePath);
                        insertNote(parentLink, insertPos, "1", "3");
                    }
                }
            }
            else if (requestCode == 2) {
                isReturnActivity = true;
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
                        for (String node : repeatSort.split(" ")) {
                            sortLinkedNodes(node);
                        }
                    }
                }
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
            // The toolbar offset is saved before the command, because several commands rebuild the
            // toolbar through setToolbar.
            toolbarScrollPos = getToolbarScrollPos();
            // The switch is on the icon's drawable id, not the index, so the cases follow
            // iaToolbarIcons whatever its order.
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
                    // Delete asks for confirmation, and doDelete runs only if OK is pressed.
                    if (!isSelected()) {
                        Toast.makeText(this, SELECTION_MSG, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    class DeleteNotes implements Runnable {
                        public void run() {
                            doDelete();
                        }
                    }
                    dialogOK("", "Delete all selected notes?\nAre you sure?", new DeleteNotes());
                    break;
                case R.drawable.ic_cut:
                    doCut();
                    break;
                case R.drawable.ic_dragdrop:
                    // Drag mode toggles; setToolbar redraws the hand icon, and drawTree attaches
                    // the drag listeners to the rows or drops them.
                    isDragDrop = !isDragDrop;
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

	/**
	 * Ordinals must match treeViewMode's stored values and the item order in doDialogTreeViewMode,
	 * because both are used as indexes into values().
	 */
	enum TreeViewMode {
		OUTLINE,
		MINDMAP_RIGHT,
		MINDMAP_LEFT,
		MINDMAP_FULL
	}

	// runnable that switches on global sort mode and sorts all lists
	class SortAll implements Runnable {

		@Override
		public void run() {
			setGlobalSortMode(true);
			sortAllThread();
		}

	}

	// order matches the main menu entries
	enum menuOption {HELP,
				CLIPBOARD, SET_ZOOM, ZOOMBAR, CANCEL_SELECTED, NUMBERING, PARENTS, ORPHANS, OPENAI_SETTINGS,
				CAT_LABELS,
				SORT, SORT_DIRECTION, CRLF, SUBTITLES, ICON_SIZE, SUBTITLE_SYMBOL, TITLE_WRAP, DONE, STYLE_SHEETS
			};

	//========================================================================= MAIN MENU ===============

	void mainMenu() {
		// Builds the main menu labels from the current settings, shows them in a Popup_menu, and
		// maps the chosen index back through menuOption.values() to the action.
		try {

			String pref1 = isTitleWrap ? "Title Wrap [ON]" : "Title Wrap [OFF]";
			String pref2 = isCatLab ? "Category Labels [ON]" : "Category Labels [OFF]";
			String pref3 = showNumbering ? "Line Numbers [ON]" : "Line Numbers [OFF]";
			String pref4 = showParents ? "Multi Parents [SHOWN]" : "Multi Parents [HIDDEN]";

			// The global sort state is read from the sort note in the database, not from a field.
			boolean localSortMode = getGlobalSortMode();
			String pref5 = localSortMode ? "Global Sort [ON]" : "Global Sort [OFF]";
			String pref5b = sortAscending ? "Global Sort [ASCENDING]" : "Global Sort [DESCENDING]";

			String pref9 = zoomBarShowing ? "Zoom Bar [ON]" : "Zoom Bar [OFF]";
			String pref10 = showCRLF ? "Subtitles [SPLIT]" : "Subtitles [JOINED]";
			float factor = sharedPrefs.getFloat(currentNetwork + "textSize", 1.0f);	
			// For example a stored factor of 1.25 shows as "Zoom [125%]".
			String pref11 = "Zoom [" + (int)(factor * 100) + "%]";
			float iScale = sharedPrefs.getFloat("iconScale", 1.0f);	
			String pref12 = "Icon Size [" + (int)(iScale * 100) + "%]";

			// The position of each label in this comma-separated list is the index that
			// menuOption.values() maps back to, so both must stay in the same order. The symbol,
			// which may hold a comma, is put in after the split.
			String x = "Help,Empty Clipboard," + pref11 + "," + pref9 + ",Cancel Selected," + pref3 + "," + pref4 + ",Find Orphans,Smart Settings," + pref2 + "," + pref5 + "," + pref5b + "," + pref10
					+ "," + "Subtitle Lines [" + maxLines + "]," + pref12 + ",Mindmap Note Symbol ["
					+ "]," + pref1 + ",Cancel Tasks Done,Style Sheets";

			final String[] sa_menu = x.split(",");
			sa_menu[menuOption.SUBTITLE_SYMBOL.ordinal()] = "Mindmap Note Symbol [" + subtitleSymbol + "]";

			// The popup follows the stored night setting, and calcDisplay refreshes wideDisplay
			// for it.
			boolean isDark = sharedPrefs.getBoolean("isNightMode", false);
			calcDisplay();

			final TreeViewActivity ctx = this;

			class OnReadyListener implements Popup_menu.ReadyListener {
				public void ready(int n) {
					try {
						switch (menuOption.values()[n]) {
							case HELP:
								
							    // showMessage splits this text on commas, so each clause becomes
							    // one line of the help popup.
							    String popupStr = "Toolbar scrolls left and right," + "To see toolbar icon name: long tap icon," +
									"To add note at current position: tap plus on toolbar," +
									"To add note elsewhere: select tree position first by tapping link (arrow) icon then as above," +
									"To add sub-note: as above but tap 2nd toolbar icon," +							
									"To delete notes: select them then tap Red Cross icon on Toolbar," +
									"To drag and drop: tap hand icon on toolbar then drag onto target note," +
									"To demote note: as above but expand target note first," +
									"To move note to top of list: drag onto parent note of list," +
									"To view note: tap note," +
									"To edit note: double tap note," +
									"To expand tree node: tap + to left of note," +
									"To paste note link(s) from the clipboard: long tap and select Paste";
								 
								showMessage("Help", popupStr);
								break;
							case CLIPBOARD: // empty clipboard
								// The title states the current count, for example "Empty Clipboard
								// of 3 items".
								int nClipItems = getNumClipItems();
								String clipLenMsg = getClipLenMsg(nClipItems);
								dialogEmptyClipboard("Empty Clipboard of " + clipLenMsg);
								break;
							case SET_ZOOM: // zoom text size
								treeScaleDialog(ctx);
								break;
							case ZOOMBAR:
								// The zoom bar's visibility is only applied to the view here;
								// saveState persists it later.
								zoomBarShowing = zoomBarShowing ? false : true;
								setZoomBar();
								break;
							case CANCEL_SELECTED:
								doCancelSelected();
								break;
							case NUMBERING:
								// Numbering is worked out while drawing, so a repaint is enough.
								showNumbering = showNumbering ? false : true;
								drawTree();
								break;
							case PARENTS:
								// Whether parent links become rows is decided in insertLinks, so
								// the tree has to be rebuilt.
								showParents = showParents ? false : true;
								createTree();
								break;
							case ORPHANS:
								orphanScanThread();
								break;
							case SORT:
								// Switching global sort off takes effect at once; switching it on
								// asks for confirmation first, because SortAll re-sorts every list
								// in the project.
								if(getGlobalSortMode()) { // switch global sort off
									setGlobalSortMode(false);
									Toast.makeText(getApplicationContext(), "Global Sort [OFF]", Toast.LENGTH_SHORT).show();
								}
								else dialogOK("Sort Global", "Sort all lists in this project.\nWarning: There is no Undo.", new SortAll());
								break;
							case SORT_DIRECTION:
								// Flipping the direction re-sorts every list straight away when
								// global sort is on; otherwise it only applies to the next sort.
								sortAscending = sortAscending ? false : true;
								if(getGlobalSortMode()) new SortAll().run();
								break;
							case OPENAI_SETTINGS:
								dialogOpenAI(ctx);
								break;
							case DONE:
								dialogOK("Cancel Tasks Done", "Are you sure?", new Runnable() {
									@Override
									public void run() {
										resetAllDone();
									}
								});
								break;
							case STYLE_SHEETS:
								dialogStyleSheets();
								break;
							case TITLE_WRAP:
								// Title wrap only changes row widths and line limits, so a repaint
								// suffices; category labels are worked out in insertLinks and need
								// a rebuild.
								isTitleWrap = isTitleWrap ? false : true;
								saveState();
								drawTree();
								break;
							case CAT_LABELS:
								isCatLab = isCatLab ? false : true;
								saveState();
								createTree();
								break;
							case SUBTITLES:
								subtitlesDialog(ctx);
								break;
							case CRLF:
								showCRLF = showCRLF ? false : true;
								saveState();
								drawTree();
								String msg = showCRLF ? "Subtitles [SPLIT]" : "Subtitles [JOINED]";
								Toast.makeText(getApplicationContext(),
										msg, Toast.LENGTH_SHORT).show();
								break;
							case SUBTITLE_SYMBOL:
								subtitleSymbolDialog(ctx);
								break;
							case ICON_SIZE:
								iconScaleDialog(ctx);
								break;
							default:
								break;
						}
					}
					catch(Exception e) { handleException(e); }
				}
			}

			new Popup_menu(this, sa_menu, new OnReadyListener(), isDark, "Menu", wideDisplay).show();
		} catch (Exception e) {
			handleException(e);
		}
	}

	//========================================================================= SUMMATION ===============

	Float sumList(String child) throws Exception {
		// Recursively totals a list into its title and returns the value its parent adds up. The
		// title's first number (before any "=>") is the note's value; if the note has child links,
		// that value becomes the sum of the children's results instead, and evalSum may then apply
		// the expression after "=>". The number in the title is rewritten with the same width and
		// decimals. For example a parent "Total 00" with children "a 5" and "b 7" returns 12 and
		// becomes "Total 12".
		int nChildren = 0;
		float sum = 0.0f;
		DbSQL db = openDb();
		db.findNode(child);
		String title = db.getTitle();
		// Struck-out (done) notes and titles that begin with "=>" are left out of the sum and the
		// count, and their children are not visited.
		if (isStruckOut(title) || title.startsWith("=>")) { // skip
			closeDb(db);
			return null;
		}
		// Only the text before "=>" is searched for the number, so digits in the expression are
		// never taken as the value.
		String s = title.contains("=>") ? title.split("=>")[0] : title;
		Matcher m = numberPattern.matcher(s);
		boolean found = m.find();
		if (found) { // found a number
			String s2 = m.group();
			float value = Float.parseFloat(s2);

			String linkTypesStr = db.getLinkTypesStr(), linksStr = db.getLinksStr();
				int nLinks = getLinkCount(linkTypesStr.split(" "), "3");

				// A list with child links takes the children's total, so a list whose children
				// hold no numbers gets 0.
				if (nLinks > 0) {
					String[] ss1 = linksStr.split(" "), ss2 = linkTypesStr.split(" ");
					for (int i = 0; i < ss1.length; i++)
						if (ss2[i].equals("3")) {
							Float summ = sumList(ss1[i]);
							if (summ != null) {
								sum += summ;
								nChildren++;
								}
						}
					value = sum;
				}
				sum = evalSum(value, title, nChildren);
				String newTitle = title.replaceFirst(Pattern.quote(s2), stripLeadingZeros(formatValue(sum, s2)));
				// The note is written only when the rewritten title differs, so an unchanged total
				// leaves the database alone.
				if (newTitle.compareTo(title) != 0) // title changed
					db.updateNode(db.getID(), newTitle, db.getNote(), linksStr, linkTypesStr);
			}
		closeDb(db);
		// A title with no number is not summed, nor counted as a child.
		return found ? sum : null;
	}
	
	/**
	 * Removes leading zeros but keeps one before a decimal point and keeps the sign: "-007.50"
	 * gives "-7.50", "000" gives "0" and "00.5" gives "0.5".
	 */
	String stripLeadingZeros(String s) {
		boolean isMinus = s.startsWith("-");
		if (isMinus) s = s.substring(1);
		s = s.replaceFirst("^0+", "");
		if (s.length() == 0 || s.startsWith(".")) s = "0" + s;
		if (isMinus) s = "-" + s;
		return s;
	}
	
	float evalSum(Float s, String title, int numChildren) { // if the title holds an expression after "=>", evaluate it and return the result
		// in the expression n is the number of children and s the sum
		float sum = s;
		// A title that ends with "=>" has no expression and keeps the plain sum. Otherwise every
		// "n" in the lowercased expression becomes the child count and every "s" the sum, so "Avg
		// 0 => s/n" with a sum of 12 over 3 children evaluates "12.0/3" to 4.
		if(title.contains("=>") && !title.endsWith("=>")) {
			String[] sa = title.split("=>");
			sa[1] = sa[1].toLowerCase();
			sa[1] = sa[1].replace("n", numChildren + "");			
			sa[1] = sa[1].replace("s", sum + "");
			Object result;
			try {
				if (scriptEngine == null) {
					ScriptEngineManager factory = new ScriptEngineManager();
					// The JavaScript engine is looked up once through javax.script and kept in
					// scriptEngine.
					scriptEngine = factory.getEngineByName("js");
				}			
				result = scriptEngine.eval(sa[1]);
			}
			// An expression that does not parse leaves the value as it is.
			catch(ScriptException e) { return sum; }
			
			// The engine's result is read back through its text form, so an integer result such as
			// 4 and a double such as 4.0 both parse.
			sum = Float.parseFloat(result.toString());

			}
		return sum; 
	}
	
	/**
	 * Formats x like the number it replaces: the match's full width, zero-padded, with the same
	 * number of decimals. For "012.50" the format is "%06.2f", so 3.5 becomes "003.50"; Locale.UK
	 * keeps "." as the separator, so numberPattern finds the number again next time.
	 */
	String formatValue(float x, String match) { // convert to similar format
		int dp = (match.contains(".")) ? match.split("\\.")[1].length() : 0;
		String format = "%0" + match.length() + "." + dp + "f";
		return String.format(Locale.UK, format, x);
		}

	//========================================================================= SORT OPTIONS ============

	final int getSortMode(long id) { // 0 local sort off, 1 use global, 2 sort local
		// Reads a list's local sort mode from the sort note. Its links field holds the IDs sorted
		// locally (a minus sign marks descending) and its link types field the IDs with sorting
		// off; any other ID follows the global setting. Returns -1 if the lookup fails.
		try {
			String sel = "", nosel = "";	
			long sortID = getOrCreateSortNodeId(); // get selected/none selected ids
			DbSQL db = openDb(); 
			db.findNode(sortID);
			sel = db.getLinksStr();
			nosel = db.getLinkTypesStr();
			db.findNode(currentID); // back to list 				
			closeDb(db);
			// IDs are matched with surrounding spaces, so 5 does not match 15, and both the plain
			// and the negated ID count as on.
			if (sel.contains(" " + id + " ") || sel.contains(" " + -id + " ")) return SORT_ON;
			if (nosel.contains(" " + id + " ") || nosel.contains(" " + -id + " ")) return SORT_OFF;
			return SORT_AUTO; // default - not found - use global
		}
		catch (Exception e) { handleException(e);
		}
		return -1;
	}

	//=========================================================== LONG CLICK MY TITLE ===================

	void onLongClickMyTitle(View v) {
		// Opens the row menu for a long-tapped title. In mindmaps each title view's id is its row
		// index; in the outline the row is found from the title's parent view. The labels' order
		// must match TitleOption, because TitlePopupListener indexes TitleOption.values() with the
		// chosen position.
		try {
			if (treeViewMode != TreeViewMode.OUTLINE.ordinal()) { // mindmap
				clickPosition = v.getId();// view id is node index
			} else clickPosition = lvTree.getPositionForView((View) v.getParent()); // ListView

			TreeNode treeNode = alTreeNodes.get(clickPosition);
			currentID = treeNode.link;
			// The scroll position is saved now, so a command that redraws returns to the same
			// place.
			getTreeState();
			insDepthKey = treeNode.depthID;

			currentLinkType = treeNode.linkTypes;

			int sMode = getSortMode(currentID); 

			// The sort label shows the list's current local sort mode, and the last two labels
			// read Remove Bookmark or Not a Category when the note already is one.
			final String sel = "Add,Move,Cut,Copy,Paste,Edit,Delete,Quick List,Smart Note,Smart List,Categorize,Sum List," + ((sMode == SORT_OFF) ? "Local Sort [ OFF ]" : ((sMode == SORT_ON) ? "Local Sort [ ON ]" : "Local Sort [ AUTO ]")) + ",Expand Branch,Collapse Branch,Select Done,Toggle Selection,Clone Copy,Clone Paste,Hoist,"
					+ (isBookmark(currentID) ? "Remove Bookmark" : "Bookmark") + "," + (isCategory(currentID) ? "Not a" : "Use as") + " Category";

			TitlePopupListener listener = new TitlePopupListener();

			final String[] sa_menu = sel.split(",");

			boolean isDark = sharedPrefs.getBoolean("isNightMode", false);
			calcDisplay();

			DbSQL db = openDb();
			db.findNode(alTreeNodes.get(clickPosition).link);
			String bold = db.getTitle();
			closeDb(db);

			new Popup_menu(this, sa_menu, listener, isDark, bold, wideDisplay).show();
		} catch(Exception e) { handleException(e); }
	}

	//========================================================================= GPT =====================

	public static String fixPrompt(String prompt) { // add ? here if missing
		// Appends "?" to a prompt that starts with a question word and lacks one, for example "how
		// do tides work" becomes "how do tides work?"; other prompts are returned unchanged.
		if(prompt.endsWith("?")) return prompt;
		if(prompt.trim().toLowerCase().matches("^(what|where|when|why|who|whose|whom|which|how).*")) {
			return prompt + "?";
		}
		return prompt;
	}
	
	/**
	 * Asks for a prompt, then sends it through OpenAIAPI, with Callback receiving the result. A
	 * missing API key stops here with a pointer to the settings, and for a Smart List the prompt
	 * box starts with the current note's title.
	 */
	void showGptPrompt() {
		if (GPT_APIKEY.length() == 0) {
			new MyAlertDialog(this, "API Key Not Set",
					"See User Guide> Commands> Tree View> Main Menu> Smart Settings");
			return;
		}
		try {
		boolean found = isGptList;
		final String title = found ? "Smart List" : "Smart Note";
		String initial = "";
		
		if (found) { // get the current note title
			DbSQL db = openDb();
			db.findNode(currentID);
			initial = db.getTitle().trim();
			closeDb(db);
		}

		final TreeViewActivity ctx = this;
		// The SettingsDialog callback runs when the prompt is confirmed; an empty prompt is
		// refused.
		new SettingsDialog(this, initial, title, "Text Prompt", false, gptPrompt -> {
			if (gptPrompt.length() == 0) {
				Toast.makeText(ctx, "Invalid Prompt", Toast.LENGTH_LONG).show();
				return;
			}

			progDialog = new ProgressDialog(ctx);
			// gptCancelled is cleared for each request; Back on the progress dialog sets it, and
			// Callback then ignores any reply that arrives.
			gptCancelled = false;

			// Back only marks the request cancelled; Callback then drops its reply.
			progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) { // back button
					if (!gptCancelled) {
						gptCancelled = true;
						Toast.makeText(ctx, "Cancelled", Toast.LENGTH_LONG).show();
						return;
					}
				}
			});
			progDialog.setMessage("Loading...");
			progDialog.setTitle(title);
			progDialog.setMessage("Please wait...            ");
			progDialog.show();

			// The prompt is kept in the field so that a note reply can use it as its title.
			this.gptPrompt = gptPrompt; // global
			
			String prompt = fixPrompt(gptPrompt);

			// Lists get an instruction asking for one bare item per line, the shape insertList
			// turns into one note per line.
			String listSyntax = isGptList ? " (just list the name names without description on separate lines, without preceding bullet points, hyphens or numbering)" : "";
			OpenAIAPI.generateText(prompt + listSyntax, new Callback(), ctx, GPT_APIKEY, GPT_TEMP, GPT_TIMEOUT);
		});
		} catch (Exception e) { handleException(e); }
	}

    /**
     * Maps the service's 500 and 503 status texts to readable messages; any other text gives null
     * so the caller shows it as it is.
     */
    public static String responseCodeMsg(String json) {
 	   if(json.compareTo("500")==0) return "OpenAI Internal Server Error"; else
 	   if(json.compareTo("503")==0) return "OpenAI Temporarily Unavailable due to Overload or Maintenance";
 	   return null;
 	}
    
    public static void dialogOpenAI(Context ctx) {

		try {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx); 
	    	builder.setTitle("Smart Settings");
	
	    	// textview keyprefix | edittext value |
	    	final EditText etApiKey;
	    	LinearLayout llRow = new LinearLayout(ctx);
	    	llRow.setOrientation(LinearLayout.HORIZONTAL);
	    	TextView tvDesc1 = new TextView(ctx);
	    	tvDesc1.setText("  API Key ");
	    	tvDesc1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
	    	tvDesc1.setTextColor(Color.BLACK);
	    	llRow.addView(tvDesc1);
	    	etApiKey = new EditText(ctx);
	    	etApiKey.setHint("OpenAI.com API Key"); 
	    	etApiKey.setPadding(20, 30, 50, 30);
	    	etApiKey.setText(GPT_APIKEY);
	    	etApiKey.setTextColor(Color.BLACK);
	    	etApiKey.setBackgroundColor(Color.WHITE);
	    	etApiKey.requestFocus();
	    	llRow.addView(etApiKey);
	    	
	    	LinearLayout llRow2 = new LinearLayout(ctx); // temp
	    	llRow2.setOrientation(LinearLayout.HORIZONTAL);
	    	TextView tvDesc2 = new TextView(ctx);
	    	tvDesc2.setText("  Temperature [0.0-2.0] ");
	    	tvDesc2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
	    	tvDesc2.setTextColor(Color.BLACK);
	    	llRow2.addView(tvDesc2);
	    	final EditText etTemp;
	    	etTemp = new EditText(ctx); 
	    	etTemp.setHint("eg 1.0"); 		    
	    	etTemp.setText("" + GPT_TEMP);
	    	etTemp.setTextColor(Color.BLACK);
	    	etTemp.setBackgroundColor(Color.WHITE);
	    	llRow2.addView(etTemp);

	    	LinearLayout llRow3 = new LinearLayout(ctx); // timeout
	    	llRow3.setOrientation(LinearLayout.HORIZONTAL);
	    	TextView tvDesc3 = new TextView(ctx);
	    	tvDesc3.setText("  Timeout (secs) [10-300] ");
	    	tvDesc3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
	    	tvDesc3.setTextColor(Color.BLACK);
	    	llRow3.addView(tvDesc3); 
	    	final EditText etTimeout;
	    	etTimeout = new EditText(ctx); 
	    	etTimeout.setHint("eg 30"); 		    
	    	etTimeout.setText("" + GPT_TIMEOUT);
	    	etTimeout.setTextColor(Color.BLACK);
	    	etTimeout.setBackgroundColor(Color.WHITE);
	    	llRow3.addView(etTimeout);
	    		    	
			LinearLayout llContainer = new LinearLayout(ctx);
			llContainer.setOrientation(LinearLayout.VERTICAL);
			llContainer.setBackgroundColor(Color.WHITE);
			llContainer.addView(llRow);
			llContainer.addView(llRow2);
			llContainer.addView(llRow3);
				
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					GPT_APIKEY = etApiKey.getText().toString().trim(); 

					try {
						float t = Float.parseFloat(etTemp.getText().toString().trim());
						t = (t < 0) ? 0 : ((t > 2) ? 2 : t);
						GPT_TEMP = t;
						int t2 = Integer.parseInt(etTimeout.getText().toString().trim());
						t2 = (t2 < 10) ? 10 : ((t2 > 300) ? 300 : t2);
						GPT_TIMEOUT = t2;
					}
					catch (NumberFormatException nfe) { }
				}
			});
	    			    	
			builder.setView(llContainer);
			builder.show();
		} catch (Exception e) {  }
    }
  
	//=========================================================================

	int getDefaultTreeViewMode() throws Exception {
		return TreeViewMode.OUTLINE.ordinal() ;
	}
	
	void setNightFont() {
		try {
			if (isNightMode) {
				textColor = Color.WHITE;
				bgColour = Color.BLACK;
			} else {
				textColor = Color.BLACK;
				bgColour = Color.WHITE;
			}
		} catch (Exception e) {
			handleException(e);
		}
	}
	

    @SuppressLint("NewApi")
	void loadState(){
		try{
	        
	        sharedPrefs = getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE);
	        isNightMode = sharedPrefs.getBoolean("isNightMode",false);
	        setNightFont();
	        
	        GPT_APIKEY = sharedPrefs.getString("API_KEY","");
	        GPT_TEMP = sharedPrefs.getFloat("GPT_TEMP",0);
	        GPT_TIMEOUT = sharedPrefs.getInt("GPT_TIMEOUT",30);
	        
	        toolbarScrollPos = 0;

	        if (Build.VERSION.SDK_INT > 21) {
	            Window window = getWindow();
	        	
	        	window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); 
	        	window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); 
	        	window.setNavigationBarColor(0xff000000);
	        }

	        if (sharedPrefs.getBoolean("errorKey", false)){
	            handleException();
	        }

	        if (lvTree == null) lvTree = (ListView)findViewById(R.id.lvTree);
	        LinearLayout llTree1 = (LinearLayout)findViewById(R.id.llTree1);

	        currentNetwork = sharedPrefs.getString("currentNetwork", null);
	        treeViewMode = sharedPrefs.getInt(currentNetwork + "treeViewMode",getDefaultTreeViewMode());
	        llTree1.setBackgroundColor(isNightMode ? 0xff000000 : 0xffffffff);
	        
	        if (currentNetwork == null || currentNetwork.equals("networkList")) {
	            setDefaults();
	            int forceError = 1 / 0; // abort loading and go to the exception handler
	        }
	        rootID = loadRootID();
	        if (isNullLink(rootID)) setDefaults();
	        String expStr = sharedPrefs.getString(currentNetwork + "expandList", "");
	        
	        expList = new PathList(expStr);
	        listPosition = sharedPrefs.getInt(currentNetwork + "listPosition", 0);
	        positionOffset = sharedPrefs.getInt(currentNetwork + "positionOffset", 0);
	        mindmapXPosition = sharedPrefs.getInt(currentNetwork + "mmxPosition",0);
	        mindmapYPosition = sharedPrefs.getInt(currentNetwork + "mmyPosition",0);
	        currentID = sharedPrefs.getLong("currentID", 1);
	        maxLines = sharedPrefs.getInt(currentNetwork + "maxLines",3);
	        if (maxLines < 0) maxLines = 3;
	        subtitleSymbol = sharedPrefs.getString("subtitleSymbol","..");
	        showParents = sharedPrefs.getBoolean(currentNetwork + "showParents",false);
	        showNumbering = sharedPrefs.getBoolean(currentNetwork + "showNumbering",false);
	        showCRLF = sharedPrefs.getBoolean(currentNetwork + "showCRLF",false);
	        isTitleWrap = sharedPrefs.getBoolean(currentNetwork + "lineWrap",true);
	        isCatLab = sharedPrefs.getBoolean(currentNetwork + "catLabels",true);
	        noStrikeOutFlags = FLAG_NOT_SET;
	        doSort = sharedPrefs.getBoolean("doSortKey", false);
	        insParentID = sharedPrefs.getLong("parentID",0);
	        clickPosition = sharedPrefs.getInt("clickPositionKey", -1);
	        newClip = true;
	        EditActivity.justCreated = true;
	        subNote = sharedPrefs.getBoolean("subNoteKey",true);

	        selected = sharedPrefs.getString(currentNetwork + "selected", " ");

	        loadCurrentNodePath();
	        
	        showOrphanLinks = false;


	        gd = new GestureDetector(this, new GestureDetector.OnGestureListener(){

	            @Override public boolean onDown(MotionEvent arg0) {
	                return false;
	            }

	            @Override public void onShowPress(MotionEvent e) {}

	            @Override public boolean onSingleTapUp(MotionEvent e) {
	                return false;
	            }

	            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	                return false;
	            }

	            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	                return false;
	            }

	            @Override public void onLongPress(MotionEvent e) {
	                onLongClickMyTitle(gView);
	            }
	        });
	        gd.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener(){

	            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
	                onClickMyTitle(gView);
	                return false;
	            }

	            @Override public boolean onDoubleTap(MotionEvent e) {
	                quickEdit = true;
	                quickEditDone = false;  
	                onClickMyTitle(gView);
	                return false;
	            }

	            @Override public boolean onDoubleTapEvent(MotionEvent e) {
	                return false;
	            }});
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	        setToolbar();
	        setToolbarScrollPos(toolbarScrollPos);
	        setDisplayMode();
	        
	        initTreeObserver();
	        cancelSelected("a0c");

	        zoomBarShowing = sharedPrefs.getBoolean(currentNetwork + "showZoomBar", false);
	        setZoomBar();
	        sortAscending = sharedPrefs.getBoolean(currentNetwork + "sortAscending", true);
	        isDragDrop = false;
	        isFoundNote = false;
		}
		catch(Exception e){
		   handleException(e);
		}
    }
    
    void saveState(){
        getTreeState();
        
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("doSortKey",false);
        editor.putBoolean("subNoteKey", subNote);
        editor.putBoolean("isNightMode", isNightMode);
        editor.putBoolean(currentNetwork + "lineWrap", isTitleWrap);
        editor.putBoolean(currentNetwork + "catLabels", isCatLab);
        editor.putInt(currentNetwork + "treeViewMode", treeViewMode);
        editor.putInt(currentNetwork + "positionOffset", positionOffset);
        editor.putInt(currentNetwork + "listPosition", listPosition);
        editor.putInt(currentNetwork + "mmxPosition",mindmapXPosition);
        editor.putInt(currentNetwork + "mmyPosition",mindmapYPosition);
        editor.putInt(currentNetwork + "maxLines",maxLines);
         
        editor.putString("API_KEY",GPT_APIKEY);
        editor.putFloat("GPT_TEMP",GPT_TEMP);
        editor.putInt("GPT_TIMEOUT",GPT_TIMEOUT);
        
        editor.putLong("parentID",insParentID);
        editor.putLong(currentNetwork + "treeRoot", rootID);
        String expList2Str = "";
        if (expList != null) expList2Str = expList.getString();
        editor.putString(currentNetwork + "expandList", expList2Str);
        editor.putString("subtitleSymbol",subtitleSymbol);
        editor.putBoolean(currentNetwork + "showParents", showParents);
        editor.putBoolean(currentNetwork + "showNumbering", showNumbering);
        editor.putBoolean(currentNetwork + "showCRLF", showCRLF);
        saveCurrentNodePath();
        editor.putString(currentNetwork + "selected", selected);
        saveRootID(rootID);
        editor.putLong("currentID", currentID);
        editor.putBoolean(currentNetwork + "showZoomBar", zoomBarShowing); 
        editor.putBoolean(currentNetwork + "sortAscending", sortAscending); 
        editor.commit();
    }
    
    public void onClickMyTitle(View view) {
        try{
            if (treeViewMode != TreeViewMode.OUTLINE.ordinal())clickPosition = view.getId();
            else clickPosition = lvTree.getPositionForView((View) view.getParent());
            displayNote();
        }
        catch(Exception e){
            handleException();
        }
    }
    
    int getFirstSelectedPosition() {
    	try {
    		int position = 0;
    		for (TreeNode treeNode : alTreeNodes) {
    			if (selected.contains(treeNode.depthID)) return position;
    			position++;
    		}
    		return -1;
    	}
    	catch(Exception e) {
    		handleException(e);
    		return -1;
    	}
    }
    
    void saveCurrentNodePath()
    {
    	try {
    		long idPathLink = getOrCreateBookmarksNodeId();
    		
    		DbSQL dbSQL = openDb();
    		dbSQL.findNode(idPathLink);
    		String link = dbSQL.getLinksStr();
    		String linkTypes = dbSQL.getLinkTypesStr();
    		dbSQL.updateNode(idPathLink, "notelynx_bookmarks", currentNodePath != null ? currentNodePath : "", link, linkTypes);
    		closeDb(dbSQL);
    	}
    	catch(Exception e) {
    		handleException(e);
    	}
    }
    
    void loadCurrentNodePath() 
    {
    	try {
    		long  idPathLink = getOrCreateBookmarksNodeId();
    		DbSQL dbSQL = openDb();
    		dbSQL.findNode(idPathLink);
    		currentNodePath = dbSQL.getNote();
    		closeDb(dbSQL);
    		validateCurrentNodePath(false);
    	}
    	catch(Exception e) {
    		handleException(e);
    	}
    }
    
    void validateCurrentNodePath(boolean mustHaveComma)
    {
    	if (currentNodePath == null) currentNodePath = "";
    	if (currentNodePath.startsWith(",")) currentNodePath = "";
    	if (mustHaveComma && !currentNodePath.contains(",")) currentNodePath = "";
    }
    
    
    enum addNoteOption {
        AddTop,AddHere,AddSubList;
    }
    
    void doAddNote(){
        try{
        	
    		loadCurrentNodePath();
        	
            if(selected.contains("ca")){
                Toast.makeText(this, "Single Selection Required", Toast.LENGTH_SHORT).show();
            }
            else{
                clickPosition = getFirstSelectedPosition();
                if (clickPosition > 0) doInsertNote();
                else {
                	clickPosition = PathList.getTreePosition(alTreeNodes,currentNodePath);
                	if (clickPosition > 0) doInsertNote();
                	else
                	if(alTreeNodes.size() == 1) doAddSubNote();
                	else{
                		Toast.makeText(this, "Single Selection Required", Toast.LENGTH_SHORT).show();
                		selected = "";
                		drawTree();
                	}
                }
            }
        }
        catch(Exception e){
            handleException(e);
        }
    }


    void doInsertNote(){
        try{

            currentID = alTreeNodes.get(clickPosition).link;
            depthKey = alTreeNodes.get(clickPosition).depthID;
            selected = ""; 
            parentID = alTreeNodes.get(clickPosition).parent;
            insParentID = parentID;
            insLinkPos = getLinkPos(clickPosition);
            linkPos = insLinkPos;
            sharedPrefs = getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE);
            
            insertNote(parentID, linkPos, "1", "3"); //defaults
            
        }
        catch(Exception e){
            handleException(e);
        }
    }
    
    void insertNote(long parentID, int linkPos, String color, String linkType){
        try{
            currentNodePath = PathList.getPath(alTreeNodes,clickPosition);
            
        	DbSQL dbSQL = openDb();
            long id = dbSQL.createNode("","","","");
            dbSQL.insertNodes(id, parentID, linkPos,color, linkType);
            closeDb(dbSQL);
            currentID = id;
            saveState();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putLong("parentIDkey",parentID);
            editor.putInt("linkPosKey", linkPos);
            editor.putString("linkTypeKey","3");
            editor.commit();
            subNote = false;
            startActivityForResult(new Intent(this,EditActivity.class),0);
        }
        catch(Exception e){
            handleException(e);
        }
    }



    void doAddSubNote(){
    	try{
    		loadCurrentNodePath();
            if(selected.contains("ca")){
                Toast.makeText(this, "Single Selection Required", Toast.LENGTH_SHORT).show();
            }
            else{
                clickPosition = getFirstSelectedPosition();
                if (clickPosition > -1) doAddSub();
                else {
                	clickPosition = PathList.getTreePosition(alTreeNodes,currentNodePath);
                	if (clickPosition > -1) doAddSub();
                	else if(alTreeNodes.size() == 1){
                		clickPosition = 0;
                		doAddSub();
                	}else{
                        Toast.makeText(this, "Single Selection Required", Toast.LENGTH_SHORT).show();
                	}
                }
           }
 
        }
        catch(Exception e){
            handleException(e);
        }
    }

    void doAddSub(){
        try{
            selected = ""; //after retrieving first selected position above

            currentID = alTreeNodes.get(clickPosition).link;
            getTreeState();
            insDepthKey = alTreeNodes.get(clickPosition).depthID;
            parentID = alTreeNodes.get(clickPosition).parent;
            insParentID = parentID;
            addSubNote();
        }
        catch(Exception e){
            handleException(e);
        }
    }

    void addSubNote(){
        try{
            String path = PathList.getPath(alTreeNodes,clickPosition);
            expList.add(path);

            sharedPrefs = getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("linkTypeKey","3");
            editor.putLong("parentIDkey",currentID);
            editor.commit();

            addNote("1","3"); //defaults
        }
        catch(Exception e){
            handleException(e);
        }
    }
    
    void addNote(String color, String linkType){
        try{
            currentNodePath = PathList.getPath(alTreeNodes,clickPosition);
            saveCurrentNodePath();

			DbSQL dbSQL = openDb();
            long id = dbSQL.createNode("","","","");
            dbSQL.linkNodes(id, currentID, color, linkType);
            closeDb(dbSQL);
            currentID = id;
            subNote = true;
            startActivityForResult(new Intent(this,EditActivity.class),0);
        }
        catch(Exception e){
            handleException(e);
        }
    }

    void dialogAddNote(){
        try{
            if (clickPosition == 0){ //top
                addSubNote();
                return;
            }
            String[] menuOptions = "Add to Top,Add Here,Add to Sub-list".split(",");
            class OnAddNotePopupListener implements Popup_menu.ReadyListener
            {
                public void ready(int n)
                {
                    try{
                    	addNoteOption addNoteOption1 = addNoteOption.values()[n];
                        switch (addNoteOption1)  {
                            case AddTop:
                            	clickPosition = getParentPosition(clickPosition);
                                
                                depthKey = alTreeNodes.get(clickPosition).depthID;
                                insParentID = alTreeNodes.get(clickPosition).parent;
                                insLinkPos = getLinkPos(clickPosition);
                                currentID = alTreeNodes.get(clickPosition).link;
                                currentLinkType = alTreeNodes.get(clickPosition).linkTypes;
                                String path = PathList.getPath(alTreeNodes,clickPosition);
                                expList.add(path);

                                sharedPrefs = getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                editor.putString("linkTypeKey","3");
                                editor.putLong("parentIDkey",currentID);
                                editor.commit();

                                addNote("1","3");
                                break;

                            case AddHere:
                                insertNote(parentID, linkPos, "1", "3");
                                break;

                            case AddSubList: 
                                addSubNote();
                                break;
                        } 
                    }
                    catch(Exception e){
                        handleException(e);
                    }
                }
            };
            OnAddNotePopupListener onPopupListener = new OnAddNotePopupListener();
            
            boolean isBlack = sharedPrefs.getBoolean("isNightMode",false);
            calcDisplay();
            String title;
            DbSQL dbSQL = openDb();
            dbSQL.findNode(alTreeNodes.get(clickPosition).link);
            title = dbSQL.getTitle();
            closeDb(dbSQL);
            new Popup_menu(this,menuOptions,onPopupListener,isBlack,title,wideDisplay).show();
        }
        catch(Exception e){
            handleException(e);
        }
    }
    
    enum pasteCloneOption {
        CloneTop,CloneHere,CloneSubList;
    }

    void dialogPasteClone(){
        try{
            if(isCancelledCopyNote()){
               Toast.makeText(getApplicationContext(), "Nothing to paste", Toast.LENGTH_SHORT).show();
               return;
            }
            if (clickPosition == 0){ //top
                Clone2SubList();
                return;
            }
            String[] menuOptions = "Clone to Top,Clone Here,Clone to Sub-list".split(",");
            class OnAddNotePopupListener implements Popup_menu.ReadyListener
            {
                public void ready(int n)
                {
                    try{
                    	pasteCloneOption option = pasteCloneOption.values()[n];
                        switch (option)  {
                            case CloneTop:
                            	clickPosition = getParentPosition(clickPosition);
                                depthKey = alTreeNodes.get(clickPosition).depthID;
                                insParentID = alTreeNodes.get(clickPosition).parent;
                                insLinkPos = getLinkPos(clickPosition);
                                currentID = alTreeNodes.get(clickPosition).link;
                                currentLinkType = alTreeNodes.get(clickPosition).linkTypes;
                                String path = PathList.getPath(alTreeNodes,clickPosition);
                                expList.add(path);
                                pasteNoteThread(currentID, -1);
                                break;

                            case CloneHere:
                                linkPos = getLinkPos(clickPosition);
                                pasteNoteThread(parentID, linkPos);
                                break;

                            case CloneSubList:
                                Clone2SubList();
                         }
                         markChanged();
                    }
                    catch(Exception e){
                        handleException(e);
                    }
                }
            };
            OnAddNotePopupListener onPopupListener = new OnAddNotePopupListener();
            
            boolean isBlack = sharedPrefs.getBoolean("isNightMode",false);
            calcDisplay();
            String title;
            DbSQL dbSQL = openDb();
            dbSQL.findNode(alTreeNodes.get(clickPosition).link);
            title = dbSQL.getTitle();
            closeDb(dbSQL);
            new Popup_menu(this,menuOptions,onPopupListener,isBlack,title,wideDisplay).show();
      }
      catch(Exception e){
          handleException(e);
      }
    }

    enum moveOption {
        MoveTop,
        MoveHere,
        MoveSubList,
        MoveBottom
    }

    void dialogMove() {
        try {
            if (clickPosition == 0) {
                String masterPath = PathList.getPath(alTreeNodes, clickPosition);
                expList.add(masterPath);
                moveThread(true);
                return;
            }

            String labels = "Move to Top,Move Here,Move to Sub-list,Move to Bottom";
            String[] splitLabels = labels.split(",");

            class OnPopupListener implements Popup_menu.ReadyListener {
                public void ready(int i) {
                    try {
                        moveOption action = moveOption.values()[i];
                        switch (action) {
                            case MoveTop:
                                boolean isSortedList = (boolean) testCombinedSortMode(parentID).first;
                                if (isSortedList)
                                    Toast.makeText(getApplicationContext(),"Sorted List",Toast.LENGTH_LONG).show();

                                if (selected.trim().equals(""))
                                    selected = depthKey;

                                clickPosition = getParentPosition(clickPosition);     //get parent item

                                depthKey = alTreeNodes.get(clickPosition).depthID;
                                insParentID = alTreeNodes.get(clickPosition).parent;
                                insLinkPos = getLinkPos(clickPosition);

                                currentID = alTreeNodes.get(clickPosition).link;
                                currentLinkType = alTreeNodes.get(clickPosition).linkTypes;

                                String masterPath = PathList.getPath(alTreeNodes, clickPosition);
                                expList.add(masterPath);
                                moveThread(true);
                                break;
                            case MoveHere:
                                if (selected.trim().equals("")) {
                                    Toast.makeText(getApplicationContext(),"Selection Required, Tap Link Icons (colored arrows)", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (isSelectedID(currentID)) {
                                    Toast.makeText(getApplicationContext(), "Cannot move to self", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if ((boolean) testCombinedSortMode(parentID).first)
                                    Toast.makeText(getApplicationContext(),"Sorted List",Toast.LENGTH_LONG).show();
                                int parentPosition = getParentPosition(clickPosition);
                                insParentLinkType = alTreeNodes.get(parentPosition).linkTypes;
                                parentDepthPattern = null;
                                if (parentPosition != -1)
                                    parentDepthPattern = getDepthPattern(parentPosition);
                                moveThread(false);
                                break;
                            case MoveSubList:
                                if (selected.trim().equals("")) {
                                    Toast.makeText(getApplicationContext(),"Selection Required, Tap Link Icons (colored arrows)", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (isSelectedID(currentID)) {
                                    Toast.makeText(getApplicationContext(), "Cannot move to self", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                isSortedList = (boolean) testCombinedSortMode(currentID).first;
                                if (isSortedList)
                                    Toast.makeText(getApplicationContext(),"Sorted List",Toast.LENGTH_LONG).show();
                                masterPath = PathList.getPath(alTreeNodes, clickPosition);
                                expList.add(masterPath);
                                moveThread(true);
                                break;
                            case MoveBottom:
                                long lastChild = lastLinkID(insParentID);
                                if (currentID == lastChild) {  // no point in moving if it's already bottom
                                    Toast.makeText(getApplicationContext(), "Cannot move to self", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (isSelectedID(lastChild)) {
                                    Toast.makeText(getApplicationContext(), "Cannot move to self", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                currentID = lastChild; // last child of parent wanted
                                depthKey = alTreeNodes.get(clickPosition).depthID;
                                if (!selected.contains(depthKey))
                                    selected += depthKey;
                                if ((boolean) testCombinedSortMode(parentID).first)
                                    Toast.makeText(getApplicationContext(), "Sorted List", Toast.LENGTH_LONG).show();
                                parentPosition = getParentPosition(clickPosition);
                                insParentLinkType = alTreeNodes.get(parentPosition).linkTypes;
                                parentDepthPattern = null;
                                if (parentPosition != -1)
                                    parentDepthPattern = getDepthPattern(parentPosition);
                                isMoveBottom = true;
                                moveThread(false);
                                break;
                         }
                    } catch (Exception e) {
                        handleException(e);
                    }
                }
            }
            OnPopupListener onPopupSelected = new OnPopupListener();

            boolean isNightMode = sharedPrefs.getBoolean("isNightMode", false);
            calcDisplay();
            DbSQL db = openDb();
            db.findNode(alTreeNodes.get(clickPosition).link);// ID of link
            String anyTitle = db.getTitle();
            closeDb(db);
            isMoveBottom = false;
            Popup_menu popup = new Popup_menu(this, splitLabels, onPopupSelected, isNightMode, anyTitle, wideDisplay);
            popup.show();
        } catch (Exception e) {
            handleException(e);
        }
    }

    enum pasteOption {
        PasteTop,
        PasteHere,
        PasteSubList
    }

    void dialogPaste() {
        try {
            if (clickPosition == 0) {
                String masterPath = PathList.getPath(alTreeNodes, clickPosition);
                expList.add(masterPath);
                dialogPasteLink(true);
                return;
            }

            String labels = "Paste to Top,Paste Here,Paste to Sub-list";
            String[] splitLabels = labels.split(",");

            class OnPopupListener implements Popup_menu.ReadyListener {
                public void ready(int i) {
                    try {
                        pasteOption action = pasteOption.values()[i];
                        switch (action) {
                            case PasteTop:
                                clickPosition = getParentPosition(clickPosition);     //get parent item
                                depthKey = alTreeNodes.get(clickPosition).depthID;
                                insParentID = alTreeNodes.get(clickPosition).parent;
                                insLinkPos = getLinkPos(clickPosition);

                                currentID = alTreeNodes.get(clickPosition).link;
                                currentLinkType = alTreeNodes.get(clickPosition).linkTypes;
                                String masterPath = PathList.getPath(alTreeNodes, clickPosition);
                                expList.add(masterPath);
                                dialogPasteLink(true);
                                break;
                            case PasteHere:
                                dialogPasteLink(false);
                                break;
                            case PasteSubList:
                                masterPath = PathList.getPath(alTreeNodes, clickPosition);
                                expList.add(masterPath);
                                dialogPasteLink(true);
                                break;
                        }
                    } catch (Exception e) {
                        handleException(e);
                    }
                }
            }

            OnPopupListener onPopupSelected = new OnPopupListener();

            boolean isNightMode = sharedPrefs.getBoolean("isNightMode", false);
            calcDisplay();
            DbSQL db = openDb();
            db.findNode(alTreeNodes.get(clickPosition).link);
            String anyTitle = db.getTitle();
            closeDb(db);
            Popup_menu popup = new Popup_menu(this, splitLabels, onPopupSelected, isNightMode, anyTitle, wideDisplay);
            popup.show();
        } catch (Exception e) {
            handleException(e);
        }
    }

    void Clone2SubList() {
        String masterPath = PathList.getPath(alTreeNodes, clickPosition);
        expList.add(masterPath);
        pasteNoteThread(currentID,-1);
    }


    public static String arrayListLong2string(ArrayList<Long> al) throws Exception {
        String s = "";
        for (Long l : al)
            s += l + " ";
        return s;
    }

    public static boolean isStruckOut(String note) throws Exception {
        // A note counts as struck out only when it both starts and ends with '-'; a lone "-"
        // is not struck out.
        if (note.length() > 1 && note.startsWith("-"))
            if (note.endsWith("-"))
                return true;
        return false;
    }

    /**
     * Assumes isStruckOut was true, so the note has at least two characters.
     */
    public static String removeStrikeOut(String note) throws Exception {
        return note.substring(1, note.length() - 1);
    }

    public static String strikeOut(String note) {
        return "-" + note + "-";
    }

    public static String[] toStringArray(ArrayList<String> arr) throws Exception {
        String str[] = new String[arr.size()];
        for (int j = 0; j < arr.size(); j++)
            str[j] = arr.get(j);
        return str;
    }

    public static String removeHtml(String note) throws Exception {
        note = note.replaceAll("(?i)&nbsp;", " "); // <--- space
        note = note.replaceAll("(?i)<br[\\s/]*?>", " "); // newline  tags
        note = note.replaceAll("<[^\\s\\d]+?.*?>", ""); // other <> tags
        note = note.replace("<!--", " ");  // comments
        note = note.replace("-->", " ");
        return note;
    }

    public static String removeHtmlAndWhiteSpace(String note) throws Exception {
        note = removeHtml(note);
        note = note.replaceAll("\\s+", " ");
        return note;
    }

    public void onClickMyMenu(View view) {
        mainMenu();
    }

    void subtitleSymbolDialog(Context context) {
        new SettingsDialog(context, "" + subtitleSymbol, "Subtitle Symbol 0-3 chars, Default '..' ", "", false, s -> {
            if (s.length() < 4) {  // blank allowed
                subtitleSymbol = s;
            }
            drawTree();
        });
    }

    void subtitlesDialog(Context context) {
        new SettingsDialog(context, "" + maxLines, "Subtitles 0+, Default 3 ", "", true, s -> {
            try {
                maxLines = Integer.parseInt(s);
                if (maxLines < 0)
                    maxLines = 0;
            } catch (Exception e) {
                maxLines = 3;
                handleException(e);
            }
            drawTree();
        });
    }

    void treeScaleDialog(Context context) {
        float f;

        sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        f = sharedPrefs.getFloat(currentNetwork + "textSize", 1f);

        String msg = "" + (int) (f * 100);
        new SettingsDialog(context, msg, "Zoom 33 - 200, Default 100 % ", "", true, s -> {
            try {
                getTreeState();
                int x = mindmapXPosition;
                int y = mindmapYPosition;

                int newZoom = Integer.parseInt(s);
                float newTextScale = (float) newZoom / 100f;
                if (newTextScale < 0.33f)
                    newTextScale = 0.33f;
                if (newTextScale > 2.0f)
                    newTextScale = 2.0f;
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putFloat(currentNetwork + "textSize", newTextScale);
                editor.commit();

                setZoomBar();

                float xScale = newTextScale / textSizeScale;
                float yScale = xScale;
                float mod = calMod(textSizeScale, newTextScale);
                if (newTextScale > textSizeScale)
                    yScale *= mod;
                else
                    yScale /= mod;

                mindmapXPosition = (int) (xScale * x);
                mindmapYPosition = (int) (yScale * y);
                drawTreeThread();

            } catch (Exception e) {
                handleException(e);
            }
        });

    }

    void setZoomBar() {
        int lightGrey = Color.rgb(100,100,100);
        int white = Color.rgb(255,255,255);
        int black = Color.rgb(0, 0, 0);
        int darkGrey = Color.rgb(155,155,155);

        int barBack = white;
        int bText = lightGrey ;
        int bTextSel = black;


        if (isNightMode) {
            barBack = black;
            bText = darkGrey ;
            bTextSel = white;
        }

       float f = sharedPrefs.getFloat(currentNetwork + "textSize", 1f);
       int sel = getZoomBtn(f);
       for (int id : btnIDS) {
           TextView tv = (TextView) findViewById(id);
           tv.setTextColor(bText);
           if (id == sel){
               tv.setTextColor(bTextSel);
           }
       }

        LinearLayout llZoom = (LinearLayout) findViewById(R.id.llZoomBar);
        llZoom.setBackgroundColor(barBack);

        llZoom.setVisibility(View.GONE);
        if (zoomBarShowing)
                llZoom.setVisibility(View.VISIBLE);
    }

    int getZoomBtn(float f) {
        for (int i=0;i< scales.length;i++) {
            if (f <= scales[i])
                return btnIDS[i];
        }
        return R.id.btn200;

    }

    public void onClickMyZoom(View view) {
        try {
            String sScale = ((TextView)findViewById(view.getId())).getText().toString();
            sScale = sScale.replace("%","");

            getTreeState();
            int x = mindmapXPosition;
            int y = mindmapYPosition;

            float newTextScale = Float.parseFloat(sScale) / 100f;
            // TODO test if valid size

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putFloat(currentNetwork + "textSize", newTextScale);
            editor.commit();

            setZoomBar();

            float xScale = newTextScale / textSizeScale;
            float yScale = xScale;
            float mod = calMod(textSizeScale, newTextScale);
            if (newTextScale > textSizeScale)
                yScale *= mod;
            else
                yScale /= mod;

            mindmapXPosition = (int) (xScale * x);
            mindmapYPosition = (int) (yScale * y);
            drawTreeThread();
        } catch (NumberFormatException e) {
            handleException(e);
        }
    }


    void iconScaleDialog(Context context) {
        sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        float iconScale = sharedPrefs.getFloat("iconScale", 1f);

        String msg = "" + (int) (iconScale * 100);

        new SettingsDialog(context, msg, "Icon Size 50 - 200, Default 100 % ", "", true, s -> {
            try {
                int newIconSize = Integer.parseInt(s);
                if (newIconSize < 50)
                    newIconSize = 50;
                if (newIconSize > 200)
                    newIconSize = 200;
                float newIconScale = (float) newIconSize / 100f;

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putFloat("iconScale", newIconScale);
                editor.commit();
                drawTree();
            } catch (Exception e) {
                handleException(e);
            }
        });
    }

    void showMessage(String title, String sMenu) {
        try {
            class OnNullListener implements Popup_menu.ReadyListener {
                public void ready(int i) {
                }  // do nothing, message only
            }

            OnNullListener onSelected = new OnNullListener();

            String[] arrMenu = sMenu.split(",");

            boolean isNightMode = sharedPrefs.getBoolean("isNightMode", false);
            calcDisplay();
            new Popup_menu(this, arrMenu, onSelected, isNightMode, title, wideDisplay).show();
        } catch (Exception e) {
            handleException(e);
        }
    }

    void dialogEmptyClipboard(String title) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(title);

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            cbAutoEmp = new CheckBox(this);
            cbAutoEmp.setText("Auto Empty Clipboard Before Use");

            sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            // Auto-empty defaults to off when never saved, as copy, cut and delete read it.
            boolean isAutoEmpty = sharedPrefs.getBoolean("AUTO_EMP_CLP", false);
            cbAutoEmp.setChecked(isAutoEmpty);
            layout.addView(cbAutoEmp);

            alert.setView(layout);

            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    emptyClipboard(true);
                    markChanged();
                    boolean isCheck = cbAutoEmp.isChecked();
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("AUTO_EMP_CLP", isCheck);
                    editor.commit();
                }
            });
            alert.show();
        } catch (Exception e) {
            handleException(e);
        }
    }

    void dialogOrphans() {
        try {
            arrOrphans = orphanNotes.split(" ");
            String[] _menu = new String[arrOrphans.length];
            alOrphans = new ArrayList<>();
            DbSQL db = openDb();
            for (int j = 0; j < arrOrphans.length; j++) {
                db.findNode(arrOrphans[j]);
                // display title, link stats and note text
                String status = " " + getLinkStats(db.getLinkTypes());
                _menu[j] = db.getTitle() + status;

                String fld = db.getNote().trim();
                if (fld.length() > 0)
                    _menu[j] += "_sprtr_" + removeHtmlAndWhiteSpace(fld);

                long n = Long.parseLong(arrOrphans[j]);
                alOrphans.add(n);
            }
            closeDb(db);

            boolean isNightMode = sharedPrefs.getBoolean("isNightMode", false);
            calcDisplay();

            class Recover implements Runnable {
                public void run() {

                    showOrphanLinks = true;
                    setClipboard(orphanNotes + " ");
                    markChanged();
                    Toast.makeText(getApplicationContext(),"Orphans sent to Clipboard",Toast.LENGTH_SHORT).show();
                }
            }

            class Purge implements Runnable {
                public void run() {
                    dialogOK("Purge", "Permananly delete current orphan notes from this project?", new Runnable() {
                        public void run() {
                            markChanged();
                            orphanPurgeThread();
                        }
                    });
                }
            }

            OrphanDialog nm = new OrphanDialog(this, _menu, isNightMode, "Orphans", wideDisplay, new Recover(), new Purge());
            nm.show();
        } catch (Exception e) {
            handleException(e);
        }
    }

    void purgeOrphans() {
        try {
            DbSQL db = openDb();
            long id;
            for (String orphan : arrOrphans) {
                id = Long.parseLong(orphan);
                db.delete(id);
                removeFromBookmarks(orphan);
                removeFromCategories(orphan);
                setSortMode(id,SORT_AUTO);
            }
            closeDb(db);
        } catch (Exception e) {
            handleException(e);
        }
    }

    public void onClickMyIcon(View view) {
        finish();
    }

    public void doBookmark(){
        dialogBookmark();
    }

  class BookmarkPopupListener implements Popup_menu.ReadyListener {
      @Override
    public void ready(int selected) {
      try {
        setRoot(alBookmarks.get(selected));
        createTree();
      } catch (Exception e) { handleException(e); }
    }
  }

  public void doFind() {
    try {
      alNodeID = null;
      LayoutInflater inflater = getLayoutInflater();
      calcDisplay();
      if (searchDialog == null) {
        class MySearchAction implements SearchDialog.SearchAction {
          @Override
          public void listAction(long nodeID) {
            try {
              displayFoundNote(nodeID);
            } catch (Exception e) { handleException(e); }
          }

          @Override
          public void buttonAction(ArrayList<Long> alWork) {
            try {
              showOrphanLinks = false;
              newClip = true;
              setIsPasted(false);
              markChanged();
              String strLinks = arrayListLong2string(alWork);
              setClipboard(strLinks);
              reportClipItems();
            } catch (Exception e) { handleException(e); }
          }
        }
        MySearchAction searchAction = new MySearchAction();
        searchDialog = new SearchDialog(this, currentNetwork, inflater, titleSize, searchAction, sharedPrefs, false);
      }
      searchDialog.setDisplay(isNightMode, wideDisplay);
      searchDialog.run();
    } catch (Exception e) { handleException(e); }
  }

  void doHoist() {
    try {
      rootID = alTreeNodes.get(clickPosition).link;
      doHoist(rootID);
    } catch (Exception e) { handleException(e); }
  }

  void doHoist(long id) {
    try {
      rootID = id;
      setRoot(rootID);
      selected = "";
      listPosition = 0;
      positionOffset = 0;
      expList.clear();
      createTree();
    } catch (Exception e) { handleException(e); }
  }

  int getParentPosition(int position) {
    if (position == 0) { return -1; }
    int inset = alTreeNodes.get(position).inset;
    while (position > 0) {
      position--;
      if (alTreeNodes.get(position).inset < inset) { break; }
    }
    return position;
  }

  public void onClickMyLink(View v, TreeNode treeNode, ImageView icon) {
    try {
      int viewID = (treeViewMode == TreeViewMode.OUTLINE.ordinal()) ? lvTree.getPositionForView((View)v.getParent()) : v.getId();
      toggleSelected(alTreeNodes.get(viewID).depthID);
      getTreeState();
      setLinkIcon(treeNode, icon);
    } catch (Exception e) { handleException(e); }
  }

  public void onClickMyExpandIcon(View v) {
    try {
      int position = (treeViewMode == TreeViewMode.OUTLINE.ordinal()) ? lvTree.getPositionForView((View)v.getParent()) : v.getId();
      TreeNode treeNode = alTreeNodes.get(position);
      String curPath = PathList.getPath(alTreeNodes, position);
      if (expList.contains(curPath)) {
        // collapse node:
        int inset = treeNode.inset;
        while (true) {
          int next = position + 1;
          if (next < alTreeNodes.size()) {
            if (alTreeNodes.get(next).inset <= inset) { break; }
            alTreeNodes.remove(next);
          }
          else { break; }
        }
        expList.remove(curPath);
      } else {
        // expand node:
        expList.add(curPath);
        curPath = treeNode.depthID.replace("a", "").replace("c", "");
        insertIndex = position + 1;
        initStack(position);
        insertLinks(treeNode.link, null, treeNode.inset, treeNode.parent, curPath);
        alTreeNodes.remove(position + 1);
      }
      getTreeState();
      drawTreeThread();
    } catch (Exception e) { handleException(e); }
  }

  class ExpandBranchThread implements Runnable {
    ExpandBranchThread() { new Thread(this).start(); }

    @Override
    public void run() {
      try {
        expandBranch();
        displaying = true;
        initTreeView();
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              drawTree();
              expandBranchHandler.sendEmptyMessage(0);
            } catch (Exception e) { handleException(e); }
          }
        });
      } catch (Exception e) { handleException(e); }
    }
  }

  void expandBranchThread(boolean isExpanding) {
    try {
      this.isExpanding = isExpanding;
      progDialog = new ProgressDialog(this);
      progDialog.setMessage("Working...");
      progDialog.show();
      new ExpandBranchThread();
    } catch (Exception e) { handleException(e); }
  }

  void expandBranch() {
    try {
      stack = new Stack<>();
      String curPath = PathList.getPath(alTreeNodes, clickPosition);
      expandNode(alTreeNodes.get(clickPosition).link, curPath);
    } catch (Exception e) { handleException(e); }
  }

  void expandNode(long linkTo, String curPath) {
    DbSQL dbIn = openDb();
    try {
      if (stack.contains(linkTo)) { closeDb(dbIn); return; }
      stack.push(linkTo);
      dbIn.findNode(linkTo);
      String[] cLinks = dbIn.getLinks();
      String[] linkAtt = dbIn.getLinkTypes();
      closeDb(dbIn);
      dbIn = null;
      if (isExpanding) {
        if (!expList.contains(curPath)) {
            expList.add(curPath);
        }
      } else { expList.remove(curPath); }

      boolean hasFolders = false;
      for (int i = 0; i < cLinks.length; i++) {
        if (linkAtt[i].equals("3")) {
          hasFolders = true;
          long linkTo2 = Long.parseLong(cLinks[i]);
          String curPath2 = curPath + "," + linkTo2;
          expandNode(linkTo2, curPath2);
        }
      }
      if (!hasFolders) { expList.remove(curPath); }
      stack.pop();
    } catch (Exception e) { closeDb(dbIn); handleException(e); }
  }

  void initStack(int position) {
    stack = new Stack<>();
    int idx = position;
    while (idx > 0) {
      idx = getTreeNodeParentPosition(idx);
      stack.push(alTreeNodes.get(idx).link);
    }
  }

  int getTreeNodeParentPosition(int position) {
    int inset = alTreeNodes.get(position).inset;
    while (position > 0) {
      position--;
      if (alTreeNodes.get(position).inset < inset) { break; }
    }
    return position;
  }

  // ============================ Move Links ============================

  public void onClickMyPasteLink(View v) {
    try {
      if (curLinkType.equals("3")) {
        v.setBackgroundResource(R.drawable.ic_right_arrow);
        curLinkType = "2";
        tvPasteLabel.setText("Friend");
      } else if (curLinkType.equals("2")) {
        v.setBackgroundResource(R.drawable.ic_up_arrow);
        curLinkType = "1";
        tvPasteLabel.setText("Parent");
      } else if (curLinkType.equals("1")) {
        v.setBackgroundResource(R.drawable.ic_down_arrow);
        curLinkType = "3";
        tvPasteLabel.setText("Child");
      }
    } catch (Exception e) { handleException(e); }
  }

  public void onClickMyPasteSelect(View v) {
    try {
      for (CheckBox cb : alCheckBox) { cb.setChecked(! cb.isChecked()); }
    } catch (Exception e) { handleException(e); }
  }

  void moveThread(boolean linkToNode) {
    try {
      progDialog = new ProgressDialog(this);
      progDialog.setTitle("Move Links");
      progDialog.setMessage("Please wait...");
      progDialog.show();
      new MyMoveThread(linkToNode);
    } catch (Exception e) { handleException(e); }
  }

  void doCut(ArrayList<Long> alToLink, ArrayList<String> alLinkType) {
    try {
      DbSQL dbIn = openDb();
      long unlinkFrom;
      for (int i = alTreeNodes.size()-1; i > 0; i--) {
        TreeNode treeNode = alTreeNodes.get(i);
        if (selected.contains(treeNode.depthID)) {
          if (treeNode.link != 1) {
            alToLink.add(treeNode.link);
            alLinkType.add(treeNode.linkTypes);

            int linkPos = getLinkPos(i);
            String curPath = PathList.getPath(alTreeNodes, i);
            expList.remove(curPath);
            unlinkFrom = treeNode.parent;
            int rc = dbIn.unlink(unlinkFrom, linkPos);
            if (rc != 0) { throw new Exception("Unlink Error: " + rc); }
          }
        }
      }
      closeDb(dbIn);
    } catch (Exception e) { handleException(e); }
  }

  void doPaste(boolean linkToNode, ArrayList<Long> alToLink, ArrayList<String> alLinkType) {
    try {
      long parentID = linkToNode ? currentID : insParentID;
      String compLinkType, linkType;
      DbSQL dbIn = openDb();
      int idx = 0;
      Iterator<Long> iterator = alToLink.iterator();
      while (iterator.hasNext()) {
        long nodeID = iterator.next();
        linkType = alLinkType.get(idx);
        compLinkType = EditActivity.getLinkTypeCompliment(linkType);
        if (nodeID != parentID) {
          if (linkToNode) { dbIn.linkNodes(nodeID, parentID, compLinkType, linkType); }
          else {
            dbIn.insertNodes(nodeID, parentID, insLinkPos, compLinkType, linkType);
          }
          sort(nodeID, testCombinedSortMode(nodeID));
        }
        idx++;
      }
      closeDb(dbIn);
      sort(parentID, testCombinedSortMode(parentID));
    } catch (Exception e) { handleException(e); }
  }

  // ============================ Move Links ============================


  private long lastLinkID(long postID) {
    long result = 0;
    try {
      DbSQL dbIn = openDb();
      dbIn.findNode(postID);
      String[] aLinks = dbIn.getLinks();
      closeDb(dbIn);
      result = Long.parseLong(aLinks[aLinks.length-1]);
    } catch (Exception e) { handleException(e); }
    return result;
  }

  private void recalcLinkPos() {
    try {
      DbSQL dbIn = openDb();
      dbIn.findNode(insParentID);
      String[] aLinks = dbIn.getLinks();
      String[] aLinkTypes = dbIn.getLinkTypes();
      closeDb(dbIn);
      String sPostID = currentID + "";
      for (int i = 0; i < aLinks.length; i++) {
        if (sPostID.equals(aLinks[i])
        && currentLinkType.equals(aLinkTypes[i])) {
          insLinkPos = i;
        }
      }
    } catch (Exception e) { handleException(e); }
  }

  // ======================= Sort Children ================================

  String newDepthID(String parentDepthID, long link, String linkType) {
    try {
      for (TreeNode treeNode : alTreeNodes) {
        if (treeNode.depthID.matches(parentDepthID)) {

          if (link == treeNode.link) {

            if (treeNode.linkTypes == null) {
              if (linkType == null) {
                return treeNode.depthID;
              }
            } else {
              if (treeNode.linkTypes.equals(linkType)) {
                return treeNode.depthID;
              }
            }
          }
        }
      }
    } catch (Exception e) { handleException(e); }
    return null;
  }

  // ======================= Child Sort ===============================================

  void dialogSort() {
    try {
      String modes = "Local Sort OFF,LocalSort [ AUTO ],Local Sort ON";
      int sortMode = getSortMode(currentID);

      switch (sortMode) {
        case SORT_OFF:
          modes = "Local Sort [ OFF ],Local Sort AUTO,Local Sort ON";
          break;
        case SORT_ON:
          modes = "Local Sort OFF,Local Sort AUTO,LocalSort [ ON ]";
          break;
      }
      class OnSortPopupListener implements Popup_menu.ReadyListener {
          @Override
        public void ready(int selected) {
          try {
            String itemChecked = "AUTO";
            switch (selected) {
              case 0:
                itemChecked = "OFF";
                setSortMode(currentID, SORT_OFF);
                break;
              case 1:
                setSortMode(currentID, SORT_AUTO);
                break;
              case 2:
                itemChecked = "ON";
                setSortMode(currentID, SORT_ON);
                break;
            }
            DbSQL dbIn = openDb();
            dbIn.findNode(alTreeNodes.get(clickPosition).link);
            String title = dbIn.getTitle();
            closeDb(dbIn);
            String toastMessage = title + " = Local Sort [ " + itemChecked + " ]";
            if (itemChecked == "ON") {
              dialogSortDir(itemChecked);
            } else {
              Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
              Pair combinedSortModes = testCombinedSortMode(currentID);
              sort(currentID, combinedSortModes);
              createTree();
            }
          } catch (Exception e) { handleException(e); }
        }
      }
      OnSortPopupListener listener = new OnSortPopupListener();
      boolean isNightMode = sharedPrefs.getBoolean("isNightMode", false);
      calcDisplay();
      DbSQL dbIn = openDb();
      dbIn.findNode(alTreeNodes.get(clickPosition).link);
      String nodeTitle = dbIn.getTitle();
      closeDb(dbIn);
      new Popup_menu(this, modes.split(","), listener,
        isNightMode, nodeTitle, wideDisplay).show();
    } catch (Exception e) { handleException(e); }
  }

  // ======================= Child Sort Direction ===============================================

  void dialogSortDir(String status) {
    try {
      String modes = "Sort Ascending,Sort Descending";
      class OnSortPopupListener implements Popup_menu.ReadyListener {
          @Override
        public void ready(int selected) {
          String toastMessage = "";
          try {
            String itemChecked = "";
            switch (selected) {
              case 0:
                setSortDir(currentID, SORT_ASCENDING);
                itemChecked = "Ascending";
                break;
              case 1:
                setSortDir(currentID, SORT_DESCENDING);
                itemChecked = "Descending";
                break;
            }
            DbSQL dbIn = openDb();
            dbIn.findNode(alTreeNodes.get(clickPosition).link);
            String title = dbIn.getTitle();
            closeDb(dbIn);
            String localSort = (status == "ON") ? itemChecked : "";
            toastMessage = title + " = Local Sort [ " + status + " ] " + localSort;
            Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
            Pair combinedSortModes = testCombinedSortMode(currentID);
            sort(currentID, combinedSortModes);
            createTree();
          } catch (Exception e) { handleException(e); }
        }
      }
      OnSortPopupListener listener = new OnSortPopupListener();
      boolean isNightMode = sharedPrefs.getBoolean("isNightMode", false);
      calcDisplay();
      DbSQL dbIn = openDb();
      dbIn.findNode(alTreeNodes.get(clickPosition).link);
      String nodeTitle = dbIn.getTitle();
      closeDb(dbIn);
      new Popup_menu(this, modes.split(","), listener,
        isNightMode, nodeTitle, wideDisplay).show();
    } catch (Exception e) { handleException(e); }
  }

  // =============== << Child Sort Direction ================================

  public void dialogOK(String panelTitle, String strMessage, final Runnable method) {
    try {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setMessage(strMessage)
        .setCancelable(true)
        .setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {}
          })
        .setNegativeButton("Cancel",
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {}
          } )
        .setPositiveButton("OK",
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) { if (method != null) { method.run(); } }
          })
        .setTitle(panelTitle);
      alert.create().show();
    } catch (Exception e) { handleException(e); }
  }

  enum styleOption { Main, Day, Night }

  void dialogStyleSheets() {
    try {
      insParentID = -1;
      String items = "Main Day Night";
      String[] segments = items.split(" ");
      boolean isNightMode = sharedPrefs.getBoolean("isNightMode", false);
      calcDisplay();

      class OnReadyListener implements Popup_menu.ReadyListener {
          @Override
        public void ready(int selected) {
          Intent intent;
          try {
            styleOption option = styleOption.values()[selected];
            switch (option) {
              case Main:
                currentID = -2;
                intent = new Intent(getBaseContext(), DisplayActivity.class);
                startActivity(intent);
                break;
              case Day:
                currentID = -3;
                intent = new Intent(getBaseContext(), DisplayActivity.class);
                startActivity(intent);
                break;
              case Night:
                currentID = -4;
                intent = new Intent(getBaseContext(), DisplayActivity.class);
                startActivity(intent);
                break;
            }
          } catch (Exception e) { handleException(e); }
        }
      }
      OnReadyListener listener = new OnReadyListener();
      new Popup_menu(this, segments, listener,
        isNightMode, "Stylesheets", wideDisplay).show();
    } catch (Exception e) { handleException(e); }
  }

  String paddedBookmarks(String links) {
    String out = " 1 ";  // home
    links = links.trim();
    if (links.length() != 0) {
      out = " " + links + " ";
      if (! out.contains(" 1 ")) {
        out = " 1" + out;
      }
    }
    return out;
  }

  void saveRootID(long nodeID) {
    try {
      long liHome = getOrCreateBookmarksNodeId();
      DbSQL db = openDb();
      db.findNode(liHome);
      String links = db.getLinksStr();
      links = paddedBookmarks(links);
      currentNodePath = db.getNote();
      validateCurrentNodePath(false);
      db.updateNode(liHome, "notelynx_bookmarks", currentNodePath, links, nodeID+"");
      closeDb(db);
    } catch (Exception e) { handleException(e); }
  }

  long loadRootID() {
    long treeRoot = 1;
    try {
      long liHome = getOrCreateBookmarksNodeId();
      DbSQL db = openDb();
      db.findNode(liHome);
      db.getTitle();
      String treeRootStr = db.getLinkTypesStr().trim();
      if (treeRootStr.length() > 0) {
        treeRoot = Long.parseLong(treeRootStr);
      } else {
        sharedPrefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        treeRoot = sharedPrefs.getLong(currentNetwork+"treeRoot", 1);
      }
      closeDb(db);
    } catch (Exception e) { handleException(e); }
    return treeRoot;
  }

  void dialogBookmark() {
    try {
      long liHome = getOrCreateBookmarksNodeId();
      DbSQL dbIn = openDb();
      dbIn.findNode(liHome);
      String bms = paddedBookmarks(dbIn.getLinksStr());
      String bmsSorted = sortStrLinks(bms, " ").trim();
      String[] aLinks = bmsSorted.split(" ");
      String[] aTitles = new String[aLinks.length];
      alBookmarks = new ArrayList<>();
      for (int i = 0; i < aLinks.length; i++) {
        dbIn.findNode(aLinks[i]);
        aTitles[i] = dbIn.getTitle();
        if (aLinks[i].equals("1")) { aTitles[i] += " (Home)"; }
        String noteStr = dbIn.getNote().trim();
        if (noteStr.length() > 0) {
          aTitles[i] += "_sprtr_" + removeHtmlAndWhiteSpace(noteStr);
        }
        long link = Long.parseLong(aLinks[i]);
        alBookmarks.add(link);
      }
      closeDb(dbIn);
      BookmarkPopupListener popupListener = new BookmarkPopupListener();
      boolean isNightMode = sharedPrefs.getBoolean("isNightMode", false);
      calcDisplay();
      new Popup_menu(this, aTitles, popupListener, isNightMode, "Bookmarks", wideDisplay).show();
    } catch (Exception e) { handleException(e); }
  }

  void removeFromBookmarks(String nodeID) {
    try {
      DbSQL dbIn = openDb();
      long liHome = getOrCreateBookmarksNodeId();
      dbIn.findNode(liHome);
      String bms = paddedBookmarks(dbIn.getLinksStr());
      String strFind = " " + nodeID + " ";
      currentNodePath = dbIn.getNote();
      validateCurrentNodePath(false);
      if (bms.contains(strFind)) {
        String strReplace = " ";
        String result = bms.replace(strFind, strReplace);
        // The root saved in the link types is written back unchanged.
        dbIn.updateNode(liHome, "notelynx_bookmarks", currentNodePath, result, dbIn.getLinkTypesStr());
      }
      closeDb(dbIn);
    } catch (Exception e) { handleException(e); }
  }

	   class CategoriesPopupListener implements Popup_menu.ReadyListener 
	   {	
			 public  void ready(int nSelection) 
			 {
			   selectCategoryItem(nSelection);	 
			 }
	   }
	   
	   void removeFromCategories(String catID)
	   {
		   try
		   {
		    DbSQL myDb = openDb(); 
			long catNodeID = getOrCreateCategoryNodeId();
			myDb.findNode(catNodeID);
			String catLinks = getCategories();
			String tmp = " " + catID + " ";
			if (catLinks.contains(tmp))
			{
				catLinks = catLinks.replace(tmp, " ");
				myDb.updateNode(catNodeID, "notelynx_categories", "", catLinks, "");
			}
			closeDb(myDb);
		   } catch (Exception e) { handleException(e); }		   
	   }
	   
	   
	   void mySetChangeListener(CheckBox myCheckBox, final boolean newState) 
	   {
		   try
		   {
			   	myCheckBox.setOnCheckedChangeListener
				(
				  new CompoundButton.OnCheckedChangeListener() 
				   {
			        	
			            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			            {
			            	try
			            	{
			            		Toast.makeText(getApplicationContext(), "NoteLynX Pro Feature",
			            				   Toast.LENGTH_SHORT).show();
				            	buttonView.setChecked(newState);
			            	} catch (Exception e) { handleException(e); }
		            	}
		            }
		        );
		   } catch (Exception e) { handleException(e); }
		  
	   }
	   
	   void dialogCopyClone(final long parentID)
	   {
		   try
		   {
			    String title;
				AlertDialog.Builder copyCloneDialog = new AlertDialog.Builder(this);
				DbSQL myDb = openDb();
				myDb.findNode(currentID);
		        title= myDb.getTitle();  
		        closeDb(myDb);
		        copyCloneDialog.setTitle("Clone: " + title);
		        
			    LinearLayout llExpDialog = new LinearLayout(this);
			    llExpDialog.setOrientation(LinearLayout.VERTICAL);

			    cbFollowParentLinks = new CheckBox(this);
			    cbFollowParentLinks.setText("Follow Parent Links");
	
			    cbFollowFriendLinks  = new CheckBox(this);
			    cbFollowFriendLinks.setText("Follow Friend Links");
			    
			    cbFollowChildLinks = new CheckBox(this);
			    cbFollowChildLinks.setText("Follow Child Links");

			    LinearLayout checkBoxView = new LinearLayout(this);
			    checkBoxView.setOrientation(LinearLayout.VERTICAL);
			    checkBoxView.addView(cbFollowParentLinks);
			    checkBoxView.addView(cbFollowFriendLinks);
			    checkBoxView.addView(cbFollowChildLinks);
			    checkBoxView.setPadding(100, 20, 20, 20);
			    llExpDialog.addView(checkBoxView);
		        copyCloneDialog.setView(llExpDialog);
		        copyCloneDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener( )
				   		    {
								public void onClick(DialogInterface dialog, int whichButton) 
						    	{
						    	  copyNote(cbFollowChildLinks.isChecked(), cbFollowFriendLinks.isChecked(), 
						    			                         cbFollowParentLinks.isChecked(), parentID);
							    }
				            });
				 copyCloneDialog.show(); 							
		   } catch (Exception e) { handleException(e); }
	   }
	   
	   String getCheckBoxSettings() 
	   {
		   String strStates = "";
		   try
		   {
			  for (CheckBox checkBox : alCheckBox) 
			  {
			    strStates +=  (checkBox.isChecked()) ? "1 " : "0 "; 
			  }   
			  
		   } catch (Exception e) { handleException(e); }
		  return strStates.trim();
	   }
	   
	   
		void dialogPasteLink(final boolean newLink)
		{
			try
			 {
				 
		        long clipID = getOrCreateClipboardNodeId();
		        DbSQL myDb = openDb();
		        myDb.findNode(clipID);
		        String clip = myDb.getLinksStr();
		        if (clip.length() == 0)
		        {
		        	Toast.makeText(getApplicationContext(), "Nothing to paste",
			            				   Toast.LENGTH_SHORT).show();
		            closeDb(myDb);
		            return;
		        }
		        
				 pasteLinkDialog = new AlertDialog.Builder(this);
				 
			
				 myDb.findNode(currentID);
		         String title = myDb.getTitle();
				 pasteLinkDialog.setTitle(title);
				 
				 LinearLayout linearLayout = (LinearLayout)getLayoutInflater().
    					       inflate(R.layout.paste_link_dialog, null);			
				 
				 LinearLayout llPasteDialog = (LinearLayout)linearLayout.
      					 findViewById(R.id.llPasteDialog);
				 
	                 llPasteDialog.setBackgroundColor(Color.WHITE);
				
				 LinearLayout pasteLinear = (LinearLayout)linearLayout.
						 findViewById(R.id.pasteLinearLayout);
				 
                 ImageButton ibLink = (ImageButton)linearLayout.
 						 findViewById(R.id.ibLink);
                 
                 ViewGroup.LayoutParams params = ibLink.getLayoutParams();
                 params.width = linkIconSize;
                 params.height = linkIconSize;
                 ibLink.setLayoutParams(params);
                 
                 tvPasteLabel = (TextView)linearLayout.
  						 findViewById(R.id.tvPasteLabel);
                 
                 tvPasteLabel.setTextColor(Color.BLACK);

                 if (curLinkType == null) curLinkType = "3"; //Default to Child link

                 if (curLinkType.equals("3"))
                 {
                	 ibLink.setBackgroundResource(R.drawable.ic_down_arrow);
                     tvPasteLabel.setText("Child");
                 }
                 else
                 
                 if (curLinkType.equals("2")) 
                 {
                 	ibLink.setBackgroundResource(R.drawable.ic_right_arrow);
                	 tvPasteLabel.setText("Friend");
                 }
                 else
                 if (curLinkType.equals("1")) 
                 {
                 	ibLink.setBackgroundResource(R.drawable.ic_up_arrow);
                	 tvPasteLabel.setText("Parent");
                 }
                 
  		         saFullClip = clip.trim().split(" ");
  		         
  		        if ((strClipSettings == null) || (strClipSettings.length() == 0)) newClip = true;
  		        if (newClip) strClipSettings = "";
  		        String[] clipSettings = strClipSettings.split(" ");
 
                 alCheckBox = new ArrayList<CheckBox>();
			     for( int i = 0; i < saFullClip.length; i++)
			     {
			    	  myDb.findNode(saFullClip[i]);
			          title =  myDb.getTitle();
			          if (showOrphanLinks)
 			          { 
			            String sLinkStats = getLinkStats(myDb.getLinkTypes());
			            title += " " + sLinkStats;
			          }
			          
					  boolean isChecked = true;
			          if (!newClip && (clipSettings.length > i))
			          {
			            isChecked = clipSettings[i].equals("1");
			          }
			          
					  LinearLayout llPaste = (LinearLayout) getLayoutInflater().inflate(R.layout.paste_row, null);

				      CheckBox checkBox = (CheckBox)llPaste.findViewById(R.id.checkBox1);
				      checkBox.setText(title);
				      checkBox.setChecked(isChecked);
				      checkBox.setTextColor(Color.BLACK);
				      checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				    		  titleSize);
 
			          TextView tvBody =  (TextView)llPaste.findViewById(R.id.tvBody); 
			          tvBody.setMaxLines(MainActivity.maxLinesList);
			          tvBody.setText("");
			          String note = myDb.getNote();
			          note = removeHtmlAndWhiteSpace(note.trim());
			          int maxLen = MainActivity.maxLinesList * 200;
			          int noteLen = note.length();
			     	  if ((MainActivity.maxLinesList > 0) && (noteLen > 0))
				      {
				     	 if (noteLen > maxLen)
				     	 {
				     	    note = note.substring(0,maxLen);
				     	 }
				     	 tvBody.setText(note);
				         tvBody.setTextColor(Color.rgb(80, 80, 80));
				         tvBody.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				        		  titleSize * .75f);
				      }
			     	
					  alCheckBox.add(checkBox);
					  pasteLinear.addView(llPaste);
		          }
		         closeDb(myDb);			         
		             newClip = false;
		         
		         pasteLinkDialog.setView(linearLayout);
		         
		         pasteLinkDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
					   {
			    		public void onClick(DialogInterface dialog, int whichButton) 
				    	{
			    			try
			    			{
			    		      String linkType = EditActivity.getLinkTypeCompliment(curLinkType);
			    		      if (linkType.equals(" "))
			    		      {
			    		    	  throw new Exception("Invalid Link Type: " + curLinkType);
			    		      }
			    		      strClipSettings = getCheckBoxSettings();  
			    			  pasteThread(linkType, newLink);
			    			  // A pasted clip is emptied by the next copy, cut or delete.
			    			  setIsPasted(true);
			    			} catch (Exception e) { handleException(e); }
			    		  }
			           });
		        pasteLinkDialog.show();
				
			 } catch (Exception e) { handleException(e); }	
		}
		
		
		void dialogQuickList(String s, boolean isList)
		{
			 try
			 {				 
				 quickListDialog = new AlertDialog.Builder(this);
				 
				 LinearLayout linearLayout = (LinearLayout)getLayoutInflater().
    					       inflate(R.layout.quick_list_dialog, null);			
				
				
				 
                 final EditText etList;
                 etList = (EditText) linearLayout.findViewById(R.id.etList);
                 
                 etList.setTextColor(Color.BLACK);
                 int noteBkColor = Color.rgb(225, 225, 225);
                 etList.setBackgroundColor(noteBkColor);
                 etList.setText(s);
                 etList.requestFocus();

                 final CheckBox cbSubList = (CheckBox) linearLayout.
                			findViewById(R.id.cbSubList);
                 
                 if (clickPosition == 0)
                 {
                	 cbSubList.setChecked(true);
                	 cbSubList.setEnabled(false);
                 }
                 else
                 if (isGptList)
                 {
                	 cbSubList.setChecked(true);
                	 cbSubList.setEnabled(true);
                 }
                 cbSubList.setTextColor(Color.BLACK);
                 LinearLayout ll = (LinearLayout)linearLayout.
  						 findViewById(R.id.llListDialog);
                 ll.setBackgroundColor(Color.WHITE);
                 
                 ImageButton ibLink = (ImageButton)linearLayout.
  						 findViewById(R.id.ibLink);
                 
                 ViewGroup.LayoutParams params = ibLink.getLayoutParams();
                 params.width = linkIconSize;
                 params.height = linkIconSize;
                 ibLink.setLayoutParams(params);
                 
                 tvPasteLabel = (TextView)linearLayout.
   						         findViewById(R.id.tvPasteLabel);
                 
                 tvPasteLabel.setTextColor(Color.BLACK);

                 if (curLinkType == null) curLinkType = "3"; //Default to Child link
                 if (curLinkType.equals("3")) 
                 {
                	 ibLink.setBackgroundResource(R.drawable.ic_down_arrow);
                     tvPasteLabel.setText("Child");
                 }
                 else
                 
                 if (curLinkType.equals("2")) 
                 {
                	 ibLink.setBackgroundResource(R.drawable.ic_right_arrow);
                	 tvPasteLabel.setText("Friend");
                 }
                 else
                 if (curLinkType.equals("1")) 
                 {
                 	 ibLink.setBackgroundResource(R.drawable.ic_up_arrow);
                	 tvPasteLabel.setText("Parent");
                 }
                 
                 quickListDialog.setView(linearLayout);
                 
                 
                 quickListDialog.setPositiveButton("Ok", 
                 	    new DialogInterface.OnClickListener() 
	  				   {
		    			public void onClick(DialogInterface dialog, int whichButton) 
			    	    {
		    				try
		    			    {
		    					String sList = etList.getText().toString();
		    				    String[] saList = sList.split("\n");

					            if (cbSubList.isChecked())
						        {
					        	  String path = PathList.getPath(alTreeNodes, clickPosition);
					        	  expList.add(path);
					        	  parentID = currentID;
					        	  linkPos = -1;
 						        }
					            int incr = 0;
					            
					            if (isList)
					              incr = insertList(parentID, linkPos, curLinkType, saList);
				                else
				                {
				                	String[] split = sList.split("\\r?\\n", 2);
				                	gptPrompt = split[0];
				                   gptGeneratedText = (split.length > 1) ? split[1] : "";
				                   incr = insertGptNote(parentID, linkPos, curLinkType);
				                }
						        initTreeView();
						        currentNodePath = PathList.getPath(alTreeNodes,
						        		  clickPosition + incr);
						        saveCurrentNodePath();
							    sort(parentID, testCombinedSortMode(parentID));
						        createTree();
			    		    } catch (Exception e) { handleException(e); }
               			    }
			            });
                       quickListDialog.setNegativeButton("Cancel", 
  	   				      new DialogInterface.OnClickListener() 
  	   				      {
  			    			public void onClick(DialogInterface dialog, int whichButton) 
  				    	    {
  			    			}
  			              });
                 quickListDialog.show();
				 
			 } catch (Exception e) { handleException(e); }		
		}
		
		
		int insertList(long pID, int pos, String type, String[] saList)
		{
		   int ctr = 0;
    	   int nPos = pos;
    	   String complementType = EditActivity.getLinkTypeCompliment(type);
    	   String note = "";
    	   String title = null;
    	   doQuickListPath = true;
		   for (String line : saList) 
		   {
		    	line = line.trim();
		    	if (line.length() == 0) 
		    	{ 
		    		if (title != null)
		    		{
		    		  insertListNote(pID, nPos + ctr, type, complementType, title, note);
		    		  ctr++; 
		    	    }
		    	    else
		    		if (note.length() > 0) 
		    		{
		   			   //if note has no title make one
		   			   //use 3 words limit
		   			   title = makeTitle(note);
		    		  insertListNote(pID, nPos + ctr, type, complementType, title, note);
		    		  ctr++;
		    		}
		    		//reset
		    		note = "";
		    		title = null;
		    		continue;
		    	} 
		     
		    	//for no blank line <br are auto sub added
		   		if (line.endsWith(".") 
		    	|| line.length() > 120
		    	|| isSpeech(line.charAt(0)) 
		    	|| isSpeech(line.charAt(line.length()-1)))
		        { 
		   			//connect and loop as a note - no title
		   			note += ((note.length() == 0)) ? line : "<br>" + line;
		   			continue;
		        }
		    	
		    	//save any prevoius steno
		   		if (note.length() > 0) 
	    		{
		   			//if note has no title make one
		   			if (title == null)
		   			{
		   				//use 3 words limit
		   			    title = makeTitle(note);
		   			}
		    		insertListNote(pID, nPos + ctr, type, complementType, title, note);
		   			ctr++;
		   			title = line;
		   			note = "";	
		   			continue;
		   		}
		    	
		   		//if prevoius title, it has no note
		   		if (title != null) 
	    		{
		    		insertListNote(pID, nPos + ctr, type, complementType, title, note);
		    		ctr++;
		   		}
		   		note = "";
		   		title = line;
		   }

		   if (title != null) 
		   {
			   insertListNote(pID, nPos + ctr, type, complementType, title, note);
			   ctr++;
		   }
		   else
		   if (note.length() > 0) 
		   {
	   			//if note has no title make one
	   			//use 3 words limit
	   			title = makeTitle(note);
	   			insertListNote(pID, nPos + ctr, type, complementType, title, note);
	   			ctr++;
		   }	
		   return ctr;
		}
		
		
		int insertGptNote(long pID, int pos, String linkType)
		{
		   int nPos = pos;
    	   String complementType = EditActivity.getLinkTypeCompliment(linkType);	   
    	   String title;
    	   doQuickListPath = true;
    	    	   
    	    String note = gptGeneratedText.replaceAll("\n", "<br>");
    	    title = gptPrompt;
    	    insertListNote(pID, nPos, linkType, complementType, title, note);
		   return 1;
		}
		
	
	
	    String makeTitle(String note)
	    {
	    	String t = "";
	    	String[] nsa = note.split(" ");
	    	for (int i = 0; ((i< nsa.length) && (i < 3)); i++)
	    	{
	    		t += nsa[i] + " ";
	    	}
	    	return t.trim();
	    }
		
		void insertListNote(long pID, int pos, String type, String complementType,  
				             String title, String note)
		{
			try
			{
			   long linkID;
			   DbSQL myDb = openDb();
			   linkID = myDb.createNode(title, note, "", "");
			   if (pos ==  -1)
			       myDb.linkNodes(linkID, pID, complementType, type);
			   else
			       myDb.insertNodes(linkID, pID, pos, complementType, type);
			   closeDb(myDb);
			   if (doQuickListPath)
			   {
				 doQuickListPath = false;
				 String path = PathList.getPath(alTreeNodes, clickPosition);
				 currentNodePath = path;
				 currentNodePath = (pos ==  -1) ?
					 PathList.pathSubNote(path, linkID) 
					 :
				  PathList.pathInsertNote(path, linkID);
			   }
			 } catch (Exception e) { handleException(e); }
		}
		
		
		void dialogCategories(String sList)
		{
			try
			{
				if (sList.length() == 0)
				{
					Toast.makeText(getApplicationContext(), "No Categories Set",
	      				   Toast.LENGTH_SHORT).show();
					return;  
				}	

				saCategories = sList.split(" ");
				String[] listItems = new String[saCategories.length];
				DbSQL myDb = openDb();
				if (saCategories.length == 1)
				{
					closeDb(myDb);
					selectCategoryItem(0);
					return;
				}
				for (int i = 0; (i< saCategories.length); i++)
				{
					myDb.findNode(saCategories[i]);
					listItems[i] = myDb.getTitle();
					String noteText =  myDb.getNote().trim();
					if (noteText.length() > 0)
					{
						listItems[i] += "_sprtr_" + removeHtmlAndWhiteSpace(noteText);
					}
				}
				closeDb(myDb);
				
				CategoriesPopupListener gcpl = new CategoriesPopupListener();
				calcDisplay();
				new Popup_menu(this, listItems, gcpl, false, "Categories", wideDisplay).show();
				markChanged();
 	            
			} catch (Exception e) { handleException(e); }
		}	
		
    	private String getTopCats() 
    	{
    		String topCats = " ";
    		try
			{
    			String catList = getCategories().trim();
    			if (catList.length() == 0) return " ";
    			String[] saCatList = catList.split(" ");
    			for (String cat : saCatList)
	    		{
    				if (!hasCatParent(cat, saCatList))
    				{
 	    			  topCats += cat + " ";		
    				}
	    		}
 			 } catch (Exception e) { handleException(e); }
    		return topCats;
    	}
		
    	
    	boolean hasCatParent(String tmpCat, String[] saCatList)
    	{
    		boolean rv = false;
    		String parents = null;
    		parents = getLinks(tmpCat, "1");
 			for (String cat : saCatList)
    		{
    			if (parents.contains(" " + cat + " "))
    			{
    			  rv = true;
    			  break;
    			}
    		}
 			return rv;
    	}

	  	
		String getCategories()
		{
			String catStr = " ";
			try
			{
				DbSQL myDb = openDb();
				long catID = getOrCreateCategoryNodeId();
				myDb.findNode(catID);
				catStr = myDb.getLinksStr();
				closeDb(myDb);
			} catch (Exception e) { handleException(e); }
			return catStr;
		}

	
		void dialogSubCategories(final long catID)
		{
			try
			{		
				String subCategories = getLinks(catID, "3").trim();
				if (subCategories.length() == 0)
				{
				    Toast.makeText(getApplicationContext(), "No Sub-Categories",
	      				   Toast.LENGTH_SHORT).show();
				    String listStr = getTopCats().trim();
				    dialogCategories(listStr);
					return;  
				}	
				
     		
				AlertDialog.Builder catalogDialog = new AlertDialog.Builder(this);
			
				DbSQL myDb = openDb();
				myDb.findNode(catID);
			    String title = myDb.getTitle();
				catalogDialog.setTitle(title);
				 
				LinearLayout linearLayout = (LinearLayout)getLayoutInflater().
				       inflate(R.layout.catalog_dialog, null);			
						
				LinearLayout llCatalogDialog = (LinearLayout)linearLayout.
	  					 findViewById(R.id.llCatalogDialog);
						
	            llCatalogDialog.setBackgroundColor(Color.WHITE);
						
				LinearLayout catalogLinear = (LinearLayout)linearLayout.
						 findViewById(R.id.catalogLinearLayout);
		         
				
				//get child nodes of category Node
				 String[] aLinks = myDb.getLinks();
				 String[] aLinkTypes = myDb.getLinkTypes();
				 ArrayList<String> childLinks = new ArrayList<String>(); 
	
			 	 for (int i = 0; i< aLinkTypes.length; i++)
			 	 {
			 		 if (aLinkTypes[i].equals("3"))
			 		 {
			 			 childLinks.add(aLinks[i]);
			 		 }
			 	 }
			 	 
			 	 //copy ArrayList to an array
			 	 saFullClip = new String[childLinks.size()];
			 	 saFullClip = childLinks.toArray(saFullClip);
			 	 
			     alCheckBox = new ArrayList<CheckBox>();
				 
				 //get the category targets
		         String[] saTargetLinks = getLinks(currentID, "1").trim().split(" ");
		         
		         //build the catalog list
				 for( int i = 0; i < saFullClip.length; i++)
				 {
				  String subCatID = saFullClip[i];
				  myDb.findNode(saFullClip[i]);
		          title =  myDb.getTitle();
				  
				  LinearLayout llCatalog = (LinearLayout) getLayoutInflater().inflate(R.layout.paste_row, null);

			      CheckBox checkBox = (CheckBox)llCatalog.findViewById(R.id.checkBox1);
			      checkBox.setText(title);
			      checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
			    		  titleSize);
			      checkBox.setChecked(false);
			      for ( String sl: saTargetLinks)
			      {
			   	    if (subCatID.equals(sl))
			   	    {
			   	      checkBox.setChecked(true);
			   	      break;
			   	    }
			   	  }
			  
			      checkBox.setTextColor(Color.BLACK);
			      
			          TextView tvBody =  (TextView)llCatalog.findViewById(R.id.tvBody); 
			          tvBody.setMaxLines(MainActivity.maxLinesList);
			          tvBody.setText("");
			          String note = myDb.getNote();
			          note = removeHtmlAndWhiteSpace(note.trim());
			          int noteLen = note.length();
			          int maxLen = MainActivity.maxLinesList * 200;
			     	  if ((MainActivity.maxLinesList > 0) && (noteLen > 0))
				      {
			     		  if (noteLen > maxLen)
			     		  {
			     			 note = note.substring(0,maxLen);
			     		  }
				     	 tvBody.setText(note); 
				     	 tvBody.setTextColor(Color.rgb(80, 80, 80));
				     	 tvBody.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				        		  titleSize * .75f);
				      }

				     
				     alCheckBox.add(checkBox); 
				      
				      catalogLinear.addView(llCatalog);
				}
				closeDb(myDb);
					
		        catalogDialog.setView(linearLayout);
		        catalogDialog.setPositiveButton("OK + NEXT", new DialogInterface.OnClickListener() 
					   {
						    public void onClick(DialogInterface dialog, int whichButton) 
				    	    {
						    	try
				    			{     	
						    	  pasteCatLinks();
						    	  markChanged();
						    	  createTree();
						    	  String listStr = getTopCats().trim();
			      			      dialogCategories(listStr);
					            
				    			} catch (Exception e) {handleException(e);}
				    		  }
				        });
		        catalogDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() 
					   {
						    public void onClick(DialogInterface dialog, int whichButton) 
				    	    {
						    	try
				    			{     	
						    	   pasteCatLinks();
						    	   createTree();
				    			} catch (Exception e) {handleException(e);}
				    		  }
				        });
				 catalogDialog.show();
				 
			} catch (Exception e) { handleException(e); }
		}

	void pasteCatLinks() {
		try {
			// current parent (category) links
			String catLinkStr = getLinks(currentID, "1").trim();
			String[] catLinks = catLinkStr.split(" ");
			boolean foundLink;
			String catID, parID = "" + currentID;
			for (int i = saFullClip.length-1; i >=0; i--) {
				catID = saFullClip[i];
				foundLink = false;
				// is this category already linked?
				for (int j = 0, catL = catLinks.length; j < catL; j++) {
					if (catID.equals(catLinks[j])) {
						foundLink = true;
						break;
					} // found array match
				} // loop over current category links
				if (alCheckBox.get(i).isChecked()) {
					if (!foundLink) {
						// only if not same as current
						if (!catID.equals(parID)) {
							DbSQL db = openDb();
							db.linkNodes(catID, parID, "3", "1");
							closeDb(db);
							// re-sort
							Pair combinedSortMode = testCombinedSortMode(catID);
							sort(catID, combinedSortMode);
						} // not current note
					} // not currently linked
				} // checkbox checked
				else if (foundLink) {
					// delete the category link from the current note
					DbSQL db = openDb();
					db.findNode(currentID);
					String[] delLinks = db.getLinks();
					String[] delLinkTypes = db.getLinkTypes();
					int l = -1;
					for (int d = 0, dll = delLinks.length; d < dll; d++) {
						if (delLinkTypes[d].equals("1") && delLinks[d].equals(catID)) {
							l = d;
							break;
						}
					}
					if (l >= 0)
						db.unlink(currentID, l);
					closeDb(db);
				} // checkbox unchecked
			} // loop over clipboard contents

			// re-sort
			Pair combinedSortMode = testCombinedSortMode(currentID);
			sort(currentID, combinedSortMode);

		} catch (Exception e) {
			handleException(e);
		}
	} // end paste Cat Links

	
	
	String getLinks(String noteId, String linkType) {
		return getLinks(Long.parseLong(noteId), linkType);
	}

	String getLinks(long noteId, String linkType) {
		String result = " ";
		try {
			DbSQL db = openDb();
			db.findNode(noteId);
			String[] catLinks = db.getLinks();
			String[] catLinkTypes = db.getLinkTypes();
			closeDb(db);
			int l=0;
			for (String linkT : catLinkTypes ) {
				if (linkT.equals(linkType)) {
					result += catLinks[l] + " ";
				} // correct link type
				l++; // increment the link counter
			} // loop over link types
		} catch (Exception e) {
			handleException(e);
		}
		return result;
	} // end getLinks

	
	
	private String getLinkStats(String[] linkTypes) {
	    int parents = 0, friends = 0, children = 0;

	    for (String type : linkTypes) {
	        if (type.equals("1")) {
	            parents++;
	        } else if (type.equals("2")) {
	            friends++;
	        } else if (type.equals("3")) {
	            children++;
	        }
	    }

	    return String.format(" : P%d F%d C%d", parents, friends, children);
	}

	
	

	void pasteThread (String linkType, boolean parentLink ) {
		try {
			progDialog = new ProgressDialog(this);
			progDialog.setTitle("Paste Links");
			progDialog.setMessage("Please wait");
			progDialog.show();
			new MyPasteThread(linkType, parentLink);
		} catch (Exception e) {
			handleException(e);
		}
	}

	class MyPasteThread implements Runnable {
		String linkType, linkCompliment;
		boolean parentLink; // link to the current note, or insert under the insert parent

		MyPasteThread(String linkT, boolean parLink) {
			try {
				linkType = linkT;
				linkCompliment = EditActivity.getLinkTypeCompliment(linkType);
				if (linkCompliment.equals(" "))
					throw new Exception ("Invalid Link Type: "+linkType);
				parentLink = parLink;
				Thread thread = new Thread(this);
				thread.start();
			} catch (Exception e) {
				handleException(e);
			}
		}

		@Override
		public void run() {
			try {
				pasteLinks(linkType, linkCompliment, parentLink);
				pasteHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				handleException(e);
			}
		}
	} // end class MyPasteThread

	
	
	void pasteLinks(String linkType, String linkCompliment, boolean parentFlag) {
		try {
			// assign the correct parent ID
			long targetID; // the location of links to be added, parent or current note
			if (parentFlag)
				targetID = currentID;
			else
				targetID = insParentID;

			// initialize the test ID
			String existsID, parID = "" + targetID;

			for (int i = saFullClip.length-1; i >=0; i--) {
				if (alCheckBox.get(i).isChecked()) {
					existsID = saFullClip[i];
					// ensure not the same as the target
					if (!existsID.equals(parID)) {
						DbSQL db = openDb();
						if (parentFlag)
							// paste to the bottom
							db.linkNodes(existsID, parID, linkType, linkCompliment);
						else
							// insert at the insert position
							db.insertNodes(existsID, parID, insLinkPos, linkType, linkCompliment);
						closeDb(db);
						// re-sort
						Pair combinedSortMode = testCombinedSortMode(existsID);
						sort(existsID, combinedSortMode);
					} // not the target note
				} // checkbox checked
			} // loop over the full clipboard array

			// re-sort
			Pair combinedSortMode = testCombinedSortMode(targetID);
			sort(targetID, combinedSortMode);

		} catch (Exception e) {
			handleException(e);
		}
	} // end paste Links

	
	
	void orphanPurgeThread() {
		// purge orphans in a background thread
		try {
			progDialog = new ProgressDialog(this);
			progDialog.setTitle("Purge");
			progDialog.setMessage("Please wait...");
			progDialog.show();
			Thread thread = new Thread() {
				@Override
				public void run() {
					setClipboard("");
					// delete orphans in the current network
					purgeOrphans();
					// send message back to the handler
					orphanPurgeHandler.sendEmptyMessage(0);
				} // end run
			};
			thread.start();
		} catch (Exception e) {
			handleException(e);
		}
	}








	void sortAllThread () {
		try {
			progDialog = new ProgressDialog(this);
			progDialog.setTitle("Sort");
			progDialog.setMessage("Please wait...");
			progDialog.show();
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						sortProject();
						threadHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						handleException(e);
					}			}
			};
			thread.start();
		} catch (Exception e) {
			handleException(e);
		}
	}








	// isPasted
	boolean isPasted() {
		boolean isPasted = true;
		try {
			sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			 isPasted = sharedPrefs.getBoolean("isPastedKey", true);
		} catch (Exception e) {
			handleException(e);
		}
		return isPasted;
		}

	// set the pasted flag
	void setIsPasted(boolean isPasted) {
		try {
			sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("isPastedKey", isPasted);
			editor.commit();
		} catch (Exception e) {
			handleException(e);
		}
	}
	// end isPasted

	
	
	public void addToClipboard(long noteID, boolean showToast) {
		try {
			long clipItemID = getOrCreateClipboardNodeId();
			DbSQL db = openDb();
			db.findNode(clipItemID);
			String links = db.getLinksStr();
			strArrNodes = links.trim().split(" ");

			boolean canAdd = true;
			String zString = "";
			for (String z : strArrNodes ) {
				zString = z.trim();
				if (zString.equals(noteID+""))
					canAdd = false; // don't add because it's in the clipboard already
				} // check clipboard for pre-existing

			if (canAdd) {
				links += noteID + " ";
				db.updateNode(clipItemID, "notelynx_clipboard", "", links, "");
			} // adding is permitted

			closeDb(db);

			if (showToast)
				reportClipItems();
		} catch (Exception e) {
			handleException(e);
		}
	}

	void reportClipItems() {
		int numClipItems = getNumClipItems();
		Toast.makeText(getApplicationContext(), "Clipboard " + getClipLenMsg(numClipItems), Toast.LENGTH_SHORT).show();
	}

	int getNumClipItems() {
		int numClipItems = 0;
		try {
			long clipItemID = getOrCreateClipboardNodeId();

			DbSQL db = openDb();
			db.findNode(clipItemID);
			String links = db.getLinksStr();
			closeDb(db);

			if (links.length() == 0) return 0;

			strArrNodes = links.trim().split(" ");
			numClipItems = strArrNodes.length;
		} catch (Exception e) {
			handleException(e);
		}
		return numClipItems;
	} // end getNumClipItems()


	
	String getClipLenMsg (int numClipItems) {
		// provide a message for the number of items in the clipboard
		String singular = "";
		if (numClipItems == 1)
			singular = "";
		else
			singular = "s";
		String mssg = "";
		try {
			mssg = numClipItems + " item" + singular;
		} catch (Exception e) {
			handleException(e);
		}
		return mssg;
	} // end ClipLenMsg

	
	

	
	
	void removeFromClipboard(long noteID, boolean showToast) {
		try {
			removeFromClipboard(noteID, showToast, getOrCreateClipboardNodeId());
		} catch (Exception e) {
			handleException(e);
		}
	}

	void removeFromClipboard(long noteID, boolean showToast, long clipItemID) {
		try {
			DbSQL db = openDb();
			db.findNode(clipItemID);
			String links = db.getLinksStr();
			if (links.length() == 0) {
				closeDb(db);
				return;
			}
			strArrNodes = links.trim().split(" ");
			String keepStr = "";
			for (String z : strArrNodes ) {
				if (!z.equals(noteID+""))
					keepStr += z + " ";
			} // loop over clipboard contents
			db.updateNode(clipItemID, "notelynx_clipboard", "", keepStr, "");
			closeDb(db);

			if (showToast) {
				int numClipItems = strArrNodes.length - 1;
				Toast.makeText(getApplicationContext(), "Clipboard " + getClipLenMsg(numClipItems), Toast.LENGTH_SHORT).show();
			} // report to user
		} catch (Exception e) {
			handleException(e);
		}
	}

	
	
	void emptyClipboard(boolean showToast) {
		try {
			newClip = true;
			setClipboard("");
			if (showToast)
				Toast.makeText(getApplicationContext(), "Clipboard Empty", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			handleException(e);
		}
	}

	
	
	void append2Clipboard(String links) {
		try {
			// get the clipboard id
			long clipItemID = getOrCreateClipboardNodeId();
			// retrieve the clipboardNode
			DbSQL db = openDb();
			db.findNode(clipItemID);
			String clipItems = db.getLinksStr();
			closeDb(db);
			// append the links
			if (clipItems.length() > 0 && !clipItems.endsWith(" "))
				clipItems += " ";
			clipItems += links;
			setClipboard(clipItems);
		} catch (Exception e) {
			handleException(e);
		}
	} // end append2Clipboard


	void setClipboard(String links) {
		try {
			// get the clipboard id
			long clipItemID = getOrCreateClipboardNodeId();
			// set the new clipboard contents
			if (links.length() > 0 && !links.endsWith(" "))
				links += " ";
			DbSQL db = openDb();
			db.updateNode(clipItemID, "notelynx_clipboard", "", links, "");
			closeDb(db);
		} catch (Exception e) {
			handleException(e);
		}
	} // end set clipboard


	long getOrCreateClipboardNodeId() {
		long clipItemId = -1;
		try {
			clipItemId = getClipboardNodeId();
			if (clipItemId == -1) {
				// create the clipboard node
				DbSQL db = openDb();
				clipItemId = db.createNode("notelynx_clipboard", "", "", "");
				closeDb(db);
			}
		} catch (Exception e) {
			handleException(e);
		}
		return clipItemId;
	}


	long getClipboardNodeId() {
		long clipItemId = -1;
		try {
			DbSQL db = openDb();
			db.findAll();
			while (true) {
				String currentTitle = db.getTitle();
				if (currentTitle.equals("notelynx_clipboard")) {
					clipItemId = db.getID();
					break;
				} // clipboard found

				if (db.isLast())
					break;
				else
					db.next();
			} // all notes loop

			closeDb(db);
		} catch (Exception e) {
			handleException(e);
		}
		return clipItemId;
	}

	
	
	long getOrCreateCategoryNodeId() {
		long catId = -1;
		try {
			catId = getCategoryNodeId();

			if (catId == -1) {
				// create the category node
				DbSQL db = openDb();
				catId = db.createNode("notelynx_categories", "", " ", "");
				closeDb(db);
			}
		} catch (Exception e) {
			handleException(e);
		}
		return catId;
	}
	
	
	long getOrCreateBookmarksNodeId() {
		long bookmarksID = -1;
		try {
			bookmarksID = getBookmarksNodeId();
			if (bookmarksID == -1) {
				// create the bookmarks node
				String bookmarks = sharedPrefs.getString(currentNetwork+"bookmark", null);
				if (bookmarks == null) // new network
					bookmarks = " 1 ";
				else {
					bookmarks = bookmarks.replace("a", " ");
					bookmarks = bookmarks.replace("c", " ");
					bookmarks = bookmarks.replace("  ", " ");
				} // convert from the stored preference format
				DbSQL db = openDb();
				bookmarksID = db.createNode("notelynx_bookmarks", "", paddedBookmarks(bookmarks), "");
				closeDb(db);
			} // create the bookmark node
		} catch (Exception e) {
			handleException(e);
		}
		return bookmarksID;
	}


	long getBookmarksNodeId() {
		long bookmarkNodeId = -1;
		try {
			DbSQL db = openDb();
			db.findAll();
			while (true) {
				String title = db.getTitle();
				if (title.equals("notelynx_bookmarks")) {
					bookmarkNodeId = db.getID();
					break;
				}
				if (db.isLast())
					break;
				else
					db.next();
			} // all notes loop
			closeDb(db);
		} catch (Exception e) {
			handleException(e);
		}
		return bookmarkNodeId;
	}

	
	long getCategoryNodeId() {
		long catNodeId = -1;
		try {
			DbSQL db = openDb();
			db.findAll();
			while (true) {
				String currentTitle = db.getTitle();
				if (currentTitle.equals("notelynx_categories")) {
					catNodeId = db.getID();
					break;
				}
				if (db.isLast())
					break;
				else
					db.next();
			} // all notes loop
			closeDb(db);
		} catch (Exception e) {
			handleException(e);
		}
		return catNodeId;
	}



	
	
	void deleteNoteThread() {
		try {
			progDialog = new ProgressDialog(this);
			progDialog.setTitle("Delete");
			progDialog.setMessage("Please wait...");
			progDialog.show();
			new MyDeleteNoteThread();
		} catch (Exception e) {
			handleException(e);
		}
	}

	class MyDeleteNoteThread implements Runnable {
		MyDeleteNoteThread() {
			Thread thread = new Thread(this);
			thread.start();
		}

		@Override
		public void run() {
			try {
				boolean isDeleted = deleteNote();
				int result;
				if (isDeleted) result = 0;
				else result = 1;
				deleteNoteHandler.sendEmptyMessage(result);
			} catch (Exception e) {
				handleException(e);
			}
		}
	} // end MyDeleteNoteThread



	class OrphanScanThread implements Runnable {
		OrphanScanThread() {
			Thread thread = new Thread(this);
			thread.start();
		}

		@Override
		public void run() {
			try {
				Orphans orphans = new Orphans(getApplicationContext(), currentNetwork);
				orphanNotes = orphans.getOrphanNotes();
				// The handler receives the number of orphans as the message what-code.
				// Only the length of the orphan string goes in the message; the handler reads the
				// text from orphanNotes.
				orphanScanHandler.sendEmptyMessage(orphanNotes.length());
			} catch (Exception e) {
				handleException(e);
			}
		}
	} // end OrphanScanThread


	void orphanScanThread() {
		try {
			progDialog = new ProgressDialog(this);
			progDialog.setTitle("Orphan Scan");
			progDialog.setMessage("Please wait...");
			progDialog.show();
			new OrphanScanThread();
		} catch (Exception e) {
			handleException(e);
		}
	}



	
	
	
	boolean deleteNote() {
		try {
			DbSQL db = openDb();
			boolean isDeleted = db.deleteNode(currentID);
			if (!isDeleted) {
				closeDb(db);
				return false;
			}
			closeDb(db);

			// delete clipboard entry
			removeFromClipboard(currentID, false);

			// delete category / bookmark / sort entries
			removeFromCategories(currentID + "");
			removeFromBookmarks(currentID + "");
			setSortMode(currentID, SORT_AUTO);
			return true;

		} // end delete the note
		catch (Exception e) {
			handleException(e);
			return false;
		}
	}





	void pasteNoteThread(long parID, int linkPos) {
		try {
			progDialog = new ProgressDialog(this);
			progDialog.setTitle("Paste");
			progDialog.setMessage("Please wait...");
			progDialog.show();
			new MyPasteNoteThread(parID, linkPos);
		}
		catch (Exception e) {
			handleException(e);
		}
	} // end pasteNoteThread

	class MyPasteNoteThread implements Runnable {
		long parID;
		int linkPos; // pos of the selected note
		MyPasteNoteThread(long parent, int position) {
			try {
				parID = parent;
				linkPos = position;
				Thread thread = new Thread(this);
				thread.start();
			} catch (Exception e) {
				handleException(e);
			}
		} // end constructor
		@Override
		public void run() {
			try {
				pasteNote(parID, linkPos);
				pasteNoteHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				handleException(e);
			}
		} // end run
	} // end MyPasteNoteThread



	void pasteNote(long parID, int linkPos) {
		// paste a copied / cloned note
		try {
			sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			String copyDbName = sharedPrefs.getString("copyNoteDb", "-1");
			String copyID = sharedPrefs.getString("copyNoteId", "-1");
			String copyPar = sharedPrefs.getString("copyNotePar", "-1");
			followChildLinks = sharedPrefs.getBoolean("copyNoteChildLinks", false);
			followFriendLinks = sharedPrefs.getBoolean("copyNoteFriendLinks", false);
			followParentLinks = sharedPrefs.getBoolean("copyNoteParentLinks", false);
			if (copyDbName.equals("-1") || copyID.equals("-1")) {
				// pasteNote runs on the worker thread, so the toast is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "Nothing to paste", Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}

			// initialize tag management arrays
			alCopyNoteID = new ArrayList<String>();
			alPasteNoteID = new ArrayList<String>();

			pasteDb = openDb();

			copyDb = openDb(copyDbName);
			copyID = copyID.trim();
			copyPar = copyPar.trim();
			String parLinks = getPasteLink(copyID, null, copyPar, "1", false); // don't add parent to initial parent of copy note
			closeDb(copyDb);

			// paste the parent note
			try {
				if (linkPos == -1)
					pasteDb.linkNodes(parLinks, parID + "", "1", "3"); // paste in at the bottom
				else
					// insert at the existing position
					pasteDb.insertNodes(parLinks, parID + "", linkPos, "1", "3");
			} catch (Exception e) {
				handleException(e);
			}
			closeDb(pasteDb);

			sort(parID, testCombinedSortMode(parID));

		} catch (Exception e) {
			handleException(e);
		}
	} // end paste note



	String getPasteLink(String copyLink, String copyParent, String pasteParent, String linkType, boolean isSubLink) {
		try {
			// test if the note has already been copied
			int indexOfTitle = alCopyNoteID.indexOf(copyLink);

			// reuse the pasted note when this link type is followed
			if (indexOfTitle >= 0 && (
					(linkType.equals("1") && followParentLinks) ||
					(linkType.equals("3") && followChildLinks) ||
					(linkType.equals("2") && followFriendLinks) ))
				return alPasteNoteID.get(indexOfTitle);

			copyDb.findNode(copyLink);

			// get current note properties
			String copyTitle = copyDb.getTitle();
			String copyNoteTxt = copyDb.getNote();
			String[] copyLinks = copyDb.getLinks();
			String[] copyLinkTypes = copyDb.getLinkTypes();

			// a linked note starts with the link back to its pasted parent
			String pasteLinks, pasteLinkTypes;
			if (isSubLink) {
				pasteLinks = pasteParent + " ";
				pasteLinkTypes = linkType + " ";
			} else {
				pasteLinkTypes = "";
				pasteLinks = "";
			}

			// paste note
			String freshID = "" + pasteDb.createNode(copyTitle, copyNoteTxt, pasteLinks, pasteLinkTypes);

			// add freshNote ID to arrays
			alCopyNoteID.add(copyLink);
			alPasteNoteID.add(freshID);

			// copy in linked nodes
			for (int i = 0; i < copyLinkTypes.length; i++) {
				String oldChildID = copyLinks[i].trim();
				String linkTypeInt = copyLinkTypes[i].trim();
				// skip the note this one was reached from
				if (oldChildID.equals(copyParent))
					continue;
				if (linkTypeInt.equals("1") && !followParentLinks)
					continue;
				else if (linkTypeInt.equals("2") && !followFriendLinks)
					continue;
				else if (linkTypeInt.equals("3") && !followChildLinks)
					continue;
				// paste the linked note
				String linkTypeComp = getLinkTypePair(linkTypeInt);
				pasteLinks += getPasteLink(oldChildID, copyLink, freshID, linkTypeComp, true) + " ";
				pasteLinkTypes += copyLinkTypes[i] + " ";
			} // end of copy in linked nodes loop

			pasteDb.updateNode(freshID, copyTitle, copyNoteTxt, pasteLinks, pasteLinkTypes);
			return freshID;

		} catch (Exception e) {
			handleException(e);
			return "";
		} // end catch
	} // end getPasteLink

	String getLinkTypePair(String linkType) {
		String linkTypeComp;
		if (linkType.equals("1"))
			linkTypeComp = "3";
		else if (linkType.equals("3"))
			linkTypeComp = "1";
		else
			linkTypeComp = "2";
		return linkTypeComp;
	}

	void copyNote(boolean followChildLinks, boolean followFriendLinks, boolean followParentLinks, long copyParID) {
		// store the copy settings to be used when pasting
		try {
			sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

			SharedPreferences.Editor editor = sharedPrefs.edit();

			currentNetwork = sharedPrefs.getString("currentNetwork", null);
			editor.putString("copyNoteDb", currentNetwork);
			editor.putString("copyNoteId", currentID + "");
			editor.putString("copyNotePar", copyParID + "");
			editor.putBoolean("copyNoteChildLinks", followChildLinks);
			editor.putBoolean("copyNoteFriendLinks", followFriendLinks);
			editor.putBoolean("copyNoteParentLinks", followParentLinks);

			editor.commit();



			Toast.makeText(this.getApplicationContext(), "Cloned Note", Toast.LENGTH_SHORT).show();

		} catch (Exception e) {
			handleException(e);
		}
	}


	void cancelCopyNote() {
		try {
			SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();

			editor.putString("copyNoteId", "-1");

			editor.commit();

		} catch (Exception e) {
			handleException(e);
		}
	}

	boolean isCancelledCopyNote() {
		boolean isCancelled = true;
		try {
			sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			String copyID = sharedPrefs.getString("copyNoteId", "-1");
			if (!copyID.equals("-1")) {
				isCancelled = false;
			}
		} catch (Exception e) {
			handleException(e);
			return false;
		}
		return isCancelled;
	}




	void resetAllDone() {
		try {
			String title;
			DbSQL readDb = openDb();
			DbSQL writeDb = openDb();
			readDb.findAll();
			while (true) {
				title = readDb.getTitle();
				if (isStruckOut(title) && title.length() > 2) {
					long noteID = readDb.getID();
					String reset = removeStrikeOut(title);
					String note = readDb.getNote();
					String links = readDb.getLinksStr();
					String linkTypes = readDb.getLinkTypesStr();
					writeDb.updateNode(noteID, reset, note, links, linkTypes);
				} // update db

				if (readDb.isLast()) break;
				else readDb.next();
			} // all notes loop

			closeDb(writeDb);
			closeDb(readDb);

			markChanged();

			Toast.makeText(getApplicationContext(), "Done Cancelled", Toast.LENGTH_SHORT).show();

			createTree();

		} catch (Exception e) {
			handleException(e);
		}
	}

	 boolean isBookmark(long noteID) {
 		try {
			long bookmarkId = getOrCreateBookmarksNodeId();
 			DbSQL db = openDb();
 			db.findNode(bookmarkId);
 			String bookmarks = paddedBookmarks(db.getLinksStr());
 			closeDb(db);
 			return bookmarks.contains(" " + noteID + " ");
 		} catch (Exception e) {
 			handleException(e);
 		}
 		return false;
 	}

	class LinkAndTitle {
		String link;
		String title;
		public LinkAndTitle(String link, String title) {
			this.link = link;
			this.title = title;
		}
	}

	
	boolean isCategory(long linkID) {
		try {
			long categoryID = getOrCreateCategoryNodeId();
			DbSQL db = openDb();
			db.findNode(categoryID);
			String categories = db.getLinksStr();
			closeDb(db);
			String link = " " + linkID + " ";
			return categories.contains(link);
		}
		catch(Exception e) {
			handleException(e);
			return false;
		}
	}


	void toggleBookmark() {
		toggleBookmark(true);
	}


	void toggleBookmark(boolean singleBookmark) {
		try {
			if (currentID == 1 && singleBookmark) {
				Toast.makeText(getApplicationContext(), "N/A", Toast.LENGTH_SHORT).show();
				return;
			}
			String title = null;
			String link = null;
			if (singleBookmark) {
				DbSQL db = openDb();
				db.findNode(currentID);
				title = db.getTitle();
				closeDb(db);
				link = " " + currentID + " ";
			}
			long bookmarksID = getOrCreateBookmarksNodeId();
			DbSQL db = openDb();
			db.findNode(bookmarksID);
			String bookmarksStr = paddedBookmarks(db.getLinksStr());
			// The node path and the root saved in this node are written back unchanged.
			String nodePath = db.getNote(), savedRoot = db.getLinkTypesStr();
			closeDb(db);
			if (singleBookmark) {
				if (bookmarksStr.contains(link)) {
					bookmarksStr = bookmarksStr.replace(link, " ");
					Toast.makeText(getApplicationContext(), "Removed Bookmark \"" + title + "\"", Toast.LENGTH_SHORT).show();
				}
				else {
					bookmarksStr += currentID + " ";
					Toast.makeText(getApplicationContext(), "Added Bookmark \"" + title + "\"", Toast.LENGTH_SHORT).show();
				}
			}
			bookmarksStr = sortStrLinks(bookmarksStr, " ");
			db = openDb();
			db.updateNode(bookmarksID, "notelynx_bookmarks", nodePath, paddedBookmarks(bookmarksStr), savedRoot);
			closeDb(db);
			if (singleBookmark) {
				markChanged();
				createTree();
			}
		}
		catch (Exception e) {
			handleException(e);
		}
	}

	String sortStrLinks(String links, String delimiter) throws Exception {
		links = links.trim();
		String[] linkArray = links.split(delimiter);
		String[] nodeTitles = getTitles(linkArray);
		LinkAndTitle[] linkAndTitles = new LinkAndTitle[linkArray.length];
		for (int i = 0; i < linkArray.length; i++) {
			linkAndTitles[i] = new LinkAndTitle(linkArray[i], nodeTitles[i]);
		}
		Arrays.sort(linkAndTitles, new Comparator<LinkAndTitle>() {
			@Override
			public int compare(LinkAndTitle lt1, LinkAndTitle lt2) {
				return lt1.title.compareTo(lt2.title);
			}});
		String sorted = " ";
		for (int i = 0; i < linkAndTitles.length; i++) {
			sorted += linkAndTitles[i].link + " ";
		}
		return sorted;
	}

	
	String[] getTitles(String[] links) {
		String[] titles = new String[links.length];
		for (int i = 0; i < links.length; i++) {
			try {
				DbSQL db = openDb();
				db.findNode(links[i]);
				String title = db.getTitle();
				closeDb(db);
				if (isStruckOut(title))
					title = removeStrikeOut(title);
				title = title.toLowerCase(Locale.getDefault());
				titles[i] = title;
			}
			catch (Exception e) {
				handleException(e);
				return titles;
			}
		}
		return titles;
	}


	void toggleCategory() {
		try {
			DbSQL db = openDb();
			db.findNode(currentID);
			String title = db.getTitle();
			String currentIDStr = " " + currentID + " ";
			long categoryID = getOrCreateCategoryNodeId();
			db.findNode(categoryID);
			String categoryStr = db.getLinksStr();
			if (categoryStr.contains(currentIDStr)) {
				categoryStr = categoryStr.replace(currentIDStr, " ");
				Toast.makeText(getApplicationContext(), "Removed Category \"" + title + "\"", Toast.LENGTH_SHORT).show();
			}
			else {
				categoryStr += currentID + " ";
				Toast.makeText(getApplicationContext(), "Added Category \"" + title + "\"", Toast.LENGTH_SHORT).show();
			}
			db.updateNode(categoryID, "notelynx_categories", "", categoryStr, "");
			closeDb(db);
			markChanged();
			createTree();
		}
		catch (Exception e) {
			handleException(e);
		}
	}


	void updateNetworkList() {
		try {
			DbSQL db = openDb();
			db.findNode(currentID);
			String editedTitle = db.getTitle();
			if (editedTitle.startsWith("notelynx_")) {
				closeDb(db);
				handleException();
				return;
			}
			String editedNote = db.getNote();
			closeDb(db);
			long mainID = sharedPrefs.getLong("mainCurrentID", -1);
			if (mainID == -1) {
				handleException();
				return;
			}
			db = openDb("networkList");
			db.findNode(mainID);
			String linksStr = db.getLinksStr();
			String linkTypesStr = db.getLinkTypesStr();
			db.updateNode(mainID, editedTitle, editedNote, linksStr, linkTypesStr);
			closeDb(db);
		}
		catch (Exception e) {
			handleException(e);
		}
	}

	
	public void displayNote() {
		try {
			currentID = alTreeNodes.get(clickPosition).link;
			display_note();
		} catch (Exception e) {
			handleException(e);
		}
	}

	public void display_note() {
		// Go to DisplayActivity
		String linkType = " ";

		if (clickPosition != 0) {
			linkType = alTreeNodes.get(clickPosition).linkTypes;
			parentID = alTreeNodes.get(clickPosition).parent;
		}
		else
			parentID = alTreeNodes.get(clickPosition).parent;
		insParentID = parentID;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("linkTypeKey", linkType);
		editor.putInt("clickPositionKey", clickPosition);
		editor.commit();
		Intent intent = new Intent(getBaseContext(), DisplayActivity.class);
		startActivityForResult(intent, 5);
	}


	public void displayFoundNote(long foundID) {
		try {
			isFoundNote = true;
			clickPosition = 0;
			currentID = foundID;

			if (hyperLink == null)
				hyperLink = new HyperLink(this, sharedPrefs, currentNetwork);

			parentID = hyperLink.selectSuperID(foundID, -3L);
			insParentID = parentID;

			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("linkTypeKey", " ");
			editor.putInt("clickPositionKey", clickPosition);
			editor.commit();

			Intent intent = new Intent(getBaseContext(), DisplayActivity.class);
			startActivityForResult(intent, 5);
		}
		catch (Exception e) {
			handleException(e);
		}
	}


	void markChanged() {
		try {
			sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("editedKey", true);
			editor.commit();
		}
		catch (Exception e) {
			handleException(e);
		}
	}


	int getLinkCount(String[] links, String link) {
		int countLink = 0;
		try {
			for (int counter = 0, linksLength = links.length; counter < linksLength; counter++) {
				if (links[counter].equals(link)) {
					countLink++;
				}
			}

		} catch (Exception e) {
			handleException(e);
		}
		return countLink;
	}


	int getLinkPos(int position) {
		int linkPosition = -1;
		String depth = "";
		try {
			depth = alTreeNodes.get(position).depthID;
			depth = depth.replace("a", "");
			depth = depth.replace("c", "");
			String[] arrDepth = depth.split("b");
			linkPosition = Integer.parseInt(arrDepth[arrDepth.length - 1]);
		}
		catch (Exception e) {
			handleException(e);
		}
		return linkPosition;
	}


	long getOrCreateSortNodeId() {
		long sortNodeID = -1;
		try {
			DbSQL db = openDb();
			db.findAll();
			do {
				if (db.getTitle().equals("notelynx_sort")) {
					sortNodeID = db.getID();
					break;
				}
				if (db.isLast())
					break;
				db.next();
			}
			while (true);
			if (sortNodeID == -1)
				sortNodeID = db.createNode("notelynx_sort", "", " ", " ");
			closeDb(db);
			return sortNodeID;
		}
		catch(Exception e) {
			handleException(e);
			return sortNodeID;
		}
	}


	void setSortMode(long linkID, int sortMode) {
		try {
			long sortNodeID = getOrCreateSortNodeId();
			DbSQL db = openDb();
			db.findNode(sortNodeID);
			String links = db.getLinksStr();
			String link = " " + linkID + " ";
			String linkn = " " + -linkID + " ";
			links = links.replace(link, " ");
			links = links.replace(linkn, " ");
			String linkTypes = db.getLinkTypesStr();
			linkTypes = linkTypes.replace(link, " ");
			linkTypes = linkTypes.replace(linkn, " ");
			String note = db.getNote();
			switch (sortMode) {
			case SORT_OFF:
				// unsorted nodes are kept in the link types string
				linkTypes += linkID + " ";
				break;
			case SORT_AUTO:
				break;
			case SORT_ON:
				links += linkID + " ";
				break;
			}
			db.updateNode(sortNodeID, "notelynx_sort", note, links, linkTypes);
			closeDb(db);
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	void setSortDir(long linkID, int sortDir) {
		try {
			long sortNodeID = getOrCreateSortNodeId();
			DbSQL db = openDb();
			db.findNode(sortNodeID);
			String links = db.getLinksStr();
			long sortLinkID = sortDir == SORT_ASCENDING ? linkID : -linkID;
			links = links.replace(" " + linkID + " ", " " + sortLinkID + " ");
			String linkTypes = db.getLinkTypesStr();
			String note = db.getNote();
			db.updateNode(sortNodeID, "notelynx_sort", note, links, linkTypes);
			closeDb(db);
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	final boolean getGlobalSortMode() {
		boolean sortModeOnOff = false;
		try {
			long sortNodeID = getOrCreateSortNodeId();
			DbSQL db = openDb();
			db.findNode(sortNodeID);
			String note = db.getNote();
			closeDb(db);
			sortModeOnOff = note.equals("ON");
		}
		catch(Exception e) {
			handleException(e);
		}
		return sortModeOnOff;
	}


	void setGlobalSortMode(boolean sortModeOnOff) {
		try {
			long sortNodeID = getOrCreateSortNodeId();
			DbSQL db = openDb();
			db.findNode(sortNodeID);
			String links = db.getLinksStr();
			String linkTypes = db.getLinkTypesStr();
			String note = sortModeOnOff ? "ON" : "OFF";
			db.updateNode(sortNodeID, "notelynx_sort", note, links, linkTypes);
			closeDb(db);
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	final Pair testCombinedSortMode(String linkIDStr) {
		try {
			return testCombinedSortMode(Long.parseLong(linkIDStr));
		}
		catch(Exception e) {
			handleException(e);
			return new Pair(false, false);
		}
	}


	final Pair testCombinedSortMode(long linkID) {
		boolean direction = sortAscending;
		try {
			long sortNodeID = getOrCreateSortNodeId();
			DbSQL db = openDb();
			db.findNode(sortNodeID);
			String note = db.getNote();
			String links = db.getLinksStr();
			String linkTypes = db.getLinkTypesStr();
			db.findNode(currentID);
			closeDb(db);
			final String slinkID = " " + linkID + " ";
			if (links.contains(slinkID))
				return new Pair(true, true);
			final String slinkIDn = " " + -linkID + " ";
			if (links.contains(slinkIDn))
				return new Pair(true, false);
			if (linkTypes.contains(slinkID))
				return new Pair(false, direction);
			return new Pair(note.equals("ON"), direction);
		}
		catch(Exception e) {
			handleException(e);
			return new Pair(false, false);
		}
	}


	void sortProject() {
		try {
			// sort everything
			DbSQL db = new DbSQL(this, currentNetwork);
			int count = db.findAll();
			if (count > 0) {
				do {
					String title = db.getTitle();
					if (!title.startsWith("notelynx_")) {
						long linkID = db.getID();
						final Pair sortModes = testCombinedSortMode(linkID);
						sort(linkID, sortModes);
					}
					if (db.isLast())
						break;
					db.next();
				}
				while (true);
			}
			db.close();
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	void sortLinkedNodes(String sLinkID) {
		sortLinkedNodes(Long.parseLong(sLinkID));
	}


	void sortLinkedNodes(long linkID) {
		try {
			DbSQL db = openDb();
			db.findNode(linkID);
			String[] links = db.getLinks();
			closeDb(db);
			for (String sLinkID : links) {
				linkID = Long.parseLong(sLinkID);
				final Pair sortModes = testCombinedSortMode(linkID);
				sort(linkID, sortModes);
			}
		}
		catch(Exception e) {
			handleException(e);
		}
	}

	
	void sort(String sLinkID, Pair sortModes) {
		try {
			sort(Long.parseLong(sLinkID), sortModes);
		}
		catch(Exception e) {
			handleException(e);
		}
	}
	
	
	void sort(long linkID, Pair sortModes) {
		try {
			final boolean sortAll = (Boolean) sortModes.first;
			final boolean sortAlphabetically = (Boolean) sortModes.second;
			final long restoreLinkID = currentID;
			currentID = linkID;
			DbSQL db = openDb();
			db.findNode(currentID);
			links = db.getLinks();
			linkTypes = db.getLinkTypes();
			closeDb(db);
			linkTitles = getLinkTitles();
			boolean bChangeMade;
			do {
				bChangeMade = false;
				for (int i = linkTypes.length - 1; i > 0; i--) {
					linkNumber = i;
					if (comp(linkTypes[i], linkTypes[i-1], sortAlphabetically)) {
						moveLink(-1);
						moveLinkTitle(-1);
						bChangeMade = true;
					}
					else if (linkTypes[i].compareTo(linkTypes[i-1]) == 0 && (linkTypes[i].equals("1") || sortAll))	{
						if (comp(linkTitles[i], linkTitles[i-1], sortAlphabetically)) {
							moveLink(-1);
							moveLinkTitle(-1);
							bChangeMade = true;
						}
					}
				}
			}
			while(bChangeMade);
			saveCurrentNode();
			currentID = restoreLinkID;
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	boolean comp(String s1, String s2, boolean sortAlphabetically) {
		int compare = s1.compareTo(s2);
		return sortAlphabetically ? compare < 0 : compare > 0;
	}


	String[] getLinkTitles() {
		String[] nodeTitles = new String[links.length];
		DbSQL db = null;
		try {
			db = openDb();
			for (int i = 0; i < nodeTitles.length; i++) {
				db.findNode(links[i]);
				String nodeTitle = db.getTitle();
				if (isStruckOut(nodeTitle))
					nodeTitle = removeStrikeOut(nodeTitle);
				nodeTitle = nodeTitle.toLowerCase(Locale.getDefault());
				nodeTitles[i] = nodeTitle;
				if (linkTypes[i].equals("1")) {
					String[] targetLinks = db.getLinks();
					if (targetLinks.length != 0 && db.getLinkTypes()[0].equals("1")) {
						DbSQL superDB = openDb();
						String superNodeTitle;
						try {
							superDB.findNode(targetLinks[0]);
							superNodeTitle = superDB.getTitle();
						} finally { closeDb(superDB); }
						nodeTitles[i] = superNodeTitle + nodeTitles[i];
					}
				}
			}
			closeDb(db);
		}
		catch(Exception e) {
			closeDb(db);
			handleException(e);
		}
		return nodeTitles;
	}


	void moveLinkTitle(int step) {
		try {
			final String tempTitle = linkTitles[linkNumber + step];
			linkTitles[linkNumber + step] = linkTitles[linkNumber];
			linkTitles[linkNumber] = tempTitle;
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	void moveLink(int step) {
		try {
			final String tempLink = links[linkNumber + step];
			links[linkNumber + step] = links[linkNumber];
			links[linkNumber] = tempLink;
			final String tempLinkType = linkTypes[linkNumber + step];
			linkTypes[linkNumber + step] = linkTypes[linkNumber];
			linkTypes[linkNumber] = tempLinkType;
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	void saveCurrentNode() {
		try {
			DbSQL db = openDb();
			db.findNode(currentID);
			String title = db.getTitle();
			String note = db.getNote();
			final String linksStr = DbSQL.flattenStringArray(links, -1);
			final String linkTypesStr = DbSQL.flattenStringArray(linkTypes, -1);
			db.updateNode(currentID, title, note, linksStr, linkTypesStr);
			closeDb(db);
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	void setRoot(long rootNodeID) {
		try {
			rootID = rootNodeID;
			expList.clear();
			listPosition = 0;
			positionOffset = 0;
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	void setDefaults() {
		lvTree = (ListView) findViewById(R.id.lvTree);
		currentID = 1;
		rootID = 1;
		expList.clear();
		listPosition = 0;
		positionOffset = 0;
	}


	void getTreeState() {
		try {
			if (treeViewMode != TreeViewMode.OUTLINE.ordinal()) {
				hsvMindmap = (HorizontalScrollView) findViewById(R.id.hsvMindmap);
				vsvMindmap = (ScrollView) findViewById(R.id.vsvMindmap);
				mindmapXPosition = hsvMindmap.getScrollX();
				mindmapYPosition = vsvMindmap.getScrollY();
			}
			else {
				lvTree = (ListView) findViewById(R.id.lvTree);
				listPosition = lvTree.getFirstVisiblePosition();
				View vTree = lvTree.getChildAt(0);
				positionOffset = (vTree == null) ? 0 : vTree.getTop();
			}
		}
		catch(Exception e) {
			handleException(e);
		}
	}


	int getToolbarScrollPos() {
		HorizontalListView hToolbar = (HorizontalListView) findViewById(R.id.treeListview);
		return hToolbar.getScrollPos();
	}


	void setToolbarScrollPos(int toolbarXPosition) {
		HorizontalListView hToolbar = (HorizontalListView) findViewById(R.id.treeListview);
		if (toolbarXPosition >= 0 && toolbarXPosition < 2000)
			hToolbar.scrollTo(toolbarXPosition);
	}



	private String getCategoryLabels(String[] linkArray, String[] linkTypes, long linkID) {
		String categoryLabel = "";
		try {
			for (int i = 0; i < linkArray.length; i++) {
				if (linkTypes[i].equals("1")) {
					long catID = Long.parseLong(linkArray[i]);
					if (catID != linkID || linkID == -1) {
						DbSQL db = openDb();
						db.findNode(catID);
						String catLabel = db.getTitle();
						closeDb(db);
						categoryLabel += (categoryLabel.length() > 0 ? ", " : "") + catLabel;
					}
				}
			}
		}
		catch(Exception e) {
			handleException(e);
		}
		return categoryLabel;
	}


	void handleException(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String errlog = MainActivity.now() + "\n" + sw.toString();
		sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("errlogKey", errlog);
		editor.commit();
		handleException();
	}

	void handleException() {
		setDefaults();
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("errorKey", true);
		editor.commit();
		finish();
	}


	boolean isNullLink(long nodeID) {
		boolean nullLink = false;
		try {
			DbSQL db = openDb();
			nullLink = (db.findNode(nodeID).getCount() == 0);
			closeDb(db);
		} catch (Exception e) {
			finish();
		}
		return nullLink;
	}


	long getOrphanNodeId() {
		long nodeId = -1;
		try {
			DbSQL db = openDb();
			db.findAll();
			do {
				if (db.getTitle().equals("notelynx_orphans")) {
					nodeId = db.getID();
					break;
				}
				if (db.isLast())
					break;
				db.next();
			}
			while (true);
			closeDb(db);
		}
		catch(Exception e) {
			handleException(e);
		}
		return nodeId;
	}


	void resetFoundOrphans() {
		try {
			DbSQL dba = openDb();
			DbSQL dbu = openDb();
			dba.findAll();
			do {
				String editedTitle = dba.getTitle();
				// strip the found-orphan marker from the title
				if (editedTitle.endsWith("   ~")) {
					long editedID = dba.getID();
					editedTitle = editedTitle.replace("   ~", "");
					String editedNote = dba.getNote();
					String editedLinksStr = dba.getLinksStr();
					String editedLinkTypesStr = dba.getLinkTypesStr();
					dbu.updateNode(editedID, editedTitle, editedNote, editedLinksStr, editedLinkTypesStr);
				}
				if (dba.isLast())
					break;
				dba.next();
			}
			while(true);
			closeDb(dbu);
			closeDb(dba);
			markChanged();
		}
		catch(Exception e) {
			handleException(e);
		}
	}

    void setColours(boolean withStrikeOut) {
        if (isNightMode) {
            fgcolor = Color.WHITE;
            bgcolor = Color.BLACK;
            countShade = 255;
            bcLt = 75;
            rowShade = 0;
            if (withStrikeOut) {
                titlePaintFlags = strikeOutFlags; // StrikeOut on completeTasks
                titleShade = 127;
                bodyShade = 255 - 153;
                catRed = 255 - 143;
                catGreen = 255 - 143;
                catBlue = 255 - 143;
            }
            else {
                titlePaintFlags = noStrikeOutFlags;
                titleShade = 255;
                bodyShade = 255 - 65;
                catRed = 255 - 95;
                catGreen = 255 - 95;
                catBlue = 255 - 95;
            }
        }
        else {
            fgcolor = Color.BLACK;
            bgcolor = Color.WHITE;
            countShade = 0;
            bcLt = 205;
            rowShade = 255;
            if (withStrikeOut) {
                titlePaintFlags = strikeOutFlags;  // Will Be Set By First Execution Of: setPaintFlags(title);
                titleShade = 127;
                bodyShade = 255 - 103;
                catRed = 255 - 93;
                catGreen = 255 - 93;
                catBlue = 255 - 93;
            }
            else {
                titlePaintFlags = noStrikeOutFlags;
                titleShade = 0;
                bodyShade = 255 - 175;
                catRed = 255 - 135;
                catGreen = 255 - 135;
                catBlue = 255 - 135;
            }
        }
    }

    void setPaintFlags(TextView tv) { // only needs doing once
        if (noStrikeOutFlags == FLAG_NOT_SET) {
            noStrikeOutFlags = tv.getPaintFlags();
            strikeOutFlags = noStrikeOutFlags | Paint.STRIKE_THRU_TEXT_FLAG;
        }
    }
    void calcScreen() {
        display = getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
    }

    void calcDisplay() {
        try {
            SharedPreferences sp = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            textSizeScale = sp.getFloat(currentNetwork + "textSize", 1f);
            if (textSizeScale < 0.25f)
                textSizeScale = 0.25f;
            else
            if (textSizeScale > 2f)
                textSizeScale = 2f;

            iconScale = sp.getFloat("iconScale", 1f);
            if (iconScale < 0.5f)
                iconScale = 0.5f;
            else
            if (iconScale > 2)
                iconScale = 2f;

            calcScreen();
            final DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            linkIconSize = (int) (30.0 * metrics.density);
            linkIconSize = (int) (linkIconSize * textSizeScale * iconScale);
            titleSize = 16 * textSizeScale;
            if (displayWidth < 1200 && displayHeight < 1200)
              wideDisplay = false;
            else {
              wideDisplay = true;
              titleSize *= 1.35;
            }
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    String getDepthPattern(int n) {
        if (n == 0)
            return "a0c";

        final TreeNode tn = alTreeNodes.get(n);
        final String depthID = tn.depthID;
        final String[] depthIDs = depthID.replace("a","").replace("c","").split("b");

        String currentDepth = "a";
        for (int i = 0; i < depthIDs.length - 1; i++)
            currentDepth += depthIDs[i] + "b";

        currentDepth += "\\d+c";
        return currentDepth;
    }

    void selectDone() {
        try {
            final String depthPattern = getDepthPattern(clickPosition);
            for (TreeNode tn: alTreeNodes) {
                final String depthID = tn.depthID;
                if (depthID.matches(depthPattern)) {
                    if (tn.link > 1) {
                        DbSQL dbSql = openDb();
                        dbSql.findNode(tn.link);
                        String t = dbSql.getTitle();
                        closeDb(dbSql);

                        if (isStruckOut(t))
                            selected += depthID;
                    }
                }
            }
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    void toggleSelected() {
        try {
            final String depthPattern = getDepthPattern(clickPosition);
            for (TreeNode tn: alTreeNodes) {
                final String depthID = tn.depthID;
                if (depthID.matches(depthPattern)) {
                    if (selected.contains(depthID))
                        selected = selected.replace(depthID, "");
                    else {
                        if (tn.link != 1)
                            selected += depthID;
                    }
                }
            }
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

public void toggleSelected(String sel) {
  try {
      if (selected.contains(sel))
          selected = selected.replaceFirst(sel,"");
      else
          selected += sel;
  }
  catch (Exception ex) {
    handleException(ex);
  }
}

    void addSelected(String sel) {
        try {
            if (!selected.contains(sel))
                selected += sel;
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    void cancelSelected(String sel) {
        try {
            if (selected.contains(sel))
                selected = selected.replaceFirst(sel,"");
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    boolean hasSelectedAncestor(int n) { // n is position in treeview
        boolean found = false;
        final TreeNode tn_current = alTreeNodes.get(n);
        final String selectedIDs = " " + getSelectedIDs() + " ";
        int insetStart = tn_current.inset;
        for (int i = n - 1; i >= 0; i--) {
            TreeNode tn = alTreeNodes.get(i);
            if (tn.inset < insetStart)
            if (selected.contains(tn.depthID) || selectedIDs.contains(" " + tn.link + " ")) {
                found = true;
                break;
            }
            if (tn.inset < insetStart)
                insetStart = tn.inset;
        }
        return found;
    }

    boolean isSelectedID(long id) {
        return (" " + getSelectedIDs() + " ").contains(" " + id + " ");
    }

    String getSelectedIDs() {
        String syncID = "";
        for (TreeNode tn: alTreeNodes)
        if (selected.contains(tn.depthID))
          syncID += tn.link + " ";

        return syncID.trim();
    }

    void doDelete() {
        try {
            showOrphanLinks = false;
            if (selected.equals("a0c")) {
                Toast.makeText(this.getApplicationContext(), "N/A", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!isSelected()) {
                Toast.makeText(this, "Selection Required, Tap Link Icons (colored arrows)", Toast.LENGTH_SHORT).show();
                return;
            }

           sharedPrefs = this.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
           boolean autoCLP = sharedPrefs.getBoolean("AUTO_EMP_CLP", false);
           if (autoCLP)
              emptyClipboard(false);
           else {
              if (isPasted()) {
                 emptyClipboard(false);
                 setIsPasted(false);
              }
           }
            newClip = true;
            delThread();
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    void delThread() {
        try {
            progDialog = new ProgressDialog(this);
            progDialog.setTitle("Delete");
            progDialog.setMessage("Please wait...");
            progDialog.show();

            new MyDelThread();
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    class MyDelThread implements Runnable {
        MyDelThread() {
            try {
                new Thread(this).start();
            }
            catch (Exception ex) {
                handleException(ex);
            }
        }

        @Override
        public void run() {
            try {
                String delID = getCutIDs();
                if (delID.length() > 0) {
                    String[] delIDs = delID.trim().split(" ");
                    for (String sid : delIDs) {
                        currentID = Long.parseLong(sid);
                        if (currentID != 1)
                            deleteNote();
                    }
                    markChanged();
                    selected = "";
                }
                delHandler.sendEmptyMessage(0);
            }
            catch (Exception ex) {
                handleException(ex);
            }
        }
    }

    void doCopy() {
        try {
            showOrphanLinks = false;
            if (!isSelected()) {
                Toast.makeText(this, "Selection Required, Tap Link Icons (colored arrows)", Toast.LENGTH_SHORT).show();
                return;
            }

            if (selected.equals("a0c")) {
                Toast.makeText(this.getApplicationContext(), "N/A", Toast.LENGTH_SHORT).show();
                return;
            }

            newClip = true;
            sharedPrefs = this.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            boolean autoCLP = sharedPrefs.getBoolean("AUTO_EMP_CLP", false);
            if (autoCLP)
              emptyClipboard(false);
            else {
               if (isPasted()) {
                  emptyClipboard(false);
                  setIsPasted(false);
               }
            }
            append2Clipboard(getStrLinks(alTreeNodes));
            reportClipItems();
            selected = "";
            markChanged();
            getTreeState();
            drawTree();
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    public String getStrLinks(ArrayList<TreeNode> al) {
        String links = "";
        for (TreeNode tn: al)
        if (selected.contains(tn.depthID))
          links += tn.link + " ";

        return links;
    }

    String getCutIDs() {
        String delIDs = "";
        try {
            for (int i = alTreeNodes.size() - 1; i > 0; i--) {
                final String depthID = alTreeNodes.get(i).depthID;
                if (selected.contains(depthID)) {
                    long link = alTreeNodes.get(i).link;
                    if (link != 1) { // ignore Root
                        long parent = alTreeNodes.get(i).parent;
                        int lp = getLinkPos(i);
                        DbSQL dbSql = openDb();
                        int retCode = dbSql.unlink(parent, lp);
                        closeDb(dbSql);
                        if (retCode != 0)
                            throw new Exception("Unlink Error: " + retCode);

                        delIDs = link + " " + delIDs;
                    }
                }
            }
        }
        catch (Exception ex) {
            handleException(ex);
        }
        return delIDs;
    }

    boolean isSelected() {
        return !(selected.trim().length() == 0);
    }

    void doCut() {
        try {
            showOrphanLinks = false;
            if (selected.equals("a0c")) {
                Toast.makeText(this.getApplicationContext(), "N/A", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!isSelected()) {
                Toast.makeText(this, "Selection Required, Tap Link Icons (colored arrows)", Toast.LENGTH_SHORT).show();
                return;
            }
            sharedPrefs = this.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            boolean autoCLP = sharedPrefs.getBoolean("AUTO_EMP_CLP", false);
            if (autoCLP)
               emptyClipboard(false);
            else {
               if (isPasted()) {
                 emptyClipboard(false);
                 setIsPasted(false);
              }
            }
            newClip = true;
            cutThread();
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    void cutThread() {
        try {
            progDialog = new ProgressDialog(this);
            progDialog.setTitle("Cut Links");
            progDialog.setMessage("Please wait...");
            progDialog.show();

            new MyCutThread();
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    class MyCutThread implements Runnable {
        MyCutThread() {
            try {
                new Thread(this).start();
            }
            catch (Exception ex) {
                handleException(ex);
            }
        }

        @Override
        public void run() {
            try {
                String delID = getCutIDs();
                if (delID.length() > 0) {
                    String[] delIDs = delID.trim().split(" ");
                    for (String sid : delIDs) {
                        long id = Long.parseLong(sid);
                        addToClipboard(id, false);
                    }
                    markChanged();
                    selected = "";
                }
                cutHandler.sendEmptyMessage(0);
            }
            catch (Exception ex) {
                handleException(ex);
            }
        }
    }

    void doCancelSelected() {
        if (isSelected() || alNodeID != null)
            selected = "";

        alNodeID = null;
        currentNodePath = "";
        saveCurrentNodePath();
        getTreeState();
        drawTree();
    }

    void toggleDone(TreeNode tn) {
        try {
           DbSQL dbSql = openDb();
           dbSql.findNode(tn.link);
           String theTitle = dbSql.getTitle();
           String note = dbSql.getNote();
           String links = dbSql.getLinksStr();
           String linkTypes = dbSql.getLinkTypesStr();

           if (isStruckOut(theTitle)) {
              if (theTitle.length() < 3) {
                 closeDb(dbSql);
                 return;
              }

              theTitle = removeStrikeOut(theTitle);
           }
           else {
              if (tn.link != 1)
                 theTitle = strikeOut(theTitle);
           }

           dbSql.updateNode(tn.link, theTitle, note, links, linkTypes);

           closeDb(dbSql);
       }
       catch (Exception ex) {
          handleException(ex);
       }
    }

    private void doDone() {
        if (selected.trim().equals("")) {
            Toast.makeText(this, "Selection Required, Tap Link Icons (colored arrows)", Toast.LENGTH_SHORT).show();
            return;
        }
        markChanged(); // For Safety
        for (TreeNode tn: alTreeNodes)
        if (selected.contains(tn.depthID))
            toggleDone(tn);

        selected = "";
        getTreeState();
        drawTree();
    }

   public void doNight() {
       try {
           isNightMode = !isNightMode;
           saveState();
           loadState();
           getTreeState();
           drawTree();
       }
       catch (Exception ex) {
          handleException(ex);
       }
   }

   int calcExpansion() {
       int mx = expList.calcLongestPath();
       if (mx == 0)
           mx = 1;

       return mx;
   }

    void doCollapseTree() {
        currentExpansion = calcExpansion();
        expList.clear();
        if (calcExpansion() == currentExpansion)
            Toast.makeText(this.getApplicationContext(), "Minimum Level 1", Toast.LENGTH_SHORT).show();

        createTree();
    }

    void doExpandTreeThread() {
        try {
            progDialog = new ProgressDialog(this);
            progDialog.show();
            new ExpandTreeThread();
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    class ExpandTreeThread implements Runnable {
        ExpandTreeThread() {
            new Thread(this).start();
        }

        @Override
        public void run() {
            try {
                doExpandTree();
                initTreeView();
                expandTreeHandler.sendEmptyMessage(0);
            }
            catch (Exception ex) {
                handleException(ex);
            }
        }
    }

    void doExpandTree() {
        currentExpansion = calcExpansion();
        int layer = currentExpansion + 1;
        int n = 0;

        String linkPath = " " + expList.getString().replace(",", " ") + " ";
        for (TreeNode tn: alTreeNodes) {
            if (tn.inset < layer)
            if (tn.expandCount > 0) {
                String link = " " + tn.link + " ";
                if (!linkPath.contains(link)) {
                    linkPath += link;
                    String path = PathList.getPath(alTreeNodes, n);
                    expList.add(path);
                }
            }
            n++;
        }
    }

    class CreateTreeThread implements Runnable {
        CreateTreeThread() {
            new Thread(this).start();
        }
        @Override
        public void run() {
            try {
                initTreeView();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            drawTree();
                            createTreeHandler.sendEmptyMessage(0);
                        }
                        catch (Exception ex) {
                            handleException(ex);
                        }
                    }
                });
            }
            catch (Exception ex) {
                handleException(ex);
            }
        }
    }

    void doDialogTreeViewMode() {
           try {
               final String[] items = "Outline,Mindmap >,Mindmap <,Mindmap < >".split(",");
               final boolean isDarkMode = sharedPrefs.getBoolean("isNightMode", false);

               calcDisplay();

               class OnReadyListener implements Popup_menu.ReadyListener {
                       @Override
                       public void ready(int n) {
                           treeViewMode = n;
                           doTreeViewMode();
                       }
               }

               new Popup_menu(this,items, new OnReadyListener(), isDarkMode, "Display Mode", wideDisplay).show();
           }
           catch (Exception ex) {
               handleException(ex);
           }
       }

    void setToolbar() {
        try {
            HorizontalListView hToolbar = (HorizontalListView)findViewById(R.id.treeListview);
            BaseAdapter dataAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return iaToolbarIcons.length;
                }
                @Override
                public Object getItem(int position) {
                   return null;
                }
                @Override
                public long getItemId(int position) {
                   return 0;
                }
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
                    View vg = mInflater.inflate(R.layout.viewitem, null);
                    if (isDragDrop && position == 2)
                      ((ImageView) vg.findViewById(R.id.image)).setImageResource(R.drawable.ic_dragdrop2);
                   else
                      ((ImageView) vg.findViewById(R.id.image)).setImageResource(iaToolbarIcons[position]);
                    return vg;
                }
            };

            hToolbar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    doToolbar(position);
                }
            });

            final String[] msg = "Add Note,Add Sub-Note,Drag and Drop,Mindmap/outline Mode,Toggle Tasks Done,Search,Bookmarks,Delete Notes,Copy Links,Cut Links,Collapse Tree,Expand Tree,Night/Day Mode".split(",");

            hToolbar.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    Toast.makeText(TreeViewActivity.this, msg[position], Toast.LENGTH_LONG).show();
                    return true;
                }
            });

            hToolbar.setAdapter(dataAdapter);

        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    DbSQL openDb() {
        return openDb(currentNetwork);
    }

    DbSQL openDb(String network) {
        dbOpened ++;
        return new DbSQL(this, network);
    }

    void closeDb(DbSQL dbSql) {
        if (dbSql == null)
          return;
        try {
          Cursor c = dbSql.getCursor();
          if (c != null)
          if (!c.isClosed())
            c.close();

          dbSql.close();
          dbClosed ++;
        }
        catch (Exception ex) {
          this.finish();
        }
    }

    void createTree() {
        try {
                if (theTitle != null)
                if (theTitle.equals("notelynx_abort")) {
                    theTitle = "";
                    return;
                }

                DbSQL dbSql = openDb();
                if (dbSql.findNode(rootID) == null)
                    setRoot(1);
                closeDb(dbSql);

            // Async only required to prevent the display blocking for big networks
            if (treeSizeAtLeast(treeViewMode == TreeViewMode.OUTLINE.ordinal() ? 30 : 15)) {

                    if (displaying)
                      return;

                    displaying = true;
                    progDialog = new ProgressDialog(this);
                    progDialog.show();
                    new CreateTreeThread();
            }
            else
                _createTree();
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    boolean treeSizeAtLeast(int max) {
       treeSize = 0;
       treeMax = max;
       return treeSizeAtLeast_(rootID, "" + rootID);
    }

    boolean treeSizeAtLeast_(long linkID, String path) {
        try {
            if (treeSize >= treeMax)
              return true;

            treeSize ++;
            DbSQL dbSql = openDb();
            dbSql.findNode(linkID);
            String[] links = dbSql.getLinks();
            closeDb(dbSql);

            if (treeSize == 1 || expList.contains(path))
            for (int i = 0; i < links.length; i++) {
                long lid = Long.parseLong(links[i]);
                if (treeSizeAtLeast_(lid, path + "," + lid))
                  return true;
            }
        }
        catch (Exception ex) {
            handleException(ex);
        }
        return false;
    }

    void _createTree() {
        initTreeView();
        drawTree();
    }
    void initVars() {
        try {
            if (alTreeNodes == null)
                alTreeNodes = new ArrayList<TreeNode>();
            else
                alTreeNodes.clear();
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    void initTreeView() {
        try {
            initVars();
            insertIndex = 0;
            stack = new Stack<Long>();
            insertLinks(rootID, null, 0, -1, "0");
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    void insertLinks(long link, String linkType, int insetLevel, long parent, String path) {
    	try {
    		
    		DbSQL db = openDb();    		
    		db.findNode(link);
    		String[] links = db.getLinks();
    		String[] linkTypes = db.getLinkTypes();    		
	    	closeDb(db);    		
    		
    		TreeNode node = new TreeNode();
    		alTreeNodes.add(insertIndex, node);    		
    		
    		node.link = link;
    		node.linkTypes = linkType;
    		node.inset = insetLevel;
    		node.parent = parent;
    		
    		node.depthID = "a" + path + "c";
    		    		
    		// links skipped as children: the link back to the parent and, unless parents are shown, parent-type links
    		int pc = 0;    		
     		for (int i = 0; i < links.length; i++) {
    			boolean skipLink = false;
    			long id = Long.parseLong(links[i]);
    			boolean isParent = linkTypes[i].equals("1");
    			if (id == parent || (isParent && !showParents)) skipLink = true;
    			if (skipLink) ++pc;
    		}
    		
    		if (!stack.contains(link)) {    			
    			node.expandCount = links.length - pc;
    		}
    		
    		if (isCatLab) node.subCategoryLabels = getCategoryLabels(links, linkTypes, parent);
    		
    		String fullNodePath = PathList.getPath(alTreeNodes, insertIndex);
    		
    		if (insetLevel == 0 || expList.contains(fullNodePath)) {
	    		
    			if (stack.contains(link)) return;
    			
	    		if (links.length != linkTypes.length) throw new Exception("Mismatched Links: " + String.valueOf(links.length) + " " + String.valueOf(linkTypes.length));
	    		
	    		stack.push(link);
	    		
	    		for (int i = 0; i < links.length; i++) {
	    			
	    			boolean skipLink = false;    			
	    			long id = Long.parseLong(links[i]);
	    			boolean isParent = linkTypes[i].equals("1");
	    			if (id == parent || (isParent && !showParents)) skipLink = true;
	    			
	    			if (!skipLink) {
	    				insertIndex++;
	    				insertLinks(id, linkTypes[i], insetLevel + 1, link, path + "b" + String.valueOf(i));
	    			}
	    		}
	    		
	    		stack.pop();
    		}
    		
    	} catch(Exception e) {
    		handleException(e);
    	}
    	     
    }
  
    void drawTree() {
    	
    	validateCurrentNodePath(true);
    	
     	if (treeViewMode == TreeViewMode.OUTLINE.ordinal()) {
    		drawOutliner();
    	} else {
    		drawMindmap();
    	}
    	
    	handleShared();
    	
    }
    
    void drawTreeThread() {    	
    	
    	if (treeViewMode != TreeViewMode.OUTLINE.ordinal() && treeSizeAtLeast(50)) {
			progDialog = new ProgressDialog(this);
			progDialog.show();	
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					new DrawTreeThread();			
				}
			}, 100L);
    	} else {
    		drawTree();
    	}
    	
    }
    
    class DrawTreeThread implements Runnable {		
		DrawTreeThread() {
			new Thread(this).start();
		}
		@Override
		public void run() {
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							drawTree();
							drawTreeHandler.sendEmptyMessage(0);
						} catch (Exception e) {
							handleException(e);
						}
					}
				});
			} catch (Exception e) {
				handleException(e);
			}
		}
	}
    
    void handleShared() {
    	try {
    		if (MainActivity.isShared) {
    			
    			String text = "";
    			if (MainActivity.sharedText != null) text = MainActivity.sharedText;
    			
    			String subject = "";
    			if (MainActivity.sharedSubject != null) subject = MainActivity.sharedSubject;
    			
    			String title = subject;
    			if (title.length() == 0) title = text.substring(0, Math.min(text.length(), 64));
    			
    			MainActivity.isShared = false;
    			
    			DbSQL db = openDb();    			
    			long nodeID = db.createNode(title, text, "", "");
    			db.linkNodes(nodeID, rootID, "1", "3"); //this is always a child
    			closeDb(db);
    			
    	    	currentID = nodeID;
    	    		
    	    	subNote = true;
    	    	
    	    	Intent i = new Intent(TreeViewActivity.this, EditActivity.class);
	    		startActivityForResult(i, 0);
    			
    		}    		
    	} catch(Exception e) {
				handleException(e);
		}
    }
    
    String getImgPath(String noteStr) {
		try {
			String tempStr = noteStr.split(".png" + "\"")[0] + ".png";
			String imgPath = tempStr.split("src=\"")[1];
			if (imgPath.startsWith("/storage/emulated/0/")) {
				imgPath = imgPath.replace("/storage/emulated/0/", "");
			}			
			return imgPath;
		} catch(Exception e) {
			return null;
		}				
	}
    
    public void onClickMyIcon(String html) {
    	
    	try {
    		if (html.contains("onClick=\"run(")) {
    			String ar = html.split("'\\)\"><img ")[0];
    			String pack = ar.split("run\\('")[1];    		
    			Intent intent = getPackageManager().getLaunchIntentForPackage(pack);
    		    startActivity(intent);
    		} else if (html.contains("onClick=\"doc(")) {
    			String ar = html.split("'\\)\"><img ")[0];
    			String file = ar.split("doc\\('")[1];
    			
    			viewDoc(file);
    			
    		} else if (html.contains("onClick=\"www(")) {
    			String ar = html.split("'\\)\"><img ")[0];
       			String url = ar.split("www\\('")[1];
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
    		}
    	} catch(Exception e) { }
    }
    
    void viewDoc(String file) { 
	try {		
		Uri path;
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		
		if (file.startsWith("/")) {			
			path = Uri.fromFile(new File(file));
		} else {
			path = Uri.fromFile(getExternalFilesDir(file));
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setDataAndType(path, DisplayActivity.getMimeType(path.toString()));
		startActivity(intent); 
    } catch (Exception e) {
    	handleException(e);
	}
}
    
    void drawOutliner() {
    	       
    	try {
    		  		
    		calcDisplay();
    		
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.tree_row, R.id.label, new String[alTreeNodes.size()]) {
				@Override
				public View getView(final int position, View view, ViewGroup parent) {
					
					try {
					if (view == null) {
						view = getLayoutInflater().inflate(R.layout.tree_row, parent, false);			
					}
					
					// The row is the layout root, whose id drag and drop replaces by the position.
					LinearLayout llTreeRow = (LinearLayout) view;
					LinearLayout llTreeIndent = (LinearLayout) view.findViewById(R.id.llTreeIndent);
					TextView tvTreeCount = (TextView) view.findViewById(R.id.tvTreeCount);
					final ImageView ivTreeLinkType = (ImageView) view.findViewById(R.id.ivTreeLinkType);
					final ImageView ivCurrent = (ImageView) view.findViewById(R.id.ivCurrent);
					final ImageView ivIndent = (ImageView) view.findViewById(R.id.ivTreeIndent);
					LinearLayout llTreeItem = (LinearLayout) view.findViewById(R.id.llTreeItem);
					final TextView tvTreeCategories = (TextView) view.findViewById(R.id.tvTreeCategories);
					final TextView tvTreeTitle = (TextView) view.findViewById(R.id.tvTreeTitle);
					final TextView tvTreeBody = (TextView) view.findViewById(R.id.tvTreeBody);
					final ImageView ivTreeIcon = (ImageView) view.findViewById(R.id.ivTreeIcon);
					
					ivIndent.setImageResource(R.drawable.ic_invisible);
					
					final TreeNode treeNode = alTreeNodes.get(position);					
					
					ViewGroup.LayoutParams params = ivTreeLinkType.getLayoutParams();
					params.width = linkIconSize;
					params.height = linkIconSize;
					ivTreeLinkType.setLayoutParams(params);
					
					DbSQL db = openDb();
					db.findNode(treeNode.link);    		
		    		String linkTitle = db.getTitle();
		    		String linkNote = db.getNote();
		    		int linkNoteLen = linkNote.length();
		    		closeDb(db);
					
					ivTreeIcon.setVisibility(View.GONE);
					
					int iconWidth = 0;
					if (linkNote.contains("<img ") && linkNote.contains(".png" + "\"")) {
						String imgPath = getImgPath(linkNote);
						if (imgPath != null && !imgPath.startsWith("http")) {
							Uri imgUri = Uri.parse("file://" + getExternalFilesDir(null).toString() + "/" + imgPath);
							ivTreeIcon.setImageURI(imgUri); 
							
							ViewGroup.LayoutParams paramsLinkIcon = ivTreeIcon.getLayoutParams();
							iconWidth = (int)(linkIconSize * 1.3);
							paramsLinkIcon.width = iconWidth;
							paramsLinkIcon.height = (int)(linkIconSize * 1.3);
							ivTreeIcon.setLayoutParams(paramsLinkIcon);
							
							ivTreeIcon.setVisibility(View.VISIBLE);
						}
					} 
					
					if (linkTitle.startsWith("notelynx_")) handleException();
					
					setPaintFlags(tvTreeTitle);					
					setColours(isStruckOut(linkTitle));
								
					float width = displayWidth * 2;
					float sw = displayWidth - (linkIconSize * 4);
		
					String categories = "";
					if (isCatLab) categories = treeNode.subCategoryLabels;
					
					tvTreeCategories.setText(categories + " ");
					tvTreeCategories.setMaxLines(isTitleWrap ? 10 : 1);
					if (categories.length() == 0) tvTreeCategories.setMaxLines(0);
					
					tvTreeTitle.setPaintFlags(titlePaintFlags);
					
					llTreeRow.setBackgroundColor(Color.rgb(rowShade, rowShade, rowShade));
					tvTreeTitle.setBackgroundColor(Color.rgb(rowShade, rowShade, rowShade));
										
					tvTreeCategories.setTextColor(Color.rgb(catRed, catGreen, catBlue));
					tvTreeTitle.setTextColor(Color.rgb(titleShade, titleShade, titleShade));
	
					tvTreeBody.setTextColor(Color.rgb(bodyShade, bodyShade, bodyShade));
					
					tvTreeCount.setTextColor(Color.rgb(countShade, countShade, countShade));
					
					if (maxLines == 0 && linkNote.length() > 0) {						
						linkTitle += subtitleSymbol;
					} 
					
					String prefix = "";
					if (showNumbering) prefix = getNoteIdPrefix(treeNode, position);
					tvTreeTitle.setText(prefix + linkTitle);
					
					llTreeRow.setPadding(10, 6, 0, 6);				
					tvTreeCount.setPadding(0, 0, 15, 0);				
					llTreeItem.setPadding(15, 0, 0, 0);				
					tvTreeCount.setMaxLines(1);
									
					String fullNodePath = PathList.getPath(alTreeNodes, position);
					
					boolean isExpanded = expList.contains(fullNodePath); 
					if (treeNode.expandCount == 0 && !isExpanded) { 
						tvTreeCount.setText("+");
					} else if (expList.contains(fullNodePath)) {
						tvTreeCount.setText("-");  
					} else {
						tvTreeCount.setText(String.valueOf(treeNode.expandCount) + "+");
					}
					
					ivCurrent.setImageResource(getCurrentNoteIcon(fullNodePath.equals(currentNodePath)));
					
					final String htmlNote = linkNote;
	
					if (linkNoteLen > 0) {	
						String filtered;
						if (showCRLF) {
							String str = EditActivity.replaceTokens(linkNote, htmlTags, textTokens);
							filtered = removeHtml(str);						
						} else {
							filtered = removeHtmlAndWhiteSpace(linkNote);
						}
						
						if (filtered.length() > 2000) {
							int ml = (int) (maxLines * (displayWidth / (textSizeScale * 4)));								
							int len = Math.min(filtered.length(), ml);
							filtered = filtered.substring(0, len);
						}
						
						tvTreeBody.setText(filtered.trim());									
						tvTreeBody.setMaxLines(maxLines);
					} else {
						tvTreeBody.setMaxLines(0);
					}
					
					setLinkIcon(treeNode, ivTreeLinkType);
					
					int basePad = (int)(linkIconSize * 0.85);
					params = ivIndent.getLayoutParams();				
					
					if (position == 0) {
						params.width = basePad;
						tvTreeCount.setText("");
					} else {
						params.width = basePad + (linkIconSize * treeNode.inset);
					}
					ivIndent.setLayoutParams(params);

					
					tvTreeBody.setWidth((int)sw - iconWidth);
		
					float titleSizeBody = titleSize * (float)0.75;
					float titleSizeCB = titleSize * (float)0.65;					
					
					tvTreeBody.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSizeBody);
								
					if (isDragDrop) {
						tvTreeTitle.setMaxWidth((int) sw);
						tvTreeTitle.setMinWidth(300);
					} else {
						tvTreeTitle.setWidth((int) (isTitleWrap ? sw : width));
					}
					
					tvTreeCategories.setWidth((int) (isTitleWrap ? sw : width));
					
					tvTreeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);
					tvTreeTitle.setMaxLines((isTitleWrap ? 10 : 1));		
					
					tvTreeCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18 * textSizeScale);
								
					tvTreeCategories.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSizeCB);
					llTreeRow.setMinimumHeight(0);
		
					tvTreeTitle.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							if (isDragDrop) {
								if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){							
									try {
										addSelected(treeNode.depthID);
										setLinkIcon(treeNode, ivTreeLinkType);
										ClipData data = ClipData.newPlainText("", "");
										View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(tvTreeTitle);
										tvTreeTitle.startDrag(data, shadowBuilder, tvTreeTitle, 0);
									} catch (Exception e) {
										handleException(e);
									}
									return true;
								} else {
									return false;
								}
							} else {							
								gView = view;						
		    	    			gd.onTouchEvent(motionEvent);					
		    	    			return true;
							}
						}   
					});
					
					tvTreeBody.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View view, MotionEvent motionEvent) {
							if (isDragDrop) {
								if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){							
									try {
										addSelected(treeNode.depthID);
										setLinkIcon(treeNode, ivTreeLinkType);
										ClipData data = ClipData.newPlainText("", "");
										View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(tvTreeTitle);
										tvTreeTitle.startDrag(data, shadowBuilder, tvTreeTitle, 0);
									} catch (Exception e) {
										handleException(e);
									}
									return true;
								} else {
									return false;
								}
							} else {							
								gView = view;						
		    	    			gd.onTouchEvent(motionEvent);					
		    	    			return true;
							}
						}   
					});				 			
							
					if(isDragDrop) {
						llTreeRow.setOnDragListener(new MyDragListener());
						llTreeRow.setId(position);
					}
					
					ivTreeLinkType.setOnClickListener(new View.OnClickListener() {
	    				public void onClick(View view) {
	    					onClickMyLink(view, treeNode, ivTreeLinkType);
	    				}});
					
					ivTreeIcon.setOnClickListener(new View.OnClickListener() {
	    				public void onClick(View view) {
	    					onClickMyIcon(htmlNote);
	    				}});
					
					if (position != 0) llTreeIndent.setOnClickListener(new View.OnClickListener() {
	    				public void onClick(View view) {
	    					onClickMyExpandIcon(view);
	    				}});
					
				} catch (Exception e) {
					handleException(e);
				}
					
					return view;
				}
			};
			
			int m = 255;
			isNightMode = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).getBoolean("isNightMode", false);
			if (isNightMode) m = 0;		
			lvTree.setBackgroundColor(Color.rgb(m, m, m));
			
			lvTree.setAdapter(adapter);
			
			lvTree.setSelectionFromTop(listPosition, positionOffset);
			
			lvTree.setOnScrollListener(scrollListener);
			
		} catch (Exception e) {
			handleException(e);
		}
    	
    }
    
    String getNoteIdPrefix(TreeNode treeNode, int position) throws Exception {
		
		int pc = 0;
		String[] links = null, linkTypes = null;
		if (treeNode.parent > 0) {
			DbSQL db = openDb();
			db.findNode(treeNode.parent);    		
			links = db.getLinks();
			linkTypes = db.getLinkTypes();
			closeDb(db);
		}
    		
		depthKey = treeNode.depthID; 
		
		String id = depthKey.substring(1, depthKey.length() - 1);
		
		int ln;
		if (position > 0) {
			ln = Integer.parseInt(id.substring(id.lastIndexOf("b") + 1));
		} else {
			ln = Integer.parseInt(id);
		}
		ln++;
		// The links before this one that the tree does not show are not counted.
		if (links != null) pc = getParentCount(links, linkTypes, alTreeNodes.get(getParentPosition(position)).parent, ln - 1);
		int count = ln - pc;

		if (position == 0) return "";
		return String.valueOf(count) + ". ";
		
	}
    
    /**
     * Counts the links before index that insertLinks shows no row for: the link back to the
     * list's own parent and, unless parents are shown, the parent-type links.
     */
    int getParentCount(String[] links, String[] linkTypes, long parent, int index) {
		
		int count = 0;
		
		for (int i = 0; i < index; i++) {				
			if (Long.parseLong(links[i]) == parent || (linkTypes[i].equals("1") && !showParents)) {
				count++;
			}
		}
		return count;
	}
    
    void setLinkIcon(TreeNode treeNode, ImageView ivTreeLinkType) throws Exception {
		
    	String id = treeNode.depthID;
		
		if (treeNode.linkTypes == null) {
			if (selected.contains(id)) {
				ivTreeLinkType.setImageResource(R.drawable.ic_circle_s);
			} else {
				ivTreeLinkType.setImageResource(R.drawable.ic_circle);
			}
		} else if (treeNode.linkTypes.equals("1")) {
			if (selected.contains(id)) {
				ivTreeLinkType.setImageResource(R.drawable.ic_up_arrow_s);
			} else {
			ivTreeLinkType.setImageResource(R.drawable.ic_up_arrow);
			}
		} else if (treeNode.linkTypes.equals("2")) {
			if (selected.contains(id)) {
				ivTreeLinkType.setImageResource(R.drawable.ic_right_arrow_s);
			} else {
			ivTreeLinkType.setImageResource(R.drawable.ic_right_arrow);
			}
		} else if (treeNode.linkTypes.equals("3")) {
			if (selected.contains(id)) {
				ivTreeLinkType.setImageResource(R.drawable.ic_down_arrow_s);
			} else {
				ivTreeLinkType.setImageResource(R.drawable.ic_down_arrow);
			}
		} else {
			throw new Exception("Invalid Link Type: " + treeNode.linkTypes);
		}
		
	}
    

    	     
    void doTreeViewMode() {
    	setDisplayMode();
    	createTree();
    }

    void setDisplayMode() {
        hsvOutliner = findViewById(R.id.hsvOutliner);
        hsvMindmap = findViewById(R.id.hsvMindmap);
        vsvMindmap = findViewById(R.id.vsvMindmap);
        llMindMap = findViewById(R.id.llMindMap);
        llMindMapRight = findViewById(R.id.llMindMapRight);
        llMindMapLeft = findViewById(R.id.llMindMapLeft);
        if (treeViewMode != TreeViewMode.OUTLINE.ordinal()) {
            hsvMindmap.setVisibility(View.VISIBLE);
            hsvOutliner.setVisibility(View.GONE);
        }
        else {
            hsvOutliner.setVisibility(View.VISIBLE);
            hsvMindmap.setVisibility(View.GONE);
        }
    }
    void initTreeObserver() {
        // once the mindmap has been laid out, scroll to the saved position and centre it vertically
        final ViewTreeObserver observer = vsvMindmap.getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int topPadding = 0;
                if (treeViewMode != TreeViewMode.OUTLINE.ordinal())
                    if (! iscentred) {
                    iscentred = true;
                    hsvMindmap.scrollTo(mindmapXPosition, 0);
                    vsvMindmap.scrollTo(0, mindmapYPosition);
                    calcScreen();
                    int mmHeight = llMindMap.getHeight();
                    int dispHeight = (int)displayHeight - 200;
                    if(mmHeight < dispHeight) topPadding = (dispHeight/2 - mmHeight / 2);
                    vsvMindmap.setPadding(0, topPadding, 0, 0);
                }

            }
        };
        observer.addOnGlobalLayoutListener(listener);
    }

    /**
     * *****************************************************************************************
     * Mindmap drawing
     * *****************************************************************************************
     **/

    void drawMindmap() {

        calcDisplay();

        iscentred = false;
        inflater = getLayoutInflater();
        llMindMapLeft.removeAllViews();
        llMindMapRight.removeAllViews();

        mindNodeIndex = 0;
        drawMindmapMode();
    }

    void drawMindmapMode() {
        leftLinksCount = 0;
        isLeftMindMap = true;
        switch (TreeViewMode.values()[treeViewMode]) {
            case MINDMAP_LEFT: maxLeftLinks = 10000; break;
            case MINDMAP_RIGHT: maxLeftLinks = -1; break;
            case MINDMAP_FULL: maxLeftLinks = Math.round((float) alTreeNodes.get(0).expandCount / 2.0f); break;
        }
        addRootNodes();
    }


    void addRootNodes() {

        try {

            LinearLayout llN;
            LinearLayout llNR;
            LinearLayout llM;

            // left root node
            llN = createNodeLeft(mindNodeIndex);
            ImageView ivV = llN.findViewById(R.id.mmVLine);
            ivV.setVisibility(View.GONE);
            ImageView ivH = llN.findViewById(R.id.mmH2Line);
            ivH.setVisibility(View.GONE);
            LinearLayout llMN = llN.findViewById(R.id.llMindNode);
            llMN.setVisibility(View.GONE);
            llMindMapLeft.addView(llN);

            // right root node
            llNR = createNodeRight(mindNodeIndex);
            ImageView ivV2 = llNR.findViewById(R.id.mmVLine);
            ivV2.setVisibility(View.GONE);
            ImageView ivH2 = llNR.findViewById(R.id.mmH2Line);
            ivH2.setVisibility(View.GONE);
            llMindMapRight.addView(llNR);

            if (mindNodeIndex+1 < alTreeNodes.size()) {
                int cntIndent = alTreeNodes.get(mindNodeIndex).inset;
                int nextIndent = alTreeNodes.get(mindNodeIndex+1).inset;
                if (nextIndent > cntIndent) {
                    int cCountL = 0;
                    int cCountR = 0;
                    llM = llN.findViewById(R.id.llMM);
                    while ((mindNodeIndex+1 < alTreeNodes.size()) && (alTreeNodes.get(mindNodeIndex+1).inset == cntIndent+1)) {
                        if ((isLeftMindMap) && (leftLinksCount >= maxLeftLinks)) {
                            isLeftMindMap = false;
                            llM = llNR.findViewById(R.id.llMM);
                        }
                        if (isLeftMindMap) {
                            cCountL++;
                            if (cCountL == 1) ivH.setVisibility(View.VISIBLE);
                            else ivV.setVisibility(View.VISIBLE);
                        }
                        else {
                            cCountR++;
                            if (cCountR == 1) ivH2.setVisibility(View.VISIBLE);
                            else ivV2.setVisibility(View.VISIBLE);
                        }
                        leftLinksCount++;
                        mindNodeIndex++;
                        addNode(llM);
                    }
                }
            }

        } catch (Exception e) {handleException(e);}
    }


    void addNode(LinearLayout ll) {
        try {

            LinearLayout llN;
            if (isLeftMindMap) llN = createNodeLeft(mindNodeIndex);
            else llN = createNodeRight(mindNodeIndex);
            final ImageView ivV = llN.findViewById(R.id.mmVLine);  // vertical line for extra peers
            ivV.setVisibility(View.GONE);
            final  ImageView ivH = llN.findViewById(R.id.mmH2Line);  // short horizontal line to card
            ivH.setVisibility(View.GONE);
            ll.addView(llN);           // add node to parent linear layout

            if (mindNodeIndex+1 < alTreeNodes.size()) {
                int cntIndent = alTreeNodes.get(mindNodeIndex).inset;
                int nextIndent = alTreeNodes.get(mindNodeIndex+1).inset;
                if (nextIndent > cntIndent) {
                    int cCount = 0;
                    LinearLayout llM = llN.findViewById(R.id.llMM); // linear layout to contain peers
                    while ((mindNodeIndex+1 < alTreeNodes.size()) && (alTreeNodes.get(mindNodeIndex+1).inset == cntIndent+1)) {
                        cCount++;
                        if (cCount == 1) {
                            ivH.setVisibility(View.VISIBLE);
                        }
                        else {
                            ivV.setVisibility(View.VISIBLE);
                            llN.setPadding(0,25,0,25);
                        }
                        mindNodeIndex++;
                        addNode(llM);
                    }
                }
            }
        } catch (Exception e) {handleException(e);}
    }


    //** this node code is used for right side mindmap nodes **//
    LinearLayout createNodeRight (int cIndex) {
        LinearLayout llNode = null;

        try {  // add node here
            llNode = (LinearLayout) inflater.inflate(R.layout.mm_node, null);
            String categories = "";   // used if no subject labels
            final LinearLayout llMindNode = llNode.findViewById(R.id.llMindNode);
            final TextView tvMindCount = llNode.findViewById(R.id.tvMindCount);
            final ImageView ivMindLinkType = llNode.findViewById(R.id.ivMindLinkType);
            final TextView tvMindCats = llNode.findViewById(R.id.tvMindCategories);
            final TextView tvMindTitle = llNode.findViewById(R.id.tvMindTitle);
            final TreeNode tNode = alTreeNodes.get(cIndex);
            final ImageView ivCurrent = llNode.findViewById((R.id.ivCurrent));

            DbSQL myDb = openDb();
            myDb.findNode(tNode.link);
            String title = myDb.getTitle();
            String note = myDb.getNote();
            closeDb(myDb);

            float cardWidth = displayWidth * 2.0f;
            float textWidth = textSizeScale * 500.0f;


            setPaintFlags(tvMindTitle);
            setColours(isStruckOut(title));
            float depthScale;
            if (tNode.inset == 0) {
                depthScale = 1.4f;   // main root font
            }
            else if (tNode.inset == 1) {
                depthScale = 1.2f;   // branch font
            }
            else depthScale = 1.0f;  // leaf font
            String treePath = PathList.getPath(alTreeNodes, cIndex);
            boolean isInAL = expList.contains(treePath);
            if (cIndex == 0 ) tvMindCount.setText(" ");
            else if (tNode.expandCount == 0 && !isInAL ) tvMindCount.setText("  +");
            else if (isInAL) tvMindCount.setText("  -");
            else tvMindCount.setText(String.format("%2d+", tNode.expandCount));
            tvMindCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f*textSizeScale*depthScale);
            tvMindCount.setTextColor(fgcolor);
            tvMindCount.setBackgroundColor(bgcolor);
            tvMindCount.setId(cIndex);
            if(cIndex != 0) {
                tvMindCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { onClickMyExpandIcon(v);}
                });
            }
            ivCurrent.setImageResource(getCurrentNoteIcon(treePath.equals(currentNodePath)));  // mark the current note

            ViewGroup.LayoutParams paramsImg = ivMindLinkType.getLayoutParams();
            paramsImg.width = (int) (depthScale * linkIconSize);
            paramsImg.height = (int) (depthScale * linkIconSize);
            ivMindLinkType.setLayoutParams(paramsImg);
            setLinkIcon(tNode, ivMindLinkType);
            ivMindLinkType.setId(cIndex);
            ivMindLinkType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { onClickMyLink(v, tNode, ivMindLinkType);
                }
            });

            if (isCatLab) {
                categories = tNode.subCategoryLabels;
            }
            tvMindCats.setText(categories + " ");
            tvMindCats.setMaxLines(isTitleWrap ? 10 : 1);
            if (categories.length() == 0) tvMindCats.setMaxLines(0);

            tvMindCats.setTextColor(Color.rgb(catRed, catGreen, catBlue));
            tvMindCats.setMaxWidth((int) (isTitleWrap ? textWidth : cardWidth));

            tvMindCats.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 0.65f * titleSize * depthScale);

            if (note.length() > 0) title += subtitleSymbol;
            if (showNumbering) title = getNoteIdPrefix(tNode, cIndex) + title;
            tvMindTitle.setText(title);

            tvMindTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize * depthScale);
            tvMindTitle.setMaxWidth((int) (isTitleWrap ? textWidth : cardWidth));
            tvMindTitle.setMinimumWidth((int) (textSizeScale * 300.0f));
            tvMindTitle.setTextColor(Color.rgb(titleShade, titleShade, titleShade));
            tvMindTitle.setPaintFlags(titlePaintFlags);
            tvMindTitle.setId(cIndex);
            // in drag and drop mode a touch starts dragging the node, otherwise it goes to the gesture detector
            tvMindTitle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (isDragDrop) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            try {
                                addSelected(tNode.depthID);
                                setLinkIcon(tNode, ivMindLinkType);
                                v.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(v), v, 0);
                            } catch (Exception e) {handleException(e);}
                            return true;
                        }
                        return false;
                    }
                    gView = v;
                    gd.onTouchEvent(event);
                    return true;
                }
            });


            if (isDragDrop) {

                tvMindTitle.setOnDragListener(new MyDragListener());
                tvMindTitle.setId(cIndex);
            }

        } catch (Exception e) {handleException(e);}

        return(llNode);
    }


    //** this node code is ONLY used for LEFT mindmaps **//
    LinearLayout createNodeLeft (int cIndex) {
        LinearLayout llNode = null;
        try {
            llNode = (LinearLayout) inflater.inflate(R.layout.mm_node_left, null);
            String categories = "";
            final TextView tvMindCount = llNode.findViewById(R.id.tvMindCount);
            final ImageView ivMindLinkType = llNode.findViewById(R.id.ivMindLinkType);
            final TextView tvMindCats = llNode.findViewById(R.id.tvMindCategories);
            final TextView tvMindTitle = llNode.findViewById(R.id.tvMindTitle);
            final TreeNode tNode = alTreeNodes.get(cIndex);
            final ImageView ivCurrent = llNode.findViewById((R.id.ivCurrent));

            DbSQL myDb = openDb();
            myDb.findNode(tNode.link);
            String title = myDb.getTitle();
            String note = myDb.getNote();
            closeDb(myDb);

            float cardWidth = displayWidth * 2.0f;
            float textWidth = textSizeScale * 500.0f;

            setPaintFlags(tvMindTitle);
            setColours(isStruckOut(title));
            float depthScale;
            if (tNode.inset == 0) {
                depthScale = 1.4f;   // main root font
            }
            else if (tNode.inset == 1) {
                depthScale = 1.2f;   // branch font
            }
            else depthScale = 1.0f;  // leaf font
            String treePath = PathList.getPath(alTreeNodes, cIndex);
            boolean isInAL = expList.contains(treePath);
            if (cIndex == 0 ) tvMindCount.setText(" ");
            else if (tNode.expandCount == 0 && !isInAL ) tvMindCount.setText("  +");
            else if (isInAL) tvMindCount.setText("  -");
            else tvMindCount.setText(String.format("%2d+", tNode.expandCount));
            tvMindCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f*textSizeScale*depthScale);
            tvMindCount.setTextColor(fgcolor);
            tvMindCount.setBackgroundColor(bgcolor);
            tvMindCount.setId(cIndex);
            if(cIndex != 0) {
                tvMindCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { onClickMyExpandIcon(v);}
                });
            }
            ivCurrent.setImageResource(getCurrentNoteIcon(treePath.equals(currentNodePath)));  // mark the current note

            ViewGroup.LayoutParams paramsImg = ivMindLinkType.getLayoutParams();
            paramsImg.width = (int) (depthScale * linkIconSize);
            paramsImg.height = (int) (depthScale * linkIconSize);
            ivMindLinkType.setLayoutParams(paramsImg);
            setLinkIcon(tNode, ivMindLinkType);
            ivMindLinkType.setId(cIndex);
            ivMindLinkType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { onClickMyLink(v, tNode, ivMindLinkType);
                }
            });

            if (isCatLab) {
                categories = tNode.subCategoryLabels;
            }
            tvMindCats.setText(categories + " ");
            tvMindCats.setMaxLines(isTitleWrap ? 10 : 1);
            if (categories.length() == 0) tvMindCats.setMaxLines(0);

            tvMindCats.setTextColor(Color.rgb(catRed, catGreen, catBlue));
            tvMindCats.setMaxWidth((int) (isTitleWrap ? textWidth : cardWidth));

            tvMindCats.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 0.65f * titleSize * depthScale);

            if (note.length() > 0) title += subtitleSymbol;
            if (showNumbering) title = getNoteIdPrefix(tNode, cIndex) + title;
            tvMindTitle.setText(title);

            tvMindTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize * depthScale);
            tvMindTitle.setMaxWidth((int) (isTitleWrap ? textWidth : cardWidth));
            tvMindTitle.setMinimumWidth((int) (textSizeScale * 300.0f));
            tvMindTitle.setTextColor(Color.rgb(titleShade, titleShade, titleShade));
            tvMindTitle.setPaintFlags(titlePaintFlags);
            tvMindTitle.setId(cIndex);
            // in drag and drop mode a touch starts dragging the node, otherwise it goes to the gesture detector
            tvMindTitle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (isDragDrop) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            try {
                                addSelected(tNode.depthID);
                                setLinkIcon(tNode, ivMindLinkType);
                                v.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(v), v, 0);
                            } catch (Exception e) {handleException(e);}
                            return true;
                        }
                        return false;
                    }
                    gView = v;
                    gd.onTouchEvent(event);
                    return true;
                }
            });

            if (isDragDrop) {

                tvMindTitle.setOnDragListener(new MyDragListener());
                tvMindTitle.setId(cIndex);
            }

        } catch (Exception e) {handleException(e);}
        return(llNode);
    }

    /**
     * *****************************************************************************************
     * complex cat within cat
     * *****************************************************************************************
     **/
    public void selectCategoryItem(int ia) {
        try {
            String allCats = getCategories();

            String subCat = saCategories[ia];
            String subSubCats = getLinks(subCat, "3");  // type 3 is within category
            String[] saCats = subSubCats.split(" ");

            String scats = " ";
            for (String is: saCats) {
                if (allCats.contains(" "+is+" ")) scats += is + " ";
            }
            scats = scats.trim();

            if (scats.length() == 0) dialogSubCategories(Long.parseLong(subCat));
            else dialogCategories(scats);

        } catch (Exception e) { handleException(e); }

    }

    static String plural(int cnt) {
        if (cnt == 1) return("");
        return("s");
    }

    float calMod(float s1, float s2) {
        float inSetAdp = 1.0f;
        if (s1 == 2.0f || s2 == 2.0f) inSetAdp = 0.96f;
        else if (s1 == 1.5f || s2 == 1.5f) inSetAdp = 0.97f;
        else if (s1 == 1.25f || s2 == 1.25f) inSetAdp = 0.98f;
        else if (s1 == 0.75f || s2 == 0.75f) inSetAdp = 0.96f;
        else if (s1 == 0.50f || s2 == 0.50f) inSetAdp = 0.90f;
        else if (s1 < 0.5 || s2 < 0.5) inSetAdp = 0.75f;
        return(inSetAdp);
    }

    int getCurrentNoteIcon(boolean isCurrent) {
        int nodeIcon = R.drawable.ic_current_clear;
        if (isCurrent) nodeIcon = R.drawable.ic_current_blue;
        return(nodeIcon);
    }

    boolean isSpeech(char c) {
        return (c == '“' || c == '”' || c == '\"');
    }

	class TitlePopupListener implements Popup_menu.ReadyListener {
		
		public void ready(int index) {
			
			try{
			
				// index is the ordinal of the chosen TitleOption
				
				depthKey = TreeViewActivity.alTreeNodes.get(clickPosition).depthID;
				parentID = TreeViewActivity.alTreeNodes.get(clickPosition).parent;
				insParentID = parentID;
				insLinkPos = getLinkPos(clickPosition);
				
				sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
	
	
				switch (TitleOption.values()[index]) {
	
				case ADD:
					linkPos = getLinkPos(clickPosition);		
					dialogAddNote();
					break;
				
				case MOVE:
					if(clickPosition == 0){
						if(selected.trim().length() == 0 ){
							Toast.makeText(getApplicationContext(), "Selection Required, Tap Link Icons (colored arrows)", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					if(hasSelectedAncestor(clickPosition)){
						Toast.makeText(getApplicationContext(), "Cannot move from ancester", Toast.LENGTH_SHORT).show();
						return;
					}
					

					dialogMove();
					break;
	
				case CUT:
					
					doCancelSelected();
					selected = depthKey;
					doCut();
					break;

				case COPY:
					doCancelSelected();
					selected = depthKey;
					doCopy();
					break;
					
				case PASTE:
					
					long id = getOrCreateClipboardNodeId();
					
					DbSQL db = openDb();
					db.findNode(id);
					if(db.getLinksStr().length() == 0) {
						Toast.makeText(getApplicationContext(), "Nothing to paste", Toast.LENGTH_SHORT).show();
						closeDb(db);
						return;
					}
					closeDb(db);
	
					dialogPaste();
					break;
					
				case EDIT:

					quickEdit = true;
					quickEditDone = false;
					onClickMyTitle(gView);
	
					break;
	
				case DELETE:
					if(currentID == 1 || clickPosition == 0){
						Toast.makeText(getApplicationContext(), "Delete N/A", Toast.LENGTH_LONG).show();
						break;
					}
					db = openDb();
					db.findNode(currentID);
					String noteName = db.getTitle();
					closeDb(db);
					
					String path = PathList.getPath(alTreeNodes, clickPosition);
					expList.remove(path);
					
					Runnable deleteNote = new Runnable(){

						public void run(){

							deleteNoteThread();
						}
					};
					
					
					dialogOK(noteName, "Delete Note?", deleteNote);
	
					break;
	
				case QUICK_LIST:
					linkPos = getLinkPos(clickPosition);
					dialogQuickList("", true);
					break;
					
				case SMART_LIST:
					linkPos = getLinkPos(clickPosition);
					isGptList = true;
					showGptPrompt();
					break;
				
				case SMART_NOTE:
					linkPos = getLinkPos(clickPosition);
					isGptList = false;
					showGptPrompt();
					break;
					
				case CATEGORIZE:
					
					String sCat = getTopCats().trim();
					
					dialogCategories(sCat);
	
					break;
					
				case SORT:

					dialogSort();
					markChanged();
					break;
					
	
				case EXPAND_BRANCH:

					if(alTreeNodes.get(clickPosition).expandCount == 0){
						Toast.makeText(getApplicationContext(), "N/A", Toast.LENGTH_SHORT).show();
					}else{
						expandBranchThread(true);
					}

					break;
					
				case COLLAPSE_BRANCH:
					if(alTreeNodes.get(clickPosition).expandCount == 0){
						Toast.makeText(getApplicationContext(), "N/A", Toast.LENGTH_SHORT).show();
					}else{
						expandBranchThread(false);
					}
					break;
					
				case TOGGLE_SELECTION:
					if(clickPosition == 0) toggleSelected("a0c");
					else toggleSelected();

					getTreeState();
					drawTree();
						
					break;
					
				case SELECT_DONE:
					if(clickPosition == 0) toggleSelected("a0c");
					else selectDone();
					getTreeState();
					drawTree();
					break;
					
						
				case HOIST:
					doHoist();
					break;
					
				case BOOKMARK:
					toggleBookmark();
					break;
					
				case USE_CATEGORY:
					toggleCategory();
					break;
					
				case CLONE_COPY:
					dialogCopyClone(parentID);
					break;
					
				case CLONE_PASTE:
					dialogPasteClone();
					break;
					
				case SUM_LIST:
					sumList(currentID + "");
					markChanged();
					
				    Pair appendParms = testCombinedSortMode(currentID);

				    sort(currentID, appendParms);
					
					createTree();
					break;
	
				}
			}catch(Exception ex){handleException(ex);}
			
		}

	}
	

	
	enum TitleOption{// clicked title popup menu items
		ADD, MOVE, CUT, COPY, PASTE, EDIT, DELETE, QUICK_LIST, SMART_NOTE, SMART_LIST, CATEGORIZE, SUM_LIST, SORT, EXPAND_BRANCH, COLLAPSE_BRANCH, SELECT_DONE, TOGGLE_SELECTION, CLONE_COPY, CLONE_PASTE, HOIST, BOOKMARK, USE_CATEGORY
	}

	class MyMoveThread implements Runnable{

		boolean isSub;
		
		MyMoveThread(boolean isSub){
			
			try {
				this.isSub = isSub;
				new Thread(this).start();
			} catch (Exception e) {
				handleException(e);
			}
		}
		
		public void run(){	
				
			try {
				
				ArrayList<Long> alClipboardIds = new ArrayList<Long>();
				ArrayList<String> alClipboardLinkTypes = new ArrayList<String>();
				
				if(!isMoveBottom) selected = selected.replace(depthKey, "");// disable destination from selected list
				
				doCut(alClipboardIds, alClipboardLinkTypes);
				
				if(!isSub) recalcLinkPos();
	
				doPaste(isSub, alClipboardIds, alClipboardLinkTypes);
						
				moveHandler.sendEmptyMessage(isSub? MOVE_SUB_LINK:MOVE_LINK);

			} catch (Exception e) {
				handleException(e);
			}
		}
	}

    class MyDragListener implements View.OnDragListener
    {
        @Override
        public boolean onDrag(View v, DragEvent event)
        {
            try
            {
                clickPosition = v.getId();
                TreeNode treeNode = alTreeNodes.get(clickPosition);
                DbSQL db = openDb();
                db.findNode(treeNode.link);
                String title = db.getTitle();
                closeDb(db);
                setColours(isStruckOut(title));

                switch (event.getAction())
                {
                    case DragEvent.ACTION_DROP:
                        if(hasSelectedAncestor(clickPosition))
                        {
                            v.setBackgroundColor(isNightMode?Color.rgb(0,0,0):Color.rgb(255,255,255));
                            Toast.makeText(getApplicationContext(), "Cannot move from ancester", Toast.LENGTH_SHORT).show();
                            selected = "";
                            isDragDrop = false;
                            setToolbar();
                            drawTree();
                            break;
                        }

                        String path =  PathList.getPath(alTreeNodes, clickPosition);
                        boolean expanded = expList.contains(path);
                        isDragDrop = false;
                        setToolbar();
                        currentID = treeNode.link;
                        depthKey = insDepthKey = treeNode.depthID;

                        if( !expanded && clickPosition != 0)
                        {
                            currentLinkType = treeNode.linkTypes;
                            parentID = insParentID = alTreeNodes.get(clickPosition).parent;
                            insLinkPos = getLinkPos(clickPosition);
                            int parentPos = getParentPosition(clickPosition);
                            insParentLinkType = alTreeNodes.get(parentPos).linkTypes;
                            parentDepthPattern = null;
                            if (parentPos != -1)
                            {
                                parentDepthPattern = getDepthPattern(parentPos);
                            }
                            insParentLinkType = alTreeNodes.get(parentPos).linkTypes;

                            parentDepthPattern = null;
                            if (parentPos != -1)
                            {
                                parentDepthPattern = getDepthPattern(parentPos);
                            }
                            moveThread(false);
                        }
                        else
                        {
                            expList.add(path);
                            moveThread(true);
                        }

                        // The sorted-list check looks at the list dropped into: the parent's
                        // beside a collapsed row, otherwise the target's own.
                        long iID = (!expanded && clickPosition != 0)?parentID: currentID;
                        Pair assignIDBoolPair = testCombinedSortMode(iID);
                        if((Boolean) assignIDBoolPair.first)Toast.makeText(getApplicationContext(), "Sorted List", Toast.LENGTH_LONG).show();
                        break;

                    case DragEvent.ACTION_DRAG_ENTERED:
                        v.setBackgroundColor(isNightMode?Color.rgb(50,50,127):Color.rgb(200,200,255));
                        break;

                    case DragEvent.ACTION_DRAG_STARTED:
                        lastDragID = -1;
                        break;

                    case DragEvent.ACTION_DRAG_EXITED:
                        v.setBackgroundColor(isNightMode?Color.rgb(0,0,0):Color.rgb(255,255,255));
                        break;
                }
            }
            catch (Exception e) {handleException();}
            return true;
        }
    }

    class Callback implements OpenAIAPI.Callback
    {
        public void onSuccess(String generatedText, Context context)
        {
            ((Activity) context).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if(gptCancelled) return;
                        gptCancelled = true;
                        progDialog.cancel();
                        if(isGptList) dialogQuickList(generatedText.trim(), true);
                        else
                        {
                            String txt = gptPrompt + "\n" + generatedText.trim();
                            gptGeneratedText = generatedText;
                            dialogQuickList(txt, false);
                        }
                    }
                    catch(Exception e){handleException(e);}
                }
            });
        }

        public void onError(String errorMessage, Context ctx)
        {
            ((Activity) ctx).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if(gptCancelled) return;
                        gptCancelled = true;
                        progDialog.cancel();
                        String msg = responseCodeMsg(errorMessage);
                        if(msg == null)msg = errorMessage;
                        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                    }
                    catch(Exception e){handleException(e);}
                }
            });
        }
    }

}
