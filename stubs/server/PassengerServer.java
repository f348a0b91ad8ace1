/*
 * Small working replacement for the taxi service the passenger pages talk to, and for the place
 * search they ask for address suggestions. It keeps drivers, codes and orders in memory.
 *
 * Settings (system properties): port; validate (true makes orders need a bound phone); jumpout;
 * outbox (file the verification codes are written to, one "phone code" line each, instead of
 * sending a text message); photo (the picture served for every driver).
 *
 * Rules: a free driver takes an order when he is within 2 km of the passenger, plus 1 km for
 * each 5 of tip. On every status poll after that he drives 0.5 km closer, and he is free again
 * once he has arrived.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PassengerServer {

	static class Driver {
		String id, name, phone, serial, company, license;
		double lat, lng;
		int orderCount, goodCount;
		boolean busy;

		Driver(String id, String name, double lat, double lng) {
			this.id = id;
			this.name = name;
			this.lat = lat;
			this.lng = lng;
			phone = "1380000" + id;
			serial = "FW" + id;
			company = "首汽出租";
			license = "京B" + id + "T";
		}
	}

	static class Order {
		String phone, from, to, comment;
		double lat, lng;
		int tip, status;
		Driver driver;
	}

	static final List<Driver> drivers = new ArrayList<Driver>();
	static final Map<String, String> sentCodes = new HashMap<String, String>();
	static final Map<String, String> boundPhones = new HashMap<String, String>();
	static final Map<String, Order> orders = new HashMap<String, Order>();
	static final Map<String, double[]> places = new LinkedHashMap<String, double[]>();
	static int taken;
	static final Random random = new Random();

	public static void main(String[] args) throws IOException {
		if (System.getProperty("outbox") != null) {
			// Codes from an earlier run are no longer valid here.
			Files.deleteIfExists(Paths.get(System.getProperty("outbox")));
		}
		drivers.add(new Driver("1001", "王师傅", 39.920, 116.404));
		drivers.add(new Driver("1002", "李师傅", 39.906, 116.404));
		drivers.add(new Driver("1003", "张师傅", 39.915, 116.424));
		drivers.add(new Driver("1004", "赵师傅", 39.930, 116.390));
		drivers.add(new Driver("1005", "刘师傅", 39.915, 116.480));
		places.put("天安门广场", new double[] { 39.903, 116.397 });
		places.put("天坛公园", new double[] { 39.882, 116.406 });
		places.put("王府井大街", new double[] { 39.914, 116.411 });
		places.put("北京站", new double[] { 39.902, 116.427 });
		places.put("北京西站", new double[] { 39.894, 116.321 });
		places.put("首都机场", new double[] { 40.080, 116.603 });
		places.put("798艺术区", new double[] { 39.984, 116.495 });

		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.getInteger("port", 18089)), 0);
		server.createContext("/", PassengerServer::handle);
		server.start();
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] body;
		synchronized (PassengerServer.class) {
			if (name.equals("GetDriverPhoto")) {
				body = findDriver(q.get("driverId")) == null ? null
						: Files.readAllBytes(Paths.get(System.getProperty("photo", "stubs/server/driver_photo.png")));
			} else {
				String json = path.equals("/place/search") ? searchPlaces(q) : answer(name, q, exchange);
				body = json == null ? null : json.getBytes(StandardCharsets.UTF_8);
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type",
					name.equals("GetDriverPhoto") ? "image/png" : "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	static String answer(String name, Map<String, String> q, HttpExchange exchange) throws IOException {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("errno", 0);
		switch (name) {
		case "getaroundinfo": {
			double[] at = position(q.get("lat"), q.get("lng"));
			if (at == null) {
				return error(r, 1, "位置无效");
			}
			int count = 0;
			double nearest = -1;
			for (Driver d : drivers) {
				double km = distanceKm(at[0], at[1], d.lat, d.lng);
				if (!d.busy && km <= 5) {
					count++;
					nearest = nearest < 0 ? km : Math.min(nearest, km);
				}
			}
			r.put("driver_num", count);
			if (nearest >= 0) {
				r.put("distance", String.format("%.1f公里", nearest));
			}
			if (!orders.isEmpty()) {
				r.put("rate", taken * 100 / orders.size() + "%");
			}
			return json(r);
		}
		case "getconfig":
			r.put("jumpout_enabled", Boolean.getBoolean("jumpout"));
			r.put("validate_enabled", Boolean.getBoolean("validate"));
			r.put("ROOT_URL", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/api/v1/");
			return json(r);
		case "sendconfirm": {
			String phone = q.get("phone");
			if (!isPhone(phone)) {
				return error(r, 1, "手机号码有误");
			}
			String code = String.format("%04d", random.nextInt(10000));
			sentCodes.put(phone, code);
			String outbox = System.getProperty("outbox");
			PrintWriter text = outbox == null ? new PrintWriter(System.out)
					: new PrintWriter(new FileWriter(outbox, StandardCharsets.UTF_8, true));
			text.println(phone + " " + code);
			text.flush();
			if (outbox != null) {
				text.close();
			}
			return json(r);
		}
		case "bindpassenger": {
			String phone = q.get("phone");
			String code = sentCodes.get(phone);
			if (code == null || !code.equals(q.get("code"))) {
				return error(r, 2, "验证码错误");
			}
			boundPhones.put(phone, code);
			return json(r);
		}
		case "newtxtorder": {
			String phone = q.get("phone");
			double[] at = position(q.get("lat"), q.get("lng"));
			if (!isPhone(phone) || at == null || isEmpty(q.get("from")) || isEmpty(q.get("to"))) {
				return error(r, 1, "订单信息不完整");
			}
			if (Boolean.getBoolean("validate") && !isBound(phone, q.get("code"))) {
				return error(r, 3, "请先验证手机号码");
			}
			Order order = new Order();
			order.phone = phone;
			order.lat = at[0];
			order.lng = at[1];
			order.from = q.get("from");
			order.to = q.get("to");
			order.tip = parseTip(q.get("tip"));
			String orderId = String.valueOf(100000 + orders.size() + 1);
			orders.put(orderId, order);
			places.putIfAbsent(order.from, at);
			r.put("orderId", orderId);
			return json(r);
		}
		case "newrecall": {
			Order order = orders.get(q.get("oid"));
			if (order == null || !order.phone.equals(q.get("phone")) || order.status != 0) {
				return error(r, 4, "订单不存在");
			}
			if (Boolean.getBoolean("validate") && !isBound(order.phone, q.get("code"))) {
				return error(r, 3, "请先验证手机号码");
			}
			order.tip = Math.max(order.tip, parseTip(q.get("tip")));
			return json(r);
		}
		case "GetOrderStatus": {
			Order order = orders.get(q.get("orderId"));
			if (order == null) {
				r.put("orderStatus", 0);
				return error(r, 4, "订单不存在");
			}
			if (order.status == 0) {
				dispatch(order);
			} else if (order.status == 1) {
				drive(order);
			}
			r.put("orderStatus", order.status);
			Driver d = order.driver;
			if (d != null) {
				r.put("driverId", d.id);
				r.put("driverMsisdn", d.phone);
				r.put("driverName", d.name);
				r.put("driverSerial", d.serial);
				r.put("company", d.company);
				r.put("licenseNumber", d.license);
				r.put("verifyMessage", order.from);
				r.put("orderCount", d.orderCount);
				r.put("commentCount", d.goodCount);
				r.put("lng", d.lng);
				r.put("lat", d.lat);
				r.put("type", 1);
			}
			if (order.comment != null) {
				r.put("comment", order.comment);
			}
			return json(r);
		}
		case "PassengerComment": {
			Order order = orders.get(q.get("orderId"));
			if (order == null || order.driver == null || !order.phone.equals(q.get("phone"))) {
				return error(r, 4, "订单不存在");
			}
			if ("1".equals(q.get("commentGread"))) {
				order.driver.goodCount++;
			}
			order.comment = q.get("commentGread") + " " + q.get("commentText");
			System.out.println("comment " + q.get("orderId") + ": " + order.comment);
			return json(r);
		}
		default:
			return null;
		}
	}

	/** The nearest free driver within reach of the order's tip takes it. */
	static void dispatch(Order order) {
		double reach = 2 + order.tip / 5;
		Driver best = null;
		for (Driver d : drivers) {
			double km = distanceKm(order.lat, order.lng, d.lat, d.lng);
			if (!d.busy && km <= reach
					&& (best == null || km < distanceKm(order.lat, order.lng, best.lat, best.lng))) {
				best = d;
			}
		}
		if (best != null) {
			best.busy = true;
			best.orderCount++;
			order.driver = best;
			order.status = 1;
			taken++;
		}
	}

	/** The driver comes 0.5 km closer; within 0.1 km he has arrived. */
	static void drive(Order order) {
		Driver d = order.driver;
		double km = distanceKm(order.lat, order.lng, d.lat, d.lng);
		double part = km <= 0.6 ? 1 : 0.5 / km;
		d.lat += (order.lat - d.lat) * part;
		d.lng += (order.lng - d.lng) * part;
		if (km - 0.5 <= 0.1) {
			order.status = 2;
			d.busy = false;
		}
	}

	static String searchPlaces(Map<String, String> q) {
		String query = q.get("query");
		double[] at = q.get("location") == null ? null : position(q.get("location").split(",")[0],
				q.get("location").substring(q.get("location").indexOf(',') + 1));
		double radiusKm = q.get("radius") == null ? 20 : Double.parseDouble(q.get("radius")) / 1000;
		if (isEmpty(query) || at == null) {
			return "{\"status\":\"INVALID_PARAMETERS\"}";
		}
		StringBuilder results = new StringBuilder();
		for (Map.Entry<String, double[]> place : places.entrySet()) {
			double[] p = place.getValue();
			if (place.getKey().contains(query) && distanceKm(at[0], at[1], p[0], p[1]) <= radiusKm) {
				results.append(results.length() == 0 ? "" : ",").append("{\"name\":").append(quote(place.getKey()))
						.append(",\"location\":{\"lat\":").append(p[0]).append(",\"lng\":").append(p[1]).append("}}");
			}
		}
		return "{\"status\":\"OK\",\"results\":[" + results + "]}";
	}

	static boolean isBound(String phone, String code) {
		return code != null && code.equals(boundPhones.get(phone));
	}

	static boolean isPhone(String phone) {
		return phone != null && phone.matches("1[0-9]{10}");
	}

	static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	static int parseTip(String tip) {
		try {
			return Math.max(0, Integer.parseInt(tip));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double[] position(String lat, String lng) {
		try {
			return new double[] { Double.parseDouble(lat), Double.parseDouble(lng) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	static Driver findDriver(String id) {
		for (Driver d : drivers) {
			if (d.id.equals(id)) {
				return d;
			}
		}
		return null;
	}

	static double distanceKm(double latA, double lngA, double latB, double lngB) {
		double a = Math.toRadians(latA - latB);
		double b = Math.toRadians(lngA - lngB);
		double h = Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(Math.toRadians(latA)) * Math.cos(Math.toRadians(latB)) * Math.pow(Math.sin(b / 2), 2);
		return 2 * Math.asin(Math.sqrt(h)) * 6378.137;
	}

	static String error(Map<String, Object> r, int errno, String message) {
		r.put("errno", errno);
		r.put("errmsg", message);
		return json(r);
	}

	static String json(Map<String, Object> r) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : r.entrySet()) {
			Object v = e.getValue();
			sb.append(sb.length() == 1 ? "" : ",").append(quote(e.getKey())).append(':')
					.append(v instanceof String ? quote((String) v) : String.valueOf(v));
		}
		return sb.append('}').toString();
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
