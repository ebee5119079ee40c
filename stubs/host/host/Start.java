package host;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlemex.android.MainActivity;
import com.norlemex.android.R;
import com.norlemex.android.StationsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: launches MainActivity under Robolectric, the Android host here, and uses it as a
 * person would. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch();
        View screen = activity.getWindow().getDecorView();
        RecyclerView list = AppHost.tab(activity, StationsFragment.class).findViewById(R.id.listViewtwo);
        assertTrue("no station listed", AppHost.runClock(() -> list.getChildCount() > 0, 20000));
        System.out.println("Stations tab:");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.textViewOne) + " | " + text(row, R.id.textViewTwo));
        }
        list.getChildAt(0).performClick();
        TextView status = activity.findViewById(R.id.status);
        // The pattern matches an empty status or BUFFERING.., so waiting ends at the first other
        // status, such as PLAYING or an error, or after 30 s of clock.
        AppHost.runClock(() -> !status.getText().toString().matches("|BUFFERING.."), 30000);
        System.out.println("Player tab: " + text(screen, R.id.stationName) + " | " + status.getText());
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
