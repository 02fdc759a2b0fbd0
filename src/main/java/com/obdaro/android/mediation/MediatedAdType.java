/*
 * Maps mediated ad formats to numeric string ids and back. A map built from every constant lets
 * `instance` look an id up, giving null when the id is unknown.
 */
package com.obdaro.android.mediation;

import java.util.EnumSet;
import java.util.HashMap;

public enum MediatedAdType {
	
	BANNER ("1"),
	RECTANGLE ("2"),
	LEADERBOARD ("3"),
	INTERSTITIAL ("4");
	
	private static final HashMap<String, MediatedAdType> vList = new HashMap<String, MediatedAdType>();
	
	static {
	    for (MediatedAdType s : EnumSet.allOf(MediatedAdType.class)) {
	      vList.put(s.getId(), s);
	    }
	  }
	
	private String id;
	
	MediatedAdType(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
	
	public static MediatedAdType instance(String value) {
		return vList.get(value);
	}
	

}
