/*
 * Analytics account id and the host prefix for tracked widget page paths.
 */
package com.renridex.ivi365;

public class Config {
	public static final String CONFIG_GA_PROPERTY     = "UA-XXXXXXXX-X";	
	public static final String CONFIG_GA_SERVER       = "portal.clinic.example";

}
