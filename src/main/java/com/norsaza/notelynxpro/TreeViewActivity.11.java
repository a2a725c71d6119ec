package com.norsaza.notelynxpro;

import android.app.Activity;
import android.content.ClipData;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;

public class TreeViewActivity extends Activity {

    class TreeNode {
        public String depthID;
        long link;
        long parent;
        int inset;
        int expandCount;
        public String linkTypes;
        public String subCategoryLabels;
    }

    static ArrayList<TreeViewActivity.TreeNode> alTreeNodes;

    static String subtitleSymbol;

    boolean isTitleWrap; // for wrapping titles
    boolean isCatLab;

    String[] saCategories;

    GestureDetector gd;
    View gView;

    float textSizeScale;
    float titleSize;
    int bgcolor, fgcolor;
    int tcTi, tcCR, tcCG, tcCB;
    int sfTi;
    boolean isDragDrop = false;

    PathList expList;
    boolean showNumbering = false;

    int linkIconSize;

    float displayWidth, displayHeight;

    LayoutInflater inflater;
    LinearLayout llMindMap;
    LinearLayout llMindMapLeft;
    LinearLayout llMindMapRight;

    static int leftLinksCount;
    static int maxLeftLinks;

    int mindNodeIndex;

    ScrollView vsvMindmap;
    HorizontalScrollView hsvOutliner;
    HorizontalScrollView hsvMindmap;

    String currentNodePath="";


    enum TreeViewMode { OUTLINE, MINDMAP_RIGHT, MINDMAP_LEFT, MINDMAP_FULL }
    static int treeViewMode;
    boolean isLeftMindMap;
    static int mindmapXPosition;
    static int mindmapYPosition;
    boolean iscentred;


    void setDisplayMode() {
        hsvOutliner = findViewById(R.id.hsvOutliner);
        hsvMindmap = findViewById(R.id.hsvMindmap);
        vsvMindmap = findViewById(R.id.vsvMindmap);
        llMindMap = findViewById(R.id.llMindMap);
        llMindMapRight = findViewById(R.id.llMindMapRight);
        llMindMapLeft = findViewById(R.id.llMindMapLeft);
        // Mode 0 is OUTLINE, so any other value shows the mindmap scroll views instead of the
        // outliner.
        if (treeViewMode != 0) {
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
                // This listener is never removed and runs on every layout pass. iscentred limits
                // the scroll and padding work to the first layout after drawMindmap resets the
                // flag.
                if (treeViewMode != 0)
                    if (! iscentred) {
                    iscentred = true;
                    hsvMindmap.scrollTo(mindmapXPosition, 0);
                    vsvMindmap.scrollTo(0, mindmapYPosition);
                    calcScreen();
                    int mmHeight = llMindMap.getHeight();
                    // Space is centred only when the map is shorter than the screen. With
                    // displayHeight 1200 and mmHeight 600, dispHeight is 1000 and topPadding is
                    // 500 - 300 = 200. Taller maps get 0 padding.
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

        // Clearing the flag makes the layout listener re-apply the saved scroll position and
        // centring after this redraw.
        iscentred = false;
        inflater = getLayoutInflater();
        llMindMapLeft.removeAllViews();
        llMindMapRight.removeAllViews();

        mindNodeIndex = 0;
        // mindNodeIndex starts at the root (row 0). The whole tree is built from there by
        // recursion.
        drawMindmapMode();
    }

    void drawMindmapMode() {
        leftLinksCount = 0;
        isLeftMindMap = true;
        // treeViewMode is an ordinal of TreeViewMode and must be in range, or values()[] throws.
        // OUTLINE has no case, so maxLeftLinks keeps whatever value an earlier mindmap draw left
        // in it.
        switch (TreeViewMode.values()[treeViewMode]) {
            case MINDMAP_LEFT: maxLeftLinks = 10000; break;
            // -1 sends every child right, because leftLinksCount (0) is already >= -1 when the
            // first child is checked.
            case MINDMAP_RIGHT: maxLeftLinks = -1; break;
            // A full mindmap puts about half the root's children on the left. With expandCount 5,
            // round(2.5) gives 3 on the left and 2 on the right; with expandCount 4 it splits 2
            // and 2.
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
            // The root is drawn twice, once per side. Hiding the left copy's card means the root
            // title appears only once, on the right copy, while the left copy still holds the left
            // branches.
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
                    // alTreeNodes is a flat list in depth-first order, with inset as the depth.
                    // Only rows exactly one level deeper are direct children. Each addNode call
                    // advances the shared mindNodeIndex past that child's whole subtree, so the
                    // next test looks at the following sibling. The loop stops at the first row
                    // that is not a direct child.
                    while ((mindNodeIndex+1 < alTreeNodes.size()) && (alTreeNodes.get(mindNodeIndex+1).inset == cntIndent+1)) {
                        // Once the left quota is used up, the switch to the right is permanent for
                        // this draw, and every remaining child goes under the right root's llMM.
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
                        // This counts every root child placed, on either side, not just left ones.
                        // It is only compared while isLeftMindMap is still true.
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
                    // Same depth-first walk as in addRootNodes. The recursion returns with
                    // mindNodeIndex on the last row of the child's subtree, so this test sees the
                    // next candidate sibling.
                    while ((mindNodeIndex+1 < alTreeNodes.size()) && (alTreeNodes.get(mindNodeIndex+1).inset == cntIndent+1)) {
                        cCount++;
                        // The first child only needs the short horizontal connector. A second or
                        // later child needs the vertical line joining peers, and the 25px top and
                        // bottom padding separates the stacked branches.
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
            String cge = "";   // used if no subject labels
            final LinearLayout llMindNode = llNode.findViewById(R.id.llMindNode);
            final TextView tvMindCount = llNode.findViewById(R.id.tvMindCount);
            final ImageView ivMindLinkType = llNode.findViewById(R.id.ivMindLinkType);
            final TextView tvMindCats = llNode.findViewById(R.id.tvMindCategories);
            final TextView tvMindTitle = llNode.findViewById(R.id.tvMindTitle);
            // cIndex must be a valid index into alTreeNodes. A bad index throws, the exception
            // goes to handleException, and the method returns null or a partly filled layout.
            final TreeNode tNode = alTreeNodes.get(cIndex);
            final ImageView ivCurrent = llNode.findViewById((R.id.ivCurrent));

            // The database is opened and closed once per node, so a large tree opens it once per
            // visible row.
            DbSQL myDb = openDb();
            myDb.findNode(tNode.link);
            String title = myDb.getTitle();
            String note = myDb.getNote();
            closeDb(myDb);

            float cardWidth = displayWidth * 2.0f;
            float textWidth = textSizeScale * 500.0f;


            setPaintFlags(tvMindTitle);
            setColours(isStruckOut(title));
            float inset;
            // Text and icon scale with depth: root 1.4, first level 1.2, deeper 1.0. With
            // linkIconSize 40 the root icon is 56px and a branch icon 48px.
            if (tNode.inset == 0) {
                inset = 1.4f;   // main root font
            }
            else if (tNode.inset == 1) {
                inset = 1.2f;   // branch font
            }
            else inset = 1.0f;  // leaf font
            String treePath = PathList.getPath(alTreeNodes, cIndex);
            boolean isInAL = expList.contains(treePath);
            // The root shows a blank count and gets no expand handler. An expanded path shows "-".
            // A collapsed node shows its child count, for example 7 shows " 7+". A count of 0
            // shows a bare "+".
            if (cIndex == 0 ) tvMindCount.setText(" ");
            else if (tNode.expandCount == 0 && !isInAL ) tvMindCount.setText("  +");
            else if (isInAL) tvMindCount.setText("  -");
            else tvMindCount.setText(String.format("%2d+", tNode.expandCount));
            tvMindCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f*textSizeScale*inset);
            tvMindCount.setTextColor(fgcolor);
            tvMindCount.setBackgroundColor(bgcolor);
            // The view id is set to the node's row index so click and drag handlers can map the
            // view back to alTreeNodes.
            tvMindCount.setId(cIndex);
            if(cIndex != 0) {
                tvMindCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { onClickMyExpandIcon(v);}
                });
            }
            ivCurrent.setImageResource(getCurrentNoteIcon(treePath.equals(currentNodePath)));  // mark the current note

            ViewGroup.LayoutParams paramsImg = ivMindLinkType.getLayoutParams();
            paramsImg.width = (int) (inset * linkIconSize);
            paramsImg.height = (int) (inset * linkIconSize);
            ivMindLinkType.setLayoutParams(paramsImg);
            setLinkIcon(tNode, ivMindLinkType);
            ivMindLinkType.setId(cIndex);
            ivMindLinkType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { onClickMyLink(v, tNode, ivMindLinkType);
                }
            });

            if (isCatLab) {
                cge = tNode.subCategoryLabels;
            }
            tvMindCats.setText(cge + " ");
            tvMindCats.setMaxLines(isTitleWrap ? 10 : 1);
            // With no category labels, zero max lines hides the view even though its text is a
            // single space.
            if (cge.length() == 0) tvMindCats.setMaxLines(0);

            tvMindCats.setTextColor(Color.rgb(tcCR, tcCG, tcCB));
            tvMindCats.setMaxWidth((int) (isTitleWrap ? textWidth : cardWidth));

            tvMindCats.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 0.65f * titleSize * inset);

            if (note.length() > 0) title += subtitleSymbol;
            if (showNumbering) title = getNoteIdPrefix(tNode, cIndex) + title;
            tvMindTitle.setText(title);

            tvMindTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize * inset);
            tvMindTitle.setMaxWidth((int) (isTitleWrap ? textWidth : cardWidth));
            tvMindTitle.setMinimumWidth((int) (textSizeScale * 300.0f));
            tvMindTitle.setTextColor(Color.rgb(tcTi, tcTi, tcTi));
            tvMindTitle.setPaintFlags(sfTi);
            tvMindTitle.setId(cIndex);
            // in drag and drop mode a touch starts dragging the node, otherwise it goes to the gesture detector
            tvMindTitle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // In drag mode only ACTION_DOWN starts a drag, and other events return false
                    // so they are not consumed. Outside drag mode, gView records which title the
                    // gesture detector's callbacks refer to.
                    if (isDragDrop) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            try {
                                addSelected(tNode.depthID);
                                setLinkIcon(tNode, ivMindLinkType);
                                // The empty ClipData is a placeholder; the dragged view itself is
                                // passed as local state.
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
            // This mirrors createNodeRight with the left-hand layout, so any change to card
            // content must be made in both methods.
            llNode = (LinearLayout) inflater.inflate(R.layout.mm_node_left, null);
            String cge = "";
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
            float inset;
            if (tNode.inset == 0) {
                inset = 1.4f;   // main root font
            }
            else if (tNode.inset == 1) {
                inset = 1.2f;   // branch font
            }
            else inset = 1.0f;  // leaf font
            String treePath = PathList.getPath(alTreeNodes, cIndex);
            boolean isInAL = expList.contains(treePath);
            // Same count rules as the right-hand node: blank for the root, "-" when expanded, for
            // example " 7+" for 7 children, "+" for 0.
            if (cIndex == 0 ) tvMindCount.setText(" ");
            else if (tNode.expandCount == 0 && !isInAL ) tvMindCount.setText("  +");
            else if (isInAL) tvMindCount.setText("  -");
            else tvMindCount.setText(String.format("%2d+", tNode.expandCount));
            tvMindCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f*textSizeScale*inset);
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
            paramsImg.width = (int) (inset * linkIconSize);
            paramsImg.height = (int) (inset * linkIconSize);
            ivMindLinkType.setLayoutParams(paramsImg);
            setLinkIcon(tNode, ivMindLinkType);
            ivMindLinkType.setId(cIndex);
            ivMindLinkType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { onClickMyLink(v, tNode, ivMindLinkType);
                }
            });

            if (isCatLab) {
                cge = tNode.subCategoryLabels;
            }
            tvMindCats.setText(cge + " ");
            tvMindCats.setMaxLines(isTitleWrap ? 10 : 1);
            if (cge.length() == 0) tvMindCats.setMaxLines(0);

            tvMindCats.setTextColor(Color.rgb(tcCR, tcCG, tcCB));
            tvMindCats.setMaxWidth((int) (isTitleWrap ? textWidth : cardWidth));

            tvMindCats.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 0.65f * titleSize * inset);

            if (note.length() > 0) title += subtitleSymbol;
            if (showNumbering) title = getNoteIdPrefix(tNode, cIndex) + title;
            tvMindTitle.setText(title);

            tvMindTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize * inset);
            tvMindTitle.setMaxWidth((int) (isTitleWrap ? textWidth : cardWidth));
            tvMindTitle.setMinimumWidth((int) (textSizeScale * 300.0f));
            tvMindTitle.setTextColor(Color.rgb(tcTi, tcTi, tcTi));
            tvMindTitle.setPaintFlags(sfTi);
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
            // getLinks returns space-separated category ids. Only ids that also appear in the full
            // category list are kept.
            String[] saCats = subSubCats.split(" ");

            String scats = " ";
            for (String is: saCats) {
                // Padding with spaces matches whole ids only, so id 12 does not match inside " 123
                // ".
                if (allCats.contains(" "+is+" ")) scats += is + " ";
            }
            scats = scats.trim();

            // When no sub-category survives, subCat itself is parsed as a long id. A non-numeric
            // value throws NumberFormatException, which handleException receives.
            if (scats.length() == 0) dialogSubCategories(Long.parseLong(subCat));
            else dialogCategories(scats);

        } catch (Exception e) { handleException(e); }

    }

    /**
     * Returns the suffix for English counts: 1 gives "", anything else, including 0, gives "s".
     */
    static String plural(int cnt) {
        if (cnt == 1) return("");
        return("s");
    }

    /**
     * The first matching scale wins, so 2.0 takes priority over 1.5 and so on. The comparisons are
     * exact float equality, so 1.49 falls through to 1.0 unless it is below 0.5.
     */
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

    /**
     * Matches curly opening and closing quotes as well as the straight double quote.
     */
    boolean isSpeech(char c) {
        return (c == '“' || c == '”' || c == '\"');
    }


}
