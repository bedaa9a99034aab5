/*
 * Gives React Native a fresh, mutable list holding one Expo package that registers
 * CardScannerModule; the constructor keeps nothing from the application it is given.
 */
package com.facebook.react;

import android.app.Application;
import expo.modules.ExpoModulesPackage;
import expo.modules.cardscanner.CardScannerModule;
import java.util.ArrayList;
import java.util.Collections;

// The app's autolinked packages: Expo's package with this app's native module.
public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Collections.singletonList(
        new ExpoModulesPackage(Collections.singletonList(CardScannerModule.class))));
  }
}
