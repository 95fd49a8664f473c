/*
 * Pushes records kept in local SQLite tables to the server's put-info.php endpoint, plus
 * patrol-check.php for completed patrol jobs. Each row becomes one XMLfunctions.getXML call
 * carrying name-value pairs, usually with the user id, token, app version, device and
 * MyClass.lat/lon. Each upload method reads its pending rows into a list, closes the cursor, posts
 * the rows one by one and walks the XML reply. The first Response containing "Success" deletes the
 * row or sets IsSynced=1; one containing "Error" is written to ErrorLog through addErrorLog, and
 * in most methods the row stays for a later run. initData fills the three job lists read by
 * startJobsUpload, updateJobsUpload and completeJobsUpload, and startJobsUpload calls it first
 * before chaining the dialog, job update, asset, barcode, completed job and quote raise uploads.
 * The isCompleteJobUpload flag is shared with imagesUpload, so completed jobs are sent from there
 * only if startJobsUpload on the same instance has not already sent them.
 */
package uk.co.torderex;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;
import com.torderex.common.XMLfunctions;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.torderex.GlobalData.GlobalData;
import uk.co.torderex.Model.QuoteRaiseVO;

public class UploadDataClass {
	/**
	 * Row buffers for the map-based uploads, each keyed by column name. Every method that uses one
	 * assigns a fresh list before reading its table, so a list only ever holds the rows of that
	 * method's latest call. initData also resets listMeterReadingData.
	 */
	ArrayList<HashMap<String, String>> listReportSpillageData,listMeterReadingData,listQuoteAddLabourData,listQuoteAddMaterialsData,listQuoteCallHistoryData,listCompleteQuotesData,listReportModuleData;
	/**
	 * Version name read once in the constructor. It is copied into most requests and into every
	 * ErrorLog row through addErrorLog, and is "0" when the package lookup fails.
	 */
	String app_version;
	/**
	 * Job rows built by initData, each an ArrayList of column values addressed by position (the
	 * index meanings are set by the three queries in initData). They are null until initData runs,
	 * so startJobsUpload, updateJobsUpload and completeJobsUpload all depend on initData having
	 * been called on this instance first.
	 */
	ArrayList<ArrayList<String>> completeJob_data,startJob_data,updateJob_data;
	/**
	 * Becomes true when startJobsUpload finds no pending files and sends completed jobs itself.
	 * imagesUpload checks it so that the same instance does not send them a second time. Nothing
	 * in the class sets it back to false after construction.
	 */
	private boolean isCompleteJobUpload = false;
	public UploadDataClass(Context context) {
		isCompleteJobUpload = false;
		try {
			// Looks up this app's own package with flags 0. Only versionName is kept.
			app_version=context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package entry falls back to "0", so requests and error logs still carry a
			// version value.
			app_version="0";
			e.printStackTrace();
		}
	}

	/**
	 * Sends jobs raised on the device (NewJobs rows) as "Create" requests. When the server returns
	 * a job id, every local reference to the temporary id "NEW_JOB_"+jid is switched to that id.
	 * Before uploading it stores counts of jobs flagged isNew='Y' in GlobalData. Any exception
	 * while counting or selecting ends the method quietly.
	 */
	public void newJobsTableUpload(Context context) {
		try {
			Cursor cursor;
			SQLiteDatabase db=null;
			try {
				new OpenHelper();
				db=OpenHelper.getDataHelper(context);
				String sql="select jid from jobs where isNew='Y'";
				cursor=db.rawQuery(sql, null);
				// These counts are taken before any job from this run is marked isNew='Y' on
				// success, so they reflect the state before the upload.
				GlobalData.oldCountY = cursor.getCount();
				cursor.close();
	
				// The same count split by job_type: Patrol, PM and Non-PM go into their own
				// GlobalData fields. Jobs of any other type only appear in the total above.
				sql="select jid from jobs where isNew='Y' and job_type ='Patrol'";
				cursor=db.rawQuery(sql, null);
				GlobalData.oldCountYPatrol = cursor.getCount();
				cursor.close();
	
				sql="select jid from jobs where isNew='Y' and job_type ='PM'";
				cursor=db.rawQuery(sql, null);
				GlobalData.oldCountYPlanned = cursor.getCount();
				cursor.close();
	
				sql="select jid from jobs where isNew='Y' and job_type ='Non-PM'";
				cursor=db.rawQuery(sql, null);
				GlobalData.oldCountYReactive = cursor.getCount();
				cursor.close();
	
				// Only NewJobs rows with auditId, locationId and questionId all equal to the empty
				// string are sent. A NULL in any of them fails the = '' test, so such rows are
				// skipped too.
				sql = "SELECT * FROM NewJobs where auditId = '' AND locationId = '' AND questionId = ''";
				cursor=db.rawQuery(sql, null);
			}catch (Exception e) {
				e.printStackTrace();
				// Returning here stops the method before anything is posted, so no NewJobs row is
				// touched in that case.
				return;
			}
			try {
				// With no qualifying rows nothing is posted, and the finally below just closes the
				// cursor.
				if (cursor.getCount()>0) {
					MyClass myClass=new MyClass();
					String url=myClass.getBaseUrl(context)+"/app-api/put-info.php?";
					XMLfunctions XMLfunctions=new XMLfunctions(context);
					cursor.moveToFirst();
				do {
					// Most columns are read by position, so they depend on NewJobs' column order.
					// 0 is jid, 1 uid, 2 cid, 3 description, 4 jgid, 5 sid, 6 priority, 7
					// location, 8 barcode, 9 attachments and 11 the timestamp; cbid and aid are
					// looked up by name.
					String oldJid=cursor.getString(0);
					String description=cursor.getString(3);
					String uid=cursor.getString(1);
					// Every new job is sent with qd "Create" and UpdateType "reactive", whatever
					// its local type.
					String qd="Create";
					String priority=cursor.getString(6);
					String jgid=cursor.getString(4);
					String UpdateType="reactive";
					String sid=cursor.getString(5);
					String location=cursor.getString(7);
					// The stored timestamp goes through tsForUpload before it is sent or logged;
					// the raw value is never posted.
					String tstamp=myClass.tsForUpload(cursor.getString(11));
					String cid=cursor.getString(2);
					String barcode=cursor.getString(8);
					String cbid=cursor.getString(cursor.getColumnIndex("cbid"));
					String aid=cursor.getString(cursor.getColumnIndex("aid"));					
					// Version, device and location are captured once per row so that the request
					// and any error log entry record identical values.
					String app_version="" + this.app_version;
					String app_device="Android";
					String lat="" + MyClass.lat;
					String lon="" + MyClass.lon;
					ArrayList<NameValuePair> nvps=new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("description", description));
					nvps.add(new BasicNameValuePair("uid", uid));
					nvps.add(new BasicNameValuePair("qd", qd));
					nvps.add(new BasicNameValuePair("priority", priority));
					nvps.add(new BasicNameValuePair("jgid", jgid));
					nvps.add(new BasicNameValuePair("UpdateType", UpdateType));
					nvps.add(new BasicNameValuePair("sid", sid));
					nvps.add(new BasicNameValuePair("location", location));
					nvps.add(new BasicNameValuePair("tstamp", tstamp));
					nvps.add(new BasicNameValuePair("cid", cid));
					// The cbid column is posted under the key "building".
					nvps.add(new BasicNameValuePair("building", cbid));
					nvps.add(new BasicNameValuePair("barcode", barcode));
					nvps.add(new BasicNameValuePair("aid", aid));
					nvps.add(new BasicNameValuePair("app_version", app_version));
					nvps.add(new BasicNameValuePair("app_device", app_device));
					nvps.add(new BasicNameValuePair("lat", lat));
					nvps.add(new BasicNameValuePair("lon", lon));
					// The attachment list is read now but only used after a successful reply, when
					// the new job id is known.
					String attachments = cursor.getString(9);
					nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
					// A null reply skips all handling for this row, so it stays in NewJobs and is
					// tried again on the next call.
					String xml=XMLfunctions.getXML(nvps, url);
					if (xml!=null) {
						Document doc=	XMLfunctions.XMLfromString(xml);
						if (doc!=null) {
							// The loop bound is the number of Response elements, but the items
							// come from the Responses list. Each pass reads the Response child of
							// the i-th Responses element, and success or error is decided by
							// substring match.
							int len=doc.getElementsByTagName("Response").getLength();
							NodeList nodes=doc.getElementsByTagName("Responses");
							for (int i = 0; i < len; i++) {
								Element e=(Element)nodes.item(i);
								String res=	XMLfunctions.getValue(e, "Response");
								if (res.contains("Success")) {
									// The server's job id is the reply text with the prefix
									// removed and trimmed. For example, "Success: Job Raised -
									// 5120" gives "5120"; any other wording after "Success" stays
									// in the id.
									String newJobId=res.replace("Success: Job Raised - ","").trim();
									// An empty attachment string means no files. Otherwise the
									// value is a colon-separated list of paths: "a.jpg:b.jpg"
									// gives two saveImage_Barcode calls, and a single path gives
									// one. Each file is saved against the new job id under "jobs".
									if (!attachments.equals("")) {
										if (attachments.contains(":")) {
											String[] imgPath = attachments.split(":");
											for (int k = 0; k < imgPath.length; k++) {
												myClass.saveImage_Barcode(null, context, "jobs", newJobId, "j", imgPath[k], imgPath[k],"","","","","","");
											}
										} else {
											myClass.saveImage_Barcode(null, context, "jobs", newJobId, "j", attachments, attachments,"","","","","","");
	
										}
									}
									// Every table with a jid column gets the server job id in place of the temporary NEW_JOB_ id
									Cursor cursor_replace_jid = db.rawQuery("SELECT name  FROM sqlite_master WHERE sql LIKE '%jid%'  and name !='NewJobs'", null);
									// The try/finally keeps the table-list cursor closed even when
									// the loop throws.
									try {
										if(cursor_replace_jid.getCount()>0)
										{
											cursor_replace_jid.moveToFirst();
											do
											{
												// Every listed table gets the same rewrite, from
												// "NEW_JOB_"+oldJid to the new id, so child rows
												// stay linked to the job.
												ContentValues values=new ContentValues();
												values.put("jid", newJobId);
												try {
													// Each table's update has its own try. A listed name
													// that cannot be updated by jid only prints a trace,
													// and the remaining tables are still rewritten.
													db.update(cursor_replace_jid.getString(0),values,"jid=?",new String[]{"NEW_JOB_"+oldJid});
												} catch (Exception e2) {
													e2.printStackTrace();
												}
											}
											while(cursor_replace_jid.moveToNext());
										}
									} finally {
										if(cursor_replace_jid!=null)
											cursor_replace_jid.close();
									}
	
									ContentValues values=new ContentValues();
									// After the rewrite the jobs row carries the server id.
									// Flagging it isNew='Y' makes it count in the "new job" totals
									// that this method records at its start.
									values.put("isNew", "Y");
									int isUpdate = db.update("jobs",values,"jid=?",new String[]{newJobId});
									// isUpdate is the number of jobs rows changed. Zero means no
									// jobs row held the temporary id.
									Log.e("isUpdate",">"+isUpdate);
	
									values=new ContentValues();
									values.put("as_id",newJobId);
									// Uploaded_files links files through as_id rather than jid, so
									// it needs its own rewrite. Without it imagesUpload, which
									// skips NEW_JOB ids, would never send this job's files.
									db.update("Uploaded_files",values,"as_id=?",new String[]{"NEW_JOB_" + oldJid});
									// The NewJobs row is removed only after all the rewrites, and
									// it is matched by the bare jid without the NEW_JOB_ prefix.
									db.delete("NewJobs","jid=?",new String[]{oldJid});
									// The first success ends reply handling for this row.
									break;
								}
								// On an error reply the raised job is dropped locally rather than
								// retried. Its NewJobs row and every row still holding the
								// temporary id are deleted, and the request is kept in ErrorLog.
								if (res.contains("Error")) {
									Log.e("Error", ">" + res);
	
									try {
										db.delete("NewJobs","jid=?",new String[]{oldJid});
									} catch (Exception e2) {
										e2.printStackTrace();
									}
									try {
										// This is the same list of jid-bearing tables as the
										// success path; here their temporary-id rows are deleted
										// instead of renamed.
										Cursor cursor_replace_jid = db.rawQuery("SELECT name  FROM sqlite_master WHERE sql LIKE '%jid%'  and name !='NewJobs'", null);
										Log.e("cursor_replace_jid.getCount()",">"+cursor_replace_jid.getCount());
										if(cursor_replace_jid.getCount()>0)
										{
											cursor_replace_jid.moveToFirst();
											do
											{
												try {
													Log.e("cursor_replace_jid",">"+cursor_replace_jid.getString(0));
													// Each table's delete is guarded on its own, so one
													// failing table does not stop the rest.
													db.delete(cursor_replace_jid.getString(0),"jid=?",new String[]{"NEW_JOB_"+oldJid});
												} catch (Exception e3) {
													e3.printStackTrace();
												}
											}
											while(cursor_replace_jid.moveToNext());
										}
										if(cursor_replace_jid!=null)
											cursor_replace_jid.close();
									} catch (Exception e2) {
										e2.printStackTrace();
									}
	
									HashMap<String, String> errorLog=new HashMap<String, String>();
									// The log keeps the temporary prefixed id, since the server
									// assigned none.
									errorLog.put("jid", "NEW_JOB_"+oldJid);
									errorLog.put("error", res);
									errorLog.put("description", description);
									errorLog.put("uid", uid);
									errorLog.put("qd", qd);
									errorLog.put("priority", priority);
									errorLog.put("jgid", jgid);
									errorLog.put("UpdateType", UpdateType);
									errorLog.put("sid", sid);
									errorLog.put("location", location);
									errorLog.put("tstamp", tstamp);
									errorLog.put("cid", cid);
									errorLog.put("building", cbid);
									errorLog.put("barcode", barcode);
									errorLog.put("app_version", app_version);
									errorLog.put("app_device", app_device);
									errorLog.put("lat", lat);
									errorLog.put("lon", lon);
									addErrorLog(context, errorLog);
	
								}
							}
	
						}
					}
	
				}while (cursor.moveToNext());
	
			}
			}finally {
				// Closes the NewJobs cursor whether the loop ends normally or throws; the outer
				// catch only prints the exception.
				if(cursor!=null)
					cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	// Uploads started jobs, then job updates, assets, barcodes, completed jobs and raised quotes
	public void startJobsUpload(Context context, String forReason) {
		// Rebuilds the start, update and complete job lists from the current database state. Jobs
		// sent successfully earlier carry IsSynced=1 and are no longer selected.
		initData(context);
		MyClass myClass=new MyClass();
		if (startJob_data.size()>0) {
			String url= myClass.getBaseUrl(context)+"/app-api/put-info.php?";
			XMLfunctions xmLfunctions=new XMLfunctions(context);
			 for(int j=0;j<startJob_data.size();j++){
				// If forReason trims to "1", only Patrol rows (index 12 is job_type) are sent; any
				// other value sends every started job. For example, " 1 " counts as "1".
				if (!forReason.trim().equals("1") || startJob_data.get(j).get(12).equalsIgnoreCase("Patrol")) {
					ArrayList<NameValuePair> nvps=new ArrayList<NameValuePair>();
	                nvps.add(new BasicNameValuePair("uid", myClass.getUserId(context)));
	                nvps.add(new BasicNameValuePair("UpdateType", "jobs"));
					String qd;
					// Patrol jobs are sent with qd "Start"; PM and Non-PM jobs are sent as
					// "Check-in".
					if (startJob_data.get(j).get(12).equalsIgnoreCase("Patrol")) {
						qd = "Start";
						nvps.add(new BasicNameValuePair("qd", qd));
					} else {
						qd = "Check-in";
						nvps.add(new BasicNameValuePair("qd", qd));
					}
	                // Positions follow initData's start query: 0 jid, 1 description, 5 escalation,
	                // 6 eng_complete, 7 aid, 8 asset condition, 9 asset risk.
	                nvps.add(new BasicNameValuePair("jid", startJob_data.get(j).get(0)));
	                nvps.add(new BasicNameValuePair("description", startJob_data.get(j).get(1)));
	                nvps.add(new BasicNameValuePair("escalation", startJob_data.get(j).get(5)));
	                nvps.add(new BasicNameValuePair("eng_complete", myClass.tsForUpload(startJob_data.get(j).get(6))));
	                nvps.add(new BasicNameValuePair("aid", startJob_data.get(j).get(7)));
	                nvps.add(new BasicNameValuePair("condition", startJob_data.get(j).get(8)));
					// Index 11 is eng_on_site under the tstamp alias, so the start time posted is
					// the job's on-site time.
					nvps.add(new BasicNameValuePair("tstamp", myClass.tsForUpload(startJob_data.get(j).get(11))));
					nvps.add(new BasicNameValuePair("app_version", "" + app_version));
					nvps.add(new BasicNameValuePair("app_device", "Android"));
					nvps.add(new BasicNameValuePair("lat", "" + MyClass.lat));
					nvps.add(new BasicNameValuePair("lon", "" + MyClass.lon));
	                try {
	                    // Risk is sent only when it parses to a positive int. For example, "3" is
	                    // sent as "3", "-1" or "0" become "0", and an empty or non-numeric value
	                    // throws and also becomes "0".
	                    if (Integer.parseInt(startJob_data.get(j).get(9)) > 0) {
	                        nvps.add(new BasicNameValuePair("risk", startJob_data.get(j).get(9)));
	                    } else {
	                        nvps.add(new BasicNameValuePair("risk", "0"));
	                    }
	                } catch (Exception e) {
	                    nvps.add(new BasicNameValuePair("risk", "0"));
	                }
					// For started jobs, miles, travel and hours are always the literal '0'
					// produced by initData's query.
					nvps.add(new BasicNameValuePair("miles", startJob_data.get(j).get(2)));
	                nvps.add(new BasicNameValuePair("travel", startJob_data.get(j).get(3)));
	                nvps.add(new BasicNameValuePair("hours", startJob_data.get(j).get(4)));
	                nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));

					String xml = xmLfunctions.getXML(nvps, url);
					if (xml != null) {
						Document doc = xmLfunctions.XMLfromString(xml);
						if (doc != null) {
							int len = doc.getElementsByTagName("Response").getLength();
							NodeList nodes = doc.getElementsByTagName("Responses");

							for (int i = 0; i < len; i++) {
								Element e = (Element) nodes.item(i);
								String res = xmLfunctions.getValue(e, "Response");
								// Success sets IsSynced=1 on the Jobs row and its Job_lines.
								// initData's update and complete queries also require
								// jobs.isSynced=0, so this flag keeps the job out of all three
								// lists on later runs; this run's lists were already built.
								if (res.contains("Success")) {
									new OpenHelper();
									OpenHelper.getDataHelper(context);
									SQLiteDatabase db = OpenHelper.getDataHelper(context);
									ContentValues values = new ContentValues();
									values.put("IsSynced", "1");
									try {
										// An update failure only prints a trace, and the job is
										// then offered again next time.
										db.update("Jobs", values, "jid=?", new String[]{startJob_data.get(j).get(0)});
										db.update("Job_lines", values, "jid=?", new String[]{startJob_data.get(j).get(0)});
									} catch (Exception e1) {
										e1.printStackTrace();
									}

									break;
								}

								// On an error reply the job keeps IsSynced=0, so initData selects
								// it again on the next run.
								if (res.contains("Error")) {
									Log.e("Error", ">" + res);
									HashMap<String, String> errorLog = new HashMap<String, String>();
									errorLog.put("jid", startJob_data.get(j).get(0));
									errorLog.put("error", res);
									errorLog.put("description", startJob_data.get(j).get(1));
									errorLog.put("escalation", startJob_data.get(j).get(5));
									errorLog.put("uid", myClass.getUserId(context));
									errorLog.put("qd", qd);
									errorLog.put("eng_complete", myClass.tsForUpload(startJob_data.get(j).get(6)));
									errorLog.put("aid", startJob_data.get(j).get(7));
									errorLog.put("UpdateType", "jobs");
									errorLog.put("condition", startJob_data.get(j).get(8));
									errorLog.put("tstamp", myClass.tsForUpload(startJob_data.get(j).get(11)));
									errorLog.put("app_version", "" + app_version);
									errorLog.put("app_device", "Android");
									errorLog.put("lat", "" + MyClass.lat);
									errorLog.put("lon", "" + MyClass.lon);
									addErrorLog(context, errorLog);

								}
							}
						}
					}

				}
					 
			}
		}
		 
		
		// After the started jobs, the order is: dialog answers, job line updates, asset updates,
		// then barcodes. Only then are completed jobs considered, since completeJobsUpload deletes
		// a job's local Jobs, Job_lines and Job_materials rows.
		updateDialogUpdate(context);
		updateJobsUpload(context);
		updateAssets(context);
		updateBarcodeInCompleteJob(context);

		// completed jobs are uploaded here only when no files are still waiting to be uploaded
		SQLiteDatabase db = OpenHelper.getDataHelper(context);
		// Counts files not yet synced, leaving out those still tied to a temporary NEW_JOB id.
		Cursor cursor = db
				.rawQuery(
						"SELECT * FROM Uploaded_files where IsSynced=0 and as_id not like '%NEW_JOB%'",
						null);
		try {
			Log.e("completeJob_data", ""+completeJob_data.size());
			Log.e("Image Count", "" + cursor.getCount());
			Log.e("isCompleteJobUpload", ">> " + isCompleteJobUpload);
			// Only when no such file is waiting does this method send completed jobs. It sets the
			// flag first so that imagesUpload on this instance will not send them again; with
			// files pending, imagesUpload sends them after trying the files.
			if (cursor.getCount() == 0) {
				isCompleteJobUpload = true;
				completeJobsUpload(context);
			}
			Log.e("isCompleteJobUpload",">> "+ isCompleteJobUpload);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Quote raises are sent last, whatever happened to the job uploads.
		updateQuoteRaise(context);

	}
	//Upload Quote raise
	public void updateQuoteRaise(final Context context){
		// Every QuoteRaise row is read; the table has no sync flag, so a row stays until it is
		// deleted. Positions: 0 uid, 1 tstamp, 2 description, 3 jidf, 4 priority, 5 date_due, 6
		// sid, each passed through checkNull.
		ArrayList<QuoteRaiseVO> quoteRaiseVOs = new ArrayList<>();
		SQLiteDatabase db = null;
		MyClass myClass = new MyClass();
		db = OpenHelper.getDataHelper(context);
		Cursor cursor = db
				.rawQuery("select * from QuoteRaise", null);

		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					QuoteRaiseVO data = new QuoteRaiseVO();
					data.setUid(myClass.checkNull(cursor.getString(0)));
					data.setTstamp(myClass.checkNull(cursor.getString(1)));
					data.setDescription(myClass.checkNull(cursor.getString(2)));
					data.setJidf(myClass.checkNull(cursor.getString(3)));
					data.setPriority(myClass.checkNull(cursor.getString(4)));
					data.setDate_due(myClass.checkNull(cursor.getString(5)));
					data.setSid(myClass.checkNull(cursor.getString(6)));
					quoteRaiseVOs.add(data);
				} while (cursor.moveToNext());
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}


		if (quoteRaiseVOs.size() > 0) {
			String url = myClass.getBaseUrl(context) + "/app-api/put-info.php?";

			for (int j = 0; j < quoteRaiseVOs.size(); j++) {
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("uid", quoteRaiseVOs.get(j).getUid()));
				// The stored timestamp goes through tsForUpload for the request, but the raw value
				// is kept for the delete below.
				nvps.add(new BasicNameValuePair("tstamp",
						myClass.tsForUpload(quoteRaiseVOs.get(j).getTstamp())));

				nvps.add(new BasicNameValuePair("UpdateType", "quote_create"));

				nvps.add(new BasicNameValuePair("description", quoteRaiseVOs.get(j).getDescription()));

				nvps.add(new BasicNameValuePair("jidf", quoteRaiseVOs.get(j).getJidf()));

				nvps.add(new BasicNameValuePair("priority", quoteRaiseVOs.get(j).getPriority()));

				nvps.add(new BasicNameValuePair("date_due", quoteRaiseVOs.get(j).getDate_due()));

				nvps.add(new BasicNameValuePair("sid", quoteRaiseVOs.get(j).getSid()));

				nvps.add(new BasicNameValuePair("app_version", "" + app_version));
				nvps.add(new BasicNameValuePair("app_device", "Android"));
				nvps.add(new BasicNameValuePair("lat", "" + MyClass.lat));
				nvps.add(new BasicNameValuePair("lon", "" + MyClass.lon));
				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));

				// A null reply leaves the row in QuoteRaise for the next call.
				String xml = XMLfunctions.getXML(nvps, url);
				if (xml != null) {
					Document doc = XMLfunctions.XMLfromString(xml);
					if (doc != null) {
						int len = doc.getElementsByTagName("Response").getLength();
						NodeList nodes = doc.getElementsByTagName("Responses");
						for (int i = 0; i < len; i++) {
							Element e = (Element) nodes.item(i);
							String res = XMLfunctions.getValue(e, "Response");
							if (res.contains("Success")) {
								db = OpenHelper.getDataHelper(context);
								try {
									// Rows are matched by their stored tstamp, so any QuoteRaise
									// rows that share the same timestamp are removed together.
									db.delete("QuoteRaise", "tstamp=?",
											new String[] { quoteRaiseVOs.get(j).getTstamp() });
								} catch (Exception e1) {
									e1.printStackTrace();
								}

								break;
							}

							// On an error reply the row is logged and kept, so it is posted again
							// on the next run.
							if (res.contains("Error")) {
								Log.e("Error", ">" + res);
								HashMap<String, String> errorLog = new HashMap<String, String>();
								errorLog.put("jid", quoteRaiseVOs.get(j).getJidf());
								errorLog.put("error", res);
								errorLog.put("UpdateType", "quote_create");
								errorLog.put("uid", quoteRaiseVOs.get(j).getUid());
								errorLog.put("tstamp",
										myClass.tsForUpload(quoteRaiseVOs.get(j).getTstamp()));
								addErrorLog(context, errorLog);


							}

						}

					}
				}

			}

		}

	}

	/**
	 * Sends each Assets_Update row as an "Update Asset" request with condition, risk and job id. A
	 * row is removed on success and kept on an error reply or a null reply.
	 */
	public void updateAssets(Context context)
	{
		ArrayList<ArrayList<String>> asset_data = new ArrayList<ArrayList<String>>();
		MyClass myClass = new MyClass();
		SQLiteDatabase db = OpenHelper.getDataHelper(context);
		// Columns are named in the select, so list positions are fixed: 0 uid, 1 tstamp, 2
		// condition, 3 risk, 4 jid.
		Cursor cursor = db.rawQuery(
				"select uid,tstamp,condition,risk,jid from Assets_Update", null);
		try
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					ArrayList<String> data = new ArrayList<String>();
					data.add(myClass.checkNull(cursor.getString(0)));
					data.add(myClass.checkNull(cursor.getString(1)));
					data.add(myClass.checkNull(cursor.getString(2)));
					data.add(myClass.checkNull(cursor.getString(3)));
					data.add(myClass.checkNull(cursor.getString(4)));

					asset_data.add(data);
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		if (asset_data.size() > 0)
		{
			String url = myClass.getBaseUrl(context) + "/app-api/put-info.php?";

			for (int j = 0; j < asset_data.size(); j++)
			{
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("uid", asset_data.get(j).get(0)));
				nvps.add(new BasicNameValuePair("tstamp",
						myClass.tsForUpload(asset_data.get(j).get(1))));

				nvps.add(new BasicNameValuePair("UpdateType", "assets"));
				nvps.add(new BasicNameValuePair("qd", "Update Asset"));

				nvps.add(new BasicNameValuePair("condition", asset_data.get(j).get(2)));

				// Risk is posted as stored, without the positive-number check used for jobs.
				nvps.add(new BasicNameValuePair("risk", asset_data.get(j).get(3)));
				nvps.add(new BasicNameValuePair("jid", asset_data.get(j).get(4)));
				nvps.add(new BasicNameValuePair("app_version", "" + app_version));
				nvps.add(new BasicNameValuePair("app_device", "Android"));
				nvps.add(new BasicNameValuePair("lat", "" + MyClass.lat));
				nvps.add(new BasicNameValuePair("lon", "" + MyClass.lon));
				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
				String xml = XMLfunctions.getXML(nvps, url);
				if (xml != null)
				{
					Document doc = XMLfunctions.XMLfromString(xml);
					if (doc != null)
					{
						int len = doc.getElementsByTagName("Response").getLength();
						NodeList nodes = doc.getElementsByTagName("Responses");
						for (int i = 0; i < len; i++)
						{

							Element e = (Element) nodes.item(i);
							String res = XMLfunctions.getValue(e, "Response");
							if (res.contains("Success"))
							{

								db = OpenHelper.getDataHelper(context);
								try
								{
									// The delete matches on jid alone, so every pending asset row
									// of that job is removed. Later entries for the same job in
									// asset_data are still posted, because the list was built
									// beforehand.
									db.delete("Assets_Update", "jid=?",
											new String[] { asset_data.get(j).get(4) });

								}
								catch (Exception e1)
								{

									e1.printStackTrace();
								}

								break;
							}

							if (res.contains("Error"))
							{
								Log.e("Error", ">" + res);

								HashMap<String, String> errorLog = new HashMap<String, String>();
								errorLog.put("jid", asset_data.get(j).get(4));
								errorLog.put("error", res);
								errorLog.put("UpdateType", "assets");
								errorLog.put("uid", asset_data.get(j).get(0));
								errorLog.put("tstamp", myClass.tsForUpload(asset_data.get(j).get(1)));
								errorLog.put("qd", "Update Asset");
								errorLog.put("condition", asset_data.get(j).get(2));
								addErrorLog(context, errorLog);

							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Posts each Dialog_Update answer as a "dialog" update. The whole body sits in one try, so any
	 * exception ends the remaining dialog uploads with only a printed trace.
	 */
	public void updateDialogUpdate(Context context)
	{
		try
		{
			
			ArrayList<ArrayList<String>> dialog_data = new ArrayList<ArrayList<String>>();
			MyClass myClass = new MyClass();
			SQLiteDatabase db = null;
			db = OpenHelper.getDataHelper(context);
			Cursor cursor = db
					.rawQuery(
							"select uid,jid,dialog_id,tstamp,answer,explanation from Dialog_Update",
							null);
			
			try
			{
				// Positions: 0 uid, 1 jid, 2 dialog_id, 3 tstamp, 4 answer, 5 explanation.
				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					do
					{
						ArrayList<String> data = new ArrayList<String>();
						data.add(myClass.checkNull(cursor.getString(0)));
						data.add(myClass.checkNull(cursor.getString(1)));
						data.add(myClass.checkNull(cursor.getString(2)));
						data.add(myClass.checkNull(cursor.getString(3)));
						data.add(myClass.checkNull(cursor.getString(4)));
						data.add(myClass.checkNull(cursor.getString(5)));
						dialog_data.add(data);
					}
					while (cursor.moveToNext());
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
			
			if (dialog_data.size() > 0)
			{
				String url = myClass.getBaseUrl(context)	+ "/app-api/put-info.php?";
				
				for (int j = 0; j < dialog_data.size(); j++)
				{
					ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("uid", dialog_data.get(j).get(0)));
					nvps.add(new BasicNameValuePair("jid", dialog_data.get(j).get(1)));
					nvps.add(new BasicNameValuePair("UpdateType", "dialog"));
					nvps.add(new BasicNameValuePair("dialog_id", dialog_data.get(j).get(2)));
					nvps.add(new BasicNameValuePair("tstamp", myClass.tsForUpload(dialog_data	.get(j).get(3))));
					nvps.add(new BasicNameValuePair("answer", dialog_data.get(j).get(4)));
					// The explanation is added only when the answer is "A" (case ignored); other
					// answers are posted without it.
					if (dialog_data.get(j).get(4).equalsIgnoreCase("A"))
						nvps.add(new BasicNameValuePair("explanation", dialog_data.get(j).get(5)));
					nvps.add(new BasicNameValuePair("app_version", "" + app_version));
					nvps.add(new BasicNameValuePair("app_device", "Android"));
					nvps.add(new BasicNameValuePair("lat", "" + MyClass.lat));
					nvps.add(new BasicNameValuePair("lon", "" + MyClass.lon));
					nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
					String xml = XMLfunctions.getXML(nvps, url);
					if (xml != null)
					{
						Document doc = XMLfunctions.XMLfromString(xml);
						if (doc != null)
						{
							int len = doc.getElementsByTagName("Response").getLength();
							NodeList nodes = doc.getElementsByTagName("Responses");
							for (int i = 0; i < len; i++)
							{
								
								Element e = (Element) nodes.item(i);
								String res = XMLfunctions.getValue(e, "Response");
								if (res.contains("Success"))
								{
									
									db = OpenHelper.getDataHelper(context);
									try
									{
										// After a successful post, answer "N" rows are kept and so
										// are posted again on every run. All other answers are
										// removed by jid and dialog_id together.
										if (!dialog_data.get(j).get(4).equalsIgnoreCase("N"))
										{
											db.delete("Dialog_Update","jid=? and dialog_id=?",new String[] {	dialog_data.get(j).get(1),dialog_data.get(j).get(2) });
										}
									}
									catch (Exception e1)
									{
										
										e1.printStackTrace();
									}
									
									break;
								}
								
								if (res.contains("Error"))
								{
									Log.e("Error", ">" + res);
									
									HashMap<String, String> errorLog = new HashMap<String, String>();
									errorLog.put("jid", dialog_data.get(j).get(1));
									errorLog.put("error", res);
									errorLog.put("UpdateType", "dialog");
									errorLog.put("uid", dialog_data.get(j).get(0));
									// The error log keeps only the job, user, type and converted
									// timestamp, not the answer itself.
									errorLog.put("tstamp",	myClass.tsForUpload(dialog_data.get(j).get(3)));
									addErrorLog(context, errorLog);
									
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Posts every updateJob_data row (on-site, not yet complete job lines) as qd "Update". It
	 * depends on initData having filled updateJob_data.
	 */
	public void updateJobsUpload(Context context)
	{
		MyClass myClass=new MyClass();
		// UploadActivity.progress is a static dialog that may be null. Any exception from
		// setProgress is ignored so that the upload carries on.
		if (UploadActivity.progress!=null) {
			try {
				UploadActivity.progress.setProgress(30);
			} catch (Exception e) {
			}
		}
		if (updateJob_data.size()>0) {
			String url=myClass.getBaseUrl(context)+"/app-api/put-info.php?";
			XMLfunctions xmLfunctions=new XMLfunctions(context);
			 for(int j=0;j<updateJob_data.size();j++){
				ArrayList<NameValuePair> nvps=new ArrayList<NameValuePair>();
	             nvps.add(new BasicNameValuePair("uid", myClass.getUserId(context)));
	             nvps.add(new BasicNameValuePair("UpdateType", "jobs"));
	             nvps.add(new BasicNameValuePair("qd", "Update"));
	             nvps.add(new BasicNameValuePair("jid", updateJob_data.get(j).get(0)));
	             nvps.add(new BasicNameValuePair("description", updateJob_data.get(j).get(1)));
	             nvps.add(new BasicNameValuePair("escalation", updateJob_data.get(j).get(5)));
	             nvps.add(new BasicNameValuePair("eng_complete", myClass.tsForUpload(updateJob_data.get(j).get(6))));
	             nvps.add(new BasicNameValuePair("aid", updateJob_data.get(j).get(7)));
	             nvps.add(new BasicNameValuePair("condition", updateJob_data.get(j).get(8)));
	             nvps.add(new BasicNameValuePair("tstamp", myClass.tsForUpload(updateJob_data.get(j).get(11))));
	             // For updates, index 10 is jobs.eng_on_site and index 11 is the job line's own
	             // tstamp.
	             nvps.add(new BasicNameValuePair("eng_on_site", myClass.tsForUpload(updateJob_data.get(j).get(10))));
				nvps.add(new BasicNameValuePair("app_version", "" + app_version));
				nvps.add(new BasicNameValuePair("app_device", "Android"));
				nvps.add(new BasicNameValuePair("lat", ""+ MyClass.lat));
				nvps.add(new BasicNameValuePair("lon", ""+ MyClass.lon));
	             // Risk is held in a variable so that the error log records the same value that
	             // was posted, with the same positive-number rule as startJobsUpload.
	             String risk = "0";
	             try {
					 if (Integer.parseInt(updateJob_data.get(j).get(9)) > 0) {
						 risk = updateJob_data.get(j).get(9);
						 nvps.add(new BasicNameValuePair("risk", risk ));
					 } else {
						 nvps.add(new BasicNameValuePair("risk", risk));
					 }
				 } catch (Exception e) {
					 nvps.add(new BasicNameValuePair("risk", risk ));
	             }
	             // Miles, travel and hours come from the job line, not from literals as in the
	             // start upload.
	             nvps.add(new BasicNameValuePair("miles", updateJob_data.get(j).get(2)));
	             nvps.add(new BasicNameValuePair("travel", updateJob_data.get(j).get(3)));
	             nvps.add(new BasicNameValuePair("hours", updateJob_data.get(j).get(4)));
	             nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
	             String xml=xmLfunctions.getXML(nvps, url);
				if (xml != null) {
					Document doc = xmLfunctions.XMLfromString(xml);
					if (doc != null) {
						int len = doc.getElementsByTagName("Response").getLength();
						NodeList nodes = doc.getElementsByTagName("Responses");

						for (int i = 0; i < len; i++) {
							final Element e = (Element) nodes.item(i);
							final String res = xmLfunctions.getValue(e, "Response");
							// Success marks only the Job_lines row with this jid and its raw
							// tstamp. Each line is its own request, and the jobs row itself is
							// left unsynced.
							if (res.contains("Success")) {
								new OpenHelper();
								SQLiteDatabase db = OpenHelper.getDataHelper(context);
								ContentValues values = new ContentValues();
								values.put("IsSynced", "1");
								try {
									db.update("Job_lines", values, "jid=? and tstamp=?", new String[]{updateJob_data.get(j).get(0), updateJob_data.get(j).get(11)});
								} catch (Exception e1) {
									e1.printStackTrace();
								}

								break;
							}

							// On an error reply the line stays IsSynced=0, so initData selects it
							// again next run.
							if (res.contains("Error")) {
								Log.e("Error", ">" + res);
								HashMap<String, String> errorLog = new HashMap<String, String>();
								errorLog.put("jid", updateJob_data.get(j).get(0));
								errorLog.put("error", res);
								errorLog.put("description", updateJob_data.get(j).get(1));
								errorLog.put("escalation", updateJob_data.get(j).get(5));
								errorLog.put("uid", myClass.getUserId(context));
								errorLog.put("qd", "Update");
								errorLog.put("eng_complete", myClass.tsForUpload(updateJob_data.get(j).get(6)));
								errorLog.put("aid", updateJob_data.get(j).get(7));
								errorLog.put("UpdateType", "jobs");
								errorLog.put("condition", updateJob_data.get(j).get(8));
								errorLog.put("tstamp", myClass.tsForUpload(updateJob_data.get(j).get(11)));
								errorLog.put("eng_on_site", myClass.tsForUpload(updateJob_data.get(j).get(10)));
								errorLog.put("risk", risk);
								errorLog.put("miles", updateJob_data.get(j).get(2));
								errorLog.put("travel", updateJob_data.get(j).get(3));
								errorLog.put("hours", updateJob_data.get(j).get(4));
								errorLog.put("app_version", "" + app_version);
								errorLog.put("app_device", "Android");
								errorLog.put("lat", "" + MyClass.lat);
								errorLog.put("lon", "" + MyClass.lon);
								addErrorLog(context, errorLog);

							}
						}
					}
				}
	            
			}
		}
		
	}
	
	/**
	 * Posts each barcodeUpdate row as a "barcode" update with its nfc value, deleting rows on
	 * success.
	 */
	public void updateBarcodeInCompleteJob(Context context)
	{
		ArrayList<ArrayList<String>> barcode_data = new ArrayList<ArrayList<String>>();
		MyClass myClass = new MyClass();
		SQLiteDatabase db = null;
		db = OpenHelper.getDataHelper(context);
		Cursor cursor = db
				.rawQuery( "select uid,jid,nfc,tstamp from barcodeUpdate", null);
		
		try
		{
			
			// Positions: 0 uid, 1 jid, 2 nfc, 3 tstamp.
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					ArrayList<String> data = new ArrayList<String>();
					data.add(myClass.checkNull(cursor.getString(0)));
					data.add(myClass.checkNull(cursor.getString(1)));
					data.add(myClass.checkNull(cursor.getString(2)));
					data.add(myClass.checkNull(cursor.getString(3)));
					barcode_data.add(data);
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		if (barcode_data.size() > 0)
		{
			String url = myClass.getBaseUrl(context) + "/app-api/put-info.php?";
			
			for (int j = 0; j < barcode_data.size(); j++)
			{
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("uid", barcode_data.get(j).get(0)));
				nvps.add(new BasicNameValuePair("jid", barcode_data.get(j).get(1)));
				nvps.add(new BasicNameValuePair("UpdateType", "barcode"));
				nvps.add(new BasicNameValuePair("qd", "Update"));
				nvps.add(new BasicNameValuePair("nfc", barcode_data.get(j).get(2)));
				// The timestamp is posted as stored, without tsForUpload, while the error log copy
				// below is converted.
				nvps.add(new BasicNameValuePair("tstamp", barcode_data.get(j).get(3)));
				nvps.add(new BasicNameValuePair("app_version", "" + app_version));
				nvps.add(new BasicNameValuePair("app_device", "Android"));
				nvps.add(new BasicNameValuePair("lat", "" + MyClass.lat));
				nvps.add(new BasicNameValuePair("lon", "" + MyClass.lon));
				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
				String xml = XMLfunctions.getXML(nvps, url);
				if (xml != null)
				{
					
					Document doc = XMLfunctions.XMLfromString(xml);
					if (doc != null)
					{
						int len = doc.getElementsByTagName("Response").getLength();
						NodeList nodes = doc.getElementsByTagName("Responses");
						for (int i = 0; i < len; i++)
						{
							
							Element e = (Element) nodes.item(i);
							String res = XMLfunctions.getValue(e, "Response");
							if (res.contains("Success"))
							{
								db = OpenHelper.getDataHelper(context);
								try
								{
									// The delete matches on jid alone, so all barcodeUpdate rows
									// of that job go at once.
									db.delete("barcodeUpdate", "jid=? ", new String[] { barcode_data.get(j).get(1) });
								}
								catch (Exception e1)
								{
									
									e1.printStackTrace();
								}
								
								break;
							}
							
							if (res.contains("Error"))
							{
								Log.e("Error", ">" + res);
								
								HashMap<String, String> errorLog = new HashMap<String, String>();
								errorLog.put("jid", barcode_data.get(j).get(1));
								errorLog.put("error", res);
								errorLog.put("UpdateType", "barcode");
								errorLog.put("qd", "Update");
								errorLog.put("uid", barcode_data.get(j).get(0));
								errorLog.put("tstamp",
										myClass.tsForUpload(barcode_data.get(j).get(3)));
								addErrorLog(context, errorLog);

							}
						}
					}
				}
			}
		}
	}
	
	
	
	
	/**
	 * Posts each completeJob_data row as a job "Update" with its completion time and, on success,
	 * removes the job from the device. It requires completeJob_data to have been built by
	 * initData, which startJobsUpload does before either caller reaches this method.
	 */
	public void completeJobsUpload(Context context) {
		MyClass myClass = new MyClass();
		if (UploadActivity.progress != null) {
			try {
				// Progress is set to 50 when the upload dialog exists; any exception from it is
				// ignored.
				UploadActivity.progress.setProgress(50);
			} catch (Exception e) {
			}
		}

		if (completeJob_data.size() > 0) {
			String url = myClass.getBaseUrl(context) + "/app-api/put-info.php?";

			XMLfunctions xmLfunctions = new XMLfunctions(context);
			for (int j = 0; j < completeJob_data.size(); j++) {
				// The job id is kept separately because the patrol query below binds it four
				// times.
				String jid = completeJob_data.get(j).get(0);
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("uid", myClass.getUserId(context)));
				nvps.add(new BasicNameValuePair("UpdateType", "jobs"));
				nvps.add(new BasicNameValuePair("qd", "Update"));
				nvps.add(new BasicNameValuePair("jid", completeJob_data.get(j).get(0)));

				nvps.add(new BasicNameValuePair("description", completeJob_data.get(j).get(1)));
				nvps.add(new BasicNameValuePair("escalation", completeJob_data.get(j).get(5)));
				nvps.add(new BasicNameValuePair("eng_complete", myClass.tsForUpload(completeJob_data.get(j).get(6))));
				nvps.add(new BasicNameValuePair("aid", completeJob_data.get(j).get(7)));
				nvps.add(new BasicNameValuePair("condition", completeJob_data.get(j).get(8)));
				// The complete query has no line timestamp, so tstamp is the job's eng_complete
				// (index 6), the same value posted as eng_complete.
				nvps.add(new BasicNameValuePair("tstamp", myClass.tsForUpload(completeJob_data.get(j).get(6))));
				nvps.add(new BasicNameValuePair("app_version", "" + app_version));
				nvps.add(new BasicNameValuePair("app_device", "Android"));
				nvps.add(new BasicNameValuePair("lat", "" + MyClass.lat));
				nvps.add(new BasicNameValuePair("lon", "" + MyClass.lon));

				// Risk uses the same rule as the other job uploads: a positive int is sent as is,
				// anything else as "0".
				String risk = "0";
				try {
					if (Integer.parseInt(completeJob_data.get(j).get(9)) > 0) {
						risk = completeJob_data.get(j).get(9);
						nvps.add(new BasicNameValuePair("risk", risk ));
					} else {
						nvps.add(new BasicNameValuePair("risk", risk));
					}
				} catch (Exception e) {
					nvps.add(new BasicNameValuePair("risk", risk ));
				}

				nvps.add(new BasicNameValuePair("miles", completeJob_data.get(j).get(2)));
				nvps.add(new BasicNameValuePair("travel", completeJob_data.get(j).get(3)));
				nvps.add(new BasicNameValuePair("hours", completeJob_data.get(j).get(4)));
				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
				String xml = xmLfunctions.getXML(nvps, url);
				if (xml != null) {
					Document doc = xmLfunctions.XMLfromString(xml);
					if (doc != null) {
						int len = doc.getElementsByTagName("Response").getLength();
						NodeList nodes = doc.getElementsByTagName("Responses");
						for (int i = 0; i < len; i++) {
							final Element e = (Element) nodes.item(i);
							final String res = xmLfunctions.getValue(e, "Response");
							if (res.contains("Success")) {
								String query = null;
								new OpenHelper();
								SQLiteDatabase db = OpenHelper.getDataHelper(context);
								try {
									// Index 10 is job_type in the complete query; only Patrol jobs
									// send their point counts.
									if (completeJob_data.get(j).get(10).equalsIgnoreCase("Patrol")) {
										// patrol check counts (started, finished, completed, missed, unable) go to patrol-check.php
										query = "SELECT jobs.eng_on_site,jobs.eng_complete, (select count(jp.schedule_id) from job_patrol_schedules jp left join" +
												"   job_patrol_schedule_points jsp on jp.schedule_id =jsp.schedule_id where " +
												" jp.jid=? and jsp.ManualStatusHandler = 'COMPLETE' group by jp.jid) as complete" +
												" , (select count(jp.schedule_id) from job_patrol_schedules jp left join " +
												"  job_patrol_schedule_points jsp on jp.schedule_id =jsp.schedule_id where" +
												"  jp.jid=? and jsp.ManualStatusHandler = 'MISSED' group by jp.jid) as missed," +
												" (select count(jp.schedule_id) from job_patrol_schedules jp left join" +
												"   job_patrol_schedule_points jsp on jp.schedule_id =jsp.schedule_id where" +
												"  jp.jid=? and jsp.ManualStatusHandler = 'NOT_COMPLETE' group by jp.jid) as unable" +
												" FROM jobs where jid = ?";
										Log.e("Patrol Status Query : ", "Query : " + query);
										// The four binds fill the three sub-selects and the outer
										// WHERE. Result columns: 0 eng_on_site, 1 eng_complete, 2
										// complete count, 3 missed count, 4 unable count.
										Cursor cursor = db.rawQuery(query, new String[]{jid, jid, jid, jid});
										try{
											if(cursor.getCount() > 0){
												cursor.moveToFirst();
												// Each sub-select counts the points of all the job's
												// schedules with that status. It is null, and empty
												// after checkNull, when no point has that status.
												String complete_count = myClass.checkNull(cursor.getString(2)).trim();
												// "Completed" is sent as complete plus unable. For
												// example, complete "4" with unable "2" gives "6";
												// complete empty with unable "2" gives "2"; complete
												// "4" with unable empty stays "4"; with both empty
												// it stays "".
												if(!myClass.checkNull(cursor.getString(2)).trim().equals("") && !myClass.checkNull(cursor.getString(4)).trim().equals("")){
													complete_count = String.valueOf(Integer.parseInt(myClass.checkNull(cursor.getString(2)).trim()) + Integer.parseInt(myClass.checkNull(cursor.getString(4)).trim()));
												}
												else if(myClass.checkNull(cursor.getString(2)).trim().equals("") && !myClass.checkNull(cursor.getString(4)).trim().equals("")){
													complete_count = myClass.checkNull(cursor.getString(4)).trim();
												}

												// The patrol-check request carries only jid, uid,
												// the five checks values and the token, with no
												// version or location.
												ArrayList<NameValuePair> nvps_new = new ArrayList<NameValuePair>();
												nvps_new.add(new BasicNameValuePair("jid",completeJob_data.get(j).get(0)));
												nvps_new.add(new BasicNameValuePair("uid",myClass.getUserId(context)));
												nvps_new.add(new BasicNameValuePair("checks[started]", myClass.checkNull(cursor.getString(0))));
												nvps_new.add(new BasicNameValuePair("checks[finished]", myClass.checkNull(cursor.getString(1))));
												nvps_new.add(new BasicNameValuePair("checks[completed]", complete_count));
												nvps_new.add(new BasicNameValuePair("checks[missed]", myClass.checkNull(cursor.getString(3))));
												nvps_new.add(new BasicNameValuePair("checks[unable]", myClass.checkNull(cursor.getString(4))));
												nvps_new.add(new BasicNameValuePair("token", MyClass.getToken(context)));
												// The reply reuses the xml variable; the outer
												// Responses list was already read, so this does not
												// disturb the current loop.
												xml = xmLfunctions.getXML(nvps_new, myClass.getBaseUrl(context) + "/app-api/patrol-check.php");

												Log.v("result Checks",">"+xml);

												if(xml != null)
												{
													try
													{
														Document doc_checks=xmLfunctions.XMLfromString(xml);
														if(doc_checks != null)
														{
															// This reply is checked through its Message
															// elements. Any Message containing "Error" is logged
															// with the job's details, but it does not stop the
															// local deletion below.
															NodeList nodes_checks = doc_checks.getElementsByTagName("Message");
															int len_checks = nodes_checks.getLength();
															for (int k = 0; k < len_checks; k++)
															{
																Element mes_element=(Element) nodes_checks.item(k);
																String res_string = mes_element.getTextContent();

																Log.e("e.getLocalName();",">"+e.getLocalName());
																Log.e("e.getNamespaceURI();",">"+e.getNamespaceURI());
																Log.e("e.getTextContent();",">"+e.getTextContent());
																Log.e("e.getTagName();",">"+e.getTagName());
																Log.e("e.getNodeValue();",">"+e.getNodeValue());


																if (res_string.contains("Error"))
																{
																	Log.e("Error", ">" + res_string);
																	try {
																		HashMap<String, String> errorLog = new HashMap<String, String>();
																		errorLog.put("jid", completeJob_data.get(j).get(0));
																		errorLog.put("error", res_string);
																		errorLog.put("description", completeJob_data.get(j).get(1));
																		errorLog.put("escalation", completeJob_data.get(j).get(5));
																		errorLog.put("uid", myClass.getUserId(context));
																		errorLog.put("qd", "Update");
																		errorLog.put("eng_complete", myClass.tsForUpload(completeJob_data.get(j).get(6)));
																		errorLog.put("aid", completeJob_data.get(j).get(7));
																		errorLog.put("UpdateType", "jobs");
																		errorLog.put("condition", completeJob_data.get(j).get(8));
																		errorLog.put("tstamp", myClass.tsForUpload(completeJob_data.get(j).get(6)));
																		errorLog.put("miles", completeJob_data.get(j).get(2));
																		errorLog.put("travel", completeJob_data.get(j).get(3));
																		errorLog.put("hours", completeJob_data.get(j).get(4));
																		addErrorLog(context, errorLog);
																	} catch (Exception el) {
																		el.printStackTrace();
																	}
																}
															}
														}
													}catch (Exception ec) {
														ec.printStackTrace();
													}
												}
											}
										}catch (Exception ex) {
											ex.printStackTrace();
										}finally {
											if (cursor != null) {
												cursor.close();
											}
										}

									}

									// These deletes run after the patrol step whatever its
									// outcome. They share one try, so if one throws, the later
									// ones and the schedule update are skipped and only a trace is
									// printed.
									db.delete("Job_lines", "jid=?",
											new String[]{completeJob_data.get(j).get(0)});
									db.delete("Jobs", "jid=?",
											new String[]{completeJob_data.get(j).get(0)});
									db.delete("Job_materials", "jid=?",
											new String[]{completeJob_data.get(j).get(0)});

									ContentValues values = new ContentValues();
									values.put("IsSynced", "1");
									try {
										// Patrol schedules are kept but flagged IsSynced=1 rather
										// than deleted.
										db.update("Job_patrol_schedules", values, "jid=?",
												new String[]{completeJob_data.get(j).get(0)});
									} catch (Exception e1) {
										e1.printStackTrace();
									}


								} catch (Exception e1) {
									e1.printStackTrace();
								}

								// The first success ends reply handling for this job.
								break;
							}

							// On an error reply the job's rows remain with IsSynced=0, so the job
							// is offered again next run.
							if (res.contains("Error")) {
								Log.e("Error", ">" + res);
								HashMap<String, String> errorLog = new HashMap<String, String>();
								errorLog.put("jid", completeJob_data.get(j).get(0));
								errorLog.put("error", res);

								errorLog.put("description", completeJob_data.get(j).get(1));
								errorLog.put("escalation", completeJob_data.get(j).get(5));
								errorLog.put("uid", myClass.getUserId(context));
								errorLog.put("qd", "Update");
								errorLog.put("eng_complete", myClass.tsForUpload(completeJob_data.get(j).get(6)));
								errorLog.put("aid", completeJob_data.get(j).get(7));
								errorLog.put("UpdateType", "jobs");
								errorLog.put("condition", completeJob_data.get(j).get(8));
								errorLog.put("tstamp", myClass.tsForUpload(completeJob_data.get(j).get(6)));
								errorLog.put("risk", risk);
								errorLog.put("miles", completeJob_data.get(j).get(2));
								errorLog.put("travel", completeJob_data.get(j).get(3));
								errorLog.put("hours", completeJob_data.get(j).get(4));
								addErrorLog(context, errorLog);
							}
						}

					}
				}
			}
		}
	}


	/**
	 * Posts every ReportSpillageUploade row as a "spillage" update; the table has no sync flag and
	 * a row leaves only on success. Positions: 0 rs_id, 1 pre_image, 2 tstamp, 3 location, 4
	 * accident, 5 cid, 6 eng_complete, 7 post_image.
	 */
	public void reportSpillageUpload(Context context)
	{
		
		listReportSpillageData = new ArrayList<HashMap<String,String>>();
		SQLiteDatabase db = OpenHelper.getDataHelper(context);
		Cursor cursor=	db.query("ReportSpillageUploade", null, null, null, null, null, null);
		MyClass myClass=new MyClass();
		try {
			if (cursor.getCount()>0) {
				cursor.moveToFirst();
				do {
					HashMap<String, String>mapData= new HashMap<String,String>();
					mapData.put("rs_id", myClass.checkNull(cursor.getString(0)));
					mapData.put("pre_image", myClass.checkNull(cursor.getString(1)));
					mapData.put("tstamp", myClass.checkNull(cursor.getString(2)));
					mapData.put("location", myClass.checkNull(cursor.getString(3)));
					mapData.put("accident", myClass.checkNull(cursor.getString(4)));
					mapData.put("cid", myClass.checkNull(cursor.getString(5)));
					mapData.put("eng_complete", myClass.checkNull(cursor.getString(6)));
					mapData.put("post_image", myClass.checkNull(cursor.getString(7)));
					
					listReportSpillageData.add(mapData);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
		}
		
		if (listReportSpillageData.size()>0) {
			String url=myClass.getBaseUrl(context)+"/app-api/put-info.php?";
			 for(int j=0;j<listReportSpillageData.size();j++){
				ArrayList<NameValuePair> nvps=new ArrayList<NameValuePair>();
	             nvps.add(new BasicNameValuePair("uid", myClass.getUserId(context)));
	             nvps.add(new BasicNameValuePair("UpdateType", "spillage"));
	             nvps.add(new BasicNameValuePair("accident", listReportSpillageData.get(j).get("accident")));
	             nvps.add(new BasicNameValuePair("location", listReportSpillageData.get(j).get("location")));
	             // Timestamps are posted as stored, without tsForUpload.
	             nvps.add(new BasicNameValuePair("tstamp", listReportSpillageData.get(j).get("tstamp")));
	             nvps.add(new BasicNameValuePair("eng_complete", listReportSpillageData.get(j).get("eng_complete")));
	             nvps.add(new BasicNameValuePair("cid", listReportSpillageData.get(j).get("cid")));
	             nvps.add(new BasicNameValuePair("pre_image", listReportSpillageData.get(j).get("pre_image")));
	             nvps.add(new BasicNameValuePair("post_image", listReportSpillageData.get(j).get("post_image")));
				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));

				 String xml=XMLfunctions.getXML(nvps, url);
	             Log.v("listReportSpillageData", ">"+xml);
	             if (xml!=null) {
					Document doc=XMLfunctions.XMLfromString(xml);
					if (doc!=null) {
						NodeList nodes=doc.getElementsByTagName("Response");
						// The count comes from the Response list before nodes is switched to the
						// Responses list that the loop reads from.
						int len=nodes.getLength();
						nodes=doc.getElementsByTagName("Responses");
						for (int i = 0; i < len; i++) {
							 Element e=(Element)nodes.item(i);
		  					 String res=XMLfunctions.getValue(e, "Response");
		  					 if (res.contains("Success")) {
		  						 db= OpenHelper.getDataHelper(context);
	   							try {
	   								// Rows are removed by rs_id, the first column read above.
	   								db.delete("ReportSpillageUploade", "rs_id=?",new String[] {listReportSpillageData.get(j).get("rs_id")});
	   							} catch (Exception e2) {
	   								e2.printStackTrace();
	   							}
		  						 
		  						 break;
							}
		  					 if (res.contains("Error")) {
		  						 Log.e("Error", ">"+res);
		  						HashMap<String, String> errorLog=new HashMap<String, String>();
								// There is no job id here, so a fixed label in the jid column
								// identifies the source of the ErrorLog row.
								errorLog.put("jid", "Report Spillage" );
								errorLog.put("error", res);
								errorLog.put("uid", myClass.getUserId(context));
								errorLog.put("location", listReportSpillageData.get(j).get("location"));
								errorLog.put("cid", listReportSpillageData.get(j).get("cid"));
								errorLog.put("tstamp", listReportSpillageData.get(j).get("tstamp"));
								errorLog.put("eng_complete", listReportSpillageData.get(j).get("eng_complete"));
								
								addErrorLog(context, errorLog);
							}
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Posts meter readings still flagged IsSynced='0'. A row is deleted on success rather than
	 * flagged, so a reading leaves the device once the server accepts it.
	 */
	public void addReading(Context context)
	{
		listMeterReadingData = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = OpenHelper.getDataHelper(context);
		Cursor cursor = db.query("Readings", null, "IsSynced=?",
new String[] { "0" }, null, null, null);
		MyClass myClass = new MyClass();
		try {
			if (cursor.getCount()>0) {
				cursor.moveToFirst();
				do {
					HashMap<String,String>mapMeterReadingData=new HashMap<String, String>();
					// Positions: 0 mrid, 1 mid, 2 tstamp, 3 reading; day_reading is looked up by
					// name.
					mapMeterReadingData.put("mrid", myClass.checkNull(cursor.getString(0)));
					mapMeterReadingData.put("mid", myClass.checkNull(cursor.getString(1)));
					mapMeterReadingData.put("tstamp", myClass.checkNull(cursor.getString(2)));
					mapMeterReadingData.put("reading", myClass.checkNull(cursor.getString(3)));
					mapMeterReadingData.put("day_reading", myClass.checkNull(cursor.getString(cursor.getColumnIndex("day_reading"))));
					listMeterReadingData.add(mapMeterReadingData);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
		}
		
		
		if (listMeterReadingData.size()>0) {
			String url=myClass.getBaseUrl(context)+"/app-api/put-info.php?";
			 for(int j=0;j<listMeterReadingData.size();j++){
				 ArrayList<NameValuePair> nvps=new ArrayList<NameValuePair>();
		          nvps.add(new BasicNameValuePair("uid", myClass.getUserId(context)));
		          nvps.add(new BasicNameValuePair("UpdateType", "meter_reading"));
		          nvps.add(new BasicNameValuePair("reading", listMeterReadingData.get(j).get("reading")));
		          nvps.add(new BasicNameValuePair("mid", listMeterReadingData.get(j).get("mid")));
				 nvps.add(new BasicNameValuePair("day_reading", listMeterReadingData.get(j).get("day_reading")));
		          // The reading timestamp is posted as stored.
		          nvps.add(new BasicNameValuePair("tstamp", listMeterReadingData.get(j).get("tstamp")));
		          nvps.add(new BasicNameValuePair("app_version", ""+app_version));
				 nvps.add(new BasicNameValuePair("app_device", "Android"));
				 nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
				 String xml=XMLfunctions.getXML(nvps, url);
				 Log.v("reading", ">"+xml);
				 if (xml!=null) {
					 Document doc=XMLfunctions.XMLfromString(xml);
					 if (doc!=null) {
						 NodeList nodes=doc.getElementsByTagName("Response");
						 int len=nodes.getLength();
						 nodes=doc.getElementsByTagName("Responses");
						 for (int i = 0; i < len; i++) {
							 Element e=(Element)nodes.item(i);
							 String res=XMLfunctions.getValue(e, "Response");
							 if (res.contains("Success")) {
								 db=OpenHelper.getDataHelper(context);
								 try {
									// Matched by mrid, so only this reading is removed.
									db.delete("Readings", "mrid=?", new String[]{listMeterReadingData.get(j).get("mrid")});
								} catch (Exception e2) {
									e2.printStackTrace();
								}
								 break;
							}
							 if (res.contains("Error")) {
		  						 Log.e("Error", ">"+res);
		  						HashMap<String, String> errorLog=new HashMap<String, String>();
								// A fixed label fills the jid column, since readings belong to
								// meters and not to jobs.
								errorLog.put("jid", "Reading" );
								errorLog.put("error", res);
								errorLog.put("uid", myClass.getUserId(context));
								errorLog.put("reading", listMeterReadingData.get(j).get("reading"));
								errorLog.put("UpdateType", "meter_reading");
								errorLog.put("tstamp", listMeterReadingData.get(j).get("tstamp"));
								errorLog.put("mid", listMeterReadingData.get(j).get("mid"));
								addErrorLog(context, errorLog);
		  						
	  						
		  					}
							 
						}
						
					}
					 
				}
			 }
		}
	}
	
	/**
	 * Posts sub-asset changes together with their unsynced history rows as "Update Sub Assets"
	 * requests, then flags both sides as synced.
	 */
	public void subAssetsUpload(Context context)
	{
		ArrayList<ArrayList<String>>subAssets_data=new ArrayList<ArrayList<String>>();
		MyClass myClass=new MyClass();
		SQLiteDatabase db=null;
		new OpenHelper();
		db=OpenHelper.getDataHelper(context);
		
		// The WHERE condition on Assets_sub_history.IsSynced drops sub-assets that have no history
		// row, because a NULL never equals 0. A sub-asset with several unsynced history rows gives
		// one request per history row. Positions: 0 loc, 1 said, 2 model, 3 serialno, 4 sname, 5
		// stype, 6 sdescr, 7 notes, 8 jid, 9 hiid, 10 cond, 11 risk, 12 barcode.
		String query="select Assets_sub.loc,Assets_sub.said,Assets_sub.model,Assets_sub.serialno,Assets_sub.sname,Assets_sub.stype,"
					+ "Assets_sub.sdescr,Assets_sub.notes,Assets_sub_history.jid,Assets_sub_history.hiid,Assets_sub_history.cond,"
					+ "Assets_sub_history.risk,Assets_sub.barcode "
					+ " from Assets_sub left join Assets_sub_history on Assets_sub.said= Assets_sub_history.said where Assets_sub.IsSynced"
					+ "=0 and Assets_sub_history.IsSynced=0";
		
		Cursor cursor=db.rawQuery(query,null);
		try {
		if (cursor.getCount()>0) {
			cursor.moveToFirst();
			do {
				ArrayList<String> data=new ArrayList<String>();
				data.add(myClass.checkNull(cursor.getString(0)));
				data.add(myClass.checkNull(cursor.getString(1)));
				data.add(myClass.checkNull(cursor.getString(2)));
				data.add(myClass.checkNull(cursor.getString(3)));
				data.add(myClass.checkNull(cursor.getString(4)));
				data.add(myClass.checkNull(cursor.getString(5)));
				data.add(myClass.checkNull(cursor.getString(6)));
				data.add(myClass.checkNull(cursor.getString(7)));
				data.add(myClass.checkNull(cursor.getString(8)));
				data.add(myClass.checkNull(cursor.getString(9)));
				data.add(myClass.checkNull(cursor.getString(10)));
				data.add(myClass.checkNull(cursor.getString(11)));
				data.add(myClass.checkNull(cursor.getString(12)));
				subAssets_data.add(data);
			} while (cursor.moveToNext());
		}
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
		}
		
		if (subAssets_data.size()>0) {
			
			String url=myClass.getBaseUrl(context)+"/app-api/put-info.php?";
			XMLfunctions xmLfunctions=new XMLfunctions(context);
			 for(int j=0;j<subAssets_data.size();j++){
				 ArrayList<NameValuePair> nvps=new ArrayList<NameValuePair>();
		          nvps.add(new BasicNameValuePair("uid", myClass.getUserId(context)));
		          nvps.add(new BasicNameValuePair("jid", subAssets_data.get(j).get(8)));
		          nvps.add(new BasicNameValuePair("UpdateType", "sub_assets"));
		          nvps.add(new BasicNameValuePair("qd", "Update Sub Assets"));
		          // Field names carry the sub-asset id as a suffix. For said "42" the request
		          // holds include_42=Y, location_42, name_42, cond_42 and so on; include is always
		          // "Y".
		          nvps.add(new BasicNameValuePair("include_"+subAssets_data.get(j).get(1), "Y"));
		          nvps.add(new BasicNameValuePair("location_"+subAssets_data.get(j).get(1), subAssets_data.get(j).get(0)));
		          nvps.add(new BasicNameValuePair("name_"+subAssets_data.get(j).get(1), subAssets_data.get(j).get(4)));
		          nvps.add(new BasicNameValuePair("cond_"+subAssets_data.get(j).get(1), subAssets_data.get(j).get(10)));
		          nvps.add(new BasicNameValuePair("risk_"+subAssets_data.get(j).get(1), subAssets_data.get(j).get(11)));
		          nvps.add(new BasicNameValuePair("type_"+subAssets_data.get(j).get(1), subAssets_data.get(j).get(5)));
		          nvps.add(new BasicNameValuePair("description_"+subAssets_data.get(j).get(1), subAssets_data.get(j).get(6)));
		          nvps.add(new BasicNameValuePair("model_"+subAssets_data.get(j).get(1), subAssets_data.get(j).get(2)));
		          nvps.add(new BasicNameValuePair("serialno_"+subAssets_data.get(j).get(1), subAssets_data.get(j).get(3)));
		          nvps.add(new BasicNameValuePair("notes_"+subAssets_data.get(j).get(1), subAssets_data.get(j).get(7)));
		          nvps.add(new BasicNameValuePair("barcode_"+subAssets_data.get(j).get(1), subAssets_data.get(j).get(12)));
		          nvps.add(new BasicNameValuePair("app_version", ""+app_version));
				 nvps.add(new BasicNameValuePair("app_device", "Android"));
				 nvps.add(new BasicNameValuePair("lat", ""+MyClass.lat));
				 nvps.add(new BasicNameValuePair("lon", ""+MyClass.lon));
				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
				String xml=xmLfunctions.getXML(nvps, url);
		          if (xml!=null) {
					Document doc=xmLfunctions.XMLfromString(xml);
					if (doc!=null) {
						int len=doc.getElementsByTagName("Response").getLength();
						NodeList nodes=doc.getElementsByTagName("Responses");

						for (int i = 0; i < len; i++) {
							Element e = (Element) nodes.item(i);
							final String res = xmLfunctions.getValue(e, "Response");
							if (res.contains("Success")) {
								db = OpenHelper.getDataHelper(context);
								ContentValues values = new ContentValues();
								values.put("IsSynced", "1");
								try {
									// Success flags the sub-asset by said and only the history row
									// that was sent, by hiid. Another unsynced history row of the
									// same sub-asset is not selected again once Assets_sub is
									// flagged.
									db.update("Assets_sub", values, "said=?",
											new String[]{subAssets_data.get(j).get(1)});
									db.update("Assets_sub_history", values, "hiid=?",
											new String[]{subAssets_data.get(j).get(9)});
								} catch (Exception e1) {
									e1.printStackTrace();
								}

								break;
							}
							if (res.contains("Error")) {
								Log.e("Error", ">" + res);
								// The error log uses the plain keys name, cond and risk, which
								// match ErrorLog columns, rather than the suffixed request keys.
								HashMap<String, String> errorLog = new HashMap<String, String>();

								errorLog.put("jid", subAssets_data.get(j).get(8));
								errorLog.put("error", res);
								errorLog.put("description", subAssets_data.get(j).get(6));
								errorLog.put("uid", myClass.getUserId(context));
								errorLog.put("qd", "Update Sub Assets");
								errorLog.put("UpdateType", "sub_assets");
								errorLog.put("location", subAssets_data.get(j).get(0));
								errorLog.put("name", subAssets_data.get(j).get(4));
								errorLog.put("cond", subAssets_data.get(j).get(10));
								errorLog.put("risk", subAssets_data.get(j).get(11));
								addErrorLog(context, errorLog);

							}
						}
					}
					}
				 }
		}
	}
	/**
	 * Posts unsynced patrol schedule points, one request per point, and flags each accepted point
	 * as synced.
	 */
	public void jobPatrolSchedulePointsUpload(Context context)
	{
		ArrayList<ArrayList<String>> patrolPoint_data = new ArrayList<ArrayList<String>>();
		MyClass myClass = new MyClass();
		SQLiteDatabase db = null;
		new OpenHelper();
		db = OpenHelper.getDataHelper(context);
		// The barcode column holds the point's barcode only when require_type is 'B' and
		// require_unable is 'N'. It is 'NO_DATA' for non-barcode points or when unable is 'Y', and
		// NULL (so "" after checkNull) for a 'B' point with any other unable value. Rows come in
		// schedule order and then point sort order. Positions: 0 schedule_id, 1 jid, 2 order, 3
		// date_complete, 4 unable, 5 point_id, 6 barcode.
		String query = "select Job_patrol_schedules.schedule_id,Job_patrol_schedules.jid,Job_patrol_schedule_points.sort As 'order',Job_patrol_schedule_points.date_complete,Job_patrol_schedule_points.require_unable As 'unable',Job_patrol_schedule_points.point_id,  CASE WHEN ( Job_patrol_schedule_points.require_type = 'B' ) THEN CASE WHEN ( Job_patrol_schedule_points.require_unable ='N' ) THEN Job_patrol_schedule_points.barcode WHEN ( Job_patrol_schedule_points.require_unable ='Y' ) THEN 'NO_DATA' END ELSE 'NO_DATA'\tEND As barcode from Job_patrol_schedules join Job_patrol_schedule_points on Job_patrol_schedules.schedule_id = Job_patrol_schedule_points.schedule_id where Job_patrol_schedule_points.Issynced=0 order by Job_patrol_schedule_points.schedule_id, Job_patrol_schedule_points.sort";
		Cursor cursor = db
				.rawQuery(query,null);
		try
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					ArrayList<String> data = new ArrayList<String>();
					data.add(myClass.checkNull(cursor.getString(0)));
					data.add(myClass.checkNull(cursor.getString(1)));
					data.add(myClass.checkNull(cursor.getString(2)));
					data.add(myClass.checkNull(cursor.getString(3)));
					data.add(myClass.checkNull(cursor.getString(4)));
					data.add(myClass.checkNull(cursor.getString(5)));
					data.add(myClass.checkNull(cursor.getString(6)));
					patrolPoint_data.add(data);
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		if (patrolPoint_data.size() > 0)
		{
			
			String url = myClass.getBaseUrl(context) + "/app-api/put-info.php?";
			XMLfunctions xMLfunctions = new XMLfunctions(context);
			for (int j = 0; j < patrolPoint_data.size(); j++)
			{
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("uid", myClass.getUserId(context)));
				nvps.add(new BasicNameValuePair("jid", patrolPoint_data.get(j).get(1)));
				nvps.add(new BasicNameValuePair("UpdateType", "patrol_point"));
				nvps.add(new BasicNameValuePair("qd", "Update"));
				nvps.add(new BasicNameValuePair("tstamp",
						myClass.tsForUpload(patrolPoint_data.get(j).get(3))));
				nvps.add(new BasicNameValuePair("point_id", patrolPoint_data.get(j).get(5)));
				nvps.add(new BasicNameValuePair("order", patrolPoint_data.get(j).get(2)));
				nvps.add(new BasicNameValuePair("schedule_id", patrolPoint_data.get(j).get(0)));
				nvps.add(new BasicNameValuePair("app_version", "" + app_version));
				nvps.add(new BasicNameValuePair("app_device", "Android"));
				nvps.add(new BasicNameValuePair("lat", "" + MyClass.lat));
				nvps.add(new BasicNameValuePair("lon", "" + MyClass.lon));
				// Only one of these keys is sent. Unable "Y" gives unable=Y; otherwise a real
				// barcode is sent; otherwise unable=N. For example, a 'B' point with unable 'N'
				// and barcode "X1" sends barcode=X1, while a photo point sends unable=N.
				if (patrolPoint_data.get(j).get(4).equalsIgnoreCase("Y"))
					nvps.add(new BasicNameValuePair("unable", "Y"));
				else if (!patrolPoint_data.get(j).get(6).trim().equalsIgnoreCase("") && !patrolPoint_data.get(j).get(6).trim().equalsIgnoreCase("NO_DATA"))
					nvps.add(new BasicNameValuePair("barcode", patrolPoint_data.get(j).get(6)));
				else
					nvps.add(new BasicNameValuePair("unable", "N"));
				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
				String xml = xMLfunctions.getXML(nvps, url);
				if (xml != null)
				{
					Document doc = xMLfunctions.XMLfromString(xml);
					if (doc != null)
					{
						int len = doc.getElementsByTagName("Response").getLength();
						NodeList nodes = doc.getElementsByTagName("Responses");

						for (int i = 0; i < len; i++) {
							Element e = (Element) nodes.item(i);
							final String res = xMLfunctions.getValue(e, "Response");
							if (res.contains("Success")) {
								// The db obtained at the top is reused, and a point is matched by
								// point_id and schedule_id together.
								try {
									ContentValues values = new ContentValues();
									values.put("IsSynced", "1");
									db.update("Job_patrol_schedule_points",
											values,
											"point_id=? AND schedule_id=?",
											new String[]{patrolPoint_data.get(j).get(5),
													patrolPoint_data.get(j).get(0)});
								} catch (Exception e1) {
									e1.printStackTrace();
								}

								break;
							}
							if (res.contains("Error")) {
								Log.e("Error", ">" + res);
								HashMap<String, String> errorLog = new HashMap<String, String>();
								errorLog.put("jid", patrolPoint_data.get(j).get(1));
								errorLog.put("error", res);

								errorLog.put("uid", myClass.getUserId(context));
								errorLog.put("qd", "Update");
								errorLog.put("UpdateType", "patrol_point");
								errorLog.put("tstamp", myClass.tsForUpload(patrolPoint_data.get(j).get(3)));
								errorLog.put("point_id", patrolPoint_data.get(j).get(5));
								// The key "order_" matches the ErrorLog column name used in
								// addErrorLog.
								errorLog.put("order_", patrolPoint_data.get(j).get(2));
								errorLog.put("schedule_id", patrolPoint_data.get(j).get(0));
								addErrorLog(context, errorLog);

							}
						}
					}
				}
			}

		}
		
	}
	
	
	
	/**
	 * Uploads pending files from Uploaded_files, reading each file's bytes through the matching
	 * Images row and posting them Base64-encoded. extraQry is appended straight after the WHERE
	 * clause, so it must be empty or start with a space and a connector such as " and ...". When
	 * done, it may send completed jobs too.
	 */
	public void imagesUpload(Context context, String extraQry) {
        ArrayList<ArrayList<String>> images_data = new ArrayList<ArrayList<String>>();
        MyClass myClass = new MyClass();
        SQLiteDatabase db = null;
        new OpenHelper();
        db = OpenHelper.getDataHelper(context);
        // Rows still tied to a temporary NEW_JOB id are left until newJobsTableUpload has replaced
        // the id. Positions: 0 uid, 1 as_id, 2 title, 3 created, 4 schedule_id, 5 point_id, 6
        // point_order, 7 require_type, 8 dir, 9 type.
        Cursor cursor = db
                .rawQuery(
                        "SELECT uid,as_id as jid,title,created,schedule_id,point_id,point_order,require_type,dir,type FROM Uploaded_files where IsSynced=0 and jid not like '%NEW_JOB%'"+extraQry,
                        null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    ArrayList<String> data = new ArrayList<String>();
                    data.add(myClass.checkNull(cursor.getString(0)));
                    data.add(myClass.checkNull(cursor.getString(1)));
                    data.add(myClass.checkNull(cursor.getString(2)));
                    data.add(myClass.checkNull(cursor.getString(3)));
                    data.add(myClass.checkNull(cursor.getString(4)));
                    data.add(myClass.checkNull(cursor.getString(5)));
                    data.add(myClass.checkNull(cursor.getString(6)));
                    data.add(myClass.checkNull(cursor.getString(7)));
                    data.add(myClass.checkNull(cursor.getString(8)));
                    data.add(myClass.checkNull(cursor.getString(9)));
                    images_data.add(data);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (images_data.size() > 0) {
            try {
                String url = myClass.getBaseUrl(context) + "/app-api/put-info.php?";
                XMLfunctions xMLfunctions = new XMLfunctions(context);
                for (int j = 0; j < images_data.size(); j++) {
                    ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    nvps.add(new BasicNameValuePair("uid", images_data.get(j).get(0)));
                    // For dir "quotes" the id is posted as qid; for every other dir it is posted
                    // as jid.
                    if (images_data.get(j).get(8).trim().equals("quotes")) {
                        nvps.add(new BasicNameValuePair("qid", images_data.get(j).get(1)));
                    } else {
                        nvps.add(new BasicNameValuePair("jid", images_data.get(j).get(1)));
                    }

                    // Together dir and require_type give four upload types: quote_image,
                    // quote_document, image and document. require_type "Attachment" (case ignored)
                    // means a document.
                    if (images_data.get(j).get(8).trim().equals("quotes")) {
                        if (!images_data.get(j).get(7).equalsIgnoreCase("Attachment"))
                            nvps.add(new BasicNameValuePair("UpdateType", "quote_image"));
                        else
                            nvps.add(new BasicNameValuePair("UpdateType", "quote_document"));
                    } else {
                        if (!images_data.get(j).get(7).equalsIgnoreCase("Attachment"))
                            nvps.add(new BasicNameValuePair("UpdateType", "image"));
                        else
                            nvps.add(new BasicNameValuePair("UpdateType", "document"));
                    }

                    // Files filed under "assets" also get as_type=A.
                    if (images_data.get(j).get(8).trim().equals("assets"))
                        nvps.add(new BasicNameValuePair("as_type", "A"));

                    // A type of "S" adds signature=Y.
                    if (images_data.get(j).get(9).trim().equals("S"))
                        nvps.add(new BasicNameValuePair("signature", "Y"));
                    nvps.add(new BasicNameValuePair("Title", images_data.get(j).get(2)));
                    nvps.add(new BasicNameValuePair("tstamp", myClass
                            .tsForUpload(images_data.get(j).get(3))));
                    nvps.add(new BasicNameValuePair("schedule_id", images_data.get(j).get(4)));
                    nvps.add(new BasicNameValuePair("point_id", images_data.get(j).get(5)));
                    nvps.add(new BasicNameValuePair("order", images_data.get(j).get(6)));

                    nvps.add(new BasicNameValuePair("app_version", "" + app_version));
                    nvps.add(new BasicNameValuePair("app_device", "Android"));
                    nvps.add(new BasicNameValuePair("lat", "" + MyClass.lat));
                    nvps.add(new BasicNameValuePair("lon", "" + MyClass.lon));
                    String img_src = "";
                    // Base64 content of the image or attachment; empty when the file could not be read
                    String data;
                    Log.e("Query", "Select * from Images where title='"
                            + images_data.get(j).get(2) + "'");
                    // Title is the shared key between Images and Uploaded_files; only the first
                    // matching Images row is used.
                    cursor = db.rawQuery("Select * from Images where title = ?",
                            new String[]{images_data.get(j).get(2)});
                    Log.e("url", ">" + url);
                    Log.e("nvps", ">" + nvps);
                    // Images take their path from the img_src column, while attachments below read
                    // column 1 by position. Either way the cursor is closed in the finally.
                    if (!images_data.get(j).get(7).equalsIgnoreCase("Attachment")) {
                        try {
                            String imgPath = null;
                            try {
                                if (cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    imgPath = cursor.getString(cursor.getColumnIndex("img_src"));
                                }
                                // If there is no Images row or the file cannot be opened, the
                                // stream stays null. The read then throws, the catch below prints
                                // it, and the content stays "", which removes the rows further
                                // down.
                                FileInputStream mFileInputStream = null;
                                try {
                                    mFileInputStream = new FileInputStream(imgPath);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                byte[] b = new byte[1024];
                                try {
                                    int bytesRead;
                                    // The file is copied 1024 bytes at a time into memory before
                                    // encoding, so the whole file is held twice (as bytes and as
                                    // Base64).
                                    while ((bytesRead = mFileInputStream.read(b)) != -1) {
                                        bos.write(b, 0, bytesRead);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    if (mFileInputStream != null) {
                                        try {
                                            mFileInputStream.close();
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                                byte[] bytes = bos.toByteArray();
                                img_src = Base64.encodeBytes(bytes);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            data = img_src;
                            nvps.add(new BasicNameValuePair("ImageString",
                                    img_src));

                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }
                    } else {
                        try {
                            String file_src = "";
                            String strPath = null;
                            try {
                                if (cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    // For attachments the path is the second column of Images,
                                    // taken by position.
                                    strPath = cursor.getString(1);
                                }
                                FileInputStream mFileInputStream = null;
                                try {
                                    mFileInputStream = new FileInputStream(strPath);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                byte[] b = new byte[1024];
                                try {
                                    int bytesRead;
                                    while ((bytesRead = mFileInputStream.read(b)) != -1) {
                                        bos.write(b, 0, bytesRead);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    if (mFileInputStream != null) {
                                        try {
                                            mFileInputStream.close();
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                                byte[] bytes = bos.toByteArray();

                                file_src = Base64.encodeBytes(bytes);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            data = file_src;
                            nvps.add(new BasicNameValuePair("FileString",
                                    file_src));

                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }
                    }


                    try {
                        // Empty content, whether from a missing, unreadable or zero-length file,
                        // deletes both the Images and the Uploaded_files rows, and continue moves
                        // to the next file without posting.
                        if (data.trim().equals("")) {
                            db.delete("Images", "title=?",
                                    new String[]{images_data.get(j).get(2)});
                            db.delete("Uploaded_files", "title=?",
                                    new String[]{images_data.get(j).get(2)});
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
                    String xml = xMLfunctions.getXML(nvps, url);
                    Log.v("result Images", ">" + xml);
                    if (xml != null) {
                        Document doc = xMLfunctions.XMLfromString(xml);
                        if (doc != null) {
                            int len = doc.getElementsByTagName("Response").getLength();
                            NodeList nodes = doc.getElementsByTagName("Responses");

                            for (int i = 0; i < len; i++) {
                                try {
                                    Element e = (Element) nodes.item(i);
                                    final String res = xMLfunctions.getValue(e, "Response");
                                    if (res.contains("Success")) {
                                        // The file id is the reply with "Success:" removed and
                                        // trimmed. For example, "Success: 881" gives "881".
                                        String newId = res.replace("Success:", "").trim();
                                        db = OpenHelper.getDataHelper(context);
                                        ContentValues values = new ContentValues();
                                        values.put("IsSynced", "1");
                                        values.put("fid", newId);
                                        try {
                                            // Success removes the Images row and flags the
                                            // Uploaded_files row as synced with the server fid.
                                            // For quote files, that Uploaded_files row is then
                                            // deleted by the same fid.
                                            db.delete("Images", "title=?", new String[]{images_data.get(j).get(2)});
                                            db.update("Uploaded_files", values, "title=?", new String[]{images_data.get(j).get(2)});
                                            if (images_data.get(j).get(8).trim().equals("quotes"))
                                                db.delete("Uploaded_files", "fid=?", new String[]{newId});
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }

                                        break;
                                    }
                                    if (res.contains("Error")) {
                                        Log.e("Error", ">" + res);
                                        HashMap<String, String> errorLog = new HashMap<String, String>();
                                        errorLog.put("jid", images_data.get(j).get(1));
                                        errorLog.put("error", res);
                                        errorLog.put("uid", images_data.get(j).get(0));
                                        // The logged UpdateType is image or document even for
                                        // quote files, whose request used the quote_ types.
                                        if (!images_data.get(j).get(7).equalsIgnoreCase("Attachment"))
                                            errorLog.put("UpdateType", "image");
                                        else
                                            errorLog.put("UpdateType", "document");
                                        errorLog.put("Title", images_data.get(j).get(2));
                                        errorLog.put("tstamp", myClass.tsForUpload(images_data.get(j).get(3)));
                                        errorLog.put("point_id", images_data.get(j).get(5));

                                        errorLog.put("order_", images_data.get(j).get(6));
                                        errorLog.put("schedule_id", images_data.get(j).get(4));
                                        addErrorLog(context, errorLog);
                                    }
                                    // This check is independent of the Error check, so an "Invalid
                                    // filetype" reply is logged above and then has both of its
                                    // rows deleted, leaving nothing to retry.
                                    if (res.contains("Invalid filetype")) {
                                        db.delete("Images", "title=?",
                                                new String[]{images_data.get(j).get(2)});
                                        db.delete("Uploaded_files", "title=?",
                                                new String[]{images_data.get(j).get(2)});
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Completed jobs are sent from here unless startJobsUpload on this instance already sent
        // them. completeJob_data must already have been filled by initData.
        if (!isCompleteJobUpload) {
            Log.e("After Image", ">> " + isCompleteJobUpload);
            completeJobsUpload(context);
        }
    }

	
	/**
	 * Posts unsynced job materials as "Add Materials" requests, skipping jobs that still have a
	 * temporary NEW_JOB id, and stores the server's item id on success.
	 */
	public void addMaterialsUpload(Context context)
	{
		ArrayList<ArrayList<String>> addMaterials_data = new ArrayList<ArrayList<String>>();
		MyClass myClass = new MyClass();
		SQLiteDatabase db = null;
		new OpenHelper();
		db = OpenHelper.getDataHelper(context);
		Cursor cursor = db
				.rawQuery(
						"select uid,jid,description,sid,charge_type,cr_date,rate,charge,supplier from Job_materials where IsSynced=0 and jid not like '%NEW_JOB%'",
						null);
		try
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					ArrayList<String> data = new ArrayList<String>();
					// Positions: 0 uid, 1 jid, 2 description, 3 sid, 4 charge_type, 5 cr_date, 6
					// rate, 7 charge, 8 supplier.
					data.add(myClass.checkNull(cursor.getString(0)));
					data.add(myClass.checkNull(cursor.getString(1)));
					data.add(myClass.checkNull(cursor.getString(2)));
					data.add(myClass.checkNull(cursor.getString(3)));
					data.add(myClass.checkNull(cursor.getString(4)));
					data.add(myClass.checkNull(cursor.getString(5)));
					data.add(myClass.checkNull(cursor.getString(6)));
					data.add(myClass.checkNull(cursor.getString(7)));
					data.add(myClass.checkNull(cursor.getString(8)));
					addMaterials_data.add(data);
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		if (addMaterials_data.size() > 0)
		{
			String url = myClass.getBaseUrl(context) + "/app-api/put-info.php?";
			XMLfunctions XMLfunctions = new XMLfunctions(context);
			for (int j = 0; j < addMaterials_data.size(); j++)
			{
				
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("uid", addMaterials_data.get(j).get(0)));
				nvps.add(new BasicNameValuePair("jid", addMaterials_data.get(j).get(1)));
				nvps.add(new BasicNameValuePair("UpdateType", "materials"));
				nvps.add(new BasicNameValuePair("qd", "Add Materials"));
				nvps.add(new BasicNameValuePair("description", addMaterials_data.get(j)
						.get(2)));
				nvps.add(new BasicNameValuePair("sid", addMaterials_data.get(j).get(3)));
				nvps.add(new BasicNameValuePair("charge_type", addMaterials_data.get(j).get(4)));
				nvps.add(new BasicNameValuePair("tstamp",
						myClass.tsForUpload(addMaterials_data.get(j).get(5))));
				// The local rate column is posted as quantity, and charge is posted as quoted.
				nvps.add(new BasicNameValuePair("quantity", addMaterials_data.get(j)
						.get(6)));
				nvps.add(new BasicNameValuePair("quoted", addMaterials_data.get(j).get(7)));
				nvps.add(new BasicNameValuePair("supplier", addMaterials_data.get(j).get(8)));

				nvps.add(new BasicNameValuePair("app_version", "" + app_version));
				nvps.add(new BasicNameValuePair("app_device", "Android"));
				nvps.add(new BasicNameValuePair("lat", "" + MyClass.lat));
				nvps.add(new BasicNameValuePair("lon", "" + MyClass.lon));

				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
				String xml = XMLfunctions.getXML(nvps, url);
				if (xml != null) {
					Document doc = XMLfunctions.XMLfromString(xml);
					if (doc != null) {
						int len = doc.getElementsByTagName("Response").getLength();
						NodeList nodes = doc.getElementsByTagName("Responses");

						for (int i = 0; i < len; i++) {
							Element e = (Element) nodes.item(i);
							final String res = XMLfunctions.getValue(e, "Response");
							if (res.contains("Success")) {
								// The item id is the reply with the inserted-message prefix
								// removed and trimmed. For example, "Success: Job Materials
								// Inserted: 77" gives "77".
								String iid = res.replace("Success: Job Materials Inserted:", "").trim();
								db = OpenHelper.getDataHelper(context);
								ContentValues values = new ContentValues();
								values.put("IsSynced", "1");
								values.put("iid", iid);
								try {
									// A material row is identified by jid plus its raw cr_date,
									// since the table has no local key in this select.
									db.update("Job_materials", values, "jid=? and cr_date=?", new String[]{addMaterials_data.get(j).get(1), addMaterials_data.get(j).get(5)});
								} catch (Exception e1) {
									e1.printStackTrace();
								}

								break;
							}
							if (res.contains("Error")) {
								Log.e("Error", ">" + res);

								HashMap<String, String> errorLog = new HashMap<String, String>();
								errorLog
										.put("jid", addMaterials_data.get(j).get(1));
								errorLog.put("error", res);
								errorLog.put("description", addMaterials_data.get(j).get(2));
								errorLog.put("uid", addMaterials_data.get(j).get(0));
								errorLog.put("qd", "Add Materials");
								errorLog.put("sid", addMaterials_data.get(j).get(3));
								errorLog.put("UpdateType", "materials");
								errorLog.put("tstamp", myClass.tsForUpload(addMaterials_data.get(j).get(5)));
								addErrorLog(context, errorLog);
							}
							// A duplicate reply is logged by the check above and then the local
							// row is deleted, so a duplicate is never posted again.
							if (res.contains("Error: This materials entry is a duplicate")) {
								db.delete("Job_materials", "jid=? and cr_date=?",
										new String[]{addMaterials_data.get(j).get(1), addMaterials_data.get(j).get(5)});
							}
						}
					}
				}
			}
		}
	}
	
	
	
	
	
	/**
	 * Posts misc_scan rows and returns a status string for the caller. Rows go newest first,
	 * capped by strLimit, which SQLiteDatabase.query uses as the LIMIT (null means no limit).
	 */
	public String miscScanUpload(Context context, String strLimit)
	{
		// The result stays "Fail to connect" when there are no rows, every reply is null or
		// unparseable, or no reply holds Success or Error.
		String strResult="Fail to connect";
		ArrayList<ArrayList<String>> miscScanData = new ArrayList<ArrayList<String>>();
		MyClass myClass = new MyClass();
		SQLiteDatabase db = null;
		db = OpenHelper.getDataHelper(context);
		Cursor cursor = db.query("misc_scan", null, null,null, null, null,"tstamp desc",strLimit);
		try
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					ArrayList<String> data = new ArrayList<String>();
					// Columns are read by position: 0 barcode, 1 tstamp, 2 imei, 3 type.
					data.add(myClass.checkNull(cursor.getString(0)));
					data.add(myClass.checkNull(cursor.getString(1)));
					data.add(myClass.checkNull(cursor.getString(2)));
					data.add(myClass.checkNull(cursor.getString(3)));
					miscScanData.add(data);
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		if (miscScanData.size() > 0)
		{
			String url = myClass.getBaseUrl(context) + "/app-api/put-info.php?";
			for (int j = 0; j < miscScanData.size(); j++)
			{
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("uid", myClass.getUserId(context)));
				nvps.add(new BasicNameValuePair("UpdateType", "misc_scan"));
				nvps.add(new BasicNameValuePair("barcode", miscScanData.get(j).get(0)));

				nvps.add(new BasicNameValuePair("tstamp", myClass.tsForUpload(miscScanData.get(j).get(1))));
				nvps.add(new BasicNameValuePair("imei", miscScanData.get(j).get(2)));

				nvps.add(new BasicNameValuePair("type", miscScanData.get(j).get(3)));

				nvps.add(new BasicNameValuePair("app_version", "" + app_version));
				nvps.add(new BasicNameValuePair("app_device", "Android"));
				nvps.add(new BasicNameValuePair("lat", "" + MyClass.lat));
				nvps.add(new BasicNameValuePair("lon", "" + MyClass.lon));
				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
				String xml = XMLfunctions.getXML(nvps, url);
				if (xml != null) {
					Document doc = XMLfunctions.XMLfromString(xml);
					if (doc != null) {
						int len = doc.getElementsByTagName("Response").getLength();
						NodeList nodes = doc.getElementsByTagName("Responses");
						for (int i = 0; i < len; i++) {
							Element e = (Element) nodes.item(i);
							final String res = XMLfunctions.getValue(e, "Response");
							if (res.contains("Success")) {
								db = OpenHelper.getDataHelper(context);
								try {
									// The row is removed by its raw tstamp, so scans sharing a
									// timestamp go together; the result becomes "Success" only if
									// the delete did not throw.
									db.delete("misc_scan", "tstamp=?", new String[]{miscScanData.get(j).get(1)});
									strResult = "Success";
								} catch (Exception e1) {
									e1.printStackTrace();
								}

								break;
							}
							if (res.contains("Error")) {
								Log.e("Error", ">" + res);
								HashMap<String, String> errorLog = new HashMap<String, String>();
								// A fixed label fills the jid column, since scans are not tied to
								// a job.
								errorLog.put("jid", "NFC");
								errorLog.put("error", res);
								errorLog.put("barcode", miscScanData.get(j).get(0));
								errorLog.put("UpdateType", "misc_scan");
								errorLog.put("tstamp", myClass.tsForUpload(miscScanData.get(j).get(1)));
								addErrorLog(context, errorLog);
								// The returned message is the reply with "Error:" removed but not
								// trimmed. For example, "Error: Unknown tag" becomes " Unknown
								// tag".
								strResult = res.replace("Error:", "");
							}
						}
					}
				}
			}
		}
		// With several rows the last outcome wins. A success followed by an error returns the
		// error text, and an error followed by a success returns "Success".
		return strResult;
	}
	
	/**
	 * Rebuilds the start, update and complete job lists from three queries. All lists are assigned
	 * empty before any query, so an exception (only printed) leaves each list either complete or
	 * partly filled, but never null.
	 */
	void initData(Context context)
	{
		try
		{
			startJob_data = new ArrayList<ArrayList<String>>();
			updateJob_data=new ArrayList<ArrayList<String>>();
			completeJob_data = new ArrayList<ArrayList<String>>();
			listMeterReadingData=new ArrayList<HashMap<String, String>>();
			MyClass myClass = new MyClass();
	
			SQLiteDatabase db = OpenHelper.getDataHelper(context);
			// Started jobs are unsynced jobs of type Patrol, PM or Non-PM with IsJobStarted 'N'
			// and no temporary id. The three UNION branches differ only in the description label
			// and the job_type filter; UNION also drops identical rows. Positions: 0 jid, 1 label,
			// 2-4 literal '0' for miles, travel and hours, 5 escalation, 6 eng_complete, 7 aid, 8
			// cond, 9 risk, 10 eng_on_site, 11 eng_on_site again as tstamp, 12 job_type.
			Cursor cursor = db
					.rawQuery(
							"select jobs.jid,'Patrol Started' as description, '0' as miles,'0' as travel,'0' as hours, jobs.escalation as escalation,jobs.eng_complete,jobs.aid,assets.cond,assets.risk,Jobs.eng_on_site,Jobs.eng_on_site as tstamp,job_type from jobs Left Join Assets " +
									"On Assets.aid = Jobs.aid where job_type= 'Patrol' and jobs.IsSynced = 0 and IsJobStarted ='N' and jobs.jid not like '%NEW_JOB_%' UNION select jobs.jid,'Planned Job Started' as description, '0' as miles,'0' as travel,'0' as hours, jobs.escalation as escalation,jobs.eng_complete,jobs.aid,assets.cond,assets.risk,Jobs.eng_on_site,Jobs.eng_on_site as tstamp,job_type from jobs Left Join Assets " +
									"On Assets.aid = Jobs.aid where job_type= 'PM' and jobs.IsSynced = 0 and IsJobStarted ='N' and jobs.jid not like '%NEW_JOB_%' UNION select jobs.jid,'Reactive Job Started' as description, '0' as miles,'0' as travel,'0' as hours, jobs.escalation as escalation,jobs.eng_complete,jobs.aid,assets.cond,assets.risk,Jobs.eng_on_site,Jobs.eng_on_site as tstamp,job_type from jobs Left Join Assets " +
									"On Assets.aid = Jobs.aid where job_type= 'Non-PM' and jobs.IsSynced = 0 and IsJobStarted ='N' and jobs.jid not like '%NEW_JOB_%'",
							null);
			try
			{
				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					do
					{
						ArrayList<String> data = new ArrayList<String>();
						data.add(myClass.checkNull(cursor.getString(0)));
						data.add(myClass.checkNull(cursor.getString(1)));
						data.add(myClass.checkNull(cursor.getString(2)));
						data.add(myClass.checkNull(cursor.getString(3)));
						data.add(myClass.checkNull(cursor.getString(4)));
						data.add(myClass.checkNull(cursor.getString(5)));
						data.add(myClass.checkNull(cursor.getString(6)));
						data.add(myClass.checkNull(cursor.getString(7)));
						data.add(myClass.checkNull(cursor.getString(8)));
						data.add(myClass.checkNull(cursor.getString(9)));
						data.add(myClass.checkNull(cursor.getString(10)));
						data.add(myClass.checkNull(cursor.getString(11)));
						data.add(myClass.checkNull(cursor.getString(12)));
						startJob_data.add(data);
					}
					while (cursor.moveToNext());
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
	
			// Job updates are unsynced job lines of unsynced jobs that have an on-site time but no
			// completion time. A job with several such lines yields one row per line. Positions
			// 0-9 match the start list, then 10 eng_on_site and 11 the line's tstamp.
			cursor = db
					.rawQuery(
							"Select jobs.jid,job_lines.description,job_lines.miles,job_lines.travel,job_lines.hours,jobs.escalation As 'escalation',jobs.eng_complete,jobs.aid,assets.cond,assets.risk,jobs.eng_on_site, job_lines.tstamp  from jobs Left Join Job_lines On Job_lines.jid = Jobs.jid Left Join Assets On Assets.aid = Jobs.aid Where jobs.isSynced=0 and Job_lines.IsSynced = 0 and eng_on_site !='' and eng_complete='' and jobs.jid not like '%NEW_JOB%'",
							null);
			try
			{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					ArrayList<String> data = new ArrayList<String>();
					data.add(myClass.checkNull(cursor.getString(0)));
					data.add(myClass.checkNull(cursor.getString(1)));
					data.add(myClass.checkNull(cursor.getString(2)));
					data.add(myClass.checkNull(cursor.getString(3)));
					data.add(myClass.checkNull(cursor.getString(4)));
					data.add(myClass.checkNull(cursor.getString(5)));
					data.add(myClass.checkNull(cursor.getString(6)));
					data.add(myClass.checkNull(cursor.getString(7)));
					data.add(myClass.checkNull(cursor.getString(8)));
					data.add(myClass.checkNull(cursor.getString(9)));
					data.add(myClass.checkNull(cursor.getString(10)));
					data.add(myClass.checkNull(cursor.getString(11)));
					updateJob_data.add(data);
				}
				while (cursor.moveToNext());
			}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
	
	
	
			db = OpenHelper.getDataHelper(context);
			// Completed jobs are unsynced jobs with an eng_complete value and at least one
			// unsynced job line, one row per such line. Positions 0-9 match the other lists, and
			// 10 is job_type.
			String query = "Select jobs.jid,job_lines.description,job_lines.miles,job_lines.travel,job_lines.hours,jobs.escalation As 'escalation',jobs.eng_complete,jobs.aid,assets.cond,assets.risk,jobs.job_type from jobs Left Join Job_lines On Job_lines.jid = Jobs.jid Left Join Assets On Assets.aid = Jobs.aid Where jobs.isSynced=0 and eng_complete!='' and job_lines.IsSynced=0 and jobs.jid not like '%NEW_JOB%'";
			cursor = db.rawQuery(query,
					null);
			try
			{
	
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					ArrayList<String> data = new ArrayList<String>();
					data.add(myClass.checkNull(cursor.getString(0)));
					data.add(myClass.checkNull(cursor.getString(1)));
					data.add(myClass.checkNull(cursor.getString(2)));
					data.add(myClass.checkNull(cursor.getString(3)));
					data.add(myClass.checkNull(cursor.getString(4)));
					data.add(myClass.checkNull(cursor.getString(5)));
					data.add(myClass.checkNull(cursor.getString(6)));
					data.add(myClass.checkNull(cursor.getString(7)));
					data.add(myClass.checkNull(cursor.getString(8)));
					data.add(myClass.checkNull(cursor.getString(9)));
					data.add(myClass.checkNull(cursor.getString(10)));
					completeJob_data.add(data);
				}
				while (cursor.moveToNext());
			}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Writes one ErrorLog row from the given map, adding the app version, device, location and
	 * current time. Any key the caller left out is stored as NULL.
	 */
	public void addErrorLog(Context context,HashMap<String, String>errorLog) {
		new MyClass();
		// These five values overwrite whatever the caller put under the same keys, so every log
		// row records this instance's version and the location at logging time.
		errorLog.put("app_version", ""+app_version);
		errorLog.put("app_device", "Android");
		errorLog.put("lat", ""+MyClass.lat);
		errorLog.put("lon",""+ MyClass.lon);
		errorLog.put("currentTstamp",""+ MyClass.getCurrentTimeStamp());
		
		 SQLiteDatabase db=OpenHelper.getDataHelper(context);
     	 ContentValues values=new ContentValues();
     	 values.put("jid", errorLog.get("jid"));
     	 // The error key must be present, since toString is called on it. "Error:" is stripped
     	 // without trimming, so "Error: Bad jid" is stored as " Bad jid".
     	 values.put("error", errorLog.get("error").toString().replace("Error:",""));
     	 values.put("description",errorLog.get("description") );
     	 values.put("uid", errorLog.get("uid"));
     	 values.put("qd", errorLog.get("qd"));
     	 values.put("priority", errorLog.get("priority"));
     	 values.put("jgid", errorLog.get("jgid"));
     	 values.put("UpdateType", errorLog.get("UpdateType"));
     	 values.put("sid", errorLog.get("sid"));
     	 values.put("location", errorLog.get("location"));
     	 values.put("tstamp", errorLog.get("tstamp"));
     	 values.put("cid", errorLog.get("cid"));
     	 values.put("barcode", errorLog.get("barcode"));
     	 values.put("app_version", errorLog.get("app_version"));
     	 values.put("app_device", errorLog.get("app_device"));
     	 values.put("lat", errorLog.get("lat"));
     	 values.put("lon", errorLog.get("lon"));
  	 values.put("escalation", errorLog.get("escalation"));
  	 values.put("eng_complete", errorLog.get("eng_complete"));
  	 values.put("condition", errorLog.get("condition"));
  	 values.put("aid", errorLog.get("aid"));
  	 values.put("eng_on_site", errorLog.get("eng_on_site"));
  	 values.put("risk", errorLog.get("risk"));
  	 values.put("miles", errorLog.get("miles"));
  	 values.put("travel", errorLog.get("travel"));
  	 values.put("hours", errorLog.get("hours"));
  	values.put("mrid", errorLog.get("mrid"));
	values.put("mid", errorLog.get("mid"));
	values.put("reading", errorLog.get("reading"));
	values.put("point_id", errorLog.get("point_id"));
	values.put("order_", errorLog.get("order_"));
	values.put("schedule_id", errorLog.get("schedule_id"));
	values.put("unable", errorLog.get("unable"));
	// Keys such as Title, order_, include and cond have matching ErrorLog columns, which is why
	// callers use those exact spellings.
	values.put("Title", errorLog.get("Title"));
	values.put("charge_type", errorLog.get("charge_type"));
	values.put("quantity", errorLog.get("quantity"));
	values.put("quoted", errorLog.get("quoted"));
	values.put("supplier", errorLog.get("supplier"));
	values.put("include", errorLog.get("include"));
	values.put("name", errorLog.get("name"));
	values.put("cond", errorLog.get("cond"));
	values.put("notes", errorLog.get("notes"));
	values.put("currentTstamp", errorLog.get("currentTstamp"));
     	 // The insert result is not checked; a failed insert returns -1 and the error is simply
     	 // not recorded.
     	 db.insert("ErrorLog", null, values);
	}
	
	/**
	 * Posts every Report_Module row as an "opening_times" update, with its image blob
	 * Base64-encoded, and deletes the row on success.
	 */
	public void reportModuleUpload(Context context)
	{
		listReportModuleData = new ArrayList<HashMap<String, String>>();
		MyClass myClass = new MyClass();
		ArrayList<byte[]> imageArr = new ArrayList<byte[]>();

		SQLiteDatabase db = null;
		db = OpenHelper.getDataHelper(context);
		Cursor cursor = db.query("Report_Module", null,null, null, null,null, null);

		try
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					HashMap<String, String> mapData = new HashMap<String, String>();
					mapData.put("mID", myClass.checkNull(cursor.getString(cursor.getColumnIndex("mID"))));
					mapData.put("UpdateType", myClass.checkNull(cursor.getString(cursor.getColumnIndex("UpdateType"))));
					mapData.put("cid", myClass.checkNull(cursor.getString(cursor.getColumnIndex("cid"))));
					mapData.put("tenantid", myClass.checkNull(cursor.getString(cursor.getColumnIndex("tenantid"))));
					mapData.put("type", myClass.checkNull(cursor.getString(cursor.getColumnIndex("type"))));
					// Blobs are kept in imageArr in the same order as listReportModuleData, so
					// index j in the upload loop pairs each map with its own image.
					imageArr.add(cursor.getBlob(cursor.getColumnIndex("ImageString")));
					mapData.put("tstamp", myClass.checkNull(cursor.getString(cursor.getColumnIndex("tstamp"))));

					listReportModuleData.add(mapData);
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		if (listReportModuleData.size() > 0)
		{
			String url = myClass.getBaseUrl(context) + "/app-api/put-info.php?";
			for (int j = 0; j < listReportModuleData.size(); j++)
			{
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("uid", myClass.getUserId(context)));
				// The UpdateType read from the table is not used; every row is posted as
				// "opening_times".
				nvps.add(new BasicNameValuePair("UpdateType", "opening_times"));
				nvps.add(new BasicNameValuePair("cid", listReportModuleData.get(j).get("cid")));
				nvps.add(new BasicNameValuePair("tenantid", listReportModuleData.get(j).get("tenantid")));
				nvps.add(new BasicNameValuePair("tstamp", listReportModuleData.get(j).get("tstamp")));
				nvps.add(new BasicNameValuePair("type", listReportModuleData.get(j).get("type")));
				nvps.add(new BasicNameValuePair("ImageString", Base64.encodeBytes(imageArr.get(j))));
				nvps.add(new BasicNameValuePair("lat", "" + MyClass.lat));
				nvps.add(new BasicNameValuePair("lon", "" + MyClass.lon));
				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
				String xml = XMLfunctions.getXML(nvps, url);
				Log.v("listReportModuleData", "> " + xml);
				if (xml != null) {
					Document doc = XMLfunctions.XMLfromString(xml);
					if (doc != null) {
						NodeList nodes = doc.getElementsByTagName("Response");
						int len = nodes.getLength();
						nodes = doc.getElementsByTagName("Responses");
						for (int i = 0; i < len; i++) {
							// Each Responses entry is handled in its own try, so a malformed entry
							// does not stop the check of later entries.
							try {
								Element e = (Element) nodes.item(i);
								final String res = XMLfunctions.getValue(e, "Response");
								if (res.contains("Success")) {
									db = OpenHelper.getDataHelper(context);
									try {
										// The row is removed by its mID.
										db.delete("Report_Module", "mID=?", new String[]{listReportModuleData.get(j).get("mID")});
									} catch (Exception e1) {
										e1.printStackTrace();
									}

									break;
								}
								if (res.contains("Error")) {
									Log.e("Error", ">" + res);
									HashMap<String, String> errorLog = new HashMap<String, String>();
									errorLog.put("jid", "Report_Module");
									errorLog.put("error", res);
									errorLog.put("uid", myClass.getUserId(context));
									errorLog.put("cid", listReportModuleData.get(j).get("cid"));
									errorLog.put("tstamp", listReportModuleData.get(j).get("tstamp"));
									errorLog.put("UpdateType", "opening_times");
									addErrorLog(context, errorLog);
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Posts unsynced quote call notes as "quote_call_history" updates and deletes each accepted
	 * row by its SQLite rowid.
	 */
	public void updateQuoteCallHistory(final Context context)
	{
		listQuoteCallHistoryData = new ArrayList<HashMap<String, String>>();

		SQLiteDatabase db = null;
		db = OpenHelper.getDataHelper(context);
		// rowid is selected explicitly because the table's own columns do not identify the row for
		// the delete.
		Cursor cursor = db.rawQuery("SELECT rowid, * FROM quote_calls where IsSynced = '0'", null);

		MyClass myClass = new MyClass();
		try
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					HashMap<String, String> mapData = new HashMap<String, String>();
					mapData.put("rowid", myClass.checkNull(cursor.getString(cursor.getColumnIndex("rowid"))));
					mapData.put("qid", myClass.checkNull(cursor.getString(cursor.getColumnIndex("qid"))));
					// The call date is trimmed and reformatted with dateFormateForQuoteCall, and
					// the result is what is posted as tstamp.
					mapData.put("call_date", myClass.checkNull(MyClass.dateFormateForQuoteCall(cursor.getString(cursor.getColumnIndex("call_date")).trim())));
					mapData.put("details", myClass.checkNull(cursor.getString(cursor.getColumnIndex("details"))));

					listQuoteCallHistoryData.add(mapData);
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		if (listQuoteCallHistoryData.size() > 0)
		{
			String url = myClass.getBaseUrl(context) + "/app-api/put-info.php?";
			for (int j = 0; j < listQuoteCallHistoryData.size(); j++)
			{
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("uid", myClass.getUserId(context)));
				nvps.add(new BasicNameValuePair("UpdateType", "quote_call_history"));
				nvps.add(new BasicNameValuePair("lat", "" + MyClass.lat));
				nvps.add(new BasicNameValuePair("lon", "" + MyClass.lon));
				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
				// Quote uploads take imei and version from MyClass rather than from the
				// app_version field.
				nvps.add(new BasicNameValuePair("imei", MyClass.getImei(context)));
				nvps.add(new BasicNameValuePair("app_version", MyClass.getAppVersion(context)));
				nvps.add(new BasicNameValuePair("app_device", "Android"));
				nvps.add(new BasicNameValuePair("tstamp", listQuoteCallHistoryData.get(j).get("call_date")));
				nvps.add(new BasicNameValuePair("qid", listQuoteCallHistoryData.get(j).get("qid")));
				nvps.add(new BasicNameValuePair("description", listQuoteCallHistoryData.get(j).get("details")));
				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
				String xml = XMLfunctions.getXML(nvps, url);
				Log.v("listQuoteCallHistoryData", "> " + xml);
				if (xml != null) {
					Document doc = XMLfunctions.XMLfromString(xml);
					if (doc != null) {
						NodeList nodes = doc.getElementsByTagName("Response");
						int len = nodes.getLength();
						nodes = doc.getElementsByTagName("Responses");
						for (int i = 0; i < len; i++) {
							try {
								Element e = (Element) nodes.item(i);
								final String res = XMLfunctions.getValue(e, "Response");
								if (res.contains("Success")) {
									db = OpenHelper.getDataHelper(context);
									try {
										db.delete("quote_calls", "rowid=?", new String[]{listQuoteCallHistoryData.get(j).get("rowid")});
									} catch (Exception e1) {
										e1.printStackTrace();
									}

									break;
								}
								if (res.contains("Error")) {
									Log.e("Error", ">" + res);
									HashMap<String, String> errorLog = new HashMap<String, String>();
									errorLog.put("jid", "quote_calls");
									errorLog.put("error", res);
									errorLog.put("uid", myClass.getUserId(context));
									errorLog.put("tstamp", listQuoteCallHistoryData.get(j).get("call_date"));
									errorLog.put("UpdateType", "quote_call_history");
									addErrorLog(context, errorLog);
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Posts unsynced quote labour lines as "quote_add_labour" updates, deleting each accepted row
	 * by rowid.
	 */
	public void updateAddQuoteLabour(final Context context)
	{
		listQuoteAddLabourData = new ArrayList<HashMap<String, String>>();

		SQLiteDatabase db = null;
		db = OpenHelper.getDataHelper(context);
		Cursor cursor = db.rawQuery("SELECT rowid, * FROM quote_lines where IsSynced = '0'", null);

		MyClass myClass = new MyClass();
		try
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					HashMap<String, String> mapData = new HashMap<String, String>();
					mapData.put("rowid", myClass.checkNull(cursor.getString(cursor.getColumnIndex("rowid"))));
					mapData.put("cr_date", myClass.checkNull(cursor.getString(cursor.getColumnIndex("cr_date"))));
					mapData.put("qid", myClass.checkNull(cursor.getString(cursor.getColumnIndex("qid"))));
					mapData.put("description", myClass.checkNull(cursor.getString(cursor.getColumnIndex("description"))));
					mapData.put("hour_in", myClass.checkNull(cursor.getString(cursor.getColumnIndex("hour_in"))));
					mapData.put("hour_out", myClass.checkNull(cursor.getString(cursor.getColumnIndex("hour_out"))));
					mapData.put("line_value", myClass.checkNull(cursor.getString(cursor.getColumnIndex("line_value"))));

					listQuoteAddLabourData.add(mapData);
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		if (listQuoteAddLabourData.size() > 0)
		{
			String url = myClass.getBaseUrl(context) + "/app-api/put-info.php?";
			for (int j = 0; j < listQuoteAddLabourData.size(); j++)
			{
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("uid", myClass.getUserId(context)));
				nvps.add(new BasicNameValuePair("UpdateType", "quote_add_labour"));
				nvps.add(new BasicNameValuePair("lat", "" + MyClass.lat));
				nvps.add(new BasicNameValuePair("lon", "" + MyClass.lon));
				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
				nvps.add(new BasicNameValuePair("imei", MyClass.getImei(context)));
				nvps.add(new BasicNameValuePair("app_version", MyClass.getAppVersion(context)));
				nvps.add(new BasicNameValuePair("app_device", "Android"));
				// cr_date is posted as the tstamp, as stored.
				nvps.add(new BasicNameValuePair("tstamp", listQuoteAddLabourData.get(j).get("cr_date")));
				nvps.add(new BasicNameValuePair("qid", listQuoteAddLabourData.get(j).get("qid")));
				nvps.add(new BasicNameValuePair("description", listQuoteAddLabourData.get(j).get("description")));
				// Local column names differ from the request keys: hour_in is sent as in_hours,
				// hour_out as out_hours, and line_value as value.
				nvps.add(new BasicNameValuePair("in_hours", listQuoteAddLabourData.get(j).get("hour_in")));
				nvps.add(new BasicNameValuePair("out_hours", listQuoteAddLabourData.get(j).get("hour_out")));
				nvps.add(new BasicNameValuePair("value", listQuoteAddLabourData.get(j).get("line_value")));
				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
				String xml = XMLfunctions.getXML(nvps, url);
				Log.v("listQuoteAddLabourData", "> " + xml);
				if (xml != null) {
					Document doc = XMLfunctions.XMLfromString(xml);
					if (doc != null) {
						NodeList nodes = doc.getElementsByTagName("Response");
						int len = nodes.getLength();
						nodes = doc.getElementsByTagName("Responses");
						for (int i = 0; i < len; i++) {
							try {
								Element e = (Element) nodes.item(i);
								final String res = XMLfunctions.getValue(e, "Response");
								if (res.contains("Success")) {
									db = OpenHelper.getDataHelper(context);
									try {
										// Only the accepted line is removed; on an error it stays
										// with IsSynced '0' and is posted again.
										db.delete("quote_lines", "rowid=?", new String[]{listQuoteAddLabourData.get(j).get("rowid")});
									} catch (Exception e1) {
										e1.printStackTrace();
									}

									break;
								}
								if (res.contains("Error")) {
									Log.e("Error", ">" + res);
									HashMap<String, String> errorLog = new HashMap<String, String>();
									errorLog.put("jid", "quote_lines");
									errorLog.put("error", res);
									errorLog.put("uid", myClass.getUserId(context));
									errorLog.put("tstamp", listQuoteAddLabourData.get(j).get("cr_date"));
									errorLog.put("UpdateType", "quote_add_labour");
									addErrorLog(context, errorLog);
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				}


				}
		}
	}

	/**
	 * Posts unsynced quote material lines as "quote_add_material" updates, deleting each accepted
	 * row by rowid.
	 */
	public void updateAddQuoteMaterials(final Context context)
	{
		listQuoteAddMaterialsData = new ArrayList<HashMap<String, String>>();

		SQLiteDatabase db = null;
		db = OpenHelper.getDataHelper(context);
		Cursor cursor = db.rawQuery("SELECT rowid, * FROM quote_materials where IsSynced = '0'", null);

		MyClass myClass = new MyClass();
		try
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					HashMap<String, String> mapData = new HashMap<String, String>();
					mapData.put("rowid", myClass.checkNull(cursor.getString(cursor.getColumnIndex("rowid"))));
					mapData.put("cr_date", myClass.checkNull(cursor.getString(cursor.getColumnIndex("cr_date"))));
					mapData.put("qid", myClass.checkNull(cursor.getString(cursor.getColumnIndex("qid"))));
					mapData.put("description", myClass.checkNull(cursor.getString(cursor.getColumnIndex("description"))));
					mapData.put("rate", myClass.checkNull(cursor.getString(cursor.getColumnIndex("rate"))));
					mapData.put("charge", myClass.checkNull(cursor.getString(cursor.getColumnIndex("charge"))));
					mapData.put("charge_type", myClass.checkNull(cursor.getString(cursor.getColumnIndex("charge_type"))));
					mapData.put("supplier", myClass.checkNull(cursor.getString(cursor.getColumnIndex("supplier"))));
					mapData.put("supplier_text", myClass.checkNull(cursor.getString(cursor.getColumnIndex("supplier_text"))));

					listQuoteAddMaterialsData.add(mapData);
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		if (listQuoteAddMaterialsData.size() > 0)
		{
			String url = myClass.getBaseUrl(context) + "/app-api/put-info.php?";
			for (int j = 0; j < listQuoteAddMaterialsData.size(); j++)
			{
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("uid", myClass.getUserId(context)));
				nvps.add(new BasicNameValuePair("UpdateType", "quote_add_material"));
				nvps.add(new BasicNameValuePair("lat", "" + MyClass.lat));
				nvps.add(new BasicNameValuePair("lon", "" + MyClass.lon));
				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
				nvps.add(new BasicNameValuePair("imei", MyClass.getImei(context)));
				nvps.add(new BasicNameValuePair("app_version", MyClass.getAppVersion(context)));
				nvps.add(new BasicNameValuePair("app_device", "Android"));
				nvps.add(new BasicNameValuePair("tstamp", listQuoteAddMaterialsData.get(j).get("cr_date")));
				nvps.add(new BasicNameValuePair("qid", listQuoteAddMaterialsData.get(j).get("qid")));
				nvps.add(new BasicNameValuePair("description", listQuoteAddMaterialsData.get(j).get("description")));
				// The local rate column is posted as quantity, and charge is posted as price.
				nvps.add(new BasicNameValuePair("quantity", listQuoteAddMaterialsData.get(j).get("rate")));
				nvps.add(new BasicNameValuePair("price", listQuoteAddMaterialsData.get(j).get("charge")));
				nvps.add(new BasicNameValuePair("charge_type", listQuoteAddMaterialsData.get(j).get("charge_type")));
				nvps.add(new BasicNameValuePair("supplier", listQuoteAddMaterialsData.get(j).get("supplier")));
				nvps.add(new BasicNameValuePair("supplier_text", listQuoteAddMaterialsData.get(j).get("supplier_text")));
				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
				String xml = XMLfunctions.getXML(nvps, url);
				Log.v("listQuoteAddMaterialsData", "> " + xml);
				if (xml != null) {
					Document doc = XMLfunctions.XMLfromString(xml);
					if (doc != null) {
						NodeList nodes = doc.getElementsByTagName("Response");
						int len = nodes.getLength();
						nodes = doc.getElementsByTagName("Responses");
						for (int i = 0; i < len; i++) {
							try {
								Element e = (Element) nodes.item(i);
								final String res = XMLfunctions.getValue(e, "Response");
								if (res.contains("Success")) {
									db = OpenHelper.getDataHelper(context);
									try {
										// Only the accepted line is removed; on an error it stays
										// and is retried.
										db.delete("quote_materials", "rowid=?", new String[]{listQuoteAddMaterialsData.get(j).get("rowid")});
									} catch (Exception e1) {
										e1.printStackTrace();
									}

									break;
								}
								if (res.contains("Error")) {
									Log.e("Error", ">" + res);
									HashMap<String, String> errorLog = new HashMap<String, String>();
									errorLog.put("jid", "quote_materials");
									errorLog.put("error", res);
									errorLog.put("uid", myClass.getUserId(context));
									errorLog.put("tstamp", listQuoteAddMaterialsData.get(j).get("cr_date"));
									errorLog.put("UpdateType", "quote_add_material");
									addErrorLog(context, errorLog);
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Posts quotes marked complete and not yet synced, including a comma list of their file ids,
	 * then deletes the whole quote row on success.
	 */
	public void updateCompleteQuote(final Context context)
	{
		listCompleteQuotesData = new ArrayList<HashMap<String, String>>();

		SQLiteDatabase db = null;
		db = OpenHelper.getDataHelper(context);
		Cursor cursor = db.rawQuery("SELECT * FROM quotes where IsSynced = '0' AND is_complete = '1'", null);

		MyClass myClass = new MyClass();
		try
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					HashMap<String, String> mapData = new HashMap<String, String>();
					mapData.put("qid", myClass.checkNull(cursor.getString(cursor.getColumnIndex("qid"))));
					mapData.put("complete_date", myClass.checkNull(cursor.getString(cursor.getColumnIndex("complete_date"))));
					mapData.put("notes", myClass.checkNull(cursor.getString(cursor.getColumnIndex("notes"))));
					mapData.put("po_number", myClass.checkNull(cursor.getString(cursor.getColumnIndex("po_number"))));
					mapData.put("value", myClass.checkNull(cursor.getString(cursor.getColumnIndex("value"))));
					// The file list is built per quote while the outer cursor is open, using
					// separate cursors inside getUploadedFileForQuote.
					mapData.put("files", myClass.checkNull(getUploadedFileForQuote(cursor.getString(cursor.getColumnIndex("qid")), context)));

					listCompleteQuotesData.add(mapData);
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		if (listCompleteQuotesData.size() > 0)
		{
			String url = myClass.getBaseUrl(context) + "/app-api/put-info.php?";
			for (int j = 0; j < listCompleteQuotesData.size(); j++)
			{
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("uid", myClass.getUserId(context)));
				nvps.add(new BasicNameValuePair("UpdateType", "quote_complete"));
				nvps.add(new BasicNameValuePair("lat", "" + MyClass.lat));
				nvps.add(new BasicNameValuePair("lon", "" + MyClass.lon));
				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));
				nvps.add(new BasicNameValuePair("imei", MyClass.getImei(context)));
				nvps.add(new BasicNameValuePair("app_version", MyClass.getAppVersion(context)));
				nvps.add(new BasicNameValuePair("app_device", "Android"));
				// The completion date is posted as tstamp, as stored.
				nvps.add(new BasicNameValuePair("tstamp", listCompleteQuotesData.get(j).get("complete_date")));
				nvps.add(new BasicNameValuePair("qid", listCompleteQuotesData.get(j).get("qid")));
				nvps.add(new BasicNameValuePair("notes", listCompleteQuotesData.get(j).get("notes")));
				nvps.add(new BasicNameValuePair("po_number", listCompleteQuotesData.get(j).get("po_number")));
				nvps.add(new BasicNameValuePair("value", listCompleteQuotesData.get(j).get("value")));
				nvps.add(new BasicNameValuePair("files", listCompleteQuotesData.get(j).get("files")));
				nvps.add(new BasicNameValuePair("token", MyClass.getToken(context)));

				String xml = XMLfunctions.getXML(nvps, url);
				Log.v("listCompleteQuotesData", "> " + xml);
				if (xml != null) {
					Document doc = XMLfunctions.XMLfromString(xml);
					if (doc != null) {
						NodeList nodes = doc.getElementsByTagName("Response");
						int len = nodes.getLength();
						nodes = doc.getElementsByTagName("Responses");
						for (int i = 0; i < len; i++) {
							try {
								Element e = (Element) nodes.item(i);
								final String res = XMLfunctions.getValue(e, "Response");
								if (res.contains("Success")) {

									db = OpenHelper.getDataHelper(context);
									try {
										// The quote row itself is deleted; its quote_files and
										// Uploaded_files rows are not touched here.
										db.delete("quotes", "qid=?", new String[]{listCompleteQuotesData.get(j).get("qid")});
									} catch (Exception e1) {
										e1.printStackTrace();
									}

									break;

								}
								if (res.contains("Error")) {
									Log.e("Error", ">" + res);
									HashMap<String, String> errorLog = new HashMap<String, String>();
									errorLog.put("jid", "quotes");
									errorLog.put("error", res);
									errorLog.put("uid", myClass.getUserId(context));
									errorLog.put("tstamp", listCompleteQuotesData.get(j).get("complete_date"));
									errorLog.put("UpdateType", "quote_complete");
									addErrorLog(context, errorLog);
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a comma-separated list of file ids for a quote. It takes every fid in quote_files,
	 * then every fid in Uploaded_files for that quote under dir 'quotes' except the placeholder
	 * 'TEMP_FILE_ID'. For example, quote_files ids 7 and 8 plus an uploaded id 9 give "7,8,9".
	 */
	private String getUploadedFileForQuote(String quoteId, Context context){
		String Files = "";
		try
		{
			MyClass myClass=new MyClass();
			StringBuffer bfrFiles = new StringBuffer();
			SQLiteDatabase db = OpenHelper.getDataHelper(context);
			Cursor cursor = db.rawQuery("SELECT fid FROM quote_files where as_id = ?", new String[]{quoteId});

			try
			{
				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					do
					{
						// A comma is added only before the second and later ids, so a single id
						// has no separator. A NULL fid is added as "" through checkNull.
						if(bfrFiles.length() == 0)
							bfrFiles.append(myClass.checkNull(cursor.getString(0)));
						else
							bfrFiles.append(","+myClass.checkNull(cursor.getString(0)));
					}
					while (cursor.moveToNext());
				}

				// The first cursor is closed before the variable is reused, because the finally
				// only reaches the second cursor.
				cursor.close();
				cursor = db.rawQuery("SELECT fid FROM Uploaded_files where as_id = ? And fid != 'TEMP_FILE_ID' AND dir = 'quotes'", new String[]{quoteId});
				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					do
					{
						if(bfrFiles.length() == 0)
							bfrFiles.append(myClass.checkNull(cursor.getString(0)));
						else
							bfrFiles.append(","+myClass.checkNull(cursor.getString(0)));
					}
					while (cursor.moveToNext());
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}

			// If any step throws, this line is skipped and the method returns "", the same value
			// as for a quote with no files.
			Files = bfrFiles.toString().trim();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return Files;
	}

}
