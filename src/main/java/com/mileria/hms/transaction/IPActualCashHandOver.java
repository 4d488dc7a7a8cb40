/*
 * Builds a cash-handover report for one user's billing window at a branch, records it as a closed
 * session, and later rebuilds the same report from the recorded rows for printing. getCashSummary
 * first asks checkSessionDetails whether a type-1 session of that user overlaps the window. If
 * none does, it runs one transaction that advances two sequence counters, sums bill and discharge
 * amounts per business unit into JSON, and writes a header row plus batched detail rows.
 * getCashSummaryPrint reads those rows back by branch and session id and emits JSON with the same
 * field names. Times travel as text in the day/month/four-digit-year, 12-hour, AM/PM form that
 * every STR_TO_DATE pattern here expects, and amounts are written as two-decimal strings.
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

public class IPActualCashHandOver {

	/**
	 * SimpleDateFormat and DecimalFormat are not thread-safe, so the methods that format make their
	 * own formatters; these two are used by none.
	 */
	private static final SimpleDateFormat formatyyyyMMddHHmm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private static final DecimalFormat formatInteger = new DecimalFormat("####");
	
	/**
	 * Sums type-1, status-1 bills this user added at the branch, per business unit of type 0. Both
	 * window bounds are inclusive. minbill and maxbill give the bill-number range that is stored
	 * with each detail row.
	 */
	private static final String advanceBillDetails = "select b.bh_bucode,bu.bum_buname,sum(bh_cash_amount) cashamount,sum(bh_card_amount) cardamount,sum(bh_sponsor_amount) sponsoramount,sum(bh_credit_amount) creditamount,max(b.bh_bill_no) maxbill,min(b.bh_bill_no) minbill from bill_header b inner join bu_master bu on b.bh_bucode=bu.bum_code where b.bh_bill_type=1 and b.bh_status=1 and bu.bum_type=0  and b.bh_branchcode=? and b.bh_added_by=? and b.bh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and b.bh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') group by b.bh_bucode,bu.bum_buname ";
	/**
	 * Sums received amounts on the type-1 bills with nonzero credit, for units of type 1 or 2,
	 * belonging to patients this user discharged in the window. The window is tested on the
	 * discharge date, not the bill date, and credit is reported as a constant 0.
	 */
	private static final String labBillDetails = "select b.bh_bucode,bu.bum_buname,sum(bh_recd_amount) cashamount,sum(bh_recd_card) cardamount,sum(bh_recd_sponsor) sponsoramount,0 creditamount,max(b.bh_bill_no) maxbill,min(b.bh_bill_no) minbill from discharge_header d inner join bill_header b on d.dh_branchcode=b.bh_branchcode and d.dh_patient_code=b.bh_patient_code inner join bu_master bu on b.bh_bucode=bu.bum_code  where d.dh_status=1 and d.dh_branchcode=? and d.dh_added_by=? and d.dh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and d.dh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and b.bh_bill_type=1 and bu.bum_type in (1,2) and b.bh_credit_amount<>0 group by b.bh_bucode,bu.bum_buname";
	/**
	 * Uses aggregates with no GROUP BY, so it returns exactly one row even when no discharge
	 * matches. The sums are then SQL NULL, which getDouble reads as 0, so Pharmacy and Nursing
	 * Home still appear with values of .00.
	 */
	private static final String dischargeDetails = "select sum(dh_pharmacy_cash) pharmacycash,sum(dh_pharmacy_card) pharmacycard,sum(dh_pharmacy_sponsor) pharmacysponsor,0 pharmacycredit,sum(dh_rent_cash) rentcash,sum(dh_rent_card) rentcard,sum(dh_rent_sponsor) rentsponsor,0 rentcredit from discharge_header d  where d.dh_status=1 and d.dh_branchcode=? and d.dh_added_by=? and d.dh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and d.dh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') ";
	
	private static final String getUserName = "select em_name from employee_master where em_code=?";
	
	private static final String getBranchName = "select branchname from branch_master where branchcode=?";
	
	/**
	 * Global session key for tran_id 17. It becomes sch_id and scd_id, is incremented before
	 * selectSessionKey reads it, and is rolled back with everything else on failure.
	 */
	private static final String updateSessionKey = "update tran_seq_no set seq_no=seq_no+1 where tran_id=17";
	private static final String selectSessionKey = "select seq_no from tran_seq_no where tran_id=17";
	
	/**
	 * Per-branch counter for tran_id 17. It is stored as sch_no and scd_no and is incremented
	 * before selectSessionBillNo reads it.
	 */
	private static final String updateSessionBillNo = "update tran_bill_seq_no set seq_no=seq_no+1 where branchcode=? and tran_id=17 ";
	private static final String selectSessionBillNo	= "select seq_no from tran_bill_seq_no where branchcode=? and tran_id=17";
	
	/**
	 * Counts this user's type-1 sessions at the branch whose start or end time falls inside the
	 * requested window, or that start before it and end after it. A count above zero blocks closing.
	 */
	private static final String checkSession = "select count('x') cnt from session_closing_header where sch_branchcode=? and sch_type=1 and sch_user_id=? and ((sch_start_time>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and sch_start_time<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p')) or (sch_end_time>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and sch_end_time<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p')) or (sch_start_time<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and sch_end_time>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p'))) ";
	
	/**
	 * Fixes sch_type and sch_status at 1 and takes sch_added_date from the database's now(). The
	 * two time parameters are parsed with the same pattern the summary queries use, so the stored
	 * window matches the one that was summed.
	 */
	private static final String insertSessionHdr = "insert into session_closing_header(sch_id,sch_no,sch_type,sch_branchcode,sch_user_id,sch_total_cash,sch_total_credit,sch_total_sponsor,sch_total_card,sch_total_cancel,sch_start_time,sch_end_time,sch_added_date,sch_status) values(?,?,1,?,?,?,?,?,?,?,STR_TO_DATE(?,'%d/%m/%Y %h:%i %p'),STR_TO_DATE(?,'%d/%m/%Y %h:%i %p'),now(),1)";
	/**
	 * scd_id ties each detail to the header's sch_id, and scd_sno sets the order in which
	 * getCashSummaryPrint lists the rows.
	 */
	private static final String insertSessionDtl = "insert into session_closing_detail(scd_id,scd_sno,scd_no,scd_branchcode,scd_bucode,scd_buname,scd_start_billno,scd_end_billno,scd_cash_amount,scd_credit_amount,scd_card_amount,scd_sponsor_amount) values(?,?,?,?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Computes the handover for the given branch, user and window, then writes one header row and
	 * one detail row per business unit, plus Pharmacy and Nursing Home. Returns the JSON text,
	 * whose status is "Failed" when an overlapping session exists or the session was not recorded.
	 */
	public static String getCashSummary(String branch,String userId,String fromTime,String toTime) 
	{
		// Assigned inside the try. The catch always replaces it, so even a failure to get a
		// connection still ends with the Failed JSON rather than a null writer.
		StringWriter writer = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement stmtInsertMaster = null;
		PreparedStatement stmtInsertDetail = null;
		// These totals run across all three summary queries and are formatted only once, when they
		// are written to the JSON and the header row.
		double totalCash = 0;
		double totalCredit = 0;
		double totalCard = 0;
		double totalSponsor = 0;
		SimpleDateFormat formatddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
		// Two decimals are always shown, but no integer digit is forced. For example, 1234.5
		// becomes "1234.50" and 0 becomes ".00".
		DecimalFormat formatNumber = new DecimalFormat("####.00");
		
		try {
			conn = DatabaseUtil.getConnection();
			writer = new StringWriter();
			JsonFactory factory = new JsonFactory();
			JsonGenerator generator = factory.createJsonGenerator(writer);

			generator.writeStartObject();
			
			// The check runs before auto-commit is turned off and before any counter moves. A
			// blocked request therefore changes nothing and returns only status and message.
			if(!checkSessionDetails(conn, branch, userId, fromTime, toTime))
			{
				generator.writeStringField("status", "Failed");
				generator.writeStringField("message", "Session Already Closed");
				generator.close();
				return writer.toString();
			}
			
			// From here the counter increments, the header insert and the detail batch share one
			// transaction. It is committed at the end or rolled back in the catch.
			conn.setAutoCommit(false);
			
			stmtInsertMaster = conn.prepareStatement(insertSessionHdr);
			
			stmtInsertDetail = conn.prepareStatement(insertSessionDtl);
			
			// If a sequence row is missing, its select finds nothing and code or billNo stays 0.
			long code = 0;
			long billNo = 0;
			int sno = 1;
			
			//key
			pstmt = conn.prepareStatement(updateSessionKey);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			
			pstmt = conn.prepareStatement(updateSessionBillNo);
			pstmt.setString(1, branch);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			
			// Reads within the same transaction as the update above, so the value returned is the
			// one just incremented.
			pstmt = conn.prepareStatement(selectSessionKey);
			rs = pstmt.executeQuery();
			if(rs.next())
			{
				code = rs.getLong("seq_no");
			}
			rs.close();
			pstmt.close();
			pstmt = null;
			rs = null;
			
			
			pstmt = conn.prepareStatement(selectSessionBillNo);
			pstmt.setString(1, branch);
			rs = pstmt.executeQuery();
			if(rs.next())
			{
				billNo = rs.getLong("seq_no");
			}
			rs.close();
			pstmt.close();
			pstmt = null;
			
			// Status is set to Success before any totals exist. If a later step throws, the catch
			// below answers Failed instead.
			generator.writeStringField("status", "Success");
			
			// Stays empty when no employee row matches. branchName below behaves the same way.
			String userName = "";
			pstmt = conn.prepareStatement(getUserName);
			pstmt.setString(1, userId);
			rs = pstmt.executeQuery();
			if(rs.next())
			{
				userName = rs.getString("em_name");
			}
			rs.close();
			pstmt.close();
			pstmt = null;
			
			String branchName = "";
			pstmt = conn.prepareStatement(getBranchName);
			pstmt.setString(1, branch);
			rs = pstmt.executeQuery();
			if(rs.next())
			{
				branchName = rs.getString("branchname");
			}
			rs.close();
			pstmt.close();
			pstmt = null;
			
			generator.writeStringField("type", "Cash Handover");
			generator.writeStringField("title", "IP Cash Handover");
			
			generator.writeStringField("branchname", branchName);
			generator.writeStringField("username", userName);
			// gendate is the server's current date as day/month/year. startdate and enddate echo
			// the caller's text unchanged.
			generator.writeStringField("gendate", formatddMMyyyy.format(new Date()));
			
			generator.writeStringField("startdate",fromTime);
			generator.writeStringField("enddate", toTime);
		
			generator.writeFieldName("cashdetails");
			generator.writeStartArray();
			
			// Parameters are bound in the order branch, user, from, to, which is the same for all
			// three summary queries.
			pstmt = conn.prepareStatement(advanceBillDetails);
			pstmt.setString(1, branch);
			pstmt.setString(2, userId);
			pstmt.setString(3, fromTime);
			pstmt.setString(4, toTime);
			
			rs = pstmt.executeQuery();
			
			// Each unit row produces a JSON object, adds to the running totals and queues a detail
			// row. The detail row shares code, billNo and the next sno. Amounts are formatted
			// again for the insert, so the stored values carry the same two-decimal rounding as
			// the JSON.
			while(rs.next())
			{
				generator.writeStartObject();
				generator.writeStringField("buname", rs.getString("bum_buname"));
				generator.writeStringField("cash",formatNumber.format(rs.getDouble("cashamount")));
				generator.writeStringField("card", formatNumber.format(rs.getDouble("cardamount")));
				generator.writeStringField("sponsor", formatNumber.format(rs.getDouble("sponsoramount")));
				generator.writeStringField("credit", formatNumber.format(rs.getDouble("creditamount")));
				generator.writeEndObject();
				
				totalCash += rs.getDouble("cashamount");
				totalCard += rs.getDouble("cardamount");
				totalSponsor +=  rs.getDouble("sponsoramount");
				totalCredit += rs.getDouble("creditamount");
				
				stmtInsertDetail.clearParameters();
				
				stmtInsertDetail.setLong(1, code);
				stmtInsertDetail.setInt(2, sno);
				stmtInsertDetail.setLong(3, billNo);
				stmtInsertDetail.setString(4, branch);
				stmtInsertDetail.setString(5, rs.getString("bh_bucode"));
				stmtInsertDetail.setString(6, rs.getString("bum_buname"));
				stmtInsertDetail.setString(7, rs.getString("minbill"));
				stmtInsertDetail.setString(8, rs.getString("maxbill"));
				stmtInsertDetail.setString(9, formatNumber.format(rs.getDouble("cashamount")));
				stmtInsertDetail.setString(10, formatNumber.format(rs.getDouble("creditamount")));
				stmtInsertDetail.setString(11, formatNumber.format(rs.getDouble("cardamount")));
				stmtInsertDetail.setString(12, formatNumber.format(rs.getDouble("sponsoramount")));
				stmtInsertDetail.addBatch();
				
				sno++;
				
			}
			rs.close();
			pstmt.close();
			
			// Lab rows continue the same sno sequence. For example, if three advance units took
			// sno 1 to 3, the first lab unit gets 4.
			pstmt = conn.prepareStatement(labBillDetails);
			pstmt.setString(1, branch);
			pstmt.setString(2, userId);
			pstmt.setString(3, fromTime);
			pstmt.setString(4, toTime);
			
			rs = pstmt.executeQuery();
			
			while(rs.next())
			{
				generator.writeStartObject();
				generator.writeStringField("buname", rs.getString("bum_buname"));
				generator.writeStringField("cash",formatNumber.format(rs.getDouble("cashamount")));
				generator.writeStringField("card", formatNumber.format(rs.getDouble("cardamount")));
				generator.writeStringField("sponsor", formatNumber.format(rs.getDouble("sponsoramount")));
				generator.writeStringField("credit", formatNumber.format(rs.getDouble("creditamount")));
				generator.writeEndObject();
				
				totalCash += rs.getDouble("cashamount");
				totalCard += rs.getDouble("cardamount");
				totalSponsor +=  rs.getDouble("sponsoramount");
				totalCredit += rs.getDouble("creditamount");
				
				stmtInsertDetail.clearParameters();
				
				stmtInsertDetail.setLong(1, code);
				stmtInsertDetail.setInt(2, sno);
				stmtInsertDetail.setLong(3, billNo);
				stmtInsertDetail.setString(4, branch);
				stmtInsertDetail.setString(5, rs.getString("bh_bucode"));
				stmtInsertDetail.setString(6, rs.getString("bum_buname"));
				stmtInsertDetail.setString(7, rs.getString("minbill"));
				stmtInsertDetail.setString(8, rs.getString("maxbill"));
				stmtInsertDetail.setString(9, formatNumber.format(rs.getDouble("cashamount")));
				stmtInsertDetail.setString(10, formatNumber.format(rs.getDouble("creditamount")));
				stmtInsertDetail.setString(11, formatNumber.format(rs.getDouble("cardamount")));
				stmtInsertDetail.setString(12, formatNumber.format(rs.getDouble("sponsoramount")));
				stmtInsertDetail.addBatch();
				
				sno++;
				
			}
			rs.close();
			pstmt.close();
			
			pstmt = conn.prepareStatement(dischargeDetails);
			pstmt.setString(1, branch);
			pstmt.setString(2, userId);
			pstmt.setString(3, fromTime);
			pstmt.setString(4, toTime);
			
			rs = pstmt.executeQuery();
			
			// This branch always runs, because the query returns one row. The JSON lists Pharmacy
			// before Nursing Home, but the batch queues Nursing Home first, so the printed report
			// shows Nursing Home before Pharmacy.
			if(rs.next())
			{
				generator.writeStartObject();
				generator.writeStringField("buname", "Pharmacy");
				generator.writeStringField("cash",formatNumber.format(rs.getDouble("pharmacycash")));
				generator.writeStringField("card", formatNumber.format(rs.getDouble("pharmacycard")));
				generator.writeStringField("sponsor", formatNumber.format(rs.getDouble("pharmacysponsor")));
				generator.writeStringField("credit", formatNumber.format(rs.getDouble("pharmacycredit")));
				generator.writeEndObject();
				
				generator.writeStartObject();
				generator.writeStringField("buname", "Nursing Home");
				generator.writeStringField("cash",formatNumber.format(rs.getDouble("rentcash")));
				generator.writeStringField("card", formatNumber.format(rs.getDouble("rentcard")));
				generator.writeStringField("sponsor", formatNumber.format(rs.getDouble("rentsponsor")));
				generator.writeStringField("credit", formatNumber.format(rs.getDouble("rentcredit")));
				generator.writeEndObject();
				
				// Pharmacy and rent amounts from the single row are added to the same totals as
				// the business-unit rows. Both credit columns are the query's constant 0.
				totalCash = totalCash + rs.getDouble("pharmacycash") + rs.getDouble("rentcash");
				totalCard = totalCard + rs.getDouble("pharmacycard") + rs.getDouble("rentcard");
				totalSponsor = totalSponsor + rs.getDouble("pharmacysponsor")+ rs.getDouble("rentsponsor");
				totalCredit = totalCredit + rs.getDouble("pharmacycredit")+ rs.getDouble("rentcredit");
				
				//Rent
				stmtInsertDetail.clearParameters();
				
				stmtInsertDetail.setLong(1, code);
				stmtInsertDetail.setInt(2, sno);
				stmtInsertDetail.setLong(3, billNo);
				stmtInsertDetail.setString(4, branch);
				// The unit code and bill range are "0" because these two rows are not tied to a
				// bill_header business unit.
				stmtInsertDetail.setString(5, "0");
				stmtInsertDetail.setString(6,"Nursing Home" );
				stmtInsertDetail.setString(7, "0");
				stmtInsertDetail.setString(8, "0");
				stmtInsertDetail.setString(9, formatNumber.format(rs.getDouble("rentcash")));
				stmtInsertDetail.setString(10, formatNumber.format(rs.getDouble("rentcredit")));
				stmtInsertDetail.setString(11, formatNumber.format(rs.getDouble("rentcard")));
				stmtInsertDetail.setString(12, formatNumber.format(rs.getDouble("rentsponsor")));
				stmtInsertDetail.addBatch();
				
				sno++;
				
				//Pharmacy
				stmtInsertDetail.clearParameters();
				
				stmtInsertDetail.setLong(1, code);
				stmtInsertDetail.setInt(2, sno);
				stmtInsertDetail.setLong(3, billNo);
				stmtInsertDetail.setString(4, branch);
				stmtInsertDetail.setString(5, "0");
				stmtInsertDetail.setString(6, "Pharmacy");
				stmtInsertDetail.setString(7, "0");
				stmtInsertDetail.setString(8, "0");
				stmtInsertDetail.setString(9, formatNumber.format(rs.getDouble("pharmacycash")));
				stmtInsertDetail.setString(10, formatNumber.format(rs.getDouble("pharmacycredit")));
				stmtInsertDetail.setString(11, formatNumber.format(rs.getDouble("pharmacycard")));
				stmtInsertDetail.setString(12, formatNumber.format(rs.getDouble("pharmacysponsor")));
				stmtInsertDetail.addBatch();
				
				sno++;
				
			}
			rs.close();
			pstmt.close();
			
			generator.writeEndArray();
			
			generator.writeStringField("totalcash", formatNumber.format(totalCash));
			generator.writeStringField("totalcredit", formatNumber.format(totalCredit));
			generator.writeStringField("totalcard", formatNumber.format(totalCard));
			generator.writeStringField("totalsponsor", formatNumber.format(totalSponsor));
		
			generator.writeEndObject();
			// The JSON is finished before the database writes. If an insert or the commit fails,
			// the catch below replaces it with the Failed answer.
			generator.close();
			
			//master insert
			stmtInsertMaster.clearParameters();
			
			stmtInsertMaster.setLong(1, code);
			stmtInsertMaster.setLong(2, billNo);
			stmtInsertMaster.setString(3, branch);
			stmtInsertMaster.setString(4, userId);
			// Parameters 5 to 8 follow the header's column order (cash, credit, sponsor, card),
			// not the JSON order. The cancel total is always "0".
			stmtInsertMaster.setString(5, formatNumber.format(totalCash));
			stmtInsertMaster.setString(6, formatNumber.format(totalCredit));
			stmtInsertMaster.setString(7, formatNumber.format(totalSponsor));
			stmtInsertMaster.setString(8, formatNumber.format(totalCard));
			stmtInsertMaster.setString(9, "0");
			stmtInsertMaster.setString(10, fromTime);
			stmtInsertMaster.setString(11, toTime);
			// The header executes at once and the details follow as one batch. Neither is kept
			// unless the commit below succeeds.
			stmtInsertMaster.executeUpdate();
			stmtInsertMaster.close();
			
			//Detail Insert
			stmtInsertDetail.executeBatch();
			stmtInsertDetail.close();
			
			conn.commit();

        } catch(Exception e) {
        	 // Rollback undoes the counter increments and any inserted rows. An error during
        	 // rollback is ignored, so the Failed answer is still returned.
        	 try{
        	 if(conn!=null)
             conn.rollback();
     	   	}catch(SQLException e1){}
        	e.printStackTrace();
        	// nothing was recorded, so the summary written so far is not returned
        	writer = new StringWriter();
        	writer.write("{\"status\":\"Failed\",\"message\":\"Session Not Closed\"}");
        }
        finally{
        	// The statement left in pstmt is the last one prepared, and each resource is closed
        	// only if it was assigned.
        	try{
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
        	}catch(SQLException esql){
        		esql.printStackTrace();
        	}
        }
		return writer.toString();
		
	}
	
	/**
	 * Returns true when the count is 0 or no row comes back. It also returns true when the query
	 * throws, because the exception is only printed and the flag keeps its initial value. It uses
	 * the caller's connection and leaves it open.
	 */
	private static boolean checkSessionDetails(Connection conn,String branchCode,String userId,String startTime,String endTime)
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean canCloseSession = true;
		
		try{
			pstmt = conn.prepareStatement(checkSession);
			pstmt.setString(1, branchCode);
			pstmt.setString(2, userId);
			// The window bounds are bound three times: for the start-time test, the end-time test
			// and the test for a session that encloses the window.
			pstmt.setString(3, startTime);
			pstmt.setString(4, endTime);
			pstmt.setString(5, startTime);
			pstmt.setString(6, endTime);
			pstmt.setString(7, startTime);
			pstmt.setString(8, endTime);
			rs = pstmt.executeQuery();
			if(rs.next())
			{
				// Any overlapping session, even one that only touches a bound because the
				// comparisons are inclusive, blocks the close.
				if(rs.getInt("cnt") > 0)
					canCloseSession = false;
			}
			rs.close();
			pstmt.close();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		finally{
			try
			{
				if(pstmt!=null)
				{
					pstmt.close();
					pstmt = null;
				}
				if(rs!=null)
				{
					rs.close();
					rs = null;
				}
			}catch(SQLException es)
			{
				es.printStackTrace();
			}
		}
		return canCloseSession;
	}
	
	/**
	 * Inner joins supply the branch and employee names, so a header whose user or branch has no
	 * master row returns nothing. Times are formatted back into the same text pattern the close
	 * step parsed.
	 */
	private static final String getSessionHeader = "select sch_id,sch_no,sch_type,sch_branchcode,branchname,sch_user_id,em_name,sch_total_cash,sch_total_card,sch_total_sponsor ,sch_total_credit,DATE_FORMAT(sch_start_time,'%d/%m/%Y %h:%i %p') starttime,DATE_FORMAT(sch_end_time,'%d/%m/%Y %h:%i %p') endtime,DATE_FORMAT(s.sch_added_date,'%d/%m/%Y %h:%i %p') addeddate from session_closing_header s inner join  employee_master e on s.sch_user_id=e.em_code inner join branch_master b on s.sch_branchcode=b.branchcode where s.sch_type=1 and s.sch_branchcode=? and s.sch_id=?";
	/**
	 * Ordered by scd_sno, so units come back in the order the close step queued them.
	 */
	private static final String getSessionDetail = "select scd_buname,scd_cash_amount,scd_card_amount,scd_sponsor_amount,scd_credit_amount from session_closing_detail s where s.scd_branchcode=? and s.scd_id=? order by s.scd_sno asc";
	
	/**
	 * Rebuilds a recorded session's report from session_closing_header and session_closing_detail
	 * alone, without reading bill tables. Status is written as Success before any lookup, so an
	 * unmatched schId still returns Success without branch, user, date or total fields.
	 */
	public static String getCashSummaryPrint(String branch,String schId)
	{
		StringWriter writer = new StringWriter();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		DecimalFormat formatNumber = new DecimalFormat("####.00");
		
		try {
			conn = DatabaseUtil.getConnection();
			writer = new StringWriter();
			JsonFactory factory = new JsonFactory();
			JsonGenerator generator = factory.createJsonGenerator(writer);

			generator.writeStartObject();
			generator.writeStringField("status", "Success");

		
			generator.writeStringField("type", "Cash Handover");
			generator.writeStringField("title", "IP Cash Handover");
			
			pstmt = conn.prepareStatement(getSessionHeader);
			pstmt.setString(1, branch);
			pstmt.setString(2, schId);
			rs = pstmt.executeQuery();
			// Totals come from the stored header row, not from summing the detail rows.
			if(rs.next())
			{
				generator.writeStringField("branchname", rs.getString("branchname"));
				generator.writeStringField("username", rs.getString("em_name"));
				generator.writeStringField("gendate", rs.getString("addeddate"));
				generator.writeStringField("startdate",rs.getString("starttime"));
				generator.writeStringField("enddate", rs.getString("endtime"));
				
				// Stored values were two-decimal strings. Reading one back as a double and
				// formatting it again gives the same text, for example "1234.50".
				generator.writeStringField("totalcash", formatNumber.format(rs.getDouble("sch_total_cash")));
				generator.writeStringField("totalcredit", formatNumber.format(rs.getDouble("sch_total_credit")));
				generator.writeStringField("totalcard", formatNumber.format(rs.getDouble("sch_total_card")));
				generator.writeStringField("totalsponsor", formatNumber.format(rs.getDouble("sch_total_sponsor")));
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
			
			while(rs.next())
			{
				generator.writeStartObject();
				generator.writeStringField("buname", rs.getString("scd_buname"));
				generator.writeStringField("cash",formatNumber.format(rs.getDouble("scd_cash_amount")));
				generator.writeStringField("card", formatNumber.format(rs.getDouble("scd_card_amount")));
				generator.writeStringField("sponsor", formatNumber.format(rs.getDouble("scd_sponsor_amount")));
				generator.writeStringField("credit", formatNumber.format(rs.getDouble("scd_credit_amount")));
				generator.writeEndObject();
			}
			rs.close();
			pstmt.close();
			
			generator.writeEndArray();
			
			generator.writeEndObject();
			generator.close();
			

        } catch(Exception e) {
        	// On error the exception is only printed. The method then returns the writer's
        	// contents as they stand, with no Failed status added.
        	e.printStackTrace();
        }
        finally{
        	try{
        		if(conn!=null)
        			conn.close();
        		if(pstmt!=null)
        			pstmt.close();
        		if(rs!=null)
        			rs.close();
        	}catch(SQLException esql){
        		esql.printStackTrace();
        	}
        }
		return writer.toString();
	}
	
}
