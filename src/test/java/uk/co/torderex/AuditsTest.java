package uk.co.torderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torderex.common.GlobalDownloaderForAudit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;

import stub.StubServer;
import uk.co.torderex.Adapter.AuditTodoQuestionAdapter;

/** Audits: the list, refresh, points, scoring, attachments, recommendations, raised jobs, undo and completion. */
@Config(qualifiers = "w480dp-h4000dp")
public class AuditsTest extends AppTest {

	// ---- helpers ----

	void idle(long ms) {
		// idleFor moves the looper's clock forward by ms and runs the tasks that fall due, so
		// delayed posts within that span run; idle(0) runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	Audits audits(Home home) {
		click(home, R.id.btnAudits);
		return follow(Audits.class);
	}

	PullToRefreshListView auditList(Audits a) {
		// The pull-to-refresh wrapper; its inner ListView is reached through getRefreshableView.
		return a.findViewById(R.id.lvAudits);
	}

	/** The rows of the audit list, as "(id) description". */
	List<String> names(Audits a) {
		// Runs pending posts first so that a filter change has reached the adapter before rows are
		// read.
		idle(0);
		ListView lv = auditList(a).getRefreshableView();
		// The inner ListView's adapter is a HeaderViewListAdapter that adds the refresh header, so
		// rows are taken from the wrapped adapter and the header is left out.
		ListAdapter ad = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < ad.getCount(); i++)
			out.add(text(ad.getView(i, null, lv).findViewById(R.id.txtAuditName)));
		return out;
	}

	AuditLocationQuestions questions(String aid, String lid, String name) {
		// Opens a location's question screen directly with the audit id, location id and location
		// name extras it reads.
		return start(AuditLocationQuestions.class, new Intent(app, AuditLocationQuestions.class)
				.putExtra("auditId", aid).putExtra("locId", lid).putExtra("locName", name));
	}

	/** The shown row of a question in the To-do tab ("0": the recommendation row). */
	View todo(AuditLocationQuestions q, String qid) {
		idle(0);
		ListView lv = q.findViewById(R.id.lvTodo);
		AuditTodoQuestionAdapter ad = (AuditTodoQuestionAdapter) lv.getAdapter();
		// Only laid-out children are searched, each mapped to its adapter item by adding the first
		// visible position; a question not laid out fails with the AssertionError below.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (ad.getItem(lv.getFirstVisiblePosition() + i).getId().equals(qid))
				return lv.getChildAt(i);
		throw new AssertionError("no to-do row for " + qid);
	}

	/** Taps a score button of a question: the index of its config button, or a view id (N/A, comment). */
	void score(AuditLocationQuestions q, String qid, int button) {
		// button is either the small integer id given to a config score button or a layout id such
		// as btnGray; the 300 ms idle lets delayed scoring work run.
		todo(q, qid).findViewById(button).performClick();
		idle(300);
	}

	void note(AuditLocationQuestions q, String qid, String text) {
		((EditText) todo(q, qid).findViewById(R.id.edtComment)).setText(text);
	}

	Map<String, String> served(String qid) {
		// The server's current row for a question, read after a sync to see what the app sent.
		return server.row("Audit_Questions", "id", qid);
	}

	/** Drags a view down from (0, y0) to (0, y1) in small steps and lets go. */
	static void drag(View v, float y0, float y1) {
		// The events share down time 0 with event times 0, 10 and 20; moves step 20 pixels, so a
		// drag from 5 to 600 sends 30 moves.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y0, 0));
		for (float y = y0; y < y1; y += 20)
			v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, y1, 0));
	}

	Intent viewed() {
		Intent i = next(Intent.ACTION_VIEW);
		// Files are shared through the app's FileProvider, so the viewer intent must carry a
		// content URI under that authority rather than a file path.
		assertTrue(i.getData().toString(), i.getData().toString().startsWith("content://uk.co.torderex.provider/"));
		return i;
	}

	/** Taps an audit of the list. */
	void tapAudit(Audits a, int row) {
		// Clicks the audit_next view of a freshly built row, so the audit need not be on screen.
		ListView lv = auditList(a).getRefreshableView();
		((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(row, null, lv).findViewById(R.id.audit_next).performClick();
	}

	// ---- one test a job ----

	@Test
	public void browseAndFilterOpenAuditsAndReadTheGuidance() {
		Audits a = audits(login());
		// Two open audits for the engineer, each listed as "(id) description".
		assertEquals(List.of("(501) Monthly fire safety audit", "(502) Kitchen hygiene audit"), names(a));
		// The name filter ignores case: "kitchen" keeps only 502.
		type(a, R.id.etAuditName, "kitchen");
		assertEquals(List.of("(502) Kitchen hygiene audit"), names(a));
		type(a, R.id.etAuditName, "");
		// Customer and service-provider filters each narrow to one audit and are reset to All
		// before the next filter is tried.
		select(a, R.id.etCustomer, "Riverside Retail Park");
		assertEquals(List.of("(501) Monthly fire safety audit"), names(a));
		select(a, R.id.etCustomer, "All");
		select(a, R.id.etServiceProvider, "Electrical");
		assertEquals(List.of("(502) Kitchen hygiene audit"), names(a));
		select(a, R.id.etServiceProvider, "All");
		// imgContinueAudit narrows the list to audit 501 alone.
		click(a, R.id.imgContinueAudit);
		assertEquals(List.of("(501) Monthly fire safety audit"), names(a));
		View panel = a.findViewById(R.id.ll_wrap);
		// The filter panel starts collapsed at height 0; dragging the pull handle down and letting
		// a second of delayed work run opens it.
		assertEquals(0, panel.getLayoutParams().height);
		drag(a.findViewById(R.id.button_pull), 5, 600);
		idle(1000);
		assertTrue(panel.getLayoutParams().height > 0);

		tapAudit(a, 0);
		// Tapping an audit first shows a popup with the audit's instructions, matching the
		// server's text; Done then opens its locations.
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals(server.row("Audits", "id", "501").get("instructions"), text(popup.findViewById(R.id.txtNotes)));
		popup.findViewById(R.id.btnDone).performClick();
		AuditsLocations l = follow(AuditsLocations.class);
		assertEquals("(501) Monthly fire safety audit", text(l, R.id.txtAudit));
		// Reached through the list, the locations screen shows the instruction button; opened
		// directly by id, as in the next test, it is GONE.
		assertEquals(View.VISIBLE, l.findViewById(R.id.btnViewInstruction).getVisibility());
	}

	@Test
	public void pullingTheListDownFetchesNewAuditsAndKeepsAnswersNotYetSent() {
		Audits a = audits(login());
		// Audit 504 is added only on the server, question 525 is given a local unsent score, and
		// the open audits' last_updated is set far in the past.
		copyRow("Audits", "id", "502", "id", "504", "description", "Roof access audit");
		sql("UPDATE Audit_Location_Question SET scored_by='1', score='1', IsSynced='0' WHERE id='525'");
		sql("UPDATE Audit_Open SET last_updated='2000-01-01 00:00:00'");
		// A long drag down the list itself starts the refresh, seen through isRefreshing.
		drag(auditList(a), 5, 1500);
		assertTrue(auditList(a).isRefreshing());
		waitUntil("the refresh", () -> !auditList(a).isRefreshing());
		assertEquals(List.of("(501) Monthly fire safety audit", "(502) Kitchen hygiene audit", "(504) Roof access audit"), names(a));
		// The refresh must not overwrite 525's unsent score with the server's copy.
		assertEquals("1", query("SELECT scored_by FROM Audit_Location_Question WHERE id='525'"));
		// The refresh rewrites last_updated, and the header's sub-text shows that new value.
		assertFalse(query("SELECT last_updated FROM Audit_Open WHERE id='501'").startsWith("2000"));
		TextView label = auditList(a).findViewById(com.handmark.pulltorefresh.library.R.id.pull_to_refresh_sub_text);
		assertEquals("Last Updated " + query("SELECT last_updated FROM Audit_Open"), text(label));
	}

	@Test
	public void auditPointsShowProgressAndContinueWhereQuestionsAreUnanswered() {
		login();
		AuditsLocations l = start(AuditsLocations.class, new Intent(app, AuditsLocations.class).putExtra("auditId", "501"));
		// "1/5" counts answered questions over the whole audit, while each point's row shows its
		// own count, 0/3 and 1/2.
		assertEquals("1/5", text(l, R.id.txtCompleteness));
		ListView lv = l.findViewById(R.id.lvAuditLocation);
		assertEquals("0/3\n complete", text(lv.getAdapter().getView(0, null, lv).findViewById(R.id.txtComplete)));
		assertEquals("1/2\n complete", text(lv.getAdapter().getView(1, null, lv).findViewById(R.id.txtComplete)));
		assertEquals(View.GONE, l.findViewById(R.id.btnViewInstruction).getVisibility());
		// With answers outstanding the button reads Continue Audit and opens the first unfinished
		// point, Ground floor at 0/3.
		assertEquals("Continue Audit", text(l, R.id.btnStartComplete));
		click(l, R.id.btnStartComplete);
		AuditLocationQuestions q = follow(AuditLocationQuestions.class);
		assertEquals("Ground floor - 0/3 Completed", text(q, R.id.txtLocName));
	}

	@Test
	public void aScoredQuestionReachesTheStandIn() {
		login();
		AuditLocationQuestions q = questions("501", "512", "Car park");
		// Score buttons take their config index as view id, so view id 2 is one of question 525's
		// score buttons.
		assertEquals(View.VISIBLE, todo(q, "525").findViewById(2).getVisibility());
		note(q, "525", "Faded in bay 12");
		score(q, "525", 1);
		// Scoring 525 completes Car park at 2/2 and shows the raise-job control; the row stays
		// IsSynced 0 until a sync.
		assertEquals("Car park - 2/2 Completed", text(q, R.id.txtLocName));
		assertEquals(View.VISIBLE, q.findViewById(R.id.rlRaiseJob).getVisibility());
		assertEquals("0", query("SELECT IsSynced FROM Audit_Location_Question WHERE id='525'"));
		sync(q);
		Map<String, String> s = served("525");
		// Button index 1 gives score 1 with score_int 2 and score_applicable Y; scored_by 7 is the
		// engineer id that openJobs also uses.
		assertEquals("1 2 Y 7 Faded in bay 12", s.get("score") + " " + s.get("score_int") + " " + s.get("score_applicable") + " " + s.get("scored_by") + " " + s.get("notes"));
		assertEquals("1", query("SELECT IsSynced FROM Audit_Location_Question WHERE id='525'"));
	}

	@Test
	public void photosGalleryPicturesAndFilesAttachToAQuestionAndReachTheStandIn() throws Exception {
		// Both permissions are granted before login so the camera and file pickers can start.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		login();
		AuditLocationQuestions q = questions("501", "511", "Ground floor");
		todo(q, "522").findViewById(R.id.imgCamera).performClick();
		// First attachment: the camera intent is answered with a PNG written to the file the app
		// named.
		takePicture(q);

		Uri picture = Uri.parse("content://gallery/images/7");
		String path = png(new File(app.getCacheDir(), "gallery.png")).getPath();
		// Second attachment, a gallery pick: the fake cursor resolves the picked URI to a real PNG
		// path, whatever column is asked for.
		shadowOf(app.getContentResolver()).setCursor(picture, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String column) { return 0; }
			public String getString(int column) { return path; }
			public void close() { }
		});
		todo(q, "522").findViewById(R.id.imgGallery).performClick();
		shadowOf(q).receiveResult(next(Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(picture));

		todo(q, "522").findViewById(R.id.imgFile).performClick();
		FileUploadForAudit f = follow(FileUploadForAudit.class);
		Uri doc = Uri.parse("content://documents/report");
		// Third attachment, a file pick: the document URI streams fixed bytes, and
		// FileUploadForAudit's result is handed to the question screen through receiveResult.
		shadowOf(app.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream("fire report".getBytes()));
		pickFile(f, doc);
		shadowOf(q).receiveResult(f.getIntent(), Activity.RESULT_OK, shadowOf(f).getResultIntent());
		// Each of the three attachments appears as a chip on question 522.
		assertEquals(3, ((LinearLayout) todo(q, "522").findViewById(R.id.llAttachmentFile)).getChildCount());

		score(q, "522", 2);
		// Scoring stores the attachments as a comma-separated list in user_attachment, here three
		// entries.
		assertEquals(3, query("SELECT user_attachment FROM Audit_Location_Question WHERE id='522'").split(",").length);
		sync(q);
		assertEquals(3, server.rows("Audit_Attachments", a -> a.get("qid").equals("522")).size());
		assertEquals("2", served("522").get("score"));
		// After the sync, no entry in the list still points into the cache directory.
		assertFalse(query("SELECT user_attachment FROM Audit_Location_Question WHERE id='522'").contains(app.getCacheDir().getPath()));
	}

	@Test
	public void attachmentsOpenAndAreRemovedAndTheInstructionAttachmentOpens() throws Exception {
		login();
		AuditLocationQuestions q = questions("501", "511", "Ground floor");
		// Question 521's content stays hidden until its scoring guidance popup is dismissed with
		// Done.
		assertEquals(View.GONE, todo(q, "521").findViewById(R.id.llQuestionContent).getVisibility());
		todo(q, "521").findViewById(R.id.rlViewScoring).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		// The guidance file name is built from the audit, location and question ids: 501, 511 and
		// 521.
		assertEquals("instructionAttach_501511521.pdf", text(popup.getContentView().findViewById(R.id.txtInsAttachmentFileName)));
		popup.getContentView().findViewById(R.id.llInsAttachmentFile).performClick();
		Intent guide = viewed();
		assertTrue(guide.getData().getPath().endsWith("/instructionAttach_501511521.pdf"));
		// The downloaded guide is read from the directory GlobalDownloaderForAudit.makeDir gives.
		File saved = new File(new GlobalDownloaderForAudit(q, q, "", "").makeDir(), "instructionAttach_501511521.pdf");
		assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("Fire exit plan"));
		popup.getContentView().findViewById(R.id.btnDone).performClick();
		assertEquals(View.VISIBLE, todo(q, "521").findViewById(R.id.llQuestionContent).getVisibility());

		q = questions("501", "512", "Car park");
		// Each chip wraps its own llAttachmentFile whose first child shows the file id and name.
		View chip = ((ViewGroup) todo(q, "525").findViewById(R.id.llAttachmentFile)).getChildAt(0);
		assertEquals("552-bay-markings.png", text(((LinearLayout) chip.findViewById(R.id.llAttachmentFile)).getChildAt(0)));
		chip.findViewById(R.id.llAttachmentFile).performClick();
		assertEquals("image/png", viewed().getType());
		// Deleting asks for confirmation, then removes file 552 from the server and leaves the
		// local list an empty string.
		chip.findViewById(R.id.ivDelete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitUntil("the removal", () -> server.rows("Audit_Attachments", f -> f.get("fid").equals("552")).isEmpty());
		waitUntil("the local list", () -> "".equals(query("SELECT user_attachment FROM Audit_Location_Question WHERE id='525'")));
	}

	@Test
	public void aLocationRecommendationReachesTheStandIn() {
		Home home = login();
		AuditLocationQuestions q = questions("501", "512", "Car park");
		((EditText) todo(q, "0").findViewById(R.id.edtRecommendations)).setText("Repaint the bay markings");
		// Submitting the recommendation closes the screen, and the next sync sends it to the
		// server.
		todo(q, "0").findViewById(R.id.btnSubmit).performClick();
		assertTrue(q.isFinishing());
		sync(home);
		assertEquals("Repaint the bay markings", server.rows("Audit_Locations", l -> l.get("audit_location_id").equals("512")).get(0).get("recommendation"));
	}

	@Test
	public void aJobRaisedForAScoredQuestionReachesTheStandInAndOpensFromTheCompletedTab() {
		Home home = login();
		AuditLocationQuestions q = questions("501", "512", "Car park");
		note(q, "525", "Bay markings faded");
		// Scoring 525 with its first button and tapping rlRaiseJob opens LogJob filled in with the
		// note and the audit's customer.
		score(q, "525", 0);
		click(q, R.id.rlRaiseJob);
		LogJob j = follow(LogJob.class);
		assertEquals("Bay markings faded", text(j, R.id.editText1));
		assertEquals("Riverside Retail Park", ((Spinner) j.findViewById(R.id.Spinner03)).getSelectedItem().toString());
		select(j, R.id.Spinner02, "Building Fabric");
		((Spinner) j.findViewById(R.id.Spinner01)).setSelection(2);
		select(j, R.id.spAssets, "Fire alarm panel");
		type(j, R.id.EditText01, "Car park level 2");
		click(j, R.id.button1);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Until the sync the question holds a NEW_JOB_ placeholder reference; afterwards it holds
		// the server's jid, and that job carries the note, asset 561 and engineer 7.
		assertTrue(query("SELECT related_job FROM Audit_Location_Question WHERE id='525'").startsWith("NEW_JOB_"));
		sync(home);
		String jid = served("525").get("related_job");
		Map<String, String> raised = server.row("Jobs", "jid", jid);
		assertEquals("Bay markings faded 561 7", raised.get("description") + " " + raised.get("aid") + " " + raised.get("eid"));
		assertEquals(jid, query("SELECT related_job FROM Audit_Location_Question WHERE id='525'"));

		q = questions("501", "512", "Car park");
		click(q, R.id.rlCompleted);
		ListView done = q.findViewById(R.id.lvCompleted);
		idle(0);
		TextView job = null;
		// The job link sits on the completed-tab row whose question text starts with "2.".
		for (int i = 0; i < done.getChildCount(); i++)
			if (text(done.getChildAt(i).findViewById(R.id.txtQuestion)).startsWith("2."))
				job = done.getChildAt(i).findViewById(R.id.txtJob);
		assertEquals("Job no " + jid + " Raised", text(job));
		job.performClick();
		assertEquals(jid, follow(JobInfo.class).getIntent().getStringExtra("jid"));
	}

	@Test
	public void undoingAScoredQuestionRevertsItOnTheStandInAndDropsItsJob() {
		login();
		AuditLocationQuestions q = questions("501", "512", "Car park");
		click(q, R.id.rlCompleted);
		idle(0);
		ListView done = q.findViewById(R.id.lvCompleted);
		// Question 524 already has job 541 in the demo data; undo clears its score locally and on
		// the server and deletes the job from both.
		assertEquals("Job no 541 Raised", text(done.getChildAt(0).findViewById(R.id.txtJob)));
		done.getChildAt(0).findViewById(R.id.btnUnDo).performClick();
		waitUntil("the revert", () -> "0".equals(query("SELECT scored_by FROM Audit_Location_Question WHERE id='524'")));
		assertEquals("0", served("524").get("scored_by"));
		assertEquals(null, server.row("Jobs", "jid", "541"));
		assertEquals(null, query("SELECT jid FROM Jobs WHERE jid='541'"));
		click(q, R.id.rlTodo);
		todo(q, "524");
	}

	@Test
	public void forceCompletingAnAuditSendsItsAnswersFirstAndClosesIt() {
		Home home = login();
		Audits a = audits(home);
		AuditLocationQuestions q = questions("502", "513", "Kitchen");
		// 526 is scored but not synced before completing, so forcing completion must send that
		// answer first.
		score(q, "526", 0);
		// Row 1 of the unfiltered list is audit 502, which opens its locations without an
		// instructions popup.
		tapAudit(a, 1);
		AuditsLocations l = follow(AuditsLocations.class);
		((ViewGroup) l.findViewById(R.id.llForceComplete)).getChildAt(0).performClick();
		assertEquals("There are questions still unanswered, are you sure you wish to complete?", latestDialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		// Completion finishes the screen; the server marks 502 Complete with 526's answer, and the
		// local Audit_Open row is deleted.
		waitUntil("the completion", l::isFinishing);
		assertEquals("Complete", server.row("Audits", "id", "502").get("stt"));
		assertEquals("Y", served("526").get("score_applicable"));
		assertEquals("7", served("526").get("scored_by"));
		assertEquals(null, query("SELECT id FROM Audit_Open WHERE id='502'"));
		// The list drops 502 only once it is handed this result.
		shadowOf(a).receiveResult(l.getIntent(), Activity.RESULT_OK, null);
		assertEquals(List.of("(501) Monthly fire safety audit"), names(a));
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void notApplicableAndCommentsOnlyAnswersAreScoredAsSuch() {
		Home home = login();
		AuditLocationQuestions q = questions("501", "511", "Ground floor");
		// btnGray records not applicable: score NA, score_int 0, score_applicable N.
		score(q, "521", R.id.btnGray);
		((Spinner) todo(q, "523").findViewById(R.id.spAnswer)).setSelection(2);
		idle(0);
		// A spinner answer followed by btnComment records a comments-only score, CO with score_int
		// 1, with the chosen answer Fair saved as the notes.
		score(q, "523", R.id.btnComment);
		sync(home);
		Map<String, String> na = served("521"), co = served("523");
		assertEquals("NA 0 N", na.get("score") + " " + na.get("score_int") + " " + na.get("score_applicable"));
		assertEquals("CO 1 Y Fair", co.get("score") + " " + co.get("score_int") + " " + co.get("score_applicable") + " " + co.get("notes"));
	}

	@Test
	public void aDoubleTapScoresOnlyTheTappedQuestion() {
		login();
		AuditLocationQuestions q = questions("501", "511", "Ground floor");
		// Two quick clicks on N/A must score 521 only once and leave 522 unanswered, giving 1/3.
		View na = todo(q, "521").findViewById(R.id.btnGray);
		na.performClick();
		na.performClick();
		idle(300);
		assertEquals("Ground floor - 1/3 Completed", text(q, R.id.txtLocName));
		assertEquals("0", query("SELECT scored_by FROM Audit_Location_Question WHERE id='522'"));
	}

	@Test
	public void anAnswerWithoutItsRequiredCommentOrAttachmentIsRefused() {
		login();
		AuditLocationQuestions q = questions("501", "511", "Ground floor");
		// Question 522 needs both a comment and an attachment: each missing one is reported in
		// turn, and nothing in location 511 is scored, so 522 stays to do.
		score(q, "522", 0);
		assertEquals("A comment is required.", latestDialogMessage());
		note(q, "522", "Two out of date");
		score(q, "522", 0);
		assertEquals("An attachment is required.", latestDialogMessage());
		score(q, "523", R.id.btnComment);
		assertEquals("A comment is required.", latestDialogMessage());
		assertEquals("0", query("SELECT count(*) FROM Audit_Location_Question WHERE lid='511' AND scored_by != '0'"));
		todo(q, "522");
	}

	@Test
	public void aFailedRefreshEndsTheRefreshHeader() {
		Audits a = audits(login());
		// The server refuses the open-audits call; the header must still stop refreshing and read
		// "Fail to update".
		server.dataCall("audit", "open", r -> {
			throw new StubServer.Refusal("Service unavailable");
		});
		drag(auditList(a), 5, 1500);
		waitUntil("the refresh to end", () -> !auditList(a).isRefreshing());
		TextView label = auditList(a).findViewById(com.handmark.pulltorefresh.library.R.id.pull_to_refresh_sub_text);
		assertEquals("Fail to update", text(label));
	}
}
