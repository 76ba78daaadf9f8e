/*
 * Stand-in for the GP practice finder web service, which can't be had here. It answers the app's
 * request (POST with "lat" and "lng" in the query) with a JSON array of the practices in its own
 * data file that lie nearest to that point, nearest first. A missing or malformed query gets
 * status 400 and an empty body. Needs the JDK alone:
 *
 *   java stubs/gpservice/GpPracticeFinder.java [port] [data file]
 *
 * (port 8089 and stubs/gp_practices.tsv by default), then store its address under the app's
 * "gp_service" setting, e.g. http://127.0.0.1:8089/
 */
package gpservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GpPracticeFinder {

	/** Columns of the tab-separated data file, after its header line; they are the JSON field names. */
	static final String[] FIELDS = { "Id", "Name", "Address1", "Address2", "Address3", "Address4", "Address5",
			"PostCode", "Telephone", "Lat", "Lng" };
	static final int MOST = 10;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/gp_practices.tsv");
		HttpServer server = start(port, data);
		System.out.println("GP practice finder on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Serves the practices of the data file on the loopback address; port 0 takes a free one. */
	public static HttpServer start(int port, Path data) throws IOException {
		final List<String[]> practices = new ArrayList<String[]>();
		List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			String[] row = line.split("\t", -1);
			if (row.length == FIELDS.length) {
				practices.add(row);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, practices));
		server.start();
		return server;
	}

	static void answer(HttpExchange exchange, List<String[]> practices) throws IOException {
		String body = "";
		int status = 400;
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		if (!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
		} else {
			try {
				body = nearest(practices, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")));
				status = 200;
			} catch (NullPointerException | NumberFormatException e) {
				// no or malformed lat/lng: 400 with an empty body
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The MOST practices nearest to lat/lng as a JSON array; a row whose position is no number is left out. */
	static String nearest(List<String[]> practices, double lat, double lng) {
		List<double[]> found = new ArrayList<double[]>();
		for (int i = 0; i < practices.size(); i++) {
			try {
				double pLat = Double.parseDouble(practices.get(i)[9]);
				double pLng = Double.parseDouble(practices.get(i)[10]);
				found.add(new double[] { distance(lat, lng, pLat, pLng), i });
			} catch (NumberFormatException e) {
				// unusable row
			}
		}
		found.sort(Comparator.comparingDouble(d -> d[0]));
		StringBuilder json = new StringBuilder("[");
		for (int n = 0; n < found.size() && n < MOST; n++) {
			String[] row = practices.get((int) found.get(n)[1]);
			json.append(n == 0 ? "{" : ",{");
			boolean first = true;
			for (int f = 0; f < FIELDS.length; f++) {
				if (row[f].isEmpty()) {
					continue;
				}
				json.append(first ? "" : ",").append('"').append(FIELDS[f]).append("\":");
				json.append(f >= 9 ? row[f].trim() : '"' + row[f].replace("\\", "\\\\").replace("\"", "\\\"") + '"');
				first = false;
			}
			json.append('}');
		}
		return json.append(']').toString();
	}

	/** Great-circle distance in kilometres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}
}
