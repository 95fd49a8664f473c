/*
 * Drives the asset, sub-asset, meter and search screens under Robolectric against a StubServer,
 * using the login, sync, view-search and server-inspection helpers inherited from AppTest. Each
 * test logs the demo engineer in first, because the screens read what that sync stored. It then
 * opens screens directly or by following the intents the app starts. Results are checked in three
 * places: the rendered views, the app's own database through query, and the rows and requests the
 * stub server holds. Loads are asynchronous, so the helpers poll with the main looper idled rather
 * than reading views at once. The last tests pin edge rules: refreshing with no customers,
 * readings that must rise per register, and decimal-comma locales.
 */
package uk.co.torderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Assets, sub-assets, meters and search against the stand-in. */
public class AssetsTest extends AppTest {
	/**
	 * Upload endpoint path; server.requests filters the requests recorded for it by a parameter
	 * name and value, such as UpdateType image for photos or meter_reading for readings.
	 */
	static final String PUT = "/app-api/put-info.php";

	/** Waits for the list to show a row with that text and returns it. */
	View shownRow(Activity a, int listId, String shown) {
		// The list fills after a spinner change or refresh, so this polls through waitUntil, which
		// idles the main looper between tries and fails after 30 seconds; the second lookup
		// returns the row that is now there.
		waitUntil(shown, () -> row(a, listId, shown) != null);
		return row(a, listId, shown);
	}

	/** The list's first row showing that text, or null. */
	static View row(Activity a, int listId, String shown) {
		ListView list = a.findViewById(listId);
		// Each row is built fresh from the adapter rather than read from on-screen children, so
		// rows scrolled out of view are still found; a null adapter counts as an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Matches a substring of all the row's texts joined with '|', so "303 - " finds the
			// row of asset 303 whatever its description.
			if (text(row).contains(shown))
				return row;
		}
		return null;
	}

	AssetsInfo asset(String aid) {
		AssetsInfo a = start(AssetsInfo.class, new Intent(app, AssetsInfo.class).putExtra("aid", aid));
		// The info text is empty until the asset has loaded, so a non-empty text is the sign the
		// screen is ready.
		waitUntil("the asset", () -> !text(a, R.id.jobInfo_textview).isEmpty());
		return a;
	}

	MetersInfo meter(String mid, String daynight) {
		MetersInfo m = start(MetersInfo.class, new Intent(app, MetersInfo.class).putExtra("mid", mid).putExtra("daynight", daynight));
		// Waits until the info layout is VISIBLE, which these tests treat as the sign that the
		// meter's data is shown.
		waitUntil("the meter", () -> m.findViewById(R.id.job_info_layout).getVisibility() == View.VISIBLE);
		return m;
	}

	AlertDialog readingDialog(MetersInfo m, String reading) {
		tile(m, "Add Reading");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The reading goes into the first EditText anywhere in the dialog; the positive button's
		// enabled state then shows whether the app accepts that text, which the refusal tests
		// below check.
		find(d.getWindow().getDecorView(), EditText.class, null).setText(reading);
		return d;
	}

	// ---- the jobs ----

	@Test
	public void browseAssetsByCustomerAndOpenOne() {
		// Button02 on Home opens the assets list for browsing by customer.
		click(login(), R.id.Button02);
		Assets assets = follow(Assets.class);
		select(assets, R.id.patrol_spinner1, "Northgate Offices");
		assertEquals("Tower A core", text(shownRow(assets, R.id.patrols_listView1, "303 - Passenger lift").findViewById(R.id.TextView01)));
		select(assets, R.id.patrol_spinner1, "Riverside Retail Park");
		View boiler = shownRow(assets, R.id.patrols_listView1, "301 - Gas boiler 1");
		// After switching to the other customer, the Northgate asset 303 must be gone, so the list
		// is replaced and not appended to.
		assertEquals(null, row(assets, R.id.patrols_listView1, "303 - "));
		boiler.findViewById(R.id.next_).performClick();
		AssetsInfo info = follow(AssetsInfo.class);
		waitUntil("the asset", () -> text(info, R.id.jobInfo_textview).contains("Description: Gas boiler 1"));
	}

	@Test
	public void refreshAssetsFromTheServer() {
		login();
		// Asset 304 exists only on the server, copied from 303 so it shares customer 22; the app
		// can learn of it only through the refresh button.
		copyRow("Assets", "aid", "303", "aid", "304", "descr", "Goods lift");
		Assets assets = start(Assets.class, new Intent(app, Assets.class));
		select(assets, R.id.patrol_spinner1, "Northgate Offices");
		shownRow(assets, R.id.patrols_listView1, "303 - ");
		click(assets, R.id.bl);
		// Checks the row stored in the local Assets table first, then that the list shows it.
		waitUntil("the stored asset", () -> "Goods lift".equals(query("SELECT descr FROM Assets WHERE aid='304' AND cid='22'")));
		shownRow(assets, R.id.patrols_listView1, "304 - Goods lift");
		// Counting search requests for customer 22 pins how many times the app asked the server
		// for that customer's assets, the refresh included.
		assertEquals(2, server.requests("/app-api/search.php", "cid", "22").size());
	}

	@Test
	public void viewAnAssetAndOpenItsOpenJob() {
		login();
		AssetsInfo info = asset("301");
		assertTrue(text(info, R.id.jobInfo_textview).contains("Customer: Riverside Retail Park"));
		assertTrue(text(info, R.id.jobInfo_textview).contains("Serial Number: EV150-7781"));
		((TableLayout) info.findViewById(R.id.table_call)).getChildAt(1).performClick();
		// Tapping the job table's second child starts JobInfo, and its jid extra names the asset's
		// open job, 353.
		assertEquals("353", next(JobInfo.class.getName()).getStringExtra("jid"));
	}

	@Test
	public void openAnAssetAttachment() throws Exception {
		login();
		AssetsInfo info = asset("301");
		assertTrue(text(info, R.id.table_attachments).contains("boiler-manual.txt"));
		((TableLayout) info.findViewById(R.id.table_attachments)).getChildAt(1).performClick();
		// The attachment is saved under the cache directory with its file id, 371, prefixed to its
		// name.
		File f = new File(app.getCacheDir(), "Torderex Attachments/371_boiler-manual.txt");
		// Waiting for the toast gives the download time to finish before the file's bytes are read
		// and compared.
		waitForToast("Opening...");
		assertEquals("Evomax 150 boiler manual\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void photoOfAnAssetReachesTheServer() throws Exception {
		login();
		tile(asset("302"), "Photo");
		// photo grants the camera permission, picks Take a Picture, answers the camera with a PNG
		// and saves, after which the app returns to the asset.
		photo(follow(Photo.class));
		AssetsInfo back = follow(AssetsInfo.class);
		// The attachment table reaching two children shows the new photo listed locally before any
		// sync.
		waitUntil("the attachment", () -> ((TableLayout) back.findViewById(R.id.table_attachments)).getChildCount() == 2);
		sync(back);
		// After the sync the server holds exactly one assets-directory file for asset 302, and the
		// first image upload carried as_type A.
		assertEquals(1, server.rows("Uploaded_files", f -> f.get("as_id").equals("302") && f.get("dir").equals("assets")).size());
		assertEquals("A", server.requests(PUT, "UpdateType", "image").get(0).get("as_type"));
		// Reopening the asset reads its attachments again and must list the stored .png.
		assertTrue(text(asset("302"), R.id.table_attachments).contains(".png"));
	}

	@Test
	public void fileAttachedToAnAssetReachesTheServer() throws Exception {
		login();
		// The file upload flow needs storage permission, so it is granted before the tile is
		// tapped.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tile(asset("302"), "File");
		FileUpload upload = follow(FileUpload.class);
		File picked = new File(app.getFilesDir(), "filter-sizes.txt");
		// A real file with known text is written for the picker to return, so the upload has
		// actual bytes to send.
		Files.write(picked.toPath(), "G4 592x592x48".getBytes(StandardCharsets.UTF_8));
		pickFile(upload, Uri.fromFile(picked));
		click(upload, R.id.upload_file);
		AssetsInfo back = follow(AssetsInfo.class);
		waitUntil("the attachment", () -> text(back, R.id.table_attachments).contains("filter-sizes.txt"));
		sync(back);
		String sent = server.requests(PUT, "UpdateType", "document").get(0).get("FileString");
		// The file travels Base64-encoded in FileString; the MIME decoder accepts line breaks
		// inside the encoding.
		assertEquals("G4 592x592x48", new String(Base64.getMimeDecoder().decode(sent), StandardCharsets.UTF_8));
		assertEquals(1, server.rows("Uploaded_files", f -> f.get("as_id").equals("302") && f.get("dir").equals("assets")).size());
	}

	@Test
	public void listAndEditSubAssets() {
		login();
		tile(asset("301"), "Sub Assets");
		SubAssets subs = follow(SubAssets.class);
		assertEquals("301 - Gas boiler 1", text(subs, R.id.TextView05));
		// Sub-asset rows show id and name separated by a tab, followed by a line with the
		// component, condition and risk.
		assertTrue(text(row(subs, R.id.assets_listView1, "311\tBoiler front")).contains("Burner|Condition: Good\t Risk: Low"));
		assertTrue(row(subs, R.id.assets_listView1, "312\tBoiler left") != null);
		row(subs, R.id.assets_listView1, "311\t").performClick();
		SubAssetsInfo info = follow(SubAssetsInfo.class);
		// imageView4 is tapped before the fields are edited and imageView3 after, and the test
		// then expects the edit saved and sent.
		click(info, R.id.imageView4);
		type(info, R.id.EditText05, "BX-30");
		type(info, R.id.EditText07, "Poor");
		click(info, R.id.imageView3);
		// IsSynced turning to 1 marks the local row as sent; the server then holds model BX-30 and
		// one history row with condition Poor.
		waitUntil("the update", () -> "1".equals(query("SELECT IsSynced FROM Assets_sub WHERE said='311'")));
		assertEquals("BX-30", server.row("Assets_sub", "said", "311").get("model"));
		assertEquals(1, server.rows("Assets_sub_history", h -> h.get("said").equals("311") && h.get("cond").equals("Poor")).size());
	}

	@Test
	public void browseMetersAndViewReadings() {
		Home home = login();
		// The demo data lets this engineer see the meters button on Home.
		assertEquals(View.VISIBLE, home.findViewById(R.id.Button06).getVisibility());
		click(home, R.id.Button06);
		Meters meters = follow(Meters.class);
		shownRow(meters, R.id.patrols_listView1, "332-Tower A supply").findViewById(R.id.patrol_next).performClick();
		MetersInfo info = follow(MetersInfo.class);
		waitUntil("the meter", () -> text(info, R.id.jobInfo_textview).contains("332-Tower A supply"));
		assertTrue(text(info, R.id.jobInfo_textview).contains("Last Reading (Night): 800.0"));
		// Meter 332's work-done table holds two children, and its night table shows the last night
		// reading, 800.0.
		assertEquals(2, ((TableLayout) info.findViewById(R.id.table_work_done)).getChildCount());
		assertTrue(text(info, R.id.table_night).contains("800.0"));
	}

	@Test
	public void addAMeterReading() {
		login();
		// Meter 331 with daynight n: 1512.5 enables the save button, while the refusal test shows
		// 1500 is turned down.
		AlertDialog d = readingDialog(meter("331", "n"), "1512.5");
		assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MetersInfo again = follow(MetersInfo.class);
		waitUntil("the meter", () -> again.findViewById(R.id.job_info_layout).getVisibility() == View.VISIBLE);
		// The reading is kept with two decimals, 1512.5 becoming 1512.50, both on screen and on
		// the server.
		assertTrue(text(again, R.id.jobInfo_textview).contains("Last Reading: 1512.50"));
		assertEquals("1512.50", server.row("meters", "mid", "331").get("last_reading"));
		// The server's history row and the local Readings row share the same mrid, which links the
		// two copies of this reading.
		String mrid = server.rows("meters_history", h -> h.get("reading").equals("1512.50")).get(0).get("mrid");
		assertEquals("1512.50", query("SELECT reading FROM Readings WHERE mrid=?", mrid));
		assertTrue(text(again, R.id.table_work_done).contains("1512.5"));
	}

	@Test
	public void searchJobsAndAssets() {
		// Button03 on Home opens Search; a jid in the first field lists that job as
		// "jid-location-description".
		click(login(), R.id.Button03);
		Search search = follow(Search.class);
		type(search, R.id.search_et1, "353");
		shownRow(search, R.id.patrols_listView1, "353-Plant room-Boiler pressure low").findViewById(R.id.button1).performClick();
		assertEquals("353", next(JobInfo.class.getName()).getStringExtra("jid"));
		// In Assets mode, with the first field cleared, the second field searches asset
		// descriptions; "passenger" matches "Passenger lift" despite the capital letter.
		select(search, R.id.Spinner03, "Assets");
		type(search, R.id.search_et1, "");
		type(search, R.id.search_et2, "passenger");
		shownRow(search, R.id.patrols_listView1, "303-Tower A core-Passenger lift").findViewById(R.id.button1).performClick();
		assertEquals("303", next(AssetsInfo.class.getName()).getStringExtra("aid"));
	}

	@Test
	public void findAnAssetByBarcode() {
		login();
		Search search = start(Search.class, new Intent(app, Search.class));
		select(search, R.id.Spinner03, "Assets");
		// The scan button is shown only in Assets mode, hence the wait after switching the
		// spinner.
		waitUntil("the scan button", () -> search.findViewById(R.id.btnScanBarcode).getVisibility() == View.VISIBLE);
		click(search, R.id.btnScanBarcode);
		// scan answers the SCAN intent with a code: AST302 opens asset 302, while AST999 matches
		// no asset and gives a toast instead of a screen.
		scan(search, "AST302");
		assertEquals("302", next(AssetsInfo.class.getName()).getStringExtra("aid"));
		click(search, R.id.btnScanBarcode);
		scan(search, "AST999");
		assertEquals("Asset info not found", ShadowToast.getTextOfLatestToast());
	}

	// ---- the rules they rest on ----

	@Test
	public void refreshWithNoCustomersSaysSoInsteadOfCrashing() {
		login();
		// With the Customers table emptied, the refresh must warn in a dialog and send no search
		// request at all.
		sql("DELETE FROM Customers");
		Assets assets = start(Assets.class, new Intent(app, Assets.class));
		click(assets, R.id.bl);
		waitUntil("the message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No customers to refresh", latestDialogMessage());
		assertTrue(server.requests("/app-api/search.php", null, null).isEmpty());
	}

	@Test
	public void aReadingNotAboveThePreviousIsRefused() {
		login();
		AlertDialog d = readingDialog(meter("331", "n"), "1500");
		// 1500 is not above meter 331's last reading, so the dialog keeps its positive button
		// disabled.
		assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
	}

	@Test
	public void aReadingOnADeviceWithADecimalCommaIsSentWithAPoint() {
		// The default locale is saved and restored in finally, so the German decimal comma does
		// not carry into later tests in the same JVM.
		Locale was = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			login();
			readingDialog(meter("331", "n"), "1512.5").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			follow(MetersInfo.class);
			// Typed under a decimal-comma locale, the reading must still reach the server as
			// 1512.50 with a point.
			assertEquals("1512.50", server.row("meters", "mid", "331").get("last_reading"));
		} finally {
			Locale.setDefault(was);
		}
	}

	@Test
	public void dayAndNightReadingsAreCheckedAgainstTheirOwnRegister() {
		login();
		// Meter 332 with daynight y keeps separate day and night registers: 900 is below the last
		// day reading but above the last night one, 800.0.
		AlertDialog d = readingDialog(meter("332", "y"), "900");
		assertFalse("900 is below the last day reading", d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// Choosing the Night radio button checks the typed value again, this time against the
		// night register.
		find(d.getWindow().getDecorView(), android.widget.RadioButton.class, "Night").performClick();
		assertTrue("900 is above the last night reading", d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		follow(MetersInfo.class);
		assertEquals("N", server.requests(PUT, "UpdateType", "meter_reading").get(0).get("day_reading"));
		// The new reading is the second night row of meter 332 in the server's history, stored as
		// 900.00 with day_reading N.
		assertEquals("900.00", server.rows("meters_history", h -> h.get("mid").equals("332") && h.get("day_reading").equals("N")).get(1).get("reading"));
	}
}
