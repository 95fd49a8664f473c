/*
 * Runs the patrol, attendance, NFC and report screens end to end under Robolectric. Each test logs
 * in, moves through the activities with clicks, scanned codes, NFC intents, photos and a drawn
 * signature, then syncs and checks both the rows the server recorded and the device database.
 * Point screens are opened from the schedule by `point`, which stores their launch intents in
 * `started`. `back` then reads that map to hand each result to the schedule, so a point must be
 * opened through `point` before it is passed to `back`.
 */
package uk.co.torderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PatrolsTest extends AppTest {
	/**
	 * Point updates are posted to this path, and tests pick out single requests by one of their
	 * parameters.
	 */
	static final String PUT = "/app-api/put-info.php";

	/**
	 * Keyed by the activity object, so each entry pairs a point screen with the exact intent it
	 * was launched with.
	 */
	final Map<Activity, Intent> started = new HashMap<>();

	@Before
	public void grant() {
		// Granted before every test so the camera and storage permission checks in the photo and
		// file screens pass without a prompt.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	// ---- one test per job ----

	@Test
	public void patrolListFiltersByTimeAndOpensTheSchedule() {
		click(login(), R.id.Patrols_button);
		Patrols list = follow(Patrols.class);
		// The count label only reads this once the list has loaded, so it serves as the signal
		// that the asynchronous load is done; the unfiltered list holds four patrols.
		waitUntil("the list", () -> text(list, R.id.textCountPatrol).equals("You have 4 patrols matching the criteria All!"));
		// Each filter takes a spinner position, the period the label must then name, and the job
		// that must head the list, e.g. position 1 gives "This Morning" with 401 first.
		filter(list, 1, "This Morning", "401-Registered");
		filter(list, 3, "Tomorrow", "403-Registered");
		filter(list, 2, "This Afternoon", "402-Registered");
		// patrol_next on the first afternoon row (job 402) skips the info screen and opens the
		// schedule with that patrol's order.
		row(list.patrol_list, 0).findViewById(R.id.patrol_next).performClick();
		PatrolSchedule s = follow(PatrolSchedule.class);
		assertEquals("Unordered", s.getIntent().getStringExtra("patrol_order"));
		assertTrue(text(s, R.id.TextView03).contains("Mall afternoon round - Unordered"));
	}

	@Test
	public void marksAPointOfEveryKindAndFinishesOnTheLast() throws Exception {
		login();
		// Job 401 is ordered, with schedule 411 holding points 421 to 426 at positions 0 to 5:
		// barcode, photo, signature, file, NFC, and an N/A option on the last.
		PatrolSchedule s = startPatrol("401", "Ordered");
		back(s, scanPoint(s, 0, "BC-421"));
		Photo p = point(s, 1, Photo.class);
		takePicture(p);
		back(s, p);
		Signature sig = point(s, 2, Signature.class);
		View pad = ((FrameLayout) sig.findViewById(R.id.signature_pad)).getChildAt(0);
		// A down followed by a move draws a stroke, so the pad holds a signature when Save is
		// pressed.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 20, 0));
		click(sig, R.id.btnSave);
		back(s, sig);
		FileUpload f = point(s, 3, FileUpload.class);
		// A real file in the cache dir gives the picker a Uri that can actually be read.
		File log = new File(app.getCacheDir(), "fire-log.txt");
		Files.write(log.toPath(), "Fire panel normal".getBytes());
		pickFile(f, Uri.fromFile(log));
		click(f, R.id.upload_file);
		back(s, f);
		NFCPatrol n = point(s, 4, NFCPatrol.class);
		n.onNewIntent(tag(NdefRecord.createTextRecord("en", "NFC-425")));
		back(s, n);
		// After five of the six points, no job has eng_complete set, so the ordered patrol is not
		// finished until its last point.
		assertNull(query("SELECT jid FROM Jobs WHERE eng_complete!=''"));
		// Choosing "Point Completed" on the last point ends the patrol, and the app returns to the
		// list.
		naOption(s, 5, "Point Completed");
		follow(Patrols.class);
		sync(s);
		assertEquals("Complete", server.row("Jobs", "jid", "401").get("stt"));
		// All six points of schedule 411 reach the server with a completion date.
		assertEquals(6, server.rows("Job_patrol_schedule_points", x -> x.get("schedule_id").equals("411") && !x.get("date_complete").isEmpty()).size());
		assertEquals("BC-421", server.requests(PUT, "point_id", "421").get(0).get("barcode"));
		// Three of the points upload a file: the photo, the signature (type S) and the document.
		assertEquals(3, server.rows("Uploaded_files", x -> "411".equals(x.get("schedule_id"))).size());
		assertEquals("S", server.row("Uploaded_files", "point_id", "423").get("type"));
		assertEquals("424", server.requests(PUT, "UpdateType", "document").get(0).get("point_id"));
		// "6||" means six completed, with missed and unable recorded as empty strings.
		assertEquals("6||", checks("401"));
	}

	@Test
	public void finishesWithADescriptionOnTheCompletionScreen() {
		login();
		PatrolSchedule s = startPatrol("403", "Ordered");
		// On a started schedule, the same imageView2 that began the patrol now opens the
		// completion screen.
		click(s, R.id.imageView2);
		CompletePatrols c = follow(CompletePatrols.class);
		click(c, R.id.button1);
		// Submitting with an empty description is refused with this dialog.
		assertEquals("Please enter description.", latestDialogMessage());
		type(c, R.id.editText1, "Roof hatch jammed");
		click(c, R.id.button1);
		follow(Patrols.class);
		sync(c);
		assertEquals("Complete", server.row("Jobs", "jid", "403").get("stt"));
		assertEquals("403", server.row("Job_lines", "description", "Roof hatch jammed").get("jid"));
		// Job 403's schedule holds two points, and finishing early counts both as missed.
		assertEquals("|2|", checks("403"));
	}

	@Test
	public void aPatrolWithTwoSchedulesReportsThePointsOfBoth() {
		// Copies schedule 413 as 414, then copies point 441 into schedule 414 as point 443, so job
		// 403 gets a third point in a second schedule.
		copyRow("Job_patrol_schedules", "schedule_id", "413", "schedule_id", "414");
		copyRow("Job_patrol_schedule_points", "point_id", "441", "schedule_id", "414", "point_id", "443");
		login();
		click(startPatrol("403", "Ordered"), R.id.imageView2);
		CompletePatrols c = follow(CompletePatrols.class);
		type(c, R.id.editText1, "Roof hatch jammed");
		click(c, R.id.button1);
		sync(follow(Patrols.class));
		// Three missed points: the two in schedule 413 plus the copy in 414.
		assertEquals("|3|", checks("403"));
	}

	@Test
	public void marksAPatrolMissedWithAReason() {
		login();
		// The schedule is opened but not started, which is where the missed button applies.
		PatrolSchedule s = open("402", "Unordered");
		click(s, R.id.imgMissed);
		PatrolMissedReason m = follow(PatrolMissedReason.class);
		Spinner reasons = m.findViewById(R.id.spnrReason);
		assertEquals("No access", reasons.getItemAtPosition(1));
		reasons.setSelection(1);
		click(m, R.id.btnConfirm);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The missed screen finishes once its reason has been uploaded.
		waitUntil("the upload", m::isFinishing);
		assertEquals("No access", server.row("Job_patrol_missed", "jid", "402").get("missed_reason"));
		// Delivers the missed screen's result to the schedule, which then returns to the list.
		shadowOf(s).receiveResult(m.getIntent(), shadowOf(m).getResultCode(), null);
		sync(follow(Patrols.class));
		assertEquals("Complete", server.row("Jobs", "jid", "402").get("stt"));
		// A missed patrol is removed from the device.
		assertNull(query("SELECT jid FROM Jobs WHERE jid='402'"));
		// All three points of job 402 count as missed.
		assertEquals("|3|", checks("402"));
	}

	@Test
	public void patrolInfoStartsThePatrolInItsOrder() {
		click(login(), R.id.Patrols_button);
		Patrols list = follow(Patrols.class);
		waitUntil("the list", () -> list.patrol_list.getAdapter() != null);
		// Row 1 of the list is job 402, the afternoon patrol.
		list.patrol_list.performItemClick(null, 1, 0);
		PatrolsInfo info = follow(PatrolsInfo.class);
		waitUntil("the info", () -> text(info, R.id.jobInfo_textview).contains("Afternoon site patrol"));
		tile(info, "Start Patrol");
		PatrolSchedule s = follow(PatrolSchedule.class);
		assertEquals("Unordered", s.getIntent().getStringExtra("patrol_order"));
		sync(s);
		// Starting from the info screen marks the engineer on site for 402.
		assertFalse(server.row("Jobs", "jid", "402").get("eng_on_site").isEmpty());
	}

	@Test
	public void attendanceSignInIsRecorded() {
		Home home = login();
		clickText(home, "Attendance");
		Attendance a = follow(Attendance.class);
		ViewGroup grid = a.findViewById(R.id.gridView1);
		// The first tile of the attendance grid opens the tag reader.
		grid.getChildAt(0).findViewById(R.id.ll).performClick();
		AttendanceReader r = follow(AttendanceReader.class);
		r.onNewIntent(tag(NdefRecord.createTextRecord("en", "SITE-21")));
		// A single tag read finishes the reader straight away.
		assertTrue(r.isFinishing());
		sync(r);
		assertEquals("SignIn", server.row("misc_scan", "barcode", "SITE-21").get("type"));
	}

	@Test
	public void nfcTagIsShownAndRecordedWhileTouchTrackingIsOn() {
		Home home = login();
		click(home, R.id.btnNfc);
		ELogNFCTagReader r = follow(ELogNFCTagReader.class);
		r.onNewIntent(tag(NdefRecord.createUri("https://example.com/tag/7")));
		assertEquals("https://example.com/tag/7", text(((ViewGroup) r.findViewById(R.id.nfc_records)).getChildAt(0)));
		// Setting spTouchTrackingOnOff to 0 turns tracking off, so the next tag is shown but not
		// recorded.
		app.getSharedPreferences("spTouchTracking", 0).edit().putInt("spTouchTrackingOnOff", 0).commit();
		r.onNewIntent(tag(NdefRecord.createTextRecord("en", "untracked")));
		sync(r);
		assertEquals("NFC", server.row("misc_scan", "barcode", "https://example.com/tag/7").get("type"));
		assertNull(server.row("misc_scan", "barcode", "untracked"));
	}

	@Test
	public void spillageReportReachesTheServer() throws Exception {
		click(login(), R.id.Button05);
		ReportSpillage r = follow(ReportSpillage.class);
		// The first photo becomes pre_image; the photo taken after submitting becomes post_image.
		spillagePhoto(r);
		type(r, R.id.editText2, "Food court");
		((Spinner) r.findViewById(R.id.spinner2)).setSelection(1);
		// With spinner2 at position 1, the server records accident as Yes.
		click(r, R.id.Button01);
		click(r, R.id.button1);
		spillagePhoto(r);
		assertTrue(r.isFinishing());
		sync(r);
		Map<String, String> sent = server.row("Spillages", "location", "Food court");
		assertEquals("21|Yes", sent.get("cid") + "|" + sent.get("accident"));
		assertFalse(sent.get("pre_image").isEmpty() || sent.get("post_image").isEmpty());
	}

	@Test
	public void lateOpeningReportReachesTheServer() throws Exception {
		click(login(), R.id.btnReportLateEarlyClose);
		ReportLateOpenEarlyClose r = follow(ReportLateOpenEarlyClose.class);
		// The dialog shown on opening must be answered before the picture is taken.
		answer(DialogInterface.BUTTON_POSITIVE);
		takePicture(r);
		select(r, R.id.spnrTypeOfReport, "Late Open");
		select(r, R.id.spnrCustomer, "Riverside Retail Park");
		select(r, R.id.spnrTenant, "Book Nook");
		clickText(r, "Submit");
		sync(r);
		// The tenant chosen in the spinner reaches the server as tenantid 42.
		Map<String, String> sent = server.row("Opening_times", "tenantid", "42");
		assertEquals("21|late_open", sent.get("cid") + "|" + sent.get("type"));
		assertFalse(sent.get("ImageString").isEmpty());
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void orderedPatrolEndsOnItsLastPointUnorderedOnceEveryPointIsMarked() {
		login();
		PatrolSchedule s = startPatrol("403", "Ordered");
		// Scanning position 1 (point 442) in an ordered patrol skips 441, so 441 is marked MISSED.
		// Because 442 is the last point, the job also gets eng_complete.
		back(s, scanPoint(s, 1, "BC-442"));
		follow(Patrols.class);
		assertEquals("MISSED", query("SELECT ManualStatusHandler FROM Job_patrol_schedule_points WHERE point_id='441'"));
		assertFalse(query("SELECT eng_complete FROM Jobs WHERE jid='403'").isEmpty());

		PatrolSchedule u = startPatrol("402", "Unordered");
		NFCPatrol n = point(u, 2, NFCPatrol.class);
		n.onNewIntent(tag(NdefRecord.createTextRecord("en", "NFC-433")));
		back(u, n);
		naOption(u, 1, "Point Missed");
		// With point 0 still unmarked, the unordered patrol has not moved on.
		assertNull(next());
		back(u, scanPoint(u, 0, "BC-431"));
		// Marking the last open point, whatever its position, leads to the completion screen.
		follow(CompletePatrols.class);
	}

	@Test
	public void aPointWithNoAllowedTimeStillOpensItsPatrol() {
		// A blank time_allowed on point 432 must not stop the schedule from listing all three of
		// its points.
		server.row("Job_patrol_schedule_points", "point_id", "432").put("time_allowed", "");
		login();
		assertEquals(3, open("402", "Unordered").patrol_list.getCount());
	}

	@Test
	public void wrongOrMissingBarcodeIsRefused() {
		login();
		PatrolSchedule s = startPatrol("401", "Ordered");
		BarcodePatrol b = scanPoint(s, 0, "BC-999");
		// A code that differs from the point's barcode is refused, and the scanner stays open.
		assertEquals("Barcode does not match as per require data. Please scan again.", ShadowToast.getTextOfLatestToast());
		assertFalse(b.isFinishing());
		// With the stored barcode NULL, even the code printed on the point is refused, and the
		// point stays NOT_STARTED.
		sql("UPDATE Job_patrol_schedule_points SET barcode=NULL WHERE point_id='421'");
		BarcodePatrol nul = scanPoint(s, 0, "BC-421");
		assertFalse(nul.isFinishing());
		assertEquals("NOT_STARTED", query("SELECT ManualStatusHandler FROM Job_patrol_schedule_points WHERE point_id='421'"));
	}

	@Test
	public void pointMarkedUnableReachesTheServerAsUnable() {
		login();
		PatrolSchedule s = startPatrol("401", "Ordered");
		BarcodePatrol b = point(s, 0, BarcodePatrol.class);
		// Button01 marks the point unable after confirmation. It is stored locally as NOT_COMPLETE
		// and sent to the server as unable=Y.
		click(b, R.id.Button01);
		answer(DialogInterface.BUTTON_POSITIVE);
		back(s, b);
		assertEquals("NOT_COMPLETE", query("SELECT ManualStatusHandler FROM Job_patrol_schedule_points WHERE point_id='421'"));
		sync(s);
		assertEquals("Y", server.requests(PUT, "point_id", "421").get(0).get("unable"));
		assertEquals("Y", server.row("Job_patrol_schedule_points", "point_id", "421").get("require_unable"));
	}

	// ---- helpers ----

	PatrolSchedule open(String jid, String order) {
		// Starts the schedule directly from jid and order extras, without going through the list.
		return start(PatrolSchedule.class, new Intent(app, PatrolSchedule.class).putExtra("jid", jid).putExtra("patrol_order", order));
	}

	PatrolSchedule startPatrol(String jid, String order) {
		// On an unstarted schedule, imageView2 asks for confirmation; answering yes relaunches the
		// schedule as a started patrol, and that new activity is returned.
		click(open(jid, order), R.id.imageView2);
		answer(DialogInterface.BUTTON_POSITIVE);
		return follow(PatrolSchedule.class);
	}

	<T extends Activity> T point(PatrolSchedule s, int position, Class<T> screen) {
		// imageView1 opens the row's point screen, whose class depends on the point's kind.
		row(s.patrol_list, position).findViewById(R.id.imageView1).performClick();
		T a = follow(screen);
		// Kept for `back`, which must pass the same launch intent.
		started.put(a, a.getIntent());
		return a;
	}

	/** Hands a finished point screen's result back to the schedule. */
	void back(PatrolSchedule s, Activity point) {
		// Runs pending main-looper work first, so the point's finish has taken effect before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(point.isFinishing());
		// receiveResult finds the request code by matching the launch intent among those started
		// for a result, which is why the exact intent from `started` is needed.
		shadowOf(s).receiveResult(started.get(point), shadowOf(point).getResultCode(), shadowOf(point).getResultIntent());
	}

	void naOption(PatrolSchedule s, int position, String option) {
		row(s.patrol_list, position).findViewById(R.id.imageView1).performClick();
		// N/A points show an alert dialog instead of a screen, and the option is found by its
		// text.
		find(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), TextView.class, option).performClick();
	}

	/** Opens a barcode point and scans the code on it. */
	BarcodePatrol scanPoint(PatrolSchedule s, int position, String code) {
		BarcodePatrol b = point(s, position, BarcodePatrol.class);
		// button1 starts the scanner, then `scan` feeds it the code.
		click(b, R.id.button1);
		scan(b, code);
		return b;
	}

	/** Answers the photo prompt and the camera with a picture. */
	void spillagePhoto(ReportSpillage r) throws Exception {
		// Answering yes to the photo prompt opens SpillagePhoto.
		answer(DialogInterface.BUTTON_POSITIVE);
		SpillagePhoto p = follow(SpillagePhoto.class);
		takePicture(p);
		shadowOf(r).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), null);
	}

	static Intent tag(NdefRecord record) {
		// Wraps one record in an NdefMessage inside an ACTION_NDEF_DISCOVERED intent, in the same
		// shape as an NFC dispatch.
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { new NdefMessage(record) });
	}

	void filter(Patrols list, int position, String name, String first) {
		((Spinner) list.findViewById(R.id.patrol_spinner1)).setSelection(position);
		// Waits for the count label to name the period, since the filtered list reloads
		// asynchronously.
		waitUntil(name, () -> text(list, R.id.textCountPatrol).contains(name));
		assertEquals(first, text(row(list.patrol_list, 0).findViewById(R.id.TextView02)));
	}

	/** completed|missed|unable as patrol-check.php recorded them. */
	String checks(String jid) {
		Map<String, String> c = server.row("Patrol_checks", "jid", jid);
		// An absent field would print "null", so an expected value such as "6||" implies all three
		// keys were sent, two of them empty.
		return c.get("checks[completed]") + "|" + c.get("checks[missed]") + "|" + c.get("checks[unable]");
	}

	static View row(ListView list, int position) {
		// Builds a fresh row view with no convertView, so it reflects the adapter's current data
		// and carries the listeners the adapter sets.
		return list.getAdapter().getView(position, null, list);
	}
}
