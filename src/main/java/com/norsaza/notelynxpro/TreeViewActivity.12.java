package com.norsaza.notelynxpro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;
import java.util.ArrayList;

public class TreeViewActivity extends Activity{
	
	String currentNetwork;
	long currentID, parentID;
	View gView;
	int clickPosition, linkPos;
	String orphanNotes;
	String selected;
	boolean isGptList = true;

	public  static boolean quickEdit = false, quickEditDone = false;


	
	ArrayList<Long> alBookmarks;
	
	class TitlePopupListener implements Popup_menu.ReadyListener {
		
		public void ready(int index) {
			
			try{
			
				// index is the ordinal of the chosen TitleOption
				
				depthKey = TreeViewActivity.alTreeNodes.get(clickPosition).depthID;
				parentID = TreeViewActivity.alTreeNodes.get(clickPosition).parent;
				insParentID = parentID;
				// The insert parent and position are captured here, before any dialog runs, so
				// later tree changes do not alter where an insert goes.
				insLinkPos = getLinkPos(clickPosition);
				
				sharedPrefs = getSharedPreferences("MyPrefsFile", 0);
	
	
				// The menu index is mapped to an option by ordinal, so the popup menu must list
				// its items in exactly the order of the TitleOption constants.
				switch (TitleOption.values()[index]) {
	
				case ADD:
					linkPos = getLinkPos(clickPosition);		
					dialogAddNote();
					break;
				
				case MOVE:
					// The root row may be moved only when a selection already exists; other rows
					// can be moved without one.
					if(clickPosition == 0){
						if(selected.trim().length() == 0 ){
							Toast.makeText(getApplicationContext(), "Selection Required, Tap Link Icons (colored arrows)", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// Moving is refused when an ancestor of the clicked row is selected, since
					// that would move a node under its own branch.
					if(hasSelectedAncester(clickPosition)){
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
					// An empty link string on the clipboard node means nothing has been cut or
					// copied, so the database is closed here and the paste dialog is skipped.
					if(db.getLinksStr().length() == 0) {
						Toast.makeText(getApplicationContext(), "Nothing to paste", Toast.LENGTH_SHORT).show();
						closeDb(db);
						return;
					}
	
					dialogPaste();
					break;
					
				case EDIT:

					quickEdit = true;
					quickEditDone = false;
					onClickMyTitle(gView);
	
					break;
	
				case DELETE:
					// Node 1 and the row at position 0 are never deleted.
					if(currentID == 1 || clickPosition == 0){
						Toast.makeText(getApplicationContext(), "Delete N/A", Toast.LENGTH_LONG).show();
						break;
					}
					db = openDb();
					db.findNode(currentID);
					String noteName = db.getTitle();
					closeDb(db);
					
					String path = PathList.getPath(alTreeNodes, clickPosition);
					// The path is removed from the expanded list before the confirm dialog, so it
					// stays removed even if the delete is cancelled.
					expList.remove(path);
					
					Runnable deleteNote = new Runnable(){

						public void run(){

							deleteNoteThread();
						}
					};
					
					
					// The delete runs only after the user confirms in the dialog.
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

					// A branch with an expandCount of zero has nothing to expand or collapse.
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
					// On the root row, selection uses the fixed key "a0c" instead of the clicked
					// node's depth key.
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
					
				// The summed list is re-sorted using the combined sort mode, then the tree is
				// rebuilt so the new totals appear.
				case SUM_LIST:
					sumList(currentID + "");
					markChanged();
					
				    // The sort mode is read again after sumList, so the sort sees the list as
				    // changed by the sum.
				    Pair appendParms = testCombinedSortMode(currentID);

				    sort(currentID, appendParms);
					
					createTree();
					break;
	
				}
			}catch(Exception ex){handleException(ex);}
			
		}

	}
	

	
	/**
	 * The constant order is part of the menu contract; add new options only where the popup lists
	 * them.
	 */
	enum TitleOption{// clicked title popup menu items
		ADD, MOVE, CUT, COPY, PASTE, EDIT, DELETE, QUICK_LIST, SMART_NOTE, SMART_LIST, CATEGORIZE, SUM_LIST, SORT, EXPAND_BRANCH, COLLAPSE_BRANCH, SELECT_DONE, TOGGLE_SELECTION, CLONE_COPY, CLONE_PASTE, HOIST, BOOKMARK, USE_CATEGORY
	}
	

	
	class LinkAndTitle{
		
		String link, title;
		
		public LinkAndTitle(String link, String title){
			this.link = link;
			this.title=  title;
		}
	}
	
	class BookmarkPopupListener implements Popup_menu.ReadyListener {
		
		public void ready(int index) {
			
			try{

				setRoot(alBookmarks.get(index));
				
				createTree();
			}catch(Exception ex){handleException(ex);}
			
		}
	}
	
	class CategoriesPopupListener implements Popup_menu.ReadyListener {
		public void ready(int menuItem) {
			selectCategoryItem(menuItem);
		}
	}
	



	static ArrayList<TreeNode> alTreeNodes;
	int insLinkPos;
	long insParentID;
	

	enum TreeViewMode {
		OUTLINE, MINDMAP_RIGHT, MINDMAP_LEFT, MINDMAP_FULL
	}
	
	
	class ExpandBranchThread implements Runnable{

		ExpandBranchThread(){
			new Thread(this).start();
		}

		public void run(){

			try {

				expandBranch();
								
				// The displaying flag stays set from before initTreeView until a handler on the UI
				// thread clears it after the dialog is dismissed.
				TreeViewActivity.displaying = true;
				
				initTreeView();
	
				// now we need to go to the UI Thread to draw

				runOnUiThread(new Runnable() {
					public void run(){
						try{
							
							drawTree();
							expandBranchHandler.sendEmptyMessage(0);
							
						}catch(Exception ex){handleException(ex);}
					}
				});
			} catch (Exception ex) {
				handleException(ex);	
			}

		}
	}
	
	

	
	class CreateTreeThread implements Runnable{

		CreateTreeThread(){

			new Thread(this).start();
		}

		public void run(){

			try {

				
				initTreeView();	
	
				// now we need to go to the UI Thread to draw

				runOnUiThread(new Runnable() {
					public void run(){
						try{
							
							drawTree();
							createTreeHandler.sendEmptyMessage(0);
							
						}catch(Exception ex){handleException(ex);}
					}
				});
			} catch (Exception ex) {
				handleException(ex);	
			}

		}
	}
	
	final Handler expandBranchHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {

			try{
				progDialog.dismiss();
				TreeViewActivity.displaying = false;			
			}catch(Exception ex){handleException(ex);}
		}
	};
	
	final Handler createTreeHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {

			try{
				progDialog.dismiss();
				TreeViewActivity.displaying = false;			
			}catch(Exception ex){handleException(ex);}
		}
	};


	
	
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
				
				// When the move target is not the bottom, the destination's depth key is stripped
				// from the selection so the destination is not cut along with the other selected
				// nodes.
				if(!isMoveBottom) selected = selected.replace(depthKey, "");// disable destination from selected list
				
				doCut(alClipboardIds, alClipboardLinkTypes);
				
				// Link positions are recalculated after the cut and before the paste, because
				// removing links can shift the saved insert position; a sublink paste skips this
				// step.
				if(!isSub) recalcLinkPos();
	
				doPaste(isSub, alClipboardIds, alClipboardLinkTypes);
						
				// The message value tells the handler the kind of move: 1 for a sublink move, 0
				// for a sibling move.
				moveHandler.sendEmptyMessage(isSub? 1:0);

			} catch (Exception e) {
				handleException(e);
			}
		}
	}
	
	boolean isMoveBottom = false;
	
	class MyPasteNoteThread implements Runnable{

		long noteID;
		int linkPos;
		MyPasteNoteThread(long noteID, int linkPos){
			
			try {
				this.noteID = noteID;
				this.linkPos = linkPos;
				
			    new Thread(this).start();				
				
			} catch (Exception e) {
				handleException(e);
			}
		}

		public void run(){

			try {
				pasteNote(noteID, linkPos);

				pasteNoteHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				handleException(e);
			}

		}
	}
	
	final Handler pasteNoteHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {

			try{
							
				markChanged();


				_createTree();
				progDialog.dismiss();
				
			}catch(Exception ex){handleException(ex);}
		}
	};
	
	class MyPasteThread implements Runnable{

		String linkType, linkCompliment;
		boolean isSublink;
		MyPasteThread(String linkType, boolean isSublink){
			
			try {
				this.linkType = linkType;
				this.linkCompliment = EditActivity.getLinkTypeCompliment(linkType);
				// A blank complement means the link type is unknown; the exception stops the
				// thread from starting, and handleException reports the error.
				if(linkCompliment.equals(" ")) throw new Exception("Invalid Link Type: " + this.linkType);
				this.isSublink = isSublink;
			    new Thread(this).start();				
				
			} catch (Exception e) {
				handleException(e);
			}
		}

		public void run(){

			try {
				pasteLinks(linkType, linkCompliment, isSublink);

				pasteHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				handleException(e);
			}

		}
	}
	
	final Handler pasteHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {

			try{
							
				markChanged();


				_createTree();
				progDialog.dismiss();
				
			}catch(Exception ex){handleException(ex);}
		}
	};
	
	class MyDelThread implements Runnable{

		MyDelThread(){
			
			try {
				new Thread(this).start();

				
			} catch (Exception e) {
				handleException(e);
			}
		}

		public void run(){

			try {
								
			    String sCutIDs = getCutIDs();
			    // An empty ID string means nothing is selected; the loop is skipped, but the
			    // handler still runs so the progress dialog is dismissed.
			    if(sCutIDs.length() > 0 ){
			    	
			    	String[] parms = sCutIDs.trim().split(" ");
			    	
			    	for(String nextID: parms){
			    	
			    		// currentID is overwritten for each ID, because deleteNote works on the
			    		// currentID field.
			    		currentID = Long.parseLong(nextID);
			    		
			    		// Node 1 is skipped even when it appears in the cut list.
			    		if(currentID != 1) deleteNote();
			    		
			    	}
			    	markChanged();
			    	selected = "";// reset
			    }
			    	
				delHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				handleException(e);
			}

		}
	}
	
	final Handler delHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {

			try{

				// The clipboard is emptied after a delete so that deleted notes cannot be pasted.
				emptyClipboard(false);
				
				_createTree();	
				progDialog.dismiss();
				
			}catch(Exception ex){handleException(ex);}
		}
	};
	
	class MyCutThread implements Runnable{
		
		MyCutThread(){
			
			try {
				new Thread(this).start();
			} catch (Exception e) {
				handleException(e);
			}
		}
		
		public void run(){

			try {
										
			    String sCutIDs = getCutIDs();
			    if(sCutIDs.length() > 0 ){
			    	
			    	String[] parms = sCutIDs.trim().split(" ");
			    	
			    	for(String nextID: parms){
			    	
			    		long id = Long.parseLong(nextID);
			    		
			    		// Each cut ID is added to the clipboard one at a time.
			    		addToClipboard(id, false);
				    	
			    	}
			    	
			    	markChanged();
			    	selected = "";// reset
			    }

				cutHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				handleException(e);
			}
		}
	}

	final Handler cutHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {

			try{
				
				_createTree();
							
				progDialog.dismiss();
				
				reportClipItems();
				
			}catch(Exception ex){handleException(ex);}
		}
	};

	
	class OrphanScanThread implements Runnable{

		OrphanScanThread(){

			new Thread(this).start();
		}

		public void run(){

			try {
				Orphans n = new Orphans(getApplicationContext(), currentNetwork);

				orphanNotes = n.getOrphanNotes();
							
				// Only the length of the orphan string goes in the message; the handler reads the
				// text from orphanNotes.
				orphanScanHandler.sendEmptyMessage(orphanNotes.length());//len only
				
			
			} catch (Exception ex) {
				handleException(ex);
			}

		}
	}
	
	class MyDeleteNoteThread implements Runnable{

		MyDeleteNoteThread(){
			
			new Thread(this).start();
		}

		public void run(){

			try {
				// A successful delete sends 0 to the handler, and a failed one sends 1.
				int what = deleteNote() ? 0 : 1;

				deleteNoteHandler.sendEmptyMessage(what);
			} catch (Exception e) {
				handleException(e);
			}
		}
	}
	
	class ExpandTreeThread implements Runnable{

		ExpandTreeThread(){

			new Thread(this).start();
		}
	
		public void run(){

			try {
				doExpandTree();
				
				initTreeView();
				
				expandTreeHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				handleException(e);
			}

		}
	}

	String depthKey;
	PathList expList;
	
	static boolean displaying = false;
	SharedPreferences sharedPrefs;


}
