/*
 * Fills a test database with one branch and its masters, three patients and their bills, rooms,
 * discharge, lab, sugar and claim rows. It also adds matching rows in the pharmacy schema. The
 * figures agree across tables, so a test can check a discharge total against the bills behind it.
 * row builds the same kind of map a form or grid sends, which SaveMasters reads by key and casts
 * to String.
 */
package com.mileria.hms;

import java.util.HashMap;
import java.util.Map;

/**
 * An admitted patient (125) with two room shifts, lab, advance, co-pay and professional bills,
 * pharmacy outstanding, a saved discharge, a lab bill, a sugar test and a claim; a sponsored
 * patient (126) with a 10-hour stay; a discharged patient (127).
 */
public class DischargeTestData {

	/**
	 * Tests call this once before they read or save. All rows are sent in one exec call, in the
	 * order listed.
	 */
	public static void load() throws Exception {
		// TestDatabase.load runs first, so these inserts go in after whatever it sets up.
		TestDatabase.load();
		// Patient 125's discharge adds up from the other rows. Rent 6810, pharmacy 900, lab 800
		// and professional 1500 make the total of 10010, which the claim also gives as its bill
		// total. Pharmacy 900 is the open sale of 1000 less the open return of 100; the cancelled
		// sale is left out. Its balances, 600 and -100, give the pharmacy balance of 500. Rent
		// plus the pharmacy, lab and professional balances (500, 500 and 1000, the credit parts of
		// bills 1001 and 1003) is 8810. Less advance 3000, co-pay 200 and discount 100, that
		// leaves the payable of 5510. The two room shifts last 50 and 26 hours, which makes the
		// nursing line's 76.
		TestDatabase.exec(
				"insert into branch_master(branchcode,branchname,address1,address2,city,pincode,taxno,license1,phoneno) values(1,'City Hospital','12 Main Road','Near Park','Chennai','600001','TX99','LIC7','044-222')",
				"insert into doctor_master(dr_code,dr_name) values(1,'Dr. Mehta'),(2,'Dr. Rao'),(3,'Dr. Iyer')",
				"insert into ins_company_master(icm_code,icm_name) values(7,'Star Health')",
				"insert into ward_master(wm_branchcode,wm_code,wm_wardname) values(1,1,'General'),(1,2,'Deluxe')",
				"insert into room_master(rm_branchcode,rm_code,rm_roomname,rm_wardcode) values(1,11,'G-11',1),(1,21,'D-21',2)",
				"insert into rentcategory(rc_rentcatid,rc_rentcatname,rc_rentcycle) values(1,'Admission',0),(2,'Room Rent',1),(3,'Nursing',2),(4,'Diet',3)",
				"insert into rentsplitrate(rsr_branchcode,rsr_ward_code,rsr_code,rsr_amount) values(1,1,1,500),(1,1,2,1200),(1,1,3,240),(1,1,4,100),(1,2,1,500),(1,2,2,2400),(1,2,3,240),(1,2,4,150)",
				"insert into patient_master(pam_branchcode,pam_code,pam_no,pam_ref_code,pam_hospreg_code,pam_name,pam_age,pam_gender,pam_guardian_name,pam_mobileno,pam_status,pam_admission_date,pam_discharged_date,pam_consulting_dr,pam_referral_dr,pam_roomno,pam_sponsor_code,pam_discount) values"
						+ "(1,125,'IP125',500,'H125','Ravi Kumar','45','M','Sita','9876543210',1,'2026-12-01 10:00:00','2026-12-04 14:00:00',1,2,21,0,100),"
						+ "(1,126,'IP126',501,'H126','Meena Das','30','F','Raj','9000000000',1,'2026-12-05 08:00:00',null,1,2,11,7,0),"
						+ "(1,127,'IP127',502,'H127','Old Patient','60','M','','',2,'2026-11-01 08:00:00','2026-11-03 08:00:00',1,2,11,0,0)",
				"insert into room_shift_details(rsd_id,rsd_sno,rsd_branch_code,rsd_patient_code,rsd_ward_code,rsd_room_code,rsd_admitted_time,rsd_discharged_time) values"
						+ "(1,1,1,125,1,11,'2026-12-01 10:00:00','2026-12-03 12:00:00'),"
						+ "(2,2,1,125,2,21,'2026-12-03 12:00:00','2026-12-04 14:00:00'),"
						+ "(3,1,1,126,1,11,'2026-12-05 08:00:00','2026-12-05 18:00:00')",
				"insert into bu_master(bum_code,bum_buname,bum_type) values(1,'Advance',0),(2,'Laboratory',1),(3,'Consultation',2),(4,'Co-Pay',3)",
				"insert into bill_header(bh_branchcode,bh_no,bh_bill_prefix,bh_bill_no,bh_bill_type,bh_bucode,bh_patient_code,bh_status,bh_added_date,bh_total_amount,bh_cash_amount,bh_card_amount,bh_credit_amount) values"
						+ "(1,1001,'L',1,1,2,125,1,'2026-12-02 09:00:00',800,300,0,500),"
						+ "(1,1002,'A',2,1,1,125,1,'2026-12-01 10:30:00',3000,3000,0,0),"
						+ "(1,1003,'P',3,1,3,125,1,'2026-12-02 11:00:00',1500,0,500,1000),"
						+ "(1,1004,'C',4,1,4,125,1,'2026-12-02 12:00:00',200,200,0,0),"
						+ "(1,1005,'A',5,1,1,126,1,'2026-12-05 09:00:00',1000,1000,0,0)",
				"insert into bill_detail(bd_branchcode,bd_no,bd_test_code,bd_test_rate,bd_test_qty,bd_test_amount) values(1,1003,3,750,2,1500),(1,1001,31,800,1,800)",
				"insert into discharge_buprint_detail(dpd_bucode,dpd_print_rate) values(3,1)",
				"insert into pharmacy.branch_master(branchcode,branchname) values(1,'City Hospital')",
				"insert into pharmacy.customer_master(cust_code) values(500)",
				"insert into pharmacy.ledger_master(lm_code) values(500)",
				"insert into pharmacy.outstanding_detail(branchcode,osd_account,osd_account_ref,osd_type,osd_status,osd_billno,osd_billdate,osd_duedate,osd_billamount,osd_total_recd,osd_balance) values"
						+ "(1,500,'IP125','S','Open','S-11','2026-12-02','2026-12-02',1000,400,600),"
						+ "(1,500,'IP125','P','Open','R-3','2026-12-03','2026-12-03',100,0,-100),"
						+ "(1,500,'IP125','S','Cancelled','S-12','2026-12-03','2026-12-03',5000,0,5000)",
				"insert into patient_current_balance(pcb_branchcode,pcb_patient_code) values(1,127)",
				"insert into discharge_header(dh_branchcode,dh_no,dh_bill_no,dh_patient_code,dh_status,dh_consulting_dr,dh_added_date,dh_total_amount,dh_total_rent,dh_total_pharmacy,dh_pharmacy_balance,dh_total_lab,dh_lab_balance,dh_professional_charges,dh_professional_balance,dh_total_advance,dh_total_copay,dh_total_discount,dh_total_payable,dh_cash_tender,dh_card_tender,dh_service_charge,dh_net_amount) values"
						+ "(1,1,41,125,1,1,'2026-12-04 15:00:00',10010,6810,900,500,800,500,1500,1000,3000,200,100,5510,5510,0,0,5510)",
				"insert into discharge_detail(dd_branchcode,dd_no,dd_roomcode,dd_rentcatid,dd_noofdays,dd_noofhours,dd_diffhours,dd_amount) values(1,1,null,1,1,24,0,500),(1,1,11,2,2,50,2,2500),(1,1,null,3,4,76,4,960)",
				"insert into bu_itemsmaster(buim_code,buim_itemname,buim_testgroupcode) values(31,'CBC',51)",
				"insert into bu_bill_items(bbi_bu_code,bbi_billitemcode,bbi_itemtype) values(31,41,'test'),(31,42,'test')",
				"insert into lab_test_items(lti_code,lti_testname,lti_method,lti_test_unit,lti_test_order) values(41,'Haemoglobin','Colorimetry','g/dl',1),(42,'WBC Count','Impedance','cells/cumm',2)",
				"insert into lab_test_groups(ltg_code,ltg_groupname,ltg_isheading,ltg_group,ltg_grouporder) values(51,'Haematology',1,1,1)",
				"insert into clinical_request_header(crh_no,crh_branchcode,crh_bucode,crh_bill_no,crh_date,crh_status,crh_patient_code,crh_hospreg_code,crh_added_date) values(77,1,2,5,'2026-12-02 08:00:00',1,125,'H125','2026-12-02 08:00:00')",
				"insert into clinical_request_detail(crd_no,crd_bucode,crd_test_code) values(77,2,31)",
				"insert into lab_bill_header(lbh_branchcode,lbh_no,lbh_bill_no,lbh_cr_no,lbh_grouptest,lbh_patient_code,lbh_patient_no,lbh_patient_name,lbh_patient_age,lbh_patient_gender,lbh_hospreg_code,lbh_consulting_dr,lbh_technician,lbh_test_time) values(1,9,9,77,0,125,'IP125','Ravi Kumar','45','M','H125',1,'Anil','2026-12-02 10:15:00')",
				"insert into lab_bill_detail(lbd_branchcode,lbd_no,lbd_buitemcode,lbd_test_code,lbd_test_actual,lbd_test_range) values(1,9,31,41,'13.5','12-16'),(1,9,31,42,'7000','4000-11000')",
				"insert into sugertestheader(sth_branchcode,sth_no,sth_bill_no,sth_patient_code,sth_patient_no,sth_patient_name,sth_patient_age,sth_patient_gender,sth_hospreg_code,sth_consulting_dr,sth_technician,sth_test_time) values(1,3,3,125,'IP125','Ravi Kumar','45','M','H125',1,'Anil','2026-12-03 07:00:00')",
				"insert into sugertestdetail(std_branchcode,std_no,std_sno,std_datetime,std_test_timings,std_test_actual,std_test_unit,std_test_range) values(1,3,1,'2026-12-03 07:00:00','F','110','mg/dl','70-110'),(1,3,2,'2026-12-03 10:00:00','PP','165','mg/dl','<140')",
				"insert into claim_patients(cp_branchcode,cp_claim_no,cp_claim_id,cp_request_no,cp_patient_type,cp_patient_code,cp_patient_cardno,cp_patient_name,cp_patient_age,cp_patient_gender,cp_approved_date,cp_approved_amount,cp_totalbillamount,cp_total_amount,cp_opinion_dr) values(1,5,'CL-900','RQ-12',1,125,'STAR-77','Ravi Kumar','45','M','2026-12-04',9000,10010,12345.50,3)",
				"insert into claim_patients_detail(cpd_branchcode,cpd_claim_no,cpd_patient_code,cpd_ipno,cpd_billno,cpd_billsno,cpd_billdate) values(1,5,125,'IP125',41,1,'2026-12-04')",
				"insert into claim_bill_detail(cbd_branchcode,cbd_claim_no,cbd_type,cbd_testcode,cbd_instestcode,cbd_instestname,cbd_instestrate,cbd_quantity,cbd_amount) values(1,5,1,2,'R01','Room Rent',1200,2,2400),(1,5,2,31,'L01','CBC',400,2,800)");
	}

	/** A map of the given keys and values, as a form or a grid row sends them. */
	public static Map<String, Object> row(String... kv) {
		// The map is typed to Object, like saveData and grid lines, though every value put in it
		// is a String.
		Map<String, Object> m = new HashMap<>();
		// Arguments are read as key, value pairs: ("rate", "750", "quantity", "2") gives two
		// entries. An odd count makes kv[i + 1] throw on the last key.
		for (int i = 0; i < kv.length; i += 2) {
			// A repeated key keeps the value given last.
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}
}
