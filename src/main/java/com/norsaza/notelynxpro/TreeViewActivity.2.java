package com.norsaza.notelynxpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class TreeViewActivity extends Activity {

	boolean wideDisplay;
	boolean isNightMode;
	static boolean gptCancelled = false;

	public static String GPT_APIKEY = "";
	public static float GPT_TEMP = 0;
	public static int GPT_TIMEOUT = 30; // seconds

	static String subtitleSymbol;
	static int textColor;

	static int maxLines;   // maximum no. of subtitle lines to show in mindmaps

	int clickPosition;

	static int treeViewMode;
	boolean isTitleWrap;
	boolean isCatLab; // category labels
	static boolean zoomBarShowing = false;

	static int bgColour;

	ListView lvTree;

	long currentID;
	String currentNetwork; // network code

	String currentLinkType;
	String insDepthKey;
	boolean showParents;

	boolean showNumbering = false;
	boolean showCRLF = false;
	SharedPreferences sharedPrefs;

	static boolean sortAscending = true;

	ScriptEngine scriptEngine = null;

	/* STRUCT */
	class TreeNode {
		int inset;
		long link;
		public String linkTypes;
		int expandCount;
		long parent;
		public String depthID; // node trail
		public String subCategoryLabels;
	}

	static ArrayList<TreeNode> alTreeNodes;

	Pattern numberPattern = Pattern.compile("[-+]?[0-9]*\\.?[0-9]+");

	boolean isGptList = true; // ie List versus Note

	String gptPrompt = "";

	enum TreeViewMode {
		OUTLINE,
		MINDMAP_RIGHT,
		MINDMAP_LEFT,
		MINDMAP_FULL
	}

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
		try {

			String pref1 = isTitleWrap ? "Title Wrap [ON]" : "Title Wrap [OFF]";
			String pref2 = isCatLab ? "Category Labels [ON]" : "Category Labels [OFF]";
			String pref3 = showNumbering ? "Line Numbers [ON]" : "Line Numbers [OFF]";
			String pref4 = showParents ? "Multi Parents [SHOWN]" : "Multi Parents [HIDDEN]";

			boolean localSortMode = getGlobalSortMode();
			String pref5 = localSortMode ? "Global Sort [ON]" : "Global Sort [OFF]";
			String pref5b = sortAscending ? "Global Sort [ASCENDING]" : "Global Sort [DESCENDING]";

			String pref9 = zoomBarShowing ? "Zoom Bar [ON]" : "Zoom Bar [OFF]";
			String pref10 = showCRLF ? "Subtitles [SPLIT]" : "Subtitles [JOINED]";
			float factor = sharedPrefs.getFloat(currentNetwork + "textSize", 1.0f);	
			String pref11 = "Zoom [" + (int)(factor * 100) + "%]";
			float iScale = sharedPrefs.getFloat("iconScale", 1.0f);	
			String pref12 = "Icon Size [" + (int)(iScale * 100) + "%]";

			// The position of each label in this comma-separated list is the index that
			// menuOption.values() maps back to, so both must stay in the same order. A comma
			// inside subtitleSymbol would add an extra entry and shift every later option.
			String x = "Help,Empty Clipboard," + pref11 + "," + pref9 + ",Cancel Selected," + pref3 + "," + pref4 + ",Find Orphans,Smart Settings," + pref2 + "," + pref5 + "," + pref5b + "," + pref10
					+ "," + "Subtitle Lines [" + maxLines + "]," + pref12 + ",Mindmap Note Symbol [" + subtitleSymbol 
					+ "]," + pref1 + ",Cancel Tasks Done,Style Sheets";

			final String[] sa_menu = x.split(",");

			boolean isDark = sharedPrefs.getBoolean("isNightMode", false);
			calcDisplay();

			final TreeViewActivity ctx = this;

			class OnReadyListener implements Popup_menu.ReadyListener {
				public void ready(int n) {
					try {
						switch (menuOption.values()[n]) {
							case HELP:
								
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
								int nClipItems = getNumClipItems();
								String clipLenMsg = getClipLenMsg(nClipItems);
								dialogEmptyClipboard("Empty Clipboard of " + clipLenMsg);
								break;
							case SET_ZOOM: // zoom text size
								treeScaleDialog(ctx);
								break;
							case ZOOMBAR:
								zoomBarShowing = zoomBarShowing ? false : true;
								setZoomBar();
								break;
							case CANCEL_SELECTED:
								doCancelSelected();
								break;
							case NUMBERING:
								showNumbering = showNumbering ? false : true;
								drawTree();
								break;
							case PARENTS:
								showParents = showParents ? false : true;
								createTree();
								break;
							case ORPHANS:
								orphanScanThread();
								break;
							case SORT:
								if(getGlobalSortMode()) { // switch global sort off
									setGlobalSortMode(false);
									Toast.makeText(getApplicationContext(), "Global Sort [OFF]", Toast.LENGTH_SHORT).show();
								}
								else dialogOK("Sort Global", "Sort all lists in this project.\nWarning: There is no Undo.", new SortAll());
								break;
							case SORT_DIRECTION:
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
		int nChildren = 0;
		float sum = 0.0f;
		DbSQL db = openDb();
		db.findNode(child);
		String title = db.getTitle();
		if (isStruckOut(title) || title.startsWith("=>")) { // skip
			closeDb(db);
			return null;
		}
		// Only the text before "=>" is searched for the value, so digits inside the expression are
		// never taken as the value.
		String s = title.contains("=>") ? title.split("=>")[0] : title;
		Matcher m = numberPattern.matcher(s);
		if (m.find()) { // found a number
			String s2 = m.group();
			float value = Float.parseFloat(s2);

			String linkTypesStr = db.getLinkTypesStr(), linksStr = db.getLinksStr();
				// Only links of type "3" are treated as children for summing.
				int nLinks = getLinkCount(linkTypesStr.split(" "), "3");

				if (nLinks > 0) {
					String[] ss1 = linksStr.split(" "), ss2 = linkTypesStr.split(" ");
					for (int i = 0; i < nLinks + 1; i++)
						if (ss2[i].equals("3")) {
							Float summ = sumList(ss1[i]);
							if (summ != null) {
								sum += summ;
								nChildren++;
								}
						}
					// A node with summable children shows their total instead of its own number.
					value = sum;
				}
				sum = (float) evalSum(value, title, nChildren);
				String newTitle = title.replaceFirst(s2, stripLeadingZeros(formatValue(sum, s2)));
				// The node is written only when the title actually changed, to avoid needless
				// database updates.
				if (newTitle.compareTo(title) != 0) // title changed
					db.updateNode(db.getID(), newTitle, db.getNote(), linksStr, linkTypesStr);
			}
		closeDb(db);
		return sum;	
	}
	
	/**
	 * Removes leading zeros but keeps one before a decimal point and keeps the sign. For example,
	 * "-003.50" becomes "-3.50", "000.5" becomes "0.5" and "000" becomes "0".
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
		if(title.contains("=>") && !title.endsWith("=>")) {
			String[] sa = title.split("=>");
			// The expression is lowercased first, so "N" and "S" are replaced as well.
			sa[1] = sa[1].toLowerCase();
			// n is substituted before s. The inserted child count contains only digits, so the
			// later "s" replacement cannot touch it.
			sa[1] = sa[1].replace("n", numChildren + "");			
			sa[1] = sa[1].replace("s", sum + "");
			Object result;
			try {
				if (scriptEngine == null) {
					ScriptEngineManager factory = new ScriptEngineManager();
					// The engine is created once and reused for later evaluations.
					scriptEngine = factory.getEngineByName("js");
				}			
				result = scriptEngine.eval(sa[1]);
			}
			catch(ScriptException e) { return Float.NaN; }
			
			sum = Float.parseFloat(result.toString());

			}
		return sum; 
	}
	
	/**
	 * Converts the sum back to the shape of the number it replaces. For match "007.50" the format
	 * is "%06.2f", so 3.5 becomes "003.50". Locale.UK keeps '.' as the decimal point so
	 * numberPattern and parseFloat still read the result.
	 */
	String formatValue(float x, String match) { // convert to similar format
		int dp = (match.contains(".")) ? match.split("\\.")[1].length() : 0;
		String format = "%0" + match.length() + "." + dp + "f";
		return String.format(Locale.UK, format, x);
		}

	//========================================================================= SORT OPTIONS ============

	final int getSortMode(long id) { // 0 local sort off, 1 use global, 2 sort local
		try {
			String sel = "", nosel = "";	
			long sortID = getOrCreateSortNodeId(); // get selected/none selected ids
			DbSQL db = openDb(); 
			db.findNode(sortID);
			sel = db.getLinksStr();
			nosel = db.getLinkTypesStr();
			// Re-finds the current list before closing the database.
			db.findNode(currentID); // back to list 				
			closeDb(db);
			// The space padding makes the search match whole tokens, so id 5 does not match 15.
			// The negated id is accepted as well.
			if (sel.contains(" " + id + " ") || sel.contains(" " + -id + " ")) return 2;
			if (nosel.contains(" " + id + " ") || nosel.contains(" " + -id + " ")) return 0;
			return 1; // default - not found - use global
		}
		catch (Exception e) { handleException(e);
		}
		return -1;
	}

	//=========================================================== LONG CLICK MY TITLE ===================

	void onLongClickMyTitle(View v) {
		try {
			// In a mindmap the view's id is the node index. In the outline the index comes from
			// the ListView row that holds the view.
			if (treeViewMode != TreeViewMode.OUTLINE.ordinal()) { // mindmap
				clickPosition = v.getId();// view id is node index
			} else clickPosition = lvTree.getPositionForView((View) v.getParent()); // ListView

			// The clicked node becomes the current node, and the context-menu actions work on it.
			TreeNode treeNode = alTreeNodes.get(clickPosition);
			currentID = treeNode.link;
			getTreeState();
			insDepthKey = treeNode.depthID;

			currentLinkType = treeNode.linkTypes;

			int sMode = getSortMode(currentID); 

			final String sel = "Add,Move,Cut,Copy,Paste,Edit,Delete,Quick List,Smart Note,Smart List,Categorize,Sum List," + ((sMode == 0) ? "Local Sort [ OFF ]" : ((sMode == 2) ? "Local Sort [ ON ]" : "Local Sort [ AUTO ]")) + ",Expand Branch,Collapse Branch,Select Done,Toggle Selection,Clone Copy,Clone Paste,Hoist,"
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
		if(prompt.endsWith("?")) return prompt;
		if(prompt.trim().toLowerCase().matches("^(what|where|when|why|who|whose|whom|which|how).*")) {
			return prompt + "?";
		}
		return prompt;
	}
	
	ProgressDialog progDialog;

	void showGptPrompt() {
		// Without a key no request is sent; the user is pointed to the settings instead.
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
		new SettingsDialog(this, initial, title, "Text Prompt", false, gptPrompt -> {
			// An empty prompt stops here, before the progress dialog is shown.
			if (gptPrompt.length() == 0) {
				Toast.makeText(ctx, "Invalid Prompt", Toast.LENGTH_LONG).show();
				return;
			}

			progDialog = new ProgressDialog(ctx);
			// The static flag is reset for each request. The back-button listener sets it only
			// once, so "Cancelled" is shown once.
			gptCancelled = false;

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

			// The prompt is stored in the field so it outlives this dialog.
			this.gptPrompt = gptPrompt; // global
			
			String prompt = fixPrompt(gptPrompt);

			// The list instruction is added only for Smart List, so the reply comes back one item
			// per line.
			String listSyntax = isGptList ? " (just list the name names without description on separate lines, without preceding bullet points, hyphens or numbering)" : "";
			OpenAIAPI.generateText(prompt + listSyntax, new Callback(), ctx, GPT_APIKEY, GPT_TEMP, GPT_TIMEOUT);
		});
		} catch (Exception e) { handleException(e); }
	}

    /**
     * Only 500 and 503 have messages; any other input returns null.
     */
    public static String responseCodeMsg(String json) {
 	   if(json.compareTo("500")==0) return "OpenAI Internal Server Error"; else
 	   if(json.compareTo("503")==0) return "OpenAI Temporarily Unavailable due to Overload or Maintenance";
 	   return null;
 	}
    
    /**
     * The settings live only in the static GPT_ fields that this dialog edits.
     */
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
					// The key is saved even when the numeric fields fail to parse.
					GPT_APIKEY = etApiKey.getText().toString().trim(); 

					try {
						float t = Float.parseFloat(etTemp.getText().toString().trim());
						// Temperature is clamped to 0..2; for example, 3.5 becomes 2.
						t = (t < 0) ? 0 : ((t > 2) ? 2 : t);
						GPT_TEMP = t;
						// Temperature and timeout share one try block. If the temperature does not
						// parse, the timeout is not updated either; if only the timeout fails, the
						// new temperature has already been kept.
						int t2 = Integer.parseInt(etTimeout.getText().toString().trim());
						// The timeout is clamped to 10..300 seconds; for example, 5 becomes 10.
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
	
	/**
	 * Sets the static text and background colours that the tree views read, following the
	 * night-mode flag.
	 */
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
	

}
