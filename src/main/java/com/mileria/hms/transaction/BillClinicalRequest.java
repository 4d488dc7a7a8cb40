/*
 * Converts a patient's open clinical requests into saved bills, then records a receipt in the
 * pharmacy account against that patient's outstanding entries. executeMaster reads one grouped
 * header row per unit and bill type, copies it into a bill map, and fetches the matching test
 * lines with the same branch, patient, unit and bill type keys. It saves the bill through
 * SaveMasters, then writes the returned keys back onto the requests. After all bills, it builds a
 * receipt transaction whose rows come from the outstanding entries found by the patient's ipno,
 * and hands it to PharmacyAccount.
 */
package com.mileria.hms.transaction;

import com.mileria.core.ui.SaveMasterInterface;
import com.mileria.core.ui.SaveMasters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns the open clinical requests of one patient (status 1) into bills, one per business unit and
 * bill type, marks those requests billed, then posts one cash receipt in the pharmacy account
 * against the patient's outstanding entries. Returns "Success" or an error message and never
 * throws; the connection's commit or rollback is left to the caller.
 */
public class BillClinicalRequest implements SaveMasterInterface {

    /**
     * executeMaster copies each column into the bill map under its metadata column name, so these
     * aliases are the keys the bill save receives. code and billno are literal 0 and netamount
     * repeats totalamt. Request fields such as name, age and gender are in the group by, so
     * requests that differ in them split into separate rows. The inner joins to both doctor rows
     * drop requests whose patient lacks either doctor in doctor_master.
     */
    private final String selectClinicalHeader = "select b.crh_branchcode branchcode,b.crh_bucode bucode,bu.bum_buname buname,bu.bum_type butype,0 code,0 billno,DATE_FORMAT(now(),'%d/%m/%Y') billdate,"
            + "b.crh_bill_type billtype,b.crh_patient_code patientcode,b.crh_patient_name patientname,b.crh_patient_no ipno,pm.pam_consulting_dr doctorcode,"
            + "cdr.dr_name doctorname,pm.pam_referral_dr referralcode,rdr.dr_name referredby,"
            + "sum(b.crh_cash_amount) cashamount,sum(b.crh_credit_amount) creditamount,sum(b.crh_card_amount) cardamount,"
            + "sum(b.crh_sponsor_amount) sponsoramount,sum(b.crh_tender_amount) tenderamount,sum(b.crh_balance_amount ) balanceamount,"
            + "sum(b.crh_total_amount) totalamt,sum(b.crh_total_amount) netamount,0 tcardamount,0 tcashamount,0 srvchgamount,b.crh_patient_age patientage,"
            + "b.crh_patient_gender gender,pm.pam_sponsor_code sponsorcode,ifnull(i.icm_name,'') sponsorname,pm.pam_sponsor_cardno sponsorcardno,pm.pam_sponsor_approvalno sponsorapprovalno,"
            + "pm.pam_roomno roomcode,rm.rm_roomname roomno,b.crh_hospreg_code hospregcode from clinical_request_header b "
            + "inner join bu_master bu on b.crh_bucode=bu.bum_code "
            + "inner join patient_master pm on pm.pam_code=b.crh_patient_code "
            + "inner join doctor_master cdr on pm.pam_consulting_dr=cdr.dr_code "
            + "inner join doctor_master rdr on pm.pam_referral_dr=rdr.dr_code "
            + "left join room_master rm on pm.pam_branchcode=rm.rm_branchcode and pm.pam_roomno=rm.rm_code "
            + "left join ins_company_master i on i.icm_code=pm.pam_sponsor_code "
            + "where b.crh_branchcode=? and b.crh_patient_code=? and b.crh_status=1 "
            + "group by b.crh_branchcode,b.crh_bucode,bu.bum_buname,bu.bum_type,b.crh_bill_type "
            + ",b.crh_patient_code,b.crh_patient_name,b.crh_patient_no,pm.pam_consulting_dr,cdr.dr_name,pm.pam_referral_dr,rdr.dr_name "
            + ",b.crh_patient_age,b.crh_patient_gender,pm.pam_sponsor_code,ifnull(i.icm_name,''),pm.pam_sponsor_cardno,pm.pam_sponsor_approvalno "
            + ",pm.pam_roomno,rm.rm_roomname,b.crh_hospreg_code ";
    /**
     * Merges repeated tests in one unit and bill type by code, name and rounded rate, so the same
     * test at two rates gives two lines. The literal 0 sno is overwritten with a running number per
     * bill.
     */
    private final String selectClinicalDetail = "select 0 sno,crd_test_code productcode,bt.buim_itemname product,round(crd_test_rate,2) rate,"
            + "sum(crd_test_qty)  quantity,sum(round(crd_test_amount,2)) amount from clinical_request_header h "
            + "inner join clinical_request_detail b on h.crh_branchcode=b.crd_branchcode "
            + "and h.crh_no=b.crd_no "
            + "inner join bu_items bt on b.crd_bucode=bt.buim_bucode "
            + "and b.crd_test_code=bt.buim_code "
            + "where h.crh_status=1 and h.crh_branchcode=? and h.crh_patient_code=? "
            + "and h.crh_bucode=? and h.crh_bill_type<=>? "
            + "group by crd_test_code,bt.buim_itemname,round(crd_test_rate,2)";
    /**
     * Status 2 marks the requests as billed, which keeps them out of the status 1 selects on a
     * later run. Only the open requests of the bill's branch, patient, unit and bill type are
     * picked, not by request number.
     */
    private final String clinicalHeaderUpdate = "update clinical_request_header set crh_status=2,crh_bh_no=?,crh_bu_billno=?,crh_updated_by=?,crh_updated_date=now() "
            + "where crh_branchcode=? and crh_patient_code=? and crh_bucode=? and crh_bill_type<=>? and crh_status=1 ";
    /**
     * Outstanding entries are matched by their account reference against the caller's ipno, skip
     * cancelled ones, and come oldest due date first. The inner joins to customer, ledger and
     * branch masters leave out entries missing from any of them.
     */
    private final static String selectOutstanding = "select a.osd_billno billno,a.osd_billdate billdate,"
            + "a.osd_billamount billamount,a.osd_total_recd received,a.osd_balance balance,a.osd_type,a.osd_no "
            + "from pharmacy.outstanding_detail a inner join pharmacy.customer_master c on a.osd_account=c.cust_code "
            + "inner join pharmacy.ledger_master b on a.osd_account=b.lm_code inner join pharmacy.branch_master bm "
            + "on a.branchcode=bm.branchcode where a.osd_account_ref=? and a.osd_status!='Cancelled' "
            + " order by a.osd_duedate asc";

    /**
     * Formats a date as dd/MM/yyyy, e.g. 05/03/2024. SimpleDateFormat is
     * not thread safe, so each thread gets its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> formatddMMyyyy = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd/MM/yyyy"));

    /**
     * Reads branchcode, patientcode, userid, ipno, pharmacybalance and refcode from saveData.
     * operation is passed through to the bill save.
     */
    public String executeMaster(Connection conn, String screenCode, String operation, Map<String, Object> saveData) {
        String result = "Success";
        PreparedStatement pstmt = null, selectDetailStmt = null, updBillNo = null;
        ResultSet rs = null, rsDetail = null;
        try {
            SaveMasters saveMasters = new SaveMasters();
            String branch = (String) saveData.get("branchcode");
            String patientCode = (String) saveData.get("patientcode");
            String code = (String) saveData.get("code");
            // The detail select and header update are prepared once and reused for every bill,
            // with clearParameters before each use.
            selectDetailStmt = conn.prepareStatement(this.selectClinicalDetail);
            updBillNo = conn.prepareStatement(this.clinicalHeaderUpdate);
            pstmt = conn.prepareStatement(this.selectClinicalHeader);
            pstmt.setString(1, branch);
            pstmt.setString(2, patientCode);
            rs = pstmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int cc = rsmd.getColumnCount();
            Map<String, Object> billData = null;
            // one bill per business unit and bill type with open clinical requests
            while (rs.next()) {
                billData = new HashMap<String, Object>();
                billData.put("userid", saveData.get("userid"));
                // Stays "0" only if no column is named bucode.
                String bucode = "0";
                for (int i = 1; i <= cc; i++) {
                    // Every value is stored as a string from getString, and SQL nulls become null
                    // entries.
                    billData.put(rsmd.getColumnName(i), (rs.getString(i)));
                    if ("bucode".equals(rsmd.getColumnName(i))) {
                        bucode = rs.getString(i);
                    }
                }
                Map<String, Object> detailRow = null;
                selectDetailStmt.clearParameters();
                ArrayList<Map<String, Object>> billdetail = new ArrayList<Map<String, Object>>();
                selectDetailStmt.setString(1, branch);
                selectDetailStmt.setString(2, patientCode);
                selectDetailStmt.setString(3, bucode);
                // billtype can be null. The detail and update queries compare it with MySQL's
                // null-safe <=>, so a null bill type still matches requests that have none.
                selectDetailStmt.setString(4, (String) billData.get("billtype"));
                rsDetail = selectDetailStmt.executeQuery();
                ResultSetMetaData rsd = rsDetail.getMetaData();
                int rc = rsd.getColumnCount();
                // Numbering restarts for each bill. Three merged test lines get sno 1, 2 and 3,
                // replacing the query's literal 0.
                int sno = 0;
                while (rsDetail.next()) {
                    detailRow = new HashMap<String, Object>();
                    for (int i = 1; i <= rc; i++) {
                        detailRow.put(rsd.getColumnName(i), rsDetail.getString(i));
                    }
                    sno++;
                    detailRow.put("sno", String.valueOf(sno));

                    billdetail.add(detailRow);
                }
                billData.put("billgrid_data", billdetail);
                // Nulled after closing so the finally block does not close it again.
                rsDetail.close();
                rsDetail = null;
                // The update must come after both the detail select and this save. Setting status
                // 2 first would hide the requests from the detail query, and the update needs the
                // code and billno this save returns.
                Map<String, String> saveResult = saveMasters.saveData(conn, billData, "11", operation);
                updBillNo.clearParameters();
                updBillNo.setString(1, saveResult.get("code"));
                updBillNo.setString(2, saveResult.get("billno"));
                updBillNo.setString(3, (String) saveData.get("userid"));
                updBillNo.setString(4, branch);
                updBillNo.setString(5, patientCode);
                updBillNo.setString(6, bucode);
                updBillNo.setString(7, (String) billData.get("billtype"));
                updBillNo.executeUpdate();
            }
            // These are closed before pstmt and rs are reassigned for the outstanding query.
            pstmt.close();
            selectDetailStmt.close();
            updBillNo.close();
            rs.close();
//         ---- recording the receipt in the pharmacy account -----
            Map<String, Object> transaction = new HashMap<String, Object>();
            // The date is today's in dd/MM/yyyy, taken from this thread's own formatter.
            transaction.put("trantype", "1");
            transaction.put("trandate", formatddMMyyyy.get().format(new Date()));
            transaction.put("branch", saveData.get("branchcode"));
            transaction.put("refno", "");
            transaction.put("code", "0");
            transaction.put("user_id", saveData.get("userid"));
            transaction.put("chequeno", "");
            transaction.put("bankname", "");
            transaction.put("bankbranch", "");
            transaction.put("cardtranno", "");
            transaction.put("cardbank", "");
            transaction.put("cardtype", "");
            transaction.put("mode", "CA");
            transaction.put("remarks", "Bill Received : " + saveData.get("ipno"));
            transaction.put("charges", "0");
            transaction.put("discount", "0");
            // The receipt amount comes from the caller's pharmacybalance, not from the bills saved
            // above or the outstanding rows. charges and discount stay zero.
            transaction.put("total", saveData.get("pharmacybalance"));
            transaction.put("totalamt", saveData.get("pharmacybalance"));
            transaction.put("bankledger", "0");
            transaction.put("account", saveData.get("refcode"));
            // The row list sits under key v of a nested map. It is filled after being placed
            // there, which works because the map holds that same list.
            HashMap outData = new HashMap();
            ArrayList detailData = new ArrayList();
            outData.put("v", detailData);
            transaction.put("outstanding_data", outData);

            pstmt = conn.prepareStatement(this.selectOutstanding);
            pstmt.setString(1, (String) saveData.get("ipno"));
            rs = pstmt.executeQuery();
            int sn = 0;
            while (rs.next()) {
                sn++;
                // positional row: sno, bill no, date, amount, received, balance, balance, selected, adjusted, osd_no, osd_type
                ArrayList detail = new ArrayList();
                // With one entry of balance 500 the row is "1", billno, billdate, amount,
                // received, "500", "500", "true", "500", osd_no, osd_type. Every entry is marked
                // selected and adjusted by its full balance.
                detail.add("" + sn);
                detail.add(rs.getString("billno"));
                detail.add(rs.getString("billdate"));
                detail.add(rs.getString("billamount"));
                detail.add(rs.getString("received"));
                detail.add(rs.getString("balance"));
                detail.add(rs.getString("balance"));
                detail.add("true");
                detail.add(rs.getString("balance"));
                detail.add(rs.getString("osd_no"));
                detail.add(rs.getString("osd_type"));
                detailData.add(detail);
            }
            pstmt.close();
            rs.close();
            // Nulled so the finally block skips this statement.
            pstmt = null;

            // Posts even when the header query returned no rows and no bill was made, as long as
            // nothing threw before this point.
            PharmacyAccount.getInstance().addTransaction(conn, "ADD", transaction);
        } catch (Exception e) {
            // Bills and status updates written before the failure remain on the connection. Only
            // the message reports what happened.
            result = "Error in bill conversion " + e.getMessage();
            e.printStackTrace();
        } finally {
            // Closes whatever is still open on both paths. A close failure is printed and does not
            // change the returned result.
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (selectDetailStmt != null) {
                    selectDetailStmt.close();
                }
                if (updBillNo != null) {
                    updBillNo.close();
                }
                if (rs != null) {
                    rs.close();
                }
                if (rsDetail != null) {
                    rsDetail.close();
                }

            } catch (SQLException esql) {
                esql.printStackTrace();
            }
        }
        return result;
    }

}
