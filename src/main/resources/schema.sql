-- Schema of the hospital back end: the main database (named in database.properties)
-- and the pharmacy database (named in the SQL). Load into an empty server:
--   mysql -uroot < src/main/resources/schema.sql
-- Statements end with ";" at the end of a line.

CREATE DATABASE hms;
CREATE DATABASE pharmacy;
USE hms;

CREATE TABLE account_group (ag_code INT NOT NULL PRIMARY KEY, ag_name VARCHAR(100));

CREATE TABLE branch_master (branchcode INT NOT NULL PRIMARY KEY, branchname VARCHAR(100));

-- One-row table for expressions without a table.
CREATE TABLE ddual (dummy INT);

CREATE TABLE ledger_master (lm_code INT NOT NULL PRIMARY KEY, lm_name VARCHAR(100), lm_groupcode INT, lm_creditdays INT, lm_balance DECIMAL(14,2), lm_updated_date DATETIME);

-- The last Tally export: one row (guid and time).
CREATE TABLE tallyexport_details (td_guid VARCHAR(100), td_masterupdatedt DATETIME, td_branchcode INT);

CREATE TABLE voucher_detail (branchcode INT NOT NULL, vd_no BIGINT NOT NULL, vd_sno INT NOT NULL, vd_ledger_code INT, vd_dramount DECIMAL(14,2), vd_cramount DECIMAL(14,2), PRIMARY KEY (branchcode, vd_no, vd_sno));

CREATE TABLE voucher_header (vh_no BIGINT NOT NULL, branchcode INT NOT NULL, vh_type INT, vh_date DATE, vh_primary_code INT, vh_remarks VARCHAR(500), PRIMARY KEY (branchcode, vh_no));

-- The Tally export's ledger query names the table in capitals.
CREATE VIEW LEDGER_MASTER AS SELECT * FROM ledger_master;

INSERT INTO ddual VALUES (1);
