/*
 * Activity that marks a quote as complete in the local quotes table. onCreate binds the views,
 * reads the quote id from the launching Intent's "qid" extra, and then checks the quote's labour
 * and material lines to decide whether the value field is shown. The order matters: views must be
 * bound before getExtraIntent writes the header, and quoteId must be set before
 * checkLabourAndMaterial queries by it. SubmitQuote validates the three inputs before
 * completeQuote writes them, sets RESULT_OK and closes the activity.
 */
package uk.co.torderex;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.OpenHelper;

public class QuoteComplete extends MenuActivity {

	private Activity activity = this;
	private Context context = this;

	private EditText edtUpdateNote, edtPONumber, edtQuoteValue;
	private TextView txtQuoteNo;
	private LinearLayout llValue;

	private String quoteId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle("Complete Quote");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quote_complete);

		try {
			getIds();
			getExtraIntent();
			checkLabourAndMaterial();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void getExtraIntent() {
		try {
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			// If the Intent carries no extras, getExtras returns null and the exception is caught
			// below, which leaves quoteId null and the header text unset.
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
			txtQuoteNo = (TextView) findViewById(R.id.txtQuoteNo);
			edtUpdateNote = (EditText) findViewById(R.id.edtUpdateNote);
			edtPONumber = (EditText) findViewById(R.id.edtPONumber);
			edtQuoteValue = (EditText) findViewById(R.id.edtQuoteValue);
			llValue = (LinearLayout) findViewById(R.id.llValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void SubmitQuote(View view) {
		try {
			// Checks run in order and only the first empty field is reported; input made only of
			// whitespace counts as empty after trim.
			if (edtUpdateNote.getText().toString().trim().equals("")) {
				errorMsg("Please enter additional notes.");

			} else if (edtPONumber.getText().toString().trim().equals("")) {
				errorMsg("Please enter PO number.");

			} else if (edtQuoteValue.getText().toString().trim().equals("")) {
				errorMsg("Please enter quote value.");

			} else {
				completeQuote();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each call builds a fresh dialog with the fixed title and shows the given message; no data is
	 * written.
	 */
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

	// The quote value is only asked for when the quote lacks labour or material lines
	private void checkLabourAndMaterial() {
		try {
			SQLiteDatabase sqLiteDatabase = OpenHelper.getDataHelper(context);
			Cursor cursorLabour = sqLiteDatabase
					.rawQuery("SELECT * FROM quote_lines where qid = ?",
							new String[] { String.valueOf(quoteId) });
			Cursor cursorMaterial = sqLiteDatabase
					.rawQuery(
							"SELECT * FROM quote_materials where qid = ?",
							new String[] { String.valueOf(quoteId) });
			try {
				// The value field is hidden only when both tables have at least one row for this
				// qid; for example, 3 labour lines and 0 material lines keep it visible and empty.
				if (cursorLabour.getCount() > 0
						&& cursorMaterial.getCount() > 0) {
					llValue.setVisibility(View.GONE);
					// Filling "0" lets the hidden field pass the non-empty check in SubmitQuote,
					// so "0" is what gets stored as the value.
					edtQuoteValue.setText("0");
				} else {
					llValue.setVisibility(View.VISIBLE);
					edtQuoteValue.setText("");
				}

			} finally {
				// Both cursors are closed here even if reading the counts throws.
				if (cursorLabour != null)
					cursorLabour.close();
				if (cursorMaterial != null)
					cursorMaterial.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the existing quotes row whose qid matches, rather than inserting one; all values are
	 * stored as trimmed text, and IsSynced is reset to "0".
	 */
	private void completeQuote() {
		try {
			ContentValues values = new ContentValues();
			values.put("qid", quoteId);
			values.put("notes", edtUpdateNote.getText().toString().trim());
			values.put("po_number", edtPONumber.getText().toString().trim());
			values.put("value", edtQuoteValue.getText().toString().trim());
			values.put("complete_date", MyClass.getCurrentTimeQuoteFormatedDate());
			values.put("is_complete", "1");
			values.put("IsSynced", "0");
			SQLiteDatabase sqLiteDatabase = OpenHelper.getDataHelper(context);
			// The number of updated rows is not checked, so the toast, result and finish follow
			// even when no row matches quoteId.
			sqLiteDatabase.update("quotes", values, "qid=?",
					new String[] { quoteId });

			Toast.makeText(context, "Quote submitted successfully.",
					Toast.LENGTH_SHORT).show();
			// RESULT_OK is set only on this path; leaving by back press gives the caller the
			// default cancelled result.
			setResult(RESULT_OK);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
