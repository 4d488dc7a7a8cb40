/*
 * Tests AdjustDischargeBills.executeMaster. It spreads a discharge's payments over the pharmacy
 * balance, the patient's open bills and the rent, and writes each share onto discharge_header and
 * bill_header. The expected rows fix both the order in which payment kinds are used up and which
 * bills take part. They also fix that a bad request changes nothing.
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

import com.mileria.core.util.DatabaseUtil;
import com.mileria.hms.TestDatabase;

class AdjustDischargeBillsTest {

	/** Discharge 5 of patient 10 with open lab (100) and consultation (200) bills, an advance bill and a cancelled one. */
	@BeforeEach
	void data() throws Exception {
		TestDatabase.load();
		TestDatabase.exec("insert into bu_master(bum_code,bum_buname,bum_type,bum_ahcode) values (1,'Lab',1,501),(2,'Consult',2,503),(3,'Advance',0,504)",
				"insert into discharge_header(dh_branchcode,dh_no,dh_patient_code,dh_status) values (1,5,10,1),(1,6,11,1)",
				"insert into bill_header(bh_branchcode,bh_no,bh_bucode,bh_patient_code,bh_status,bh_credit_amount) values"
						+ " (1,1,1,10,1,100),(1,2,2,10,1,200),(1,3,3,10,1,1000),(1,4,1,10,0,70),(1,5,1,11,1,80)");
	}

	/**
	 * All amounts are strings; code 5 is the discharge being settled for patient 10.
	 */
	private static Map<String, Object> payment(String cash, String card, String sponsor, String advance, String copay,
			String pharmacy, String rent) {
		Map<String, Object> m = new HashMap<>();
		m.put("branchcode", "1");
		m.put("patientcode", "10");
		m.put("code", "5");
		m.put("userid", "7");
		m.put("cashamount", cash);
		m.put("cardamount", card);
		m.put("sponsoramount", sponsor);
		m.put("advanceamount", advance);
		m.put("copayamount", copay);
		m.put("pharmacybalance", pharmacy);
		m.put("totalrent", rent);
		return m;
	}

	/**
	 * Each call gets its own connection, which is closed once the answer is returned.
	 */
	private static String adjust(Map<String, Object> m) throws Exception {
		try (Connection conn = DatabaseUtil.getConnection()) {
			return new AdjustDischargeBills().executeMaster(conn, "0", "ADD", m);
		}
	}


	private static final String DISCHARGE = "select dh_pharmacy_advance,dh_pharmacy_cash,dh_pharmacy_card,dh_pharmacy_sponsor,"
			+ "dh_rent_advance,dh_rent_cash,dh_rent_card,dh_rent_sponsor from discharge_header where dh_no=5";
	private static final String BILLS = "select bh_no,bh_recd_advance,bh_recd_amount,bh_recd_card,bh_recd_sponsor,bh_updated_by from bill_header order by bh_no";

	@Test
	void paymentsAreSpreadOverPharmacyBillsAndRent() throws Exception {
		// advance 50, cash 500, card 100 over pharmacy 120, bills 100 and 200, rent 300
		assertEquals("Success", adjust(payment("500", "100", "0", "50", "0", "120", "300")));
		// Advance 50 and cash 70 cover pharmacy 120, and cash then pays bills of 100 and 200,
		// leaving 130. Rent 300 takes that 130 plus card 100, so 70 stays unpaid.
		assertEquals(List.of("50.00|70.00|0.00|0.00|0.00|130.00|100.00|0.00"), rows(DISCHARGE));
		// Only bills 1 and 2 are touched: bill 3 is in the type-0 unit, bill 4 has status 0 and
		// bill 5 belongs to another patient.
		assertEquals(List.of("1|0.00|100.00|0.00|0.00|7", "2|0.00|200.00|0.00|0.00|7", "3|0.00|0.00|0.00|0.00|null",
				"4|0.00|0.00|0.00|0.00|null", "5|0.00|0.00|0.00|0.00|null"), rows(BILLS));
		// Discharge 6, of another patient, keeps zero shares.
		assertEquals(List.of("0.00|0.00"), rows("select dh_pharmacy_cash,dh_rent_cash from discharge_header where dh_no=6"));
	}

	@Test
	void sponsoredDischargeCountsOnlyTheCopayAsAdvance() throws Exception {
		// the advance of 500 is left out when a sponsor pays; copay 40 goes first, then the sponsor
		assertEquals("Success", adjust(payment("0", "0", "1000", "500", "40", "30", "250")));
		// Copay 40 stands in for the advance: 30 covers the pharmacy and the remaining 10 goes to
		// bill 1. The sponsor then pays 90 of bill 1, all 200 of bill 2 and rent 250.
		assertEquals(List.of("30.00|0.00|0.00|0.00|0.00|0.00|0.00|250.00"), rows(DISCHARGE));
		assertEquals(List.of("1|10.00|0.00|0.00|90.00|7", "2|0.00|0.00|0.00|200.00|7"), rows(BILLS).subList(0, 2));
	}

	@Test
	void aMissingAmountIsReportedAndWritesNothing() throws Exception {
		// With the copay null, the call answers this prefix instead of throwing.
		String result = adjust(payment("500", "100", "0", "50", null, "120", "300"));
		assertTrue(result.startsWith("Error in bill adjustments"), result);
		// Every discharge share is still zero.
		assertEquals(List.of("0.00|0.00|0.00|0.00|0.00|0.00|0.00|0.00"), rows(DISCHARGE));
	}
}
