/*
 * Links the bound location service to the camera fragment. On connect it stores the service and
 * installs the fragment's location callback; on disconnect it clears the field, so fragment code
 * must check locationService for null.
 */
package com.serenegiant.activity.social;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belmeto.lookntell.location.LocationService;

class LocationServiceConnection implements ServiceConnection {

	final CameraLiveFragment fragment;

	LocationServiceConnection(CameraLiveFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		fragment.locationService = ((LocationService.LocalBinder)service).getService();
		fragment.locationService.setCallback(fragment.locationCallback);
		
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		fragment.locationService = null;
		
	}

}
