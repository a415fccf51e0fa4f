package simulador;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * STAND-IN for the phone's screen and touch, with Robolectric as Android. It starts the gym
 * service stand-in, installs the app (granting the manifest's normal permissions), launches the
 * launcher activity and follows the activities that the app starts and finishes, keeping the main
 * looper running. Whenever the screen changes it prints what a person sees; it reads the person's
 * actions from standard input, one a line:
 *   escribir ID TEXTO | tocar ID | fila N | boton TEXTO | atras | abrir | esperar N | salir
 */
@RunWith(RobolectricTestRunner.class)
public class Telefono {

    private final Deque<ActivityController<? extends Activity>> pila = new ArrayDeque<>();
    private boolean enPrimerPlano = false;

    public static void main(String[] argumentos) {

        // The test below runs in Robolectric's sandbox, with classes of its own: the path goes as a property.
        System.setProperty("simulador.datos", argumentos[0]);
        Result resultado = JUnitCore.runClasses(Telefono.class);
        resultado.getFailures().forEach(falla -> System.out.println(falla.getTrace()));
        System.exit(resultado.wasSuccessful() ? 0 : 1);

    }

    @Test
    public void usar() throws Exception {

        ServicioGimnasio servicio = new ServicioGimnasio(new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("simulador.datos"))), StandardCharsets.UTF_8)));
        Application aplicacion = RuntimeEnvironment.getApplication();
        shadowOf(aplicacion).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE);

        BlockingQueue<String> acciones = new LinkedBlockingQueue<>();
        Thread lector = new Thread(() -> {
            try (BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String linea; (linea = entrada.readLine()) != null; ) acciones.add(linea);
            } catch (Exception ignorada) {
            }
            acciones.add("salir");
        });
        lector.setDaemon(true);
        lector.start();

        System.out.println("[teléfono] acciones: escribir ID TEXTO | tocar ID | fila N | boton TEXTO | atras | abrir | esperar N | salir");
        abrir();
        String anterior = "";
        long reloj = System.currentTimeMillis(), esperarHasta = 0;
        while (true) {
            String accion = (System.currentTimeMillis() < esperarHasta) ? null : acciones.poll(100, TimeUnit.MILLISECONDS);
            if (accion == null) Thread.sleep(50);
            long ahora = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ahora - reloj));
            reloj = ahora;
            seguir();
            if (accion != null && !accion.isBlank()) {
                System.out.println("> " + accion);
                String[] partes = accion.trim().split("\\s+", 3);
                if (partes[0].equals("salir")) break;
                if (partes[0].equals("esperar")) esperarHasta = ahora + 1000L * Long.parseLong(partes[1]);
                else {
                    try {
                        actuar(partes, accion.trim());
                    } catch (RuntimeException error) {
                        System.out.println("[teléfono] no se pudo: " + error);
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
                seguir();
            }
            String pantalla = pantalla();
            if (!pantalla.equals(anterior)) System.out.println(pantalla);
            anterior = pantalla;
        }
        servicio.detener();

    }

    /** Taps the app's icon: the launcher activity, or the task as it was left. */
    private void abrir() {

        if (enPrimerPlano) return;
        if (pila.isEmpty()) {
            Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            iniciar(lanzador);
        } else {
            pila.peek().restart().resume();
        }
        enPrimerPlano = true;

    }

    @SuppressWarnings("unchecked")
    private void iniciar(Intent intent) {

        try {
            Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            pila.push(Robolectric.buildActivity(clase, intent).setup());
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException(error);
        }

    }

    /** What Android does with the activities that the app starts and finishes. */
    private void seguir() {

        if (!enPrimerPlano) return;
        ActivityController<? extends Activity> actual = pila.peek();
        Intent intent = shadowOf(actual.get()).getNextStartedActivity();
        if (intent != null) {
            actual.pause();
            // On Android an implicit intent is resolved against installed activities and can land
            // in this app. Here any intent without an explicit component is taken as leaving the
            // app.
            if (intent.getComponent() == null) {
                // Another app, such as the home screen: this task goes to the background.
                actual.stop();
                enPrimerPlano = false;
                System.out.println("[teléfono] la aplicación pasó a segundo plano; «abrir» la trae de vuelta");
            } else {
                // On Android, intent flags such as FLAG_ACTIVITY_CLEAR_TOP or
                // FLAG_ACTIVITY_NEW_TASK can reuse or clear activities. Here every started intent
                // pushes a new activity on top.
                iniciar(intent);
                actual.stop();
            }
        }
        for (ActivityController<? extends Activity> controlador : new ArrayList<>(pila)) {
            if (!controlador.get().isFinishing()) continue;
            boolean visible = enPrimerPlano && controlador == pila.peek();
            // On Android, finishing an activity that was started for a result delivers
            // onActivityResult to the one below. This code delivers no result.
            pila.remove(controlador);
            if (visible) {
                // Back to the activity below, as Android does: pause, resume the other, stop.
                controlador.pause();
                if (!pila.isEmpty()) pila.peek().restart().resume();
                controlador.stop();
            }
            controlador.destroy();
            if (pila.isEmpty() && enPrimerPlano) {
                enPrimerPlano = false;
                System.out.println("[teléfono] la aplicación se cerró; «abrir» la inicia de nuevo");
            }
        }

    }

    private void actuar(String[] partes, String accion) {

        Activity actividad = pila.isEmpty() ? null : pila.peek().get();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        switch (partes[0]) {
            case "abrir":
                abrir();
                return;
            case "atras":
                // On Android, while a dialog is showing, the back key goes to the dialog and
                // cancels it if it is cancelable. Here the activity's onBackPressed runs even when
                // a dialog is open.
                if (enPrimerPlano) actividad.onBackPressed();
                return;
            case "escribir":
                ((EditText) vista(actividad, partes[1])).setText(partes.length > 2 ? partes[2] : "");
                return;
            case "tocar":
                vista(actividad, partes[1]).performClick();
                return;
            case "fila":
                List<View> vistas = new ArrayList<>();
                juntar(actividad.findViewById(android.R.id.content), vistas);
                ListView lista = (ListView) vistas.stream().filter(vista -> vista instanceof ListView).findFirst().orElseThrow();
                int n = Integer.parseInt(partes[1]);
                // On Android, a tap passes the row that is on screen to the item listener. Here a
                // new row from getView, not attached to the list, is passed instead.
                lista.performItemClick(lista.getAdapter().getView(n, null, lista), n, lista.getAdapter().getItemId(n));
                return;
            case "boton":
                String texto = accion.substring("boton".length()).trim();
                List<View> botones = new ArrayList<>();
                if (dialogo != null && dialogo.isShowing()) juntar(dialogo.getWindow().getDecorView(), botones);
                for (View boton : botones) {
                    if (boton instanceof Button && ((Button) boton).getText().toString().equalsIgnoreCase(texto)) {
                        boton.performClick();
                        return;
                    }
                }
                System.out.println("[teléfono] no hay un botón «" + texto + "» en un diálogo abierto");
                return;
            default:
                System.out.println("[teléfono] acción desconocida: " + accion);
        }

    }

    private View vista(Activity actividad, String id) {

        int numero = actividad.getResources().getIdentifier(id, "id", actividad.getPackageName());
        View vista = (numero == 0) ? null : actividad.findViewById(numero);
        if (vista == null) throw new IllegalArgumentException("no hay en pantalla una vista " + id);
        return vista;

    }

    /** The visible views below vista, in order. */
    private static void juntar(View vista, List<View> vistas) {

        if (vista.getVisibility() != View.VISIBLE) return;
        vistas.add(vista);
        if (vista instanceof ViewGroup && !(vista instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) juntar(((ViewGroup) vista).getChildAt(i), vistas);
        }

    }

    private static String nombre(View vista) {

        try {
            return (vista.getId() == View.NO_ID) ? "" : vista.getResources().getResourceEntryName(vista.getId());
        } catch (Exception sinNombre) {
            return "";
        }

    }

    /** What a person sees of one view, or null. */
    private static String describir(View vista) {

        if (vista instanceof EditText) {
            EditText campo = (EditText) vista;
            return "[campo " + nombre(vista) + "] " + (campo.getText().length() > 0 ? campo.getText() : "(" + campo.getHint() + ")");
        }
        if (vista instanceof Button) return "[botón " + nombre(vista) + "] " + ((Button) vista).getText();
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) return ((TextView) vista).getText().toString();
        if (vista instanceof ProgressBar && !((ProgressBar) vista).isIndeterminate()) return "[nivel " + ((ProgressBar) vista).getProgress() + "%]";
        return null;

    }

    private static void escribir(View raiz, StringBuilder pantalla) {

        List<View> vistas = new ArrayList<>();
        juntar(raiz, vistas);
        for (View vista : vistas) {
            if (vista instanceof ListView) {
                ListView lista = (ListView) vista;
                for (int n = 0; n < lista.getAdapter().getCount(); n++) {
                    List<View> fila = new ArrayList<>();
                    List<String> textos = new ArrayList<>();
                    juntar(lista.getAdapter().getView(n, null, lista), fila);
                    for (View celda : fila) {
                        String texto = describir(celda);
                        if (texto != null) textos.add(texto.replace("\n", " / "));
                    }
                    pantalla.append("  fila ").append(n).append(": ").append(String.join(" · ", textos)).append('\n');
                }
            } else {
                String texto = describir(vista);
                if (texto != null) pantalla.append("  ").append(texto.replace("\n", "\n  ")).append('\n');
            }
        }

    }

    private String pantalla() {

        if (!enPrimerPlano) return "";
        Activity actividad = pila.peek().get();
        StringBuilder pantalla = new StringBuilder("==== " + actividad.getTitle() + " (" + actividad.getClass().getSimpleName() + ") ====\n");
        escribir(actividad.findViewById(android.R.id.content), pantalla);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            pantalla.append("  ---- diálogo ----\n");
            escribir(dialogo.getWindow().getDecorView(), pantalla);
        }
        return pantalla.toString();

    }

}
