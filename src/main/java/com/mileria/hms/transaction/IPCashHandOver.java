/*
 * Builds JSON reports of the inpatient cash taken by one user in one branch, drawn from billing
 * and discharge tables through SQL kept as constants. getCashSummary first asks
 * checkSessionDetails whether a stored session already overlaps the time window. If none does, it
 * totals the bills and discharges in that window, reserves a session id and a per-branch number,
 * and inserts one header row and batched detail rows in a single transaction. getCashSummaryPrint
 * rebuilds the report for a stored session from those rows, then reruns the patient queries with
 * the user and times saved in the header. getDisplayCashSummary reports one calendar day without
 * writing anything; each method opens and closes its own connection from DatabaseUtil and returns
 * the JSON as a string.
 */
package com.mileria.hms.transaction;

import com.mileria.core.util.DatabaseUtil;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Has no instance state. Callers use the three public static methods, and each method gets its own
 * connection, so no two calls share a transaction or any running totals.
 */
public class IPCashHandOver {

	// SimpleDateFormat and DecimalFormat are not thread-safe, so the methods that format make
	// their own formatters; these two are used by none.
	
	private static final SimpleDateFormat formatyyyyMMddHHmm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	private static final DecimalFormat formatInteger = new DecimalFormat("####");

	/**
	 * Sums the four payment columns of bill_header per business unit, for bills with bh_bill_type
	 * 1 and bh_status 1 in units whose bum_type is 0. The four parameters are branch, user, window
	 * start and window end, and both ends of the window are inclusive. The min and max bill
	 * numbers of each group are later stored as the detail row's start and end bill.
	 */
	private static final String advanceBillDetails = "select b.bh_bucode,bu.bum_buname,sum(bh_cash_amount) cashamount,sum(bh_card_amount) cardamount,sum(bh_sponsor_amount) sponsoramount,sum(bh_credit_amount) creditamount,max(b.bh_bill_no) maxbill,min(b.bh_bill_no) minbill "
										+ "from bill_header b inner join bu_master bu on b.bh_bucode=bu.bum_code "
										+ "where b.bh_bill_type=1 and b.bh_status=1 and bu.bum_type=0  and b.bh_branchcode=? and b.bh_added_by=? and b.bh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and b.bh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') "
										+ "group by b.bh_bucode,bu.bum_buname ";

	/**
	 * Takes the same four parameters and returns the same column aliases as advanceBillDetails, so
	 * one loop body can read either result. Its rows come from the view
	 * view_ipallusercashhandover, and creditamount is always the literal 0.
	 */
	private static final String labBillDetails = "select bh_bucode,bum_buname,sum(cashamount) cashamount,sum(cardamount) cardamount,sum(sponsoramount) sponsoramount,0 creditamount,max(bh_bill_no) maxbill,min(bh_bill_no) minbill " +
			 "from view_ipallusercashhandover where bh_branchcode=? and bh_added_by=? and bh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and bh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') group by bh_bucode,bum_buname";
	
	/**
	 * Returns one aggregate row over the user's discharges in the window. Pharmacy and rent totals
	 * are split by how the discharge was paid. A row counts as cash when cash or advance is
	 * positive and both sponsor and card are 0, as card when card is positive, and as sponsor when
	 * sponsor is positive. A discharge with both card and sponsor amounts is counted in both
	 * columns. One with none of the four amounts positive is counted in neither. Example: pharmacy
	 * 500 with card 200 and sponsor 0 adds the whole 500 to pharmacycard. Both credit columns are
	 * fixed at 0.
	 */
	private static final String dischargeDetails = "select sum(dh_total_advance) advances," +
			"sum(case when (dh_cash_amount>0 or dh_total_advance>0) and dh_sponsor_amount=0 and dh_card_amount=0 then dh_total_pharmacy else 0 end) pharmacycash," +
		    "sum(case when dh_card_amount>0 then dh_total_pharmacy else 0 end) pharmacycard," +
		    "sum(case when dh_sponsor_amount>0 then dh_total_pharmacy else 0 end) pharmacysponsor," +
		    "0 pharmacycredit,"+
		    "sum(case when (dh_cash_amount>0 or dh_total_advance>0) and dh_sponsor_amount=0 and dh_card_amount=0 then dh_total_rent else 0 end) rentcash,"+
		    "sum(case when dh_card_amount>0 then dh_total_rent else 0 end) rentcard,"+
		    "sum(case when dh_sponsor_amount>0 then dh_total_rent else 0 end) rentsponsor,"+
		    "0 rentcredit from discharge_header d " +
		    " where d.dh_status=1 and d.dh_branchcode=? and d.dh_added_by=? and d.dh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and d.dh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') ";
	
	/**
	 * Lists discharges whose sponsor amount is exactly 0, one row each. The inner join to
	 * patient_master on branch and patient code drops any discharge that has no matching patient
	 * row in the same branch.
	 */
	private static final String dischargePatientDetails = "select pm.pam_name patientname,dh_patient_no ipno,dh_total_advance advances,dh_total_copay copays,dh_total_amount totalamount,dh_total_payable,dh_total_pharmacy,dh_total_rent,dh_total_lab,dh_professional_charges from discharge_header d  inner join patient_master pm on pm.pam_branchcode=d.dh_branchcode and pm.pam_code=d.dh_patient_code where d.dh_status=1 and d.dh_sponsor_amount=0 and d.dh_branchcode=? and d.dh_added_by=? and d.dh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and d.dh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') ";

	/**
	 * Lists the discharges that have a non-zero sponsor amount. The left join keeps patients with
	 * no matching insurer row, and ifnull turns the missing name into an empty string, so
	 * sponsorname is never SQL NULL.
	 */
	private static final String dischargeSponsorPatientDetails = "select pm.pam_name patientname,dh_patient_no ipno,dh_total_advance advances,dh_total_copay copays,dh_total_amount totalamount,dh_total_payable,dh_total_pharmacy,dh_total_rent,dh_total_lab,dh_professional_charges,ifnull(i.icm_name,'') icm_name from discharge_header d  inner join patient_master pm on pm.pam_branchcode=d.dh_branchcode and pm.pam_code=d.dh_patient_code left join ins_company_master i on pm.pam_sponsor_code=i.icm_code where d.dh_status=1 and d.dh_sponsor_amount<>0 and d.dh_branchcode=? and d.dh_added_by=? and d.dh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and d.dh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') ";
	
	private static final String getUserName = "select em_name from employee_master where em_code=?";
	
	private static final String getBranchName = "select branchname from branch_master where branchcode=?";
	
	/**
	 * Increments the counter row fixed by tran_id in the SQL. selectSessionKey then reads it back
	 * on the same connection inside the same transaction, so the value read is the one after this
	 * call's increment.
	 */
	private static final String updateSessionKey = "update tran_seq_no set seq_no=seq_no+1 where tran_id=17";
	
	private static final String selectSessionKey = "select seq_no from tran_seq_no where tran_id=17";
	
	/**
	 * The per-branch counterpart of updateSessionKey. If the branch has no row, the update changes
	 * nothing, selectSessionBillNo finds no row, and the session number stays 0.
	 */
	private static final String updateSessionBillNo = "update tran_bill_seq_no set seq_no=seq_no+1 where branchcode=? and tran_id=17 ";
	
	private static final String selectSessionBillNo = "select seq_no from tran_bill_seq_no where branchcode=? and tran_id=17";
	
	/**
	 * Counts type-1 sessions of this branch and user that overlap the window. The eight parameters
	 * are the window start and end, repeated for each of three tests, and all bounds are
	 * inclusive. Example: a stored session runs 10:00 to 12:00. A window of 11:00 to 13:00 is
	 * caught by the end-time test, and 09:00 to 13:00 by the start-time test. A window of 10:30 to
	 * 11:30 is caught by the enclosing test. A window starting at exactly 12:00 is also counted.
	 */
	private static final String checkSession = "select count('x') cnt from session_closing_header where sch_branchcode=? and sch_type=1 and sch_user_id=? and ((sch_start_time>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and sch_start_time<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p')) or (sch_end_time>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and sch_end_time<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p')) or (sch_start_time<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and sch_end_time>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p'))) ";
	
	/**
	 * Binds eleven parameters. The type and status are fixed at 1 and the added date comes from
	 * the database clock. The start and end times are parsed with the same pattern as the queries,
	 * so they must use the same text format as the input window.
	 */
	private static final String insertSessionHdr = "insert into session_closing_header(sch_id,sch_no,sch_type,sch_branchcode,sch_user_id,sch_total_cash,sch_total_credit,sch_total_sponsor,sch_total_card,sch_total_cancel,sch_start_time,sch_end_time,sch_added_date,sch_status) values(?,?,1,?,?,?,?,?,?,?,STR_TO_DATE(?,'%d/%m/%Y %h:%i %p'),STR_TO_DATE(?,'%d/%m/%Y %h:%i %p'),now(),1)";
	
	/**
	 * Binds twelve parameters. scd_id and scd_no repeat the header's sch_id and sch_no, which link
	 * a detail row to its header. scd_sno gives the display order that getSessionDetail sorts by.
	 */
	private static final String insertSessionDtl = "insert into session_closing_detail(scd_id,scd_sno,scd_no,scd_branchcode,scd_bucode,scd_buname,scd_start_billno,scd_end_billno,scd_cash_amount,scd_credit_amount,scd_card_amount,scd_sponsor_amount) values(?,?,?,?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Formats the stored start and end times back into the same '%d/%m/%Y %h:%i %p' text that
	 * STR_TO_DATE reads, so getCashSummaryPrint can bind them straight into the discharge queries.
	 * Because of the inner joins, a session whose user or branch is missing from its master table
	 * returns no row.
	 */
	private static final String getSessionHeader = "select sch_id,sch_no,sch_type,sch_branchcode,branchname,sch_user_id,em_name,sch_total_cash,sch_total_card,sch_total_sponsor "+
			",sch_total_credit,DATE_FORMAT(sch_start_time,'%d/%m/%Y %h:%i %p') starttime,DATE_FORMAT(sch_end_time,'%d/%m/%Y %h:%i %p') endtime,DATE_FORMAT(s.sch_added_date,'%d/%m/%Y %h:%i %p') addeddate from session_closing_header s "+ 
			"inner join  employee_master e on s.sch_user_id=e.em_code "+   
			"inner join branch_master b on s.sch_branchcode=b.branchcode "+
			"where s.sch_type=1 and s.sch_branchcode=? and s.sch_id=?";
	
	/**
	 * Sorting by scd_sno returns the lines in the order getCashSummary added them to the batch.
	 */
	private static final String getSessionDetail = "select scd_buname,scd_cash_amount,scd_card_amount,scd_sponsor_amount,scd_credit_amount from session_closing_detail s where s.scd_branchcode=? and s.scd_id=? order by s.scd_sno asc";

	/**
	 * The one-day form of labBillDetails. It takes three parameters, and its single date string in
	 * dd/mm/yyyy form is compared against the date part of bh_added_date, so the whole calendar
	 * day matches. getDisplayCashSummary uses this as its only bill query.
	 */
	private static final String dayLabBillDetails = "select bh_bucode,bum_buname,sum(cashamount) cashamount,sum(cardamount) cardamount,sum(sponsoramount) sponsoramount,0 creditamount,max(bh_bill_no) maxbill,min(bh_bill_no) minbill " +
			 "from view_ipallusercashhandover where bh_branchcode=? and bh_added_by=? and date(bh_added_date)=STR_TO_DATE(?,'%d/%m/%Y') group by bh_bucode,bum_buname";

	/**
	 * Differs from dischargeDetails in several ways. Cash here means card and sponsor are both 0,
	 * with no test on cash or advance. Advances and copays are split by payment type. Pharmacy
	 * uses dh_pharmacy_balance, and rent is net of dh_total_discount. Example: rent 1000 with
	 * discount 100 and no card or sponsor adds 900 to rentcash. A discharge with both card and
	 * sponsor amounts lands in both the card and sponsor columns.
	 */
	private static final String dayDischargeDetails = "select sum(case when dh_card_amount=0 and dh_sponsor_amount=0 then dh_total_advance else 0 end) cashadvances,"+
													"sum(case when dh_card_amount>0 then dh_total_advance else 0 end) cardadvances,"+
													"sum(case when dh_sponsor_amount=0 and dh_card_amount=0 and dh_total_copay>0 then dh_total_copay else 0 end) cashcopay,"+
													"sum(case when dh_card_amount>0 and dh_total_copay>0 then dh_total_copay else 0 end) cardcopay,"+
													"sum(case when dh_sponsor_amount>0 and dh_total_copay>0 then dh_total_copay else 0 end) sponsorcopay,"+
													"sum(case when dh_card_amount=0 and dh_sponsor_amount=0 then dh_pharmacy_balance else 0 end) pharmacycash,"+ 
													"sum(case when dh_card_amount>0 then dh_pharmacy_balance else 0 end) pharmacycard,"+ 
													"sum(case when dh_sponsor_amount>0 then dh_pharmacy_balance else 0 end) pharmacysponsor,"+
													"0 pharmacycredit,"+
													"sum(case when dh_card_amount=0 and dh_sponsor_amount=0 then dh_total_rent-dh_total_discount else 0 end) rentcash,"+
													"sum(case when dh_card_amount>0 then dh_total_rent-dh_total_discount else 0 end) rentcard,"+
													"sum(case when dh_sponsor_amount>0 then dh_total_rent-dh_total_discount else 0 end) rentsponsor,"+
													"0 rentcredit from discharge_header d  "+
													"where d.dh_status=1 and d.dh_branchcode=? and d.dh_added_by=? and date(d.dh_added_date)=STR_TO_DATE(?,'%d/%m/%Y')";
	
	/**
	 * Same columns and join as dischargePatientDetails, filtered by calendar day instead of a time
	 * window. It therefore takes three parameters.
	 */
	private static final String dayDischargePatientDetails = "select pm.pam_name patientname,dh_patient_no ipno,dh_total_advance advances,dh_total_copay copays,dh_total_amount totalamount,dh_total_payable,dh_total_pharmacy,dh_total_rent,dh_total_lab,dh_professional_charges from discharge_header d  inner join patient_master pm on pm.pam_branchcode=d.dh_branchcode and pm.pam_code=d.dh_patient_code where d.dh_status=1 and d.dh_sponsor_amount=0 and d.dh_branchcode=? and d.dh_added_by=? and date(d.dh_added_date)=STR_TO_DATE(?,'%d/%m/%Y')";

	/**
	 * Same columns and joins as dischargeSponsorPatientDetails, filtered by calendar day. It takes
	 * branch, user and date.
	 */
	private static final String dayDischargeSponsorPatientDetails = "select pm.pam_name patientname,dh_patient_no ipno,dh_total_advance advances,dh_total_copay copays,dh_total_amount totalamount,dh_total_payable,dh_total_pharmacy,dh_total_rent,dh_total_lab,dh_professional_charges,ifnull(i.icm_name,'') icm_name from discharge_header d  inner join patient_master pm on pm.pam_branchcode=d.dh_branchcode and pm.pam_code=d.dh_patient_code left join ins_company_master i on pm.pam_sponsor_code=i.icm_code where d.dh_status=1 and d.dh_sponsor_amount<>0 and d.dh_branchcode=? and d.dh_added_by=? and date(d.dh_added_date)=STR_TO_DATE(?,'%d/%m/%Y')";

	/**
	 * Builds the cash handover JSON for one user, one branch and one time window, and records the
	 * result as a closed session: one header row plus one detail row per line shown. fromTime and
	 * toTime must match the "dd/MM/yyyy hh:mm AM/PM" pattern used by STR_TO_DATE in every query.
	 * On any exception the stack trace is printed, the work is rolled back, and the method
	 * returns status "Failed" with the message "Session Not Closed".
	 */
	public static String getCashSummary(String branch, String userId , String fromTime , String toTime ){
		
		// The catch always replaces result, and every return path goes through it or through the
		// normal path, so result is never null when returned.
		StringWriter result = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement stmtInsertMaster = null;
		PreparedStatement stmtInsertDetail = null;
		
		// Running totals over every line written to cashdetails. They become the totalcash,
		// totalcredit, totalcard and totalsponsor fields, and are also stored in the session
		// header.
		double totalCash = 0.0;
		double totalCredit = 0.0;
		double totalCard = 0.0;
		double totalSponsor = 0.0;
		
		// Totals for the non-sponsored patient list. They are only written to the JSON and never
		// stored.
		double totalPharmacy = 0.0;
		double totalNursing = 0.0;
		double totalAdvance = 0.0;
		double totalLab = 0.0;
		double totalAmount = 0.0;
		double totalProfessional = 0.0;
		double totalPayable = 0.0;
		double totalRent = 0.0;
		
		double totalSponsorPharmacy = 0.0;
		double totalSponsorNursing = 0.0;
		double totalSponsorAdvance = 0.0;
		double totalSponsorLab = 0.0;
		double totalSponsorAmount = 0.0;
		double totalSponsorProfessional = 0.0;
		double totalSponsorPayable = 0.0;
		double totalSponsorRent = 0.0;
		SimpleDateFormat formatddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
		// Pattern "####.00" always gives two decimals and no grouping separator. Examples: 1234.5
		// becomes "1234.50", 0 becomes ".00" and -12.3 becomes "-12.30". The same strings are
		// bound with setString in the inserts.
		DecimalFormat formatNumber = new DecimalFormat("####.00");
		
		try {
			
			// If this throws, conn stays null. The catch and finally both test for that before
			// touching the connection.
			conn = DatabaseUtil.getConnection();
			result = new StringWriter();
			JsonFactory jsonFactory = new JsonFactory();
			// The generator buffers its output, so result holds the full text only after
			// generator.close(). Both return paths close it before calling toString.
			JsonGenerator generator = jsonFactory.createGenerator(result);
			generator.writeStartObject();	
			
			// Closing is refused when any stored session for this branch and user starts or ends
			// inside the requested window, or encloses it. The check runs before auto-commit is turned off, so a
			// refusal reserves no sequence numbers.
			if(!checkSessionDetails(conn, branch, userId, fromTime, toTime)){
				generator.writeStringField("status", "Failed");
				generator.writeStringField("message", "Session Already Closed");
				// Closing the generator also closes the still-open root object. The refusal
				// therefore returns a complete object with only status and message.
				generator.close();
				return result.toString();
			}
			
			// From here on, the counter updates, the header insert and the detail batch commit
			// together at conn.commit, or are undone by the rollback in the catch.
			conn.setAutoCommit(false);
			// Both inserts are prepared up front. Detail rows are only added to the batch while
			// the queries are read, and the batch runs after the header insert near the end.
			stmtInsertMaster = conn.prepareStatement(insertSessionHdr);
			stmtInsertDetail = conn.prepareStatement(insertSessionDtl);
			
			// code becomes sch_id and scd_id, and billNo becomes sch_no and scd_no. Each stays 0
			// if its counter row is missing. sno numbers the detail rows from 1 across every
			// query, in the order they are batched.
			long code = 0;
			long billNo = 0;
			int sno =1;
			
			// Both counters are incremented before either is read. Each select therefore returns a
			// value that this transaction already holds.
			pstmt = conn.prepareStatement(updateSessionKey);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			
			pstmt = conn.prepareStatement(updateSessionBillNo);
			pstmt.setString(1 ,branch );
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			
			pstmt = conn.prepareStatement(selectSessionKey);
			rs = pstmt.executeQuery();
			if(rs.next()){
				code=rs.getLong("seq_no");
			}
			rs.close();
			pstmt.close();
			pstmt = null;
			rs = null;
			
			pstmt = conn.prepareStatement(selectSessionBillNo);
			pstmt.setString(1 ,branch );
			rs = pstmt.executeQuery();
			if(rs.next()){
				billNo=rs.getLong("seq_no");
			}
			rs.close();
			pstmt.close();
			pstmt = null;
			
			
			// Success is written before any report query runs. If a later step fails, the catch
			// throws this text away and builds a Failed object instead.
			generator.writeStringField("status", "Success");
			//common details
			String userName = "";
			// userName and branchName stay empty when no master row matches, and the report is
			// still produced.
			pstmt = conn.prepareStatement(getUserName);
			pstmt.setString(1, userId);
			rs = pstmt.executeQuery();
			if(rs.next()){
				userName = rs.getString("em_name");
			}
			rs.close();
			pstmt.close();
			pstmt = null;

			String branchName = "";
			pstmt = conn.prepareStatement(getBranchName);
			pstmt.setString(1, branch);
			rs = pstmt.executeQuery();
			if(rs.next()){
				branchName = rs.getString("branchname");
			}
			rs.close();
			pstmt.close();
			pstmt = null;

			generator.writeStringField("type", "Cash Handover");
			generator.writeStringField("title", "IP Cash Handover");
			generator.writeStringField("branchname", branchName);
			generator.writeStringField("username", userName);
			// gendate is the server's current date without a time. startdate and enddate repeat
			// the caller's window text unchanged.
			generator.writeStringField("gendate", formatddMMyyyy.format(new Date()));
			generator.writeStringField("startdate", fromTime);
			generator.writeStringField("enddate", toTime);
			
			
			// cashdetails receives lines in a fixed order. First come the advance-bill units, then
			// the view's units, then the Pharmacy, Nursing Home and advances lines from the
			// discharge aggregate.
			generator.writeFieldName("cashdetails");
			generator.writeStartArray();
			
			pstmt = conn.prepareStatement(advanceBillDetails);
			pstmt.setString(1, branch);
			pstmt.setString(2, userId);
			pstmt.setString(3, fromTime);
			pstmt.setString(4, toTime);
			rs = pstmt.executeQuery();
			// Each grouped unit becomes one JSON line, adds to the four totals, and queues one
			// detail row. Totals are summed from the unrounded doubles. Example: two lines of
			// 10.004 each display as 10.00, but the total 20.008 displays as 20.01.
			while(rs.next()){
				generator.writeStartObject();	
				generator.writeStringField("buname", rs.getString("bum_buname"));
				generator.writeStringField("cash", formatNumber.format(rs.getDouble("cashamount")));
				generator.writeStringField("card", formatNumber.format(rs.getDouble("cardamount")));
				generator.writeStringField("sponsor", formatNumber.format(rs.getDouble("sponsoramount")));
				generator.writeStringField("credit", formatNumber.format(rs.getDouble("creditamount")));
				generator.writeEndObject();	

				totalCash +=rs.getDouble("cashamount");
				totalCard +=rs.getDouble("cardamount");
				totalSponsor +=rs.getDouble("sponsoramount");
				totalCredit +=rs.getDouble("creditamount");

				stmtInsertDetail.clearParameters();
				stmtInsertDetail.setLong(1, code);
				stmtInsertDetail.setInt(2, sno);
				stmtInsertDetail.setLong(3, billNo);
				stmtInsertDetail.setString(4, branch);
				// bh_bucode, the bill range and the formatted amounts are all bound as strings.
				// minbill and maxbill come from the same group's max and min of bh_bill_no.
				stmtInsertDetail.setString(5, rs.getString("bh_bucode"));
				stmtInsertDetail.setString(6, rs.getString("bum_buname"));
				stmtInsertDetail.setString(7,rs.getString("minbill"));
				stmtInsertDetail.setString(8,rs.getString("maxbill"));
				stmtInsertDetail.setString(9, formatNumber.format(rs.getDouble("cashamount")));
				stmtInsertDetail.setString(10, formatNumber.format(rs.getDouble("creditamount")));
				stmtInsertDetail.setString(11, formatNumber.format(rs.getDouble("cardamount")));
				stmtInsertDetail.setString(12, formatNumber.format(rs.getDouble("sponsoramount")));
				stmtInsertDetail.addBatch();
				
				sno++;
				
			}
			rs.close();
			pstmt.close();
			
			// This loop keeps counting sno from where the advance-bill loop stopped. Detail
			// numbers therefore run on across both result sets with no gap.
			pstmt = conn.prepareStatement(labBillDetails);
			pstmt.setString(1, branch);
			pstmt.setString(2, userId);
			pstmt.setString(3, fromTime);
			pstmt.setString(4, toTime);
			rs = pstmt.executeQuery();
			while(rs.next()){
				generator.writeStartObject();	
				generator.writeStringField("buname", rs.getString("bum_buname"));
				generator.writeStringField("cash", formatNumber.format(rs.getDouble("cashamount")));
				generator.writeStringField("card", formatNumber.format(rs.getDouble("cardamount")));
				generator.writeStringField("sponsor", formatNumber.format(rs.getDouble("sponsoramount")));
				generator.writeStringField("credit", formatNumber.format(rs.getDouble("creditamount")));
				generator.writeEndObject();	

				totalCash +=rs.getDouble("cashamount");
				totalCard +=rs.getDouble("cardamount");
				totalSponsor +=rs.getDouble("sponsoramount");
				totalCredit +=rs.getDouble("creditamount");

				stmtInsertDetail.clearParameters();
				stmtInsertDetail.setLong(1, code);
				stmtInsertDetail.setInt(2, sno);
				stmtInsertDetail.setLong(3, billNo);
				stmtInsertDetail.setString(4, branch);
				stmtInsertDetail.setString(5, rs.getString("bh_bucode"));
				stmtInsertDetail.setString(6, rs.getString("bum_buname"));
				stmtInsertDetail.setString(7,rs.getString("minbill"));
				stmtInsertDetail.setString(8,rs.getString("maxbill"));
				stmtInsertDetail.setString(9, formatNumber.format(rs.getDouble("cashamount")));
				stmtInsertDetail.setString(10, formatNumber.format(rs.getDouble("creditamount")));
				stmtInsertDetail.setString(11, formatNumber.format(rs.getDouble("cardamount")));
				stmtInsertDetail.setString(12, formatNumber.format(rs.getDouble("sponsoramount")));
				stmtInsertDetail.addBatch();
				
				sno++;
			}
			rs.close();
			pstmt.close();
			
			// An aggregate without GROUP BY returns one row even when the user has no discharges.
			// The sums are then SQL NULL, which getDouble reads as 0, so all three lines are
			// written with ".00" amounts.
			pstmt = conn.prepareStatement(dischargeDetails);
			pstmt.setString(1, branch);
			pstmt.setString(2, userId);
			pstmt.setString(3, fromTime);
			pstmt.setString(4, toTime);
			rs = pstmt.executeQuery();
			if(rs.next()){
				generator.writeStartObject();	
				// The JSON lists Pharmacy before Nursing Home. The batch below inserts Nursing
				// Home first, so getCashSummaryPrint, which sorts by scd_sno, shows rent before
				// pharmacy.
				generator.writeStringField("buname", "Pharmacy"); 				
				generator.writeStringField("cash", formatNumber.format(rs.getDouble("pharmacycash")));  
				generator.writeStringField("card", formatNumber.format(rs.getDouble("pharmacycard")));
				generator.writeStringField("sponsor",formatNumber.format(rs.getDouble("pharmacysponsor")));
				generator.writeStringField("credit", formatNumber.format(rs.getDouble("pharmacycredit")));
				generator.writeEndObject();	

				generator.writeStartObject();	
				generator.writeStringField("buname", "Nursing Home"); 
				generator.writeStringField("cash", formatNumber.format(rs.getDouble("rentcash")));  
				generator.writeStringField("card", formatNumber.format(rs.getDouble("rentcard")));  
				generator.writeStringField("sponsor", formatNumber.format(rs.getDouble("rentsponsor")));  
				generator.writeStringField("credit", formatNumber.format(rs.getDouble("rentcredit")));  
				generator.writeEndObject();	

				generator.writeStartObject();	
				// Advances appear only in the cash column. The other three columns are the literal
				// "0.00".
				generator.writeStringField("buname", "Adjsuted advances[-]");
				generator.writeStringField("cash", formatNumber.format(rs.getDouble("advances")));
				generator.writeStringField("card", "0.00");
				generator.writeStringField("sponsor", "0.00");
				generator.writeStringField("credit", "0.00");
				generator.writeEndObject();					
				
				
				// Advances reduce cash only. Example: pharmacycash 800, rentcash 1200 and advances
				// 500 raise totalCash by 1500. The card, sponsor and credit totals are not
				// reduced.
				totalCash +=rs.getDouble("pharmacycash") + rs.getDouble("rentcash") - rs.getDouble("advances");
				totalCard +=rs.getDouble("pharmacycard") + rs.getDouble("rentcard");
				totalSponsor +=rs.getDouble("pharmacysponsor") + rs.getDouble("rentsponsor");
				totalCredit +=rs.getDouble("pharmacycredit") + rs.getDouble("rentcredit");

				//for Rent
				stmtInsertDetail.clearParameters();
				stmtInsertDetail.setLong(1, code);
				stmtInsertDetail.setInt(2, sno);
				stmtInsertDetail.setLong(3, billNo);
				stmtInsertDetail.setString(4, branch);
				// The fixed code "0" and bill range "0" to "0" record these discharge lines as
				// tied to no business unit or bill numbers.
				stmtInsertDetail.setString(5, "0");
				stmtInsertDetail.setString(6, "Nursing Home");
				stmtInsertDetail.setString(7,"0");
				stmtInsertDetail.setString(8,"0");
				stmtInsertDetail.setString(9, formatNumber.format(rs.getDouble("rentcash")));
				stmtInsertDetail.setString(10, formatNumber.format(rs.getDouble("rentcredit")));
				stmtInsertDetail.setString(11, formatNumber.format(rs.getDouble("rentcard")));
				stmtInsertDetail.setString(12, formatNumber.format(rs.getDouble("rentsponsor")));
				stmtInsertDetail.addBatch();
				
				sno++;
				
				//for pharmacy
				stmtInsertDetail.clearParameters();
				stmtInsertDetail.setLong(1, code);
				stmtInsertDetail.setInt(2, sno);
				stmtInsertDetail.setLong(3, billNo);
				stmtInsertDetail.setString(4, branch);
				stmtInsertDetail.setString(5, "0");
				stmtInsertDetail.setString(6, "Pharmacy");
				stmtInsertDetail.setString(7,"0");
				stmtInsertDetail.setString(8,"0");
				stmtInsertDetail.setString(9, formatNumber.format(rs.getDouble("pharmacycash")));
				stmtInsertDetail.setString(10, formatNumber.format(rs.getDouble("pharmacycredit")));
				stmtInsertDetail.setString(11, formatNumber.format(rs.getDouble("pharmacycard")));
				stmtInsertDetail.setString(12, formatNumber.format(rs.getDouble("pharmacysponsor")));
				stmtInsertDetail.addBatch();
				
				sno++;
				
				//for adjusted advances
				stmtInsertDetail.clearParameters();
				stmtInsertDetail.setLong(1, code);
				stmtInsertDetail.setInt(2, sno);
				stmtInsertDetail.setLong(3, billNo);
				stmtInsertDetail.setString(4, branch);
				stmtInsertDetail.setString(5, "0");
				stmtInsertDetail.setString(6, "Adjusted advances[-]");
				stmtInsertDetail.setString(7,"0");
				stmtInsertDetail.setString(8,"0");
				// The advance amount is stored positive in the cash column, while the header's
				// total cash already has it subtracted. The other three amounts are stored as the
				// text "0".
				stmtInsertDetail.setString(9, formatNumber.format(rs.getDouble("advances")));
				stmtInsertDetail.setString(10, "0");
				stmtInsertDetail.setString(11, "0");
				stmtInsertDetail.setString(12, "0");
				stmtInsertDetail.addBatch();
				
				sno++;
			}
			rs.close();
			pstmt.close();
			
			// The four totals are written after the array closes. They cover only the cashdetails
			// lines, not the patient lists.
			generator.writeEndArray();
			generator.writeStringField("totalcash", formatNumber.format(totalCash));
			generator.writeStringField("totalcredit", formatNumber.format(totalCredit));
			generator.writeStringField("totalcard", formatNumber.format(totalCard));
			generator.writeStringField("totalsponsor", formatNumber.format(totalSponsor));
			
			

			
			// The two patient lists and their totals only go into the JSON. No detail rows are
			// queued for them.
			generator.writeFieldName("dischargepatients");
			generator.writeStartArray();
			
			pstmt = conn.prepareStatement( dischargePatientDetails );
			pstmt.setString(1, branch);
			pstmt.setString(2, userId);
			pstmt.setString(3, fromTime);
			pstmt.setString(4, toTime);
			
			rs = pstmt.executeQuery();
			while(rs.next()){
				generator.writeStartObject();	
				generator.writeStringField("patientname", rs.getString("patientname"));
				generator.writeStringField("ipno", rs.getString("ipno"));
				generator.writeStringField("advance", formatNumber.format(rs.getDouble("advances")));
				generator.writeStringField("total", formatNumber.format(rs.getDouble("totalamount")));
				generator.writeStringField("rent", formatNumber.format(rs.getDouble("dh_total_rent")));
				generator.writeStringField("pharmacy", formatNumber.format(rs.getDouble("dh_total_pharmacy")));
				generator.writeStringField("professional", formatNumber.format(rs.getDouble("dh_professional_charges")));
				generator.writeStringField("labs", formatNumber.format(rs.getDouble("dh_total_lab")));
				generator.writeStringField("payable", formatNumber.format(rs.getDouble("dh_total_payable")));
				// nursing is lab plus rent for the same discharge. Example: lab 300 and rent 2000
				// give "2300.00".
				generator.writeStringField("nursing", formatNumber.format(rs.getDouble("dh_total_lab")+rs.getDouble("dh_total_rent")));
				generator.writeEndObject();	
				
				totalAmount += rs.getDouble("totalamount");
				totalPayable += rs.getDouble("dh_total_payable");
				totalPharmacy += rs.getDouble("dh_total_pharmacy");
				totalLab += rs.getDouble("dh_total_lab");
				totalRent += rs.getDouble("dh_total_rent");
				totalAdvance += rs.getDouble("advances");
				totalNursing += rs.getDouble("dh_total_rent")+rs.getDouble("dh_total_lab");
				totalProfessional += rs.getDouble("dh_professional_charges");
				
			}
			rs.close();
			pstmt.close();
			
			generator.writeEndArray();

			
			// Sponsored discharges get the same fields plus sponsorname, which is empty when the
			// patient has no matching insurer row. getCashSummary writes no copay field in either
			// list.
			generator.writeFieldName("dischargesponsorpatients");
			generator.writeStartArray();
			
			pstmt = conn.prepareStatement(dischargeSponsorPatientDetails);
			pstmt.setString(1, branch);
			pstmt.setString(2, userId);
			pstmt.setString(3, fromTime);
			pstmt.setString(4, toTime);
			rs = pstmt.executeQuery();
			while(rs.next()){
				generator.writeStartObject();	
				generator.writeStringField("patientname", rs.getString("patientname"));
				generator.writeStringField("ipno", rs.getString("ipno"));
				generator.writeStringField("advance", formatNumber.format(rs.getDouble("advances")));
				generator.writeStringField("total", formatNumber.format(rs.getDouble("totalamount")));
				generator.writeStringField("rent", formatNumber.format(rs.getDouble("dh_total_rent")));
				generator.writeStringField("pharmacy", formatNumber.format(rs.getDouble("dh_total_pharmacy")));
				generator.writeStringField("professional", formatNumber.format(rs.getDouble("dh_professional_charges")));
				generator.writeStringField("labs", formatNumber.format(rs.getDouble("dh_total_lab")));
				generator.writeStringField("payable", formatNumber.format(rs.getDouble("dh_total_payable")));
				generator.writeStringField("nursing", formatNumber.format(rs.getDouble("dh_total_lab")+rs.getDouble("dh_total_rent")));
				generator.writeStringField("sponsorname", rs.getString("icm_name"));
				generator.writeEndObject();	
				
				totalSponsorAmount += rs.getDouble("totalamount");
				totalSponsorPayable += rs.getDouble("dh_total_payable");
				totalSponsorPharmacy += rs.getDouble("dh_total_pharmacy");
				totalSponsorLab += rs.getDouble("dh_total_lab");
				totalSponsorRent += rs.getDouble("dh_total_rent");
				totalSponsorAdvance += rs.getDouble("advances");
				totalSponsorNursing += rs.getDouble("dh_total_rent")+rs.getDouble("dh_total_lab");
				totalSponsorProfessional += rs.getDouble("dh_professional_charges");
				
			}
			rs.close();
			pstmt.close();
			generator.writeEndArray();					
			
			// The ip totals come from the non-sponsored list and the ips totals from the sponsored
			// list. They are written after both arrays close.
			generator.writeStringField("iptotalamount", formatNumber.format(totalAmount));
			generator.writeStringField("iptotalpayable", formatNumber.format(totalPayable));
			generator.writeStringField("iptotalpharmacy", formatNumber.format(totalPharmacy));
			generator.writeStringField("iptotalrent", formatNumber.format(totalRent));
			generator.writeStringField("iptotallab", formatNumber.format(totalLab));
			generator.writeStringField("iptotalnursing", formatNumber.format(totalNursing));
			generator.writeStringField("iptotaladvance", formatNumber.format(totalAdvance));
			generator.writeStringField("iptotalprof", formatNumber.format(totalProfessional));

			generator.writeStringField("ipstotalamount", formatNumber.format(totalSponsorAmount));
			generator.writeStringField("ipstotalpayable", formatNumber.format(totalSponsorPayable));
			generator.writeStringField("ipstotalpharmacy", formatNumber.format(totalSponsorPharmacy));
			generator.writeStringField("ipstotalrent", formatNumber.format(totalSponsorRent));
			generator.writeStringField("ipstotallab", formatNumber.format(totalSponsorLab));
			generator.writeStringField("ipstotalnursing", formatNumber.format(totalSponsorNursing));
			generator.writeStringField("ipstotaladvance", formatNumber.format(totalSponsorAdvance));
			generator.writeStringField("ipstotalprof", formatNumber.format(totalSponsorProfessional));
			
			// The JSON is closed before the inserts run. If an insert fails after this point, the
			// rollback means no session is saved, and the catch answers Failed instead.
			generator.writeEndObject();
			generator.close();
			
			//update session headers and details			
			stmtInsertMaster.clearParameters();
			// Header parameters follow insertSessionHdr: id, number, branch, user, then the cash,
			// credit, sponsor and card totals. The cancel total is always "0", followed by the
			// window times as text.
			stmtInsertMaster.setLong(1, code);
			stmtInsertMaster.setLong(2, billNo);
			stmtInsertMaster.setString(3, branch);
			stmtInsertMaster.setString(4, userId);
			stmtInsertMaster.setString(5, formatNumber.format(totalCash));
			stmtInsertMaster.setString(6, formatNumber.format(totalCredit));
			stmtInsertMaster.setString(7, formatNumber.format(totalSponsor));
			stmtInsertMaster.setString(8, formatNumber.format(totalCard));
			stmtInsertMaster.setString(9, "0");
			stmtInsertMaster.setString(10, fromTime);
			stmtInsertMaster.setString(11, toTime);
			// The header is inserted before the detail batch runs. Both sit in the same
			// uncommitted transaction, so the order has no effect on what other connections can
			// see.
			stmtInsertMaster.executeUpdate();
			stmtInsertMaster.close();
			stmtInsertDetail.executeBatch();
			stmtInsertDetail.close();
			
			// The two counter increments, the header and every detail row become visible together
			// at this commit.
			conn.commit();
			
		} catch (Exception e) {
			try {
				// If getConnection itself threw, conn is null here.
				if(conn!=null)
					conn.rollback();
			} catch (SQLException e1) {
			}
			// The trace is printed only after the rollback has been attempted.
			e.printStackTrace();
			// nothing was recorded, so the summary written so far is not returned
			result = new StringWriter();
			result.write("{\"status\":\"Failed\",\"message\":\"Session Not Closed\"}");
			
		}finally{
			// Runs on every path, including the early refusal return.
			try {
				if(conn!=null)
					conn.close();
				if(pstmt!=null)
					pstmt.close();
				if(stmtInsertMaster!=null)
					stmtInsertMaster.close();
				if(stmtInsertDetail!=null)
					stmtInsertDetail.close();
				if(rs!=null)
					rs.close();

			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		// The returned JSON has one of three shapes: the full report with status Success, the
		// refusal object, or the Session Not Closed object.
		return result.toString();
	}
	
	
	/**
	 * Returns true when no stored session of type 1 for this branch and user overlaps the window.
	 * The start and end times are each bound three times, for the two range tests and the
	 * enclosing test. If the query fails, the error is only printed and true is returned, so the
	 * close is allowed to go ahead.
	 */
	private static boolean checkSessionDetails(Connection conn,String branchCode,String userId,String startTime,String endTime){
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Starts true, so closing is allowed unless a row with a positive count is read.
		boolean canCloseSession = true;
		try{
			
			pstmt = conn.prepareStatement(checkSession);
			pstmt.setString(1, branchCode);
			pstmt.setString(2, userId);
			pstmt.setString(3, startTime);
			pstmt.setString(4, endTime);
			pstmt.setString(5, startTime);
			pstmt.setString(6, endTime);
			pstmt.setString(7, startTime);
			pstmt.setString(8, endTime);
			rs = pstmt.executeQuery();
			// A count with no GROUP BY always returns exactly one row, so this branch runs
			// whenever the query itself succeeds.
			if(rs.next()){
				// An overlapping start or end is detected, and so is a stored session that fully
				// encloses the window, starting before it and ending after it.
				if(rs.getInt("cnt") > 0){
					canCloseSession = false;
				}
			}
			rs.close();
			pstmt.close();
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(pstmt!=null){
					pstmt.close();
					pstmt=null;
				}
				if(rs!=null){
					rs.close();
					rs=null;
				}
			}catch(SQLException es){
				es.printStackTrace();
			}
		}
		return canCloseSession;
	}
	
	/**
	 * Rebuilds the handover JSON for stored session schId in branch. The header totals and
	 * cashdetails lines come from the stored rows as saved. The two patient lists are queried
	 * again from discharge_header with the stored user and times, so they show discharges as they
	 * stand now. If no header matches, userId, fromTime and toTime stay empty and those queries
	 * bind empty strings. The catch only prints the trace, so on failure the returned string is
	 * whatever reached result, with no Failed status.
	 */
	public static String getCashSummaryPrint(String branch , String schId){ 
		
		StringWriter result = new StringWriter();
		DecimalFormat formatNumber = new DecimalFormat("####.00");
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		
		String userId = "";
		String fromTime = "";
		String toTime = "";
		
		double totalPharmacy = 0.0;
		double totalNursing = 0.0;
		double totalAdvance = 0.0;
		double totalLab = 0.0;
		double totalAmount = 0.0;
		double totalProfessional = 0.0;
		double totalPayable = 0.0;
		double totalRent = 0.0;
		// Unlike getCashSummary, this method sums copays for both lists. Only the non-sponsored
		// rows write a per-patient copay field.
		double totalCoPay = 0.0;
		
		double totalSponsorPharmacy = 0.0;
		double totalSponsorNursing = 0.0;
		double totalSponsorAdvance = 0.0;
		double totalSponsorLab = 0.0;
		double totalSponsorAmount = 0.0;
		double totalSponsorProfessional = 0.0;
		double totalSponsorPayable = 0.0;	
		double totalSponsorRent = 0.0;
		double totalSponsorCoPay = 0.0;
		
		try {
			
			conn = DatabaseUtil.getConnection();
			result = new StringWriter();
			JsonFactory jsonFactory = new JsonFactory();
			JsonGenerator generator = jsonFactory.createGenerator(result);
			generator.writeStartObject();	
			
			// Success is written before the header lookup, so it appears even when schId matches
			// no stored session.
			generator.writeStringField("status", "Success");
			generator.writeStringField("type", "Cash Handover");
			generator.writeStringField("title", "IP Cash Handover");

			//common details
			pstmt = conn.prepareStatement(getSessionHeader);
			pstmt.setString(1, branch);
			pstmt.setString(2, schId);
			rs = pstmt.executeQuery();
			// The totals are read from the stored header rather than summed again from the detail
			// rows. They match what was committed when the session closed.
			if(rs.next()){
				generator.writeStringField("branchname", rs.getString("branchname"));
				generator.writeStringField("username", rs.getString("em_name"));
				generator.writeStringField("gendate", rs.getString("addeddate"));
				generator.writeStringField("startdate", rs.getString("starttime"));
				generator.writeStringField("enddate", rs.getString("endtime"));
				generator.writeStringField("totalcash", formatNumber.format(rs.getDouble("sch_total_cash")));
				generator.writeStringField("totalcredit", formatNumber.format(rs.getDouble("sch_total_credit")));
				generator.writeStringField("totalcard", formatNumber.format(rs.getDouble("sch_total_card")));
				generator.writeStringField("totalsponsor", formatNumber.format(rs.getDouble("sch_total_sponsor")));
				
				// starttime and endtime come back as '%d/%m/%Y %h:%i %p' text, the pattern
				// STR_TO_DATE expects. They can therefore be bound unchanged as the window for the
				// patient queries.
				userId = rs.getString("sch_user_id");
				fromTime = rs.getString("starttime");
				toTime = rs.getString("endtime");				
			}
			rs.close();
			pstmt.close();
			pstmt = null;
		
			generator.writeFieldName("cashdetails");
			generator.writeStartArray();			

			pstmt = conn.prepareStatement(getSessionDetail);
			pstmt.setString(1, branch);
			pstmt.setString(2, schId);
			rs = pstmt.executeQuery();
			// Each stored line is copied as is, and nothing is added to a running total here.
			while(rs.next()){
				generator.writeStartObject();	
				generator.writeStringField("buname", rs.getString("scd_buname"));
				generator.writeStringField("cash", formatNumber.format(rs.getDouble("scd_cash_amount")));
				generator.writeStringField("card", formatNumber.format(rs.getDouble("scd_card_amount")));
				generator.writeStringField("sponsor", formatNumber.format(rs.getDouble("scd_sponsor_amount")));
				generator.writeStringField("credit", formatNumber.format(rs.getDouble("scd_credit_amount")));
				generator.writeEndObject();	
			}
			rs.close();
			pstmt.close();
			
			generator.writeEndArray();
			
			generator.writeFieldName("dischargepatients");
			generator.writeStartArray();
			
			// These rows come from discharge_header now, not from anything stored with the
			// session. Discharges whose status or amounts changed after closing are reported in
			// their current form.
			pstmt = conn.prepareStatement( dischargePatientDetails );
			pstmt.setString(1, branch);
			pstmt.setString(2, userId);
			pstmt.setString(3, fromTime);
			pstmt.setString(4, toTime);
			
			rs = pstmt.executeQuery();
			while(rs.next()){
				generator.writeStartObject();	
				generator.writeStringField("patientname", rs.getString("patientname"));
				generator.writeStringField("ipno", rs.getString("ipno"));
				generator.writeStringField("advance", formatNumber.format(rs.getDouble("advances")));
				// copay appears only in this list. Sponsored rows add their copays to
				// totalSponsorCoPay without showing a per-patient field.
				generator.writeStringField("copay", formatNumber.format(rs.getDouble("copays")));
				generator.writeStringField("total", formatNumber.format(rs.getDouble("totalamount")));
				generator.writeStringField("rent", formatNumber.format(rs.getDouble("dh_total_rent")));
				generator.writeStringField("pharmacy", formatNumber.format(rs.getDouble("dh_total_pharmacy")));
				generator.writeStringField("professional", formatNumber.format(rs.getDouble("dh_professional_charges")));
				generator.writeStringField("labs", formatNumber.format(rs.getDouble("dh_total_lab")));
				generator.writeStringField("nursing", formatNumber.format(rs.getDouble("dh_total_lab")+rs.getDouble("dh_total_rent")));
				generator.writeStringField("payable", formatNumber.format(rs.getDouble("dh_total_payable")));
				generator.writeEndObject();	
				
				totalAmount += rs.getDouble("totalamount");
				totalPayable += rs.getDouble("dh_total_payable");
				totalPharmacy += rs.getDouble("dh_total_pharmacy");
				totalLab += rs.getDouble("dh_total_lab");
				totalRent += rs.getDouble("dh_total_rent");
				totalAdvance += rs.getDouble("advances");
				totalCoPay += rs.getDouble("copays");
				totalNursing += rs.getDouble("dh_total_rent")+rs.getDouble("dh_total_lab");
				totalProfessional += rs.getDouble("dh_professional_charges");
				
			}
			rs.close();
			pstmt.close();
			
			generator.writeEndArray();

			
			generator.writeFieldName("dischargesponsorpatients");
			generator.writeStartArray();
			
			pstmt = conn.prepareStatement(dischargeSponsorPatientDetails);
			pstmt.setString(1, branch);
			pstmt.setString(2, userId);
			pstmt.setString(3, fromTime);
			pstmt.setString(4, toTime);
			rs = pstmt.executeQuery();
			while(rs.next()){
				generator.writeStartObject();	
				generator.writeStringField("patientname", rs.getString("patientname"));
				generator.writeStringField("ipno", rs.getString("ipno"));
				generator.writeStringField("advance", formatNumber.format(rs.getDouble("advances")));
				generator.writeStringField("total", formatNumber.format(rs.getDouble("totalamount")));
				generator.writeStringField("rent", formatNumber.format(rs.getDouble("dh_total_rent")));
				generator.writeStringField("pharmacy", formatNumber.format(rs.getDouble("dh_total_pharmacy")));
				generator.writeStringField("professional", formatNumber.format(rs.getDouble("dh_professional_charges")));
				generator.writeStringField("labs", formatNumber.format(rs.getDouble("dh_total_lab")));
				generator.writeStringField("nursing", formatNumber.format(rs.getDouble("dh_total_lab")+rs.getDouble("dh_total_rent")));
				generator.writeStringField("payable", formatNumber.format(rs.getDouble("dh_total_payable")));
				generator.writeStringField("sponsorname", rs.getString("icm_name"));
				generator.writeEndObject();	
				
				totalSponsorAmount += rs.getDouble("totalamount");
				totalSponsorPayable += rs.getDouble("dh_total_payable");
				totalSponsorPharmacy += rs.getDouble("dh_total_pharmacy");
				totalSponsorLab += rs.getDouble("dh_total_lab");
				totalSponsorRent += rs.getDouble("dh_total_rent");
				totalSponsorAdvance += rs.getDouble("advances");
				totalSponsorCoPay += rs.getDouble("copays");
				totalSponsorNursing += rs.getDouble("dh_total_rent")+rs.getDouble("dh_total_lab");
				totalSponsorProfessional += rs.getDouble("dh_professional_charges");
				
			}
			rs.close();
			pstmt.close();
			generator.writeEndArray();					
			
			generator.writeStringField("iptotalamount", formatNumber.format(totalAmount));
			generator.writeStringField("iptotalpayable", formatNumber.format(totalPayable));
			generator.writeStringField("iptotalpharmacy", formatNumber.format(totalPharmacy));
			generator.writeStringField("iptotalrent", formatNumber.format(totalRent));
			generator.writeStringField("iptotallab", formatNumber.format(totalLab));
			generator.writeStringField("iptotalnursing", formatNumber.format(totalNursing));
			generator.writeStringField("iptotaladvance", formatNumber.format(totalAdvance));
			generator.writeStringField("iptotalcopay", formatNumber.format(totalCoPay));
			generator.writeStringField("iptotalprof", formatNumber.format(totalProfessional));

			generator.writeStringField("ipstotalamount", formatNumber.format(totalSponsorAmount));
			generator.writeStringField("ipstotalpayable", formatNumber.format(totalSponsorPayable));
			generator.writeStringField("ipstotalpharmacy", formatNumber.format(totalSponsorPharmacy));
			generator.writeStringField("ipstotalrent", formatNumber.format(totalSponsorRent));
			generator.writeStringField("ipstotallab", formatNumber.format(totalSponsorLab));
			generator.writeStringField("ipstotalnursing", formatNumber.format(totalSponsorNursing));
			generator.writeStringField("ipstotaladvance", formatNumber.format(totalSponsorAdvance));
			generator.writeStringField("ipstotalcopay", formatNumber.format(totalSponsorCoPay));
			generator.writeStringField("ipstotalprof", formatNumber.format(totalSponsorProfessional));
			
			generator.writeEndObject();
			generator.close();
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}finally{
			try {
				if(conn!=null)
					conn.close();
				if(pstmt!=null)
					pstmt.close();
				
				if(rs!=null)
					rs.close();

			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result.toString();
	}
	
/**
 * Builds a summary for the calendar day fromDate, given as dd/mm/yyyy, without checking or
 * recording a session. It uses only the lab-view bill query and the day discharge aggregate.
 * Patient lists and their totals are added only when displayPatientDetail is "1". On failure the
 * catch does not reset result, so the returned text is whatever the generator had flushed.
 */
public static String getDisplayCashSummary( String branch, String userId , String fromDate ,String displayPatientDetail){
		
		StringWriter result = new StringWriter();
		// Unlike getCashSummary, gendate here includes hours and minutes in 24-hour form.
		SimpleDateFormat formatddMMyyyyHHmm = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		DecimalFormat formatNumber = new DecimalFormat("####.00");
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		
		double totalCash = 0.0;
		double totalCredit = 0.0;
		double totalCard = 0.0;
		double totalSponsor = 0.0;
		
		double totalPharmacy = 0.0;
		double totalNursing = 0.0;
		double totalAdvance = 0.0;
		double totalLab = 0.0;
		double totalAmount = 0.0;
		double totalProfessional = 0.0;
		double totalPayable = 0.0;
		double totalRent = 0.0;
		double totalCoPay = 0.0;
		
		double totalSponsorPharmacy = 0.0;
		double totalSponsorNursing = 0.0;
		double totalSponsorAdvance = 0.0;
		double totalSponsorLab = 0.0;
		double totalSponsorAmount = 0.0;
		double totalSponsorProfessional = 0.0;
		double totalSponsorPayable = 0.0;
		double totalSponsorRent = 0.0;
		double totalSponsorCoPay = 0.0;
		
		try {
			
			conn = DatabaseUtil.getConnection();
			result = new StringWriter();
			JsonFactory jsonFactory = new JsonFactory();
			JsonGenerator generator = jsonFactory.createGenerator(result);
			generator.writeStartObject();	
			
			generator.writeStringField("status", "Success");
			
			String userName = "";
			pstmt = conn.prepareStatement(getUserName);
			pstmt.setString(1, userId);
			rs = pstmt.executeQuery();
			if(rs.next()){
				userName = rs.getString("em_name");
			}
			rs.close();
			pstmt.close();
			pstmt = null;

			String branchName = "";
			pstmt = conn.prepareStatement(getBranchName);
			pstmt.setString(1, branch);
			rs = pstmt.executeQuery();
			if(rs.next()){
				branchName = rs.getString("branchname");
			}
			rs.close();
			pstmt.close();
			pstmt = null;

			generator.writeStringField("type", "Cash Handover");
			generator.writeStringField("title", "Cash Handover");
			generator.writeStringField("branchname", branchName);
			generator.writeStringField("username", userName);
			generator.writeStringField("gendate", formatddMMyyyyHHmm.format(new Date()));
			// Only a start date is written, since the report covers a single day.
			generator.writeStringField("startdate", fromDate);
			

			generator.writeFieldName("cashdetails");
			generator.writeStartArray();
			
			// Binds three parameters: branch, user and the day. The advance-bill query used by
			// getCashSummary has no day form here, so those bills are not listed.
			pstmt = conn.prepareStatement(dayLabBillDetails);
			pstmt.setString(1, branch);
			pstmt.setString(2, userId);
			pstmt.setString(3, fromDate);
			rs = pstmt.executeQuery();
			while(rs.next()){
				generator.writeStartObject();	
				generator.writeStringField("buname", rs.getString("bum_buname"));
				generator.writeStringField("cash", formatNumber.format(rs.getDouble("cashamount")));
				generator.writeStringField("card", formatNumber.format(rs.getDouble("cardamount")));
				generator.writeStringField("sponsor", formatNumber.format(rs.getDouble("sponsoramount")));
				generator.writeStringField("credit", formatNumber.format(rs.getDouble("creditamount")));
				generator.writeEndObject();	

				totalCash +=rs.getDouble("cashamount");
				totalCard +=rs.getDouble("cardamount");
				totalSponsor +=rs.getDouble("sponsoramount");
				totalCredit +=rs.getDouble("creditamount");
			}
			rs.close();
			pstmt.close();
			
			pstmt = conn.prepareStatement(dayDischargeDetails);
			pstmt.setString(1, branch);
			pstmt.setString(2, userId);
			pstmt.setString(3, fromDate);
			rs = pstmt.executeQuery();
			// The aggregate row is always present. Its NULL sums read as 0 when the user had no
			// discharges that day.
			if(rs.next()){
				
				// The Pharmacy line is written only when its four parts sum to more than 0. The
				// Nursing Home, advances and copay lines are always written. Example: with no
				// discharges, Pharmacy is left out and the other three lines show ".00".
				if((rs.getDouble("pharmacycash") + rs.getDouble("pharmacycard") + rs.getDouble("pharmacysponsor") + rs.getDouble("pharmacycredit")) > 0 ){
					generator.writeStartObject();	
					generator.writeStringField("buname", "Pharmacy"); 				
					generator.writeStringField("cash", formatNumber.format(rs.getDouble("pharmacycash")));  
					generator.writeStringField("card", formatNumber.format(rs.getDouble("pharmacycard")));
					generator.writeStringField("sponsor",formatNumber.format(rs.getDouble("pharmacysponsor")));
					generator.writeStringField("credit", formatNumber.format(rs.getDouble("pharmacycredit")));
					generator.writeEndObject();					
				}
				
				generator.writeStartObject();	
				generator.writeStringField("buname", "Nursing Home"); 
				generator.writeStringField("cash", formatNumber.format(rs.getDouble("rentcash")));  
				generator.writeStringField("card", formatNumber.format(rs.getDouble("rentcard")));  
				generator.writeStringField("sponsor", formatNumber.format(rs.getDouble("rentsponsor")));  
				generator.writeStringField("credit", formatNumber.format(rs.getDouble("rentcredit")));  
				generator.writeEndObject();	

				// Here advances are split into cash and card. Sponsor and credit are the literal
				// "0.00".
				generator.writeStartObject();	
				generator.writeStringField("buname", "Adjsuted advances[-]");
				generator.writeStringField("cash", formatNumber.format(rs.getDouble("cashadvances")));
				generator.writeStringField("card", formatNumber.format(rs.getDouble("cardadvances")));
				generator.writeStringField("sponsor", "0.00");
				generator.writeStringField("credit", "0.00");
				generator.writeEndObject();					

				generator.writeStartObject();	
				generator.writeStringField("buname", "Adjsuted CoPayments[-]");
				generator.writeStringField("cash", formatNumber.format(rs.getDouble("cashcopay")));
				generator.writeStringField("card", formatNumber.format(rs.getDouble("cardcopay")));
				generator.writeStringField("sponsor", formatNumber.format(rs.getDouble("sponsorcopay")));
				generator.writeStringField("credit", "0.00");
				generator.writeEndObject();					
								
				// Advances and copays reduce the matching payment column. Example: pharmacycash
				// 800, rentcash 1200, cashadvances 500 and cashcopay 100 raise totalCash by 1400.
				// For sponsor, 300 plus 700 minus a sponsor copay of 200 adds 800.
				totalCash +=rs.getDouble("pharmacycash") + rs.getDouble("rentcash") - rs.getDouble("cashadvances") - rs.getDouble("cashcopay");
				totalCard +=rs.getDouble("pharmacycard") + rs.getDouble("rentcard") - rs.getDouble("cardadvances")- rs.getDouble("cardcopay");
				totalSponsor +=rs.getDouble("pharmacysponsor") + rs.getDouble("rentsponsor") - rs.getDouble("sponsorcopay");
				totalCredit +=rs.getDouble("pharmacycredit") + rs.getDouble("rentcredit");

				
			}
			rs.close();
			pstmt.close();
			
			generator.writeEndArray();
			// These totals are written after the array closes and cover only the cashdetails
			// lines.
			generator.writeStringField("totalcash", formatNumber.format(totalCash));
			generator.writeStringField("totalcredit", formatNumber.format(totalCredit));
			generator.writeStringField("totalcard", formatNumber.format(totalCard));
			generator.writeStringField("totalsponsor", formatNumber.format(totalSponsor));
			
			// Any value other than "1", null included, leaves out both patient arrays and every ip
			// and ips total field.
			if( "1".equals(displayPatientDetail )){
			
				generator.writeFieldName("dischargepatients");
				generator.writeStartArray();
			
				pstmt = conn.prepareStatement( dayDischargePatientDetails );
				pstmt.setString(1, branch);
				pstmt.setString(2, userId);
				pstmt.setString(3, fromDate);
			
				rs = pstmt.executeQuery();
				while(rs.next()){
					generator.writeStartObject();	
					generator.writeStringField("patientname", rs.getString("patientname"));
					generator.writeStringField("ipno", rs.getString("ipno"));
					generator.writeStringField("advance", formatNumber.format(rs.getDouble("advances")));
					generator.writeStringField("copay", formatNumber.format(rs.getDouble("copays")));
					generator.writeStringField("total", formatNumber.format(rs.getDouble("totalamount")));
					generator.writeStringField("rent", formatNumber.format(rs.getDouble("dh_total_rent")));
					generator.writeStringField("pharmacy", formatNumber.format(rs.getDouble("dh_total_pharmacy")));
					generator.writeStringField("professional", formatNumber.format(rs.getDouble("dh_professional_charges")));
					generator.writeStringField("labs", formatNumber.format(rs.getDouble("dh_total_lab")));
					generator.writeStringField("payable", formatNumber.format(rs.getDouble("dh_total_payable")));
					generator.writeStringField("nursing", formatNumber.format(rs.getDouble("dh_total_lab")+rs.getDouble("dh_total_rent")));
					generator.writeEndObject();	
					
					totalAmount += rs.getDouble("totalamount");
					totalPayable += rs.getDouble("dh_total_payable");
					totalPharmacy += rs.getDouble("dh_total_pharmacy");
					totalLab += rs.getDouble("dh_total_lab");
					totalRent += rs.getDouble("dh_total_rent");
					totalAdvance += rs.getDouble("advances");
					totalCoPay += rs.getDouble("copays");
					totalNursing += rs.getDouble("dh_total_rent")+rs.getDouble("dh_total_lab");
					totalProfessional += rs.getDouble("dh_professional_charges");
					
				}
				rs.close();
				pstmt.close();
			
				generator.writeEndArray();
	
			
				generator.writeFieldName("dischargesponsorpatients");
				generator.writeStartArray();
			
				pstmt = conn.prepareStatement( dayDischargeSponsorPatientDetails );
				pstmt.setString(1, branch);
				pstmt.setString(2, userId);
				pstmt.setString(3, fromDate);
				rs = pstmt.executeQuery();
				while(rs.next()){
					generator.writeStartObject();	
					generator.writeStringField("patientname", rs.getString("patientname"));
					generator.writeStringField("ipno", rs.getString("ipno"));
					generator.writeStringField("advance", formatNumber.format(rs.getDouble("advances")));
					generator.writeStringField("total", formatNumber.format(rs.getDouble("totalamount")));
					generator.writeStringField("rent", formatNumber.format(rs.getDouble("dh_total_rent")));
					generator.writeStringField("pharmacy", formatNumber.format(rs.getDouble("dh_total_pharmacy")));
					generator.writeStringField("professional", formatNumber.format(rs.getDouble("dh_professional_charges")));
					generator.writeStringField("labs", formatNumber.format(rs.getDouble("dh_total_lab")));
					generator.writeStringField("payable", formatNumber.format(rs.getDouble("dh_total_payable")));
					generator.writeStringField("nursing", formatNumber.format(rs.getDouble("dh_total_lab")+rs.getDouble("dh_total_rent")));
					generator.writeStringField("sponsorname", rs.getString("icm_name"));
					generator.writeEndObject();	
					
					totalSponsorAmount += rs.getDouble("totalamount");
					totalSponsorPayable += rs.getDouble("dh_total_payable");
					totalSponsorPharmacy += rs.getDouble("dh_total_pharmacy");
					totalSponsorLab += rs.getDouble("dh_total_lab");
					totalSponsorRent += rs.getDouble("dh_total_rent");
					totalSponsorAdvance += rs.getDouble("advances");
					totalSponsorCoPay += rs.getDouble("copays");

					totalSponsorNursing += rs.getDouble("dh_total_rent")+rs.getDouble("dh_total_lab");
					totalSponsorProfessional += rs.getDouble("dh_professional_charges");
					
				}
				rs.close();
				pstmt.close();
				generator.writeEndArray();					
			
				generator.writeStringField("iptotalamount", formatNumber.format(totalAmount));
				generator.writeStringField("iptotalpayable", formatNumber.format(totalPayable));
				generator.writeStringField("iptotalpharmacy", formatNumber.format(totalPharmacy));
				generator.writeStringField("iptotalrent", formatNumber.format(totalRent));
				generator.writeStringField("iptotallab", formatNumber.format(totalLab));
				generator.writeStringField("iptotalnursing", formatNumber.format(totalNursing));
				generator.writeStringField("iptotaladvance", formatNumber.format(totalAdvance));
				generator.writeStringField("iptotalcopay", formatNumber.format(totalCoPay));

				generator.writeStringField("iptotalprof", formatNumber.format(totalProfessional));

				generator.writeStringField("ipstotalamount", formatNumber.format(totalSponsorAmount));
				generator.writeStringField("ipstotalpayable", formatNumber.format(totalSponsorPayable));
				generator.writeStringField("ipstotalpharmacy", formatNumber.format(totalSponsorPharmacy));
				generator.writeStringField("ipstotalrent", formatNumber.format(totalSponsorRent));
				generator.writeStringField("ipstotallab", formatNumber.format(totalSponsorLab));
				generator.writeStringField("ipstotalnursing", formatNumber.format(totalSponsorNursing));
				generator.writeStringField("ipstotaladvance", formatNumber.format(totalSponsorAdvance));
				generator.writeStringField("ipstotalcopay", formatNumber.format(totalSponsorCoPay));
				generator.writeStringField("ipstotalprof", formatNumber.format(totalSponsorProfessional));
			}
			// Closes the root object in both cases, whether or not the patient section was
			// written.
			generator.writeEndObject();
			generator.close();

		} catch (Exception e) {
			try {
				// Nothing here is written, so the rollback changes no data. If getConnection
				// threw, conn is null.
				if(conn!=null)
					conn.rollback();
			} catch (SQLException e1) {
			}
			// The trace is only printed. The partial result is returned with no status object.
			e.printStackTrace();
			
		}finally{
			try {
				if(conn!=null)
					conn.close();
				if(pstmt!=null)
					pstmt.close();
				if(rs!=null)
					rs.close();

			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		// The caller gets the day report, or on failure whatever partial text was flushed before
		// the error.
		return result.toString();
	}
}
