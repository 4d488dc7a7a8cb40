/*
 * Checks the discharge billing calls of DischargeSummary against one shared fixture that
 * DischargeTestData.load fills once for the class. Most calls return a JSON string, which json
 * parses into a Jackson tree so the tests can read fields by name. Tests that need extra rows
 * insert them before the call and delete them in a finally block, so later tests still see the
 * fixture as loaded. The tests cover the live bill, the saved print and view, the balance refresh,
 * saving the summary grids and reading them back, and linking lab requests to bills.
 */
package com.mileria.hms.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.mileria.hms.DischargeTestData.row;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileria.hms.DischargeTestData;
import com.mileria.hms.TestDatabase;
import com.mileria.hms.resource.DischargeResource;

import jakarta.ws.rs.core.MultivaluedHashMap;

public class DischargeSummaryTest {

	/**
	 * One mapper serves every test; it only parses, so sharing it across tests carries no per-test
	 * state.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	@BeforeAll
	static void setUp() throws Exception {
		// Runs once before all tests, so the patients 125, 126 and 127, their shifts and their
		// bills are the same rows in every test of this class.
		DischargeTestData.load();
	}

	private static JsonNode json(String s) throws Exception {
		return mapper.readTree(s);
	}


	@Test
	void liveBillComputesRentsAcrossShiftsAndTotals() throws Exception {
		// Patient code comes first and branch second here, while getTotalRent below takes branch
		// first and patient second.
		JsonNode j = json(DischargeSummary.getDischargeSummary("125", "1"));
		assertEquals("Ravi Kumar", j.get("patientname").asText());
		assertEquals("04/12/2026 02:00 PM", j.get("dischargetime").asText());
		// shift 1 (50 h, not last): admission 500, room 1200/24*50, diet 3 days x 100;
		// shift 2 (26 h, last, 2 h grace): room 2400/24*24, diet 1 day x 150; overall nursing 76 h = 4 days x 240
		Map<String, Double> amounts = new HashMap<>();
		// A category can appear in more than one rent row, so amounts are summed per room and
		// category; for example, G-11 Room Rent is 1200 / 24 × 50 h = 2500.
		for (JsonNode r : j.get("rentdetails")) {
			amounts.merge(r.get("roomname").asText() + "/" + r.get("category").asText(), r.get("amount").asDouble(), Double::sum);
		}
		// The six sums add to 500 + 2500 + 300 + 2400 + 150 + 960 = 6810, the totalrent asserted
		// next.
		assertEquals(Map.of("G-11/Admission", 500.0, "G-11/Room Rent", 2500.0, "G-11/Diet", 300.0,
				"D-21/Room Rent", 2400.0, "D-21/Diet", 150.0, "Overall/Nursing", 960.0), amounts);
		// Totals come back as text with two decimals, while the amounts inside rentdetails are
		// plain numbers.
		assertEquals("6810.00", j.get("totalrent").asText());
		// 10010 is the 6810 rent plus the 900 pharmacy, 800 lab and 1500 professional charges that
		// the print test lists for the same patient.
		assertEquals("10010.00", j.get("totalamt").asText());
		assertEquals("900.00", j.get("totalpharmacy").asText());
		assertEquals("500.00", j.get("pharmacybalance").asText());
		assertEquals("500.00", j.get("labbalance").asText());
		assertEquals("3000.00", j.get("advanceamount").asText());
		assertEquals("200.00", j.get("copayamount").asText());
		assertEquals("1000.00", j.get("professionalbalance").asText());
		assertEquals("5510.00", j.get("totalpayable").asText());
		assertEquals(2, j.get("pharmacybills").size());
		assertEquals("L1", j.get("labbills").get(0).get("billno").asText());
		// The separate rent call must agree with the summary's total, returned as a double.
		assertEquals(6810.0, DischargeSummary.getTotalRent("1", "125"), 0.001);
	}

	@Test
	void shortStayIsOneDayAndSponsorKeepsAdvance() throws Exception {
		JsonNode j = json(DischargeSummary.getDischargeSummary("126", "1"));
		assertEquals(4, j.get("rentdetails").size());
		for (JsonNode r : j.get("rentdetails")) {
			// Every row of this stay counts as a single day, and only the Room Rent row carries a
			// room name; the others are filed under "Overall".
			assertEquals("1", r.get("noofdays").asText());
			assertEquals("Room Rent".equals(r.get("category").asText()) ? "G-11" : "Overall", r.get("roomname").asText());
		}
		assertEquals("2040.00", j.get("totalrent").asText());
		assertEquals("1000.00", j.get("advanceamount").asText());
		// Although an advance of 1000 is recorded, the payable stays equal to the full rent for
		// this sponsored patient.
		assertEquals("2040.00", j.get("totalpayable").asText());
		assertEquals("Star Health", j.get("sponsorname").asText());
		assertEquals(2040.0, DischargeSummary.getTotalRent("1", "126"), 0.001);
		// A patient code with no rows gives a rent of 0 rather than an error.
		assertEquals(0.0, DischargeSummary.getTotalRent("1", "999"), 0.001);
	}

	@Test
	void shortStayInTwoRoomsIsPricedOnTheLongerStay() throws Exception {
		// Patient 128 exists only for this test: two shifts on the same day, 2 h in room 11 and
		// then 8 h in room 21.
		TestDatabase.exec("insert into patient_master(pam_branchcode,pam_code,pam_no,pam_name,pam_status,pam_consulting_dr,pam_referral_dr,pam_roomno) values(1,128,'IP128','Two Rooms',1,1,2,21)",
				"insert into room_shift_details(rsd_sno,rsd_branch_code,rsd_patient_code,rsd_ward_code,rsd_room_code,rsd_admitted_time,rsd_discharged_time) values"
						+ "(1,1,128,1,11,'2026-12-06 08:00:00','2026-12-06 10:00:00'),(2,1,128,2,21,'2026-12-06 10:00:00','2026-12-06 18:00:00')");
		try {
			// 2 h in G-11, then 8 h in D-21: one day at the Deluxe ward's rates, 500 + 2400 + 240 + 150
			JsonNode j = json(DischargeSummary.getDischargeSummary("128", "1"));
			List<String> rooms = new ArrayList<>();
			j.get("rentdetails").forEach(r -> rooms.add(r.get("roomname").asText() + "/" + r.get("amount").asText()));
			// The expected value is a list, so the order of the rows is checked as well; G-11 gets
			// no row of its own.
			assertEquals(List.of("Overall/500.0", "D-21/2400.0", "Overall/240.0", "Overall/150.0"), rooms);
			assertEquals("3290.00", j.get("totalrent").asText());
			assertEquals(3290.0, DischargeSummary.getTotalRent("1", "128"), 0.001);
		} finally {
			// Removes both the patient and its shift rows, so patient 128 never reaches other
			// tests.
			TestDatabase.exec("delete from patient_master where pam_code=128", "delete from room_shift_details where rsd_patient_code=128");
		}
	}

	@Test
	void manualRentsAreListedWhenConfigured() throws Exception {
		// The MRED config set to '1' switches the summary to the manual rents in patient_rents for
		// patient 126.
		TestDatabase.exec("insert into configs(config_code,config_value) values('MRED','1')",
				"insert into patient_rents(pr_branchcode,pr_patient_code,pr_sno,pr_roomcode,pr_rentcatid,pr_room_rent,pr_days,pr_total_rent) values(1,126,1,11,2,1200,3,3600)");
		try {
			JsonNode j = json(DischargeSummary.getDischargeSummary("126", "1"));
			// With manual rents on, rentdetails is absent and rents_data takes its place.
			assertEquals(null, j.get("rentdetails"));
			JsonNode r = j.get("rents_data").get(0);
			// 3600 is the stored pr_total_rent (1200 × 3 days), and 72 hours is 3 days × 24.
			assertEquals("3600.00", r.get("amount").asText());
			assertEquals("72", r.get("noofhours").asText());
			// The computed rent total is then zero, and it is formatted as ".00" with no leading
			// digit.
			assertEquals(".00", j.get("totalrent").asText());
		} finally {
			// Clears both tables entirely, which the fixture evidently leaves empty.
			TestDatabase.exec("delete from configs", "delete from patient_rents");
		}
	}

	@Test
	void timeDiffInHoursAndMinutes() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Seconds are dropped: 08:30:00 to 10:00:45 gives 1 h 30 min, with the later time passed
		// first.
		assertEquals("1 hour(s) 30 min(s)", DischargeSummary.getTimeDiff(f.parse("2026-12-01 10:00:45"), f.parse("2026-12-01 08:30:00")));
		// Here the earlier time comes first and the result is still positive: 12:00 to 14:00 the
		// next day is 26 hours.
		assertEquals("26 hour(s) 0 min(s)", DischargeSummary.getTimeDiff(f.parse("2026-12-03 12:00:00"), f.parse("2026-12-04 14:00:00")));
	}

	@Test
	void printAndViewReadTheSavedDischarge() throws Exception {
		JsonNode p = json(DischargeSummary.getDischargePrint("1", "1"));
		assertEquals("DBILL", p.get("type").asText());
		List<String> lines = new ArrayList<>();
		// Category text is trimmed because the print pads it.
		p.get("dischargedetails").forEach(r -> lines.add(r.get("category").asText().trim() + "=" + r.get("amount").asText()));
		// The G-11 line prices 50 h as 2 days 2 hrs, that is 1200 / 24 × 50 = 2500, and the
		// doctor's line is 2 × 750 = 1500.
		assertEquals(List.of("Admission (1 X 500.00)=500.00", "G-11 Room Rent (2 days 2 hrs X 1200.00)=2500.00",
				"Nursing [] (4 days X 240.00)=960.00", "Laboratory=800.00", "Co-Pay=200.00",
				"Dr. Iyer ( 2 X 750.00)=1500.00", "Pharmacy Charges=900.00"), lines);
		// 3960 rents + 900 pharmacy + 800 lab + 1500 professional, less 3000 advance, 1200 paid, 100 discount
		assertEquals("7160.00", p.get("totalamt").asText());
		assertEquals("1200.00", p.get("cashbills").asText());
		assertEquals("2860.00", p.get("netamt").asText());

		JsonNode v = json(DischargeSummary.getDischargeView("1", "1"));
		// The saved view shows the same payable of 5510 as the live summary of patient 125.
		assertEquals("5510.00", v.get("totalpayable").asText());
		assertEquals("Ravi Kumar", v.get("patientname").asText());
		assertEquals("Overall", v.get("rentdetails").get(0).get("roomname").asText());
		assertEquals("7.00", v.get("totaldays").asText());
		assertEquals(2, v.get("pharmacybills").size());
	}

	@Test
	void updateBalancesFillsCurrentBalances() throws Exception {
		// Recomputes the current balance rows for every patient of branch 1.
		assertEquals("Success", DischargeSummary.updatePatientCurrentBalances("1"));
		// pharmacy 600-100 + rent 6810 + lab 800 + professional 1500 - advance 3000
		assertEquals("500.00|3000.00|800.00|1500.00|6810.00|6610.00|1", TestDatabase.value("select concat_ws('|',pcb_total_pharmacy,pcb_total_advance,pcb_total_lab,pcb_professional_charges,pcb_total_rent,pcb_total_amount,pcb_status) from patient_current_balance where pcb_patient_code=125"));
		// This is patient 126's 2040 rent less its 1000 advance.
		assertEquals("1040.00", TestDatabase.value("select pcb_total_amount from patient_current_balance where pcb_patient_code=126"));
		// Patient 127 gets status 2, while patient 125 gets status 1.
		assertEquals("2", TestDatabase.value("select pcb_status from patient_current_balance where pcb_patient_code=127"));
		assertEquals("Success", DischargeSummary.updatePatientCurrentBalances("1"));
		// The second run updates the existing rows instead of adding new ones, so there are still
		// three, one per patient.
		assertEquals("3", TestDatabase.value("select count(*) from patient_current_balance"));
	}

	@Test
	void saveSummaryStoresFourGridsThatSummaryEntryReadsBack() throws Exception {
		Map<String, Object> d = row("branchcode", "1", "patientcode", "126", "reason", "Fever", "diagnose", "Typhoid",
				"admissionbp", "130/80", "user_id", "4", "examination", "Mild dehydration");
		// Each grid is a list of row maps; the discharge-condition grid is included, unlike in the
		// error test below.
		d.put("investigationgrid_data", new ArrayList<>(List.of(row("isno", "1", "investigation", "Widal", "results", "Positive"))));
		d.put("treatmentgrid_data", new ArrayList<>(List.of(row("tsno", "5", "billno", "0", "bsno", "0", "productcode", "88",
				"productname", "Ceftriaxone", "type", "INJ", "abmeal", "AM", "course1", "true", "course2", "false", "tselected", "TRUE",
				"dtinstructions", "IV"))));
		d.put("followupgrid_data", new ArrayList<>(List.of(row("fsno", "1", "followupcode", "90", "followupname", "Paracetamol",
				"ftype", "TAB", "fabmeal", "PM", "fcourse3", "True", "dfinstructions", "SOS"))));
		d.put("discondgrid_data", new ArrayList<>(List.of(row("dcsno", "1", "conditionname", "Temperature", "condresults", "Normal"))));
		DischargeSummary s = DischargeSummary.getInstance();
		// The result is a JSON string, so the test only looks for the quoted "Success" in it.
		assertTrue(s.saveSummary("ADD", d).contains("\"Success\""));
		d.put("reason", "High fever");
		// EDIT on the same patient rewrites the summary and does not add a second one, as the
		// count of 1 below confirms.
		assertTrue(s.saveSummary("EDIT", d).contains("\"Success\""));

		JsonNode j = json(DischargeSummary.getDischargeSummaryEntry("1", "126"));
		assertEquals("High fever", j.get("reason").asText());
		assertEquals("130/80", j.get("admissionbp").asText());
		assertEquals("Mild dehydration", j.get("examination").asText());
		assertEquals("Positive", j.get("investigationgrid_data").get(0).get("results").asText());
		JsonNode t = j.get("treatmentgrid_data").get(0);
		// The tsno sent as 5 reads back as 1, and the course flags "true" and "false" come back as
		// "1" and "0".
		assertEquals("1|Ceftriaxone|1|0|IV", t.get("tsno").asText() + "|" + t.get("productname").asText() + "|"
				+ t.get("course1").asText() + "|" + t.get("course2").asText() + "|" + t.get("dtinstructions").asText());
		JsonNode f = j.get("followupgrid_data").get(0);
		// "True" with a capital letter also reads as "1", and fcourse1, which was never sent,
		// reads as "0".
		assertEquals("Paracetamol|0|1|SOS", f.get("followupname").asText() + "|" + f.get("fcourse1").asText() + "|" + f.get("fcourse3").asText()
				+ "|" + f.get("dfinstructions").asText());
		assertEquals("Normal", j.get("discondgrid_data").get(0).get("condresults").asText());
		assertEquals("1", TestDatabase.value("select count(*) from discharge_summary where ds_patient_code=126"));
		// The adding user from the first save is still there after the EDIT.
		assertEquals("4", TestDatabase.value("select ds_added_by from discharge_summary where ds_patient_code=126"));
	}

	@Test
	void saveWithoutAGridOrWithMalformedDataAnswersError() throws Exception {
		// No discondgrid_data is put into this map, and the other grids are empty.
		Map<String, Object> d = row("branchcode", "1", "patientcode", "127", "reason", "x");
		d.put("investigationgrid_data", new ArrayList<>());
		d.put("treatmentgrid_data", new ArrayList<>());
		d.put("followupgrid_data", new ArrayList<>());
		assertTrue(DischargeSummary.getInstance().saveSummary("ADD", d).contains("\"Error\""));
		// The failed save leaves no summary row behind.
		assertEquals("0", TestDatabase.value("select count(*) from discharge_summary where ds_patient_code=127"));
		MultivaluedHashMap<String, String> form = new MultivaluedHashMap<>();
		// Truncated JSON in the form field makes the resource answer a result of "Error" instead
		// of throwing.
		form.putSingle("data", "{\"operation\":\"ADD\",");
		assertEquals("Error", json(new DischargeResource().saveSummary(form, null)).get("result").asText());
	}

	@Test
	void ipPatientTestsLinkLabBills() throws Exception {
		JsonNode j = json(DischargeSummary.getIPPatientTests("1", "125"));
		// The arguments are branch then patient; patient 125's IP number comes back as ipno.
		assertEquals("IP125", j.get("ipno").asText());
		JsonNode r = j.get("requestdata").get(0);
		// Lab request 5 is shown together with bill 9, which it is linked to.
		assertEquals("5|02/12/2026|CBC|9", r.get("requestno").asText() + "|" + r.get("requestdate").asText() + "|"
				+ r.get("testname").asText() + "|" + r.get("billno").asText());
	}
}
