/*
 * Builds a one-button alert from public fields, which must be set before onCreateDialog is called;
 * the id passed in decides what the OK button does besides closing the dialog.
 */
package com.torderex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import uk.co.torderex.Home;
import uk.co.torderex.ReportLateOpenEarlyClosePhoto;
import uk.co.torderex.SpillagePhoto;

public class MyDialog
{
	public String title;
	public String msg;
	public Context context;
	/**
	 * Needed only for ids 9 to 13, which start or finish activities through it.
	 */
	public Activity activity;

	public Dialog onCreateDialog(final int id) 
	{
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() 
                {
					public void onClick(DialogInterface dialog, int which)
					{
						
						// Ids outside 9 to 13, such as the 0 used for plain messages, only dismiss
						// the dialog.
						if(id == 9)
						{
							activity.startActivity(new Intent(context, Home.class));
							activity.finish();
						}
						else if(id == 10)
						{
							activity.finish();
						}
						else if(id == 11)
						{
							Integer BEFORE_PHOTO = 123;
							Intent intent = new Intent(context, SpillagePhoto.class);
							intent.putExtra("come_for", "before_photo");
					        // The result arrives in the activity's onActivityResult with request
					        // code 123 for before or 234 for after; id 13 below also uses 123.
					        activity.startActivityForResult(intent,BEFORE_PHOTO);
						}
						else if(id == 12)
						{
							Integer AFTER_PHOTO = 234;
							Intent intent = new Intent(context, SpillagePhoto.class);
							intent.putExtra("come_for", "after_photo");
					        activity.startActivityForResult(intent,AFTER_PHOTO);
						}
						else if(id == 13)
						{
							Integer BEFORE_PHOTO = 123;
							Intent intent = new Intent(context, ReportLateOpenEarlyClosePhoto.class);
					        activity.startActivityForResult(intent,BEFORE_PHOTO);
						}
					}
                })
                .create();
    }
}
