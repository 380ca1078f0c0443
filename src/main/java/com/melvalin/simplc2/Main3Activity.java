/*
 * Edits a ladder diagram laid out as a grid of LadderCell views, six cells to a row. Tapping a
 * cell animates it as the selection and opens a chain of popup menus for picking a symbol, an
 * address label or a preset value. Each cell's symbol is kept as a drawable resource id in the tag
 * of its symbol image. layoutToString turns every used cell into a
 * "(index-id-name-address-preset-branchUp-branchDown)" record inside braces, and loadLayout and
 * loadTemplate parse that text back by adding enough rows and then filling cells by index. The
 * text is saved under the public Documents folder and, when every placed symbol except wires has
 * an address, is passed to Main4Activity.
 */
package com.melvalin.simplc2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Activity hosting the editor. Every menu callback acts on the one cell held in selectedCell, so a
 * cell must be selected before any menu can run.
 */
public class Main3Activity extends AppCompatActivity {
    /**
     * The cell whose background animation is running. It is set only through selectCell and read
     * by every menu callback, so menus always edit the most recently tapped cell.
     */
    LadderCell selectedCell;
    /**
     * The most recently created address or edit popup; each show method replaces it with a new
     * one.
     */
    PopupMenu popupMenu;
    /**
     * Name of the file in the PLC Simulator documents folder that actionSave writes to. It is set
     * when a layout is loaded or a new one is named.
     */
    private String fileName;
    /**
     * Read from the launching intent in onCreate. When true the ad view is hidden, and the flag is
     * forwarded to the simulation activity.
     */
    boolean noAds = false;
    /**
     * Output flag of layoutToString. It is reset at the start of each call and set when a placed
     * symbol other than a wire or blank has an empty address; actionPlay reads it straight after
     * serializing.
     */
    boolean missingAddress = false;


    /**
     * Appends one row of six cells to the grid. The index arithmetic elsewhere (index % 6 for the
     * column, index + 6 for the cell below) assumes the grid wraps after every six children.
     */
    private void addRow() {
        // Cells per row. The same six is hard-coded in the load row count, the branch offset and
        // the coil column test, so all of these must change together.
        int rowno = 6;
        GridLayout gridLayout = findViewById(R.id.gridLayout);
        for (int i = 0; i < rowno; i++) {
            LadderCell ladderCell = new LadderCell(Main3Activity.this);
            gridLayout.addView(ladderCell);
            // Selection must happen before showMenu, because showMenu reads the symbol tag from
            // selectedCell rather than from the clicked view.
            ladderCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectCell(view);
                    showMenu(view);
                }
            });

            // The first cell of each row shows edgeImage and the last shows edgeImage2, marking
            // the two ends of the row.
            if (i == 0) {
                ladderCell.edgeImage.setVisibility(View.VISIBLE);
            }
            if (i == rowno - 1) {
                ladderCell.edgeImage2.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Moves the selection highlight. The old cell's frame animation is stopped and rewound to
     * frame 0 before the new cell's animation starts, so only one cell animates at a time. Both
     * backgrounds must be AnimationDrawable instances or the casts fail.
     */
    private void selectCell(View viewtoAnimate) {

        // Null only before the first selection, such as the call made from onCreate.
        if (selectedCell != null) {
            AnimationDrawable frameAnimation = (AnimationDrawable) selectedCell.getBackground();
            frameAnimation.stop();
            frameAnimation.selectDrawable(0);
        }
        selectedCell = (LadderCell) viewtoAnimate;
        AnimationDrawable frameAnimation = (AnimationDrawable) selectedCell.getBackground();
        frameAnimation.start();
    }

    /**
     * Names a new empty layout. It stores the name that actionSave will write to and shows it as
     * the toolbar subtitle.
     */
    private void setFileName(String fileName) {
        this.fileName = fileName;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setSubtitle(this.fileName);
    }

    /**
     * Builds the grid from layout text passed in directly from the intent rather than read from a
     * file. fileName still takes the given name, so a later save writes this layout under it. The
     * parsing matches loadLayout step for step.
     */
    private void loadTemplate(String fileName, String loadString) {
        this.fileName = fileName;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setSubtitle(this.fileName);

        System.out.println("------" + loadString);
        String[] tempStringArray;
        String[] tempStringArray1;


        // Text shorter than four characters holds no record, since an empty layout serializes to
        // "{}". In that case eight empty rows are built and nothing is parsed.
        if (loadString.length() < 4) {
            for (int i = 0; i < 8; i++) {
                addRow();
            }
            return;
        } else {
            // Drops the leading "{(" and the trailing ")}", so the remaining records are separated
            // only by ")(".
            loadString = loadString.substring(2, loadString.length() - 2);
            System.out.println("-----------" + loadString);

            // Example: records A and B written as "{(A)(B)}" become "A)(B" after the trim, then
            // the array [A, B].
            tempStringArray = loadString.split("\\)\\(");
            // Records are written in increasing cell index, so the last record carries the highest
            // index in use.
            tempStringArray1 = tempStringArray[tempStringArray.length - 1].split("-", -1);
            int index = Integer.valueOf(tempStringArray1[0]);
            // Rows needed to reach that index, raised to at least four, plus one spare row from
            // the loop below. A highest index of 17 gives 17 / 6 = 2, raised to 4, so 5 rows or 30
            // cells. An index of 31 gives 5, so 6 rows or 36 cells, and index 31 fits.
            int rowAdd = (index / 6);


            if (rowAdd < 4) {
                rowAdd = 4;
            }

            for (int i = 0; i < rowAdd + 1; i++) {
                addRow();
            }
        }


        GridLayout gridLayout = findViewById(R.id.gridLayout);
        for (int i = 0; i < tempStringArray.length; i++) {
            String[] LayoutCell;


            // The -1 limit keeps empty trailing fields, so a record with an empty address or
            // preset still yields seven fields. Addresses and presets must contain no "-", or the
            // fields shift.
            LayoutCell = tempStringArray[i].split("-", -1);
            int mIndex = Integer.valueOf(LayoutCell[0]);
            int mX = Integer.valueOf(LayoutCell[1]);
            String mSymbol = LayoutCell[2];
            System.out.println("------" + mSymbol);

            String mAddress = LayoutCell[3];
            String mValue = LayoutCell[4];
            Boolean mBranch_U = Boolean.valueOf(LayoutCell[5]);
            Boolean mBranch_D = Boolean.valueOf(LayoutCell[6]);
            // Rows were added above to cover the highest index, so this child exists.
            LadderCell resultView = (LadderCell) gridLayout.getChildAt(mIndex);
            ImageView imageView = resultView.findViewById(R.id.imageSymbol);

            // The drawable is found again from its entry name in field 2, not from the numeric id
            // in field 1, and the id found here becomes the new tag.
            int identifier = getResources().getIdentifier(mSymbol, "drawable", getPackageName());
            imageView.setImageResource(identifier);


            // showMenu, showAddressMenu and layoutToString all read this tag to learn the cell's
            // symbol, so it must be set together with the image.
            imageView.setTag(identifier);


            TextView textViewName = resultView.findViewById(R.id.label1);
            TextView textViewPreset = resultView.findViewById(R.id.label2);
            textViewName.setText(mAddress);
            textViewPreset.setText(mValue);

            ImageView imgBrach_U = resultView.findViewById(R.id.imBU);
            ImageView imgBrach_D = resultView.findViewById(R.id.imBD);
            // Branches are only switched on here. The cells come from freshly added rows, so their
            // branch images are still in their default state.
            if (mBranch_U) {
                imgBrach_U.setVisibility(View.VISIBLE);
            }
            if (mBranch_D) {
                imgBrach_D.setVisibility(View.VISIBLE);
            }


        }
    }

    /**
     * Starts a new blank layout with four rows, 24 cells in all.
     */
    private void addInitialRows() {
        addRow();
        addRow();
        addRow();
        addRow();

    }

    /**
     * Applies a symbol or branch choice from the element menu to selectedCell. Coils, wires and
     * deletions clear the address, preset and accumulator labels. Timers and counters clear them
     * too but set the preset to "0". Normally open and normally closed contacts change only the
     * image and tag, so an existing address survives a switch between them.
     */
    private void applyMenuItem(MenuItem item) {

        LadderCell resultView = null;
        GridLayout gridLayout = findViewById(R.id.gridLayout);
        // The cell directly below sits six children further on. It takes the upward half of a
        // branch while the selected cell takes the downward half.
        int index = gridLayout.indexOfChild(selectedCell);
        ImageView imgBrach_D = selectedCell.findViewById(R.id.imBD);

        if (gridLayout.getChildCount() > index) {
            // On the bottom row index + 6 is past the last child, so getChildAt gives null, which
            // the branch cases check before using resultView.
            index = index + 6;
            resultView = (LadderCell) gridLayout.getChildAt(index);
        }
        switch (item.getItemId()) {
            case R.id.itemCoil:
                selectedCell.symbolImage.setImageResource(R.drawable.ic_out_coil);
                selectedCell.symbolImage.setTag(R.drawable.ic_out_coil);
                selectedCell.nameLabel.setText("");
                selectedCell.presetLabel.setText("");
                selectedCell.accumulatorLabel.setText("");
                break;
            case R.id.itemNCoil:
                selectedCell.symbolImage.setImageResource(R.drawable.ic_out_not_coil);
                selectedCell.symbolImage.setTag(R.drawable.ic_out_not_coil);
                selectedCell.nameLabel.setText("");
                selectedCell.presetLabel.setText("");
                selectedCell.accumulatorLabel.setText("");
                break;
            case R.id.itemDelCoil:
                selectedCell.symbolImage.setImageResource(R.drawable.blank);
                selectedCell.symbolImage.setTag(R.drawable.blank);
                selectedCell.nameLabel.setText("");
                selectedCell.presetLabel.setText("");
                selectedCell.accumulatorLabel.setText("");
                break;
            case R.id.itemLatch:
                selectedCell.symbolImage.setImageResource(R.drawable.ic_latch_coil);
                selectedCell.symbolImage.setTag(R.drawable.ic_latch_coil);
                selectedCell.nameLabel.setText("");
                selectedCell.presetLabel.setText("");
                selectedCell.accumulatorLabel.setText("");
                break;
            case R.id.itemUnlatch:
                selectedCell.symbolImage.setImageResource(R.drawable.ic_unlatch_coil);
                selectedCell.symbolImage.setTag(R.drawable.ic_unlatch_coil);
                selectedCell.nameLabel.setText("");
                selectedCell.presetLabel.setText("");
                selectedCell.accumulatorLabel.setText("");
                break;
            case R.id.itemRes:
                selectedCell.symbolImage.setImageResource(R.drawable.ic_res_coil);
                selectedCell.symbolImage.setTag(R.drawable.ic_res_coil);
                selectedCell.nameLabel.setText("");
                selectedCell.presetLabel.setText("");
                selectedCell.accumulatorLabel.setText("");
                break;
            case R.id.itemNO:
                selectedCell.symbolImage.setImageResource(R.drawable.ic_no_contact);
                selectedCell.symbolImage.setTag(R.drawable.ic_no_contact);
                break;
            case R.id.itemNC:
                selectedCell.symbolImage.setImageResource(R.drawable.ic_nc_contact);
                selectedCell.symbolImage.setTag(R.drawable.ic_nc_contact);
                break;
            case R.id.itemLine:
                selectedCell.symbolImage.setImageResource(R.drawable.ic_wire_contact);
                selectedCell.symbolImage.setTag(R.drawable.ic_wire_contact);
                selectedCell.nameLabel.setText("");
                selectedCell.presetLabel.setText("");
                selectedCell.accumulatorLabel.setText("");
                break;
            // Links this cell to the one under it. For example, selecting index 8 shows imBD on
            // cell 8 and imBU on cell 14.
            case R.id.itemBranch:
                imgBrach_D.setVisibility(View.VISIBLE);
                if (resultView != null) {
                    ImageView imgBrach_U = resultView.findViewById(R.id.imBU);

                    imgBrach_U.setVisibility(View.VISIBLE);
                }
                break;
            // Hides both halves of the link, mirroring itemBranch.
            case R.id.itemDelBranch:
                imgBrach_D.setVisibility(View.INVISIBLE);
                if (resultView != null) {
                    ImageView imgBrach_U = resultView.findViewById(R.id.imBU);
                    imgBrach_U.setVisibility(View.INVISIBLE);
                }

                break;

            case R.id.itemDel:
                selectedCell.symbolImage.setImageResource(R.drawable.blank);
                selectedCell.symbolImage.setTag(R.drawable.blank);
                selectedCell.nameLabel.setText("");
                selectedCell.presetLabel.setText("");
                selectedCell.accumulatorLabel.setText("");
                break;
            // The preset of a timer or counter lives in presetLabel, which showValuePopup later
            // edits.
            case R.id.itemTON:
                selectedCell.symbolImage.setImageResource(R.drawable.ic_ton_coil);
                selectedCell.symbolImage.setTag(R.drawable.ic_ton_coil);
                selectedCell.nameLabel.setText("");
                selectedCell.presetLabel.setText("0");
                selectedCell.accumulatorLabel.setText("");
                break;
            case R.id.itemTOF:
                selectedCell.symbolImage.setImageResource(R.drawable.ic_tof_coil);
                selectedCell.symbolImage.setTag(R.drawable.ic_tof_coil);
                selectedCell.nameLabel.setText("");
                selectedCell.presetLabel.setText("0");
                selectedCell.accumulatorLabel.setText("");
                break;
            case R.id.itemCTU:
                selectedCell.symbolImage.setImageResource(R.drawable.ic_ctu_coil);
                selectedCell.symbolImage.setTag(R.drawable.ic_ctu_coil);
                selectedCell.nameLabel.setText("");
                selectedCell.presetLabel.setText("0");
                selectedCell.accumulatorLabel.setText("");
                break;
            case R.id.itemCTD:
                selectedCell.symbolImage.setImageResource(R.drawable.ic_ctd_coil);
                selectedCell.symbolImage.setTag(R.drawable.ic_ctd_coil);
                selectedCell.nameLabel.setText("");
                selectedCell.presetLabel.setText("0");
                selectedCell.accumulatorLabel.setText("");
                break;
        }

    }


    /**
     * Chooses an address list from the symbol in selectedCell's tag. Timers and counters,
     * including the reset coil, go straight to their own lists, while contacts, coils and latches
     * first get a menu of address categories. The tag is unboxed here, so only tagged cells may
     * reach this method; showMenu sends untagged, blank and wire cells to the element menu
     * instead.
     */
    private void showAddressMenu(View view) {
        ImageView imageView = selectedCell.findViewById(R.id.imageSymbol);
        Integer type = (Integer) imageView.getTag();
        int menuType = 0;
        switch (type) {
            case R.drawable.ic_no_contact:
                menuType = R.menu.address_menu;
                break;
            case R.drawable.ic_nc_contact:
                menuType = R.menu.address_menu;
                break;
            case R.drawable.ic_out_coil:
                menuType = R.menu.address_menu_coil;
                break;
            case R.drawable.ic_out_not_coil:
                menuType = R.menu.address_menu_coil;
                break;
            case R.drawable.ic_latch_coil:
                menuType = R.menu.address_menu_latch_coil;
                break;
            case R.drawable.ic_unlatch_coil:
                menuType = R.menu.address_menu_latch_coil;
                break;

            case R.drawable.ic_ton_coil:
                menuType = R.menu.address_menu_timer;
                break;
            case R.drawable.ic_tof_coil:
                menuType = R.menu.address_menu_timer;
                break;
            case R.drawable.ic_ctu_coil:
                menuType = R.menu.address_menu_counter;
                break;
            case R.drawable.ic_ctd_coil:
                menuType = R.menu.address_menu_counter;
                break;
            case R.drawable.ic_res_coil:
                menuType = R.menu.address_menu_counter;
                break;
        }

        if (menuType == R.menu.address_menu_timer) {
            showTimerMenu(view);
            return;
        }
        if (menuType == R.menu.address_menu_counter) {
            showCounterMenu(view);
            return;
        }


        // The chosen category opens its address list anchored to the same view.
        popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(menuType, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                switch (menuItem.getItemId()) {
                    case R.id.itemOutput:
                        showOutputMenu(view);
                        break;
                    case R.id.itemInput:
                        showInputMenu(view);
                        break;
                    case R.id.itemCounter:
                        showCounterMenu(view);
                        break;
                    case R.id.itemMemory:
                        showMemoryMenu(view);
                        break;
                    case R.id.itemTimer:
                        showTimerMenu(view);
                        break;
                }
                return false;
            }
        });
        popupMenu.show();
    }


    /**
     * All address lists share one rule. The first word of the item title is cut to its first
     * letter and joined to the second word, so a title such as "Counter 2" becomes "C2" in label1.
     * Titles must therefore hold at least two space-separated words.
     */
    private void showCounterMenu(View view) {
        popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.counters_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String input = menuItem.getTitle().toString();
                String[] strings = input.split(" ");
                input = strings[0].substring(0, 1) + strings[1];
                TextView textView = selectedCell.findViewById(R.id.label1);
                textView.setText(input);

                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Same title-to-address rule as showCounterMenu, writing an input address into label1.
     */
    private void showInputMenu(View view) {
        popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.inputs_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String input = menuItem.getTitle().toString();
                String[] strings = input.split(" ");
                input = strings[0].substring(0, 1) + strings[1];
                TextView textView = selectedCell.findViewById(R.id.label1);
                textView.setText(input);


                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Same title-to-address rule, applied to the memory list.
     */
    private void showMemoryMenu(View view) {
        popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.memories_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String input = menuItem.getTitle().toString();
                String[] strings = input.split(" ");
                input = strings[0].substring(0, 1) + strings[1];
                TextView textView = selectedCell.findViewById(R.id.label1);
                textView.setText(input);

                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Same title-to-address rule, applied to the output list.
     */
    private void showOutputMenu(View view) {
        popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.outputs_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String input = menuItem.getTitle().toString();
                String[] strings = input.split(" ");
                input = strings[0].substring(0, 1) + strings[1];
                TextView textView = selectedCell.findViewById(R.id.label1);
                textView.setText(input);


                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Same title-to-address rule. This method is also reached directly from showAddressMenu for
     * timer symbols.
     */
    private void showTimerMenu(View view) {
        popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.timers_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String input = menuItem.getTitle().toString();
                String[] strings = input.split(" ");
                input = strings[0].substring(0, 1) + strings[1];
                TextView textView = selectedCell.findViewById(R.id.label1);
                textView.setText(input);

                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Uses the main layout's window token to close the soft keyboard after the value dialog is
     * cancelled.
     */
    public void hideKeyboard() {
        ConstraintLayout constraintLayout = findViewById(R.id.mainLayout);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(constraintLayout.getWindowToken(), 0);
    }

    /**
     * Serializes each cell that holds a non-blank symbol or shows a branch half as a parenthesized
     * record, in grid order, between braces. Empty cells are skipped, so each record's first field
     * keeps its position. As a side effect it recomputes missingAddress, which actionPlay depends
     * on.
     */
    public String layoutToString(GridLayout gridLayout) {
        String layout = "";
        missingAddress = false;
        Log.v("test", "------layout to string symbol_to_adress set to false");

        layout = "{";
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            Log.v("test", "--------------------------------------------------");
            LadderCell view = (LadderCell) gridLayout.getChildAt(i);
            ImageView symbol = view.findViewById(R.id.imageSymbol);

            // && binds tighter than ||, so a cell is written when it has a non-blank tag, or when
            // either branch image is visible even if its symbol is blank.
            if (symbol.getTag() != null && (Integer) symbol.getTag() != R.drawable.blank || view.findViewById(R.id.imBU).getVisibility() == View.VISIBLE || view.findViewById(R.id.imBD).getVisibility() == View.VISIBLE) {
                String mIndex = i + "";
                String mSymbolID = String.valueOf(symbol.getTag());
                String mSymbol = getResources().getResourceEntryName((Integer) symbol.getTag());
                TextView textViewName = view.findViewById(R.id.label1);
                TextView textViewPreset = view.findViewById(R.id.label2);
                Boolean mBranch_U = view.findViewById(R.id.imBU).getVisibility() == View.VISIBLE;
                Boolean mBranch_D = view.findViewById(R.id.imBD).getVisibility() == View.VISIBLE;
                // Field order is index, drawable id, drawable entry name, address, preset, branch
                // up, branch down. For example, cell 5 holding an output coil addressed O1, with
                // no preset and a downward branch, gives "(5-ID-ic_out_coil-O1--false-true)",
                // where ID is the numeric tag and the empty preset leaves two adjacent dashes.
                String currentValue = "(" + mIndex + "-" + mSymbolID + "-" + mSymbol + "-" + textViewName.getText().toString() + "-" + textViewPreset.getText().toString() + "-" + mBranch_U + "-" + mBranch_D + ")";
                Log.v("test", "------" + currentValue);
                Log.v("test", "------label 1 ,at : " + i + ">" + textViewName.getText().toString());
                layout += currentValue;

                // An empty address only counts as missing for real symbols. Wires and blank cells,
                // which appear here only because of a branch, need no address.
                if (textViewName.getText().toString() == "" || textViewName.getText().toString() == " " || textViewName.getText().toString().length() == 0) {
                    if (!mSymbol.equals("ic_wire_contact") && !mSymbol.equals("blank")) {
                        missingAddress = true;
                        System.out.println("----------symbol_no_adress == true ,at : " + i + ">" + textViewName.getText().toString());
                        System.out.println("---------layout to string symbol_to_adress set to true for --" + mSymbol);
                    }
                }
            }
        }


        layout += "}";
        return layout;
    }

    /**
     * Reads the named file and rebuilds the grid with the same parsing as loadTemplate. A missing
     * or unreadable file yields an empty string, and so eight empty rows.
     */
    public void loadLayout(String fileName) {
        String loadString;
        loadString = readFile(fileName);
        this.fileName = fileName;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setSubtitle(this.fileName);

        System.out.println("------" + loadString);
        String[] tempStringArray;
        String[] tempStringArray1;


        // Same guard as in loadTemplate: text too short to hold a record gives eight empty rows.
        if (loadString.length() < 4) {
            for (int i = 0; i < 8; i++) {
                addRow();
            }
            return;
        } else {
            loadString = loadString.substring(2, loadString.length() - 2);
            System.out.println("-----------" + loadString);

            tempStringArray = loadString.split("\\)\\(");
            tempStringArray1 = tempStringArray[tempStringArray.length - 1].split("-", -1);
            int index = Integer.parseInt(tempStringArray1[0]);
            int rowAdd = (index / 6);


            if (rowAdd < 4) {
                rowAdd = 4;
            }

            // Rebuilds at least five rows, one more than the highest used row needs.
            for (int i = 0; i < rowAdd + 1; i++) {
                addRow();
            }
        }


        GridLayout gridLayout = findViewById(R.id.gridLayout);
        for (int i = 0; i < tempStringArray.length; i++) {
            String[] LayoutCell;


            // The -1 limit keeps empty address and preset fields in place.
            LayoutCell = tempStringArray[i].split("-", -1);
            int mIndex = Integer.parseInt(LayoutCell[0]);
            int mX = Integer.parseInt(LayoutCell[1]);
            String mSymbol = LayoutCell[2];
            System.out.println("------" + mSymbol);

            String mAddress = LayoutCell[3];
            String mValue = LayoutCell[4];
            Boolean mBranch_U = Boolean.valueOf(LayoutCell[5]);
            Boolean mBranch_D = Boolean.valueOf(LayoutCell[6]);
            LadderCell resultView = (LadderCell) gridLayout.getChildAt(mIndex);
            ImageView imageView = resultView.findViewById(R.id.imageSymbol);

            // getIdentifier returns 0 when no drawable has that name.
            int identifier = getResources().getIdentifier(mSymbol, "drawable", getPackageName());
            imageView.setImageResource(identifier);


            imageView.setTag(identifier);


            TextView textViewName = resultView.findViewById(R.id.label1);
            TextView textViewPreset = resultView.findViewById(R.id.label2);
            textViewName.setText(mAddress);
            textViewPreset.setText(mValue);

            ImageView imgBrach_U = resultView.findViewById(R.id.imBU);
            ImageView imgBrach_D = resultView.findViewById(R.id.imBD);
            if (mBranch_U) {
                imgBrach_U.setVisibility(View.VISIBLE);
            }
            if (mBranch_D) {
                imgBrach_D.setVisibility(View.VISIBLE);
            }


        }
    }

    /**
     * Returns the file's lines joined with no separator; layoutToString produces no line breaks of
     * its own. On a read error the exception is printed and whatever was read so far, usually
     * nothing, is returned.
     */
    public String readFile(String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        // Layout files live in a "PLC Simulator" folder under the shared Documents directory;
        // writeFile uses the same path.
        File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File dir = new File(sdCard + "/" + "PLC Simulator");


        try {
            BufferedReader br = new BufferedReader(new FileReader(new File(dir, fileName)));
            String line;
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line);
            }
            br.close();

        } catch (FileNotFoundException e) {
            System.out.println("-------file error not found " + e);
        } catch (IOException e) {
            System.out.println("--------IO error not found " + e);
        }
        return stringBuilder.toString();
    }


    /**
     * Saves first, then serializes again to check addresses, so missingAddress reflects this
     * second call on the same grid.
     */
    public void actionPlay(MenuItem item) {
        actionSave(null);

        GridLayout gridLayout = findViewById(R.id.gridLayout);
        String layoutToString = layoutToString(gridLayout);


        System.out.println("---------layout to string symbol_to_adress now is : " + missingAddress);
        // Any placed symbol without an address blocks the simulation and shows a dialog instead.
        if (missingAddress) {

            System.out.println("-------Can't run Simulation,some symbol have no Address ");
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Simulation failed to run ");
            alertDialog.setMessage("some symbol have no address");
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            System.out.println("-------run Simulation,all symbol have  Address ");
            // The serialized layout and the noAds flag travel to the simulation screen as intent
            // extras.
            Intent intent = new Intent(this, Main4Activity.class);
            intent.putExtra("com.melvalin.plcsim3.MESSAGE2", layoutToString);
            intent.putExtra("isNoAds", noAds);
            startActivity(intent);
        }

    }

    /**
     * Serializes the current grid and overwrites fileName with it. The menu item is not read, so
     * actionPlay passes null.
     */
    public void actionSave(MenuItem item) {
        GridLayout gridLayout = findViewById(R.id.gridLayout);
        String layoutToString = layoutToString(gridLayout);
        writeFile(layoutToString, fileName);

    }

    /**
     * Menu hook that adds one row, like the add-row button.
     */
    public void addRowMenu(MenuItem item) {
        addRow();
    }

    /**
     * Shows the symbol picker for the tapped cell with icons. Coil symbols are offered for the
     * last column and contacts for the others, and the chosen item goes to applyMenuItem.
     */
    void showElementMenu(View view) {
        PopupMenu selectSymbolMenu = new PopupMenu(this, view);
        try {
            // Reflection reaches the popup's private mPopup helper and calls
            // setForceShowIcon(true) on it so items show their icons. If any step throws, the
            // stack trace is printed and the menu is still shown.
            Field[] fields = selectSymbolMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(selectSymbolMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        GridLayout gridLayout = findViewById(R.id.gridLayout);
        int index = gridLayout.indexOfChild(view);
        // Column 5, the sixth cell of a row, takes coils. Index 11 gives 11 % 6 = 5 and opens the
        // coil menu, while index 6 gives 0 and opens contacts.
        if ((index % 6) == 5) {
            selectSymbolMenu.getMenuInflater().inflate(R.menu.coil_menu, selectSymbolMenu.getMenu());
        } else {
            selectSymbolMenu.getMenuInflater().inflate(R.menu.contact_menu, selectSymbolMenu.getMenu());
        }

        selectSymbolMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                applyMenuItem(menuItem);
                return true;
            }
        });

        selectSymbolMenu.show();
    }

    /**
     * Writes the text to the named file in the PLC Simulator folder, replacing any earlier
     * content, and reports the result in a toast. The early return on failure skips the success
     * toast.
     */
    public void writeFile(String strToSave, String fileName) {
        File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File dir = new File(sdCard + "/" + "PLC Simulator");
        try {
            FileWriter writer = new FileWriter(new File(dir, fileName));
            writer.write(strToSave);
            writer.close();
        } catch (IOException e) {
            Toast.makeText(this, fileName + " not saved", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, fileName + " Saved", Toast.LENGTH_SHORT).show();
    }


    /**
     * Sets up the toolbar, builds the grid from the intent, selects the first cell, then loads or
     * hides the ad. The MESSAGE extra names an existing file to load; otherwise MESSAGE2 names a
     * new file, built from the optional template text or as four empty rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v("test", "------Main3Activity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        Intent intent = getIntent();
        String message = intent.getStringExtra("com.melvalin.plcsim3.MESSAGE");
        String message2 = intent.getStringExtra("com.melvalin.plcsim3.MESSAGE2");
        if (message != null) {
            loadLayout(message);

        } else {
            if (message2 != null) {
                String template = intent.getStringExtra("template");
                if (template != null) {
                    loadTemplate(message2, template);
                } else {
                    setFileName(message2);
                    addInitialRows();
                }

            }
        }


        final Button aButton = findViewById(R.id.btnAddRow);
        aButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addRow();
            }
        });


        // Selecting cell 0 after the grid is built gives every menu a selectedCell. The local
        // variable only passes that cell to selectCell, which sets the field.
        GridLayout gridLayout = findViewById(R.id.gridLayout);
        LadderCell selectedCell = (LadderCell) gridLayout.getChildAt(0);
        selectCell(selectedCell);
        noAds = intent.getBooleanExtra("isNoAds", false);
        AdView mAdView = findViewById(R.id.adView);
        if (!noAds) {
            AdRequest.Builder adRequest = new AdRequest.Builder();
            adRequest.setRequestAgent("android_studio:ad_template");

            mAdView.loadAd(adRequest.build());
        } else {
            mAdView.setVisibility(View.GONE);

        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main3, menu);
        return true;
    }

    /**
     * Opens the menu for the selected cell. A cell with no symbol, a blank or a wire goes straight
     * to the symbol picker, since it has no address or value to edit. Timers and counters get the
     * full edit menu and other symbols the simple one.
     */
    public void showMenu(View view) {
        ImageView imageView = selectedCell.findViewById(R.id.imageSymbol);
        // The null check must come first because the comparisons below unbox the tag.
        if (imageView.getTag() == null) {
            showElementMenu(view);
            return;
        }
        if ((Integer) imageView.getTag() == R.drawable.blank) {
            showElementMenu(view);
            return;
        }
        if ((Integer) imageView.getTag() == R.drawable.ic_wire_contact) {
            showElementMenu(view);
            return;
        }

        popupMenu = new PopupMenu(this, view);

        if ((Integer) imageView.getTag() == R.drawable.ic_ton_coil || (Integer) imageView.getTag() == R.drawable.ic_tof_coil || (Integer) imageView.getTag() == R.drawable.ic_ctu_coil || (Integer) imageView.getTag() == R.drawable.ic_ctd_coil) {
            popupMenu.getMenuInflater().inflate(R.menu.edit_menu, popupMenu.getMenu());

        } else {

            popupMenu.getMenuInflater().inflate(R.menu.edit_menu_simple, popupMenu.getMenu());
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.itemValue: {
                        showValuePopup(view);
                        break;
                    }
                    case R.id.itemAddress: {
                        showAddressMenu(view);
                        break;
                    }
                    case R.id.itemSymbol: {
                        showElementMenu(view);
                        break;
                    }
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Edits the selected cell's preset in a dialog prefilled with its current preset. OK writes
     * the typed text to label2, and Cancel closes the dialog and hides the keyboard.
     * setCancelable(false) keeps a tap outside from dismissing it.
     */
    public void showValuePopup(final View view) {
        LayoutInflater li = LayoutInflater.from(getApplicationContext());
        View promptsView = li.inflate(R.layout.value_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        final EditText input = promptsView.findViewById(R.id.userInputDialog);
        input.setText(selectedCell.presetLabel.getText().toString());
        alertDialogBuilder.setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        TextView textView = selectedCell.findViewById(R.id.label2);
                        textView.setText(input.getText());
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                hideKeyboard();
                            }
                        });

// create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

// show it
        alertDialog.show();
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
