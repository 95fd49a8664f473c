/*
 * Setter-filled holder for one call logged against a quote: its date and its details, both kept as
 * unparsed strings.
 */
package uk.co.torderex.Model;

public class QuoteCallsVList {
    String call_date;
    String details;

    public String getCall_date() { return call_date; }
    public String getDetails() { return details; }
    public void setCall_date(String call_date) { this.call_date = call_date; }
    public void setDetails(String details) { this.details = details; }
}
