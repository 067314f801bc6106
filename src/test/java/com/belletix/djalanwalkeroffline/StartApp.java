/*
 * Binds one playback service instance for every screen, opens the launcher, clicks each entry it
 * lists, builds the screen that click started and prints the row titles its list has laid out.
 */
package com.belletix.djalanwalkeroffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start with Robolectric as its host (see README): not a test, so `mvn test` leaves it
 * out; run it with `mvn -q -B test -Dtest=StartApp`. It opens the launcher, prints the screens it
 * lists, opens each one and prints the track titles its list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The host's part of binding: the playback service the screens bind to.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Registering the binder with the application's shadow makes each screen's bindService to
        // AudioService connect to this one instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, AudioService.class), service.onBind(new Intent()));

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItemAtPosition(i));

            // Robolectric records the started activity rather than launching it, so its intent is
            // read back and the screen is built here from the intent's class name, with the intent
            // passed on so the screen sees its extras.
            shadowOf(list).performItemClick(i);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
            // getChildCount counts only the rows already laid out, which can be fewer than the
            // adapter holds.
            for (int row = 0; row < rows.getChildCount(); row++) {
                System.out.println("  " + ((TextView) rows.getChildAt(row).findViewById(R.id.row_title)).getText());
            }
        }
    }
}
