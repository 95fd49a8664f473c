/*
 * Holds one audit location's summary row as plain strings: identifiers, display text, question
 * counts, flags, weight, sort position and a sync marker. The constructor fills every field at
 * once, and the getter and setter pairs read or replace single values. Nothing is parsed,
 * validated or derived, so any numeric or flag meaning is applied by the code that reads these
 * strings.
 */
package uk.co.torderex.Model;

public class AuditsLocationVDetail {
    /**
     * Fields are package-private, so other classes in this package can read and write them
     * directly without going through the setters.
     */
    String name;
    String audit_id;
    String audit_location_id;
    String location_text;
    String type;
    /**
     * The count fields are strings, so any caller that compares or adds them, for example
     * completed against total questions, must parse them first and handle null or non-numeric
     * text.
     */
    String applicable_count;
    String question_count;
    String unmarked_questions;
    String completed_questions;
    String is_comments_only;
    String recommendation;
    String weight;
    String _order;
    String IsSynced;

    /**
     * Arguments are stored as given, with no null checks. All fourteen are Strings, so two swapped
     * arguments still compile and put values in the wrong fields.
     */
    public AuditsLocationVDetail(String name, String audit_id, String audit_location_id, String location_text, String type, String applicable_count, String question_count, String unmarked_questions, String completed_questions, String is_comments_only, String recommendation, String weight, String _order, String isSynced) {
        this.name = name;
        this.audit_id = audit_id;
        this.audit_location_id = audit_location_id;
        this.location_text = location_text;
        this.type = type;
        this.applicable_count = applicable_count;
        this.question_count = question_count;
        this.unmarked_questions = unmarked_questions;
        this.completed_questions = completed_questions;
        this.is_comments_only = is_comments_only;
        this.recommendation = recommendation;
        this.weight = weight;
        this._order = _order;
        // The field is IsSynced while the parameter is isSynced, so the names differ and no this
        // qualifier is needed here.
        IsSynced = isSynced;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAudit_id() {
        return audit_id;
    }

    public void setAudit_id(String audit_id) {
        this.audit_id = audit_id;
    }

    public String getAudit_location_id() {
        return audit_location_id;
    }

    public void setAudit_location_id(String audit_location_id) {
        this.audit_location_id = audit_location_id;
    }

    public String getLocation_text() {
        return location_text;
    }

    public void setLocation_text(String location_text) {
        this.location_text = location_text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getApplicable_count() {
        return applicable_count;
    }

    public void setApplicable_count(String applicable_count) {
        this.applicable_count = applicable_count;
    }

    public String getQuestion_count() {
        return question_count;
    }

    public void setQuestion_count(String question_count) {
        this.question_count = question_count;
    }

    public String getUnmarked_questions() {
        return unmarked_questions;
    }

    public void setUnmarked_questions(String unmarked_questions) {
        this.unmarked_questions = unmarked_questions;
    }

    public String getCompleted_questions() {
        return completed_questions;
    }

    public void setCompleted_questions(String completed_questions) {
        this.completed_questions = completed_questions;
    }

    public String getIs_comments_only() {
        return is_comments_only;
    }

    public void setIs_comments_only(String is_comments_only) {
        this.is_comments_only = is_comments_only;
    }

    public String getRecommendation() {
        return recommendation;
    }

    public void setRecommendation(String recommendation) {
        this.recommendation = recommendation;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    /**
     * _order is text, so sorting rows by it compares characters: "12" sorts before "2" unless the
     * value is parsed as a number first.
     */
    public String get_order() {
        return _order;
    }

    public void set_order(String _order) {
        this._order = _order;
    }

    public String getIsSynced() {
        return IsSynced;
    }

    public void setIsSynced(String isSynced) {
        IsSynced = isSynced;
    }
}
