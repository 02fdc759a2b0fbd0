/*
 * Full-screen player for an article's media or a direct URL, with a MediaController overlaid on a
 * VideoView. onCreate reads the intent and wires the controller to the view, with this activity as
 * its PlaybackListener. The chosen URL is handed to the controller only after the base class
 * reports that subcategory content is ready. The controller then calls back into onPlaybackReady,
 * onPlaybackError or onPlaybackFinished. The autoPlay flag survives recreation through the saved
 * state, so playback starts by itself only once.
 */
package com.obdaro.android.mln.video;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.VideoView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.MLNEvent;
import com.obdaro.android.mln.video.impl.MediaController;
import com.obdaro.android.mln.video.impl.PlaybackListener;
import com.google.common.base.Strings;

import java.util.List;

public class MediaViewerActivity extends ArticleViewBaseActivity implements PlaybackListener {

    public static final String EXTRA_DIRECT_URL = MediaViewerActivity.class.getName()
            + ":EXTRA_DIRECT_URL";
    public static final String EXTRA_ARTICLE_ID = MediaViewerActivity.class.getName()
            + ":EXTRA_ARTICLE_ID";
    public static final String EXTRA_ITEM_POSITION = MediaViewerActivity.class.getName()
            + ":EXTRA_ITEM_POSITION";
    public static final String EXTRA_ITEM_CLASS = MediaViewerActivity.class.getName()
            + ":EXTRA_ITEM_CLASS";

    /**
     * Saved-state key for autoPlay. Because it is stored after the first start, a recreated
     * activity, for example after rotation, does not start playback again.
     */
    private static final String SS_AUTO_PLAY = MediaViewerActivity.class.getName()
            + ":SS_AUTO_PLAY";

    public static final String METRIC_TITLE_PREFIX = "PLAYED:";

    private VideoView videoView = null;
    private MediaController mMediaController = null;
    private String articleId;
    private Article mArticle;
    private String mPath;
    private boolean autoPlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_layout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);

        videoView = (VideoView) findViewById(R.id.videoView);

        mMediaController = MediaControllerFactory.createController(this);
        // -1 for both dimensions is MATCH_PARENT, so the controller covers the whole video layout.
        videoLayout.addView(mMediaController, new ViewGroup.LayoutParams(-1, -1));
        mMediaController.attachToComponents(videoView, this);

        if (savedInstanceState != null) {
            this.autoPlay = savedInstanceState.getBoolean(SS_AUTO_PLAY, true);
        } else {
            autoPlay = true;
        }

        Intent sourceIntent = getIntent();
        // An article ID takes precedence over a direct URL when both extras are present. With
        // neither extra the error view is shown, and nothing is set up to play.
        if (sourceIntent == null) {
            finish();
        } else if (sourceIntent.hasExtra(EXTRA_ARTICLE_ID)) {
            articleId = sourceIntent.getStringExtra(EXTRA_ARTICLE_ID);
        } else if (sourceIntent.hasExtra(EXTRA_DIRECT_URL)) {
            mPath = sourceIntent.getStringExtra(EXTRA_DIRECT_URL);
            articleId = null;
        } else {
            showErrorView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaController != null) {
            // Playback is paused whenever the activity leaves the foreground.
            mMediaController.pausePlayback();
        }
    }

    @Override
    public void onPlaybackError() {
        showErrorView();
    }

    @Override
    public void onPlaybackFinished() {
        finish();
    }

    @Override
    public void onPlaybackReady(String url) {
        if (autoPlay) {
            autoPlay = false;
            mMediaController.startPlayback();
        }

        setProgressBarVisibility(true);

        MLNSession session = getSession();
        MLNEvent event = session.getEventFactory().createMediaPlayedEvent(getCategory(), getSubcategory(), mArticle, METRIC_TITLE_PREFIX + url);
        session.recordEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isExpiring()) {
            getSession().recordScreenChange("Media Screen");
            setProgressBarVisibility(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SS_AUTO_PLAY, autoPlay);
    }

    @Override
    public void onSubcategoryContentUpdated() {
        subcategoryReady();
    }

    @Override
    public void onSubcategoryContentUnchanged() {
        subcategoryReady();
    }

    /**
     * Runs on both the updated and unchanged content callbacks. In article mode it finds the
     * article whose guid equals articleId and plays its best entry from VideoFilter. If no article
     * matches, mArticle stays null and nothing is played. In direct mode it plays mPath with an
     * empty title.
     */
    private void subcategoryReady() {
        if (!Strings.isNullOrEmpty(articleId)) {
            List<Article> articles = getContent().getArticles();
            for (Article article : articles) {
                if (this.articleId.equals(article.getGuid())) {
                    mArticle = article;
                    break;
                }
            }

            if (mArticle != null) {
                Article.MediaEntry entry = VideoFilter.getMostCompatibleVideoEntry(mArticle);
                setPlayableEntry(entry);
            }
        } else {
            if (!Strings.isNullOrEmpty(mPath)) {
                if (mPath.contains(".m3u")) {

                }
                mMediaController.setPlayableUrl(mPath, "");
            }
        }
    }

    @Override
    public void onShareRequested() {
        Intent chooser = getShareIntent(mArticle);
        startActivity(chooser);
    }

    @Override
    public void onVideoCloseRequested() {
        finish();
    }

    /**
     * A null entry does nothing, and an entry with an empty URL shows the error view. The entry
     * title falls back to the article title when it is null or empty.
     */
    private void setPlayableEntry(Article.MediaEntry entry) {
        if (entry != null) {
            String url = entry.getUrl();
            if (Strings.isNullOrEmpty(url)) {
                showErrorView();
            } else {
                String title;
                if (Strings.isNullOrEmpty(entry.getTitle())) {
                    title = mArticle.getTitle();
                } else {
                    title = entry.getTitle();
                }
                mMediaController.setPlayableUrl(url, title);
            }
        }
    }

    private void showErrorView() {
        videoView.setVisibility(View.GONE);
        mMediaController.setVisibility(View.GONE);
        // Once a ViewStub is inflated by making it visible, it is replaced in the hierarchy and
        // this lookup returns null, hence the check on repeated calls.
        ViewStub errorLayout = (ViewStub) findViewById(R.id.errorLayoutStub);
        if (errorLayout != null) {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

}
