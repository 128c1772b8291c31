/*
 * On click, cancels MainActivity.menuDialog first and then starts SettingPreferenceActivity from
 * MainActivity.activity, with the intent built against the application context.
 */
package app.player;

import android.content.Intent;
import android.view.View;

import net.branolia.UsefulMusicPlayer.MainActivity;
import net.branolia.UsefulMusicPlayer.SettingPreferenceActivity;

public final class SettingsClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        MainActivity.menuDialog.cancel();
        Intent intent = new Intent(MainActivity.appContext, SettingPreferenceActivity.class);
        MainActivity.activity.startActivity(intent);
    }
}
