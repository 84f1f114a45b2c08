/*
 * Robolectric tests of the launcher screen against a real local HTTP process: startServer launches
 * the stub server as a child JVM, and the tests poll the main looper until Retrofit's callback
 * lands. Tests that load stations start the server before creating the activity, because onCreate
 * sends the request at once. The offline test starts none, so its request fails. tearDown kills
 * the process and resets the static list, so one test's load cannot leak into the next.
 */
package me.lorvavel;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This stays null in tests that start no server, which tearDown checks for.
     */
    private Process server;

    @After
    public void tearDown() {
        if (server != null) server.destroy();
        MainActivity.categorieList = null;
    }

    /** Starts stubs/StationServer.java, as the README does, and waits until it listens. */
    private void startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/StationServer.java", "stubs/stations.json").start();
        // Blocks until the stub prints its first line, which it does only after server.start(), so
        // the port is bound before the activity sends its request.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    /** Retrofit calls back on the main looper from its own thread. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, about 10 seconds, then returns even if done
        // is still false and lets the assertions fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs what the Retrofit thread posted to the main looper in the meantime; without
            // this, the callback would stay queued.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ListView loadedList(MainActivity activity) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The adapter is set only in the success callback, so its presence marks a finished load.
        idleUntil(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void listsTheStationsThatTheServerSends() throws Exception {
        startServer();
        ListAdapter names = loadedList(Robolectric.setupActivity(MainActivity.class)).getAdapter();
        // Expects the two stations of stubs/stations.json in file order, with the adapter holding
        // plain name strings.
        assertEquals(2, names.getCount());
        assertEquals("Jazz Night", names.getItem(0));
        assertEquals("Radio Lisboa", names.getItem(1));
        assertEquals("http://localhost:8000/lisboa.mp3", MainActivity.categorieList.get(1).getUrl());
    }

    @Test
    public void saysSoAndListsNothingWhenTheServerIsDown() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The station server can't be reached", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) activity.findViewById(R.id.list)).getAdapter());
        assertNull(MainActivity.categorieList);
    }

    @Test
    public void tapOnAStationOpensItsScreen() throws Exception {
        startServer();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Clicks position 1, the second station; no view is passed because the listener reads only
        // the position.
        loadedList(activity).performItemClick(null, 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, opened.getIntExtra("mosksjs", -1));

        MyService service = Robolectric.setupService(MyService.class);
        // Registers the service's binder so that the station screen's bindService connects to this
        // instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, MyService.class), service.onBind(null));
        // Starts the station screen with the captured intent, checking that index 1 resolves to
        // the same station through the shared list.
        RadioListenActivity screen = Robolectric.buildActivity(RadioListenActivity.class, opened).setup().get();
        assertEquals("Listen to Radio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        TextView title = (TextView) screen.findViewById(R.id.title);
        assertEquals("Radio Lisboa", title.getText().toString());
        assertEquals("Language: Portuguese", ((TextView) screen.findViewById(R.id.language)).getText().toString());
        assertEquals("Raleway-SemiBold.ttf", shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
    }
}
