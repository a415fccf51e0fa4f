/*
 * Shows a list of group classes open for reservation, keeps it current by polling a server, and
 * lets the member request or cancel a place in a class. A one-shot Timer posts to the main thread,
 * and that starts the list task. The task rebuilds the shared item list, starts instructor image
 * downloads and schedules the next poll, so polling goes on only while each result reschedules it.
 * Tapping an item pauses polling and opens a confirmation dialog; its answer starts the request or
 * cancellation task, whose outcomes mostly restart polling or close the activity. onResume resets
 * the list hash and starts polling, and onPause stops the timer and cancels the tasks.
 */
package ar.com.peldenor.fullfitness.usuario.clase.grupal.cronograma.reservacion;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.peldenor.fullfitness.R;
import ar.com.peldenor.fullfitness.UsuarioActividad;
import ar.com.peldenor.fullfitness.libreria.HTML;
import ar.com.peldenor.fullfitness.libreria.Paquete;
import ar.com.peldenor.fullfitness.libreria.Red;
import ar.com.peldenor.fullfitness.libreria.Tiempo;
import ar.com.peldenor.fullfitness.libreria.Ubicacion;
import ar.com.peldenor.fullfitness.libreria.Vibrador;

import java.io.BufferedOutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment state lives in instance fields that the timer, the dialogs and the three AsyncTask
 * subclasses read and write from the main thread. The exceptions are doInBackground bodies, which
 * only read fields and the static preferences kept in UsuarioActividad.
 */
public class UsuarioClaseGrupalCronogramaReservacionFragmento extends Fragment {
    /**
     * Root view inflated in onCreateView, kept so that Snackbar messages from the request and
     * cancellation tasks have a view to anchor to.
     */
    View view;
    // Temporizador
    private Timer listaReservacionTemporizador = null;
    // Vistas
    private TextView listaNulo;
    // Listas
    private UsuarioClaseGrupalCronogramaReservacionListaAdaptador reservacionListaAdaptador;
    /**
     * Backing list handed to the adapter in onCreateView. Every change to it is followed by
     * notifyDataSetChanged so the ListView redraws. The click handler reads items from this same
     * list by position.
     */
    private ArrayList<UsuarioClaseGrupalCronogramaReservacionListaItem> reservacionListaArray;
    // Parámetros de la lista
    private String reservacionListaHash = "";
    // Tareas asíncronas
    listaReservacionHTTPTareaAsincrona listaReservacionHTTP;
    /**
     * Holds only the most recent request task, so onPause can cancel it. An older instance started
     * earlier is no longer referenced here.
     */
    solicitudReservacionHTTPTareaAsincrona solicitudReservacionHTTP;
    /**
     * Same role as the request task field, for the latest cancellation task.
     */
    anulacionReservacionHTTPTareaAsincrona anulacionReservacionHTTP;
    @Override
    public void onCreate(Bundle savedInstanceBundle)
    {
        super.onCreate(savedInstanceBundle);
    }
    /**
     * Inflates the layout, wires the list to its adapter and empty view, and installs the tap
     * handler. It starts no network work; the first load is triggered from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup visualizadorGrupo, Bundle savedInstanceState)
    {
        // Escenografía
        view=layoutInflater.inflate(R.layout.usuario_clase_grupal_cronograma_reservacion_fragmento,visualizadorGrupo,false);
        // This TextView is both the empty-list placeholder and the status line. Its text is
        // switched between "Actualizando...", the no-classes message and the error labels.
        listaNulo=view.findViewById(R.id.usuarioClaseGrupalCronogramaReservacionFragmento_listaNulo);
        // Lista
        reservacionListaArray=new ArrayList<>();
        // The adapter receives the same ArrayList instance that the list task later clears and
        // refills, which is why the fragment never replaces reservacionListaArray after this
        // point.
        reservacionListaAdaptador=new UsuarioClaseGrupalCronogramaReservacionListaAdaptador(getActivity(),reservacionListaArray);
        final ListView listaItem=view.findViewById(R.id.usuarioClaseGrupalCronogramaReservacionFragmento_listaItem);
        listaItem.setAdapter(reservacionListaAdaptador);
        // When the backing list is empty the ListView shows listaNulo instead, so clearing the
        // list on errors or on NULO makes the status text visible.
        listaItem.setEmptyView(listaNulo);
        // A tap pauses polling before anything else, so that a refresh cannot clear or reorder the
        // list while the member is looking at a dialog about one of its items.
        listaItem.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adaptadorVistaItemPadre, View vistaItem, final int position, long idFila)
            {
                // Cancels the pending one-shot poll. Polling resumes only from a dialog button or
                // from the outcome of the task the dialog starts.
                listaReservacionTemporizadorFinalizar();
                final UsuarioClaseGrupalCronogramaReservacionListaItem item=reservacionListaArray.get(position);
                AlertDialog.Builder mensaje=new AlertDialog.Builder(getActivity());
                // The dialog cannot be dismissed by back or by an outside touch, so one of its
                // buttons always runs. Each button either restarts the timer or starts a task that
                // restarts it.
                mensaje.setCancelable(false);
                // When the item's window flag is true the member can act on it. When false, the
                // else branch only shows an informational message and resumes polling.
                if(item.obtenerVentana())
                {
                    mensaje.setTitle(HTML.cargarString((item.obtenerReservado() ? "Anular" : "Solicitar")+" mi reservación"));
                    mensaje.setMessage(HTML.cargarString("¿<b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> confirmas tu "+(item.obtenerReservado() ? "anulación" : "reservación")+" a la clase de <b>"+item.obtenerActividad()+" "+item.obtenerTiempo()+"</b>?"));
                    // On confirmation no timer is restarted here. The request or cancellation task
                    // restarts polling itself from its onPostExecute once the server has answered.
                    mensaje.setPositiveButton("SI... CONFIRMO",new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface cuadroMensaje, int idSeleccion)
                        {
                            // An item already reserved by the member leads to the cancellation
                            // endpoint; otherwise a new reservation is requested. The same flag
                            // also chose the dialog title and wording above.
                            if(item.obtenerReservado())
                                {
                                // Iniciar solicitud HTTP
                                anulacionReservacionHTTP=new anulacionReservacionHTTPTareaAsincrona();
                                // The item itself is passed to the task, which reads the schedule
                                // id, activity name and time from it on the background thread.
                                anulacionReservacionHTTP.execute(item);
                            }
                            else
                            {
                                // Iniciar solicitud HTTP
                                solicitudReservacionHTTP=new solicitudReservacionHTTPTareaAsincrona();
                                solicitudReservacionHTTP.execute(item);
                            }
                        }
                    });
                    // Declining leaves the list as it was and resumes the normal 30-second polling
                    // interval.
                    mensaje.setNegativeButton("NO",new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface mensaje, int id)
                        {
                            // Reschedules with the same delay used after a successful load, not
                            // immediately, because nothing has changed on the server side.
                            listaReservacionTemporizadorInicializar(30f);
                        }
                    });
                }
                else
                {
                    // Reached when the window flag is false. The message tells the member that
                    // reservations open one hour before the class starts, and no network request
                    // is made.
                    mensaje.setTitle(HTML.cargarString("Solicitar mi reservación"));
                    mensaje.setMessage(HTML.cargarString("<b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> las reservaciones para la clase de <b>"+item.obtenerActividad()+" "+item.obtenerTiempo()+"</b> con <b>"+item.obtenerInstructorAlias()+"</b>, aún no se encuentran habilitadas.<br/><br/>Recuerda... <b>una hora antes</b> de dar inicio la clase, las reservaciones se habilitarán, y a partir de ese momento ya podrás solicitar tu lugar."));
                    mensaje.setPositiveButton("COMPRENDIDO",new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface mensaje, int id)
                        {
                            // Acknowledging the message resumes polling 30 seconds later, so a
                            // window that opens in the meantime shows up on the next load.
                            listaReservacionTemporizadorInicializar(30f);
                        }
                    });
                }
                // Shown after the timer has already been stopped, so no poll can fire while the
                // dialog is open.
                mensaje.show();
            }
        });
        return view;
    }
    /**
     * Each time the fragment becomes visible the list is emptied and the hash forgotten, so the
     * first request after resuming carries an empty hash and the list is rebuilt from the server's
     * answer.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Título del ActionBar
        getActivity().setTitle("Clases Grupales · Reservaciones");
        // Restaurar lista
        reservacionListaArray.clear();
        // Tells the adapter the list is now empty, so stale rows from before the pause are not
        // shown while the first request runs.
        reservacionListaAdaptador.notifyDataSetChanged();
        // Resetting to the empty string means the next request sends no previous hash, and it also
        // makes listaReservacionTemporizadorInicializar show "Actualizando..." rather than keeping
        // a no-classes message.
        reservacionListaHash="";
        // Listar
        listaReservacionTemporizadorInicializar(0);
    }
    /**
     * Stops every source of further work: the pending poll and any running list, request or
     * cancellation task. Image downloads are not referenced by a field and are not cancelled here.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // Detener temporizadores
        listaReservacionTemporizadorFinalizar();
        // Detener tareas asíncronas
        if(listaReservacionHTTP!=null)
        {
            // cancel(true) interrupts the background thread if it is running, and AsyncTask then
            // calls onCancelled instead of onPostExecute. So no result dialog or reschedule
            // happens after the pause.
            listaReservacionHTTP.cancel(true);
        }
        if(solicitudReservacionHTTP!=null)
        {
            // For the request task, onCancelled dismisses its progress dialog, which otherwise
            // would stay on screen because it was created as non-cancelable.
            solicitudReservacionHTTP.cancel(true);
        }
        if(anulacionReservacionHTTP!=null)
        {
            // Same as for the request task: cancelling routes through onCancelled, which dismisses
            // the cancellation progress dialog.
            anulacionReservacionHTTP.cancel(true);
        }
    }
    // Temporizadores
    private class listaReservacionTemporizadorTarea extends TimerTask
    {
        /**
         * Timer runs its tasks on its own background thread, while an AsyncTask must be created
         * and executed on the main thread. This Handler bound to the main Looper moves the start
         * of the list task there.
         */
        Handler handler=new Handler(Looper.getMainLooper());
        @Override
        public void run()
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Iniciar solicitud HTTP
                    listaReservacionHTTP=new listaReservacionHTTPTareaAsincrona();
                    // Stores the new task in the field before it runs, so onPause can cancel it.
                    // Replacing the field drops the reference to any earlier list task.
                    listaReservacionHTTP.execute();
                }
            });
        }
    }
    /**
     * Schedules a single list refresh after retraso seconds. It cancels any pending refresh first,
     * so at most one poll is pending through this field. Polling is not periodic: each list result
     * calls this again with 30, 60 or 1 second, and taps and task results call it with 0, 1 or 30.
     */
    private void listaReservacionTemporizadorInicializar(float retraso)
    {
        // Detener temporizador
        listaReservacionTemporizadorFinalizar();
        // Informar
        if(reservacionListaHash.equals("NULO") == false)
        {
            // The "NULO" hash means the server said there are no more classes. Skipping the update
            // keeps that explanatory message on the empty view instead of replacing it with
            // "Actualizando..." on every 60-second poll.
            listaNulo.setText("Actualizando...");
        }
        // Activar temporizador
        listaReservacionTemporizador=new Timer();
        // A Timer cannot be reused after cancel, so a fresh one is created each time. The delay is
        // converted from seconds to milliseconds: 30f gives 30000 ms, 1f gives 1000 ms, and 0f
        // schedules the task to run at once.
        listaReservacionTemporizador.schedule(new listaReservacionTemporizadorTarea(),(long)(retraso * 1000f));
    }
    /**
     * Cancels the current Timer, discarding its pending task and ending its thread. The field
     * keeps the cancelled instance until listaReservacionTemporizadorInicializar replaces it.
     */
    private void listaReservacionTemporizadorFinalizar()
    {
        // Detener temporizador
        if(listaReservacionTemporizador != null)
        {
            // Timer.cancel does not stop a task whose run has already begun. A run that has
            // already posted to the Handler will still start the list task on the main thread.
            listaReservacionTemporizador.cancel();
        }
    }
    // Tarea asíncrona HTTP de imagen de lista
    private class listaReservacionImagenHTTPTareaAsincrona extends AsyncTask<UsuarioClaseGrupalCronogramaReservacionListaItem,Void,Bitmap>
    {
        // Variables
        UsuarioClaseGrupalCronogramaReservacionListaItem item;
        /**
         * Copied from the item in doInBackground, so the URL and the fallback image choice use the
         * values the item had when the download started.
         */
        int idInstructor;
        String instructorSexo;
        int instructorActualizacion;
        /**
         * Downloads one instructor's photo and returns a Bitmap for the item. On a non-200 status
         * or any exception it falls back to a bundled placeholder: the female drawable when the
         * sex code is "F", the male drawable for any other value.
         */
        @Override
        protected Bitmap doInBackground(UsuarioClaseGrupalCronogramaReservacionListaItem... variables)
        {
            HttpURLConnection cliente=null;
            Bitmap imagen=null;
            // Obtener ítem
            item=variables[0];
            // Obtener valores
            idInstructor=item.obtenerIdInstructor();
            instructorSexo=item.obtenerInstructorSexo();
            instructorActualizacion=item.obtenerInstructorActualizacion();
            try
            {
                // The update counter is sent as a query parameter, so the URL differs whenever the
                // counter changes. Responses cached under the older URL are then not reused for
                // the new photo.
                URL url=new URL("http://servidor.example/universal/android/recurso/dibujable/usuario/perfil/imagen/" + Integer.toString(idInstructor) + ".jpg?a=" + Integer.toString(instructorActualizacion));
                cliente=(HttpURLConnection)url.openConnection();
                cliente.setRequestMethod("GET");
                cliente.setDoInput(true);
                cliente.setDoOutput(false);
                cliente.setConnectTimeout(30*1000);
                cliente.setReadTimeout(60*1000);
                // Unlike the POST requests, this GET allows the connection to use a response
                // cache, since the URL already changes whenever the photo is updated.
                cliente.setUseCaches(true);
                cliente.connect();
                // decodeStream returns null when the body cannot be decoded as an image, and in
                // that case the null value is what gets handed to the item.
                if(cliente.getResponseCode()==HttpURLConnection.HTTP_OK)
                {
                    imagen=BitmapFactory.decodeStream(cliente.getInputStream());
                }
                // getResponseCode is read again here; HttpURLConnection returns the same status it
                // already received, so exactly one of the two branches assigns the image.
                if(cliente.getResponseCode()!=HttpURLConnection.HTTP_OK)
                {
                    imagen=BitmapFactory.decodeResource(getResources(),instructorSexo.equals("F") ? R.drawable.imagen_miembro_femenino : R.drawable.imagen_miembro_masculino);
                }
            }
            catch(Exception e)
            {
                // Any failure, including a timeout after 30 seconds to connect or 60 seconds to
                // read, ends with the placeholder rather than leaving the row without an image.
                imagen=BitmapFactory.decodeResource(getResources(),instructorSexo.equals("F") ? R.drawable.imagen_miembro_femenino : R.drawable.imagen_miembro_masculino);
            }
            finally
            {
                // Disconnect runs whether or not the download succeeded, releasing the connection
                // opened above.
                if(cliente!=null)
                {
                    cliente.disconnect();
                }
            }
            // Returned value goes to onPostExecute on the main thread, which attaches it to the
            // item captured at the start.
            return imagen;
        }
        /**
         * Runs on the main thread, so it can mutate the item and notify the adapter. The item is
         * the object from the list at the time the download started.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // Establecer imagen
            item.establecerImagenBitmap(bitmap);
            // Actualizar lista
            reservacionListaAdaptador.notifyDataSetChanged();
        }
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }
    }
    // Tarea asíncrona HTTP de cronograma de reservación
    private class listaReservacionHTTPTareaAsincrona extends AsyncTask<Void,Void,String>
    {
        /**
         * onPreExecute runs on the main thread before doInBackground. A location lookup is started
         * here, and doInBackground later reads it with Ubicacion.leerLocalizacion.
         */
        @Override
        protected void onPreExecute()
        {
            // Obtener ubicación
            Ubicacion.obtenerLocalizacion(getActivity());
        }
        /**
         * Produces a JSON string with at least an "evento" key that onPostExecute branches on.
         * Network and HTTP failures are turned into synthetic event objects here instead of being
         * thrown, so onPostExecute has one path for all results.
         */
        @Override
        protected String doInBackground(Void... parametros)
        {
            HttpURLConnection cliente=null;
            JSONObject paqueteJSON=new JSONObject();
            String respuesta=null;
            // Verificar estado de la conexión
            switch(Red.estadoConexion(getActivity()))
            {
                // Three connection states reported by Red.estadoConexion short-circuit the
                // request: no request is sent, the attempt counter is not incremented, and the
                // state name is returned as the event.
                case "RED_ERROR_PERMISO_INTERNET" : respuesta="{\"evento\":\"RED_ERROR_PERMISO_INTERNET\"}"; break;
                case "RED_ERROR_PERMISO_ESTADO" : respuesta="{\"evento\":\"RED_ERROR_PERMISO_ESTADO\"}"; break;
                case "RED_CONEXION_INACTIVO" : respuesta="{\"evento\":\"RED_CONEXION_INACTIVO\"}"; break;
                // Any other state string from Red.estadoConexion is treated as usable, and the
                // request is built and sent.
                default :
                {
                    // Empaquetar JSON
                    try
                    {
                        // Payload carries the client time in milliseconds, the session id saved in
                        // UsuarioActividad, the last list hash, and the location read after
                        // onPreExecute started the lookup.
                        paqueteJSON.put("tiempo",System.currentTimeMillis());
                        paqueteJSON.put("idSesion",UsuarioActividad.preferenciaAccesoIDSesion);
                        // Sending the hash of the list already shown lets the server reply 304
                        // when nothing changed, which the code below maps to the HTTP_CACHE event.
                        // An empty hash comes after onResume or an error.
                        paqueteJSON.put("hash",reservacionListaHash);
                        paqueteJSON.put("ubicacion",Ubicacion.leerLocalizacion());
                        // Guardar intento
                        UsuarioActividad.preferenciaUsuarioClaseGrupalReservacionListaIntento++;
                        // The attempt counter is a static field in UsuarioActividad, incremented
                        // just before each request that gets past the connection check and sent
                        // with it.
                        paqueteJSON.put("intento",UsuarioActividad.preferenciaUsuarioClaseGrupalReservacionListaIntento);
                    }
                    catch(JSONException error){}
                    // Runs even if building the JSON failed, since that JSONException is
                    // swallowed. The request then goes out with whatever fields were put before
                    // the failure.
                    try
                    {
                        URL url=new URL("https://servidor.example/internet/android/usuario/clase/grupal/cronograma/reservacion/lista/v5");
                        // The JSON text is turned into a byte array by Paquete.empaquetarJSON. Its
                        // length is needed before connecting for the fixed-length streaming mode
                        // set below.
                        byte[] paquete=Paquete.empaquetarJSON(paqueteJSON.toString());
                        cliente=(HttpURLConnection)url.openConnection();
                        cliente.setRequestMethod("POST");
                        cliente.setDoInput(true);
                        cliente.setDoOutput(true);
                        cliente.setConnectTimeout(30*1000);
                        cliente.setReadTimeout(30*1000);
                        cliente.setUseCaches(false);
                        cliente.setRequestProperty("Content-Type","application/octet-stream");
                        // Declaring the exact body length lets HttpURLConnection stream the bytes
                        // without buffering the whole body. It has to be set before connect, and
                        // the write must match that length.
                        cliente.setFixedLengthStreamingMode(paquete.length);
                        cliente.connect();
                        BufferedOutputStream peticionHTTP=new BufferedOutputStream(cliente.getOutputStream());
                        peticionHTTP.write(paquete);
                        peticionHTTP.flush();
                        // Closing the output stream completes the request body; reading the
                        // response code afterwards makes the connection wait for the server's
                        // answer.
                        peticionHTTP.close();
                        if(cliente.getResponseCode()==HttpURLConnection.HTTP_OK)
                        {
                            // Only a 200 response is read. The body is decoded by
                            // Paquete.desempaquetarJSON using the declared Content-Length, and the
                            // result is expected to be the server's JSON with its own "evento".
                            respuesta=Paquete.desempaquetarJSON(cliente.getContentLength(),cliente.getInputStream());
                        }
                        // A 304 means the list for the sent hash has not changed. It becomes
                        // HTTP_CACHE, and onPostExecute reschedules without touching the list.
                        if(cliente.getResponseCode()==HttpURLConnection.HTTP_NOT_MODIFIED)
                        {
                            respuesta="{\"evento\":\"HTTP_CACHE\"}";
                        }
                        // Any status other than 200 or 304, for example 500 or 404, is reported as
                        // a server error.
                        if(cliente.getResponseCode()!=HttpURLConnection.HTTP_OK && cliente.getResponseCode()!=HttpURLConnection.HTTP_NOT_MODIFIED)
                        {
                            respuesta="{\"evento\":\"HTTP_ERROR_SERVIDOR\"}";
                        }
                    }
                    catch(SocketTimeoutException error)
                    {
                        // SocketTimeoutException has to be caught before the general Exception
                        // clause; in the reverse order the subclass clause would be unreachable
                        // and the code would not compile.
                        respuesta="{\"evento\":\"HTTP_ERROR_CONEXION_TIEMPO_AGOTADO\"}";
                    }
                    catch(Exception error)
                    {
                        respuesta="{\"evento\":\"HTTP_ERROR_INDEFINIDO\"}";
                    }
                    finally
                    {
                        // Disconnect runs on every path that opened a connection, including the
                        // timeout and generic-error paths.
                        if(cliente!=null)
                        {
                            cliente.disconnect();
                        }
                    }
                }
            }
            // Stays null only if Paquete.desempaquetarJSON returns null for a 200 response; every
            // other path assigns a JSON string.
            return respuesta;
        }
        /**
         * Branches on the event: OK rebuilds the list and polls again in 30 s, NULO shows the
         * no-classes text and polls in 60 s, HTTP_CACHE polls in 60 s, and RED or HTTP_ERROR
         * events show a blocking dialog. An event matching none of these schedules nothing. A
         * parse failure shows an exit-only dialog.
         */
        @Override
        protected void onPostExecute(String respuesta)
        {
            try
            {
                // Desempaquetar JSON
                JSONObject paqueteJSON=new JSONObject(respuesta);
                // Evento recibido
                String evento=paqueteJSON.getString("evento");
                // The list arrives as a JSON string inside the "lista" key, so it is parsed a
                // second time into a JSONArray. That array is flat, with no nested object per
                // class.
                if(evento.equals("OK"))
                {
                    // Desempaquetar lista
                    JSONArray listaArray=new JSONArray(paqueteJSON.getString("lista"));
                    // Restaurar lista
                    reservacionListaArray.clear();
                    // Crear ítems de lista
                    for(int contadorIndice=0; contadorIndice < listaArray.length(); contadorIndice+=18)
                    {
                        // The array is read in strides of 18 values per class, field order fixed
                        // by position. Class k starts at index 18*k: with 36 values, the loop
                        // reads items starting at 0 and 18, then stops at 36. A length that is not
                        // a multiple of 18 makes a getInt or getString throw, which lands in the
                        // catch below.
                        int idCronograma=listaArray.getInt(contadorIndice);
                        // Flags come as integers: exactly 1 means true, and any other number means
                        // false.
                        boolean ventana=false; if(listaArray.getInt(contadorIndice + 1)==1){ ventana=true; }
                        String actividadNombre=listaArray.getString(contadorIndice + 2);
                        String horaInicioAcortado=listaArray.getString(contadorIndice + 3);
                        int calorias=listaArray.getInt(contadorIndice + 4);
                        int minutos=listaArray.getInt(contadorIndice + 5);
                        String salonNombre=listaArray.getString(contadorIndice + 6);
                        int cupoTitulares=listaArray.getInt(contadorIndice + 7);
                        int cupoSuplentes=listaArray.getInt(contadorIndice + 8);
                        int lugarAsignados=listaArray.getInt(contadorIndice + 9);
                        int idInstructor=listaArray.getInt(contadorIndice + 10);
                        // The same 1-or-other rule decides whether a photo is downloaded for this
                        // row or the bundled placeholder is used straight away.
                        boolean instructorImagen=false; if(listaArray.getInt(contadorIndice + 11)==1){ instructorImagen=true; }
                        String instructorApellidos=listaArray.getString(contadorIndice + 12);
                        String instructorNombres=listaArray.getString(contadorIndice + 13);
                        String instructorAlias=listaArray.getString(contadorIndice + 14);
                        String instructorSexo=listaArray.getString(contadorIndice + 15);
                        int instructorActualizacion=listaArray.getInt(contadorIndice + 16);
                        // The reservation field is kept as a string and passed to the item
                        // constructor unchanged.
                        String reservacion=listaArray.getString(contadorIndice + 17);
                        // The item is appended before its image is handled, so the image code
                        // below reaches it as the last element of the list.
                        reservacionListaArray.add(new UsuarioClaseGrupalCronogramaReservacionListaItem(idCronograma,ventana,actividadNombre,horaInicioAcortado,calorias,minutos,salonNombre,cupoTitulares,cupoSuplentes,lugarAsignados,idInstructor,instructorImagen,instructorApellidos,instructorNombres,instructorAlias,instructorSexo,instructorActualizacion,reservacion));
                        // Cargar imagen
                        if(instructorImagen)
                        {
                            // Iniciar solicitud HTTP
                            listaReservacionImagenHTTPTareaAsincrona imagenHTTP=new listaReservacionImagenHTTPTareaAsincrona();
                            // execute queues each image download on AsyncTask's shared serial
                            // executor. The downloads therefore run one after another, behind any
                            // other AsyncTask already queued, and each updates its row when done.
                            imagenHTTP.execute(reservacionListaArray.get(reservacionListaArray.size() - 1));
                        }
                        else
                        {
                            // Asignar imagen por defecto
                            reservacionListaArray.get(reservacionListaArray.size() - 1).establecerImagenBitmap(BitmapFactory.decodeResource(getActivity().getResources(),instructorSexo.equals("F") ? R.drawable.imagen_miembro_femenino : R.drawable.imagen_miembro_masculino));
                        }
                    }
                    // Actualizar lista
                    reservacionListaAdaptador.notifyDataSetChanged();
                    // Guardar hash
                    reservacionListaHash=paqueteJSON.getString("hash");
                    // Habilitar temporizador
                    listaReservacionTemporizadorInicializar(30f);
                }
                // The server reports no more classes. The list is emptied so the empty view shows
                // the message, and the hash is set to the sentinel "NULO" before scheduling, so
                // the scheduler does not overwrite the message with "Actualizando...".
                if(evento.equals("NULO"))
                {
                    // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1
                    // gives an index from 0 to 6 into Tiempo.dia. On a Wednesday DAY_OF_WEEK is 4
                    // and the text uses Tiempo.dia[3].
                    listaNulo.setText(UsuarioActividad.preferenciaMiembroAlias + " para hoy " + Tiempo.dia[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1] + " no hay previstas más clases grupales...\n" + "\n" + "¡Mañana nos espera un GRAN día!");
                    // Restaurar lista
                    reservacionListaArray.clear();
                    // Actualizar lista
                    reservacionListaAdaptador.notifyDataSetChanged();
                    // Guardar hash
                    reservacionListaHash="NULO";
                    // Habilitar temporizador
                    listaReservacionTemporizadorInicializar(60f);
                }
                // Nothing changed on the server, so the list, the hash and the status text are
                // left alone and the next check happens 60 seconds later.
                if(evento.equals("HTTP_CACHE"))
                {
                    // Habilitar temporizador
                    listaReservacionTemporizadorInicializar(60f);
                }
                // Covers the three connection states and the three HTTP errors produced in
                // doInBackground. The list and hash are reset and no poll is scheduled until the
                // member answers the dialog.
                if(evento.startsWith("RED") || evento.startsWith("HTTP_ERROR"))
                {
                    // Lack of a connection and a timeout both show the no-internet label on the
                    // empty view; permission and server errors show the generic error label.
                    listaNulo.setText((evento.equals("RED_CONEXION_INACTIVO") || evento.equals("HTTP_ERROR_CONEXION_TIEMPO_AGOTADO")) ? "Sin conexión a internet..." : "Error...");
                    // Restaurar lista
                    reservacionListaArray.clear();
                    // Actualizar lista
                    reservacionListaAdaptador.notifyDataSetChanged();
                    // Guardar hash
                    reservacionListaHash="";
                    // Cuadro de mensaje
                    AlertDialog.Builder mensaje=new AlertDialog.Builder(getActivity());
                    // Non-cancelable, so the member must choose retry or exit. Polling stays
                    // stopped until then.
                    mensaje.setCancelable(false);
                    mensaje.setTitle(HTML.cargarString("Cronograma de reservación"));
                    // Exactly one of these six checks matches a given event, choosing the message
                    // body. All six share the same title and buttons.
                    if(evento.equals("RED_ERROR_PERMISO_INTERNET"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>Tu dispositivo tiene desactivado el permiso de acceso a INTERNET</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> este permiso es esencial para la ejecución normal de la aplicación.<br/><br/>Soluciónalo volviendo a activar en <b>Ajustes | Aplicaciones | Full Fitness | Permisos</b>."));
                    }
                    if(evento.equals("RED_ERROR_PERMISO_ESTADO"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>Tu dispositivo tiene desactivado el permiso de acceso a ESTADO DE ACCESO A LA RED</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> este permiso es esencial para la ejecución normal de la aplicación.<br/><br/>Soluciónalo volviendo a activar en <b>Ajustes | Aplicaciones | Full Fitness | Permisos</b>."));
                    }
                    if(evento.equals("RED_CONEXION_INACTIVO"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>No se ha conseguido establecer conexión con internet</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> en este momento no estás conectad"+(UsuarioActividad.preferenciaMiembroSexo.equals("M") ? "o" : "a")+" a una red, como guía intenta probar a:<br/><br/>" + "<b>• </b>Desactivar el modo avión<br/><br/>" + "<b>• </b>Activar los datos móviles o la conexión Wi-Fi<br><br/>" + "<b>• </b>Comprobar la señal de tu zona"));
                    }
                    if(evento.equals("HTTP_ERROR_SERVIDOR"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>No se ha conseguido actualizar el cronograma de reservación debido a un error en el servicio Full Fitness</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> ya estamos trabajando para resolver el inconveniente rápidamente.<br/><br/>Sentimos las molestias..."));
                    }
                    if(evento.equals("HTTP_ERROR_CONEXION_TIEMPO_AGOTADO"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>No se ha conseguido actualizar el cronograma de reservación por demasiado tiempo</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> es probable que en este momento estés experimentando una conexión a internet lenta."));
                    }
                    if(evento.equals("HTTP_ERROR_INDEFINIDO"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>No se ha conseguido actualizar el cronograma de reservación debido a una caída imprevista en el servicio Full Fitness</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> ya estamos trabajando para resolver el inconveniente rápidamente.<br/><br/>Sentimos las molestias..."));
                    }
                    // Retrying schedules a list request one second later. Because the hash was
                    // reset to the empty string, that request asks for the whole list again.
                    mensaje.setPositiveButton("VOLVER A INTENTAR",new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface cuadroMensaje, int idSeleccion)
                        {
                            // Habilitar temporizador
                            listaReservacionTemporizadorInicializar(1f);
                        }
                    });
                    // Exiting finishes the hosting activity, leaving this screen entirely instead
                    // of retrying.
                    mensaje.setNegativeButton("SALIR",new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface cuadroMensaje, int idSeleccion)
                        {
                            // Cerrar actividad
                            getActivity().finish();
                        }
                    });
                    // Shown after the list was already emptied, so the empty view with its error
                    // label sits behind the dialog.
                    mensaje.show();
                }
            }
            catch(Exception error)
            {
                // Cuadro de mensaje
                AlertDialog.Builder mensaje=new AlertDialog.Builder(getActivity());
                // Reached when the response is not valid JSON, lacks "evento", or the list data
                // cannot be read with the expected 18-value layout. Unlike the network errors,
                // this dialog offers no retry, only leaving the activity.
                mensaje.setCancelable(false);
                mensaje.setTitle(HTML.cargarString("Cronograma de reservación"));
                mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>No se ha conseguido actualizar el cronograma de reservación debido a un error</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> ya estamos trabajando para resolver el inconveniente rápidamente.<br/><br/>Sentimos las molestias..."));
                // The only button closes the activity, and no further poll is scheduled from this
                // path.
                mensaje.setPositiveButton("SALIR",new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface cuadroMensaje, int idSeleccion)
                    {
                        // Cerrar actividad
                        getActivity().finish();
                    }
                });
                mensaje.show();
            }
        }
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }
    }
    // Tarea asíncrona HTTP de solicitud de reservación
    private class solicitudReservacionHTTPTareaAsincrona extends AsyncTask<UsuarioClaseGrupalCronogramaReservacionListaItem,Void,String>
    {
        // Diálogo de progreso
        ProgressDialog progressDialog;
        // Variables
        UsuarioClaseGrupalCronogramaReservacionListaItem item;
        /**
         * Copied from the item in doInBackground and read again in onPostExecute to build the
         * messages. AsyncTask makes fields set in doInBackground visible to onPostExecute on the
         * main thread.
         */
        int idCronograma;
        String actividadNombre;
        String horaInicio;
        /**
         * Starts the location lookup used in the payload, then shows a non-cancelable,
         * indeterminate progress dialog that blocks the screen until onPostExecute or onCancelled
         * dismisses it.
         */
        @Override
        protected void onPreExecute()
        {
            // Obtener ubicación
            Ubicacion.obtenerLocalizacion(getActivity());
            // Cuadro de diálogo de progreso
            progressDialog=ProgressDialog.show(getActivity(),"","Solicitando mi reservación...",true,false);
        }
        /**
         * Sends a reservation request for one schedule entry and returns a JSON string with an
         * "evento" key. Connection and HTTP failures become synthetic events, as in the list task.
         */
        @Override
        protected String doInBackground(UsuarioClaseGrupalCronogramaReservacionListaItem... variables)
        {
            HttpURLConnection cliente=null;
            JSONObject paqueteJSON=new JSONObject();
            String respuesta=null;
            // Obtener ítem
            item=variables[0];
            // Obtener variables
            idCronograma=item.obtenerIdCronograma();
            // The activity name and start time are captured here only for the texts of the result
            // dialogs.
            actividadNombre=item.obtenerActividad();
            horaInicio=item.obtenerTiempo();
            // Verificar estado de la conexión
            switch(Red.estadoConexion(getActivity()))
            {
                // Same short-circuit as in the list task: no request is sent and the request
                // attempt counter is not incremented.
                case "RED_ERROR_PERMISO_INTERNET" : respuesta="{\"evento\":\"RED_ERROR_PERMISO_INTERNET\"}"; break;
                case "RED_ERROR_PERMISO_ESTADO" : respuesta="{\"evento\":\"RED_ERROR_PERMISO_ESTADO\"}"; break;
                case "RED_CONEXION_INACTIVO" : respuesta="{\"evento\":\"RED_CONEXION_INACTIVO\"}"; break;
                default :
                {
                    // Empaquetar JSON
                    try
                    {
                        paqueteJSON.put("tiempo",System.currentTimeMillis());
                        paqueteJSON.put("idSesion",UsuarioActividad.preferenciaAccesoIDSesion);
                        // Identifies the class being reserved. Unlike the list request, no hash is
                        // sent.
                        paqueteJSON.put("idCronograma",idCronograma);
                        paqueteJSON.put("ubicacion",Ubicacion.leerLocalizacion());
                        // Guardar intento
                        UsuarioActividad.preferenciaUsuarioClaseGrupalReservacionAltaIntento++;
                        // This counter is separate from the list counter and from the cancellation
                        // counter, and is incremented only when a request is actually about to be
                        // sent.
                        paqueteJSON.put("intento",UsuarioActividad.preferenciaUsuarioClaseGrupalReservacionAltaIntento);
                    }
                    catch(JSONException error){}
                    try
                    {
                        URL url=new URL("https://servidor.example/internet/android/usuario/clase/grupal/cronograma/reservacion/solicitud/v5");
                        byte[] paquete=Paquete.empaquetarJSON(paqueteJSON.toString());
                        cliente=(HttpURLConnection)url.openConnection();
                        cliente.setRequestMethod("POST");
                        cliente.setDoInput(true);
                        cliente.setDoOutput(true);
                        cliente.setConnectTimeout(30*1000);
                        cliente.setReadTimeout(30*1000);
                        cliente.setUseCaches(false);
                        cliente.setRequestProperty("Content-Type","application/octet-stream");
                        cliente.setFixedLengthStreamingMode(paquete.length);
                        cliente.connect();
                        BufferedOutputStream peticionHTTP=new BufferedOutputStream(cliente.getOutputStream());
                        peticionHTTP.write(paquete);
                        peticionHTTP.flush();
                        peticionHTTP.close();
                        // Any status other than 200 is reported as a server error here; there is
                        // no 304 case for this request.
                        if(cliente.getResponseCode()==HttpURLConnection.HTTP_OK)
                        {
                            respuesta=Paquete.desempaquetarJSON(cliente.getContentLength(),cliente.getInputStream());
                        }
                        if(cliente.getResponseCode()!=HttpURLConnection.HTTP_OK)
                        {
                            respuesta="{\"evento\":\"HTTP_ERROR_SERVIDOR\"}";
                        }
                    }
                    catch(SocketTimeoutException error)
                    {
                        respuesta="{\"evento\":\"HTTP_ERROR_CONEXION_TIEMPO_AGOTADO\"}";
                    }
                    catch(Exception error)
                    {
                        respuesta="{\"evento\":\"HTTP_ERROR_INDEFINIDO\"}";
                    }
                    finally
                    {
                        if(cliente!=null)
                        {
                            cliente.disconnect();
                        }
                    }
                }
            }
            return respuesta;
        }
        /**
         * Dismisses the progress dialog first, then branches on the event. TITULAR is a confirmed
         * place, SUPLENTE a place as substitute, ERROR-prefixed events are rejections, and RED or
         * HTTP events are the synthetic failures from doInBackground. The two vibration patterns
         * separate success from the other outcomes.
         */
        @Override
        protected void onPostExecute(String respuesta)
        {
            // Ocultar diálogo de progreso
            progressDialog.dismiss();
            try
            {
                // Desempaquetar JSON
                JSONObject paqueteJSON=new JSONObject(respuesta);
                // Evento recibido
                String evento=paqueteJSON.getString("evento");
                // Confirmed as a regular participant. After the vibration and the confirmation
                // Snackbar, the list is reloaded at once so the row shows its new state.
                if(evento.equals("TITULAR"))
                {
                    // Vibración
                    Vibrador.ejecutarVibrador(new long[]{500,250,100,125},-1);
                    // Mensaje Snackbar
                    Snackbar.make(view,"",Snackbar.LENGTH_SHORT).setAction("Action",null).show();
                    // The confirmation stays on screen for 5 seconds, set explicitly over
                    // LENGTH_SHORT through setDuration.
                    Snackbar.make(view,UsuarioActividad.preferenciaMiembroAlias+" tu reservación ha sido confirmada...",Snackbar.LENGTH_SHORT).setAction("Action",null).setDuration(5*1000).show();
                    // Habilitar temporizador
                    listaReservacionTemporizadorInicializar(0f);
                }
                // A substitute place is handled like a rejection: failure vibration and a blocking
                // dialog. The member must read it before the list is reloaded.
                if(evento.equals("SUPLENTE") || evento.startsWith("ERROR"))
                {
                    // Vibración
                    Vibrador.ejecutarVibrador(new long[]{500,1000},-1);
                    // Cuadro de mensaje
                    AlertDialog.Builder mensaje=new AlertDialog.Builder(getActivity());
                    mensaje.setCancelable(false);
                    mensaje.setTitle(HTML.cargarString("Solicitar mi reservación"));
                    // The SUPLENTE text explains that the class is full and the member was placed
                    // as a substitute, and names the class with the activity and time captured in
                    // doInBackground.
                    if(evento.equals("SUPLENTE"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Atención!... </i><b>Tu reservación se validó tentativamente</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> la clase de <b>"+actividadNombre+" "+horaInicio+"</b> ya se encuentra completa en el día de hoy.<br/>Así que en esta ocasión te proponemos un lugar para ti como <b>SUPLENTE</b>.<br/><br/>Esto significa que si algún titular no asiste a clase, vas a poder tomar su lugar, siempre con el previo consentimiento de tu instructor."));
                    }
                    if(evento.startsWith("ERROR"))
                    {
                        // Each known error string picks its own message. An ERROR event matching
                        // none of them leaves the dialog with only its title and button.
                        if(evento.equals("ERROR ACTIVIDAD CRONOGRAMA INACTIVO"))
                        {
                            mensaje.setMessage(HTML.cargarString("<i>¡Caramba!... </i><b>Tu reservación no pudo ser validada</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> la clase de <b>"+actividadNombre+" "+horaInicio+"</b> ha sido cancelada a último momento del cronograma mientras enviabas tu solicitud de reservación.<br/><br/>Lo sentimos mucho... pero por un imprevisto la clase de hoy "+Tiempo.dia[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]+" no va a ser dictada."));
                        }
                        if(evento.equals("ERROR ACTIVIDAD CRONOGRAMA INUTILIZABLE"))
                        {
                            mensaje.setMessage(HTML.cargarString("<i>¡Caramba!... </i><b>Tu reservación no pudo ser validada</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> la clase de <b>"+actividadNombre+" "+horaInicio+"</b> ha iniciado su sesión mientras enviabas tu solicitud de reservación.<br/><br/>Lo sentimos mucho... pero ya no es posible admitir nuevas reservaciones."));
                        }
                        if(evento.equals("ERROR ACTIVIDAD CRONOGRAMA COMPLETO"))
                        {
                            mensaje.setMessage(HTML.cargarString("<i>¡Caramba!... </i><b>Tu reservación no pudo ser validada</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> la clase de <b>"+actividadNombre+" "+horaInicio+"</b> ya se encuentra totalmente completa en el día de hoy.<br/><br/>Lo sentimos mucho... pero ya no es posible admitir más reservaciones."));
                        }
                        if(evento.equals("ERROR ACTIVIDAD LUGAR EXISTENTE"))
                        {
                            mensaje.setMessage(HTML.cargarString("<i>¡Caramba!... </i><b>Tu reservación ya había sido validada</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> la clase de <b>"+actividadNombre+" "+horaInicio+"</b> tiene confirmado con anterioridad tu lugar en su lista de reservaciones acreditadas.<br/><br/><b>Así que tu lugar en la clase ya está reservado y esperándote</b>."));
                        }
                        if(evento.equals("ERROR ACTIVIDAD HORARIO SUPERPUESTO"))
                        {
                            mensaje.setMessage(HTML.cargarString("<i>Oops... </i>¡<b>tu reservación resulto DENEGADA</b>!<br/>Como previamente habías reservado tu lugar en una clase con horario similar, no es posible que te inscribas en esta clase... ya que los horarios se superponen."));
                        }
                    }
                    // Acknowledging reloads the list immediately, so the row reflects whatever the
                    // server decided.
                    mensaje.setPositiveButton("COMPRENDIDO",new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface mensaje, int id)
                        {
                            // Habilitar temporizador
                            listaReservacionTemporizadorInicializar(0f);
                        }
                    });
                    mensaje.show();
                }
                // Synthetic failures from doInBackground. Nothing was reserved on the client side,
                // so the list is left as it is until the button is pressed.
                if(evento.startsWith("RED") || evento.startsWith("HTTP"))
                {
                    // Cuadro de mensaje
                    AlertDialog.Builder mensaje=new AlertDialog.Builder(getActivity());
                    mensaje.setCancelable(false);
                    mensaje.setTitle(HTML.cargarString("Solicitar mi reservación"));
                    if(evento.equals("RED_ERROR_PERMISO_INTERNET"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>Tu dispositivo tiene desactivado el permiso de acceso a INTERNET</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> este permiso es esencial para la ejecución normal de la aplicación.<br/><br/>Soluciónalo volviendo a activar en <b>Ajustes | Aplicaciones | Full Fitness | Permisos</b>."));
                    }
                    if(evento.equals("RED_ERROR_PERMISO_ESTADO"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>Tu dispositivo tiene desactivado el permiso de acceso a ESTADO DE ACCESO A LA RED</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> este permiso es esencial para la ejecución normal de la aplicación.<br/><br/>Soluciónalo volviendo a activar en <b>Ajustes | Aplicaciones | Full Fitness | Permisos</b>."));
                    }
                    if(evento.equals("RED_CONEXION_INACTIVO"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>No se ha conseguido establecer conexión con internet</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> en este momento no estás conectad"+(UsuarioActividad.preferenciaMiembroSexo.equals("M") ? "o" : "a")+" a una red, como guía intenta probar a:<br/><br/>" + "<b>• </b>Desactivar el modo avión<br/><br/>" + "<b>• </b>Activar los datos móviles o la conexión Wi-Fi<br><br/>" + "<b>• </b>Comprobar la señal de tu zona"));
                    }
                    if(evento.equals("HTTP_ERROR_SERVIDOR"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>No se ha conseguido procesar tu solicitud de reservación debido a un error en el servicio Full Fitness</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> ya estamos trabajando para resolver el inconveniente rápidamente.<br/><br/>Sentimos las molestias..."));
                    }
                    if(evento.equals("HTTP_ERROR_CONEXION_TIEMPO_AGOTADO"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>No se ha conseguido enviar tu solicitud de reservación por demasiado tiempo</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> es probable que en este momento estés experimentando una conexión a internet lenta.<br/><br/>Intenta de nuevo tu solicitud de reservación, puede que todo funcione con normalidad."));
                    }
                    if(evento.equals("HTTP_ERROR_INDEFINIDO"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>No se ha conseguido enviar tu solicitud de reservación debido a una caída imprevista en el servicio Full Fitness</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> ya estamos trabajando para resolver el inconveniente rápidamente.<br/><br/>Sentimos las molestias..."));
                    }
                    // Missing permissions and server errors offer only exit. Offline, timeout and
                    // undefined errors offer an acknowledgement that resumes polling.
                    mensaje.setPositiveButton((evento.startsWith("RED_ERROR_PERMISO") || evento.equals("HTTP_ERROR_SERVIDOR")) ? "SALIR" : "COMPRENDIDO",new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface cuadroMensaje, int idSeleccion)
                        {
                            // Uses the same condition as the button label, so the label and the
                            // action stay consistent. For example, HTTP_ERROR_SERVIDOR shows SALIR
                            // and finishes the activity, while RED_CONEXION_INACTIVO shows
                            // COMPRENDIDO and reloads after one second.
                            if(evento.startsWith("RED_ERROR_PERMISO") || evento.equals("HTTP_ERROR_SERVIDOR"))
                            {
                                // Cerrar actividad
                                getActivity().finish();
                            }
                            else
                            {
                                // Habilitar temporizador
                                listaReservacionTemporizadorInicializar(1f);
                            }
                        }
                    });
                    mensaje.show();
                }
            }
            catch(Exception error)
            {
                // Cuadro de mensaje
                AlertDialog.Builder mensaje=new AlertDialog.Builder(getActivity());
                mensaje.setCancelable(false);
                mensaje.setTitle(HTML.cargarString("Solicitar mi reservación"));
                mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>No se ha conseguido procesar tu solicitud de reservación debido a un error</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> ya estamos trabajando para resolver el inconveniente rápidamente.<br/><br/>Sentimos las molestias..."));
                // Parsing the response failed, so whether the reservation was stored is unknown.
                // The dialog only lets the member leave the activity.
                mensaje.setPositiveButton("SALIR",new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface cuadroMensaje, int idSeleccion)
                    {
                        // Cerrar actividad
                        getActivity().finish();
                    }
                });
                mensaje.show();
            }
        }
        /**
         * Reached through cancel from onPause instead of onPostExecute. Dismissing the
         * non-cancelable progress dialog here keeps it from staying on screen over the paused
         * fragment.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // Ocultar el indicador de progreso
            progressDialog.dismiss();
        }
    }
    // Tarea asíncrona HTTP de anulación de reservación
    private class anulacionReservacionHTTPTareaAsincrona extends AsyncTask<UsuarioClaseGrupalCronogramaReservacionListaItem,Void,String>
    {
        // Diálogo de progreso
        ProgressDialog progressDialog;
        // Variables
        UsuarioClaseGrupalCronogramaReservacionListaItem item;
        /**
         * Filled from the item in doInBackground and used by onPostExecute in the texts of the
         * error dialogs.
         */
        int idCronograma;
        String actividadNombre;
        String horaInicio;
        /**
         * Same preparation as the request task: location lookup first, then a blocking progress
         * dialog with the cancellation text.
         */
        @Override
        protected void onPreExecute()
        {
            // Obtener ubicación
            Ubicacion.obtenerLocalizacion(getActivity());
            // Cuadro de diálogo de progreso
            progressDialog=ProgressDialog.show(getActivity(),"","Anulando mi reservación...",true,false);
        }
        /**
         * Sends a cancellation for one schedule entry to its own endpoint and returns a JSON event
         * string. The connection check, error mapping and payload layout are the same as for the
         * request task.
         */
        @Override
        protected String doInBackground(UsuarioClaseGrupalCronogramaReservacionListaItem... variables)
        {
            HttpURLConnection cliente=null;
            JSONObject paqueteJSON=new JSONObject();
            String respuesta=null;
            // Obtener ítem
            item=variables[0];
            // Obtener variables
            idCronograma=item.obtenerIdCronograma();
            actividadNombre=item.obtenerActividad();
            horaInicio=item.obtenerTiempo();
            // Verificar estado de la conexión
            switch(Red.estadoConexion(getActivity()))
            {
                case "RED_ERROR_PERMISO_INTERNET" : respuesta="{\"evento\":\"RED_ERROR_PERMISO_INTERNET\"}"; break;
                case "RED_ERROR_PERMISO_ESTADO" : respuesta="{\"evento\":\"RED_ERROR_PERMISO_ESTADO\"}"; break;
                case "RED_CONEXION_INACTIVO" : respuesta="{\"evento\":\"RED_CONEXION_INACTIVO\"}"; break;
                default :
                {
                    // Empaquetar JSON
                    try
                    {
                        paqueteJSON.put("tiempo",System.currentTimeMillis());
                        paqueteJSON.put("idSesion",UsuarioActividad.preferenciaAccesoIDSesion);
                        // The schedule id tells the server which class's reservation to cancel.
                        paqueteJSON.put("idCronograma",idCronograma);
                        paqueteJSON.put("ubicacion",Ubicacion.leerLocalizacion());
                        // Guardar intento
                        UsuarioActividad.preferenciaUsuarioClaseGrupalReservacionBajaIntento++;
                        // Cancellation attempts have their own counter in UsuarioActividad,
                        // separate from the list and request counters.
                        paqueteJSON.put("intento",UsuarioActividad.preferenciaUsuarioClaseGrupalReservacionBajaIntento);
                    }
                    catch(JSONException error){}
                    try
                    {
                        URL url=new URL("https://servidor.example/internet/android/usuario/clase/grupal/cronograma/reservacion/anulacion/v5");
                        byte[] paquete=Paquete.empaquetarJSON(paqueteJSON.toString());
                        cliente=(HttpURLConnection)url.openConnection();
                        cliente.setRequestMethod("POST");
                        cliente.setDoInput(true);
                        cliente.setDoOutput(true);
                        cliente.setConnectTimeout(30*1000);
                        cliente.setReadTimeout(30*1000);
                        cliente.setUseCaches(false);
                        cliente.setRequestProperty("Content-Type","application/octet-stream");
                        cliente.setFixedLengthStreamingMode(paquete.length);
                        cliente.connect();
                        BufferedOutputStream peticionHTTP=new BufferedOutputStream(cliente.getOutputStream());
                        peticionHTTP.write(paquete);
                        peticionHTTP.flush();
                        peticionHTTP.close();
                        if(cliente.getResponseCode()==HttpURLConnection.HTTP_OK)
                        {
                            respuesta=Paquete.desempaquetarJSON(cliente.getContentLength(),cliente.getInputStream());
                        }
                        // As with requests, any non-200 status counts as a server error.
                        if(cliente.getResponseCode()!=HttpURLConnection.HTTP_OK)
                        {
                            respuesta="{\"evento\":\"HTTP_ERROR_SERVIDOR\"}";
                        }
                    }
                    catch(SocketTimeoutException error)
                    {
                        respuesta="{\"evento\":\"HTTP_ERROR_CONEXION_TIEMPO_AGOTADO\"}";
                    }
                    catch(Exception error)
                    {
                        respuesta="{\"evento\":\"HTTP_ERROR_INDEFINIDO\"}";
                    }
                    finally
                    {
                        if(cliente!=null)
                        {
                            cliente.disconnect();
                        }
                    }
                }
            }
            return respuesta;
        }
        /**
         * Dismisses the progress dialog, then handles OK, ERROR-prefixed events and RED or HTTP
         * failures. A parse failure leads to an exit-only dialog.
         */
        @Override
        protected void onPostExecute(String respuesta)
        {
            // Ocultar diálogo de progreso
            progressDialog.dismiss();
            try
            {
                // Desempaquetar JSON
                JSONObject paqueteJSON=new JSONObject(respuesta);
                // Evento recibido
                String evento=paqueteJSON.getString("evento");
                // Cancellation confirmed: success vibration, a 5-second Snackbar, and an immediate
                // reload so the row no longer shows the reservation.
                if(evento.equals("OK"))
                {
                    // Vibración
                    Vibrador.ejecutarVibrador(new long[]{500,250,100,125},-1);
                    // Mensaje Snackbar
                    Snackbar.make(view,"",Snackbar.LENGTH_SHORT).setAction("Action",null).show();
                    Snackbar.make(view,UsuarioActividad.preferenciaMiembroAlias+" tu anulación ha sido confirmada...",Snackbar.LENGTH_SHORT).setAction("Action",null).setDuration(5*1000).show();
                    // Habilitar temporizador
                    listaReservacionTemporizadorInicializar(0f);
                }
                // The server refused the cancellation. The failure vibration and a blocking dialog
                // explain why, then the list is reloaded.
                if(evento.startsWith("ERROR"))
                {
                    // Vibración
                    Vibrador.ejecutarVibrador(new long[]{500,1000},-1);
                    // Cuadro de mensaje
                    AlertDialog.Builder mensaje=new AlertDialog.Builder(getActivity());
                    mensaje.setCancelable(false);
                    mensaje.setTitle(HTML.cargarString("Anular mi reservación"));
                    // In this case the message tells the member that the cancellation counts as
                    // resolved even though the server reported an error, because the class itself
                    // was dropped from the schedule.
                    if(evento.equals("ERROR ACTIVIDAD CRONOGRAMA INACTIVO"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Caramba!... </i><b>Tu reservación no pudo ser invalidada</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> la clase de <b>"+actividadNombre+" "+horaInicio+"</b> ha sido cancelada a último momento del cronograma mientras enviabas tu anulación de reservación.<br/><br/>De todas maneras... como al parecer no tenías previsto asistir a clase, tu anulación ha quedado resuelta."));
                    }
                    if(evento.equals("ERROR ACTIVIDAD CRONOGRAMA INUTILIZABLE"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Caramba!... </i><b>Tu reservación no pudo ser invalidada</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> la clase de <b>"+actividadNombre+" "+horaInicio+"</b> ha iniciado su sesión mientras enviabas tu anulación de reservación.<br/><br/>Muchas gracias por tu intención de dejar el lugar disponible, pero ya no es posible anular reservaciones."));
                    }
                    // LUGAR INEXISTENTE means no reservation was found for this member, while
                    // LUGAR INACTIVO means it existed but had already been cancelled. Each gets
                    // its own message.
                    if(evento.equals("ERROR ACTIVIDAD LUGAR INEXISTENTE"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Caramba!... </i><b>Tu reservación no pudo ser invalidada</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> la clase de <b>"+actividadNombre+" "+horaInicio+"</b> no tiene confirmado con anterioridad tu lugar en su lista de reservaciones acreditadas.<br/><br/>Al parecer no tenías reservación en esta clase."));
                    }
                    if(evento.equals("ERROR ACTIVIDAD LUGAR INACTIVO"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Caramba!... </i><b>Tu reservación no pudo ser invalidada</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> la clase de <b>"+actividadNombre+" "+horaInicio+"</b> no tiene confirmado tu lugar en su lista de reservaciones acreditadas.<br/><br/>Al parecer tenías reservación en esta clase, pero ya fue anulada."));
                    }
                    // Acknowledging reloads the list at once, so rows that were out of date when
                    // the member tapped are corrected.
                    mensaje.setPositiveButton("COMPRENDIDO",new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface mensaje, int id)
                        {
                            // Habilitar temporizador
                            listaReservacionTemporizadorInicializar(0f);
                        }
                    });
                    mensaje.show();
                }
                // Same handling as in the request task: the message depends on the exact event,
                // and the button either exits or resumes polling after one second.
                if(evento.startsWith("RED") || evento.startsWith("HTTP"))
                {
                    // Cuadro de mensaje
                    AlertDialog.Builder mensaje=new AlertDialog.Builder(getActivity());
                    mensaje.setCancelable(false);
                    mensaje.setTitle(HTML.cargarString("Anular mi reservación"));
                    if(evento.equals("RED_ERROR_PERMISO_INTERNET"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>Tu dispositivo tiene desactivado el permiso de acceso a INTERNET</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> este permiso es esencial para la ejecución normal de la aplicación.<br/><br/>Soluciónalo volviendo a activar en <b>Ajustes | Aplicaciones | Full Fitness | Permisos</b>."));
                    }
                    if(evento.equals("RED_ERROR_PERMISO_ESTADO"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>Tu dispositivo tiene desactivado el permiso de acceso a ESTADO DE ACCESO A LA RED</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> este permiso es esencial para la ejecución normal de la aplicación.<br/><br/>Soluciónalo volviendo a activar en <b>Ajustes | Aplicaciones | Full Fitness | Permisos</b>."));
                    }
                    if(evento.equals("RED_CONEXION_INACTIVO"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>No se ha conseguido establecer conexión con internet</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> en este momento no estás conectad"+(UsuarioActividad.preferenciaMiembroSexo.equals("M") ? "o" : "a")+" a una red, como guía intenta probar a:<br/><br/>" + "<b>• </b>Desactivar el modo avión<br/><br/>" + "<b>• </b>Activar los datos móviles o la conexión Wi-Fi<br><br/>" + "<b>• </b>Comprobar la señal de tu zona"));
                    }
                    if(evento.equals("HTTP_ERROR_SERVIDOR"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>No se ha conseguido procesar tu anulación de reservación debido a un error en el servicio Full Fitness</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> ya estamos trabajando para resolver el inconveniente rápidamente.<br/><br/>Sentimos las molestias..."));
                    }
                    if(evento.equals("HTTP_ERROR_CONEXION_TIEMPO_AGOTADO"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>No se ha conseguido enviar tu anulación de reservación por demasiado tiempo</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> es probable que en este momento estés experimentando una conexión a internet lenta.<br/><br/>Intenta de nuevo tu anulación de reservación, puede que todo funcione con normalidad."));
                    }
                    if(evento.equals("HTTP_ERROR_INDEFINIDO"))
                    {
                        mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>No se ha conseguido enviar tu anulación de reservación debido a una caída imprevista en el servicio Full Fitness</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> ya estamos trabajando para resolver el inconveniente rápidamente.<br/><br/>Sentimos las molestias..."));
                    }
                    // Permission errors and server errors lead to exit; the remaining failures let
                    // the member acknowledge and continue.
                    mensaje.setPositiveButton((evento.startsWith("RED_ERROR_PERMISO") || evento.equals("HTTP_ERROR_SERVIDOR")) ? "SALIR" : "COMPRENDIDO",new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface cuadroMensaje, int idSeleccion)
                        {
                            // The condition repeats the one used for the label. A permission or
                            // server error finishes the activity; otherwise a list reload is
                            // scheduled one second later.
                            if(evento.startsWith("RED_ERROR_PERMISO") || evento.equals("HTTP_ERROR_SERVIDOR"))
                            {
                                // Cerrar actividad
                                getActivity().finish();
                            }
                            else
                            {
                                // Habilitar temporizador
                                listaReservacionTemporizadorInicializar(1f);
                            }
                        }
                    });
                    mensaje.show();
                }
            }
            catch(Exception error)
            {
                // Cuadro de mensaje
                AlertDialog.Builder mensaje=new AlertDialog.Builder(getActivity());
                mensaje.setCancelable(false);
                mensaje.setTitle(HTML.cargarString("Anular mi reservación"));
                mensaje.setMessage(HTML.cargarString("<i>¡Oh!... </i><b>No se ha conseguido procesar tu anulación de reservación debido a un error</b>.<br/><br/><b>"+UsuarioActividad.preferenciaMiembroAlias+"</b> ya estamos trabajando para resolver el inconveniente rápidamente.<br/><br/>Sentimos las molestias..."));
                // The cancellation response could not be parsed, so its outcome is unknown. As in
                // the other tasks, the only choice is to close the activity.
                mensaje.setPositiveButton("SALIR",new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface cuadroMensaje, int idSeleccion)
                    {
                        // Cerrar actividad
                        getActivity().finish();
                    }
                });
                mensaje.show();
            }
        }
        /**
         * Called after cancel from onPause. It dismisses the progress dialog that onPostExecute
         * would otherwise have closed.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // Ocultar el indicador de progreso
            progressDialog.dismiss();
        }
    }
}
