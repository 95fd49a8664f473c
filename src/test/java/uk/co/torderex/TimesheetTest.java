/*
 * Robolectric tests of the timesheet screens, checked against both the server's rows (through
 * server) and the device's SQLite tables (through query). Every test opens the week view from
 * Home, which syncs the current week, then drives the day, job-line, absence, date-picker and
 * submission screens. Helpers share state on the instance: home is logged in on the first
 * openWeeks call and reused, and network remembers the real active network so online(false) and
 * online(true) can toggle it. Most steps that save or sync are followed by done(), which waits for
 * the screen's progress dialog to close before anything is asserted.
 */
package uk.co.torderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.torderex.tsheet.Model.TSheetVWeekViewListData;

/** Timesheets: weeks, the week sync, a day's hours, job lines, absences and the week's submission. */
public class TimesheetTest extends AppTest {
	/**
	 * Monday of the current week; every date the tests use is an offset from it, so the tests
	 * follow the clock rather than fixed dates.
	 */
	static final LocalDate MONDAY = LocalDate.now().with(DayOfWeek.MONDAY);
	/**
	 * Key of the week's lists in the week view: ISO week number, a dash, then the week-based year
	 * (not the calendar year), so a late-December Monday in week 1 of the next year gives "1-"
	 * plus that next year; split("-")[0] recovers the week for the tsheet_hours queries.
	 */
	static final String WEEK = MONDAY.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) + "-" + MONDAY.get(IsoFields.WEEK_BASED_YEAR);
	/**
	 * Logged-in Home screen, created by the first openWeeks call and reused by later calls, so the
	 * login and the calendar wait happen once per test.
	 */
	Home home;
	/**
	 * Active network as found by the first online call, kept so online(true) can restore it after
	 * online(false) has set it to null.
	 */
	NetworkInfo network;

	/** Job lines of the other areas' demo data would add to this week's days. */
	@Before
	public void onlyTimesheetLines() {
		server.delete("Job_lines", l -> !l.get("iid").matches("7\\d\\d"));
	}

	static String date(int day) {
		// ISO yyyy-MM-dd text, the form the server rows are compared against below; 0 is Monday
		// and 6 is Sunday.
		return MONDAY.plusDays(day).toString();
	}

	void online(boolean on) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// The first call captures the current network whatever on is, so later calls can restore
		// it even after an earlier online(false).
		network = network == null ? cm.getActiveNetworkInfo() : network;
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
	}

	/** Waits for the screen's background task: its progress dialog closes. */
	void done() {
		// Passes at once when no dialog has ever been shown, since it looks only at the latest
		// dialog.
		waitUntil("the task", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	int reads(String t) {
		// Counts downloads of table t: requests to /api/data.php whose t matches and whose q is
		// get.
		return (int) server.requests("/api/data.php", "t", t).stream().filter(r -> r.get("q").equals("get")).count();
	}

	/** Home's timesheet button; the week view syncs the current week. */
	TimesheetWeekView openWeeks() {
		// First call only: logs in and waits until the device's TimesheetDay table holds more than
		// 300 rows before any week is opened.
		if (home == null) {
			home = login();
			waitUntil("the calendar", () -> Integer.parseInt(query("SELECT count(*) FROM TimesheetDay")) > 300);
		}
		// Count taken before the click, so the wait below needs a new timesheet_hour read; a later
		// call in the same test thus proves a fresh sync ran.
		int before = reads("timesheet_hour");
		click(home, R.id.timesheet_home);
		TimesheetWeekView w = follow(TimesheetWeekView.class);
		waitUntil("the week sync", () -> reads("timesheet_hour") > before);
		// The read may be seen before the sync ends, so the progress dialog is also awaited.
		done();
		return w;
	}

	TSheetVWeekViewListData day(TimesheetWeekView w, int day) {
		// Index 0 to 6 is Monday to Sunday of the current week; index 7 is the totals row, as
		// browsingWeeksShowsEachDaysTotals checks.
		return w.allListArr.get(WEEK).get(day);
	}

	TimesheetDayView openDay(TimesheetWeekView w, int day) {
		// Builds the row through the adapter and clicks it, as a tap on that day would, without
		// the list being laid out.
		w.allListAdapter.get(WEEK).getView(day, null, null).findViewById(R.id.row).performClick();
		TimesheetDayView d = follow(TimesheetDayView.class);
		done();
		return d;
	}

	TimesheetEditJobView openLine(TimesheetDayView d, int line) {
		ListView lines = d.findViewById(R.id.lstData);
		lines.getAdapter().getView(line, null, lines).findViewById(R.id.row).performClick();
		return follow(TimesheetEditJobView.class);
	}

	/**
	 * The row index counts children of the absence holder llHolidayLine, each of which holds a
	 * clickable row.
	 */
	TimesheetAddEditAbsence openAbsence(TimesheetDayView d, int row) {
		((ViewGroup) d.findViewById(R.id.llHolidayLine)).getChildAt(row).findViewById(R.id.row).performClick();
		return follow(TimesheetAddEditAbsence.class);
	}

	/** The date button opens the picker; its choice comes back as the result of request 13. */
	void pickDate(Activity a, LocalDate date) {
		click(a, R.id.btnDate);
		DateTimePicker p = follow(DateTimePicker.class);
		((DatePicker) p.findViewById(R.id.datePicker1)).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		// The picker's months are zero-based, hence the minus one above.
		click(p, R.id.button1);
		// The result is delivered to the caller by hand with null data; the check below then
		// expects the caller's date button to show the pick as dd/MM/yyyy.
		shadowOf(a).receiveResult(new Intent(a, DateTimePicker.class), Activity.RESULT_OK, null);
		assertEquals(date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(a, R.id.btnDate));
	}

	void confirm() {
		// Answers yes to the open prompt, as the delete steps need, then waits for the task it
		// starts.
		answer(DialogInterface.BUTTON_POSITIVE);
		done();
	}

	Map<String, String> hours(int day) {
		// Only the first matching row is returned, or null when the day has none.
		List<Map<String, String>> h = server.rows("timesheet_hour", r -> r.get("date").equals(date(day)));
		return h.isEmpty() ? null : h.get(0);
	}

	List<Map<String, String>> lines(String jid) {
		return server.rows("Job_lines", l -> l.get("jid").equals(jid));
	}

	List<Map<String, String>> absences(int day) {
		return server.rows("holiday", h -> h.get("hdate").equals(date(day)));
	}

	@Test
	public void browsingWeeksShowsEachDaysTotals() {
		TimesheetWeekView w = openWeeks();
		assertEquals(View.VISIBLE, home.findViewById(R.id.timesheet_home).getVisibility());
		assertEquals("Week " + WEEK.split("-")[0], text(w, R.id.txtWeekNumber));
		assertEquals("Monday", day(w, 0).getDayName());
		// Monday's figures are hours, travel, miles; Tuesday adds 3.5 hours, so row 7 totals 7.0 +
		// 3.5 = 10.5 hours, and 1.5 travel means the rest of the week adds 0.5.
		assertEquals("7.0 1.0 20.0", day(w, 0).getHours() + " " + day(w, 0).getTravel() + " " + day(w, 0).getMiles());
		assertEquals("3.5", day(w, 1).getHours());
		assertEquals("Totals 10.5 1.5 20.0", day(w, 7).getDayName() + " " + day(w, 7).getHours() + " " + day(w, 7).getTravel() + " " + day(w, 7).getMiles());
		assertEquals(View.VISIBLE, w.findViewById(R.id.llSubmit).getVisibility());
		((ViewPager) w.findViewById(R.id.pager)).setCurrentItem(((Spinner) w.findViewById(R.id.spnrWeek)).getSelectedItemPosition() - 1);
		// Paging back one from the spinner's selected week loads the previous week; done() waits
		// for it before the header is checked.
		done();
		// Only the week number is compared, so a previous week in the prior year still matches.
		assertEquals("Week " + MONDAY.minusWeeks(1).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR), text(w, R.id.txtWeekNumber));
	}

	@Test
	public void weekSyncDownloadsTheWeekAndUploadsWhatIsPending() {
		TimesheetWeekView w = openWeeks();
		assertEquals("2", query("SELECT count(*) FROM tsheet_hours WHERE wk=? AND yr=?", WEEK.split("-")));
		assertEquals("3", query("SELECT count(*) FROM tsheet_job_lines WHERE id IN ('701','702','703')"));
		assertEquals("710,711", query("SELECT group_concat(hpid) FROM (SELECT hpid FROM tsheet_holiday ORDER BY hpid)"));
		assertEquals("Y", query("SELECT val FROM user_privileges WHERE ky='VehicleDriver1'"));
		// Offline from here, so the saved finish stays on the device marked IsSynced 0 while the
		// server keeps 16:30.
		online(false);
		TimesheetDayView d = openDay(w, 0);
		type(d, R.id.txtFinish, "17:00");
		click(d, R.id.imgUpdate);
		done();
		// dy counts days from 1, so dy='1' is Monday, day 0 of day().
		assertEquals("0", query("SELECT IsSynced FROM tsheet_hours WHERE dy='1' AND wk=?", WEEK.split("-")[0]));
		assertEquals("16:30", hours(0).get("en"));
		// Back online, the next openWeeks sync uploads the pending finish and the device row's
		// IsSynced is left empty.
		online(true);
		openWeeks();
		assertEquals("17:00", hours(0).get("en"));
		assertEquals("", query("SELECT IsSynced FROM tsheet_hours WHERE dy='1' AND wk=?", WEEK.split("-")[0]));
	}

	/** A line and an absence on the Sunday that ends the week come down with the week. */
	@Test
	public void aSundayLineAndAbsenceComeDownWithTheirWeek() {
		// Both move to Sunday, date(6), the line at 08:00 on that day, and the counts below expect
		// the week's sync to bring them down.
		server.row("Job_lines", "iid", "703").put("tstamp", date(6) + " 08:00:00");
		server.row("holiday", "hpid", "710").put("hdate", date(6));
		openWeeks();
		assertEquals("1", query("SELECT count(*) FROM tsheet_job_lines WHERE id='703'"));
		assertEquals("710,711", query("SELECT group_concat(hpid) FROM (SELECT hpid FROM tsheet_holiday ORDER BY hpid)"));
	}

	@Test
	public void savingADaysHoursReachesTheServer() {
		TimesheetDayView d = openDay(openWeeks(), 1);
		// Tuesday's hours as downloaded: start 08:00, no break, finish 12:00.
		assertEquals("08:00 00:00 12:00", text(d, R.id.txtStart) + " " + text(d, R.id.txtBreaks) + " " + text(d, R.id.txtFinish));
		// Times typed without a leading zero reach the server as typed, as the st and br check
		// shows.
		type(d, R.id.txtStart, "7:30");
		type(d, R.id.txtBreaks, "0:30");
		click(d, R.id.imgUpdate);
		done();
		assertEquals("7:30 12:00 0:30", hours(1).get("st") + " " + hours(1).get("en") + " " + hours(1).get("br"));
		// Finish less start less break: 12:00 - 7:30 - 0:30 = 4:00.
		assertEquals("4:00", text(d, R.id.txtTotal));
	}

	@Test
	public void jobLinesAreAddedEditedAndDeletedOnline() {
		TimesheetWeekView w = openWeeks();
		click(openDay(w, 1), R.id.imgAddLine);
		TimesheetEditJobView e = follow(TimesheetEditJobView.class);
		select(e, R.id.spnrJobs, "101 - Replace faulty lamp in car park");
		// Choosing the job in the spinner fills the job id button with 101.
		assertEquals("101", text(e, R.id.btnJobId));
		// Dated Wednesday though added from Tuesday's view; the server row's tstamp then carries
		// midnight.
		pickDate(e, MONDAY.plusDays(2));
		type(e, R.id.edtHours, "1.5");
		type(e, R.id.edtMiles, "3");
		click(e, R.id.imgUpdate);
		done();
		// The later hours check reads this same map after the update, so it relies on it being the
		// server's own row.
		Map<String, String> line = lines("101").get(0);
		assertEquals(date(2) + " 00:00:00 1.5", line.get("tstamp") + " " + line.get("hours"));
		// After the first save the button reads Update, so the next save edits this line instead
		// of adding one.
		assertEquals("Update", text(e, R.id.txtUpdate));
		type(e, R.id.edtHours, "2");
		click(e, R.id.imgUpdate);
		done();
		assertEquals("2", line.get("hours"));
		assertTrue(e.isFinishing());
		// The line now shows on Wednesday, day 2, with its customer and description.
		TimesheetDayView d = openDay(w, 2);
		ListView list = d.findViewById(R.id.lstData);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Riverside Retail Park Replace faulty lamp in car park", text(row.findViewById(R.id.txtCustomer)) + " " + text(row.findViewById(R.id.txtDescr)));
		// Deleting asks for confirmation; after it the line is gone from the server and from the
		// device.
		click(openLine(d, 0), R.id.imgDelete);
		confirm();
		assertTrue(lines("101").isEmpty());
		assertEquals("0", query("SELECT count(*) FROM tsheet_job_lines WHERE jid='101'"));
	}

	@Test
	public void jobLinesEditedAndDeletedOfflineReachTheServerOnTheNextSync() {
		TimesheetWeekView w = openWeeks();
		online(false);
		TimesheetDayView d = openDay(w, 0);
		TimesheetEditJobView e = openLine(d, 0);
		assertEquals("102", text(e, R.id.btnJobId));
		type(e, R.id.edtHours, "3.5");
		click(e, R.id.imgUpdate);
		done();
		click(openLine(d, 1), R.id.imgDelete);
		confirm();
		// While offline the server keeps 701 at 4.00 and still has 702.
		assertEquals("4.00", server.row("Job_lines", "iid", "701").get("hours"));
		assertNotNull(server.row("Job_lines", "iid", "702"));
		online(true);
		openWeeks();
		// The next sync carries both: the edit arrives as 3.50, and the deletion removes 702 from
		// the server and the device.
		assertEquals("3.50", server.row("Job_lines", "iid", "701").get("hours"));
		assertNull(server.row("Job_lines", "iid", "702"));
		assertEquals("0", query("SELECT count(*) FROM tsheet_job_lines WHERE id='702'"));
	}

	@Test
	public void absencesAreAddedEditedAndDeletedOnline() {
		TimesheetWeekView w = openWeeks();
		click(openDay(w, 1), R.id.imgAddHoliday);
		TimesheetAddEditAbsence a = follow(TimesheetAddEditAbsence.class);
		// Dated Saturday, day 5, though added from Tuesday's view.
		pickDate(a, MONDAY.plusDays(5));
		select(a, R.id.spnrReason, "Holiday");
		select(a, R.id.spnrLength, "All Day");
		click(a, R.id.imgUpdate);
		done();
		// Holiday is stored as htype H and All Day as allday D; Morning becomes M below.
		assertEquals("H D", absences(5).get(0).get("htype") + " " + absences(5).get(0).get("allday"));
		assertEquals("Update", text(a, R.id.txtUpdate));
		select(a, R.id.spnrLength, "Morning");
		click(a, R.id.imgUpdate);
		done();
		assertEquals("M", absences(5).get(0).get("allday"));
		click(openAbsence(openDay(w, 5), 0), R.id.imgDelete);
		confirm();
		assertTrue(absences(5).isEmpty());
		assertEquals("0", query("SELECT count(*) FROM tsheet_holiday WHERE hdate=?", date(5)));
	}

	/** Made offline, or not yet on the server (hpid 0), they change only on the device until the next sync. */
	@Test
	public void absencesChangedOfflineReachTheServerOnTheNextSync() {
		TimesheetWeekView w = openWeeks();
		online(false);
		// Friday's first absence is deleted offline, so the server keeps it until the sync, as the
		// size check below shows.
		click(openAbsence(openDay(w, 4), 0), R.id.imgDelete);
		confirm();
		click(openDay(w, 0), R.id.imgAddHoliday);
		TimesheetAddEditAbsence a = follow(TimesheetAddEditAbsence.class);
		select(a, R.id.spnrReason, "Medical Appointment");
		select(a, R.id.spnrLength, "All Day");
		click(a, R.id.imgUpdate);
		// Online again before the edit, yet the absence has no server id, so the edit stays on the
		// device and the editor closes with no server row for Monday.
		online(true);
		select(a, R.id.spnrLength, "Afternoon");
		click(a, R.id.imgUpdate);
		assertTrue(a.isFinishing());
		assertTrue(absences(0).isEmpty());
		assertEquals(1, absences(4).size());
		openWeeks();
		// After the sync Monday holds ME with A for Afternoon, Friday's deletion is applied, and
		// the device row takes the hpid the server gave it.
		assertEquals("ME A", absences(0).get(0).get("htype") + " " + absences(0).get(0).get("allday"));
		assertTrue(absences(4).isEmpty());
		assertEquals(absences(0).get(0).get("hpid"), query("SELECT hpid FROM tsheet_holiday WHERE hdate=?", date(0)));
	}

	@Test
	public void submittingTheWeekRecordsTheVehicleChecksAndLocksTheWeek() {
		TimesheetWeekView w = openWeeks();
		click(w, R.id.imgSubmit);
		TimesheetSubmitAdditional s = follow(TimesheetSubmitAdditional.class);
		type(s, R.id.edtVehicleRegistration, "AB12 CDE");
		type(s, R.id.edtVehicleMileage, "45210");
		// Each of the four check rows is clicked once, and each is recorded as Y.
		for (int check : new int[] { R.id.rlLightsChecked, R.id.rlOilChecked, R.id.rlWaterChecked, R.id.rlTyresChecked })
			click(s, check);
		click(s, R.id.btnSubmitTimesheet);
		done();
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// The server's timesheet row holds wk and yr as in WEEK, then the registration, the
		// mileage and the checks in the order lights, oil, water, tyres.
		Map<String, String> t = server.rows("timesheet", r -> true).get(0);
		assertEquals(WEEK + " AB12 CDE 45210 YYYY", t.get("wk") + "-" + t.get("yr") + " " + t.get("vehicle") + " " + t.get("mileage") + " "
				+ t.get("c_lights") + t.get("c_oil") + t.get("c_water") + t.get("c_tyres"));
		// The result is handed to the week view by hand; it then shows the success reason and
		// hides Monday's add-line row.
		shadowOf(w).receiveResult(new Intent(w, TimesheetSubmitAdditional.class), Activity.RESULT_OK, null);
		assertEquals("Timesheet successfully submitted", text(w, R.id.txtReason));
		assertEquals(View.GONE, openDay(w, 0).findViewById(R.id.llAddLine).getVisibility());
	}

	/** A day whose job hours plus travel differ from its span, to the hundredth, is flagged and stops the submission. */
	@Test
	public void aDaysSpanMustMatchItsLines() {
		server.row("Job_lines", "iid", "701").put("hours", "3.50");
		server.row("timesheet_hour", "date", date(1)).put("br", "00:42");
		server.row("Job_lines", "iid", "703").put("hours", "1.10");
		server.row("Job_lines", "iid", "703").put("travel", "2.20");
		TimesheetWeekView w = openWeeks();
		assertEquals("1 0", day(w, 0).getIsError() + " " + day(w, 1).getIsError());
		// One flagged day is enough to hide the submit bar and give a reason.
		assertEquals(View.GONE, w.findViewById(R.id.llSubmit).getVisibility());
		assertTrue(text(w, R.id.txtReason).contains("the totals do not add up"));
		TimesheetDayView d = openDay(w, 0);
		assertEquals("8:00 ! 0:30", text(d, R.id.txtTotal) + " " + text(d, R.id.txtDiff));
		assertEquals("3:18", text(openDay(w, 1), R.id.txtTotal));
	}

	/** A span of forty minutes is 0.67 of an hour, rounded to the hundredth as the lines are. */
	@Test
	public void aSpanIsMatchedToItsLinesRoundedToTheHundredth() {
		// Tuesday: 08:00 to 12:00 less a 00:20 break is 3:40, or 3.666... hours, which rounds to
		// 3.67 and so equals 3.17 hours plus 0.50 travel.
		server.row("timesheet_hour", "date", date(1)).put("br", "00:20");
		server.row("Job_lines", "iid", "703").put("hours", "3.17");
		server.row("Job_lines", "iid", "703").put("travel", "0.50");
		TimesheetWeekView w = openWeeks();
		assertEquals("0", day(w, 1).getIsError());
		assertEquals("3:40", text(openDay(w, 1), R.id.txtTotal));
	}

	/** The server refuses a finish before a start, and a line of an unknown job: the hours stay pending, the line unsaved. */
	@Test
	public void refusedWritesStayOnTheDevice() {
		TimesheetWeekView w = openWeeks();
		TimesheetDayView d = openDay(w, 0);
		// A finish before the start is sent; the server refuses it, so it keeps 08:00 and 16:30
		// while the device row stays pending with IsSynced 0.
		type(d, R.id.txtStart, "17:00");
		type(d, R.id.txtFinish, "08:00");
		click(d, R.id.imgUpdate);
		done();
		assertEquals("08:00 16:30", hours(0).get("st") + " " + hours(0).get("en"));
		assertEquals("0", query("SELECT IsSynced FROM tsheet_hours WHERE dy='1' AND wk=?", WEEK.split("-")[0]));
		click(d, R.id.imgAddLine);
		TimesheetEditJobView e = follow(TimesheetEditJobView.class);
		// Job 999 is typed straight into the job id field; the refusal shows a toast starting
		// Invalid job line, the editor stays in Add mode, and neither side stores the line.
		type(e, R.id.btnJobId, "999");
		type(e, R.id.edtHours, "1");
		type(e, R.id.edtMiles, "0");
		click(e, R.id.imgUpdate);
		done();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid job line"));
		assertEquals("Add", text(e, R.id.txtUpdate));
		assertTrue(lines("999").isEmpty());
		assertEquals("0", query("SELECT count(*) FROM tsheet_job_lines WHERE jid='999'"));
	}
}
