package com.norsaza.notelynxpro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.StrictMode;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

public class TreeViewActivity extends Activity {

	static ArrayList<TreeNode> alTreeNodes;
	
    ListView lvTree;
    
    int listPosition;
    int positionOffset;
    
    PathList expList;
    
    int insertIndex;
    
    boolean isNightMode, isCatLab, showParents, isTitleWrap;
    
    View gView;
    GestureDetector gd;
	  
    static int treeViewMode, maxLines;
    static String subtitleSymbol;
    
    ProgressDialog progDialog;
    
    boolean isDragDrop = false;
    
    String[] links;
    String[] linkTypes;
    
    String selected;
    
    int linkIconSize;
    
    boolean showNumbering = false;
    boolean showCRLF = false;
    
    int tcTi, tcBo, tcCo, tcCR, tcCG, tcCB, bcGe, sfTi;
    
    String currentNodePath = "";
    String depthKey;
    
    float titleSize, textSizeScale;
    
    long currentID;
    boolean subNote = true;
    
    public final static String[] htmlTags = new String[] { "<br>", "<br/>", "<br />", "&nbsp;", "<li>" };
    public final static String[] textTokens = new String[] { System.getProperty("line.separator"), System.getProperty("line.separator"), System.getProperty("line.separator"), " ", "* " };
    
    float displayWidth;
    
    long rootID;
    
    Stack<Long> stack;
    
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
    		
    		// depthID is "a" + the index path + "c", where each level appends "b" and its index in
    		// the parent's link list; e.g. root path "0", its third link gives "a0b2c".
    		// getNoteIdPrefix strips the "a"/"c" and reads the number after the last "b".
    		node.depthID = "a" + path + "c";
    		    		
    		// links skipped as children: the link back to the parent and, unless parents are shown, parent-type links
    		int pc = 0;    		
     		for (int i = 0; i < links.length; i++) {
    			boolean processLink = false;
    			long id = Long.parseLong(links[i]);
    			boolean isParent = linkTypes[i].equals("1");
    			if (id == parent || (isParent && !showParents)) processLink = true;
    			if (processLink) ++pc;
    		}
    		
    		// A node already on the recursion stack is a cycle back to an ancestor; its
    		// expandCount stays 0, so the row shows "+" and it is never descended into.
    		if (!stack.contains(link)) {    			
    			node.expandCount = links.length - pc;
    		}
    		
    		if (isCatLab) node.subCategoryLabels = getCategoryLabels(links, linkTypes, parent);
    		
    		// The path is taken from the list after this node is inserted, so it needs the node
    		// already at insertIndex.
    		String fullNodePath = PathList.getPath(alTreeNodes, insertIndex);
    		
    		// Only the root (inset 0) and nodes whose path is in the expanded list get their
    		// children added; collapsed nodes keep just the count.
    		if (insetLevel == 0 || expList.contains(fullNodePath)) {
	    		
    			// The stack holds the links on the current path from the root; returning here
    			// stops an endless recursion when links form a loop, after the node itself has
    			// been added.
    			if (stack.contains(link)) return;
    			
	    		if (links.length != linkTypes.length) throw new Exception("Mismatched Links: " + String.valueOf(links.length) + " " + String.valueOf(linkTypes.length));
	    		
	    		// Push before visiting the children and pop after, so the stack always equals the
	    		// ancestors of the node being expanded.
	    		stack.push(link);
	    		
	    		for (int i = 0; i < links.length; i++) {
	    			
	    			boolean processLink = false;    			
	    			long id = Long.parseLong(links[i]);
	    			boolean isParent = linkTypes[i].equals("1");
	    			// Same skip rule as the counting loop above; the two must stay in step or
	    			// expandCount will not match the number of child rows shown.
	    			if (id == parent || (isParent && !showParents)) processLink = true;
	    			
	    			if (!processLink) {
	    				// insertIndex is shared across the recursion; each child is inserted at
	    				// the next slot, which gives depth-first (pre-order) order in alTreeNodes.
	    				insertIndex++;
	    				// The path uses the index i into the full link list, skipped links
	    				// included, so numbering is later corrected by the parent count in
	    				// getNoteIdPrefix.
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
    	
     	if (treeViewMode == 0) {
    		drawOutliner();
    	} else {
    		drawMindmap();
    	}
    	
    	handleShared();
    	
    }
    
    void drawTreeThread() {    	
    	
    	// The progress dialog is only shown for the mindmap mode with at least 50 nodes; the 100
    	// ms delay lets the dialog draw before the work starts.
    	if (treeViewMode != 0 && treeSizeAtLeast(50)) {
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
			// The thread starts itself on construction, so creating an instance is enough to run
			// it.
			new Thread(this).start();
		}
		@Override
		public void run() {
			try {
				// The drawing is posted back to the UI thread because it touches views; the
				// background thread only does the handoff.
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
    			// Without a subject, the title is the first 64 characters of the text, or all of
    			// it if shorter.
    			if (title.length() == 0) title = text.substring(0, Math.min(text.length(), 64));
    			
    			// The flag is cleared before the node is written, so a failure below does not make
    			// the same share be imported again on the next draw.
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
			// Takes the text up to the first `.png"` and then the part after the first `src="`;
			// returns null when either is missing, as the index 1 lookup throws.
			String tempStr = noteStr.split(".png" + "\"")[0] + ".png";
			String imgPath = tempStr.split("src=\"")[1];
			// A path under /storage/emulated/0/ is made relative, because the caller prefixes it
			// with the app's external files directory.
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
    			// The target is the text between "run('" (or "doc('", "www('") and the "')\"><img
    			// " that follows; any parse failure is silently ignored.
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
			// A relative name is resolved inside the app's external files directory.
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
    		
    		// The adapter only uses the array for its size; every row is built from alTreeNodes in
    		// getView.
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.tree_row, R.id.label, new String[alTreeNodes.size()]) {
				@Override
				public View getView(final int position, View view, ViewGroup parent) {
					
					try {
					if (view == null) {
						view = getLayoutInflater().inflate(R.layout.tree_row, parent, false);			
					}
					
					LinearLayout llTreeRow = (LinearLayout) view.findViewById(R.id.llTreeRow);
					LinearLayout llTreeIndent = (LinearLayout) view.findViewById(R.id.llTreeIndent);
					TextView tvTreeCount = (TextView) view.findViewById(R.id.tvTreeCount);
					final ImageView ivTreeLinkType = (ImageView) view.findViewById(R.id.ivTreeLinkType);
					final ImageView ivTreeIndent = (ImageView) view.findViewById(R.id.ivCurrent);
					final ImageView ivAltIndent = (ImageView) view.findViewById(R.id.ivTreeIndent);
					LinearLayout llTreeItem = (LinearLayout) view.findViewById(R.id.llTreeItem);
					final TextView tvTreeCategories = (TextView) view.findViewById(R.id.tvTreeCategories);
					final TextView tvTreeTitle = (TextView) view.findViewById(R.id.tvTreeTitle);
					final TextView tvTreeBody = (TextView) view.findViewById(R.id.tvTreeBody);
					final ImageView ivTreeIcon = (ImageView) view.findViewById(R.id.ivTreeIcon);
					
					// Reset on each bind because a recycled view may hold another row's state.
					ivAltIndent.setImageResource(R.drawable.ic_invisible);
					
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
					
					tvTreeTitle.setPaintFlags(sfTi);
					
					llTreeRow.setBackgroundColor(Color.rgb(bcGe, bcGe, bcGe));
					tvTreeTitle.setBackgroundColor(Color.rgb(bcGe, bcGe, bcGe));
										
					tvTreeCategories.setTextColor(Color.rgb(tcCR, tcCG, tcCB));
					tvTreeTitle.setTextColor(Color.rgb(tcTi, tcTi, tcTi));
	
					tvTreeBody.setTextColor(Color.rgb(tcBo, tcBo, tcBo));
					
					tvTreeCount.setTextColor(Color.rgb(tcCo, tcCo, tcCo));
					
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
					// A count of 0 while collapsed shows "+", e.g. for a cycle node or a leaf; an
					// expanded node shows "-", otherwise the count, as in "3+".
					if (treeNode.expandCount == 0 && !isExpanded) { 
						tvTreeCount.setText("+");
					} else if (expList.contains(fullNodePath)) {
						tvTreeCount.setText("-");  
					} else {
						tvTreeCount.setText(String.valueOf(treeNode.expandCount) + "+");
					}
					
					ivTreeIndent.setImageResource(getCurrentNoteIcon(fullNodePath.equals(currentNodePath)));
					
					final String htmlNote = linkNote;
	
					if (linkNoteLen > 0) {	
						String filtered;
						if (showCRLF) {
							String str = EditActivity.replaceTokens(linkNote, htmlTags, textTokens);
							filtered = removeHtml(str);						
						} else {
							filtered = removeHtmlAndWhiteSpace(linkNote);
						}
						
						// Long notes are cut to roughly maxLines times the characters per line,
						// estimated as display width over 4 times the text scale.
						if (filtered.length() > 2000) {
							int ml = (int) (maxLines * (displayWidth / (textSizeScale * 4)));								
							int len = Math.min(filtered.length(), ml);
							filtered = filtered.substring(0, len);
						}
						
						tvTreeBody.setText(filtered.trim());									
						tvTreeBody.setMaxLines(maxLines);
					} else {
						// Zero max lines hides the body of an empty note in a recycled row.
						tvTreeBody.setMaxLines(0);
					}
					
					setLinkIcon(treeNode, ivTreeLinkType);
					
					int basePad = (int)(linkIconSize * 0.85);
					params = ivAltIndent.getLayoutParams();				
					
					// The root row gets only the base indent and no count; others are indented one
					// link icon width per level.
					if (position == 0) {
						params.width = basePad;
						tvTreeCount.setText("");
					} else {
						params.width = basePad + (linkIconSize * treeNode.inset);
					}
					ivAltIndent.setLayoutParams(params);

					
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
						// The row id is set to the list position so the drag listener can tell
						// which row was hit.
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
					
					// The root row gets no expand listener, so it cannot be collapsed.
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
			isNightMode = getSharedPreferences("MyPrefsFile", 0).getBoolean("isNightMode", false);
			if (isNightMode) m = 0;		
			lvTree.setBackgroundColor(Color.rgb(m, m, m));
			
			lvTree.setAdapter(adapter);
			
			// Restores the saved scroll position after the adapter is replaced.
			lvTree.setSelectionFromTop(listPosition, positionOffset);
			
			lvTree.setOnScrollListener(scrollListener);
			
		} catch (Exception e) {
			handleException(e);
		}
    	
    }
    
    String getNoteIdPrefix(TreeNode treeNode, int position) throws Exception {
		
		int pc = 0;
		if (treeNode.parent > 0) {
			DbSQL db = openDb();
			db.findNode(treeNode.parent);    		
			String[] linkTypes = db.getLinkTypes();
			closeDb(db);
			// Parent-type links are counted only while they lead the parent's link list, so the
			// result is right only when parent links come first.
			pc = getParentCount(linkTypes);
		}
    		
		depthKey = treeNode.depthID; 
		
		// Strips the leading "a" and trailing "c"; e.g. "a0b2c" gives "0b2", and the last segment
		// 2 becomes number 3 before the parent count is subtracted.
		String id = depthKey.substring(1, depthKey.length() - 1);
		
		int ln;
		if (position > 0) {
			ln = Integer.parseInt(id.substring(id.lastIndexOf("b") + 1));
		} else {
			ln = Integer.parseInt(id);
		}
		ln++;
		int count = ln - pc;

		// The root row never gets a number, although the parsing above still runs for it.
		if (position == 0) return "";
		return String.valueOf(count) + ". ";
		
	}
    
    /**
     * Counts the leading run of "1" entries and stops at the first other type; later "1" entries
     * are not counted.
     */
    int getParentCount(String[] linkTypes) {
		
		int count = 0;
		
		for (int i = 0; i < linkTypes.length; i++) {				
			if (linkTypes[i].equals("1")) {
				count++;
			} else {
				break;
			}
		}
		return count;
	}
    
    void setLinkIcon(TreeNode treeNode, ImageView ivTreeLinkType) throws Exception {
		
    	String id = treeNode.depthID;
		
		// A null link type (the root) uses the circle icon; "1", "2" and "3" map to up, right and
		// down arrows, and any other value throws.
		if (treeNode.linkTypes == null) {
			// Selection is a substring test on depthID; the closing "c" keeps "a0b1c" from
			// matching inside "a0b12c".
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
    
    class TreeNode {
    	long link;
    	public String linkTypes;
    	int inset;
    	public String subCategoryLabels;
    	long parent;
    	public String depthID;
    	int expandCount;
    }
    
}
