/*
 * Front-page item that shows the current weather in a horizontally scrollable widget. It keeps the
 * latest weather data and a weak reference to the last widget it built. updateWeather can then
 * refresh that widget at once, while updateViewForItem applies the stored data to any view it is
 * given.
 */
package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.weather.WeatherWidget;
import com.obdaro.android.mln.weather.data.WeatherLocationData;

import java.lang.ref.WeakReference;

public class WeatherFrontPageItem extends FrontPageItem
{

    public static int TYPE_ID = 4;
    /**
     * Fixed id for the weather slot, shared by every instance.
     */
    public static String ID = "-20000";
    
    /**
     * Starts as an empty reference so get() can be called before any view exists.
     */
    private WeakReference<WeatherWidget> wWidget = new WeakReference<WeatherWidget>( null );
    private WeatherLocationData mWeatherData;

    public WeatherFrontPageItem()
    {
        super( ID, TYPE_ID );
    }

    @Override
    public View createViewForItem( Context context )
    {
        HorizontalScrollView hsv = new HorizontalScrollView( context );
        hsv.setHorizontalScrollBarEnabled( false );

        WeatherWidget view = new WeatherWidget( context, R.layout.weather_widget_current, true );
        wWidget = new WeakReference<WeatherWidget>( view );
        hsv.addView( view );
        return hsv;
    }

    @Override
    public void updateViewForItem( View view )
    {
        HorizontalScrollView hsv = (HorizontalScrollView)view;
        // Expects the layout built by createViewForItem: a scroll view whose first child is the
        // widget.
        WeatherWidget widget = (WeatherWidget)hsv.getChildAt( 0 );
        if ( mWeatherData != null )
        {
            widget.setWeather( mWeatherData );
        } 
    }

    public static WeatherFrontPageItem create()
    {
        return new WeatherFrontPageItem();
    }

    public void updateWeather( WeatherLocationData data )
    {
        mWeatherData = data;
        // Null data is stored but not pushed, so a widget on screen keeps showing its previous
        // weather.
        if ( mWeatherData != null )
        {
            WeatherWidget widget = wWidget.get();
            if ( widget != null )
            {
                widget.setWeather( mWeatherData );
            }
        }
    }

}
