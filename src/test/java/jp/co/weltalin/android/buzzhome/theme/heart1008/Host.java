package jp.co.weltalin.android.buzzhome.theme.heart1008;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out.
 */
public final class Host {

    /**
     * A device's active network has a type name; Robolectric's default one has none, so a
     * connected Wi-Fi network takes its place.
     */
    public static void connectWifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The factory leaves the type name unset, so it is written into the field directly.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // This becomes the active network of the app's own ConnectivityManager, the one the
        // activity asks.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
    }
}
