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
import android.content.SharedPreferences;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        list.getAdapter().getView(position, null, list).findViewById(R.id.llMainRow).performLongClick();
        chooseRow("Edit");
        return open(main);
    }

    /** Opens the User Guide in the tree, taps the first note's link icon to select it, then Add Note. */
    private EditActivity addNote() {
        TreeViewActivity tree = TestSupport.openInTree(TestSupport.startMainWithUserGuide(), "User Guide");
        ListView rows = tree.findViewById(R.id.lvTree);
        rows.getChildAt(1).findViewById(R.id.ivTreeLinkType).performClick();
        HorizontalListView bar = tree.findViewById(R.id.treeListview);
        bar.performItemClick(bar.getChildAt(0), 0, 0);
        TestSupport.idle();
        return open(tree);
    }

    /** The caller pauses as the framework pauses it, and the editor it asked for starts. */
    private EditActivity open(Activity from) {
        caller = from;
        new Instrumentation().callActivityOnPause(from);
        started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("the editor is started", started);
        editor = Robolectric.buildActivity(EditActivity.class, started.intent).setup();
        prefs = from.getSharedPreferences("MyPrefsFile", 0);
        network = prefs.getString("currentNetwork", "");
        TestSupport.idle();
        return editor.get();
    }

    /** The finished editor pauses (saving its state) and its result goes back to the caller. */
    private void close() {
        assertTrue("the editor finished", editor.get().isFinishing());
        editor.pause().stop();
        shadowOf(caller).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        TestSupport.idle();
    }

    /** Taps the toolbar icon that shows this drawable. */
    private static void tapIcon(EditActivity ed, int drawable) {
        HorizontalListView bar = ed.findViewById(R.id.listview);
        int i = indexOf(drawable);
        bar.performItemClick(bar.getChildAt(i), i, 0);
        TestSupport.idle();
    }

    private static int indexOf(int drawable) {
        for (int i = 0; i < EditActivity.iaToolbarIcons.length; i++)
            if (EditActivity.iaToolbarIcons[i] == drawable) return i;
        throw new AssertionError("no such icon");
    }

    /** Taps the row of the latest popup menu that starts with this text. */
    private static void chooseRow(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.PopupListView);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (String.valueOf(adapter.getItem(i)).startsWith(text)) {
                list.performItemClick(null, i, 0);
                TestSupport.idle();
                return;
            }
        }
        fail("no row " + text);
    }

    private static void menu(EditActivity ed, String row) {
        ed.findViewById(R.id.edit_menu).performClick();
        TestSupport.idle();
        chooseRow(row);
    }

    private static void type(EditActivity ed, String title, String note) {
        ed.etTitle.setText(title);
        ed.etNote.setText(note);
        ed.etNote.requestFocus();
    }

    private static void select(EditActivity ed, String part) {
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
        DbSQL db = new DbSQL(caller, network);
        db.findNode(id);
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

        type(ed, "Guide: 2", "Line one\nsecond  line");
        click(ed, R.id.btnOk);
        assertEquals("Invalid Title", ShadowToast.getTextOfLatestToast());
        assertFalse(ed.isFinishing());

        ed.etTitle.setText("My Guide");
        click(ed, R.id.btnOk);
        close();
        assertEquals("My Guide", stored(1)[0]);
        assertEquals("Line one<br>second &nbsp;line", stored(1)[1]);
        assertFalse(prefs.getBoolean("errorKey", false));
    }

    /** E1: empty, "--" and reserved titles are refused; Cancel of a new note has the tree remove it. */
    @Test
    public void e1_refusesBadTitlesAndCancelRemovesNewNote() throws Exception {
        EditActivity ed = addNote();
        long id = prefs.getLong("currentID", 0), parent = prefs.getLong("parentIDkey", 0);
        String[] titles = {" ", "--", "notelynx_x"}, toasts = {"Invalid Title", "Invalid Title", "Reserved Title"};
        for (int i = 0; i < titles.length; i++) {
            type(ed, titles[i], "text");
            click(ed, R.id.btnOk);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(ed.isFinishing());

        click(ed, R.id.btnCancelEdit);
        assertEquals(EditActivity.ABORT, stored(id)[0]);
        ok(AlertDialog.BUTTON_POSITIVE);
        close();
        assertEquals(null, linkType(parent, id));
        assertFalse(EditActivity.ABORT.equals(stored(id)[0]));
    }

    /** E1: Back and the icon ask "Accept Changes?"; the draft survives pause and resume; Accept saves. */
    @Test
    public void e1_backAsksAcceptChangesAndDraftSurvivesPause() throws Exception {
        EditActivity ed = addNote();
        long id = prefs.getLong("currentID", 0);
        type(ed, "Draft", "kept");
        editor.pause().resume();
        assertEquals("Draft", ed.etTitle.getText().toString());
        assertEquals("kept", note(ed));

        ed.onBackPressed();
        assertEquals("Accept Changes?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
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
        EditActivity ed = addNote();
        long id = prefs.getLong("currentID", 0);
        type(ed, "First", "");
        click(ed, R.id.btnRepeatEdit);
        close();
        assertEquals("First", stored(id)[0]);
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(EditActivity.class.getName(), next.intent.getComponent().getClassName());
        long nextId = prefs.getLong("currentID", 0);
        assertTrue(nextId != id);
        assertEquals("", stored(nextId)[0]);
    }

    /** E17: the link icon cycles child, friend, parent; Ok changes the link with the parent both ways. */
    @Test
    public void e17_linkTypeIconChangesParentLink() throws Exception {
        EditActivity ed = addNote();
        long id = prefs.getLong("currentID", 0), parent = prefs.getLong("parentIDkey", 0);
        assertEquals(R.drawable.ic_down_arrow, shadowOf(((android.widget.ImageButton) ed.findViewById(R.id.ibEdit)).getDrawable()).getCreatedFromResId());
        click(ed, R.id.ibEdit);
        click(ed, R.id.ibEdit);
        type(ed, "Above", "");
        click(ed, R.id.btnOk);
        assertEquals("1", linkType(parent, id));
        assertEquals("3", linkType(id, parent));
    }

    private String linkType(long from, long to) throws Exception {
        String[] node = stored(from), links = node[2].split(" "), types = node[3].split(" ");
        for (int i = 0; i < links.length; i++) if (links[i].equals("" + to)) return types[i];
        return null;
    }

    /** S1: a long press on each toolbar icon names it, the Night icon included. */
    @Test
    public void toolbarLongPressNamesEveryIcon() {
        EditActivity ed = editProject();
        HorizontalListView bar = ed.findViewById(R.id.listview);
        for (int i = 0; i < bar.getChildCount(); i++)
            bar.getOnItemLongClickListener().onItemLongClick(bar, bar.getChildAt(i), i, 0);
        assertEquals("Night Mode", ShadowToast.getTextOfLatestToast());
    }
}
