/*
 * Renders a lab result report as a PDF with iText, reading patient and test data over JDBC. A
 * generator method runs a header query into instance fields and calls printHeader to stamp the
 * barcode, patient block, column titles and technician label. It then walks a group query and, for
 * each group, a detail query whose rows fill a five-column table that is measured against the free
 * space and split across pages. createNewPage and printHeader rely on document, writer, widths and
 * header fields that the generator sets first. PDFGen covers one bill by test group;
 * SugerTestPDFGen covers comma-separated bills, one section per bill.
 */
package com.mileria.hms.utils;

import com.mileria.core.util.DatabaseUtil;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.UUID;

public class PrintLabBill {

	DecimalFormat formatDecimal = new DecimalFormat();
	SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy");
	
	/**
	 * Created anew by each generator call and read by createNewPage, printHeader and
	 * writePDFTable, so those methods work only after a generator has opened the document.
	 */
	Document document = null;
	PdfWriter writer = null;
	/**
	 * Margins and page size in points; the same values are reapplied whenever a new page is
	 * started.
	 */
	float currentPageMarginLeft = 28.3465f;
	float currentPageMarginRight = 28.3465f;
	float currentPageMarginTop = 28.3465f;
	float currentPageMarginBottom = 28.3465f;
	float currentPageWidth = 595.276f;
	float currentPageHeight = 850.394f;
	/**
	 * Set at the start of each generator: with the defaults the spread starts 850.394 − 28.3465 =
	 * 822.0475 above the bottom edge and at x 28.3465, the base for the heading and table x
	 * positions.
	 */
	float currentPageSpreadStartAt = 0;
	float currentPageSpreadStartX = 0;
	float currentPageSpreadEndAt = 0;

	float currentActualPageSpreadStartAt = 0;
	float currentActualPageSpreadEndAt = 0;

	/**
	 * Relative widths of the five report columns; both the column-title table in printHeader and
	 * the result tables take their widths from this list, so it must be filled before printHeader
	 * runs.
	 */
	ArrayList<Float> widths = new ArrayList<Float>();

	/**
	 * Divisor used by pxTopt; at 72 the conversion returns its input unchanged.
	 */
	int mDPI = 72;
		
	/**
	 * Header values filled from the header query row and read by printHeader, which runs again for
	 * every new page, so each page repeats them.
	 */
	String hospRegCode = "";
	String patientName = "";
	String patientAge = "";
	String doctorName = "";
	String testTime = "";
	String testDate = "";
	String gender = "";
	String ipno = "";
	String technician = "";
	String specimen = "";
	String labNo = "";
	/**
	 * Set from lbh_grouptest by SugerTestPDFGen only.
	 */
	int IsXrayReport=0;
	/**
	 * Builds a report for one or more bills given as a comma-separated billNo, each bill becoming
	 * its own section headed by its test time. Writes to fs, or when fs is null to a new file
	 * named by a random UUID, and returns that UUID or "OK". On success fs is closed whether or
	 * not the caller supplied it.
	 */
	public String SugerTestPDFGen(String branchCode,String billNo,OutputStream fs) throws Exception 
	{		
		Connection conn = null;
		ResultSet rs = null;
		ResultSet rsDetail = null;
		PreparedStatement pstmt = null;
		PreparedStatement pstmtDetail = null;
		String guid="";

		try {			
								 								
			// With the default sizes the spread starts at 822.0475 and x 28.3465, and the actual
			// spread ends at the bottom margin, 28.3465.
			currentPageSpreadStartAt = currentPageHeight - currentPageMarginTop;
			currentPageSpreadStartX = currentPageMarginLeft;
			currentActualPageSpreadStartAt = currentPageSpreadStartAt;
			currentActualPageSpreadEndAt = currentPageMarginBottom;
			
			document = new Document(new Rectangle(currentPageWidth, currentPageHeight));

			// Without a caller stream a file is created; a non-empty guid later marks that the
			// stream belongs to this method.
			if(fs==null)
			{
				 guid=UUID.randomUUID().toString();
				 fs=new FileOutputStream("c:\\test\\"+guid+".pdf");
			}
			
			// The writer binds the document to fs; margins and size are set again after open with
			// the same values createNewPage uses, so every page shares one geometry.
			writer = PdfWriter.getInstance(document,fs);				    
			document.open();
			document.setMargins(currentPageMarginLeft, currentPageMarginRight, currentPageMarginTop, currentPageMarginBottom);
			document.setPageSize(new Rectangle(currentPageWidth, currentPageHeight));
					
			PdfContentByte cb = writer.getDirectContent();
			conn = DatabaseUtil.getConnection();
			
			boolean print = true;		

			// A null billNo gives no numbers, and buildPlaceholders then yields "null", so IN
			// (null) matches no row; "5, 6" splits into "5" and " 6", the space being trimmed by
			// setBillNos.
			String[] billNos = billNo == null ? new String[0] : billNo.split(",");
			String billNoPlaceholders = buildPlaceholders(billNos.length);

			//Get header details
			//
			pstmt = conn.prepareStatement("SELECT lb.lbh_grouptest,lb.lbh_bill_no billno,lb.lbh_branchcode branchcode,b.branchname branchname," +
					"lb.lbh_patient_code patientcode,lb.lbh_patient_no ipno,lb.lbh_patient_name patientname,lb.lbh_patient_age patientage," +
					"lb.lbh_patient_gender gender,DATE_FORMAT(lb.lbh_test_time,'%d/%m/%Y %h:%i %p') testdate,DATE_FORMAT(lb.lbh_test_time,'%d/%m/%Y %h:%i %p') testtime," +
					"lb.lbh_consulting_dr doctorcode,cdr.dr_name doctorname,lbh_technician,lb.lbh_hospreg_code " +
					"FROM lab_bill_header lb " +
					"inner join branch_master b on lb.lbh_branchcode=b.branchcode " +
					"inner join doctor_master cdr on cdr.dr_code=lb.lbh_consulting_dr   " +		         
					"WHERE lb.lbh_branchcode=? and lb.lbh_no in("+billNoPlaceholders+")");

			// Parameter 1 is the branch and the bill numbers take 2 onward, in the order the
			// placeholders were built.
			pstmt.clearParameters();
			pstmt.setString(1, branchCode);
			setBillNos(pstmt, 2, billNos);
			rs = pstmt.executeQuery();
					
			// Only the first header row is read even when several bills match; its patient, doctor
			// and bill number head every page. When none matches, the header fields keep their
			// previous values, the empty initial strings on a fresh instance.
			if(rs.next())
			{
				patientName = rs.getString("patientname");
				patientAge = rs.getString("patientage");
				gender = rs.getString("gender");
				testTime = rs.getString("testtime");
				testDate = rs.getString("testdate");
				ipno = rs.getString("ipno");
				doctorName = rs.getString("doctorname");
				technician = rs.getString("lbh_technician");
				hospRegCode = rs.getString("lbh_hospreg_code");				
				
				NumberFormat nf = new DecimalFormat("00000");
				// The bill number is padded to five digits: 42 gives "LAB00042", while 123456
				// keeps all six digits as "LAB123456".
				labNo = "LAB" + nf.format(rs.getInt("billno"));
				
			
				IsXrayReport=rs.getInt("lbh_grouptest");
				
			}
			else
			{
				print = false;
			}										

			rs.close();
			pstmt.close();
			pstmt = null;
						
			//
			// Print Items
			//
			ColumnText ct = null;
			Paragraph paragraph = null;							
			// With the default margin the tables are drawn at x 38.3465, the overflow check uses x
			// 43.3465, and the first result line sits at y 850.394 − 330.945 = 519.449.
			float startPosX = currentPageSpreadStartX + 10;
			float startPosY = 330.945f;
			float startPosXT = currentPageSpreadStartX + 15;
			float startPosYT = currentPageHeight - startPosY;
			float w = 530;
			
			float h = 25;			
			// The widths add up to 135 + 105 + 120 + 60 + 105 = 525, the total width passed to the
			// tables; they are added here because printHeader, called next, already needs them.
			widths.add(135f);
			widths.add(105f);
			widths.add(120f);
			widths.add(60f);
			widths.add(105f);

			Font fntB = new Font(BaseFont.createFont(), 9, Font.BOLD, BaseColor.BLACK);
			Font fnt1 = new Font(BaseFont.createFont(), 9, Font.NORMAL, BaseColor.BLACK);
			Font fnt2 = new Font(BaseFont.createFont(), 11, Font.UNDERLINE, BaseColor.BLACK);
			
			// Header for the first page; later pages get theirs from createNewPage.
			printHeader();			
			
			PdfPTable ptbl;
			// -1 marks that no group has been seen yet, so the first group never forces a page
			// break on a group change.
			int pageGroup = -1;			
			// Test results
			
			pstmtDetail = conn.prepareStatement("select distinct '' space,':' space1,upper(lti_testname) lti_testname,upper(lbd_test_range) lbd_test_range,lti_test_unit,upper(lbd_test_actual) lbd_test_actual,lti_method methodology "
					+ "from lab_bill_detail d  "
					+ "inner join lab_test_items t on d.lbd_test_code=t.lti_code   "
					+ "where d.lbd_branchcode=? and d.lbd_no =?  "
					+ "order by lti_test_order",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);
			// Each matching bill is one group: the heading is its formatted test time, groupcode
			// is the bill number fed to the detail query, and pagegroup is the constant 1, so
			// bills never change page group and only lack of space starts a new page.
			pstmt = conn.prepareStatement("select distinct DATE_FORMAT(lbh_test_time, '%d/%m/%Y %h:%i %p') groupname,lbh_no groupcode,1 pagegroup from lab_bill_header h where h.lbh_branchcode=? and h.lbh_no in("+billNoPlaceholders+") order by h.lbh_no");
			
			pstmt.setString(1, branchCode);
			setBillNos(pstmt, 2, billNos);
			System.out.println("After : " + pstmt.toString());
			rs = pstmt.executeQuery();
			while(rs.next())
			{
				System.out.println("bbb1---"+rs.getRow() );
				//Check page group
				boolean pageCreated = false;				
				// Both branches apply the same test: a group starts on a new page when the cursor
				// is below 850.394 − 712 = 138.394, whether or not it has a heading.
				if(!"".equals(rs.getString("groupname"))){
					if( startPosYT < (currentPageHeight - 712)) {
						createNewPage(false);
						startPosYT = currentPageHeight - startPosY;		
						pageCreated = true;
					}
				} else {
					if( startPosYT < (currentPageHeight - 712)) {
						createNewPage(false);
						startPosYT = currentPageHeight - startPosY;
						pageCreated = true;
					}
				}
				
				// A change of page group also starts a page, unless the space check above has just
				// done so.
				if(!pageCreated && pageGroup != -1 && pageGroup != rs.getInt("pagegroup")){
					createNewPage(false);
					startPosYT = currentPageHeight - startPosY;
				}
			
				pageGroup = rs.getInt("pagegroup");				
				
				ptbl = new PdfPTable(5);	
				
				// The detail statement was prepared scroll-insensitive, which lets
				// rsDetail.previous() step back after an overflow; it is rebound and re-run for
				// each group.
				pstmtDetail.clearParameters();
				pstmtDetail.setString(1, branchCode);
				pstmtDetail.setString(2, rs.getString("groupcode"));
				rsDetail = pstmtDetail.executeQuery();							
				
				// Height left for the table is 400.732 − (519.449 − startPosYT), that is
				// startPosYT − 118.717: at the top of a page 519.449 gives 400.732, and a cursor
				// at 300 gives 181.283.
				float tableHeight = (400.732f - (currentPageHeight - startPosY - startPosYT)) ;
				System.out.println(rs.getString("groupcode") + " " + tableHeight);
				String methodology ="";
				while(rsDetail.next()){
					//Print Item heading					
					if(ptbl.getRows().size() == 0){
						// The group heading is drawn whenever the table is empty, at the first row
						// and again after an overflow empties it, so a group split across pages
						// repeats its heading in a box 25 points high above startPosYT.
						ct = new ColumnText(cb);
						paragraph = new Paragraph(); 						
						paragraph.setFont(fnt2); 						
				        paragraph.setLeading(0, 1.2f);
				        paragraph.setAlignment(Element.ALIGN_LEFT);
				        paragraph.add(rs.getString("groupname").toUpperCase());			        
				        ct.setSimpleColumn(new Rectangle(currentPageSpreadStartX + 10, startPosYT, startPosX + w, startPosYT + h));
				        ct.addElement(paragraph); 
				        ct.go();		          
				         
				        // getYLine gives the y below the last heading line written, and 15 more
				        // points leave a gap before the table.
				        startPosYT = ct.getYLine();
				        startPosYT = startPosYT - 15;	
				        // Resetting here makes the first row under each heading show its
				        // methodology.
				        methodology="";
					}	
					
					PdfPCell cell = null;
					cell = new PdfPCell(new Phrase(rsDetail.getString("lti_testname"),fnt1));
					cell.setBorder(0);cell.setPaddingTop(10);
					ptbl.addCell(cell);
				
					// Methodology is printed only when it differs from the row above in the same
					// table; a repeat shows a blank cell.
					if(!methodology.equals(rsDetail.getString("methodology"))){						
						cell = new PdfPCell(new Phrase(rsDetail.getString("methodology"),fnt1));
					}else{
						cell = new PdfPCell(new Phrase(" ",fnt1));
					}
					methodology=rsDetail.getString("methodology");						
					cell.setBorder(0);cell.setPaddingTop(10);
					
					ptbl.addCell(cell);					
					
					
					cell = new PdfPCell(new Phrase(rsDetail.getString("lbd_test_actual"),fnt1));
					cell.setBorder(0);cell.setPaddingTop(10);
					
					ptbl.addCell(cell);
					
					cell = new PdfPCell(new Phrase(rsDetail.getString("lti_test_unit"),fnt1));
					cell.setBorder(0);cell.setPaddingTop(10);					
					ptbl.addCell(cell);
					
					cell = new PdfPCell(new Phrase(rsDetail.getString("lbd_test_range"),fnt1));
					cell.setBorder(0);cell.setPaddingTop(10);
					ptbl.addCell(cell);
					
					//Check if the table overflows to next page					
					boolean ovf = isTableOverflows(cb, ptbl, startPosXT, startPosYT, tableHeight, 525);
					
					// On overflow the last row is dropped, the rows that fit are written and a new
					// page is opened, and previous() moves the cursor back so the loop's next()
					// rereads the dropped record into the emptied table under a repeated heading.
					if(ovf){						
		            	ptbl.deleteLastRow();		            	
		            	//Write the contents till detail page overflows
		            	startPosYT = writePDFTable(true,widths, 525, ptbl, startPosX, startPosYT, cb,0);
		            	//Clear page detail
		            	ptbl.deleteBodyRows();
		            	//Move back pointer by one record
		            	rsDetail.previous();
		            	//Start from the top of the page
		            	startPosYT = currentPageHeight - startPosY;
		            	// Back at the top, this gives the full 400.732.
		            	tableHeight = (400.732f - (currentPageHeight - startPosY - startPosYT)) ;
		            }							
					
				}
				// The rows that fit are drawn next, and the y returned, 40 points below this
				// table, becomes the start for the next group.
				rsDetail.close();
				//Write remaining rows
				startPosYT = writePDFTable(false,widths, 525, ptbl, startPosX, startPosYT, cb,0);				
			}		
			pstmtDetail.close();
			rs.close();
			pstmt.close();
												
			//Close document
			document.close();
			writer.close();
			// fs is closed here, even a stream the caller passed in.
			fs.close();
			
			System.out.println("Finished ...");

			// A non-empty guid means the output went to the created file, whose name is returned
			// so the caller can find it.
			if(!"".equals(guid)){
			return guid;
			}else{
				return "OK";
			}
			
		} catch(Exception ex) {
			// The exception is printed and rethrown; a stream passed in by the caller is left open
			// on this path.
			ex.printStackTrace();
			// A file opened here for want of a stream is closed again.
			if(!"".equals(guid) && fs!=null)
				fs.close();
			throw ex;
		} finally {
			// These closes run even after the explicit ones above, and JDBC treats closing an
			// already closed ResultSet or statement as a no-op. An SQLException here is swallowed,
			// so it does not replace an exception already being thrown.
			try {
				if(rs!=null){
					rs.close();
				}
				if(rsDetail!=null){
					rsDetail.close();
				}
				if(pstmt!=null){
					pstmt.close();
				}
				if(pstmtDetail!=null){
					pstmtDetail.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch(SQLException ex) {
			}
		}		
	}
	
	
	/**
	 * Builds a report for one bill, grouping its tests by lab test group, with the same output,
	 * return and closing rules as SugerTestPDFGen; its header query also reads the linked clinical
	 * request.
	 */
	public String PDFGen(String branchCode,String billNo,OutputStream fs) throws Exception 
	{		
		Connection conn = null;
		ResultSet rs = null;
		ResultSet rsDetail = null;
		PreparedStatement pstmt = null;
		PreparedStatement pstmtDetail = null;
		String guid="";

		try {			
								 								
			currentPageSpreadStartAt = currentPageHeight - currentPageMarginTop;
			currentPageSpreadStartX = currentPageMarginLeft;
			currentActualPageSpreadStartAt = currentPageSpreadStartAt;
			currentActualPageSpreadEndAt = currentPageMarginBottom;
			
			document = new Document(new Rectangle(currentPageWidth, currentPageHeight));

			if(fs==null)
			{
				 guid=UUID.randomUUID().toString();
				 fs=new FileOutputStream("c:\\test\\"+guid+".pdf");
			}
			
			writer = PdfWriter.getInstance(document,fs);				    
			document.open();
			document.setMargins(currentPageMarginLeft, currentPageMarginRight, currentPageMarginTop, currentPageMarginBottom);
			document.setPageSize(new Rectangle(currentPageWidth, currentPageHeight));
					
			PdfContentByte cb = writer.getDirectContent();
			conn = DatabaseUtil.getConnection();
			
			boolean print = true;		

			//Get header details
			//
			pstmt = conn.prepareStatement("SELECT lb.lbh_bill_no billno,lb.lbh_branchcode branchcode,b.branchname branchname," +
					"lb.lbh_patient_code patientcode,lb.lbh_patient_no ipno,lb.lbh_patient_name patientname,lb.lbh_patient_age patientage," +
					"lb.lbh_patient_gender gender,DATE_FORMAT(c.crh_added_date,'%d/%m/%Y %h:%i %p') testdate,DATE_FORMAT(lb.lbh_test_time,'%d/%m/%Y %h:%i %p') testtime," +
					"lb.lbh_consulting_dr doctorcode,cdr.dr_name doctorname,lbh_technician,ifnull(c.crh_hospreg_code,lb.lbh_hospreg_code) crh_hospreg_code " +
					"FROM lab_bill_header lb " +
					"inner join branch_master b on lb.lbh_branchcode=b.branchcode " +
					"inner join doctor_master cdr on cdr.dr_code=lb.lbh_consulting_dr " +		         
					"left join clinical_request_header c on lb.lbh_branchcode=c.crh_branchcode and lb.lbh_cr_no=c.crh_no and c.crh_status in (1,2) " +		         
					"WHERE lb.lbh_branchcode=? and lb.lbh_no =?");

			// Unlike SugerTestPDFGen, billNo is bound whole as a single value.
			pstmt.clearParameters();
			pstmt.setString(1, branchCode);
			pstmt.setString(2, billNo);
			rs = pstmt.executeQuery();
					
			if(rs.next())
			{
				patientName = rs.getString("patientname");
				patientAge = rs.getString("patientage");
				gender = rs.getString("gender");
				testTime = rs.getString("testtime");
				// testdate comes from the clinical request's added date and is null when no
				// request is joined, while testtime comes from the bill's own test time.
				testDate = rs.getString("testdate");
				ipno = rs.getString("ipno");
				doctorName = rs.getString("doctorname");
				technician = rs.getString("lbh_technician");
				// Here the registration code comes from the clinical request, which is a left join; when
				// no request with status 1 or 2 is linked, the lab bill's own code is taken.
				hospRegCode = rs.getString("crh_hospreg_code");				
				
				NumberFormat nf = new DecimalFormat("00000");
				labNo = "LAB" + nf.format(rs.getInt("billno"));
			}
			else
			{
				print = false;
			}										

			rs.close();
			pstmt.close();
			pstmt = null;
						
			//
			// Print Items
			//
			ColumnText ct = null;
			Paragraph paragraph = null;							
			float startPosX = currentPageSpreadStartX + 10;
			float startPosY = 330.945f;
			float startPosXT = currentPageSpreadStartX + 15;
			float startPosYT = currentPageHeight - startPosY;
			float w = 530;
			
			float h = 25;			
			widths.add(135f);
			widths.add(105f);
			widths.add(120f);
			widths.add(60f);
			widths.add(105f);

			Font fntB = new Font(BaseFont.createFont(), 9, Font.BOLD, BaseColor.BLACK);
			Font fnt1 = new Font(BaseFont.createFont(), 9, Font.NORMAL, BaseColor.BLACK);
			Font fnt2 = new Font(BaseFont.createFont(), 11, Font.UNDERLINE, BaseColor.BLACK);
			
			printHeader();			
			
			PdfPTable ptbl;
			int pageGroup = -1;			
			// Test results
			
			pstmtDetail = conn.prepareStatement("select distinct '' space,':' space1,upper(lti_testname) lti_testname,upper(lbd_test_range) lbd_test_range,lti_test_unit,upper(lbd_test_actual) lbd_test_actual,lti_method methodology "
					+ "from lab_bill_detail d inner join bu_itemsmaster bi on bi.buim_code=d.lbd_buitemcode "
					+ "inner join bu_bill_items b on b.bbi_bu_code=bi.buim_code "
					+ "left join bu_bill_items orgitem on orgitem.bbi_bu_code=b.bbi_billitemcode and b.bbi_itemtype='bu' and orgitem.bbi_itemtype='test' "
					+ "inner join lab_test_items t on d.lbd_test_code=t.lti_code and t.lti_code=ifnull(orgitem.bbi_billitemcode,b.bbi_billitemcode) "
					+ "left join bu_itemsmaster b1 on b1.buim_code=orgitem.bbi_bu_code and b.bbi_itemtype='bu' "					
					+ "left join lab_test_groups g on ltg_code=ifnull(b1.buim_testgroupcode,bi.buim_testgroupcode) "				
					+ "where d.lbd_branchcode=? and d.lbd_no =? and ifnull(g.ltg_code,0)=? "
					+ "order by lti_test_order",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);

			// One row per test group in the bill: groupname is the upper-cased name only when
			// ltg_isheading is 1 and empty otherwise, and tests with no lab_test_groups row get
			// pagegroup 999. Ordering by page group, then by group order with a default of 1000,
			// puts those last and keeps each page group together, so the change check below can
			// start a page between them.
			pstmt = conn.prepareStatement("select distinct case when ltg_isheading=1 then upper(ltg_groupname) else '' end groupname,ifnull(b1.buim_testgroupcode,bi.buim_testgroupcode) groupcode,ifnull(ltg_group,999) pagegroup from lab_bill_detail d " +
					"inner join lab_test_items i on d.lbd_test_code=lti_code " +
					"inner join bu_itemsmaster bi on bi.buim_code=d.lbd_buitemcode " +
					"inner join bu_bill_items b on b.bbi_bu_code=bi.buim_code " +
					"left join bu_bill_items orgitem on orgitem.bbi_bu_code=b.bbi_billitemcode and b.bbi_itemtype='bu' and orgitem.bbi_itemtype='test' " +
					"inner join lab_test_items t on d.lbd_test_code=t.lti_code and t.lti_code=ifnull(orgitem.bbi_billitemcode,b.bbi_billitemcode) " +
					"left join bu_itemsmaster b1 on b1.buim_code=orgitem.bbi_bu_code and b.bbi_itemtype='bu' " +										
					"left join lab_test_groups g on ltg_code=ifnull(b1.buim_testgroupcode,bi.buim_testgroupcode) " +
					"where d.lbd_branchcode=? and d.lbd_no =? order by ifnull(ltg_group,999),ifnull(ltg_grouporder,1000)");
			pstmt.setString(1, branchCode);
			pstmt.setString(2, billNo);
			rs = pstmt.executeQuery();
			while(rs.next())
			{
				//Check page group
				boolean pageCreated = false;
								
				// As in SugerTestPDFGen, the limit is 138.394 whether or not the group has a
				// heading.
				if(!"".equals(rs.getString("groupname"))){
					if( startPosYT < (currentPageHeight - 712)) {
						createNewPage(false);
						startPosYT = currentPageHeight - startPosY;		
						pageCreated = true;
					}
				} else {
					if( startPosYT < (currentPageHeight - 712)) {
						createNewPage(false);
						startPosYT = currentPageHeight - startPosY;
						pageCreated = true;
					}
				}
				
				if(!pageCreated && pageGroup != -1 && pageGroup != rs.getInt("pagegroup")){
					createNewPage(false);
					startPosYT = currentPageHeight - startPosY;
				}
			
				pageGroup = rs.getInt("pagegroup");				
				
				ptbl = new PdfPTable(5);	
				
				pstmtDetail.clearParameters();
				pstmtDetail.setString(1, branchCode);
				pstmtDetail.setString(2, billNo);
				// The detail query compares ifnull(g.ltg_code,0) with this code, so only rows of
				// the current group come back, in lti_test_order.
				pstmtDetail.setString(3, rs.getString("groupcode"));
				rsDetail = pstmtDetail.executeQuery();							
				
				float tableHeight = (400.732f - (currentPageHeight - startPosY - startPosYT)) ;
				System.out.println(rs.getString("groupcode") + " " + tableHeight);
				String methodology ="";
				while(rsDetail.next()){
					//Print Item heading					
					if(ptbl.getRows().size() == 0){
						ct = new ColumnText(cb);
						paragraph = new Paragraph(); 						
						paragraph.setFont(fnt2); 						
				        paragraph.setLeading(0, 1.2f);
				        paragraph.setAlignment(Element.ALIGN_LEFT);
				        paragraph.add(rs.getString("groupname").toUpperCase());			        
				        ct.setSimpleColumn(new Rectangle(currentPageSpreadStartX + 10, startPosYT, startPosX + w, startPosYT + h));
				        ct.addElement(paragraph); 
				        ct.go();		          
				         
				        startPosYT = ct.getYLine();
				        startPosYT = startPosYT - 15;	
				        methodology="";
					}	
					
					PdfPCell cell = null;
					cell = new PdfPCell(new Phrase(rsDetail.getString("lti_testname"),fnt1));
					cell.setBorder(0);cell.setPaddingTop(10);
					ptbl.addCell(cell);
				
					if(!methodology.equals(rsDetail.getString("methodology"))){						
						cell = new PdfPCell(new Phrase(rsDetail.getString("methodology"),fnt1));
					}else{
						cell = new PdfPCell(new Phrase(" ",fnt1));
					}
					methodology=rsDetail.getString("methodology");						
					cell.setBorder(0);cell.setPaddingTop(10);
					
					ptbl.addCell(cell);					
					
					
					cell = new PdfPCell(new Phrase(rsDetail.getString("lbd_test_actual"),fnt1));
					cell.setBorder(0);cell.setPaddingTop(10);
					
					ptbl.addCell(cell);
					
					cell = new PdfPCell(new Phrase(rsDetail.getString("lti_test_unit"),fnt1));
					cell.setBorder(0);cell.setPaddingTop(10);					
					ptbl.addCell(cell);
					
					cell = new PdfPCell(new Phrase(rsDetail.getString("lbd_test_range"),fnt1));
					cell.setBorder(0);cell.setPaddingTop(10);
					ptbl.addCell(cell);
					
					//Check if the table overflows to next page					
					boolean ovf = isTableOverflows(cb, ptbl, startPosXT, startPosYT, tableHeight, 525);
					
					// Same split as in SugerTestPDFGen: the rows that fit are written, a page is
					// opened and the dropped record is read again.
					if(ovf){						
		            	ptbl.deleteLastRow();		            	
		            	//Write the contents till detail page overflows
		            	startPosYT = writePDFTable(true,widths, 525, ptbl, startPosX, startPosYT, cb,0);
		            	//Clear page detail
		            	ptbl.deleteBodyRows();
		            	//Move back pointer by one record
		            	rsDetail.previous();
		            	//Start from the top of the page
		            	startPosYT = currentPageHeight - startPosY;
		            	tableHeight = (400.732f - (currentPageHeight - startPosY - startPosYT)) ;
		            }							
					
				}
				rsDetail.close();
				//Write remaining rows
				startPosYT = writePDFTable(false,widths, 525, ptbl, startPosX, startPosYT, cb,0);				
			}		
			pstmtDetail.close();
			rs.close();
			pstmt.close();
												
			//Close document
			document.close();
			writer.close();
			fs.close();
			
			System.out.println("Finished ...");

			if(!"".equals(guid)){
			return guid;
			}else{
				return "OK";
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
			// A file opened here for want of a stream is closed again.
			if(!"".equals(guid) && fs!=null)
				fs.close();
			throw ex;
		} finally {
			try {
				if(rs!=null){
					rs.close();
				}
				if(rsDetail!=null){
					rsDetail.close();
				}
				if(pstmt!=null){
					pstmt.close();
				}
				if(pstmtDetail!=null){
					pstmtDetail.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch(SQLException ex) {
			}
		}		
	}
	
	/**
	 * Divides by mDPI and scales by 72, so with mDPI at 72 an input of 144 returns 144.
	 */
	private float pxTopt(float value) {
		return (value / mDPI) * 72;
	}
	
	/**
	 * Copies the boxed list into the float array that PdfPTable.setWidths takes; a null element
	 * would throw on unboxing.
	 */
	private float[] toFloatArray(ArrayList<Float> list) {
		float[] f = new float[list.size()];
		for(int i=0; i<list.size(); i++) {
			f[i] = list.get(i);
		}
		return f;
	}
	
	/**
	 * Sum of the list; for the five report widths it is 525.
	 */
	private float getTotalWidth(ArrayList<Float> list) {
		float f = 0;
		for(int i=0; i<list.size(); i++) {
			f = f + list.get(i);
		}
		return f;
	}
	
	// Returns "?,?,..." for an IN list, or "null" so that an empty list matches no rows
	private String buildPlaceholders(int count) {
		if(count == 0) {
			return "null";
		}
		// Starts with "?" and adds one ",?" per extra item, so a count of 3 gives "?,?,?".
		StringBuilder sb = new StringBuilder("?");
		for(int i=1; i<count; i++) {
			sb.append(",?");
		}
		return sb.toString();
	}
	
	/**
	 * Binds each trimmed number at startIndex + i: startIndex 2 with "7" and " 9" sets 2 to "7"
	 * and 3 to "9". The count must match the placeholders from buildPlaceholders.
	 */
	private void setBillNos(PreparedStatement stmt, int startIndex, String[] billNos) throws SQLException {
		for(int i=0; i<billNos.length; i++) {
			stmt.setString(startIndex + i, billNos[i].trim());
		}
	}
	
	/**
	 * Starts a fresh page with the report geometry and stamps the header on it; callers then move
	 * their cursor back to 519.449.
	 */
	public void createNewPage(boolean isOverflow) throws Exception {		
		PdfContentByte cb = writer.getDirectContent();
		
		// Size and margins are set before newPage because iText applies them to the page being
		// started.
		document.setPageSize(new Rectangle(currentPageWidth, currentPageHeight));			   
		document.setMargins(currentPageMarginLeft, currentPageMarginRight, currentPageMarginTop, currentPageMarginBottom);
		document.newPage();						
				
		printHeader();			    
	}
	
	/**
	 * Draws everything that repeats on each page from the header fields and widths: a Code 128
	 * barcode of hospRegCode, a left block with name, age/gender, doctor and specimen, a right
	 * block with test date, test time, lab number and ipno or registration code, the column-title
	 * row and a "Technician" label. Every position is a fixed offset from the top edge.
	 */
	public void printHeader() throws Exception {
		
		
		PdfContentByte cb = writer.getDirectContent();
		Barcode128 code128 = null;
		ColumnText ct = null;
		Image code128Image = null;
		Paragraph paragraph = null;
		int status = 0;
		
		//Patient Code BARCODE
				
		float startPosX = 449.370f;
		// The barcode image's lower-left corner goes at (449.370, 850.394 − 134.882 = 715.512).
		float startPosY = currentPageHeight - 134.882f;				
		
		
		Font fnt = new Font(BaseFont.createFont(), 10, Font.BOLD, BaseColor.BLACK);
		code128 = new Barcode128();
		code128.setFont(fnt.getBaseFont()); 
		// hospRegCode comes straight from the query and can be null or empty. What Barcode128 does
		// with such a value is left to the library.
		code128.setCode(hospRegCode);
		code128.setCodeType(Barcode128.CODE128);
		code128.setBarHeight(30f);
		code128.setTextAlignment(Element.ALIGN_CENTER);
		    
		// Null colours leave the bars and text to the content's default colours; the image
		// includes the code text, centred.
		code128Image = code128.createImageWithBarcode(cb, null, null);
		code128Image.setAbsolutePosition(startPosX, startPosY);

		// One ColumnText serves every field below: each field sets a new box, adds its paragraph
		// and calls go, and the returned status is not acted on.
		ct = new ColumnText(cb);
		
		cb.addImage(code128Image);
		
		// The left fields share x 110.717, width 250.197 and height 19.8425, with rows 154.236,
		// 176.913, 201.591 and 222.268 below the top edge.
		startPosX = 110.717f;
		startPosY =  currentPageHeight - 154.236f;
		float w = 250.197f;
		float h = 19.8425f;

		//Patient Name
		paragraph = new Paragraph();
		paragraph.setFont(fnt); 
        paragraph.setLeading(0, 1.2f);
        paragraph.setAlignment(Element.ALIGN_LEFT);
        paragraph.add(patientName);
        ct.setSimpleColumn(new Rectangle(startPosX, startPosY, startPosX + w, startPosY + h));
        ct.addElement(paragraph);
        status = ct.go();      
        
        //Age and gender                
        startPosY =  currentPageHeight - 176.913f;
		paragraph = new Paragraph();
		paragraph.setFont(fnt); 
        paragraph.setLeading(0, 1.2f);
        paragraph.setAlignment(Element.ALIGN_LEFT);
        // With age "34" and gender "F" this prints "34 / F".
        paragraph.add(patientAge + " / " + gender);

        ct.setSimpleColumn(new Rectangle(startPosX, startPosY, startPosX + w, startPosY + h));
        ct.addElement(paragraph);
        status = ct.go();
        
        //doctor
        startPosY =  currentPageHeight - 201.591f;
		paragraph = new Paragraph();		
		paragraph.setFont(fnt); 
        paragraph.setLeading(0, 1.2f);
        paragraph.setAlignment(Element.ALIGN_LEFT);
        paragraph.add(doctorName);
        ct.setSimpleColumn(new Rectangle(startPosX, startPosY, startPosX + w, startPosY + h));
        ct.addElement(paragraph);
        status = ct.go();
        
        //specimen
        startPosY =  currentPageHeight - 222.268f;
		paragraph = new Paragraph();		
		paragraph.setFont(fnt); 
        paragraph.setLeading(0, 1.2f);
        paragraph.setAlignment(Element.ALIGN_LEFT);
        paragraph.add(specimen);
        ct.setSimpleColumn(new Rectangle(startPosX, startPosY, startPosX + w, startPosY + h));
        ct.addElement(paragraph);
        status = ct.go();
        
        //// Right Header
        
        startPosX = 438.031f;
		startPosY =  currentPageHeight - 154.236f;
				
		paragraph = new Paragraph();
		paragraph.setFont(fnt); 
        paragraph.setLeading(0, 1.2f);
        paragraph.setAlignment(Element.ALIGN_LEFT);
        paragraph.add(testDate);
        ct.setSimpleColumn(new Rectangle(startPosX, startPosY, startPosX + w, startPosY + h));
        ct.addElement(paragraph);
        status = ct.go();
        
        startPosY =  currentPageHeight - 176.913f;
		paragraph = new Paragraph();		
		paragraph.setFont(fnt); 
        paragraph.setLeading(0, 1.2f);
        paragraph.setAlignment(Element.ALIGN_LEFT);
        paragraph.add(testTime);
        ct.setSimpleColumn(new Rectangle(startPosX, startPosY, startPosX + w, startPosY + h));
        ct.addElement(paragraph);
        status = ct.go();

        
       
        
       startPosY =  currentPageHeight - 201.591f;
		paragraph = new Paragraph();		
		paragraph.setFont(fnt); 
        paragraph.setLeading(0, 1.2f);
        paragraph.setAlignment(Element.ALIGN_LEFT);
        paragraph.add(labNo);
        ct.setSimpleColumn(new Rectangle(startPosX, startPosY, startPosX + w, startPosY + h));
        ct.addElement(paragraph);
        status = ct.go();
        
        startPosX = 463.543f;
        startPosY =  currentPageHeight - 222.268f;
        
        paragraph = new Paragraph();		
		paragraph.setFont(fnt); 
        paragraph.setLeading(0, 1.2f);
        paragraph.setAlignment(Element.ALIGN_LEFT);
        // Shows ipno when it is not empty, and hospRegCode otherwise. A null ipno is not equal to
        // "", so null is passed to add().
        if(!"".equals(ipno)){
        	paragraph.add(ipno);
        }else{
        	paragraph.add(hospRegCode);
        }
        ct.setSimpleColumn(new Rectangle(startPosX, startPosY, startPosX + w, startPosY + h));
        ct.addElement(paragraph);
        status = ct.go();
		        
 		//Detail Heading				
		PdfPTable ptbl = new PdfPTable(5);		

		PdfPCell cellTestDescription = new PdfPCell(new Phrase("TEST DESCRIPTION",fnt));
		cellTestDescription.setBorder(0);
		
		PdfPCell cellMethodology = new PdfPCell(new Phrase("METHODOLOGY",fnt));
		cellMethodology.setBorder(0);
		
		PdfPCell cellResult = new PdfPCell(new Phrase("RESULT",fnt));
		cellResult.setBorder(0);
		
		PdfPCell cellUnits = new PdfPCell(new Phrase("UNITS",fnt));
		cellUnits.setBorder(0);
		
		PdfPCell cellReferenceRange = new PdfPCell(new Phrase("REFERENCE RANGE",fnt));
		cellReferenceRange.setBorder(0);

		cellTestDescription.setPaddingTop(5);
		cellMethodology.setPaddingTop(5);
		cellResult.setPaddingTop(5);
		cellUnits.setPaddingTop(5);
		cellReferenceRange.setPaddingTop(5);
					
		ptbl.addCell(cellTestDescription);		
		ptbl.addCell(cellMethodology);
		ptbl.addCell(cellResult);
		ptbl.addCell(cellUnits);
		ptbl.addCell(cellReferenceRange);		
		
		// widths must hold exactly five entries, one per column, or setWidths throws; the total is
		// locked at 525 to line up with the result tables.
		float[] ww = toFloatArray(widths);
        ptbl.setTotalWidth(525);
        ptbl.setLockedWidth(true);
        ptbl.setWidths(ww);
        ptbl.setHorizontalAlignment(Element.ALIGN_LEFT);
        ptbl.completeRow();
        
        float startX = currentPageSpreadStartX + 10;
        float startY = currentPageHeight - 280.945f;       
             
        // Rows 0 to -1 means all rows, drawn with the table's top-left corner at (startX, startY).
        ptbl.writeSelectedRows(0, -1, startX, startY, cb);

        startPosX = 463.543f;
        // The label box runs from x 463.543 to 563.543 with its bottom at 108.394, below the
        // 138.394 limit the group loop keeps; h is still 19.8425 from above.
        startPosY =  currentPageHeight - 742.000f;
        w = 100;
        
        paragraph = new Paragraph();
		paragraph.setFont(fnt); 
        paragraph.setLeading(0, 1.2f);
        paragraph.setAlignment(Element.ALIGN_CENTER);
        paragraph.add("Technician");
        ct.setSimpleColumn(new Rectangle(startPosX, startPosY, startPosX + w, startPosY + h));
        ct.addElement(paragraph);
        status = ct.go();
	}
				
	/**
	 * Lays out ptbl with the given widths and total, draws all its rows with the top-left corner
	 * at (startX, startY), optionally opens a new page, and returns the y 40 points below the
	 * table: startY 519.449 with a 100-point table returns 379.449.
	 */
	private float writePDFTable( boolean createNewPage,ArrayList<Float> widths,float totalWidth,PdfPTable ptbl, float startX, float startY, PdfContentByte cb,int headerRows ) throws Exception {
		float[] ww = toFloatArray(widths);
        ptbl.setTotalWidth(totalWidth);
        ptbl.setLockedWidth(true);
        ptbl.setWidths(ww);
        ptbl.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Rows are added five cells at a time, so the last row is already full; completeRow would
        // pad a partial row with default cells.
        ptbl.completeRow();
            
        //Draw the table
        ptbl.writeSelectedRows(0, -1, startX, startY, cb);

        // The page is opened after drawing so the rows land on the current page; the callers then
        // discard the returned y and restart at the top.
        if(createNewPage){
        	createNewPage(false);
        }
        
        return startY - ptbl.getTotalHeight() - 40;
		    	
	}	

	/**
	 * Checks whether table fits in a box width wide and height tall whose top-left corner is
	 * (left, top). go(true) only simulates the layout, so nothing is drawn, and hasMoreText means
	 * content was left over, so the table needs more room.
	 */
	public boolean isTableOverflows(PdfContentByte content, PdfPTable table, float left, float top, float height, float width) throws Exception {
		boolean result = false;		
		//Create a new column text
		ColumnText ct = new ColumnText(content);
		//Define a simple rectangle with predefined width, height and left top
		ct.setSimpleColumn(left, top - height, left + width, top);
		//Add the table to the column text
		ct.addElement(table);	
		//Check the table has more text
		int status = ct.go(true);		
		if(ColumnText.hasMoreText(status))
			result = true;		
		return result;	
	}
	
	/**
	 * Runs PDFGen for branch "0" and bill "0" with no stream, so the PDF goes to a new file named
	 * by a random UUID.
	 */
	public static void main(String[] args) throws Exception,DocumentException {
		
		new PrintLabBill().PDFGen("0","0",null);
	}
}
