/*
 * Maps each device kind to a short numeric string id and back. The static block fills the lookup
 * map from every constant, so `instance` returns the constant for an id, or null for an unknown
 * one.
 */
package com.obdaro.android.common.ads;

import java.util.EnumSet;
import java.util.HashMap;

public enum DeviceType {

	ANDROID("1"),
	MOBILE_WEB("2"),
	WEB("3"),
	SIMPLE_WAP("4"),
	BASIC_WAP("5"),
	MICROSOFT("6"),
	IPHONE("7"),
	BLACKBERRY("8"),
	IPAD("9");
	
	private static final HashMap<String, DeviceType> vList = new HashMap<String, DeviceType>();

	static {
	    for (DeviceType s : EnumSet.allOf(DeviceType.class)) {
	      vList.put(s.getId(), s);
	    }
	  }

	private String id;

	DeviceType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public static DeviceType instance(String value) {
		return vList.get(value);
	}
}
