/*
 * Builds an A4 PDF of doctor referral incentive amounts, day by day, with one section per doctor.
 * Each section has a column for every business unit the doctor has amounts in, plus a Total
 * column. writeSimpleDocument stores the date range and opens a connection and the document, then
 * queries the doctors with incentives in the range: all of them, or one when doctorCode is not
 * "0". For each doctor it queries the distinct business units, turns them into column definitions,
 * and renders them in chunks; each chunk has a header, a row per date and a totals footer.
 * renderTitleForPage reads the stored date range, so the range must be set before it is called.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class GenerateReferralDetailReport extends WritePDF {
	/**
	 * The date range as given by the caller; the SQL parses it with '%d/%m/%Y', so it is expected
	 * as dd/MM/yyyy, and every page title shows it verbatim.
	 */
	private String fromDate = "";
	private String toDate = "";
	private static SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.ENGLISH);
	private static SimpleDateFormat formatDisplay = new SimpleDateFormat(
			"dd/MM/yyyy", Locale.ENGLISH);
	
	public GenerateReferralDetailReport() {
		super();
	}
	/**
	 * Adds the corporate block only while the document has exactly one page, so only the first
	 * page gets it: branch name, address lines, city and phone from
	 * CommonUtil.GetCorporateAddress. Every call adds the report title line with the date range;
	 * the titles are drawn from the top of the content area, then the Y position is moved by 5.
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
			// The second address line is added only when it is present and non-empty.
			if(CorpDetails.get("Address1")!=null && CorpDetails.get("Address1").length()>0){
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
	 * A doctorCode of "0" selects every doctor with incentives in the range, and any other value
	 * restricts the report to that doctor. The PDF goes to stream through saveDocument; any
	 * exception is rethrown after the finally block has closed the JDBC objects and the document.
	 */
	public void writeSimpleDocument(String doctorCode,String doctorName,String fromDate,String toDate,OutputStream stream)throws Exception {
		Connection conn=null;
		ResultSet rs=null;
		PreparedStatement pstmt=null;
		ResultSet rs1=null;
		PreparedStatement pstmt1=null;
		ResultSet rsDoctors=null;
		PreparedStatement pstmtDoctors=null;
		// Stored before the first renderTitleForPage call, which prints them.
		this.fromDate=fromDate;
		this.toDate=toDate;
		try {
			conn=DatabaseUtil.getConnection();
			ArrayList<String> imgs=new ArrayList<String>();
			try{
				// If initialization throws, the stack trace is printed and it is tried once more;
				// a second failure propagates to the caller.
				initializeDocument(10, 10, 10, 30, false, 0, imgs, PDRectangle.A4);
			}
			catch(Exception eex){
				eex.printStackTrace();
				initializeDocument(10, 10, 10, 30, false, 0, imgs, PDRectangle.A4);
			}
			this.renderTitleForPage();
			
			ArrayList<HashMap<String,String>> titles =new ArrayList<HashMap<String,String>>();
			HashMap<String,String> title=new HashMap<String,String>();
			float contentWidth=this.getPageWidth()-this.getPageMarginLeft()-this.getPageMarginRight();
			// The Date column takes 10% of the width between the margins, and each business-unit
			// or Total column takes 13%.
			float dateWidth=contentWidth*10/100f;
			float buWidth=contentWidth*13/100f;
			ArrayList<HashMap<String,String>> c=new ArrayList<HashMap<String,String>>();
			HashMap<String,String> c1=new HashMap<String,String>();
			String doctorCondition="";
			boolean first=true;
			
			// The extra filter is appended only for a specific doctor. Parameter 3 of pstmtDoctors
			// must be bound under the same condition, or the placeholder count will not match.
			if(!"0".equals(doctorCode)){
				doctorCondition=" and dri_doctor_code=?";
			}
			// Lists the distinct business units with incentives for one doctor in the range,
			// leaving out units listed in exclude_referral_bu. Rows with no matching bu_master
			// entry appear as 'Room Rent' with code 101. The statement is prepared once and
			// rebound for each doctor.
			pstmt1=conn.prepareStatement("select distinct ifnull(bum_buname,'Room Rent') bum_buname,ifnull(bum_code,101) bum_code from doctor_referral_incentives inner join doctor_master on dr_code=dri_doctor_code left join bu_master on bum_code=dri_bucode left join exclude_referral_bu e on e.erb_bucode=dri_bucode where e.erb_bucode is null and date(dri_date)>=str_to_date(?,'%d/%m/%Y') and date(dri_date)<=str_to_date(?,'%d/%m/%Y') and dri_doctor_code=? order by ifnull(bum_buname,'Room Rent')");
			// Grouping by code and name lists each doctor once; the exclusion and date filters are
			// the same as in the business-unit query.
			pstmtDoctors=conn.prepareStatement("select dr_code,dr_name from doctor_referral_incentives inner join doctor_master on dr_code=dri_doctor_code left join exclude_referral_bu e on e.erb_bucode=dri_bucode where e.erb_bucode is null and date(dri_date)>=str_to_date(?,'%d/%m/%Y') and date(dri_date)<=str_to_date(?,'%d/%m/%Y')"+doctorCondition+" group by dr_code,dr_name");
			pstmtDoctors.setString(1, fromDate);
			pstmtDoctors.setString(2, toDate);
			if(!"0".equals(doctorCode)){
				pstmtDoctors.setString(3, doctorCode);
			}
			rsDoctors=pstmtDoctors.executeQuery();
			while(rsDoctors.next()){
				// c is reused for every doctor, so it is emptied before this doctor's columns are
				// built.
				c.clear();
				// Each doctor after the first starts on a new page, and that page gets only the
				// report title because the page count is now past one.
				if(!first){
					this.createPageAndChangePos();
					this.renderTitleForPage();
				}
				titles.clear();
				title=new HashMap<String,String>();
				title.put("size","10");
				title.put("title","DOCTOR NAME : "+rsDoctors.getString("dr_name"));
				title.put("width",String.valueOf(this.getContentWidth()*80/100f));
				title.put("align","l");
				title.put("font","b");
				titles.add(title);
				createTitle(this.getCurrentXPos(),this.getCurrentYPos(),titles);
				this.changeYPosBy(5);
				
				pstmt1.clearParameters();
				pstmt1.setString(1, fromDate);
				pstmt1.setString(2, toDate);
				pstmt1.setString(3, rsDoctors.getString("dr_code"));
				rs1=pstmt1.executeQuery();
				
				while(rs1.next()){
					c1=new HashMap<String,String>();
					c1.put("margin","2");
					c1.put("width",String.valueOf(buWidth));
					// The unit name is split on single spaces: the first word becomes caption, the
					// second becomes caption1, and any later words are dropped. For example, 'Room
					// Rent' gives 'Room' and 'Rent', while a one-word name gives an empty
					// caption1.
					c1.put("caption",(rs1.getString("bum_buname").split(" "))[0]);
					if(rs1.getString("bum_buname").split(" ").length>1){
						c1.put("caption1",rs1.getString("bum_buname").split(" ")[1]);
					}
					else{
						c1.put("caption1","");
					}
					// The name t_<code>_amount must match the alias built for this unit in the
					// per-chunk SQL, so that the table renderer and the footer find its values.
					c1.put("name","t_"+rs1.getString("bum_code")+"_amount");
					c1.put("code",rs1.getString("bum_code"));
					c1.put("align","r");
					c.add(c1);
				}
				rs1.close();
				// Total is added last, so it always lands in the final chunk.
				c1=new HashMap<String,String>();
				c1.put("margin","2");
				c1.put("width",String.valueOf(buWidth));
				c1.put("caption","Total");
				c1.put("name","totalamount");
				c1.put("align","r");
				c.add(c1);
				
				String reportBegin="",reportSelect="",groupedFromClause="",totalsFromClause="",amountSelectList="";
				ArrayList<HashMap<String,String>> columns=new ArrayList<HashMap<String,String>>();
				// columnCount covers the business-unit columns plus Total. The Date column is added
				// separately to every chunk.
				int columnCount=c.size();
				// With end starting at 1, the loop runs whenever there is at least one
				// business-unit column besides Total; with columnCount 1 no table is drawn for the
				// doctor.
				int end=1;
				int start=0;
				// columns are split over several tables when they do not fit on one row
				while(end<columnCount){
					columns.clear();
					reportBegin="select date_format(dri_date,'%d/%m/%Y') rdate";
					reportSelect="";
					// The rows are grouped by dri_date, giving one table row per distinct dri_date
					// value.
					groupedFromClause=" from doctor_referral_incentives inner join doctor_master on dr_code=dri_doctor_code left join exclude_referral_bu e on e.erb_bucode=dri_bucode where e.erb_bucode is null and date(dri_date)>=str_to_date(?,'%d/%m/%Y') and date(dri_date)<=str_to_date(?,'%d/%m/%Y') and dri_doctor_code=? group by dri_date";
					// The same filters without grouping give the single totals row used by the
					// footer.
					totalsFromClause=" from doctor_referral_incentives inner join doctor_master on dr_code=dri_doctor_code left join exclude_referral_bu e on e.erb_bucode=dri_bucode where e.erb_bucode is null and date(dri_date)>=str_to_date(?,'%d/%m/%Y') and date(dri_date)<=str_to_date(?,'%d/%m/%Y') and dri_doctor_code=? ";
					c1=new HashMap<String,String>();
					c1.put("margin","2");
					c1.put("width",String.valueOf(dateWidth));
					c1.put("caption","Date");
					c1.put("name","rdate");
					c1.put("align","c");
					columns.add(c1);
					// With 7 or fewer columns, one table holds them all. With more, the first pass
					// covers indexes 0-6, each later pass the next six (7-12, 13-18, ...) and the
					// last one the rest. For example, with columnCount=10 the first pass takes 0-6 and the
					// second takes 7-9, each preceded by Date.
					if(columnCount<=7){
						start=0;
						end=columnCount;
					}
					else if( columnCount<=end+6){
						// This evaluates to end, so the last chunk starts right after the previous
						// one.
						start=columnCount-(columnCount-end);
						end=columnCount;
					}
					else{
						end=end+6;
						start=(end==7)?0:end-6;
					}
					for(int i=start;i<end;i++){
						columns.add(c.get(i));
						if("totalamount".equals(c.get(i).get("name"))){
							// Total sums every amount that passes the filters, not only the units
							// shown in this chunk.
							reportSelect=reportSelect+",round(sum(dri_amount),2) totalamount ";
						}else{
							// The unit code from the business-unit query is written into the SQL
							// as a literal; only the dates and the doctor code are bound as
							// parameters.
							reportSelect=reportSelect+",round(sum(case when dri_bucode="+c.get(i).get("code")+" then dri_amount else 0 end),2) t_"+c.get(i).get("code")+"_amount ";
						}
					}
					// The returned Y is the position below the header and becomes the current
					// position; each render call below follows the same pattern.
					float cy=createTableHeader(columns,25,this.getPageWidth()-this.getPageMarginLeft()-this.getPageMarginRight(),this.getPageMarginLeft(),this.getCurrentYPos(),2,false,10);
					this.setCurrentYPos(cy);
					
					// Kept without the FROM clause so that the footer query can reuse the same sum
					// expressions.
					amountSelectList=reportSelect;
					reportSelect=reportSelect+groupedFromClause;
					pstmt=conn.prepareStatement(reportBegin+reportSelect);
					pstmt.clearParameters();
					pstmt.setString(1, fromDate);
					pstmt.setString(2, toDate);
					pstmt.setString(3, rsDoctors.getString("dr_code"));
					rs=pstmt.executeQuery();
					cy=createTableContent(columns,rs,25,2,this.getPageWidth()-this.getPageMarginLeft()-this.getPageMarginRight(),this.getPageMarginLeft(),this.getCurrentYPos(),2,false,10);
					this.setCurrentYPos(cy);
					rs.close();
					pstmt.close();
					
					// The footer row puts 'Total' under the rdate key, so the label appears in the
					// Date column.
					pstmt=conn.prepareStatement("select 'Total' rdate"+amountSelectList+totalsFromClause);
					pstmt.clearParameters();
					pstmt.setString(1, fromDate);
					pstmt.setString(2, toDate);
					pstmt.setString(3, rsDoctors.getString("dr_code"));
					rs=pstmt.executeQuery();
					ResultSetMetaData rsmd=rs.getMetaData();
					HashMap<String,String> footerValues=new HashMap<String,String>();
					if(rs.next()){
						// Footer values are keyed by result column name; these are the same
						// aliases used as column names in columns. If no row comes back, the map
						// stays empty.
						for(int i=1;i<=rsmd.getColumnCount();i++){
							footerValues.put(rsmd.getColumnName(i),rs.getString(i));
						}
					}
					rs.close();
					pstmt.close();
					cy=this.createTableFooter(columns,footerValues,25,this.getPageWidth()-this.getPageMarginLeft()-this.getPageMarginRight(),this.getPageMarginLeft(),this.getCurrentYPos(),false,10);
					this.setCurrentYPos(cy);
				}
				first=false;
			}
			// The content stream is closed before the document is saved to the caller's stream.
			this.closeContent();
			this.saveDocument(stream);
		} catch (Exception e) {
			throw e;
		} finally{
			// closeDocument runs on both success and failure, and SQLExceptions raised while
			// closing are swallowed.
			try{
				if(rs!=null)rs.close();
				if(rs1!=null)rs1.close();
				if(rsDoctors!=null)rsDoctors.close();
				if(pstmt!=null)pstmt.close();
				if(pstmt1!=null)pstmt1.close();
				if(pstmtDoctors!=null)pstmtDoctors.close();
				if(conn!=null)conn.close();
				this.closeDocument();
			}catch(SQLException e){}
		}	
	}
}
