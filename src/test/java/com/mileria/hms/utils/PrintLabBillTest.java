/*
 * Tests lab report printing by PrintLabBill. PDFGen renders one bill chosen by branch and number,
 * and SugerTestPDFGen renders a list of bill numbers. The text helper reloads the written bytes,
 * checks the page count and returns the extracted text. Two tests insert bills 11 and 10 into the
 * shared database, and those rows stay after their test.
 */
package com.mileria.hms.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mileria.hms.DischargeTestData;
import com.mileria.hms.TestDatabase;

public class PrintLabBillTest {

	@BeforeAll
	static void setUp() throws Exception {
		DischargeTestData.load();
	}

	static String text(ByteArrayOutputStream out, int pages) throws Exception {
		try (PDDocument doc = PDDocument.load(out.toByteArray())) {
			// A negative pages value means "more than one page", while any other value must match
			// exactly, so text(out, 1) fails on a two-page document.
			assertTrue(pages < 0 ? doc.getNumberOfPages() > 1 : doc.getNumberOfPages() == pages, "pages " + doc.getNumberOfPages());
			return new PDFTextStripper().getText(doc);
		}
	}

	@Test
	void labBillShowsPatientGroupAndResults() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PDFGen reports success by returning the string "OK".
		assertEquals("OK", new PrintLabBill().PDFGen("1", "9", out));
		String t = text(out, 1);
		// Bill number 9 is expected as LAB00009, padded to five digits after the prefix, and age
		// and gender are joined as "45 / M".
		for (String s : new String[] { "Ravi Kumar", "45 / M", "Dr. Mehta", "LAB00009", "IP125", "HAEMATOLOGY",
				"HAEMOGLOBIN", "Colorimetry", "13.5", "g/dl", "12-16", "WBC COUNT", "4000-11000", "Technician" }) {
			assertTrue(t.contains(s), s + " in " + t);
		}
	}

	@Test
	void labBillWithoutAClinicalRequestTakesItsOwnPatientCode() throws Exception {
		// lbh_cr_no is 0, so the patient details, such as the name and hospital code H126, must
		// come from the header's own patient columns.
		TestDatabase.exec("insert into lab_bill_header(lbh_branchcode,lbh_no,lbh_bill_no,lbh_cr_no,lbh_grouptest,lbh_patient_code,lbh_patient_no,lbh_patient_name,lbh_patient_age,lbh_patient_gender,lbh_hospreg_code,lbh_consulting_dr,lbh_technician,lbh_test_time) values(1,11,11,0,0,126,'IP126','Meena Das','30','F','H126',1,'Anil','2026-12-05 10:15:00')",
				"insert into lab_bill_detail(lbd_branchcode,lbd_no,lbd_buitemcode,lbd_test_code,lbd_test_actual,lbd_test_range) values(1,11,31,41,'11.0','12-16')");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals("OK", new PrintLabBill().PDFGen("1", "11", out));
		String t = text(out, 1);
		assertTrue(t.contains("Meena Das") && t.contains("H126") && t.contains("LAB00011") && t.contains("11.0"), t);
	}

	@Test
	void sugarTestPrintsEachBillAsAGroupAndPagesOverflow() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals("OK", new PrintLabBill().SugerTestPDFGen("1", "9", out));
		String t = text(out, 1);
		assertTrue(t.contains("02/12/2026 10:15 AM") && t.contains("HAEMOGLOBIN") && t.contains("7000"), t);

		// 40 results do not fit on one page: the rest goes on further pages under the repeated header
		StringBuilder sql = new StringBuilder("insert into lab_bill_detail(lbd_branchcode,lbd_no,lbd_buitemcode,lbd_test_code,lbd_test_actual,lbd_test_range) values(1,10,31,41,'1','1')");
		StringBuilder items = new StringBuilder("insert into lab_test_items(lti_code,lti_testname,lti_method,lti_test_unit,lti_test_order) values(100,'T100','M','u',100)");
		// Codes 101 to 139 add 39 rows to the seed row, giving 40 details and 40 items whose test
		// order equals their code, so T100 prints first and T139 last.
		for (int i = 101; i < 140; i++) {
			sql.append(",(1,10,31,").append(i).append(",'").append(i).append("','1')");
			items.append(",(").append(i).append(",'T").append(i).append("','M','u',").append(i).append(")");
		}
		TestDatabase.exec("insert into lab_bill_header(lbh_branchcode,lbh_no,lbh_bill_no,lbh_cr_no,lbh_grouptest,lbh_patient_code,lbh_patient_no,lbh_patient_name,lbh_patient_age,lbh_patient_gender,lbh_hospreg_code,lbh_consulting_dr,lbh_technician,lbh_test_time) values(1,10,10,0,0,125,'IP125','Ravi Kumar','45','M','H125',1,'Anil','2026-12-03 10:15:00')",
				sql.toString().replace("(1,10,31,41,'1','1')", "(1,10,31,100,'100','1')"), items.toString());
		out = new ByteArrayOutputStream();
		// Bills 9 and 10 are passed as one comma-separated string, and text(out, -1) then requires
		// the output to run past one page.
		new PrintLabBill().SugerTestPDFGen("1", "9, 10", out);
		t = text(out, -1);
		assertTrue(t.contains("T100") && t.contains("T139") && t.contains("03/12/2026 10:15 AM"), t);
	}
}
