/*
 * Drives the prescription workflow of PrescriptionApp against a reloaded test database, and every
 * test starts from the same seeded clinic: doctor 5 with a visit running now at hospital 1,
 * patients 101 and 102, one appointment, laboratory and radiology units with their items, and
 * medicines with pharmacy products. List endpoints are called through rows, which gives them a
 * query map and a PrintWriter and reads back the streamed rows array. Save and delete endpoints
 * take maps that json builds from single-quoted JSON text. Login goes through PrescriptionResource
 * with proxy request and session objects backed by a plain map. The medicine confirm test runs a
 * separate Java process on port 9090 and reads the order from its output.
 */
package com.mileria.hms.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileria.hms.TestDatabase;
import com.mileria.hms.master.PrescriptionApp;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

/**
 * The prescription endpoints, called the way PrescriptionResource calls PrescriptionApp.
 */
public class PrescriptionResourceTest {

	/**
	 * The instance returned by getInstance; every app call below goes to it, while each test's
	 * data comes from the database reloaded in setUp.
	 */
	private final PrescriptionApp app = PrescriptionApp.getInstance();

	@BeforeEach
	void setUp() throws Exception {
		// Tests read fixed ids back, such as the new visit as dvm_id 2 or the first saved test as
		// pci_id 1, so they rely on each run starting from this load.
		TestDatabase.load();
		// Visit 1 of doctor 5 runs from two hours ago to four hours ahead, so a login now falls
		// inside it, and its token counter starts at 0. Patient 102 is admitted and 101 is not.
		// Doctor 5 maps to both units 10 and 11. Medicine 503 belongs to doctor 6, so searches for
		// doctor 5 see only 501 and 502. Only product 501 has a tax row, 12.00 inclusive at
		// location 1.
		TestDatabase.exec("insert into doctor_master(dr_code,dr_name,dr_email,dr_password) values (5,'Dr Asha','asha@x.in','secret'),(6,'Dr Vik','vik@x.in','')",
				"insert into hospital_master(hosp_id,hosp_name) values (1,'City Clinic')",
				"insert into doctor_visit_master(dvm_hospital_code,dvm_branchcode,dvm_date,dvm_doctor_code,dvm_from_time,dvm_to_time,dvm_status,dvm_token_no) "
						+ "values (1,1,curdate(),5,now()-interval 2 hour,now()+interval 4 hour,1,0)",
				"insert into patient_registration_master(prm_code,prm_name,prm_gender,prm_age,prm_mobileno,"
						+ "prm_address1,prm_address2,prm_address3,prm_status,prm_admitted) values (101,'Ravi','M',42,'98765','S1','A2','T3',1,0),(102,'Mala','F',30,'11111','','','',1,1)",
				"insert into appointments(app_dvm_id,app_token_no,app_patient_code,app_status) values (1,1,101,1)",
				"insert into bu_master(bum_code,bum_buname,bum_type) values (10,'Laboratory',1),(11,'Radiology',2)",
				"insert into bu_itemsmaster(buim_code,buim_bucode,buim_itemname,buim_itemrate) values (1001,10,'Blood Sugar',150),(1002,10,'Blood Count',300),(1101,11,'Chest X-Ray',500)",
				"insert into doctor_bu_map(dbm_doctor_code,dbm_hospital_code,dbm_bucode) values (5,1,10),(5,1,11)",
				"insert into doctor_medicine_master(dmm_id,dmm_doctor_code,dmm_medicine_name) values (501,5,'Paracetamol 500'),(502,5,'Pantoprazole 40'),(503,6,'Para X')",
				"insert into users(user_name,user_pass) values ('clerk','pw')", "insert into employee_master(em_code,em_user_name) values (77,'clerk')",
				"insert into pharmacy.product_master(pm_code,pm_name,pm_generic,pm_saleunit) values (501,'Paracetamol 500',1,2),(502,'Pantoprazole 40',2,2)",
				"insert into pharmacy.product_generic_master(pgm_code,pgm_name) values (1,'Paracetamol')",
				"insert into pharmacy.product_consumption_type(pct_id,pct_hidecourse) values (1,0),(2,1)",
				"insert into pharmacy.product_tax_config(ptc_location,ptc_pm_code,ptc_inclusive,ptc_stax) values (1,501,1,12.00)");
	}

	/**
	 * Every single quote becomes a double quote, so test JSON can be written inside Java strings
	 * without escapes; a value holding an apostrophe would be changed too.
	 */
	private static Map<String, Object> json(String text) throws Exception {
		return new ObjectMapper().readValue(text.replace('\'', '"'), new TypeReference<Map<String, Object>>() {});
	}


	/** A GET list endpoint: its rows, as the resource streams them. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> rows(BiConsumer<MultivaluedMap<String, String>, PrintWriter> call,
			String... params) throws Exception {
		// Params come as name, value pairs and must be even in number, since the loop reads
		// params[i + 1].
		MultivaluedMap<String, String> query = new MultivaluedHashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			query.add(params[i], params[i + 1]);
		}
		// The endpoint writes its JSON into this buffer; once it returns, the text is parsed and
		// only the rows array is kept.
		StringWriter out = new StringWriter();
		call.accept(query, new PrintWriter(out));
		return (List<Map<String, String>>) json(out.toString()).get("rows");
	}

	/**
	 * Saves the clinical test code against appointment 1 for doctor 5 and patient 101; the row
	 * stays unconfirmed, with pci_cr_no 0, until confirmClinicalTests stamps it.
	 */
	private void saveTest(String code) throws Exception {
		app.patientTests(json("{'testdate':'12/12/2026','appid':'1','doctorcode':'5','patientcode':'101','testcode':'" + code + "','testnotes':'n'}"));
	}

	/**
	 * Prescribes the medicine code on appointment 1 for doctor 5 and patient 101; total becomes
	 * the quantity of the order line later sent by confirmMedicines, as the 501 line with quantity
	 * 10 shows.
	 */
	private void savePrescription(String medicine, String total) throws Exception {
		app.patientPrescription(json("{'presdate':'12/12/2026','appid':'1','patientcode':'101','doctorcode':'5','medicinecode':'"
				+ medicine + "','course1':'1','course2':'0','course3':'1','course4':'0','abmeal':'A','numbers':'5','mtype':'D',"
				+ "'ifrequired':'0','ifreqnotes':'','total':'" + total + "','medtype':'1'}"));
	}

	private static HttpServletRequest request(Map<String, Object> attributes) {
		// Session calls other than setAttribute are answered by looking up their first argument in
		// the map, so getAttribute reads what setAttribute stored and the test can inspect the map
		// afterwards.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
				new Class<?>[] { HttpSession.class }, (p, m, a) -> "setAttribute".equals(m.getName())
						? attributes.put((String) a[0], a[1]) : attributes.get(a[0]));
		// Every method of the request returns that session, so getSession, with or without its
		// argument, hands back the map-backed session.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> session);
	}

	private static Map<String, Object> login(String user, String password, Map<String, Object> session) throws Exception {
		// Each login uses a new resource whose req field carries the given session map; login's
		// second argument is passed as null.
		PrescriptionResource resource = new PrescriptionResource();
		resource.req = request(session);
		MultivaluedMap<String, String> form = new MultivaluedHashMap<String, String>();
		form.add("userid", user);
		form.add("password", password);
		return json(resource.login(form, null));
	}

	@Test
	void loginKeepsDoctorInSessionAndRefusesWrongPassword() throws Exception {
		Map<String, Object> session = new HashMap<String, Object>();
		// A doctor login takes hospital and visitID from the visit running now, and the session
		// receives the doctor code as USER_ID and the email as LOGIN_ID.
		Map<String, Object> doctor = login("asha@x.in", "secret", session);
		assertEquals("Success", doctor.get("result"));
		assertEquals("City Clinic", doctor.get("hospital"));
		assertEquals("1", doctor.get("visitID"));
		assertEquals("5", session.get("USER_ID"));
		assertEquals("asha@x.in", session.get("LOGIN_ID"));

		Map<String, Object> other = new HashMap<String, Object>();
		// A wrong password answers Failed and writes nothing to the session.
		assertEquals("Failed", login("asha@x.in", "wrong", other).get("result"));
		assertTrue(other.isEmpty());

		Map<String, Object> clerk = new HashMap<String, Object>();
		// A name found in users rather than doctor_master logs in as userType User, and USER_ID is
		// employee_master's em_code 77.
		assertEquals("User", login("clerk", "pw", clerk).get("userType"));
		assertEquals("77", clerk.get("USER_ID"));
	}

	@Test
	void loginOutsideVisitHoursGivesNoHospital() throws Exception {
		// With the visit ended an hour ago, no visit covers now; login still succeeds but hospital
		// is empty.
		TestDatabase.exec("update doctor_visit_master set dvm_to_time=now()-interval 1 hour");
		Map<String, Object> doctor = login("asha@x.in", "secret", new HashMap<String, Object>());
		assertEquals("Success", doctor.get("result"));
		assertEquals("", doctor.get("hospital"));
	}

	@Test
	void postedNotesStayOutOfTheServerLog() throws Exception {
		// System.out is swapped for an in-memory stream so everything the endpoint prints can be
		// searched for the posted notes; the finally block restores the console even when the
		// assertion fails.
		PrintStream console = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			// This endpoint reads raw JSON bytes rather than a map, so the quotes are replaced by
			// hand before getBytes.
			assertEquals("1", json(new PrescriptionResource().updatePatientNotes(new ByteArrayInputStream(("{'appid':'0','pdnid':'0',"
					+ "'patientcode':'101','doctorcode':'5','notedate':'12/12/2026','notes':'Fever','notes1':'Rest'}").replace('\'', '"').getBytes()))).get("code"));
		} finally {
			System.setOut(console);
		}
		assertFalse(log.toString().contains("Fever"));
	}

	@Test
	void createVisitListAndCancel() throws Exception {
		// The new visit gets dvm_id 2 after the seeded visit 1, and 01:00 PM is stored on the
		// 24-hour clock as 13:00:00.
		assertEquals("Success", json(app.insertDoctorVisit(json("{'hospitalcode':1,'branchcode':1,'visitdate':'01/01/2099',"
				+ "'doctorcode':5,'fromtime':'01/01/2099 09:00 AM','totime':'01/01/2099 01:00 PM'}"))).get("result"));
		assertEquals("2099-01-01 13:00:00", TestDatabase.value("select dvm_to_time from doctor_visit_master where dvm_id=2"));
		List<Map<String, String>> visits = rows(app::getDoctorVisits, "doctorcode", "5", "hospitalcode", "1");
		// The listing puts today's visit first, so the 2099 visit is at index 1.
		assertEquals("01/01/2099", visits.get(1).get("visitdate"));
		assertEquals("Success", json(app.cancelDoctorVisit(json("{'dvmid':2,'doctorcode':5}"))).get("result"));
		// After the cancel, only the seeded visit is listed.
		assertEquals(1, rows(app::getDoctorVisits, "doctorcode", "5", "hospitalcode", "1").size());
	}

	@Test
	void tokensCountUpPerVisitAndListAsAppointments() throws Exception {
		// Tokens come from the visit's counter, seeded at 0, not from existing appointments, so
		// the first new token is 1 again although the seeded appointment already holds token 1.
		assertEquals("1", json(app.getAppointment(json("{'dvmid':1,'doctorcode':5,'regcode':101}"))).get("tokenno"));
		assertEquals("2", json(app.getAppointment(json("{'dvmid':1,'doctorcode':5,'regcode':101}"))).get("tokenno"));
		List<Map<String, String>> list = rows(app::getAppointments, "visitid", "1");
		// Three appointments: the seeded one plus the two just made, the last being token 2 for
		// Ravi.
		assertEquals(3, list.size());
		assertEquals("Ravi", list.get(2).get("patientname"));
		assertEquals("2", list.get(2).get("tokenno"));
	}

	@Test
	void initialInvestigationStoresVitals() throws Exception {
		// bp is sent as a number while the other vitals are strings; the 08:30 PM sugar time is
		// stored as 20:30:00.
		assertEquals("Success", json(app.patientInitialStatus(json("{'temperature':'98.6','bp':120,'weight':'70','bs':'110',"
				+ "'pr':'72','bstime':'08:30 PM','bmi':'23.4','appid':1,'patientcode':101}"))).get("result"));
		assertEquals("98.6 120 20:30:00", TestDatabase.value("select concat_ws(' ',app_patient_temp,app_patient_bp,app_patient_bstime) from appointments"));
	}

	@Test
	void notesInsertThenUpdateAndDelete() throws Exception {
		String note = "{'appid':'1','pdnid':'0','temperature':'99','bp':'130/85','weight':'71','bs':'1','pr':'2',"
				+ "'bstime':'09:15 AM','bmi':'23','patientcode':'101','doctorcode':'5','notedate':'12/12/2026','notes':'Fever','notes1':'Rest'}";
		// pdnid 0 inserts a note; sending pdnid 1, the id that insert received, updates that note,
		// and the note's vitals are written onto the appointment.
		assertEquals("1", json(app.patientNotes(json(note))).get("code"));
		assertEquals("1", json(app.patientNotes(json(note.replace("'pdnid':'0'", "'pdnid':'1'").replace("Fever", "Cough")))).get("code"));
		// Each table holds one row, so the cross join counts 1 only if the second save did not add
		// a note.
		assertEquals("1 Cough 130/85", TestDatabase.value("select concat_ws(' ',count(*),max(pdn_notes),max(app_patient_bp)) from patient_doctor_notes, appointments"));
		assertEquals("Success", json(app.deletePatientNotes(json("{'pdnid':'1','patientcode':'101','doctorcode':'5'}"))).get("result"));
		assertEquals("0", TestDatabase.value("select count(*) from patient_doctor_notes"));
	}

	@Test
	void feesCloseTheAppointmentAndDelete() throws Exception {
		// Saving the fee with status 1 closes the appointment, so visit 1 then lists no
		// appointments; the amount is stored with two decimals.
		assertEquals("1", json(app.patientFees(json("{'feedate':'12/12/2026','appid':'1','doctorcode':'5','patientcode':'101',"
				+ "'status':'1','amount':'300','nextvisit':'19/12/2026'}"))).get("code"));
		assertEquals("300.00", TestDatabase.value("select pdf_amount from patient_doctor_fees"));
		assertEquals(0, rows(app::getAppointments, "visitid", "1").size());
		assertEquals("Success", json(app.deletePatientFees(json("{'pdfid':'1','patientcode':'101','doctorcode':'5'}"))).get("result"));
		assertEquals("0", TestDatabase.value("select count(*) from patient_doctor_fees"));
	}

	@Test
	void testsSaveListAndDelete() throws Exception {
		// Saved as 1101 then 1001, yet the list gives Blood Sugar first, so it is not in insertion
		// order; pci_cr_no 0 marks a test not yet in a request.
		saveTest("1101");
		saveTest("1001");
		List<Map<String, String>> tests = rows(app::getPatientTests, "appid", "1", "doctorcode", "5", "patientcode", "101");
		assertEquals("Laboratory Blood Sugar", tests.get(0).get("bum_buname") + " " + tests.get(0).get("buim_itemname"));
		assertEquals("0", tests.get(0).get("pci_cr_no"));
		// pciid 1 is the first saved row, the chest X-ray, so only 1001 remains.
		assertEquals("Success", json(app.deletePatientTests(json("{'pciid':'1','patientcode':'101','doctorcode':'5'}"))).get("result"));
		assertEquals("1001", TestDatabase.value("select group_concat(pci_test_code) from patient_clinical_investigations"));
	}

	@Test
	void prescriptionsSaveListAndDelete() throws Exception {
		savePrescription("501", "10");
		savePrescription("502", "5");
		// Index 1 is the 501 line, joined to its pharmacy product, its generic name and a
		// pct_hidecourse of 0.
		List<Map<String, String>> medicines = rows(app::getPatientMedicines, "appid", "1", "doctorcode", "5");
		assertEquals("Paracetamol 500 Paracetamol 0", medicines.get(1).get("productname") + " "
				+ medicines.get(1).get("genericname") + " " + medicines.get(1).get("pct_hidecourse"));
		// pdpid 2 is the 502 line, which leaves one prescription.
		assertEquals("Success", json(app.deletePatientPrescription(json("{'pdpid':'2','patientcode':'101','doctorcode':'5'}"))).get("result"));
		assertEquals("1", TestDatabase.value("select count(*) from patient_doctor_prescription"));
	}

	@Test
	void lookupLists() throws Exception {
		// Of the two seeded doctors, only Dr Asha is listed.
		assertEquals("Dr Asha", rows(app::getDoctors).get(0).get("dr_name"));
		assertEquals(1, rows(app::getDoctors).size());
		// Both units mapped to doctor 5 at hospital 1 are listed, with Radiology second.
		assertEquals("Radiology", rows(app::getDoctorBU, "doctorcode", "5", "hospitalcode", "1").get(1).get("bum_buname"));
		// Both Blood items of unit 10 match, and the first row is 1002, Blood Count.
		assertEquals("1002", rows(app::getDoctorBUItems, "bucode", "10", "searchTxt", "Blood").get(0).get("buim_code"));
		// Paracetamol 500 and Pantoprazole 40 match Pa for doctor 5; Para X belongs to doctor 6
		// and is not counted.
		assertEquals(2, rows(app::getDoctorMedicines, "doctorcode", "5", "searchTxt", "Pa").size());
	}

	@Test
	void listGivesTheRequestedPage() throws Exception {
		// seq_1_to_60 is MariaDB's sequence table and adds Med 01 to Med 60; the zero padding
		// keeps name order equal to number order.
		TestDatabase.exec("insert into doctor_medicine_master(dmm_id,dmm_doctor_code,dmm_medicine_name) select 600+seq,5,concat('Med ',lpad(seq,2,'0')) from seq_1_to_60");
		List<Map<String, String>> second = rows(app::getDoctorMedicines, "doctorcode", "5", "searchTxt", "Med", "page", "2");
		// Page 2 of 60 matches holds 10 rows starting at Med 51, so pages are numbered from 1 and
		// hold 50 rows: page 1 is Med 01 to Med 50.
		assertEquals("10 Med 51", second.size() + " " + second.get(0).get("dmm_medicine_name"));
	}

	@Test
	void searchPatientSkipsAdmitted() throws Exception {
		// Found by mobile number with no code; patient 102 is admitted and gives an empty object
		// when asked for by code.
		assertEquals("Ravi", json(app.getPatientDetail(null, "98765")).get("prm_name"));
		assertTrue(json(app.getPatientDetail("102", null)).isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	void previousDiagnoseListsEarlierVisitsWithLabBills() throws Exception {
		saveTest("1001");
		// Appointment 1 becomes the earlier visit, with temperature 99 and its test under request
		// 7, which the lab bill's lbh_cr_no matches; the new appointment with token 2 is the one
		// asked about.
		TestDatabase.exec("update appointments set app_patient_temp='99'", "update patient_clinical_investigations set pci_cr_no=7",
				"insert into appointments(app_dvm_id,app_token_no,app_patient_code,app_status) values (1,2,101,1)",
				"insert into lab_bill_header(lbh_branchcode,lbh_no,lbh_hospreg_code,lbh_cr_no) values (1,900,101,7)");
		Map<String, Object> diagnose = json(app.getPreviousDiagnose("101", "5", "2"));
		Map<String, Object> previous = ((List<Map<String, Object>>) diagnose.get("previous")).get(0);
		// The earlier visit reports its temperature and one test, and its TestResults carry bill
		// 900 through request 7; pdn_id 0 means the asked appointment has no note yet.
		assertEquals("99 1", previous.get("prevtemp") + " " + previous.get("testcount"));
		assertEquals("900", ((List<Map<String, Object>>) previous.get("TestResults")).get(0).get("billno"));
		assertEquals("0", diagnose.get("pdn_id"));
	}

	@Test
	void referDoctorStoresTheReferral() throws Exception {
		// The referral names doctor 6, and the appointment ends up holding the code 6 and the name
		// Dr Vik.
		assertEquals("Success", json(app.referDoctor(json("{'doctorcode':'6','referdoctor':'Dr Vik','appid':'1','userid':'5'}"))).get("result"));
		assertEquals("6 Dr Vik", TestDatabase.value("select concat_ws(' ',app_ref_doctor,referedby) from appointments"));
	}

	@Test
	void confirmTestsMakesOneRequestPerBusinessUnit() throws Exception {
		saveTest("1001");
		saveTest("1002");
		saveTest("1101");
		// Tests 1001 and 1002 belong to unit 10 and 1101 to unit 11, so the confirm makes two
		// requests, numbered 1 and 2, and stamps each test with its request number.
		assertEquals("Success", json(app.confirmClinicalTests("1", "1", "5", "101")).get("result"));
		assertEquals("1,1,2", TestDatabase.value("select group_concat(pci_cr_no order by pci_id) from patient_clinical_investigations"));
		// Request 1 is for unit 10, totals 150 + 300 = 450.00 and is added by doctor 5.
		assertEquals("1 10 1 450.00 5 101 Ravi", TestDatabase.value("select concat_ws(' ',crh_no,crh_bucode,crh_status,crh_total_amount,"
				+ "crh_added_by,crh_hospreg_code,crh_patient_name) from clinical_request_header where crh_no=1"));
		assertEquals("1/1001:150.00,2/1002:300.00,1/1101:500.00", TestDatabase.value("select group_concat(concat(crd_sno,'/',crd_test_code,':',crd_test_amount) "
				+ "order by crd_test_code) from clinical_request_detail"));
		// With no open tests, the confirm still answers Success and makes no request.
		assertEquals("Success", json(app.confirmClinicalTests("1", "1", "5", "101")).get("result"));
		assertEquals("2", TestDatabase.value("select count(*) from clinical_request_header"));
		// A test saved afterwards goes into the next request, number 3.
		saveTest("1002");
		assertEquals("Success", json(app.confirmClinicalTests("1", "1", "5", "101")).get("result"));
		assertEquals("1,1,2,3", TestDatabase.value("select group_concat(pci_cr_no order by pci_id) from patient_clinical_investigations"));
	}

	@Test
	void confirmTestsWithoutNumberRowFailsAndKeepsTestsOpen() throws Exception {
		saveTest("1001");
		// Removing row 20 of tran_seq_no leaves the confirm without a request number; it answers
		// Failed, stamps no test and writes no header.
		TestDatabase.exec("delete from tran_seq_no where tran_id=20");
		assertEquals("Failed", json(app.confirmClinicalTests("1", "1", "5", "101")).get("result"));
		assertEquals("0 0", TestDatabase.value("select concat_ws(' ',max(pci_cr_no),(select count(*) from clinical_request_header)) "
				+ "from patient_clinical_investigations"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void confirmMedicinesSendsLinesToSalesOrder() throws Exception {
		// With no prescriptions, the confirm succeeds before anything listens on port 9090.
		assertEquals("Success", json(app.confirmMedicines(json("{'appid':'1','patientcode':'101','doctorcode':'5','branchcode':'1'}"))).get("result"));
		savePrescription("501", "10");
		savePrescription("502", "5");
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		File log = File.createTempFile("salesorder", ".log");
		// Runs stubs/SalesOrderStub.java with the java launcher of the running JDK, which compiles
		// and runs a single source file, and sends its output to a temp file that later holds the
		// received order.
		Process stub = new ProcessBuilder(java, "stubs/SalesOrderStub.java").redirectOutput(log).start();
		try {
			// Polls port 9090 every 200 ms, at most 100 times, so about 20 seconds, until the
			// process accepts connections.
			for (int i = 0; i < 100 && !listening(); i++) {
				Thread.sleep(200);
			}
			String confirm = "{'branchcode':'1','locationcode':'1','custname':'Ravi','custcode':'101','custage':'42','gender':'M',"
					+ "'doctorname':'Dr Asha','doctorcode':'5','appid':'1','patientcode':'101','userid':'5'}";
			assertEquals("Success", json(app.confirmMedicines(json(confirm))).get("result"));
			// Both lines confirmed together carry the same pdp_soh_no, and that key finds the
			// order in the log.
			String key = TestDatabase.value("select max(pdp_soh_no) from patient_doctor_prescription");
			assertEquals(key, TestDatabase.value("select min(pdp_soh_no) from patient_doctor_prescription"));
			// The log line reads Order, the key and a colon, then JSON; the text after ': ' is
			// parsed and its savedata taken.
			String kept = Files.readAllLines(log.toPath()).stream().filter(l -> l.startsWith("Order " + key + ": ")).findFirst().get();
			Map<String, Object> order = (Map<String, Object>) json(kept.substring(kept.indexOf(": ") + 2)).get("savedata");
			List<Map<String, Object>> lines = (List<Map<String, Object>>) order.get("ordergrid_data");
			// The 501 line carries quantity 10 from total and the 12.00 rate of its tax row.
			assertEquals("501 10 12.00", lines.get(0).get("productcode") + " " + lines.get(0).get("quantity") + " "
					+ lines.get(0).get("staxperc"));
			assertEquals("502 PR", lines.get(1).get("productcode") + " " + order.get("ordertype"));
			// A line prescribed after the confirm is sent under key + 1, while the lines already
			// confirmed keep key.
			savePrescription("502", "3");
			assertEquals("Success", json(app.confirmMedicines(json(confirm))).get("result"));
			assertEquals(key + "," + key + "," + (Integer.parseInt(key) + 1),
					TestDatabase.value("select group_concat(pdp_soh_no order by pdp_id) from patient_doctor_prescription"));
		} finally {
			// Stops the process even when an assertion fails, so port 9090 is free for later runs.
			stub.destroy();
		}
	}

	/**
	 * True once something accepts a connection on localhost 9090, and false on any failure to
	 * connect; the socket closes at once.
	 */
	private static boolean listening() {
		try (Socket socket = new Socket("localhost", 9090)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
