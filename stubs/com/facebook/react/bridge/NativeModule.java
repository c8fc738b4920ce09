// Stand-in for React Native's NativeModule: a Java module exposed to JS under its name.
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
