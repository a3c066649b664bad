/*
 * Starts MainActivity under Robolectric and plays the page's side of the bridge: it posts plugin
 * calls as JSON messages and answers any permission prompts the plugin raises. After each call it
 * waits for the bridge and the main looper to go idle, then drains started activities. Each
 * requested permission is granted or denied from an allow list, and the result is fed back.
 * Prompts, other started intents and new JavaScript replies go to stdout and to log, which the
 * tests read. start must run before call.
 */
package gg.dorbenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The start on Robolectric: makes the page's calls in -Dcalls, allows those in -Dallow at each prompt. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Lines in print order; tests clear it so they can compare a single call.
     */
    final List<String> log = new ArrayList<>();
    MainActivity activity;
    /**
     * Pre-incremented, so the first posted call carries callbackId 1 and no two calls share one.
     */
    private int callbackId;
    /**
     * The last evaluated JavaScript seen, returned by call and used to log a reply only when it
     * changes.
     */
    private String reply;

    @Test
    public void run() throws Exception {
        start();
        for (String method : System.getProperty("calls").split(",")) {
            // A missing allow property becomes a single empty name, so every prompt is denied.
            call(method, System.getProperty("allow", "").split(","));
        }
    }

    void start() {
        // Sets the shadow WebView's current package before setup, so it is in place while the
        // activity is created.
        PackageInfo webView = new PackageInfo();
        webView.versionName = "120";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Posts the message the page's androidBridge interface receives, naming the DeviceChecks
     * plugin, the method and empty options. It returns the newest reply once every prompt has been
     * answered.
     */
    String call(String method, String... allow) throws Exception {
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage("{\"type\":\"message\",\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"DeviceChecks\","
                + "\"methodName\":\"" + method + "\",\"options\":{}}");
        settle();
        // A permission result can make the plugin start another request, as with background after
        // fine, and this loop then picks it up.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // Other intents, such as a settings screen, are only logged.
                print("started: " + intent);
                continue;
            }
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                // Compares the name after its last dot, so android.permission.ACCESS_FINE_LOCATION
                // matches an allow entry of ACCESS_FINE_LOCATION.
                boolean allowed = Arrays.asList(allow).contains(names[i].substring(names[i].lastIndexOf('.') + 1));
                // Granting on the shadow application makes later permission checks see the grant,
                // not just this result.
                if (allowed) shadowOf(activity.getApplication()).grantPermissions(names[i]);
                results[i] = allowed ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                print("prompt: " + names[i] + (allowed ? " allowed" : " denied"));
            }
            // Delivers the names and grant results as the system permission screen's result.
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            // Lets the plugin handle the result before the next started activity is read.
            settle();
        }
        return reply;
    }

    private void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued on the bridge behind the posted call, so waiting for it waits
        // for that work. Idling the main looper then runs whatever the bridge posted there.
        activity.getBridge().execute(done::countDown);
        done.await();
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // A reply is logged only when the JavaScript changed, so a settle with no new reply adds
        // no duplicate line.
        if (js != null && !js.equals(reply)) print("reply: " + (reply = js));
    }

    private void print(String line) {
        System.out.println(line);
        log.add(line);
    }
}
