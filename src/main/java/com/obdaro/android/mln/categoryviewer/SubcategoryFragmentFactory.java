/*
 * Chooses which fragment shows a subcategory based on its type, and supplies a text-only fallback
 * fragment for anything it cannot show. createSubcategoryView is the single entry point. Each
 * supported type maps to a fragment factory method that takes the category id and subcategory id,
 * and some types also pass a path or stream details. A null subcategory, or a type with no case in
 * the switch, ends in UnsupportFragment, which stores the subcategory id in its arguments and
 * displays it.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.categoryviewer.articlestream.SubcategoryArticleStreamFragment;
import com.obdaro.android.mln.categoryviewer.webfragments.TrafficWebViewFragment;
import com.obdaro.android.mln.categoryviewer.webfragments.WeatherWebViewFragment;
import com.obdaro.android.mln.categoryviewer.webfragments.WebViewFragment;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.radio.RadioFragment;
import com.obdaro.android.mln.weather.radar.RadarFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class SubcategoryFragmentFactory {
    private static final String INDEX_KEY = "index";

    /**
     * Never returns null: result stays null only when nothing matched, and the fallback below then
     * fills it. Two cases also depend on runtime checks: the path contents for WEB_VIEW and Google
     * Play services for RADAR.
     */
    public static Fragment createSubcategoryView(Context context, String categoryId, Subcategory subcategory) {
        Fragment result = null;
        if (subcategory != null) {
            Subcategory.SubcategoryType mSubcategoryType = subcategory.getType();
            switch (mSubcategoryType) {
                case ARTICLE_STREAM:
                case ARTICLE:
                case SINGLE_ITEM:
                case PUSH:
                    result = SubcategoryArticleStreamFragment.newInstance(categoryId,subcategory.getId());
                    break;
                case WEB_VIEW:
                    String mDataUrl = subcategory.getPath();
                    // Any path containing .m3u anywhere is played as video instead of loaded as a
                    // page, so a playlist ending in .m3u8 also goes to VideoFragment.
                    if (mDataUrl.contains(".m3u")) {
                        result = VideoFragment.newInstance(categoryId, subcategory.getId(),mDataUrl);
                    } else {
                        result = WebViewFragment.newInstance(categoryId, subcategory.getId(),mDataUrl);
                    }
                    break;
                case TRAFFIC:
                    result = TrafficWebViewFragment.newInstance(categoryId, subcategory.getId());
                    break;
                case SLIDESHOW:
                    result = GalleryGridFragment.newInstance(categoryId, subcategory.getId());
                    break;
                case MULTI_SLIDESHOW:
                case VIDEO:
                    result = MultiGalleryFragment.newInstance(categoryId, subcategory.getId());
                    break;
                case WEATHER:
                    result = WeatherWebViewFragment.newConditionsInstance(categoryId, subcategory.getId());
                    break;
                case RADAR:
                    // The native radar fragment needs Google Play services. Any result other than
                    // SUCCESS, such as missing or outdated services, falls back to the web-based
                    // radar view.
                    int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                    if (googlePlayServicesAvailable == ConnectionResult.SUCCESS) {
                        result = RadarFragment.newInstance(categoryId, subcategory.getId());
                    } else {
                        result = WeatherWebViewFragment.newRadarInstance(categoryId, subcategory.getId());
                    }
                    break;
                case AUDIO_STREAM:
                    String streamPath = subcategory.getPath();
                    String imageURL = subcategory.getImageUrl();
                    // The parent's name is passed along with the subcategory's own name, so
                    // getParent() must be non-null for audio streams.
                    result = RadioFragment.newInstance(categoryId, subcategory.getParent().getName(), subcategory.getId(), subcategory.getName(), streamPath, imageURL);
                    break;
                case UGC:
                    result = UGCFragment.newInstance(categoryId, subcategory.getId());
                    break;
            }
        }

        // With a null subcategory the fallback gets a null id and shows the text "Unsupported
        // null".
        if (result == null) {
            result = UnsupportFragment.newInstance(subcategory != null ? subcategory.getId() : null);
        }
        return result;
    }

    public static class UnsupportFragment extends Fragment {
        /**
         * The id is kept in the arguments bundle rather than a field, so it survives the framework
         * recreating the fragment, since arguments are restored with it.
         */
        public static UnsupportFragment newInstance(String index) {
            UnsupportFragment f = new UnsupportFragment();

            // Supply index input as an argument.
            Bundle args = new Bundle();
            args.putString(INDEX_KEY, index);
            f.setArguments(args);

            return f;
        }

        public String getShownIndex() {
            return getArguments().getString(INDEX_KEY);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            if (container == null) {
                // Currently in a layout without a container, so no
                // reason to create our view.
                return null;
            }

            TextView text = new TextView(getActivity());
            // Converts 4 density-independent pixels to device pixels; for example, this gives 8
            // pixels on a screen with density 2.0.
            int padding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 4, getActivity()
                            .getResources().getDisplayMetrics());
            text.setPadding(padding, padding, padding, padding);
            text.setText("Unsupported " + getShownIndex());
            return text;
        }

        public void onSaveInstanceState(Bundle outState) {
            outState.putString("FAKE_KEY", "FAKE_VALUE");
            super.onSaveInstanceState(outState);
        }
    }

}
