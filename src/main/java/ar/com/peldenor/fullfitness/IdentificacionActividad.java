/*
 * Walks a gym member through sign-in by phone in two steps: the member enters a mobile number to
 * have a PIN sent by SMS, then enters the six-digit PIN to have it checked. Each button checks its
 * input on the device, then starts a background task that posts a packed JSON body over HTTP and
 * turns the reply's "evento" name into a dialog. The two steps share static volatile fields. An
 * accepted PIN request stores the number and time, which later block repeat requests and supply
 * the number for the PIN check, and an accepted PIN stores the member's data. onResume loads these
 * values from SharedPreferences, and onPause cancels running tasks and writes the values back, so
 * the flow carries on after the screen is left.
 */
package ar.com.peldenor.fullfitness;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import ar.com.peldenor.fullfitness.libreria.HTML;
import ar.com.peldenor.fullfitness.libreria.Paquete;
import ar.com.peldenor.fullfitness.libreria.Red;
import ar.com.peldenor.fullfitness.libreria.Ubicacion;
import ar.com.peldenor.fullfitness.libreria.Vibrador;

import java.io.BufferedOutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most of this activity's state lives in static fields rather than instance fields, so values set
 * by a task's background or post-execute step stay visible to whichever instance of this screen
 * runs next in the same process.
 */
public class IdentificacionActividad extends AppCompatActivity {

    /**
     * Session id read in onResume and sent with both requests; onPause does not write it back.
     */
    private static volatile int preferenciaAccesoIDSesion;
    /**
     * Mobile number of the last request the server answered with OK. An empty string means no
     * accepted request yet, which the PIN button checks before anything else. It is set on OK and
     * cleared on NULO or MULTI.
     */
    private static volatile String preferenciaIdentificacionMovilNumero;
    /**
     * Attempt counters, one per endpoint, pre-incremented in each background step. A stored 0
     * therefore sends intento 1 on the first try. onPause saves them even if the task was
     * cancelled after the increment.
     */
    private static volatile int preferenciaIdentificacionPINAutenticarIntento;
    private static volatile int preferenciaIdentificacionPINSolicitudIntento;
    /**
     * Epoch milliseconds of the last accepted PIN request; 0 turns off the five-minute repeat lock
     * in the request button.
     */
    private static volatile long preferenciaIdentificacionTiempo;
    /**
     * Member data, filled only by a successful PIN check and written to preferences in onPause.
     * onResume does not load these fields, so in a new process they stay null or 0 until that
     * check succeeds, and SharedPreferences.Editor.putString with a null value removes the key.
     */
    private static volatile int preferenciaMiembroActualizacion;
    private static volatile String preferenciaMiembroAlias;
    private static volatile String preferenciaMiembroApellidos;
    private static volatile String preferenciaMiembroNombres;
    private static volatile String preferenciaMiembroSexo;

    /**
     * Assigned in onResume and used in onPause, which the activity lifecycle always runs after
     * onResume.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Used after each button click to hide the soft keyboard.
     */
    private InputMethodManager gestorEntradaMetodo;

    private EditText movilNumeroEditor;
    private Button movilNumeroBoton;
    private EditText pinNumeroEditor;
    private Button pinNumeroBoton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.identificacion_actividad);

        gestorEntradaMetodo = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        //Inicializo el vibrador para hacerlo interactivo con la App
        Vibrador.activarVibrador(this);

        //Editor de móvil número
        movilNumeroEditor = findViewById(R.id.identificacion_movilNumeroEditor);
        // Enter on key down becomes a click on the request button, and returning true consumes the
        // event so the editor does nothing else with it. The button field is read when the key
        // arrives, after onCreate has assigned it a few lines below.
        movilNumeroEditor.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent evento) {
                boolean evento_gestionado = false;
                if ((evento.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    movilNumeroBoton.performClick();
                    evento_gestionado = true;
                }
                return evento_gestionado;
            }
        });

        //Botón de solicitar PIN
        movilNumeroBoton = findViewById(R.id.identificacion_movilNumeroBoton);
        movilNumeroBoton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String movilNumero = movilNumeroEditor.getText().toString();
                try {
                    // parseLong throws NumberFormatException for empty or non-numeric text, and
                    // its message matches no case below, so it lands on the default "not entered"
                    // dialog; the parsed value is discarded. The lock that follows runs before the
                    // length rule. Re-entering the accepted number less than 300000 ms after
                    // acceptance throws "tiempo" instead of sending. Example: accepted at T and
                    // retried at T+120000, the gap of 120000 is under the limit, so no request
                    // goes out; at T+300000 the request is allowed.
                    Long.parseLong(movilNumero);//chequeo si todo son números
                    //si el número de móvil es el mismo y todavía no se cumplieron 5 minutos es imposible volver a solicitarlo aún cuando se salga de la aplicación
                    if((movilNumero.equals(preferenciaIdentificacionMovilNumero))&&((System.currentTimeMillis()-preferenciaIdentificacionTiempo)<(300000L))) {throw new Exception("tiempo");}

                    // Accepted lengths run from 10 to 13 characters inclusive, so a 9-digit entry
                    // throws "movilNumero".
                    int n = movilNumero.length();
                    if ((n < 10) || (n > 13)) {
                        throw new Exception("movilNumero");
                    }

                    // Each click needs a new task object because an AsyncTask instance can be
                    // executed only once. The field keeps the latest one so that onPause can
                    // cancel it.
                    solicitudPINHTTP = new solicitudPINHTTPTareaAsincrona();
                    solicitudPINHTTP.execute(movilNumero);

                } catch (Exception e) {
                    final AlertDialog.Builder dialogo = new AlertDialog.Builder(IdentificacionActividad.this);
                    dialogo.setCancelable(false);
                    dialogo.setTitle(HTML.cargarString("Solicitar mi PIN"));
                    // The exception message picks the dialog text. The two messages thrown above
                    // have their own cases, and every other exception uses default.
                    switch(e.getMessage()) {
                        case "tiempo":
                            dialogo.setMessage(HTML.cargarString("<i>¡Despachado!... </i>" +
                                                                 "<b>Ya te fue enviado tu PIN de membresía</b>.<br/><br/>"+
                                                                 "De un momento a otro recibirás el SMS en tu teléfono móvil."));
                        break;
                        case "movilNumero":
                            // The field is emptied for format errors but kept in the "tiempo"
                            // case, where the number was valid.
                            movilNumeroEditor.setText("");
                            dialogo.setMessage(HTML.cargarString("<i>¡Caramba!... </i>" +
                                                                 "<b>El número de teléfono móvil que has ingresado, no es un número de teléfono válido</b>.<br/><br/>" +
                                                                 "Asegúrate de ingresar tu número de teléfono móvil completo, comenzando por tu código de área."));
                            break;
                        default:
                            movilNumeroEditor.setText("");
                            dialogo.setMessage(HTML.cargarString("<i>¡Caramba!... </i>" +
                                                                 "<b>No has ingresado tu número de teléfono móvil</b>.<br/><br/>" +
                                                                 "Asegúrate de ingresar tu número de teléfono móvil completo, comenzando por tu código de área."));
                        break;
                    }
                    // A null listener only closes the dialog and leaves the user on this screen.
                    dialogo.setPositiveButton("COMPRENDIDO", null);
                    dialogo.show();
                }

                // Runs whether or not validation passed, so the keyboard is hidden after every
                // click.
                movilNumeroEditor.clearFocus();
                gestorEntradaMetodo.hideSoftInputFromWindow(movilNumeroEditor.getWindowToken(), 0);
            }
        });

        //Editor de PIN Número
        pinNumeroEditor = findViewById(R.id.identificacion_pinNumeroEditor);
        // Same Enter-to-click handling as the mobile editor, here for the PIN button.
        pinNumeroEditor.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent evento) {
                boolean evento_gestionado = false;
                if ((evento.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    pinNumeroBoton.performClick();
                    evento_gestionado = true;
                }
                return evento_gestionado;
            }
        });

        //Botón de autenticar PIN
        pinNumeroBoton = findViewById(R.id.identificacion_pinNumeroBoton);
        pinNumeroBoton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pinNumero = pinNumeroEditor.getText().toString();

                try {
                    // Checked first, so without an accepted request the PIN is not examined at
                    // all. onResume loads this value before any click can arrive.
                    if(preferenciaIdentificacionMovilNumero.equals("")) {throw new Exception("identificacion");}

                    // An empty or non-numeric PIN reaches the default dialog through
                    // NumberFormatException.
                    Long.parseLong(pinNumero);//chequeo si todo son números
                    int n = pinNumero.length();
                    // Only exactly 6 characters pass; "12345" or "1234567" throws "pinNumero".
                    if ((n != 6)) {
                        throw new Exception("pinNumero");
                    }

                    // As with the request, a new task object is created on every click and the
                    // field keeps the latest for onPause.
                    autenticacionPINHTTP = new autenticacionPINHTTPTareaAsincrona();
                    autenticacionPINHTTP.execute(pinNumero);

                } catch (Exception e) {
                    // Every PIN error clears the field, including the "identificacion" case.
                    pinNumeroEditor.setText("");
                    final AlertDialog.Builder dialogo = new AlertDialog.Builder(IdentificacionActividad.this);
                    dialogo.setCancelable(false);
                    dialogo.setTitle(HTML.cargarString("Autenticar mi PIN"));
                    switch(e.getMessage()) {
                        case "identificacion":
                            dialogo.setMessage(HTML.cargarString("<i>¡Caramba!... </i><b>Aún no has solicitado tu PIN de membresía</b>.<br/><br/>Comienza por el principio, ingresando tu número de teléfono móvil y solicitando tu PIN."));
                        break;
                        case "pinNumero":
                            dialogo.setMessage(HTML.cargarString("<i>¡Caramba!... </i><b>El PIN de membresía que has ingresado, no es un número de PIN válido</b>.<br/><br/>Asegúrate de ingresar tu PIN completo, exactamente igual a como lo has recibido en el SMS."));
                        break;
                        default:
                            dialogo.setMessage(HTML.cargarString("<i>¡Caramba!... </i><b>No has ingresado tu PIN de membresía</b>.<br/><br/>Asegúrate de ingresar tu PIN completo, exactamente igual a como lo has recibido en el SMS."));
                        break;
                    }
                    dialogo.setPositiveButton("COMPRENDIDO", null);
                    dialogo.show();
                }

                pinNumeroEditor.clearFocus();
                gestorEntradaMetodo.hideSoftInputFromWindow(pinNumeroEditor.getWindowToken(), 0);
            }
        });

    }

    @Override
    protected void onResume() {
        // Reloads the shared state each time the screen becomes visible, so values saved by
        // onPause, even in an earlier process, are in place before a button can be used. The
        // number of the last accepted request is then put back in its field, or the field is left
        // empty when there is none.
        super.onResume();

        //Obtengo Shared Preferences
        sharedPreferences = getSharedPreferences("preferencias", Context.MODE_PRIVATE);

        //Leo Preferencias
        preferenciaAccesoIDSesion = sharedPreferences.getInt("AccesoIDSesion",0);
        preferenciaIdentificacionTiempo = sharedPreferences.getLong("IdentificacionTiempo",0L);
        preferenciaIdentificacionMovilNumero = sharedPreferences.getString("IdentificacionMovilNumero","");
        preferenciaIdentificacionPINSolicitudIntento = sharedPreferences.getInt("IdentificacionPINSolicitudIntento",0);
        preferenciaIdentificacionPINAutenticarIntento = sharedPreferences.getInt("IdentificacionPINAutenticarIntento",0);

        //Completo los campos editables
        movilNumeroEditor.setText(preferenciaIdentificacionMovilNumero);
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    protected void onPause() {
        // If a task has not finished, cancel(true) interrupts it. The task then runs onCancelled,
        // which dismisses its progress dialog, in place of onPostExecute, so no result dialog
        // appears and an OK that arrives late is not stored.
        super.onPause();
        //Paro multihilo
        if(solicitudPINHTTP != null) { solicitudPINHTTP.cancel(true); }
        if(autenticacionPINHTTP != null) { autenticacionPINHTTP.cancel(true); }

        //Guardar Preferencias
        SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
        // Every shared value except the session id is written. commit writes synchronously before
        // onPause returns, so the next onResume reads these values.
        preferenceEditor.putString("MiembroApellidos", preferenciaMiembroApellidos);
        preferenceEditor.putString("MiembroNombres", preferenciaMiembroNombres);
        preferenceEditor.putString("MiembroAlias", preferenciaMiembroAlias);
        preferenceEditor.putString("MiembroSexo", preferenciaMiembroSexo);
        preferenceEditor.putInt("MiembroActualizacion", preferenciaMiembroActualizacion);
        preferenceEditor.putLong("IdentificacionTiempo", preferenciaIdentificacionTiempo);
        preferenceEditor.putString("IdentificacionMovilNumero", preferenciaIdentificacionMovilNumero);
        preferenceEditor.putInt("IdentificacionPINSolicitudIntento", preferenciaIdentificacionPINSolicitudIntento);
        preferenceEditor.putInt("IdentificacionPINAutenticarIntento", preferenciaIdentificacionPINAutenticarIntento);
        preferenceEditor.commit();
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen with a HOME intent. The default back handling,
        // which would finish this activity, is skipped, so the activity stays in its task.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    //solicitud de PIN por Http
    solicitudPINHTTPTareaAsincrona solicitudPINHTTP;
    /**
     * Requests the SMS PIN for the number passed to execute. onPreExecute and onPostExecute run on
     * the UI thread and doInBackground on a worker thread. The worker's only output is a JSON
     * string with an "evento" field, which onPostExecute turns into a dialog.
     */
    private class solicitudPINHTTPTareaAsincrona extends AsyncTask<String, Void, String> {

        /**
         * Set in the background step and read in onPostExecute, which stores it as the accepted
         * number on OK.
         */
        String movilNumero;
        ProgressDialog progressDialog;
        /**
         * Created together with the task, so each request builds a fresh body.
         */
        JSONObject solicitud = new JSONObject();

        @Override
        protected void onPreExecute() {
            // The location lookup starts on the UI thread before the background step reads the
            // result with leerLocalizacion.
            Ubicacion.obtenerLocalizacion(IdentificacionActividad.this);

            // The last two arguments make it indeterminate and not cancelable, so it blocks the
            // screen until onPostExecute or onCancelled dismisses it.
            progressDialog = ProgressDialog.show(IdentificacionActividad.this,"","Un momento...", true, false);
        }

        @Override
        protected String doInBackground(String... datos) {
            String evento = null;
            HttpURLConnection conexionHTTP = null;
            movilNumero = datos[0];

            // Connectivity is checked first. Each of the three failure states becomes the same
            // JSON shape the server returns, so onPostExecute handles local and remote outcomes in
            // one place. Any other state falls to default and sends the request.
            String estado = Red.estadoConexion(IdentificacionActividad.this);

            switch (estado) {
                case "RED_ERROR_PERMISO_ESTADO":
                    evento = "{\"evento\":\"RED_ERROR_PERMISO_ESTADO\"}";
                break;
                case "RED_ERROR_PERMISO_INTERNET":
                    evento = "{\"evento\":\"RED_ERROR_PERMISO_INTERNET\"}";
                break;
                case "RED_CONEXION_INACTIVO":
                    evento = "{\"evento\":\"RED_CONEXION_INACTIVO\"}";
                break;
                default:
                    // OK: continúo con la ejecución

                    //Armo estructura solicitud
                    try {
                        // Body fields are the client time in ms, the session id, the number, the
                        // location and the attempt counter. The counter is pre-incremented, so a
                        // stored 0 is sent as 1, and the new value stays in the static field for
                        // onPause to save.
                        solicitud.put("tiempo", System.currentTimeMillis()); //tiempo
                        solicitud.put("idSesion", preferenciaAccesoIDSesion); //idSesion
                        solicitud.put("movilNumero", movilNumero); //movilNumero
                        solicitud.put("ubicacion", Ubicacion.leerLocalizacion()); //ubicacion
                        solicitud.put("intento", ++preferenciaIdentificacionPINSolicitudIntento); //intento
                    } catch (JSONException e) {
                        //Sería muy raro que ocurra el error JSON
                    }

                    //ENVIO
                    try {
                        URL url = new URL("https://servicio.example/internet/android/identificacion/pin/solicitud/v5");
                        // The body is the JSON text passed through Paquete.empaquetarJSON; its
                        // byte length must be known before connecting.
                        byte[] emisionPaquete = Paquete.empaquetarJSON(solicitud.toString());

                        conexionHTTP = (HttpURLConnection) url.openConnection();
                        conexionHTTP.setRequestMethod("POST");
                        conexionHTTP.setDoInput(true);
                        conexionHTTP.setDoOutput(true);
                        conexionHTTP.setConnectTimeout(30000);//30 segundos
                        conexionHTTP.setReadTimeout(30000);//30 segundos
                        conexionHTTP.setUseCaches(false);
                        conexionHTTP.setRequestProperty("Content-Type","application/octet-stream");
                        // Fixed-length streaming needs the exact byte count of the body; writing
                        // more or fewer bytes than declared makes the write or the close throw.
                        conexionHTTP.setFixedLengthStreamingMode(emisionPaquete.length);
                        conexionHTTP.connect();

                        // Writing and closing the stream sends the body. getResponseCode then
                        // waits for the reply, limited by the 30000 ms read timeout.
                        BufferedOutputStream emisionBuffer = new BufferedOutputStream(conexionHTTP.getOutputStream());
                        emisionBuffer.write(emisionPaquete);
                        emisionBuffer.flush();
                        emisionBuffer.close();

                        // Only a 200 reply is unpacked, using the declared content length; any
                        // other code sets HTTP_ERROR_SERVIDOR. The second getResponseCode call
                        // returns the code already read.
                        if(conexionHTTP.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            evento = Paquete.desempaquetarJSON(conexionHTTP.getContentLength(), conexionHTTP.getInputStream());
                        }

                        if(conexionHTTP.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            evento = "{\"evento\":\"HTTP_ERROR_SERVIDOR\"}";
                        }
                    } catch (SocketTimeoutException e) {//cuando tarda más de 30 segundos
                        // A connect or read that takes longer than 30000 ms ends here. Every other
                        // failure, including an error while unpacking the reply, becomes
                        // HTTP_ERROR_INDEFINIDO.
                        evento = "{\"evento\":\"HTTP_ERROR_CONEXION_TIEMPO_AGOTADO\"}";
                    } catch (Exception e) {
                        evento = "{\"evento\":\"HTTP_ERROR_INDEFINIDO\"}";
                    } finally {
                        // Runs on every path once a connection object exists.
                        if (conexionHTTP != null) { conexionHTTP.disconnect(); }
                    }
                break;
            }

            return evento;
        }

        @Override
        protected void onPostExecute(String r) {

            // Dismissed before parsing, so the spinner goes away even when the reply cannot be
            // read.
            progressDialog.dismiss();

            try {
                // A parse failure or a missing "evento" key jumps to the catch block below, which
                // offers only SALIR.
                JSONObject evento = new JSONObject(r);

                // From here on r holds the bare event name rather than the JSON text.
                r = evento.getString("evento");

                final AlertDialog.Builder dialogo = new AlertDialog.Builder(IdentificacionActividad.this);
                dialogo.setCancelable(false);
                dialogo.setTitle(HTML.cargarString("Solicitar mi PIN"));

                // These are separate ifs over distinct names, so at most one message is set. A
                // name not listed leaves the dialog with only its title and button.
                if(r.equals("OK")) {
                    // Storing the time and number turns on the five-minute lock in the request
                    // button and gives the PIN step the number to send; onPause persists both.
                    preferenciaIdentificacionTiempo = System.currentTimeMillis();
                    preferenciaIdentificacionMovilNumero = movilNumero;

                    long[] pulso = { 500, 250, 100, 125 };
                    Vibrador.ejecutarVibrador(pulso,-1);

                    dialogo.setMessage(HTML.cargarString("<i>¡Despachando!... </i>" +
                            "<b>Ya estamos enviándote tu PIN de membresía</b>.<br/><br/>"+
                            "En un instante recibirás el SMS en tu teléfono móvil."));
                }

                // NULO and MULTI reset the stored request. The number can then be requested again
                // at once, and the PIN button reports that no PIN was requested.
                if((r.equals("NULO"))||(r.equals("MULTI"))) {
                    preferenciaIdentificacionTiempo = 0L;//con tiempo en 0 se permite volver a solicitar el PIN
                    preferenciaIdentificacionMovilNumero = "";//Limpieza de número de móvil

                    dialogo.setMessage(HTML.cargarString("<i>¡Caramba!... </i>" +
                            "<b>Guiándonos por tu número de teléfono móvil no conseguimos identificar tu membresía al gimnasio</b>.<br/><br/>" +
                            "Te invitamos a pasar por recepción para que podamos solucionarlo rápidamente."));
                }

                if(r.equals("ERROR MIEMBRO INACTIVO")) {
                    dialogo.setMessage(HTML.cargarString("<i>¡Caramba!... </i>" +
                            "<b>Tu membresía no pudo ser validada</b>.<br/><br/>" +
                            "Al parecer tu cuenta se encuentra cerrada por algún motivo.<br/><br/>" +
                            "Te invitamos a pasar por recepción para que podamos solucionarlo rápidamente."));
                }

                if(r.equals("ERROR MIEMBRO BLOQUEADO")) {
                    dialogo.setMessage(HTML.cargarString("<i>¡Caramba!... </i>" +
                            "<b>Tu membresía no pudo ser validada</b>.<br/><br/>" +
                            "Al parecer tu cuenta se encuentra bloqueada por algún motivo.<br/><br/>" +
                            "Te invitamos a pasar por recepción para que podamos solucionarlo rápidamente."));
                }

                if(r.equals("RED_ERROR_PERMISO_INTERNET")) {
                    dialogo.setMessage(HTML.cargarString("<i>¡Oh!... </i>" +
                            "<b>Tu dispositivo tiene desactivado el permiso de acceso a INTERNET</b>.<br/><br/>" +
                            "Este permiso es esencial para la ejecución normal de la aplicación.<br/><br/>" +
                            "Soluciónalo volviendo a activar en <b>Ajustes | Aplicaciones | Full Fitness | Permisos</b>."));
                }

                if(r.equals("RED_ERROR_PERMISO_ESTADO")) {
                    dialogo.setMessage(HTML.cargarString("<i>¡Oh!... </i>" +
                            "<b>Tu dispositivo tiene desactivado el permiso de acceso a ESTADO DE ACCESO A LA RED</b>.<br/><br/>" +
                            "Este permiso es esencial para la ejecución normal de la aplicación.<br/><br/>" +
                            "Soluciónalo volviendo a activar en <b>Ajustes | Aplicaciones | Full Fitness | Permisos</b>."));
                }

                if(r.equals("RED_CONEXION_INACTIVO")) {
                    dialogo.setMessage(HTML.cargarString("<i>¡Oh!... </i>" +
                            "<b>No se ha conseguido establecer conexión con internet</b>.<br/><br/>" +
                            "En este momento no estás conectado a una red, como guía intenta probar a:<br/><br/>" +
                            "<b>• </b>Desactivar el modo avión<br/><br/>" +
                            "<b>• </b>Activar los datos móviles o la conexión Wi-Fi<br><br/>" +
                            "<b>• </b>Comprobar la señal de tu zona"));
                }

                if((r.equals("HTTP_ERROR_SERVIDOR"))) {
                    dialogo.setMessage(HTML.cargarString("<i>¡Oh!... </i>" +
                            "<b>No se ha conseguido procesar tu solicitud de PIN debido a un error en el servicio Full Fitness</b>.<br/><br/>" +
                            "Ya estamos trabajando para resolver el inconveniente rápidamente.<br/><br/>" +
                            "Sentimos las molestias..."));
                }

                if((r.equals("HTTP_ERROR_CONEXION_TIEMPO_AGOTADO"))) {
                    dialogo.setMessage(HTML.cargarString("<i>¡Oh!... </i>" +
                            "<b>No se ha conseguido enviar tu solicitud de PIN por demasiado tiempo</b>.<br/><br/>" +
                            "Es probable que en este momento estés experimentando una conexión a internet lenta.<br/><br/>" +
                            "Intenta solicitar tu PIN nuevamente, puede que todo funcione con normalidad."));
                }

                if((r.equals("HTTP_ERROR_INDEFINIDO"))) {
                    dialogo.setMessage(HTML.cargarString("<i>¡Oh!... </i>" +
                            "<b>No se ha conseguido enviar tu solicitud de PIN debido a una caída imprevista en el servicio Full Fitness</b>.<br/><br/>" +
                            "Ya estamos trabajando para resolver el inconveniente rápidamente.<br/><br/>" +
                            "Sentimos las molestias..."));
                }

                // r was reassigned above, so a final copy is needed for the anonymous listener to
                // capture it.
                final String opcion = r;

                // Permission errors and a server error get SALIR, which finishes this activity.
                // Every other outcome gets COMPRENDIDO, which only closes the dialog.
                dialogo.setPositiveButton(
                    r.startsWith("RED_ERROR_PERMISO")||r.equals("HTTP_ERROR_SERVIDOR")?"SALIR":"COMPRENDIDO",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if(opcion.startsWith("RED_ERROR_PERMISO")||opcion.equals("HTTP_ERROR_SERVIDOR")) {
                                finish();
                            }
                        }
                    });

                dialogo.show();
            }
            catch (Exception e) {
                // Reached when the reply cannot be parsed or has no "evento". The only button
                // finishes the activity.
                final AlertDialog.Builder dialogo = new AlertDialog.Builder(IdentificacionActividad.this);
                dialogo.setCancelable(false);
                dialogo.setTitle(HTML.cargarString("Solicitar mi PIN"));
                dialogo.setMessage(HTML.cargarString("<i>¡Oh!... </i>" +
                        "<b>No se ha conseguido procesar tu solicitud de PIN debido a un error</b>.<br/><br/>" +
                        "Ya estamos trabajando para resolver el inconveniente rápidamente.<br/><br/>" +
                        "Sentimos las molestias..."));
                dialogo.setPositiveButton("SALIR",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                dialogo.show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // After a cancel from onPause only the spinner needs closing, because no result dialog
            // is shown.
            progressDialog.dismiss();
        }
    }

    //autenticacion de PIN por HTTP
    autenticacionPINHTTPTareaAsincrona autenticacionPINHTTP;
    /**
     * Checks the PIN passed to execute against the number stored by the accepted request. It
     * follows the same steps as the request task: connectivity check, packed JSON POST, then one
     * dialog chosen by the reply's "evento".
     */
    private class autenticacionPINHTTPTareaAsincrona extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;
        /**
         * A fresh body is built for each task instance.
         */
        JSONObject autenticacion = new JSONObject();

        @Override
        protected void onPreExecute() {
            Ubicacion.obtenerLocalizacion(IdentificacionActividad.this);

            progressDialog = ProgressDialog.show(IdentificacionActividad.this,"","Un momento...", true, false);
        }

        @Override
        protected String doInBackground(String... datos) {
            String evento = null;
            HttpURLConnection conexionHTTP = null;
            // Only the PIN comes from execute; the number is taken from the shared static field.
            String pinNumero = datos[0];

            // The same three local connectivity failures are mapped to events as in the request
            // task.
            String estado = Red.estadoConexion(IdentificacionActividad.this);

            switch (estado) {
                case "RED_ERROR_PERMISO_ESTADO":
                    evento = "{\"evento\":\"RED_ERROR_PERMISO_ESTADO\"}";
                break;
                case "RED_ERROR_PERMISO_INTERNET":
                    evento = "{\"evento\":\"RED_ERROR_PERMISO_INTERNET\"}";
                break;
                case "RED_CONEXION_INACTIVO":
                    evento = "{\"evento\":\"RED_CONEXION_INACTIVO\"}";
                break;
                default:
                    // OK: continúo con la ejecución

                    //Armo estructura autenticacion
                    try {
                        autenticacion.put("tiempo", System.currentTimeMillis());
                        autenticacion.put("idSesion", preferenciaAccesoIDSesion);
                        // The number comes from the accepted request, not from the editor. Editing
                        // the number field after requesting does not change which number the PIN
                        // is checked against.
                        autenticacion.put("movilNumero", preferenciaIdentificacionMovilNumero);
                        autenticacion.put("pinNumero",pinNumero);
                        autenticacion.put("ubicacion", Ubicacion.leerLocalizacion());
                        // This counter is separate from the request counter and is likewise
                        // pre-incremented and later saved by onPause.
                        autenticacion.put("intento", ++preferenciaIdentificacionPINAutenticarIntento);
                    } catch (JSONException e) {
                        //Sería muy raro que ocurra el error JSON
                    }

                    //Enviar y recibir
                    try {
                        URL url = new URL("https://servicio.example/internet/android/identificacion/pin/autenticacion/v5");
                        // Packed the same way as the request body, and its length is fixed for
                        // streaming below.
                        byte[] emisionPaquete = Paquete.empaquetarJSON(autenticacion.toString());
                        conexionHTTP = (HttpURLConnection) url.openConnection();

                        conexionHTTP.setRequestMethod("POST");
                        conexionHTTP.setDoInput(true);
                        conexionHTTP.setDoOutput(true);
                        conexionHTTP.setConnectTimeout(30000);//30 segundos
                        conexionHTTP.setReadTimeout(30000);//30 segundos
                        conexionHTTP.setUseCaches(false);
                        conexionHTTP.setRequestProperty("Content-Type","application/octet-stream");
                        conexionHTTP.setFixedLengthStreamingMode(emisionPaquete.length);
                        conexionHTTP.connect();

                        BufferedOutputStream emisionBuffer = new BufferedOutputStream(conexionHTTP.getOutputStream());
                        emisionBuffer.write(emisionPaquete);
                        emisionBuffer.flush();
                        emisionBuffer.close();

                        // Only a 200 reply is unpacked; any other code becomes
                        // HTTP_ERROR_SERVIDOR, and the second call reuses the code already read.
                        if(conexionHTTP.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            evento = Paquete.desempaquetarJSON(conexionHTTP.getContentLength(), conexionHTTP.getInputStream());
                        }

                        if(conexionHTTP.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            evento = "{\"evento\":\"HTTP_ERROR_SERVIDOR\"}";
                        }
                    } catch (SocketTimeoutException e) {//cuando tarda más de 30 segundos
                        evento = "{\"evento\":\"HTTP_ERROR_CONEXION_TIEMPO_AGOTADO\"}";
                    } catch (Exception e) {
                        evento = "{\"evento\":\"HTTP_ERROR_INDEFINIDO\"}";
                    } finally {
                        if (conexionHTTP != null) { conexionHTTP.disconnect(); }
                    }
                break;
            }
            return evento;
        }

        @Override
        protected void onPostExecute(String r) {

            // Dismissed before parsing, so the spinner closes even on an unreadable reply.
            progressDialog.dismiss();

            try {
                JSONObject evento = new JSONObject(r);

                // A missing "evento" throws here and lands in the catch block.
                r = evento.getString("evento");

                final AlertDialog.Builder dialogo = new AlertDialog.Builder(IdentificacionActividad.this);
                dialogo.setCancelable(false);
                dialogo.setTitle(HTML.cargarString("Autenticar mi PIN"));

                if(r.equals("OK")) {
                    // On OK the reply carries a "miembro" array. Positions 1 to 5 are read as
                    // surnames, first names, alias, sex and an integer update value; position 0 is
                    // not read. A missing array or position throws and lands in the catch block.
                    JSONArray miembro = evento.getJSONArray("miembro");

                    preferenciaMiembroApellidos = miembro.getString(1);
                    preferenciaMiembroNombres = miembro.getString(2);
                    preferenciaMiembroAlias = miembro.getString(3);
                    preferenciaMiembroSexo = miembro.getString(4);
                    preferenciaMiembroActualizacion = miembro.getInt(5);

                    //Vibración
                    long[] pulso = { 500, 250, 100, 125 };
                    Vibrador.ejecutarVibrador(pulso,-1);

                    // The greeting ends in "o" when the sex value is "M" and in "a" for any other
                    // value.
                    dialogo.setMessage(HTML.cargarString("<i>¡Genial!... </i>" +
                            "<b>Tu membresía al gimnasio ha sido validada</b>.<br/><br/>" +
                            "¡Bienvenid" + (preferenciaMiembroSexo.equals("M")?"o":"a") + " <b>" + preferenciaMiembroAlias +"</b>!<br/>"+
                            "Ya estamos listos para comenzar."));
                }

                // A rejected PIN resets the request time to 0, which lifts the five-minute lock so
                // the same number can ask for a new PIN right away. The stored number stays, so
                // the PIN can also simply be retried.
                if(r.equals("NULO")) {
                    preferenciaIdentificacionTiempo = 0L;
                    pinNumeroEditor.setText("");
                    dialogo.setMessage(HTML.cargarString("<i>¡Caramba!... </i>" +
                            "<b>El PIN de membresía que has ingresado, no fue reconocido como válido.</b><br/><br/>"+
                            "Una buena idea sería revisar nuevamente el SMS que te hemos enviado para corroborar tu PIN.<br/><br/>" +
                            "También puedes solicitarnos que te lo enviemos nuevamente."));
                }

                // This endpoint reports an unknown member as MIEMBRO INEXISTENTE, while the
                // request endpoint uses NULO or MULTI.
                if(r.equals("MIEMBRO INEXISTENTE")) {
                    dialogo.setMessage(HTML.cargarString("<i>¡Caramba!... </i>" +
                            "<b>Guiándonos por tu número de teléfono móvil no conseguimos identificar tu membresía</b>.<br/><br/>" +
                            "Te invitamos a pasar por recepción para que podamos solucionarlo rápidamente."));
                }

                if(r.equals("ERROR MIEMBRO INACTIVO")) {
                    dialogo.setMessage(HTML.cargarString("<i>¡Caramba!... </i>" +
                            "<b>Tu membresía no pudo ser validada</b>.<br/><br/>" +
                            "Al parecer tu cuenta se encuentra cerrada por algún motivo.<br/><br/>" +
                            "Te invitamos a pasar por recepción para que podamos solucionarlo rápidamente."));
                }

                if(r.equals("ERROR MIEMBRO BLOQUEADO")) {
                    dialogo.setMessage(HTML.cargarString("<i>¡Caramba!... </i>" +
                            "<b>Tu membresía no pudo ser validada</b>.<br/><br/>" +
                            "Al parecer tu cuenta se encuentra bloqueada por algún motivo.<br/><br/>" +
                            "Te invitamos a pasar por recepción para que podamos solucionarlo rápidamente."));
                }

                if(r.equals("RED_ERROR_PERMISO_INTERNET")) {
                    dialogo.setMessage(HTML.cargarString("<i>¡Oh!... </i>" +
                            "<b>Tu dispositivo tiene desactivado el permiso de acceso a INTERNET</b>.<br/><br/>" +
                            "Este permiso es esencial para la ejecución normal de la aplicación.<br/><br/>" +
                            "Soluciónalo volviendo a activar en <b>Ajustes | Aplicaciones | Full Fitness | Permisos</b>."));
                }

                if(r.equals("RED_ERROR_PERMISO_ESTADO")) {
                    dialogo.setMessage(HTML.cargarString("<i>¡Oh!... </i>" +
                            "<b>Tu dispositivo tiene desactivado el permiso de acceso a ESTADO DE ACCESO A LA RED</b>.<br/><br/>" +
                            "Este permiso es esencial para la ejecución normal de la aplicación.<br/><br/>" +
                            "Soluciónalo volviendo a activar en <b>Ajustes | Aplicaciones | Full Fitness | Permisos</b>."));
                }

                if(r.equals("RED_CONEXION_INACTIVO")) {
                    dialogo.setMessage(HTML.cargarString("<i>¡Oh!... </i>" +
                            "<b>No se ha conseguido establecer conexión con internet</b>.<br/><br/>" +
                            "En este momento no estás conectado a una red, como guía intenta probar a:<br/><br/>" +
                            "<b>• </b>Desactivar el modo avión<br/><br/>" +
                            "<b>• </b>Activar los datos móviles o la conexión Wi-Fi<br><br/>" +
                            "<b>• </b>Comprobar la señal de tu zona"));
                }

                if((r.equals("HTTP_ERROR_SERVIDOR"))) {
                    dialogo.setMessage(HTML.cargarString("<i>¡Oh!... </i>" +
                            "<b>No se ha conseguido procesar tu autenticación de PIN debido a un error en el servicio Full Fitness</b>.<br/><br/>" +
                            "Ya estamos trabajando para resolver el inconveniente rápidamente.<br/><br/>" +
                            "Sentimos las molestias..."));
                }

                if((r.equals("HTTP_ERROR_CONEXION_TIEMPO_AGOTADO"))) {
                    dialogo.setMessage(HTML.cargarString("<i>¡Oh!... </i>" +
                            "<b>No se ha conseguido enviar tu autenticación de PIN por demasiado tiempo</b>.<br/><br/>" +
                            "Es probable que en este momento estés experimentando una conexión a internet lenta.<br/><br/>" +
                            "Intenta autenticar tu PIN nuevamente, puede que todo funcione con normalidad."));
                }

                if((r.equals("HTTP_ERROR_INDEFINIDO"))) {
                    dialogo.setMessage(HTML.cargarString("<i>¡Oh!... </i>" +
                            "<b>No se ha conseguido enviar tu autenticación de PIN debido a una caída imprevista en el servicio Full Fitness</b>.<br/><br/>" +
                            "Ya estamos trabajando para resolver el inconveniente rápidamente.<br/><br/>" +
                            "Sentimos las molestias..."));
                }

                // Final copy of the reassigned event name for the listener below.
                final String opcion = r;

                // Three labels: OK enters the account, permission and server errors exit, and
                // everything else only closes the dialog.
                dialogo.setPositiveButton(
                    r.equals("OK")?"INGRESAR A MI CUENTA":(r.startsWith("RED_ERROR_PERMISO")||r.equals("HTTP_ERROR_SERVIDOR")?"SALIR":"COMPRENDIDO"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens the member screen. CLEAR_TOP with SINGLE_TOP reuses an
                            // instance already in the task and removes the activities above it.
                            // finish removes this screen so back does not return to it. The member
                            // data reaches preferences through onPause as this screen leaves.
                            if(opcion.equals("OK")) {
                                //paso a la siguiente actividad
                                Intent intent = new Intent(IdentificacionActividad.this, UsuarioActividad.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                finish();
                            }
                            // Same exit rule as in the request task: these outcomes close this
                            // activity.
                            if(opcion.startsWith("RED_ERROR_PERMISO")||opcion.equals("HTTP_ERROR_SERVIDOR")) {
                                finish();
                            }
                        }
                    });
                dialogo.show();
            }
            catch (Exception e) {
                // Reached when the reply cannot be parsed, has no "evento", or an OK lacks the
                // member fields. The only button finishes the activity.
                final AlertDialog.Builder dialogo = new AlertDialog.Builder(IdentificacionActividad.this);
                dialogo.setCancelable(false);
                dialogo.setTitle(HTML.cargarString("Autenticar mi PIN"));
                dialogo.setMessage(HTML.cargarString("<i>¡Oh!... </i>" +
                        "<b>No se ha conseguido procesar tu autenticación de PIN debido a un error</b>.<br/><br/>" +
                        "Ya estamos trabajando para resolver el inconveniente rápidamente.<br/><br/>" +
                        "Sentimos las molestias..."));
                dialogo.setPositiveButton("SALIR",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                dialogo.show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Runs in place of onPostExecute after a cancel, so the spinner is closed here and no
            // member data is stored.
            progressDialog.dismiss();
        }
    }

}
