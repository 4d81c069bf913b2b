package ru.norreno.chat;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

/** Lets WorkManager's test driver run the app's enqueued work now, as the device would. */
public final class TestWork {
  private TestWork() {
  }

  public static List<WorkInfo> unique(Context context, String name) throws Exception {
    return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
  }

  /** Meets constraints and delays of the unique work's waiting requests; returns their results. */
  public static List<WorkInfo> run(Context context, String name) throws Exception {
    TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
    for (WorkInfo info : unique(context, name)) {
      // Running, finished or blocked requests are skipped, and only waiting ones are released.
      if (info.getState() != WorkInfo.State.ENQUEUED) continue;
      driver.setInitialDelayMet(info.getId());
      driver.setAllConstraintsMet(info.getId());
    }
    // This reads again because, with the synchronous executor, the released work has already run.
    return unique(context, name);
  }
}
