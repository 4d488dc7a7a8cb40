/*
 * Builds PDF reports for a patient with PDFBox through the WritePDF base class: a discharge
 * summary or discharge advice, and a glucometer blood sugar chart. Each write method reads a
 * header row over JDBC, sets up an A4 document, then lays out labelled header columns, paragraphs
 * and tables from the top of the page down, querying detail tables as it goes. Layout state is the
 * inherited vertical cursor: most steps start at getCurrentYPos and store the y they return with
 * setCurrentYPos, so steps must run in order. createParagraph, createTableContent and
 * createTableHeader start a new page and redraw the heading through renderTitleForPage when the
 * next line would fall below the content area. The caller's stream is written only at the end,
 * after page numbers are printed.
 */
package com.mileria.hms.utils;

import com.mileria.core.report.WritePDF;
import com.mileria.core.util.DatabaseUtil;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Extends WritePDF, whose document, content stream, margins and y cursor every method here uses.
 * writeSimpleDocument and writeSimpleSugerChartDocument each drive one whole report.
 * createTableHeader, createTableContent and createParagraph are the layout steps they call; each
 * takes a start y and returns the y below what it drew.
 */
public class PrintDischargeSummary extends WritePDF {

	private String branchCode = "";
	private String patientCode = "";
	private String doctorName = "";

	/**
	 * Selects the discharge layout. "Summary" prints the consultant block, the clinical sections,
	 * the investigation and treatment tables and the review footer, and titles page one DISCHARGE
	 * SUMMARY. Any other value prints diagnosis and ICD codes, the condition table, the follow-up
	 * table and special instructions under the DISCHARGE ADVICE title. writeSimpleDocument
	 * overwrites it from its argument before any page is drawn.
	 */
	private String PrintType="Summary";
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	private static SimpleDateFormat formatDisplay = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

	
  /**
   * Draws the heading block at the top of the current page. Eight entries carry empty text and
   * differ only in size. On the first page a ninth entry holds the report title chosen by
   * PrintType. It decides by page count, so callers invoke it right after initializeDocument and
   * after each createPageAndChangePos. Later pages then move the cursor down 15 and the first page
   * 10.
   */
  public void renderTitleForPage() throws Exception 
  {
	  ArrayList<HashMap<String, String>> titles = new ArrayList();
	  HashMap<String, String> title = new HashMap();
	    
	    title.put("size", "14");
	    title.put("title", "");
	    title.put("width", String.valueOf(getContentWidth() -50f));
	    title.put("align", "c");
	    title.put("font", "b");      
	    titles.add(title);
	    title = new HashMap();
	    
	    title.put("size", "8");
	    title.put("title", "");
	    title.put("width", String.valueOf(getContentWidth() -50f));
	    title.put("align", "c");
	    title.put("font", "b");      
	    titles.add(title);
	    title = new HashMap();
	    
	    title.put("size", "8");
	    title.put("title", "");
	    title.put("width", String.valueOf(getContentWidth() -50f));
	    title.put("align", "c");
	    title.put("font", "b");      
	    titles.add(title);
	    title = new HashMap();
	    
	    title.put("size", "10");
	    title.put("title", "");
	    title.put("width", String.valueOf(getContentWidth() -50f));
	    title.put("align", "c");
	    title.put("font", "b");      
	    titles.add(title);
	    title = new HashMap();
	    
	    title.put("size", "10");
	    title.put("title", "");
	    title.put("width", String.valueOf(getContentWidth() -50f));
	    title.put("align", "c");
	    title.put("font", "b");      
	    titles.add(title);
	    title = new HashMap();
	    
	    title.put("size", "10");
	    title.put("title", "");
	    title.put("width", String.valueOf(getContentWidth() -50f));
	    title.put("align", "c");
	    title.put("font", "b");      
	    titles.add(title);
	    title = new HashMap();
	    
	    title.put("size", "10");
	    title.put("title", "");
	    title.put("width", String.valueOf(getContentWidth() -50f));
	    title.put("align", "c");
	    title.put("font", "b");      
	    titles.add(title);
	    title = new HashMap();
	    
	    title.put("size", "10");
	    title.put("title", "");
	    title.put("width", String.valueOf(getContentWidth() -50f));
	    title.put("align", "c");
	    title.put("font", "b");      
	    titles.add(title);
	    title = new HashMap();
	    
	    // Only the first page gets the title row; on later pages the list keeps just the eight
	    // empty rows, so the block is one row shorter there.
	    if(getDocument().getNumberOfPages()==1)
	    {
	      title.put("size", "12");
	      if(PrintType.equals("Summary"))
	    	title.put("title", "DISCHARGE SUMMARY");
	      else
	    	title.put("title", "DISCHARGE ADVICE");
	      title.put("width", String.valueOf(getContentWidth() -50f));
	      title.put("align", "c");
	      title.put("font", "b");      
	      titles.add(title);
	      title = new HashMap();
	    }
	    // The block is drawn with getPageContentMinWidth as x, 30 below getPageContentMaxHeight.
	    createTitle(getPageContentMinWidth(), getPageContentMaxHeight()-30f, titles);
	    if(getDocument().getNumberOfPages()>1)
	      changeYPosBy(15f);
	     else
	    	 changeYPosBy(10f);
	  }







/**
 * Writes the discharge document for one patient of one branch to stream. One joined query supplies
 * the header and all text sections. Detail tables are then queried in turn while pages are laid
 * out: investigation and treatment rows only in Summary mode, condition and follow-up rows in both
 * modes. Any exception from a query or PDF call is rethrown after the finally block has closed the
 * JDBC objects and called closeDocument.
 */
public void writeSimpleDocument(String branchCode, String patientCode, String PrintType, OutputStream stream) throws Exception
  {
    // renderTitleForPage reads this field, so it must be set before the first heading is drawn.
    this.PrintType = PrintType;
    Connection conn = null;
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    ResultSet rs1 = null;
    PreparedStatement pstmt1 = null;    
    ResultSet rsCond = null;
    PreparedStatement pstmtCond = null;
    this.branchCode = branchCode;
    this.patientCode = patientCode;
    try
    {
      conn = DatabaseUtil.getConnection();

	// Every text value starts as "" so a patient with no matching row still renders, with empty
	// values. The "".equals checks below then leave out the optional rows such as D.O.S, the
	// opinion consultants and the referral doctor.
	String reasons = "";
	String diagnose = "";
	String findings = "";
	String procedures = "";
	String specialIns = "";
	String urgentCare = "";
	String urgentContact = "";
	String patientName = "";
	String patientAge = "";
	String ward = "";
	String doa = "";
	String dod = "";
	String gender ="";
	String ipno = "";
	String dos = "";
	String opinionDoctor1 = "";
	String opinionDoctor2 = "";
	String opinionDoctor3 = "";
	String referralDoctor = "";
	String anaesthetist = "";
	String reviewAfter = "";
	String dischargeCondition = "";
	String specialOpinion = "";
	String specialOpinion1 = "";
	String specialOpinion2 = "";
	String admissionBp = "";
	String admissionPr = "";
	String admissionSpo = "";
	String admissionTemp = "";
	String dischargeBp = "";
	String dischargePr = "";
	String dischargeSpo = "";
	String dischargeTemp = "";
	String hospRegCode = "";
	String ds_tem = "";
	String ds_rr = "";
	String ds_complaints = "";
	String ds_pasthistory="";
	String ds_examination="";
	String IcdCodes="";

	int mlcNo=0;
	String corporateName="";

    // Inner joins to branch, room, ward, both doctor rows and discharge_summary mean a patient
    // lacking any of them returns no row. The discharge header, sponsor and MLC joins are left
    // joins, so those may be missing. ifnull turns a missing sponsor into "" and a missing MLC
    // entry into 0, which drive the Corporate and MLC No rows. Admission and discharge dates come
    // back already formatted as dd/mm/yyyy text.
    pstmt1 = conn.prepareStatement("SELECT pm.pam_branchcode branchcode,b.branchname branchname,pm.pam_code patientcode,pm.pam_no ipno,pm.pam_name patientname,pm.pam_age patientage,pm.pam_gender gender,DATE_FORMAT(pm.pam_admission_date,'%d/%m/%Y') admissiondate,pm.pam_consulting_dr doctorcode,cdr.dr_name doctorname,pm.pam_referral_dr referralcode,rdr.dr_name referredby,pm.pam_sponsor_code sponsorcode,ifnull(ic.icm_name,'') sponsorname,pm.pam_sponsor_cardno sponsorcardno,pm.pam_sponsor_approvalno sponsorapprovalno,pm.pam_guardian_name,pm.pam_mobileno,pm.pam_roomno roomcode,r.rm_roomname roomno,w.wm_wardname,pm.pam_ref_code refcode,pm.pam_requested_amount,pm.pam_approval_status sponsorappstatus,pm.pam_approved_amount approvedamt,d.dh_patient_code,DATE_FORMAT(pm.pam_discharged_date,'%d/%m/%Y') dischargeddate,ds_reasons,ds_findings,ds_diagnose,ds_procedures,ds_specialins,ds_urgent_care,ds_urgent_contact,ds_dos,ds_opinion1,ds_opinion2,ds_opinion3,ds_anaesthetist,ds_reviewafter,ds_dischargecondition,ds_specialopinion,ds_specialopinion1,ds_specialopinion2,ds_admissionbp,ds_admissionpr,ds_admissionspo,ds_dischargebp,ds_dischargepr,ds_dischargespo,ifnull(mr_code,0) mlcno,ds_referral_doctor,ds_admissiontemp,ds_dischargetemp,pm.pam_hospreg_code hospregcode,ds.ds_tem,ds.ds_rr,ds.ds_complaints,ds.ds_pasthistory,ds.ds_examination,ds.ds_icdcodes FROM patient_master pm inner join branch_master b on pm.pam_branchcode=b.branchcode inner join room_master r on r.rm_branchcode=pm.pam_branchcode and r.rm_code=pm.pam_roomno inner join ward_master w on r.rm_branchcode=w.wm_branchcode and r.rm_wardcode=w.wm_code inner join doctor_master cdr on cdr.dr_code=pm.pam_consulting_dr inner join doctor_master rdr on rdr.dr_code=pm.pam_referral_dr inner join discharge_summary ds on ds.ds_branchcode=pm.pam_branchcode and ds.ds_patient_code=pm.pam_code left join discharge_header d on pm.pam_branchcode=d.dh_branchcode and pm.pam_code=d.dh_patient_code left join ins_company_master ic on ic.icm_code=pm.pam_sponsor_code left join mlc_register ml on ml.mr_type=1 and ml.mr_tran_no=pm.pam_code WHERE pm.pam_branchcode=? and pm.pam_code=?");
	pstmt1.clearParameters();
	pstmt1.setString(1,branchCode );
	pstmt1.setString(2,patientCode );

	rs1 = pstmt1.executeQuery();
	// Only the first result row is read; with no row every value keeps its initial empty value and
	// mlcNo stays 0.
	if(rs1.next())
	{
         patientName = rs1.getString("patientname");
         patientAge = rs1.getString("patientage");
         gender = rs1.getString("gender");
         doa = rs1.getString("admissiondate");
         dod = rs1.getString("dischargeddate");
         // Ward and room are joined with a space, so ward "General" and room "12" print as
         // "General 12".
         ward = rs1.getString("wm_wardname")+" "+rs1.getString("roomno");
         ipno = rs1.getString("ipno");
	     corporateName = rs1.getString("sponsorname");
	     // getInt returns the ifnull default 0 when no MLC register row matched; the MLC No value
	     // row prints that case as NIL.
	     mlcNo = rs1.getInt("mlcno");

	     reasons = rs1.getString("ds_reasons");
	     	 // Values later passed to createParagraph or tested with "".equals are read through
	     	 // Objects.toString, so a null column becomes "".
	     	 findings = Objects.toString(rs1.getString("ds_findings"), "");
	     diagnose = Objects.toString(rs1.getString("ds_diagnose"), "");
	     procedures = Objects.toString(rs1.getString("ds_procedures"), "");
	     specialIns = Objects.toString(rs1.getString("ds_specialins"), "");
	     urgentCare = rs1.getString("ds_urgent_care");
	     urgentContact = Objects.toString(rs1.getString("ds_urgent_contact"), "");
	     doctorName = rs1.getString("doctorname");

	     // DATE_FORMAT yields NULL when no discharge date is recorded, so dod is null here. The
	     // literal text "null" is treated the same way, and both print as Not Discharged.
	     if (dod == null || "null".equals(dod)) {
	    	 dod = "Not Discharged";
		}
	     
	     
	     dos = Objects.toString(rs1.getString("ds_dos"), "");
	     opinionDoctor1 = Objects.toString(rs1.getString("ds_opinion1"), "");
	     opinionDoctor2 = Objects.toString(rs1.getString("ds_opinion2"), "");
	     opinionDoctor3 = Objects.toString(rs1.getString("ds_opinion3"), "");
	     referralDoctor = Objects.toString(rs1.getString("ds_referral_doctor"), "");
	     anaesthetist = Objects.toString(rs1.getString("ds_anaesthetist"), "");
	     reviewAfter = rs1.getString("ds_reviewafter");
	     dischargeCondition = Objects.toString(rs1.getString("ds_dischargecondition"), "");
	     specialOpinion = Objects.toString(rs1.getString("ds_specialopinion"), "");
	     specialOpinion1 = Objects.toString(rs1.getString("ds_specialopinion1"), "");
	     specialOpinion2 = Objects.toString(rs1.getString("ds_specialopinion2"), "");
	     admissionBp = rs1.getString("ds_admissionbp");
	     admissionPr = rs1.getString("ds_admissionpr");
	     admissionSpo = rs1.getString("ds_admissionspo");
	     admissionTemp = rs1.getString("ds_admissiontemp");
	     dischargeBp = rs1.getString("ds_dischargebp");
	     dischargePr = rs1.getString("ds_dischargepr");
	     dischargeSpo = rs1.getString("ds_dischargespo");
	     dischargeTemp = rs1.getString("ds_dischargetemp");
	     
	     hospRegCode=rs1.getString("hospregcode");
	     
	     ds_tem=rs1.getString("ds_tem");
	     ds_rr=rs1.getString("ds_rr");
	     
	     ds_complaints=Objects.toString(rs1.getString("ds_complaints"), "");
	     ds_pasthistory=Objects.toString(rs1.getString("ds_pasthistory"), "");
	     ds_examination=Objects.toString(rs1.getString("ds_examination"), "");
	     IcdCodes=Objects.toString(rs1.getString("ds_icdcodes"), "");
	     
	     
	     
	}
   	// The header result set and statement are closed before the document is built. pstmt1 is set
   	// to null so the finally block does not close it again unless it is reassigned.
   	rs1.close();  
   	pstmt1.close();
   	pstmt1=null;
   	
   	// These two image paths go to initializeDocument. createTableContent later draws image 1 for a
   	// checkbox cell whose value is "1" and image 0 otherwise.
   	ArrayList<String> imgs=new  ArrayList<String>();
   	imgs.add("Hospital/web/images/check1.png");
   	imgs.add("Hospital/web/images/check2.png");
	  setUseContext(false);
	// If initializeDocument throws, the stack trace is printed and it is called again with 0 as
	// its first argument instead of 20; a second failure propagates to the caller.
	try
	{
   	  initializeDocument(20f, 20f, 20f, 35f,false,0f,imgs,PDRectangle.A4);
	}catch(Exception eex)
	{
		eex.printStackTrace();
		initializeDocument(0f, 20f, 20f, 35f,false,0f,imgs,PDRectangle.A4);
	}
   	// The page-one heading must be drawn after initializeDocument and before currentYp is read,
   	// because the header grid starts where the heading leaves the cursor.
   	renderTitleForPage();

	ArrayList<HashMap<String, String>> titles = new ArrayList();
	HashMap<String, String> title = new HashMap();
	float currentYp=0,cyp=0;
   	
    // currentYp is captured once and shared by the four createTitle calls of the header grid, so
    // the two label columns and two value columns all start at the same y.
    currentYp=getCurrentYPos();
   	
   

   	titles.clear();

	// Left label column at x 50: Name, I.P No, MLC No, D.O.A, an optional D.O.S and D.O.D. Its
	// values are drawn at x 100 in the same order, so a row added or removed here must be matched
	// in the value list.
	title = new HashMap();
    title.put("size", "12");
    title.put("title", "Name");
    title.put("width", "60");
    title.put("align", "l");
    title.put("font", "b");
	titles.add(title);

	title = new HashMap();
    title.put("size", "12");
    title.put("title", "I.P No");
    title.put("width", "60");
    title.put("align", "l");
    title.put("font", "b");
	titles.add(title);

	title = new HashMap();
    title.put("size", "12");
    title.put("title", "MLC No");
    title.put("width", "60");
    title.put("align", "l");
    title.put("font", "b");
	titles.add(title);

	title = new HashMap();
    title.put("size", "12");
    title.put("title", "D.O.A");
    title.put("width", "60");
    title.put("align", "l");
    title.put("font", "b");
	titles.add(title);

// D.O.S gets both a label and a value row only when ds_dos is non-empty; both checks must stay the
// same or the values shift against their labels.
if(!"".equals(dos))
{
	title = new HashMap();
    title.put("size", "12");
    title.put("title", "D.O.S");
    title.put("width", "60");
    title.put("align", "l");
    title.put("font", "b");
	titles.add(title);
}


	title = new HashMap();
    title.put("size", "12");
    title.put("title", "D.O.D");
    title.put("width", "60");
    title.put("align", "l");
    title.put("font", "b");
	titles.add(title);
	
    createTitle(50f, currentYp, titles);

	titles.clear();

	// Right label column at x contentWidth/2: UHID, Age, Sex, Ward No and Corporate, matched by
	// the value column at contentWidth/2 + 90.
	title = new HashMap();
    title.put("size", "12");
    title.put("title", "UHID");
    title.put("width", "60");
    title.put("align", "l");
    title.put("font", "b");
	titles.add(title);

	title = new HashMap();
    title.put("size", "12");
    title.put("title", "Age");
    title.put("width", "60");
    title.put("align", "l");
    title.put("font", "b");
	titles.add(title);

	title = new HashMap();
    title.put("size", "12");
    title.put("title", "Sex");
    title.put("width", "60");
    title.put("align", "l");
    title.put("font", "b");
	titles.add(title);

	title = new HashMap();
    title.put("size", "12");
    title.put("title", "Ward No");
    title.put("width", "60");
    title.put("align", "l");
    title.put("font", "b");
	titles.add(title);

// With no sponsor an empty row is added in place of the Corporate label, so this column always has
// five entries.
if(!"".equals(corporateName))
{
	title = new HashMap();
    title.put("size", "12");
    title.put("title", "Corporate");
    title.put("width", "60");
    title.put("align", "l");
    title.put("font", "b");
	titles.add(title);
}
else
{
	title = new HashMap();
    title.put("size", "12");
    title.put("title", "");
    title.put("width", "60");
    title.put("align", "l");
    title.put("font", "b");
	titles.add(title);
}

    createTitle(getContentWidth()/2f, currentYp, titles);

 	titles.clear();

	// Value column for the left labels at x 100, each entry half the content width wide. Every
	// value is prefixed with ": " so it reads as the continuation of its label.
	title = new HashMap();
    title.put("size", "12");
    title.put("title", ": "+patientName);
    title.put("width", String.valueOf(getContentWidth()/2f));
    title.put("align", "l");
	titles.add(title);

	title = new HashMap();
    title.put("size", "12");
    title.put("title", ": "+ipno);
    title.put("width", String.valueOf(getContentWidth()/2f));
    title.put("align", "l");
	titles.add(title);

	// mlcNo is 0 when no MLC register row matched and then prints as NIL; otherwise the number is
	// printed, so 57 appears as ": 57".
	if(mlcNo == 0)
	{
		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", ": NIL ");
	    title.put("width", String.valueOf(getContentWidth()/2f));
	    title.put("align", "l");
		titles.add(title);
	}
	else
	{
		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", ": "+mlcNo);
	    title.put("width", String.valueOf(getContentWidth()/2f));
	    title.put("align", "l");
		titles.add(title);
	}


	title = new HashMap();
    title.put("size", "12");
    title.put("title", ": "+doa);
    title.put("width", String.valueOf(getContentWidth()/2f));
    title.put("align", "l");
	titles.add(title);

if(!"".equals(dos))
{
	title = new HashMap();
    title.put("size", "12");
    title.put("title", ": "+dos);
    title.put("width", String.valueOf(getContentWidth()/2f));
    title.put("align", "l");
	titles.add(title);
}
	title = new HashMap();
    title.put("size", "12");
    title.put("title", ": "+dod);
    title.put("width", String.valueOf(getContentWidth()/2f));
    title.put("align", "l");
	titles.add(title);
	cyp=getCurrentYPos();
    createTitle(100f, currentYp, titles);

 	titles.clear();

	title = new HashMap();
    title.put("size", "12");
    title.put("title", ": "+hospRegCode);
    title.put("width", String.valueOf(getContentWidth()/2f));
    title.put("align", "l");
	titles.add(title);

	title = new HashMap();
    title.put("size", "12");
    // Age has Yrs appended without a space, so 45 prints as ": 45Yrs".
    title.put("title", ": "+patientAge+"Yrs");
    title.put("width", String.valueOf(getContentWidth()/2f));
    title.put("align", "l");
	titles.add(title);

	title = new HashMap();
    title.put("size", "12");
    title.put("title", ": "+gender);
    title.put("width", String.valueOf(getContentWidth()/2f));
    title.put("align", "l");
	titles.add(title);

	title = new HashMap();
    title.put("size", "12");
    title.put("title", ": "+ward);
    title.put("width", String.valueOf(getContentWidth()/2f));
    title.put("align", "l");
	titles.add(title);

if(!"".equals(corporateName))
{
	title = new HashMap();
    title.put("size", "12");
    title.put("title", ": "+corporateName);
    title.put("width", String.valueOf(getContentWidth()/2f));
    title.put("align", "l");
	titles.add(title);
}
else
{
	title = new HashMap();
    title.put("size", "12");
    title.put("title", "");
    title.put("width", String.valueOf(getContentWidth()/2f));
    title.put("align", "l");
	titles.add(title);
}

    // Right value column, 90 to the right of its labels at contentWidth/2; it uses the same
    // currentYp so each value sits on its label's row.
    createTitle((getContentWidth()/2f)+90f, currentYp, titles);

   	// Base width for table columns: page width minus both margins minus 30. With a page 595 wide
   	// and margins of 20 each this is 525. The percentages below divide it, so in Advice mode the
   	// follow-up columns total 40+10+10+5+5+5+5+20 = 100% of 525.
   	float pageWidth = getPageWidth() - getPageMarginLeft() - getPageMarginRight()-30f;
   	float invWidth = pageWidth*40f/100f;
   	float resWidth = pageWidth*60f/100f;
	ArrayList<HashMap<String,String >> c = new  ArrayList();
	HashMap<String,String > c1 = new  HashMap();  

	float typeWidth = (pageWidth*10f/100f);

	float abWidth = (pageWidth*10f/100f);

	float prdWidth = (pageWidth*40f/100f);

	float crsWidth = (pageWidth*5f/100f);

	float lcrWidth = (pageWidth*5f/100f);

	float insWidth = (pageWidth*20f/100f);

	// The consultant block and every clinical section up to Course in the Hospital print only for
	// a Summary.
	if(PrintType.equals("Summary"))
	{
   	titles.clear();

		// The labels start with an empty spacing row. Opinion Consultant appears once beside the
		// first opinion; the second and third opinions get empty labels so their values still line
		// up row by row with the value column at x 150.
		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", "");
	    title.put("width", "120");
	    title.put("align", "l");
		titles.add(title);

		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", "Consultant Name" );
	    title.put("width", "120");
	    title.put("align", "l");
	    title.put("font", "b");
		titles.add(title);

 if(!"".equals(opinionDoctor1))
{
		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", "Opinion Consultant");
	    title.put("width", "120");
	    title.put("align", "l");
	    title.put("font", "b");
		titles.add(title);
}

 if(!"".equals(opinionDoctor2))
{
		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", "");
	    title.put("width", "120");
	    title.put("align", "l");
	    title.put("font", "b");
		titles.add(title);
}

 if(!"".equals(opinionDoctor3))
 {
		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", "");
	    title.put("width", "120");
	    title.put("align", "l");
	    title.put("font", "b");
		titles.add(title);
}

 if(!"".equals(referralDoctor))
 {
		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", "Referral Doctor");
	    title.put("width", "120");
	    title.put("align", "l");
	    title.put("font", "b");
		titles.add(title);
}

 if(!"".equals(anaesthetist))
 {
		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", "Anaesthetist Name");
	    title.put("width", "120");
	    title.put("align", "l");
	    title.put("font", "b");
		titles.add(title);
}

// When D.O.S is printed the left header columns hold six rows against five on the right, and this
// block starts 15 lower. currentYp records the same start for the value column at x 150.
if(!"".equals(dos))
{
	currentYp=getCurrentYPos()-15f;
    createTitle(50f, getCurrentYPos()-15f, titles);
}
else
{
	currentYp=getCurrentYPos();
    createTitle(50f, getCurrentYPos(), titles);
}


  	// Value rows mirror the label rows one for one, including the leading empty row and each
  	// optional doctor, under the same "".equals conditions; a change to one list needs the same
  	// change to the other.
  	titles.clear();

		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", "");
	    title.put("width", String.valueOf(getContentWidth() -120f));
	    title.put("align", "l");
		titles.add(title);

		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", ": "+doctorName );
	    title.put("width", String.valueOf(getContentWidth() -120f));
	    title.put("align", "l");
		titles.add(title);

if(!"".equals(opinionDoctor1))
{
		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", ": "+opinionDoctor1);
	    title.put("width", String.valueOf(getContentWidth() -120f));
	    title.put("align", "l");
		titles.add(title);
}

if(!"".equals(opinionDoctor2))
{
		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", ": "+opinionDoctor2);
	    title.put("width", String.valueOf(getContentWidth() -120f));
	    title.put("align", "l");
		titles.add(title);
}

if(!"".equals(opinionDoctor3))
{
		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", ": "+opinionDoctor3);
	    title.put("width", String.valueOf(getContentWidth() -120f));
	    title.put("align", "l");
		titles.add(title);
}

if(!"".equals(referralDoctor))
{
		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", ": "+referralDoctor);
	    title.put("width", String.valueOf(getContentWidth() -120f));
	    title.put("align", "l");
		titles.add(title);
}

if(!"".equals(anaesthetist))
{
		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", ": "+anaesthetist);
	    title.put("width", String.valueOf(getContentWidth() -120f));
	    title.put("align", "l");
		titles.add(title);
}

cyp=getCurrentYPos();
    createTitle(150f,currentYp, titles);

	}

    // Diagnosis prints in both modes. The empty first row adds spacing before the bold heading.
    titles.clear();

		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", "");
	    title.put("width", String.valueOf(getContentWidth() ));
	    title.put("align", "l");
		titles.add(title);

		title = new HashMap();
	    title.put("size", "12");
	    title.put("title", "Diagnosis :" );
	    title.put("width", String.valueOf(getContentWidth() ));
	    title.put("align", "l");
	    title.put("font", "b");
		titles.add(title);


	
    createTitle(50f, getCurrentYPos(), titles);

     // Each createParagraph call starts 15 below the heading and returns the y below its last
     // line, which becomes the cursor for the next section. Its text fields were read with null
     // as "", since createParagraph throws on null.
     float iy=createParagraph("", diagnose, getContentWidth()-50f, 60f, getCurrentYPos()-15f, 0f, 12);
     setCurrentYPos(iy);
   	 
     // The ICD CODES: prefix always prints, even when ds_icdcodes is empty, because the prefix
     // alone makes the text non-empty.
     iy=createParagraph("", "ICD CODES:"+IcdCodes, getContentWidth()-50f, 60f, getCurrentYPos()-15f, 0f, 12);
     setCurrentYPos(iy);
   
	if(PrintType.equals("Summary"))
	{
	    // Complaints, Past History and On Examination follow one pattern: a bold heading at x 50,
	    // then the text from x 60, starting 15 below the heading, with the cursor moved to the y
	    // the paragraph returns.
	    titles.clear();
   	 
			title = new HashMap();
		    title.put("size", "12");
		    title.put("title", "Complaints :" );
		    title.put("width", String.valueOf(getContentWidth() ));
		    title.put("align", "l");
		    title.put("font", "b");
			titles.add(title);


		
	    createTitle(50f, getCurrentYPos(), titles);

	     iy=createParagraph("", ds_complaints, getContentWidth()-50f, 60f, getCurrentYPos()-15f, 0f, 12);
	     setCurrentYPos(iy);
	   
	    titles.clear();
   	 
			title = new HashMap();
		    title.put("size", "12");
		    title.put("title", "Past History :" );
		    title.put("width", String.valueOf(getContentWidth() ));
		    title.put("align", "l");
		    title.put("font", "b");
			titles.add(title);


		
	    createTitle(50f, getCurrentYPos(), titles);

	     iy=createParagraph("", ds_pasthistory, getContentWidth()-50f, 60f, getCurrentYPos()-15f, 0f, 12);
	     setCurrentYPos(iy);

    titles.clear();
	 
			title = new HashMap();
		    title.put("size", "12");
		    title.put("title", "On Examination :" );
		    title.put("width", String.valueOf(getContentWidth() ));
		    title.put("align", "l");
		    title.put("font", "b");
			titles.add(title);


		
	    createTitle(50f, getCurrentYPos(), titles);

	     iy=createParagraph("", ds_examination, getContentWidth()-50f, 60f, getCurrentYPos()-15f, 0f, 12);
	     setCurrentYPos(iy);

	    // Vitals print as label and value pairs. Each label at x 80, width 50, and its value at x
	    // 140, width 100, share the y saved in currentYp; the next pair starts from the cursor
	    // again. TEM and RR come from ds_tem and ds_rr, while BP, PR, SPO2 and TEMP use the
	    // admission readings.
	    titles.clear();

			title = new HashMap();
		    title.put("size", "12");
		    title.put("title", "TEM:");
		    title.put("width", "50");
		    title.put("align", "l");
		    title.put("font", "b");
			titles.add(title);

		    currentYp=getCurrentYPos();
		    createTitle(80f, currentYp, titles);

	    titles.clear();

			title = new HashMap();
		    title.put("size", "12");
		    title.put("title", ds_tem);
		    title.put("width", "100");
		    title.put("align", "l");
			titles.add(title);
		    createTitle(140f, currentYp, titles);

		    currentYp=getCurrentYPos();
		    titles.clear();
		    
		    
			title = new HashMap();
		    title.put("size", "12");
		    title.put("title", "BP:");
		    title.put("width", "50");
		    title.put("align", "l");
		    title.put("font", "b");
			titles.add(title);

		    currentYp=getCurrentYPos();
		    createTitle(80f, currentYp, titles);

		    titles.clear();

    		title = new HashMap();
		    title.put("size", "12");
		    title.put("title", admissionBp);
		    title.put("width", "100");
		    title.put("align", "l");
			titles.add(title);
		    createTitle(140f, currentYp, titles);

		    currentYp=getCurrentYPos();
		    titles.clear();

			title = new HashMap();
		    title.put("size", "12");
		    title.put("title", "PR:");
		    title.put("width", "50");
		    title.put("align", "l");
		    title.put("font", "b");
			titles.add(title);
		    
		    createTitle(80f, currentYp, titles);


		    titles.clear();

			title = new HashMap();
		    title.put("size", "12");
		    title.put("title", admissionPr);
		    title.put("width", "100");
		    title.put("align", "l");
			titles.add(title);
		    createTitle(140f, currentYp, titles);

		    currentYp=getCurrentYPos();
		    titles.clear();

			title = new HashMap();
		    title.put("size", "12");
		    title.put("title", "RR:");
		    title.put("width", "50");
		    title.put("align", "l");
		    title.put("font", "b");
			titles.add(title);
		    
		    createTitle(80f, currentYp, titles);


		    titles.clear();

			title = new HashMap();
		    title.put("size", "12");
		    title.put("title", ds_rr);
		    title.put("width", "100");
		    title.put("align", "l");
			titles.add(title);
		    createTitle(140f, currentYp, titles);
		    
		    currentYp=getCurrentYPos();
		    titles.clear();

			title = new HashMap();
		    title.put("size", "12");
		    title.put("title", "SPO2:");
		    title.put("width", "50");
		    title.put("align", "l");
		    title.put("font", "b");
			titles.add(title);

		    createTitle(80f, currentYp, titles);


		    titles.clear();

			title = new HashMap();
		    title.put("size", "12");
		    title.put("title", admissionSpo);
		    title.put("width", "100");
		    title.put("align", "l");
			titles.add(title);
		    createTitle(140f, currentYp, titles);

		    currentYp=getCurrentYPos();
		    titles.clear();

			title = new HashMap();
		    title.put("size", "12");
		    title.put("title", "TEMP:");
		    title.put("width", "50");
		    title.put("align", "l");
		    title.put("font", "b");
			titles.add(title);
			
		    currentYp=getCurrentYPos();
		    createTitle(80f, currentYp, titles);


		    titles.clear();

			title = new HashMap();
		    title.put("size", "12");
		    title.put("title", admissionTemp);
		    title.put("width", "100");
		    title.put("align", "l");
			titles.add(title);
		    createTitle(140f, currentYp, titles);
    
		    titles.clear();

			// The Systems heading prints the ds_findings text read into findings.
			title = new HashMap();
		    title.put("size", "12");
		    title.put("title", "Systems :" );
		    title.put("width", String.valueOf(getContentWidth() ));
		    title.put("align", "l");
		    title.put("font", "b");
			titles.add(title);
		    createTitle(50f, getCurrentYPos(), titles);

		       iy=createParagraph("", findings, getContentWidth()-50f, 60f, getCurrentYPos()-15f, 0f, 12);
		       setCurrentYPos(iy);

		       // Page-break rule used between sections: when the cursor is within 60 of the bottom
		       // margin, a new page is started and renderTitleForPage redraws the heading block.
		       // Later checks use 90 before larger blocks.
		       if (getCurrentYPos() - 60f < getPageMarginBottom())
		        {
			       createPageAndChangePos();    
			       renderTitleForPage();     
			    }
		       
			    titles.clear();
	
				title = new HashMap();
			    title.put("size", "12");
			    title.put("title", "Investigations :");
			    title.put("width", String.valueOf(getContentWidth()));
			    title.put("align", "l");
			    title.put("font", "b");
				titles.add(title);
		    createTitle(50f, getCurrentYPos(), titles);

		   	 // pageWidth is recomputed here without the 30 deduction, which widens the
		   	 // investigation columns and the treatment columns computed from it below. With the
		   	 // 595-wide page and 20 margins it becomes 555, so investigation is 222 wide and
		   	 // results 333.
		   	 pageWidth = getPageWidth() - getPageMarginLeft() - getPageMarginRight();
		   	 invWidth = pageWidth*40f/100f;
		   	 resWidth = pageWidth*60f/100f;
    		// Captions are empty and no header is drawn for this table, so only the investigation
    		// names and results print, at 40% and 60% of pageWidth.
    		c = new  ArrayList();
    		c1 = new  HashMap();  
    		c1 = new  HashMap();    
    		
    		c1.put("margin", "2");
    		c1.put("width", String.valueOf(invWidth));
    		c1.put("caption", "");
    		c1.put("name", "did_investigation");
    		c1.put("align", "l");
    		c.add(c1);

    		c1 = new  HashMap();    
    		c1.put("margin", "2");
    		c1.put("width", String.valueOf(resWidth));
    		c1.put("caption", "");
    		c1.put("name", "did_results");
    		c1.put("align", "l");
    		c.add(c1);
    		
	   // This query has no order by, so rows come in whatever order the database returns, unlike
	   // the treatment and follow-up queries.
	   pstmt1 = conn.prepareStatement("select did_investigation,did_results from discharge_investigation_detail where did_branchcode=? and did_patient_code=?");
	   pstmt1.clearParameters();
	   pstmt1.setString(1, branchCode);
	   pstmt1.setString(2, patientCode);
	   rs1 = pstmt1.executeQuery();
	   // This call takes ten arguments and so does not match the eleven-argument
	   // createTableContent declared here. It resolves to WritePDF's ten-argument overload,
	   // which hands on to the eleven-argument one declared here.
	   float cy = createTableContent(c, rs1, 25f, 2f, getPageWidth() - getPageMarginLeft() - getPageMarginRight(), 60f, getCurrentYPos(),1,false,12f);
		// The table returns the y below its last row, or its start y when the patient has no
		// investigation rows.
		setCurrentYPos(cy);
		rs1.close();
	    pstmt1.close();
	    
	       if (getCurrentYPos() - 60f < getPageMarginBottom())
	        {
		       createPageAndChangePos();    
		       renderTitleForPage();     
		    }
	       
	       
	       
			// The Specialist Opinion block prints when any of the three opinion texts is
			// non-empty. Each text is headed by a doctor name in an offset pairing: specialOpinion
			// with opinionDoctor1, specialOpinion1 with opinionDoctor2 and specialOpinion2 with
			// opinionDoctor3.
			if(!"".equals(specialOpinion) || !"".equals(specialOpinion1) || !"".equals(specialOpinion2))
			{
			    titles.clear();
	
				title = new HashMap();
			    title.put("size", "12");
			    title.put("title", "");
			    title.put("width", String.valueOf(getContentWidth()));
			    title.put("align", "l");
				titles.add(title);

				title = new HashMap();
			    title.put("size", "12");
			    title.put("title", "Specialist Opinion :");
			    title.put("width", String.valueOf(getContentWidth()));
			    title.put("align", "l");
			    title.put("font", "b");
				titles.add(title);
			    createTitle(50f, getCurrentYPos(), titles);
	
				if(!"".equals(specialOpinion))
				{
				    titles.clear();
		
					title = new HashMap();
				    title.put("size", "12");
				    title.put("title", opinionDoctor1);
				    title.put("width", String.valueOf(getContentWidth()));
				    title.put("align", "l");
				    title.put("font", "b");
					titles.add(title);
				    createTitle(50f, getCurrentYPos(), titles);

				    iy=createParagraph("", specialOpinion, getContentWidth()-50f, 60f, getCurrentYPos()-15f, 0f, 12);
	     			setCurrentYPos(iy);
		     
				}
			
				// The second and third opinions check for page room before their headings; the
				// first follows the Specialist Opinion heading with no check.
				if(!"".equals(specialOpinion1))
				{
			       if (getCurrentYPos() - 60f < getPageMarginBottom())
			        {
				       createPageAndChangePos();    
				       renderTitleForPage();     
				    }
				       
				    titles.clear();
				       	
						title = new HashMap();
					    title.put("size", "12");
					    title.put("title", opinionDoctor2);
					    title.put("width", String.valueOf(getContentWidth()));
					    title.put("align", "l");
					    title.put("font", "b");
						titles.add(title);
					    createTitle(50f, getCurrentYPos(), titles);

					    iy=createParagraph("", specialOpinion1, getContentWidth()-50f, 60f, getCurrentYPos()-15f, 0f, 12);
		     			setCurrentYPos(iy);
			
				}
			
				if(specialOpinion2 != null && !"".equals(specialOpinion2))
				{
			       if (getCurrentYPos() - 60f < getPageMarginBottom())
			        {
				       createPageAndChangePos();    
				       renderTitleForPage();     
				    }
				    titles.clear();
					title = new HashMap();
				    title.put("size", "12");
				    title.put("title", opinionDoctor3);
				    title.put("width", String.valueOf(getContentWidth()));
				    title.put("align", "l");
				    title.put("font", "b");
					titles.add(title);
				    createTitle(50f, getCurrentYPos(), titles);

				    iy=createParagraph("", specialOpinion2, getContentWidth()-50f, 60f, getCurrentYPos()-15f, 0f, 12);
	     			setCurrentYPos(iy);
			
				}
			}
			
	       // A larger room of 90 is required before the procedure and treatment sections.
	       if (getCurrentYPos() - 90f < getPageMarginBottom())
	        {
		       createPageAndChangePos();    
		       renderTitleForPage();     
		    }
	       
		    
	       // Procedure Performed appears only when ds_procedures has text.
	       if(!"".equals(procedures))
	       {
			    titles.clear();
		
				title = new HashMap();
			    title.put("size", "12");
			    title.put("title", "Procedure Performed :");
			    title.put("width", String.valueOf(getContentWidth()));
			    title.put("align", "l");
			    title.put("font", "b");
				titles.add(title);
			    createTitle(50f, getCurrentYPos(), titles);

			    iy=createParagraph("", procedures, getContentWidth()-50f, 60f, getCurrentYPos()-15f, 0f, 12);
	     			setCurrentYPos(iy);
			    
	       }
			    
		    
				    titles.clear();

					title = new HashMap();
				    title.put("size", "12");
				    title.put("title", "Treatment Given:");
				    title.put("width", String.valueOf(getContentWidth()));
				    title.put("align", "l");
				    title.put("font", "b");
					titles.add(title);
				    createTitle(50f, getCurrentYPos(), titles);

				     // Treatment widths are recomputed from the wider pageWidth, with the product
				     // column cut from 40% to 30%, so the eight columns total 90%. With pageWidth
				     // 555 that is 499.5: product 166.5, type and food 55.5 each, the four course
				     // columns 27.75 each and notes 111. These values stay in force for the
				     // follow-up table further down in Summary mode.
				     typeWidth = (pageWidth*10f/100f);

				     abWidth = (pageWidth*10f/100f);

				     prdWidth = (pageWidth*30f/100f);

				     crsWidth = (pageWidth*5f/100f);

				     lcrWidth = (pageWidth*5f/100f);

				     insWidth = (pageWidth*20f/100f);
				     
				     
		    		// c is cleared and refilled. Each name must match an alias in the treatment
		    		// query, and the captions M, A, E and N make createTableContent draw those
		    		// cells as images instead of text.
		    		c.clear();
		    		c1 = new  HashMap();  

		    		c1.put("margin", "2");
		    		c1.put("width", String.valueOf(prdWidth));
		    		c1.put("caption", "Name");
		    		c1.put("name", "productname");
		    		c1.put("align", "l");
		    		c1.put("font", "b");
		    		c.add(c1);

		    		c1 = new  HashMap();    
		    		c1.put("margin", "2");
		    		c1.put("width", String.valueOf(typeWidth));
		    		c1.put("caption", "Type");
		    		c1.put("name", "type");
		    		c1.put("align", "c");
		    		c1.put("font", "b");
		    		c.add(c1);

		    		c1 = new  HashMap();
		    		c1.put("margin", "2");
		    		c1.put("width", String.valueOf(abWidth));
		    		c1.put("caption", "A/B Food");
		    		c1.put("name", "dtd_abmeal");
		    		c1.put("align", "c");
		    		c1.put("font", "b");
		    		c.add(c1);
		    		

		    		c1 = new  HashMap();
		    		c1.put("margin", "2");
		    		c1.put("width", String.valueOf(crsWidth));
		    		c1.put("caption", "M");
		    		c1.put("name", "dtd_course1");
		    		c1.put("align", "c");
		    		c1.put("font", "b");
		    		c.add(c1);

		    		c1 = new  HashMap();
		    		c1.put("margin", "2");
		    		c1.put("width", String.valueOf(crsWidth));
		    		c1.put("caption", "A");
		    		c1.put("name", "dtd_course2");
		    		c1.put("align", "c");
		    		c1.put("font", "b");
		    		c.add(c1);

		    		c1 = new  HashMap();
		    		c1.put("margin", "2");
		    		c1.put("width", String.valueOf(crsWidth));
		    		c1.put("caption", "E");
		    		c1.put("name", "dtd_course3");
		    		c1.put("align", "c");
		    		c1.put("font", "b");
		    		c.add(c1);

		    		c1 = new  HashMap();
		    		c1.put("margin", "2");
		    		c1.put("width", String.valueOf(lcrWidth));
		    		c1.put("caption", "N");
		    		c1.put("name", "dtd_course4");
		    		c1.put("align", "c");
		    		c1.put("font", "b");
		    		c.add(c1);

		    		c1 = new  HashMap();
		    		c1.put("margin", "2");
		    		c1.put("width", String.valueOf(insWidth));
		    		c1.put("caption", "Notes");
		    		c1.put("name", "dtd_instructions");
		    		c1.put("align", "l");
		    		c1.put("font", "b");
		    		c.add(c1);
		    		    		
		    		// The header row is drawn by the overridden createTableHeader at x 60 with
		    		// height 20, and the rows start at the y it returns, 20 lower.
		    		cy = createTableHeader(c, 20f, getPageWidth() - getPageMarginLeft() - getPageMarginRight()-30f, 60f, getCurrentYPos(),1,false,12f);
		    		setCurrentYPos(cy);
		
		    		// dtd_type is wrapped in ifnull and aliased type to match the column map; rows
		    		// follow dtd_sno.
		    		pstmt1 = conn.prepareStatement("select ifnull(dtd_type,'') type,dtd_product_name productname,dtd_abmeal,dtd_course1,dtd_course2,dtd_course3,dtd_course4,dtd_instructions from discharge_treatment_detail td where dtd_branchcode=? and dtd_patient_code=? order by dtd_sno");
		    		pstmt1.clearParameters();
		    		pstmt1.setString(1, branchCode);
		    		pstmt1.setString(2, patientCode);
		    		rs1 = pstmt1.executeQuery();
		    		// headerHeight 50 is used only when a row crosses a page break and the header
		    		// is redrawn on the new page; the first header above was drawn with height 20.
		    		cy = createTableContent(c, rs1, 50f, 2f, getPageWidth() - getPageMarginLeft() - getPageMarginRight()-30f, 60f, getCurrentYPos(),1,false,12f);
		    		setCurrentYPos(cy);
		    		rs1.close();
		    		pstmt1.close();
		    		
	    

				    titles.clear();

					title = new HashMap();
				    title.put("size", "12");
				    title.put("title", "");
				    title.put("width", String.valueOf(getContentWidth()));
				    title.put("align", "l");
					titles.add(title);

					title = new HashMap();
				    title.put("size", "12");
				    title.put("title", "Course in the Hospital :");
				    title.put("width", String.valueOf(getContentWidth()));
				    title.put("align", "l");
				    title.put("font", "b");
					titles.add(title);
				    createTitle(50f, getCurrentYPos(), titles);

				    // Course in the Hospital prints ds_dischargecondition, in a column 30 narrower
				    // than the other paragraphs.
				    iy=createParagraph("", dischargeCondition, (getContentWidth()-80f), 60f, getCurrentYPos()-15f, 0f, 12);
	     		    setCurrentYPos(iy);
			
	}
	    
   	 float condWidth = (pageWidth*20f/100f);
   	 float condResWidth = (pageWidth*80f/100f);
   	  
	// The condition table prints in both modes with empty captions, 9-point text from x 25 and the
	// investigation widths of the current pageWidth: 222 and 333 in Summary mode, 210 and 315 in
	// Advice mode with the example page.
	c.clear();
	c1 = new  HashMap();    
	c1.put("margin", "2");
	c1.put("width", String.valueOf(invWidth));
	c1.put("caption", "");
	c1.put("name", "dcd_investigation");
	c1.put("align", "l");
	c.add(c1);

	c1 = new  HashMap();    
	c1.put("margin", "2");
	c1.put("width", String.valueOf(resWidth));
	c1.put("caption", "");
	c1.put("name", "dcd_results");
	c1.put("align", "l");
	c.add(c1);
	
	pstmt1 = conn.prepareStatement("select dcd_investigation,dcd_results from discharge_condition_detail where dcd_branchcode=? and dcd_patient_code=?");
	pstmt1.clearParameters();
	pstmt1.setString(1, branchCode);
	pstmt1.setString(2, patientCode);
	rs1 = pstmt1.executeQuery();
	float cy = createTableContent(c, rs1, 40f, 2f, getPageWidth() - getPageMarginLeft() - getPageMarginRight(), 25f, getCurrentYPos(),1,false,9f);
    setCurrentYPos(cy);
	rs1.close();
    pstmt1.close();

    
    titles.clear();


	if (getCurrentYPos() - 60f < getPageMarginBottom())
    {
	createPageAndChangePos();    
	
    renderTitleForPage();     
    	  
    }
	
	
				// In Advice mode the list keeps only the empty spacing row, so the follow-up table
				// comes without a heading of its own.
				title = new HashMap();
			    title.put("size", "12");
			    title.put("title", "");
			    title.put("width", String.valueOf(getContentWidth()));
			    title.put("align", "l");
				titles.add(title);
				if(PrintType.equals("Summary"))
				{
					title = new HashMap();
				    title.put("size", "12");
				    title.put("title", "Discharge Advice :");
				    title.put("width", String.valueOf(getContentWidth()));
				    title.put("align", "l");
				    title.put("font", "b");
					titles.add(title);
				}
			    createTitle(50f, getCurrentYPos(), titles);
			    
			    // The follow-up table reuses the treatment layout with dfd_ columns. Its widths
			    // are the Summary values set in the treatment step, or the initial layout with a
			    // 40% product column in Advice mode.
			    c.clear();
	    		c1 = new  HashMap();  

	    		c1.put("margin", "2");
	    		c1.put("width", String.valueOf(prdWidth));
	    		c1.put("caption", "Name");
	    		c1.put("name", "productname");
	    		c1.put("align", "l");
	    		c1.put("font", "b");
	    		c.add(c1);

	    		c1 = new  HashMap();    
	    		c1.put("margin", "2");
	    		c1.put("width", String.valueOf(typeWidth));
	    		c1.put("caption", "Type");
	    		c1.put("name", "type");
	    		c1.put("align", "c");
	    		c1.put("font", "b");
	    		c.add(c1);

	    		c1 = new  HashMap();
	    		c1.put("margin", "2");
	    		c1.put("width", String.valueOf(abWidth));
	    		c1.put("caption", "A/B Food");
	    		c1.put("name", "dfd_abmeal");
	    		c1.put("align", "c");
	    		c1.put("font", "b");
	    		c.add(c1);
	    		

	    		c1 = new  HashMap();
	    		c1.put("margin", "2");
	    		c1.put("width", String.valueOf(crsWidth));
	    		c1.put("caption", "M");
	    		c1.put("name", "dfd_course1");
	    		c1.put("align", "c");
	    		c1.put("font", "b");
	    		c.add(c1);

	    		c1 = new  HashMap();
	    		c1.put("margin", "2");
	    		c1.put("width", String.valueOf(crsWidth));
	    		c1.put("caption", "A");
	    		c1.put("name", "dfd_course2");
	    		c1.put("align", "c");
	    		c1.put("font", "b");
	    		c.add(c1);

	    		c1 = new  HashMap();
	    		c1.put("margin", "2");
	    		c1.put("width", String.valueOf(crsWidth));
	    		c1.put("caption", "E");
	    		c1.put("name", "dfd_course3");
	    		c1.put("align", "c");
	    		c1.put("font", "b");
	    		c.add(c1);

	    		c1 = new  HashMap();
	    		c1.put("margin", "2");
	    		c1.put("width", String.valueOf(lcrWidth));
	    		c1.put("caption", "N");
	    		c1.put("name", "dfd_course4");
	    		c1.put("align", "c");
	    		c1.put("font", "b");
	    		c.add(c1);

	    		c1 = new  HashMap();
	    		c1.put("margin", "2");
	    		c1.put("width", String.valueOf(insWidth));
	    		c1.put("caption", "Notes");
	    		c1.put("name", "dfd_instructions");
	    		c1.put("align", "l");
	    		c1.put("font", "b");
	    		c.add(c1);
	    		    		
	    		cy = createTableHeader(c, 20f, getPageWidth() - getPageMarginLeft() - getPageMarginRight()-30f, 60f, getCurrentYPos(),1,false,12f);
	    		setCurrentYPos(cy);
	
	    		// The select lists the course columns before dfd_abmeal, but createTableContent
	    		// reads cells by name, so the column order of the query does not matter.
	    		pstmt1 = conn.prepareStatement("select ifnull(dfd_type,'') type,dfd_product_name productname,dfd_course1,dfd_course2,dfd_course3,dfd_course4,dfd_abmeal,dfd_instructions from discharge_followup_detail td where dfd_branchcode=? and dfd_patient_code=? order by dfd_sno");
	    		pstmt1.clearParameters();
	    		pstmt1.setString(1, branchCode);
	    		pstmt1.setString(2, patientCode);
	    		rs1 = pstmt1.executeQuery();
	    		cy = createTableContent(c, rs1, 50f, 2f, getPageWidth() - getPageMarginLeft() - getPageMarginRight()-30f, 60f, getCurrentYPos(),1,false,12f);
	    		setCurrentYPos(cy);
	    		rs1.close();
	    		pstmt1.close();
	    		
		    // Special instructions print without a heading, from x 30 instead of the x 60 used by
		    // the other paragraphs.
		    iy=createParagraph("", specialIns, getContentWidth()-50f, 30f, getCurrentYPos()-15f, 0f, 12);
			setCurrentYPos(iy);
    // Two page checks follow, at 60 and then 90 above the bottom margin; the second runs against
    // the new page if the first started one.
    if (iy - 60f < getPageMarginBottom())
    {
    	createPageAndChangePos();    
	      renderTitleForPage();     
    	  
     }
	   
    if (getCurrentYPos() - 90f < getPageMarginBottom())
    {
    	createPageAndChangePos();    
	      renderTitleForPage();     
    	  
     }
  
    // Review After, the emergency contact and the Medical Officer block print only for a Summary.
    if(PrintType.equals("Summary"))
    {
			    titles.clear();

				title = new HashMap();
			    title.put("size", "12");
			    title.put("title", "Review After");
			    title.put("width", "80");
			    title.put("align", "l");
			    title.put("font", "b");
				titles.add(title);

				// The Review After label at x 50, the day count centred at x 100 and "Days" at x
				// 150 share currentYp; drawLine underlines from x 90 to 150, 20 below that row.
				currentYp=getCurrentYPos();
			    createTitle(50f,getCurrentYPos(), titles);

			    
			    titles.clear();
    
					title = new HashMap();
				    title.put("size", "12");
				    title.put("title", reviewAfter);
				    title.put("width", "50");
				    title.put("align", "c");
				    title.put("font", "b");
					titles.add(title);
				    createTitle(100f,currentYp, titles);

				    titles.clear();
						title = new HashMap();
					    title.put("size", "12");
					    title.put("title", "Days");
					    title.put("width", "50");
					    title.put("align", "l");
					    title.put("font", "b");
						titles.add(title);
					    createTitle(150f,currentYp, titles);
					    
					    drawLine(90f, currentYp-20f, 150f,  currentYp-20f);

					    if (getCurrentYPos() - 90f < getPageMarginBottom())
					    {
					    	createPageAndChangePos();    
						      renderTitleForPage();     
					    	  
					     }
			    
			    titles.clear();

				title = new HashMap();
			    title.put("size", "12");
			    title.put("title", "");
			    title.put("width", String.valueOf(getContentWidth()));
			    title.put("align", "l");
				titles.add(title);

				title = new HashMap();
			    title.put("size", "12");
			    title.put("title", "Incase of Emergency contact :"+urgentContact);
			    title.put("width", String.valueOf(getContentWidth()));
			    title.put("align", "l");
			    title.put("font", "b");
				titles.add(title);
			    createTitle(50f, getCurrentYPos(), titles);
				// currentYp is read after the contact line so the signature column starts below
				// it.
				currentYp=getCurrentYPos();

			    titles.clear();

				// Signature column at contentWidth/2 + 10, centred, with three empty rows before
				// Medical Officer and one after.
				title = new HashMap();
			    title.put("size", "12");
			    title.put("title", "");
			    title.put("width", String.valueOf(getContentWidth()/2f) );
			    title.put("align", "c");
			    title.put("font", "b");
			    titles.add(title);

				title = new HashMap();
			    title.put("size", "12");
			    title.put("title", "" );
			    title.put("width", String.valueOf(getContentWidth()/2f));
			    title.put("align", "c");
			    title.put("font", "b");
				titles.add(title);

				title = new HashMap();
			    title.put("size", "12");
			    title.put("title", "" );
			    title.put("width", String.valueOf(getContentWidth()/2f));
			    title.put("align", "c");
			    title.put("font", "b");
				titles.add(title);

				title = new HashMap();
			    title.put("size", "12");
			    title.put("title", "Medical Officer" );
			    title.put("width", String.valueOf(getContentWidth()/2f));
			    title.put("align", "c");
			    title.put("font", "b");
				titles.add(title);

				title = new HashMap();
			    title.put("size", "12");
			    title.put("title", "" );
			    title.put("width", String.valueOf(getContentWidth()/2f));
			    title.put("align", "c");
			    title.put("font", "b");
				titles.add(title);

    
			    createTitle( (getContentWidth()/2f) +10f, currentYp, titles);


	}
    
   
	// Finishing order is closeContent, printPageNumbers, then saveDocument. The caller's stream is
	// passed only to saveDocument, so a failure at any earlier step leaves it unwritten.
	closeContent();
    printPageNumbers("");
    	  
    	  saveDocument(stream);
    }

    catch(Exception e)
    {
      // Exceptions are rethrown unchanged, after the finally block has run.
      throw e;
    }
    finally
    {
      // Cleanup closes result sets, then statements, then the connection, then the PDF document.
      // rs1 and pstmt1 are usually closed already; JDBC defines close on a closed result set or
      // statement as having no effect.
      try
      {
        if(rs!=null)
          rs.close();	
        if(rs1!=null)
        	rs1.close();
        if(rsCond!=null)
        	rsCond.close();
        
        if(pstmt!=null)
          pstmt.close();	
        if(pstmt1!=null)
        	pstmt1.close();
        if(pstmtCond!=null)
        	pstmtCond.close();
        
        if (conn != null)
          conn.close();
        closeDocument();
      }
      catch(SQLException se)
      {
      }
    }
    return;
  }


/**
 * Draws one row of column captions in Times Bold and returns the y just below it, startYPos -
 * height. If the row would end below the page content area it first starts a new page, redraws the
 * heading and starts from the new cursor. The per-column margin is fixed at 0 here, so each
 * column's margin entry is not read. Captions are centred unless align is "r" or "l": a caption 26
 * wide in a column 52 wide starts 13 in. Each column map needs width and caption entries.
 */
@Override
public float createTableHeader(ArrayList<HashMap<String, String>> columns, float height, float width, float startXPos, float startYPos, int noOfLines, boolean drawColumnLines, float fontSize) throws Exception {
	    float current = startYPos;
	    int s = columns.size();
	    float originalPosition = startYPos - height;
	    PDFont font = PDType1Font.TIMES_BOLD;
	    // getPageContentMinHeight is the lowest y content may reach; it is compared with the
	    // bottom edge of the header row.
	    if (getPageContentMinHeight() > originalPosition) {
	      createPageAndChangePos();
	      renderTitleForPage();
	      startYPos = getCurrentYPos();
	      current = getCurrentYPos();
	    }
	    // With drawColumnLines the outer box is drawn first and a divider after each column but
	    // the last; every call in this file passes false.
	    if (drawColumnLines) {
	      getContent().drawLine(startXPos, startYPos, startXPos + width, startYPos);

	      getContent().drawLine(startXPos, startYPos, startXPos, startYPos - height);

	      getContent().drawLine(startXPos + width, startYPos - height, startXPos + width, startYPos);

	      getContent().drawLine(startXPos, startYPos - height, startXPos + width, startYPos - height);
	    }
	    float currentX = startXPos;
	    float currentY = startYPos;

	    float lineHeight = height / noOfLines;
	    for (int i = 0; i < s; i++) {
	      HashMap<String, String> column = columns.get(i);
	      float margin = 0f;
	      float w = Float.parseFloat(column.get("width"));
	      String title = column.get("caption");
	      String title1 = column.get("caption1");
	      String align = column.get("align");
	      
	      float titleWidth = font.getStringWidth(title) / 1000.0F * fontSize;
	      // Caption height is the font bounding-box height scaled to fontSize; the caption
	      // baseline sits that far below the row top.
	      float titleHeight = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000.0F * fontSize;

	      currentY = startYPos;
	      float x = currentX + (w - margin - titleWidth) / 2.0F;
	      if ("r".equals(align))
	        x = currentX + w - margin - titleWidth;
	       else if ("l".equals(align))
	        x = currentX + margin;
	      getContent().beginText();
	      getContent().setFont(font, fontSize);

	      getContent().moveTextPositionByAmount(x, currentY - titleHeight);
	      getContent().drawString(title);

	      getContent().endText();

	      currentY -= lineHeight;

	      if (i != s - 1 && drawColumnLines)
	        getContent().drawLine(currentX + w + margin, startYPos, currentX + w + margin, startYPos - height);
	      
	      currentX += w + margin;
	    }
	    // current is the original start or, after a page break, the new page's cursor, so the
	    // return is always measured from the page the row landed on.
	    return current - height;
 }

/**
 * Prints each ResultSet row across the given columns, wrapping long cell text onto more lines, and
 * returns the y below the last row, or startYPos when there are no rows. Cells are read by each
 * column's name, so the query must supply every named column. A line that would cross the content
 * bottom moves to a new page where the heading and a column header of headerHeight are redrawn.
 * The column maps are changed: "value" holds each cell's leftover text between lines. borderBottom
 * 1 rules a line under each row.
 */
public float createTableContent(ArrayList<HashMap<String, String>> columns, ResultSet rows, float headerHeight, float rowSpacing, float width, float startXPos, float startYPos, int headerLines, boolean drawLines, float fontSize, int borderBottom) throws Exception {
	    float current = startYPos;
	    int s = columns.size();
	    PDFont font = PDType1Font.TIMES_ROMAN;
	    float currentX = startXPos;
	    float currentY = startYPos;
		float firstRow = 15f;
	    

	     // One visual line is the Times Roman bounding-box height scaled to fontSize; wrapped
	     // lines and the page-break test both step by this amount.
	     float lineHeight = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000.0F * fontSize;
	    while (rows.next()) {
	    	boolean moreLines = true;
	    	boolean setValue = true;
	    	boolean boxPrinted = false;
	    	// Each pass of this loop prints one visual line of the current row; when any cell
	    	// still has overflow text left, moreLines is set back to true and another line is printed. On
	    	// the first pass, setValue is true and cells read from the ResultSet. On later passes,
	    	// cells read the remainder stored under "value" in the column map.
	    	while(moreLines)
	    	{
	    		moreLines=false;
		    	for (int i = 0; i < s; i++) {
		    		
		    		HashMap<String, String> column = columns.get(i);
		    		float margin = Float.parseFloat(column.get("margin"));
		    		float w = Float.parseFloat(column.get("width"));
		    		String cValue = column.get("value");     
		    		if(setValue)
		    		{
			    		cValue = rows.getString(column.get("name"));     

			    		if (cValue == null) {
				          cValue = "";
		    			}
		    		}
		    		String align = column.get("align");
		    		float valueWidth = font.getStringWidth(cValue) / 1000.0F * fontSize;
		    		getContent().beginText();
		    		getContent().setFont(font, fontSize);
		    		String lineText = cValue;
		    		// The loop extends the prefix space by space until it is wider than w -
		    		// margin, while lastSpaceIndex keeps the last break that still fitted.
		    		// Example: limit 100, "aaa bbb ccc" with "aaa bbb" 80 wide and the whole 120
		    		// wide; "aaa" and "aaa bbb" fit, the whole does not, so "aaa bbb" prints now
		    		// and "ccc" is stored under value for the next line.
		    		if (valueWidth > (w - margin)) {
		    			
		    			int spaceIndex = -1;
		      			int lastSpaceIndex = -1;
		      			float textWidth = 0.0F;
		      			while (textWidth <= (w - margin)) {
		        		lastSpaceIndex = spaceIndex;
		        		spaceIndex = cValue.indexOf(" ", spaceIndex + 1);
		        		if (spaceIndex == -1) {
		          		spaceIndex = cValue.length();
		        	}
		      		
		        		textWidth = font.getStringWidth(cValue.substring(0, spaceIndex)) / 1000.0F * fontSize;
		      			}
		      		
		      		// When even the first word is wider than the cell there is no earlier break,
		      		// and the whole remaining text is printed on this line, leaving nothing for
		      		// later lines.
		      		if (lastSpaceIndex == -1) {
		        		lastSpaceIndex = cValue.length();
		      			}
		      			lineText = cValue.substring(0, lastSpaceIndex);
		      			cValue = cValue.substring(lastSpaceIndex).trim();
		      			column.put("value", cValue);
		    			} else {
		      			// A cell that fits stores "" as its remainder, so on later lines of the
		      			// same row it prints nothing.
		      			cValue = "";
		      			column.put("value", cValue);
		    			}
		    			if (cValue.equals("")==false)
		    				moreLines = true;
		    			valueWidth = font.getStringWidth(lineText) / 1000.0F * fontSize;
		    			float x = currentX + (w - margin - valueWidth) / 2.0F;
		    			if ("r".equals(align))
		      				x = currentX + w - margin - valueWidth;
		      			else if ("l".equals(align))
		        				x = currentX + margin;
	      				
		    			// Page break inside a row: the open text object is ended before the new
		    			// page, the heading and column header are drawn, and text mode is reopened
		    			// at the y the header returns before this line is placed.
		    			if (getPageContentMinHeight() > currentY - lineHeight) {
		      				getContent().endText();
		      				createPageAndChangePos();
	      					
		      				renderTitleForPage();
	      					
							
		      				currentY = createTableHeader(columns, headerHeight, width, startXPos, getCurrentYPos(), headerLines, drawLines, fontSize);
	                        getContent().beginText();
	                        getContent().setFont(font, fontSize);
	                        
		      				startYPos = currentY;
		    			}
		    			getContent().moveTextPositionByAmount(x, currentY - lineHeight);
		    			
						// checkbox columns are drawn as images, all others as text
						if( ("M".equals(column.get("caption"))==false) && ("A".equals(column.get("caption"))==false) && ("E".equals(column.get("caption"))==false) && ("N".equals(column.get("caption"))==false) && ("F".equals(column.get("caption"))==false) && ("PP".equals(column.get("caption"))==false) && ("R".equals(column.get("caption"))==false) )
						{
			    			getContent().drawString(lineText);
	 		    			getContent().endText();
	 		    			
						}
						else
						{
							getContent().endText();	
							
							// Image cells are drawn only on a row's first line; boxPrinted is set
							// after the first pass, so continuation lines skip them. A value of
							// "1" selects image 1 and anything else image 0, each 10 by 10 at the
							// text position.
							if(!boxPrinted)
							{
								if("1".equals(lineText))
								{
									drawImage(1, x, currentY - lineHeight, 10f, 10f);
								}
								else
								{
									drawImage(0, x, currentY - lineHeight, 10f, 10f);
								}
							}
						}
		    			// Columns advance by width only; margin shifts text inside the cell but
		    			// adds no gap between cells.
		    			currentX += w;
		    		}	
		    		
		    	currentY -= lineHeight;
		    	currentX = startXPos;
		    	setValue = false;
		    	boxPrinted = true;
	    	}
	    	// rowSpacing separates rows, and the optional bottom rule is drawn at that lowered y.
	    	currentY -= rowSpacing;
	    	if(borderBottom==1)
	    		getContent().drawLine(startXPos, currentY, startXPos+width, currentY);
	    	
    }
    return currentY;
  }

/**
 * Splits inText into lines that fit width, then draws them in Times Roman from startXPos, the
 * first at startYPos and each next one a leading lower, where leading is the bounding-box height
 * at fontSize plus lineSpace. It returns the y one leading below the last line: with leading 14
 * and three lines from 500, the lines sit at 500, 486 and 472 and 458 is returned. Empty text
 * draws nothing and returns startYPos, or the y below the title when one is given. Every call in
 * this file passes an empty title.
 */
public float createParagraph(String title, String inText, float width, float startXPos, float startYPos, float lineSpace, int fontSize) throws Exception {
    PDFont font = PDType1Font.TIMES_ROMAN;
    PDFont fontTitle = PDType1Font.TIMES_BOLD;
    int titleFontSize = 10;
    List<String> lines = new ArrayList();
    int lastSpace = -1;
    String text = inText;
    while (text.length() > 0) {
      // The search for the next break starts after lastSpace, the last space known to fit, so the
      // measured prefix grows one word at a time.
      int spaceIndexOrCrLf = text.indexOf(' ', lastSpace + 1);
      int crLfIndex = text.indexOf("\n", lastSpace + 1);
      // A newline is used as the break point when it comes before the next space, or when no space
      // follows it. Otherwise crLfIndex is cleared so that this step is treated as an ordinary space break.
      if ((crLfIndex != -1) && (spaceIndexOrCrLf < 0 || spaceIndexOrCrLf > crLfIndex)) {
        spaceIndexOrCrLf = crLfIndex;
      } else {
        crLfIndex = -1;
      }
      // With no space or newline left after lastSpace, the rest of the text becomes the final line
      // as it stands.
      if (spaceIndexOrCrLf < 0) {
        lines.add(text);
        text = "";
      } else {
    	 
    	 
          String subString = text.substring(0, spaceIndexOrCrLf);
          float size = fontSize * font.getStringWidth(subString) / 1000.0F;
          // When the prefix up to this break is too wide, the line ends at the previous fitting
          // space, or at this break if none fitted; the rest is trimmed and measuring restarts.
          // Example: with room for "aaa bbb" only, "aaa bbb ccc ddd" gives "aaa bbb", then "ccc
          // ddd".
          if (size > width) {
            if (lastSpace < 0) {
    		      lastSpace = spaceIndexOrCrLf;
            }
            subString = text.substring(0, lastSpace);
            lines.add(subString);
            text = text.substring(lastSpace + 1).trim();
            lastSpace = -1;
          }
          else if (crLfIndex != -1) {
            if (lastSpace < 0)
            {
            	lastSpace = crLfIndex;
            }
            // A newline before the next space ends the line there whether or not it is full. The
            // text after it is kept untrimmed, so leading spaces on the next line remain.
            subString = text.substring(0, crLfIndex);
            lines.add(subString);
            text = text.substring(crLfIndex + 1);
            lastSpace = -1;
          } else {
            lastSpace = spaceIndexOrCrLf;
          }        
   	  }
    }
    float current = startYPos;
    // The title is drawn in 10-point Times Bold and moves current down by its height plus
    // lineSpace; it is skipped whenever title is "".
    if (!"".equals(title)) {
      float titleHeight = fontTitle.getFontDescriptor().getFontBoundingBox().getHeight() / 1000.0F * titleFontSize;
      titleHeight += lineSpace;
      getContent().beginText();
      getContent().setFont(fontTitle, titleFontSize);
      getContent().moveTextPositionByAmount(startXPos, startYPos);
      current -= titleHeight;
      if (getPageContentMinHeight() > current) {
        getContent().endText();
        createPageAndChangePos();
        
        renderTitleForPage();
        
        getContent().beginText();
        getContent().setFont(fontTitle, titleFontSize);
        getContent().moveTextPositionByAmount(startXPos, getCurrentYPos());
        current = getCurrentYPos();
        current -= titleHeight;
      }
      getContent().drawString(title);
      getContent().moveTextPositionByAmount(startXPos, -titleHeight);
      getContent().endText();
    }
    if (!"".equals(inText)) {
      float leading = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000.0F * fontSize;
      leading += lineSpace;
      getContent().beginText();
      getContent().setFont(font, fontSize);
      // The first move sets the start point, and each line then moves the text position down by
      // leading from the previous line.
      getContent().moveTextPositionByAmount(startXPos, current);
      for (String line : lines) {
        current -= leading;
        // If the next line would fall below the content area, the text object is closed, a new
        // page and heading are made and drawing restarts at the new cursor. current is lowered
        // again so the returned y keeps the same one-leading offset below the last line.
        if (getPageContentMinHeight() > current) {
          getContent().endText();
          createPageAndChangePos();
          renderTitleForPage();
          
          getContent().beginText();
            getContent().setFont(font, fontSize);
          getContent().moveTextPositionByAmount(startXPos, getCurrentYPos());
          current = getCurrentYPos();
          current -= leading;
        }
       
          getContent().drawString(line);

        getContent().moveTextPositionByAmount(0.0F, -leading);
      }
      getContent().endText();
    }
    return current;
  }
    


    /**
     * Same heading block as renderTitleForPage, but page one shows GLUCOMETER BLOOD SUGAR CHART,
     * the block sits at getPageContentMaxHeight without the 30 offset, and later pages move the
     * cursor down 20 instead of 15.
     */
    public void renderSugarChartTitleForPage() throws Exception 
    {
  	  ArrayList<HashMap<String, String>> titles = new ArrayList();
  	  HashMap<String, String> title = new HashMap();
  	    
  	    title.put("size", "14");
  	    title.put("title", "");
  	    title.put("width", String.valueOf(getContentWidth() -50f));
  	    title.put("align", "c");
  	    title.put("font", "b");      
  	    titles.add(title);
  	    title = new HashMap();
  	    
  	    title.put("size", "8");
  	    title.put("title", "");
  	    title.put("width", String.valueOf(getContentWidth() -50f));
  	    title.put("align", "c");
  	    title.put("font", "b");      
  	    titles.add(title);
  	    title = new HashMap();
  	    
  	    title.put("size", "8");
  	    title.put("title", "");
  	    title.put("width", String.valueOf(getContentWidth() -50f));
  	    title.put("align", "c");
  	    title.put("font", "b");      
  	    titles.add(title);
  	    title = new HashMap();
  	    
  	    title.put("size", "10");
  	    title.put("title", "");
  	    title.put("width", String.valueOf(getContentWidth() -50f));
  	    title.put("align", "c");
  	    title.put("font", "b");      
  	    titles.add(title);
  	    title = new HashMap();
  	    
  	    title.put("size", "10");
  	    title.put("title", "");
  	    title.put("width", String.valueOf(getContentWidth() -50f));
  	    title.put("align", "c");
  	    title.put("font", "b");      
  	    titles.add(title);
  	    title = new HashMap();
  	    
  	    title.put("size", "10");
  	    title.put("title", "");
  	    title.put("width", String.valueOf(getContentWidth() -50f));
  	    title.put("align", "c");
  	    title.put("font", "b");      
  	    titles.add(title);
  	    title = new HashMap();
  	    
  	    title.put("size", "10");
  	    title.put("title", "");
  	    title.put("width", String.valueOf(getContentWidth() -50f));
  	    title.put("align", "c");
  	    title.put("font", "b");      
  	    titles.add(title);
  	    title = new HashMap();
  	    
  	    title.put("size", "10");
  	    title.put("title", "");
  	    title.put("width", String.valueOf(getContentWidth() -50f));
  	    title.put("align", "c");
  	    title.put("font", "b");      
  	    titles.add(title);
  	    title = new HashMap();
  	    
  	    if(getDocument().getNumberOfPages()==1)
  	    {
  	      title.put("size", "12");
  	      title.put("title", "GLUCOMETER BLOOD SUGAR CHART");
  	      title.put("width", String.valueOf(getContentWidth() -50f));
  	      title.put("align", "c");
  	      title.put("font", "b");      
  	      titles.add(title);
  	      title = new HashMap();
  	    }
  	    createTitle(getPageContentMinWidth(), getPageContentMaxHeight(), titles);
  	    if(getDocument().getNumberOfPages()>1)
  	      changeYPosBy(20f);
  	     else
  	    	 changeYPosBy(10f);
  	  }






  	/**
  	 * This renders the glucometer chart for one test record. The testNo argument is matched
  	 * against sth_no and std_no, not against a patient code. A test with no header row prints with
  	 * blank patient fields.
  	 */
  	public void writeSimpleSugerChartDocument(String branchCode, String testNo, OutputStream stream) throws Exception
  	  {
  	    Connection conn = null;
  	    ResultSet rs = null;
  	    PreparedStatement pstmt = null;
  	    ResultSet rs1 = null;
  	    PreparedStatement pstmt1 = null;    
  	    ResultSet rsCond = null;
  	    PreparedStatement pstmtCond = null;
  	    this.branchCode = branchCode;
  	    this.patientCode = testNo;
  	    try
  	    {
  	      conn = DatabaseUtil.getConnection();

  		String reasons = "";
  		String diagnose = "";
  		String findings = "";
  		String procedures = "";
  		String specialIns = "";
  		String urgentCare = "";
  		String urgentContact = "";
  		String patientName = "";
  		String patientAge = "";
  		String ward = "";
  		String doa = "";
  		String dod = "";
  		String gender ="";
  		String ipno = "";
  		String dos = "";
  		String opinionDoctor1 = "";
  		String opinionDoctor2 = "";
  		String opinionDoctor3 = "";
  		String referralDoctor = "";
  		String anaesthetist = "";
  		String reviewAfter = "";
  		String dischargeCondition = "";
  		String specialOpinion = "";
  		String specialOpinion1 = "";
  		String specialOpinion2 = "";
  		String admissionBp = "";
  		String admissionPr = "";
  		String admissionSpo = "";
  		String admissionTemp = "";
  		String dischargeBp = "";
  		String dischargePr = "";
  		String dischargeSpo = "";
  		String dischargeTemp = "";
  		String hospRegCode = "";
  		String ds_tem = "";
  		String ds_rr = "";
  		String ds_complaints = "";
  		String ds_pasthistory="";
  		String ds_examination="";
  		String IcdCodes="";

  		int mlcNo=0;
  		String corporateName="";

  	    // The inner joins to branch_master and doctor_master mean a test whose branch or
  	    // consulting doctor is missing also yields no header row. Only name, age, gender, IP
  	    // number, doctor name and registration code are read from it.
  	    pstmt1 = conn.prepareStatement("SELECT lb.sth_bill_no billno,lb.sth_branchcode branchcode,b.branchname branchname,lb.sth_patient_code patientcode,lb.sth_patient_no ipno,lb.sth_patient_name patientname,lb.sth_patient_age patientage,lb.sth_patient_gender gender,DATE_FORMAT(lb.sth_test_time,'%d/%m/%Y %h:%i %p') testtime,lb.sth_consulting_dr doctorcode,cdr.dr_name doctorname,sth_technician,lb.sth_hospreg_code hospregcode FROM sugertestheader lb inner join branch_master b on lb.sth_branchcode=b.branchcode inner join doctor_master cdr on cdr.dr_code=lb.sth_consulting_dr   WHERE lb.sth_branchcode=? and lb.sth_no =?");
  	    pstmt1.clearParameters();
  	    pstmt1.setString(1,branchCode );
  	    pstmt1.setString(2,testNo );

  		rs1 = pstmt1.executeQuery();
  		if(rs1.next())
  		{
  	         patientName = rs1.getString("patientname");
  	         patientAge = rs1.getString("patientage");
  	         gender = rs1.getString("gender");
  	         ipno = rs1.getString("ipno");
  		     doctorName = rs1.getString("doctorname");
  		     
  		     hospRegCode=rs1.getString("hospregcode");
  		}
     	rs1.close();  
     	pstmt1.close();
     	pstmt1=null;
     	
     	ArrayList<String> imgs=new  ArrayList<String>();
     	imgs.add("Hospital/web/images/check1.png");
     	imgs.add("Hospital/web/images/check2.png");
  	  setUseContext(false);
  	try
  	{
     	  initializeDocument(15f, 15f, 15f, 30f,false,0f,imgs,PDRectangle.A4);
  	}catch(Exception eex)
  	{
  		eex.printStackTrace();
  		initializeDocument(15f, 15f, 15f, 30f,false,0f,imgs,PDRectangle.A4);
  	}
     	// The chart heading must be drawn before currentYp is read for the header grid.
     	renderSugarChartTitleForPage();

  	ArrayList<HashMap<String, String>> titles = new ArrayList();
  	HashMap<String, String> title = new HashMap();
  	float currentYp=0,cyp=0;
     	
      currentYp=getCurrentYPos();
     	
     

     	titles.clear();

  	// The header grid has the same four-column form as the discharge one but fewer rows: Name and
  	// I.P No at x 30 with values at x 70, and UHID, Age and Sex at contentWidth/2 + 10 with values
  	// at contentWidth/2 + 70, all starting at currentYp.
  	title = new HashMap();
      title.put("size", "12");
      title.put("title", "Name");
      title.put("width", "60");
      title.put("align", "l");
      title.put("font", "b");
  	titles.add(title);

  	title = new HashMap();
      title.put("size", "12");
      title.put("title", "I.P No");
      title.put("width", "60");
      title.put("align", "l");
      title.put("font", "b");
  	titles.add(title);
  	
      createTitle(30f, currentYp, titles);

  	titles.clear();

  	title = new HashMap();
      title.put("size", "12");
      title.put("title", "UHID");
      title.put("width", "60");
      title.put("align", "l");
      title.put("font", "b");
  	titles.add(title);

  	title = new HashMap();
      title.put("size", "12");
      title.put("title", "Age");
      title.put("width", "60");
      title.put("align", "l");
      title.put("font", "b");
  	titles.add(title);

  	title = new HashMap();
      title.put("size", "12");
      title.put("title", "Sex");
      title.put("width", "60");
      title.put("align", "l");
      title.put("font", "b");
  	titles.add(title);

      createTitle((getContentWidth()/2f)+10f, currentYp, titles);

   	titles.clear();

  	title = new HashMap();
      title.put("size", "12");
      title.put("title", ": "+patientName);
      title.put("width", String.valueOf(getContentWidth()/2f));
      title.put("align", "l");
  	titles.add(title);

  	title = new HashMap();
      title.put("size", "12");
      title.put("title", ": "+ipno);
      title.put("width", String.valueOf(getContentWidth()/2f));
      title.put("align", "l");
  	titles.add(title);

  	cyp=getCurrentYPos();
      createTitle(70f, currentYp, titles);

   	titles.clear();

  	title = new HashMap();
      title.put("size", "12");
      title.put("title", ": "+hospRegCode);
      title.put("width", String.valueOf(getContentWidth()/2f));
      title.put("align", "l");
  	titles.add(title);

  	title = new HashMap();
      title.put("size", "12");
      title.put("title", ": "+patientAge+"Yrs");
      title.put("width", String.valueOf(getContentWidth()/2f));
      title.put("align", "l");
  	titles.add(title);

  	title = new HashMap();
      title.put("size", "12");
      title.put("title", ": "+gender);
      title.put("width", String.valueOf(getContentWidth()/2f));
      title.put("align", "l");
  	titles.add(title);

    createTitle((getContentWidth()/2f)+70f, currentYp, titles);

   	// Here pageWidth keeps the full width between the margins with no 30 deduction. With the
   	// 595-wide page and 20 margins it is 555, giving date 111, each flag 27.75, result and unit
   	// 83.25 each and range 166.5.
   	float pageWidth = getPageWidth() - getPageMarginLeft() - getPageMarginRight();
   	float invWidth = pageWidth*40f/100f;
   	float resWidth = pageWidth*60f/100f;
  	ArrayList<HashMap<String,String >> c = new  ArrayList();
  	HashMap<String,String > c1 = new  HashMap();  

  	// flagWidth is 5% of pageWidth and is used for each of the three check columns F, PP and R.
  	// The seven columns sum to 20+5+5+5+15+15+30 = 95%.
  	float flagWidth = (pageWidth*5f/100f);

  	float abWidth = (pageWidth*10f/100f);

  	float dateTimeWidth = (pageWidth*20f/100f);

  	float resultWidth = (pageWidth*15f/100f);

  	float rangeWidth = (pageWidth*30f/100f);

  	float insWidth = (pageWidth*20f/100f);
  	
  	float condWidth = (pageWidth*20f/100f);

  	float condResWidth = (pageWidth*80f/100f);

      		// Each name must match an alias in the detail query. F, PP and R are both captions and
      		// aliases, and those captions make createTableContent draw an image from each cell's 1
      		// or 0.
      		c.clear();

      		c1 = new  HashMap();  

      		c1.put("margin", "2");
      		c1.put("width", String.valueOf(dateTimeWidth));
      		c1.put("caption", "DATE TIME");
      		c1.put("name", "std_datetime");
      		c1.put("align", "l");
      		c1.put("font", "b");
      		c.add(c1);

      		c1 = new  HashMap();    
      		c1.put("margin", "2");
      		c1.put("width", String.valueOf(flagWidth));
      		c1.put("caption", "F");
      		c1.put("name", "F");
      		c1.put("align", "c");
      		c1.put("font", "b");
      		c.add(c1);

      		c1 = new  HashMap();
      		c1.put("margin", "2");
      		c1.put("width", String.valueOf(flagWidth));
      		c1.put("caption", "PP");
      		c1.put("name", "PP");
      		c1.put("align", "c");
      		c1.put("font", "b");
      		c.add(c1);
      		

      		c1 = new  HashMap();
      		c1.put("margin", "2");
      		c1.put("width", String.valueOf(flagWidth));
      		c1.put("caption", "R");
      		c1.put("name", "R");
      		c1.put("align", "c");
      		c1.put("font", "b");
      		c.add(c1);

      		c1 = new  HashMap();
      		c1.put("margin", "2");
      		c1.put("width", String.valueOf(resultWidth));
      		c1.put("caption", "RESULT");
      		c1.put("name", "std_test_actual");
      		c1.put("align", "c");
      		c1.put("font", "b");
      		c.add(c1);

      		c1 = new  HashMap();
      		c1.put("margin", "2");
      		c1.put("width", String.valueOf(resultWidth));
      		c1.put("caption", "UNIT");
      		c1.put("name", "std_test_unit");
      		c1.put("align", "c");
      		c1.put("font", "b");
      		c.add(c1);

      		c1 = new  HashMap();
      		c1.put("margin", "2");
      		c1.put("width", String.valueOf(rangeWidth));
      		c1.put("caption", "REFERENCE RANGE");
      		c1.put("name", "std_test_range");
      		c1.put("align", "c");
      		c1.put("font", "b");
      		c.add(c1);
      		    		
      		// The header is drawn 60 below the cursor at x 30, and the rows start at the y it
      		// returns.
      		float cy = createTableHeader(c, 20f, getPageWidth() - getPageMarginLeft() - getPageMarginRight(), 30f, getCurrentYPos()-60f,1,false,12f);
      		setCurrentYPos(cy);
  	
      		// A reading with no std_datetime shows the current time, since ifnull substitutes
      		// now() before formatting. Each of F, PP and R is 1 only when std_test_timings equals
      		// that code, so at most one of the three gets image 1 in a row. Rows follow std_sno.
      		pstmt1 = conn.prepareStatement("select DATE_FORMAT(ifnull(std_datetime,now()),'%d/%m/%Y %h:%i %p') std_datetime,std_test_timings,std_test_actual,std_test_unit,std_test_range,case when std_test_timings ='F' then 1 else 0 end F,case when std_test_timings ='PP' then 1 else 0 end PP,case when std_test_timings ='R' then 1 else 0 end R  from sugertestdetail td where std_branchcode=? and std_no=? order by std_sno");
      		pstmt1.clearParameters();
      		pstmt1.setString(1, branchCode);
      		pstmt1.setString(2, testNo);
      		rs1 = pstmt1.executeQuery();
      		// headerHeight 20 is used when a row crosses a page break and the header is redrawn on
      		// the new page.
      		cy = createTableContent(c, rs1, 20f, 2f, getPageWidth() - getPageMarginLeft() - getPageMarginRight(), 30f, getCurrentYPos(),1,false,12f);
      		setCurrentYPos(cy);
      		rs1.close();
      		pstmt1.close();
      		

  	// Finishing and cleanup follow the same order as in writeSimpleDocument: content closed, pages
  	// numbered, document saved to the stream, then JDBC objects and the document closed in
  	// finally.
  	closeContent();
      printPageNumbers("");
      	  
      	  saveDocument(stream);
      }

      catch(Exception e)
      {
        throw e;
      }
      finally
      {
        try
        {
          if(rs!=null)
            rs.close();	
          if(rs1!=null)
          	rs1.close();
          if(rsCond!=null)
          	rsCond.close();
          
          if(pstmt!=null)
            pstmt.close();	
          if(pstmt1!=null)
          	pstmt1.close();
          if(pstmtCond!=null)
          	pstmtCond.close();
          
          if (conn != null)
            conn.close();
          closeDocument();
        }
        catch(SQLException se)
        {
        }
      }
      return;
    }
  
    
}
