/*
 * Exposes four device readiness checks to the web layer as one result object, opens the system
 * location settings screen, and asks for location permission in two steps. checkStatus runs each
 * check fresh on every call and resolves with named booleans. requestLocationPermissions passes
 * the same call through the permission callbacks, and every path ends in a resolve with no data,
 * so the outcome is only visible through a later checkStatus.
 */
package gg.dorbenia.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

// Device checks: fine location, all-the-time (background) location,
// location services on, and media volume up.
@CapacitorPlugin(
    name = "DeviceChecks",
    permissions = {
        @Permission(alias = "fine", strings = { Manifest.permission.ACCESS_FINE_LOCATION }),
        @Permission(alias = "background", strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION })
    }
)
public class DeviceChecksPlugin extends Plugin {

    private boolean granted(String perm) {
        // A denied or never-requested permission both count as false.
        return ContextCompat.checkSelfPermission(getContext(), perm) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasBackgroundLocation() {
        // Pre-Q there's no separate background permission: fine location
        // covers always.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return granted(Manifest.permission.ACCESS_FINE_LOCATION);
        return granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private boolean volumeIsUp() {
        AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return false;
        // Reads only the media stream, so a ringer or alarm volume is ignored; zero or a missing
        // service reports false.
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
    }

    private boolean locationIsOn() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        // API 28 and up use the single device-wide location switch; older versions count location
        // as on if either the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return lm.isLocationEnabled();
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @PluginMethod
    public void checkStatus(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("fineLocation", granted(Manifest.permission.ACCESS_FINE_LOCATION));
        ret.put("backgroundLocation", hasBackgroundLocation());
        ret.put("locationOn", locationIsOn());
        ret.put("volumeUp", volumeIsUp());
        call.resolve(ret);
    }

    @PluginMethod
    public void openLocationServices(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Needed for startActivity from a Context that may not be an Activity; the call resolves
        // at once rather than when the user returns.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    // Two-step location request: fine first; background ("allow all the
    // time") is only asked for once fine is granted. Resolves without a
    // result once the requests settle.
    @PluginMethod
    public void requestLocationPermissions(PluginCall call) {
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The callback name string must match the method name fineCallback exactly, or the
            // result is never delivered.
            requestPermissionForAlias("fine", call, "fineCallback");
        } else {
            requestBackground(call);
        }
    }

    @PermissionCallback
    private void fineCallback(PluginCall call) {
        // Runs after the dialog whatever the answer; a denial resolves here without asking for
        // background.
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            call.resolve();
            return;
        }
        requestBackground(call);
    }

    private void requestBackground(PluginCall call) {
        // Skips the prompt when there is no separate background permission or it is already held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasBackgroundLocation()) {
            call.resolve();
            return;
        }
        requestPermissionForAlias("background", call, "backgroundCallback");
    }

    @PermissionCallback
    private void backgroundCallback(PluginCall call) {
        // Resolves whether background was granted or not.
        call.resolve();
    }
}
