/*
 * Shows one week of timesheet data at a time, with a spinner and a ViewPager kept on the same week
 * index, and decides whether that week may be submitted. onCreate loads the week list from local
 * storage through setDate and selects the current week, which triggers checkError and an async
 * download for that week. The HashMaps keyed "<week>-<year>" hold each week's rows and list
 * adapters, and checkError reads those rows. A successful submit result sets isMessageSet so that
 * the following onResume keeps the confirmation text instead of re-running checkError.
 */
package uk.co.torderex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torderex.common.ConnectivityDetector;
import com.torderex.common.MenuActivity;
import com.torderex.common.MyClass;
import com.torderex.common.OpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import uk.co.torderex.Adapter.CustomTimeSheetWeekSpinnerAdapter;
import uk.co.torderex.Adapter.TSheetWeekViewListAdapter;
import uk.co.torderex.Adapter.TSheetWeekViewPagerAdapter;
import uk.co.torderex.tsheet.Dao.AsynkGetDataForWeek;
import uk.co.torderex.tsheet.Dao.AsynkGetUserPrivileges;
import uk.co.torderex.tsheet.Dao.OnDownloadDataComplete;
import uk.co.torderex.tsheet.Dao.TSheetDGetDataFromLocal;
import uk.co.torderex.tsheet.Model.TSheetVWeek;
import uk.co.torderex.tsheet.Model.TSheetVWeekDetail;
import uk.co.torderex.tsheet.Model.TSheetVWeekViewListData;

public class TimesheetWeekView extends MenuActivity implements View.OnClickListener {
	private Activity activity = this;
	private Context context = this;
	/**
	 * Static reference to the live screen, assigned in onCreate; onResume reaches the adapter map
	 * through it.
	 */
	public static TimesheetWeekView timesheetWeekView;
	private LinearLayout llSubmit, llWeekNumber;
	private TextView txtWeekNumber, txtReason;
	private ImageView imgSubmit;
	private Spinner spnrWeek;
	/**
	 * Adapters keyed by the trimmed "<week>-<year>" string; onResume refreshes the one for
	 * vWeekDetail after reloading its rows.
	 */
	public HashMap<String, TSheetWeekViewListAdapter> allListAdapter;
	/**
	 * Rows per week under the same "<week>-<year>" key; checkError scans the list for the week it
	 * is given.
	 */
	public HashMap<String, ArrayList<TSheetVWeekViewListData>> allListArr;
	/**
	 * Index into the week detail list of the week on screen; set from getCurrentWeekPosition and
	 * on each page change, and used to choose what is submitted and marked.
	 */
	private int selected;
	private ViewPager pager;
	private TSheetVWeek tSheetVWeek;
	private ArrayList<TSheetVWeekDetail> tSheetVWeekDetails;
	private CustomTimeSheetWeekSpinnerAdapter spinnerAdapter;
	/**
	 * Week last chosen in the spinner; null until the first selection, so onResume does nothing
	 * before then.
	 */
	private TSheetVWeekDetail vWeekDetail;
	/**
	 * Set by a successful submit result so the onResume that follows skips checkError once and
	 * leaves the "successfully submitted" text visible.
	 */
	private boolean isMessageSet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Week View");
		setContentView(R.layout.ts_week_view);
		try {
			isMessageSet = false;
			MyClass.setInternetPopup(context);
			allListArr = new HashMap<String, ArrayList<TSheetVWeekViewListData>>();
			allListAdapter = new HashMap<String, TSheetWeekViewListAdapter>();
			timesheetWeekView = this;
			getIds();
			setReg();
			// setDate needs the views found by getIds, so it must run after it.
			setDate();
			checkLastSync();
			if (ConnectivityDetector.isConnectingToInternet(context))
				new AsynkGetUserPrivileges(context, activity).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			Log.e("Resume", "Resume");
			if (vWeekDetail != null) {
				TSheetDGetDataFromLocal dGetDataFromLocal = new TSheetDGetDataFromLocal();
				// Reloads the rows for the selected week, for example after returning from another
				// screen, and then refreshes that week's adapter.
				dGetDataFromLocal.setWeekDayListData(context, vWeekDetail);
				String key = vWeekDetail.getWeek() + "-" + vWeekDetail.getYear();
				timesheetWeekView.allListAdapter.get(key.trim()).notifyDataSetChanged();
				if (!isMessageSet)
					checkError(vWeekDetail);
				// Reset here, so only the first resume after a submit skips checkError.
				isMessageSet = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getIds() {
		try {
			llSubmit = (LinearLayout) findViewById(R.id.llSubmit);
			llWeekNumber = (LinearLayout) findViewById(R.id.llWeekNumber);
			txtWeekNumber = (TextView) findViewById(R.id.txtWeekNumber);
			spnrWeek = (Spinner) findViewById(R.id.spnrWeek);
			imgSubmit = (ImageView) findViewById(R.id.imgSubmit);
			pager = (ViewPager) findViewById(R.id.pager);
			txtReason = (TextView) findViewById(R.id.txtReason);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setReg() {
		try {
			imgSubmit.setOnClickListener(this);
			llWeekNumber.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			if (v.equals(imgSubmit)) {
				// The selected week's detail object goes across whole, as a Serializable, under
				// "WeekDetails"; request code 999 is the one onActivityResult checks.
				Intent intent = new Intent(context, TimesheetSubmitAdditional.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle = new Bundle();
				bundle.putSerializable("WeekDetails", tSheetVWeek.gettSheetVWeekDetails().get(selected));
				intent.putExtras(bundle);
				startActivityForResult(intent, 999);
			} else if (v.equals(llWeekNumber)) {
				// Tapping the week label opens the spinner's dropdown, so the label acts as the
				// picker.
				spnrWeek.performClick();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("onActivityResult", "onActivityResult");
		if (resultCode == RESULT_OK && requestCode == 999) {
			isMessageSet = true;
			llSubmit.setVisibility(View.GONE);
			txtReason.setVisibility(View.VISIBLE);
			txtReason.setText("Timesheet successfully submitted");
			// Marks the week locally as having a timesheet and refreshes the spinner rows. The app
			// does not wait for the tsheet_status table that checkError reads.
			tSheetVWeekDetails.get(selected).setItHasTimeSheet("1");
			spinnerAdapter.notifyDataSetChanged();
		}
	}

	private void setDate() {
		try {
			TSheetDGetDataFromLocal dGetDataFromLocal = new TSheetDGetDataFromLocal();
			tSheetVWeek = dGetDataFromLocal.getWeekList(context);
			tSheetVWeekDetails = tSheetVWeek.gettSheetVWeekDetails();
			// Spinner and pager are both built from the same detail list, so a position means the
			// same week in each.
			spinnerAdapter = new CustomTimeSheetWeekSpinnerAdapter(context, activity, R.layout.custome_spinner_row, tSheetVWeek.getArrWeekList(),
					tSheetVWeekDetails);
			spnrWeek.setAdapter(spinnerAdapter);
			spnrWeek.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					txtWeekNumber.setText("Week " + tSheetVWeek.gettSheetVWeekDetails().get(position).getWeek());
					// Spinner selection moves the pager, and the pager's onPageSelected moves the
					// spinner back. Both end up on one index whichever one the user touches.
					pager.setCurrentItem(position);
					vWeekDetail = tSheetVWeek.gettSheetVWeekDetails().get(position);
					checkError(tSheetVWeek.gettSheetVWeekDetails().get(position));
					// Each selection starts a download for that week. checkError has already run
					// on the current local rows and runs again when the download reports data.
					getWeekData(tSheetVWeek.gettSheetVWeekDetails().get(position));
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			// Starting position is the current week as computed from local data. It is applied to
			// the spinner here and to the pager once its adapter is set.
			selected = dGetDataFromLocal.getCurrentWeekPosition(context, tSheetVWeek);
			spnrWeek.setSelection(selected);

			TSheetWeekViewPagerAdapter adapter = new TSheetWeekViewPagerAdapter(context, activity, tSheetVWeek.gettSheetVWeekDetails());
			pager.setAdapter(adapter);
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					selected = position;
					spnrWeek.setSelection(position);
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			pager.setCurrentItem(selected);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Submit is shown only when no row has IsError "1" and tsheet_status has no row for this week
	 * and year. The "already submitted" text wins over the totals text because it is set later.
	 */
	private void checkError(TSheetVWeekDetail vWeekDetail) {
		try {
			// Same "<week>-<year>" key format as allListArr uses; if no list is stored under it,
			// the exception is caught below and the submit bar stays hidden from the line that
			// follows.
			String key = vWeekDetail.getWeek() + "-" + vWeekDetail.getYear();
			ArrayList<TSheetVWeekViewListData> tSheetVWeekViewListDatas = allListArr.get(key.trim());
			// Hidden up front, so any failure part-way through leaves Submit unavailable instead
			// of shown.
			llSubmit.setVisibility(View.GONE);
			boolean totalsOk = true;
			boolean notYetSubmitted = true;
			String error = "";
			for (int i = 0; i < tSheetVWeekViewListDatas.size(); i++) {
				if (tSheetVWeekViewListDatas.get(i).getIsError() != null
						&& tSheetVWeekViewListDatas.get(i).getIsError().trim().equals("1")) {
					totalsOk = false;
					error = "You cannot submit your Timesheet because the totals do not add up. Please correct the highlighted item(s) below";
				}
			}
			Cursor localCursor = null;
			SQLiteDatabase db = OpenHelper.getDataHelper(context);
			try {
				// Week is trimmed and year turned to text because both are bound as string
				// arguments; any matching row counts as already submitted.
				localCursor = db.rawQuery("Select * from tsheet_status where wk=? AND yr=?",
						new String[] { vWeekDetail.getWeek().trim(), String.valueOf(vWeekDetail.getYear()) });
				if (localCursor.getCount() > 0) {
					notYetSubmitted = false;
					error = "This Timesheet has already been submitted";
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (localCursor != null) {
					try {
						localCursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Both checks must pass to show Submit; otherwise the reason text shows whichever
			// message was set last.
			if (totalsOk && notYetSubmitted) {
				llSubmit.setVisibility(View.VISIBLE);
				txtReason.setVisibility(View.GONE);
			} else {
				llSubmit.setVisibility(View.GONE);
				txtReason.setVisibility(View.VISIBLE);
				txtReason.setText(error);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getWeekData(final TSheetVWeekDetail vWeekDetail) {
		try {
			// The listener holds on to the week this task was started for. If the user has since
			// moved to another week, checkError still runs for the original week.
			AsynkGetDataForWeek dataForWeek = new AsynkGetDataForWeek(context, activity, vWeekDetail, new OnDownloadDataComplete() {
				@Override
				public void onDownloadData(boolean isDownload) {
					if (isDownload)
						checkError(vWeekDetail);
				}
			});
			dataForWeek.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkLastSync() {
		try {
			if (ConnectivityDetector.isConnectingToInternet(context)) {
				int setTime = MyClass.getSyncDuration(getApplicationContext());
				// A sync duration of 0 skips the automatic upload entirely.
				if (setTime != 0) {
					SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					Date d1 = sdfDate.parse(MyClass.getLastSync(context));
					Date d2 = sdfDate.parse(MyClass.getCurrentTimeStamp());
					long diff = d2.getTime() - d1.getTime();
					// Absolute difference, so a last-sync time later than now still counts by its
					// distance.
					if (diff < 0) {
						diff = diff * (-1);
					}
					// Milliseconds to whole minutes. For example, a gap of 3,900,000 ms gives 65
					// minutes, which reaches the 60-minute limit and starts UploadService.
					long diffMinutes = diff / (60 * 1000);
					if (diffMinutes >= 60) {
						// Flag set before starting the service, so the upload can tell it was
						// started from the timesheet screen.
						MyClass.setUploadFromTimesheet(context, "1");
						Intent UploadDataService = new Intent(this, UploadService.class);
						this.startService(UploadDataService);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
