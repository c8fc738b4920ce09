/*
 * Robolectric tests of two T4Utils helpers. The biometric test sends every biometricCheck result
 * to a list through the callback. The first call has no permission. The permission is then granted
 * and the shadow BiometricManager is told authentication is possible. Three more checks follow,
 * each ended by a different outcome. The second test draws a tinted system icon into a bitmap and
 * checks its pixels.
 */
package com.syvoto.time4eid.sdk.v2.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import com.syvoto.time4eid.BehindLicence;
import com.syvoto.time4eid.sdk.v2.models.T4Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.ArrayList;
import java.util.List;

public class T4UtilsTest extends BehindLicence {

    @Test
    public void biometricCheckReportsSuccessCancelAndFailures() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<T4Response> answers = new ArrayList<>();
        T4Utils.biometricCheck(activity, answers::add);
        // This failure is already in the list before the main looper is idled, so the missing
        // permission is reported during the call itself.
        assertEquals(-4003, (int) answers.get(0).getErrorCode());
        assertEquals("The biometric permission is not granted", answers.get(0).getErrorMessage());

        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // Only the first argument is checked later: it shows up as the title of the next prompt.
        T4Utils.setBioText("Sign in", null, "Touch the sensor");
        T4Utils.biometricCheck(activity, answers::add);
        assertEquals("Sign in", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        // Each later check is started only after the session opened by the one before it has been
        // settled: success, then cancel, then lockout.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        T4Utils.biometricCheck(activity, answers::add);
        ShadowBiometricPrompt.cancelCurrentSession();
        T4Utils.biometricCheck(activity, answers::add);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        // Runs pending main-looper work before the list is read, so the three outcomes are in
        // place for the asserts below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, (int) answers.get(1).getErrorCode());
        assertEquals(-47, (int) answers.get(2).getErrorCode());
        // An authentication error reuses -4003, the permission code, and passes on the prompt's
        // own message.
        assertEquals(-4003, (int) answers.get(3).getErrorCode());
        assertEquals("Too many attempts", answers.get(3).getErrorMessage());
        // Exactly one answer per check, so no outcome is reported twice.
        assertEquals(4, answers.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void colorizeDrawableTintsTheIcon() {
        Drawable d = T4Utils.colorizeDrawable(app, android.R.drawable.ic_delete, Color.RED);
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        // Without bounds the drawable would not be drawn over the bitmap.
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        int opaque = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (Color.alpha(b.getPixel(x, y)) == 255) {
                    assertEquals(Color.RED, b.getPixel(x, y));
                    opaque++;
                }
        // Guards against a blank bitmap, on which the loop above would pass without checking any
        // pixel.
        assertEquals(true, opaque > 0);
    }
}
