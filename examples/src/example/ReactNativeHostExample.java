/*
 * Runs the native module off-device as the React Native host and JS would, using the Application
 * that Robolectric provides. A ReactApplicationContext is built from that Application, the
 * package's module is cast to Time4IDWrapper, and the module is called with Promise objects
 * instead of JS callbacks. Each asynchronous call gets its own CountDownLatch, which whichever
 * Promise callback fires releases. The steps run in a fixed order: constants, licence check, an
 * ffmpeg clip in the app data directory, the labelled-video call, a copy of the result out of that
 * directory, then a direct T4ID.init.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.syvoto.VirtualRAO.Time4IDWrapper;
import com.syvoto.VirtualRAO.VirtualRAOPackage;
import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.exceptions.T4InvalidLicenseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The React Native host's part, on Robolectric: build the context, take the module from the
 * package and call it as JS would. Run with: mvn -B test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeHostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(app);
        // get(0) takes the only entry of the package's singleton list, and the cast on the next
        // line depends on that entry being the wrapper.
        NativeModule module = new VirtualRAOPackage().createNativeModules(context).get(0);
        Time4IDWrapper wrapper = (Time4IDWrapper) module;
        System.out.println(module.getName() + ".getConstants() -> " + wrapper.getConstants());

        CountDownLatch licence = new CountDownLatch(1);
        wrapper.checkLicense(printing("checkLicense", licence));
        // Robolectric runs main-looper tasks only when told to, so this idle lets work that
        // checkLicense posted there run before the wait.
        shadowOf(Looper.getMainLooper()).idle();
        // The boolean from await is ignored: after 30 seconds the test goes on, and nothing is
        // printed for the call.
        licence.await(30, TimeUnit.SECONDS);

        String dataDir = app.getApplicationInfo().dataDir;
        File clip = new File(dataDir, "recording.mp4");
        // Renders a 3-second 640x360 solid-colour clip from ffmpeg's lavfi source; -y overwrites a
        // file left by an earlier run, and waitFor blocks until the process ends.
        new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=c=navy:s=640x360:d=3",
                "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start().waitFor();
        WritableArray items = Arguments.createArray();
        // Each item is one caption entry; the first has a null dataToRead and timestamp 0, the
        // second a sentence to read and timestamp 1500.
        items.pushMap(item("Front of the ID card", "Show the front of your ID card to the camera", null, 0));
        items.pushMap(item("Name", "Say your name", "I am Anna Rossi and I agree to be recognised by video", 1500));
        CountDownLatch video = new CountDownLatch(1);
        wrapper.generateRecognitionVideo("file://" + clip.getPath(), items, 3000, printing("generateRecognitionVideo", video));
        video.await(60, TimeUnit.SECONDS);
        // The result is looked up by a fixed name in the same directory; if nothing was written
        // there, length() prints 0 and the copy below throws NoSuchFileException.
        File out = new File(dataDir, "recording_sub.mp4");
        System.out.println("video with the labels: " + out + " (" + out.length() + " bytes)");
        // Robolectric deletes its data directory at exit: keep a copy in the build directory
        File kept = new File(System.getProperty("example.out"), out.getName());
        // example.out comes from a system property; when it is unset, File(null, name) resolves
        // the name against the working directory.
        Files.copy(out.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("copied to " + kept);

        try {
            // The licence file is given by name with a null second argument; a refused licence is
            // caught and printed, so the test still completes.
            T4ID.init("vrao_license.p7m", null, app);
            System.out.println("T4ID.init accepted the licence");
        } catch (T4InvalidLicenseException e) {
            System.out.println("T4ID.init refused: " + e);
        }
    }

    /**
     * Builds one caption entry under the four keys that are passed to the video call; dataToRead
     * may be null, as for the first item.
     */
    private static WritableMap item(String title, String action, String dataToRead, int timestamp) {
        WritableMap m = Arguments.createMap();
        m.putString("title", title);
        m.putString("action", action);
        m.putString("dataToRead", dataToRead);
        m.putInt("timestamp", timestamp);
        return m;
    }

    /**
     * Prints the outcome, labelled with the method name, and counts the latch down on resolve and
     * on both reject overloads, so the waiting test moves on whatever the result.
     */
    private static Promise printing(final String method, final CountDownLatch done) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println(method + " resolved: " + value);
                done.countDown();
            }

            @Override
            public void reject(String code, String message) {
                System.out.println(method + " rejected: code " + code + ", " + message);
                done.countDown();
            }

            @Override
            public void reject(Throwable throwable) {
                System.out.println(method + " rejected: " + throwable);
                done.countDown();
            }
        };
    }
}
