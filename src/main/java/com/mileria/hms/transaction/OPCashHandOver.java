/*
 * Closes a user's cash-handover session for one branch and time window, and re-reads a closed
 * session for printing; both answer as JSON strings. getCashSummary first asks checkSessionDetails
 * whether a closed type-2 session of that user and branch overlaps the window. If none does, it
 * takes a session id and a per-branch number from two counter tables in one transaction. It then
 * sums qualifying bills per business unit, writing each group to the JSON and to a batch of detail
 * inserts, and inserts the header row before the batch runs. getCashSummaryPrint reads the stored
 * header and detail rows back into the same JSON shape.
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
 * Only static methods and constant SQL are declared; each public call opens and closes its own
 * connection from DatabaseUtil, so nothing but the SQL text is shared between calls.
 */
public class OPCashHandOver {
	/**
	 * SimpleDateFormat and DecimalFormat are not thread-safe, so the methods that format make their
	 * own formatters; these two are used by none.
	 */
	private static final SimpleDateFormat formatyyyyMMddHHmm = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	private static final DecimalFormat formatInteger = new DecimalFormat("####");
	/**
	 * Groups bills of type 2 and status 1 in business units of type 1 by unit, for one branch and
	 * one user between two times, with both ends included; minbill and maxbill give each unit's
	 * bill-number range. The times arrive as text in the day/month/year, 12-hour, minutes and
	 * AM/PM form that STR_TO_DATE is told to parse.
	 */
	private static final String opBillDetails = "select b.bh_bucode,bu.bum_buname,sum(bh_cash_amount) cashamount,sum(bh_card_amount) cardamount,sum(bh_sponsor_amount) sponsoramount,sum(bh_credit_amount) creditamount,min(bh_bill_no) minbill,max(bh_bill_no) maxbill from bill_header b inner join bu_master bu on b.bh_bucode=bu.bum_code where b.bh_bill_type=2 and b.bh_status=1 and bu.bum_type=1  and b.bh_branchcode=? and b.bh_added_by=? and b.bh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and b.bh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') group by b.bh_bucode,bu.bum_buname ";
	private static final String getUserName = "select em_name from employee_master where em_code=?";
	private static final String getBranchName = "select branchname from branch_master where branchcode=?";
	/**
	 * Counter 17 has no branch filter, so the session id comes from one sequence for all branches;
	 * it is incremented before it is read, so the read returns the new value.
	 */
	private static final String updateSessionKey = "update tran_seq_no set seq_no=seq_no+1 where tran_id=17";
	private static final String selectSessionKey = "select seq_no from tran_seq_no where tran_id=17";
	/**
	 * The session number is counted per branch; if the branch has no row for counter 17, the
	 * update changes nothing and the select finds no row.
	 */
	private static final String updateSessionBillNo = "update tran_bill_seq_no set seq_no=seq_no+1 where branchcode=? and tran_id=17 ";
	private static final String selectSessionBillNo = "select seq_no from tran_bill_seq_no where branchcode=? and tran_id=17";
	/**
	 * Type 2, status 1 and the added time are fixed in the SQL; the amounts are bound as formatted
	 * strings and the two times as text in the same form as opBillDetails.
	 */
	private static final String insertSessionHdr = "insert into session_closing_header(sch_id,sch_no,sch_type,sch_branchcode,sch_user_id,sch_total_cash,sch_total_credit,sch_total_sponsor,sch_total_card,sch_total_cancel,sch_start_time,sch_end_time,sch_added_date,sch_status) values(?,?,2,?,?,?,?,?,?,?,STR_TO_DATE(?,'%d/%m/%Y %h:%i %p'),STR_TO_DATE(?,'%d/%m/%Y %h:%i %p'),now(),1)";
	/**
	 * scd_id takes the same value as sch_id and scd_no the same as sch_no, which ties each detail
	 * row to its header; scd_sno orders rows within a session.
	 */
	private static final String insertSessionDtl = "insert into session_closing_detail(scd_id,scd_sno,scd_no,scd_branchcode,scd_bucode,scd_buname,scd_start_billno,scd_end_billno,scd_cash_amount,scd_credit_amount,scd_card_amount,scd_sponsor_amount) values(?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * A session counts as overlapping when its start or its end falls inside the requested window,
	 * or when it starts before the window and ends after it.
	 */
	private static final String checkSession = "select count('x') cnt from session_closing_header where sch_branchcode=? and sch_type=2 and sch_user_id=? and ((sch_start_time>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and sch_start_time<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p')) or (sch_end_time>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and sch_end_time<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p')) or (sch_start_time<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and sch_end_time>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p'))) ";
	/**
	 * The inner joins mean that a header whose user or branch is absent from the master tables
	 * yields no row.
	 */
	private static final String getSessionHeader = "select sch_id,sch_no,sch_type,sch_branchcode,branchname,sch_user_id,em_name,sch_total_cash,sch_total_card,sch_total_sponsor ,sch_total_credit,DATE_FORMAT(sch_start_time,'%d/%m/%Y %h:%i %p') starttime,DATE_FORMAT(sch_end_time,'%d/%m/%Y %h:%i %p') endtime,DATE_FORMAT(s.sch_added_date,'%d/%m/%Y %h:%i %p') addeddate from session_closing_header s inner join  employee_master e on s.sch_user_id=e.em_code inner join branch_master b on s.sch_branchcode=b.branchcode where s.sch_type=2 and s.sch_branchcode=? and s.sch_id=?";
	/**
	 * Ordering by scd_sno returns the units in the order getCashSummary inserted them.
	 */
	private static final String getSessionDetail = "select scd_buname,scd_cash_amount,scd_card_amount,scd_sponsor_amount,scd_credit_amount from session_closing_detail s where s.scd_branchcode=? and s.scd_id=? order by s.scd_sno asc";

	/**
	 * Returns status Success with branch and user names, the window, a cashdetails array and four
	 * totals, or status Failed with a message when an overlapping session exists or any step
	 * throws.
	 */
	public static String getCashSummary(final String branch,
			final String userId, final String fromTime, final String toTime) {
		Connection conn = null;
		StringWriter writer = null;
		PreparedStatement pstmt = null;
		PreparedStatement stmtInsertMaster = null;
		PreparedStatement stmtInsertDetail = null;
		ResultSet rs = null;
		JsonGenerator generator = null;
		// Both stay 0 if a counter row is missing, and the inserts then run with 0.
		long code = 0, billNo = 0;
		boolean canCloseSession = false;
		// The totals add the unrounded doubles; rounding happens only when they are formatted for
		// JSON and for the header row.
		double totalCash = 0, totalCredit = 0, totalCard = 0, totalSponsor = 0;
		int sno = 1;
		SimpleDateFormat formatddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
		// The pattern keeps two decimals and no minimum integer digit: 1234.5 gives "1234.50" and
		// 0 gives ".00".
		DecimalFormat formatNumber = new DecimalFormat("####.00");
		try {

			conn = DatabaseUtil.getConnection();
			writer = new StringWriter();
			JsonFactory jsonFactory = new JsonFactory();
			generator = jsonFactory.createGenerator(writer);
			generator.writeStartObject();
			// The overlap check runs on the same connection before autocommit is switched off, so
			// a refusal leaves both counters untouched.
			canCloseSession = checkSessionDetails(conn, branch, userId,
					fromTime, toTime);
			if (!canCloseSession) {
				generator.writeStringField("status", "Failed");
				generator.writeStringField("message", "Session Already Closed");
				generator.close();
				return writer.toString();
			}
			// From here on the counter increments, the header and the details commit together or
			// are rolled back together.
			conn.setAutoCommit(false);
			stmtInsertMaster = conn.prepareStatement(insertSessionHdr);
			stmtInsertDetail = conn.prepareStatement(insertSessionDtl);
			// Incrementing first locks the counter row for this transaction, so a concurrent close
			// cannot read the same value before this commit.
			pstmt = conn.prepareStatement(updateSessionKey);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			pstmt = conn.prepareStatement(updateSessionBillNo);
			pstmt.setString(1, branch);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			pstmt = conn.prepareStatement(selectSessionKey);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				code = rs.getLong("seq_no");
			}
			rs.close();
			pstmt.close();
			pstmt = null;
			rs = null;
			pstmt = conn.prepareStatement(selectSessionBillNo);
			pstmt.setString(1, branch);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				billNo = rs.getLong("seq_no");
			}
			rs.close();
			pstmt.close();
			pstmt = null;
			// Success is written before the inserts run; a failure further down makes the catch
			// answer Failed instead.
			generator.writeStringField("status", "Success");
			String userName = "";
			pstmt = conn.prepareStatement(getUserName);
			pstmt.setString(1, userId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				userName = rs.getString("em_name");
			}
			rs.close();
			pstmt.close();
			pstmt = null;
			String branchName = "";
			pstmt = conn.prepareStatement(getBranchName);
			pstmt.setString(1, branch);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				branchName = rs.getString("branchname");
			}
			rs.close();
			pstmt.close();
			pstmt = null;
			generator.writeStringField("type", "Cash Handover");
			generator.writeStringField("title", "OP Cash Handover");
			generator.writeStringField("branchname", branchName);
			generator.writeStringField("username", userName);
			generator.writeStringField("gendate",
					formatddMMyyyy.format(new Date()));
			generator.writeStringField("startdate", fromTime);
			generator.writeStringField("enddate", toTime);
			generator.writeFieldName("cashdetails");
			generator.writeStartArray();
			pstmt = conn.prepareStatement(opBillDetails);

			pstmt.setString(1, branch);
			pstmt.setString(2, userId);
			pstmt.setString(3, fromTime);
			pstmt.setString(4, toTime);
			rs = pstmt.executeQuery();
			// Each group is written twice, once to the JSON array and once as a batched detail
			// row, with sno numbering them from 1 in query order.
			while (rs.next()) {

				generator.writeStartObject();
				generator.writeStringField("buname", rs.getString("bum_buname"));
				generator.writeStringField("cash",
						formatNumber.format(rs.getDouble("cashamount")));
				generator.writeStringField("card",
						formatNumber.format(rs.getDouble("cardamount")));
				generator.writeStringField("sponsor",
						formatNumber.format(rs.getDouble("sponsoramount")));
				generator.writeStringField("credit",
						formatNumber.format(rs.getDouble("creditamount")));
				generator.writeEndObject();
				totalCash += rs.getDouble("cashamount");
				totalCard += rs.getDouble("cardamount");
				totalSponsor += rs.getDouble("sponsoramount");
				totalCredit += rs.getDouble("creditamount");
				// The same statement is reused for each row, so its parameters are cleared before
				// being set again.
				stmtInsertDetail.clearParameters();
				stmtInsertDetail.setLong(1, code);
				stmtInsertDetail.setInt(2, sno);
				stmtInsertDetail.setLong(3, billNo);
				stmtInsertDetail.setString(4, branch);
				stmtInsertDetail.setString(5, rs.getString("bh_bucode"));
				stmtInsertDetail.setString(6, rs.getString("bum_buname"));
				stmtInsertDetail.setString(7, rs.getString("minbill"));
				stmtInsertDetail.setString(8, rs.getString("maxbill"));
				stmtInsertDetail.setString(9,
						formatNumber.format(rs.getDouble("cashamount")));
				stmtInsertDetail.setString(10,
						formatNumber.format(rs.getDouble("creditamount")));
				stmtInsertDetail.setString(11,
						formatNumber.format(rs.getDouble("cardamount")));
				stmtInsertDetail.setString(12,
						formatNumber.format(rs.getDouble("sponsoramount")));
				stmtInsertDetail.addBatch();
				sno++;
			}
			rs.close();
			pstmt.close();
			// With no matching bills the array stays empty, every total is ".00" and a header row
			// is still inserted.
			generator.writeEndArray();
			generator.writeStringField("totalcash",
					formatNumber.format(totalCash));
			generator.writeStringField("totalcredit",
					formatNumber.format(totalCredit));
			generator.writeStringField("totalcard",
					formatNumber.format(totalCard));
			generator.writeStringField("totalsponsor",
					formatNumber.format(totalSponsor));
			generator.writeEndObject();
			generator.close();
			// The header is inserted before the batch runs; the cancel total is always bound as
			// "0".
			stmtInsertMaster.clearParameters();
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
			stmtInsertMaster.executeUpdate();
			stmtInsertMaster.close();
			stmtInsertDetail.executeBatch();

			stmtInsertDetail.close();
			// Committing only after both inserts means a failure in the batch also rolls back the
			// header and both counter increments.
			conn.commit();

		} catch (Exception e) {
			try {
				// conn is still null here when getting the connection failed.
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {

			}
			e.printStackTrace();
			// nothing was recorded, so the summary written so far is not returned
			writer = new StringWriter();
			writer.write("{\"status\":\"Failed\",\"message\":\"Session Not Closed\"}");
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (stmtInsertMaster != null) {
					stmtInsertMaster.close();
				}
				if (stmtInsertDetail != null) {
					stmtInsertDetail.close();
				}
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		// On an exception the writer holds the Failed answer written in the catch.
		return writer.toString();

	}

	/**
	 * Returns false when the count of overlapping closed sessions is above zero and true
	 * otherwise; it uses the caller's connection and leaves it open.
	 */
	private static boolean checkSessionDetails(Connection conn,
			String branchCode, String userId, String startTime, String endTime) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Starts as true, so a query that returns no row also allows closing.
		boolean canCloseSession = true;
		try {
			// The same start and end are bound three times, once per clause of the overlap test,
			// in start, end order.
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
			if (rs.next()) {
				if (rs.getInt("cnt") > 0) {
					canCloseSession = false;
				}
			}
			rs.close();
			pstmt.close();
			return canCloseSession;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return canCloseSession;
	}

	/**
	 * Reads only, with no transaction, and rebuilds the handover JSON for one stored session of
	 * type 2 in the given branch.
	 */
	public static String getCashSummaryPrint(String branch, String schId) {
		Connection conn = null;
		StringWriter writer = new StringWriter();
		DecimalFormat formatNumber = new DecimalFormat("####.00");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		JsonGenerator generator = null;

		try {

			conn = DatabaseUtil.getConnection();
			writer = new StringWriter();
			JsonFactory jsonFactory = new JsonFactory();
			generator = jsonFactory.createGenerator(writer);
			generator.writeStartObject();
			// Success is written before anything is read, so an unknown session still answers
			// Success, with no header fields or totals.
			generator.writeStringField("status", "Success");
			generator.writeStringField("type", "Cash Handover");
			generator.writeStringField("title", "OP Cash Handover");

			pstmt = conn.prepareStatement(getSessionHeader);
			pstmt.setString(1, branch);
			pstmt.setString(2, schId);
			rs = pstmt.executeQuery();
			// Only the first header row is used; gendate here is the stored added time, not the
			// current date as in getCashSummary.
			if (rs.next()) {

				generator.writeStringField("branchname",
						rs.getString("branchname"));
				generator.writeStringField("username", rs.getString("em_name"));
				generator.writeStringField("gendate", rs.getString("addeddate"));
				generator.writeStringField("startdate",
						rs.getString("starttime"));
				generator.writeStringField("enddate", rs.getString("endtime"));
				generator.writeStringField("totalcash",
						formatNumber.format(rs.getDouble("sch_total_cash")));
				generator.writeStringField("totalcredit",
						formatNumber.format(rs.getDouble("sch_total_credit")));
				generator.writeStringField("totalcard",
						formatNumber.format(rs.getDouble("sch_total_card")));
				generator.writeStringField("totalsponsor",
						formatNumber.format(rs.getDouble("sch_total_sponsor")));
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
			// The detail amounts were stored as formatted strings and are read back as doubles,
			// then formatted again with the same pattern.
			while (rs.next()) {

				generator.writeStartObject();
				generator
						.writeStringField("buname", rs.getString("scd_buname"));
				generator.writeStringField("cash",
						formatNumber.format(rs.getDouble("scd_cash_amount")));
				generator.writeStringField("card",
						formatNumber.format(rs.getDouble("scd_card_amount")));
				generator.writeStringField("sponsor",
						formatNumber.format(rs.getDouble("scd_sponsor_amount")));
				generator.writeStringField("credit",
						formatNumber.format(rs.getDouble("scd_credit_amount")));
				generator.writeEndObject();

			}
			rs.close();
			pstmt.close();
			generator.writeEndArray();
			generator.writeEndObject();
			generator.close();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}

				if (rs != null) {
					rs.close();
				}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return writer.toString();

	}

}
