package com.didi.passenger.net;

public class ApiConfig {
	public static String baseUrl = System.getProperty("passenger.baseUrl", "http://api.example/api/v1/");
	public static String placeSearchUrl = System.getProperty("passenger.placeSearchUrl", "http://api.map.baidu.com/place/search?");
	public static int userType = 0;
	public static String token = "";
	public static String phone = "";
	public static int cityId = 0;
}
