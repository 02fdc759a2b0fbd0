package com.obdaro.android.common;

import com.google.common.base.Optional;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A URL whose query can be changed: placeholder values such as {@code _RUN_ID_} are replaced
 * and parameters added. Values are URL-encoded; the rest of the URL is kept as given.
 */
public class ModifiableURL {

    /**
     * Always supported by the Java platform, so the UnsupportedEncodingException branches below
     * cannot be reached in practice.
     */
    private static final String ENCODING = "UTF-8";

    private String mBase;
    private final String mFragment;
    /** Query parameters in order: {name, encoded value or null when the parameter has no '='}. */
    private final List<String[]> mParams = new ArrayList<String[]>();

    private ModifiableURL(String base, String query, String fragment) {
        mBase = base;
        mFragment = fragment;
        if (query != null && query.length() > 0) {
            // Values are kept exactly as received, still encoded. Empty pairs are skipped, so
            // "a=1&&b=2" yields two parameters.
            for (String pair : query.split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                final int equals = pair.indexOf('=');
                if (equals < 0) {
                    mParams.add(new String[]{pair, null});
                } else {
                    // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c".
                    mParams.add(new String[]{pair.substring(0, equals), pair.substring(equals + 1)});
                }
            }
        }
    }

    /**
     * @throws MalformedURLException if url is null or not an absolute URL
     */
    public static ModifiableURL parse(String url) throws MalformedURLException {
        if (url == null) {
            throw new MalformedURLException("null url");
        }
        // Called only to validate: it throws for relative URLs and unknown protocols. The result
        // is discarded.
        new URL(url);
        String rest = url;
        String fragment = null;
        // The fragment is cut off first because '#' ends the query. A '?' after '#' stays part of
        // the fragment.
        final int hash = rest.indexOf('#');
        if (hash >= 0) {
            fragment = rest.substring(hash + 1);
            rest = rest.substring(0, hash);
        }
        String query = null;
        final int question = rest.indexOf('?');
        if (question >= 0) {
            query = rest.substring(question + 1);
            rest = rest.substring(0, question);
        }
        return new ModifiableURL(rest, query, fragment);
    }

    public static Optional<ModifiableURL> tryParse(String url) {
        try {
            return Optional.of(parse(url));
        } catch (MalformedURLException e) {
            return Optional.absent();
        }
    }

    /**
     * Replaces the first placeholder token in the URL (in the path or a query value) with value,
     * URL-encoded. A token counts only as a whole word, so _LATITUDE_ does not match inside
     * _LAST_LATITUDE_. Nothing changes when the URL has no token or value is null.
     */
    public void replaceFirstMatchingValue(String token, String value) {
        if (token == null || token.length() == 0 || value == null) {
            return;
        }
        final int inBase = findToken(mBase, token);
        if (inBase >= 0) {
            mBase = mBase.substring(0, inBase) + encode(value) + mBase.substring(inBase + token.length());
            return;
        }
        for (String[] param : mParams) {
            if (param[1] == null) {
                continue;
            }
            // Matching runs on the decoded value, so an encoded token still matches. The whole
            // value is then re-encoded, so "a%20b" comes back as "a+b".
            final String decoded = decode(param[1]);
            final int at = findToken(decoded, token);
            if (at >= 0) {
                param[1] = encode(decoded.substring(0, at) + value + decoded.substring(at + token.length()));
                return;
            }
        }
    }

    private static int findToken(String text, String token) {
        int at = text.indexOf(token);
        while (at >= 0) {
            final int end = at + token.length();
            // Example: "_LATITUDE_" occurs inside "_LAST_LATITUDE_" after the 'T', a word
            // character, so that occurrence is rejected.
            final boolean startsWord = at == 0 || !isWordChar(text.charAt(at - 1));
            final boolean endsWord = end == text.length() || !isWordChar(text.charAt(end));
            if (startsWord && endsWord) {
                return at;
            }
            // Moving on by one position, rather than by the token length, keeps overlapping
            // candidates.
            at = text.indexOf(token, at + 1);
        }
        return -1;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** Appends the parameter name=value (value URL-encoded; a null value is sent empty). */
    public void addParam(String name, String value) {
        // Unlike parsed names, added names are encoded here.
        mParams.add(new String[]{encode(name), encode(value == null ? "" : value)});
    }

    @Override
    public String toString() {
        final StringBuilder url = new StringBuilder(mBase);
        for (int i = 0; i < mParams.size(); i++) {
            final String[] param = mParams.get(i);
            // Parameters parsed without '=' are written back bare, as they came.
            url.append(i == 0 ? '?' : '&').append(param[0]);
            if (param[1] != null) {
                url.append('=').append(param[1]);
            }
        }
        if (mFragment != null) {
            url.append('#').append(mFragment);
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, ENCODING);
        } catch (IllegalArgumentException e) {
            // A malformed escape such as "%zz" makes URLDecoder throw. The raw text is then used
            // for matching.
            return value;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
