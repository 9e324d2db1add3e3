package com.calrenor.mobile.tracker;

// Server addresses. The base comes from the system property "tracker.server" (no trailing slash).
public class Variable {
    static String SERVER = System.getProperty("tracker.server", "http://tracker-host.example");

    public static String URL_LOGIN = SERVER + "/login?";
    public static String URL_Report = SERVER + "/report?";
    public static String URL_Tracklog = SERVER + "/tracklog?";
    public static String URL_SendLog = SERVER + "/sendlog?";
}
