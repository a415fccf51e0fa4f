/*
 * Gives each test a fresh local gym service loaded with one member, two instructors and three
 * classes, and a fixed service clock. It also grants the app its usual permissions. It provides
 * helpers to drive the main looper until a condition holds, read and tap dialog buttons, send
 * packed requests directly to the service, store a linked session in the app's preferences, and
 * replace or hold the reply on a path. Subclasses run under Robolectric and stop the service after
 * each test.
 */
package ar.com.peldenor.fullfitness;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ar.com.peldenor.fullfitness.libreria.Paquete;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import simulador.ServicioGimnasio;

/**
 * The gym's service stand-in with test data, its clock at 10:00 today, and the app installed
 * with its normal permissions. Classes in time order: Funcional 10:05 (no titular places), Spinning
 * 10:30 (one titular place, instructor with picture), Zumba 14:00 (outside the booking window).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Escenario {

    /**
     * Base of the reservation paths on the secure server. Tests append "lista/v5" or
     * "solicitud/v5".
     */
    protected static final String LISTA = "https://servidor.example/internet/android/usuario/clase/grupal/cronograma/reservacion/";

    protected ServicioGimnasio servicio;
    protected JSONObject datos;

    @Before
    public void iniciarServicio() throws Exception {
        // Only the Spinning class has titular places (one). Funcional has none and only a
        // substitute place, which is what the reservation tests rely on.
        datos = new JSONObject("{\"miembros\":[{\"id\":1,\"apellidos\":\"García\",\"nombres\":\"Lucía\",\"alias\":\"Lucía\",\"sexo\":\"F\",\"actualizacion\":1,\"movilNumero\":\"1155550001\",\"estado\":\"ACTIVO\"}],"
                + "\"instructores\":[{\"id\":10,\"apellidos\":\"Pérez\",\"nombres\":\"Carla\",\"alias\":\"Carla\",\"sexo\":\"F\",\"actualizacion\":3,\"imagen\":true},"
                + "{\"id\":11,\"apellidos\":\"Ruiz\",\"nombres\":\"Diego\",\"alias\":\"Diego\",\"sexo\":\"M\",\"actualizacion\":1,\"imagen\":false}],"
                + "\"clases\":[{\"id\":101,\"actividad\":\"Spinning\",\"inicio\":\"1030\",\"minutos\":45,\"calorias\":500,\"salon\":\"Salón 1\",\"cupoTitulares\":1,\"cupoSuplentes\":1,\"instructor\":10,\"activo\":true},"
                + "{\"id\":103,\"actividad\":\"Zumba\",\"inicio\":\"1400\",\"minutos\":45,\"calorias\":450,\"salon\":\"\",\"cupoTitulares\":20,\"cupoSuplentes\":5,\"instructor\":11,\"activo\":true},"
                + "{\"id\":104,\"actividad\":\"Funcional\",\"inicio\":\"1005\",\"minutos\":20,\"calorias\":300,\"salon\":\"Salón 2\",\"cupoTitulares\":0,\"cupoSuplentes\":1,\"instructor\":11,\"activo\":true}]}");
        servicio = new ServicioGimnasio(datos);
        // At 10:00 all three classes are still ahead, and the tests move the clock later to drop
        // some of them.
        relojA(10, 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE);
    }

    @After
    public void detenerServicio() {
        servicio.detener();
    }

    protected void relojA(int hora, int minuto) {
        // The instant is fixed, so the service's time does not advance while a test runs. Only the
        // hour and minute vary, on the machine's current date in the default zone.
        servicio.reloj = Clock.fixed(LocalDate.now().atTime(hora, minuto).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());
    }

    /** Runs the main looper, as Android does, until the condition holds (15 s at most). */
    protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // 15 s measured on the wall clock. Once that has passed while the condition is still
        // false, the assertion fails the test.
        long fin = System.currentTimeMillis() + 15000;
        while (!condicion.getAsBoolean()) {
            assertTrue("la condición no se cumplió a tiempo", System.currentTimeMillis() < fin);
            // Runs the tasks posted to the main thread, such as request callbacks that update the
            // screen.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives worker threads time to finish network calls between passes.
            Thread.sleep(20);
        }
    }

    /** The message of the dialog on screen, "" when none. */
    protected static String mensaje() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // A dialog that has been dismissed counts as no dialog, so after a tap mensaje() returns
        // "" until the next dialog appears.
        TextView mensaje = (dialogo == null || !dialogo.isShowing()) ? null : dialogo.findViewById(android.R.id.message);
        return (mensaje == null) ? "" : mensaje.getText().toString();
    }

    /** The dialog's button with that text, or null. */
    protected static Button boton(String texto) {
        // Expects a dialog to have been shown. The search covers the whole window of the latest
        // dialog.
        return buscarBoton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texto);
    }

    private static Button buscarBoton(View vista, String texto) {
        // Only a visible button whose text equals the given text exactly is returned, so a hidden
        // button with the same text does not count.
        if (vista instanceof Button && vista.getVisibility() == View.VISIBLE && ((Button) vista).getText().toString().equals(texto)) return (Button) vista;
        // A depth-first search over the child views. The first match found is returned.
        for (int i = 0; vista instanceof ViewGroup && i < ((ViewGroup) vista).getChildCount(); i++) {
            Button boton = buscarBoton(((ViewGroup) vista).getChildAt(i), texto);
            if (boton != null) return boton;
        }
        return null;
    }

    protected static void tocar(String texto) {
        boton(texto).performClick();
        // Idling after the click runs the button's handler and anything it posts before the test
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A request to the service, packed as the app packs it. */
    protected static JSONObject enviar(String url, JSONObject solicitud) throws Exception {
        // Packed with the same gzip encoding as the app, so the service reads it as it reads the
        // app's requests.
        byte[] paquete = Paquete.empaquetarJSON(solicitud.toString());
        HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
        conexion.setDoOutput(true);
        try (OutputStream carga = conexion.getOutputStream()) {
            carga.write(paquete);
        }
        // getContentLength gives -1 when the server sends no length, and desempaquetarJSON then
        // reads the body to its end.
        return new JSONObject(Paquete.desempaquetarJSON(conexion.getContentLength(), conexion.getInputStream()));
    }

    /**
     * A device linked to Lucía and an open session, stored as the app stores them. Returns the
     * session's id.
     */
    protected int vincular() throws Exception {
        // Session 0 and device 0 make the service issue new ids, as for a freshly installed
        // device.
        JSONObject ingreso = enviar("https://acceso.example/internet/android/acceso/ingreso/v5", new JSONObject().put("idSesion", 0).put("idDispositivo", 0));
        int idSesion = ingreso.getInt("idSesion");
        JSONObject movil = new JSONObject().put("idSesion", idSesion).put("movilNumero", "1155550001");
        enviar("https://servicio.example/internet/android/identificacion/pin/solicitud/v5", movil);
        // Reads the PIN that the service recorded for the phone number, so the authentication
        // succeeds without any message being delivered.
        enviar("https://servicio.example/internet/android/identificacion/pin/autenticacion/v5", movil.put("pinNumero", servicio.pines.get("1155550001")));
        // commit, not apply, so the values are on disk before the test builds an activity that
        // reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit()
                .putInt("AccesoIDDispositivo", ingreso.getInt("idDispositivo")).putInt("AccesoIDSesion", idSesion)
                .putString("MiembroAlias", "Lucía").putString("MiembroSexo", "F").commit();
        return idSesion;
    }

    /** Replaces the service's reply on one path by a fixed status and event. */
    protected static void responder(HttpServer servidor, String ruta, int estado, String cuerpo) {
        try {
            // removeContext throws IllegalArgumentException when the path has no handler yet. The
            // exception is ignored, so this method also works for a path that had no handler.
            servidor.removeContext(ruta);
        } catch (IllegalArgumentException sinReemplazo) {
        }
        // Requests that are already being handled keep the reply they had. Only requests that
        // arrive after this call get the new reply.
        servidor.createContext(ruta, respuesta(estado, cuerpo));
    }

    /** A reply with a fixed status and packed body. */
    protected static HttpHandler respuesta(int estado, String cuerpo) {
        return intercambio -> {
            byte[] paquete = Paquete.empaquetarJSON(cuerpo);
            // The exact length is sent, so the client gets a Content-Length and reads exactly that
            // many bytes.
            intercambio.sendResponseHeaders(estado, paquete.length);
            intercambio.getResponseBody().write(paquete);
            intercambio.close();
        };
    }

}
