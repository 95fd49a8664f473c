/*
 * Activity that logs a call note against a quote. onCreate creates the MyClass instance, binds the
 * views, and reads the "qid" extra into quoteId and the header text. Update accepts the note only
 * when it is not blank, and setCall then inserts a new quote_calls row holding the user id, the
 * current timestamp and the note. Unlike the complete screen, it stays open after each insert, so
 * several calls can be logged in turn.
 */
package uk.co.torderex;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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

public class QuoteUpdate extends MenuActivity {

	private Activity activity = this;
	private Context context = this;

	private EditText edtUpdateNote;
	private TextView txtQuoteNo;

	private MyClass myClass;
	private String quoteId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setTitle("Update Quote");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quote_update);

		try {

			// An instance is kept because getUserId is called on an object, while the timestamp
			// helpers are called statically.
			myClass = new MyClass();
			getIds();
			getExtraIntent();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void getExtraIntent() {
		try {
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			quoteId = bundle.getString("qid");

			txtQuoteNo
					.setText(Html
							.fromHtml("<b>Quote Number:</b> "
									+ quoteId
									+ " "
									+ "Please fill out any additional information before submitting your quote."));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getIds() {
		try {
			edtUpdateNote = (EditText) findViewById(R.id.edtUpdateNote);
			txtQuoteNo = (TextView) findViewById(R.id.txtQuoteNo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void Update(View view) {

		try {
			// A blank or whitespace-only note shows the dialog and writes nothing.
			if (edtUpdateNote.getText().toString().trim().equals("")) {
				errorMsg("Please enter description.");

			} else {
				setCall();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void errorMsg(String msg) {
		try {
			MyDialog mydialog = new MyDialog();
			mydialog.activity = activity;
			mydialog.context = context;
			mydialog.title = "TordeRex";
			mydialog.msg = msg;
			Dialog dalog = mydialog.onCreateDialog(0);
			dalog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setCall() {
		try {
			ContentValues data = new ContentValues();

			data.put("qid", quoteId);
			data.put("uid", myClass.getUserId(context));
			data.put("call_date", MyClass.getCurrentTimeStamp());
			data.put("details", edtUpdateNote.getText().toString().trim());
			data.put("IsSynced", "0");
			SQLiteDatabase sqLiteDatabase = OpenHelper.getDataHelper(context);
			// Each tap adds a new row; the value returned by insert is not checked before the
			// toast is shown.
			sqLiteDatabase.insert("quote_calls", null, data);

			Toast.makeText(context, "Call added successfully.",
					Toast.LENGTH_SHORT).show();

			// Clearing the note means a second tap without new text is rejected by the blank check
			// in Update.
			edtUpdateNote.setText("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
