/*
 * Checks the ladder editor's popup menus, dialogs, row buttons, saved file format and Play
 * hand-off. Before each test the Documents folder is created and a new ladder named Test.plc is
 * opened through the MESSAGE2 extra, while the MESSAGE extra opens an existing file from that
 * folder. open() rebuilds editor and grid, so a test can reopen partway through. The helpers tap a
 * cell and walk its nested popup menus by title, and fire toolbar items, idling the main looper so
 * posted dialogs and toasts appear.
 */
package com.melvalin.simplc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The editor's menus, dialogs, rows, file and Play. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PLC Simulator");
    private Main3Activity editor;
    private GridLayout grid;

    @Before
    public void openNewLadder() {
        // mkdirs returns true only when it made the folder, so each test must start without one.
        assertTrue(folder.mkdirs());
        open(new Intent().putExtra("com.melvalin.plcsim3.MESSAGE2", "Test.plc"));
    }

    private void open(Intent intent) {
        editor = Robolectric.buildActivity(Main3Activity.class, intent).setup().get();
        grid = editor.findViewById(R.id.gridLayout);
    }

    private LadderCell cell(int index) {
        return (LadderCell) grid.getChildAt(index);
    }

    /** Picks the item with this title in the menu that is showing. */
    private static void pick(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                // The item's listener is called directly; a pick that opens a submenu makes that
                // the latest popup, so the next title is looked up there.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                return;
            }
        }
        fail("no menu item " + title);
    }

    private void place(int index, String... titles) {
        // A tap on a cell opens its popup menu; the titles are then picked in order down the
        // submenus.
        cell(index).performClick();
        for (String title : titles) {
            pick(title);
        }
    }

    private void toolbar(int item) {
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        // Idling lets the dialog or toast the item posted appear before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensASavedLadderAndGivesEightRowsForAnEmptyFile() throws Exception {
        Files.write(new File(folder, "Saved.plc").toPath(),
                "{(0-2131230848-ic_no_contact-I1--false-true)(41-2131230851-ic_out_coil-O1--false-false)}".getBytes(StandardCharsets.UTF_8));
        open(new Intent().putExtra("com.melvalin.plcsim3.MESSAGE", "Saved.plc"));
        // The last record has index 41, so the grid gets seven rows, 42 cells.
        assertEquals(42, grid.getChildCount());
        assertEquals(R.drawable.ic_no_contact, cell(0).symbolImage.getTag());
        assertEquals(View.VISIBLE, cell(0).branchDownImage.getVisibility());
        assertEquals("O1", cell(41).nameLabel.getText().toString());

        assertTrue(new File(folder, "Empty.plc").createNewFile());
        open(new Intent().putExtra("com.melvalin.plcsim3.MESSAGE", "Empty.plc"));
        // An empty file has no records and opens with eight rows of six.
        assertEquals(48, grid.getChildCount());
    }

    @Test
    public void tapMenusPlaceSymbolsAndBranches() {
        place(0, "Normally open contact");
        assertEquals(R.drawable.ic_no_contact, cell(0).symbolImage.getTag());

        cell(5).performClick();
        Menu coils = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Cell 5 is in the last column, whose menu offers coils and no contacts.
        assertNotNull(coils.findItem(R.id.itemTON));
        assertNull(coils.findItem(R.id.itemNO));
        pick("Up counter (CTU)");
        assertEquals(R.drawable.ic_ctu_coil, cell(5).symbolImage.getTag());
        assertEquals("0", cell(5).presetLabel.getText().toString());

        place(1, "Add branch");
        assertEquals(View.VISIBLE, cell(1).branchDownImage.getVisibility());
        // A branch added under cell 1 also shows the up branch on cell 7, one row of six lower;
        // removing it hides both as INVISIBLE.
        assertEquals(View.VISIBLE, cell(7).branchUpImage.getVisibility());
        place(1, "Remove branch");
        assertEquals(View.INVISIBLE, cell(1).branchDownImage.getVisibility());
        assertEquals(View.INVISIBLE, cell(7).branchUpImage.getVisibility());

        place(0, "Symbol", "Delete");
        assertEquals(R.drawable.blank, cell(0).symbolImage.getTag());
    }

    @Test
    public void addressMenusNameTheSymbol() {
        place(0, "Normally closed contact");
        place(0, "Address", "Input", "Input 3");
        assertEquals("I3", cell(0).nameLabel.getText().toString());

        place(5, "Latch coil");
        cell(5).performClick();
        pick("Address");
        Menu categories = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // A latch coil's address menu offers only the Memory category.
        assertEquals(1, categories.size());
        pick("Memory");
        pick("Memory 2");
        assertEquals("M2", cell(5).nameLabel.getText().toString());

        place(11, "Off-delay timer (TOF)");
        // A timer's address menu lists the timers at once, with no category level.
        place(11, "Address", "Timer 4");
        assertEquals("T4", cell(11).nameLabel.getText().toString());
    }

    @Test
    public void valueDialogSetsThePreset() {
        place(5, "Down counter (CTD)");
        place(5, "Value");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.userInputDialog);
        // The dialog opens holding the current preset, which a new counter sets to 0.
        assertEquals("0", input.getText().toString());
        input.setText("7");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7", cell(5).presetLabel.getText().toString());
    }

    @Test
    public void buttonAndMenuEachAddARow() {
        assertEquals(24, grid.getChildCount());
        editor.findViewById(R.id.btnAddRow).performClick();
        // The button and the toolbar item each add one row of six cells.
        assertEquals(30, grid.getChildCount());
        toolbar(R.id.itemAddRow);
        assertEquals(36, grid.getChildCount());
        // In the added row, the first cell shows edgeImage and the last shows edgeImage2.
        assertEquals(View.VISIBLE, cell(30).edgeImage.getVisibility());
        assertEquals(View.VISIBLE, cell(35).edgeImage2.getVisibility());
    }

    @Test
    public void saveWritesTheLayoutThatOpensAgain() throws Exception {
        place(0, "Normally open contact");
        place(0, "Address", "Input", "Input 1");
        place(0, "Symbol", "Add branch");
        place(5, "On-delay timer (TON)");
        place(5, "Address", "Timer 1");
        toolbar(R.id.itemSave);

        assertEquals("Test.plc Saved", ShadowToast.getTextOfLatestToast());
        String saved = new String(Files.readAllBytes(new File(folder, "Test.plc").toPath()), StandardCharsets.UTF_8);
        // Only cells 0, 5 and 6 are written: cell 6 stays blank but carries the up branch that the
        // branch on cell 0 added. Empty fields keep their dashes, so each record has seven fields.
        assertEquals("{(0-2131230848-ic_no_contact-I1--false-true)(5-2131230866-ic_ton_coil-T1-0-false-false)"
                + "(6-" + R.drawable.blank + "-blank---true-false)}", saved);

        open(new Intent().putExtra("com.melvalin.plcsim3.MESSAGE", "Test.plc"));
        // Reopening the file through MESSAGE and writing it back gives the same text, so load and
        // save round-trip.
        assertEquals(saved, editor.layoutToString(grid));

        // With the folder gone the write fails, and the toast says so.
        assertTrue(new File(folder, "Test.plc").delete() && folder.delete());
        toolbar(R.id.itemSave);
        assertEquals("Test.plc not saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playRefusesASymbolWithNoAddressElseOpensTheSimulator() {
        place(0, "Wire");
        place(5, "Output coil");
        // Play refuses while the coil at cell 5 has no address: it shows an alert and starts
        // nothing.
        toolbar(R.id.itemPlay);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Simulation failed to run ", ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(shadowOf(editor).getNextStartedActivity());

        place(5, "Address", "Output", "Output 2");
        toolbar(R.id.itemPlay);
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(Main4Activity.class.getName(), started.getComponent().getClassName());
        // The simulator gets the editor's layoutToString text in the MESSAGE2 extra, the record
        // format Main4Activity parses.
        assertEquals(editor.layoutToString(grid), started.getStringExtra("com.melvalin.plcsim3.MESSAGE2"));
    }
}
