/*
 * Exposes the prescription module's HTTP endpoints and hands every request to the shared
 * PrescriptionApp instance, returning the JSON text it produces. Login stores the caller's code
 * and login id in the servlet session. The referral and confirmation endpoints later read USER_ID
 * back from that session, so they carry a user id only after a successful login in the same
 * session. GET list endpoints return a StreamingOutput that decodes the query string and lets
 * PrescriptionApp write straight into the response. POST endpoints read the whole JSON body into a
 * map, pass it on, and reply with a fixed error object if any step throws.
 */
package com.mileria.hms.resource;

import com.mileria.hms.master.PrescriptionApp;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.StreamingOutput;
import jakarta.ws.rs.core.UriInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.glassfish.jersey.uri.UriComponent;

/**
 * Holds no state of its own besides the injected request objects; lookups, storage and JSON
 * building all happen in PrescriptionApp, fetched through getInstance on every call.
 */
@Path("prescription")
public class PrescriptionResource {
    /**
     * Injected by the container for the current request and used here only to reach the
     * HttpSession; getSession() creates a session when the caller has none yet.
     */
    @Context HttpServletRequest req;
    @Context HttpServletResponse res;
    /**
     * Checks the form fields userid and password through checkUser and returns its reply to the
     * client as is. The reply is also parsed, so that when its result field is exactly Success the
     * session gets USER_ID from the reply's code field and LOGIN_ID from the submitted userid. Any
     * other result leaves the session untouched but is still returned.
     */
    @Path("/login")
    @POST @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public String login(MultivaluedMap<String,String> formParams,@Context UriInfo uriInfo) {
        String result = "";
        try {
            PrescriptionApp obj = PrescriptionApp.getInstance();
            result = obj.checkUser(formParams.getFirst("userid"),formParams.getFirst("password"));
            // A reply that is not a JSON object makes readValue throw before the session is
            // touched, and the catch then replaces the reply with the error object.
            Map<String, Object> user = new ObjectMapper().readValue(result, new TypeReference<Map<String, Object>>(){});
            // Comparing from the literal side means a missing result key, which gives null, simply
            // fails the test instead of throwing.
            if ("Success".equals(user.get("result"))) {
                // USER_ID keeps whatever Java type Jackson produced for code. Later endpoints cast
                // it to String, so they work only when code arrives as a JSON string.
                req.getSession().setAttribute("USER_ID", user.get("code"));
                req.getSession().setAttribute("LOGIN_ID", formParams.getFirst("userid"));
            }
            
        } catch(Exception e) {
            // A failure in checkUser, in parsing or in session access is written to standard error
            // and reported as a fixed error object with a normal 200 reply, not an HTTP error
            // status.
            e.printStackTrace();
            result = "{\"result\":\"Error Parsing the data\"}";
        }
        return result;
    }
    /**
     * Returns at once. The write method below runs only when Jersey writes the response body, so
     * PrescriptionApp.getAppointments is called at that point, after this method has returned.
     */
    @Path("/appointments")
    @GET @Produces(MediaType.APPLICATION_JSON)
    public StreamingOutput getAppointments(@Context UriInfo uriInfo) {
        StreamingOutput result = new StreamingOutput() {
            @Override public void write(OutputStream out) throws IOException, WebApplicationException {
                try {
                    // The writer wraps the response stream directly, so whatever PrescriptionApp
                    // prints becomes the response body.
                    PrintWriter writer = new PrintWriter(out);
                    // Decodes every query parameter from the full request URI; true turns percent
                    // escapes into plain text. The result is a multimap, so repeated keys keep all
                    // their values, for example ?a=x%20y&a=z gives key a the values "x y" and "z".
                    // PrescriptionApp chooses which keys it reads.
                    MultivaluedMap<String, String> queryParams = UriComponent.decodeQuery(uriInfo.getRequestUri(), true);
                    PrescriptionApp obj = PrescriptionApp.getInstance();
                    obj.getAppointments(queryParams,writer);
                    
                } catch(Exception e) {
                    // The exception is logged and then rethrown wrapped; a WebApplicationException
                    // built from a cause carries status 500.
                    e.printStackTrace();
                    throw new WebApplicationException(e);
                }
            }
        };
        return result;
    }
    /**
     * Reads a JSON object from the body, adds the session's USER_ID under userid, and passes the
     * map to referDoctor. A userid sent by the client is overwritten by the session value, and
     * without a login it becomes null.
     */
    @Path("/referdoc")
    @POST @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public String referOtherDoctor(InputStream data) {
        String result = "";
        StringBuilder dataBuilder = new StringBuilder();
        try {
            // The body is decoded as UTF-8 whatever charset the request declares. readLine drops
            // line terminators, so the text is rebuilt as a single line before parsing.
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            String line = null;
            while ((line = reader.readLine()) != null) {
                dataBuilder.append(line);
            }
            // Only the body length is logged, never its content.
            System.out.println("Data Received: " + dataBuilder.length() + " characters");
            // A missing attribute yields null, which the cast lets through; a value that is not a
            // String makes the cast throw, and the call ends with the error object.
            String userID = (String)req.getSession().getAttribute("USER_ID");
            ObjectMapper mapper = new ObjectMapper();
            // The body must be a JSON object. An empty body, an array, a bare value or malformed
            // text makes readValue throw and produces the error reply.
            Map<String, Object> jsonMap = mapper.readValue(dataBuilder.toString(), new TypeReference<Map<String, Object>>(){});
            jsonMap.put("userid",userID);
            PrescriptionApp obj = PrescriptionApp.getInstance();
            // The reply text comes entirely from referDoctor and is returned without being
            // checked.
            result = obj.referDoctor(jsonMap);
            
        } catch(Exception e) {
            e.printStackTrace();
            result = "{\"result\":\"Error Parsing the data\"}";
        }
        return result;
    }
    /**
     * Uses the same deferred streaming as getAppointments but delegates to getDoctorBU, passing
     * the decoded query map unfiltered.
     */
    @Path("/doctorbu")
    @GET @Produces(MediaType.APPLICATION_JSON)
    public StreamingOutput getDoctorBU(@Context UriInfo uriInfo) {
        StreamingOutput result = new StreamingOutput() {
            @Override public void write(OutputStream out) throws IOException, WebApplicationException {
                try {
                    PrintWriter writer = new PrintWriter(out);
                    // The query is decoded from the raw URI when write runs, not when the method
                    // is called, so the UriInfo captured by the anonymous class must still
                    // describe this request at that time.
                    MultivaluedMap<String, String> queryParams = UriComponent.decodeQuery(uriInfo.getRequestUri(), true);
                    PrescriptionApp obj = PrescriptionApp.getInstance();
                    obj.getDoctorBU(queryParams,writer);
                    
                } catch(Exception e) {
                    // Logged and wrapped so that Jersey, not this method, turns the failure into
                    // an error response.
                    e.printStackTrace();
                    throw new WebApplicationException(e);
                }
            }
        };
        return result;
    }
    /**
     * Streams the result of getDoctorBUItems. Which query keys are required, and what happens when
     * they are missing, is decided by PrescriptionApp.
     */
    @Path("/doctorbuitems")
    @GET @Produces(MediaType.APPLICATION_JSON)
    public StreamingOutput getDoctorBUItems(@Context UriInfo uriInfo) {
        StreamingOutput result = new StreamingOutput() {
            @Override public void write(OutputStream out) throws IOException, WebApplicationException {
                try {
                    PrintWriter writer = new PrintWriter(out);
                    MultivaluedMap<String, String> queryParams = UriComponent.decodeQuery(uriInfo.getRequestUri(), true);
                    PrescriptionApp obj = PrescriptionApp.getInstance();
                    // PrescriptionApp writes the JSON into the writer itself; this method adds
                    // nothing to the body.
                    obj.getDoctorBUItems(queryParams,writer);
                    
                } catch(Exception e) {
                    e.printStackTrace();
                    throw new WebApplicationException(e);
                }
            }
        };
        return result;
    }
    /**
     * Streams the result of getPatientTests, built from the decoded query parameters in the same
     * deferred way as the other GET lists.
     */
    @Path("/patienttests")
    @GET @Produces(MediaType.APPLICATION_JSON)
    public StreamingOutput getPatientTests(@Context UriInfo uriInfo) {
        StreamingOutput result = new StreamingOutput() {
            @Override public void write(OutputStream out) throws IOException, WebApplicationException {
                try {
                    PrintWriter writer = new PrintWriter(out);
                    MultivaluedMap<String, String> queryParams = UriComponent.decodeQuery(uriInfo.getRequestUri(), true);
                    PrescriptionApp obj = PrescriptionApp.getInstance();
                    // All query parameters go through unchanged; a repeated key arrives as a list
                    // with every value.
                    obj.getPatientTests(queryParams,writer);
                    
                } catch(Exception e) {
                    e.printStackTrace();
                    throw new WebApplicationException(e);
                }
            }
        };
        return result;
    }
    /**
     * Streams the result of getPatientMedicines; the work happens only when the response body is
     * written.
     */
    @Path("/patientmedicines")
    @GET @Produces(MediaType.APPLICATION_JSON)
    public StreamingOutput getPatientMedicines(@Context UriInfo uriInfo) {
        StreamingOutput result = new StreamingOutput() {
            @Override public void write(OutputStream out) throws IOException, WebApplicationException {
                try {
                    PrintWriter writer = new PrintWriter(out);
                    MultivaluedMap<String, String> queryParams = UriComponent.decodeQuery(uriInfo.getRequestUri(), true);
                    PrescriptionApp obj = PrescriptionApp.getInstance();
                    // PrescriptionApp receives the full decoded multimap and writes the result
                    // directly to the response stream.
                    obj.getPatientMedicines(queryParams,writer);
                    
                } catch(Exception e) {
                    e.printStackTrace();
                    throw new WebApplicationException(e);
                }
            }
        };
        return result;
    }
    /**
     * Streams the result of getDoctors from the decoded query parameters.
     */
    @Path("/doctors")
    @GET @Produces(MediaType.APPLICATION_JSON)
    public StreamingOutput getDoctors(@Context UriInfo uriInfo) {
        StreamingOutput result = new StreamingOutput() {
            @Override public void write(OutputStream out) throws IOException, WebApplicationException {
                try {
                    PrintWriter writer = new PrintWriter(out);
                    MultivaluedMap<String, String> queryParams = UriComponent.decodeQuery(uriInfo.getRequestUri(), true);
                    PrescriptionApp obj = PrescriptionApp.getInstance();
                    obj.getDoctors(queryParams,writer);
                    
                } catch(Exception e) {
                    e.printStackTrace();
                    throw new WebApplicationException(e);
                }
            }
        };
        return result;
    }
    /**
     * Streams the result of getDoctorVisits. An exception inside write surfaces as a 500 through
     * the wrapped WebApplicationException, not as the error object the POST endpoints return.
     */
    @Path("/doctorvisits")
    @GET @Produces(MediaType.APPLICATION_JSON)
    public StreamingOutput getDoctorVisits(@Context UriInfo uriInfo) {
        StreamingOutput result = new StreamingOutput() {
            @Override public void write(OutputStream out) throws IOException, WebApplicationException {
                try {
                    PrintWriter writer = new PrintWriter(out);
                    MultivaluedMap<String, String> queryParams = UriComponent.decodeQuery(uriInfo.getRequestUri(), true);
                    PrescriptionApp obj = PrescriptionApp.getInstance();
                    obj.getDoctorVisits(queryParams,writer);
                    
                } catch(Exception e) {
                    e.printStackTrace();
                    throw new WebApplicationException(e);
                }
            }
        };
        return result;
    }
    /**
     * Streams the result of getDoctorMedicines from the decoded query parameters.
     */
    @Path("/doctormedicines")
    @GET @Produces(MediaType.APPLICATION_JSON)
    public StreamingOutput getDoctorMedicines(@Context UriInfo uriInfo) {
        StreamingOutput result = new StreamingOutput() {
            @Override public void write(OutputStream out) throws IOException, WebApplicationException {
                try {
                    PrintWriter writer = new PrintWriter(out);
                    MultivaluedMap<String, String> queryParams = UriComponent.decodeQuery(uriInfo.getRequestUri(), true);
                    PrescriptionApp obj = PrescriptionApp.getInstance();
                    obj.getDoctorMedicines(queryParams,writer);
                    
                } catch(Exception e) {
                    e.printStackTrace();
                    throw new WebApplicationException(e);
                }
            }
        };
        return result;
    }
    /**
     * Looks up a patient from the regcode and mobileno query values. A parameter missing from the
     * URL arrives as null and is passed on as null.
     */
    @Path("/searchpatient")
    @GET @Produces(MediaType.APPLICATION_JSON)
    public String searchPatient(@QueryParam("regcode") String regCode,@QueryParam("mobileno") String mobileNO,@Context UriInfo uriInfo) {
        // Starting from {} means an exception thrown by getPatientDetail leaves the reply as an
        // empty JSON object, because the assignment below never happens.
        String result = "{}";
        try {
            PrescriptionApp obj = PrescriptionApp.getInstance();
            result = obj.getPatientDetail(regCode,mobileNO);
            
        } catch(Exception e) {
            // Logged only; the client still gets the {} set above.
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Fetches earlier diagnoses for the given regcode, doctorcode and appid, passing each as given
     * or as null when absent.
     */
    @Path("/prevdiagnose")
    @GET @Produces(MediaType.APPLICATION_JSON)
    public String getPrevDiagnose(@QueryParam("regcode") String regCode,@QueryParam("doctorcode") String docCode,@QueryParam("appid") String appID,@Context UriInfo uriInfo) {
        // Stays {} when getPreviousDiagnose throws, in the same way as searchPatient.
        String result = "{}";
        try {
            PrescriptionApp obj = PrescriptionApp.getInstance();
            result = obj.getPreviousDiagnose(regCode,docCode,appID);
            
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Passes the body map to insertDoctorVisit unchanged. Unlike the referral and confirmation
     * endpoints, it adds no user id from the session.
     */
    @Path("/createvisit")
    @POST @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public String createVisit(InputStream data) {
        String result = "";
        StringBuilder dataBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            String line = null;
            while ((line = reader.readLine()) != null) {
                dataBuilder.append(line);
            }
            System.out.println("Data Received: " + dataBuilder.length() + " characters");
            ObjectMapper mapper = new ObjectMapper();
            // The body must be a JSON object; anything else throws here and the reply becomes the
            // error object.
            Map<String, Object> jsonMap = mapper.readValue(dataBuilder.toString(), new TypeReference<Map<String, Object>>(){});
            PrescriptionApp obj = PrescriptionApp.getInstance();
            result = obj.insertDoctorVisit(jsonMap);
            
        } catch(Exception e) {
            e.printStackTrace();
            result = "{\"result\":\"Error Parsing the data\"}";
        }
        return result;
    }
    /**
     * Sends the body map to getAppointment and returns that call's reply.
     */
    @Path("/gettoken")
    @POST @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public String getToken(InputStream data) {
        String result = "";
        StringBuilder dataBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            String line = null;
            while ((line = reader.readLine()) != null) {
                dataBuilder.append(line);
            }
            System.out.println("Data Received: " + dataBuilder.length() + " characters");
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> jsonMap = mapper.readValue(dataBuilder.toString(), new TypeReference<Map<String, Object>>(){});
            PrescriptionApp obj = PrescriptionApp.getInstance();
            // The map holds Jackson's default types: strings, numbers as Integer, Long or Double,
            // booleans, nested maps and lists.
            result = obj.getAppointment(jsonMap);
            
        } catch(Exception e) {
            e.printStackTrace();
            result = "{\"result\":\"Error Parsing the data\"}";
        }
        return result;
    }
    /**
     * Sends the body map to cancelDoctorVisit unchanged; no session data is added.
     */
    @Path("/cancelvisit")
    @POST @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public String cancelVisit(InputStream data) {
        String result = "";
        StringBuilder dataBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            String line = null;
            while ((line = reader.readLine()) != null) {
                dataBuilder.append(line);
            }
            System.out.println("Data Received: " + dataBuilder.length() + " characters");
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> jsonMap = mapper.readValue(dataBuilder.toString(), new TypeReference<Map<String, Object>>(){});
            PrescriptionApp obj = PrescriptionApp.getInstance();
            result = obj.cancelDoctorVisit(jsonMap);
            
        } catch(Exception e) {
            e.printStackTrace();
            result = "{\"result\":\"Error Parsing the data\"}";
        }
        return result;
    }
    /**
     * Sends the body map to patientInitialStatus and returns its reply.
     */
    @Path("/initialinvestigation")
    @POST @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public String updatePatientInitialStatus(InputStream data) {
        String result = "";
        StringBuilder dataBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            String line = null;
            while ((line = reader.readLine()) != null) {
                dataBuilder.append(line);
            }
            System.out.println("Data Received: " + dataBuilder.length() + " characters");
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> jsonMap = mapper.readValue(dataBuilder.toString(), new TypeReference<Map<String, Object>>(){});
            PrescriptionApp obj = PrescriptionApp.getInstance();
            result = obj.patientInitialStatus(jsonMap);
            
        } catch(Exception e) {
            e.printStackTrace();
            result = "{\"result\":\"Error Parsing the data\"}";
        }
        return result;
    }
    /**
     * Sends the body map to deletePatientPrescription; which keys select the record is decided
     * there.
     */
    @Path("/deleteprescription")
    @POST @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public String deletePrescription(InputStream data) {
        String result = "";
        StringBuilder dataBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            String line = null;
            while ((line = reader.readLine()) != null) {
                dataBuilder.append(line);
            }
            System.out.println("Data Received: " + dataBuilder.length() + " characters");
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> jsonMap = mapper.readValue(dataBuilder.toString(), new TypeReference<Map<String, Object>>(){});
            PrescriptionApp obj = PrescriptionApp.getInstance();
            // An exception from the delete, as well as a parse failure, ends in the same fixed
            // error object.
            result = obj.deletePatientPrescription(jsonMap);
            
        } catch(Exception e) {
            e.printStackTrace();
            result = "{\"result\":\"Error Parsing the data\"}";
        }
        return result;
    }
    /**
     * Sends the body map to deletePatientNotes unchanged.
     */
    @Path("/deletenotes")
    @POST @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public String deletePatientNotes(InputStream data) {
        String result = "";
        StringBuilder dataBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            String line = null;
            while ((line = reader.readLine()) != null) {
                dataBuilder.append(line);
            }
            System.out.println("Data Received: " + dataBuilder.length() + " characters");
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> jsonMap = mapper.readValue(dataBuilder.toString(), new TypeReference<Map<String, Object>>(){});
            PrescriptionApp obj = PrescriptionApp.getInstance();
            result = obj.deletePatientNotes(jsonMap);
            
        } catch(Exception e) {
            e.printStackTrace();
            result = "{\"result\":\"Error Parsing the data\"}";
        }
        return result;
    }
    /**
     * Sends the body map to deletePatientFees unchanged.
     */
    @Path("/deletefees")
    @POST @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public String deletePatientFees(InputStream data) {
        String result = "";
        StringBuilder dataBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            String line = null;
            while ((line = reader.readLine()) != null) {
                dataBuilder.append(line);
            }
            System.out.println("Data Received: " + dataBuilder.length() + " characters");
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> jsonMap = mapper.readValue(dataBuilder.toString(), new TypeReference<Map<String, Object>>(){});
            PrescriptionApp obj = PrescriptionApp.getInstance();
            result = obj.deletePatientFees(jsonMap);
            
        } catch(Exception e) {
            e.printStackTrace();
            result = "{\"result\":\"Error Parsing the data\"}";
        }
        return result;
    }
    /**
     * Sends the body map to deletePatientTests unchanged.
     */
    @Path("/deletetests")
    @POST @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public String deletePatientTests(InputStream data) {
        String result = "";
        StringBuilder dataBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            String line = null;
            while ((line = reader.readLine()) != null) {
                dataBuilder.append(line);
            }
            System.out.println("Data Received: " + dataBuilder.length() + " characters");
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> jsonMap = mapper.readValue(dataBuilder.toString(), new TypeReference<Map<String, Object>>(){});
            PrescriptionApp obj = PrescriptionApp.getInstance();
            result = obj.deletePatientTests(jsonMap);
            
        } catch(Exception e) {
            e.printStackTrace();
            result = "{\"result\":\"Error Parsing the data\"}";
        }
        return result;
    }
    /**
     * Sends the body map to patientPrescription, which saves the prescription.
     */
    @Path("/saveprescription")
    @POST @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public String updatePatientPrescription(InputStream data) {
        String result = "";
        StringBuilder dataBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            String line = null;
            while ((line = reader.readLine()) != null) {
                dataBuilder.append(line);
            }
            System.out.println("Data Received: " + dataBuilder.length() + " characters");
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> jsonMap = mapper.readValue(dataBuilder.toString(), new TypeReference<Map<String, Object>>(){});
            PrescriptionApp obj = PrescriptionApp.getInstance();
            // Every save and delete endpoint reads the body the same way, so the same JSON shape
            // rules apply to all of them.
            result = obj.patientPrescription(jsonMap);
            
        } catch(Exception e) {
            e.printStackTrace();
            result = "{\"result\":\"Error Parsing the data\"}";
        }
        return result;
    }
    /**
     * Sends the body map to patientNotes unchanged.
     */
    @Path("/savenotes")
    @POST @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public String updatePatientNotes(InputStream data) {
        String result = "";
        StringBuilder dataBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            String line = null;
            while ((line = reader.readLine()) != null) {
                dataBuilder.append(line);
            }
            System.out.println("Data Received: " + dataBuilder.length() + " characters");
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> jsonMap = mapper.readValue(dataBuilder.toString(), new TypeReference<Map<String, Object>>(){});
            PrescriptionApp obj = PrescriptionApp.getInstance();
            result = obj.patientNotes(jsonMap);
            
        } catch(Exception e) {
            e.printStackTrace();
            result = "{\"result\":\"Error Parsing the data\"}";
        }
        return result;
    }
    /**
     * Sends the body map to patientFees unchanged.
     */
    @Path("/savefees")
    @POST @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public String updatePatientFees(InputStream data) {
        String result = "";
        StringBuilder dataBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            String line = null;
            while ((line = reader.readLine()) != null) {
                dataBuilder.append(line);
            }
            System.out.println("Data Received: " + dataBuilder.length() + " characters");
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> jsonMap = mapper.readValue(dataBuilder.toString(), new TypeReference<Map<String, Object>>(){});
            PrescriptionApp obj = PrescriptionApp.getInstance();
            result = obj.patientFees(jsonMap);
            
        } catch(Exception e) {
            e.printStackTrace();
            result = "{\"result\":\"Error Parsing the data\"}";
        }
        return result;
    }
    /**
     * Sends the body map to patientTests unchanged.
     */
    @Path("/savetests")
    @POST @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public String updatePatientTests(InputStream data) {
        String result = "";
        StringBuilder dataBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            String line = null;
            while ((line = reader.readLine()) != null) {
                dataBuilder.append(line);
            }
            System.out.println("Data Received: " + dataBuilder.length() + " characters");
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> jsonMap = mapper.readValue(dataBuilder.toString(), new TypeReference<Map<String, Object>>(){});
            PrescriptionApp obj = PrescriptionApp.getInstance();
            result = obj.patientTests(jsonMap);
            
        } catch(Exception e) {
            e.printStackTrace();
            result = "{\"result\":\"Error Parsing the data\"}";
        }
        return result;
    }
    /**
     * Does not forward the map. It picks branchcode, appid and patientcode out of the body and
     * passes them, together with the session USER_ID, as separate arguments in the order branch,
     * appid, user, patient.
     */
    @Path("/confirmtests")
    @POST @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public String confirmClinicalTests(InputStream data) {
        String result = "";
        StringBuilder dataBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            String line = null;
            while ((line = reader.readLine()) != null) {
                dataBuilder.append(line);
            }
            System.out.println("Data Received: " + dataBuilder.length() + " characters");
            String userID = (String)req.getSession().getAttribute("USER_ID");
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> jsonMap = mapper.readValue(dataBuilder.toString(), new TypeReference<Map<String, Object>>(){});
            PrescriptionApp obj = PrescriptionApp.getInstance();
            // Each picked field must be a JSON string or absent, which gives null. A number such
            // as "appid": 42 is parsed as an Integer, so the String cast throws and the reply is
            // the error object.
            result = obj.confirmClinicalTests((String)jsonMap.get("branchcode"),(String)jsonMap.get("appid"),userID,(String)jsonMap.get("patientcode"));
            
        } catch(Exception e) {
            e.printStackTrace();
            result = "{\"result\":\"Error Parsing the data\"}";
        }
        return result;
    }
    /**
     * Works like referOtherDoctor but delegates to confirmMedicines: userid in the body map is set
     * from the session before the call, replacing any value the client sent.
     */
    @Path("/confirmmedicines")
    @POST @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public String confirmMedicines(InputStream data) {
        String result = "";
        StringBuilder dataBuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
            String line = null;
            while ((line = reader.readLine()) != null) {
                dataBuilder.append(line);
            }
            System.out.println("Data Received: " + dataBuilder.length() + " characters");
            String userID = (String)req.getSession().getAttribute("USER_ID");
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> jsonMap = mapper.readValue(dataBuilder.toString(), new TypeReference<Map<String, Object>>(){});
            // Without a login this puts null under userid, and confirmMedicines receives it as is.
            jsonMap.put("userid",userID);
            PrescriptionApp obj = PrescriptionApp.getInstance();
            result = obj.confirmMedicines(jsonMap);
            
        } catch(Exception e) {
            e.printStackTrace();
            result = "{\"result\":\"Error Parsing the data\"}";
        }
        return result;
    }
}
