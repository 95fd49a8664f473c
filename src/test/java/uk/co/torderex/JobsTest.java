/*
 * Robolectric tests for the job screens, built on AppTest. Each test logs in, opens a screen with
 * an intent and drives it through its views, tiles and dialogs. Where data should leave the
 * device, it runs a sync and reads the server's tables and the local database. open and loaded
 * wait for JobInfo to show its layout, since the job loads after the activity starts. logJob fills
 * the LogJob form, and create submits it, confirms the dialog and returns the NEW_JOB_ id, which a
 * later sync must replace with the server's id in every table.
 */
package uk.co.torderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TimePicker;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The jobs area: job lists, JobInfo and its tools, logging a job, a closed job, and what each sends on the next sync. */
public class JobsTest extends AppTest {

	JobInfo open(String jid) {
		// The job to show is chosen by the jid extra.
		JobInfo a = start(JobInfo.class, new Intent(app, JobInfo.class).putExtra("jid", jid));
		return loaded(a);
	}

	JobInfo loaded(JobInfo a) {
		// JobInfo loads its job after it starts and shows job_info_layout only then, so reading
		// views earlier would see empty fields.
		waitUntil("the job", () -> a.findViewById(R.id.job_info_layout).getVisibility() == View.VISIBLE);
		return a;
	}

	/** Fills LogJob for the engineer's own job on customer 21, asset Chiller CH-1, up to the create button. */
	LogJob logJob(String description) {
		login();
		LogJob a = start(LogJob.class, new Intent(app, LogJob.class));
		// Spinners are chosen by their shown text. This group needs no sub group, unlike
		// Mechanical Plant in the validation test.
		select(a, R.id.Spinner02, "Building Fabric");
		select(a, R.id.Spinner01, "2");
		select(a, R.id.spAssets, "Chiller CH-1");
		type(a, R.id.editText1, description);
		type(a, R.id.EditText01, "Roof plant");
		return a;
	}

	/** Creates the job and opens it; returns its local id. */
	String create(LogJob a) {
		// Submitting shows the logged dialog, and its positive button opens JobInfo for the new
		// job.
		click(a, R.id.button1);
		assertEquals("This job has been logged. Thank you.", latestDialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		String jid = loaded(follow(JobInfo.class)).getIntent().getStringExtra("jid");
		// Before a sync the job carries a local NEW_JOB_ id; the assertion message shows the
		// actual id on failure.
		assertTrue(jid, jid.startsWith("NEW_JOB_"));
		return jid;
	}

	@Test
	public void browsePlannedJobsThenFilterByTimeAndOpenOne() {
		Home home = login();
		click(home, R.id.planned_jobs_Button05);
		Jobs jobs = follow(Jobs.class);
		ListView list = jobs.findViewById(R.id.jobs_listView1);
		// The adapter is set after a load, so the wait covers both a missing adapter and an empty
		// one.
		waitUntil("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		int pm = openJobs("PM");
		// The planned list shows exactly the server's open PM jobs.
		assertEquals(pm, list.getAdapter().getCount());
		int row = 0;
		// The scan stops only at this row, so job 202 must be among the PM jobs.
		while (!text(list.getAdapter().getView(row, null, list).findViewById(R.id.jid_TextView01)).equals("202-Registered"))
			row++;
		View job = list.getAdapter().getView(row, null, list).findViewById(R.id.next_job_info);
		// Job 202's row has a light grey background.
		assertEquals(android.graphics.Color.LTGRAY, ((ColorDrawable) job.getBackground()).getColor());
		((Spinner) jobs.findViewById(R.id.jobs_time_spinner2)).setSelection(5);
		// Position 5 of the time spinner is the Overdue filter, and none of the PM jobs match it.
		waitUntil("the overdue filter", () -> text(jobs, R.id.textCountJob).contains("Overdue"));
		assertEquals("You currently have no jobs matching the criteria Planned (PM) and Overdue!", text(jobs, R.id.textCountJob));
		((Spinner) jobs.findViewById(R.id.jobs_time_spinner2)).setSelection(0);
		// Back at position 0, the full PM count returns.
		waitUntil("all again", () -> list.getAdapter() != null && list.getAdapter().getCount() == pm);
		// The row view taken before filtering still opens job 202.
		job.performClick();
		assertEquals("202", loaded(follow(JobInfo.class)).getIntent().getStringExtra("jid"));
		// Opening the job sets its isNew flag to 'N'.
		assertEquals("N", query("SELECT isNew FROM jobs WHERE jid='202'"));
	}

	@Test
	public void openJobShowsItsDetailsLinesAndDialsTheReporter() {
		login();
		JobInfo a = open("201");
		assertTrue(text(a, R.id.jobInfo_textview), text(a, R.id.jobInfo_textview).contains("Description: Chiller CH-1 noisy fan"));
		String detail = text(a, R.id.jobInfo_textview1);
		assertTrue(detail, detail.contains("Asset ID: 221") && detail.contains("Service Routine: Chiller quarterly service") && detail.contains("Points: 15"));
		// For job 201, the work-done and call tables each hold two children.
		assertEquals(2, ((TableLayout) a.findViewById(R.id.table_work_done)).getChildCount());
		assertEquals(2, ((TableLayout) a.findViewById(R.id.table_call)).getChildCount());
		assertEquals("Attachments", text(a, R.id.attach_TextView22));
		// Telephony must be reported as present for the reporter's number to offer a call.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		click(a, R.id.tvReportedByContactNo_);
		assertEquals("Call 07700 900201?", latestDialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		// Confirming dials the number as a tel: URI.
		assertEquals("tel:07700 900201", next().getData().toString());
	}

	@Test
	public void anAttachmentOpensWithTheStandInsBytes() throws Exception {
		login();
		JobInfo a = open("201");
		((TableLayout) a.findViewById(R.id.table_attachments)).getChildAt(1).performClick();
		// The opened file is expected in a subfolder of the app's cache directory, under the
		// attachment's file name.
		File f = new File(app.getCacheDir(), "Torderex Attachments/report-201.txt");
		waitForToast("Opening...");
		// The bytes are decoded as UTF-8 and must match the server's stored content exactly.
		assertEquals("Service report for job 201\nFan belt adjusted.\n", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
	}

	@Test
	public void firstAttendanceWithAPickedTimeReachesTheStandIn() {
		login();
		tile(open("202"), "Update");
		UpdateJobs u = follow(UpdateJobs.class);
		// Clicking the time field starts the picker. Its intent is captured so the picker can be
		// run and its result returned by hand.
		click(u, R.id.EditText05);
		Intent pick = next();
		DateTimePicker p = start(DateTimePicker.class, pick);
		((DatePicker) p.findViewById(R.id.datePicker1)).updateDate(2024, 4, 2);
		((TimePicker) p.findViewById(R.id.timePicker1)).setHour(8);
		((TimePicker) p.findViewById(R.id.timePicker1)).setMinute(5);
		// DatePicker months count from 0, so month 4 shows as 05 in the formatted time.
		click(p, R.id.button1);
		// The result carries no data, so the picked time reaches UpdateJobs by a path other than
		// the result intent.
		shadowOf(u).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals("2024-05-02 08:05:00", text(u, R.id.EditText05));
		type(u, R.id.editText1, "Boiler checked, flue clear");
		type(u, R.id.EditText_h, "1.5");
		// Submitting returns to JobInfo, which reloads the job.
		click(u, R.id.updateJob_btn);
		JobInfo a = loaded(follow(JobInfo.class));
		assertEquals(2, ((TableLayout) a.findViewById(R.id.table_work_done)).getChildCount());
		sync(a);
		// After the sync, the server has the picked on-site time and the In Progress status, and
		// the local row has the same status.
		assertEquals("2024-05-02 08:05:00", server.row("Jobs", "jid", "202").get("eng_on_site"));
		assertEquals("In Progress", server.row("Jobs", "jid", "202").get("stt"));
		assertEquals("In Progress", query("SELECT stt FROM jobs WHERE jid='202'"));
		Map<String, String> line = server.row("Job_lines", "description", "Boiler checked, flue clear");
		assertEquals("202", line.get("jid"));
		assertEquals("1.5", line.get("hours"));
	}

	@Test
	public void aMaterialReachesTheStandInEvenWhenTheJobIsCompletedInTheSameSync() {
		login();
		JobInfo a = open("201");
		tile(a, "Materials");
		// addMaterial returns the materials screen, whose table has three children after one
		// material is added.
		assertEquals(3, ((TableLayout) addMaterial("Filter G4", "2", "8.40").findViewById(R.id.table_work_done)).getChildCount());
		tile(a, "Complete");
		// Completing takes a note from the dialog and returns to the job list, from which the sync
		// runs.
		answer(DialogInterface.BUTTON_POSITIVE, "Fan replaced");
		sync(follow(Jobs.class));
		Map<String, String> row = server.row("Job_materials", "description", "Filter G4");
		// The second and third addMaterial arguments, "2" and "8.40", arrive on the server as rate
		// and charge.
		assertEquals("201 2 8.40 Brammer", row.get("jid") + " " + row.get("rate") + " " + row.get("charge") + " " + row.get("supplier"));
		// The material is sent even though the job is marked complete in the same sync.
		assertEquals("Complete", server.row("Jobs", "jid", "201").get("stt"));
	}

	@Test
	public void aPhotoOfTheJobReachesTheStandIn() throws Exception {
		login();
		tile(open("201"), "Photo");
		// photo drives the Photo screen, which then returns to JobInfo.
		photo(follow(Photo.class));
		sync(loaded(follow(JobInfo.class)));
		// File 281 is filtered out so the row found is the one this sync uploaded, and its dir
		// column must be "jobs".
		Map<String, String> file = server.rows("Uploaded_files", f -> f.get("as_id").equals("201") && !f.get("fid").equals("281")).get(0);
		assertEquals("jobs", file.get("dir"));
		assertFalse(server.row("File_contents", "fid", file.get("fid")).get("data").isEmpty());
		// The local row holds the same fid the server gave.
		assertEquals(file.get("fid"), query("SELECT fid FROM Uploaded_files WHERE as_id='201' AND fid!='281'"));
	}

	@Test
	public void theServiceRoutineShowsByPeriodOrSaysThereAreNoLines() {
		login();
		tile(open("201"), "Service Routine");
		ServiceRoutine s = follow(ServiceRoutine.class);
		// The routine loads in the background, and the progress bar becoming gone marks the end.
		waitUntil("the routine", () -> s.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		String r = text(s, R.id.sr_textview);
		// Annual lines must come before Quarterly ones, and the Fan belt item before Controls.
		assertTrue(r, r.indexOf("Frequency: Annual") < r.indexOf("Frequency: Quarterly") && r.indexOf("Item: Fan belt") < r.indexOf("Item: Controls"));
		tile(open("202"), "Service Routine");
		ServiceRoutine none = follow(ServiceRoutine.class);
		waitUntil("no lines", () -> none.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		// Job 202 has no routine lines, so the fallback text is shown.
		assertEquals("No service routine lines for this job.", text(none, R.id.sr_textview));
	}

	@Test
	public void aScannedBarcodeReachesTheJobsAssetOnTheStandIn() {
		login();
		JobInfo a = open("201");
		tile(a, "Barcode");
		Barcode b = follow(Barcode.class);
		scan(b, "AST221-B");
		// Barcode finishes itself once the scan is delivered.
		assertTrue(b.isFinishing());
		sync(a);
		// The scanned code is written to the job's asset 221 on the server.
		assertEquals("AST221-B", server.row("Assets", "aid", "221").get("barcode"));
	}

	@Test
	public void aBarcodeWithNoScannerAppInstalledSaysSo() {
		login();
		JobInfo a = open("201");
		// checkActivities(true) makes Robolectric throw ActivityNotFoundException when no
		// installed activity can handle an intent, so the scanner intent cannot resolve.
		shadowOf(app).checkActivities(true);
		tile(a, "Barcode");
		assertTrue(follow(Barcode.class).isFinishing());
		// In that case Barcode finishes and explains with a toast.
		assertEquals("No barcode scanner app is installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void escalationDialogAnswersConditionAndCompletionReachTheStandIn() {
		login();
		tile(open("201"), "Escalate");
		// Escalating asks for a note, which the server later holds as a job line.
		answer(DialogInterface.BUTTON_POSITIVE, "Needs a crane");
		// A new JobInfo instance is used for the remaining tiles.
		JobInfo a = open("201");
		tile(a, "Dialogs");
		// The Dialogs tile asks two questions in turn: positive for the first, and neutral with an
		// explanation for the second.
		answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_NEUTRAL, "Read on arrival");
		tile(a, "Condition");
		answer(DialogInterface.BUTTON_POSITIVE, "Poor", "4");
		tile(a, "Complete");
		answer(DialogInterface.BUTTON_POSITIVE, "Fan replaced, tested");
		sync(follow(Jobs.class));
		// The positive answer is stored as "Y" for dialog 251, and the neutral one as "A" plus its
		// explanation for dialog 252.
		assertEquals("Y", server.row("Dialog_answers", "dialog_id", "251").get("answer"));
		Map<String, String> ra = server.row("Dialog_answers", "dialog_id", "252");
		assertEquals("A Read on arrival", ra.get("answer") + " " + ra.get("explanation"));
		// The condition and risk answers land on asset 221.
		assertEquals("Poor 4", server.row("Assets", "aid", "221").get("cond") + " " + server.row("Assets", "aid", "221").get("risk"));
		Map<String, String> job = server.row("Jobs", "jid", "201");
		assertEquals("Complete Y", job.get("stt") + " " + job.get("escalation"));
		// Both the escalation note and the completion note become job lines for job 201.
		assertEquals(2, server.rows("Job_lines", l -> l.get("jid").equals("201") && l.get("description").matches("Needs a crane|Fan replaced, tested")).size());
		// Once the completed job has synced, its local row is gone.
		assertEquals(null, query("SELECT jid FROM jobs WHERE jid='201'"));
	}

	@Test
	public void jobInfoOpensTheJobsAssetAndSubAssetsWithTheirExtras() {
		login();
		JobInfo a = open("201");
		tile(a, "Asset");
		Intent asset = next();
		// The Asset tile opens AssetsInfo with the asset id and the job id as extras.
		assertEquals(AssetsInfo.class.getName() + " 221 201", asset.getComponent().getClassName() + " " + asset.getStringExtra("aid") + " " + asset.getStringExtra("jid"));
		tile(a, "Sub Assets");
		Intent sub = next();
		// Sub Assets also passes the asset name.
		assertEquals(SubAssets.class.getName() + " 221 201 Chiller CH-1", sub.getComponent().getClassName() + " " + sub.getStringExtra("aid") + " "
				+ sub.getStringExtra("jid") + " " + sub.getStringExtra("asset_name"));
	}

	@Test
	public void anAssetsClosedJobsAreFetchedOnDemandAndOneOpensWithItsPoints() {
		login();
		AssetsInfo info = start(AssetsInfo.class, new Intent(app, AssetsInfo.class).putExtra("aid", "221"));
		// The click listener on the completed-jobs row is set only once the asset has loaded.
		waitUntil("the asset", () -> info.findViewById(R.id.rlJobsCompleted).hasOnClickListeners());
		click(info, R.id.rlJobsCompleted);
		// The click opens a new AssetsInfo whose closed-jobs table is filled on demand.
		TableLayout closed = follow(AssetsInfo.class).findViewById(R.id.table_jobsCompleted);
		waitUntil("the closed job", () -> closed.getChildCount() == 2);
		// Exactly one job_lines request for asset 221 shows the closed jobs were fetched once.
		assertEquals(1, server.requests("/app-api/get-info.php", "DataTable", "job_lines").stream().filter(r -> r.get("aid").equals("221")).count());
		// Rows carry their job id as the tag.
		closed.findViewWithTag("203").performClick();
		JobInfoClosed c = follow(JobInfoClosed.class);
		waitUntil("the closed job", () -> text(c, R.id.jobInfo_textview).length() > 0);
		assertTrue(text(c, R.id.jobInfo_textview).contains("Chiller CH-1 refrigerant leak"));
		assertTrue(text(c, R.id.jobInfo_textview1), text(c, R.id.jobInfo_textview1).contains("Points: 12"));
	}

	@Test
	public void aJobLoggedForMyselfReachesTheStandInWithItsPhoto() throws Exception {
		LogJob a = logJob("Chiller CH-1 alarm");
		// Camera permission is granted so the photo button goes straight to capture.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		click(a, R.id.imageView3);
		takePicture(a);
		// The attachments section appears once the picture is attached.
		assertEquals("Attachments", text(a, R.id.attach_TextView22));
		sync(open(create(a)));
		Map<String, String> job = server.row("Jobs", "description", "Chiller CH-1 alarm");
		// The new job reaches the server with the chosen asset and the status Assigned.
		assertEquals("7 221 Assigned", job.get("eid") + " " + job.get("aid") + " " + job.get("stt"));
		// One uploaded file is filed under the server's id for the job.
		assertEquals(1, server.rows("Uploaded_files", f -> f.get("as_id").equals(job.get("jid"))).size());
		// Locally, the job now carries the server's id.
		assertEquals(job.get("jid"), query("SELECT jid FROM jobs WHERE description='Chiller CH-1 alarm'"));
	}

	@Test
	public void aNewJobIdIsRenamedEverywhereOnceTheStandInRaisesIt() {
		// The new job gets an update line and a material before any sync, all under its NEW_JOB_
		// id.
		JobInfo a = open(create(logJob("Chiller CH-1 leaking")));
		tile(a, "Update");
		UpdateJobs u = follow(UpdateJobs.class);
		type(u, R.id.editText1, "Drip tray emptied");
		click(u, R.id.updateJob_btn);
		tile(loaded(follow(JobInfo.class)), "Materials");
		addMaterial("Drip tray", "1", "20");
		sync(a);
		// The server's id is read from the job row and then checked on the line and on the
		// material.
		String jid = server.row("Jobs", "description", "Chiller CH-1 leaking").get("jid");
		assertEquals(jid, server.row("Job_lines", "description", "Drip tray emptied").get("jid"));
		assertEquals(jid, server.row("Job_materials", "description", "Drip tray").get("jid"));
		// No local row in jobs, Job_lines or Job_materials keeps a NEW_JOB id.
		for (String t : new String[] { "jobs", "Job_lines", "Job_materials" })
			assertEquals(t, "0", query("SELECT count(*) FROM " + t + " WHERE jid LIKE 'NEW_JOB%'"));
		// The renamed material row is found locally by the server id.
		assertNotEquals(null, query("SELECT jid FROM Job_materials WHERE jid=?", jid));
	}

	@Test
	public void logJobAsksForEachRequiredFieldInOrder() {
		login();
		LogJob a = start(LogJob.class, new Intent(app, LogJob.class));
		click(a, R.id.button1);
		// Errors for group, sub group and priority are toasts; errors for description, location
		// and asset are dialogs.
		assertEquals("Job Group must be selected.", ShadowToast.getTextOfLatestToast());
		select(a, R.id.Spinner02, "Mechanical Plant");
		click(a, R.id.button1);
		// A sub group is required once Mechanical Plant is chosen.
		assertEquals("Sub Job Group must be selected.", ShadowToast.getTextOfLatestToast());
		select(a, R.id.SpinnerSubJob, "Pumps");
		click(a, R.id.button1);
		assertEquals("Priority must be selected.", ShadowToast.getTextOfLatestToast());
		select(a, R.id.Spinner01, "3");
		click(a, R.id.button1);
		assertEquals("Please enter description", latestDialogMessage());
		type(a, R.id.editText1, "Pump seized");
		click(a, R.id.button1);
		assertEquals("Please provide location", latestDialogMessage());
		type(a, R.id.EditText01, "Basement");
		click(a, R.id.button1);
		assertEquals("Please select assets", latestDialogMessage());
		// The asset row becomes visible when an asset is required.
		assertEquals(View.VISIBLE, a.findViewById(R.id.trAssets).getVisibility());
		select(a, R.id.spAssets, "Chiller CH-2");
		click(a, R.id.button1);
		// With every field filled in, the job is logged.
		assertEquals("This job has been logged. Thank you.", latestDialogMessage());
	}
}
