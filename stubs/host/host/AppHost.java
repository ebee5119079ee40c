package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.robolectric.RuntimeEnvironment;

import com.norlemex.android.MainActivity;
import com.norlemex.android.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.ui.NetworkChecker;

/**
 * Stand-in for the Android host's part in starting the app under Robolectric, and no more: the
 * stub server behind the feed's host and the streams, NetworkChecker's probe pointed at it, and
 * PlayerService bound as Android would bind it (Robolectric creates no bound service itself).
 */
public class AppHost {
    public static ServiceController<PlayerService> service;

    public static MainActivity launch() throws IOException {
        NetworkChecker.probeHost = "127.0.0.1";
        NetworkChecker.probePort = StubServer.start();
        Application application = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PlayerService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PlayerService.class), service.get().onBind(null));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The view of the tab that shows a fragment of this class. */
    public static View tab(MainActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new IllegalStateException("no tab for " + type);
    }

    /** Lets Robolectric's clock run, 50 ms a step, until done says so or maxMillis have passed. */
    public static boolean runClock(BooleanSupplier done, long maxMillis) throws InterruptedException {
        // Between steps the thread also sleeps 2 ms of real time, so work on other threads, such
        // as StubServer's handlers, can move on while the simulated clock runs.
        for (long passed = 0; passed < maxMillis; passed += 50) {
            if (done.getAsBoolean()) {
                return true;
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        return done.getAsBoolean();
    }
}
