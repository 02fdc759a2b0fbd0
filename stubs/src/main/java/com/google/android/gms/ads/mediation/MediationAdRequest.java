// Stand-in for the Google Mobile Ads SDK (Play services): the targeting a mediated network receives.
package com.google.android.gms.ads.mediation;

import java.util.Date;
import java.util.Set;

public interface MediationAdRequest {

    Date getBirthday();

    int getGender();

    Set<String> getKeywords();
}
