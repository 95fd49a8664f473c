/*
 * Setter-filled holder for one quote in a list, each of its seven fields with a matching getter
 * and setter. Values are stored as given, null included. date_in and date_reminder stay unparsed
 * strings, so any date formatting or sorting happens in the code that reads them.
 */
package uk.co.torderex.Model;

public class QuoteVList {
    String qid;
    String customer_name;
    String service_name;
    String description;
    String issued_by;
    String date_in;
    String date_reminder;

    public String getQid() { return qid; }
    public String getCustomer_name() { return customer_name; }
    public String getService_name() { return service_name; }
    public String getDescription() { return description; }
    public String getIssued_by() { return issued_by; }
    public String getDate_in() { return date_in; }
    public String getDate_reminder() { return date_reminder; }
    public void setQid(String qid) { this.qid = qid; }
    public void setCustomer_name(String customer_name) { this.customer_name = customer_name; }
    public void setService_name(String service_name) { this.service_name = service_name; }
    public void setDescription(String description) { this.description = description; }
    public void setIssued_by(String issued_by) { this.issued_by = issued_by; }
    public void setDate_in(String date_in) { this.date_in = date_in; }
    public void setDate_reminder(String date_reminder) { this.date_reminder = date_reminder; }
}
