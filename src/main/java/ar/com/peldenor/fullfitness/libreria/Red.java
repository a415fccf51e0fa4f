/*
 * Reports whether requests can be made, as one of four fixed strings. The two permission checks
 * come before the connectivity query, and the first missing permission decides the result.
 */
package ar.com.peldenor.fullfitness.libreria;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;

/**
 * The state of the network as the requests see it: a missing permission, no connection, or
 * connected.
 */
public class Red {

    @SuppressWarnings("deprecation")
    public static String estadoConexion(Context contexto) {

        // If both permissions are missing, this result wins.
        if (ContextCompat.checkSelfPermission(contexto, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return "RED_ERROR_PERMISO_INTERNET";
        }

        if (ContextCompat.checkSelfPermission(contexto, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "RED_ERROR_PERMISO_ESTADO";
        }

        // Null when there is no active network, which the next line treats as inactive.
        NetworkInfo red = ((ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        return ((red != null) && red.isConnected()) ? "RED_CONEXION_ACTIVO" : "RED_CONEXION_INACTIVO";

    }

}
