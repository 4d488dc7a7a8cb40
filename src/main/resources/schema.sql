-- Schema of the hospital back end: the main database (named in database.properties)
-- and the pharmacy database (named in the SQL). Load into an empty server:
--   mysql -uroot < src/main/resources/schema.sql
-- Statements end with ";" at the end of a line.

CREATE DATABASE hms;
CREATE DATABASE pharmacy;
USE hms;

CREATE TABLE bill_detail (bd_branchcode INT, bd_no BIGINT, bd_test_code INT, bd_test_qty INT, bd_test_amount DECIMAL(14,2));
CREATE TABLE bill_header (bh_branchcode INT, bh_no BIGINT, bh_bill_no INT, bh_bucode INT, bh_date DATE, bh_patient_code INT, bh_consulting_dr INT, bh_referral_dr INT, bh_cash_amount DECIMAL(14,2) NOT NULL DEFAULT 0, bh_card_amount DECIMAL(14,2) NOT NULL DEFAULT 0, bh_sponsor_amount DECIMAL(14,2) NOT NULL DEFAULT 0, bh_total_amount DECIMAL(14,2), bh_status INT, bh_added_date DATETIME);
CREATE TABLE bills_summary (bs_branchcode INT NOT NULL, bs_bucode INT NOT NULL, bs_date DATE NOT NULL, bs_cash_amount DECIMAL(14,2), bs_card_amount DECIMAL(14,2), bs_sponsor_amount DECIMAL(14,2), bs_total_amount DECIMAL(14,2), UNIQUE KEY bills_summary_key (bs_branchcode, bs_bucode, bs_date));
CREATE TABLE branch_master (branchcode INT, branchname VARCHAR(100), address1 VARCHAR(200), address2 VARCHAR(200), city VARCHAR(60), pincode VARCHAR(10), taxno VARCHAR(30), license1 VARCHAR(30), phoneno VARCHAR(30));
CREATE TABLE bu_itemsmaster (buim_code INT, buim_itemname VARCHAR(100));
CREATE TABLE bu_master (bum_code INT, bum_buname VARCHAR(100));
-- One-row table for expressions without a table.
CREATE TABLE ddual (dummy INT);
CREATE TABLE discharge_header (dh_branchcode INT, dh_no INT, dh_patient_code INT, dh_status INT, dh_added_date DATETIME, dh_total_pharmacy DECIMAL(14,2) NOT NULL DEFAULT 0, dh_sponsor_amount DECIMAL(14,2) NOT NULL DEFAULT 0);
CREATE TABLE doctor_master (dr_code INT, dr_name VARCHAR(100), dr_exclude_ref INT NOT NULL DEFAULT 0);
CREATE TABLE doctor_referral_incentives (dri_doctor_code INT, dri_bucode INT, dri_date DATE, dri_amount DECIMAL(14,2));
CREATE TABLE exclude_referral_bu (erb_bucode INT);
CREATE TABLE incentive_detail (icd_code INT, icd_bucode INT, icd_test_code INT, icd_ref_amount DECIMAL(14,2) NOT NULL DEFAULT 0, icd_rep_amount DECIMAL(14,2) NOT NULL DEFAULT 0, icd_staff_amount DECIMAL(14,2) NOT NULL DEFAULT 0);
CREATE TABLE incentive_header (ich_code INT, ich_valid_from DATE, ich_valid_to DATE, ich_status INT);
CREATE TABLE ins_company_master (icm_code INT, icm_name VARCHAR(100));
CREATE TABLE patient_master (pam_branchcode INT, pam_code INT, pam_no VARCHAR(30), pam_name VARCHAR(100), pam_sponsor_code INT);

-- Bills with their unit's name, for the unit's cash hand-over report.
CREATE VIEW bucashhandover AS SELECT b.bh_branchcode, b.bh_no, b.bh_bucode, u.bum_buname, b.bh_bill_no, b.bh_added_date, b.bh_status, b.bh_total_amount, b.bh_cash_amount cashamount, b.bh_card_amount cardamount, b.bh_sponsor_amount sponsoramount FROM bill_header b INNER JOIN bu_master u ON u.bum_code = b.bh_bucode;
-- Bills of the clinical units.
CREATE VIEW view_clinicalbills AS SELECT * FROM bill_header;

INSERT INTO ddual VALUES (1);
