// Stand-in for the rest of the Verve ad SDK (com.vervewireless.advert): an ad server answer: the ad markup of its XML, if any.
package com.vervewireless.advert;

import android.util.Xml;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class AdResponse {

    private String mMarkup;

    public void parse(HttpResponse httpResponse) throws IOException, XmlPullParserException {
        InputStream in = httpResponse.getEntity().getContent();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.TEXT && parser.getText().trim().length() > 0) {
                    mMarkup = parser.getText().trim();
                }
            }
        } finally {
            in.close();
        }
    }

    public String getMarkup() {
        return mMarkup;
    }

    public boolean isEmpty() {
        return mMarkup == null;
    }
}
