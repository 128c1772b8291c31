/*
 * Re-links playlist entries to songs. For each playlistrecord row it finds the musictable rows
 * with the same title, artist and album, and rewrites the record's sID when it differs from the
 * match. It first polls MainActivity.initialized, then does all database work while holding the
 * MainActivity.appContext lock. When done it posts a runnable to MainActivity.handler that
 * dismisses and clears progressDialog and calls setBusy(false), and it starts
 * SettingPreferenceActivity.
 */
package app.player;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.branolia.UsefulMusicPlayer.MainActivity;
import net.branolia.UsefulMusicPlayer.SettingPreferenceActivity;

public final class SongIdConsistencyTask implements Runnable {

    @Override
    public void run() {
    	// Blocks the running thread, checking once a second until MainActivity.initialized is
    	// true; an interrupt is swallowed and the wait goes on.
    	while (!MainActivity.initialized) {
    		try {
    			Thread.sleep(1000);
    		} catch (Exception e) {}
    	}
        
        long recordID, songID, updateID;
    	ContentValues values;
    	String selectQuery;
    	synchronized (MainActivity.appContext) {
    		SQLiteDatabase sqLiteDatabase = MainActivity.dbHelper.getReadableDatabase();
	    	try {
	    		final Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM playlistrecord ORDER BY _ID ASC;", null);
	    		// Rows are read only when the count is positive, because an empty cursor has no
	    		// first row to move to.
	    		if (cursor.getCount() > 0) {
	    			cursor.moveToFirst();
	    			do {
	    				// updateID starts at -1 for each record, so -1 after the lookup means that
	    				// no musictable row matched.
	    				updateID = -1;
	    				recordID = cursor.getLong(cursor.getColumnIndex("_ID"));
	    				songID = cursor.getLong(cursor.getColumnIndex("sID"));
	    				// Apostrophes are replaced so the values can sit inside quoted SQL literals
	    				String title = cursor.getString(cursor.getColumnIndex("TITLE")).replaceAll("'","\u2019");
	    				String album = cursor.getString(cursor.getColumnIndex("ALBUM")).replaceAll("'","\u2019");
	    				String artist = cursor.getString(cursor.getColumnIndex("ARTIST")).replaceAll("'","\u2019");
	    				int track = cursor.getInt(cursor.getColumnIndex("TRACK"));
	    				SQLiteDatabase sqLiteDatabase2 = MainActivity.dbHelper.getReadableDatabase();
	    				// The helper hands out the outer cursor's database: each close below releases
	    				// only the reference taken here.
	    				sqLiteDatabase2.acquireReference();
	    				
	    		    	try {
	    		    		selectQuery = "SELECT * FROM musictable WHERE "
	    				            + "TITLE = '" + title + "'"
	    				            + " AND ARTIST = '" + artist + "'"
	    				            + " AND ALBUM = '" + album + "'"
	    				            + " ORDER BY _ID ASC;";
	    		    		
	    						final Cursor cursor2 = sqLiteDatabase2.rawQuery(selectQuery, null);
	    						
	    				    	if (cursor2.getCount() > 0) {
	    				    	     cursor2.moveToFirst();
	    				    	     // With ORDER BY _ID ASC, the loop ends holding the last and
	    				    	     // highest _ID; for example, matches 7 and 15 give updateID
	    				    	     // 15.
	    				    	     do {
	    				    	    	 updateID = cursor2.getLong(cursor2.getColumnIndex("_ID"));
	    				    	     }while (cursor2.moveToNext());
	    				    	}
	    				    	cursor2.close();
	    		    	} finally {
	    		        	sqLiteDatabase2.close();
	    		        	System.gc();
	    		        }
	    				
	    				// Records whose sID already equals the match are left alone. Otherwise a
	    				// match is written as the new sID and no match writes 0: sID 12 with match
	    				// 15 becomes 15, and sID 12 with no match becomes 0. An sID of 0 with no
	    				// match also differs from -1, so 0 is written again.
	    				if (songID != updateID) {
	    					if (updateID >= 0){
	    						values = new ContentValues();
	    						values.put("sID", updateID);
	    						
	    						final SQLiteDatabase sqlDatabase = MainActivity.dbHelper.getWritableDatabase();
	    						sqlDatabase.acquireReference();
	    						
	    				    	try {
	    				    		sqlDatabase.update("playlistrecord", values, "_ID =" + recordID, null);
	    						}
	    						finally {
	    				        	sqlDatabase.close();
	    				        	System.gc();
	    				        }
	    					} else {
	    						values = new ContentValues();
	    						values.put("sID", 0L);
	    						
	    						final SQLiteDatabase sqlDatabase = MainActivity.dbHelper.getWritableDatabase();
	    						sqlDatabase.acquireReference();
	    						
	    				    	try {
	    				    		sqlDatabase.update("playlistrecord", values, "_ID =" + recordID, null);
	    						}
	    						finally {
	    				        	sqlDatabase.close();
	    				        	System.gc();
	    				        }
	    					}
	    				}
	    		     } while (cursor.moveToNext());
	    		}
	    		cursor.close();
	        } finally {
	        	sqLiteDatabase.close();
	        	System.gc();
	        }
		}
        // Dialog dismissal and setBusy are posted to MainActivity.handler instead of running on
        // this thread. The null check skips dismissal when no dialog exists.
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                ProgressDialog dialog = MainActivity.progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                    MainActivity.progressDialog = null;
                    System.gc();
                }
                MainActivity.setBusy(false);
            }
        });
        Intent intent = new Intent(MainActivity.activity, SettingPreferenceActivity.class);
        MainActivity.activity.startActivity(intent);
    }
}
