package com.syvoto.VirtualRAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.syvoto.time4eid.sdk.v2.exceptions.T4InvalidLicenseException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** The module as the host registers it, and the jobs that need no licence. */
@RunWith(RobolectricTestRunner.class)
public class Time4IDWrapperTest {

    private List<NativeModule> modules;
    private Time4IDWrapper module;
    private String dataDir;

    @Before
    public void register() {
        modules = new VirtualRAOPackage().createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        module = (Time4IDWrapper) modules.get(0);
        dataDir = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
    }

    @Test
    public void packageRegistersTheModuleWithItsMediaFolder() {
        assertEquals(1, modules.size());
        assertEquals("Time4IDWrapper", module.getName());
        assertEquals(dataDir, module.getConstants().get("T4IDMultiMediaFolder"));
    }

    @Test
    public void checkLicenseRejectsWithoutALicence() {
        JsPromise p = ModuleBase.call(module::checkLicense);
        assertTrue(String.valueOf(p.error), p.error instanceof T4InvalidLicenseException);
    }

    @Test
    public void videoGetsTheLabelsBurnedInUntilTheFinalTimestamp() throws Exception {
        File clip = new File(dataDir, "clip.mov");
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "color=c=blue:s=320x240:d=2", "-pix_fmt", "yuv420p", clip.getPath());
        WritableArray items = Arguments.createArray();
        items.pushMap(item("Front", "Show the front of your card", null, 0));
        items.pushMap(item("Name", "Say it", "Read your name aloud", 500));

        assertEquals("resolved", ModuleBase.call(js -> module.generateRecognitionVideo("file://" + clip.getPath(), items, 1000, js)).settled.get());
        File out = new File(dataDir, "clip_sub.mp4");
        assertTrue(whitePixels(out, 0.25) > 100);
        assertTrue(whitePixels(out, 0.75) > 100);
        assertEquals(0, whitePixels(out, 1.5));

        assertEquals("rejected 123", ModuleBase.call(js -> module.generateRecognitionVideo("file://" + dataDir + "/missing.mov", items, 1000, js)).settled.get());
    }

    private static WritableMap item(String title, String action, String dataToRead, int timestamp) {
        WritableMap m = Arguments.createMap();
        m.putString("title", title);
        m.putString("action", action);
        m.putString("dataToRead", dataToRead);
        m.putInt("timestamp", timestamp);
        return m;
    }

    /** Pixels of the frame at the given second brighter than the blue background. */
    private static int whitePixels(File video, double second) throws Exception {
        byte[] frame = run("ffmpeg", "-v", "error", "-ss", String.valueOf(second), "-i", video.getPath(),
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-");
        int n = 0;
        for (byte b : frame)
            if ((b & 0xff) > 200)
                n++;
        return n;
    }

    private static byte[] run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] out = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return out;
    }
}
