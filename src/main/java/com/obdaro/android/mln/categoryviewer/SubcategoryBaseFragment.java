package com.obdaro.android.mln.categoryviewer;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.squareup.otto.Bus;

/**
 * Base fragment for {@link com.obdaro.android.mln.content.data.Subcategory}.  Its purpose is to manage the
 * category and subcategory identifiers we are working with and to announce on the content bus when the
 * subcategory becomes visible.  Each subcategory has certain things to do to retrieve and display articles.
 */
public abstract class SubcategoryBaseFragment extends Fragment{
    public static final String TAG = SubcategoryBaseFragment.class.getSimpleName();
    /**
     * The same keys are used for the fragment arguments and for the saved instance state.
     */
    public static final String CAT_ID_KEY = SubcategoryBaseFragment.class.getCanonicalName() + ".CAT_ID";
    public static final String SUBCAT_ID_KEY = SubcategoryBaseFragment.class.getCanonicalName() + ".SUBCAT_ID";

    private String mCategoryId;
    private String mSubcategoryId;
    private boolean mIsConfigured = false;
    private boolean mIsVisible = false;

    /**
     * @param catId the id of the category this fragment will be associated with
     * @param subCatId the id of the subcategory this fragment will be associated with
     * @return a bundle containing the eventual arguments for this fragment
     */
    public static Bundle createArguments(String catId, String subCatId){
        Bundle args = new Bundle();
        args.putString(CAT_ID_KEY, catId);
        args.putString(SUBCAT_ID_KEY, subCatId);
        return args;
    }

    protected String getCategoryId() {
        return mCategoryId;
    }

    protected String getSubcategoryId() {
        return mSubcategoryId;
    }

    protected boolean isVisibleToUser() {
        return mIsVisible;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //restore the ids from the saved state if present, otherwise from the arguments
        if(savedInstanceState != null && !savedInstanceState.isEmpty()){
            mCategoryId = savedInstanceState.getString(CAT_ID_KEY);
            mSubcategoryId = savedInstanceState.getString(SUBCAT_ID_KEY);
        }else{
            Bundle args = getArguments();
            // Without saved state the fragment needs arguments, otherwise checkNotNull throws
            // NullPointerException. Use createArguments to build them.
            Preconditions.checkNotNull(args, "You must create this fragment with arguments");
            mCategoryId = args.getString(CAT_ID_KEY);
            mSubcategoryId = args.getString(SUBCAT_ID_KEY);
        }
        //flag us as ready to be visible when needed
        if(mCategoryId != null && mSubcategoryId != null){
            // An unconfigured fragment never posts a visibility event.
            mIsConfigured = true;
        }else{
            mIsConfigured = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only syncs the flag. Posting the event happens in setUserVisibleHint alone.
        mIsVisible = getUserVisibleHint();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(CAT_ID_KEY,mCategoryId);
        outState.putString(SUBCAT_ID_KEY,mSubcategoryId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // If this runs before onCreate, mIsConfigured is still false and no event is posted. The
        // event is posted again every time the hint turns true.
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisible = isVisibleToUser;
        if(mIsConfigured && mIsVisible){
            contentBecomesVisible();
        }
    }

    /**
     * Called when a configured fragment becomes visible to the user.  Posts a
     * {@link SubcategoryVisibleEvent} on the content bus.
     */
    protected void contentBecomesVisible(){
        Log.d(TAG,"becomeVisiable "+mCategoryId+" : "+mSubcategoryId+" -> "+mIsVisible);
        // The fragment must be attached to a ViewCategoryActivity. A detached fragment gets a null
        // activity here.
        Bus contentBus = ((ViewCategoryActivity)getActivity()).getContentBus();
        SubcategoryVisibleEvent subcatEvent = SubcategoryVisibleEvent.builder()
                .categoryId(getCategoryId())
                .subcatId(getSubcategoryId())
                .subcatType(getSubcatType())
                .build();
        contentBus.post(subcatEvent);
    }

    /**
     * Throws instead of returning null when the fragment is not attached.
     */
    protected ListeningExecutorService getApplicationExecutor(){
        Activity activity = getActivity();
        if(activity == null){
            throw new RuntimeException("Cannot access activity because we are not attached");
        }
        // The application context must be a MobileLocalNews, or the cast fails.
        MobileLocalNews mln = (MobileLocalNews) activity.getApplicationContext();
        return mln.getSharedExecutor();
    }
    /**
     * @return the type of subcategory this fragment displays
     */
    protected abstract Subcategory.SubcategoryType getSubcatType();
}
