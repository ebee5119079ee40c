package com.norlemex.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.u;
import androidx.preference.g;

/**
 * Shows basic usage of the Preference Library in a Fragment.
 */
public class PreferencesActivityScenario1 extends androidx.appcompat.app.c_2 {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                androidx.appcompat.app.a actionBar = E();
                if (actionBar != null) {
                        // Enable the Up button
                        actionBar.r(true);
                }
                // Display the fragment as the main content.
                u transaction = v().i();
                // A new fragment is created on every onCreate, even when the activity is
                // recreated.
                SettingsFragment settingsFragment = new SettingsFragment();
                transaction.n(android.R.id.content, settingsFragment);
                transaction.h();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                int itemId = item.getItemId();
                // Up in the action bar behaves like Back and consumes the event.
                if (itemId == android.R.id.home) {
                        onBackPressed();
                        return true;
                }

                return super.onOptionsItemSelected(item);
        }

        /**
         * All settings come from preferences_scenario1; the fragment adds no logic of its own.
         */
        public static class SettingsFragment extends g {

                @Override
                public void Z1(Bundle savedInstanceState, String rootKey) {
                        // Load the preferences from an XML resource
                        h2(R.xml.preferences_scenario1, rootKey);
                }
        }

}
