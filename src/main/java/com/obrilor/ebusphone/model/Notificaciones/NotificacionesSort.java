/*
 * Holds one notification as public fields that SetData fills together; listData renders them for
 * logging, and EsCalificacion flags notifications tied to a rating.
 */
package com.obrilor.ebusphone.model.Notificaciones;

public class NotificacionesSort {
    public String id;
    public String titulo;
    public String mensaje;
    public long date;
    public long dateFinalizacion;
    public String tipo;
    public boolean isRead;
    public String reference;


    public void SetData(String id, String titulo, String mensaje, long date,long dateFinalizacion,String tipo,boolean isRead,String reference){
        this.id = id;
        this.titulo = titulo;
        this.mensaje = mensaje;
        this.date = date;
        this.dateFinalizacion = dateFinalizacion;
        this.tipo = tipo;
        this.isRead = isRead;
        this.reference = reference;
    }

    /**
     * Leaves out reference; any null field prints as the text null.
     */
    public String listData(){
        return "Task{" +
                "id="+id+
                " titulo="+titulo+
                " mensaje="+mensaje+
                " date="+date+
                " dateFinalizacion="+dateFinalizacion+
                " tipo="+tipo+
                " isRead="+isRead+
                "}";
    }

    /**
     * The search for the accented word is case-sensitive; a null mensaje, or a null reference once
     * the word is found, throws NullPointerException.
     */
    public boolean EsCalificacion() {
        return this.mensaje.contains("calificación") && !this.reference.isEmpty();
    }
   }
