/*
 * Models one cell of a six-column ladder-logic grid hosted by Main4Activity, holding its symbol,
 * name, preset and accumulator views plus its evaluation state. Each element type is identified by
 * the drawable resource id stored as the tag of symbolImage, and every switch dispatches on that
 * tag. evaluate() takes power from the left rail in column 0, or from the cell to the left through
 * getInput(), then applies the element's logic. That logic reads and writes named bits in the
 * activity's shared states map and updates the lamp and state overlays. initializeCell() must run
 * first, because evaluate() does nothing while mode is 0.
 */
package com.melvalin.simplc2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

// LadderCell包含了组件属性和所有组建属性，是组成完整梯知识的基本单位。
public class LadderCell extends RelativeLayout {

    /**
     * Its tag must always hold the Integer drawable id of the current symbol, because
     * updateStateImage(), initializeCell(), evaluate() and resetCounterByName() cast the tag to
     * Integer.
     */
    public ImageView symbolImage;
    public ImageView lampImage;
    public ImageView stateImage;

    public ImageView branchDownImage;
    public ImageView branchUpImage;

    public TextView nameLabel;
    public TextView presetLabel;
    public TextView accumulatorLabel;
    /**
     * Holds ticks for the timer symbols (preset × 20), a count for the up counter, and the
     * remaining count for the down counter.
     */
    public int accumulator;
    public Boolean leftInput = false;
    /**
     * Holds leftInput from the previous evaluate() call, so the timers and counters can detect
     * rising and falling edges.
     */
    public Boolean lastInput = false;
    public Boolean output = false;
    /**
     * While 0, evaluate() returns at once; initializeCell() sets it to 1.
     */
    public int mode = 0;
    LayoutInflater inflater;
    public ImageView edgeImage,edgeImage2;
    /**
     * Set by the timer symbols on the edge that starts a countdown; the timer decrements
     * accumulator only while it is true.
     */
    boolean timing = false;

    public LadderCell(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        initView();
    }


    /**
     * Hides the red overlay first, so it stays visible only when the case for the current symbol
     * shows it again. Contacts show it when they would pass, by reading the shared named state;
     * coils and blocks show it from this cell's own output.
     */
    private void updateStateImage() {
        stateImage.setVisibility(INVISIBLE);

        switch ((Integer) symbolImage.getTag()) {
            case R.drawable.ic_nc_contact:
                if (!getState()) {
                    stateImage.setImageResource(R.drawable.ic_red1);
                    stateImage.setVisibility(VISIBLE);
                }
                break;
            case R.drawable.ic_no_contact:
                if (getState()) {
                    stateImage.setImageResource(R.drawable.ic_red1);
                    stateImage.setVisibility(VISIBLE);
                }
                break;
            case R.drawable.ic_out_coil:
                if (output) {
                    stateImage.setImageResource(R.drawable.ic_red3);
                    stateImage.setVisibility(VISIBLE);
                }
                break;
            case R.drawable.ic_res_coil:
                if (output) {
                    stateImage.setImageResource(R.drawable.ic_red2);
                    stateImage.setVisibility(VISIBLE);
                }
                break;
            case R.drawable.ic_latch_coil:
                // Latch and unlatch coils show the overlay whenever they are powered, whatever
                // their output holds.
                if (leftInput) {
                    stateImage.setImageResource(R.drawable.ic_red3);
                    stateImage.setVisibility(VISIBLE);
                }
                break;
            case R.drawable.ic_unlatch_coil:
                if (leftInput) {
                    stateImage.setImageResource(R.drawable.ic_red3);
                    stateImage.setVisibility(VISIBLE);
                }
                break;
            case R.drawable.ic_ton_coil:
                if (output) {
                    stateImage.setImageResource(R.drawable.ic_red2);
                    stateImage.setVisibility(VISIBLE);
                }
                break;
            case R.drawable.ic_tof_coil:
                if (output) {
                    stateImage.setImageResource(R.drawable.ic_red2);
                    stateImage.setVisibility(VISIBLE);
                }
                break;
            case R.drawable.ic_ctu_coil:
                if (output) {
                    stateImage.setImageResource(R.drawable.ic_red2);
                    stateImage.setVisibility(VISIBLE);
                }
                break;

            case R.drawable.ic_ctd_coil:
                if (output) {
                    stateImage.setImageResource(R.drawable.ic_red2);
                    stateImage.setVisibility(VISIBLE);
                }
                break;
            case R.drawable.ic_out_not_coil:
                if (output) {
                    stateImage.setImageResource(R.drawable.ic_red3);
                    stateImage.setVisibility(VISIBLE);
                }
                break;
            default:
                break;
        }

    }

    // 左输入
    private void getInput() {
        // Cleared first because the loops below only OR into it.
        leftInput = false;
        Main4Activity mainA = (Main4Activity) getContext();
        GridLayout gridLayout = mainA.findViewById(R.id.gridLayout);

        int index = gridLayout.indexOfChild(this);

        // walk down the column to the left while branches connect, then up
        for (int i = 0; i < 100; i++) {
            // Subtracting 1 gives the neighbour in the column to the left, and each ±6 step moves
            // one row in a six-column grid. For example, index 13 checks 12, then 18 and 24 going
            // down, then 6 and 0 going up.
            LadderCell cell = (LadderCell) gridLayout.getChildAt(index - 1 + i * 6);
            if (cell != null) {
                leftInput = leftInput || cell.output;
                if (leftInput || cell.branchDownImage.getVisibility() != VISIBLE)
                    break;
            } else {
                break;
            }
        }
        for (int i = 0; i < 100; i++) {
            LadderCell cell = (LadderCell) gridLayout.getChildAt(index - 1 - i * 6);
            if (cell != null) {
                leftInput = leftInput || cell.output;
                if (leftInput || cell.branchUpImage.getVisibility() != VISIBLE)
                    break;
            } else {
                break;
            }
        }

    }

    /**
     * Uses the name label text as the key into the activity's shared states map, so every cell
     * with the same name sees the same bit.
     */
    private Boolean getState() {
        TextView label = findViewById(R.id.label1);
        Main4Activity mainA = (Main4Activity) getContext();
        return mainA.states.get(label.getText().toString());
    }

    private void setState(Boolean t) {
        TextView label = findViewById(R.id.label1);
        Main4Activity mainA = (Main4Activity) getContext();
        mainA.states.put(label.getText().toString(), t);
    }

    /**
     * Inflates the cell layout into this view and caches its child views; the other methods use
     * these fields directly.
     */
    public void initView() {
        inflater.inflate(R.layout.cell, this, true);

        final float scale = getResources().getDisplayMetrics().density;
        int dp = 50;
        // Converts 50 dp to pixels and rounds to the nearest pixel: at density 2.0, 50 × 2 + 0.5 =
        // 100.5, which gives 100 px.
        int pixels = (int) (dp * scale + 0.5f);
        this.setLayoutParams(new ViewGroup.LayoutParams(pixels, pixels));

        setBackgroundResource(R.drawable.animation_list);

        symbolImage = findViewById(R.id.imageSymbol);
        symbolImage.setImageResource(R.drawable.blank);
        // The tag starts as the blank id, so switches on the tag fall to their default case until
        // a symbol is set.
        symbolImage.setTag(R.drawable.blank);


        lampImage = findViewById(R.id.imageView2);
        stateImage = findViewById(R.id.imState);

        branchDownImage = findViewById(R.id.imBD);
        branchUpImage = findViewById(R.id.imBU);

        nameLabel = findViewById(R.id.label1);
        presetLabel = findViewById(R.id.label2);
        accumulatorLabel = findViewById(R.id.label3);

        edgeImage = findViewById(R.id.imEdge);

        edgeImage2 = findViewById(R.id.imEdge2);
    }

    /**
     * Scans every cell in the activity's list. A cell whose name matches is reset: an up counter
     * to 0, a down counter back to its preset. Cells with other symbols are left unchanged.
     */
    public void resetCounterByName(String name) {
        Main4Activity mainA = (Main4Activity) getContext();
        LadderCell cell;
        for (int i = 0; i < mainA.cells.size(); i++) {
            cell = mainA.cells.get(i);
            if (cell.nameLabel.getText().toString().equals(name)) {
                if ((Integer) cell.symbolImage.getTag() == R.drawable.ic_ctu_coil) {
                    cell.accumulator = 0;
                    cell.accumulatorLabel.setText(String.valueOf(accumulator));
                } else if ((Integer) cell.symbolImage.getTag() == R.drawable.ic_ctd_coil) {
                    cell.accumulator = Integer.valueOf(cell.presetLabel.getText().toString());
                }
            }
        }
    }



    public void initializeCell() {
        mode = 1;
        // A cell set up again starts as a new one: no old edge, timing or count carries over.
        accumulator = 0;
        timing = false;
        output = leftInput = lastInput = false;

        switch ((Integer) symbolImage.getTag()) {
            case R.drawable.ic_ton_coil:
                output = false;
                break;
            case R.drawable.ic_tof_coil:
                // An off-delay timer starts with its output on; it only turns off after its
                // countdown runs out.
                output = true;
                break;
            case R.drawable.ic_ctd_coil:
                // A down counter starts full at its preset and counts toward zero; the preset
                // label must hold an integer, or Integer.valueOf throws.
                accumulator = Integer.valueOf(presetLabel.getText().toString());
                break;
            case R.drawable.ic_ctu_coil:
                accumulator = 0;
                break;
        }

    }

    /**
     * Runs one scan step for this cell. The cell's column is its grid index mod 6, and the direct
     * left neighbour must already hold its output for this scan.
     */
    public void evaluate() {
        if (mode == 0) {
            return;
        }

        Main4Activity mainA = (Main4Activity) getContext();
        GridLayout gridLayout = mainA.findViewById(R.id.gridLayout);
        int column = gridLayout.indexOfChild(this);
        column = column % 6;

        // Column 0 touches the left power rail, so it is always powered.
        if (column == 0)
            leftInput = true;
        else
            getInput();

        Boolean newOutput;

        ImageView currentLampImageView;

        // The shared bit is read once, before any setState() call in this step.
        Boolean state = getState();

        switch ((Integer) symbolImage.getTag()) {
            case R.drawable.ic_wire_contact:
                output = leftInput;

                break;

            case R.drawable.ic_no_contact:
                output = leftInput && state;

                break;

            case R.drawable.ic_nc_contact:
                output = leftInput && !state;
                break;

            case R.drawable.ic_out_coil:
                setState(leftInput);
                output = leftInput;

                // Names starting with "M" have no lamp view. They refresh the overlay and return
                // early, so lastInput and the lamp visibility below are not updated on this call.
                if (nameLabel.getText().toString().substring(0, 1).equals("M")) {
                    updateStateImage();
                    return;
                }

                // Finds an activity view whose id name equals the coil's name; a name with no
                // matching id gives no view.
                currentLampImageView = mainA.findViewById(getResources().getIdentifier(nameLabel.getText().toString(), "id", mainA.getPackageName()));

                if (output)
                    currentLampImageView.setImageResource(R.drawable.ic_lamp_on);
                else
                    currentLampImageView.setImageResource(R.drawable.ic_lamp_off);

                break;

            case R.drawable.ic_out_not_coil:
                Boolean notInput = !leftInput;

                setState(notInput);
                output = notInput;

                if (nameLabel.getText().toString().substring(0, 1).equals("M")) {
                    updateStateImage();
                    return;
                }

                currentLampImageView = mainA.findViewById(getResources().getIdentifier(nameLabel.getText().toString(), "id", mainA.getPackageName()));

                if (output)
                    currentLampImageView.setImageResource(R.drawable.ic_lamp_on);
                else
                    currentLampImageView.setImageResource(R.drawable.ic_lamp_off);

                break;

            case R.drawable.ic_res_coil:
                output = leftInput;

                if (output)
                    resetCounterByName(nameLabel.getText().toString());
                break;

            case R.drawable.ic_latch_coil:
                // With no power, neither the bit nor output changes, so the last value is held.
                if (leftInput) {
                    setState(true);
                    output = true;
                }

                break;

            case R.drawable.ic_unlatch_coil:
                if (leftInput) {
                    setState(false);
                    output = false;
                }

                break;

            case R.drawable.ic_ton_coil:
                if (!lastInput && leftInput) {
                    // Example with preset 3: the rising edge loads 60. Each later call with power
                    // held subtracts 1, so on the 61st such call the value reaches -1 and the
                    // output turns on. The label shows value / 20 with integer division, so -1
                    // displays as 0.
                    accumulator = Integer.valueOf(presetLabel.getText().toString()) * 20;
                    timing = true;
                }
                if (lastInput && !leftInput) {
                    accumulator = Integer.valueOf(presetLabel.getText().toString()) * 20;
                    timing = false;
                }
                if (timing && lastInput && leftInput)
                    accumulator--;

                if (accumulator < 0) // Condition To Trigger
                    newOutput = true;
                else
                    newOutput = false;

                setState(newOutput);
                output = newOutput;
                accumulatorLabel.setVisibility(VISIBLE);
                accumulatorLabel.setText(String.valueOf(accumulator / 20));
                break;


            case R.drawable.ic_tof_coil:
                if (!lastInput && leftInput) {
                    accumulator = Integer.valueOf(presetLabel.getText().toString()) * 20;
                    timing = false;
                }
                if (lastInput && !leftInput) {
                    accumulator = Integer.valueOf(presetLabel.getText().toString()) * 20;
                    timing = true;
                }
                // Counts down only while the input stays off after a falling edge; power again
                // reloads the preset and stops timing, which keeps the output on.
                if (timing && !lastInput && !leftInput)
                    accumulator--;

                if (accumulator < 0) // Condition To Trigger
                    newOutput = false;
                else
                    newOutput = true;

                setState(newOutput);
                output = newOutput;
                accumulatorLabel.setVisibility(VISIBLE);
                accumulatorLabel.setText(String.valueOf(accumulator / 20));
                break;


            case R.drawable.ic_ctu_coil:
                // Counts only rising edges, so power held across calls adds one. With preset 3,
                // the third edge makes the value 3 and the output turns on.
                if (!lastInput && leftInput) {
                    accumulator++;
                }
                accumulatorLabel.setVisibility(VISIBLE);
                accumulatorLabel.setText(String.valueOf(accumulator));

                if (accumulator >= Integer.valueOf(presetLabel.getText().toString())) {
                    newOutput = true;
                } else {
                    newOutput = false;
                }

                setState(newOutput);
                output = newOutput;
                break;

            case R.drawable.ic_ctd_coil:
                if (!lastInput && leftInput) {
                    accumulator--;
                }
                accumulatorLabel.setVisibility(VISIBLE);
                accumulatorLabel.setText(String.valueOf(accumulator));

                // The output turns on once rising edges have brought the count down to zero or
                // below.
                if (accumulator <= 0) {
                    newOutput = true;
                } else {
                    newOutput = false;
                }

                setState(newOutput);
                output = newOutput;
                break;

            default:
                break;
        }


        // Saved after the switch, so every edge test above compares against the previous call.
        lastInput = leftInput;

        if (output)
            lampImage.setVisibility(VISIBLE);
        else
            lampImage.setVisibility(INVISIBLE);

        // The rightmost column never shows the lamp, even when its output is on.
        if (column == 5)
            lampImage.setVisibility(INVISIBLE);

        updateStateImage();
    }
}
