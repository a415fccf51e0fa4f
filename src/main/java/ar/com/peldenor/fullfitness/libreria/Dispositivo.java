package ar.com.peldenor.fullfitness.libreria;

import android.app.Activity;

/**
 * Margins in pixels for the display's density, computed once on the entry screen.
 */
public class Dispositivo {

    public static int padding_6dp;
    public static int padding_12dp;
    public static int padding_15dp;

    public static void calcularDensidad(Activity activity) {

        float densidad = activity.getResources().getDisplayMetrics().density;

        padding_6dp = Math.round(6 * densidad);
        padding_12dp = Math.round(12 * densidad);
        padding_15dp = Math.round(15 * densidad);

    }

}
