/*
 * Handles the reply and mark-read actions from chat notifications by turning each one into a
 * queued background action. A valid intent is written to the background database as JSON with a
 * fresh client id, the notification shows a pending status, and delivery is started both by
 * enqueueing the action and by a worker thread that holds the broadcast's async result.
 */
package ru.norreno.chat;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.util.UUID;

import org.json.JSONObject;

public final class NotificationActionReceiver extends BroadcastReceiver{
@Override
public void onReceive(Context context,Intent intent){
String owner=intent.getStringExtra("owner");String chatId=intent.getStringExtra("chatId");String message=intent.getStringExtra("messageId");
// Any other action, an unknown owner, or ids that are not positive decimals without leading zeros
// ("42" passes, "0" or "042" fail) are ignored with no notification change.
if(("ru.norreno.chat.NOTIFICATION_REPLY".equals(intent.getAction())||"ru.norreno.chat.NOTIFICATION_READ".equals(intent.getAction()))&&PushRegistry.hasAccount(context,owner)&&chatId!=null&&chatId.matches("[1-9][0-9]*")&&message!=null&&message.matches("[1-9][0-9]*")){
try{
boolean reply="ru.norreno.chat.NOTIFICATION_REPLY".equals(intent.getAction());
// With org.json, putting a null parentMessageId or topicId leaves that key out of the payload.
JSONObject payload=new JSONObject().put("owner",owner).put("chatId",chatId).put("messageId",message).put("action",reply?"reply":"read").put("clientId","notification:"+UUID.randomUUID()).put("parentMessageId",intent.getStringExtra("parentMessageId")).put("topicId",intent.getStringExtra("topicId"));if(reply){
// Missing, blank or longer than 4096 characters reply text returns early, before anything is
// stored or the notification text is changed.
Bundle results=RemoteInput.getResultsFromIntent(intent);CharSequence text=results==null?null:results.getCharSequence("reply");if(text==null||text.toString().trim().isEmpty()||text.length()>4096)return;payload.put("text",text.toString());}
// The action is stored before the status text, the enqueue and the thread, so both delivery paths
// can find it by clientId; goAsync keeps the broadcast alive until the thread finishes with the
// pending result, and any exception falls to the catch, which shows a failure text.
try(SQLiteOpenHelper database=new BackgroundDatabase(context)){BackgroundDatabase.insertAction(database.getWritableDatabase(),payload);}synchronized(PushInboxHelper.class){PushInboxHelper.updateNotificationText(context,owner,chatId,reply?"Отправка ответа…":"Отмечаем прочитанным…",reply);}String clientId=payload.getString("clientId");Context applicationContext=context.getApplicationContext();BackgroundServiceController.enqueueNotificationAction(applicationContext,clientId);PendingResult pending=goAsync();new Thread(new ReplySendTask(applicationContext,clientId,owner,chatId,reply,pending),"wchat-notification-action").start();}
catch(Exception failure){boolean reply="ru.norreno.chat.NOTIFICATION_REPLY".equals(intent.getAction());synchronized(PushInboxHelper.class){PushInboxHelper.updateNotificationText(context,owner,chatId,reply?"Ответ не отправлен. Откройте чат и повторите.":"Не удалось отметить прочитанным. Повторите.",false);}}}}
}
