/*
 * Drives a radio player screen: it finds the playback, volume, share, favourite and colour
 * controls, binds to PlayerService, and hands button presses, playlists, skips and sleep-timer
 * requests to that service once AppState.serviceBound is set. Playback state comes back as
 * broadcasts, which playbackReceiver turns into icon, status text, progress bar and VU meter
 * changes while the fragment is resumed; onStart redraws the same state from AppState.lastAction.
 * Volume is read from and written to the music stream through AudioManager and mirrored in a seek
 * bar. The lifecycle order matters: onAttach stores the context, onCreateView finds the views, and
 * onActivityCreated wires them up and starts the binding.
 */
package com.norlemex.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.station.Station;
import app.station.StationDatabase;
import app.ui.AppState;
import app.ui.ColorPickerDialog;
import app.ui.StationListView;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Acts as its own seek bar listener, so moving the volume bar writes straight to the music stream,
 * and keeps a static reference to the live instance for getInstance.
 */
public class PlayFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    ProgressBar progressBar;
    /**
     * Read once and used by applyBackgroundColor to choose between the two view background
     * setters.
     */
    static int sdkVersion = Build.VERSION.SDK_INT;
    private ImageView volMuteButton, volHighButton, playButton, prevButton, nextButton,favIcon;
    private LinearLayout backgroundButton, favButton,shareButton,facebookButton,repeatButton;
    /**
     * The host activity, cast in onAttach and set to null in onDetach; it receives showEmptyState,
     * hideProgress and showError calls.
     */
    private StationListView communication;
    private TextView sleepTimerView, stationNameView, statusView;
    /**
     * Passed to getSystemService in onActivityCreated; it is the same key as
     * Context.AUDIO_SERVICE.
     */
    private String audioServiceName = "audio";
    /**
     * The sleep-timer length picked in showTimerDialog, reset to five minutes each time the dialog
     * opens.
     */
    private long timerMillis;
    /**
     * Whether a sleep timer was started from this screen; it decides if the timer dialog offers
     * Stop Timer, and is cleared by Stop Timer or by a pause that the timer caused.
     */
    private boolean timerActive = false;
    LinearLayout headerLayout;
    private Context context;
    private SeekBar volumeSeekBar;
    /**
     * Filled in onActivityCreated from the music stream; they are static, so every instance shares
     * them.
     */
    private static int maxVolume,startVolume,highVolume;
    private AudioManager audioManager;
    SharedPreferences prefs;
    private IntentFilter intentFilter;
    /**
     * Stays null until onServiceConnected runs.
     */
    PlayerService playerService;
    private VuMeterView vuMeter;
    private String whatsappMessage;
    /**
     * Set to true only by buildFacebookIntent when the app package is not found; no line here sets
     * it back to false, so once set the fallback in the click handler runs on each later click.
     */
    public  static boolean facebookMissing;
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // The bar's max equals the stream's max, so i is used as the volume index as is; flag 0
        // shows no system volume panel. SeekBar also calls this for setProgress from code, so the
        // mute, high, increase and decrease paths reach the stream through here as well.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,i,0);
    }
    /**
     * Assigned in onCreate; null until the first fragment is created.
     */
    private static PlayFragment instance;

    public static synchronized PlayFragment getInstance() {
        return instance;
    }
    /**
     * Counts activities matching with MATCH_DEFAULT_ONLY, the set startActivity can launch, and
     * reports true when there is at least one.
     */
    private boolean isIntentHandled(Context context, Intent intent) {
        final PackageManager manager = context.getPackageManager();
        final List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return infos.size() > 0;
    }
    //MAgic For Show Facebook Pages To Users
    public static Intent buildFacebookIntent(PackageManager manager,String url) {
        Uri uri = Uri.parse(url);
        try {
            // if the fb app is installed, use it
            ApplicationInfo applicationInfo = manager.getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // Read by the click handler right after startActivity to decide whether to try the
            // fallback intents.
            facebookMissing=true;
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }
    /**
     * Every call through playerService is guarded by AppState.serviceBound, because the field stays
     * null until this callback runs; the flag is set here, not when audio actually starts.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only succeeds when the service returns its LocalBinder, as an in-process
            // bound service does.
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            playerService = binder.getService();
            AppState.serviceBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // playerService is kept, but clearing the flag makes every guarded call skip it.
            AppState.serviceBound = false;
        }
    };
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action outside the nine registered in onActivityCreated falls through and
            // changes nothing.
            switch (intent.getAction()) {
                case "com.norlemex.Action_Play":
                    progressBar.setVisibility(View.INVISIBLE);
                    vuMeter.resume(true);
                    vuMeter.setVisibility(View.VISIBLE);
                    playButton.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp);
                    statusView.setText("PLAYING");
                    break;
                case "com.norlemex.Action_Pause":
                    progressBar.setVisibility(View.INVISIBLE);
                    vuMeter.stop(true);
                    vuMeter.setVisibility(View.INVISIBLE);
                    playButton.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                    statusView.setText("STOPPED");
                    // AppState.stoppedByTimer is consumed once: the sleep-timer text is shown again,
                    // the local timer state is cleared, and the flag is reset.
                    if(AppState.stoppedByTimer)
                    {
                        sleepTimerView.setVisibility(View.VISIBLE);
                        AppState.stoppedByTimer=false;
                        timerActive=false;
                    }
                    break;
                // While buffering, the play icon is shown and the VU meter and sleep-timer text
                // are hidden until a Play, Pause, Error or Network Failure broadcast arrives.
                case "com.norlemex.Action_Buffering":
                    progressBar.setVisibility(View.VISIBLE);
                    playButton.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                    vuMeter.setVisibility(View.INVISIBLE);
                    sleepTimerView.setVisibility(View.INVISIBLE);
                    statusView.setText("BUFFERING..");
                    break;
                case "com.norlemex.Action_Network_Failure":
                    progressBar.setVisibility(View.INVISIBLE);
                    playButton.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                    vuMeter.setVisibility(View.INVISIBLE);
                    sleepTimerView.setVisibility(View.INVISIBLE);
                    statusView.setText("Network Failure..");
                    break;
                case "com.norlemex.Action_Update":
                    // For example, a station named "Radio One" with bitrate "128k" shows as "Radio
                    // One - 128k".
                    stationNameView.setText(AppState.currentStationName + " - " + AppState.currentBitrate);
                    updateFavoriteIcon(AppState.currentStationName);
                    break;
                case "com.norlemex.Action_Error":
                    progressBar.setVisibility(View.INVISIBLE);
                    playButton.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                    sleepTimerView.setVisibility(View.INVISIBLE);
                    statusView.setText("This radio is offline now, check back later!");
                    vuMeter.stop(true);
                    vuMeter.setVisibility(View.INVISIBLE);
                    break;
                case "com.norlemex.Action_Next":
                    // Next and Previous broadcasts go through the same bound-service guard as the
                    // buttons.
                    playNext();
                    break;
                case "com.norlemex.Action_Previous":
                    playPrevious();
                    break;
                case "com.norlemex.Action_Headset_Plug":
                    // The context here is the receiver's parameter, not the field. The dialog
                    // cannot be dismissed by back or an outside tap, so the user must pick Exit or
                    // Continue.
                    AlertDialog dialoghp=new AlertDialog.Builder(context).create();
                    dialoghp.setMessage("Headset Unplugged!");
                    dialoghp.setButton(DialogInterface.BUTTON_NEGATIVE, "Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // onDestroy destroys the service and unbinds it when bound, before the
                            // process is ended.
                            onDestroy();
                            System.exit(0);
                        }
                    });
                    dialoghp.setButton(DialogInterface.BUTTON_NEUTRAL, "Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (AppState.serviceBound) {
                                // Continue toggles playback rather than forcing play, so its
                                // result depends on the service's current state.
                                playerService.togglePlayPause();
                            }
                        }
                    });
                    dialoghp.setCancelable(false);
                    dialoghp.show();
                    break;
            }
        }
    };
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public PlayFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // With the instance retained across configuration changes, playerService, timerActive and
        // the service binding survive a rotation, while onCreateView finds the new views.
        setRetainInstance(true);
        instance = this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on context, which onAttach sets before this runs.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // These actions must match the cases in playbackReceiver; a case whose action is not added
        // here never receives broadcasts.
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.norlemex.Action_Play");
        intentFilter.addAction("com.norlemex.Action_Buffering");
        intentFilter.addAction("com.norlemex.Action_Pause");
        intentFilter.addAction("com.norlemex.Action_Error");
        intentFilter.addAction("com.norlemex.Action_Next");
        intentFilter.addAction("com.norlemex.Action_Previous");
        intentFilter.addAction("com.norlemex.Action_Update");
        intentFilter.addAction("com.norlemex.Action_Network_Failure");
        intentFilter.addAction("com.norlemex.Action_Headset_Plug");
        // The meter starts stopped and hidden until a Play broadcast or onStart restores it.
        vuMeter.stop(true);
        vuMeter.setVisibility(View.INVISIBLE);
        audioManager = (AudioManager)context.getSystemService(audioServiceName);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Integer math rounds down: a stream maximum of 15 gives 15*90/100 = 1350/100 = 13.
        highVolume = maxVolume*90/100;
        // Giving the bar the stream's range maps bar positions to volume indices one to one.
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(startVolume);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        playButton.requestFocus();
        // Presses before the service connects are ignored.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppState.serviceBound) {
                    playerService.togglePlayPause();
                }
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPrevious();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playNext();
            }
        });
        volHighButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bar update below fires onProgressChanged, which sets the same volume again.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,highVolume,0);
                volumeSeekBar.setProgress(highVolume);
            }
        });
        volMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets volume index 0 rather than using a stream mute flag, so the bar and the
                // stream stay in step.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0,0);
                volumeSeekBar.setProgress(0);
            }
        });
        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The second argument is the picker's initial value; the chosen colour is applied
                // to the header at once through applyBackgroundColor.
                AlertDialog colorDialog = new ColorPickerDialog(getActivity(),2113929215, new ColorPickerDialog.ColorListener() {
                    @Override
                    public void onColorChanged(Integer color) {
                        applyBackgroundColor(color);
                    }
                });
                colorDialog.setTitle("Pick a color");
                colorDialog.show();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Whether WhatsApp is installed is decided by getPackageInfo: a
                // NameNotFoundException means it is not.
                PackageManager manager = context.getPackageManager();
                boolean installed = false;
                try {
                    manager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                    installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    installed = false;
                }
                if (installed) {
                    // Stored in a field so the SHARE handler reads the same text that the dialog
                    // shows.
                    whatsappMessage = getResources().getString(R.string.whatsappMsg);
                    AlertDialog.Builder dialogwp = new AlertDialog.Builder(getActivity());
                    AlertDialog alertDialog = dialogwp.create();
                    alertDialog.setTitle("Share On WhatsApp");
                    alertDialog.setMessage(whatsappMessage);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "SHARE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent whatintent = new Intent();
                            whatintent.setAction(Intent.ACTION_SEND);
                            whatintent.putExtra(Intent.EXTRA_TEXT, whatsappMessage);
                            whatintent.setType("text/plain");
                            // Setting the package makes the share go only to WhatsApp instead of
                            // opening a chooser.
                            whatintent.setPackage("com.whatsapp");
                            startActivity(whatintent);
                        }
                    });
                    alertDialog.setCancelable(true);
                    alertDialog.show();
                } else {
                    Toast.makeText(context, "WhatsApp is not currently installed on your phone", Toast.LENGTH_LONG).show();
                }
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // If no activity handles this intent, the exception is logged and the handler
                    // goes on to the facebookMissing check.
                    Intent facebookintent = buildFacebookIntent(context.getPackageManager(),"https://www.facebook.com/examplepage/");
                    startActivity(facebookintent);
                }catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // Runs only when the app package was not found: it tries the package named below,
                // and if no activity can take that intent, opens the URL with any viewer.
                if(facebookMissing)
                {
                    String facebookUrl = "https://www.facebook.com/examplepage/";
                    Uri uri = Uri.parse(facebookUrl);
                    Intent fbintent = new Intent(Intent.ACTION_VIEW,uri);
                    fbintent.setPackage("com.facebook.android");
                    if (isIntentHandled(context, fbintent)) {
                        startActivity(fbintent);
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage/")));
                    }
                }
            }
        });
        repeatButton.setOnClickListener((new View.OnClickListener() {
            public void onClick(View view) {
                // Switches between the current and the previous playlist selection; see
                // swapLastTrack.
                swapLastTrack();
            }
        }));
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A true result means the favourite was removed, so the outline icon is shown.
                // With no station yet nothing changes, and neither does the icon.
                if(toggleFavorite(AppState.currentStationName))
                    favIcon.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                else if(AppState.currentStationName!="")
                    favIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
                // Called after each press, even when no station is playing.
                communication.showEmptyState();
                communication.hideProgress();
            }
        });
        // Targets PlayerService explicitly; BIND_AUTO_CREATE starts the service if it is not
        // running.
        Intent intent = new Intent(context, PlayerService.class);
        // The binding is asynchronous. Until onServiceConnected runs, play, next, previous, timer
        // and playlist calls do nothing. It is made through the application, which outlives each
        // activity that this retained fragment passes through, so onDestroy's unbind ends it.
        context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View  v = inflater.inflate(R.layout.fragment_play, container, false);
        headerLayout = v.findViewById(R.id.headerbg);
        favIcon = v.findViewById(R.id.iconfav);
        playButton = v.findViewById(R.id.PlayButton);
        prevButton =  v.findViewById(R.id.prevButton);
        nextButton = v.findViewById(R.id.nextButton);
        volHighButton = v.findViewById(R.id.volhigh);
        volMuteButton = v.findViewById(R.id.volmute);
        backgroundButton = v.findViewById(R.id.btnbg);
        favButton = v.findViewById(R.id.btnfav);
        shareButton = v.findViewById(R.id.btnshare);
        facebookButton = v.findViewById(R.id.btnfacebook);
        repeatButton=v.findViewById(R.id.btnrepeat);
        stationNameView = v.findViewById(R.id.stationName);
        statusView = v.findViewById(R.id.status);
        sleepTimerView = v.findViewById(R.id.sleeptimertext);
        progressBar = v.findViewById(R.id.progress);
        vuMeter=v.findViewById(R.id.vumeter);
        // Every view field is set here, so onActivityCreated and onStart must run after this
        // method.
        volumeSeekBar=(SeekBar)v.findViewById(R.id.VolumeSeekBar);
        return v;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Logs a fixed tag and message on every destroy.
        Log.d("LifeonDestriryexit","LifeonDestriryexit");
        if (AppState.serviceBound) {
            // The service is destroyed before being unbound.
            playerService.destroy();
            // Only reached when AppState.serviceBound is set, which requires that a connection was
            // made before unbinding.
            context.getApplicationContext().unbindService(serviceConnection);
            // Clearing the flag makes later button or broadcast paths skip the service.
            AppState.serviceBound = false;
        }
    }
    @Override
    public void onDetach() {
        // setUserVisibleHint checks isAdded before using this field, as it is null after detach.
        communication = null;
        super.onDetach();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register in onResume, so the receiver is only active between resume and
        // pause.
        getActivity().unregisterReceiver(playbackReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page becomes visible with no station chosen yet, the host is asked to show its
        // error state.
        if (isAdded() && isVisibleToUser && AppState.currentStationName == "") communication.showError();
    }

    /**
     * Moves the bar one step down; SeekBar keeps the value within 0..max, and onProgressChanged
     * applies it to the stream.
     */
    public void decreaseVolume() {
        int value = volumeSeekBar.getProgress();volumeSeekBar.setProgress(value - 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause. Broadcasts sent while paused are missed, so
        // onStart rebuilds the UI from AppState.lastAction.
        getActivity().registerReceiver(playbackReceiver, intentFilter);
    }

    /**
     * One step up, bounded by the bar's max, which is the stream maximum.
     */
    public void increaseVolume() {
        int value = volumeSeekBar.getProgress();volumeSeekBar.setProgress(value + 1);
    }

    /**
     * Ignored until the service is bound.
     */
    public void playNext() {
        if (AppState.serviceBound) {
            playerService.skipToNext();
        }
    }

    @Override
    public void onStart() {
        // Reads the stream again because its volume may have changed, for example through hardware
        // keys, while the screen was stopped.
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Restores the UI for the last playback action stored in AppState.lastAction. Each case
        // mirrors the matching broadcast case in playbackReceiver, so a change to one should be
        // made in the other.
        if (AppState.currentStationName != "" && AppState.serviceBound) {
            // Hidden first; only the Buffering case shows it again.
            progressBar.setVisibility(View.INVISIBLE);
            stationNameView.setText(AppState.currentStationName + " - " + AppState.currentBitrate);
            // An unknown or unmatched lastAction leaves the controls as they are.
            switch (AppState.lastAction) {
                case "com.norlemex.Action_Play":
                    vuMeter.resume(true);
                    vuMeter.setVisibility(View.VISIBLE);
                    playButton.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp);
                    statusView.setText("PLAYING");
                    break;
                case "com.norlemex.Action_Buffering":
                    progressBar.setVisibility(View.VISIBLE);
                    playButton.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                    vuMeter.setVisibility(View.INVISIBLE);
                    sleepTimerView.setVisibility(View.INVISIBLE);
                    statusView.setText("BUFFERING..");
                    break;
                case "com.norlemex.Action_Pause":
                    vuMeter.stop(true);
                    vuMeter.setVisibility(View.INVISIBLE);
                    playButton.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                    statusView.setText("STOPPED");
                    if(AppState.stoppedByTimer)
                    {
                        sleepTimerView.setVisibility(View.VISIBLE);
                        AppState.stoppedByTimer=false;
                        timerActive=false;
                    }
                    break;
                case "com.norlemex.Action_Error":
                    progressBar.setVisibility(View.INVISIBLE);
                    playButton.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                    statusView.setText("This radio is offline now, check back later!");
                    vuMeter.stop(true);
                    vuMeter.setVisibility(View.INVISIBLE);
                    break;
                case "com.norlemex.Action_Network_Failure":
                    progressBar.setVisibility(View.INVISIBLE);
                    playButton.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                    vuMeter.setVisibility(View.INVISIBLE);
                    statusView.setText("Network Failure..");
                    break;
            }
            updateFavoriteIcon(AppState.currentStationName);
        }
        // super.onStart is called after the views are restored.
        super.onStart();
    }

    /**
     * A null or empty playlist returns at once, leaving the selection indices unchanged.
     */
    public void playPlaylist(Vector<Station> playlist, int selectedIndex) {
        if (playlist == null || playlist.isEmpty()) {
            return;
        }
        // Keeps the old selection so swapLastTrack can go back: with selectedIndex 3 and a call
        // with 7, pendingIndex becomes 3 and selectedIndex 7; a later swap gives selectedIndex 3
        // and pendingIndex 7.
        AppState.pendingIndex = AppState.selectedIndex;
        AppState.selectedIndex = selectedIndex;
        // The indices are already updated even if the service is not bound and loadPlaylist does
        // nothing.
        loadPlaylist(playlist);
        loadBackgroundColor();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This screen hides search, filter and refresh and shows the timer item; each item is
        // checked for null because the menu may not contain it.
        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null)
            item.setVisible(false);

        item = menu.findItem(R.id.action_filter);
        if (item != null)
            item.setVisible(false);


        item = menu.findItem(R.id.action_refresh);
        if (item != null)
            item.setVisible(false);

        MenuItem timeritem = menu.findItem(R.id.action_timer);
        if (timeritem!= null) timeritem.setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onStop() {
        super.onStop();
    }



    /**
     * Refreshes the favourite icon and hands the updated playlist to PlayerService
     */
    public void updatePlaylist(Vector<Station> playlist) {
        // The icon is refreshed even when the playlist is not handed on.
        updateFavoriteIcon(AppState.currentStationName);

        // The playlist is handed on only when bound and AppState.playingIndex equals 1; otherwise
        // the service keeps its stations.
        if (AppState.serviceBound && AppState.playingIndex == 1) {
            playerService.setStations(playlist);
        }
    }

    private void applyBackgroundColor(final int color) {
        // Two stops give a top-to-bottom gradient from the chosen colour to a fixed colour at the
        // bottom.
        int[] colors = new int[] { color, 0xFF131313 };
        GradientDrawable bgGrad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors);
        bgGrad.setCornerRadius(0f);
        // View.setBackground exists from API 16; earlier versions need the older
        // setBackgroundDrawable.
        if(sdkVersion < 16) {
            headerLayout.setBackgroundDrawable(bgGrad);
        }
        else
        {
            headerLayout.setBackground(bgGrad);
        }
    }

    /**
     * Loads the current playlist into PlayerService
     */
    private void loadPlaylist(Vector<Station> playlist) {
        if (AppState.serviceBound) {
            // The meter stays stopped while the new stations load, until a Play broadcast arrives.
            vuMeter.stop(true);
            vuMeter.setVisibility(View.INVISIBLE);
            playerService.setStationsAndPlay(playlist);
        }
    }

    public void updateFavoriteIcon(String stationName){
        // The guard checks AppState.currentStationName, while the lookup uses the argument, so
        // with no current station the icon is left as it is.
        if(AppState.currentStationName!="")
        {
            if(StationDatabase.isFavourite(stationName))
                favIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
            else
                favIcon.setImageResource(R.drawable.ic_favorite_border_black_24dp);
        }
    }

    public void loadBackgroundColor() {
        // A stored value of 0 counts as unset; only then, and only with pref_randbg on, is a
        // random colour made, otherwise 0 itself goes into the gradient.
        int color = prefs.getInt("color", 0);
        if (color == 0 && prefs.getBoolean("pref_randbg", false)) {
            Random rnd = new Random();
            // Alpha is 255, red and blue range over 0 to 255, and green over 0 to 55, since
            // nextInt(56) returns 0 to 55.
            color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(56), rnd.nextInt(256));
        }
        applyBackgroundColor(color);
    }

    /**
     * Returns whether the station was a favourite before the toggle; with no current station it
     * returns false and leaves the database alone.
     */
    public boolean toggleFavorite(String stationName) {
        if(AppState.currentStationName!="")
        {
            boolean result = StationDatabase.isFavourite(stationName);
            if (result)
            {
                StationDatabase.deleteFavourite(stationName);
            }
            else {
                StationDatabase.addFavourite(stationName);
            }
            return result;
        }
        return false;
    }


    public void showTimerDialog() {
        // 5*60000 = 300000 ms, matching the preselected first choice, so OK without picking
        // anything starts a five-minute timer.
        timerMillis = 5*60000;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Off Timer");
        builder.setIcon(R.drawable.ic_timer_black_24dp);
        // Index 0 to 5 maps to 5, 10, 20, 30, 60 and 120 minutes; the largest, 120*60000 = 7200000
        // ms, fits in an int.
        builder.setSingleChoiceItems(new CharSequence[]{"5 Minutes", "10 Minutes", "20 Minutes", "30 Minutes", "1 Hour", "2 Hour"}, 0, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    timerMillis = 5*60000;
                }
                if (which == 1) {
                    timerMillis = 10*60000;
                }
                if (which == 2) {
                    timerMillis = 20*60000;
                }
                if (which == 3) {
                    timerMillis = 30*60000;
                }
                if (which == 4) {
                    timerMillis = 60*60000;
                }
                if (which == 5) {
                    timerMillis = 120*60000;
                }
            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sleepTimerView.setVisibility(View.INVISIBLE);
                // timerActive is set even when the service is not bound and no timer starts.
                timerActive = true;

                if (AppState.serviceBound) {
                    playerService.startSleepTimer(timerMillis);
                }
            }
        });

        // Checked when the dialog is built, so Stop Timer appears only if a timer was running at
        // that moment.
        if (timerActive) {
            builder.setNeutralButton("Stop Timer", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    timerActive = false;
                    if (AppState.serviceBound) {
                        playerService.cancelSleepTimer();
                    }
                }
            });
        }

        // Cancel leaves timerMillis changed by any pick, but the next dialog resets it.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Ignored until the service is bound.
     */
    public void playPrevious() {
        if (AppState.serviceBound) {
            playerService.skipToPrevious();
        }
    }

    public void swapLastTrack() {
        // A pendingIndex of -1 is treated as nothing to swap with.
        if (AppState.serviceBound && AppState.pendingIndex!=-1) {
            int currentIndex = AppState.selectedIndex;
            AppState.selectedIndex = AppState.pendingIndex;
            AppState.pendingIndex = currentIndex;
            // The service is asked to play only after the two indices are exchanged.
            playerService.playIfStationsLoaded();
        }
    }
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // Stored for every later callback, which use it for preferences, system services, package
        // checks and binding.
        context = ctx;
        try {
            // The host activity must implement StationListView; if not, attaching fails at once
            // with a ClassCastException naming the host.
            communication = (StationListView) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(ctx.toString() + " must implement Communication");
        }
    }

}
