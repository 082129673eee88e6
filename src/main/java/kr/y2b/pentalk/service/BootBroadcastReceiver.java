/*
 * Starts PenTalkService in this app's package by explicit component name whenever a broadcast
 * arrives. The intent's action is never checked, so every broadcast delivered to this receiver
 * triggers the start.
 */
package kr.y2b.pentalk.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
         public static String ACTION_RESTART_PERSISTENTSERVICE = "ACTION.Restart.PersistentService";
@Override
   public void onReceive(Context context, Intent intent) {
      ComponentName cName = new ComponentName(context.getPackageName(), PenTalkService.class.getName());
      context.startService(new Intent().setComponent(cName));
   }
}
