/*
 * Turns an article's media items into playable audio entries and resolves an audio stream URL into
 * the URLs a player can open. parseFromMediaItems pairs pending audio URLs with the most recent
 * image URL. getPlayableUrl runs the nested resolver on the application's shared executor. The
 * resolver fetches PLS or M3U playlists over HTTP and passes any other URL through unchanged.
 */
package com.obdaro.android.mln.radio;

import android.content.Context;
import android.util.Log;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;

public class PlayableAudioEntries {
    private static final String TAG = PlayableAudioEntries.class.getSimpleName();

    @Nonnull
    public static List<PlayableAudioEntry> parseFromMediaItems(@Nonnull Subcategory subcategory,
                                                               @Nonnull String title,
                                                               @Nullable String author,
                                                               @Nonnull List<Article.MediaItem> mediaItems) {
        Preconditions.checkNotNull(title, "Parsing media items from an article with a null title, why is the title null?");
        // Audio URLs wait in audioTargets until an image has been seen or the list ends, so audio
        // that precedes its image still gets that image.
        ImmutableList.Builder<PlayableAudioEntry> resultBuilder = ImmutableList.builder();
        LinkedList<String> audioTargets = new LinkedList<>();
        String imageTarget = null;
        int itemCount = 0;

        for (int i = 0; i < mediaItems.size(); i++) {

            Article.MediaItem media = mediaItems.get(i);
            Article.MediaEntry entry = media.getEntry();
            if (entry != null) {
                switch(media.getType()) {
                    case IMAGE: {
                        imageTarget = entry.getUrl();
                        break;
                    }
                    case AUDIO: {
                        audioTargets.add(entry.getUrl());
                        break;
                    }
                    default: {
                        Log.w(TAG, String.format("Ignoring %s MediaType while parsing out audio playables", media.getType()));
                        break;
                    }
                }
            }

            // Until some image URL is known, pending audio is only flushed on the last item, where
            // it is built with a null or empty image. Once an image is known, every later item
            // flushes at once with the latest image. For example, [AUDIO a, AUDIO b, IMAGE i,
            // AUDIO c] gives a, b and c all with image i.
            if (Strings.isNullOrEmpty(imageTarget) && i + 1 < mediaItems.size()) {
                continue;
            }

            for (String url : audioTargets) {
                String mediaTitle = title;
                // Titles stay unique across the whole list: the first entry keeps the title, and
                // later ones become "title_1", "title_2" and so on, because itemCount is never
                // reset.
                if (itemCount > 0) {
                    mediaTitle += "_" + Integer.toString(itemCount);
                }
                resultBuilder.add(new PlayableAudioEntry(url, imageTarget, author, mediaTitle, subcategory));
                itemCount++;
            }
            audioTargets.clear();
        }

        return resultBuilder.build();
    }

    @Nonnull
    public static ListenableFuture<List<String>> getPlayableUrl(Context context, String audioStream) {
        MobileLocalNews mobileLocalNews = (MobileLocalNews) context.getApplicationContext();
        ListeningExecutorService executorService = mobileLocalNews.getSharedExecutor();
        PlaylistResolverCallable callable = new PlaylistResolverCallable(audioStream);
        // The future completes with the resolver's list or fails with its exception, such as an
        // IOException from the HTTP fetch.
        ListenableFuture<List<String>> resolvedUrlFuture = executorService.submit(callable);

        return resolvedUrlFuture;
    }

    private static class PlaylistResolverCallable implements Callable<List<String>> {
        private static final String LOG_TAG = "PlaylistResolver";
        private String audioStream;

        private PlaylistResolverCallable(String sourceUrl) {
            audioStream = sourceUrl;
        }

        @Override
        public List<String> call() throws Exception {
            List<String> result;
            // PLS is tested before M3U, and both tests look only at the end of the URL string, so
            // a URL with a query string falls through to the unchanged single-item list.
            if (isPls(audioStream)) {
                result = getPlsTarget(audioStream);
            } else if (isM3u(audioStream)) {
                result = getM3uTarget(audioStream);
            } else {
                result = ImmutableList.of(audioStream);
            }
            return result;
        }

        private List<String> getM3uTarget(String targetStream) throws IOException {
            Preconditions.checkNotNull(targetStream);
            String rootUrl = getPlaylistRoot(targetStream);
            // The LinkedHashSet drops duplicate URLs but keeps the order in which they appear in
            // the playlist, including those from nested playlists.
            Set<String> accumulator = new LinkedHashSet<>();

            HttpURLConnection connection = null;
            try {
                URL url = new URL(targetStream);
                connection = (HttpURLConnection) url.openConnection();
                List<String> playlistLines = IOUtils.readLines(new BufferedInputStream(connection.getInputStream()));
                String trimmedEntry;
                boolean isEXTM3U = false;
                String lookup;
                for (String entry : playlistLines) {
                    lookup = null;
                    trimmedEntry = entry.trim();
                    // The #EXTM3U header sets a flag that changes how later entries are handled.
                    // Other lines starting with "#" are skipped.
                    if (trimmedEntry.startsWith("#EXTM3U")) {
                        isEXTM3U = true;
                    } else if (!trimmedEntry.startsWith("#")) {
                        if (trimmedEntry.startsWith("http")) {
                            lookup = trimmedEntry;
                        } else {
                            lookup = rootUrl + "/" + trimmedEntry;
                        }
                    }

                    if (lookup != null) {
                        // A nested M3U entry is fetched recursively, and its results are merged in
                        // before the flag is consulted.
                        if (isM3u(lookup)) {
                            accumulator.addAll(getM3uTarget(lookup));
                        } else if (isEXTM3U) {
                            // play the stream if it's authored by m3u.
                            accumulator.add(targetStream);
                            break;
                        } else {
                            accumulator.add(lookup);
                        }
                    }
                }
            } finally {
                if (connection != null) {
                    // Disconnect runs in finally, so the connection is released even when reading
                    // or recursion throws.
                    connection.disconnect();
                }
            }

            return ImmutableList.copyOf(accumulator);
        }

        private String getPlaylistRoot(String targetStream) {
            // This keeps everything before the last '/', so a URL without any '/' makes substring
            // throw StringIndexOutOfBoundsException.
            return targetStream.substring(0, targetStream.lastIndexOf('/'));
        }

        private List<String> getPlsTarget(String targetStream) throws IOException {
            Preconditions.checkNotNull(targetStream);

            Set<String> accumulator = new LinkedHashSet<>();

            HttpURLConnection connection = null;
            try {
                URL url = new URL(targetStream);
                connection = (HttpURLConnection) url.openConnection();
                String type = connection.getContentType();
                // A response whose content type does not mention "pls" is not read at all, so the
                // result is an empty list.
                if (type != null && type.contains("pls")) {
                    String trimmedEntry;
                    Pattern p = Pattern.compile("^File[\\d]*=([\\S]*)$", Pattern.MULTILINE);
                    List<String> playlistLines = IOUtils.readLines(new BufferedInputStream(connection.getInputStream()));
                    Matcher m;
                    for (String line : playlistLines) {
                        trimmedEntry = line.trim();
                        m = p.matcher(trimmedEntry);
                        if (m.find()) {
                            if (m.groupCount() > 0) {
                                accumulator.add(m.group(1));
                            }
                        }
                    }
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return ImmutableList.copyOf(accumulator);
        }



        private static boolean isM3u(String audioStream) {
            // The match runs over the whole string, so it accepts URLs ending in "m3u" or "m3u8",
            // case-sensitively.
            return audioStream.matches(".*m3u8?$");
        }

        private static boolean isPls(String audioStream) {
            // This is a plain case-sensitive suffix check, so a URL ending in "PLS" does not
            // count.
            return audioStream.endsWith("pls");
        }
    }

}
