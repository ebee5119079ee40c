/*
 * Tests the Player tab's controls on a launched app. They cover the volume seek bar, mute, the 90%
 * button and the volume keys on the music stream; the background colour picker and its stored
 * default; a random header colour; WhatsApp sharing; and the Facebook link with and without the
 * app. Installed apps are simulated with Robolectric's package manager, and started activities and
 * toasts are read back from the shadows.
 */
package com.norlemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlayerControlsTest extends AppTest {
    private int headerColour() {
        // Reads the first gradient colour of the header background, where the picked colour is
        // expected.
        return ((GradientDrawable) activity.findViewById(R.id.headerbg).getBackground()).getColors()[0];
    }

    private void install(String packageName) {
        // Registers an enabled package with the shadow package manager, so the app's checks for
        // that package find it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void theSeekBarMuteNinetyPercentAndTheVolumeKeysSetTheMusicVolume() throws Exception {
        launch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The stream maximum is needed to compute the 90% level the volhigh button should set.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        ((SeekBar) activity.findViewById(R.id.VolumeSeekBar)).setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.volmute);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // One volume-up press from mute raises the stream by exactly one step.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.volhigh);
        // Integer division truncates, so with a maximum of 15 the expected level is 15 * 90 / 100
        // = 13.
        assertEquals(max * 90 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Read from the seek bar, so this also checks that the bar follows a key press.
        assertEquals(max * 90 / 100 - 1, ((SeekBar) activity.findViewById(R.id.VolumeSeekBar)).getProgress());
    }

    @Test
    public void thePickersColourGoesToTheHeaderAndIsStoredOnlyAsDefault() throws Exception {
        launch();
        click(R.id.btnbg);
        press(DialogInterface.BUTTON_POSITIVE);
        int picked = headerColour();
        // With the box left unticked, the stored "color" reads 0 rather than the picked colour.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("color", -1));

        click(R.id.btnbg);
        ((CheckBox) dialog().findViewById(4)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(picked, PreferenceManager.getDefaultSharedPreferences(activity).getInt("color", 0));
        // Clearing the header shows that playing a station sets it again from the stored colour.
        activity.findViewById(R.id.headerbg).setBackground(null);
        play(0);
        assertEquals(picked, headerColour());
    }

    @Test
    public void withNoColourStoredAndRandomOnTheHeaderGetsAnOpaqueColour() throws Exception {
        // Stored before launch, so the app reads the random-colour setting from its first start.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("pref_randbg", true).commit();
        launch();
        play(0);
        // Alpha 255 means the random colour is fully opaque.
        assertEquals(255, Color.alpha(headerColour()));
    }

    @Test
    public void shareTellsWhenWhatsAppIsMissingAndElseSendsTheMessageToIt() throws Exception {
        launch();
        click(R.id.btnshare);
        assertEquals("WhatsApp is not currently installed on your phone", ShadowToast.getTextOfLatestToast());
        install("com.whatsapp");
        click(R.id.btnshare);
        // Sharing asks for confirmation first. The positive button sends the message to the
        // WhatsApp package.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(activity.getString(R.string.whatsappMsg), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void facebookOpensTheAppLinkWhenInstalled() throws Exception {
        launch();
        install("com.facebook.katana");
        click(R.id.btnfacebook);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("fb://facewebmodal/f?href=https://"));
    }

    @Test
    public void facebookOpensThePageInABrowserWithoutTheApp() throws Exception {
        launch();
        click(R.id.btnfacebook);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // All started activities are drained and the last one is kept, since the browser intent is
        // expected to be the final one started.
        while (shadowOf(activity).peekNextStartedActivity() != null) {
            browser = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("https://www.facebook.com/examplepage/", browser.getDataString());
        // No package is set, so the system, not a specific app, picks the handler for the page.
        assertEquals(null, browser.getPackage());
    }
}
