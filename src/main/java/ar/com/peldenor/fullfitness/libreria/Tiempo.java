package ar.com.peldenor.fullfitness.libreria;

/**
 * Day names, indexed by Calendar.DAY_OF_WEEK - 1.
 */
public class Tiempo {

    public static final String[] dia = {"domingo", "lunes", "martes", "miércoles", "jueves", "viernes", "sábado"};

}
