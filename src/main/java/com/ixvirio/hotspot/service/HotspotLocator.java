package com.ixvirio.hotspot.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotConnectionHistory.HotspotLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A class used to track locations where the user has connected to hotspots.
 * This is done by subscribing for updates from the platform location service and
 * constructing a bounding box around the current location in comparison to a pre-determined list of hotspot
 * connection locations.  Registered update receivers are informed of the hotspot locations inside the box.
 */
public class HotspotLocator implements LocationListener {

  /** Tag for logging. **/
  private static final String TAG = "HotspotLocator";

  /** Time delta = two minutes. **/
  private static long TWO_MINUTES = 1000 * 60 * 2;

  /** Object to synchronize on. **/
  private Object mLock;

  /** Flag used to indicate if successful notification of a location update results in a cancel of all subscriptions. **/
  private boolean mCancelUpdatesAfterSuccess;

  /** The last location reported by the GPS location provider. **/
  private Location mLastGpsLocation;

  /** The last location reported by the network location provider. **/
  private Location mLastNetworkLocation;

  /** Associated application context to be used in any context specific calls. **/
  private Context mAppCtx;

  /** Location manager for the platform. **/
  private LocationManager mLocMgr;

  /** Provider string used to request location updates from both GPS and network providers. **/
  private static final String ANY_LOCATION_PROVIDER = "ANY_LOCATION_PROVIDER";

  /** Last location provider with a update received. **/
  private String mLastProvider;

  /** Timestamp of last update. **/
  private long mLastTimestamp;

  /** The maximum amount of time before a location expires and the hotspot locator stops tracking it. **/
  private long mMaxLocationLifetime;

  /** The maximum acceptable accuracy to allow a platform location to be acceptable. **/
  private double mMaxAcceptableLocationAccuracy;

  /** The bounding box radius to be used in meters. **/
  private double mBoundingBoxRadius;

  /** The minimum distance in meters a device needs to move before it sends a location update. **/
  private float mMinDistanceForUpdates;

  /** The minimum time in between location updates. **/
  private long mMinTimeBtwUpdates;

  /** A list of hotspot locations this devices has connected from. **/
  private List<HotspotConnectionHistory.HotspotLocation> mHotspotLocations;

  /** An array representing clients requesting location updates. **/
  private ArrayList<HotspotLocationUpdateReceiver> mLocationUpdateReceiver;

  /**
   * Default constructor.
   *
   * @param context The application context.
   */
  public HotspotLocator(Context context) {
    // mLock guards the setters, the subscription requests and the receiver list. The getters and
    // the expiry and accuracy checks read fields without it.
    mLock = new Object();

    /** Default 5 minutes before a location expires. **/
    mMaxLocationLifetime = 1000 * 60 * 5;

    /** Default about 1 mile. **/
    mMaxAcceptableLocationAccuracy = 1608.0;

    /** Default bounding box radius = 1/4 mile. **/
    mBoundingBoxRadius = feetToMeters(5280.0 / 4.00);

    /** Default minimum distance is 0 meters. **/
    mMinDistanceForUpdates = 0;

    /** Default minimum time between updates is 10 seconds. **/
    mMinTimeBtwUpdates = 10000;

    mAppCtx = context;

    // A null context leaves mLocMgr null. Requests then return false and cancelUpdates does
    // nothing.
    if (mAppCtx != null) {
      mLocMgr = (LocationManager) mAppCtx.getSystemService(Context.LOCATION_SERVICE);
    }

    mHotspotLocations = new ArrayList<HotspotLocation>();
    mLocationUpdateReceiver = new ArrayList<HotspotLocationUpdateReceiver>();
  }

  /**
   * Override of finalize will be used to remove us from any location service subscriptions if we not already destroyed.
   */
  protected void finalize() {
    cancelUpdates();
  }

  /**
   * Cancel any location updates.
   */
  public void cancelUpdates() {
    // Only subscriptions that use this locator as the listener are removed; listeners passed to
    // the request methods stay subscribed.
    if (mLocMgr != null) {
      mLocMgr.removeUpdates(this);
    }
  }

  /**
   * Set minimum time between location updates.
   *
   * @param time Time in milliseconds.
   */
  public void setMinTimeBtwLocationUpdates(long time) {
    synchronized (mLock) {
      mMinTimeBtwUpdates = time;
    }
  }

  /**
   * Set the minimum distance between location updates.
   *
   * @param distance Distance in meters.
   */
  public void setMinDistanceBtwLocationUpdates(float distance) {
    synchronized (mLock) {
      mMinDistanceForUpdates = distance;
    }
  }

  /**
   * Set the maximum lifetime of a location.
   *
   * @param lifetime the lifetime in milliseconds.
   */
  public void setMaxLocationLifetime(long lifetime) {
    synchronized (mLock) {
      mMaxLocationLifetime = lifetime;
    }
  }

  /**
   * Set the radius of the bounding box used to compare locations from.
   *
   * @param radius the radius for the bounding box in meters.
   */
  public void setBoundingBoxRadius(double radius) {
    synchronized (mLock) {
      mBoundingBoxRadius = radius;
    }
  }

  /**
   * Set the maximum accuracy to accept a location.
   *
   * @param accuracy in meters.
   */
  public void setMaxAcceptableLocationAccuracy(double accuracy) {
    synchronized (mLock) {
      mMaxAcceptableLocationAccuracy = accuracy;
    }
  }

  /**
   * Sets the list of hotspot locations this locator will compare bounding boxes with to determine if a hotspot location
   * has been reached.
   *
   * @param locations the list of hotspot locations.
   */
  public void setHotspotLocations(List<HotspotLocation> locations) {
    synchronized (mLock) {
      // A null list is replaced by an empty one, so the loops over mHotspotLocations need no null
      // check. A non-null list is stored as given, without copying.
      if (locations == null) {
        locations = new ArrayList<HotspotConnectionHistory.HotspotLocation>();
      }
      mHotspotLocations = locations;
    }
  }

  /**
   * Adds a location update receiver to be used along with our resultant bounding box location updates.
   *
   * @param receiver The receiver.
   */
  public void addUpdateReceiver(HotspotLocationUpdateReceiver receiver) {
    synchronized (mLock) {
      // Null and duplicate receivers are ignored, so each receiver is notified once per update.
      if (receiver != null && !mLocationUpdateReceiver.contains(receiver)) {
        mLocationUpdateReceiver.add(receiver);
      }
    }
  }

  /**
   * Removes an existing location update receiver, if it exists.
   *
   * @param receiver The reciever.
   */
  public void removeUpdateReceiver(HotspotLocationUpdateReceiver receiver) {
    synchronized (mLock) {
      if (receiver != null && mLocationUpdateReceiver.contains(receiver)) {
        mLocationUpdateReceiver.remove(receiver);
      }
    }
  }

  /**
   * Removes all update receivers.
   */
  public void removeAllUpdateReceiver() {
    synchronized (mLock) {
      mLocationUpdateReceiver.clear();
    }
  }

  /**
   * Calculates a bounding box for a location at the latitude/longitude pair using a 'radius' measured in meters.
   * Additionally, add the accuracy to the radius to potentially make the bounding box bigger.
   *
   * @param loc    The location.
   * @param radius The radius in meters.
   * @return The bounding box.
   */
  public static BoundingBox calculateBoundingBox(Location loc, double radius) {
    return calculateBoundingBox(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), radius);
  }

  /**
   * Calculates a bounding box for a hotspot location and radius (measured in meters), enlarged by the location's
   * accuracy.
   *
   * @param loc    The hotspot location.
   * @param radius The radius in meters.
   * @return The bounding box.
   */
  public static BoundingBox calculateBoundingBox(HotspotLocation loc, double radius) {
    return calculateBoundingBox(loc.mLatitude, loc.mLongitude, loc.mAccuracy, radius);
  }

  /**
   * Calculate an axis aligned bounding box around a latitude and longitude pair.  The code is written in such a way as to
   * center the center of the bounding box over the latitude and longitude.
   *
   * @param lat      The location latitude.
   * @param lon      The location longitude.
   * @param radius   The distance from the location to create the bounding box.
   * @param accuracy The location accuracy.
   * @return The bounding box.
   */
  public static BoundingBox calculateBoundingBox(double lat, double lon, double radius, double accuracy) {
    BoundingBox box = new BoundingBox();

    double r_earth = 6371.0;
    // The radius and accuracy are simply added and converted to kilometres to match r_earth, so
    // the order of the two arguments does not change the box. Example: the default radius of 1320
    // ft is 402.34 m; with accuracy 0, r = 0.40234 km and the latitude half-span is 0.40234 / 6371
    // rad, about 0.00362 degrees.
    double r = (radius + accuracy) / 1000.0;

    // Longitude degrees shrink with cos(lat), so the east-west half-span is divided by it. At 60
    // degrees latitude cos is 0.5 and the 0.00362 degree half-span doubles to about 0.00724. Near
    // the poles the divisor approaches 0 and the span becomes very large. Results are not wrapped,
    // so near 180 degrees longitude an edge can fall outside -180..180.
    box.mWest = lon - Math.toDegrees(r / r_earth / Math.cos(Math.toRadians(lat)));
    box.mSouth = lat - Math.toDegrees(r / r_earth);
    box.mNorth = lat + Math.toDegrees(r / r_earth);
    box.mEast = lon + Math.toDegrees(r / r_earth / Math.cos(Math.toRadians(lat)));

    return box;
  }

  /**
   * Returns true if the the location is older than mMaxLocationLifetime.
   *
   * @param loc The location.
   * @return boolean value.
   */
  public boolean locationIsExpired(Location loc) {
    Date currentDate = new Date();

    // The comparison is strict, so a fix exactly mMaxLocationLifetime old is still valid. With the
    // default of 300000 ms, a fix stamped at T expires once the clock passes T + 300000. Fix times
    // and the clock are both epoch milliseconds.
    return (loc.getTime() + mMaxLocationLifetime < currentDate.getTime());
  }

  /**
   * Returns true if the the location's accuracy is <= mMaxAcceptableLocationAccuracy.
   *
   * @param loc The location.
   * @return boolean value.
   */
  public boolean locationIsAccurate(Location loc) {
    // Accuracy is in meters. The platform reports 0 for a location without accuracy, so such a
    // location always passes.
    return (loc.getAccuracy() <= mMaxAcceptableLocationAccuracy);
  }

  /**
   * Returns true if the the location has not expired and meets a given accuracy.
   *
   * @param loc The location.
   * @return boolean value.
   */
  public boolean locationAcceptable(Location loc) {
    return (!locationIsExpired(loc) && locationIsAccurate(loc));
  }

  /**
   * Returns the hotspot connection history locations that lie inside the bounding box centered around the last
   * known location, provided that location is acceptable.
   *
   * @return List of locations that meet the request.
   */
  public List<HotspotLocation> boundedLocations() {
    return boundedLocationsAround(getLastKnownBestLocation());
  }

  /**
   * Returns the hotspot locations whose bounding boxes overlap the bounding box of the current location.
   * 
   * @param hotspotLocationRadius The radius in meters used for each hotspot location's bounding box.
   * @return hotspotLocations
   */
  public List<HotspotLocation> boundedLocationsUsingOverlappingBoxes(double hotspotLocationRadius) {
    ArrayList<HotspotLocation> hotspotLoc = new ArrayList<HotspotLocation>();

    /**
     * Make sure we have a valid location.
     */
    if (validLocationCached()) {
      // The last known location is queried again here, so it is null-checked separately from the
      // query inside validLocationCached.
      Location loc = getLastKnownBestLocation();

      if (loc != null) {
        /** Use the configurable bounding box radius to calculate our box. **/
        BoundingBox currentLocationBox = calculateBoundingBox(loc, mBoundingBoxRadius);

        /** Check each hotspot location, add it to our set if its box overlaps ours. **/
        for (HotspotLocation hsl : mHotspotLocations) {
          // Each hotspot box uses the caller's radius, while the current box uses
          // mBoundingBoxRadius; both are widened by their own accuracy.
          BoundingBox hslBox = HotspotLocator.calculateBoundingBox(hsl, hotspotLocationRadius);
          if (currentLocationBox.overlaps(hslBox)) {
            hotspotLoc.add(hsl);
          }
        }
      }
    }
    return hotspotLoc;
  }

  /**
   * Returns true if we have valid cached location.
   *
   * @return boolean value.
   */
  public boolean validLocationCached() {
    Location loc = getLastKnownBestLocation();
    return (loc != null ? locationAcceptable(loc) : false);
  }

  /**
   * Returns a location from the platform's passive location provider.  This provider gets location updates when other
   * applications are requesting them.
   *
   * @return The locaton, or null if not found.
   */
  public Location getLastKnownPassiveLocation() {
    // Like the other last-known queries, this needs a locator built with a non-null context,
    // because mLocMgr is null otherwise.
    return mLocMgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
  }

  /**
   * Returns a location from the platform's GPS location provider.
   *
   * @return The location, or null if not found.
   */
  public Location getLastKnownGPSLocation() {
    return mLocMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
  }

  /**
   * Returns the most recent last known location over all platform providers.
   *
   * @return The location, or null, if none exists.
   */
  public Location getLastKnownBestLocation() {
    // Requires mLocMgr, which is only set when the locator was built with a non-null context.
    Location bestLocation = null;

    /** Check the last known location of every provider. **/
    List<String> matchingProviders = mLocMgr.getAllProviders();

    // The newest fix across all providers, including passive, wins regardless of its accuracy. On
    // equal timestamps the provider listed first is kept.
    for (String provider : matchingProviders) {
      Location location = mLocMgr.getLastKnownLocation(provider);
      if (location != null) {
        if (bestLocation == null) {
          bestLocation = location;
        } else {
          long time = location.getTime();

          if (time > bestLocation.getTime()) {
            bestLocation = location;
          }
        }
      }
    }
    return bestLocation;
  }

  /**
   * Determines if a location is better than the current best location.
   *
   * @param location            The new location being considered.
   * @param currentBestLocation The current best location used as a reference.
   * @return true if a new location is better than a current location by comparing timestamps and accuracy.
   */
  public static boolean isBetterLocation(Location location, Location currentBestLocation) {
    // Only currentBestLocation may be null; location is always dereferenced.
    if (currentBestLocation == null) {
      /** A new location is always better than no location. **/
      return true;
    }

    /** Check whether the new location fix is newer or older. **/
    long timeDelta = location.getTime() - currentBestLocation.getTime();
    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
    boolean isNewer = timeDelta > 0;

    /**
     * If it's been more than two minutes since the current location, use the new location.
     */
    if (isSignificantlyNewer) {
      return true;
    } else if (isSignificantlyOlder) {
      /**
       * If the new location is more than two minutes older, it must be worse
       */
      return false;
    }

    /** Check whether the new location fix is more or less accurate. **/
    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
    // The cast truncates toward zero, so accuracies less than 1 m apart compare as equal. For
    // example, 10.9 m against 10.0 m gives a delta of 0, neither more nor less accurate.
    boolean isLessAccurate = accuracyDelta > 0;
    boolean isMoreAccurate = accuracyDelta < 0;
    // Significantly less accurate means more than 200 m worse. This only matters for a newer fix
    // from the same provider.
    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

    /**
     * Check if the old and new location are from the same provider.
     */
    boolean isFromSameProvider = location.getProvider().equals(currentBestLocation.getProvider());

    /**
     * Determine location quality using a combination of timeliness and accuracy.
     */
    if (isMoreAccurate) {
      // Within the two-minute window the checks run in this order: a more accurate fix always
      // wins, a newer fix wins if it is no less accurate, and a newer, slightly less accurate fix
      // wins only if it comes from the same provider. A fix with the same time and accuracy is not
      // better.
      return true;
    } else if (isNewer && !isLessAccurate) {
      return true;
    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
      return true;
    }
    return false;
  }

  /**
   * Requests network location updates from the platform using the default minimum time and distance.
   *
   * @param continueUpdates Flag indicating whether updates should continue after a valid location has been reported.
   * @param listener        The location listener that will receive the location callback. Can be null to allow the
   *                        locator the ability to internally parse the results returned from the subscription.
   * @param looper          An optional looper, if desired.  NULL is acceptable.
   * @return A boolean indicator if the network provider is available.
   */
  public boolean requestNetworkUpdates(boolean continueUpdates, LocationListener listener, Looper looper) {
    return requestLocationProviderUpdates(continueUpdates, LocationManager.NETWORK_PROVIDER, listener, -1, -1, looper);
  }

  /**
   * Requests GPS location updates from the platform using the default minimum time and distance.
   *
   * @param continueUpdates Flag indicating whether updates should continue after a valid location has been reported.
   * @param listener        The location listener that will receive the location callback. Can be null to allow the
   *                        locator the ability to internally parse the results returned from the subscription.
   * @param looper          An optional looper, if desired.  NULL is acceptable.
   * @return A boolean indicator if the GPS provider is available.
   */
  public boolean requestGPSUpdates(boolean continueUpdates, LocationListener listener, Looper looper) {
    return requestLocationProviderUpdates(continueUpdates, LocationManager.GPS_PROVIDER, listener, -1, -1, looper);
  }

  /**
   * Requests location updates from both the GPS and network providers using the default minimum time and distance.
   *
   * @param continueUpdates Flag indicating whether updates should continue after a valid location has been reported.
   * @param listener        The location listener that will receive the location callback. Can be null to allow the
   *                        locator the ability to internally parse the results returned from the subscription.
   * @param looper          An optional looper, if desired.  NULL is acceptable.
   * @return A boolean indicator if any of the providers could be accessed.
   */
  public boolean requestAnyProviderUpdates(boolean continueUpdates, LocationListener listener, Looper looper) {
    return requestLocationProviderUpdates(continueUpdates, ANY_LOCATION_PROVIDER, listener, -1, -1, looper);
  }

  /**
   * Request a location update from the platform's GPS and Network provider (if available).
   *
   * @param continueUpdates   Flag indicating whether updates should continue after a valid location has been reported.
   * @param providerAvailable The provider to request updates from
   * @param listener          The location listener that will receive the location callback. Can be null to allow the
   *                          locator the ability to internally parse the results returned from the subscription.
   * @param minDistance       -1 to use default
   * @param minTime           -1 to use default         
   * @param looper            An optional looper, if desired.  NULL is acceptable.
   * @return true if at least one of the providers are available.
   */
  public boolean requestLocationProviderUpdates(boolean continueUpdates, String providerAvailable, LocationListener listener, 
           float minDistance,  
           long minTime, 
           Looper looper) {
    synchronized (mLock) {
      boolean availProvider = false;
      boolean gpsProviderAvailable = false;
      boolean networkProviderAvailable = false;

      if (mLocMgr == null) {
        return false;
      } else {
        // providerAvailable must be non-null. Any string other than the three handled here leaves
        // both flags false, so nothing is requested and false is returned.
        if (providerAvailable.equals(ANY_LOCATION_PROVIDER)) {
          /**
           * Check for both providers.
           */
          if (mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsProviderAvailable = true;
          }

          if (mLocMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            networkProviderAvailable = true;
          }
        } else if (providerAvailable.equals(LocationManager.GPS_PROVIDER)) {
          /**
           * Check gps only.
           */
          if (mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsProviderAvailable = true;
          }
        } else if (providerAvailable.equals(LocationManager.NETWORK_PROVIDER)) {
          /**
           * Check network only.
           */
          if (mLocMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            networkProviderAvailable = true;
          }
        }
      }

      /** Use this class for our callback if null. **/
      if (listener == null) {
        listener = this;
        // Removing this locator's earlier subscriptions first makes repeated calls replace them
        // rather than add to them. This also happens when no provider turns out to be enabled,
        // which leaves the locator with no subscriptions. A caller-supplied listener leaves
        // existing subscriptions untouched.
        mLocMgr.removeUpdates(this);
      }

      // Only exactly -1 selects the configured default; other negative values are passed to the
      // platform unchanged. The same holds for minTime below.
      if (minDistance == -1) {
        minDistance = mMinDistanceForUpdates;
      }
      
      if (minTime == -1) {
        minTime = mMinTimeBtwUpdates;
      }      

      /** Subscribe to every available provider. **/
      if (gpsProviderAvailable) {
        // A null looper makes the platform deliver callbacks on the calling thread, which then
        // needs a Looper of its own.
        mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, listener, looper);
      }
  

      if (networkProviderAvailable) {       
        mLocMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, listener, looper);
      }

      // This is one field shared by all subscriptions, so the latest call decides for all of them.
      // It only has an effect when updates reach this object's onLocationChanged.
      mCancelUpdatesAfterSuccess = (continueUpdates) ? false : true;

      availProvider = (gpsProviderAvailable || networkProviderAvailable);
      return availProvider;
    }
  }

  /**
   * Converts feet to meters.
   *
   * @param feet The feet.
   * @return The value in meters.
   */
  public static double feetToMeters(double feet) {
    // There are 3.28084 feet per meter, so the default quarter mile of 1320 ft is about 402.34 m.
    return (feet / 3.28084);
  }

  /**
   * Converts meters to feet.
   *
   * @param meters The meters.
   * @return The value in feet.
   */
  public static double metersToFeet(double meters) {
    return (meters * 3.28084);
  }

  /**
   * Returns the last reported location.
   *
   * @return The location, or null, if none received.
   */
  public Location getLastLocation() {
    Location loc = null;
    // Only the two cached providers are returned; if the last update came from any other provider
    // the result is null.
    if (mLastProvider != null) {
      if (mLastProvider.equals(LocationManager.NETWORK_PROVIDER)) {
        loc = mLastNetworkLocation;
      } else if (mLastProvider.equals(LocationManager.GPS_PROVIDER)) {
        loc = mLastGpsLocation;
      }
    }
    return loc;
  }

  /**
   * Returns a timestamp.
   *
   * @return A timestamp of the last received location update.
   */
  public long getLastTimestamp() {
    return mLastTimestamp;
  }

  /**
   * Returns the hotspot locations inside the bounding box centered around the given location, if it is acceptable.
   *
   * @param loc The location.
   * @return List of locations that meet the request.
   */
  private List<HotspotLocation> boundedLocationsAround(Location loc) {
    ArrayList<HotspotLocation> hotspotLoc = new ArrayList<HotspotLocation>();
    if (loc != null && locationAcceptable(loc)) {
      BoundingBox box = calculateBoundingBox(loc, mBoundingBoxRadius);
      for (HotspotLocation hsl : mHotspotLocations) {
        // Only the hotspot's point is tested, not widened by its accuracy, unlike in
        // boundedLocationsUsingOverlappingBoxes.
        if (box.contains(hsl)) {
          hotspotLoc.add(hsl);
        }
      }
    }
    return hotspotLoc;
  }

  /**
   * Represents a bounding box constructed from a radius around a center point.
   */
  public static class BoundingBox {
    public double mNorth;
    public double mSouth;
    public double mEast;
    public double mWest;

    /**
     * Default empty constructor - used to initialize bounding box at 0,0.
     */
    public BoundingBox() {
      mNorth = 0;
      mSouth = 0;
      mEast = 0;
      mWest = 0;
    }

    public boolean isEmpty() {
      // Only the latitudes are checked, so a zero-height box at the equator also reads as empty.
      return (mSouth == 0 && mNorth == 0) ? true : false;
    }
    
    /**
     * Constructor for bounding box.
     *
     * @param latNorth The latitude north.
     * @param latSouth The latitude south.
     * @param lonEast  The longitude east.
     * @param lonWest  The longitude west.
     */
    public BoundingBox(double latNorth, double latSouth, double lonEast, double lonWest) {
      mNorth = latNorth;
      mSouth = latSouth;
      mEast = lonEast;
      mWest = lonWest;
    }    

    /**
     * Returns true if the location is inside the bounding box.
     *
     * @param loc The location.
     * @return A boolean indicating whether the location is inside the bounding box.
     */
    public boolean contains(Location loc) {
      return contains(loc.getLatitude(), loc.getLongitude());
    }

    /**
     * Returns true if the location is inside the bounding box.
     *
     * @param loc The location.
     * @return A boolean indicating whether the location is inside the bounding box.
     */
    public boolean contains(HotspotLocation loc) {
      return contains(loc.mLatitude, loc.mLongitude);
    }

    /**
     * Returns a boolean indicating whether the latitude/longitude is inside the bounding box.
     *
     * @param lat The latitude.
     * @param lon The longitude.
     * @return A boolean indicating whether the location is inside the bounding box.
     */
    public boolean contains(double lat, double lon) {
      // Latitude bounds are inclusive. When mWest is greater than mEast the box is taken to cross
      // the 180 degree meridian, and a longitude matches if it lies on either side of it.
      return ((mNorth >= lat && lat >= mSouth) && (mWest <= mEast && mWest <= lon && lon <= mEast
          || mWest > mEast && (mWest <= lon || lon <= mEast)));
    }
    
    /**
     * Boxes overlap when, on each axis, the doubled distance between their centres is at most the
     * sum of their widths or heights, so boxes that only touch count as overlapping. Example: A
     * spans west 0 to east 2 and B spans 2 to 4, so rabx = |0 + 2 - 2 - 4| = 4 and raxPrbx = 2 + 2
     * = 4, and the result is true. Widths are plain east minus west, so here a box with mWest
     * greater than mEast gets a negative width, unlike in contains.
     */
    public static boolean overlaps(BoundingBox a, BoundingBox b)
    {
        double ATLx, ATLy, ABRx, ABRy, BTLx, BTLy, BBRx, BBRy;

        /* Coordinate conversions; 

            A - your locations
            B - hotspot locations

            TL - top-left; west is x, north is y
            BR - bottom-right
        */

        ATLx = a.mWest;
        ATLy = a.mNorth;
        ABRx = a.mEast;
        ABRy = a.mSouth;
        BTLx = b.mWest;
        BTLy = b.mNorth;
        BBRx = b.mEast;
        BBRy = b.mSouth;

        // rabx and raby are twice the X and Y offsets between the centers of A and B
        double rabx = Math.abs( ATLx + ABRx - BTLx - BBRx );
        double raby = Math.abs( ATLy + ABRy - BTLy - BBRy );

        // sum of widths and heights, ie the doubled center distance at which they touch for x and y respectively
        double raxPrbx = ABRx - ATLx + BBRx - BTLx;
        double rayPrby = ATLy - ABRy + BTLy - BBRy;

        return rabx <= raxPrbx && raby <= rayPrby; 
    }
    
    public boolean overlaps(BoundingBox b) {
       return overlaps(this, b);
    }
    
    public String toString() {
      return "south=" + mSouth + " west=" + mWest + " north=" + mNorth + " east=" + mEast;
    }
  }

  /**
   * Records the reported location and informs every registered receiver of the hotspot locations inside the bounding
   * box.  Receivers that return false are removed.
   */
  @Override
  public void onLocationChanged(Location location) {
    Hotspot.hotspotLog(TAG, TAG + ":onLocationChanged: @ " +
        new Date(location.getTime()) + " , provider: " + location.getProvider() + " , accuracy: " +
        location.getAccuracy());

    synchronized (mLock) {
      mLastProvider = location.getProvider();
      mLastTimestamp = location.getTime();

      // Only network and GPS fixes are cached. Updates from other providers, such as passive,
      // change mLastProvider but cache no location.
      if (mLastProvider.equals(LocationManager.NETWORK_PROVIDER)) {
        mLastNetworkLocation = location;
      } else if (mLastProvider.equals(LocationManager.GPS_PROVIDER)) {
        mLastGpsLocation = location;
      }

      /**
       * If we were told to stop after a successful location notification was done,
       * then stop all subscriptions.
       */
      if (mCancelUpdatesAfterSuccess) {
        // Any update ends a one-shot subscription, whether or not the location is fresh or
        // accurate, and this happens before receivers are notified. Only subscriptions that use
        // this object as the listener are removed.
        mLocMgr.removeUpdates(this);
      }

      /**
       * Construct a set of locations representing ones inside the bounding box.
       */
      List<HotspotLocation> hsl;
      ArrayList<HotspotLocationUpdateReceiver> removalSet = new ArrayList<HotspotLocationUpdateReceiver>();
      boolean keepReceiving;

      // Receivers are called while mLock is held. The lock is reentrant, so a receiver that calls
      // addUpdateReceiver or removeUpdateReceiver from the callback changes the list during this
      // iteration and can trigger ConcurrentModificationException. Returning false is how a
      // receiver unsubscribes.
      for (HotspotLocationUpdateReceiver r : mLocationUpdateReceiver) {
        // The list is rebuilt for each receiver, so each one gets its own list to modify. An
        // unacceptable location still notifies every receiver, with an empty list.
        hsl = boundedLocationsAround(location);

        keepReceiving = r.receivedHotspotLocationUpdate(this, location, hsl);

        if (!keepReceiving) {
          removalSet.add(r);
        }
      }

      // Removal waits until the loop ends because removing from the list inside the for-each would
      // break its iterator.
      for (HotspotLocationUpdateReceiver r : removalSet) {
        mLocationUpdateReceiver.remove(r);
      }
    }
  }

  /**
   * Called when the status of the platform location provider has changed.
   *
   * @param provider The provider.
   * @param status   The status of the provider.
   * @param extras   The additional extras of the provider (if provided).
   */
  public void onStatusChanged(String provider, int status, Bundle extras) {
    Hotspot.hotspotLog(TAG, "onStatusChanged: provider = " + provider + " status = " + status);
  }

  /**
   * Called when a location provider has been enabled.
   *
   * @param provider The provider.
   */
  public void onProviderEnabled(String provider) {
    Hotspot.hotspotLog(TAG, "onProviderEnabled: provider = " + provider);
  }

  /**
   * Called when a provider has been disabled.  The locator subscription to the location manager remains active in the
   * event that the provider is re-enabled.
   *
   * @param provider The provider.
   */
  public void onProviderDisabled(String provider) {
    Hotspot.hotspotLog(TAG, "onProviderDisabled: provider = " + provider);
  }

  /**
   * The location update receiver will inform clients of updates received to the locator along with updates related to
   * bounding box hotspot connection location matches.
   */
  public interface HotspotLocationUpdateReceiver {
    /**
     * Will be called when an update to this locator was made.
     *
     * @param locator  The locator.
     * @param location The location.
     * @param list     A list of hotspot locations that are contained within the bounding box of the passed in location.
     * @return true to keep receiving updates, false to be removed from further updates.
     */
    public abstract boolean receivedHotspotLocationUpdate(HotspotLocator locator, Location location, List<HotspotLocation> list);
  }
}
