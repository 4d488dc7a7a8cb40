/*
 * STAND-IN for the pharmacy's sales-order service, another program that this back end calls
 * (PrescriptionApp.confirmMedicines). Not part of the product.
 *
 * Run: java stubs/SalesOrderStub.java   (JDK only, no dependencies)
 * Listens on localhost:9090. POST /Fruits/service/salesorder/itemrequest with the form field
 * data={"operation":"ADD","savedata":{...,"ordergrid_data":[...]}} keeps the order with its lines
 * under a new number and answers {"result":"Success","key":"<order number>"}.
 * Each order kept is also printed to standard output as "Order <number>: <data>".
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SalesOrderStub {

	private static final Map<Integer, String> orders = new TreeMap<Integer, String>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 9090), 0);
		server.createContext("/Fruits/service/salesorder/itemrequest", SalesOrderStub::handle);
		server.start();
		System.out.println("Sales-order stand-in listening on http://localhost:9090/Fruits/service/salesorder/itemrequest");
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		String answer;
		if ("POST".equals(exchange.getRequestMethod())) {
			String data = null;
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String field : body.split("&")) {
				if (field.startsWith("data=")) {
					data = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
				}
			}
			if (data == null || !data.contains("\"ordergrid_data\"")) {
				answer = "{\"result\":\"Failed\",\"message\":\"no order data\"}";
			} else {
				int key = orders.size() + 1;
				orders.put(key, data);
				System.out.println("Order " + key + ": " + data);
				answer = "{\"result\":\"Success\",\"key\":\"" + key + "\"}";
			}
		} else {
			answer = "{\"result\":\"Failed\",\"message\":\"POST only\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
