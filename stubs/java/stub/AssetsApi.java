/* Part of the stand-in server (see StubServer): assets search, asset history downloads, sub-asset updates and meter readings. */
package stub;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class AssetsApi {

	static void register(StubServer s) {
		s.path("/app-api/search.php", r -> {
			s.user(r);
			return StubServer.tableXml("Assets", "Asset", s.rows("Assets", a -> a.get("cid").equals(r.get("cid"))));
		});
		// job_lines and uploaded_files asked for by asset: those of the asset's (completed) jobs
		StubServer.Handler getInfo = s.paths.get("/app-api/get-info.php");
		s.path("/app-api/get-info.php", r -> {
			String table = r.get("DataTable");
			if (!r.params.containsKey("aid") || !(table.equalsIgnoreCase("job_lines") || table.equalsIgnoreCase("uploaded_files")))
				return getInfo.handle(r);
			s.user(r);
			Set<String> jids = s.rows("Jobs", j -> j.get("aid").equals(r.get("aid")) && (!r.get("complete").equals("1") || j.get("stt").equals("Complete")))
					.stream().map(j -> j.get("jid")).collect(Collectors.toSet());
			String key = table.equalsIgnoreCase("job_lines") ? "jid" : "as_id";
			return StubServer.tableXml(table, "row", s.rows(table, l -> jids.contains(l.get(key))));
		});
		s.updateType("sub_assets", r -> subAssets(s, r));
		s.updateType("meter_reading", r -> meterReading(s, r));
	}

	/** Each included sub-asset takes the fields sent for it, and its condition and risk go into a new history row. */
	private static String subAssets(StubServer s, StubServer.Request r) {
		int n = 0;
		for (String p : List.copyOf(r.params.keySet())) {
			if (!p.startsWith("include_") || !r.get(p).equals("Y"))
				continue;
			String said = p.substring(8);
			Map<String, String> sub = s.row("Assets_sub", "said", said);
			if (sub == null)
				return "Error: Unknown sub asset " + said;
			String[][] fields = { { "loc", "location" }, { "sname", "name" }, { "stype", "type" }, { "sdescr", "description" },
					{ "notes", "notes" }, { "barcode", "barcode" }, { "model", "model" }, { "serialno", "serialno" } };
			for (String[] f : fields)
				if (r.params.containsKey(f[1] + "_" + said))
					sub.put(f[0], r.get(f[1] + "_" + said));
			Map<String, String> h = new LinkedHashMap<>();
			h.put("hiid", s.newId());
			h.put("said", said);
			h.put("jid", r.get("jid"));
			h.put("uid", r.user.get("uid"));
			h.put("hdate", StubServer.now());
			h.put("src", "P");
			h.put("cond", r.get("cond_" + said));
			h.put("risk", r.get("risk_" + said));
			s.insert("Assets_sub_history", h);
			n++;
		}
		return n == 0 ? "Error: No sub asset included" : "Success: " + n + " sub asset(s) updated";
	}

	/** A reading joins the meter's history and becomes its last reading; it must be a number. */
	private static String meterReading(StubServer s, StubServer.Request r) {
		Map<String, String> meter = s.row("meters", "mid", r.get("mid"));
		if (meter == null)
			return "Error: Unknown meter " + r.get("mid");
		LocalDateTime read;
		try {
			Double.parseDouble(r.get("reading"));
			read = LocalDateTime.parse(r.get("tstamp"), StubServer.TIMESTAMP);
		} catch (RuntimeException e) {
			return "Error: Invalid reading " + r.get("reading") + " at " + r.get("tstamp");
		}
		Map<String, String> h = new LinkedHashMap<>();
		h.put("mrid", s.newId());
		h.put("mid", r.get("mid"));
		h.put("date_read", r.get("tstamp"));
		h.put("reading", r.get("reading"));
		h.put("info", "Read by " + r.user.get("name"));
		h.put("day_reading", r.get("day_reading"));
		h.put("notes", "");
		s.insert("meters_history", h);
		meter.put("last_read", r.get("tstamp"));
		meter.put("last_reading", r.get("reading"));
		meter.put("formatted_last_read", read.format(DateTimeFormatter.ofPattern("dd/MM/yy")));
		return "Success: Reading " + h.get("mrid") + " saved";
	}
}
