/*
 * Creates the spinner ProgressDialog stored in MainActivity.progressDialog, with its message
 * chosen by MainActivity.isJapanese, and shows it as non-cancelable. SongIdConsistencyTask later
 * dismisses it and sets the field back to null.
 */
package app.player;

import android.app.ProgressDialog;

import net.branolia.UsefulMusicPlayer.MainActivity;

public final class SongIdCheckDialogTask implements Runnable {

    @Override
    public void run() {
        MainActivity.progressDialog = new ProgressDialog(MainActivity.activity);
        if (MainActivity.isJapanese){
        	MainActivity.progressDialog.setMessage("曲ID整合性調査中...");
        } else {
        	MainActivity.progressDialog.setMessage("During the song ID consistency check...");
    	}
        MainActivity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        MainActivity.progressDialog.show();
        MainActivity.progressDialog.setCancelable(false);
        MainActivity.progressDialog.setCanceledOnTouchOutside(false);
    }
}
