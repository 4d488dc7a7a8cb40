-- Schema of the hospital back end: the main database (named in database.properties)
-- and the pharmacy database (named in the SQL). Load into an empty server:
--   mysql -uroot < src/main/resources/schema.sql
-- Statements end with ";" at the end of a line.

CREATE DATABASE hms;
CREATE DATABASE pharmacy;
USE hms;

CREATE TABLE bill_detail (bd_branchcode INT, bd_no BIGINT, bd_test_code INT, bd_test_qty INT, bd_test_amount DECIMAL(14,2));
CREATE TABLE bill_header (bh_branchcode INT, bh_no BIGINT, bh_bill_no BIGINT, bh_bill_type INT, bh_bucode INT, bh_date DATE, bh_patient_code INT, bh_consulting_dr INT, bh_referral_dr INT, bh_status INT, bh_cash_amount DECIMAL(14,2) NOT NULL DEFAULT 0, bh_card_amount DECIMAL(14,2) NOT NULL DEFAULT 0, bh_sponsor_amount DECIMAL(14,2) NOT NULL DEFAULT 0, bh_credit_amount DECIMAL(14,2) NOT NULL DEFAULT 0, bh_recd_amount DECIMAL(14,2), bh_recd_card DECIMAL(14,2), bh_recd_sponsor DECIMAL(14,2), bh_total_amount DECIMAL(14,2), bh_added_by INT, bh_added_date DATETIME);
CREATE TABLE bills_summary (bs_branchcode INT NOT NULL, bs_bucode INT NOT NULL, bs_date DATE NOT NULL, bs_cash_amount DECIMAL(14,2), bs_card_amount DECIMAL(14,2), bs_sponsor_amount DECIMAL(14,2), bs_total_amount DECIMAL(14,2), UNIQUE KEY bills_summary_key (bs_branchcode, bs_bucode, bs_date));
CREATE TABLE branch_master (branchcode INT PRIMARY KEY, branchname VARCHAR(100), address1 VARCHAR(200), address2 VARCHAR(200), city VARCHAR(60), pincode VARCHAR(10), taxno VARCHAR(30), license1 VARCHAR(30), phoneno VARCHAR(30));
CREATE TABLE bu_itemsmaster (buim_code INT, buim_itemname VARCHAR(100));
CREATE TABLE bu_master (bum_code INT PRIMARY KEY, bum_buname VARCHAR(100), bum_type INT);
-- One-row table for expressions without a table.
CREATE TABLE ddual (dummy INT);
CREATE TABLE discharge_header (dh_branchcode INT, dh_no INT, dh_patient_code INT, dh_patient_no VARCHAR(30), dh_status INT, dh_cash_amount DECIMAL(14,2) NOT NULL DEFAULT 0, dh_card_amount DECIMAL(14,2) NOT NULL DEFAULT 0, dh_sponsor_amount DECIMAL(14,2) NOT NULL DEFAULT 0, dh_total_advance DECIMAL(14,2) NOT NULL DEFAULT 0, dh_total_copay DECIMAL(14,2) NOT NULL DEFAULT 0, dh_total_amount DECIMAL(14,2), dh_total_payable DECIMAL(14,2), dh_total_pharmacy DECIMAL(14,2), dh_total_rent DECIMAL(14,2), dh_total_lab DECIMAL(14,2), dh_total_discount DECIMAL(14,2), dh_professional_charges DECIMAL(14,2), dh_pharmacy_balance DECIMAL(14,2), dh_pharmacy_cash DECIMAL(14,2), dh_pharmacy_card DECIMAL(14,2), dh_pharmacy_sponsor DECIMAL(14,2), dh_pharmacy_advance DECIMAL(14,2), dh_rent_cash DECIMAL(14,2), dh_rent_card DECIMAL(14,2), dh_rent_sponsor DECIMAL(14,2), dh_rent_advance DECIMAL(14,2), dh_added_by INT, dh_added_date DATETIME);
CREATE TABLE doctor_master (dr_code INT, dr_name VARCHAR(100), dr_exclude_ref INT NOT NULL DEFAULT 0);
CREATE TABLE doctor_referral_incentives (dri_doctor_code INT, dri_bucode INT, dri_date DATE, dri_amount DECIMAL(14,2));
CREATE TABLE employee_master (em_code INT PRIMARY KEY, em_name VARCHAR(100));
CREATE TABLE exclude_referral_bu (erb_bucode INT);
CREATE TABLE incentive_detail (icd_code INT, icd_bucode INT, icd_test_code INT, icd_ref_amount DECIMAL(14,2) NOT NULL DEFAULT 0, icd_rep_amount DECIMAL(14,2) NOT NULL DEFAULT 0, icd_staff_amount DECIMAL(14,2) NOT NULL DEFAULT 0);
CREATE TABLE incentive_header (ich_code INT, ich_valid_from DATE, ich_valid_to DATE, ich_status INT);
CREATE TABLE ins_company_master (icm_code INT PRIMARY KEY, icm_name VARCHAR(100));
CREATE TABLE patient_master (pam_branchcode INT, pam_code INT, pam_no VARCHAR(30), pam_name VARCHAR(100), pam_sponsor_code INT);
CREATE TABLE session_closing_detail (scd_id BIGINT, scd_sno INT, scd_no BIGINT, scd_branchcode INT, scd_bucode INT, scd_buname VARCHAR(100), scd_start_billno BIGINT, scd_end_billno BIGINT, scd_cash_amount DECIMAL(14,2), scd_credit_amount DECIMAL(14,2), scd_card_amount DECIMAL(14,2), scd_sponsor_amount DECIMAL(14,2), PRIMARY KEY (scd_id, scd_sno));
CREATE TABLE session_closing_header (sch_id BIGINT PRIMARY KEY, sch_no BIGINT, sch_type INT, sch_branchcode INT, sch_user_id INT, sch_total_cash DECIMAL(14,2), sch_total_credit DECIMAL(14,2), sch_total_sponsor DECIMAL(14,2), sch_total_card DECIMAL(14,2), sch_total_cancel DECIMAL(14,2), sch_start_time DATETIME, sch_end_time DATETIME, sch_added_date DATETIME, sch_status INT);
CREATE TABLE tran_bill_seq_no (branchcode INT, tran_id INT, seq_no BIGINT NOT NULL DEFAULT 0, PRIMARY KEY (branchcode, tran_id));
CREATE TABLE tran_seq_no (tran_id INT PRIMARY KEY, seq_no BIGINT NOT NULL DEFAULT 0);

-- Bills with their unit's name, for the unit's cash hand-over report.
CREATE VIEW bucashhandover AS SELECT b.bh_branchcode, b.bh_no, b.bh_bucode, u.bum_buname, b.bh_bill_no, b.bh_added_date, b.bh_status, b.bh_total_amount, b.bh_cash_amount cashamount, b.bh_card_amount cardamount, b.bh_sponsor_amount sponsoramount FROM bill_header b INNER JOIN bu_master u ON u.bum_code = b.bh_bucode;
-- Bills of the clinical units.
CREATE VIEW view_clinicalbills AS SELECT * FROM bill_header;
-- IP bills of the clinical units (types 1, 2) as the cash they brought to the user who took it:
-- paid when billed (bill's user and time), and the credit part settled at the patient's
-- discharge (discharging user and time, the amounts received then).
CREATE VIEW view_ipallusercashhandover AS SELECT b.bh_branchcode, b.bh_bucode, bu.bum_buname, b.bh_bill_no, b.bh_added_by, b.bh_added_date, b.bh_cash_amount cashamount, b.bh_card_amount cardamount, b.bh_sponsor_amount sponsoramount FROM bill_header b INNER JOIN bu_master bu ON b.bh_bucode=bu.bum_code WHERE b.bh_bill_type=1 AND b.bh_status=1 AND bu.bum_type IN (1,2) UNION ALL SELECT b.bh_branchcode, b.bh_bucode, bu.bum_buname, b.bh_bill_no, d.dh_added_by, d.dh_added_date, b.bh_recd_amount, b.bh_recd_card, b.bh_recd_sponsor FROM discharge_header d INNER JOIN bill_header b ON d.dh_branchcode=b.bh_branchcode AND d.dh_patient_code=b.bh_patient_code INNER JOIN bu_master bu ON b.bh_bucode=bu.bum_code WHERE d.dh_status=1 AND b.bh_bill_type=1 AND b.bh_status=1 AND bu.bum_type IN (1,2) AND b.bh_credit_amount<>0;

INSERT INTO ddual VALUES (1);

-- Numbering: session closing ids (17), and per branch session numbers.
INSERT INTO tran_seq_no (tran_id, seq_no) VALUES (17, 0);
INSERT INTO tran_bill_seq_no (branchcode, tran_id, seq_no) VALUES (1, 17, 0);
