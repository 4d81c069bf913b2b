package ru.norreno.chat;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class NotificationActionWorker extends Worker{
public NotificationActionWorker(Context context,WorkerParameters parameters){super(context,parameters);} 
@Override
public Result doWork(){String id=getInputData().getString("actionId");if(id==null)return Result.failure();
// An exception takes the same branch as a true result from deliverAction, so a throwing delivery
// is retried like an action that stays queued.
try{return BackgroundDatabase.deliverAction(getApplicationContext(),id)?Result.retry():Result.success();}catch(Exception failure){return Result.retry();}
}
}
