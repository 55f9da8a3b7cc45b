package net.mivorio.dev459376.app646883;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void a() {
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		} else {
			PreferenceScreen screen = this.a_4.a(d_3, this.a_4.b);
			PreferenceManager preferenceManager = this.a_4;

			boolean result = false;
			// Only a different screen counts as a change. Passing the same one again leaves result
			// false.
			if (screen != preferenceManager.b) {
				if (preferenceManager.b != null) {
					preferenceManager.b.l();
				}

				preferenceManager.b = screen;
				result = true;
			}

			if (result && screen != null) {
				super.b = true;
				// Message 1 is posted only when none is pending, so repeated calls do not queue
				// duplicates.
				if (super.c_3 && !super.e.hasMessages(1)) {
					super.e.obtainMessage(1).sendToTarget();
				}
			}

			this.playModePreference = (ListPreference) this.a_4.b.b("DEFAULT_PLAY_MODE");
		}
	}

	@Override
	public void onPause() {
		// The listener is registered in onResume and removed here, so preference changes are
		// handled only while the fragment is resumed.
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Relies on a() having set playModePreference. A null here throws.
		this.playModePreference.a((CharSequence) this.playModePreference.f().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any result that is not a ListPreference, including null, is ignored.
		Preference preference = a(key);
		if (preference instanceof ListPreference) {
			preference.a(((ListPreference) preference).f());
		}
	}
}
