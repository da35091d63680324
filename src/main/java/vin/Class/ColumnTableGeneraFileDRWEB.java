/*
 * Holds one table row of thirteen values as public JavaFX properties: three integer counters, nine
 * strings and one boolean flag. The constructor fills every property once, getters read the
 * current value, and setters swap in a new property object around the new value. Because the
 * fields are public and not final, callers can also read or replace the properties directly,
 * without going through the accessors.
 */
package vin.Class;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGeneraFileDRWEB {

    public SimpleIntegerProperty  column_id;
    public SimpleStringProperty column_codoper;
    public SimpleStringProperty column_dataoper;
    public SimpleIntegerProperty  column_progressivo;
    public SimpleStringProperty column_sigladoc;
    public SimpleStringProperty column_numerodoc;
    public SimpleStringProperty column_numerodocgiust;
    public SimpleStringProperty column_datadocgiust;
    public SimpleStringProperty column_codclifordoc;
    public SimpleStringProperty column_codcomm;
    public SimpleStringProperty column_tipooper;
    public SimpleIntegerProperty  column_numeroprodriga;
    /**
     * This is the only boolean column; its getter boxes the primitive to Boolean, so it never
     * returns null.
     */
    public SimpleBooleanProperty column_inviosian;

    /**
     * The argument order differs from the field order: numeroprodriga and inviosian come right
     * after datadocgiust, and codclifordoc, codcomm and tipooper come last. Callers must pass
     * values in this order, not in the declaration order. The Integer and Boolean arguments are
     * unboxed, so null for id, progressivo, numeroprodriga or inviosian throws
     * NullPointerException, while null strings are stored as null.
     */
    public ColumnTableGeneraFileDRWEB(Integer column_id,String column_codoper, String column_dataoper, Integer column_progressivo, String column_sigladoc,String column_numerodoc,String column_numerodocgiust, String column_datadocgiust,Integer column_numeroprodriga, Boolean column_inviosian,String column_codclifordoc,String column_codcomm,String column_tipooper) {
        this.column_id = new SimpleIntegerProperty (column_id);
        this.column_codoper =new SimpleStringProperty(column_codoper);
        this.column_dataoper =new SimpleStringProperty(column_dataoper);
        this.column_progressivo =new SimpleIntegerProperty(column_progressivo);
        this.column_sigladoc =new SimpleStringProperty(column_sigladoc);
        this.column_numerodoc =new SimpleStringProperty(column_numerodoc);
        this.column_numerodocgiust =new SimpleStringProperty(column_numerodocgiust);
        this.column_datadocgiust =new SimpleStringProperty(column_datadocgiust);
        this.column_numeroprodriga =new SimpleIntegerProperty(column_numeroprodriga);
        this.column_inviosian =new SimpleBooleanProperty(column_inviosian);
        this.column_codclifordoc=new SimpleStringProperty(column_codclifordoc);
        this.column_codcomm=new SimpleStringProperty(column_codcomm);
        this.column_tipooper=new SimpleStringProperty(column_tipooper);
    }

    public String getColumn_tipooper() {
        return column_tipooper.get();
    }

    /**
     * Replaces the property object instead of setting its value, so a listener or binding attached
     * to the earlier property sees no change. Every setter in this class behaves this way.
     */
    public void  setColumn_tipooper(String column_tipooper) {
        this.column_tipooper =new SimpleStringProperty( column_tipooper);
    }


    public String getColumn_codcomm() {
        return column_codcomm.get();
    }

    public void  setColumn_codcomm(String column_codcomm) {
        this.column_codcomm =new SimpleStringProperty( column_codcomm);
    }

    /**
     * Takes no argument and returns the current value, exactly as getColumn_codclifordoc does; it
     * changes nothing.
     */
    public String setColumn_codclifordoc() {
        return column_codclifordoc.get();
    }
    public String getColumn_codclifordoc() {
        return column_codclifordoc.get();
    }

    public void  setColumn_codclifordoc(String column_codclifordoc) {
        this.column_codclifordoc =new SimpleStringProperty( column_codclifordoc);
    }

    public Boolean getColumn_inviosian() {
        return  column_inviosian.get();
    }

    /**
     * A null argument is unboxed and throws NullPointerException; the Integer setters below behave
     * the same.
     */
    public void  setColumn_inviosian(Boolean column_inviosian) {
        this.column_inviosian =new SimpleBooleanProperty(column_inviosian);
    }

    public Integer getColumn_id() {
        return  column_id.get();
    }

    public void  setColumn_id(Integer column_id) {
        this.column_id =new SimpleIntegerProperty(column_id);
    }


    public String getColumn_codoper() {
        return column_codoper.get();
    }

    public void  setColumn_codoper(String column_codoper) {
        this.column_codoper =new SimpleStringProperty( column_codoper);
    }

    public String getColumn_dataoper() {
        return column_dataoper.get();
    }

    public void  setColumn_dataoper(String column_dataoper) {
        this.column_dataoper =new SimpleStringProperty( column_dataoper);
    }

    public Integer getColumn_progressivo() {
        return  column_progressivo.get();
    }

    public void  setColumn_progressivo(Integer column_progressivo) {
        this.column_progressivo =new SimpleIntegerProperty(column_progressivo);
    }

    public String getColumn_sigladoc() {
        return column_sigladoc.get();
    }

    public void  setColumn_sigladoc(String column_sigladoc) {
        this.column_sigladoc =new SimpleStringProperty( column_sigladoc);
    }

    public String getColumn_numerodoc() {
        return column_numerodoc.get();
    }

    public void  setColumn_numerodoc(String column_numerodoc) {
        this.column_numerodoc =new SimpleStringProperty( column_numerodoc);
    }

    public String getColumn_numerodocgiust() {
        return column_numerodocgiust.get();
    }

    public void  setColumn_numerodocgiust(String column_numerodocgiust) {
        this.column_numerodocgiust =new SimpleStringProperty( column_numerodocgiust);
    }

    public String getColumn_datadocgiust() {
        return column_datadocgiust.get();
    }

    public void  setColumn_datadocgiust(String column_datadocgiust) {
        this.column_datadocgiust =new SimpleStringProperty( column_datadocgiust);
    }

    public Integer getColumn_numeroprodriga() {
        return  column_numeroprodriga.get();
    }

    public void  setColumn_numeroprodriga(Integer column_numeroprodriga) {
        this.column_numeroprodriga =new SimpleIntegerProperty(column_numeroprodriga);
    }



}
