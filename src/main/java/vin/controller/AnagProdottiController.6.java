package vin.controller;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javafx.concurrent.Task;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONArray;
import org.json.JSONObject;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class AnagProdottiController implements Initializable {
   
    Label txt_progress = null;
    
    Task goExport;
    
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    Utility util;
    String data_select = "";
    List<String> strSQL;
    List<String> tipoSQL;
    List<Boolean> lastID;

    public Task goExport() {
        return new Task() {
            @Override
            protected Object call() throws Exception {
                FileOutputStream fileOut = null;
                Workbook workbook = null;
                Row row = null;
                Cell cell = null;
                CellStyle style = null;
                DataFormat format = null;
                boolean bol = true;
                double nowarray = 0;
                try {
                    String br = util.getPathSO();
                    String workingDir = System.getProperty("user.dir");
                    String pathToSave = workingDir + br + "temp" + br + "export_anagrafica_prodotti.xls";
                    int ander = 0;
                    fileOut = new FileOutputStream(pathToSave);// file to export data

                    // Create Excel Workbook and Sheet Objects. 
                    workbook = new HSSFWorkbook();
                    Sheet worksheetWBS = workbook.createSheet("WBS-Prodotti");
                    row = worksheetWBS.createRow(0);
                    cell = row.createCell(ander);
                    // header style: white font on light blue background
                    style = workbook.createCellStyle();
                    Font font = workbook.createFont();
                    font.setColor(HSSFColor.WHITE.index);
                    style.setFont(font);
                    style.setFillForegroundColor(new HSSFColor.LIGHT_BLUE().getIndex());
                    style.setFillPattern((short) 1);
                    cell.setCellValue("CODICE");
                    cell.setCellStyle(style);
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("DESCRIZIONE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.CATEGORIA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.STATO FISICO");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("ANNATA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.CLASSIFICAZIONE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.ATTO/CERTIFICATO");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.DOP/IGP");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.COLORE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.BIOLOGICO");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.EBAC");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.ORIGINE UVE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.PAESE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.PAESE POVENIENZA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.ZONA VITICOLA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.VARIETA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("%VARIETA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("ALTRE VARIETA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.SOTTOZONA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.VIGNA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COd.MENZIONI");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("PRATICHE ENOLOGICHE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("METODO PRATICHE ENOLOGICHE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("MASSA VOLUMICA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("%ANNATA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("VOLUME NOMINALE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.PARTITA GG INV.");
                    ander++;

                    Sheet worksheetMexal = workbook.createSheet("WBS-Prodotti Mexal");
                    row = worksheetMexal.createRow(0);
                    ander = 0;
                    cell = row.createCell(ander);
                    // header style: white font on light blue background
                    style = workbook.createCellStyle();
                    font = workbook.createFont();
                    font.setColor(HSSFColor.WHITE.index);
                    style.setFont(font);
                    style.setFillForegroundColor(new HSSFColor.LIGHT_BLUE().getIndex());
                    style.setFillPattern((short) 1);
                    cell.setCellValue("CODICE WBS");
                    cell.setCellStyle(style);
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("CODICE MEXAL");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("DESCRIZIONE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("UM");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("IVA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.ALTERNATIVO");
                    ander++;

                    Sheet worksheetDBP = workbook.createSheet("WBS-Prodotti DBP");
                    format = workbook.createDataFormat();

                    tipoSQL = new ArrayList<>();
                    strSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lastID.add(false);
                    tipoSQL.add("select");
                    strSQL.add("SELECT a.id,a.codice,a.descrizione,a.sian_cat_prodotto,a.sian_cod_stato_fisico,a.sian_annata,a.sian_titolo_alcol_tot,a.sian_titolo_alcol_pot,a.sian_titolo_alcol_eff,"
                            + "a.sian_classificazione, a.sian_atto_certificato,a.sian_codice_dop_igp,a.sian_percentuale_igp,a.sian_colore,a.sian_biologico,a.sian_cod_ebac,a.sian_origine_uve,a.sian_paese,"
                            + "a.sian_paese_provenienza,a.sian_cod_zona_viticola, a.sian_varieta,a.sian_perc_varieta,a.sian_altre_varieta,a.sian_cod_sottozona,a.sian_cod_vigna,sian_menzioni,a.sian_cod_tenore_zuccherino,"
                            + "a.sian_pratiche_eno,a.sian_metodo_pratica_eno,a.sian_massa_volumica, a.sian_annata_percentuale,a.sian_volume_nominale,a.sian_cod_partita_gg_inv,a.altre_raspi,a.altre_vinacce,a.altre_cali_uva,a.altre_cali_mosto,"
                            + " b.codice AS codice_mx,b.descrizione AS descrizione_mx,b.iva AS iva_mx,b.um AS um_mx,b.cod_alternativo AS cod_alternativo_mx FROM gen_tipo_vino_ana AS a LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.id=b.id_tipo_vino_ana  WHERE a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                            + "AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' ");
                    String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                    data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                    if (!data_select.contains("#ERR:")) {
                        int sizeArray;
                        HashMap<String, String> mapRsDati = new HashMap<>();
                        JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                        sizeArray = arrayJson.length();
                        int o = 1;

                        for (int i = 0; i < arrayJson.length(); i++) {
                            row = worksheetWBS.createRow(o);
                            o++;
                            JSONObject rec = arrayJson.getJSONObject(i);
                            String codice = "", descrizione = "", sian_cat_prodotto = "", sian_cod_stato_fisico = "", sian_annata = "", sian_classificazione = "", sian_atto_certificato = "",
                                    sian_codice_dop_igp = "", sian_colore = "", sian_biologico = "", sian_cod_ebac = "", sian_origine_uve = "", sian_paese = "", sian_paese_provenienza = "",
                                    sian_cod_zona_viticola = "", sian_varieta = "", sian_perc_varieta = "", sian_altre_varieta = "", sian_cod_sottozona = "", sian_cod_vigna = "", sian_menzioni = "",
                                    sian_pratiche_eno = "", sian_metodo_pratica_eno = "", sian_massa_volumica = "", sian_annata_percentuale = "", sian_volume_nominale = "", sian_partitagg = "";

                            codice = rec.getString("codice");
                            descrizione = rec.getString("descrizione");
                            sian_cat_prodotto = rec.getString("sian_cat_prodotto");
                            sian_cod_stato_fisico = rec.getString("sian_cod_stato_fisico");
                            sian_annata = rec.getString("sian_annata");
                            sian_classificazione = rec.getString("sian_classificazione");
                            sian_atto_certificato = rec.getString("sian_atto_certificato");
                            sian_codice_dop_igp = rec.getString("sian_codice_dop_igp");
                            sian_colore = rec.getString("sian_colore");
                            sian_biologico = rec.getString("sian_biologico");
                            sian_cod_ebac = rec.getString("sian_cod_ebac");
                            sian_origine_uve = rec.getString("sian_origine_uve");
                            sian_paese = rec.getString("sian_paese");
                            sian_paese_provenienza = rec.getString("sian_paese_provenienza");
                            sian_cod_zona_viticola = rec.getString("sian_cod_zona_viticola");
                            sian_varieta = rec.getString("sian_varieta");
                            sian_perc_varieta = rec.getString("sian_perc_varieta");
                            sian_altre_varieta = rec.getString("sian_altre_varieta");
                            sian_cod_sottozona = rec.getString("sian_cod_sottozona");
                            sian_cod_vigna = rec.getString("sian_cod_vigna");
                            sian_menzioni = rec.getString("sian_menzioni");
                            sian_pratiche_eno = rec.getString("sian_pratiche_eno");
                            sian_metodo_pratica_eno = rec.getString("sian_metodo_pratica_eno");
                            sian_massa_volumica = String.valueOf(rec.getDouble("sian_massa_volumica"));
                            sian_annata_percentuale = String.valueOf(rec.getDouble("sian_annata_percentuale"));
                            sian_volume_nominale = String.valueOf(rec.getDouble("sian_volume_nominale"));
                            sian_partitagg = rec.getString("sian_cod_partita_gg_inv");

                            if (codice.equals("null")) {
                                codice = "";
                            }
                            if (descrizione.equals("null")) {
                                descrizione = "";
                            }
                            if (sian_cat_prodotto.equals("null")) {
                                sian_cat_prodotto = "";
                            }
                            if (sian_cod_stato_fisico.equals("null")) {
                                sian_cod_stato_fisico = "";
                            }
                            if (sian_annata.equals("null")) {
                                sian_annata = "";
                            }

                            
                            if (sian_classificazione.equals("null")) {
                                sian_classificazione = "";
                            }
                            
                            if (sian_atto_certificato.equals("null")) {
                                sian_atto_certificato = "";
                            }
                            if (sian_codice_dop_igp.equals("null")) {
                                sian_codice_dop_igp = "";
                            }
                            if (sian_colore.equals("null")) {
                                sian_colore = "";
                            }
                            if (sian_biologico.equals("null")) {
                                sian_biologico = "";
                            }
                            if (sian_cod_ebac.equals("null")) {
                                sian_cod_ebac = "";
                            }
                            if (sian_origine_uve.equals("null")) {
                                sian_origine_uve = "";
                            }
                            if (sian_paese.equals("null")) {
                                sian_paese = "";
                            }
                            if (sian_paese_provenienza.equals("null")) {
                                sian_paese_provenienza = "";
                            }
                            if (sian_cod_zona_viticola.equals("null")) {
                                sian_cod_zona_viticola = "";
                            }
                            if (sian_varieta.equals("null")) {
                                sian_varieta = "";
                            }
                            
                            if (sian_perc_varieta.equals("null")) {
                                sian_perc_varieta = "";
                            }
                            
                            if (sian_altre_varieta.equals("null")) {
                                sian_altre_varieta = "";
                            }
                            if (sian_cod_sottozona.equals("null")) {
                                sian_cod_sottozona = "";
                            }
                            if (sian_cod_vigna.equals("null")) {
                                sian_cod_vigna = "";
                            }
                            if (sian_menzioni.equals("null")) {
                                sian_menzioni = "";
                            }
                            if (sian_pratiche_eno.equals("null")) {
                                sian_pratiche_eno = "";
                            }
                            
                            if (sian_metodo_pratica_eno.equals("null")) {
                                sian_metodo_pratica_eno = "";
                            }
                            if (sian_massa_volumica.equals("null")) {
                                sian_massa_volumica = "";
                            }
                            if (sian_annata_percentuale.equals("null")) {
                                sian_annata_percentuale = "";
                            }
                            if (sian_volume_nominale.equals("null")) {
                                sian_volume_nominale = "";
                            }
                            if (sian_partitagg.equals("null")) {
                                sian_partitagg = "";
                            }
                            
                            int iddiv = rec.getInt("id");

                            

                            int plus = 0;
                            cell = row.createCell(plus);
                            cell.setCellValue(codice);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(descrizione);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_cat_prodotto);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_cod_stato_fisico);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_annata);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_classificazione);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_atto_certificato);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_codice_dop_igp);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_colore);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_biologico);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_cod_ebac);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_origine_uve);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_paese);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_paese_provenienza);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_cod_zona_viticola);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_varieta);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_perc_varieta);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_altre_varieta);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_cod_sottozona);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_cod_vigna);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_menzioni);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_pratiche_eno);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_metodo_pratica_eno);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_massa_volumica);
                            
                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_annata_percentuale);
                            style = workbook.createCellStyle();
                            style.setDataFormat(format.getFormat("0.0"));

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_volume_nominale);
                            style = workbook.createCellStyle();
                            style.setDataFormat(format.getFormat("0.0"));

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_partitagg);
                            style = workbook.createCellStyle();
                            style.setDataFormat(format.getFormat("0.0"));

                            plus++;
                            //progress
                            final int progress = (int) Math.round((i / (double) sizeArray) * 100);
                            updateMessage(String.valueOf(progress) + "%");
                            updateProgress(progress, sizeArray);
                            if (i == (sizeArray - 1)) {
                                updateProgress(sizeArray, sizeArray);
                            }

                        }

                    } else {
                        strError = data_select;
                        bol = false;
                        System.out.println(data_select);
                        goExport.cancel();
                    }

                    updateMessage("100%");
                    updateProgress(0, 100);

                    tipoSQL = new ArrayList<>();
                    strSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lastID.add(false);
                    tipoSQL.add("select");
                    strSQL.add("SELECT a.id,a.codice,b.codice AS codice_mx,b.descrizione AS descrizione_mx,b.iva AS iva_mx,b.um AS um_mx,b.cod_alternativo AS cod_alternativo_mx FROM gen_tipo_vino_ana AS a "
                            + "LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.id=b.id_tipo_vino_ana  WHERE a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                            + "AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                            + "AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' "
                            + "AND b.codice<>'' "
                            + "GROUP BY b.id ");
                    str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                    String data_select4 = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                    if (!data_select4.contains("#ERR:")) {
                        JSONArray arrayJsonp = jsonUtil.strJsonToJSONArray(data_select4);
                        int sizeArray = arrayJsonp.length();

                        int o = 1;

                        for (int j = 0; j < sizeArray; j++) {
                            row = worksheetMexal.createRow(o);
                            o++;

                            String codice_mx = "", descrizione_mx = "", iva_mx = "", um_mx = "", cod_alternativo_mx = "", codice_p = "";

                            JSONObject rec4 = arrayJsonp.getJSONObject(j);

                            codice_p = rec4.getString("codice");
                            codice_mx = rec4.getString("codice_mx");
                            if (!codice_mx.equals("") && !codice_mx.equals("null")) {

                                descrizione_mx = rec4.getString("descrizione_mx");
                                iva_mx = rec4.getString("iva_mx");
                                um_mx = rec4.getString("um_mx");
                                cod_alternativo_mx = rec4.getString("cod_alternativo_mx");

                                if (codice_mx.equals("null")) {
                                    codice_mx = "";
                                }
                                if (descrizione_mx.equals("null")) {
                                    descrizione_mx = "";
                                }
                                if (iva_mx.equals("null")) {
                                    iva_mx = "";
                                }
                                if (um_mx.equals("null")) {
                                    um_mx = "";
                                }
                                if (cod_alternativo_mx.equals("null")) {
                                    cod_alternativo_mx = "";
                                }

                                int plus = 0;
                                cell = row.createCell(plus);
                                cell.setCellValue(codice_p);
                                plus++;
                                cell = row.createCell(plus);
                                cell.setCellValue(codice_mx);

                                plus++;
                                cell = row.createCell(plus);
                                cell.setCellValue(descrizione_mx);

                                plus++;
                                cell = row.createCell(plus);
                                cell.setCellValue(um_mx);

                                plus++;
                                cell = row.createCell(plus);
                                cell.setCellValue(iva_mx);

                                plus++;
                                cell = row.createCell(plus);
                                cell.setCellValue(cod_alternativo_mx);

                                plus++;
                            }
                            //progress
                            final int progress1 = (int) Math.round((j / (double) sizeArray) * 100);
                            updateMessage(String.valueOf(progress1) + "%");
                            updateProgress(progress1, sizeArray);
                            if (j == (sizeArray - 1)) {
                                txt_progress.setText(String.valueOf(sizeArray) + "%");
                                updateProgress(sizeArray, sizeArray);
                            }

                        }

                    } else {
                        strError = data_select4;
                        goExport.cancel();
                    }

                    // Write all workbook in excel file.
                    workbook.write(fileOut);
                    fileOut.flush();

                } catch (IOException ex) {
                    strError = ex.toString();
                    bol = false;
                    goExport.cancel();
                    System.out.println(ex.toString());
                } catch (Exception ex) {
                    strError = ex.toString();
                    bol = false;
                    goExport.cancel();
                    System.out.println(ex.toString());
                } finally {
                    // finally close the file connection
                    if (bol) {

                        btn_ok.setDisable(false);
                        btn_error.setDisable(true);

                    } else {
                        btn_ok.setDisable(true);
                        btn_error.setDisable(false);
                    }
                    if (fileOut != null) {
                        fileOut.close();
                    }
                    bol = false;
                }

                return true;
            }
        };
    }

    Button btn_ok=null;
    Button btn_error=null;
    String strError="";
}
