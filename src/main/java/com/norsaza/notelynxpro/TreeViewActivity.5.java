package com.norsaza.notelynxpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public class TreeViewActivity extends Activity {

  class TreeNode {
    public String depthID;
    public String subCategoryLabels;
    public String linkTypes;
    int inset, expandCount;
    long link, parent;
  }

  PathList expList;
  ProgressDialog progDialog;
  ArrayList<Long> alBookmarks;
  int listPosition, positionOffset, linkPos, clickPosition, insLinkPos, insertIndex;
  String currentNetwork, selected, currentLinkType, curLinkType;
  String[] linkTypes, links;
  SearchDialog searchDialog = null;
  long currentID, rootID, insParentID;
  boolean wideDisplay, isExpanding, showOrphanLinks = false, isNightMode, newClip = true;
  TextView tvPasteLabel;
  static ArrayList<TreeNode> alTreeNodes;
  static int treeViewMode;
  String currentNodePath = "";
  Stack<Long> stack;
  SharedPreferences sharedPrefs;
  ListView lvTree;
  ArrayList<CheckBox> alCheckBox;
  ArrayList<Long> alNodeID;
  float titleSize;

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
      // The dialog is built once and reused. Only its night and wide display settings are
      // refreshed on each call.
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
              // The ids found by the search replace the clipboard as a new, unpasted clip.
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
      // The clicked row's node becomes the new root of the tree, then the full hoist runs.
      rootID = alTreeNodes.get(clickPosition).link;
      doHoist(rootID);
    } catch (Exception e) { handleException(e); }
  }

  /**
   * Makes id the displayed root. Selection and scroll position are reset, and expList is cleared
   * before the tree is rebuilt, because the saved expanded paths refer to the old root.
   */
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

  /**
   * Returns -1 for row 0. Otherwise it walks upward to the nearest row with a smaller inset. If no
   * such row exists, it stops at row 0.
   */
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
      // In list mode the row position comes from the ListView through the clicked view's parent.
      // In the other mode the view id holds the position.
      int viewID = (treeViewMode == 0) ? lvTree.getPositionForView((View)v.getParent()) : v.getId();
      toggleSelected(alTreeNodes.get(viewID).depthID);
      getTreeState();
      setLinkIcon(treeNode, icon);
    } catch (Exception e) { handleException(e); }
  }

  public void onClickMyExpandIcon(View v) {
    try {
      int position = (treeViewMode == 0) ? lvTree.getPositionForView((View)v.getParent()) : v.getId();
      TreeNode treeNode = alTreeNodes.get(position);
      String curPath = PathList.getPath(alTreeNodes, position);
      // A row counts as expanded when its path is stored in expList.
      if (expList.contains(curPath)) {
        // collapse node:
        int inset = treeNode.inset;
        // The rows after this one that have a greater inset are its visible descendants. Removing
        // them stops at the first row that is not deeper, or at the end of the list.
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
        // The "a" and "c" markers are stripped from the depthID before it is passed on as the path
        // prefix.
        curPath = treeNode.depthID.replace("a", "").replace("c", "");
        // New rows go directly below the clicked row.
        insertIndex = position + 1;
        // The ancestors' links are seeded so that insertLinks can detect a node that links back to
        // one of them.
        initStack(position);
        insertLinks(treeNode.link, null, treeNode.inset, treeNode.parent, curPath);
        // After the insertion, the row at position+1 is removed.
        alTreeNodes.remove(position + 1);
      }
      getTreeState();
      drawTreeThread();
    } catch (Exception e) { handleException(e); }
  }

  class ExpandBranchThread implements Runnable {
    /**
     * The constructor starts the thread, so creating the object is enough to run it.
     */
    ExpandBranchThread() { new Thread(this).start(); }

    @Override
    public void run() {
      try {
        expandBranch();
        displaying = true;
        initTreeView();
        // drawTree touches views, so it must run on the UI thread. The handler message is sent
        // only after drawing finishes.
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
      // Decides whether expandNode adds paths to expList or removes them.
      this.isExpanding = isExpanding;
      progDialog = new ProgressDialog(this);
      progDialog.setMessage("Working...");
      progDialog.show();
      new ExpandBranchThread();
    } catch (Exception e) { handleException(e); }
  }

  void expandBranch() {
    try {
      // A fresh stack means cycle detection starts empty for each branch operation.
      stack = new Stack<>();
      String curPath = PathList.getPath(alTreeNodes, clickPosition);
      expandNode(alTreeNodes.get(clickPosition).link, curPath);
    } catch (Exception e) { handleException(e); }
  }

  void expandNode(long linkTo, String curPath) {
    DbSQL dbIn = openDb();
    try {
      // The stack holds the links on the current recursion path. A link that is already on it
      // would loop forever, so the branch stops there.
      if (stack.contains(linkTo)) { return; }
      stack.push(linkTo);
      dbIn.findNode(linkTo);
      String[] cLinks = dbIn.getLinks();
      String[] linkAtt = dbIn.getLinkTypes();
      // The database is closed before recursing, so nested calls do not hold this handle open.
      closeDb(dbIn);
      if (isExpanding) {
        if (!expList.contains(curPath)) {
            expList.add(curPath);
        }
      } else { expList.remove(curPath); }

      boolean hasFolders = false;
      for (int i = 0; i < cLinks.length; i++) {
        // Only links of type "3" (shown as "Child" in the paste toggle) are followed as
        // sub-branches.
        if (linkAtt[i].equals("3")) {
          hasFolders = true;
          long linkTo2 = Long.parseLong(cLinks[i]);
          String curPath2 = curPath + "," + linkTo2;
          expandNode(linkTo2, curPath2);
        }
      }
      // A node with no type-3 children has nothing to expand, so its path is never kept in
      // expList.
      if (!hasFolders) { expList.remove(curPath); }
      stack.pop();
    } catch (Exception e) { handleException(e); }
  }

  /**
   * Fills the stack with the link of every ancestor row, from the parent up to row 0.
   */
  void initStack(int position) {
    stack = new Stack<>();
    int idx = position;
    while (idx > 0) {
      // Each call moves up one inset level, so the loop ends once row 0 is reached.
      idx = getTreeNodeParentPosition(idx);
      stack.push(alTreeNodes.get(idx).link);
    }
  }

  /**
   * Same walk as getParentPosition, except that row 0 is not special-cased.
   */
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
      // Each tap cycles the paste link type in the order Child "3", Friend "2", Parent "1", then
      // back to Child. Any other value is left unchanged.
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
      // Inverts every checkbox rather than checking them all.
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
      // The loop runs bottom-up so that unlinking a later sibling does not shift the link
      // positions of earlier ones still to be processed. Row 0, the root, is never cut.
      for (int i = alTreeNodes.size()-1; i > 0; i--) {
        TreeNode treeNode = alTreeNodes.get(i);
        if (selected.contains(treeNode.depthID)) {
          // Link 1 is never cut.
          if (treeNode.link != 1) {
            // The two output lists are filled in step, so index i of alLinkType belongs to index i
            // of alToLink.
            alToLink.add(treeNode.link);
            alLinkType.add(treeNode.linkTypes);

            int linkPos = getLinkPos(i);
            String curPath = PathList.getPath(alTreeNodes, i);
            expList.remove(curPath);
            unlinkFrom = treeNode.parent;
            int rc = dbIn.unlink(unlinkFrom, linkPos);
            // A nonzero return code aborts the remaining unlinks through the exception handler.
            // The database handle is left open in that case.
            if (rc != 0) { throw new Exception("Unlink Error: " + rc); }
          }
        }
      }
      closeDb(dbIn);
    } catch (Exception e) { handleException(e); }
  }

  void doPaste(boolean linkToNode, ArrayList<Long> alToLink, ArrayList<String> alLinkType) {
    try {
      // If linkToNode is true, links are appended to the current node. Otherwise they are inserted
      // under insParentID at insLinkPos.
      long parentID = linkToNode ? currentID : insParentID;
      String compLinkType, linkType;
      DbSQL dbIn = openDb();
      int idx = 0;
      Iterator<Long> iterator = alToLink.iterator();
      while (iterator.hasNext()) {
        long nodeID = iterator.next();
        // alLinkType is read by the same index as alToLink, so both lists must have the same
        // length and order.
        linkType = alLinkType.get(idx);
        compLinkType = EditActivity.getLinkTypeCompliment(linkType);
        // A node is never linked to itself.
        if (nodeID != parentID) {
          if (linkToNode) { dbIn.linkNodes(nodeID, parentID, compLinkType, linkType); }
          else {
            dbIn.insertNodes(nodeID, parentID, insLinkPos, compLinkType, linkType);
          }
          // Each pasted node is re-sorted, and the parent is re-sorted once after the loop.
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
      // Returns the last link of the node. An empty link list throws, which is caught, and 0 is
      // returned.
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
        // If the current node occurs more than once with the same link type, the last match wins.
        // If there is no match, insLinkPos keeps its previous value.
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
        // matches() treats parentDepthID as a regular expression, not as a literal string.
        if (treeNode.depthID.matches(parentDepthID)) {

          if (link == treeNode.link) {

            // A null linkTypes matches only a null linkType.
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
      // The bracketed entry marks the current mode. Any mode other than 0 or 2 shows AUTO (1) as
      // current.
      String modes = "Local Sort OFF,LocalSort [ AUTO ],Local Sort ON";
      int sortMode = getSortMode(currentID);

      switch (sortMode) {
        case 0:
          modes = "Local Sort [ OFF ],Local Sort AUTO,Local Sort ON";
          break;
        case 2:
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
                setSortMode(currentID, 0);
                break;
              case 1:
                setSortMode(currentID, 1);
                break;
              case 2:
                itemChecked = "ON";
                setSortMode(currentID, 2);
                break;
            }
            DbSQL dbIn = openDb();
            dbIn.findNode(alTreeNodes.get(clickPosition).link);
            String title = dbIn.getTitle();
            closeDb(dbIn);
            String toastMessage = title + " = Local Sort [ " + itemChecked + " ]";
            // Choosing ON goes on to the direction prompt, which does the sort and the redraw. OFF
            // and AUTO sort and redraw here.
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
                setSortDir(currentID, 0);
                itemChecked = "Ascending";
                break;
              case 1:
                setSortDir(currentID, 1);
                itemChecked = "Descending";
                break;
            }
            DbSQL dbIn = openDb();
            dbIn.findNode(alTreeNodes.get(clickPosition).link);
            String title = dbIn.getTitle();
            closeDb(dbIn);
            // The direction appears in the message only when status is "ON".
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

  /**
   * The order must match the menu items in dialogStyleSheets, because the selected index is mapped
   * through values().
   */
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
                // currentID is set before DisplayActivity starts. Each style option uses its own
                // negative id.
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

  /**
   * Wraps the space-separated list in spaces so that " id " matches whole tokens only, and makes
   * sure node 1 is always present. For example, "" becomes " 1 ", "5 7" becomes " 1 5 7 ", and "1
   * 5" becomes " 1 5 ".
   */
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
      // The bookmark list is written as links, and the root id is written in the last argument,
      // which is the field loadRootID reads back through getLinkTypesStr.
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
      // If the bookmarks node holds no root, the per-network preference is used. If that is also
      // missing, the default is node 1.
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
      // The titles and alBookmarks are built in the same order, so the popup index selects the
      // matching id.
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
          // "_sprtr_" separates the title from the note text for Popup_menu.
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
      // The surrounding spaces keep "5" from matching inside "15".
      String strFind = " " + nodeID + " ";
      currentNodePath = dbIn.getNote();
      validateCurrentNodePath(false);
      if (bms.contains(strFind)) {
        String strReplace = " ";
        // Each match is replaced with a single space so the neighbouring tokens stay separated.
        // Because of the padding, node 1 comes back the next time the list is read.
        String result = bms.replace(strFind, strReplace);
        dbIn.updateNode(liHome, "notelynx_bookmarks", currentNodePath, result, "");
      }
      closeDb(dbIn);
    } catch (Exception e) { handleException(e); }
  }

}
