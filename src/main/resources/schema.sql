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
CREATE TABLE appointments (app_id INT AUTO_INCREMENT PRIMARY KEY, app_dvm_id INT, app_token_no INT, app_patient_code INT, app_remarks VARCHAR(500), app_status INT, app_patient_temp VARCHAR(20), app_patient_bp VARCHAR(20), app_patient_weight VARCHAR(20), app_patient_height VARCHAR(20), app_patient_bs VARCHAR(20), app_patient_pr VARCHAR(20), app_patient_bstime TIME, app_patient_bmi VARCHAR(20), app_ref_doctor INT, referedby VARCHAR(100));
CREATE TABLE bill_detail (bd_branchcode INT, bd_no BIGINT, bd_sno INT, bd_test_code INT, bd_test_rate DECIMAL(14,2), bd_test_qty INT, bd_test_amount DECIMAL(14,2));
CREATE TABLE bill_header (bh_branchcode INT, bh_bill_no BIGINT, bh_bill_type INT, bh_bucode INT, bh_patient_code BIGINT NOT NULL DEFAULT 0, bh_status INT, bh_cash_amount DECIMAL(14,2) NOT NULL DEFAULT 0, bh_card_amount DECIMAL(14,2) NOT NULL DEFAULT 0, bh_sponsor_amount DECIMAL(14,2) NOT NULL DEFAULT 0, bh_credit_amount DECIMAL(14,2) NOT NULL DEFAULT 0, bh_recd_amount DECIMAL(14,2) NOT NULL DEFAULT 0, bh_recd_card DECIMAL(14,2) NOT NULL DEFAULT 0, bh_recd_sponsor DECIMAL(14,2) NOT NULL DEFAULT 0, bh_added_by INT, bh_added_date DATETIME, bh_no BIGINT NOT NULL PRIMARY KEY, bh_total_amount DECIMAL(14,2), bh_date DATE, bh_patient_name VARCHAR(100), bh_patient_no VARCHAR(30), bh_patient_age VARCHAR(20), bh_patient_gender VARCHAR(10), bh_consulting_dr INT, bh_referral_dr INT, bh_sponsor_code INT, bh_claim_no VARCHAR(30), bh_cardbank_code INT, bh_hospreg_code VARCHAR(30), bh_service_charge DECIMAL(14,2) NOT NULL DEFAULT 0, bh_net_amount DECIMAL(14,2), bh_recd_advance DECIMAL(14,2) NOT NULL DEFAULT 0, bh_updated_by INT, bh_updated_date DATETIME, bh_bill_prefix VARCHAR(10) NOT NULL DEFAULT '');
CREATE TABLE bills_summary (bs_branchcode INT NOT NULL, bs_bucode INT NOT NULL, bs_date DATE NOT NULL, bs_cash_amount DECIMAL(14,2), bs_credit_amount DECIMAL(14,2), bs_sponsor_amount DECIMAL(14,2), bs_card_amount DECIMAL(14,2), bs_return_amount DECIMAL(14,2), bs_total_amount DECIMAL(14,2), UNIQUE KEY bills_summary_key (bs_branchcode, bs_bucode, bs_date));
CREATE TABLE branch_master (branchcode INT NOT NULL PRIMARY KEY, branchname VARCHAR(100), address1 VARCHAR(200), address2 VARCHAR(200), city VARCHAR(60), pincode VARCHAR(10), taxno VARCHAR(30), license1 VARCHAR(30), phoneno VARCHAR(30));
CREATE TABLE bu_bill_items (bbi_bu_code INT, bbi_billitemcode INT, bbi_itemtype VARCHAR(10));
CREATE TABLE bu_itemsmaster (buim_bucode INT, buim_code INT, buim_itemname VARCHAR(100), buim_itemrate DECIMAL(14,2), buim_testgroupcode INT);
CREATE TABLE bu_master (bum_code INT PRIMARY KEY, bum_buname VARCHAR(100), bum_type INT, bum_ahcode INT);
CREATE TABLE card_bank_master (cbm_code INT NOT NULL PRIMARY KEY, cbm_name VARCHAR(100), cbm_servchg_code INT);
CREATE TABLE claim_bill_detail (cbd_branchcode INT, cbd_claim_no INT, cbd_type INT, cbd_testcode INT, cbd_instestcode VARCHAR(30), cbd_instestname VARCHAR(200), cbd_instestrate DECIMAL(14,2), cbd_quantity INT, cbd_amount DECIMAL(14,2));
CREATE TABLE claim_patients (cp_branchcode INT, cp_claim_no INT, cp_claim_id VARCHAR(30), cp_request_no VARCHAR(30), cp_patient_type INT, cp_patient_code INT, cp_patient_cardno VARCHAR(30), cp_patient_name VARCHAR(100), cp_patient_age VARCHAR(20), cp_patient_gender VARCHAR(10), cp_approved_date DATE, cp_approved_amount DECIMAL(14,2), cp_totalbillamount DECIMAL(14,2), cp_total_amount DECIMAL(14,2), cp_opinion_dr INT);
CREATE TABLE claim_patients_detail (cpd_branchcode INT, cpd_claim_no INT, cpd_patient_code INT, cpd_ipno VARCHAR(30), cpd_billno INT, cpd_billsno INT, cpd_billdate DATE);
CREATE TABLE clinical_request_detail (crd_branchcode INT, crd_no BIGINT, crd_sno INT, crd_bucode INT, crd_test_code INT, crd_test_rate DECIMAL(14,2), crd_test_qty INT, crd_test_amount DECIMAL(14,2));
CREATE TABLE clinical_request_header (crh_branchcode INT, crh_no BIGINT, crh_bucode INT, crh_bill_type INT, crh_patient_code INT, crh_patient_name VARCHAR(100), crh_patient_no VARCHAR(30), crh_patient_age VARCHAR(20), crh_patient_gender VARCHAR(10), crh_hospreg_code VARCHAR(30), crh_cash_amount DECIMAL(14,2), crh_credit_amount DECIMAL(14,2), crh_card_amount DECIMAL(14,2), crh_sponsor_amount DECIMAL(14,2), crh_tender_amount DECIMAL(14,2), crh_balance_amount DECIMAL(14,2), crh_total_amount DECIMAL(14,2), crh_status INT, crh_bh_no BIGINT, crh_bu_billno INT, crh_updated_by INT, crh_updated_date DATETIME, crh_bill_no INT, crh_date DATETIME, crh_added_date DATETIME, crh_added_by INT);
CREATE TABLE configs (config_code VARCHAR(20), config_value VARCHAR(100));
CREATE TABLE day_end_additional_config (deac_type VARCHAR(20), deac_ledger_code INT);
CREATE TABLE day_end_config_dtl (decd_id INT, decd_sno INT, decd_field VARCHAR(60), decd_tran_ledger VARCHAR(60), decd_ledger_type INT, decd_crdr VARCHAR(2), decd_groupcode INT);
CREATE TABLE day_end_config_hdr (dech_id INT NOT NULL PRIMARY KEY, dech_tran_type INT, dech_query TEXT, dech_params VARCHAR(200), dech_status INT);
CREATE TABLE dayend_header (deh_id BIGINT NOT NULL PRIMARY KEY, branchcode INT, deh_date DATETIME, deh_starttime DATETIME, deh_endtime DATETIME, deh_added_by INT, deh_added_date DATETIME, deh_status INT);
-- One-row table for expressions without a table.
CREATE TABLE ddual (dummy INT);
CREATE TABLE discharge_buprint_detail (dpd_bucode INT, dpd_print_rate INT);
CREATE TABLE discharge_condition_detail (dcd_branchcode INT, dcd_patient_code INT, dcd_sno INT, dcd_investigation VARCHAR(200), dcd_results VARCHAR(500));
CREATE TABLE discharge_detail (dd_branchcode INT, dd_no INT, dd_roomcode INT, dd_rentcatid INT, dd_noofdays INT, dd_noofhours INT, dd_diffhours INT, dd_amount DECIMAL(14,2));
CREATE TABLE discharge_followup_detail (dfd_branchcode INT, dfd_patient_code INT, dfd_sno INT, dfd_product_code INT, dfd_product_name VARCHAR(200), dfd_type VARCHAR(20), dfd_abmeal VARCHAR(20), dfd_course1 VARCHAR(5), dfd_course2 VARCHAR(5), dfd_course3 VARCHAR(5), dfd_course4 VARCHAR(5), dfd_instructions VARCHAR(500));
CREATE TABLE discharge_header (dh_branchcode INT, dh_patient_code INT, dh_patient_no VARCHAR(30), dh_status INT, dh_cash_amount DECIMAL(14,2) NOT NULL DEFAULT 0, dh_card_amount DECIMAL(14,2) NOT NULL DEFAULT 0, dh_sponsor_amount DECIMAL(14,2) NOT NULL DEFAULT 0, dh_total_advance DECIMAL(14,2) NOT NULL DEFAULT 0, dh_total_copay DECIMAL(14,2) NOT NULL DEFAULT 0, dh_total_amount DECIMAL(14,2), dh_total_payable DECIMAL(14,2), dh_total_pharmacy DECIMAL(14,2) NOT NULL DEFAULT 0, dh_total_rent DECIMAL(14,2) NOT NULL DEFAULT 0, dh_total_lab DECIMAL(14,2), dh_total_discount DECIMAL(14,2), dh_professional_charges DECIMAL(14,2) NOT NULL DEFAULT 0, dh_pharmacy_balance DECIMAL(14,2), dh_pharmacy_cash DECIMAL(14,2) NOT NULL DEFAULT 0, dh_pharmacy_card DECIMAL(14,2) NOT NULL DEFAULT 0, dh_pharmacy_sponsor DECIMAL(14,2) NOT NULL DEFAULT 0, dh_pharmacy_advance DECIMAL(14,2) NOT NULL DEFAULT 0, dh_rent_cash DECIMAL(14,2) NOT NULL DEFAULT 0, dh_rent_card DECIMAL(14,2) NOT NULL DEFAULT 0, dh_rent_sponsor DECIMAL(14,2) NOT NULL DEFAULT 0, dh_rent_advance DECIMAL(14,2) NOT NULL DEFAULT 0, dh_added_by INT, dh_added_date DATETIME, dh_no BIGINT NOT NULL PRIMARY KEY, dh_date DATE, dh_service_charge DECIMAL(14,2) NOT NULL DEFAULT 0, dh_cardbank_code INT, dh_bill_no INT, dh_consulting_dr INT, dh_lab_balance DECIMAL(14,2), dh_professional_balance DECIMAL(14,2), dh_cash_tender DECIMAL(14,2), dh_card_tender DECIMAL(14,2), dh_net_amount DECIMAL(14,2));
CREATE TABLE discharge_investigation_detail (did_branchcode INT, did_patient_code INT, did_sno INT, did_investigation VARCHAR(200), did_results VARCHAR(500));
CREATE TABLE discharge_summary (ds_branchcode INT, ds_patient_code INT, ds_status INT, ds_reasons TEXT, ds_findings TEXT, ds_diagnose TEXT, ds_procedures TEXT, ds_specialins TEXT, ds_urgent_care TEXT, ds_urgent_contact TEXT, ds_dos TEXT, ds_opinion1 TEXT, ds_opinion2 TEXT, ds_opinion3 TEXT, ds_referral_doctor TEXT, ds_anaesthetist TEXT, ds_reviewafter TEXT, ds_dischargecondition TEXT, ds_specialopinion TEXT, ds_specialopinion1 TEXT, ds_specialopinion2 TEXT, ds_admissionbp VARCHAR(20), ds_admissionpr VARCHAR(20), ds_admissionspo VARCHAR(20), ds_admissiontemp VARCHAR(20), ds_dischargebp VARCHAR(20), ds_dischargepr VARCHAR(20), ds_dischargespo VARCHAR(20), ds_dischargetemp VARCHAR(20), ds_tem VARCHAR(20), ds_rr VARCHAR(20), ds_icdcodes VARCHAR(200), ds_complaints TEXT, ds_pasthistory TEXT, ds_examination TEXT, ds_added_by VARCHAR(30), ds_added_date DATETIME, ds_updated_by VARCHAR(30), ds_updated_date DATETIME, PRIMARY KEY (ds_branchcode, ds_patient_code));
CREATE TABLE discharge_treatment_detail (dtd_branchcode INT, dtd_patient_code INT, dtd_sno INT, dtd_billno INT, dtd_bsno INT, dtd_product_code INT, dtd_product_name VARCHAR(200), dtd_type VARCHAR(20), dtd_abmeal VARCHAR(20), dtd_course1 VARCHAR(5), dtd_course2 VARCHAR(5), dtd_course3 VARCHAR(5), dtd_course4 VARCHAR(5), dtd_selected VARCHAR(5), dtd_instructions VARCHAR(500));
CREATE TABLE doctor_bu_map (dbm_doctor_code INT, dbm_hospital_code INT, dbm_bucode INT);
CREATE TABLE doctor_master (dr_code INT NOT NULL PRIMARY KEY, dr_name VARCHAR(100), dr_exclude_ref INT NOT NULL DEFAULT 0, dr_email VARCHAR(100), dr_password VARCHAR(100));
CREATE TABLE doctor_medicine_master (dmm_id INT, dmm_doctor_code INT, dmm_medicine_name VARCHAR(100));
CREATE TABLE doctor_referral_incentives (dri_doctor_code INT, dri_bucode INT, dri_date DATE, dri_amount DECIMAL(14,2));
CREATE TABLE doctor_visit_master (dvm_id INT AUTO_INCREMENT PRIMARY KEY, dvm_hospital_code INT, dvm_branchcode INT, dvm_date DATE, dvm_doctor_code INT, dvm_from_time DATETIME, dvm_to_time DATETIME, dvm_status INT, dvm_token_no INT);
CREATE TABLE employee_master (em_code INT PRIMARY KEY, em_name VARCHAR(100), em_user_name VARCHAR(50));
CREATE TABLE exclude_referral_bu (erb_bucode INT);
CREATE TABLE hospital_master (hosp_id INT, hosp_name VARCHAR(100));
CREATE TABLE incentive_detail (icd_code INT, icd_bucode INT, icd_test_code INT, icd_ref_amount DECIMAL(14,2) NOT NULL DEFAULT 0, icd_rep_amount DECIMAL(14,2) NOT NULL DEFAULT 0, icd_staff_amount DECIMAL(14,2) NOT NULL DEFAULT 0);
CREATE TABLE incentive_header (ich_code INT, ich_valid_from DATE, ich_valid_to DATE, ich_status INT);
CREATE TABLE ins_company_master (icm_code INT NOT NULL PRIMARY KEY, icm_name VARCHAR(100), icm_ahcode INT);
CREATE TABLE lab_bill_detail (lbd_branchcode INT, lbd_no INT, lbd_buitemcode INT, lbd_test_code INT, lbd_test_actual VARCHAR(100), lbd_test_range VARCHAR(100));
CREATE TABLE lab_bill_header (lbh_branchcode INT, lbh_no INT, lbh_bill_no INT, lbh_cr_no BIGINT, lbh_grouptest INT, lbh_patient_code INT, lbh_patient_no VARCHAR(30), lbh_patient_name VARCHAR(100), lbh_patient_age VARCHAR(20), lbh_patient_gender VARCHAR(10), lbh_hospreg_code VARCHAR(30), lbh_consulting_dr INT, lbh_technician VARCHAR(100), lbh_test_time DATETIME);
CREATE TABLE lab_test_groups (ltg_code INT, ltg_groupname VARCHAR(100), ltg_isheading INT, ltg_group INT, ltg_grouporder INT);
CREATE TABLE lab_test_items (lti_code INT, lti_testname VARCHAR(100), lti_method VARCHAR(100), lti_test_unit VARCHAR(30), lti_test_order INT);
CREATE TABLE last_updated_date (tran_type INT NOT NULL PRIMARY KEY, updateddate DATETIME);
CREATE TABLE ledger_master (lm_code BIGINT NOT NULL PRIMARY KEY, lm_name VARCHAR(150), lm_address1 VARCHAR(150), lm_address2 VARCHAR(150), lm_city VARCHAR(60), lm_pincode VARCHAR(10), lm_email VARCHAR(100), lm_phone VARCHAR(20), lm_mobile VARCHAR(20), lm_status VARCHAR(20), lm_groupcode INT, branchcode INT, lm_billwise INT NOT NULL DEFAULT 0, lm_chequename VARCHAR(150), lm_creditdays INT, lm_creditlimit DECIMAL(14,2), lm_balance DECIMAL(14,2), lm_taxno VARCHAR(30), lm_panno VARCHAR(30), lm_updated_date DATETIME);
CREATE TABLE mlc_register (mr_code INT, mr_type INT, mr_tran_no INT);
CREATE TABLE outstanding_detail (osd_no BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, branchcode INT, osd_account BIGINT, osd_billno VARCHAR(30), osd_billdate DATE, osd_billamount DECIMAL(14,2), osd_discamount DECIMAL(14,2), osd_type VARCHAR(2), osd_amount DECIMAL(14,2), osd_received DECIMAL(14,2), osd_total_recd DECIMAL(14,2) NOT NULL DEFAULT 0, osd_balance DECIMAL(14,2), osd_duedate DATE, osd_status VARCHAR(20), osd_remarks VARCHAR(255), osd_partytype INT, osd_tranno BIGINT, osd_trantype INT, tsid BIGINT, KEY (osd_account), KEY (osd_tranno, osd_trantype));
CREATE TABLE patient_clinical_investigations (pci_id INT AUTO_INCREMENT PRIMARY KEY, pci_date DATE, pci_app_id INT, pci_doctor_code INT, pci_patient_code INT, pci_test_code INT, pci_notes VARCHAR(500), pci_status INT, pci_req_time DATETIME, pci_cr_no BIGINT NOT NULL DEFAULT 0);
CREATE TABLE patient_current_balance (pcb_branchcode INT, pcb_patient_code INT, pcb_status INT NOT NULL DEFAULT 1, pcb_total_advance DECIMAL(14,2) NOT NULL DEFAULT 0, pcb_total_lab DECIMAL(14,2) NOT NULL DEFAULT 0, pcb_professional_charges DECIMAL(14,2) NOT NULL DEFAULT 0, pcb_total_rent DECIMAL(14,2) NOT NULL DEFAULT 0, pcb_total_pharmacy DECIMAL(14,2) NOT NULL DEFAULT 0, pcb_total_amount DECIMAL(14,2) NOT NULL DEFAULT 0);
CREATE TABLE patient_doctor_fees (pdf_id INT AUTO_INCREMENT PRIMARY KEY, pdf_date DATE, pdf_app_id INT, pdf_doctor_code INT, pdf_patient_code INT, pdf_status INT, pdf_amount DECIMAL(14,2), pdf_nextvisit VARCHAR(20));
CREATE TABLE patient_doctor_notes (pdn_id INT AUTO_INCREMENT PRIMARY KEY, pdn_date DATE, pdn_app_id INT, pdn_doctor_code INT, pdn_patient_code INT, pdn_notes TEXT, pdn_notes1 TEXT);
CREATE TABLE patient_doctor_prescription (pdp_id INT AUTO_INCREMENT PRIMARY KEY, pdp_date DATE, pdp_app_id INT, pdp_patient_code INT, pdp_doctor_code INT, pdp_medicine_code INT, pdp_course1 VARCHAR(20), pdp_course2 VARCHAR(20), pdp_course3 VARCHAR(20), pdp_course4 VARCHAR(20), pdp_ABMeal VARCHAR(20), pdp_numbers VARCHAR(20), pdp_type VARCHAR(20), pdp_ifrequired VARCHAR(20), pdp_ifreqnotes VARCHAR(500), pdp_total INT, pdp_medtype INT, pdp_soh_no BIGINT NOT NULL DEFAULT 0);
CREATE TABLE patient_master (pam_branchcode INT, pam_code BIGINT NOT NULL PRIMARY KEY, pam_name VARCHAR(100), pam_sponsor_code INT, pam_status INT NOT NULL DEFAULT 0, pam_mlc INT NOT NULL DEFAULT 0, pam_account_type VARCHAR(30), pam_consulting_dr INT, pam_added_date DATETIME, pam_no VARCHAR(30), pam_referral_dr INT, pam_roomno INT, pam_sponsor_cardno VARCHAR(30), pam_sponsor_approvalno VARCHAR(30), pam_ref_code INT, pam_hospreg_code VARCHAR(30), pam_age VARCHAR(20), pam_gender VARCHAR(10), pam_guardian_name VARCHAR(100), pam_mobileno VARCHAR(20), pam_admission_date DATETIME, pam_discharged_date DATETIME, pam_requested_amount DECIMAL(14,2), pam_approval_status INT, pam_approved_amount DECIMAL(14,2), pam_discount DECIMAL(14,2));
CREATE TABLE patient_registration_master (prm_code INT, prm_name VARCHAR(100), prm_gender VARCHAR(10), prm_age INT, prm_mobileno VARCHAR(20), prm_address1 VARCHAR(200), prm_address2 VARCHAR(200), prm_address3 VARCHAR(200), prm_status INT, prm_admitted INT NOT NULL DEFAULT 0);
CREATE TABLE patient_rents (pr_branchcode INT, pr_patient_code INT, pr_sno INT, pr_roomcode INT, pr_rentcatid INT, pr_room_rent DECIMAL(14,2), pr_days INT, pr_total_rent DECIMAL(14,2));
CREATE TABLE prof_payments_header (pph_no BIGINT, pph_date DATE, pph_ledger_code INT, pph_total_amount DECIMAL(14,2), pph_tds_amount DECIMAL(14,2), pph_total_discount DECIMAL(14,2), pph_net_amount DECIMAL(14,2));
CREATE TABLE rentcategory (rc_rentcatid INT, rc_rentcatname VARCHAR(100), rc_rentcycle INT);
CREATE TABLE rentsplitrate (rsr_branchcode INT, rsr_ward_code INT, rsr_code INT, rsr_amount DECIMAL(14,2));
CREATE TABLE room_master (rm_branchcode INT NOT NULL, rm_code INT NOT NULL, rm_wardcode INT, rm_occupstatus INT NOT NULL DEFAULT 0, rm_roomname VARCHAR(50), PRIMARY KEY (rm_branchcode, rm_code));
CREATE TABLE room_shift_details (rsd_id INT AUTO_INCREMENT PRIMARY KEY, rsd_sno INT, rsd_branch_code INT, rsd_patient_code INT, rsd_ward_code INT, rsd_room_code INT, rsd_admitted_time DATETIME, rsd_discharged_time DATETIME);
CREATE TABLE sales_header (sh_date DATETIME, sh_net_amount DECIMAL(14,2), sh_order_type VARCHAR(5));
CREATE TABLE sales_order_header (soh_date DATETIME, soh_status VARCHAR(2));
CREATE TABLE session_closing_detail (scd_id BIGINT, scd_sno INT, scd_no BIGINT, scd_branchcode INT, scd_bucode INT, scd_buname VARCHAR(100), scd_start_billno BIGINT, scd_end_billno BIGINT, scd_cash_amount DECIMAL(14,2), scd_credit_amount DECIMAL(14,2), scd_card_amount DECIMAL(14,2), scd_sponsor_amount DECIMAL(14,2), PRIMARY KEY (scd_id, scd_sno));
CREATE TABLE session_closing_header (sch_id BIGINT PRIMARY KEY, sch_no BIGINT, sch_type INT, sch_branchcode INT, sch_user_id INT, sch_total_cash DECIMAL(14,2), sch_total_credit DECIMAL(14,2), sch_total_sponsor DECIMAL(14,2), sch_total_card DECIMAL(14,2), sch_total_cancel DECIMAL(14,2), sch_start_time DATETIME, sch_end_time DATETIME, sch_added_date DATETIME, sch_status INT);
CREATE TABLE sugertestdetail (std_branchcode INT, std_no INT, std_sno INT, std_datetime DATETIME, std_test_timings VARCHAR(5), std_test_actual VARCHAR(50), std_test_unit VARCHAR(30), std_test_range VARCHAR(50));
CREATE TABLE sugertestheader (sth_branchcode INT, sth_no INT, sth_bill_no INT, sth_patient_code INT, sth_patient_no VARCHAR(30), sth_patient_name VARCHAR(100), sth_patient_age VARCHAR(20), sth_patient_gender VARCHAR(10), sth_hospreg_code VARCHAR(30), sth_consulting_dr INT, sth_technician VARCHAR(100), sth_test_time DATETIME);
-- The last Tally export: one row (guid and time).
CREATE TABLE tallyexport_details (td_guid VARCHAR(100), td_masterupdatedt DATETIME, td_branchcode INT);
CREATE TABLE tran_acc_seq_no (branchcode INT NOT NULL, tran_vtype INT NOT NULL, seq_no BIGINT NOT NULL DEFAULT 0, PRIMARY KEY (branchcode, tran_vtype));
CREATE TABLE tran_bill_seq_no (branchcode INT NOT NULL, tran_id INT NOT NULL, seq_no BIGINT NOT NULL DEFAULT 0, PRIMARY KEY (branchcode, tran_id));
CREATE TABLE tran_ledger_config (branchcode INT, tlc_tran_type INT, tlc_ledger_key VARCHAR(30) NOT NULL DEFAULT '', tlc_ledger_type VARCHAR(30) NOT NULL DEFAULT '', tlc_ledger_code VARCHAR(30), tlc_crdr VARCHAR(2), tlc_amount VARCHAR(30), tlc_groupcode INT);
CREATE TABLE tran_seq_no (tran_id INT NOT NULL PRIMARY KEY, seq_no BIGINT NOT NULL DEFAULT 0);
CREATE TABLE users (user_name VARCHAR(50), user_pass VARCHAR(100));
CREATE TABLE voucher_detail (branchcode INT NOT NULL, vd_no BIGINT NOT NULL, vd_sno INT NOT NULL, vd_type VARCHAR(2), vd_ledger_code BIGINT, vd_dramount DECIMAL(14,2), vd_cramount DECIMAL(14,2), vd_opp_ledger BIGINT, PRIMARY KEY (branchcode, vd_no, vd_sno));
CREATE TABLE voucher_header (branchcode INT NOT NULL, vh_no BIGINT NOT NULL, vh_type INT, vh_date DATE, vh_primary_code BIGINT, vh_amount DECIMAL(14,2), vh_bank_name VARCHAR(100), vh_bank_branch VARCHAR(100), vh_cheque_type VARCHAR(30), vh_cheque_no VARCHAR(50), vh_cheque_amt DECIMAL(14,2), vh_cheque_dt DATE, vh_cheque_status VARCHAR(20), vh_mode VARCHAR(10), vh_remarks VARCHAR(255), vh_status VARCHAR(20), vh_prefix VARCHAR(10), vh_seq_no BIGINT, vh_de_id BIGINT, vh_added_by INT, vh_added_date DATETIME, PRIMARY KEY (branchcode, vh_no));
CREATE TABLE voucher_type (vt_code INT NOT NULL PRIMARY KEY, vt_name VARCHAR(50));
CREATE TABLE ward_master (wm_branchcode INT NOT NULL, wm_code INT NOT NULL, wm_wardname VARCHAR(100), PRIMARY KEY (wm_branchcode, wm_code));

-- The Tally export's ledger query names the table in capitals.
CREATE VIEW LEDGER_MASTER AS SELECT * FROM ledger_master;

-- IP bills of the clinical units (types 1, 2) as the cash they brought to the user who took it:
-- paid when billed (bill's user and time), and the credit part settled at the patient's
-- discharge (discharging user and time, the amounts received then).
CREATE VIEW view_ipallusercashhandover AS SELECT b.bh_branchcode, b.bh_bucode, bu.bum_buname, b.bh_bill_no, b.bh_added_by, b.bh_added_date, b.bh_cash_amount cashamount, b.bh_card_amount cardamount, b.bh_sponsor_amount sponsoramount FROM bill_header b INNER JOIN bu_master bu ON b.bh_bucode=bu.bum_code WHERE b.bh_bill_type=1 AND b.bh_status=1 AND bu.bum_type IN (1,2) UNION ALL SELECT b.bh_branchcode, b.bh_bucode, bu.bum_buname, b.bh_bill_no, d.dh_added_by, d.dh_added_date, b.bh_recd_amount, b.bh_recd_card, b.bh_recd_sponsor FROM discharge_header d INNER JOIN bill_header b ON d.dh_branchcode=b.bh_branchcode AND d.dh_patient_code=b.bh_patient_code INNER JOIN bu_master bu ON b.bh_bucode=bu.bum_code WHERE d.dh_status=1 AND b.bh_bill_type=1 AND b.bh_status=1 AND bu.bum_type IN (1,2) AND b.bh_credit_amount<>0;

-- Test items under the name BillClinicalRequest reads.
CREATE VIEW bu_items AS SELECT * FROM bu_itemsmaster;

-- One row per active bill with its unit's account head, the sponsor's ledger (sponsored bills
-- only), the card bank and its service-charge ledger (AccountDayEnd).
CREATE VIEW ip_usercashhandover AS SELECT b.bh_no, b.bh_branchcode, b.bh_bucode, bu.bum_buname, bu.bum_type, bu.bum_ahcode buahcode, b.bh_bill_type, b.bh_patient_code, b.bh_patient_name, b.bh_claim_no, b.bh_added_by, b.bh_added_date, b.bh_cash_amount cashamount, b.bh_card_amount cardamount, b.bh_credit_amount creditamount, b.bh_sponsor_amount sponsoramount, b.bh_service_charge servicechgamt, CASE WHEN b.bh_sponsor_amount<>0 THEN IFNULL(i.icm_ahcode,0) ELSE 0 END insahcode, IFNULL(cb.cbm_code,0) cardbank, IFNULL(cb.cbm_servchg_code,0) servchgcode FROM bill_header b INNER JOIN bu_master bu ON b.bh_bucode=bu.bum_code LEFT JOIN ins_company_master i ON i.icm_code=b.bh_sponsor_code LEFT JOIN card_bank_master cb ON cb.cbm_code=b.bh_cardbank_code WHERE b.bh_status=1;

-- Every IP and OP collection by unit: the active bills under their unit, and each active
-- discharge's rent (-1), pharmacy (-2) and professional charges (-3) (AccountDayEnd.doSalesSummary).
CREATE VIEW view_ipallcashhandover AS SELECT bh_branchcode branchcode, bh_bucode bucode, bh_added_date addeddate, bh_cash_amount cashamount, bh_card_amount cardamount, bh_credit_amount creditamount, bh_sponsor_amount sponsoramount FROM bill_header WHERE bh_status=1 UNION ALL SELECT dh_branchcode, -1, dh_added_date, dh_rent_cash+dh_rent_advance, dh_rent_card, 0, dh_rent_sponsor FROM discharge_header WHERE dh_status=1 UNION ALL SELECT dh_branchcode, -2, dh_added_date, dh_pharmacy_cash+dh_pharmacy_advance, dh_pharmacy_card, 0, dh_pharmacy_sponsor FROM discharge_header WHERE dh_status=1 UNION ALL SELECT dh_branchcode, -3, dh_added_date, CASE WHEN dh_cash_amount>0 THEN dh_professional_charges ELSE 0 END, CASE WHEN dh_card_amount>0 THEN dh_professional_charges ELSE 0 END, 0, CASE WHEN dh_sponsor_amount>0 THEN dh_professional_charges ELSE 0 END FROM discharge_header WHERE dh_status=1;

-- In-patient bills of the clinical units (bh_bill_type 1; 2 is out-patient).
CREATE VIEW view_clinicalbills AS SELECT * FROM bill_header WHERE bh_bill_type=1;

-- Bills with their unit's name, for the unit's cash hand-over report.
CREATE VIEW bucashhandover AS SELECT b.bh_branchcode, b.bh_no, b.bh_bucode, u.bum_buname, b.bh_bill_no, b.bh_added_date, b.bh_status, b.bh_total_amount, b.bh_cash_amount cashamount, b.bh_card_amount cardamount, b.bh_sponsor_amount sponsoramount FROM bill_header b INNER JOIN bu_master u ON u.bum_code = b.bh_bucode;

-- Timestamp id: the date and time as the number yyyyMMddHHmmss, so later changes have larger ids.
CREATE FUNCTION getcurrenttsid(d DATETIME) RETURNS BIGINT DETERMINISTIC RETURN (CAST(DATE_FORMAT(d, '%Y%m%d%H%i%s') AS UNSIGNED));

INSERT INTO ddual VALUES (1);
-- Last run of the sales summary (bills, tran_type 11).
INSERT INTO last_updated_date (tran_type, updateddate) VALUES (11, '2000-01-01 00:00:00');
-- Numbering: bills (11), session closing ids and day ends (17), clinical requests (20), ledgers (100), transactions (3010),
-- vouchers (3030); per branch: bill and session numbers, voucher numbers by voucher type.
INSERT INTO tran_acc_seq_no (branchcode, tran_vtype, seq_no) VALUES (1, 1, 0), (1, 2, 0), (1, 3, 0);
INSERT INTO tran_bill_seq_no (branchcode, tran_id, seq_no) VALUES (1, 11, 0), (1, 17, 0), (1, 3010, 0);
INSERT INTO tran_seq_no (tran_id, seq_no) VALUES (11, 0), (17, 0), (20, 0), (100, 0), (3010, 0), (3030, 0);
INSERT INTO voucher_type (vt_code, vt_name) VALUES (1, 'Receipt'), (2, 'Payment'), (3, 'Contra'), (4, 'Journal');

USE pharmacy;

CREATE TABLE account_group (ag_code INT NOT NULL PRIMARY KEY, ag_name VARCHAR(100));
CREATE TABLE account_header (ah_no BIGINT NOT NULL PRIMARY KEY, ah_seqno BIGINT, ah_prefix VARCHAR(10), ah_type INT, ah_date DATE, ah_primary_ac BIGINT, ah_amount DECIMAL(14,2), ah_net_amount DECIMAL(14,2), ah_disc_amount DECIMAL(14,2), ah_other_amount DECIMAL(14,2), ah_cheque_no VARCHAR(50), ah_cheque_date DATE, ah_bank_name VARCHAR(100), ah_bank_branch VARCHAR(100), ah_cheque_type VARCHAR(30), ah_cheque_amt DECIMAL(14,2), ah_cheque_status VARCHAR(20), ah_mode VARCHAR(10), ah_remarks VARCHAR(255), ah_status VARCHAR(20), ah_ref_no BIGINT, ah_vh_no BIGINT, branchcode INT, ah_bank_ledger BIGINT, ah_added_by INT, ah_added_date DATETIME);
CREATE TABLE adjusted_bill_detail (branchcode INT, abd_osd_no BIGINT, abd_ah_no BIGINT, abd_amount DECIMAL(14,2), KEY (abd_ah_no));
CREATE TABLE branch_master (branchcode INT NOT NULL PRIMARY KEY, branchname VARCHAR(100));
CREATE TABLE customer_master (cust_code BIGINT NOT NULL PRIMARY KEY, cust_name VARCHAR(100));
CREATE TABLE ledger_master (lm_code BIGINT NOT NULL PRIMARY KEY, lm_name VARCHAR(150), lm_address1 VARCHAR(150), lm_address2 VARCHAR(150), lm_city VARCHAR(60), lm_pincode VARCHAR(10), lm_email VARCHAR(100), lm_phone VARCHAR(20), lm_mobile VARCHAR(20), lm_status VARCHAR(20), lm_groupcode INT, branchcode INT, lm_billwise INT NOT NULL DEFAULT 0, lm_chequename VARCHAR(150), lm_creditdays INT, lm_creditlimit DECIMAL(14,2), lm_balance DECIMAL(14,2), lm_taxno VARCHAR(30), lm_panno VARCHAR(30), lm_updated_date DATETIME);
CREATE TABLE outstanding_detail (osd_no BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, branchcode INT, osd_account BIGINT, osd_account_ref VARCHAR(30), osd_billno VARCHAR(30), osd_billdate DATE, osd_billamount DECIMAL(14,2), osd_discamount DECIMAL(14,2), osd_type VARCHAR(2), osd_amount DECIMAL(14,2), osd_received DECIMAL(14,2), osd_total_recd DECIMAL(14,2) NOT NULL DEFAULT 0, osd_balance DECIMAL(14,2), osd_duedate DATE, osd_status VARCHAR(20), osd_remarks VARCHAR(255), osd_partytype INT, osd_tranno BIGINT, osd_trantype INT, tsid BIGINT, KEY (osd_account), KEY (osd_tranno, osd_trantype));
CREATE TABLE product_consumption_type (pct_id INT, pct_hidecourse INT);
CREATE TABLE product_generic_master (pgm_code INT, pgm_name VARCHAR(100));
CREATE TABLE product_master (pm_code INT, pm_name VARCHAR(100), pm_generic INT, pm_saleunit INT);
CREATE TABLE product_tax_config (ptc_location INT, ptc_pm_code INT, ptc_inclusive INT, ptc_stax DECIMAL(5,2));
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
