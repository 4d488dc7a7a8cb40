/*
 * Runs the doctor-facing side of a clinic over JDBC: login, paged listings, recording vitals,
 * notes, fees, tests and prescriptions, and turning pending tests and medicines into bills and
 * sales orders. Listing queries carry $(name) markers and go through getQueryData, which binds the
 * named request values, counts rows, sorts, pages and streams JSON to a writer; the other readers
 * build JSON into a string with a Jackson generator. Each write method opens its own connection,
 * turns auto-commit off, commits at the end and reports a small JSON result string instead of
 * throwing. Pending work is marked by zero: tests with pci_cr_no 0 and prescriptions with
 * pdp_soh_no 0 are picked up by confirmClinicalTests and confirmMedicines, which then stamp the
 * returned bill or order number on them. Visit rows hold a token counter that getAppointment
 * raises to number appointments, and patientFees closes an appointment by setting app_status to 0.
 */
package com.mileria.hms.master;

import com.mileria.core.ui.SaveMasters;
import com.mileria.core.util.DatabaseUtil;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MultivaluedMap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps no state between calls apart from four date formatters; every method opens and closes its
 * own connection, and getInstance returns a new object each time, so formatters are not shared
 * between the instances it hands out.
 */
public class PrescriptionApp {
	

	/**
	 * Doctor login matches email and password exactly; checkUser reads dr_code and dr_name from
	 * the first row.
	 */
	private static final String checkDoctor = "select dr_code,dr_name from doctor_master where dr_email=? and dr_password=?";
	/**
	 * Staff login joins the account to an employee record by user name, so an account without a
	 * matching employee row cannot log in as a user; em_code is aliased user_id for checkUser.
	 */
	private static final String checkNormalUser = "select em_code user_id,user_name from users inner join employee_master em on em.em_user_name=user_name where user_name=? and user_pass=?";
	/**
	 * Finds the visit a doctor is holding right now. The four binds are doctor code, today as
	 * yyyy-MM-dd, and the current timestamp twice, which must lie between dvm_from_time and
	 * dvm_to_time; the visit date comes back as dd/mm/yyyy text.
	 */
	private static final String getHospitalInformation = "select DATE_FORMAT(dvm_date,'%d/%m/%Y') dvm_date,dvm_id,hosp_id,hosp_name from hospital_master h inner join doctor_visit_master v on h.hosp_id=v.dvm_hospital_code and v.dvm_doctor_code=? where dvm_date=? and ?>=dvm_from_time and ?<=dvm_to_time ";
	/**
	 * The $(visitid) marker is not JDBC syntax; getQueryData swaps it for a bound parameter. Only
	 * appointments with app_status 1 are listed, so a patient drops off once patientFees sets the
	 * status to 0.
	 */
	private static final String getPatientList = "select app_id appid,prm_name patientname,prm_code patientcode,prm_age age,prm_gender gender,app_status status,app_token_no tokenno,app_patient_temp temperature,app_patient_bp bp,app_patient_weight weight from patient_registration_master r inner join appointments a on a.app_dvm_id=$(visitid) and r.prm_code=a.app_patient_code where a.app_status=1";
	/**
	 * Shared by patientInitialStatus and patientNotes. The blood-sugar time is a clock time such
	 * as 09:30 AM; it is joined to a fixed day so STR_TO_DATE can parse it with the %h:%i %p
	 * format, and time() then keeps only the time part.
	 */
	private static final String updatePatientInitialInves = "update appointments set app_patient_temp=?,app_patient_bp=?,app_patient_weight=?,app_patient_bs=?,app_patient_pr=?,app_patient_bstime=time(STR_TO_DATE(concat('28/05/2018 ',?), '%d/%m/%Y %h:%i %p')),app_patient_bmi=? where app_id=? and app_patient_code=?";
	/**
	 * pci_status is fixed at 1 and the request time comes from the database clock; pci_cr_no is
	 * not set here, and confirmClinicalTests later selects only rows whose pci_cr_no is 0.
	 */
	private static final String insertPatientTests = "insert into patient_clinical_investigations(pci_date,pci_app_id,pci_doctor_code,pci_patient_code,pci_test_code,pci_notes,pci_status,pci_req_time) values(?,?,?,?,?,?,1,now())";
	/**
	 * pdn_notes and pdn_notes1 are two separate text fields; updatePatientNotes rewrites only
	 * pdn_notes.
	 */
	private static final String insertPatientNotes = "insert into patient_doctor_notes(pdn_date,pdn_app_id,pdn_doctor_code,pdn_patient_code,pdn_notes,pdn_notes1) values(?,?,?,?,?,?)"; 
	/**
	 * Seven binds in column order; patientFees runs this in the same transaction as
	 * updatePatientStatus.
	 */
	private static final String insertPatientFees = "insert into patient_doctor_fees(pdf_date,pdf_app_id,pdf_doctor_code,pdf_patient_code,pdf_status,pdf_amount,pdf_nextvisit) values(?,?,?,?,?,?,?)"; 
	/**
	 * Sixteen binds in exactly the listed column order; patientPrescription maps request keys to
	 * them one by one, so adding a column means changing both places. pdp_soh_no is not set here
	 * and is later matched against 0 by confirmMedicines.
	 */
	private static final String insertPrescription = "insert into patient_doctor_prescription(pdp_date,pdp_app_id,pdp_patient_code,pdp_doctor_code,pdp_medicine_code,pdp_course1,pdp_course2,pdp_course3,pdp_course4,pdp_ABMeal,pdp_numbers,pdp_type,pdp_ifrequired,pdp_ifreqnotes,pdp_total,pdp_medtype)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Each delete needs the row id, patient code and doctor code to match together, so a row is
	 * removed only for the patient and doctor it belongs to; zero matching rows is not treated as
	 * an error.
	 */
	private static final String deletePatientTests = "delete from patient_clinical_investigations where pci_id=? and pci_patient_code=? and pci_doctor_code=? ";
	private static final String deletePatientNotes = "delete from  patient_doctor_notes where pdn_id=? and pdn_patient_code=? and pdn_doctor_code=?"; 
	private static final String deletePatientFees = "delete from patient_doctor_fees where pdf_id=? and pdf_patient_code=? and pdf_doctor_code=?"; 
	private static final String deletePrescription = "delete from patient_doctor_prescription where pdp_id=? and pdp_patient_code=? and pdp_doctor_code=? ";

	
	/**
	 * Queries with $(name) markers are run only through getQueryData, which turns each marker
	 * named in its parameter list into a ? and binds the request value of the same name. Here the
	 * doctor's business units are limited to the given hospital.
	 */
	private static final String getDoctorBU = "select bum_code,bum_buname from bu_master b inner join doctor_bu_map d on b.bum_code=d.dbm_bucode where d.dbm_hospital_code=$(hospitalcode) and d.dbm_doctor_code=$(doctorcode)";
	/**
	 * The search text is bound as a value and joined with % inside SQL, giving a prefix match:
	 * searchTxt "par" matches item names that start with par.
	 */
	private static final String getDoctorBUItems = "select buim_code,buim_itemname from bu_itemsmaster b where b.buim_bucode=$(bucode) and b.buim_itemname like concat($(searchTxt),'%')";
	/**
	 * Same prefix search as the item query, over the doctor's own medicine list.
	 */
	private static final String getDoctorMedicines = "select dmm_id,dmm_medicine_name from doctor_medicine_master m where m.dmm_doctor_code=$(doctorcode) and m.dmm_medicine_name like concat($(searchTxt),'%')";
	/**
	 * Lists only doctors with a non-empty password; ifnull makes a null password count as empty.
	 */
	private static final String getDoctors = "select dr_code,dr_name from doctor_master where ifnull(dr_password,'')<>''";
	/**
	 * Only active visits (dvm_status 1) dated today or later are listed; cancelDoctorVisit hides a
	 * visit by setting its status to 0.
	 */
	private static final String getDoctorVisits = "select dvm_id,DATE_FORMAT(dvm_date,'%d/%m/%Y') visitdate,dvm_token_no tokenno,dvm_doctor_code from doctor_visit_master where dvm_status=1 and dvm_date>=date(now()) and dvm_hospital_code=$(hospitalcode) and dvm_doctor_code=$(doctorcode)";
	private static final String insertDoctorVisit  = "insert into doctor_visit_master(dvm_hospital_code,dvm_branchcode,dvm_date,dvm_doctor_code,dvm_from_time, dvm_to_time,dvm_status,dvm_token_no) values(?,?,?,?,?,?,1,0)";
	private static final String updateDoctorVisit  = "update doctor_visit_master set dvm_status=0 where dvm_id=? and dvm_doctor_code=? ";
	/**
	 * One value is compared with the registration code and the other with the mobile number;
	 * either match is enough, and only active patients who are not admitted are returned.
	 */
	private static final String patientSearch  = "select prm_code,prm_name,prm_gender,prm_age,prm_mobileno,prm_address3,prm_address2,prm_address1 from patient_registration_master where prm_status=1 and prm_admitted=0 and (prm_code=? or prm_mobileno=?) ";
	/**
	 * updateTokenNo and getTokenNo run back to back inside getAppointment's transaction: the
	 * counter is raised first and then read back, so the value read is the token for the new
	 * appointment.
	 */
	private static final String updateTokenNo =  "update doctor_visit_master set dvm_token_no=dvm_token_no+1 where dvm_id=? and dvm_doctor_code=? ";
	private static final String getTokenNo =  "select dvm_token_no from doctor_visit_master where dvm_id=? and dvm_doctor_code=?";
	/**
	 * A new appointment starts with app_status 1, which is what getPatientList filters on.
	 */
	private static final String insertAppointment = "insert into appointments(app_dvm_id,app_token_no,app_patient_code,app_remarks,app_status) values(?,?,?,?,1)";
	/**
	 * Returns at most five appointments of the patient with an id below the current one, newest
	 * first. Notes are joined only for the given doctor; with no note the visit date is used for
	 * pdn_date and blank strings for both note texts. Binds: doctor code, patient code, current
	 * appointment id.
	 */
	private static final String prevDiagnose = "select a.app_id,a.app_patient_code,app_patient_weight prevweight,app_patient_height prevheight,app_patient_temp prevtemp,app_patient_bp prevbp,app_patient_bs prevbs,app_patient_pr prevpr,DATE_FORMAT(ifnull(n.pdn_date,dvm.dvm_date),'%d/%m/%Y') pdn_date,ifnull(n.pdn_notes,'') pdn_notes ,ifnull(n.pdn_notes1,'') pdn_notes1,DATE_FORMAT(a.app_patient_bstime,'%h:%i %p') app_patient_bstime,a.app_patient_bmi from appointments a left join doctor_visit_master dvm on a.app_dvm_id=dvm.dvm_id   left join patient_doctor_notes n on n.pdn_app_id=a.app_id and n.pdn_patient_code=a.app_patient_code and n.pdn_doctor_code=? where  a.app_patient_code=?  and a.app_id<? order by a.app_id desc limit 5 ";
	/**
	 * Reads the current appointment's vitals and its note with no doctor filter; pdn_id comes back
	 * as 0 when no note exists, which patientNotes takes as the signal to insert rather than
	 * update.
	 */
	private static final String currentDiagnose = "select ifnull(pdn_id,0) pdn_id,app_patient_temp temperature,app_patient_bp bp,app_patient_weight weight,DATE_FORMAT(pdn_date,'%d/%m/%Y') pdn_date,ifnull(pdn_notes,'') pdn_notes,DATE_FORMAT(a.app_patient_bstime,'%h:%i %p') app_patient_bstime,a.app_patient_bmi,n.pdn_notes1 from appointments a left join patient_doctor_notes n on a.app_id=n.pdn_app_id and a.app_patient_code=n.pdn_patient_code where app_id=? and app_patient_code=?";
	/**
	 * Only pdn_notes changes; the date and pdn_notes1 keep the values written by the insert.
	 */
	private static final String updatePatientNotes = "update patient_doctor_notes set pdn_notes=? where pdn_id=? and pdn_patient_code=? and pdn_doctor_code=? "; 

	/**
	 * Lists tests of one appointment with item and business-unit names; pci_cr_no shows whether
	 * confirmClinicalTests has billed the test.
	 */
	private static final String getPatientTests = "select pci_id,pci_app_id,buim_itemname,pci_test_code,pci_notes,bum_buname,pci_cr_no from patient_clinical_investigations inner join bu_itemsmaster on buim_code=pci_test_code inner join bu_master b on buim_bucode=b.bum_code where pci_app_id=$(appid) and pci_doctor_code=$(doctorcode) and pci_patient_code=$(patientcode)  ";
	/**
	 * Product and generic names come from the pharmacy schema; the generic and consumption-type
	 * joins are left joins, so a medicine without them still appears, and pct_hidecourse defaults
	 * to 0.
	 */
	private static final String getPatientMedicines = "select pdp_id,DATE_FORMAT(pdp_date,'%d/%m/%Y') pdp_date,pdp_app_id,pdp_patient_code,pdp_doctor_code,p.pm_name productname,pdp_medicine_code,pdp_course1,pdp_course2,pdp_course3,pdp_course4,pdp_ABMeal,pdp_numbers,pdp_type,pdp_ifrequired,pdp_ifreqnotes,g.pgm_name genericname,pdp_total,pdp_medtype,ifnull(pct_hidecourse,0) pct_hidecourse from patient_doctor_prescription inner join pharmacy.product_master p on pm_code=pdp_medicine_code left join pharmacy.product_generic_master g on p.pm_generic=g.pgm_code left join pharmacy.product_consumption_type pct on pct.pct_id=pdp_medtype where pdp_app_id=$(appid) and pdp_doctor_code=$(doctorcode) ";
	/**
	 * Closes the appointment so it no longer appears in getPatientList.
	 */
	private static final String updatePatientStatus = "update appointments set app_status=0 where app_id=? and app_patient_code=? ";
	
	/**
	 * Yields one bill header per business unit of the appointment's unbilled tests (pci_cr_no 0),
	 * grouped by buim_bucode. Credit, tender, total and net amounts all equal the sum of item
	 * rates; other money fields are fixed at 0. Column aliases become the map keys handed to
	 * SaveMasters.saveData. Binds: appointment id, patient code.
	 */
	private final String selectClinicalHeader = "select 1 branchcode,itm.buim_bucode bucode,bu.bum_buname buname,bu.bum_type butype,0 code,0 billno,DATE_FORMAT(now(),'%d/%m/%Y') billdate,2 billtype,0 patientcode,2 patienttype,pr.prm_name patientname,''  ipno,pci_doctor_code  doctorcode,cdr.dr_name doctorname,pci_doctor_code referralcode,cdr.dr_name referredby,0  cashamount,sum(itm.buim_itemrate) creditamount,0 cardamount,0 sponsoramount,sum(itm.buim_itemrate) tenderamount,0 balanceamount,sum(itm.buim_itemrate) totalamt,sum(itm.buim_itemrate) netamount,0 tcardamount,0 tcashamount,0 srvchgamount,pr.prm_age patientage,pr.prm_gender gender,0 sponsorcode,'' sponsorname,''  sponsorcardno,'' sponsorapprovalno,0 roomcode,'' roomno,b.pci_patient_code hospregcode from patient_clinical_investigations b inner join bu_itemsmaster itm on itm.buim_code=b.pci_test_code inner join bu_master bu on itm.buim_bucode=bu.bum_code inner join doctor_master cdr on b.pci_doctor_code=cdr.dr_code inner join patient_registration_master pr on pr.prm_code=b.pci_patient_code where b.pci_app_id=? and b.pci_patient_code=? and b.pci_cr_no=0 group by itm.buim_bucode,bu.bum_buname,bu.bum_type,pr.prm_name,pci_doctor_code,cdr.dr_name,pr.prm_age,pr.prm_gender,b.pci_patient_code ";
	/**
	 * Groups one unit's unbilled tests by test code, so a test ordered twice gives one line with
	 * quantity 2 and amount twice the rate; sno is replaced later by a running number. Binds:
	 * appointment id, patient code, unit code.
	 */
	private final String selectClinicalDetail = "select 0 sno,pci_test_code productcode,bt.buim_itemname product,round(buim_itemrate,2) rate,sum(1)   quantity,sum(buim_itemrate) amount from patient_clinical_investigations h inner join bu_itemsmaster bt on h.pci_test_code=bt.buim_code where h.pci_cr_no=0  and h.pci_app_id=? and h.pci_patient_code=? and bt.buim_bucode=? group by pci_test_code,bt.buim_itemname,buim_itemrate";
	/**
	 * Multi-table update that stamps the bill number on one unit's unbilled tests; the pci_cr_no=0
	 * condition leaves already billed tests with their number. Binds: bill number, appointment id,
	 * patient code, unit code.
	 */
	private final String pciHeaderUpdate = "update patient_clinical_investigations p,bu_itemsmaster b set pci_cr_no=? where pci_test_code=buim_code and pci_app_id=? and pci_patient_code=? and buim_bucode=? and pci_cr_no=0 ";
	/**
	 * Stamps the sales order number on prescriptions still marked 0, so a later confirmMedicines
	 * call finds nothing left to send.
	 */
	private final String medRequestUpdate = "update patient_doctor_prescription set pdp_soh_no=? where pdp_app_id=? and pdp_patient_code=? and pdp_soh_no=0 ";
	/**
	 * Builds order lines from unsent prescriptions: quantity is pdp_total, rate and amount are
	 * sent as '0', and tax settings come from a left join on the given location, so a product
	 * without tax config still appears with null tax fields. Binds: location, appointment id,
	 * doctor code, patient code.
	 */
	private static final String getPatientMedicinesRequest = "select p.pm_name product,pdp_medicine_code productcode,pdp_total quantity,'0' rate,'0' amount,pm_saleunit unitid,'' expdt,ptc_inclusive taxincl,ptc_stax staxperc from patient_doctor_prescription inner join pharmacy.product_master p on pm_code=pdp_medicine_code left join pharmacy.product_tax_config t on t.ptc_location=? and t.ptc_pm_code=p.pm_code where pdp_app_id=? and pdp_doctor_code=? and pdp_patient_code=? and pdp_soh_no=0";

	
	
    /**
     * Database form for timestamps such as visit start and end and the current time in checkUser.
     */
    private final SimpleDateFormat formatymdhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Database form for plain dates, including the today value in checkUser.
     */
    private final SimpleDateFormat formatymd = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Screen form for days; dd/MM/yyyy input is parsed with this and re-formatted with formatymd
     * before binding.
     */
    private final SimpleDateFormat formatdmy = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Parses a dd/MM/yyyy day followed by a 12-hour time such as 02:30 PM; formatymdhms then
     * renders that time as 14:30:00.
     */
    private final SimpleDateFormat formatdmyh = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
  
	/**
	 * No caching: each call builds a fresh instance with its own formatters.
	 */
	public static PrescriptionApp getInstance(){
		return new PrescriptionApp();
	}

	/**
	 * Tries the staff account first and falls back to the doctor table only when no staff row
	 * matched, detected by userCode still being "0". A doctor login also looks up the visit in
	 * progress; when none is running, the hospital, visit and date fields come back empty. Returns
	 * a hand-built JSON string whose result is Success, Failed or Error.
	 */
	public String checkUser(String userId,String passWord) {
		Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PreparedStatement pstmtHospitalInfo = null;
        ResultSet rsInfo = null;
        String result = "";
        String hospName = "";
        String hospID = "";
        String visitID = "";
        String userCode="0";
        String userName ="";
        String drName = "";
        String visitDate = "";
        try {
        	int idx = 0;
        	conn = DatabaseUtil.getConnection();
            pstmt = conn.prepareStatement(checkNormalUser);
            pstmt.clearParameters();
        	idx = 1;
        	pstmt.setString(idx++, userId);
        	pstmt.setString(idx++, passWord);
        	rs = pstmt.executeQuery();
        	if(rs.next()) {
        		userCode = rs.getString("user_id");
        		userName = rs.getString("user_name");
        		// A staff login reports userType User and carries no hospital or visit data.
        		result = "{\"result\":\"Success\",\"message\":\"Logged in successfully\",\"code\":\""+userCode+"\",\"userName\":\""+userName+"\",\"userType\":\"User\"}";
        	}
        	rs.close();
        	pstmt.close(); pstmt = null;
        	// Runs only when the staff query found nothing; a staff match has already replaced
        	// userCode with its em_code.
        	if("0".equals(userCode)) {
        		pstmtHospitalInfo = conn.prepareStatement(getHospitalInformation);
        		pstmt = conn.prepareStatement(checkDoctor);
        		pstmt.clearParameters();
            	idx = 1;
            	pstmt.setString(idx++, userId);
            	pstmt.setString(idx++, passWord);
            	rs = pstmt.executeQuery();
            	if(rs.next()) {
            		userCode = rs.getString("dr_code");
            		userName = rs.getString("dr_name");
            		drName = rs.getString("dr_name");
            		// today holds the date only; currentTime carries date and time, so comparing
            		// it with the stored start and end timestamps also checks the day.
            		String today = formatymd.format(new Date());
            		String currentTime = formatymdhms.format(new Date());
            		pstmtHospitalInfo.setString(1, userCode);
            		pstmtHospitalInfo.setString(2, today);
            		pstmtHospitalInfo.setString(3, currentTime);
            		pstmtHospitalInfo.setString(4, currentTime);
            		System.out.println(today+" "+currentTime);
            		rsInfo = pstmtHospitalInfo.executeQuery();
            		if(rsInfo.next()) {
            			hospName = rsInfo.getString("hosp_name");
            			hospID = rsInfo.getString("hosp_id");
            			visitID = rsInfo.getString("dvm_id");
            			visitDate = rsInfo.getString("dvm_date");
            		}
            		rsInfo.close();
            		pstmtHospitalInfo.close();
            		// Doctor response; hospital, hospitalCode, visitID and visitDate keep their
            		// empty defaults when no visit matched.
            		result = "{\"result\":\"Success\",\"message\":\"Logged in successfully\",\"code\":\""+userCode+"\",\"hospital\":\""+hospName+"\",\"hospitalCode\":\""+hospID+"\",\"visitID\":\""+visitID+"\",\"drname\":\""+drName+"\",\"userType\":\"Doctor\",\"visitDate\":\""+visitDate+"\"}";
            	}else {
            		// Reached only when neither a staff user nor a doctor matched the credentials.
            		result = "{\"result\":\"Failed\",\"message\":\"Email/Password information is not incorrect\",\"code\":\"0\"}";
            	}
        	}
        }catch (Exception e) {
        	try{
        		if (conn != null){
	    			conn.rollback();	
	    		}
	        }catch (SQLException esql) {
	        	esql.printStackTrace();
	        }
        	e.printStackTrace();
        	 // The exception message is placed inside the JSON text as it is.
        	 result ="{\"result\":\"Error\",\"message\":\"Error while validating user ["+e.getMessage()+"]\"}";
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
        		if (pstmtHospitalInfo != null) {
        			pstmtHospitalInfo.close();
        		}
        		if (rsInfo != null) {
        			rsInfo.close();
        		}

        	} catch (SQLException esql) {
        		esql.printStackTrace();
        	}
        }
      return  result;
	}
	
	/**
	 * Runs a listing query as a paged grid and streams JSON {page,total,records,rows} to out.
	 * queryParams is a comma list of marker names to bind; each listed $(name) becomes ?, bound to
	 * the request value of that name in the order the markers appear. It counts all matching rows,
	 * adds an optional sort and a page limit, and writes each row as string fields keyed by column
	 * name. Failures are rethrown as RuntimeException.
	 */
	public static void getQueryData(String reportQuery,String queryParams,
			MultivaluedMap<String, String> parameters,PrintWriter out){
        Connection con = null;
        PreparedStatement  stmt = null;
        ResultSet rs = null; 
        int idx=0;
        // rows is fixed at 50 per page, and page stays 1 when the request has no page value.
        int page =1,rows =50;
        String sortIndex="",sortOrder="";
        String multipleSearch="";
        int totalRows =0;
        boolean search=false;
        boolean footer=false;
        List<String> queryValues = new ArrayList<String>();
    	 try {
    		con = DatabaseUtil.getConnection();
       		String userCode=parameters.getFirst("user_code");
    		// getFirst returns the first value, so a sort sent by the caller wins over the
    		// defaults the wrapper methods append after it.
    		sortIndex = parameters.getFirst("sidx");
    		sortOrder = parameters.getFirst("sord");
    		// A non-numeric page value makes parseInt throw, which comes out as a
    		// RuntimeException.
    		if(parameters.getFirst("page") != null){
    			page = Integer.parseInt(parameters.getFirst("page"));
    		}
    		// An empty queryParams skips marker handling entirely, so any $(...) text reaches the
    		// database unchanged.
    		if(!queryParams.equals("")){
   				List<String> paramNames = Arrays.asList(queryParams.split(","));
   				// $(name) placeholders become bind parameters, with values kept in query order
   				Matcher matcher = Pattern.compile("\\$\\((\\w+)\\)").matcher(reportQuery);
   				StringBuffer boundQuery = new StringBuffer();
   				while (matcher.find()) {
   					// A marker whose name is not listed is left as it is; later appendReplacement
   					// calls and appendTail copy it through as literal text. Example:
   					// getDoctorVisits with "doctorcode,hospitalcode" ends with two ? and values
   					// [hospitalcode, doctorcode], in query order rather than list order.
   					if (paramNames.contains(matcher.group(1))) {
   						queryValues.add(parameters.getFirst(matcher.group(1)));
   						matcher.appendReplacement(boundQuery, "?");
   					}
   				}
   				matcher.appendTail(boundQuery);
   				reportQuery = boundQuery.toString();
    		}
    		idx = reportQuery.toLowerCase().lastIndexOf("where");
    		
    		System.out.println(reportQuery);
    		JsonFactory factory = new JsonFactory();
    		JsonGenerator generator = factory.createJsonGenerator(out);
    		generator.writeStartObject();
    		// The count query keeps everything from the first " from" onward, joins and where
    		// included, and replaces the select list with count('x'). The same values are bound to
    		// both statements, so every marker has to lie after that first " from".
    		int fromIndex = reportQuery.toLowerCase().indexOf(" from");
    		String fromQuery = reportQuery.substring(fromIndex);
    		String reportCountQuery = "select count('x') cnt "+fromQuery;
    		stmt=con.prepareStatement(reportCountQuery);
    		for (int i=0;i<queryValues.size();i++){
    			stmt.setString(i+1, queryValues.get(i));
    		}
    		rs = stmt.executeQuery();
    		if (rs.next()){
    			totalRows = rs.getInt("cnt");
    			
    		}
    		rs.close();
    		stmt.close();
    		// only plain column names and sort directions may go into the order by clause
    		if(sortIndex != null && sortIndex.matches("[\\w.]+") && sortOrder != null && sortOrder.matches("(?i)asc|desc")){
    			// Example: sidx "dr_name" with sord "ASC" is appended; sidx "dr_name desc" fails
    			// the pattern because of the space, and then no order by is added at all.
    			reportQuery = reportQuery +" order by "+sortIndex+" "+sortOrder;
    		}
    		
    		int totalPages = 0;
			if (totalRows > 0){
				// Rounds up: 101 rows at 50 per page gives 3 pages; with no rows total stays 0.
				totalPages = (int)Math.ceil((double)totalRows/rows);		
			}else{
				totalPages = 0;
			}
    		// Zero-based offset: page 1 starts at 0 and page 3 at 100, giving limit 100,50.
    		int start = rows * page - rows;
    		reportQuery = reportQuery+" limit "+start+","+rows;
    		
    		// page is written as a string while total and records are numbers.
    		generator.writeStringField("page", String.valueOf(page));
    		generator.writeNumberField("total", totalPages);
    		generator.writeNumberField("records", totalRows);
    		generator.writeFieldName("rows");
    		generator.writeStartArray();
    		// Runs the sorted, limited query with the same bound values as the count.
    		stmt=con.prepareStatement(reportQuery);
    		for (int i=0;i<queryValues.size();i++){
    			stmt.setString(i+1, queryValues.get(i));
    		}
    		rs = stmt.executeQuery();
    		ResultSetMetaData rsmd = rs.getMetaData(); 
    		int colCount = rsmd.getColumnCount();
    		while(rs.next()){
    			generator.writeStartObject();
        		for (int i=1 ;i<=colCount;i++){
       				// Every value is written as a string field, whatever its SQL type.
       				generator.writeStringField(rsmd.getColumnName(i), rs.getString(i));
       			}
        		generator.writeEndObject();
    		}
    		rs.close();
    		generator.writeEndArray();
    		generator.writeEndObject();
    		// Closing the generator flushes the finished JSON into out.
    		generator.close();
    	}catch(Exception e) {
    		e.printStackTrace();
    		throw new RuntimeException(e);
    	}finally {
    		try{
            	if(con != null ) {con.close();}
    			if(stmt != null) {stmt.close();}
    			if(rs != null) {rs.close();}
    		}catch(SQLException esql){
    			esql.printStackTrace();
    		}
    	}
	}
	
	
	/**
	 * Lists the open appointments of one visit, read from the visitid request value, ordered by
	 * appointment id unless the caller sent a sort.
	 */
	public void getAppointments(MultivaluedMap<String, String> parameters,PrintWriter out) {
		parameters.add("sidx", "app_id");
		parameters.add("sord", "asc");
		getQueryData(getPatientList,"visitid", parameters, out);
	}
	/**
	 * Needs doctorcode and hospitalcode in the request; rows are sorted by unit name unless the
	 * caller sent its own sort.
	 */
	public void getDoctorBU(MultivaluedMap<String, String> parameters,PrintWriter out) {
		parameters.add("sidx", "bum_buname");
		parameters.add("sord", "asc");
		getQueryData(getDoctorBU,"doctorcode,hospitalcode", parameters, out);
	}
	/**
	 * Needs bucode and searchTxt; an empty searchTxt becomes a bare % pattern and matches every
	 * item of the unit.
	 */
	public void getDoctorBUItems(MultivaluedMap<String, String> parameters,PrintWriter out) {
		parameters.add("sidx", "buim_itemname");
		parameters.add("sord", "asc");
		getQueryData(getDoctorBUItems,"bucode,searchTxt", parameters, out);
	}

	/**
	 * Needs doctorcode and searchTxt, with the same prefix matching as the item search.
	 */
	public void getDoctorMedicines(MultivaluedMap<String, String> parameters,PrintWriter out) {
		parameters.add("sidx", "dmm_medicine_name");
		parameters.add("sord", "asc");
		getQueryData(getDoctorMedicines,"doctorcode,searchTxt", parameters, out);
	}
	/**
	 * Passes an empty marker list because this query has no markers.
	 */
	public void getDoctors(MultivaluedMap<String, String> parameters,PrintWriter out) {
		parameters.add("sidx", "dr_name");
		parameters.add("sord", "asc");
		getQueryData(getDoctors,"", parameters, out);
	}
	/**
	 * Sorts by dvm_date, the stored date column, not by the dd/mm/yyyy visitdate text.
	 */
	public void getDoctorVisits(MultivaluedMap<String, String> parameters,PrintWriter out) {
		parameters.add("sidx", "dvm_date");
		parameters.add("sord", "asc");
		getQueryData(getDoctorVisits,"doctorcode,hospitalcode", parameters, out);
	}
	/**
	 * Needs appid, doctorcode and patientcode in the request.
	 */
	public void getPatientTests(MultivaluedMap<String, String> parameters,PrintWriter out) {
		parameters.add("sidx", "bum_buname");
		parameters.add("sord", "asc");
		getQueryData(getPatientTests,"appid,doctorcode,patientcode", parameters, out);
	}
	/**
	 * patientcode is not a marker here; medicines are filtered by appointment and doctor only.
	 */
	public void getPatientMedicines(MultivaluedMap<String, String> parameters,PrintWriter out) {
		parameters.add("sidx", "pm_name");
		parameters.add("sord", "asc");
		getQueryData(getPatientMedicines,"appid,doctorcode", parameters, out);
	}
	/**
	 * Writes the first matching patient as a flat JSON object of string fields keyed by SQL column
	 * names such as prm_code; with no match the result is {}.
	 */
	public String getPatientDetail(String regCode,String mobileNo) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		StringWriter writer = null;
		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			writer  = new StringWriter();
			JsonFactory factory = new JsonFactory();
			JsonGenerator generator = factory.createJsonGenerator(writer);
			generator.writeStartObject();
			pstmt = conn.prepareStatement(patientSearch);
			pstmt.setString(1, regCode);
			pstmt.setString(2, mobileNo);
			rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int colCount = rsmd.getColumnCount();
			// Only the first row is used, even when the code and the number match different
			// patients.
			if(rs.next()){
				for (int i=1 ;i<=colCount;i++){
   					generator.writeStringField(rsmd.getColumnName(i), rs.getString(i));
   				}
			}
    		generator.writeEndObject();
    		generator.close();
			rs.close();
			pstmt.close();
		}catch(Exception e){
			e.printStackTrace();
			try{
				conn.rollback();
			}catch(SQLException er){
				er.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return writer.toString();
	}
	/**
	 * Builds one JSON object: a "previous" array of up to five earlier appointments of the
	 * patient, each with vitals, this doctor's notes, counts of tests and prescriptions and a
	 * TestResults list of lab bills, followed by the current appointment's vitals and note as
	 * top-level fields. appID is the current appointment, so only smaller ids count as previous.
	 */
	public String getPreviousDiagnose(String regCode,String doctorCode,String appID) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		StringWriter writer = null;
		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			writer  = new StringWriter();
			JsonFactory factory = new JsonFactory();
			JsonGenerator generator = factory.createJsonGenerator(writer);
			generator.writeStartObject();
				generator.writeFieldName("previous");
				generator.writeStartArray();
				pstmt = conn.prepareStatement(prevDiagnose);
				pstmt.setString(1, doctorCode);
				pstmt.setString(2, regCode);
				pstmt.setString(3, appID);
				rs = pstmt.executeQuery();
				ResultSetMetaData rsmd = rs.getMetaData();
				int colCount = rsmd.getColumnCount();
				while(rs.next()){
					generator.writeStartObject();
					for (int i=1 ;i<=colCount;i++){
	    				generator.writeStringField(rsmd.getColumnName(i), rs.getString(i));
	    			}
					String TestCount="0",MedicineCount = "0";
					// For each earlier appointment three more queries run on the same connection
					// while the outer result set stays open; the counts are read as text.
					pstmt1 = conn.prepareStatement("select count('x') cnt from patient_clinical_investigations where pci_app_id=? and pci_patient_code=?");
					pstmt1.setString(1,rs.getString("app_id"));
					pstmt1.setString(2, regCode);
					rs1 = pstmt1.executeQuery();
					if(rs1.next()) {
						TestCount = rs1.getString("cnt");
					}
					rs1.close();
					pstmt1.close();pstmt1=null;
					pstmt1 = conn.prepareStatement("select count('x') cnt from patient_doctor_prescription where pdp_app_id=? and pdp_patient_code=?");
					pstmt1.setString(1,rs.getString("app_id"));
					pstmt1.setString(2, regCode);
					rs1 = pstmt1.executeQuery();
					if(rs1.next()) {
						MedicineCount = rs1.getString("cnt");
					}
					rs1.close();
					pstmt1.close();pstmt1=null;
					generator.writeStringField("testcount", TestCount);
					generator.writeStringField("medicinecount", MedicineCount);
					generator.writeFieldName("TestResults");
					generator.writeStartArray();
					// Joins tests to lab bills by patient and bill number; the not-null filter
					// keeps only tests that have a lab bill, and distinct removes repeats when
					// several tests share one bill.
					pstmt1 = conn.prepareStatement("select distinct l.lbh_branchcode,l.lbh_no from patient_clinical_investigations i left join lab_bill_header l on i.pci_patient_code=l.lbh_hospreg_code and i.pci_cr_no=l.lbh_cr_no where pci_app_id=? and pci_patient_code=? and l.lbh_no is not null");
					pstmt1.setString(1,rs.getString("app_id"));
					pstmt1.setString(2, regCode);
					rs1 = pstmt1.executeQuery();
					while(rs1.next()) {
						generator.writeStartObject();
						generator.writeStringField("billno",rs1.getString("lbh_no"));
						generator.writeStringField("branchcode",rs1.getString("lbh_branchcode"));
						generator.writeEndObject();
					}
					rs1.close();
					pstmt1.close();
					generator.writeEndArray();
    				generator.writeEndObject();
				}
				rs.close();
				pstmt.close();pstmt=null;
			// The array is closed before the current-visit fields, so they land at the top level
			// beside "previous".
			generator.writeEndArray();
			pstmt = conn.prepareStatement(currentDiagnose);
			pstmt.setString(1, appID);
			pstmt.setString(2, regCode);
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			colCount = rsmd.getColumnCount();
			// With no matching appointment no current fields are written and the object holds only
			// "previous".
			if(rs.next()){
				for (int i=1 ;i<=colCount;i++){
   					generator.writeStringField(rsmd.getColumnName(i), rs.getString(i));
   				}
			}
			rs.close();
			pstmt.close();
    		generator.close();
		}catch(Exception e){
			e.printStackTrace();
			try{
				conn.rollback();
			}catch(SQLException er){
				er.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return writer.toString();
	}
	
	/**
	 * Records vitals for one appointment. bp, appid and patientcode are cast to Integer, so a
	 * String there throws ClassCastException and the method returns Failed; the other values pass
	 * through String.valueOf, so a missing key is stored as the text null.
	 */
	public String patientInitialStatus(Map<String,Object> initialData) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		ResultSet rs = null;
		String result = "{\"result\":\"Success\"}";
		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			updateStatement = conn.prepareStatement(updatePatientInitialInves);
			updateStatement.setString(1, String.valueOf(initialData.get("temperature")));
			updateStatement.setInt(2, (Integer) initialData.get("bp"));
			updateStatement.setString(3, String.valueOf(initialData.get("weight")));
			updateStatement.setString(4, String.valueOf(initialData.get("bs")));
			updateStatement.setString(5,String.valueOf(initialData.get("pr")));
			updateStatement.setString(6,String.valueOf(initialData.get("bstime")));
			updateStatement.setString(7,String.valueOf(initialData.get("bmi")));
			updateStatement.setInt(8, (Integer) initialData.get("appid"));
			updateStatement.setInt(9,(Integer)initialData.get("patientcode"));
			updateStatement.executeUpdate();
			updateStatement.close();
			// Commits only after the update succeeded; the catch block rolls back and reports
			// Failed.
			conn.commit();
			result = "{\"result\":\"Success\"}";
		}catch(Exception e){
			e.printStackTrace();
			result = "{\"result\":\"Failed\"}";
			try{
				conn.rollback();
			}catch(SQLException er){
				er.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (updateStatement != null) {
					updateStatement.close();
				}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Creates a visit window for a doctor at a hospital and branch. The date arrives as dd/MM/yyyy
	 * and the times as dd/MM/yyyy hh:mm a; both are reparsed into database form, so a from time
	 * ending 02:30 PM is stored as 14:30:00. New visits start with status 1 and token counter 0.
	 */
	public String insertDoctorVisit(Map<String,Object> visitData) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		ResultSet rs = null;
		String result = "{\"result\":\"Success\"}";
		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			updateStatement = conn.prepareStatement(insertDoctorVisit);
			updateStatement.setInt(1, (Integer) visitData.get("hospitalcode"));
			updateStatement.setInt(2, (Integer) visitData.get("branchcode"));
			// SimpleDateFormat parses leniently by default, so an out-of-range day such as 32
			// rolls into the next month instead of failing.
			updateStatement.setString(3, formatymd.format(formatdmy.parse((String)visitData.get("visitdate"))));
			updateStatement.setInt(4, (Integer) visitData.get("doctorcode"));
			updateStatement.setString(5, formatymdhms.format(formatdmyh.parse((String)visitData.get("fromtime"))));
			updateStatement.setString(6, formatymdhms.format(formatdmyh.parse((String)visitData.get("totime"))));
			updateStatement.executeUpdate();
			updateStatement.close();
			conn.commit();
			result = "{\"result\":\"Success\"}";
		}catch(Exception e){
			e.printStackTrace();
			result = "{\"result\":\"Failed\"}";
			try{
				conn.rollback();
			}catch(SQLException er){
				er.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (updateStatement != null) {
					updateStatement.close();
				}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Cancels rather than deletes: the visit's status becomes 0, which hides it from
	 * getDoctorVisits; the doctor code must match the visit.
	 */
	public String cancelDoctorVisit(Map<String,Object> visitData) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		ResultSet rs = null;
		String result = "{\"result\":\"Success\"}";
		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			updateStatement = conn.prepareStatement(updateDoctorVisit);
			updateStatement.setInt(1, (Integer) visitData.get("dvmid"));
			updateStatement.setInt(2, (Integer) visitData.get("doctorcode"));
			updateStatement.executeUpdate();
			updateStatement.close();
			conn.commit();
			result = "{\"result\":\"Success\"}";
		}catch(Exception e){
			e.printStackTrace();
			result = "{\"result\":\"Failed\"}";
			try{
				conn.rollback();
			}catch(SQLException er){
				er.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (updateStatement != null) {
					updateStatement.close();
				}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * Books a patient into a visit and returns the token number. Raising the counter, reading it
	 * back and inserting the appointment run in one transaction and commit together. Example: a
	 * fresh visit has counter 0, so the first booking raises it to 1 and gets token 1, and the
	 * next gets 2.
	 */
	public String getAppointment(Map<String,Object> visitData) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		ResultSet rs = null;
		String result = "{\"result\":\"Success\"}";
		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			String tokenNo = "0";
			updateStatement = conn.prepareStatement(updateTokenNo);
			updateStatement.setInt(1, (Integer) visitData.get("dvmid"));
			updateStatement.setInt(2, (Integer) visitData.get("doctorcode"));
			updateStatement.executeUpdate();
			updateStatement.close();
			updateStatement = null;
			updateStatement = conn.prepareStatement(getTokenNo);
			updateStatement.setInt(1, (Integer) visitData.get("dvmid"));
			updateStatement.setInt(2, (Integer) visitData.get("doctorcode"));
			rs = updateStatement.executeQuery();
			// With no visit matching id and doctor, nothing is raised, tokenNo stays "0", and the
			// appointment is still inserted with token 0.
			if(rs.next()) {
				tokenNo = rs.getString("dvm_token_no");
			}
			rs.close();
			updateStatement.close();
			updateStatement = null;
			updateStatement = conn.prepareStatement(insertAppointment);
			updateStatement.setInt(1, (Integer) visitData.get("dvmid"));
			updateStatement.setString(2, tokenNo);
			updateStatement.setInt(3, (Integer) visitData.get("regcode"));
			// app_remarks is always blank from here.
			updateStatement.setString(4, "");
			updateStatement.executeUpdate();
			updateStatement.close();
			conn.commit();
			result = "{\"result\":\"Success\",\"tokenno\":\""+tokenNo+"\"}";
		}catch(Exception e){
			e.printStackTrace();
			result = "{\"result\":\"Failed\"}";
			try{
				conn.rollback();
			}catch(SQLException er){
				er.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (updateStatement != null) {
					updateStatement.close();
				}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Adds one investigation for an appointment and returns its generated pci_id as code, or code
	 * 0 on failure. Every value must be a String object and testdate must be dd/MM/yyyy.
	 */
	public String patientTests(Map<String,Object> testData) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		ResultSet rs = null;
		String result = "{\"result\":\"Success\"}";
		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			updateStatement = conn.prepareStatement(insertPatientTests, Statement.RETURN_GENERATED_KEYS);
			updateStatement.setString(1, formatymd.format(formatdmy.parse((String)testData.get("testdate"))));
			updateStatement.setString(2, (String)testData.get("appid"));
			updateStatement.setString(3, (String)testData.get("doctorcode"));
			updateStatement.setString(4, (String)testData.get("patientcode"));
			updateStatement.setString(5, (String)testData.get("testcode"));
			updateStatement.setString(6, (String)testData.get("testnotes"));
			updateStatement.executeUpdate();
			// The generated key is read while the statement is still open, before commit.
			rs = updateStatement.getGeneratedKeys();
			String code = "0";
			if(rs.next()) {
				code = rs.getString(1);
			}
			updateStatement.close();
			conn.commit();
			result = "{\"result\":\"Success\",\"code\":\""+code+"\"}";
		}catch(Exception e){
			e.printStackTrace();
			result = "{\"result\":\"Failed\",\"code\":\"0\"}";
			try{
				conn.rollback();
			}catch(SQLException er){
				er.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (updateStatement != null) {
					updateStatement.close();
				}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * Removes one test by pci_id for the given patient and doctor; Success is reported even when
	 * no row matched.
	 */
	public String deletePatientTests(Map<String,Object> testData) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		ResultSet rs = null;
		String result = "{\"result\":\"Success\"}";
		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			updateStatement = conn.prepareStatement(deletePatientTests);
			updateStatement.setString(1, (String)testData.get("pciid"));
			updateStatement.setString(2, (String)testData.get("patientcode"));
			updateStatement.setString(3, (String)testData.get("doctorcode"));
			updateStatement.executeUpdate();
			updateStatement.close();
			conn.commit();
			result = "{\"result\":\"Success\"}";
		}catch(Exception e){
			e.printStackTrace();
			result = "{\"result\":\"Failed\"}";
			try{
				conn.rollback();
			}catch(SQLException er){
				er.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (updateStatement != null) {
					updateStatement.close();
				}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Records the consultation fee and closes the appointment in one transaction, so both commit
	 * together and a failure rolls both back. Returns the new pdf_id as code.
	 */
	public String patientFees(Map<String,Object> feeData) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		ResultSet rs = null;
		String result = "{\"result\":\"Success\"}";
		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			updateStatement = conn.prepareStatement(insertPatientFees, Statement.RETURN_GENERATED_KEYS);
			updateStatement.setString(1, formatymd.format(formatdmy.parse((String)feeData.get("feedate"))));
			updateStatement.setString(2, (String)feeData.get("appid"));
			updateStatement.setString(3, (String)feeData.get("doctorcode"));
			updateStatement.setString(4, (String)feeData.get("patientcode"));
			updateStatement.setString(5, (String)feeData.get("status"));
			updateStatement.setString(6, (String)feeData.get("amount"));
			updateStatement.setString(7, (String)feeData.get("nextvisit"));
			updateStatement.executeUpdate();
			rs = updateStatement.getGeneratedKeys();
			String code = "0";
			if(rs.next()) {
				code = rs.getString(1);
			}
			updateStatement.close();
			updateStatement = null;
			// Setting app_status to 0 removes the patient from the open appointment list.
			updateStatement = conn.prepareStatement(updatePatientStatus);
			updateStatement.setString(1, (String)feeData.get("appid"));
			updateStatement.setString(2, (String)feeData.get("patientcode"));
			updateStatement.executeUpdate();
			conn.commit();
			result = "{\"result\":\"Success\",\"code\":\""+code+"\"}";
		}catch(Exception e){
			e.printStackTrace();
			result = "{\"result\":\"Failed\",\"code\":\"0\"}";
			try{
				conn.rollback();
			}catch(SQLException er){
				er.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (updateStatement != null) {
					updateStatement.close();
				}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Deletes one fee row by pdf_id, patient and doctor; the appointment status set by patientFees
	 * is not changed back.
	 */
	public String deletePatientFees(Map<String,Object> feeData) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		ResultSet rs = null;
		String result = "{\"result\":\"Success\"}";
		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			updateStatement = conn.prepareStatement(deletePatientFees);
			updateStatement.setString(1, (String)feeData.get("pdfid"));
			updateStatement.setString(2, (String)feeData.get("patientcode"));
			updateStatement.setString(3, (String)feeData.get("doctorcode"));
			updateStatement.executeUpdate();
			updateStatement.close();
			conn.commit();
			result = "{\"result\":\"Success\"}";
		}catch(Exception e){
			e.printStackTrace();
			result = "{\"result\":\"Failed\"}";
			try{
				conn.rollback();
			}catch(SQLException er){
				er.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (updateStatement != null) {
					updateStatement.close();
				}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}
	
	
	
	/**
	 * Saves vitals and the doctor's note in one transaction. appid "0" skips the vitals update;
	 * otherwise the same update as patientInitialStatus runs, with every value bound as a string.
	 * pdnid "0", which getPreviousDiagnose reports when no note exists, inserts a new note and
	 * returns its generated id; any other pdnid updates that note. The response code is the note
	 * id either way.
	 */
	public String patientNotes(Map<String,Object> notesData) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		ResultSet rs = null;
		String result = "{\"result\":\"Success\"}";
		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			// appid must be numeric text; parseInt throws on anything else, which is reported as
			// Failed.
			int appID = Integer.parseInt((String)notesData.get("appid"));
			String code = (String)notesData.get("pdnid");
			if(appID != 0) {
				updateStatement = conn.prepareStatement(updatePatientInitialInves);
				updateStatement.setString(1, String.valueOf(notesData.get("temperature")));
				updateStatement.setString(2, (String)notesData.get("bp"));
				updateStatement.setString(3, String.valueOf(notesData.get("weight")));
				updateStatement.setString(4, String.valueOf(notesData.get("bs")));
				updateStatement.setString(5,String.valueOf(notesData.get("pr")));
				updateStatement.setString(6,String.valueOf(notesData.get("bstime")));
				updateStatement.setString(7,String.valueOf(notesData.get("bmi")));
				updateStatement.setString(8, (String)notesData.get("appid"));
				updateStatement.setString(9,(String)notesData.get("patientcode"));
				updateStatement.executeUpdate(); 
				updateStatement.close();
				updateStatement = null;
			}
			// The update path leaves notedate and notes1 as they were.
			if(!"0".equals(code)) {
				updateStatement = conn.prepareStatement(updatePatientNotes);
				updateStatement.setString(1, (String)notesData.get("notes"));
				updateStatement.setString(2, code);
				updateStatement.setString(3, (String)notesData.get("patientcode"));
				updateStatement.setString(4, (String)notesData.get("doctorcode"));
				updateStatement.executeUpdate();
				updateStatement.close();
			}else {
				updateStatement = conn.prepareStatement(insertPatientNotes, Statement.RETURN_GENERATED_KEYS);
				updateStatement.setString(1, formatymd.format(formatdmy.parse((String)notesData.get("notedate"))));
				updateStatement.setString(2, (String)notesData.get("appid"));
				updateStatement.setString(3, (String)notesData.get("doctorcode"));
				updateStatement.setString(4, (String)notesData.get("patientcode"));
				updateStatement.setString(5, (String)notesData.get("notes"));
				updateStatement.setString(6, (String)notesData.get("notes1"));
				updateStatement.executeUpdate();
				rs = updateStatement.getGeneratedKeys();
				code = "0";
				if(rs.next()) {
					code = rs.getString(1);
				}
				updateStatement.close();
			}
			conn.commit();
			result = "{\"result\":\"Success\",\"code\":\""+code+"\"}";
		}catch(Exception e){
			e.printStackTrace();
			result = "{\"result\":\"Failed\",\"code\":\"0\"}";
			try{
				conn.rollback();
			}catch(SQLException er){
				er.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (updateStatement != null) {
					updateStatement.close();
				}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Deletes one note by pdn_id, patient and doctor code; zero matching rows still reports
	 * Success.
	 */
	public String deletePatientNotes(Map<String,Object> notesData) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		ResultSet rs = null;
		String result = "{\"result\":\"Success\"}";
		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			updateStatement = conn.prepareStatement(deletePatientNotes);
			updateStatement.setString(1, (String)notesData.get("pdnid"));
			updateStatement.setString(2, (String)notesData.get("patientcode"));
			updateStatement.setString(3, (String)notesData.get("doctorcode"));
			updateStatement.executeUpdate();
			updateStatement.close();
			conn.commit();
			result = "{\"result\":\"Success\"}";
		}catch(Exception e){
			e.printStackTrace();
			result = "{\"result\":\"Failed\"}";
			try{
				conn.rollback();
			}catch(SQLException er){
				er.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (updateStatement != null) {
					updateStatement.close();
				}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Adds one prescription line and returns its generated pdp_id. Every value must be a String
	 * and presdate must be dd/MM/yyyy; the line stays pending until confirmMedicines stamps
	 * pdp_soh_no.
	 */
	public String patientPrescription(Map<String,Object> presData) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		ResultSet rs = null;
		String result = "{\"result\":\"Success\"}";
		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			updateStatement = conn.prepareStatement(insertPrescription, Statement.RETURN_GENERATED_KEYS);
			updateStatement.setString(1, formatymd.format(formatdmy.parse((String)presData.get("presdate"))));
			updateStatement.setString(2, (String)presData.get("appid"));
			updateStatement.setString(3, (String)presData.get("patientcode"));
			updateStatement.setString(4, (String)presData.get("doctorcode"));
			updateStatement.setString(5, (String)presData.get("medicinecode"));
			updateStatement.setString(6, (String)presData.get("course1"));
			updateStatement.setString(7, (String)presData.get("course2"));
			updateStatement.setString(8, (String)presData.get("course3"));
			updateStatement.setString(9,(String)presData.get("course4"));
			updateStatement.setString(10,(String)presData.get("abmeal"));
			updateStatement.setString(11,(String)presData.get("numbers"));
			updateStatement.setString(12,(String)presData.get("mtype"));
			updateStatement.setString(13,(String)presData.get("ifrequired"));
			updateStatement.setString(14,(String)presData.get("ifreqnotes"));
			updateStatement.setString(15,(String)presData.get("total"));
			updateStatement.setString(16,(String)presData.get("medtype"));
			updateStatement.executeUpdate();
			rs = updateStatement.getGeneratedKeys();
			String code = "0";
			if(rs.next()) {
				code = rs.getString(1);
			}
			updateStatement.close();
			conn.commit();
			result = "{\"result\":\"Success\",\"code\":\""+code+"\"}";
		}catch(Exception e){
			e.printStackTrace();
			result = "{\"result\":\"Failed\",\"code\":\"0\"}";
			try{
				conn.rollback();
			}catch(SQLException er){
				er.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (updateStatement != null) {
					updateStatement.close();
				}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Deletes one prescription line by pdp_id, patient and doctor code; zero matching rows still
	 * reports Success.
	 */
	public String deletePatientPrescription(Map<String,Object> presData) {
		Connection conn = null;
		PreparedStatement updateStatement = null;
		ResultSet rs = null;
		String result = "{\"result\":\"Success\"}";
		try {
			conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			updateStatement = conn.prepareStatement(deletePrescription);
			updateStatement.setString(1, (String)presData.get("pdpid"));
			updateStatement.setString(2, (String)presData.get("patientcode"));
			updateStatement.setString(3, (String)presData.get("doctorcode"));
			updateStatement.executeUpdate();
			updateStatement.close();
			conn.commit();
			result = "{\"result\":\"Success\"}";
		}catch(Exception e){
			e.printStackTrace();
			result = "{\"result\":\"Failed\"}";
			try{
				conn.rollback();
			}catch(SQLException er){
				er.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (updateStatement != null) {
					updateStatement.close();
				}
			} catch (SQLException esql) {
				esql.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Turns an appointment's unbilled tests into bills, one per business unit. For each header row
	 * it gathers that unit's grouped test lines, saves the bill through SaveMasters.saveData on
	 * the same connection, and stamps the returned code into pci_cr_no of those tests. Commit
	 * happens once, after all units. Example: tests A, A and B in one unit and C in another give
	 * two bills; the first has line A with quantity 2 and line B with quantity 1.
	 */
	public String confirmClinicalTests(String branchCode,String appID,String userId,String patientCode){
		Connection conn = null;
        PreparedStatement pstmt = null,detailStatement=null,updRequestNo=null;
        ResultSet rs = null,rsDetail=null;
        SaveMasters sm;
        String result = "{\"result\":\"Success\"}";
        try{
            conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			sm = new SaveMasters();
			Map<String,Object> m;
			ArrayList billdetail;
			ResultSetMetaData rsmd,rsd;
			int sno=0;
			detailStatement = conn.prepareStatement(selectClinicalDetail);
			updRequestNo = conn.prepareStatement(pciHeaderUpdate);
			pstmt = conn.prepareStatement(selectClinicalHeader);
			pstmt.setString(1, appID);
			pstmt.setString(2, patientCode);
			rs = pstmt.executeQuery();
			rsmd = rs.getMetaData();
			int colCount = rsmd.getColumnCount();
			// The header map takes every column under its alias plus userid; bucode is kept aside
			// to filter the detail lines and the stamp.
			while(rs.next()){
				m = new HashMap<String,Object>();
				m.put("userid", userId);
				String bucode = "0";
				for(int i=1;i<=colCount;i++){
					m.put(rsmd.getColumnName(i), rs.getString(i));
					if("bucode".equals(rsmd.getColumnName(i))) {
						bucode =rs.getString(i);
					}
				}
				detailStatement.clearParameters();
				billdetail = new ArrayList();
				detailStatement.setString(1, appID);
				detailStatement.setString(2, patientCode);
				detailStatement.setString(3, bucode);
				rsDetail = detailStatement.executeQuery();
				rsd = rsDetail.getMetaData();
				int detailColCount = rsd.getColumnCount();
				// Line numbers restart at 1 for each bill.
				sno = 0;
				while(rsDetail.next()){
					Map<String,Object> m1 = new HashMap<String,Object>();
					for(int i=1;i<=detailColCount;i++){
						m1.put(rsd.getColumnName(i), rsDetail.getString(i));
					}
					++sno;
					m1.put("sno", String.valueOf(sno));
					billdetail.add(m1);
				}
				// The lines travel inside the header map under billgrid_data.
				m.put("billgrid_data", billdetail);
				rsDetail.close();rsDetail =null;
				// The code entry of the map returned by saveData is written as the bill number
				// into pci_cr_no.
				Map<String,String> res = sm.saveData(conn, m, "20", "ADD");
				updRequestNo.clearParameters();
				updRequestNo.setString(1, res.get("code"));
				updRequestNo.setString(2, appID);
				updRequestNo.setString(3, patientCode);
				updRequestNo.setString(4, bucode);
				// Only tests still at pci_cr_no 0 in this unit are stamped, so a later call does
				// not bill them again.
				updRequestNo.executeUpdate();
			}
			pstmt.close();
			detailStatement.close();
			updRequestNo.close();
			rs.close();
			conn.commit();
        }catch(Exception e){
        	// Any failure, including one raised by saveData, is reported as Failed.
        	result = "{\"result\":\"Failed\"}";
        	e.printStackTrace();
        }finally{
        	try{
        		if (pstmt != null){
        			pstmt.close();
        		}
				if(detailStatement != null){
					detailStatement.close();
				}
				if(updRequestNo != null){
					updRequestNo.close();
				}
        		if(rs != null){
        			rs.close();
        		}
				if(rsDetail != null){
					rsDetail.close();
				}				
				if (conn != null){
	    			conn.close();
	    		}
	        }catch(SQLException esql){
	        	esql.printStackTrace();
	        }
        }
		return result;
	}
	
	/**
	 * Sends an appointment's unsent prescriptions as one sales order to an HTTP service and stamps
	 * the returned order number on them. The caller's map supplies userid, branchcode,
	 * locationcode, patient and doctor details, appid and patientcode; fixed values fill the rest,
	 * and the pending lines are attached under ordergrid_data. With no pending lines it returns
	 * Success without calling the service.
	 */
	public String confirmMedicines(Map<String,Object> m){
		Connection conn = null;
        PreparedStatement pstmt = null,detailStatement=null,updOrderNo=null;
        ResultSet rs = null,rsDetail=null;
        String result = "{\"result\":\"Success\"}";
        try{
            conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			ArrayList orderdetail;
			ResultSetMetaData rsd;
			detailStatement = conn.prepareStatement(getPatientMedicinesRequest);
			updOrderNo = conn.prepareStatement(medRequestUpdate);

			// Putting a value back under its own key leaves it unchanged, but the cast makes a
			// non-String value fail with ClassCastException.
			m.put("userid", (String)m.get("userid"));
			m.put("orderno", "0");
			m.put("branchcode", (String)m.get("branchcode"));
			m.put("locationcode", (String)m.get("locationcode"));
			// orderno 0, type PR and status P are the same for every order sent from here.
			m.put("ordertype", "PR");
			m.put("ipno", "");
			m.put("roomno", "");
			m.put("custname", (String)m.get("custname"));
			m.put("custcode", (String)m.get("custcode"));
			m.put("custage", (String)m.get("custage"));
			m.put("gender", (String)m.get("gender"));
			m.put("doctorname", (String)m.get("doctorname"));
			m.put("doctorcode", (String)m.get("doctorcode"));
			m.put("sponsorname", "");
			m.put("sponsorcode", "0");
			m.put("referralcode", "0");
			m.put("referredby", "");
			m.put("totalamt", "0");
			m.put("remarks", "");
			m.put("status", "P");
			m.put("smobileno", "");
			m.put("appid", (String)m.get("appid"));
				
			detailStatement.clearParameters();
			orderdetail = new ArrayList();
			// The tax location is taken from branchcode.
			detailStatement.setString(1, (String)m.get("branchcode"));
			detailStatement.setString(2, (String)m.get("appid"));
			detailStatement.setString(3,  (String)m.get("doctorcode"));
			detailStatement.setString(4, (String)m.get("patientcode"));
			rsDetail = detailStatement.executeQuery();
			rsd = rsDetail.getMetaData();
			int detailColCount = rsd.getColumnCount();
			int sno = 0;
			while(rsDetail.next()){
				Map<String,Object> m1 = new HashMap<String,Object>();
				for(int i=1;i<=detailColCount;i++){
					m1.put(rsd.getColumnName(i), rsDetail.getString(i));
				}
				++sno;
				m1.put("sno", String.valueOf(sno));
				orderdetail.add(m1);
			}
			m.put("ordergrid_data", orderdetail);
			rsDetail.close();rsDetail =null;
			// Early return; the finally block still closes the statements and the connection.
			if(orderdetail.size()==0) {
				return result; 
			}
			Client client = ClientBuilder.newClient();
			WebTarget target = client.target("http://localhost:9090/Fruits/service/salesorder/itemrequest");
			ObjectMapper mapper = new ObjectMapper();
			// The whole map, lines included, becomes JSON and is URL-encoded; only that JSON is
			// encoded, and the surrounding data={"operation":"ADD","savedata":...} text is sent as
			// written in a form-encoded body.
			String postData = URLEncoder.encode(mapper.writeValueAsString(m), StandardCharsets.UTF_8);
			String response = target.request().accept("application/json").post(Entity.entity("data={\"operation\":\"ADD\",\"savedata\":"+postData+"}", "application/x-www-form-urlencoded"),String.class);
			client.close();
			System.out.println("===Posting Record Status==="+response);
			// Success is judged by the word Success appearing anywhere in the response; the
			// response must then parse as a JSON object whose key entry is a string, because it is
			// cast to String.
			if(response.contains("Success")) {
				ObjectMapper resultMapper = new ObjectMapper();
				Map<String,Object> resultMap = resultMapper.readValue(response, new TypeReference<Map<String,Object>>() {});
				updOrderNo.clearParameters();
				// Only rows still at pdp_soh_no 0 receive the order number.
				updOrderNo.setString(1, (String)resultMap.get("key"));
				updOrderNo.setString(2, (String)m.get("appid"));
				updOrderNo.setString(3, (String)m.get("patientcode"));
				updOrderNo.executeUpdate();
			}else {
				// Throwing here makes the method return Failed without stamping any row.
				throw new Exception("Error while posting records to the Sales Order");
			}
			detailStatement.close();
			updOrderNo.close();
			conn.commit();
        }catch(Exception e){
        	result = "{\"result\":\"Failed\"}";
        	e.printStackTrace();
        }finally{
        	try{
        		if (pstmt != null){
        			pstmt.close();
        		}
				if(detailStatement != null){
					detailStatement.close();
				}
				if(updOrderNo != null){
					updOrderNo.close();
				}
        		if(rs != null){
        			rs.close();
        		}
				if(rsDetail != null){
					rsDetail.close();
				}				
				if (conn != null){
	    			conn.close();
	    		}
	        }catch(SQLException esql){
	        	esql.printStackTrace();
	        }
        }
		return result;
	}

	/**
	 * Records a referral on one appointment, matched by appointment id alone: app_ref_doctor gets
	 * the request's doctorcode and referedby gets referdoctor.
	 */
	public String referDoctor(Map<String,Object> m){
		Connection conn = null;
        PreparedStatement pstmt = null,updStatement=null;
        String result = "{\"result\":\"Success\"}";
        try{
            conn = DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			updStatement = conn.prepareStatement("update appointments set app_ref_doctor=?,referedby=? where app_id=?");
			updStatement.setString(1, (String)m.get("doctorcode"));
			updStatement.setString(2, (String)m.get("referdoctor"));
			updStatement.setString(3, (String)m.get("appid"));
			updStatement.executeUpdate();
			updStatement.close();
			conn.commit();
        }catch(Exception e){
        	result = "{\"result\":\"Failed\"}";
        	e.printStackTrace();
        }finally{
        	try{
        		if (pstmt != null){
        			pstmt.close();
        		}
				if(updStatement != null){
					updStatement.close();
				}
				if (conn != null){
	    			conn.close();
	    		}
	        }catch(SQLException esql){
	        	esql.printStackTrace();
	        }
        }
		return result;
	}
}
