/*
 * Exports accounting data from the database as one XML import file: for type "1" the account
 * groups and the ledgers changed since the last master export, otherwise the vouchers in a date
 * range with their ledger lines. generateData picks the file name and looks up the branch name
 * used as the company. It then calls GenerateMasterXml or GenerateVoucherXml, which stream SAX
 * events through a TransformerHandler: createHeader opens the envelope, the content methods query
 * the database and write one TALLYMESSAGE per row, and createFooter closes the envelope.
 * updateGUID then stores the request guid and, for master exports, the time that limits which
 * ledgers the next master export includes, and getGUID reads that guid back as JSON. The instance
 * map tallyNameByCode turns group and voucher type codes into names and must be filled before the
 * content methods that read it run.
 */
package com.mileria.hms.master;

import com.mileria.core.util.AjaxResponseUtil;
import com.mileria.core.util.DatabaseUtil;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Holds state for a single export: the code-to-name map, a message counter and date formatters.
 * getInstance returns a new instance on each call, so callers that use it do not share this state.
 */
public class TallyExporter {
	/**
	 * Maps account group codes to parent group names for master exports, and voucher type codes to
	 * voucher type names for voucher exports. The two code sets do not overlap. Entries are added
	 * only by GenerateMasterXml and GenerateVoucherXml, so a lookup made before either has run
	 * returns null.
	 */
	Hashtable<String,String> tallyNameByCode=new Hashtable<String,String>();
	/**
	 * Incremented once for each group, ledger or voucher message that the content methods write.
	 */
	long messageCount=0;
	/**
	 * generateData passes this value as the version argument. The generators compare it with
	 * "9.0", "7.2" and "ERP 9" to choose which elements to write.
	 */
	String tallyVersion="9.0";
	/**
	 * The day, month and year formatters use the default locale. GenerateVoucherXmlContent joins
	 * their output into an eight-digit yyyyMMdd date. SimpleDateFormat is not thread-safe, so one
	 * exporter should be used by one thread at a time.
	 */
	SimpleDateFormat formatDay = new SimpleDateFormat("dd");
	SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
	SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
	/**
	 * formatParse reads request dates written as dd/MM/yyyy, and formatIsoDate rewrites them as
	 * yyyy-MM-dd for the voucher header query. Both are fixed to an English locale.
	 */
	SimpleDateFormat formatIsoDate = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
	SimpleDateFormat formatParse = new SimpleDateFormat("dd/MM/yyyy",Locale.ENGLISH);
	/**
	 * The platform file separator, used to build the export file path.
	 */
	private static String FS=System.getProperty("file.separator");

	/**
	 * Reads type, branchcode and guid from params, plus fromdate and todate for vouchers. Returns
	 * a JSON string whose result is Success or Error. Exceptions from opening the file, the branch
	 * lookup or the generators are caught here and turned into the Error form.
	 */
	public String generateData(Map<String, Object> params) {
		Connection conn=null;
		PreparedStatement pstmt=null;
		ResultSet rs=null;
		String result="";
		String companyName="";
		try
		{

			String filePath="";
			Date date= new Date();
			long milliSeconds=date.getTime();
			// A type of "1" selects a master export. Any other value, including a missing one,
			// selects a voucher export. The file name is HMS_Ledger_ or HMS_Voucher_ followed by
			// the current millisecond count.
			String type=(String)params.get("type");
			String fileName="";
			if(type!=null&&type.equals("1"))
				fileName="HMS_Ledger_"+Long.toString(milliSeconds);
			else
				fileName="HMS_Voucher_"+Long.toString(milliSeconds);
			// The file goes into a tally directory beside the directory named by the catalina.home
			// system property. If that property is unset, string concatenation puts the text null
			// at the start of the path. If the directory is missing, the PrintWriter constructor
			// throws FileNotFoundException, which reaches the catch below.
			filePath=System.getProperty("catalina.home")+FS+".."+FS+"tally"+FS+fileName+".xml";
			PrintWriter out = new PrintWriter(new File(filePath));
			// Only the branch lookup runs on this connection. The generators and updateGUID each
			// open and close their own connections, so the commit and rollback here act on this
			// connection alone.
			conn=DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			//get company name
			pstmt=conn.prepareStatement("select branchname from branch_master where branchcode=?");
			pstmt.setString(1, (String)params.get("branchcode"));
			rs=pstmt.executeQuery();
			// An unknown branch code leaves companyName empty, and the header then gets an empty
			// SVCURRENTCOMPANY. A null branchname makes createHeader throw.
			if(rs.next())
			{
				companyName=rs.getString("branchname");
			}
			rs.close();
			pstmt.close();
			if(type!=null&&type.equals("1"))
			{
				// The ledger query reads the saved master export time through guid, and updateGUID
				// overwrites that time afterwards. The XML must therefore be generated before
				// updateGUID runs.
				GenerateMasterXml(companyName,out,tallyVersion,(String)params.get("guid"));
				updateGUID(params);
			}
			else
			{
				// Voucher exports build every voucher id from the request guid. updateGUID then
				// stores that guid and leaves the master export time unchanged.
				GenerateVoucherXml(companyName,out,tallyVersion,params);
				updateGUID(params);
			}
			// Closing the writer flushes the generated XML into the file.
			out.close();
			conn.commit();
			result="{\"result\":\"Success\",\"message\":\"XML Generated Successfully\"}";
		}
		catch(Exception e)
		{
			try {
					if(conn!=null)
						conn.rollback();
				} catch (SQLException esql) {
					esql.printStackTrace();
				}
			e.printStackTrace();
			// The exception message is JSON-escaped before it goes into the reply. A null message
			// becomes the text null through String.valueOf.
			result = "{\"result\":\"Error\",\"message\":\"Error while adding BinMaster [" + new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(e.getMessage())))
					+ "]\"}";
		}
		finally
		{
			try {
					if(conn!=null)
						conn.close();
					if(pstmt!=null)
						pstmt.close();
				} catch (SQLException esql) {
					esql.printStackTrace();
				}
		}
		return result;
	}
	/**
	 * Opens ENVELOPE, BODY, IMPORTDATA and REQUESTDATA and leaves all four open for the messages
	 * that follow; HEADER and REQUESTDESC are closed here. Each call must be matched by one
	 * createFooter after all content. The report name is All Masters in both master and voucher
	 * files.
	 */
	public void createHeader(TransformerHandler hd,String companyName) throws Exception{
		hd.startElement("", "", "ENVELOPE", null);
		hd.startElement("", "", "HEADER", null);
		hd.startElement("", "", "TALLYREQUEST", null);
		String tallyReq="Import Data";
		hd.characters(tallyReq.toCharArray(), 0, tallyReq.length());
		hd.endElement("", "", "TALLYREQUEST");
		hd.endElement("", "", "HEADER");
		hd.startElement("", "", "BODY", null);
		hd.startElement("", "", "IMPORTDATA", null);
		hd.startElement("", "", "REQUESTDESC", null);
		hd.startElement("", "", "REPORTNAME", null);
		String report="All Masters";
		hd.characters(report.toCharArray(), 0, report.length());
		hd.endElement("", "", "REPORTNAME");
		hd.startElement("", "", "STATICVARIABLES", null);
		hd.startElement("", "", "SVCURRENTCOMPANY", null);
		hd.characters(companyName.toCharArray(), 0, companyName.length());
		hd.endElement("", "", "SVCURRENTCOMPANY");
		hd.endElement("", "", "STATICVARIABLES");
		hd.endElement("", "", "REQUESTDESC");
		hd.startElement("", "", "REQUESTDATA", null);
	}

	/**
	 * Closes the four elements that createHeader left open, innermost first, so it must come after
	 * all content messages.
	 */
	public void createFooter(TransformerHandler hd) throws Exception{
		hd.endElement("", "", "REQUESTDATA");
		hd.endElement("", "", "IMPORTDATA");
		hd.endElement("", "", "BODY");
		hd.endElement("", "", "ENVELOPE");
	}



	/**
	 * Writes a complete master import to out as one XML document: the header, every account group,
	 * the ledgers changed since the last master export recorded for guid, and the footer.
	 */
	public void GenerateMasterXml(String companyName,PrintWriter out,String version,String guid) throws Exception
	{
		// A connection is taken and closed at once. If none can be obtained, the export fails here
		// before any XML reaches out.
		DatabaseUtil.getConnection().close();
		// The handler is an identity transform: every SAX event sent to hd is serialised into out
		// as XML, declared as ISO-8859-1 and indented.
		StreamResult streamResult = new StreamResult(out);
		SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory
				.newInstance();
		TransformerHandler hd = tf.newTransformerHandler();
		Transformer serializer = hd.getTransformer();
		serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
		serializer.setOutputProperty(OutputKeys.INDENT,"yes");
		hd.setResult(streamResult);
		hd.startDocument();
		// account group code -> Tally parent group
		tallyNameByCode.put("18", "Direct Expenses");
		// Codes 18 and 20 share one parent name, as do 27 and 28. A group code with no entry here
		// gets an empty PARENT element.
		tallyNameByCode.put("19", "Direct Incomes");
		tallyNameByCode.put("20", "Direct Expenses");
		tallyNameByCode.put("21", "Sundry Creditors");
		tallyNameByCode.put("22", "Sundry Debtors");
		tallyNameByCode.put("27","Current Assets");
		tallyNameByCode.put("28","Current Assets");
		// Groups are written before ledgers, so every group a ledger names as PARENT already
		// appears earlier in the same file.
		createHeader(hd,companyName);
		createGroupMasterContent(hd,version);
		createLedgerMasterContent(hd,version,guid);
		createFooter(hd);
		hd.endDocument();
	}


	/**
	 * Errors here are printed and passed on, so the caller answers an error.
	 */
	public void createLedgerMasterContent(TransformerHandler hd,String version,String guid) throws Exception
	{
		Connection conn = null;
		PreparedStatement pstmt=null;
        ResultSet rs = null;
        try
        {
        	conn = DatabaseUtil.getConnection();
    		// The join to tallyexport_details is not tied to the ledger; it matches the row
    		// holding guid only to read its master export time. A ledger is included when its
    		// update time (now() if null) is at or after that saved time (now() if no row matches
    		// or no time is saved). GROUPNAME is the ledger's account group name, which
    		// GenerateLedgerMaster writes as PARENT.
    		pstmt = conn.prepareStatement("select LM_NAME LEDGERNAME,LM_CODE LEDGERCODE,LM_CREDITDAYS CREDITDAYS,LM_BALANCE OPENINGBALANCE,ag_name GROUPNAME "+
    				"from LEDGER_MASTER inner join account_group on lm_groupcode=ag_code left join tallyexport_details on td_guid=? "+
    				"Where ifnull(lm_updated_date,now())>=ifnull(td_masterupdatedt,now()) order by LM_NAME");
    		pstmt.setString(1, guid);
            rs = pstmt.executeQuery();
            while(rs.next()){

            	GenerateLedgerMaster(hd,rs,version);
        		this.messageCount++;
            }
            rs.close();
            pstmt.close();
            // Setting rs to null after closing it leaves only the connection for the finally block
            // to close. If an exception occurs, rs is still set and its statement is closed there.
            rs = null;
            System.out.println("Ledger Master record XML Successfully completed");

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
        finally
        {
            if(rs != null)
            {
            	rs.getStatement().close();
                rs.close();
            }
            if(conn!=null)
            	conn.close();
        }
	}
	public void createGroupMasterContent(TransformerHandler hd,String version) throws Exception
	{
		Connection conn = null;
		PreparedStatement pstmt=null;
        ResultSet rs = null;
        try
        {
        	conn = DatabaseUtil.getConnection();
    		// Every account group is exported in ag_code order, with no filter on update time.
    		// Each row becomes one GROUP message.
    		pstmt = conn.prepareStatement("select ag_name,ag_code from account_group order by ag_code");
            rs = pstmt.executeQuery();
            while(rs.next()){

            	GenerateGroupMaster(hd,rs,version);
        		this.messageCount++;
            }
            rs.close();
            pstmt.close();
            rs = null;
            System.out.println("Group Master record XML Successfully completed");

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
        finally
        {
            if(rs != null)
                rs.close();
            if(conn!=null)
            	conn.close();
        }
	}
	/**
	 * Writes one TALLYMESSAGE holding a GROUP for the current row of rs, which the caller has
	 * already advanced. The row must supply ag_name and ag_code.
	 */
	public void GenerateGroupMaster(TransformerHandler hd,ResultSet rs,String version) throws Exception
	{
		AttributesImpl atts = new AttributesImpl();
		atts.clear();
		// The xmlns:UDF attribute declares the UDF prefix for this message. Element names inside a
		// message that use that prefix rely on this declaration.
		atts.addAttribute("", "", "xmlns:UDF", "CDATA", "TallyUDF");
		hd.startElement("", "", "TALLYMESSAGE", atts);
		atts.clear();
		atts.addAttribute("", "", "NAME", "CDATA", rs.getString("ag_name"));
		atts.addAttribute("", "", "RESERVEDNAME", "CDATA", rs.getString("ag_name"));
		hd.startElement("", "", "GROUP", atts);
		atts.clear();
		// Only the opening of LANGUAGENAME.LIST depends on version; NAME.LIST is always written.
		// The matching close below sits under the same test, so the wrapper is either fully
		// written or absent.
		if(version.equals("9.0"))
		hd.startElement("", "", "LANGUAGENAME.LIST", atts);
		hd.startElement("", "", "NAME.LIST", atts);
		hd.startElement("", "", "NAME", atts);
		// A null ag_name throws here and the export answers an error.
		hd.characters(rs.getString("ag_name").toCharArray(), 0, rs.getString("ag_name").length());
		hd.endElement("", "", "NAME");
		hd.endElement("", "", "NAME.LIST");
		if(version.equals("9.0"))
		{
		hd.startElement("", "", "LANGUAGEID", atts);
		hd.characters("1033".toCharArray(), 0, "1033".length());
		hd.endElement("", "", "LANGUAGEID");
		hd.endElement("", "", "LANGUAGENAME.LIST");
		}
		atts.clear();

		hd.startElement("", "", "PARENT", atts);
		// The parent is looked up by ag_code: code "21" gives Sundry Creditors, and a code with no
		// entry leaves PARENT empty. Hashtable rejects null keys, so a null ag_code throws here.
		if(tallyNameByCode.get(rs.getString("ag_code"))!=null)
		{
			String parent=tallyNameByCode.get(rs.getString("ag_code"));
			hd.characters(parent.toCharArray(), 0, parent.length());
		}
		hd.endElement("", "", "PARENT");
		atts.clear();

		// These flags have the same value for every group. Only the name, parent and sort position
		// change from row to row.
		hd.startElement("", "", "ISDEEMEDPOSITIVE", atts);
		hd.characters("Yes".toCharArray(), 0, "Yes".length());
		hd.endElement("", "", "ISDEEMEDPOSITIVE");
		atts.clear();
		hd.startElement("", "", "ISSUBLEDGER", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "ISSUBLEDGER");
		atts.clear();
		hd.startElement("", "", "ISADDABLE", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "ISADDABLE");
		atts.clear();
		hd.startElement("", "", "ISREVENUE", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "ISREVENUE");
		atts.clear();
		hd.startElement("", "", "AFFECTSGROSSPROFIT", atts);
		hd.characters("Yes".toCharArray(), 0, "Yes".length());
		hd.endElement("", "", "AFFECTSGROSSPROFIT");
		atts.clear();
		hd.startElement("", "", "TRACKNEGATIVEBALANCES", atts);
		hd.characters("Yes".toCharArray(), 0, "Yes".length());
		hd.endElement("", "", "TRACKNEGATIVEBALANCES");
		atts.clear();
		hd.startElement("", "", "ISBILLWISEON", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "ISBILLWISEON");
		atts.clear();
		hd.startElement("", "", "ISCOSTCENTRESON", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "ISCOSTCENTRESON");
		atts.clear();
		hd.startElement("", "", "AFFECTSSTOCK", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "AFFECTSSTOCK");
		atts.clear();
		hd.startElement("", "", "ISCONDENSED", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "ISCONDENSED");
		atts.clear();
		hd.startElement("", "", "ISADDABLE", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "ISADDABLE");
		atts.clear();
		// SORTPOSITION carries the group code text unchanged.
		hd.startElement("", "", "SORTPOSITION", atts);
		hd.characters(rs.getString("ag_code").toCharArray(), 0, rs.getString("ag_code").length());
		hd.endElement("", "", "SORTPOSITION");
		atts.clear();
		hd.endElement("", "", "GROUP");
		hd.endElement("", "", "TALLYMESSAGE");
	}
	/**
	 * Writes one TALLYMESSAGE holding a LEDGER for the current row of rs. With "9.0", the name is
	 * wrapped in LANGUAGENAME.LIST and mobile, FBT, GST, gratuity and audit flags are added. Any
	 * other value writes ADDITIONALNAME and the bill-wise, cost centre and stock flags instead.
	 * "7.2" or "9.0" also adds the TDS and service category elements.
	 */
	public void GenerateLedgerMaster(TransformerHandler hd,ResultSet rs,String version) throws Exception
	{
		AttributesImpl atts = new AttributesImpl();
		atts.clear();
		atts.addAttribute("", "", "xmlns:UDF", "CDATA", "TallyUDF");
		hd.startElement("", "", "TALLYMESSAGE", atts);
		atts.clear();
		atts.addAttribute("", "", "NAME", "CDATA", rs.getString("LEDGERNAME"));
		atts.addAttribute("", "", "RESERVEDNAME", "CDATA", rs.getString("LEDGERNAME"));
		hd.startElement("", "", "LEDGER", atts);
		atts.clear();
		// As in GenerateGroupMaster, only the start of LANGUAGENAME.LIST is conditional. The
		// indented lines below run for every version.
		if(version.equals("9.0"))
			hd.startElement("", "", "LANGUAGENAME.LIST", atts);
			hd.startElement("", "", "NAME.LIST", atts);
			hd.startElement("", "", "NAME", atts);
			hd.characters(rs.getString("LEDGERNAME").toCharArray(), 0, rs.getString("LEDGERNAME").length());
			hd.endElement("", "", "NAME");
			hd.endElement("", "", "NAME.LIST");
			if(version.equals("9.0"))
			{
			hd.startElement("", "", "LANGUAGEID", atts);
			hd.characters("1033".toCharArray(), 0, "1033".length());
			hd.endElement("", "", "LANGUAGEID");
			hd.endElement("", "", "LANGUAGENAME.LIST");
			}
				atts.clear();
			if(!version.equals("9.0"))
			{
			hd.startElement("", "", "ADDITIONALNAME", atts);
			hd.characters(rs.getString("LEDGERNAME").toCharArray(), 0, rs.getString("LEDGERNAME").length());
			hd.endElement("", "", "ADDITIONALNAME");
			}

			if(version.equals("9.0"))
			{
			hd.startElement("", "", "ALLOWINMOBILE", atts);
			hd.characters("No".toCharArray(), 0, "No".length());
			hd.endElement("", "", "ALLOWINMOBILE");
			}
			hd.startElement("", "", "ISINTERESTON", atts);
			hd.characters("No".toCharArray(), 0, "No".length());
			hd.endElement("", "", "ISINTERESTON");
			atts.clear();
			hd.startElement("", "", "PARENT", atts);
			// GROUPNAME comes from the inner join on account_group, so it names a group written
			// earlier in the same file. A null name throws.
			hd.characters(rs.getString("GROUPNAME").toCharArray(), 0, rs.getString("GROUPNAME").length());
			hd.endElement("", "", "PARENT");
			atts.clear();
		// The currency name is the same fixed literal for every ledger.
		hd.startElement("", "", "CURRENCYNAME", atts);
		hd.characters("Rs.".toCharArray(), 0, "Rs.".length());
		hd.endElement("", "", "CURRENCYNAME");
		atts.clear();
		if(!version.equals("9.0"))
		{
			hd.startElement("", "", "ISBILLWISEON", atts);
			hd.characters("No".toCharArray(), 0, "No".length());
			hd.endElement("", "", "ISBILLWISEON");
			atts.clear();
			hd.startElement("", "", "ISCOSTCENTRESON", atts);
			hd.characters("No".toCharArray(), 0, "No".length());
			hd.endElement("", "", "ISCOSTCENTRESON");
			atts.clear();
			hd.startElement("", "", "AFFECTSSTOCK", atts);
			hd.characters("No".toCharArray(), 0, "No".length());
			hd.endElement("", "", "AFFECTSSTOCK");
			atts.clear();
		}
		hd.startElement("", "", "ISCONDENSED", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "ISCONDENSED");
		atts.clear();
		// SORTPOSITION carries the ledger code text unchanged.
		hd.startElement("", "", "SORTPOSITION", atts);
		hd.characters(rs.getString("LEDGERCODE").toCharArray(), 0, rs.getString("LEDGERCODE").length());
		hd.endElement("", "", "SORTPOSITION");
		atts.clear();
		hd.startElement("", "", "INTERESTONBILLWISE", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "INTERESTONBILLWISE");
		atts.clear();
		hd.startElement("", "", "OVERRIDEINTEREST", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "OVERRIDEINTEREST");
		atts.clear();
		hd.startElement("", "", "OVERRIDEADVINTEREST", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "OVERRIDEADVINTEREST");
		atts.clear();
		hd.startElement("", "", "FORPAYROLL", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "FORPAYROLL");
		atts.clear();
		hd.startElement("", "", "ISTDSAPPLICABLE", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "ISTDSAPPLICABLE");
		atts.clear();
		hd.startElement("", "", "USEFORVAT", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "USEFORVAT");
		atts.clear();
		hd.startElement("", "", "IGNORETDSEXEMPT", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "IGNORETDSEXEMPT");
		atts.clear();
		hd.startElement("", "", "SHOWINPAYSLIP", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "SHOWINPAYSLIP");
		atts.clear();
		if(version.equals("9.0"))
		{
		hd.startElement("", "", "ISFBTAPPLICABLE", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "ISFBTAPPLICABLE");
		atts.clear();
		hd.startElement("", "", "ISGSTAPPLICABLE", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "ISGSTAPPLICABLE");
		atts.clear();
		hd.startElement("", "", "USEFORGRATUITY", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "USEFORGRATUITY");
		atts.clear();
		hd.startElement("", "", "AUDITED", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "AUDITED");
		atts.clear();
		}
		hd.startElement("", "", "FORSERVICETAX", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "FORSERVICETAX");
		atts.clear();
		hd.startElement("", "", "ISINPUTCREDIT", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "ISINPUTCREDIT");
		atts.clear();
		hd.startElement("", "", "ISEXEMPTED", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "ISEXEMPTED");
		atts.clear();
		hd.startElement("", "", "TDSDEDUCTEEISSPECIALRATE", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "TDSDEDUCTEEISSPECIALRATE");
		atts.clear();
		// These elements are written only when version equals "7.2". generateData passes the
		// tallyVersion field as version.
		if(version.equals("7.2"))
		{
		hd.startElement("", "", "PAYTYPE", atts);
		hd.endElement("", "", "PAYTYPE");
		atts.clear();
		hd.startElement("", "", "ASSLABRATE", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "ASSLABRATE");
		atts.clear();
		hd.startElement("", "", "TAXTYPE", atts);
		hd.endElement("", "", "TAXTYPE");
		hd.startElement("", "", "TDSDEDUCTEEISCACERTIFIED", atts);
		hd.characters("No".toCharArray(), 0, "No".length());
		hd.endElement("", "", "TDSDEDUCTEEISCACERTIFIED");
		atts.clear();
		}
		// An element that is opened and closed with no characters between is serialised as an
		// empty element.
		if(version.equals("9.0"))
		{
		hd.startElement("", "", "GSTTYPE", atts);
		hd.endElement("", "", "GSTTYPE");

		hd.startElement("", "", "TRADERLEDNATUREOFPURCHASE", atts);
		hd.endElement("", "", "TRADERLEDNATUREOFPURCHASE");

		hd.startElement("", "", "LEDGERFBTCATEGORY", atts);
		hd.endElement("", "", "LEDGERFBTCATEGORY");

		}
		if(version.equals("7.2")||version.equals("9.0"))
		{
		hd.startElement("", "", "TDSDEDUCTEETYPE", atts);
		hd.endElement("", "", "TDSDEDUCTEETYPE");
		hd.startElement("", "", "TAXCLASSIFICATIONNAME", atts);
		hd.endElement("", "", "TAXCLASSIFICATIONNAME");
		hd.startElement("", "", "TDSRATENAME", atts);
		hd.endElement("", "", "TDSRATENAME");

		hd.startElement("", "", "SERVICECATEGORY", atts);
		hd.endElement("", "", "SERVICECATEGORY");

		}
		hd.startElement("", "", "BILLCREDITPERIOD", atts);
		// CREDITDAYS and OPENINGBALANCE are written exactly as the database text. A null value
		// throws and the export answers an error.
		hd.characters(rs.getString("CREDITDAYS").toCharArray(), 0, rs.getString("CREDITDAYS").length());
		hd.endElement("", "", "BILLCREDITPERIOD");
		atts.clear();
		hd.startElement("", "", "OPENINGBALANCE", atts);
		String opbal=rs.getString("OPENINGBALANCE");

		hd.characters(opbal.toCharArray(), 0, opbal.length());
		hd.endElement("", "", "OPENINGBALANCE");
		atts.clear();
		hd.endElement("", "", "LEDGER");
		hd.endElement("", "", "TALLYMESSAGE");
	}


	/**
	 * Writes a complete voucher import to out as one XML document: the header, one message per
	 * voucher in the date range from params, and the footer.
	 */
	public void GenerateVoucherXml(String companyName,PrintWriter out,String version,Map<String, Object> params) throws Exception
	{
		// As in GenerateMasterXml, a connection is taken and closed at once before any output is
		// written.
		DatabaseUtil.getConnection().close();

		StreamResult streamResult = new StreamResult(out);
		SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory
				.newInstance();
		TransformerHandler hd = tf.newTransformerHandler();
		Transformer serializer = hd.getTransformer();
		serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
		serializer.setOutputProperty(OutputKeys.INDENT,"yes");
		hd.setResult(streamResult);
		hd.startDocument();

// Voucher type codes 1 to 4 map to the names written as VCHTYPE and VOUCHERTYPENAME. A voucher
// whose vh_type has no entry makes GenerateVoucherXmlContent throw when it writes VOUCHERTYPENAME.
tallyNameByCode.put("1", "Receipt");
tallyNameByCode.put("2", "Payment");
tallyNameByCode.put("3", "Contra");
tallyNameByCode.put("4", "Journal");
createHeader(hd,companyName);
createVoucherContent(hd,version,params);
createFooter(hd);
hd.endDocument();
	}

	/**
	 * fromdate and todate arrive as dd/MM/yyyy and are rewritten as yyyy-MM-dd for the query. Both
	 * bounds are inclusive. A badly formed date throws, and the export answers an error.
	 */
	public void createVoucherContent(TransformerHandler hd,String version,Map<String, Object> params) throws Exception
	{
		Connection conn = null;
		PreparedStatement pstmt=null;
        ResultSet rs = null;
        try
        {
        	conn = DatabaseUtil.getConnection();
    		// The request guid is selected as a column so that each row carries it into its
    		// voucher id. ALTERID is always an empty string, and partyledger falls back to an
    		// empty string when the primary code has no ledger. Vouchers of every branch in the
    		// range are returned, and branchcode comes with each row so the line query can match
    		// that branch.
    		pstmt = conn.prepareStatement("select ? guid ,vh_type vouchertype, h.vh_date voucherdt,h.vh_no voucherno,"+
    		"ifnull(l.lm_name,'') partyledger,h.vh_remarks narration,'' ALTERID,h.branchcode from voucher_header h "+
    				"left join ledger_master l on h.vh_primary_code=l.lm_code where h.vh_date>=? and h.vh_date<=?");
    		pstmt.setString(1,(String)params.get("guid"));
    		// SimpleDateFormat is lenient by default, so an out-of-range day such as 32 rolls into
    		// the next month instead of throwing. Text that does not fit the pattern, or a missing
    		// date, still throws.
    		pstmt.setString(2,formatIsoDate.format(formatParse.parse((String)params.get("fromdate"))));
    		pstmt.setString(3,formatIsoDate.format(formatParse.parse((String)params.get("todate"))));
            rs = pstmt.executeQuery();
            while(rs.next()){

            	GenerateVoucherXmlContent(hd,rs,version);
        		this.messageCount++;
            }
            rs.close();
            pstmt.close();
            rs = null;
            System.out.println("Voucher record XML Successfully completed");

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
        finally
        {
            if(rs != null)
            {
            	rs.getStatement().close();
                rs.close();
            }
            if(conn!=null)
            	conn.close();
        }
	}
	/**
	 * Writes one TALLYMESSAGE holding a VOUCHER for the current header row. It then queries that
	 * voucher's lines, writes one ALLLEDGERENTRIES.LIST per line, and closes VOUCHER and
	 * TALLYMESSAGE.
	 */
	public void GenerateVoucherXmlContent(TransformerHandler hd,ResultSet rs,String version) throws Exception
	{
		AttributesImpl atts = new AttributesImpl();
		atts.clear();
		atts.addAttribute("", "", "xmlns:UDF", "CDATA", "TallyUDF");
		// The voucher id is the request guid, a dash, and the voucher number in lowercase hex:
		// guid abc with voucher 255 gives abc-ff. A null guid puts the text null before the dash.
		// The same value is written as REMOTEID and as GUID.
		String voucher_guid=rs.getString("guid")+"-"+Long.toHexString(rs.getLong("voucherno"));
		hd.startElement("", "", "TALLYMESSAGE", atts);
		atts.clear();
		atts.addAttribute("", "", "REMOTEID", "CDATA", voucher_guid);
		atts.addAttribute("", "", "VCHTYPE", "CDATA", tallyNameByCode.get(rs.getString("vouchertype")));
		atts.addAttribute("", "", "Action", "CDATA", "Create");
		hd.startElement("", "", "VOUCHER", atts);
		atts.clear();
		hd.startElement("", "", "ISOPTIONAL", atts);
		// The length argument is hard-coded to the literal's length: 2 for No, 7 for Default.
		// Changing a literal means changing its count as well.
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "ISOPTIONAL");
		hd.startElement("", "", "USEFORGAINLOSS", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "USEFORGAINLOSS");
		hd.startElement("", "", "USEFORCOMPOUND", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "USEFORCOMPOUND");
		hd.startElement("", "", "VOUCHERTYPENAME", atts);
		hd.characters(tallyNameByCode.get(rs.getString("vouchertype")).toCharArray(), 0, tallyNameByCode.get(rs.getString("vouchertype")).length());
		hd.endElement("", "", "VOUCHERTYPENAME");
		// Builds the date as yyyyMMdd with no separators, and DATE and EFFECTIVEDATE carry the
		// same value. A null vh_date makes format throw.
		String vdate=formatYear.format(rs.getDate("voucherdt"))+formatMonth.format(rs.getDate("voucherdt"))+formatDay.format(rs.getDate("voucherdt"));
		hd.startElement("", "", "DATE", atts);
		hd.characters(vdate.toCharArray(), 0, vdate.length());
		hd.endElement("", "", "DATE");
		hd.startElement("", "", "EFFECTIVEDATE", atts);
		hd.characters(vdate.toCharArray(), 0, vdate.length());
		hd.endElement("", "", "EFFECTIVEDATE");
		hd.startElement("", "", "ISCANCELLED", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "ISCANCELLED");
		hd.startElement("", "", "USETRACKINGNUMBER", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "USETRACKINGNUMBER");
		hd.startElement("", "", "ISPOSTDATED", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "ISPOSTDATED");
		hd.startElement("", "", "ISINVOICE", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "ISINVOICE");
		hd.startElement("", "", "DIFFACTUALQTY", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "DIFFACTUALQTY");
		hd.startElement("", "", "VOUCHERNUMBER", atts);
		hd.characters(rs.getString("voucherno").toCharArray(), 0, rs.getString("voucherno").length());
		hd.endElement("", "", "VOUCHERNUMBER");
		hd.startElement("", "", "REFERENCE", atts);
		// A characters call of zero length still leaves the element in place, so REFERENCE and
		// COSTCENTRENAME appear empty.
		hd.characters("".toCharArray(), 0, 0);
		hd.endElement("", "", "REFERENCE");
		hd.startElement("", "", "PARTYLEDGERNAME", atts);
		hd.characters(rs.getString("partyledger").toCharArray(), 0, rs.getString("partyledger").length());
		hd.endElement("", "", "PARTYLEDGERNAME");

		hd.startElement("", "", "COSTCENTRENAME", atts);
		hd.characters("".toCharArray(), 0, 0);
		hd.endElement("", "", "COSTCENTRENAME");
		hd.startElement("", "", "NARRATION", atts);
		// A null narration becomes empty. Other text columns, such as voucherno, throw on null.
		String narration=rs.getString("narration")!=null?rs.getString("narration"):"";
		hd.characters(narration.toCharArray(), 0, narration.length());
		hd.endElement("", "", "NARRATION");
		if(version.equals("7.2")||version.equals("9.0"))
		{
		hd.startElement("", "", "ASPAYSLIP", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "ASPAYSLIP");
		}
		hd.startElement("", "", "GUID", atts);
		hd.characters(voucher_guid.toCharArray(), 0, voucher_guid.length());
		hd.endElement("", "", "GUID");
		hd.startElement("", "", "ALTERID", atts);
		hd.characters(rs.getString("ALTERID").toCharArray(), 0, rs.getString("ALTERID").length());
		hd.endElement("", "", "ALTERID");
		// This block runs only when version is exactly ERP 9; the value "9.0" does not select it.
		if(version.equals("ERP 9"))
		{
		hd.startElement("", "", "CSTFORMISSUETYPE", atts);
		hd.characters("".toCharArray(), 0, 0);
		hd.endElement("", "", "CSTFORMISSUETYPE");
		hd.startElement("", "", "CSTFORMRECVTYPE", atts);
		hd.characters("".toCharArray(), 0, 0);
		hd.endElement("", "", "CSTFORMRECVTYPE");
		hd.startElement("", "", "FBTPAYMENTTYPE", atts);
		hd.characters("Default".toCharArray(), 0, 7);
		hd.endElement("", "", "FBTPAYMENTTYPE");
		hd.startElement("", "", "VCHGSTCLASS", atts);
		hd.characters("".toCharArray(), 0, 0);
		hd.endElement("", "", "VCHGSTCLASS");
		hd.startElement("", "", "ENTEREDBY", atts);
		hd.characters("".toCharArray(), 0, 0);
		hd.endElement("", "", "ENTEREDBY");
		hd.startElement("", "", "USEFORGODOWNTRANSFER", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "USEFORGODOWNTRANSFER");
		hd.startElement("", "", "AUDITED", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "AUDITED");
		hd.startElement("", "", "FORJOBCOSTING", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "FORJOBCOSTING");
		hd.startElement("", "", "EXCISEOPENING", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "EXCISEOPENING");
		hd.startElement("", "", "USEFORINTEREST", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "USEFORINTEREST");
		hd.startElement("", "", "USEFORFINALPRODUCTION", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "USEFORFINALPRODUCTION");
		hd.startElement("", "", "HASCASHFLOW", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "HASCASHFLOW");
		hd.startElement("", "", "MFGJOURNAL", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "MFGJOURNAL");
		hd.startElement("", "", "HASDISCOUNTS", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "HASDISCOUNTS");
		hd.startElement("", "", "ISCOSTCENTRE", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "ISCOSTCENTRE");
		hd.startElement("", "", "ISDELETED", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "ISDELETED");
		hd.startElement("", "", "ASORIGINAL", atts);
		hd.characters("No".toCharArray(), 0, 2);
		hd.endElement("", "", "ASORIGINAL");
		}
		// This user-defined list relies on the UDF prefix declared on the enclosing TALLYMESSAGE.
		if(version.equals("7.2"))
		{

			hd.startElement("", "", "UDF:HARYANAVAT.LIST", atts);
			hd.startElement("", "", "HARYANAVAT", atts);
			hd.startElement("", "", "DESC", atts);
			hd.characters("No".toCharArray(), 0, 2);
			hd.endElement("", "", "DESC");
			hd.endElement("", "", "HARYANAVAT");
			hd.endElement("", "", "UDF:HARYANAVAT.LIST");
			atts.clear();
		}
		Connection conn=null;
        PreparedStatement pstmt=null;
        ResultSet rsv=null;

            try {

                // A new connection is opened for each voucher while createVoucherContent keeps its
                // header result set open on its own connection. Two connections are therefore in
                // use during this loop.
                conn = DatabaseUtil.getConnection();
              // ledger entries of the voucher
    			pstmt=conn.prepareStatement("select l.lm_name ledgername,v.vd_dramount,v.vd_cramount,case when l.lm_groupcode=21 or l.lm_groupcode=22 then 'Yes' else 'No' end ispartyledger from voucher_detail v "+
                  "inner join ledger_master l on v.vd_ledger_code=l.lm_code where v.branchcode=? and v.vd_no=? order by vd_sno");
    			// Lines are matched by branch and voucher number and come in vd_sno order. Lines
    			// whose ledger code has no ledger_master row are dropped by the inner join.
    			// ispartyledger is Yes for ledgers in groups 21 and 22, which master exports map
    			// to Sundry Creditors and Sundry Debtors.
    			pstmt.setString(1, rs.getString("branchcode"));
    			pstmt.setString(2, rs.getString("voucherno"));

                rsv = pstmt.executeQuery();

                while(rsv.next())
                 {
    				// VOUCHER and TALLYMESSAGE are closed inside this try. If the entry query
    				// fails, the error is passed on and the export answers an error.
    				hd.startElement("", "", "ALLLEDGERENTRIES.LIST", atts);
    				hd.startElement("", "", "REMOVEZEROENTRIES", atts);
    				hd.characters("No".toCharArray(), 0, 2);
    				hd.endElement("", "", "REMOVEZEROENTRIES");
    				hd.startElement("", "", "ISDEEMEDPOSITIVE", atts);
    				String isdeempos="No";
    				String amt="0";
    				// A positive debit marks the line as deemed positive and writes the debit
    				// negated; otherwise the credit text is written unchanged. Debit 150.00 gives
    				// Yes and -150.00. Debit 0 with credit 150.00 gives No and 150.00. A null
    				// debit reads as 0, and a null credit in the else branch throws when it is
    				// written.
    				if(rsv.getDouble("vd_dramount")>0)
    				{
    					isdeempos="Yes";
    					amt="-"+rsv.getString("vd_dramount");
    				}
    				else
    					amt=rsv.getString("vd_cramount");
    				hd.characters(isdeempos.toCharArray(), 0, isdeempos.length());
    				hd.endElement("", "", "ISDEEMEDPOSITIVE");
    				hd.startElement("", "", "LEDGERFROMITEM", atts);
    				hd.characters("No".toCharArray(), 0, 2);
    				hd.endElement("", "", "LEDGERFROMITEM");
    				hd.startElement("", "", "ROUNDLIMIT", atts);
    				hd.characters("0".toCharArray(), 0, 1);
    				hd.endElement("", "", "ROUNDLIMIT");

    				if(version.equals("9.0"))
    				{
    					hd.startElement("", "", "GSTCLASS", atts);
    					hd.characters("".toCharArray(), 0, 0);
    					hd.endElement("", "", "GSTCLASS");
    				}
    				hd.startElement("", "", "LEDGERNAME", atts);
    				hd.characters(rsv.getString("ledgername").toCharArray(), 0, rsv.getString("ledgername").length());
    				hd.endElement("", "", "LEDGERNAME");

    				hd.startElement("", "", "AMOUNT", atts);
    				hd.characters(amt.toCharArray(), 0, amt.length());
    				hd.endElement("", "", "AMOUNT");
    				hd.startElement("", "", "ISPARTYLEDGER", atts);
    				hd.characters(rsv.getString("ispartyledger").toCharArray(), 0, rsv.getString("ispartyledger").length());
    				hd.endElement("", "", "ISPARTYLEDGER");
    	             hd.endElement("", "", "ALLLEDGERENTRIES.LIST");
                }
                 // VOUCHER is closed after all lines, so a voucher with no matching lines still
                 // forms a complete message with no entries.
                 hd.endElement("", "", "VOUCHER");

    			hd.endElement("", "", "TALLYMESSAGE");

            } catch (Exception e) {

                e.printStackTrace();
                throw e;

            }finally {

                try {

                   if(conn!=null)
                   {
                       conn.close();
                   }
                   if(pstmt!=null)
                   {
                       pstmt.close();
                   }
                   if(rsv!=null)
                   {
                       rsv.close();
                   }

                } catch (SQLException esql) {

                    esql.printStackTrace();

                }

            }




	}

	/**
	 * Keeps tallyexport_details as a single record holding the last export guid and the time of
	 * the last master export. That time is what the ledger query compares against on the next
	 * master export, so a voucher export leaves it as it is.
	 */
	public String updateGUID(Map<String, Object> params) {
		String result="{\"result\":\"Success\"}";
		Connection conn=null;
		PreparedStatement pstmt=null;
		PreparedStatement pstmtSave=null;
		ResultSet rs=null;
		try
		{
			conn=DatabaseUtil.getConnection();
			conn.setAutoCommit(false);
			// Counts the rows to choose between updating the existing record and inserting the
			// first one.
			pstmt=conn.prepareStatement("select count('x') cnt from tallyexport_details");
			rs=pstmt.executeQuery();
			if(rs.next()&&rs.getInt("cnt")>0)
			{
				// The update has no where clause and rewrites every row. setBoolean feeds the
				// if(): true for type "1" sets the time to now(), and false keeps the stored time.
				pstmtSave=conn.prepareStatement("update tallyexport_details set td_guid=?,td_masterupdatedt=if(?,now(),td_masterupdatedt)");
				pstmtSave.setString(1,(String)params.get("guid"));
				pstmtSave.setBoolean(2,"1".equals(params.get("type")));
				pstmtSave.executeUpdate();
			}
			else
			{
				// The first record gets branch code 1, with a time of now() for a master export or
				// null for a voucher export. A null time makes the next ledger query compare
				// against now().
				pstmtSave=conn.prepareStatement("insert into tallyexport_details (td_guid,td_masterupdatedt,td_branchcode) values(?,if(?,now(),null),1)");
				pstmtSave.setString(1,(String)params.get("guid"));
				pstmtSave.setBoolean(2,"1".equals(params.get("type")));
				pstmtSave.executeUpdate();

			}
			rs.close();
			pstmt.close();
			rs = null;
            // Commits the guid and the time together on this method's own connection.
            conn.commit();
            System.out.println("Group Master record XML Successfully completed");
		}
		catch(Exception ex)
		{
			try {
				if(conn!=null)
					conn.rollback();
			} catch (SQLException esql) {

				esql.printStackTrace();

			}
			ex.printStackTrace();
			result = "{\"result\":\"Error\",\"message\":\"Error while GenerateXML\"}";
		}
		finally
		{
			try {
				if(conn!=null)
					conn.close();
				if(pstmt!=null)
					pstmt.close();
				if(pstmtSave!=null)
					pstmtSave.close();
			} catch (SQLException esql) {

				esql.printStackTrace();

			}
		}
		return result;
	}

	/**
	 * Returns a JSON object holding the guid of the first tallyexport_details row, or an empty
	 * object when the table has no rows.
	 */
	public String getGUID(String code) {
		StringWriter writer=null;
		PreparedStatement pstmt=null;
		ResultSet rs=null;
		Connection conn=null;
		try
		{

		conn=DatabaseUtil.getConnection();
		writer = new StringWriter();
		JsonFactory factory = new JsonFactory();
		JsonGenerator generator = factory.createJsonGenerator(writer);
		generator.writeStartObject();
		pstmt=conn.prepareStatement("select td_guid from tallyexport_details");
		rs=pstmt.executeQuery();
		if(rs.next())
			AjaxResponseUtil.writeField(generator, "guid", rs.getString("td_guid"), null);
		generator.writeEndObject();
		generator.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(conn!=null)
					conn.close();
				if(pstmt!=null)
					pstmt.close();
				if(rs!=null)
					rs.close();
			}
			catch(SQLException esql)
			{
				esql.printStackTrace();
			}
		}
		return writer.toString();
	}
	/**
	 * Creates a new exporter on each call, so the map, formatters and counter start fresh for
	 * every caller that uses this method.
	 */
	public static TallyExporter getInstance()
	{
	return new TallyExporter();
	}
}
