/*
 * Holds one row of seven column values: codice, descrizione, id and four more strings. Each sits
 * in a final JavaFX property created once by the constructor. The row offers getters only, so
 * values change only through the public properties themselves.
 */
package vin.Class;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ColumnTableGridVini {

		public final SimpleStringProperty codice;
		public final SimpleStringProperty descrizione;
		public final SimpleIntegerProperty id;
		public final SimpleStringProperty column_raspi;
		public final SimpleStringProperty column_vinacce;
		public final SimpleStringProperty column_calimosto;
		public final SimpleStringProperty column_caliuva;

		/**
		 * Argument order differs from the field order. id is third, and column_caliuva comes
		 * before column_calimosto here although the fields list calimosto first. Both are Strings,
		 * so swapping them still compiles and silently exchanges the two columns.
		 */
		public ColumnTableGridVini(String codice,String descrizione, int id, String column_raspi, String column_vinacce, String column_caliuva, String column_calimosto){
			this.codice = new SimpleStringProperty(codice);
			this.descrizione = new SimpleStringProperty(descrizione);
			this.id = new SimpleIntegerProperty(id);
			this.column_raspi = new SimpleStringProperty(column_raspi);
			this.column_vinacce = new SimpleStringProperty(column_vinacce);
			this.column_caliuva = new SimpleStringProperty(column_caliuva);
			this.column_calimosto = new SimpleStringProperty(column_calimosto);

		}
		
		public String getCodice() {
			return codice.get();
		}

		public String getDescrizione() {
			return descrizione.get();
		}
		
		public String getColumn_raspi() {
			return column_raspi.get();
		}

		public String getColumn_vinacce() {
			return column_vinacce.get();
		}

		public String getColumn_calimosto() {
			return column_calimosto.get();
		}

		public String getColumn_caliuva() {
			return column_caliuva.get();
		}

		/**
		 * Returns the primitive int from the id property.
		 */
		public int getId() {
			return id.get();
		}
		
}
