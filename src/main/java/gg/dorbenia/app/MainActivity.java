package gg.dorbenia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the bridge and registers the device-checks plugin with it.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate so the bridge only starts once our
        // plugins are registered.
        registerPlugin(DeviceChecksPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
