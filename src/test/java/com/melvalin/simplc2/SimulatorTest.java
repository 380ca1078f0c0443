/*
 * Runs the chooser's templates through the editor's Play into the simulator, and checks lamps,
 * states and cell accumulators as the inputs are switched. Time moves only when passTime idles the
 * main looper, and the scan posts a pass every 50 ms, so 100 ms runs two passes. flip clicks a
 * switch, which calls switchInput, and then waits those two passes. One test builds the simulator
 * straight from a hand-written layout string instead.
 */
package com.melvalin.simplc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The simulator and the scan rules of LadderCell, run on the chooser's templates through editor and Play. */
@RunWith(RobolectricTestRunner.class)
public class SimulatorTest {
    private Main4Activity simulator;

    private void simulateTemplate(int row) {
        Main5Activity chooser = ChooserTest.chooser(false);
        Main3Activity editor = ChooserTest.okToEditor(chooser, ChooserTest.tapRow(chooser, row));
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.itemPlay, 0);
        // The simulator is built from the intent Play started, so it parses the layout the editor
        // produced.
        simulator = Robolectric.buildActivity(Main4Activity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
    }

    private void passTime(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Flips an input switch as the user does, then lets two passes run. */
    private void flip(String input) {
        // The switch is found by its id name, I1 to I4, which is also the address switchInput
        // writes.
        simulator.findViewById(simulator.getResources().getIdentifier(input, "id", simulator.getPackageName())).performClick();
        passTime(100);
    }

    private void pulse(String input, int times) {
        for (int i = 0; i < times; i++) {
            flip(input);
            // Two flips turn the input on and then off: one rising edge in 200 ms.
            flip(input);
        }
    }

    private boolean lit(String lamp) {
        ImageView view = simulator.findViewById(simulator.getResources().getIdentifier(lamp, "id", simulator.getPackageName()));
        // A lamp counts as lit when its image was created from ic_lamp_on.
        return shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.ic_lamp_on;
    }

    @Test
    public void startStopSealsInUntilStop() {
        simulateTemplate(1);
        passTime(100);
        assertFalse(lit("O1"));
        // I1 on seals O1 in; O1 stays lit after I1 goes off, until I2 breaks it.
        flip("I1");
        assertTrue(lit("O1"));
        assertEquals(View.VISIBLE, simulator.cells.get(0).stateImage.getVisibility());
        flip("I1");
        assertTrue(lit("O1"));
        flip("I2");
        assertFalse(lit("O1"));
        flip("I2");
        assertFalse(lit("O1"));
    }

    @Test
    public void latchHoldsUntilUnlatch() {
        simulateTemplate(2);
        pulse("I1", 1);
        assertTrue(simulator.states.get("M1"));
        assertTrue(lit("O1"));
        flip("I2");
        assertFalse(simulator.states.get("M1"));
        assertFalse(lit("O1"));
    }

    @Test
    public void upCounterLightsOnFifthRisingEdgeAndResets() {
        simulateTemplate(3);
        flip("I1");
        // Holding I1 for 1 s, 20 passes, still counts once, since counting goes by rising edge.
        // Here there is one edge, then three more, and the fifth lights O1.
        passTime(1000);
        flip("I1");
        pulse("I1", 3);
        assertFalse(lit("O1"));
        pulse("I1", 1);
        assertTrue(lit("O1"));
        assertEquals("5", simulator.cells.get(5).accumulatorLabel.getText().toString());
        flip("I2");
        assertFalse(lit("O1"));
        assertEquals(0, simulator.cells.get(5).accumulator);
    }

    @Test
    public void downCounterLightsAfterFiveEdgesFromItsPresetAndReloads() {
        simulateTemplate(4);
        pulse("I1", 4);
        assertFalse(lit("O1"));
        pulse("I1", 1);
        assertTrue(lit("O1"));
        flip("I2");
        assertFalse(lit("O1"));
        // Resetting the down counter loads its preset, 5, back into the accumulator.
        assertEquals(5, simulator.cells.get(5).accumulator);
    }

    @Test
    public void timersSwitchFiveSecondsAfterTheirEdge() {
        simulateTemplate(5);
        passTime(100);
        // O2 is lit from the first passes, before any input is set.
        assertTrue(lit("O2"));
        flip("I1");
        // flip already waited 100 ms, so 4800 ms more is 4.9 s after the edge and 300 ms more is
        // 5.2 s, either side of the 5 s preset.
        passTime(4800);
        assertFalse(lit("O1"));
        passTime(300);
        assertTrue(lit("O1"));
        flip("I1");
        assertFalse(lit("O1"));

        flip("I2");
        flip("I2");
        // The I2 edge here is its fall: 100 + 4800 ms after it O2 is still lit, and 300 ms more
        // turns it off.
        passTime(4800);
        assertTrue(lit("O2"));
        passTime(300);
        assertFalse(lit("O2"));
    }

    @Test
    public void contactsBranchesAndAMemoryCoilWithoutLamp() {
        // O1 = I1 or not I2, through an up branch; M1 = I1 has no lamp; O2 = M1.
        String layout = "{(0-2131230848-ic_no_contact-I1--false-false)(1-2131230869-ic_wire_contact---false-false)"
                + "(2-2131230869-ic_wire_contact---false-false)(3-2131230869-ic_wire_contact---false-false)"
                + "(4-2131230869-ic_wire_contact---false-false)(5-2131230851-ic_out_coil-M1--false-false)"
                + "(6-2131230847-ic_nc_contact-I2--true-false)(7-2131230869-ic_wire_contact---false-false)"
                + "(8-2131230869-ic_wire_contact---false-false)(9-2131230869-ic_wire_contact---false-false)"
                + "(10-2131230869-ic_wire_contact---false-false)(11-2131230851-ic_out_coil-O1--false-false)"
                + "(12-2131230848-ic_no_contact-M1--false-false)(13-2131230869-ic_wire_contact---false-false)"
                + "(14-2131230869-ic_wire_contact---false-false)(15-2131230869-ic_wire_contact---false-false)"
                + "(16-2131230869-ic_wire_contact---false-false)(17-2131230851-ic_out_coil-O2--false-false)}";
        // The 18 records end at index 17, so the grid is exactly three rows; with no isNoAds
        // extra, the ad-loading branch runs.
        simulator = Robolectric.buildActivity(Main4Activity.class,
                new Intent().putExtra("com.melvalin.plcsim3.MESSAGE2", layout)).setup().get();
        passTime(100);
        assertTrue(lit("O1"));
        flip("I2");
        assertFalse(lit("O1"));
        flip("I1");
        assertTrue(lit("O1"));
        assertTrue(simulator.states.get("M1"));
        assertTrue(lit("O2"));
    }
}
