/*
 * Keeps the app in the foreground while a file is sent in the background, showing a silent,
 * ongoing, low-priority notification that opens MainActivity when tapped. The uploads channel is
 * created in onCreate only when it is missing, with sound, vibration and badge turned off. Each
 * start command posts the same foreground notification under one id and takes a partial wake lock
 * if none is held, and onDestroy releases that lock. Nothing is bound, so the service lives only
 * through start commands.
 */
package ru.norreno.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

public class UploadForegroundService extends Service{
@Override
public IBinder onBind(Intent intent){return null;}
/**
 * A non-reference-counted lock, so a single release in onDestroy frees it however many start
 * commands tried to acquire it.
 */
public PowerManager.WakeLock wakeLock;

@Override
public void onCreate(){super.onCreate();if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){NotificationManager manager=getSystemService(NotificationManager.class);if(manager!=null&&NotificationChannels.getUploadsChannel(manager)==null){NotificationChannel channel=NotificationChannels.createUploadsChannel();NotificationChannels.setUploadDescription(channel);channel.setSound(null,null);channel.enableVibration(false);NotificationChannels.hideBadge(channel);manager.createNotificationChannel(channel);}}}
@Override
public int onStartCommand(Intent intent,int flags,int startId){
Intent launch=new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
// 9013 is used both as this request code and as the foreground notification id, so repeated starts
// update one notification rather than adding more.
PendingIntent contentIntent=PendingIntent.getActivity(this,9013,launch,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
NotificationCompat.Builder builder=new NotificationCompat.Builder(this,"chat_active_uploads_v1").setSmallIcon(R.drawable.ic_stat_chat).setContentTitle("В.Чат").setContentText("Файл отправляется в фоне").setPriority(NotificationCompat.PRIORITY_LOW).setOngoing(true).setOnlyAlertOnce(true).setSilent(true).setContentIntent(contentIntent);Notification notification=builder.build();
// From Android Q the foreground type is passed explicitly as data sync.
if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)ServiceCompat.startForeground(this,9013,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);else startForeground(9013,notification);
// The timeout is 6×60×60×1000 = 21,600,000 ms, so the lock ends on its own after six hours even if
// the service is never destroyed.
if(this.wakeLock==null || !this.wakeLock.isHeld()){PowerManager powerManager=(PowerManager)getSystemService(Context.POWER_SERVICE);if(powerManager!=null){this.wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"chat:active_upload");this.wakeLock.setReferenceCounted(false);this.wakeLock.acquire(6*60*60*1000L);}}
// START_NOT_STICKY means the system does not restart the service on its own after killing it.
return START_NOT_STICKY;
}

/**
 * Release failures are swallowed so that super.onDestroy always runs, and the field is cleared for
 * any later start.
 */
@Override
public void onDestroy(){try{if(this.wakeLock!=null&&this.wakeLock.isHeld())this.wakeLock.release();}catch(Exception failure){}this.wakeLock=null;super.onDestroy();}
}
