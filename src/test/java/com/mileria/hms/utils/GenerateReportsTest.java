/*
 * Renders the PDF reports into memory the way their callers do and reads the text back with
 * PDFBox. The database is reloaded before each test and given one branch, whose details form the
 * header block. Each test then inserts only the rows its report reads. pages splits the text per
 * page and collapses runs of spaces, so the assertions can match whole lines of the table as
 * single-spaced strings.
 */
package com.mileria.hms.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mileria.hms.TestDatabase;

/** The PDF reports, called as their callers would, read back with PDFBox. */
public class GenerateReportsTest {

	@BeforeEach
	void load() throws Exception {
		// Runs before every test, so rows inserted by one test never reach another.
		TestDatabase.load();
		TestDatabase.exec("insert into branch_master (branchcode,branchname,address1,address2,city,pincode,phoneno) values (1,'Test Hospital','12 Main Road','','Madurai','625001','0452-123456')");
	}

	/** Text of each page of the PDF. */
	static String[] pages(ByteArrayOutputStream out) throws Exception {
		// Parses the buffer the report has just written; try-with-resources closes the document
		// after the text is taken.
		try (PDDocument doc = PDDocument.load(out.toByteArray())) {
			String[] texts = new String[doc.getNumberOfPages()];
			PDFTextStripper stripper = new PDFTextStripper();
			for (int i = 0; i < texts.length; i++) {
				// Limiting the stripper to one page at a time lets tests assert on a given page,
				// such as the header that must only appear on page 1.
				stripper.setStartPage(i + 1);
				stripper.setEndPage(i + 1);
				// Cell padding turns into runs of spaces, which are collapsed so the expected rows
				// can be written single-spaced.
				texts[i] = stripper.getText(doc).replaceAll(" +", " ");
			}
			return texts;
		}
	}

	@Test
	void buReportSumsEachDayAndTheUnbilledInPatientBills() throws Exception {
		TestDatabase.exec("insert into bu_master (bum_code,bum_buname) values (5,'Laboratory')",
				"insert into bill_header (bh_branchcode,bh_no,bh_bill_no,bh_bucode,bh_patient_code,bh_cash_amount,bh_card_amount,bh_sponsor_amount,bh_total_amount,bh_status,bh_added_date,bh_bill_type) values "
						+ "(1,1,101,5,1,100,50,0,150,1,'2024-03-05 10:00',1),(1,2,102,5,2,200,0,75,275,1,'2024-03-05 11:00',1),"
						+ "(1,3,103,5,2,80,0,0,80,0,'2024-03-06 09:00',1),(1,4,104,5,1,999,0,0,999,1,'2024-04-01 09:00',1),"
						+ "(1,5,105,5,3,500,0,0,500,1,'2024-03-07 09:00',2)",
				"insert into discharge_header (dh_no,dh_patient_code,dh_status) values (1,2,1)");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new GenerateBuReport().writeSimpleDocument("5", "Laboratory", "01/03/2024", "31/03/2024", out);
		String text = pages(out)[0];
		assertTrue(text.contains("Test Hospital") && text.contains("Laboratory") && text.contains("From Date: 01/03/2024 To Date: 31/03/2024"), text);
		// On 05/03, bills 101 and 102 give cash plus card 100 + 50 + 200 = 350 and sponsor 75, for
		// 425 in all.
		assertTrue(text.contains("05/03/2024 101-102 350.00 75.00 0.00 425.00"), text);
		// The cancelled bill 103 shows its 80 in the cancelled column and makes the day's last
		// column -80.
		assertTrue(text.contains("06/03/2024 103-103 80.00 0.00 80.00 -80.00"), text);
		assertTrue(text.contains("07/03/2024 105-105 500.00 0.00 0.00 500.00"), text);
		// The grand total row adds the day rows: 350 + 80 + 500 = 930 and 425 - 80 + 500 = 845;
		// bill 104, dated April, is not counted.
		assertTrue(text.contains("930.00 75.00 80.00 845.00"), text);
		// patient 2 is discharged and patient 3's bill is out-patient: only patient 1's March bill is unbilled
		assertTrue(text.contains("Total In-Patient unbilled amount for the period: 150.00"), text);
		assertTrue(text.contains("Page 1 of 1"), text);
	}

	@Test
	void incomeStatementSplitsBranchesAndLeavesOutUnits35And38() throws Exception {
		TestDatabase.exec("insert into bills_summary (bs_branchcode,bs_bucode,bs_date,bs_cash_amount,bs_card_amount,bs_sponsor_amount,bs_total_amount) values "
				+ "(1,5,'2024-03-05',100,20,30,150),(2,5,'2024-03-05',200,0,0,200),(3,6,'2024-03-06',10,5,0,15),(1,35,'2024-03-05',1000,0,0,1000)");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new GenerateConsolidatedIncomeStatement().writeSimpleDocument("01/03/2024", "31/03/2024", out);
		String text = pages(out)[0];
		assertTrue(text.contains("INCOME STATEMENT FROM 01/03/2024 TO 31/03/2024") && text.contains("Super Speciality"), text);
		// On 05/03 branch 3 shows zeros, and the grand total is 150 + 200 = 350.
		assertTrue(text.contains("05/03/2024 100.00 20.00 30.00 150.00 200.00 0.00 0.00 200.00 0.00 0.00 0.00 0.00 350.00"), text);
		assertTrue(text.contains("Total 100.00 20.00 30.00 150.00 200.00 0.00 0.00 200.00 10.00 5.00 0.00 15.00 365.00"), text);
		// Total cash sales are 100 + 200 + 10 = 310 across the three branches.
		assertTrue(text.contains("Total Cash Sales:") && text.contains("310.00") && text.contains("365.00"), text);
	}

	@Test
	void pharmacyCorporateListsEachCompanysDischargedPatients() throws Exception {
		TestDatabase.exec("insert into ins_company_master (icm_code,icm_name) values (7,'Star Health'),(8,'Other Insurance')",
				"insert into patient_master (pam_code,pam_no,pam_name,pam_sponsor_code) values (1,'IP001','Ravi Kumar',7),(2,'IP002','Meena',7),(3,'IP003','Cash Patient',8)",
				"insert into discharge_header (dh_no,dh_patient_code,dh_status,dh_added_date,dh_total_pharmacy,dh_sponsor_amount) values "
						+ "(1,1,1,'2024-03-05 10:00',1200.50,5000),(2,2,1,'2024-03-07 10:00',300,100),(3,3,1,'2024-03-07 10:00',999,0)");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new GeneratePharmacyCorporate().writeSimpleDocument("01/03/2024", "31/03/2024", out);
		String text = pages(out)[0];
		assertTrue(text.contains("CORPORATE NAME : Star Health"), text);
		// the serial number comes back from the driver as a double ("1.0")
		assertTrue(text.contains("05/03/2024 IP001 Ravi Kumar 1200.50") && text.contains("07/03/2024 IP002 Meena 300.00"), text);
		// Star Health's total is 1200.50 + 300 = 1500.50.
		assertTrue(text.contains("Total 1500.50"), text);
		// Patient 3 of the other company is not shown.
		assertFalse(text.contains("Other Insurance") || text.contains("Cash Patient"), text);
	}

	@Test
	void referralReportLeavesOutExcludedDoctorsUnitsAndSmallTotals() throws Exception {
		TestDatabase.exec("insert into doctor_master (dr_code,dr_name,dr_exclude_ref) values (1,'Dr Anand',0),(2,'Dr Bala',0),(3,'Dr Chitra',1)",
				"insert into exclude_referral_bu (erb_bucode) values (9)",
				"insert into doctor_referral_incentives (dri_doctor_code,dri_bucode,dri_date,dri_amount) values (1,5,'2024-03-05',250.40),(1,6,'2024-03-06',100),(1,9,'2024-03-06',5000),"
						+ "(2,5,'2024-03-05',99.40),(3,5,'2024-03-05',700),(1,5,'2024-04-05',700)");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new GenerateReferralReport().writeSimpleDocument("01/03/2024", "31/03/2024", out);
		String text = pages(out)[0];
		assertTrue(text.contains("DOCTORS REFERRAL FROM 01/03/2024 TO 31/03/2024"), text);
		assertTrue(text.contains("Dr Anand 350.00\n350.00"), text);
		// Dr Chitra is flagged in dr_exclude_ref, and Dr Bala's only row is 99.40.
		assertFalse(text.contains("Dr Bala") || text.contains("Dr Chitra"), text);
	}

	@Test
	void referralReportTableLongerThanAPageGoesOnWithTitleAndHeader() throws Exception {
		StringBuilder doctors = new StringBuilder("insert into doctor_master (dr_code,dr_name) values (1,'Doctor 1')");
		// 90 doctors with 100 each are enough to push the table onto a second page.
		for (int i = 2; i <= 90; i++)
			doctors.append(",(").append(i).append(",'Doctor ").append(i).append("')");
		// Gives every doctor just inserted one row of 100 on the same day.
		TestDatabase.exec(doctors.toString(), "insert into doctor_referral_incentives (dri_doctor_code,dri_bucode,dri_date,dri_amount) select dr_code,5,'2024-03-05',100 from doctor_master");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new GenerateReferralReport().writeSimpleDocument("01/03/2024", "31/03/2024", out);
		String[] pages = pages(out);
		assertEquals(2, pages.length);
		assertTrue(pages[0].contains("Test Hospital") && pages[0].contains("Page 1 of 2"), pages[0]);
		// the corporate block only on the first page; report title and table header again on the second
		assertFalse(pages[1].contains("Test Hospital"), pages[1]);
		assertTrue(pages[1].contains("DOCTORS REFERRAL FROM") && pages[1].contains("S.No Doctor Name Amount"), pages[1]);
		int rows = 0;
		for (String page : pages)
			rows += page.split(" 100\\.00").length - 1;
		assertEquals(90, rows);
		// The total of 90 × 100 = 9000 ends up on the last page.
		assertTrue(pages[1].contains("9000.00") && pages[1].contains("Page 2 of 2"), pages[1]);
	}

	@Test
	void referralDetailShowsEachDoctorsUnitsPerDayOnItsOwnPage() throws Exception {
		TestDatabase.exec("insert into doctor_master (dr_code,dr_name) values (1,'Dr Anand'),(2,'Dr Bala')",
				"insert into bu_master (bum_code,bum_buname) values (5,'Lab Test Charges'),(6,'Radiology')",
				"insert into doctor_referral_incentives (dri_doctor_code,dri_bucode,dri_date,dri_amount) values (1,5,'2024-03-05',250),(1,6,'2024-03-05',100),(1,101,'2024-03-06',40),(2,6,'2024-03-07',60)");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Doctor "0" with an empty name gives every doctor a page of its own.
		new GenerateReferralDetailReport().writeSimpleDocument("0", "", "01/03/2024", "31/03/2024", out);
		String[] pages = pages(out);
		assertEquals(2, pages.length);
		assertTrue(pages[0].contains("DOCTOR NAME : Dr Anand"), pages[0]);
		// two-line captions: first two words of the unit's name; no unit is 'Room Rent'
		assertTrue(pages[0].contains("Date Lab\nTest\nRadiology Room\nRent\nTotal"), pages[0]);
		assertTrue(pages[0].contains("05/03/2024 250.00 100.00 0.00 350.00") && pages[0].contains("06/03/2024 0.00 0.00 40.00 40.00"), pages[0]);
		// Per-unit column totals, with the grand total 250 + 100 + 40 = 390.
		assertTrue(pages[0].contains("Total 250.00 100.00 40.00 390.00"), pages[0]);
		// Dr Bala's page has one unit column only, since he has Radiology rows alone.
		assertTrue(pages[1].contains("DOCTOR NAME : Dr Bala") && pages[1].contains("07/03/2024 60.00 60.00"), pages[1]);

		out = new ByteArrayOutputStream();
		new GenerateReferralDetailReport().writeSimpleDocument("2", "Dr Bala", "01/03/2024", "31/03/2024", out);
		pages = pages(out);
		assertEquals(1, pages.length);
		// A single doctor code limits the report to that doctor's page.
		assertTrue(pages[0].contains("DOCTOR NAME : Dr Bala") && !pages[0].contains("Dr Anand"), pages[0]);
	}

	@Test
	void referralDetailWithMoreThanSevenColumnsSplitsIntoTables() throws Exception {
		TestDatabase.exec("insert into doctor_master (dr_code,dr_name) values (1,'Dr Anand')",
				"insert into bu_master (bum_code,bum_buname) select seq,concat('Unit',seq) from seq_11_to_18",
				"insert into doctor_referral_incentives (dri_doctor_code,dri_bucode,dri_date,dri_amount) select 1,seq,'2024-03-05',seq from seq_11_to_18");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new GenerateReferralDetailReport().writeSimpleDocument("1", "Dr Anand", "01/03/2024", "31/03/2024", out);
		String text = pages(out)[0];
		// units 11-17 in the first table, unit 18 and the total (all units) in the second
		assertTrue(text.contains("05/03/2024 11.00 12.00 13.00 14.00 15.00 16.00 17.00\nTotal 11.00"), text);
		// The overall total sits in the last table and covers all units: 11 + 12 + … + 18 = 116.
		assertTrue(text.contains("Date Unit18 Total") && text.contains("05/03/2024 18.00 116.00\nTotal 18.00 116.00"), text);

		// fourteen units: 21-27, then 28-33, then unit 34 and the total; no unit twice
		TestDatabase.exec("insert into doctor_master (dr_code,dr_name) values (2,'Dr Bala')",
				"insert into bu_master (bum_code,bum_buname) select seq,concat('Unit',seq) from seq_21_to_34",
				"insert into doctor_referral_incentives (dri_doctor_code,dri_bucode,dri_date,dri_amount) select 2,seq,'2024-03-05',seq from seq_21_to_34");
		out = new ByteArrayOutputStream();
		new GenerateReferralDetailReport().writeSimpleDocument("2", "Dr Bala", "01/03/2024", "31/03/2024", out);
		text = pages(out)[0];
		assertTrue(text.contains("Date Unit21 Unit22 Unit23 Unit24 Unit25 Unit26 Unit27\n"), text);
		assertTrue(text.contains("Date Unit28 Unit29 Unit30 Unit31 Unit32 Unit33\n") && text.contains("05/03/2024 28.00 29.00 30.00 31.00 32.00 33.00\nTotal 28.00"), text);
		// 21 + 22 + … + 34 = 385, which appears only after the last unit.
		assertTrue(text.contains("Date Unit34 Total") && text.contains("05/03/2024 34.00 385.00\nTotal 34.00 385.00"), text);
	}
}
