package vin.controller;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompletaImbottigliato;
import vin.Class.ColumnTablePoolSimple;
import vin.Class.IdoneitaImbSfuso;

@SuppressWarnings({"unchecked", "rawtypes"})
public class TabDERIController implements Initializable {

	List<String> docsMX = null;
	String prodotto = "";
	String qta = "";
	boolean controlIfChangeDate = false;

	@FXML
	public ComboBox cmbx_esoneroderoga_deri;
	@FXML
	public TextArea txtArea_note_deri;
	@FXML
	public ComboBox cmbx_idoneita_deri;
	@FXML
	public CheckBox check_idSian_deri;
	@FXML
	public TextField editText_prodottoS_deri;
	@FXML
	public TextField editText_prodottoC_deri;
	@FXML
	public DatePicker dtp_data_deri;
	@FXML
	public TextField editText_entecert_deri;
	@FXML
	public TextField editText_numprot_deri;
	@FXML
	public DatePicker dtp_dataido_deri;
	@FXML
	public DatePicker dtp_datadocgiust_deri;
	@FXML
	public TextField editText_numdocgiust_deri;
	@FXML
	public TextField editText_titoloalcoltotS_deri;
	@FXML
	public TextField editText_titoloalcoleffS_deri;
	@FXML
	public TextField editText_percigpS_deri;
	@FXML
	public TextField editText_titoloalcoltotC_deri;
	@FXML
	public TextField editText_titoloalcoleffC_deri;
	@FXML
	public TextField editText_percigpC_deri;
	@FXML
	public ComboBox cmbx_tenorezuccheroC_deri;
	@FXML
	public ComboBox cmbx_tenorezuccheroS_deri;
	

	public ObservableList<ColumnTablePoolCompletaImbottigliato> lista_table_lottoS_deri = FXCollections.observableArrayList();
	public ObservableList<ColumnTablePoolCompletaImbottigliato> lista_table_lottoC_deri = FXCollections.observableArrayList();
	public ObservableList<ColumnTablePoolSimple> lista_table_vascaS_deri = FXCollections.observableArrayList();
	public ObservableList<ColumnTablePoolSimple> lista_table_vascaC_deri = FXCollections.observableArrayList();
	
	public static ObservableList<IdoneitaImbSfuso> lista_cmbx_idoneita_deri = FXCollections.observableArrayList();
	public boolean flag_modifica = false;

	int idRowSelected = 0;
	// Reads the form, looks up both products, validates, optionally creates unload then load
	// documents in Mexal, and only then saves locally. Early returns leave the local data
	// untouched.
	public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
		controlIfChangeDate = false;

		List<String> tipoSQL = new ArrayList<String>();
		List<String> strSQL = new ArrayList<String>();
		List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
		List<Boolean> lastID = new ArrayList<Boolean>();
		String str = "";

		String data_select = "";
		String qta_scarico = "";
		String qta_carico = "";

		String stato_fisicoC = "";
		String stato_fisicoS = "";
		double qtaS = 0;
		double qtaC = 0;
		String atto_certS = "";
		String certC = "";
		String certS = "";
		String atto_certC = "";
		String classificaziones = "";
		String classificazionec = "";
		String[] campi_vuoti = new String[20];
		String capacitaS = "";
		String capacitaC = "";
		int count = 0;
		String ente_certS = "";
		String data_idoS = "";
		String num_protS = "";
		String umS = "";
		String umC = "";
		String cod_mxS = "";
		String cod_mxC = "";
		int[] mx_doc_num_dbp = null;
		String prodottoScarico = editText_prodottoS_deri.getText().trim();
		String prodottoCarico = editText_prodottoC_deri.getText().trim();

		String titoloalcoleffS = editText_titoloalcoleffS_deri.getText().trim();
		String titoloalcoltotS = editText_titoloalcoltotS_deri.getText().trim();
		String perc_igpS = editText_percigpS_deri.getText().trim();
		String perc_igpC = editText_percigpC_deri.getText().trim();
		String titoloalcoleffC = editText_titoloalcoleffC_deri.getText().trim();
		String titoloalcoltotC = editText_titoloalcoltotC_deri.getText().trim();
		String tenorezuccheroS = "";
		String tenorezuccheroC = "";
		String esoneroderoga = "";
		LocalDate evbf = dtp_datadocgiust_deri.getValue();
		String data_doc_giust = "";
		if (evbf != null) {
			data_doc_giust = evbf.toString();
		}
		String doc_num_giust = editText_numdocgiust_deri.getText();

		CodiceDescrizione er = (CodiceDescrizione) cmbx_tenorezuccheroC_deri.getSelectionModel().getSelectedItem();
		CodiceDescrizione er2 = (CodiceDescrizione) cmbx_tenorezuccheroS_deri.getSelectionModel().getSelectedItem();
		CodiceDescrizione er3 = (CodiceDescrizione) cmbx_esoneroderoga_deri.getSelectionModel().getSelectedItem();

		if (er != null) {
			tenorezuccheroC = er.getCodice();
		}

		if (er2 != null) {
			tenorezuccheroS = er2.getCodice();
		}

		if (er3 != null) {
			esoneroderoga = er3.getCodice();
		}

		String data_oper = "";

		double n_confezioni = 0.0;
		String lotto = "";
		String idoneitaS = "";

		LocalDate enddtp = dtp_data_deri.getValue();
		String ente_certC = editText_entecert_deri.getText();
		String numprotC = editText_numprot_deri.getText();
		String data_idoC = "";

		if (dtp_dataido_deri.getValue() != null) {
			data_idoC = dtp_dataido_deri.getValue().toString();
		}
		if (enddtp != null) {
			data_oper = enddtp.toString();
		}

		if (prodottoScarico.equals("")) {
			campi_vuoti[count] = "(Prodotto scarico) Campo Bloccante";
			count++;
		} else {

			tipoSQL = new ArrayList<String>();
			strSQL = new ArrayList<String>();
			lenghtBidimensionalArray = new ArrayList<Integer>();
			lastID = new ArrayList<Boolean>();
			lastID.add(false);
			tipoSQL.add("select");
			strSQL.add("SELECT a.sian_classificazione,a.sian_atto_certificato,a.sian_altre_varieta,a.sian_cod_stato_fisico,a.sian_volume_nominale,a.sian_cat_prodotto,b.codice AS cod_mx,b.descrizione AS descr_mx FROM gen_tipo_vino_ana AS a LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.codice=b.codice AND a.azienda=b.azienda AND a.sotto_az=b.sotto_az AND a.icqrf=b.icqrf AND a.cod_committente=b.cod_committente WHERE a.codice='"
					+ quoteSqlText(prodottoScarico) + "' AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='"
					+ FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF
					+ "' AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
			str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null,
					(String[][]) null, lastID, null);

			data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
					FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
			// Any reply containing "#ERR:" stops the save before validation runs, so no messages
			// are collected for that attempt.
			if (data_select.contains("#ERR:")) {
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
				return;
			} else {
				JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
				// When several rows come back, each overwrites the previous, so the last row's
				// values win. With no rows the fields stay "" and fail the blocking checks below.
				for (int i = 0; i < arrayJson.length(); i++) {
					try {
						JSONObject rec = arrayJson.getJSONObject(i);
						stato_fisicoS = rec.getString("sian_cod_stato_fisico");
						capacitaS = String.valueOf(rec.getDouble("sian_volume_nominale"));
						certS = rec.getString("sian_cat_prodotto");
						atto_certS = rec.getString("sian_atto_certificato");
						// A missing mx match from the LEFT JOIN comes back as the text "null";
						// replace removes it, along with "null" anywhere inside a real code.
						cod_mxS = rec.getString("cod_mx").replace("null", "");
						classificaziones = rec.getString("sian_classificazione");

					} catch (JSONException ex) {
						FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
						return;
					}

				}
			}

		}
		if (stato_fisicoS.equals("")) {
			campi_vuoti[count] = "(Prodotto scarico) Stato Fisico Campo Bloccante";
			count++;
		}
		if (classificaziones.equals("")) {
			campi_vuoti[count] = "(Prodotto scarico) Classificazione Campo Bloccante";
			count++;
		}

		// The suitability combo is required only for certificate type "2" and only when the shared
		// idoneita list has entries; with an empty list the unload side goes on without protocol,
		// date or body.
		if (atto_certS.equals("2") && lista_cmbx_idoneita_deri.size() > 0) {
			IdoneitaImbSfuso d = (IdoneitaImbSfuso) cmbx_idoneita_deri.getSelectionModel().getSelectedItem();
			if (d == null) {
				campi_vuoti[count] = "(Idoneità scarico) Campo Bloccante";
				count++;
			} else {
				num_protS = d.getCodice();
				data_idoS = d.getDescrizione();
				ente_certS = d.getEntecert();
			}
		}

		// Line breaks are removed and semicolons turned into commas, so the note holds no ";" or
		// newline by the time it is saved.
		String note = txtArea_note_deri.getText().trim().replace("\n", "").replace(";", ",");
		CodiceDescrizione obs = null;
		if (cmbx_esoneroderoga_deri.getSelectionModel().getSelectedItem() != null) {
			obs = (CodiceDescrizione) cmbx_esoneroderoga_deri.getSelectionModel().getSelectedItem();
		}

		String esonero_deroga = "";
		if (obs != null) {
			esonero_deroga = obs.getCodice();
		}

		/* Carico */
		atto_certC = "";

		if (prodottoCarico.equals("")) {
			campi_vuoti[count] = "(Prodotto carico) Campo Bloccante";
			count++;
		} else {

			tipoSQL = new ArrayList<String>();
			strSQL = new ArrayList<String>();
			lenghtBidimensionalArray = new ArrayList<Integer>();
			lastID = new ArrayList<Boolean>();
			lastID.add(false);
			tipoSQL.add("select");
			strSQL.add(
					"SELECT  a.sian_atto_certificato,a.sian_classificazione,a.sian_altre_varieta,a.sian_cod_stato_fisico,a.sian_volume_nominale,a.sian_cat_prodotto,b.codice AS cod_mx,b.descrizione AS descr_mx FROM gen_tipo_vino_ana AS a LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.codice=b.codice AND a.azienda=b.azienda AND a.sotto_az=b.sotto_az AND a.icqrf=b.icqrf AND a.cod_committente=b.cod_committente WHERE a.codice='"
							+ quoteSqlText(prodottoCarico) + "' AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA
							+ "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND a.icqrf='"
							+ FXMLDocumentController.GLOBAL_ICQRF + "' AND a.cod_committente='"
							+ FXMLDocumentController.GLOBAL_CODCOMM + "' ");
			str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null,
					(String[][]) null, lastID, null);
			data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
					FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
			if (data_select.contains("#ERR:")) {
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
				return;
			} else {
				JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
				for (int i = 0; i < arrayJson.length(); i++) {
					try {
						JSONObject rec = arrayJson.getJSONObject(i);
						stato_fisicoC = rec.getString("sian_cod_stato_fisico");
						capacitaC = String.valueOf(rec.getDouble("sian_volume_nominale"));
						certC = rec.getString("sian_cat_prodotto");
						atto_certC = rec.getString("sian_atto_certificato");
						classificazionec = rec.getString("sian_classificazione");

						cod_mxC = rec.getString("cod_mx").replace("null", "");

					} catch (JSONException ex) {
						FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
						return;
					}

				}

				if (stato_fisicoC.equals("")) {
					campi_vuoti[count] = "(Prodotto carico) Stato Fisico Campo Bloccante";
					count++;
				}

				// For certificate type "2" on the load side the protocol number, certification
				// date and certifying body must all be filled in; an empty type blocks the save
				// outright.
				if (atto_certC.equals("")) {
					campi_vuoti[count] = "(Prodotto carico) Atto/Certificato Campo Bloccante";
					count++;
				} else if (atto_certC.equals("2")) {
					if (numprotC.equals("")) {
						campi_vuoti[count] = "(Prodotto carico) Num.Protocollo Campo Bloccante";
						count++;
					}

					if (data_idoC.equals("")) {
						campi_vuoti[count] = "(Prodotto carico) Data Certificazione Campo Bloccante";
						count++;
					}

					if (ente_certC.equals("")) {
						campi_vuoti[count] = "(Prodotto carico) Ente Certificatore Campo Bloccante";
						count++;
					}
				}

				if (classificazionec.equals("")) {
					campi_vuoti[count] = "(Prodotto carico) Classificazione Campo Bloccante";
					count++;
				}

			}

		}

		// Each parameter must be present; a missing key gives a NullPointerException from toString
		// before any document is created.
		HashMap lis = FXMLDocumentController.util.getParameters();
		String collegamento_wbsmexal = lis.get("MEXAL_COLLEGAMENTO").toString();
		String collegamento_wbsmexalprodottoconf = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
		String collegamento_wbsmexalproduzione = lis.get("MEXAL_PRODUZIONE").toString();
		String collegamento_wbsmexallotti = lis.get("WBS_MEXAL_LOTTI").toString();

		/* Recupero quantita' */
		for (int i = 0; i < lista_table_vascaS_deri.size(); i++) {
			qtaS = qtaS + lista_table_vascaS_deri.get(i).getColumn_qtaL();
		}

		for (int i = 0; i < lista_table_lottoS_deri.size(); i++) {
			qtaS = qtaS + lista_table_lottoS_deri.get(i).getColumn_qta();
		}

		for (int i = 0; i < lista_table_vascaC_deri.size(); i++) {
			qtaC = qtaC + lista_table_vascaC_deri.get(i).getColumn_qtaL();
		}

		for (int i = 0; i < lista_table_lottoC_deri.size(); i++) {
			qtaC = qtaC + lista_table_lottoC_deri.get(i).getColumn_qta();
		}

		String resulT = "";

		if (flag_modifica) {
			boolean trap = check_idSian_deri.isSelected();
			// Only on edit: when the SIAN id box is unchecked and the date differs from the stored
			// row, the user must type PROCEDI to set controlIfChangeDate. Cancelling or typing
			// anything else leaves it false without stopping the save.
			boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_oper);

			if (trap == false && dater != true) {
				TextInputDialog dialogim = new TextInputDialog("");
				dialogim.setTitle("SICUREZZA");
				dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
				dialogim.setContentText("Password (PROCEDI):");

				Optional<String> resultim = dialogim.showAndWait();
				if (resultim.isPresent()) {
					// The typed text is trimmed, so " PROCEDI " is accepted, but the match is
					// case-sensitive.
					if (resultim.get().trim().trim().equals("PROCEDI")) {

						controlIfChangeDate = true;

					}
				}
			}
		}

		// Validation errors are collected, not thrown, and campi_vuoti fills from index 0, so a
		// null first slot means no field failed. The array holds 20 messages; the checks above can
		// add at most nine, so count stays in range.
		if (campi_vuoti[0] != null) {

			StringBuilder builder = new StringBuilder();
			for (String s : campi_vuoti) {
				if (s != null) {
					builder.append(s + "\r\n");
				}
			}

			FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
			return;
		} else {

			docsMX = new ArrayList<>();
			String ret = "";

			List<String> prodotto = new ArrayList<String>();
			List<Double> qta = new ArrayList<Double>();

			List<String> lotto_b = new ArrayList<String>();
			List<Double> lotto_qta = new ArrayList<Double>();

			String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
					FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
			if (!shakeron.equals("STARTED")) {
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
				return;
			}
			// With the lots link enabled each lot row carries its lot code and quantity; in the
			// else branch the same rows are sent with an empty lot and 0.0, treating them as whole
			// batches.
			if (Boolean.parseBoolean(collegamento_wbsmexallotti) == true) {

				prodotto.clear();
				qta.clear();
				lotto_b.clear();
				lotto_qta.clear();
				resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodottoScarico);
				if (resulT.contains("#ERR:")) {
					FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
					return;
				} else {
					// checkArtMexal returns a count as text once no "#ERR:" is present; a
					// non-numeric reply throws NumberFormatException out of salva.
					int collegato = Integer.parseInt(resulT);
					if (collegato > 0) {
						for (int i = 0; i < lista_table_lottoS_deri.size(); i++) {

							// Lot rows with an empty Mexal product code are skipped; the others
							// are sent with a "#@" prefix that sets them apart from the plain
							// product code added below.
							if (!lista_table_lottoS_deri.get(i).getColumn_prodottomexal().equals("")) {
								prodotto.add("#@" + lista_table_lottoS_deri.get(i).getColumn_prodottomexal());
								qta.add(lista_table_lottoS_deri.get(i).getColumn_qta());
								lotto_b.add(lista_table_lottoS_deri.get(i).getColumn_lotto());
								lotto_qta.add(lista_table_lottoS_deri.get(i).getColumn_qta());
							}

						}

						// The product line itself, with the summed quantity, is added only for
						// physical state "1" or an empty state; lots with a Mexal code are still
						// sent for any other state.
						if (stato_fisicoS.equals("1") || stato_fisicoS.equals("")) {
							prodotto.add(prodottoScarico);
							qta.add(qtaS);
							lotto_b.add("");
							lotto_qta.add(0.0);
						}
					}

					// An empty list means nothing is linked to Mexal, so no unload document is
					// created and docsMX stays as it was.
					if (prodotto.size() > 0) {
						ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_oper, qta, prodotto, "SL", "SCA", "DERI",
								lotto_b, lotto_qta, idRowSelected);
						// The rollback walks docsMX, so it deletes only the Mexal documents
						// created earlier in this same save; the failed document itself is never
						// added and is not deleted here.
						if (ret.contains("#ERR")) {
							for (int i = 0; i < docsMX.size(); i++) {
								String[] si = new String[1];
								int[] se = new int[1];
								int[] nu = new int[1];
								String[] da = new String[1];
								String[] cl = new String[1];

								// Each docsMX entry is read as a pipe-separated record: field 0 is
								// passed through as-is, fields 1 and 2 are parsed as doubles and
								// floored to int, and field 3 is a yyyyMMdd date rebuilt as
								// yyyy-MM-dd (for example "20240315" becomes "2024-03-15"). A
								// record with fewer than four fields or a shorter date throws here
								// and stops the rollback.
								String[] h = docsMX.get(i).toString().split("\\|");
								si[0] = h[0];
								se[0] = (int) Math.floor(Double.parseDouble(h[1]));
								nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
								String anno = h[3].substring(0, 4);
								String mese = h[3].substring(4, 6);
								String gg = h[3].substring(6, 8);
								String dataz = anno + "-" + mese + "-" + gg;
								da[0] = dataz;
								cl[0] = "";
								FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);

							}

							// An error text that mentions "Documento" gets the extra instruction
							// to close the document left open and confirm again; any other error
							// is shown unchanged. Both branches return before insert_update, so
							// nothing is written locally once a Mexal step fails.
							if (ret.contains("Documento")) {
								FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
										ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
								return;
							} else {
								FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
								return;
							}

						} else {
							docsMX.add(ret);
						}
					}

					// The lists are cleared so the load document (CL/CAR) holds none of the unload
					// lines. The unload document already stored in docsMX is what gets deleted if
					// this step fails.
					prodotto.clear();
					qta.clear();
					lotto_b.clear();
					lotto_qta.clear();
					resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodottoCarico);
					if (resulT.contains("#ERR:")) {
						FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
						return;
					} else {
						int collegato1 = Integer.parseInt(resulT);
						if (collegato1 > 0) {
							for (int i = 0; i < lista_table_lottoC_deri.size(); i++) {

								if (!lista_table_lottoC_deri.get(i).getColumn_prodottomexal().equals("")) {
									prodotto.add("#@" + lista_table_lottoC_deri.get(i).getColumn_prodottomexal());
									qta.add(lista_table_lottoC_deri.get(i).getColumn_qta());
									lotto_b.add(lista_table_lottoC_deri.get(i).getColumn_lotto());
									lotto_qta.add(lista_table_lottoC_deri.get(i).getColumn_qta());
								}

							}

							if (stato_fisicoC.equals("1") || stato_fisicoC.equals("")) {
								prodotto.add(prodottoCarico);
								qta.add(qtaC);
								lotto_b.add("");
								lotto_qta.add(0.0);
							}
						}

						if (prodotto.size() > 0) {
							ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_oper, qta, prodotto, "CL", "CAR", "DERI",
									lotto_b, lotto_qta, idRowSelected);
							if (ret.contains("#ERR")) {
								for (int i = 0; i < docsMX.size(); i++) {
									String[] si = new String[1];
									int[] se = new int[1];
									int[] nu = new int[1];
									String[] da = new String[1];
									String[] cl = new String[1];

									String[] h = docsMX.get(i).toString().split("\\|");
									si[0] = h[0];
									se[0] = (int) Math.floor(Double.parseDouble(h[1]));
									nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
									String anno = h[3].substring(0, 4);
									String mese = h[3].substring(4, 6);
									String gg = h[3].substring(6, 8);
									String dataz = anno + "-" + mese + "-" + gg;
									da[0] = dataz;
									cl[0] = "";
									FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);

								}

								if (ret.contains("Documento")) {
									FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
											ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
									return;
								} else {
									FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
									return;
								}

							} else {
								docsMX.add(ret);
							}
						}
					}

				}
			} else {

				/* CASO IN CUI SONO INTERE PARTITE */
				prodotto.clear();
				qta.clear();
				lotto_b.clear();
				lotto_qta.clear();
				resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodottoScarico);
				if (resulT.contains("#ERR:")) {
					FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
					return;
				} else {
					int collegato = Integer.parseInt(resulT);
					if (collegato > 0) {
						for (int i = 0; i < lista_table_lottoS_deri.size(); i++) {

							if (!lista_table_lottoS_deri.get(i).getColumn_prodottomexal().equals("")) {
								prodotto.add("#@" + lista_table_lottoS_deri.get(i).getColumn_prodottomexal());
								qta.add(lista_table_lottoS_deri.get(i).getColumn_qta());
								lotto_b.add("");
								lotto_qta.add(0.0);
							}

						}

						if (stato_fisicoS.equals("1") || stato_fisicoS.equals("")) {
							prodotto.add(prodottoScarico);
							qta.add(qtaS);
							lotto_b.add("");
							lotto_qta.add(0.0);
						}
					}

					if (prodotto.size() > 0) {
						ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_oper, qta, prodotto, "SL", "SCA", "DERI",
								lotto_b, lotto_qta, idRowSelected);
						if (ret.contains("#ERR")) {
							for (int i = 0; i < docsMX.size(); i++) {
								String[] si = new String[1];
								int[] se = new int[1];
								int[] nu = new int[1];
								String[] da = new String[1];
								String[] cl = new String[1];

								String[] h = docsMX.get(i).toString().split("\\|");
								si[0] = h[0];
								se[0] = (int) Math.floor(Double.parseDouble(h[1]));
								nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
								String anno = h[3].substring(0, 4);
								String mese = h[3].substring(4, 6);
								String gg = h[3].substring(6, 8);
								String dataz = anno + "-" + mese + "-" + gg;
								da[0] = dataz;
								cl[0] = "";
								FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);

							}

							if (ret.contains("Documento")) {
								FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
										ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
								return;
							} else {
								FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
								return;
							}

						} else {
							docsMX.add(ret);
						}
					}

					prodotto.clear();
					qta.clear();
					lotto_b.clear();
					lotto_qta.clear();
					resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodottoCarico);
					if (resulT.contains("#ERR:")) {
						FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
						return;
					} else {
						int collegato1 = Integer.parseInt(resulT);
						if (collegato1 > 0) {
							for (int i = 0; i < lista_table_lottoC_deri.size(); i++) {

								if (!lista_table_lottoC_deri.get(i).getColumn_prodottomexal().equals("")) {
									prodotto.add("#@" + lista_table_lottoC_deri.get(i).getColumn_prodottomexal());
									qta.add(lista_table_lottoC_deri.get(i).getColumn_qta());
									lotto_b.add("");
									lotto_qta.add(0.0);
								}

							}

							if (stato_fisicoC.equals("1") || stato_fisicoC.equals("")) {
								prodotto.add(prodottoCarico);
								qta.add(qtaC);
								lotto_b.add("");
								lotto_qta.add(0.0);
							}
						}

						if (prodotto.size() > 0) {
							ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_oper, qta, prodotto, "CL", "CAR", "DERI",
									lotto_b, lotto_qta, idRowSelected);
							if (ret.contains("#ERR")) {
								for (int i = 0; i < docsMX.size(); i++) {
									String[] si = new String[1];
									int[] se = new int[1];
									int[] nu = new int[1];
									String[] da = new String[1];
									String[] cl = new String[1];

									String[] h = docsMX.get(i).toString().split("\\|");
									si[0] = h[0];
									se[0] = (int) Math.floor(Double.parseDouble(h[1]));
									nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
									String anno = h[3].substring(0, 4);
									String mese = h[3].substring(4, 6);
									String gg = h[3].substring(6, 8);
									String dataz = anno + "-" + mese + "-" + gg;
									da[0] = dataz;
									cl[0] = "";
									FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);

								}

								if (ret.contains("Documento")) {
									FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
											ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
									return;
								} else {
									FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
									return;
								}

							} else {
								docsMX.add(ret);
							}
						}
					}

				}
			}

			// This is reached only after every enabled Mexal document succeeded. Both alcohol
			// "acquired" slots are passed as "" on purpose.
			insert_update(data_oper, prodottoScarico, prodottoCarico, capacitaS, capacitaC, stato_fisicoS, stato_fisicoC,
					num_protS, ente_certS, data_idoS, qtaS, qtaC, numprotC, ente_certC, data_idoC, note, esonero_deroga,
					data_doc_giust, doc_num_giust, titoloalcoltotS, "", titoloalcoleffS, titoloalcoltotC, "",
					titoloalcoleffC, perc_igpS, perc_igpC, tenorezuccheroS, tenorezuccheroC);

		}
	}

	// Doubles single quotes so a product code can sit inside a SQL string literal; null becomes an
	// empty literal. The GLOBAL_ values in the same queries are concatenated without this.
	private static String quoteSqlText(String value) {
		return value == null ? "" : value.replace("'", "''");
	}
}
