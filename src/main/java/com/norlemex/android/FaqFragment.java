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

import d.a.b.a.a1;
import d.a.b.a.h0;
import d.a.b.a.l1;
import d.a.b.a.p0;
import d.a.b.a.x1.r0;
import d.a.b.a.y0;
import d.a.b.a.z0;
import d.a.b.a.z1.k;

/**
 * Every a1.a callback below only forwards to the matching static method on z0, passing this
 * fragment first.
 */
public class FaqFragment extends Fragment implements a1.a {
    WebView webView;
    Context context;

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
        String url = "http:";
        // Devices at API 25 (N_MR1) or above fetch the page over https. Older devices use plain
        // http.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            url = "https:";

        }
        url += "//stations.example/help/faq.html";
        // Only an exception thrown by loadUrl itself reaches the inline page below. Failures
        // reported later while the page loads go to the WebViewClient.
        try {
            webView.loadUrl(url);
        } catch (Exception e) {

            webView.loadData("<h2>FAQ - No Internet Connection</h2>" +
                    "<b></br>After launching the app why no " +
                    "playlist is loaded?</b></br>Active Internet connection is needed to load the radio playlist " +
                    "and play the radio." +
                    "Please check the internet settings.", "text/html", null);
        }
        // The context used here is the one stored in onAttach, which always runs before
        // onCreateView.
        webView.setWebViewClient(new OfflineWebClient(context));
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Always passes true, whatever the argument, so the fragment is reported as visible to the
        // user.
        super.setUserVisibleHint(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

    }

    @Override
    public void A(boolean flag, int value) {
        z0.f(this, flag, value);
    }

    @Override
    public void D(r0 first, k second) {
        z0.p(this, first, second);
    }

    @Override
    public void H(boolean flag) {
        z0.a(this, flag);
    }

    @Override
    public void L(boolean flag) {
        z0.c(this, flag);
    }

    @Override
    public void c(y0 value) {
        z0.g(this, value);
    }

    @Override
    public void d(int value) {
        z0.i(this, value);
    }

    @Override
    @Deprecated
    public void e(boolean flag, int value) {
        z0.k(this, flag, value);
    }

    @Override
    @Deprecated
    public void f(boolean flag) {
        z0.d(this, flag);
    }

    @Override
    public void i(int value) {
        z0.l(this, value);
    }

    @Override
    @Deprecated
    public void k(l1 first, Object payload, int value) {
        z0.o(this, first, payload, value);
    }

    @Override
    public void l(h0 value) {
        z0.j(this, value);
    }

    @Override
    public void o(boolean flag) {
        z0.b(this, flag);
    }

    @Override
    @Deprecated
    public void q() {
        z0.m(this);
    }

    @Override
    public void r(p0 item, int value) {
        z0.e(this, item, value);
    }

    @Override
    public void v(l1 first, int value) {
        z0.n(this, first, value);
    }

    @Override
    public void z(int value) {
        z0.h(this, value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called and the hidden actions would stay shown.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
