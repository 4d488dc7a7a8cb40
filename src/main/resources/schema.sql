-- Schema of the hospital back end: the main database (named in database.properties)
-- and the pharmacy database (named in the SQL). Load into an empty server:
--   mysql -uroot < src/main/resources/schema.sql
-- Statements end with ";" at the end of a line.

CREATE DATABASE hms;
CREATE DATABASE pharmacy;
USE hms;

CREATE TABLE account_group (ag_code INT NOT NULL PRIMARY KEY, ag_name VARCHAR(100));
CREATE TABLE account_header (ah_no BIGINT NOT NULL PRIMARY KEY, ah_seqno BIGINT, ah_prefix VARCHAR(10), ah_type INT, ah_date DATE, ah_primary_ac BIGINT, ah_amount DECIMAL(14,2), ah_net_amount DECIMAL(14,2), ah_disc_amount DECIMAL(14,2), ah_other_amount DECIMAL(14,2), ah_cheque_no VARCHAR(50), ah_cheque_date DATE, ah_bank_name VARCHAR(100), ah_bank_branch VARCHAR(100), ah_cheque_type VARCHAR(30), ah_cheque_amt DECIMAL(14,2), ah_cheque_status VARCHAR(20), ah_mode VARCHAR(10), ah_remarks VARCHAR(255), ah_status VARCHAR(20), ah_ref_no BIGINT, ah_vh_no BIGINT, branchcode INT, ah_bank_ledger BIGINT, ah_added_by INT, ah_added_date DATETIME);
CREATE TABLE adjusted_bill_detail (branchcode INT, abd_osd_no BIGINT, abd_ah_no BIGINT, abd_amount DECIMAL(14,2), KEY (abd_ah_no));
CREATE TABLE bill_detail (bd_branchcode INT, bd_no BIGINT, bd_test_code INT, bd_test_qty INT, bd_test_amount DECIMAL(14,2));
CREATE TABLE bill_header (bh_branchcode INT, bh_bill_no BIGINT, bh_bill_type INT, bh_bucode INT, bh_patient_code BIGINT NOT NULL DEFAULT 0, bh_status INT, bh_cash_amount DECIMAL(14,2), bh_card_amount DECIMAL(14,2), bh_sponsor_amount DECIMAL(14,2), bh_credit_amount DECIMAL(14,2) NOT NULL DEFAULT 0, bh_recd_amount DECIMAL(14,2), bh_recd_card DECIMAL(14,2), bh_recd_sponsor DECIMAL(14,2), bh_added_by INT, bh_added_date DATETIME, bh_no BIGINT NOT NULL PRIMARY KEY, bh_total_amount DECIMAL(14,2), bh_date DATE, bh_consulting_dr INT, bh_referral_dr INT);
CREATE TABLE bills_summary (bs_branchcode INT NOT NULL, bs_bucode INT NOT NULL, bs_date DATE NOT NULL, bs_cash_amount DECIMAL(14,2), bs_card_amount DECIMAL(14,2), bs_sponsor_amount DECIMAL(14,2), bs_total_amount DECIMAL(14,2), UNIQUE KEY bills_summary_key (bs_branchcode, bs_bucode, bs_date));
CREATE TABLE branch_master (branchcode INT NOT NULL PRIMARY KEY, branchname VARCHAR(100), address1 VARCHAR(200), address2 VARCHAR(200), city VARCHAR(60), pincode VARCHAR(10), taxno VARCHAR(30), license1 VARCHAR(30), phoneno VARCHAR(30));
CREATE TABLE bu_itemsmaster (buim_code INT, buim_itemname VARCHAR(100));
CREATE TABLE bu_master (bum_code INT PRIMARY KEY, bum_buname VARCHAR(100), bum_type INT);
-- One-row table for expressions without a table.
CREATE TABLE ddual (dummy INT);
CREATE TABLE discharge_header (dh_branchcode INT, dh_patient_code INT, dh_patient_no VARCHAR(30), dh_status INT, dh_cash_amount DECIMAL(14,2) NOT NULL DEFAULT 0, dh_card_amount DECIMAL(14,2) NOT NULL DEFAULT 0, dh_sponsor_amount DECIMAL(14,2) NOT NULL DEFAULT 0, dh_total_advance DECIMAL(14,2) NOT NULL DEFAULT 0, dh_total_copay DECIMAL(14,2) NOT NULL DEFAULT 0, dh_total_amount DECIMAL(14,2), dh_total_payable DECIMAL(14,2), dh_total_pharmacy DECIMAL(14,2), dh_total_rent DECIMAL(14,2), dh_total_lab DECIMAL(14,2), dh_total_discount DECIMAL(14,2), dh_professional_charges DECIMAL(14,2), dh_pharmacy_balance DECIMAL(14,2), dh_pharmacy_cash DECIMAL(14,2), dh_pharmacy_card DECIMAL(14,2), dh_pharmacy_sponsor DECIMAL(14,2), dh_pharmacy_advance DECIMAL(14,2), dh_rent_cash DECIMAL(14,2), dh_rent_card DECIMAL(14,2), dh_rent_sponsor DECIMAL(14,2), dh_rent_advance DECIMAL(14,2), dh_added_by INT, dh_added_date DATETIME, dh_no BIGINT NOT NULL PRIMARY KEY);
CREATE TABLE doctor_master (dr_code INT NOT NULL PRIMARY KEY, dr_name VARCHAR(100), dr_exclude_ref INT NOT NULL DEFAULT 0);
CREATE TABLE doctor_referral_incentives (dri_doctor_code INT, dri_bucode INT, dri_date DATE, dri_amount DECIMAL(14,2));
CREATE TABLE employee_master (em_code INT PRIMARY KEY, em_name VARCHAR(100));
CREATE TABLE exclude_referral_bu (erb_bucode INT);
CREATE TABLE incentive_detail (icd_code INT, icd_bucode INT, icd_test_code INT, icd_ref_amount DECIMAL(14,2) NOT NULL DEFAULT 0, icd_rep_amount DECIMAL(14,2) NOT NULL DEFAULT 0, icd_staff_amount DECIMAL(14,2) NOT NULL DEFAULT 0);
CREATE TABLE incentive_header (ich_code INT, ich_valid_from DATE, ich_valid_to DATE, ich_status INT);
CREATE TABLE ins_company_master (icm_code INT NOT NULL PRIMARY KEY, icm_name VARCHAR(100));
CREATE TABLE ledger_master (lm_code BIGINT NOT NULL PRIMARY KEY, lm_name VARCHAR(150), lm_address1 VARCHAR(150), lm_address2 VARCHAR(150), lm_city VARCHAR(60), lm_pincode VARCHAR(10), lm_email VARCHAR(100), lm_phone VARCHAR(20), lm_mobile VARCHAR(20), lm_status VARCHAR(20), lm_groupcode INT, branchcode INT, lm_billwise INT NOT NULL DEFAULT 0, lm_chequename VARCHAR(150), lm_creditdays INT, lm_creditlimit DECIMAL(14,2), lm_balance DECIMAL(14,2), lm_taxno VARCHAR(30), lm_panno VARCHAR(30), lm_updated_date DATETIME);
CREATE TABLE outstanding_detail (osd_no BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, branchcode INT, osd_account BIGINT, osd_billno VARCHAR(30), osd_billdate DATE, osd_billamount DECIMAL(14,2), osd_discamount DECIMAL(14,2), osd_type VARCHAR(2), osd_amount DECIMAL(14,2), osd_received DECIMAL(14,2), osd_total_recd DECIMAL(14,2) NOT NULL DEFAULT 0, osd_balance DECIMAL(14,2), osd_duedate DATE, osd_status VARCHAR(20), osd_remarks VARCHAR(255), osd_partytype INT, osd_tranno BIGINT, osd_trantype INT, tsid BIGINT, KEY (osd_account), KEY (osd_tranno, osd_trantype));
CREATE TABLE patient_master (pam_branchcode INT, pam_code BIGINT NOT NULL PRIMARY KEY, pam_name VARCHAR(100), pam_sponsor_code INT, pam_status INT NOT NULL DEFAULT 0, pam_mlc INT NOT NULL DEFAULT 0, pam_account_type VARCHAR(30), pam_consulting_dr INT, pam_added_date DATETIME, pam_no VARCHAR(30));
CREATE TABLE room_master (rm_branchcode INT NOT NULL, rm_code INT NOT NULL, rm_wardcode INT, rm_occupstatus INT NOT NULL DEFAULT 0, PRIMARY KEY (rm_branchcode, rm_code));
CREATE TABLE sales_header (sh_date DATETIME, sh_net_amount DECIMAL(14,2), sh_order_type VARCHAR(5));
CREATE TABLE sales_order_header (soh_date DATETIME, soh_status VARCHAR(2));
CREATE TABLE session_closing_detail (scd_id BIGINT, scd_sno INT, scd_no BIGINT, scd_branchcode INT, scd_bucode INT, scd_buname VARCHAR(100), scd_start_billno BIGINT, scd_end_billno BIGINT, scd_cash_amount DECIMAL(14,2), scd_credit_amount DECIMAL(14,2), scd_card_amount DECIMAL(14,2), scd_sponsor_amount DECIMAL(14,2), PRIMARY KEY (scd_id, scd_sno));
CREATE TABLE session_closing_header (sch_id BIGINT PRIMARY KEY, sch_no BIGINT, sch_type INT, sch_branchcode INT, sch_user_id INT, sch_total_cash DECIMAL(14,2), sch_total_credit DECIMAL(14,2), sch_total_sponsor DECIMAL(14,2), sch_total_card DECIMAL(14,2), sch_total_cancel DECIMAL(14,2), sch_start_time DATETIME, sch_end_time DATETIME, sch_added_date DATETIME, sch_status INT);
CREATE TABLE tran_acc_seq_no (branchcode INT NOT NULL, tran_vtype INT NOT NULL, seq_no BIGINT NOT NULL DEFAULT 0, PRIMARY KEY (branchcode, tran_vtype));
CREATE TABLE tran_bill_seq_no (branchcode INT NOT NULL, tran_id INT NOT NULL, seq_no BIGINT NOT NULL DEFAULT 0, PRIMARY KEY (branchcode, tran_id));
CREATE TABLE tran_ledger_config (branchcode INT, tlc_tran_type INT, tlc_ledger_key VARCHAR(30) NOT NULL DEFAULT '', tlc_ledger_type VARCHAR(30) NOT NULL DEFAULT '', tlc_ledger_code VARCHAR(30), tlc_crdr VARCHAR(2), tlc_amount VARCHAR(30), tlc_groupcode INT);
CREATE TABLE tran_seq_no (tran_id INT NOT NULL PRIMARY KEY, seq_no BIGINT NOT NULL DEFAULT 0);
CREATE TABLE voucher_detail (branchcode INT NOT NULL, vd_no BIGINT NOT NULL, vd_sno INT NOT NULL, vd_type VARCHAR(2), vd_ledger_code BIGINT, vd_dramount DECIMAL(14,2), vd_cramount DECIMAL(14,2), vd_opp_ledger BIGINT, PRIMARY KEY (branchcode, vd_no, vd_sno));
CREATE TABLE voucher_header (branchcode INT NOT NULL, vh_no BIGINT NOT NULL, vh_type INT, vh_date DATE, vh_primary_code BIGINT, vh_amount DECIMAL(14,2), vh_bank_name VARCHAR(100), vh_bank_branch VARCHAR(100), vh_cheque_type VARCHAR(30), vh_cheque_no VARCHAR(50), vh_cheque_amt DECIMAL(14,2), vh_cheque_dt DATE, vh_cheque_status VARCHAR(20), vh_mode VARCHAR(10), vh_remarks VARCHAR(255), vh_status VARCHAR(20), vh_prefix VARCHAR(10), vh_seq_no BIGINT, vh_de_id BIGINT, vh_added_by INT, vh_added_date DATETIME, PRIMARY KEY (branchcode, vh_no));
CREATE TABLE voucher_type (vt_code INT NOT NULL PRIMARY KEY, vt_name VARCHAR(50));
CREATE TABLE ward_master (wm_branchcode INT NOT NULL, wm_code INT NOT NULL, wm_wardname VARCHAR(100), PRIMARY KEY (wm_branchcode, wm_code));

-- Bills with their unit's name, for the unit's cash hand-over report.
CREATE VIEW bucashhandover AS SELECT b.bh_branchcode, b.bh_no, b.bh_bucode, u.bum_buname, b.bh_bill_no, b.bh_added_date, b.bh_status, b.bh_total_amount, b.bh_cash_amount cashamount, b.bh_card_amount cardamount, b.bh_sponsor_amount sponsoramount FROM bill_header b INNER JOIN bu_master u ON u.bum_code = b.bh_bucode;
-- Bills of the clinical units.
CREATE VIEW view_clinicalbills AS SELECT * FROM bill_header;
-- IP bills of the clinical units (types 1, 2) as the cash they brought to the user who took it:
-- paid when billed (bill's user and time), and the credit part settled at the patient's
-- discharge (discharging user and time, the amounts received then).
CREATE VIEW view_ipallusercashhandover AS SELECT b.bh_branchcode, b.bh_bucode, bu.bum_buname, b.bh_bill_no, b.bh_added_by, b.bh_added_date, b.bh_cash_amount cashamount, b.bh_card_amount cardamount, b.bh_sponsor_amount sponsoramount FROM bill_header b INNER JOIN bu_master bu ON b.bh_bucode=bu.bum_code WHERE b.bh_bill_type=1 AND b.bh_status=1 AND bu.bum_type IN (1,2) UNION ALL SELECT b.bh_branchcode, b.bh_bucode, bu.bum_buname, b.bh_bill_no, d.dh_added_by, d.dh_added_date, b.bh_recd_amount, b.bh_recd_card, b.bh_recd_sponsor FROM discharge_header d INNER JOIN bill_header b ON d.dh_branchcode=b.bh_branchcode AND d.dh_patient_code=b.bh_patient_code INNER JOIN bu_master bu ON b.bh_bucode=bu.bum_code WHERE d.dh_status=1 AND b.bh_bill_type=1 AND b.bh_status=1 AND bu.bum_type IN (1,2) AND b.bh_credit_amount<>0;

-- Timestamp id: the date and time as the number yyyyMMddHHmmss, so later changes have larger ids.
CREATE FUNCTION getcurrenttsid(d DATETIME) RETURNS BIGINT DETERMINISTIC RETURN (CAST(DATE_FORMAT(d, '%Y%m%d%H%i%s') AS UNSIGNED));

INSERT INTO ddual VALUES (1);
INSERT INTO tran_acc_seq_no (branchcode, tran_vtype, seq_no) VALUES (1, 1, 0), (1, 2, 0), (1, 3, 0);
INSERT INTO tran_bill_seq_no (branchcode, tran_id, seq_no) VALUES (1, 17, 0), (1, 3010, 0);
-- Numbering: session closing ids (17), and per branch session numbers.
INSERT INTO tran_seq_no (tran_id, seq_no) VALUES (17, 0), (100, 0), (3010, 0), (3030, 0);
INSERT INTO voucher_type (vt_code, vt_name) VALUES (1, 'Receipt'), (2, 'Payment'), (3, 'Contra'), (4, 'Journal');

USE pharmacy;

CREATE TABLE account_group (ag_code INT NOT NULL PRIMARY KEY, ag_name VARCHAR(100));
CREATE TABLE account_header (ah_no BIGINT NOT NULL PRIMARY KEY, ah_seqno BIGINT, ah_prefix VARCHAR(10), ah_type INT, ah_date DATE, ah_primary_ac BIGINT, ah_amount DECIMAL(14,2), ah_net_amount DECIMAL(14,2), ah_disc_amount DECIMAL(14,2), ah_other_amount DECIMAL(14,2), ah_cheque_no VARCHAR(50), ah_cheque_date DATE, ah_bank_name VARCHAR(100), ah_bank_branch VARCHAR(100), ah_cheque_type VARCHAR(30), ah_cheque_amt DECIMAL(14,2), ah_cheque_status VARCHAR(20), ah_mode VARCHAR(10), ah_remarks VARCHAR(255), ah_status VARCHAR(20), ah_ref_no BIGINT, ah_vh_no BIGINT, branchcode INT, ah_bank_ledger BIGINT, ah_added_by INT, ah_added_date DATETIME);
CREATE TABLE adjusted_bill_detail (branchcode INT, abd_osd_no BIGINT, abd_ah_no BIGINT, abd_amount DECIMAL(14,2), KEY (abd_ah_no));
CREATE TABLE branch_master (branchcode INT NOT NULL PRIMARY KEY, branchname VARCHAR(100));
CREATE TABLE customer_master (cust_code BIGINT NOT NULL PRIMARY KEY);
CREATE TABLE ledger_master (lm_code BIGINT NOT NULL PRIMARY KEY, lm_name VARCHAR(150), lm_address1 VARCHAR(150), lm_address2 VARCHAR(150), lm_city VARCHAR(60), lm_pincode VARCHAR(10), lm_email VARCHAR(100), lm_phone VARCHAR(20), lm_mobile VARCHAR(20), lm_status VARCHAR(20), lm_groupcode INT, branchcode INT, lm_billwise INT NOT NULL DEFAULT 0, lm_chequename VARCHAR(150), lm_creditdays INT, lm_creditlimit DECIMAL(14,2), lm_balance DECIMAL(14,2), lm_taxno VARCHAR(30), lm_panno VARCHAR(30), lm_updated_date DATETIME);
CREATE TABLE outstanding_detail (osd_no BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, branchcode INT, osd_account BIGINT, osd_account_ref VARCHAR(30), osd_billno VARCHAR(30), osd_billdate DATE, osd_billamount DECIMAL(14,2), osd_discamount DECIMAL(14,2), osd_type VARCHAR(2), osd_amount DECIMAL(14,2), osd_received DECIMAL(14,2), osd_total_recd DECIMAL(14,2) NOT NULL DEFAULT 0, osd_balance DECIMAL(14,2), osd_duedate DATE, osd_status VARCHAR(20), osd_remarks VARCHAR(255), osd_partytype INT, osd_tranno BIGINT, osd_trantype INT, tsid BIGINT, KEY (osd_account), KEY (osd_tranno, osd_trantype));
CREATE TABLE tran_acc_seq_no (branchcode INT NOT NULL, tran_vtype INT NOT NULL, seq_no BIGINT NOT NULL DEFAULT 0, PRIMARY KEY (branchcode, tran_vtype));
CREATE TABLE tran_bill_seq_no (branchcode INT NOT NULL, tran_id INT NOT NULL, seq_no BIGINT NOT NULL DEFAULT 0, PRIMARY KEY (branchcode, tran_id));
CREATE TABLE tran_ledger_config (branchcode INT, tlc_tran_type INT, tlc_ledger_key VARCHAR(30) NOT NULL DEFAULT '', tlc_ledger_type VARCHAR(30) NOT NULL DEFAULT '', tlc_ledger_code VARCHAR(30), tlc_crdr VARCHAR(2), tlc_amount VARCHAR(30), tlc_groupcode INT);
CREATE TABLE tran_seq_no (tran_id INT NOT NULL PRIMARY KEY, seq_no BIGINT NOT NULL DEFAULT 0);
CREATE TABLE voucher_detail (branchcode INT NOT NULL, vd_no BIGINT NOT NULL, vd_sno INT NOT NULL, vd_type VARCHAR(2), vd_ledger_code BIGINT, vd_dramount DECIMAL(14,2), vd_cramount DECIMAL(14,2), vd_opp_ledger BIGINT, PRIMARY KEY (branchcode, vd_no, vd_sno));
CREATE TABLE voucher_header (branchcode INT NOT NULL, vh_no BIGINT NOT NULL, vh_type INT, vh_date DATE, vh_primary_code BIGINT, vh_amount DECIMAL(14,2), vh_bank_name VARCHAR(100), vh_bank_branch VARCHAR(100), vh_cheque_type VARCHAR(30), vh_cheque_no VARCHAR(50), vh_cheque_amt DECIMAL(14,2), vh_cheque_dt DATE, vh_cheque_status VARCHAR(20), vh_mode VARCHAR(10), vh_remarks VARCHAR(255), vh_status VARCHAR(20), vh_prefix VARCHAR(10), vh_seq_no BIGINT, vh_de_id BIGINT, vh_added_by INT, vh_added_date DATETIME, PRIMARY KEY (branchcode, vh_no));

-- Numbering rows.
INSERT INTO tran_acc_seq_no (branchcode, tran_vtype, seq_no) VALUES (1, 1, 0), (1, 2, 0), (1, 3, 0);
INSERT INTO tran_bill_seq_no (branchcode, tran_id, seq_no) VALUES (1, 3010, 0);
INSERT INTO tran_seq_no (tran_id, seq_no) VALUES (3010, 0), (3030, 0);
