/*
 * Applies one event to a freshly parsed ModifiableURL from a fixed template and reads the result
 * back through Uri. This shows which placeholders the event fills and how the values are encoded.
 * Tokens the event does not own, such as the latitudes, stay as written until something else
 * replaces them.
 */
package com.obdaro.android.mln.session.events;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import com.obdaro.android.common.ModifiableURL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The per-event MLN metrics request (settings template "100067"): each event fills the template's
 * placeholders through ModifiableURL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the URL rule needs no app start
public class MLNEventUrlTest {

    private static final String TEMPLATE = "http://metrics.example/mln/event.php?run=_RUN_ID_"
            + "&cat=_CATEGORY_ID_&subcat=_SUBCATEGORY_ID_&selected=_SELECTED_CATEGORY_"
            + "&title=_ARTICLE_TITLE_&lat=_LATITUDE_&last_lat=_LAST_LATITUDE_";

    @Test
    public void articleEventFillsItsPlaceholdersEncodedAndLeavesOthers() throws Exception {
        final ModifiableURL url = ModifiableURL.parse(TEMPLATE);
        // The value landing in title contains ?, & and =. Reading it back intact through
        // getQueryParameter shows it was percent-encoded rather than splitting the query.
        new OpenArticleEvent("10", "News", "101", "Local", "http://news.example/a?id=1&p=2",
                "Title", "run 7", 0L).applyToUrl(url);
        // Only _LATITUDE_ is replaced by hand, and _LAST_LATITUDE_ must survive unchanged beside
        // it.
        url.replaceFirstMatchingValue("_LATITUDE_", "45.5");

        final Uri sent = Uri.parse(url.toString());
        assertEquals("run 7", sent.getQueryParameter("run"));
        assertEquals("10", sent.getQueryParameter("cat"));
        assertEquals("101", sent.getQueryParameter("subcat"));
        assertEquals("0", sent.getQueryParameter("selected"));
        assertEquals("http://news.example/a?id=1&p=2", sent.getQueryParameter("title"));
        assertEquals("45.5", sent.getQueryParameter("lat"));
        assertEquals("_LAST_LATITUDE_", sent.getQueryParameter("last_lat"));
        // Seven names, as in the template, means encoding introduced no stray parameters.
        assertEquals(7, sent.getQueryParameterNames().size());
    }

    @Test
    public void categoryEventMarksTheSelectedCategoryWithNoSubcategoryOrTitle() throws Exception {
        final ModifiableURL url = ModifiableURL.parse(TEMPLATE);
        new OpenCategoryEvent("10", "News", "run7", 0L).applyToUrl(url);

        final Uri sent = Uri.parse(url.toString());
        assertEquals("0", sent.getQueryParameter("subcat"));
        assertEquals("1", sent.getQueryParameter("selected"));
        // A category event carries no article, so title comes back empty rather than as its
        // placeholder.
        assertEquals("", sent.getQueryParameter("title"));
    }
}
