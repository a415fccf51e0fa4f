/*
 * Shows the signed-in member's screen and keeps its shared values in step with the stored
 * preferences. Each resume reloads the session id, the member's alias and sex, and three
 * reservation request counters from the "preferencias" file into static fields. Each pause writes
 * back only the three counters, so changes made to the counters while the screen is shown survive
 * a restart. The session, alias and sex are only read here and are never stored by this class.
 */
package ar.com.peldenor.fullfitness;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ar.com.peldenor.fullfitness.libreria.Vibrador;

/**
 * The signed-in member's screen. Its layout holds the group-class reservation fragment, which
 * reads the session and member values below and counts its requests in them.
 */
public class UsuarioActividad extends AppCompatActivity {

    /**
     * Volatile so that a value written on one thread is seen on another. The value is 0 when no
     * session has been stored.
     */
    public static volatile int preferenciaAccesoIDSesion;
    /**
     * Starts as "" so readers never see null before the first resume.
     */
    public static volatile String preferenciaMiembroAlias = "";
    public static volatile String preferenciaMiembroSexo = "";
    /**
     * This counter and the next two are written back to the preferences on pause under the same
     * keys they are read from, so a count survives leaving and reopening the screen.
     */
    public static volatile int preferenciaUsuarioClaseGrupalReservacionListaIntento;
    public static volatile int preferenciaUsuarioClaseGrupalReservacionAltaIntento;
    public static volatile int preferenciaUsuarioClaseGrupalReservacionBajaIntento;

    /**
     * Assigned in onResume and used by onPause, which is why the lifecycle order (resume before
     * pause) must hold.
     */
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.usuario_actividad);

        // A member already known comes here straight from AccesoActividad, so the vibrator is
        // activated here too.
        Vibrador.activarVibrador(this);

    }

    @Override
    protected void onResume() {

        super.onResume();

        // The same file that the entry and identification screens and the tests use, so keys
        // written there are seen here.
        sharedPreferences = getSharedPreferences("preferencias", Context.MODE_PRIVATE);

        preferenciaAccesoIDSesion = sharedPreferences.getInt("AccesoIDSesion", 0);
        preferenciaMiembroAlias = sharedPreferences.getString("MiembroAlias", "");
        preferenciaMiembroSexo = sharedPreferences.getString("MiembroSexo", "");
        preferenciaUsuarioClaseGrupalReservacionListaIntento = sharedPreferences.getInt("UsuarioClaseGrupalReservacionListaIntento", 0);
        preferenciaUsuarioClaseGrupalReservacionAltaIntento = sharedPreferences.getInt("UsuarioClaseGrupalReservacionAltaIntento", 0);
        preferenciaUsuarioClaseGrupalReservacionBajaIntento = sharedPreferences.getInt("UsuarioClaseGrupalReservacionBajaIntento", 0);

    }

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onPause() {

        super.onPause();

        // Only the three counters are put. The session, alias and sex stay as the other screens
        // stored them.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt("UsuarioClaseGrupalReservacionListaIntento", preferenciaUsuarioClaseGrupalReservacionListaIntento);
        editor.putInt("UsuarioClaseGrupalReservacionAltaIntento", preferenciaUsuarioClaseGrupalReservacionAltaIntento);
        editor.putInt("UsuarioClaseGrupalReservacionBajaIntento", preferenciaUsuarioClaseGrupalReservacionBajaIntento);

        // commit writes synchronously, so the values are on disk once onPause returns and a resume
        // that follows reads them back.
        editor.commit();

    }

}
