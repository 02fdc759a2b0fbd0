/*
 * Shows a frameless dialog with the weather alert for a location, built from data passed in
 * through the fragment arguments. newInstance stores the data as a Serializable, onCreate reads it
 * back, and onCreateView fills a title and body from it.
 */
package com.obdaro.android.mln.weather.radar;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.weather.data.WeatherAlert;
import com.obdaro.android.mln.weather.data.WeatherLocationData;

import java.util.List;

public class WeatherAlertFragment extends DialogFragment {

    /**
     * Arguments key under which the serialized weather data is stored.
     */
    private static String WEATHER_INFO = "WEATHER_INFO";

    private WeatherLocationData mWeather;

    public WeatherAlertFragment() {
    }

    public static WeatherAlertFragment newInstance(WeatherLocationData myWeather) {
        WeatherAlertFragment f = new WeatherAlertFragment();

        // Supply the weather data as an argument.
        Bundle args = new Bundle();
        // The framework keeps the arguments across re-creation, so the data is restored from them
        // rather than held only in a field.
        args.putSerializable(WEATHER_INFO, myWeather);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No frame and a Holo Light theme; the window background is made transparent in
        // onCreateView.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);

        Bundle args = getArguments();
        if (args != null) {
            // Only newInstance supplies these arguments, and onCreateView needs mWeather to be
            // non-null.
            mWeather = (WeatherLocationData) args.getSerializable(WEATHER_INFO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.weather_alert, container, false);

        // Clears the dialog window's own background, so only the layout itself is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        assert v != null;

        TextView title = (TextView) v.findViewById(R.id.title);
        TextView body = (TextView) v.findViewById(R.id.body);

        List<WeatherAlert> alerts = mWeather.getAlerts();
        // The name comes from the observed location, not from the requested one.
        String locationName = mWeather.getObserved().getLocation().getFullName();

        // With no alerts only the title is set, and the body keeps whatever text the layout gives
        // it.
        if (alerts.size() == 0) {
            title.setText(String.format("No weather alerts for %s", locationName));
        } else if (alerts.size() == 1) {
            WeatherAlert a = alerts.get(0);
            title.setText(a.getTitle());
            // The description is parsed as HTML, so its markup renders as styled text.
            body.setText(Html.fromHtml(a.getDescription()));
        } else {
            // Only the first alert is shown
            WeatherAlert a = alerts.get(0);

            title.setText(a.getTitle());
            body.setText(Html.fromHtml(a.getDescription()));
        }


        return v;
    }

}
