// Stand-in for React Native's ViewManager: the type of the view managers a package lists.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
