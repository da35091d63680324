-- Rows of the ERP stand-in (stub.Mexal), loaded into its mx_* tables when they are all empty.
-- Company DEMO / sub-company 1 / warehouse 1, as in db/seed.sql.
INSERT INTO mx_sottoaziende (azienda, id_sottoaz, descr_sottoaz) VALUES ('DEMO', 1, 'SEDE DEMO');
INSERT INTO mx_magazzini (azienda, codice, descrizione) VALUES ('DEMO', 1, 'MAGAZZINO CANTINA');
INSERT INTO mx_clienti (azienda, codice, tipo, descrizione) VALUES
 ('DEMO', 'C001', 'C', 'CLIENTE DEMO SRL'),
 ('DEMO', 'F001', 'F', 'FORNITORE DEMO SRL');
INSERT INTO mx_articoli (azienda, codice, descrizione, iva, um, cod_alt) VALUES
 ('DEMO', 'VINO01', 'VINO ROSSO SFUSO', '22', 'LT', ''),
 ('DEMO', 'UVA01', 'UVE ROSSE', '4', 'KG', ''),
 ('DEMO', 'VINO075', 'VINO ROSSO BOTTIGLIA 0,75 L', '22', 'PZ', '8000000000001'),
 ('DEMO', 'NE075', 'VINO ROSSO BOTTIGLIA 0,75 L NON ETICHETTATA', '22', 'PZ', '');
INSERT INTO mx_lotti (azienda, cod_art, lotto, data) VALUES ('DEMO', 'VINO075', 'L2024-001', '2024-10-15');
