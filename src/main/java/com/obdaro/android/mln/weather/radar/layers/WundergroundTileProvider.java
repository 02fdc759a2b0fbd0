/*
 * Supplies 256 by 256 radar tile URLs built from zoom, column and row.
 */
package com.obdaro.android.mln.weather.radar.layers;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class WundergroundTileProvider extends UrlTileProvider {

	public WundergroundTileProvider(){
		super(256, 256);
	}
	
	@Override
	public URL getTileUrl(int x, int y, int zoom) {
		URL u = null;
		
		try {
			// Zoom 5, x 8, y 12 gives path tiles/5/8/12.png; returning null draws no tile.
			String url = "http://radartiles-ak.wxug.com/tiles/"+zoom+"/"+x+"/"+y+".png";
			u = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return u;
	}

}
