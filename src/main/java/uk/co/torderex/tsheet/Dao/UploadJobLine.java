/*
 * Uploads pending job-line changes from tsheet_job_lines to the server's job_line API, one request
 * per row, using the base URL, user id and token read once in the constructor. DeleteJobLine
 * handles rows flagged isDelete='1' and removes them locally after a "true" reply. UpdateJobLine
 * sends every other unsynced row as an update keyed by its local id and clears IsSynced on
 * success. Both can narrow the rows to one day by matching the formatted date anywhere in tstamp.
 */
package uk.co.torderex.tsheet.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import uk.co.torderex.GlobalData.JSONParser;

public class UploadJobLine {

	private String baseUrl = "", userId = "", tokan = "";
	private Context context;
	
	public UploadJobLine(Context context) {
		this.context = context;
		MyClass myClass = new MyClass();
		this.baseUrl = myClass.getBaseUrl(context);
		this.userId = myClass.getUserId(context);
		this.tokan = MyClass.getToken(context);
	}
	
	/**
	 * A blank dayDate selects every deleted, unsynced row. Otherwise the date is converted by
	 * MyClass.getCallFormateDate and wrapped in % wildcards, so any tstamp containing that text
	 * matches. The method returns true whenever the query and loop finish, however many rows the
	 * server accepted.
	 */
	public boolean DeleteJobLine(String dayDate){
		
		boolean isDeleted = false;
		try {
			SQLiteDatabase helper = OpenHelper.getDataHelper(context);
			
			String select_query = "";
			String[] select_args = null;
			
			if(dayDate.trim().equals(""))
			{
				select_query = "SELECT * FROM tsheet_job_lines where isDelete='1' AND IsSynced='0'";
			}else{

				select_query = "SELECT * FROM tsheet_job_lines where tstamp LIKE ? AND isDelete='1' AND IsSynced='0'";
				select_args = new String[]{"%"+MyClass.getCallFormateDate(dayDate.trim())+"%"};

			}
			
			Cursor rsLead = helper.rawQuery(select_query,select_args);
			if(rsLead.getCount()>0){
				rsLead.moveToFirst();
				do{
					try
					{
						String get_lead_url = baseUrl+"/api/data.php?s=api&t=job_line&q=delete&token="+tokan+"&uid="+userId;
						ArrayList<NameValuePair> paramss = new ArrayList<NameValuePair>();
						paramss.add(new BasicNameValuePair("id", rsLead.getString(rsLead.getColumnIndex("id")).trim()));
						
						JSONObject jsonAuth = JSONParser.getJSONFromUrl(get_lead_url, paramss);
						if(jsonAuth!=null){
							try
							{
								if(jsonAuth.has("response"))
								{
									String jsonObjerror = jsonAuth.getString("error");
									if(jsonObjerror.trim().equals("null"))
									{
										String jsonstatus = jsonAuth.getString("response");
										if(jsonstatus!=null && jsonstatus.trim().equals("true"))
										{
											// Only an exact "true" removes the row; any other
											// reply leaves it flagged for the next call.
											helper.delete("tsheet_job_lines", "id=?", new String[] {rsLead.getString(rsLead.getColumnIndex("id")).trim() });
										}
									}
								}
							}catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}

					}catch(Exception ex)
					{
						try
						{
							ex.printStackTrace();
						}catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}while(rsLead.moveToNext());
			}
			rsLead.close();
			isDeleted = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isDeleted;
	}
	
	/**
	 * No create request exists in this class: every selected row goes to the update endpoint with
	 * its local id as id.
	 */
	public boolean UpdateJobLine(String dayDate){
		
		boolean isDeleted = false;
		try {
			SQLiteDatabase helper = OpenHelper.getDataHelper(context);
			
			String select_query = "";
			String[] select_args = null;
			
			if(dayDate.trim().equals(""))
			{
				select_query = "SELECT * FROM tsheet_job_lines where isDelete!='1' AND IsSynced='0'";
			}else{
				
				select_query = "SELECT * FROM tsheet_job_lines where tstamp LIKE ? AND isDelete!='1' AND IsSynced='0'";
				select_args = new String[]{"%"+MyClass.getCallFormateDate(dayDate.trim())+"%"};
			
			}
			
			Cursor rsLead = helper.rawQuery(select_query,select_args);
			if(rsLead.getCount()>0){
				rsLead.moveToFirst();
				do{
					try
					{
						String get_lead_url = baseUrl+"/api/data.php?s=api&t=job_line&q=update&token="+tokan+"&uid="+userId;
						ArrayList<NameValuePair> paramss = new ArrayList<NameValuePair>();
						paramss.add(new BasicNameValuePair("id", rsLead.getString(rsLead.getColumnIndex("id")).trim()));
						// Cursor.getString returns null for a NULL column, so a NULL in any of
						// these columns makes trim throw. The per-row catch then skips that row
						// and leaves it unsynced.
						paramss.add(new BasicNameValuePair("array[travel]", rsLead.getString(rsLead.getColumnIndex("travel")).trim()));
						paramss.add(new BasicNameValuePair("array[hours]", rsLead.getString(rsLead.getColumnIndex("hours")).trim()));
						paramss.add(new BasicNameValuePair("array[miles]", rsLead.getString(rsLead.getColumnIndex("miles")).trim()));
						paramss.add(new BasicNameValuePair("array[tstamp]", rsLead.getString(rsLead.getColumnIndex("tstamp")).trim()));

						String textJID = rsLead.getString(rsLead.getColumnIndex("jid")).trim();
						String textNoJob = rsLead.getString(rsLead.getColumnIndex("no_job_id")).trim();
						// lines without a job are sent with their description instead of a job id
						if(textJID.equals("") && textNoJob.equals("Y"))
						{
							paramss.add(new BasicNameValuePair("array[no_job_id]", "Y"));
							paramss.add(new BasicNameValuePair("array[description]", rsLead.getString(rsLead.getColumnIndex("description")).trim()));
						}else{
							paramss.add(new BasicNameValuePair("array[jid]", textJID));
						}

						
						JSONObject jsonAuth = JSONParser.getJSONFromUrl(get_lead_url, paramss);
						if(jsonAuth!=null){
							try
							{
								if(jsonAuth.has("response"))
								{
									String jsonObjerror = jsonAuth.getString("error");
									if(jsonObjerror.trim().equals("null"))
									{
										String jsonstatus = jsonAuth.getString("response");
										// Unlike UpdateAbsence, success here needs response to be
										// exactly "true".
										if(jsonstatus!=null && jsonstatus.trim().equals("true"))
										{
											ContentValues cv = new ContentValues();
											// An empty IsSynced takes the row out of the
											// IsSynced='0' selection, so it is not resent.
											cv.put("IsSynced", "");
											helper.update("tsheet_job_lines",cv,"id=?",new String[]{rsLead.getString(rsLead.getColumnIndex("id")).trim()});
										}
									}
								}
							}catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}

					}catch(Exception ex)
					{
						try
						{
							ex.printStackTrace();
						}catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}while(rsLead.moveToNext());
			}
			rsLead.close();
			isDeleted = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isDeleted;
	}
}
