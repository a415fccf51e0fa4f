/*
 * Tests the group-class reservation list shown on the member's screen against the local service.
 * The tests cover listing today's classes, the booking window, instructor pictures, an empty day,
 * booking and cancelling, each error event and an unknown session. Two latches let a test hold a
 * request on the server, act on the screen while it waits, and then release it. Row indices follow
 * the classes' start times.
 */
package ar.com.peldenor.fullfitness.usuario.clase.grupal.cronograma.reservacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.R;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.peldenor.fullfitness.Escenario;
import ar.com.peldenor.fullfitness.UsuarioActividad;

import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class UsuarioClaseGrupalCronogramaReservacionFragmentoTest extends Escenario {

    /**
     * Row positions at 10:00, when all three classes are listed.
     */
    private static final int FUNCIONAL = 0, SPINNING = 1, ZUMBA = 2;

    private UsuarioActividad actividad;
    private ListView lista;
    /**
     * llegada opens when a held request reaches the server, and demora releases every held
     * request. Each test gets new latches because JUnit creates a new instance for each test.
     */
    private final CountDownLatch llegada = new CountDownLatch(1), demora = new CountDownLatch(1);

    /**
     * Starts the member's screen and waits until the list shows the expected number of rows.
     */
    private void abrir(int clases) throws Exception {
        actividad = Robolectric.buildActivity(UsuarioActividad.class).setup().get();
        lista = actividad.findViewById(ar.com.peldenor.fullfitness.R.id.usuarioClaseGrupalCronogramaReservacionFragmento_listaItem);
        esperar(() -> lista.getAdapter().getCount() == clases);
    }

    private UsuarioClaseGrupalCronogramaReservacionListaItem clase(int fila) {
        return (UsuarioClaseGrupalCronogramaReservacionListaItem) lista.getAdapter().getItem(fila);
    }

    private void tocarFila(int fila) {
        // The row's view is built from the adapter so that the list's click listener receives a
        // real row.
        lista.performItemClick(lista.getAdapter().getView(fila, null, lista), fila, lista.getAdapter().getItemId(fila));
    }

    private void confirmar(int fila) {
        tocarFila(fila);
        // Taps the row, then confirms in the dialog the tap opens.
        tocar("SI... CONFIRMO");
    }

    /** Holds the requests on that path until demora opens, then gives them that reply. */
    private void demorar(HttpServer servidor, String ruta, int estado, String cuerpo) {
        // A handler for the path that blocks until demora opens, then answers with the given
        // status and body.
        servidor.createContext(ruta, intercambio -> {
            llegada.countDown();
            try {
                demora.await();
            } catch (InterruptedException interrumpido) {
            }
            respuesta(estado, cuerpo).handle(intercambio);
        });
    }

    private String snackbar() {
        // The snackbar's text view comes from the design library's ids, and it is null while no
        // snackbar is shown.
        TextView texto = actividad.findViewById(R.id.snackbar_text);
        return (texto == null) ? "" : texto.getText().toString();
    }

    @Test
    public void cronogramaListaLasClasesDeHoy() throws Exception {
        vincular();
        abrir(3);
        assertEquals("Clases Grupales · Reservaciones", actividad.getTitle().toString());
        assertEquals("FUNCIONAL", clase(FUNCIONAL).obtenerActividad());
        assertEquals("10:30", clase(SPINNING).obtenerTiempo());
        // At 10:00 the 10:30 class is within the booking window, while the 14:00 class is not.
        assertTrue(clase(SPINNING).obtenerVentana());
        assertFalse(clase(ZUMBA).obtenerVentana());
        assertEquals("Carla", clase(SPINNING).obtenerInstructorAlias());
        // The Zumba row also gets a bitmap, although its instructor has no picture.
        esperar(() -> clase(SPINNING).obtenerImagenBitmap() != null && clase(ZUMBA).obtenerImagenBitmap() != null);
    }

    @Test
    public void imagenQueLlegaTrasPausarYReanudarNoDetieneLaLista() throws Exception {
        vincular();
        // Picture requests are held and then answered with 404, which checks that a failed picture
        // still leaves a bitmap.
        demorar(servicio.imagenes, "/universal/android/recurso/dibujable/usuario/perfil/imagen/", 404, "{}");
        ActivityController<UsuarioActividad> controlador = Robolectric.buildActivity(UsuarioActividad.class).setup();
        actividad = controlador.get();
        lista = actividad.findViewById(ar.com.peldenor.fullfitness.R.id.usuarioClaseGrupalCronogramaReservacionFragmento_listaItem);
        // Both the list and a held picture request are in place before the pause.
        esperar(() -> lista.getAdapter().getCount() == 3 && llegada.getCount() == 0);
        // Pausing and resuming while the picture request is still held checks that the late reply
        // does not stop the list.
        controlador.pause().resume();
        demora.countDown();
        esperar(() -> lista.getAdapter().getCount() == 3 && clase(SPINNING).obtenerImagenBitmap() != null);
    }

    @Test
    public void sinMasClasesHoyNombraElDia() throws Exception {
        vincular();
        // At 23:59 all three classes have started, so the list is empty and a message naming the
        // day is shown instead.
        relojA(23, 59);
        abrir(0);
        TextView nulo = actividad.findViewById(ar.com.peldenor.fullfitness.R.id.usuarioClaseGrupalCronogramaReservacionFragmento_listaNulo);
        // The day name comes from the device's date in Spanish, matching the service clock's date.
        String dia = new SimpleDateFormat("EEEE", new Locale("es")).format(new Date());
        esperar(() -> nulo.getText().toString().startsWith("Lucía para hoy " + dia + " no hay previstas más clases grupales..."));
    }

    @Test
    public void reservarDaTitularLuegoSuplenteYFueraDeHorarioInforma() throws Exception {
        vincular();
        abrir(3);
        // Spinning has one titular place, so the first reservation gets designation "T".
        confirmar(SPINNING);
        esperar(() -> snackbar().equals("Lucía tu reservación ha sido confirmada..."));
        esperar(() -> clase(SPINNING).obtenerReservado());
        assertEquals("T", clase(SPINNING).obtenerDesignacion());

        // Funcional has no titular places, so the service proposes a substitute place instead.
        confirmar(FUNCIONAL);
        esperar(() -> mensaje().contains("te proponemos un lugar para ti como SUPLENTE"));
        tocar("COMPRENDIDO");

        tocarFila(ZUMBA);
        // The message appears at once, without waiting for a request, because Zumba is outside the
        // booking window.
        assertTrue(mensaje().contains("las reservaciones para la clase de ZUMBA 14:00 con Diego, aún no se encuentran habilitadas"));
    }

    @Test
    public void reservarTrasRefrescarseLaListaReservaLaClaseTocada() throws Exception {
        int idSesion = vincular();
        abrir(3);
        // At 10:06 Funcional (10:05) has started, so a refreshed list holds only Spinning and
        // Zumba.
        relojA(10, 6);
        // The reply is fetched from the service now, at 10:06, and is given to the app's held
        // refresh request later.
        demorar(servicio.seguro, "/internet/android/usuario/clase/grupal/cronograma/reservacion/lista/v5", 200,
                enviar(LISTA + "lista/v5", new JSONObject().put("idSesion", idSesion).put("hash", "")).toString());
        // Real time must pass, because the refresh is scheduled on the wall clock.
        Thread.sleep(30000); // the list refreshes 30 s after it arrived
        esperar(() -> llegada.getCount() == 0);
        // The tap happens while the old three-row list is still shown, where row 1 is Spinning.
        tocarFila(SPINNING);
        demora.countDown();
        // After the refresh, Spinning is at row 0, so confirming must still reserve the class that
        // was tapped.
        esperar(() -> lista.getAdapter().getCount() == 2);
        tocar("SI... CONFIRMO");
        esperar(() -> snackbar().equals("Lucía tu reservación ha sido confirmada..."));
        // The service reports a place that already exists for class 101, so the reservation went
        // to Spinning.
        assertEquals("ERROR ACTIVIDAD LUGAR EXISTENTE", enviar(LISTA + "solicitud/v5", new JSONObject().put("idSesion", idSesion).put("idCronograma", 101)).getString("evento"));
    }

    @Test
    public void anularDejaLaClaseSinReservar() throws Exception {
        int idSesion = vincular();
        // Reserves Spinning through the service first, so the list opens with it already reserved.
        enviar(LISTA + "solicitud/v5", new JSONObject().put("idSesion", idSesion).put("idCronograma", 101));
        abrir(3);
        assertTrue(clase(SPINNING).obtenerReservado());
        tocarFila(SPINNING);
        // Tapping a reserved class asks to confirm a cancellation, not a reservation.
        assertTrue(mensaje().contains("¿Lucía confirmas tu anulación a la clase de SPINNING 10:30?"));
        tocar("SI... CONFIRMO");
        esperar(() -> snackbar().equals("Lucía tu anulación ha sido confirmada..."));
        esperar(() -> !clase(SPINNING).obtenerReservado());
    }

    @Test
    public void cadaErrorDeReservaMuestraSuMensaje() throws Exception {
        int idSesion = vincular();
        enviar(LISTA + "solicitud/v5", new JSONObject().put("idSesion", idSesion).put("idCronograma", 101));
        abrir(3);
        // Each case gives the path, the event the service returns and a part of the message shown.
        String[][] casos = {
            {"solicitud", "ERROR ACTIVIDAD CRONOGRAMA INACTIVO", "ha sido cancelada a último momento del cronograma mientras enviabas tu solicitud"},
            {"solicitud", "ERROR ACTIVIDAD CRONOGRAMA INUTILIZABLE", "ha iniciado su sesión mientras enviabas tu solicitud"},
            {"solicitud", "ERROR ACTIVIDAD CRONOGRAMA COMPLETO", "ya se encuentra totalmente completa"},
            {"solicitud", "ERROR ACTIVIDAD LUGAR EXISTENTE", "Tu reservación ya había sido validada"},
            {"solicitud", "ERROR ACTIVIDAD HORARIO SUPERPUESTO", "los horarios se superponen"},
            {"anulacion", "ERROR ACTIVIDAD CRONOGRAMA INACTIVO", "ha sido cancelada a último momento del cronograma mientras enviabas tu anulación"},
            {"anulacion", "ERROR ACTIVIDAD CRONOGRAMA INUTILIZABLE", "ya no es posible anular reservaciones"},
            {"anulacion", "ERROR ACTIVIDAD LUGAR INEXISTENTE", "Al parecer no tenías reservación en esta clase"},
            {"anulacion", "ERROR ACTIVIDAD LUGAR INACTIVO", "Al parecer tenías reservación en esta clase, pero ya fue anulada"},
        };
        for (String[] caso : casos) {
            // Fixes the reply for that path, so the next request gets this event.
            responder(servicio.seguro, "/internet/android/usuario/clase/grupal/cronograma/reservacion/" + caso[0] + "/v5", 200, new JSONObject().put("evento", caso[1]).toString());
            // Requests are made on the unreserved Funcional row and cancellations on the reserved
            // Spinning row.
            confirmar(caso[0].equals("solicitud") ? FUNCIONAL : SPINNING);
            esperar(() -> mensaje().contains(caso[2]));
            // Each message names the class and its time, except the overlap message.
            assertTrue(caso[1], mensaje().contains("FUNCIONAL 10:05") || mensaje().contains("SPINNING 10:30") || caso[1].endsWith("SUPERPUESTO"));
            tocar("COMPRENDIDO");
        }
    }

    @Test
    public void sesionDesconocidaMuestraElErrorDelServicio() throws Exception {
        // No session is stored, so the service rejects the list request and the screen offers a
        // retry.
        abrir(0);
        esperar(() -> mensaje().contains("No se ha conseguido actualizar el cronograma de reservación debido a un error en el servicio Full Fitness"));
        assertNotNull(boton("VOLVER A INTENTAR"));
    }

}
