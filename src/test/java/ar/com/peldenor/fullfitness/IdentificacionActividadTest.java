/*
 * Tests the identification screen: requesting a PIN for the test member's phone, authenticating
 * with the PIN the service issued, and the checks done on input before anything is sent. Each test
 * calls setup on the controller first. The tests check the saved values only after pausing the
 * screen, because the screen writes them then.
 */
package ar.com.peldenor.fullfitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class IdentificacionActividadTest extends Escenario {

    private static final String MOVIL = "1155550001";

    /**
     * The activity is built but not created. Each test calls setup before touching views.
     */
    private final ActivityController<IdentificacionActividad> controlador = Robolectric.buildActivity(IdentificacionActividad.class);

    private IdentificacionActividad pantalla() {
        return controlador.get();
    }

    /**
     * The text is set before the click, so the button's handler reads the new input.
     */
    private void escribir(int id, String texto, int boton) {
        ((EditText) pantalla().findViewById(id)).setText(texto);
        pantalla().findViewById(boton).performClick();
    }

    /**
     * Waits for the service to confirm the request, then dismisses the dialog so the next step
     * finds no open dialog.
     */
    private void solicitarPIN() throws Exception {
        escribir(R.id.identificacion_movilNumeroEditor, MOVIL, R.id.identificacion_movilNumeroBoton);
        esperar(() -> mensaje().contains("Ya estamos enviándote tu PIN de membresía"));
        tocar("COMPRENDIDO");
    }

    @Test
    public void solicitudDePINGuardaElNumero() throws Exception {
        controlador.setup();
        solicitarPIN();
        // The service has issued a six-digit PIN for the number.
        assertEquals(6, servicio.pines.get(MOVIL).length());
        // The number is saved when the screen pauses, so it is checked only after the pause.
        controlador.pause();
        assertEquals(MOVIL, RuntimeEnvironment.getApplication().getSharedPreferences("preferencias", Context.MODE_PRIVATE).getString("IdentificacionMovilNumero", ""));
    }

    @Test
    public void PINCorrectoIngresaALaCuenta() throws Exception {
        controlador.setup();
        solicitarPIN();
        // Sends back the PIN that the service recorded.
        escribir(R.id.identificacion_pinNumeroEditor, servicio.pines.get(MOVIL), R.id.identificacion_pinNumeroBoton);
        esperar(() -> mensaje().contains("Tu membresía al gimnasio ha sido validada.\n\n¡Bienvenida Lucía!"));
        tocar("INGRESAR A MI CUENTA");
        // The member's screen starts only after the dialog's button is tapped.
        assertEquals(UsuarioActividad.class.getName(), shadowOf(pantalla()).getNextStartedActivity().getComponent().getClassName());
        controlador.pause();
        assertEquals("Lucía", RuntimeEnvironment.getApplication().getSharedPreferences("preferencias", Context.MODE_PRIVATE).getString("MiembroAlias", ""));
    }

    @Test
    public void comprobacionesAntesDeEnviar() throws Exception {
        controlador.setup();
        // A PIN entered before any PIN was requested is refused, with no request sent.
        escribir(R.id.identificacion_pinNumeroEditor, "123456", R.id.identificacion_pinNumeroBoton);
        assertTrue(mensaje().contains("Aún no has solicitado tu PIN de membresía"));
        tocar("COMPRENDIDO");
        // Both an empty field and a number containing hyphens get the "not entered" message, not
        // the "invalid" one.
        for (String movil : new String[]{"", "11-5555-0001"}) {
            escribir(R.id.identificacion_movilNumeroEditor, movil, R.id.identificacion_movilNumeroBoton);
            assertTrue(mensaje().contains("No has ingresado tu número de teléfono móvil"));
            tocar("COMPRENDIDO");
        }
        // Nine digits and fourteen digits are both rejected, while the ten-digit MOVIL is
        // accepted.
        for (String movil : new String[]{"115555000", "11555500011234"}) {
            escribir(R.id.identificacion_movilNumeroEditor, movil, R.id.identificacion_movilNumeroBoton);
            assertTrue(mensaje().contains("no es un número de teléfono válido"));
            tocar("COMPRENDIDO");
        }
        solicitarPIN();
        // Asking for a PIN again after one has been sent is refused on the device.
        escribir(R.id.identificacion_movilNumeroEditor, MOVIL, R.id.identificacion_movilNumeroBoton);
        assertTrue(mensaje().contains("Ya te fue enviado tu PIN de membresía"));
        tocar("COMPRENDIDO");
        // A five-digit PIN is invalid, which matches the six digits the service issues.
        escribir(R.id.identificacion_pinNumeroEditor, "12345", R.id.identificacion_pinNumeroBoton);
        assertTrue(mensaje().contains("no es un número de PIN válido"));
        tocar("COMPRENDIDO");
        escribir(R.id.identificacion_pinNumeroEditor, "", R.id.identificacion_pinNumeroBoton);
        assertTrue(mensaje().contains("No has ingresado tu PIN de membresía"));
    }

}
