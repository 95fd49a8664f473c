/*
 * Central store of string constants, grouped by its section comments into local table and column
 * names, stored-setting keys and request parameter names, plus four mutable static int counters.
 * Callers read the constants by name, so each literal is spelled in one place. Several distinct
 * constants share one value, such as "cid", "uid", "tstamp" and "user_name", so two constants give
 * the same string only where their values match. GlobalDownloader reads DIR_NAME_FOR_SAVE_DATA as
 * the cache subfolder for downloaded attachments and URL_DATA_DOWNLOAD as the path prefix of the
 * download request.
 */
package uk.co.torderex.GlobalData;

/**
 * Has no instance members; every field is static. Each static final String here is set from a
 * literal, so Java treats it as a compile-time constant and copies its value into the classes that
 * use it; a changed value only takes effect in classes compiled again against it.
 */
public class GlobalData {

    /**
     * The four oldCount fields are not final: they are plain static ints that start at 0 in each
     * new process and are shared by any code that reads or writes them, so a value set by one
     * caller is what the next caller sees until something overwrites it.
     */
    public static int oldCountY = 0;
    public static int oldCountYPlanned = 0;
    public static int oldCountYPatrol = 0;
    public static int oldCountYReactive = 0;
    /**
     * A literal title value, unlike the table, column, key and parameter names that make up the
     * rest of the constants.
     */
    public static final String APP_TITLE = "Torderex";

    //BEGIN CONSTANTS FOR SQLDATA
    public static final String DIR_NAME_FOR_SAVE_DATA = "Torderex Attachments";
    /**
     * GlobalDownloader appends this to the base URL and then the file id, so the id must stay last
     * to fill the trailing "id=" parameter; for example, id "42" ends the request with "&id=42".
     */
    public static final String URL_DATA_DOWNLOAD = "/api/data.php?s=api&t=uploaded_file&q=get_file_content&1t=true&id=";

    //Shared Prefrences
    public static final String TOKEN = "token";
    /**
     * A stored value is found only by the exact key it was written with, so editing any string in
     * this block strands whatever was saved under the old one. SP_QUOTES_LAYOUT_HEIGHT has the
     * value "quotes", the same string as TABLE_QUOTES, although the two belong to different
     * groups.
     */
    public static final String ERROR = "error";
    public static final String ERROR_ID = "error_id";
    public static final String LAST_UPDATE = "last_updated";
    public static final String SP_LAYOUT_HEIGHT = "layout_height";
    public static final String SP_AUDIT_LAYOUT_HEIGHT = "audit_layout_height";
    public static final String SP_QUOTES_LAYOUT_HEIGHT = "quotes";
    /**
     * SP_NOTIFICATIONS and SP_TOUCH_TRACKING each sit beside separate ON_OFF keys, so each feature
     * uses two distinct key strings.
     */
    public static final String SP_NOTIFICATIONS = "spNotifications";
    public static final String SP_NOTI_REACTIVE_ON_OFF = "spNotiReactiveOnOff";
    public static final String SP_NOTI_PATROLS_ON_OFF = "spNotiPatrolsOnOff";
    public static final String SP_NOTI_PLANNED_ON_OFF = "spNotiPlannedOnOff";
    public static final String SP_TOUCH_TRACKING = "spTouchTracking";
    public static final String SP_TOUCH_TRACKING_ON_OFF = "spTouchTrackingOnOff";

    /*
    BEGIN CONSTANTS FOR DATABASE IN LOCAL DATA BASE
     */

    /*
    BEGIN MODULES
     */
    public static final String TABLE_MODULES = "modules";
    /**
     * The strings, not the constant names, are the column names: DB_MOD_KEY is "ky" and DB_MOD_ID
     * is "mID", and renaming the values would point at different columns. DB_MOD_UpdateType has
     * the same value as PARAM_UPDATE_TYPE.
     */
    public static final String DB_MOD_ID = "mID";
    public static final String DB_MOD_Type = "type";
    public static final String DB_MOD_CID = "cid";
    public static final String DB_MOD_KEY = "ky";
    public static final String DB_MOD_VAL = "val";
    public static final String DB_MOD_Tstamp = "tstamp";
    public static final String DB_MOD_TenantId = "tenantid";
    public static final String DB_MOD_ImageString = "ImageString";
    public static final String DB_MOD_UpdateType = "UpdateType";
    /*
    BEGIN CUSTOMER BUILDINGS
     */
    public static final String TABLE_CUST_BUILDINGS = "Cust_buildings";
    /**
     * CUST_BUILDINGS_CID repeats the "cid" value also held by DB_MOD_CID, PARAM_CID, DB_CUST_ID
     * and DB_AUDIT_OPEN_CID; each is a separate constant, so editing one leaves the others at
     * "cid".
     */
    public static final String CUST_BUILDINGS_NAME = "name";
    public static final String CUST_BUILDINGS_CID = "cid";
    public static final String CUST_BUILDINGS_CBID = "cbid";

    /*
    BEGIN ASSET UPDATES
     */
    public static final String TABLE_ASSETS_UPDATE = "Assets_Update";
    /**
     * ASSETS_UPDATE_RISK and ASSETS_UPDATE_CONDITION have the same values as PARAM_RISK and
     * PARAM_CONDITION.
     */
    public static final String ASSETS_UPDATE_JID = "jid";
    public static final String ASSETS_UPDATE_UID = "uid";
    public static final String ASSETS_UPDATE_TS = "tstamp";
    public static final String ASSETS_UPDATE_RISK = "risk";
    public static final String ASSETS_UPDATE_CONDITION = "condition";
    /*
    DIALOG
     */
    public static final String TABLE_DIALOG = "Dialog";
    /**
     * "id" is also the value of DB_AUDIT_OPEN_ID, DB_AU_LOC_QUE_ID and DB_QUO_LIN_ID, so the same
     * column name appears in several tables.
     */
    public static final String DIALOG_ID = "id";
    public static final String DIALOG_NAME = "name";
    public static final String DIALOG_DESCRIPTION = "description";
    public static final String DIALOG_ADDITIONAL = "additional";
    public static final String DIALOG_NA = "na";
    /*
    BEGIN DIALOG UPDATE
     */
    public static final String TABLE_DIALOG_UPDATE = "Dialog_Update";

    /**
     * DIALOG_UPDATE_UID, DIALOG_UPDATE_TS and DIALOG_UPDATE_JID carry the same "uid", "tstamp" and
     * "jid" values as the asset update columns above.
     */
    public static final String DIALOG_UPDATE_UID = "uid";
    public static final String DIALOG_UPDATE_TS = "tstamp";
    public static final String DIALOG_UPDATE_DIALOG_ID = "dialog_id";
    public static final String DIALOG_UPDATE_ANSWER = "answer";
    public static final String DIALOG_UPDATE_EXPLANATION = "explanation";
    public static final String DIALOG_UPDATE_JID = "jid";

    /**
     * These table names are used exactly as spelled, including "ReportSpillageUploade"; the string
     * is what identifies the table.
     */
    public static final String TABLE_REPORT_SPILLAGE_UPLOAD = "ReportSpillageUploade";
    public static final String TABLE_REPORT_MODULE = "Report_Module";
    public static final String TABLE_ERROR_LOG = "ErrorLog";
    /*
       BEGIN TORDEREX SILABI
     */
    public static final String PARAM_COND = "cond";
    public static final String PARAM_QD = "qd";
    public static final String PARAM_UNABLE = "unable";
    /*
    BEGIN PARAMS TO SEND TO THE SERVER
     */
    public static final String PARAM_CID = "cid";
    public static final String PARAM_POINT_ID = "point_id";
    public static final String PARAM_IMEI = "imei";
    public static final String PARAM_APP_VERSION = "app_version";
    public static final String PARAM_APP_DEVICE = "app_device";
    public static final String PARAM_QUOTED = "quoted";


    //BEGIN PARAMS FOR MODUlES
    public static final String PARAM_TIME_STATMP = "tstamp";
    /**
     * PARAM_CURRENT_TIME_STATMP ("currentTstamp") and PARAM_TIME_STATMP ("tstamp") are different
     * names. Java string comparison is case-sensitive, so "Title" in PARAM_TITLE does not equal
     * "title" in DB_QUO_FILE_TITLE or DB_QUE_CONF_TITLE.
     */
    public static final String PARAM_CURRENT_TIME_STATMP = "currentTstamp";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_UPDATE_TYPE = "UpdateType";
    public static final String PARAM_UID = "uid";
    public static final String PARAM_SID = "sid";
    public static final String PARAM_AID = "aid";
    public static final String PARAM_MID = "mid";
    public static final String PARAM_JID = "jid";
    public static final String PARAM_JGID = "jgid";
    public static final String PARAM_PRIORITY = "priority";
    public static final String PARAM_DESCRIPTION = "description";
    public static final String PARAM_TITLE = "Title";
    public static final String PARAM_BARCODE = "barcode";
    public static final String PARAM_LAT = "lat";
    public static final String PARAM_LON = "lon";
    public static final String PARAM_LOCATION = "location";
    public static final String PARAM_BUILDING = "building";
    public static final String PARAM_CONDITION = "condition";
    public static final String PARAM_RISK = "risk";
    public static final String PARAM_SCHEDULE_ID = "schedule_id";
    /**
     * PARAM_ORDER is "order_" with the underscore after the word, while DB_AUDIT_LOC_ORDER and
     * DB_AU_LOC_QUE_ORDER are "_order"; neither is the bare SQL keyword ORDER, but they are
     * different strings and cannot stand in for each other.
     */
    public static final String PARAM_ORDER = "order_";




    //EMD PARAMS FOR MODUlES

    /*
    BEGIN OFFLINE SPILLAGE PARAMS
     */
    public static final String PARAM_MRID = "mrid";
    /*
    END OFFLINE SPILLAGE PARAMS
     */
    public static final String PARAM_NAME = "name";
    public static final String PARAM_SUPPLIER = "supplier";
    public static final String PARAM_QUANTITY = "quantity";
    /**
     * Declared final static instead of static final; modifier order makes no difference, so this
     * is a compile-time constant like the rest.
     */
    public final static String IS_SYNCED = "IsSynced";
    /*
    BEGIN MISC SCANS
     */
    public static final String TABLE_MISC_SCAN = "misc_scan";
    /**
     * TABLE_FILES and DB_QUO_FILES both hold "files"; the same string serves as a table name in
     * one group and a column name in another.
     */
    public static final String TABLE_FILES = "files";
    public static final String TABLE_QUOTES = "quotes";
    /**
     * Four constants share the value "user_name": DB_QUO_CALL_USER_NAME, DB_QUO_MAT_USER_NAME,
     * DB_QUO_LIN_USER_NAME and DB_QUO_FILE_USER_NAME. DB_AU_LOC_QUE_USER_NAME further down is
     * "username", a different string.
     */
    public static final String DB_QUO_ID = "qid";
    public static final String DB_QUO_DATE_IN = "date_in";
    public static final String DB_QUO_CUSTOMER = "customer_name";
    public static final String DB_QUO_PO_NUMBER = "po_number";
    public static final String DB_QUO_SERVICE = "service_name";
    public static final String DB_QUO_DATE_REMINDER = "date_reminder";
    public static final String DB_QUO_NOTES = "notes";
    public static final String DB_QUO_VALUE = "value";
    public static final String DB_QUO_FILES = "files";
    public static final String DB_QUO_CALL_DATE = "call_date";
    public static final String DB_QUO_CALL_TYPE = "call_type";
    public static final String DB_QUO_CALL_DESCR = "details";
    public static final String DB_QUO_CALL_DIRECTION = "direction";
    public static final String DB_QUO_CALL_UID = "uid";
    public static final String DB_QUO_CALL_USER_NAME = "user_name";
    public static final String DB_QUO_MAT_USER_NAME = "user_name";
    public static final String DB_QUO_MAT_SUPPLIER = "supplier";
    public static final String DB_QUO_MAT_SUPPLIER_TEXT = "supplier_text";
    public static final String DB_QUO_MAT_DESCR = "description";
    public static final String DB_QUO_MAT_QUOTED = "quoted";
    public static final String DB_QUO_MAT_UID = "uid";
    public static final String DB_QUO_MAT_IID = "iid";
    public static final String DB_QUO_MAT_SID = "sid";
    public static final String DB_QUO_MAT_CHARGE = "charge";
    public static final String DB_QUO_MAT_REFID = "ref_id";
    public static final String DB_QUO_MAT_RATE = "rate";
    public static final String DB_QUO_MAT_CR_DATE = "cr_date";
    public static final String DB_QUO_MAT_REF_DATE = "ref_date";
    public static final String DB_QUO_MAT_SUPPLIER_FINAL = "supplier_final";
    public static final String DB_QUO_MAT_CHARGE_TYPE = "charge_type";
    public static final String DB_QUO_MAT_VAT = "vat";
    public static final String DB_QUO_LIN_VALUE = "line_value";
    public static final String DB_QUO_LIN_HOUR_IN = "hour_in";
    public static final String DB_QUO_LIN_HOUR_OUT = "hour_out";
    /**
     * DB_QUO_MAT_DESCR, DB_QUO_LIN_DESCR and DB_QUO_DESCR all read "description", and
     * DB_QUO_MAT_CR_DATE and DB_QUO_LIN_CR_DATE both read "cr_date".
     */
    public static final String DB_QUO_LIN_DESCR = "description";
    public static final String DB_QUO_LIN_USER_NAME = "user_name";
    public static final String DB_QUO_LIN_CR_DATE = "cr_date";
    public static final String DB_QUO_LIN_ROWID = "rowid";
    public static final String DB_QUO_LIN_ID = "id";
    public static final String DB_QUO_FILE_AS_ID = "as_id";
    public static final String DB_QUO_FILE_USER_NAME = "user_name";
    public static final String DB_QUO_FILE_TITLE = "title";
    public static final String DB_QUO_FILE_ORIG_NAME = "orig_name";
    public static final String DB_QUO_FILE_DIR = "dir";
    public static final String DB_QUO_FILE_ID = "fid";
    public static final String DB_QUO_COMPLETE_DATE = "complete_date";
    public static final String DB_QUO_ISSUE_BY = "issued_by";
    public static final String DB_QUO_IS_COMPLETE = "is_complete";
    public static final String DB_QUO_DESCR = "description";
    /*
    BEGIN AUDIT
    */
    public static final String TABLE_AUDIT_OPEN = "Audit_Open";
    public static final String DB_AUDIT_OPEN_ID = "id";
    public static final String DB_AUDIT_OPEN_STT = "stt";
    public static final String DB_AUDIT_OPEN_DATE_CREATED = "date_created";
    public static final String DB_AUDIT_OPEN_DATE_STARTED = "date_started";
    public static final String DB_AUDIT_OPEN_DATE_COMPLETE = "date_completed";
    public static final String DB_AUDIT_OPEN_SCORE = "score";
    public static final String DB_AUDIT_OPEN_PARENT_ID = "parent_id";
    public static final String DB_AUDIT_OPEN_IS_COMMENT_ONLY = "is_comments_only";
    public static final String DB_AUDIT_OPEN_FRQ_REPEAT = "frequency_repeat";
    public static final String DB_AUDIT_OPEN_FRQ_INTERVAL = "frequency_interval";
    public static final String DB_AUDIT_OPEN_FORM_DATE_STARTED = "formatted_date_started";
    public static final String DB_AUDIT_OPEN_FORM_DATE_COMPLETED = "formatted_date_completed";
    public static final String DB_AUDIT_OPEN_EMAIL_TO = "email_to";
    public static final String DB_AUDIT_OPEN_CUSTOMER_NAME = "customer_name";
    public static final String DB_AUDIT_OPEN_CID = "cid";
    public static final String DB_AUDIT_OPEN_SID = "sid";
    public static final String DB_AUDIT_OPEN_SERVICE_NAME = "service_name";
    public static final String DB_AUDIT_OPEN_DESCR = "description";
    public static final String DB_AUDIT_OPEN_TEMPLATE = "template";
    public static final String DB_AUDIT_OPEN_IS_TEMPLATE = "is_template";
    public static final String DB_AUDIT_OPEN_INSTRUCTION = "instructions";
    public static final String DB_AUDIT_OPEN_USER_NAME = "user_name";
    /*
    AUDIT LOCATION
     */
    public static final String TABLE_AUDIT_LOCATION = "Audit_Location";
    /**
     * DB_AUDIT_LOC_AUDIT_ID and DB_AU_LOC_QUE_AUDIT_ID share "audit_id".
     * DB_AUDIT_LOC_IS_COMMENTS_ONLY, DB_AU_LOC_QUE_IS_COMMENTS_ONLY and
     * DB_AUDIT_OPEN_IS_COMMENT_ONLY all hold "is_comments_only", even though one constant name
     * drops the s.
     */
    public static final String DB_AUDIT_LOC_AUDIT_ID = "audit_id";
    public static final String DB_AUDIT_LOC_A_LOC_ID = "audit_location_id";
    public static final String DB_AUDIT_LOC_COMPLETED_QUESTION = "completed_questions";
    public static final String DB_AUDIT_LOC_UNMARKED_QUESTION = "unmarked_questions";
    public static final String DB_AUDIT_LOC_WEIGHT = "weight";
    public static final String DB_AUDIT_LOC_APPLICABLE_COUNT = "applicable_count";
    public static final String DB_AUDIT_LOC_QUESTION_COUNT = "question_count";
    public static final String DB_AUDIT_LOC_NAME = "name";
    public static final String DB_AUDIT_LOC_TEXT = "location_text";
    public static final String DB_AUDIT_LOC_IS_COMMENTS_ONLY = "is_comments_only";
    public static final String DB_AUDIT_LOC_TYPE = "type";
    public static final String DB_AUDIT_LOC_ORDER = "_order";
    public static final String DB_AUDIT_LOC_RECOMMENDATION = "recommendation";
    /*
    AUDIT LOCATION QUESTIONS
     */
    public static final String TABLE_AUDIT_LOCATION_QUESTON = "Audit_Location_Question";
    /**
     * DB_AU_LOC_QUE_SCORE ("score") and DB_AU_LOC_QUE_SCORE_INT ("score_int") are two distinct
     * columns; "score" is also the value of DB_AUDIT_OPEN_SCORE and DB_QUE_CONF_SCORE.
     */
    public static final String DB_AU_LOC_QUE_ID = "id";
    public static final String DB_AU_LOC_QUE_AUDIT_ID = "audit_id";
    public static final String DB_AU_LOC_QUE_AID = "aid";
    public static final String DB_AU_LOC_QUE_LID = "lid";
    public static final String DB_AU_LOC_QUE_QUESTION = "question";
    public static final String DB_AU_LOC_QUE_SCORED_BY = "scored_by";
    public static final String DB_AU_LOC_QUE_DATE_SCORED = "date_scored";
    public static final String DB_AU_LOC_QUE_IS_BOOLEAN = "is_boolean";
    public static final String DB_AU_LOC_QUE_INSTRUCTION = "instructions";
    public static final String DB_AU_LOC_QUE_SCORE_CONFIG = "score_config";
    public static final String DB_AU_LOC_QUE_NOTES = "notes";
    public static final String DB_AU_LOC_QUE_USER_ATTACHMENT = "user_attachment";
    public static final String DB_AU_LOC_QUE_INSTRUCTION_ATTACHMENT = "instruction_attachment";
    public static final String DB_AU_LOC_QUE_SCORE_APPLICABLE = "score_applicable";
    public static final String DB_AU_LOC_QUE_ASSISTED_COMMENTS = "assisted_comments";
    public static final String DB_AU_LOC_QUE_RELATED_JOB = "related_job";
    public static final String DB_AU_LOC_QUE_IS_ASSISTED = "is_assisted";
    public static final String DB_AU_LOC_QUE_SCORE = "score";
    public static final String DB_AU_LOC_QUE_SCORE_INT = "score_int";
    public static final String DB_AU_LOC_QUE_ORDER = "_order";
    public static final String DB_AU_LOC_QUE_IS_COMMENTS_ONLY = "is_comments_only";
    public static final String DB_AU_LOC_QUE_FORMATTED_DATE_SCORED = "formatted_date_scored";
    public static final String DB_AU_LOC_QUE_IS_DEFAULT = "is_default";
    public static final String DB_AU_LOC_QUE_ATTACHMENT_REQUIRED = "attachment_required";
    public static final String DB_AU_LOC_QUE_USER_NAME = "username";
    /*
    CONSTANT FOR QUESTION CONFIGS
     */
    public static final String TABLE_QUE_CONFIGS = "configs";
    /**
     * Only DB_QUE_CONF_ID carries a prefix in its value, "config_id"; the other columns are plain
     * words such as "name" and "label".
     */
    public static final String DB_QUE_CONF_ID = "config_id";
    public static final String DB_QUE_CONF_NAME = "name";
    public static final String DB_QUE_CONF_TITLE = "title";
    public static final String DB_QUE_CONF_DESCR = "description";
    public static final String DB_QUE_CONF_LABEL = "label";
    public static final String DB_QUE_CONF_SCORE = "score";
    public static final String DB_QUE_CONF_BUTTON_ID = "button_id";
    public static final String DB_QUE_CONF_COLOUR = "colour";
    public static final String DB_QUE_CONF_COMMENT_REQUIRE = "comment_required";
    /*
    CONSTANT FOR QUOTES TABLES
     */
    public static final String TABLE_QUOTES_FILES = "quote_files";
    /**
     * TABLE_QUOTES_CALLS_HISTORY is "call_history", without the "quote_" prefix used by the files,
     * lines, materials and calls tables.
     */
    public static final String TABLE_QUOTES_LINES = "quote_lines";
    public static final String TABLE_QUOTES_MATERIALS = "quote_materials";
    public static final String TABLE_QUOTES_CALLS = "quote_calls";
    public static final String TABLE_QUOTES_CALLS_HISTORY = "call_history";
    public static final String TABLE_QUOTES_COMPLETED = "quotes_completed";
    public static final String TABLE_QUOTE_RAISE = "QuoteRaise";
    public static final String TABLE_QUOTE_PRIORITIES = "QuotePriorities";
    public static final String TABLE_SUPPLIERS = "suppliers";
    public static final String TABLE_CHARGE_TYPES = "charge_types";
    public static final String TABLE_CUST_TENANTS = "cust_tenants";
    /*
    BEGIN CONSTANTS FOR CUSTOMERS AND TENANTS
     */
    public static final String DB_CUST_NAME = "name";
    /**
     * DB_CUST_ID ("cid") and DB_CUST_TENANT_ID ("tenantid") have the same values as DB_MOD_CID and
     * DB_MOD_TenantId.
     */
    public static final String DB_CUST_TENANT_ID = "tenantid";
    public static final String DB_CUST_ID = "cid";
    /*
    BEGIN CONSTANTS FOR QUOTE RAISE
     */
    public static final String QUOTE_RAISE_UID = "uid";
    /**
     * This heading mixes the QUOTE_RAISE_ and PARAM_ prefixes. PARAM_CHARGE_TYPE equals
     * DB_QUO_MAT_CHARGE_TYPE, and QUOTE_RAISE_PRIORITY equals PARAM_PRIORITY.
     */
    public static final String QUOTE_RAISE_TS = "tstamp";
    public static final String QUOTE_RAISE_SID = "sid";
    public static final String QUOTE_RAISE_JIDF = "jidf";
    public static final String QUOTE_RAISE_DESCRIPTION = "description";
    public static final String QUOTE_RAISE_DATE_DUE = "date_due";
    public static final String PARAM_HOURS = "hours";
    public static final String PARAM_MILES = "miles";
    public static final String PARAM_CHARGE_TYPE = "charge_type";
    public static final String PARAM_NOTES = "notes";
    public static final String PARAM_READING = "reading";
    public static final String PARAM_TRAVEL = "travel";
    public static final String PARAM_ENG_COMPLETE = "eng_complete";
    public static final String PARAM_ENG_ON_SITE = "eng_on_site";
    public static final String PARAM_ESCALATION = "escalation";
    public static final String PARAM_INCLUDE = "include";
    public static final String QUOTE_RAISE_PRIORITY = "priority";
    /*
    BEGIN CONSTANTS FOR QUOTES PRIORITIES
     */
    public static final String DB_QUO_PRIO_KEY = "key";
    /**
     * DB_QUO_PRIO_KEY is "key" and DB_QUO_PRIO_VALUE is "value", the latter equal to DB_QUO_VALUE.
     */
    public static final String DB_QUO_PRIO_VALUE = "value";
    public static final String ANDROID = "Android";
}
