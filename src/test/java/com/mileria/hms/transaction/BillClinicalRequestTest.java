/*
 * Tests BillClinicalRequest.executeMaster, which turns a patient's open clinical requests into
 * bills. It makes one bill per unit and bill type, merges repeated tests into one line and marks
 * each request with its bill. It also posts a pharmacy receipt that settles the patient's pending
 * outstanding entries. A last test drives SaveMasters.saveData for bills to check how bill numbers
 * are assigned per branch.
 */
package com.mileria.hms.transaction;

import static com.mileria.hms.TestDatabase.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mileria.core.ui.SaveMasters;
import com.mileria.core.util.DatabaseUtil;
import com.mileria.hms.TestDatabase;

class BillClinicalRequestTest {

	/** Patient 10 (IP10) has open requests in the lab (two) and in scan; the pharmacy owes two open entries. */
	@BeforeEach
	void data() throws Exception {
		TestDatabase.load();
		// Lab request 1 is 150 (two tests) and request 2 is 100, scan request 3 is 400, and
		// pending pharmacy entries of 300 and 200 make the 500 balance. The receipt config debits
		// cash ledger 18 and credits the account.
		TestDatabase.exec(
				"insert into bu_master(bum_code,bum_buname,bum_type,bum_ahcode) values (1,'Lab',1,501),(2,'Scan',4,502)",
				"insert into bu_itemsmaster(buim_bucode,buim_code,buim_itemname,buim_itemrate) values (1,100,'CBC',100),(1,101,'ESR',50),(2,200,'Chest',400)",
				"insert into doctor_master(dr_code,dr_name) values (1,'Dr Consult'),(2,'Dr Refer')",
				"insert into room_master(rm_branchcode,rm_code,rm_roomname) values (1,5,'R5')",
				"insert into patient_master(pam_branchcode,pam_code,pam_no,pam_name,pam_consulting_dr,pam_referral_dr,pam_roomno,pam_sponsor_code,pam_sponsor_cardno,pam_sponsor_approvalno) values (1,10,'IP10','Ravi',1,2,5,null,null,null)",
				"insert into clinical_request_header(crh_branchcode,crh_no,crh_bucode,crh_bill_type,crh_patient_code,crh_patient_name,crh_patient_no,crh_patient_age,crh_patient_gender,"
						+ "crh_cash_amount,crh_credit_amount,crh_card_amount,crh_sponsor_amount,crh_tender_amount,crh_balance_amount,crh_total_amount,crh_status) values"
						+ " (1,1,1,1,10,'Ravi','IP10','40','M',0,150,0,0,0,0,150,1),(1,2,1,1,10,'Ravi','IP10','40','M',0,100,0,0,0,0,100,1),"
						+ " (1,3,2,1,10,'Ravi','IP10','40','M',0,400,0,0,0,0,400,1)",
				"insert into clinical_request_detail(crd_branchcode,crd_no,crd_bucode,crd_test_code,crd_test_rate,crd_test_qty,crd_test_amount) values"
						+ " (1,1,1,100,100,1,100),(1,1,1,101,50,1,50),(1,2,1,100,100,1,100),(1,3,2,200,400,1,400)",
				"insert into pharmacy.branch_master(branchcode,branchname) values (1,'Main')",
				"insert into pharmacy.customer_master(cust_code,cust_name) values (500,'Ravi')",
				"insert into pharmacy.ledger_master(lm_code,lm_name,lm_groupcode,lm_billwise) values (500,'Ravi',22,1),(18,'Cash',27,0)",
				"insert into pharmacy.outstanding_detail(osd_no,branchcode,osd_account,osd_account_ref,osd_type,osd_status,osd_billno,osd_billdate,osd_duedate,osd_billamount,osd_total_recd,osd_balance)"
						+ " values (1,1,500,'IP10','S','Pending','B1','2024-03-01','2024-03-02',300,0,300),(2,1,500,'IP10','S','Pending','B2','2024-03-03','2024-03-04',200,0,200),"
						+ " (3,1,500,'IP10','S','Cancelled','B3','2024-03-03','2024-03-01',90,0,90)",
				"insert into pharmacy.tran_ledger_config(branchcode,tlc_tran_type,tlc_ledger_key,tlc_ledger_type,tlc_ledger_code,tlc_crdr,tlc_amount,tlc_groupcode) values (1,1,'','cashledger','18','Dr','totalamt',27),(1,1,'','account','0','Cr','totalamt',22)");
	}

	/**
	 * Code 0 asks for new numbers, refcode 500 is the pharmacy customer and ledger, and the
	 * balance of 500 matches the two pending entries.
	 */
	private static Map<String, Object> request() {
		Map<String, Object> m = new HashMap<>();
		m.put("branchcode", "1");
		m.put("patientcode", "10");
		m.put("code", "0");
		m.put("userid", "7");
		m.put("ipno", "IP10");
		m.put("refcode", "500");
		m.put("pharmacybalance", "500");
		return m;
	}

	/** Runs the conversion on one connection and commits, as the caller does. */
	private static String convert(Map<String, Object> m) throws Exception {
		try (Connection conn = DatabaseUtil.getConnection()) {
			// Autocommit is off, so all of the conversion's writes commit together at the end.
			conn.setAutoCommit(false);
			String result = new BillClinicalRequest().executeMaster(conn, "11", "ADD", m);
			conn.commit();
			return result;
		}
	}


	@Test
	void openRequestsBecomeOneBillPerUnitAndAPharmacyReceipt() throws Exception {
		assertEquals("Success", convert(request()));

		// New bills are dated with the current day, so the expected rows are built from it.
		String today = rows("select curdate()").get(0);
		// Lab credit 150+100=250 goes on bill 1 and scan 400 on bill 2. The consulting and
		// referral doctors come from the patient record.
		assertEquals(List.of("1|1|1|1|" + today + "|1|10|Ravi|IP10|1|2|250.00|250.00|1|7",
				"2|2|1|2|" + today + "|1|10|Ravi|IP10|1|2|400.00|400.00|1|7"),
				rows("select bh_no,bh_bill_no,bh_branchcode,bh_bucode,bh_date,bh_bill_type,bh_patient_code,bh_patient_name,bh_patient_no,"
						+ "bh_consulting_dr,bh_referral_dr,bh_credit_amount,bh_total_amount,bh_status,bh_added_by from bill_header"
						+ " where date(bh_added_date)=curdate() order by bh_no"));
		// repeated tests in a unit are merged into one line
		assertEquals(List.of("1|1|100|100.00|2|200.00", "1|2|101|50.00|1|50.00", "2|1|200|400.00|1|400.00"),
				rows("select bd_no,bd_sno,bd_test_code,bd_test_rate,bd_test_qty,bd_test_amount from bill_detail order by bd_no,bd_test_code"));
		// Status 2 marks a request billed; requests 1 and 2 point to bill 1 and request 3 to bill
		// 2.
		assertEquals(List.of("1|2|1|1|7", "2|2|1|1|7", "3|2|2|2|7"),
				rows("select crh_no,crh_status,crh_bh_no,crh_bu_billno,crh_updated_by from clinical_request_header order by crh_no"));
		// The global and the branch 1 bill counters both end at 2.
		assertEquals(List.of("2|2"), rows("select (select seq_no from tran_seq_no where tran_id=11),(select seq_no from tran_bill_seq_no where branchcode=1 and tran_id=11)"));

		// the pharmacy receipt settles every open outstanding entry of the patient
		assertEquals(List.of("1|1|RE|500|500.00|CA|Bill Received : IP10|1|1"),
				rows("select ah_no,ah_seqno,ah_prefix,ah_primary_ac,ah_amount,ah_mode,ah_remarks,ah_ref_no,ah_vh_no from pharmacy.account_header"));
		// Each pending entry is settled by its whole balance, entered negative; the cancelled
		// entry is left alone.
		assertEquals(List.of("1|-300.00", "2|-200.00"), rows("select abd_osd_no,abd_amount from pharmacy.adjusted_bill_detail order by abd_osd_no"));
		// Ledger code 0 for the account line resolves to the customer ledger 500, against the cash
		// debit.
		assertEquals(List.of("Dr|18|500.00|0.00", "Cr|500|0.00|500.00"),
				rows("select vd_type,vd_ledger_code,vd_dramount,vd_cramount from pharmacy.voucher_detail order by vd_sno"));

		// nothing is left open: a second run makes no bill
		assertEquals("Success", convert(request()));
		// All requests are now status 2, so the second run creates no new bill.
		assertEquals(List.of("2"), rows("select count(*) from bill_header"));
	}

	@Test
	void eachBillTypeGetsItsOwnBillAndEarlierBillsStay() throws Exception {
		// an open out-patient request in the lab beside the two in-patient ones, and one billed before
		TestDatabase.exec("insert into clinical_request_header(crh_branchcode,crh_no,crh_bucode,crh_bill_type,crh_patient_code,crh_patient_name,crh_patient_no,crh_patient_age,crh_patient_gender,"
				+ "crh_cash_amount,crh_credit_amount,crh_card_amount,crh_sponsor_amount,crh_tender_amount,crh_balance_amount,crh_total_amount,crh_status,crh_bh_no,crh_bu_billno) values"
				+ " (1,4,1,2,10,'Ravi','IP10','40','M',0,50,0,0,0,0,50,1,null,null),(1,5,1,1,10,'Ravi','IP10','40','M',0,100,0,0,0,0,100,2,99,99)",
				"insert into clinical_request_detail(crd_branchcode,crd_no,crd_bucode,crd_test_code,crd_test_rate,crd_test_qty,crd_test_amount) values (1,4,1,101,50,1,50),(1,5,1,100,100,1,100)");
		// Request 4 is an out-patient lab request, and request 5 is already billed to bill 99.
		assertEquals("Success", convert(request()));

		// Lab in-patient requests merge into one line of quantity 2, and the out-patient ESR gets
		// its own lab bill.
		assertEquals(List.of("1|1|100|2|200.00", "1|1|101|1|50.00", "1|2|101|1|50.00", "2|1|200|1|400.00"),
				rows("select b.bh_bucode,b.bh_bill_type,d.bd_test_code,d.bd_test_qty,d.bd_test_amount from bill_detail d"
						+ " inner join bill_header b on b.bh_no=d.bd_no order by 1,2,3"));
		// Request 5 finds no bill because bill 99 does not exist, yet it stays linked to it.
		assertEquals(List.of("1|2|1|1", "2|2|1|1", "3|2|2|1", "4|2|1|2", "5|2|null|null"),
				rows("select c.crh_no,c.crh_status,b.bh_bucode,b.bh_bill_type from clinical_request_header c"
						+ " left join bill_header b on b.bh_no=c.crh_bh_no and b.bh_bill_no=c.crh_bu_billno order by c.crh_no"));
		assertEquals(List.of("99|99"), rows("select crh_bh_no,crh_bu_billno from clinical_request_header where crh_no=5"));
	}

	@Test
	void aFailedBillSaveIsReportedAndMarksNothing() throws Exception {
		// Without branch 1's bill counter for id 11, the first bill save fails.
		TestDatabase.exec("delete from tran_bill_seq_no where tran_id=11");
		String result = convert(request());
		assertTrue(result.startsWith("Error in bill conversion"), result);
		// No bill is left and all three requests are still open.
		assertEquals(List.of("0|3"), rows("select (select count(*) from bill_header),(select count(*) from clinical_request_header where crh_status=1)"));
	}

	@Test
	void billNumbersRunPerBranchAndGivenNumbersAreKept() throws Exception {
		// Branch 2's counter starts at 40, so its next assigned bill number is 41.
		TestDatabase.exec("insert into tran_bill_seq_no(branchcode,tran_id,seq_no) values (2,11,40)");
		Map<String, Object> bill = new HashMap<>();
		bill.put("branchcode", "2");
		bill.put("bucode", "1");
		bill.put("billdate", "05/03/2024");
		bill.put("code", "0");
		bill.put("billno", "0");
		bill.put("patientcode", "0");
		// Every amount key is set to 0 first, then cash and total are given 10.
		for (String amount : new String[] { "cashamount", "creditamount", "cardamount", "sponsoramount", "srvchgamount" }) {
			bill.put(amount, "0");
		}
		bill.put("cashamount", "10");
		bill.put("totalamt", "10");
		try (Connection conn = DatabaseUtil.getConnection()) {
			// Code and bill number 0 ask for new numbers: code 1 from the global counter and bill
			// number 41 from branch 2's counter.
			Map<String, String> first = new SaveMasters().saveData(conn, bill, "11", "ADD");
			assertEquals("1", first.get("code"));
			assertEquals("41", first.get("billno"));
			bill.put("code", "77");
			bill.put("billno", "9");
			// Non-zero numbers given in the request are kept as they are.
			Map<String, String> given = new SaveMasters().saveData(conn, bill, "11", "ADD");
			assertEquals("77", given.get("code"));
			assertEquals("9", given.get("billno"));
		}
		assertEquals(List.of("1|41|2|2024-03-05|10.00", "77|9|2|2024-03-05|10.00"),
				rows("select bh_no,bh_bill_no,bh_branchcode,bh_date,bh_total_amount from bill_header order by bh_no"));
		// Given numbers advance no counter, and branch 1's counter is not touched by a branch 2
		// bill.
		assertEquals(List.of("1|0|41"), rows("select (select seq_no from tran_seq_no where tran_id=11),"
				+ "(select seq_no from tran_bill_seq_no where branchcode=1 and tran_id=11),(select seq_no from tran_bill_seq_no where branchcode=2 and tran_id=11)"));
	}
}
