// Part of the stand-in server (see StubServer): the timesheet calls of api/data.php (week reads, hours, job lines, absences, submission).
package stub;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TimesheetApi {

	static final Pattern FILTER = Pattern.compile("filter\\[(.+?)( not| >)?\\](\\[\\d+\\])?"), ARRAY = Pattern.compile("array\\[(\\w+)\\]"),
			DATE_FN = Pattern.compile("(week|year)\\('?([^',)]*)'?(,\\d)?\\)");
	static final String[] HOLIDAY = { "hpid", "uid", "hdate", "htype", "allday", "stt", "appr1", "appr2", "a1not", "a2not", "added" };
	static final String[] TIMESHEET = { "tsid", "eid", "wk", "yr", "sub_date", "sub_uid", "cfm_date", "cfm_uid", "vehicle", "vid", "mileage",
			"c_lights", "c_oil", "c_tyres", "c_water", "notes" };

	static void register(StubServer s) {
		// Reads: {"rows":[…]} of the rows that pass every filter[…] the app sends, narrowed to select[…] when given.
		s.dataCall("holiday", "get", r -> rows(s, r, "holiday", row -> row));
		s.dataCall("timesheet", "get", r -> rows(s, r, "timesheet", row -> row));
		s.dataCall("timesheet_hour", "get", r -> rows(s, r, "timesheet_hour", row -> {
			// hours are kept by date; dy, wk and yr are that date's ISO weekday, week and week-year
			Map<String, String> v = new LinkedHashMap<>(row);
			LocalDate d = LocalDate.parse(row.get("date"));
			v.put("dy", "" + d.getDayOfWeek().getValue());
			v.put("wk", iso("week", row.get("date")));
			v.put("yr", iso("year", row.get("date")));
			return v;
		}));
		s.dataCall("job_line", "get", r -> rows(s, r, "Job_lines", row -> {
			Map<String, String> v = new LinkedHashMap<>();
			v.put("id", row.get("iid"));
			for (String c : new String[] { "jid", "eid", "tstamp", "rate", "free2contract", "engineer", "discipline", "litem", "jcid", "description" })
				v.put(c, row.getOrDefault(c, ""));
			v.put("uid", row.get("eid"));
			for (String c : new String[] { "hours", "travel", "miles" })
				v.put(c, String.format("%.2f", num(row.get(c))));
			v.put("job_description", s.lookup("Jobs", "jid", row.get("jid"), "description"));
			return v;
		}));
		s.dataCall("job", "get", r -> rows(s, r, "Jobs", row -> {
			Map<String, String> v = new LinkedHashMap<>(row);
			v.put("customer_name", s.lookup("Customers", "cid", row.get("cid"), "customer"));
			return v;
		}));

		s.dataCall("holiday", "create", r -> {
			Map<String, String> h = fields(r, new LinkedHashMap<>());
			day(h.get("hdate"));
			for (String c : HOLIDAY)
				h.putIfAbsent(c, "");
			h.put("hpid", s.newId());
			h.put("uid", s.user(r).get("uid"));
			h.put("added", StubServer.now());
			return s.insert("holiday", h).get("hpid");
		});
		s.dataCall("holiday", "update", r -> {
			Map<String, String> h = own(s, r, "holiday", "hpid", "uid");
			if (h == null)
				return fail("Unknown absence " + r.get("id"));
			day(r.get("array[hdate]"));
			fields(r, h).put("uid", s.user(r).get("uid"));
			return true;
		});
		s.dataCall("holiday", "delete", r -> own(s, r, "holiday", "hpid", "uid") == null ? fail("Unknown absence " + r.get("id"))
				: s.delete("holiday", h -> h.get("hpid").equals(r.get("id"))) > 0);

		s.dataCall("job_line", "create", r -> {
			Map<String, String> u = s.user(r), l = fields(r, new LinkedHashMap<>());
			if (!valid(s, l))
				return fail("Invalid job line: unknown job or date " + l.get("tstamp"));
			l.put("iid", s.newId());
			l.put("eid", u.get("uid"));
			l.put("name", u.get("name"));
			return s.insert("Job_lines", l).get("iid");
		});
		s.dataCall("job_line", "update", r -> {
			Map<String, String> l = own(s, r, "Job_lines", "iid", "eid");
			if (l == null || !valid(s, fields(r, new LinkedHashMap<>())))
				return fail("Unknown job line " + r.get("id") + " or invalid values");
			fields(r, l);
			return true;
		});
		s.dataCall("job_line", "delete", r -> own(s, r, "Job_lines", "iid", "eid") == null ? fail("Unknown job line " + r.get("id"))
				: s.delete("Job_lines", l -> l.get("iid").equals(r.get("id"))) > 0);

		// The app always calls create: a day's hours are replaced, and success is told by "created" in the message.
		s.dataCall("timesheet_hour", "create", r -> {
			Map<String, String> h = fields(r, new LinkedHashMap<>());
			h.put("eid", s.user(r).get("uid"));
			int st = minutes(h.get("st")), en = minutes(h.get("en"));
			if (en > 0 && en < st)
				return fail("Finish " + h.get("en") + " is before start " + h.get("st"));
			h.put("date", LocalDate.of(Integer.parseInt(h.get("yr")), 6, 1).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, Long.parseLong(h.get("wk")))
					.with(DayOfWeek.of(Integer.parseInt(h.get("dy")))).toString());
			s.delete("timesheet_hour", o -> o.get("eid").equals(h.get("eid")) && o.get("date").equals(h.get("date")));
			s.insert("timesheet_hour", h);
			return reply(Map.of("message", "Timesheet hour created", "response", true), null);
		});
		s.dataCall("timesheet", "create", r -> {
			Map<String, String> t = fields(r, new LinkedHashMap<>());
			t.put("eid", s.user(r).get("uid"));
			if (!s.rows("timesheet", o -> o.get("eid").equals(t.get("eid")) && o.get("wk").equals(t.get("wk")) && o.get("yr").equals(t.get("yr"))).isEmpty())
				return fail("Week " + t.get("wk") + " of " + t.get("yr") + " is already submitted");
			for (String c : TIMESHEET)
				t.putIfAbsent(c, "");
			t.put("tsid", s.newId());
			return s.insert("timesheet", t).get("tsid");
		});
	}

	static Map<String, Object> rows(StubServer s, StubServer.Request r, String table, Function<Map<String, String>, Map<String, String>> view)
			throws StubServer.Refusal {
		s.user(r);
		List<Object> out = new ArrayList<>();
		for (Map<String, String> row : s.rows(table, null)) {
			Map<String, String> v = view.apply(row);
			if (matches(v, r))
				out.add(select(v, r));
		}
		return Map.of("rows", out);
	}

	/** filter[col]=v, filter[col not][i]=v, filter[(a + b) >]=v, with week(col)/year(col) on either side; all must hold. */
	static boolean matches(Map<String, String> row, StubServer.Request r) {
		for (Map.Entry<String, String> p : r.params.entrySet()) {
			Matcher m = FILTER.matcher(p.getKey());
			if (!m.matches())
				continue;
			String have = term(row, m.group(1)), want = term(null, p.getValue()), op = m.group(2) == null ? "" : m.group(2).trim();
			if (op.equals("not") ? have.equals(want) : op.equals(">") ? num(have) <= num(want) : !have.equals(want))
				return false;
		}
		return true;
	}

	/** A column, a sum of columns, week()/year() of a column or of a quoted date; with no row, a literal. */
	static String term(Map<String, String> row, String e) {
		Matcher f = DATE_FN.matcher(e);
		if (f.matches()) {
			String date = row == null ? f.group(2) : row.get(f.group(2));
			return f.group(1).equals("week") && f.group(3) == null ? sundayWeek(date) : iso(f.group(1), date);
		}
		if (row == null)
			return e;
		if (!e.startsWith("("))
			return String.valueOf(row.get(e));
		double sum = 0;
		for (String c : e.replaceAll("[()]", "").split("\\+"))
			sum += num(row.get(c.trim()));
		return "" + sum;
	}

	/** week() with no mode is MySQL's default: weeks start on Sunday, and the days before the year's first Sunday are week 0. */
	static String sundayWeek(String date) {
		try {
			LocalDate d = LocalDate.parse(date.substring(0, 10));
			return "" + (d.getDayOfYear() + 6 - d.getDayOfWeek().getValue() % 7) / 7;
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** week() with a mode is the ISO week, and year() the year that week belongs to: the app's calendar numbers weeks so. */
	static String iso(String fn, String date) {
		try {
			return "" + LocalDate.parse(date.substring(0, 10)).get(fn.equals("week") ? IsoFields.WEEK_OF_WEEK_BASED_YEAR : IsoFields.WEEK_BASED_YEAR);
		} catch (RuntimeException e) {
			return "";
		}
	}

	static Map<String, String> select(Map<String, String> row, StubServer.Request r) {
		if (!r.params.containsKey("select[0]"))
			return row;
		Map<String, String> out = new LinkedHashMap<>();
		for (int i = 0; r.params.containsKey("select[" + i + "]"); i++)
			if (row.containsKey(r.get("select[" + i + "]")))
				out.put(r.get("select[" + i + "]"), row.get(r.get("select[" + i + "]")));
		return out;
	}

	/** Copies the array[…] fields of a write into a row. */
	static Map<String, String> fields(StubServer.Request r, Map<String, String> row) {
		for (Map.Entry<String, String> p : r.params.entrySet()) {
			Matcher m = ARRAY.matcher(p.getKey());
			if (m.matches())
				row.put(m.group(1), p.getValue());
		}
		return row;
	}

	/** The row whose key is the posted id, when it belongs to the session's user. */
	static Map<String, String> own(StubServer s, StubServer.Request r, String table, String key, String owner) throws StubServer.Refusal {
		Map<String, String> row = s.row(table, key, r.get("id"));
		return row != null && row.get(owner).equals(s.user(r).get("uid")) ? row : null;
	}

	/** A job line needs a known job (or none) and a yyyy-MM-dd HH:mm:ss tstamp when it gives one. */
	static boolean valid(StubServer s, Map<String, String> l) {
		try {
			if (l.containsKey("tstamp"))
				LocalDateTime.parse(l.get("tstamp"), StubServer.TIMESTAMP);
		} catch (RuntimeException e) {
			return false;
		}
		return l.getOrDefault("jid", "").isEmpty() || s.row("Jobs", "jid", l.get("jid")) != null;
	}

	static void day(String d) throws StubServer.Refusal {
		try {
			LocalDate.parse(d);
		} catch (RuntimeException e) {
			throw new StubServer.Refusal("Invalid date " + d);
		}
	}

	static int minutes(String hm) {
		String[] p = (hm == null || hm.isEmpty() ? "0:0" : hm).split(":");
		return Integer.parseInt(p[0].trim()) * 60 + (p.length > 1 ? Integer.parseInt(p[1].trim()) : 0);
	}

	static double num(String v) {
		try {
			return Double.parseDouble(v.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The whole reply, with the error object the app reads a message from. */
	static byte[] reply(Map<String, Object> m, String error) {
		Map<String, Object> out = new LinkedHashMap<>(m);
		out.put("error", error == null ? null : Map.of("message", error));
		return StubServer.json(out).getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	static byte[] fail(String message) {
		return reply(Map.of("response", false), message);
	}
}
