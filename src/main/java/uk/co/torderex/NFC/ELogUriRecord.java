/*
 * Built only through parse; getView shows the URI and sets the same string as the view's tag, and
 * isUri runs parse as a test.
 */
package uk.co.torderex.NFC;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import uk.co.torderex.R;

/**
 * URI record: a well-known RTD_URI record (prefix byte + rest) or an absolute URI record.
 */
public class ELogUriRecord implements ParsedELogNdefRecord {
	private final Uri mUri;

	private ELogUriRecord(Uri uri) {
		mUri = uri;
	}

	public View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset) {
		TextView text = (TextView) inflater.inflate(R.layout.elog_tag_text, parent, false);
		text.setText(mUri.toString());
		text.setTag(mUri.toString());
		return text;
	}

	public static ELogUriRecord parse(NdefRecord record) {
		// Only these two record kinds are passed to toUri, which expands the well-known prefix
		// byte. Any other record, or a null from toUri, ends in the exception below.
		Uri uri = record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI
				|| (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI))
				? record.toUri() : null;
		if (uri == null)
			throw new IllegalArgumentException("Not a URI record");
		return new ELogUriRecord(uri);
	}

	public static boolean isUri(NdefRecord record) {
		try {
			parse(record);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
