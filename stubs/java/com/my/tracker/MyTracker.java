// Stand-in for the MyTracker analytics SDK, which no registry here serves. It holds only the one
// member the app calls; it sends nothing anywhere.
package com.my.tracker;

import android.app.Application;

public final class MyTracker {
  private MyTracker() {
  }

  public static void initTracker(String key, Application application) {
  }
}
