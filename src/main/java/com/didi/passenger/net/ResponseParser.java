/*
 * Turns JSON response text into simple values: a status code and message, three driver statistics,
 * a de-duplicated list of names, and an order-status map with fixed Item keys. Parsers that take a
 * String catch errors and return partial or default results, while parseNames lets JSONException
 * reach the caller.
 */
package com.didi.passenger.net;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
	public ApiResult parseResult(String jsString) {
		ApiResult response = new ApiResult();
		try {
			JSONObject jsonObject = new JSONObject(jsString);
			// errno is required; if it is missing or the text is not valid JSON, code becomes -1.
			// message stays unset when errmsg is absent or null.
			response.code = jsonObject.getInt("errno");

			if (!jsonObject.isNull("errmsg")) {
				response.message = jsonObject.getString("errmsg");
			}
		} catch (JSONException e) {
			response.code = -1;
			e.printStackTrace();
		}

		return response;
	}

	public String[] parseDriverStats(String jsString) {
		// Slots hold driver_num, distance and rate in that order; a missing or null key leaves its
		// slot null.
		String[] stats = new String[3];
		try {
			JSONObject jsonObject = new JSONObject(jsString);
			if (!jsonObject.isNull("driver_num")) {
				stats[0] = jsonObject.getString("driver_num");
			}

			if (!jsonObject.isNull("distance")) {
				stats[1] = jsonObject.getString("distance");
			}

			if (!jsonObject.isNull("rate")) {
				stats[2] = jsonObject.getString("rate");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stats;
	}

	public ArrayList<String> parseNames(JSONArray array) throws JSONException {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			String name = obj.getString("name");
			// The contains check is a linear scan, which keeps first-seen order at a cost
			// quadratic in the array length.
			if (!names.contains(name)) {
				names.add(name);
			}
		}
		return names;
	}

	public HashMap<String, Object> parseOrderStatus(String resultStr) {
		HashMap<String, Object> statusMap = new HashMap<String, Object>();

		try {
			JSONObject statusJson = new JSONObject(resultStr);

			int resCode = statusJson.getInt("errno");
			statusMap.put("ItemRescode", resCode);
			int orderStatus = statusJson.getInt("orderStatus");
			statusMap.put("ItemOrderStatus", orderStatus);
			// Driver fields are read only for a positive orderStatus. Every get runs before any
			// put, so one missing field leaves only ItemRescode and ItemOrderStatus in the map;
			// verifyMessage alone is optional and may be stored as null.
			if (orderStatus > 0) {
				String driverId = statusJson.getString("driverId");
				String driverMsisdn = statusJson
						.getString("driverMsisdn");
				String driverName = statusJson.getString("driverName");
				String driverSerial = statusJson
						.getString("driverSerial");
				String company = statusJson.getString("company");
				String licenseNumber = statusJson
						.getString("licenseNumber");
				String verifyMessage = statusJson
						.optString("verifyMessage", null);
				String orderCount = statusJson.getString("orderCount");
				String commentCount = statusJson
						.getString("commentCount");
				String lng = statusJson.getString("lng");
				String lat = statusJson.getString("lat");
				int type = statusJson.getInt("type");
				statusMap.put("ItemDriverId", driverId);
				statusMap.put("ItemDriverMsisdn", driverMsisdn);
				statusMap.put("ItemDriverName", driverName);
				statusMap.put("ItemDriverSerial", driverSerial);
				statusMap.put("ItemCompany", company);
				statusMap.put("ItemLicenseNumber", licenseNumber);
				statusMap.put("ItemOrderCount", orderCount);
				statusMap.put("ItemCommentCount", commentCount);
				statusMap.put("ItemLng", lng);
				statusMap.put("ItemLat", lat);
				statusMap.put("ItemVerifyMessage", verifyMessage);
				statusMap.put("ItemType", type);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return statusMap;

	}
}
