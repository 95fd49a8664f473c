package uk.co.torderex.NFC;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lets callers render every parsed record kind the same way.
 */
public interface ParsedELogNdefRecord {
	/*
	 * Returns : the view for this record, inflated for the given parent
	 */
	public View getView(Activity activity,LayoutInflater inflater, ViewGroup parent, int offset);
}
