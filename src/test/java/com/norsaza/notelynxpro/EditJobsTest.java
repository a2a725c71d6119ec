package com.norsaza.notelynxpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norsaza.notelynxpro.stubs.OpenAIStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs E1-E17 of the note editor (EditActivity), reached from the project list and the tree. */
@RunWith(RobolectricTestRunner.class)
public class EditJobsTest {
    private Activity caller;
    private ShadowActivity.IntentForResult started;
    private ActivityController<EditActivity> editor;
    private SharedPreferences prefs;
    private String network;

    /** Starts the app, long-presses the User Guide project and chooses Edit: its root note opens. */
    private EditActivity editProject() {
        MainActivity main = TestSupport.startMainWithUserGuide();
        ListView list = main.findViewById(R.id.lvLinks);
        int position = TestSupport.projectTitles(main).indexOf("User Guide");
        // getView with a null convertView builds a fresh row; a missing project gives -1 and fails
        // here.
        list.getAdapter().getView(position, null, list).findViewById(R.id.llMainRow).performLongClick();
        TestSupport.chooseRow("Edit");
        return open(main);
    }

    private static TreeViewActivity openTree() {
        return TestSupport.openInTree(TestSupport.startMainWithUserGuide(), "User Guide");
    }

    /** Taps the tree's first note's link icon to select it, then Add Note: the editor opens on a new note. */
    private EditActivity addNote(TreeViewActivity tree) {
        ListView rows = tree.findViewById(R.id.lvTree);
        // Child 1 is the row the docstring calls the first note.
        rows.getChildAt(1).findViewById(R.id.ivTreeLinkType).performClick();
        HorizontalListView bar = tree.findViewById(R.id.treeListview);
        // Item 0 of the tree's bar is Add Note.
        bar.performItemClick(bar.getChildAt(0), 0, 0);
        TestSupport.idle();
        return open(tree);
    }

    /** The caller pauses as the framework pauses it, and the editor it asked for starts. */
    private EditActivity open(Activity from) {
        caller = from;
        // The caller is paused before the editor is built, in the order a device follows when one
        // activity starts another, so its onPause has run before the editor reads the prefs.
        new Instrumentation().callActivityOnPause(from);
        // This is null when nothing was started with startActivityForResult; the assertion below
        // turns that into a readable failure.
        started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("the editor is started", started);
        editor = Robolectric.buildActivity(EditActivity.class, started.intent).setup();
        prefs = from.getSharedPreferences("MyPrefsFile", 0);
        // The network name keys the database and the date format prefs.
        network = prefs.getString("currentNetwork", "");
        TestSupport.idle();
        return editor.get();
    }

    /** The finished editor pauses (saving its state) and its result goes back to the caller. */
    private void close() {
        assertTrue("the editor finished", editor.get().isFinishing());
        // Pausing is what saves the editor's state, so the database is only read after this. The
        // same result code goes back whichever button closed the editor; the caller's reaction is
        // checked through the database and prefs afterwards.
        editor.pause().stop();
        // started.intent identifies the request the result answers.
        shadowOf(caller).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        TestSupport.idle();
    }

    /** Taps the toolbar icon that shows this drawable. */
    private static void tapIcon(EditActivity ed, int drawable) {
        HorizontalListView bar = ed.findViewById(R.id.listview);
        // Assumes the bar shows one child per entry of EditActivity.iaToolbarIcons, in that order.
        int i = indexOf(drawable);
        bar.performItemClick(bar.getChildAt(i), i, 0);
        TestSupport.idle();
    }

    private static int indexOf(int drawable) {
        for (int i = 0; i < EditActivity.iaToolbarIcons.length; i++)
            if (EditActivity.iaToolbarIcons[i] == drawable) return i;
        // Fails the test when the drawable is not on the toolbar.
        throw new AssertionError("no such icon");
    }


    private static void menu(EditActivity ed, String row) {
        ed.findViewById(R.id.edit_menu).performClick();
        TestSupport.idle();
        TestSupport.chooseRow(row);
    }

    private static void type(EditActivity ed, String title, String note) {
        ed.etTitle.setText(title);
        ed.etNote.setText(note);
        ed.etNote.requestFocus();
    }

    private static void select(EditActivity ed, String part) {
        // Selects the first occurrence only; a missing part gives -1 and setSelection throws.
        int start = ed.etNote.getText().toString().indexOf(part);
        ed.etNote.setSelection(start, start + part.length());
    }

    private static String note(EditActivity ed) {
        return ed.etNote.getText().toString();
    }

    private static void click(EditActivity ed, int id) {
        ed.findViewById(id).performClick();
        TestSupport.idle();
    }

    /** Title and note of a node, as stored. */
    private String[] stored(long id) throws Exception {
        // Opened and closed on every call, so each read sees what the editor has already written.
        DbSQL db = new DbSQL(caller, network);
        db.findNode(id);
        // Order is title, note, link ids, link types; linkType reads indexes 2 and 3.
        String[] node = {db.getTitle(), db.getNote(), db.getLinksStr(), db.getLinkTypesStr()};
        db.close();
        return node;
    }

    private static void ok(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        TestSupport.idle();
    }

    /** E1: a project's root note shows its HTML as text; Ok saves it encoded; the title must be a file name. */
    @Test
    public void e1_editProjectRootShowsTextAndOkSavesHtml() throws Exception {
        EditActivity ed = editProject();
        assertEquals("User Guide", ed.etTitle.getText().toString());
        assertTrue(note(ed).startsWith("Welcome to NoteLynX Pro.\nNotes are linked"));

        // The colon makes the title an invalid file name. The double space and newline check the
        // encoding below.
        type(ed, "Guide: 2", "Line one\nsecond  line");
        click(ed, R.id.btnOk);
        assertEquals("Invalid Title", ShadowToast.getTextOfLatestToast());
        assertFalse(ed.isFinishing());

        ed.etTitle.setText("My Guide");
        click(ed, R.id.btnOk);
        close();
        // The project's root note is node 1.
        assertEquals("My Guide", stored(1)[0]);
        // "\n" becomes "<br>" and the second of two spaces becomes "&nbsp;".
        assertEquals("Line one<br>second &nbsp;line", stored(1)[1]);
        assertFalse(prefs.getBoolean("errorKey", false));
    }

    /** E1: empty, "--" and reserved titles are refused; Cancel of a new note has the tree remove it. */
    @Test
    public void e1_refusesBadTitlesAndCancelRemovesNewNote() throws Exception {
        EditActivity ed = addNote(openTree());
        // Both ids are set in prefs when the new note opens; 0 means unset.
        long id = prefs.getLong("currentID", 0), parent = prefs.getLong("parentIDkey", 0);
        // Parallel arrays: each title is paired with the toast it must raise.
        String[] titles = {" ", "--", "notelynx_x"}, toasts = {"Invalid Title", "Invalid Title", "Reserved Title"};
        for (int i = 0; i < titles.length; i++) {
            type(ed, titles[i], "text");
            click(ed, R.id.btnOk);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(ed.isFinishing());

        click(ed, R.id.btnCancelEdit);
        // Cancel writes EditActivity.ABORT as the title before the confirm dialog is answered.
        assertEquals(EditActivity.ABORT, stored(id)[0]);
        ok(AlertDialog.BUTTON_POSITIVE);
        close();
        // After the result comes back, the parent no longer links to the note and the ABORT title
        // is gone.
        assertEquals(null, linkType(parent, id));
        assertFalse(EditActivity.ABORT.equals(stored(id)[0]));
    }

    /** E1: Back and the icon ask "Accept Changes?"; the draft survives pause and resume; Accept saves. */
    @Test
    public void e1_backAsksAcceptChangesAndDraftSurvivesPause() throws Exception {
        EditActivity ed = addNote(openTree());
        long id = prefs.getLong("currentID", 0);
        type(ed, "Draft", "kept");
        // Pause and resume on the same instance; the draft must survive both.
        editor.pause().resume();
        assertEquals("Draft", ed.etTitle.getText().toString());
        assertEquals("kept", note(ed));

        ed.onBackPressed();
        assertEquals("Accept Changes?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cancel dismisses without choosing, so the icon can ask again.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        click(ed, R.id.edit_icon);
        ok(AlertDialog.BUTTON_POSITIVE);
        close();
        assertEquals("Draft", stored(id)[0]);
        assertEquals("kept", stored(id)[1]);
    }

    /** E2: OK+Next saves the note and the tree opens the editor on the next new note. */
    @Test
    public void e2_okNextSavesAndTreeStartsNextNote() throws Exception {
        EditActivity ed = addNote(openTree());
        long id = prefs.getLong("currentID", 0);
        type(ed, "First", "");
        click(ed, R.id.btnRepeatEdit);
        close();
        assertEquals("First", stored(id)[0]);
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(EditActivity.class.getName(), next.intent.getComponent().getClassName());
        // The tree sets currentID again when it opens the next note.
        long nextId = prefs.getLong("currentID", 0);
        assertTrue(nextId != id);
        assertEquals("", stored(nextId)[0]);
    }

    /** E17: the link icon cycles child, friend, parent; Ok changes the link with the parent both ways. */
    @Test
    public void e17_linkTypeIconChangesParentLink() throws Exception {
        EditActivity ed = addNote(openTree());
        long id = prefs.getLong("currentID", 0), parent = prefs.getLong("parentIDkey", 0);
        assertEquals(R.drawable.ic_down_arrow, shadowOf(((ImageButton) ed.findViewById(R.id.ibEdit)).getDrawable()).getCreatedFromResId());
        // Two taps move the icon from child past friend to parent.
        click(ed, R.id.ibEdit);
        click(ed, R.id.ibEdit);
        type(ed, "Above", "");
        click(ed, R.id.btnOk);
        assertEquals("1", linkType(parent, id));
        assertEquals("3", linkType(id, parent));
    }

    private String linkType(long from, long to) throws Exception {
        // Link ids and link types are parallel space-separated lists. An empty list splits to one
        // empty string, which matches no id, so the result is null.
        String[] node = stored(from), links = node[2].split(" "), types = node[3].split(" ");
        // Compares ids as decimal strings.
        for (int i = 0; i < links.length; i++) if (links[i].equals("" + to)) return types[i];
        return null;
    }

    /** S1: a long press on each toolbar icon names it, the Night icon included. */
    @Test
    public void toolbarLongPressNamesEveryIcon() {
        EditActivity ed = editProject();
        HorizontalListView bar = ed.findViewById(R.id.listview);
        // Only the latest toast is checked, so Night Mode must be the last icon on the bar.
        for (int i = 0; i < bar.getChildCount(); i++)
            bar.getOnItemLongClickListener().onItemLongClick(bar, bar.getChildAt(i), i, 0);
        assertEquals("Night Mode", ShadowToast.getTextOfLatestToast());
    }

    /** E3: menu Date Format stores a format with time; the date icon inserts the date at the cursor. */
    @Test
    public void e3_dateFormatChosenThenDateIconInsertsIt() {
        EditActivity ed = editProject();
        type(ed, "Diary", "Met on ");
        ed.etNote.setSelection(7);
        menu(ed, "Date Format");
        Dialog dates = ShadowDialog.getLatestDialog();
        ((CheckBox) dates.findViewById(R.id.cbTime)).setChecked(true);
        ((ListView) dates.findViewById(R.id.dateListView)).performItemClick(null, 5, 0);
        // Taken before and after the tap, so the test passes if the minute rolls over in between.
        String before = "Met on " + dateNow();
        tapIcon(ed, R.drawable.ic_date);
        String text = note(ed);
        assertTrue(text, text.equals(before) || text.equals("Met on " + dateNow()));
    }

    private static String dateNow() {
        return EditActivity.makeDateStr("dd MMM yyyy") + "  " + EditActivity.makeDateStr("HH:mm") + " ";
    }

    /** S4: the date format keys of project networkList2 are not project networkList20's long that the list keeps. */
    @Test
    public void dateFormatKeysStayOffAnotherProjectsKey() {
        EditActivity ed = editProject();
        // The date format keys are the network name plus a suffix, so with network "networkList2"
        // this long sits at "networkList20", the key another project's list keeps; the test checks
        // the date format code never reads or overwrites it.
        prefs.edit().putLong(network + "0", 1L).commit();
        menu(ed, "Date Format");
        // On failure, the message shows the error log kept in prefs.
        assertFalse(prefs.getString("errlogKey", ""), ed.isFinishing());
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dateListView)).performItemClick(null, 1, 0);
        tapIcon(ed, R.drawable.ic_date);
        assertFalse(ed.isFinishing());
        assertEquals(1L, prefs.getLong(network + "0", 0));
        assertTrue(note(ed).startsWith(EditActivity.makeDateStr("yyyy MMM dd")));
    }

    /** E4: the wiki link searches notes and links the selection to the chosen one, or to a New Note. */
    @Test
    public void e4_wikiLinkToFoundNoteAndToNewNote() throws Exception {
        EditActivity ed = editProject();
        type(ed, "Links", "see Mind Map and Recipes");
        select(ed, "Mind Map");
        tapIcon(ed, R.drawable.ic_hyperlink);
        // The selection is prefilled as the search text.
        assertEquals("Mind Map", ed.searchDialog.etFindTextInput.getText().toString());
        FoundDialog found = search();
        ((ListView) found.findViewById(R.id.searchListView)).performItemClick(null, 0, 0);
        assertEquals("see <a href=\"#\"; onClick=\"goto(3)\">Mind Map</a> and Recipes", note(ed));

        select(ed, "Recipes");
        tapIcon(ed, R.drawable.ic_hyperlink);
        search().findViewById(R.id.btnCopyAll).performClick();
        String text = note(ed);
        // Takes the node id from the last goto(n) before "Recipes"; "(?s)" lets ".*" cross
        // newlines and " ?" allows one space. With no match, replaceAll returns the whole note and
        // parseLong throws.
        long id = Long.parseLong(text.replaceAll("(?s).*goto\\((\\d+)\\)\"> ?Recipes</a>$", "$1"));
        assertEquals("Recipes", stored(id)[0]);
        // A note made from the New Note button has no links stored.
        assertEquals("", stored(id)[2]);
    }

    /** Presses Ok in the search dialog and waits for the list of hits. */
    private static FoundDialog search() {
        ok(AlertDialog.BUTTON_POSITIVE);
        // The search runs asynchronously; this polls until the hits dialog is the latest one.
        TestSupport.waitUntil("the hits", () -> ShadowDialog.getLatestDialog() instanceof FoundDialog);
        return (FoundDialog) ShadowDialog.getLatestDialog();
    }

    /** E5: the web link dialog inserts a plain link, or one with the www icon. */
    @Test
    public void e5_webLinkPlainAndWithIcon() {
        EditActivity ed = editProject();
        type(ed, "Sites", "");
        tapIcon(ed, R.drawable.ic_web);
        ed.etCoding.setText("example.com");
        ed.etName.setText("Example");
        ((CheckBox) ((ViewGroup) ed.etName.getParent()).getChildAt(2)).setChecked(false);
        ok(AlertDialog.BUTTON_POSITIVE);
        assertEquals("<a href=\"http://example.com\">Example</a>", note(ed));

        ed.etNote.setText("");
        tapIcon(ed, R.drawable.ic_web);
        ed.etCoding.setText("https://b.org");
        ed.etName.setText("B");
        ((CheckBox) ((ViewGroup) ed.etName.getParent()).getChildAt(2)).setChecked(true);
        ok(AlertDialog.BUTTON_POSITIVE);
        assertEquals("<table class=\"icon\"><tr><td><a href=\"#\"; onClick=\"www('https://b.org')\">"
                + "<img class=\"icon\" src=\"nl_images/www.png\"></a>\nB\n<td>\n</table>", note(ed));

        ed.etNote.setText("");
        tapIcon(ed, R.drawable.ic_web);
        ed.etName.setText("");
        ((CheckBox) ((ViewGroup) ed.etName.getParent()).getChildAt(2)).setChecked(false);
        ok(AlertDialog.BUTTON_POSITIVE);
        assertEquals("<a href=\"http://\"></a>", note(ed));
    }

    /** E6: the image icon inserts a web image URL, or (left blank) the picture picked in the gallery. */
    @Test
    public void e6_imageFromUrlAndFromGallery() {
        EditActivity ed = editProject();
        type(ed, "Pets", "cat ");
        ed.etNote.setSelection(4);
        tapIcon(ed, R.drawable.ic_image);
        settingsText("pics.org/cat.png");
        assertEquals("cat <img src=\"http://pics.org/cat.png\" width=\"50%\">", note(ed));

        ed.etNote.setText("dog ");
        ed.etNote.setSelection(4);
        tapIcon(ed, R.drawable.ic_image);
        // A blank URL opens the gallery picker instead of inserting an image.
        settingsText("");
        ShadowActivity.IntentForResult pick = shadowOf(ed).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Paused before the result is delivered and resumed after, the order the framework uses
        // when an activity returns a result.
        editor.pause();
        Robolectric.setupContentProvider(PickerProvider.class, "picker");
        // The path lies under getExternalFilesDir, so the note stores it relative to that folder,
        // as "pics/dog.png".
        Uri picked = Uri.parse("content://picker" + ed.getExternalFilesDir(null) + "/pics/dog.png");
        shadowOf(ed).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        editor.resume();
        assertEquals("dog <img src=\"pics/dog.png\" width=\"50%\">", note(ed));
    }

    /** Types into the latest one-field dialog and presses Ok. */
    private static void settingsText(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        ok(AlertDialog.BUTTON_POSITIVE);
    }

    /** A picker's provider: the file behind each content Uri (its _data column) is the Uri's path. */
    public static class PickerProvider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    /** E7: heading size, bold, italic, underline and centre wrap the selection; not in the title. */
    @Test
    public void e7_textFormatsWrapSelection() {
        EditActivity ed = editProject();
        type(ed, "Styles", "big bold it under mid");
        select(ed, "big");
        tapIcon(ed, R.drawable.ic_fontsize);
        TestSupport.chooseRow("2 Larger");
        int[] icons = {R.drawable.ic_bold, R.drawable.ic_italic, R.drawable.ic_underline, R.drawable.ic_center};
        String[] words = {"bold", "it", "under", "mid"};
        for (int i = 0; i < icons.length; i++) {
            select(ed, words[i]);
            tapIcon(ed, icons[i]);
        }
        String done = "<h2>big</h2> <b>bold</b> <i>it</i> <u>under</u> <center>mid</center>";
        assertEquals(done, note(ed));

        // With the cursor in the title, formatting is refused and the note stays unchanged.
        ed.etTitle.requestFocus();
        tapIcon(ed, R.drawable.ic_bold);
        assertEquals("Cursor in Title", ShadowToast.getTextOfLatestToast());
        assertEquals(done, note(ed));
    }

    /** E8: bullets make an ordered list of the selected lines; again on the list removes it. */
    @Test
    public void e8_bulletsMakeListAndRemoveIt() {
        EditActivity ed = editProject();
        type(ed, "Shopping", "milk\neggs");
        // 0 to 9 covers "milk\neggs", 4 + 1 + 4 characters.
        ed.etNote.setSelection(0, 9);
        tapIcon(ed, R.drawable.ic_bullets);
        TestSupport.chooseRow("New Ordered List");
        assertEquals("<ol>\n<li>milk\n<li>eggs\n</ol>\n", note(ed));

        // Selecting the whole list and confirming removes the tags and keeps each item as a line.
        ed.etNote.setSelection(0, note(ed).length());
        tapIcon(ed, R.drawable.ic_bullets);
        ok(AlertDialog.BUTTON_POSITIVE);
        assertEquals("milk\neggs\n", note(ed));
    }

    /** E9: the table icon puts the selected lines in cells (2 x 2 here); again on the table removes it. */
    @Test
    public void e9_tableFromLinesAndRemoveIt() {
        EditActivity ed = editProject();
        type(ed, "Grid", "a\nb\nc");
        // 0 to 5 covers "a\nb\nc"; three lines fill a 2 x 2 table and the fourth cell, with no
        // line, holds "2.2".
        ed.etNote.setSelection(0, 5);
        tapIcon(ed, R.drawable.ic_table);
        ok(AlertDialog.BUTTON_POSITIVE);
        assertEquals("<table border=\"1px\" style=\"width:100%\">\n<tr>\n<td>a\n<td>b\n<tr>\n<td>c\n<td>2.2\n</table>\n", note(ed));

        ed.etNote.setSelection(0, note(ed).length());
        tapIcon(ed, R.drawable.ic_table);
        ok(AlertDialog.BUTTON_POSITIVE);
        // Removing the table keeps every cell as a line, "2.2" included.
        assertEquals("a\nb\nc\n2.2\n", note(ed));
    }

    /** E10: the colour picker (preset, then the blue slider) wraps the selection in a font colour. */
    @Test
    public void e10_colourPickerWrapsSelection() {
        EditActivity ed = editProject();
        type(ed, "Colours", "warm tone");
        select(ed, "warm");
        tapIcon(ed, R.drawable.ic_fgcolor);
        View picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        picker.findViewById(R.id.editOrange).performClick();
        ((SeekBar) picker.findViewById(R.id.editSeekBlue)).setProgress(64);
        assertEquals("B #40", ((TextView) picker.findViewById(R.id.editValueB)).getText().toString());
        ok(AlertDialog.BUTTON_POSITIVE);
        assertEquals("<font color=\"#FF7F40\">warm</font> tone", note(ed));
    }

    /** E10: in a style sheet (tree menu Style Sheets, viewer Edit) the one colour icon inserts "#RRGGBB;". */
    @Test
    public void e10_styleSheetColourIconInsertsValueAndIsNamed() {
        TreeViewActivity tree = openTree();
        tree.findViewById(R.id.tree_menu).performClick();
        TestSupport.idle();
        TestSupport.chooseRow("Style Sheets");
        TestSupport.chooseRow("Day");
        new Instrumentation().callActivityOnPause(tree);
        DisplayActivity viewer = Robolectric.buildActivity(DisplayActivity.class,
                shadowOf(tree).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        viewer.findViewById(R.id.btnDisEdit).performClick();
        EditActivity ed = open(viewer);
        HorizontalListView bar = ed.findViewById(R.id.listview);
        // A style sheet's editor shows only the colour icon.
        assertEquals(1, bar.getChildCount());
        ed.etNote.setSelection(0);
        bar.performItemClick(bar.getChildAt(0), 0, 0);
        View picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        picker.findViewById(R.id.editGreen).performClick();
        ok(AlertDialog.BUTTON_POSITIVE);
        assertTrue(note(ed).startsWith("#00FF00;"));
        bar.getOnItemLongClickListener().onItemLongClick(bar, bar.getChildAt(0), 0, 0);
        assertEquals("Color", ShadowToast.getTextOfLatestToast());
    }

    /** E11: the document icon's picker result (a content Uri) is linked with doc('path') and the file icon. */
    @Test
    public void e11_documentLinkFromPicker() {
        EditActivity ed = editProject();
        type(ed, "Docs", "");
        tapIcon(ed, R.drawable.ic_doc);
        ShadowActivity.IntentForResult pick = shadowOf(ed).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        editor.pause();
        Robolectric.setupContentProvider(PickerProvider.class, "picker");
        Uri picked = Uri.parse("content://picker/storage/emulated/0/Download/Plan.pdf");
        shadowOf(ed).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        editor.resume();
        // The name field is filled from the file name without its extension.
        assertEquals("Plan", ed.etName.getText().toString());
        ok(AlertDialog.BUTTON_POSITIVE);
        assertEquals("<table class=\"icon\"><tr><td><a href=\"#\"; onClick=\"doc('/storage/emulated/0/Download/Plan.pdf')\">"
                + "<img class=\"icon\" src=\"nl_images/file.png\"></a>\nPlan\n<td>\n</table>", note(ed));
        // A pdf gets the generic file icon; no pdf icon is written.
        assertFalse(new File(ed.getExternalFilesDir(null), "nl_images/pdf.png").exists());
    }

    /** E12: an email link on a selected address with a name, then a phone link typed in. */
    @Test
    public void e12_emailAndPhoneLinks() {
        EditActivity ed = editProject();
        type(ed, "Contacts", "bob@example.com call ");
        select(ed, "bob@example.com");
        tapIcon(ed, R.drawable.ic_email);
        // With a selection, the address comes from the selected text and its field is disabled.
        assertFalse(ed.etCoding.isEnabled());
        ed.etName.setText("Bob");
        ok(AlertDialog.BUTTON_POSITIVE);
        ed.etNote.setSelection(note(ed).length());
        tapIcon(ed, R.drawable.ic_telephone);
        ed.etCoding.setText("+4412345");
        ok(AlertDialog.BUTTON_POSITIVE);
        // With no name typed, the phone link shows the number itself.
        assertEquals("<a href=\"mailto:bob@example.com\">Bob</a> call <a href=\"tel:+4412345\">+4412345</a>", note(ed));
    }

    /** S5: a selection of blanks before the phone icon opens its dialog instead of closing the editor. */
    @Test
    public void phoneLinkOnBlankSelectionKeepsEditorOpen() {
        EditActivity ed = editProject();
        type(ed, "Call", "a   b");
        // 1 to 4 selects the three blanks, which become the link text.
        ed.etNote.setSelection(1, 4);
        tapIcon(ed, R.drawable.ic_telephone);
        assertFalse(ed.isFinishing());
        ed.etCoding.setText("123");
        ok(AlertDialog.BUTTON_POSITIVE);
        assertEquals("a<a href=\"tel:123\">   </a>b", note(ed));
    }

    /** E13: tag,attr,value with Twin wraps the selection in the tag pair; an empty tag inserts <br>. */
    @Test
    public void e13_htmlTagWithTwinAndEmptyBreak() {
        EditActivity ed = editProject();
        type(ed, "Tags", "box end");
        select(ed, "box");
        tapIcon(ed, R.drawable.ic_html);
        // Tag, attribute and value separated by commas; the tag is written in lower case.
        ed.etCoding.setText("DIV,class,note");
        ed.cbTwin.setChecked(true);
        ok(AlertDialog.BUTTON_POSITIVE);
        assertEquals("<div class=\"note\">box</div> end", note(ed));
        ed.etNote.setSelection(note(ed).length());
        tapIcon(ed, R.drawable.ic_html);
        // An empty tag inserts "<br>".
        ed.etCoding.setText("");
        ok(AlertDialog.BUTTON_POSITIVE);
        assertEquals("<div class=\"note\">box</div> end<br>", note(ed));
    }

    /** E14: the night icon switches the editor to night colours and back. */
    @Test
    public void e14_nightIconTogglesColours() {
        EditActivity ed = editProject();
        tapIcon(ed, R.drawable.ic_night);
        assertTrue(prefs.getBoolean("isNightMode", false));
        assertEquals(Color.WHITE, ed.etTitle.getCurrentTextColor());
        assertEquals(Color.BLACK, ((ColorDrawable) ed.findViewById(R.id.llEdit).getBackground()).getColor());
        tapIcon(ed, R.drawable.ic_night);
        // Default true, so a missing key also fails.
        assertFalse(prefs.getBoolean("isNightMode", true));
        assertEquals(Color.BLACK, ed.etTitle.getCurrentTextColor());
        assertEquals(Color.WHITE, ((ColorDrawable) ed.findViewById(R.id.llEdit).getBackground()).getColor());
    }

    /** Sets the OpenAI key in the tree's menu Smart Settings. */
    private static void smartSettings(TreeViewActivity tree, String key) {
        tree.findViewById(R.id.tree_menu).performClick();
        TestSupport.idle();
        TestSupport.chooseRow("Smart Settings");
        ViewGroup form = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) ((ViewGroup) form.getChildAt(0)).getChildAt(1)).setText(key);
        ok(AlertDialog.BUTTON_POSITIVE);
    }

    /** Waits for the Smart Note / List preview of the reply. */
    private static EditText smartReply() {
        // The reply arrives asynchronously; this polls until it is shown.
        TestSupport.waitUntil("the reply", () -> {
            View view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            // getView is null for plain message dialogs, so wait for one that holds the reply
            // field.
            return view != null && view.findViewById(R.id.etList) != null;
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.etList);
    }

    /** E15: Smart List sends the prompt to OpenAI (the stand-in); Ok inserts the prompt, on its own line, and the reply at the cursor. */
    @Test
    public void e15_smartListInsertsReplyAtCursor() throws Exception {
        // Started before any request is made.
        OpenAIStubServer.start();
        TreeViewActivity tree = openTree();
        smartSettings(tree, "test-key");
        EditActivity ed = addNote(tree);
        type(ed, "Fruit", "Fruit:");
        // Cursor after "Fruit:", 6 characters.
        ed.etNote.setSelection(6);
        menu(ed, "Smart List");
        settingsText("three fruits");
        assertTrue(smartReply().getText().toString().startsWith("three fruits\nthree\n"));
        ok(AlertDialog.BUTTON_POSITIVE);
        // The prompt sent carries extra text after what was typed.
        assertTrue(OpenAIStubServer.lastPrompt.startsWith("three fruits (just list"));
        assertTrue(note(ed), note(ed).startsWith("Fruit:three fruits\nthree\n"));
        assertTrue(note(ed), note(ed).contains("three\nfruits\n(just\nlist"));
    }

    /** E15: without a key Smart Note points to Smart Settings; an HTTP 500 shows OpenAI's error message. */
    @Test
    public void smartNoteWithoutKeyOrOnServerError() throws Exception {
        OpenAIStubServer.start();
        TreeViewActivity tree = openTree();
        EditActivity ed = addNote(tree);
        menu(ed, "Smart Note");
        assertEquals("Smart Settings> API Key Not Set", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ed.onBackPressed();
        // The negative button leaves without accepting the changes.
        ok(AlertDialog.BUTTON_NEGATIVE);
        close();

        smartSettings(tree, "test-key");
        ed = addNote(tree);
        // Set after the key is saved and the editor is open, so only the Smart Note request gets
        // the 500.
        OpenAIStubServer.failWith(500);
        menu(ed, "Smart Note");
        settingsText("why");
        TestSupport.waitUntil("the error", () -> "OpenAI Internal Server Error".equals(ShadowToast.getTextOfLatestToast()));
        // A failed request leaves the note untouched.
        assertEquals("", note(ed));
    }

    /** E16: menu Bottom Toolbar hides the Ok / Cancel bar and keeps the choice; Help lists the hints. */
    @Test
    public void e16_bottomToolbarOffAndHelp() {
        EditActivity ed = editProject();
        // The row's label shows the current state.
        menu(ed, "Bottom Toolbar [ON]");
        assertEquals(View.GONE, ed.findViewById(R.id.llEditBTB).getVisibility());
        editor.pause();
        // Written on pause; the default true makes a missing key fail.
        assertFalse(prefs.getBoolean(EditActivity.EDIT_BOTTOM_TOOLBAR_KEY, true));
        editor.resume();
        assertEquals(View.GONE, ed.findViewById(R.id.llEditBTB).getVisibility());

        menu(ed, "Help");
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals("Help", ((TextView) help.findViewById(R.id.popupTitle)).getText().toString());
        assertEquals("Toolbar scrolls left and right", ((ListView) help.findViewById(R.id.PopupListView)).getAdapter().getItem(0));
    }
}
