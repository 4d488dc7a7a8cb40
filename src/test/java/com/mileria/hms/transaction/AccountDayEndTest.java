/*
 * Tests AccountDayEnd.doDayEnd and doSalesSummary over one seeded day of bills, discharges, a
 * doctor payment and a configured query. doDayEnd posts balanced journals into voucher_header and
 * voucher_detail under a dayend_header row. It refuses any window that overlaps one already done,
 * and rolls everything back when a step fails. doSalesSummary upserts per-unit daily totals into
 * bills_summary and stamps last_updated_date. It recomputes only when bills newer than that stamp
 * exist.
 */
package com.mileria.hms.transaction;

import static com.mileria.hms.TestDatabase.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mileria.hms.TestDatabase;

class AccountDayEndTest {

	/**
	 * A full-day window in the day/month/year 12-hour form that the configured query parses with
	 * STR_TO_DATE.
	 */
	private static final String FROM = "05/03/2024 12:00 AM";
	private static final String TO = "05/03/2024 11:59 PM";

	/** Bills, a cash and a sponsored discharge, a doctor payment and one configured day-end query, all on 05/03/2024. */
	@BeforeEach
	void data() throws Exception {
		TestDatabase.load();
		// Units map to revenue ledgers 501 to 503, the card bank's charges go to ledger 41, the
		// insurer posts to 70 and TDS to 90. The configured query fills $(fromtime) and $(totime)
		// from the listed params, and its detail sends the amount column to ledger 60 Dr and 61
		// Cr.
		TestDatabase.exec(
				"insert into bu_master(bum_code,bum_buname,bum_type,bum_ahcode) values (1,'Lab',1,501),(2,'Scan',4,502),(3,'Consult',2,503)",
				"insert into card_bank_master(cbm_code,cbm_name,cbm_servchg_code) values (40,'Card bank',41)",
				"insert into ins_company_master(icm_code,icm_name,icm_ahcode) values (7,'Insurer',70)",
				"insert into patient_master(pam_branchcode,pam_code,pam_no,pam_name,pam_sponsor_code) values (1,10,'IP10','Ravi',null),(1,11,'IP11','Mala',7)",
				"insert into ledger_master(lm_code,lm_name,lm_groupcode,lm_billwise) values (80,'Dr Rao',22,1)",
				"insert into day_end_additional_config(deac_type,deac_ledger_code) values ('TDS',90)",
				"insert into bill_header(bh_branchcode,bh_no,bh_bill_no,bh_bucode,bh_bill_type,bh_status,bh_added_date,bh_cash_amount,bh_total_amount) values (1,1,1,1,2,1,'2024-03-05 10:00',100,100)",
				"insert into bill_header(bh_branchcode,bh_no,bh_bill_no,bh_bucode,bh_bill_type,bh_status,bh_added_date,bh_card_amount,bh_service_charge,bh_cardbank_code,bh_total_amount) values (1,2,2,1,2,1,'2024-03-05 10:30',105,5,40,100)",
				"insert into bill_header(bh_branchcode,bh_no,bh_bill_no,bh_bucode,bh_bill_type,bh_status,bh_added_date,bh_sponsor_amount,bh_sponsor_code,bh_claim_no,bh_patient_name,bh_service_charge,bh_cardbank_code,bh_total_amount)"
						+ " values (1,3,3,2,2,1,'2024-03-05 11:00',300,7,'C1','Anu',10,40,290)",
				"insert into bill_header(bh_branchcode,bh_no,bh_bill_no,bh_bucode,bh_bill_type,bh_status,bh_added_date,bh_credit_amount,bh_total_amount) values (1,4,4,3,1,1,'2024-03-05 12:00',250,250)",
				"insert into discharge_header(dh_branchcode,dh_no,dh_patient_code,dh_date,dh_status,dh_added_date,dh_total_rent,dh_total_pharmacy,dh_professional_charges,dh_cash_amount,dh_rent_cash)"
						+ " values (1,1,10,'2024-03-05',1,'2024-03-05 15:00',300,200,100,600,300)",
				"insert into bill_header(bh_branchcode,bh_no,bh_bill_no,bh_bucode,bh_bill_type,bh_status,bh_added_date,bh_sponsor_amount,bh_sponsor_code,bh_patient_code,bh_total_amount) values (1,6,6,1,1,1,'2024-03-05 13:00',60,7,11,60)",
				"insert into discharge_header(dh_branchcode,dh_no,dh_patient_code,dh_date,dh_status,dh_added_date,dh_total_rent,dh_total_pharmacy,dh_professional_charges,dh_sponsor_amount,dh_total_copay)"
						+ " values (1,2,11,'2024-03-05',1,'2024-03-05 16:00',100,50,50,240,20)",
				"insert into prof_payments_header(pph_no,pph_date,pph_ledger_code,pph_total_amount,pph_tds_amount,pph_total_discount,pph_net_amount) values (1,'2024-03-05',80,1000,100,0,900)",
				"insert into day_end_config_hdr(dech_id,dech_tran_type,dech_query,dech_params,dech_status) values (1,3,'select DATE_FORMAT(date(bh_added_date),''%d/%m/%Y'') trandate,''Credit bills'' remarks,sum(bh_credit_amount) amount"
						+ " from bill_header where bh_added_date>=STR_TO_DATE(''$(fromtime)'',''%d/%m/%Y %h:%i %p'') and bh_added_date<=STR_TO_DATE(''$(totime)'',''%d/%m/%Y %h:%i %p'')"
						+ " group by date(bh_added_date)','fromtime,totime',1)",
				"insert into day_end_config_dtl(decd_id,decd_sno,decd_field,decd_tran_ledger,decd_ledger_type,decd_crdr,decd_groupcode) values (1,1,'amount','60',1,'Dr',0),(1,2,'amount','61',1,'Cr',0)");
	}

	/**
	 * The day is cut from the first ten characters of the from time, and the same user id 7 is
	 * given under both key spellings.
	 */
	private static Map<String, Object> window(String from, String to) {
		Map<String, Object> p = new HashMap<>();
		p.put("fromtime", from);
		p.put("totime", to);
		p.put("trandate", from.substring(0, 10));
		p.put("branch", "1");
		p.put("user_id", "7");
		p.put("userid", "7");
		return p;
	}


	/**
	 * Every posted line as type, side, ledger, debit and credit, ordered by voucher and then by
	 * line number, so the expected list below reads in posting order.
	 */
	private static final String LINES = "select h.vh_type,d.vd_type,d.vd_ledger_code,d.vd_dramount,d.vd_cramount from voucher_header h"
			+ " inner join voucher_detail d on d.branchcode=h.branchcode and d.vd_no=h.vh_no order by h.vh_no,d.vd_sno";

	@Test
	void dayEndPostsBalancedJournalsAndRefusesTheSameWindow() throws Exception {
		String result = AccountDayEnd.doDayEnd(window(FROM, TO));
		assertTrue(result.contains("\"result\":\"Success\""), result);

		// The end time 11:59 PM is stored as 23:59:00, and the added-by user is the 7 passed in
		// the window.
		assertEquals(List.of("1|1|2024-03-05 00:00:00|2024-03-05 00:00:00|2024-03-05 23:59:00|7|1"),
				rows("select deh_id,branchcode,deh_date,deh_starttime,deh_endtime,deh_added_by,deh_status from dayend_header"));
		// every voucher balances, carries the day-end id and the day's date
		assertEquals(List.of("6|0"), rows("select count(*),sum(s<>0) from (select h.vh_no,sum(d.vd_dramount)-sum(d.vd_cramount) s"
				+ " from voucher_header h inner join voucher_detail d on d.branchcode=h.branchcode and d.vd_no=h.vh_no"
				+ " where h.vh_de_id=1 and h.vh_date='2024-03-05' group by h.vh_no) v"));
		// Worked totals: lab 200 is bills 1 and 2; card 105 is the 100 bill plus its 5 charge; the
		// claim's 300 splits into 10 charge and 290 unit. The cash discharge gives
		// 300+200+100=600. The sponsored one gives 240+20=260=100+50+50+60. The doctor payment
		// gives 1000=100+900.
		assertEquals(List.of(
				// configured query: credit bills
				"3|Dr|60|250.00|0.00", "3|Cr|61|0.00|250.00",
				// cash and card lab bills: unit net of service charge, cash 18, card bank and its charge ledger
				"1|Cr|501|0.00|200.00", "1|Dr|18|100.00|0.00", "1|Dr|40|105.00|0.00", "1|Cr|41|0.00|5.00",
				// cash discharge: rent, pharmacy, professional against cash
				"1|Cr|68|0.00|300.00", "1|Cr|69|0.00|200.00", "1|Cr|58|0.00|100.00", "1|Dr|18|600.00|0.00",
				// OP corporate claim: insurer against the card bank's charge ledger and the unit net of it
				"1|Dr|70|300.00|0.00", "1|Cr|41|0.00|10.00", "1|Cr|502|0.00|290.00",
				// sponsored discharge: insurer and copay against rent, pharmacy, professional and the IP lab bill
				"1|Dr|70|240.00|0.00", "1|Dr|249|20.00|0.00", "1|Cr|68|0.00|100.00", "1|Cr|69|0.00|50.00", "1|Cr|58|0.00|50.00",
				"1|Cr|501|0.00|60.00",
				// doctor payment: fees, TDS and the doctor's ledger
				"2|Dr|58|1000.00|0.00", "2|Cr|90|0.00|100.00", "2|Cr|80|0.00|900.00"), rows(LINES));

		// The identical window is refused.
		result = AccountDayEnd.doDayEnd(window(FROM, TO));
		assertTrue(result.contains("already done"), result);
		// A window that only overlaps the done day at its start is refused as well.
		result = AccountDayEnd.doDayEnd(window("05/03/2024 06:00 PM", "06/03/2024 06:00 AM"));
		assertTrue(result.contains("already done"), result);
		// A window lying inside the done day is refused too.
		result = AccountDayEnd.doDayEnd(window("05/03/2024 09:00 AM", "05/03/2024 05:00 PM"));
		assertTrue(result.contains("already done"), result);
		// After the refusals there is still one header and six vouchers, so a refusal writes
		// nothing.
		assertEquals(List.of("1|6"), rows("select (select count(*) from dayend_header),(select count(*) from voucher_header)"));
	}

	@Test
	void refusedAndFailedDayEndsWriteNothing() throws Exception {
		// only past dates
		String result = AccountDayEnd.doDayEnd(window(new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date())
				+ " 12:00 AM", "01/01/2099 11:59 PM"));
		// A window that starts today is refused before any query runs.
		assertTrue(result.contains("only for the previous dates"), result);
		// a failing configured query undoes every journal posted before it and the key
		TestDatabase.exec("insert into day_end_config_hdr(dech_id,dech_tran_type,dech_query,dech_params,dech_status) values (2,3,'select nosuchcolumn from ddual','',1)");
		// Config 2 runs after config 1, so journals posted earlier in this run must be rolled back
		// as well.
		result = AccountDayEnd.doDayEnd(window(FROM, TO));
		assertTrue(result.contains("\"result\":\"Failed\""), result);
		// tran_seq_no for id 17 is back at 0, so the sequence advance is undone with the journals.
		assertEquals(List.of("0|0|0|0"), rows("select (select count(*) from dayend_header),(select count(*) from voucher_header),"
				+ "(select count(*) from voucher_detail),(select seq_no from tran_seq_no where tran_id=17)"));
	}

	@Test
	void configuredLedgerRules() throws Exception {
		// one journal per result row; CD/DC take the side from the sign and post the value without it,
		// ledger type 2 names a result column,
		// zero fields post no line and an all-zero row posts no journal
		TestDatabase.exec("update day_end_config_hdr set dech_status=0",
				"insert into day_end_config_hdr(dech_id,dech_tran_type,dech_query,dech_params,dech_status) values (2,3,'select ''04/03/2024'' trandate,40 amount,-15 adj,0 nil,81 party union all"
						+ " select ''04/03/2024'',-25,15,0,82 union all select ''04/03/2024'',0,0,0,83 from ddual','',1)",
				"insert into day_end_config_dtl(decd_id,decd_sno,decd_field,decd_tran_ledger,decd_ledger_type,decd_crdr,decd_groupcode) values (2,1,'amount','party',2,'CD',0),(2,2,'adj','95',1,'DC',0),(2,3,'nil','96',1,'Dr',0)");
		String result = AccountDayEnd.doDayEnd(window("04/03/2024 12:00 AM", "04/03/2024 11:59 PM"));
		assertTrue(result.contains("\"result\":\"Success\""), result);
		// Row one: amount 40 under CD is positive and goes Cr to ledger 81, and adj -15 under DC
		// goes Cr 15. Row two reverses both sides: Dr 25 to ledger 82 and Dr 15 to ledger 95.
		assertEquals(List.of("3|Cr|81|0.00|40.00", "3|Cr|95|0.00|15.00", "3|Dr|82|25.00|0.00", "3|Dr|95|15.00|0.00"),
				rows(LINES));
	}

	@Test
	void salesSummaryUpsertsByBranchUnitAndDate() throws Exception {
		// The branch is passed as a string.
		String result = AccountDayEnd.doSalesSummary("1");
		assertTrue(result.contains("\"result\":\"Success\""), result);
		String sql = "select bs_bucode,bs_date,bs_cash_amount,bs_credit_amount,bs_sponsor_amount,bs_card_amount,bs_total_amount"
				+ " from bills_summary where bs_branchcode=1 order by bs_bucode";
		// units as billed, rent under 999, doctor fees under 1000, pharmacy (-2) left out
		assertEquals(List.of("1|2024-03-05|100.00|0.00|60.00|105.00|265.00", "2|2024-03-05|0.00|0.00|300.00|0.00|300.00",
				"3|2024-03-05|0.00|250.00|0.00|0.00|250.00", "999|2024-03-05|300.00|0.00|0.00|0.00|300.00",
				"1000|2024-03-05|100.00|0.00|50.00|0.00|150.00"), rows(sql));
		// Type 11 is stamped with the run time, which is what the next call compares bill times
		// against.
		assertEquals(1, rows("select 1 from last_updated_date where tran_type=11 and updateddate>now()-interval 1 minute").size());

		// no newer bills: nothing changes
		TestDatabase.exec("update bills_summary set bs_total_amount=0 where bs_bucode=2");
		// No bill is newer than the stamp, so the zeroed total is not recomputed.
		AccountDayEnd.doSalesSummary("1");
		assertEquals("0.00", rows("select bs_total_amount from bills_summary where bs_bucode=2").get(0));

		// a later bill for the same day updates that day's rows in place
		TestDatabase.exec("insert into bill_header(bh_branchcode,bh_no,bh_bill_no,bh_bucode,bh_bill_type,bh_status,bh_added_date,bh_cash_amount)"
				+ " values (1,7,7,1,2,1,'2024-03-05 18:00',40)", "update last_updated_date set updateddate='2024-03-05 17:00'");
		AccountDayEnd.doSalesSummary("1");
		List<String> after = rows(sql);
		assertEquals(5, after.size());
		// Unit 1 gains the new bill: cash 100+40=140 and total 265+40=305.
		assertEquals("1|2024-03-05|140.00|0.00|60.00|105.00|305.00", after.get(0));
		// Unit 2's zeroed total is back to 300, so the whole day is recomputed for every unit, not
		// just the billed one.
		assertEquals("2|2024-03-05|0.00|0.00|300.00|0.00|300.00", after.get(1));
	}
}
