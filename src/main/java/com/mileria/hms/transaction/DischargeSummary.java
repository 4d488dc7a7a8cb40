/*
 * Produces the JSON behind an inpatient's discharge: a bill worked out live from room shifts and
 * bills, a stored discharge bill for print and view, clinical discharge notes and requested tests.
 * It also saves those notes and refreshes patient_current_balance for a branch. Readers take a
 * DatabaseUtil connection, run the static SQL strings, stream rows through a Jackson JsonGenerator
 * into a StringWriter and return its text. getDischargeSummary and getTotalRent price rent by the
 * same shift rules, and updatePatientCurrentBalances calls getTotalRent per active patient. On an
 * exception, readers print the trace and return the writer's text, possibly empty or cut short.
 */
package com.mileria.hms.transaction;

import com.mileria.core.util.DatabaseUtil;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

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
import java.util.concurrent.TimeUnit;

/**
 * Discharge Summary and Other Transaction Helper 
 *
 */
public class DischargeSummary 
{
	private static final SimpleDateFormat formatddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
	private static final SimpleDateFormat formatyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * The pattern has no required integer digit, so 5 prints as "5.00" and 0.5 as ".50". No
	 * grouping separators are added. Each thread gets its own, as a DecimalFormat is not safe to share.
	 */
	private static final ThreadLocal<DecimalFormat> formatNumber = ThreadLocal.withInitial(() -> new DecimalFormat("####.00"));
	private static final DecimalFormat formatInteger = new DecimalFormat("####");
	
	/**
	 * Pharmacy outstanding rows for one account reference, which callers pass as "IP" followed by
	 * the patient code. Cancelled rows are left out and the rest come earliest due date first. The
	 * inner joins to the customer, ledger and branch masters also drop any row whose account or
	 * branch has no master entry. osd_type has no alias, so its label stays osd_type, and the
	 * summary reads it back under that name to treat type P rows differently.
	 */
	private static final String selectOutstanding = "select " +
													"a.osd_billno billno," +
													"a.osd_billdate billdate," +
													"a.osd_billamount billamount," +
													"a.osd_total_recd received," +
													"a.osd_balance balance," +
													"a.osd_type from pharmacy.outstanding_detail a " +
													"inner join pharmacy.customer_master c on a.osd_account=c.cust_code " +
													"inner join pharmacy.ledger_master b on a.osd_account=b.lm_code " +
													"inner join pharmacy.branch_master bm on a.branchcode=bm.branchcode " +
													"where a.osd_account_ref=? and a.osd_status!='Cancelled'  order by a.osd_duedate asc";
	/**
	 * Patient header keyed by branch and patient code. Every column is aliased because callers
	 * copy each label straight into the JSON as a field name, so renaming an alias renames the
	 * output key. The inner joins on branch, room, consulting and referral doctor mean a patient
	 * missing any of those gets no row at all. calculaterent comes from the MRED config row and is
	 * '0' when that row is absent; discamount is 0 when the patient has no discount.
	 */
	private static final String patientDetails = "SELECT pm.pam_branchcode branchcode," +
			"b.branchname branchname," +
			"pm.pam_code patientcode," +
			"pm.pam_no ipno," +
			"pm.pam_name patientname," +
			"pm.pam_age patientage," +
			"pm.pam_gender gender," +
			"DATE_FORMAT(pm.pam_admission_date,'%d/%m/%Y %h:%i %p') admissiondate," +
			"pm.pam_consulting_dr doctorcode," +
			"cdr.dr_name doctorname," +
			"pm.pam_referral_dr referralcode," +
			"rdr.dr_name referredby," +
			"pm.pam_sponsor_code sponsorcode," +
			"ifnull(ic.icm_name,'') sponsorname," +
			"pm.pam_sponsor_cardno sponsorcardno," +
			"pm.pam_sponsor_approvalno sponsorapprovalno," +
			"pm.pam_guardian_name,pm.pam_mobileno," +
			"pm.pam_roomno roomcode," +
			"r.rm_roomname roomno," +
			"pm.pam_ref_code refcode," +
			"pm.pam_requested_amount," +
			"pm.pam_approval_status sponsorappstatus," +
			"pm.pam_approved_amount approvedamt," +
			"pam_hospreg_code hospregcode," +
			"ifnull(c.config_value,'0') calculaterent," +
			"ifnull(pm.pam_discount,0) discamount "+
			"FROM patient_master pm " +
			"inner join branch_master b on pm.pam_branchcode=b.branchcode " +
			"inner join room_master r on r.rm_branchcode=pm.pam_branchcode and r.rm_code=pm.pam_roomno " +
			"inner join doctor_master cdr on cdr.dr_code=pm.pam_consulting_dr " +
			"inner join doctor_master rdr on rdr.dr_code=pm.pam_referral_dr " +
			"left join ins_company_master ic on ic.icm_code=pm.pam_sponsor_code " +
			"left join configs c on c.config_code='MRED' "+
			"WHERE pm.pam_branchcode=? and pm.pam_code=?";
	// total hours over all room shifts of the stay, and the id of the last shift
	private static final String stayHoursAndLastShift = "select "+
															"sum(abs(timestampdiff(HOUR,ifnull(rs.rsd_discharged_time,now()),rs.rsd_admitted_time))) totalnoofhours,"+
															"max(rs.rsd_id) lastID "+
															"from room_shift_details rs inner join room_master r on r.rm_branchcode=rs.rsd_branch_code and  r.rm_code=rs.rsd_room_code "+
															" where rs.rsd_branch_code=? and rs.rsd_patient_code=?";
	/**
	 * Hours are grouped per room, so a room visited twice sums nothing here. max picks the longest
	 * single shift in that room, and the rooms come longest first.
	 */
	private static final String highestHoursInSingleDayroomRentDetails = "select "+
			"max(abs(timestampdiff(HOUR,ifnull(rs.rsd_discharged_time,now()),rs.rsd_admitted_time))) totalnoofhours,"+
			"rs.rsd_room_code,"+
			"r.rm_roomname "+
			"from room_shift_details rs inner join room_master r on r.rm_branchcode=rs.rsd_branch_code and  r.rm_code=rs.rsd_room_code "+
			" where rs.rsd_branch_code=? and rs.rsd_patient_code=? group by rs.rsd_room_code,r.rm_roomname order by totalnoofhours desc";
	/**
	 * Rent categories for one room the patient stayed in, priced through the ward of each shift. A
	 * row comes back per shift in that room per category of the ward's split rates, so two shifts
	 * in the same room list each category twice. noofhours runs to now() for a shift that is still
	 * open.
	 */
	private static final String roomRentDetailsFortheSingleDay = "select rs.rsd_id rsdid,rs.rsd_room_code,r.rm_roomname,rs.rsd_admitted_time,rs.rsd_discharged_time,"+
			"rc_rentcatid,rc_rentcatname,"+
			"rc_rentcycle,rsr.rsr_amount,"+
			"abs(timestampdiff(HOUR,ifnull(rs.rsd_discharged_time,now()),rs.rsd_admitted_time)) noofhours "+
			"from room_shift_details rs inner join room_master r on r.rm_branchcode=rs.rsd_branch_code and  r.rm_code=rs.rsd_room_code "+
			"inner join rentsplitrate rsr on rsr.rsr_branchcode=rs.rsd_branch_code and rsr.rsr_ward_code=rs.rsd_ward_code "+
			"inner join rentcategory rc on rc.rc_rentcatid=rsr.rsr_code "+
			"where rs.rsd_branch_code=? and rs.rsd_patient_code=? and rs.rsd_room_code=?";
	/**
	 * Rent lines for a stay longer than a day, one per shift and rent category, in shift order.
	 * Only cycles 0, 1 and 3 come back here; cycle 2 lines are taken for the whole stay from
	 * roomChargesDetails. noofhours is in whole hours, with now() used as the discharge time of an
	 * open shift, so the figure grows until the shift closes.
	 */
	private static final String roomRentDetails = "select rs.rsd_id rsdid,rs.rsd_room_code,r.rm_roomname,rs.rsd_admitted_time,rs.rsd_discharged_time,"+
														"rc_rentcatid,rc_rentcatname,"+
														"rc_rentcycle,rsr.rsr_amount,"+
														"abs(timestampdiff(HOUR,ifnull(rs.rsd_discharged_time,now()),rs.rsd_admitted_time)) noofhours,"+
														"datediff(ifnull(rs.rsd_discharged_time,now()),rs.rsd_admitted_time)+1 ndays "+
														"from room_shift_details rs inner join room_master r on r.rm_branchcode=rs.rsd_branch_code and  r.rm_code=rs.rsd_room_code "+
														"inner join rentsplitrate rsr on rsr.rsr_branchcode=rs.rsd_branch_code and rsr.rsr_ward_code=rs.rsd_ward_code "+
														"inner join rentcategory rc on rc.rc_rentcatid=rsr.rsr_code  "+
														"where rs.rsd_branch_code=? and rs.rsd_patient_code=? and rc.rc_rentcycle in (0,1,3) order by rs.rsd_sno";

	/**
	 * Cycle 2 categories for a single shift id, which callers set to the last shift. Callers do
	 * not read the hours and days columns here; these lines are priced on the hours of the whole
	 * stay instead.
	 */
	private static final String roomChargesDetails = "select rs.rsd_id rsdid,rs.rsd_room_code,r.rm_roomname,rs.rsd_admitted_time,rs.rsd_discharged_time,"+
														"rc_rentcatid,rc_rentcatname,"+
														"rc_rentcycle,rsr.rsr_amount,"+
														"abs(timestampdiff(HOUR,ifnull(rs.rsd_discharged_time,now()),rs.rsd_admitted_time)) noofhours,"+
														"datediff(ifnull(rs.rsd_discharged_time,now()),rs.rsd_admitted_time)+1 ndays "+
														"from room_shift_details rs inner join room_master r on r.rm_branchcode=rs.rsd_branch_code and  r.rm_code=rs.rsd_room_code "+
														"inner join rentsplitrate rsr on rsr.rsr_branchcode=rs.rsd_branch_code and rsr.rsr_ward_code=rs.rsd_ward_code "+
														"inner join rentcategory rc on rc.rc_rentcatid=rsr.rsr_code and rc.rc_rentcycle=2 " +
														"where rs.rsd_branch_code=? and rs.rsd_patient_code=? and rs.rsd_id=? order by rs.rsd_sno";
	/**
	 * Discharge time of one shift, formatted as dd/mm/yyyy hh:mm AM/PM. It also returns the
	 * database clock in the same format, so an open shift can show the current time.
	 */
	private static final String dischargeDateDetails = "select rs.rsd_id rsdid,rs.rsd_room_code,rs.rsd_admitted_time,DATE_FORMAT(rs.rsd_discharged_time,'%d/%m/%Y %h:%i %p') rsd_discharged_time,"+
														"DATE_FORMAT(now(),'%d/%m/%Y %h:%i %p') currentTime from room_shift_details rs " +
														"where rs.rsd_branch_code=? and rs.rsd_patient_code=? and rs.rsd_id=? ";
	/**
	 * Active bills of the patient for units of type 1. received adds cash, receipts, card and
	 * sponsor amounts, so the summary's lab balance is billamount less all of them.
	 */
	private static final String labBillDetails = "select concat(b.bh_bill_prefix,b.bh_bill_no) billno,"+
												"DATE_FORMAT(bh_added_date,'%d/%m/%Y') billdate,"+
												"bu.bum_buname,"+
												"bh_total_amount billamount,"+
												"(bh_cash_amount+bh_recd_amount+bh_card_amount+bh_sponsor_amount) received,"+
												"bh_credit_amount creditamount "+
												"from view_clinicalbills b "+
												"inner join bu_master bu on b.bh_bucode=bu.bum_code "+
												"where b.bh_status=1 and bu.bum_type=1  and b.bh_branchcode=? and b.bh_patient_code=? ";
												
	/**
	 * Active bills from bill_header for unit types 0 and 3. bum_type is returned so the summary
	 * can add type 3 to co-payment and type 0 to advance.
	 */
	private static final String advanceBillDetails = "select concat(b.bh_bill_prefix,b.bh_bill_no) billno,"+
												"DATE_FORMAT(bh_added_date,'%d/%m/%Y') billdate,"+
												"bu.bum_buname,"+
												"bh_total_amount billamount,bu.bum_type "+
												"from bill_header b "+
												"inner join bu_master bu on b.bh_bucode=bu.bum_code "+
												"where b.bh_status=1 and bu.bum_type in (0,3) and b.bh_branchcode=? and b.bh_patient_code=? ";
	/**
	 * Active bills for unit types 2 and 4, with received built the same way as for lab bills.
	 */
	private static final String doctorBillDetails = "select concat(b.bh_bill_prefix,b.bh_bill_no) billno,"+
												"DATE_FORMAT(bh_added_date,'%d/%m/%Y') billdate,"+
												"bu.bum_buname,"+
												"bh_total_amount billamount,"+
												"(bh_cash_amount+bh_recd_amount+bh_card_amount+bh_sponsor_amount) received "+
												"from view_clinicalbills b "+
												"inner join bu_master bu on b.bh_bucode=bu.bum_code "+
												"where b.bh_status=1 and bu.bum_type in (2,4) and b.bh_branchcode=? and b.bh_patient_code=? ";
	/**
	 * Stored discharge header with the patient's details, looked up by discharge number rather
	 * than patient code. The same inner joins as patientDetails apply, so a header whose patient
	 * lacks a room or doctor entry returns nothing. Both the print and the view readers take their
	 * totals from these columns.
	 */
	private static final String getDischargeHeader = "SELECT d.dh_patient_code,pm.pam_ref_code refcode,d.dh_bill_no billno,"+
													"DATE_FORMAT(d.dh_added_date,'%d/%m/%Y %h:%i %p') billdate," +
													"pm.pam_branchcode branchcode," +
													"b.branchname branchname," +
													"pm.pam_code patientcode," +
													"pm.pam_no ipno," +
													"pm.pam_name patientname," +
													"pm.pam_age patientage," +
													"pm.pam_gender gender," +
													"DATE_FORMAT(pm.pam_admission_date,'%d/%m/%Y %h:%i %p') admissiondate," +
													"DATE_FORMAT(pm.pam_discharged_date,'%d/%m/%Y %h:%i %p') dischargeddate," +
													"cdr.dr_name doctorname," +
													"rdr.dr_name referredby," +
													"ic.icm_name sponsorname," +
													"pm.pam_sponsor_cardno sponsorcardno," +
													"pm.pam_sponsor_approvalno sponsorapprovalno," +
													"pm.pam_guardian_name,pm.pam_mobileno," +
													"r.rm_roomname roomno," +
													"d.dh_pharmacy_balance,d.dh_lab_balance,"+
													"d.dh_total_advance,"+
													"d.dh_professional_charges,d.dh_professional_balance,"+
													"d.dh_total_amount,d.dh_total_rent,d.dh_total_pharmacy,d.dh_total_lab,d.dh_total_advance,d.dh_total_payable,"+
													"d.dh_cash_tender tcashamount,d.dh_card_tender tcardamount,d.dh_service_charge srvchgamount,d.dh_net_amount netamount,d.dh_cardbank_code cardbank,d.dh_total_copay,"+
													"pm.pam_hospreg_code hospregcode,d.dh_total_discount "+
													"FROM discharge_header d " +
													"inner join patient_master pm on pm.pam_branchcode=d.dh_branchcode and pm.pam_code=d.dh_patient_code " +
													"inner join branch_master b on pm.pam_branchcode=b.branchcode " +
													"inner join room_master r on r.rm_branchcode=pm.pam_branchcode and r.rm_code=pm.pam_roomno " +
													"inner join doctor_master cdr on cdr.dr_code=pm.pam_consulting_dr " +
													"inner join doctor_master rdr on rdr.dr_code=pm.pam_referral_dr " +
													"left join ins_company_master ic on ic.icm_code=pm.pam_sponsor_code " +
													"WHERE d.dh_branchcode=? and d.dh_no=?";
	/**
	 * Stored rent lines of one discharge, ordered by rent category. Room and rate are left joins,
	 * so a line with no room gives an empty roomname and a null rsr_amount, which getDouble reads
	 * as 0.
	 */
	private static final String getDischargeDetail ="SELECT ifnull(rm_roomname,'') roomname,rc_rentcatname,rsr_amount,rc_rentcycle,d.dd_amount amount,d.dd_noofdays,d.dd_noofhours,d.dd_diffhours " +
													"FROM discharge_detail d " +
													"inner join rentcategory rc on d.dd_rentcatid=rc.rc_rentcatid " +
													"left join room_master rm on rm.rm_branchcode=d.dd_branchcode and rm.rm_code=d.dd_roomcode "+
													"left join rentsplitrate rsr on rsr.rsr_branchcode=rm.rm_branchcode and rsr.rsr_ward_code=rm.rm_wardcode and rsr.rsr_code=d.dd_rentcatid " +
													"WHERE d.dd_branchcode=? and d.dd_no=? order by rc.rc_rentcatid";
	/**
	 * Per-unit totals of the discharge patient's active type-1 bills, for units other than type 0
	 * that have no entry in discharge_buprint_detail. The left join with dpd_bucode is null keeps
	 * only those unlisted units. Listed units are itemised by getDischargeBuBillInDetail instead,
	 * so a unit appears in at most one of the two forms.
	 */
	private static final String getDischargeBuDetail ="select b.bh_bucode,bu.bum_buname,sum(bh_total_amount) amount,"+
														"sum(case when bh_cash_amount>0 or bh_card_amount>0 "+
														"then bh_total_amount else 0 "+
														"end) recdamount "+
														"from discharge_header d "+
														"inner join bill_header b on d.dh_branchcode=b.bh_branchcode and d.dh_patient_code=b.bh_patient_code "+
														"inner join bu_master bu on b.bh_bucode=bu.bum_code "+
														"left join discharge_buprint_detail pd on pd.dpd_bucode=bu.bum_code "+
														"where d.dh_status=1 and d.dh_branchcode=? and d.dh_no=? "+
														"and  b.bh_bill_type=1 and bu.bum_type<>0 and b.bh_status=1 and dpd_bucode is null "+
														"group by b.bh_bucode,bu.bum_buname";
	/**
	 * Itemised lines for units that do have a discharge_buprint_detail entry. The item name is the
	 * doctor's name for type 2 units and the item master name for others. Rows with the same name,
	 * unit, rate, quantity and print rate are summed into one line.
	 */
	private static final String getDischargeBuBillInDetail = "select "+
																"ifnull(dr.dr_name,i.buim_itemname) itemname,sum(bd.bd_test_amount) amount,"+
																"bu.bum_code,round(bd_test_rate,2) testrate,bd_test_qty testqty,"+
																"ifnull(pd.dpd_print_rate,0) printrate "+
																"from discharge_header d inner join bill_header b on d.dh_branchcode=b.bh_branchcode and d.dh_patient_code=b.bh_patient_code "+
																"inner join bu_master bu on b.bh_bucode=bu.bum_code "+
																"inner join bill_detail bd on b.bh_branchcode=bd.bd_branchcode and b.bh_no=bd.bd_no "+
																"left join bu_itemsmaster i on bd.bd_test_code=i.buim_code and bu.bum_type<>2 "+
																"left join doctor_master dr on dr.dr_code=bd.bd_test_code and bu.bum_type=2 "+
																"inner join discharge_buprint_detail pd on pd.dpd_bucode=bu.bum_code "+
																"where d.dh_status=1 and d.dh_branchcode=? and d.dh_no=? and  b.bh_bill_type=1 and b.bh_status=1 "+
																"group by ifnull(dr.dr_name,i.buim_itemname),bu.bum_code,bd_test_rate,bd_test_qty,ifnull(pd.dpd_print_rate,0) "+
																"order by bu.bum_code ";
	/**
	 * One row per active patient of the branch, with advance, investigation and professional
	 * totals split by unit type 0, 1 and 2. The left joins keep patients without bills: their
	 * missing status passes ifnull(...,1)=1 and their missing type becomes -1, so every sum is
	 * then 0.
	 */
	private static final String allPatientBillDetails = "select pm.pam_branchcode,pm.pam_code,"+
														"sum(case when ifnull(bum_type,-1)=0 then bh_total_amount else 0 end) advanceamount,"+
														"sum(case when ifnull(bum_type,-1)=1 then bh_total_amount else 0 end) investigations,"+
														"sum(case when ifnull(bum_type,-1)=2 then bh_total_amount else 0 end) professional "+
														"from patient_master pm "+
														"left join view_clinicalbills b on pm.pam_code=b.bh_patient_code "+
														"left join bu_master bu on b.bh_bucode=bu.bum_code "+
														"where pm.pam_status=1 and ifnull(b.bh_status,1)=1 and pm.pam_branchcode=? "+
														"group by pm.pam_code,pm.pam_branchcode ";
								
	/**
	 * Pharmacy balance per active patient. It matches outstanding rows to patients by ref code and
	 * IP number and skips cancelled rows.
	 */
	private static final String pharmacyOutstanding = "select c.pam_branchcode,c.pam_code,"+
														"sum(case when a.osd_type='P' then a.osd_balance else a.osd_balance end) balance "+
														"from pharmacy.outstanding_detail a "+
														"inner join patient_master c on a.osd_account=c.pam_ref_code and a.osd_account_ref=c.pam_no and c.pam_status=1 "+
														"where a.osd_status!='Cancelled'  group by c.pam_code,c.pam_branchcode";
	/**
	 * Creates an empty balance row for each active patient of the branch that has none yet. The
	 * left join with pcb_patient_code is null skips patients already present, so running it again
	 * adds nothing.
	 */
	private static final String insertPatientBalance = "insert into patient_current_balance(pcb_branchcode,pcb_patient_code) "+
														"select pam_branchcode,pam_code from patient_master p "+
														"left join patient_current_balance pb on p.pam_branchcode=pb.pcb_branchcode and p.pam_code=pb.pcb_patient_code "+
														"where p.pam_branchcode=? and p.pam_status=1 and pb.pcb_patient_code is null ";
	/**
	 * Copies status 2 from patient_master onto balance rows of the branch that are still at status
	 * 1.
	 */
	private static final String inactivePatientBalance = "update patient_current_balance pb,patient_master p set pb.pcb_status=p.pam_status "+
														"where pb.pcb_branchcode=? and p.pam_branchcode=pb.pcb_branchcode and p.pam_code=pb.pcb_patient_code "+
														"and pb.pcb_status=1 and p.pam_status=2 ";
	/**
	 * Sets the bill columns and rebuilds pcb_total_amount as stored pharmacy plus rent, lab and
	 * professional, less advance; those four figures are bound a second time for the sum. With
	 * pharmacy 500, rent 1200, lab 300, professional 400 and advance 1000, the total is 1400.
	 */
	private static final String updPatientBillBalances = "update patient_current_balance set pcb_total_advance=?,pcb_total_lab=?,"+
														"pcb_professional_charges=?,pcb_total_rent=?,pcb_total_amount=pcb_total_pharmacy+?+?+?-? "+
														"where pcb_branchcode=? and pcb_patient_code=? ";
	private static final String updPatientPharmacyBalance = "update patient_current_balance set pcb_total_pharmacy=? "+
														"where pcb_branchcode=? and pcb_patient_code=? ";
	/**
	 * Rent lines entered by hand in patient_rents, used when the MRED setting turns calculated
	 * rent off.
	 */
	private static final String manualRentDetails = "select p.pr_sno,p.pr_roomcode,r.rm_roomname,pr_rentcatid,rc_rentcatname,"+
													"pr_room_rent,pr_days ndays,pr_total_rent amount "+
													"from patient_rents p "+
													"inner join room_master r on r.rm_branchcode=p.pr_branchcode and  r.rm_code=p.pr_roomcode "+ 
													"inner join rentcategory rc on rc.rc_rentcatid=p.pr_rentcatid "+
													"where p.pr_branchcode=? and p.pr_patient_code=? "+
													"order by p.pr_sno"; 
	
	/**
	 * Builds the live discharge bill for one patient: header fields, rent lines, four bill lists,
	 * then the totals and the payable amount. Rent is either calculated from room shifts or, when
	 * MRED is anything but '0', listed from the manual rents. Running totals gather in the locals
	 * as each list is written, so the totals block must come after all four lists.
	 */
	public static String getDischargeSummary(String code ,String branch) {
		StringWriter writer = new StringWriter();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		String dischargedDate = "";
		double totalAmount = 0.0,totalLabAmount=0.0,totalRentAmount=0.0,totalPharmacyAmount=0.0,totalPharmacyBalance=0.0,totalLabBillsBalance=0.0,totalAdvanceAmount=0.0;
		double totalDoctorFees=0.0,totalDoctorReceived=0.0,totalBillReceived=0.0,totalCoPayment=0.0,totalDiscount = 0.0;
		boolean isSponsor = false,calculateRent = true;
		try {
			conn = DatabaseUtil.getConnection();
			writer = new StringWriter();
			JsonFactory factory = new JsonFactory();
			JsonGenerator generator = factory.createJsonGenerator(writer);
			generator.writeStartObject();
			pstmt = conn.prepareStatement(patientDetails);
			pstmt.setString(1,branch);
			pstmt.setString(2,code);
			rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			
			// Each column is written under its alias, and three flags are picked up from the same
			// row. With no patient row nothing is written and the defaults stay: not sponsored,
			// rent calculated, no discount.
			if(rs.next()) {
				for(int i=1; i<=rsmd.getColumnCount();i++){
					generator.writeStringField(rsmd.getColumnLabel(i), rs.getString(i));
					if(rsmd.getColumnLabel(i).equals("sponsorcode")) {
						// Any sponsor code above 0 marks the patient as sponsored, which later
						// keeps the advance out of the payable amount.
						if(rs.getInt(i)>0) {
							isSponsor = true;
						}
					}
					if(rsmd.getColumnLabel(i).equals("calculaterent")) {
						// Any MRED value other than '0' switches to manual rent; the query's
						// ifnull makes a missing config count as '0'.
						if(!"0".equals(rs.getString(i)))
							calculateRent = false;
					}
					if(rsmd.getColumnLabel(i).equals("discamount"))
						totalDiscount = rs.getDouble("discamount");
				}
			}
			rs.close();
			pstmt.close();
			// totalHours decides which rent path runs, and the last shift id decides which shift
			// supplies the cycle 2 charges and the discharge time.
			int totalHours = 0,lastRoomDetailsID = 0;
			/************** Rent Details ******************/
			pstmt = conn.prepareStatement(stayHoursAndLastShift);
			pstmt.setString(1,branch);
			pstmt.setString(2,code);
			rs = pstmt.executeQuery();
			// With no shifts the sum and max are SQL null, which getInt turns into 0. The stay is
			// then priced on the single-day path, with nothing to charge.
			if(rs.next()) {
				totalHours = rs.getInt("totalnoofhours");
				lastRoomDetailsID = rs.getInt("lastID");
			}
			rs.close();
			pstmt.close();
			pstmt = null;
			
			// The last shift's discharge time becomes the bill's discharge time. With
			// lastRoomDetailsID 0 no row matches and an empty string is written.
			pstmt = conn.prepareStatement(dischargeDateDetails);
			pstmt.setString(1,branch);
			pstmt.setString(2,code);
			pstmt.setInt(3,lastRoomDetailsID);
			rs = pstmt.executeQuery();
			if(rs.next()) {
				dischargedDate = rs.getString("rsd_discharged_time");
				// A shift that is still open has no discharge time, so the database's current time
				// is shown instead.
				if(dischargedDate == null)
					dischargedDate = rs.getString("currentTime");
			}
			generator.writeStringField("dischargetime", dischargedDate);
			rs.close();
			pstmt.close();
			pstmt = null;
			if(calculateRent) {
				// A stay of 24 hours or less is billed as one day in the room with the most hours,
				// whatever the actual hours.
				if(totalHours<=24) {
					generator.writeFieldName("rentdetails");
					generator.writeStartArray();
					int longestStayRoomCode = 0;
					// The grouped rows come longest stay first, so the single day is priced on
					// the room the patient spent the most hours in.
					pstmt = conn.prepareStatement(highestHoursInSingleDayroomRentDetails);
					pstmt.setString(1,branch);
					pstmt.setString(2,code);
					rs = pstmt.executeQuery();
					if(rs.next()) {
						// Only the first row is needed: the room holding the longest single shift.
						longestStayRoomCode = rs.getInt("rsd_room_code");
					}
					rs.close();
					pstmt.close();
					pstmt = null;
					// A room code of 0 means no shift was found, and the rent array stays empty.
					if(longestStayRoomCode!=0) {
						pstmt = conn.prepareStatement(roomRentDetailsFortheSingleDay);
						pstmt.setString(1,branch);
						pstmt.setString(2,code);
						pstmt.setInt(3,longestStayRoomCode);
						rs = pstmt.executeQuery();
						while (rs.next()) {
							double noOfHours = 0.0,oneTimeCharges=0.0,rentCharges=0.0;
							int rentCycle = rs.getInt("rc_rentcycle");
							generator.writeStartObject();
							// Cycle 1 lines keep the room they belong to; every other cycle is
							// shown on an Overall line.
							if(rentCycle==1){
								generator.writeStringField("roomcode", rs.getString("rsd_room_code"));
								generator.writeStringField("roomname", rs.getString("rm_roomname"));
							} else {
								generator.writeStringField("roomcode", "0");
								generator.writeStringField("roomname", "Overall");
							}
							generator.writeStringField("category", rs.getString("rc_rentcatname"));
							generator.writeStringField("categoryid", rs.getString("rc_rentcatid"));
							generator.writeStringField("rsdid", rs.getString("rsdid"));
							noOfHours = rs.getDouble("noofhours");
							// Single-day lines always report 24 hours, one day and no spare hours,
							// whatever noofhours was read.
							generator.writeStringField("noofhours", String.valueOf(24));
							int days = 1;
							generator.writeStringField("noofdays", String.valueOf(days));
							generator.writeStringField("diffhours", String.valueOf(0));
							
							// Each category is charged its rate once, whichever cycle it has. A
							// ward with a one-time charge of 500 and a daily rate of 1500 gives a
							// rent of 2000 for the day.
							if(rentCycle==0) {
								oneTimeCharges = rs.getDouble("rsr_amount");
								generator.writeStringField("category", rs.getString("rc_rentcatname"));
								generator.writeStringField("amount", String.valueOf(oneTimeCharges));
								totalRentAmount+=oneTimeCharges;
							} else if(rentCycle==1) {
								generator.writeStringField("amount", String.valueOf((rs.getDouble("rsr_amount"))));
								totalRentAmount+=rs.getDouble("rsr_amount");
							}if(rentCycle==2 || rentCycle==3) {
								generator.writeStringField("amount", String.valueOf(rs.getDouble("rsr_amount")));
								totalRentAmount+=rs.getDouble("rsr_amount");
							} 
							generator.writeEndObject();
						}
						rs.close();
						pstmt.close();
						pstmt = null;
					}
					generator.writeEndArray();
				} else {
					// A stay longer than 24 hours is priced shift by shift, and
					// calcAdmissionCharges limits one-time charges to the first cycle 0 row.
					boolean calcAdmissionCharges = true;
					pstmt = conn.prepareStatement(roomRentDetails);
					pstmt.setString(1,branch);
					pstmt.setString(2,code);
					rs = pstmt.executeQuery();
					generator.writeFieldName("rentdetails");
					generator.writeStartArray();
					while (rs.next()) {
						double noOfHours = 0.0,oneTimeCharges=0.0,rentCharges=0.0;
						int rentCycle = rs.getInt("rc_rentcycle");
						// After the first one-time charge, later cycle 0 rows are skipped before
						// anything is written, so they leave no JSON line either.
						if(!calcAdmissionCharges && rentCycle==0)
							continue;
						generator.writeStartObject();
						generator.writeStringField("roomcode", rs.getString("rsd_room_code"));
						generator.writeStringField("roomname", rs.getString("rm_roomname"));
						generator.writeStringField("category", rs.getString("rc_rentcatname"));
						generator.writeStringField("categoryid", rs.getString("rc_rentcatid"));
						generator.writeStringField("rsdid", rs.getString("rsdid"));
						noOfHours = rs.getDouble("noofhours");
						generator.writeStringField("noofhours", String.valueOf(noOfHours));
						int days = 1;
						// The cast binds before %, so hours are truncated to an int first;
						// diffHours is what runs past whole days. 50 hours gives diffHours 2, and
						// days 2 below.
						int diffHours = (int) noOfHours%24;
						if(noOfHours%24>0) {
							days = (int)noOfHours/24;
							// This holds only when the row is the last shift and 2 hours or fewer
							// run past whole days, because the inner test then reduces to
							// diffHours<=2. Those spare hours are dropped from noOfHours, so 50
							// hours becomes 48 and days stays 2.
							if((lastRoomDetailsID == rs.getInt("rsdid") && (lastRoomDetailsID != rs.getInt("rsdid") || diffHours<=2))) {
								noOfHours = noOfHours - diffHours;
							} else if (rentCycle!=1) {
								days++;
							}
						} else
							days = (int) noOfHours/24;
						// Cycle 3 recounts days by rounding the possibly trimmed hours up, with 1
						// day for 24 hours or less: 48 hours gives 2, 50 gives 3 and 10 gives 1.
						if(rentCycle==3) {
							if(noOfHours>24) {
								days = (int) noOfHours/24;
								if(noOfHours%24>0)
									days++;
							} else
								days = 1;
						}
						// diffhours keeps the spare hours as read, even when they were trimmed
						// from noOfHours above.
						generator.writeStringField("diffhours", String.valueOf(diffHours));
						System.out.println("noofdays"+days+" noofhours"+noOfHours);
						generator.writeStringField("noofdays", String.valueOf(days));
						// The first cycle 0 row is charged its flat rate once and turns the flag
						// off.
						if(calcAdmissionCharges && rentCycle==0) {
							oneTimeCharges = rs.getDouble("rsr_amount");
							generator.writeStringField("amount", String.valueOf(oneTimeCharges));
							totalRentAmount+=oneTimeCharges;
							calcAdmissionCharges = false;
						} else if(rentCycle==1) {
							// Cycle 1 rates are per 24 hours and are charged pro rata on the hours
							// left after any trim: a rate of 2400 over 30 hours gives 3000.
							generator.writeStringField("amount", String.valueOf((rs.getDouble("rsr_amount")/24)*noOfHours));
							System.out.println(((rs.getDouble("rsr_amount")/24)*noOfHours));
							totalRentAmount+=(rs.getDouble("rsr_amount")/24)*noOfHours;
						} if(rentCycle==2 || rentCycle==3) {
							if(noOfHours<24) {
								generator.writeStringField("amount", String.valueOf(rs.getDouble("rsr_amount")));
								totalRentAmount+=rs.getDouble("rsr_amount");
							}else {
								generator.writeStringField("amount", String.valueOf(rs.getDouble("rsr_amount")*days));
								totalRentAmount+=rs.getDouble("rsr_amount")*days;
							}
						}
						generator.writeEndObject();
					}
					pstmt.close();
					rs.close();
					// Cycle 2 categories are charged once for the whole stay through the last
					// shift's ward, priced on totalHours rather than per shift.
					pstmt = conn.prepareStatement(roomChargesDetails);
					pstmt.setString(1,branch);
					pstmt.setString(2,code);
					pstmt.setInt(3,lastRoomDetailsID);
					rs = pstmt.executeQuery();
					while (rs.next()) {
						int days = 1;
						// Part days count only beyond 2 hours: 74 hours gives 3 days, 75 gives 4
						// and 72 gives 3.
						int diffHours = totalHours%24;
						int rentCycle = rs.getInt("rc_rentcycle");
						if(totalHours%24>0) {
							days = totalHours/24;
							if(diffHours>2)
								days++;
						} else
							days = totalHours/24;
						if(rentCycle==3) {
							if(totalHours>24) {
								days = totalHours/24;
								if(totalHours%24>0)
									days++;
							} else
								days = 1;
						}
						generator.writeStartObject();
						generator.writeStringField("roomcode", "0");
						generator.writeStringField("roomname", "Overall");
						generator.writeStringField("category", rs.getString("rc_rentcatname"));
						generator.writeStringField("categoryid", rs.getString("rc_rentcatid"));
						generator.writeStringField("rsdid", rs.getString("rsdid"));
						generator.writeStringField("noofhours", String.valueOf(totalHours));
						
						System.out.println("noofdays"+days+" noofhours"+totalHours);
						generator.writeStringField("noofdays", String.valueOf(days));
						generator.writeStringField("diffhours", String.valueOf(diffHours));
						
						generator.writeStringField("amount", String.valueOf((rs.getDouble("rsr_amount") * days)));
						totalRentAmount+=rs.getDouble("rsr_amount")*days;
						generator.writeEndObject();
					}
					generator.writeEndArray();
					pstmt.close();
					rs.close();
				}
			} else {
				// Manual rents go under rents_data instead of rentdetails, with hours shown as
				// days times 24. Their amounts are only written; totalRentAmount is not changed on
				// this path, so the totals below leave them out.
				generator.writeFieldName("rents_data");
				generator.writeStartArray();
				pstmt = conn.prepareStatement(manualRentDetails);
				pstmt.setString(1,branch);
				pstmt.setString(2,code);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					generator.writeStartObject();
					generator.writeStringField("roomcode", rs.getString("pr_roomcode"));
					generator.writeStringField("roomname", rs.getString("rm_roomname"));
					generator.writeStringField("category", rs.getString("rc_rentcatname"));
					generator.writeStringField("categoryid", rs.getString("pr_rentcatid"));
					generator.writeStringField("rsdid", "0");
					generator.writeStringField("rate", rs.getString("pr_room_rent"));
					generator.writeStringField("noofdays", rs.getString("ndays"));
					generator.writeStringField("noofhours", String.valueOf(rs.getInt("ndays")*24));
					generator.writeStringField("diffhours", String.valueOf(0));
					// Here amount is formatted with two decimals. The calculated paths instead
					// write String.valueOf of the raw double, such as 1500.0.
					generator.writeStringField("amount", formatNumber.get().format(rs.getDouble("amount")));
					generator.writeEndObject();
				}
				generator.writeEndArray();
				pstmt.close();
				rs.close();
			}
			// bills start
			pstmt = conn.prepareStatement(labBillDetails);
			pstmt.setString(1, branch);
			pstmt.setString(2, code);
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			generator.writeFieldName("labbills");
			generator.writeStartArray();
			// Every column is copied under its label, while billamount and received feed the lab
			// total and the amount already paid.
			while (rs.next()) {
				generator.writeStartObject();
				for(int i=1; i<=rsmd.getColumnCount();i++){
					generator.writeStringField(rsmd.getColumnLabel(i), rs.getString(i));
					if("billamount".equals(rsmd.getColumnLabel(i)))
						totalLabAmount+=rs.getDouble(i);
					else if("received".equals(rsmd.getColumnLabel(i)))
						totalBillReceived+=rs.getDouble(i);
				}
				generator.writeEndObject();
			}
			generator.writeEndArray();
			pstmt = conn.prepareStatement(advanceBillDetails);
			pstmt.setString(1, branch);
			pstmt.setString(2, code);
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			generator.writeFieldName("advancebills");
			generator.writeStartArray();
			while (rs.next()) {
				generator.writeStartObject();
				for(int i=1; i<=rsmd.getColumnCount();i++){
					generator.writeStringField(rsmd.getColumnLabel(i), rs.getString(i));
					// The bill's unit type decides where its amount goes: type 3 adds to
					// co-payment, and anything else from this query, type 0, adds to advance.
					if("billamount".equals(rsmd.getColumnLabel(i))) {
						if(rs.getInt("bum_type")==3)
							totalCoPayment+=rs.getDouble(i);
						else
							totalAdvanceAmount+=rs.getDouble(i);
					}
				}
				generator.writeEndObject();
			}
			generator.writeEndArray();
			pstmt = conn.prepareStatement(doctorBillDetails);
			pstmt.setString(1, branch);
			pstmt.setString(2, code);
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			generator.writeFieldName("professionalbills");
			generator.writeStartArray();
			while (rs.next()) {
				generator.writeStartObject();
				for(int i=1; i<=rsmd.getColumnCount();i++){
					generator.writeStringField(rsmd.getColumnLabel(i), rs.getString(i));
					// Professional fees and what has been received against them are summed
					// separately; their difference becomes professionalbalance.
					if("billamount".equals(rsmd.getColumnLabel(i)))
						totalDoctorFees+=rs.getDouble(i);
					else if("received".equals(rsmd.getColumnLabel(i)))
						totalDoctorReceived+=rs.getDouble(i);
				}
				generator.writeEndObject();
			}
			generator.writeEndArray();
			pstmt = conn.prepareStatement(selectOutstanding);
			// The pharmacy account reference is the patient code prefixed with "IP".
			pstmt.setString(1, "IP"+code);
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			generator.writeFieldName("pharmacybills");
			generator.writeStartArray();
			while (rs.next()) {
				generator.writeStartObject();
				for(int i=1; i<=rsmd.getColumnCount();i++){
					generator.writeStringField(rsmd.getColumnLabel(i), rs.getString(i));
					// Type P rows subtract their bill amount from the pharmacy total and all other
					// types add it, while the balance column adds for every type. The first else
					// pairs with the P test and the second with the billamount test.
					if("billamount".equals(rsmd.getColumnLabel(i)))
						if("P".equals(rs.getString("osd_type")))
							totalPharmacyAmount-=(rs.getDouble(i));
						else
							totalPharmacyAmount+=(rs.getDouble(i));
					else if("balance".equals(rsmd.getColumnLabel(i)))
						if("P".equals(rs.getString("osd_type")))
							totalPharmacyBalance+=(rs.getDouble(i));
						else
							totalPharmacyBalance+=rs.getDouble(i);
				}
				generator.writeEndObject();
			}
			generator.writeEndArray();
			// Gross charges are lab, pharmacy, rent and professional; advance, co-pay and discount
			// stay out of it. The lab balance is lab billed less everything received, sponsor
			// amounts included.
			totalAmount = (totalLabAmount+totalPharmacyAmount+totalRentAmount+totalDoctorFees);
			totalLabBillsBalance = totalLabAmount-totalBillReceived;
			generator.writeStringField("totalamt", formatNumber.get().format(totalAmount));
			generator.writeStringField("totalrent", formatNumber.get().format(totalRentAmount));
			generator.writeStringField("totallab", formatNumber.get().format(totalLabAmount));
			generator.writeStringField("totalpharmacy", formatNumber.get().format(totalPharmacyAmount));
			generator.writeStringField("pharmacybalance", formatNumber.get().format(totalPharmacyBalance));
			generator.writeStringField("labbalance", formatNumber.get().format(totalLabBillsBalance));
			generator.writeStringField("advanceamount", formatNumber.get().format(totalAdvanceAmount));
			generator.writeStringField("copayamount", formatNumber.get().format(totalCoPayment));
			generator.writeStringField("totalprofessional", formatNumber.get().format(totalDoctorFees));
			generator.writeStringField("professionalbalance", formatNumber.get().format(totalDoctorFees-totalDoctorReceived));
			generator.writeStringField("totaldiscount", formatNumber.get().format(totalDiscount));
			// Sponsored patients do not have their advance taken off the payable. With lab balance
			// 200, pharmacy balance 300, rent 1000, fees 500, co-pay 100, fees received 200,
			// discount 50 and advance 400, a sponsored patient owes 1650 and any other 1250.
			if(isSponsor) {
				generator.writeStringField("totalpayable", formatNumber.get().format((totalLabBillsBalance+totalPharmacyBalance+totalRentAmount+totalDoctorFees)-totalCoPayment-totalDoctorReceived-totalDiscount));
			} else {
				generator.writeStringField("totalpayable", formatNumber.get().format((totalLabBillsBalance+totalPharmacyBalance+totalRentAmount+totalDoctorFees)-totalAdvanceAmount-totalCoPayment-totalDoctorReceived-totalDiscount));
			}
			generator.writeEndObject();
			// Closing the generator flushes its buffer into the writer; before this the writer may
			// not hold the whole object.
			generator.close();
		} catch (Exception e) {
			// Exceptions are printed and swallowed, so callers only see a short or empty string.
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
			} catch (SQLException  esql) { 
				esql.printStackTrace();
			}  
		}
		return writer.toString();
	}
	
	/**
	 * Builds the printable bill of a stored discharge from its header and detail rows. Line items
	 * go into one dischargedetails array in a fixed order: rent lines, per-unit bill totals,
	 * itemised bill lines, then pharmacy and amenity lines when above 0. Apart from the rent
	 * lines, totals come from the stored header figures, not from the listed lines.
	 */
	public static String getDischargePrint(String dhNo ,String branch) {
		StringWriter writer = new StringWriter();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		double totalLab = 0.0,totalPharmacy = 0.0,totalAdvance = 0.0,totalAmount=0.0,totalProfessional=0.0,servChgAmount=0.0,totalCoPayment=0.0,totalAllBillAmount=0.0;
		double totalLabBalance = 0.0,totalPharmacyBalance=0.0,totalProfessionalBalance=0.0,totalDiscount=0.0;
		int totalDays = 0;
		try {
			conn = DatabaseUtil.getConnection();
			writer = new StringWriter();
			JsonFactory factory = new JsonFactory();
			JsonGenerator generator = factory.createJsonGenerator(writer);
			generator.writeStartObject();
			generator.writeStringField("type", "DBILL");
			pstmt = conn.prepareStatement(getDischargeHeader);
			pstmt.setString(1,branch);
			pstmt.setString(2,dhNo);
			rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			
			// Every header column is copied out, and the ones needed for the totals are kept as
			// doubles along the way.
			if(rs.next()) {
				for(int i=1; i<=rsmd.getColumnCount();i++){
					generator.writeStringField(rsmd.getColumnLabel(i), rs.getString(i));
				    if("dh_lab_balance".equals(rsmd.getColumnLabel(i)))
				    	totalLabBalance = rs.getDouble("dh_lab_balance");
				    else if("dh_professional_balance".equals(rsmd.getColumnLabel(i)))
				    	totalProfessionalBalance = rs.getDouble("dh_professional_balance");
				    else if("dh_pharmacy_balance".equals(rsmd.getColumnLabel(i)))
				    	totalPharmacyBalance = rs.getDouble("dh_pharmacy_balance");
				    else if("dh_total_pharmacy".equals(rsmd.getColumnLabel(i)))
				    	totalPharmacy = rs.getDouble("dh_total_pharmacy");
				    else if("dh_total_advance".equals(rsmd.getColumnLabel(i)))
				    	totalAdvance = rs.getDouble("dh_total_advance");
				    else if("dh_total_copay".equals(rsmd.getColumnLabel(i)))
				    	totalCoPayment = rs.getDouble("dh_total_copay");
					else if("dh_total_lab".equals(rsmd.getColumnLabel(i)))
						totalLab = rs.getDouble("dh_total_lab");
					else if("dh_professional_charges".equals(rsmd.getColumnLabel(i)))
						totalProfessional = rs.getDouble("dh_professional_charges");
					else if("srvchgamount".equals(rsmd.getColumnLabel(i)))
						servChgAmount = rs.getDouble("srvchgamount");
					else if("dh_total_discount".equals(rsmd.getColumnLabel(i)))
						totalDiscount = rs.getDouble("dh_total_discount");
				}
			}
			rs.close();
			pstmt.close();
			generator.writeFieldName("dischargedetails");
			generator.writeStartArray();
			pstmt = conn.prepareStatement(getDischargeDetail);
			pstmt.setString(1,branch);
			pstmt.setString(2,dhNo);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				generator.writeStartObject();
				int rentCycle = rs.getInt("rc_rentcycle");
				int noofhours = rs.getInt("dd_noofhours");
				// Cycle 0 prints as 1 X its amount.
				if(rentCycle==0){
					generator.writeStringField("category", rs.getString("rc_rentcatname")+" (1 X "+formatNumber.get().format(rs.getDouble("amount"))+") ");
					generator.writeStringField("amount", formatNumber.get().format(rs.getDouble("amount")));
				} else if(rentCycle==1){
					// Cycle 1 prints the room, category, stored days and spare hours and the rate
					// from the room's split rates, such as "room category (2 days 5 hrs X
					// 1500.00)". A missing rate prints as .00.
					generator.writeStringField("category", rs.getString("roomname") + " "+ rs.getString("rc_rentcatname")+" ("+rs.getInt("dd_noofdays")+" days "+rs.getInt("dd_diffhours")+ " hrs X "+formatNumber.get().format(rs.getDouble("rsr_amount"))+") ");
					generator.writeStringField("amount", formatNumber.get().format(rs.getDouble("amount")));
				} else if(rentCycle==2 || rentCycle==3){
					// Cycle 2 and 3 show the per-day figure as the stored amount divided by the
					// stored days, so 4500 over 3 days prints 1500.00. The division is in double,
					// so 0 days gives infinity or NaN instead of an exception. Lines with any
					// other cycle still add to the totals but print an empty object.
					generator.writeStringField("category", rs.getString("rc_rentcatname")+" ["+rs.getString("roomname")+"] ("+rs.getInt("dd_noofdays")+" days X "+formatNumber.get().format(rs.getDouble("amount")/rs.getInt("dd_noofdays"))+") ");
					generator.writeStringField("amount", formatNumber.get().format(rs.getDouble("amount")));
				}
				generator.writeEndObject();
				// Rent amounts and days add up here; totaldays counts only these rent lines.
				totalAmount+=rs.getDouble("amount");
				totalDays+=rs.getInt("dd_noofdays");
			}
			rs.close();
			pstmt.close();
			pstmt = null;
			
			/************** Bill Details ******************/
			pstmt = conn.prepareStatement(getDischargeBuDetail);
			// Units without a print entry appear as one line each, with their summed amount. These
			// amounts are only shown; none of them is added to totalAmount.
			pstmt.setString(1,branch);
			pstmt.setString(2,dhNo);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				generator.writeStartObject();
				generator.writeStringField("category", rs.getString("bum_buname"));
				generator.writeStringField("amount", formatNumber.get().format((rs.getDouble("amount"))));
				generator.writeEndObject();
			}
			rs.close();
			pstmt.close();
			pstmt = null;

			/*************  Bill In Details *************/
			pstmt = conn.prepareStatement(getDischargeBuBillInDetail);
			pstmt.setString(1,branch);
			pstmt.setString(2,dhNo);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				generator.writeStartObject();
				// A print rate of 0 shows the item name alone. Otherwise quantity and rate are
				// added, as in "name ( 2 X 350.00) ".
				if(rs.getInt("printrate")==0)
					generator.writeStringField("category", rs.getString("itemname"));
				else
					generator.writeStringField("category", rs.getString("itemname")+" ( "+rs.getInt("testqty")+" X "+formatNumber.get().format(rs.getDouble("testrate"))+") ");
				generator.writeStringField("amount", formatNumber.get().format(rs.getDouble("amount")));
				generator.writeEndObject();
			}
			rs.close();
			pstmt.close();
			pstmt = null;
			// Pharmacy and amenity charges exist only as header totals, so they get their own
			// lines, and only when above 0.
			if(totalPharmacy>0) {
				generator.writeStartObject();
				generator.writeStringField("category", "Pharmacy Charges");
				generator.writeStringField("amount", formatNumber.get().format(totalPharmacy));
				generator.writeEndObject();
			}
			if(servChgAmount>0) {
				generator.writeStartObject();
				generator.writeStringField("category", "Amenity Charges");
				generator.writeStringField("amount", formatNumber.get().format(servChgAmount));
				generator.writeEndObject();
			}
			generator.writeEndArray();
			// The total is the stored rent lines plus the header's pharmacy, lab, professional and
			// service charge. With rent 3000, pharmacy 800, lab 1000, professional 500 and service
			// 100, it is 5400.
			totalAmount+=totalPharmacy+totalLab+totalProfessional+servChgAmount;
			// Cash bills are the parts already paid: total less balance for each of lab, pharmacy
			// and professional. With balances of 200, 300 and 0 on the figures above, this is
			// 800+500+500 = 1800.
			double totalCashBillsPaid = (totalLab-totalLabBalance)+(totalPharmacy-totalPharmacyBalance)+(totalProfessional-totalProfessionalBalance);
			// Net is what remains after advance, cash bills and discount; co-pay is printed but
			// not subtracted. With advance 2000 and discount 100, the example nets 1500.
			double netAmt=totalAmount-totalAdvance-totalCashBillsPaid-totalDiscount;
			generator.writeStringField("totaldays", String.valueOf(totalDays));
			generator.writeStringField("totalamt", formatNumber.get().format(totalAmount));
			generator.writeStringField("totaldiscount", formatNumber.get().format(totalDiscount));
			generator.writeStringField("cashbills", formatNumber.get().format(totalCashBillsPaid));
			generator.writeStringField("advance", formatNumber.get().format(totalAdvance));
			generator.writeStringField("copay", formatNumber.get().format(totalCoPayment));
			generator.writeStringField("netamt", formatNumber.get().format(netAmt));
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
			} catch (SQLException  esql) { 
				esql.printStackTrace();
			}  
		}
		return writer.toString();
	}
	
	/*************** VIEW MODE ************/
	public static String getDischargeView(String branch ,String dhNo) {
		// Shows a saved discharge in the same shape as the live summary: totals straight from the
		// stored header, patient fields, stored rent lines under rentdetails, then the four bill
		// lists queried live for the patient. The arguments come branch first, the reverse of
		// getDischargePrint.
		StringWriter writer = new StringWriter();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		// If no header row is found, patientCode stays "0" and every later query runs for patient
		// code "0".
		String patientCode = "0";
		double totalDays = 0;
		try {
			conn = DatabaseUtil.getConnection();
			writer = new StringWriter();
			JsonFactory factory = new JsonFactory();
			JsonGenerator generator = factory.createJsonGenerator(writer);
			generator.writeStartObject();
			pstmt = conn.prepareStatement(getDischargeHeader);
			pstmt.setString(1,branch);
			pstmt.setString(2,dhNo);
			rs = pstmt.executeQuery();
			
			if(rs.next()) {
					// Stored totals are echoed as saved, with no recalculation, even if the live
					// bill lists below have changed since.
					generator.writeStringField("totalamt", formatNumber.get().format(rs.getDouble("dh_total_amount")));
					generator.writeStringField("totalrent", formatNumber.get().format(rs.getDouble("dh_total_rent")));
					generator.writeStringField("totallab", formatNumber.get().format(rs.getDouble("dh_total_lab")));
					generator.writeStringField("totalpharmacy", formatNumber.get().format(rs.getDouble("dh_total_pharmacy")));
					generator.writeStringField("pharmacybalance", formatNumber.get().format(rs.getDouble("dh_pharmacy_balance")));
					generator.writeStringField("labbalance", formatNumber.get().format(rs.getDouble("dh_lab_balance")));
					generator.writeStringField("advanceamount", formatNumber.get().format(rs.getDouble("dh_total_advance")));
					generator.writeStringField("copayamount", formatNumber.get().format(rs.getDouble("dh_total_copay")));
					generator.writeStringField("totalprofessional", formatNumber.get().format(rs.getDouble("dh_professional_charges")));
					generator.writeStringField("professionalbalance", formatNumber.get().format(rs.getDouble("dh_professional_balance")));
					generator.writeStringField("totalpayable", formatNumber.get().format(rs.getDouble("dh_total_payable")));
					generator.writeStringField("netamount", formatNumber.get().format(rs.getDouble("netamount")));
					generator.writeStringField("srvchgamount", formatNumber.get().format(rs.getDouble("srvchgamount")));
					generator.writeStringField("dischargetime", rs.getString("dischargeddate"));
					patientCode = rs.getString("dh_patient_code");
			}
			rs.close();
			pstmt.close();
			// Patient fields are looked up by the header's patient code, so this must come after
			// the header.
			pstmt = conn.prepareStatement(patientDetails);
			pstmt.setString(1,branch);
			pstmt.setString(2,patientCode);
			rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			
			if(rs.next()) {
				for(int i=1; i<=rsmd.getColumnCount();i++){
					generator.writeStringField(rsmd.getColumnLabel(i), rs.getString(i));
				}
			}
			rs.close();
			pstmt.close();
			/************** RentDeatilis *****************/
			pstmt = conn.prepareStatement(getDischargeDetail);
			pstmt.setString(1,branch);
			pstmt.setString(2,dhNo);
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			generator.writeFieldName("rentdetails");
			generator.writeStartArray();
			while (rs.next()) {
				generator.writeStartObject();
				generator.writeStringField("roomcode", "0");
				// An empty room name comes from the query's ifnull for lines with no room, and is
				// shown as Overall, as in the live summary.
				if("".equals(rs.getString("roomname")))
					generator.writeStringField("roomname", "Overall");
				else
					generator.writeStringField("roomname", rs.getString("roomname"));
				generator.writeStringField("category", rs.getString("rc_rentcatname"));
				// The stored-line query selects no ids, so categoryid and rsdid are written as 0.
				generator.writeStringField("categoryid", "0");
				generator.writeStringField("rsdid", "0");
				generator.writeStringField("noofhours", rs.getString("dd_noofhours"));
				generator.writeStringField("diffhours", rs.getString("dd_diffhours"));
				generator.writeStringField("noofdays", rs.getString("dd_noofdays"));
				generator.writeStringField("amount", rs.getString("amount"));
				generator.writeEndObject();
				// Days add up over every stored line, one-time and overall lines included.
				totalDays+=rs.getDouble("dd_noofdays");
			}
			generator.writeEndArray();
			// formatNumber gives the day count two decimals, so 5 days prints as 5.00.
			generator.writeStringField("totaldays", formatNumber.get().format(totalDays));
			// The bill lists come from the live tables for the patient, not from the discharge,
			// and are copied column by column with no totals.
			pstmt = conn.prepareStatement(labBillDetails);
			pstmt.setString(1, branch);
			pstmt.setString(2, patientCode);
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			generator.writeFieldName("labbills");
			generator.writeStartArray();
			while (rs.next()) {
				generator.writeStartObject();
				for(int i=1; i<=rsmd.getColumnCount();i++){
					generator.writeStringField(rsmd.getColumnLabel(i), rs.getString(i));
				}
				generator.writeEndObject();
			}
			generator.writeEndArray();
			pstmt = conn.prepareStatement(advanceBillDetails);
			pstmt.setString(1, branch);
			pstmt.setString(2, patientCode);
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			generator.writeFieldName("advancebills");
			generator.writeStartArray();
			while (rs.next()) {
				generator.writeStartObject();
				for(int i=1; i<=rsmd.getColumnCount();i++){
					generator.writeStringField(rsmd.getColumnLabel(i), rs.getString(i));
				}
				generator.writeEndObject();
			}
			generator.writeEndArray();
			pstmt = conn.prepareStatement(doctorBillDetails);
			pstmt.setString(1, branch);
			pstmt.setString(2, patientCode);
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			generator.writeFieldName("professionalbills");
			generator.writeStartArray();
			while (rs.next()) {
				generator.writeStartObject();
				for(int i=1; i<=rsmd.getColumnCount();i++){
					generator.writeStringField(rsmd.getColumnLabel(i), rs.getString(i));
				}
				generator.writeEndObject();
			}
			generator.writeEndArray();
			pstmt = conn.prepareStatement(selectOutstanding);
			pstmt.setString(1, "IP"+patientCode);
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			generator.writeFieldName("pharmacybills");
			generator.writeStartArray();
			while (rs.next()) {
				generator.writeStartObject();
				for(int i=1; i<=rsmd.getColumnCount();i++){
					generator.writeStringField(rsmd.getColumnLabel(i), rs.getString(i));
				}
				generator.writeEndObject();
			}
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
			} catch (SQLException  esql) { 
				esql.printStackTrace();
			}  
		}
		return writer.toString();
	}
	
	/**
	 * Formats the absolute gap between two dates as whole hours and leftover minutes, so argument
	 * order does not matter and seconds are dropped. A gap of 205 minutes and 40 seconds gives "3
	 * hour(s) 25 min(s)".
	 */
	public static String getTimeDiff(Date dateOne, Date dateTwo) 
	{
	    long timeDiff = Math.abs(dateOne.getTime() - dateTwo.getTime());

	    // Minutes are the total minutes less the hours already counted, which keeps them in 0 to
	    // 59.
	    return String.format("%d hour(s) %d min(s)", TimeUnit.MILLISECONDS.toHours(timeDiff),
	            TimeUnit.MILLISECONDS.toMinutes(timeDiff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeDiff)));
	}
	
	/**
	 * This refreshes patient_current_balance for one branch in a single transaction. Missing rows
	 * are inserted first so the updates have rows to hit. Inactive patients are marked next, then
	 * pharmacy is written before the bill balances update, because that update reads pcb_total_pharmacy.
	 * Any failure rolls everything back and "Failed" is returned.
	 */
	public static String updatePatientCurrentBalances(String branch) {
		PreparedStatement pstmt = null,updStmt = null;
		ResultSet rs = null;
		Connection conn = null;
		String result = "Failed";
		try {
			conn = DatabaseUtil.getConnection();
			// With auto-commit off, the insert, the status update and both batches form one
			// transaction, committed only at the end.
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(insertPatientBalance);
			pstmt.setString(1,branch);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			pstmt = conn.prepareStatement(inactivePatientBalance);
			pstmt.setString(1,branch);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			
			updStmt = conn.prepareStatement(updPatientPharmacyBalance);
			// The pharmacy query has no branch parameter, so this batch can reach balance rows of
			// other branches too; each update is keyed by the row's own branch and patient.
			pstmt = conn.prepareStatement(pharmacyOutstanding);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				updStmt.clearParameters();
				updStmt.setDouble(1, rs.getDouble("balance"));
				updStmt.setString(2, rs.getString("pam_branchcode"));
				updStmt.setString(3, rs.getString("pam_code"));
				updStmt.addBatch();
			}
			updStmt.executeBatch();
			updStmt.close();
			updStmt = null;
			rs.close();
			pstmt.close();
			pstmt = null;
			updStmt = conn.prepareStatement(updPatientBillBalances);
			pstmt = conn.prepareStatement(allPatientBillDetails);
			pstmt.setString(1,branch);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				// getTotalRent makes its own DatabaseUtil.getConnection call for each patient and
				// throws on failure, so one failing patient rolls back the whole refresh.
				double totalRent = getTotalRent(branch, rs.getString("pam_code"));
				updStmt.clearParameters();
				updStmt.setDouble(1,rs.getDouble("advanceamount"));
				updStmt.setDouble(2,rs.getDouble("investigations"));
				updStmt.setDouble(3,rs.getDouble("professional"));
				// Rent, lab, professional and advance are bound twice: once for their own columns
				// and again for the pcb_total_amount sum.
				updStmt.setDouble(4,totalRent);
				updStmt.setDouble(5,totalRent);
				updStmt.setDouble(6,rs.getDouble("investigations"));
				updStmt.setDouble(7,rs.getDouble("professional"));
				updStmt.setDouble(8,rs.getDouble("advanceamount"));
				updStmt.setString(9, rs.getString("pam_branchcode"));
				updStmt.setString(10, rs.getString("pam_code"));
				updStmt.addBatch();
			}
			updStmt.executeBatch();
			updStmt.close();
			updStmt = null;
			rs.close();
			pstmt.close();
			pstmt = null;
			// Success is reported only after the commit; every earlier exit leaves result as
			// Failed.
			conn.commit();
			result = "Success";
		} catch (Exception e) {
			e.printStackTrace();
			// A failed rollback is ignored, and Failed is still returned.
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException e1) {
				
			}
		} finally {
			try {
				if (conn != null) { 
					conn.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (updStmt != null) {
					updStmt.close();
				}
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException  esql) { 
				esql.printStackTrace();
			}  
		}
		return result;
	}
	
	/**
	 * This computes the same rent total as getDischargeSummary's calculated-rent path without
	 * writing JSON, and it ignores the MRED manual-rent setting. It returns 0 for a patient with
	 * no room shifts; a failure is thrown on, so no partial total is taken for the whole.
	 */
	public static double getTotalRent(String branch ,String code){
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		double totalRentAmount = 0.0;
		try {
			conn = DatabaseUtil.getConnection();
			int totalHours = 0,lastRoomDetailsID = 0;
			/************** Rent Details ******************/
			pstmt = conn.prepareStatement(stayHoursAndLastShift);
			pstmt.setString(1,branch);
			pstmt.setString(2,code);
			rs = pstmt.executeQuery();
			if(rs.next()) {
				totalHours = rs.getInt("totalnoofhours");
				lastRoomDetailsID = rs.getInt("lastID");
			}
			rs.close();
			pstmt.close();
			pstmt = null;
			// The split is the same as in the summary: up to 24 hours is one day in the
			// longest-stay room, otherwise rent is priced per shift plus the stay-wide cycle 2
			// charges. A patient with no shifts takes the first branch and adds nothing.
			if(totalHours<=24) {
				int longestStayRoomCode = 0;
				pstmt = conn.prepareStatement(highestHoursInSingleDayroomRentDetails);
				pstmt.setString(1,branch);
				pstmt.setString(2,code);
				rs = pstmt.executeQuery();
				if(rs.next()) {
					longestStayRoomCode = rs.getInt("rsd_room_code");
				}
				rs.close();
				pstmt.close();
				pstmt = null;
				if(longestStayRoomCode!=0) {
					pstmt = conn.prepareStatement(roomRentDetailsFortheSingleDay);
					pstmt.setString(1,branch);
					pstmt.setString(2,code);
					pstmt.setInt(3,longestStayRoomCode);
					rs = pstmt.executeQuery();
					// Each category adds its rate once, as in the summary's single-day lines; the
					// hours read are not used.
					while (rs.next()) {
						double noOfHours = 0.0,oneTimeCharges=0.0,rentCharges=0.0;
						int rentCycle = rs.getInt("rc_rentcycle");
						noOfHours = rs.getDouble("noofhours");
						int days = 1;
						if(rentCycle==0) {
							oneTimeCharges = rs.getDouble("rsr_amount");
							totalRentAmount+=oneTimeCharges;
						} else if(rentCycle==1) {
							totalRentAmount+=rs.getDouble("rsr_amount");
						}if(rentCycle==2 || rentCycle==3) {
							totalRentAmount+=rs.getDouble("rsr_amount");
						} 
					}
					rs.close();
					pstmt.close();
					pstmt = null;
				}
			} else {
				// Only the first cycle 0 row is charged, and later ones are skipped, as in the
				// summary.
				boolean calcAdmissionCharges = true;
				pstmt = conn.prepareStatement(roomRentDetails);
				pstmt.setString(1,branch);
				pstmt.setString(2,code);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					double noOfHours = 0.0,oneTimeCharges=0.0,rentCharges=0.0;
					int rentCycle = rs.getInt("rc_rentcycle");
					if(!calcAdmissionCharges && rentCycle==0)
						continue;
					noOfHours = rs.getDouble("noofhours");
					int days = 1;
					int diffHours = (int) noOfHours%24;
					if(noOfHours%24>0) {
						days = (int)noOfHours/24;
						// As in the summary, the last shift drops its spare hours when there are 2
						// or fewer. Other shifts with spare hours round days up unless the cycle
						// is 1.
						if((lastRoomDetailsID == rs.getInt("rsdid") && (lastRoomDetailsID != rs.getInt("rsdid") || diffHours<=2))) {
							noOfHours = noOfHours - diffHours;
						} else if (rentCycle!=1) {
							days++;
						}
					} else
						days = (int) noOfHours/24;
					if(rentCycle==3) {
						if(noOfHours>24) {
							days = (int) noOfHours/24;
							if(noOfHours%24>0)
								days++;
						} else
							days = 1;
					}
					if(calcAdmissionCharges && rentCycle==0) {
						oneTimeCharges = rs.getDouble("rsr_amount");
						totalRentAmount+=oneTimeCharges;
						calcAdmissionCharges = false;
					} else if(rentCycle==1) {
						totalRentAmount+=(rs.getDouble("rsr_amount")/24)*noOfHours;
					} if(rentCycle==2 || rentCycle==3) {
						if(noOfHours<24) {
							totalRentAmount+=rs.getDouble("rsr_amount");
						}else {
							totalRentAmount+=rs.getDouble("rsr_amount")*days;
						}
					}
				}
				pstmt.close();
				rs.close();
				// Cycle 2 is charged for the last shift's ward, priced on the whole stay's hours,
				// with part days counted only past 2 hours.
				pstmt = conn.prepareStatement(roomChargesDetails);
				pstmt.setString(1,branch);
				pstmt.setString(2,code);
				pstmt.setInt(3,lastRoomDetailsID);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					int days=1;
					int diffHours = totalHours%24;
					int rentCycle = rs.getInt("rc_rentcycle");
					if(totalHours%24>0) {
						days = totalHours/24;
						if(diffHours>2)
							days++;
					} else
						days = totalHours/24;
					if(rentCycle==3) {
						if(totalHours>24) {
							days = totalHours/24;
							if(totalHours%24>0)
								days++;
						} else
							days = 1;
					}
					totalRentAmount+=rs.getDouble("rsr_amount")*days;
				}
				pstmt.close();
				rs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrowing lets updatePatientCurrentBalances roll back rather than store a partial
			// rent.
			throw new RuntimeException(e);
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
			} catch (SQLException  esql) { 
				esql.printStackTrace();
			}  
		}
		return totalRentAmount;
	}
	
	/**
	 * Discharge time from a patient's discharge header, found by patient code. The joins only
	 * filter, and if a patient has several headers the first row returned is used.
	 */
	private static final String getDischargeSummaryHeader = "SELECT d.dh_patient_code," +
			"DATE_FORMAT(pm.pam_discharged_date,'%d/%m/%Y %h:%i %p') dischargeddate " +
			"FROM discharge_header d " +
			"inner join patient_master pm on pm.pam_branchcode=d.dh_branchcode and pm.pam_code=d.dh_patient_code " +
			"inner join branch_master b on pm.pam_branchcode=b.branchcode " +
			"inner join room_master r on r.rm_branchcode=pm.pam_branchcode and r.rm_code=pm.pam_roomno " +
			"inner join doctor_master cdr on cdr.dr_code=pm.pam_consulting_dr " +
			"inner join doctor_master rdr on rdr.dr_code=pm.pam_referral_dr " +
			"left join ins_company_master ic on ic.icm_code=pm.pam_sponsor_code " +
			"WHERE d.dh_branchcode=? and d.dh_patient_code=?";
	/**
	 * Loads the clinical discharge notes for editing: discharge time, patient fields, the summary
	 * text fields and four grids. The text fields and grid columns use the keys that saveSummary
	 * reads. Rows that do not exist simply leave their fields out or their grids empty.
	 */
	public static String getDischargeSummaryEntry(String branch ,String patientCode) {
		StringWriter writer = new StringWriter();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		String code = "0";
		String refCode = "0";
		try {
			conn = DatabaseUtil.getConnection();
			writer = new StringWriter();
			JsonFactory factory = new JsonFactory();
			JsonGenerator generator = factory.createJsonGenerator(writer);
			generator.writeStartObject();
			pstmt = conn.prepareStatement(getDischargeSummaryHeader);
			pstmt.setString(1,branch);
			pstmt.setString(2,patientCode);
			rs = pstmt.executeQuery();
			// Only the discharge time is taken from the header; with no header row the field is
			// left out.
			if(rs.next()) {
				generator.writeStringField("dischargetime", rs.getString("dischargeddate"));
			}
			rs.close();
			pstmt.close();
			pstmt = conn.prepareStatement(patientDetails);
			pstmt.setString(1,branch);
			pstmt.setString(2,patientCode);
			rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			
			if(rs.next()) {
				for(int i=1; i<=rsmd.getColumnCount();i++){
					generator.writeStringField(rsmd.getColumnLabel(i), rs.getString(i));
				}
				refCode=rs.getString("refcode");
			}
			rs.close();
			pstmt.close();
			pstmt = conn.prepareStatement(dischargeSummary);
			pstmt.setString(1,branch);
			pstmt.setString(2,patientCode);
			rs = pstmt.executeQuery();
			// With no saved summary, none of these keys appear in the output.
			if(rs.next()) {
				generator.writeStringField("reason", rs.getString("ds_reasons"));
				generator.writeStringField("finding", rs.getString("ds_findings"));
				generator.writeStringField("diagnose", rs.getString("ds_diagnose"));
				generator.writeStringField("procedure", rs.getString("ds_procedures"));
				generator.writeStringField("instructions", rs.getString("ds_specialins"));
				generator.writeStringField("emergencynotes", rs.getString("ds_urgent_care"));
				generator.writeStringField("contact", rs.getString("ds_urgent_contact"));
				generator.writeStringField("dos", rs.getString("ds_dos"));
				generator.writeStringField("opinionconsultant1", rs.getString("ds_opinion1"));
				generator.writeStringField("opinionconsultant2", rs.getString("ds_opinion2"));
				generator.writeStringField("opinionconsultant3", rs.getString("ds_opinion3"));
				generator.writeStringField("referraldoctor", rs.getString("ds_referral_doctor"));
				generator.writeStringField("anaesthetist", rs.getString("ds_anaesthetist"));
				generator.writeStringField("reviewafter", rs.getString("ds_reviewafter"));
				generator.writeStringField("dischargecondnotes", rs.getString("ds_dischargecondition"));
				generator.writeStringField("specialistopinion", rs.getString("ds_specialopinion"));
				generator.writeStringField("admissionbp", rs.getString("ds_admissionbp"));
				generator.writeStringField("admissionpr", rs.getString("ds_admissionpr"));
				generator.writeStringField("admissionspo", rs.getString("ds_admissionspo"));
				generator.writeStringField("admissiontemp", rs.getString("ds_admissiontemp"));
				generator.writeStringField("dischargebp", rs.getString("ds_dischargebp"));
				generator.writeStringField("dischargepr", rs.getString("ds_dischargepr"));
				generator.writeStringField("dischargespo", rs.getString("ds_dischargespo"));
				generator.writeStringField("dischargetemp", rs.getString("ds_dischargetemp"));
				generator.writeStringField("specialistopinion1", rs.getString("ds_specialopinion1"));
				generator.writeStringField("specialistopinion2", rs.getString("ds_specialopinion2"));
				generator.writeStringField("icdcodes", rs.getString("ds_icdcodes"));
				generator.writeStringField("admissiontem", rs.getString("ds_tem"));
				generator.writeStringField("admissionrr", rs.getString("ds_rr"));
				generator.writeStringField("complaints", rs.getString("ds_complaints"));
				generator.writeStringField("pasthistory", rs.getString("ds_pasthistory"));
				generator.writeStringField("examination", rs.getString("ds_examination"));
			}
			rs.close();
			pstmt.close();
			pstmt = conn.prepareStatement(investigations);
			pstmt.setString(1,branch);
			pstmt.setString(2,patientCode);
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			generator.writeFieldName("investigationgrid_data");
			generator.writeStartArray();
			while (rs.next()) {
				generator.writeStartObject();
				generator.writeStringField("isno", rs.getString("did_sno"));
				generator.writeStringField("investigation", rs.getString("did_investigation"));
				generator.writeStringField("results", rs.getString("did_results"));
				generator.writeEndObject();
			}
			generator.writeEndArray();
			pstmt = conn.prepareStatement(dischargeCondinvestigations);
			pstmt.setString(1,branch);
			pstmt.setString(2,patientCode);
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			generator.writeFieldName("discondgrid_data");
			generator.writeStartArray();
			while (rs.next()) {
				generator.writeStartObject();
				generator.writeStringField("dcsno", rs.getString("dcd_sno"));
				generator.writeStringField("conditionname", rs.getString("dcd_investigation"));
				generator.writeStringField("condresults", rs.getString("dcd_results"));
				generator.writeEndObject();
			}
			generator.writeEndArray();
			System.out.println(refCode);
			int sn=0;
			pstmt = conn.prepareStatement(dischargeTreatmentDetail);
			pstmt.setString(1,branch);
			pstmt.setString(2,patientCode);
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			generator.writeFieldName("treatmentgrid_data");
			generator.writeStartArray();
			// tsno is renumbered from 1 in dtd_sno order rather than read from the table, and
			// saveSummary stores it back as dtd_sno.
			while (rs.next()) {
				generator.writeStartObject();
				sn++;
				generator.writeStringField("tsno", String.valueOf(sn));
				for(int i=1; i<=rsmd.getColumnCount();i++){
					generator.writeStringField(rsmd.getColumnLabel(i), rs.getString(i));
				}
				generator.writeEndObject();
			}
			generator.writeEndArray();
			pstmt = conn.prepareStatement(dischargeFollowupDetail);
			pstmt.setString(1,branch);
			pstmt.setString(2,patientCode);
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			generator.writeFieldName("followupgrid_data");
			generator.writeStartArray();
			while (rs.next()) {
				generator.writeStartObject();
				for(int i=1; i<=rsmd.getColumnCount();i++){
					generator.writeStringField(rsmd.getColumnLabel(i), rs.getString(i));
				}
				generator.writeEndObject();
			}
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
			} catch (SQLException  esql) { 
				esql.printStackTrace();
			}  
		}
		return writer.toString();
	}
	
	/**
	 * Clinical summary text for one branch and patient; the reader uses only the first row.
	 */
	private static final String dischargeSummary = "select ds_branchcode,ds_patient_code,ds_reasons,ds_findings,"+
			"ds_diagnose,ds_procedures,ds_specialins,ds_urgent_care,ds_urgent_contact,ds_status,ds_dos,ds_opinion1,"+
			"ds_opinion2,ds_opinion3,ds_referral_doctor,ds_anaesthetist,ds_reviewafter,ds_dischargecondition,ds_specialopinion,"+
			"ds_specialopinion1,ds_specialopinion2,ds_admissionbp,ds_admissionpr,ds_admissionspo,ds_admissiontemp,ds_dischargebp,"+
			"ds_dischargepr,ds_dischargespo,ds_dischargetemp,ds_icdcodes,ds_tem,ds_rr,ds_complaints,ds_pasthistory,ds_examination from discharge_summary where ds_branchcode=? and ds_patient_code=?";
	
	private static final String investigations = "select did_branchcode,did_patient_code,did_sno,did_investigation," +
			"did_results from discharge_investigation_detail where did_branchcode=? and did_patient_code=? ";
	
	private static final String dischargeCondinvestigations = "select dcd_branchcode,dcd_patient_code,dcd_sno,dcd_investigation," +
			"dcd_results from discharge_condition_detail where dcd_branchcode=? and dcd_patient_code=? ";
	
	/**
	 * The constant columns give stored treatment rows the shape saveSummary reads back: tselected
	 * 1, billno 0 and bsno 0.
	 */
	private static final String dischargeTreatmentDetail = "select " +
			"1 tselected,0 billno,'' billdate,0 bsno,ifnull(dtd_sno,0) csno,ifnull(dtd_product_code,0) productcode," +
			"dtd_product_name productname,ifnull(dtd_type,'') type,ifnull(dtd_abmeal,'') abmeal," +
			"ifnull(dtd_course1,'') course1," +
			"ifnull(dtd_course2,'') course2," +
			"ifnull(dtd_course3,'') course3," +
			"ifnull(dtd_course4,'') course4," +
			"ifnull(dtd_instructions,'') dtinstructions " +
			"from discharge_treatment_detail td " +
			"where dtd_branchcode=? and dtd_patient_code=? order by dtd_sno";
	
	private static final String dischargeFollowupDetail = "select dfd_sno fsno,dfd_product_code followupcode,dfd_product_name followupname," +
			"dfd_type ftype," +
			"dfd_abmeal fabmeal," +
			"ifnull(dfd_course1,'') fcourse1," +
			"ifnull(dfd_course2,'') fcourse2," +
			"ifnull(dfd_course3,'') fcourse3," +
			"ifnull(dfd_course4,'') fcourse4," +
			"ifnull(dfd_instructions,'') dfinstructions " +
			"from discharge_followup_detail " +
			"where dfd_branchcode=? and dfd_patient_code=? ";
	
	/**
	 * Inserts a summary with ds_status fixed at 1 and ds_added_date from now(). Its placeholders
	 * follow this column list, which differs from the update's order, so saveSummary numbers the
	 * two parameter lists separately.
	 */
	private static final String insertDischargeSummary = "insert into " +
			"discharge_summary(ds_branchcode,ds_patient_code,ds_reasons,ds_findings,ds_diagnose,ds_procedures,ds_specialins,ds_urgent_care," +
			"ds_urgent_contact,ds_status,ds_dos,ds_opinion1,ds_opinion2,ds_opinion3,ds_anaesthetist,ds_reviewafter,ds_dischargecondition," +
			"ds_specialopinion,ds_specialopinion1,ds_specialopinion2,ds_admissionbp,ds_admissionpr,ds_admissionspo," +
			"ds_dischargebp,ds_dischargepr,ds_dischargespo,ds_referral_doctor,ds_admissiontemp,ds_dischargetemp,ds_added_by,ds_added_date,"+
			"ds_icdcodes,ds_tem,ds_rr,ds_complaints,ds_pasthistory,ds_examination) "+
			"values(?,?,?,?,?,?,?,?,?,1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,now(),?,?,?,?,?,?)";
	/**
	 * Updates every text field by branch and patient, stamping the user and now() as the update.
	 */
	private static final String updateDischargeSummary = "update discharge_summary set ds_reasons=?,ds_findings=?,ds_diagnose=?,ds_procedures=?,"+
			"ds_specialins=?,ds_urgent_care=?,ds_urgent_contact=?,ds_dos=?,ds_opinion1=?,ds_opinion2=?,ds_opinion3=?,ds_anaesthetist=?,ds_reviewafter=?,"+
			"ds_dischargecondition=?,ds_specialopinion=?,ds_specialopinion1=?,ds_specialopinion2=?,ds_admissionbp=?,ds_admissionpr=?,"+
			"ds_admissionspo=?,ds_dischargebp=?,ds_dischargepr=?,ds_dischargespo=?,ds_referral_doctor=?,"+
			"ds_admissiontemp=?,ds_dischargetemp=?,ds_updated_by=?,ds_updated_date=now(),ds_icdcodes=?,ds_tem=?,ds_rr=?,ds_complaints=?,ds_pasthistory=?,ds_examination=? where ds_branchcode=? and ds_patient_code=?";
	
	private static final String insertInvestigations = "insert into discharge_investigation_detail(did_branchcode,did_patient_code,did_sno,"+
			"did_investigation,did_results)values(?,?,?,?,?)";
	/**
	 * Each child grid is replaced wholesale: all rows of the patient are deleted, then the grid is
	 * inserted again.
	 */
	private static final String deleteInvestigations = "delete from discharge_investigation_detail where did_branchcode=? and did_patient_code=?";
	
	private static final String insertTreatmentDetail = "insert into discharge_treatment_detail(dtd_branchcode,dtd_patient_code,dtd_sno,"+
			"dtd_billno,dtd_bsno,dtd_product_code,dtd_type,dtd_abmeal,dtd_course1,dtd_course2,dtd_course3,dtd_course4,dtd_selected,dtd_instructions,dtd_product_name)"+
			"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static final String deleteTreatmentDetail = "delete from discharge_treatment_detail where dtd_branchcode=? and dtd_patient_code=? ";

	private static final String insertConditionDetail = "insert into discharge_condition_detail(dcd_branchcode,dcd_patient_code,dcd_sno,"+
			"dcd_investigation,dcd_results) values(?,?,?,?,?)";
	private static final String deleteConditionDetail = "delete from discharge_condition_detail where dcd_branchcode=? and dcd_patient_code=?";
	
	private static final String insertFollowupDetail = "insert into discharge_followup_detail(dfd_branchcode,dfd_patient_code,dfd_sno,"+
			"dfd_product_code,dfd_product_name,dfd_type,dfd_abmeal,dfd_course1,dfd_course2,dfd_course3,dfd_course4,dfd_instructions) "+
			"values(?,?,?,?,?,?,?,?,?,?,?,?)";
	private static final String deleteFollowupDetail = "delete from discharge_followup_detail where dfd_branchcode=? and dfd_patient_code=? ";
	
	/**
	 * Saves the clinical summary and its four grids in one transaction: upsert the summary row,
	 * then delete and reinsert investigations, treatments, follow-ups and conditions. data must
	 * carry branchcode, patientcode, user_id and the text fields as Strings, and the four grids as
	 * ArrayLists of HashMaps. A missing grid or a value of another type throws, which rolls
	 * everything back and returns the error JSON.
	 */
	public String saveSummary(String operation,Map<String, Object> data){
		String result="";
		Connection conn = null;
		PreparedStatement pstmtInsert=null,pstmt = null;
		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);

			pstmt = conn.prepareStatement(updateDischargeSummary);
				pstmt.setString(1, (String) data.get("reason"));
				pstmt.setString(2, (String) data.get("finding"));
				pstmt.setString(3, (String) data.get("diagnose"));
				pstmt.setString(4, (String) data.get("procedure"));
				pstmt.setString(5, (String) data.get("instructions"));
				pstmt.setString(6, (String) data.get("emergencynotes"));
				pstmt.setString(7, (String) data.get("contact"));
				pstmt.setString(8, (String) data.get("dos"));
				pstmt.setString(9, (String) data.get("opinionconsultant1"));
				pstmt.setString(10, (String) data.get("opinionconsultant2"));
				pstmt.setString(11, (String) data.get("opinionconsultant3"));
				pstmt.setString(12, (String) data.get("anaesthetist"));
				pstmt.setString(13, (String) data.get("reviewafter"));
				pstmt.setString(14, (String) data.get("dischargecondnotes"));
				pstmt.setString(15, (String) data.get("specialistopinion"));
				pstmt.setString(16, (String) data.get("specialistopinion1"));
				pstmt.setString(17, (String) data.get("specialistopinion2"));
				pstmt.setString(18, (String) data.get("admissionbp"));
				pstmt.setString(19, (String) data.get("admissionpr"));
				pstmt.setString(20, (String) data.get("admissionspo"));
				pstmt.setString(21, (String) data.get("dischargebp"));
				pstmt.setString(22, (String) data.get("dischargepr"));
				pstmt.setString(23, (String) data.get("dischargespo"));
				pstmt.setString(24, (String) data.get("referraldoctor"));
				pstmt.setString(25, (String) data.get("admissiontemp"));
				pstmt.setString(26, (String) data.get("dischargetemp"));
				pstmt.setString(27, (String) data.get("user_id"));
				pstmt.setString(28, (String) data.get("icdcodes"));
				pstmt.setString(29, (String) data.get("admissiontem"));
				pstmt.setString(30, (String) data.get("admissionrr"));
				pstmt.setString(31, (String) data.get("complaints"));
				pstmt.setString(32, (String) data.get("pasthistory"));
				pstmt.setString(33, (String) data.get("examination"));
				pstmt.setString(34, (String) data.get("branchcode"));
				pstmt.setString(35, (String) data.get("patientcode"));
			int r= pstmt.executeUpdate();
			// No row updated means there is no summary yet, so a first save inserts and later
			// saves update.
			if(r==0){
				pstmtInsert = conn.prepareStatement(insertDischargeSummary);
				pstmtInsert.setString(1, (String) data.get("branchcode"));
				pstmtInsert.setString(2, (String) data.get("patientcode"));
				pstmtInsert.setString(3, (String) data.get("reason"));
				pstmtInsert.setString(4, (String) data.get("finding"));
				pstmtInsert.setString(5, (String) data.get("diagnose"));
				pstmtInsert.setString(6, (String) data.get("procedure"));
				pstmtInsert.setString(7, (String) data.get("instructions"));
				pstmtInsert.setString(8, (String) data.get("emergencynotes"));
				pstmtInsert.setString(9, (String) data.get("contact"));
				pstmtInsert.setString(10, (String) data.get("dos"));
				pstmtInsert.setString(11, (String) data.get("opinionconsultant1"));
				pstmtInsert.setString(12, (String) data.get("opinionconsultant2"));
				pstmtInsert.setString(13, (String) data.get("opinionconsultant3"));
				pstmtInsert.setString(14, (String) data.get("anaesthetist"));
				pstmtInsert.setString(15, (String) data.get("reviewafter"));
				pstmtInsert.setString(16, (String) data.get("dischargecondnotes"));
				pstmtInsert.setString(17, (String) data.get("specialistopinion"));
				pstmtInsert.setString(18, (String) data.get("specialistopinion1"));
				pstmtInsert.setString(19, (String) data.get("specialistopinion2"));
				pstmtInsert.setString(20, (String) data.get("admissionbp"));
				pstmtInsert.setString(21, (String) data.get("admissionpr"));
				pstmtInsert.setString(22, (String) data.get("admissionspo"));
				pstmtInsert.setString(23, (String) data.get("dischargebp"));
				pstmtInsert.setString(24, (String) data.get("dischargepr"));
				pstmtInsert.setString(25, (String) data.get("dischargespo"));
				pstmtInsert.setString(26, (String) data.get("referraldoctor"));
				pstmtInsert.setString(27, (String) data.get("admissiontemp"));
				pstmtInsert.setString(28, (String) data.get("dischargetemp"));
				pstmtInsert.setString(29, (String) data.get("user_id"));
				pstmtInsert.setString(30, (String) data.get("icdcodes"));
				pstmtInsert.setString(31, (String) data.get("admissiontem"));
				pstmtInsert.setString(32, (String) data.get("admissionrr"));
				pstmtInsert.setString(33, (String) data.get("complaints"));
				pstmtInsert.setString(34, (String) data.get("pasthistory"));
				pstmtInsert.setString(35, (String) data.get("examination"));
				pstmtInsert.executeUpdate();
			}
			pstmt.close();
			pstmt = null;
			
			pstmt = conn.prepareStatement(deleteInvestigations);
			pstmt.setString(1, (String) data.get("branchcode"));
			pstmt.setString(2, (String) data.get("patientcode"));
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			pstmt = conn.prepareStatement(insertInvestigations);
			// An empty grid still runs the delete, so saving an empty list clears that grid.
			ArrayList invList=(ArrayList)data.get("investigationgrid_data");
			int rowCount=invList.size();
			for(int j=0; j<rowCount;j++)
			{
				Map<String, Object> rowData=(HashMap<String, Object>)invList.get(j);
				pstmt.clearParameters();
				pstmt.setString(1, (String) data.get("branchcode"));
				pstmt.setString(2, (String) data.get("patientcode"));
				pstmt.setString(3, (String) rowData.get("isno"));
				pstmt.setString(4, (String) rowData.get("investigation"));
				pstmt.setString(5, (String) rowData.get("results"));
				pstmt.addBatch();
			}
			pstmt.executeBatch();

			pstmt.close();
			pstmt = null;

			pstmt = conn.prepareStatement(deleteTreatmentDetail);
			pstmt.setString(1, (String) data.get("branchcode"));
			pstmt.setString(2, (String) data.get("patientcode"));
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			pstmt = conn.prepareStatement(insertTreatmentDetail);
			ArrayList treatmentList=(ArrayList)data.get("treatmentgrid_data");
			rowCount=treatmentList.size();
			for(int j=0; j<rowCount;j++)
			{
				Map<String, Object> rowData=(HashMap<String, Object>)treatmentList.get(j);
				pstmt.clearParameters();
				pstmt.setString(1, (String) data.get("branchcode"));
				pstmt.setString(2, (String) data.get("patientcode"));
				pstmt.setString(3, (String) rowData.get("tsno"));
				pstmt.setString(4, (String) rowData.get("billno"));
				pstmt.setString(5, (String) rowData.get("bsno"));
				pstmt.setString(6, (String) rowData.get("productcode"));
				pstmt.setString(7, (String) rowData.get("type"));
				pstmt.setString(8, (String) rowData.get("abmeal"));
				// Course and selected flags become "1" only for a case-insensitive "true"; null or
				// anything else, including "1", is stored as "0".
				pstmt.setString(9, (Boolean.parseBoolean((String) rowData.get("course1"))?"1":"0"));
				pstmt.setString(10, (Boolean.parseBoolean((String) rowData.get("course2"))?"1":"0"));
				pstmt.setString(11, (Boolean.parseBoolean((String) rowData.get("course3"))?"1":"0"));
				pstmt.setString(12, (Boolean.parseBoolean((String) rowData.get("course4"))?"1":"0"));
				pstmt.setString(13, (Boolean.parseBoolean((String) rowData.get("tselected"))?"1":"0"));
				pstmt.setString(14, (String) rowData.get("dtinstructions"));
				pstmt.setString(15, (String) rowData.get("productname"));
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.close();
			pstmt = null;
			
			pstmt = conn.prepareStatement(deleteFollowupDetail);
			pstmt.setString(1, (String) data.get("branchcode"));
			pstmt.setString(2, (String) data.get("patientcode"));
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			pstmt = conn.prepareStatement(insertFollowupDetail);
			ArrayList fList=(ArrayList)data.get("followupgrid_data");
			rowCount=fList.size();
			for(int j=0; j<rowCount;j++)
			{
				Map<String, Object> rowData=(HashMap<String, Object>)fList.get(j);
				pstmt.clearParameters();
				pstmt.setString(1, (String) data.get("branchcode"));
				pstmt.setString(2, (String) data.get("patientcode"));
				pstmt.setString(3, (String) rowData.get("fsno"));
				pstmt.setString(4, (String) rowData.get("followupcode"));
				pstmt.setString(5, (String) rowData.get("followupname"));
				pstmt.setString(6, (String) rowData.get("ftype"));
				pstmt.setString(7, (String) rowData.get("fabmeal"));
				pstmt.setString(8, (Boolean.parseBoolean((String) rowData.get("fcourse1"))?"1":"0"));
				pstmt.setString(9, (Boolean.parseBoolean((String) rowData.get("fcourse2"))?"1":"0"));
				pstmt.setString(10, (Boolean.parseBoolean((String) rowData.get("fcourse3"))?"1":"0"));
				pstmt.setString(11, (Boolean.parseBoolean((String) rowData.get("fcourse4"))?"1":"0"));
				pstmt.setString(12, (String) rowData.get("dfinstructions"));
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.close();
			pstmt = null;
			
			pstmt = conn.prepareStatement(deleteConditionDetail);
			pstmt.setString(1, (String) data.get("branchcode"));
			pstmt.setString(2, (String) data.get("patientcode"));
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			
			pstmt = conn.prepareStatement(insertConditionDetail);
			ArrayList dcList=(ArrayList)data.get("discondgrid_data");
			rowCount=dcList.size();
			for(int j=0; j<rowCount;j++)
			{
				Map<String, Object> rowData=(HashMap<String, Object>)dcList.get(j);
				pstmt.clearParameters();
				pstmt.setString(1, (String) data.get("branchcode"));
				pstmt.setString(2, (String) data.get("patientcode"));
				pstmt.setString(3, (String) rowData.get("dcsno"));
				pstmt.setString(4, (String) rowData.get("conditionname"));
				pstmt.setString(5, (String) rowData.get("condresults"));
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.close();
			pstmt = null;
			// The commit happens only after all four grids are written.
			conn.commit();
			result="{\"result\":\"Success\",\"message\":\"Discharge Summary Successfully Updated\"}";
		} catch (Exception e) {
			// Any failure undoes the summary and every grid change made so far.
			try {
				if (conn != null) { 
					conn.rollback();
				}
			} catch (SQLException  esql) { 
				esql.printStackTrace();
			}  
			e.printStackTrace();
			// The error message is escaped, so quotes or backslashes in it keep the JSON valid.
			result="{\"result\":\"Error\",\"message\":\"Error while saving discharge summary["+new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(e.getMessage())))+"]\"}";
		} finally {
			try {
				if (conn != null) { 
					conn.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException  esql) { 
				esql.printStackTrace();
			}  
		}
		return result;
	}
	
	/**
	 * Clinical requests of a patient, one row per requested test. The left join gives billno 0 for
	 * requests with no lab bill.
	 */
	private static final String ipPatientTests = "SELECT "+
			"crh_bill_no, "+
			"DATE_FORMAT(crh_date,'%d/%m/%Y') crh_date, "+
			"b.buim_itemname, "+
			"ifnull( lbh_no, 0 ) billno, "+
			"h.crh_branchcode "+
			"FROM "+
			"clinical_request_header h "+
			"INNER JOIN clinical_request_detail d ON h.crh_no = d.crd_no "+
			"AND h.crh_bucode = d.crd_bucode "+
			"INNER JOIN bu_itemsmaster b ON d.crd_test_code = b.buim_code "+
			"LEFT JOIN lab_bill_header lh ON lh.lbh_cr_no = h.crh_no "+
			"AND lh.lbh_patient_code = h.crh_patient_code "+
			"WHERE "+
			"h.crh_branchcode=? and h.crh_patient_code =?";
	
	/**
	 * Returns the patient's name and IP number plus one requestdata entry per requested test.
	 * Without a patient row, the name and number are left out but the requests are still listed.
	 */
	public static String getIPPatientTests(String branch ,String patientCode) {
		StringWriter writer = new StringWriter();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			conn = DatabaseUtil.getConnection();
			writer = new StringWriter();
			JsonFactory factory = new JsonFactory();
			JsonGenerator generator = factory.createJsonGenerator(writer);
			generator.writeStartObject();
			pstmt = conn.prepareStatement(patientDetails);
			pstmt.setString(1,branch);
			pstmt.setString(2,patientCode);
			rs = pstmt.executeQuery();
			
			if(rs.next()) {
				generator.writeStringField("patientname", rs.getString("patientname"));
				generator.writeStringField("ipno", rs.getString("ipno"));
			}
			rs.close();
			pstmt.close();
			pstmt = null;
			pstmt = conn.prepareStatement(ipPatientTests);
			pstmt.setString(1,branch);
			pstmt.setString(2,patientCode);
			rs = pstmt.executeQuery();
			generator.writeFieldName("requestdata");
			generator.writeStartArray();
			while (rs.next()) {
				generator.writeStartObject();
				generator.writeStringField("requestno", rs.getString("crh_bill_no"));
				generator.writeStringField("requestdate", rs.getString("crh_date"));
				generator.writeStringField("testname", rs.getString("buim_itemname"));
				generator.writeStringField("branchcode", rs.getString("crh_branchcode"));
				generator.writeStringField("billno", rs.getString("billno"));
				generator.writeEndObject();
			}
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
			} catch (SQLException  esql) { 
				esql.printStackTrace();
			}  
		}
		return writer.toString();
	}
	
	/**
	 * saveSummary is the one instance method, so callers get a new object here to reach it. The
	 * class has no instance fields, so every instance behaves alike.
	 */
	public static DischargeSummary getInstance() {
		return new DischargeSummary();
	}
}
