/*
 * Drives the project list screen through its real UI under Robolectric and checks the outcome in
 * the project databases, the shared preferences and the files written to external storage. Most
 * tests follow one path: start() builds the list from the launch intent, importXml() writes an
 * export file and imports it through toolbar item 1, gestures and menu choices pick rows in the
 * popups that follow, and DbSQL or file reads check the result. The fields ctl, childIntent and
 * childCtl link the helpers. child() must run before backToMain(), because backToMain() returns
 * the result to the intent that child() recorded. waitWork() is used after each step that runs in
 * the background behind a progress dialog.
 */
package com.norsaza.notelynxpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs M1-M25 of the project list (MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    /**
     * Written between the _#_ markers of each generated export and later read back from the
     * "modified" preference, so it must match exactly the string the app stores.
     */
    static final String DATE = "2024-01-01 10-00-00";
    /** A project: id|title|body|links|linkTypes per node. */
    static final String[] TRIP = {"1|Trip|Plan the trip|2 3|3 3", "2|Pack|Socks and shoes|1 4|1 3",
            "3|Book hotel|see abcdefghijklmnop now|1|1", "4|Socks||2|1"};

    /**
     * Controller of the list activity, set by start() or built directly from a share intent in
     * m24; child(), backToMain() and the restart test pause or resume it.
     */
    private ActivityController<MainActivity> ctl;
    /**
     * Controller of the child activity that child() built most recently; backToMain() pauses it
     * before delivering the result.
     */
    private ActivityController<? extends Activity> childCtl;
    /**
     * Intent of the child started for a result; receiveResult needs this same intent to match the
     * pending request.
     */
    private Intent childIntent;

    /** M1: start shows the Version History dialog; its Ok imports the User Guide project. */
    @Test
    public void m1_startShowsVersionHistoryAndOkImportsUserGuide() {
        // Starts without the User Guide project, so the list is empty until the dialog is
        // answered.
        MainActivity main = TestSupport.startMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Confirms the guide does not exist before Ok, so its later arrival proves the button
        // imported it.
        assertTrue(TestSupport.projectTitles(main).isEmpty());

        // The import runs in the background, so the test polls instead of asserting straight after
        // the click.
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitUntil("the User Guide in the project list",
                () -> TestSupport.projectTitles(main).contains("User Guide"));
    }

    /** M2: rows show title and subtitle with a selector circle; notelynx_ rows are hidden; toolbar of 4 icons. */
    @Test
    public void m2_listShowsTitlesSubtitlesAndToolbar() throws Exception {
        MainActivity main = start();
        importXml(main, "Trip", projectXml(DATE, TRIP));
        // A title beginning "notelynx_" marks an internal project that the list must not show.
        importXml(main, "Hidden", projectXml(DATE, "1|notelynx_hidden|||"));
        assertEquals(Arrays.asList("Trip"), TestSupport.projectTitles(main));
        View row = row(main, "Trip");
        TextView body = row.findViewById(R.id.tvMainBody);
        assertEquals("Plan the trip", body.getText().toString());
        // Two subtitle lines is the default; M20 changes this through toolbar item 2.
        assertEquals(2, body.getMaxLines());
        assertEquals(R.drawable.ic_circle, selector(main, "Trip"));

        // Toolbar items by position, as the tests use them: 0 Add Project, 1 Import Project, 2
        // Project Subtitles, 3 Night Mode.
        HorizontalListView bar = main.findViewById(R.id.mainListview);
        assertEquals(4, bar.getChildCount());
        // A long press on a toolbar item shows its label as a toast instead of running it.
        bar.getOnItemLongClickListener().onItemLongClick(bar, bar.getChildAt(1), 1, 0);
        assertEquals("Import Project", ShadowToast.getTextOfLatestToast());
    }

    /** M3: Add Project edits title and note in EditActivity; Ok lists it, blank becomes New Project, Cancel discards. */
    @Test
    public void m3_addProjectOkBlankAndCancel() throws Exception {
        MainActivity main = start();
        // Add Project opens EditActivity for a result; child() fetches and builds it.
        toolbar(main, 0);
        EditActivity edit = child(EditActivity.class);
        ((EditText) edit.findViewById(R.id.etTitle)).setText("Ideas: 2024");
        ((EditText) edit.findViewById(R.id.etNote)).setText("first");
        edit.findViewById(R.id.btnOk).performClick();
        assertTrue(edit.isFinishing());
        // The list sees the new title only after the result arrives and it resumes.
        backToMain();
        // The colon in "Ideas: 2024" is stripped with a toast, which gives "Ideas 2024", whereas
        // M7 shows that a "?" gets the whole title refused.
        assertEquals("Invalid chars removed from Project Title", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Ideas 2024"), TestSupport.projectTitles(main));
        // The new project's root is node 1, with the typed note and no links yet.
        assertEquals("Ideas 2024|first||", node(main, dbOf(main, "Ideas 2024"), 1));
        assertTrue(new File(files(main), "Ideas 2024.xml").exists());

        toolbar(main, 0);
        edit = child(EditActivity.class);
        // An empty title gets a toast and EditActivity stays open.
        edit.findViewById(R.id.btnOk).performClick();    // a blank title is refused
        assertEquals("Invalid Title", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        edit.onBackPressed();
        // The negative button of the back-press dialog is Discard.
        TestSupport.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);    // Discard
        backToMain();
        // The discarded project stays in the list under the default title "New Project", newest
        // first.
        assertEquals(Arrays.asList("New Project", "Ideas 2024"), TestSupport.projectTitles(main));

        toolbar(main, 0);
        edit = child(EditActivity.class);
        // Taken before Cancel, while currentID still names the project just added, so its database
        // name can be checked after the cancel.
        String db = "networkList" + prefs(main).getLong("currentID", 0);
        edit.findViewById(R.id.btnCancelEdit).performClick();
        // Confirms the cancel; the assertions below show it drops the new project and its
        // database.
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        backToMain();
        assertFalse("the list stays open", main.isFinishing());
        assertEquals(Arrays.asList("New Project", "Ideas 2024"), TestSupport.projectTitles(main));
        assertFalse(Arrays.asList(main.databaseList()).contains(db));
    }

    /** M4: a tap opens TreeViewActivity; a newer exported XML is synchronised into the project first. */
    @Test
    public void m4_openProjectSynchronisesNewerExport() throws Exception {
        MainActivity main = start();
        importXml(main, "Trip", projectXml(DATE, TRIP));
        TestSupport.tapProject(main, "Trip");
        waitWork();
        assertEquals(TreeViewActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        String db = dbOf(main, "Trip");
        // The 2025 date is later than DATE, which makes this export newer than the project, and it
        // replaces node 3 and leaves out node 4.
        write(new File(files(main), "Trip.xml"), projectXml("2025-02-02 10-00-00", TRIP[0], TRIP[1], "3|Book flight||1|1"));
        TestSupport.tapProject(main, "Trip");
        waitWork();
        assertEquals(TreeViewActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Node 3 now has the export's title, node 4 is gone, and the file-path check's marker note
        // follows the synced nodes.
        assertEquals(Arrays.asList("Trip", "Pack", "Book flight", "notelynx_android11"), titles(main, db));
        // After the sync the stored modified date is the export's date.
        assertEquals("2025-02-02 10-00-00", prefs(main).getString("modified" + idOf(main, "Trip"), ""));
    }

    /** M4: an export that the sync cannot read (a non-numeric id) is imported afresh in place of the project. */
    @Test
    public void m4_syncErrorReimportsTheExport() throws Exception {
        MainActivity main = start();
        importXml(main, "Trip", projectXml(DATE, TRIP));
        String db = dbOf(main, "Trip");
        // The "x" id of node 3 makes the sync fail, which triggers a fresh import of the export.
        write(new File(files(main), "Trip.xml"), projectXml("2025-02-02 10-00-00", TRIP[0], TRIP[1], "x|Book flight||1|1"));
        TestSupport.tapProject(main, "Trip");
        waitWork();
        assertEquals(TreeViewActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // currentNetwork names the database that was opened; the old database must differ from it
        // and no longer exist.
        String opened = prefs(main).getString("currentNetwork", null);
        assertFalse(db.equals(opened));
        assertFalse(Arrays.asList(main.databaseList()).contains(db));
        // The fresh import holds the two readable nodes and the marker, with no entry for the node
        // whose id is "x".
        assertEquals(Arrays.asList("Trip", "Pack", "notelynx_android11"), titles(main, opened));
        assertFalse(main.isFinishing());
    }

    /** M4: a project without notes (its export held none) gets the file-path check's marker; the list stays open. */
    @Test
    public void m4_openProjectWithoutNotesMarksItChecked() throws Exception {
        MainActivity main = start();
        // An export with no nodes imports a project with no notes at all.
        importXml(main, "Empty", "<network>\n</network>\n");
        String db = dbOf(main, "Empty");
        TestSupport.tapProject(main, "Empty");
        TestSupport.waitUntil("the file path check", () -> main.isFinishing() || !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isFinishing());
        // The only note is the marker that the file-path check adds.
        assertEquals(Arrays.asList("notelynx_android11"), titles(main, db));
    }

    /** M5: tapping a selector circle toggles the project's selection; menu Cancel Selected clears it. */
    @Test
    public void m5_selectProjectsAndCancelSelected() throws Exception {
        MainActivity main = start();
        project(main, "Trip");
        project(main, "Garden");
        select(main, "Trip");
        // The selected preference holds space-padded ids, so for id 5 it reads " 5 ".
        assertEquals(" " + idOf(main, "Trip") + " ", prefs(main).getString("selected", null));
        assertEquals(R.drawable.ic_circle_s, selector(main, "Trip"));
        select(main, "Garden");
        select(main, "Trip");
        // Trip, then Garden, then Trip again: the second tap removes Trip and leaves only Garden's
        // id.
        assertEquals(" " + idOf(main, "Garden") + " ", prefs(main).getString("selected", null));
        assertEquals(R.drawable.ic_circle, selector(main, "Trip"));
        menu(main, "Cancel Selected");
        // With nothing selected the value is a single space, not empty.
        assertEquals(" ", prefs(main).getString("selected", null));
        assertEquals(R.drawable.ic_circle, selector(main, "Garden"));
    }

    /** M6: Move puts the selected projects below the long-pressed one; Move to Top puts them first. */
    @Test
    public void m6_moveSelectedProjects() throws Exception {
        MainActivity main = start();
        project(main, "Alpha");
        project(main, "Beta");
        project(main, "Gamma");
        // Each import goes to the top, so the newest project comes first.
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), TestSupport.projectTitles(main));
        // Move with nothing selected shows SELECTION_MSG and changes nothing.
        longPress(main, "Alpha", "Move");
        assertEquals(MainActivity.SELECTION_MSG, ShadowToast.getTextOfLatestToast());
        select(main, "Gamma");
        longPress(main, "Alpha", "Move");
        // Gamma is moved below the long-pressed Alpha: from Gamma, Beta, Alpha to Beta, Alpha,
        // Gamma.
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), TestSupport.projectTitles(main));
        // A finished move clears the selection.
        assertEquals(" ", main.selected);
        select(main, "Alpha");
        select(main, "Gamma");
        menu(main, "Move to Top");
        // Alpha and Gamma go to the top in their list order, above the unselected Beta.
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta"), TestSupport.projectTitles(main));
    }

    /** M7: long-press Edit opens EditActivity on node 1; a bad title is refused; Ok updates the row. */
    @Test
    public void m7_editProject() throws Exception {
        MainActivity main = start();
        importXml(main, "Trip", projectXml(DATE, TRIP));
        String db = dbOf(main, "Trip");
        longPress(main, "Trip", "Edit");
        EditActivity edit = child(EditActivity.class);
        EditText title = edit.findViewById(R.id.etTitle);
        assertEquals("Trip", title.getText().toString());
        // A "?" in the title is refused, not stripped.
        title.setText("Trip?");
        edit.findViewById(R.id.btnOk).performClick();
        assertEquals("Invalid Title", ShadowToast.getTextOfLatestToast());
        title.setText("Journey");
        ((EditText) edit.findViewById(R.id.etNote)).setText("By train");
        edit.findViewById(R.id.btnOk).performClick();
        backToMain();
        assertEquals(Arrays.asList("Journey"), TestSupport.projectTitles(main));
        assertEquals("By train", ((TextView) row(main, "Journey").findViewById(R.id.tvMainBody)).getText().toString());
        // The edit changes node 1's title and note but keeps its links and link types.
        assertEquals("Journey|By train|2 3|3 3", node(main, db, 1));
    }

    /** M8: Remove asks first; OK deletes the project and, when ticked, its XML export. */
    @Test
    public void m8_removeProject() throws Exception {
        MainActivity main = start();
        importXml(main, "Trip", projectXml(DATE, TRIP));
        importXml(main, "Garden", projectXml(DATE, "1|Garden|Roses||"));
        String db = dbOf(main, "Trip");
        longPress(main, "Trip", "Remove");
        assertEquals("Remove 'Trip'", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The negative button cancels the removal.
        TestSupport.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Garden", "Trip"), TestSupport.projectTitles(main));
        longPress(main, "Trip", "Remove");
        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cbDeleteXML)).setChecked(true);
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        longPress(main, "Garden", "Remove");
        // Garden is removed without the box ticked, so its export must remain.
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestSupport.projectTitles(main).isEmpty());
        // Removing a project also deletes its database.
        assertFalse(Arrays.asList(main.databaseList()).contains(db));
        assertFalse(new File(files(main), "Trip.xml").exists());
        assertTrue(new File(files(main), "Garden.xml").exists());
    }

    /** M9: Export Project writes files/<title>.xml with the modified date and every node. */
    @Test
    public void m9_exportProjectXml() throws Exception {
        MainActivity main = start();
        importXml(main, "Trip", projectXml(DATE, TRIP));
        // importXml leaves the import file in place, so it is deleted here to show that the export
        // writes it again.
        new File(files(main), "Trip.xml").delete();
        longPress(main, "Trip", "Export");
        TestSupport.chooseRow("Export Project");
        assertEquals("Exported Trip.xml", ShadowToast.getTextOfLatestToast());
        String xml = read(new File(files(main), "Trip.xml"));
        assertTrue(xml.split("\n")[1].contains("_#_" + DATE + "_#_"));
        assertTrue(xml.contains("title=\"Book hotel\""));
        assertTrue(xml.contains("title=\"Socks\""));
    }

    /** M10: Export OPML writes files/<title>.opml; the root's children are the outlines of the body. */
    @Test
    public void m10_exportOpml() throws Exception {
        MainActivity main = start();
        importXml(main, "Trip", projectXml(DATE, TRIP));
        longPress(main, "Trip", "Export");
        TestSupport.chooseRow("Export OPML");
        waitWork();
        assertEquals("Exported Trip.opml", ShadowToast.getTextOfLatestToast());
        // Strips the indentation so the comparison does not depend on how the serializer formats
        // the output.
        String opml = read(new File(files(main), "Trip.opml")).replaceAll("\n\\s+", "\n");
        // Root Trip is not an outline itself; its children are the top outlines, and each note
        // goes into the default _note attribute.
        assertTrue(opml, opml.contains("<body>\n<outline _note=\"Socks and shoes\" text=\"Pack\">\n"
                + "<outline _note=\"\" text=\"Socks\"/>\n</outline>\n"
                + "<outline _note=\"see abcdefghijklmnop now\" text=\"Book hotel\"/>\n</body>"));
    }

    /** M11: Export Bonsai CSV writes one 15-field record per note below the root, level from 0. */
    @Test
    public void m11_exportBonsaiCsv() throws Exception {
        MainActivity main = start();
        importXml(main, "Trip", projectXml(DATE, TRIP));
        longPress(main, "Trip", "Export");
        TestSupport.chooseRow("Export Bonsai CSV");
        waitWork();
        assertEquals("Exported Trip.csv", ShadowToast.getTextOfLatestToast());
        // The ten fixed fields after the level. With title, id, a zero and the level before them
        // and the body after them, each record has 15 fields.
        String rest = "\"0\",\"1\",\"0\",\"01/01/1900\",\"\",\"\",\"\",\"Unfiled\",\"\",\"\",";
        // Level 0 for Pack and Book hotel, which are children of the root, and level 1 for Socks
        // under Pack; records follow the outline order, not the id order.
        assertEquals("\"Pack\",\"2\",\"0\",\"0\"," + rest + "\"Socks and shoes\"\n"
                        + "\"Socks\",\"4\",\"0\",\"1\"," + rest + "\"\"\n"
                        + "\"Book hotel\",\"3\",\"0\",\"0\"," + rest + "\"see abcdefghijklmnop now\"\n",
                read(new File(files(main), "Trip.csv")));
    }

    /** M12: Export HTML with the options dialog writes files/<title>/index.htm and its images/. */
    @Test
    public void m12_exportHtml() throws Exception {
        MainActivity main = start();
        importXml(main, "Trip", projectXml(DATE, TRIP));
        longPress(main, "Trip", "Export");
        TestSupport.chooseRow("Export HTML");
        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cbNumbering)).setChecked(true);
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitWork();
        assertEquals("Exported Trip", ShadowToast.getTextOfLatestToast());
        String html = read(new File(files(main), "Trip/index.htm"));
        assertTrue(html.contains("<span class=\"title\">Trip</span>"));
        assertTrue(html.contains("<span class=\"title\">1.1 Socks</span>"));
        assertTrue(html.contains("<span class=\"title\">2 Book hotel</span>"));
        // The export also copies the drawables the page uses into an images folder.
        assertTrue(new File(files(main), "Trip/images/ic_circle.png").exists());
    }

    /** M13: Export Plain Text wraps words at the line length and indents by the tab size. */
    @Test
    public void m13_exportPlainTextWrapsWords() throws Exception {
        MainActivity main = start();
        importXml(main, "Trip", projectXml(DATE, TRIP));
        longPress(main, "Trip", "Export");
        TestSupport.chooseRow("Export Plain Text");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.textNumbering)).setText("16");
        ((EditText) dialog.findViewById(R.id.textTabsize)).setText("2");
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // a word exactly as long as a line once made the export loop for ever: bounded wait
        TestSupport.waitUntil("the TXT export", () -> ShadowToast.showedToast("Exported Trip.txt"));
        // Each wrapped line ends with a space after its last word, and a blank line follows each
        // note.
        assertEquals("Trip\nPlan the trip \n\n  1 Pack\n  Socks and shoes \n\n    1.1 Socks\n\n"
                        + "  2 Book hotel\n  see \n  abcdefghijklmnop\n  now \n\n",
                read(new File(files(main), "Trip.txt")));
    }

    /** M14: Optimize repairs links without a return link, then finds nothing more. */
    @Test
    public void m14_optimizeRepairsBadLinks() throws Exception {
        MainActivity main = start();
        // The root links down to A (2) and B (3), but only A links back up; B's missing return
        // link is the one issue.
        importXml(main, "Web", projectXml(DATE, "1|Web||2 3|3 3", "2|A||1|1", "3|B|||"));
        longPress(main, "Web", "Optimize");
        waitWork();
        assertTrue(ShadowToast.showedToast("Resolved 1 issue"));
        // The repair drops the root's link to B, which leaves links "2" with type "3".
        assertEquals("Web||2|3", node(main, dbOf(main, "Web"), 1));
        longPress(main, "Web", "Optimize");
        waitWork();
        assertEquals("No Issues Detected", ShadowToast.getTextOfLatestToast());
    }

    /** M15: Import Project picks files/*.xml and replaces a same-titled project; none gives "Nothing to Import". */
    @Test
    public void m15_importProjectXml() throws Exception {
        MainActivity main = start();
        // Before any XML file exists in the files directory, the import shows only a toast.
        toolbar(main, 1);
        assertEquals("Nothing to Import", ShadowToast.getTextOfLatestToast());
        importXml(main, "Trip", projectXml(DATE, TRIP));
        // Written directly, not through importXml, so the chooser opened next is what imports it.
        write(new File(files(main), "Garden.xml"), projectXml(DATE, "1|Garden|Roses||"));
        toolbar(main, 1);
        TestSupport.chooseRow("Garden");
        waitWork();
        // Importing a second Trip export replaces the project of the same title instead of adding
        // one, and the project moves to the top.
        importXml(main, "Trip", projectXml(DATE, TRIP));
        assertEquals(Arrays.asList("Trip", "Garden"), TestSupport.projectTitles(main));
        String db = dbOf(main, "Trip");
        assertEquals("Pack|Socks and shoes|1 4|1 3", node(main, db, 2));
        // the modified date comes from the export that was imported (files/Trip.xml, lower case)
        assertEquals(DATE, prefs(main).getString("modified" + idOf(main, "Trip"), null));
    }

    /** M15: an export that fails to parse imports nothing and leaves the same-titled project as it was. */
    @Test
    public void m15_importThatFailsToParseKeepsTheProject() throws Exception {
        MainActivity main = start();
        importXml(main, "Trip", projectXml(DATE, TRIP));
        String db = dbOf(main, "Trip");
        // The truncated XML fails to parse, and the Trip database must stay untouched.
        importXml(main, "Trip", "<network>\n<node id=\"1\"");
        assertEquals("Import Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Trip", "Pack", "Book hotel", "Socks"), titles(main, db));
    }

    /** M16: Import OPML builds notes with parent and child links; the note text comes from the OPML note field. */
    @Test
    public void m16_importOpml() throws Exception {
        MainActivity main = start();
        menu(main, "Import OPML");
        assertEquals("Nothing to Import", ShadowToast.getTextOfLatestToast());
        // Changes the OPML attribute read as the note from _note to "comment", the attribute used
        // by the file below.
        menu(main, "OPML Note [_note]");
        settings("comment");
        write(new File(files(main), "Plan.opml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"2.0\">\n"
                + "<head/>\n<body>\n  <outline text=\"Pack\" comment=\"clothes\">\n    <outline text=\"Socks\" comment=\"wool\"/>\n"
                + "  </outline>\n  <outline text=\"Book\" comment=\"\"/>\n</body>\n</opml>\n");
        menu(main, "Import OPML");
        TestSupport.chooseRow("Plan");
        waitWork();
        String db = dbOf(main, "Plan");
        // Ids follow the order in the document (Pack 2, Socks 3, Book 4), so the root links down
        // to 2 and 4 with type 3.
        assertEquals("Plan||2 4|3 3", node(main, db, 1));
        // a note with children keeps its link back to its parent
        assertEquals("Pack|clothes|1 3|1 3", node(main, db, 2));
        assertEquals("Socks|wool|2|1", node(main, db, 3));
        assertEquals("Book||1|1", node(main, db, 4));
    }

    /** M16: an OPML file that fails to parse imports nothing and leaves the same-titled project as it was. */
    @Test
    public void m16_opmlThatFailsToParseKeepsTheProject() throws Exception {
        MainActivity main = start();
        importXml(main, "Trip", projectXml(DATE, TRIP));
        String db = dbOf(main, "Trip");
        // An unclosed outline fails to parse, so the same-titled Trip project must keep all four
        // notes.
        write(new File(files(main), "Trip.opml"), "<opml version=\"2.0\">\n<body>\n<outline text=\"Pack\"");
        menu(main, "Import OPML");
        TestSupport.chooseRow("Trip");
        waitWork();
        assertEquals(Arrays.asList("Trip", "Pack", "Book hotel", "Socks"), titles(main, db));
    }

    /** M17: Import Bonsai CSV builds the outline from the record levels; wrapped lines join the body. */
    @Test
    public void m17_importBonsaiCsv() throws Exception {
        MainActivity main = start();
        menu(main, "Import Bonsai CSV");
        assertEquals("Nothing to Import", ShadowToast.getTextOfLatestToast());
        String rest = "\"0\",\"1\",\"0\",\"01/01/1900\",\"\",\"\",\"\",\"Unfiled\",\"\",\"\",";
        // The quoted body of Socks spans two lines; the import keeps it as one record.
        write(new File(files(main), "Tasks.csv"), "\"Pack\",\"2\",\"0\",\"0\"," + rest + "\"clothes\"\n"
                + "\"Socks\",\"4\",\"0\",\"1\"," + rest + "\"wool\nwarm\"\n"
                + "\"Book\",\"3\",\"0\",\"0\"," + rest + "\"\"\n");
        menu(main, "Import Bonsai CSV");
        TestSupport.chooseRow("Tasks");
        waitWork();
        String db = dbOf(main, "Tasks");
        // The root is named after the file, and level-0 records become its children.
        assertEquals("Tasks||2 4|3 3", node(main, db, 1));
        assertEquals("Pack|clothes|1 3|1 3", node(main, db, 2));
        // The line break inside a body is stored as <br>.
        assertEquals("Socks|wool<br>warm|2|1", node(main, db, 3));
        assertEquals("Book||1|1", node(main, db, 4));
    }

    /** M18: Restore Project picks a backup folder, then a dated backup, which replaces the project. */
    @Test
    public void m18_restoreProject() throws Exception {
        MainActivity main = start();
        // With no Backups folder the menu shows only a toast.
        menu(main, "Restore Project");
        assertEquals("No Backups", ShadowToast.getTextOfLatestToast());
        importXml(main, "Trip", projectXml(DATE, TRIP));
        // Backups live in Backups/<title>, and each file name ends in its dated stamp.
        File backups = new File(files(main), "Backups/Trip");
        write(new File(backups, "Trip 2023-05-05 10-00-00.xml"), projectXml("2023-05-05 10-00-00", TRIP[0], TRIP[1], "3|Book inn||1|1"));
        write(new File(backups, "Trip 2023-06-06 10-00-00.xml"), projectXml("2023-06-06 10-00-00", TRIP));
        menu(main, "Restore Project");
        TestSupport.chooseRow("Trip");
        // The first list picks the project's backup folder and the second picks one dated backup.
        TestSupport.chooseRow("Trip 2023-05-05 10-00-00");
        waitWork();
        assertEquals(Arrays.asList("Trip"), TestSupport.projectTitles(main));
        // The May backup has only three nodes, so the restore replaces node 3 and drops node 4.
        assertEquals(Arrays.asList("Trip", "Pack", "Book inn"), titles(main, dbOf(main, "Trip")));
        // The restore also writes the restored content to the project's export.
        assertTrue(read(new File(files(main), "Trip.xml")).contains("Book inn"));
    }

    /** M19: after an edit, returning to the list exports files/<title>.xml and keeps the newest N dated backups. */
    @Test
    public void m19_autoExportAndBackups() throws Exception {
        MainActivity main = start();
        importXml(main, "Trip", projectXml(DATE, TRIP));
        new File(files(main), "Trip.xml").delete();
        File backups = new File(files(main), "Backups/Trip");
        // Two older backups; with the limit set to 2 below, the oldest must be removed once the
        // new one is added.
        write(new File(backups, "Trip 2020-01-01 00-00-00.xml"), "old");
        write(new File(backups, "Trip 2021-01-01 00-00-00.xml"), "old");
        menu(main, "Backups [8]");
        settings("2");
        longPress(main, "Trip", "Edit");
        EditActivity edit = child(EditActivity.class);
        ((EditText) edit.findViewById(R.id.etNote)).setText("By train");
        edit.findViewById(R.id.btnOk).performClick();
        backToMain();
        String xml = read(new File(files(main), "Trip.xml"));
        // Returning from the edit rewrote the export with the new note.
        assertTrue(xml.contains("body=\"By train\""));
        String modified = prefs(main).getString("modified" + idOf(main, "Trip"), null);
        assertTrue(xml.contains("_#_" + modified + "_#_"));
        String[] kept = backups.list();
        // The dates in the names sort in the same order as time, so after sorting kept[1] is the
        // newest backup.
        Arrays.sort(kept);
        // Of the 2020, 2021 and new backups, the newest two remain.
        assertEquals(Arrays.asList("Trip 2021-01-01 00-00-00.xml", "Trip " + modified + ".xml"), Arrays.asList(kept));
        // The new backup has the same content as the export.
        assertEquals(xml, read(new File(backups, kept[1])));
    }

    /** M20: the menu settings Zoom, Backups, Sort and the toolbar's Project Subtitles change the list. */
    @Test
    public void m20_menuSettings() throws Exception {
        MainActivity main = start();
        importXml(main, "Trip", projectXml(DATE, TRIP));
        project(main, "Garden");
        menu(main, "Zoom [100%]");
        // 500% is above the range, so it is clamped to a scale of 2.0.
        settings("500");    // clamped to 200 %
        assertEquals(2f, prefs(main).getFloat("projectScale", 0), 0);
        float density = main.getResources().getDisplayMetrics().density;
        // The title size in pixels is 32 times the display density at the doubled scale.
        assertEquals(32 * density, ((TextView) row(main, "Trip").findViewById(R.id.tvMainTitle)).getTextSize(), 0.01);
        menu(main, "Backups [8]");
        settings("30");    // out of range: ignored, the menu still shows 8
        menu(main, "Backups [8]");
        // 0 is a valid backup count.
        settings("0");
        assertEquals(0, prefs(main).getInt("backups", -1));
        menu(main, "Sort [OFF]");
        assertEquals("Sort [ON]", ShadowToast.getTextOfLatestToast());
        // With sorting on, the list is alphabetical, not newest first.
        assertEquals(Arrays.asList("Garden", "Trip"), TestSupport.projectTitles(main));
        toolbar(main, 2);
        // Toolbar item 2 sets the number of subtitle lines; 9 is clamped to 3.
        settings("9");    // clamped to 3
        assertEquals(3, ((TextView) row(main, "Trip").findViewById(R.id.tvMainBody)).getMaxLines());
        toolbar(main, 2);
        settings("0");
        // 0 lines hides the subtitle.
        assertEquals(0, ((TextView) row(main, "Trip").findViewById(R.id.tvMainBody)).getMaxLines());
    }

    /** M20: the OPML note field name set in the menu outlives a restart of the app. */
    @Test
    public void m20_opmlNoteFieldNameKeptAfterRestart() throws Exception {
        start();
        menu(ctl.get(), "OPML Note [_note]");
        settings("comment");
        // Closes the first instance fully before a new one starts.
        ctl.pause().stop().destroy();
        // Clearing the static leaves the saved preference as the only place the name can come
        // from.
        MainActivity.noteFieldName = null;    // a new process starts without it
        MainActivity main = start();
        // The pause runs after the static was cleared, so the assertion shows that the name
        // survives both the restart and this pause.
        ctl.pause();
        assertEquals("comment", prefs(main).getString(MainActivity.NOTE_FIELD_NAME_KEY, null));
    }

    /** M21: the toolbar's Night Mode switches the list and window colours. */
    @Test
    public void m21_nightMode() throws Exception {
        MainActivity main = start();
        project(main, "Trip");
        // Toolbar item 3 toggles night mode and saves it in isNightMode.
        toolbar(main, 3);
        assertTrue(prefs(main).getBoolean("isNightMode", false));
        assertEquals(Color.BLACK, ((ColorDrawable) main.findViewById(R.id.lvLinks).getBackground()).getColor());
        assertEquals(Color.BLACK, ((ColorDrawable) main.findViewById(R.id.linearLayoutMain).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) row(main, "Trip").findViewById(R.id.tvMainTitle)).getCurrentTextColor());
        // A second tap goes back to the day colours.
        toolbar(main, 3);
        assertEquals(Color.WHITE, ((ColorDrawable) main.findViewById(R.id.lvLinks).getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) row(main, "Trip").findViewById(R.id.tvMainTitle)).getCurrentTextColor());
    }

    /** M22: menu Help shows the tips popup; menu Version shows the Version History dialog. */
    @Test
    public void m22_helpAndVersion() {
        MainActivity main = start();
        menu(main, "Help");
        Popup_menu help = (Popup_menu) ShadowDialog.getLatestDialog();
        assertEquals("Help", ((TextView) help.findViewById(R.id.popupTitle)).getText().toString());
        // The help popup lists four tips.
        assertEquals(4, ((ListView) help.findViewById(R.id.PopupListView)).getAdapter().getCount());
        menu(main, "Version 8.12.7");
        AlertDialog version = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(version.isShowing());
        // The Version History text is shown in a WebView, which is the first child of the dialog's
        // view.
        assertTrue(shadowOf(version).getView().toString(), ((ViewGroup) shadowOf(version).getView()).getChildAt(0) instanceof WebView);
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Unlike the first-start dialog in M1, this Ok does not import the User Guide.
        assertTrue(TestSupport.projectTitles(main).isEmpty());
    }

    /** M23: Update User Guide re-imports the guide from the assets in place of the old one. */
    @Test
    public void m23_updateUserGuide() throws Exception {
        MainActivity main = TestSupport.startMainWithUserGuide();
        String oldDb = dbOf(main, "User Guide");
        DbSQL sql = new DbSQL(main, oldDb);
        // Changes node 2 so the update can be shown to bring back the guide's own content.
        sql.updateNode("2", "Changed", "", "1", "1");
        sql.close();
        menu(main, "Update User Guide");
        waitWork();
        assertEquals(Arrays.asList("User Guide"), TestSupport.projectTitles(main));
        // The update puts the guide in a new database with a new id instead of rewriting the old
        // one.
        assertFalse(oldDb.equals(dbOf(main, "User Guide")));
        // Node 2 again has the guide's original title.
        assertEquals("Project List", titles(main, dbOf(main, "User Guide")).get(1));
    }

    /** M24: shared text asks for a project; tapping one adds the text as a note under its root and edits it. */
    @Test
    public void m24_shareIntoProject() throws Exception {
        // A plain-text share with subject and text, as another app would send it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(Intent.EXTRA_SUBJECT, "Timetable").putExtra(Intent.EXTRA_TEXT, "Trains at 9 and 11");
        ctl = Robolectric.buildActivity(MainActivity.class, send).setup();
        MainActivity main = ctl.get();
        // With a shared text pending, the list asks for a project instead of opening one.
        assertEquals("Choose Project for Share", ShadowToast.getTextOfLatestToast());
        importXml(main, "Trip", projectXml(DATE, TRIP));
        TestSupport.tapProject(main, "Trip");
        waitWork();
        // The tap opens the tree, which then starts EditActivity for the new note.
        TreeViewActivity tree = child(TreeViewActivity.class);
        assertEquals(EditActivity.class.getName(),
                shadowOf(tree).getNextStartedActivityForResult().intent.getComponent().getClassName());
        String db = dbOf(main, "Trip");
        // titles() lists nodes in id order, so its index plus one is the id when ids run from 1
        // without gaps.
        int id = titles(main, db).indexOf("Timetable") + 1;
        // The subject becomes the title and the text the note, and the note links back up to the
        // root with type 1.
        assertEquals("Timetable|Trains at 9 and 11|1|1", node(main, db, id));
        // The root gains a child link to the new note, placed before its old links, with a third
        // type 3.
        assertTrue(node(main, db, 1).startsWith("Trip|Plan the trip|" + id + " 2 3|3 3 3"));
    }

    /** M25: the title-bar app icon closes the screen; the menu icon opens the main menu. */
    @Test
    public void m25_titleBarIcons() {
        MainActivity main = start();
        main.findViewById(R.id.main_menu).performClick();
        Popup_menu menu = (Popup_menu) ShadowDialog.getLatestDialog();
        assertEquals("Menu", ((TextView) menu.findViewById(R.id.popupTitle)).getText().toString());
        // The main menu has fourteen entries.
        assertEquals(14, ((ListView) menu.findViewById(R.id.PopupListView)).getAdapter().getCount());
        // The app icon in the title bar finishes the list activity.
        main.findViewById(R.id.icon).performClick();
        assertTrue(main.isFinishing());
    }

    // ---- helpers ----

    private MainActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the launch intent so the activity starts as it would from the launcher, not from a
        // share.
        ctl = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        // Runs the tasks the start posted before the test reads the list.
        TestSupport.idle();
        return ctl.get();
    }

    /** Pauses the list as the framework does and starts the activity it asked for. */
    private <T extends Activity> T child(Class<T> cls) {
        // The framework pauses the list before a child starts; doing the same keeps the lifecycle
        // order the list relies on.
        ctl.pause();
        // Also checks that the list asked for the expected activity before building it.
        childIntent = shadowOf(ctl.get()).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), childIntent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, childIntent).setup();
        childCtl = c;
        TestSupport.idle();
        return c.get();
    }

    /** The child closes: its result goes back to the list, which resumes. */
    private void backToMain() {
        // Pausing the child first matches the order of a real return.
        childCtl.pause();
        // RESULT_OK with no data; the list decides what to reload on its own.
        shadowOf(ctl.get()).receiveResult(childIntent, Activity.RESULT_OK, null);
        // Resuming lets the list refresh its rows and write its exports.
        ctl.resume();
        TestSupport.idle();
    }

    static File files(Context c) {
        // All exports, imports and backups live in the app's external files directory.
        return c.getExternalFilesDir(null);
    }

    static SharedPreferences prefs(Context c) {
        // The preference file holding selection, settings, modified dates and the current project.
        return c.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    static void write(File f, String s) throws Exception {
        // Creates missing folders such as Backups/<title> before writing.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes("UTF-8"));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    static String projectXml(String date, String... nodes) {
        StringBuilder s = new StringBuilder("<network>\n<!--NoteLynX Export - Modified _#_" + date + "_#_-->\n");
        for (String n : nodes) {
            // The -1 limit keeps trailing empty fields: "1|Garden|Roses||" still splits into five
            // parts, so f[3] and f[4] exist.
            String[] f = n.split("\\|", -1);
            // Values are inserted as given, so tests use only text that needs no XML escaping.
            s.append("<node id=\"" + f[0] + "\" title=\"" + f[1] + "\" body=\"" + f[2] + "\" links=\"" + f[3]
                    + "\" linkTypes=\"" + f[4] + "\"/>\n");
        }
        return s.append("</network>\n").toString();
    }

    /** Title|body|links|linkTypes of a node. */
    static String node(Context c, String db, long id) throws Exception {
        DbSQL sql = new DbSQL(c, db);
        // Positions the cursor on the node before the getters read it.
        sql.findNode(id);
        // Links and link types are space-separated id and type lists, as in the XML attributes.
        String s = sql.getTitle() + "|" + sql.getNote() + "|" + sql.getLinksStr() + "|" + sql.getLinkTypesStr();
        sql.close();
        return s;
    }

    /** The titles of all nodes of a project database, in id order. */
    static List<String> titles(Context c, String db) throws Exception {
        List<String> titles = new ArrayList<>();
        DbSQL sql = new DbSQL(c, db);
        // findAll returns the row count, and each pass reads the current row before next() moves
        // on.
        for (int n = sql.findAll(); n > 0; n--, sql.next())
            titles.add(sql.getTitle());
        sql.close();
        return titles;
    }

    static void project(MainActivity main, String title) throws Exception {
        importXml(main, title, projectXml(DATE, "1|" + title + "|||"));
    }

    static void select(MainActivity main, String title) {
        row(main, title).findViewById(R.id.ivMainSelector).performClick();
        TestSupport.idle();
    }

    static int selector(MainActivity main, String title) {
        return shadowOf(((ImageView) row(main, title).findViewById(R.id.ivMainSelector)).getDrawable()).getCreatedFromResId();
    }

    static String idOf(MainActivity main, String title) {
        // linkList and titleList run in parallel, so a title's index gives its project id.
        return main.linkList.get(main.titleList.indexOf(title));
    }

    static String dbOf(MainActivity main, String title) {
        return "networkList" + idOf(main, title);
    }

    static View row(MainActivity main, String title) {
        ListView list = main.findViewById(R.id.lvLinks);
        // Builds a new row view from the adapter at the title's list position, so the row shows
        // the current state even if it is off screen.
        return list.getAdapter().getView(TestSupport.projectTitles(main).indexOf(title), null, list);
    }

    static void toolbar(MainActivity main, int position) {
        HorizontalListView bar = main.findViewById(R.id.mainListview);
        // Acts as a tap on the toolbar item at this position; idle() then runs its posted work.
        bar.performItemClick(bar.getChildAt(position), position, 0);
        TestSupport.idle();
    }

    static void menu(MainActivity main, String label) {
        main.findViewById(R.id.main_menu).performClick();
        TestSupport.idle();
        // chooseRow picks the entry with this label in the popup the menu icon opened.
        TestSupport.chooseRow(label);
    }

    static void longPress(MainActivity main, String title, String label) {
        // Long-pressing the row's layout opens the project menu; its entries match the labels used
        // by the tests.
        row(main, title).findViewById(R.id.llMainRow).performLongClick();
        TestSupport.idle();
        TestSupport.chooseRow(label);
    }


    /** Types the value into the latest settings dialog and taps Ok. */
    static void settings(String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Waits until the latest dialog, the progress dialog of the work just started, has closed. */
    static void waitWork() {
        // Assumes the latest dialog is the progress dialog of the work just started; if another
        // dialog opened after it, the wait would end too early.
        TestSupport.waitUntil("the work to end", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    static void importXml(MainActivity main, String name, String xml) throws Exception {
        // The file stays in place after the import, so a later test of an export must delete it
        // first.
        write(new File(files(main), name + ".xml"), xml);
        // Toolbar item 1 lists the XML files, and chooseRow picks the file named after the
        // project.
        toolbar(main, 1);
        TestSupport.chooseRow(name);
        waitWork();
    }
}
