/*
 * Robolectric tests that drive the app's core screens through AppTest's helpers, with a `server`
 * object that holds the data the app downloads and records each request it receives. The helpers
 * here set up state: checkIn marks a local job as pending, while newJob and completeOnServer
 * change the server's Jobs rows. alarm finds the PendingIntent that AlarmManager holds for a given
 * service, so runUploadService can start that service by hand. Each test then checks the visible
 * result, the rows on the server and in the local database, the scheduled alarms and the
 * activities started.
 */
package uk.co.torderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;

import java.net.ServerSocket;

import com.torderex.common.MyClass;
import com.torderex.common.MyLocation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login, Home, the options menu, settings, the error log, logout and the session timeout. */
public class CoreTest extends AppTest {

	/** Marks a downloaded job checked in on the device, as the job screen does, waiting for upload. */
	void checkIn(String jid) {
		// IsSynced '0' is the pending flag. Callers expect it to become '1' once the server takes
		// the check-in, or to stay '0' when the upload is refused.
		sql("UPDATE jobs SET eng_on_site=?, IsSynced='0' WHERE jid=?", "2024-05-01 09:30:00", jid);
	}

	/** Puts a new open job for the demo engineer on the stand-in. */
	void newJob(String jid, String type) {
		copyRow("Jobs", "jid", "101", "jid", jid, "job_type", type);
	}

	/** Completes a job on the stand-in, so the device's check-in is refused. */
	void completeOnServer(String jid) {
		// Called after checkIn and before a sync, so the device's pending check-in meets a job the
		// server already holds as complete. The refusal then shows in the error log or in the
		// logout retry dialog.
		server.row("Jobs", "jid", jid).put("eng_complete", "2024-05-01 10:00:00");
	}

	/**
	 * Scans every alarm AlarmManager holds and returns the first whose PendingIntent targets the
	 * given class, matched by component class name. Null means none is scheduled, which tests use
	 * to prove an alarm was cancelled or never set.
	 */
	ScheduledAlarm alarm(Class<?> service) {
		for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(service.getName()))
				return a;
		return null;
	}

	/**
	 * Starts UploadService as its alarm would, with the intent saved in that alarm, so an
	 * UploadService alarm must already exist. Each pass builds a new service instance; with starts
	 * 2 the start ids are 1 and 2. Waiting on the service's static thread lets the caller see the
	 * finished sync.
	 */
	void runUploadService(int starts) {
		Intent i = shadowOf(alarm(UploadService.class).operation).getSavedIntent();
		for (int s = 0; s < starts; s++)
			Robolectric.buildService(UploadService.class, i).create().startCommand(0, s + 1);
		waitUntil("the background sync", () -> !UploadService.myThread.isAlive());
	}

	/**
	 * Polls instead of checking once because the message arrives after background work.
	 * String.valueOf turns a null message into text that never matches, so the wait goes on until
	 * the right dialog is the latest one.
	 */
	void waitForMessage(String message) {
		waitUntil(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	/**
	 * Counts the put-info.php requests that carry this jid and returns the count as text, so tests
	 * compare it with "1" to prove a change was sent once and not repeated.
	 */
	String puts(String jid) {
		return server.requests("/app-api/put-info.php", "jid", jid).size() + "";
	}

	@Test
	public void demoLoginReachesHomeWithTheNewJobCounts() {
		Home home = login();
		// Each label is the button text plus the number of open jobs of that type the server
		// holds, as counted by openJobs.
		assertEquals("Reactive Jobs (" + openJobs("Non-PM") + ")", text(home, R.id.reactive_jobs_Button04));
		assertEquals("Planned Jobs (" + openJobs("PM") + ")", text(home, R.id.planned_jobs_Button05));
		assertEquals("Patrols (" + openJobs("Patrol") + ")", text(home, R.id.Patrols_button));
		// The sid preference must hold the server's value after login; the background sync test
		// checks that it survives a sync too.
		assertEquals("3", app.getSharedPreferences("torderex", 0).getString("sid", ""));
	}

	@Test
	public void aWrongPasswordIsRefusedWithItsMessage() {
		signIn(start(Login.class, new Intent(app, Login.class)), "wrong");
		waitForMessage("Invalid username/password");
		// next() being null shows that no activity was started after the refusal, and isLogin
		// returning "0" shows that no session was stored.
		assertNull(next());
		assertEquals("0", new MyClass().isLogin(app));
	}

	/** The upload of what is pending runs with the token from before the first attempt, which the server accepted. */
	@Test
	public void aLoginAfterARefusedPasswordSendsWhatIsPending() {
		login();
		checkIn("101");
		// A second Login screen is opened while the user is already logged in, with job 101
		// pending from the check-in.
		Login login = start(Login.class, new Intent(app, Login.class));
		signIn(login, "wrong");
		waitForMessage("Invalid username/password");
		// The retry uses the same Login instance, so it follows the refused attempt within one
		// screen.
		signIn(login, "demo123");
		synced();
		// The server row carrying the device's on-site time, together with the local flag back at
		// '1', shows the pending check-in was uploaded and acknowledged.
		assertEquals("2024-05-01 09:30:00", server.row("Jobs", "jid", "101").get("eng_on_site"));
		assertEquals("1", query("SELECT IsSynced FROM jobs WHERE jid='101'"));
	}

	/** Only the demo account "test" is served over plain http, not a customer's account that begins with it. */
	@Test
	public void anAccountBeginningWithTestIsNotSentOverPlainHttp() throws Exception {
		// Port 0 lets the OS pick a free port, and the socket closes at the end of this block,
		// leaving a port nothing listens on. Pointing the HTTPS proxy at it makes every HTTPS
		// connection fail, so the sign-in could only reach the server over plain http.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			signIn(start(Login.class, new Intent(app, Login.class)), "testco", "demo123");
			// The account-detail error plus an empty server.received show that no request for
			// "testco" reached the server, so it was not sent over plain http.
			waitForMessage("Please check Account detail");
			assertTrue(server.received.isEmpty());
		} finally {
			// System properties are JVM-wide, so they are cleared even when the test fails,
			// keeping the proxy from breaking later tests.
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	@Test
	public void theSplashOpensHomeWhenLoggedIn() {
		login();
		start(MainActivity.class, new Intent(app, MainActivity.class));
		// Home must be the next screen the splash opens, since the session from login is still
		// stored.
		follow(Home.class);
	}

	@Test
	public void homeShowsTheModulesAndOpensItsScreens() {
		// Modules are switched off on the server before login, so Home must take its button
		// visibility from the downloaded module flags.
		server.row("modules", "ky", "Audits").put("val", "N");
		server.row("modules", "ky", "Timesheets").put("val", "N");
		Home home = login();
		assertEquals(View.GONE, home.findViewById(R.id.btnAudits).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.timesheet_home).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.Patrols_button).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnReportLateEarlyClose).getVisibility());
		// The meters button follows whether the server holds any meter rows, so the expected value
		// is worked out from the same data instead of being fixed.
		assertEquals(server.rows("meters", null).isEmpty() ? View.GONE : View.VISIBLE, home.findViewById(R.id.Button06).getVisibility());
		click(home, R.id.planned_jobs_Button05);
		// The job buttons are told apart by the job_type extra they send: "PM" for planned,
		// "Non-PM" for reactive.
		assertEquals("PM", next().getStringExtra("job_type"));
		click(home, R.id.reactive_jobs_Button04);
		assertEquals("Non-PM", next().getStringExtra("job_type"));
		click(home, R.id.Button01);
		assertEquals(Settings.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void theOptionsMenuFollowsTheModulesAndMetersAndOpensEachScreen() {
		// Home is started without login, so the loop can set the modules and meters tables locally
		// and rebuild the menu for each case.
		Home home = start(Home.class, new Intent(app, Home.class));
		// audits and patrols on with no meters, then audits and patrols off with a meter
		for (boolean off : new boolean[] { false, true }) {
			// Both tables are emptied on each pass so the first pass's rows cannot leak into the
			// second.
			sql("DELETE FROM modules");
			sql("DELETE FROM meters");
			sql("INSERT INTO modules(ky,val) VALUES('Audits',?),('Patrols',?)", off ? "N" : "Y", off ? "N" : "Y");
			if (off)
				sql("INSERT INTO meters(mid) VALUES('1')");
			// A fresh RoboMenu on each pass means onCreateOptionsMenu is checked against an empty
			// menu, not one already filled.
			RoboMenu menu = new RoboMenu(home);
			home.onCreateOptionsMenu(menu);
			// With off false, audits and patrols are shown and meters hidden. With off true it is
			// the reverse, since one meter row exists. Sync is present in both cases.
			assertEquals("audits " + off, !off, menu.findItem(R.id.menu_audits) != null);
			assertEquals("patrols " + off, !off, menu.findItem(R.id.menu_patrols) != null);
			assertEquals("meters " + off, off, menu.findItem(R.id.menu_meters) != null);
			assertNotNull(menu.findItem(R.id.menu_sync));
		}
		// items and screens are parallel arrays: entry i of one must match entry i of the other.
		// clickMenuItem hands the id straight to the activity's handler, so items hidden by the
		// last pass can still be selected.
		int[] items = { R.id.menu_settings, R.id.menu_search, R.id.menu_jobs, R.id.menu_patrols, R.id.menu_assets, R.id.menu_logjob, R.id.menu_audits, R.id.menu_meters };
		Class<?>[] screens = { Settings.class, Search.class, Jobs.class, Patrols.class, Assets.class, LogJob.class, Audits.class, Meters.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(home).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), next().getComponent().getClassName());
		}
		shadowOf(home).clickMenuItem(R.id.menu_version);
		assertEquals("The installed app version is: 1.0", latestDialogMessage());
		shadowOf(home).clickMenuItem(R.id.menu_home);
		assertEquals(Home.class.getName(), next().getComponent().getClassName());
		// menu_home starts Home again and finishes the current instance instead of staying on it.
		assertTrue(home.isFinishing());
	}

	@Test
	public void syncNowSendsAPendingChangeAndFetchesNewRows() {
		Home home = login();
		checkIn("101");
		newJob("150", "PM");
		sync(home);
		// The first put-info request for job 101 must carry the qd parameter "Check-in".
		assertEquals("Check-in", server.requests("/app-api/put-info.php", "jid", "101").get(0).get("qd"));
		assertEquals("1", puts("101"));
		assertEquals("1", query("SELECT IsSynced FROM jobs WHERE jid='101'"));
		// Job 150 exists only on the server before this sync, so isNew 'Y' locally shows it was
		// downloaded and marked new.
		assertEquals("Y", query("SELECT isNew FROM jobs WHERE jid='150'"));
	}

	@Test
	public void theBackgroundSyncFromTheLoginAlarmSendsAndFetches() {
		login();
		// Login schedules the repeating background sync at 5 × 60,000 = 300,000 ms, which is five
		// minutes.
		assertEquals(5 * 60000, alarm(UploadService.class).getIntervalMs());
		checkIn("101");
		newJob("151", "Non-PM");
		// The service is started twice, yet the counts below must still show a single upload for
		// job 101.
		runUploadService(2);
		assertEquals("1", puts("101"));
		assertEquals("1", query("SELECT IsSynced FROM jobs WHERE jid='101'"));
		assertEquals("Y", query("SELECT isNew FROM jobs WHERE jid='151'"));
		assertEquals("3", app.getSharedPreferences("torderex", 0).getString("sid", ""));
		// Only the start of the last-sync timestamp is checked, so the test does not depend on the
		// clock.
		assertTrue(MyClass.getLastSync(app).startsWith("20"));
	}

	@Test
	public void settingsSetTheSyncIntervalAndTouchTracking() {
		Home home = login();
		click(home, R.id.Button01);
		Settings s = follow(Settings.class);
		assertTrue(text(s, R.id.textLastSync).startsWith("Last Synced: 20"));
		Spinner spinner = (Spinner) s.findViewById(R.id.spinner1);
		// The spinner has seven choices, with "Manual" at position 6.
		assertEquals(7, spinner.getCount());
		assertEquals("Manual", spinner.getItemAtPosition(6));
		spinner.setSelection(6);
		// Spinner selection listeners run on the main looper, so it is idled before the stored
		// value and the alarms are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing Manual stores its position "6" in Setting.Time, shows the manual sync button
		// and cancels the UploadService alarm.
		assertEquals("6", query("SELECT Time FROM Setting"));
		assertEquals(View.VISIBLE, s.findViewById(R.id.button1).getVisibility());
		assertNull(alarm(UploadService.class));
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Position 1 gives 10 × 60,000 = 600,000 ms, which is ten minutes, and the alarm is
		// scheduled again.
		assertEquals(10 * 60000, alarm(UploadService.class).getIntervalMs());
		((CheckBox) s.findViewById(R.id.checkBox1)).performClick();
		// The default of 1 in getInt means a missing key would fail the check, so the click must
		// store 0.
		assertEquals(0, app.getSharedPreferences("spTouchTracking", 0).getInt("spTouchTrackingOnOff", 1));
	}

	@Test
	public void aNewJobIsNotifiedUnlessItsTypeIsSwitchedOff() {
		Home home = login();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// Notifications raised during login are cleared, so id 1 can only come from the sync that
		// follows.
		nm.cancelAll();
		newJob("152", "Non-PM");
		home = sync(home);
		assertEquals("You have new Jobs on Torderex.", shadowOf(nm).getNotification(1).extras.getString("android.text"));
		nm.cancelAll();
		click(home, R.id.Button01);
		Settings s = follow(Settings.class);
		click(s, R.id.btnNotiReactive);
		// The reactive switch covers Non-PM jobs, so job 153 must raise no notification.
		assertEquals("OFF", text(s, R.id.btnNotiReactive));
		newJob("153", "Non-PM");
		sync(s);
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void aRefusedUploadShowsInTheErrorLog() {
		Home home = login();
		checkIn("101");
		completeOnServer("101");
		home = sync(home);
		click(home, R.id.Button01);
		Settings s = follow(Settings.class);
		// The refused check-in leaves one error entry, shown as the count in the label.
		assertEquals("Error Log (1)", text(s, R.id.wd_TextView02));
		// The error table becomes visible only after this click; the entry is then opened from the
		// table's second child.
		click(s, R.id.RelativeLayout01);
		TableLayout table = (TableLayout) s.findViewById(R.id.table_work_done);
		assertEquals(View.VISIBLE, table.getVisibility());
		table.getChildAt(1).performClick();
		ErrorLog e = follow(ErrorLog.class);
		// The full text is the assertion message, so it is shown if the refusal reason is missing.
		assertTrue(text(e, R.id.textview9), text(e, R.id.textview9).contains("Job 101 is already complete"));
	}

	/**
	 * Leaves the given job pending and then asks to log out, which must show the warning dialog.
	 * Home is returned so results can later be delivered to it.
	 */
	Home logoutWithPendingData(String jid) {
		Home home = login();
		checkIn(jid);
		click(home, R.id.logout_home);
		assertEquals("There is un-synced information you need to sync successfully before logging out", latestDialogMessage());
		return home;
	}

	void syncFromTheLogoutDialog(Home home) {
		// The negative button is the dialog's sync choice and starts UploadActivity.
		answer(AlertDialog.BUTTON_NEGATIVE);
		UploadActivity up = follow(UploadActivity.class);
		waitUntil("the upload", up::isFinishing);
		// Robolectric does not pass results between these activities by itself, so
		// UploadActivity's result code is delivered to Home by hand. Without this, Home would
		// never act on the upload.
		shadowOf(home).receiveResult(up.getIntent(), shadowOf(up).getResultCode(), null);
	}

	@Test
	public void logoutWithPendingDataSyncsFirst() {
		Home home = logoutWithPendingData("101");
		syncFromTheLogoutDialog(home);
		follow(Login.class);
		assertEquals("1", puts("101"));
		assertEquals("0", new MyClass().isLogin(app));
		// Besides storing the logged-out state, logout empties the local jobs table and cancels
		// the session timeout alarm.
		assertEquals("0", query("SELECT count(*) FROM jobs"));
		assertNull(alarm(LogOutService.class));
	}

	@Test
	public void aLogoutSyncTheStandInRefusesOffersToRetry() {
		Home home = logoutWithPendingData("101");
		completeOnServer("101");
		syncFromTheLogoutDialog(home);
		// The refusal keeps the user logged in, shows a retry message and starts no screen.
		assertTrue(latestDialogMessage().startsWith("Sync unsuccessful, please try again."));
		assertNull(next());
		assertEquals("0", query("SELECT IsSynced FROM jobs WHERE jid='101'"));
	}

	/** An upload screen that ends with no result, and no new error, must not log out over pending data. */
	@Test
	public void aLogoutUploadEndingWithoutAResultKeepsWhatIsPending() {
		Home home = logoutWithPendingData("101");
		answer(AlertDialog.BUTTON_NEGATIVE);
		// Delivers a cancelled result with no data to Home for the UploadActivity that was
		// started, as if that screen closed without finishing.
		shadowOf(home).receiveResult(next(UploadActivity.class.getName()), Activity.RESULT_CANCELED, null);
		assertEquals("There is un-synced information you need to sync successfully before logging out", latestDialogMessage());
		// Both values are joined into one string so both show on failure: still logged in ("1")
		// and job 101 still pending ("0").
		assertEquals("1 0", new MyClass().isLogin(app) + " " + query("SELECT IsSynced FROM jobs WHERE jid='101'"));
	}

	@Test
	public void theSessionTimesOutAfterTheServersHours() {
		Home home = login();
		// The timeout length is read from the server's settings instead of being fixed; for
		// example, a value of 8 gives 8 × 3,600,000 = 28,800,000 ms.
		long hours = Long.parseLong(server.row("settings", "ky", "AppTimeoutHours").get("val"));
		ScheduledAlarm timeout = alarm(LogOutService.class);
		// The trigger time is measured from now with a 60,000 ms tolerance, since login ran a
		// moment earlier.
		assertEquals(hours * 3600000, timeout.getTriggerAtMs() - System.currentTimeMillis(), 60000);
		// Runs LogOutService as its alarm would. Afterwards no alarm for LogOutService,
		// UploadService or MyLocation remains.
		Robolectric.buildService(LogOutService.class, shadowOf(timeout.operation).getSavedIntent()).create().startCommand(0, 1);
		assertNull(alarm(LogOutService.class));
		assertNull(alarm(UploadService.class));
		assertNull(alarm(MyLocation.class));
		follow(Login.class);
		// Login is the only screen started, and Home is finished so the back button cannot return
		// to the session.
		assertNull(next());
		assertTrue(home.isFinishing());
		// A cold start through the splash must now land on Login.
		start(MainActivity.class, new Intent(app, MainActivity.class));
		follow(Login.class);
	}
}
