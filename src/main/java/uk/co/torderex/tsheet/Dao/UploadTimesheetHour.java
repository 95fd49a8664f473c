/*
 * Posts unsynced rows of tsheet_hours to the server's timesheet_hour create endpoint, one request
 * per row, with credentials read once in the constructor. Each row is marked synced once the
 * reply's message mentions "created", and callers choose the rows by day, week and year.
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

public class UploadTimesheetHour {

	private String baseUrl = "", userId = "", tokan = "";
	private Context context;
	
	public UploadTimesheetHour(Context context) {
		this.context = context;
		MyClass myClass = new MyClass();
		this.baseUrl = myClass.getBaseUrl(context);
		this.userId = myClass.getUserId(context);
		this.tokan = MyClass.getToken(context);
	}
	
	/**
	 * The blank checks use trimmed values, but the query arguments are passed untrimmed, so " 12"
	 * would not match a stored "12". Example: day "", week "12", year "" fits neither of the first
	 * two branches and queries dy='' AND wk='12' AND yr=''. The method returns true whenever the
	 * query and loop finish.
	 */
	public boolean CreateTimesheetHour(String day, String week, String year){
		boolean isDeleted = false;
		try {
			SQLiteDatabase helper = OpenHelper.getDataHelper(context);

			String select_query = "";
			String[] select_args = null;
			if(day.trim().equals("") && week.trim().equals("") && year.trim().equals(""))
			{
				select_query = "SELECT * FROM tsheet_hours where IsSynced='0'";
			}else if(day.trim().equals("") && !week.trim().equals("") && !year.trim().equals("")){
				select_query = "SELECT * FROM tsheet_hours where wk=? AND yr=? AND IsSynced='0'";
				select_args = new String[]{week, year};
			}else{
				select_query = "SELECT * FROM tsheet_hours where dy=? AND wk=? AND yr=? AND IsSynced='0'";
				select_args = new String[]{day, week, year};
			}
			Cursor rsLead = helper.rawQuery(select_query,select_args);
			if(rsLead.getCount()>0){
				rsLead.moveToFirst();
				do{
					try
					{
						String get_lead_url = baseUrl+"/api/data.php?s=api&t=timesheet_hour&q=create&token="+tokan+"&uid="+userId;
						ArrayList<NameValuePair> paramss = new ArrayList<NameValuePair>();
						paramss.add(new BasicNameValuePair("array[eid]", rsLead.getString(rsLead.getColumnIndex("eid")).trim()));
						paramss.add(new BasicNameValuePair("array[dy]", rsLead.getString(rsLead.getColumnIndex("dy")).trim()));
						paramss.add(new BasicNameValuePair("array[wk]", rsLead.getString(rsLead.getColumnIndex("wk")).trim()));
						paramss.add(new BasicNameValuePair("array[yr]", rsLead.getString(rsLead.getColumnIndex("yr")).trim()));
						paramss.add(new BasicNameValuePair("array[st]", rsLead.getString(rsLead.getColumnIndex("st")).trim()));
						paramss.add(new BasicNameValuePair("array[en]", rsLead.getString(rsLead.getColumnIndex("en")).trim()));
						paramss.add(new BasicNameValuePair("array[br]", rsLead.getString(rsLead.getColumnIndex("br")).trim()));

						JSONObject jsonAuth = JSONParser.getJSONFromUrl(get_lead_url, paramss);
						if(jsonAuth!=null){
							try
							{
								// The response key must be present even though only error and
								// message are read. A missing error or message key throws, and the
								// row is skipped.
								if(jsonAuth.has("response"))
								{
									String jsonObjerror = jsonAuth.getString("error");
									if(jsonObjerror.trim().equals("null"))
									{
										// success is read from the message text rather than the response flag
										String jsonstatus = jsonAuth.getString("message");
										if(jsonstatus!=null && jsonstatus.contains("created"))
										{
											ContentValues cv = new ContentValues();
											cv.put("IsSynced", "");

											// The update is keyed by dy, wk and yr only, so one
											// successful upload marks every local row for that day
											// as synced, whatever its eid.
											helper.update("tsheet_hours",cv,"dy=? AND wk=? AND yr=?",new String[]{rsLead.getString(rsLead.getColumnIndex("dy")).trim(),rsLead.getString(rsLead.getColumnIndex("wk")).trim(),rsLead.getString(rsLead.getColumnIndex("yr")).trim()});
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
