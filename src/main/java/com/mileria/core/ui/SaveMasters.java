package com.mileria.core.ui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves a screen's data on the caller's connection: no commit, rollback or close.
 * Throws on failure. Screens: "20" clinical request, "11" bill.
 */
public class SaveMasters {

	public Map<String, String> saveData(Connection conn, Map<String, Object> saveData, String screenCode,
			String operation) throws Exception {
		Map<String, String> result = new HashMap<String, String>();
		if ("20".equals(screenCode)) {
			saveClinicalRequest(conn, saveData, result);
		} else if ("11".equals(screenCode)) {
			saveBill(conn, saveData, result);
		} else {
			throw new IllegalArgumentException("Unknown screen " + screenCode);
		}
		return result;
	}

	/**
	 * Screen "20": one clinical request (status 1) with its tests from billgrid_data, under a new
	 * number from tran_seq_no (tran_id 20) that is also the request's bill number.
	 */
	private void saveClinicalRequest(Connection conn, Map<String, Object> saveData, Map<String, String> result)
			throws Exception {
		String code = nextNumber(conn, "update tran_seq_no set seq_no=seq_no+1 where tran_id=20",
				"select seq_no from tran_seq_no where tran_id=20", null);
		PreparedStatement header = conn.prepareStatement("insert into clinical_request_header(crh_no,crh_bill_no,"
				+ "crh_status,crh_date,crh_branchcode,crh_bucode,crh_bill_type,crh_patient_code,crh_patient_name,"
				+ "crh_patient_no,crh_patient_age,crh_patient_gender,crh_hospreg_code,crh_cash_amount,"
				+ "crh_credit_amount,crh_card_amount,crh_sponsor_amount,crh_tender_amount,crh_balance_amount,"
				+ "crh_total_amount,crh_added_by,crh_added_date) values(?,?,1,STR_TO_DATE(?,'%d/%m/%Y'),?,?,?,?,?,?,?,?,?,"
				+ "?,?,?,?,?,?,?,?,now())");
		header.setString(1, code);
		header.setString(2, code);
		String[] names = { "billdate", "branchcode", "bucode", "billtype", "patientcode", "patientname", "ipno",
				"patientage", "gender", "hospregcode", "cashamount", "creditamount", "cardamount", "sponsoramount",
				"tenderamount", "balanceamount", "totalamt", "userid" };
		for (int i = 0; i < names.length; i++) {
			header.setString(i + 3, (String) saveData.get(names[i]));
		}
		header.executeUpdate();
		header.close();
		PreparedStatement detail = conn.prepareStatement("insert into clinical_request_detail(crd_branchcode,crd_no,"
				+ "crd_bucode,crd_test_code,crd_test_rate,crd_test_qty,crd_test_amount,crd_sno) values(?,?,?,?,?,?,?,?)");
		for (Object row : (List<?>) saveData.get("billgrid_data")) {
			Map<?, ?> line = (Map<?, ?>) row;
			detail.setString(1, (String) saveData.get("branchcode"));
			detail.setString(2, code);
			detail.setString(3, (String) saveData.get("bucode"));
			detail.setString(4, (String) line.get("productcode"));
			detail.setString(5, (String) line.get("rate"));
			detail.setString(6, (String) line.get("quantity"));
			detail.setString(7, (String) line.get("amount"));
			detail.setString(8, (String) line.get("sno"));
			detail.executeUpdate();
		}
		detail.close();
		result.put("code", code);
	}

	private void saveBill(Connection conn, Map<String, Object> saveData, Map<String, String> result)
			throws Exception {
		String insertBillHeader = "insert into bill_header(bh_no,bh_bill_no,bh_branchcode,bh_bucode,bh_date,bh_bill_type,"
				+ "bh_patient_code,bh_patient_name,bh_patient_no,bh_patient_age,bh_patient_gender,bh_consulting_dr,bh_referral_dr,bh_sponsor_code,"
				+ "bh_hospreg_code,bh_cash_amount,bh_credit_amount,bh_card_amount,bh_sponsor_amount,bh_service_charge,bh_total_amount,bh_net_amount,"
				+ "bh_added_by,bh_status,bh_added_date) values(?,?,?,?,STR_TO_DATE(?,'%d/%m/%Y'),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,1,now())";
		String insertBillDetail = "insert into bill_detail(bd_branchcode,bd_no,bd_sno,bd_test_code,bd_test_rate,bd_test_qty,bd_test_amount)"
				+ " values(?,?,?,?,?,?,?)";
		// bill key (tran_seq_no 11) and per-branch bill number (tran_bill_seq_no 11): "0" takes the next one
		String[][] numbering = {
				{ "code", "update tran_seq_no set seq_no=seq_no+1 where tran_id=11",
						"select seq_no from tran_seq_no where tran_id=11" },
				{ "billno", "update tran_bill_seq_no set seq_no=seq_no+1 where branchcode=? and tran_id=11",
						"select seq_no from tran_bill_seq_no where branchcode=? and tran_id=11" } };
		String branch = (String) saveData.get("branchcode");
		for (String[] number : numbering) {
			String value = (String) saveData.get(number[0]);
			if (value == null || "0".equals(value)) {
				value = nextNumber(conn, number[1], number[2], number[1].contains("?") ? branch : null);
			}
			result.put(number[0], value);
		}
		String code = result.get("code");
		try (PreparedStatement header = conn.prepareStatement(insertBillHeader);
				PreparedStatement detail = conn.prepareStatement(insertBillDetail)) {
			String[] fields = { "branchcode", "bucode", "billdate", "billtype", "patientcode", "patientname", "ipno",
					"patientage", "gender", "doctorcode", "referralcode", "sponsorcode", "hospregcode", "cashamount",
					"creditamount", "cardamount", "sponsoramount", "srvchgamount", "totalamt", "netamount", "userid" };
			header.setString(1, code);
			header.setString(2, result.get("billno"));
			for (int i = 0; i < fields.length; i++) {
				header.setString(i + 3, (String) saveData.get(fields[i]));
			}
			header.executeUpdate();
			List<Map<String, Object>> grid = (List<Map<String, Object>>) saveData.get("billgrid_data");
			if (grid != null) {
				for (Map<String, Object> row : grid) {
					detail.setString(1, branch);
					detail.setString(2, code);
					detail.setString(3, (String) row.get("sno"));
					detail.setString(4, (String) row.get("productcode"));
					detail.setString(5, (String) row.get("rate"));
					detail.setString(6, (String) row.get("quantity"));
					detail.setString(7, (String) row.get("amount"));
					detail.executeUpdate();
				}
			}
		}
	}

	/** Takes the next number: update +1, then select, on the caller's connection. */
	private String nextNumber(Connection conn, String update, String select, String branch) throws SQLException {
		try (PreparedStatement upd = conn.prepareStatement(update); PreparedStatement sel = conn.prepareStatement(select)) {
			if (branch != null) {
				upd.setString(1, branch);
				sel.setString(1, branch);
			}
			upd.executeUpdate();
			try (ResultSet rs = sel.executeQuery()) {
				if (!rs.next()) {
					throw new SQLException("No numbering row: " + select);
				}
				return rs.getString(1);
			}
		}
	}
}
