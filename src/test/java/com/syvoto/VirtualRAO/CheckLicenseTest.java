/*
 * Checks that checkLicense looks at the clipboard and acts only on a link to the backend's own
 * host. For such a link it emits one AccessTokenDetected event carrying the url and empties the
 * clipboard. A link to another host still resolves but emits nothing and leaves the clipboard as
 * it was.
 */
package com.syvoto.VirtualRAO;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class CheckLicenseTest extends ModuleBase {

    @Test
    public void validLicenceResolvesAndReportsAnAccessTokenOfTheServerHost() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String url = backend.url("access?token=abc");
        clipboard.setPrimaryClip(ClipData.newPlainText("", url));
        assertEquals("resolved", call(module::checkLicense).settled.get());
        List<Map.Entry<String, Object>> events = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).getEvents();
        assertEquals("AccessTokenDetected", events.get(0).getKey());
        assertEquals(url, ((ReadableMap) events.get(0).getValue()).getString("url"));
        // The detected link has been taken, so the clipboard is left holding empty text.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        String other = "https://elsewhere.example.org/access?token=abc";
        clipboard.setPrimaryClip(ClipData.newPlainText("", other));
        assertEquals("resolved", call(module::checkLicense).settled.get());
        // Still one event: the second call added none for the foreign host.
        assertEquals(1, events.size());
        assertEquals(other, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
