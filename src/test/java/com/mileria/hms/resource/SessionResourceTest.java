/*
 * Checks the cash hand-over figures over one seeded day: the day display of SessionResource, the
 * IP, OP and actual IP closes, and the prints of stored sessions. Each test reloads the database
 * and seeds IP bills (type 1) and OP bills (type 2) that must count, and bills that must stay out:
 * 107 with status 0, 108 and 204 of user 8, and 109 on the next day. Responses are compared as
 * JSON through lines, figures and totals. Stored rows are compared through query, which flattens a
 * result to one space-separated string.
 */
package com.mileria.hms.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileria.core.util.DatabaseUtil;
import com.mileria.hms.TestDatabase;
import com.mileria.hms.transaction.IPActualCashHandOver;
import com.mileria.hms.transaction.IPCashHandOver;
import com.mileria.hms.transaction.OPCashHandOver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Cash hand-over: the day display, closing IP, OP and actual IP sessions, and their prints.
 * One user (7) at branch 1 on 10/12/2026: IP bills of two units, an advance unit, OP bills, and
 * three discharges paid by cash, sponsor and card.
 */
public class SessionResourceTest {

	private static final ObjectMapper json = new ObjectMapper();
	/**
	 * FROM and TO span the seeded day's bills and discharges, 08:30 to 17:00, and leave out bill
	 * 109 on 11/12.
	 */
	private static final String FROM = "10/12/2026 08:00 AM";
	private static final String TO = "10/12/2026 06:00 PM";

	@BeforeEach
	void load() throws Exception {
		TestDatabase.load();
		// Patient 2 is sponsored by insurer 1, and unit 1 is the advance unit with bum_type 0.
		// Discharge 1 is paid by cash, 2 by sponsor and 3 by card, and each has a pharmacy and a
		// rent part.
		TestDatabase.exec("insert into branch_master (branchcode,branchname) values (1,'Main Branch')",
				"insert into employee_master (em_code,em_name) values (7,'Asha Nair'),(8,'Ravi Menon')",
				"insert into ins_company_master (icm_code,icm_name) values (1,'Star Health')",
				"insert into bu_master (bum_code,bum_buname,bum_type) values (1,'IP Advance',0),(2,'Laboratory',1),(3,'Radiology',2),(4,'OP Consultation',1)",
				"insert into patient_master (pam_branchcode,pam_code,pam_name,pam_sponsor_code) values (1,1,'Meera Das',null),(1,2,'John Paul',1),(1,3,'Anil Roy',null)",
				"insert into bill_header (bh_no,bh_branchcode,bh_bill_no,bh_bill_type,bh_bucode,bh_patient_code,bh_status,bh_cash_amount,"
						+ "bh_card_amount,bh_sponsor_amount,bh_credit_amount,bh_recd_amount,bh_recd_card,bh_recd_sponsor,bh_added_by,bh_added_date) values "
						+ "(101,1,101,1,2,1,1,300,0,0,0,0,0,0,7,'2026-12-10 09:15'),(102,1,102,1,2,2,1,0,200,0,0,0,0,0,7,'2026-12-10 10:00'),"
						+ "(103,1,103,1,3,2,1,0,0,0,800,0,0,800,7,'2026-12-10 10:30'),(104,1,104,1,3,1,1,0,0,0,400,400,0,0,7,'2026-12-10 11:00'),"
						+ "(105,1,105,1,1,1,1,1000,0,0,0,0,0,0,7,'2026-12-10 08:30'),(106,1,106,1,1,2,1,0,250,0,0,0,0,0,7,'2026-12-10 08:45'),"
						+ "(107,1,107,1,2,1,0,999,0,0,0,0,0,0,7,'2026-12-10 12:00'),(108,1,108,1,2,1,1,50,0,0,0,0,0,0,8,'2026-12-10 12:00'),"
						+ "(109,1,109,1,2,1,1,60,0,0,0,0,0,0,7,'2026-12-11 09:00'),(201,1,201,2,4,1,1,150,0,0,0,0,0,0,7,'2026-12-10 09:30'),"
						+ "(202,1,202,2,4,2,1,0,250,0,0,0,0,0,7,'2026-12-10 13:00'),(203,1,203,2,4,2,1,0,0,500,0,0,0,0,7,'2026-12-10 14:00'),"
						+ "(204,1,204,2,4,2,1,75,0,0,0,0,0,0,8,'2026-12-10 14:00')",
				"insert into discharge_header (dh_no,dh_branchcode,dh_patient_code,dh_patient_no,dh_status,dh_cash_amount,dh_card_amount,"
						+ "dh_sponsor_amount,dh_total_advance,dh_total_copay,dh_total_amount,dh_total_payable,dh_total_pharmacy,dh_total_rent,"
						+ "dh_total_lab,dh_total_discount,dh_professional_charges,dh_pharmacy_balance,dh_pharmacy_cash,dh_pharmacy_card,"
						+ "dh_pharmacy_sponsor,dh_rent_cash,dh_rent_card,dh_rent_sponsor,dh_added_by,dh_added_date) values "
						+ "(1,1,1,'IP-11',1,900,0,0,1000,0,3200,900,600,1500,700,100,400,600,0,0,0,1000,0,0,7,'2026-12-10 15:00'),"
						+ "(2,1,2,'IP-12',1,0,0,2000,0,200,2700,200,500,1000,1000,0,200,500,0,0,500,0,0,1000,7,'2026-12-10 16:00'),"
						+ "(3,1,3,'IP-13',1,0,900,0,0,100,1000,900,200,800,0,0,0,200,0,200,0,0,700,0,7,'2026-12-10 16:30')");
	}

	@Test
	void dayDisplayShowsEachUnitByModeAndTheDischargedPatients() throws Exception {
		// The day of user 7 at branch 1 on 10/12/2026, asked for from user 7's login.
		JsonNode day = json.readTree(loggedIn("7").getSessionInformation("1", "7", "1", "10/12/2026", "1", null));
		assertEquals("Asha Nair", day.get("username").asText());
		Map<String, String> lines = lines(day);
		// Radiology cash and sponsor come from the amounts received on bills 104 and 103, 400 and
		// 800, since their cash columns are 0.
		assertEquals("300.00 200.00 .00", lines.get("Laboratory"));
		assertEquals("400.00 .00 800.00", lines.get("Radiology"));
		// Each discharge's pharmacy total falls under the mode it was paid by: 600 cash, 200 card,
		// 500 sponsor.
		assertEquals("600.00 200.00 500.00", lines.get("Pharmacy"));
		assertEquals("1400.00 800.00 1000.00", lines.get("Nursing Home"));
		// Line names are matched as the response spells them, Adjsuted included.
		assertEquals("1000.00 .00 0.00", lines.get("Adjsuted advances[-]"));
		assertEquals(".00 100.00 200.00", lines.get("Adjsuted CoPayments[-]"));
		// Six lines in all; IP Advance is not one of them on the day display.
		assertEquals(6, lines.size());
		// The totals are the four unit lines less the two adjustment lines: cash 300 + 400 + 600 +
		// 1400 - 1000 = 1700, card 200 + 200 + 800 - 100 = 1100, sponsor 800 + 500 + 1000 - 200 =
		// 2100.
		assertEquals("1700.00 1100.00 2100.00", totals(day));
		// The cash and card discharges are listed by patient, and the sponsored one under its
		// insurer.
		assertEquals("Meera Das", day.get("dischargepatients").get(0).get("patientname").asText());
		assertEquals("Anil Roy", day.get("dischargepatients").get(1).get("patientname").asText());
		assertEquals("Star Health", day.get("dischargesponsorpatients").get(0).get("sponsorname").asText());
		assertEquals("1000.00", day.get("iptotaladvance").asText());
		assertEquals("200.00", day.get("ipstotalcopay").asText());
	}

	@Test
	void userZeroIsTheUserOfTheLoginSessionAndNoOtherUsersDayIsShown() throws Exception {
		// User code 0 means the user in the login session, here 7, so the totals match the
		// previous test; asking for user 8 from user 7's login gives an empty object.
		JsonNode day = json.readTree(loggedIn("7").getSessionInformation("1", "0", "1", "10/12/2026", "0", null));
		assertEquals("Asha Nair", day.get("username").asText());
		assertEquals("1700.00 1100.00 2100.00", totals(day));
		assertEquals("{}", loggedIn("7").getSessionInformation("1", "8", "1", "10/12/2026", "0", null));
	}

	@Test
	void closingTheIpSessionStoresItAndItsPrintHasTheSameFigures() throws Exception {
		JsonNode closed = json.readTree(IPCashHandOver.getCashSummary("1", "7", FROM, TO));
		assertEquals("Success", closed.get("status").asText());
		Map<String, String> lines = lines(closed);
		// Here the advance unit has its own line: bill 105 in cash and bill 106 by card.
		assertEquals("1000.00 250.00 .00", lines.get("IP Advance"));
		// Bills 107, 108 and 109 stay out of Laboratory, which holds 101 and 102 only.
		assertEquals("300.00 200.00 .00", lines.get("Laboratory"));
		assertEquals("400.00 .00 800.00", lines.get("Radiology"));
		assertEquals("600.00 200.00 500.00", lines.get("Pharmacy"));
		assertEquals("1500.00 800.00 1000.00", lines.get("Nursing Home"));
		// The card and sponsor totals are their columns' sums, while cash is 2800, which is 1000
		// below the 3800 that the five lines shown add to.
		assertEquals("2800.00 1450.00 2300.00", totals(closed));
		// Stored as session 1, number 1, type 1, for user 7, with six detail rows.
		assertEquals("1 1 1 7 2800.00 1450.00 2300.00 6", query("select sch_id,sch_no,sch_type,sch_user_id,sch_total_cash,"
				+ "sch_total_card,sch_total_sponsor,(select count(*) from session_closing_detail where scd_id=sch_id) from session_closing_header"));
		// Each detail keeps the first and last bill number of its unit.
		assertEquals("101 102", query("select scd_start_billno,scd_end_billno from session_closing_detail where scd_buname='Laboratory'"));

		// The stored session is printed and must give the same figures and the close's start time.
		JsonNode print = json.readTree(new SessionResource().getSessionPrint("1", "1", "1", null));
		assertEquals(totals(closed), totals(print));
		assertEquals(figures(closed), figures(print));
		assertEquals(FROM, print.get("startdate").asText());
		assertEquals("Anil Roy", print.get("dischargepatients").get(1).get("patientname").asText());
	}

	@Test
	void aDischargePaidByCashAndCardCountsItsPharmacyAndRentOnceInTheIpClose() throws Exception {
		// Discharge 4 is paid 300 cash and 200 card; its pharmacy 100 and rent 400 both land in
		// the card column, taking Pharmacy from 200 to 300 and Nursing Home from 800 to 1200,
		// while cash stays unchanged.
		TestDatabase.exec("insert into discharge_header (dh_no,dh_branchcode,dh_patient_code,dh_patient_no,dh_status,dh_cash_amount,"
				+ "dh_card_amount,dh_total_pharmacy,dh_total_rent,dh_added_by,dh_added_date) values "
				+ "(4,1,3,'IP-14',1,300,200,100,400,7,'2026-12-10 17:00')");
		Map<String, String> lines = lines(json.readTree(IPCashHandOver.getCashSummary("1", "7", FROM, TO)));
		assertEquals("600.00 300.00 500.00", lines.get("Pharmacy"));
		assertEquals("1500.00 1200.00 1000.00", lines.get("Nursing Home"));
	}

	@Test
	void closingTheOpSessionStoresItAndItsPrintHasTheSameFigures() throws Exception {
		JsonNode closed = json.readTree(OPCashHandOver.getCashSummary("1", "7", FROM, TO));
		// Only OP bills count: 201, 202 and 203 of user 7 by cash, card and sponsor; 204 is user
		// 8's.
		assertEquals("150.00 250.00 500.00", lines(closed).get("OP Consultation"));
		assertEquals(1, lines(closed).size());
		// Stored as type 2 with the bill range 201 to 203.
		assertEquals("1 2 150.00 201 203", query("select sch_id,sch_type,sch_total_cash,scd_start_billno,scd_end_billno "
				+ "from session_closing_header join session_closing_detail on scd_id=sch_id"));

		JsonNode print = json.readTree(new SessionResource().getSessionPrint("2", "1", "1", null));
		assertEquals("OP Cash Handover", print.get("title").asText());
		assertEquals(totals(closed), totals(print));
		assertEquals(figures(closed), figures(print));
	}

	@Test
	void closingTheActualIpSessionStoresItAndPrintsIt() throws Exception {
		JsonNode closed = json.readTree(IPActualCashHandOver.getCashSummary("1", "7", FROM, TO));
		// No Laboratory line and no pharmacy cash here, and the four lines add exactly to the
		// totals: cash 1000 + 400 + 1000 = 2400, card 250 + 200 + 700 = 1150, sponsor 800 + 500 +
		// 1000 = 2300.
		Map<String, String> lines = lines(closed);
		assertEquals("1000.00 250.00 .00", lines.get("IP Advance"));
		assertEquals("400.00 .00 800.00", lines.get("Radiology"));
		assertEquals(".00 200.00 500.00", lines.get("Pharmacy"));
		assertEquals("1000.00 700.00 1000.00", lines.get("Nursing Home"));
		assertEquals(4, lines.size());
		assertEquals("2400.00 1150.00 2300.00", totals(closed));
		// Stored as type 1, the same type as the IP close, with four details.
		assertEquals("1 4", query("select sch_type,(select count(*) from session_closing_detail) from session_closing_header"));

		// This print is read through IPActualCashHandOver itself rather than through the resource.
		JsonNode print = json.readTree(IPActualCashHandOver.getCashSummaryPrint("1", "1"));
		assertEquals(totals(closed), totals(print));
		assertEquals(figures(closed), figures(print));
	}

	@Test
	void aSecondCloseOfAnOverlappingWindowIsRefusedPerSessionType() throws Exception {
		// Overlap is checked per user and per session type: the actual IP close shares type 1 with
		// the IP close and is refused for a window that crosses its start or lies inside it, while
		// OP, type 2, closes the same window once.
		assertEquals("Success", status(IPCashHandOver.getCashSummary("1", "7", FROM, TO)));
		String refused = IPCashHandOver.getCashSummary("1", "7", "10/12/2026 05:00 PM", "10/12/2026 09:00 PM");
		assertEquals("Session Already Closed", json.readTree(refused).get("message").asText());
		assertEquals("Failed", status(IPActualCashHandOver.getCashSummary("1", "7", "10/12/2026 07:00 AM", "10/12/2026 09:00 AM")));
		// a window inside the closed session
		assertEquals("Failed", status(IPActualCashHandOver.getCashSummary("1", "7", "10/12/2026 10:00 AM", "10/12/2026 12:00 PM")));
		assertEquals("Success", status(OPCashHandOver.getCashSummary("1", "7", FROM, TO)));
		assertEquals("Failed", status(OPCashHandOver.getCashSummary("1", "7", FROM, TO)));
		assertEquals("Failed", status(OPCashHandOver.getCashSummary("1", "7", "10/12/2026 10:00 AM", "10/12/2026 12:00 PM")));
		// A window starting a minute after TO does not overlap, and it takes bill 109.
		assertEquals("Success", status(IPCashHandOver.getCashSummary("1", "7", "10/12/2026 06:01 PM", "11/12/2026 06:00 PM")));
		// User 8 can close the same window as user 7.
		assertEquals("Success", status(IPCashHandOver.getCashSummary("1", "8", FROM, TO)));
		assertEquals("1 1 7,2 2 7,3 1 7,4 1 8", query("select group_concat(concat_ws(' ',sch_id,sch_type,sch_user_id) "
				+ "order by sch_id) from session_closing_header"));
		// Each of the four stored sessions advanced both tran_id 17 counters, which now read 4.
		assertEquals("4 4", query("select (select seq_no from tran_seq_no where tran_id=17),seq_no from tran_bill_seq_no "
				+ "where branchcode=1 and tran_id=17"));
		// the later window holds the next day's bill only
		assertEquals("60.00", query("select scd_cash_amount from session_closing_detail where scd_id=3 and scd_buname='Laboratory'"));
	}

	@Test
	void aCloseWhoseSessionCannotBeStoredAnswersFailed() throws Exception {
		// the next session id is already held by a stored session of another user
		TestDatabase.exec("insert into session_closing_header (sch_id,sch_no,sch_type,sch_branchcode,sch_user_id,sch_start_time,"
				+ "sch_end_time) values (1,1,2,1,8,'2026-12-09 08:00','2026-12-09 18:00')");
		// The seeded session is on the previous day and overlaps nothing, yet all three closes
		// fail to store and answer Failed with Session Not Closed.
		for (String closed : new String[] { IPCashHandOver.getCashSummary("1", "7", FROM, TO),
				IPActualCashHandOver.getCashSummary("1", "7", FROM, TO), OPCashHandOver.getCashSummary("1", "7", FROM, TO) }) {
			assertEquals("Failed Session Not Closed", status(closed) + " " + json.readTree(closed).get("message").asText());
		}
		// Nothing of the failed closes is kept: the header count stays at the seeded 1, no details
		// exist and counter 17 stays at 0.
		assertEquals("1 0 0", query("select (select count(*) from session_closing_header),(select count(*) from session_closing_detail),"
				+ "(select seq_no from tran_seq_no where tran_id=17)"));
	}

	/** a resource whose login session holds this user. */
	private SessionResource loggedIn(String userId) {
		SessionResource resource = new SessionResource();
		// The session answers USER_ID with userId and every other name with null, and the request
		// answers every call with that session.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpSession.class }, (p, m, a) -> "USER_ID".equals(a[0]) ? userId : null);
		resource.req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> session);
		return resource;
	}

	private static String status(String result) throws Exception {
		// Reads the status field of a JSON response.
		return json.readTree(result).get("status").asText();
	}

	/** cash, card and sponsor of each line, by line name. */
	private static Map<String, String> lines(JsonNode summary) {
		// A second line with the same name would replace the first.
		Map<String, String> lines = new HashMap<>();
		for (JsonNode line : summary.get("cashdetails")) {
			lines.put(line.get("buname").asText(),
					line.get("cash").asText() + " " + line.get("card").asText() + " " + line.get("sponsor").asText());
		}
		return lines;
	}

	/** every line's four amounts as numbers, by line name (the print spells the advances line right). */
	private static Map<String, String> figures(JsonNode summary) {
		Map<String, String> figures = new HashMap<>();
		for (JsonNode line : summary.get("cashdetails")) {
			String amounts = "";
			for (String mode : new String[] { "cash", "card", "sponsor", "credit" }) {
				// Amounts are compared as doubles, so '.00' and '0.00', or '1000' and '1000.00',
				// count as equal.
				amounts += Double.parseDouble(line.get(mode).asText()) + " ";
			}
			figures.put(line.get("buname").asText().replace("Adjsuted", "Adjusted"), amounts);
		}
		return figures;
	}

	private static String totals(JsonNode summary) {
		// Totals are compared as the response writes them, without parsing, unlike figures.
		return summary.get("totalcash").asText() + " " + summary.get("totalcard").asText() + " "
				+ summary.get("totalsponsor").asText();
	}

	private static String query(String sql) throws Exception {
		// Opens its own connection from DatabaseUtil and closes it with the result set.
		try (Connection conn = DatabaseUtil.getConnection(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			StringBuilder rows = new StringBuilder();
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// Every column of every row is appended with a single space in between, so a
					// multi-row result reads as one line, and a null column appears as the word
					// null.
					rows.append(rows.length() > 0 ? " " : "").append(rs.getString(i));
				}
			}
			return rows.toString();
		}
	}
}
