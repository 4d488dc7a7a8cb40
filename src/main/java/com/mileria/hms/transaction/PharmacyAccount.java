/*
 * Records pharmacy receipts and payments in account_header, together with the outstanding bills
 * they settle, and posts the matching accounting voucher into voucher_header and voucher_detail.
 * It also reads a transaction, a ledger or the dashboard totals back as JSON strings.
 * addTransaction runs on the caller's connection: getTransactionVoucherDetails turns the form
 * values and the tran_ledger_config rows into voucher lines, addDirectJournal writes that voucher,
 * and only then is the account_header row written, carrying the voucher's numbers. addJournal
 * posts a manual voucher from positional rows on its own connection and commits or rolls back
 * itself. addTransaction and addDirectJournal never commit, so the caller owns the transaction.
 * New numbers come from counter tables that are incremented and then read back on the same
 * connection.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only formatters as instance state; every database handle is local to one method call.
 */
public class PharmacyAccount {
	/**
	 * The 25 placeholders bind in the same order as the parameter indices in addTransaction;
	 * ah_added_date is filled by the database with now().
	 */
	private static final String insertMasterQuery = "insert into pharmacy.account_header(ah_no,ah_seqno,ah_prefix,ah_type,ah_date,ah_primary_ac,ah_amount,ah_net_amount,ah_disc_amount,ah_other_amount,ah_cheque_no, ah_cheque_date,ah_bank_name,ah_bank_branch,ah_cheque_type,ah_cheque_amt,ah_cheque_status,ah_mode, ah_remarks, ah_status,ah_ref_no,ah_vh_no,branchcode,ah_bank_ledger,ah_added_by,ah_added_date) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,now())";

	private static final String insertDetailQuery = "";

	/**
	 * Each row here becomes at most one voucher line. tlc_amount and, when present, tlc_ledger_key
	 * and tlc_ledger_type are names of entries in the params map, not values.
	 */
	private static final String selectLedgerConfig = "select tlc_ledger_key,tlc_ledger_type,tlc_ledger_code,tlc_crdr,tlc_amount,tlc_groupcode from pharmacy.tran_ledger_config where branchcode=? and tlc_tran_type=? ";

	/**
	 * Used on both EDIT and DELETE; an edit deletes the header and inserts it again under the same
	 * ah_no.
	 */
	private static final String deleteMasterQuery = "delete from pharmacy.account_header where ah_no=?";

	private static final String deleteDetailQuery = "";
	
	/**
	 * abd_amount is stored signed: positive for bills of type R, negated for every other type (see
	 * addTransaction).
	 */
	private static final String insertAdjustedBills = "insert into pharmacy.adjusted_bill_detail(branchcode,abd_osd_no,abd_ah_no,abd_amount)values(?,?,?,?)";
	
	private static final String deleteAdjustedBills = "delete from pharmacy.adjusted_bill_detail where abd_ah_no=?";

	/**
	 * The inner joins mean a header whose account or branch has no match returns no row at all;
	 * the bank ledger is a left join, so bankledgername is null when ah_bank_ledger matches
	 * nothing.
	 */
	private static final String selectMaster = "select a.ah_no,a.ah_seqno,a.ah_prefix,a.ah_type,a.ah_date,a.ah_primary_ac,a.ah_amount,a.ah_net_amount,a.ah_disc_amount,a.ah_other_amount,a.ah_cheque_no, a.ah_cheque_date,a.ah_bank_name,a.ah_bank_branch,a.ah_cheque_type,a.ah_cheque_amt,a.ah_cheque_status,a.ah_mode, a.ah_remarks, a.ah_status,a.ah_ref_no,a.ah_vh_no,a.branchcode,b.lm_address1,b.lm_address2,b.lm_city,b.lm_mobile,b.lm_phone,b.lm_pincode,b.lm_name,m.branchname,bank.lm_name bankledgername,a.ah_bank_ledger bankledger from pharmacy.account_header a inner join pharmacy.ledger_master b "
			+ "on a.ah_primary_ac=b.lm_code inner join pharmacy.branch_master m on a.branchcode=m.branchcode left join pharmacy.ledger_master bank on a.ah_bank_ledger=bank.lm_code where a.ah_no=?";

	private static final String selectDetail = "";
	
	
	/**
	 * Parameter 1 is the header number, parameter 2 the account. Received and balance are shown as
	 * they stood before this header's own adjustment, so an edit can re-adjust the full amount.
	 * Example: osd_total_recd 700, osd_balance 300, abd_amount 200 gives received 500 and balance
	 * 500. A bill is listed when this header adjusted it or it still has a balance, oldest due
	 * date first.
	 */
	private static final String selectAdjustedBillDetails = "select a.osd_billno,a.osd_billdate,a.osd_billamount,a.osd_discamount,a.osd_amount,a.osd_type,a.osd_received,(a.osd_total_recd-ifnull(b.abd_amount,0)) osd_total_recd,"
			+ "(a.osd_balance+ifnull(b.abd_amount,0)) osd_balance,a.osd_duedate,a.osd_status,a.osd_no,b.abd_osd_no,b.abd_amount from pharmacy.outstanding_detail a left join pharmacy.adjusted_bill_detail b "
			+ "on a.osd_no=b.abd_osd_no and b.abd_ah_no=? where a.osd_account=? and a.osd_status!='Cancelled' and (b.abd_amount!=0 or a.osd_balance!=0) order by a.osd_duedate asc";

	/**
	 * The transaction counters come in update/select pairs. The update raises the counter and the
	 * select reads the new value back, so the update must run first. tran_seq_no gives the ah_no
	 * key and tran_bill_seq_no gives the per-branch ah_seqno.
	 */
	private static final String updateTransactionKey = "update pharmacy.tran_seq_no set seq_no=seq_no+1 where tran_id=3010";
	private static final String selectTransactionKey = "select seq_no from pharmacy.tran_seq_no where tran_id=3010";
	private static final String updateTransactionSeqNo = "update pharmacy.tran_bill_seq_no set seq_no=seq_no+1 where branchcode=? and tran_id=3010 ";
	private static final String selectTransactionSeqNo = "select seq_no from pharmacy.tran_bill_seq_no where branchcode=? and tran_id=3010";
	
	
	/**
	 * Undoes this header's adjustments on the outstanding rows by joining through
	 * adjusted_bill_detail. It therefore has to run before deleteAdjustedBills removes those rows.
	 * Example: osd_total_recd 700, osd_balance 300, abd_amount 200 becomes 500 and 500.
	 */
	private static final String reverseAdjustedBillDetails = "update pharmacy.outstanding_detail a,pharmacy.adjusted_bill_detail b set a.osd_total_recd=(a.osd_total_recd-ifnull(b.abd_amount,0)),"
	+ "a.osd_balance=(a.osd_balance+ifnull(b.abd_amount,0)) where a.osd_no=b.abd_osd_no and b.abd_ah_no=? and a.osd_status!='Cancelled'";
	
	private  static final String selectLedgerBillwise = "select lm_billwise,lm_groupcode from pharmacy.ledger_master where lm_code=? ";
	

	/**
	 * The account group is an inner join, so a ledger whose group code matches no group yields no
	 * row; the branch is a left join, and ifnull turns a missing branch name into an empty value
	 * rather than null.
	 */
	private static final String selectLedger = "select l.lm_code,l.lm_name,l.lm_address1,l.lm_address2,l.lm_city,l.lm_pincode,l.lm_email ,l.lm_phone ,l.lm_mobile,l.lm_status,l.lm_groupcode,l.branchcode,l.lm_billwise,l.lm_chequename,l.lm_creditdays,l.lm_creditlimit," 
	+ "l.lm_balance,g.ag_name,ifnull(b.branchname,'') branchname,l.lm_taxno,l.lm_panno from pharmacy.ledger_master l inner join pharmacy.account_group g on lm_groupcode=ag_code left join " 
	+ "pharmacy.branch_master b on b.branchcode=l.branchcode where lm_code=? ";
	
	//Voucher Insertion
	
	private static final String insertVoucherHeader = "insert into pharmacy.voucher_header(vh_no,vh_type,vh_date,vh_primary_code,vh_amount,vh_bank_name,vh_bank_branch,vh_cheque_type,"
	+ "vh_cheque_no,vh_cheque_amt,vh_cheque_dt,vh_cheque_status,vh_mode,vh_remarks,vh_status,vh_prefix,vh_seq_no,branchcode,vh_de_id,vh_added_by,vh_added_date)"
	+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,now())";
	
	/**
	 * vd_opp_ledger receives the opposite ledger picked in the first pass over the lines in
	 * addJournal and addDirectJournal.
	 */
	private static final String insertVoucherDetail= "insert into pharmacy.voucher_detail(branchcode,vd_no,vd_sno,vd_type,vd_ledger_code,vd_dramount,vd_cramount,vd_opp_ledger)values(?,?,?,?,?,?,?,?)";
	
	/**
	 * The voucher counters follow the same update-then-select pattern. The per-branch sequence is
	 * also keyed by voucher type, so each trantype numbers its vouchers separately within a
	 * branch.
	 */
	private static final String updateVoucherKey = "update pharmacy.tran_seq_no set seq_no=seq_no+1 where tran_id=3030";
	private static final String selectVoucherKey = "select seq_no from pharmacy.tran_seq_no where tran_id=3030";
	private static final String updateVoucherSeqNo = "update pharmacy.tran_acc_seq_no set seq_no=seq_no+1 where branchcode=? and tran_vtype=? ";
	private static final String selectVoucherSeqNo = "select seq_no from pharmacy.tran_acc_seq_no where branchcode=? and tran_vtype=?";
	
	/**
	 * Both deletes are scoped by branch as well as number, so EDIT and DELETE must be given the
	 * branch the voucher was saved under.
	 */
	private static final String deleteVoucherHeader = "delete from pharmacy.voucher_header where branchcode=? and vh_no=?";
	private static final String deleteVoucherDetail = "delete from pharmacy.voucher_detail where branchcode=? and vd_no=?";
	
	/**
	 * Form and JSON dates use dd/MM/yyyy; formatyyyyMMdd re-renders them for the SQL date columns
	 * and parses dates read back as strings.
	 */
	private final SimpleDateFormat formatddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
	private final SimpleDateFormat formatyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Always prints two decimals with no grouping, and no leading zero below one: 1234.5 prints
	 * "1234.50" and 0.5 prints ".50".
	 */
	private final DecimalFormat formatNumber = new DecimalFormat("####.00");
	private static final DecimalFormat formatInteger = new DecimalFormat("####");

	/**
	 * Add / edit / delete 
	 * 
	 * @param conn
	 * @param operation
	 * @param params
	 * @return
	 */
	public String addTransaction(Connection conn, String operation,
			Map<String, Object> params) {

		// The statements are reused across the steps of the method, so each is closed before it is
		// reassigned; the finally block closes whatever is still open.
		PreparedStatement transactionKey = null;
		PreparedStatement transactionSeqNo = null;
		PreparedStatement transactionHeader = null;
		PreparedStatement transactionDetail = null;
		PreparedStatement deletetransactionHeader = null;
		PreparedStatement deletetransactionDetail = null;
		ResultSet rs = null;
		String result = "";
		
		// key becomes ah_no, the global header number, and billNo becomes ah_seqno, the per-branch
		// number returned to the client as billno.
		long billNo = 0;
		long key = 0;

		try {
			//to post entries to accounts
			Map<String,Object> v = getTransactionVoucherDetails(conn,params);
			// The voucher is posted first, on the same connection and without a commit. Any result
			// other than "Success" becomes an exception, so no header is written for a voucher
			// that failed. A failure with no message arrives as null and is treated the same way.
			String res =addDirectJournal(conn,operation,v);
			if(!"Success".equals(res)){
				throw new Exception("Error in accounts posting : "+res);
			}
			// On ADD, addDirectJournal stored its newly drawn voucher numbers in v, so copying
			// them back lets ah_ref_no, ah_vh_no and the reply's vno refer to the voucher just
			// written.
			params.put("acrefno", v.get("refno"));
			params.put("acno", v.get("code"));
			
			// Only ADD draws new numbers; any other operation reuses the numbers the client sent
			// back.
			if("ADD".equals(operation)){
				//start transaction seqno
				
				transactionKey = conn.prepareStatement(updateTransactionKey);
				transactionSeqNo = conn.prepareStatement(updateTransactionSeqNo);
				
				transactionSeqNo.setString(1, (String) params.get("branch"));
			
				//update seqno
				transactionKey.executeUpdate();
				// Both counters are raised before either is read, and on the same connection, so
				// the values read are the ones this call produced.
				transactionSeqNo.executeUpdate();
				
				transactionKey.close();
				transactionSeqNo.close();
				
				transactionKey = conn.prepareStatement(selectTransactionKey);
				transactionSeqNo = conn.prepareStatement(selectTransactionSeqNo);
				transactionSeqNo.setString(1, (String) params.get("branch"));
				
				rs = transactionKey.executeQuery();
				
				// If a counter row is missing, the number stays 0 and the insert goes ahead with
				// 0.
				if(rs.next()){
					key = rs.getLong("seq_no");
				}
				
				rs.close();
				rs = transactionSeqNo.executeQuery();
				
				if(rs.next()){
					billNo = rs.getLong("seq_no");
				}
				
				rs.close();
			}else if(!"ADD".equals(operation)){
				// EDIT and DELETE both need "code" and "refno" in params. A missing or non-numeric
				// value throws and ends in the error reply.
				key = Long.parseLong((String) params.get("code"));
				billNo = Long.parseLong((String) params.get("refno"));
				deletetransactionHeader = conn.prepareStatement(deleteMasterQuery);
				deletetransactionHeader.setLong(1, key);
				deletetransactionHeader .executeUpdate();
				
				deletetransactionHeader.close();
				
				// The reversal must come before deleteAdjustedBills, because it finds its amounts
				// through the adjusted_bill_detail rows that the next statement deletes.
				deletetransactionDetail = conn.prepareStatement(reverseAdjustedBillDetails);
				deletetransactionDetail.setLong(1, key);
				deletetransactionDetail.executeUpdate();
				deletetransactionDetail.close();
				
				deletetransactionDetail = conn.prepareStatement(deleteAdjustedBills);
				deletetransactionDetail.setLong(1, key);
				deletetransactionDetail.executeUpdate();
				deletetransactionDetail.close();
				
				
			}
			
			// ADD and EDIT both insert a fresh header, so an edit is delete plus reinsert under
			// the same key and bill number; DELETE stops after the removals.
			if(!"DELETE".equals(operation)){
				// ah_prefix is RE unless trantype is "2", in which case it is PA.
				String tranType = "RE";
				int billwise = 0;
				int groupCode = 0;
				
				if("2".equals(params.get("trantype"))){
					tranType = "PA";
				}
				
				transactionKey = conn.prepareStatement(selectLedgerBillwise);
				transactionKey.setString(1, (String) params.get("account"));
				rs = transactionKey.executeQuery();
				if (rs.next()) {
					billwise = rs.getInt("lm_billwise");
					groupCode = rs.getInt("lm_groupcode");
				}
				rs.close();
				transactionKey.close();
				
				
				transactionHeader = conn.prepareStatement(insertMasterQuery);
				
				transactionHeader.setLong(1, key);
				transactionHeader.setLong(2, billNo);
				transactionHeader.setString(3, tranType);
				transactionHeader.setString(4, (String) params.get("trantype"));
				// trandate must be dd/MM/yyyy; a malformed value throws a ParseException and ends
				// in the error reply.
				transactionHeader.setString(5, formatyyyyMMdd.format(formatddMMyyyy.parse((String) params.get("trandate"))));
				transactionHeader.setString(6, (String) params.get("account"));
				transactionHeader.setString(7, (String) params.get("total"));
				transactionHeader.setString(8, (String) params.get("totalamt"));
				transactionHeader.setString(9, (String) params.get("discount"));
				transactionHeader.setString(10, (String) params.get("charges"));
				
				// Card payments reuse the cheque columns: card transaction number in ah_cheque_no,
				// card bank in ah_bank_name, card type in ah_cheque_type. getTransaction reads
				// them back the same way.
				if("CQ".equals(params.get("mode"))){
					transactionHeader.setString(11, (String) params.get("chequeno"));
					// A blank or absent cheque date is stored as SQL null, which getTransaction
					// later returns as an empty chequedate.
					if(params.get("chequedate") != null && !"".equals(params.get("chequedate"))  ){
						transactionHeader.setString(12, formatyyyyMMdd.format(formatddMMyyyy.parse((String) params.get("chequedate"))));
					}else{
						transactionHeader.setString(12, null);
					}
					transactionHeader.setString(13, (String) params.get("bankname"));
					transactionHeader.setString(14, (String) params.get("bankbranch"));
					transactionHeader.setString(15, "Cheque");
				}else if("CC".equals(params.get("mode"))){
					transactionHeader.setString(11, (String) params.get("cardtranno"));
					// For card and cash the cheque date column is filled with today's date rather
					// than left null.
					transactionHeader.setString(12, formatyyyyMMdd.format(new Date()));
					transactionHeader.setString(13, (String) params.get("cardbank"));
					transactionHeader.setString(14, "");
					transactionHeader.setString(15, (String) params.get("cardtype"));	
				}else{
					transactionHeader.setString(11, "");
					transactionHeader.setString(12, formatyyyyMMdd.format(new Date()));
					transactionHeader.setString(13, "");
					transactionHeader.setString(14, "");
					transactionHeader.setString(15, "Cash");
				}
				
				// ah_cheque_amt always receives the net total, whatever the mode.
				transactionHeader.setString(16, (String) params.get("totalamt"));
				transactionHeader.setString(17, "Pending");
				transactionHeader.setString(18, (String) params.get("mode"));
				transactionHeader.setString(19, (String) params.get("remarks"));
				
				
				if("ADD".equals(operation)){
					// ah_status records whether the row was created or rewritten by an edit; it is
					// the only column that differs between ADD and EDIT.
					transactionHeader.setString(20, "Created");
				}else{
					transactionHeader.setString(20, "Edited");
				}
				
				transactionHeader.setString(21, (String) params.get("acrefno"));
				transactionHeader.setString(22, (String) params.get("acno"));
				transactionHeader.setString(23, (String) params.get("branch"));
				transactionHeader.setString(24, (String) params.get("bankledger"));
				
				transactionHeader.setString(25, (String) params.get("user_id"));
				transactionHeader.executeUpdate();
				
				// outstanding_data is a map whose "v" entry is a list of positional string rows,
				// laid out as getTransaction emits them: index 7 is the selected flag, 8 the
				// adjusted amount, 9 osd_no and 10 the bill type.
				Map detailsMap = (Map) params.get("outstanding_data");
				int s =0;
				
				// When no outstanding data is sent, the header is saved with no adjusted bills,
				// and on EDIT the earlier adjustments stay reversed and deleted.
				if(detailsMap!=null){
					ArrayList detailData = (ArrayList) detailsMap.get("v");
					ArrayList attributes = (ArrayList) detailsMap.get("r");
					s = detailData.size();
					ArrayList detail;
					
					transactionDetail = conn.prepareStatement(insertAdjustedBills);
					
					//insert adjusted bill details
					double adjustedAmount = 0d;
					for(int i=0;i<s;i++){
						
						detail = (ArrayList) detailData.get(i);
						
						transactionDetail.clearParameters();
						// A row is stored when it is flagged "true" or carries a non-zero amount.
						// With the flag set, the amount is not parsed at this point, but it is
						// parsed below, so it must still be numeric.
						if("true".equals((String) detail.get(7)) || Double.parseDouble((String) detail.get(8))!=0 ){
							transactionDetail.setString(1, (String) params.get("branch"));
							transactionDetail.setString(2, (String) detail.get(9));
							transactionDetail.setLong(3, key);
							
							// Type R rows store the absolute amount and other types store the
							// amount negated. Example: R with "-150" stores "150.0"; P with "150"
							// stores "-150.0".
							if("R".equals((String) detail.get(10))){
								adjustedAmount = Math.abs(Double.parseDouble((String) detail.get(8)));
								transactionDetail.setString(4, String.valueOf(adjustedAmount));
							}else{
								adjustedAmount = Double.parseDouble((String) detail.get(8)) * -1;
								transactionDetail.setString(4, String.valueOf(adjustedAmount));
							}	
							transactionDetail.executeUpdate();
						}
						
					}
					
					transactionDetail.close();
				}
			}

			
			// The reply is built by string concatenation; billno and key are the numbers used, and
			// vno is the voucher number from the accounts posting.
			result = "{\"result\":\"Success\",\"message\":\"Transaction "+operation+" Successful\",\"billno\":\""+billNo+"\",\"key\":\""+key+"\",\"vno\":\""+params.get("acno")+"\"}";

		} catch (Exception e) {
			e.printStackTrace();
			result = "{\"result\":\"Error\",\"message\":\"Error while saving invoice["+e.getMessage()+"]\"}";
		} finally {
			try {
				if (transactionKey != null) {transactionKey.close();}
				if (transactionSeqNo != null) {transactionSeqNo.close();}
				if (transactionHeader != null) {transactionHeader.close();}
				if (rs != null) {rs.close();}
				if (transactionDetail != null) {transactionDetail.close();}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * select
	 * 
	 * @param code
	 * @return
	 */
	public String getTransaction(String code) {
		StringWriter writer = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		// If no header is found, "0" is used as the account for the detail query, so the bill list
		// is looked up for account "0".
		String ledgerCode="0";

		
		try {
			conn = DatabaseUtil.getConnection();

			writer = new StringWriter();

			JsonFactory factory = new JsonFactory();
			JsonGenerator generator = factory.createJsonGenerator(writer);

			generator.writeStartObject();

			pstmt = conn.prepareStatement(selectMaster);
			pstmt.setString(1, code);

			rs = pstmt.executeQuery();

			// ah_no is looked up as a single value, so at most the first matching row is written;
			// with no match only the bill array follows.
			if (rs.next()) {
				
				AjaxResponseUtil.writeField(generator, "code",
						rs.getString("ah_no"), null);
				AjaxResponseUtil.writeField(generator, "refno",
						rs.getString("ah_seqno"), null);
				
				AjaxResponseUtil.writeField(generator, "acrefno",
						rs.getString("ah_ref_no"), null);
				
				AjaxResponseUtil.writeField(generator, "acno",
						rs.getString("ah_vh_no"), null);
				
				AjaxResponseUtil.writeField(generator, "trandate",
						formatddMMyyyy.format(rs.getDate("ah_date")), null);
				AjaxResponseUtil.writeField(generator, "prefix",
						rs.getString("ah_prefix"), null);
				AjaxResponseUtil.writeField(generator, "trantype",
						rs.getString("ah_type"), null);
				
				AjaxResponseUtil.writeField(generator, "account",
						rs.getString("lm_name"), rs.getString("ah_primary_ac"));
				
				AjaxResponseUtil.writeField(generator, "total",
						formatNumber.format(rs.getDouble("ah_amount")), null);
				
				AjaxResponseUtil.writeField(generator, "totalamt",
						formatNumber.format(rs.getDouble("ah_net_amount")), null);
				
				AjaxResponseUtil.writeField(generator, "discount",
						formatNumber.format(rs.getDouble("ah_disc_amount")), null);
			
				AjaxResponseUtil.writeField(generator, "charges",
						formatNumber.format(rs.getDouble("ah_other_amount")), null);
				AjaxResponseUtil.writeField(generator, "mode",
						rs.getString("ah_mode"), null);

				// The mode decides which names the shared cheque columns are published under,
				// matching how addTransaction stored them.
				if("CC".equals(rs.getString("ah_mode"))){
					AjaxResponseUtil.writeField(generator, "cardtype",
							rs.getString("ah_cheque_type"), null);
					AjaxResponseUtil.writeField(generator, "cardtranno",
							rs.getString("ah_cheque_no"), null);
					AjaxResponseUtil.writeField(generator, "cardbank",
							rs.getString("ah_bank_name"), null);
				}else if("CQ".equals(rs.getString("ah_mode"))){
					AjaxResponseUtil.writeField(generator, "chequeno",
							rs.getString("ah_cheque_no"), null);
					AjaxResponseUtil.writeField(generator, "bankname",
							rs.getString("ah_bank_name"), null);
					// A cheque saved with no date gives an empty chequedate.
					AjaxResponseUtil.writeField(generator, "chequedate", rs.getDate("ah_cheque_date") == null ? "" :
							formatddMMyyyy.format(rs.getDate("ah_cheque_date")), null);
					AjaxResponseUtil.writeField(generator, "bankbranch",
							rs.getString("ah_bank_branch"), null);
				}
				
				AjaxResponseUtil.writeField(generator, "address1",
						rs.getString("lm_address1"), null);
				
				AjaxResponseUtil.writeField(generator, "address2",
						rs.getString("lm_address2"), null);
				
				AjaxResponseUtil.writeField(generator, "city",
						rs.getString("lm_city"), null);
				
				AjaxResponseUtil.writeField(generator, "pincode",
						rs.getString("lm_pincode"), null);
				
				AjaxResponseUtil.writeField(generator, "mobile",
						rs.getString("lm_mobile"), null);
				
				AjaxResponseUtil.writeField(generator, "branch",
						rs.getString("branchname"), rs.getString("branchcode"));
				
				AjaxResponseUtil.writeField(generator, "bankledger",
						rs.getString("bankledgername"), rs.getString("bankledger"));
				
				AjaxResponseUtil.writeField(generator, "remarks",
						rs.getString("ah_remarks"), null);
				
				// The header's account is kept so that the bill list below covers that account's
				// bills.
				ledgerCode = rs.getString("ah_primary_ac");

			}

			pstmt.close();
			
			//details
			pstmt = conn.prepareStatement(selectAdjustedBillDetails);
			pstmt.setString(1, code);
			pstmt.setString(2, ledgerCode);
			rs = pstmt.executeQuery();
			int i=0;
			// Each bill becomes a positional array: 0 serial from 1, 1 bill no, 2 bill date, 3
			// amount, 4 received, 5 absolute balance, 6 signed balance, 7 flag, 8 adjusted amount,
			// 9 osd_no, 10 type. addTransaction reads indexes 7 to 10 back.
			generator.writeFieldName("outstanding_data");
			generator.writeStartArray();
			while(rs.next()){
				generator.writeStartArray();
				i++;
				AjaxResponseUtil.writeField(generator, String.valueOf(i),
						 null);
				AjaxResponseUtil.writeField(generator, rs.getString("osd_billno"),
						 null);
				// The bill date is read as text in yyyy-MM-dd and re-rendered as dd/MM/yyyy.
				AjaxResponseUtil.writeField(generator, formatddMMyyyy.format(formatyyyyMMdd.parse(rs.getString("osd_billdate"))),
						 null);
				AjaxResponseUtil.writeField(generator, String.valueOf(Math.abs(rs.getDouble("osd_amount"))),
						 null);
				AjaxResponseUtil.writeField(generator, String.valueOf(Math.abs(rs.getDouble("osd_total_recd"))),
						 null);
				AjaxResponseUtil.writeField(generator, String.valueOf(Math.abs(rs.getDouble("osd_balance"))),
						 null);
				// Index 6 keeps the sign of the balance, while index 5 holds its absolute value.
				AjaxResponseUtil.writeField(generator, rs.getString("osd_balance"),
						 null);
				
				// "true" marks a bill that this header already adjusts; the left join leaves
				// abd_osd_no null for bills it does not touch.
				if(rs.getString("abd_osd_no")!=null){
					AjaxResponseUtil.writeField(generator, "true",
							 null);
				}else{
					AjaxResponseUtil.writeField(generator, "false",
							 null);
				}
				
				// A null abd_amount reads as 0 and prints ".00", which addTransaction parses back
				// as zero. Example: -150 prints "150.00".
				AjaxResponseUtil.writeField(generator, formatNumber.format(Math.abs(rs.getDouble("abd_amount"))),
						 null);
				
				AjaxResponseUtil.writeField(generator, rs.getString("osd_no"),
						 null);
				AjaxResponseUtil.writeField(generator, rs.getString("osd_type"),
						 null);
				
				generator.writeEndArray();
				
			}
			generator.writeEndArray();
			rs.close();
			pstmt.close();
			
			generator.writeEndObject();
			generator.close();

		} catch (Exception e) {
			// Partial output is discarded, so a failed lookup returns no JSON at all.
			e.printStackTrace();
			writer = new StringWriter();

		} finally {
			try {
				// The connection is closed first, and the statement and result set after it.
				if (conn != null) {conn.close();}
				if (pstmt != null) {pstmt.close();}
				if (rs != null) {rs.close();}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}

		return writer.toString();

	}
	
	/**
	 * select
	 * 
	 * @param code
	 * @return
	 */
	public String getLedger(String code) {
		StringWriter writer = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		

		
		try {
			conn = DatabaseUtil.getConnection();

			writer = new StringWriter();

			JsonFactory factory = new JsonFactory();
			JsonGenerator generator = factory.createJsonGenerator(writer);

			generator.writeStartObject();

			pstmt = conn.prepareStatement(selectLedger);
			pstmt.setString(1, code);

			rs = pstmt.executeQuery();

			// Only the first matching ledger is written; an unknown code yields an empty JSON
			// object.
			if (rs.next()) {
				
				AjaxResponseUtil.writeField(generator, "code",
						rs.getString("lm_code"), null);
				AjaxResponseUtil.writeField(generator, "name",
						rs.getString("lm_name"), null);
				AjaxResponseUtil.writeField(generator, "address1",
						rs.getString("lm_address1"), null);
				
				AjaxResponseUtil.writeField(generator, "address2",
						rs.getString("lm_address2"), null);
				AjaxResponseUtil.writeField(generator, "city",
						rs.getString("lm_city"), null);
				AjaxResponseUtil.writeField(generator, "pincode",
						rs.getString("lm_pincode"), null);
				AjaxResponseUtil.writeField(generator, "email",
						rs.getString("lm_email"), null);
				
				AjaxResponseUtil.writeField(generator, "mobile",
						rs.getString("lm_mobile"), null);
				AjaxResponseUtil.writeField(generator, "phone",
						rs.getString("lm_phone"), null);
				AjaxResponseUtil.writeField(generator, "status",
						rs.getString("lm_status"), null);
				
				AjaxResponseUtil.writeField(generator, "taxno",
						rs.getString("lm_taxno"), null);
				
				AjaxResponseUtil.writeField(generator, "panno",
						rs.getString("lm_panno"), null);
			
				// The group and branch fields are each written with their display name and code
				// together.
				AjaxResponseUtil.writeField(generator, "group",
						rs.getString("ag_name"), rs.getString("lm_groupcode"));
				
				AjaxResponseUtil.writeField(generator, "branch",
						rs.getString("branchname"), rs.getString("branchcode"));
				
				AjaxResponseUtil.writeField(generator, "opening",
						rs.getString("lm_balance"), null);
				
				AjaxResponseUtil.writeField(generator, "creditdays",
						rs.getString("lm_creditdays"), null);
				AjaxResponseUtil.writeField(generator, "creditlimit",
						rs.getString("lm_creditlimit"), null);
				AjaxResponseUtil.writeField(generator, "chequename",
						rs.getString("lm_chequename"), null);
				AjaxResponseUtil.writeField(generator, "billwise",
						rs.getString("lm_billwise"), null);
			}

			
			generator.writeEndObject();
			generator.close();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (conn != null) {conn.close();}
				if (pstmt != null) {pstmt.close();}
				if (rs != null) {rs.close();}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}

		return writer.toString();

	}
	
	
	/**
	 * select
	 * 
	 * @return
	 */
	public String getDashBoardInfo() {
		StringWriter writer = null;
		PreparedStatement pstmt = null;
		
		ResultSet rs = null;
		
		
		Connection conn = null;
		
		try {
			conn = DatabaseUtil.getConnection();

			writer = new StringWriter();

			JsonFactory factory = new JsonFactory();
			JsonGenerator generator = factory.createJsonGenerator(writer);

			generator.writeStartObject();

			// Four UNION ALL branches each give one value and a title. todaysales is the sum of
			// today's net sales, 0 when there are none. neworders counts today's orders.
			// orderprocessed counts today's sales of order type SO. pendingorder counts every
			// order with status P, whatever its date. Today means the database server's current
			// date.
			pstmt = conn.prepareStatement("select ifnull(sum(sh_net_amount),0)  cnt,'todaysales' title from sales_header where "
		            + " DATE(sh_date) = DATE(NOW()) union all select count('x') cnt,'neworders' title from sales_order_header " 
		            + " where  DATE(soh_date) = DATE(NOW()) union all select count('x') cnt,'orderprocessed' title from sales_header where " 
					+ " DATE(sh_date) = DATE(NOW()) and sh_order_type='SO' union all select count('x') cnt,'pendingorder' title from " 
					+ "sales_order_header where soh_status='P'");
			
			
			rs = pstmt.executeQuery();

			while (rs.next()) {
				// Each title becomes a field name whose value is the number as a string, for
				// example "todaysales":"0".
				generator.writeStringField(rs.getString("title"), rs.getString("cnt"));
			}

			
			pstmt.close();
			
			generator.writeEndObject();
			generator.close();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (conn != null) {conn.close();}
				if (pstmt != null) {pstmt.close();}
				if (rs != null) {rs.close();}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}

		return writer.toString();

	}
	
	
	
	
	
	
	
	/**
	 * Posts a manual voucher on its own connection with auto-commit off, so the counters, deletes,
	 * inserts and outstanding changes commit or roll back together. "ledgers_data" holds a map
	 * whose "v" entry lists positional rows: 0 sno, 1 Cr or Dr, 2 account, 3 debit, 4 credit, 5
	 * "1" when the line creates an outstanding bill, 6 group code.
	 */
	public String addJournal(String operation, Map<String, Object> params){


		Connection conn = null;
		
		PreparedStatement transactionKey = null;
		PreparedStatement transactionSeqNo = null;
		PreparedStatement transactionHeader = null;
		PreparedStatement transactionDetail = null;
		PreparedStatement deletetransactionHeader = null;
		PreparedStatement deletetransactionDetail = null;
		ResultSet rs = null;
		String result = "";
		
		long billNo = 0;
		long key = 0;

		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			
			// Voucher numbers are drawn per branch and per trantype, so trantype must be bound on
			// both the update and the select.
			if("ADD".equals(operation)){
				//start transaction seqno
				transactionKey = conn.prepareStatement(updateVoucherKey);
				transactionSeqNo = conn.prepareStatement(updateVoucherSeqNo);
				
				transactionSeqNo.setString(1, (String) params.get("branch"));
				transactionSeqNo.setString(2, (String) params.get("trantype"));
			
				//update seqno
				transactionKey.executeUpdate();
				transactionSeqNo.executeUpdate();
				
				transactionKey.close();
				transactionSeqNo.close();
				
				transactionKey = conn.prepareStatement(selectVoucherKey);
				transactionSeqNo = conn.prepareStatement(selectVoucherSeqNo);
				transactionSeqNo.setString(1, (String) params.get("branch"));
				transactionSeqNo.setString(2, (String) params.get("trantype"));
				
				rs = transactionKey.executeQuery();
				
				if(rs.next()){
					key = rs.getLong("seq_no");
				}
				
				rs.close();
				rs = transactionSeqNo.executeQuery();
				
				if(rs.next()){
					billNo = rs.getLong("seq_no");
				}
				
				rs.close();
			}else if(!"ADD".equals(operation)){
				// EDIT and DELETE reuse the client's code and refno, and delete the header and
				// lines for that branch and number before any reinsert.
				key = Long.parseLong((String) params.get("code"));
				billNo = Long.parseLong((String) params.get("refno"));
				
				deletetransactionHeader = conn.prepareStatement(deleteVoucherHeader);
				deletetransactionHeader.setString(1, (String) params.get("branch"));
				deletetransactionHeader.setLong(2, key);
				deletetransactionHeader.executeUpdate();
				
				deletetransactionHeader.close();
				
				deletetransactionDetail = conn.prepareStatement(deleteVoucherDetail);
				deletetransactionDetail.setString(1, (String) params.get("branch"));
				deletetransactionDetail.setLong(2, key);
				deletetransactionDetail.executeUpdate();	
				deletetransactionDetail.close();					
				
				// Only DELETE removes the outstanding entries here, keyed by voucher number and
				// trantype "3030"; an edit updates them line by line below.
				if("DELETE".equals(operation)){
					Map<String,Object> m = new HashMap<String, Object>();
					m.put("tranno",String.valueOf(key));
					m.put("trantype","3030");
					ManageOutstanding.deleteOutstandingDetail(conn,m);
				}
			}
			
			if(!"DELETE".equals(operation)){
				String tranType = "RE";
				String chequeAmt = "0";
				String primaryAccount = "0";
				String opCrLedgerCode = "0";
				String opDrLedgerCode = "0";
				int billwise = 0;
				int groupCode = 0;
				
				// vh_prefix is PA for trantype "2", CO for "3" and JO otherwise, so the initial RE
				// is always replaced.
				if("2".equals(params.get("trantype"))){
					tranType = "PA";
				}else if("3".equals(params.get("trantype"))){
					tranType = "CO";
				}else{
					tranType = "JO";
				}
				
				transactionDetail = conn.prepareStatement(insertVoucherDetail);
				Map detailsMap = (Map) params.get("ledgers_data");
				int s =0;
				if(detailsMap!=null){
					ArrayList detailData = (ArrayList) detailsMap.get("v");
					ArrayList detail;
					primaryAccount = "0";	
					chequeAmt = "0";
					s = detailData.size();
					String grpCode = "", act="",crdr="";
					// A first pass over the lines derives header values before the header is
					// inserted: the primary account, the cheque amount and the opposite ledgers.
					for(int i=0;i<s;i++){
						detail = (ArrayList) detailData.get(i);
						grpCode = (String) detail.get(6);
						act = (String) detail.get(2);
						crdr = (String) detail.get(1);
						
						// For trantype "1" the primary account is the first line in group 21 or
						// 22. With CQ or CC, the cheque amount is the credit of a Cr line in group
						// 28, and the last such line wins.
						if("1".equals(params.get("trantype"))){
							if("0".equals(primaryAccount) && ("21".equals(grpCode) || "22".equals(grpCode))){
								primaryAccount = act;
							}
							if ( (("CQ".equals((String) params.get("mode"))) || "CC".equals((String) params.get("mode"))) && ("Cr".equals(crdr) && "28".equals(grpCode)) ){
								chequeAmt = (String) detail.get(4);
							}
						}else if("2".equals(params.get("trantype"))){
							if("0".equals(primaryAccount) && ("21".equals(grpCode) || "22".equals(grpCode))){
								primaryAccount = act;
							}
							if ( (("CQ".equals((String) params.get("mode"))) || "CC".equals((String) params.get("mode"))) && ("Dr".equals(crdr) && "28".equals(grpCode)) ){
								chequeAmt = (String) detail.get(3);
							}
						}else if("3".equals(params.get("trantype"))){
							if ( (("CQ".equals((String) params.get("mode"))) || "CC".equals((String) params.get("mode"))) && ("Dr".equals(crdr) && "28".equals(grpCode)) ){
								chequeAmt = (String) detail.get(3);
							}
							primaryAccount = act;
						}else{
							// Any other trantype takes the first line's account as primary.
							if("0".equals(primaryAccount)){
								primaryAccount = act;
							}
						}
						
						// The first Dr account becomes the opposite ledger for Cr lines, and the
						// first Cr account the opposite for Dr lines. Example: lines Dr A, Cr B,
						// Cr C give B and C the opposite A, and give A the opposite B.
						if("0".equals(opCrLedgerCode) && "Dr".equals(crdr)){
							opCrLedgerCode = act;
						}else if("0".equals(opDrLedgerCode) && "Cr".equals(crdr)){
							opDrLedgerCode = act;
						}
					}
				}
				
				transactionHeader = conn.prepareStatement(insertVoucherHeader);
				
				transactionHeader.setLong(1, key);
				transactionHeader.setString(2, (String) params.get("trantype"));
				transactionHeader.setString(3, formatyyyyMMdd.format(formatddMMyyyy.parse((String) params.get("trandate"))));
				transactionHeader.setString(4, primaryAccount);
				// vh_amount is always written as "0"; amounts live only on the detail lines.
				transactionHeader.setString(5, "0");
				if("CQ".equals(params.get("mode"))){
					transactionHeader.setString(6, (String) params.get("bankname"));
					transactionHeader.setString(7, (String) params.get("bankbranch"));
					transactionHeader.setString(8, "Cheque");
					transactionHeader.setString(9, (String) params.get("chequeno"));
					transactionHeader.setString(10, chequeAmt);
					if(params.get("chequedate") != null && !"".equals(params.get("chequedate"))  ){
						transactionHeader.setString(11, formatyyyyMMdd.format(formatddMMyyyy.parse((String) params.get("chequedate"))));
					}else{
						transactionHeader.setString(11, null);
					}
				}else if("CC".equals(params.get("mode"))){
					transactionHeader.setString(6, (String) params.get("cardbank"));
					transactionHeader.setString(7, "");
					transactionHeader.setString(8, (String) params.get("cardtype"));
					transactionHeader.setString(9, (String) params.get("cardtranno"));
					transactionHeader.setString(10, chequeAmt);
					transactionHeader.setString(11, formatyyyyMMdd.format(new Date()));
				}else{
					transactionHeader.setString(6, "");
					transactionHeader.setString(7, "");
					transactionHeader.setString(8, "Cash");
					transactionHeader.setString(9, "");
					// Cash vouchers get a cheque amount of "0.00" whatever the lines hold.
					transactionHeader.setString(10, "0.00");
					transactionHeader.setString(11, formatyyyyMMdd.format(new Date()));
				}
				
				transactionHeader.setString(12, "Pending");
				transactionHeader.setString(13, (String) params.get("mode"));
				transactionHeader.setString(14, (String) params.get("remarks"));
				transactionHeader.setString(15, "Active");
				transactionHeader.setString(16, tranType);
				transactionHeader.setLong(17, billNo);
				transactionHeader.setString(18, (String) params.get("branch"));
				// Manual vouchers carry "0" in vh_de_id, whereas addDirectJournal passes the
				// caller's refid.
				transactionHeader.setString(19, "0");
				
				transactionHeader.setString(20, (String) params.get("user_id"));
				
				
				transactionHeader.executeUpdate();
				
				
				if(detailsMap!=null){
				
					ArrayList detailData = (ArrayList) detailsMap.get("v");
					s = detailData.size();
					ArrayList detail;
					
					
					//insert voucher detail data
					for(int i=0;i<s;i++){
						detail = (ArrayList) detailData.get(i);
						
						transactionDetail.clearParameters();
						transactionDetail.setString(1, (String) params.get("branch"));
						transactionDetail.setLong(2, key);
						transactionDetail.setString(3, (String) detail.get(0));
						transactionDetail.setString(4, (String) detail.get(1));
						transactionDetail.setString(5, (String) detail.get(2));
						transactionDetail.setString(6, (String) detail.get(3));
						transactionDetail.setString(7, (String) detail.get(4));
						//opposite ledger
						if("Cr".equals(detail.get(1))){
							transactionDetail.setString(8, opCrLedgerCode);
						}else{
							transactionDetail.setString(8, opDrLedgerCode);
						}
						transactionDetail.executeUpdate();
						
						// Only lines flagged "1" create an outstanding entry; the group code must
						// then be numeric, or parseInt throws and the whole voucher rolls back.
						if("1".equals((String) detail.get(5))){
							String amount = "0";
							groupCode = Integer.parseInt((String) detail.get(6));
							if("Cr".equals(detail.get(1))){
								amount = (String) detail.get(4);
							}else{
								amount = (String) detail.get(3);
							}
							
							Map<String,Object> m = new HashMap<String, Object>();
							m.put("branch", params.get("branch"));
							m.put("account", detail.get(2));
							m.put("billno", String.valueOf(billNo));
							m.put("billdate",  params.get("trandate"));
							m.put("billamount", amount);
							m.put("discamount", "0");
							
							// A Cr line becomes type P with the amount and balance negated, and a
							// Dr line becomes type R with them positive. Example: a credit of
							// "500" is recorded as "-500.0"; a debit of "500" stays "500".
							if("Cr".equals(detail.get(1))){
								m.put("type","P");
								m.put("amount",String.valueOf(Double.parseDouble(amount) * -1));
								m.put("received","0");
								m.put("totalreceived","0");
								m.put("balance",String.valueOf(Double.parseDouble(amount) * -1));
							}else{
								m.put("type","R");
								m.put("amount",amount);
								m.put("received", "0");
								m.put("totalreceived", "0");
								m.put("balance",amount);
							}
							
							m.put("duedate",  params.get("trandate"));
							m.put("status","Pending");
							m.put("remarks","Bill No:"+billNo);
							
							// The party type follows the group code: 22 gives "1", 21 gives "2",
							// and any other group gives "3".
							if (groupCode==22){
								m.put("partytype","1");
							}else if (groupCode==21){
								m.put("partytype","2");
							}else{
								m.put("partytype","3");
							}
							
							m.put("tranno",String.valueOf(key));
							m.put("trantype","3030");
							
							// ADD inserts the outstanding entry and EDIT updates the existing one,
							// matched by voucher number and trantype "3030".
							if("ADD".equals(operation)){
								ManageOutstanding.insertOutstandingDetail(conn,m);
							}else if("EDIT".equals(operation)){
								ManageOutstanding.updateOutstandingDetail(conn,m);
							}else{
								ManageOutstanding.deleteOutstandingDetail(conn,m);
							}
						}
						
						
					}
					
				
				}
			}
			

			// Commits only after every header, line and outstanding change has succeeded.
			conn.commit();
			result = "{\"result\":\"Success\",\"message\":\"Transaction "+operation+" Successful\",\"billno\":\""+billNo+"\",\"key\":\""+key+"\"}";

		} catch (Exception e) {
			try{
				if(conn!=null){
					// Rolling back also undoes the counter increments, because they ran on this
					// same non-auto-committing connection, so a failed add uses up no number.
					conn.rollback();
				}
			}catch(SQLException esql){
				esql.printStackTrace();
			}
			e.printStackTrace();
			result = "{\"result\":\"Error\",\"message\":\"Error while saving invoice["+e.getMessage()+"]\"}";
		} finally {
			try {
				if(conn!=null){conn.close();}
				if (transactionKey != null) {transactionKey.close();}
				if (transactionSeqNo != null) {transactionSeqNo.close();}
				
				if (transactionHeader != null) {transactionHeader.close();}
				if (rs != null) {rs.close();}
				
				if (transactionDetail != null) {transactionDetail.close();}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}

		return result;
	
	}
	
	/**
	 * EDIT needs "code", "refno" and "branch" in params to locate the voucher it rewrites.
	 */
	public String modifyJournal(Map<String, Object> params){
		return addJournal("EDIT",  params);
	}
	
	/**
	 * DELETE needs the same identifying values as EDIT; the ledger lines are not read.
	 */
	public String deleteJournal(Map<String, Object> params){
		return addJournal("DELETE", params);
	}
	
	/**
	 * Same voucher posting as addJournal, but on the caller's connection with no commit or
	 * rollback. The lines come as a list of maps under "ledgers", as built by
	 * getTransactionVoucherDetails, and no outstanding entries are created. The return value is
	 * "Success" or the exception's message.
	 */
	public String addDirectJournal(Connection conn, String operation, Map<String, Object> params){


		
		PreparedStatement transactionKey = null;
		PreparedStatement transactionSeqNo = null;
		PreparedStatement transactionHeader = null;
		PreparedStatement transactionDetail = null;
		PreparedStatement deletetransactionHeader = null;
		PreparedStatement deletetransactionDetail = null;
		ResultSet rs = null;
		String result = "";
		
		long billNo = 0;
		long key = 0;

		try {
			if("ADD".equals(operation)){
				//start transaction seqno
				transactionKey = conn.prepareStatement(updateVoucherKey);
				transactionSeqNo = conn.prepareStatement(updateVoucherSeqNo);
				
				transactionSeqNo.setString(1, (String) params.get("branch"));
				transactionSeqNo.setString(2, (String) params.get("trantype"));
			
				//update seqno
				transactionKey.executeUpdate();
				transactionSeqNo.executeUpdate();
				
				transactionKey.close();
				transactionSeqNo.close();
				
				transactionKey = conn.prepareStatement(selectVoucherKey);
				transactionSeqNo = conn.prepareStatement(selectVoucherSeqNo);
				transactionSeqNo.setString(1, (String) params.get("branch"));
				transactionSeqNo.setString(2, (String) params.get("trantype"));
				
				rs = transactionKey.executeQuery();
				
				if(rs.next()){
					key = rs.getLong("seq_no");
				}
				
				rs.close();
				rs = transactionSeqNo.executeQuery();
				
				if(rs.next()){
					billNo = rs.getLong("seq_no");
				}
				
				rs.close();
				// On ADD the new numbers are written into the caller's map, so addTransaction can
				// read them back as refno and code.
				params.put("refno", String.valueOf(billNo));
				params.put("code", String.valueOf(key));
			}else if(!"ADD".equals(operation)){
				// On edit, "code" and "refno" are the voucher numbers that
				// getTransactionVoucherDetails copied from acno and acrefno.
				key = Long.parseLong((String) params.get("code"));
				billNo = Long.parseLong((String) params.get("refno"));
				
				deletetransactionHeader = conn.prepareStatement(deleteVoucherHeader);
				deletetransactionHeader.setString(1, (String) params.get("branch"));
				deletetransactionHeader.setLong(2, key);
				deletetransactionHeader.executeUpdate();
				
				deletetransactionHeader.close();
				
				deletetransactionDetail = conn.prepareStatement(deleteVoucherDetail);
				deletetransactionDetail.setString(1, (String) params.get("branch"));
				deletetransactionDetail.setLong(2, key);
				deletetransactionDetail.executeUpdate();	
				deletetransactionDetail.close();					
				
			}
			
			if(!"DELETE".equals(operation)){
				String tranType = "RE";
				String chequeAmt = "0";
				String primaryAccount = "0";
				String opCrLedgerCode = "0";
				String opDrLedgerCode = "0";
				int billwise = 0;
				int groupCode = 0;
				
				if("2".equals(params.get("trantype"))){
					tranType = "PA";
				}else if("3".equals(params.get("trantype"))){
					tranType = "CO";
				}else{
					tranType = "JO";
				}
				
				transactionDetail = conn.prepareStatement(insertVoucherDetail);
				// Each line is a map with the keys sno, crdr, account, dramount, cramount and
				// groupcode.
				ArrayList detailData = (ArrayList) params.get("ledgers");
				int s =0;
				if(detailData!=null){
					Map detail;
					primaryAccount = "0";	
					chequeAmt = "0";
					s = detailData.size();
					String grpCode = "", act="",crdr="";
					for(int i=0;i<s;i++){
						detail = (Map) detailData.get(i);
						grpCode = (String) detail.get("groupcode");
						act = (String) detail.get("account");
						crdr = (String) detail.get("crdr");
						
						if("1".equals(params.get("trantype"))){
							if("0".equals(primaryAccount) && ("21".equals(grpCode) || "22".equals(grpCode))){
								primaryAccount = act;
							}
							// The cheque amount rules here match addJournal's: a Cr line in group
							// 28 for trantype "1", and a Dr line in group 28 for "2" and "3".
							if ( (("CQ".equals((String) params.get("mode"))) || "CC".equals((String) params.get("mode"))) && ("Cr".equals(crdr) && "28".equals(grpCode)) ){
								chequeAmt = (String) detail.get("cramount");
							}
						}else if("2".equals(params.get("trantype"))){
							if("0".equals(primaryAccount) && ("21".equals(grpCode) || "22".equals(grpCode))){
								primaryAccount = act;
							}
							if ( (("CQ".equals((String) params.get("mode"))) || "CC".equals((String) params.get("mode"))) && ("Dr".equals(crdr) && "28".equals(grpCode)) ){
								chequeAmt = (String) detail.get("dramount");
							}
						}else if("3".equals(params.get("trantype"))){
							if ( (("CQ".equals((String) params.get("mode"))) || "CC".equals((String) params.get("mode"))) && ("Dr".equals(crdr) && "28".equals(grpCode)) ){
								chequeAmt = (String) detail.get("dramount");
							}
							primaryAccount = act;
						}else{
							if("0".equals(primaryAccount)){
								primaryAccount = act;
							}
						}
						
						// The opposite ledgers are chosen exactly as in addJournal: first Dr
						// account for Cr lines, first Cr account for Dr lines.
						if("0".equals(opCrLedgerCode) && "Dr".equals(crdr)){
							opCrLedgerCode = act;
						}else if("0".equals(opDrLedgerCode) && "Cr".equals(crdr)){
							opDrLedgerCode = act;
						}
					}
				}
				
				transactionHeader = conn.prepareStatement(insertVoucherHeader);
				
				transactionHeader.setLong(1, key);
				transactionHeader.setString(2, (String) params.get("trantype"));
				transactionHeader.setString(3, formatyyyyMMdd.format(formatddMMyyyy.parse((String) params.get("trandate"))));
				transactionHeader.setString(4, primaryAccount);
				transactionHeader.setString(5, "0");
				if("CQ".equals(params.get("mode"))){
					transactionHeader.setString(6, (String) params.get("bankname"));
					transactionHeader.setString(7, (String) params.get("bankbranch"));
					transactionHeader.setString(8, "Cheque");
					transactionHeader.setString(9, (String) params.get("chequeno"));
					transactionHeader.setString(10, chequeAmt);
					if(params.get("chequedate") != null && !"".equals(params.get("chequedate"))  ){
						transactionHeader.setString(11, formatyyyyMMdd.format(formatddMMyyyy.parse((String) params.get("chequedate"))));
					}else{
						transactionHeader.setString(11, null);
					}
				}else if("CC".equals(params.get("mode"))){
					transactionHeader.setString(6, (String) params.get("cardbank"));
					transactionHeader.setString(7, "");
					transactionHeader.setString(8, (String) params.get("cardtype"));
					transactionHeader.setString(9, (String) params.get("cardtranno"));
					transactionHeader.setString(10, chequeAmt);
					transactionHeader.setString(11, formatyyyyMMdd.format(new Date()));
				}else{
					transactionHeader.setString(6, "");
					transactionHeader.setString(7, "");
					transactionHeader.setString(8, "Cash");
					transactionHeader.setString(9, "");
					transactionHeader.setString(10, "0.00");
					transactionHeader.setString(11, formatyyyyMMdd.format(new Date()));
				}
				
				transactionHeader.setString(12, "Pending");
				transactionHeader.setString(13, (String) params.get("mode"));
				transactionHeader.setString(14, (String) params.get("remarks"));
				transactionHeader.setString(15, "Active");
				transactionHeader.setString(16, tranType);
				transactionHeader.setLong(17, billNo);
				transactionHeader.setString(18, (String) params.get("branch"));
				// vh_de_id takes the caller's refid, which getTransactionVoucherDetails always
				// sets to "0".
				transactionHeader.setString(19, (String) params.get("refid"));
				
				transactionHeader.setString(20, (String) params.get("user_id"));
				
				
				transactionHeader.executeUpdate();
				
				
				if(detailData!=null){
				
					s = detailData.size();
					Map detail;
					
					
					//insert voucher detail data
					for(int i=0;i<s;i++){
						detail = (Map) detailData.get(i);
						
						transactionDetail.clearParameters();
						transactionDetail.setString(1, (String) params.get("branch"));
						transactionDetail.setLong(2, key);
						transactionDetail.setString(3, (String) detail.get("sno"));
						transactionDetail.setString(4, (String) detail.get("crdr"));
						transactionDetail.setString(5, (String) detail.get("account"));
						transactionDetail.setString(6, (String) detail.get("dramount"));
						transactionDetail.setString(7, (String) detail.get("cramount"));
						//opposite ledger
						if("Cr".equals(detail.get("crdr"))){
							transactionDetail.setString(8, opCrLedgerCode);
						}else{
							transactionDetail.setString(8, opDrLedgerCode);
						}
						transactionDetail.executeUpdate();
						
						
						
					}
					
				
				}
			}
			

			result ="Success";

		} catch (Exception e) {
			e.printStackTrace();
			result =e.getMessage();
		} finally {
			try {
				if (transactionKey != null) {transactionKey.close();}
				if (transactionSeqNo != null) {transactionSeqNo.close();}
				
				if (transactionHeader != null) {transactionHeader.close();}
				if (rs != null) {rs.close();}
				
				if (transactionDetail != null) {transactionDetail.close();}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}

		return result;
	
	}
	
	/**
	 * Builds the voucher map that addDirectJournal consumes from the transaction form values and
	 * the ledger config rows for the branch and trantype. Exceptions are not caught here, so they
	 * reach addTransaction's handler.
	 */
	public Map<String,Object> getTransactionVoucherDetails(Connection conn,Map<String,Object> params) throws Exception{
		PreparedStatement pstmt = null;
		ResultSet rsDetail = null;
		
		Map<String,Object> v = new HashMap<String, Object>();

		try {
			pstmt = conn.prepareStatement(selectLedgerConfig);
			
			v.put("trantype",(String) params.get("trantype"));
			v.put("trandate",(String) params.get("trandate"));
			v.put("branch",(String) params.get("branch"));
			v.put("refid","0");
			// refno and code carry the existing voucher numbers from acrefno and acno; on ADD,
			// addDirectJournal overwrites them with new ones.
			v.put("refno",(String) params.get("acrefno"));
			v.put("code",(String) params.get("acno"));
			v.put("user_id",(String) params.get("user_id"));
			
			v.put("chequeno",(String) params.get("chequeno"));
			v.put("chequedate",(String) params.get("chequedate"));
			v.put("bankname",(String) params.get("bankname"));
			v.put("bankbranch",(String) params.get("bankbranch"));
			v.put("cardtranno",(String) params.get("cardtranno"));
			v.put("cardbank",(String) params.get("cardbank"));
			v.put("cardtype",(String) params.get("cardtype"));
			v.put("mode",(String) params.get("mode"));
		
			
			v.put("remarks",(String) params.get("remarks"));
			
			ArrayList<Map<String,Object>> vd = new ArrayList<Map<String,Object>>();
			
			pstmt.setString(1, (String) params.get("branch"));
			pstmt.setString(2, (String) params.get("trantype"));
			rsDetail = pstmt.executeQuery();
			// sn counts only the lines kept, so sno runs 1, 2, 3 with no gaps even when config
			// rows are skipped.
			int sn = 0;
			while (rsDetail.next()) {
				Map<String,Object> vr = new HashMap<String, Object>();
				boolean rowApplies;
				String ledgerKey = rsDetail.getString("tlc_ledger_key");
				rowApplies =true;
				// a keyed config row applies only when the keyed value matches its ledger type
				if(!"".equals(ledgerKey)){					
					// For a row with key K and type T, the row is used only when params holds T
					// under K; otherwise it is skipped.
					if(!rsDetail.getString("tlc_ledger_type").equals( (String) params.get(ledgerKey))){
						rowApplies=false;
					}					
				}
				
				// tlc_amount names the params entry holding the amount. A zero amount skips the
				// row, and a missing or non-numeric amount throws.
				if(rowApplies && Double.parseDouble((String) params.get(rsDetail.getString("tlc_amount")))!=0) {
					sn =sn +1;
					vr.put("branch", params.get("branch"));
					vr.put("sno", String.valueOf(sn));
					vr.put("groupcode", rsDetail.getString("tlc_groupcode"));
					
					
					// The account is resolved in order: the params entry named by the ledger type,
					// then for keyed rows the params entry named by the ledger code, and otherwise
					// the ledger code itself.
					if(params.get( rsDetail.getString("tlc_ledger_type") ) != null){
						vr.put("account", params.get( rsDetail.getString("tlc_ledger_type") ));
					}else if(!"".equals(ledgerKey) && params.get( rsDetail.getString("tlc_ledger_code")) != null){
						vr.put("account", params.get( rsDetail.getString("tlc_ledger_code") ));
					}else{
						vr.put("account", rsDetail.getString("tlc_ledger_code") );
					}
					
					
					
					// Cr puts the raw amount on the credit side. CD credits a positive amount and
					// debits the absolute value of a zero or negative one, while DC does the
					// reverse. Example: CD with "-40" gives a debit of "40.0"; with "40" it gives
					// a credit of "40.0".
					if("Cr".equals( rsDetail.getString("tlc_crdr"))){
						vr.put("dramount","0.00");
						vr.put("cramount",params.get( rsDetail.getString("tlc_amount")));
						vr.put("crdr","Cr");
					}else if("CD".equals( rsDetail.getString("tlc_crdr") )){
						if(Double.parseDouble((String) params.get( rsDetail.getString("tlc_amount"))) > 0){
							vr.put("cramount", String.valueOf(Math.abs(Double.parseDouble((String) params.get( rsDetail.getString("tlc_amount"))))));
							vr.put("dramount","0.00");
							vr.put("crdr","Cr");
						}else{
							vr.put("dramount", String.valueOf(Math.abs(Double.parseDouble((String) params.get( rsDetail.getString("tlc_amount"))))));
							vr.put("cramount","0.00");
							vr.put("crdr","Dr");
						}
					}else if("DC".equals( rsDetail.getString("tlc_crdr") )){
						if(Double.parseDouble((String) params.get( rsDetail.getString("tlc_amount"))) > 0){
							vr.put("dramount", String.valueOf(Math.abs(Double.parseDouble((String) params.get( rsDetail.getString("tlc_amount"))))));
							vr.put("cramount","0.00");
							vr.put("crdr","Dr");
						}else{
							vr.put("cramount", String.valueOf(Math.abs(Double.parseDouble((String) params.get( rsDetail.getString("tlc_amount"))))));
							vr.put("dramount","0.00");
							vr.put("crdr","Cr");
						}
					}else{
						// Any other tlc_crdr value debits the raw amount and copies that value
						// into crdr unchanged.
						vr.put("dramount",params.get( rsDetail.getString("tlc_amount")));
						vr.put("cramount","0.00");
						vr.put("crdr",rsDetail.getString("tlc_crdr"));
					}
					
					vd.add(vr);
				}
				
			}
	
			v.put("ledgers",vd);
		} finally {
			try {
				if (pstmt != null) {pstmt.close();}
				if (rsDetail != null) {rsDetail.close();}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		
		return v;
	}
	
	/**
	 * Returns a fresh object on every call, so no formatter is shared between callers of this
	 * factory.
	 */
	public static PharmacyAccount getInstance() {
		return new PharmacyAccount();
	}

	
}
