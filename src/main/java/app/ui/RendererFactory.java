/*
 * Supplies ExoPlayer with exactly one renderer, a MediaCodec audio renderer, so a player built
 * with this factory plays audio only and has no video, text or metadata renderer.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;

public class RendererFactory implements RenderersFactory {

    private final Context context;

    public RendererFactory(Context context) {
        this.context = context;
    }
    @Override
    public Renderer[] createRenderers(Handler handler, com.google.android.exoplayer2.video.VideoRendererEventListener videoListener,
            AudioRendererEventListener audioListener, com.google.android.exoplayer2.text.TextOutput textOutput,
            com.google.android.exoplayer2.metadata.MetadataOutput metadataOutput) {
        ArrayList<Renderer> listRenderers = new ArrayList<>();
            // Uses the default MediaCodecSelector and reports audio events through the handler and
            // audio listener ExoPlayer passes in.
            Renderer audioRenderer = new MediaCodecAudioRenderer(
                 context,
                 com.google.android.exoplayer2.mediacodec.MediaCodecSelector.DEFAULT,handler,audioListener
            );
            listRenderers.add(audioRenderer);

        // Converting through an empty array yields an array sized to the list, here of length one.
        return listRenderers.toArray(new Renderer[0]);
    }
}
