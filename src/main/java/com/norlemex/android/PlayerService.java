/*
 * Plays internet radio stations in a long-lived service and keeps a foreground media notification,
 * the media session or remote control client, and AppState in step with playback. Requests come
 * from three places: bound callers through LocalBinder, notification and media-button intents
 * through onStartCommand and handleIntent, and session callbacks on API 21 and later. These
 * requests lead to startPlayback, stopPlayback, togglePlayPause, the skip methods or closeService.
 * Player errors, audio focus changes, headset unplugging, a network retry loop and a sleep timer
 * call the same methods. onCreate has to run before any of them, because it creates the player,
 * broadcastIntent, audioManager and the media session they use.
 */
package com.norlemex.android;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import app.station.Station;
import app.ui.AppState;
import app.ui.NetworkChecker;
import app.ui.RendererFactory;

import java.util.Vector;

/**
 * Bound and started service that owns the single player and uses AppState.isPlaying as the shared
 * playing flag. The UI learns about state through broadcasts; broadcastIntent is reused, so its
 * action is overwritten before every send.
 */
public class PlayerService extends Service {
    /**
     * Static, so it is shared beyond one service instance. It is set when a focus loss paused live
     * playback, so the next AUDIOFOCUS_GAIN resumes it. It is cleared on resume, on a loss while
     * stopped and when startPlayback is granted focus. While it is set, onPlayerError reports no
     * server error.
     */
    private static boolean pausedByFocusLoss;
    /**
     * Assigned by requestAudioFocus and again in onDestroy. buildNotification and the pre-21
     * remote control client read it, so it must be set before either runs.
     */
    AudioManager audioManager;
    /**
     * Both locks are created anew on every startPlayback. They are released by stopPlayback,
     * onPlayerError, onDestroy and the next start, and are null until the first start, hence the
     * null checks.
     */
    PowerManager.WakeLock wakeLock;
    WifiManager.WifiLock wifiLock;
    /**
     * Parsed from the selected station's streaming string on each start; its text picks HLS or
     * progressive loading.
     */
    Uri streamUri;
    /**
     * Default shared preferences; the headset receiver reads them for the "pref_headslistener"
     * switch.
     */
    SharedPreferences preferences;

    /**
     * Application context from onCreate, used for toasts, receivers and the player, so it does not
     * depend on any activity.
     */
    private Context context;
    /**
     * Registered in onCreate, then unregistered and nulled in onDestroy, so a second teardown
     * skips the unregister.
     */
    HeadsetUnplugReceiver headsetReceiver;
    IntentFilter noisyFilter;
    /**
     * Created once in onCreate and reused for every station. onDestroy releases it and sets it to
     * null, after which the playback methods cannot run.
     */
    private SimpleExoPlayer player;
    /**
     * Used only below API 21, where it takes the place of the media session.
     */
    RemoteControlClient remoteControlClient;
    private final IBinder binder = new LocalBinder();
    /**
     * Carries only an action and no extras, so the UI tells events apart by the action alone.
     */
    Intent broadcastIntent;
    /**
     * Created with no looper argument, so it posts to the thread that built the service;
     * retryRunnable and the restarts it triggers run there.
     */
    private Handler handler = new Handler();
    /**
     * Built in onCreate and first posted by onPlayerError; retryPending decides whether it keeps
     * going.
     */
    Runnable retryRunnable;
    /**
     * True while retryRunnable keeps rescheduling itself. It is cleared once a network check
     * succeeds or the player closes, and it keeps a second error from starting a second loop.
     */
    boolean retryPending = false;

    /**
     * Used as the notification channel's name and description on API 26+.
     */
    String defaultTitle = "hindi FM Radio";
    /**
     * Created once in onCreate with the package-name user agent and shared by the HLS and
     * progressive source factories.
     */
    DataSource.Factory dataSourceFactory;
    /**
     * Holds the most recent HLS source; progressive sources stay local to startPlayback.
     */
    HlsMediaSource hlsSource;

    /**
     * stationName, bitrate and bitrateText are filled by startPlayback from the selected station
     * and feed the notification. bitrate comes from getDial, and bitrateText is "Bitrate " plus
     * that value. All three are empty until the first start.
     */
    String stationName = "";
    String bitrateText = "";
    String bitrate = "";
    /**
     * Holds the caller's Vector itself rather than a copy, so later changes by the caller are seen
     * here.
     */
    private Vector<Station> stations = new Vector<Station>();

    /**
     * Posts only sleepTimerRunnable and is kept apart from handler; both run on the thread that
     * created the service.
     */
    private Handler sleepHandler = new Handler();
    Runnable sleepTimerRunnable;
    /**
     * Starts true and is set to true again by each startSleepTimer. cancelSleepTimer clears it, so
     * a runnable that still fires stops nothing.
     */
    private boolean sleepTimerActive = true;

    /**
     * Builds a notification button that sends its action back to this service, where
     * onStartCommand hands it to handleIntent. Every button uses request code 1 and no flags, but
     * their intents differ in action, so Android keeps a separate PendingIntent for each. The
     * title passed in is the action string itself.
     */
    @TargetApi(20)
    private Notification.Action buildAction(int icon, String title, String action) {
        Intent intent = new Intent(getApplicationContext(), PlayerService.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        return new Notification.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Dispatches by action, compared ignoring case; null or unknown actions do nothing. On API 21+
     * the request goes through the session's transport controls, so mediaCallback both runs the
     * service method and publishes the session state. Older versions call the service methods
     * directly. Play and Pause both end in togglePlayPause, so the result follows
     * AppState.isPlaying rather than the button pressed.
     */
    private void handleIntent(Intent intent) {
        String str = intent.getAction();
        if ((str != null)) {
            if (str.equalsIgnoreCase("com.norlemex.Action_Play")) {
                if (Build.VERSION.SDK_INT >= 21) {
                     transportControls.play();
                } else {
                    togglePlayPause();
                }
            } else if (str.equalsIgnoreCase("com.norlemex.Action_Pause")) {
                if (Build.VERSION.SDK_INT >= 21) {
                     transportControls.pause();
                } else {
                    togglePlayPause();
                }
            } else if (str.equalsIgnoreCase("com.norlemex.Action_Previous")) {
                if (Build.VERSION.SDK_INT >= 21) {
                     transportControls.skipToPrevious();
                } else {
                    skipToPrevious();
                }
            } else if (str.equalsIgnoreCase("com.norlemex.Action_Next")) {
                if (Build.VERSION.SDK_INT >= 21) {
                     transportControls.skipToNext();
                } else {
                    skipToNext();
                }
            } else if (str.equalsIgnoreCase("com.norlemex.Action_Close")) {
                // The media session only exists from API 21 on
                if (Build.VERSION.SDK_INT >= 21) {
                    transportControls.stop();
                }
                // Runs on every version. transportControls.stop() reaches onStop, which does
                // nothing, so this call performs the shutdown.
                closeService();
            }
        }
    }


    private MediaSessionCompat mediaSession;
    private MediaControllerCompat.TransportControls transportControls;
    /**
     * Called once from onCreate on API 21+. The transport controls come from the session's own
     * controller, so commands sent through them come back into mediaCallback. The initial state is
     * published before the callback is attached.
     */
    @TargetApi(21)
    private void initMediaSession() {
        mediaSession = new MediaSessionCompat(this, PlayerService.class.getSimpleName());
        transportControls = mediaSession.getController().getTransportControls();
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(true);

        setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        mediaSession.setCallback(mediaCallback);
    }

    /**
     * The only caller, buildNotification, passes the station name as title and artist, the bitrate
     * text as album, and zeros for the numbers. API 21+ writes to the media session. Older
     * versions write to remoteControlClient and, from API 18, also report a playing state at speed
     * 1.0 with mediaId in the position argument.
     */
    private void updateMetadata(String artist, String artist1, String artist2, long duration, long mediaId, long length) {
        if (Build.VERSION.SDK_INT >= 21) {
            MediaMetadata mediaMetadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, artist)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artist1)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, artist2)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
                    .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, length)
                    .build();
            mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(mediaMetadata));
        } else {
            // editMetadata(true) starts from empty metadata, so values from an earlier station are
            // not carried over.
            RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, artist);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist1);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, artist2);
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, length);
            editor.apply();
            if (Build.VERSION.SDK_INT >= 18) {
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING,
                        mediaId, 1.0f);
            }
        }
    }

    /**
     * Each session callback runs the service action first and then publishes the new playback
     * state; onStop() does nothing and onMediaButtonEvent() reports the intent as not handled.
     */
    private MediaSessionCompat.Callback mediaCallback =
            new MediaSessionCompat.Callback() {
                @Override
                public void onPause() {
                    togglePlayPause();
                    setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    super.onPause();
                }

                @Override
                public void onPlay() {
                    togglePlayPause();
                    setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    super.onPlay();
                }

                @Override
                public void onSkipToNext() {
                    skipToNext();
                    // The skipping state stays until the next play or pause callback.
                    // getAvailableActions has no case for it and returns its default mask.
                    setPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
                    super.onSkipToPrevious();
                }

                @Override
                public void onSkipToPrevious() {
                    skipToPrevious();
                    setPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS);
                    super.onSkipToNext();
                }

                @Override
                public void onStop() {
                }

                @Override
                public boolean onMediaButtonEvent(Intent intent) {
                    return false;
                }
            };

    /**
     * Fetches audioManager again on each call and asks for lasting focus on the music stream, with
     * focusListener receiving later changes. It returns true only when the request is granted.
     * onCreate ignores the result, and startPlayback uses it to clear pausedByFocusLoss.
     */
    private boolean requestAudioFocus(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean whenReady, int playbackState) {
            // Maps the player state to broadcasts: ready and state 3 send Action_Play, any other
            // state while whenReady is true sends Action_Buffering, and not whenReady sends
            // Action_Pause. AppState.lastAction keeps the last play or pause action for UI that
            // was not listening.
            // 3 is the player's ready state
            if (whenReady && playbackState == Player.STATE_READY) {
                AppState.lastAction = "com.norlemex.Action_Play";
                broadcastIntent.setAction("com.norlemex.Action_Play");
                sendBroadcast(broadcastIntent);
            } else if (whenReady) {
                broadcastIntent.setAction("com.norlemex.Action_Buffering");
                sendBroadcast(broadcastIntent);
            } else if (!whenReady) {
                AppState.lastAction = "com.norlemex.Action_Pause";
                broadcastIntent.setAction("com.norlemex.Action_Pause");
                sendBroadcast(broadcastIntent);
            }
        }

        // Stops the player and releases both locks here, whatever the network check finds; the
        // check's callback then tells a lost connection from a failing server. Both outcomes clear
        // isPlaying and rebuild the notification, but only the lost connection starts the retry
        // loop. If the device is online but pausedByFocusLoss is set, the callback does nothing.
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            int errorCode = error.type;
            if (player != null) {
                player.stop();
            }

            NetworkChecker networkChecker = new NetworkChecker(new NetworkChecker.NetworkCheckCallback() {
                @Override
                public void onChecked(Boolean isConnected) {
                    if (!isConnected) {
                        Toast.makeText(context, "Internet Unavailable, Please Check your Internet connection.", Toast.LENGTH_LONG).show();
                        // Broadcast the network error state
                        AppState.lastAction = "com.norlemex.Action_Network_Failure";
                        broadcastIntent.setAction("com.norlemex.Action_Network_Failure");
                        sendBroadcast(broadcastIntent);
                        AppState.isPlaying = false;
                        // Rebuilt after isPlaying is cleared, so the notification offers Play;
                        // the same id 101 replaces the existing notification instead of adding
                        // one.
                        startForeground(101, buildNotification());

                        // START periodic retry here if not already retrying:
                        if (!retryPending) {
                            retryPending = true;
                            // post runs the first check without delay, and the runnable then
                            // reposts itself every 10 seconds.
                            handler.post(retryRunnable);
                        }
                    } else if (!pausedByFocusLoss) {
                        Toast.makeText(context, AppState.currentStationName + " - Server Unavailable. Try Again Later.", Toast.LENGTH_LONG).show();
                        // Broadcast the media error state
                        AppState.lastAction = "com.norlemex.Action_Error";
                        broadcastIntent.setAction("com.norlemex.Action_Error");
                        sendBroadcast(broadcastIntent);
                        AppState.isPlaying = false;
                        startForeground(101, buildNotification());
                    }
                }
            });
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        // This override and the ones below either do nothing or call the interface's default, so
        // only onPlayerStateChanged and onPlayerError affect the service.
        @Override
        @Deprecated
        public void onSeekProcessed() {
            Player.EventListener.super.onSeekProcessed();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Player.EventListener.super.onRepeatModeChanged(repeatMode);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Player.EventListener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Player.EventListener.super.onIsLoadingChanged(isLoading);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int playbackState) {
            Player.EventListener.super.onPlayWhenReadyChanged(playWhenReady, playbackState);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Player.EventListener.super.onPlaybackStateChanged(playbackState);
        }

        @Override
        public void onLoadingChanged(boolean isLooping) {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Player.EventListener.super.onPositionDiscontinuity(reason);
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int mediaItemTransitionReason) {
            Player.EventListener.super.onMediaItemTransition(mediaItem, mediaItemTransitionReason);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.EventListener.super.onTimelineChanged(timeline, reason);
        }

        @Override
        @Deprecated
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Player.EventListener.super.onIsPlayingChanged(isPlaying);
        }
    };
    /**
     * Pausing and resuming both go through togglePlayPause, so they depend on AppState.isPlaying.
     * For example, while playing, a call takes transient focus: togglePlayPause stops and the flag
     * is set. On gain, the flag makes togglePlayPause restart the station and is then cleared.
     * Other focus values, such as a loss that allows ducking, match no case and leave playback as
     * it is.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (pausedByFocusLoss) {
                        // isPlaying is false after the focus-loss pause, so the toggle restarts
                        // the current station through startPlayback.
                        togglePlayPause();
                        pausedByFocusLoss = false;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Stopped for long time
                    if (AppState.isPlaying) {
                        togglePlayPause();
                        pausedByFocusLoss = true;
                    } else {
                        // Losing focus while already stopped clears the flag, so the next gain
                        // starts nothing.
                        pausedByFocusLoss = false;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time
                    if (AppState.isPlaying) {
                        togglePlayPause();
                        pausedByFocusLoss = true;
                    } else {
                        pausedByFocusLoss = false;
                    }
                    break;
            }
        }
    };

    /**
     * Needs mediaSession, so it is valid only on API 21+ after initMediaSession. The position is
     * reported as unknown and the speed as 0, and the allowed actions come from
     * getAvailableActions.
     */
    private void setPlaybackState(int state) {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        builder.setActions(getAvailableActions(state));
        builder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f);
        mediaSession.setPlaybackState(builder.build());
    }

    /**
     * Returns a fixed action mask per state: 3379 while playing, 3125 when paused, 3126 when
     * stopped, and 3639 for any other state, such as the two skipping states the callbacks set.
     */
    private long getAvailableActions(int state) {
        long l = 3639L;
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            l = 3379L;
        } else if (state == PlaybackStateCompat.STATE_PAUSED) {
            l = 3125L;
        } else if (state == PlaybackStateCompat.STATE_STOPPED) {
            l = 3126L;
        }
        return l;
    }

    /**
     * Builds the foreground notification from stationName, bitrateText and isPlaying, so update
     * those first. It needs audioManager to be set. It also pushes metadata when Bluetooth A2DP is
     * on.
     */
    private Notification buildNotification() {
        // Update metadata for Bluetooth if needed
        if (audioManager.isBluetoothA2dpOn()) {
            updateMetadata(stationName, stationName, bitrateText, 0L, 0L, 0L);
        }

        Notification notification;

        if (Build.VERSION.SDK_INT >= 21) {
            // =========== MEDIA STYLE >= API 21 ===========
            Notification.MediaStyle mediaStyle = new Notification.MediaStyle();

            // Tap notification opens app
            Intent pendingIntent = new Intent("android.intent.action.MAIN");
            pendingIntent.setClass(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top instead of
            // stacking another copy.
            pendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent appIntent = PendingIntent.getActivity(context, 0, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Delete intent for close button
            Intent deleteIntent = new Intent(getApplicationContext(), PlayerService.class);
            deleteIntent.setAction("com.norlemex.Action_Close");
            // The delete intent fires when the user dismisses the notification, which closes the
            // service. It matches the Close button's intent and request code, so both share one
            // PendingIntent.
            PendingIntent pdeleteIntent = PendingIntent.getService(getApplicationContext(), 1, deleteIntent, 0);

            // Scale bitmap for notification icon
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
            // The splash drawable is decoded on every rebuild and scaled to 128 by 128 pixels
            // without filtering for the large icon.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 128, 128, false);

            // Build the notification
            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_hr)
                    .setLargeIcon(scaledBitmap)
                    .setContentTitle(stationName)
                    .setContentText(bitrateText)
                    .setContentIntent(appIntent)
                    .setDeleteIntent(pdeleteIntent)
                    .setStyle(mediaStyle);

            // Add actions
            builder.addAction(buildAction(
                    R.drawable.ic_skip_previous_black_24dp,
                    "com.norlemex.Action_Previous",
                    "com.norlemex.Action_Previous"
            ));
            // Playing shows Pause and stopped shows Play, so the middle button reflects isPlaying
            // at build time. The notification has to be rebuilt after each change, as the start,
            // stop and error paths do.
            if (!AppState.isPlaying) {
                builder.addAction(buildAction(
                        R.drawable.ic_play_circle_filled_black_24dp,
                        "com.norlemex.Action_Play",
                        "com.norlemex.Action_Play"
                ));
            } else {
                builder.addAction(buildAction(
                        R.drawable.ic_pause_circle_filled_black_24dp,
                        "com.norlemex.Action_Pause",
                        "com.norlemex.Action_Pause"
                ));
            }
            builder.addAction(buildAction(
                    R.drawable.ic_skip_next_black_24dp,
                    "com.norlemex.Action_Next",
                    "com.norlemex.Action_Next"
            ));
            builder.addAction(buildAction(
                    R.drawable.ic_baseline_cancel_24,
                    "com.norlemex.Action_Close",
                    "com.norlemex.Action_Close"
            ));

            // Four actions were added in the order previous, play or pause, next and close, so
            // indices 0 to 3 put all of them in the compact view.
            mediaStyle.setShowActionsInCompactView(0, 1, 2, 3);

            // NOTIFICATION CHANNEL (API 26+)
            if (Build.VERSION.SDK_INT >= 26) {
                // Creating a channel with an id that already exists still leaves one channel, so
                // repeating this on every rebuild adds none. Low importance makes the channel
                // silent.
                String CHANNEL_ID = "3333";
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        defaultTitle,
                        NotificationManager.IMPORTANCE_LOW // valid for API 26+
                );
                channel.setDescription(defaultTitle);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
                builder.setChannelId(CHANNEL_ID);
            } else {
                // Below API 26, the priority plays the channel's role.
                builder.setPriority(Notification.PRIORITY_LOW);
            }

            notification = builder.build();

        } else {
            // =================== COMPAT NOTIFICATION API < 21 ====================
            // Tap opens app
            Intent pendingIntent = new Intent("android.intent.action.MAIN");
            pendingIntent.setClass(context, MainActivity.class);
            pendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent appIntent = PendingIntent.getActivity(context, 0, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Previous action
            Intent previousIntent = new Intent(this, PlayerService.class);
            previousIntent.setAction("com.norlemex.Action_Previous");
            PendingIntent previousPendingIntent = PendingIntent.getService(this, 0, previousIntent, 0);

            // Close action
            Intent closeIntent = new Intent(this, PlayerService.class);
            // closeIntent becomes the play or pause button's intent, not the close one. Its action
            // is Pause while stopped and Play while playing; below API 21 handleIntent toggles for
            // both, so the button still flips the state. The three service PendingIntents with
            // request code 0 differ by action.
            Intent deleteIntent = new Intent(getApplicationContext(), PlayerService.class);
            deleteIntent.setAction("com.norlemex.Action_Close");
            PendingIntent pdeleteIntent = PendingIntent.getService(getApplicationContext(), 1, deleteIntent, 0);

            // Play/Pause action
            if (!AppState.isPlaying) {
                closeIntent.setAction("com.norlemex.Action_Pause");
            } else {
                closeIntent.setAction("com.norlemex.Action_Play");
            }
            PendingIntent playPauseIntent = PendingIntent.getService(this, 0, closeIntent, 0);

            // Next action
            Intent nextIntent = new Intent(this, PlayerService.class);
            nextIntent.setAction("com.norlemex.Action_Next");
            PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, nextIntent, 0);

            String channelId = "3333";
            // Channels do not exist below API 26, and this branch runs only below API 21, so
            // NotificationCompat ignores channelId here.
            androidx.core.app.NotificationCompat.Builder compatBuilder = new androidx.core.app.NotificationCompat.Builder(this, channelId);
            compatBuilder.setContentTitle(stationName);
            compatBuilder.setTicker(stationName);
            compatBuilder.setContentText(bitrateText);
            compatBuilder.setSmallIcon(R.drawable.ic_stat_hr);
            compatBuilder.setDeleteIntent(pdeleteIntent);
            compatBuilder.setPriority(Notification.PRIORITY_LOW);
            compatBuilder.setContentIntent(appIntent);
            // Marked ongoing; the Close action sends the same delete PendingIntent that dismissing
            // would.
            compatBuilder.setOngoing(true);
            compatBuilder.addAction(android.R.drawable.ic_media_previous, "Prev", previousPendingIntent);

            if (!AppState.isPlaying) {
                compatBuilder.addAction(android.R.drawable.ic_media_play, "Play", playPauseIntent);
            } else {
                compatBuilder.addAction(android.R.drawable.ic_media_pause, "Pause", playPauseIntent);
            }

            compatBuilder.addAction(android.R.drawable.ic_media_next, "Next", nextPendingIntent);
            compatBuilder.addAction(android.R.drawable.ic_notification_clear_all, "Close", pdeleteIntent);

            // Returns directly, bypassing the shared return used by the API 21+ branch.
            return compatBuilder.build();
        }

        return notification;
    }


    /**
     * Clears isPlaying and broadcasts Action_Pause before stopping, so the UI does not keep
     * showing a playing state. The notification is removed before stopSelf.
     */
    public void closeService() {
        // Only pauses the player here; releasing the player and the locks is left to onDestroy.
        player.setPlayWhenReady(false);
        AppState.isPlaying = false;
        // A closed player stays closed when the network comes back.
        retryPending = false;
        broadcastIntent.setAction("com.norlemex.Action_Pause");
        sendBroadcast(broadcastIntent);
        stopForeground(true);
        // The system calls onDestroy once the service is stopped and no client is still bound to
        // it.
        stopSelf();
    }


    /**
     * Replaces the list without starting playback or checking AppState.selectedIndex against the
     * new size.
     */
    public void setStations(Vector<Station> list) {
        stations = list;
    }

    /**
     * Runs the full onDestroy teardown on request from a bound caller.
     */
    public void destroy() {
        onDestroy();
    }

    /**
     * An index at or past the end falls back to 0; for example, selectedIndex 7 with 5 stations
     * plays station 0. A null or empty list does nothing and, unlike startPlayback, shows no
     * toast.
     */
    public void playIfStationsLoaded() {
        if (stations != null && !stations.isEmpty() && stations.size() > 0) {
            if (stations.size() <= AppState.selectedIndex) {
                AppState.selectedIndex = 0;
            }
            startPlayback();
        }
    }

    /**
     * Returns the same LocalBinder on every bind. The service is also started through
     * onStartCommand, so it can be bound and started at once.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only callers in this package and in the same process can reach the
         * instance.
         */
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        // Order matters here. context must be set before the player and data source factory are
        // built, and broadcastIntent before any listener callback can send. requestAudioFocus
        // must run before the pre-21 branch registers on audioManager.
        preferences = PreferenceManager.getDefaultSharedPreferences(context = getApplicationContext());
        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(context, new RendererFactory(context));
        player = builder.build();
        // The user agent is built from the package name and sent with the stream requests made
        // through dataSourceFactory.
        String userAgent = Util.getUserAgent(context, context.getPackageName());
        dataSourceFactory = new DefaultDataSourceFactory(context, userAgent);
        player.addListener(playerListener);
        broadcastIntent = new Intent();
        requestAudioFocus(context);

        // Below API 21, media buttons and lock-screen controls go through a RemoteControlClient
        // registered with audioManager. From API 21 on, the media session takes that role.
        if (Build.VERSION.SDK_INT < 21) {
            if (remoteControlClient == null) {
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                // The media-button PendingIntent names no component and serves only to construct
                // the client.
                PendingIntent pendingMediaButtonIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
                remoteControlClient = new RemoteControlClient(pendingMediaButtonIntent);
                audioManager.registerRemoteControlClient(remoteControlClient);
            }
        } else if (mediaSession == null) {
            initMediaSession();
        }

        // While the network is down, check every 10 seconds and restart playback once it is back
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                // When retryPending is false, the run ends without reposting; this is how
                // closeService and onDestroy stop the loop.
                if (retryPending) {
                    NetworkChecker networkChecker = new NetworkChecker(new NetworkChecker.NetworkCheckCallback() {
                        @Override
                        public void onChecked(Boolean isConnected) {
                            // A check that ends after the player was closed starts nothing.
                            if (isConnected && retryPending) {
                                // Network is back! Try starting playback again
                                AppState.isPlaying = true;
                                startPlayback();
                                retryPending = false;
                                handler.removeCallbacks(retryRunnable);
                            }
                        }
                    });
                    // Reposts every 10 seconds whatever the check returns. A success removes the
                    // pending repost, and if the callback ran before this repost, the next run
                    // finds retryPending false and stops. For example, an outage that ends after
                    // 25 seconds gives checks at about 0, 10, 20 and 30 seconds, with the last one
                    // restarting playback.
                    handler.postDelayed(this, 10000); // every 10 seconds
                }
            }
        };

        // Register BroadcastReceiver
        noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        headsetReceiver = new HeadsetUnplugReceiver();
        // Registered on the application context, the same context onDestroy unregisters it from.
        context.registerReceiver(headsetReceiver, noisyFilter);
    }

    /**
     * Acts only when playback is live and the "pref_headslistener" preference is on. That
     * preference defaults to false, so nothing stops unless it was enabled. togglePlayPause then
     * takes its stop branch, and AppState.lastAction is left unchanged.
     */
    private class HeadsetUnplugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            if (i.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Check if playback is currently running
                boolean isPlaying = AppState.isPlaying;
                // Check user preference
                boolean shouldStopOnHeadphonesUnplug = preferences.getBoolean("pref_headslistener", false);

                if (isPlaying && shouldStopOnHeadphonesUnplug) {
                    togglePlayPause();
                    Toast.makeText(context, "Headset Unplugged! Radio Stopped", Toast.LENGTH_LONG).show();
                    broadcastIntent.setAction("com.norlemex.Action_Headset_Plug");
                    sendBroadcast(broadcastIntent);
                }
            }
        }
    }

    /**
     * Tears down in this order: the session or remote control client, audio focus, the player, the
     * locks, the headset receiver, the retry loop and the notification. AppState is then reset.
     * audioManager is fetched again before focus is abandoned.
     */
    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT < 21) {
            audioManager.unregisterRemoteControlClient(remoteControlClient);
        } else {
            mediaSession.release();
        }
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(focusListener);
        if (player != null) {
            player.stop();
            player.release();
            // Nulling the player makes the checks in onPlayerError and here skip it. The playback
            // methods do not check and need a live player.
            player = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (headsetReceiver != null) {
            context.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        // Ends the retry loop, whose next run would start playback on the released player.
        retryPending = false;
        // Removes the notification along with the foreground state.
        stopForeground(true);
        stopSelf();
        // AppState outlives the service, so these resets tell later screens that no station is
        // playing.
        AppState.isPlaying = false;
        AppState.currentStationName = "";
        super.onDestroy();
    }

    /**
     * With START_STICKY, the system may recreate the service after killing it and call this with a
     * null intent, which is skipped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
        return START_STICKY;
    }

    /**
     * Starts the station at AppState.selectedIndex, which must lie within the list or Vector.get
     * throws. The steps are: ask for focus, replace the locks, stop any current stream, publish
     * the station to AppState and the UI, prepare the matching source, play, then rebuild the
     * notification. An empty list shows a toast and changes nothing.
     */
    public void startPlayback() {
        if (stations == null || stations.isEmpty() || stations.size() == 0) {
            Toast.makeText(context, "Please select a radio from main playlist", Toast.LENGTH_LONG).show();
            return;
        }
        // A permanent focus loss ends the focus and no gain follows it, so each start asks again;
        // once it is granted, no pause by a focus loss is waiting to be resumed.
        if (requestAudioFocus(context)) {
            pausedByFocusLoss = false;
        }
        // Release locks held for a previous stream before acquiring new ones
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        // A high-performance Wi-Fi lock and a partial wake lock keep the network and CPU active
        // with the screen off. Both are acquired without a timeout and held until a stop, error or
        // destroy.
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TR::MyWifiLock");
        wifiLock.acquire();

        wakeLock = ((PowerManager) getApplicationContext().getSystemService(
                Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "TR::MyWakelockTag");
        wakeLock.acquire();

        ProgressiveMediaSource mediaSource;
        // Stops only when isPlaying is set; a player halted by onPlayerError or stopPlayback has
        // already been stopped.
        if (AppState.isPlaying) {
            if (player != null) {
                player.stop();
            }
        }

        stationName = stations.get(AppState.selectedIndex).getName();
        bitrate = stations.get(AppState.selectedIndex).getDial();
        bitrateText = "Bitrate " + bitrate;

        AppState.currentStationName = stationName;
        AppState.currentBitrate = bitrate;
        AppState.lastAction = "com.norlemex.Action_Play";

        // Action_Update is sent before preparing, so the UI can show the new name and bitrate
        // while the stream buffers.
        broadcastIntent.setAction("com.norlemex.Action_Update");
        sendBroadcast(broadcastIntent);

        String loadThisva = stations.get(AppState.selectedIndex).getStreaming();
        streamUri = Uri.parse(loadThisva);

        // Any "m3u8" in the address selects HLS, for example ".../live/playlist.m3u8"; anything
        // else, such as ".../stream.mp3", is loaded progressively. Chunkless preparation lets HLS
        // prepare from the playlist alone when it lists enough format data. Both factories use the
        // default load error policy, so failed loads end in onPlayerError.
        if (streamUri.toString().lastIndexOf("m3u8") != -1) {
            player.stop();
            HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
            factory.setAllowChunklessPreparation(true);
            factory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy() {});
            hlsSource = factory.createMediaSource(streamUri);
            player.prepare(hlsSource);
        } else {
            ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
            mediaSourceFactory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy() {
            });
            mediaSource = mediaSourceFactory.createMediaSource(streamUri);
            player.prepare(mediaSource);
        }

        // isPlaying is set as soon as playback is requested, before the stream is ready. The
        // buffering and play broadcasts tell the UI when sound starts.
        player.setPlayWhenReady(true);
        AppState.isPlaying = true;

        // Reusing id 101 replaces the current notification; the first start also puts the service
        // in the foreground.
        startForeground(101, buildNotification());
    }


    /**
     * Moves forward with wrap-around: with 5 stations, index 4 becomes 5 and then 0, and that
     * station starts at once. A null or empty list does nothing.
     */
    public void skipToNext() {
        if (stations == null || stations.isEmpty()) {
            return;
        }
        if (stations.size() > 0) {
            AppState.selectedIndex++;
            if (stations.size() <= AppState.selectedIndex) {
                AppState.selectedIndex = 0;
            }
            startPlayback();
        } else {
            Toast.makeText(context, "Please select a radio from main playlist", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves back with wrap-around: index 0 becomes -1 and then the last index, which is 4 for 5
     * stations.
     */
    public void skipToPrevious() {
        if (stations == null || stations.isEmpty()) {
            return;
        }
        if (stations.size() > 0) {
            AppState.selectedIndex--;
            if (AppState.selectedIndex == -1) {
                AppState.selectedIndex = stations.size() - 1;
            }
            startPlayback();
        } else {
            Toast.makeText(context, "Please select a radio from main playlist", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * isPlaying decides the branch: playing stops, otherwise the current station restarts from
     * scratch through startPlayback.
     */
    public void togglePlayPause() {
        if (AppState.isPlaying) {
            stopPlayback();
        } else {
            startPlayback();
        }
    }


    /**
     * Releases the locks and stops the player but keeps the service in the foreground, with the
     * notification rebuilt to offer Play. Needs a live player, so it cannot follow onDestroy.
     */
    public void stopPlayback() {
        // Release locks to avoid resource leaks
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

            player.setPlayWhenReady(false);
            player.stop();

        AppState.isPlaying = false;
        // Refresh the notification so it shows the play action
        startForeground(101, buildNotification());
    }

    /**
     * Starts at AppState.selectedIndex as it stands, so the caller must set it inside the new
     * list's range first.
     */
    public void setStationsAndPlay(Vector<Station> list) {
        stations = list;
        startPlayback();
    }

    /**
     * Replaces any pending timer, so only the latest call counts; for example, 30 minutes is
     * passed as 1,800,000 ms. postDelayed counts uptime, which pauses in deep sleep, but the
     * partial wake lock held while playing keeps it counting.
     */
    public void startSleepTimer(long millisInFuture) {
        if (sleepHandler != null) sleepHandler.removeCallbacks(sleepTimerRunnable);
        sleepTimerActive = true;
        sleepTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops only if the timer is still active and playback is live;
                // AppState.stoppedByTimer is set only when the timer actually stopped playback.
                if (sleepTimerActive && AppState.isPlaying) {
                    togglePlayPause();  // Stop playback
                    AppState.stoppedByTimer = true;
                }
            }
        };
        sleepHandler.postDelayed(sleepTimerRunnable, millisInFuture);
    }

    /**
     * Clearing sleepTimerActive also silences a runnable that still fires. AppState.stoppedByTimer
     * keeps whatever value it had.
     */
    public void cancelSleepTimer() {
        if (sleepHandler != null) {
            sleepTimerActive = false;
            sleepHandler.removeCallbacks(sleepTimerRunnable);
        }
    }
}
