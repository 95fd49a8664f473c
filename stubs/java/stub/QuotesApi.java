// Part of the stand-in server (see StubServer): quotes (get-info-quotes.php) and their put-info updates.
package stub;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class QuotesApi {

	static void register(StubServer s) {
		// quotes with completed=0/1; quote_lines, quote_materials, call_history, files of the quotes in ids
		s.path("/app-api/get-info-quotes.php", r -> {
			s.user(r);
			String t = r.get("table");
			Set<String> ids = new HashSet<>(List.of(r.get("ids").split(",")));
			String key = t.equals("files") ? "as_id" : "qid";
			return StubServer.tableXml(t, "row", s.rows(t, row -> t.equals("quotes") ? row.get("completed").equals(r.get("completed"))
					: ids.contains(row.get(key))));
		});
		s.updateType("quote_create", r -> {
			Map<String, String> job = s.row("Jobs", "jid", r.get("jidf"));
			if (job == null)
				return "Error: Unknown job " + r.get("jidf");
			Map<String, String> q = row(s, "quotes", "qid", r);
			q.put("cid", job.get("cid"));
			q.put("sid", r.get("sid"));
			q.put("jid", job.get("jid"));
			q.put("customer_name", s.lookup("Customers", "cid", job.get("cid"), "customer"));
			q.put("service_name", s.lookup("Service", "sid", r.get("sid"), "name"));
			q.put("description", r.get("description"));
			q.put("issued_by", r.user.get("name"));
			q.put("date_in", r.get("tstamp"));
			q.put("date_reminder", r.get("date_due").isEmpty() ? LocalDate.now().plusDays(5).toString() : r.get("date_due"));
			q.put("priority", r.get("priority"));
			q.put("completed", "0");
			return "Success: Quote " + q.get("qid") + " created";
		});
		s.updateType("quote_call_history", r -> {
			if (open(s, r) == null)
				return "Error: Unknown quote " + r.get("qid");
			Map<String, String> call = row(s, "call_history", null, r);
			call.put("call_date", r.get("tstamp"));
			call.put("details", r.get("description"));
			return "Success: Call added";
		});
		s.updateType("quote_add_labour", r -> {
			if (open(s, r) == null)
				return "Error: Unknown quote " + r.get("qid");
			Map<String, String> line = row(s, "quote_lines", "id", r);
			line.put("description", r.get("description"));
			line.put("line_value", r.get("value"));
			line.put("hour_in", r.get("in_hours"));
			line.put("hour_out", r.get("out_hours"));
			line.put("cr_date", r.get("tstamp"));
			return "Success: Labour added";
		});
		s.updateType("quote_add_material", r -> {
			if (open(s, r) == null)
				return "Error: Unknown quote " + r.get("qid");
			Map<String, String> supplier = s.row("Suppliers", "name", r.get("supplier"));
			Map<String, String> m = row(s, "quote_materials", "iid", r);
			m.put("sid", supplier == null ? "0" : supplier.get("iid"));
			m.put("description", r.get("description"));
			m.put("rate", r.get("quantity"));
			m.put("charge", r.get("price"));
			m.put("charge_type", r.get("charge_type"));
			m.put("supplier", r.get("supplier"));
			m.put("supplier_text", r.get("supplier_text"));
			m.put("supplier_final", supplier == null ? r.get("supplier_text") : supplier.get("name"));
			m.put("cr_date", r.get("tstamp"));
			return "Success: Material added";
		});
		s.updateType("quote_complete", r -> {
			Map<String, String> q = open(s, r);
			if (q == null)
				return "Error: Unknown quote " + r.get("qid");
			r.copy(q, "notes", "po_number", "value", "files");
			q.put("complete_date", r.get("tstamp"));
			q.put("completed", "1");
			return "Success: Quote " + r.get("qid") + " completed";
		});
		s.updateType("quote_delete_labour", r -> deleteLine(s, r, "quote_lines", "id"));
		s.updateType("quote_delete_material", r -> deleteLine(s, r, "quote_materials", "iid"));
		StubServer.Handler file = r -> {
			if (open(s, r) == null)
				return "Error: Unknown quote " + r.get("qid");
			if ((r.get("ImageString") + r.get("FileString")).isEmpty())
				return "Error: No file content";
			Map<String, String> f = s.keepFile("files", r, r.get("qid"), "quotes", r.get("ImageString") + r.get("FileString"));
			f.put("uid", r.user.get("uid"));
			f.put("user_name", r.user.get("name"));
			return "Success: " + f.get("fid");
		};
		s.updateType("quote_image", file);
		s.updateType("quote_document", file);
	}

	/** The open quote the request names, or null. */
	private static Map<String, String> open(StubServer s, StubServer.Request r) {
		Map<String, String> q = s.row("quotes", "qid", r.get("qid"));
		return q != null && q.get("completed").equals("0") ? q : null;
	}

	/** Inserts a row of the request's quote and user, with a new id in the id column (if any). */
	private static Map<String, String> row(StubServer s, String table, String id, StubServer.Request r) {
		Map<String, String> row = new LinkedHashMap<>();
		if (id != null)
			row.put(id, s.newId());
		if (!row.containsKey("qid"))
			row.put("qid", r.get("qid"));
		row.put("uid", r.user.get("uid"));
		row.put("user_name", r.user.get("name"));
		return s.insert(table, row);
	}

	private static String deleteLine(StubServer s, StubServer.Request r, String table, String id) {
		if (open(s, r) == null)
			return "Error: Unknown quote " + r.get("qid");
		if (s.delete(table, l -> l.get("qid").equals(r.get("qid")) && l.get(id).equals(r.get("id"))) == 0)
			return "Error: Unknown line " + r.get("id");
		return "Success: Line " + r.get("id") + " deleted";
	}
}
