/*
 * Built only through parse; getView shows the decoded text and also sets it as the view's tag.
 */
package uk.co.torderex.NFC;

import android.app.Activity;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.util.Arrays;

import uk.co.torderex.R;

/**
 * NFC Forum text record (RTD_TEXT). The status byte gives the encoding and the language code
 * length; the text follows the language code.
 */
public class ELogTextRecord implements ParsedELogNdefRecord {
	private final String mText;

	private ELogTextRecord(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	public View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset) {
		TextView text = (TextView) inflater.inflate(R.layout.elog_tag_text, parent, false);
		text.setText(mText);
		text.setTag(mText);
		return text;
	}

	public static ELogTextRecord parse(NdefRecord record) {
		if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(record.getType(), NdefRecord.RTD_TEXT))
			throw new IllegalArgumentException("Not a text record");
		byte[] payload = record.getPayload();
		// The low six bits of the status byte give the language code length, and bit 7 picks the
		// charset. Example: a status of 0x02, then "en", then 5 text bytes gives languageLength 2,
		// UTF-8, and a string read from offset 3 for 8 - 3 = 5 bytes.
		int languageLength = payload[0] & 0x3F;
		Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
		return new ELogTextRecord(new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset));
	}

	public static boolean isText(NdefRecord record) {
		try {
			// An empty or too short payload makes parse throw an index exception, which is a
			// RuntimeException, so the answer is false.
			parse(record);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
