/*
 * Tests TallyExportResource.generateData and getGUID against a seeded database: master exports
 * (type 1) write groups and ledgers, and voucher exports (any other type) write the vouchers dated
 * inside a range. Each export is written as one XML file into a temporary tally folder. Each test
 * parses that file with XPath and compares the text it finds, in document order. The helper
 * guidRow reads back the single tallyexport_details row the resource keeps. That row shows which
 * guid was exported last and whether a master export has just stamped its time.
 */
package com.mileria.hms.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileria.core.util.DatabaseUtil;
import com.mileria.hms.TestDatabase;

import jakarta.ws.rs.core.MultivaluedHashMap;

/**
 * Tally export: the master file (groups and ledgers), the voucher file of a date range, and the
 * guid of the last export. Branch 1 "City Hospital"; groups Patients (22), Suppliers (21) and
 * Cash in Hand (27); ledgers Cash Account, Ravi Kumar (patient) and Medi Supplies (supplier).
 */
public class TallyExportResourceTest {

	/**
	 * Compared verbatim with the whole answer, so key order and the message text must match
	 * exactly.
	 */
	private static final String SUCCESS = "{\"result\":\"Success\",\"message\":\"XML Generated Successfully\"}";

	/**
	 * JUnit makes a fresh directory per test, so the tally folder starts empty every time, which
	 * written() relies on.
	 */
	@TempDir
	Path temp;
	/**
	 * The folder exports are written into; it must exist before an export runs, as the last test
	 * shows by deleting it.
	 */
	File tally;

	@BeforeEach
	void load() throws Exception {
		// the file goes to ${catalina.home}/../tally
		Files.createDirectories(temp.resolve("home"));
		// Created as a sibling of home so that catalina.home/../tally resolves to this folder.
		tally = Files.createDirectories(temp.resolve("tally")).toFile();
		// A JVM-wide property, set again before every test because each test has its own temporary
		// directory.
		System.setProperty("catalina.home", temp.resolve("home").toString());
		TestDatabase.load();
		// Ledger 1 has a recent change time, ledger 2 an earlier one and ledger 3 none; the later
		// tests store an export time that falls between the first two.
		TestDatabase.exec("insert into branch_master (branchcode,branchname) values (1,'City Hospital')",
				"insert into account_group (ag_code,ag_name) values (21,'Suppliers'),(22,'Patients'),(27,'Cash in Hand')",
				"insert into ledger_master (lm_code,lm_name,lm_groupcode,lm_creditdays,lm_balance,lm_updated_date) values (1,'Cash Account',27,0,1000.00,'2026-06-10 10:00:00'),"
						+ "(2,'Ravi Kumar',22,30,1500.50,'2026-05-20 10:00:00'),(3,'Medi Supplies',21,45,-200.00,null)");
	}

	/**
	 * Builds the single form field "data" as raw JSON with operation ADD; the arguments are
	 * spliced in unescaped, so they must not contain quotes, and the dates are day/month/year.
	 */
	private String export(String type, String guid, String from, String to) {
		MultivaluedHashMap<String, String> form = new MultivaluedHashMap<>();
		form.add("data", "{\"operation\":\"ADD\",\"savedata\":{\"type\":\"" + type + "\",\"branchcode\":\"1\",\"guid\":\""
				+ guid + "\",\"fromdate\":\"" + from + "\",\"todate\":\"" + to + "\"}}");
		return new TallyExportResource().generateData(form, null);
	}

	/** The one file written, parsed. */
	private Document written(String prefix) throws Exception {
		// Exactly one file must be present, so a test that exports twice has to empty the folder
		// in between.
		File[] files = tally.listFiles();
		assertEquals(1, files.length);
		assertEquals(true, files[0].getName().startsWith(prefix) && files[0].getName().endsWith(".xml"));
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(files[0]);
	}

	/**
	 * Attribute nodes give their value as text content, and a union path returns its nodes in
	 * document order, not in the order of its parts.
	 */
	private static List<String> texts(Document doc, String path) throws Exception {
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList nodes = (NodeList) xpath.evaluate(path, doc, XPathConstants.NODESET);
		List<String> list = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++)
			list.add(nodes.item(i).getTextContent());
		return list;
	}

	/** The result field of a JSON answer. */
	private static String result(String answer) throws Exception {
		// An answer without a result field makes get return null, so the call throws and the test
		// fails.
		return new ObjectMapper().readTree(answer).get("result").asText();
	}

	/**
	 * Answers "count guid flag": max of the comparison is 1 only if some row's master time lies
	 * within the last minute. With no rows the answer is "0 null 0", because getString gives null
	 * and getInt gives 0.
	 */
	private static String guidRow() throws Exception {
		try (Connection conn = DatabaseUtil.getConnection();
				ResultSet rs = conn.createStatement().executeQuery(
						"select count(*), max(td_guid), max(td_masterupdatedt>now()-interval 1 minute) from tallyexport_details")) {
			rs.next();
			return rs.getInt(1) + " " + rs.getString(2) + " " + rs.getInt(3);
		}
	}

	@Test
	void masterExportWritesGroupsAndLedgers() throws Exception {
		assertEquals(SUCCESS, export("1", "C0FFEE", "", ""));
		Document doc = written("HMS_Ledger_");
		assertEquals(List.of("City Hospital"), texts(doc, "//SVCURRENTCOMPANY"));
		// Groups come out in code order 21, 22, 27, and each one's PARENT is the fixed parent the
		// export writes for it.
		assertEquals(List.of("Suppliers", "Patients", "Cash in Hand"), texts(doc, "//GROUP/@NAME"));
		assertEquals(List.of("Sundry Creditors", "Sundry Debtors", "Current Assets"), texts(doc, "//GROUP/PARENT"));
		// a guid never exported before: only the ledger never changed
		assertEquals(List.of("Medi Supplies"), texts(doc, "//LEDGER/@NAME"));
		// Only one ledger is written, so the union yields its parent, credit days and opening
		// balance in element order.
		assertEquals(List.of("Suppliers", "45", "-200.00"),
				texts(doc, "//LEDGER/PARENT|//LEDGER/BILLCREDITPERIOD|//LEDGER/OPENINGBALANCE"));
		// One row holds the guid, and its master time was set by this export.
		assertEquals("1 C0FFEE 1", guidRow());
	}

	@Test
	void voucherExportWritesVouchersOfTheRange() throws Exception {
		TestDatabase.exec("insert into voucher_header (vh_no,branchcode,vh_type,vh_date,vh_primary_code,vh_remarks) values (101,1,1,'2026-06-05',2,'Advance from patient')",
				"insert into voucher_detail (branchcode,vd_no,vd_sno,vd_ledger_code,vd_dramount,vd_cramount) values (1,101,1,1,500.00,0),(1,101,2,2,0,500.00)");
		assertEquals(SUCCESS, export("2", "C0FFEE", "01/06/2026", "30/06/2026"));
		Document doc = written("HMS_Voucher_");
		assertEquals(List.of("101"), texts(doc, "//VOUCHER/VOUCHERNUMBER"));
		assertEquals(List.of("Cash Account", "Ravi Kumar"), texts(doc, "//VOUCHER/ALLLEDGERENTRIES.LIST/LEDGERNAME"));
		// the guid is kept, with no master export time
		assertEquals("1 C0FFEE 0", guidRow());
	}

	@Test
	void getGuidAnswersTheGuidOfTheLastExport() throws Exception {
		// With no row yet, the answer is an empty JSON object.
		assertEquals("{}", new TallyExportResource().getGUID(null, null));
		export("1", "FIRST", "", "");
		export("2", "SECOND", "01/06/2026", "30/06/2026");
		// The voucher export replaced the guid, but the count stays 1, so the same row is reused;
		// its master flag is still 1 from the first export.
		assertEquals("{\"guid\":\"SECOND\"}", new TallyExportResource().getGUID(null, null));
		assertEquals("1 SECOND 1", guidRow());
	}

	@Test
	void ledgersOnlyThoseChangedSinceTheGuidsLastExport() throws Exception {
		// The stored master time lies after ledger 2's change and before ledger 1's.
		TestDatabase.exec("insert into tallyexport_details (td_guid,td_masterupdatedt,td_branchcode) values ('C0FFEE','2026-06-01 00:00:00',1)");
		assertEquals(SUCCESS, export("1", "C0FFEE", "", ""));
		// Ravi Kumar changed before the last export; Medi Supplies has no change time
		assertEquals(List.of("Cash Account", "Medi Supplies"), texts(written("HMS_Ledger_"), "//LEDGER/@NAME"));
	}

	@Test
	void aVoucherExportKeepsTheTimeOfTheLastMasterExport() throws Exception {
		TestDatabase.exec("insert into tallyexport_details (td_guid,td_masterupdatedt,td_branchcode) values ('C0FFEE','2026-06-01 00:00:00',1)");
		// The voucher export leaves the stored master time untouched, so the master export below
		// still compares ledgers against it.
		assertEquals(SUCCESS, export("2", "C0FFEE", "01/06/2026", "30/06/2026"));
		// The voucher file is removed because written() demands a single file.
		for (File f : tally.listFiles())
			f.delete();
		// Cash Account changed after the last master export, and is still sent
		assertEquals(SUCCESS, export("1", "C0FFEE", "", ""));
		assertEquals(List.of("Cash Account", "Medi Supplies"), texts(written("HMS_Ledger_"), "//LEDGER/@NAME"));
	}

	@Test
	void exportsCloseEveryConnectionTheyOpen() throws Exception {
		// Works only because the server hands out increasing connection ids, so any connection
		// opened by the export has a larger id than this mark.
		long mark = Long.parseLong(TestDatabase.value("select connection_id()"));
		assertEquals(SUCCESS, export("1", "C0FFEE", "", ""));
		assertEquals(0, openSince(mark));
		mark = Long.parseLong(TestDatabase.value("select connection_id()"));
		assertEquals(SUCCESS, export("2", "C0FFEE", "01/06/2026", "30/06/2026"));
		assertEquals(0, openSince(mark));
	}

	/** Connections opened after the one of the given id and still open, this query's own left out. */
	private static int openSince(long id) throws Exception {
		// Leaving out connection_id() keeps the connection running this count from counting
		// itself.
		return Integer.parseInt(TestDatabase.value("select count(*) from information_schema.processlist where id>" + id + " and id<>connection_id()"));
	}

	@Test
	void vouchersOnlyWithinTheRangeWithTheirLines() throws Exception {
		// Vouchers fall the day before the range, on its first day, on its last day and the day
		// after; voucher 101's lines are inserted with sno 2 first to check line order.
		TestDatabase.exec("insert into voucher_header (vh_no,branchcode,vh_type,vh_date,vh_primary_code,vh_remarks) values (100,1,1,'2026-05-31',2,'Before'),"
				+ "(101,1,1,'2026-06-01',2,'Advance from patient'),(255,1,2,'2026-06-30',3,'Paid supplier'),"
				+ "(103,1,4,'2026-07-01',null,'After')",
				"insert into voucher_detail (branchcode,vd_no,vd_sno,vd_ledger_code,vd_dramount,vd_cramount) values (1,100,1,1,50,0),(1,100,2,2,0,50),(1,101,2,2,0,500.00),"
						+ "(1,101,1,1,500.00,0),(1,255,1,3,300.00,0),(1,255,2,1,0,300.00),(1,103,1,1,10,0),(1,103,2,3,0,10)");
		// An empty type still produces the voucher file, not the master file.
		assertEquals(SUCCESS, export("", "C0FFEE", "01/06/2026", "30/06/2026"));
		Document doc = written("HMS_Voucher_");
		assertEquals(List.of("101", "255"), texts(doc, "//VOUCHER/VOUCHERNUMBER"));
		assertEquals(List.of("Receipt", "Payment"), texts(doc, "//VOUCHER/@VCHTYPE"));
		// The guid is followed by the voucher number in lower-case hex: 101 is 65 and 255 is ff.
		assertEquals(List.of("C0FFEE-65", "C0FFEE-ff"), texts(doc, "//VOUCHER/GUID"));
		// Dates are written as yyyyMMdd, and both ends of the range are included.
		assertEquals(List.of("20260601", "20260630"), texts(doc, "//VOUCHER/DATE"));
		assertEquals(List.of("No", "No"), texts(doc, "//VOUCHER/ISCANCELLED"));
		// The party ledger is the voucher's primary code: ledger 2 for 101 and ledger 3 for 255.
		assertEquals(List.of("Ravi Kumar", "Medi Supplies"), texts(doc, "//VOUCHER/PARTYLEDGERNAME"));
		assertEquals(List.of("Advance from patient", "Paid supplier"), texts(doc, "//VOUCHER/NARRATION"));
		// lines in their order; a debit is deemed positive and written negative
		assertEquals(List.of("Cash Account", "Ravi Kumar"), texts(doc, "(//VOUCHER)[1]/ALLLEDGERENTRIES.LIST/LEDGERNAME"));
		assertEquals(List.of("Medi Supplies", "Cash Account"), texts(doc, "//VOUCHER[VOUCHERNUMBER='255']/ALLLEDGERENTRIES.LIST/LEDGERNAME"));
		assertEquals(List.of("Yes", "No", "Yes", "No"), texts(doc, "//ALLLEDGERENTRIES.LIST/ISDEEMEDPOSITIVE"));
		assertEquals(List.of("-500.00", "500.00", "-300.00", "300.00"), texts(doc, "//ALLLEDGERENTRIES.LIST/AMOUNT"));
		// Yes marks the line whose ledger is the primary code: the second line of 101 (ledger 2)
		// and the first line of 255 (ledger 3).
		assertEquals(List.of("No", "Yes", "Yes", "No"), texts(doc, "//ALLLEDGERENTRIES.LIST/ISPARTYLEDGER"));
	}

	@Test
	void aVoucherWithoutRemarksHasAnEmptyNarration() throws Exception {
		TestDatabase.exec("insert into voucher_header (vh_no,branchcode,vh_type,vh_date,vh_primary_code,vh_remarks) values (101,1,1,'2026-06-05',2,null),(102,1,1,'2026-06-06',2,'Advance from patient')",
				"insert into voucher_detail (branchcode,vd_no,vd_sno,vd_ledger_code,vd_dramount,vd_cramount) values (1,101,1,1,500.00,0),(1,101,2,2,0,500.00),(1,102,1,1,100.00,0),(1,102,2,2,0,100.00)");
		assertEquals(SUCCESS, export("2", "C0FFEE", "01/06/2026", "30/06/2026"));
		Document doc = written("HMS_Voucher_");
		// A null remark becomes an empty NARRATION element rather than failing the export, and the
		// following voucher is written normally.
		assertEquals(List.of("", "Advance from patient"), texts(doc, "//VOUCHER/NARRATION"));
		assertEquals(List.of("-500.00", "500.00", "-100.00", "100.00"), texts(doc, "//ALLLEDGERENTRIES.LIST/AMOUNT"));
	}

	@Test
	void exportsThatCannotBeWrittenAnswerAnError() throws Exception {
		TestDatabase.exec("insert into voucher_header (vh_no,branchcode,vh_type,vh_date,vh_primary_code,vh_remarks) values (101,1,1,'2026-06-05',2,'Advance from patient')",
				"insert into voucher_detail (branchcode,vd_no,vd_sno,vd_ledger_code,vd_dramount,vd_cramount) values (1,101,1,1,500.00,0),(1,101,2,2,0,500.00)");
		// a request with no data
		assertEquals("Error", result(new TallyExportResource().generateData(new MultivaluedHashMap<>(), null)));
		// a from date that does not parse
		assertEquals("Error", result(export("2", "C0FFEE", "2026-06-01", "30/06/2026")));
		// a ledger with no credit days
		TestDatabase.exec("update ledger_master set lm_creditdays=null where lm_code=3");
		// The credit-days null stays in place for the next step; after each failure the export is
		// expected to answer Error rather than throw.
		assertEquals("Error", result(export("1", "C0FFEE", "", "")));
		// a voucher line whose ledger has no name
		TestDatabase.exec("update ledger_master set lm_name=null where lm_code=2");
		// Ledger 2 is the credit line of voucher 101, so writing that line meets a null name.
		assertEquals("Error", result(export("2", "C0FFEE", "01/06/2026", "30/06/2026")));
		// None of the four failed exports leaves a guid row behind.
		assertEquals("0 null 0", guidRow());
	}

	@Test
	void withoutTheTallyFolderTheExportAnswersAnError() throws Exception {
		// The folder is empty, so the delete succeeds and the export has nowhere to write.
		Files.delete(tally.toPath());
		String answer = export("1", "C0FFEE", "", "");
		// Only the start of the answer is fixed; the error message is shown on failure but not
		// compared.
		assertEquals(true, answer.startsWith("{\"result\":\"Error\""), answer);
		assertEquals("0 null 0", guidRow());
	}
}
