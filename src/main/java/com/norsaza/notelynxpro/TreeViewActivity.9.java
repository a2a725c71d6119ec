package com.norsaza.notelynxpro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Stack;

public class TreeViewActivity extends Activity {

    boolean wideDisplay;
    class TreeNode {
        int inset;
        long link;
        public String linkTypes;
        public String subCategoryLabels;
        long parent;
        public String depthID;
        int expandCount;
    }

    public static int dbOpened;
    public static int dbClosed;


    boolean isNightMode;

    int fgcolor;
    int bgcolor;
    int tcCo; // textColor
    int bcGe;
    int bcLt;
    int sfTi; // StrikeOut Flags
    int tcTi; // Title Color
    int tcBo; // Border Color
    int tcCR;
    int tcCG;
    int tcCB;

    int strikeOutFlags; // Will Be Set At Runtime
    int noStikeOutFlags;

    static int treeViewMode; // 0=outline 1=mindmap_right 2=mindmap_left 3=mindmap_both

    String[] links;

    int linkIconSize;
    Display display;
    String currentNetwork;

    float textSizeScale;
    float titleSize;
    float iconScale;
    int treeSize;
    int treeMax;
    SharedPreferences sharedPrefs;
    String selected;
    float displayWidth;
    float displayHeight;
    int currentExpansion;
    PathList expList;
    boolean isDragDrop = false;
    ArrayList<Long> alNodeID;
    int clickPosition;
    int linkPos;
    long rootID;
    String theTitle = "";
    boolean showOrphanLinks = false;
    boolean newClip = true;
    String currentNodePath = "";

    void setColours(boolean withStrikeOut) {
        if (isNightMode) {
            fgcolor = Color.WHITE;
            bgcolor = Color.BLACK;
            tcCo = 255;
            bcLt = 75;
            bcGe = 0;
            if (withStrikeOut) {
                sfTi = strikeOutFlags; // StrikeOut on completeTasks
                tcTi = 127;
                tcBo = 255 - 153;
                tcCR = 255 - 143;
                tcCG = 255 - 143;
                tcCB = 255 - 143;
            }
            else {
                sfTi = noStikeOutFlags;
                tcTi = 255;
                tcBo = 255 - 65;
                tcCR = 255 - 95;
                tcCG = 255 - 95;
                tcCB = 255 - 95;
            }
        }
        else {
            fgcolor = Color.BLACK;
            bgcolor = Color.WHITE;
            tcCo = 0;
            bcLt = 205;
            bcGe = 255;
            if (withStrikeOut) {
                sfTi = strikeOutFlags;  // Will Be Set By First Execution Of: setPaintFlags(title);
                tcTi = 127;
                tcBo = 255 - 103;
                tcCR = 255 - 93;
                tcCG = 255 - 93;
                tcCB = 255 - 93;
            }
            else {
                sfTi = noStikeOutFlags;
                tcTi = 0;
                tcBo = 255 - 175;
                tcCR = 255 - 135;
                tcCG = 255 - 135;
                tcCB = 255 - 135;
            }
        }
    }

    /**
     * -329 acts as the not-yet-read marker for the flags. The first TextView passed in supplies
     * the base flags, and the strike-out flags are derived from them.
     */
    void setPaintFlags(TextView tv) { // only needs doing once
        if (noStikeOutFlags == -329) {
            noStikeOutFlags = tv.getPaintFlags();
            strikeOutFlags = noStikeOutFlags | Paint.STRIKE_THRU_TEXT_FLAG;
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
            // The text scale is held to 0.25 to 2 and the icon scale to 0.5 to 2. This bounds the
            // icon to a quarter to four times its base size.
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
            // 30 dp is converted to pixels and then scaled by both the text and icon factors. For
            // example, at density 2 with scales 1.5 and 1 the icon is 90 px.
            linkIconSize = (int) (30.0 * metrics.density);
            linkIconSize = (int) (linkIconSize * textSizeScale * iconScale);
            titleSize = 16 * textSizeScale;
            // A screen counts as wide only when one of its sides is at least 1200 px. Wide screens
            // get titles 1.35 times larger.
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

    /**
     * Builds a regex that matches every depth ID sharing the parent of row n. IDs have the form
     * "a" + parts joined by "b" + "c", so "a0b3b7c" gives "a0b3b\d+c". Row 0 is the root and
     * returns its own literal ID.
     */
    String getDepthPattern(int n) {
        if (n == 0)
            return "a0c";

        // Assumes n is a valid index into alTreeNodes and that depthID starts with "a", ends with
        // "c" and uses "b" as the only separator.
        final TreeNode tn = alTreeNodes.get(n);
        final String depthID = tn.depthID;
        final String[] depthIDs = depthID.replace("a","").replace("c","").split("b");

        String currentDepth = "a";
        // The last part is dropped so the pattern covers all siblings at that depth, not only the
        // clicked node.
        for (int i = 0; i < depthIDs.length - 1; i++)
            currentDepth += depthIDs[i] + "b";

        currentDepth += "\\d+c";
        return currentDepth;
    }

    /**
     * Adds to the selection every sibling of the clicked row whose title is struck out. Only nodes
     * with link above 1 are looked up, so the root is never added.
     */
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

                        // The depth ID is appended without a duplicate check, so a sibling that is
                        // already selected is added a second time.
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

    /**
     * Toggles each sibling of the clicked row on its own: selected siblings are removed and
     * unselected ones are added. The root (link 1) is never added.
     */
    void toggleSelected() {
        try {
            final String depthPattern = getDepthPattern(clickPosition);
            for (TreeNode tn: alTreeNodes) {
                final String depthID = tn.depthID;
                if (depthID.matches(depthPattern)) {
                    // The selection is a plain concatenation of depth IDs. Because each ID is
                    // closed by "c", "a0b1c" does not match inside "a0b12c".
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

    /**
     * Walks upward from row n. Each time the inset drops below the smallest inset seen so far,
     * that row is the next ancestor. The row counts if its depth ID is selected or if its link ID
     * is among the selected link IDs.
     */
    boolean hasSelectedAncester(int n) { // n is position in treeview
        boolean found = false;
        final TreeNode tn_current = alTreeNodes.get(n);
        // Padding with spaces keeps the whole-token match in line 282 exact, so ID 12 does not
        // match inside 112.
        final String selectedIDs = " " + getSelectedIDs() + " ";
        int insetStart = tn_current.inset;
        for (int i = n - 1; i >= 0; i--) {
            TreeNode tn = alTreeNodes.get(i);
            // Only strictly shallower rows are tested, so siblings and their subtrees at the same
            // or deeper inset are skipped.
            if (tn.inset < insetStart)
            if (selected.contains(tn.depthID) || selectedIDs.contains(" " + tn.link + " ")) {
                found = true;
                break;
            }
            // The threshold is narrowed after the test so that further rows must be shallower
            // still to be ancestors.
            if (tn.inset < insetStart)
                insetStart = tn.inset;
        }
        return found;
    }

    boolean isSelectedID(long id) {
        // Pads with spaces so that only whole IDs match, not digit substrings.
        return (" " + getSelectedIDs() + " ").contains(" " + id + " ");
    }

    /**
     * Returns the link IDs of selected rows as a space-separated list. A link that appears on
     * several rows is listed once per row.
     */
    String getSelectedIDs() {
        String syncID = "";
        for (TreeNode tn: alTreeNodes)
        if (selected.contains(tn.depthID))
          syncID += tn.link + " ";

        return syncID.trim();
    }

    /**
     * The checks run in a fixed order: root-only selection first, then empty selection. The
     * clipboard is emptied before the delete thread starts, so the deleted IDs are not mixed with
     * an earlier clip.
     */
    void doDelete() {
        try {
            showOrphanLinks = false;
            // A selection of only the root ID "a0c" cannot be deleted.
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

    ProgressDialog progDialog;
    void delThread() {
        try {
            progDialog = new ProgressDialog(this);
            progDialog.setTitle("Delete");
            progDialog.setMessage("Please wait...");
            progDialog.show();

            // The constructor starts the thread. delHandler is expected to dismiss progDialog.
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
                // getCutIDs unlinks the nodes before this loop runs, so each note is already
                // detached from its parent when deleteNote runs.
                String delID = getCutIDs();
                if (delID.length() > 0) {
                    String[] delIDs = delID.trim().split(" ");
                    for (String sid : delIDs) {
                        currentID = Long.parseLong(sid);
                        // ID 1 is the root and is never deleted.
                        if (currentID != 1)
                            deleteNote();
                    }
                    markChanged();
                    selected = "";
                }
                // The handler is notified even when nothing was selected, so the progress dialog
                // is still closed.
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

            // Unlike delete and cut, copy tests for an empty selection before it tests for the
            // root.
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
            // Copies the selected link IDs, including the root's ID if the root's depth ID is part
            // of the selection. The tree is not unlinked.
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

    /**
     * Scans bottom-up and skips row 0, the root. Removing later links first keeps the link
     * positions of earlier siblings valid for getLinkPos.
     */
    String getCutIDs() {
        String delIDs = "";
        try {
            for (int i = alTreeNodes.size() - 1; i > 0; i--) {
                final String depthID = alTreeNodes.get(i).depthID;
                if (selected.contains(depthID)) {
                    long link = alTreeNodes.get(i).link;
                    if (link != 1) { // ignore Root
                        long parent = alTreeNodes.get(i).parent;
                        // The position is read before unlinking, because each unlink shifts the
                        // parent's later link positions.
                        int lp = getLinkPos(i);
                        DbSQL dbSql = openDb();
                        int retCode = dbSql.unlink(parent, lp);
                        closeDb(dbSql);
                        // If an unlink fails, the loop stops. The IDs collected so far are still
                        // returned, and the links already unlinked stay unlinked.
                        if (retCode != 0)
                            throw new Exception("Unlink Error: " + retCode);

                        // IDs are prepended, so the result keeps top-to-bottom tree order even
                        // though the scan runs upward.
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
        // A selection made only of spaces counts as empty.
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
                // Cut uses the same unlinking as delete but keeps the notes and moves their IDs to
                // the clipboard.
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
        // The selection is cleared only when something is selected or alNodeID is set. The node
        // path is always reset and saved.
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

           // A struck-out title is un-struck, unless it is shorter than 3 characters. The root is
           // never struck out.
           if (isStruckOut(theTitle)) {
              if (theTitle.length() < 3)
                 return;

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
        if (selected.equals("")) {
            Toast.makeText(this, "Selection Required, Tap Link Icons (colored arrows)", Toast.LENGTH_SHORT).show();
            return;
        }
        // The change is marked before any title is updated.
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
           // The new mode is saved and then reloaded, so the colours come from the stored state.
           saveState();
           loadState();
           getTreeState();
           drawTree();
       }
       catch (Exception ex) {
          handleException(ex);
       }
   }

   /**
    * Never returns 0, so a collapsed tree still counts as depth 1.
    */
   int calcExpansion() {
       int mx = expList.calcLongestPath();
       if (mx == 0)
           mx = 1;

       return mx;
   }

    void doCollapseTree() {
        currentExpansion = calcExpansion();
        // When clearing the expansion list leaves the depth unchanged, the tree was already at its
        // minimum level.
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

    /**
     * Expands the tree by one level. Every node above the new layer that has children and whose
     * link is not yet on an expanded path is added to the expansion list.
     */
    void doExpandTree() {
        currentExpansion = calcExpansion();
        int layer = currentExpansion + 1;
        int n = 0;

        // The comma-separated paths are turned into space-padded link tokens for whole-ID
        // matching. The loop below appends to the same string, so one link is expanded only once
        // even when it appears on several rows.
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

                // drawTree touches views, so it must run on the UI thread after the tree is built
                // in the background.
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
            HorizontalListView tetList = (HorizontalListView)findViewById(R.id.treeListview);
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

            tetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    doToolbar(position);
                }
            });

            final String[] msg = "Add Note,Add Sub-Note,Drag and Drop,Mindmap/outline Mode,Toggle Tasks Done,Search,Bookmarks,Delete Notes,Copy Links,Cut Links,Collapse Tree,Expand Tree,Night/Day Mode".split(",");

            tetList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    Toast.makeText(TreeViewActivity.this, msg[position], Toast.LENGTH_LONG).show();
                    return true;
                }
            });

            tetList.setAdapter(dataAdapter);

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

    static boolean displaying = false;
    /**
     * The "notelynx_abort" title skips a single rebuild and then resets the title.
     */
    void createTree() {
        try {
                if (theTitle != null)
                if (theTitle.equals("notelynx_abort")) {
                    theTitle = "";
                    return;
                }

                DbSQL dbSql = openDb();
                // If the current root no longer exists, the root is reset to 1.
                if (dbSql.findNode(rootID) == null)
                    setRoot(1);
                closeDb(dbSql);

            // Async only required to prevent the display blocking for big networks
            if (treeSizeAtLeast(treeViewMode == 0 ? 30 : 15)) {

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

    /**
     * Counts the visible nodes depth-first and stops as soon as max is reached. It does not count
     * the whole tree.
     */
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

            // The root's children are always visited. Other nodes are visited only when their
            // comma-joined path from the root is in the expansion list.
            if (treeSize == 1 || expList.contains(path))
            for (int i = 0; i < links.length; i++) {
                long lid = Long.parseLong(links[i]);
                if (treeSizeAtLeast_(lid, path + "," + lid))
                  return true;
            }
        }
        catch (Exception ex) {
            // On an error the method returns false, so the tree is drawn synchronously.
            handleException(ex);
        }
        return false;
    }

    void _createTree() {
        initTreeView();
        drawTree();
    }

    /**
     * This field is static, so every instance of the activity shares the same node list.
     */
    static ArrayList<TreeNode> alTreeNodes;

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

    int insertIndex;

    Stack<Long> stack;

    void initTreeView() {
        try {
            initVars();
            insertIndex = 0;
            stack = new Stack<Long>();
            // The tree is rebuilt from rootID at inset 0 with depth part "0", which gives the root
            // the ID "a0c".
            insertLinks(rootID, null, 0, -1, "0");
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }
}
