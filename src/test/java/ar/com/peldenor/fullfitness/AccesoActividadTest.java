/*
 * Tests the entry screen against the local service. A device that is already linked greets the
 * member and opens the member's screen. A new device goes to identification and stores its ids. A
 * server error lets the user retry or leave, while an unreadable reply only lets the user leave.
 */
package ar.com.peldenor.fullfitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AccesoActividadTest extends Escenario {

    /**
     * The path whose reply the failure tests replace on the secure server.
     */
    private static final String INGRESO = "/internet/android/acceso/ingreso/v5";

    private static String estado(AccesoActividad actividad) {
        return ((TextView) actividad.findViewById(R.id.acceso_conexionMensaje)).getText().toString();
    }

    @Test
    public void dispositivoConocidoSaludaAlMiembroYAbreSuCuenta() throws Exception {
        // Stores a linked device and an open session before the screen starts, so the service
        // recognises the device.
        vincular();
        AccesoActividad actividad = Robolectric.buildActivity(AccesoActividad.class).setup().get();

        esperar(() -> estado(actividad).equals("¡Bienvenida Lucía!"));
        esperar(() -> shadowOf(actividad).peekNextStartedActivity() != null);
        assertEquals(UsuarioActividad.class.getName(), shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
        // Once the member's screen has been started, the entry screen closes itself.
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void dispositivoNuevoPasaALaIdentificacionYGuardaSusIds() throws Exception {
        // The controller is kept so the test can pause the screen later and check what was saved.
        ActivityController<AccesoActividad> controlador = Robolectric.buildActivity(AccesoActividad.class).setup();
        AccesoActividad actividad = controlador.get();

        esperar(() -> estado(actividad).equals("¡Te damos la bienvenida!"));
        esperar(() -> shadowOf(actividad).peekNextStartedActivity() != null);
        assertEquals(IdentificacionActividad.class.getName(), shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
        // The ids are written on pause, so they are checked only after it.
        controlador.pause();
        assertNotEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("preferencias", Context.MODE_PRIVATE).getInt("AccesoIDDispositivo", 0));
        // One entry attempt has been counted by this point.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("preferencias", Context.MODE_PRIVATE).getInt("AccesoIntento", 0));
    }

    @Test
    public void falloDelServicioOfreceReintentar() throws Exception {
        // Every entry request now gets status 500 with an empty JSON body.
        responder(servicio.seguro, INGRESO, 500, "{}");
        AccesoActividad actividad = Robolectric.buildActivity(AccesoActividad.class).setup().get();

        esperar(() -> mensaje().contains("No se ha conseguido ingresar debido a un error en el servicio Full Fitness"));
        // The first dialog is kept so the test can tell when a second one, raised by the retry,
        // appears.
        Dialog primero = ShadowDialog.getLatestDialog();
        tocar("VOLVER A INTENTAR");
        // The status line changes at once on the tap, before the retried request answers.
        assertEquals("Reintentando...", estado(actividad));
        esperar(() -> ShadowDialog.getLatestDialog() != primero && mensaje().contains("error en el servicio"));
        tocar("SALIR");
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void respuestaIlegibleSoloOfreceSalir() throws Exception {
        // Status 200 with a body that is not JSON, which the screen treats as a plain error rather
        // than a service error.
        responder(servicio.seguro, INGRESO, 200, "no es JSON");
        AccesoActividad actividad = Robolectric.buildActivity(AccesoActividad.class).setup().get();

        esperar(() -> mensaje().contains("No se ha conseguido ingresar debido a un error."));
        // No retry is offered for this kind of error.
        assertNull(boton("VOLVER A INTENTAR"));
        tocar("SALIR");
        assertTrue(actividad.isFinishing());
    }

}
