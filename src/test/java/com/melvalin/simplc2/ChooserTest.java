/*
 * Drives the template chooser under Robolectric and follows it into the editor and the simulator.
 * The static helpers build the chooser with an isNoAds extra, tap a list row to get its name
 * dialog, and press OK to build the editor from the very intent the chooser started. SimulatorTest
 * reuses them in that order (chooser, tapRow, okToEditor) as the path every template test takes.
 * Files are made and removed in the public Documents folder named PLC Simulator to steer the name
 * the dialog offers.
 */
package com.melvalin.simplc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The chooser, its name dialog and what it hands to the editor. */
@RunWith(RobolectricTestRunner.class)
public class ChooserTest {

    static Main5Activity chooser(boolean noAds) {
        // setup() takes the activity through create, start and resume, so its views and list are
        // ready when it is returned.
        return Robolectric.buildActivity(Main5Activity.class, new Intent().putExtra("isNoAds", noAds)).setup().get();
    }

    /** Taps a row and returns the name dialog. */
    static AlertDialog tapRow(Main5Activity chooser, int row) {
        ListView list = chooser.findViewById(R.id.templateList);
        shadowOf(list).performItemClick(row);
        // The cast holds only if the tap opened an AlertDialog; getLatestDialog gives the dialog
        // shown last.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses OK on the name dialog and opens the editor the chooser started. */
    static Main3Activity okToEditor(Main5Activity chooser, AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted to the main looper before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), started.getComponent().getClassName());
        // Building the editor from the started intent means it sees exactly the extras the chooser
        // sent.
        return Robolectric.buildActivity(Main3Activity.class, started).setup().get();
    }

    @Test
    public void launcherOpensTheChooserWithUpArrowAndSixRows() {
        // The launcher screen is the first activity in this package that answers MAIN with the
        // LAUNCHER category.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        assertEquals(Main5Activity.class.getName(), launcher);

        Main5Activity chooser = chooser(false);
        assertTrue((chooser.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("PLC Simulator", ((Toolbar) chooser.findViewById(R.id.toolbar2)).getTitle());
        ListView list = chooser.findViewById(R.id.templateList);
        assertEquals(6, list.getCount());
        assertEquals("Blank ladder", list.getItemAtPosition(0));
    }

    @Test
    public void blankRowOffersTheLowestFreeNameAndOpensFourEmptyRows() throws Exception {
        Main5Activity chooser = chooser(false);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PLC Simulator");
        // The folder is not made here: createNewFile throws if it is missing and returns false if
        // the file already exists, so these asserts need the chooser to have made the folder
        // without these files.
        assertTrue(new File(folder, "Ladder 1.plc").createNewFile());
        assertTrue(new File(folder, "Ladder 3.plc").createNewFile());

        AlertDialog dialog = tapRow(chooser, 0);
        assertEquals("Blank ladderat 0", ShadowToast.getTextOfLatestToast());
        // With Ladder 1 and Ladder 3 taken, the lowest free number is 2.
        assertEquals("Ladder 2", ((EditText) dialog.findViewById(R.id.userInputDialog)).getText().toString());

        Main3Activity editor = okToEditor(chooser, dialog);
        assertTrue(chooser.isFinishing());
        assertEquals("Ladder 2.plc", ((Toolbar) editor.findViewById(R.id.toolbar)).getSubtitle());
        GridLayout grid = editor.findViewById(R.id.gridLayout);
        // A blank ladder opens with 24 cells, four rows of six; cell 5 ends the first row.
        assertEquals(24, grid.getChildCount());
        assertEquals(R.drawable.blank, ((LadderCell) grid.getChildAt(5)).symbolImage.getTag());
    }

    @Test
    public void blankAndTemplateRowsStillOfferANameWhenTheFolderIsGone() {
        for (int row = 0; row <= 1; row++) {
            Main5Activity chooser = chooser(false);
            // delete succeeds only on an existing, empty folder, so each freshly built chooser
            // must have made it with nothing in it.
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PLC Simulator").delete());
            AlertDialog dialog = tapRow(chooser, row);
            // With no folder to list, the name falls back to Ladder 1 for both the blank row and
            // the first template.
            assertEquals("Ladder 1", ((EditText) dialog.findViewById(R.id.userInputDialog)).getText().toString());
        }
    }

    @Test
    public void cancelClosesTheChooser() {
        Main5Activity chooser = chooser(false);
        tapRow(chooser, 3).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chooser.isFinishing());
        // Cancel finishes the chooser and starts nothing.
        assertEquals(null, shadowOf(chooser).getNextStartedActivity());
    }

    @Test
    public void eachTemplateRowOpensItsOwnTemplate() {
        // The coil each template row puts at cell 5, the last column of the first row, in row
        // order 1 to 5.
        int[] coil = {R.drawable.ic_out_coil, R.drawable.ic_latch_coil, R.drawable.ic_ctu_coil,
                R.drawable.ic_ctd_coil, R.drawable.ic_ton_coil};
        for (int row = 1; row <= 5; row++) {
            Main5Activity chooser = chooser(false);
            Main3Activity editor = okToEditor(chooser, tapRow(chooser, row));
            LadderCell cell = (LadderCell) ((GridLayout) editor.findViewById(R.id.gridLayout)).getChildAt(5);
            assertEquals("row " + row, coil[row - 1], cell.symbolImage.getTag());
        }
        Main5Activity chooser = chooser(false);
        Main3Activity editor = okToEditor(chooser, tapRow(chooser, 5));
        // Row 5's template also holds a second timer at cell 17, the end of the third row,
        // addressed T2 with preset 5.
        LadderCell tof = (LadderCell) ((GridLayout) editor.findViewById(R.id.gridLayout)).getChildAt(17);
        assertEquals("T2", tof.nameLabel.getText().toString());
        assertEquals("5", tof.presetLabel.getText().toString());
    }

    @Test
    public void upArrowActsAsBackOnChooserAndEditor() {
        Main5Activity chooser = chooser(false);
        // android.R.id.home is the up arrow's item, and both screens finish on it.
        shadowOf(chooser).clickMenuItem(android.R.id.home);
        assertTrue(chooser.isFinishing());

        chooser = chooser(false);
        Main3Activity editor = okToEditor(chooser, tapRow(chooser, 0));
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void adsShowUnlessNoAdsAndTheFlagGoesOnToEditorAndSimulator() {
        assertEquals(View.VISIBLE, chooser(false).findViewById(R.id.adView).getVisibility());

        Main5Activity chooser = chooser(true);
        assertEquals(View.GONE, chooser.findViewById(R.id.adView).getVisibility());
        Main3Activity editor = okToEditor(chooser, tapRow(chooser, 1));
        assertEquals(View.GONE, editor.findViewById(R.id.adView).getVisibility());

        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.itemPlay, 0);
        // The flag is followed through the editor and its Play intent into the simulator, and each
        // of these screens hides its AdView.
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("isNoAds", false));
        Main4Activity simulator = Robolectric.buildActivity(Main4Activity.class, started).setup().get();
        assertEquals(View.GONE, simulator.findViewById(R.id.adView).getVisibility());
    }
}
