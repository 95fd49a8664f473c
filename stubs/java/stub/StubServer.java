/*
 * Stand-in for the company's backend server, which can't be had here (see README.md, "stubs/").
 * A small working replacement on the JDK's com.sun.net.httpserver, listening on 127.0.0.1 only.
 * Its state lives in memory, seeded from stubs/demo-data.txt; every answer is computed from that
 * state and the request. The app reaches it unchanged through the JVM's proxy setting
 * (http.proxyHost / http.proxyPort), so the account's host name arrives in the Host header.
 * The areas' calls are registered by the *Api classes beside this one.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

	/** One call: the merged query-string and form parameters, the account from the host name, the session's user. */
	public static class Request {
		public final String path;
		public final Map<String, String> params;
		public final String account;
		public Map<String, String> user;

		Request(String path, Map<String, String> params, String account) {
			this.path = path;
			this.params = params;
			this.account = account;
		}

		public String get(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		/** Puts the named parameters into a row; returns the row. */
		public Map<String, String> copy(Map<String, String> row, String... names) {
			for (String n : names)
				row.put(n, get(n));
			return row;
		}
	}

	public interface Handler {
		/** Returns the reply body: XML or JSON text, or raw bytes as a byte[]. */
		Object handle(Request r) throws Exception;
	}

	/** A reply refused with a message: XML calls answer it as an error element, JSON calls as {"error":…}. */
	public static class Refusal extends Exception {
		public Refusal(String message) {
			super(message);
		}
	}

	public static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static String now() {
		return LocalDateTime.now().format(TIMESTAMP);
	}

	public final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
	public final List<Request> received = Collections.synchronizedList(new ArrayList<>());
	final Map<String, Handler> paths = new HashMap<>();
	final Map<String, Handler> updateTypes = new HashMap<>();
	final Map<String, Handler> dataCalls = new HashMap<>();
	final Map<String, String> sessions = new HashMap<>();
	private HttpServer http;
	private int nextId = 1000;

	public StubServer(File data) throws IOException {
		load(data);
		CoreApi.register(this);
		PatrolsApi.register(this);
		AuditsApi.register(this);
		AssetsApi.register(this);
		QuotesApi.register(this);
		JobsApi.register(this);
		TimesheetApi.register(this);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "stubs/demo-data.txt");
		StubServer s = new StubServer(data);
		s.start(port);
		System.out.println("Stand-in server on 127.0.0.1:" + s.port() + " (run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port() + ")");
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Points this JVM's plain-http traffic at the server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	// ---- registration, used by the *Api classes ----

	public void path(String path, Handler h) {
		paths.put(path, h);
	}

	/** put-info.php: one UpdateType; the handler returns the "Success…" or "Error…" text. */
	public void updateType(String type, Handler h) {
		updateTypes.put(type, h);
	}

	/** api/data.php: t and q as the app sends them (t lower-cased); the handler returns the "response" value. */
	public void dataCall(String t, String q, Handler h) {
		dataCalls.put(t.toLowerCase() + "/" + q, h);
	}

	// ---- state ----

	public synchronized List<Map<String, String>> table(String name) {
		for (Map.Entry<String, List<Map<String, String>>> e : tables.entrySet())
			if (e.getKey().equalsIgnoreCase(name))
				return e.getValue();
		List<Map<String, String>> rows = new ArrayList<>();
		tables.put(name, rows);
		return rows;
	}

	public synchronized List<Map<String, String>> rows(String table, Predicate<Map<String, String>> where) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> row : table(table))
			if (where == null || where.test(row))
				out.add(row);
		return out;
	}

	public synchronized Map<String, String> row(String table, String column, String value) {
		for (Map<String, String> row : table(table))
			if (value != null && value.equals(row.get(column)))
				return row;
		return null;
	}

	public synchronized Map<String, String> insert(String table, Map<String, String> row) {
		table(table).add(row);
		return row;
	}

	public synchronized int delete(String table, Predicate<Map<String, String>> where) {
		int n = 0;
		for (Iterator<Map<String, String>> i = table(table).iterator(); i.hasNext();)
			if (where.test(i.next())) {
				i.remove();
				n++;
			}
		return n;
	}

	public synchronized String newId() {
		return String.valueOf(nextId++);
	}

	/** A column of the row whose key column holds value, or "" when there is none. */
	public String lookup(String table, String key, String value, String column) {
		Map<String, String> row = row(table, key, value);
		return row == null ? "" : row.get(column);
	}

	/** Requests received on a path (e.g. "/app-api/put-info.php") with a parameter of that value, or any when name is null. */
	public List<Request> requests(String path, String name, String value) {
		List<Request> out = new ArrayList<>();
		synchronized (received) {
			for (Request r : received)
				if (r.path.equals(path) && (name == null || value.equals(r.params.get(name))))
					out.add(r);
		}
		return out;
	}

	/** The user whose session the token opened, or a refusal. */
	public Map<String, String> user(Request r) throws Refusal {
		String uid;
		synchronized (this) {
			uid = sessions.get(r.get("token"));
		}
		Map<String, String> u = uid == null ? null : row("Users", "uid", uid);
		if (u == null)
			throw new Refusal("Invalid token");
		return u;
	}

	/** The job the request's jid names, when it is the session user's; else null. */
	public Map<String, String> ownJob(Request r) {
		Map<String, String> job = row("Jobs", "jid", r.get("jid"));
		return job != null && job.get("eid").equals(r.user.get("uid")) ? job : null;
	}

	/** A Non-PM job the session's user raises from the request (sid 0: on their own service), with every Jobs column; not yet inserted. */
	public Map<String, String> newJob(Request r, boolean assign, String stt) {
		Map<String, String> job = r.copy(new LinkedHashMap<>(), "cid", "description", "location", "priority", "jgid", "barcode");
		job.put("jid", newId());
		job.put("eid", assign ? r.user.get("uid") : "");
		job.put("uid", r.user.get("uid"));
		job.put("sid", r.get("sid").equals("0") ? r.user.get("sid") : r.get("sid"));
		job.put("cbid", r.get("building"));
		job.put("stt", stt);
		job.put("job_type", "Non-PM");
		job.put("rep_by", r.user.get("name"));
		job.put("created", r.get("tstamp"));
		job.put("updated", now());
		for (String column : table("Jobs").get(0).keySet())
			job.putIfAbsent(column, "");
		return job;
	}

	/** An uploaded file: a row in table with a new fid and the request's Title and tstamp, and its Base64 content; returns the row. */
	public Map<String, String> keepFile(String table, Request r, String asId, String dir, String data) {
		Map<String, String> f = new LinkedHashMap<>();
		f.put("fid", newId());
		f.put("as_id", asId);
		f.put("dir", dir);
		f.put("title", r.get("Title"));
		f.put("orig_name", r.get("Title"));
		f.put("created", r.get("tstamp"));
		keepContent(f.get("fid"), data);
		return insert(table, f);
	}

	/** A file's Base64 content, which uploaded_file get_file_content serves by its fid. */
	public void keepContent(String fid, String data) {
		Map<String, String> c = new LinkedHashMap<>();
		c.put("fid", fid);
		c.put("data", data);
		insert("File_contents", c);
	}

	synchronized void openSession(String token, String uid) {
		sessions.put(token, uid);
	}

	// ---- data file: "[Table]" lines, then a tab-separated header line and rows; '#' starts a comment.
	// A table may come in several blocks with different headers; its rows then share every column. ----

	private void load(File data) throws IOException {
		List<Map<String, String>> rows = null;
		String[] header = null;
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (line.startsWith("[") && line.endsWith("]")) {
				rows = table(line.substring(1, line.length() - 1));
				header = null;
			} else if (header == null) {
				header = line.split("\t", -1);
			} else {
				String[] cells = days(line).split("\t", -1);
				Map<String, String> row = new LinkedHashMap<>();
				for (int i = 0; i < header.length; i++)
					row.put(header[i], i < cells.length ? cells[i] : "");
				rows.add(row);
			}
		}
		for (List<Map<String, String>> table : tables.values())
			for (Map<String, String> a : table)
				for (Map<String, String> b : table)
					for (String column : b.keySet())
						a.putIfAbsent(column, "");
	}

	/** "{d+N}" or "{d-N}" in the data file stands for the date N days from today, "{w+N}" N days from this week's Monday, as yyyy-MM-dd. */
	private static String days(String line) {
		Matcher m = Pattern.compile("\\{([dw])([+-]\\d+)\\}").matcher(line);
		StringBuilder b = new StringBuilder();
		while (m.find())
			m.appendReplacement(b, LocalDate.now().with(m.group(1).equals("w") ? DayOfWeek.MONDAY : LocalDate.now().getDayOfWeek())
					.plusDays(Integer.parseInt(m.group(2).replace("+", ""))).toString());
		return m.appendTail(b).toString();
	}

	// ---- HTTP ----

	private void serve(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		decode(ex.getRequestURI().getRawQuery(), params);
		decode(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
		String host = ex.getRequestHeaders().getFirst("Host");
		String account = host == null ? "" : host.split("\\.")[0];
		Request r = new Request(ex.getRequestURI().getPath(), params, account);
		received.add(r);
		Handler h = paths.get(r.path);
		Object body;
		int status = 200;
		try {
			if (h == null) {
				status = 404;
				body = "Not found";
			} else {
				body = h.handle(r);
			}
		} catch (Refusal e) {
			body = r.path.endsWith("data.php") ? json(Map.of("error", e.getMessage())) : "<Error>" + xml(e.getMessage()) + "</Error>";
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = "Error: " + e;
		}
		byte[] out = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		in.transferTo(b);
		return b.toByteArray();
	}

	private static void decode(String s, Map<String, String> into) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	// ---- reply writers ----

	public static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A table reply as TordeRexXmlParser reads it: root named after the table, one element per row and per column. */
	public static String tableXml(String table, String rowName, List<Map<String, String>> rows) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(table).append('>');
		for (Map<String, String> row : rows) {
			b.append('<').append(rowName).append('>');
			for (Map.Entry<String, String> c : row.entrySet())
				b.append('<').append(c.getKey()).append('>').append(xml(c.getValue())).append("</").append(c.getKey()).append('>');
			b.append("</").append(rowName).append('>');
		}
		return b.append("</").append(table).append('>').toString();
	}

	@SuppressWarnings("unchecked")
	public static String json(Object o) {
		if (o == null)
			return "null";
		if (o instanceof Map) {
			StringBuilder b = new StringBuilder("{");
			for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet())
				b.append(b.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return b.append('}').toString();
		}
		if (o instanceof List) {
			StringBuilder b = new StringBuilder("[");
			for (Object e : (List<Object>) o)
				b.append(b.length() > 1 ? "," : "").append(json(e));
			return b.append(']').toString();
		}
		if (o instanceof Number || o instanceof Boolean)
			return o.toString();
		StringBuilder b = new StringBuilder("\"");
		for (char c : o.toString().toCharArray()) {
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		return b.append('"').toString();
	}

	public static String sha1(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
			b.append(String.format("%02x", x));
		return b.toString();
	}
}
