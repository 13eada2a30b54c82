package com.facebook.react;

import android.app.Application;
import com.facebook.react.shell.MainReactPackage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The React packages of the app. A Gradle build has React Native's plugin write this class from the
 * autolinked libraries; this build autolinks none, so it holds React Native's main package alone.
 */
public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage()));
  }
}
