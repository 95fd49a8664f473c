/*
 * Shows one stored sync error as HTML-formatted text. The error_id from the launching intent
 * selects rows from the ErrorLog table, and each column is appended as a bold label followed by
 * its value. setData needs initView to have bound the TextView first, and it shares the
 * sbErrorData buffer with addErrorInfo. When no error_id is given or no row matches, the buffer
 * stays null and the view keeps its layout text.
 */
package uk.co.torderex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.torderex.common.MenuActivity;
import com.torderex.common.OpenHelper;

public class ErrorLog extends MenuActivity{

	private TextView tvErrorInfo = null;
	/**
	 * Created only once at least one row is found; addErrorInfo appends to it, so it must not run
	 * before then.
	 */
	private StringBuffer sbErrorData = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error_info);
		setTitle("Error Log");
		initView();
		setData();
	}

	void initView(){
		tvErrorInfo = (TextView) findViewById(R.id.textview9);
	}
	
	void setData(){
		String strErrorId = getIntent().getStringExtra("errorId");
		if(strErrorId != null){
		SQLiteDatabase myDatabase = OpenHelper.getDataHelper(getApplicationContext());
		// Selects every column. Each value below is looked up by column name, so renaming a column
		// in the table means renaming it here as well.
		Cursor cursorSelect = myDatabase.query("ErrorLog", null, "error_id=?", new String[]{strErrorId}, null, null,null);
		try{
			if(cursorSelect.getCount() > 0){
				sbErrorData = new StringBuffer("");
				cursorSelect.moveToFirst();
				// Several rows with the same error_id are appended one after another into the same
				// text.
				do{
					// The order of these calls sets the display order. jid, error and
					// currentTstamp form the header, and uid opens the Parameters section.
					addErrorInfo("jid", cursorSelect.getString(cursorSelect.getColumnIndex("jid")));
					addErrorInfo("error", cursorSelect.getString(cursorSelect.getColumnIndex("error")));
					addErrorInfo("currentTstamp", cursorSelect.getString(cursorSelect.getColumnIndex("currentTstamp")));
					
					addErrorInfo("uid", cursorSelect.getString(cursorSelect.getColumnIndex("uid")));
					addErrorInfo("UpdateType", cursorSelect.getString(cursorSelect.getColumnIndex("UpdateType")));
					addErrorInfo("tstamp", cursorSelect.getString(cursorSelect.getColumnIndex("tstamp")));
					addErrorInfo("description", cursorSelect.getString(cursorSelect.getColumnIndex("description")));
					addErrorInfo("escalation", cursorSelect.getString(cursorSelect.getColumnIndex("escalation")));
					addErrorInfo("eng_complete", cursorSelect.getString(cursorSelect.getColumnIndex("eng_complete")));
					addErrorInfo("condition", cursorSelect.getString(cursorSelect.getColumnIndex("condition")));
					addErrorInfo("qd", cursorSelect.getString(cursorSelect.getColumnIndex("qd")));
					addErrorInfo("priority", cursorSelect.getString(cursorSelect.getColumnIndex("priority")));
					addErrorInfo("location", cursorSelect.getString(cursorSelect.getColumnIndex("location")));
					addErrorInfo("aid", cursorSelect.getString(cursorSelect.getColumnIndex("aid")));
					addErrorInfo("jgid", cursorSelect.getString(cursorSelect.getColumnIndex("jgid")));
					addErrorInfo("cid", cursorSelect.getString(cursorSelect.getColumnIndex("cid")));
					addErrorInfo("barcode", cursorSelect.getString(cursorSelect.getColumnIndex("barcode")));
					addErrorInfo("eng_on_site", cursorSelect.getString(cursorSelect.getColumnIndex("eng_on_site")));
					addErrorInfo("risk", cursorSelect.getString(cursorSelect.getColumnIndex("risk")));
					addErrorInfo("miles", cursorSelect.getString(cursorSelect.getColumnIndex("miles")));
					addErrorInfo("travel", cursorSelect.getString(cursorSelect.getColumnIndex("travel")));
					addErrorInfo("hours", cursorSelect.getString(cursorSelect.getColumnIndex("hours")));
					addErrorInfo("mrid", cursorSelect.getString(cursorSelect.getColumnIndex("mrid")));
					addErrorInfo("mid", cursorSelect.getString(cursorSelect.getColumnIndex("mid")));
					addErrorInfo("reading", cursorSelect.getString(cursorSelect.getColumnIndex("reading")));
					addErrorInfo("point_id", cursorSelect.getString(cursorSelect.getColumnIndex("point_id")));
					addErrorInfo("order_", cursorSelect.getString(cursorSelect.getColumnIndex("order_")));
					addErrorInfo("schedule_id", cursorSelect.getString(cursorSelect.getColumnIndex("schedule_id")));
					addErrorInfo("unable", cursorSelect.getString(cursorSelect.getColumnIndex("unable")));
					addErrorInfo("Title", cursorSelect.getString(cursorSelect.getColumnIndex("Title")));
					addErrorInfo("charge_type", cursorSelect.getString(cursorSelect.getColumnIndex("charge_type")));
					addErrorInfo("quantity", cursorSelect.getString(cursorSelect.getColumnIndex("quantity")));
					addErrorInfo("quoted", cursorSelect.getString(cursorSelect.getColumnIndex("quoted")));
					addErrorInfo("supplier", cursorSelect.getString(cursorSelect.getColumnIndex("supplier")));
					addErrorInfo("include", cursorSelect.getString(cursorSelect.getColumnIndex("include")));
					addErrorInfo("name", cursorSelect.getString(cursorSelect.getColumnIndex("name")));
					addErrorInfo("cond", cursorSelect.getString(cursorSelect.getColumnIndex("cond")));
					addErrorInfo("notes", cursorSelect.getString(cursorSelect.getColumnIndex("notes")));
					addErrorInfo("app_version",  cursorSelect.getString(cursorSelect.getColumnIndex("app_version")));
					addErrorInfo("app_device",  cursorSelect.getString(cursorSelect.getColumnIndex("app_device")));
					addErrorInfo("lat",  cursorSelect.getString(cursorSelect.getColumnIndex("lat")));
					addErrorInfo("lon",  cursorSelect.getString(cursorSelect.getColumnIndex("lon")));
				}while(cursorSelect.moveToNext());
			}
		}
		finally{
			if(cursorSelect!=null){
				cursorSelect.close();
			}
		}
		if(sbErrorData != null){
			// Html.fromHtml turns the <b> and <br /> tags into bold text and line breaks. Values
			// are inserted as they are, so markup inside a stored value is also rendered.
			tvErrorInfo.setText(Html.fromHtml(sbErrorData.toString()));
		}
		}
	}
	
	/**
	 * Appends one labelled line, and a null value is skipped entirely. The Parameters heading
	 * before uid is added even when uid itself is null.
	 */
	void addErrorInfo(String strFieldName,String strFieldData){
		// the request parameters start with the uid field
		if(strFieldName.equalsIgnoreCase("uid"))
			sbErrorData.append("<br /><b>Parameters:</b><br />");
			if(strFieldData != null){
			// Three fields get readable labels, and every other field is shown under its raw
			// column name. For example, a jid of 42 gives "<b>Job ID: </b>42<br />", while a
			// priority of 2 gives "<b>priority: </b>2<br />".
			if(strFieldName.equalsIgnoreCase("jid")){
				sbErrorData.append("<b>Job ID: </b>"+strFieldData+"<br />");
			}
			else if(strFieldName.equalsIgnoreCase("currentTstamp")){
				sbErrorData.append("<b>Sync Date: </b>"+strFieldData+"<br />");
			}
			else if(strFieldName.equalsIgnoreCase("error")){
				sbErrorData.append("<b>Error: </b>"+strFieldData+"<br />");
			}
			else{
				sbErrorData.append("<b>"+strFieldName+": </b>"+strFieldData+"<br />");
			}
			
			}
	}
}
