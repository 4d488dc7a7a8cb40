/*
 * Builds a one-table A4 PDF of referral incentive totals per doctor for a date range, listing
 * serial number, doctor name and amount, with a grand-total footer. writeSimpleDocument stores the
 * range and opens a connection and the document. It then draws the title, header, rows and footer
 * in that order. Finally it closes the content, prints page numbers and writes the PDF to the
 * caller's stream. renderTitleForPage prints the corporate block while the document has one page,
 * then a title line with the stored range.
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
import java.util.Locale;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class GenerateReferralReport extends WritePDF {
	private String fromDate = "";
	private String toDate = "";
	private static SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.ENGLISH);
	private static SimpleDateFormat formatDisplay = new SimpleDateFormat(
			"dd/MM/yyyy", Locale.ENGLISH);
	
	public GenerateReferralReport() {
		super();
	}
	/**
	 * Adds the corporate block only while the document has exactly one page, then the date-range
	 * title; it reads fromDate and toDate, so writeSimpleDocument stores them first.
	 */
	public void renderTitleForPage() throws Exception {
		
		ArrayList<HashMap<String,String>> titles=new ArrayList<HashMap<String,String>>();
		HashMap<String,String> title=new HashMap<String,String>();
		HashMap<String,String> CorpDetails=CommonUtil.GetCorporateAddress();
		if (this.getDocument().getNumberOfPages() == 1) {
			title.put("size","14");
			title.put("title",CorpDetails.get("branchName"));
			title.put("width",String.valueOf(this.getContentWidth()-50));
			title.put("align","c");
			title.put("font","b");
			titles.add(title);
			title=new HashMap<String,String>();
			title.put("size","8");
			title.put("title",CorpDetails.get("Address"));
			title.put("width",String.valueOf(this.getContentWidth()-50));
			title.put("align","c");
			title.put("font","b");
			titles.add(title);
			if(CorpDetails.get("Address1")!="" && CorpDetails.get("Address1").length()>0){
				title=new HashMap<String,String>();
				title.put("size","8");
				title.put("title",CorpDetails.get("Address1"));
				title.put("width",String.valueOf(this.getContentWidth()-50));
				title.put("align","c");
				title.put("font","b");
				titles.add(title);	
			}
			title=new HashMap<String,String>();
			title.put("size","8");
			title.put("title",CorpDetails.get("City"));
			title.put("width",String.valueOf(this.getContentWidth()-50));
			title.put("align","c");
			title.put("font","b");
			titles.add(title);	

			title=new HashMap<String,String>();
			title.put("size","10");
			title.put("title","Phone - " + CorpDetails.get("Phone"));
			title.put("width",String.valueOf(this.getContentWidth()-50));
			title.put("align","c");
			titles.add(title);	

		}
		
		title=new HashMap<String,String>();
		title.put("size","12");
		title.put("title",	"DOCTORS REFERRAL FROM " +fromDate+" TO "+toDate);
		title.put("width",String.valueOf(this.getContentWidth()-50));
		title.put("align","c");
		titles.add(title);	
		
		createTitle(this.getPageContentMinWidth(),this.getPageContentMaxHeight(),titles);
		this.changeYPosBy(5);
	}
	
	/**
	 * The dates are strings in dd/MM/yyyy form, parsed in SQL with '%d/%m/%Y'. Exceptions are
	 * rethrown after the finally block has closed the JDBC objects and the document.
	 */
	public void writeSimpleDocument(String fromDate,String toDate,OutputStream stream)throws Exception {
		Connection conn=null;
		ResultSet rs=null;
		PreparedStatement pstmt=null;
		ResultSet rs1=null;
		PreparedStatement pstmt1=null;
		ResultSet rsCond=null;
		PreparedStatement pstmtCond=null;
		this.fromDate=fromDate;
		this.toDate=toDate;
		try {
			conn=DatabaseUtil.getConnection();
			ArrayList<String> imgs=new ArrayList<String>();
			try{
				initializeDocument(10, 10, 10, 30, false, 0, imgs, PDRectangle.A4);
			}
			catch(Exception eex){
				eex.printStackTrace();
				initializeDocument(10, 10, 10, 30, false, 0, imgs, PDRectangle.A4);
			}
			this.renderTitleForPage();
			
			ArrayList<HashMap<String,String>> c=new ArrayList<HashMap<String,String>>();
			HashMap<String,String> c1=new HashMap<String,String>();
			float contentWidth=this.getPageWidth()-this.getPageMarginLeft()-this.getPageMarginRight();
			// The three columns split the content width 15/55/30 percent, which adds up to the
			// full width.
			float snoWidth=contentWidth*15/100f;
			float doctorWidth=contentWidth*55/100f;
			float amountWidth=contentWidth*30/100f;
			
			c1.put("margin","2");
			c1.put("width",String.valueOf(snoWidth));
			c1.put("caption","S.No");
			c1.put("name","sno");
			c1.put("align","l");
			c.add(c1);
			
			c1=new HashMap<String,String>();
			c1.put("margin","2");
			c1.put("width",String.valueOf(doctorWidth));
			c1.put("caption","Doctor Name");
			c1.put("name","DoctorName");
			c1.put("align","l");
			c.add(c1);
			
			c1=new HashMap<String,String>();
			c1.put("margin","2");
			c1.put("width",String.valueOf(amountWidth));
			c1.put("caption","Amount");
			c1.put("name","amount");
			c1.put("align","r");
			c.add(c1);
			float cy=0;
			// The returned Y is the position below the header and becomes the start for the rows.
			cy=this.createTableHeader(c,25,this.getPageWidth()-this.getPageMarginLeft()-this.getPageMarginRight(),this.getPageMarginLeft(),this.getCurrentYPos(),1,false,9);
			this.setCurrentYPos(cy);
			
			// Per-doctor sums leave out doctors flagged by dr_exclude_ref and units listed in
			// exclude_referral_bu, are rounded to whole units, and are kept only when 100 or more.
			// For example, 99.6 rounds to 100 and is listed, while 99.4 rounds to 99 and is
			// dropped. The join with (SELECT @rowno:=0) resets the MySQL session variable, so sno
			// counts 1, 2, 3 down the rows.
			pstmt1=conn.prepareStatement("select @rowno:=@rowno+1 sno,DoctorName,round(Amount,2) Amount from (select dr_name DoctorName,dr_code Code,round(sum(dri_amount),0) Amount from doctor_referral_incentives inner join doctor_master on dr_code=dri_doctor_code left join exclude_referral_bu e on e.erb_bucode=dri_bucode where dr_exclude_ref=0 and e.erb_bucode is null and date(dri_date)>=str_to_date(?,'%d/%m/%Y') and date(dri_date)<=str_to_date(?,'%d/%m/%Y') group by dr_name,dr_code having round(sum(dri_amount),0)>=100) rec inner join (SELECT @rowno:=0) sno on 1=1");
			pstmt1.clearParameters();
			pstmt1.setString(1, fromDate);
			pstmt1.setString(2, toDate);
			rs1=pstmt1.executeQuery();
			cy=createTableContent(c,rs1,25,2,this.getPageWidth()-this.getPageMarginLeft()-this.getPageMarginRight(),this.getPageMarginLeft(),this.getCurrentYPos(),1,false,9);
			this.setCurrentYPos(cy);
			rs1.close();
			pstmt1.close();

			// The grand total wraps the same inner query, so it sums the rounded amounts of
			// exactly the listed doctors; when no doctor qualifies, SUM yields NULL.
			pstmt1=conn.prepareStatement("select round(sum(Amount),2) amount from (select dr_name DoctorName,dr_code Code,round(sum(dri_amount),0) Amount from doctor_referral_incentives inner join doctor_master on dr_code=dri_doctor_code left join exclude_referral_bu e on e.erb_bucode=dri_bucode where dr_exclude_ref=0 and e.erb_bucode is null and date(dri_date)>=str_to_date(?,'%d/%m/%Y') and date(dri_date)<=str_to_date(?,'%d/%m/%Y') group by dr_name,dr_code having round(sum(dri_amount),0)>=100) total ");
			pstmt1.clearParameters();
			pstmt1.setString(1, fromDate);
			pstmt1.setString(2, toDate);
			rs1=pstmt1.executeQuery();
			HashMap<String,String> footerValues=new HashMap<String,String>();
			if(rs1.next()){
				// Stored under amount, the name of the Amount column, so the footer places it in
				// that column.
				footerValues.put("amount",rs1.getString("amount"));
			}
			rs1.close();
			pstmt1.close();
			cy=this.createTableFooter(c,footerValues,25,this.getPageWidth()-this.getPageMarginLeft()-this.getPageMarginRight(),this.getPageMarginLeft(),this.getCurrentYPos(),false,9);
			this.setCurrentYPos(cy);
			
			// The content is closed before page numbers are printed and the document is saved.
			this.closeContent();
			this.printPageNumbers("");
			this.saveDocument(stream);
		} catch (Exception e) {
			throw e;
		} finally{
			// closeDocument runs on both success and failure, and SQLExceptions raised while
			// closing are ignored.
			try{
				if(rs!=null)rs.close();
				if(rs1!=null)rs1.close();
				if(rsCond!=null)rsCond.close();
				if(pstmt!=null)pstmt.close();
				if(pstmt1!=null)pstmt1.close();
				if(pstmtCond!=null)pstmtCond.close();
				if(conn!=null)conn.close();
				this.closeDocument();
			}catch(SQLException e){}
		}	
	}
}
