/*
 * Records why a patrol job was missed. The job id comes from the "jid" intent extra, and the
 * spinner lists the reasons in Patrol_missed_reason after a leading placeholder. Confirm checks
 * that a reason was chosen or typed, then asks YES/NO. YES stores an unsynced row in
 * Job_patrol_missed and completes the patrol through MyClass. The screen then closes at once when
 * offline, or after AsynkUploadReason reports success. onCreate must run its setup steps in order,
 * because each one needs the views or the database set up before it.
 */
package uk.co.torderex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.util.ArrayList;

import uk.co.torderex.patrol_reason.Dao.AsynkUploadReason;
import uk.co.torderex.tsheet.Dao.OnDownloadDataComplete;

public class PatrolMissedReason extends MenuActivity implements View.OnClickListener {
	private Activity activity = this;
	private Context context = this;
	private Spinner spnrReason;
	private EditText edtOtherReason;
	private Button btnConfirm;
	/**
	 * Filled from the intent in getExData and written, trimmed, into the missed-patrol row in
	 * onConfirm.
	 */
	private String jid = "";
	/**
	 * Opened once in onCreate and shared by setSpinner, which reads the reason list, and
	 * onConfirm, which inserts the missed row.
	 */
	SQLiteDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("Patrol Missed");
		this.setContentView(R.layout.patrol_missed_reason);
		try {
			// The database must be open before setSpinner queries it, so this comes first.
			db = OpenHelper.getDataHelper(context);

			getExData();// get external intent data
			getIds();
			// Attaches the click listener to btnConfirm, so getIds must already have found the
			// views.
			setReg();
			setSpinner();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void getExData() {
		try {
			jid = getIntent().getStringExtra("jid");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getIds() {
		try {
			spnrReason = (Spinner) findViewById(R.id.spnrReason);
			edtOtherReason = (EditText) findViewById(R.id.edtOtherReason);
			btnConfirm = (Button) findViewById(R.id.btnConfirm);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void setReg() {
		try {
			btnConfirm.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {

		try {
			if (v.equals(btnConfirm)) {
				hideSoftKeyboard();
				dialogConfirmation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void hideSoftKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// When no view has focus, getCurrentFocus returns null; the exception is caught and
			// printed, and the keyboard state is left unchanged.
			imm.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus()
					.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void setSpinner() {
		try {
			ArrayList<String> arrReason = new ArrayList<String>();
			// This placeholder is always at index 0 and is the default selection.
			// dialogConfirmation and onConfirm compare against this exact text (case-insensitive),
			// so any change here must be made there too.
			arrReason.add("none selected");
			Cursor cc = null;
			try {
				String MydatabaseQuerry = "Select missed_reason from Patrol_missed_reason order by missed_reason";
				cc = db.rawQuery(MydatabaseQuerry, null);
				// The guard keeps moveToFirst off an empty cursor. With an empty table the spinner
				// holds only the placeholder, so the user has to type a reason.
				if (cc.getCount() > 0) {
					cc.moveToFirst();
					do {
						arrReason.add(cc.getString(0).trim());
					} while (cc.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cc != null) {
					cc.close();
				}
			}
			// The adapter is built even when the query failed, so the spinner still shows at least
			// the placeholder.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, arrReason);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnrReason.setAdapter(adapter);
			spnrReason
					.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(
								android.widget.AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
						}

						@Override
						public void onNothingSelected(
								android.widget.AdapterView<?> arg0) {

						}
					});
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	protected void dialogConfirmation() {
		try {
			// Blocks only when both inputs are empty. For example, the placeholder selected with
			// "gate locked" typed passes, and so does a chosen reason with blank text.
			if (spnrReason
					.getSelectedItem()
					.toString()
					.trim()
					.equalsIgnoreCase("none selected")
					&& edtOtherReason.getText().toString().trim().equals("")) {
				Toast.makeText(context, "Please select a reason or enter one.",
						Toast.LENGTH_SHORT).show();
			} else {
				String msg = "Are you sure you want to mark this "
						+ "Patrol as missed?";
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						context);
				alertDialog.setTitle("TordeRex");
				alertDialog.setIcon(R.drawable.ic_launcher);
				alertDialog.setMessage(msg);
				alertDialog.setPositiveButton("YES",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								onConfirm();
							}
						});
				alertDialog.setNegativeButton("NO",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				alertDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void onConfirm() {
		try {
			String reason = "";

			// A chosen spinner reason wins over typed text. With "Access denied" selected and
			// "gate locked" typed, the stored reason is "Access denied".
			if (spnrReason.getSelectedItem().toString().trim()
					.equalsIgnoreCase("none selected")) {
				reason = edtOtherReason.getText().toString().trim();
			} else {
				reason = spnrReason.getSelectedItem().toString().trim();
			}

			ContentValues cv = new ContentValues();
			cv.put("jid", jid.trim());
			cv.put("missed_reason", reason);
			cv.put("tstamp", MyClass.getCurrentTimeQuoteFormatedDate());
			// "0" leaves the row flagged as not yet uploaded.
			cv.put("IsSynced", "0");

			db.insert("Job_patrol_missed", null, cv);

			// Completing the job (eng_complete and an unsynced job line) sends it with the completed jobs.
			new MyClass().complete_patrols(this, jid, reason);

			// When offline, the screen returns RESULT_OK at once and the row stays unsynced in the
			// local table.
			if (!ConnectivityDetector.isConnectingToInternet(context)) {
				setResult(RESULT_OK);
				finish();
			} else {

				new AsynkUploadReason(context, activity,
						new OnDownloadDataComplete() {

							@Override
							public void onDownloadData(boolean isSuccess) {
								// On a failed upload no result is set and the screen stays open.
								if (isSuccess) {
									setResult(RESULT_OK);
									finish();
								}
							}
						}).execute();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
