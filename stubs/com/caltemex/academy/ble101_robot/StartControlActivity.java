/*
 * Sets up the run under Robolectric: bindRobotService builds the real service and registers its
 * binder for bindService, launch builds ControlActivity through setup, and start joins them and
 * prints both status lines after 3500 ms.
 */
package com.caltemex.academy.ble101_robot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays Android's part, and no more, for a run of the app in Robolectric, its host.
 * It binds the real PSoCBleRobotService, brings the robot stand-in up and opens ControlActivity
 * on the robot's address. Run it with: mvn -q test -Dtest=StartControlActivity
 */
@RunWith(RobolectricTestRunner.class)
public class StartControlActivity {

    public static final String ROBOT_ADDRESS = "00:A0:50:4B:1E:01";

    /** Creates the real service and hands its binder to bindService. */
    public static PSoCBleRobotService bindRobotService() {
        Application app = RuntimeEnvironment.getApplication();
        PSoCBleRobotService service = Robolectric.setupService(PSoCBleRobotService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PSoCBleRobotService.class),
                service.onBind(new Intent(app, PSoCBleRobotService.class)));
        return service;
    }

    /** Opens ControlActivity with BLE_ADDRESS set to the address, when there is one. */
    public static ActivityController<ControlActivity> launch(String address) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class);
        if (address != null) {
            intent.putExtra("BLE_ADDRESS", address);
        }
        return Robolectric.buildActivity(ControlActivity.class, intent).setup();
    }

    @Test
    public void start() {
        bindRobotService();
        new RobotStandIn(ROBOT_ADDRESS);
        ControlActivity activity = launch(ROBOT_ADDRESS).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        System.out.println(((TextView) activity.findViewById(R.id.cTimer)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.pTimer)).getText());
    }
}
