/*
 * Posts one notification when the count of new jobs has grown for a job type whose alert is
 * switched on. sendNotification reads three on/off switches from the "spNotifications"
 * preferences. For each of Patrol, PM and Non-PM it counts rows in jobs with isNew='Y', using the
 * shared database from OpenHelper, and compares the count with the matching old count kept in
 * GlobalData. If any enabled type grew, it builds a notification with sound whose text depends on
 * the total number of new jobs, and tapping it opens Home.
 */
package com.torderex.common;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import uk.co.torderex.GlobalData.GlobalData;
import uk.co.torderex.Home;
import uk.co.torderex.R;

public class MyNotification {
	private NotificationManager mNotificationManager;
	private Context ctx;
	private String msg;

	public void sendNotification(Context context) {
		ctx=context;
		SharedPreferences sharedPreferences = ctx.getSharedPreferences("spNotifications",	Context.MODE_PRIVATE);
		int isNotiShow=0;
		// When nothing is stored, patrol alerts default to off (0) and planned and reactive alerts
		// default to on (1).
		int spNotiPatrolsOnOff=sharedPreferences.getInt("spNotiPatrolsOnOff", 0);
		int spNotiPlannedOnOff=sharedPreferences.getInt("spNotiPlannedOnOff", 1);
		int spNotiReactiveOnOff=sharedPreferences.getInt("spNotiReactiveOnOff", 1);
		// With all three switches off, the database is never opened and nothing is shown.
		if(spNotiPatrolsOnOff==1 || spNotiPlannedOnOff==1 || spNotiReactiveOnOff==1){
		
	
			SQLiteDatabase db =OpenHelper.getDataHelper(ctx);
	
			Cursor cursor=null;
			String sql = "select jid from jobs where isNew='Y' and job_type ='Patrol'";
			cursor = db.rawQuery(sql,	null);
			try {
				int newCountYPatrol = cursor.getCount();
				cursor.close();
				sql = "select jid from jobs where isNew='Y' and job_type ='PM'";
				cursor = db.rawQuery(sql,	null);
				int newCountYPlanned = cursor.getCount();
				cursor.close();
				
				sql = "select jid from jobs where isNew='Y' and job_type ='Non-PM'";
				cursor = db.rawQuery(sql,	null);
				int newCountYReactive = cursor.getCount();
				cursor.close();
				
				// A type counts only if it is enabled and its count went up. For example, an old
				// patrol count of 2 and a new count of 3 with patrols on shows the notification,
				// while the same growth with patrols off does not.
				if((newCountYPatrol>GlobalData.oldCountYPatrol) && spNotiPatrolsOnOff==1){
				isNotiShow=1;
				}
				if((newCountYPlanned>GlobalData.oldCountYPlanned) && spNotiPlannedOnOff==1){
					isNotiShow=1;
				}
				if((newCountYReactive>GlobalData.oldCountYReactive) && spNotiReactiveOnOff==1){
					isNotiShow=1;
				}
			
			if(isNotiShow==1) {
				
				// This cursor stays open past this point and is closed by the finally block.
				sql = "select jid from jobs where isNew='Y'";
				cursor = db.rawQuery(sql,	null);
				int countY = cursor.getCount();

				if(countY>0){
				try{
				if(countY==1){
					msg = "You have a new Job on Torderex.";
				}else{
					msg = "You have new Jobs on Torderex.";
				}
				}catch(Exception e){
					e.printStackTrace();
				}
				}
		
		
		
			
		Uri alarmSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing Home and removes any activities above it,
		// instead of stacking a new copy.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				new Intent(ctx, Home.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);

		NotificationCompat.Builder mBuilder =

		new NotificationCompat.Builder(ctx)				
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Torderex")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);

		mBuilder.setSound(alarmSound);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);		
		// The fixed id 1 means each new notification replaces the previous one instead of adding
		// another.
		mNotificationManager.notify(1, mBuilder.build());
			}
		
			}finally {
		    	  if (cursor != null) {
		    	    cursor.close();
		    	  }
		      }
			
		}
	}
	
}
