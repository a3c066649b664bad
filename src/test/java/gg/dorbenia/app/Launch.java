package gg.dorbenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, with Robolectric as the Android host: starts MainActivity as Android would, posts the page's
 * DeviceChecks calls named in -Dcalls to the bridge, answers each permission prompt allowing those named
 * in -Dallow, and prints each prompt, each reply to the page and each activity that the app starts.
 * The tests drive the app through this same host part.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    final List<String> log = new ArrayList<>();
    MainActivity activity;
    private WebView webView;
    private int callbackId;
    private String lastReply;

    @Test
    public void run() throws Exception {
        start();
        for (String method : System.getProperty("calls", "checkStatus").split(",")) {
            call(method, System.getProperty("allow", "").split(","));
        }
    }

    MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        return activity;
    }

    /** Makes the page's call and returns the bridge's reply to it; allow names the permissions the user allows. */
    String call(String method, String... allow) throws Exception {
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"DeviceChecks\","
            + "\"methodName\":\"" + method + "\",\"options\":{}}");
        settle();
        for (IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            Intent intent = next.intent;
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                print("started: " + intent);
                continue;
            }
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                boolean allowed = Arrays.asList(allow).contains(names[i].substring(names[i].lastIndexOf('.') + 1));
                if (allowed) shadowOf(activity.getApplication()).grantPermissions(names[i]);
                results[i] = allowed ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                print("prompt: " + names[i] + (allowed ? " allowed" : " denied"));
            }
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            settle();
        }
        return lastReply;
    }

    private void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js != null && !js.equals(lastReply)) {
            print("reply: " + (lastReply = js));
        }
    }

    private void print(String line) {
        System.out.println(line);
        log.add(line);
    }
}
