package uk.co.torderex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torderex.common.MyClass;

/**
 * Started by Home's session-timeout alarm: marks the session timed out, tells the open
 * Home/UploadActivity, and stops.
 */
public class LogOutService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MyClass.setIsTimeOut(getApplicationContext(), true);
		if (Home.logoutListener != null)
			Home.logoutListener.isTimeOut(true);
		if (UploadActivity.logoutListener != null)
			UploadActivity.logoutListener.isTimeOut(true);
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
