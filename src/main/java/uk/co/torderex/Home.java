/*
 * Serves as the app's main menu: most buttons open another screen, and rows in the modules and
 * Settings tables decide which optional buttons appear and whether an automatic logout alarm is
 * set. onCreate also schedules the repeating location-service alarm, while onResume refreshes the
 * Meters button and the new-job counts on the job buttons. Logging out runs a chain: onLogoutClick
 * looks for unsynced rows, showLogoutmsg launches an upload with request code 13, and
 * onActivityResult then logs out, offers showSecondLogoutmsg, or re-checks. The errorLog field
 * carries the ErrorLog row count across that upload, and UploadService.myThread is checked before
 * any logout step. A static listener lets a timeout end the session through onTimeOut.
 */
package uk.co.torderex;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.MyLocation;
import com.torderex.common.OpenHelper;

import java.io.File;

import uk.co.torderex.AppUtil.DialogueManager;
import uk.co.torderex.Dao.LogOutListener;

public class Home extends MenuActivity {
	/**
	 * These buttons are kept as fields because later methods change their text or visibility; the
	 * other buttons are wired directly by id in onCreate.
	 */
	private Button btnMeters, btnReactiveJobs, btnPlanJobs, btnPatrolJobs, btnNFC, btnReportLateEarlyClose, btnTimesheet, btnAudits;

	MyClass myClass;
	/**
	 * Holds the ErrorLog table's row count, taken just before a logout-triggered upload starts;
	 * onActivityResult compares the count after the upload against it.
	 */
	private int errorLog = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		setTitle("Home");
		myClass = new MyClass();
		btnMeters = (Button) findViewById(R.id.Button06);
		btnReactiveJobs = (Button) findViewById(R.id.reactive_jobs_Button04);
		btnPlanJobs = (Button) findViewById(R.id.planned_jobs_Button05);
		btnPatrolJobs = (Button) findViewById(R.id.Patrols_button);
		btnNFC = (Button) findViewById(R.id.btnNfc);
		btnReportLateEarlyClose = (Button) findViewById(R.id.btnReportLateEarlyClose);
		btnTimesheet = (Button) findViewById(R.id.timesheet_home);
		btnAudits = (Button) findViewById(R.id.btnAudits);
		// The GPS provider check runs on every creation; the prompt can still be suppressed by the
		// remembered choice in showGPSDisabledAlertToUser.
		LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!enabled) {
			Log.e("Show Location", "Show Location");
			showGPSDisabledAlertToUser();
			
		}
		try {
			Intent iHeartBeatService = new Intent(Home.this, MyLocation.class);
			PendingIntent piHeartBeatService = PendingIntent.getService(Home.this, 0, iHeartBeatService, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) Home.this.getSystemService(ALARM_SERVICE);
			// Cancelling first clears any earlier schedule for the matching PendingIntent
			// (MyLocation service, request code 0), so recreating the screen re-arms one alarm
			// rather than stacking; any exception here is ignored and the screen still loads.
			alarmManager.cancel(piHeartBeatService);

			// Start the location service after one second, then every 10 minutes
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000), (1000 * 60 * 10), piHeartBeatService);

		} catch (Exception e) {

		}

		// Jobs opens unfiltered here, while the planned and reactive buttons pass a job_type extra
		// of PM or Non-PM, the same values checkNewJobs counts.
		findViewById(R.id.Jobs_Button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Home.this, Jobs.class));
			}
		});

		btnPatrolJobs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Home.this, Patrols.class));
			}
		});
		btnPlanJobs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Home.this, Jobs.class);
				i.putExtra("job_type", "PM");
				startActivity(i);
			}
		});

		btnReactiveJobs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Home.this, Jobs.class);
				i.putExtra("job_type", "Non-PM");
				startActivity(i);
			}
		});

		findViewById(R.id.Button02).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Home.this, Assets.class);
				startActivity(i);

			}
		});

		findViewById(R.id.Button04).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Home.this, LogJob.class);
				startActivity(i);
			}
		});

		findViewById(R.id.Button03).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Home.this, Search.class);
				startActivity(i);
			}
		});

		findViewById(R.id.Button01).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Home.this, Settings.class));
			}
		});

		findViewById(R.id.Button05).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Home.this, ReportSpillage.class);
				startActivity(i);

			}
		});
		btnMeters.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Home.this, Meters.class);
				startActivity(i);
			}
		});
		btnNFC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// On API levels below 10 the tag reader is not opened and a message is shown
				// instead.
				if (Build.VERSION.SDK_INT >= 10)	{
					Intent i = new Intent(Home.this, ELogNFCTagReader.class);
					startActivity(i);
				}
				else	{
					DialogueManager.showDialogue(Home.this, "Not compatible with your device");
				}
			}
		});
		findViewById(R.id.logout_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				onLogoutClick();
			}
		});
		// The field is static, so each onCreate replaces it and it keeps a reference to the latest
		// Home; only a true argument triggers onTimeOut, and false is ignored.
		logoutListener = new LogOutListener() {
			@Override
			public void isTimeOut(boolean isTimeover) {
				if(isTimeover)
					try {
						onTimeOut();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		};
		try {
			// Audits stays visible unless the modules row for Audits holds N (trimmed, any case);
			// with no row strAudit stays empty and the button shows. A null value makes trim
			// throw, which the outer catch absorbs, leaving the button visible.
			btnAudits.setVisibility(View.VISIBLE);
			String strAudit = "";
			Cursor cursor = null;
			try {
				cursor = OpenHelper.getDataHelper(Home.this).rawQuery("SELECT val as Audit" + " FROM modules where ky = 'Audits'", null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					strAudit = cursor.getString(cursor.getColumnIndex("Audit"));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			if (strAudit.trim().equalsIgnoreCase("N")) {
				btnAudits.setVisibility(View.GONE);
			} else {
				btnAudits.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			// Patrols follows the same rule as Audits: it is hidden only for an explicit N.
			btnPatrolJobs.setVisibility(View.VISIBLE);
			String strPatrol = "";
			Cursor cursor = null;
			try {
				cursor = OpenHelper.getDataHelper(Home.this).rawQuery("SELECT val as Patrols" + " FROM modules where ky = 'Patrols'", null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					strPatrol = cursor.getString(cursor.getColumnIndex("Patrols"));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			if (strPatrol.trim().equalsIgnoreCase("N")) {
				btnPatrolJobs.setVisibility(View.GONE);
			} else {
				btnPatrolJobs.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			
			// Unlike Audits and Patrols, this button is opt-in: hidden by default and shown only
			// when OpeningTimes is Y, so a missing row or any other value keeps it hidden.
			btnReportLateEarlyClose.setVisibility(View.GONE);
			
			String OpeningTimes = "";
			Cursor cursor = null;			
			try {
				cursor = OpenHelper.getDataHelper(Home.this)
						.rawQuery(
								"SELECT val as OpeningTimes"
										+ " FROM modules where ky = 'OpeningTimes'",
								null);

				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					OpeningTimes = cursor.getString(cursor
							.getColumnIndex("OpeningTimes"));
				}
				
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			if (OpeningTimes.trim().equals("")
					|| !OpeningTimes.trim().equalsIgnoreCase("Y")) {
				btnReportLateEarlyClose.setVisibility(View.GONE);
			} else {
				btnReportLateEarlyClose.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			
			// AppTimeoutHours is read from the Settings table; an empty value or 0 means no
			// automatic logout alarm is set.
			String logoutTime = "";
			Cursor cursor = null;			
			try {
				cursor = OpenHelper.getDataHelper(Home.this)
						.rawQuery(
								"SELECT val as val FROM Settings where ky = 'AppTimeoutHours'",
								null);

				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					logoutTime = cursor.getString(cursor
							.getColumnIndex("val"));
				}
				
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			if (!logoutTime.trim().equals("")) {
				if (!logoutTime.trim().equals("0")) {
					// Timeout is given in hours; convert to milliseconds
					long set_time =(long) (Float.parseFloat(logoutTime) * 60 * 60 * 1000);
					
					// For example, 1.5 hours gives 1.5 * 60 * 60 * 1000 = 5,400,000 ms. A value
					// that Float.parseFloat rejects throws, and the outer catch skips the alarm.
					Intent iLogOutService = new Intent(Home.this, LogOutService.class);
					// Request code 3 and FLAG_ONE_SHOT must match what onTimeOut and logout build,
					// or their cancel calls would not find this alarm.
					PendingIntent piLogOutService = PendingIntent.getService(Home.this, 3, iLogOutService, PendingIntent.FLAG_ONE_SHOT);
					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + set_time, piLogOutService);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The year-days task starts before the Timesheets check and runs whether or not
			// timesheets are enabled; it shows a blocking progress dialog while it works.
			btnTimesheet.setVisibility(View.GONE);
			new AsynkSetAllYearDays().execute();
			String valTimesheet = "";
			Cursor cursor = null;			
			try {
				cursor = OpenHelper.getDataHelper(Home.this)
						.rawQuery(
								"SELECT val as valTimesheet"
										+ " FROM modules where ky = 'Timesheets'",
								null);

				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					valTimesheet = cursor.getString(cursor
							.getColumnIndex("valTimesheet"));
				}
				// The timesheet button is opt-in like OpeningTimes: it is visible only for Y.
				if (valTimesheet.trim().equals("")
						|| !valTimesheet.trim().equalsIgnoreCase("Y")) {
					btnTimesheet.setVisibility(View.GONE);
				} else {
					btnTimesheet.setVisibility(View.VISIBLE);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	/**
	 * Cancels the upload and location alarms (both request code 0, told apart by their service
	 * class), records the timeout through MyClass, cancels the pending logout alarm, and opens
	 * Login in a fresh task. Unlike logout, it leaves the database file and stored preferences in
	 * place.
	 */
	private void onTimeOut() {
		try {
			Intent iDataUploadHeartBeatService = new Intent(Home.this,
					UploadService.class);
			PendingIntent piDataUploadHeartBeatService = PendingIntent
					.getService(this, 0, iDataUploadHeartBeatService,
							PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) this
					.getSystemService(ALARM_SERVICE);
			alarmManager.cancel(piDataUploadHeartBeatService);

			Intent iHeartBeatService = new Intent(Home.this, MyLocation.class);
			PendingIntent piHeartBeatService = PendingIntent.getService(this, 0,
					iHeartBeatService, PendingIntent.FLAG_UPDATE_CURRENT);

			alarmManager.cancel(piHeartBeatService);
			
			MyClass.setIsTimeOut(getApplicationContext(), true);
			try {
				Intent iLogOutService = new Intent(Home.this, LogOutService.class);
				PendingIntent piLogOutService = PendingIntent.getService(this, 3,
						iLogOutService, PendingIntent.FLAG_ONE_SHOT);

				alarmManager.cancel(piLogOutService);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// NEW_TASK with CLEAR_TASK discards the whole back stack, so pressing Back from Login
			// cannot return to Home or to screens above it.
			startActivity(new Intent(Home.this, Login.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK));
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refuses to proceed while the upload thread is alive; otherwise it scans for unsynced rows
	 * and either shows showLogoutmsg or logs out. It is also re-run from onActivityResult after an
	 * upload that added no new errors.
	 */
	private void onLogoutClick() {
		try {
			if (UploadService.myThread != null && UploadService.myThread.isAlive()) {

				Toast.makeText(Home.this, "Sync running in background. \nPlease try again later.", Toast.LENGTH_LONG).show();
			} else {
				SQLiteDatabase db = OpenHelper.getDataHelper(Home.this);
				// Finds every schema entry whose CREATE statement mentions IsSynced, so tables
				// with that column are checked without being listed here.
				Cursor cursor1 = db.rawQuery("SELECT name " + " FROM sqlite_master WHERE sql LIKE '%IsSynced%'", null);
				try {
					if (cursor1.getCount() > 0) {
						cursor1.moveToFirst();
						do {
							String TableName = cursor1.getString(0);
							Cursor c = null;
							try {
								// LIKE '%0%' matches any IsSynced text containing the character 0.
								// The first table with a match shows the sync dialog and returns;
								// the finally blocks still close both cursors on that path.
								c = db.rawQuery("select IsSynced" + " from " + TableName + " where IsSynced LIKE '%0%'", null);
								if (c.getCount() > 0) {
									showLogoutmsg();
									return;
								}
							} finally {
								if (c != null) {
									c.close();
								}
							}
						} while (cursor1.moveToNext());
					}
					// Nothing left to sync
					logout();
				} finally {
					if (cursor1 != null) {
						cursor1.close();
					}
				}
			}
		} catch (Exception ex) {

			ex.printStackTrace();
		}

	}

	/**
	 * Called from onResume, so the labels reflect jobs flagged isNew='Y' each time Home comes back
	 * into view.
	 */
	void checkNewJobs() {

		try {

			// Labels are reset first so that a count from an earlier resume disappears once no new
			// jobs of that type remain.
			btnReactiveJobs.setText("Reactive Jobs");
			btnPlanJobs.setText("Planned Jobs");
			btnPatrolJobs.setText("Patrols");

			SQLiteDatabase db = OpenHelper.getDataHelper(getApplicationContext());
			final String sql = "select job_type,count(1) as count from jobs where isNew='Y' group by job_type";
			Cursor cursor = null;

			cursor = db.rawQuery(sql, null);

			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {

						// Example: rows (Non-PM, 3) and (PM, 1) give Reactive Jobs (3) and Planned
						// Jobs (1), while Patrols keeps its plain label. Job types are matched
						// ignoring case; null or other types are skipped.
						String jobType = cursor.getString(0);
						String count = cursor.getString(1);
						if (jobType != null) {
							if (jobType.equalsIgnoreCase("Non-PM")) {

								btnReactiveJobs.setText("Reactive Jobs (" + count + ")");

							} else if (jobType.equalsIgnoreCase("PM")) {
								btnPlanJobs.setText("Planned Jobs (" + count + ")");

							} else if (jobType.equalsIgnoreCase("Patrol")) {
								btnPatrolJobs.setText("Patrols (" + count + ")");

							}
						}

					} while (cursor.moveToNext());

				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reachable directly from showSecondLogoutmsg and onActivityResult, so it repeats the
	 * running-sync guard before discarding anything.
	 */
	void logout() {
		if (UploadService.myThread != null && UploadService.myThread.isAlive()) {

			Toast.makeText(Home.this, "Sync running in background. \nPlease try again later.", Toast.LENGTH_LONG).show();

		} else {
			try {
				SQLiteDatabase db = OpenHelper.getDataHelper(Home.this);
				// The helper's database is closed before the file is deleted; failures in either
				// step are ignored and logout continues.
				db.close();

				File file = getDatabasePath("elogbookDatabase.sqlite");
				if (file.exists()) {
					file.delete();
				}
			} catch (Exception ex) {
			}
			// Each cancel builds a PendingIntent with the same service and request code used when
			// scheduling, which is how AlarmManager matches the alarm to remove.
			Intent iDataUploadHeartBeatService = new Intent(Home.this, UploadService.class);
			PendingIntent piDataUploadHeartBeatService = PendingIntent.getService(this, 0, iDataUploadHeartBeatService, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
			alarmManager.cancel(piDataUploadHeartBeatService);
			Intent iHeartBeatService = new Intent(Home.this, MyLocation.class);
			PendingIntent piHeartBeatService = PendingIntent.getService(this, 0, iHeartBeatService, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(piHeartBeatService);
			// the session timeout, armed with request code 3
			alarmManager.cancel(PendingIntent.getService(this, 3, new Intent(Home.this, LogOutService.class), PendingIntent.FLAG_ONE_SHOT));
			try {
				// Four preference files are emptied and the token cleared; commit writes each
				// change synchronously before Login starts.
				SharedPreferences sp = getSharedPreferences("torderex", MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.clear();
				edit.commit();
				SharedPreferences sp1 = getSharedPreferences("elog_db", MODE_PRIVATE);
				SharedPreferences.Editor edit1 = sp1.edit();
				edit1.clear();
				edit1.commit();
				SharedPreferences spNotifications = getSharedPreferences("spNotifications", MODE_PRIVATE);
				SharedPreferences.Editor edit11 = spNotifications.edit();
				edit11.clear();
				edit11.commit();
				SharedPreferences spTouchTracking = Home.this.getSharedPreferences("spTouchTracking", MODE_PRIVATE);
				SharedPreferences.Editor editor3 = spTouchTracking.edit();
				editor3.clear();
				editor3.commit();
				
				MyClass.clearToken(getApplicationContext());

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only CLEAR_TOP is set here, unlike onTimeOut: activities above an existing Login in
			// this task are removed; otherwise a new Login starts on top.
			startActivity(new Intent(Home.this, Login.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
		}
	}

	/**
	 * Offers only a Sync Now button; dismissing the dialog leaves the user logged in.
	 */
	private void showLogoutmsg() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setIcon(R.drawable.ic_launcher);
		alertDialogBuilder.setMessage("There is un-synced information you need to sync successfully before logging out");

		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setTitle("TordeRex");

		alertDialogBuilder.setNegativeButton("Sync Now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Without a connection only a message is shown. With a connection and no sync
				// running, the ErrorLog count is saved into errorLog before UploadActivity opens
				// with request code 13, which onActivityResult handles.
				if (!myClass.isConnected(Home.this)) {// no
					// internet
					// connection
					MyDialog md = new MyDialog();
					md.activity = Home.this;
					md.context = Home.this;
					md.title = "TordeRex";
					md.msg = "No Internet Connection.";
					Dialog d = md.onCreateDialog(0);
					d.show();
				} else if (UploadService.myThread != null && UploadService.myThread.isAlive()) {
					Toast.makeText(Home.this, "Sync running in background. \nPlease try again later.", Toast.LENGTH_LONG).show();
				} else {
					Cursor cursor = OpenHelper.getDataHelper(Home.this).rawQuery("SELECT * FROM ErrorLog", null);
					try {
						errorLog = cursor.getCount();
					} finally {
						if (cursor != null)
							cursor.close();
					}
					Intent intent = new Intent(Home.this, UploadActivity.class);
					intent.putExtra("from", "logout");

					startActivityForResult(intent, 13);
				}
			}
		});

		AlertDialog alert = alertDialogBuilder.create();
		alert.show();

	}

	/**
	 * Shown after an upload that added ErrorLog rows. The positive button logs out without
	 * syncing, which deletes the database through logout; the negative button retries exactly as
	 * showLogoutmsg does.
	 */
	private void showSecondLogoutmsg() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setIcon(R.drawable.ic_launcher);
		alertDialogBuilder.setMessage("Sync unsuccessful, please try again. Or you may log out without syncing but this will delete any stored and un-synced information");
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setPositiveButton("Log out without syncing", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				logout();
			}
		});
		alertDialogBuilder.setTitle("TordeRex");

		alertDialogBuilder.setNegativeButton("Try again", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (!myClass.isConnected(Home.this)) {// no
					// internet
					// connection
					MyDialog md = new MyDialog();
					md.activity = Home.this;
					md.context = Home.this;
					md.title = "TordeRex";
					md.msg = "No Internet Connection.";
					Dialog d = md.onCreateDialog(0);
					d.show();
				} else if (UploadService.myThread != null && UploadService.myThread.isAlive()) {
					Toast.makeText(Home.this, "Sync running in background. \nPlease try again later.", Toast.LENGTH_LONG).show();
				} else {
					Cursor cursor = OpenHelper.getDataHelper(Home.this).rawQuery("SELECT * FROM ErrorLog", null);
					try {
						errorLog = cursor.getCount();
					} finally {
						if (cursor != null)
							cursor.close();
					}
					Intent intent = new Intent(Home.this, UploadActivity.class);
					intent.putExtra("from", "logout");
					startActivityForResult(intent, 13);
				}
			}
		});

		AlertDialog alert = alertDialogBuilder.create();
		alert.show();

	}

	@Override
	protected void onResume() {
		// The Meters button is hidden when the Meters table is empty; checking here rather than in
		// onCreate picks up meters added while other screens were open.
		SQLiteDatabase db = OpenHelper.getDataHelper(getApplicationContext());
		Cursor cursor = db.query("Meters", null, null, null, null, null, null);
		try {
			Log.e("HomeonResume", String.valueOf(cursor.getCount()));
			if (cursor.getCount() == 0) {
				btnMeters.setVisibility(View.GONE);
			} else {
				btnMeters.setVisibility(View.VISIBLE);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		checkNewJobs();

		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 13, from the logout sync dialogs, is handled here. RESULT_OK goes
		// straight to logout; any other result triggers the ErrorLog comparison below.
		if (requestCode == 13) {
			if (resultCode == RESULT_OK) {
				logout();
			} else {
				Cursor cursor = OpenHelper.getDataHelper(this).rawQuery("SELECT * FROM ErrorLog", null);
				try {
					int error = cursor.getCount();
					// errorLog is the ErrorLog row count taken just before the upload started. If
					// the count grew (for example 2 before, 3 after), the user can retry or
					// discard. If it did not grow, the unsynced check runs again, so logout goes
					// ahead only when nothing is left to sync.
					if (error > errorLog) {
						showSecondLogoutmsg();
					} else {
						onLogoutClick();
						
					}
				} finally {
					if (cursor != null)
						cursor.close();
				}

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showGPSDisabledAlertToUser() {

		// The prompt appears only while the remembered choice equals 0; once the box is ticked the
		// value becomes 1 and later launches skip the prompt.
		if (MyClass.getGPSRememberMe(getApplicationContext()).trim().equals("0")) {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setIcon(R.drawable.ic_launcher);

			alertDialogBuilder.setTitle("GPS is currently disabled");
			alertDialogBuilder.setMessage("Require GPS enable. Would you like to enable it now?");
			// The dialog is not cancelable, so the user must pick one of the two buttons.
			alertDialogBuilder.setCancelable(false);

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog
			// layout
			View dView = getLayoutInflater().inflate(R.layout.gps_dialog_view, null);
			final ImageView imgRememberMe = (ImageView) dView.findViewById(R.id.imgRememberMe);
			imgRememberMe.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The image's tag holds the current state as 0 or 1. Each tap flips it, swaps
					// the icon and saves the new value at once, before either button is pressed. A
					// tag that is not a number would throw here.
					int id = Integer.parseInt(imgRememberMe.getTag().toString());
					if (id == 0) {
						imgRememberMe.setImageResource(R.drawable.checkbox_checked);
						imgRememberMe.setTag("1");
						MyClass.setGPSRememberMe(getApplicationContext(), "1");

					} else {
						imgRememberMe.setImageResource(R.drawable.checkbox);
						imgRememberMe.setTag("0");
						MyClass.setGPSRememberMe(getApplicationContext(), "0");
					}

				}
			});

			alertDialogBuilder.setView(dView);

			alertDialogBuilder.setPositiveButton("Go to Settings Page To Enable", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(callGPSSettingIntent);

				}
			});

			alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
		}
	}

	/**
	 * Runs MyClass.getAllDayOfYear for the trimmed current year off the UI thread, with a
	 * non-cancelable progress dialog shown before it and dismissed after it. Exceptions in the
	 * background step are swallowed, and the result is always null.
	 */
	public class AsynkSetAllYearDays extends AsyncTask<String, String, String> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = ProgressDialog.show(Home.this, "", "Please wait...", true, false);
			} catch (Exception e) {

				e.printStackTrace();
			}

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {

			try {
				MyClass.getAllDayOfYear(Home.this, MyClass.getCurrYear().trim());

			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			try {
				// Dismiss errors are caught, for example when the dialog failed to show in
				// onPreExecute and progressDialog is still null.
				progressDialog.dismiss();
			} catch (Exception e) {

				e.printStackTrace();
			}

		}
	}

	/**
	 * These public handlers take a View, the signature required for methods named in a layout's
	 * android:onClick; none is called from this class's code.
	 */
	public void attendanceCall(View view) {
		Intent i = new Intent(this, Attendance.class);
		startActivity(i);
	}

	public void auditsCall(View view) {
		Intent i = new Intent(this, Audits.class);
		startActivity(i);
	}

	public void quoteCall(View view) {
		Intent i = new Intent(this, Quote.class);
		startActivity(i);
	}

	public void reportLateEarlyCloseCall(View view) {
		Intent i = new Intent(this, ReportLateOpenEarlyClose.class);
		startActivity(i);
	}
	
	public void timeSheetCall(View view) {
		Intent i = new Intent(this, TimesheetWeekView.class);
		startActivity(i);
	}
	
	public static LogOutListener logoutListener;
}
