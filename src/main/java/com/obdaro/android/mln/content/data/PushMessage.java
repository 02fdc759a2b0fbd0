/*
 * Parses the two JSON payloads of a push notification with the Gson instance from DataUtils: one
 * payload for display content and one for delivery attributes. The constructor does all the
 * parsing, so a built PushMessage only exposes the resulting objects. SerializedName maps the JSON
 * keys image_url, max_version and min_version onto the camel-case fields.
 */
package com.obdaro.android.mln.content.data;

import com.obdaro.android.tools.data.DataUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

public class PushMessage {
    private Content content;
    private Attributes attributes;

    /**
     * Gson returns null for a null input string, which leaves that part null, and throws
     * JsonSyntaxException for malformed JSON.
     */
    public PushMessage(String contentData, String attributeData) throws IOException {
        Gson gson = DataUtils.gson();

        this.content = gson.fromJson(contentData, Content.class);
        this.attributes = gson.fromJson(attributeData, Attributes.class);
    }


    public Content getContent() {
        return content;
    }


    public Attributes getAttributes() {
        return attributes;
    }


    public static class Content {
        private String title;
        @SerializedName("image_url")
        private String imageUrl;


        public String getTitle() {
            return title;
        }


        public String getImageUrl() {
            return imageUrl;
        }
    }

    public static class Attributes {
        private String sound;
        @SerializedName("max_version")
        private String maxVersion;
        @SerializedName("min_version")
        private String minVersion;
        private String url;
        private String uuid;


        public String getSound() {
            return sound;
        }


        public String getUrl() {
            return url;
        }

        public String getUuid() {
            return uuid;
        }


        public String getMinVersion() {
            return minVersion;
        }


        public String getMaxVersion() {
            return maxVersion;
        }
    }
}
