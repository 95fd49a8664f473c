/*
 * Pushes pending absence changes from the local tsheet_holiday table to the server's holiday API,
 * one request per row, and records each accepted row locally. The constructor reads the base URL,
 * user id and token once, and every request URL carries them. Each public method selects only rows
 * with IsSynced='0' whose isDelete and hpid values mark them as deletions, new rows or edits,
 * optionally narrowed to one hdate. A row counts as accepted only when the JSON reply has a
 * response key, an error that reads "null", and a success value. Otherwise the row is left
 * unchanged, so a later call sends it again.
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

public class UploadAbsence {

	/**
	 * Read once in the constructor and reused for every request, so this instance keeps these
	 * values even if the stored ones change later.
	 */
	private String baseUrl = "", userId = "", tokan = "";
	private Context context;
	
	public UploadAbsence(Context context) {
		this.context = context;
		MyClass myClass = new MyClass();
		this.baseUrl = myClass.getBaseUrl(context);
		this.userId = myClass.getUserId(context);
		this.tokan = MyClass.getToken(context);
	}
	
	/**
	 * Sends a delete request for each row flagged isDelete='1' and removes the local row once the
	 * server answers "true". hpid is not filtered, so a row still holding hpid '0' is posted with
	 * id "0". A blank hdate selects every such row. A null hdate throws inside the outer try, and
	 * the method returns false. Otherwise it returns true once the query and loop finish, even if
	 * every row was rejected, because per-row failures are caught and only printed.
	 */
	public boolean DeleteAbsence(String hdate){
		
		boolean isDeleted = false;
		try {
			SQLiteDatabase helper = OpenHelper.getDataHelper(context);
			
			String select_query = "";
			String[] select_args = null;
			
			if(hdate.trim().equals(""))
			{
				select_query = "SELECT * FROM tsheet_holiday where isDelete='1' AND IsSynced='0'";
			}else{
				
				select_query = "SELECT * FROM tsheet_holiday where hdate=? AND isDelete='1' AND IsSynced='0'";
				select_args = new String[]{hdate.trim()};
			}
			
			Cursor rsLead = helper.rawQuery(select_query,select_args);
			// The count is checked first because the do-while reads the current row before it
			// calls moveToNext, which would fail on an empty cursor.
			if(rsLead.getCount()>0){
				rsLead.moveToFirst();
				do{
					try
					{
						String get_lead_url = baseUrl+"/api/data.php?s=api&t=holiday&q=delete&token="+tokan+"&uid="+userId;
						ArrayList<NameValuePair> paramss = new ArrayList<NameValuePair>();
						paramss.add(new BasicNameValuePair("id", rsLead.getString(rsLead.getColumnIndex("hpid")).trim()));
						
						JSONObject jsonAuth = JSONParser.getJSONFromUrl(get_lead_url, paramss);
						if(jsonAuth!=null){
							try
							{
								if(jsonAuth.has("response"))
								{
									// getString throws if the reply has no error key; the inner
									// catch then skips this row and leaves it unsynced.
									String jsonObjerror = jsonAuth.getString("error");
									if(jsonObjerror.trim().equals("null"))
									{
										String jsonstatus = jsonAuth.getString("response");
										if(jsonstatus!=null && jsonstatus.trim().equals("true"))
										{
											// The delete is keyed by hpid, so any other local row
											// sharing that hpid is removed as well.
											helper.delete("tsheet_holiday", "hpid=?", new String[] {rsLead.getString(rsLead.getColumnIndex("hpid")).trim() });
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
	 * Creates on the server each unsynced, undeleted row whose hpid is still '0'. It has the same
	 * hdate filter and return rule as DeleteAbsence. Any response other than "false" is taken as
	 * the new server id.
	 */
	public boolean AddAbsence(String hdate){
		
		boolean isDeleted = false;
		try {
			SQLiteDatabase helper = OpenHelper.getDataHelper(context);
			
			String select_query = "";
			String[] select_args = null;
			
			if(hdate.trim().equals(""))
			{
				select_query = "SELECT * FROM tsheet_holiday where hpid='0' AND isDelete!='1' AND IsSynced='0'";
			}else{
				
				select_query = "SELECT * FROM tsheet_holiday where hdate=? AND hpid='0' AND isDelete!='1' AND IsSynced='0'";
				select_args = new String[]{hdate.trim()};
			}
			
			Cursor rsLead = helper.rawQuery(select_query,select_args);
			if(rsLead.getCount()>0){
				rsLead.moveToFirst();
				do{
					try
					{
						String get_lead_url = baseUrl+"/api/data.php?s=api&t=holiday&q=create&token="+tokan+"&uid="+userId;
						ArrayList<NameValuePair> paramss = new ArrayList<NameValuePair>();
						paramss.add(new BasicNameValuePair("array[uid]", userId));
						paramss.add(new BasicNameValuePair("array[hdate]", rsLead.getString(rsLead.getColumnIndex("hdate")).trim()));
						paramss.add(new BasicNameValuePair("array[htype]", rsLead.getString(rsLead.getColumnIndex("htype")).trim()));
						paramss.add(new BasicNameValuePair("array[allday]", rsLead.getString(rsLead.getColumnIndex("allday")).trim()));
						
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
										if(jsonstatus!=null && !jsonstatus.trim().equals("false"))
										{
											ContentValues cv = new ContentValues();
											// Example: the reply {"error":null,"response":"57"}
											// stores hpid '57' and sets IsSynced to an empty
											// string. The row then matches neither hpid='0' nor
											// IsSynced='0', so it is not created twice.
											cv.put("hpid", jsonstatus.trim());
											cv.put("added", "");
											cv.put("isDelete", "0");
											cv.put("IsSynced", "");
											// The row is located by the added value read before
											// this update. Every local row sharing that value
											// receives the same hpid and has its added value
											// cleared.
											helper.update("tsheet_holiday",cv,"added=?",new String[]{rsLead.getString(rsLead.getColumnIndex("added")).trim()});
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
	 * Resends each unsynced, undeleted row that already has a server id (hpid not '0'). It posts
	 * hpid as id with the same fields AddAbsence sends. Any response other than "false" counts as
	 * success, after which isDelete is reset and IsSynced is cleared for the rows with that hpid.
	 */
	public boolean UpdateAbsence(String hdate){
		
		boolean isDeleted = false;
		try {
			SQLiteDatabase helper = OpenHelper.getDataHelper(context);
			
			String select_query = "";
			String[] select_args = null;
			
			if(hdate.trim().equals(""))
			{
				select_query = "SELECT * FROM tsheet_holiday where hpid!='0' AND isDelete!='1' AND IsSynced='0'";
			}else{
				
				select_query = "SELECT * FROM tsheet_holiday where hdate=? AND hpid!='0' AND isDelete!='1' AND IsSynced='0'";
				select_args = new String[]{hdate.trim()};
			}
			
			Cursor rsLead = helper.rawQuery(select_query,select_args);
			if(rsLead.getCount()>0){
				rsLead.moveToFirst();
				do{
					try
					{
						String get_lead_url = baseUrl+"/api/data.php?s=api&t=holiday&q=update&token="+tokan+"&uid="+userId;
						ArrayList<NameValuePair> paramss = new ArrayList<NameValuePair>();
						paramss.add(new BasicNameValuePair("id", rsLead.getString(rsLead.getColumnIndex("hpid")).trim()));
						paramss.add(new BasicNameValuePair("array[uid]", userId));
						paramss.add(new BasicNameValuePair("array[hdate]", rsLead.getString(rsLead.getColumnIndex("hdate")).trim()));
						paramss.add(new BasicNameValuePair("array[htype]", rsLead.getString(rsLead.getColumnIndex("htype")).trim()));
						paramss.add(new BasicNameValuePair("array[allday]", rsLead.getString(rsLead.getColumnIndex("allday")).trim()));
						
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
										if(jsonstatus!=null && !jsonstatus.trim().equals("false"))
										{
											ContentValues cv = new ContentValues();
											cv.put("isDelete", "0");
											cv.put("IsSynced", "");
											helper.update("tsheet_holiday",cv,"hpid=?",new String[]{rsLead.getString(rsLead.getColumnIndex("hpid")).trim()});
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
