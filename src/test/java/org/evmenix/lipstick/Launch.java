package org.evmenix.lipstick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.LauncherActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric plays Android, starts the home activity and brings up the service that
 * it asked for. Run with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // setup() runs create, start and resume; the activity asks for its service on the way.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Application application = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(application).getNextStartedService();
        // The service the activity asked for is built from its intent and given start id 1.
        Robolectric.buildService(TouchListenerService.class, service).create().startCommand(0, 1);
        System.out.println("Launcher started: " + application.getPackageName());
    }
}
