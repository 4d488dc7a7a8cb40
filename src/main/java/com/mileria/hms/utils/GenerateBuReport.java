/*
 * Builds an A4 PDF summary of cash handover records for one business unit over a date range and
 * writes it to the caller's stream. writeSimpleDocument stores the unit code, name and dates in
 * fields, sets up the document through the WritePDF base class, and then calls renderTitleForPage,
 * which reads those fields along with the branch header from CommonUtil. After the title it draws
 * a six-column table of per-day totals, a footer row of range totals and a line with the unbilled
 * in-patient amount. Each drawing step starts at the Y position returned by the step before it.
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

public class GenerateBuReport extends WritePDF {
	private String fromDate = "";
	private String toDate = "";
	private String BUName = "";
	private String buCode = "";
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	private static SimpleDateFormat formatDisplay = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
	

	/**
	 * Draws the centred branch header and the unit name, then the from and to dates on one line.
	 * Each title entry is a map of size, text, width, alignment and an optional bold font flag.
	 * Each call runs a branch_master query through CommonUtil.
	 */
	@Override
	public void renderTitleForPage() throws Exception {
		ArrayList<HashMap<String, String>> titles = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> title = new HashMap<String, String>();
		
		HashMap<String, String> CorpDetails = CommonUtil.GetCorporateAddress();
		
		System.out.println("r--" + CorpDetails.get("Address1"));
			
		title.put("size", "14");
		title.put("title", CorpDetails.get("branchName"));
		// Header lines are 50 units narrower than the content width.
		title.put("width", String.valueOf((getContentWidth() - 50f)));
		title.put("align", "c");
		title.put("font", "b");		
		titles.add(title);

		title = new HashMap<String, String>();
		title.put("size", "8");
		title.put("title", CorpDetails.get("Address"));
		title.put("width", String.valueOf((getContentWidth() - 50f)));
		title.put("align", "c");
		title.put("font", "b");
		titles.add(title);

		// The Address1 line is added only when it is present and non-empty; an empty branch
		// master gives no key at all.
		if(CorpDetails.get("Address1")!=null && CorpDetails.get("Address1").length()>0)
		{
			System.out.println("r1--" + CorpDetails.get("Address1"));
			title = new HashMap<String, String>();
			title.put("size", "8");
			title.put("title", CorpDetails.get("Address1"));
			title.put("width", String.valueOf((getContentWidth() - 50f)));
			title.put("align", "c");
			title.put("font", "b");
			titles.add(title);
		}
				
		title = new HashMap<String, String>();
		title.put("size", "8");
		title.put("title", CorpDetails.get("City"));
		title.put("width", String.valueOf((getContentWidth() - 50f)));
		title.put("align", "c");
		title.put("font", "b");
		titles.add(title);

		title = new HashMap<String, String>();
		title.put("size", "10");
		title.put("title", "Phone - " + CorpDetails.get("Phone"));
		title.put("width", String.valueOf((getContentWidth() - 50f)));
		title.put("align", "c");
		titles.add(title);

		title = new HashMap<String, String>();
		title.put("size", "12");
		title.put("title", BUName);
		title.put("width", String.valueOf((getContentWidth() - 50f)));
		title.put("align", "c");
		titles.add(title);

		// The whole header block is drawn from the left content edge at the current Y position,
		// and then the list is cleared for reuse.
		createTitle(getPageContentMinWidth(), getCurrentYPos(), titles);
		
		titles.clear();
		title = new HashMap<String, String>();
		title.put("size", "12");
		// The date is printed as passed in, and the queries parse it as dd/MM/yyyy.
		title.put("title", "From Date:  "+this.fromDate);
		title.put("width", String.valueOf((getContentWidth() * 50f / 100f)));
		title.put("align", "l");
		titles.add(title);
		// The from date sits at a fixed 60 units below the top of the content area, whatever the
		// height of the header block.
		createTitle(getPageContentMinWidth(), getPageContentMaxHeight() - 60f, titles);

		titles.clear();
		title = new HashMap<String, String>();
		title.put("size", "12");
		title.put("title", "To Date:    "+this.toDate);
		title.put("width", String.valueOf((getContentWidth() * 25f / 100f)));
		title.put("align", "l");
		titles.add(title);
		// The x position is 75% of the page width, not the content width; for A4 at about 595.28
		// points this is about 446.46.
		createTitle(getPageWidth() - (getPageWidth() * 25f / 100f), getPageContentMaxHeight() - 60f, titles);

		changeYPosBy(5f);
	}

	/**
	 * Both dates must be dd/MM/yyyy strings, because each query parses them with MySQL's
	 * STR_TO_DATE('%d/%m/%Y').
	 */
	public void writeSimpleDocument(String buCode, String buName, String fromDate, String toDate, OutputStream stream) throws Exception {
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		ResultSet rs1 = null;
		PreparedStatement pstmt1 = null;
		ResultSet rsCond = null;
		PreparedStatement pstmtCond = null;
		// These fields are set first because renderTitleForPage reads BUName, fromDate and toDate.
		this.buCode = buCode;
		this.BUName = buName;
		this.fromDate = fromDate;
		this.toDate = toDate;
		try {
			conn = DatabaseUtil.getConnection();
			ArrayList<String> imgs = new ArrayList<String>();
			try {
				// There are 36-point margins on every side, which is half an inch at 72 points per
				// inch. If the first attempt throws, setup is tried once more, and a second
				// failure propagates.
				initializeDocument(36f, 36f, 36f, 36f, true, 0, imgs, PDRectangle.A4);
			} catch (Exception eex) {
				eex.printStackTrace();
				initializeDocument(36f, 36f, 36f, 36f, true, 0, imgs, PDRectangle.A4);
			}
			renderTitleForPage();

			ArrayList<HashMap<String, String>> titles = new ArrayList<HashMap<String, String>>();

			HashMap<String, String> title = new HashMap<String, String>();

			// The column percentages 15+15+20+15+15+20 add up to 100, so the columns fill the
			// content width exactly. For A4 this is 595.28-72=523.28, which makes the date column
			// about 78.49 wide.
			float contentWidth = (getPageWidth() - getPageMarginLeft() - getPageMarginRight());
			float dateWidth = (contentWidth * 15f / 100f);
			float billNoWidth = (contentWidth * 15f / 100f);
			float cashAmtWidth = (contentWidth * 20f / 100f);
			float corpAmtWidth = (contentWidth * 15f / 100f);
			float cancelAmtWidth = (contentWidth * 15f / 100f);
			float totalWidth = (contentWidth * 20f / 100f);
			
			ArrayList<HashMap<String, String>> c = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> c1 = new HashMap<String, String>();
			// Each column's name ties it to a result column in the row query and to a key in
			// footerValues.
			c1.put("margin", "2");
			c1.put("width", String.valueOf(dateWidth));
			c1.put("caption", "Date");
			c1.put("name", "billdate");
			c1.put("align", "l");
			c.add(c1);

			c1 = new HashMap<String, String>();
			c1.put("margin", "2");
			c1.put("width", String.valueOf(billNoWidth));
			c1.put("caption", "Bill Nos");
			c1.put("name", "billnos");
			c1.put("align", "c");
			c.add(c1);

			c1 = new HashMap<String, String>();
			c1.put("margin", "2");
			c1.put("width", String.valueOf(cashAmtWidth));
			c1.put("caption", "Cash");
			c1.put("name", "cashamount");
			c1.put("align", "r");
			c.add(c1);

			c1 = new HashMap<String, String>();
			c1.put("margin", "2");
			c1.put("width", String.valueOf(corpAmtWidth));
			c1.put("caption", "Corporate");
			c1.put("name", "sponsoramount");
			c1.put("align", "r");
			c.add(c1);

			c1 = new HashMap<String, String>();
			c1.put("margin", "2");
			c1.put("width", String.valueOf(cancelAmtWidth));
			c1.put("caption", "Cancelled");
			c1.put("name", "cancelledamount");
			c1.put("align", "r");
			c.add(c1);

			c1 = new HashMap<String, String>();
			c1.put("margin", "2");
			c1.put("width", String.valueOf(totalWidth));
			c1.put("caption", "Total");
			c1.put("name", "totalamount");
			c1.put("align", "r");
			c.add(c1);
	

			float cy = 0;
			// The returned Y lies below the header and is stored so the rows start there.
			cy = createTableHeader(c, 25f,
					getPageWidth() - getPageMarginLeft() - getPageMarginRight(),
					getPageMarginLeft(), getCurrentYPos(), 1);
			setCurrentYPos(cy);

			// Returns one row per calendar day for the unit, and the range is inclusive at both
			// ends because date() drops the time. Cash includes card. Cancelled sums the totals of
			// status 0. Total adds status 1 and subtracts every other status. For example, a day
			// with a 500 status-1 bill and a 200 status-0 bill gives Cancelled 200 and Total 300.
			pstmt1 = conn.prepareStatement("select b.bh_bucode bucode,b.bum_buname buname,DATE_FORMAT(date(b.bh_added_date),'%d/%m/%Y') billdate,concat(min(bh_bill_no),'-',max(bh_bill_no)) BillNos,round(sum(cashamount+cardamount),2) cashamount,round(sum(sponsoramount),2) sponsoramount,round(sum(case when bh_status=0 then bh_total_amount else 0 end),2) CancelledAmount,round(sum(case when bh_status=1 then bh_total_amount else -bh_total_amount end),2) TotalAmount from bucashhandover b where bh_bucode=? and date(bh_added_date)>=STR_TO_DATE(?,'%d/%m/%Y') and date(bh_added_date)<=STR_TO_DATE(?,'%d/%m/%Y') group by b.bh_bucode,b.bum_buname,DATE_FORMAT(date(b.bh_added_date),'%d/%m/%Y')");
			pstmt1.clearParameters();
			pstmt1.setString(1, this.buCode);
			pstmt1.setString(2, this.fromDate);
			pstmt1.setString(3, this.toDate);
			rs1 = pstmt1.executeQuery();
			cy = createTableContent(c, rs1, 25f, 2f,
					getPageWidth() - getPageMarginLeft() - getPageMarginRight(),
					getPageMarginLeft(), getCurrentYPos(), 2);
			setCurrentYPos(cy);
			rs1.close();
			pstmt1.close();

			// Uses the same filters with no grouping, so it returns a single row over the whole
			// range. The placeholder columns keep the same shape as the row query. With no
			// matching records, the sums come back as nulls.
			pstmt1 = conn.prepareStatement("select 0 bucode,'' buname,'' billdate,'' BillNos,round(sum(cashamount+cardamount),2) cashamount,round(sum(sponsoramount),2) sponsoramount,round(sum(case when bh_status=0 then bh_total_amount else 0 end),2) CancelledAmount,round(sum(case when bh_status=1 then bh_total_amount else -bh_total_amount end),2) TotalAmount from bucashhandover b where bh_bucode=? and date(bh_added_date)>=STR_TO_DATE(?,'%d/%m/%Y') and date(bh_added_date)<=STR_TO_DATE(?,'%d/%m/%Y')");
			pstmt1.clearParameters();
			pstmt1.setString(1, this.buCode);
			pstmt1.setString(2, this.fromDate);
			pstmt1.setString(3, this.toDate);
			rs1 = pstmt1.executeQuery();
			HashMap<String, String> footerValues = new HashMap<String, String>();
			if(rs1.next()){
				footerValues.put("cashamount", rs1.getString("cashamount"));
				footerValues.put("sponsoramount", rs1.getString("sponsoramount"));
				// JDBC column labels match without regard to case, so CancelledAmount is found
				// here. The four keys match the numeric column names, and the date and bill-number
				// columns get no footer value.
				footerValues.put("cancelledamount", rs1.getString("cancelledamount"));
				footerValues.put("totalamount", rs1.getString("totalamount"));
			}
			rs1.close();
			pstmt1.close();
			
			cy = createTableFooter(c, footerValues, 25f,
					getPageWidth() - getPageMarginLeft() - getPageMarginRight(),
					getPageMarginLeft(), getCurrentYPos());
			setCurrentYPos(cy);
			

			// Show unbilled in-patient amount
			
			pstmt1 = conn.prepareStatement("select round(ifnull(sum(case when bh_status=1 then bh_total_amount else -bh_total_amount end),0),2) TotalAmount from view_clinicalbills b left join discharge_header d on b.bh_patient_code=d.dh_patient_code and d.dh_status=1 where bh_bucode=? and d.dh_status is null and bh_status=1 and date(bh_added_date)>=STR_TO_DATE(?,'%d/%m/%Y') and date(bh_added_date)<=STR_TO_DATE(?,'%d/%m/%Y')");
			pstmt1.clearParameters();
			pstmt1.setString(1, this.buCode);
			pstmt1.setString(2, this.fromDate);
			pstmt1.setString(3, this.toDate);
			rs1 = pstmt1.executeQuery();
			if(rs1.next()){
				title = new HashMap<String, String>();
				title.put("size", "12");
				title.put("title", "Total In-Patient unbilled amount for the period:    " + rs1.getString("totalamount"));
				title.put("width", String.valueOf((getContentWidth() * 60f / 100f)));
				title.put("align", "l");
				// titles was created empty and has not been used before this point, so only this
				// line is drawn.
				titles.add(title);
				// The line starts at 40% of the page width and is drawn at the current Y position,
				// below the footer.
				createTitle(getPageWidth() - (getPageWidth() * 60f / 100f), getCurrentYPos(), titles);
			}
			rs1.close();
			pstmt1.close();
			
			
			// The content is closed before page numbers are stamped and before the document is
			// saved to the caller's stream. The stream itself is left open.
			closeContent();
			printPageNumbers("");
			saveDocument(stream);

		} catch (Exception e) {
			throw (e);
		} finally {
			// The JDBC resources are released and closeDocument runs on both the success and the
			// failure paths.
			try {
				if (rs != null)
					rs.close();
				if (rs1 != null)
					rs1.close();
				if (rsCond != null)
					rsCond.close();
				if (pstmt != null)
					pstmt.close();
				if (pstmt1 != null)
					pstmt1.close();
				if (pstmtCond != null)
					pstmtCond.close();
				if (conn != null)
					conn.close();
				closeDocument();
			} catch (SQLException sqe) {
			}
		}
	}
}
