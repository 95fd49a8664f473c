/*
 * Activity that creates a new quote request and stores it as a row in the QuoteRaise table.
 * onCreate fills the description from the "info" extra, keeps the "jid" and "sid" extras, and
 * builds the priority spinner from either two fixed choices or the QuotePriorities table. A
 * due-date row is shown only while "By Planned Date" is selected. Tapping the date starts
 * DateTimePicker with request code 13, and onActivityResult copies the picked value back.
 * createCall then inserts the row and closes.
 */
package uk.co.torderex;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;

public class RaiseQuote extends MenuActivity {

	private EditText etDescriptoin;
	private Spinner spPriorities;
	private String strJid;
	private String strSid;
	private String strPriority;
	private LinearLayout llDateTime;
	private TextView date_time1;
	public static final String QUOTE_RAISE_SID = "sid";
	ArrayList<String> keyData;
	ArrayList<String> valueData;
	private MyClass myClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTitle("Create New Quote");
		setContentView((R.layout.raise_quote));

		myClass = new MyClass();
		etDescriptoin = (EditText) findViewById(R.id.editText1);
		spPriorities = (Spinner) findViewById(R.id.spinner1);
		llDateTime = (LinearLayout) findViewById(R.id.llDateTime);
		
		// Appending "" turns a missing extra into the text "null" rather than a null reference;
		// for example, with no "jid" extra, strJid is "null" and that string is stored in jidf.
		etDescriptoin.setText(getIntent().getStringExtra("info")+"");
		strJid = getIntent().getStringExtra("jid")+"";
		strSid = getIntent().getStringExtra("sid")+"";

		date_time1 = (TextView) findViewById(R.id.EditText05);
		date_time1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i1 = new Intent(RaiseQuote.this, DateTimePicker.class);
				startActivityForResult(i1, 13);

			}
		});

		date_time1.setText("" + MyClass.getCurrentTimeStamp());

		// keyData holds the stored priority keys, valueData the labels shown in the spinner
		keyData = new ArrayList<String>();
		valueData = new ArrayList<String>();

		// With quote due dates enabled, the two fixed choices are used, and their keys are the
		// same as their labels.
		if (MyClass.checkEnableQuoteDueDate(getApplicationContext())) {
			keyData.add("5 Days");
			keyData.add("By Planned Date");
			valueData.add("5 Days");
			valueData.add("By Planned Date");
		} else {
			SQLiteDatabase sqLiteDatabase = OpenHelper
					.getDataHelper(RaiseQuote.this);
			Cursor cursor = sqLiteDatabase.rawQuery(
					"SELECT * from QuotePriorities", null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					// Column 0 becomes the key and column 1 the label, in the order SELECT *
					// returns them.
					keyData.add(cursor.getString(0));
					valueData.add(cursor.getString(1));
				} while (cursor.moveToNext());

			} else {
				// An empty QuotePriorities table falls back to the same two fixed choices.
				keyData.add("5 Days");
				keyData.add("By Planned Date");
				valueData.add("5 Days");
				valueData.add("By Planned Date");
			}
			cursor.close();

		}

		ArrayAdapter<String> priorities_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, valueData);
		priorities_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spPriorities.setAdapter(priorities_adapter);
		spPriorities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// This compares the shown label, not the key; each time "By Planned Date" is
				// chosen, the date is reset to now.
				if (spPriorities.getSelectedItem().toString()
						.equalsIgnoreCase("By Planned Date")) {
					llDateTime.setVisibility(View.VISIBLE);
					date_time1.setText("" + MyClass.getCurrentTimeStamp());
				} else {
					llDateTime.setVisibility(View.GONE);
				}

				// The key is looked up by position because the adapter was built from valueData in
				// the same order.
				strPriority = keyData.get(position);

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 13) {
			// The picked value is read from the static DateTimePicker.date_time, not from the
			// returned Intent.
			if (resultCode == RESULT_OK) {

				// The result Intent is not read; DateTimePicker.date_time must already hold the
				// picked value when RESULT_OK arrives.
				date_time1.setText(DateTimePicker.date_time);

			}
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Inserts without any validation, so an empty description is stored as "". strPriority is null
	 * if no selection has been reported. IsSynced is put here as the integer 0.
	 */
	public void createCall(View v) {
		SQLiteDatabase sqLiteDatabase = OpenHelper
				.getDataHelper(getApplicationContext());
		
		ContentValues quoteValues = new ContentValues();
		quoteValues.put("uid", myClass.getUserId(getApplicationContext()));
		quoteValues.put("tstamp", MyClass.getCurrentTimeStamp());
		quoteValues.put("description", etDescriptoin.getText().toString().trim());
		quoteValues.put("jidf", strJid);
		quoteValues.put("priority", strPriority);

		// The due date is taken only while its row is visible, so a date left over from an earlier
		// "By Planned Date" choice is dropped in favour of "".
		if (llDateTime.getVisibility() == View.VISIBLE) {
			quoteValues.put("date_due", date_time1.getText().toString());
		} else {
			quoteValues.put("date_due", "");
		}
		quoteValues.put("sid", strSid);
		quoteValues.put("IsSynced", 0);

		sqLiteDatabase.insert("QuoteRaise", null, quoteValues);
		
		finish();
	}

}
