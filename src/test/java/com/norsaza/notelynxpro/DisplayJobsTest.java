/*
 * Drives the note viewer end to end under Robolectric. Each test starts the main screen with the
 * User Guide project and opens its tree. It then taps a tree row and builds a DisplayActivity from
 * the intent the tree started. The tests act on buttons, the toolbar strip, the menu, the
 * WebView's JavaScript interface and its WebViewClient. Results are read from the last HTML loaded
 * into the WebView, the position label, toasts, started intents, shared preferences and the
 * project database through DbSQL. The tree, its controller and its preferences are shared fields,
 * so openTree must run before view, nodeLinks or any preference check.
 */
package com.norsaza.notelynxpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs D1-D11 of the note viewer (DisplayActivity), reached from the User Guide's tree. */
@RunWith(RobolectricTestRunner.class)
public class DisplayJobsTest {
    /**
     * Kept so tests can pause and resume the tree around the viewer, in the order a real switch
     * between activities would follow.
     */
    private ActivityController<TreeViewActivity> treeController;
    private TreeViewActivity tree;
    private SharedPreferences prefs;

    /** Starts the app, opens the User Guide in the tree, keeping the tree's controller to pause it. */
    private void openTree() {
        MainActivity main = TestSupport.startMainWithUserGuide();
        TestSupport.tapProject(main, "User Guide");
        treeController = Robolectric.buildActivity(TreeViewActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        tree = treeController.get();
        TestSupport.idle();
        // These preferences hold the current project name under currentNetwork, plus the night
        // mode, text size and per-project display flags the tests check.
        prefs = tree.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    /** Touches a row's title in the tree for holdMs, as a finger does; a short touch is a tap. */
    private void touchRow(int row, long holdMs) {
        ListView list = tree.findViewById(R.id.lvTree);
        View title = list.getChildAt(row).findViewById(R.id.tvTreeTitle);
        long t = SystemClock.uptimeMillis();
        title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing the main looper clock between down and up stands for the hold. A 1000 ms hold
        // lets the long-press handling fire, while 20 ms stays a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        t = SystemClock.uptimeMillis();
        title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        // A further second lets work posted by the release run, such as starting the viewer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps a tree row; the tree pauses as the viewer it started (code 5) comes up. */
    private DisplayActivity view(int row) {
        touchRow(row, 20);
        // The tree is paused before the viewer is built, matching the order of a real activity
        // switch.
        treeController.pause();
        ShadowActivity.IntentForResult started = shadowOf(tree).getNextStartedActivityForResult();
        // The tree starts the viewer with request code 5. Tests later hand results back to the
        // tree with receiveResult.
        assertEquals(5, started.requestCode);
        // Built from the exact intent the tree started, so whatever extras the tree set reach the
        // viewer.
        DisplayActivity display = Robolectric.buildActivity(DisplayActivity.class, started.intent).setup().get();
        TestSupport.idle();
        return display;
    }

    private DisplayActivity openNote(int row) {
        openTree();
        return view(row);
    }

    private static String page(Activity display) {
        WebView web = display.findViewById(R.id.wvNote);
        // Only the most recent loadDataWithBaseURL call is visible, so each check sees the page as
        // last rebuilt.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static String title(Activity display) {
        // A non-greedy match of the title span before the first hr. Returns null when the page has
        // no such span.
        Matcher m = Pattern.compile("<span class=\"title\">(.*?)</span><hr>").matcher(page(display));
        return m.find() ? m.group(1) : null;
    }

    private static String label(Activity display) {
        return ((TextView) display.findViewById(R.id.label)).getText().toString();
    }

    private static void toolbar(Activity display, int position) {
        HorizontalListView icons = display.findViewById(R.id.displayListview);
        // Clicks with a freshly built adapter view and id 0, so the viewer's listener has only the
        // position to act on. The positions used here are 0 Bookmarks, 1 Copy, 2 Share, 3 Find and
        // 4 Night mode.
        icons.performItemClick(icons.getAdapter().getView(position, null, icons), position, 0);
        TestSupport.idle();
    }


    private static void menu(Activity display, String row) {
        display.findViewById(R.id.diaplay_menu).performClick();
        TestSupport.idle();
        // The row text includes any bracketed state, as in Text Size [100%].
        TestSupport.tapListRow(R.id.PopupListView, row);
    }

    private static void touch(View view, int action, float x, long time) {
        // Every point is at y 100 and only x and time vary, so a run of x from 50 to 400 is a
        // horizontal swipe to the right.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 100, 0));
    }

    /** A key press: the WebView's provider is a stand-in here, so the view's own key listener gets it. */
    private static void key(View view, int keyCode) {
        // Reads the listener set through setOnKeyListener from View's private fields and calls it
        // with a key-down only; no key-up is sent.
        Object info = ReflectionHelpers.getField(view, "mListenerInfo");
        View.OnKeyListener listener = ReflectionHelpers.getField(info, "mOnKeyListener");
        listener.onKey(view, keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        TestSupport.idle();
    }

    private String nodeLinks(String title) throws Exception {
        // Opens the current project's database by the name under currentNetwork and steps from the
        // first node until the title matches. The title must exist, because the loop has no other
        // exit.
        DbSQL db = new DbSQL(tree, prefs.getString("currentNetwork", null));
        db.findAll();
        while (!db.getTitle().equals(title)) db.next();
        // The links come back as space-separated ids with a trailing space, as in "4 5 ".
        String links = db.getLinksStr();
        // Both the cursor and the database are closed before returning, so later openings by the
        // viewer are not left sharing them.
        db.getCursor().close();
        db.close();
        return links;
    }

    /** D1: a tapped note shows its title, HTML body, link lists, style notes and "i/n" position. */
    @Test
    public void d1_showsNoteWithLinkListsStyleNotesAndPosition() throws Exception {
        openTree();
        DbSQL db = new DbSQL(tree, prefs.getString("currentNetwork", null));
        // The day style node is created before the viewer opens, so its CSS is already in the
        // database when the page is built.
        db.createNode("notelynx_style_day", "body { color: navy; }", "", "");
        db.close();
        DisplayActivity display = view(1);

        // Reads as the shown note's place among its siblings: first of five.
        assertEquals("1/5", label(display));
        String page = page(display);
        assertTrue(page.contains("<span class=\"title\">Project List</span><hr>The first screen lists your projects.<br>"));
        // Link-list anchors call goto with the note id: 1 for the root and 2 for the shown note,
        // nested under the root's list.
        assertTrue(page.contains("<ul class=\"nl_root\"><li><a href=\"#\"; onClick=\"goto(1)\">User Guide</a><br>"
                + "<ul class=\"nl_child\"><li><a href=\"#\"; onClick=\"goto(2)\">Project List</a>"));
        assertTrue(page.contains(DisplayActivity.DEFAULT_MAINSTYLE));
        assertTrue(page.contains("body { color: navy; }"));
        // Day mode is the default, so only the day and main sheets appear.
        assertFalse(page.contains(DisplayActivity.DEFAULT_NIGHTSTYLE));
        // The main and night style nodes exist, or nodeLinks would not stop, and opening the
        // viewer leaves them without links.
        assertEquals("", nodeLinks("notelynx_style_main"));
        assertEquals("", nodeLinks("notelynx_style_night"));
    }

    /** D2: Next / Previous move among the siblings by button, swipe and D-pad, wrapping at the ends. */
    @Test
    public void d2_previousNextByButtonSwipeAndDpad() {
        DisplayActivity display = openNote(1);
        display.findViewById(R.id.btnDisNext).performClick();
        TestSupport.idle();
        assertEquals("2/5", label(display));
        assertEquals("Tree View / Mind Map", title(display));

        WebView web = display.findViewById(R.id.wvNote);
        // Down at x 50, move to 200, up at 400 within 60 ms is a right swipe, taking the viewer
        // from 2/5 back to 1/5.
        long t = SystemClock.uptimeMillis(); // a swipe to the right: previous
        touch(web, MotionEvent.ACTION_DOWN, 50, t);
        touch(web, MotionEvent.ACTION_MOVE, 200, t + 30);
        touch(web, MotionEvent.ACTION_UP, 400, t + 60);
        TestSupport.idle();
        assertEquals("1/5", label(display));
        assertEquals("Project List", title(display));

        // D-pad left from the first sibling wraps round to the last, so 1/5 becomes 5/5.
        key(web, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("5/5", label(display));
    }

    /** D3: Edit (button, double tap, Enter) opens the editor; on return the note shows the change. */
    @Test
    public void d3_editOpensEditorAndReturnShowsChangeRootUpdatesProjectList() throws Exception {
        DisplayActivity display = openNote(0);
        WebView web = display.findViewById(R.id.wvNote);
        // Each check takes the start off the shadow's list, so the next
        // getNextStartedActivityForResult sees only a new start.
        key(web, KeyEvent.KEYCODE_ENTER);
        assertEquals(2, shadowOf(display).getNextStartedActivityForResult().requestCode);
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each held 20 ms at the same x, form a double tap.
        for (int i = 0; i < 2; i++) {
            touch(web, MotionEvent.ACTION_DOWN, 100, t + 100 * i);
            touch(web, MotionEvent.ACTION_UP, 100, t + 100 * i + 20);
        }
        assertEquals(2, shadowOf(display).getNextStartedActivityForResult().requestCode);

        display.findViewById(R.id.btnDisEdit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(display).getNextStartedActivityForResult();
        assertEquals(2, edit.requestCode);
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit.intent).setup().get();
        TestSupport.idle();
        ((EditText) editor.findViewById(R.id.etTitle)).setText("My Guide");
        ((EditText) editor.findViewById(R.id.etNote)).setText("Changed text");
        editor.findViewById(R.id.btnOk).performClick();
        TestSupport.idle();
        assertTrue(editor.isFinishing());
        // The viewer receives RESULT_CANCELED, and the page is still expected to show the edit
        // saved by Ok.
        shadowOf(display).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
        TestSupport.idle();

        assertTrue(page(display).contains("<span class=\"title\">My Guide</span><hr>Changed text<hr>"));
        // Editing the root also renames the project in the networkList database, looked up by the
        // id stored under mainCurrentID.
        DbSQL list = new DbSQL(display, "networkList");
        list.findNode(prefs.getLong("mainCurrentID", -1));
        assertEquals("My Guide", list.getTitle());
        list.close();
    }

    /** D4: a note hyperlink goto(id) opens that note; Back walks the history, then closes. */
    @Test
    public void d4_hyperlinkOpensNoteAndBackWalksHistory() {
        DisplayActivity display = openNote(1);
        WebView web = display.findViewById(R.id.wvNote);
        DisplayActivity.WebAppInterface js =
                (DisplayActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
        // gotoNote takes the id as text. Each jump is recorded, and Back walks the jumps in
        // reverse.
        js.gotoNote("1");
        TestSupport.idle();
        assertEquals("User Guide", title(display));
        js.gotoNote("4");
        TestSupport.idle();
        assertEquals("Note Editor", title(display));

        display.onBackPressed();
        TestSupport.idle();
        assertEquals("User Guide", title(display));
        display.onBackPressed();
        TestSupport.idle();
        assertEquals("Project List", title(display));
        // After two Backs the viewer is on the note it opened with. Only the third Back finishes
        // it.
        assertFalse(display.isFinishing());
        display.onBackPressed();
        assertTrue(display.isFinishing());
    }

    /** D5: Bookmarks lists the project's bookmarks; choosing one shows that note. */
    @Test
    public void d5_bookmarksListChosenNoteShows() {
        openTree();
        // Holding row 3 for a second opens that row's popup, where the note is bookmarked.
        touchRow(3, 1000);
        TestSupport.tapListRow(R.id.PopupListView, "Bookmark");
        DisplayActivity display = view(1);
        toolbar(display, 0);
        TestSupport.tapListRow(R.id.PopupListView, "Note Editor");
        assertEquals("Note Editor", title(display));
        toolbar(display, 0);
        // The project's root appears in the list with (Home) after its title.
        TestSupport.tapListRow(R.id.PopupListView, "User Guide (Home)");
        assertEquals("User Guide", title(display));
    }

    /** D6: Copy puts title and text on the system clipboard and the note id in the clipboard node. */
    @Test
    public void d6_copyToSystemClipboardAndClipboardNode() throws Exception {
        DisplayActivity display = openNote(1);
        toolbar(display, 1);
        // Copy is tapped twice, yet the clipboard node ends with the single id 2.
        toolbar(display, 1);
        ClipboardManager clipboard = (ClipboardManager) display.getSystemService(Context.CLIPBOARD_SERVICE);
        String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(text.startsWith("Project List\n\nThe first screen lists your projects.\nTap a project"));
        assertEquals("Copied to Clipboard", ShadowToast.getTextOfLatestToast());
        assertEquals("2 ", nodeLinks("notelynx_clipboard"));
    }

    /** D7: Share sends the note as text/plain with its title as subject. */
    @Test
    public void d7_shareSendsNoteAsText() {
        DisplayActivity display = openNote(1);
        toolbar(display, 2);
        // The action is ACTION_SEND itself, so the intent is started directly and not wrapped in a
        // chooser.
        Intent sent = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Project List", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("The first screen lists your projects."));
    }

    private static void find(String text) {
        // Fills the latest dialog's search field and presses Ok. It then waits for either the hits
        // dialog or the Not Found toast, since the result does not arrive within the click.
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.findTextInput)).setText(text);
        ((android.app.AlertDialog) search).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("the search", () -> ShadowDialog.getLatestDialog() instanceof FoundDialog
                || "Not Found".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** D8: Find lists hits; a chosen hit shows highlighted; the button copies the hits to the clipboard node. */
    @Test
    public void d8_findShowsHighlightedHitAndCopiesHits() throws Exception {
        DisplayActivity display = openNote(1);
        toolbar(display, 3);
        find("swipe");
        TestSupport.tapListRow(R.id.searchListView, "Note Editor");
        assertEquals("Note Editor", title(display));
        // Each hit keeps the note's own case, Swipe and swipe, inside a yellow background span.
        assertTrue(page(display).contains("<br><span style=\"background-color:#FFFF00\">Swipe</span> left to save"));
        assertTrue(page(display).contains("note, <span style=\"background-color:#FFFF00\">swipe</span> right to cancel."));

        toolbar(display, 3);
        find("swipe");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCopyAll).performClick();
        TestSupport.idle();
        // Notes 4 and 5 both match, and Copy All writes both ids to the clipboard node; the toast
        // gives the count.
        assertEquals("4 5 ", nodeLinks("notelynx_clipboard"));
        assertEquals("Clipboard 2 items", ShadowToast.getTextOfLatestToast());
    }

    /** D9: Night mode flips the stored mode and the page's style sheet. */
    @Test
    public void d9_nightModeSwitchesStyleSheet() {
        DisplayActivity display = openNote(1);
        toolbar(display, 4);
        // Each tap flips isNightMode and rebuilds the page with the matching sheet.
        assertTrue(prefs.getBoolean("isNightMode", false));
        assertTrue(page(display).contains(DisplayActivity.DEFAULT_NIGHTSTYLE));
        toolbar(display, 4);
        assertFalse(prefs.getBoolean("isNightMode", true));
        assertTrue(page(display).contains(DisplayActivity.DEFAULT_DAYSTYLE));
    }

    /** D10: the menu's Help, Pinch to Zoom, Text Size, Bottom Toolbar and Hoist & Exit. */
    @Test
    public void d10_menuHelpZoomTextSizeToolbarHoist() {
        DisplayActivity display = openNote(3);
        String net = prefs.getString("currentNetwork", null);
        menu(display, "Help");
        // The help list's row at index 3 must be the double-tap hint.
        assertEquals("Double tap to edit",
                ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.PopupListView)).getAdapter().getItem(3));

        menu(display, "Pinch to Zoom [OFF]");
        // The zoom key is prefixed with the project name, so each project keeps its own setting;
        // the same applies to showBtmTlBarKey.
        assertTrue(prefs.getBoolean(net + "zoomModeKey", false));
        WebView web = display.findViewById(R.id.wvNote);
        assertTrue(web.getSettings().getBuiltInZoomControls());
        // Rebuilding the page for zoom keeps the same note shown.
        assertEquals("Note Editor", title(display));

        menu(display, "Text Size [100%]");
        textSize("150");
        // Entering 150 stores 1.5, and the WebView's default font size is then 25.
        assertEquals(1.5f, prefs.getFloat("noteTextSize", 1), 0);
        assertEquals(25, ((WebView) display.findViewById(R.id.wvNote)).getSettings().getDefaultFontSize());

        menu(display, "Bottom Toolbar [ON]");
        assertEquals(View.GONE, display.findViewById(R.id.llDisp).getVisibility());
        assertFalse(prefs.getBoolean(net + "showBtmTlBarKey", true));

        menu(display, "Hoist & Exit");
        assertTrue(display.isFinishing());
        // The finished viewer's result is handed to the tree, which resumes and then shows the
        // hoisted note, Note Editor, as its first row.
        shadowOf(tree).receiveResult(new Intent(tree, DisplayActivity.class), Activity.RESULT_CANCELED, null);
        treeController.resume();
        TestSupport.idle();
        ListView rows = tree.findViewById(R.id.lvTree);
        assertEquals("Note Editor", ((TextView) rows.getChildAt(0).findViewById(R.id.tvTreeTitle)).getText().toString());
    }

    /** Types the value into the latest SettingsDialog and taps its Ok. */
    private static void textSize(String value) {
        // The dialog's custom view is taken to be the EditText for the percentage.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        TestSupport.clickDialogButton(Dialog.BUTTON_POSITIVE);
    }

    /** D11: run, doc and www links and http, tel and mailto anchors start the matching intents. */
    @Test
    public void d11_pageLinksStartIntents() throws Exception {
        DisplayActivity display = openNote(1);
        WebView web = display.findViewById(R.id.wvNote);
        DisplayActivity.WebAppInterface js =
                (DisplayActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
        js.openApp(display.getPackageName());
        // openApp with the app's own package name starts its launcher activity, MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(display).getNextStartedActivity().getComponent().getClassName());
        // The file is made under the external files folder, since openDoc resolves its relative
        // path there.
        File doc = new File(display.getExternalFilesDir(null), "docs/plan.pdf");
        doc.getParentFile().mkdirs();
        doc.createNewFile();
        js.openDoc("docs/plan.pdf");
        Intent view = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(doc, new File(view.getData().getPath()));
        js.openWeb("https://example.org/a");
        assertEquals("https://example.org/a", shadowOf(display).getNextStartedActivity().getDataString());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // True means the WebView does not navigate, and the address goes to a started activity
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://example.org/b"));
        assertEquals("http://example.org/b", shadowOf(display).getNextStartedActivity().getDataString());
        // A tel address becomes ACTION_DIAL with the same data. A mailto address becomes
        // ACTION_SEND with the address as the first EXTRA_EMAIL entry.
        client.shouldOverrideUrlLoading(web, "tel:5551234");
        Intent dial = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        client.shouldOverrideUrlLoading(web, "mailto:ann@example.org");
        Intent mail = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("ann@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** Local files of the page: link-list bullet images under the page's base; a doc link to a missing file. */
    @Test
    public void pageFilesBulletImagesUnderBaseAndMissingDocMakesNoDirectory() {
        DisplayActivity display = openNote(1);
        WebView web = display.findViewById(R.id.wvNote);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
        // Every url('...') on the page is a path relative to the base URL and must exist as a file
        // there. Four are expected.
        Matcher url = Pattern.compile("url\\('(.*?)'\\)").matcher(loaded.data);
        int images = 0;
        for (; url.find(); images++) {
            assertTrue(url.group(1), new File(Uri.parse(loaded.baseUrl).getPath(), url.group(1)).isFile());
        }
        assertEquals(4, images);

        DisplayActivity.WebAppInterface js =
                (DisplayActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
        // A link to a missing document still starts an intent for its path, and the file is not
        // created.
        js.openDoc("docs/missing.pdf");
        assertTrue(shadowOf(display).getNextStartedActivity().getDataString().endsWith("/docs/missing.pdf"));
        assertFalse(new File(display.getExternalFilesDir(null), "docs/missing.pdf").exists());
    }

    /** Text Size takes the 33 - 200 % its prompt gives, clamping outside it. */
    @Test
    public void textSizeTakesThePromptsRange() {
        DisplayActivity display = openNote(1);
        menu(display, "Text Size");
        assertEquals("Zoom 33 - 200, Default 100 % ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        textSize("33");
        // Entering 33 stores 0.33.
        assertEquals(0.33f, prefs.getFloat("noteTextSize", 1), 0.001);
        menu(display, "Text Size [33%]");
        // Entering 20 leaves 0.33 and entering 250 stores 2.0, so values outside 33-200 go to the
        // nearest bound.
        textSize("20");
        assertEquals(0.33f, prefs.getFloat("noteTextSize", 1), 0.001);
        menu(display, "Text Size");
        textSize("250");
        assertEquals(2f, prefs.getFloat("noteTextSize", 1), 0);
    }

    /** Refusals: Next on a note without siblings, a search without hits, a link to a missing note. */
    @Test
    public void refusalsListOfOneNotFoundAndLinkToMissingNote() {
        DisplayActivity display = openNote(0);
        // The root has no siblings, so Next shows the List of One toast and keeps the same note.
        display.findViewById(R.id.btnDisNext).performClick();
        TestSupport.idle();
        assertEquals("List of One", ShadowToast.getTextOfLatestToast());
        assertEquals("User Guide", title(display));

        toolbar(display, 3);
        find("no such words");
        assertEquals("Not Found", ShadowToast.getTextOfLatestToast());

        WebView web = display.findViewById(R.id.wvNote);
        ((DisplayActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).gotoNote("99");
        assertTrue(display.isFinishing());
        assertTrue(prefs.getBoolean("errorKey", false));
    }

    /** Previous / Next under a note that has its own parent link: that link is not a sibling. */
    @Test
    public void previousNextSkipParentsOwnParentLink() throws Exception {
        openTree();
        DbSQL db = new DbSQL(tree, prefs.getString("currentNetwork", null));
        long a = db.createNode("Step A", "first", "2", "1");
        long b = db.createNode("Step B", "second", "2", "1");
        // Note 2 now links to its parent 1, then to A and B.
        db.updateNode(2L, "Project List", "steps", "1 " + a + " " + b, "1 3 3");
        db.close();
        DisplayActivity display = view(1);
        WebView web = display.findViewById(R.id.wvNote);
        ((DisplayActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).gotoNote("" + a);
        TestSupport.idle();
        // Viewing A, only A and B count as siblings, which gives 1/2, and Next from B wraps back
        // to A.
        assertEquals("1/2", label(display));
        display.findViewById(R.id.btnDisNext).performClick();
        TestSupport.idle();
        assertEquals("Step B", title(display));
        display.findViewById(R.id.btnDisNext).performClick();
        TestSupport.idle();
        assertEquals("1/2", label(display));
        assertEquals("Step A", title(display));
    }
}
