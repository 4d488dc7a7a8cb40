/*
 * Checks the incentive CSV written by GenerateIncentiveReport in its summary (SUM), per-test
 * (BUID) and per-day pivot (BUD, BUDD) forms. The referral, reporting (REP) and staff (STF)
 * incentive types are covered. The fixture is inserted once for the class. Every call goes through
 * csv, which runs the report for March 2024 into memory, parses it with opencsv and joins each row
 * with '|'. The April bill and the cancelled bill 3 give the expected figures nothing to match, so
 * they test the filters.
 */
package com.mileria.hms.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import au.com.bytecode.opencsv.CSVReader;

import com.mileria.hms.TestDatabase;

/** The incentive CSV in its four forms, for referral, reporting and staff incentives. */
public class GenerateIncentiveReportTest {

	@BeforeAll
	static void load() throws Exception {
		// Reloads the base database and adds units, tests, doctors, incentive lists and bills; no
		// test changes these rows, so loading them once is enough.
		TestDatabase.load();
		TestDatabase.exec("insert into bu_master (bum_code,bum_buname) values (5,'Laboratory'),(6,'Radiology')",
				"insert into bu_itemsmaster (buim_code,buim_itemname) values (501,'CBC'),(502,'ESR'),(601,'X Ray')",
				"insert into doctor_master (dr_code,dr_name) values (1,'Dr Anand'),(2,'Dr Bala')",
				// only the valid, active incentive list of the bill date counts
				"insert into incentive_header (ich_code,ich_valid_from,ich_valid_to,ich_status) values (1,'2024-01-01','2024-12-31',1),(2,'2023-01-01','2023-12-31',1),(3,'2024-01-01','2024-12-31',0)",
				"insert into incentive_detail (icd_code,icd_bucode,icd_test_code,icd_ref_amount,icd_rep_amount,icd_staff_amount) values (1,5,501,10,20,5),(1,5,502,3,4,1),(1,6,601,50,60,15),(2,5,501,1000,1000,1000),(3,5,501,1000,1000,1000)",
				"insert into bill_header (bh_branchcode,bh_no,bh_bucode,bh_date,bh_referral_dr,bh_consulting_dr,bh_status,bh_added_date) values "
						+ "(1,1,5,'2024-03-05',1,2,1,'2024-03-05 10:00'),(1,2,6,'2024-03-06',1,2,1,'2024-03-06 10:00'),"
						+ "(1,3,5,'2024-03-06',1,2,0,'2024-03-06 11:00'),(1,4,5,'2024-03-05',2,1,1,'2024-03-05 12:00'),"
						+ "(1,5,5,'2024-04-05',1,2,1,'2024-04-05 10:00')",
				"insert into bill_detail (bd_branchcode,bd_no,bd_test_code,bd_test_qty,bd_test_amount) values (1,1,501,2,400),(1,1,502,1,100),(1,2,601,1,500),(1,3,501,1,200),(1,4,501,1,200),(1,5,501,1,200)");
	}

	static List<String> csv(String type, String form, String buList, String doctor) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The arguments are type, form, comma-separated unit codes and doctor code ("0" matches
		// every doctor), with dates given as dd/MM/yyyy.
		new GenerateIncentiveReport().writeIncentiveReport(type, form, buList, doctor, "01/03/2024", "31/03/2024", out);
		List<String> rows = new ArrayList<String>();
		for (String[] row : new CSVReader(new StringReader(out.toString(StandardCharsets.UTF_8))).readAll())
			rows.add(String.join("|", row));
		return rows;
	}

	@Test
	void summaryPerDoctorAndDayForEachIncentiveType() throws Exception {
		// any type other than REP and STF: referral amounts by the referring doctor
		assertEquals(List.of("Doctor Name|Bill Date|Test Amount|Referral Amount", "Dr Anand|05/03/2024|500.00|23.00",
				"Dr Anand|06/03/2024|500.00|50.00", "Dr Bala|05/03/2024|200.00|10.00"), csv("REF", "SUM", "5,6", "0"));
		// REP: reporting amounts by the consulting doctor
		assertEquals(List.of("Doctor Name|Bill Date|Test Amount|Reporting Amount", "Dr Anand|05/03/2024|200.00|20.00",
				"Dr Bala|05/03/2024|500.00|44.00", "Dr Bala|06/03/2024|500.00|60.00"), csv("REP", "SUM", "5, 6", "0"));
		// STF: staff incentives per day, any doctor (the given SQL's 'Staffs' "Staff Name" is one
		// concatenated string literal, so the first column is checked no further)
		List<String> staff = csv("STF", "SUM", "5,6", "2");
		// Drops everything up to the first '|', so only the date and amount columns are compared.
		staff.replaceAll(row -> row.substring(row.indexOf('|') + 1));
		assertEquals(List.of("Bill Date|Test Amount|Incentive Amount", "05/03/2024|700.00|16.00", "06/03/2024|500.00|15.00"), staff);
		// one doctor, one unit
		assertEquals(List.of("Doctor Name|Bill Date|Test Amount|Referral Amount", "Dr Anand|05/03/2024|500.00|23.00"),
				csv("REF", "SUM", "5", "1"));
	}

	@Test
	void unitAndTestFormsSumPerTestAndPivotPerDay() throws Exception {
		assertEquals(List.of("BU Name|Test Name|Test Qty|Test Amount|Referral Amount", "Laboratory|CBC|3|600.00|30.00",
				"Laboratory|ESR|1|100.00|3.00"), csv("REF", "BUID", "5", "0"));
		List<String> bud = csv("REF", "BUD", "5,6", "0");
		// Units become columns: Laboratory on 05/03 is 23 + 10 = 33, and the unit without bills
		// that day shows 0.00.
		assertEquals(List.of("Bill Date|Laboratory|Radiology|Total Amount", "05/03/2024|33.00|0.00|33.00", "06/03/2024|0.00|50.00|50.00"), bud);
		List<String> budd = csv("REP", "BUDD", "5", "2");
		// Tests become columns for the consulting doctor: Dr Bala's bill 1 gives CBC 20 × 2 = 40
		// and ESR 4.
		assertEquals(List.of("Bill Date|CBC|ESR|Total Amount", "05/03/2024|40.00|4.00|44.00"), budd);
	}
}
