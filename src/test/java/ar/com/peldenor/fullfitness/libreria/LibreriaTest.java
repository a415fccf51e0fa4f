/*
 * Tests two helper classes under Robolectric, without the shared test setup. It checks each
 * network state that Red.estadoConexion can report, and checks Paquete round trips with and
 * without a given body length.
 */
package ar.com.peldenor.fullfitness.libreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibreriaTest {

    @Test
    @SuppressWarnings("deprecation")
    public void estadosDeLaRed() {
        Application aplicacion = RuntimeEnvironment.getApplication();
        // No permissions have been granted to the fresh application yet, so the check stops at the
        // first permission.
        assertEquals("RED_ERROR_PERMISO_INTERNET", Red.estadoConexion(aplicacion));
        shadowOf(aplicacion).grantPermissions(Manifest.permission.INTERNET);
        assertEquals("RED_ERROR_PERMISO_ESTADO", Red.estadoConexion(aplicacion));
        shadowOf(aplicacion).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Robolectric's default active network reports that it is connected.
        assertEquals("RED_CONEXION_ACTIVO", Red.estadoConexion(aplicacion));
        // With no active network, the null branch reports the inactive state.
        shadowOf((ConnectivityManager) aplicacion.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("RED_CONEXION_INACTIVO", Red.estadoConexion(aplicacion));
    }

    @Test
    public void paqueteConLongitudYSinElla() throws Exception {
        String json = "{\"evento\":\"OK\",\"miembro\":[1,\"Núñez\"]}";
        byte[] paquete = Paquete.empaquetarJSON(json);
        // -1 means no length was given, so the whole stream is read.
        assertEquals(json, Paquete.desempaquetarJSON(-1, new ByteArrayInputStream(paquete)));
        // With a length, only that many bytes are read, and a shorter body fails.
        ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
        cuerpo.write(paquete);
        // Extra bytes after the gzip body check that a given length limits what is read.
        cuerpo.write("resto".getBytes());
        ByteArrayInputStream entrada = new ByteArrayInputStream(cuerpo.toByteArray());
        assertEquals(json, Paquete.desempaquetarJSON(paquete.length, entrada));
        // The five bytes of "resto" are still unread.
        assertEquals(5, entrada.available());
        // Asking for one byte more than the body holds makes readFully reach the end of the
        // stream.
        assertThrows(EOFException.class, () -> Paquete.desempaquetarJSON(paquete.length + 1, new ByteArrayInputStream(paquete)));
    }

}
