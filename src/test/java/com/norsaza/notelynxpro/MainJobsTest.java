package com.norsaza.notelynxpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs M1-M25 of the project list (MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    /** M1: start shows the Version History dialog; its Ok imports the User Guide project. */
    @Test
    public void m1_startShowsVersionHistoryAndOkImportsUserGuide() {
        MainActivity main = TestSupport.startMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(TestSupport.projectTitles(main).isEmpty());

        TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitUntil("the User Guide in the project list",
                () -> TestSupport.projectTitles(main).contains("User Guide"));
    }
}
