/*
 * Builds and later removes a full-screen emergency alert overlay on the activity's content view,
 * chosen by which constructor made the task. The showing pass replaces any earlier overlay,
 * records the alert's id on the activity, and builds a scrollable text block above a dismiss
 * button. For alerts whose source is "user", it posts a second instance of this task, in closing
 * mode, on the new overlay, timed to the alert's expiry. The closing pass stops the alarm and
 * leaves the call-screen mode only when the checks in its own comment pass.
 */
package ru.norreno.chat;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public final class EmergencyAlertTask implements Runnable{
// 0 shows the emergency screen, 1 closes it once the alert has expired
public final int mode;
public final MainActivity activity;
public final String alertId;
public final JSONObject payload;

/**
 * Both constructors take the same three values, and only the order of alertId and payload decides
 * the mode: this order gives mode 0 and the other gives mode 1.
 */
public EmergencyAlertTask(MainActivity activity,String alertId,JSONObject payload){this.mode=0;this.activity=activity;this.alertId=alertId;this.payload=payload;}
public EmergencyAlertTask(MainActivity activity,JSONObject payload,String alertId){this.mode=1;this.activity=activity;this.payload=payload;this.alertId=alertId;}
@Override
public void run(){
if(mode!=0){
// Closing happens only if the alert really expired and this alert's overlay is still the one shown,
// so a newer alert or a user dismissal is left alone; the activity toggle runs only when no call
// is running.
if(EmergencyAlerts.isUserExpired(payload)&&alertId.equals(activity.overlayAlertId)){activity.dismissEmergencyScreen(alertId);EmergencyAlerts.stopAlarm(activity);if(!CallForegroundService.getCallState().optBoolean("running",false))activity.runOnUiThread(()->activity.setCallScreenMode(false));}
return;
}
// Whatever view was stored in emergencyOverlay is removed first so only one overlay is ever attached.
ViewGroup root=activity.findViewById(android.R.id.content);if(root==null)return;if(activity.emergencyOverlay!=null)root.removeView(activity.emergencyOverlay);
// overlayAlertId records which alert owns the overlay; the expiry task compares against it.
activity.overlayAlertId=alertId;
// The listener built here is shared by the button's click handler, so a click runs the same
// dismissal path for this alertId.
AlertDismissListener dismiss=new AlertDismissListener(activity,alertId,2);
DpLinearLayout screen=new DpLinearLayout(activity);
screen.setOrientation(LinearLayout.VERTICAL);
screen.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
screen.setBackgroundColor(Color.rgb(11,18,32));
screen.setPadding(screen.dpToPx(20),screen.dpToPx(24),screen.dpToPx(20),screen.dpToPx(26));
screen.setTag("chat-emergency-startup");
// The insets listener on the outer layout adjusts its padding for system bars, on top of the dp
// padding set just above.
screen.setOnApplyWindowInsetsListener(new InsetsPaddingListener(screen));
ScrollView scroller=new ScrollView(activity);
scroller.setFillViewport(true);
LinearLayout content=new LinearLayout(activity);
content.setOrientation(LinearLayout.VERTICAL);
content.setGravity(android.view.Gravity.CENTER);
content.setPadding(0,screen.dpToPx(24),0,screen.dpToPx(48));
ImageView mark=new ImageView(activity);
mark.setImageResource(R.drawable.emergency_alert_mark);
LinearLayout.LayoutParams markParams=new LinearLayout.LayoutParams(screen.dpToPx(133),screen.dpToPx(133));
markParams.bottomMargin=screen.dpToPx(40);
content.addView(mark,markParams);
content.addView(DpLinearLayout.createTextView(activity,"Аварийная тревога",24,Color.WHITE));
String headline=payload.optString("title","Экстренная связь");
// For a user source, a leading "@" is stripped from senderLogin before use, so "@abc" and "abc"
// both give " (@abc)", while an empty login or a bare "@" adds no suffix at all.
String source=
"user".equals(payload.optString("source"))
 ?"Пользователь "+payload.optString("senderUsername","Пользователь")+(payload.optString("senderLogin","").replaceFirst("^@","").isEmpty()?"":" (@"+payload.optString("senderLogin","").replaceFirst("^@","")+")")
 :"Система";
TextView detail=DpLinearLayout.createTextView(activity,source+" включил экстренную связь по причине «"+headline+"»",16,Color.rgb(191,193,200));
LinearLayout.LayoutParams detailParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
detailParams.topMargin=screen.dpToPx(20);
content.addView(detail,detailParams);
// The text is taken from "content", then from "body", then falls back to empty, and an empty
// result adds no extra view.
String body=payload.optString("content",payload.optString("body",""));
if(!body.isEmpty()){
TextView payloadText=DpLinearLayout.createTextView(activity,body,16,Color.rgb(191,193,200));
LinearLayout.LayoutParams payloadParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
payloadParams.topMargin=screen.dpToPx(12);
content.addView(payloadText,payloadParams);
}
scroller.addView(content,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
// A zero height with weight 1 lets the scroller take all vertical space left above the fixed 60dp
// button, so long text scrolls instead of pushing the button off screen.
LinearLayout.LayoutParams scrollerParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1);
screen.addView(scroller,scrollerParams);
Button turnOff=new Button(activity);
turnOff.setText("Отключить тревогу");
turnOff.setTextSize(17);
turnOff.setAllCaps(false);
turnOff.setTextColor(Color.rgb(163,166,174));
GradientDrawable shape=new GradientDrawable();
shape.setColor(Color.rgb(37,44,56));
shape.setCornerRadius(screen.dpToPx(20));
turnOff.setBackground(shape);
turnOff.setOnClickListener(view->dismiss.run());
LinearLayout.LayoutParams buttonParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,screen.dpToPx(60));
screen.addView(turnOff,buttonParams);
// emergencyOverlay is set to the new overlay so the next alert or dismissal can find and remove it.
activity.emergencyOverlay=screen;
root.addView(screen,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
// The delay is expiresAt minus now, floored at 1 ms; with expiresAt 5000 ms ahead it waits 5000
// ms, and with a past or missing expiresAt (optLong gives 0) it runs after 1 ms, where
// isUserExpired makes the final decision.
if("user".equals(payload.optString("source")))
screen.postDelayed(new EmergencyAlertTask(activity,payload,alertId),Math.max(1L,payload.optLong("expiresAt")-System.currentTimeMillis()));
}
}
