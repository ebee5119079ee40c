package host;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part in a broadcast: Android parcels the intent when it is sent, so a sender may
 * change its Intent right after. Robolectric hands on the sender's own object; this hands on a copy.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ParcelledBroadcasts extends ShadowContextImpl {
    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        // Receivers get the copy, never the sender's own Intent object.
        super.sendBroadcast(new Intent(intent));
    }
}
