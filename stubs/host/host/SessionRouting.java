package host;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part in media sessions: Android's media session service hands a controller's
 * transport commands to the callback of the session with the same token, which Robolectric does
 * not. Each session is recorded when created; the controls dispatch to it.
 */
public class SessionRouting {
    private static final List<MediaSession> sessions = new ArrayList<>();

    @Implements(MediaSession.class)
    public static class RecordedSession extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            if (!sessions.contains(session)) {
                sessions.add(session);
            }
        }

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
            Shadow.invokeConstructor(MediaSession.class, session, ClassParameter.from(Context.class, context),
                    ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, sessionInfo));
            sessions.add(session);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class RoutedControls {
        @RealObject
        private MediaController.TransportControls controls;

        private void dispatch(String method) {
            // this$0 is the MediaController enclosing these TransportControls; a command goes to
            // every recorded session whose token equals that controller's.
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            for (MediaSession session : sessions) {
                if (session.getSessionToken().equals(controller.getSessionToken())) {
                    // The caller passed to each dispatch names package android, with this
                    // process's pid and uid.
                    ReflectionHelpers.callInstanceMethod(session, method, ClassParameter.from(
                            MediaSessionManager.RemoteUserInfo.class,
                            new MediaSessionManager.RemoteUserInfo("android", Process.myPid(), Process.myUid())));
                }
            }
        }

        @Implementation
        protected void play() {
            dispatch("dispatchPlay");
        }

        @Implementation
        protected void pause() {
            dispatch("dispatchPause");
        }

        @Implementation
        protected void stop() {
            dispatch("dispatchStop");
        }

        @Implementation
        protected void skipToNext() {
            dispatch("dispatchNext");
        }

        @Implementation
        protected void skipToPrevious() {
            dispatch("dispatchPrevious");
        }
    }
}
