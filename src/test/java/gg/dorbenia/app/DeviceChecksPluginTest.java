/*
 * Drives the DeviceChecks plugin through the Launch harness on Robolectric and checks what its
 * checkStatus, requestLocationPermissions and openLocationServices calls report. Each test sets
 * permissions, music volume, location providers or the SDK level on shadows, then calls the plugin
 * as the page would. It compares either a compacted form of the reply or the logged prompt lines.
 * The shared Launch log collects prompts, started intents and replies, and assertRequest clears it
 * first so that only one request's lines are compared.
 */
package gg.dorbenia.app;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceChecksPluginTest {
    /**
     * One harness per test instance: start builds its activity before each test, and the shadows
     * below come from that activity.
     */
    private final Launch app = new Launch();
    private ShadowApplication device;
    private ShadowLocationManager location;

    @Before
    public void start() {
        app.start();
        device = shadowOf(app.activity.getApplication());
        location = shadowOf(app.activity.getSystemService(LocationManager.class));
    }

    /** success:fineLocation,backgroundLocation,locationOn,volumeUp */
    private String status() throws Exception {
        // The first pattern keeps the success flag and the body of the data object, and the second
        // strips each quoted key. A reply ending in
        // {"success":true,"data":{"fineLocation":true,"backgroundLocation":false,...}}) becomes
        // "true:true,false,...", with the values in the data's own order.
        return app.call("checkStatus").replaceAll(".*\"success\":(\\w+),\"data\":\\{(.*)}}\\)", "$1:$2")
            .replaceAll("\"\\w+\":", "");
    }

    /** The prompts, in order, then one reply. */
    private void assertRequest(String allow, String prompts) throws Exception {
        // Clearing first means the comparison covers only this request's prompt and reply lines.
        app.log.clear();
        // An empty allow string splits to a single empty name, which matches no permission, so
        // every prompt is denied.
        String reply = app.call("requestLocationPermissions", allow.split(","));
        // The log must hold exactly the given prompt lines and then one reply line equal to the
        // returned reply. The android.permission. prefix is dropped so the lines match the short
        // names used in prompts.
        assertEquals(prompts + "reply: " + reply, String.join("\n", app.log).replace("android.permission.", ""));
        assertEquals(true, reply.contains("\"success\":true"));
    }

    private void setSdk(int sdk) {
        // Overwrites Build.VERSION.SDK_INT so that later plugin calls in the same test take their
        // version-dependent branches.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void startsAndReadsTheDevice() throws Exception {
        assertNotNull(app.activity.getBridge().getPlugin("DeviceChecks"));
        AudioManager audio = app.activity.getSystemService(AudioManager.class);
        device.grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Both permissions granted and a music volume of 3 make all four values true.
        assertEquals("true:true,true,true,true", status());
        device.denyPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        location.setLocationEnabled(false);
        // Denying both permissions, muting music and turning location off turns every value false,
        // while success stays true.
        assertEquals("true:false,false,false,false", status());
    }

    @Test
    public void backgroundFollowsFineBeforeQ() throws Exception {
        // At the runner's default SDK, background location reads false when only fine is held; at
        // P it follows fine and reads true.
        device.grantPermissions(ACCESS_FINE_LOCATION);
        assertEquals("true:true,false,true,false", status());
        setSdk(Build.VERSION_CODES.P);
        assertEquals("true:true,true,true,false", status());
    }

    @Test
    public void locationIsOnWithGpsOrNetworkBeforeP() throws Exception {
        // Below P the location value is true while either the GPS or the network provider is
        // enabled, and false only when both are off.
        setSdk(Build.VERSION_CODES.O_MR1);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("true:false,false,true,false", status());
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("true:false,false,false,false", status());
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals("true:false,false,true,false", status());
    }

    @Test
    public void requestAsksFineThenBackground() throws Exception {
        // Fine and background arrive as two separate prompts, fine first.
        assertRequest("ACCESS_FINE_LOCATION,ACCESS_BACKGROUND_LOCATION",
            "prompt: ACCESS_FINE_LOCATION allowed\nprompt: ACCESS_BACKGROUND_LOCATION allowed\n");
        assertEquals("true:true,true,true,false", status());
    }

    @Test
    public void deniedFineNeverAsksBackground() throws Exception {
        // A denied fine prompt ends the request with success, and no background prompt follows.
        assertRequest("", "prompt: ACCESS_FINE_LOCATION denied\n");
        assertEquals("true:false,false,true,false", status());
    }

    @Test
    public void heldPermissionsAreNotAskedAgain() throws Exception {
        device.grantPermissions(ACCESS_FINE_LOCATION);
        // Held fine is skipped, so only background is prompted; once both are held, no prompt
        // appears and only the reply is logged.
        assertRequest("", "prompt: ACCESS_BACKGROUND_LOCATION denied\n");
        device.grantPermissions(ACCESS_BACKGROUND_LOCATION);
        assertRequest("", "");
    }

    @Test
    public void onlyFineIsAskedBeforeQ() throws Exception {
        setSdk(Build.VERSION_CODES.P);
        // Below Q only the fine prompt is shown, even though background would be allowed.
        assertRequest("ACCESS_FINE_LOCATION,ACCESS_BACKGROUND_LOCATION", "prompt: ACCESS_FINE_LOCATION allowed\n");
    }

    @Test
    public void openLocationServicesStartsTheSettingsInANewTask() throws Exception {
        assertEquals(true, app.call("openLocationServices").contains("\"success\":true"));
        // 0x10000000 is Intent.FLAG_ACTIVITY_NEW_TASK. The started line is last because Launch
        // logs non-permission intents while draining, after settle has logged the reply.
        assertEquals("started: Intent { act=android.settings.LOCATION_SOURCE_SETTINGS flg=0x10000000 }",
            app.log.get(app.log.size() - 1));
    }
}
