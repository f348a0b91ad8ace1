package com.didi.passenger.net;

public class ApiConfig {
	public static String baseUrl = "http://api.example/api/v1/";
	public static int userType = 0;
	public static String token = "";
	public static String phone = "";
	public static int cityId = 0;
}
