/*
 * Keeps the rows of outstanding_detail, one open bill balance per account, in step with the
 * transactions that create them, keyed by osd_tranno and osd_trantype. The write methods use the
 * caller's Connection and neither commit nor close it, so the caller controls the transaction.
 * updateOutstandingDetail falls back to insertOutstandingDetail when no row matches, and
 * deleteOutstandingDetail falls back to the cancelOutstanding statement when nothing can be
 * deleted. The two read methods open their own connection through DatabaseUtil and return the open
 * entries as a JSON string. Receipts against a bill are applied with updateBalanceForBill or
 * updateBalanceForBillUsingTranNo.
 */
package com.mileria.hms.transaction;

import com.mileria.core.util.AjaxResponseUtil;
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
import java.util.Map;

public class ManageOutstanding {
	
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own copy; the static methods
	 * may run on many request threads at once.
	 */
	private static final ThreadLocal<SimpleDateFormat> formatddMMyyyy = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd/MM/yyyy"));
	private static final ThreadLocal<SimpleDateFormat> formatyyyyMMdd = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
	/**
	 * Always gives two decimals and no grouping, and there is no required integer digit: 1234.5
	 * becomes "1234.50" and 0.5 becomes ".50".
	 */
	private static final ThreadLocal<DecimalFormat> formatNumber=ThreadLocal.withInitial(() -> new DecimalFormat("####.00"));
	private static final DecimalFormat formatInteger=new DecimalFormat("####");
	
	/**
	 * Binds 17 parameters in column order; tsid is filled by the database function getcurrenttsid
	 * rather than by a parameter.
	 */
	private static final String insertOutstanding="insert into outstanding_detail"
			+ "(branchcode,osd_account,osd_billno,osd_billdate,osd_billamount,osd_discamount,osd_type,osd_amount,osd_received,osd_total_recd,osd_balance,osd_duedate,osd_status,osd_remarks,"
			+ "osd_partytype,osd_tranno,osd_trantype,tsid) "
			+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,getcurrenttsid(now()))";
	
	/**
	 * The balance is recomputed as the new amount minus what has already been received, and
	 * receipts are left alone. For example, a new amount of 1000 with 300 received gives a balance
	 * of 700. Rows are matched by tranno and trantype only, not by branch.
	 */
	private static final String updateOutstanding="update outstanding_detail set branchcode=?,osd_account=?,osd_billno=?,osd_billdate=?,osd_billamount=?,osd_discamount=?,osd_type=?,osd_amount=?,osd_balance=?-osd_total_recd,osd_duedate=?,osd_status=?,"
			+ "osd_remarks=?,osd_partytype=?,tsid=getcurrenttsid(now()) where osd_tranno=? and osd_trantype=? ";
	
	// Entries with receipts are reversed and marked reconciled, the rest are marked cancelled
	private static final String cancelOutstanding="update outstanding_detail set osd_status=case when osd_total_recd=0 then 'Cancelled' else 'Reconciled' end,"
			+ "osd_type=case when osd_total_recd!=0 then case when osd_type='R' then 'P' else 'R' end else osd_type end,"
			+ "osd_amount=case when osd_total_recd!=0 then osd_total_recd*(-1) else osd_amount end,"
			+ "osd_balance=case when osd_total_recd!=0 then osd_total_recd*(-1) else osd_balance end,"
			+ "osd_total_recd=0,osd_received=0,"
			    + "osd_remarks=?,tsid=getcurrenttsid(now()) "
			    + "where osd_tranno=? and osd_trantype=? ";
	
	/**
	 * The osd_total_recd=0 condition keeps any entry that has receipts against it from being
	 * deleted.
	 */
	private static final String deleteOutstanding="delete from outstanding_detail where osd_tranno=? "
		    + "and osd_trantype=? and osd_total_recd=0";
	
	/**
	 * Returns the open entries (not cancelled, non-zero balance) of one account in one branch,
	 * earliest due date first. The MySQL datediff(billdate, now()) is bill date minus today, so a
	 * bill from 10 days ago gives ndays = -10. The inner joins drop entries whose account or
	 * branch has no master row.
	 */
	private static final String selectOutstanding="select a.osd_billno,a.osd_billdate,a.osd_billamount,a.osd_discamount,a.osd_amount,a.osd_type,a.osd_received,a.osd_total_recd,a.osd_balance,a.osd_duedate,a.osd_status,a.osd_no,"
			+ "b.lm_name,b.lm_address1,b.lm_address2,b.lm_mobile,b.lm_city,b.lm_pincode,b.lm_code,datediff(osd_billdate,now()) ndays,a.branchcode,bm.branchname from outstanding_detail a "
			    + "inner join ledger_master b on a.osd_account=b.lm_code inner join branch_master bm on a.branchcode=bm.branchcode where a.branchcode=? and a.osd_account=? and a.osd_status!='Cancelled' and a.osd_balance!=0 "
			    + "order by a.osd_duedate asc";
	
	/**
	 * Same as selectOutstanding but across every branch of the account.
	 */
	private static final String selectTotalOutstanding="select a.osd_billno,a.osd_billdate,a.osd_billamount,a.osd_discamount,a.osd_amount,a.osd_type,a.osd_received,a.osd_total_recd,a.osd_balance,a.osd_duedate,a.osd_status,a.osd_no,"
			+ "b.lm_name,b.lm_address1,b.lm_address2,b.lm_mobile,b.lm_city,b.lm_pincode,b.lm_code,datediff(osd_billdate,now()) ndays,a.branchcode,bm.branchname from outstanding_detail a "
			    + "inner join ledger_master b on a.osd_account=b.lm_code inner join branch_master bm on a.branchcode=bm.branchcode where a.osd_account=? and a.osd_status!='Cancelled' and a.osd_balance!=0 "
			    + "order by a.osd_duedate asc";

	/**
	 * Applies an adjustment to a bill found by osd_no: the same amount is added to the received
	 * total and taken off the balance. For example, a balance of 700 with an adjustment of 200
	 * becomes 500, and a negative adjustment reverses a receipt.
	 */
	private static final String updateBalance="update outstanding_detail set osd_total_recd=osd_total_recd+?,osd_balance=osd_balance-? where osd_no=? ";
	private static final String updateBalanceByTranNo="update outstanding_detail set osd_total_recd=osd_total_recd+?,osd_balance=osd_balance-?,tsid=getcurrenttsid(now()) where branchcode=? and osd_tranno=? and osd_trantype=?";
	
	/**
	 * Every value, amounts included, is read from the map as a String and bound as text. Dates
	 * come in as dd/MM/yyyy and are rewritten as yyyy-MM-dd. Any exception is printed and
	 * swallowed, and the method returns 0; it returns 1 once the insert has run. This differs from
	 * the other write methods, which rethrow.
	 */
	public static int insertOutstandingDetail(Connection conn,Map<String, Object> params)
    {
    	PreparedStatement insertOutstandingStmt=null;
    	int result=0;
    	try
    	{
    		insertOutstandingStmt=conn.prepareStatement(insertOutstanding);
	        insertOutstandingStmt.clearParameters();
	        insertOutstandingStmt.setString(1,(String)params.get("branch"));
	        insertOutstandingStmt.setString(2,(String)params.get("account"));
	        insertOutstandingStmt.setString(3,(String)params.get("billno"));
	        // SimpleDateFormat is lenient by default, so an out-of-range day rolls over into the
	        // next month instead of failing.
	        insertOutstandingStmt.setString(4,formatyyyyMMdd.get().format(formatddMMyyyy.get().parse((String)params.get("billdate"))));
	        insertOutstandingStmt.setString(5,(String)params.get("billamount"));
	        insertOutstandingStmt.setString(6,(String)params.get("discamount"));
	        insertOutstandingStmt.setString(7,(String)params.get("type"));
	        insertOutstandingStmt.setString(8,(String)params.get("amount"));
	        insertOutstandingStmt.setString(9,(String)params.get("received"));
	        insertOutstandingStmt.setString(10,(String)params.get("totalreceived"));
	        insertOutstandingStmt.setString(11,(String)params.get("balance"));
	        insertOutstandingStmt.setString(12,formatyyyyMMdd.get().format(formatddMMyyyy.get().parse((String)params.get("duedate"))));
	        insertOutstandingStmt.setString(13,(String)params.get("status"));
	        insertOutstandingStmt.setString(14,(String)params.get("remarks"));
	        insertOutstandingStmt.setString(15,(String)params.get("partytype"));
	        insertOutstandingStmt.setString(16,(String)params.get("tranno"));
	        insertOutstandingStmt.setString(17,(String)params.get("trantype"));
	        insertOutstandingStmt.executeUpdate();
	        result=1;
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		try
    		{
		        if(insertOutstandingStmt != null) insertOutstandingStmt.close();
    		}
    		catch(SQLException esql)
    		{
    			esql.printStackTrace();
    		}
    	}
    	return result;
    }
	
	/**
	 * Needs the same map keys as insertOutstandingDetail, including received, totalreceived and
	 * balance, because it may hand the map on to that method. Returns 1 after a plain update, or
	 * when no row matched and the amount is zero, so nothing is written. Otherwise it returns the
	 * insert's result, which is 0 if the insert failed.
	 */
	public static int updateOutstandingDetail(Connection conn,Map<String, Object> params) throws Exception
    {
    	PreparedStatement updateOutstandingStmt=null;
    	int result=0;
    	try
    	{
    		updateOutstandingStmt=conn.prepareStatement(updateOutstanding);
    		updateOutstandingStmt.clearParameters();
	        updateOutstandingStmt.setString(1,(String)params.get("branch"));
	        updateOutstandingStmt.setString(2,(String)params.get("account"));
	        updateOutstandingStmt.setString(3,(String)params.get("billno"));
	        updateOutstandingStmt.setString(4,formatyyyyMMdd.get().format(formatddMMyyyy.get().parse((String)params.get("billdate"))));
	        updateOutstandingStmt.setString(5,(String)params.get("billamount"));
	        updateOutstandingStmt.setString(6,(String)params.get("discamount"));
	        updateOutstandingStmt.setString(7,(String)params.get("type"));
	        updateOutstandingStmt.setString(8,(String)params.get("amount"));
	        // The amount is bound a second time as the base of the balance expression.
	        updateOutstandingStmt.setString(9,(String)params.get("amount"));
	        updateOutstandingStmt.setString(10,formatyyyyMMdd.get().format(formatddMMyyyy.get().parse((String)params.get("duedate"))));
	        updateOutstandingStmt.setString(11,(String)params.get("status"));
	        updateOutstandingStmt.setString(12,(String)params.get("remarks"));
	        updateOutstandingStmt.setString(13,(String)params.get("partytype"));
	        updateOutstandingStmt.setString(14,(String)params.get("tranno"));
	        updateOutstandingStmt.setString(15,(String)params.get("trantype"));
	        int updatedRows=updateOutstandingStmt.executeUpdate();
	        result=1;
	        // No existing row for this transaction: create one unless the amount is zero
	        if(updatedRows==0&&Double.parseDouble((String)params.get("amount"))!=0)
	        {
	        	result=insertOutstandingDetail(conn, params);
	        }
    	}
    	catch(Exception e)
    	{
    		throw e;
    	}
    	finally
    	{
    		try
    		{
		        if(updateOutstandingStmt != null) updateOutstandingStmt.close();
    		}
    		catch(SQLException esql)
    		{
    			esql.printStackTrace();
    		}
    	}
    	return result;
    }
	
	/**
	 * Example: a type 'R' row with amount 1000 and 300 received becomes type 'P' with amount and
	 * balance -300, received totals 0, and status 'Reconciled'. A row with nothing received keeps
	 * its amounts and becomes 'Cancelled'. Returns 1 even when no row matches.
	 */
	public static int cancelOutstandingDetail(Connection conn,Map<String, String> params) throws Exception
    {
    	PreparedStatement cancelOutstandingStmt=null;
    	int result=0;
    	try
    	{
    		cancelOutstandingStmt=conn.prepareStatement(cancelOutstanding);
    		cancelOutstandingStmt.clearParameters();
    		cancelOutstandingStmt.setString(1,params.get("remarks"));
    		cancelOutstandingStmt.setString(2,params.get("tranno"));
	        cancelOutstandingStmt.setString(3,params.get("trantype"));
	        cancelOutstandingStmt.executeUpdate();
	        result=1;
    	}
    	catch(Exception e)
    	{
    		throw e;
    	}
    	finally
    	{
    		try
    		{
		        if(cancelOutstandingStmt != null) cancelOutstandingStmt.close();
    		}
    		catch(SQLException esql)
    		{
    			esql.printStackTrace();
    		}
    	}
    	return result;
    }
	
	/**
	 * Returns 1 whether the rows were deleted, reconciled or not found. Exceptions are rethrown so
	 * the caller can roll back.
	 */
	public static int deleteOutstandingDetail(Connection conn,Map<String, Object> params) throws Exception
    {
    	PreparedStatement deleteOutstandingStmt=null;
    	int result=0;
    	try
    	{
    		int deletedRows=0;
    		deleteOutstandingStmt=conn.prepareStatement(deleteOutstanding);
    		deleteOutstandingStmt.clearParameters();
    		deleteOutstandingStmt.setString(1,(String)params.get("tranno"));
	        deleteOutstandingStmt.setString(2,(String)params.get("trantype"));
	        deletedRows=deleteOutstandingStmt.executeUpdate();
	        // Closed here because the variable is reused for the second statement; the finally
	        // block closes only whatever the variable holds last.
	        deleteOutstandingStmt.close();
	        // Rows with receipts can't be deleted, so reconcile them instead
	        if(deletedRows==0)
	        {
	        	// deletedRows is also 0 when no row exists for the transaction; in that case this
	        	// update simply matches nothing.
	        	deleteOutstandingStmt=conn.prepareStatement(cancelOutstanding);
	        	deleteOutstandingStmt.setString(1,"Changed as reconciled because payment made for the bill");
	    		deleteOutstandingStmt.setString(2,(String)params.get("tranno"));
		        deleteOutstandingStmt.setString(3,(String)params.get("trantype"));
		        deleteOutstandingStmt.executeUpdate();
	        }
	        result=1;
    	}
    	catch(Exception e)
    	{
    		throw e;
    	}
    	finally
    	{
    		try
    		{
		        if(deleteOutstandingStmt != null) deleteOutstandingStmt.close();
    		}
    		catch(SQLException esql)
    		{
    			esql.printStackTrace();
    		}
    	}
    	return result;
    }
	
	/**
	 * Builds an object whose account and address fields come from the first row, followed by an
	 * "outstanding_data" array with one array per bill. With no rows, only an empty
	 * outstanding_data array is written. Opens and closes its own connection.
	 */
	public static String getOutstanding(String code,String branch)
	{
		StringWriter writer=null;
		PreparedStatement pstmt=null;
		ResultSet rs=null;
		Connection conn=null;
		try
		{
			conn=DatabaseUtil.getConnection();
			writer=new StringWriter();
			JsonFactory factory=new JsonFactory();
			JsonGenerator generator=factory.createJsonGenerator(writer);
			generator.writeStartObject();
			pstmt=conn.prepareStatement(selectOutstanding);
			pstmt.setString(1,branch);
			pstmt.setString(2,code);
			rs=pstmt.executeQuery();
			int i=0;
			while(rs.next())
			{
				if(i==0)
				{
					AjaxResponseUtil.writeField(generator,"account",rs.getString("lm_name"),rs.getString("lm_code"));
					AjaxResponseUtil.writeField(generator,"address1",rs.getString("lm_address1"),null);
					AjaxResponseUtil.writeField(generator,"address2",rs.getString("lm_address2"),null);
					AjaxResponseUtil.writeField(generator,"city",rs.getString("lm_city"),null);
					AjaxResponseUtil.writeField(generator,"pincode",rs.getString("lm_pincode"),null);
					AjaxResponseUtil.writeField(generator,"mobile",rs.getString("lm_mobile"),null);
					generator.writeFieldName("outstanding_data");
					generator.writeStartArray();
				}
				// Per bill, in order: serial number from 1, bill number, bill date, absolute
				// amount, received and balance, signed balance, the constants "false" and "0",
				// osd_no, type, and ndays.
				generator.writeStartArray();
				i++;
				AjaxResponseUtil.writeField(generator,String.valueOf(i),null);
				AjaxResponseUtil.writeField(generator,rs.getString("osd_billno"),null);
				// The database date text is parsed back and shown as dd/MM/yyyy. parse reads from
				// the start of the string, so a trailing time part is ignored.
				AjaxResponseUtil.writeField(generator,formatddMMyyyy.get().format(formatyyyyMMdd.get().parse(rs.getString("osd_billdate"))),null);
				// Math.abs drops the sign that cancelled or reversed entries carry; the signed
				// balance is still sent in the next field.
				AjaxResponseUtil.writeField(generator,String.valueOf(Math.abs(rs.getDouble("osd_amount"))),null);
				AjaxResponseUtil.writeField(generator,String.valueOf(Math.abs(rs.getDouble("osd_total_recd"))),null);
				AjaxResponseUtil.writeField(generator,String.valueOf(Math.abs(rs.getDouble("osd_balance"))),null);
				AjaxResponseUtil.writeField(generator,rs.getString("osd_balance"),null);
				AjaxResponseUtil.writeField(generator,"false",null);
				AjaxResponseUtil.writeField(generator,"0",null);
				AjaxResponseUtil.writeField(generator,rs.getString("osd_no"),null);
				AjaxResponseUtil.writeField(generator,rs.getString("osd_type"),null);
				AjaxResponseUtil.writeField(generator,rs.getString("ndays"),null);
				generator.writeEndArray();
			}
			rs.close();pstmt.close();
			// No rows means the first-row branch never opened the array, so it is opened here to
			// keep the closing calls balanced.
			if(i==0)
			{
				generator.writeFieldName("outstanding_data");
				generator.writeStartArray();
			}
			generator.writeEndArray();
			generator.writeEndObject();
			generator.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// A fresh writer discards any JSON written before the failure.
			writer=new StringWriter();
		}
		finally
		{
			try
			{
				if(conn!=null) conn.close();
				if(pstmt!=null) pstmt.close();
				if(rs!=null) rs.close();
			}
			catch(SQLException esql)
			{
				esql.printStackTrace();
			}
		}
		// On any failure the answer is empty, never part of the JSON.
		return writer.toString();
	}
	
	/**
	 * Lists open bills of the account across all branches as {"outstand":[...]}, with one flat
	 * string array per bill. With no rows the array is empty. Opens and closes its own connection.
	 */
	public static String getTotalOutstanding(String code)
	{
		StringWriter writer=null;
		PreparedStatement pstmt=null;
		ResultSet rs=null;
		Connection conn=null;
		try
		{
			conn=DatabaseUtil.getConnection();
			writer=new StringWriter();
			JsonFactory factory=new JsonFactory();
			JsonGenerator generator=factory.createJsonGenerator(writer);
			generator.writeStartObject();
			generator.writeFieldName("outstand");
			generator.writeStartArray();
			pstmt=conn.prepareStatement(selectTotalOutstanding);
			pstmt.setString(1,code);
			rs=pstmt.executeQuery();
			int i=0;
			while(rs.next())
			{
				generator.writeStartArray();
				generator.writeString(rs.getString("branchname"));
				generator.writeString(rs.getString("osd_billno"));
				generator.writeString(formatddMMyyyy.get().format(rs.getDate("osd_billdate")));
				// Unlike getOutstanding, amounts keep their sign and are formatted with two
				// decimals.
				generator.writeString(formatNumber.get().format(rs.getDouble("osd_amount")));
				generator.writeString(formatNumber.get().format(rs.getDouble("osd_total_recd")));
				generator.writeString(formatNumber.get().format(rs.getDouble("osd_balance")));
				generator.writeString(rs.getString("ndays"));
				generator.writeEndArray();
				
			}
			rs.close();pstmt.close();
			generator.writeEndArray();
			generator.writeEndObject();
			generator.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			writer=new StringWriter();
		}
		finally
		{
			try
			{
				if(conn!=null) conn.close();
				if(pstmt!=null) pstmt.close();
				if(rs!=null) rs.close();
			}
			catch(SQLException esql)
			{
				esql.printStackTrace();
			}
		}
		return writer.toString();
	}
	
	/**
	 * Returns 1 once the update runs, even if no row has that osd_no, and leaves tsid unchanged.
	 * Errors are rethrown to the caller.
	 */
	public static int updateBalanceForBill(Connection conn,String osdNo,double adjustmentAmount)throws Exception
    {
    	PreparedStatement updateBalanceStmt=null;
    	int result=0;
    	try
    	{
    		updateBalanceStmt=conn.prepareStatement(updateBalance);
	        updateBalanceStmt.clearParameters();
	        updateBalanceStmt.setDouble(1,adjustmentAmount);
	        updateBalanceStmt.setDouble(2,adjustmentAmount);
	        updateBalanceStmt.setString(3,osdNo);
	        updateBalanceStmt.executeUpdate();
	        result=1;
    	}
    	catch(Exception e)
    	{
    		throw e;
    	}
    	finally
    	{
    		try
    		{
		        if(updateBalanceStmt != null) updateBalanceStmt.close();
    		}
    		catch(SQLException esql)
    		{
    			esql.printStackTrace();
    		}
    	}
    	return result;
    }
	
	/**
	 * branchCode comes last in the signature but is bound third, matching the WHERE clause. Unlike
	 * updateBalanceForBill, this also refreshes tsid and can touch several rows that share the
	 * transaction.
	 */
	public static int updateBalanceForBillUsingTranNo(Connection conn,String tranNo,String tranType,double adjustmentAmount,String branchCode)throws Exception
    {
    	PreparedStatement updateBalanceStmt=null;
    	int result=0;
    	try
    	{
    		updateBalanceStmt=conn.prepareStatement(updateBalanceByTranNo);
	        updateBalanceStmt.clearParameters();
	        updateBalanceStmt.setDouble(1,adjustmentAmount);
	        updateBalanceStmt.setDouble(2,adjustmentAmount);
	        updateBalanceStmt.setString(3,branchCode);
	        updateBalanceStmt.setString(4,tranNo);
	        updateBalanceStmt.setString(5,tranType);
	        updateBalanceStmt.executeUpdate();
	        result=1;
    	}
    	catch(Exception e)
    	{
    		throw e;
    	}
    	finally
    	{
    		try
    		{
		        if(updateBalanceStmt != null) updateBalanceStmt.close();
    		}
    		catch(SQLException esql)
    		{
    			esql.printStackTrace();
    		}
    	}
    	return result;
    }
}
