/*
 * Adds labour lines to a quote whose id arrives as the "qid" intent extra. AddLabour checks that a
 * description is present and that at least one of value, hour in or hour out is filled, then
 * inserts a quote_lines row marked unsynced and clears the form so another line can be entered.
 * Failed checks are shown through a MyDialog titled with the app name.
 */
package uk.co.torderex;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.OpenHelper;

public class QuoteAddLabour extends MenuActivity
{
	private Activity activity = QuoteAddLabour.this;
	private Context context = QuoteAddLabour.this;
	private TextView txtQuoteNo;
	private EditText edtDiscr, edtValue, edtInHour, edtOutHour;
	/**
	 * Read once from the intent in getExtraIntent and reused for every line inserted.
	 */
	private String quoteId;

	protected void onCreate(Bundle savedInstanceState)
	{
		setTitle("Labour");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quote_add_labour);
		
		try 
		{
			getIds();
			getExtraIntent();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * getIds must run first, since this writes into txtQuoteNo. Without extras the exception is
	 * only logged, leaving quoteId null and the header unset.
	 */
	private void getExtraIntent()
	{
		try 
		{
			Intent intent = getIntent();
			quoteId = intent.getExtras().getString("qid");
			// Html.fromHtml renders only the "Quote Number:" label in bold, followed by the id and
			// the instruction text.
			txtQuoteNo.setText(Html.fromHtml("<b>Quote Number:</b> "+quoteId+" Please fill out any additional information before submitting your quote."));
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private void getIds() 
	{
		try 
		{
			txtQuoteNo = (TextView) findViewById(R.id.txtQuoteNo);
			edtDiscr = (EditText) findViewById(R.id.edtDiscr);
			edtValue = (EditText) findViewById(R.id.edtValue);
			edtInHour = (EditText) findViewById(R.id.edtInHour);
			edtOutHour = (EditText) findViewById(R.id.edtOutHour);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes a View argument it does not use. The description check runs before setValidation, so a
	 * blank description reports that error even when the other fields are also blank.
	 */
	public void AddLabour(View view)
	{
		try {
			if (edtDiscr.getText().toString().trim().equals("")) {
				errorMsg("A description is required.");
			} else {
				if (setValidation())
					setLabour();
				else
					errorMsg("Please enter value or hour.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean setValidation()
	{
		// Starts false so an exception while reading the fields counts as invalid.
		boolean isValid = false;
		
		try {
			// Valid when any one of the three fields is non-blank; no numeric check is made. For
			// example, value "" with hour in "9" and hour out "" passes.
			if (edtValue.getText().toString().trim().equals("") && edtInHour.getText().toString().trim().equals("") && edtOutHour.getText().toString().trim().equals("")) {
				return false;
			}
			isValid =true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isValid;
	}
	
	private void errorMsg(String msg)
	{
		try {
			// The dialog's activity, context, title and message must be set before
			// onCreateDialog(0) builds it.
			MyDialog myDialog = new MyDialog();
			myDialog.activity = activity;
			myDialog.context = context;
			myDialog.title = "TordeRex";
			myDialog.msg = msg;
			Dialog dialog = myDialog.onCreateDialog(0);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setLabour()
	{
		try 
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("qid", quoteId);
			// Each new line gets id "0" and IsSynced "0"; cr_date comes from MyClass in its quote
			// date format.
			contentValues.put("id", "0");
			contentValues.put("description", edtDiscr.getText().toString().trim());
			contentValues.put("line_value", edtValue.getText().toString().trim());
			contentValues.put("hour_in", edtInHour.getText().toString().trim());
			contentValues.put("hour_out", edtOutHour.getText().toString().trim());
			contentValues.put("cr_date", MyClass.getCurrentTimeQuoteFormatedDate());
			contentValues.put("IsSynced", "0");
			// The insert's return value is not checked, so the success toast and field clearing
			// follow any call that does not throw.
			OpenHelper.getDataHelper(context).insert("quote_lines", null, contentValues);

			Toast.makeText(context, "Labour added successfully.", Toast.LENGTH_SHORT).show();
			// Only the input fields are cleared; quoteId stays, so repeated adds go to the same
			// quote.
			edtDiscr.setText("");
			edtValue.setText("");
			edtInHour.setText("");
			edtOutHour.setText("");
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

}
