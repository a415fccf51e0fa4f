/*
 * Keeps one system vibrator for the whole app. activarVibrador must run before any
 * ejecutarVibrador call, because until then the field is null.
 */
package ar.com.peldenor.fullfitness.libreria;

import android.content.Context;
import android.os.Vibrator;

/**
 * The device's vibrator, kept once a screen activates it.
 */
public class Vibrador {

    private static Vibrator vibrador;

    public static void activarVibrador(Context contexto) {

        // The application context is used, so the stored service keeps no screen alive.
        vibrador = (Vibrator) contexto.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

    }

    @SuppressWarnings("deprecation")
    public static void ejecutarVibrador(long[] pulso, int repeticion) {

        vibrador.vibrate(pulso, repeticion);

    }

}
