package vin.Class;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Builds a simple PDF table from flat lists of header names and cell values.
 */
public class PDF {

    /**
     *
     * @param filename è il percorso dove salvare il file
     * @param nColumnTable è il numero di colonne che dovrà contenere la
     * tabella.
     * @param valoriColonne sono i valori che dovranno essere inseriti nelle
     * varie celle. Attenzione perchè i valori verranno addizionati sempre per
     * riga.
     * @param nomiColonne sono i nomi delle colonne
     * @throws com.itextpdf.text.DocumentException
     * @throws org.json.JSONException
     * @throws java.io.IOException
     */
    public void createTablePDF(String filename, int nColumnTable, ArrayList valoriColonne, ArrayList nomiColonne) throws DocumentException, JSONException, IOException {

        //Creo un documento con itext
        //genero un oggetto document di iText, ho utilizzato FileOutputStream per creare un  nuovo file.
        //Quindi aggiungo al documento un elemento PdfPTable con un numero di colonne a mia scelta, 
        //successivamente PdfPCell per creare delle celle per l'intestazione della tabella e infine le celle relative. 
        //Chiamo quindi document.open() e scrivo la tabella nel file pdf con document.add().
        //Infine chiudo il file con document.close.
        try {
            // The document must be opened after the writer is attached, otherwise nothing is
            // written to the file.
            com.itextpdf.text.Document my_pdf_report = new com.itextpdf.text.Document();
            // An existing file at this path is overwritten.
            PdfWriter.getInstance(my_pdf_report, new FileOutputStream(filename));
            my_pdf_report.open();
            //creo la PdfPTable con il numero di colonne richiesto
            PdfPTable my_pd_table = new PdfPTable(nColumnTable);
            PdfPCell table_cell;

            //inserisco i nomi delle colonne
            for (int i = 0; i < nomiColonne.size(); i++) {
                // Header cells come first, so if nomiColonne has fewer entries than nColumnTable,
                // the values start on the header row.
                table_cell = new PdfPCell(new Phrase(nomiColonne.get(i).toString()));
                my_pd_table.addCell(table_cell);
            }

            //inserisco i valori delle colonne
            for (int i = 0; i < valoriColonne.size(); i++) {
                // Values fill left to right and wrap every nColumnTable cells; an incomplete last
                // row is dropped when the table is added.
                table_cell = new PdfPCell(new Phrase(valoriColonne.get(i).toString()));
                my_pd_table.addCell(table_cell);
            }

            // The table only reaches the file when it is added and the document is closed.
            my_pdf_report.add(my_pd_table);
            my_pdf_report.close();
        } catch (FileNotFoundException ex) {
            // Only a file that cannot be opened is logged; other failures are thrown to the
            // caller.
            Logger.getLogger(PDF.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
