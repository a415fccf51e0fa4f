package ar.com.peldenor.fullfitness.libreria;

import android.text.Html;
import android.text.Spanned;

/**
 * HTML text of the dialogs turned into styled text.
 */
public class HTML {

    @SuppressWarnings("deprecation")
    public static Spanned cargarString(String texto) {

        return Html.fromHtml(texto);

    }

}
