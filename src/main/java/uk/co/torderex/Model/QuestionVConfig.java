package uk.co.torderex.Model;

/**
 * Plain holder for one configs row: a scoring button of a config. Only the fields the question
 * adapters read are kept.
 */
public class QuestionVConfig {
    String button_id;
    String colour;
    String score;
    String comment_required;
    String label;

    public QuestionVConfig(String config_id, String name, String title, String description, String button_id, String colour, String score, String comment_required, String label) {
        this.button_id = button_id;
        this.colour = colour;
        this.score = score;
        this.comment_required = comment_required;
        this.label = label;
    }

    public String getButton_id() {
        return button_id;
    }

    public String getColour() {
        return colour;
    }

    public String getScore() {
        return score;
    }

    public String getComment_required() {
        return comment_required;
    }

    public String getLabel() {
        return label;
    }
}
