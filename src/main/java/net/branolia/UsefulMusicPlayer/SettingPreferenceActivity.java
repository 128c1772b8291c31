package net.branolia.UsefulMusicPlayer;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import app.player.SongIdCheckDialogTask;
import app.player.SongIdConsistencyTask;

/**
 * Settings: the output stream (streamMode, read by MainActivity) and the song ID check, which
 * closes this screen and runs SongIdConsistencyTask on a worker thread; that task reopens it.
 */
public class SettingPreferenceActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		findPreference("songIdCheck").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The screen closes first, and rows ignore touches while the check runs. The
				// dialog is shown on the main thread and the check runs on its own thread.
				finish();
				MainActivity.setBusy(true);
				MainActivity.handler.post(new SongIdCheckDialogTask());
				new Thread(new SongIdConsistencyTask()).start();
				return true;
			}
		});
	}
}
