/*
 * Value object filled once through its constructor and read only through getters; it has no
 * setters, so a changed row means building a new instance.
 */
package uk.co.torderex.Model;

/**
 * Plain holder for one Audit_Open row. The constructor takes every column in table order; only
 * the fields the list screen reads are kept.
 */
public class AuditsVOpen {
    /**
     * Package-private, so other classes in the Model package can read these fields directly as
     * well as through the getters.
     */
    String id;
    String description;
    String date_created;
    String customer_name;
    String service_name;
    String instructions;

    /**
     * Six of the 24 parameters are stored. The others, such as stt, score or isSynced, are
     * accepted and dropped, so exposing one later needs a new field and an assignment here. Values
     * are kept as given, null included.
     */
    public AuditsVOpen(String id, String description, String date_created, String stt, String date_started, String date_completed, String is_template, String frequency_repeat, String frequency_interval, String formatted_date_started, String formatted_date_completed, String score, String cid, String customer_name, String sid, String service_name, String user_name, String instructions, String is_comments_only, String email_to, String parent_id, String template, String last_updated, String isSynced) {
        this.id = id;
        this.description = description;
        this.date_created = date_created;
        this.customer_name = customer_name;
        this.service_name = service_name;
        this.instructions = instructions;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getDate_created() {
        return date_created;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    public String getService_name() {
        return service_name;
    }

    public String getInstructions() {
        return instructions;
    }
}
