/*
 * Collects the device's last known location into a small map of ad parameters. refreshLocation
 * stores latitude and longitude as strings and, when the geocoder finds an address, its postal
 * code; getValue and get read them back. A refresh that stops early does not clear the map, so
 * earlier values remain.
 */
package config.plugins;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jalvilix.core.JalvilixConfig;
import com.jalvilix.androidsdk.util.Logger;

public class GeoLocator {
    public static String TAG = "JalvilixConfig";

    /**
     * Keyed by AdParam. refreshLocation fills only latitude, longitude and geoZip, and putValue
     * can set any key.
     */
    private HashMap<JalvilixConfig.AdParam, String> values = new HashMap<>();

    /**
     * Returns null for a key never stored, and a stored null reads the same way.
     */
    public String getValue(JalvilixConfig.AdParam key){
        if(!values.containsKey(key)) return null;
        return values.get(key);
    }

    /**
     * Same as getValue.
     */
    public String get(JalvilixConfig.AdParam key){
        return getValue(key);
    }

    /**
     * With a null context or no location service it logs a warning and returns, leaving stored
     * values untouched.
     */
    public void refreshLocation(Context context){
        if(context == null) {
            Logger.warn( TAG, "Context became null");
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if(locationManager == null) {
            Logger.warn( TAG, "Unable to get location manager. Location service is turned off???");
            return;
        }

        Location location = null;

        // The block runs with either permission. With fine permission the GPS fix is tried first,
        // then the network provider's; with only coarse permission, location is still null and
        // just the network provider is asked.
        if(context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED )) // IF fine location NOT allowed, try coarse
        {
            if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(location == null) {
                Logger.debug(TAG, "Unable to find location using GPS. Trying to use network provider!");
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }

        // Without either permission, or with no last known fix from any provider, nothing new is
        // stored.
        if(location == null){
            Logger.warn(TAG, "Unable to determine location. GEO ZIP, GLT GLG would not be computed. !");
            return;
        }
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();

        // Concatenation with an empty string gives Double's default text, so 51.5 becomes "51.5".
        putValue(JalvilixConfig.AdParam.latitude, latitude+"");
        putValue(JalvilixConfig.AdParam.longitude, longitude+"");

        Geocoder geocoder = new Geocoder(context,Locale.getDefault());
        try {
            // Asks for at most one address. The call is a synchronous lookup that blocks until it
            // answers or throws IOException, which is caught below.
            List<Address> listAddress = geocoder.getFromLocation(latitude,longitude,1);
            if(listAddress != null && listAddress.size() > 0) {
                // getPostalCode can return null, and then null is stored for geoZip.
                String zip = listAddress.get(0).getPostalCode();
                putValue(JalvilixConfig.AdParam.geoZip, zip);
            }
            else {
                Logger.warn(TAG, "Unable to set geo zip, no addresses!");
            }

        } catch (IOException e) {
            Logger.warn(TAG, "Unable to set geo zip! " + e.getMessage());
        }
    }

    /**
     * Replaces any earlier value for the key. A null value is stored and later reads as null
     * through getValue.
     */
    public void putValue(JalvilixConfig.AdParam key, String value){
        values.put(key, value);
    }
}
