/*
 * Builds and posts the media playback notifications for MusicService and turns taps on their
 * buttons back into media-session calls. The constructor stores the service and its context in
 * static fields, makes one broadcast PendingIntent per control action, registers this receiver for
 * those actions, clears old notifications and, on Android 8.0 and up, creates the "MyChannelId"
 * channel. updateNotification reads MainActivity.isPlaying, MainActivity.playbackPosition and the
 * session's allowed actions to build a main notification (id 1) and, from Lollipop up, a
 * lockscreen copy (id 2). Its first call puts the service in the foreground; later calls repost
 * both ids through NotificationManager.
 */
package net.branolia.UsefulMusicPlayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import java.util.Arrays;

public class MediaNotificationManager extends BroadcastReceiver {

	public static Context context;

	public static MusicService musicService;

	public static NotificationManager notificationManager;
	public static NotificationCompat.Action playAction;
	public static NotificationCompat.Action pauseAction;
	public static NotificationCompat.Action nextAction;
	public static NotificationCompat.Action prevAction;
	/**
	 * Decides in updateNotification between the startForeground path and the plain notify path;
	 * being static, it is shared by every instance.
	 */
	public static boolean foregroundStarted = false;
	public static NotificationCompat.Builder notificationBuilder;
	public static NotificationCompat.Builder lockscreenBuilder;
	public static boolean playing;
	/**
	 * Hold the title and subtitle of the last updateNotification call; each call resets them to
	 * empty before reading the metadata.
	 */
	public static CharSequence title = "";
	public static CharSequence subtitle = "";

	public MediaNotificationManager(MusicService service) {
		musicService = service;
		context = musicService.getBaseContext();
		String pkg = musicService.getPackageName();

		// All five PendingIntents use request code 100 but stay distinct because their Intents
		// differ in action; FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same
		// action, and setPackage limits delivery to this app.
		PendingIntent playIntent =
				PendingIntent.getBroadcast(musicService, 100, new Intent("net.branolia.UsefulMusicPlayer.play").setPackage(pkg),
						PendingIntent.FLAG_CANCEL_CURRENT);

		PendingIntent stopIntent =
				PendingIntent.getBroadcast(musicService, 100, new Intent("net.branolia.UsefulMusicPlayer.stop").setPackage(pkg),
						PendingIntent.FLAG_CANCEL_CURRENT);

		PendingIntent pauseIntent =
				PendingIntent.getBroadcast(musicService, 100, new Intent("net.branolia.UsefulMusicPlayer.pause").setPackage(pkg),
						PendingIntent.FLAG_CANCEL_CURRENT);

		PendingIntent nextIntent =
				PendingIntent.getBroadcast(musicService, 100, new Intent("net.branolia.UsefulMusicPlayer.next").setPackage(pkg),
						PendingIntent.FLAG_CANCEL_CURRENT);

		PendingIntent prevIntent =
				PendingIntent.getBroadcast(musicService, 100, new Intent("net.branolia.UsefulMusicPlayer.prev").setPackage(pkg),
						PendingIntent.FLAG_CANCEL_CURRENT);

		playAction = new NotificationCompat.Action(R.drawable.saisei24, "play", playIntent);
		new NotificationCompat.Action(R.drawable.stop24, "stop", stopIntent);
		pauseAction = new NotificationCompat.Action(R.drawable.teisi24, "pause", pauseIntent);
		nextAction = new NotificationCompat.Action(R.drawable.okuri24, "next", nextIntent);
		prevAction = new NotificationCompat.Action(R.drawable.modosi24, "prev", prevIntent);

		IntentFilter filter = new IntentFilter();
		filter.addAction("net.branolia.UsefulMusicPlayer.play");
		filter.addAction("net.branolia.UsefulMusicPlayer.stop");
		filter.addAction("net.branolia.UsefulMusicPlayer.pause");
		filter.addAction("net.branolia.UsefulMusicPlayer.next");
		filter.addAction("net.branolia.UsefulMusicPlayer.prev");
		// This registration is what lets the broadcasts fired by the notification buttons reach
		// onReceive, so the receiver must be registered before any notification is shown.
		musicService.registerReceiver(this, filter);

		notificationManager = (NotificationManager) musicService.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// Clears notifications left from earlier runs; a failure here is ignored so the
			// constructor still finishes.
			notificationManager.cancelAll();
		}
		catch (Exception e) {
		}

		// Android 8.0 (api level 26)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// This id must match the channel id passed to both builders in updateNotification.
			String CHANNEL_ID = "MyChannelId"; // The id of the channel.
			CharSequence name = "Media playback"; // The user-visible name of the channel.
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setDescription("Useful Music Player controls");
			channel.setShowBadge(false);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * 通知のコンテントIntentを作成
	 */
	public final PendingIntent createContentIntent() {
		// FLAG_ACTIVITY_SINGLE_TOP reuses MainActivity when it is already on top instead of
		// stacking a new copy; a fresh PendingIntent is made for each builder that asks.
		Intent openUI = new Intent(musicService, MainActivity.class);
		openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(musicService, 100, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * 通知を更新する
	 */
	public void updateNotification(MediaMetadataCompat metadata, PlaybackStateCompat state, MediaSessionCompat.Token token) {
		// Both builders are made anew on each call, so no action, style or flag from the last call
		// carries over; lockscreenBuilder stays null below Lollipop.
		notificationBuilder = new NotificationCompat.Builder(musicService, "MyChannelId");
		lockscreenBuilder = null;
		if (MainActivity.apiLevel >= Build.VERSION_CODES.LOLLIPOP)
			lockscreenBuilder = new NotificationCompat.Builder(musicService, "MyChannelId");

		title = "";
		subtitle = "";
		// With null metadata the notification shows empty title and text.
		if (metadata != null) {
			MediaDescriptionCompat description = metadata.getDescription();
			title = description.getTitle();
			subtitle = description.getSubtitle();
		}
		playing = MainActivity.isPlaying;
		// start is the wall-clock time at which playback would have begun, so the chronometer
		// shows the current position; for example, at 1,000,000 ms with playbackPosition 30,000 it
		// is 970,000, and the chronometer reads 0:30. When not playing it stays 0.
		long start = 0;
		try {
			// 再生位置を差し引いた開始時刻
			if (playing)
				start = System.currentTimeMillis() - MainActivity.playbackPosition;
		}
		catch (Exception e) {
		}

		// With only skip-to-next allowed the length is 1 + 0 + 1 = 2, giving {0, 1} for play or
		// pause and next. Any exception while building or posting, such as from a null state, is
		// caught at the end and nothing is posted.
		try {
			// The compact view shows every button that is added below: prev, play or pause, and next
			// as the session state allows, so its indices never point past the buttons.
			int[] compact = Arrays.copyOf(new int[]{0, 1, 2}, 1
					+ ((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0 ? 1 : 0)
					+ ((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0 ? 1 : 0));
			// While playing, when is set to start and both the time and the chronometer are shown,
			// so the notification counts up from the current position.
			if (MainActivity.isPlaying) {
				MediaStyle style = new MediaStyle();
				style.setMediaSession(token);
				style.setShowActionsInCompactView(compact);
				notificationBuilder.setStyle(style);
				notificationBuilder.setSmallIcon(R.drawable.icon24);
				notificationBuilder.setContentIntent(createContentIntent());
				notificationBuilder.setContentTitle(title);
				notificationBuilder.setContentText(subtitle);
				notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
				notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
				// Ongoing keeps the main notification from being swiped away while the service is
				// in the foreground.
				notificationBuilder.setOngoing(true);
				notificationBuilder.setOnlyAlertOnce(true);
				// The main notification is the summary of "GROUP"; the lockscreen copy joins the
				// same group as a child.
				notificationBuilder.setGroup("GROUP");
				notificationBuilder.setGroupSummary(true);
				notificationBuilder.setWhen(start);
				notificationBuilder.setShowWhen(playing).setUsesChronometer(playing);
			}
			else {
				MediaStyle style = new MediaStyle();
				style.setMediaSession(token);
				style.setShowActionsInCompactView(compact);
				notificationBuilder.setStyle(style);
				notificationBuilder.setSmallIcon(R.drawable.icon24);
				notificationBuilder.setContentIntent(createContentIntent());
				notificationBuilder.setContentTitle(title);
				notificationBuilder.setContentText(subtitle);
				notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
				notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
				notificationBuilder.setOngoing(true);
				notificationBuilder.setOnlyAlertOnce(true);
				notificationBuilder.setGroup("GROUP");
				notificationBuilder.setGroupSummary(true);
				// When paused, setShowWhen(false) hides the time field, so no frozen or running
				// clock appears.
				notificationBuilder.setWhen(0L);
				notificationBuilder.setShowWhen(false);
				notificationBuilder.setUsesChronometer(true);
			}

			// Buttons are added in the order prev, play or pause, next. Prev and next appear only
			// when the session state allows them.
			if ((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
				notificationBuilder.addAction(prevAction);
			}

			// A single toggle button: pause while playing, play otherwise, always placed between
			// prev and next so the compact indices line up.
			notificationBuilder.addAction((MainActivity.isPlaying) ? pauseAction : playAction);

			if ((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
				notificationBuilder.addAction(nextAction);
			}

			Notification notification = notificationBuilder.build();

			// ロック画面
			Notification notificationLockscreen = null;
			// Same as the main notification, except that it is neither ongoing nor a group summary,
			// so this one can be dismissed.
			if (MainActivity.apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
				// The lockscreen copy adds a WearableExtender content icon; otherwise it repeats
				// the main notification's branches and button order.
				if (MainActivity.isPlaying) {
					MediaStyle style = new MediaStyle();
					style.setMediaSession(token);
					style.setShowActionsInCompactView(compact);
					lockscreenBuilder.setStyle(style);
					lockscreenBuilder.setSmallIcon(R.drawable.icon24);
					lockscreenBuilder.setContentIntent(createContentIntent());
					lockscreenBuilder.setContentTitle(title);
					lockscreenBuilder.setContentText(subtitle);
					lockscreenBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
					lockscreenBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
					lockscreenBuilder.setOngoing(false);
					lockscreenBuilder.setOnlyAlertOnce(true);
					lockscreenBuilder.setGroup("GROUP");
					lockscreenBuilder.setGroupSummary(false);
					lockscreenBuilder.setWhen(start);
					lockscreenBuilder.setShowWhen(playing).setUsesChronometer(playing);
					NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
					extender.setContentIcon(R.drawable.icon24);
					lockscreenBuilder.extend(extender);
				}
				else {
					MediaStyle style = new MediaStyle();
					style.setMediaSession(token);
					style.setShowActionsInCompactView(compact);
					lockscreenBuilder.setStyle(style);
					lockscreenBuilder.setSmallIcon(R.drawable.icon24);
					lockscreenBuilder.setContentIntent(createContentIntent());
					lockscreenBuilder.setContentTitle(title);
					lockscreenBuilder.setContentText(subtitle);
					lockscreenBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
					lockscreenBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
					lockscreenBuilder.setOngoing(false);
					lockscreenBuilder.setOnlyAlertOnce(true);
					lockscreenBuilder.setGroup("GROUP");
					lockscreenBuilder.setGroupSummary(false);
					lockscreenBuilder.setWhen(0L);
					lockscreenBuilder.setShowWhen(false);
					lockscreenBuilder.setUsesChronometer(true);
					NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
					extender.setContentIcon(R.drawable.icon24);
					lockscreenBuilder.extend(extender);
				}

				if ((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
					lockscreenBuilder.addAction(prevAction);
				}

				lockscreenBuilder.addAction((MainActivity.isPlaying) ? pauseAction : playAction);

				if ((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
					lockscreenBuilder.addAction(nextAction);
				}

				notificationLockscreen = lockscreenBuilder.build();
			}

			// On the first call the service is started (startForegroundService on Android 8.0 and
			// up) and then promoted with startForeground using the freshly built notifications;
			// the flag then sends every later call to notify.
			if (!foregroundStarted) {
				Intent intent = new Intent(context, MusicService.class);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					context.startForegroundService(intent);
				else
					context.startService(intent);
				musicService.startForeground(1, notification);
				if (MainActivity.apiLevel >= Build.VERSION_CODES.LOLLIPOP)
					musicService.startForeground(2, notificationLockscreen);
				foregroundStarted = true;
			}
			else {
				// Reposting with the same ids 1 and 2 replaces the shown notifications in place,
				// and setOnlyAlertOnce keeps these updates from alerting again.
				notificationManager.notify(1, notification);
				if (MainActivity.apiLevel >= Build.VERSION_CODES.LOLLIPOP)
					notificationManager.notify(2, notificationLockscreen);
			}
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only the five actions in the constructor's filter are delivered to this registered
		// receiver, so each case maps one button to its callback.
		switch (action) {
			case "net.branolia.UsefulMusicPlayer.play":
				// Every case goes through the static MusicService.mediaSessionCallback, which must
				// be set before any button is tapped.
				MusicService.mediaSessionCallback.onPlay();
				break;
			case "net.branolia.UsefulMusicPlayer.stop":
				MusicService.mediaSessionCallback.onStop();
				break;
			case "net.branolia.UsefulMusicPlayer.pause":
				MusicService.mediaSessionCallback.onPause();
				break;
			case "net.branolia.UsefulMusicPlayer.next":
				MusicService.mediaSessionCallback.onSkipToNext();
				break;
			case "net.branolia.UsefulMusicPlayer.prev":
				MusicService.mediaSessionCallback.onSkipToPrevious();
				break;
		}
	}

}
