/*
 * Hands out one process-wide writable SQLiteDatabase for elogbookDatabase.sqlite. getDataHelper
 * first has MyClass copy the bundled database. It then builds a SQLiteOpenHelper only when none
 * exists yet, when no handle is cached, or when the cached handle has been closed. The first
 * helper's onUpgrade logs the user out and copies the database again, while replacement helpers do
 * nothing on create or upgrade.
 */
package com.torderex.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

public class OpenHelper {
	static SQLiteDatabase db;
	public static SQLiteOpenHelper singleton=null;
	Context context;
	static MyClass myClass;
	/**
	 * Returns one shared writable handle on elogbookDatabase.sqlite at schema version 2. The asset
	 * copy runs on every call. On an IOException the partial copy is removed and the error is
	 * rethrown as an unchecked exception.
	 */
	public static SQLiteDatabase getDataHelper(final Context context) {

		// myClass is static and replaced on every call, so the first helper's onUpgrade uses the
		// most recent instance.
		myClass=new MyClass();
		try {
			myClass.copyDataBase(context);
		} catch (IOException e2) {
			context.getDatabasePath("elogbookDatabase.sqlite").delete();
			throw new RuntimeException("Could not copy elogbookDatabase.sqlite from assets", e2);
		}
		// The first call opens the file at version 2. If the stored version is lower,
		// getWritableDatabase runs onUpgrade at this point.
		if(singleton==null){
			singleton = new SQLiteOpenHelper(context, "elogbookDatabase.sqlite", null, 2) {
				@Override
				public void onCreate(SQLiteDatabase db) {	
				
				}
				
				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
					 myClass.logOut(context);
				try {
					myClass.copyDataBase(context);
				} catch (IOException e) {
					e.printStackTrace();
				}
				}
			};
			db = singleton.getWritableDatabase();
		}		
		// A handle closed elsewhere is reopened through a fresh helper. That helper's empty
		// onUpgrade skips the logout and the copy.
		if(db!=null){	
			if(!db.isOpen()){
				singleton = new SQLiteOpenHelper(context, "elogbookDatabase.sqlite",null, 2) {
					@Override
					public void onCreate(SQLiteDatabase db) {							
					
					}
					
					@Override
					public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
						
					}
				};
				db = singleton.getWritableDatabase();			
			}
		}else{		
			singleton = new SQLiteOpenHelper(context, "elogbookDatabase.sqlite",null, 2) {
				@Override
				public void onCreate(SQLiteDatabase db) {							
				
				}
				
				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
					
				}
			};
			db = singleton.getWritableDatabase();			
		}		
		return(db);
	}
	
}
