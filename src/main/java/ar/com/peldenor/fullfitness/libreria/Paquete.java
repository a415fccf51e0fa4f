package ar.com.peldenor.fullfitness.libreria;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The packed JSON bodies of the service: the UTF-8 text, gzip-compressed.
 */
public class Paquete {

    public static byte[] empaquetarJSON(String json) throws IOException {

        ByteArrayOutputStream paquete = new ByteArrayOutputStream();

        GZIPOutputStream compresor = new GZIPOutputStream(paquete);
        compresor.write(json.getBytes(StandardCharsets.UTF_8));
        compresor.close();

        return paquete.toByteArray();

    }

    /**
     * longitud is the body's length in bytes, or -1 when the server sent none: then the body is
     * read to its end.
     */
    public static String desempaquetarJSON(int longitud, InputStream entrada) throws IOException {

        byte[] paquete;

        if (longitud < 0) {
            paquete = leer(entrada);
        } else {
            paquete = new byte[longitud];
            new DataInputStream(entrada).readFully(paquete);
        }

        return new String(leer(new GZIPInputStream(new ByteArrayInputStream(paquete))), StandardCharsets.UTF_8);

    }

    private static byte[] leer(InputStream entrada) throws IOException {

        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;

        while ((n = entrada.read(buffer)) != -1) {
            salida.write(buffer, 0, n);
        }

        return salida.toByteArray();

    }

}
