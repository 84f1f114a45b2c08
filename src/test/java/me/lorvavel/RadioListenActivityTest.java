/*
 * Drives the station screen and its bound MyService through Robolectric shadows, with no network.
 * setUp fills the shared station list from the stub's JSON file, makes the jazz source playable,
 * and creates one service whose binder every screen in a test receives. Helpers open a screen at a
 * list position, tap buttons and advance the main looper, because preparation, listeners and
 * broadcasts complete through posted work. Notification checks read the foreground notification
 * with id 12: as these tests use its actions, index 1 stops, 0 restarts and 2 clears.
 */
package me.lorvavel;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileReader;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The station screen and the MyService that it binds, as the user drives them. */
@RunWith(RobolectricTestRunner.class)
public class RadioListenActivityTest {
    private static final String JAZZ = "http://localhost:8000/jazz.mp3";
    private static final String LISBOA = "http://localhost:8000/lisboa.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that a test can run the service's onDestroy through destroy().
     */
    private ServiceController<MyService> controller;
    private MyService service;

    @Before
    public void setUp() throws IOException {
        // The list as MainActivity loads it: the station server's file, read by Retrofit's Gson.
        try (FileReader stations = new FileReader("stubs/stations.json")) {
            // Uses the same Gson parsing as the app, so positions match what MainActivity passes:
            // 0 is the jazz station and 1 the Lisboa one.
            MainActivity.categorieList = Arrays.asList(new Gson().fromJson(stations, Radio[].class));
        }
        // Gives JAZZ a 600000 ms duration and a 100 ms preparation delay, which is why tests idle
        // 100 ms after play before expecting Playing. LISBOA gets no info here, so each test sets
        // its outcome itself.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JAZZ), new ShadowMediaPlayer.MediaInfo(600000, 100));
        controller = Robolectric.buildService(MyService.class).create();
        service = controller.get();
        // Without this, the screen's bindService would not reach this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MyService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // The static list would otherwise carry into other test classes, such as the offline
        // launcher test that expects null.
        MainActivity.categorieList = null;
    }

    private RadioListenActivity open(int position) {
        Intent intent = new Intent(app, RadioListenActivity.class).putExtra("mosksjs", position);
        return Robolectric.buildActivity(RadioListenActivity.class, intent).setup().get();
    }

    private static void idle(long millis) {
        // Advances the main looper clock by millis and runs everything due by then; 0 runs only
        // work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(RadioListenActivity screen, int button) {
        screen.findViewById(button).performClick();
        // Flushes what the click posted, so the UI shows the service's answer before the
        // assertions run.
        idle(0);
    }

    /** Opens the screen on the jazz station and plays it until it is prepared. */
    private RadioListenActivity playing() {
        RadioListenActivity screen = open(0);
        tap(screen, R.id.play);
        idle(100);
        return screen;
    }

    private static void assertStatus(RadioListenActivity screen, String text, int color) {
        TextView status = (TextView) screen.findViewById(R.id.status);
        assertEquals(text, status.getText().toString());
        assertEquals(screen.getResources().getColor(color), status.getCurrentTextColor());
    }

    private Notification notification() {
        // Fails unless the last foreground notification used id 12, the id the clear test later
        // looks up.
        assertEquals(12, shadowOf(service).getLastForegroundNotificationId());
        return shadowOf(service).getLastForegroundNotification();
    }

    private String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void sendAction(int index) throws Exception {
        // Fires the action's PendingIntent, as pressing the button would.
        notification().actions[index].actionIntent.send();
        idle(0);
    }

    @Test
    public void playPreparesTheStreamThenPlaysIt() {
        RadioListenActivity screen = open(0);
        tap(screen, R.id.play);
        // Status and notification change at once on tap, before the 100 ms preparation delay has
        // passed.
        assertStatus(screen, "Preparing please wait", R.color.blue);
        assertEquals("Jazz Night", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Preparing-please wait....", notificationText());
        idle(100);
        assertStatus(screen, "Playing", R.color.green);
        assertEquals("Playing....", notificationText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopStopsOnlyAPlayingStream() {
        WifiManager wifi = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
        RadioListenActivity screen = open(0);
        // A stop before any play leaves the status empty.
        tap(screen, R.id.stop);
        assertEquals("", ((TextView) screen.findViewById(R.id.status)).getText().toString());
        tap(screen, R.id.play);
        idle(100);
        // Playing holds exactly one Wi-Fi lock, and stop brings the count back to 0.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        tap(screen, R.id.stop);
        assertStatus(screen, "Stopped", R.color.pink);
        assertFalse(service.isPlaying());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void tapsBeforeTheServiceConnectsDoNothing() {
        // With the service unbindable the connection never arrives, so taps must do nothing.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MyService.class));
        RadioListenActivity screen = open(0);
        tap(screen, R.id.play);
        tap(screen, R.id.stop);
        assertFalse(service.isPlaying());
    }

    @Test
    public void streamErrorsShowTheOfflineMessage() {
        // Setting the LISBOA data source throws, which covers a failure at start. The second half
        // covers an error the player reports after playback has begun.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LISBOA), new IOException("offline"));
        RadioListenActivity screen = open(1);
        tap(screen, R.id.play);
        assertStatus(screen, "Radio is offline or Streaimg error", R.color.red);
        assertEquals("Error.....", notificationText());

        screen = playing();
        // Calls the player's error listener as if the stream failed while playing.
        shadowOf(service.mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(0);
        assertStatus(screen, "Radio is offline or Streaimg error", R.color.red);
        assertEquals("Error.....", notificationText());
    }

    @Test
    public void bufferingShowsUntilItEnds() {
        RadioListenActivity screen = playing();
        // BUFFERING_START switches the status to orange Buffering, and BUFFERING_END returns it to
        // green Playing.
        shadowOf(service.mMediaPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        idle(0);
        assertStatus(screen, "Buffering", R.color.orange);
        assertEquals("Buffering....", notificationText());
        shadowOf(service.mMediaPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        idle(0);
        assertStatus(screen, "Playing", R.color.green);
    }

    @Test
    public void notificationActionsPauseAndRestartTheStream() throws Exception {
        RadioListenActivity screen = playing();
        sendAction(1);
        assertStatus(screen, "Stopped", R.color.pink);
        sendAction(0);
        idle(100);
        assertStatus(screen, "Playing", R.color.green);
        // The audio-becoming-noisy broadcast must stop playback, just like the pause action.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertStatus(screen, "Stopped", R.color.pink);
    }

    @Test
    public void clearActionRemovesTheNotificationAndReleasesThePlayer() throws Exception {
        playing();
        MediaPlayer player = service.mMediaPlayer;
        sendAction(2);
        // Action 2 cancels notification 12, releases the player into END and nulls the field.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12));
        assertNull(service.mMediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void notificationTapOpensTheStationPlayedLastOverTheList() throws Exception {
        // LISBOA must be playable too, because the second screen plays it after the jazz one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LISBOA), new ShadowMediaPlayer.MediaInfo(600000, 100));
        playing();
        tap(open(1), R.id.play);
        notification().contentIntent.send();
        // The content intent carries a stack whose first entry is MainActivity, with the station
        // screen started on top of it.
        Intent[] stack = shadowOf(notification().contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(RadioListenActivity.class.getName(), opened.getComponent().getClassName());
        // Position 1 is the station played last, not the first one, so the service keeps the
        // latest position.
        assertEquals(1, opened.getIntExtra("mosksjs", -1));
    }

    @Test
    public void audioFocusChangesSetVolumeStopOrRelease() {
        RadioListenActivity screen = playing();
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // Ducking lowers the volume to 0.1 without stopping, and GAIN restores 1.0 on the same
        // player.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        MediaPlayer player = service.mMediaPlayer;
        assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertSame(player, service.mMediaPlayer);
        assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0);
        // A transient loss pauses playback; the next GAIN restarts it, and the test idles 100 ms
        // for preparation.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(100);
        assertTrue(service.isPlaying());
        player = service.mMediaPlayer;
        // A permanent loss releases the player. Tapping play afterwards must request focus again,
        // which a new request object shows.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(service.mMediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        ShadowAudioManager.AudioFocusRequest lost = audio.getLastAudioFocusRequest();
        tap(screen, R.id.play);
        assertNotSame(lost, audio.getLastAudioFocusRequest());
    }

    @Test
    public void rateOpensTheStoreOrElseItsWebPage() {
        RadioListenActivity screen = open(0);
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        // By default the market URI intent is started without checking that anything handles it.
        assertEquals(Uri.parse("market://details?id=me.lorvavel"), shadowOf(screen).getNextStartedActivity().getData());

        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=me.lorvavel");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // With activity checking on, the market URI has no handler, so the screen falls back to
        // the web URI registered above for a browser.
        shadowOf(app).checkActivities(true);
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        assertEquals(web, shadowOf(screen).getNextStartedActivity().getData());
    }

    @Test
    public void screenHandsAnAdRequestToItsBanner() {
        // The AdView stub keeps the request it was handed as its tag, so this shows loadAd ran.
        assertTrue(((AdView) open(0).findViewById(R.id.adView)).getTag() instanceof AdRequest);
    }

    @Test
    public void screenOpenedWithNoListLeavesTheLabelsUnset() {
        // Overrides setUp's list to open the screen with nothing loaded; play must then start
        // nothing.
        MainActivity.categorieList = null;
        RadioListenActivity screen = open(0);
        assertEquals("", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("", ((TextView) screen.findViewById(R.id.language)).getText().toString());
        tap(screen, R.id.play);
        assertFalse(service.isPlaying());
    }

    @Test
    public void destroyingTheServiceReleasesTheReceiverAndFocus() {
        playing();
        MediaPlayer player = service.mMediaPlayer;
        // Runs onDestroy: the player must reach END, the receiver must be unregistered, and focus
        // must be abandoned with the service as listener.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            assertNotSame(service.musicReceiver, registered.broadcastReceiver);
        }
        assertSame(service, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
    }
}
