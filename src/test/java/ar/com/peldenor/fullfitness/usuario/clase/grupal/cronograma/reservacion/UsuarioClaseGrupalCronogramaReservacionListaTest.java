/*
 * Checks two things against fixed sample classes. First, the counts, percentage, activity name,
 * time strings and reserved flag that a list item derives from its constructor values. Second, the
 * rows that the list adapter inflates for three items: section headers, seat text and colour,
 * reservation label, progress level and duration. The adapter test needs Robolectric to supply a
 * real Activity, because inflating the rows needs one.
 */
package ar.com.peldenor.fullfitness.usuario.clase.grupal.cronograma.reservacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ar.com.peldenor.fullfitness.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsuarioClaseGrupalCronogramaReservacionListaTest {

    /**
     * Builds an item that differs only in window flag, start time, titular quota, substitute
     * quota, assigned count and reservation code. Everything else is fixed, including the 45
     * minutes that the duration assertion expects.
     */
    private static UsuarioClaseGrupalCronogramaReservacionListaItem clase(boolean ventana, String inicio, int titulares, int suplentes, int asignados, String reservacion) {
        return new UsuarioClaseGrupalCronogramaReservacionListaItem(1, ventana, "Yoga", inicio, 200, 45, "", titulares, suplentes, asignados, 10, false, "Pérez", "Carla", "Carla", "F", 1, reservacion);
    }

    @Test
    public void lugaresPorcentajeYHorarioDelItem() {
        // Here 12 people are assigned against 10 titular places and 3 substitute places. Titular
        // availability is expected to stop at 0 rather than reach -2, and substitute availability
        // is expected to be 10 + 3 - 12 = 1.
        UsuarioClaseGrupalCronogramaReservacionListaItem sobrecupo = clase(true, "0930", 10, 3, 12, "S");
        assertEquals(0, sobrecupo.obtenerLugarTitularDisponibles());
        assertEquals(1, sobrecupo.obtenerLugarSuplenteDisponibles());
        // The percentage follows occupied titular places, capped at 100: 12 of 10 gives 100 here,
        // and 1 of 3 gives 33 below, using integer division.
        assertEquals(100, sobrecupo.obtenerPorcentajeTitularDisponibles());
        assertEquals("YOGA", sobrecupo.obtenerActividad());
        assertEquals("09:30", sobrecupo.obtenerTiempo());
        // "0930" is expected to lose its leading zero in the short form, and "1400" below is
        // expected to lose its ":00" as well, leaving "14".
        assertEquals("9:30", sobrecupo.obtenerTiempoReducido());
        assertTrue(sobrecupo.obtenerReservado());

        UsuarioClaseGrupalCronogramaReservacionListaItem libre = clase(true, "1400", 3, 2, 1, "N");
        assertEquals(2, libre.obtenerLugarTitularDisponibles());
        assertEquals(2, libre.obtenerLugarSuplenteDisponibles());
        assertEquals(33, libre.obtenerPorcentajeTitularDisponibles());
        assertEquals("14", libre.obtenerTiempoReducido());
        assertFalse(libre.obtenerReservado());
        // A titular quota of 0 is expected to count as fully occupied (100) and not to fail by
        // dividing by zero.
        assertEquals(100, clase(true, "0800", 0, 0, 0, "N").obtenerPorcentajeTitularDisponibles());
    }

    @Test
    public void adaptadorSeccionesLugaresYReservacion() {
        // setup() takes the activity through create, start and resume, so its context can inflate
        // the row layout.
        Activity actividad = Robolectric.buildActivity(Activity.class).setup().get();
        UsuarioClaseGrupalCronogramaReservacionListaAdaptador adaptador = new UsuarioClaseGrupalCronogramaReservacionListaAdaptador(actividad, new ArrayList<>(Arrays.asList(
                clase(true, "1000", 10, 3, 4, "N"), clase(false, "1100", 10, 3, 11, "S"), clase(false, "1200", 10, 1, 10, "T"))));
        View[] filas = new View[3];
        // Each row is built with a null convertView, so the adapter must inflate a new view each
        // time. A separate FrameLayout serves as each row's parent.
        for (int i = 0; i < 3; i++) filas[i] = adaptador.getView(i, null, new FrameLayout(actividad));

        // The first row opens the section of classes whose window flag is true. The second row has
        // the flag false and opens the second section. The third row also has it false, so its
        // header is expected to be hidden.
        assertEquals(View.VISIBLE, filas[0].findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_seccionPanel).getVisibility());
        assertEquals("¡Ya puedes reservar!", texto(filas[0], R.id.usuarioClaseGrupalCronogramaReservacionListaItem_seccionTitulo));
        assertEquals("Más adelante...", texto(filas[1], R.id.usuarioClaseGrupalCronogramaReservacionListaItem_seccionTitulo));
        assertEquals(View.GONE, filas[2].findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_seccionPanel).getVisibility());

        // There are 10 titular places and 4 assigned, giving 6 free. Such a row uses the
        // translucent white colour, while a full class uses orange.
        assertEquals("6 lugares disponibles", texto(filas[0], R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataLugar));
        assertEquals(Color.parseColor("#7FFFFFFF"), ((TextView) filas[0].findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataLugar)).getCurrentTextColor());
        // With 11 assigned out of 10 titular places, the substitute count is 10 + 3 - 11 = 2. The
        // third row, with 10 assigned and 1 substitute place, expects the singular wording "lugar"
        // and "disponible".
        assertEquals("CLASE COMPLETA\n2 lugares suplente disponibles", texto(filas[1], R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataLugar));
        assertEquals(Color.parseColor("#FFB74D"), ((TextView) filas[1].findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataLugar)).getCurrentTextColor());
        assertEquals("CLASE COMPLETA\n1 lugar suplente disponible", texto(filas[2], R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataLugar));

        // Code "N" hides the reservation label, "S" reads SUPLENTE and "T" reads TITULAR.
        assertEquals(View.GONE, filas[0].findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataReservado).getVisibility());
        assertEquals("Reservado como SUPLENTE", texto(filas[1], R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataReservado));
        assertEquals("Reservado como TITULAR", texto(filas[2], R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataReservado));
        assertEquals(View.VISIBLE, filas[2].findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataReservado).getVisibility());
        // The progress level follows the same occupied-percentage rule: 4 of 10 gives 40.
        assertEquals(40, ((ProgressBar) filas[0].findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataNivel)).getProgress());
        assertEquals("45 minutos", texto(filas[0], R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataMinuto));
    }

    /**
     * Assumes that the id belongs to a TextView in the row. Otherwise the cast fails, or
     * findViewById gives null and the call fails.
     */
    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

}
