/*
 * Shows a settings screen. The activity puts SettingsFragment in place of its content, the
 * fragment loads its preferences from R.xml.preferences_scenario1, and the action bar's Up button
 * acts like Back.
 */
package com.norlemex.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Shows basic usage of the Preference Library in a Fragment.
 */
public class PreferencesActivityScenario1 extends androidx.appcompat.app.AppCompatActivity {
        /**
         * Runs the replace on every creation, so after a recreate the restored fragment gives way
         * to a new one.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                        // Enable the Up button
                        actionBar.setDisplayHomeAsUpEnabled(true);
                }
                // Display the fragment as the main content.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                SettingsFragment settingsFragment = new SettingsFragment();
                transaction.replace(android.R.id.content, settingsFragment);
                transaction.commit();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                int itemId = item.getItemId();
                // android.R.id.home is the id the Up button reports; it is handled here and not
                // passed on.
                if (itemId == android.R.id.home) {
                        onBackPressed();
                        return true;
                }

                return super.onOptionsItemSelected(item);
        }

        /**
         * Public and static, so the fragment manager can recreate it without the activity.
         */
        public static class SettingsFragment extends PreferenceFragmentCompat {

                @Override
                public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                        // Load the preferences from an XML resource
                        setPreferencesFromResource(R.xml.preferences_scenario1, rootKey);
                }
        }

}
