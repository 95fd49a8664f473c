/* Part of the stand-in server (see StubServer): patrol points, patrol checks, missed patrols, NFC scans, spillages and opening-time reports. */
package stub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PatrolsApi {

	static void register(StubServer s) {
		s.updateType("patrol_point", r -> point(s, r));
		s.updateType("patrol_missed", r -> {
			if (patrol(s, r) == null)
				return "Error: Unknown patrol " + r.get("jid");
			if (r.get("missed_reason").isEmpty())
				return "Error: No reason given";
			record(s, "Job_patrol_missed", r, "jid", "missed_reason", "tstamp");
			return "Success: Patrol " + r.get("jid") + " marked missed";
		});
		s.path("/app-api/patrol-check.php", r -> {
			r.user = s.user(r);
			return "<Messages><Message>" + StubServer.xml(check(s, r)) + "</Message></Messages>";
		});
		s.updateType("misc_scan", r -> {
			if (r.get("barcode").isEmpty() || r.get("type").isEmpty())
				return "Error: Scan without a tag or type";
			return "Success: Scan " + record(s, "misc_scan", r, "barcode", "tstamp", "imei", "type") + " recorded";
		});
		s.updateType("spillage", r -> {
			if (s.row("Customers", "cid", r.get("cid")) == null)
				return "Error: Unknown customer " + r.get("cid");
			if (r.get("location").isEmpty() || r.get("pre_image").isEmpty() || r.get("post_image").isEmpty())
				return "Error: A spillage needs a location and both photos";
			return "Success: Spillage " + record(s, "Spillages", r, "cid", "location", "accident", "tstamp", "eng_complete", "pre_image", "post_image") + " reported";
		});
		s.updateType("opening_times", r -> {
			if (!List.of("late_open", "early_close").contains(r.get("type")))
				return "Error: Unknown report type " + r.get("type");
			if (s.rows("cust_tenants", t -> t.get("tenantid").equals(r.get("tenantid")) && t.get("cid").equals(r.get("cid"))).isEmpty())
				return "Error: Tenant " + r.get("tenantid") + " is not a tenant of customer " + r.get("cid");
			return "Success: Report " + record(s, "Opening_times", r, "cid", "tenantid", "type", "tstamp", "ImageString") + " saved";
		});
	}

	/** The user's patrol job named by jid, or null. */
	private static Map<String, String> patrol(StubServer s, StubServer.Request r) {
		Map<String, String> job = s.ownJob(r);
		return job != null && job.get("job_type").equals("Patrol") ? job : null;
	}

	/** A point visited (date_complete) or marked unable; a barcode sent must be the point's own. */
	private static String point(StubServer s, StubServer.Request r) {
		Map<String, String> schedule = s.row("Job_patrol_schedules", "schedule_id", r.get("schedule_id"));
		if (patrol(s, r) == null || schedule == null || !schedule.get("jid").equals(r.get("jid")))
			return "Error: Unknown patrol schedule " + r.get("schedule_id");
		List<Map<String, String>> points = s.rows("Job_patrol_schedule_points", p -> p.get("schedule_id").equals(r.get("schedule_id"))
				&& p.get("point_id").equals(r.get("point_id")) && p.get("sort").equals(r.get("order")));
		if (points.isEmpty())
			return "Error: Unknown patrol point " + r.get("point_id");
		Map<String, String> p = points.get(0);
		if (r.params.containsKey("barcode") && !r.get("barcode").equals(p.get("barcode")))
			return "Error: Barcode " + r.get("barcode") + " does not belong to point " + r.get("point_id");
		if (r.get("tstamp").isEmpty())
			return "Error: Point " + r.get("point_id") + " has no time";
		p.put("date_complete", r.get("tstamp"));
		p.put("require_unable", r.get("unable").equals("Y") ? "Y" : "N");
		return "Success: Point " + r.get("point_id") + " updated";
	}

	/** The device's counts must cover every point of the patrol's schedules once; they are kept as sent. */
	private static String check(StubServer s, StubServer.Request r) {
		if (patrol(s, r) == null)
			return "Error: Unknown patrol " + r.get("jid");
		int points = 0;
		for (Map<String, String> schedule : s.rows("Job_patrol_schedules", x -> x.get("jid").equals(r.get("jid"))))
			points += s.rows("Job_patrol_schedule_points", p -> p.get("schedule_id").equals(schedule.get("schedule_id"))).size();
		int completed = count(r, "completed"), missed = count(r, "missed"), unable = count(r, "unable");
		if (r.get("checks[finished]").isEmpty())
			return "Error: Patrol " + r.get("jid") + " is not finished";
		if (completed + missed != points || unable > completed)
			return "Error: Checks of patrol " + r.get("jid") + " (" + completed + " completed, " + missed + " missed, " + unable
					+ " unable) do not match its " + points + " points";
		record(s, "Patrol_checks", r, "jid", "checks[started]", "checks[finished]", "checks[completed]", "checks[missed]", "checks[unable]");
		return "Success: Checks of patrol " + r.get("jid") + " recorded";
	}

	private static int count(StubServer.Request r, String check) {
		String v = r.get("checks[" + check + "]");
		return v.isEmpty() ? 0 : Integer.parseInt(v);
	}

	/** Stores the named parameters as a new row with its own id and the user; returns the id. */
	private static String record(StubServer s, String table, StubServer.Request r, String... params) {
		Map<String, String> row = new LinkedHashMap<>();
		row.put("id", s.newId());
		row.put("uid", r.user.get("uid"));
		s.insert(table, r.copy(row, params));
		return row.get("id");
	}
}
