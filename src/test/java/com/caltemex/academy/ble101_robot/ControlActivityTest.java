/*
 * Drives ControlActivity under Robolectric against the real PSoCBleRobotService and a
 * RobotStandIn, and checks what the screen shows and what reaches the robot. Every test goes
 * through open, which binds a new service, sets up RobotStandIn on ADDRESS and launches the
 * screen. The tests then move the paused main looper's clock with idle, so the screen's timers and
 * posted GATT events run in a set order. Writes are checked from the robot's side through
 * lastWritten, and the link state through the Bluetooth shadows of the remote device.
 */
package com.caltemex.academy.ble101_robot;

import static com.caltemex.academy.ble101_robot.PSoCBleRobotService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the control screen, run as the start joins them: real service, robot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

    private static final String ADDRESS = StartControlActivity.ROBOT_ADDRESS;
    /**
     * One byte each, matching how writeCharacteristic encodes true and false.
     */
    private static final byte[] ON = {1};
    private static final byte[] OFF = {0};
    /**
     * The twelve command controls that ON enables together; the LED switch follows its own rule
     * and is checked on its own.
     */
    private static final int[] MODES = {R.id.stupON, R.id.stdown, R.id.A1, R.id.A2, R.id.A3,
            R.id.A4, R.id.B1, R.id.B2, R.id.B3, R.id.B4, R.id.pump1_switch, R.id.pump2_switch};

    private PSoCBleRobotService service;
    private RobotStandIn robot;
    private ActivityController<ControlActivity> controller;

    /**
     * Every test sets controller, so it is never null here.
     */
    @After
    public void closeScreen() {
        controller.close();
    }

    /**
     * Closing the previous screen first lets a test reopen several times. RobotStandIn always sits
     * on ADDRESS, even when the screen gets another address or none.
     */
    private void open(String address) {
        if (controller != null) {
            controller.close();
        }
        service = StartControlActivity.bindRobotService();
        robot = new RobotStandIn(ADDRESS);
        controller = StartControlActivity.launch(address);
        // idle(0) runs the tasks already posted, such as the connection notice, without moving the
        // clock.
        idle(0);
    }

    /** Opens the screen on the robot, waits out the connection timer and presses ON. */
    private void openEnabled() {
        open(ADDRESS);
        idle(3500);
        click(R.id.btn_ON);
    }

    /**
     * Runs every main looper task that falls due within millis; 0 runs only what is due now.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CompoundButton) view(id)).isChecked();
    }

    /**
     * Checks that the view is enabled first, because performClick calls the listener even on a
     * disabled view that a user could not press.
     */
    private void click(int id) {
        assertTrue("enabled", view(id).isEnabled());
        view(id).performClick();
        idle(0);
    }

    private void assertModes(boolean enabled) {
        for (int id : MODES) {
            assertEquals(enabled, view(id).isEnabled());
        }
    }

    /**
     * Lists the GATTs opened on the robot's device in order; reusing a connection adds none, and
     * each new connectGatt adds one.
     */
    private List<BluetoothGatt> robotGatts() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
    }

    @Test
    public void connectsThenEnablesOnlyTheBlinkingOnButton() {
        open(ADDRESS);
        // Already connected, because the connection notice posted by RobotStandIn ran in open's
        // idle(0).
        assertTrue(shadowOf(robotGatts().get(0)).isConnected());
        assertEquals(" Communication Status: Connecting...", text(R.id.cTimer));
        assertFalse(view(R.id.btn_ON).isEnabled());
        idle(3500);
        assertEquals(" Communication Status: Connected", text(R.id.cTimer));
        assertTrue(((AnimationDrawable) view(R.id.btn_ON).getBackground()).isRunning());
        assertModes(false);
        assertFalse(view(R.id.led_switch).isEnabled());
        // A resume reconnects the connection already held.
        controller.pause().resume();
        idle(0);
        // Still one GATT, because connect took the reuse branch for the same address.
        assertEquals(1, robotGatts().size());
        assertEquals(" Communication Status: Connecting...", text(R.id.cTimer));
    }

    @Test
    public void onEnablesTheModesAndOffWritesLedOff() {
        openEnabled();
        assertArrayEquals(ON, robot.lastWritten(LED_CHARACTERISTIC));
        assertModes(true);
        assertEquals(View.GONE, view(R.id.btn_ON).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.disconnect_button).getVisibility());
        assertEquals(Color.parseColor("#FFD700"), ((TextView) view(R.id.m1)).getCurrentTextColor());
        assertEquals(" Communication Status: Enabled Controls", text(R.id.cTimer));
        // performClick is used here without click's enabled check. OFF writes true to the separate
        // LED_OFF characteristic, not false to LED.
        view(R.id.btn_OFF).performClick();
        assertArrayEquals(ON, robot.lastWritten(LED_OFF_CHARACTERISTIC));
    }

    @Test
    public void timedCommandsDisableTheControlsUntilTheyEnd() {
        openEnabled();
        // Each row holds the button, its characteristic, the milliseconds to wait, and the status
        // text during and after the command.
        Object[][] timed = {
                {R.id.stupON, STUP_CHARACTERISTIC, 3700, "Flask is Tilting...", "Flask has been Tilted"},
                {R.id.stdown, STDOWN_CHARACTERISTIC, 3700, "Flask is Returning to Normal Position...",
                        "Flask has Returned to Normal Position"},
                {R.id.B1, FIB1_CHARACTERISTIC, 10500, "No Media To Exchange...", "Choose another option"}};
        // The rows run in turn on one screen, so each command must enable the modes again or the
        // next click fails its enabled check.
        for (Object[] command : timed) {
            click((Integer) command[0]);
            assertArrayEquals(ON, robot.lastWritten((UUID) command[1]));
            assertEquals(" CellsMX Status: " + command[3], text(R.id.pTimer));
            assertModes(false);
            idle((Integer) command[2]);
            assertEquals(" CellsMX Status: " + command[4], text(R.id.pTimer));
            assertModes(true);
        }
    }

    @Test
    public void modeButtonsWriteTheirCommandAndDisableTheControls() {
        Object[][] modes = {
                {R.id.A1, CGMP_CHARACTERISTIC, "Flask Up for 30 minutes..."},
                {R.id.A2, IPSC2_CHARACTERISTIC, "Media Exchange... (-3mL, +1mL)"},
                {R.id.A3, IPSC3_CHARACTERISTIC, "Media Exchange... (-1mL, +1mL)"},
                {R.id.A4, IPSC4_CHARACTERISTIC, "Media Exchange... (-1mL, +1mL)"},
                {R.id.B2, FIB2_CHARACTERISTIC, "Media Supplement... (+2mL)"},
                {R.id.B3, FIB3_CHARACTERISTIC, "Media Exchange... (-4mL, +3mL)"},
                {R.id.B4, FIB4_CHARACTERISTIC, "Media Exchange... (-3mL, +3mL)"}};
        for (Object[] mode : modes) {
            // Untimed modes leave the controls disabled, so each row reopens the screen.
            openEnabled();
            click((Integer) mode[0]);
            assertArrayEquals(ON, robot.lastWritten((UUID) mode[1]));
            assertEquals(" CellsMX Status: " + mode[2], text(R.id.pTimer));
            assertModes(false);
        }
    }

    @Test
    public void longPressShowsTheStepsInstruction() {
        openEnabled();
        Object[][] tips = {
                {R.id.A1, "Seed cells, the volume of media is 3mL, make gradient with slope for 30 minutes"},
                {R.id.A2, "Remove 3mL of spent media, add 1mL of fresh media"},
                {R.id.A3, " Remove 1mL of spent media, add 1mL of fresh media"},
                {R.id.A4, " Remove 1mL of spent media, add 1mL of fresh media"},
                {R.id.B1, "Add 2 mL of media manually"},
                {R.id.B2, "Supplement 2mL of media into the flask"},
                {R.id.B3, "Discard 4mL of spent media, add 3mL of fresh media"},
                {R.id.B4, "Discard 3mL of spent media, add 3mL of fresh media"}};
        for (Object[] tip : tips) {
            // performLongClick returns true when a listener took the long press. The toast text
            // must match exactly, including the leading space for A3 and A4.
            assertTrue(view((Integer) tip[0]).performLongClick());
            assertEquals(tip[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void robotReportsMoveOnlyTheirOwnSwitch() {
        open(ADDRESS);
        // ON is never pressed here, so the reports arrive while the mode controls are still off.
        idle(3500);
        // The notification arrives only because discovery enabled this CCCD. The broadcast that
        // follows reaches the screen during idle(0).
        robot.report(PUMP1_CHARACTERISTIC, true);
        idle(0);
        assertTrue(checked(R.id.pump1_switch));
        assertFalse(checked(R.id.pump2_switch) || checked(R.id.led_switch));
        // The service's other flags stay false, showing that updateSwitchState changed only
        // PUMP1's.
        assertFalse(service.getLedSwitchState() || service.getPump2SwitchState());
        robot.report(LED_CHARACTERISTIC, true);
        idle(0);
        assertTrue(checked(R.id.led_switch) && checked(R.id.pump1_switch));
        // The stepper motor switch writes its state and enables A1, A2 and the tilt buttons.
        assertArrayEquals(ON, robot.lastWritten(LED_CHARACTERISTIC));
        assertTrue(view(R.id.A1).isEnabled() && view(R.id.A2).isEnabled() && view(R.id.stupON).isEnabled());
        assertFalse(view(R.id.A3).isEnabled());
        assertEquals(" CellsMX Status: Test ON", text(R.id.pTimer));
        assertEquals(" Communication Status: Stepper Motor Activated", text(R.id.cTimer));
        robot.report(LED_CHARACTERISTIC, false);
        idle(0);
        assertFalse(checked(R.id.led_switch));
        assertEquals(" CellsMX Status: Test OFF", text(R.id.pTimer));
    }

    @Test
    public void onePumpRunsAtATime() {
        openEnabled();
        click(R.id.pump1_switch);
        assertArrayEquals(ON, robot.lastWritten(PUMP1_CHARACTERISTIC));
        assertEquals(" CellsMX Status: Dispensing Media...", text(R.id.pTimer));
        click(R.id.pump1_switch);
        assertArrayEquals(OFF, robot.lastWritten(PUMP1_CHARACTERISTIC));
        assertEquals(" CellsMX Status: Stopped Dispense of Media", text(R.id.pTimer));
        click(R.id.pump2_switch);
        assertArrayEquals(ON, robot.lastWritten(PUMP2_CHARACTERISTIC));
        assertEquals(" CellsMX Status: Removing Waste...", text(R.id.pTimer));
        // Turning pump 1 on while pump 2 runs unchecks pump 2 and writes 0 to it.
        click(R.id.pump1_switch);
        assertTrue(checked(R.id.pump1_switch));
        assertFalse(checked(R.id.pump2_switch));
        assertArrayEquals(OFF, robot.lastWritten(PUMP2_CHARACTERISTIC));
    }

    @Test
    public void droppedLinkClosesTheServiceAndOffersExit() {
        openEnabled();
        click(R.id.pump1_switch);
        robot.dropLink();
        idle(0);
        // The shadowed disconnect reaches the screen, and its handling ends in the service's
        // close, which the shadow records.
        assertTrue(shadowOf(robotGatts().get(0)).isClosed());
        assertFalse(checked(R.id.pump1_switch));
        assertEquals(View.GONE, view(R.id.btn_ON).getVisibility());
        assertEquals("Exit", text(R.id.disconnect_button));
        assertModes(false);
        assertEquals(" Communication Status: Disconnected", text(R.id.cTimer));
        // Nothing reaches the robot once the link is gone.
        service.writeFib2Characteristic(true);
        // The write is dropped by writeCharacteristic's guard, so FIB2, never written before,
        // still has no value.
        assertNull(robot.lastWritten(FIB2_CHARACTERISTIC));
        click(R.id.disconnect_button);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void disconnectEndsTheLinkAndTheScreen() {
        openEnabled();
        click(R.id.disconnect_button);
        assertFalse(shadowOf(robotGatts().get(0)).isConnected());
        assertTrue(controller.get().isFinishing());
        // Takes the screen through to destroy so the checks see its receivers unregistered and
        // exactly one service connection unbound.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutAnAddressNothingIsSent() {
        open(null);
        // The launch without BLE_ADDRESS opened no GATT, and connect(null) returns false at its
        // first check.
        assertFalse(service.connect(null));
        assertTrue(robotGatts().isEmpty());
        // null rather than OFF, since the LED characteristic was never written at all.
        assertNull(robot.lastWritten(LED_CHARACTERISTIC));
    }

    @Test
    public void withoutBluetoothTheScreenFinishes() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // open is skipped because the RobotStandIn constructor calls getRemoteDevice on the
        // default adapter, which is absent in this test.
        service = StartControlActivity.bindRobotService();
        controller = StartControlActivity.launch(ADDRESS);
        assertFalse(service.initialize());
        assertTrue(controller.get().isFinishing());
    }
}
