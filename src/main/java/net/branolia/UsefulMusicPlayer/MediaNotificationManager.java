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

import androidx.core.graphics.drawable.IconCompat;

import e.h.c.h_2;
import e.h.c.i_2;
import e.h.c.l;
import e.q.u.a;

/**
 * Receives the play, stop, pause, next and prev broadcasts from the notification buttons and
 * forwards each to MusicService.mediaSessionCallback; it also builds the playback notifications.
 */
public class MediaNotificationManager extends BroadcastReceiver {

	public static Context context;

	public static MusicService musicService;

	public static NotificationManager notificationManager;
	public static h_2 playAction;
	public static h_2 pauseAction;
	public static h_2 nextAction;
	public static h_2 prevAction;
	public static boolean foregroundStarted = false;
	public static i_2 notificationBuilder;
	public static i_2 lockscreenBuilder;
	public static boolean playing;
	public static CharSequence title = "";
	public static CharSequence subtitle = "";

	/**
	 * All state is static, so each new instance replaces the service, context and actions that
	 * earlier instances set.
	 */
	public MediaNotificationManager(MusicService service) {
		musicService = service;
		context = musicService.getBaseContext();
		String pkg = musicService.getPackageName();

		// All five broadcast PendingIntents share request code 100 and differ only by action, so
		// each is kept apart by its intent action. FLAG_CANCEL_CURRENT replaces any earlier intent
		// with the same action.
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

		playAction = new h_2(R.drawable.saisei24, "play", playIntent);
		IconCompat i = IconCompat.b(null, "", R.drawable.stop24);
		new Bundle();
		if (i.f() == 2)
			i.c();
		i_2.e("stop");
		pauseAction = new h_2(R.drawable.teisi24, "pause", pauseIntent);
		nextAction = new h_2(R.drawable.okuri24, "next", nextIntent);
		prevAction = new h_2(R.drawable.modosi24, "prev", prevIntent);

		IntentFilter filter = new IntentFilter();
		filter.addAction("net.branolia.UsefulMusicPlayer.play");
		filter.addAction("net.branolia.UsefulMusicPlayer.stop");
		filter.addAction("net.branolia.UsefulMusicPlayer.pause");
		filter.addAction("net.branolia.UsefulMusicPlayer.next");
		filter.addAction("net.branolia.UsefulMusicPlayer.prev");
		// Registered on the service with the five actions above, and each broadcast intent is
		// limited to this package through setPackage.
		musicService.registerReceiver(this, filter);

		notificationManager = (NotificationManager) musicService.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// Clears notifications left from an earlier run; any failure is ignored.
			notificationManager.cancelAll();
		}
		catch (Exception e) {
		}

		// Android 8.0 (api level 26)
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			// The channel id must match the "MyChannelId" used by both builders in
			// updateNotification.
			String CHANNEL_ID = "MyChannelId"; // The id of the channel.
			CharSequence name = "Media playback"; // The user-visible name of the channel.
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
			mChannel.setDescription("Useful Music Player controls");
			mChannel.setShowBadge(false);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(mChannel);
		}
	}

	/**
	 * 通知のコンテントIntentを作成
	 */
	public final PendingIntent createContentIntent() {
		Intent openUI = new Intent(musicService, MainActivity.class);
		openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(musicService, 100, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * 通知を更新する
	 */
	public void updateNotification(MediaMetadataCompat metadata, PlaybackStateCompat state, MediaSessionCompat.Token token) {
		notificationBuilder = new i_2(musicService, "MyChannelId");
		lockscreenBuilder = null;
		if (MainActivity.apiLevel >= 21)
			lockscreenBuilder = new i_2(musicService, "MyChannelId");

		title = "";
		subtitle = "";
		if (metadata != null) {
			MediaDescriptionCompat description = metadata.b();
			title = description.b;
			subtitle = description.c;
		}
		playing = MainActivity.isPlaying;
		// The start time goes back by the playback position so that the notification clock shows
		// elapsed time. For example, at 30000 ms into a track, start is now minus 30000. When
		// paused, the start time stays 0.
		long start = 0;
		try {
			// 再生位置を差し引いた開始時刻
			if (playing)
				start = System.currentTimeMillis() - MainActivity.playbackPosition;
		}
		catch (Exception e) {
		}

		try {
			if (MainActivity.isPlaying) {
				a style = new a();
				style.c = token;
				style.b = new int[]{0, 1, 2};
				if (notificationBuilder.j != style) {
					notificationBuilder.j = style;
					style.d(notificationBuilder);
				}
				notificationBuilder.q.icon = R.drawable.icon24;
				notificationBuilder.f = createContentIntent();
				notificationBuilder.g(title);
				notificationBuilder.f(subtitle);
				notificationBuilder.g = 1;
				notificationBuilder.m = "msg";
				notificationBuilder.h(2, true);
				notificationBuilder.h(8, true);
				notificationBuilder.k = "GROUP";
				notificationBuilder.l = true;
				notificationBuilder.q.when = start;
				notificationBuilder.i = notificationBuilder.h = playing;
			}
			else {
				a style = new a();
				style.c = token;
				style.b = new int[]{0, 1, 2};
				if (notificationBuilder.j != style) {
					notificationBuilder.j = style;
					style.d(notificationBuilder);
				}
				notificationBuilder.q.icon = R.drawable.icon24;
				notificationBuilder.f = createContentIntent();
				notificationBuilder.g(title);
				notificationBuilder.f(subtitle);
				notificationBuilder.g = 1;
				notificationBuilder.m = "msg";
				notificationBuilder.h(2, true);
				notificationBuilder.h(8, true);
				notificationBuilder.k = "GROUP";
				notificationBuilder.l = true;
				notificationBuilder.q.when = 0L;
				notificationBuilder.h = false;
				notificationBuilder.i = true;
			}

			// Buttons are added in the order prev, play or pause, next. Prev and next appear only
			// when the session state allows them, so the indices 0, 1 and 2 in the compact view
			// refer to a varying set of buttons.
			if ((state.e & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
				notificationBuilder.b.add(prevAction);
			}

			notificationBuilder.b.add((MainActivity.isPlaying) ? pauseAction : playAction);

			if ((state.e & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
				notificationBuilder.b.add(nextAction);
			}

			Notification notification = notificationBuilder.a();

			// ロック画面
			Notification notificationLockscreen = null;
			// Same as the main notification, except that flag 2 is passed false and the second
			// boolean field l is false, so this one can be dismissed.
			if (MainActivity.apiLevel >= 21) {
				if (MainActivity.isPlaying) {
					a style = new a();
					style.c = token;
					style.b = new int[]{0, 1, 2};
					if (lockscreenBuilder.j != style) {
						lockscreenBuilder.j = style;
						style.d(lockscreenBuilder);
					}
					lockscreenBuilder.q.icon = R.drawable.icon24;
					lockscreenBuilder.f = createContentIntent();
					lockscreenBuilder.g(title);
					lockscreenBuilder.f(subtitle);
					lockscreenBuilder.g = 1;
					lockscreenBuilder.m = "msg";
					lockscreenBuilder.h(2, false);
					lockscreenBuilder.h(8, true);
					lockscreenBuilder.k = "GROUP";
					lockscreenBuilder.l = false;
					lockscreenBuilder.q.when = start;
					lockscreenBuilder.i = lockscreenBuilder.h = playing;
					l extender = new l();
					extender.f = R.drawable.icon24;
					lockscreenBuilder.b(extender);
				}
				else {
					a style = new a();
					style.c = token;
					style.b = new int[]{0, 1, 2};
					if (lockscreenBuilder.j != style) {
						lockscreenBuilder.j = style;
						style.d(lockscreenBuilder);
					}
					lockscreenBuilder.q.icon = R.drawable.icon24;
					lockscreenBuilder.f = createContentIntent();
					lockscreenBuilder.g(title);
					lockscreenBuilder.f(subtitle);
					lockscreenBuilder.g = 1;
					lockscreenBuilder.m = "msg";
					lockscreenBuilder.h(2, false);
					lockscreenBuilder.h(8, true);
					lockscreenBuilder.k = "GROUP";
					lockscreenBuilder.l = false;
					lockscreenBuilder.q.when = 0L;
					lockscreenBuilder.h = false;
					lockscreenBuilder.i = true;
					l extender = new l();
					extender.f = R.drawable.icon24;
					lockscreenBuilder.b(extender);
				}

				if ((state.e & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
					lockscreenBuilder.b.add(prevAction);
				}

				lockscreenBuilder.b.add((MainActivity.isPlaying) ? pauseAction : playAction);

				if ((state.e & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
					lockscreenBuilder.b.add(nextAction);
				}

				notificationLockscreen = lockscreenBuilder.a();
			}

			// On the first update the service is started, as a foreground service on API 26 and
			// up, and it is then promoted with both notifications. Later updates only re-post them
			// under the same ids 1 and 2.
			if (!foregroundStarted) {
				Intent intent = new Intent(context, MusicService.class);
				Object object = e.h.d.a.a;
				if (Build.VERSION.SDK_INT >= 26)
					context.startForegroundService(intent);
				else
					context.startService(intent);
				musicService.startForeground(1, notification);
				if (MainActivity.apiLevel >= 21)
					musicService.startForeground(2, notificationLockscreen);
				foregroundStarted = true;
			}
			else {
				notificationManager.notify(1, notification);
				if (MainActivity.apiLevel >= 21)
					notificationManager.notify(2, notificationLockscreen);
			}
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Unknown actions fall through with no effect; a null action would throw in the switch.
		switch (action) {
			case "net.branolia.UsefulMusicPlayer.play":
				MusicService.mediaSessionCallback.d();
				break;
			case "net.branolia.UsefulMusicPlayer.stop":
				MusicService.mediaSessionCallback.j();
				break;
			case "net.branolia.UsefulMusicPlayer.pause":
				MusicService.mediaSessionCallback.c();
				break;
			case "net.branolia.UsefulMusicPlayer.next":
				MusicService.mediaSessionCallback.g();
				break;
			case "net.branolia.UsefulMusicPlayer.prev":
				MusicService.mediaSessionCallback.h();
				break;
		}
	}

}
