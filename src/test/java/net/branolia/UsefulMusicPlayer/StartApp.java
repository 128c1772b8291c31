/*
 * Runs the app against real .wav files instead of fixed songs. Each file becomes a MediaStore
 * song, with its length read through javax.sound. The app starts through AppHost, the rows the
 * list shows are printed as title - artist, and the laid-out window is drawn to a PNG.
 */
package net.branolia.UsefulMusicPlayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * The app's start in Robolectric (see README): the MediaStore holds the audio files of the folder
 * named by -Dmusic ("Artist - Title.wav", the folder's name as album), the app starts, prints the
 * rows that its list shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// With no -Dmusic, a folder named music in the working directory is used.
		File folder = new File(System.getProperty("music", "music")).getAbsoluteFile();
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".wav"));
		// Sorting by name fixes the ids: the first file alphabetically gets id 1.
		Arrays.sort(files);
		AppHost.library(0);
		for (int i = 0; i < files.length; i++) {
			AudioFileFormat format = AudioSystem.getAudioFileFormat(files[i]);
			// Duration in ms is frames * 1000 / frame rate. For example, 441000 frames at 44100 Hz
			// gives 10000 ms.
			long duration = (long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
			// Splits at the first " - " only. "A - B - C.wav" gives artist A and title "B - C"; a
			// name without " - " is all title, with an empty artist.
			String[] name = files[i].getName().replaceAll("\\.wav$", "").split(" - ", 2);
			AppHost.addSong(i + 1, name[name.length - 1], name.length > 1 ? name[0] : "", folder.getName(), duration, files[i].getPath());
		}
		AppHost.start();

		for (int i = 0; i < MainActivity.recyclerView.getChildCount(); i++) {
			View row = MainActivity.recyclerView.getChildAt(i);
			System.out.println(((TextView) row.findViewById(R.id.title)).getText() + " - "
					+ ((TextView) row.findViewById(R.id.artist)).getText());
		}
		View root = MainActivity.activity.getWindow().getDecorView();
		// The decor view is 480x800, laid out by AppHost.idle.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}
}
