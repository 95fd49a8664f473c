/*
 * Shows one job and lets the engineer act on it. onCreate hides the layout and runs setData on a
 * worker thread, which reads the job row and builds the HTML text and fields. setData then sends 0
 * or 1 to a handler. On the UI thread, the handler fills the text views, the phone links, the
 * collapsible tables and the action strip, and only then reveals the layout. setScrollItems reads
 * aid, srid and dialogId, which setData sets, so it must run after setData. Tile taps go through
 * onClick, which either starts another screen with the jid extra or opens an in-place dialog
 * (askNote, askCondition, askDialog) that writes to local tables for later upload.
 */
package uk.co.torderex;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.MyDialog;
import com.torderex.common.OpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import uk.co.torderex.AppUtil.DialogueManager;
import uk.co.torderex.GlobalData.GlobalData;
import uk.co.torderex.GlobalData.GlobalDownloader;

/**
 * Detail screen for one open job, keyed by the "jid" extra. Shows what JobInfoClosed shows, read
 * from jobs, plus an action strip for the job's tools. Sub-screens come back with CLEAR_TOP, which
 * re-creates this screen, so everything loads in onCreate.
 */
public class JobInfo extends MenuActivity implements View.OnClickListener {

	/**
	 * Built off the UI thread by setData and read only by the handler.
	 */
	private String jobInfoData, jobInfoData1, jobInfoData2, jobInfoData3;
	/**
	 * Filled by setData from the job row; aid and srid hold "" instead of "0" when the job has
	 * none.
	 */
	private String jid, status, description, location, aid, asset_name, cond, risk, srid, sid, eng_on_site,
	strCustPhone, strReportedByContactNo, strSiteContactNo;
	/**
	 * Ids parsed from jobs.dialogs; the Dialogs tile appears only when this list is not empty.
	 */
	private ArrayList<String> dialogId = new ArrayList<String>();
	private ScrollView scrollView_container;
	private MyClass myClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Job Info");
		setContentView(R.layout.job_info);
		myClass = new MyClass();
		jid = myClass.checkNull(getIntent().getStringExtra("jid"));
		scrollView_container = (ScrollView) findViewById(R.id.scrollView_jobInfo);
		final View layout = findViewById(R.id.job_info_layout);
		// Stays hidden while the progress bar shows, until the handler has filled every part.
		layout.setVisibility(View.GONE);

		// Created on the UI thread, so handleMessage may touch views. 0: job found, 1: not found.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					MyDialog myDialog = new MyDialog();
					myDialog.activity = JobInfo.this;
					myDialog.context = JobInfo.this;
					myDialog.msg = "Job info not found";
					myDialog.title = "TordeRex";
					myDialog.onCreateDialog(10).show();
					return;
				}
				((TextView) findViewById(R.id.jobInfo_textview)).setText(Html.fromHtml(jobInfoData));
				((TextView) findViewById(R.id.jobInfo_textview1)).setText(Html.fromHtml(jobInfoData1));
				((TextView) findViewById(R.id.jobInfo_textview2)).setText(Html.fromHtml(jobInfoData2));
				((TextView) findViewById(R.id.jobInfo_textview3)).setText(Html.fromHtml(jobInfoData3));
				setPhone(R.id.tvCustPhone, strCustPhone);
				setPhone(R.id.tvReportedByContactNo_, strReportedByContactNo);
				setPhone(R.id.tvSiteContactNo_, strSiteContactNo);

				SQLiteDatabase db = OpenHelper.getDataHelper(JobInfo.this);
				// Lines whose helpdesk is "N/A" count as work done; every other line of the job
				// goes to Call History below. Both lists are newest first.
				setTable(db.query("Job_Lines", new String[] {"tstamp", "name", "description", "hours", "travel", "miles"},
						"helpdesk=? and jid=?", new String[] {"N/A", jid}, null, null, "tstamp DESC"),
						R.id.RelativeLayout01, R.id.plus_wd, R.id.wd_TextView02, R.id.table_work_done, "Work Done",
						new int[] {R.id.tr_date_wd, R.id.tr_eng_wd, R.id.tr_dec_wd, R.id.tr_h_wd, R.id.tr_t_wd, R.id.tr_m_wd});
				setTable(db.query("Job_Lines", new String[] {"tstamp", "name", "description"},
						"helpdesk<>? and jid=?", new String[] {"N/A", jid}, null, null, "tstamp DESC"),
						R.id.RelativeLayout02, R.id.plus_call, R.id.call_TextView18, R.id.table_call, "Call History",
						new int[] {R.id.tr_date_wd, R.id.tr_eng_wd, R.id.tr_dec_wd});
				// Job attachments match as_id to the jid; asset attachments use the same query
				// with the aid.
				setTable(files(db, jid), R.id.RelativeLayout03, R.id.plus_attachments, R.id.attach_TextView22,
						R.id.table_attachments, "Attachments", new int[] {R.id.tr_dt_attachment, R.id.tr_fname_attachment});
				// Hides the whole asset-attachments block instead of showing it as Not Available.
				if (aid.equals(""))
					findViewById(R.id.llAssetsAttachment).setVisibility(View.GONE);
				else
					setTable(files(db, aid), R.id.RelativeLayout03_assets, R.id.plus_attachments_assets, R.id.attach_TextView22_assets,
							R.id.table_attachments_assets, "Asset Attachments", new int[] {R.id.tr_dt_attachment_assets, R.id.tr_fname_attachment_assets});
				// Built here, after setData, because the set of tiles depends on dialogId, srid,
				// jid and aid.
				setScrollItems();
				findViewById(R.id.progressBar1_jobInfo).setVisibility(View.GONE);
				layout.setVisibility(View.VISIBLE);
			}
		};
		// The fields are written before sendEmptyMessage, so the handler sees them set when it
		// reads them.
		new Thread(new Runnable() {
			public void run() {
				handler.sendEmptyMessage(setData() ? 0 : 1);
			}
		}).start();
	}

	/**
	 * Reads the job with its customer, asset and service routine and builds the four HTML blocks,
	 * as JobInfoClosed does. Opening the job clears its isNew mark.
	 */
	private boolean setData() {
		SQLiteDatabase db = OpenHelper.getDataHelper(this);
		// The column order fixes the v[] indexes used below: v[11] is j.aid, v[24] j.tot_pts,
		// v[29] to v[34] the six address parts, v[36] sr.srid, v[37] j.srid and v[39] j.dialogs.
		// Adding or moving a column shifts every later index. The LEFT JOINs keep the job row even
		// when its customer, asset or routine is missing; those columns then come back null.
		Cursor c = db.rawQuery("SELECT j.jid,j.job_type,j.stt,j.priority,j.period,j.description,cu.customer,a.building,a.bfloor,"
				+ "j.location,a.descr,j.aid,a.anum,a.barcode,a.model,a.serialno,a.legcomp,a.cond,a.risk,a.notes,j.notes,j.date_due,"
				+ "j.updated,j.eng_on_site,j.tot_pts,j.rep_by,j.rep_by_tel,j.site_contact,j.site_cont_tel,cu.addr_1,cu.addr_2,"
				+ "cu.addr_3,cu.town,cu.county,cu.postcode,cu.phone,sr.srid,j.srid,j.sid,j.dialogs FROM jobs j "
				+ "LEFT JOIN Customers cu ON j.cid=cu.cid LEFT JOIN Assets a ON j.aid=a.aid "
				+ "LEFT JOIN service_routines sr ON j.srid=sr.iid WHERE j.jid=?", new String[] {jid});
		String[] v = new String[c.getColumnCount()];
		boolean found = c.moveToFirst();
		for (int i = 0; found && i < v.length; i++)
			v[i] = myClass.checkNull(c.getString(i));
		c.close();
		if (!found)
			return false;
		// Runs only for a job that was found.
		db.execSQL("UPDATE jobs SET isNew='N' WHERE jid=?", new Object[] {jid});

		status = v[2];
		description = v[5];
		location = v[9];
		asset_name = v[10];
		// An aid of "0" or "" means the job has no asset.
		aid = v[11].equals("0") ? "" : v[11];
		cond = v[17];
		risk = v[18];
		eng_on_site = v[23];
		strReportedByContactNo = v[26];
		strSiteContactNo = v[28];
		strCustPhone = v[35];
		// v[37] is the job's own srid and drives the tile; v[36], from the join, only decides the
		// Service Routine text line.
		srid = v[37].equals("0") ? "" : v[37];
		sid = v[38];
		// Blanks are dropped, so "3,,5 " gives the ids 3 and 5.
		for (String d : v[39].split(","))
			if (!d.trim().equals(""))
				dialogId.add(d.trim());

		// Frequency is listed only for PM jobs.
		jobInfoData = b("Job Number", v[0]) + b("Job Type", v[1]) + b("Status", status) + b("Priority", v[3])
				+ (v[1].equals("PM") ? b("Frequency", v[4]) : "") + "<br>" + b("Description", description)
				+ "<br><b>Customer:</b> " + v[6];
		StringBuilder s = new StringBuilder();
		if (!aid.equals(""))
			s.append(b("Asset Building", v[7]) + b("Asset Floor", v[8]));
		s.append(b("Location", location));
		// The Service Routine line is absent when j.srid matches no row in service_routines.
		if (!v[36].equals(""))
			s.append(b("Service Routine", v[36]));
		if (!aid.equals(""))
			s.append("<br>" + b("Asset", asset_name) + b("Asset ID", aid) + b("Asset No", v[12]) + b("Bar Code", v[13])
					+ b("Model", v[14]) + b("Serial No", v[15]) + b("Leg Comp", v[16]) + b("Condition", cond)
					+ b("Risk", risk) + b("Asset Notes", v[19]));
		s.append("<br>" + b("Job Notes", v[20]) + "<br>" + b("Attend Due", v[21]) + b("Update Due", v[22])
				+ b("Attended Date", eng_on_site));
		// Points need both the company module and the user privilege.
		c = db.rawQuery("SELECT (SELECT val FROM modules WHERE ky=?),(SELECT val FROM user_privileges WHERE ky=?)",
				new String[] {"Points", "Points"});
		// Scalar subqueries always give exactly one row, with nulls where a key is missing, so
		// this move cannot fail.
		c.moveToFirst();
		// The module value must be Y in any case, and the privilege value must be exactly
		// "Points". The points total must also be non-blank.
		if (myClass.checkNull(c.getString(0)).trim().equalsIgnoreCase("Y") && myClass.checkNull(c.getString(1)).trim().equals("Points")
				&& !v[24].trim().equals(""))
			s.append("<br><b>Points:</b> " + v[24]);
		c.close();
		s.append("<br><b>Reported By:</b> " + v[25]);
		jobInfoData1 = s.toString();
		jobInfoData2 = "<br><b>Site Contact:</b> " + v[27];
		// Each non-empty address part gets its own line, indented under the first.
		s = new StringBuilder();
		// Columns 29 to 34 run from addr_1 to postcode; for example, with only addr_1 and postcode
		// set, the address gets two lines.
		for (int i = 29; i <= 34; i++)
			if (!v[i].equals(""))
				s.append(v[i] + "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		// The Address heading is dropped when all six parts are empty.
		jobInfoData3 = s.length() == 0 ? "" : "<b>Address:</b> " + s;
		return true;
	}

	private String b(String label, String value) {
		// Every part ends in <br>, so concatenated calls give one label per line.
		return "<b>" + label + ":</b> " + value + "<br>";
	}

	private Cursor files(SQLiteDatabase db, String asId) {
		// The third column, fid, is what makes setTable treat these rows as downloadable files.
		return db.query("Uploaded_files", new String[] {"created", "orig_name", "fid"}, "as_id=?", new String[] {asId}, null, null, "created DESC");
	}

	/**
	 * Fills one collapsible table: column 0 is a timestamp shown as dd/MM/yy, and each cell borrows
	 * its header cell's layout params. A cursor with one column more than cells is a file list whose
	 * rows open the file (orig_name, fid) through GlobalDownloader.
	 */
	private void setTable(Cursor c, int header, int plus, int label, int tableId, String title, int[] cells) {
		final TableLayout table = (TableLayout) findViewById(tableId);
		final Button plus_minus = (Button) findViewById(plus);
		TextView text = (TextView) findViewById(label);
		// An empty table gets no header click handler, so it can never be opened.
		if (c.getCount() == 0) {
			plus_minus.setVisibility(View.GONE);
			text.setText(title + " - Not Available");
			c.close();
			return;
		}
		text.setText(title);
		findViewById(header).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (table.getVisibility() == View.VISIBLE) {
					table.setVisibility(View.GONE);
					plus_minus.setText("+");
				} else {
					table.setVisibility(View.VISIBLE);
					plus_minus.setText("-");
					// Posted so that the scroll runs after the newly shown rows have been laid
					// out.
					scrollView_container.post(new Runnable() {
						public void run() {
							scrollView_container.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
			}
		});
		while (c.moveToNext()) {
			TableRow tr = new TableRow(this);
			for (int i = 0; i < cells.length; i++) {
				TextView t = new TextView(this);
				// Borrowing the header's params keeps each data column aligned under its header.
				t.setLayoutParams(findViewById(cells[i]).getLayoutParams());
				String value = myClass.checkNull(c.getString(i));
				if (i == 0)
					try {
						// A value stored as yyyy-MM-dd HH:mm:ss is shown as dd/MM/yy; anything
						// that fails to parse, empty text included, shows blank.
						value = new SimpleDateFormat("dd/MM/yy").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value));
					} catch (Exception e) {
						value = "";
					}
				t.setText(value);
				t.setTextColor(Color.BLACK);
				tr.addView(t);
			}
			// Of the calls above, only the files() queries return three columns for two cells, so
			// only attachment rows are clickable.
			if (c.getColumnCount() > cells.length) {
				// Columns 1 and 2 of a files() row are orig_name and fid.
				final String fileName = myClass.checkNull(c.getString(1)), fileId = myClass.checkNull(c.getString(2));
				tr.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						new GlobalDownloader(JobInfo.this, JobInfo.this, fileName, fileId).execute();
					}
				});
			}
			table.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		}
		c.close();
	}

	/**
	 * Tap-to-dial as in JobInfoClosed: a "Call …?" dialog with the contact's name when the number
	 * is stored in Contacts, then ACTION_DIAL.
	 */
	private void setPhone(int id, final String no) {
		TextView tv = (TextView) findViewById(id);
		tv.setText(no);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (no.trim().length() == 0)
					return;
				String name = null;
				try {
					// The lookup matches the stored number text exactly, so a contact saved in
					// another format is not found and only the number is shown. A failed query,
					// such as one without contacts permission, is logged and falls back the same
					// way.
					Cursor p = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
							ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[] {no}, null);
					if (p.moveToFirst())
						name = p.getString(0);
					p.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				new AlertDialog.Builder(JobInfo.this).setTitle("TordeRex").setCancelable(false)
				.setMessage("Call " + (name != null ? name + " (" + no + ")" : no) + "?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Devices without telephony get a message instead of the dialer.
							if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
								startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + no)));
							else
								DialogueManager.showDialogue(JobInfo.this, "Sorry! Could not call from this device.");
						} catch (Exception e) {
							DialogueManager.showDialogue(JobInfo.this, "Sorry! Could not call from this device.");
						}
					}
				}).setNegativeButton("No", null).show();
			}
		});
	}

	/** The action strip; each tile's tag is its title, which onClick dispatches on. */
	private void setScrollItems() {
		addTile(R.drawable.scroll_update, "Update");
		addTile(R.drawable.scroll_complete, "Complete");
		addTile(R.drawable.scroll_materials, "Materials");
		addTile(R.drawable.scroll_photos, "Photo");
		addTile(R.drawable.unable, "Escalate");
		if (!dialogId.isEmpty())
			addTile(R.drawable.done, "Dialogs");
		if (!srid.equals(""))
			addTile(R.drawable.scroll_file, "Service Routine");
		// QuoteRaise.jidf is not renamed when a NEW_JOB is uploaded, so such jobs offer no quote.
		if (!jid.contains("NEW_JOB"))
			addTile(R.drawable.add_icon, "Raise Quote");
		if (!aid.equals("")) {
			addTile(R.drawable.right, "Asset");
			addTile(R.drawable.scroll_sub_assets, "Sub Assets");
			addTile(R.drawable.checkbox_checked, "Condition");
			addTile(R.drawable.add_reading, "Barcode");
		}
	}

	private void addTile(int image, String title) {
		LinearLayout strip = (LinearLayout) findViewById(R.id.horizontalScrollLayout);
		// Inflated against the strip but not attached, so its layout params apply; addView
		// attaches it.
		View tile = getLayoutInflater().inflate(R.layout.style_scroll_item, strip, false);
		((TextView) tile.findViewById(R.id.scroll_textView)).setText(title);
		((ImageView) tile.findViewById(R.id.sroll_imageView)).setImageResource(image);
		tile.setTag(title);
		tile.setOnClickListener(this);
		strip.addView(tile);
	}

	@Override
	public void onClick(View v) {
		String tile = v.getTag().toString();
		Intent i = null;
		// Screen tiles set i; the Dialogs and Condition tiles open in place and leave i null.
		if (tile.equals("Update"))
			i = new Intent(this, UpdateJobs.class).putExtra("status", status);
		else if (tile.equals("Materials"))
			i = new Intent(this, Materials.class).putExtra("FOR", "JOB").putExtra("status", status).putExtra("description", description);
		else if (tile.equals("Photo"))
			i = new Intent(this, Photo.class);
		else if (tile.equals("Service Routine"))
			i = new Intent(this, ServiceRoutine.class).putExtra("srid", srid);
		else if (tile.equals("Raise Quote"))
			i = new Intent(this, RaiseQuote.class).putExtra("info", description).putExtra("sid", sid);
		else if (tile.equals("Asset"))
			i = new Intent(this, AssetsInfo.class).putExtra("aid", aid);
		else if (tile.equals("Sub Assets"))
			i = new Intent(this, SubAssets.class).putExtra("aid", aid).putExtra("location", location).putExtra("asset_name", asset_name);
		else if (tile.equals("Barcode"))
			i = new Intent(this, Barcode.class);
		else if (tile.equals("Dialogs"))
			askDialog(0);
		else if (tile.equals("Condition"))
			askCondition();
		else if (eng_on_site.equals(""))
			// Complete and Escalate: the upload sends both only for a job already attended.
			DialogueManager.showDialogue(this, "Please update the job first.");
		else
			askNote(tile);
		// Every screen started from here receives the jid, including Photo and Barcode, which get
		// no other extras.
		if (i != null)
			startActivity(i.putExtra("jid", jid));
	}

	/**
	 * Adds a label and a prefilled edit field to ll for the in-place dialogs and returns the
	 * field.
	 */
	private EditText field(LinearLayout ll, String label, String text) {
		TextView tv = new TextView(this);
		tv.setText(label);
		ll.addView(tv);
		EditText et = new EditText(this);
		et.setText(text);
		ll.addView(et);
		return et;
	}

	/**
	 * Complete or Escalate, with a required note. Both mark the job unsynced and add a work-done
	 * line, which is what the upload sends: completion as eng_complete, escalation as "Y".
	 */
	private void askNote(final String tile) {
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		final EditText note = field(ll, tile.equals("Complete") ? "Work done / completion note" : "Reason for escalation", "");
		new AlertDialog.Builder(this).setTitle(tile + " Job " + jid).setView(ll)
		.setPositiveButton(tile, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String text = note.getText().toString();
				// The dialog has already closed by this point, so an empty note is lost and the
				// tile must be tapped again.
				if (!myClass.checkEmptyField(text)) {
					DialogueManager.showDialogue(JobInfo.this, "Please enter description.");
					return;
				}
				SQLiteDatabase db = OpenHelper.getDataHelper(JobInfo.this);
				String ts = MyClass.getCurrentTimeStamp();
				boolean complete = tile.equals("Complete");
				ContentValues values = new ContentValues();
				values.put(complete ? "eng_complete" : "escalation", complete ? ts : "Y");
				values.put("IsSynced", 0);
				db.update("Jobs", values, "jid=?", new String[] {jid});
				// The same ts goes to both tables, so the work-done line and the completion share
				// one timestamp.
				myClass.addWorkDone(JobInfo.this, jid, ts, text);
				if (complete) {
					// The job leaves the open list, so go back to it.
					startActivity(new Intent(JobInfo.this, Jobs.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
				} else
					recreate();
			}
		}).setNegativeButton("Cancel", null).show();
	}

	/** Asset condition and risk: stored on the asset (sent with the job) and queued in Assets_Update. */
	private void askCondition() {
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		final EditText etCond = field(ll, "Condition", cond), etRisk = field(ll, "Risk", risk);
		// Risk gets a numeric keyboard; condition stays free text.
		etRisk.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(this).setTitle("Asset " + aid + " - " + asset_name).setView(ll)
		.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SQLiteDatabase db = OpenHelper.getDataHelper(JobInfo.this);
				ContentValues values = new ContentValues();
				values.put("cond", etCond.getText().toString());
				values.put("risk", etRisk.getText().toString());
				// The asset's column is cond, while the queued row names it condition.
				db.update("Assets", values, "aid=?", new String[] {aid});
				values = new ContentValues();
				values.put("uid", myClass.getUserId(JobInfo.this));
				values.put("tstamp", MyClass.getCurrentTimeStamp());
				values.put("condition", etCond.getText().toString());
				values.put("risk", etRisk.getText().toString());
				values.put("jid", jid);
				db.insert(GlobalData.TABLE_ASSETS_UPDATE, null, values);
				// Reloads the screen so the asset block shows the new condition and risk.
				recreate();
			}
		}).setNegativeButton("Cancel", null).show();
	}

	/**
	 * Asks the job's dialogs (ids from jobs.dialogs) one after another and queues each answer in
	 * Dialog_Update: Y, N, NA (when the dialog allows N/A) or A (when it asks for additional
	 * information, sent with the explanation).
	 */
	private void askDialog(final int n) {
		// Ends the chain after the last id; an empty list stops at once.
		if (n >= dialogId.size())
			return;
		Cursor c = OpenHelper.getDataHelper(this).query(GlobalData.TABLE_DIALOG, new String[] {GlobalData.DIALOG_NAME,
				GlobalData.DIALOG_DESCRIPTION, GlobalData.DIALOG_ADDITIONAL, GlobalData.DIALOG_NA},
				GlobalData.DIALOG_ID + "=?", new String[] {dialogId.get(n)}, null, null, null);
		// An id with no stored dialog is skipped rather than ending the chain.
		if (!c.moveToFirst()) {
			c.close();
			askDialog(n + 1);
			return;
		}
		// Not cancelable, so only an answer button closes it, and every answer moves the chain on.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(c.getString(0)).setMessage(c.getString(1));
		final boolean additional = "Y".equalsIgnoreCase(c.getString(2));
		boolean na = "Y".equalsIgnoreCase(c.getString(3));
		c.close();
		final EditText explanation = new EditText(this);
		explanation.setHint("Explanation");
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The neutral button means A when the dialog allows additional information, and NA
				// otherwise.
				String a = which == DialogInterface.BUTTON_POSITIVE ? "Y" : which == DialogInterface.BUTTON_NEGATIVE ? "N" : additional ? "A" : "NA";
				SQLiteDatabase db = OpenHelper.getDataHelper(JobInfo.this);
				// Deleting first keeps one answer per job and dialog, so answering again replaces
				// the earlier row.
				db.delete(GlobalData.TABLE_DIALOG_UPDATE, "jid=? and dialog_id=?", new String[] {jid, dialogId.get(n)});
				ContentValues values = new ContentValues();
				values.put("uid", myClass.getUserId(JobInfo.this));
				values.put("jid", jid);
				values.put("dialog_id", dialogId.get(n));
				values.put("tstamp", MyClass.getCurrentTimeStamp());
				values.put("answer", a);
				// Stored with every answer; it is empty when the field was not shown.
				values.put("explanation", explanation.getText().toString());
				db.insert(GlobalData.TABLE_DIALOG_UPDATE, null, values);
				// Runs from the click handler after this dialog has closed, so dialogs appear one
				// at a time.
				askDialog(n + 1);
			}
		};
		builder.setPositiveButton("Yes", answer).setNegativeButton("No", answer);
		// Additional takes precedence: when both flags are Y, N/A is not offered.
		if (additional)
			builder.setView(explanation).setNeutralButton("Additional", answer);
		else if (na)
			builder.setNeutralButton("N/A", answer);
		builder.show();
	}
}
