/*
 * Fetches the user's open audits and stores them through AuditsDOpenList, enlarging the request
 * until one page holds every row. Each run asks for page 1 with pageCount rows. If the reported
 * total_rows is larger, it starts a new task sized to total_rows and leaves the reporting to that
 * task. The listener hears true only after a page covering all rows has been stored.
 */
package uk.co.torderex.Dao;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.MyClass;

import org.json.JSONObject;

import uk.co.torderex.AppUtil.AppStackFields;
import uk.co.torderex.AppUtil.DialogueManager;
import uk.co.torderex.GlobalData.JSONParser;

public class AsynkGetAuditOpenList extends AsyncTask<String, String, String> {

		private Context context;
		/**
		 * Kept only to be passed on to a follow-up task.
		 */
		private Activity activity;
		JSONObject jsonAuth = null;
		private int pageCount;
		private String baseUrl, auditUrl, userId;
		private OnUpdateAuditListListener onUpdateAuditListListener;

		public AsynkGetAuditOpenList(Activity activity, Context context, int pageCount,
				OnUpdateAuditListListener onUpdateAuditListListener) {
			this.onUpdateAuditListListener = onUpdateAuditListListener;
			this.context = context;
			this.activity = activity;
			this.pageCount = pageCount;
			final MyClass myClass = new MyClass();
			baseUrl = myClass.getBaseUrlWithHTTP(context);
			userId = myClass.getUserId(context);
		}

		@Override
		protected void onPreExecute() {
			try {
				
				if(!ConnectivityDetector.isConnectingToInternet(context)){
					DialogueManager.showDialogue(context, AppStackFields.INTERNET_CONNECTIVITY);
					return;
				}
				
				// Only page 1 is ever requested, so pageCount alone decides how many rows come
				// back.
				auditUrl = baseUrl + "api/data.php?1t&t=audit&q=open&user_id=" + userId + "&page=1&"
							+ "rpp=" + pageCount + "&token=" + MyClass.getToken(context) + "&uid="+userId;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {
			try {
				jsonAuth = JSONParser.getJSONFromUrl(auditUrl, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if(jsonAuth !=null){
					
					// total_rows is read as a string inside the response object and parsed. A
					// missing key or a non-numeric value lands in the catch and reports false.
					int total_rows = Integer.parseInt(jsonAuth.getJSONObject("response").getString("total_rows"));
					// For example, pageCount 20 with total_rows 35 starts a second task with 35.
					// That task's check, 35 >= 35, then stores the list.
					if(pageCount >= total_rows){
						
						AuditsDOpenList auditsDOpenList = new AuditsDOpenList();
						boolean isUpdateSuccess = auditsDOpenList.setAuditOpenList(jsonAuth, pageCount, context);
						if(isUpdateSuccess){
							onUpdateAuditListListener.onUpdateAuditList(isUpdateSuccess);
						}else{
							onUpdateAuditListListener.onUpdateAuditList(false);
						}
						
					}else{
						// Page was too small for all rows; request again with the full row count
						AsynkGetAuditOpenList asynkAuditOpenList = new AsynkGetAuditOpenList(activity, context,total_rows,onUpdateAuditListListener);
						// This task does not call the listener on this path; the follow-up task
						// reports instead.
						asynkAuditOpenList.execute();
					}
				}else{
					onUpdateAuditListListener.onUpdateAuditList(false);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				onUpdateAuditListListener.onUpdateAuditList(false);
			}
		}
	}
