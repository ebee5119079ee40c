/*
 * Shows a help page in a WebView and hides the search, filter, refresh and timer toolbar items
 * while it is shown. onAttach stores the host context, and onCreateView then loads the page and
 * hands that context to an OfflineWebClient. If loadUrl throws, onCreateView shows a short inline
 * HTML notice instead. The fragment asks for menu callbacks and is retained across activity
 * re-creation, so its fields outlive a single host activity.
 */
package com.norlemex.android;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import app.ui.OfflineWebClient;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Every Player.EventListener callback below only forwards to the interface's own default method.
 */
public class FaqFragment extends Fragment implements Player.EventListener {
    /**
     * Set anew in each onCreateView, so it points at the WebView of the latest view; it is null
     * before the first view is made.
     */
    WebView webView;
    /**
     * Host context saved by onAttach. onAttach runs before onCreateView, so the web client built
     * there receives this context and not null.
     */
    Context context;

    /**
     * findItem returns null for items the host menu does not contain, so each of the four items is
     * hidden only when present. This callback runs at all only because onCreate sets
     * setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null)
            item.setVisible(false);
        MenuItem itemf = menu.findItem(R.id.action_filter);
        if (itemf != null)
            itemf.setVisible(false);
        MenuItem itemr = menu.findItem(R.id.action_refresh);
        if (itemr != null)
            itemr.setVisible(false);
        MenuItem itemt = menu.findItem(R.id.action_timer);
        if (itemt != null)
            itemt.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_faq, container,
                false);
        webView = (WebView) view.findViewById(R.id.faqlayout);
        webView.getSettings().setJavaScriptEnabled(true);
        // The scheme string is joined with the host-and-path string added below to form the full
        // page address.
        String url = "https:";
        // The page runs with JavaScript on, so every device fetches it over https, those below
        // API 25 (N_MR1) as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            url = "https:";

        }
        url += "//stations.example/help/faq.html";
        // Only an exception thrown by the loadUrl call itself switches to the inline notice below.
        try {
            webView.loadUrl(url);
        } catch (Exception e) {

            // The notice is passed as a string with MIME type text/html and a null encoding, so
            // the WebView renders it as HTML in place of the remote page.
            webView.loadData("<h2>FAQ - No Internet Connection</h2>" +
                    "<b></br>After launching the app why no " +
                    "playlist is loaded?</b></br>Active Internet connection is needed to load the radio playlist " +
                    "and play the radio." +
                    "Please check the internet settings.", "text/html", null);
        }
        // The client gets the context saved in onAttach, and a fresh client is set each time a
        // view is made.
        webView.setWebViewClient(new OfflineWebClient(context));
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Passes the pager's own answer on, so the fragment is reported visible only when it is.
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Runs each time the retained fragment joins an activity, so after every attach the context
     * field refers to the current host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

    }

    @Override
    public void onPlayWhenReadyChanged(boolean flag, int value) {
        Player.EventListener.super.onPlayWhenReadyChanged(flag, value);
    }

    @Override
    public void onTracksChanged(TrackGroupArray first, TrackSelectionArray second) {
        Player.EventListener.super.onTracksChanged(first, second);
    }

    @Override
    public void onIsLoadingChanged(boolean flag) {
        Player.EventListener.super.onIsLoadingChanged(flag);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean flag) {
        Player.EventListener.super.onShuffleModeEnabledChanged(flag);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters value) {
        Player.EventListener.super.onPlaybackParametersChanged(value);
    }

    @Override
    public void onPlaybackStateChanged(int value) {
        Player.EventListener.super.onPlaybackStateChanged(value);
    }

    @Override
    @Deprecated
    public void onPlayerStateChanged(boolean flag, int value) {
        Player.EventListener.super.onPlayerStateChanged(flag, value);
    }

    @Override
    @Deprecated
    public void onLoadingChanged(boolean flag) {
        Player.EventListener.super.onLoadingChanged(flag);
    }

    @Override
    public void onPositionDiscontinuity(int value) {
        Player.EventListener.super.onPositionDiscontinuity(value);
    }

    /**
     * This older overload takes an extra payload argument; the two-argument overload further down
     * is its newer form, and both are overridden.
     */
    @Override
    @Deprecated
    public void onTimelineChanged(Timeline first, Object payload, int value) {
        Player.EventListener.super.onTimelineChanged(first, payload, value);
    }

    @Override
    public void onPlayerError(ExoPlaybackException value) {
        Player.EventListener.super.onPlayerError(value);
    }

    @Override
    public void onIsPlayingChanged(boolean flag) {
        Player.EventListener.super.onIsPlayingChanged(flag);
    }

    @Override
    @Deprecated
    public void onSeekProcessed() {
        Player.EventListener.super.onSeekProcessed();
    }

    @Override
    public void onMediaItemTransition(MediaItem item, int value) {
        Player.EventListener.super.onMediaItemTransition(item, value);
    }

    @Override
    public void onTimelineChanged(Timeline first, int value) {
        Player.EventListener.super.onTimelineChanged(first, value);
    }

    @Override
    public void onRepeatModeChanged(int value) {
        Player.EventListener.super.onRepeatModeChanged(value);
    }

    /**
     * setHasOptionsMenu(true) makes onCreateOptionsMenu run. setRetainInstance(true) keeps this
     * object, with its webView and context fields, across configuration changes instead of
     * building a new one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
