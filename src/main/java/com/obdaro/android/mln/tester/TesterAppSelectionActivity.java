/*
 * Receives the app list handed over by the login screen, keeps it, and shows a fresh app-selection
 * fragment in the content area with a fade. The list is exposed through getAppInfoList.
 */
package com.obdaro.android.mln.tester;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MLNBaseActivity;

import java.util.List;

public class TesterAppSelectionActivity extends MLNBaseActivity {
  private static final String TAG = TesterAppSelectionActivity.class.getSimpleName();
  public static final String LAST_USED_APP_ID_KEY = TesterAppSelectionActivity.class.getSimpleName() + ".LAST_USED_APP_ID_KEY";
  public static final String EXTRA_APP_LIST = TesterAppSelectionActivity.class.getSimpleName() + ".EXTRA_APP_LIST";
  private List<AppInfo> appInfos;




  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The login task puts this extra as a Serializable list; if the extra is missing, this stays
    // null.
    appInfos = (List<AppInfo>) getIntent().getSerializableExtra(EXTRA_APP_LIST);
    setContentView(R.layout.tester_app_selection);
    FragmentTransaction tx = getFragmentManager().beginTransaction();
    AppSelectionFragment fragment = new AppSelectionFragment();
    tx.replace(R.id.tester_content, fragment);
    tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    tx.addToBackStack("AppSelection");
    tx.commit();
  }

  public List<AppInfo> getAppInfoList() {
    return appInfos;
  }
}
