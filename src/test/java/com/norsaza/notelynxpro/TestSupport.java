package com.norsaza.notelynxpro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the job tests: starting the app as the launcher does and waiting for its work. */
final class TestSupport {
    private TestSupport() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; worker threads report through handlers. */
    static void waitUntil(String what, BooleanSupplier condition) {
        // Twenty seconds of wall time; with 20 ms sleeps between rounds that is about a thousand
        // checks before the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs the messages that other threads have posted to the main looper, so
            // the condition sees their results.
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller; the wait itself goes on until the
                // deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Reached only when the condition never held in time; fail throws, so nothing after the
        // loop runs.
        fail("Timed out waiting for " + what);
    }

    /** Starts the launcher activity from the manifest's launcher intent. */
    static MainActivity startMain() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent makes the test start the same activity, with the same
        // intent, that the launcher would.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // setup() runs create, start and resume; idling then runs what they posted, such as the
        // dialogs shown on start.
        idle();
        return main;
    }

    /** Starts the app and taps Ok in the Version History dialog, then waits for the User Guide. */
    static MainActivity startMainWithUserGuide() {
        MainActivity main = startMain();
        // The latest alert dialog right after start is taken to be Version History; its Ok lets
        // the project list fill.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the User Guide in the project list", () -> projectTitles(main).contains("User Guide"));
        return main;
    }

    static void clickDialogButton(int which) {
        // Answers whatever alert dialog was shown last, so the caller must open the intended
        // dialog just before.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        idle();
    }

    /** Taps the project list's row of this title, as a user does. */
    static void tapProject(MainActivity main, String title) {
        ListView list = main.findViewById(R.id.lvLinks);
        // The title must be in the list; if it is there more than once, the first row is tapped.
        int position = projectTitles(main).indexOf(title);
        // A fresh row is built from the adapter, so rows off screen can be tapped too; the click
        // goes to its llMainRow view.
        list.getAdapter().getView(position, null, list).findViewById(R.id.llMainRow).performClick();
        idle();
    }

    /** Taps the project's row and starts the TreeViewActivity that the tap asked for. */
    static TreeViewActivity openInTree(MainActivity main, String title) {
        tapProject(main, title);
        // Robolectric records the requested start instead of running it, so the activity is built
        // here from the recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        TreeViewActivity tree = Robolectric.buildActivity(TreeViewActivity.class, intent).setup().get();
        idle();
        return tree;
    }

    /** Taps the row of the latest popup list (a menu, search hits) whose text starts with this. */
    static void tapListRow(int listId, String start) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf lets items of any type match by their text; the first matching row is
            // the one tapped.
            if (String.valueOf(adapter.getItem(i)).startsWith(start)) {
                list.performItemClick(adapter.getView(i, null, list), i, 0);
                idle();
                return;
            }
        }
        fail("No row " + start);
    }

    /** Taps the row of the latest popup menu (Popup_menu) whose label starts with this. */
    static void chooseRow(String label) {
        tapListRow(R.id.PopupListView, label);
    }

    /** Waits until the tree's progress dialog for the work just started has closed. */
    static void waitForTreeWork(TreeViewActivity tree) {
        // A null progDialog counts as finished, which covers work that never opened a dialog.
        waitUntil("the tree's work", () -> tree.progDialog == null || !tree.progDialog.isShowing());
    }

    /** The titles that the project list's rows show. */
    static List<String> projectTitles(MainActivity main) {
        ListView list = main.findViewById(R.id.lvLinks);
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Before the list has an adapter, the result is empty rather than an exception.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.tvMainTitle)).getText().toString());
        }
        return titles;
    }
}
