/*
 * Holds the data for one scheduled group class as shown in the reservation list, and derives
 * display values from the raw fields given at construction. The times are formatted from a compact
 * four-digit start string. Free main places, free substitute places and the occupancy percentage
 * are all computed from the two quotas and the assigned count. The instructor bitmap starts null
 * and is filled in later through establecerImagenBitmap.
 */
package ar.com.peldenor.fullfitness.usuario.clase.grupal.cronograma.reservacion;

import android.graphics.Bitmap;

public class UsuarioClaseGrupalCronogramaReservacionListaItem {

    protected int idCronograma, calorias, minutos, cupoTitulares, cupoSuplentes, lugarAsignados, idInstructor, instructorActualizacion;
    protected String tiempoInicioAcortado, salonNombre, actividadNombre, instructorAlias, instructorNombres, instructorApellidos, instructorSexo, designacion;
    protected boolean ventana, reservado, instructorImagen;
    protected Bitmap instructorImagenBitmap = null;


    //UsuarioClaseGrupalCronogramaReservacionListaItem
    public UsuarioClaseGrupalCronogramaReservacionListaItem(int idCronograma, boolean ventana, String actividadNombre, String tiempoInicioAcortado, int calorias, int minutos, String salonNombre, int cupoTitulares, int cupoSuplentes, int lugarAsignados, int idInstructor, boolean instructorImagen, String instructorApellidos, String instructorNombres, String instructorAlias, String instructorSexo, int instructorActualizacion, String reservacion) {
        this.idCronograma = idCronograma;
        this.ventana = ventana;
        // Stored upper-cased, so obtenerActividad never returns the mixed-case original.
        this.actividadNombre = actividadNombre.toUpperCase();
        this.tiempoInicioAcortado = tiempoInicioAcortado;
        this.calorias = calorias;
        this.minutos = minutos;
        this.salonNombre = salonNombre;
        this.cupoTitulares = cupoTitulares;
        this.cupoSuplentes = cupoSuplentes;
        this.lugarAsignados = lugarAsignados;
        this.idInstructor = idInstructor;
        this.instructorImagen = instructorImagen;
        this.instructorApellidos = instructorApellidos;
        this.instructorNombres = instructorNombres;
        this.instructorAlias = instructorAlias;
        this.instructorSexo = instructorSexo;
        this.instructorActualizacion = instructorActualizacion;
        // A reservation code of "N" means not reserved, and any other value means reserved. The
        // code itself is kept as the designation, with "T" read elsewhere as the main holder.
        this.reservado = (!reservacion.equals("N"));
        this.designacion = reservacion;
    }


    //CRONOGRAMA
    public int obtenerIdCronograma(){
        return idCronograma;
    }
    public boolean obtenerVentana(){
        return ventana;
    }


    //ACTIVIDAD
    public String obtenerActividad(){
        return actividadNombre;
    }
    public String obtenerTiempo(){
        // Expects at least two characters and inserts a colon after the first two, so "0930"
        // becomes "09:30".
        return tiempoInicioAcortado.substring(0, 2) + ":" + tiempoInicioAcortado.substring(2);
    }
    public String obtenerTiempoReducido(){
        // Drops a leading zero from the hour and drops zero minutes. "0930" becomes "9:30", and
        // "1800" becomes "18".
        return tiempoInicioAcortado.substring( tiempoInicioAcortado.startsWith("0") ? 1 : 0,2 ) +  (tiempoInicioAcortado.substring(2).equals("00") ? "" : ":" + tiempoInicioAcortado.substring(2) );
    }
    public int obtenerCalorias(){
        return calorias;
    }
    public int obtenerMinutos(){
        return minutos;
    }
    public String obtenerSalon(){
        return salonNombre;
    }


    //CUPOS
    public int obtenerCupoTitulares() {
        return cupoTitulares;
    }
    public int obtenerCupoSuplentes() {
        return cupoSuplentes;
    }
    public int obtenerLugarAsignados() {
        return lugarAsignados;
    }
    public int obtenerLugarTitularDisponibles() {
        // Clamped at zero once assigned places reach or exceed the main quota. For example, quota
        // 20 with 22 assigned gives 0.
        return (cupoTitulares - lugarAsignados <= 0) ? 0 : cupoTitulares - lugarAsignados;
    }
    public int obtenerLugarSuplenteDisponibles() {
        // Substitute places are consumed only by the assignments beyond the main quota. For quotas
        // 20 and 5 with 18 assigned the result is 5, and with 22 assigned it is 25 minus 22,
        // giving 3.
        return (cupoTitulares >= lugarAsignados) ? cupoSuplentes : (cupoTitulares + cupoSuplentes) - lugarAsignados;
    }
    public int obtenerPorcentajeTitularDisponibles() {
        // Integer division truncates, so 7 assigned of 20 gives 35 and 7 of 30 gives 23. Once
        // assignments reach the quota the result is capped at 100, which also covers a zero quota
        // before any division happens.
        return (lugarAsignados >= cupoTitulares) ? 100 : (lugarAsignados * 100) / cupoTitulares;
    }


    //INSTRUCTOR
    public int obtenerIdInstructor(){
        return idInstructor;
    }
    public boolean obtenerImagen() {
        return instructorImagen;
    }
    public Bitmap obtenerImagenBitmap() {
        return instructorImagenBitmap;
    }
    /**
     * Called after construction, once the picture is available. The adapter reads the bitmap on
     * each row bind.
     */
    public void establecerImagenBitmap(Bitmap bitmapNuevo) { instructorImagenBitmap = bitmapNuevo; }
    public String obtenerInstructorApellidos(){
        return instructorApellidos;
    }
    public String obtenerInstructorNombres(){
        return instructorNombres;
    }
    public String obtenerInstructorAlias(){
        return instructorAlias;
    }
    public String obtenerInstructorSexo(){
        return instructorSexo;
    }
    public int obtenerInstructorActualizacion(){
        return instructorActualizacion;
    }


    //RESERVADO
    public boolean obtenerReservado(){
        return reservado;
    }
    public String obtenerDesignacion(){
        return designacion;
    }

}
