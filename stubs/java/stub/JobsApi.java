/* Part of the stand-in server (see StubServer): the jobs area's uploads and the file download. */
package stub;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

class JobsApi {

	static void register(StubServer s) {
		s.updateType("reactive", r -> create(s, r));
		s.updateType("dialog", r -> {
			if (s.ownJob(r) == null)
				return "Error: Unknown job " + r.get("jid");
			s.delete("Dialog_answers", a -> a.get("jid").equals(r.get("jid")) && a.get("dialog_id").equals(r.get("dialog_id")));
			s.insert("Dialog_answers", r.copy(new LinkedHashMap<>(), "jid", "dialog_id", "answer", "explanation", "tstamp", "uid"));
			return "Success: Dialog " + r.get("dialog_id") + " answered";
		});
		s.updateType("assets", r -> asset(s, r, "cond", r.get("condition"), "risk", r.get("risk")));
		s.updateType("barcode", r -> asset(s, r, "barcode", r.get("nfc")));
		s.updateType("materials", r -> {
			if (s.ownJob(r) == null)
				return "Error: Unknown job " + r.get("jid");
			if (!s.rows("Job_materials", m -> m.get("jid").equals(r.get("jid")) && m.get("cr_date").equals(r.get("tstamp"))
					&& m.get("description").equals(r.get("description"))).isEmpty())
				return "Error: This materials entry is a duplicate";
			Map<String, String> m = r.copy(new LinkedHashMap<>(), "jid", "uid", "description", "sid", "supplier", "charge_type");
			m.put("iid", s.newId());
			m.put("rate", r.get("quantity"));
			m.put("charge", r.get("quoted"));
			m.put("cr_date", r.get("tstamp"));
			m.put("ref_id", r.get("tstamp"));
			s.insert("Job_materials", m);
			return "Success: Job Materials Inserted: " + m.get("iid");
		});
		s.updateType("image", r -> file(s, r));
		s.updateType("document", r -> file(s, r));
		s.dataCall("uploaded_file", "get_file_content", r -> {
			Map<String, String> f = s.row("File_contents", "fid", r.get("id"));
			if (f == null)
				throw new StubServer.Refusal("Unknown file " + r.get("id"));
			return Base64.getMimeDecoder().decode(f.get("data"));
		});
	}

	/** A job raised on the device: the engineer's own one (sid 0) is assigned to them unless the customer approves jobs. */
	private static String create(StubServer s, StubServer.Request r) {
		Map<String, String> customer = s.row("Customers", "cid", r.get("cid"));
		if (!r.get("qd").equals("Create") || customer == null || r.get("description").isEmpty())
			return "Error: Job not raised";
		boolean own = r.get("sid").equals("0"), approval = customer.get("apprjid_reqd").equals("Y");
		Map<String, String> job = r.copy(s.newJob(r, own && !approval, approval ? "Awaiting Approval" : own ? "Assigned" : "Registered"), "aid");
		s.insert("Jobs", job);
		return "Success: Job Raised - " + job.get("jid");
	}

	/**
	 * A job's file, or an asset's (as_type A; its aid comes as jid), sent as ImageString or
	 * FileString (Base64): kept with its Uploaded_files row; the reply names its fid.
	 */
	private static String file(StubServer s, StubServer.Request r) {
		String data = r.params.containsKey("FileString") ? r.get("FileString") : r.get("ImageString"), asId = r.get("jid");
		boolean asset = r.get("as_type").equals("A");
		if (data.isEmpty() || s.row(asset ? "Assets" : "Jobs", asset ? "aid" : "jid", asId) == null)
			return "Error: No file or unknown " + (asset ? "asset " : "job ") + asId;
		Map<String, String> f = r.copy(s.keepFile("Uploaded_files", r, asId, asset ? "assets" : "jobs", data), "uid", "schedule_id", "point_id");
		f.put("point_order", r.get("order"));
		f.put("type", r.get("signature").equals("Y") ? "S" : "");
		return "Success: " + f.get("fid");
	}

	/** Sets columns of the asset of the request's job. */
	private static String asset(StubServer s, StubServer.Request r, String... columns) {
		Map<String, String> job = s.ownJob(r), asset = job == null ? null : s.row("Assets", "aid", job.get("aid"));
		if (asset == null)
			return "Error: No asset for job " + r.get("jid");
		for (int i = 0; i < columns.length; i += 2)
			asset.put(columns[i], columns[i + 1]);
		return "Success: Asset " + asset.get("aid") + " updated";
	}
}
