/*
 * Runs the quote screens end to end: listing open quotes, showing totals and attachments, adding
 * notes, labour, materials, photos and files, deleting lines, completing a quote and raising one
 * from a job. Each test reaches a quote through the list, and `open` finds its row by quote
 * number. After syncing, each test compares the server's rows with the local database, often
 * checking that ids assigned by the server came back to the device.
 */
package uk.co.torderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

public class QuotesTest extends AppTest {

	@Test
	public void listsOpenQuotesAndShowsOne() {
		Quote list = quotes();
		// Quotes 601 and 602 are the two open quotes.
		assertEquals(2, ((ListView) list.findViewById(R.id.lvQuotes)).getAdapter().getCount());
		QuoteInfo info = open(list, "601");
		assertTrue(text(info, R.id.txtQuoteInfo).contains("Customer: Riverside Retail Park"));
		assertTrue(text(info, R.id.tblLabour).contains("Install LED fittings"));
		assertTrue(text(info, R.id.tblMaterial).contains("LED fitting 40W|10|Bright Lights Ltd|355.00"));
		assertTrue(text(info, R.id.tblCall).contains("Visited site and counted the fittings"));
		assertTrue(text(info, R.id.tblAttachments).contains("Car park survey.pdf"));
		assertEquals("360.50", text(info, R.id.txtLabourCost));
		assertEquals("415.00", text(info, R.id.txtMaterialsCost));
		// The total is labour plus materials: 360.50 + 415.00 = 775.50.
		assertEquals("775.50", text(info, R.id.txtTotalValue));
		clickText(info, "Car park survey.pdf");
		File opened = new File(app.getCacheDir(), "Torderex Attachments/Car park survey.pdf");
		// Tapping an attachment downloads it into the attachments folder in the cache dir; the
		// test waits until the file is non-empty.
		waitUntil("the attachment", () -> opened.length() > 0);
	}

	@Test
	public void addsACallNote() {
		clickText(open(quotes(), "601"), "Update");
		QuoteUpdate update = follow(QuoteUpdate.class);
		type(update, R.id.edtUpdateNote, "Client wants a second option");
		clickText(update, "Update");
		assertEquals("Call added successfully.", ShadowToast.getTextOfLatestToast());
		sync(update);
		Map<String, String> call = server.row("call_history", "details", "Client wants a second option");
		assertEquals("601", call.get("qid"));
		// After syncing, the local note is flagged IsSynced = 1.
		assertEquals("1", query("SELECT IsSynced FROM quote_calls WHERE details=?", call.get("details")));
	}

	@Test
	public void addsLabour() {
		// Value 45.5 and in hours 1.5 for quote 602.
		QuoteAddLabour add = addLabour(open(quotes(), "602"), "Fit keypad", "45.5", "1.5");
		sync(add);
		Map<String, String> line = server.row("quote_lines", "description", "Fit keypad");
		assertEquals("602|45.5|1.5", line.get("qid") + "|" + line.get("line_value") + "|" + line.get("hour_in"));
		// The local line takes the id the server assigned.
		assertEquals(line.get("id"), query("SELECT id FROM quote_lines WHERE description=?", "Fit keypad"));
	}

	@Test
	public void addsAMaterial() {
		clickText(open(quotes(), "602"), "Add\nMaterials");
		Materials m = follow(Materials.class);
		type(m, R.id.editText1, "Cable ties");
		type(m, R.id.editText2, "3");
		type(m, R.id.editText3, "2.5");
		Spinner supplier = m.findViewById(R.id.spinner1);
		// The last supplier entry enables the free-text supplier field EditText05.
		supplier.setSelection(supplier.getCount() - 1);
		type(m, R.id.EditText05, "Screwfix");
		click(m, R.id.button1);
		sync(follow(Materials.class));
		Map<String, String> row = server.row("quote_materials", "description", "Cable ties");
		// editText2 is sent as rate and editText3 as charge.
		assertEquals("602|3|2.5|Screwfix", row.get("qid") + "|" + row.get("rate") + "|" + row.get("charge") + "|" + row.get("supplier_final"));
		assertEquals(row.get("iid"), query("SELECT iid FROM quote_materials WHERE description=?", "Cable ties"));
	}

	@Test
	public void addsAPhoto() throws Exception {
		clickText(open(quotes(), "602"), "Photo");
		Photo p = follow(Photo.class);
		photo(p);
		assertTrue(p.isFinishing());
		sync(p);
		// The photo goes up as a quote_image request with a non-empty image string.
		assertFalse(server.requests("/app-api/put-info.php", "UpdateType", "quote_image").get(0).get("ImageString").isEmpty());
		assertFiledBack();
	}

	@Test
	public void attachesAFile() throws Exception {
		clickText(open(quotes(), "602"), "File");
		FileUpload upload = follow(FileUpload.class);
		File file = new File(app.getCacheDir(), "offer.pdf");
		Files.write(file.toPath(), "%PDF-1.4 offer".getBytes());
		pickFile(upload, Uri.fromFile(file));
		click(upload, R.id.upload_file);
		sync(upload);
		StubServer.Request sent = server.requests("/app-api/put-info.php", "UpdateType", "quote_document").get(0);
		// The uploaded title ends with the picked file's name.
		assertTrue(sent.get("Title").endsWith("offer.pdf"));
		assertFiledBack();
	}

	@Test
	public void deletesALabourLineOnTheServer() {
		QuoteInfo info = open(quotes(), "601");
		deleteRow(info, R.id.tblLabour, "Remove old fittings");
		waitUntil("the delete", () -> !text(info, R.id.tblLabour).contains("Remove old fittings"));
		assertNull(server.row("quote_lines", "id", "611"));
		assertEquals("0", query("SELECT count(*) FROM quote_lines WHERE id='611'"));
	}

	@Test
	public void deletesAnUnsyncedMaterialLocally() {
		QuoteInfo info = open(quotes(), "601");
		clickText(info, "Add\nMaterials");
		addMaterial("Spare lamp", "1", "4");
		// Reopens the quote with its original intent so the new unsynced material is listed.
		QuoteInfo back = start(QuoteInfo.class, info.getIntent());
		int sent = server.received.size();
		deleteRow(back, R.id.tblMaterial, "Spare lamp");
		assertFalse(text(back, R.id.tblMaterial).contains("Spare lamp"));
		assertEquals("0", query("SELECT count(*) FROM quote_materials WHERE description='Spare lamp'"));
		// An unchanged request count shows that deleting an unsynced line sends nothing to the
		// server.
		assertEquals(sent, server.received.size());
	}

	@Test
	public void completesAQuote() {
		Quote list = quotes();
		QuoteInfo info = open(list, "601");
		clickText(info, "Complete");
		QuoteComplete done = follow(QuoteComplete.class);
		// The value field is hidden, so the server records a value of 0.
		assertEquals(View.GONE, done.findViewById(R.id.llValue).getVisibility());
		type(done, R.id.edtUpdateNote, "Client approved");
		type(done, R.id.edtPONumber, "PO-9001");
		clickText(done, "Submit Quote");
		// Results pass back in turn, from the completion screen to the info screen and then to the
		// list, which then drops 601 and keeps one quote.
		shadowOf(info).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), null);
		shadowOf(list).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), null);
		assertEquals(1, ((ListView) list.findViewById(R.id.lvQuotes)).getAdapter().getCount());
		sync(list);
		Map<String, String> q = server.row("quotes", "qid", "601");
		// files holds 641, the id of the quote's existing attachment.
		assertEquals("1|Client approved|PO-9001|0|641", q.get("completed") + "|" + q.get("notes") + "|" + q.get("po_number") + "|" + q.get("value") + "|" + q.get("files"));
		// A completed quote moves from quotes to quotes_completed.
		assertNull(query("SELECT qid FROM quotes WHERE qid='601'"));
		assertEquals("601", query("SELECT qid FROM quotes_completed WHERE qid='601'"));
	}

	@Test
	public void raisesAQuoteFromAJob() {
		RaiseQuote raise = raiseQuote();
		Spinner priority = raise.findViewById(R.id.spinner1);
		// "Urgent" at position 1 reaches the server as priority 2.
		assertEquals("Urgent", priority.getItemAtPosition(1));
		priority.setSelection(1);
		// Idles the looper so the spinner's selection callback runs before creating the quote.
		shadowOf(Looper.getMainLooper()).idle();
		clickText(raise, "Create Quote");
		Map<String, String> q = syncRaised(raise);
		assertEquals("2|3|Riverside Retail Park", q.get("priority") + "|" + q.get("sid") + "|" + q.get("customer_name"));
		// The description is copied from job 102.
		assertEquals("Quarterly boiler service", query("SELECT description FROM quotes WHERE qid=?", q.get("qid")));
	}

	@Test
	public void raiseQuoteOffersAPlannedDateWhenDueDatesAreOn() {
		// With the QuoteDueDate module on, the priority spinner has only two entries, and position
		// 1 shows a date field.
		server.row("modules", "ky", "QuoteDueDate").put("val", "Y");
		RaiseQuote raise = raiseQuote();
		Spinner priority = raise.findViewById(R.id.spinner1);
		assertEquals(2, priority.getCount());
		priority.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, raise.findViewById(R.id.llDateTime).getVisibility());
		String due = text(raise, R.id.EditText05);
		clickText(raise, "Create Quote");
		Map<String, String> q = syncRaised(raise);
		// That priority is sent as "By Planned Date", with date_reminder set to the pre-filled
		// date.
		assertEquals("By Planned Date|" + due, q.get("priority") + "|" + q.get("date_reminder"));
	}

	@Test
	public void totalsAddUnsyncedLinesAndCountABlankValueAsZero() {
		QuoteInfo info = open(quotes(), "602");
		// The blank value counts as 0, and the second line adds 15.5 on the same screen. If 602's
		// existing labour is 60.00, that gives 60.00 + 0 + 15.50 = 75.50.
		QuoteAddLabour add = addLabour(info, "Extra visit", "", "2");
		type(add, R.id.edtDiscr, "Cabling");
		type(add, R.id.edtValue, "15.5");
		clickText(add, "Add Labour");
		QuoteInfo back = start(QuoteInfo.class, info.getIntent());
		assertEquals("75.50", text(back, R.id.txtLabourCost));
		assertEquals("260.50", text(back, R.id.txtTotalValue));
	}

	@Test
	public void addLabourNeedsADescriptionAndAValueOrHours() {
		// Started directly with the qid extra.
		QuoteAddLabour add = start(QuoteAddLabour.class, new Intent(app, QuoteAddLabour.class).putExtra("qid", "602"));
		type(add, R.id.edtValue, "20");
		clickText(add, "Add Labour");
		assertEquals("A description is required.", latestDialogMessage());
		type(add, R.id.edtDiscr, "Fit keypad");
		type(add, R.id.edtValue, "");
		clickText(add, "Add Labour");
		assertEquals("Please enter value or hour.", latestDialogMessage());
		// Neither refused attempt saved a line.
		assertEquals("0", query("SELECT count(*) FROM quote_lines"));
		// Out hours alone satisfy the "value or hour" rule.
		type(add, R.id.edtOutHour, "2");
		clickText(add, "Add Labour");
		assertEquals("2", query("SELECT hour_out FROM quote_lines WHERE description='Fit keypad'"));
	}

	// ---- helpers ----

	private Quote quotes() {
		clickText(login(), "Quotes");
		return follow(Quote.class);
	}

	private QuoteInfo open(Quote list, String qid) {
		ListView lv = list.findViewById(R.id.lvQuotes);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Rows are built fresh from the adapter, so quotes are found by their number even when
			// they are off screen.
			View row = lv.getAdapter().getView(i, null, lv);
			if (text(row.findViewById(R.id.txtQuoteNumber)).equals(qid)) {
				row.findViewById(R.id.rlRow).performClick();
				return follow(QuoteInfo.class);
			}
		}
		// Thrown when no listed quote has that number.
		throw new AssertionError("quote " + qid + " is not listed");
	}

	private QuoteAddLabour addLabour(QuoteInfo info, String description, String value, String inHours) {
		clickText(info, "Add\nLabour");
		QuoteAddLabour add = follow(QuoteAddLabour.class);
		type(add, R.id.edtDiscr, description);
		type(add, R.id.edtValue, value);
		type(add, R.id.edtInHour, inHours);
		clickText(add, "Add Labour");
		return add;
	}

	private RaiseQuote raiseQuote() {
		login();
		// Opens job 102 directly, then raises a quote from it.
		clickText(start(JobInfo.class, new Intent(app, JobInfo.class).putExtra("jid", "102")), "Raise Quote");
		RaiseQuote raise = follow(RaiseQuote.class);
		// The description is pre-filled from the job.
		assertEquals("Quarterly boiler service", text(raise, R.id.editText1));
		return raise;
	}

	/** Syncs and returns the quote the stand-in made for job 102, checking the device got it back. */
	private Map<String, String> syncRaised(RaiseQuote raise) {
		assertTrue(raise.isFinishing());
		sync(raise);
		Map<String, String> q = server.row("quotes", "jid", "102");
		assertNotNull(q);
		// The quote comes back to the device marked as not complete.
		assertEquals("0", query("SELECT is_complete FROM quotes WHERE qid=?", q.get("qid")));
		return q;
	}

	/** The quote file uploaded for 602 is on the stand-in and back on the device, no longer queued. */
	private void assertFiledBack() {
		Map<String, String> f = server.row("files", "as_id", "602");
		// The server's file row is matched locally by fid, and the upload queue for quotes is
		// empty.
		assertEquals(f.get("title"), query("SELECT title FROM quote_files WHERE fid=?", f.get("fid")));
		assertEquals("0", query("SELECT count(*) FROM Uploaded_files WHERE dir='quotes'"));
	}

	private void deleteRow(Activity a, int table, String text) {
		TableLayout t = a.findViewById(table);
		for (int i = 0; i < t.getChildCount(); i++) {
			TableRow row = (TableRow) t.getChildAt(i);
			if (text(row).contains(text)) {
				// The last cell of a row is its delete control, and the deletion is confirmed with
				// yes.
				row.getChildAt(row.getChildCount() - 1).performClick();
				answer(DialogInterface.BUTTON_POSITIVE);
				return;
			}
		}
		// Fails when no row contains the text.
		fail(text + " not in the table");
	}
}
