package ar.com.peldenor.fullfitness.libreria;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The last known location, taken on the main thread before each request and read by its worker.
 */
public class Ubicacion {

    private static volatile Location localizacion = null;

    @SuppressWarnings("MissingPermission")
    public static void obtenerLocalizacion(Context contexto) {

        if (ContextCompat.checkSelfPermission(contexto, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            localizacion = ((LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }

    }

    /**
     * Latitude, longitude, accuracy in metres and time; empty when no location is known.
     */
    public static JSONArray leerLocalizacion() throws JSONException {

        JSONArray ubicacion = new JSONArray();
        Location ultima = localizacion;

        if (ultima != null) {
            ubicacion.put(ultima.getLatitude());
            ubicacion.put(ultima.getLongitude());
            ubicacion.put(ultima.getAccuracy());
            ubicacion.put(ultima.getTime());
        }

        return ubicacion;

    }

}
