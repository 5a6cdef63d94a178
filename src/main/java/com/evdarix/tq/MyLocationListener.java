package com.evdarix.tq;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;

/**
 * Singleton that merges GPS and network fixes, keeps the best one, and notifies a single listener
 * at most once per MIN_TIME.
 */
public class MyLocationListener {
	
	// callback listener
	public interface Listener {
		/**
		 * This function is called when location has changed. This function is called only once per 5 seconds.
		 * @param lat Latitude of the location.
		 * @param lon Longtitude of the location.
		 */
		void OnLocationChanged(double lat, double lon);
	}
	
	private static final String TAG = "LocationListener";
	
	// singleton
	final static private MyLocationListener m_instance = new MyLocationListener();
	
	// a class instance is initialized and the class should have access to context and to device services
	private static boolean m_init;
	
	private Context m_context;
	
	/**
	 * The minimum distance for update from locaitons API (when gps is available) is 20 meters.
	 */
	private static final float m_minDistance = 20;
	
	/**
	 * The minimum time requirred for updates from locations API. This takes care of the distance requirement as well.
	 * Notice: minTime should only be modified when app moves to background, or when user start game. This setting prevents initial fast location updates.
	 */
	private static final long MIN_TIME = 5000;
	/**
	 * Stays 0 until a first fix arrives, so providers deliver early fixes as fast as they can. It
	 * is then raised to MIN_TIME and the listeners are registered again.
	 */
	private long m_minTime = 0;
	
    private LocationManager m_locationManager;
	
    private Listener m_listener;
	
	// current location
    private Location m_currentLocation = null;
    
    private boolean m_networkEnabled;
    private boolean m_gpsEnabled;
    // single class instance for location listeners for both network and GPS providers
    private final GPSLocationListener m_gpsLocationListener = new GPSLocationListener();
    private final NetworkLocationListener m_networkLocationListener = new NetworkLocationListener();
    private boolean m_gpsProviderAvailable;
    private boolean m_networkProviderAvailable;
    private List<String> m_providersList;
	
    
	private boolean m_hasLocationToUpdate = false;
	private Handler m_handler;
	
    
	
	/**
	 * Last time location changed. This is used so we can call updateLocation() and together with m_hasLocationToUpdate and fake the delay, 
	 * to make sure we only update once every 5 seconds.
	 */
	private long m_lastLocationChangedTime;
	
	
	/**
	 * Private c'tor. This class is a singleton. Call {@link #GetInstance()}.
	 */
	private MyLocationListener() {
		super();
		// The static field is still null while the singleton itself is being built, so only a
		// second construction throws.
		if (m_instance != null) {
			throw new IllegalStateException("Already instantiated");
		}

		m_init = false;
		m_isListening = false;
	}
	
	/**
	 * Returns an instance of the manager.
	 * @return An instance of the manager.
	 */
	public static MyLocationListener GetInstance() {
		return m_instance;
	}
	
	/**
	 * Checks if the instances is already initialized this access to system services.
	 * @return True, if initialized. Otherwise, false.
	 */
	public boolean IsInit() {
		return m_init;
	}
	
	/**
	 * Sets if the game is running or not. The minimum time between location updates is set to 5 seconds either way,
	 * and while listening the provider listeners are registered again.
	 * @param running Determines if the game is running.
	 */
	public void SetGameIsRunning(boolean running) {
		// The running flag is ignored. Only the providers marked available by the last provider
		// check are registered again.
		m_minTime = MIN_TIME;
		if (m_isListening) {
			updateLocationListeners();
		}
	}
	
	/**
	 * Initialize the instance so it will be able to access system serivces.
	 * This should be called in the activity's onCreate method of in a static initializer (Game or Menu).
	 * @param context Current context.
	 */
	public void Init(Context context) {
		if (!m_init) {
			m_context = context;		// keep context
			m_locationManager = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
			
			m_init = true;
			// The Handler binds to the calling thread's Looper, so delayed notifications run on
			// the thread that called Init first. Later Init calls are ignored.
			m_handler = new Handler();
		}
	}
	
	/**
	 * Location information is always treated as usable.
	 * @return Always true.
	 */
	public boolean IsGpsOrNetworkEnabled() {
		return true;
	}
	
	
	public void StartListening(Listener listener, Location currentLocation) {
		// if got location as parameter, keep it and poll for updates all the time
		if (currentLocation != null) {
			m_currentLocation = currentLocation;
			m_minTime = MIN_TIME;
		}
		
		// keep listener
		m_listener = listener;
        
		// Passing false includes disabled providers, so registration also covers providers that
		// are switched on later.
		checkProviders(false);
		
		// check if any of the providers are available
		if (!m_gpsProviderAvailable && !m_networkProviderAvailable) return;
		
        // register for gps provider events
        if (m_gpsProviderAvailable) { 
        	m_locationManager.requestLocationUpdates(
        			LocationManager.GPS_PROVIDER, m_minTime, m_minDistance, m_gpsLocationListener);
        	// A cached fix can notify the listener right away, before any live update arrives.
        	Location location = m_locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        	if (location != null && isBetterLocation(location, m_currentLocation)) {
        		m_currentLocation = location;
        		updateLocation();
        	}
        	m_isListening = true;
        }
        
        // register for network provider events
        if (m_networkProviderAvailable) {
        	m_locationManager.requestLocationUpdates(
        			LocationManager.NETWORK_PROVIDER, m_minTime, m_minDistance, m_networkLocationListener);
        	Location location = m_locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        	if (location != null && isBetterLocation(location, m_currentLocation)) {
        		m_currentLocation = location;
        		updateLocation();
        	}
        	m_isListening = true;
        }
	}
	
	public void RemoveListener(MyLocationListener.Listener listener) {
		// The argument is not compared, so any registered listener is removed.
		m_listener = null;
	}
	 
	public void StopListening() {
		if (m_isListening) {
			if (m_gpsLocationListener != null) {
				m_locationManager.removeUpdates(m_gpsLocationListener); 
			} 
			if (m_networkLocationListener != null) {
				m_locationManager.removeUpdates(m_networkLocationListener); 
			}
			m_listener = null;
			m_isListening = false;
		}
	}
	
	private boolean m_isListening;

	/**
	 * Get the last known user location. If there is no current location (that is, no location update was retrieved),
	 * the location is taken from the enabled GPS provider, or else from the enabled network provider.
	 * @return The current location, or null if none is known.
	 */
	public Location GetLocation() {
		// Once a location exists it is returned as is and the providers are not queried again.
		if (m_currentLocation != null) {
			return m_currentLocation;
		}
		
		// there is no current location - check providers to get current one
		checkProviders(true);
		if (m_gpsEnabled) {
			m_currentLocation = m_locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (m_currentLocation == null && m_networkEnabled) {
			m_currentLocation = m_locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		
		return m_currentLocation;
	}

	
	private void updateLocationListeners() {
		// register for gps provider events
		if (m_gpsProviderAvailable) { 
			m_locationManager.removeUpdates(m_gpsLocationListener); 
	     	m_locationManager.requestLocationUpdates(
	     			LocationManager.GPS_PROVIDER, m_minTime, m_minDistance, m_gpsLocationListener);
	    }
	     
	    // register for network provider events
	   	if (m_networkProviderAvailable) {
	   		m_locationManager.removeUpdates(m_networkLocationListener); 
	       	m_locationManager.requestLocationUpdates(
	       			LocationManager.NETWORK_PROVIDER, m_minTime, m_minDistance, m_networkLocationListener);
	   	}
	}
	
	private void updateLocationToListeners() {
		if (m_currentLocation != null && m_listener != null) {
			m_listener.OnLocationChanged(m_currentLocation.getLatitude(), m_currentLocation.getLongitude());
			// The time is recorded only when a listener was actually notified.
			m_lastLocationChangedTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Update location from one of the providers GPS/network. If the listener was notified less than 5 seconds ago,
	 * this sets a timer that notifies it once those 5 seconds are up, in case the providers found better locations.
	 */
	private void updateLocation() {
		// if location was not updates this way before - find time passed and wait in case of other sources giving updates
		if (!m_hasLocationToUpdate) {
			long currentTime = System.currentTimeMillis();
			long timePassed = currentTime - m_lastLocationChangedTime;
			// Example: a notification at t=0 and a new fix at t=2000 post a run after 3000 ms.
			// That run sends whatever location is current at t=5000. The first notification is
			// immediate because the recorded time starts at 0.
			if (timePassed < MIN_TIME) {
				// post a delayed Runnable that will call listener before time is up
				m_hasLocationToUpdate = true;
				m_handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						updateLocationToListeners();
						m_hasLocationToUpdate = false;
					}
				}, MIN_TIME - timePassed);
			}
			else {
				// more than 5 seconds passed - update location immediately
				updateLocationToListeners();
			}
		}
	}

	/**
	 * Get from the location manager the current location providers and find out what of GPS and network are available (and possibly enabled).
	 * @param checkEnabled When checkEnabled is true, check also if the providers are enabled. If false - they might be available, but disabled.
	 */
    private void checkProviders(boolean checkEnabled) {
		int i;
		
		// The enabled flags stay false unless checkEnabled is true.
		m_gpsEnabled = false;
		m_networkEnabled = false;
		m_gpsProviderAvailable = false;
		m_networkProviderAvailable = false;
		m_providersList = m_locationManager.getProviders(checkEnabled);
		
    	for (i = 0; i < m_providersList.size(); i++) {  
    		if(LocationManager.GPS_PROVIDER.equals(m_providersList.get(i))){  
    			m_gpsProviderAvailable = true;		// check enabled
    			if (checkEnabled)
    				m_gpsEnabled = m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);   
    		}  
    		if(LocationManager.NETWORK_PROVIDER.equals(m_providersList.get(i))){  
    			m_networkProviderAvailable = true;	// check enabled
    			if (checkEnabled)
    				m_networkEnabled = m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);  
    		}  
    	}

    }
    
    
    
	/**
	 * Class that implements the needed functionality in order to get the location from the device GPS provider properly.
	 *
	 */
	private class GPSLocationListener implements LocationListener {  

		/**
		 * This function is called when location has changed.
		 * @param location Location that was changed.
		 */
		public void onLocationChanged(Location location) {
            if (isBetterLocation(location, m_currentLocation)) {
            	// The first fix raises the update interval from 0 to MIN_TIME and registers both
            	// providers again.
            	if (m_currentLocation == null) {
            		m_minTime = MIN_TIME;
            		updateLocationListeners();
            	}
	        	m_currentLocation = location;
				updateLocation();
            }
		}   

		public void onProviderDisabled(String provider) {
			m_gpsEnabled = false;
		}    
		public void onProviderEnabled(String provider) {
		}     
		public void onStatusChanged(String provider, int status, 
				Bundle extras) { 		
			
		}    
	} 
	
	/**
	 * Class that implements the needed functionality in order to get the location from the Network provider properly.
	 *
	 */
	private class NetworkLocationListener implements LocationListener {  
		/**
		 * This function is called when location has changed.
		 * @param location Location that was changed.
		 */
		public void onLocationChanged(Location location) {   
	        if (isBetterLocation(location, m_currentLocation)) {
	        	// Same first-fix handling as the GPS listener.
	        	if (m_currentLocation == null) {
	        		m_minTime = MIN_TIME;
	        		updateLocationListeners();
	        	}
	        	m_currentLocation = location;
				updateLocation();
	        }
		} 
		public void onProviderDisabled(String provider) {
			m_networkEnabled = false;
		}    
		public void onProviderEnabled(String provider) {
			m_networkEnabled = true;
		}     
		public void onStatusChanged(String provider, int status, 
				Bundle extras) { 
			
		}    
	}
	
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	private boolean isBetterLocation(Location location, Location currentBestLocation) {
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        return true;
	    }

	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    // Outside a two-minute window, age alone decides. Example: a fix 150 s newer always wins,
	    // whatever its accuracy.
	    boolean newer = timeDelta > TWO_MINUTES;
	    boolean older = timeDelta < -TWO_MINUTES;
	    boolean isNewer = timeDelta > 0;
	    
	    // If it's been more than two minutes since the current location, use the new location
	    // because the user has likely moved
	    if (newer) {
	        return true;
	    // If the new location is more than two minutes older, it must be worse
	    } else if (older) {
	        return false;
	    }

	    // Check whether the new location fix is more or less accurate
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean lessAccurate = accuracyDelta > 0;
	    boolean moreAccurate = accuracyDelta < 0;
	    // A newer fix from the same provider is accepted unless it is more than 200 m less
	    // accurate.
	    boolean muchLessAccurate = accuracyDelta > 200;

	    // Check if the old and new location are from the same provider
	    boolean isFromSameProvider = isSameProvider(location.getProvider(),
	            currentBestLocation.getProvider());
	    

	    // Determine location quality using a combination of timeliness and accuracy
	    if (moreAccurate) {
	        return true;
	    } else if (!lessAccurate && isNewer) { 
	        return true;
	    } else if (!muchLessAccurate && isNewer && isFromSameProvider) {
	        return true;
	    }
	    return false;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    // Null-safe comparison; two null providers count as the same.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
}
