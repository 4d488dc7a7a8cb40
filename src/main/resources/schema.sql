-- Schema of the hospital back end: the main database (named in database.properties)
-- and the pharmacy database (named in the SQL). Load into an empty server:
--   mysql -uroot < src/main/resources/schema.sql
-- Statements end with ";" at the end of a line.

CREATE DATABASE hms;
CREATE DATABASE pharmacy;
USE hms;

CREATE TABLE account_group (ag_code INT NOT NULL PRIMARY KEY, ag_name VARCHAR(100));

CREATE TABLE bill_header (bh_branchcode INT, bh_bill_no BIGINT, bh_bill_type INT, bh_bucode INT, bh_patient_code INT, bh_status INT, bh_cash_amount DECIMAL(14,2), bh_card_amount DECIMAL(14,2), bh_sponsor_amount DECIMAL(14,2), bh_credit_amount DECIMAL(14,2) NOT NULL DEFAULT 0, bh_recd_amount DECIMAL(14,2), bh_recd_card DECIMAL(14,2), bh_recd_sponsor DECIMAL(14,2), bh_added_by INT, bh_added_date DATETIME);

CREATE TABLE branch_master (branchcode INT PRIMARY KEY, branchname VARCHAR(100));

CREATE TABLE bu_master (bum_code INT PRIMARY KEY, bum_buname VARCHAR(100), bum_type INT);

-- One-row table for expressions without a table.
CREATE TABLE ddual (dummy INT);

CREATE TABLE discharge_header (dh_branchcode INT, dh_patient_code INT, dh_patient_no VARCHAR(30), dh_status INT, dh_cash_amount DECIMAL(14,2) NOT NULL DEFAULT 0, dh_card_amount DECIMAL(14,2) NOT NULL DEFAULT 0, dh_sponsor_amount DECIMAL(14,2) NOT NULL DEFAULT 0, dh_total_advance DECIMAL(14,2) NOT NULL DEFAULT 0, dh_total_copay DECIMAL(14,2) NOT NULL DEFAULT 0, dh_total_amount DECIMAL(14,2), dh_total_payable DECIMAL(14,2), dh_total_pharmacy DECIMAL(14,2), dh_total_rent DECIMAL(14,2), dh_total_lab DECIMAL(14,2), dh_total_discount DECIMAL(14,2), dh_professional_charges DECIMAL(14,2), dh_pharmacy_balance DECIMAL(14,2), dh_pharmacy_cash DECIMAL(14,2), dh_pharmacy_card DECIMAL(14,2), dh_pharmacy_sponsor DECIMAL(14,2), dh_pharmacy_advance DECIMAL(14,2), dh_rent_cash DECIMAL(14,2), dh_rent_card DECIMAL(14,2), dh_rent_sponsor DECIMAL(14,2), dh_rent_advance DECIMAL(14,2), dh_added_by INT, dh_added_date DATETIME);

CREATE TABLE employee_master (em_code INT PRIMARY KEY, em_name VARCHAR(100));

CREATE TABLE ins_company_master (icm_code INT PRIMARY KEY, icm_name VARCHAR(100));

CREATE TABLE ledger_master (lm_code INT NOT NULL PRIMARY KEY, lm_name VARCHAR(100), lm_groupcode INT, lm_creditdays INT, lm_balance DECIMAL(14,2), lm_updated_date DATETIME);

CREATE TABLE patient_master (pam_branchcode INT, pam_code INT, pam_name VARCHAR(100), pam_sponsor_code INT);

CREATE TABLE session_closing_detail (scd_id BIGINT, scd_sno INT, scd_no BIGINT, scd_branchcode INT, scd_bucode INT, scd_buname VARCHAR(100), scd_start_billno BIGINT, scd_end_billno BIGINT, scd_cash_amount DECIMAL(14,2), scd_credit_amount DECIMAL(14,2), scd_card_amount DECIMAL(14,2), scd_sponsor_amount DECIMAL(14,2), PRIMARY KEY (scd_id, scd_sno));

CREATE TABLE session_closing_header (sch_id BIGINT PRIMARY KEY, sch_no BIGINT, sch_type INT, sch_branchcode INT, sch_user_id INT, sch_total_cash DECIMAL(14,2), sch_total_credit DECIMAL(14,2), sch_total_sponsor DECIMAL(14,2), sch_total_card DECIMAL(14,2), sch_total_cancel DECIMAL(14,2), sch_start_time DATETIME, sch_end_time DATETIME, sch_added_date DATETIME, sch_status INT);

-- The last Tally export: one row (guid and time).
CREATE TABLE tallyexport_details (td_guid VARCHAR(100), td_masterupdatedt DATETIME, td_branchcode INT);

CREATE TABLE tran_bill_seq_no (branchcode INT, tran_id INT, seq_no BIGINT NOT NULL DEFAULT 0, PRIMARY KEY (branchcode, tran_id));

CREATE TABLE tran_seq_no (tran_id INT PRIMARY KEY, seq_no BIGINT NOT NULL DEFAULT 0);

CREATE TABLE voucher_detail (branchcode INT NOT NULL, vd_no BIGINT NOT NULL, vd_sno INT NOT NULL, vd_ledger_code INT, vd_dramount DECIMAL(14,2), vd_cramount DECIMAL(14,2), PRIMARY KEY (branchcode, vd_no, vd_sno));

CREATE TABLE voucher_header (vh_no BIGINT NOT NULL, branchcode INT NOT NULL, vh_type INT, vh_date DATE, vh_primary_code INT, vh_remarks VARCHAR(500), PRIMARY KEY (branchcode, vh_no));

-- The Tally export's ledger query names the table in capitals.
CREATE VIEW LEDGER_MASTER AS SELECT * FROM ledger_master;

-- IP bills of the clinical units (types 1, 2) as the cash they brought to the user who took it:
-- paid when billed (bill's user and time), and the credit part settled at the patient's
-- discharge (discharging user and time, the amounts received then).
CREATE VIEW view_ipallusercashhandover AS SELECT b.bh_branchcode, b.bh_bucode, bu.bum_buname, b.bh_bill_no, b.bh_added_by, b.bh_added_date, b.bh_cash_amount cashamount, b.bh_card_amount cardamount, b.bh_sponsor_amount sponsoramount FROM bill_header b INNER JOIN bu_master bu ON b.bh_bucode=bu.bum_code WHERE b.bh_bill_type=1 AND b.bh_status=1 AND bu.bum_type IN (1,2) UNION ALL SELECT b.bh_branchcode, b.bh_bucode, bu.bum_buname, b.bh_bill_no, d.dh_added_by, d.dh_added_date, b.bh_recd_amount, b.bh_recd_card, b.bh_recd_sponsor FROM discharge_header d INNER JOIN bill_header b ON d.dh_branchcode=b.bh_branchcode AND d.dh_patient_code=b.bh_patient_code INNER JOIN bu_master bu ON b.bh_bucode=bu.bum_code WHERE d.dh_status=1 AND b.bh_bill_type=1 AND b.bh_status=1 AND bu.bum_type IN (1,2) AND b.bh_credit_amount<>0;

INSERT INTO ddual VALUES (1);

-- Numbering: session closing ids (17), and per branch session numbers.
INSERT INTO tran_seq_no (tran_id, seq_no) VALUES (17, 0);
INSERT INTO tran_bill_seq_no (branchcode, tran_id, seq_no) VALUES (1, 17, 0);
