/*
 * Renders a PDF, using the WritePDF base class, that groups pharmacy amounts from active sponsored
 * discharges in a date range by sponsoring company. writeSimpleDocument stores the dates first,
 * because renderTitleForPage reads them for the heading. It then initializes an A4 document, draws
 * the title, and for each company found draws a heading, a table of discharges and a footer row
 * with the total. The document is saved to the caller's stream, and the document is released in
 * finally. Three prepared statements share one connection: a company list, a per-company detail
 * query and a per-company total query.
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

public class GeneratePharmacyCorporate extends WritePDF {

    private String fromDate = "";
    private String toDate = "";
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private static SimpleDateFormat formatDisplay = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

    public GeneratePharmacyCorporate() {

    }

    @Override
    public void renderTitleForPage() throws Exception {
        ArrayList<HashMap<String, String>> Titles = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> title = new HashMap<String, String>();
        HashMap<String, String> CorpDetails = com.mileria.hms.utils.CommonUtil.GetCorporateAddress();
        if (getDocument().getNumberOfPages() == 1) {
            title.put("size", "14");
            title.put("title", CorpDetails.get("branchName"));
            // All title rows use the content width minus 50 points and are centred.
            title.put("width", String.valueOf(this.getContentWidth() - 50.0F));
            title.put("align", "c");
            title.put("font", "b");
            Titles.add(title);

            title = new HashMap<String, String>();
            title.put("size", "8");
            title.put("title", CorpDetails.get("Address"));
            title.put("width", String.valueOf(this.getContentWidth() - 50.0F));
            title.put("align", "c");
            title.put("font", "b");
            Titles.add(title);

            // The second address line gets a row only when it has text, so an empty value does not
            // leave a blank line.
            if ((CorpDetails.get("Address1") != "") && (CorpDetails.get("Address1").length() > 0)) {
                title = new HashMap<String, String>();
                title.put("size", "8");
                title.put("title", CorpDetails.get("Address1"));
                title.put("width", String.valueOf(this.getContentWidth() - 50.0F));
                title.put("align", "c");
                title.put("font", "b");
                Titles.add(title);
            }

            title = new HashMap<String, String>();
            title.put("size", "8");
            title.put("title", CorpDetails.get("City"));
            title.put("width", String.valueOf(this.getContentWidth() - 50.0F));
            title.put("align", "c");
            title.put("font", "b");
            Titles.add(title);

            title = new HashMap<String, String>();
            title.put("size", "10");
            title.put("title", "Phone - " + CorpDetails.get("Phone"));
            title.put("width", String.valueOf(this.getContentWidth() - 50.0F));
            title.put("align", "c");
            Titles.add(title);
        }
        title = new HashMap<String, String>();
        title.put("size", "12");
        // Uses the fromDate and toDate fields as given, in the dd/MM/yyyy form the caller passes.
        // They must be set before this method runs.
        title.put("title", "CORPORATE WISE COLLECTION FROM " + this.fromDate + " TO " + this.toDate);
        title.put("width", String.valueOf(this.getContentWidth() - 50.0F));
        title.put("align", "c");
        Titles.add(title);
        // Draws the titles from the top-left of the content area, then moves the y position by 5
        // points to separate them from the body.
        this.createTitle(this.getPageContentMinWidth(), this.getPageContentMaxHeight(), Titles);
        changeYPosBy(5.0F);
    }

    public void writeSimpleDocument(String fromDate, String toDate,
            OutputStream stream) throws Exception {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        ResultSet rs1 = null;
        PreparedStatement pstmt1 = null;
        ResultSet rsCompanies = null;
        PreparedStatement pstmtCompanies = null;
        this.fromDate = fromDate;
        this.toDate = toDate;
        try {
            conn = com.mileria.core.util.DatabaseUtil.getConnection();
            ArrayList<String> imgs = new ArrayList<String>();
            // If initialization throws, the stack trace is printed and initialization is tried
            // once more. A second failure propagates to the caller.
            try {
                this.initializeDocument(10.0F, 10.0F, 10.0F, 30.0F, false, 0.0F, imgs, PDRectangle.A4);
            } catch (Exception eex) {
                eex.printStackTrace();
                this.initializeDocument(10.0F, 10.0F, 10.0F, 30.0F, false, 0.0F, imgs, PDRectangle.A4);
            }
            this.renderTitleForPage();

            ArrayList<HashMap<String, String>> Titles = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> title = new HashMap<String, String>();
             // The five columns take 10, 15, 15, 40 and 20 percent of the width between the
             // margins, which adds up to 100. For example, a 500-point width gives 50, 75, 75, 200
             // and 100.
             float contentWidth = this.getPageWidth() - this.getPageMarginLeft() - this.getPageMarginRight();
             float snoWidth = (contentWidth * 10.0F / 100.0F);
             float dateWidth = (contentWidth * 15.0F / 100.0F);
             float ipnoWidth = (contentWidth * 15.0F / 100.0F);
             float nameWidth = (contentWidth * 40.0F / 100.0F);
             float amountWidth = (contentWidth * 20.0F / 100.0F);
             ArrayList<HashMap<String, String>> c = new ArrayList<HashMap<String, String>>();
             HashMap<String, String> c1 = new HashMap<String, String>();
            // Each column's "name" must match a column label in the detail query (sno, dh_date,
            // pam_no, pam_name, amount), because the table content and the footer map are looked
            // up by these keys.
            c1.put("margin", "0");
            c1.put("width", String.valueOf(snoWidth));
            c1.put("caption", "S.No");
            c1.put("name", "sno");
            c1.put("align", "l");
            c.add(c1);
            c1 = new HashMap<String, String>();
            c1.put("margin", "0");
            c1.put("width", String.valueOf(dateWidth));
            c1.put("caption", "Date");
            c1.put("name", "dh_date");
            c1.put("align", "c");
            c.add(c1);

            c1 = new HashMap<String, String>();
            c1.put("margin", "0");
            c1.put("width", String.valueOf(ipnoWidth));
            c1.put("caption", "IP.No");
            c1.put("name", "pam_no");
            c1.put("align", "c");
            c.add(c1);

            c1 = new HashMap<String, String>();
            c1.put("margin", "0");
            c1.put("width", String.valueOf(nameWidth));
            c1.put("caption", "Patient Name");
            c1.put("name", "pam_name");
            c1.put("align", "l");
            c.add(c1);

            c1 = new HashMap<String, String>();
            c1.put("margin", "0");
            c1.put("width", String.valueOf(amountWidth));
            c1.put("caption", "Amount");
            c1.put("name", "amount");
            c1.put("align", "c");
            c.add(c1);

            float cy = 0.0F;
            // The joined derived table "select @rowno:=0" resets the MySQL user variable on each
            // execution, so S.No restarts at 1 for every company. Amounts are rounded to 2
            // decimals.
            pstmt1 = conn.prepareStatement("select @rowno:=@rowno+1 sno,pam_no,pam_name,round(amount,2) amount,dh_date from  (select p.pam_no,p.pam_name,d.dh_total_pharmacy amount,DATE_FORMAT(dh_added_date,'%d/%m/%Y') dh_date from discharge_header d inner join patient_master p on d.dh_patient_code=p.pam_code inner join ins_company_master i on i.icm_code=p.pam_sponsor_code where d.dh_sponsor_amount>0 and d.dh_status=1 and p.pam_sponsor_code=? and date(dh_added_date)>=str_to_date(?,'%d/%m/%Y') and date(dh_added_date)<=str_to_date(?,'%d/%m/%Y')) rec inner join (select @rowno:=0) sno on 1=1 ");
            // The total query uses the same filters as the detail query, so the footer equals the
            // sum of the listed rows, each before its own rounding.
            pstmt = conn.prepareStatement("select round(sum(d.dh_total_pharmacy),2) amount from discharge_header d inner join patient_master p on d.dh_patient_code=p.pam_code inner join ins_company_master i on i.icm_code=p.pam_sponsor_code where d.dh_sponsor_amount>0 and d.dh_status=1 and p.pam_sponsor_code=? and date(dh_added_date)>=str_to_date(?,'%d/%m/%Y') and date(dh_added_date)<=str_to_date(?,'%d/%m/%Y') ");
            // The company list uses the same discharge filters, so every company listed has at
            // least one detail row.
            pstmtCompanies = conn.prepareStatement("select distinct icm_name,icm_code from discharge_header d inner join patient_master p on d.dh_patient_code=p.pam_code inner join ins_company_master i on i.icm_code=p.pam_sponsor_code where d.dh_sponsor_amount>0 and d.dh_status=1 and date(dh_added_date)>=str_to_date(?,'%d/%m/%Y') and date(dh_added_date)<=str_to_date(?,'%d/%m/%Y')");
            pstmtCompanies.setString(1, fromDate);
            pstmtCompanies.setString(2, toDate);
            rsCompanies = pstmtCompanies.executeQuery();
            while (rsCompanies.next()) {

                 // The title list is reused, and clearing it stops earlier company headings from
                 // being drawn again.
                 Titles.clear();
                 title = new HashMap<String, String>();
                title.put("size", "10");
                title.put("title", "CORPORATE NAME : " + rsCompanies.getString("icm_name"));
                title.put("width", String.valueOf(this.getContentWidth() * 80.0F / 100.0F));
                title.put("align", "l");
                title.put("font", "b");
                Titles.add(title);
                this.createTitle(this.getCurrentXPos(), this.getCurrentYPos(), Titles);
                changeYPosBy(5.0F);
                // Each table call returns the y position below what it drew. Storing that position
                // stacks the header, the rows and the footer one after another.
                cy = this.createTableHeader(c, 25.0F, this.getPageWidth() - this.getPageMarginLeft() - this.getPageMarginRight(), this.getPageMarginLeft(), this.getCurrentYPos(), 1, false, 9.0F);
                this.setCurrentYPos(cy);
                // The same detail and total statements are reused for each company, so their
                // parameters are cleared and bound again on every pass.
                pstmt1.clearParameters();
                pstmt1.setString(1, rsCompanies.getString("icm_code"));
                pstmt1.setString(2, fromDate);
                pstmt1.setString(3, toDate);
                rs1 = pstmt1.executeQuery();
                cy = this.createTableContent(c, rs1, 25.0F, 2.0F, this.getPageWidth() - this.getPageMarginLeft() - this.getPageMarginRight(), this.getPageMarginLeft(), this.getCurrentYPos(), 1, false, 9.0F);
                this.setCurrentYPos(cy);
                rs1.close();
                pstmt.clearParameters();
                pstmt.setString(1, rsCompanies.getString("icm_code"));
                pstmt.setString(2, fromDate);
                pstmt.setString(3, toDate);
                rs = pstmt.executeQuery();
                HashMap<String, String> footerValues = new HashMap<String, String>();
                // The aggregate query without GROUP BY returns one row. Only the Patient Name and
                // Amount cells are filled, which places "Total" beside the sum.
                if (rs.next()) {
                    footerValues.put("pam_name", "Total");

                    footerValues.put("amount", rs.getString("amount"));

                }
                rs.close();
                cy = this.createTableFooter(c, footerValues, 25.0F, this.getPageWidth() - this.getPageMarginLeft() - this.getPageMarginRight(), this.getPageMarginLeft(), this.getCurrentYPos(), false, 9.0F);
                this.setCurrentYPos(cy);
            }
            pstmt.close();
            pstmt1.close();
            // The page content stream is closed before the document is saved to the caller's
            // stream.
            closeContent();
            saveDocument(stream);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (rs1 != null) {
                    rs1.close();
                }
                if (rsCompanies != null) {
                    rsCompanies.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
                if (pstmt1 != null) {
                    pstmt1.close();
                }
                if (pstmtCompanies != null) {
                    pstmtCompanies.close();
                }
                if (conn != null) {
                    conn.close();
                }
                // Releases the PDF document after the database resources, whether or not saving
                // succeeded.
                closeDocument();
            } catch (SQLException e) {
            }
        }
    }
}
