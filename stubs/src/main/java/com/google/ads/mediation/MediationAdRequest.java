// Stand-in for the legacy AdMob SDK (com.google.ads): the targeting a mediated network receives.
package com.google.ads.mediation;

import com.google.ads.AdRequest;

import java.util.Date;
import java.util.Set;

public class MediationAdRequest {

    private final Date mBirthday;
    private final AdRequest.Gender mGender;
    private final Set<String> mKeywords;

    public MediationAdRequest(Date birthday, AdRequest.Gender gender, Set<String> keywords) {
        mBirthday = birthday;
        mGender = gender;
        mKeywords = keywords;
    }

    public Date getBirthday() {
        return mBirthday;
    }

    public AdRequest.Gender getGender() {
        return mGender;
    }

    public Set<String> getKeywords() {
        return mKeywords;
    }
}
