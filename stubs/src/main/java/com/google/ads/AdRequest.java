// Stand-in for the legacy AdMob SDK (com.google.ads): ad request targeting.
package com.google.ads;

public class AdRequest {

    public enum Gender {
        UNKNOWN, MALE, FEMALE
    }
}
