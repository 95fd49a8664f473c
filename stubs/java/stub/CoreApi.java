/*
 * Part of the stand-in server (see StubServer): login, the table download (get-info.php), the
 * upload dispatch (put-info.php) and the JSON calls (api/data.php) of the sync.
 */
package stub;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CoreApi {

	/** Request parameters that name a column and narrow a table download to its rows. */
	static final String[] ROW_FILTERS = { "cid", "aid", "jid", "mid", "said", "qid" };

	static void register(StubServer s) {
		s.path("/app-api/login.php", r -> login(s, r));
		s.path("/app-api/get-info.php", r -> {
			Map<String, String> u = s.user(r);
			String table = r.get("DataTable");
			return StubServer.tableXml(table, "row", table.equalsIgnoreCase("Jobs") ? jobs(s, r, u) : filtered(s, table, r));
		});
		s.path("/app-api/put-info.php", r -> {
			r.user = s.user(r);
			StubServer.Handler h = s.updateTypes.get(r.get("UpdateType"));
			Object reply = h == null ? "Error: Unknown UpdateType " + r.get("UpdateType") : h.handle(r);
			return "<Responses><Response>" + StubServer.xml(String.valueOf(reply)) + "</Response></Responses>";
		});
		s.path("/api/data.php", r -> {
			StubServer.Handler h = s.dataCalls.get(r.get("t").toLowerCase() + "/" + r.get("q"));
			if (h == null)
				throw new StubServer.Refusal("Unknown call " + r.get("t") + "/" + r.get("q"));
			Object reply = h.handle(r);
			if (reply instanceof byte[])
				return reply;
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("response", reply);
			m.put("error", null);
			return StubServer.json(m);
		});
		s.updateType("jobs", r -> jobUpdate(s, r));
		s.dataCall("input", "globals", r -> {
			s.user(r);
			Map<String, Object> out = new LinkedHashMap<>();
			for (Map<String, String> g : s.rows("Globals", g -> g.get("key").equals(r.get("key"))))
				out.put(g.get("name"), g.get("value"));
			return out;
		});
		s.dataCall("user", "privileges", r -> {
			Map<String, String> u = s.user(r);
			Map<String, Object> out = new LinkedHashMap<>();
			for (Map<String, String> p : s.rows("user_privileges", p -> p.get("uid").equals(u.get("uid"))))
				out.put(p.get("ky"), p.get("val"));
			return out;
		});
	}

	private static String login(StubServer s, StubServer.Request r) throws Exception {
		Map<String, String> login = null;
		for (Map<String, String> l : s.rows("Logins", l -> l.get("account").equalsIgnoreCase(r.account)
				&& l.get("username").equalsIgnoreCase(r.get("username")) && l.get("password").equals(r.get("password"))))
			login = l;
		Map<String, String> u = login == null ? null : s.row("Users", "uid", login.get("uid"));
		if (u == null)
			return "<LoginData><login>0</login></LoginData>";
		s.openSession(r.get("token"), u.get("uid"));
		return "<LoginData><login>1</login><hash>" + StubServer.sha1(r.get("token")) + "</hash><sid>" + StubServer.xml(u.get("sid"))
				+ "</sid><uid>" + u.get("uid") + "</uid><email>" + StubServer.xml(u.get("email")) + "</email><name>"
				+ StubServer.xml(u.get("name")) + "</name></LoginData>";
	}

	/**
	 * A job's start (Start / Check-in), work update (Update) or completion (Update with
	 * eng_complete): each adds a job line; the start sets eng_on_site, a start or update of a job on
	 * site sets it In Progress (as the app does locally) and the completion closes it.
	 * The app sends a completion once per pending line, so a closed job still takes completion lines.
	 */
	private static String jobUpdate(StubServer s, StubServer.Request r) {
		Map<String, String> job = s.ownJob(r);
		if (job == null)
			return "Error: Unknown job " + r.get("jid");
		if (!job.get("eng_complete").isEmpty() && r.get("eng_complete").isEmpty())
			return "Error: Job " + r.get("jid") + " is already complete";
		if (!r.get("qd").equals("Update") && job.get("eng_on_site").isEmpty())
			job.put("eng_on_site", r.get("tstamp"));
		if (r.get("qd").equals("Update") && !r.get("eng_complete").isEmpty()) {
			job.put("eng_complete", r.get("eng_complete"));
			job.put("stt", "Complete");
		} else if (!job.get("eng_on_site").isEmpty())
			job.put("stt", "In Progress");
		if (!r.get("escalation").isEmpty())
			job.put("escalation", r.get("escalation"));
		job.put("updated", StubServer.now());
		Map<String, String> line = new LinkedHashMap<>();
		line.put("iid", s.newId());
		line.put("jid", r.get("jid"));
		line.put("eid", r.user.get("uid"));
		line.put("tstamp", r.get("tstamp"));
		r.copy(line, "hours", "travel", "miles", "description");
		line.put("name", r.user.get("name"));
		line.put("helpdesk", "N/A");
		s.insert("Job_lines", line);
		return "Success: Job " + r.get("jid") + " updated";
	}

	static List<Map<String, String>> filtered(StubServer s, String table, StubServer.Request r) {
		return s.rows(table, row -> {
			for (String f : ROW_FILTERS)
				if (r.params.containsKey(f) && row.containsKey(f) && !r.get(f).equals(row.get(f)))
					return false;
			return true;
		});
	}

	/**
	 * The engineer's jobs: open ones, or with complete=1 the completed ones. An incremental request
	 * (updated, job_list) gets what changed since then and what the device doesn't hold yet; its
	 * completed request gets the device's jobs that were completed here.
	 */
	static List<Map<String, String>> jobs(StubServer s, StubServer.Request r, Map<String, String> u) {
		boolean complete = r.get("complete").equals("1");
		boolean incremental = r.params.containsKey("updated");
		Set<String> held = new HashSet<>(List.of(r.get("job_list").split(",")));
		return s.rows("Jobs", j -> {
			if (!r.params.containsKey("aid") && !u.get("uid").equals(j.get("eid")))
				return false;
			if (r.params.containsKey("aid") && !r.get("aid").equals(j.get("aid")))
				return false;
			if (complete != j.get("stt").equals("Complete"))
				return false;
			if (!incremental)
				return true;
			return complete ? held.contains(j.get("jid")) : !held.contains(j.get("jid")) || j.get("updated").compareTo(r.get("updated")) > 0;
		});
	}
}
