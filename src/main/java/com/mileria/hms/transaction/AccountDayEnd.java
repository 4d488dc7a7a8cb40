/*
 * Runs a branch's day-end accounting close. It first checks that the requested window starts
 * before today and overlaps no stored day end. It then posts ledger journals through
 * Account.addDirectJournal in six stages: configured queries; cash and card bills; unsponsored
 * discharges; sponsored OP claims; sponsored discharges; and professional payments. Finally it
 * writes a dayend_header row, all in one transaction. Every journal of a run carries the same
 * refid, a key drawn from the tran_seq_no counter, and prepareConfigQuery turns configured SQL
 * with $(name) placeholders into bound statements. doSalesSummary separately upserts per-day,
 * per-unit bill totals into bills_summary for bills newer than its last recorded run.
 */
package com.mileria.hms.transaction;

import com.mileria.core.util.DatabaseUtil;
import com.mileria.hms.master.Account;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountDayEnd {

	/**
	 * One formatter per thread, since SimpleDateFormat keeps mutable parse state; this one parses
	 * the caller's trandate, which must be given as dd/MM/yyyy.
	 */
	private static final ThreadLocal<SimpleDateFormat> formatddMMyyyy = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd/MM/yyyy"));
	/**
	 * Re-renders the parsed trandate for the header insert; the input carries no time, so the
	 * rendered value always ends in 00:00.
	 */
	private static final ThreadLocal<SimpleDateFormat> formatDateTime = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm"));
	/**
	 * Pattern ####.00 always prints two decimals and no leading zero below one, so 5 becomes
	 * "5.00" and 0.5 becomes ".50".
	 */
	private static final DecimalFormat formatNumber = new DecimalFormat("####.00");
	/**
	 * Pattern #### prints a whole number with no grouping, so 1234.6 becomes "1235".
	 */
	private static final DecimalFormat formatInteger = new DecimalFormat("####");
	
	/**
	 * This finds day ends that overlap the requested range: those whose start time falls inside
	 * it, and those that end at or after its start and begin at or before its end, which includes
	 * a stored day end that fully contains the range.
	 */
	private static final String checkDayEnd="select count('x') cnt from dayend_header where ((deh_starttime>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and deh_starttime<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p')) or"
			+ " (deh_endtime>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and deh_starttime<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p'))) ";
	
	/**
	 * Both times are parsed with %h and %p, so fromtime and totime must be 12-hour strings ending
	 * in AM or PM; deh_added_date comes from the database clock and each new header gets status 1.
	 */
	private static final String insertDayEndHdr="insert into dayend_header(deh_id,branchcode,deh_date,deh_starttime,deh_endtime,deh_added_by,deh_added_date,deh_status)"
			+ " values(?,?,?,STR_TO_DATE(?,'%d/%m/%Y %h:%i %p'),STR_TO_DATE(?,'%d/%m/%Y %h:%i %p'),?,now(),1)";
	
	/**
	 * Row 17 of the shared tran_seq_no table is the day-end counter; it is incremented first and
	 * read back by selectDayEndKey on the same connection inside the open transaction.
	 */
	private static final String updateDayEndKey="update tran_seq_no set seq_no=seq_no+1 where tran_id=17"; 
	/**
	 * Read after the increment, so it returns the key this run just claimed; if there is no row
	 * for 17, nothing is read and the key stays 0.
	 */
	private static final String selectDayEndKey="select seq_no from tran_seq_no where tran_id=17";
	
	/**
	 * Only active configurations (status 1) run; each row supplies SQL to execute, the
	 * comma-separated names of its parameters and the transaction type for every journal it
	 * yields.
	 */
	private static final String selectDayEndConfigHdr="select dech_id,dech_tran_type,dech_query,dech_params "
			+ "from day_end_config_hdr where dech_status=1";
	
/**
 * One row per ledger-line template of a configuration: which result column holds the amount, the
 * ledger or the column naming it, the ledger type, and the credit/debit rule.
 */
private static final String selectDayEndConfigDtl="select decd_id,decd_sno,decd_field,decd_tran_ledger,decd_ledger_type,decd_crdr,decd_groupcode "
		+ "from day_end_config_dtl where decd_id=?";
	
/**
 * Unsponsored cash and card bills of unit types 1 and 4, summed per calendar day and business unit
 * within the window; the total excludes service charges, which are credited separately from the
 * detail rows, and the constant columns become journal header fields.
 */
private static final String selectLabBills="select bh_bucode,bum_buname,buahcode,sum(cashamount+sponsoramount+cardamount-servicechgamt) totalamount,DATE_FORMAT(date(bh_added_date),'%d/%m/%Y') trandate"
		+ ",'' bankname,'' bankbranch,'CA' mode,'' chequeno,null chequedate,'Cash/Card Bills' remarks from ip_usercashhandover where bum_type in (1,4) and sponsoramount=0"
		+ " and bh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and bh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') group by DATE_FORMAT(date(bh_added_date),'%d/%m/%Y'),bh_bucode,bum_buname,buahcode";

/**
 * Splits one day and unit from selectLabBills by paying account: the insurer's code when positive,
 * else the card bank when positive, else 18; amounts include service charges, which are returned
 * separately so they can be credited.
 */
private static final String selectLabBillDetail="select "
		+ "case when insahcode>0 then insahcode when cardbank>0 then cardbank else 18 end  insahcode"
		+ ",sum(cashamount+sponsoramount+cardamount) amount,sum(servicechgamt) servicechgamt,servchgcode from ip_usercashhandover where bum_type in (1,4) and sponsoramount=0"
		+ " and DATE_FORMAT(date(bh_added_date),'%d/%m/%Y')=? and bh_bucode=? and bh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and bh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p')"
		+ " group by case when insahcode>0 then insahcode when cardbank>0 then cardbank else 18 end,servchgcode";
	
/**
 * Unsponsored discharges in the window, summed per calendar day into rent, pharmacy and
 * professional totals for the three fixed credits in stage 3.
 */
private static final String selectDischargeBills="select sum(dh_professional_charges) professional,sum(dh_total_pharmacy) totalpharmacy,sum(dh_total_rent) totalrent,"
		+ "DATE_FORMAT(date(dh_added_date),'%d/%m/%Y') trandate,'' bankname,'' bankbranch,'CA' mode,'' chequeno,null chequedate,'Cash IP Bills' remarks from discharge_header d "
		+ " where d.dh_status=1 and dh_sponsor_amount=0 and d.dh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and d.dh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p')"
		+ " group by DATE_FORMAT(date(dh_added_date),'%d/%m/%Y')";
	
/**
 * Debit side for one day of unsponsored discharges, grouped by payer: the patient's sponsor
 * ledger, else the card bank code, else 18; the amount adds the service charge to the three
 * components.
 */
private static final String selectDischargeBillDetail="select sum(dh_total_rent+dh_total_pharmacy+dh_professional_charges+dh_service_charge) amount,"
		+ "sum(dh_service_charge) servicechgamt,ifnull(i.icm_ahcode,ifnull(cb.cbm_code,18)) insahcode,ifnull(cb.cbm_servchg_code,0) servchgcode "
		+ "from discharge_header d "
		+ " inner join patient_master pm on d.dh_branchcode=pm.pam_branchcode and d.dh_patient_code=pm.pam_code"
		+ " left join ins_company_master i on i.icm_code=pm.pam_sponsor_code"
		+ " left join card_bank_master cb on cb.cbm_code=d.dh_cardbank_code "
		+ " where DATE_FORMAT(date(dh_added_date),'%d/%m/%Y')=? and dh_sponsor_amount=0 and d.dh_status=1 and d.dh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and d.dh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p')"
		+ " group by ifnull(i.icm_ahcode,ifnull(cb.cbm_code,18)),ifnull(cb.cbm_servchg_code,0)";
	
/**
 * Sponsored OP bills (bill type 2) grouped per day, claim number, insurer and service-charge
 * ledger; insahcode comes out NULL when the stored code is not positive, and the remarks carry the
 * claim number and patient name.
 */
private static final String selectOPLabCorporateBills="select case when insahcode>0 then insahcode end  insahcode,sum(sponsoramount) totalamount"
		+ ",DATE_FORMAT(date(bh_added_date),'%d/%m/%Y') trandate"
		+ ",'' bankname,'' bankbranch,'CA' mode,'' chequeno,null chequedate,concat('OP Claim No: ',bh_claim_no,' Name: ',bh_patient_name) remarks,bh_claim_no,sum(servicechgamt) servicechgamt,servchgcode from ip_usercashhandover where sponsoramount<>0 and bh_bill_type=2"
		+ " and bum_type in (1,4)"
		+ " and bh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and bh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') group by "
		+ "DATE_FORMAT(date(bh_added_date),'%d/%m/%Y'),bh_claim_no,case when insahcode>0 then insahcode end,bh_claim_no,servchgcode";
	
/**
 * The unit credit is net of the service charge, which gets its own credit, so the credits add up
 * to the sponsor debit.
 */
private static final String selectOPLabCorporateBillDetail="select bh_bucode,bum_buname,buahcode,sum(sponsoramount-servicechgamt) amount from ip_usercashhandover where sponsoramount<>0 and bh_bill_type=2"
		+ " and bum_type in (1,4) and DATE_FORMAT(date(bh_added_date),'%d/%m/%Y')=? and bh_claim_no=?"
		+ " and bh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and bh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') group by bh_bucode,bum_buname,buahcode";
	
/**
 * Not aggregated: each sponsored discharge in the window is its own row and so its own journal,
 * with sponsor amount, copayment, service charge, insurer ledger (0 when there is no insurance
 * master row) and the patient code for the detail lookups.
 */
private static final String selectDischargeCorporateBills="select dh_total_copay copayment,dh_sponsor_amount amount,dh_service_charge servicechgamt,ifnull(i.icm_ahcode,0) insahcode"
		+ ",ifnull(cb.cbm_servchg_code,0) servchgcode"
		+ ",DATE_FORMAT(date(dh_added_date),'%d/%m/%Y') trandate,'' bankname,'' bankbranch,'CA' mode,'' chequeno,null chequedate,concat('IP No: ',pam_no,' Name: ',pam_name) remarks"
		+ ",d.dh_patient_code "
		+ " from discharge_header d "
		+ " inner join patient_master pm on d.dh_branchcode=pm.pam_branchcode and d.dh_patient_code=pm.pam_code"
		+ " left join ins_company_master i on i.icm_code=pm.pam_sponsor_code"
		+ " left join card_bank_master cb on cb.cbm_code=d.dh_cardbank_code "
		+ " where d.dh_sponsor_amount<>0 and d.dh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and d.dh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and d.dh_status=1 ";
	
/**
 * Components of the sponsored discharges for one patient on one day; a patient with several such
 * discharges that day returns several rows.
 */
private static final String selectDischargeCorporateBillDetail="select dh_professional_charges professional,dh_total_pharmacy totalpharmacy,dh_total_rent totalrent from discharge_header d "
		+ " inner join patient_master pm on d.dh_branchcode=pm.pam_branchcode and d.dh_patient_code=pm.pam_code"
		+ " where d.dh_sponsor_amount<>0 and d.dh_status=1 and DATE_FORMAT(date(dh_added_date),'%d/%m/%Y')=? and dh_patient_code=?"
		+ " and d.dh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and d.dh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p')";
	
/**
 * IP bills (bill type 1, unit type 1) with a sponsor share for one patient and day, summed per
 * business unit, giving the lab credits in that patient's discharge journal.
 */
private static final String selectIPLabCorporateBills="select bh_bucode,bum_buname,buahcode,sum(sponsoramount) totalamount from ip_usercashhandover where DATE_FORMAT(date(bh_added_date),'%d/%m/%Y')=? "
		+ "and sponsoramount<>0 and bh_patient_code=? and bh_bill_type=1 and bum_type in (1)"
		+ " and bh_added_date>=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') and bh_added_date<=STR_TO_DATE(?,'%d/%m/%Y %h:%i %p') group by "
		+ "DATE_FORMAT(date(bh_added_date),'%d/%m/%Y'),bh_bucode,bum_buname,buahcode";
	
	/**
	 * Professional payments summed per payment date; the window is cut to whole days with date(),
	 * so the time of day in fromtime and totime has no effect. The TDS and DISCADJ config rows are
	 * joined to every payment row, and each ledger code is 0 when its config row is absent.
	 */
	private static final String selectProfessionalPayments ="select sum(pph_total_amount) totalprof,sum(pph_tds_amount) tdsamount,sum(pph_total_discount) discountamount,"
			+ "DATE_FORMAT(pph_date,'%d/%m/%Y') trandate,'' bankname,'' bankbranch,'NA' mode,'' chequeno,null chequedate,'DOCTOR FEES AMOUNT PAID' remarks,"
			+ "ifnull(c.deac_ledger_code,0) tdsledger,ifnull(c1.deac_ledger_code,0) discledger "
			+ "from prof_payments_header d left join day_end_additional_config c on c.deac_type='TDS' " 
			+ "left join day_end_additional_config c1 on c1.deac_type='DISCADJ' "
			+ "where d.pph_date>=date(STR_TO_DATE(?,'%d/%m/%Y %h:%i %p')) and d.pph_date<=date(STR_TO_DATE(?,'%d/%m/%Y %h:%i %p')) "	
			+ "group by DATE_FORMAT(pph_date,'%d/%m/%Y'),ifnull(c.deac_ledger_code,0),ifnull(c1.deac_ledger_code,0)";

     /**
      * Per-doctor net amounts for one payment date; rows match on the date alone, and the inner
      * join keeps only payments whose ledger exists in ledger_master.
      */
     private static final String selectProfessionalPaymentsDetail = "select sum(pph_net_amount) netamount,pph_ledger_code,lm_groupcode from prof_payments_header p"
    		                                                       + " inner join ledger_master l on p.pph_ledger_code=l.lm_code " 
                                                                   + "where DATE_FORMAT(pph_date,'%d/%m/%Y')=? "
                                                                   + "group by DATE_FORMAT(pph_date,'%d/%m/%Y'),pph_ledger_code,lm_groupcode";

	/**
	 * Earliest bill date after the marker stored under tran_type 11, formatted yyyy-MM-dd for the
	 * bind in updateBillsSummary; with no newer bills, min() yields one row whose mindate is NULL.
	 */
	private static final String selectFirstNewBillDate="select DATE_FORMAT(min(date(bh_added_date)),'%Y-%m-%d') mindate from bill_header "
			+ "where bh_added_date>(select updateddate from last_updated_date where tran_type=11)";

	/**
	 * Recomputes one row per branch, unit and day from the handover view for every day from the
	 * bound date on. Unit -1 is stored as 999 and -3 as 1000, while -2 and anything below -3 are
	 * left out. On a key collision, all amounts are replaced rather than added to.
	 */
	private static final String updateBillsSummary="insert into bills_summary(bs_branchcode,bs_bucode,bs_date,bs_cash_amount,bs_credit_amount,bs_sponsor_amount,bs_card_amount,bs_return_amount,bs_total_amount)"
			+ " select bills.bh_branchcode,bills.bh_bucode,bills.billdate,bills.CashAmount,bills.CreditAmount,bills.SponsorAmount,bills.CardAmount,0 ReturnAmount,bills.TotalAmount TotalAmount "
			+ " from (select branchcode bh_branchcode,case when bucode=-1 then 999  when bucode=-3 then 1000 else bucode end bh_bucode,date(addeddate) billdate,"
			+ "sum(cashamount) CashAmount,sum(cardamount) CardAmount,sum(creditamount) CreditAmount,sum(sponsoramount) SponsorAmount,sum(cashamount+cardamount+creditamount+sponsoramount)  TotalAmount"
			+ " from view_ipallcashhandover ch where date(ch.addeddate)>=? and ch.bucode>=-3 and ch.bucode<>-2"
			+ " group by branchcode,case when bucode=-1 then 999 when bucode=-3 then 1000 else bucode end,date(addeddate)) bills"
			+ " ON DUPLICATE KEY UPDATE bs_cash_amount=bills.cashamount,bs_credit_amount=bills.creditamount,bs_sponsor_amount=bills.sponsoramount,bs_card_amount=bills.cardamount,bs_return_amount=0,bs_total_amount=bills.TotalAmount";

	/**
	 * Same upsert built from active discharges, putting each day's total rent under unit 999 and
	 * spreading it into cash, card and sponsor columns according to which payment amount is
	 * positive.
	 */
	private static final String updateNursingHomeSummary="insert into bills_summary(bs_branchcode,bs_bucode,bs_date,bs_cash_amount,bs_credit_amount,bs_sponsor_amount,bs_card_amount,bs_return_amount,bs_total_amount)"
			+ " select bills.bh_branchcode,bills.bh_bucode,bills.billdate,bills.CashAmount,bills.CreditAmount,bills.SponsorAmount,bills.CardAmount,0 ReturnAmount,bills.TotalAmount TotalAmount "
			+ " from (select dh_branchcode bh_branchcode,999 bh_bucode,dh_date billdate,"
			+ "sum(case when dh_cash_amount>0 then dh_total_rent else 0 end) CashAmount,sum(case when dh_card_amount>0 then dh_total_rent else 0 end) CardAmount,0 CreditAmount,"
			+ "sum(case when dh_sponsor_amount>0 then dh_total_rent else 0 end) SponsorAmount,sum(dh_total_rent) TotalAmount"
			+ " from discharge_header where dh_status=1 and date(dh_added_date)>=? group by dh_branchcode,dh_date) bills"
			+ " ON DUPLICATE KEY UPDATE bs_cash_amount=bills.cashamount,bs_credit_amount=bills.creditamount,bs_sponsor_amount=bills.sponsoramount,bs_card_amount=bills.cardamount,bs_return_amount=0,bs_total_amount=bills.TotalAmount";

	/**
	 * Moves the tran_type 11 marker to now(), which becomes the lower bound for the next
	 * selectFirstNewBillDate.
	 */
	private static final String updateLastUpdatedDate="update last_updated_date set updateddate=now() where tran_type=11";

	/**
	 * This returns a count of 1 when today is on or before the from date, that is, when the from
	 * date is today or later. Only the date part of fromtime is parsed, so "05/03/2024
	 * 11:00 PM" is compared as 05/03/2024.
	 */
	private static final String checkDayEndDate="select count('x') cnt from ddual where date(now())<=STR_TO_DATE(?,'%d/%m/%Y') ";
	
    /**
     * Expects params keys fromtime and totime (12-hour window strings), trandate (dd/MM/yyyy),
     * branch, user_id for journals and userid for the header, and returns a JSON string whose
     * result is Success or Failed. The six stages run in order on one connection with auto-commit
     * off, so the first failed posting or SQL error rolls back every journal, the key increment
     * and the header.
     */
    public static String doDayEnd(Map<String,Object> params){
    	Connection conn=null;
    	PreparedStatement pstmt=null,insertHeaderStmt=null,configQueryStmt=null;
    	PreparedStatement selectMaster=null,selectDetail=null;
    	ResultSet rs=null,rsDetail=null;
    	// Overwritten by each addDirectJournal reply, then replaced by the final JSON once the run
    	// commits or fails.
    	String result="";
    	// The day-end key, used as refid on every journal and as the header id; it stays 0 if the
    	// counter row is missing.
    	long code=0;
    	
    	try{
    		
    		// The two checks below run on this connection before auto-commit is turned off, so
    		// they write nothing that needs rolling back.
    		conn= DatabaseUtil.getConnection();
    		
    		//------- check day end can do or not (status checking)------------------------------------
    		
           if(!checkDayEndCurrentDate(conn,(String)params.get("fromtime"))){
        	   
        	   // Reached when checkDayEndCurrentDate finds the from date is today or later;
        	   // nothing has been written yet.
        	   result="{\"result\":\"Failed\",\"message\":\"Day end Process can be done only for the previous dates \"}";
   			return result;
           }
    		
    		//--- check day end can do or not (details checking) -----
    		if(!checkDayEndDetails(conn,(String)params.get("fromtime"),(String)params.get("totime"))){
    			
    			 // Reached when any stored day end overlaps the window under the conditions of
    			 // checkDayEnd.
    			 result="{\"result\":\"Failed\",\"message\":\"Day end Process already done for the given date \"}";
    			 return result;
    		}
    		
    		// addDirectJournal is always given this same connection, so every posting joins the
    		// transaction opened below and is undone by the rollback in the catch block.
    		Account account=Account.getInstance();
    		    		
    		//here we take parameters and create ledger postings and the day end header
    		
    		conn.setAutoCommit(false);

    			
			// Prepared now but executed only after all six stages, so the header row exists only
			// if every journal posted.
			insertHeaderStmt=conn.prepareStatement(insertDayEndHdr);
						
			//day end key
			
			pstmt=conn.prepareStatement(updateDayEndKey);
		   	// Runs after auto-commit is off, so a later failure rolls back this increment too.
		   	pstmt.executeUpdate();
		   	pstmt.close();
		   	pstmt=null;
		   	
		   	pstmt=conn.prepareStatement(selectDayEndKey);
		   	   
		   	rs=pstmt.executeQuery();
		   	    
		   	if(rs.next()){
		   		code=rs.getLong("seq_no");
		   	}	
		   	
		   	rs.close();
		   	pstmt.close();
		   	pstmt=null;
		   	rs=null;
			
		   	//1.---  day end process to pass journals defined in the day end configuration  ---
		   	
		   	// get day end config header data
		   	
		   	selectMaster=conn.prepareStatement(selectDayEndConfigHdr);
		   	
		   	// Prepared once and rebound for each configuration through clearParameters.
		   	selectDetail=conn.prepareStatement(selectDayEndConfigDtl);
		   	
		   	rs=selectMaster.executeQuery();
		   	     	   
		   	// Each active configuration is handled completely, with its query run and its journals
		   	// posted, before the next one is read.
		   	while(rs.next()){
		   	
		   	ArrayList<Map<String,String>> configDtl=new ArrayList<>();
		   	Map<String,String> detailRow=null;
		   	
		   	String query=rs.getString("dech_query");
		   	// Comma-separated placeholder names, such as "fromtime,totime", each looked up in
		   	// params by prepareConfigQuery.
		   	String parameters=rs.getString("dech_params");
		   	// Becomes the trantype of every journal this configuration creates.
		   	String tranType=rs.getString("dech_tran_type");
		   	    	
		   	selectDetail.clearParameters();
		   	selectDetail.setString(1, rs.getString("dech_id"));
		    		
		   	// get config details for each hdr config row
		    		
		   	rsDetail=selectDetail.executeQuery();
		   	    		
		   	// All line templates are loaded before the configured query runs, because they are
		   	// applied to each of its result rows.
		   	while(rsDetail.next()){
		   	    	
		   	detailRow=new HashMap<String,String>();
		   	detailRow.put("sno",rsDetail.getString("decd_sno"));
		   	detailRow.put("field",rsDetail.getString("decd_field"));
		   	detailRow.put("ledger",rsDetail.getString("decd_tran_ledger"));
		   	detailRow.put("crdr",rsDetail.getString("decd_crdr"));
		   	detailRow.put("ledtype",rsDetail.getString("decd_ledger_type"));
		   	    	
		   	configDtl.add(detailRow);
		   	}
		   	rsDetail.close();
		   	rsDetail=null;
		   	
		   	// A result row can yield up to this many ledger lines, one per template.
		   	int configCount=configDtl.size();
		   	
		   	String[] paramArray=null;
		   	
		   	// bind parameters to the query placeholders for execution
		   	
		   	if(parameters!=null && !"".equals(parameters)){
		   	    // Names are not trimmed, so "fromtime, totime" would look for " totime" and leave
		   	    // $(totime) in the SQL.
		   	    paramArray=parameters.split(",");
		   	}
		   	   
		   	// execute query
		   	   
		   		configQueryStmt=prepareConfigQuery(conn,query,paramArray,params);
		   		// configQueryStmt is replaced for each configuration and closed at the end of each
		   		// pass.
		   		rsDetail=configQueryStmt.executeQuery();
		   		
		   		// Read once per configured query and reused for every one of its rows.
		   		ResultSetMetaData rsmd=rsDetail.getMetaData();
		   		
		   		Map<String,Object> journal=null;
		   		ArrayList<Map<String,Object>> ledgerList=null;
		   		Map<String,Object> ledgerRow=null;
		   		int serialNo=0;
		   		
		   		//create journal header and ledgers
		   		
		   		while(rsDetail.next()){
		   			
		   			// One journal per result row of the configured query.
		   			journal=new HashMap<>();
		   			
		   			// set journal values from query result
		   			
		   			journal.put("trantype", tranType);
		   			journal.put("branch", params.get("branch"));
		   			// The day-end key as refid ties every journal of this run to the dayend_header
		   			// row inserted at the end.
		   			journal.put("refid", String.valueOf(code));
		   			journal.put("user_id", params.get("user_id"));
		   			
		   			for(int i=1;i<=rsmd.getColumnCount();i++){
		   				
		   				// Copies each result column under its column name after the fixed keys, so
		   				// a column named branch, refid, trantype or user_id replaces that value.
		   				journal.put(rsmd.getColumnName(i), rsDetail.getString(i));
		   			}
		   			
		   			// ledger creation 
		   			
		   			ledgerList=new ArrayList<Map<String,Object>>();
		   			// Line numbers restart for each journal and count only the lines actually
		   			// added.
		   			serialNo=0;
		   			
		   			for(int j=0;j<configCount;j++){
		   				
		   				detailRow=configDtl.get(j);
		   				
		   				ledgerRow=new HashMap<>();
		   				
		   				// getDouble returns 0 for SQL NULL, so a template whose column is zero or
		   				// NULL adds no line; a field that names no column of the configured query
		   				// throws, and the day end rolls back.
		   				if(rsDetail.getDouble(detailRow.get("field"))!=0){
		   				serialNo++;
		   				ledgerRow.put("branch", params.get("branch"));
		   				ledgerRow.put("sno",String.valueOf(serialNo));
		   				// Ledger type "1" means decd_tran_ledger is itself the ledger code; any
		   				// other type treats it as the name of a result column holding the code.
		   				if("1".equals(detailRow.get("ledtype"))){
		   				ledgerRow.put("account", detailRow.get("ledger"));
		   				}else{
		   				ledgerRow.put("account", rsDetail.getString(detailRow.get("ledger")));
		   				}
		   				// "Cr" credits the value exactly as returned, sign included.
		   				if("Cr".equals(detailRow.get("crdr"))){
		   				ledgerRow.put("dramount","0.00");
		   				ledgerRow.put("cramount", rsDetail.getString(detailRow.get("field")));
		   				ledgerRow.put("crdr",detailRow.get("crdr"));
		   				}else if("CD".equals(detailRow.get("crdr"))){
		   					if(rsDetail.getDouble(detailRow.get("field"))>0){
		   				ledgerRow.put("cramount", rsDetail.getString(detailRow.get("field")));
		   				ledgerRow.put("dramount","0.00");
		   				ledgerRow.put("crdr","Cr");
		   					}else{
		   				// getBigDecimal keeps the decimal digits as stored, so the absolute value
		   				// is written without floating-point rounding.
		   				ledgerRow.put("dramount",rsDetail.getBigDecimal(detailRow.get("field")).abs().toPlainString());
		   				ledgerRow.put("cramount","0.00");
		   				ledgerRow.put("crdr","Dr");	
		   				}
		   				}else if("DC".equals(detailRow.get("crdr"))){
		   					if(rsDetail.getDouble(detailRow.get("field"))>0){
		   				ledgerRow.put("dramount", rsDetail.getString(detailRow.get("field")));
		   				ledgerRow.put("cramount","0.00");
		   				ledgerRow.put("crdr","Dr");
		   					}else{
		   				ledgerRow.put("cramount",rsDetail.getBigDecimal(detailRow.get("field")).abs().toPlainString());
		   				ledgerRow.put("dramount","0.00");
		   				ledgerRow.put("crdr","Cr");	
		   				}
		   				}else{
		   			    // Any other crdr, such as "Dr", debits the raw value, sign included, and
		   			    // passes the template's crdr through unchanged.
		   			    ledgerRow.put("dramount",rsDetail.getString(detailRow.get("field")));
		   				ledgerRow.put("cramount","0.00");
		   				ledgerRow.put("crdr",detailRow.get("crdr"));
		   				
		   				}
		   				
		   				ledgerList.add(ledgerRow);
		   				}
		   			}
		   			
		   			journal.put("ledgers", ledgerList);
		   			
		   			// A result row whose template columns were all zero or NULL posts nothing.
		   			if(serialNo>0){
		   			
		   			result=account.addDirectJournal(conn, "ADD", journal);
		   			
		   			if(!"Success".equals(result)){
		   				// Turning a non-Success reply into an exception sends control to the catch
		   				// block, which rolls back all earlier postings and the key.
		   				throw new Exception("Error in accounts posting : "+result);
		   			}
		   			}
		    	}
		    	rsDetail.close();
		    	// Closed here because the next configuration reassigns configQueryStmt.
		    	configQueryStmt.close();
		   	}

		   	// The stage 1 statements are closed before the variables are reassigned to the stage 2
		   	// queries.
		   	rs.close();
			selectMaster.close();
			selectDetail.close();
		   	
		   	// 2.--------------day end process to pass cash and card bills journal --------------------
		   	
    		selectMaster=conn.prepareStatement(selectLabBills);
    		
    		selectDetail=conn.prepareStatement(selectLabBillDetail);
    		
    		selectMaster.setString(1, (String)params.get("fromtime"));
    		selectMaster.setString(2, (String)params.get("totime"));
    		// Bound with the whole window; the detail query is bound with the same window, so both
    		// cover the same bills.
    		rs=selectMaster.executeQuery();
    		
    		// Reused for each master row to copy its header columns into the journal.
    		ResultSetMetaData rsmd=rs.getMetaData();
    		
    		Map<String,Object> journal=null;
    		
    		ArrayList<Map<String,Object>> ledgerList=null;
    		Map<String,Object> ledgerRow=null;
    		int serialNo=0;
    		
    		while(rs.next()){
    			
    			journal=new HashMap<>();
    			
    			// Stages 2 to 5 post with the fixed transaction type "1", and stage 6 posts with
    			// "2".
    			journal.put("trantype", "1");
    			journal.put("branch", params.get("branch"));
    			journal.put("refid", String.valueOf(code));
    			journal.put("user_id", params.get("user_id"));
    			
    			// set journal values from query result
               	
               	for(int i=1;i<=rsmd.getColumnCount();i++){
               		
               		journal.put(rsmd.getColumnName(i), rs.getString(i));
               	}
         	   
               	// ledger creation 
               	
               	ledgerList=new ArrayList<Map<String,Object>>();
               	// Starts at 1 because the unit credit below is always added, so every master row
               	// in stages 2 to 6 posts a journal.
               	serialNo=1;
               	 
               	// business unit credit
               	
               	ledgerRow=new HashMap<>();
               	ledgerRow.put("branch", params.get("branch"));
       			ledgerRow.put("sno",String.valueOf(serialNo));
       			ledgerRow.put("account", rs.getString("buahcode"));
       			ledgerRow.put("dramount","0.00");
       			// Credits the unit its net total. With cash 1000 and card 500 carrying a 20
       			// service charge (card bank set), this credit is 1480; the detail then debits 1000
       			// to 18 and 500 to the card bank and credits 20, so both sides total 1500.
       			ledgerRow.put("cramount", rs.getString("totalamount"));
       			ledgerRow.put("crdr","Cr");

       			ledgerList.add(ledgerRow);
               	
               	selectDetail.clearParameters();
               	// trandate comes back from the master in the same %d/%m/%Y form that the detail
               	// compares against, so the day matches exactly.
               	selectDetail.setString(1, rs.getString("trandate"));
               	// Restricts the detail to the unit just credited.
               	selectDetail.setString(2, rs.getString("bh_bucode"));
               	selectDetail.setString(3, (String)params.get("fromtime"));
               	selectDetail.setString(4, (String)params.get("totime"));
        		
               	rsDetail=selectDetail.executeQuery();
        		
               	while(rsDetail.next()){
               		
               		// account Debit
               		
               		ledgerRow=null;
               		
               		serialNo++;
               		
               		ledgerRow=new HashMap<>();
               		ledgerRow.put("branch", params.get("branch"));
           			ledgerRow.put("sno",String.valueOf(serialNo));
           			ledgerRow.put("account", rsDetail.getString("insahcode"));
           			ledgerRow.put("cramount","0.00");
           			// Gross amount with the service charge included, which the separate charge
           			// credit offsets.
           			ledgerRow.put("dramount", rsDetail.getString("amount"));
           			ledgerRow.put("crdr","Dr");

           			ledgerList.add(ledgerRow);
               		           				
               		
           			// service charge
           			
           			if(rsDetail.getDouble("servicechgamt")>0){
           				
           			serialNo++;
           			ledgerRow=new HashMap<>();
               		ledgerRow.put("branch", params.get("branch"));
           			ledgerRow.put("sno",String.valueOf(serialNo));
           			ledgerRow.put("account", rsDetail.getString("servchgcode"));
           			ledgerRow.put("cramount",rsDetail.getString("servicechgamt"));
           			ledgerRow.put("dramount","0.00");
           			ledgerRow.put("crdr","Cr");

           			ledgerList.add(ledgerRow);
           			}
               	}
               	rsDetail.close();
    			
    			journal.put("ledgers", ledgerList);
    			
                       	
               	if(serialNo>0){
           			
           		result=account.addDirectJournal(conn, "ADD", journal);
           			
           			if(!"Success".equals(result)){
           				throw new Exception("Error in accounts posting : "+result);
           			}
     
               	}
    	}
       		
		   	rs.close();
			selectMaster.close();
			selectDetail.close();
		   	
		   	// 3. ------------------ day end process to pass ip discharge cash credit card pass journal -----------------
		   	
    		selectMaster=conn.prepareStatement(selectDischargeBills);
    		
    		selectDetail=conn.prepareStatement(selectDischargeBillDetail);
    		
    		selectMaster.setString(1, (String)params.get("fromtime"));
    		selectMaster.setString(2, (String)params.get("totime"));
    		// One row per calendar day with unsponsored discharges in the window.
    		rs=selectMaster.executeQuery();
    		
    		rsmd=rs.getMetaData();
    		    	    		
    		while(rs.next()){
    			
    			journal=new HashMap<>();
    			
    			journal.put("trantype", "1");
    			journal.put("branch", params.get("branch"));
    			journal.put("refid", String.valueOf(code));
    			journal.put("user_id", params.get("user_id"));
    			
    			// set journal values from query result
               	
               	for(int i=1;i<=rsmd.getColumnCount();i++){
               		
               		journal.put(rsmd.getColumnName(i), rs.getString(i));
               	}
         	   
               	// ledger creation 
               	
               	ledgerList=new ArrayList<Map<String,Object>>();
               	// The three fixed credits below are added even when their amounts are zero.
               	serialNo=1;
               	 
               	// ip rent
               	
               	ledgerRow=new HashMap<>();
               	ledgerRow.put("branch", params.get("branch"));
       			ledgerRow.put("sno",String.valueOf(serialNo));
       			// The fixed codes 68, 69 and 58 are also used for the same components in stage 5,
       			// and 58 is also the debit in stage 6.
       			ledgerRow.put("account", "68");
       			ledgerRow.put("dramount","0.00");
       			ledgerRow.put("cramount", rs.getString("totalrent"));
       			ledgerRow.put("crdr","Cr");

       			ledgerList.add(ledgerRow);
       			
       			// pharmacy
               	
               	serialNo++;
               	ledgerRow=new HashMap<>();
               	ledgerRow.put("branch", params.get("branch"));
       			ledgerRow.put("sno",String.valueOf(serialNo));
       			ledgerRow.put("account", "69");
       			ledgerRow.put("dramount","0.00");
       			ledgerRow.put("cramount", rs.getString("totalpharmacy"));
       			ledgerRow.put("crdr","Cr");

       			ledgerList.add(ledgerRow);
       			
       			
       			// professional
               	
               	serialNo++;
               	ledgerRow=new HashMap<>();
               	ledgerRow.put("branch", params.get("branch"));
       			ledgerRow.put("sno",String.valueOf(serialNo));
       			ledgerRow.put("account", "58");
       			ledgerRow.put("dramount","0.00");
       			ledgerRow.put("cramount", rs.getString("professional"));
       			ledgerRow.put("crdr","Cr");

       			ledgerList.add(ledgerRow);
       			
               	
               	selectDetail.clearParameters();
               	// Only the day comes from the master row; fromtime and totime keep the detail
               	// inside the same window.
               	selectDetail.setString(1, rs.getString("trandate"));
               	selectDetail.setString(2, (String)params.get("fromtime"));
               	selectDetail.setString(3, (String)params.get("totime"));
        		
               	rsDetail=selectDetail.executeQuery();
        		
               	while(rsDetail.next()){
               		
               		// account debit               		
               		
               		ledgerRow=null;
               		
               		serialNo++;
               		
               		ledgerRow=new HashMap<>();
               		ledgerRow.put("branch", params.get("branch"));
           			ledgerRow.put("sno",String.valueOf(serialNo));
           			ledgerRow.put("account", rsDetail.getString("insahcode"));
           			ledgerRow.put("cramount","0.00");
           			// Rent 3000, pharmacy 800 and professional 1200, paid by card with a 100
           			// service charge, give credits of 3000, 800, 1200 and 100 and one 5100 debit
           			// to the card bank code.
           			ledgerRow.put("dramount", rsDetail.getString("amount"));
           			ledgerRow.put("crdr","Dr");

           			ledgerList.add(ledgerRow);
               		           				
               		
           			// service charge
           			
           			if(rsDetail.getDouble("servicechgamt")>0){
               			
           			serialNo++;
           			ledgerRow=new HashMap<>();
               		ledgerRow.put("branch", params.get("branch"));
           			ledgerRow.put("sno",String.valueOf(serialNo));
           			ledgerRow.put("account", rsDetail.getString("servchgcode"));
           			ledgerRow.put("cramount",rsDetail.getString("servicechgamt"));
           			ledgerRow.put("dramount","0.00");
           			ledgerRow.put("crdr","Cr");

           			ledgerList.add(ledgerRow);
           			}
               	}
               	rsDetail.close();
    			
    			journal.put("ledgers", ledgerList);
    			
                       	
               	if(serialNo>0){
           			
           		result=account.addDirectJournal(conn, "ADD", journal);
           			
           			if(!"Success".equals(result)){
           				throw new Exception("Error in accounts posting : "+result);
           			}
     
               	}
    	}
       		
		   	rs.close();
			selectMaster.close();
			selectDetail.close();
			
			// 4.-------------- day end process to pass oplab credit journal from lab --------------
			
    		selectMaster=conn.prepareStatement(selectOPLabCorporateBills);
    		
    		selectDetail=conn.prepareStatement(selectOPLabCorporateBillDetail);
    		
    		selectMaster.setString(1, (String)params.get("fromtime"));
    		selectMaster.setString(2, (String)params.get("totime"));
    		// One row per day, claim, insurer and service-charge ledger of the sponsored OP bills.
    		rs=selectMaster.executeQuery();
    		
    		rsmd=rs.getMetaData();
    		
    		while(rs.next()){
    			
    			journal=new HashMap<>();
    			
    			journal.put("trantype", "1");
    			journal.put("branch", params.get("branch"));
    			journal.put("refid", String.valueOf(code));
    			journal.put("user_id", params.get("user_id"));
    			
    			// set journal values from query result
               	
               	for(int i=1;i<=rsmd.getColumnCount();i++){
               		
               		journal.put(rsmd.getColumnName(i), rs.getString(i));
               	}
         	   
               	// ledger creation 
               	
               	ledgerList=new ArrayList<Map<String,Object>>();
               	serialNo=1;
               	 
               	// insurance debit
               	
               	ledgerRow=new HashMap<>();
               	ledgerRow.put("branch", params.get("branch"));
       			ledgerRow.put("sno",String.valueOf(serialNo));
       			ledgerRow.put("account", rs.getString("insahcode"));
       			// Debits the insurer the full sponsor amount; for a 2000 claim with a 50 charge,
       			// the debit is 2000, the charge line credits 50 and the unit lines credit 1950 in
       			// total.
       			ledgerRow.put("dramount",rs.getString("totalamount"));
       			ledgerRow.put("cramount", "0.00");
       			ledgerRow.put("crdr","Dr");
       			
       			ledgerList.add(ledgerRow);

       			
       			// service charge
       			
       			if(rs.getDouble("servicechgamt")>0){
           			
       			serialNo++;
       			ledgerRow=new HashMap<>();
           		ledgerRow.put("branch", params.get("branch"));
       			ledgerRow.put("sno",String.valueOf(serialNo));
       			ledgerRow.put("account", rs.getString("servchgcode"));
       			ledgerRow.put("cramount",rs.getString("servicechgamt"));
       			ledgerRow.put("dramount","0.00");
       			ledgerRow.put("crdr","Cr");

       			ledgerList.add(ledgerRow);
       			}
               	
               	selectDetail.clearParameters();
               	selectDetail.setString(1, rs.getString("trandate"));
               	// The claim number, with the day and the window, ties the unit credits below to
               	// this claim.
               	selectDetail.setString(2, rs.getString("bh_claim_no"));
               	selectDetail.setString(3, (String)params.get("fromtime"));
               	selectDetail.setString(4, (String)params.get("totime"));
        		
               	rsDetail=selectDetail.executeQuery();
        		
               	while(rsDetail.next()){
               		
               		// account credit
               		
               		ledgerRow=null;
               		
               		serialNo++;
               		
               		ledgerRow=new HashMap<>();
               		ledgerRow.put("branch", params.get("branch"));
           			ledgerRow.put("sno",String.valueOf(serialNo));
           			// Each business unit is credited its sponsor amount less its service charge,
           			// per selectOPLabCorporateBillDetail.
           			ledgerRow.put("account", rsDetail.getString("buahcode"));
           			ledgerRow.put("cramount",rsDetail.getString("amount"));
           			ledgerRow.put("dramount","0.00");
           			ledgerRow.put("crdr","Cr");

           			ledgerList.add(ledgerRow);
               		           				
               	}
               	rsDetail.close();
    			
    			journal.put("ledgers", ledgerList);
    			
                       	
               	if(serialNo>0){
           			
           		result=account.addDirectJournal(conn, "ADD", journal);
           			
           			if(!"Success".equals(result)){
           				throw new Exception("Error in accounts posting : "+result);
           			}
     
               	}
    	}
       		
		   	rs.close();
			selectMaster.close();
			selectDetail.close();

			// 5. ------------- day end process to ip discharge corporate journal -------------
			
			rs=null;
			rsDetail=null;
			selectMaster=null;
			selectDetail=null;
			
    		selectMaster=conn.prepareStatement(selectDischargeCorporateBills);
    		
    		selectDetail=conn.prepareStatement(selectDischargeCorporateBillDetail);
    		
    		// pstmt is reused here for the IP lab lookup and closed after the loop.
    		pstmt=conn.prepareStatement(selectIPLabCorporateBills);
    		
    		selectMaster.setString(1, (String)params.get("fromtime"));
    		selectMaster.setString(2, (String)params.get("totime"));
    		// One row per sponsored discharge, so a day can produce many journals, all sharing the
    		// same refid.
    		rs=selectMaster.executeQuery();
    		
    		rsmd=rs.getMetaData();
    		
    		while(rs.next()){
    			
    			journal=new HashMap<>();
    			
    			journal.put("trantype", "1");
    			journal.put("branch", params.get("branch"));
    			journal.put("refid", String.valueOf(code));
    			journal.put("user_id", params.get("user_id"));
    			
    			// set journal values from query result
               	
               	for(int i=1;i<=rsmd.getColumnCount();i++){
               		
               		journal.put(rsmd.getColumnName(i), rs.getString(i));
               	}
         	   
               	// ledger creation 
               	
               	ledgerList=new ArrayList<Map<String,Object>>();
               	serialNo=1;
               	 
               	// insurance debit
               	
               	ledgerRow=new HashMap<>();
               	ledgerRow.put("branch", params.get("branch"));
       			ledgerRow.put("sno",String.valueOf(serialNo));
       			// Ledger 0 when the patient's sponsor has no insurance master row.
       			ledgerRow.put("account", rs.getString("insahcode"));
       			ledgerRow.put("cramount","0.00");
       			// Debits the sponsor share; a positive copayment is debited separately to ledger
       			// 249 below.
       			ledgerRow.put("dramount", rs.getString("amount"));
       			ledgerRow.put("crdr","Dr");

       			ledgerList.add(ledgerRow);
       			
               	// A zero or negative copayment adds no line.
               	if(rs.getDouble("copayment")>0){
               		
               		// copayment debit
               		
               		serialNo++;
               		
               		ledgerRow=new HashMap<>();
               		ledgerRow.put("branch", params.get("branch"));
           			ledgerRow.put("sno",String.valueOf(serialNo));
           			ledgerRow.put("account", "249");
           			ledgerRow.put("cramount","0.00");
           			ledgerRow.put("dramount", rs.getString("copayment"));
           			ledgerRow.put("crdr","Dr");

           			ledgerList.add(ledgerRow);
               	
               	}
               	                	
               	selectDetail.clearParameters();
               	selectDetail.setString(1, rs.getString("trandate"));
               	// Patient code plus day narrows the component rows to this patient's sponsored
               	// discharges in the window.
               	selectDetail.setString(2, rs.getString("dh_patient_code"));
               	selectDetail.setString(3, (String)params.get("fromtime"));
               	selectDetail.setString(4, (String)params.get("totime"));
        		
               	rsDetail=selectDetail.executeQuery();
        		
               	// Each component row adds three credits to ledgers 68, 69 and 58, whatever their
               	// amounts.
               	while(rsDetail.next()){
               		
               		// ip rent
               		
               		ledgerRow=null;
               		
               		serialNo++;
               		
               		ledgerRow=new HashMap<>();
               		ledgerRow.put("branch", params.get("branch"));
           			ledgerRow.put("sno",String.valueOf(serialNo));
           			ledgerRow.put("account", "68");
           			ledgerRow.put("dramount","0.00");
           			ledgerRow.put("cramount", rsDetail.getString("totalrent"));
           			ledgerRow.put("crdr","Cr");

           			ledgerList.add(ledgerRow);
               		           				
               		// pharmacy
               		
               		serialNo++;
               		ledgerRow=new HashMap<>();
               		ledgerRow.put("branch", params.get("branch"));
           			ledgerRow.put("sno",String.valueOf(serialNo));
           			ledgerRow.put("account", "69");
           			ledgerRow.put("dramount","0.00");
           			ledgerRow.put("cramount", rsDetail.getString("totalpharmacy"));
           			ledgerRow.put("crdr","Cr");

           			ledgerList.add(ledgerRow);
           			
           			// professional
           			
           			serialNo++;
               		ledgerRow=new HashMap<>();
               		ledgerRow.put("branch", params.get("branch"));
           			ledgerRow.put("sno",String.valueOf(serialNo));
           			ledgerRow.put("account", "58");
           			ledgerRow.put("dramount","0.00");
           			ledgerRow.put("cramount", rsDetail.getString("professional"));
           			ledgerRow.put("crdr","Cr");

           			ledgerList.add(ledgerRow);
           			
               	}
               	rsDetail.close();
               	rsDetail=null;
               	
               	pstmt.clearParameters();
               	// Same day, patient and window as the component lookup, so the lab credits land in
               	// this discharge's journal.
               	pstmt.setString(1, rs.getString("trandate"));
               	pstmt.setString(2,rs.getString("dh_patient_code"));
               	pstmt.setString(3, (String)params.get("fromtime"));
               	pstmt.setString(4, (String)params.get("totime"));
               	
  
        		//get lab sales from ip bills
               	
               	rsDetail=pstmt.executeQuery();
                	
               	// One credit per business unit, holding that unit's sponsored IP bill total for
               	// the patient and day.
               	while(rsDetail.next()){
               			
               			// lab sales credit               		
                   		
                   		ledgerRow=null;
                   		
                   		serialNo++;
                   		
                   		ledgerRow=new HashMap<>();
                   		ledgerRow.put("branch", params.get("branch"));
               			ledgerRow.put("sno",String.valueOf(serialNo));
               			ledgerRow.put("account", rsDetail.getString("buahcode"));
               			ledgerRow.put("cramount",rsDetail.getString("totalamount"));
               			ledgerRow.put("dramount", "0.00");
               			ledgerRow.put("crdr","Cr");

               			ledgerList.add(ledgerRow);
               			
               		}
               	rsDetail.close();
           			
    			journal.put("ledgers", ledgerList);
    			
                       	
               	if(serialNo>0){
           			
               		result=account.addDirectJournal(conn, "ADD", journal);
           			
           			if(!"Success".equals(result)){
           				throw new Exception("Error in accounts posting : "+result);
           			}
     
               	}
    	}
       		
		   	rs.close();
			selectMaster.close();
			selectDetail.close();
			pstmt.close();
			
			// 6. --------------- day end process to pass professional payment amount ------------------
			
			rs=null;
			rsDetail=null;
			selectMaster=null;
			selectDetail=null;
			pstmt=null;

			selectMaster=conn.prepareStatement(selectProfessionalPayments);
						
	   		selectDetail=conn.prepareStatement(selectProfessionalPaymentsDetail);

	   		selectMaster.setString(1, (String)params.get("fromtime"));
    		selectMaster.setString(2, (String)params.get("totime"));    		
	   		// One row per payment date within the window.
	   		rs=selectMaster.executeQuery();
		   	    		
		   	rsmd=rs.getMetaData();
	   		    	    		
	   		while(rs.next()){
	   			    			    			
	   			//journal header
		   			
		   		journal=new HashMap<>();
	   			journal.put("trantype", "2");
	   			journal.put("branch", params.get("branch"));
	   			journal.put("refid", String.valueOf(code));
	   			journal.put("user_id", params.get("user_id"));
		   			
	   			// set journal header values from query result
	               	
	               	for(int i=1;i<=rsmd.getColumnCount();i++){
	               		
	               		journal.put(rsmd.getColumnName(i), rs.getString(i));
	               	}
	         	   
	               	// ledger creation 
	               	
	               	ledgerList=new ArrayList<Map<String,Object>>();
	               	serialNo=1;
	               	 
	               	// doctor debit
	               	
	               	ledgerRow=new HashMap<>();
	               	ledgerRow.put("branch", params.get("branch"));
	       			ledgerRow.put("sno",String.valueOf(serialNo));
	       			// Debits ledger 58 with the gross professional total for the date; the TDS,
	       			// discount and per-doctor lines that follow are credits.
	       			ledgerRow.put("account", "58");
	       			ledgerRow.put("dramount",rs.getString("totalprof"));
	       			ledgerRow.put("cramount","0.00");
	       			ledgerRow.put("crdr","Dr");

	       			ledgerList.add(ledgerRow);
	       			
	       			// tds credit
	       			
	       			if(rs.getDouble("tdsamount")>0){
	       			
	       			serialNo++;
	       			ledgerRow=new HashMap<>();
	               	ledgerRow.put("branch", params.get("branch"));
	           		ledgerRow.put("sno",String.valueOf(serialNo));
	       			ledgerRow.put("account", rs.getString("tdsledger"));
	       			ledgerRow.put("cramount",rs.getString("tdsamount"));
	       			ledgerRow.put("dramount","0.00");
	       			ledgerRow.put("crdr","Cr");

	       			ledgerList.add(ledgerRow);	       			
	       			}
	       			
	       			//discount adjustment
	       			
	       			if(rs.getDouble("discountamount")>0){
	       				
	       				serialNo++;
		       			ledgerRow=new HashMap<>();
		               	ledgerRow.put("branch", params.get("branch"));
		           		ledgerRow.put("sno",String.valueOf(serialNo));
		       			ledgerRow.put("account", rs.getString("discledger"));
		       			ledgerRow.put("cramount",rs.getString("discountamount"));
		       			ledgerRow.put("dramount","0.00");
		       			ledgerRow.put("crdr","Cr");

		       			ledgerList.add(ledgerRow);	       			
	       				
	       			}
	               	
	               	selectDetail.clearParameters();
	               	// The detail matches on this date alone, so it takes every payment on that
	               	// date regardless of the window's times.
	               	selectDetail.setString(1, rs.getString("trandate"));
	        		
	               	rsDetail=selectDetail.executeQuery();
	        		
	               	while(rsDetail.next()){
	               		
	               		// ledger credit
	               		
	               		ledgerRow=null;
	               		
	               		serialNo++;
	               		
	               		ledgerRow=new HashMap<>();
	               		ledgerRow.put("branch", params.get("branch"));
	           			ledgerRow.put("sno",String.valueOf(serialNo));
	           			// One credit per doctor ledger with its net amount for the date.
	           			ledgerRow.put("account", rsDetail.getString("pph_ledger_code"));
	           			ledgerRow.put("cramount",rsDetail.getString("netamount"));
	           			ledgerRow.put("dramount","0.00");
	           			ledgerRow.put("crdr","Cr");

	           			ledgerList.add(ledgerRow);
	               		           				
	               	}
	               	rsDetail.close();
	    			
	    			journal.put("ledgers", ledgerList);
	    			
	                       	
	               	if(serialNo>0){
	           			
	               		result=account.addDirectJournal(conn, "ADD", journal);
	           			
	           			if(!"Success".equals(result)){
	           				throw new Exception("Error in accounts posting : "+result);
	           			}
	     
	               	}
	    	}
	       		
			   	rs.close();
				selectMaster.close();
				selectDetail.close();
				    	
   			rs=null;
   			rsDetail=null;
   			selectMaster=null;
   			selectDetail=null;

   			// Reached only after every stage posted without error.
   			insertHeaderStmt.clearParameters();
   			// The same key used as refid on every journal of this run.
   			insertHeaderStmt.setLong(1,code);
   			insertHeaderStmt.setString(2,(String)params.get("branch"));
   			// trandate must be in dd/MM/yyyy format, otherwise parse throws and the whole day end
   			// rolls back. The stored value has its time set to 00:00.
   			insertHeaderStmt.setString(3,formatDateTime.get().format(formatddMMyyyy.get().parse((String)params.get("trandate"))));
   			insertHeaderStmt.setString(4,(String)params.get("fromtime"));
   			insertHeaderStmt.setString(5,(String)params.get("totime"));
   			// The header takes its user from the userid key while journals use user_id, so the
   			// caller must supply both.
   			insertHeaderStmt.setString(6,(String)params.get("userid"));
		   	insertHeaderStmt.executeUpdate();
		   	insertHeaderStmt.close();
		   			            			   	
	   	// Commit makes the key, all journals and the header visible together.
	   	conn.commit();		
	   			
	   	  result="{\"result\":\"Success\",\"message\":\"Day end Process successfully done \"}";
    			    			
    	}catch(Exception e){
    		
    		try{
    			// Undoes the key increment, every journal posted on this connection and the
    			// header, if it was inserted.
    			conn.rollback();
    		}catch(SQLException ee){}

    		e.printStackTrace();

    		// The exception text goes into the JSON message unchanged, including the accounts
    		// reply for a failed posting.
    		result="{\"result\":\"Failed\",\"message\":\""+e.getMessage()+" \"}";
    	}finally{

			try{

				if(conn!=null){
					conn.close();
				}

				if(pstmt!=null){
					pstmt.close();
				}

				if(insertHeaderStmt!=null){
					insertHeaderStmt.close();

				}

				if(configQueryStmt!=null){
					configQueryStmt.close();

				}


				if(selectMaster!=null){
					selectMaster.close();

				}

				if(selectDetail!=null){
					selectDetail.close();

				}

				if(rs!=null){
					rs.close();
				}
				
				if(rsDetail!=null){
					rsDetail.close();
				}
				
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
  return result;
  }

	// prepares a configured query, binding each $(name) placeholder as a statement parameter

private static PreparedStatement prepareConfigQuery(Connection conn,String query,String[] paramNames,Map<String,Object> params) throws SQLException {

		// With no declared names, the SQL runs as written, and any $(name) in it reaches the
		// database unchanged.
		if(paramNames==null || paramNames.length==0){
			return conn.prepareStatement(query);
		}
		// Builds an alternation of the declared names only, so other $(...) tokens are left in the
		// SQL.
		StringBuilder names=new StringBuilder();
		for(String name:paramNames){
			if(names.length()>0){
				names.append('|');
			}
			// Pattern.quote makes each name match literally, even if it contains regex characters.
			names.append(Pattern.quote(name));
		}
		// Group 1 takes an optional quote, and \1 requires the same quote after the token, so a
		// quoted placeholder is replaced along with its quotes:
		// STR_TO_DATE('$(fromtime)','%d/%m/%Y %h:%i %p') becomes STR_TO_DATE(?,'%d/%m/%Y %h:%i
		// %p'). With no matching closing quote, group 1 falls back to empty and the quote stays.
		Matcher matcher=Pattern.compile("(['\"]?)\\$\\(("+names+")\\)\\1").matcher(query);
		StringBuffer sql=new StringBuffer();
		List<String> values=new ArrayList<>();
		// Placeholders are taken in text order, and a name used twice yields two markers bound to
		// the same value.
		while(matcher.find()){
			// Group 2 is the bare name; the value is cast to String, so each named params entry
			// must be a String.
			values.add((String)params.get(matcher.group(2)));
			// "?" holds no $ or backslash, so appendReplacement inserts it literally.
			matcher.appendReplacement(sql,"?");
		}
		// Appends the remaining SQL after the last placeholder.
		matcher.appendTail(sql);
		PreparedStatement stmt=conn.prepareStatement(sql.toString());
		// Binds positions 1 to n in the order the placeholders appeared.
		for(int i=0;i<values.size();i++){
			stmt.setString(i+1,values.get(i));
		}
		return stmt;
	}

	// returns true if there is no previous day end for time range

private static boolean checkDayEndDetails(Connection conn,String startTime,String endTime) {

		// Starts true and turns false only on a positive count, so a failed query leaves it true
		// and the day end proceeds.
		boolean canDayEnd =true;
	
		PreparedStatement pstmt =null;
		ResultSet rs=null;
		
		try{
			
			pstmt=conn.prepareStatement(checkDayEnd);
			
			// Order follows the four placeholders: window start and end for the start-time test,
			// then window start against the stored end and window end against the stored start.
			pstmt.setString(1, startTime);
			pstmt.setString(2, endTime);
			pstmt.setString(3, startTime);
			pstmt.setString(4, endTime);
			
			rs=pstmt.executeQuery();
			
			if(rs.next()){
				// A single overlapping header is enough to block the run.
				if(rs.getInt("cnt")>0){
					canDayEnd=false;
				}
			}
			
			rs.close();
			pstmt.close();

		}catch(Exception e){
			// Only printed; the method still returns true.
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

			}catch(SQLException e){
				e.printStackTrace();

			}

		}
		return canDayEnd;
	}

	// returns false if the given date is not before the current date

private static boolean checkDayEndCurrentDate(Connection conn, String startTime) {
	
	// Starts true and turns false only on a positive count, so a failed query leaves it true.
	boolean canDayEnd =true;

	PreparedStatement pstmt =null;
	ResultSet rs=null;
	
	try{
		
		pstmt=conn.prepareStatement(checkDayEndDate);
		
		pstmt.setString(1, startTime);
				
		rs=pstmt.executeQuery();
		
		if(rs.next()){
			// A count of 1 means today is on or before the from date, which blocks the run.
			if(rs.getInt("cnt")>0){
				canDayEnd=false;
			}
		}
		
		rs.close();
		pstmt.close();

	}catch(Exception e){
		// Only printed; the method still returns true.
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

		}catch(SQLException e){
			e.printStackTrace();

		}

	}
	return canDayEnd;
}

/**
 * Refreshes bills_summary from the earliest bill added after the last run. It reads that date,
 * moves the tran_type 11 marker to now(), then upserts per-day totals from that date onward. All
 * three steps commit together, and it returns a JSON string whose result is Success or Failed.
 */
public static String doSalesSummary(String branch){
	
	PreparedStatement pstmt=null;
	ResultSet rs=null;
			
	Connection conn=null;
	String result="";
	
	try{
		
		conn=DatabaseUtil.getConnection();
		
		// Auto-commit is off, so the marker update and the upsert commit or roll back together.
		conn.setAutoCommit(false);
		
		// Stays empty only if the query returns no row at all.
		String firstNewBillDate="";
		
		pstmt=conn.prepareStatement(selectFirstNewBillDate);
		
		rs=pstmt.executeQuery();
		
		if(rs.next()){
			// A yyyy-MM-dd string, or null when no bill is newer than the marker.
			firstNewBillDate=rs.getString("mindate");
		}
		
		rs.close();
		pstmt.close();
		pstmt=null;
		rs=null;
		
		// Moved before the upsert but inside the same transaction, so a failed upsert keeps the
		// old marker.
		pstmt=conn.prepareStatement(updateLastUpdatedDate);
		
		pstmt.executeUpdate();
		
		pstmt.close();
		pstmt=null;

		// update Sales Summary
		
		pstmt=conn.prepareStatement(updateBillsSummary);
		
		// Lower bound for date(addeddate); every day from here on is recomputed in full.
		pstmt.setString(1, firstNewBillDate);
		
		pstmt.executeUpdate();
		pstmt.close();
		pstmt=null;
		
		conn.commit();

		result="{\"result\":\"Success\",\"message\":\"Sales Summary  generated successfully \"}";
		
	}catch(Exception e){
		
		try{
			// Keeps the previous marker, so the next run starts again from the same date.
			conn.rollback();
		}catch(SQLException e1){}
		
		e.printStackTrace();
		
		// The exception text goes into the JSON message unchanged.
		result="{\"result\":\"Failed\",\"message\":\""+e.getMessage()+" \"}";
		
	}finally{
		
		try{
			
			if(conn!=null){
				conn.close();
			}
			
			if(pstmt!=null){
				pstmt.close();
			}

			if(rs!=null){
				rs.close();
			}
			
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	return result;
}
}
