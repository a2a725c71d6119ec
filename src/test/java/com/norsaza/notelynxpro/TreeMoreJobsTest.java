package com.norsaza.notelynxpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import com.norsaza.notelynxpro.stubs.OpenAIStubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs T15-T28 of the tree view (TreeViewActivity), on the User Guide project. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class TreeMoreJobsTest {
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private ActivityController<TreeViewActivity> controller;
    private TreeViewActivity tree;

    @Before
    public void openUserGuide() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        mainController = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        main = mainController.get();
        // The dialog shown at launch must be closed before the project list fills.
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The project list loads in the background, so this waits for the title to appear.
        TestSupport.waitUntil("the User Guide", () -> TestSupport.projectTitles(main).contains("User Guide"));
        open("User Guide");
    }

    /** T15: Move to Top moves a note; Move Here needs a selection; drag and drop moves the dragged note beside the drop row. */
    @Test
    public void t15_moveAndDragAndDrop() {
        longPress("Project List");
        choose("Move");
        choose("Move Here");
        assertEquals("Selection Required, Tap Link Icons (colored arrows)", ShadowToast.getTextOfLatestToast());
        longPress("Note Viewer");
        choose("Move");
        choose("Move to Top");
        waitForWork();
        // Note 1 is the User Guide root. Move to Top puts Note Viewer first and keeps the others
        // in order.
        assertEquals(Arrays.asList("Note Viewer", "Project List", "Tree View / Mind Map", "Note Editor", "Tips"), children(1));

        toolbar(R.drawable.ic_dragdrop);
        touchDown(row("Tips").findViewById(R.id.tvTreeTitle));
        dragOnto(row("Project List"));
        waitForWork();
        // The dragged note is put right after the row it was dropped on.
        assertEquals(Arrays.asList("Note Viewer", "Project List", "Tips", "Tree View / Mind Map", "Note Editor"), children(1));
        assertFalse(tree.isFinishing());
    }

    /** A drop beside a row goes into that row's list, and warns when that list is sorted. */
    @Test
    public void t15_dropBesideRowWarnsWhenItsListIsSorted() {
        longPress("User Guide");
        choose("Local Sort [ AUTO ]");
        choose("Local Sort ON");
        choose("Sort Ascending");
        toolbar(R.drawable.ic_dragdrop);
        touchDown(row("Tips").findViewById(R.id.tvTreeTitle));
        dragOnto(row("Note Editor"));
        assertTrue(ShadowToast.showedToast("Sorted List"));
        waitForWork();
        // The drop still goes into the list, and the list then shows in ascending order.
        assertEquals(Arrays.asList("Note Editor", "Note Viewer", "Project List", "Tips", "Tree View / Mind Map"), children(1));
    }

    /** T16: Quick List makes a note of each pasted line, as a sub-list or as siblings. */
    @Test
    public void t16_quickListMakesNotesOfLines() {
        quickList("Project List", "Milk\nEggs\n\nBread is fresh.", true);
        // The blank line makes no note. Each other line becomes a child of Project List.
        assertEquals(Arrays.asList("Milk", "Eggs", "Bread is fresh."), children(2));
        quickList("Note Editor", "Tea\nCoffee", false);
        // Without Sub List the new notes become siblings right after Note Editor.
        assertEquals(Arrays.asList("Project List", "Tree View / Mind Map", "Note Editor", "Tea", "Coffee",
                "Note Viewer", "Tips"), children(1));
    }

    /** T17: without a key Smart Note asks for one; Smart Settings keep key, temperature and timeout; Smart List and Smart Note make notes of the answer. */
    @Test
    public void t17_smartSettingsSmartListAndSmartNote() throws Exception {
        OpenAIStubServer.start();
        longPress("Project List");
        choose("Smart Note");
        assertEquals("API Key Not Set", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        smartSettings("test-key", "3.5", "5");
        // The entered 3.5 is stored as 2, so the temperature is capped at 2.
        assertEquals(2f, TreeViewActivity.GPT_TEMP, 0);
        // The entered 5 seconds is stored as 10, so the timeout is at least 10.
        assertEquals(10, TreeViewActivity.GPT_TIMEOUT);

        longPress("Tips");
        choose("Smart Note");
        enter("what is blue");
        tapOkOnAnswer();
        // The new note is appended after the five guide notes, with the prompt as its title.
        assertEquals("what is blue", children(1).get(5));
        assertEquals("what<br>is<br>blue?", note(childId(1, 5)));

        longPress("Project List");
        choose("Smart List");
        enter("red green blue");
        tapOkOnAnswer();
        // The new notes come first in Project List's children. Only those three are checked.
        assertEquals(Arrays.asList("red", "green", "blue"), children(2).subList(0, 3));
        assertTrue(OpenAIStubServer.lastPrompt.startsWith("red green blue (just list"));
    }

    /** Smart Note refuses an empty prompt and shows the message of an HTTP error. */
    @Test
    public void t17_smartNoteRefusesEmptyPromptAndShowsHttpErrors() throws Exception {
        OpenAIStubServer.start();
        smartSettings("test-key", "1", "30");
        longPress("Tips");
        choose("Smart Note");
        enter("");
        // The empty prompt is refused before any request is sent.
        assertEquals("Invalid Prompt", ShadowToast.getTextOfLatestToast());
        OpenAIStubServer.failWith(500);
        longPress("Tips");
        choose("Smart Note");
        enter("colours");
        TestSupport.waitUntil("the error", () -> "OpenAI Internal Server Error".equals(ShadowToast.getTextOfLatestToast()));
        OpenAIStubServer.failWith(429);
        longPress("Tips");
        choose("Smart Note");
        enter("colours");
        // A 429 reply is shown as its bare status code.
        TestSupport.waitUntil("the error", () -> "429".equals(ShadowToast.getTextOfLatestToast()));
        // Neither failed request adds a note.
        assertEquals(5, children(1).size());
    }

    /** T18: a note used as category offers its sub-notes; Categorize links a note under the chosen ones; labels show on rows. */
    @Test
    public void t18_categorizeLinksNoteUnderChosenCategory() {
        longPress("Note Editor");
        choose("Categorize");
        assertEquals("No Categories Set", ShadowToast.getTextOfLatestToast());
        longPress("Project List");
        choose("Use as Category");
        assertEquals("Added Category \"Project List\"", ShadowToast.getTextOfLatestToast());
        quickList("Project List", "Urgent\nLater", true);
        longPress("Note Editor");
        choose("Categorize");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        check(dialog, "Urgent");
        // The chosen categories are applied through the dialog's negative button.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Note 2 is Project List, and its first child is Urgent. Note Editor is now linked under
        // Urgent.
        assertEquals(Arrays.asList("Note Editor"), children(childId(2, 0)));
        assertEquals("Urgent ", ((TextView) row("Note Editor").findViewById(R.id.tvTreeCategories)).getText().toString());
        menu("Category Labels [ON]");
        // With labels off the label view holds a single space.
        assertEquals(" ", ((TextView) row("Note Editor").findViewById(R.id.tvTreeCategories)).getText().toString());
    }

    /** T19: Sum List sums the children's numbers into the parent's title and evaluates its => expression. */
    @Test
    public void t19_sumListWritesTotalAndExpression() {
        quickList("User Guide", "Budget 0.00 =>s/n", true);
        quickList("Budget 0.00 =>s/n", "Apples 3\nPears 4.5", true);
        longPress("Budget 0.00 =>s/n");
        choose("Sum List");
        // Sum List adds the children, 3 + 4.5 = 7.5, and s/n divides that by the child count, 7.5
        // / 2 = 3.75, which replaces the old number in the title.
        assertTrue(children(1).contains("Budget 3.75 =>s/n"));
    }

    /** Sum List counts every child of a note that has other links too, and reads a signed number as text. */
    @Test
    public void t19_sumListCountsEachChildBesideOtherLinksAndSignedNumbers() {
        quickList("User Guide", "Total 0.0", true);
        quickList("Total 0.0", "Apples 3\nPears +4.5", true);
        // One tap turns the link type from Child to Friend, so "See also" is linked to "Total 0.0"
        // without becoming its child.
        quickList("Total 0.0", "See also", true, 1);
        longPress("Total 0.0");
        choose("Sum List");
        assertFalse(tree.isFinishing());
        // Only the two child links count: 3 + 4.5 = 7.5. "See also" hangs on a Friend link and
        // adds nothing.
        assertTrue(children(1).toString(), children(1).contains("Total 7.5"));
    }

    /** T20: Local Sort ON sorts one list in the chosen direction; Global Sort sorts the other lists, and its direction toggles. */
    @Test
    public void t20_localAndGlobalSort() {
        quickList("Tips", "Zeta\nAlpha", true);
        longPress("User Guide");
        choose("Local Sort [ AUTO ]");
        choose("Local Sort ON");
        choose("Sort Descending");
        List<String> descending = Arrays.asList("Tree View / Mind Map", "Tips", "Project List", "Note Viewer", "Note Editor");
        assertEquals(descending, children(1));
        // Note 6 is Tips. A local sort on the root leaves its list in typed order.
        assertEquals(Arrays.asList("Zeta", "Alpha"), children(6));
        menu("Global Sort [OFF]");
        // Global Sort asks for confirmation first.
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForWork();
        assertEquals(Arrays.asList("Alpha", "Zeta"), children(6));
        // Global Sort leaves the locally sorted root list in its own order.
        assertEquals(descending, children(1));
        menu("Global Sort [ASCENDING]");
        waitForWork();
        // A second Global Sort turns the direction to descending.
        assertEquals(Arrays.asList("Zeta", "Alpha"), children(6));
    }

    /** T21: Clone Copy and Clone Paste make a deep copy of a note and its sub-notes, also in another project. */
    @Test
    public void t21_clonePasteCopiesNoteAndSubNotesAlsoIntoAnotherProject() {
        longPress("Tips");
        choose("Clone Paste");
        assertEquals("Nothing to paste", ShadowToast.getTextOfLatestToast());
        quickList("Tips", "Zeta\nAlpha", true);
        longPress("Tips");
        choose("Clone Copy");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Follow Child Links makes the copy take Tips' sub-notes too.
        check(dialog, "Follow Child Links");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        longPress("Project List");
        choose("Clone Paste");
        choose("Clone Here");
        waitForWork();
        // The copy lands right after Project List, and the original Tips keeps its place.
        assertEquals(Arrays.asList("Project List", "Tips", "Tree View / Mind Map", "Note Editor", "Note Viewer", "Tips"), children(1));
        long copy = childId(1, 1);
        // The copy gets a new id, above Tips' id 6.
        assertTrue(copy > 6);
        assertEquals(Arrays.asList("Zeta", "Alpha"), children(copy));
        // The sub-notes are copied with new ids, not linked again.
        assertTrue(childId(copy, 0) != childId(6, 0));

        tree.findViewById(R.id.icon).performClick();
        addProject("Second");
        open("Second");
        longPress("Second");
        choose("Clone Paste");
        waitForWork();
        // The clone clipboard carries over into another project.
        assertEquals(Arrays.asList("Tips"), children(1));
        assertEquals(Arrays.asList("Zeta", "Alpha"), children(childId(1, 0)));
    }

    /** T22: Hoist makes the long-pressed note the shown root; the viewer's Hoist & Exit does the same. */
    @Test
    public void t22_hoistFromMenuAndFromViewer() {
        quickList("Tips", "Zeta\nAlpha", true);
        longPress("Tips");
        choose("Hoist");
        assertEquals("Tips", titleAt(0));
        tap("Zeta");
        Intent intent = shadowOf(tree).getNextStartedActivityForResult().intent;
        // The tree is paused as it would be behind the viewer. The result is then handed back by
        // hand.
        controller.pause();
        DisplayActivity viewer = Robolectric.buildActivity(DisplayActivity.class, intent).setup().get();
        viewer.findViewById(R.id.diaplay_menu).performClick();
        idle();
        choose("Hoist & Exit");
        assertTrue(viewer.isFinishing());
        shadowOf(tree).receiveResult(intent, android.app.Activity.RESULT_OK, null);
        controller.resume();
        idle();
        assertEquals("Zeta", titleAt(0));
    }

    /** T23: Find Orphans lists notes cut off from the root; Recover puts them on the clipboard; Purge deletes them. */
    @Test
    public void t23_findOrphansRecoverAndPurge() throws Exception {
        menu("Find Orphans");
        TestSupport.waitUntil("the scan", () -> "No orphans found".equals(ShadowToast.getTextOfLatestToast()));
        longPress("Note Viewer");
        // Cutting drops Note Viewer's only link, which leaves note 5 cut off from the root.
        choose("Cut");
        waitForWork();
        menu("Find Orphans");
        waitForWork();
        ListView orphans = ShadowDialog.getLatestDialog().findViewById(R.id.orphanListView);
        assertTrue(orphans.getItemAtPosition(0).toString().startsWith("Note Viewer"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRecover).performClick();
        assertEquals("Orphans sent to Clipboard", ShadowToast.getTextOfLatestToast());
        // Recover puts note 5's id into the links of the reserved clipboard note.
        assertEquals("5", linksOf("notelynx_clipboard"));
        menu("Find Orphans");
        waitForWork();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPurge).performClick();
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitUntil("the purge", () -> "Purge Complete".equals(ShadowToast.getTextOfLatestToast()));
        DbSQL db = new DbSQL(tree, tree.currentNetwork);
        assertFalse(db.exists("5"));
        db.close();
    }

    /** T24: the menu's display settings: zoom by dialog and bar, line numbers, icon size, subtitle lines and symbol, subtitles, title wrap, multi parents. */
    @Test
    public void t24_displaySettingsFromMenu() {
        String project = tree.currentNetwork;
        menu("Zoom [100%]");
        enter("500");
        // An entry of 500 is stored as 2f, so zoom is capped at 200%.
        assertEquals(2f, prefs().getFloat(project + "textSize", 0), 0);
        menu("Zoom Bar [OFF]");
        assertEquals(View.VISIBLE, tree.findViewById(R.id.llZoomBar).getVisibility());
        tree.findViewById(R.id.btn50).performClick();
        assertEquals(0.5f, prefs().getFloat(project + "textSize", 0), 0);
        menu("Line Numbers [OFF]");
        // row() fails when no row has this title, so finding it checks the numbering.
        row("1. Project List");
        menu("Icon Size [100%]");
        enter("30");
        // An entry of 30 is stored as 0.5f, so icon size is at least 50%.
        assertEquals(0.5f, prefs().getFloat("iconScale", 0), 0);
        menu("Subtitle Lines [3]");
        enter("0");
        menu("Mindmap Note Symbol [..]");
        enter("~");
        row("1. Project List~");
        menu("Subtitles [JOINED]");
        assertEquals("Subtitles [SPLIT]", ShadowToast.getTextOfLatestToast());
        menu("Title Wrap [ON]");
        assertEquals(1, ((TextView) row("1. Project List~").findViewById(R.id.tvTreeTitle)).getMaxLines());
        menu("Multi Parents [HIDDEN]");
        // The label now reads SHOWN, and this choice turns it back to HIDDEN.
        menu("Multi Parents [SHOWN]");
        assertFalse(tree.isFinishing());
    }

    /** Line numbers count only the rows shown: a second parent shown under its child is number 1. */
    @Test
    public void t24_lineNumbersCountShownParentRows() {
        // Two taps step the link type from Child through Friend to Parent.
        quickList("Note Editor", "Boss", true, 2); // link type Parent: Boss becomes a parent of Note Editor
        menu("Multi Parents [HIDDEN]");
        menu("Line Numbers [OFF]");
        // Note Editor is the third row of the list. Boss, shown under it as a parent, starts again
        // at 1.
        row("3. Note Editor");
        row("1. Boss");
    }

    /** A comma in the note symbol leaves every later menu row on its own option. */
    @Test
    public void t24_commaInNoteSymbolKeepsMenuRowsInPlace() {
        menu("Mindmap Note Symbol [..]");
        enter(",");
        // The menu must still map this label to Title Wrap after the comma in the symbol.
        menu("Title Wrap [ON]");
        assertEquals(1, ((TextView) row("Project List").findViewById(R.id.tvTreeTitle)).getMaxLines());
        menu("Mindmap Note Symbol [,]");
        assertEquals("Subtitle Symbol 0-3 chars, Default '..' ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** T25: Style Sheets opens the Main, Day or Night style note (ids -2, -3, -4) in the viewer. */
    @Test
    public void t25_styleSheetsOpenInViewer() {
        menu("Style Sheets");
        choose("Day");
        Intent intent = shadowOf(tree).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), intent.getComponent().getClassName());
        controller.pause();
        // The style note's id is read after the tree pauses, as starting the viewer would pause
        // it.
        assertEquals(-3, prefs().getLong("currentID", 0));
        DisplayActivity viewer = Robolectric.buildActivity(DisplayActivity.class, intent).setup().get();
        assertFalse(viewer.isFinishing());
        controller.resume();
        menu("Style Sheets");
        choose("Night");
        controller.pause();
        assertEquals(-4, prefs().getLong("currentID", 0));
    }

    /** T26: the Night/Day toolbar icon switches the tree to night colours and back. */
    @Test
    public void t26_nightModeToggles() {
        toolbar(R.drawable.ic_night);
        assertTrue(prefs().getBoolean("isNightMode", false));
        // Night mode draws titles in white. Day mode goes back to black.
        assertEquals(0xffffffff, ((TextView) row("Tips").findViewById(R.id.tvTreeTitle)).getCurrentTextColor());
        toolbar(R.drawable.ic_night);
        assertFalse(prefs().getBoolean("isNightMode", true));
        assertEquals(0xff000000, ((TextView) row("Tips").findViewById(R.id.tvTreeTitle)).getCurrentTextColor());
    }

    /** T27: a row's icon runs an app with run('pkg'), opens a document with doc('file') and a page with www('url'). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void t27_noteIconsRunOpenDocumentAndPage() {
        String pad = " <!-- an icon that the row shows and a tap on it follows -->";
        quickList("User Guide", "App\n" + icon("run('" + tree.getPackageName() + "')") + pad
                + "\n\nManual\n" + icon("doc('/sdcard/manual.pdf')") + pad
                + "\n\nSite\n" + icon("www('https://example.com/')") + pad, true);
        row("App").findViewById(R.id.ivTreeIcon).performClick();
        // run() with this app's own package starts its launch activity.
        assertEquals(MainActivity.class.getName(), shadowOf(tree).getNextStartedActivity().getComponent().getClassName());
        row("Manual").findViewById(R.id.ivTreeIcon).performClick();
        Intent doc = shadowOf(tree).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, doc.getAction());
        // The document path is opened as a file URI with the PDF type.
        assertEquals("file:///sdcard/manual.pdf", doc.getDataString());
        assertEquals("application/pdf", doc.getType());
        row("Site").findViewById(R.id.ivTreeIcon).performClick();
        assertEquals("https://example.com/", shadowOf(tree).getNextStartedActivity().getDataString());
    }

    /** T28: Help lists how to use the tree; the title-bar icon returns to the project list. */
    @Test
    public void t28_helpAndTitleBarIcon() {
        menu("Help");
        ListView help = ShadowDialog.getLatestDialog().findViewById(R.id.PopupListView);
        assertEquals("Toolbar scrolls left and right", help.getItemAtPosition(0));
        tree.findViewById(R.id.icon).performClick();
        // The title-bar icon closes the tree and goes back to the project list.
        assertTrue(tree.isFinishing());
    }

    // ---------------------------------------------------------------- steps a user takes

    /** Taps the project in the list and starts the tree the tap asked for. */
    private void open(String project) {
        TestSupport.tapProject(main, project);
        // The main screen is paused, as the framework does when it starts the tree.
        mainController.pause();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The tree is built from the very intent the tap started, so it opens the tapped project.
        controller = Robolectric.buildActivity(TreeViewActivity.class, intent).setup();
        tree = controller.get();
        idle();
    }

    private static void idle() {
        // Runs main-looper tasks due within 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The shown row whose title reads this text. */
    private View row(String title) {
        idle();
        // Only laid-out children are searched. The 1600dp-tall test screen is what keeps every row
        // of these small trees laid out.
        ListView list = tree.findViewById(R.id.lvTree);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvTreeTitle)).getText().toString().equals(title)) return row;
        }
        throw new AssertionError("No row " + title);
    }

    private static void touchDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
    }

    private void longPress(String title) {
        View view = row(title).findViewById(R.id.tvTreeTitle);
        touchDown(view);
        // The hold lasts one second, past the long-press timeout, before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 2, 2, 0));
        idle();
    }

    /** Drags as the framework does: the start goes to the whole window, the drop to the row's place. */
    private void dragOnto(View row) {
        View window = tree.getWindow().getDecorView();
        // Drag start goes to the whole window so every view that listens for drags sees it before
        // the drop.
        window.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, 0, 0));
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The drop lands 5 px in from the row's left edge at half its height. A row at y 300 and
        // 80 high gets its drop at y 340.
        window.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, at[0] + 5, at[1] + row.getHeight() / 2f));
        idle();
    }

    private static DragEvent dragEvent(int action, float x, float y) {
        // DragEvent has no public constructor, so the action and drop point are set through
        // reflection.
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mX", x);
        ReflectionHelpers.setField(event, "mY", y);
        return event;
    }

    private void waitForWork() {
        TestSupport.waitForTreeWork(tree);
        idle();
    }

    /** Taps the row of the latest popup menu that starts with this label. */
    private static void choose(String label) {
        TestSupport.chooseRow(label);
        idle();
    }

    private void menu(String label) {
        tree.findViewById(R.id.tree_menu).performClick();
        idle();
        choose(label);
    }

    private void toolbar(int icon) {
        ViewGroup bar = tree.findViewById(R.id.treeListview);
        int i = 0;
        while (TreeViewActivity.iaToolbarIcons[i] != icon) i++;
        ((HorizontalListView) bar).performItemClick(bar.getChildAt(i), i, 0);
        idle();
    }

    private void quickList(String rowTitle, String lines, boolean subList) {
        quickList(rowTitle, lines, subList, 0);
    }

    /** Long-press Quick List on the row, type the lines, tap the link type on from Child (Friend, Parent) as asked, tap Ok. */
    private void quickList(String rowTitle, String lines, boolean subList, int linkTaps) {
        longPress(rowTitle);
        choose("Quick List");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etList)).setText(lines);
        ((CheckBox) dialog.findViewById(R.id.cbSubList)).setChecked(subList);
        // Each tap moves the link type one step, from Child to Friend to Parent.
        for (int i = 0; i < linkTaps; i++) dialog.findViewById(R.id.ibLink).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String icon(String call) {
        return "<a href=\"#\"; onClick=\"" + call + "\"><img class=\"icon\" src=\"nl_images/www.png\"></a>";
    }

    private void smartSettings(String key, String temperature, String timeout) {
        menu("Smart Settings");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        // The EditTexts are gathered in layout order: key, temperature, timeout.
        collect((ViewGroup) shadowOf(dialog).getView(), fields);
        fields.get(0).setText(key);
        fields.get(1).setText(temperature);
        fields.get(2).setText(timeout);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void collect(ViewGroup group, List<EditText> fields) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) fields.add((EditText) child);
            else if (child instanceof ViewGroup) collect((ViewGroup) child, fields);
        }
    }

    /** Waits for the answer's Quick List dialog and taps its Ok. */
    private static void tapOkOnAnswer() {
        // The answer arrives in the background. The dialog holding etList is the Quick List that
        // shows it.
        TestSupport.waitUntil("the answer", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etList) != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Ticks the check box of the dialog that reads this text. */
    private static void check(AlertDialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        shadowOf(dialog).getView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        ((CheckBox) found.get(0)).setChecked(true);
    }

    /** A single tap on the row's title, once the double-tap time has passed. */
    private void tap(String title) {
        View view = row(title).findViewById(R.id.tvTreeTitle);
        touchDown(view);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 2, 2, 0));
        // The wait after the lift lets the double-tap window pass so a single tap is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String titleAt(int position) {
        idle();
        ListView list = tree.findViewById(R.id.lvTree);
        // The position counts laid-out children, so 0 is the top shown row and not always the
        // root.
        return ((TextView) list.getChildAt(position).findViewById(R.id.tvTreeTitle)).getText().toString();
    }

    /** Adds a project through the list's toolbar Add Project and the editor's Ok. */
    private void addProject(String title) {
        // The main screen must be resumed to take the click, then paused again as the editor
        // starts.
        mainController.resume();
        HorizontalListView bar = main.findViewById(R.id.mainListview);
        bar.performItemClick(bar.getChildAt(0), 0, 0);
        mainController.pause();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.etTitle)).setText(title);
        editor.findViewById(R.id.btnOk).performClick();
        idle();
        // The editor's result is handed back by hand, since nothing here delivers it.
        shadowOf(main).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        mainController.resume();
        TestSupport.waitUntil("the new project", () -> TestSupport.projectTitles(main).contains(title));
    }

    /** Types the text into the latest single-field dialog and taps Ok. */
    private static void enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    // ---------------------------------------------------------------- reading the results

    private android.content.SharedPreferences prefs() {
        return tree.getSharedPreferences("MyPrefsFile", 0);
    }

    /** Titles of the note's child links, in the stored order. */
    private List<String> children(long id) {
        List<String> titles = new ArrayList<>();
        try {
            DbSQL db = new DbSQL(tree, tree.currentNetwork);
            db.findNode(id);
            String[] links = db.getLinks(), types = db.getLinkTypes();
            for (int i = 0; i < links.length; i++) {
                // Only links of type "3" are taken as child links. Friend and parent links are
                // skipped.
                if (!types[i].equals("3")) continue;
                db.findNode(links[i]);
                titles.add(db.getTitle());
            }
            db.close();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return titles;
    }

    private long childId(long parent, int index) {
        try {
            DbSQL db = new DbSQL(tree, tree.currentNetwork);
            db.findNode(parent);
            List<String> ids = new ArrayList<>();
            String[] links = db.getLinks(), types = db.getLinkTypes();
            // The index counts child links only, in the same order that children() returns.
            for (int i = 0; i < links.length; i++) if (types[i].equals("3")) ids.add(links[i]);
            db.close();
            return Long.parseLong(ids.get(index));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String note(long id) throws Exception {
        DbSQL db = new DbSQL(tree, tree.currentNetwork);
        db.findNode(id);
        String note = db.getNote();
        db.close();
        return note;
    }

    /** The links of the reserved note of this title. */
    private String linksOf(String title) throws Exception {
        DbSQL db = new DbSQL(tree, tree.currentNetwork);
        db.findAll();
        while (!db.getTitle().equals(title)) db.next();
        // Surrounding spaces are trimmed off the stored link list.
        String links = db.getLinksStr().trim();
        db.close();
        return links;
    }
}
