/*
 * Callbacks for a question's submit, completion, removal and all-complete events, each carrying a
 * success flag.
 */
package uk.co.torderex.Dao;

public interface OnCompleteToDoQuestionListener {
    void onClickSubmit(boolean isSuccess);
    void onCompleteQuestion(boolean isSuccess, String quesId, String notes, String userAttachment);
    void onRemoveQuestion(boolean isSuccess);
    void onCompleteAllQuestion(boolean isSuccess);
}
