/*
 * Holds mutable static settings shared across the app; both URLs can be overridden through system
 * properties and otherwise fall back to built-in defaults.
 */
package com.didi.passenger.net;

public class ApiConfig {
	public static String baseUrl = System.getProperty("passenger.baseUrl", "http://api.example/api/v1/");
	public static String placeSearchUrl = System.getProperty("passenger.placeSearchUrl", "http://api.map.baidu.com/place/search?");
	public static int currentPage = 0;
	public static String longitude = "";
	public static String latitude = "";
	public static int expiredWaits = 0;
}
