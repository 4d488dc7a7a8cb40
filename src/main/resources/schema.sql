-- Schema of the hospital back end: the main database (named in database.properties)
-- and the pharmacy database (named in the SQL). Load into an empty server:
--   mysql -uroot < src/main/resources/schema.sql
-- Statements end with ";" at the end of a line.

CREATE DATABASE hms;
CREATE DATABASE pharmacy;
USE hms;

CREATE TABLE appointments (app_id INT AUTO_INCREMENT PRIMARY KEY, app_dvm_id INT, app_token_no INT, app_patient_code INT, app_remarks VARCHAR(500), app_status INT, app_patient_temp VARCHAR(20), app_patient_bp VARCHAR(20), app_patient_weight VARCHAR(20), app_patient_height VARCHAR(20), app_patient_bs VARCHAR(20), app_patient_pr VARCHAR(20), app_patient_bstime TIME, app_patient_bmi VARCHAR(20), app_ref_doctor INT, referedby VARCHAR(100));

CREATE TABLE bill_header (bh_branchcode INT, bh_bill_no BIGINT, bh_bill_type INT, bh_bucode INT, bh_patient_code INT, bh_status INT, bh_cash_amount DECIMAL(14,2), bh_card_amount DECIMAL(14,2), bh_sponsor_amount DECIMAL(14,2), bh_credit_amount DECIMAL(14,2) NOT NULL DEFAULT 0, bh_recd_amount DECIMAL(14,2), bh_recd_card DECIMAL(14,2), bh_recd_sponsor DECIMAL(14,2), bh_added_by INT, bh_added_date DATETIME);

CREATE TABLE branch_master (branchcode INT PRIMARY KEY, branchname VARCHAR(100));

CREATE TABLE bu_itemsmaster (buim_code INT, buim_bucode INT, buim_itemname VARCHAR(100), buim_itemrate DECIMAL(14,2));

CREATE TABLE bu_master (bum_code INT PRIMARY KEY, bum_buname VARCHAR(100), bum_type INT);

CREATE TABLE clinical_request_detail (crd_branchcode INT, crd_no BIGINT, crd_bucode INT, crd_test_code INT, crd_test_rate DECIMAL(14,2), crd_test_qty DECIMAL(14,2), crd_test_amount DECIMAL(14,2));

CREATE TABLE clinical_request_header (crh_no BIGINT, crh_branchcode INT, crh_bucode INT, crh_status INT, crh_bill_no BIGINT, crh_date DATE, crh_bill_type INT, crh_patient_code INT, crh_patient_name VARCHAR(100), crh_patient_no VARCHAR(20), crh_patient_age INT, crh_patient_gender VARCHAR(10), crh_hospreg_code INT, crh_cash_amount DECIMAL(14,2), crh_credit_amount DECIMAL(14,2), crh_card_amount DECIMAL(14,2), crh_sponsor_amount DECIMAL(14,2), crh_tender_amount DECIMAL(14,2), crh_balance_amount DECIMAL(14,2), crh_total_amount DECIMAL(14,2), crh_added_by INT, crh_added_date DATETIME, crh_bh_no BIGINT, crh_bu_billno BIGINT, crh_updated_by INT, crh_updated_date DATETIME);

-- One-row table for expressions without a table.
CREATE TABLE ddual (dummy INT);

CREATE TABLE discharge_header (dh_branchcode INT, dh_patient_code INT, dh_patient_no VARCHAR(30), dh_status INT, dh_cash_amount DECIMAL(14,2) NOT NULL DEFAULT 0, dh_card_amount DECIMAL(14,2) NOT NULL DEFAULT 0, dh_sponsor_amount DECIMAL(14,2) NOT NULL DEFAULT 0, dh_total_advance DECIMAL(14,2) NOT NULL DEFAULT 0, dh_total_copay DECIMAL(14,2) NOT NULL DEFAULT 0, dh_total_amount DECIMAL(14,2), dh_total_payable DECIMAL(14,2), dh_total_pharmacy DECIMAL(14,2), dh_total_rent DECIMAL(14,2), dh_total_lab DECIMAL(14,2), dh_total_discount DECIMAL(14,2), dh_professional_charges DECIMAL(14,2), dh_pharmacy_balance DECIMAL(14,2), dh_pharmacy_cash DECIMAL(14,2), dh_pharmacy_card DECIMAL(14,2), dh_pharmacy_sponsor DECIMAL(14,2), dh_pharmacy_advance DECIMAL(14,2), dh_rent_cash DECIMAL(14,2), dh_rent_card DECIMAL(14,2), dh_rent_sponsor DECIMAL(14,2), dh_rent_advance DECIMAL(14,2), dh_added_by INT, dh_added_date DATETIME);

CREATE TABLE doctor_bu_map (dbm_doctor_code INT, dbm_hospital_code INT, dbm_bucode INT);

CREATE TABLE doctor_master (dr_code INT, dr_name VARCHAR(100), dr_email VARCHAR(100), dr_password VARCHAR(100));

CREATE TABLE doctor_medicine_master (dmm_id INT, dmm_doctor_code INT, dmm_medicine_name VARCHAR(100));

CREATE TABLE doctor_visit_master (dvm_id INT AUTO_INCREMENT PRIMARY KEY, dvm_hospital_code INT, dvm_branchcode INT, dvm_date DATE, dvm_doctor_code INT, dvm_from_time DATETIME, dvm_to_time DATETIME, dvm_status INT, dvm_token_no INT);

CREATE TABLE employee_master (em_code INT PRIMARY KEY, em_name VARCHAR(100), em_user_name VARCHAR(50));

CREATE TABLE hospital_master (hosp_id INT, hosp_name VARCHAR(100));

CREATE TABLE ins_company_master (icm_code INT PRIMARY KEY, icm_name VARCHAR(100));

CREATE TABLE lab_bill_header (lbh_branchcode INT, lbh_no BIGINT, lbh_hospreg_code INT, lbh_cr_no BIGINT);

CREATE TABLE patient_clinical_investigations (pci_id INT AUTO_INCREMENT PRIMARY KEY, pci_date DATE, pci_app_id INT, pci_doctor_code INT, pci_patient_code INT, pci_test_code INT, pci_notes VARCHAR(500), pci_status INT, pci_req_time DATETIME, pci_cr_no BIGINT NOT NULL DEFAULT 0);

CREATE TABLE patient_doctor_fees (pdf_id INT AUTO_INCREMENT PRIMARY KEY, pdf_date DATE, pdf_app_id INT, pdf_doctor_code INT, pdf_patient_code INT, pdf_status INT, pdf_amount DECIMAL(14,2), pdf_nextvisit VARCHAR(20));

CREATE TABLE patient_doctor_notes (pdn_id INT AUTO_INCREMENT PRIMARY KEY, pdn_date DATE, pdn_app_id INT, pdn_doctor_code INT, pdn_patient_code INT, pdn_notes TEXT, pdn_notes1 TEXT);

CREATE TABLE patient_doctor_prescription (pdp_id INT AUTO_INCREMENT PRIMARY KEY, pdp_date DATE, pdp_app_id INT, pdp_patient_code INT, pdp_doctor_code INT, pdp_medicine_code INT, pdp_course1 VARCHAR(20), pdp_course2 VARCHAR(20), pdp_course3 VARCHAR(20), pdp_course4 VARCHAR(20), pdp_ABMeal VARCHAR(20), pdp_numbers VARCHAR(20), pdp_type VARCHAR(20), pdp_ifrequired VARCHAR(20), pdp_ifreqnotes VARCHAR(500), pdp_total INT, pdp_medtype INT, pdp_soh_no BIGINT NOT NULL DEFAULT 0);

CREATE TABLE patient_master (pam_branchcode INT, pam_code INT, pam_name VARCHAR(100), pam_sponsor_code INT);

CREATE TABLE patient_registration_master (prm_code INT, prm_name VARCHAR(100), prm_gender VARCHAR(10), prm_age INT, prm_mobileno VARCHAR(20), prm_address1 VARCHAR(200), prm_address2 VARCHAR(200), prm_address3 VARCHAR(200), prm_status INT, prm_admitted INT NOT NULL DEFAULT 0);

CREATE TABLE session_closing_detail (scd_id BIGINT, scd_sno INT, scd_no BIGINT, scd_branchcode INT, scd_bucode INT, scd_buname VARCHAR(100), scd_start_billno BIGINT, scd_end_billno BIGINT, scd_cash_amount DECIMAL(14,2), scd_credit_amount DECIMAL(14,2), scd_card_amount DECIMAL(14,2), scd_sponsor_amount DECIMAL(14,2), PRIMARY KEY (scd_id, scd_sno));

CREATE TABLE session_closing_header (sch_id BIGINT PRIMARY KEY, sch_no BIGINT, sch_type INT, sch_branchcode INT, sch_user_id INT, sch_total_cash DECIMAL(14,2), sch_total_credit DECIMAL(14,2), sch_total_sponsor DECIMAL(14,2), sch_total_card DECIMAL(14,2), sch_total_cancel DECIMAL(14,2), sch_start_time DATETIME, sch_end_time DATETIME, sch_added_date DATETIME, sch_status INT);

CREATE TABLE tran_bill_seq_no (branchcode INT, tran_id INT, seq_no BIGINT NOT NULL DEFAULT 0, PRIMARY KEY (branchcode, tran_id));

CREATE TABLE tran_seq_no (tran_id INT PRIMARY KEY, seq_no BIGINT NOT NULL DEFAULT 0);

CREATE TABLE users (user_name VARCHAR(50), user_pass VARCHAR(100));

-- IP bills of the clinical units (types 1, 2) as the cash they brought to the user who took it:
-- paid when billed (bill's user and time), and the credit part settled at the patient's
-- discharge (discharging user and time, the amounts received then).
CREATE VIEW view_ipallusercashhandover AS SELECT b.bh_branchcode, b.bh_bucode, bu.bum_buname, b.bh_bill_no, b.bh_added_by, b.bh_added_date, b.bh_cash_amount cashamount, b.bh_card_amount cardamount, b.bh_sponsor_amount sponsoramount FROM bill_header b INNER JOIN bu_master bu ON b.bh_bucode=bu.bum_code WHERE b.bh_bill_type=1 AND b.bh_status=1 AND bu.bum_type IN (1,2) UNION ALL SELECT b.bh_branchcode, b.bh_bucode, bu.bum_buname, b.bh_bill_no, d.dh_added_by, d.dh_added_date, b.bh_recd_amount, b.bh_recd_card, b.bh_recd_sponsor FROM discharge_header d INNER JOIN bill_header b ON d.dh_branchcode=b.bh_branchcode AND d.dh_patient_code=b.bh_patient_code INNER JOIN bu_master bu ON b.bh_bucode=bu.bum_code WHERE d.dh_status=1 AND b.bh_bill_type=1 AND b.bh_status=1 AND bu.bum_type IN (1,2) AND b.bh_credit_amount<>0;

INSERT INTO ddual VALUES (1);

-- Numbering: session closing ids (17), and per branch session numbers.
INSERT INTO tran_seq_no (tran_id, seq_no) VALUES (17, 0);
INSERT INTO tran_bill_seq_no (branchcode, tran_id, seq_no) VALUES (1, 17, 0);
-- Clinical request numbers (SaveMasters screen "20").
INSERT INTO tran_seq_no (tran_id, seq_no) VALUES (20, 0);

USE pharmacy;

CREATE TABLE product_consumption_type (pct_id INT, pct_hidecourse INT);

CREATE TABLE product_generic_master (pgm_code INT, pgm_name VARCHAR(100));

CREATE TABLE product_master (pm_code INT, pm_name VARCHAR(100), pm_generic INT, pm_saleunit INT);

CREATE TABLE product_tax_config (ptc_location INT, ptc_pm_code INT, ptc_inclusive INT, ptc_stax DECIMAL(5,2));
