/*
 * Builds the native module list the way the React Native host does, then checks the module's name
 * and media-folder constant, the licence check, and the captions of the recognition video. The
 * video test makes a blue clip with the ffmpeg command-line tool and runs the module on it. It
 * then checks brightness at chosen seconds and compares every decoded frame with a reference that
 * ffmpeg draws itself. Every ffmpeg call goes through run.
 */
package com.syvoto.VirtualRAO;

import static org.junit.Assert.assertArrayEquals;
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
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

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
        // This class sets up no licence, so the check settles with the SDK's licence exception
        // instead of resolving.
        JsPromise p = ModuleBase.call(module::checkLicense);
        assertTrue(String.valueOf(p.error), p.error instanceof T4InvalidLicenseException);
    }

    @Test
    public void videoGetsTheLabelsBurnedInUntilTheFinalTimestamp() throws Exception {
        File clip = new File(dataDir, "clip.mov");
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "color=c=blue:s=320x240:d=2", "-pix_fmt", "yuv420p", clip.getPath());
        WritableArray items = Arguments.createArray();
        // Timestamps are milliseconds: the first item starts at 0, the second at 500, and the 1000
        // passed below ends the last one; the reference draws the same spans as 0.0–0.5 and
        // 0.5–1.0 seconds.
        items.pushMap(item("Step 1: Face", "Show the front of your card", null, 0));
        // With dataToRead set, the reference draws that line under the title in place of the
        // action, so this item's action never shows.
        items.pushMap(item("Step 2 - Marco's document", "Say it", "Read your name aloud", 500));

        // The output lands next to the input as clip_sub.mp4; text shows at 0.25 s and 0.75 s, one
        // check per item, and at 1.5 s, past the 1000 ms end, the frame is plain blue.
        assertEquals("resolved", ModuleBase.call(js -> module.generateRecognitionVideo("file://" + clip.getPath(), items, 1000, js)).settled.get());
        File out = new File(dataDir, "clip_sub.mp4");
        assertTrue(whitePixels(out, 0.25) > 100);
        assertTrue(whitePixels(out, 0.75) > 100);
        assertEquals(0, whitePixels(out, 1.5));
        // the same video with each text drawn from a file, which ffmpeg takes as it is
        File ref = new File(dataDir, "reference.mp4");
        run("ffmpeg", "-y", "-i", clip.getPath(), "-preset", "ultrafast", "-vf", drawn(28, 160, "Step 1: Face", "0.0,0.5") + ","
                + drawn(24, 120, "Show the front of your card", "0.0,0.5") + "," + drawn(28, 160, "Step 2 - Marco's document", "0.5,1.0") + ","
                + drawn(24, 120, "Read your name aloud", "0.5,1.0"), ref.getPath());
        // Decoded grey frames must match byte for byte, so every caption's style, place and timing
        // equal the reference, and the colon and apostrophe in the titles must show literally.
        assertArrayEquals(run("ffmpeg", "-v", "error", "-i", ref.getPath(), "-f", "rawvideo", "-pix_fmt", "gray", "-"),
                run("ffmpeg", "-v", "error", "-i", out.getPath(), "-f", "rawvideo", "-pix_fmt", "gray", "-"));

        // A source file that does not exist settles as a rejection with code 123 instead of
        // throwing.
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

    /**
     * Formats the shared style with font size and height, takes the text from a temp file and adds
     * an enable window in seconds; Locale.US keeps the digits plain whatever the default locale
     * is.
     */
    private String drawn(int fontSize, int height, String text, String between) throws Exception {
        File file = File.createTempFile("text", ".txt", new File(dataDir));
        Files.writeString(file.toPath(), text);
        return String.format(Locale.US, VideoUtils.fixedStyle, fontSize, height) + ":textfile=" + file.getPath() + ":enable='between(t," + between + ")'";
    }

    /** Pixels of the frame at the given second brighter than the blue background. */
    private static int whitePixels(File video, double second) throws Exception {
        // Dumps one frame as 8-bit grey, one byte per pixel, which is 76800 bytes for the 320x240
        // clip.
        byte[] frame = run("ffmpeg", "-v", "error", "-ss", String.valueOf(second), "-i", video.getPath(),
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-");
        int n = 0;
        // The mask maps a signed byte to 0–255; without it a bright 0xE0 reads as -32 and is
        // missed.
        for (byte b : frame)
            if ((b & 0xff) > 200)
                n++;
        return n;
    }

    private static byte[] run(String... command) throws Exception {
        // Standard error is discarded and standard output read to the end before waiting, so
        // neither pipe can fill and stall the process; a non-zero exit fails the test.
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] out = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return out;
    }
}
