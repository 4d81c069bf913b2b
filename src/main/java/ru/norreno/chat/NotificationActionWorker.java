package ru.norreno.chat;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class NotificationActionWorker extends Worker{
public NotificationActionWorker(Context context,WorkerParameters parameters){super(context,parameters);} 
@Override
public i2.s_2 d(){Object actionId=this.b.b.a.get("actionId");String id=actionId instanceof String?(String)actionId:null;if(id==null)return new i2.p_2();
// An exception takes the same branch as a true result from deliverAction, so a throwing delivery
// is treated alike rather than retried.
try{return BackgroundDatabase.deliverAction(a_4,id)?new i2.q_2():new i2.r_2();}catch(Exception failure){return new i2.q_2();}
}
}
