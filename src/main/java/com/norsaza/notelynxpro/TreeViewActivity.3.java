package com.norsaza.notelynxpro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import java.util.ArrayList;

public class TreeViewActivity extends Activity {
        
    long currentID;
    long parentID;
    long insParentID;
    String currentNetwork;
    ListView lvTree;
    View gView;
    GestureDetector gd;
    boolean isNightMode;
    boolean newClip = true;
    boolean subNote = true;
    static ArrayList<TreeNode> alTreeNodes;
    PathList expList;
    String selected;
    int insLinkPos;
    int clickPosition;
    String depthKey;
    String insDepthKey;
    String currentNodePath = "";
    
    //defaults
    public static String GPT_APIKEY = "";
    public static float GPT_TEMP = 0;
    public static int GPT_TIMEOUT = 30;
    
    public static boolean quickEdit = false;
    public static boolean quickEditDone = false;
    static boolean zoomBarShowing = false;

    boolean wideDisplay;
    
    class TreeNode{
        public String depthID;
        public String linkTypes;
        public String subCategoryLabels;
        long link;
        long parent;
        int inset;
        int expandCount;
    }//node class

    boolean isCatLab;
    static String subtitleSymbol;
    static int treeViewMode;
    static int maxLines;
    static int mindmapXPosition;
    static int mindmapYPosition;

    String[] linkTypes;
    int noStikeOutFlags;
    String currentLinkType;
    public static boolean isFoundNote = false;
    SharedPreferences sharedPrefs;
    static boolean sortAscending = true;
    int listPosition;
    int positionOffset;
    int toolbarScrollPos;
    boolean isTitleWrap;
    int linkPos;
    boolean doSort;
    boolean isDragDrop = false;
    boolean showParents;
    boolean showNumbering = false;
    boolean showCRLF = false;
    boolean showOrphanLinks = false;
    
	long rootID;

    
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

	        // Per-network settings are stored under keys prefixed with currentNetwork, so the same
	        // preference names hold separate values for each network.
	        treeViewMode = sharedPrefs.getInt(currentNetwork + "treeViewMode",getDefaultTreeViewMode());
	        llTree1.setBackgroundColor(isNightMode ? 0xff000000 : 0xffffffff);
	        
	        currentNetwork = sharedPrefs.getString("currentNetwork", null);
	        if (currentNetwork == null || currentNetwork.equals("networkList")) {
	            setDefaults();
	            // Dividing by zero throws ArithmeticException, which the catch below hands to
	            // handleException(e), so none of the per-network settings after this point are
	            // read when there is no current network or it is "networkList".
	            int forceError = 1 / 0; // abort loading and go to the exception handler
	        }
	        rootID = loadRootID();
	        // A null root link falls back to setDefaults() and loading continues.
	        if (isNullLink(rootID)) setDefaults();
	        String expStr = sharedPrefs.getString(currentNetwork + "expandList", "");
	        
	        expList = new PathList(expStr);
	        listPosition = sharedPrefs.getInt(currentNetwork + "listPosition", 0);
	        positionOffset = sharedPrefs.getInt(currentNetwork + "positionOffset", 0);
	        mindmapXPosition = sharedPrefs.getInt(currentNetwork + "mmxPosition",0);
	        mindmapYPosition = sharedPrefs.getInt(currentNetwork + "mmyPosition",0);
	        currentID = sharedPrefs.getLong("currentID", 1);
	        maxLines = sharedPrefs.getInt(currentNetwork + "maxLines",3);
	        // A negative stored line count is reset to the default of 3. Zero is kept as it is.
	        if (maxLines < 0) maxLines = 3;
	        subtitleSymbol = sharedPrefs.getString("subtitleSymbol","..");
	        showParents = sharedPrefs.getBoolean(currentNetwork + "showParents",false);
	        showNumbering = sharedPrefs.getBoolean(currentNetwork + "showNumbering",false);
	        showCRLF = sharedPrefs.getBoolean(currentNetwork + "showCRLF",false);
	        isTitleWrap = sharedPrefs.getBoolean(currentNetwork + "lineWrap",true);
	        isCatLab = sharedPrefs.getBoolean(currentNetwork + "catLabels",true);
	        noStikeOutFlags = -329;
	        doSort = sharedPrefs.getBoolean("doSortKey", false);
	        insParentID = sharedPrefs.getLong("parentID",0);
	        clickPosition = sharedPrefs.getInt("clickPositionKey", -1);
	        newClip = true;
	        EditActivity.justCreated = true;
	        subNote = sharedPrefs.getBoolean("subNoteKey",true);

	        selected = sharedPrefs.getString(currentNetwork + "selected", " ");

	        loadCurrentNodePath();
	        
	        showOrphanLinks = false;


	        // gView is a field, not a parameter, so these callbacks act on whichever view was
	        // stored in gView before the gesture reached the detector.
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

	            // quickEdit is set before onClickMyTitle runs, so a double tap opens the note
	            // through the same path as a single tap but with quickEdit on. quickEditDone is
	            // cleared so the new edit is not taken as already finished.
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
        // getTreeState() runs first so the list position, offset and other view state it collects
        // are current before they are written below.
        getTreeState();
        
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The sort request is always stored as false, so a sort flag survives only until the next
        // save.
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
        // The node path is written to the database bookmarks node, not to preferences, so it
        // persists even though it is not in this editor.
        saveCurrentNodePath();
        editor.putString(currentNetwork + "selected", selected);
        saveRootID(rootID);
        editor.putLong("currentID", currentID);
        editor.putBoolean(currentNetwork + "showZoomBar", zoomBarShowing); 
        editor.putBoolean(currentNetwork + "sortAscending", sortAscending); 
        // commit() writes synchronously, so the values are on disk before the caller moves on, for
        // example before EditActivity is started in insertNote.
        editor.commit();
    }
    
    public void onClickMyTitle(View view) {
        try{
            // In modes other than 0 each item view's id is its tree position. In list mode (0) the
            // position comes from the ListView row that holds the clicked view.
            if (treeViewMode != 0)clickPosition = view.getId();
            else clickPosition = lvTree.getPositionForView((View) view.getParent());
            displayNote();
        }
        catch(Exception e){
            handleException();
        }
    }
    
    /**
     * Returns the index of the first tree node whose depthID occurs as a substring of selected, or
     * -1 when none does or when the lookup throws.
     */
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
    
    /**
     * The current node path is kept as the note text of a dedicated bookmarks node. Its links and
     * link types are read first and written back unchanged, so only the note text changes.
     */
    void saveCurrentNodePath()
    {
    	try {
    		long idPathLink = getOrCreateBookmarksNodeId();
    		
    		DbSQL dbSQL = openDb();
    		dbSQL.findNode(idPathLink);
    		String link = dbSQL.getLinksStr();
    		String linkTypes = dbSQL.getLinkTypesStr();
    		dbSQL.updateNode((Long)idPathLink, "notelynx_bookmarks", currentNodePath != null ? currentNodePath : "", link, linkTypes);
    		closeDb(dbSQL);
    	}
    	catch(Exception e) {
    		handleException(e);
    	}
    }
    
    /**
     * Reads the bookmarks node's note text into currentNodePath and then normalises it without
     * requiring a comma.
     */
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
    
    /**
     * Normalises currentNodePath: null becomes "", and so does a path starting with a comma. With
     * mustHaveComma, a path containing no comma is cleared as well.
     */
    void validateCurrentNodePath(boolean mustHaveComma)
    {
    	if (currentNodePath == null) currentNodePath = "";
    	if (currentNodePath.startsWith(",")) currentNodePath = "";
    	if (mustHaveComma && !currentNodePath.contains(",")) currentNodePath = "";
    }
    
    
    /**
     * The declaration order must match the menu options in dialogAddNote, because the chosen index
     * is mapped through values()[n].
     */
    enum addNoteOption {
        AddTop,AddHere,AddSubList;
    }
    
    /**
     * The target is chosen in this order: the first selected node, then the saved node path, then
     * a lone root node.
     */
    void doAddNote(){
        try{
        	
    		loadCurrentNodePath();
        	
            // A selection containing "ca" is refused, since this action needs a single node.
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
                		// The selection is cleared and the tree redrawn so the user can pick a
                		// single node.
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


    /**
     * Inserts a new note as a sibling at the clicked node's link position under the same parent.
     * The parent is also kept in insParentID, which saveState stores as "parentID".
     */
    void doInsertNote(){
        try{

            currentID = (long)alTreeNodes.get(clickPosition).link;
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
    
    /**
     * The new empty node is created and linked before saveState(), so the saved currentID already
     * points at it when EditActivity opens.
     */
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
            // These keys hand the parent, link position and link type over to EditActivity through
            // the shared preferences file.
            editor.putLong("parentIDkey",parentID);
            editor.putInt("linkPosKey", linkPos);
            editor.putString("linkTypeKey","3");
            editor.commit();
            // subNote = false marks the note as an insertion among siblings rather than as a
            // child, and saveState() has already run with the old value.
            subNote = false;
            startActivityForResult(new Intent(this,EditActivity.class),0);
        }
        catch(Exception e){
            handleException(e);
        }
    }



    /**
     * Unlike doAddNote, position 0 is accepted here, so the root can receive a child. A tree of a
     * single node always uses position 0.
     */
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
            // The selection is cleared only after getFirstSelectedPosition() has used it.
            selected = ""; //after retrieving first selected position above

            currentID = (long)alTreeNodes.get(clickPosition).link;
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

    /**
     * The clicked node's path is added to the expand list so the new child is visible when the
     * tree is drawn again.
     */
    void addSubNote(){
        try{
            String path = PathList.getPath(alTreeNodes,clickPosition);
            expList.add(path);

            sharedPrefs = getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("linkTypeKey","3");
            // Here the parent is currentID, the clicked node itself, and not its parent, because
            // the new note becomes its child.
            editor.putLong("parentIDkey",currentID);
            editor.commit();

            addNote("1","3"); //defaults
        }
        catch(Exception e){
            handleException(e);
        }
    }
    
    /**
     * currentID must hold the parent when this is called. After the link is made it is replaced
     * with the new node's id, which EditActivity then edits.
     */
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
            // Position 0 is the top node, which has no siblings, so it can only take a sub-note
            // and the menu is skipped.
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
                            	// AddTop moves up to the parent's row and adds the new note as a
                            	// child of that parent node.
                            	clickPosition = getParentPosition(clickPosition);
                                
                                depthKey = alTreeNodes.get(clickPosition).depthID;
                                insParentID = alTreeNodes.get(clickPosition).parent;
                                insLinkPos = getLinkPos(clickPosition);
                                currentID = (long)alTreeNodes.get(clickPosition).link;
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
                                // AddHere uses the parentID and linkPos fields as they stand at
                                // the time of the tap.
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
            
            // The night mode flag is read again from preferences instead of from the isNightMode
            // field.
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
    
    /**
     * The declaration order must match the options in dialogPasteClone for the values()[n] lookup.
     */
    enum pasteCloneOption {
        CloneTop,CloneHere,CloneSubList;
    }

    void dialogPasteClone(){
        try{
            if(isCancelledCopyNote()){
               Toast.makeText(getApplicationContext(), "Nothing to paste", Toast.LENGTH_SHORT).show();
               return;
            }
            // The top node only accepts a clone as a child, so the menu is skipped.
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
                                currentID = (long)alTreeNodes.get(clickPosition).link;
                                currentLinkType = alTreeNodes.get(clickPosition).linkTypes;
                                String path = PathList.getPath(alTreeNodes,clickPosition);
                                expList.add(path);
                                // Passing -1 as the link position pastes under currentID, the
                                // parent row selected just above.
                                pasteNoteThread(currentID, -1);
                                break;

                            case CloneHere:
                                linkPos = getLinkPos(clickPosition);
                                pasteNoteThread(parentID, linkPos);
                                break;

                            case CloneSubList:
                                Clone2SubList();
                         }
                         // markChanged() runs after any of the three options.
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

}
