/*
 * Builds a printable A4 claim bill as a PDF for one claim, chosen by branch code and claim number,
 * and writes it to a caller-supplied stream. writeSimpleDocument loads the claim header in one
 * query and sets up the document through the WritePDF base class. It then calls
 * renderTitleForPage, draws two aligned label/value column pairs, and fills a five-column table
 * from a second query. After the table it adds a grand total footer, the total in words and a seal
 * caption. The base class holds the current vertical position, which every step reads; most steps
 * store the y returned by the drawing call, so the steps must run in the order shown.
 * renderTitleForPage reads the document's page count and draws the corporate address block only
 * while there is exactly one page.
 */
package com.mileria.hms.utils;

import com.mileria.core.report.WritePDF;
import com.mileria.core.util.DatabaseUtil;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Extends WritePDF, whose layout helpers (createTitle, createTableHeader, createTableContent,
 * createTableFooter) all take lists of string-keyed maps that describe each cell.
 */
public class PrintClaimBill extends WritePDF {

    /**
     * Hold the arguments of the most recent writeSimpleDocument call and start out empty.
     */
    private String branchCode = "", claimNo = "";

    /**
     * The two date patterns are a year-first form and a day-first form, and their locale is fixed
     * to English instead of the JVM default.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private static SimpleDateFormat formatDisplay = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
    /**
     * Always prints two decimals and uses no grouping separator. For example, 1234.5 becomes
     * "1234.50", while 0.5 becomes ".50" and 0 becomes ".00", because the integer digits are
     * optional. The ".00" form matters for both the pharmacy filter and the words conversion
     * further down.
     */
    DecimalFormat formatNumber = new DecimalFormat("#######.00");

    @Override
    public void renderTitleForPage() throws Exception {
        ArrayList<HashMap<String, String>> titles = new ArrayList<>();
        HashMap<String, String> title = new HashMap<>();

        // The returned map is read by the keys branchName, Address, Address1, City and Phone, and
        // each key becomes its own centred heading row.
        HashMap<String, String> CorpDetails=CommonUtil.GetCorporateAddress();
        
       // The corporate block is drawn only while the document has a single page, so later pages
       // get only the "CLAIM BILL" heading.
       if (getDocument().getNumberOfPages() == 1) {
            //create corporate Name
            
            title.put("size", "14");
           title.put("title", CorpDetails.get("branchName"));
            // Every heading row uses the content width less 50 as its width.
            title.put("width", String.valueOf(getContentWidth() - 50));
            title.put("align", "c");
            title.put("font", "b");
            titles.add(title);

            //create Corporate address
            title = new HashMap<>();
            title.put("size", "8");
           title.put("title", CorpDetails.get("Address"));
            title.put("width", String.valueOf(getContentWidth() - 50));
            title.put("align", "c");
            title.put("font", "b");
            titles.add(title);

            //create Corporate address line 2 when present
            if((CorpDetails.get("Address1")!="")&&(CorpDetails.get("Address1").length()>0)){
            // Reached only when Address1 has at least one character, so an empty second address
            // line takes up no row.
            title = new HashMap<>();
            title.put("size", "8");
           title.put("title", CorpDetails.get("Address1"));
            title.put("width", String.valueOf(getContentWidth() - 50));
            title.put("align", "c");
            title.put("font", "b");
            titles.add(title);
            }
            //add Corporate City
            title = new HashMap<>();
            title.put("size", "8");
           title.put("title", CorpDetails.get("City"));
            title.put("width", String.valueOf(getContentWidth() - 50));
            title.put("align", "c");
            title.put("font", "b");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "10");
             title.put("title", "Phone - " + CorpDetails.get("Phone"));
            title.put("width", String.valueOf(getContentWidth() - 50));
            title.put("align", "c");
            title.put("font", "b");
            titles.add(title);

        }

        // The "CLAIM BILL" heading is added whatever the page count is.
        title = new HashMap<>();
        title.put("size", "12");
        title.put("title", "CLAIM BILL");
          
        title.put("width", String.valueOf(getContentWidth() - 50));
        title.put("align", "c");
        title.put("font", "b");
        titles.add(title);

        // Places the heading block from the base class's minimum content x and maximum content
        // height.
        createTitle(getPageContentMinWidth(), getPageContentMaxHeight(), titles);
        
        // The rule runs from the left margin to the page width minus the right margin, 5 units
        // below the y that createTitle left.
        drawLine(getPageMarginLeft(), getCurrentYPos() - 5, getPageWidth() - getPageMarginRight(), getCurrentYPos() - 5);

        // Later pages get a 20-unit gap under the rule and the first page gets 10, before the
        // caller's content starts.
        if (getDocument().getNumberOfPages() > 1) {
            changeYPosBy(20);
        } else {
            changeYPosBy(10);
        }

    }

    /**
     * Fills the whole bill in one pass and saves it to the stream, which is not closed here. If
     * the header query finds no row, every field stays "". The words step then fails on the empty
     * amount, and that exception is rethrown after the finally block has run.
     */
    public void writeSimpleDocument(String branchCode, String claimNo, OutputStream stream) throws Exception {
        Connection conn = null;
        ResultSet rs = null, rs1 = null;
        PreparedStatement pstmt = null, pstmt1 = null;
        ResultSet rsCond = null;
        PreparedStatement pstmtCond = null;

        // Records the arguments on the instance. The queries below bind the parameters directly.
        this.branchCode = branchCode;
        this.claimNo = claimNo;

        try {
            // The connection is opened once, used by both queries, and closed in the finally
            // block.
            conn = DatabaseUtil.getConnection();
            //define variables to store claim and patient details
            String billNo = "", billDate = "", regNo = "", claimID = "", refNo = "", patientName = "", patientAge = "", patientCode = "", doa = "", dod = "", gender = "", ipno = "", treatingDoctor = "", opinionDoctor = "", totalAmount = "", billYear = "", totalPharmacy = "";

            // Reads the claim header from claim_patients and left-joins the bill detail, discharge
            // header, both doctors and the patient master. Because of the left joins, a claim with
            // no matching detail still returns a row with null detail columns. The detail join
            // also requires cp_patient_type 1. Dates come back already formatted as dd/mm/yyyy by
            // DATE_FORMAT. ifnull turns a missing doctor into '' and a missing pharmacy total into
            // 0.
            pstmt1 = conn.prepareStatement("select c.cp_branchcode branchcode,c.cp_claim_no claimno,c.cp_patient_cardno sponsorcardno,c.cp_patient_name patientname,c.cp_patient_code patientcode,c.cp_patient_age patientage,c.cp_patient_gender gender,cp.cpd_ipno ipno,cp.cpd_billno billno,DATE_FORMAT(cp.cpd_billdate,'%d/%m/%Y') billdate,c.cp_claim_id approvalno,c.cp_request_no requestno,DATE_FORMAT(c.cp_approved_date,'%d/%m/%Y') approveddate,c.cp_approved_amount approvedamt,c.cp_totalbillamount billamount,DATE_FORMAT(p.pam_admission_date,'%d/%m/%Y') admissiondate,DATE_FORMAT(p.pam_discharged_date,'%d/%m/%Y') dischargetime,ifnull(d1.dr_name,'') doctorname,ifnull(d3.dr_name,'') opinionby,c.cp_total_amount claimamount,year(cp.cpd_billdate) billyear,ifnull(d.dh_total_pharmacy,0) totalpharmacy from claim_patients c left join claim_patients_detail cp on c.cp_branchcode=cp.cpd_branchcode and c.cp_claim_no=cp.cpd_claim_no and c.cp_patient_code=cp.cpd_patient_code and c.cp_patient_type=1 left join discharge_header d on d.dh_branchcode=c.cp_branchcode and d.dh_no=cp.cpd_billsno and d.dh_patient_code=cp.cpd_patient_code left join doctor_master d1 on d1.dr_code=d.dh_consulting_dr left join doctor_master d3 on d3.dr_code=c.cp_opinion_dr left join patient_master p on p.pam_branchcode=c.cp_branchcode and p.pam_code=c.cp_patient_code where c.cp_branchcode=? and c.cp_claim_no=?");
            pstmt1.clearParameters();
            pstmt1.setString(1, branchCode);
            pstmt1.setString(2, claimNo);
            rs1 = pstmt1.executeQuery();
            // Only the first row is used. If there are several detail rows, the rest are ignored;
            // if there is no row, the empty defaults stay.
            if (rs1.next()) {
                billNo = rs1.getString("billno");
                billDate = rs1.getString("billdate");
                patientCode = rs1.getString("patientcode");
                patientName = rs1.getString("patientname");
                patientAge = rs1.getString("patientage");
                gender = rs1.getString("gender");
                doa = rs1.getString("admissiondate");
                dod = rs1.getString("dischargetime");
                ipno = rs1.getString("ipno");
                claimID = rs1.getString("approvalno");
                refNo = rs1.getString("requestno");
                treatingDoctor = rs1.getString("doctorname");
                opinionDoctor = rs1.getString("opinionby");
                regNo = rs1.getString("sponsorcardno");
                // getDouble returns 0 for SQL NULL, so a missing claim amount prints as ".00" and
                // not as an error.
                totalAmount = formatNumber.format(rs1.getDouble("claimamount"));
                billYear = rs1.getString("billyear");
                totalPharmacy = formatNumber.format(rs1.getDouble("totalpharmacy"));
            }
            rs1.close();
            pstmt1.close();

            // Cleared so the finally block does not touch this statement if the code fails before
            // the next prepareStatement assigns it again.
            pstmt1 = null;

            //Initialized Constructor document
            ArrayList<String> imgs = new ArrayList<>();
            try {
                // If initialization throws, the trace is printed and the same call is tried once
                // more; a second failure propagates to the outer catch.
                initializeDocument(15, 15, 15, 30, false, 0, imgs, PDRectangle.A4);
            } catch (Exception eex) {
                eex.printStackTrace();
                initializeDocument(15, 15, 15, 30, false, 0, imgs, PDRectangle.A4);
            }

            //render first Title
            renderTitleForPage();

            //assign title value pair which is going to print
            ArrayList<HashMap<String, String>> titles = new ArrayList<>();

            HashMap<String, String> title = new HashMap<>();

            // Captured once so that all four column blocks below start at the same y and their
            // seven rows line up across the page.
            float currentYp = getCurrentYPos();

            //print labelVal fields
            titles.clear();
            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", "Bill No");
            // Label cells in the first column are a quarter of the content width less 50.
            title.put("width", String.valueOf((getContentWidth() / 4) - 50));
            title.put("align", "l");
            title.put("font", "b");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", "Name of the patient");
            title.put("width", String.valueOf((getContentWidth() / 4) - 50));
            title.put("align", "l");
            title.put("font", "b");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", "IP No");
            title.put("width", String.valueOf((getContentWidth() / 4) - 50));
            title.put("align", "l");
            title.put("font", "b");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", "D.O.A");
            title.put("width", String.valueOf((getContentWidth() / 4) - 50));
            title.put("align", "l");
            title.put("font", "b");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", "Reg No");
            title.put("width", String.valueOf((getContentWidth() / 4) - 50));
            title.put("align", "l");
            title.put("font", "b");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", "Ref No");
            title.put("width", String.valueOf((getContentWidth() / 4) - 50));
            title.put("align", "l");
            title.put("font", "b");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", "Treating Doctor");
            title.put("width", String.valueOf((getContentWidth() / 4) - 50));
            title.put("align", "l");
            title.put("font", "b");
            titles.add(title);

            // The first label column is drawn at x = 20.
            createTitle(20, currentYp, titles);

            //print labelVal2 fields
            titles.clear();
            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", "Bill Date");
            // The second label column uses a quarter of the content width less 100, which is
            // narrower than the first.
            title.put("width", String.valueOf((getContentWidth() / 4) - 100));
            title.put("align", "l");
            title.put("font", "b");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", "Sex");
            title.put("width", String.valueOf((getContentWidth() / 4) - 100));
            title.put("align", "l");
            title.put("font", "b");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", "Age");
            title.put("width", String.valueOf((getContentWidth() / 4) - 100));
            title.put("align", "l");
            title.put("font", "b");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", "D.O.D");
            title.put("width", String.valueOf((getContentWidth() / 4) - 100));
            title.put("align", "l");
            title.put("font", "b");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", "Claim ID");
            title.put("width", String.valueOf((getContentWidth() / 4) - 100));
            title.put("align", "l");
            title.put("font", "b");
            titles.add(title);

            // This blank sixth label, and the matching blank value below, keep Opinion Doctor on
            // the same row as Treating Doctor in the first column.
            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", "");
            title.put("width", String.valueOf((getContentWidth() / 4) - 100));
            title.put("align", "l");
            title.put("font", "b");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", "Opinion Doctor");
            title.put("width", String.valueOf((getContentWidth() / 4) - 100));
            title.put("align", "l");
            title.put("font", "b");
            titles.add(title);

            // With a content width of 500, the four columns start at x = 20, 110 (500/4 - 15), 270
            // (500/4*2 + 20) and 345 (500/4*3 - 30).
            createTitle(getContentWidth() / 4 * 2 + 20, currentYp, titles);

            //print labelVal value fields
            titles.clear();
            title = new HashMap<>();
            title.put("size", "12");
            // The displayed bill number joins billNo, patientCode and billYear with slashes, each
            // piece exactly as read from the header row.
            title.put("title", ": " + billNo + "/" + patientCode + "/" + billYear);
            title.put("width", String.valueOf((getContentWidth() / 4)));
            title.put("align", "l");
            titles.add(title);

            // Value cells carry no "font" key, unlike the labels, and each value is prefixed by ":
            // " to separate it from its label.
            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", ": " + patientName );
            title.put("width", String.valueOf((getContentWidth() / 4)));
            title.put("align", "l");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", ": " + ipno);
            title.put("width", String.valueOf((getContentWidth() / 4)));
            title.put("align", "l");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", ": " + doa);
            title.put("width", String.valueOf((getContentWidth() / 4)));
            title.put("align", "l");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", ": " + regNo);
            title.put("width", String.valueOf((getContentWidth() / 4)));
            title.put("align", "l");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", ": " + refNo);
            title.put("width", String.valueOf((getContentWidth() / 4)));
            title.put("align", "l");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", ": " + treatingDoctor);
            title.put("width", String.valueOf((getContentWidth() / 4)));
            title.put("align", "l");
            titles.add(title);

            createTitle((getContentWidth() / 4) - 15, currentYp, titles);

            //print labelVal2 value fields
            titles.clear();
            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", ": " + billDate);
            title.put("width", String.valueOf((getContentWidth() / 4)));
            title.put("align", "l");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", ": " + gender);
            title.put("width", String.valueOf((getContentWidth() / 4)));
            title.put("align", "l");
            titles.add(title);
            
            title = new HashMap<>();
            title.put("size", "12");
            // The age is printed as stored, followed by " Yrs".
            title.put("title", ": " + patientAge + " Yrs");
            title.put("width", String.valueOf((getContentWidth() / 4)));
            title.put("align", "l");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", ": " + dod);
            title.put("width", String.valueOf((getContentWidth() / 4)));
            title.put("align", "l");
            titles.add(title);

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", ": " + claimID);
            title.put("width", String.valueOf((getContentWidth() / 4)));
            title.put("align", "l");
            titles.add(title);
            
            // Blank value with no ": " prefix, so nothing appears on the sixth row of this column.
            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", "");
            title.put("width", String.valueOf((getContentWidth() / 4)));
            title.put("align", "l");
            titles.add(title);
            

            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", ": " + opinionDoctor);
            title.put("width", String.valueOf((getContentWidth() / 4)));
            title.put("align", "l");
            titles.add(title);


            createTitle(getContentWidth() / 4 * 3 - 30, currentYp, titles);

            
            //Down the y-Position
            changeYPosBy(20);
            //define column value details 
                    

            float pageWidth =  getPageWidth()-getPageMarginLeft()-getPageMarginRight();
            // The five column widths are 10, 40, 10, 20 and 20 percent of the space between the
            // margins, which adds up to the full width. For example, a width of 565 gives 56.5,
            // 226, 56.5, 113 and 113.
            float codeWidth = (pageWidth)*10/100;
            float testWidth = (pageWidth)*40/100;
            float qtyWidth = (pageWidth)*10/100;
            float amountWidth = (pageWidth)*20/100;
            float totalWidth = (pageWidth)*20/100;
            
            //assign column details for the claim bill table header
            ArrayList<HashMap<String, String>> c = new ArrayList<>();
            // Each column map holds the cell margin, the width, two caption lines (caption above
            // caption1), a name and the alignment. The names match the aliases selected by the
            // detail query and the keys of the footer map.
            HashMap<String, String> c1 = new HashMap<>();

            float cy=0;

            //code
            c1.put("margin", "2");
            c1.put("width", String.valueOf((codeWidth)));
            c1.put("caption", "");
            c1.put("caption1", "Code");
            c1.put("name", "testcode");
            c1.put("align", "c");
            c.add(c1);

            //test details
            c1 = new HashMap<>();
            c1.put("margin", "2");
            c1.put("width", String.valueOf((testWidth)));
            c1.put("caption", "");
            c1.put("caption1", "Test Details");
            c1.put("name", "testname");
            c1.put("align", "l");
            c.add(c1);

            //qty
            c1 = new HashMap<>();
            c1.put("margin", "2");
            c1.put("width", String.valueOf((qtyWidth)));
            c1.put("caption", "");
            c1.put("caption1", "Nos");
            c1.put("name", "quantity");
            c1.put("align", "c");
            c.add(c1);

            //amount
            c1 = new HashMap<>();
            c1.put("margin", "2");
            c1.put("width", String.valueOf((amountWidth)));
            // Only this column uses the upper caption line, which splits its heading over two
            // lines; the others leave it blank.
            c1.put("caption", "Amount Per-Day/");
            c1.put("caption1", "Investigation");
            c1.put("name", "testrate");
            c1.put("align", "r");
            c.add(c1);

            //Total amount
            c1 = new HashMap<>();
            c1.put("margin", "2");
            c1.put("width", String.valueOf((totalWidth)));
            c1.put("caption", "");
            c1.put("caption1", "Total");
            c1.put("name", "amount");
            c1.put("align", "r");
            c.add(c1);

            // createTableHeader returns the y below the header, and the following steps continue
            // from that y.
            cy = createTableHeader(c, 30, getPageWidth()-getPageMarginLeft()-getPageMarginRight(), getPageMarginLeft(), getCurrentYPos(), 2, true, 12);
            setCurrentYPos(cy);

            // Groups the claim's bill lines by type, code, name and rate, then sums quantity and
            // amount and drops any group whose amount sums to zero. A UNION ALL adds a single
            // Pharmacy row with type 6 from ddual, whose amount is the formatted pharmacy total
            // written into the SQL text. When that total is ".00", the comparison with 0 is false
            // and the row is left out. Ordering by type puts the Pharmacy row after every line
            // type below 6.
            pstmt1 = conn.prepareStatement("select cbd_type,concat(sum(cbd_quantity),'') quantity,cbd_instestcode testcode,cbd_instestname testname,concat(round(cbd_instestrate,2),'') testrate,concat(round(sum(cbd_amount),2),'') amount from claim_bill_detail where cbd_branchcode=? and cbd_claim_no=? group by cbd_type,cbd_testcode,cbd_instestcode,cbd_instestname,cbd_instestrate having sum(cbd_amount)<>0 union all select 6 cbd_type,'' quantity,'' testcode,'Pharmacy' testname,'' testrate,'" + totalPharmacy + "' amount from ddual where '" + totalPharmacy + "'<>0 order by cbd_type");
            pstmt1.clearParameters();
            pstmt1.setString(1, branchCode);
            pstmt1.setString(2, claimNo);
            rs1 = pstmt1.executeQuery();
            
            // Draws one table row per result row, reading the cells by the column names. The
            // returned y becomes the new position.
            cy = createTableContent(c, rs1, 20, 2, getPageWidth()-getPageMarginLeft()-getPageMarginRight(), getPageMarginLeft(), getCurrentYPos(), 1, true, 12);
            setCurrentYPos(cy);
            rs1.close();
            pstmt1.close();

            ///////////////////////// Table Footer /////////////////////////
            HashMap<String, String> footerValues = new HashMap<>();
            // The footer puts "Grand Total" under Test Details and the header's claim amount under
            // Total. The figure is not recomputed from the printed rows.
            footerValues.put("testname", "Grand Total");
            footerValues.put("amount", totalAmount);

            // Both were already closed above, and under JDBC closing them again has no effect.
            rs1.close();
            pstmt1.close();

            // The footer is drawn at the y left by the table content, and the new y is stored.
            cy = createTableFooter(c, footerValues, 25, getPageWidth()-getPageMarginLeft()-getPageMarginRight(), getPageMarginLeft(), getCurrentYPos(), true, 12);
            setCurrentYPos(cy);

            
            //display total amount in words
            String amountInWords;
            // Parses the formatted total back into a number. "2500.50" gives 2500.5 and ".00"
            // gives 0.0, but an empty string from a missing header row throws
            // NumberFormatException.
            BigDecimal amt = BigDecimal.valueOf(Double.parseDouble(totalAmount));
            amountInWords = "(Rupees " + NumberToWord.convertNumberToWords(amt) + " Only)";

            titles.clear();
            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", amountInWords);
            // The words line uses 70 percent of the content width so that long amounts can wrap
            // within it.
            title.put("width", String.valueOf(getContentWidth() * 70 / 100));
            title.put("align", "l");
            title.put("font", "b");
            titles.add(title);

            createTitle(20, getCurrentYPos(), titles);

            titles.clear();
            
            //set SIGNATURE 
            setCurrentYPos(getCurrentYPos() - 50);
            
            // The y was lowered by 50 just before this, which leaves blank space between the
            // amount in words and the signature caption.
            title = new HashMap<>();
            title.put("size", "12");
            title.put("title", "SEAL & SIGNATURE");
            title.put("width", String.valueOf(getContentWidth() * 50 / 100));
            title.put("align", "c");
            title.put("font", "b");
            titles.add(title);

            // The caption block is half the content width and starts 50 units right of the centre,
            // so it sits in the right half of the page.
            createTitle((getContentWidth()/2)+50, getCurrentYPos(), titles);
            
            // Page content is closed first, then printPageNumbers numbers the pages, and only then
            // does saveDocument write to the stream.
            closeContent();
            
            printPageNumbers("");

            saveDocument(stream);

        } catch (Exception e) {
            // Rethrows the exception unchanged; the finally block still releases the resources.
            throw e;
        } finally {
            // Closes each non-null result set and statement, then the connection, and runs
            // closeDocument last. Only SQLException is caught here, so an SQLException from any
            // close ends this block at that point.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (rs1 != null) {
                    rs1.close();
                }
                if (rsCond != null) {
                    rsCond.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
                if (pstmt1 != null) {
                    pstmt1.close();
                }
                if (pstmtCond != null) {
                    pstmtCond.close();
                }

                if (conn != null) {
                    conn.close();
                }
                closeDocument();
            } catch (SQLException ex) {
            }
        }
    }

}
