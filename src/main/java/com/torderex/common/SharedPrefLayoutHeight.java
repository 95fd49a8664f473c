/*
 * Saves and reads integer layout heights under a caller-given key in the private "layout_height"
 * preferences. getHeight returns 0 for a key that was never saved.
 */
package com.torderex.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefLayoutHeight {
	 public  static int getHeight( String sp_name, Context context){
			SharedPreferences sharedPreferences = context.getSharedPreferences("layout_height",Context.MODE_PRIVATE);
			return sharedPreferences.getInt(sp_name, 0);
	}
	
	 public static void saveHeight(int layout_height,String sp_name, Context context){
			SharedPreferences sharedPreferences = context.getSharedPreferences("layout_height",Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor=sharedPreferences.edit();
	    	editor.putInt(sp_name, layout_height);
	    	// commit writes synchronously, so a getHeight call made right after sees the new
	    	// value.
	    	editor.commit();
	}
}
