/*
 * Holds shared user-facing message strings and the option tables for the timesheet absence
 * drop-downs. Each label array is paired with a code array by index, so a chosen spinner position
 * looks up its code at the same position.
 */
package uk.co.torderex.AppUtil;

public class AppStackFields {

	// Validation Field
	public static final String REQUIRED_FIELDS = "Please enter all fields";
    public static final String REQUIRED_SYNC = "Sync is required";
	public static final String INTERNET_CONNECTIVITY = "Internet connection is not available.";
	public static final String INTERNET_CONNECTIVITY_POPUP = "Internet connection is not available.Please connect to a network.";
	public static final String INTERNET_CONNECTIVITY_SYNC_POPUP = "App must need sync data.Please connect to a network.";
	public static final String NOT_COMPATIBLE = "Not compatible with your device";
	public static final String PASS_MATCH = "Password does not match";
	public static final String PASS_CURR_MATCH = "Current password does not match";
	public static final String INTERNET_FILE_DOWNLOAD = "Please connect to a network in order to view this file";
	public static final String NSF_SUBMITED = "Location id submitted successfully";

	// Spinner's Option for drop down.
	public static final String[] TIMESHEET_ABSENCE_REASONS = { "none selected", "Absent on Business",
			"Accident at Work", "Accident Elsewhere", "Adoption Leave", "Adverse Weather", "Ante-natal Care",
			"Compassionate Leave", "Death in Family", "Disciplinary", "Emergency - Dependants", "Holiday", "Jury Service",
			"Layoff", "Leave of Absence", "Maternity Leave", "Medical Appointment", "Other", "Parental Leave",
			"Paternity Leave", "Secondment", "Sick", "Sickness in Family", "Suspension", "Time Off In Lieu",
			"Trade Union Duties", "Training", "Transport", "Unauthorised Absence", "Unpaid Holiday" };

	/**
	 * Parallel to TIMESHEET_ABSENCE_REASONS: both hold 30 entries, and the code at an index
	 * belongs to the label at that index. For example, index 11 pairs Holiday with H, and index 0
	 * pairs none selected with 0. Any entry added, removed or moved in one array must be mirrored
	 * in the other.
	 */
	public static final String[] TIMESHEET_ABSENCE_REASONS_CODE = { "0", "B", "A", "AO", "AD", "W", "MA", "C", "F", "D",
			"ED", "H", "J", "LA", "L", "M", "ME", "O", "P", "PA", "SE", "S", "SF", "SU", "IL", "TU", "TR", "T", "X",
			"U" };

	public static final String[] TIMESHEET_ABSENCE_LENGTH = { "none selected", "Morning", "Afternoon", "All Day" };

	/**
	 * Paired by index with TIMESHEET_ABSENCE_LENGTH, so All Day at index 3 maps to D. Both arrays
	 * hold four entries.
	 */
	public static final String[] TIMESHEET_ABSENCE_LENGTH_CODE = { "0", "M", "A", "D" };


}
