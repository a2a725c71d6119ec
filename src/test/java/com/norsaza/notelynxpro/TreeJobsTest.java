/*
 * Robolectric tests that drive a project's tree screen the way a user would and then check both
 * what the screen shows and what the project's database holds. Most tests call open(), which
 * starts the app, dismisses the first dialog, taps the User Guide project and builds
 * TreeViewActivity from the intent that tap asked for; main, ctrl and tree are replaced on every
 * reopen. Child screens such as EditActivity and DisplayActivity are built by hand from the intent
 * the tree started, and their result is handed back with receiveResult before ctrl.resume().
 * Database checks open a fresh DbSQL on the current project and read link id and link type
 * strings, with the clipboard and bookmarks read as notes of their own.
 */
package com.norsaza.notelynxpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs T1-T14 of a project's tree (TreeViewActivity), run on the User Guide project. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class TreeJobsTest {
    /**
     * Row titles of the User Guide outline as first shown: the root, then its five children in
     * order; tests compare titles() against this list or slices of it.
     */
    private static final List<String> GUIDE = Arrays.asList("User Guide", "Project List",
            "Tree View / Mind Map", "Note Editor", "Note Viewer", "Tips");
    /**
     * Kept so reopen can tap another project row; only set by open() or by a test that starts the
     * app itself.
     */
    private MainActivity main;
    /**
     * Drives the tree's lifecycle; pause and resume stand in for the tree being covered by a child
     * activity and coming back.
     */
    private ActivityController<TreeViewActivity> ctrl;
    /**
     * Always ctrl.get() of the latest reopen, so it changes whenever the tree is rebuilt.
     */
    private TreeViewActivity tree;

    /** T1: the outline shows the root and children with counts and the tip; expanded paths are kept. */
    @Test
    public void t1_openShowsOutlineTipAndKeepsExpandedPaths() throws Exception {
        open();
        // The first opening of a tree shows a Tip dialog; accepting it clears firstUseKey, which
        // is why the later reopen in this test finds no dialog showing.
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tip", shadowOf(tip).getTitle().toString());
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("firstUseKey", true));
        assertEquals(GUIDE, titles());
        // The count column reads "+" for Tips while it has no children; after a sub-note is added
        // it reads "-" with the child shown, and "1+" once collapsed with one child hidden.
        assertEquals("+", count("Tips"));

        addSubNote("Tips", "Step");
        assertEquals("-", count("Tips"));
        assertEquals("Step", titles().get(6));
        // Tapping the indent area toggles the branch: the first tap collapses Tips and drops Step
        // from the rows, the second opens it again.
        row("Tips").findViewById(R.id.llTreeIndent).performClick();
        TestSupport.idle();
        assertEquals("1+", count("Tips"));
        assertEquals(GUIDE, titles());
        row("Tips").findViewById(R.id.llTreeIndent).performClick();
        TestSupport.idle();

        // The expanded path must survive a pause/resume of the same activity and, through
        // backToList and reopen, a brand new TreeViewActivity, which still shows Step at row 6.
        ctrl.pause().resume();
        TestSupport.idle();
        assertEquals("-", count("Tips"));
        backToList();
        reopen();
        assertEquals("Step", titles().get(6));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** T1 error path: a saved root note that is gone falls back to Home instead of crashing. */
    @Test
    public void t1_savedRootThatIsGoneFallsBackToHome() throws Exception {
        open();
        // Bookmarking Tips and then choosing it from the toolbar bookmark list makes Tips the
        // shown root, so row 0 is Tips and that root is saved.
        longPress("Tips");
        menu("Bookmark");
        toolbar(R.drawable.ic_bookmark);
        menu("Tips");
        assertEquals("Tips", titles().get(0));
        backToList();
        DbSQL db = db(); // the root note is removed outside the tree
        // The note is deleted while no tree is open, so the saved root id no longer resolves when
        // the tree opens again.
        db.deleteNode(id("Tips"));
        tree.closeDb(db);

        // Opening again must log nothing to errlogKey and keep the activity alive; the outline
        // falls back to the User Guide root, and subList(0, 5) is the guide minus the deleted
        // Tips.
        reopen();
        assertEquals("", prefs().getString("errlogKey", ""));
        assertFalse(tree.isFinishing());
        assertEquals(GUIDE.subList(0, 5), titles());
    }

    /** T2: Add Note after the selected note with OK+Next, Cancel of the next, long-press Add to Sub-list. */
    @Test
    public void t2_addNoteOkNextCancelAndAddToSubList() throws Exception {
        open();
        select("Note Editor");
        toolbar(R.drawable.ic_add);
        // OK+Next saves Alpha and at once starts the next editor, so the rows already show a blank
        // placeholder after Alpha while that editor is open.
        edit("Alpha", R.id.btnRepeatEdit);
        assertEquals(Arrays.asList("Note Editor", "Alpha", ""), titles().subList(3, 6));
        // Cancelling that next editor, with its confirmation tapped inside edit(), removes the
        // placeholder note: no note keeps the EditActivity.ABORT title and no blank row stays.
        edit(null, R.id.btnCancelEdit);
        assertEquals(-1, id(EditActivity.ABORT));
        // The root's link string lists its children in order; Alpha's id sits after Note Editor's
        // 4 and before 5 and 6, so Add Note inserts right after the selected note.
        assertEquals("2 3 4 " + id("Alpha") + " 5 6", links("User Guide"));
        assertFalse(titles().contains(""));

        // Add from a long-press offers a second menu; Add to Sub-list puts the new note under the
        // pressed note, shown directly below it.
        longPress("Tips");
        menu("Add");
        menu("Add to Sub-list");
        edit("Beta", R.id.btnOk);
        assertEquals("1 " + id("Beta"), links("Tips"));
        assertEquals("Beta", titles().get(titles().indexOf("Tips") + 1));
    }

    /** T3: a tap shows the note in DisplayActivity; a double tap goes through to the editor and back. */
    @Test
    public void t3_tapShowsNoteDoubleTapQuickEdits() throws Exception {
        open();
        // A single tap opens DisplayActivity with request code 5 and records the tapped note in
        // currentID.
        tapTitle("Tips", false);
        Intent shown = nextStarted(5);
        assertEquals(DisplayActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(id("Tips"), prefs().getLong("currentID", -1));
        ActivityController<DisplayActivity> display = Robolectric.buildActivity(DisplayActivity.class, shown).setup();
        assertFalse(display.get().isFinishing());
        // Closing the viewer by hand and handing a result back is what the framework would do on
        // return; the tree is then resumed.
        display.get().finish();
        display.pause().stop().destroy();
        shadowOf(tree).receiveResult(shown, 0, null);
        ctrl.resume();
        TestSupport.idle();

        // A double tap starts DisplayActivity too, and that viewer at once starts EditActivity, so
        // the test drives the editor from the viewer's started intent.
        tapTitle("Note Viewer", true);
        shown = nextStarted(5);
        display = Robolectric.buildActivity(DisplayActivity.class, shown).setup();
        Intent editIntent = shadowOf(display.get()).getNextStartedActivityForResult().intent;
        display.pause();
        ActivityController<EditActivity> edit = Robolectric.buildActivity(EditActivity.class, editIntent).setup();
        ((EditText) edit.get().findViewById(R.id.etTitle)).setText("Viewer");
        edit.get().findViewById(R.id.btnOk).performClick();
        edit.pause().stop().destroy();
        shadowOf(display.get()).receiveResult(editIntent, 0, null);
        // On resume after the editor's result the viewer finishes itself, and the tree, resumed in
        // turn, shows the renamed note at row 4.
        display.resume();
        TestSupport.idle();
        assertTrue(display.get().isFinishing());
        display.pause().stop().destroy();
        shadowOf(tree).receiveResult(shown, 0, null);
        ctrl.resume();
        TestSupport.idle();
        assertEquals("Viewer", titles().get(4));
    }

    /** T4: Expand/Collapse Tree one level each from the toolbar, Expand/Collapse Branch from a long-press. */
    @Test
    public void t4_expandAndCollapseTreeAndBranch() throws Exception {
        open();
        addSubNote("Tips", "Beta");
        addSubNote("Beta", "Gamma");
        // Collapse Tree from the toolbar takes the outline back to one level, leaving Tips with
        // one hidden child.
        toolbar(R.drawable.ic_tree_collapse);
        assertEquals(GUIDE, titles());
        assertEquals("1+", count("Tips"));
        // Each Expand Tree opens one more level and runs as tree work, so it waits for the
        // progress dialog; the third call goes past the deepest note and only toasts the maximum
        // level of 3.
        expandTree();
        assertEquals("Beta", titles().get(6));
        assertEquals(7, titles().size());
        expandTree();
        assertEquals("Gamma", titles().get(7));
        expandTree();
        assertEquals("Maximum Level 3", ShadowToast.getTextOfLatestToast());
        toolbar(R.drawable.ic_tree_collapse);
        assertEquals(GUIDE, titles());

        // Expand Branch from a long-press opens all levels under the pressed note at once, unlike
        // Expand Tree's single level.
        longPress("Tips");
        menu("Expand Branch");
        TestSupport.waitForTreeWork(tree);
        assertEquals(Arrays.asList("Tips", "Beta", "Gamma"), titles().subList(5, 8));
        longPress("Tips");
        menu("Collapse Branch");
        TestSupport.waitForTreeWork(tree);
        assertEquals(GUIDE, titles());
    }

    /** T5: the toolbar mode popup draws the tree as Mindmap >, Mindmap <, Mindmap < > and Outline. */
    @Test
    public void t5_mindmapModesDrawTheTree() throws Exception {
        open();
        View outline = tree.findViewById(R.id.hsvOutliner);
        LinearLayout right = tree.findViewById(R.id.llMindMapRight);
        LinearLayout left = tree.findViewById(R.id.llMindMapLeft);
        // Mindmap > hides the outline and draws every child on the right panel, leaving the left
        // one empty; Mindmap < mirrors it.
        mode("Mindmap >");
        assertEquals(View.GONE, outline.getVisibility());
        assertTrue(mindTitles(right).containsAll(GUIDE.subList(1, 6)));
        assertTrue(mindTitles(left).isEmpty());
        mode("Mindmap <");
        assertTrue(mindTitles(left).containsAll(GUIDE.subList(1, 6)));
        assertFalse(mindTitles(right).contains("Tips"));
        mode("Mindmap < >");
        // In Mindmap < > the children are split between both panels, which together hold one guide
        // title more than the five children.
        assertEquals(5, mindTitles(left).size() + mindTitles(right).size() - 1);
        assertFalse(mindTitles(left).isEmpty());
        mode("Outline");
        assertEquals(View.VISIBLE, outline.getVisibility());
        assertEquals(GUIDE, titles());
    }

    /** T5 rule: the mode is kept per project; a tree resumed on a project chosen meanwhile (as a share does) shows that project's mode. */
    @Test
    public void t5_resumedTreeTakesModeOfProjectChosenMeanwhile() throws Exception {
        main = TestSupport.startMainWithUserGuide();
        // After this call the project list also holds a project named Second, which reopen taps.
        MainJobsTest.project(main, "Second");
        reopen("User Guide");
        mode("Mindmap >");
        backToList();
        reopen("Second");
        // While the tree on Second is paused, a text share starts MainActivity and the User Guide
        // project is chosen there; on resume the tree must take that project's saved Mindmap >
        // mode, so the outline is gone.
        ctrl.pause();
        MainActivity share = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").setClass(tree, MainActivity.class).putExtra(Intent.EXTRA_TEXT, "Note")).setup().get();
        TestSupport.tapProject(share, "User Guide");
        ctrl.resume();
        TestSupport.idle();
        assertEquals(View.GONE, tree.findViewById(R.id.hsvOutliner).getVisibility());
    }

    /** T6: the tick asks for a selection when none is made, strikes out the selected titles; Select Done selects them, Cancel Tasks Done un-strikes all. */
    @Test
    public void t6_tasksDoneToggleSelectDoneAndCancel() throws Exception {
        open();
        // With nothing selected the tick only toasts and marks nothing edited.
        toolbar(R.drawable.ic_tick);
        assertEquals("Selection Required, Tap Link Icons (colored arrows)", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean(MainActivity.EDITED_KEY, false));
        select("Project List");
        select("Tips");
        toolbar(R.drawable.ic_tick);
        // Done notes get their titles wrapped in dashes; finding "-Tips-" in the database shows
        // the title is stored that way, not only drawn.
        assertEquals(Arrays.asList("-Project List-", "-Tips-"), Arrays.asList(titles().get(1), titles().get(5)));
        assertTrue(id("-Tips-") > 0);
        // Select Done selects every done note, whichever row was long-pressed; the pressed Note
        // Viewer stays unselected.
        longPress("Note Viewer");
        menu("Select Done");
        assertTrue(isSelected("-Project List-") && isSelected("-Tips-"));
        assertFalse(isSelected("Note Viewer"));
        openMainMenu();
        // Cancel Tasks Done asks first; after the confirm every dash is gone and the titles match
        // the guide again.
        menu("Cancel Tasks Done");
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Done Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(GUIDE, titles());
    }

    /** T7: Search lists the hits; a hit opens DisplayActivity; the button puts all hits on the clipboard. */
    @Test
    public void t7_searchListsHitsOpensOneAndCopiesAll() throws Exception {
        open();
        toolbar(R.drawable.ic_find);
        search("Viewer");
        Dialog found = ShadowDialog.getLatestDialog();
        ListView hits = found.findViewById(R.id.searchListView);
        assertTrue(hits.getAdapter().getCount() >= 1);
        assertEquals("Viewer", TreeViewActivity.searchString);
        // Tapping the first hit opens DisplayActivity with request code 5; currentID then names
        // the shown hit for the copy check below.
        hits.performItemClick(null, 0, 0);
        TestSupport.idle();
        Intent display = nextStarted(5);
        long shown = prefs().getLong("currentID", -1);
        shadowOf(tree).receiveResult(display, 0, null);
        ctrl.resume();

        toolbar(R.drawable.ic_find);
        search("Viewer");
        int n = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.searchListView)).getAdapter().getCount();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCopyAll).performClick();
        TestSupport.idle();
        // Copy All puts one id per hit on the clipboard; padding both sides with spaces makes the
        // match whole ids only, so id 5 cannot match inside 15.
        assertEquals(n, clip().split(" ").length);
        assertTrue((" " + clip() + " ").contains(" " + shown + " "));
    }

    /** T8: long-press Bookmark, the toolbar list sets the chosen one as root, Remove Bookmark drops it. */
    @Test
    public void t8_bookmarkListSetsRootAndRemove() throws Exception {
        open();
        longPress("Note Editor");
        menu("Bookmark");
        assertEquals("Added Bookmark \"Note Editor\"", ShadowToast.getTextOfLatestToast());
        toolbar(R.drawable.ic_bookmark);
        // The bookmark popup lists bookmarks first and the project root, marked Home, last.
        assertEquals(Arrays.asList("Note Editor", "User Guide (Home)"), menuItems());
        menu("Note Editor");
        // Choosing a bookmark makes that note the root, and Note Editor, having no children, is
        // the only row.
        assertEquals(Arrays.asList("Note Editor"), titles());
        longPress("Note Editor");
        menu("Remove Bookmark");
        assertEquals("Removed Bookmark \"Note Editor\"", ShadowToast.getTextOfLatestToast());
        toolbar(R.drawable.ic_bookmark);
        assertEquals(Arrays.asList("User Guide (Home)"), menuItems());
        menu("User Guide (Home)");
        assertEquals(GUIDE, titles());
    }

    /** T8 rule: a bookmark change keeps the saved note path, so Add Note still goes after the current note. */
    @Test
    public void t8_bookmarkKeepsCurrentNotePath() throws Exception {
        open();
        select("Note Editor");
        toolbar(R.drawable.ic_add);
        edit("Alpha", R.id.btnOk);
        longPress("Tips");
        menu("Bookmark");
        // With Tips bookmarked, Add Note still inserts after the note just added, so Beta lands at
        // row 5 straight after Alpha at row 4.
        toolbar(R.drawable.ic_add);
        edit("Beta", R.id.btnOk);
        assertEquals(Arrays.asList("Alpha", "Beta"), titles().subList(4, 6));
    }

    /** T9: a link arrow toggles one row, Toggle Selection toggles the siblings, Cancel Selected clears. */
    @Test
    public void t9_selectionToggleSiblingsAndCancel() throws Exception {
        open();
        select("Tips");
        assertTrue(isSelected("Tips"));
        select("Tips");
        assertFalse(isSelected("Tips"));
        select("Tips");
        // Toggle Selection flips every sibling of the pressed note: Tips, selected before, is
        // cleared and the others are set; the root is not a sibling and stays unselected.
        longPress("Project List");
        menu("Toggle Selection");
        assertTrue(isSelected("Project List") && isSelected("Note Viewer"));
        assertFalse(isSelected("Tips") || isSelected("User Guide"));
        openMainMenu();
        menu("Cancel Selected");
        assertFalse(isSelected("Project List") || isSelected("Note Viewer"));
    }

    /** T10: the red cross deletes the selected notes after confirming; long-press Delete deletes one, not the root. */
    @Test
    public void t10_deleteSelectedAndOneNotTheRoot() throws Exception {
        open();
        toolbar(R.drawable.ic_cross_red);
        assertEquals(TreeViewActivity.SELECTION_MSG, ShadowToast.getTextOfLatestToast());
        longPress("Tips");
        menu("Bookmark");
        ctrl.pause().resume(); // the shown root is saved with the bookmarks
        TestSupport.idle();
        long tips = id("Tips");
        select("Project List");
        select("Tips");
        toolbar(R.drawable.ic_cross_red);
        // The delete runs as tree work after the confirm; the root's links lose ids 2 and 6, and
        // the bookmark note loses Tips' id, leaving one link type.
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitForTreeWork(tree);
        assertEquals(Arrays.asList("User Guide", "Tree View / Mind Map", "Note Editor", "Note Viewer"), titles());
        assertEquals(-1, id("Tips"));
        assertEquals("3 4 5", links("User Guide"));
        assertFalse((" " + links("notelynx_bookmarks") + " ").contains(" " + tips + " "));
        assertEquals("1", types("notelynx_bookmarks"));

        // The root is never deleted from the long-press menu; the toast says so and no
        // confirmation follows.
        longPress("User Guide");
        menu("Delete");
        assertEquals("Delete N/A", ShadowToast.getTextOfLatestToast());
        longPress("Note Viewer");
        menu("Delete");
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitForTreeWork(tree);
        assertEquals(-1, id("Note Viewer"));
        assertEquals(Arrays.asList("User Guide", "Tree View / Mind Map", "Note Editor"), titles());
    }

    /** T11: the toolbar copy puts the selected ids on the clipboard; long-press Copy adds one. */
    @Test
    public void t11_copyLinksToClipboard() throws Exception {
        open();
        toolbar(R.drawable.ic_copy);
        assertEquals(TreeViewActivity.SELECTION_MSG, ShadowToast.getTextOfLatestToast());
        select("Project List");
        select("Tips");
        toolbar(R.drawable.ic_copy);
        assertEquals("Clipboard 2 items", ShadowToast.getTextOfLatestToast());
        // The clipboard note holds the copied ids space separated, in the order the rows were
        // selected.
        assertEquals(id("Project List") + " " + id("Tips"), clip());
        longPress("Note Viewer");
        menu("Copy");
        // Long-press Copy appends to the existing clip instead of replacing it.
        assertEquals(id("Project List") + " " + id("Tips") + " " + id("Note Viewer"), clip());
        assertEquals(GUIDE, titles());
    }

    /** T12: cut unlinks the selected notes from their parent and puts their ids on the clipboard. */
    @Test
    public void t12_cutLinksUnlinksAndClips() throws Exception {
        open();
        select("Project List");
        select("Tips");
        toolbar(R.drawable.ic_cut);
        TestSupport.waitForTreeWork(tree);
        assertEquals("Clipboard 2 items", ShadowToast.getTextOfLatestToast());
        assertEquals(id("Project List") + " " + id("Tips"), clip());
        // Cut unlinks the notes from the root, leaving "3 4 5", and empties Tips' own link string,
        // while the ids go to the clipboard.
        assertEquals("3 4 5", links("User Guide"));
        assertEquals("", links("Tips"));
        assertEquals(Arrays.asList("User Guide", "Tree View / Mind Map", "Note Editor", "Note Viewer"), titles());
        longPress("Note Editor");
        menu("Cut");
        TestSupport.waitForTreeWork(tree);
        // Cutting Note Editor takes id 4 from the root and adds a third id to the clip.
        assertEquals("3 5", links("User Guide"));
        assertEquals(3, clip().split(" ").length);
    }

    /** T13: Paste says "Nothing to paste" on an empty clipboard; else links the chosen items as child or friend; the next copy starts a new clip. */
    @Test
    public void t13_pasteWithLinkTypes() throws Exception {
        open();
        longPress("Tips");
        // With an empty clipboard Paste only toasts and shows no Paste to Sub-list choice.
        menu("Paste");
        assertEquals("Nothing to paste", ShadowToast.getTextOfLatestToast());
        select("Project List");
        select("Note Viewer");
        toolbar(R.drawable.ic_copy);

        longPress("Tips");
        menu("Paste");
        menu("Paste to Sub-list");
        AlertDialog paste = ShadowAlertDialog.getLatestAlertDialog();
        // The paste dialog has one check box per clipboard item; unchecking the second pastes
        // Project List alone.
        List<CheckBox> boxes = pasteBoxes(paste);
        assertEquals("Project List", boxes.get(0).getText().toString());
        assertEquals("Child", ((TextView) paste.findViewById(R.id.tvPasteLabel)).getText().toString());
        boxes.get(1).setChecked(false);
        paste.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitForTreeWork(tree);
        assertEquals("1 " + id("Project List"), links("Tips"));
        // A child paste leaves Tips with link types "1 3" and Project List with "1 1".
        assertEquals("1 3", types("Tips"));
        assertEquals("1 1", types("Project List"));
        assertEquals("Project List", titles().get(titles().indexOf("Tips") + 1));

        longPress("Note Editor");
        menu("Paste");
        menu("Paste to Sub-list");
        paste = ShadowAlertDialog.getLatestAlertDialog();
        // The link button switches the paste from Child to Friend, which leaves Note Editor's
        // types as "1 2".
        paste.findViewById(R.id.ibLink).performClick();
        assertEquals("Friend", ((TextView) paste.findViewById(R.id.tvPasteLabel)).getText().toString());
        paste.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitForTreeWork(tree);
        assertEquals("1 2", types("Note Editor"));
        assertEquals("1 " + id("Project List"), links("Note Editor"));
        select("Tips");
        toolbar(R.drawable.ic_copy);
        // The first copy after a paste starts a new clip, so only Tips' id remains.
        assertEquals(id("Tips") + "", clip());
    }

    /** T14: Empty Clipboard empties it; its Auto Empty option, shown as it acts, is honoured by copy. */
    @Test
    public void t14_emptyClipboardAndAutoEmptyOption() throws Exception {
        open();
        select("Project List");
        toolbar(R.drawable.ic_copy);
        select("Tips");
        toolbar(R.drawable.ic_copy);
        assertEquals(2, clip().split(" ").length);
        openMainMenu();
        menu("Empty Clipboard");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The Auto Empty option is the first visible CheckBox in the dialog; it starts unchecked
        // and is ticked before confirming.
        CheckBox auto = (CheckBox) views(dialog.getWindow().getDecorView(), CheckBox.class).get(0);
        assertFalse(auto.isChecked());
        auto.setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Clipboard Empty", ShadowToast.getTextOfLatestToast());
        assertEquals("", clip());
        select("Project List");
        toolbar(R.drawable.ic_copy);
        select("Tips");
        toolbar(R.drawable.ic_copy);
        // With Auto Empty on, every copy replaces the clip, so after two copies only Tips' id is
        // left.
        assertEquals(id("Tips") + "", clip());
    }

    // ---- steps a user takes ----

    private void open() {
        main = TestSupport.startMainWithUserGuide();
        reopen();
    }

    private void reopen() {
        reopen("User Guide");
    }

    /**
     * Taps the project's row, takes the intent MainActivity asked for and builds a fresh tree from
     * it, replacing ctrl and tree.
     */
    private void reopen(String project) {
        TestSupport.tapProject(main, project);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ctrl = Robolectric.buildActivity(TreeViewActivity.class, intent).setup();
        tree = ctrl.get();
        TestSupport.idle();
    }

    /** The title-bar icon closes the tree, back to the project list. */
    private void backToList() {
        // Robolectric does not run the lifecycle on its own after the icon finishes the tree, so
        // it is driven to destroy here.
        tree.findViewById(R.id.icon).performClick();
        ctrl.pause().stop().destroy();
        TestSupport.idle();
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the tree keeps its state, such as currentNetwork and
        // currentID, in this file.
        return tree.getSharedPreferences("MyPrefsFile", 0);
    }

    /**
     * Finds the icon's position in the toolbar icon array and clicks the laid-out child at that
     * index; an icon not in the array taps nothing.
     */
    private void toolbar(int icon) {
        HorizontalListView list = tree.findViewById(R.id.treeListview);
        for (int i = 0; i < TreeViewActivity.iaToolbarIcons.length; i++)
            if (TreeViewActivity.iaToolbarIcons[i] == icon) list.performItemClick(list.getChildAt(i), i, 0);
        TestSupport.idle();
    }

    private void openMainMenu() {
        tree.findViewById(R.id.tree_menu).performClick();
        TestSupport.idle();
    }

    private static ListView menuList() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.PopupListView);
    }

    private static List<String> menuItems() {
        List<String> items = new ArrayList<>();
        ListView list = menuList();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            items.add(((String) list.getAdapter().getItem(i)).split(Popup_menu.SEPARATOR)[0]);
        return items;
    }

    /** Taps the row of this label in the latest Popup_menu. */
    private static void menu(String label) {
        // Fails with the whole item list when the label is missing, so a renamed menu row shows
        // what was offered.
        int i = menuItems().indexOf(label);
        assertTrue("menu row " + label + " in " + menuItems(), i >= 0);
        menuList().performItemClick(null, i, 0);
        TestSupport.idle();
    }

    private void mode(String label) {
        toolbar(R.drawable.ic_mindmap);
        menu(label);
    }

    private ListView treeList() {
        return tree.findViewById(R.id.lvTree);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < treeList().getChildCount(); i++)
            titles.add(((TextView) treeList().getChildAt(i).findViewById(R.id.tvTreeTitle)).getText().toString());
        return titles;
    }

    private View row(String title) {
        int i = titles().indexOf(title);
        assertTrue("row " + title + " in " + titles(), i >= 0);
        return treeList().getChildAt(i);
    }

    private String count(String title) {
        return ((TextView) row(title).findViewById(R.id.tvTreeCount)).getText().toString();
    }

    /** Taps the row's link arrow, which toggles its selection. */
    private void select(String title) {
        row(title).findViewById(R.id.ivTreeLinkType).performClick();
        TestSupport.idle();
    }

    private boolean isSelected(String title) {
        ImageView arrow = row(title).findViewById(R.id.ivTreeLinkType);
        // Selected arrows use the drawable variants ending in _s, so the resource the drawable was
        // made from tells the selection state.
        int res = shadowOf(arrow.getDrawable()).getCreatedFromResId();
        return res == R.drawable.ic_down_arrow_s || res == R.drawable.ic_circle_s;
    }

    /** The visible views of this class under root, in drawing order. */
    private static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        // An invisible view hides its whole subtree, so hidden mind map branches add nothing.
        if (root.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(root)) found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    private static List<String> mindTitles(View map) {
        List<String> titles = new ArrayList<>();
        for (View v : views(map, TextView.class))
            if (GUIDE.contains(((TextView) v).getText().toString().replace("..", "")))
                titles.add(((TextView) v).getText().toString().replace("..", ""));
        return titles;
    }

    private static void touch(View v, int action, long down, long at) {
        // Builds a MotionEvent at x 5, y 5 with no meta state; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(down, at, action, 5, 5, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tapTitle(String title, boolean twice) {
        View v = row(title).findViewById(R.id.tvTreeTitle);
        // The down and up 50 ms apart make a tap; a second pair starting 150 ms later makes a
        // double tap; idling 500 ms lets any delayed single-tap handling run before the test
        // looks.
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, t);
        touch(v, MotionEvent.ACTION_UP, t, t + 50);
        if (twice) {
            touch(v, MotionEvent.ACTION_DOWN, t + 150, t + 150);
            touch(v, MotionEvent.ACTION_UP, t + 150, t + 200);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void longPress(String title) {
        View v = row(title).findViewById(R.id.tvTreeTitle);
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, t);
        // Holding for 1000 ms of looper time goes past the long-press timeout, so the long-press
        // menu opens before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(v, MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis());
        TestSupport.idle();
    }

    /** The activity the tree started; the tree is paused as the framework does. */
    private Intent nextStarted(int requestCode) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(tree).getNextStartedActivityForResult();
        assertNotNull("no activity started; toast " + ShadowToast.getTextOfLatestToast(), started);
        // The tree is paused here because it is the started activity that would cover it; callers
        // resume ctrl after handing a result back.
        ctrl.pause();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** Drives the EditActivity the tree started: types the title, taps the button, hands the result back. */
    private void edit(String title, int button) {
        // The editor is started with request code 0; Cancel needs its confirmation tapped before
        // the editor finishes.
        Intent intent = nextStarted(0);
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<EditActivity> edit = Robolectric.buildActivity(EditActivity.class, intent).setup();
        if (title != null) ((EditText) edit.get().findViewById(R.id.etTitle)).setText(title);
        edit.get().findViewById(button).performClick();
        TestSupport.idle();
        if (button == R.id.btnCancelEdit) TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(edit.get().isFinishing());
        edit.pause().stop().destroy();
        shadowOf(tree).receiveResult(intent, 0, null);
        ctrl.resume();
        TestSupport.idle();
    }

    /** Toolbar Add Sub-Note under the selected note. */
    private void addSubNote(String parent, String title) {
        // Add Sub-Note acts on the selection, so the parent row is selected first.
        select(parent);
        toolbar(R.drawable.ic_add_sub);
        edit(title, R.id.btnOk);
    }

    private void expandTree() {
        toolbar(R.drawable.ic_tree_expand);
        TestSupport.waitForTreeWork(tree);
    }


    private void search(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.findTextInput)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The search dialog's OK leads to a FoundDialog; waitUntil idles the main looper until
        // that dialog is the latest.
        TestSupport.waitUntil("the hits", () -> ShadowDialog.getLatestDialog() instanceof FoundDialog);
    }

    private static List<CheckBox> pasteBoxes(AlertDialog paste) {
        LinearLayout rows = paste.findViewById(R.id.pasteLinearLayout);
        List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) boxes.add(rows.getChildAt(i).findViewById(R.id.checkBox1));
        return boxes;
    }

    // ---- the project's database ----
    private DbSQL db() {
        // Opens the database of the project named by currentNetwork, the one the tree last showed.
        return new DbSQL(tree, prefs().getString("currentNetwork", null));
    }

    private long id(String title) throws Exception {
        DbSQL db = db();
        long id = -1;
        // findAll returns the number of notes and next steps through them; the last note with the
        // title wins, and -1 means none.
        for (int n = db.findAll(), i = 0; i < n; i++, db.next())
            if (db.getTitle().equals(title)) id = db.getID();
        tree.closeDb(db);
        return id;
    }

    private String links(String title) throws Exception {
        DbSQL db = db();
        db.findNode(id(title));
        // Links come back space separated with edge spaces trimmed, so an empty link list reads
        // "".
        String links = db.getLinksStr().trim();
        tree.closeDb(db);
        return links;
    }

    private String types(String title) throws Exception {
        DbSQL db = db();
        db.findNode(id(title));
        String types = db.getLinkTypesStr().trim();
        tree.closeDb(db);
        return types;
    }

    private String clip() throws Exception {
        // The clipboard is a note of this title whose link string holds the clipped ids.
        return links("notelynx_clipboard");
    }
}
