/*
 * A background thread counts ErrorLog rows, runs UploadService.uploadAll, and counts the rows
 * again. The two counts decide whether a logout run reports success. The static listener lets
 * other code report a timeout; onTimeOut then cancels the scheduled services and restarts at Login
 * in a fresh task. Public static fields expose the progress bar, thread and listener, and
 * onDestroy clears them only while they still belong to this instance.
 */
package uk.co.torderex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.MyClass;
import com.torderex.common.MyLocation;
import com.torderex.common.OpenHelper;

import uk.co.torderex.Dao.LogOutListener;
import uk.co.torderex.Model.LoginUserData;

/**
 * Upload progress screen. Back only shows a toast. The background thread sends what is pending,
 * stores a new login, then either finishes the screen for a logout or goes on to the download.
 */
public class UploadActivity extends Activity {
	
	
	
	/**
	 * Reset in onCreate; if it is true when the thread starts, the thread skips all work.
	 */
	public static boolean isLogoutError = false;
	Intent intent;
	public static ProgressBar progress;
	boolean flag = false;
	String uid, url;
	public static Thread myThread;
	public static LogOutListener logoutListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_upload);
		isLogoutError = false;
		intent = getIntent();
		final String from = intent.getStringExtra("from");
		// Calling equals on the literal lets a null "from" extra count as not logging out.
		MyClass.setIsLogOut(this, "logout".equals(from));
		progress = (ProgressBar) findViewById(R.id.down_up_progressBar);
		TextView tv = (TextView) findViewById(R.id.textView1);
		tv.setText("Uploading Data");

		logoutListener = new LogOutListener() {
			@Override
			public void isTimeOut(boolean isTimeOut) {
				try {
					if (isTimeOut)
						onTimeOut();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		myThread = new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					if (!isLogoutError) {
						MyClass.setIsTimeOut(getApplicationContext(), false);
						// Snapshot taken before the upload so new error rows from this run can be
						// detected.
						long errors = DatabaseUtils.queryNumEntries(OpenHelper.getDataHelper(UploadActivity.this), "ErrorLog");
						UploadService.uploadAll(getApplicationContext());
						if ("Login".equals(from))
							new MyClass().saveLogin(getApplicationContext(), (LoginUserData) intent.getSerializableExtra("loginUserData"));
						if (MyClass.getIsLogOut(UploadActivity.this)) {
							// Home logs out on RESULT_OK; otherwise it compares the error counts itself.
							if (errors == DatabaseUtils.queryNumEntries(OpenHelper.getDataHelper(UploadActivity.this), "ErrorLog"))
								setResult(RESULT_OK);
							finish();
						} else {
							flag = true;
							// The "from" value is passed on, so the download screen can tell a
							// login run from other runs.
							startActivity(new Intent(UploadActivity.this, DownloadActivity.class).putExtra("from", from));
							finish();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure the screen still closes, so the user is not left on a screen
					// whose back button is disabled.
					finish();
				}
			}
		});
		// One step below normal priority, so the upload yields to the UI thread.
		myThread.setPriority(Thread.NORM_PRIORITY - 1);
		myThread.start();
	}

	private void onTimeOut() {
		try {
			MyClass.setIsTimeOut(getApplicationContext(), true);
			try {
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				Intent iHeartBeatService = new Intent(this, MyLocation.class);
				// cancel only matches a PendingIntent equal to the one that was scheduled. The
				// service class, the request code, the flags and getService must therefore match
				// the side that set the alarm.
				PendingIntent piHeartBeatService = PendingIntent.getService(this, 0, iHeartBeatService,
						PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.cancel(piHeartBeatService);

				Intent iDataUploadHeartBeatService = new Intent(this, UploadService.class);
				PendingIntent piDataUploadHeartBeatService = PendingIntent.getService(this, 0,
						iDataUploadHeartBeatService, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.cancel(piDataUploadHeartBeatService);

				Intent iLogOutService = new Intent(this, LogOutService.class);
				PendingIntent piLogOutService = PendingIntent.getService(this, 3, iLogOutService,
						PendingIntent.FLAG_ONE_SHOT);
				// Uses request code 3 and FLAG_ONE_SHOT instead of the 0 and FLAG_UPDATE_CURRENT
				// used above, to match how that alarm is scheduled.
				alarmManager.cancel(piLogOutService);

			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// CLEAR_TASK with NEW_TASK leaves Login as the only screen in its task, so back cannot
			// return to the session.
			startActivity(new Intent(this, Login.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static fields only if the progress bar still belongs to this instance, so a
		// newer upload screen's fields are not wiped. A thread that is still running stays
		// referenced.
		if (progress != null && progress.getContext() == this) {
			progress = null;
			if (myThread != null && !myThread.isAlive())
				myThread = null;
			logoutListener = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back is consumed and only shows a toast, so the upload cannot be left part-way.
		Toast.makeText(this, "Please wait...", Toast.LENGTH_SHORT).show();
	}
}
