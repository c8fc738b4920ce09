// Stand-in for the com.an.biometric prompt library: answers from the platform BiometricManager.canAuthenticate
// (API 29+) and, when biometrics can be used, shows the platform BiometricPrompt (Robolectric's ShadowBiometricPrompt drives it).
package com.an.biometric;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

public class BiometricManager {

    private final BiometricBuilder builder;

    private BiometricManager(BiometricBuilder builder) {
        this.builder = builder;
    }

    public void authenticate(final BiometricCallback callback) {
        Context context = builder.context;
        // This stub reports onSdkVersionNotSupported below API 29, where the library supports API
        // 23 and up and uses its own fingerprint dialog below API 28.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            callback.onSdkVersionNotSupported();
            return;
        }
        // canAuthenticate itself needs the permission, so it is checked first
        if (context.checkSelfPermission(Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) {
            callback.onBiometricAuthenticationPermissionNotGranted();
            return;
        }
        int result = context.getSystemService(android.hardware.biometrics.BiometricManager.class).canAuthenticate();
        switch (result) {
            case android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS:
                break;
            case android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
            case android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                callback.onBiometricAuthenticationNotSupported();
                return;
            case android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                callback.onBiometricAuthenticationNotAvailable();
                return;
            default:
                callback.onBiometricAuthenticationInternalError("canAuthenticate returned " + result);
                return;
        }

        BiometricPrompt.Builder promptBuilder = new BiometricPrompt.Builder(context)
                .setTitle(builder.title)
                .setNegativeButton(builder.negativeButtonText, context.getMainExecutor(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onAuthenticationCancelled();
                            }
                        });
        if (builder.subtitle != null) {
            promptBuilder.setSubtitle(builder.subtitle);
        }
        if (builder.description != null) {
            promptBuilder.setDescription(builder.description);
        }
        promptBuilder.build().authenticate(new CancellationSignal(), context.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        callback.onAuthenticationSuccessful();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        callback.onAuthenticationError(errorCode, errString);
                        if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                            callback.onAuthenticationCancelled();
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        callback.onAuthenticationHelp(helpCode, helpString);
                    }
                });
    }

    public static class BiometricBuilder {

        private final Context context;
        private CharSequence title;
        private String subtitle;
        private String description;
        private String negativeButtonText;

        public BiometricBuilder(Context context) {
            this.context = context;
            // the prompt needs a title: the app's label unless one is set
            this.title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        }

        public BiometricBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BiometricBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public BiometricBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public BiometricBuilder setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public BiometricManager build() {
            return new BiometricManager(this);
        }
    }
}
