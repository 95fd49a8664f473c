/*
 * Shows the read-only details of one closed job, chosen by the "jid" intent extra. onCreate hides
 * the content, shows a progress bar and calls setData. setData starts a worker thread that reads
 * one joined row from jobsClosed, fills four HTML buffers and several string fields, then sends
 * message 0 (row found) or 1 (no row) to a main-thread Handler. On message 0 the handler renders
 * those fields, makes the three phone numbers tap-to-dial, and builds collapsible work-done,
 * attachment, call-history and asset-attachment tables from Job_Lines and Uploaded_files. Tapping
 * an attachment row starts a GlobalDownloader for that file.
 */
package uk.co.torderex;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.torderex.common.MenuActivity;
import com.torderex.common.MyDialog;
import com.torderex.common.OpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import uk.co.torderex.AppUtil.DialogueManager;
import uk.co.torderex.GlobalData.GlobalDownloader;

public class JobInfoClosed extends MenuActivity {

	/**
	 * HTML fragments written by the worker thread in setData and rendered with Html.fromHtml on
	 * message 0. jobInfoData holds the job header and customer, jobInfoData1 the location, asset,
	 * notes, dates, points and reporter, jobInfoData2 the site contact, and jobInfoData3 the
	 * address.
	 */
	private StringBuffer jobInfoData, jobInfoData1, jobInfoData2, jobInfoData3;
	private TextView tvJobInfo, tvJobInfo1, tvJobInfo2, tvJobInfo3,
	tvCustPhone, tvReportedByContactNo, tvSiteContactNo;
	/**
	 * Built from the comma-separated "dialogs" column: one entry per piece, a single entry when
	 * there is no comma, and an empty list when the column is null or empty.
	 */
	private ArrayList<String> dialogId;
	/**
	 * aid is assigned only when the job's asset number is neither "0" nor empty; otherwise it
	 * stays null and setAssetAttachments hides the asset attachments section.
	 */
	private String srid_name , asset_name , aid;
	/**
	 * Set on the worker thread in setData and read on the main thread once message 0 arrives. The
	 * three phone strings are both displayed and passed to alertForCall.
	 */
	private String job_type, jid , strCustPhone , status , description , location , strReportedByContactNo , strSiteContactNo;
	private ScrollView scrollView_container;
	/**
	 * Created in onCreate on the main thread with no explicit Looper, so it binds to the main
	 * looper and its handleMessage can safely touch views for the worker thread.
	 */
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Job Info");
		setContentView(R.layout.job_info);
		
		// The content stays hidden and the progress bar stays visible until message 0 swaps them.
		final RelativeLayout layout = (RelativeLayout) JobInfoClosed.this.findViewById(R.id.job_info_layout);
		layout.setVisibility(View.GONE);
		
		final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1_jobInfo);
		progressBar.setVisibility(View.VISIBLE);
		
		findViewById(R.id.ll).setVisibility(View.GONE);
		
		srid_name = "";
		scrollView_container = (ScrollView) JobInfoClosed.this.findViewById(R.id.scrollView_jobInfo);
		tvCustPhone = (TextView) this.findViewById(R.id.tvCustPhone);
		tvReportedByContactNo = (TextView) this.findViewById(R.id.tvReportedByContactNo_);
		tvSiteContactNo = (TextView) this.findViewById(R.id.tvSiteContactNo_);
		tvJobInfo = (TextView) this.findViewById(R.id.jobInfo_textview);
		tvJobInfo1= (TextView) this.findViewById(R.id.jobInfo_textview1);
		tvJobInfo2= (TextView) this.findViewById(R.id.jobInfo_textview2);
		tvJobInfo3= (TextView) this.findViewById(R.id.jobInfo_textview3);

		// Message 0 means the buffers and fields are complete; message 1 means no jobsClosed row
		// matched jid.
		handler = new Handler() {

			public void handleMessage(Message msg) {

				super.handleMessage(msg);

				if (msg.what == 0) {
					tvJobInfo.setText(Html.fromHtml(jobInfoData.toString()));

					tvJobInfo1.setText(Html.fromHtml(jobInfoData1.toString()));
					
					tvJobInfo2.setText(Html.fromHtml(jobInfoData2.toString()));

					tvJobInfo3.setText(Html.fromHtml(jobInfoData3.toString()));

					// The string concatenation never shows "null" here, because setData runs every
					// phone value through checkNull before sending message 0.
					tvCustPhone.setText( ""+strCustPhone);

					tvReportedByContactNo.setText(""+ strReportedByContactNo);

					tvSiteContactNo.setText( ""+strSiteContactNo);
					
					tvCustPhone
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									alertForCall(strCustPhone);
								}
							});
					
					tvReportedByContactNo
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertForCall(strReportedByContactNo);
						}
					});
					
					tvSiteContactNo
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertForCall(strSiteContactNo);
						}
					});
					
					// These helpers query the database on the main thread. setAssetAttachments
					// must follow setData's work because it reads aid. The progress bar is hidden
					// only after all the tables are built.
					setWorkDone(jid);
					setAttachments(jid);
					setCallHistory(jid);
					
					// Additional Asset Attachments
					setAssetAttachments();
					progressBar.setVisibility(View.GONE);
					layout.setVisibility(View.VISIBLE);
				}
				else if (msg.what == 1) {
					MyDialog myDialog = new MyDialog();
					myDialog.activity = JobInfoClosed.this;
					myDialog.context = JobInfoClosed.this;
					myDialog.msg="Job info not found";
					myDialog.title="TordeRex";
					Dialog dialog=myDialog.onCreateDialog(10);	
					dialog.show();
				}
			}
		};
		setData();
	}

	/**
	 * Runs the main query off the UI thread and reports back only through handler messages; it
	 * touches no views itself.
	 */
	void setData() {
		Thread myThread = new Thread(new Runnable() {
					@Override
					public void run() {
						String query;
						Intent i = getIntent();
						// If the extra is missing, jid is null and String.valueOf below turns it
						// into the text "null", which normally matches no row, so message 1 is
						// sent.
						jid = i.getStringExtra("jid");
						SQLiteDatabase myDataBase = OpenHelper.getDataHelper(JobInfoClosed.this);
						// The code below reads most columns by position (0 = job number, 11 =
						// asset number, 26 = service routine, 27–30 = reporter and site contact,
						// 31–36 = address parts), so adding, removing or reordering a selected
						// column shifts those reads. Left joins keep the job when the customer,
						// asset or service routine is missing; those columns then come back null
						// and checkNull turns them into "".
						query = "SELECT jid as JobNumber,job_type as JobType,"
								+ "stt as Status,"
								+ "priority as Priority,"
								+ "jobsClosed.period as Frequency,"
								+ "description as Description,"
								+ "Customers.customer As Customer,"
								+ "Assets.building as Building,"
								+ "Assets.bfloor as Floor,"
								+ "jobsClosed.location as Location,"
								+ "Assets.descr as Asset,"
								+ "jobsClosed.aid as AssetNo,"
								+ "Assets.barcode as BarCode,"
								+ "Assets.model as Model,"
								+ "Assets.serialno as SerialNo,"
								+ "Assets.legcomp as LegComp,"
								+ "Assets.cond as Condition,"
								+ "Assets.risk as Risk,"
								+ "Assets.notes As AssetNotes,"
								+ "jobsClosed.notes as JobNotes,"
								+ "date_due As AttendDue,"
								+ "date_due_comp,"
								+ "eng_on_site As Attended_Date,"
								+ "eng_complete,"
								+ "jobsClosed.updated As UpdateDue,"
								+ "jobsClosed.date_due_comp,"
								+ "service_routines.srid as ServiceRoutine,"
								+ "jobsClosed.rep_by as ReportedBy , "
								+ "jobsClosed.rep_by_tel as ReportedNo , "
								+ "jobsClosed.site_contact as StiteContact, "
								+ "jobsClosed.site_cont_tel as SiteContactNo,"
								+ "Customers.addr_1 as Address1,"
								+ "Customers.addr_2 as Address2,"
								+ "Customers.addr_3 as Address3,"
								+ "Customers.town as Town,"
								+ "Customers.county as County,"
								+ "Customers.postcode as Postcode,"
								+ "Customers.phone as phone,Assets.anum as anum "
								+ ",jobsClosed.dialogs,jobsClosed.tot_pts "
								+ "from jobsClosed "
								+ "left join Customers on jobsClosed.cid = Customers.cid "
								+ "left join Assets on jobsClosed.aid = Assets.aid "
								+ "left join service_routines on jobsClosed.srid = service_routines.iid "
								+ "Where jid=?";

						Cursor c = null;
						c = myDataBase.rawQuery(query, new String[]{String.valueOf(JobInfoClosed.this.jid)});
						// The buffers are recreated before any read, so the handler always sees
						// non-null buffers, even if they end up empty.
						jobInfoData = new StringBuffer("");
						jobInfoData1 = new StringBuffer("");
						jobInfoData2 = new StringBuffer("");
						jobInfoData3 = new StringBuffer("");
						// Only the first row is used when more than one matches.
						if (c.getCount() > 0) {
							c.moveToFirst();
							JobInfoClosed.this.jobInfoData.append("<b>Job Number: </b>"+ checkNull(c.getString(0)) + "<br>");
							job_type=checkNull(c.getString(1));
							JobInfoClosed.this.jobInfoData.append("<b>Job Type: </b>"+ job_type+ "<br>");
							status=checkNull(c.getString(2));
							JobInfoClosed.this.jobInfoData.append("<b>Status: </b>"+ status + "<br>");
							JobInfoClosed.this.jobInfoData.append("<b>Priority: </b>"+ checkNull(c.getString(3)) + "<br>");
							// The Frequency line appears only when the job type is exactly "PM"
							// (case-sensitive).
							if (checkNull(c.getString(1)).equals("PM")) {
								JobInfoClosed.this.jobInfoData.append("<b>Frequency: </b>"+ checkNull(c.getString(4)) + "<br>");
							}
							
							description= checkNull(c.getString(5));
							JobInfoClosed.this.jobInfoData.append("<br>"+ "<b>Description:</b> " + description + "<br>");

							
							JobInfoClosed.this.jobInfoData.append("<br>"+ "<b>Customer:</b> " + checkNull(c.getString(6)));							
							strCustPhone=checkNull(c.getString(c.getColumnIndex("phone")));
							
							// Asset starts
							String aidTemp=checkNull(c.getString(11));
							// An asset number of "0" is treated the same as an empty one: the
							// building and floor lines are skipped, and so is the asset block
							// further down.
							if (!aidTemp.equals("0") && !aidTemp.equals("")) {
								JobInfoClosed.this.jobInfoData1.append("<b>Asset Building:</b> " + checkNull(c.getString(7)) + "<br>");
								JobInfoClosed.this.jobInfoData1.append("<b>Asset Floor:</b> " + checkNull(c.getString(8)) + "<br>");
							}

							location = checkNull(c.getString(9));
							JobInfoClosed.this.jobInfoData1.append("<b>Location:</b> " + location + "<br>");
							
							// Column 26 is service_routines.srid; it is empty when the left join
							// found no routine, and the line is then omitted.
							srid_name=checkNull(c.getString(26));
							if (!srid_name.equals("")) {
								JobInfoClosed.this.jobInfoData1.append("<b>Service Routine:</b> " + srid_name + "<br>");
							}
							
							if (!aidTemp.equals("0") && !aidTemp.equals("")) {
								asset_name=checkNull(c.getString(10));
								JobInfoClosed.this.jobInfoData1.append("<br>"+ "<b>Asset:</b> " + asset_name + "<br>");
								
								aid = aidTemp;
								JobInfoClosed.this.jobInfoData1.append("<b>Asset ID:</b> " + aid + "<br>");
								JobInfoClosed.this.jobInfoData1.append("<b>Asset No:</b> "+ checkNull(c.getString(c.getColumnIndex("anum"))) + "<br>");
								JobInfoClosed.this.jobInfoData1	.append("<b>Bar Code:</b> " + checkNull(c.getString(12)) + "<br>");
								JobInfoClosed.this.jobInfoData1.append("<b>Model:</b> " + checkNull(c.getString(13)) + "<br>");
								JobInfoClosed.this.jobInfoData1.append("<b>Serial No:</b> " + checkNull(c.getString(14)) + "<br>");
								JobInfoClosed.this.jobInfoData1.append("<b>Leg Comp:</b> " + checkNull(c.getString(15)) + "<br>");
								JobInfoClosed.this.jobInfoData1.append("<b>Condition:</b> " + checkNull(c.getString(16)) + "<br>");
								JobInfoClosed.this.jobInfoData1.append("<b>Risk:</b> " + checkNull(c.getString(17)) + "<br>");
								JobInfoClosed.this.jobInfoData1.append("<b>Asset Notes:</b> " + checkNull(c.getString(18)) + "<br>");
							}
							// Asset ends
								
							JobInfoClosed.this.jobInfoData1.append("<br>" + "<b>Job Notes:</b> " + checkNull(c.getString(19)) + "<br>");
							JobInfoClosed.this.jobInfoData1.append("<br>" + "<b>Attend Due:</b> "+ checkNull(c.getString(20)) + "<br>");
							JobInfoClosed.this.jobInfoData1.append("<b>Update Due:</b> " + checkNull(c.getString(24)) + "<br>");							
							JobInfoClosed.this.jobInfoData1.append("<b>Attended Date:</b> "+ checkNull(c.getString(22)) + "<br>");						
							
							// Points Requirement Start
							
							String points = checkNull(c.getString(c.getColumnIndex("tot_pts")));
							
							// The points line needs both checkPoints() to be true and a non-blank
							// tot_pts. checkPoints runs two extra queries on this worker thread.
							if(checkPoints())
								if(!points.trim().equals(""))
									JobInfoClosed.this.jobInfoData1.append("<br>" + "<b>Points:</b> "+ points);
							
							// Points Requirement End
							
							JobInfoClosed.this.jobInfoData1.append("<br>" + "<b>Reported By:</b> " + checkNull(c.getString(27)));
							strReportedByContactNo = checkNull(c.getString(28));
							
							JobInfoClosed.this.jobInfoData2.append("<br>" + "<b>Site Contact:</b> "+ checkNull(c.getString(29)));
							strSiteContactNo = checkNull(c.getString(30));

							// Joining the six parts only tests whether all of them are empty; the
							// displayed text is built separately with addressLine, which skips
							// null or empty parts.
							String address = checkNull(c.getString(31))
									+ checkNull(c.getString(32))
									+ checkNull(c.getString(33))
									+ checkNull(c.getString(34))
									+ checkNull(c.getString(35))
									+ checkNull(c.getString(36));

							if (!address.equals("")) {
								JobInfoClosed.this.jobInfoData3.append("<b>Address:</b> "
												+ addressLine(c.getString(31))
												+ addressLine(c.getString(32))
												+ addressLine(c.getString(33))
												+ addressLine(c.getString(34))
												+ addressLine(c.getString(35))
												+ addressLine(c.getString(36)));
							}

							
							dialogId = new ArrayList<String>();
							
							String strDialog = checkNull(c.getString(c.getColumnIndex("dialogs")));
							// After checkNull, strDialog is never null, so only the length check
							// matters. split drops trailing empty pieces, so "12,15," gives the
							// two entries "12" and "15", but an empty piece between commas is
							// kept.
							if (strDialog != null && strDialog.length() > 0) {
								if (strDialog.contains(",")) {
									String dialogs[] = strDialog.split(",");
									for (int i1 = 0; i1 < dialogs.length; i1++) {
										dialogId.add(dialogs[i1]);
									}
								} else {
									dialogId.add(strDialog);
								}
							}
							// The cursor is closed before the message is sent, so the handler
							// never depends on it.
							c.close();
							handler.sendEmptyMessage(0);

						} else {
							c.close();
							handler.sendEmptyMessage(1);
						}

					}
				});
		// Priority 4 is one step below Thread.NORM_PRIORITY (5), so this load yields slightly to
		// the UI thread.
		myThread.setPriority(4);
		myThread.start();
	}

	/**
	 * Returns true only when the modules row for ky='Points' has a val that trims to "Y" (any
	 * case) and the user_privileges row for ky='Points' has a val that trims to exactly "Points"
	 * (case-sensitive). A missing row, a failed query or a failure to open the database leaves a
	 * value at "" or returns early, giving false. A null val makes trim throw, which the last
	 * catch turns into false.
	 */
	private boolean checkPoints(){
		boolean bln = false;
		SQLiteDatabase myDbHelper;
		try {
			myDbHelper = OpenHelper.getDataHelper(this);
		} catch (Exception e) {
			e.printStackTrace();
			return bln;
		}
		Cursor cursor=null;
		String str="";
		String strCompanyInfo="";
		try {
			cursor = myDbHelper.rawQuery("Select val from modules where ky='Points'",null);
			try {
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					strCompanyInfo = cursor.getString(0);
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			cursor = myDbHelper.rawQuery("Select val from user_privileges where ky='Points'",null);
			try {
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					str = cursor.getString(0);
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if(strCompanyInfo.trim().equalsIgnoreCase("Y")) {
				if(str.trim().equals("Points")){
					bln = true;
				} else
					bln=false;
			} else
				bln =false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bln;
	}
	
	/**
	 * Maps null to "" so the values can be concatenated into HTML and compared with equals without
	 * null checks.
	 */
	String checkNull(String data) {
		if (data == null)
			data = "";
		return data;
	}
	
	/**
	 * Returns "" for a null or empty part; otherwise the part followed by a line break and an indent of
	 * non-breaking spaces.
	 */
	String addressLine(String data) {
		// Every non-empty part, including the last one, gets the break and indent, so the address
		// text ends with a trailing break.
		if (data == null || data.equals(""))
			data = "";
		else
			data = data + "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
		return data;
	}
	
	
	/**
	 * Fills the work-done table from Job_Lines rows of this job whose helpdesk is exactly "N/A",
	 * newest tstamp first. Because the projection is null, the code reads columns by the table's
	 * own order: column 2 is parsed as a timestamp, and columns 7, 6, 3, 4 and 5 fill the other
	 * five cells.
	 */
	void setWorkDone(String jid){
		SQLiteDatabase db = OpenHelper.getDataHelper(JobInfoClosed.this);
		Cursor cursor=db.query("Job_Lines", null, "helpdesk=? and jid=?", new String[]{"N/A",jid},null,null, "tstamp DESC");
		final TableLayout table=(TableLayout)findViewById(R.id.table_work_done);
		final Button plus_minus=(Button)findViewById(R.id.plus_wd);
		TextView work_done_text=(TextView)findViewById(R.id.wd_TextView02);
		// With no rows, the toggle button is hidden and no click listener is attached, so the
		// header cannot expand an empty table.
		if(cursor.getCount()==0){
			plus_minus.setVisibility(View.GONE);
			work_done_text.setText("Work Done - Not Available");
			cursor.close();
		}
		else {
			work_done_text.setText("Work Done");
			plus_minus.setVisibility(View.VISIBLE);
			// Tapping the header flips the table between hidden and shown and sets the button to
			// "+" or "-". The scroll is posted so that it runs after the newly visible table has
			// been laid out.
			findViewById(R.id.RelativeLayout01).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(table.getVisibility()==View.VISIBLE){
						table.setVisibility(View.GONE);
						plus_minus.setText("+");
					}
					else{
						table.setVisibility(View.VISIBLE);	
						plus_minus.setText("-");
						scrollView_container.post(new Runnable() {
						    @Override
						    public void run() {
						    	scrollView_container.fullScroll(ScrollView.FOCUS_DOWN);
						    }
						});
					}
				}
			});
			// The timestamp must parse with the pattern "yyyy-MM-dd HH:mm:ss" and is redisplayed
			// as dd/MM/yy. Empty or differently formatted text throws ParseException, which leaves
			// the date cell blank.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The do-while is safe here only because the count was checked to be non-zero, so
			// moveToFirst lands on a row.
			cursor.moveToFirst();
			do{
				TableRow tr=new TableRow(this);
				TextView t1=new TextView(this);
				// Each new cell copies the layout params of a header cell in the layout, so the
				// data columns line up with the headers.
				t1.setLayoutParams(findViewById(R.id.tr_date_wd).getLayoutParams());
				String outputTextDate = "";
				try {
					Date d = format.parse(checkNull(cursor.getString(2)));
					SimpleDateFormat form1 = new SimpleDateFormat("dd/MM/yy");
					outputTextDate = form1.format(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				t1.setText(outputTextDate);
				t1.setTextColor(Color.BLACK);
				
				TextView t2=new TextView(this);
				t2.setLayoutParams(findViewById(R.id.tr_eng_wd).getLayoutParams());
				t2.setText(checkNull(cursor.getString(7)));
				t2.setTextColor(Color.BLACK);
				
				TextView t3=new TextView(this);
				t3.setLayoutParams(findViewById(R.id.tr_dec_wd).getLayoutParams());
				t3.setText(checkNull(cursor.getString(6)));
				t3.setTextColor(Color.BLACK);
				
				TextView t4=new TextView(this);
				t4.setLayoutParams(findViewById(R.id.tr_h_wd).getLayoutParams());
				t4.setText(checkNull(cursor.getString(3)));
				t4.setTextColor(Color.BLACK);
				
				TextView t5=new TextView(this);
				t5.setLayoutParams(findViewById(R.id.tr_t_wd).getLayoutParams());
				t5.setText(checkNull(cursor.getString(4)));
				t5.setTextColor(Color.BLACK);
				
				TextView t6=new TextView(this);
				t6.setLayoutParams(findViewById(R.id.tr_m_wd).getLayoutParams());
				t6.setText(checkNull(cursor.getString(5)));
				t6.setTextColor(Color.BLACK);
				
				
				tr.addView(t1);
				tr.addView(t2);
				tr.addView(t3);
				tr.addView(t4);
				tr.addView(t5);
				tr.addView(t6);
				
				
				table.addView(tr,new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			}while(cursor.moveToNext());
			cursor.close();
		}
	}
	
	/**
	 * Same pattern as setWorkDone, for the rows whose helpdesk is not "N/A". In SQL, NULL <> 'N/A'
	 * is not true, so rows with a null helpdesk appear in neither this table nor the work-done
	 * table.
	 */
	void setCallHistory(String jid) {
		SQLiteDatabase db = OpenHelper.getDataHelper(JobInfoClosed.this);
		Cursor cursor=db.query("Job_Lines", null, "helpdesk<>? and jid=?",new String[] {"N/A",jid}, null, null, "tstamp DESC");
		final TableLayout table=(TableLayout)findViewById(R.id.table_call);
		final Button plus_minus=(Button)findViewById(R.id.plus_call);
		TextView call_history_text=(TextView)findViewById(R.id.call_TextView18);
		if(cursor.getCount()==0){
			plus_minus.setVisibility(View.GONE);
			call_history_text.setText("Call History - Not Available");
			cursor.close();
		}
		else{
			call_history_text.setText("Call History");
			plus_minus.setVisibility(View.VISIBLE);
			findViewById(R.id.RelativeLayout02).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(table.getVisibility()==View.VISIBLE){
						table.setVisibility(View.GONE);
						plus_minus.setText("+");
					}
					else{
						table.setVisibility(View.VISIBLE);	
						plus_minus.setText("-");
						scrollView_container.post(new Runnable() {
						    @Override
						    public void run() {
						    	scrollView_container.fullScroll(ScrollView.FOCUS_DOWN);
						    }
						});
					}
				}
			});
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cursor.moveToFirst();
			do{
				TableRow tr=new TableRow(this);
				TextView t1=new TextView(this);
				// This table reuses the work-done header cells' layout params and fills only three
				// columns: the date, column 7 and column 6.
				t1.setLayoutParams(findViewById(R.id.tr_date_wd).getLayoutParams());
				String outputTextDate = "";
				try {
					Date d = format.parse(checkNull(cursor.getString(2)));
					SimpleDateFormat form1 = new SimpleDateFormat("dd/MM/yy");
					outputTextDate = form1.format(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				t1.setText(outputTextDate);
				t1.setTextColor(Color.BLACK);
				
				TextView t2=new TextView(this);
				t2.setLayoutParams(findViewById(R.id.tr_eng_wd).getLayoutParams());
				t2.setText(checkNull(cursor.getString(7)));
				t2.setTextColor(Color.BLACK);
				
				TextView t3=new TextView(this);
				t3.setLayoutParams(findViewById(R.id.tr_dec_wd).getLayoutParams());
				t3.setText(checkNull(cursor.getString(6)));
				t3.setTextColor(Color.BLACK);
				
				tr.addView(t1);
				tr.addView(t2);
				tr.addView(t3);
				
				table.addView(tr,new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			}while(cursor.moveToNext());
			cursor.close();
		}
	}
	
	/**
	 * Lists Uploaded_files rows whose as_id equals the job id, newest created first. The explicit
	 * projection makes indices 0, 1 and 2 the created, orig_name and fid columns.
	 */
	void setAttachments(String jid){
		SQLiteDatabase db = OpenHelper.getDataHelper(JobInfoClosed.this);
		Cursor cursor=db.query("Uploaded_files",new String[]{"created","orig_name","fid"}, "as_id=?",new String[]{jid},null,null, "created DESC");
		final TableLayout table=(TableLayout)findViewById(R.id.table_attachments);
		final Button plus_minus=(Button)findViewById(R.id.plus_attachments);
		TextView attachment_text=(TextView)findViewById(R.id.attach_TextView22);
		if(cursor.getCount()==0){
			plus_minus.setVisibility(View.GONE);
			attachment_text.setText("Attachments - Not Available");
			cursor.close();
		}
		else{
			plus_minus.setVisibility(View.VISIBLE);
			attachment_text.setText("Attachments");
			findViewById(R.id.RelativeLayout03).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(table.getVisibility()==View.VISIBLE){
						table.setVisibility(View.GONE);
						plus_minus.setText("+");
					}
					else{
						table.setVisibility(View.VISIBLE);	
						plus_minus.setText("-");
						scrollView_container.post(new Runnable() {
						    @Override
						    public void run() {
						    	scrollView_container.fullScroll(ScrollView.FOCUS_DOWN);
						    }
						});
					}
				}
			});
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cursor.moveToFirst();
			do{
				TableRow tr=new TableRow(this);
				TextView t1=new TextView(this);
				t1.setLayoutParams(findViewById(R.id.tr_dt_attachment).getLayoutParams());
				String outputTextDate = "";
				try {
					Date d = format.parse(checkNull(cursor.getString(0)));
					SimpleDateFormat form1 = new SimpleDateFormat("dd/MM/yy");
					outputTextDate = form1.format(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				t1.setText(outputTextDate);
				t1.setTextColor(Color.BLACK);
				
				// Final per-row copies, so each row's click listener downloads its own file and
				// not the last row's.
				final String fileName=checkNull(cursor.getString(1));
				final String fileId=checkNull(cursor.getString(2));

				TextView t2=new TextView(this);
				
				t2.setLayoutParams(findViewById(R.id.tr_fname_attachment).getLayoutParams());
				t2.setText(""+fileName);
				t2.setTextColor(Color.BLACK);
				
				tr.addView(t1);
				tr.addView(t2);
				
				tr.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						new GlobalDownloader(JobInfoClosed.this,JobInfoClosed.this, fileName, fileId).execute();
					}
				});
				table.addView(tr,new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			}while(cursor.moveToNext());
			cursor.close();
		}
	}
	
	// ------ for sub screens-----
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Any screen started for a result that returns its request code as its result code
			// also closes this screen.
			if (resultCode == requestCode) {
				finish();
			}
		}
		
		/**
		 * Does nothing for a null or blank number. Otherwise it asks for confirmation, naming the
		 * contact when one matches exactly. "Yes" opens the dialer with the number filled in
		 * (ACTION_DIAL places no call itself). Devices without telephony, or any exception while
		 * starting the dialer, get a message instead.
		 */
		private void alertForCall(final String strPhoneNo) {
			if (strPhoneNo != null && strPhoneNo.trim().length() != 0) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle("TordeRex");
				String strName = chechContactList(strPhoneNo);
				if (strName != null)
					alertDialogBuilder.setMessage("Call " + strName + " ("+ strPhoneNo + ")?");
				else
					alertDialogBuilder.setMessage("Call " + strPhoneNo+ "?");
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								try {
									boolean isPhone = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
									if (isPhone) {
										String uri = "tel:" + strPhoneNo;
										Intent intent = new Intent(Intent.ACTION_DIAL);
										intent.setData(Uri.parse(uri));
										startActivity(intent);
									} else {
										DialogueManager.showDialogue(JobInfoClosed.this,"Sorry! Could not call from this device.");
									}
								} catch (Exception e) {
									DialogueManager.showDialogue(JobInfoClosed.this, "Sorry! Could not call from this device.");
								}

							}
						});

				alertDialogBuilder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});

				AlertDialog alert = alertDialogBuilder.create();
				alert.show();
			}
		}
		
		/**
		 * Returns the display name of the first contact whose stored number equals strNumber
		 * exactly, so the same number stored with other spacing or a prefix does not match. It
		 * returns null when there is no match or the query throws, for example without contacts
		 * permission; the cursor is then not closed.
		 */
		private String chechContactList(String strNumber){
			String strName = null;
			try{
				Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[]{strNumber}, null);
				if(phones.getCount()>0){
					phones.moveToFirst();
					strName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				}
				phones.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return strName;
		}
		
		/**
		 * Works like setAttachments, but uses as_id = aid and a separate section that is shown
		 * only when aid is set and is neither "0" nor empty. The whole body is wrapped in one try,
		 * so a failure partway through leaves the section partly built and only prints the stack
		 * trace.
		 */
		void setAssetAttachments(){
			try{
				Log.e("AssetAttachments : AID", aid+" >>");
				LinearLayout llAssetsAttachment = (LinearLayout)findViewById(R.id.llAssetsAttachment);
				if(aid != null && !aid.equals("0") && !aid.equals("")){
					llAssetsAttachment.setVisibility(View.VISIBLE);
					
					
					SQLiteDatabase db = OpenHelper.getDataHelper(JobInfoClosed.this);
					Cursor cursor=db.query("Uploaded_files",new String[]{"created","orig_name","fid"}, "as_id=?",new String[]{aid},null,null, "created DESC");
					final TableLayout table=(TableLayout)findViewById(R.id.table_attachments_assets);
					final Button plus_minus=(Button)findViewById(R.id.plus_attachments_assets);
					TextView attachment_text=(TextView)findViewById(R.id.attach_TextView22_assets);
					if(cursor.getCount()==0){
						plus_minus.setVisibility(View.GONE);
						attachment_text.setText("Asset Attachments - Not Available");
						cursor.close();
					}
					else{
						plus_minus.setVisibility(View.VISIBLE);
						attachment_text.setText("Asset Attachments");
						findViewById(R.id.RelativeLayout03_assets).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(table.getVisibility()==View.VISIBLE){
									table.setVisibility(View.GONE);
									plus_minus.setText("+");
								}
								else{
									table.setVisibility(View.VISIBLE);	
									plus_minus.setText("-");
									scrollView_container.post(new Runnable() {
									    @Override
									    public void run() {
									    	scrollView_container.fullScroll(ScrollView.FOCUS_DOWN);
									    }
									});
								}
							}
						});
						
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						cursor.moveToFirst();
						do{
							TableRow tr=new TableRow(this);
							TextView t1=new TextView(this);
							t1.setLayoutParams(findViewById(R.id.tr_dt_attachment_assets).getLayoutParams());
							String outputTextDate = "";
							try {
								Date d = format.parse(checkNull(cursor.getString(0)));
								SimpleDateFormat form1 = new SimpleDateFormat("dd/MM/yy");
								outputTextDate = form1.format(d);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							t1.setText(outputTextDate);
							t1.setTextColor(Color.BLACK);
							
							final String fileName=checkNull(cursor.getString(1));
							final String fileId=checkNull(cursor.getString(2));

							TextView t2=new TextView(this);
							
							t2.setLayoutParams(findViewById(R.id.tr_fname_attachment_assets).getLayoutParams());
							t2.setText(""+fileName);
							t2.setTextColor(Color.BLACK);
							
							tr.addView(t1);
							tr.addView(t2);
							
							tr.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
									new GlobalDownloader(JobInfoClosed.this,JobInfoClosed.this, fileName, fileId).execute();
								}
							});
							table.addView(tr,new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
						}while(cursor.moveToNext());
						cursor.close();
					}
				} else {
					llAssetsAttachment.setVisibility(View.GONE);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
}
