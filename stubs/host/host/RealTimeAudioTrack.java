package host;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's audio output: it plays what it is given at the track's sample rate,
 * on Robolectric's clock, where Robolectric's own track reports all of it played at once.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long playingSince = -1;
    private long playedBefore;

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (playingSince < 0) {
            playingSince = SystemClock.uptimeMillis();
        }
    }

    @Implementation
    protected void pause() {
        playedBefore = played();
        playingSince = -1;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedBefore = 0;
        if (playingSince >= 0) {
            playingSince = SystemClock.uptimeMillis();
        }
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) played();
    }

    private long played() {
        // Frames played = elapsed ms × sample rate / 1000, capped by what was written: at 8000 Hz,
        // 250 ms gives 2000 frames.
        long running = playingSince < 0 ? 0 : (SystemClock.uptimeMillis() - playingSince) * track.getSampleRate() / 1000;
        return Math.min(super.getPlaybackHeadPosition(), playedBefore + running);
    }
}
