/*
 * Builds the tester screen listing apps supplied by the hosting TesterAppSelectionActivity, moving
 * the app whose id was last saved in shared preferences to the top. A text watcher swaps in a new
 * adapter holding only the apps whose names contain the search text, once that text has at least
 * two characters. Tapping an app saves its id as the last used one, starts LoadingActivity with
 * that id and finishes the host activity. The settings button swaps in AdvancedSettingsFragment,
 * and the keyboard is hidden on pause.
 */
package com.obdaro.android.mln.tester;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.frontpage.LoadingActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment that displays a list of apps with clickable links, the last used app first.
 * Also includes advanced settings button and search bar for 
 * narrowing down which app to open
 */
public class AppSelectionFragment extends Fragment {
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View result = inflater.inflate(R.layout.tester_app_list_layout, container, false);
		// The cast means this fragment only works inside TesterAppSelectionActivity; any other
		// host throws ClassCastException.
		final TesterAppSelectionActivity activity =(TesterAppSelectionActivity)getActivity();
		// The reordering below removes from and inserts into this same list object, so the list
		// handed back must be mutable.
		final List<AppInfo> apps = activity.getAppInfoList();
		final ListView appList = (ListView)result.findViewById(R.id.app_list);
		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity());
		final String prevAppId = prefs.getString(TesterAppSelectionActivity.LAST_USED_APP_ID_KEY, null);
		if(prevAppId != null){
			AppInfo prevApp = null;
			Iterator<AppInfo> appInfoItr = apps.iterator();
			// The loop keeps going after a match, so every entry with that id is removed and only
			// the last one is put back; for ids [a, b, c] with c saved, the list becomes [c, a,
			// b].
			while(appInfoItr.hasNext()){
				final AppInfo ai = appInfoItr.next();
				if(prevAppId.equals(ai.getId())){
					prevApp = ai;
					appInfoItr.remove();
				}
			}
			// If the saved id matches no app, the order stays as it was.
			if(prevApp != null){
				apps.add(0,prevApp);
			}
		}
		final List<AppInfo> baseApps = apps;
		final String lastAppId = prevAppId;
		AppInfoAdapter adapter = new AppInfoAdapter(getActivity(), baseApps, lastAppId);
		appList.setAdapter(adapter);
		final EditText searchEditText = (EditText)result.findViewById(R.id.search);
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			      int textlength=searchEditText.getText().length();
			      List<AppInfo> reducedList = new ArrayList<AppInfo>(baseApps.size());
			     
			       // Empty or one-character text shows the full list, so "n" changes nothing while
			       // "ne" filters.
			       if(textlength > 1){
			    	reducedList.clear();
			    	
				    String searchText = searchEditText.getText().toString();
	                for (int i = 0; i < baseApps.size(); i++) 
				              		
				    {        
				          final String curAppName = baseApps.get(i).getName();
				          // Apps with a null name never match, and both sides are lowercased so
				          // matching ignores case.
				          if (curAppName != null && curAppName.toLowerCase().contains(searchText.toLowerCase()))
				    		  {
				                    reducedList.add(baseApps.get(i));                
				                  
				              }
				          }
	                // Each keystroke past the threshold builds a fresh filtered list and adapter
	                // from baseApps, so earlier filters never narrow later ones.
	                final AppInfoAdapter newAdapter = new AppInfoAdapter(getActivity(), reducedList, lastAppId);
	                appList.setAdapter(newAdapter);
			       } else {
			    	// search too short, show the full list again
			    	appList.setAdapter(new AppInfoAdapter(getActivity(), baseApps, lastAppId));
			       }
			    
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The flag belongs to this listener, so it blocks a second tap only for as long as
			// this view lives.
			private boolean selected = false;
			@Override
			public void onItemClick(final AdapterView<?> adapter, final View selectedView,
										final int position, final long id) {
				if(selected){ // prevent two intents before activity destroyed
					return;
				}
				// Set before any work so a quick double tap cannot launch LoadingActivity twice.
				selected = true;
				final Context context = selectedView.getContext();
				final AppInfo selectedApp = (AppInfo)adapter.getItemAtPosition(position);
				SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(TesterAppSelectionActivity.LAST_USED_APP_ID_KEY,
						selectedApp.getId());
				// commit writes synchronously, so the new id is stored before the host activity
				// finishes.
				editor.commit();
				final Intent i = new Intent(context, LoadingActivity.class);
				i.putExtra(LoadingActivity.EXTRA_SELECTED_APP_ID, selectedApp.getId());
	            context.startActivity(i);
	            // Finishing the host means Back from the loading screen does not return to this
	            // list.
	            AppSelectionFragment.this.getActivity().finish();
			}
		});
		final ImageButton advSettingsButton = (ImageButton) result.findViewById(R.id.advanced_settings);
		advSettingsButton.setOnClickListener(new View.OnClickListener() {
			 @Override
	         public void onClick(final View v) {
				 final FragmentTransaction tx = getFragmentManager().beginTransaction();
		         tx.replace(R.id.tester_content, new AdvancedSettingsFragment());
		         tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		         // Putting the replacement on the back stack lets Back bring the app list back.
		         tx.addToBackStack("settings");
		         tx.commit();
			 }
			});
		return result;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// dismiss keyboard
		InputMethodManager imm = (InputMethodManager)
				getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The token comes from this fragment's root view, which closes whatever keyboard the
		// search field opened.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	

}
