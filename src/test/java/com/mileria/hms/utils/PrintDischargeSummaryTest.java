/*
 * Tests the discharge PDF printer end to end. A one-time setup loads shared test data, adds an
 * mlc_register row for transaction 125 and saves a full discharge summary through
 * DischargeSummary. Each test then renders a document into memory, reloads the bytes with PDFBox
 * and checks the extracted text or image count. The tests share one database, so a row inserted by
 * one test stays for the others.
 */
package com.mileria.hms.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.mileria.hms.DischargeTestData.row;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mileria.hms.DischargeTestData;
import com.mileria.hms.TestDatabase;
import com.mileria.hms.transaction.DischargeSummary;

public class PrintDischargeSummaryTest {

	@BeforeAll
	static void setUp() throws Exception {
		DischargeTestData.load();
		TestDatabase.exec("insert into mlc_register(mr_code,mr_type,mr_tran_no) values(14,1,125)");
		Map<String, Object> d = new HashMap<>();
		// Every text key gets an empty string first, so the map carries the whole field set and
		// only the values set below differ from blank.
		for (String k : new String[] { "reason", "finding", "diagnose", "procedure", "instructions", "emergencynotes",
				"contact", "dos", "opinionconsultant1", "opinionconsultant2", "opinionconsultant3", "anaesthetist",
				"reviewafter", "dischargecondnotes", "specialistopinion", "specialistopinion1", "specialistopinion2",
				"admissionbp", "admissionpr", "admissionspo", "dischargebp", "dischargepr", "dischargespo",
				"referraldoctor", "admissiontemp", "dischargetemp", "icdcodes", "admissiontem", "admissionrr",
				"complaints", "pasthistory", "examination" }) {
			d.put(k, "");
		}
		d.put("branchcode", "1");
		d.put("patientcode", "125");
		// The embedded newline lets the tests check that a line break ends a printed line.
		d.put("diagnose", "Dengue fever\nCough");
		d.put("icdcodes", "A90");
		d.put("complaints", "High fever for three days\nNo rash seen");
		d.put("finding", "Platelets low");
		d.put("dischargecondnotes", "Recovered well with fluids");
		d.put("instructions", "Drink plenty of water");
		d.put("admissionbp", "100/70");
		d.put("opinionconsultant1", "Dr. Iyer");
		// Each grid is a mutable ArrayList holding one row built by row() from key and value
		// pairs.
		d.put("investigationgrid_data", new ArrayList<>(List.of(row("isno", "1", "investigation", "Platelet count", "results", "45000"))));
		d.put("treatmentgrid_data", new ArrayList<>(List.of(row("tsno", "1", "billno", "0", "bsno", "0", "productcode", "88",
				"productname", "Paracetamol 650", "type", "TAB", "abmeal", "AF", "course1", "true", "course3", "true", "tselected", "true",
				"dtinstructions", "After food"))));
		d.put("followupgrid_data", new ArrayList<>(List.of(row("fsno", "1", "followupcode", "90", "followupname", "ORS sachet",
				"ftype", "SACHET", "fabmeal", "AF", "fcourse2", "true", "dfinstructions", "Daily"))));
		d.put("discondgrid_data", new ArrayList<>(List.of(row("dcsno", "1", "conditionname", "Temperature", "condresults", "98.4 F"))));
		// The save answers with a message string; unless it contains "Success", setup fails and no
		// test in the class runs.
		assertTrue(DischargeSummary.getInstance().saveSummary("ADD", d).contains("Success"));
	}

	/**
	 * Counts image XObjects in the resources of every page and skips any other XObject kind, so a
	 * document without images gives 0.
	 */
	private static int images(PDDocument doc) throws Exception {
		int n = 0;
		for (PDPage page : doc.getPages()) {
			for (COSName name : page.getResources().getXObjectNames()) {
				if (page.getResources().getXObject(name) instanceof PDImageXObject) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	void summaryShowsPatientSummaryGridsAndTickBoxes() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The same saved record is printed as "Summary" here and as "Advice" below, so only the
		// kind argument differs.
		new PrintDischargeSummary().writeSimpleDocument("1", "125", "Summary", out);
		try (PDDocument doc = PDDocument.load(out.toByteArray())) {
			String t = new PDFTextStripper().getText(doc);
			for (String s : new String[] { "DISCHARGE SUMMARY", "Ravi Kumar", "IP125", "14", "Dengue fever", "A90",
					"High fever for three days", "Platelet count", "45000", "Paracetamol 650", "After food",
					"Recovered well with fluids", "98.4 F", "ORS sachet", "Drink plenty of water" }) {
				// Each string is asserted on its own so that a failure names the missing text and
				// shows the whole extracted page text.
				assertTrue(t.contains(s), s + " in " + t);
			}
			// a line break ends a line, whether more words follow it or not
			assertTrue(t.contains("Dengue fever\nCough\n") && t.contains("three days\nNo rash seen\n"), t);
			// treatment M/A/E/N and follow-up columns are drawn as tick-box images
			assertTrue(images(doc) > 0);
		}
	}

	@Test
	void adviceLeavesOutTheClinicalSections() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Advice must keep the diagnosis and the follow-up grid but drop the investigation result
		// and the complaints, as the next two asserts check.
		new PrintDischargeSummary().writeSimpleDocument("1", "125", "Advice", out);
		try (PDDocument doc = PDDocument.load(out.toByteArray())) {
			String t = new PDFTextStripper().getText(doc);
			assertTrue(t.contains("DISCHARGE ADVICE") && t.contains("Dengue fever\nCough\n") && t.contains("ORS sachet"), t);
			assertTrue(!t.contains("45000") && !t.contains("High fever for three days"), t);
		}
	}

	@Test
	void summaryOfARowWithEmptyColumnsStillPrints() throws Exception {
		// only the diagnosis and the first specialist opinion are filled in; every other text column is NULL
		TestDatabase.exec("insert into discharge_summary(ds_branchcode,ds_patient_code,ds_diagnose,ds_specialopinion) values(1,126,'Typhoid','Needs rest')");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PrintDischargeSummary().writeSimpleDocument("1", "126", "Summary", out);
		try (PDDocument doc = PDDocument.load(out.toByteArray())) {
			String t = new PDFTextStripper().getText(doc);
			// The specialist opinion heading is expected because ds_specialopinion is the one
			// filled column besides the diagnosis.
			assertTrue(t.contains("Meena Das") && t.contains("Typhoid") && t.contains("Specialist Opinion") && t.contains("Needs rest"), t);
			// and an empty doctor, date or ICD column is left blank, not shown as "null"
			assertTrue(!t.contains("null"), t);
		}
	}

	@Test
	void sugarChartListsReadings() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Code 3 is not inserted by setUp, so the readings 110 and 165 must come from the shared
		// loader.
		new PrintDischargeSummary().writeSimpleSugerChartDocument("1", "3", out);
		try (PDDocument doc = PDDocument.load(out.toByteArray())) {
			String t = new PDFTextStripper().getText(doc);
			// The expected timestamp shows the day/month/year order and the 12-hour clock with AM
			// that the chart prints.
			assertTrue(t.contains("Ravi Kumar") && t.contains("110") && t.contains("165") && t.contains("03/12/2026 10:00 AM"), t);
			assertTrue(images(doc) > 0);
		}
	}
}
