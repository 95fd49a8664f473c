package uk.co.torderex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torderex.common.MyClass;

import uk.co.torderex.Dao.LogOutListener;

/**
 * Started by Home's session-timeout alarm: marks the session timed out, tells the open
 * UploadActivity or Home, and stops.
 */
public class LogOutService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MyClass.setIsTimeOut(getApplicationContext(), true);
		// the upload screen while it runs, otherwise Home
		LogOutListener l = UploadActivity.myThread != null && UploadActivity.myThread.isAlive() ? UploadActivity.logoutListener : Home.logoutListener;
		if (l != null)
			l.isTimeOut(true);
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
