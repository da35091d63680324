-- Smallest data a start, every menu and a first operation need. Loaded by db/setup.sh after schema.sql.
-- The sian_t_* rows are a few sample rows with the codes the client tests for, not the official SIAN lists.
SET SESSION sql_mode = 'NO_ENGINE_SUBSTITUTION';

-- adminwbs gets the admin tabs; any other listed user gets the company tabs (no password check at start).
INSERT INTO gen_utenti (id, username, password, administrator) VALUES
 (1, 'adminwbs', 'adminwbs', 1),
 (2, 'operatore', 'operatore', 0);

-- Company DEMO, sub-company 1, for operatore; its ICQRF registry IC001 with ERP warehouse 1.
INSERT INTO gen_utenti_conf (id, id_utente, azienda, sotto_az) VALUES (1, 2, 'DEMO', '1');
INSERT INTO gen_t_icqrf_mxmag (id, azienda, sotto_az, icqrf, descrizione, cod_committente, mx_nmag) VALUES
 (1, 'DEMO', '1', 'IC001', 'STABILIMENTO DEMO', '', 1);
INSERT INTO gen_icqrf_conf (id, id_genutenticonf, id_genicqrf) VALUES (1, 1, 1);

-- Settings: the per-company flags (the defaults the ICQRF tab itself would insert, needed before it by
-- the MA/MD/ET starts) and the global rows of the admin PARAMETRI tab.
INSERT INTO gen_ini (azienda, sotto_az, codice, valore) VALUES
 ('DEMO', '1', 'KG_ROUNDUP', '0'),
 ('DEMO', '1', 'MEXAL_INVIO_LOTTI_SCARICO', '1'),
 ('DEMO', '1', 'WBS_MEXAL_LOTTI', '1'),
 ('DEMO', '1', 'WBS_SHOW_LISTE_OPERAZIONI', '3'),
 ('DEMO', '1', 'GESTIONE_VASCHE', '1'),
 ('DEMO', '1', 'MEXAL_PRODUZIONE', '0'),
 ('DEMO', '1', 'MEXAL_COLLEGAMENTO', '0'),
 ('DEMO', '1', 'MEXAL_COLLEGAMENTO_PRODOTTO_CONF', '0'),
 ('DEMO', '1', 'SIAN_INVIO_VASI', '0'),
 ('DEMO', '1', 'MEXAL_SCRIVI_LOTTO_SU_WBS', '1'),
 ('', '', 'IPWEBDESK', 'localhost'),
 ('', '', 'PORTAWEBDESK', '9004'),
 ('', '', 'PATHBACKUP', '');

-- One row per operation screen: local code stored in c_operazioni.cod_oper -> SIAN code of the screen.
INSERT INTO gen_t_oper_sian (id, tipo_oper, sian_cod_oper, descrizione, id_order) VALUES
 (1, 'AA', 'AARD', 'OPERAZIONE AARD', 1),
 (2, 'AC', 'ACET', 'OPERAZIONE ACET', 2),
 (3, 'AD', 'ACID', 'ACIDIFICAZIONE', 3),
 (4, 'AP', 'APRT', 'OPERAZIONE APRT', 4),
 (5, 'AR', 'ARMC', 'OPERAZIONE ARMC', 5),
 (6, 'AU', 'AUCO', 'OPERAZIONE AUCO', 6),
 (7, 'AV', 'AVLT', 'OPERAZIONE AVLT', 7),
 (8, 'BA', 'BABS', 'OPERAZIONE BABS', 8),
 (9, 'AQ', 'CASD', 'CARICO', 9),
 (10, 'CA', 'CASD', 'CARICO', 10),
 (11, 'CE', 'CERT', 'CERTIFICAZIONE', 11),
 (12, 'DE', 'DENT', 'OPERAZIONE DENT', 12),
 (13, 'DR', 'DERI', 'OPERAZIONE DERI', 13),
 (14, 'DS', 'DISA', 'DISACIDIFICAZIONE', 14),
 (15, 'DI', 'DIST', 'DISTILLAZIONE', 15),
 (16, 'DO', 'DOLC', 'DOLCIFICAZIONE', 16),
 (17, 'EL', 'ELMC', 'OPERAZIONE ELMC', 17),
 (18, 'ET', 'ETIC', 'ETICHETTATURA', 18),
 (19, 'EV', 'EVAL', 'OPERAZIONE EVAL', 19),
 (20, 'FR', 'FRAB', 'OPERAZIONE FRAB', 20),
 (21, 'FG', 'FRGS', 'OPERAZIONE FRGS', 21),
 (22, 'GI', 'GIIN', 'GIACENZA INIZIALE', 22),
 (23, 'LI', 'LIEL', 'OPERAZIONE LIEL', 23),
 (24, 'PE', 'PERD', 'PERDITE', 24),
 (25, 'PI', 'PIGI', 'PIGIATURA', 25),
 (26, 'SC', 'SCDS', 'OPERAZIONE SCDS', 26),
 (27, 'SZ', 'SCZC', 'OPERAZIONE SCZC', 27),
 (28, 'SF', 'SFEC', 'SFECCIATURA', 28),
 (29, 'SB', 'SPAB', 'OPERAZIONE SPAB', 29),
 (30, 'SP', 'SPGS', 'OPERAZIONE SPGS', 30),
 (31, 'SU', 'SUPE', 'OPERAZIONE SUPE', 31),
 (32, 'SV', 'SVIN', 'SVINATURA', 32),
 (33, 'TA', 'TAGL', 'TAGLIO', 33),
 (34, 'TR', 'TRSO', 'TRAVASO', 34),
 (35, 'VE', 'USSD', 'SCARICO', 35),
 (36, 'SR', 'USSD', 'SCARICO', 36);

-- Code lists. Categories carry the unit the client compares ('kg' / 'l'); physical state 1 = bulk
-- (vessels), 2 = packaged, 3 = packaged not labelled; certification act 2 asks for a suitability record.
-- The categories are every code the client's product filters name or span; a name where the code gives one
-- (SFEC's lees 15, PIGI's pomace 16/17 and stalks 18), in kg the grapes PIGI crushes (1, 2, 3, 200) and
-- what it reckons from their weight (16-18).
INSERT INTO sian_t_categoria (codice, descrizione, unita_di_misura) VALUES
 ('1', 'UVE', 'kg'), ('2', 'CATEGORIA 2', 'kg'), ('3', 'CATEGORIA 3', 'kg'), ('4', 'CATEGORIA 4', 'l'),
 ('5', 'CATEGORIA 5', 'l'), ('6', 'CATEGORIA 6', 'l'), ('7', 'VINO', 'l'), ('8', 'CATEGORIA 8', 'l'),
 ('9', 'CATEGORIA 9', 'l'), ('10', 'CATEGORIA 10', 'l'), ('11', 'CATEGORIA 11', 'l'), ('12', 'CATEGORIA 12', 'l'),
 ('13', 'CATEGORIA 13', 'l'), ('14', 'CATEGORIA 14', 'l'), ('15', 'FECCE', 'l'), ('16', 'VINACCIA', 'kg'),
 ('17', 'VINACCIA', 'kg'), ('18', 'RASPI', 'kg'), ('19', 'CATEGORIA 19', 'l'), ('20', 'CATEGORIA 20', 'l'),
 ('21', 'CATEGORIA 21', 'l'), ('22', 'CATEGORIA 22', 'l'), ('23', 'CATEGORIA 23', 'l'), ('24', 'CATEGORIA 24', 'l'),
 ('25', 'CATEGORIA 25', 'l'), ('26', 'CATEGORIA 26', 'l'), ('27', 'CATEGORIA 27', 'l'), ('28', 'CATEGORIA 28', 'l'),
 ('29', 'CATEGORIA 29', 'l'), ('30', 'CATEGORIA 30', 'l'), ('31', 'CATEGORIA 31', 'l'), ('32', 'CATEGORIA 32', 'l'),
 ('33', 'CATEGORIA 33', 'l'), ('34', 'CATEGORIA 34', 'l'), ('35', 'CATEGORIA 35', 'l'), ('36', 'CATEGORIA 36', 'l'),
 ('37', 'CATEGORIA 37', 'l'), ('38', 'CATEGORIA 38', 'l'), ('39', 'CATEGORIA 39', 'l'), ('40', 'CATEGORIA 40', 'l'),
 ('41', 'CATEGORIA 41', 'l'), ('42', 'CATEGORIA 42', 'l'), ('101', 'CATEGORIA 101', 'l'),
 ('102', 'CATEGORIA 102', 'l'), ('103', 'CATEGORIA 103', 'l'), ('104', 'CATEGORIA 104', 'l'),
 ('105', 'CATEGORIA 105', 'l'), ('106', 'CATEGORIA 106', 'l'), ('107', 'CATEGORIA 107', 'l'),
 ('108', 'CATEGORIA 108', 'l'), ('109', 'CATEGORIA 109', 'l'), ('110', 'CATEGORIA 110', 'l'),
 ('111', 'CATEGORIA 111', 'l'), ('112', 'CATEGORIA 112', 'l'), ('113', 'CATEGORIA 113', 'l'),
 ('114', 'CATEGORIA 114', 'l'), ('115', 'CATEGORIA 115', 'l'), ('116', 'CATEGORIA 116', 'l'),
 ('117', 'CATEGORIA 117', 'l'), ('120', 'CATEGORIA 120', 'l'), ('121', 'CATEGORIA 121', 'l'),
 ('122', 'CATEGORIA 122', 'l'), ('123', 'CATEGORIA 123', 'l'), ('124', 'CATEGORIA 124', 'l'),
 ('125', 'CATEGORIA 125', 'l'), ('126', 'CATEGORIA 126', 'l'), ('128', 'CATEGORIA 128', 'l'),
 ('129', 'CATEGORIA 129', 'l'), ('130', 'CATEGORIA 130', 'l'), ('131', 'CATEGORIA 131', 'l'),
 ('132', 'CATEGORIA 132', 'l'), ('133', 'CATEGORIA 133', 'l'), ('134', 'CATEGORIA 134', 'l'),
 ('200', 'CATEGORIA 200', 'kg'), ('201', 'CATEGORIA 201', 'l'), ('202', 'CATEGORIA 202', 'l'),
 ('203', 'CATEGORIA 203', 'l'), ('204', 'CATEGORIA 204', 'l'), ('205', 'CATEGORIA 205', 'l'),
 ('206', 'CATEGORIA 206', 'l'), ('207', 'CATEGORIA 207', 'l'), ('208', 'CATEGORIA 208', 'l'),
 ('209', 'CATEGORIA 209', 'l');
INSERT INTO sian_t_stato_fisico (codice, descrizione) VALUES
 ('1', 'SFUSO'), ('2', 'CONFEZIONATO'), ('3', 'CONFEZIONATO NON ETICHETTATO');
INSERT INTO sian_t_atto_certificato (codice, descrizione) VALUES
 ('1', 'NON CERTIFICATO'), ('2', 'CERTIFICATO CON IDONEITA'), ('3', 'ALTRO ATTO');
INSERT INTO sian_t_classificazione (codice, descrizione) VALUES ('1', 'DOP'), ('2', 'IGP'), ('3', 'VARIETALE');
INSERT INTO sian_t_colore (codice, descrizione) VALUES ('1', 'BIANCO'), ('2', 'ROSSO'), ('3', 'ROSATO');
INSERT INTO sian_t_biologico (codice, descrizione) VALUES ('0', 'CONVENZIONALE'), ('1', 'BIOLOGICO');
INSERT INTO sian_t_ebacchus (codice, paese) VALUES ('IT-DEMO', 'ITALIA');
INSERT INTO sian_t_provenienza (codice, descrizione) VALUES ('1', 'ITALIA'), ('2', 'UNIONE EUROPEA');
INSERT INTO sian_t_zona_viticola (codice, descrizione) VALUES ('1', 'ZONA A'), ('2', 'ZONA B');
INSERT INTO sian_t_sottozone (codice, descrizione, descrizione_vino, tipo_sottozona) VALUES ('1', 'SOTTOZONA DEMO', 'VINO DEMO', '1');
INSERT INTO sian_t_origineuve (codice, descrizione) VALUES ('1', 'ITALIA'), ('2', 'UNIONE EUROPEA');
INSERT INTO sian_t_dopigp (codice, descrizione) VALUES ('DOP01', 'DOP DEMO'), ('IGP01', 'IGP DEMO');
INSERT INTO sian_t_menzione_tradizionale (codice, descrizione) VALUES ('1', 'CLASSICO'), ('2', 'RISERVA');
INSERT INTO sian_t_pratiche_enologiche (codice, descrizione) VALUES ('1', 'PRATICA DEMO 1'), ('2', 'PRATICA DEMO 2');
INSERT INTO sian_t_metodo_pratiche_enologiche (codice, descrizione) VALUES ('1', 'METODO DEMO 1'), ('2', 'METODO DEMO 2');
INSERT INTO sian_t_trattamenti (codice, descrizione) VALUES ('1', 'TRATTAMENTO DEMO 1'), ('2', 'TRATTAMENTO DEMO 2');
INSERT INTO sian_t_varieta (codice, descrizione) VALUES ('1', 'SANGIOVESE'), ('2', 'TREBBIANO');
INSERT INTO sian_t_paesiiso (iso3166_1_numeric, name) VALUES ('380', 'Italy'), ('250', 'France');
INSERT INTO sian_t_tenore_zuccheri (codice, descrizione) VALUES ('1', 'SECCO'), ('2', 'ABBOCCATO'), ('3', 'DOLCE');
INSERT INTO sian_t_causale_obbligo_deroga (codice, descrizione) VALUES ('1', 'CAUSALE DEMO 1'), ('2', 'CAUSALE DEMO 2');
INSERT INTO sian_t_tipo_vaso (codice, descrizione) VALUES ('A', 'VASO GENERICO'), ('S', 'SERBATOIO');

-- A customer and a supplier, a certifying body, two bulk products (wine in litres, grapes in kg) and
-- three vessels of the registry, enough to record a first load. Products carry the SIAN fields the operation
-- screens require (classificazione; pratiche enologiche and zona viticola where doc/Matrice.csv lists them).
INSERT INTO gen_ana_clifor (azienda, sotto_az, tipo, codice, rag_soc, p_iva, indirizzo, cap, localita, provincia, stato, pers_fisica, paese_iso) VALUES
 ('DEMO', '1', 'C', 'C001', 'CLIENTE DEMO SRL', '00000000001', 'VIA ROMA 1', '00100', 'ROMA', 'RM', 'ITALIA', 'N', 'IT'),
 ('DEMO', '1', 'F', 'F001', 'FORNITORE DEMO SRL', '00000000002', 'VIA MILANO 2', '20100', 'MILANO', 'MI', 'ITALIA', 'N', 'IT');
INSERT INTO ente_certificatore (azienda, sotto_az, descrizione) VALUES ('DEMO', '1', 'ENTE CERTIFICATORE DEMO');
INSERT INTO gen_tipo_vino_ana (azienda, sotto_az, icqrf, cod_committente, codice, descrizione, sian_cat_prodotto, sian_cod_stato_fisico, sian_annata, sian_atto_certificato, sian_colore, sian_massa_volumica, sian_classificazione, sian_pratiche_eno, sian_cod_zona_viticola) VALUES
 ('DEMO', '1', 'IC001', '', 'VINO1', 'VINO ROSSO', '7', '1', '2024', '1', '2', 0, '3', '1', '1'),
 ('DEMO', '1', 'IC001', '', 'UVA1', 'UVE ROSSE', '1', '1', '2024', '1', '2', 0, '3', '', '1');
INSERT INTO gen_vasi_vinari_ana (azienda, sotto_az, icqrf, cod_committente, codice_vaso, tipo_vaso, descr_vaso, capacita, flg_no_invio_sian, flg_gruppo) VALUES
 ('DEMO', '1', 'IC001', '', 'V01', 'S', 'VASCA 1', 10000, 0, 0),
 ('DEMO', '1', 'IC001', '', 'V02', 'S', 'VASCA 2', 10000, 0, 0),
 ('DEMO', '1', 'IC001', '', 'V03', 'S', 'VASCA 3', 10000, 0, 0);

-- The packaged wine sold as the ERP article VINO075 and the unlabelled wine it is made from (the ERP's bill of
-- materials, which the ET start reads): so a labelling can be prepared from that article.
INSERT INTO gen_tipo_vino_ana (azienda, sotto_az, icqrf, cod_committente, codice, descrizione, sian_cat_prodotto, sian_cod_stato_fisico, sian_annata, sian_atto_certificato, sian_colore, sian_massa_volumica, sian_volume_nominale, sian_classificazione, sian_pratiche_eno, sian_cod_zona_viticola) VALUES
 ('DEMO', '1', 'IC001', '', 'BT075', 'VINO ROSSO IN BOTTIGLIA 0,75 L', '7', '2', '2024', '1', '2', 0, 0.75, '3', '1', '1'),
 ('DEMO', '1', 'IC001', '', 'NE075', 'VINO ROSSO IN BOTTIGLIA NON ETICHETTATO', '7', '3', '2024', '1', '2', 0, 0.75, '3', '1', '1');
INSERT INTO gen_tipo_vino_ana_mx (azienda, sotto_az, icqrf, cod_committente, id_tipo_vino_ana, codice, descrizione, iva, um)
 SELECT azienda, sotto_az, icqrf, cod_committente, id, IF(codice = 'BT075', 'VINO075', 'NE075'), descrizione, '22', 'PZ'
 FROM gen_tipo_vino_ana WHERE codice IN ('BT075', 'NE075');
INSERT INTO gen_tipo_vino_ana_mx_comp (azienda, sotto_az, icqrf, cod_committente, codice_pf_mx, codice_comp_mx, qta_form) VALUES
 ('DEMO', '1', 'IC001', '', 'VINO075', 'NE075', '1');

-- One recorded operation, the one an MD start (Mexal document) opens: a purchase of grapes (CASD, AQ).
INSERT INTO c_operazioni (azienda, sotto_az, icqrf, cod_committente, cod_oper, data_oper, mx_doc_sigla, mx_doc_ser, mx_doc_num, mx_doc_clifor, mx_doc_cli_ragsoc, mx_doc_cli_tipo, invio_sian_operazione) VALUES
 ('DEMO', '1', 'IC001', '', 'AQ', '2024-09-10', 'BF', 1, 901, 'F001', 'FORNITORE DEMO SRL', 'F', 1);
INSERT INTO c_movimenti (id_oper, azienda, sotto_az, icqrf, cod_committente, tipo_mov, cod_tipo_vino, cod_stato_fisico, prod_stato, qta, litri) VALUES
 (LAST_INSERT_ID(), 'DEMO', '1', 'IC001', '', 'C', 'UVA1', '1', 'B', 500, 500);

-- The opening stock (GI), one operation per product as the GIIN screen writes it: 1000 l of VINO1 in V01, and
-- 1000 l of a DOC wine certified with its suitability record (atto certificato 2) in V03.
INSERT INTO gen_tipo_vino_ana (azienda, sotto_az, icqrf, cod_committente, codice, descrizione, sian_cat_prodotto, sian_cod_stato_fisico, sian_annata, sian_atto_certificato, sian_colore, sian_massa_volumica, sian_classificazione, sian_codice_dop_igp, sian_pratiche_eno, sian_cod_zona_viticola) VALUES
 ('DEMO', '1', 'IC001', '', 'VINODOC', 'VINO ROSSO DOC', '7', '1', '2024', '2', '2', 0, '1', 'DOP01', '1', '1');
INSERT INTO c_operazioni (azienda, sotto_az, icqrf, cod_committente, cod_oper, data_oper, invio_sian_operazione) VALUES
 ('DEMO', '1', 'IC001', '', 'GI', '2024-08-01', 1);
INSERT INTO c_movimenti (id_oper, azienda, sotto_az, icqrf, cod_committente, tipo_mov, cod_tipo_vino, cod_stato_fisico, prod_stato, qta, litri) VALUES
 (LAST_INSERT_ID(), 'DEMO', '1', 'IC001', '', 'C', 'VINO1', '1', 'B', 1000, 1000);
INSERT INTO gen_vasi_vinari_mov (azienda, sotto_az, icqrf, cod_committente, id_mov, id_vaso, tipo_mov, cod_oper, cod_tipo_vino, qta_mov, flg_invio_sian)
 SELECT azienda, sotto_az, icqrf, cod_committente, LAST_INSERT_ID(), id, 1, 'GI', 'VINO1', 1000, 0 FROM gen_vasi_vinari_ana WHERE codice_vaso = 'V01';
INSERT INTO c_operazioni (azienda, sotto_az, icqrf, cod_committente, cod_oper, data_oper, invio_sian_operazione) VALUES
 ('DEMO', '1', 'IC001', '', 'GI', '2024-08-01', 1);
INSERT INTO c_movimenti (id_oper, azienda, sotto_az, icqrf, cod_committente, tipo_mov, cod_tipo_vino, cod_stato_fisico, prod_stato, qta, litri, num_prot_ido, ente_cert, data_ido) VALUES
 (LAST_INSERT_ID(), 'DEMO', '1', 'IC001', '', 'C', 'VINODOC', '1', 'B', 1000, 1000, 'IDO-2024-001', 'ENTE CERTIFICATORE DEMO', '2024-07-15');
INSERT INTO gen_vasi_vinari_mov (azienda, sotto_az, icqrf, cod_committente, id_mov, id_vaso, tipo_mov, cod_oper, cod_tipo_vino, qta_mov, flg_invio_sian)
 SELECT azienda, sotto_az, icqrf, cod_committente, LAST_INSERT_ID(), id, 1, 'GI', 'VINODOC', 1000, 0 FROM gen_vasi_vinari_ana WHERE codice_vaso = 'V03';

-- A second registry of the company, kept for the customer C001 (committente), that operatore sees: the document
-- import (CSV) takes only rows of the registry's committente. One bulk wine and one vessel of its own.
INSERT INTO gen_t_icqrf_mxmag (id, azienda, sotto_az, icqrf, descrizione, cod_committente, mx_nmag) VALUES
 (2, 'DEMO', '1', 'IC002', 'STABILIMENTO DEMO CONTO TERZI', 'C001', 1);
INSERT INTO gen_icqrf_conf (id, id_genutenticonf, id_genicqrf) VALUES (2, 1, 2);
INSERT INTO gen_tipo_vino_ana (azienda, sotto_az, icqrf, cod_committente, codice, descrizione, sian_cat_prodotto, sian_cod_stato_fisico, sian_annata, sian_atto_certificato, sian_colore, sian_massa_volumica, sian_classificazione, sian_pratiche_eno, sian_cod_zona_viticola) VALUES
 ('DEMO', '1', 'IC002', 'C001', 'VINOCT', 'VINO ROSSO CONTO TERZI', '7', '1', '2024', '1', '2', 0, '3', '1', '1');
INSERT INTO gen_vasi_vinari_ana (azienda, sotto_az, icqrf, cod_committente, codice_vaso, tipo_vaso, descr_vaso, capacita, flg_no_invio_sian, flg_gruppo) VALUES
 ('DEMO', '1', 'IC002', 'C001', 'VCT1', 'S', 'VASCA CONTO TERZI', 10000, 0, 0);
