/*
 * Renders a claim bill from the shared discharge fixture into memory and checks the PDF text for
 * its header, lines, totals and amount in words. An unknown claim number makes the render throw
 * instead.
 */
package com.mileria.hms.utils;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mileria.hms.DischargeTestData;

public class PrintClaimBillTest {

	@BeforeAll
	static void setUp() throws Exception {
		// Loads the shared fixture once for both tests.
		DischargeTestData.load();
	}

	@Test
	void claimBillListsLinesPharmacyAndAmountInWords() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Claim 5 is the one the fixture holds; the unknown-claim test passes 999 in the same
		// position.
		new PrintClaimBill().writeSimpleDocument("1", "5", out);
		try (PDDocument doc = PDDocument.load(out.toByteArray())) {
			// All whitespace becomes single spaces, so values are found even where the PDF wraps a
			// line.
			String t = new PDFTextStripper().getText(doc).replaceAll("\\s+", " ");
			for (String s : new String[] { "City Hospital", "CLAIM BILL", "Ravi Kumar", "CL-900", "41/125/2026", "Room Rent",
					"2400.00", "CBC", "Pharmacy", "900.00", "Grand Total", "12345.50" }) {
				assertTrue(t.contains(s), s + " in " + t);
			}
			// The words for 12345 may be joined by a space or a hyphen, so both forms are
			// accepted.
			assertTrue(t.matches(".*\\(Rupees Twelve Thousand Three Hundred Forty[ -]Five.* Only\\).*"), t);
		}
	}

	@Test
	void unknownClaimFails() {
		// With no such claim, the render fails with a NumberFormatException instead of writing an
		// empty document.
		assertThrows(NumberFormatException.class, () -> new PrintClaimBill().writeSimpleDocument("1", "999", new ByteArrayOutputStream()));
	}
}
