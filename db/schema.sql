-- Tables the vin client's SQL reads and writes (MariaDB). Loaded by db/setup.sh into an empty database.
-- The client's SQL needs a lax mode: loose GROUP BY, '0000-00-00' dates, '' sent for numbers and dates.
-- setup.sh sets the same mode globally; every connection that runs the client's SQL needs it. MariaDB
-- Connector/J adds STRICT_TRANS_TABLES to each of its sessions unless the URL has jdbcCompliantTruncation=false.
SET SESSION sql_mode = 'NO_ENGINE_SUBSTITUTION';

-- Users, companies, ICQRF registries, settings

CREATE TABLE gen_utenti (
  id INT AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(50) DEFAULT '',
  password VARCHAR(255) DEFAULT '',
  administrator INT DEFAULT 0
);

CREATE TABLE gen_utenti_conf (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_utente INT DEFAULT 0,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT ''
);

CREATE TABLE gen_t_icqrf_mxmag (
  id INT AUTO_INCREMENT PRIMARY KEY,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT '',
  icqrf VARCHAR(50) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT '',
  cod_committente VARCHAR(50) DEFAULT '',
  mx_nmag INT DEFAULT 0,
  commit_rag_soc VARCHAR(255) DEFAULT '',
  commit_nome VARCHAR(255) DEFAULT '',
  commit_cognome VARCHAR(255) DEFAULT ''
);

CREATE TABLE gen_icqrf_conf (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_genutenticonf INT DEFAULT 0,
  id_genicqrf INT DEFAULT 0
);

-- Key/value settings: per company (azienda, sotto_az) and global rows with azienda='' and sotto_az=''.
CREATE TABLE gen_ini (
  id INT AUTO_INCREMENT PRIMARY KEY,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT '',
  codice VARCHAR(50) DEFAULT '',
  valore VARCHAR(255) DEFAULT ''
);

-- Local operation code (c_operazioni.cod_oper) -> SIAN code, which names the view Tab<sian_cod_oper>.fxml.
CREATE TABLE gen_t_oper_sian (
  id INT AUTO_INCREMENT PRIMARY KEY,
  tipo_oper VARCHAR(20) DEFAULT '',
  sian_cod_oper VARCHAR(10) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT '',
  id_order INT DEFAULT 0
);

-- Customers and suppliers (copy of the ERP's).
CREATE TABLE gen_ana_clifor (
  id INT AUTO_INCREMENT PRIMARY KEY,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT '',
  tipo CHAR(1) DEFAULT '',
  codice VARCHAR(50) DEFAULT '',
  rag_soc VARCHAR(255) DEFAULT '',
  nome VARCHAR(255) DEFAULT '',
  cognome VARCHAR(255) DEFAULT '',
  p_iva VARCHAR(50) DEFAULT '',
  cod_fisc VARCHAR(50) DEFAULT '',
  indirizzo VARCHAR(255) DEFAULT '',
  cap VARCHAR(20) DEFAULT '',
  localita VARCHAR(255) DEFAULT '',
  provincia VARCHAR(50) DEFAULT '',
  stato VARCHAR(50) DEFAULT '',
  telefono VARCHAR(50) DEFAULT '',
  fax VARCHAR(50) DEFAULT '',
  email VARCHAR(255) DEFAULT '',
  web VARCHAR(255) DEFAULT '',
  cod_pag INT DEFAULT 0,
  pers_fisica CHAR(1) DEFAULT '',
  paese_iso VARCHAR(10) DEFAULT '',
  cod_istat_prov_comume VARCHAR(50) DEFAULT ''
);

CREATE TABLE ente_certificatore (
  id INT AUTO_INCREMENT PRIMARY KEY,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

-- Products

CREATE TABLE gen_tipo_vino_ana (
  id INT AUTO_INCREMENT PRIMARY KEY,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT '',
  icqrf VARCHAR(50) DEFAULT '',
  cod_committente VARCHAR(50) DEFAULT '',
  codice VARCHAR(50) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT '',
  sian_cat_prodotto VARCHAR(10) DEFAULT '',
  sian_cod_stato_fisico VARCHAR(10) DEFAULT '',
  sian_annata VARCHAR(10) DEFAULT '',
  sian_classificazione VARCHAR(10) DEFAULT '',
  sian_atto_certificato VARCHAR(10) DEFAULT '',
  sian_codice_dop_igp VARCHAR(50) DEFAULT '',
  sian_colore VARCHAR(10) DEFAULT '',
  sian_biologico VARCHAR(10) DEFAULT '',
  sian_cod_ebac VARCHAR(50) DEFAULT '',
  sian_origine_uve VARCHAR(10) DEFAULT '',
  sian_paese VARCHAR(10) DEFAULT '',
  sian_paese_provenienza TEXT,
  sian_cod_zona_viticola VARCHAR(10) DEFAULT '',
  sian_varieta TEXT,
  sian_perc_varieta TEXT,
  sian_altre_varieta VARCHAR(255) DEFAULT '',
  sian_cod_sottozona VARCHAR(50) DEFAULT '',
  sian_cod_vigna VARCHAR(50) DEFAULT '',
  sian_menzioni TEXT,
  sian_pratiche_eno TEXT,
  sian_metodo_pratica_eno VARCHAR(50) DEFAULT '',
  sian_massa_volumica DOUBLE DEFAULT 0,
  sian_annata_percentuale DOUBLE DEFAULT 0,
  sian_volume_nominale DOUBLE DEFAULT 0,
  sian_cod_partita_gg_inv VARCHAR(50) DEFAULT '',
  sian_cod_tenore_zuccherino VARCHAR(10) DEFAULT '',
  sian_percentuale_igp VARCHAR(20) DEFAULT '',
  sian_titolo_alcol_tot VARCHAR(20) DEFAULT '',
  sian_titolo_alcol_pot VARCHAR(20) DEFAULT '',
  sian_titolo_alcol_eff VARCHAR(20) DEFAULT '',
  altre_raspi DOUBLE DEFAULT 0,
  altre_vinacce DOUBLE DEFAULT 0,
  altre_cali_uva DOUBLE DEFAULT 0,
  altre_cali_mosto DOUBLE DEFAULT 0,
  cancellato INT DEFAULT 0
);

-- ERP articles linked to a product.
CREATE TABLE gen_tipo_vino_ana_mx (
  id INT AUTO_INCREMENT PRIMARY KEY,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT '',
  icqrf VARCHAR(50) DEFAULT '',
  cod_committente VARCHAR(50) DEFAULT '',
  id_tipo_vino_ana INT DEFAULT 0,
  codice VARCHAR(50) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT '',
  iva VARCHAR(10) DEFAULT '',
  um VARCHAR(10) DEFAULT '',
  cod_alternativo VARCHAR(50) DEFAULT ''
);

-- ERP bill of materials; qta_form holds formulas such as "2", "V/0.75", "V*2".
CREATE TABLE gen_tipo_vino_ana_mx_comp (
  id INT AUTO_INCREMENT PRIMARY KEY,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT '',
  icqrf VARCHAR(50) DEFAULT '',
  cod_committente VARCHAR(50) DEFAULT '',
  id_tipo_vino_ana INT DEFAULT 0,
  codice_pf_mx VARCHAR(50) DEFAULT '',
  codice_comp_mx VARCHAR(50) DEFAULT '',
  qta_form VARCHAR(50) DEFAULT ''
);

CREATE TABLE sian_comparatore (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codice_sian VARCHAR(50) DEFAULT '',
  id_prodotto INT DEFAULT 0
);

CREATE TABLE gen_vigneti_ana (
  id INT AUTO_INCREMENT PRIMARY KEY,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT '',
  icqrf VARCHAR(50) DEFAULT '',
  cod_committente VARCHAR(50) DEFAULT '',
  codice VARCHAR(50) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

CREATE TABLE gen_grado_babo (
  id INT AUTO_INCREMENT PRIMARY KEY,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT '',
  icqrf VARCHAR(50) DEFAULT '',
  grado DOUBLE DEFAULT 0,
  babo DOUBLE DEFAULT 0,
  massa_vol DOUBLE DEFAULT 0
);

CREATE TABLE conf_t_obbiettivi (
  id INT AUTO_INCREMENT PRIMARY KEY,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT '',
  icqrf VARCHAR(50) DEFAULT '',
  obbiettivo VARCHAR(255) DEFAULT '',
  categoria VARCHAR(50) DEFAULT '',
  anno INT DEFAULT 0,
  gradomin DOUBLE DEFAULT 0,
  kgceppo DOUBLE DEFAULT 0,
  percpiu DOUBLE DEFAULT 0,
  percmeno DOUBLE DEFAULT 0,
  supperc DOUBLE DEFAULT 0,
  prezzo DOUBLE DEFAULT 0
);

-- Vessels. Stock is not stored: it is SUM(gen_vasi_vinari_mov.qta_mov) per vessel.
-- capacita must hold 99999999999 (the '@VASOWBS@' vessel the client creates).
CREATE TABLE gen_vasi_vinari_ana (
  id INT AUTO_INCREMENT PRIMARY KEY,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT '',
  icqrf VARCHAR(50) DEFAULT '',
  cod_committente VARCHAR(50) DEFAULT '',
  codice_vaso VARCHAR(50) DEFAULT '',
  tipo_vaso VARCHAR(10) DEFAULT '',
  descr_vaso VARCHAR(255) DEFAULT '',
  capacita DOUBLE DEFAULT 0,
  flg_no_invio_sian INT DEFAULT 0,
  flg_gruppo INT DEFAULT 0,
  tipo_prod VARCHAR(50) DEFAULT ''
);

-- Operations. An edit deletes the header and inserts it again; the client never deletes a movement,
-- so every movement row goes with its operation through the ON DELETE CASCADE chains below.
-- Dates the client leaves empty ('') are stored as '0000-00-00' (= not sent / none); the server hands them
-- back as null.

CREATE TABLE c_operazioni (
  id INT AUTO_INCREMENT PRIMARY KEY,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT '',
  icqrf VARCHAR(50) DEFAULT '',
  cod_committente VARCHAR(50) DEFAULT '',
  cod_oper VARCHAR(20) DEFAULT '',
  tipo_oper VARCHAR(10) DEFAULT '',
  data_oper DATE DEFAULT '0000-00-00',
  cali DOUBLE DEFAULT 0,
  mx_id INT DEFAULT 0,
  mx_doc_sigla VARCHAR(20) DEFAULT '',
  mx_doc_ser INT DEFAULT 0,
  mx_doc_num INT DEFAULT 0,
  mx_doc_data DATE DEFAULT '0000-00-00',
  mx_doc_causale INT DEFAULT 0,
  mx_doc_magazzino INT DEFAULT 0,
  mx_doc_clifor VARCHAR(50) DEFAULT '',
  mx_doc_cli_cognome VARCHAR(255) DEFAULT '',
  mx_doc_cli_nome VARCHAR(255) DEFAULT '',
  mx_doc_cli_ragsoc VARCHAR(255) DEFAULT '',
  mx_doc_cli_indirizzo VARCHAR(255) DEFAULT '',
  mx_doc_cli_cap VARCHAR(20) DEFAULT '',
  mx_doc_cli_cod_istat VARCHAR(50) DEFAULT '',
  mx_doc_cli_cod_iso VARCHAR(10) DEFAULT '',
  mx_doc_cli_cod_fiscale VARCHAR(50) DEFAULT '',
  mx_doc_cli_piva VARCHAR(50) DEFAULT '',
  mx_doc_cli_pers_giuridica VARCHAR(10) DEFAULT '',
  mx_doc_cli_note VARCHAR(255) DEFAULT '',
  mx_doc_cli_tipo VARCHAR(10) DEFAULT '',
  invio_sian_data DATE DEFAULT '0000-00-00',
  invio_sian_id INT DEFAULT 0,
  invio_sian_operazione INT DEFAULT 0,
  cod_esonero_deroga VARCHAR(10) DEFAULT '',
  note VARCHAR(255) DEFAULT '',
  data_doc_giustificativo DATE DEFAULT '0000-00-00',
  numero_doc_giustificativo VARCHAR(50) DEFAULT ''
);

CREATE TABLE c_movimenti (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_oper INT,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT '',
  icqrf VARCHAR(50) DEFAULT '',
  cod_committente VARCHAR(50) DEFAULT '',
  tipo_mov VARCHAR(10) DEFAULT '',
  cod_tipo_vino VARCHAR(50) DEFAULT '',
  cod_prod_mx VARCHAR(50) DEFAULT '',
  cod_stato_fisico VARCHAR(10) DEFAULT '',
  prod_stato VARCHAR(10) DEFAULT '',
  num_prot_ido VARCHAR(50) DEFAULT '',
  ente_cert VARCHAR(255) DEFAULT '',
  data_ido DATE DEFAULT '0000-00-00',
  confez DOUBLE DEFAULT 0,
  volume DOUBLE DEFAULT 0,
  qta DOUBLE DEFAULT 0,
  litri DOUBLE DEFAULT 0,
  gg_invecchiamento VARCHAR(20) DEFAULT '',
  perc_igp VARCHAR(20) DEFAULT '',
  titolo_alcol_tot VARCHAR(20) DEFAULT '',
  titolo_alcol_pot VARCHAR(20) DEFAULT '',
  titolo_alcol_eff VARCHAR(20) DEFAULT '',
  tenore_zucchero VARCHAR(10) DEFAULT '',
  grado_acidita DOUBLE DEFAULT 0,
  montegradi DOUBLE DEFAULT 0,
  metodope VARCHAR(50) DEFAULT '',
  trattamenti VARCHAR(50) DEFAULT '',
  altre_varieta VARCHAR(255) DEFAULT '',
  FOREIGN KEY (id_oper) REFERENCES c_operazioni (id) ON DELETE CASCADE
);

-- ERP documents made for an operation.
CREATE TABLE c_movimenti_mx (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_oper INT,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT '',
  icqrf VARCHAR(50) DEFAULT '',
  cod_committente VARCHAR(50) DEFAULT '',
  tipo_mov VARCHAR(10) DEFAULT '',
  mx_doc_sigla VARCHAR(20) DEFAULT '',
  mx_doc_ser INT DEFAULT 0,
  mx_doc_num INT DEFAULT 0,
  mx_doc_data DATE DEFAULT '0000-00-00',
  mx_doc_causale INT DEFAULT 0,
  mx_doc_magazzino INT DEFAULT 0,
  mx_doc_clifor VARCHAR(50) DEFAULT '',
  mx_doc_cli_cognome VARCHAR(255) DEFAULT '',
  mx_doc_cli_nome VARCHAR(255) DEFAULT '',
  mx_doc_cli_ragsoc VARCHAR(255) DEFAULT '',
  mx_doc_cli_indirizzo VARCHAR(255) DEFAULT '',
  mx_doc_cli_cap VARCHAR(20) DEFAULT '',
  mx_doc_cli_cod_istat VARCHAR(50) DEFAULT '',
  mx_doc_cli_cod_iso VARCHAR(10) DEFAULT '',
  mx_doc_cli_cod_fiscale VARCHAR(50) DEFAULT '',
  mx_doc_cli_piva VARCHAR(50) DEFAULT '',
  mx_doc_cli_pers_giuridica VARCHAR(10) DEFAULT '',
  mx_doc_cli_note VARCHAR(255) DEFAULT '',
  mx_doc_cli_tipo VARCHAR(10) DEFAULT '',
  FOREIGN KEY (id_oper) REFERENCES c_operazioni (id) ON DELETE CASCADE
);

-- Vessel movements: qta_mov is signed.
CREATE TABLE gen_vasi_vinari_mov (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_mov INT,
  id_vaso INT DEFAULT 0,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT '',
  icqrf VARCHAR(50) DEFAULT '',
  cod_committente VARCHAR(50) DEFAULT '',
  tipo_mov INT DEFAULT 0,
  cod_oper VARCHAR(20) DEFAULT '',
  cod_tipo_vino VARCHAR(50) DEFAULT '',
  qta_mov DOUBLE DEFAULT 0,
  flg_invio_sian INT DEFAULT 0,
  FOREIGN KEY (id_mov) REFERENCES c_movimenti (id) ON DELETE CASCADE
);

CREATE TABLE c_movimenti_lotti (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_mov INT,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT '',
  icqrf VARCHAR(50) DEFAULT '',
  cod_committente VARCHAR(50) DEFAULT '',
  cod_lotto VARCHAR(50) DEFAULT '',
  qta DOUBLE DEFAULT 0,
  mx_art VARCHAR(50) DEFAULT '',
  FOREIGN KEY (id_mov) REFERENCES c_movimenti (id) ON DELETE CASCADE
);

-- Label (fascette) ranges per movement; id_ido is always 0.
CREATE TABLE c_movimenti_etic (
  id INT AUTO_INCREMENT PRIMARY KEY,
  id_mov INT,
  id_ido INT DEFAULT 0,
  azienda VARCHAR(50) DEFAULT '',
  sotto_az VARCHAR(50) DEFAULT '',
  icqrf VARCHAR(50) DEFAULT '',
  cod_committente VARCHAR(50) DEFAULT '',
  cod_tipo_vino VARCHAR(50) DEFAULT '',
  cod_lotto VARCHAR(50) DEFAULT '',
  data_mov DATE DEFAULT '0000-00-00',
  serie VARCHAR(50) DEFAULT '',
  qta_mov INT DEFAULT 0,
  n_etic_mov_da INT DEFAULT 0,
  n_etic_mov_a INT DEFAULT 0,
  capacita DOUBLE DEFAULT 0,
  FOREIGN KEY (id_mov) REFERENCES c_movimenti (id) ON DELETE CASCADE
);

-- SIAN code lists (codice, descrizione) that the screens fill their combos from. They have no id column:
-- the product form joins three of them to gen_tipo_vino_ana and filters on a bare "id"
-- (AnagProdottiController), which an id here would make ambiguous.

CREATE TABLE sian_t_categoria (
  codice VARCHAR(10) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT '',
  unita_di_misura VARCHAR(10) DEFAULT ''
);

CREATE TABLE sian_t_stato_fisico (
  codice VARCHAR(10) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_classificazione (
  codice VARCHAR(10) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_atto_certificato (
  codice VARCHAR(10) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_colore (
  codice VARCHAR(10) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_biologico (
  codice VARCHAR(10) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_ebacchus (
  codice VARCHAR(50) DEFAULT '',
  paese VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_provenienza (
  codice VARCHAR(10) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_zona_viticola (
  codice VARCHAR(10) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_sottozone (
  codice VARCHAR(50) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT '',
  descrizione_vino VARCHAR(255) DEFAULT '',
  tipo_sottozona VARCHAR(50) DEFAULT ''
);

CREATE TABLE sian_t_origineuve (
  codice VARCHAR(10) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_dopigp (
  codice VARCHAR(50) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_menzione_tradizionale (
  codice VARCHAR(50) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_pratiche_enologiche (
  codice VARCHAR(50) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_metodo_pratiche_enologiche (
  codice VARCHAR(50) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_trattamenti (
  codice VARCHAR(50) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_varieta (
  codice VARCHAR(50) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_paesiiso (
  iso3166_1_numeric VARCHAR(10) DEFAULT '',
  name VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_tenore_zuccheri (
  codice VARCHAR(10) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_causale_obbligo_deroga (
  codice VARCHAR(10) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);

CREATE TABLE sian_t_tipo_vaso (
  codice VARCHAR(10) DEFAULT '',
  descrizione VARCHAR(255) DEFAULT ''
);
