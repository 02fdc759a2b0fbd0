/*
 * Wraps a URI and, when its scheme is exactly mln, exposes its query as a decoded name-to-value
 * map and its path as the action. create falls back to a shared unknown instance for text that is
 * not a valid URI. That instance reports itself as not mln, so its parameters stay empty. The
 * scheme test is computed once and cached, but the parameters are parsed again on every
 * getParameters call.
 */
package com.obdaro.android.mln.web.signals;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;
import java.util.StringTokenizer;

public class PreSignal {

    private boolean checkedUri = false;
    private boolean isMLNSignal = false;
    public static final String MLN_SCHEME = "mln";
    public static class UnknownPreSignal extends PreSignal{

        public UnknownPreSignal() {
            super(URI.create("mln://local/unknown"));
        }

        @Override
        public boolean isMLNSignal() {
            return false;
        }
    }

    public static PreSignal UNKNOWN_PRESIGNAL = new UnknownPreSignal();

    /**
     * Any exception from URI.create, including one for a null or malformed url, prints a stack
     * trace and returns the shared UNKNOWN_PRESIGNAL.
     */
    public static PreSignal create(String url){
        PreSignal result = UNKNOWN_PRESIGNAL;
        try{
            final URI uri = URI.create(url);
            result = new PreSignal(uri);
        } catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public PreSignal(final URI uri){
        Preconditions.checkNotNull(uri);
        this.uri = uri;
        params = ImmutableMap.of();
    }

    private URI uri;
    private Map<String,String> params;

    private void parseParams(String query) {
        final ImmutableMap.Builder<String,String> builder = ImmutableMap.builder();
        String name, value = null;
        int eq;
        if (!Strings.isNullOrEmpty(query)) {
            // Pairs are split on & or ;, and empty pieces between separators are skipped. Example:
            // type=load&url=a%2Fb maps type to load and url to a/b, and a piece with no = maps its
            // name to an empty string.
            StringTokenizer tok = new StringTokenizer(query.toString(), "&;");
            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                eq = token.indexOf('=');
                try {
                    if (eq == -1) {
                        name = token;
                        value = null;
                    } else {
                        name = token.substring(0, eq);
                        value = token.substring(eq + 1);
                    }
                    name = URLDecoder.decode(name, "UTF-8");
                    if (value != null)
                        value = URLDecoder.decode(value, "UTF-8");
                    else {
                        value = "";
                    }
                    // ImmutableMap.Builder rejects a repeated name when build runs, so a query
                    // that names a key twice throws IllegalArgumentException.
                    builder.put(name, value);
                } catch (UnsupportedEncodingException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        params = builder.build();
    }

    public Map<String,String> getParameters() {
        if(isMLNSignal()){
            // Works on the raw query so that encoded & or = inside a value are split correctly
            // before being decoded.
            parseParams(uri.getRawQuery());
        }
        return params;
    }
    public Optional<String> getAction() {
        return isMLNSignal()? Optional.of(uri.getPath()) : Optional.<String>absent();
    }

    public boolean isMLNSignal() {
        if (!checkedUri){
            isMLNSignal = MLN_SCHEME.equals(uri.getScheme());
            checkedUri = true;
        }
        return isMLNSignal;
    }
}
