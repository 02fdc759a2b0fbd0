/*
 * Holds one app entry parsed from JSON, where the app's fields sit under an "MlnApp" object, and
 * exposes the id and name of the wrapped AppData. parseList reads a JSON array of such entries
 * with the shared Gson instance.
 */
package com.obdaro.android.mln.tester;

import com.obdaro.android.mln.content.data.AppData;
import com.obdaro.android.tools.data.DataUtils;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AppInfo implements Serializable {
    private static final long serialVersionUID = 8953976263249593033L;

    @SerializedName("MlnApp")
    private AppData data;

    /**
     * Any failure is printed and yields an empty list, including a parse error or an empty stream
     * for which Gson returns null, so the returned list is never null.
     */
    public static List<AppInfo> parseList(final InputStream stream) {
        List<AppInfo> results = new ArrayList<>();
        try {
            final Type listType = new TypeToken<ArrayList<AppInfo>>() {
            }.getType();
            List<AppInfo> datas = DataUtils.gson().fromJson(new InputStreamReader(stream), listType);
            results.addAll(datas);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Delegates to data, which Gson leaves null if the entry had no MlnApp object.
     */
    public String getId() {
        return data.getId();
    }

    public String getName() {
        return data.getName();
    }
}
