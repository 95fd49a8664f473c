package uk.co.torderex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torderex.common.OpenHelper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stores a get-info reply in the local table it names: the root element is the table, each child
 * element a row and each grandchild a column. Elements with no local column are ignored.
 * Downloaded rows replace the rows with the same key, except rows still waiting for upload
 * (IsSynced '0'), which are kept.
 */
public class TordeRexXmlParser {

	/** Server table names kept locally under another name. */
	private static final String[][] LOCAL_NAMES = { { "meters_history", "Readings" }, { "Dialogs", "Dialog" },
			{ "call_history", "quote_calls" }, { "files", "quote_files" } };

	public TordeRexXmlParser() {
	}

	/**
	 * threadId 1 and -1 bring whole tables, so the rows downloaded before are dropped first (not
	 * for Jobs, which may come as changes only). 13 brings completed records: jobs completed
	 * elsewhere are removed, quotes go to quotes_completed. 14 brings closed jobs into jobsClosed.
	 * Throws on an unreadable or error reply, so the caller's download counts as failed.
	 */
	public void parse(InputStream in, Context context, int threadId, Activity activity) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		String table = root.getTagName();
		if (table.equalsIgnoreCase("Error"))
			throw new Exception(root.getTextContent());
		ArrayList<Element> rows = children(root);
		if (rows.size() > 0 && rows.get(0).getTagName().equals("Asset"))
			table = "Assets";
		for (String[] name : LOCAL_NAMES)
			if (table.equalsIgnoreCase(name[0]))
				table = name[1];
		boolean jobs = table.equalsIgnoreCase("Jobs");
		if (jobs && threadId == 14)
			table = "jobsClosed";
		else if (table.equalsIgnoreCase("quotes") && threadId == 13)
			table = "quotes_completed";

		SQLiteDatabase db = OpenHelper.getDataHelper(context);
		HashMap<String, String> columns = new HashMap<String, String>();
		ArrayList<String> keys = new ArrayList<String>();
		Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
		try {
			while (cursor.moveToNext()) {
				columns.put(cursor.getString(1).toLowerCase(Locale.US), cursor.getString(1));
				if (cursor.getInt(5) > 0)
					keys.add(cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
		// a table the app does not keep
		if (columns.isEmpty())
			return;
		boolean synced = columns.containsKey("issynced");

		db.beginTransaction();
		try {
			if ((threadId == 1 || threadId == -1) && !jobs)
				db.delete(table, synced ? "IsSynced!='0'" : null, null);
			for (Element row : rows) {
				ContentValues values = new ContentValues();
				for (Element column : children(row)) {
					String name = columns.get(column.getTagName().toLowerCase(Locale.US));
					if (name != null)
						values.put(name, column.getTextContent());
				}
				if (jobs && threadId == 13) {
					db.delete(table, "jid=? AND IsSynced!='0'", new String[] { values.getAsString("jid") });
					continue;
				}
				if (synced && isPending(db, table, keys, values))
					continue;
				if (synced)
					values.put("IsSynced", "1");
				if (columns.containsKey("isjobstarted"))
					values.put("IsJobStarted", "N");
				// a job the device did not hold yet is new; a known one keeps its flag
				if (columns.containsKey("isnew"))
					values.put("isNew", DatabaseUtils.stringForQuery(db, "SELECT coalesce(max(isNew),'Y') FROM jobs WHERE jid=?",
							new String[] { values.getAsString("jid") }));
				if ("".equals(values.getAsString("ManualStatusHandler")))
					values.put("ManualStatusHandler", "NOT_STARTED");
				db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** True when the local row with the same key is waiting for upload. */
	private boolean isPending(SQLiteDatabase db, String table, ArrayList<String> keys, ContentValues values) {
		if (keys.isEmpty())
			return false;
		String[] args = new String[keys.size()];
		StringBuilder where = new StringBuilder("IsSynced='0'");
		for (int i = 0; i < args.length; i++) {
			args[i] = values.getAsString(keys.get(i));
			if (args[i] == null)
				return false;
			where.append(" AND ").append(keys.get(i)).append("=?");
		}
		return DatabaseUtils.queryNumEntries(db, table, where.toString(), args) > 0;
	}

	private static ArrayList<Element> children(Element parent) {
		ArrayList<Element> list = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node.getNodeType() == Node.ELEMENT_NODE)
				list.add((Element) node);
		return list;
	}
}
