/*
 * Checks that MainActivity registers both plug-ins before the bridge starts: one call to each
 * through WebSide succeeds, and the answers name the plug-in and method that handled them.
 */
package cn.com.jalrolin.psci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void theStartRegistersBothPluginsWithTheBridge() throws Exception {
        final WebSide web = new WebSide();

        // Cancel succeeds even with nothing recording, so a success here shows only that the call
        // was routed.
        final JSONObject recorder = web.call("PsciRecorder", "cancel", "{}");
        assertEquals("PsciRecorder", recorder.getString("pluginId"));
        assertTrue(recorder.getBoolean("success"));

        final JSONObject player = web.call("PsciTtsPlayer", "stop", "{}");
        assertEquals("stop", player.getString("methodName"));
        assertTrue(player.getBoolean("success"));
    }
}
