// Part of the stand-in server (see StubServer): the audit calls of api/data.php (t=audit, no s=api).
package stub;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AuditsApi {

	static final String[] OPEN_KEYS = { "id", "description", "date_created", "stt", "date_started", "date_completed", "is_template",
			"frequency_repeat", "frequency_interval", "formatted_date_started", "formatted_date_completed", "score", "cid", "customer_name",
			"sid", "service_name", "user_name", "instructions", "is_comments_only", "email_to", "parent_id", "template" };
	static final String[] LOCATION_KEYS = { "name", "audit_id", "audit_location_id", "location_text", "type", "applicable_count",
			"question_count", "unmarked_questions", "completed_questions", "is_comments_only", "recommendation", "weight", "_order" };
	static final String[] QUESTION_KEYS = { "id", "question", "is_default", "is_comments_only", "is_boolean", "score_config", "instructions",
			"is_assisted", "attachment_required", "aid", "lid", "score_applicable", "score", "score_int", "scored_by", "username",
			"date_scored", "formatted_date_scored", "notes", "related_job", "_order" };

	static void register(StubServer s) {
		s.dataCall("audit", "open", r -> {
			List<Map<String, String>> audits = open(s, s.user(r));
			int rpp = Integer.parseInt(r.get("rpp").isEmpty() ? "-1" : r.get("rpp"));
			int from = rpp < 0 ? 0 : Math.min(audits.size(), (Integer.parseInt(r.get("page")) - 1) * rpp);
			List<Object> rows = new ArrayList<>();
			for (Map<String, String> a : audits.subList(from, rpp < 0 ? audits.size() : Math.min(audits.size(), from + rpp)))
				rows.add(openRow(s, a));
			Map<String, Object> out = new LinkedHashMap<>();
			out.put("total_rows", audits.size());
			out.put("rows", rows);
			return out;
		});
		s.dataCall("audit", "data", r -> {
			Map<String, Object> out = new LinkedHashMap<>();
			for (Map<String, String> a : open(s, s.user(r))) {
				List<Object> locations = new ArrayList<>();
				for (Map<String, String> l : s.rows("Audit_Locations", l -> l.get("audit_id").equals(a.get("id")))) {
					Map<String, Object> loc = new LinkedHashMap<>();
					loc.put("location_details", location(s, l));
					List<Object> questions = new ArrayList<>();
					for (Map<String, String> q : questions(s, l))
						questions.add(question(s, q));
					loc.put("location_questions", questions);
					locations.add(loc);
				}
				out.put(a.get("id"), Map.of("locations", locations));
			}
			return out;
		});
		s.dataCall("audit", "get_scoring_configs", r -> {
			s.user(r);
			Map<String, Object> configs = new LinkedHashMap<>();
			for (Map<String, String> c : s.rows("Audit_Configs", null)) {
				@SuppressWarnings("unchecked")
				Map<String, Object> config = (Map<String, Object>) configs.computeIfAbsent(c.get("config_id"), k -> new LinkedHashMap<>(
						Map.of("name", c.get("name"), "title", c.get("title"), "description", c.get("description"), "buttons", new LinkedHashMap<>())));
				if (!c.get("button_id").isEmpty())
					((Map<String, Object>) config.get("buttons")).put(c.get("button_id"), Map.of("label", c.get("label"), "setting",
							Map.of("colour", c.get("colour"), "score", c.get("score"), "comment_required", c.get("comment_required"))));
			}
			return Map.of("configs", configs);
		});
		s.dataCall("audit", "force_complete", r -> {
			Map<String, String> a = audit(s, r, r.get("id"));
			a.put("stt", "Complete");
			a.put("date_completed", StubServer.now());
			return true;
		});
		s.dataCall("audit", "save_score", r -> {
			Map<String, String> q = question(s, r);
			if (r.get("score").isEmpty())
				throw new StubServer.Refusal("Question " + q.get("id") + " has no score");
			r.copy(q, "score", "score_int", "score_applicable", "notes", "username", "date_scored");
			q.put("scored_by", r.user.get("uid"));
			return true;
		});
		s.dataCall("audit", "revert_score", r -> {
			Map<String, String> q = question(s, r);
			s.delete("Jobs", j -> j.get("jid").equals(q.get("related_job")));
			for (String f : new String[] { "score", "score_int", "scored_by", "related_job" })
				q.put(f, "0");
			for (String f : new String[] { "score_applicable", "username", "date_scored", "notes" })
				q.put(f, "");
			return true;
		});
		s.dataCall("audit", "upload_attachment", r -> {
			Map<String, String> q = question(s, r);
			if (r.get("FileString").isEmpty())
				throw new StubServer.Refusal("No file");
			Map<String, String> f = new LinkedHashMap<>();
			f.put("fid", s.newId());
			f.put("qid", q.get("id"));
			f.put("kind", "user");
			f.put("orig_name", r.get("file_name"));
			s.insert("Audit_Attachments", f);
			s.keepContent(f.get("fid"), r.get("FileString"));
			return url(f);
		});
		s.dataCall("audit", "delete_attachment", r -> {
			question(s, r);
			if (s.delete("Audit_Attachments", f -> f.get("fid").equals(r.get("id")) && f.get("qid").equals(r.get("qid")) && f.get("kind").equals("user")) == 0)
				throw new StubServer.Refusal("Unknown attachment " + r.get("id"));
			s.delete("File_contents", f -> f.get("fid").equals(r.get("id")));
			return true;
		});
		s.dataCall("audit", "save_recommendation", r -> {
			audit(s, r, r.get("aid"));
			Map<String, String> l = null;
			for (Map<String, String> x : s.rows("Audit_Locations", x -> x.get("audit_id").equals(r.get("aid")) && x.get("audit_location_id").equals(r.get("lid"))))
				l = x;
			if (l == null)
				throw new StubServer.Refusal("Unknown location " + r.get("lid"));
			l.put("recommendation", r.get("recommendation"));
			return true;
		});
		s.dataCall("audit", "create_complete_related_job", r -> {
			Map<String, String> q = question(s, r);
			boolean own = r.get("sid").equals("0");
			Map<String, String> job = s.newJob(r, own, own ? "Assigned" : "Registered");
			job.put("aid", r.get("asset"));
			job.put("date_in", r.get("tstamp"));
			s.insert("Jobs", job);
			q.put("related_job", job.get("jid"));
			return job.get("jid");
		});
	}

	/** The user's audits still open, by id. */
	static List<Map<String, String>> open(StubServer s, Map<String, String> u) {
		return s.rows("Audits", a -> a.get("uid").equals(u.get("uid")) && !a.get("stt").equals("Complete"));
	}

	static Map<String, String> audit(StubServer s, StubServer.Request r, String id) throws StubServer.Refusal {
		r.user = s.user(r);
		for (Map<String, String> a : open(s, r.user))
			if (a.get("id").equals(id))
				return a;
		throw new StubServer.Refusal("Unknown audit " + id);
	}

	static Map<String, String> question(StubServer s, StubServer.Request r) throws StubServer.Refusal {
		audit(s, r, r.get("aid"));
		for (Map<String, String> q : s.rows("Audit_Questions", q -> q.get("aid").equals(r.get("aid")) && q.get("id").equals(r.get("qid"))))
			if (r.get("lid").isEmpty() || q.get("lid").equals(r.get("lid")))
				return q;
		throw new StubServer.Refusal("Unknown question " + r.get("qid"));
	}

	static List<Map<String, String>> questions(StubServer s, Map<String, String> l) {
		return s.rows("Audit_Questions", q -> q.get("aid").equals(l.get("audit_id")) && q.get("lid").equals(l.get("audit_location_id")));
	}

	static boolean scored(Map<String, String> q) {
		return !q.get("scored_by").equals("0");
	}

	/** An audit's attachment; the app downloads it by the fid before the first '-' of the last segment (uploaded_file get_file_content). */
	static String url(Map<String, String> file) {
		return "http://files.stand-in/uploaded_file/" + file.get("fid") + "-" + file.get("orig_name");
	}

	/** An audit row; its score is the points given over the points possible on the applicable scored questions. */
	static Map<String, Object> openRow(StubServer s, Map<String, String> a) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (String k : OPEN_KEYS)
			row.put(k, a.getOrDefault(k, ""));
		row.put("customer_name", s.lookup("Customers", "cid", a.get("cid"), "customer"));
		row.put("service_name", s.lookup("Service", "sid", a.get("sid"), "name"));
		double got = 0, max = 0;
		for (Map<String, String> q : s.rows("Audit_Questions", q -> q.get("aid").equals(a.get("id")) && scored(q) && q.get("score").matches("\\d+"))) {
			got += Integer.parseInt(q.get("score"));
			max += s.rows("Audit_Configs", b -> b.get("config_id").equals(q.get("score_config"))).stream()
					.mapToInt(b -> Integer.parseInt(b.get("score"))).max().orElse(0);
		}
		row.put("score", max == 0 ? 0 : (int) Math.round(got * 100 / max));
		return row;
	}

	static Map<String, Object> location(StubServer s, Map<String, String> l) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (String k : LOCATION_KEYS)
			row.put(k, l.getOrDefault(k, ""));
		List<Map<String, String>> qs = questions(s, l);
		int done = (int) qs.stream().filter(AuditsApi::scored).count();
		row.put("question_count", String.valueOf(qs.size()));
		row.put("applicable_count", String.valueOf(qs.stream().filter(q -> !q.get("score_applicable").equals("N")).count()));
		row.put("completed_questions", String.valueOf(done));
		row.put("unmarked_questions", String.valueOf(qs.size() - done));
		return row;
	}

	static Map<String, Object> question(StubServer s, Map<String, String> q) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (String k : QUESTION_KEYS)
			row.put(k, q.getOrDefault(k, ""));
		row.put("assisted_comments", q.get("assisted_comments").isEmpty() ? null : List.of(q.get("assisted_comments").split("\\|")));
		List<Object> urls = new ArrayList<>();
		row.put("instruction_attachment", "");
		for (Map<String, String> f : s.rows("Audit_Attachments", f -> f.get("qid").equals(q.get("id"))))
			if (f.get("kind").equals("user"))
				urls.add(Map.of("url", url(f)));
			else
				row.put("instruction_attachment", url(f));
		row.put("user_attachment", "");
		row.put("attachments", Map.of("user", urls));
		if (!q.get("date_scored").isEmpty())
			row.put("formatted_date_scored", LocalDateTime.parse(q.get("date_scored"), StubServer.TIMESTAMP).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")));
		return row;
	}
}
