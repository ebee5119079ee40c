/*
 * Robolectric tests of the screens around the player: the pager's tab titles, the toasts the
 * player tab shows with no station, the FAQ tab's WebView with its offline page, and the settings
 * activity opened from the menu. Each test launches MainActivity through the shared AppTest setup
 * and reads results through Robolectric shadows.
 */
package com.norlemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Vector;

import app.station.Station;
import host.AppHost;

public class ScreensTest extends AppTest {
    @Test
    public void theTabsCarryTheirTitles() throws Exception {
        launch();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Stations", pager.getAdapter().getPageTitle(0));
        assertEquals("FAQ", pager.getAdapter().getPageTitle(3));
    }

    @Test
    public void thePlayerTabAsksForAStationWhenNothingPlays() throws Exception {
        launch();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        assertEquals("Please select a radio from the list first", ShadowToast.getTextOfLatestToast());
        // An empty list handed straight to the service gives a second, different toast.
        service().setStationsAndPlay(new Vector<Station>());
        assertEquals("Please select a radio from main playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFaqTabLoadsThePageAndShowsTheOfflineTextOnALoadError() throws Exception {
        launch();
        WebView faq = AppHost.tab(activity, FaqFragment.class).findViewById(R.id.faqlayout);
        assertEquals("https://stations.example/help/faq.html", shadowOf(faq).getLastLoadedUrl());
        // Reporting a load error for the loaded URL to the WebViewClient must make it load its
        // offline HTML as data instead.
        shadowOf(faq).getWebViewClient().onReceivedError(faq, -2, "unreachable", shadowOf(faq).getLastLoadedUrl());
        assertTrue(shadowOf(faq).getLastLoadData().data.contains("FAQ - No Internet Connection"));
    }

    @Test
    public void settingsOpenFromTheMenuWithTheirFourPreferences() throws Exception {
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records the started intent, so the settings activity is built from it
        // by hand.
        PreferencesActivityScenario1 settings = Robolectric.buildActivity(PreferencesActivityScenario1.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // The screen holds exactly four top-level preferences, each found under its key.
        assertEquals(4, screen.getPreferenceCount());
        for (String key : new String[] {"pref_lite", "pref_randbg", "pref_headslistener", "pref_sort"}) {
            assertEquals(key, screen.findPreference(key).getKey());
        }
    }
}
