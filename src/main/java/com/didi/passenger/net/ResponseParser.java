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
			if (!names.contains(name)) {
				names.add(name);
			}
		}
		return names;
	}

	public HashMap<String, Object> parseOrderStatus(String resultStr) {
		HashMap<String, Object> getOrderStatusMap = new HashMap<String, Object>();

		try {
			JSONObject getOrderStatusJson = new JSONObject(resultStr);

			int resCode = getOrderStatusJson.getInt("errno");
			getOrderStatusMap.put("ItemRescode", resCode);
			int orderStatus = getOrderStatusJson.getInt("orderStatus");
			getOrderStatusMap.put("ItemOrderStatus", orderStatus);
			if (orderStatus > 0) {
				String driverId = getOrderStatusJson.getString("driverId");
				String driverMsisdn = getOrderStatusJson
						.getString("driverMsisdn");
				String driverName = getOrderStatusJson.getString("driverName");
				String driverSerial = getOrderStatusJson
						.getString("driverSerial");
				String company = getOrderStatusJson.getString("company");
				String licenseNumber = getOrderStatusJson
						.getString("licenseNumber");
				String verifyMessage = getOrderStatusJson
						.optString("verifyMessage", null);
				String orderCount = getOrderStatusJson.getString("orderCount");
				String commentCount = getOrderStatusJson
						.getString("commentCount");
				String lng = getOrderStatusJson.getString("lng");
				String lat = getOrderStatusJson.getString("lat");
				int type = getOrderStatusJson.getInt("type");
				getOrderStatusMap.put("ItemDriverId", driverId);
				getOrderStatusMap.put("ItemDriverMsisdn", driverMsisdn);
				getOrderStatusMap.put("ItemDriverName", driverName);
				getOrderStatusMap.put("ItemDriverSerial", driverSerial);
				getOrderStatusMap.put("ItemCompany", company);
				getOrderStatusMap.put("ItemLicenseNumber", licenseNumber);
				getOrderStatusMap.put("ItemOrderCount", orderCount);
				getOrderStatusMap.put("ItemCommentCount", commentCount);
				getOrderStatusMap.put("ItemLng", lng);
				getOrderStatusMap.put("ItemLat", lat);
				getOrderStatusMap.put("ItemverifyMessage", verifyMessage);
				getOrderStatusMap.put("ItemType", type);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return getOrderStatusMap;

	}
}
