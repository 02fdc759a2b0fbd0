/*
 * Models a subcategory that Gson reads from server JSON, turning its string type ID into a
 * SubcategoryType and its Device tag list into a bit mask for supportsDevice, which is built on
 * first use. Identity is the inherited ID alone. equals and hashCode compare only that ID, and
 * merge requires it to match before it folds another copy into this one field by field.
 */
package com.obdaro.android.mln.content.data;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Subcategory extends ContentStructureElement<Subcategory> {

	/**
	 * Enumeration list of subcategory types used to help remove the burden of parsing this from the actual view
	 * instantiation. {@link #getType(String)} maps the type IDs returned from the servers onto these values.
	 */
	public enum SubcategoryType {
		ARTICLE,
		VIDEO,
		AUDIO_STREAM,
		TRAFFIC,
		RADAR,
		WEB_VIEW,
		SINGLE_ITEM,
		SLIDESHOW,
		MULTI_SLIDESHOW,
		WEATHER,
		ARTICLE_STREAM,
		PUSH,
		UGC,
		UNKNOWN;

		/**
		 * Null, or any ID not listed below, yields UNKNOWN; both "5" and "26" map to SLIDESHOW.
		 */
		public static SubcategoryType getType(String subcatType) {
			SubcategoryType result;
			switch (subcatType == null ? "" : subcatType) {
				case "1":
					result = ARTICLE;
					break;
				case "2":
					result = VIDEO;
					break;
				case "5":
					result = SLIDESHOW;
					break;
				case "26":
					result = SLIDESHOW;
					break;
				case "11":
					result = AUDIO_STREAM;
					break;
				case "28":
					result = WEATHER;
					break;
				case "14":
					result = SINGLE_ITEM;
					break;
				case "15":
					result = WEB_VIEW;
					break;
				case "16":
					result = TRAFFIC;
					break;
				case "30":
					result = RADAR;
					break;
				case "17":
					result = MULTI_SLIDESHOW;
					break;
				case "19":
					result = UGC;
					break;
				case "31":
					result = ARTICLE_STREAM;
					break;
				case "35":
					result = PUSH;
					break;
				default:
					result = UNKNOWN;
			}
			return result;
		}
	}

	/**
	 * Each bit value is a distinct power of two, so the values can be ORed into supportedDevices;
	 * each is paired with the tag string looked for in the Device list.
	 */
	public static int SUPPORTS_IPHONE = 1;
	public static String SUPPORTS_IPHONE_TAG = "iphone";
	public static int SUPPORTS_ANDROID = 2;
	public static String SUPPORTS_ANDROID_TAG = "android";
	public static int SUPPORTS_IPAD = 4;
	public static String SUPPORTS_IPAD_TAG = "ipad";

	@SerializedName("Device")
	private List<String> devices;

	@SerializedName("subcategory_type_id")
	private String type;

	private String path;

	private Category parent;

	/**
	 * -1 means the mask has not been computed yet. A computed mask is never negative, and 0 means
	 * no known tag was listed.
	 */
	private int supportedDevices = -1;

	public Subcategory() {
	}

	public String getPath() {
		return path;
	}

	public List<String> getDevices() {
		return devices;
	}

	public SubcategoryType getType() {
		return SubcategoryType.getType(this.type);
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("id", getId())
		              .add("name", getName())
		              .add("order", getOrder())
		              .add("live", isLive())
		              .add("path", path).add("devices", devices).add("type", type).toString();
	}

	/**
	 * Equality and hashing rely only on the ID, so two instances with the same ID act as the same
	 * map or cache key even when their other fields differ.
	 */
	@Override
	public boolean equals(Object o) {
		return o != null && o instanceof Subcategory && Objects.equal(getId(), ((Subcategory) o).getId());
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	public void setParent(Category category) {
		this.parent = category;
	}

	public Category getParent() {
		return parent;
	}

	/**
	 * Builds the mask only on the first call. Example: devices ["iphone","ipad"] gives 1|4 = 5.
	 * Then "ipad" tests 5&4 = 4, which is true, while "android" tests 5&2 = 0, which is false.
	 */
	public boolean supportsDevice(String deviceName) {
		if (supportedDevices == -1) {
			supportedDevices = convertDevicesToMask(devices);
		}
		return resolveDeviceSupportFromMask(deviceName);
	}

	/**
	 * A deviceName other than the three tags, including null, returns false.
	 */
	private boolean resolveDeviceSupportFromMask(String deviceName) {
		boolean found = false;
		if (SUPPORTS_ANDROID_TAG.equals(deviceName)) {
			if (found || (supportedDevices & SUPPORTS_ANDROID) != 0) {
				found = true;
			}
		}
		else if (SUPPORTS_IPHONE_TAG.equals(deviceName)) {
			if (found || (supportedDevices & SUPPORTS_IPHONE) != 0) {
				found = true;
			}
		}
		else if (SUPPORTS_IPAD_TAG.equals(deviceName)) {
			if (found || (supportedDevices & SUPPORTS_IPAD) != 0) {
				found = true;
			}
		}
		return found;
	}

	/**
	 * A null or empty list gives 0, so every device reads as unsupported; tags must match exactly,
	 * since the check uses List.contains.
	 */
	private int convertDevicesToMask(List<String> supportedDevices) {
		int devMask = 0;
		if (supportedDevices != null && !supportedDevices.isEmpty()) {
			if (supportedDevices.contains(SUPPORTS_IPHONE_TAG)) {
				devMask |= SUPPORTS_IPHONE;
			}
			if (supportedDevices.contains(SUPPORTS_ANDROID_TAG)) {
				devMask |= SUPPORTS_ANDROID;
			}
			if (supportedDevices.contains(SUPPORTS_IPAD_TAG)) {
				devMask |= SUPPORTS_IPAD;
			}
		}
		return devMask;
	}

	/**
	 * Values from subordinate win only when present: a null image, name or path is ignored, and so
	 * is a negative order. A null or unrecognised type is also ignored. Live becomes the OR of
	 * both flags, stored as "1" or "0".
	 */
	@Override
	public Subcategory merge(Subcategory subordinate) {
		Preconditions.checkNotNull(subordinate);
		// Throws IllegalArgumentException when the IDs differ, so only copies of the same
		// subcategory can be merged.
		Preconditions.checkArgument(subordinate.getId().equals(this.getId()));

		if (subordinate == this) {
			return this;
		}

		image = subordinate.image == null ? image : subordinate.image;
		live = isLive() || subordinate.isLive() ? "1" : "0";
		name = subordinate.name == null ? name : subordinate.name;
		order = subordinate.getOrder() < 0 ? order : subordinate.order;

		if (subordinate.parent != null && !Objects.equal(subordinate.parent, this.getParent())) {
			this.parent = subordinate.parent;
		}

		path = subordinate.path == null ? path : subordinate.path;
		// Takes the subordinate's mask only if it was computed and is nonzero; an uncomputed -1 or
		// an empty 0 leaves this mask in place.
		supportedDevices = subordinate.supportedDevices <= 0 ? supportedDevices : subordinate.supportedDevices;
		type = subordinate.type == null || SubcategoryType.UNKNOWN.equals(SubcategoryType.getType(subordinate.type))
				? type : subordinate.type;

		return this;
	}
}
