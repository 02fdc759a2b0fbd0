/*
 * Builds HTML for article views by downloading two page templates once and injecting script
 * variables into them. A single shared instance is created lazily under a lock. Its URLs come from
 * shared preferences, and each download goes through ResourceManager and is read fully into a
 * string. invalidateTemplates drops the instance, so the next getInstance downloads again.
 * Rendering formats the app settings into a JSON object, serialises the article with Gson, and
 * puts both in as JavaScript variables wherever the insertion marker appears.
 */
package com.obdaro.android.mln.articles.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.common.rcs.ResourceResponse;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;

public class ArticleTemplate {

    public static final String TAG = ArticleTemplate.class.getSimpleName();

    private static final String ARTICLE_INSERTION_TAG = "<!--MLN_ARTICLE-->";
    /**
     * Inserted inside quotes, so the page receives the string "true" rather than a boolean.
     */
    private static final String SUPPORTS_NATIVE_AUDIO = "true";
    /**
     * With font index 2 and debug off, the object starts {"currentFontIndex":2, "debug":false, and
     * the remaining five values are placed inside quotes.
     */
    private static final String APP_VALUE_FMT = "{\"currentFontIndex\":%s, \"debug\":%s, \"appVersion\":\"%s\", \"appID\":\"%s\", " +
            "\"linkID\":\"%s\", \"appName\":\"%s\", \"supportsNativeAudio\":\"%s\"}";
    private static final String ARTICLE_INSERTION_FMT = "var application=%s;\n var article=%s;\n";
    private static final Object sLock = new Object();
    private static ArticleTemplate sInstance;

    private final String articleTemplateContent;
    private final String articleStreamTemplateContent;

    private ArticleTemplate(final String articleTemplateContent, final String articleStreamTemplateContent) {
        this.articleStreamTemplateContent = articleStreamTemplateContent;
        this.articleTemplateContent = articleTemplateContent;
    }

    public static ArticleTemplate getInstance(Context context) {
        // The whole build, including both blocking downloads, runs while holding sLock, so
        // concurrent callers wait and only one instance is built after each invalidation.
        synchronized (sLock){
            if(null == sInstance) {
                // Requires the application context to be MobileLocalNews; otherwise the cast
                // throws ClassCastException before the try block.
                final MobileLocalNews mobileLocalNews = Preconditions.checkNotNull((MobileLocalNews) context.getApplicationContext());
                final ResourceManager resourceManager = mobileLocalNews.getResourceManager();
                final SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(context);
                try {
                    final String articleSourceTemplateUrl =
                            sharedPreferences.getString(AppSettings.ARTICLE_HTML_TEMPLATE_URL, null);
                    // A missing or empty URL, or an error response, leaves that template null
                    // instead of failing; rendering with it later fails in checkNotNull.
                    final String articleTmpContent = getTemplateFromUrlAsString(resourceManager, articleSourceTemplateUrl);
                    final String articleStreamSourceTemplateUrl =
                            sharedPreferences.getString(AppSettings.ARTICLE_STREAM_HTML_TEMPLATE_URL, null);
                    final String articleStreamTmpContent = getTemplateFromUrlAsString(resourceManager, articleStreamSourceTemplateUrl);
                    sInstance = new ArticleTemplate(articleTmpContent, articleStreamTmpContent);

                } catch (final Exception e) {
                    // Any download or read failure, including interruption, is wrapped so callers
                    // see an unchecked exception, and sInstance stays null for the next attempt.
                    throw new RuntimeException("Cannot create article template", e);
                }
            }
            return sInstance;
        }
    }

    /**
     * Takes the same lock, so it cannot clear the instance halfway through a build; pages rendered
     * afterwards get freshly downloaded templates.
     */
    public static void invalidateTemplates(){
        synchronized (sLock) {
            sInstance = null;
        }
    }

    private static String getTemplateFromUrlAsString(final ResourceManager resourceManager, final String articleSourceTemplateUrl) throws InterruptedException, java.util.concurrent.ExecutionException, IOException {
        String result = null;
        final Optional<InputStream> articleStream = updateArticleTemplate(resourceManager, articleSourceTemplateUrl);
        if (articleStream.isPresent()) {
            result = IOUtils.toString(articleStream.get());
        }
        return result;
    }


    public static Optional<InputStream> updateArticleTemplate(final ResourceManager resourceManager, final String articleSourceTemplateUrl)
            throws InterruptedException, java.util.concurrent.ExecutionException, IOException {
        Optional<InputStream> result = Optional.absent();
        if (!Strings.isNullOrEmpty(articleSourceTemplateUrl)) {
            // Blocks on the future until the resource arrives; a failed request surfaces as
            // ExecutionException, while a response with hadError yields absent.
            final Future<ResourceResponse> futureResponse = resourceManager.requestResource(articleSourceTemplateUrl);
            final ResourceResponse resourceResponse = futureResponse.get();
            if (!resourceResponse.hadError()) {
                result = Optional.of(resourceResponse.getInputStream());
            } else {
                Log.d(TAG, "Update template request returned error");
            }
        } else {
            Log.d(TAG, "Template url was (" + articleSourceTemplateUrl + ") so will not update or download.");
        }

        return result;

    }


    /**
     * Uses the single-article template; the stream variant below differs only in which downloaded
     * template it fills.
     */
    public String getDisplayableContentForArticle(final Article article, final int currentFontIndex, final boolean debug, final String linkId) {
        return getDisplayableContent(articleTemplateContent, article, currentFontIndex, debug, linkId);


    }

    public String getDisplayableContentForArticleStream(final Article article, final int currentFontIndex, final boolean debug,
            final String linkId) {
        return getDisplayableContent(articleStreamTemplateContent, article, currentFontIndex, debug, linkId);

    }

    public String getDisplayableContent(final String articleTemplate, final Article article, final int currentFontIndex, final boolean debug, final String linkId) {
        Preconditions.checkNotNull(article);
        final String appValue = String.format(APP_VALUE_FMT, Integer.toString(currentFontIndex), Boolean.toString(debug), MobileLocalNews.getAppVersion(),
                MobileLocalNews.getAppId(), linkId, MobileLocalNews.getAppName(), SUPPORTS_NATIVE_AUDIO);


        final Gson gson = DataUtils.gson();
        final String json = gson.toJson(article);
        final String articleValue = String.format(ARTICLE_INSERTION_FMT, appValue, json);
        // String.replace substitutes every occurrence of the marker, and a template without the
        // marker comes back unchanged; a null template throws NullPointerException here.
        final String articleTemplateUpdate = Preconditions.checkNotNull(articleTemplate).replace(ARTICLE_INSERTION_TAG, articleValue);
        Log.d(TAG, "Adding the following to the article: " + articleValue);
        return articleTemplateUpdate;
    }

}
