/*
 * Instances come only from parse, which checks the record and picks its inner records, so each one
 * holds a URI record; isPoster runs parse as a test.
 */
package uk.co.torderex.NFC;

import android.app.Activity;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Smart poster record: an inner NDEF message holding a URI record and, optionally, a title text
 * record. Shown as the title above the URI; the URI is the value read.
 */
public class ELogSmartPoster implements ParsedELogNdefRecord {
	private final ParsedELogNdefRecord mUri;
	private final ELogTextRecord mTitle;

	private ELogSmartPoster(ParsedELogNdefRecord uri, ELogTextRecord title) {
		mUri = uri;
		mTitle = title;
	}

	public View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset) {
		// Reuses the URI record's TextView, whose tag already holds the URI, and changes only its
		// text. A title T and a URI U show as T, a line break, then U.
		TextView text = (TextView) mUri.getView(activity, inflater, parent, offset);
		if (mTitle != null)
			text.setText(mTitle.getText() + "\n" + text.getText());
		return text;
	}

	public static ELogSmartPoster parse(NdefRecord record) {
		if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(record.getType(), NdefRecord.RTD_SMART_POSTER))
			throw new IllegalArgumentException("Not a smart poster");
		ParsedELogNdefRecord uri = null;
		ELogTextRecord title = null;
		try {
			for (ParsedELogNdefRecord r : ELogNdefMessageParser.getRecords(new NdefMessage(record.getPayload()).getRecords())) {
				// The first URI record and the first text record win; any later ones, and records
				// of other types, are ignored.
				if (uri == null && r instanceof ELogUriRecord)
					uri = r;
				else if (title == null && r instanceof ELogTextRecord)
					title = (ELogTextRecord) r;
			}
		} catch (FormatException e) {
			// A malformed inner payload is rethrown as IllegalArgumentException, so every
			// rejection is a RuntimeException, which isPoster catches.
			throw new IllegalArgumentException(e);
		}
		if (uri == null)
			throw new IllegalArgumentException("Smart poster without a URI");
		return new ELogSmartPoster(uri, title);
	}

	public static boolean isPoster(NdefRecord record) {
		try {
			parse(record);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
