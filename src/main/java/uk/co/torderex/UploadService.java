/*
 * Runs a background sync each time the service is started. It first sends pending local changes
 * through uploadAll, then downloads jobs and a fixed list of tables from the server and stores the
 * sync time in the "torderex" preferences. After that it tidies the local database (cancelled
 * jobs, isNew flags, patrol point statuses), downloads patrol reasons, question configs and
 * audits, and may reschedule itself through AlarmManager. The static myThread stops overlapping
 * runs, and the static activity lets the worker post status text to the Settings screen views on
 * the UI thread.
 */
package uk.co.torderex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.torderex.common.MyClass;
import com.torderex.common.MyNotification;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import uk.co.torderex.Dao.DownloadAuditDataClass;
import uk.co.torderex.Dao.DownloadAuditLocationDetail;
import uk.co.torderex.Dao.DownloadQuestionConfigs;
import uk.co.torderex.Dao.OnUpdateAuditListListener;
import uk.co.torderex.Dao.OnUpdateAuditLocationDetailListener;
import uk.co.torderex.Dao.UploadAuditDataClass;
import uk.co.torderex.patrol_reason.Dao.DownloadReason;
import uk.co.torderex.patrol_reason.Dao.UploadReason;
import uk.co.torderex.tsheet.Dao.UploadAbsence;
import uk.co.torderex.tsheet.Dao.UploadJobLine;
import uk.co.torderex.tsheet.Dao.UploadTimesheetHour;

public class UploadService extends Service{
	
	/**
	 * The sync thread currently or last started; static, so every start of the service checks the
	 * same thread.
	 */
	public static Thread myThread;
	/**
	 * Comma lists of jids captured before the downloads: strJobList holds all jobs and strJobListY
	 * holds jobs with isNew = 'Y'. The worker uses them after the downloads to rebuild the isNew
	 * flags.
	 */
	private String strJobList, strJobListY;
	/**
	 * Overwritten on each table download, so after the loop it is true only if the loop finished
	 * without a failed download.
	 */
	boolean flag_success = false;
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is driven only by start intents, including those
		// from the alarm set below.
		return null;
	}
	
	/** Sends every pending change, in the order the background sync runs them. */
	static void uploadAll(Context ctx) {
		// ============ Audit ============
		UploadAuditDataClass auditUpload = new UploadAuditDataClass(ctx);
		// All uploads run before any download, so local changes are sent before jobs
		// and tables are fetched.
		auditUpload.UpdateCompleteQuestion("");
		auditUpload.UpdateRecommendation("");
		auditUpload.UploadAuditJob("");

		UploadDataClass dataUpload = new UploadDataClass(ctx);

		dataUpload.newJobsTableUpload(ctx);
		// before the job completions, which delete the job's materials
		dataUpload.addMaterialsUpload(ctx);
		dataUpload.startJobsUpload(ctx, "0");
		dataUpload.addReading(ctx);
		dataUpload.reportSpillageUpload(ctx);
		dataUpload.subAssetsUpload(ctx);
		dataUpload.jobPatrolSchedulePointsUpload(ctx);
		dataUpload.imagesUpload(ctx, "");
		dataUpload.miscScanUpload(ctx, null);
		dataUpload.reportModuleUpload(ctx);

		// ========== Patrol reasons ============
		UploadReason reasonUpload = new UploadReason(ctx);
		// The result is only logged, so a failed patrol reason upload does not stop the timesheet
		// and quote uploads that follow.
		boolean	isUploaded =	reasonUpload.uploadPatrolReason();
		Log.e("isUploaded", ">> "+isUploaded);

		// =========Timesheet ==================
		UploadAbsence absenceUpload = new UploadAbsence(ctx);
		absenceUpload.DeleteAbsence("");
		absenceUpload.AddAbsence("");
		absenceUpload.UpdateAbsence("");

		UploadJobLine jobLineUpload = new UploadJobLine(ctx);
		jobLineUpload.DeleteJobLine("");
		jobLineUpload.UpdateJobLine("");

		// TimeSheet hour
		UploadTimesheetHour hourUpload = new UploadTimesheetHour(ctx);
		hourUpload.CreateTimesheetHour("", "", "");

		// Quote uploads
		dataUpload.updateQuoteCallHistory(ctx);
		// The quote uploads run last, after the timesheet uploads.
		dataUpload.updateAddQuoteLabour(ctx);
		dataUpload.updateAddQuoteMaterials(ctx);
		dataUpload.updateCompleteQuote(ctx);
	}

	@Override
	public void onStart(Intent intent, int startid) {
		// A start while a run is in progress is dropped, so pending rows are not sent twice.
		if (myThread != null && myThread.isAlive())
			return;
		// The whole sync runs on this thread; any exception not caught inside is printed by the
		// outer catch and ends the run.
		myThread = new Thread(new Runnable() {
			public void run() {
				try {
					MyClass mc = new MyClass();
					// A manual upload or download thread that is still alive also makes this run
					// do nothing, and in that case the alarm is not rescheduled either.
					if ((UploadActivity.myThread == null || !UploadActivity.myThread.isAlive()) && (DownloadActivity.myThread == null || !DownloadActivity.myThread.isAlive())) {
						try {
							// Skip when the user is not logged in
							if (mc.isLogin(getApplicationContext()).equals("0")) {
								return;
							}

						} catch (Exception e) {
						}
						uploadAll(getApplicationContext());

						Cursor c;
						OpenHelper oph = new OpenHelper();
						SQLiteDatabase db0 = oph.getDataHelper(getApplicationContext());

						// An aggregate with no GROUP BY returns one row, holding NULL when no job
						// matches, so the null check below is what handles the empty case.
						c = db0
								.rawQuery(
										"select group_concat(jid,',') as Jid from jobs where isNew = 'Y'",
										null);

						int len = c.getCount();
						if (len > 0) {
							c.moveToFirst();
							strJobListY = c.getString(0);
						}
						if (strJobListY==null||strJobListY.length() == 0){
							strJobListY = "";
						}

						c.close();
						Log.v("strJobListY:"+len,">"+strJobListY);
						String uid = mc.getUserId(getApplicationContext());
						String url = mc.getBaseUrl(getApplicationContext());
						// Downloaded one at a time in this order after the two Jobs requests;
						// quotes, quotes_completed and the quote child tables use the quotes
						// endpoint.
						String[] tables={"Job_materials", "Suppliers", "Customers", "Assets", "Job_lines",
								"Priorities", "Asset_notes", "Assets_sub", "Assets_sub_history",
								"Legcomp_types", "Uploaded_files", "Job_patrol_schedules",
								"Job_patrol_schedule_points", "Job_Groups", "Job_Group_Priorities",
								"Cust_Priorities", "Service", "Cust_Services", "Eng_Services",
								"service_routines", "service_routine_lines", "Users", "meters",
								"meters_history", "settings","Cust_buildings", "Dialogs", "cust_tenants",
								"modules", "quotes", "quotes_completed", "quote_lines", "quote_materials",
								"call_history", "files"};
						// The list of local jids is sent as job_list in both Jobs requests and
						// later drives the isNew reset.
						c=db0 .rawQuery("select group_concat(jid,',') as Jid from jobs", null);
						strJobList = "";
						if (c.getCount() > 0) {
							c.moveToFirst();
							strJobList = c.getString(0);
						}
						if(c!= null) {
							c.close();
						}
						UpdateDb myUpdate = new UpdateDb();
						String ts =  mc.tsForUpload(MyClass.getCurrentTimeStamp());
						SharedPreferences sp=getSharedPreferences("torderex",MODE_PRIVATE);
						// Requests use the last_sync time stored by an earlier fully successful
						// run, or the current formatted timestamp if none is stored yet.
						String ts_pass=sp.getString("last_sync", ts);

						ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
						nvps.add(new BasicNameValuePair("qd", "Get"));
						nvps.add(new BasicNameValuePair("updated", ts_pass));
						nvps.add(new BasicNameValuePair("lat", String.valueOf(MyClass.lat)));
						nvps.add(new BasicNameValuePair("lon", String.valueOf(MyClass.lon)));
						nvps.add(new BasicNameValuePair("uid", uid));
						nvps.add(new BasicNameValuePair("DataTable", "Jobs"));
						nvps.add(new BasicNameValuePair("job_list", strJobList));
						nvps.add(new BasicNameValuePair("token",MyClass.getToken(getApplicationContext())));

						// Request id 1 fetches jobs; its result is not checked.
						myUpdate.download(getApplicationContext(), url + "/app-api/get-info.php",1, null, nvps);

						ArrayList<NameValuePair> nvps1 = new ArrayList<NameValuePair>();
						nvps1.add(new BasicNameValuePair("qd", "Get"));
						nvps1.add(new BasicNameValuePair("updated", ts_pass));
						nvps1.add(new BasicNameValuePair("complete", "1"));
						nvps1.add(new BasicNameValuePair("lat", String.valueOf(MyClass.lat)));
						nvps1.add(new BasicNameValuePair("lon", String.valueOf(MyClass.lon)));
						nvps1.add(new BasicNameValuePair("uid", uid));
						nvps1.add(new BasicNameValuePair("DataTable", "Jobs"));
						nvps1.add(new BasicNameValuePair("job_list", strJobList));
						nvps1.add(new BasicNameValuePair("token",MyClass.getToken(getApplicationContext())));
						// Last Sync date
						if (myUpdate.download(getApplicationContext(),url + "/app-api/get-info.php", 13,	null, nvps1)) {
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("ts", ts);
							editor.commit();
						}

						// The first failed table download sets flag_success to false, shows a
						// failure message if the Settings views exist, and breaks, so the
						// remaining tables are skipped.
						for(int i=0; i<tables.length; i++){
							String urlPass;
							int threadId = -1;
							ArrayList<NameValuePair> nvps2 = new ArrayList<NameValuePair>();
							// "quotes" asks for completed=0, while "quotes_completed" asks the
							// same table with completed=1 and id 13.
							if(tables[i].trim().equals("quotes".trim())){
								threadId = -1;
								urlPass = url+ "/app-api/get-info-quotes.php?lat="+MyClass.lat+"&lon="+ MyClass.lon + "&uid=" + uid
										+ "&table=" + tables[i] ;
								nvps2.add(new BasicNameValuePair("completed", "0"));
								nvps2.add(new BasicNameValuePair("imei",MyClass.getImei(getApplicationContext())));
								nvps2.add(new BasicNameValuePair("app_version",MyClass.getAppVersion(getApplicationContext())));
								nvps2.add(new BasicNameValuePair("app_device", "Android"));
							} else if(tables[i].trim().equals("quotes_completed".trim())){
								threadId = 13;
								urlPass = url+ "/app-api/get-info-quotes.php?lat="+MyClass.lat+"&lon="+ MyClass.lon + "&uid=" + uid
										+ "&table=quotes" ;
								nvps2.add(new BasicNameValuePair("completed", "1"));
								nvps2.add(new BasicNameValuePair("imei",MyClass.getImei(getApplicationContext())));
								nvps2.add(new BasicNameValuePair("app_version",MyClass.getAppVersion(getApplicationContext())));
								nvps2.add(new BasicNameValuePair("app_device", "Android"));

								// For Relative Tables (quotes)
							} else if(tables[i].trim().equals("quote_lines".trim()) || tables[i].trim().equals("call_history".trim())
									|| tables[i].trim().equals("quote_materials".trim())
									|| tables[i].trim().equals("files".trim())){
								threadId = -1;
								urlPass = url+ "/app-api/get-info-quotes.php?lat="+MyClass.lat+"&lon="+ MyClass.lon + "&uid=" + uid
										+ "&table=" + tables[i] ;
								// The ids come from the local quotes and quotes_completed rows as
								// they stand at this step of the loop.
								nvps2.add(new BasicNameValuePair("ids", getAllQuoteIds() ));
								nvps2.add(new BasicNameValuePair("imei", MyClass.getImei(getApplicationContext())));
								nvps2.add(new BasicNameValuePair("app_version",MyClass.getAppVersion(getApplicationContext())));
								nvps2.add(new BasicNameValuePair("app_device", "Android"));
							} else {
								threadId = -1;
								// Other tables put their parameters in the URL query, so nvps2
								// carries only the token.
								urlPass = url + "/app-api/get-info.php?qd=Get&lat=" + MyClass.lat + "&lon="+ MyClass.lon + "&uid=" + uid + "&DataTable=" + tables[i] ;
							}
							nvps2.add(new BasicNameValuePair("token",MyClass.getToken(getApplicationContext())));

							if(myUpdate.download(getApplicationContext(), urlPass, threadId , null, nvps2)){
								setBgRunning();
								flag_success=true;
							}else{
								flag_success=false;
								// UI updates are posted with runOnUiThread because this runs on
								// the worker thread, and only when both the Settings view and the
								// activity are set.
								if(Settings.last_sync != null && activity != null){
									activity.runOnUiThread(new Runnable() {
										public void run() {
											try{
												Settings.bg_sync.setText("Syncing Fail,please try again...");
											} catch(Exception e){
												e.printStackTrace();
											}
										}
									});
								}
								break;
							}
						}
				//Update last sync date
						if(flag_success){
							SharedPreferences sp3=getSharedPreferences("torderex",MODE_PRIVATE);
							SharedPreferences.Editor editor3=sp3.edit();
							editor3.putString("last_sync", MyClass.getCurrentTimeStamp());
							editor3.commit();
							try{
								 // Read back right after the commit, so it holds the timestamp
								 // just written.
								 String lastSync = sp3.getString("last_sync", "Not synced");
								if(Settings.last_sync!=null&&activity!=null) {
									activity.runOnUiThread(new Runnable() {
										public void run() {
											try{
												Settings.last_sync.setText("Last Synced: "+lastSync);
												Settings.bg_sync.setVisibility(View.GONE);
											} catch(Exception e){
												e.printStackTrace();
											}
										}
									});
								}
							}catch(Exception e){
								e.printStackTrace();
							}

						}

						/* ########## To remove Cancelled Job From local db ############## */
						db0 = oph.getDataHelper(getApplicationContext());
						db0.execSQL("delete from Jobs where stt = 'Cancelled'");
						db0.execSQL("update jobs set IsJobStarted = 'Y' where eng_on_site IS NOT NULL and eng_on_site != ''");
						// A point with a date_complete is COMPLETE when require_unable contains N
						// and NOT_COMPLETE when it contains Y.
						db0.execSQL("update job_patrol_schedule_points set ManualStatusHandler = 'COMPLETE' where date_complete != '' and require_unable LIKE '%N%'");
						db0.execSQL("update job_patrol_schedule_points set ManualStatusHandler = 'NOT_COMPLETE' where date_complete != '' and require_unable LIKE '%Y%'");

						// ########### Update isNew = 'Y' for all jobs which are on new add in Database #################
						if (strJobList != null && strJobList.length() > 0) {
							// Example: strJobList "12,NEW_JOB_5" becomes "12,5", then ["12","5"],
							// giving "jid not in (?,?)", so jobs absent from the list taken before
							// the download get isNew = 'Y'.
							String[] jobIds = splitIds(strJobList.replace("NEW_JOB_", ""));
							db0.execSQL("update jobs set isNew = 'Y' where jid not in (" + placeholders(jobIds.length) + ")", jobIds);
						}
						if (strJobListY != null && strJobListY.length() > 0) {
							String[] jobIdsY = splitIds(strJobListY.replace("NEW_JOB_", ""));
							// Restores 'Y' on the jobs that were flagged 'Y' before the download.
							db0.execSQL("update jobs set isNew = 'Y' where jid in (" + placeholders(jobIdsY.length) + ")", jobIdsY);
						}
						// Must run after the `jid not in (...)` update above. Stripping the prefix
						// there leaves a local jid such as NEW_JOB_5 outside the list, so that
						// update flags it 'Y', and this line resets every locally created job to 'N'.
						db0.execSQL("update jobs set isNew = 'N' where jid like '%NEW_JOB_%'");
						MyNotification mn = new MyNotification();
						mn.sendNotification(getApplicationContext());

						//############# Mark patrol points before a handled point as missed ############
						String unorder_ids = "";
						// Schedules marked unordered are left out of the missed marking below.
						Cursor cur =db0.rawQuery("select group_concat(schedule_id,',') from Job_patrol_schedules where unordered='Y'",null);
						if(cur.getCount() >0)
						{
							cur.moveToFirst();
							unorder_ids = mc.checkNull(cur.getString(0));
						}

						cur.close();
						// With no unordered schedules this gives an empty array and "not in ()",
						// which SQLite accepts and which then excludes no schedule.
						String[] unorderIdArgs = splitIds(unorder_ids);
						cur =db0.rawQuery("select sort,point_id,schedule_id from Job_patrol_schedule_points where ManualStatusHandler = 'NOT_COMPLETE' and schedule_id not in ("+placeholders(unorderIdArgs.length)+")",unorderIdArgs);
						if(cur.getCount() >0)
						{
							cur.moveToFirst();
							do
							{
								// For each NOT_COMPLETE point, points of the same schedule that
								// have no date_complete and whose require_unable contains N are
								// compared by numeric sort against that point's sort and set to
								// MISSED.
								db0.execSQL("update job_patrol_schedule_points set ManualStatusHandler = 'MISSED' where date_complete = '' and require_unable LIKE '%N%' and CAST (sort AS INT) < ? and schedule_id = ?", new Object[]{mc.checkNull(cur.getString(0)), mc.checkNull(cur.getString(2))});
							}
							while(cur.moveToNext());
						}

						cur.close();
						// The same marking is repeated using COMPLETE points as the reference.
						cur =db0.rawQuery("select sort,point_id,schedule_id from Job_patrol_schedule_points where ManualStatusHandler = 'COMPLETE' and schedule_id not in ("+placeholders(unorderIdArgs.length)+")",unorderIdArgs);
						if(cur.getCount() >0)
						{
							cur.moveToFirst();
							do
							{
								db0.execSQL("update job_patrol_schedule_points set ManualStatusHandler = 'MISSED' where date_complete = '' and require_unable LIKE '%N%' and CAST (sort AS INT) < ? and schedule_id = ?", new Object[]{mc.checkNull(cur.getString(0)), mc.checkNull(cur.getString(2))});
							}
							while(cur.moveToNext());
						}
						cur.close();
		//				=============== Download patrol missed reasons ======================
						DownloadReason reasonDownload = new DownloadReason(getApplicationContext());
						// These downloads run after the local tidy-up; their results arrive
						// through callbacks, and a failure does not affect the steps before.
						reasonDownload.downloadPatrolMissedReason();

						downloadQuestionConfig();
						downloadAudits();

						try
						{
							// A one-shot flag: when "1" it is cleared and the repeating alarm is
							// rebuilt from the sync duration in minutes. Example: 15 gives a first
							// run 900000 ms from now, then one every 900000 ms; 0 cancels the
							// alarm and sets none.
							if(MyClass.getUploadFromTimesheet(getApplicationContext()).trim().equals("1"))
							{
								MyClass.setUploadFromTimesheet(getApplicationContext(), "0");
								int setTime = MyClass.getSyncDuration(getApplicationContext());
								//Auto Data Upload Code
								Intent UploadDataService = new Intent(getApplicationContext(),
										UploadService.class);
								PendingIntent piDataUploadHeartBeatService = PendingIntent.getService(
										getApplicationContext(), 0, UploadDataService,
										PendingIntent.FLAG_UPDATE_CURRENT);

								//Auto Data Upload Code
								AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
								// The PendingIntent uses the same request code and intent as the
								// alarm set earlier, so this cancel removes that alarm before the
								// new one is set.
								alarmManager.cancel(piDataUploadHeartBeatService);
								if(setTime != 0)
									alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
											System.currentTimeMillis() + 60000 * setTime, 60000 * setTime,
											piDataUploadHeartBeatService);
							}

						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		// Runs just below normal priority so the sync competes less with the UI thread.
		myThread.setPriority(Thread.NORM_PRIORITY - 1);
		myThread.start();

	}

	/**
	 * Null or empty input gives a zero-length array; otherwise "12,5" gives ["12","5"], with no
	 * trimming of the parts.
	 */
	private static String[] splitIds(String ids) {
		if (ids == null || ids.length() == 0) {
			return new String[0];
		}
		return ids.split(",");
	}

	/**
	 * Builds one placeholder per bound value, e.g. 3 gives "?,?,?" and 0 gives an empty string.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.toString();
	}

	/**
	 * Set outside this class; while it is null, the sync posts no status to the Settings views.
	 */
	public static Activity activity;
	/**
	 * Shows the Settings sync indicator after each successful table download; exceptions on the UI
	 * thread are ignored.
	 */
	void setBgRunning(){
		if(activity==null ||  Settings.bg_sync==null) return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try{
					Settings.bg_sync.setVisibility(View.VISIBLE);
				} catch(Exception e){

				}
			}
		});
	}





	/**
	 * Fetches the audit question configs; the callback only logs a successful download.
	 */
	private void downloadQuestionConfig() {
		try {
			DownloadQuestionConfigs questionConfigDownload = new DownloadQuestionConfigs(
					getApplicationContext());

			questionConfigDownload
					.getQuestionConfigs(new OnUpdateAuditListListener() {

				@Override
				public void onUpdateAuditList(boolean isDownloaded) {

					if (isDownloaded) {
						Log.e("QuestionConfigs", ">>>  "+isDownloaded);

					}

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Requests the open audit list with the argument 10, and only on success goes on to fetch
	 * location details and questions.
	 */
	private void downloadAudits(){
		try {
			DownloadAuditDataClass downloadAuditOpenList =new DownloadAuditDataClass(getApplicationContext());

			downloadAuditOpenList.GetAuditOpenList(10,new OnUpdateAuditListListener() {

				@Override
				public void onUpdateAuditList(boolean isDownloaded) {
					if(isDownloaded){
						downloadAuditLocAndQuestions();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The callback ignores the result, so a failure here is only printed if an exception is
	 * thrown.
	 */
	private void downloadAuditLocAndQuestions(){
		try {
			DownloadAuditLocationDetail auditLocationDetail =new DownloadAuditLocationDetail(getApplicationContext());
			auditLocationDetail.GetAuditLocationDetail("",new OnUpdateAuditLocationDetailListener() {

				@Override
				public void onUpdateAuditLocationDetail(boolean isSucess) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}



	/**
	 * Joins the trimmed qid of each quotes row, then each quotes_completed row, with commas, e.g.
	 * A,B and C give "A,B,C"; duplicates are kept. No rows gives an empty string, and an exception
	 * returns what was joined so far.
	 */
	private String getAllQuoteIds()
	{
		StringBuffer allIds = new StringBuffer();
		try
		{
			Cursor c = null;
			SQLiteDatabase db = null;
			db = OpenHelper.getDataHelper(getApplicationContext());
			c = db.rawQuery("SELECT * FROM quotes",null);
			try {
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						if (allIds.length() == 0) {
							allIds.append(c.getString(c.getColumnIndex("qid")).trim());
						}
						else {
							allIds.append("," + c.getString(c.getColumnIndex("qid")).trim());
						}
					} while (c.moveToNext());
				}
			} finally {
				// Closes the cursor even when reading throws; the exception then reaches the outer
				// catch.
				if (c != null) {
					c.close();
				}
			}

			c = db.rawQuery("SELECT * FROM quotes_completed",null);
			try {
				if(c.getCount() > 0) {
					c.moveToFirst();
					do {
						if (allIds.length() == 0) {
							allIds.append(c.getString(c.getColumnIndex("qid")).trim());
						}
						else {
							allIds.append("," + c.getString(c.getColumnIndex("qid")).trim());
						}
					} while (c.moveToNext());
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return allIds.toString().trim();
	}
}
