/*
 * Builds one of four aggregate SQL reports of incentive amounts for active bills in a date range
 * and a list of business units, and streams the result to the caller's stream as CSV with a header
 * row. rptType picks the incentive amount column and which doctor column on the bill joins to the
 * doctor table. rptForm picks the layout: per doctor per day, per business unit and test, or a
 * day-by-day pivot with one column per business unit or per test. The pivot forms first query for
 * the column set, then build one conditional sum per row found. Every placeholder value is
 * appended to a list in the same order its "?" appears in the SQL text, and bindParams binds that
 * list by position.
 */
package com.mileria.hms.utils;

import au.com.bytecode.opencsv.CSVWriter;

import com.mileria.core.util.DatabaseUtil;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GenerateIncentiveReport {

    private String fromDate = "";
    private String toDate = "";
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private static SimpleDateFormat formatDisplay = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

    public GenerateIncentiveReport() {

    }

    /**
     * Turns a comma-separated list into one "?" per element and appends each trimmed element to
     * params. For example, "3, 7,9" returns "?,?,?" and adds "3", "7" and "9" in that order. The
     * list must not be null, because split is called on it directly.
     */
    private static String inClause(String list, List<String> params) {
        StringBuilder marks = new StringBuilder();
        for (String part : list.split(",")) {
            if (marks.length() > 0) {
                marks.append(",");
            }
            marks.append("?");
            params.add(part.trim());
        }
        return marks.toString();
    }

    /**
     * Binds the values by position, starting at JDBC index 1, so params must hold exactly one
     * value per placeholder, in the order they occur in the query.
     */
    private static void bindParams(PreparedStatement ps, List<String> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setString(i + 1, params.get(i));
        }
    }

    /**
     * Doubles backslashes and double quotes so that a name from the database stays inside a
     * double-quoted column alias; for example, Lab "A" becomes Lab ""A"". A null name gives an
     * empty alias.
     */
    private static String quoteAlias(String name) {
        return name == null ? "" : name.replace("\\", "\\\\").replace("\"", "\"\"");
    }

    public void writeIncentiveReport(String rptType, String rptForm, String buList, String doctorCode, String fromDate, String toDate, OutputStream stream)
            throws Exception {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        ResultSet rs1 = null;
        PreparedStatement pstmt1 = null;
        ResultSet rsCond = null;
        PreparedStatement pstmtCond = null;
        this.fromDate = fromDate;
        this.toDate = toDate;
        try {
            // The referral columns are the default, so any rptType other than REP or STF produces
            // a referral report.
            String incentiveCol = "icd_ref_amount";
            String IncentiveColCap = "Referral";
            String doctorCol = "bh_referral_dr";
            if ("REP".equals(rptType)) {
                incentiveCol = "icd_rep_amount";
                IncentiveColCap = "Reporting";
                doctorCol = "bh_consulting_dr";
            } else if ("STF".equals(rptType)) {
                incentiveCol = "icd_staff_amount";
                IncentiveColCap = "Incentive";
                doctorCol = "bh_consulting_dr";
            }
            conn = com.mileria.core.util.DatabaseUtil.getConnection();
            StringBuffer remakeQuery = new StringBuffer(100);
            List<String> params = new ArrayList<String>();
            // Daily totals per doctor. Each amount is the per-unit incentive multiplied by
            // bd_test_qty and summed.
            if ("SUM".equals(rptForm)) {
                if (!"STF".equals(rptType)) {
                    remakeQuery.append("select dr_name \"Doctor Name\",DATE_FORMAT(date(bh_added_date),'%d/%m/%Y') \"Bill Date\",sum(bd_test_amount) \"Test Amount\",");
                    remakeQuery.append("sum(" + incentiveCol + "*bd_test_qty) \"" + IncentiveColCap + " Amount\" from bill_header ");
                    remakeQuery.append("inner join bill_detail on bh_branchcode=bd_branchcode and bh_no=bd_no ");
                    // The incentive rate comes from an active header (status 1) whose validity
                    // window contains the bill date. The date filters below use the date part of
                    // bh_added_date, compared with the dd/MM/yyyy strings parsed by str_to_date.
                    remakeQuery.append("inner join incentive_header ich on bh_date>=ich_valid_from and bh_date<=ich_valid_to and ich_status=1 ");
                    remakeQuery.append("inner join incentive_detail icd on ich_code=icd_code and icd_bucode=bh_bucode and icd_test_code=bd_test_code ");
                    remakeQuery.append("inner join doctor_master on dr_code=" + doctorCol + " ");
                    remakeQuery.append("where bh_status=1 and date(bh_added_date)>=str_to_date(?,'%d/%m/%Y') ");
                    params.add(fromDate);
                    remakeQuery.append("and date(bh_added_date)<=str_to_date(?,'%d/%m/%Y') ");
                    params.add(toDate);
                    remakeQuery.append("and bh_bucode in (" + inClause(buList, params) + ") ");
                    // A doctorCode of "0" means all doctors, and no doctor filter or parameter is
                    // added.
                    if (!"0".equals(doctorCode)) {
                        remakeQuery.append("and dr_code=? ");
                        params.add(doctorCode);
                    }
                    remakeQuery.append("group by " + doctorCol + ",dr_name,date(bh_added_date) ");
                    remakeQuery.append("order by dr_name,date(bh_added_date)");

                } else {
                    // The staff summary has no doctor join and uses the constant label 'Staffs'.
                    // The rows are grouped by day only, and doctorCode is not applied.
                    remakeQuery.append("select 'Staffs' \"Staff Name\",DATE_FORMAT(date(bh_added_date),'%d/%m/%Y') \"Bill Date\",sum(bd_test_amount) \"Test Amount\",");
                    remakeQuery.append("sum(" + incentiveCol + "*bd_test_qty) \"" + IncentiveColCap + " Amount\" from bill_header ");
                    remakeQuery.append("inner join bill_detail on bh_branchcode=bd_branchcode and bh_no=bd_no ");
                    remakeQuery.append("inner join incentive_header ich on bh_date>=ich_valid_from and bh_date<=ich_valid_to and ich_status=1 ");
                    remakeQuery.append("inner join incentive_detail icd on ich_code=icd_code and icd_bucode=bh_bucode and icd_test_code=bd_test_code ");
                    remakeQuery.append("where bh_status=1 and date(bh_added_date)>=str_to_date(?,'%d/%m/%Y') ");
                    params.add(fromDate);
                    remakeQuery.append("and date(bh_added_date)<=str_to_date(?,'%d/%m/%Y') ");
                    params.add(toDate);
                    remakeQuery.append("and bh_bucode in (" + inClause(buList, params) + ") ");
                    remakeQuery.append("group by date(bh_added_date) ");
                    remakeQuery.append("order by date(bh_added_date)");
                }
            } else if ("BUID".equals(rptForm)) {
                // One row per business unit and test over the whole range, with quantity, test
                // amount and incentive amount.
                remakeQuery.append("select bum_buname \"BU Name\",buim_itemname \"Test Name\",sum(bd_test_qty) \"Test Qty\",sum(bd_test_amount) \"Test Amount\",");
                remakeQuery.append("sum(" + incentiveCol + "*bd_test_qty) \"" + IncentiveColCap + " Amount\" from bill_header ");
                remakeQuery.append("inner join bill_detail on bh_branchcode=bd_branchcode and bh_no=bd_no ");
                remakeQuery.append("inner join incentive_header ich on bh_date>=ich_valid_from and bh_date<=ich_valid_to and ich_status=1 ");
                remakeQuery.append("inner join incentive_detail icd on ich_code=icd_code and icd_bucode=bh_bucode and icd_test_code=bd_test_code ");
                remakeQuery.append("inner join doctor_master on dr_code=" + doctorCol + "  ");
                remakeQuery.append("inner join bu_master on bum_code=bh_bucode ");
                remakeQuery.append("inner join bu_itemsmaster on buim_code=bd_test_code ");
                remakeQuery.append("where bh_status=1 and date(bh_added_date)>=str_to_date(?,'%d/%m/%Y') ");
                params.add(fromDate);
                remakeQuery.append("and date(bh_added_date)<=str_to_date(?,'%d/%m/%Y') ");
                params.add(toDate);
                remakeQuery.append("and bh_bucode in (" + inClause(buList, params) + ") ");
                if (!"0".equals(doctorCode)) {
                    remakeQuery.append("and dr_code=? ");
                    params.add(doctorCode);
                }

                remakeQuery.append("group by bh_bucode,bum_buname,bd_test_code,buim_itemname ");
                remakeQuery.append("order by bum_buname,buim_itemname");
            } else if ("BUD".equals(rptForm)) {
                // Pivot by business unit. The select list is built from the units found in buList,
                // so the column count depends on the data.
                remakeQuery.append("select DATE_FORMAT(date(bh_added_date),'%d/%m/%Y') \"Bill Date\",");
                List<String> buParams = new ArrayList<String>();
                // buParams is kept separate because this lookup statement is bound and run on its
                // own, before the main query's parameters are complete.
                pstmt = conn.prepareStatement("select bum_code,bum_buname from bu_master where bum_code in (" + inClause(buList, buParams) + ") ");
                bindParams(pstmt, buParams);
                rs1 = pstmt.executeQuery();
                while (rs1.next()) {
                    // Each unit adds one conditional sum whose "?" comes before the WHERE
                    // placeholders. For buList "1,2", params becomes 1, 2, fromDate, toDate, 1, 2
                    // and then doctorCode if one is set. The trailing comma lets the Total Amount
                    // column follow.
                    remakeQuery.append("sum(case when bum_code=? then " + incentiveCol + "*bd_test_qty else 0 end) \"" + quoteAlias(rs1.getString("bum_buname")) + "\", ");
                    params.add(rs1.getString("bum_code"));
                }
                rs1.close();
                rs1 = null;
                // Closed here because pstmt is reassigned below; only the last statement held in
                // pstmt is closed in finally.
                pstmt.close();
                // The total column sums every row of the day, so it equals the sum of the per-unit
                // columns for the units in buList.
                remakeQuery.append("sum(" + incentiveCol + "*bd_test_qty) \"Total Amount\" from bill_header ");
                remakeQuery.append("inner join bill_detail on bh_branchcode=bd_branchcode and bh_no=bd_no ");
                remakeQuery.append("inner join incentive_header ich on bh_date>=ich_valid_from and bh_date<=ich_valid_to and ich_status=1 ");
                remakeQuery.append("inner join incentive_detail icd on ich_code=icd_code and icd_bucode=bh_bucode and icd_test_code=bd_test_code ");
                remakeQuery.append("inner join doctor_master on dr_code=" + doctorCol + " ");
                remakeQuery.append("inner join bu_master on bum_code=bh_bucode ");
                remakeQuery.append("inner join bu_itemsmaster on buim_code=bd_test_code ");
                remakeQuery.append("where bh_status=1 and date(bh_added_date)>=str_to_date(?,'%d/%m/%Y') ");
                params.add(fromDate);
                remakeQuery.append("and date(bh_added_date)<=str_to_date(?,'%d/%m/%Y') ");
                params.add(toDate);
                remakeQuery.append("and bh_bucode in (" + inClause(buList, params) + ") ");
                if (!"0".equals(doctorCode)) {
                    remakeQuery.append("and dr_code=? ");
                    params.add(doctorCode);
                }
                remakeQuery.append("group by date(bh_added_date) ");
                remakeQuery.append("order by date(bh_added_date)");

            } else if ("BUDD".equals(rptForm)) {
                // Pivot by test item. The item query applies the same joins and filters as the
                // main query, so only tests with incentive-bearing bills in the range become
                // columns.
                StringBuffer qryItem = new StringBuffer(100);
                List<String> itemParams = new ArrayList<String>();
                qryItem.append("select distinct buim_code,buim_itemname from bill_header ");
                qryItem.append("inner join bill_detail on bh_branchcode=bd_branchcode and bh_no=bd_no ");
                qryItem.append("inner join incentive_header ich on bh_date>=ich_valid_from and bh_date<=ich_valid_to and ich_status=1 ");
                qryItem.append("inner join incentive_detail icd on ich_code=icd_code and icd_bucode=bh_bucode and icd_test_code=bd_test_code ");
                qryItem.append("inner join doctor_master on dr_code=" + doctorCol + " ");
                qryItem.append("inner join bu_master on bum_code=bh_bucode ");
                qryItem.append("inner join bu_itemsmaster on buim_code=bd_test_code ");
                qryItem.append("where bh_status=1 and date(bh_added_date)>=str_to_date(?,'%d/%m/%Y') ");
                itemParams.add(fromDate);
                qryItem.append("and date(bh_added_date)<=str_to_date(?,'%d/%m/%Y') ");
                itemParams.add(toDate);
                qryItem.append("and bh_bucode in (" + inClause(buList, itemParams) + ") ");
                if (!"0".equals(doctorCode)) {
                    qryItem.append("and dr_code=? ");
                    itemParams.add(doctorCode);
                }
                remakeQuery.append("select DATE_FORMAT(date(bh_added_date),'%d/%m/%Y') \"Bill Date\",");
                pstmt = conn.prepareStatement(qryItem.toString());
                bindParams(pstmt, itemParams);
                rs1 = pstmt.executeQuery();
                while (rs1.next()) {
                    // Each test contributes a sum that matches on bd_test_code, with the test code
                    // added to params in the same order as the columns.
                    remakeQuery.append("sum(case when bd_test_code=? then " + incentiveCol + "*bd_test_qty else 0 end) \"" + quoteAlias(rs1.getString("buim_itemname")) + "\", ");
                    params.add(rs1.getString("buim_code"));
                }
                rs1.close();
                rs1 = null;
                pstmt.close();
                remakeQuery.append("sum(" + incentiveCol + "*bd_test_qty) \"Total Amount\" from bill_header ");
                remakeQuery.append("inner join bill_detail on bh_branchcode=bd_branchcode and bh_no=bd_no ");
                remakeQuery.append("inner join incentive_header ich on bh_date>=ich_valid_from and bh_date<=ich_valid_to and ich_status=1 ");
                remakeQuery.append("inner join incentive_detail icd on ich_code=icd_code and icd_bucode=bh_bucode and icd_test_code=bd_test_code ");
                remakeQuery.append("inner join doctor_master on dr_code=" + doctorCol + " ");
                remakeQuery.append("inner join bu_master on bum_code=bh_bucode ");
                remakeQuery.append("inner join bu_itemsmaster on buim_code=bd_test_code ");
                remakeQuery.append("where bh_status=1 and date(bh_added_date)>=str_to_date(?,'%d/%m/%Y') ");
                params.add(fromDate);
                remakeQuery.append("and date(bh_added_date)<=str_to_date(?,'%d/%m/%Y') ");
                params.add(toDate);
                remakeQuery.append("and bh_bucode in (" + inClause(buList, params) + ") ");
                if (!"0".equals(doctorCode)) {
                    remakeQuery.append("and dr_code=? ");
                    params.add(doctorCode);
                }
                remakeQuery.append("group by date(bh_added_date) ");
                remakeQuery.append("order by date(bh_added_date)");
            }
            // The final statement replaces any earlier one held in pstmt, so the finally block
            // closes the statement that ran the report.
            pstmt = conn.prepareStatement(remakeQuery.toString());
            bindParams(pstmt, params);
            // The OutputStreamWriter uses the platform default charset. writeAll with true writes
            // the column labels first, so the quoted SQL aliases become the CSV header row.
            CSVWriter writer = new CSVWriter(new OutputStreamWriter(stream));
            rs = pstmt.executeQuery();
            writer.writeAll(rs, true);
            // Closing the writer also closes the stream that the caller passed in.
            writer.close();
        } catch (Exception e) {
            throw e;
        } finally {
            // Resources are closed in the reverse order of acquisition. Exceptions thrown while
            // closing are ignored, so any exception from the try block is the one that propagates.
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
            } catch (SQLException e) {
            }
        }
    }
}
