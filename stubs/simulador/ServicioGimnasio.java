/*
 * Serves the app's requests over HTTPS and instructors' pictures over plain HTTP, both through one
 * synchronized dispatcher, atender. For JSON calls it unpacks the gzip body with Paquete, routes
 * the path through responder and packs the answer. A null answer gives 304,
 * IllegalArgumentException gives 404, SecurityException gives 403 and any other failure gives 400.
 * The constructor loads the TLS key from the keystore named in the trust-store system properties
 * and starts both servers, and detener stops them. Members, instructors and classes come from the
 * given JSON, while devices, sessions, PINs and reservations live in memory. A session's device
 * must be tied to a member by PIN authentication before the class calls succeed.
 */
package simulador;

import ar.com.peldenor.fullfitness.libreria.Paquete;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the gym's HTTP service, which cannot be had here. It does the service's work for
 * real over a data file of members, instructors and today's classes (stubs/datos.json); devices,
 * sessions, PINs and reservations live in memory. It listens on 127.0.0.1: port 443 with TLS for
 * acceso.example, servicio.example and servidor.example, port 80 only for the instructors' pictures
 * (the hosts file stubs/hosts points those names here). Bodies are packed and unpacked with the
 * app's own Paquete. It also stands in for the SMS gateway: it prints the SMS it would send.
 */
public class ServicioGimnasio {

    public final HttpsServer seguro;
    public final HttpServer imagenes;
    /** The clock that tells which classes have started; tests may set it. */
    public volatile Clock reloj = Clock.systemDefaultZone();
    /** PIN sent to each mobile number. */
    public final Map<String, String> pines = new HashMap<>();

    private final JSONArray miembros, instructores, clases;
    private final Map<Integer, Integer> dispositivos = new HashMap<>(); // idDispositivo -> idMiembro, 0 when none
    private final Map<Integer, Integer> sesiones = new HashMap<>(); // idSesion -> idDispositivo
    private final List<int[]> reservaciones = new ArrayList<>(); // {idCronograma, idMiembro, activo}, in order
    private final SecureRandom azar = new SecureRandom();
    private int ultimoId = 0;

    public ServicioGimnasio(JSONObject datos) throws Exception {

        miembros = datos.getJSONArray("miembros");
        instructores = datos.getJSONArray("instructores");
        clases = datos.getJSONArray("clases");

        // The certificate for the three names is the one the app trusts: one setting for both.
        char[] clave = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (FileInputStream archivo = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            almacen.load(archivo, clave);
        }
        KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        claves.init(almacen, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(claves.getKeyManagers(), null, null);

        seguro = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        seguro.setHttpsConfigurator(new HttpsConfigurator(ssl));
        seguro.createContext("/", this::atender);
        seguro.start();

        imagenes = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        imagenes.createContext("/universal/android/recurso/dibujable/", this::atender);
        imagenes.start();

    }

    public void detener() {

        seguro.stop(0);
        imagenes.stop(0);

    }

    // One dispatcher thread a server; both share the state, hence synchronized.
    private synchronized void atender(HttpExchange intercambio) throws IOException {

        String ruta = intercambio.getRequestURI().getPath();
        int estado = 200;
        byte[] cuerpo = null;

        try {
            if (ruta.startsWith("/universal/android/recurso/dibujable/usuario/perfil/imagen/")) {
                cuerpo = imagen(Integer.parseInt(ruta.substring(ruta.lastIndexOf('/') + 1).replace(".jpg", "")));
                estado = (cuerpo == null) ? 404 : 200;
            } else {
                JSONObject solicitud = new JSONObject(Paquete.desempaquetarJSON(-1, intercambio.getRequestBody()));
                JSONObject respuesta = responder(ruta.replaceFirst("^/internet/android/", ""), solicitud);
                if (respuesta == null) {
                    estado = 304;
                } else {
                    cuerpo = Paquete.empaquetarJSON(respuesta.toString());
                }
            }
        } catch (IllegalArgumentException noEncontrado) {
            estado = 404;
        } catch (SecurityException sinSesion) {
            estado = 403;
        } catch (Exception error) {
            estado = 400;
        }

        intercambio.getResponseHeaders().set("Content-Type", "application/octet-stream");
        intercambio.sendResponseHeaders(estado, (cuerpo == null) ? -1 : cuerpo.length);
        if (cuerpo != null) {
            intercambio.getResponseBody().write(cuerpo);
        }
        intercambio.close();

    }

    private JSONObject responder(String ruta, JSONObject solicitud) throws Exception {

        switch (ruta) {
            case "acceso/ingreso/v5": return ingreso(solicitud);
            case "identificacion/pin/solicitud/v5": return solicitudPIN(solicitud.getString("movilNumero"));
            case "identificacion/pin/autenticacion/v5": return autenticacionPIN(solicitud);
            case "usuario/clase/grupal/cronograma/reservacion/lista/v5": return lista(miembroDeSesion(solicitud), solicitud.optString("hash"));
            case "usuario/clase/grupal/cronograma/reservacion/solicitud/v5": return evento(solicitudReservacion(miembroDeSesion(solicitud), solicitud.getInt("idCronograma")));
            case "usuario/clase/grupal/cronograma/reservacion/anulacion/v5": return evento(anulacionReservacion(miembroDeSesion(solicitud), solicitud.getInt("idCronograma")));
            default: throw new IllegalArgumentException(ruta);
        }

    }

    // Acceso ///////////////////////////////////////////////////////////////////////////////////

    private JSONObject ingreso(JSONObject solicitud) throws Exception {

        int idDispositivo = solicitud.getInt("idDispositivo");
        String evento = null;

        if (idDispositivo == 0) {
            idDispositivo = nuevoDispositivo();
        } else if (!dispositivos.containsKey(idDispositivo)) {
            evento = "ERROR DISPOSITIVO INEXISTENTE";
            idDispositivo = nuevoDispositivo();
        }

        int idSesion = ++ultimoId;
        sesiones.put(idSesion, idDispositivo);

        JSONObject miembro = buscar(miembros, dispositivos.get(idDispositivo));

        return evento((evento != null) ? evento : (miembro != null) ? "USUARIO" : "IDENTIFICACION")
                .put("idSesion", idSesion)
                .put("idDispositivo", idDispositivo)
                .put("miembro", (miembro == null) ? JSONObject.NULL : arregloMiembro(miembro));

    }

    private int nuevoDispositivo() {

        dispositivos.put(++ultimoId, 0);
        return ultimoId;

    }

    // Identificación ///////////////////////////////////////////////////////////////////////////

    private List<JSONObject> miembrosPorMovil(String movilNumero) throws Exception {

        List<JSONObject> encontrados = new ArrayList<>();
        for (int i = 0; i < miembros.length(); i++) {
            if (miembros.getJSONObject(i).getString("movilNumero").equals(movilNumero)) {
                encontrados.add(miembros.getJSONObject(i));
            }
        }
        return encontrados;

    }

    /** "ERROR MIEMBRO INACTIVO" or "ERROR MIEMBRO BLOQUEADO", or null for an active member. */
    private static String estadoMiembro(JSONObject miembro) throws Exception {

        String estado = miembro.getString("estado");
        return estado.equals("ACTIVO") ? null : "ERROR MIEMBRO " + estado;

    }

    private JSONObject solicitudPIN(String movilNumero) throws Exception {

        List<JSONObject> encontrados = miembrosPorMovil(movilNumero);

        if (encontrados.isEmpty()) return evento("NULO");
        if (encontrados.size() > 1) return evento("MULTI");
        String error = estadoMiembro(encontrados.get(0));
        if (error != null) return evento(error);

        String pin = String.format("%06d", azar.nextInt(1000000));
        pines.put(movilNumero, pin);
        System.out.println("[SMS a " + movilNumero + "] Full Fitness: tu PIN de membresía es " + pin);

        return evento("OK");

    }

    private JSONObject autenticacionPIN(JSONObject solicitud) throws Exception {

        String movilNumero = solicitud.getString("movilNumero");
        List<JSONObject> encontrados = miembrosPorMovil(movilNumero);

        if (encontrados.size() != 1) return evento("MIEMBRO INEXISTENTE");
        JSONObject miembro = encontrados.get(0);
        String error = estadoMiembro(miembro);
        if (error != null) return evento(error);
        if (!solicitud.getString("pinNumero").equals(pines.get(movilNumero))) return evento("NULO");

        pines.remove(movilNumero);
        Integer idDispositivo = sesiones.get(solicitud.getInt("idSesion"));
        if (idDispositivo != null) {
            dispositivos.put(idDispositivo, miembro.getInt("id"));
        }

        return evento("OK").put("miembro", arregloMiembro(miembro));

    }

    // Clases grupales //////////////////////////////////////////////////////////////////////////

    private JSONObject miembroDeSesion(JSONObject solicitud) throws Exception {

        Integer idDispositivo = sesiones.get(solicitud.getInt("idSesion"));
        JSONObject miembro = (idDispositivo == null) ? null : buscar(miembros, dispositivos.get(idDispositivo));
        if (miembro == null) throw new SecurityException();
        return miembro;

    }

    private int minutoActual() {

        LocalTime ahora = LocalTime.now(reloj);
        return ahora.getHour() * 60 + ahora.getMinute();

    }

    private static int minutoInicio(JSONObject clase) throws Exception {

        String inicio = clase.getString("inicio");
        return Integer.parseInt(inicio.substring(0, 2)) * 60 + Integer.parseInt(inicio.substring(2));

    }

    private JSONObject lista(JSONObject miembro, String hash) throws Exception {

        // One instant for the whole list, so the rows agree with each other.
        int ahora = minutoActual();
        List<JSONObject> hoy = new ArrayList<>();
        for (int i = 0; i < clases.length(); i++) {
            JSONObject clase = clases.getJSONObject(i);
            if (clase.getBoolean("activo") && minutoInicio(clase) > ahora) hoy.add(clase);
        }
        hoy.sort(Comparator.comparing(clase -> clase.optString("inicio")));

        if (hoy.isEmpty()) return evento("NULO");

        JSONArray lista = new JSONArray();
        for (JSONObject clase : hoy) {
            JSONObject instructor = buscar(instructores, clase.getInt("instructor"));
            int id = clase.getInt("id");
            lista.put(id)
                 .put((ahora >= minutoInicio(clase) - 60) ? 1 : 0)
                 .put(clase.getString("actividad"))
                 .put(clase.getString("inicio"))
                 .put(clase.getInt("calorias"))
                 .put(clase.getInt("minutos"))
                 .put(clase.getString("salon"))
                 .put(clase.getInt("cupoTitulares"))
                 .put(clase.getInt("cupoSuplentes"))
                 .put(activas(id, 0).size())
                 .put(instructor.getInt("id"))
                 .put(instructor.getBoolean("imagen") ? 1 : 0)
                 .put(instructor.getString("apellidos"))
                 .put(instructor.getString("nombres"))
                 .put(instructor.getString("alias"))
                 .put(instructor.getString("sexo"))
                 .put(instructor.getInt("actualizacion"))
                 .put(designacion(clase, miembro.getInt("id")));
        }

        byte[] resumen = MessageDigest.getInstance("SHA-256").digest(lista.toString().getBytes("UTF-8"));
        String nuevoHash = String.format("%064x", new BigInteger(1, resumen));
        if (nuevoHash.equals(hash)) return null;

        return evento("OK").put("lista", lista.toString()).put("hash", nuevoHash);

    }

    /** Active reservations of a class in order; of one member when idMiembro is not 0. */
    private List<int[]> activas(int idCronograma, int idMiembro) {

        List<int[]> activas = new ArrayList<>();
        for (int[] reservacion : reservaciones) {
            if (reservacion[0] == idCronograma && reservacion[2] == 1 && (idMiembro == 0 || reservacion[1] == idMiembro)) {
                activas.add(reservacion);
            }
        }
        return activas;

    }

    /** "T" within the titular quota in booking order, "S" past it, "N" without a reservation. */
    private String designacion(JSONObject clase, int idMiembro) throws Exception {

        List<int[]> activas = activas(clase.getInt("id"), 0);
        for (int i = 0; i < activas.size(); i++) {
            if (activas.get(i)[1] == idMiembro) return (i < clase.getInt("cupoTitulares")) ? "T" : "S";
        }
        return "N";

    }

    /** The class's error for a request, or null when it can be booked or cancelled. */
    private String estadoClase(JSONObject clase) throws Exception {

        if (clase == null || !clase.getBoolean("activo")) return "ERROR ACTIVIDAD CRONOGRAMA INACTIVO";
        if (minutoActual() >= minutoInicio(clase)) return "ERROR ACTIVIDAD CRONOGRAMA INUTILIZABLE";
        return null;

    }

    private String solicitudReservacion(JSONObject miembro, int idCronograma) throws Exception {

        JSONObject clase = buscar(clases, idCronograma);
        int idMiembro = miembro.getInt("id");

        String error = estadoClase(clase);
        if (error != null) return error;
        if (!activas(idCronograma, idMiembro).isEmpty()) return "ERROR ACTIVIDAD LUGAR EXISTENTE";
        int asignados = activas(idCronograma, 0).size();
        if (asignados >= clase.getInt("cupoTitulares") + clase.getInt("cupoSuplentes")) return "ERROR ACTIVIDAD CRONOGRAMA COMPLETO";

        int inicio = minutoInicio(clase), fin = inicio + clase.getInt("minutos");
        for (int[] reservacion : reservaciones) {
            JSONObject otra = buscar(clases, reservacion[0]);
            if (reservacion[1] == idMiembro && reservacion[2] == 1 && otra.getBoolean("activo")
                    && minutoInicio(otra) < fin && inicio < minutoInicio(otra) + otra.getInt("minutos")) {
                return "ERROR ACTIVIDAD HORARIO SUPERPUESTO";
            }
        }

        reservaciones.add(new int[]{idCronograma, idMiembro, 1});
        return (asignados < clase.getInt("cupoTitulares")) ? "TITULAR" : "SUPLENTE";

    }

    private String anulacionReservacion(JSONObject miembro, int idCronograma) throws Exception {

        String error = estadoClase(buscar(clases, idCronograma));
        if (error != null) return error;

        boolean reservada = false;
        for (int[] reservacion : reservaciones) {
            if (reservacion[0] == idCronograma && reservacion[1] == miembro.getInt("id")) {
                if (reservacion[2] == 1) {
                    reservacion[2] = 0;
                    return "OK";
                }
                reservada = true;
            }
        }
        return reservada ? "ERROR ACTIVIDAD LUGAR INACTIVO" : "ERROR ACTIVIDAD LUGAR INEXISTENTE";

    }

    /** A plain placeholder picture for an instructor who has one; null otherwise. */
    private byte[] imagen(int idInstructor) throws Exception {

        JSONObject instructor = buscar(instructores, idInstructor);
        if (instructor == null || !instructor.getBoolean("imagen")) return null;

        BufferedImage imagen = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D lienzo = imagen.createGraphics();
        lienzo.setColor(new Color(0xFFB74D));
        lienzo.fillRect(0, 0, 48, 48);
        lienzo.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(imagen, "jpg", jpeg);
        return jpeg.toByteArray();

    }

    // Datos ////////////////////////////////////////////////////////////////////////////////////

    private static JSONObject evento(String evento) throws Exception {

        return new JSONObject().put("evento", evento);

    }

    private static JSONObject buscar(JSONArray arreglo, Integer id) throws Exception {

        for (int i = 0; id != null && i < arreglo.length(); i++) {
            if (arreglo.getJSONObject(i).getInt("id") == id) return arreglo.getJSONObject(i);
        }
        return null;

    }

    private static JSONArray arregloMiembro(JSONObject miembro) throws Exception {

        return new JSONArray().put(miembro.getInt("id")).put(miembro.getString("apellidos")).put(miembro.getString("nombres"))
                .put(miembro.getString("alias")).put(miembro.getString("sexo")).put(miembro.getInt("actualizacion"));

    }

}
