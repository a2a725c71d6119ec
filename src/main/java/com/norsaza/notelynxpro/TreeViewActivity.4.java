package com.norsaza.notelynxpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;

public class TreeViewActivity extends Activity {

    SharedPreferences sharedPrefs;
    String currentNetwork;
    long parentID;
    long currentID;
    long insParentID;
    int clickPosition;
    float textSizeScale;
    String currentLinkType;
    int insLinkPos;
    String parentDepthPattern;
    String insParentLinkType;
    String selected;
    String depthKey;
    PathList expList;
    String[] linkTypes;
    static String subtitleSymbol;
    static int maxLines;
    static int mindmapXPosition = 0;
    static int mindmapYPosition = 0;
    static ArrayList<TreeNode> alTreeNodes;
    static boolean zoomBarShowing = false;

    boolean isMoveBottom = false;
    boolean showOrphanLinks = false;
    boolean isNightMode;
    boolean wideDisplay;

    enum moveOption {
        MoveTop,
        MoveHere,
        MoveSubList,
        MoveBottom
    }

    void dialogMove() {
        try {
            // Row 0 has no parent to move beside, so any move onto it goes straight into its
            // sub-list with no menu shown.
            if (clickPosition == 0) {
                String masterPath = PathList.getPath(alTreeNodes, clickPosition);
                expList.add(masterPath);
                moveThread(true);
                return;
            }

            // Label order must stay in step with moveOption, since the chosen index is used as the
            // enum ordinal.
            String labels = "Move to Top,Move Here,Move to Sub-list,Move to Bottom";
            String[] splitLabels = labels.split(",");

            class OnPopupListener implements Popup_menu.ReadyListener {
                public void ready(int i) {
                    try {
                        // The popup index maps straight onto moveOption order, so the label order
                        // in the string below must match the enum order.
                        moveOption action = moveOption.values()[i];
                        switch (action) {
                            case MoveTop:
                                boolean isSortedList = (boolean) testCombinedSortMode(parentID).first;
                                if (isSortedList)
                                    Toast.makeText(getApplicationContext(),"Sorted List",Toast.LENGTH_LONG).show();

                                // With nothing selected, the tapped row's own depthKey becomes the
                                // selection, so Move to Top can move a single row without tapping
                                // link icons first.
                                if (selected.trim().equals(""))
                                    selected = depthKey;

                                // From here on clickPosition, depthKey, insParentID, insLinkPos,
                                // currentID and currentLinkType describe the parent row, so the
                                // move lands at the top of the parent's list rather than beside
                                // the tapped row.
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
                                // getParentPosition may return -1; the linkTypes lookup on the
                                // next line runs before the -1 check, so only the depth pattern is
                                // guarded.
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
                                // Sub-list moves test the sort mode of the tapped node itself,
                                // because that node becomes the new parent; the other cases test
                                // parentID.
                                isSortedList = (boolean) testCombinedSortMode(currentID).first;
                                if (isSortedList)
                                    Toast.makeText(getApplicationContext(),"Sorted List",Toast.LENGTH_LONG).show();
                                masterPath = PathList.getPath(alTreeNodes, clickPosition);
                                expList.add(masterPath);
                                moveThread(true);
                                break;
                            case MoveBottom:
                                // For Move to Bottom the target becomes the parent's last child,
                                // and the move is then done as a Move Here after that child.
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
                                // The tapped row is added to the selection when absent, so it
                                // moves along with anything already selected.
                                if (!selected.contains(depthKey))
                                    selected += depthKey;
                                if ((boolean) testCombinedSortMode(parentID).first)
                                    Toast.makeText(getApplicationContext(), "Sorted List", Toast.LENGTH_LONG).show();
                                parentPosition = getParentPosition(clickPosition);
                                insParentLinkType = alTreeNodes.get(parentPosition).linkTypes;
                                parentDepthPattern = null;
                                if (parentPosition != -1)
                                    parentDepthPattern = getDepthPattern(parentPosition);
                                // Set after all checks so the flag only reaches moveThread for a
                                // real bottom move; dialogMove clears it before showing the menu,
                                // so it always starts false.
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
            // Cleared before the popup so a flag left from an earlier Move to Bottom cannot affect
            // another choice.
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
            // As with moves, row 0 only accepts pastes into its sub-list, so no menu is offered.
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
                        // The popup index is used as the pasteOption ordinal, so the labels below
                        // must keep the enum order.
                        pasteOption action = pasteOption.values()[i];
                        switch (action) {
                            case PasteTop:
                                // Paste to Top retargets all insertion fields to the parent row,
                                // then pastes into its sub-list.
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
                                // The tapped row's path is added to expList so its sub-list shows
                                // expanded after the paste.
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
        // passes both tests.
        if (note.startsWith("-"))
            if (note.endsWith("-"))
                return true;
        return false;
    }

    /**
     * Assumes isStruckOut was true; a one-character note makes substring(1, 0) throw.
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
        // Only tags whose first character is neither whitespace nor a digit are removed, so text
        // such as "a < 3 > b" survives.
        note = note.replaceAll("<[^\\s\\d]+?.*?>", ""); // other <> tags
        // Comment markers become spaces, but text inside a comment is kept.
        note = note.replace("<!--", " ");  // comments
        note = note.replace("-->", " ");
        return note;
    }

    public static String removeHtmlAndWhiteSpace(String note) throws Exception {
        note = removeHtml(note);
        // Runs of any whitespace, including newlines left after tag removal, collapse to one
        // space.
        note = note.replaceAll("\\s+", " ");
        return note;
    }

    public void onClickMyMenu(View view) {
        mainMenu();
    }

    void subtitleSymbolDialog(Context context) {
        new SettingsDialog(context, "" + subtitleSymbol, "Subtitle Symbol 0-3 chars, Default '..' ", "", false, s -> {
            // Up to three characters are accepted, including the empty string; longer input keeps
            // the old symbol, but the tree is redrawn either way.
            if (s.length() < 4) {  // blank allowed
                subtitleSymbol = s;
            }
            drawTree();
        });
    }

    void subtitlesDialog(Context context) {
        new SettingsDialog(context, "" + maxLines, "Subtitles 0+, Default 3 ", "", true, s -> {
            try {
                // Negative counts are clamped to 0; unparseable input falls back to 3.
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
        // Zoom is stored per network under currentNetwork + "textSize", as a factor where 1.0
        // means 100 %.
        f = sharedPrefs.getFloat(currentNetwork + "textSize", 1f);

        String msg = "" + (int) (f * 100);
        new SettingsDialog(context, msg, "Zoom 33 - 200, Default 100 % ", "", true, s -> {
            try {
                // The scroll position is read before the new zoom is saved so it can be rescaled
                // to keep the view near the same spot.
                getTreeState();
                int x = mindmapXPosition;
                int y = mindmapYPosition;

                int newZoom = Integer.parseInt(s);
                float newTextScale = (float) newZoom / 100f;
                // Clamped to 0.33..2.0, the same range as the zoom buttons in scales.
                if (newTextScale < 0.33f)
                    newTextScale = 0.33f;
                if (newTextScale > 2.0f)
                    newTextScale = 2.0f;
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putFloat(currentNetwork + "textSize", newTextScale);
                editor.commit();

                setZoomBar();

                // Positions scale by the zoom ratio, for example from 1.0 to 1.5 x moves from 200
                // to 300; y is further multiplied or divided by calMod depending on zoom
                // direction.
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

    /**
     * btnIDS and scales are parallel arrays; index i of one matches index i of the other.
     */
    static int[] btnIDS = {R.id.btn33, R.id.btn50, R.id.btn75, R.id.btn100, R.id.btn125, R.id.btn150, R.id.btn200 };
    static float[] scales = {0.33f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2f};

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
       // The first button whose scale is at least f is highlighted, so 0.6 highlights the 75 %
       // button and anything above 2.0 highlights 200 %.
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

        // Hidden first and shown again only when zoomBarShowing is set, so the colours are
        // refreshed whether or not the bar is visible.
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
            // The zoom value comes from the button's own text, like "125%", with the percent sign
            // stripped.
            String sScale = ((TextView)findViewById(view.getId())).getText().toString();
            sScale = sScale.replace("%","");

            getTreeState();
            int x = mindmapXPosition;
            int y = mindmapYPosition;

            // Unlike the dialog, this value is not clamped; it relies on button labels lying
            // within 33..200.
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
                // Icon size is clamped to 50..200 percent and stored as a factor; it is not per
                // network.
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

    CheckBox cbAutoEmp;

    void dialogEmptyClipboard(String title) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(title);

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            cbAutoEmp = new CheckBox(this);
            cbAutoEmp.setText("Auto Empty Clipboard Before Use");

            sharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            // Auto-empty defaults to on when never saved.
            boolean isAutoEmpty = sharedPrefs.getBoolean("AUTO_EMP_CLP", true);
            cbAutoEmp.setChecked(isAutoEmpty);
            layout.addView(cbAutoEmp);

            alert.setView(layout);

            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The clipboard is emptied on Ok whatever the checkbox says; the checkbox only
                    // sets the stored preference.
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

    String[] arrOrphans;
    String orphanNotes;
    ArrayList<Long> alOrphans;

    void dialogOrphans() {
        try {
            // orphanNotes is a space-separated list of node IDs; each entry must parse as a long
            // or the whole dialog fails into handleException.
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
                    // A trailing space keeps the ID list space-separated when more IDs are
                    // appended to the clipboard.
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
            // Uses arrOrphans as filled by the last dialogOrphans call, so that dialog must have
            // run first.
            for (String orphan : arrOrphans) {
                id = Long.parseLong(orphan);
                db.delete(id);
                removeFromBookmarks(orphan);
                removeFromCategories(orphan);
                // Each purged node's sort mode is reset to 1 so no stale setting stays under its
                // ID.
                setSortMode(id,1);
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
}
