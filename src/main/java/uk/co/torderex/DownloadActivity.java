/*
 * Runs a full data download on a background thread and then rebuilds local state from it. It
 * snapshots which jobs are flagged new and fetches quote priorities. It then calls
 * UpdateDb.download for each name in a fixed table list, stopping at the first failure. Afterwards
 * it adjusts the SQLite data (cancelled jobs, started jobs, patrol point statuses, isNew flags)
 * and fetches privileges, missed reasons, question configs and audits, whose listeners move the
 * shared static progress bar. Finally it returns to Home, first rescheduling the upload alarm
 * unless it was launched from settings; the connectivity receiver registered in onCreate is
 * unregistered in onDestroy.
 */
package uk.co.torderex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torderex.common.MyClass;
import com.torderex.common.MyNotification;
import com.torderex.common.NetworkReceiver;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import uk.co.torderex.Dao.DownloadAuditDataClass;
import uk.co.torderex.Dao.DownloadAuditLocationDetail;
import uk.co.torderex.Dao.DownloadQuestionConfigs;
import uk.co.torderex.Dao.OnUpdateAuditListListener;
import uk.co.torderex.Dao.OnUpdateAuditLocationDetailListener;
import uk.co.torderex.GlobalData.JSONParser;
import uk.co.torderex.patrol_reason.Dao.DownloadReason;

public class DownloadActivity extends Activity {

	/**
	 * Static so the worker thread and the download listeners can all move it; the worker sets 2
	 * and 5, and the listeners set 10, 30, 40 or 100.
	 */
	public static ProgressBar progress;
	/**
	 * Set true after each successful table download and false on the first failure or exception,
	 * so after the loop it is true only if every table in the list succeeded.
	 */
	boolean flag_success = false;
	/**
	 * strJobList is filled only on the settings path; strJobListY holds the job ids flagged isNew
	 * = 'Y' before any download, so those flags can be reapplied afterwards.
	 */
	private String uid, url, strJobList, strJobListY;
	public static Thread myThread;
	int finalPro;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_upload);
		// The "from" extra picks the path: "settings" adds the two-part Jobs fetch and ends with a
		// plain return to Home instead of rescheduling uploads.
		String from = getIntent().getStringExtra("from");
		strJobList = "";
		progress = (ProgressBar) findViewById(R.id.down_up_progressBar);
		// One receiver instance only runs updateConnection; a second one is kept in the static
		// field and registered, and that is the one onDestroy unregisters.
		NetworkReceiver networkReceiver = new NetworkReceiver();
		networkReceiver.updateConnection(this);
		NetworkReceiver.receiver = new NetworkReceiver();
		registerReceiver(NetworkReceiver.receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

		try{

			myThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						OpenHelper openHelper = new OpenHelper();
						SQLiteDatabase db = openHelper.getDataHelper(DownloadActivity.this);
						// An aggregate query returns one row even when no job matches, with a NULL
						// value, which is why the result is normalised to "" below.
						Cursor c = db.rawQuery("select group_concat(jid,',') as Jid from jobs where isNew = 'Y'", null);
						int len = c.getCount();
						if (len > 0) {
							c.moveToFirst();
							strJobListY = c.getString(0);

						}
						c.close();

						if (strJobListY == null || strJobListY.length() == 0) {
							strJobListY = "";
						}

						Log.v("strJobListY:" + len, ">" + strJobListY);

						MyClass myClass = new MyClass();
						uid = myClass.getUserId(getApplicationContext());
						url = myClass.getBaseUrl(getApplicationContext());
						progress.setProgress(2);

						try{

							// Quote priorities come from the globals endpoint; any failure here is
							// only logged and the table downloads still run.
							String qUrl = url + "/api/data.php?s=api&t=Input&q=globals&key=wom_a/qpri&token=" + MyClass.getToken(getApplicationContext()) + "&uid="+uid;
							JSONParser parser = new JSONParser();
							JSONObject strResult = parser.getJSONFromUrl(qUrl);
							Log.e("strResult", ">" + strResult);
							db = openHelper.getDataHelper(DownloadActivity.this);
							JSONObject response = strResult.getJSONObject("response");
							Iterator<String> keys = response.keys();
							// The table is cleared only after the response object was read, so a
							// missing "response" key leaves the old rows in place.
							db.delete("QuotePriorities", null, null);
							while (keys.hasNext()) {
								String key = keys.next();
								Log.e("keys", ">" + key+">>"+response.getString(key));

								ContentValues initial_valuesBL = new ContentValues();
								initial_valuesBL.put("key", key + "");
								initial_valuesBL.put("value", response.getString(key) + "");
								db.insert("QuotePriorities", null, initial_valuesBL);

							}
						}catch (Exception e){
							e.printStackTrace();
						}

						// Order matters: quote_lines, quote_materials, call_history and files send
						// the qids read from quotes and quotes_completed, so they must come after
						// those two.
						String[] tables = { "Jobs", "Job_materials", "Suppliers", "Customers", "Assets", "Job_lines", "Priorities", "Asset_notes",
								"Assets_sub", "Assets_sub_history", "Legcomp_types", "Uploaded_files", "Job_patrol_schedules",
								"Job_patrol_schedule_points", "Job_Groups", "Job_Group_Priorities", "Cust_Priorities", "Service",
								"Cust_Services", "Eng_Services", "service_routines", "service_routine_lines", "Users", "meters", "meters_history", "settings", "Cust_buildings", "Dialogs", "cust_tenants", "modules",
								"quotes", "quotes_completed", "quote_lines", "quote_materials", "call_history", "files" };

						progress.setProgress(5);
						// On the settings path Jobs is fetched twice, with event 1 and then with
						// complete=1 and event 13, each sending the current job id list and the
						// last sync time.
						if (from != null && from.equalsIgnoreCase("settings")) {
							UpdateDb ud = new UpdateDb();
							String ts = myClass.tsForUpload(MyClass.getCurrentTimeStamp());
							SharedPreferences sp = getSharedPreferences("torderex", MODE_PRIVATE);
							// With no stored last_sync the current timestamp is sent as the
							// "updated" value.
							String ts_pass = sp.getString("last_sync", ts);
							c = db.rawQuery("select group_concat(jid,',') as Jid from jobs", null);
							len = c.getCount();
							if (len > 0) {
								c.moveToFirst();
								strJobList = c.getString(0);

							}
							c.close();
							if (strJobList == null || strJobList.length() == 0) {
								strJobList = "";
							}
							Log.v("jobList:" + len, ">" + strJobList);

							ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair("qd", "Get"));
							nvps.add(new BasicNameValuePair("updated", ts_pass));
							nvps.add(new BasicNameValuePair("lat", String.valueOf(MyClass.lat)));
							nvps.add(new BasicNameValuePair("lon", String.valueOf(MyClass.lon)));
							nvps.add(new BasicNameValuePair("uid", uid));
							nvps.add(new BasicNameValuePair("DataTable", "Jobs"));
							nvps.add(new BasicNameValuePair("job_list", strJobList));
							nvps.add(new BasicNameValuePair("token", MyClass.getToken(getApplicationContext())));
							ud.download(DownloadActivity.this, url + "/app-api/get-info.php", 1, DownloadActivity.this, nvps);


							ArrayList<NameValuePair> nvps1 = new ArrayList<NameValuePair>();
							nvps1.add(new BasicNameValuePair("qd", "Get"));
							nvps1.add(new BasicNameValuePair("updated", ts_pass));
							nvps1.add(new BasicNameValuePair("complete", "1"));
							nvps1.add(new BasicNameValuePair("lat", String.valueOf(MyClass.lat)));
							nvps1.add(new BasicNameValuePair("lon", String.valueOf(MyClass.lon)));
							nvps1.add(new BasicNameValuePair("uid", uid));
							nvps1.add(new BasicNameValuePair("DataTable", "Jobs"));
							nvps1.add(new BasicNameValuePair("job_list", strJobList));
							nvps1.add(new BasicNameValuePair("token", MyClass.getToken(getApplicationContext())));
							// Only the second Jobs call's success stores the "ts" key; the
							// "last_sync" key read above is written later, and only when the table
							// loop succeeds.
							if (ud.download(DownloadActivity.this, url + "/app-api/get-info.php", 13, DownloadActivity.this, nvps1)) {
								SharedPreferences.Editor edit = sp.edit();
								edit.putString("ts", ts);
								edit.commit();
							}

							// Jobs were already fetched above, so they are left out here
							tables = new String[] { "Job_materials", "Suppliers", "Customers", "Assets", "Job_lines", "Priorities", "Asset_notes", "Assets_sub",
									"Assets_sub_history", "Legcomp_types", "Uploaded_files", "Job_patrol_schedules", "Job_patrol_schedule_points", "Job_Groups",
									"Job_Group_Priorities", "Cust_Priorities", "Service", "Cust_Services", "Eng_Services", "service_routines", "service_routine_lines", "Users",
									 "meters", "meters_history", "settings", "Cust_buildings", "Dialogs", "cust_tenants", "modules",
									"quotes", "quotes_completed", "quote_lines", "quote_materials", "call_history", "files" };

						}

						UpdateDb ud = new UpdateDb();

						try {

							// Builds a URL and parameter list per table; a failed download breaks
							// out, so later tables are skipped and flag_success stays false.
							for (int i = 0; i < tables.length; i++) {
								String finalUrl = "";
								int downloadEvent = 0;

								ArrayList<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
								// Open quotes: completed=0 with download event 1.
								if (tables[i].trim().equals("quotes".trim())) {

									downloadEvent = 1;

									finalUrl = url + "/app-api/get-info-quotes.php?lat=" + MyClass.lat + "&lon=" + MyClass.lon + "&uid=" + uid + "&table=" + tables[i];

									nameValuePairList.add(new BasicNameValuePair("completed", "0"));
									nameValuePairList.add(new BasicNameValuePair("imei", MyClass.getImei(DownloadActivity.this)));
									nameValuePairList.add(new BasicNameValuePair("app_version", MyClass.getAppVersion(DownloadActivity.this)));
									nameValuePairList.add(new BasicNameValuePair("app_device", "Android"));
								} else if (tables[i].trim().equals("quotes_completed".trim())) {

									// Completed quotes are requested with table=quotes and
									// completed=1, and handled as event 13.
									downloadEvent = 13;

									finalUrl = url + "/app-api/get-info-quotes.php?lat=" + MyClass.lat + "&lon=" + MyClass.lon + "&uid=" + uid + "&table=quotes";

									nameValuePairList.add(new BasicNameValuePair("completed", "1"));
									nameValuePairList.add(new BasicNameValuePair("imei", MyClass.getImei(DownloadActivity.this)));
									nameValuePairList.add(new BasicNameValuePair("app_version", MyClass.getAppVersion(DownloadActivity.this)));
									nameValuePairList.add(new BasicNameValuePair("app_device", "Android"));
								} else if (tables[i].trim().equals("quote_lines".trim()) || tables[i].trim().equals("call_history".trim()) || tables[i].trim().equals("quote_materials".trim()) || tables[i].trim().equals("files".trim())) {

									downloadEvent = 1;
									finalUrl = url + "/app-api/get-info-quotes.php?lat=" + MyClass.lat + "&lon=" + MyClass.lon + "&uid=" + uid + "&table=" + tables[i];
									// The ids value is the comma-joined qid list from
									// getAllQuoteIds, for example "3,8,11"; it is empty when both
									// quote tables are empty.
									nameValuePairList.add(new BasicNameValuePair("ids", getAllQuoteIds()));
									nameValuePairList.add(new BasicNameValuePair("imei", MyClass.getImei(DownloadActivity.this)));
									nameValuePairList.add(new BasicNameValuePair("app_version", MyClass.getAppVersion(DownloadActivity.this)));
									nameValuePairList.add(new BasicNameValuePair("app_device", "Android"));
								} else {
									// The other tables: a plain GET-style URL plus the token pair.
									finalUrl = url + "/app-api/get-info.php?qd=Get&lat=" + MyClass.lat + "&lon=" + MyClass.lon + "&uid=" + uid + "&DataTable=" + tables[i];
									downloadEvent = 1;
								}
								// The token pair is added for every table, whichever branch built
								// the URL.
								nameValuePairList.add(new BasicNameValuePair("token", MyClass.getToken(getApplicationContext())));
								if (!ud.download(DownloadActivity.this, finalUrl, downloadEvent, DownloadActivity.this, nameValuePairList)) {
									flag_success = false;
									// A Toast has to be shown on the UI thread, so it is posted
									// from the worker thread.
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(getApplicationContext(), "Internet Connection lost/time out.\nPlease Sync again manually first.", Toast.LENGTH_LONG).show();
										}
									});
									break;
								} else {
									flag_success = true;
								}


							}

						} catch (Exception e) {
							flag_success = false;
							e.printStackTrace();
						}


						// last_sync advances only after a fully successful run, so a failed run
						// leaves the previous time to be sent by the next settings sync.
						if (flag_success == true) {

							SharedPreferences sp = getSharedPreferences("torderex", MODE_PRIVATE);
							SharedPreferences.Editor edit = sp.edit();
							edit.putString("last_sync", MyClass.getCurrentTimeStamp());
							edit.commit();
						}

						try{

							// This post-processing runs whether or not the downloads succeeded.
							db = openHelper.getDataHelper(DownloadActivity.this);
							db.execSQL("delete from Jobs where stt = 'Cancelled'");

							// A job with a non-empty eng_on_site value is treated as already
							// started.
							db.execSQL("update jobs set IsJobStarted = 'Y' where eng_on_site IS NOT NULL and eng_on_site != ''");


							// Points with a completion date become COMPLETE when require_unable
							// contains N, NOT_COMPLETE when it contains Y; a value containing both
							// ends NOT_COMPLETE because that statement runs second.
							db.execSQL("update job_patrol_schedule_points set ManualStatusHandler = 'COMPLETE' where date_complete != '' and require_unable LIKE '%N%'");
							db.execSQL("update job_patrol_schedule_points set ManualStatusHandler = 'NOT_COMPLETE' where date_complete != '' and require_unable LIKE '%Y%'");

							try{
								// Jobs whose id is not in the pre-download list (the NEW_JOB_
								// prefix stripped) get isNew = 'Y'; placeholders binds one "?" per
								// id, e.g. "NEW_JOB_5,7" gives ["5","7"] and "not in (?,?)".
								if(strJobList.length()>0){
									String[] jids = strJobList.replace("NEW_JOB_", "").split(",", -1);
									db.execSQL("update jobs set isNew = 'Y' where jid not in (" + placeholders(jids.length) + ")", jids);

								}
							}catch (Exception e){
								e.printStackTrace();
							}
							try{
								// Reapplies the isNew = 'Y' flags captured before the downloads,
								// binding each id as its own argument.
								if(strJobListY.length()>0){
									String[] jidsY = strJobListY.replace("NEW_JOB_", "").split(",", -1);
									db.execSQL("update jobs set isNew = 'Y' where jid in (" + placeholders(jidsY.length) + ")", jidsY);

								}
							}catch (Exception e){
								e.printStackTrace();
							}
							// Runs last, so every job whose jid contains NEW_JOB_ ends with isNew
							// = 'N' whatever the two statements above set.
							db.execSQL("update jobs set isNew = 'N' where jid like '%NEW_JOB_%'");


							MyNotification notification = new MyNotification();
							notification.sendNotification(getApplicationContext());

							// Unordered schedules are collected so the missed-point rule below
							// applies only to ordered schedules.
							Cursor cursor = db.rawQuery("select group_concat(schedule_id,',') from Job_patrol_schedules where unordered='Y'", null);
							String unorder_ids = "";
							if (cursor.getCount() > 0) {
								cursor.moveToFirst();
								unorder_ids = myClass.checkNull(cursor.getString(0));
							}
							cursor.close();

							// With no unordered schedules this is an empty array, placeholders
							// gives "" and the query holds "not in ()", which SQLite accepts and
							// which matches every row.
							String[] unorderIds = unorder_ids.length() > 0 ? unorder_ids.split(",", -1) : new String[0];

							// points before an incomplete or complete point in an ordered schedule are marked as missed
							cursor = db.rawQuery("select sort,point_id,schedule_id from Job_patrol_schedule_points where ManualStatusHandler = 'NOT_COMPLETE' and schedule_id not in (" + placeholders(unorderIds.length) + ")", unorderIds);
							if (cursor.getCount() > 0) {
								cursor.moveToFirst();
								do {

									db.execSQL("update job_patrol_schedule_points set ManualStatusHandler = 'MISSED' where date_complete = '' and require_unable LIKE '%N%' and CAST (sort AS INT) < ? and schedule_id = ?", new Object[] { myClass.checkNull(cursor.getString(0)), myClass.checkNull(cursor.getString(2)) });
								} while (cursor.moveToNext());
							}
							cursor.close();

							// The same missed-point update, driven this time by COMPLETE points.
							cursor = db.rawQuery("select sort,point_id,schedule_id from Job_patrol_schedule_points where ManualStatusHandler = 'COMPLETE' and schedule_id not in (" + placeholders(unorderIds.length) + ")", unorderIds);
							if (cursor.getCount() > 0) {
								cursor.moveToFirst();
								do {
									db.execSQL("update job_patrol_schedule_points set ManualStatusHandler = 'MISSED' where date_complete = '' and require_unable LIKE '%N%' and CAST (sort AS INT) < ? and schedule_id = ?", new Object[] { myClass.checkNull(cursor.getString(0)), myClass.checkNull(cursor.getString(2)) });
								} while (cursor.moveToNext());
							}
							cursor.close();

							// These further downloads run one after another on this worker thread;
							// question configs and audits report back through listeners that move
							// the progress bar.
							downloadUserPrivilege();
							DownloadReason downloadReason = new DownloadReason(getApplicationContext());
							downloadReason.downloadPatrolMissedReason();


							downloadQuestionConfig();

							downloadAudits();
							// finished downloading all data then move on to menu
							if (from != null && from.equalsIgnoreCase("settings")) {
								finish();
								// CLEAR_TOP brings an existing Home back to the top instead of
								// stacking another copy.
								startActivity(new Intent(DownloadActivity.this, Home.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							} else {

								String time_position="0";
								// The first column of the first Setting row is the upload interval
								// index; with no row it stays "0".
								Cursor cursor1 = OpenHelper.getDataHelper(DownloadActivity.this).query("Setting", null, null, null, null, null, null);
								if (cursor1.getCount() > 0) {
									cursor1.moveToFirst();
									time_position = cursor1.getString(0);
								}
								// upload interval in minutes, 0 disables the upload alarm
								int setTime = 5;
								if (time_position.equals("0")) {
									setTime = 5;
								} else if (time_position.equals("1")) {
									setTime = 10;
								} else if (time_position.equals("2")) {
									setTime = 20;
								} else if (time_position.equals("3")) {
									setTime = 30;
								} else if (time_position.equals("4")) {
									setTime = 45;
								} else if (time_position.equals("5")) {
									setTime = 60;
								}else if(time_position.equals("6")){
									setTime = 0;
								}
								Intent UploadDataService = new Intent(DownloadActivity.this, UploadService.class);
								// Request code 0 with FLAG_UPDATE_CURRENT gives the same
								// PendingIntent on every run, so the cancel below removes an alarm
								// set by an earlier run before a new one is added.
								PendingIntent piDataUploadHeartBeatService = PendingIntent.getService(DownloadActivity.this, 0, UploadDataService, PendingIntent.FLAG_UPDATE_CURRENT);

								AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
								alarmManager.cancel(piDataUploadHeartBeatService);

								if (setTime != 0) {
									// For example index 2 gives 20 minutes: first trigger
									// 1,200,000 ms from now, then every 1,200,000 ms.
									alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 60 * setTime), 1000 * 60 * setTime, piDataUploadHeartBeatService);
								}

								cursor1.close();
								startActivity(new Intent(DownloadActivity.this, Home.class));
								finish();
							}
						}catch (Exception e){
							e.printStackTrace();
						}


					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
			// The thread runs just below normal priority, and the activity's reference to it is
			// kept in the static field myThread.
			myThread.setPriority(Thread.NORM_PRIORITY - 1);
			myThread.start();
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Builds a bind-parameter list for an IN clause: 3 gives "?,?,?" and 0 gives "".
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	/**
	 * Requests the user's privileges and replaces the user_privileges table with one ky/val row
	 * per key of "response"; a null response leaves the old rows untouched.
	 */
	private void downloadUserPrivilege() {
		try {
			MyClass myClass = new MyClass();
			String baseUrl = myClass.getBaseUrl(DownloadActivity.this);
			String userId = myClass.getUserId(DownloadActivity.this);
			String privileges = "/api/data.php?s=api&t=user&q=privileges";
			String tokan = MyClass.getToken(DownloadActivity.this);
			String finalUrl = baseUrl + privileges + "&token=" + tokan + "&uid=" + userId;
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("id", userId));
			JSONObject jsonAuth = JSONParser.getJSONFromUrl(finalUrl, nvps);

			if (jsonAuth != null) {
				SQLiteDatabase db = OpenHelper.getDataHelper(DownloadActivity.this);

				try{
					// A failed delete is ignored and the inserts still run; a failed insert skips
					// only that key.
					db.delete("user_privileges", null, null);
				}catch (Exception e){}

				JSONObject jsonResponse = jsonAuth.getJSONObject("response");

				Iterator<?> iterator = jsonResponse.keys();

				while(iterator.hasNext()){
					String key = (String) iterator.next();
					String keyValue =  jsonResponse.getString(key);
					Log.e("key : " + key, "keyValue : " + keyValue);
					try{
						ContentValues initial_values = new ContentValues();
						initial_values.put("ky", key);
						initial_values.put("val", keyValue);
						db.insert("user_privileges", null, initial_values);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets progress to 2, then the listener sets 10 on success or 30 on failure.
	 */
	private void downloadQuestionConfig() {
		try {
			progress.setProgress(2);
			DownloadQuestionConfigs questionConfigs = new DownloadQuestionConfigs(this, this);
			questionConfigs.getQuestionConfigs(new OnUpdateAuditListListener() {
				@Override
				public void onUpdateAuditList(boolean isSuccess) {
					if (isSuccess) {
						progress.setProgress(10);
						Log.e("QuestionConfigs ", ">>>  " + isSuccess);
					} else {
						progress.setProgress(30);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A successful open-audit fetch sets 40 and chains to the location detail download; a failure
	 * sets progress straight to 100.
	 */
	private void downloadAudits() {
		try {
			DownloadAuditDataClass downloadAuditDataClass = new DownloadAuditDataClass(this, this);
			downloadAuditDataClass.GetAuditOpenList(10, new OnUpdateAuditListListener() {
				@Override
				public void onUpdateAuditList(boolean isSuccess) {
					if (isSuccess) {
						progress.setProgress(40);
						downloadAuditLocAndQuestions();
					} else {
						progress.setProgress(100);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void downloadAuditLocAndQuestions() {
		try {
			DownloadAuditLocationDetail auditLocationDetail = new DownloadAuditLocationDetail(this, this);
			// The location detail request gets an empty string, and its listener sets 100 whatever
			// the result.
			auditLocationDetail.GetAuditLocationDetail("", new OnUpdateAuditLocationDetailListener() {
				@Override
				public void onUpdateAuditLocationDetail(boolean isSuccess) {
					Log.e("GetAuditLocationDetail", isSuccess+" >>");
					progress.setProgress(100);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins the trimmed qid of every row in quotes, then in quotes_completed, with commas, e.g.
	 * rows 3 and 8 plus 11 give "3,8,11". Duplicates are kept, and an exception returns whatever
	 * was collected so far.
	 */
	private String getAllQuoteIds() {
		StringBuffer allIds = new StringBuffer();
		try {
			SQLiteDatabase db = OpenHelper.getDataHelper(DownloadActivity.this);
			Cursor cursor = db.rawQuery("SELECT * FROM quotes", null );
			try{

				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						if (allIds.length() == 0) {
							allIds.append(cursor.getString(cursor.getColumnIndex("qid")).trim());
						} else {
							allIds.append("," + cursor.getString(cursor.getColumnIndex("qid")).trim());
						}
					} while (cursor.moveToNext());
				}

			}finally {
				if(cursor!=null){
					cursor.close();
				}

			}
			Cursor cursor1 = db.rawQuery("SELECT * FROM quotes_completed", null );
			try{
				if (cursor1.getCount() > 0) {
					cursor1.moveToFirst();
					do {
						if (allIds.length() == 0) {
							allIds.append(cursor1.getString(cursor1.getColumnIndex("qid")).trim());
						} else {
							allIds.append("," + cursor1.getString(cursor1.getColumnIndex("qid")).trim());
						}
					} while (cursor1.moveToNext());
				}
			}finally {
				if(cursor1!=null){
					cursor1.close();
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
		return allIds.toString().trim();
	}

	@Override
	public void onBackPressed() {
		Toast.makeText(DownloadActivity.this, "Please wait...", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(NetworkReceiver.receiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

}
