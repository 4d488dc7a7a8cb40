/*
 * Builds a landscape A4 PDF income statement from the bills_summary table. For each day in a date
 * range it lists the cash, card, sponsor (captioned Corporate) and total amounts of branch codes
 * 1, 2 and 3 side by side, plus an overall total. writeSimpleDocument drives the whole run: it
 * stores the range in the fields that renderTitleForPage prints, then lays out fourteen columns
 * and draws a two-row header through the overridden createTableHeader. After the header it writes
 * one row per day from a grouped query, a footer row from the same query without grouping, and a
 * block of four grand totals. The PDF goes to the caller's stream, and the JDBC objects and
 * document are closed in a finally block after success or failure.
 */
package com.mileria.hms.utils;

import com.mileria.core.report.WritePDF;
import com.mileria.core.util.DatabaseUtil;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * 
 *         Consolidated income statement per day and branch for a date range
 * 
 */
public class GenerateConsolidatedIncomeStatement extends WritePDF{
	/**
	 * Set by writeSimpleDocument before any drawing and printed as given in the page title; the
	 * same strings are bound to both queries, which parse them with %d/%m/%Y, so they are expected
	 * as day/month/year text.
	 */
	private String fromDate="";
	private String toDate="";
	private static SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
	private static SimpleDateFormat formatDisplay=new SimpleDateFormat("dd/MM/yyyy",Locale.ENGLISH);
	/**
	 * Prints the summary amounts with exactly two decimals, no grouping and half-even rounding,
	 * using the default locale's symbols; because every integer digit is optional, 350.75 prints
	 * as "350.75" but 0 prints as ".00".
	 */
	DecimalFormat formatNumber = new DecimalFormat("#######.00");

	/**
	 * Draws the title block at the top-left content corner and then moves the Y position down 5
	 * points. The corporate heading lines are added only while the document has exactly one page,
	 * so only the first page carries them; the INCOME STATEMENT line with the stored range is
	 * added on every call.
	 */
	public void renderTitleForPage() throws Exception {
		ArrayList<HashMap<String, String>> titles = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> title = new HashMap<String, String>();
		HashMap<String,String> CorpDetails=CommonUtil.GetCorporateAddress();
		if (getDocument().getNumberOfPages() == 1) {
			title = new HashMap<String, String>();
			title.put("size", "14");
			title.put("title", CorpDetails.get("branchName"));
			title.put("width", String.valueOf(this.getContentWidth() - 50));
			title.put("align", "c");
			title.put("font", "b");
			titles.add(title);
			title = new HashMap<String, String>();
			title.put("size", "8");
			title.put("title", CorpDetails.get("Address"));
			title.put("width", String.valueOf(this.getContentWidth() - 50));
			title.put("align", "c");
			title.put("font", "b");
			titles.add(title);
			// Address1 is the only optional heading line: when it is null or empty no entry is
			// added, so the city line moves up instead of leaving a blank row.
			if(CorpDetails.get("Address1")!=null && CorpDetails.get("Address1").length()>0){
			title = new HashMap<String, String>();
			title.put("size", "8");
			title.put("title", CorpDetails.get("Address1"));
			title.put("width", String.valueOf(this.getContentWidth() - 50));
			title.put("align", "c");
			title.put("font", "b");
			titles.add(title);
			}
			title = new HashMap<String, String>();
			title.put("size", "8");
			title.put("title", CorpDetails.get("City"));
			title.put("width", String.valueOf(this.getContentWidth() - 50));
			title.put("align", "c");
			title.put("font", "b");
			titles.add(title);
			title = new HashMap<String, String>();
			title.put("size", "10");
			// Unlike the heading lines above, the phone entry carries no "font" key.
			title.put("title", "Phone - "+CorpDetails.get("Phone"));
			title.put("width", String.valueOf(this.getContentWidth() - 50));
			title.put("align", "c");
			titles.add(title);
		}
				
		title = new HashMap<String, String>();
		title.put("size", "12");
		title.put("title", "INCOME STATEMENT FROM " + this.fromDate + " TO "	+ this.toDate);
		title.put("width", String.valueOf(this.getContentWidth() - 50));
		title.put("align", "c");
		titles.add(title);
		

		this.createTitle(this.getPageContentMinWidth(),this.getPageContentMaxHeight(), titles);
		this.changeYPosBy(5);
	}

	/**
	 * Produces the whole report for the inclusive range fromDate to toDate into stream. The steps
	 * run in a fixed order: fields before the title, document initialisation before any drawing,
	 * then header, daily rows, footer and summary, each starting at the Y the previous one
	 * returned, and closeContent before page numbering and saving. Any exception is rethrown once
	 * the finally block has run.
	 */
	public void writeSimpleDocument(String fromDate,String toDate, OutputStream stream) throws Exception {
		Connection conn = null;
	
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		PreparedStatement pstmt1 = null;
		ResultSet rs1 = null;
		PreparedStatement pstmtCond = null;
		ResultSet rsCond = null;
	
		// Assigned before renderTitleForPage, which reads these fields for the title line.
		this.fromDate = fromDate;
		this.toDate = toDate;
	
		try {
			// Obtain connection to database
			conn = DatabaseUtil.getConnection();
			ArrayList<String> imgs=new ArrayList<String>();
			try{
					
				// The page rectangle swaps A4's height and width, giving a landscape page.
				initializeDocument(10, 10, 10, 30, false, 0, imgs, new PDRectangle(PDRectangle.A4.getHeight(),PDRectangle.A4.getWidth()));
			}
			catch(Exception eex)
			{
				// If initialisation throws, the trace is printed and the identical call is tried
				// once more; a second failure reaches the outer catch and is rethrown.
				eex.printStackTrace();
			initializeDocument(10, 10, 10, 30, false, 0, imgs, new PDRectangle(PDRectangle.A4.getHeight(),PDRectangle.A4.getWidth()));
			}
	
			renderTitleForPage();

			ArrayList<HashMap<String, String>> titles = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> title = new HashMap<String, String>();

			// Every column width below is a percentage of this width, and they add up to 6 + 29 +
			// 29 + 28 + 8 = 100, so the table fills it exactly. With a content width of 800, Date
			// is 48, each 7 percent column 56 and each 8 percent column 64; these must stay equal
			// to the group widths in createTableHeader.
			float contentWidth =getPageWidth()-getPageMarginLeft()-getPageMarginRight();
			
			float dateWidth=contentWidth*6/100;
			float tmcCashWidth=contentWidth*7/100;
			float tmcCardWidth=contentWidth*7/100;
			float tmcCorporateWidth=contentWidth*7/100;
			float tmcTotalWidth=contentWidth*8/100;
			float tssCashWidth=contentWidth*7/100;
			float tssCardWidth=contentWidth*7/100;
			float tssCorporateWidth=contentWidth*7/100;
			float tssTotalWidth=contentWidth*8/100;
			float tccCashWidth=contentWidth*7/100;
			float tccCardWidth=contentWidth*7/100;
			float tccCorporateWidth=contentWidth*7/100;
			float tccTotalWidth=contentWidth*7/100;
			float totalWidth=contentWidth*8/100;

	
			// Each map gives the cell margin, width, header caption, the result column it shows
			// ("name", equal to an alias in the queries below) and alignment; list order is
			// display order.
			ArrayList<HashMap<String, String>> columns = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> column = new HashMap<String, String>();
			column.put("margin", "2");
			column.put("width", String.valueOf(dateWidth));
			column.put("caption","Date");
			column.put("name","bs_date");
			column.put("align", "c");
			columns.add(column);
			
			// Columns 1 to 4 hold branch code 1 (TMC prefix), 5 to 8 code 2 (TSS), 9 to 12 code 3
			// (TCC) and 13 the overall total; the full-height separators in createTableHeader
			// depend on these positions.
			column = new HashMap<String, String>();
			column.put("margin", "2");
			column.put("width", String.valueOf(tmcCashWidth));
			column.put("caption","Cash");
			column.put("name","TMCCashAmount");
			column.put("align", "r");
			columns.add(column);
			
			column = new HashMap<String, String>();
			column.put("margin", "2");
			column.put("width", String.valueOf(tmcCardWidth));
			column.put("caption","Card");
			column.put("name","TMCCardAmount");
			column.put("align", "r");
			columns.add(column);
			
			column = new HashMap<String, String>();
			column.put("margin", "2");
			column.put("width", String.valueOf(tmcCorporateWidth));
			column.put("caption","Corporate");
			column.put("name","TMCCorporateAmount");
			column.put("align", "r");
			columns.add(column);
			
			column = new HashMap<String, String>();
			column.put("margin", "2");
			column.put("width", String.valueOf(tmcTotalWidth));
			column.put("caption","Total");
			column.put("name","TMCTotalAmount");
			column.put("align", "r");
			columns.add(column);
			
			column = new HashMap<String, String>();
			column.put("margin", "2");
			column.put("width", String.valueOf(tssCashWidth));
			column.put("caption","Cash");
			column.put("name","TSSCashAmount");
			column.put("align", "r");
			columns.add(column);
			
			column = new HashMap<String, String>();
			column.put("margin", "2");
			column.put("width", String.valueOf(tssCardWidth));
			column.put("caption","Card");
			column.put("name","TSSCardAmount");
			column.put("align", "r");
			columns.add(column);
			
			column = new HashMap<String, String>();
			column.put("margin", "2");
			column.put("width", String.valueOf(tssCorporateWidth));
			column.put("caption","Corporate");
			column.put("name","TSSCorporateAmount");
			column.put("align", "r");
			columns.add(column);
			
			column = new HashMap<String, String>();
			column.put("margin", "2");
			column.put("width", String.valueOf(tssTotalWidth));
			column.put("caption","Total");
			column.put("name","TSSTotalAmount");
			column.put("align", "r");
			columns.add(column);
			
			column = new HashMap<String, String>();
			column.put("margin", "2");
			column.put("width", String.valueOf(tccCashWidth));
			column.put("caption","Cash");
			column.put("name","TCCCashAmount");
			column.put("align", "r");
			columns.add(column);
			
			column = new HashMap<String, String>();
			column.put("margin", "2");
			column.put("width", String.valueOf(tccCardWidth));
			column.put("caption","Card");
			column.put("name","TCCCardAmount");
			column.put("align", "r");
			columns.add(column);
			
			column = new HashMap<String, String>();
			column.put("margin", "2");
			column.put("width", String.valueOf(tccCorporateWidth));
			column.put("caption","Corporate");
			column.put("name","TCCCorporateAmount");
			column.put("align", "r");
			columns.add(column);
			
			column = new HashMap<String, String>();
			column.put("margin", "2");
			column.put("width", String.valueOf(tccTotalWidth));
			column.put("caption","Total");
			column.put("name","TCCTotalAmount");
			column.put("align", "r");
			columns.add(column);
			
			column = new HashMap<String, String>();
			column.put("margin", "2");
			column.put("width", String.valueOf(totalWidth));
			column.put("caption","Total");
			column.put("name","TotalAmount");
			column.put("align", "r");
			columns.add(column);
			
			
	
			float cy = 0;
			// Row height 25 without column lines; the override draws two such rows, so the
			// returned Y is 50 points below the start.
			cy = createTableHeader(columns, 25,getPageWidth()-getPageMarginLeft()-getPageMarginRight(), this.getPageMarginLeft(),
				getCurrentYPos(),1, false, 9);
			this.setCurrentYPos(cy);
	

			// get incomes

			pstmt1 = conn.prepareStatement("select DATE_FORMAT(inc.bs_date,'%d/%m/%Y') bs_date,"+
					" round(sum(case when inc.bs_branchcode=1 then inc.bs_cash_amount else 0 end),2) TMCCashAmount,"+
					" round(sum(case when inc.bs_branchcode=1 then inc.bs_card_amount else 0 end),2) TMCCardAmount,"+
					" round(sum(case when inc.bs_branchcode=1 then inc.bs_sponsor_amount else 0 end),2) TMCCorporateAmount,"+
					" round(sum(case when inc.bs_branchcode=1 then inc.bs_total_amount else 0 end),2) TMCTotalAmount,"+
					" round(sum(case when inc.bs_branchcode=2 then inc.bs_cash_amount else 0 end),2) TSSCashAmount,"+
					" round(sum(case when inc.bs_branchcode=2 then inc.bs_card_amount else 0 end),2) TSSCardAmount,"+
					" round(sum(case when inc.bs_branchcode=2 then inc.bs_sponsor_amount else 0 end),2) TSSCorporateAmount,"+
					" round(sum(case when inc.bs_branchcode=2 then inc.bs_total_amount else 0 end),2) TSSTotalAmount,"+
					" round(sum(case when inc.bs_branchcode=3 then inc.bs_cash_amount else 0 end),2) TCCCashAmount,"+
					" round(sum(case when inc.bs_branchcode=3 then inc.bs_card_amount else 0 end),2) TCCCardAmount,"+
					" round(sum(case when inc.bs_branchcode=3 then inc.bs_sponsor_amount else 0 end),2) TCCCorporateAmount,"+
					" round(sum(case when inc.bs_branchcode=3 then inc.bs_total_amount else 0 end),2) TCCTotalAmount,"+
					" round(sum(inc.bs_total_amount),2) TotalAmount"+
					" from bills_summary inc where bs_bucode not in (35,38)"+" and bs_date>=STR_TO_DATE(?,'%d/%m/%Y') and bs_date<=STR_TO_DATE(?,'%d/%m/%Y') group by bs_date");
			// The daily query pivots bills_summary by branch code: each CASE sum counts only rows
			// of branch 1, 2 or 3 and adds 0 for others, giving one row per bs_date shown as
			// dd/mm/yyyy. TotalAmount sums bs_total_amount of every remaining row, so rows with
			// any other branch code raise it without appearing in a branch column. Rows with
			// bs_bucode 35 or 38 are excluded, and both date bounds are inclusive.
			pstmt1.clearParameters();
			// The raw strings are passed through; STR_TO_DATE does the parsing, and text that does
			// not fit the pattern gives a NULL bound, so no row matches.
			pstmt1.setString(1, fromDate);
			pstmt1.setString(2, toDate);
	
			rs1 = pstmt1.executeQuery();
			// One 25-point table row per result row; the returned Y is where the footer begins.
			cy = createTableContent(columns, rs1,25, 2f,getPageWidth()-getPageMarginLeft()-getPageMarginRight(), this.getPageMarginLeft(),
					getCurrentYPos(),1, true, 9);
	
			this.setCurrentYPos(cy);
			// Closed here because pstmt1 and rs1 are reused for the totals query, and the finally
			// block only sees whatever they hold last.
			rs1.close();
			pstmt1.close();
			
			// These stay 0 if the totals query returns no row.
			double totalCashSales=0;
			double totalCardSales=0;
			double totalCorporateSales=0;
			double totalSales=0;
			// get income totals
			pstmt1 = conn.prepareStatement("select 'Total' bs_date,round(sum(case when inc.bs_branchcode=1 then inc.bs_cash_amount else 0 end),2) TMCCashAmount,"+
					" round(sum(case when inc.bs_branchcode=1 then inc.bs_card_amount else 0 end),2) TMCCardAmount,"+
					" round(sum(case when inc.bs_branchcode=1 then inc.bs_sponsor_amount else 0 end),2) TMCCorporateAmount,"+
					" round(sum(case when inc.bs_branchcode=1 then inc.bs_total_amount else 0 end),2) TMCTotalAmount,"+
					" round(sum(case when inc.bs_branchcode=2 then inc.bs_cash_amount else 0 end),2) TSSCashAmount,"+
					" round(sum(case when inc.bs_branchcode=2 then inc.bs_card_amount else 0 end),2) TSSCardAmount,"+
					" round(sum(case when inc.bs_branchcode=2 then inc.bs_sponsor_amount else 0 end),2) TSSCorporateAmount,"+
					" round(sum(case when inc.bs_branchcode=2 then inc.bs_total_amount else 0 end),2) TSSTotalAmount,"+
					" round(sum(case when inc.bs_branchcode=3 then inc.bs_cash_amount else 0 end),2) TCCCashAmount,"+
					" round(sum(case when inc.bs_branchcode=3 then inc.bs_card_amount else 0 end),2) TCCCardAmount,"+
					" round(sum(case when inc.bs_branchcode=3 then inc.bs_sponsor_amount else 0 end),2) TCCCorporateAmount,"+
					" round(sum(case when inc.bs_branchcode=3 then inc.bs_total_amount else 0 end),2) TCCTotalAmount,"+
					" round(sum(inc.bs_total_amount),2) TotalAmount"+
					" from bills_summary inc where bs_bucode not in (35,38)"+" and bs_date>=STR_TO_DATE(?,'%d/%m/%Y') and bs_date<=STR_TO_DATE(?,'%d/%m/%Y')");
			// The totals statement repeats the same sums without GROUP BY, so the database returns
			// exactly one row even for an empty range, with the literal 'Total' in the bs_date
			// column so the footer's first cell reads Total.
			pstmt1.clearParameters();
			pstmt1.setString(1, fromDate);
			pstmt1.setString(2, toDate);
	
			rs1 = pstmt1.executeQuery();
			
			HashMap<String, String> footerValues = new HashMap<String, String>();
			// The footer map holds every column of that single row keyed by its metadata name; for
			// an empty range each SUM is NULL, so getString gives null for each amount while
			// getDouble below gives 0.
			ResultSetMetaData rsmd=rs1.getMetaData();
			if (rs1.next()) {
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					footerValues.put(rsmd.getColumnName(i), rs1.getString(i));
				}
				// Each summary figure adds the three branch columns, e.g. cash of 100.50, 200.00
				// and 50.25 gives 350.75. totalSales instead takes TotalAmount, so it can exceed
				// the sum of the three branch totals when other branch codes exist.
				totalCashSales=rs1.getDouble("TMCCashAmount")+rs1.getDouble("TSSCashAmount")+rs1.getDouble("TCCCashAmount");
				totalCardSales=rs1.getDouble("TMCCardAmount")+rs1.getDouble("TSSCardAmount")+rs1.getDouble("TCCCardAmount");
				totalCorporateSales=rs1.getDouble("TMCCorporateAmount")+rs1.getDouble("TSSCorporateAmount")+rs1.getDouble("TCCCorporateAmount");
				totalSales=rs1.getDouble("TotalAmount");
	
			}
	
			
	
	
			rs1.close();
			pstmt1.close();
			
			// The footer uses the same column list, row height and left edge as the rows above so
			// its cells line up with them.
			cy = createTableFooter(columns,footerValues,25,               this.getPageWidth()-this.getPageMarginLeft()-this.getPageMarginRight(), this.getPageMarginLeft(),
					getCurrentYPos(),true, 9);
			this.setCurrentYPos(cy);
			// cy keeps the Y just under the footer so that both summary blocks below can start at
			// the same height.
			cy=this.getCurrentYPos();
		
			// Label block: the two empty 14-point entries push the four labels down two lines, and
			// each label is right-aligned in a third of the content width starting one third in,
			// so labels end at two thirds.
			titles.clear();
			title = new HashMap<String, String>();
			title.put("size", "14");
			title.put("title", "");
			title.put("width", String.valueOf(this.getContentWidth() / 3));
			title.put("align", "r");
			title.put("font", "b");
			titles.add(title);

			title = new HashMap<String, String>();
			title.put("size", "14");
			title.put("title", "");
			title.put("width", String.valueOf(this.getContentWidth() / 3));
			title.put("align", "r");
			title.put("font", "b");
			titles.add(title);
			
			
			title = new HashMap<String, String>();
			title.put("size", "14");
			title.put("title", "Total Cash Sales:");
			title.put("width", String.valueOf(this.getContentWidth() / 3));
			title.put("align", "r");
			title.put("font", "b");
			titles.add(title);
			
			title = new HashMap<String, String>();
			title.put("size", "14");
			title.put("title", "Total Card Sales:");
			title.put("width", String.valueOf(this.getContentWidth() / 3));
			title.put("align", "r");
			title.put("font", "b");
			titles.add(title);
			
			title = new HashMap<String, String>();
			title.put("size", "14");
			title.put("title", "Total Corporate Sales:");
			title.put("width", String.valueOf(this.getContentWidth() / 3));
			title.put("align", "r");
			title.put("font", "b");
			titles.add(title);
			
			title = new HashMap<String, String>();
			title.put("size", "14");
			title.put("title", "Total Sales:");
			title.put("width", String.valueOf(this.getContentWidth() / 3));
			title.put("align", "r");
			title.put("font", "b");
			titles.add(title);
			
			this.createTitle(this.getContentWidth() / 3, getCurrentYPos(), titles);

			// Value block mirrors the label block entry for entry, with the same two blanks and
			// the same 14-point size, so each value sits on the same line as its label.
			titles.clear();
			title = new HashMap<String, String>();
			title.put("size", "14");
			title.put("title", "");
			title.put("width", String.valueOf(this.getContentWidth() / 4));
			title.put("align", "r");
			title.put("font", "b");
			titles.add(title);

			title = new HashMap<String, String>();
			title.put("size", "14");
			title.put("title", "");
			title.put("width", String.valueOf(this.getContentWidth() / 4));
			title.put("align", "r");
			title.put("font", "b");
			titles.add(title);
			
			
			title = new HashMap<String, String>();
			title.put("size", "14");
			title.put("title", formatNumber.format(totalCashSales));
			title.put("width", String.valueOf(this.getContentWidth() / 4));
			title.put("align", "r");
			title.put("font", "b");
			titles.add(title);
			
			title = new HashMap<String, String>();
			title.put("size", "14");
			title.put("title", formatNumber.format(totalCardSales));
			title.put("width", String.valueOf(this.getContentWidth() / 4));
			title.put("align", "r");
			title.put("font", "b");
			titles.add(title);
			
			title = new HashMap<String, String>();
			title.put("size", "14");
			title.put("title", formatNumber.format(totalCorporateSales));
			title.put("width", String.valueOf(this.getContentWidth() / 4));
			title.put("align", "r");
			title.put("font", "b");
			titles.add(title);
			
			title = new HashMap<String, String>();
			title.put("size", "14");
			title.put("title", formatNumber.format(totalSales));
			title.put("width", String.valueOf(this.getContentWidth() / 4));
			title.put("align", "r");
			title.put("font", "b");
			titles.add(title);
			

			// The values start 20 points right of the middle of the content width and end to the
			// right of the right-aligned labels, which end at two thirds of it.
			this.createTitle((this.getContentWidth()/2)+20, cy, titles);
			// After the summary the content stream is closed, page numbers are stamped and only
			// then is the document written to stream.
			this.changeYPosBy(5);
			this.closeContent();
		
			// Finalise Report
			this.printPageNumbers("");
			this.saveDocument(stream);
	
		} catch (Exception e) {
			// Rethrown unchanged, so the caller sees the original failure after the finally block
			// has closed everything.
			throw e;
		} finally {
			// Result sets close before statements and statements before the connection, then the
			// document; closing rs1 and pstmt1 again is allowed because JDBC close on an already
			// closed object has no effect.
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
	
			} catch (SQLException e) {
			}
		}
	}
	
	/**
	 * Replaces the inherited header with two rows of the given height: an upper row of branch
	 * group captions spanning their columns, and a lower row with the caption of each entry in
	 * columns. It returns the Y under both rows; with noOfLines 1, as writeSimpleDocument passes,
	 * a start of 500 and height 25 return 450.
	 */
	@Override
	public float createTableHeader(
			ArrayList<HashMap<String, String>> columns, float height,
			float width, float startXPos, float startYPos,int noOfLines,
			boolean drawColumnLines, float fontSize) throws Exception {

		float current = 0;

		current = startYPos;
		float startingAt = startYPos;
		int columnCount = columns.size();

		// Lowest Y the two rows reach, used only for the room check before drawing.
		float headerBottomY = startYPos - (height * 2);

		PDFont font = PDType1Font.TIMES_BOLD;

		float currentX 			  = 0;
		float currentY 			  = 0;
		float lineHeight 		  = 0;
		float titleWidth 		  = 0;
		float titleHeight 		  = 0;
			// The group widths must equal the sum of the matching column widths set in
			// writeSimpleDocument. The five upper cells add up to 6 + 29 + 29 + 28 + 8 = 100
			// percent.
			float contentWidth =getPageWidth()-getPageMarginLeft()-getPageMarginRight();
			
			// With a content width of 800 these are 48, 232, 224 and 64; the TMC group is 56 + 56
			// + 56 + 64 = 232, matching its four columns.
			float dateWidth=contentWidth*6/100;
			float branchWidth=contentWidth*29/100;
			float branchTccWidth=contentWidth*28/100;
			float totalWidth=contentWidth*8/100;
		// Upper header row: branch group captions spanning their columns
		ArrayList<HashMap<String, String>> headerColumns = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> headerColumn = new HashMap<String, String>();
		headerColumn.put("margin", "2");
		headerColumn.put("width", String.valueOf(dateWidth));
		headerColumn.put("caption","");
		headerColumn.put("align", "c");
		headerColumns.add(headerColumn);
		
		headerColumn = new HashMap<String, String>();
		headerColumn.put("margin", "2");
		headerColumn.put("width", String.valueOf(branchWidth));
		headerColumn.put("caption","TMC");
		headerColumn.put("align", "c");
		headerColumns.add(headerColumn);
		
		headerColumn = new HashMap<String, String>();
		headerColumn.put("margin", "2");
		headerColumn.put("width", String.valueOf(branchWidth));
		headerColumn.put("caption","Super Speciality");
		headerColumn.put("align", "c");
		headerColumns.add(headerColumn);
		
		headerColumn = new HashMap<String, String>();
		headerColumn.put("margin", "2");
		headerColumn.put("width", String.valueOf(branchTccWidth));
		headerColumn.put("caption","Cinical Center");
		headerColumn.put("align", "c");
		headerColumns.add(headerColumn);
		
		headerColumn = new HashMap<String, String>();
		headerColumn.put("margin", "2");
		headerColumn.put("width", String.valueOf(totalWidth));
		headerColumn.put("caption","");
		headerColumn.put("align", "c");
		headerColumns.add(headerColumn);
		
	

		// When the header would reach below the lowest content Y, a new page is created before
		// drawing.
		if (this.getPageContentMinHeight() > headerBottomY) {
			this.createPageAndChangePos(); // create new page
		}

		// Top border across the full width.
		this.getContent().drawLine(startXPos, startYPos, startXPos + width,
				startYPos);
		// The line between the two rows runs only from the right edge of the Date cell to the left
		// edge of the Total cell, so Date and Total read as single tall cells; with width 800 it
		// runs from 48 to 736 points right of the left edge.
		this.getContent().drawLine(startXPos+dateWidth, startYPos-height, (startXPos + width)-totalWidth,
				(startYPos - height));
		currentX = startXPos;
		currentY = startYPos;
		// With noOfLines 1 each row's text band is the full row height, 25 points here.
		lineHeight=height / noOfLines;
		for (int i = 0; i < headerColumns.size(); i++) {
			HashMap<String, String> column = headerColumns.get(i);
			float margin = 0;
			float w=Float.parseFloat(column.get("width"));
			String title=column.get("caption");
			String title1=column.get("caption1");
			// String width in font units divided by 1000 and multiplied by the size gives points,
			// and the caption starts half the spare width into its cell: a 40-point caption in a
			// 232-point cell starts 96 points in. The upper row uses 15 in the vertical offset and
			// the lower row 20, placing lower-row text 2.5 points further down in its row.
			titleWidth = font.getStringWidth(title) / 1000f * fontSize;
			titleHeight = font.getFontDescriptor().getFontBoundingBox()
					.getHeight()
					/ 1000f * fontSize;
				currentY = startYPos;
			
				getContent().beginText();
				getContent().setFont(font, fontSize);
				getContent().moveTextPositionByAmount(currentX + ((w + margin - titleWidth) / 2.0f),  currentY -  (lineHeight + 15f - titleHeight) / 2.0f);
				getContent().drawString(title);
				getContent().endText();
				currentY=currentY-lineHeight;
			// An optional second caption line is drawn one lineHeight lower; none of the maps
			// built here set caption1.
			if (title1 != null) {
				titleWidth = font.getStringWidth(title1) / 1000f * fontSize;
				getContent().beginText();
				getContent().setFont(font, fontSize);
				getContent().moveTextPositionByAmount(currentX + ((w + margin - titleWidth) / 2.0f),  currentY -  (lineHeight + 15f - titleHeight) / 2.0f);
				getContent().drawString(title1);
				getContent().endText();
			}
			
			// Check for last column. Do not draw line for that
			if ((i != columnCount - 1) && drawColumnLines)
				getContent().drawLine(currentX + w + margin, startYPos,
						currentX + w + margin, (startYPos - height)); 

		
			currentX = currentX + w + margin;
			
		}
		// The left and right outer borders span both rows.
		getContent().drawLine(startXPos, startYPos, startXPos,(startYPos-(height *2)));
		getContent().drawLine(startXPos + width,(startYPos - (height *2)), startXPos + width, startYPos);
		
		// The lower row starts where the upper loop left currentY, one lineHeight below the top.
		startYPos=currentY;
		current = startYPos;
		currentX = startXPos;
		// Separators after columns 0, 4, 8 and 12 (columnCount - 2 with fourteen columns) run the
		// full two-row height, closing the Date cell and the three branch groups; the others span
		// only the lower row, so these indices must follow the column order built in
		// writeSimpleDocument.
		for (int i = 0; i < columnCount; i++) {
			HashMap<String, String> column = columns.get(i);
			float margin = 0;
			float w=Float.parseFloat(column.get("width"));
			String title=column.get("caption");
			String title1=column.get("caption1");
			titleWidth = font.getStringWidth(title) / 1000f * fontSize;
			titleHeight = font.getFontDescriptor().getFontBoundingBox()
					.getHeight()
					/ 1000f * fontSize;
				currentY = startYPos;
			
				getContent().beginText();
				getContent().setFont(font, fontSize);
				getContent().moveTextPositionByAmount(currentX + ((w + margin - titleWidth) / 2.0f),  currentY -  (lineHeight + 20f - titleHeight) / 2.0f);
				getContent().drawString(title);
				getContent().endText();
				currentY=currentY-lineHeight;
			if (title1 != null) {
				titleWidth = font.getStringWidth(title1) / 1000f * fontSize;
				getContent().beginText();
				getContent().setFont(font, fontSize);
				getContent().moveTextPositionByAmount(currentX + ((w + margin - titleWidth) / 2.0f),  currentY -  (lineHeight + 20f - titleHeight) / 2.0f);
				getContent().drawString(title1);
				getContent().endText();
			}
			
			
			// Group boundaries get a line spanning both header rows
			if (i == 0 || i == 4 || i== 8 || i == columnCount-2)
				getContent().drawLine(currentX + w + margin, startingAt,currentX + w + margin, (startingAt - (height *2)));
			else
				getContent().drawLine(currentX + w + margin, startYPos,currentX + w + margin, (startYPos - height));
		
			currentX = currentX + w + margin;
			
		}
		

		// Bottom border of the lower row.
		getContent().drawLine(startXPos, (startYPos - height), startXPos
				+ width, (startYPos - height));

		// current is the original start minus lineHeight, so the result is start minus lineHeight
		// minus height, which equals headerBottomY when noOfLines is 1.
		return (current - height);
	}
		

	
	

}
