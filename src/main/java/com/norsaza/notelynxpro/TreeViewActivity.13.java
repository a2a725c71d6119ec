package com.norsaza.notelynxpro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.DragEvent;
import android.view.View;
import android.widget.Toast;
import java.util.ArrayList;

public class TreeViewActivity extends Activity
{
    /**
     * Starts its own thread from the constructor, so creating an instance is enough to begin a
     * redraw. The drawing itself is posted back to the UI thread, because views may only be
     * touched there.
     */
    class DrawTreeThread implements Runnable
    {
        DrawTreeThread()
        {
            new Thread(this).start();
        }
        public void run()
        {
            try
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            drawTree();
                            // Sent only after drawTree returns, so the progress dialog stays up
                            // until the tree is redrawn.
                            drawTreeHandler.sendEmptyMessage(0);
                        }
                        catch (Exception e){handleException(e);}

                    }});
            }
            catch (Exception e){handleException(e);}
        }
    }

    enum TitleOption {ADD, MOVE, CUT, COPY, PASTE, EDIT, DELETE, QUICK_LIST, SMART_NOTE, SMART_LIST, CATEGORIZE, SUM_LIST, SORT, EXPAND_BRANCH, COLLAPSE_BRANCH, SELECT_DONE, TOGGLE_SELECTION, CLONE_COPY, CLONE_PASTE, HOIST, BOOKMARK, USE_CATEGORY}
    boolean isNightMode;
    int lastDragID;
    boolean isDragDrop = false;
    enum addNoteOption {AddTop, AddHere, AddSubList}
    enum pasteOption   {PasteTop, PasteHere, PasteSubList}
    enum moveOption    {MoveTop, MoveHere, MoveSubList, MoveBottom}
    enum pasteCloneOption    {CloneTop, CloneHere, CloneSubList}

    long currentID, parentID, insParentID;
    int clickPosition, insLinkPos;
    String currentLinkType, parentDepthPattern, insParentLinkType, selected;
    String depthKey, insDepthKey, linkTypes[];

    /**
     * Static, so the row list is shared by every instance of the activity and outlives any single
     * one.
     */
    static ArrayList<TreeNode> alTreeNodes;

    class MyDragListener implements View.OnDragListener
    {
        @Override
        public boolean onDrag(View v, DragEvent event)
        {
            try
            {
                // The view id is used as the row's index into alTreeNodes, so row views must be
                // given their list position as id.
                clickPosition = v.getId();
                TreeNode treeNode = alTreeNodes.get(clickPosition);
                DbSQL db = openDb();
                db.findNode(treeNode.link);
                String title = db.getTitle();
                closeDb(db);
                setColours(isStruckOut(title));

                // Always returns true below, so the listener keeps receiving the rest of the
                // events for this drag.
                switch (event.getAction())
                {
                    case DragEvent.ACTION_DROP:
                        // A drop onto a row with a selected ancestor is refused. The selection is
                        // cleared, drag mode ends and the tree is redrawn.
                        if(hasSelectedAncester(clickPosition))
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

                        // A collapsed row other than the top one is treated as a sibling target.
                        // Its parent, link position and depth pattern become the insertion point
                        // and the move goes beside it.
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
                            // An expanded row, or the top row, takes the items as children. Its
                            // path is added to the expanded list so the moved items stay visible.
                            expList.add(path);
                            moveThread(true);
                        }

                        // The sorted-list check uses parentID when the target was expanded,
                        // otherwise the target's own id.
                        long iID = expanded?parentID: currentID;
                        Pair assignIDBoolPair = testCombinedSortMode(iID);
                        if((Boolean) assignIDBoolPair.first)Toast.makeText(getApplicationContext(), "Sorted List", Toast.LENGTH_LONG).show();
                        break;

                    case DragEvent.ACTION_DRAG_ENTERED:
                        v.setBackgroundColor(isNightMode?Color.rgb(50,50,127):Color.rgb(200,200,255));
                        break;

                    case DragEvent.ACTION_DRAG_STARTED:
                        // -1 marks that no row has been recorded yet for this drag.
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

    /**
     * Static flag shared by success, error and cancel. Whichever sets it first wins, and later
     * replies are dropped without closing the dialog again.
     */
    static boolean gptCancelled = false;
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
                        // In list mode only the generated text is shown. Otherwise the prompt is
                        // kept as the first line above the reply.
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
                        // Falls back to the raw error text when responseCodeMsg has no message for
                        // it.
                        if(msg == null)msg = errorMessage;
                        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                    }
                    catch(Exception e){handleException(e);}
                }
            });
        }
    }

    String gptPrompt = "", gptGeneratedText = "";
    boolean isGptList = true;

    class TreeNode
    {
        int inset, expandCount;
        long parent, link;
        public String depthID, linkTypes, subCategoryLabels;
    }

    class SortAll implements Runnable
    {
        public void run()
        {
            // Global sort mode is switched on before sorting, so the sort runs with it already
            // set.
            setGlobalSortMode(true);
            sortAllThread();
        }
    } //runnable that switches on global sort mode and sorts all lists

    /**
     * Created with the activity, so messages are handled on the thread that builds the activity.
     */
    final Handler drawTreeHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            try
            {
                progDialog.dismiss();
            }
            catch(Exception e){handleException(e);}
        }
    };

    PathList expList;
    ProgressDialog progDialog;

    enum styleOption {Main, Day, Night}

    enum menuOption {HELP, CLIPBOARD, SET_ZOOM, ZOOMBAR, CANCEL_SELECTED, NUMBERING, PARENTS, ORPHANS, OPENAI_SETTINGS, CAT_LABELS, SORT, SORT_DIRECTION, CRLF, SUBTITLES, ICON_SIZE, SUBTITLE_SYMBOL, TITLE_WRAP, DONE, STYLE_SHEETS}
}
