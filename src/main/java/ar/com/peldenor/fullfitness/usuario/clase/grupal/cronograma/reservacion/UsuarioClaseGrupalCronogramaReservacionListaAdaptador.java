/*
 * Binds a list of class-reservation items to list rows, one row per item, and builds each row in
 * getView from the item's getters. Rows are recycled, so every view that varies is set on every
 * call, including margins and visibility that only some rows need. A section header is placed by
 * comparing each item's ventana flag with the previous item's. The list is held by reference and
 * re-read on each call, so changes to it show once the list view asks for rows again.
 */
package ar.com.peldenor.fullfitness.usuario.clase.grupal.cronograma.reservacion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ar.com.peldenor.fullfitness.R;
import ar.com.peldenor.fullfitness.libreria.Dispositivo;

import java.util.ArrayList;

public class UsuarioClaseGrupalCronogramaReservacionListaAdaptador extends BaseAdapter {
    
    protected Activity activity;
    /**
     * Read directly on every adapter call, so getCount and getView always reflect the list's
     * current contents.
     */
    protected ArrayList<UsuarioClaseGrupalCronogramaReservacionListaItem> reservacionListaArray;

    //==============================================================================================

    //CONSTRUCTOR
    public UsuarioClaseGrupalCronogramaReservacionListaAdaptador(Activity activity, ArrayList<UsuarioClaseGrupalCronogramaReservacionListaItem> reservacionListaArray) {
        super();
        this.activity = activity;
        this.reservacionListaArray = reservacionListaArray;
    }

    //==============================================================================================

    //OBTENER VALORES
    public int getCount() {
        return reservacionListaArray.size();
    }
    public Object getItem(int position) {
        return reservacionListaArray.get(position);
    }
    public long getItemId(int position) {
        // The row id is the item's schedule id, so list selection callbacks receive that id rather
        // than the position.
        return reservacionListaArray.get(position).obtenerIdCronograma();
    }

    //==============================================================================================

    //OBTENER VIEW POR ITEM
    public View getView(int position, View convertView, ViewGroup parent) {
        View vistaActual = convertView;

        // A new row is inflated only when the list view offers no recycled one. A recycled row
        // still holds the previous item's state, so everything below must be set again.
        if(convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vistaActual = layoutInflater.inflate(R.layout.usuario_clase_grupal_cronograma_reservacion_lista_item, null);
        }

        UsuarioClaseGrupalCronogramaReservacionListaItem reservacionListaActual = reservacionListaArray.get(position);
        // At position 0 there is no earlier item, so the current item is used as its own
        // predecessor.
        UsuarioClaseGrupalCronogramaReservacionListaItem reservacionListaAnterior = reservacionListaArray.get((position==0) ? 0 : position-1);


        //SECCION
        LinearLayout seccionPanel = vistaActual.findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_seccionPanel);
        // The header is shown at position 0 and wherever an item with ventana false follows one
        // with ventana true. For ventana flags true, true, false, false, headers appear at rows 0
        // and 2. Every other row hides it.
        TextView seccionTitulo = vistaActual.findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_seccionTitulo);

        //Si no tiene seccion
        if(position!=0 && (reservacionListaActual.obtenerVentana() || !reservacionListaAnterior.obtenerVentana())) {

            //Oculto Seccion
            seccionPanel.setVisibility(View.GONE);

        } else {

            //Muestro la seccion
            LinearLayout.LayoutParams seccionLayout = (LinearLayout.LayoutParams) seccionPanel.getLayoutParams();
            // The first header gets a larger top gap than a header further down the list.
            seccionLayout.setMargins(0, (position==0) ? Dispositivo.padding_15dp : Dispositivo.padding_6dp, 0, 0);
            seccionPanel.setLayoutParams(seccionLayout);

            //Mostrar seccion
            seccionPanel.setVisibility(View.VISIBLE);

            //Titulo de la ventana (disponible o no)
            seccionTitulo.setText((reservacionListaActual.obtenerVentana()) ? "¡Ya puedes reservar!" : "Más adelante...");

        }


        //DATA ITEM - PANEL
        LinearLayout dataPanel = vistaActual.findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataPanel);
        LinearLayout.LayoutParams dataLayout = (LinearLayout.LayoutParams) dataPanel.getLayoutParams();
        // Only the last row gets a bottom margin. Other rows set it back to 0 because a recycled
        // last row would otherwise keep its margin.
        dataLayout.setMargins(0, 0, 0, (position == (this.getCount()-1)) ? Dispositivo.padding_12dp : 0);
        dataPanel.setLayoutParams(dataLayout);


        //DATA ITEM - INDICADOR
        ImageView dataIndicador = vistaActual.findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataIndicador);
        dataIndicador.setBackgroundResource((reservacionListaActual.obtenerVentana()) ? R.drawable.usuario_clase_grupal_cronograma_reservacion_lista_item_data_indicador_activo : R.drawable.usuario_clase_grupal_cronograma_reservacion_lista_item_data_indicador_inactivo);


        //DATA ITEM - IMAGEN
        ImageView dataImagen = vistaActual.findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataImagen);
        // The item's bitmap stays null until establecerImagenBitmap is called, so a row can show
        // no picture at first.
        dataImagen.setImageBitmap(reservacionListaActual.obtenerImagenBitmap());


        //DATA ITEM - ACTIVIDAD
        TextView dataActividad = vistaActual.findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataActividad);
        dataActividad.setText(reservacionListaActual.obtenerActividad());


        //DATA ITEM - HORARIO
        TextView dataTiempo = vistaActual.findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataTiempo);
        dataTiempo.setText(reservacionListaActual.obtenerTiempo());


        //DATA ITEM - CALORIA
        TextView dataCaloria = vistaActual.findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataCaloria);
        dataCaloria.setText(Integer.toString(reservacionListaActual.obtenerCalorias()) + " calorías promedio quemadas");


        //DATA ITEM - MINUTOS
        TextView dataMinuto = vistaActual.findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataMinuto);
        // The room is appended only when its name is non-empty. For example, 45 minutes with no
        // room shows "45 minutos", and with room "A" it shows "45 minutos en A".
        dataMinuto.setText(
                reservacionListaActual.obtenerMinutos() + " minutos" +
                        ((reservacionListaActual.obtenerSalon().isEmpty()) ? "" : " en " + reservacionListaActual.obtenerSalon())
        );


        //DATA ITEM - LUGAR
        TextView dataLugar = vistaActual.findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataLugar);
        // With no main places left, the row shows the class as full plus any substitute places,
        // with singular or plural wording. For quota 20, 5 substitutes and 22 assigned, it shows
        // "CLASE COMPLETA" and "3 lugares suplente disponibles".
        if(reservacionListaActual.obtenerLugarTitularDisponibles() == 0) {
            dataLugar.setText(
                    "CLASE COMPLETA" +
                            ((reservacionListaActual.obtenerLugarSuplenteDisponibles() == 0) ? "" : "\n" + reservacionListaActual.obtenerLugarSuplenteDisponibles() + ((reservacionListaActual.obtenerLugarSuplenteDisponibles() == 1) ? " lugar suplente disponible" : " lugares suplente disponibles"))
            );
        } else {
            dataLugar.setText(
                    reservacionListaActual.obtenerLugarTitularDisponibles() + (reservacionListaActual.obtenerLugarTitularDisponibles() == 1 ? " lugar disponible" : " lugares disponibles")
            );
        }
        // Full classes get an opaque orange text and open ones a half-transparent white, both in
        // ARGB or RGB hex form.
        dataLugar.setTextColor(Color.parseColor((reservacionListaActual.obtenerLugarTitularDisponibles() == 0) ? "#FFB74D" : "#7FFFFFFF"));


        //DATA ITEM - RESERVADO
        TextView dataReservado = vistaActual.findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataReservado);
        // Any designation other than "T" reads as SUPLENTE. The line is hidden unless the item is
        // reserved.
        dataReservado.setText("Reservado como " + ((reservacionListaActual.obtenerDesignacion().equals("T")) ? "TITULAR" : "SUPLENTE"));
        dataReservado.setVisibility((reservacionListaActual.obtenerReservado()) ? View.VISIBLE : View.GONE);


        //DATA ITEM - NIVEL
        ProgressBar dataNivel = vistaActual.findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataNivel);
        // The bar shows the share of main places already taken, not the share still free.
        dataNivel.setProgress(reservacionListaActual.obtenerPorcentajeTitularDisponibles());


        //DATA ITEM - ICONO
        ImageView dataIcono = vistaActual.findViewById(R.id.usuarioClaseGrupalCronogramaReservacionListaItem_dataIcono);
        // Inside the booking window, a reserved item gets the check icon and an unreserved one the
        // teal add-person icon. Outside the window, the grey add-person icon is used whether or
        // not the item is reserved.
        dataIcono.setBackgroundResource((reservacionListaActual.obtenerVentana()) ? (reservacionListaActual.obtenerReservado()) ? R.drawable.icono_echo_80cbc4 : R.drawable.icono_persona_sumar_80cbc4 : R.drawable.icono_persona_sumar_616161);


        return vistaActual;

    }

}
