/*
 * The app's launcher activity: Capacitor's BridgeActivity with the two native plug-ins registered
 * before the bridge starts, so the web side reaches them as Capacitor.Plugins.PsciRecorder and
 * Capacitor.Plugins.PsciTtsPlayer.
 */
package cn.com.jalrolin.psci;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(PsciRecorderPlugin.class);
        registerPlugin(PsciTtsPlayerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
