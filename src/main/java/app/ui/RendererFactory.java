package app.ui;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import d.a.b.a.d1;
import d.a.b.a.h1;
import d.a.b.a.p1.a0;
import d.a.b.a.p1.q;

public class RendererFactory implements h1 {

    private final Context context;

    public RendererFactory(Context context) {
        this.context = context;
    }
    @Override
    public d1[] a(Handler handler, com.google.android.exoplayer2.video.f videoListener,
            q audioListener, d.a.b.a.y1.a textOutput,
            d.a.b.a.v1.b_2 metadataOutput) {
        ArrayList<d1> listRenderers = new ArrayList<>();
            d1 audioRenderer = new a0(
                 context,
                 d.a.b.a.u1.q.a,handler,audioListener
            );
            listRenderers.add(audioRenderer);

        return listRenderers.toArray(new d1[0]);
    }
}
