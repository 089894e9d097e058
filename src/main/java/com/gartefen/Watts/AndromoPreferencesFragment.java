/*
 * Preference fragment whose onCreatePreferences is final and empty, so it adds no preferences and
 * subclasses cannot override that step.
 */
package com.gartefen.Watts;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    // ------------------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------------------

	@Override
    public final void onCreatePreferences()
    {
	}
}
