/*
 * Turns an NFC NDEF message into one displayable record for each NDEF record, in the same order.
 * Each record goes to the first of the URI, text or smart-poster parsers whose check accepts it.
 * Any other record gets an inline fallback whose view shows the raw payload decoded as a string.
 */
package uk.co.torderex.NFC;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.torderex.R;

public class ELogNdefMessageParser {
    private static final String LOGTAG = "ELogNdefMessageParser";

    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private ELogNdefMessageParser() {
    }

    @SuppressLint("NewApi")
    public static List<ParsedELogNdefRecord> parse(NdefMessage message) {
        return getRecords(message.getRecords());
    }

    public static List<ParsedELogNdefRecord> getRecords(NdefRecord[] records) {
        List<ParsedELogNdefRecord> elements = new ArrayList<ParsedELogNdefRecord>();
        // The checks run in this order, so a record accepted by more than one check is parsed by
        // the earliest. An empty array gives an empty list.
        for (final NdefRecord record : records) {
            if (ELogUriRecord.isUri(record)) {
                elements.add(ELogUriRecord.parse(record));
            } else if (ELogTextRecord.isText(record)) {
                elements.add(ELogTextRecord.parse(record));
            } else if (ELogSmartPoster.isPoster(record)) {
                elements.add(ELogSmartPoster.parse(record));
            } else {
                // The anonymous class captures the loop's final record, so each fallback view
                // shows its own record's data.
                elements.add(new ParsedELogNdefRecord() {
                    @Override
                    @SuppressLint("NewApi")
                    public View getView(Activity activity,
                                        LayoutInflater inflater, ViewGroup parent, int offset) {
                        TextView text = (TextView) inflater.inflate(
                                R.layout.elog_tag_text, parent, false);
                        try {
                            Log.i(LOGTAG, "new String(record.getPayload()) : " + new String(record.getPayload()));
                            Log.i(LOGTAG, "new String(record.getType()) : " + new String(record.getType()));
                            String payload = new String(record.getPayload());
                            // new String(byte[]) decodes with the platform default charset. The
                            // tag joins payload and type with a colon, so payload "ABC" with type
                            // "x" gives "ABC:x".
                            text.setText(new String(record.getPayload()));
                            text.setTag(payload + ":" + new String(record.getType()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return text;
                    }
                });
            }
        }
        return elements;
    }

}
