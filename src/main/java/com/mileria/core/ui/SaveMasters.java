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
		PreparedStatement key = conn.prepareStatement("update tran_seq_no set seq_no=seq_no+1 where tran_id=20");
		key.executeUpdate();
		key.close();
		key = conn.prepareStatement("select seq_no from tran_seq_no where tran_id=20");
		ResultSet rs = key.executeQuery();
		if (!rs.next()) {
			throw new SQLException("No tran_seq_no row for clinical requests (tran_id 20)");
		}
		String code = rs.getString(1);
		rs.close();
		key.close();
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
				+ "crd_bucode,crd_test_code,crd_test_rate,crd_test_qty,crd_test_amount) values(?,?,?,?,?,?,?)");
		for (Object row : (List<?>) saveData.get("billgrid_data")) {
			Map<?, ?> line = (Map<?, ?>) row;
			detail.setString(1, (String) saveData.get("branchcode"));
			detail.setString(2, code);
			detail.setString(3, (String) saveData.get("bucode"));
			detail.setString(4, (String) line.get("productcode"));
			detail.setString(5, (String) line.get("rate"));
			detail.setString(6, (String) line.get("quantity"));
			detail.setString(7, (String) line.get("amount"));
			detail.executeUpdate();
		}
		detail.close();
		result.put("code", code);
	}

	private void saveBill(Connection conn, Map<String, Object> saveData, Map<String, String> result)
			throws Exception {
		throw new UnsupportedOperationException("screen 11");
	}
}
