/*
 * Holds one audit question as strings: its text and flags, attachment references, scoring state,
 * notes and sort position, plus a list of QuestionVConfig entries. It can be built empty and
 * filled through setters, or filled at once through the 28-argument constructor. In both cases
 * values are stored as given; nothing is parsed, validated or derived. Fields that depend on each
 * other, such as the two score fields or the two date fields, stay consistent only if the caller
 * keeps them in step.
 */
package uk.co.torderex.Model;

import java.util.ArrayList;

public class AuditsLocationVQuestions {

    /**
     * Fields are package-private, so other classes in this package can change them without going
     * through the setters.
     */
    String audit_id;
    String id;
    String question;
    String is_default;
    String is_comments_only;
    String is_boolean;
    String score_config;
    String instructions;
    String assisted_comments;
    String is_assisted;
    String attachment_required;
    String user_attachment;
    String instruction_attachment;
    String aid;
    String lid;
    String score_applicable;
    /**
     * score and score_int are separate strings, and setting one does not update the other. A
     * caller that changes a score must set both to keep them consistent.
     */
    String score;
    String score_int;
    String scored_by;
    String username;
    /**
     * formatted_date_scored is never computed from date_scored here. A caller that updates
     * date_scored must also supply the matching formatted text.
     */
    String date_scored;
    String formatted_date_scored;
    String notes;
    String related_job;
    String _order;
    String IsSynced;
    /**
     * Holds a reference to the caller's list, not a copy. Later changes to that list, or to the
     * one returned by the getter, change this question's configuration.
     */
    ArrayList<QuestionVConfig> arrQuestionConfig;
    String isShaw;

    /**
     * Leaves every field null, including the config list, so code reading a question built this
     * way must handle null until the setters have run.
     */
    public AuditsLocationVQuestions() {}

    /**
     * isShaw comes after the list while isSynced comes before it. With 26 string parameters in a
     * row before the list, a misplaced argument still compiles, so check each position against
     * this parameter order when calling.
     */
    public AuditsLocationVQuestions(String audit_id, String id, String question, String is_default, String is_comments_only, String is_boolean, String score_config, String instructions, String assisted_comments, String is_assisted, String attachment_required, String user_attachment, String instruction_attachment, String aid, String lid, String score_applicable, String score, String score_int, String scored_by, String username, String date_scored, String formatted_date_scored, String notes, String related_job, String _order, String isSynced, ArrayList<QuestionVConfig> arrQuestionConfig ,String isShaw) {
        this.audit_id = audit_id;
        this.id = id;
        this.question = question;
        this.is_default = is_default;
        this.is_comments_only = is_comments_only;
        this.is_boolean = is_boolean;
        this.score_config = score_config;
        this.instructions = instructions;
        this.assisted_comments = assisted_comments;
        this.is_assisted = is_assisted;
        this.attachment_required = attachment_required;
        this.user_attachment = user_attachment;
        this.instruction_attachment = instruction_attachment;
        this.aid = aid;
        this.lid = lid;
        this.score_applicable = score_applicable;
        this.score = score;
        this.score_int = score_int;
        this.scored_by = scored_by;
        this.username = username;
        this.date_scored = date_scored;
        this.formatted_date_scored = formatted_date_scored;
        this.notes = notes;
        this.related_job = related_job;
        this._order = _order;
        // The field IsSynced differs in case from the parameter isSynced, so the assignment needs
        // no this qualifier.
        IsSynced = isSynced;
        this.arrQuestionConfig = arrQuestionConfig;
        this.isShaw = isShaw;
    }

    public String getIsShaw() {
        return isShaw;
    }

    public void setIsShaw(String isShaw) {
        this.isShaw = isShaw;
    }

    /**
     * Returns the stored list itself. It is null if the object was built with the empty
     * constructor or given null, and no list has been set since.
     */
    public ArrayList<QuestionVConfig> getArrQuestionConfig() {
        return arrQuestionConfig;
    }

    public void setArrQuestionConfig(ArrayList<QuestionVConfig> arrQuestionConfig) {
        this.arrQuestionConfig = arrQuestionConfig;
    }

    public String getAudit_id() {
        return audit_id;
    }

    public void setAudit_id(String audit_id) {
        this.audit_id = audit_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getIs_default() {
        return is_default;
    }

    public void setIs_default(String is_default) {
        this.is_default = is_default;
    }

    public String getIs_comments_only() {
        return is_comments_only;
    }

    public void setIs_comments_only(String is_comments_only) {
        this.is_comments_only = is_comments_only;
    }

    public String getIs_boolean() {
        return is_boolean;
    }

    public void setIs_boolean(String is_boolean) {
        this.is_boolean = is_boolean;
    }

    public String getScore_config() {
        return score_config;
    }

    public void setScore_config(String score_config) {
        this.score_config = score_config;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public String getAssisted_comments() {
        return assisted_comments;
    }

    public void setAssisted_comments(String assisted_comments) {
        this.assisted_comments = assisted_comments;
    }

    public String getIs_assisted() {
        return is_assisted;
    }

    public void setIs_assisted(String is_assisted) {
        this.is_assisted = is_assisted;
    }

    public String getAttachment_required() {
        return attachment_required;
    }

    public void setAttachment_required(String attachment_required) {
        this.attachment_required = attachment_required;
    }

    public String getUser_attachment() {
        return user_attachment;
    }

    public void setUser_attachment(String user_attachment) {
        this.user_attachment = user_attachment;
    }

    public String getInstruction_attachment() {
        return instruction_attachment;
    }

    public void setInstruction_attachment(String instruction_attachment) {
        this.instruction_attachment = instruction_attachment;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getLid() {
        return lid;
    }

    public void setLid(String lid) {
        this.lid = lid;
    }

    public String getScore_applicable() {
        return score_applicable;
    }

    public void setScore_applicable(String score_applicable) {
        this.score_applicable = score_applicable;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getScore_int() {
        return score_int;
    }

    public void setScore_int(String score_int) {
        this.score_int = score_int;
    }

    public String getScored_by() {
        return scored_by;
    }

    public void setScored_by(String scored_by) {
        this.scored_by = scored_by;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDate_scored() {
        return date_scored;
    }

    public void setDate_scored(String date_scored) {
        this.date_scored = date_scored;
    }

    public String getFormatted_date_scored() {
        return formatted_date_scored;
    }

    public void setFormatted_date_scored(String formatted_date_scored) {
        this.formatted_date_scored = formatted_date_scored;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getRelated_job() {
        return related_job;
    }

    public void setRelated_job(String related_job) {
        this.related_job = related_job;
    }

    /**
     * _order is text, so sorting questions by it compares characters: "10" comes before "9" unless
     * the value is parsed as a number first.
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
