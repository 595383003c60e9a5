/*
 * Screen that controls a Bluetooth LE device through the bound PSoCBleRobotService: it reads the
 * device address from the launching intent, binds the service, and connects once the binding
 * completes. Button and switch handlers write characteristics through the service and update
 * status text. Broadcasts from the service drive the enabled state of the controls and mirror the
 * device's switch states. The views and the service reference sit in static fields shared by the
 * receiver, the listeners and the helper methods. Binding happens in onCreate and unbinding in
 * onDestroy; the receiver is registered in onResume and unregistered in onPause.
 */
package com.caltemex.academy.ble101_robot;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The user first waits for the connected broadcast, then presses btn_ON, which unlocks the mode
 * buttons; each mode button then locks them again while the device works.
 */
public class ControlActivity extends AppCompatActivity {

    private static final String TAG = ControlActivity.class.getSimpleName();
    /**
     * These view fields are static, so the anonymous receiver and listeners reach the same
     * widgets, and every onCreate reassigns them from the new layout.
     */
    private static Switch led_switch;
    private static Switch pump1_switch ;
    private static Switch pump2_switch;
    private static Button btn_ON;
    private static Button btn_OFF;
    private static Button stup_ON;
    private static Button stdown;
    private static Button A1;
    private static Button A2;
    private static Button A3;
    private static Button A4;
    private static Button B1;
    private static Button B2;
    private static Button B3;
    private static Button B4;
    private static Button tips;
    private static LinearLayout blueback;
    private static LinearLayout greenback;
    private static Button disconnect_button;
    private static String mDeviceName;
    private static String mDeviceAddress;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onDestroy; it is null
     * until the asynchronous bind completes.
     */
    private static PSoCBleRobotService mPSoCBleRobotService;
    TextView cTimer;
    TextView pTimer;
    TextView iTimer;
    TextView m1;
    TextView m2;
    TextView manual;
    TextView prog;
    /**
     * These prefixes are joined with a state word for cTimer (Status1) and pTimer (Status2), e.g.
     * " Communication Status: Connected".
     */
    String Status1 = " Communication Status: ";
    String Status2 = " CellsMX Status: ";
    String Status3 = "cGMP Status: ";

    int num1 = 1;
    int minutes;
    int seconds;

    /* To manage the service lifecycle */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            // The binder is cast to the service's LocalBinder, which only works because the
            // service runs in this process.
            mPSoCBleRobotService =
                    ((PSoCBleRobotService.LocalBinder) service).getService();
            if (!mPSoCBleRobotService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }

            /* Automatically connects to the device */
            mPSoCBleRobotService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called only when the service's process goes away unexpectedly; onResume checks for
            // null before reconnecting.
            mPSoCBleRobotService = null;
        }
    };

    /* Handles various events fired by the Service.
     * ACTION_GATT_CONNECTED: connected to a GATT server.
     * ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
     * ACTION_DATA_AVAILABLE: received data from the device.  This can be a
     * result of read or notification operations. */
    private final BroadcastReceiver mRobotUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The case labels must match the action strings added in makeRobotUpdateIntentFilter,
            // or the broadcast is filtered out before it arrives here.
            switch(action) {
                case "com.caltemex.academy.ble101_robot.ACTION_GATT_CONNECTED":
                    // On connect, everything except btn_ON and the disconnect button is locked, so
                    // the user has to go through btn_ON to unlock the modes.
                    led_switch.setEnabled(false);
                    led_switch.setChecked(false);
                    pump1_switch.setEnabled(false);
                    pump2_switch.setEnabled(false);
                    btn_OFF.setEnabled(false);
                    stup_ON.setEnabled(false);
                    stdown.setEnabled(false);
                    A1.setEnabled(false);
                    A2.setEnabled(false);
                    A3.setEnabled(false);
                    A4.setEnabled(false);
                    B1.setEnabled(false);
                    B2.setEnabled(false);
                    B3.setEnabled(false);
                    B4.setEnabled(false);
                    // With 3500 ms and a 1000 ms interval, onTick runs about four times (near 3.5,
                    // 2.5, 1.5 and 0.5 s remaining) showing "Connecting...", then onFinish enables
                    // btn_ON and starts its blink.
                    new CountDownTimer(3500 , 1000) {

                        public void onTick(long millisUntilFinished) {
                            cTimer.setText(Status1 + "Connecting...");
                        }

                        public void onFinish() {
                            cTimer.setText(Status1 + "Connected");
                            btn_ON.setEnabled(true);
                            manageBlinkEffect();
                        }
                    }.start();
                    break;
                case "com.caltemex.academy.ble101_robot.ACTION_GATT_DISCONNECTED":
                    // The service's close() runs first; then the UI shows btn_ON hidden and the
                    // disconnect button relabelled "Exit", so leaving the screen is the only
                    // action left.
                    mPSoCBleRobotService.close();
                    // setChecked fires the switch listeners when the state changes, and the
                    // led_switch listener re-enables A1, A2, stup_ON and stdown; Disable_Modes
                    // runs afterwards, so those controls end up disabled.
                    led_switch.setChecked(false);
                    led_switch.setEnabled(false);
                    pump1_switch.setChecked(false);
                    pump2_switch.setChecked(false);
                    btn_ON.setEnabled(false);
                    btn_ON.setVisibility(View.GONE);
                    disconnect_button.setVisibility(View.VISIBLE);
                    disconnect_button.setText("Exit");
                    Disable_Modes();
                    cTimer.setText(Status1 + "Disconnected");
                    break;
                case "com.caltemex.academy.ble101_robot.ACTION_DATA_AVAILABLE":
                    // Copies the service's cached switch states onto the switches. A change fires
                    // the matching listener, which writes the state back and updates pTimer; it
                    // also fires when an unchanged value is set.
                    if (mPSoCBleRobotService.getPump1SwitchState()) {
                        pump1_switch.setChecked(true);
                    } else {
                        pump1_switch.setChecked(false);
                    }
                    if (mPSoCBleRobotService.getPump2SwitchState()) {
                        pump2_switch.setChecked(true);
                    } else {
                        pump2_switch.setChecked(false);
                    }
                    if (mPSoCBleRobotService.getLedSwitchState()) {
                        led_switch.setChecked(true);
                    } else {
                        led_switch.setChecked(false);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);

        led_switch = findViewById(R.id.led_switch);
        pump1_switch = findViewById(R.id.pump1_switch);
        pump2_switch  = findViewById(R.id.pump2_switch);
        btn_ON = findViewById(R.id.btn_ON);
        btn_OFF = findViewById(R.id.btn_OFF);
        stup_ON = findViewById(R.id.stupON);
        stdown = findViewById(R.id.stdown);
        tips = findViewById(R.id.tips);
        A1 = findViewById(R.id.A1);
        A2 = findViewById(R.id.A2);
        A3 = findViewById(R.id.A3);
        A4 = findViewById(R.id.A4);
        B1 = findViewById(R.id.B1);
        B2 = findViewById(R.id.B2);
        B3 = findViewById(R.id.B3);
        B4 = findViewById(R.id.B4);
        blueback = findViewById(R.id.blueback);
        greenback = findViewById(R.id.greenback);
        disconnect_button = findViewById(R.id.disconnect_button);
        cTimer = findViewById(R.id.cTimer);
        pTimer = findViewById(R.id.pTimer);
        manual = findViewById(R.id.manualmode);
        prog = findViewById(R.id.progmode);
        m1 = findViewById(R.id.m1);
        m2 = findViewById(R.id.m2);
        iTimer = findViewById(R.id.iTimer);



        // Both fields are read from the same "BLE_ADDRESS" extra, and only mDeviceAddress is used
        // for connecting.
        final Intent intent = getIntent();
        mDeviceAddress = intent.getStringExtra("BLE_ADDRESS");
        mDeviceName = intent.getStringExtra("BLE_ADDRESS");

        /* Bind the service to start communication with the device */
        Log.i(TAG, "Binding Service");
        Intent RobotServiceIntent = new Intent(this, PSoCBleRobotService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later
        // through mServiceConnection, not during this call.
        bindService(RobotServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        btn_ON.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Writes true through the LED characteristic, then unlocks all modes and swaps
                // btn_ON for the disconnect button. The colours are ARGB, so "#50008000" is green
                // at alpha 0x50 (80/255, about 31%) and "#400000FF" is blue at 0x40 (about 25%).
                mPSoCBleRobotService.writeLedCharacteristic(true);
                Enable_Modes();
                btn_ON.setVisibility(View.GONE);
                disconnect_button.setVisibility(View.VISIBLE);
                manual.setTextColor(Color.parseColor("#FFD700"));
                prog.setTextColor(Color.parseColor("#FFD700"));
                m1.setTextColor(Color.parseColor("#FFD700"));
                m2.setTextColor(Color.parseColor("#FFD700"));
                greenback.setBackgroundColor(Color.parseColor("#50008000"));
                blueback.setBackgroundColor(Color.parseColor("#400000FF"));
                cTimer.setText(Status1 + "Enabled Controls");
            }
        });

        btn_OFF.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View b) {
                // Only writes to the device; this handler changes no UI state.
                mPSoCBleRobotService.writeLedOffCharacteristic(true);
            }
        });


        stup_ON.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mPSoCBleRobotService.writeStupCharacteristic(true);
                // Disable_Modes runs on every tick, about four times in 3700 ms, so the controls
                // stay locked until onFinish. Its unchecking of the pump switches also sends false
                // for any pump that was on.
                new CountDownTimer(3700, 1000) {

                    public void onTick(long millisUntilFinished) {
                        pTimer.setText(Status2 + "Flask is Tilting...");
                        Disable_Modes();
                    }

                    public void onFinish() {
                        pTimer.setText(Status2 + "Flask has been Tilted");
                        Enable_Modes();

                    }
                }.start();

            }
        });

        stdown.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mPSoCBleRobotService.writeStdownCharacteristic(true);
                // The same lock-and-release timing as stup_ON, using the stdown characteristic and
                // the return-to-position messages.
                new CountDownTimer(3700, 1000) {

                    public void onTick(long millisUntilFinished) {
                        pTimer.setText(Status2 + "Flask is Returning to Normal Position...");
                        Disable_Modes();
                    }

                    public void onFinish() {
                        pTimer.setText(Status2 + "Flask has Returned to Normal Position");
                        Enable_Modes();
                    }
                }.start();
            }

        });

        A2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Unlike the tilt and B1 handlers, this one starts no timer. After Disable_Modes,
                // the controls come back only through the led_switch listener or through another
                // Enable_Modes caller; no broadcast in this file enables them.
                mPSoCBleRobotService.writeiPSC2Characteristic(true);
                pTimer.setText(Status2 + "Media Exchange... (-3mL, +1mL)");
                Disable_Modes();
            }

        });

        A3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mPSoCBleRobotService.writeiPSC3Characteristic(true);
                pTimer.setText(Status2 + "Media Exchange... (-1mL, +1mL)");
                Disable_Modes();
            }

        });

        A4.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mPSoCBleRobotService.writeiPSC4Characteristic(true);
                pTimer.setText(Status2 + "Media Exchange... (-1mL, +1mL)");
                Disable_Modes();
            }

        });

        B1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mPSoCBleRobotService.writeFib1Characteristic(true);
                // At 10500 ms this lock lasts about ten and a half seconds, the longest of the
                // timed actions. The text is reset on each of its roughly eleven ticks.
                new CountDownTimer(10500, 1000) {

                    public void onTick(long millisUntilFinished) {
                        pTimer.setText(Status2 + "No Media To Exchange...");
                        Disable_Modes();
                    }

                    public void onFinish() {
                        pTimer.setText(Status2 + "Choose another option");
                        Enable_Modes();
                    }
                }.start();

            }

        });

        B2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mPSoCBleRobotService.writeFib2Characteristic(true);
                pTimer.setText(Status2 + "Media Supplement... (+2mL)");
                Disable_Modes();
            }

        });

        B3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mPSoCBleRobotService.writeFib3Characteristic(true);
                pTimer.setText(Status2 + "Media Exchange... (-4mL, +3mL)");
                Disable_Modes();
            }

        });

        B4.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mPSoCBleRobotService.writeFib4Characteristic(true);
                pTimer.setText(Status2 + "Media Exchange... (-3mL, +3mL)");
                Disable_Modes();
            }

        });

        A1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A1 sends a separate characteristic from A2 through A4; its status text reports a
                // 30-minute raised flask, but nothing in this file times those 30 minutes or
                // unlocks the controls afterwards.
                mPSoCBleRobotService.writecGMPCharacteristic(true);
                pTimer.setText(Status2 + "Flask Up for 30 minutes...");
                Disable_Modes();
            }

        });

        // Returning true consumes the long press, so the click handler does not also fire and send
        // the write; the toast only describes what the button does.
        B1.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Toast.makeText(getApplicationContext(), "Add 2 mL of media manually", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        B2.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Toast.makeText(getApplicationContext(), "Supplement 2mL of media into the flask", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        B3.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Toast.makeText(getApplicationContext(), "Discard 4mL of spent media, add 3mL of fresh media", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        B4.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Toast.makeText(getApplicationContext(), "Discard 3mL of spent media, add 3mL of fresh media", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        A1.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Toast.makeText(getApplicationContext(), "Seed cells, the volume of media is 3mL, make gradient with slope for 30 minutes", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        A2.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Toast.makeText(getApplicationContext(), "Remove 3mL of spent media, add 1mL of fresh media", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        A3.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Toast.makeText(getApplicationContext(), " Remove 1mL of spent media, add 1mL of fresh media", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        A4.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Toast.makeText(getApplicationContext(), " Remove 1mL of spent media, add 1mL of fresh media", Toast.LENGTH_SHORT).show();
                return true;
            }
        });


        /* When Stepper Motor Control button is pressed */
        led_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This runs on user toggles and also on the programmatic setChecked calls in the
                // receiver. Either way it writes the new state and re-enables A1, A2, stup_ON and
                // stdown, even when the switch turns off.
                mPSoCBleRobotService.writeLedCharacteristic(isChecked);
                A1.setEnabled(true);
                A2.setEnabled(true);
                stup_ON.setEnabled(true);
                stdown.setEnabled(true);
                if (led_switch.isChecked() == true) {
                    pTimer.setText(Status2 + "Test ON");
                } else {
                    pTimer.setText(Status2 + "Test OFF");
                }
                cTimer.setText(Status1 + "Stepper Motor Activated");

            }
        });

        /* When Pump1 Control button is pressed */
        pump1_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning pump 1 on unchecks pump 2, which fires pump 2's listener and writes
                // false to it, so at most one pump is on after a user toggle.
                mPSoCBleRobotService.writePump1Characteristic(isChecked);
                if (pump1_switch.isChecked()) {
                    pTimer.setText(Status2 + "Dispensing Media...");
                    // The cascade stops after one step: pump 2's listener unchecks pump 1 only
                    // when pump 2 is checked, and here it has just been unchecked.
                    pump2_switch.setChecked(false);
                } else {
                    pTimer.setText(Status2 + "Stopped Dispense of Media");
                }
            }

        });

        /* When Pump2 Control button is pressed */
        pump2_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This mirrors pump 1: turning pump 2 on turns pump 1 off through pump 1's
                // listener.
                mPSoCBleRobotService.writePump2Characteristic(isChecked);
                if (pump2_switch.isChecked()) {
                    pTimer.setText(Status2 + "Removing Waste...");
                    pump1_switch.setChecked(false);
                } else {
                    pTimer.setText(Status2 + "Stopped Removal of Waste");
                }
            }
        });
    }



    @Override
    protected void onResume() {
        super.onResume();
        // This pairs with unregisterReceiver in onPause, so broadcasts that arrive while the
        // screen is paused are not seen and the switches may lag until the next data update.
        registerReceiver(mRobotUpdateReceiver, makeRobotUpdateIntentFilter());

        // The first onResume usually runs before binding completes, so the service is still null
        // and onServiceConnected does the connecting; later resumes reconnect here.
        if (mPSoCBleRobotService != null) {
            final boolean result = mPSoCBleRobotService.connect(mDeviceAddress);
            Log.i(TAG, "Connect request result=" + result);
        }
    }
    private void manageBlinkEffect() {
        // The cast requires button_blink to be an animation-list drawable; any other drawable type
        // throws ClassCastException here.
        btn_ON.setBackgroundResource(R.drawable.button_blink);
        AnimationDrawable frameAnimation = (AnimationDrawable) btn_ON.getBackground();
        frameAnimation.start();
    }
    /**
     * Locks the twelve mode controls and turns both pumps off. Unchecking a switch that was on
     * fires its listener, which writes false to that pump.
     */
    private void Disable_Modes()
    {
        stup_ON.setEnabled(false);
        stdown.setEnabled(false);
        A1.setEnabled(false);
        A2.setEnabled(false);
        A3.setEnabled(false);
        A4.setEnabled(false);
        B1.setEnabled(false);
        B2.setEnabled(false);
        B3.setEnabled(false);
        B4.setEnabled(false);
        pump1_switch.setEnabled(false);
        pump2_switch.setEnabled(false);
        pump1_switch.setChecked(false);
        pump2_switch.setChecked(false);
    }
    /**
     * Unlocks the same twelve controls but leaves both pumps unchecked and does not touch btn_ON,
     * btn_OFF, led_switch or tips.
     */
    private void Enable_Modes()
    {
        stup_ON.setEnabled(true);
        stdown.setEnabled(true);
        A1.setEnabled(true);
        A2.setEnabled(true);
        A3.setEnabled(true);
        A4.setEnabled(true);
        B1.setEnabled(true);
        B2.setEnabled(true);
        B3.setEnabled(true);
        B4.setEnabled(true);
        pump1_switch.setEnabled(true);
        pump2_switch.setEnabled(true);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Must stay balanced with the registration in onResume; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(mRobotUpdateReceiver);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding may let the service stop if no other client holds it. The reference is nulled
        // because a later instance of this screen shares the static field.
        unbindService(mServiceConnection);
        mPSoCBleRobotService = null;

    }

    /**
     * Builds the filter for the three actions handled in onReceive; an action added here also
     * needs a case there.
     */
    private static IntentFilter makeRobotUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.caltemex.academy.ble101_robot.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.caltemex.academy.ble101_robot.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.caltemex.academy.ble101_robot.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private int scaleSpeed(int speed) {
        // Linear mapping: 0 gives -100, 10 gives 0, and 20 gives 100.
        return (speed*10) - 100;
    }

    /**
     * Takes a View so it can act as a click handler. It asks the service to drop the link and
     * closes the screen; onDestroy then unbinds.
     */
    public void Disconnect(View view) {
        mPSoCBleRobotService.disconnect();
        finish();
    }
}
