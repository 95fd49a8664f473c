/*
 * Shows a message as a long toast, printing any exception instead of throwing it to the caller.
 */
package uk.co.torderex.AppUtil;

import android.content.Context;
import android.widget.Toast;

public class DialogueManager {

    public static void showDialogue(Context context, String strMsg) {
        try {
            Toast.makeText(context, strMsg, Toast.LENGTH_LONG).show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
