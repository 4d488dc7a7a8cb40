/*
 * JUnit 5 tests that drive Account, PharmacyAccount and ManageOutstanding with the same request
 * maps a form would send, then check the JSON answers and the rows written. Before each test,
 * setUp rebuilds both databases and seeds identical books, so voucher numbers, keys and bill
 * numbers start at 1 and the expected strings can name them. The static helpers build requests
 * (receipt, journal, bill, line), flatten query results into one string (query) and assert on
 * answers (ok, error). Unqualified tables in query resolve to the main database, as setUp's hms
 * rows being read back show; pharmacy tables are named with their database.
 */
package com.mileria.hms.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileria.core.util.DatabaseUtil;
import com.mileria.hms.TestDatabase;
import com.mileria.hms.transaction.ManageOutstanding;
import com.mileria.hms.transaction.PharmacyAccount;

/**
 * Receipts and payments with bill adjustment, ledgers, journals, outstanding bills and the
 * dashboards, in the main database and in pharmacy.
 */
public class AccountTest {

	/**
	 * Shared by all tests, both to parse the answers and to turn JSON nodes back into text for
	 * comparison.
	 */
	static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Taken fresh for each test instance. Every call in these tests goes through this object or
	 * through PharmacyAccount's instance.
	 */
	final Account account = Account.getInstance();

	/**
	 * Both databases get the same books: branch 1, groups, ledgers (1001 a billwise debtor, 1002
	 * cash, 1003 discount, 1004 bank, 1005 a billwise creditor), the receipt (1) and payment (2)
	 * config, and two open bills of 1001 (600 and 800) and one of 1005 (-500).
	 */
	@BeforeEach
	void setUp() throws Exception {
		// Rebuilding before every test keeps the tests independent of each other. The counters
		// behind the keys and voucher numbers restart, so expected values such as "1" hold
		// whatever order the tests run in.
		TestDatabase.load();
		for (String db : new String[] { "hms", "pharmacy" }) {
			// Type 1 (receipt) credits the party with total, debits cash 1002 or the bankledger
			// value for cheques with totalamt, and debits 1003 with discount. Type 2 (payment)
			// debits the party and credits cash. The cheque test shows the CQ line posted to the
			// bankledger value 1004.
			TestDatabase.exec("insert into " + db + ".branch_master (branchcode,branchname) values (1,'Main'),(2,'Town')",
					"insert into " + db + ".account_group values (21,'Creditors'),(22,'Debtors'),(27,'Cash'),(28,'Bank'),(30,'Expenses')",
					"insert into " + db + ".ledger_master (lm_code,lm_name,lm_groupcode,branchcode,lm_billwise,lm_city) values "
							+ "(1001,'Ravi Kumar',22,1,1,'Kochi'),(1002,'Cash',27,1,0,null),(1003,'Discount',30,1,0,null),"
							+ "(1004,'City Bank',28,1,0,null),(1005,'Medi Supplies',21,1,1,null)",
					"insert into " + db + ".tran_ledger_config (branchcode,tlc_tran_type,tlc_ledger_key,tlc_ledger_type,tlc_ledger_code,tlc_crdr,tlc_amount,tlc_groupcode) values "
							+ "(1,1,'','account','','Cr','total',22),(1,1,'mode','CA','1002','Dr','totalamt',27),"
							+ "(1,1,'mode','CQ','bankledger','Dr','totalamt',28),(1,1,'','','1003','Dr','discount',30),"
							+ "(1,2,'','account','','Dr','total',21),(1,2,'mode','CA','1002','Cr','totalamt',27)",
					"insert into " + db + ".outstanding_detail (osd_no,branchcode,osd_account,osd_billno,osd_billdate,osd_billamount,osd_discamount,osd_type,"
							+ "osd_amount,osd_received,osd_total_recd,osd_balance,osd_duedate,osd_status,osd_partytype,osd_tranno,osd_trantype) values "
							+ "(1,1,1001,'B1','2026-11-01',600,0,'R',600,0,0,600,'2026-11-01','Pending',1,501,11),"
							+ "(2,1,1001,'B2','2026-11-05',800,0,'R',800,0,0,800,'2026-11-05','Pending',1,502,11),"
							+ "(3,1,1005,'P1','2026-11-02',500,0,'P',-500,0,0,-500,'2026-11-02','Pending',2,503,12)");
		}
	}

	/**
	 * One outstanding_data row of 11 strings, in the layout getTransaction returns. Index 7 is
	 * "true", 8 is the amount to adjust, 9 is the osd_no and 10 is the bill type. The blanks are
	 * slots that getTransaction fills with bill details when reading back.
	 */
	static List<String> bill(String osdNo, String type, String amount) {
		return new ArrayList<String>(Arrays.asList("1", "", "", "", "", "", "", "true", amount, osdNo, type));
	}

	/**
	 * trantype "2" is a payment and goes to creditor 1005; any other value goes to debtor 1001.
	 * total and totalamt are equal because discount and charges are 0, so tests that want a
	 * discount overwrite both. Bills go under outstanding_data.v only when some are passed, so
	 * receipt("1", "700") makes an on-account receipt.
	 */
	static Map<String, Object> receipt(String trantype, String total, List<?>... bills) {
		Map<String, Object> d = new HashMap<String, Object>();
		d.put("branch", "1");
		d.put("trantype", trantype);
		d.put("trandate", "10/12/2026");
		d.put("account", "2".equals(trantype) ? "1005" : "1001");
		d.put("total", total);
		d.put("totalamt", total);
		d.put("discount", "0");
		d.put("charges", "0");
		d.put("mode", "CA");
		d.put("remarks", "Receipt");
		d.put("bankledger", "0");
		d.put("user_id", "7");
		if (bills.length > 0) {
			Map<String, Object> o = new HashMap<String, Object>();
			o.put("v", new ArrayList<Object>(Arrays.asList(bills)));
			d.put("outstanding_data", o);
		}
		return d;
	}

	/**
	 * Unlike receipt, it carries no totals; each line holds its own debit and credit.
	 */
	static Map<String, Object> journal(String trantype, List<?>... lines) {
		Map<String, Object> d = new HashMap<String, Object>();
		d.put("branch", "1");
		d.put("trantype", trantype);
		d.put("trandate", "10/12/2026");
		d.put("mode", "CA");
		d.put("remarks", "Journal");
		d.put("user_id", "7");
		Map<String, Object> l = new HashMap<String, Object>();
		l.put("v", new ArrayList<Object>(Arrays.asList(lines)));
		d.put("ledgers_data", l);
		return d;
	}

	/**
	 * The argument order matches the arrays getVoucher returns, where the ledger becomes a
	 * value/code object.
	 */
	static List<String> line(String sno, String crdr, String ledger, String dr, String cr, String billwise, String group) {
		return new ArrayList<String>(Arrays.asList(sno, crdr, ledger, dr, cr, billwise, group));
	}

	/**
	 * Columns are joined by "," and rows by ";": the first column of every row after the first is
	 * prefixed with ";". Two rows (600.00, 0.00) and (400.00, 400.00) give
	 * "600.00,0.00;400.00,400.00". No rows give "", and SQL NULL prints as "null".
	 */
	static String query(String sql) throws Exception {
		try (Connection conn = DatabaseUtil.getConnection(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			StringBuilder b = new StringBuilder();
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					b.append(i > 1 ? "," : b.length() > 0 ? ";" : "").append(rs.getString(i));
				}
			}
			return b.toString();
		}
	}

	/**
	 * The raw answer is the assertion message, so a failure shows the server's error text.
	 */
	static JsonNode ok(String result) throws Exception {
		JsonNode n = JSON.readTree(result);
		assertEquals("Success", n.get("result").asText(), result);
		return n;
	}

	/** The message is not escaped, so an answer with quotes in it is not valid JSON. */
	static void error(String result) {
		// Only the fixed prefix is checked, because the text after "[" depends on the error
		// raised.
		assertTrue(result.startsWith("{\"result\":\"Error\",\"message\":\"Error while saving invoice["), result);
	}

	@Test
	void cashReceiptAgainstTwoBillsIsPostedReadBackEditedAndDeleted() throws Exception {
		// 1000 is split as 600 to B1, clearing it, and 400 to B2. key and vno are 1 because this
		// is the first voucher in freshly built books.
		JsonNode r = ok(account.addTransaction("ADD", receipt("1", "1000", bill("1", "R", "600"), bill("2", "R", "400"))));
		assertEquals("1", r.get("key").asText());
		assertEquals("1", r.get("vno").asText());
		assertEquals("1,1,1000.00,1000.00", query("select vh_no,vh_seq_no,sum(vd_dramount),sum(vd_cramount) from voucher_header "
				+ "join voucher_detail on vd_no=vh_no group by vh_no,vh_seq_no"));
		// Each line's vd_opp_ledger names the other side's ledger: the credit to 1001 points at
		// 1002, and the debit to 1002 points at 1001.
		assertEquals("1,Cr,1001,0.00,1000.00,1002;2,Dr,1002,1000.00,0.00,1001",
				query("select vd_sno,vd_type,vd_ledger_code,vd_dramount,vd_cramount,vd_opp_ledger from voucher_detail order by vd_sno"));
		assertEquals("1,RE,1,1001,1,1,Created,Cash", query("select ah_no,ah_prefix,ah_seqno,ah_primary_ac,ah_ref_no,ah_vh_no,ah_status,ah_cheque_type from account_header"));
		assertEquals("1,600.00;2,400.00", query("select abd_osd_no,abd_amount from adjusted_bill_detail order by abd_osd_no"));
		// B1: 600 received leaves 0. B2: 800 − 400 leaves 400.
		assertEquals("600.00,0.00;400.00,400.00", query("select osd_total_recd,osd_balance from outstanding_detail where osd_account=1001 order by osd_no"));

		JsonNode t = JSON.readTree(account.getTransaction("1"));
		assertEquals("1001", t.at("/account/code").asText());
		assertEquals("Ravi Kumar", t.at("/account/value").asText());
		assertEquals("1000.00", t.get("totalamt").asText());
		assertEquals("10/12/2026", t.get("trandate").asText());
		// The bill amounts come back with one decimal ("600.0") but the adjusted amount with two
		// ("600.00"). The date is turned from the stored 2026-11-01 into 01/11/2026.
		assertEquals("[\"1\",\"B1\",\"01/11/2026\",\"600.0\",\"0.0\",\"600.0\",\"600.00\",\"true\",\"600.00\",\"1\",\"R\"]",
				t.at("/outstanding_data/0").toString());
		assertEquals("true", t.at("/outstanding_data/1/7").asText());

		// The edit form sends back what getTransaction gave, with the amounts changed.
		Map<String, Object> edit = receipt("1", "300", bill("1", "R", "300"));
		// These four fields from the read-back locate the header, the voucher and the account rows
		// that the edit replaces. The rest of the map is a new receipt of 300.
		for (String f : new String[] { "code", "refno", "acrefno", "acno" }) {
			edit.put(f, t.get(f).asText());
		}
		ok(account.modifyTransaction(edit));
		// The old 600/400 adjustments are undone before the new 300 is applied. B1 goes from 600
		// to 300 received with a balance of 300, and B2 returns to 0 received and a balance of
		// 800.
		assertEquals("300.00,300.00;0.00,800.00", query("select osd_total_recd,osd_balance from outstanding_detail where osd_account=1001 order by osd_no"));
		assertEquals("1,300.00", query("select abd_osd_no,abd_amount from adjusted_bill_detail"));
		// The header keeps number 1 and is marked Edited with the new net amount, rather than
		// being replaced by a second header.
		assertEquals("1,Edited,300.00", query("select ah_no,ah_status,ah_net_amount from account_header"));
		assertEquals("300.00,300.00", query("select sum(vd_dramount),sum(vd_cramount) from voucher_detail where vd_no=1"));

		// Delete takes the same keys as the edit, puts both bills back to their seeded balances,
		// and leaves no header, adjustment or voucher rows.
		ok(account.deleteTransaction(edit));
		assertEquals("0.00,600.00;0.00,800.00", query("select osd_total_recd,osd_balance from outstanding_detail where osd_account=1001 order by osd_no"));
		assertEquals("0,0,0,0", query("select (select count(*) from account_header),(select count(*) from adjusted_bill_detail),"
				+ "(select count(*) from voucher_header),(select count(*) from voucher_detail)"));
	}

	@Test
	void ledgerIsAddedReadAndChanged() throws Exception {
		Map<String, Object> l = new HashMap<String, Object>();
		// Code "0" is sent for a new ledger. The service answers with code 1 although ledgers
		// 1001–1005 already exist, so the code is not one above the highest present.
		for (String[] kv : new String[][] { { "code", "0" }, { "name", "Anil Traders" }, { "city", "Thrissur" }, { "group", "21" },
				{ "branch", "1" }, { "billwise", "1" }, { "creditdays", "30" }, { "creditlimit", "5000" }, { "opening", "250" },
				{ "status", "Active" }, { "taxno", "TX1" } }) {
			l.put(kv[0], kv[1]);
		}
		String code = ok(account.addAccountWrapper(l)).get("code").asText();
		assertEquals("1", code);
		JsonNode g = JSON.readTree(account.getLedger(code));
		assertEquals("Anil Traders", g.get("name").asText());
		// Group and branch come back as value/code objects, the name looked up from the stored
		// code.
		assertEquals("{\"value\":\"Creditors\",\"code\":\"21\"}", g.get("group").toString());
		assertEquals("{\"value\":\"Main\",\"code\":\"1\"}", g.get("branch").toString());
		assertEquals("250.00", g.get("opening").asText());

		l.put("code", code);
		l.put("name", "Anil Traders Ltd");
		// A null branch on modify reads back as an empty string rather than as an object.
		l.put("branch", null);
		ok(account.modifyAccountWrapper(l));
		g = JSON.readTree(account.getLedger(code));
		assertEquals("Anil Traders Ltd", g.get("name").asText());
		assertEquals("\"\"", g.get("branch").toString());
		// An unknown code answers "{}" instead of an error.
		assertEquals("{}", account.getLedger("999"));
	}

	@Test
	void billwiseJournalCreatesItsOutstandingRowThatGetOutstandingLists() throws Exception {
		// The debit line to 1001 is flagged billwise ("1"), so the journal writes a receivable R
		// row of 500. It has trantype 3030 and partytype 1, and its bill number is the voucher's
		// seq "1", also written into the remarks.
		JsonNode r = ok(account.addJournal("ADD", journal("1", line("1", "Dr", "1001", "500", "0", "1", "22"),
				line("2", "Cr", "1003", "0", "500", "0", "30"))));
		String key = r.get("key").asText();
		assertEquals("1,1,JO,1001", query("select vh_no,vh_seq_no,vh_prefix,vh_primary_code from voucher_header"));
		assertEquals("1,R,500.00,500.00,3030,1,Bill No:1", query("select osd_billno,osd_type,osd_amount,osd_balance,osd_trantype,osd_partytype,osd_remarks "
				+ "from outstanding_detail where osd_tranno=" + key));

		// The list holds B1, B2 and the new journal bill. The journal bill is at index 2, with
		// bill no "1", the journal's date 10/12/2026 and its balance of 500.00 at index 6.
		JsonNode o = JSON.readTree(ManageOutstanding.getOutstanding("1001", "1"));
		assertEquals("{\"value\":\"Ravi Kumar\",\"code\":\"1001\"}", o.get("account").toString());
		assertEquals(3, o.get("outstanding_data").size());
		assertEquals("1", o.at("/outstanding_data/2/1").asText());
		assertEquals("10/12/2026", o.at("/outstanding_data/2/2").asText());
		assertEquals("500.00", o.at("/outstanding_data/2/6").asText());

		JsonNode v = JSON.readTree(account.getVoucher("1", key));
		assertEquals("{\"value\":\"Ravi Kumar\",\"code\":\"1001\"}", v.at("/ledgers_data/0/2").toString());
		// The non-billwise discount line comes back with flag "0" and group "30", as sent.
		assertEquals("[\"2\",\"Cr\",{\"value\":\"Discount\",\"code\":\"1003\"},\"0.00\",\"500.00\",\"0\",\"30\"]", v.at("/ledgers_data/1").toString());
		assertEquals("10/12/2026", v.get("trandate").asText());
	}

	@Test
	void pharmacyReceiptJournalAndLedgerUseThePharmacyBooks() throws Exception {
		PharmacyAccount pharmacy = PharmacyAccount.getInstance();
		String res;
		// This addTransaction takes the caller's connection, so the test switches off autocommit
		// and commits itself. query opens another connection and sees the rows only after the
		// commit.
		try (Connection conn = DatabaseUtil.getConnection()) {
			conn.setAutoCommit(false);
			res = pharmacy.addTransaction(conn, "ADD", receipt("1", "1000", bill("1", "R", "600"), bill("2", "R", "400")));
			conn.commit();
		}
		assertEquals("1", ok(res).get("key").asText());
		assertEquals("1,1000.00,1000.00", query("select vh_no,sum(vd_dramount),sum(vd_cramount) from pharmacy.voucher_header join pharmacy.voucher_detail on vd_no=vh_no group by vh_no"));
		assertEquals("1,RE,1001,1", query("select ah_no,ah_prefix,ah_primary_ac,ah_vh_no from pharmacy.account_header"));
		assertEquals("1,600.00;2,400.00", query("select abd_osd_no,abd_amount from pharmacy.adjusted_bill_detail order by abd_osd_no"));
		// Every count in the main database stays 0, so the pharmacy receipt wrote only to the
		// pharmacy tables.
		assertEquals("0,0,0", query("select (select count(*) from hms.voucher_header),(select count(*) from hms.account_header),(select count(*) from hms.adjusted_bill_detail)"));

		JsonNode t = JSON.readTree(pharmacy.getTransaction("1"));
		assertEquals("{\"value\":\"Ravi Kumar\",\"code\":\"1001\"}", t.get("account").toString());
		assertEquals("600.00", t.at("/outstanding_data/0/8").asText());
		assertEquals("Ravi Kumar", JSON.readTree(pharmacy.getLedger("1001")).get("name").asText());

		JsonNode j = ok(pharmacy.addJournal("ADD", journal("1", line("1", "Dr", "1001", "250", "0", "1", "22"),
				line("2", "Cr", "1003", "0", "250", "0", "30"))));
		// The journal gets vh_no and vh_seq_no 2 after the receipt's 1, so receipts and journals
		// draw both numbers from the same counters.
		assertEquals("2,2,JO", query("select vh_no,vh_seq_no,vh_prefix from pharmacy.voucher_header where vh_no=" + j.get("key").asText()));
		// ManageOutstanding's SQL names no database, so the outstanding row goes to the main one.
		assertEquals("R,250.00,3030", query("select osd_type,osd_balance,osd_trantype from hms.outstanding_detail where osd_tranno=2"));
	}

	@Test
	void dashboardsAnswer() throws Exception {
		// Patient 1 is active, added today and MLC; patient 2 is active and sponsored, added three
		// days ago; patient 3 is inactive. That gives one admission today, one MLC, two patients
		// in total and one sponsored. Bills 1 and 2 have status 1 and are split by patient code
		// into ip 300 and op 200, while bill 3 has status 2 and is not counted.
		TestDatabase.exec("insert into doctor_master (dr_code,dr_name) values (1,'Dr Mehta')", "insert into ins_company_master (icm_code,icm_name) values (1,'Star Health')",
				"insert into patient_master (pam_code,pam_status,pam_mlc,pam_account_type,pam_consulting_dr,pam_sponsor_code,pam_added_date) values "
						+ "(1,1,1,'Cash',1,null,now()),(2,1,0,'Sponsor',1,1,now() - interval 3 day),(3,0,1,'Cash',1,null,now())",
				"insert into ward_master (wm_branchcode,wm_code,wm_wardname) values (1,1,'General')", "insert into room_master (rm_branchcode,rm_code,rm_wardcode,rm_occupstatus) values (1,1,1,1),(1,2,1,0),(1,3,1,0)",
				"insert into bill_header (bh_no,bh_branchcode,bh_patient_code,bh_total_amount,bh_cash_amount,bh_credit_amount,bh_card_amount,bh_sponsor_amount,bh_status,bh_added_date) values "
						+ "(1,1,1,300,300,0,0,0,1,now()),(2,1,0,200,100,0,100,0,1,now()),(3,1,0,900,900,0,0,0,2,now())",
				"insert into discharge_header (dh_no,dh_branchcode,dh_cash_amount,dh_card_amount,dh_sponsor_amount,dh_total_payable,dh_added_date) values (1,1,1000,0,500,1500,now())",
				"insert into sales_header (sh_date,sh_net_amount,sh_order_type) values (now(),120.50,'SO'),(now(),79.50,'CS'),(now() - interval 1 day,50,'SO')",
				"insert into sales_order_header (soh_date,soh_status) values (now(),'P'),(now() - interval 1 day,'P'),(now(),'C')");
		JsonNode d = JSON.readTree(account.getDashBoardInfo());
		assertEquals("1", d.get("todayadmission").asText());
		assertEquals("1", d.get("mlc").asText());
		assertEquals("2", d.get("totalpatients").asText());
		assertEquals("1", d.get("Sponsor").asText());
		assertEquals("[{\"doctorname\":\"Dr Mehta\",\"patients\":\"2\"}]", d.get("drwisepatients").toString());
		assertEquals("[{\"sponsors\":\"Star Health\",\"patients\":\"1\"}]", d.get("sponsorstatus").toString());
		assertEquals("[{\"branchname\":\"Main\",\"ward\":\"General\",\"occupied\":\"1\",\"free\":\"2\"}]", d.get("roomstatus").toString());
		assertEquals("[{\"branch\":\"Main\",\"ip\":\"300.00\",\"op\":\"200.00\"}]", d.get("labs").toString());
		// The lab tender total 500.00 is the sum of the two status-1 bills, 300 + 200.
		assertEquals("500.00", d.at("/labstender/0/total").asText());
		assertEquals("1500.00", d.at("/dischargedetails/0/total").asText());
		// Each sponsor and each branch gets its own row.
		TestDatabase.exec("insert into ins_company_master (icm_code,icm_name) values (2,'Care Plus')",
				"insert into patient_master (pam_code,pam_status,pam_mlc,pam_account_type,pam_consulting_dr,pam_sponsor_code,pam_added_date) values (4,1,0,'Sponsor',1,2,now()),(5,1,0,'Sponsor',1,2,now())",
				"insert into discharge_header (dh_no,dh_branchcode,dh_cash_amount,dh_card_amount,dh_sponsor_amount,dh_total_payable,dh_added_date) values (2,2,200,0,0,200,now())");
		d = JSON.readTree(account.getDashBoardInfo());
		assertEquals("[{\"sponsors\":\"Care Plus\",\"patients\":\"2\"},{\"sponsors\":\"Star Health\",\"patients\":\"1\"}]", d.get("sponsorstatus").toString());
		assertEquals("Main,1500.00,Town,200.00", d.at("/dischargedetails/0/branch").asText() + "," + d.at("/dischargedetails/0/total").asText() + ","
				+ d.at("/dischargedetails/1/branch").asText() + "," + d.at("/dischargedetails/1/total").asText());

		JsonNode p = JSON.readTree(PharmacyAccount.getInstance().getDashBoardInfo());
		// todaysales is today's 120.50 + 79.50. The day-old sale of 50 is left out. Order counts
		// come back with two decimals.
		assertEquals("{\"todaysales\":\"200.00\",\"neworders\":\"2.00\",\"orderprocessed\":\"1.00\",\"pendingorder\":\"2.00\"}", p.toString());
	}

	@Test
	void paymentsAndOnAccountReceiptsFollowTheSignAndBillwiseRules() throws Exception {
		// A payment adjusts a payable (P) bill with the amount negated, which brings its negative
		// balance towards zero.
		ok(account.addTransaction("ADD", receipt("2", "300", bill("3", "P", "300"))));
		// A payment gets prefix PA, type 2 and party 1005, from the trantype "2" branch of
		// receipt.
		assertEquals("PA,2,1005", query("select ah_prefix,ah_type,ah_primary_ac from account_header"));
		assertEquals("-300.00", query("select abd_amount from adjusted_bill_detail"));
		// Received −300 moves the −500 balance to −200.
		assertEquals("-300.00,-200.00", query("select osd_total_recd,osd_balance from outstanding_detail where osd_no=3"));
		// The payment's lines follow the type 2 config: debit the party, credit cash 1002.
		assertEquals("Dr,1005,300.00;Cr,1002,300.00", query("select vd_type,vd_ledger_code,vd_dramount+vd_cramount from voucher_detail order by vd_sno"));

		// A billwise account paid with no bills sent gets an on-account row, which edit updates.
		JsonNode r = ok(account.addTransaction("ADD", receipt("1", "700")));
		String key = r.get("key").asText();
		// This is the second voucher, so the on-account row's bill number and remarks use "2". It
		// is a receivable of 700 with trantype 3010.
		assertEquals("2,R,700.00,700.00,3010,1,Bill No:2", query("select osd_billno,osd_type,osd_amount,osd_balance,osd_trantype,osd_partytype,osd_remarks "
				+ "from outstanding_detail where osd_tranno=" + key + " and osd_trantype=3010"));
		Map<String, Object> edit = receipt("1", "900");
		edit.put("code", key);
		edit.put("refno", r.get("billno").asText());
		edit.put("acrefno", query("select ah_ref_no from account_header where ah_no=" + key));
		edit.put("acno", r.get("vno").asText());
		ok(account.modifyTransaction(edit));
		// The edit changes the existing 3010 row in place to 900. No second row appears, and the
		// following check confirms no extra voucher header.
		assertEquals("900.00,900.00", query("select osd_amount,osd_balance from outstanding_detail where osd_tranno=" + key + " and osd_trantype=3010"));
		assertEquals("2,2", query("select count(*),count(distinct vh_no) from voucher_header"));
	}

	@Test
	void chequeReceiptTakesTheKeyedBankLineAndTheDiscountAndPrints() throws Exception {
		Map<String, Object> d = receipt("1", "1000", bill("1", "R", "600"), bill("2", "R", "400"));
		// With a discount of 50, the 950 received plus the discount still settles the 1000 of
		// bills.
		d.put("totalamt", "950");
		d.put("discount", "50");
		d.put("mode", "CQ");
		d.put("bankledger", "1004");
		d.put("chequeno", "CH77");
		d.put("chequedate", "09/12/2026");
		d.put("bankname", "City Bank");
		String vno = ok(account.addTransaction("ADD", d)).get("vno").asText();
		// Three lines come from the type 1 config: the party is credited with the total, the bank
		// ledger is debited with totalamt, and discount ledger 1003 is debited with the discount.
		assertEquals("1,Cr,1001,1000.00;2,Dr,1004,950.00;3,Dr,1003,50.00",
				query("select vd_sno,vd_type,vd_ledger_code,vd_dramount+vd_cramount from voucher_detail order by vd_sno"));
		// The dd/MM/yyyy cheque date is stored as 2026-12-09, and mode CQ is recorded as "Cheque"
		// (CA gave "Cash").
		assertEquals("CH77,2026-12-09,Cheque,1004", query("select ah_cheque_no,ah_cheque_date,ah_cheque_type,ah_bank_ledger from account_header"));
		JsonNode t = JSON.readTree(account.getTransaction("1"));
		assertEquals("09/12/2026", t.get("chequedate").asText());
		assertEquals("{\"value\":\"City Bank\",\"code\":\"1004\"}", t.get("bankledger").toString());

		JsonNode p = JSON.readTree(account.getVoucherForPrint("1", vno));
		assertEquals("Receipt", p.get("vtype").asText());
		assertEquals("Ravi Kumar", p.get("partyname").asText());
		// The printed voucher amount is totalamt, 950, not the 1000 total.
		assertEquals("950.00", p.get("voucheramount").asText());
		assertEquals("City Bank", p.get("bankname").asText());
		assertEquals("[{\"invoiceno\":\"B1\",\"invoicedate\":\"01/11/2026\",\"amount\":\"600.00\"},"
				+ "{\"invoiceno\":\"B2\",\"invoicedate\":\"05/11/2026\",\"amount\":\"400.00\"}]", p.get("bills").toString());
	}

	@Test
	void aFailedSaveLeavesNothingBehind() throws Exception {
		// The bad amount is met after the voucher and the header are written.
		error(account.addTransaction("ADD", receipt("1", "1000", bill("1", "R", "600"), bill("2", "R", "x"))));
		Map<String, Object> noAmount = receipt("1", "1000");
		// A receipt with no discount field fails to save, so callers must always send discount.
		noAmount.remove("discount");
		error(account.addTransaction("ADD", noAmount));
		Map<String, Object> badDate = journal("1", line("1", "Dr", "1001", "10", "0", "1", "22"), line("2", "Cr", "1002", "0", "10", "0", "27"));
		// A yyyy-MM-dd date is refused; the journal expects dd/MM/yyyy as sent by the journal
		// helper.
		badDate.put("trandate", "2026-12-10");
		error(account.addJournal("ADD", badDate));
		// After three failed saves there are no voucher, header or adjustment rows. Both sequence
		// tables still sum to 0, and B1 and B2 are unchanged, so each failed save left neither
		// rows nor used numbers behind.
		assertEquals("0,0,0,0,0,0;0.00,600.00;0.00,800.00", query("select (select count(*) from voucher_header),(select count(*) from voucher_detail),"
				+ "(select count(*) from account_header),(select count(*) from adjusted_bill_detail),(select sum(seq_no) from tran_seq_no),"
				+ "(select sum(seq_no) from tran_acc_seq_no)") + ";" + query("select osd_total_recd,osd_balance from outstanding_detail where osd_account=1001"));
	}

	@Test
	void journalOutstandingRowsFollowEditsAndReceipts() throws Exception {
		// A credit line to a billwise ledger is a payable: type P, amount negated.
		ok(account.addJournal("ADD", journal("1", line("1", "Dr", "1003", "400", "0", "0", "30"), line("2", "Cr", "1005", "0", "400", "1", "21"))));
		// partytype 2 marks the payable side, matching the seeded creditor bill.
		assertEquals("1005,P,-400.00,-400.00,2", query("select osd_account,osd_type,osd_amount,osd_balance,osd_partytype from outstanding_detail where osd_trantype=3030"));
		JsonNode r = ok(account.addJournal("ADD", journal("1", line("1", "Dr", "1001", "500", "0", "1", "22"),
				line("2", "Cr", "1003", "0", "500", "0", "30"))));
		String key = r.get("key").asText();
		// Finds the R row of the second journal, whose bill number is "2", so the receipt can
		// adjust it.
		String osd = query("select osd_no from outstanding_detail where osd_tranno=" + key + " and osd_type='R'");
		ok(account.addTransaction("ADD", receipt("1", "200", bill(osd, "R", "200"))));

		// Editing the journal rebuilds the balance from the new amount less what was received.
		Map<String, Object> edit = journal("1", line("1", "Dr", "1001", "900", "0", "1", "22"), line("2", "Cr", "1003", "0", "900", "0", "30"));
		edit.put("code", key);
		edit.put("refno", r.get("billno").asText());
		ok(account.modifyJournal(edit));
		// The new amount is 900 and the 200 already received is kept, so the balance becomes 900 −
		// 200 = 700.
		assertEquals("900.00,200.00,700.00", query("select osd_amount,osd_total_recd,osd_balance from outstanding_detail where osd_no=" + osd));
		// Both voucher lines are rewritten with 900, each still naming the other ledger as its
		// opposite.
		assertEquals("1,Dr,1001,900.00,1003;2,Cr,1003,900.00,1001", query("select vd_sno,vd_type,vd_ledger_code,vd_dramount+vd_cramount,vd_opp_ledger "
				+ "from voucher_detail where vd_no=" + key + " order by vd_sno"));

		// These rows test what getOutstanding leaves out: T1 is in branch 2, C1 is Cancelled and
		// Z1 has a balance of 0.
		TestDatabase.exec("insert into outstanding_detail (branchcode,osd_account,osd_billno,osd_billdate,osd_type,osd_amount,osd_total_recd,osd_balance,osd_duedate,osd_status) values "
				+ "(2,1001,'T1','2026-10-01','R',90,0,90,'2026-10-01','Pending'),(1,1001,'C1','2026-10-02','R',50,0,50,'2026-10-02','Cancelled'),"
				+ "(1,1001,'Z1','2026-10-03','R',70,70,0,'2026-10-03','Pending')");
		JsonNode o = JSON.readTree(ManageOutstanding.getOutstanding("1001", "1"));
		// Only B1, B2 and journal bill "2" are listed for branch 1. T1, C1 and Z1 are not.
		assertEquals("B1,B2,2", o.at("/outstanding_data/0/1").asText() + "," + o.at("/outstanding_data/1/1").asText() + ","
				+ o.at("/outstanding_data/2/1").asText());
		assertEquals(3, o.get("outstanding_data").size());
		JsonNode all = JSON.readTree(ManageOutstanding.getTotalOutstanding("1001"));
		// The regex drops the row's last element when it is a quoted whole number, so only the
		// shown fields are compared. The received amount prints as ".00", with no leading zero.
		assertEquals("[\"Town\",\"T1\",\"01/10/2026\",\"90.00\",\".00\",\"90.00\"]", JSON.readTree(all.at("/outstand/0").toString().replaceFirst(",\"-?\\d+\"]$", "]")).toString());
		// Across branches there are four rows, T1 added to the three above, while C1 and Z1 are
		// still left out.
		assertEquals(4, all.get("outstand").size());
		// A ledger with no open bills gets an empty array, not an error.
		assertEquals("{\"outstanding_data\":[]}", ManageOutstanding.getOutstanding("1003", "1"));
	}

	@Test
	void deletingAnOnAccountReceiptOrABillwiseJournalRemovesItsOutstandingEntry() throws Exception {
		JsonNode r = ok(account.addTransaction("ADD", receipt("1", "700")));
		Map<String, Object> receipt = receipt("1", "700");
		receipt.put("code", r.get("key").asText());
		receipt.put("refno", r.get("billno").asText());
		receipt.put("acrefno", query("select ah_ref_no from account_header where ah_no=" + r.get("key").asText()));
		receipt.put("acno", r.get("vno").asText());
		ok(account.deleteTransaction(receipt));
		// Deleting the on-account receipt removes the 3010 row that its add created.
		assertEquals("0", query("select count(*) from outstanding_detail where osd_trantype=3010"));

		Map<String, Object> j = journal("1", line("1", "Dr", "1001", "500", "0", "1", "22"), line("2", "Cr", "1003", "0", "500", "0", "30"));
		JsonNode jr = ok(account.addJournal("ADD", j));
		j.put("code", jr.get("key").asText());
		j.put("refno", jr.get("billno").asText());
		ok(account.deleteJournal(j));
		assertEquals("0", query("select count(*) from outstanding_detail where osd_trantype=3030"));

		PharmacyAccount pharmacy = PharmacyAccount.getInstance();
		Map<String, Object> pj = journal("1", line("1", "Dr", "1001", "250", "0", "1", "22"), line("2", "Cr", "1003", "0", "250", "0", "30"));
		JsonNode pr = ok(pharmacy.addJournal("ADD", pj));
		// The pharmacy journal's outstanding row lands in the main database's outstanding_detail,
		// which the unqualified table here reads.
		assertEquals("1", query("select count(*) from outstanding_detail where osd_trantype=3030"));
		pj.put("code", pr.get("key").asText());
		pj.put("refno", pr.get("billno").asText());
		ok(pharmacy.deleteJournal(pj));
		// Deleting the pharmacy journal removes that main-database row as well as its pharmacy
		// voucher header.
		assertEquals("0,0", query("select count(*),(select count(*) from pharmacy.voucher_header) from outstanding_detail where osd_trantype=3030"));
	}

	@Test
	void aChequeSavedWithoutADateLoadsWithAnEmptyDate() throws Exception {
		Map<String, Object> d = receipt("1", "300", bill("1", "R", "300"));
		d.put("mode", "CQ");
		d.put("bankledger", "1004");
		d.put("chequeno", "CH78");
		// An empty cheque date is saved without error, and both services read it back as an empty
		// string.
		d.put("chequedate", "");
		ok(account.addTransaction("ADD", d));
		JsonNode t = JSON.readTree(account.getTransaction("1"));
		assertEquals("CH78,", t.get("chequeno").asText() + "," + t.get("chequedate").asText());

		PharmacyAccount pharmacy = PharmacyAccount.getInstance();
		try (Connection conn = DatabaseUtil.getConnection()) {
			conn.setAutoCommit(false);
			// The same request map is reused; the pharmacy books have no receipt yet, so this one
			// also gets key 1.
			ok(pharmacy.addTransaction(conn, "ADD", d));
			conn.commit();
		}
		t = JSON.readTree(pharmacy.getTransaction("1"));
		assertEquals("CH78,", t.get("chequeno").asText() + "," + t.get("chequedate").asText());
	}

	@Test
	void cancellingABillWithNoReceiptsKeepsItsAmounts() throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		m.put("remarks", "Bill cancelled");
		m.put("tranno", "501");
		m.put("trantype", "11");
		try (Connection conn = DatabaseUtil.getConnection()) {
			// Cancels bill 501 of trantype 11, which has nothing received. The change is visible
			// to query's own connection without a commit in this test.
			ManageOutstanding.cancelOutstandingDetail(conn, m);
		}
		// The status becomes Cancelled while the amount and balance both stay 600.
		assertEquals("R,600.00,600.00,Cancelled", query("select osd_type,osd_amount,osd_balance,osd_status from outstanding_detail where osd_tranno=501"));
	}
}
