/*
 * Downloads audit data for the current user and passes it, with the given audit id, to
 * AuditsDLocationDetail to store, then tells the listener whether that worked. onPreExecute builds
 * the URL, doInBackground fills jsonAuth through JSONParser, and onPostExecute uses it on the main
 * thread.
 */
package uk.co.torderex.Dao;

import android.content.Context;
import android.os.AsyncTask;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.MyClass;

import org.json.JSONObject;

import uk.co.torderex.AppUtil.AppStackFields;
import uk.co.torderex.AppUtil.DialogueManager;
import uk.co.torderex.GlobalData.JSONParser;

public class AsynkGetAuditLocationDetail extends AsyncTask<String, String, String> {

		private Context context;
		JSONObject jsonAuth = null;
		private OnUpdateAuditLocationDetailListener auditLocationDetailListener;
		private String auditId, baseUrl, auditUrl, userId;
		
		public AsynkGetAuditLocationDetail(Context context, String auditId, OnUpdateAuditLocationDetailListener auditLocationDetailListener){
			this.auditLocationDetailListener = auditLocationDetailListener;
			this.context = context;
			this.auditId = auditId;
			final MyClass myClass = new MyClass();
			baseUrl = myClass.getBaseUrlWithHTTP(context);
			userId = myClass.getUserId(context);
		}
		
		@Override
		protected void onPreExecute() {
			try{
				
				// When offline, a toast is shown and the URL is not built.
				if(!ConnectivityDetector.isConnectingToInternet(context)){
					DialogueManager.showDialogue(context, AppStackFields.INTERNET_CONNECTIVITY);
					return;
				}
				
				auditUrl = baseUrl + "api/data.php?1t&t=audit&q=data&user_id=" + userId + "&rpp=-1"
							+ "&token=" + MyClass.getToken(context)+ "&uid="+userId;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {
			try {
				jsonAuth = JSONParser.getJSONFromUrl(auditUrl,null);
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
					AuditsDLocationDetail auditsDLocationDetail = new AuditsDLocationDetail();
					// The listener receives exactly this boolean, because both branches below pass
					// the same value.
					boolean isUpdateSuccess = auditsDLocationDetail.setAuditLocationList(jsonAuth, context, auditId);
					if(isUpdateSuccess){
						auditLocationDetailListener.onUpdateAuditLocationDetail(isUpdateSuccess);
					}else{
						auditLocationDetailListener.onUpdateAuditLocationDetail(false);
					}
				}else{
					auditLocationDetailListener.onUpdateAuditLocationDetail(false);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including one thrown while storing, is reported as false.
				auditLocationDetailListener.onUpdateAuditLocationDetail(false);
			}
		}
	}
