/*
 * Saves the text in MainActivity.playlistNameEdit as the title of the playlist whose _ID is
 * editingPlaylistId. It then shows a confirmation dialog in Japanese or English, depending on
 * MainActivity.isJapanese. Pressing OK posts a list reload to MainActivity.handler and hides the
 * rename dialog.
 */
package app.player;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import net.branolia.UsefulMusicPlayer.MainActivity;

public final class PlaylistRenameClickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		ContentValues values = new ContentValues();
		// Every ASCII apostrophe becomes U+2019 before storing; the messages below apply the same
		// replacement, so they show the stored title.
		values.put("TITLE",
				MainActivity.playlistNameEdit.getText().toString().replaceAll("'", "’"));// U+2019希望
		synchronized (MainActivity.dbLock) {
			SQLiteDatabase dbP = MainActivity.dbHelper.getWritableDatabase();
			try {
				dbP.update("playlist", values,
						"_ID = " + MainActivity.editingPlaylistId, null);
			} finally {
				// The database is closed even if update throws; the exception then propagates, and
				// no dialog is shown.
				dbP.close();
				System.gc();
			}
		}
		if (MainActivity.isJapanese) {
			new AlertDialog.Builder(MainActivity.context)
					.setTitle("メッセージ")
					.setMessage(
							"PlayListを「" + MainActivity.playlistNameEdit.getText().toString().replaceAll("'", "’") + "」に変更しました。")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The reload is posted to the handler rather than run inside this
							// click callback.
							MainActivity.handler.post(new Runnable() {
								@Override
								public void run() {
									MainActivity.reloadList(false);
								}
							});
							// hide, unlike cancel, leaves the rename dialog undismissed.
							MainActivity.renameDialog.hide();
						}
					}).create()
					.show();
		} else {
			new AlertDialog.Builder(MainActivity.context)
					.setTitle("Message")
					.setMessage(
							"PlayList is renamed by " + MainActivity.playlistNameEdit.getText().toString().replaceAll("'", "’") + ". done!")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.handler.post(new Runnable() {
								@Override
								public void run() {
									MainActivity.reloadList(false);
								}
							});
							MainActivity.renameDialog.hide();
						}
					}).create()
					.show();
		}
	}
}
