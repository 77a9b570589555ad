package com.dordetix.surgerytracker.main;

/** 
 * Automatically generated file. DO NOT MODIFY 
 */ 
public final class BuildConfig { 
    public final static boolean DEBUG = Boolean.parseBoolean("false"); 
    public final static String APPLICATION_ID = "com.dordetix.surgerytracker.main"; 
    public final static String BUILD_TYPE = "release"; 
    public final static String FLAVOR = "play"; 
    public final static int VERSION_CODE = 10103; 
    public final static String VERSION_NAME = "1.1.03"; 
}
