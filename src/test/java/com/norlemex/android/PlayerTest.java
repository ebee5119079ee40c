/*
 * Robolectric tests of playback. Each test launches the app, starts a station and drives the
 * player through its buttons, the service's start intents, the sleep-timer menu, audio-focus
 * callbacks and the becoming-noisy broadcast. It then checks the station label, the status text,
 * the foreground notification and AppState.isPlaying. Time passes only when the test moves
 * Robolectric's main looper on, so timers and retries fire exactly where the test lets them. A
 * network outage is made by pointing NetworkChecker.probePort at a closed port and ended by
 * pointing it back at StubServer.
 */
package com.norlemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import app.ui.AppState;
import app.ui.NetworkChecker;
import host.StubServer;

public class PlayerTest extends AppTest {
    private void command(String action) throws Exception {
        // Calls onStartCommand directly with flags 0 and start id 1, using the same action strings
        // the notification's buttons carry as titles; settle() then lets the work it posted run
        // before anything is checked.
        service().onStartCommand(new Intent(action), 0, 1);
        settle();
    }

    /** Lets minutes pass on Robolectric's clock, one at a time. */
    private void minutes(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Runs what falls due within this minute, then settles, so a task due after five
            // minutes fires on the fifth call and not before.
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
            settle();
        }
    }

    /** A port on this machine with nothing behind it, for a network that is down. */
    private static int closedPort() throws Exception {
        // Port 0 asks the OS for a free port; the socket is closed when the try ends, so
        // connections to the returned port are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            return closed.getLocalPort();
        }
    }

    private String station() {
        return text(R.id.stationName);
    }

    @Test
    public void playingAStationShowsItAndPostsTheNotification() throws Exception {
        launch();
        play(0);
        assertEquals("Morning Melody - 128 kbps", station());
        // Playing a station moves the pager to page 1, the player tab.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Morning Melody", notification.extras.getString(Notification.EXTRA_TITLE));
        String[] actions = {"Previous", "Pause", "Next", "Close"};
        for (int i = 0; i < actions.length; i++) {
            // Titles are the full action strings in the order Previous, Pause, Next, Close; index
            // 1 turns into Play once paused, as the next test checks.
            assertEquals("com.norlemex.Action_" + actions[i], notification.actions[i].title);
        }
    }

    @Test
    public void theButtonsPauseAndStepThroughTheListWrappingAtBothEnds() throws Exception {
        launch();
        play(0);
        click(R.id.PlayButton);
        awaitStatus("STOPPED");
        assertEquals("com.norlemex.Action_Play", shadowOf(service()).getLastForegroundNotification().actions[1].title);
        click(R.id.PlayButton);
        awaitStatus("PLAYING");
        // Previous from the first station wraps to the last (Silent Signal), Next wraps back to
        // Morning Melody, and one more Next reaches the second row.
        click(R.id.prevButton);
        assertEquals("Silent Signal - 48 kbps", station());
        click(R.id.nextButton);
        assertEquals("Morning Melody - 128 kbps", station());
        click(R.id.nextButton);
        assertEquals("Classic Raag - 64 kbps", station());
    }

    @Test
    public void theNotificationsIntentsDriveThePlayerAndCloseStopsIt() throws Exception {
        launch();
        play(0);
        command("com.norlemex.Action_Previous");
        assertEquals("Silent Signal - 48 kbps", station());
        command("com.norlemex.Action_Next");
        assertEquals("Morning Melody - 128 kbps", station());
        awaitStatus("PLAYING");
        command("com.norlemex.Action_Pause");
        awaitStatus("STOPPED");
        command("com.norlemex.Action_Play");
        awaitStatus("PLAYING");
        command("com.norlemex.Action_Close");
        awaitStatus("STOPPED");
        // Close must both stop playback and make the service stop itself.
        assertFalse(AppState.isPlaying);
        assertTrue(shadowOf(service()).isStoppedBySelf());
    }

    @Test
    public void repeatReturnsToTheStationBeforeAndBackAgain() throws Exception {
        launch();
        play(0);
        ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        play(3);
        // Each repeat click swaps to the station played before, so two clicks alternate Morning
        // Melody and Talk Today.
        click(R.id.btnrepeat);
        assertEquals("Morning Melody - 128 kbps", station());
        click(R.id.btnrepeat);
        assertEquals("Talk Today - 96 kbps", station());
    }

    @Test
    public void theSleepTimerStopsPlaybackAndStopTimerCancelsIt() throws Exception {
        launch();
        play(0);
        shadowOf(activity).clickMenuItem(R.id.action_timer);
        // The positive button starts the timer with the dialog's preset, which these checks pin at
        // five minutes: still playing after four, stopped after the fifth.
        press(DialogInterface.BUTTON_POSITIVE);
        minutes(4);
        assertTrue(AppState.isPlaying);
        minutes(1);
        awaitStatus("STOPPED");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sleeptimertext).getVisibility());

        // Play resumes first, so the second timer has playback to stop.
        click(R.id.PlayButton);
        shadowOf(activity).clickMenuItem(R.id.action_timer);
        press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).clickMenuItem(R.id.action_timer);
        // Neutral on a second timer dialog cancels the running timer, so playback outlasts the
        // same five minutes and more.
        press(DialogInterface.BUTTON_NEUTRAL);
        minutes(6);
        assertTrue(AppState.isPlaying);
    }

    @Test
    public void aStreamErrorRetriesWhileTheNetworkIsDownAndTellsWhenTheRadioIsOffline() throws Exception {
        launch();
        // Row 5's stream fails; with the probe port closed the player reports Network Failure..
        // and keeps retrying rather than giving up.
        NetworkChecker.probePort = closedPort();
        click(stations(), 5, 0);
        awaitStatus("Network Failure..");
        // Once the probe reaches the server again, the retry buffers, the stream still fails, and
        // the player reports the radio offline and stops.
        NetworkChecker.probePort = StubServer.port();
        awaitStatus("BUFFERING..");
        awaitStatus("This radio is offline now, check back later!");
        assertFalse(AppState.isPlaying);
    }

    @Test
    public void closingThePlayerWhileItRetriesEndsTheRetries() throws Exception {
        launch();
        int down = closedPort();
        NetworkChecker.probePort = down;
        click(stations(), 5, 0);
        awaitStatus("Network Failure..");
        // Close during the retries must cancel them: a minute after the network comes back the
        // status is still STOPPED.
        command("com.norlemex.Action_Close");
        NetworkChecker.probePort = StubServer.port();
        minutes(1);
        assertEquals("STOPPED", text(R.id.status));

        // Torn down while it retries, the service starts nothing when the network is back.
        NetworkChecker.probePort = down;
        click(R.id.PlayButton);
        awaitStatus("Network Failure..");
        service().destroy();
        NetworkChecker.probePort = StubServer.port();
        minutes(1);
        assertFalse(AppState.isPlaying);
    }

    @Test
    public void anAudioFocusLossPausesAndTheGainAfterItResumes() throws Exception {
        launch();
        play(0);
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        // The listener of the last focus request is kept, so the test can deliver focus changes
        // the way the system would.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        awaitStatus("STOPPED");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitStatus("PLAYING");
        // A second gain while already playing must leave playback untouched.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(AppState.isPlaying);

        // After a permanent loss no gain comes: Play asks for the focus again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        awaitStatus("STOPPED");
        Object lostRequest = audio.getLastAudioFocusRequest();
        click(R.id.PlayButton);
        awaitStatus("PLAYING");
        assertNotSame(lostRequest, audio.getLastAudioFocusRequest());
    }

    @Test
    public void anUnpluggedHeadsetStopsPlaybackAndContinuePlaysAgain() throws Exception {
        launch();
        play(0);
        // With pref_headslistener unset, becoming-noisy is ignored: playback continues and no
        // dialog is shown.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle();
        assertTrue(AppState.isPlaying);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // commit() writes the preference synchronously, so the broadcast sent next already reads
        // true.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_headslistener", true).commit();
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        awaitStatus("STOPPED");
        assertEquals("Headset Unplugged!", shadowOf(dialog()).getMessage());
        // The dialog's neutral button is the continue choice, which resumes playback.
        press(DialogInterface.BUTTON_NEUTRAL);
        awaitStatus("PLAYING");
    }
}
