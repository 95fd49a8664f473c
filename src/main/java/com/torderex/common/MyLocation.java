/*
 * A service that obtains one coarse location fix, copies it into MyClass.lat and MyClass.lon, and
 * then stops itself. onStart registers a listener on the best enabled coarse provider; the first
 * update stores the fix, removes the listener and clears the shared statics.
 */
package com.torderex.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class MyLocation extends Service 
{

	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}

	/**
	 * These are static so a later onStart can remove a listener left by an earlier start before
	 * registering a new one.
	 */
	static LocationListener locationListener;
	static LocationManager lm;
	Location myLocation;
	private final long MIN_TIME = 400;
	private final float MIN_DISTANCE = 1000;
	
	public MyLocation() 
	{
		
	}
	
	@Override
	public void onStart(Intent intent, int startid) 
	{	
		myLocation = null;
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if(locationListener != null)
		{
			lm.removeUpdates(locationListener);
		}
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		// Passing true limits the choice to enabled providers; null means none is available, and
		// the service stops at once.
		String best = lm.getBestProvider(criteria, true);
		if(best == null)
		{
			stopSelf();
		}
		else
		{
			locationListener = new LocationListener() 
			{
			    @Override
			    public void onLocationChanged(Location location) 
			    {
			    	// lm is set to null once a fix is handled, so any update arriving after that
			    	// is ignored.
			    	if(lm != null)
			    	{
				    	makeUseOfNewLocation(location);
			    	}
			    }

			    @Override
			    public void onStatusChanged(String provider, int status, Bundle extras) {}

			    @Override
			    public void onProviderEnabled(String provider) {}

			    @Override
			    public void onProviderDisabled(String provider) {}
			};
			
		    // 400 ms and 1000 m are the minimum time and distance between updates; the first fix
		    // ends the service anyway.
		    lm.requestLocationUpdates(best, MIN_TIME, MIN_DISTANCE, locationListener);
		}
	  }
	
	// stores the first fix and stops listening
	private void makeUseOfNewLocation(Location location) 
	{
		myLocation = location;
		MyClass.lat = myLocation.getLatitude();
	    MyClass.lon = myLocation.getLongitude();
	    Log.e("found", ">" + myLocation.getLatitude());
	    try 
	    {
			lm.removeUpdates(locationListener);
			locationListener = null;
		    lm = null;
		    stopSelf();
		}
	    catch (Exception e1) 
	    {
	    	locationListener = null;
		    lm = null;
		    stopSelf();
		}
	}
}
