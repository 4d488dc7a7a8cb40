/*
 * Records accounting data through JDBC and returns results as JSON text: ledger master rows,
 * receipts and payments with the bills they settle, journal vouchers, and a dashboard summary. A
 * receipt or payment goes through addTransaction. It first turns the request into voucher lines
 * with getTransactionVoucherDetails and posts them with addDirectJournal. It then writes the
 * account_header row and its adjusted_bill_detail rows, all in one transaction on one connection.
 * Read methods open their own connection and build JSON with a Jackson generator. Each instance
 * carries its own date and number formatters, and getInstance returns a new instance on every
 * call.
 */
package com.mileria.hms.master;

import com.mileria.core.util.AjaxResponseUtil;
import com.mileria.core.util.DatabaseUtil;
import com.mileria.hms.transaction.ManageOutstanding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Public methods that take no Connection get one from DatabaseUtil and close it themselves. The
 * methods that take a Connection (addAccount, modifyAccount, addDirectJournal,
 * getTransactionVoucherDetails) leave commit and closing to the caller, although addAccount and
 * modifyAccount roll that connection back when they fail.
 */
public class Account {

	/**
	 * Binds 25 values, and ah_added_date is filled by the database's now(). The placeholder order
	 * is the order in which addTransaction sets indexes 1 to 25, so a new column has to be added
	 * at the same position in both places.
	 */
	private static final String insertMasterQuery = "insert into account_header(ah_no,ah_seqno,ah_prefix,ah_type,ah_date,ah_primary_ac,ah_amount,ah_net_amount,ah_disc_amount,ah_other_amount,"
			+ "ah_cheque_no, ah_cheque_date,ah_bank_name,ah_bank_branch,ah_cheque_type,ah_cheque_amt,ah_cheque_status,"
			+ "ah_mode, ah_remarks, ah_status,ah_ref_no,ah_vh_no,branchcode,ah_bank_ledger,ah_added_by,ah_added_date) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,now())";
	private static final String insertDetailQuery = "";
	/**
	 * Returns the posting rules for one branch and transaction type, and
	 * getTransactionVoucherDetails turns each row into at most one voucher line. The
	 * tlc_ledger_key, tlc_ledger_type, tlc_ledger_code and tlc_amount values are used as keys into
	 * the request map. tlc_ledger_code is also used literally as the account when no map entry
	 * matches.
	 */
	private static final String selectLedgerConfig = "select tlc_ledger_key,tlc_ledger_type,tlc_ledger_code,tlc_crdr,tlc_amount,tlc_groupcode "
			+ "from tran_ledger_config where branchcode=? and tlc_tran_type=? ";
	/**
	 * Removes only the header row. The adjusted_bill_detail rows that point at it are undone and
	 * removed by separate statements in addTransaction.
	 */
	private static final String deleteMasterQuery = "delete from account_header where ah_no=?";
	private static final String deleteDetailQuery = "";
	/**
	 * abd_amount keeps the sign chosen by addTransaction: positive for bills of type R and negated
	 * for all other types.
	 */
	private static final String insertAdjustedBills = "insert into adjusted_bill_detail(branchcode,abd_osd_no,abd_ah_no,abd_amount)values(?,?,?,?)";
	private static final String deleteAdjustedBills = "delete from adjusted_bill_detail where abd_ah_no=?";
	/**
	 * Because of both inner joins, a header whose ah_primary_ac has no ledger_master row, or whose
	 * branch has no branch_master row, returns nothing, and getTransaction then writes no header
	 * fields. The bank ledger is a left join, so bankledgername is null when ah_bank_ledger has no
	 * match.
	 */
	private static final String selectMaster = "select a.ah_no,a.ah_seqno,a.ah_prefix,a.ah_type,a.ah_date,a.ah_primary_ac,a.ah_amount,a.ah_net_amount,a.ah_disc_amount,a.ah_other_amount,"
			+ "a.ah_cheque_no, a.ah_cheque_date,a.ah_bank_name,a.ah_bank_branch,a.ah_cheque_type,a.ah_cheque_amt,a.ah_cheque_status,"
			+ "a.ah_mode, a.ah_remarks, a.ah_status,a.ah_ref_no,a.ah_vh_no,a.branchcode,b.lm_address1,b.lm_address2,b.lm_city,b.lm_mobile,b.lm_phone,b.lm_pincode,b.lm_name,m.branchname,"
			+ "a.ah_bank_ledger bankledger,bank.lm_name bankledgername from account_header a "
			+ "inner join ledger_master b on a.ah_primary_ac=b.lm_code inner join branch_master m on a.branchcode=m.branchcode "
			+ "left join ledger_master bank on a.ah_bank_ledger=bank.lm_code where a.ah_no=?";
	private static final String selectDetail = "";
	/**
	 * Lists every non-cancelled bill of the account, oldest due date first, whether or not this
	 * header settled it, because the left join is limited to this header's adjusted_bill_detail
	 * rows. For a linked bill, the amount this header applied is taken off the received total and
	 * added back to the balance, so the bill appears as it stood before this header. Example:
	 * received 300, balance 200 and linked 100 show as 200 and 300.
	 */
	private static final String selectAdjustedBillDetails = "select a.osd_billno,a.osd_billdate,a.osd_billamount,a.osd_discamount,a.osd_amount,a.osd_type,a.osd_received,(a.osd_total_recd-ifnull(b.abd_amount,0)) osd_total_recd,"
			+ "(a.osd_balance+ifnull(b.abd_amount,0)) osd_balance,a.osd_duedate,a.osd_status,a.osd_no,b.abd_osd_no,b.abd_amount from "
			+ "outstanding_detail a left join adjusted_bill_detail b on a.osd_no=b.abd_osd_no and b.abd_ah_no=? where a.osd_account=? "
			+ "and a.osd_status!='Cancelled' order by a.osd_duedate asc";

	/**
	 * This pair and the next pair hand out numbers. The first counter row gives the account_header
	 * key, which has no branch filter. The second gives a bill number per branch. addTransaction
	 * increments before it reads, on the same uncommitted connection, so a rollback also undoes
	 * the increment.
	 */
	private static final String updateTransactionKey = "update tran_seq_no set seq_no=seq_no+1 where tran_id=3010";
	private static final String selectTransactionKey = "select seq_no from tran_seq_no where tran_id=3010";
	private static final String updateTransactionSeqNo = "update tran_bill_seq_no set seq_no=seq_no+1 where branchcode=? and tran_id=3010 ";
	private static final String selectTransactionSeqNo = "select seq_no from tran_bill_seq_no where branchcode=? and tran_id=3010";

	private static final String insertLedgerMaster = "insert into ledger_master(lm_code,lm_name,lm_address1,lm_address2,lm_city,lm_pincode,lm_email ,"
			+ "lm_phone ,lm_mobile,lm_status,lm_groupcode,branchcode,lm_billwise,lm_chequename,lm_creditdays,lm_creditlimit,lm_balance,lm_taxno,lm_panno,"
			+ "lm_updated_date) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,now())";
	private static final String updateLedgerMaster = "update ledger_master set lm_name=?,lm_address1=?,lm_address2=?,lm_city=?,lm_pincode=?,lm_email=? ,"
			+ "lm_phone=?,lm_mobile=?,lm_status=?,lm_groupcode=?,branchcode=?,lm_billwise=?,lm_chequename=?,lm_creditdays=?,lm_creditlimit=?,lm_balance=?,lm_taxno=?,lm_panno=?,"
			+ "lm_updated_date=now() where lm_code=?";
	/**
	 * Counter for new ledger codes. addAddcount reads it only when the caller passes the code "0".
	 */
	private static final String updateLedgerKey = "update tran_seq_no set seq_no=seq_no+1 where tran_id=100";
	private static final String selectLedgerKey = "select seq_no from tran_seq_no where tran_id=100";
	/**
	 * Undoes what a header applied to its bills before the header is rewritten or deleted. For
	 * each non-cancelled bill linked through adjusted_bill_detail, the linked amount is taken off
	 * osd_total_recd and added back to osd_balance. Example: received 450, balance 50 and linked
	 * 150 become 300 and 200. The update joins through adjusted_bill_detail, so it has to run
	 * before deleteAdjustedBills removes those rows; otherwise nothing would be reversed.
	 */
	private static final String reverseAdjustedBillDetails = "update outstanding_detail a,"
			+ "adjusted_bill_detail b set a.osd_total_recd=(a.osd_total_recd-ifnull(b.abd_amount,0)),"
			+ "a.osd_balance=(a.osd_balance+ifnull(b.abd_amount,0)) where a.osd_no=b.abd_osd_no and b.abd_ah_no=? "
			+ "and a.osd_status!='Cancelled'";
	/**
	 * addTransaction reads lm_billwise and lm_groupcode with this query. A missing ledger leaves
	 * both at 0, which means no on-account outstanding entry and party type "3".
	 */
	private static final String selectLedgerBillwise = "select lm_billwise,lm_groupcode from ledger_master where lm_code=? ";
	/**
	 * The inner join on account_group drops a ledger whose group code matches no group, so
	 * getLedger then returns an empty object. The branch is a left join, and its name defaults to
	 * an empty string.
	 */
	private static final String selectLedger = "select l.lm_code,l.lm_name,l.lm_address1,l.lm_address2,l.lm_city,l.lm_pincode,l.lm_email ,"
			+ "l.lm_phone ,l.lm_mobile,l.lm_status,l.lm_groupcode,l.branchcode,l.lm_billwise,l.lm_chequename,l.lm_creditdays,l.lm_creditlimit,l.lm_balance,g.ag_name,ifnull(b.branchname,'') branchname,"
			+ "l.lm_taxno,l.lm_panno from ledger_master l inner join account_group g on lm_groupcode=ag_code left join branch_master b on b.branchcode=l.branchcode where lm_code=? ";

	/**
	 * Binds 20 values, and vh_added_date comes from now(). addJournal and addDirectJournal set the
	 * indexes in this column order.
	 */
	private static final String insertVoucherHeader = "insert into voucher_header(vh_no,vh_type,vh_date,vh_primary_code,vh_amount,vh_bank_name,vh_bank_branch,vh_cheque_type,"
			+ "vh_cheque_no,vh_cheque_amt,vh_cheque_dt,vh_cheque_status,vh_mode,vh_remarks,vh_status,vh_prefix,vh_seq_no,branchcode,vh_de_id,vh_added_by,vh_added_date)values("
			+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,now())";
	/**
	 * vd_opp_ledger holds the opposite account for the line, worked out by addJournal or
	 * addDirectJournal from the first debit and first credit line.
	 */
	private static final String insertVoucherDetail = "insert into voucher_detail(branchcode,vd_no,vd_sno,vd_type,vd_ledger_code,vd_dramount,vd_cramount,vd_opp_ledger)values(?,?,?,?,?,?,?,?)";

	/**
	 * Voucher numbering uses a key counter with no branch filter plus a sequence per branch and
	 * tran_vtype, which is bound to the request's trantype. Both are incremented before they are
	 * read, on the caller's uncommitted connection.
	 */
	private static final String updateVoucherKey = "update tran_seq_no set seq_no=seq_no+1 where tran_id=3030";
	private static final String selectVoucherKey = "select seq_no from tran_seq_no where tran_id=3030";
	private static final String updateVoucherSeqNo = "update tran_acc_seq_no set seq_no=seq_no+1 where branchcode=? and tran_vtype=? ";
	private static final String selectVoucherSeqNo = "select seq_no from tran_acc_seq_no where branchcode=? and tran_vtype=?";
	/**
	 * Feeds getVoucherForPrint, which copies each returned column into the JSON under the name the
	 * result-set metadata reports. Dates are formatted as dd/mm/yyyy text by the database. Party
	 * name falls back to an empty string when the primary code has no ledger.
	 */
	private static final String getVoucherHeader = "select vh_no vkey,vt_name vtype,vh_type vcode,vh_seq_no vno,DATE_FORMAT(vh_date,'%d/%m/%Y') voucherdate,ifnull(l.lm_name,'') partyname,"
			+ "vh_remarks remarks,vh_cheque_no chequeno,DATE_FORMAT(vh_cheque_dt,'%d/%m/%Y') chequedate,vh_mode,v.branchcode from voucher_header v inner join branch_master b on v.branchcode=b.branchcode inner join voucher_type on vt_code=v.vh_type left join ledger_master l on l.lm_code=v.vh_primary_code where v.branchcode=? and v.vh_no=?";
	/**
	 * Gives the party name for printing when the header's primary account has no ledger name. It
	 * takes the name of a detail line whose ledger is in group 21, 22 or 18, and only the first
	 * returned row is used.
	 */
	private static final String getPartyLedger = "select l.lm_name partyname from voucher_detail v inner join ledger_master l on v.vd_ledger_code=l.lm_code where v.branchcode=? and v.vd_no=? and l.lm_groupcode in (21,22,18)";
	/**
	 * The voucher amount is the debit plus the credit of a detail line whose ledger is in group 27
	 * or 28. getVoucherForPrint uses only the first such row.
	 */
	private static final String getVoucherAmount = "select l.lm_name bankname,vd_dramount+vd_cramount voucheramount from voucher_detail v inner join ledger_master l on v.vd_ledger_code=l.lm_code where v.branchcode=? and v.vd_no=? and l.lm_groupcode in (27,28)";
	/**
	 * Finds the bills settled by the account header that was posted with this voucher number,
	 * linking through ah_vh_no. The amount is reported as an absolute value after a sign flip for
	 * party type 2.
	 */
	private static final String getBillDetails = "select a.osd_billno invoiceno,DATE_FORMAT(a.osd_billdate,'%d/%m/%Y') invoicedate,abs(case when osd_partytype=2 then b.abd_amount*-1 else b.abd_amount end) amount from account_header ah inner join adjusted_bill_detail b on ah.branchcode=b.branchcode and ah.ah_no=b.abd_ah_no "
			+ "and ah.branchcode=? and ah.ah_vh_no=? inner join outstanding_detail a on a.branchcode=b.branchcode and a.osd_no=b.abd_osd_no";
	private static final String deleteVoucherHeader = "delete from voucher_header where branchcode=? and vh_no=?";
	private static final String deleteVoucherDetail = "delete from voucher_detail where branchcode=? and vd_no=?";
	/**
	 * Dates are already dd/mm/yyyy strings here, so getVoucher passes them through without
	 * reformatting.
	 */
	private static final String selectVoucherHeader = "select v.vh_no,v.vh_type,DATE_FORMAT(v.vh_date,'%d/%m/%Y') vh_date,vh_bank_name,vh_bank_branch,vh_cheque_type, vh_cheque_no, vh_cheque_amt, DATE_FORMAT(vh_cheque_dt,'%d/%m/%Y') vh_cheque_dt, "
			+ "vh_cheque_status,vh_remarks,vh_mode,vh_status,vh_prefix,vh_seq_no,v.branchcode,b.branchname from voucher_header v inner join branch_master b on v.branchcode=b.branchcode inner join voucher_type on vt_code=v.vh_type left join ledger_master l on l.lm_code=v.vh_primary_code where v.branchcode=? and v.vh_no=?";
	/**
	 * Ordered by vd_sno, so getVoucher writes the ledger lines in the sequence they were stored.
	 */
	private static final String selectVoucherDetail = "select vd.branchcode, vd_no, vd_sno, vd_type, vd_ledger_code, lm_name,vd_dramount, vd_cramount, vd_opp_ledger,lm_billwise,lm_groupcode from voucher_detail vd inner join ledger_master l on vd.vd_ledger_code=l.lm_code where vd.branchcode=? and vd.vd_no=? order by vd_sno";

	/**
	 * Parses dates that arrive as dd/MM/yyyy in request maps and formats dates read from the
	 * database for JSON. As instance fields, the formatters are shared by every call on the same
	 * Account object, and getInstance hands out a new object each time.
	 */
	private final SimpleDateFormat formatddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Formats dates in the yyyy-MM-dd text that is bound to date columns. It also parses
	 * osd_billdate strings that are read back in that form.
	 */
	private final SimpleDateFormat formatyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Formats amounts with exactly two decimals and no grouping. Because no integer digit is
	 * required, 1234.5 becomes 1234.50 and 0 becomes .00, as with an unlinked bill in
	 * getTransaction.
	 */
	private final DecimalFormat formatNumber = new DecimalFormat("####.00");
	private static final DecimalFormat formatInteger = new DecimalFormat("####");

	/**
	 * Saves a receipt or payment for ADD, EDIT or DELETE on one connection with auto-commit off,
	 * so the voucher, header, bill adjustments, outstanding entry and counter increments commit or
	 * roll back together. On success it returns a JSON string with the header key, the bill number
	 * and the voucher number. On any exception the connection is rolled back and the message goes
	 * into an error result.
	 */
	public String addTransaction(String operation, Map<String, Object> data) {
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

			// Builds the voucher lines from the posting rules before anything is written. On EDIT
			// and DELETE the map also carries the old voucher key and number, taken from acno and
			// acrefno.
			Map<String, Object> v = getTransactionVoucherDetails(conn, data);

			// addDirectJournal reports failure as a returned message rather than an exception, so
			// the message is turned into an exception here to reach the rollback. A null message
			// also fails the comparison and rolls back.
			String res = addDirectJournal(conn, operation, v);
			if (!"Success".equals(res)) {
				throw new Exception("Error in accounts posting : " + res);
			}

			// On ADD, addDirectJournal stored the new voucher key and number in v under code and
			// refno. Copying them here lets the header record them in ah_ref_no and ah_vh_no, and
			// lets the result report vno. On EDIT they are the values that were passed in.
			data.put("acrefno", v.get("refno"));
			data.put("acno", v.get("code"));

			if ("ADD".equals(operation)) {
				// Increments both counters before reading them back, so the values read are the
				// ones this transaction has just taken. If a counter row is missing, the matching
				// number stays 0.
				transactionKey = conn.prepareStatement(updateTransactionKey);

				transactionSeqNo = conn.prepareStatement(updateTransactionSeqNo);
				transactionSeqNo.setString(1, (String) data.get("branch"));

				transactionKey.executeUpdate();
				transactionSeqNo.executeUpdate();

				transactionKey.close();
				transactionSeqNo.close();

				transactionKey = conn.prepareStatement(selectTransactionKey);

				transactionSeqNo = conn.prepareStatement(selectTransactionSeqNo);
				transactionSeqNo.setString(1, (String) data.get("branch"));

				rs = transactionKey.executeQuery();
				if (rs.next()) {
					key = rs.getLong("seq_no");
				}

				rs.close();

				rs = transactionSeqNo.executeQuery();
				if (rs.next()) {
					billNo = rs.getLong("seq_no");
				}

				rs.close();
			} else if (!"ADD".equals(operation)) {
				// Every operation other than ADD reuses the key and bill number from code and
				// refno. Long.parseLong throws on a missing or non-numeric value, and that rolls
				// back everything, including the voucher already posted above.
				key = Long.parseLong((String) data.get("code"));
				billNo = Long.parseLong((String) data.get("refno"));

				// The header goes first. The bill balances are then reversed while the
				// adjusted_bill_detail rows still exist, and only after that are those rows
				// removed. Swapping the last two steps would leave the balances unreversed.
				deletetransactionHeader = conn.prepareStatement(deleteMasterQuery);
				deletetransactionHeader.setLong(1, key);

				deletetransactionHeader.executeUpdate();
				deletetransactionHeader.close();

				deletetransactionDetail = conn.prepareStatement(reverseAdjustedBillDetails);
				deletetransactionDetail.setLong(1, key);
				deletetransactionDetail.executeUpdate();
				deletetransactionDetail.close();

				deletetransactionDetail = conn.prepareStatement(deleteAdjustedBills);
				deletetransactionDetail.setLong(1, key);
				deletetransactionDetail.executeUpdate();
				deletetransactionDetail.close();

				// Only DELETE removes the outstanding entry keyed by this header's number and
				// trantype 3010. EDIT updates that entry further down, and only when no bill rows
				// were supplied and the ledger is billwise.
				if ("DELETE".equals(operation)) {
					Map<String, Object> m = new HashMap<String, Object>();
					m.put("tranno", String.valueOf(key));
					m.put("trantype", "3010");
					ManageOutstanding.deleteOutstandingDetail(conn, m);
				}
			}

			// DELETE ends here after removing the header, undoing its adjustments and removing its
			// on-account outstanding entry. EDIT re-inserts everything under the old key.
			if (!"DELETE".equals(operation)) {
				// A trantype of "2" gives the prefix PA, and any other value gives RE. The same
				// trantype decides P or R for the on-account entry below.
				String tranType = "RE";
				int billwise = 0;
				int groupCode = 0;

				if ("2".equals(data.get("trantype"))) {
					tranType = "PA";
				}

				// Reads the account's billwise flag and group code, which decide below whether an
				// on-account outstanding entry is made and with which party type.
				transactionKey = conn.prepareStatement(selectLedgerBillwise);
				transactionKey.setString(1, (String) data.get("account"));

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
				transactionHeader.setString(4, (String) data.get("trantype"));
				// trandate must be dd/MM/yyyy. A null or unparsable value throws and rolls back
				// the whole save, voucher included.
				transactionHeader.setString(5, formatyyyyMMdd.format(formatddMMyyyy.parse((String) data.get("trandate"))));
				transactionHeader.setString(6, (String) data.get("account"));
				transactionHeader.setString(7, (String) data.get("total"));
				transactionHeader.setString(8, (String) data.get("totalamt"));
				transactionHeader.setString(9, (String) data.get("discount"));
				transactionHeader.setString(10, (String) data.get("charges"));

				// The cheque columns serve every mode. CQ stores the cheque details, with an empty
				// or absent cheque date stored as null. CC stores the card number, bank and type
				// in the same columns with today's date. Any other mode is recorded as Cash with
				// empty fields and today's date.
				if ("CQ".equals(data.get("mode"))) {
					transactionHeader.setString(11, (String) data.get("chequeno"));
					if (data.get("chequedate") != null && !"".equals(data.get("chequedate"))) {
						transactionHeader.setString(12,
								formatyyyyMMdd.format(formatddMMyyyy.parse((String) data.get("chequedate"))));
					} else {
						transactionHeader.setString(12, null);
					}
					transactionHeader.setString(13, (String) data.get("bankname"));
					transactionHeader.setString(14, (String) data.get("bankbranch"));
					transactionHeader.setString(15, "Cheque");
				} else if ("CC".equals(data.get("mode"))) {
					transactionHeader.setString(11, (String) data.get("cardtranno"));
					transactionHeader.setString(12, formatyyyyMMdd.format(new Date()));
					transactionHeader.setString(13, (String) data.get("cardbank"));
					transactionHeader.setString(14, "");
					transactionHeader.setString(15, (String) data.get("cardtype"));
				} else {
					transactionHeader.setString(11, "");
					transactionHeader.setString(12, formatyyyyMMdd.format(new Date()));
					transactionHeader.setString(13, "");
					transactionHeader.setString(14, "");
					transactionHeader.setString(15, "Cash");
				}
				// ah_cheque_amt takes the net amount in every mode, and ah_cheque_status starts as
				// Pending.
				transactionHeader.setString(16, (String) data.get("totalamt"));
				transactionHeader.setString(17, "Pending");
				transactionHeader.setString(18, (String) data.get("mode"));
				transactionHeader.setString(19, (String) data.get("remarks"));
				if ("ADD".equals(operation)) {
					transactionHeader.setString(20, "Created");
				} else {
					transactionHeader.setString(20, "Edited");
				}
				// acrefno and acno were copied from the voucher posted above, which links this
				// header to its voucher.
				transactionHeader.setString(21, (String) data.get("acrefno"));
				transactionHeader.setString(22, (String) data.get("acno"));
				transactionHeader.setString(23, (String) data.get("branch"));
				transactionHeader.setString(24, (String) data.get("bankledger"));
				transactionHeader.setString(25, (String) data.get("user_id"));

				transactionHeader.executeUpdate();

				// outstanding_data carries the bill grid under v. Each row is positional, in the
				// order getTransaction writes it: index 7 says whether the bill was already linked
				// to this header, 8 is the amount applied, 9 is the bill's osd_no and 10 is its
				// osd_type.
				Map outstandingData = (Map) data.get("outstanding_data");
				int s = 0;
				int i = 0;

				if (outstandingData != null) {
					ArrayList detailData = (ArrayList) outstandingData.get("v");
					ArrayList attributes = (ArrayList) outstandingData.get("r");

					// s counts every supplied row, including rows skipped below. A nonzero s stops
					// the on-account entry further down even when every row was skipped.
					s = detailData.size();

					transactionDetail = conn.prepareStatement(insertAdjustedBills);
					for (i = 0; i < s; i++) {
						ArrayList detail = (ArrayList) detailData.get(i);

						transactionDetail.clearParameters();

						// A row is skipped only when it was not linked before and its amount is
						// zero. A previously linked row is written again even at zero, which keeps
						// its link after an edit. Example: flag "false" with 0 is skipped, and
						// flag "true" with 0 is stored as 0.0.
						if (!"true".equals((String) detail.get(7))
								&& Double.parseDouble((String) detail.get(8)) == 0) {

						} else {
							transactionDetail.setString(1, (String) data.get("branch"));
							transactionDetail.setString(2, (String) detail.get(9));
							transactionDetail.setLong(3, key);

							double adjustedAmount = 0;

							// Bills of type R store the amount as positive, and other types store
							// it negated, so 150 on a type P bill becomes -150.0. The same signed
							// value goes to updateBalanceForBill for the bill's osd_no.
							if ("R".equals((String) detail.get(10))) {
								adjustedAmount = Math.abs(Double.parseDouble((String) detail.get(8)));
								transactionDetail.setString(4, String.valueOf(adjustedAmount));
							} else {
								adjustedAmount = Double.parseDouble((String) detail.get(8)) * -1;
								transactionDetail.setString(4, String.valueOf(adjustedAmount));
							}
							transactionDetail.executeUpdate();

							int balanceResult = ManageOutstanding.updateBalanceForBill(conn, (String) detail.get(9),
									adjustedAmount);

							// updateBalanceForBill returns 1 once its update has run, even when no
							// bill matched, and throws on failure, so this check does not fire.
							if (balanceResult == 0) {
								throw new Exception("Error while updating bill balance");
							}
						}
					}
					transactionDetail.close();
				}

				// An on-account outstanding entry is made only when the request had no bill rows
				// and the ledger is billwise. Example: with billwise 1 and no outstanding_data, a
				// receipt of 500 becomes a Pending R entry with balance 500. It carries the bill
				// number and is due on the transaction date.
				if (s == 0 && billwise == 1) {
					Map<String, Object> m = new HashMap<String, Object>();
					m.put("branch", data.get("branch"));
					m.put("account", data.get("account"));
					m.put("billno", String.valueOf(billNo));
					m.put("billdate", data.get("trandate"));
					m.put("billamount", data.get("totalamt"));
					m.put("discamount", data.get("discount"));
					if ("2".equals(data.get("trantype"))) {
						m.put("type", "P");
					} else {
						m.put("type", "R");
					}
					m.put("amount", data.get("totalamt"));
					m.put("received", "0");
					m.put("totalreceived", "0");
					m.put("balance", data.get("totalamt"));
					m.put("duedate", data.get("trandate"));
					m.put("status", "Pending");
					m.put("remarks", "Bill No:" + billNo);
					// Group code 22 maps to party type "1", 21 maps to "2", and every other group
					// code, including 0 for a missing ledger, maps to "3".
					if (groupCode == 22) {
						m.put("partytype", "1");
					} else if (groupCode == 21) {
						m.put("partytype", "2");
					} else {
						m.put("partytype", "3");
					}
					m.put("tranno", String.valueOf(key));
					m.put("trantype", "3010");

					// ADD inserts the entry and EDIT updates it through ManageOutstanding, on the
					// same connection, so the entry commits with the header.
					if ("ADD".equals(operation)) {
						ManageOutstanding.insertOutstandingDetail(conn, m);
					} else if ("EDIT".equals(operation)) {
						ManageOutstanding.updateOutstandingDetail(conn, m);
					} else ManageOutstanding.deleteOutstandingDetail(conn, m);
				}
			}
			// The commit runs only after every step above has succeeded. The JSON then reports
			// billNo, key and the voucher number copied into acno.
			conn.commit();
			result = "{\"result\":\"Success\",\"message\":\"Transaction " + operation + " Successful\",\"billno\":\""
					+ billNo + "\",\"key\":\"" + key + "\",\"vno\":\"" + data.get("acno") + "\"}";
		} catch (Exception e) {
			// Rolling back undoes the voucher posted by addDirectJournal, the header, the bill
			// balances and the counter increments together.
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
			e.printStackTrace();
			result = "{\"result\":\"Error\",\"message\":\"Error while saving invoice[" + e.getMessage() + "]\"}";
		} finally {
			try {
				if (conn != null)
					conn.close();
				if (transactionKey != null)
					transactionKey.close();
				if (transactionSeqNo != null)
					transactionSeqNo.close();
				if (transactionHeader != null)
					transactionHeader.close();
				if (rs != null)
					rs.close();
				if (transactionDetail != null)
					transactionDetail.close();
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Runs addTransaction with EDIT. data must carry code and refno for the header and acno and
	 * acrefno for its voucher; both are deleted and then inserted again under the same numbers.
	 */
	public String modifyTransaction(Map<String, Object> data) {
		return addTransaction("EDIT", data);
	}

	/**
	 * Runs addTransaction with DELETE. The posting rules are still evaluated first, so branch,
	 * trantype and every amount field the rules name must be present and numeric, even though
	 * nothing is inserted.
	 */
	public String deleteTransaction(Map<String, Object> data) {
		return addTransaction("DELETE", data);
	}

	/**
	 * Returns one receipt or payment as JSON: its header fields plus an outstanding_data array of
	 * the account's bills. An exception replaces the writer, so the caller gets an empty string.
	 */
	public String getTransaction(String code) {
		StringWriter writer = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		String ledgerCode = "0";

		try {
			conn = DatabaseUtil.getConnection();
			writer = new StringWriter();

			JsonFactory factory = new JsonFactory();
			com.fasterxml.jackson.core.JsonGenerator generator = factory.createJsonGenerator(writer);
			generator.writeStartObject();

			pstmt = conn.prepareStatement(selectMaster);
			pstmt.setString(1, code);

			rs = pstmt.executeQuery();
			// Header fields are written only when the header row exists. Otherwise ledgerCode
			// stays "0" and the bill query runs for account "0".
			if (rs.next()) {
				AjaxResponseUtil.writeField(generator, "code", rs.getString("ah_no"), null);
				AjaxResponseUtil.writeField(generator, "refno", rs.getString("ah_seqno"), null);
				AjaxResponseUtil.writeField(generator, "acrefno", rs.getString("ah_ref_no"), null);
				AjaxResponseUtil.writeField(generator, "acno", rs.getString("ah_vh_no"), null);
				// getDate returns null for a null ah_date, and SimpleDateFormat.format then
				// throws. The catch then returns an empty answer.
				AjaxResponseUtil.writeField(generator, "trandate", formatddMMyyyy.format(rs.getDate("ah_date")), null);
				AjaxResponseUtil.writeField(generator, "prefix", rs.getString("ah_prefix"), null);
				AjaxResponseUtil.writeField(generator, "trantype", rs.getString("ah_type"), null);
				AjaxResponseUtil.writeField(generator, "account", rs.getString("lm_name"),
						rs.getString("ah_primary_ac"));
				AjaxResponseUtil.writeField(generator, "total", formatNumber.format(rs.getDouble("ah_amount")), null);
				AjaxResponseUtil.writeField(generator, "totalamt", formatNumber.format(rs.getDouble("ah_net_amount")),
						null);
				AjaxResponseUtil.writeField(generator, "discount", formatNumber.format(rs.getDouble("ah_disc_amount")),
						null);
				AjaxResponseUtil.writeField(generator, "charges", formatNumber.format(rs.getDouble("ah_other_amount")),
						null);
				AjaxResponseUtil.writeField(generator, "mode", rs.getString("ah_mode"), null);

				// Card and cheque details share the same columns, so ah_mode decides which field
				// names they are written under. Cash writes neither set.
				if ("CC".equals(rs.getString("ah_mode"))) {
					AjaxResponseUtil.writeField(generator, "cardtype", rs.getString("ah_cheque_type"), null);
					AjaxResponseUtil.writeField(generator, "cardtranno", rs.getString("ah_cheque_no"), null);
					AjaxResponseUtil.writeField(generator, "cardbank", rs.getString("ah_bank_name"), null);
				} else if ("CQ".equals(rs.getString("ah_mode"))) {
					AjaxResponseUtil.writeField(generator, "chequeno", rs.getString("ah_cheque_no"), null);
					AjaxResponseUtil.writeField(generator, "bankname", rs.getString("ah_bank_name"), null);
					AjaxResponseUtil.writeField(generator, "chequedate", rs.getDate("ah_cheque_date") == null ? ""
							: formatddMMyyyy.format(rs.getDate("ah_cheque_date")), null);
					AjaxResponseUtil.writeField(generator, "bankbranch", rs.getString("ah_bank_branch"), null);
				}
				AjaxResponseUtil.writeField(generator, "address1", rs.getString("lm_address1"), null);
				AjaxResponseUtil.writeField(generator, "address2", rs.getString("lm_address2"), null);
				AjaxResponseUtil.writeField(generator, "city", rs.getString("lm_city"), null);
				AjaxResponseUtil.writeField(generator, "pincode", rs.getString("lm_pincode"), null);
				AjaxResponseUtil.writeField(generator, "mobile", rs.getString("lm_mobile"), null);

				AjaxResponseUtil.writeField(generator, "branch", rs.getString("branchname"),
						rs.getString("branchcode"));
				AjaxResponseUtil.writeField(generator, "bankledger", rs.getString("bankledgername"),
						rs.getString("bankledger"));
				AjaxResponseUtil.writeField(generator, "remarks", rs.getString("ah_remarks"), null);
				// The account code is kept so that the bill list below shows that account's bills.
				ledgerCode = rs.getString("ah_primary_ac");
			}

			pstmt.close();

			pstmt = conn.prepareStatement(selectAdjustedBillDetails);
			pstmt.setString(1, code);
			pstmt.setString(2, ledgerCode);

			rs = pstmt.executeQuery();
			int i = 0;

			// Each element is an array in fixed positions: serial, bill no, bill date, amount,
			// received, balance, signed balance text, linked flag, linked amount, osd_no and
			// osd_type. addTransaction reads positions 7 to 10 from rows sent back in this layout.
			generator.writeFieldName("outstanding_data");

			generator.writeStartArray();

			while (rs.next()) {
				generator.writeStartArray();
				i++;

				AjaxResponseUtil.writeField(generator, String.valueOf(i), null);
				AjaxResponseUtil.writeField(generator, rs.getString("osd_billno"), null);
				// osd_billdate is read as text and must be in yyyy-MM-dd form to parse. It is
				// rewritten as dd/MM/yyyy, and a bad value ends in the empty-string result.
				AjaxResponseUtil.writeField(generator,
						formatddMMyyyy.format(formatyyyyMMdd.parse(rs.getString("osd_billdate"))), null);
				// Amount, received and balance are written unsigned, while the next position keeps
				// the signed balance exactly as the database returns it.
				AjaxResponseUtil.writeField(generator, String.valueOf(Math.abs(rs.getDouble("osd_amount"))), null);
				AjaxResponseUtil.writeField(generator, String.valueOf(Math.abs(rs.getDouble("osd_total_recd"))), null);
				AjaxResponseUtil.writeField(generator, String.valueOf(Math.abs(rs.getDouble("osd_balance"))), null);
				AjaxResponseUtil.writeField(generator, rs.getString("osd_balance"), null);
				// abd_osd_no is non-null only when this header is linked to the bill, which sets
				// the true or false flag. For an unlinked bill abd_amount is null, getDouble
				// returns 0, and the amount shows as .00.
				if (rs.getString("abd_osd_no") != null) {
					AjaxResponseUtil.writeField(generator, "true", null);
				} else {
					AjaxResponseUtil.writeField(generator, "false", null);
				}
				AjaxResponseUtil.writeField(generator, formatNumber.format(Math.abs(rs.getDouble("abd_amount"))), null);
				AjaxResponseUtil.writeField(generator, rs.getString("osd_no"), null);
				AjaxResponseUtil.writeField(generator, rs.getString("osd_type"), null);

				generator.writeEndArray();
			}
			generator.writeEndArray();

			rs.close();
			pstmt.close();
			generator.writeEndObject();
			generator.close();
		} catch (Exception e) {
			e.printStackTrace();
			writer = new StringWriter();
		} finally {
			try {
				if (conn != null)
					conn.close();
				if (pstmt != null)
					pstmt.close();
				if (rs != null)
					rs.close();
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}

		return writer.toString();
	}

	/**
	 * Runs addAccount in its own transaction and commits. addAccount catches its own errors and
	 * rolls back, so a failed insert still returns its error JSON here. An empty string comes back
	 * only if opening the connection or committing throws.
	 */
	public String addAccountWrapper(Map<String, Object> data) {
		Connection conn = null;
		String result = "";
		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			result = addAccount(conn, data);
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Same pattern as addAccountWrapper, for modifyAccount: own connection, commit after the call,
	 * and an empty string only when the connection or the commit fails.
	 */
	public String modifyAccountWrapper(Map<String, Object> data) {
		Connection conn = null;
		String result = "";
		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			result = modifyAccount(conn, data);
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Inserts a ledger_master row on the caller's connection without committing. On failure it
	 * rolls that connection back, which also discards any earlier uncommitted work of the caller,
	 * and it returns an error JSON instead of throwing.
	 */
	public String addAccount(Connection conn, Map<String, Object> data) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String result = "";
		String code = "0";

		try {
			// Only the exact string "0" draws a new code from the ledger counter; any other
			// non-null value becomes the new row's code as given. With a missing counter row, code
			// stays "0".
			if (data.get("code") != null && "0".equals(data.get("code"))) {
				pstmt = conn.prepareStatement(updateLedgerKey);
				pstmt.executeUpdate();
				pstmt.close();

				pstmt = conn.prepareStatement(selectLedgerKey);
				rs = pstmt.executeQuery();

				if (rs.next()) {
					code = rs.getString("seq_no");
				}
				rs.close();
			} else {
				code = (String) data.get("code");
			}

			// Values are bound in the column order of insertLedgerMaster. The request's opening
			// value is stored in lm_balance, which getLedger reports back as opening.
			pstmt = conn.prepareStatement(insertLedgerMaster);
			pstmt.clearParameters();
			pstmt.setString(1, code);
			pstmt.setString(2, (String) data.get("name"));
			pstmt.setString(3, (String) data.get("address1"));
			pstmt.setString(4, (String) data.get("address2"));
			pstmt.setString(5, (String) data.get("city"));
			pstmt.setString(6, (String) data.get("pincode"));
			pstmt.setString(7, (String) data.get("email"));
			pstmt.setString(8, (String) data.get("phone"));
			pstmt.setString(9, (String) data.get("mobile"));
			pstmt.setString(10, (String) data.get("status"));
			pstmt.setString(11, (String) data.get("group"));
			pstmt.setString(12, (String) data.get("branch"));
			pstmt.setString(13, (String) data.get("billwise"));
			pstmt.setString(14, (String) data.get("chequename"));
			pstmt.setString(15, (String) data.get("creditdays"));
			pstmt.setString(16, (String) data.get("creditlimit"));
			pstmt.setString(17, (String) data.get("opening"));
			pstmt.setString(18, (String) data.get("taxno"));
			pstmt.setString(19, (String) data.get("panno"));

			pstmt.executeUpdate();

			result = "{\"result\":\"Success\",\"message\":\"Ledger Added Successfully\",\"code\":\"" + code + "\"}";

		} catch (Exception e) {
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
			e.printStackTrace();
			result = "{\"result\":\"Error\",\"message\":\"Error while adding ledger [" + e.getMessage() + "]\"}";
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Overwrites every editable column of the ledger whose lm_code equals data's code, on the
	 * caller's connection. Success is reported whatever number of rows the update touched. On
	 * error the connection is rolled back, as in addAccount.
	 */
	public String modifyAccount(Connection conn, Map<String, Object> data) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String result = "";

		try {

			pstmt = conn.prepareStatement(updateLedgerMaster);
			pstmt.clearParameters();

			pstmt.setString(1, (String) data.get("name"));
			pstmt.setString(2, (String) data.get("address1"));
			pstmt.setString(3, (String) data.get("address2"));
			pstmt.setString(4, (String) data.get("city"));
			pstmt.setString(5, (String) data.get("pincode"));
			pstmt.setString(6, (String) data.get("email"));
			pstmt.setString(7, (String) data.get("phone"));
			pstmt.setString(8, (String) data.get("mobile"));
			pstmt.setString(9, (String) data.get("status"));
			pstmt.setString(10, (String) data.get("group"));
			pstmt.setString(11, (String) data.get("branch"));
			pstmt.setString(12, (String) data.get("billwise"));
			pstmt.setString(13, (String) data.get("chequename"));
			pstmt.setString(14, (String) data.get("creditdays"));
			pstmt.setString(15, (String) data.get("creditlimit"));
			pstmt.setString(16, (String) data.get("opening"));
			pstmt.setString(17, (String) data.get("taxno"));
			pstmt.setString(18, (String) data.get("panno"));
			// The code is bound last because it fills the where clause that follows the 18 set
			// columns.
			pstmt.setString(19, (String) data.get("code"));

			pstmt.executeUpdate();
			result = "{\"result\":\"Success\",\"message\":\"Ledger Modified Successfully\",\"code\":\""
					+ data.get("code") + "\"}";
		} catch (Exception e) {
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
			e.printStackTrace();
			result = "{\"result\":\"Error\",\"message\":\"Error while modifying ledger [" + e.getMessage() + "]\"}";
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns one ledger as a JSON object, or an empty object when no row matches the code and
	 * join. Group and branch pass both a name and a code to AjaxResponseUtil.writeField.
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
			com.fasterxml.jackson.core.JsonGenerator generator = factory.createJsonGenerator(writer);
			generator.writeStartObject();

			pstmt = conn.prepareStatement(selectLedger);
			pstmt.setString(1, code);

			rs = pstmt.executeQuery();

			if (rs.next()) {
				AjaxResponseUtil.writeField(generator, "code", rs.getString("lm_code"), null);
				AjaxResponseUtil.writeField(generator, "name", rs.getString("lm_name"), null);
				AjaxResponseUtil.writeField(generator, "address1", rs.getString("lm_address1"), null);
				AjaxResponseUtil.writeField(generator, "address2", rs.getString("lm_address2"), null);
				AjaxResponseUtil.writeField(generator, "city", rs.getString("lm_city"), null);
				AjaxResponseUtil.writeField(generator, "pincode", rs.getString("lm_pincode"), null);
				AjaxResponseUtil.writeField(generator, "email", rs.getString("lm_email"), null);
				AjaxResponseUtil.writeField(generator, "mobile", rs.getString("lm_mobile"), null);
				AjaxResponseUtil.writeField(generator, "phone", rs.getString("lm_phone"), null);
				AjaxResponseUtil.writeField(generator, "status", rs.getString("lm_status"), null);
				AjaxResponseUtil.writeField(generator, "taxno", rs.getString("lm_taxno"), null);
				AjaxResponseUtil.writeField(generator, "panno", rs.getString("lm_panno"), null);
				AjaxResponseUtil.writeField(generator, "group", rs.getString("ag_name"), rs.getString("lm_groupcode"));
				AjaxResponseUtil.writeField(generator, "branch", rs.getString("branchname"),
						rs.getString("branchcode"));
				AjaxResponseUtil.writeField(generator, "opening", rs.getString("lm_balance"), null);
				AjaxResponseUtil.writeField(generator, "creditdays", rs.getString("lm_creditdays"), null);
				AjaxResponseUtil.writeField(generator, "creditlimit", rs.getString("lm_creditlimit"), null);
				AjaxResponseUtil.writeField(generator, "chequename", rs.getString("lm_chequename"), null);
				AjaxResponseUtil.writeField(generator, "billwise", rs.getString("lm_billwise"), null);
			}
			generator.writeEndObject();
			generator.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.close();
				if (pstmt != null)
					pstmt.close();
				if (rs != null)
					rs.close();
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}

		return writer.toString();
	}

	/**
	 * Builds one JSON object from several independent counts and sums over patients, rooms,
	 * today's bills and today's discharges, all read on one connection. Plain string fields come
	 * first. They are followed by the arrays drwisepatients, sponsorstatus, roomstatus, labs,
	 * labstender and dischargedetails, in that order. Every number is written as a string.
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
			com.fasterxml.jackson.core.JsonGenerator generator = factory.createJsonGenerator(writer);
			generator.writeStartObject();

			// The two rows of the union become the fields todayadmission and mlc. The first counts
			// status-1 patients added today, the second status-1 patients with pam_mlc 1. count
			// yields a row even when nothing matches, so both fields are written, possibly as "0".
			pstmt = conn.prepareStatement(
					"select ifnull(count('x'),0)  cnt,'todayadmission' title from patient_master where date(pam_added_date)=date(now()) and pam_status=1 union all "
							+ "select ifnull(count('x'),0)  cnt,'mlc' title from patient_master where pam_status=1 and pam_mlc=1");

			rs = pstmt.executeQuery();

			while (rs.next()) {
				generator.writeStringField(rs.getString("title"), rs.getString("cnt"));
			}

			pstmt.close();

			int totcount = 0;
			// Each account type becomes its own field, named by the type or an empty string for
			// null, and totalpatients is their sum. Example: type A with 12 and no type with 3
			// give "A":"12", "":"3" and totalpatients "15". A type spelled like an earlier field
			// name writes a second field with that name.
			pstmt = conn.prepareStatement(
					"select ifnull(count('x'),0)  cnt,ifnull(pam_account_type,'') title from patient_master where pam_status=1 group by ifnull(pam_account_type,'')");

			rs = pstmt.executeQuery();

			while (rs.next()) {
				totcount += rs.getInt("cnt");
				generator.writeStringField(rs.getString("title"), rs.getString("cnt"));
			}

			generator.writeStringField("totalpatients", String.valueOf(totcount));

			pstmt.close();
			
			generator.writeFieldName("drwisepatients");
			generator.writeStartArray();
			
			// The inner join leaves out patients whose consulting doctor code matches no doctor,
			// so these counts can add up to less than totalpatients.
			pstmt = conn.prepareStatement(
					"select ifnull(count('x'),0)  cnt,ifnull(dr_name,'') doctorname from patient_master p inner join doctor_master d on d.dr_code=p.pam_consulting_dr "
					+ "where p.pam_status=1  group by ifnull(dr_name,'')");

			rs = pstmt.executeQuery();

			while (rs.next()) {
				generator.writeStartObject();
				generator.writeStringField("doctorname", rs.getString("doctorname"));
				generator.writeStringField("patients", rs.getString("cnt"));
				generator.writeEndObject();
			}
			
			rs.close();
			pstmt.close();
			
			rs=null;
			pstmt=null;

			generator.writeEndArray();
			
			generator.writeFieldName("sponsorstatus");
			generator.writeStartArray();
			
			// One row per sponsor with its count of active patients.
			pstmt = conn.prepareStatement(
					"select ifnull(count('x'),0)  cnt,ifnull(i.icm_name,'') sponsorname from patient_master p inner join ins_company_master i on i.icm_code=p.pam_sponsor_code "
					+ "where p.pam_status=1 group by ifnull(i.icm_name,'')");

			rs = pstmt.executeQuery();

			while (rs.next()) {
				generator.writeStartObject();
				generator.writeStringField("sponsors", rs.getString("sponsorname"));
				generator.writeStringField("patients", rs.getString("cnt"));
				generator.writeEndObject();
			}
			
			rs.close();
			pstmt.close();
			
			rs=null;
			pstmt=null;

			generator.writeEndArray();
			
			generator.writeFieldName("roomstatus");
			generator.writeStartArray();
			
			// Counts rooms per branch and ward by rm_occupstatus: 1 counts as occupied, 0 as free,
			// and any other value in neither. The ward join matches on both branch and ward code.
			pstmt = conn.prepareStatement(
					"select ifnull(sum(case when r.rm_occupstatus=1 then 1 else 0 end),0)  occupied,ifnull(sum(case when r.rm_occupstatus=0 then 1 else 0 end),0)  free,ifnull(w.wm_wardname,'') wardname,b.branchname from room_master r inner join ward_master w on w.wm_branchcode=r.rm_branchcode and w.wm_code=r.rm_wardcode "
					+ "inner join branch_master b on b.branchcode=r.rm_branchcode group by b.branchname,ifnull(w.wm_wardname,'')");

			rs = pstmt.executeQuery();

			while (rs.next()) {
				generator.writeStartObject();
				generator.writeStringField("branchname", rs.getString("branchname"));
				generator.writeStringField("ward", rs.getString("wardname"));
				generator.writeStringField("occupied", rs.getString("occupied"));
				generator.writeStringField("free", rs.getString("free"));
				generator.writeEndObject();
			}
			
			rs.close();
			pstmt.close();
			
			rs=null;
			pstmt=null;

			generator.writeEndArray();
			
			generator.writeFieldName("labs");
			generator.writeStartArray();
			
			// Splits today's status-1 bill totals per branch by whether bh_patient_code is nonzero
			// (ip) or zero (op). A branch with no such bills today has no element.
			pstmt = conn.prepareStatement(
					"select br.branchname,sum(case when b.bh_patient_code<>0 then b.bh_total_amount else 0 end) ip,sum(case when b.bh_patient_code=0 then b.bh_total_amount else 0 end) op from bill_header b inner join branch_master br on br.branchcode=b.bh_branchcode "
					+ "where date(b.bh_added_date)=date(now()) and b.bh_status=1 "
					+ "group by br.branchname");

			rs = pstmt.executeQuery();

			while (rs.next()) {
				generator.writeStartObject();
				generator.writeStringField("branch", rs.getString("branchname"));
				generator.writeStringField("ip", rs.getString("ip"));
				generator.writeStringField("op", rs.getString("op"));
				generator.writeEndObject();
			}
			
			rs.close();
			pstmt.close();
			
			rs=null;
			pstmt=null;

			generator.writeEndArray();
			
			generator.writeFieldName("labstender");
			generator.writeStartArray();
			
			// Sums today's status-1 bills per branch by tender column, together with the total
			// amount column. The columns are summed independently, so the parts need not add up to
			// the total.
			pstmt = conn.prepareStatement(
					"select br.branchname,sum(b.bh_cash_amount) cashamount,sum(b.bh_credit_amount) creditamount,sum(b.bh_card_amount) cardamount,sum(b.bh_sponsor_amount) sponsoramount,sum(b.bh_total_amount) totalamount "
					+ "from bill_header b inner join branch_master br on br.branchcode=b.bh_branchcode "
					+ "where date(b.bh_added_date)=date(now()) and b.bh_status=1 "
					+ "group by br.branchname");

			rs = pstmt.executeQuery();

			while (rs.next()) {
				generator.writeStartObject();
				generator.writeStringField("branch", rs.getString("branchname"));
				generator.writeStringField("cash", rs.getString("cashamount"));
				generator.writeStringField("credit", rs.getString("creditamount"));
				generator.writeStringField("card", rs.getString("cardamount"));
				generator.writeStringField("sponsor", rs.getString("sponsoramount"));
				generator.writeStringField("total", rs.getString("totalamount"));
				generator.writeEndObject();
			}
			
			rs.close();
			pstmt.close();
			
			rs=null;
			pstmt=null;

			generator.writeEndArray(); 
			
			generator.writeFieldName("dischargedetails");
			generator.writeStartArray();
			
			// One row per branch summarises today's discharges; with none, the list is empty.
			pstmt = conn.prepareStatement(
					"select br.branchname,count('x') cnt,sum(d.dh_cash_amount) cashamount,sum(d.dh_card_amount) cardamount,sum(d.dh_sponsor_amount) sponsoramount,sum(d.dh_total_payable) totalamount from "
					+ "discharge_header d inner join branch_master br on br.branchcode=d.dh_branchcode where date(d.dh_added_date)=date(now()) group by br.branchname"
					);

			rs = pstmt.executeQuery();

			while(rs.next()) {
				generator.writeStartObject();
				generator.writeStringField("branch" ,rs.getString("branchname"));
				generator.writeStringField("patients" ,rs.getString("cnt"));
				generator.writeStringField("cash" ,rs.getString("cashamount"));
				generator.writeStringField("card" ,rs.getString("cardamount"));
				generator.writeStringField("sponsor" ,rs.getString("sponsoramount"));
				generator.writeStringField("total" ,rs.getString("totalamount"));
				generator.writeEndObject();
			}
			
			rs.close();
			pstmt.close();
			
			rs=null;
			pstmt=null;

			generator.writeEndArray(); 
			
			generator.writeEndObject();
			generator.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.close();
				if (pstmt != null)
					pstmt.close();
				if (rs != null)
					rs.close();
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}

		return writer.toString();
	}

	/**
	 * Saves a manually entered voucher for ADD, EDIT or DELETE in its own transaction. Lines come
	 * positionally from ledgers_data.v, in the layout getVoucher writes. Each line flagged
	 * billwise also gets an outstanding entry under trantype 3030. Returns JSON with the voucher
	 * key and number, or an error after rollback.
	 */
	public String addJournal(String operation, Map<String, Object> data) {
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

			// Numbers come from the key counter and the sequence for this branch and voucher type.
			// If either counter row is missing, the matching number stays 0.
			if ("ADD".equals(operation)) {
				transactionKey = conn.prepareStatement(updateVoucherKey);

				transactionSeqNo = conn.prepareStatement(updateVoucherSeqNo);
				transactionSeqNo.setString(1, (String) data.get("branch"));
				transactionSeqNo.setString(2, (String) data.get("trantype"));

				transactionKey.executeUpdate();
				transactionSeqNo.executeUpdate();

				transactionKey.close();
				transactionSeqNo.close();

				transactionKey = conn.prepareStatement(selectVoucherKey);

				transactionSeqNo = conn.prepareStatement(selectVoucherSeqNo);
				transactionSeqNo.setString(1, (String) data.get("branch"));
				transactionSeqNo.setString(2, (String) data.get("trantype"));

				rs = transactionKey.executeQuery();
				if (rs.next()) {
					key = rs.getLong("seq_no");
				}

				rs.close();

				rs = transactionSeqNo.executeQuery();
				if (rs.next()) {
					billNo = rs.getLong("seq_no");
				}

				rs.close();
			} else if (!"ADD".equals(operation)) {
				// EDIT and DELETE remove the header and all lines for this branch and key. EDIT
				// then re-inserts them under the same key and number, while DELETE also removes
				// the outstanding entries for the key with trantype 3030.
				key = Long.parseLong((String) data.get("code"));
				billNo = Long.parseLong((String) data.get("refno"));

				deletetransactionHeader = conn.prepareStatement(deleteVoucherHeader);
				deletetransactionHeader.setString(1, (String) data.get("branch"));
				deletetransactionHeader.setLong(2, key);

				deletetransactionHeader.executeUpdate();
				deletetransactionHeader.close();

				deletetransactionDetail = conn.prepareStatement(deleteVoucherDetail);
				deletetransactionDetail.setString(1, (String) data.get("branch"));
				deletetransactionDetail.setLong(2, key);

				deletetransactionDetail.executeUpdate();
				deletetransactionDetail.close();

				if ("DELETE".equals(operation)) {
					Map<String, Object> m = new HashMap<String, Object>();
					m.put("tranno", String.valueOf(key));
					m.put("trantype", "3030");
					ManageOutstanding.deleteOutstandingDetail(conn, m);
				}
			}

			if (!"DELETE".equals(operation)) {
				String tranType = "RE";
				String chequeAmt = "0";
				String primaryAccount = "0";
				String opCrLedgerCode = "0";
				String opDrLedgerCode = "0";
				int billwise = 0;
				int groupCode = 0;
				// A trantype of "2" gives PA and "3" gives CO. Anything else, including "1", gives
				// JO, so the initial RE is always replaced.
				if ("2".equals(data.get("trantype"))) {
					tranType = "PA";
				} else if ("3".equals(data.get("trantype"))) {
					tranType = "CO";
				} else {
					tranType = "JO";
				}

				transactionDetail = conn.prepareStatement(insertVoucherDetail);

				Map ledgerData = (Map) data.get("ledgers_data");
				int s = 0;
				int i = 0;

				// This first pass runs before the header insert and derives primaryAccount,
				// chequeAmt and the opposite ledgers. Type 1 takes the first line in group 21 or
				// 22 as primary and, for CQ or CC, a group-28 Cr line's credit amount as the
				// cheque amount. Type 2 does the same with a Dr line's debit amount. Type 3 takes
				// a group-28 Dr debit and ends with the last line's account as primary. Other
				// types take the first line's account. A later matching group-28 line overwrites
				// chequeAmt.
				if (ledgerData != null) {
					ArrayList detailData = (ArrayList) ledgerData.get("v");
					primaryAccount = "0";
					chequeAmt = "0";
					s = detailData.size();
					for (i = 0; i < s; i++) {
						ArrayList detail = (ArrayList) detailData.get(i);
						String grpCode = (String) detail.get(6);
						String act = (String) detail.get(2);
						String crdr = (String) detail.get(1);

						if ("1".equals(data.get("trantype"))) {
							if ("0".equals(primaryAccount) && ("21".equals(grpCode) || "22".equals(grpCode))) {
								primaryAccount = act;
							}
							if (("CQ".equals((String) data.get("mode")) || "CC".equals((String) data.get("mode")))
									&& "Cr".equals(crdr) && "28".equals(grpCode)) {
								chequeAmt = (String) detail.get(4);
							}
						} else if ("2".equals(data.get("trantype"))) {
							if ("0".equals(primaryAccount) && ("21".equals(grpCode) || "22".equals(grpCode))) {
								primaryAccount = act;
							}
							if (("CQ".equals((String) data.get("mode")) || "CC".equals((String) data.get("mode")))
									&& "Dr".equals(crdr) && "28".equals(grpCode)) {
								chequeAmt = (String) detail.get(3);
							}
						} else if ("3".equals(data.get("trantype"))) {
							if (("CQ".equals((String) data.get("mode")) || "CC".equals((String) data.get("mode")))
									&& "Dr".equals(crdr) && "28".equals(grpCode)) {
								chequeAmt = (String) detail.get(3);
							}
							primaryAccount = act;
						} else {
							if ("0".equals(primaryAccount)) primaryAccount = act;
						}
						// The first Dr line's account becomes the opposite ledger for every Cr
						// line, and the first Cr line's account becomes the opposite for every Dr
						// line. Example: Dr 501 for 100 then Cr 601 for 100 store 601 against the
						// Dr line and 501 against the Cr line.
						if ("0".equals(opCrLedgerCode) && "Dr".equals(crdr)) {
							opCrLedgerCode = act;
						} else if ("0".equals(opDrLedgerCode) && "Cr".equals(crdr)) {
							opDrLedgerCode = act;
						}
					}
				}

				// vh_amount is always "0", because the amounts live in the lines. vh_de_id is "0"
				// here, while addDirectJournal stores the request's refid in that column.
				transactionHeader = conn.prepareStatement(insertVoucherHeader);
				transactionHeader.setLong(1, key);
				transactionHeader.setString(2, (String) data.get("trantype"));
				transactionHeader.setString(3, formatyyyyMMdd.format(formatddMMyyyy.parse((String) data.get("trandate"))));
				transactionHeader.setString(4, primaryAccount);
				transactionHeader.setString(5, "0");
				// The mode handling matches addTransaction, except that the cheque amount comes
				// from the derived chequeAmt and a cash voucher stores "0.00".
				if ("CQ".equals(data.get("mode"))) {
					transactionHeader.setString(6, (String) data.get("bankname"));
					transactionHeader.setString(7, (String) data.get("bankbranch"));
					transactionHeader.setString(8, "Cheque");
					transactionHeader.setString(9, (String) data.get("chequeno"));
					transactionHeader.setString(10, chequeAmt);
					if (data.get("chequedate") != null && !"".equals(data.get("chequedate"))) {
						transactionHeader.setString(11,
								formatyyyyMMdd.format(formatddMMyyyy.parse((String) data.get("chequedate"))));
					} else {
						transactionHeader.setString(11, null);
					}
				} else if ("CC".equals(data.get("mode"))) {
					transactionHeader.setString(6, (String) data.get("cardbank"));
					transactionHeader.setString(7, "");
					transactionHeader.setString(8, (String) data.get("cardtype"));
					transactionHeader.setString(9, (String) data.get("cardtranno"));
					transactionHeader.setString(10, chequeAmt);
					transactionHeader.setString(11, formatyyyyMMdd.format(new Date()));
				} else {
					transactionHeader.setString(6, "");
					transactionHeader.setString(7, "");
					transactionHeader.setString(8, "Cash");
					transactionHeader.setString(9, "");
					transactionHeader.setString(10, "0.00");
					transactionHeader.setString(11, formatyyyyMMdd.format(new Date()));
				}
				transactionHeader.setString(12, "Pending");
				transactionHeader.setString(13, (String) data.get("mode"));
				transactionHeader.setString(14, (String) data.get("remarks"));
				transactionHeader.setString(15, "Active");
				transactionHeader.setString(16, tranType);
				transactionHeader.setLong(17, billNo);
				transactionHeader.setString(18, (String) data.get("branch"));
				transactionHeader.setString(19, "0");
				transactionHeader.setString(20, (String) data.get("user_id"));

				transactionHeader.executeUpdate();

				if (ledgerData != null) {
					ArrayList detailData = (ArrayList) ledgerData.get("v");
					s = detailData.size();

					// The lines go in after the header, under the same key. Positions 0 to 4 give
					// sno, Cr or Dr, account, debit and credit.
					for (i = 0; i < s; i++) {
						ArrayList detail = (ArrayList) detailData.get(i);
						transactionDetail.clearParameters();

						transactionDetail.setString(1, (String) data.get("branch"));
						transactionDetail.setLong(2, key);
						transactionDetail.setString(3, (String) detail.get(0));
						transactionDetail.setString(4, (String) detail.get(1));
						transactionDetail.setString(5, (String) detail.get(2));
						transactionDetail.setString(6, (String) detail.get(3));
						transactionDetail.setString(7, (String) detail.get(4));
						if ("Cr".equals(detail.get(1))) {
							transactionDetail.setString(8, opCrLedgerCode);
						} else {
							transactionDetail.setString(8, opDrLedgerCode);
						}
						transactionDetail.executeUpdate();

						if ("1".equals((String) detail.get(5))) { // If billwise then record in outstanding table
							String amount = "0";
							// The group code at position 6 must parse as an integer here.
							// Otherwise the save rolls back, header and lines included.
							groupCode = Integer.parseInt((String) detail.get(6));

							// A Cr line becomes a type P entry with amount and balance negated,
							// and a Dr line becomes a type R entry with positive values. A Cr of
							// 250 gives "-250.0", while billamount keeps the text as entered.
							if ("Cr".equals(detail.get(1))) {
								amount = (String) detail.get(4);
							} else {
								amount = (String) detail.get(3);
							}

							Map<String, Object> m = new HashMap<String, Object>();
							m.put("branch", data.get("branch"));
							m.put("account", detail.get(2));
							m.put("billno", String.valueOf(billNo));
							m.put("billdate", data.get("trandate"));
							m.put("billamount", amount);
							m.put("discamount", "0");
							if ("Cr".equals(detail.get(1))) {
								m.put("type", "P");
								m.put("amount", String.valueOf(Double.parseDouble(amount) * -1));
								m.put("received", "0");
								m.put("totalreceived", "0");
								m.put("balance", String.valueOf(Double.parseDouble(amount) * -1));
							} else {
								m.put("type", "R");
								m.put("amount", amount);
								m.put("received", "0");
								m.put("totalreceived", "0");
								m.put("balance", amount);
							}
							m.put("duedate", data.get("trandate"));
							m.put("status", "Pending");
							m.put("remarks", "Bill No:" + billNo);
							if (groupCode == 22) {
								m.put("partytype", "1");
							} else if (groupCode == 21) {
								m.put("partytype", "2");
							} else {
								m.put("partytype", "3");
							}
							m.put("tranno", String.valueOf(key));
							m.put("trantype", "3030");

							// ADD inserts the entry and EDIT updates it through ManageOutstanding,
							// on this transaction's connection.
							if ("ADD".equals(operation)) {
								ManageOutstanding.insertOutstandingDetail(conn, m);
							} else if ("EDIT".equals(operation)) {
								ManageOutstanding.updateOutstandingDetail(conn, m);
							} else ManageOutstanding.deleteOutstandingDetail(conn, m);
						}
					}
				}
			}
			// Committing here covers the counters, header, lines and outstanding entries. The
			// result JSON reports the voucher number as billno and the key.
			conn.commit();
			result = "{\"result\":\"Success\",\"message\":\"Transaction " + operation + " Successful\",\"billno\":\""
					+ billNo + "\",\"key\":\"" + key + "\"}";
		} catch (Exception e) {
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
			e.printStackTrace();
			result = "{\"result\":\"Error\",\"message\":\"Error while saving invoice[" + e.getMessage() + "]\"}";
		} finally {
			try {
				if (conn != null)
					conn.close();
				if (transactionKey != null)
					transactionKey.close();
				if (transactionSeqNo != null)
					transactionSeqNo.close();
				if (transactionHeader != null)
					transactionHeader.close();
				if (rs != null)
					rs.close();
				if (transactionDetail != null)
					transactionDetail.close();
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Runs addJournal with EDIT. data needs code, refno and branch to find the old voucher before
	 * it is written again.
	 */
	public String modifyJournal(Map<String, Object> data) {
		return addJournal("EDIT", data);
	}

	/**
	 * Runs addJournal with DELETE. Only code, refno and branch are read, because nothing is
	 * inserted.
	 */
	public String deleteJournal(Map<String, Object> data) {
		return addJournal("DELETE", data);
	}

	/**
	 * Posts a voucher from the map that getTransactionVoucherDetails builds, on the caller's
	 * connection, without committing, rolling back or closing it. It applies addJournal's
	 * numbering, primary-account, cheque-amount and opposite-ledger rules, but reads lines as
	 * maps, makes no outstanding entries and stores refid in vh_de_id. It returns "Success" or the
	 * exception's message.
	 */
	public String addDirectJournal(Connection conn, String operation, Map<String, Object> data) {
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
			if ("ADD".equals(operation)) {
				transactionKey = conn.prepareStatement(updateVoucherKey);

				transactionSeqNo = conn.prepareStatement(updateVoucherSeqNo);
				transactionSeqNo.setString(1, (String) data.get("branch"));
				transactionSeqNo.setString(2, (String) data.get("trantype"));

				transactionKey.executeUpdate();
				transactionSeqNo.executeUpdate();

				transactionKey.close();
				transactionSeqNo.close();

				transactionKey = conn.prepareStatement(selectVoucherKey);

				transactionSeqNo = conn.prepareStatement(selectVoucherSeqNo);
				transactionSeqNo.setString(1, (String) data.get("branch"));
				transactionSeqNo.setString(2, (String) data.get("trantype"));

				rs = transactionKey.executeQuery();
				if (rs.next()) {
					key = rs.getLong("seq_no");
				}

				rs.close();

				rs = transactionSeqNo.executeQuery();
				if (rs.next()) {
					billNo = rs.getLong("seq_no");
				}

				rs.close();

				// Writes the new voucher number and key back into the caller's map. addTransaction
				// reads them from there, because the return value carries only the status.
				data.put("refno", String.valueOf(billNo));

				data.put("code", String.valueOf(key));
			} else if (!"ADD".equals(operation)) {
				// EDIT and DELETE remove the voucher header and lines for this branch and key. For
				// DELETE nothing else happens; EDIT goes on to re-insert under the same numbers.
				key = Long.parseLong((String) data.get("code"));
				billNo = Long.parseLong((String) data.get("refno"));

				deletetransactionHeader = conn.prepareStatement(deleteVoucherHeader);
				deletetransactionHeader.setString(1, (String) data.get("branch"));
				deletetransactionHeader.setLong(2, key);

				deletetransactionHeader.executeUpdate();
				deletetransactionHeader.close();

				deletetransactionDetail = conn.prepareStatement(deleteVoucherDetail);
				deletetransactionDetail.setString(1, (String) data.get("branch"));
				deletetransactionDetail.setLong(2, key);

				deletetransactionDetail.executeUpdate();
				deletetransactionDetail.close();
			}

			if (!"DELETE".equals(operation)) {
				String tranType = "RE";
				String chequeAmt = "0";
				String primaryAccount = "0";
				String opCrLedgerCode = "0";
				String opDrLedgerCode = "0";
				int billwise = 0;
				int groupCode = 0;
				if ("2".equals(data.get("trantype"))) {
					tranType = "PA";
				} else if ("3".equals(data.get("trantype"))) {
					tranType = "CO";
				} else {
					tranType = "JO";
				}

				transactionDetail = conn.prepareStatement(insertVoucherDetail);

				// The lines are maps keyed groupcode, account, crdr, dramount, cramount and sno. A
				// null list still inserts a header, with primary account "0" and no lines.
				ArrayList detailData = (ArrayList) data.get("ledgers");
				int s = 0;
				int i = 0;

				if (detailData != null) {
					primaryAccount = "0";
					chequeAmt = "0";
					s = detailData.size();
					for (i = 0; i < s; i++) {
						Map detail = (Map) detailData.get(i);
						String grpCode = (String) detail.get("groupcode");
						String act = (String) detail.get("account");
						String crdr = (String) detail.get("crdr");

						if ("1".equals(data.get("trantype"))) {
							if ("0".equals(primaryAccount) && ("21".equals(grpCode) || "22".equals(grpCode))) {
								primaryAccount = act;
							}
							if (("CQ".equals((String) data.get("mode")) || "CC".equals((String) data.get("mode")))
									&& "Cr".equals(crdr) && "28".equals(grpCode)) {
								chequeAmt = (String) detail.get("cramount");
							}
						} else if ("2".equals(data.get("trantype"))) {
							if ("0".equals(primaryAccount) && ("21".equals(grpCode) || "22".equals(grpCode))) {
								primaryAccount = act;
							}
							if (("CQ".equals((String) data.get("mode")) || "CC".equals((String) data.get("mode")))
									&& "Dr".equals(crdr) && "28".equals(grpCode)) {
								chequeAmt = (String) detail.get("dramount");
							}
						} else if ("3".equals(data.get("trantype"))) {
							if (("CQ".equals((String) data.get("mode")) || "CC".equals((String) data.get("mode")))
									&& "Dr".equals(crdr) && "28".equals(grpCode)) {
								chequeAmt = (String) detail.get("dramount");
							}
							primaryAccount = act;
						} else {
							if ("0".equals(primaryAccount)) primaryAccount = act;
						}
						if ("0".equals(opCrLedgerCode) && "Dr".equals(crdr)) {
							opCrLedgerCode = act;
						} else if ("0".equals(opDrLedgerCode) && "Cr".equals(crdr)) {
							opDrLedgerCode = act;
						}
					}
				}

				transactionHeader = conn.prepareStatement(insertVoucherHeader);
				transactionHeader.setLong(1, key);
				transactionHeader.setString(2, (String) data.get("trantype"));
				transactionHeader.setString(3, formatyyyyMMdd.format(formatddMMyyyy.parse((String) data.get("trandate"))));
				transactionHeader.setString(4, primaryAccount);
				transactionHeader.setString(5, "0");
				if ("CQ".equals(data.get("mode"))) {
					transactionHeader.setString(6, (String) data.get("bankname"));
					transactionHeader.setString(7, (String) data.get("bankbranch"));
					transactionHeader.setString(8, "Cheque");
					transactionHeader.setString(9, (String) data.get("chequeno"));
					transactionHeader.setString(10, chequeAmt);
					if (data.get("chequedate") != null && !"".equals(data.get("chequedate"))) {
						transactionHeader.setString(11,
								formatyyyyMMdd.format(formatddMMyyyy.parse((String) data.get("chequedate"))));
					} else {
						transactionHeader.setString(11, null);
					}
				} else if ("CC".equals(data.get("mode"))) {
					transactionHeader.setString(6, (String) data.get("cardbank"));
					transactionHeader.setString(7, "");
					transactionHeader.setString(8, (String) data.get("cardtype"));
					transactionHeader.setString(9, (String) data.get("cardtranno"));
					transactionHeader.setString(10, chequeAmt);
					transactionHeader.setString(11, formatyyyyMMdd.format(new Date()));
				} else {
					transactionHeader.setString(6, "");
					transactionHeader.setString(7, "");
					transactionHeader.setString(8, "Cash");
					transactionHeader.setString(9, "");
					transactionHeader.setString(10, "0.00");
					transactionHeader.setString(11, formatyyyyMMdd.format(new Date()));
				}
				transactionHeader.setString(12, "Pending");
				transactionHeader.setString(13, (String) data.get("mode"));
				transactionHeader.setString(14, (String) data.get("remarks"));
				transactionHeader.setString(15, "Active");
				transactionHeader.setString(16, tranType);
				transactionHeader.setLong(17, billNo);
				transactionHeader.setString(18, (String) data.get("branch"));
				transactionHeader.setString(19, (String) data.get("refid"));
				transactionHeader.setString(20, (String) data.get("user_id"));

				transactionHeader.executeUpdate();

				if (detailData != null) {
					s = detailData.size();

					for (i = 0; i < s; i++) {
						Map detail = (Map) detailData.get(i);
						transactionDetail.clearParameters();

						transactionDetail.setString(1, (String) data.get("branch"));
						transactionDetail.setLong(2, key);
						transactionDetail.setString(3, (String) detail.get("sno"));
						transactionDetail.setString(4, (String) detail.get("crdr"));
						transactionDetail.setString(5, (String) detail.get("account"));
						transactionDetail.setString(6, (String) detail.get("dramount"));
						transactionDetail.setString(7, (String) detail.get("cramount"));
						if ("Cr".equals(detail.get("crdr"))) {
							transactionDetail.setString(8, opCrLedgerCode);
						} else {
							transactionDetail.setString(8, opDrLedgerCode);
						}
						transactionDetail.executeUpdate();
					}
				}
			}
			result = "Success";
		} catch (Exception e) {
			e.printStackTrace();
			result = e.getMessage();
		} finally {
			try {
				if (transactionKey != null)
					transactionKey.close();
				if (transactionSeqNo != null)
					transactionSeqNo.close();
				if (transactionHeader != null)
					transactionHeader.close();
				if (rs != null)
					rs.close();
				if (transactionDetail != null)
					transactionDetail.close();
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Turns a receipt or payment request into voucher data by applying the tran_ledger_config
	 * rules for its branch and trantype. Header values are copied across, with refno and code
	 * taken from acrefno and acno. Each applicable rule with a nonzero amount becomes one line in
	 * the ledgers list. Exceptions go to the caller.
	 */
	public Map<String, Object> getTransactionVoucherDetails(Connection conn, Map<String, Object> data) throws Exception {
		PreparedStatement pstmt = null;
		ResultSet rsDetail = null;
		Map<String, Object> v = new HashMap<String, Object>();

		try {
			pstmt = conn.prepareStatement(selectLedgerConfig);

			v.put("trantype", (String) data.get("trantype"));
			v.put("trandate", (String) data.get("trandate"));
			v.put("branch", (String) data.get("branch"));
			// refid is fixed at "0", so vouchers posted for transactions get vh_de_id 0.
			v.put("refid", "0");
			v.put("refno", (String) data.get("acrefno"));
			v.put("code", (String) data.get("acno"));
			v.put("user_id", (String) data.get("user_id"));

			v.put("chequeno", (String) data.get("chequeno"));
			v.put("chequedate", (String) data.get("chequedate"));
			v.put("bankname", (String) data.get("bankname"));
			v.put("bankbranch", (String) data.get("bankbranch"));
			v.put("cardtranno", (String) data.get("cardtranno"));
			v.put("cardbank", (String) data.get("cardbank"));
			v.put("cardtype", (String) data.get("cardtype"));

			v.put("mode", (String) data.get("mode"));
			v.put("remarks", (String) data.get("remarks"));

			ArrayList<Map<String, Object>> vd = new ArrayList<Map<String, Object>>();

			pstmt.setString(1, (String) data.get("branch"));
			pstmt.setString(2, (String) data.get("trantype"));

			rsDetail = pstmt.executeQuery();

			int sn = 0;

			while (rsDetail.next()) {
				Map<String, Object> vr = new HashMap<String, Object>();

				String ledgerKey = rsDetail.getString("tlc_ledger_key");
				boolean rowApplies = true;

				// A rule with a non-empty tlc_ledger_key applies only when the request value under
				// that key equals tlc_ledger_type. Example: key mode with type CQ makes the rule
				// apply only to cheque requests, while an empty key applies always.
				if (!"".equals(ledgerKey)
						&& !rsDetail.getString("tlc_ledger_type").equals((String) data.get(ledgerKey))) {
					rowApplies = false;
				}

				// The amount is looked up under the key held in tlc_amount. A zero amount drops
				// the line, and a missing one makes parseDouble throw, which fails the whole save.
				// Line numbers count only the kept lines, so they run 1, 2, 3 without gaps.
				if (rowApplies && Double.parseDouble((String) data.get(rsDetail.getString("tlc_amount"))) != 0) {
					sn++;
					vr.put("branch", data.get("branch"));
					vr.put("sno", String.valueOf(sn));
					vr.put("groupcode", rsDetail.getString("tlc_groupcode"));

					// The account is resolved in this order: the request value named by
					// tlc_ledger_type; then, for keyed rules, the request value named by
					// tlc_ledger_code; otherwise tlc_ledger_code itself as a literal account code.
					if (data.get(rsDetail.getString("tlc_ledger_type")) != null) {
						vr.put("account", data.get(rsDetail.getString("tlc_ledger_type")));
					} else if (!"".equals(ledgerKey) && data.get(rsDetail.getString("tlc_ledger_code")) != null) {
						vr.put("account", data.get(rsDetail.getString("tlc_ledger_code")));
					} else {
						vr.put("account", rsDetail.getString("tlc_ledger_code"));
					}

					// A Cr rule credits the amount text exactly as the request gave it, with a
					// debit of 0.00.
					if ("Cr".equals(rsDetail.getString("tlc_crdr"))) {
						vr.put("dramount", "0.00");
						vr.put("cramount", data.get(rsDetail.getString("tlc_amount")));
						vr.put("crdr", "Cr");

					} else if ("CD".equals(rsDetail.getString("tlc_crdr"))) {
						if (Double.parseDouble((String) data.get(rsDetail.getString("tlc_amount"))) > 0) {
							vr.put("cramount",
									String.valueOf(
											Math.abs(Double.parseDouble((String) data.get(rsDetail.getString("tlc_amount"))))));
							vr.put("dramount", "0.00");
							vr.put("crdr", "Cr");
						} else {
							vr.put("dramount",
									String.valueOf(
											Math.abs(Double.parseDouble((String) data.get(rsDetail.getString("tlc_amount"))))));
							vr.put("cramount", "0.00");
							vr.put("crdr", "Dr");
						}
					} else if ("DC".equals(rsDetail.getString("tlc_crdr"))) {
						if (Double.parseDouble((String) data.get(rsDetail.getString("tlc_amount"))) > 0) {
							vr.put("dramount",
									String.valueOf(
											Math.abs(Double.parseDouble((String) data.get(rsDetail.getString("tlc_amount"))))));
							vr.put("cramount", "0.00");
							vr.put("crdr", "Dr");
						} else {
							vr.put("cramount",
									String.valueOf(
											Math.abs(Double.parseDouble((String) data.get(rsDetail.getString("tlc_amount"))))));
							vr.put("dramount", "0.00");
							vr.put("crdr", "Cr");
						}
					} else {
						vr.put("dramount", data.get(rsDetail.getString("tlc_amount")));
						vr.put("cramount", "0.00");
						vr.put("crdr", rsDetail.getString("tlc_crdr"));
					}
					vd.add(vr);
				}
			}
			v.put("ledgers", vd);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
				if (rsDetail != null)
					rsDetail.close();
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return v;
	}

	/**
	 * Builds the print view of a voucher for a branch and number: the header columns, a party
	 * name, the bank and voucher amount, and the bills settled through the linked account header,
	 * in a bills array.
	 */
	public String getVoucherForPrint(String branch, String code) {
		StringWriter writer = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;

		try {
			conn = DatabaseUtil.getConnection();
			writer = new StringWriter();

			JsonFactory factory = new JsonFactory();
			com.fasterxml.jackson.core.JsonGenerator generator = factory.createJsonGenerator(writer);
			String partyName = "";
			generator.writeStartObject();

			pstmt = conn.prepareStatement(getVoucherHeader);
			pstmt.setString(1, branch);
			pstmt.setString(2, code);

			rs = pstmt.executeQuery();

			ResultSetMetaData rsmd = rs.getMetaData();
			if (rs.next()) {
				// Every header column is written as a string field under its metadata column name.
				// partyname is held back when empty, so the fallback below can supply it without
				// writing the field twice.
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					if ("partyname".equals(rsmd.getColumnName(i))) {
						partyName = rs.getString(i);
						if (!"".equals(partyName))
							generator.writeStringField(rsmd.getColumnName(i), rs.getString(i));
					} else
						generator.writeStringField(rsmd.getColumnName(i), rs.getString(i));
				}
			}
			rs.close();
			pstmt.close();

			pstmt = null;

			// When the header gave no party name, or no header row was found, the name comes from
			// the first detail ledger in group 21, 22 or 18.
			if ("".equals(partyName)) {
				pstmt = conn.prepareStatement(getPartyLedger);
				pstmt.setString(1, branch);
				pstmt.setString(2, code);
				rs = pstmt.executeQuery();
				if (rs.next()) {
					generator.writeStringField("partyname", rs.getString("partyname"));
				}
				rs.close();
				pstmt.close();
				pstmt = null;
			}

			pstmt = conn.prepareStatement(getVoucherAmount);
			pstmt.setString(1, branch);
			pstmt.setString(2, code);

			rs = pstmt.executeQuery();

			// Only the first group 27 or 28 line is used. Its debit plus credit is formatted with
			// two decimals.
			if (rs.next()) {
				generator.writeStringField("voucheramount", formatNumber.format(rs.getDouble("voucheramount")));
				generator.writeStringField("bankname", rs.getString("bankname"));
			}
			rs.close();
			pstmt.close();

			pstmt = null;

			generator.writeFieldName("bills");
			generator.writeStartArray();

			// Each bill is written as invoice number, date and absolute amount. The list is empty
			// when no account header carries this voucher number.
			pstmt = conn.prepareStatement(getBillDetails);
			pstmt.setString(1, branch);
			pstmt.setString(2, code);

			rs = pstmt.executeQuery();

			while (rs.next()) {
				generator.writeStartObject();
				generator.writeStringField("invoiceno", rs.getString("invoiceno"));
				generator.writeStringField("invoicedate", rs.getString("invoicedate"));
				generator.writeStringField("amount", formatNumber.format(rs.getDouble("amount")));
				generator.writeEndObject();
			}
			rs.close();
			pstmt.close();

			pstmt = null;

			generator.writeEndArray();

			generator.writeEndObject();
			generator.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.close();
				if (pstmt != null)
					pstmt.close();
				if (rs != null)
					rs.close();
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}

		return writer.toString();
	}

	/**
	 * Returns a voucher for editing: header fields plus ledgers_data, one array per line in the
	 * order sno, type, ledger, debit, credit, billwise flag and group code. These are positions 0
	 * to 6, which addJournal reads back.
	 */
	public String getVoucher(String branchCode, String code) {
		StringWriter writer = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;

		try {
			conn = DatabaseUtil.getConnection();
			writer = new StringWriter();

			JsonFactory factory = new JsonFactory();
			com.fasterxml.jackson.core.JsonGenerator generator = factory.createJsonGenerator(writer);

			generator.writeStartObject();

			pstmt = conn.prepareStatement(selectVoucherHeader);
			pstmt.setString(1, branchCode);
			pstmt.setString(2, code);

			rs = pstmt.executeQuery();

			if (rs.next()) {

				AjaxResponseUtil.writeField(generator, "code", rs.getString("vh_no"), null);
				AjaxResponseUtil.writeField(generator, "refno", rs.getString("vh_seq_no"), null);
				AjaxResponseUtil.writeField(generator, "trandate", rs.getString("vh_date"), null);
				AjaxResponseUtil.writeField(generator, "prefix", rs.getString("vh_prefix"), null);
				AjaxResponseUtil.writeField(generator, "trantype", rs.getString("vh_type"), null);
				AjaxResponseUtil.writeField(generator, "mode", rs.getString("vh_mode"), null);

				// Card and cheque details share the vh_cheque and vh_bank columns, so vh_mode
				// decides which field names they are written under.
				if ("CC".equals(rs.getString("vh_mode"))) {
					AjaxResponseUtil.writeField(generator, "cardtype", rs.getString("vh_cheque_type"), null);
					AjaxResponseUtil.writeField(generator, "cardtranno", rs.getString("vh_cheque_no"), null);
					AjaxResponseUtil.writeField(generator, "cardbank", rs.getString("vh_bank_name"), null);
				} else if ("CQ".equals(rs.getString("vh_mode"))) {
					AjaxResponseUtil.writeField(generator, "chequeno", rs.getString("vh_cheque_no"), null);
					AjaxResponseUtil.writeField(generator, "bankname", rs.getString("vh_bank_name"), null);
					AjaxResponseUtil.writeField(generator, "chequedate", rs.getString("vh_cheque_dt"), null);
					AjaxResponseUtil.writeField(generator, "bankbranch", rs.getString("vh_bank_branch"), null);
				}

				AjaxResponseUtil.writeField(generator, "branch", rs.getString("branchname"),
						rs.getString("branchcode"));
				AjaxResponseUtil.writeField(generator, "remarks", rs.getString("vh_remarks"), null);
			}

			pstmt.close();

			pstmt = conn.prepareStatement(selectVoucherDetail);
			pstmt.setString(1, branchCode);
			pstmt.setString(2, code);

			rs = pstmt.executeQuery();

			int i = 0;
			generator.writeFieldName("ledgers_data");
			generator.writeStartArray();

			while (rs.next()) {
				generator.writeStartArray();
				AjaxResponseUtil.writeField(generator, rs.getString("vd_sno"), null);
				AjaxResponseUtil.writeField(generator, rs.getString("vd_type"), null);
				AjaxResponseUtil.writeField(generator, rs.getString("lm_name"), rs.getString("vd_ledger_code"));
				AjaxResponseUtil.writeField(generator, rs.getString("vd_dramount"), null);
				AjaxResponseUtil.writeField(generator, rs.getString("vd_cramount"), null);
				AjaxResponseUtil.writeField(generator, rs.getString("lm_billwise"), null);
				AjaxResponseUtil.writeField(generator, rs.getString("lm_groupcode"), null);
				generator.writeEndArray();
			}
			generator.writeEndArray();

			rs.close();
			pstmt.close();

			generator.writeEndObject();
			generator.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.close();
				if (pstmt != null)
					pstmt.close();
				if (rs != null)
					rs.close();
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return writer.toString();
	}

	/**
	 * Returns a new Account on each call, so the formatter fields are never shared between callers
	 * that use this method.
	 */
	public static Account getInstance() {
		return new Account();
	}
}
