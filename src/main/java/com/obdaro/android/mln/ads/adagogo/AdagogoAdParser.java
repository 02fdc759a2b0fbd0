/*
 * Turns the ad server's JSON reply into an AdagogoAdResponse. parseAdResponse reads the whole
 * stream into a raw Gson map and takes the result code and echoed request parameters. For a FILLED
 * reply it hands the ad array to parseAdMaps, which builds text or HTML ads and delegates
 * call-to-action lists to parseCallToActionDefs and parseComplextDisplayables. A FILLED reply that
 * yields no ads is downgraded to ERROR, and every non-FILLED response carries an empty ad list.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.util.Log;

import com.obdaro.android.mln.ads.adagogo.AdagogoAdResponse.ResponseCode;
import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;
import com.obdaro.android.tools.data.DataUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AdagogoAdParser {
	private static final String TAG = AdagogoAdParser.class.getSimpleName();

	/* AdagogoAdResponse keys */
	private static final String RESULT_CODE_KEY = "rc";
	/**
	 * The keys below, up to TYPE_KEY, are read from the object stored under this key.
	 */
	private static final String REQUEST_PARAMS_KEY = "request_parameters";

	private static final String LINKID_KEY = "link_id";

	private static final String MLN_APP_ID_KEY = "mln_app_id";

	private static final String CAT_ID_KEY = "category_id";
	private static final String SUBCAT_ID_KEY = "subcategory_id";


	/**
	 * Also "type", but read from the request-parameters object, where it names an AdagogoAdType
	 * rather than a call-to-action type.
	 */
	private static final String TYPE_KEY = "type";
	/* AdagogoAd keys */
	private static final String AD_KEY = "ad";

	private static final String AD_ID_KEY = "id";
	private static final String AD_COMPANY_KEY = "company";

	private static final String AD_CTAS = "click_actions";

	private static final String AD_TYPE_KEY = "type";
	private static final String AD_TYPE_ID_KEY = "ad_type_id";

	private static final String AD_NATIONAL_KEY = "national";

	/* AdagogoTextAd keys */
	private static final String AD_TEXT = "text";

	/* HTML AdagogoAd keys */
	private static final String AD_HTML_TEMPLATE_KEY = "mln_ad_template";
	private static final String AD_HTML_HEAD_SCRIPT_KEY = "mln_ad_head";
	private static final String AD_HTML_BODY_SCRIPT_KEY = "mln_ad_body";

	/* CallToActionDefinition keys */
	private static final String CTA_TITLE = "title";
	private static final String CTA_ICON = "icon";
	private static final String CTA_TYPE = "type";
	private static final String CTA_DISPLAYABLE = "displayable";
	private static final String CTA_COMPLEX_DISPLAYABLE = "complex_displayable";
	private static final String CTA_VALUE = "value";
	/* ComplexDisplayable keys */
	private static final String CTA_LATITUDE = "latitude";
	private static final String CTA_LONGITUDE = "longitude";
	private static final String CTA_ADDRESS = "address";

	/* TextAdCreative keys */
	private static final String TEXT_AD_TITLE = "title";
	private static final String TEXT_AD_CONTENT = "content";
	private static final String TEXT_AD_IMAGE = "image";

	private static final String TEXT_AD_POSITION = "position";


	/**
	 * Builds one ad per map entry in the raw list and skips non-map entries. Category and
	 * subcategory come from the echoed request parameters, not from each ad. A null or empty list
	 * gives an immutable empty list.
	 */
	private static final List<AdagogoAd> parseAdMaps( List<?> rawAdList, String catId, String subcatId ){
		List<AdagogoAd> result;
		if (rawAdList != null && !rawAdList.isEmpty()) {
			result = new ArrayList<AdagogoAd>();
			for (Object rawAdObj : rawAdList) {
				if (rawAdObj instanceof Map) {
					Map<?,?> rawAd = (Map<?, ?>) rawAdObj;
					// Values are cast straight to String, so a field the JSON sends as a number or
					// object throws ClassCastException.
					String id = (String) rawAd.get(AD_ID_KEY);
					String company = (String) rawAd.get(AD_COMPANY_KEY);
					String adTypeId = (String) rawAd.get(AD_TYPE_ID_KEY);

					String tType = (String) rawAd.get(AD_TYPE_KEY);
					if( tType == null )
						throw new RuntimeException("Ad type cannot be null!");
					// The type is upper-cased before valueOf, so "mobile_front_box" matches
					// MOBILE_FRONT_BOX; an unknown name throws IllegalArgumentException and aborts
					// the whole parse.
					AdagogoAdType type = AdagogoAdType.valueOf(tType.toUpperCase());

					String tNational = (String) rawAd.get(AD_NATIONAL_KEY);
					boolean national = false;
					if( tNational != null ){
						// Only a value that parses to 1 marks the ad national; any other value, or
						// a missing key, leaves it false.
						Integer i = DataUtils.quietlyParseInteger(tNational);
						national = i != null && i == 1;
					}
					List<?> rawCtaDefs = (List<?>) rawAd.get(AD_CTAS);
					List<CallToActionDefinition> ctaDefinitions = parseCallToActionDefs(rawCtaDefs);

					AdagogoAd ad;
					// Feed types carry a text creative under "text"; every other type is built as
					// an HTML ad from the template, head and body script fields.
					if( type.isFeedType() ) {
						Map<?, ?> rawTextDef = (Map<?, ?>) rawAd.get(AD_TEXT);
						TextAdCreative creative = parseTextAdDefinition(rawTextDef);
						ad = TextAdagogoAd.create(id, company, type, adTypeId, ctaDefinitions, catId, subcatId, national, creative);
					} else {
						String htmlTemplate = (String) rawAd.get(AD_HTML_TEMPLATE_KEY);
						String headScriptValue = (String) rawAd.get(AD_HTML_HEAD_SCRIPT_KEY);
						String bodyScriptValue = (String) rawAd.get(AD_HTML_BODY_SCRIPT_KEY);
						String position = (String) rawAd.get(TEXT_AD_POSITION);
						Integer pos = DataUtils.quietlyParseInteger(position);
						// Without a usable position, a MOBILE_FRONT_BOX ad defaults to slot 3 and
						// every other HTML ad to slot 0.
						if( pos == null ){
							switch( type ){
								case MOBILE_FRONT_BOX:
									pos = 3;
									break;
								default:
									pos = 0;
									break;
							}
						}

						HTMLAdCreative creative = HTMLAdCreative.create(htmlTemplate, headScriptValue, bodyScriptValue, pos);
						ad = HTMLAdagogoAd.create(id, company, type, adTypeId, ctaDefinitions, catId, subcatId, national, creative);
					}
					if( ad != null ) {
						result.add(ad);
					}
				}
			}
		} else {
			result = Collections.emptyList();
		}
		return result;
	}

	public static final AdagogoAdResponse parseAdResponse(InputStream stream) throws IOException {
		Gson gson = DataUtils.gson();

		// The caller keeps ownership of the stream; nothing here closes it.
		Map<?,?> map = gson.fromJson(new InputStreamReader(stream), Map.class);

		//result code
		Object rCode = map.get(RESULT_CODE_KEY);
		// An absent, non-string or empty code stays ERROR; any other string must match a
		// ResponseCode name exactly, case included, or valueOf throws IllegalArgumentException.
		ResponseCode rc = ResponseCode.ERROR;
		if( rCode instanceof String && ((String) rCode).length() > 0 ){
			rc = ResponseCode.valueOf((String) rCode);
		}

		// request parameters the server repeats back...
		String linkId = null;
		String mlnAppId = null;
		String catId = null;
		String subcategoryId = null;
		AdagogoAdType type = null;

		// All echoed parameters stay null when this object is missing; the type is upper-cased the
		// same way as the ad types.
		if( map.containsKey(REQUEST_PARAMS_KEY) ){
			Map<?,?> reqParamMap = (Map<?, ?>) map.get(REQUEST_PARAMS_KEY);
			linkId = (String) reqParamMap.get(LINKID_KEY);
			mlnAppId = (String) reqParamMap.get(MLN_APP_ID_KEY);
			catId = (String) reqParamMap.get(CAT_ID_KEY);
			subcategoryId = (String) reqParamMap.get(SUBCAT_ID_KEY);
			String typeId = (String) reqParamMap.get(TYPE_KEY);
			if( typeId != null ) {
				type = AdagogoAdType.valueOf(typeId.toUpperCase());
			}
		}

		List<AdagogoAd> ads = null;
		// Ads are parsed only for FILLED replies that include the ad key.
		if( ResponseCode.FILLED.equals(rc) && map.containsKey(AD_KEY) ){
			List<?> rawAdList = (List<?>) map.get(AD_KEY);
			ads = parseAdMaps(rawAdList, catId, subcategoryId);
			// A FILLED reply whose ad array is empty or holds no maps is treated as an error.
			if( ads == null || ads.isEmpty() ) {
				// ERROR: Could not parse ad response, setting to ERROR
				Log.e(TAG, "ERROR: Could not parse ad response from FILLED ad, setting to ERROR");
				rc = ResponseCode.ERROR;
			}
		}
		AdagogoAdResponse response;
		// Only FILLED responses carry the parsed list; every other code gets an empty list.
		if( ResponseCode.FILLED.equals(rc) ) {
			response = AdagogoAdResponse.create(linkId, mlnAppId, catId, subcategoryId, type, rc, ads);
		} else {
			List<AdagogoAd> emptyAdList = Collections.emptyList();
			response = AdagogoAdResponse.create(linkId, mlnAppId, catId, subcategoryId, type, rc, emptyAdList);
		}
		return response;
	}

	/**
	 * Builds call-to-action definitions from raw maps and skips non-maps; a null or empty input
	 * gives an immutable empty list. A missing type stays null rather than throwing, while an
	 * unknown type throws from valueOf.
	 */
	private static List<CallToActionDefinition> parseCallToActionDefs(List<?> rawCtaDefs) {
		List<CallToActionDefinition> result;
		if( rawCtaDefs != null && !rawCtaDefs.isEmpty() ){
			result = new ArrayList<CallToActionDefinition>();
			for(Object rawCtaObj: rawCtaDefs ){
				if( rawCtaObj instanceof Map ){
					Map<?,?> rawCta = (Map<?, ?>) rawCtaObj;
					String title = (String) rawCta.get(CTA_TITLE);
					String icon = (String) rawCta.get(CTA_ICON);
					AdagogoCallToActionType type = null;
					String tType = (String) rawCta.get(CTA_TYPE);
					if( tType != null ){
						type = AdagogoCallToActionType.valueOf(tType.toUpperCase());
					}
					String displayable = (String) rawCta.get(CTA_DISPLAYABLE);
					String value = (String) rawCta.get(CTA_VALUE);

					CallToActionDefinition def;
					// A non-empty displayable string wins; only otherwise is complex_displayable
					// parsed into location-style entries, which may be an empty list.
					if( displayable != null && displayable.length() != 0 ){
						def = CallToActionDefinition.create(title, icon, type, value, displayable );
					} else {
						List<?> rawComplexDefs = (List<?>) rawCta.get(CTA_COMPLEX_DISPLAYABLE);
						List<ComplexDisplayable> complexDisplayables = parseComplextDisplayables(rawComplexDefs);
						def = CallToActionDefinition.create(title, icon, type, value, complexDisplayables );
					}
					if( def != null ){
						result.add(def);
					}
				}
			}
		} else {
			result = Collections.emptyList();
		}
		return result;
	}

	/**
	 * Each map becomes a ComplexDisplayable of title, latitude, longitude and address, all read as
	 * strings; non-map entries are skipped.
	 */
	private static List<ComplexDisplayable> parseComplextDisplayables(List<?> rawComplexDefs) {
		List<ComplexDisplayable> result;
		if( rawComplexDefs != null && !rawComplexDefs.isEmpty() ){
			result = new ArrayList<ComplexDisplayable>();
			for( Object rawComplexObj:rawComplexDefs ){
				if( rawComplexObj instanceof Map ){
					Map<?,?> rawComplexDisp = (Map<?, ?>) rawComplexObj;
					String title = (String) rawComplexDisp.get(CTA_TITLE);
					String latitude = (String) rawComplexDisp.get(CTA_LATITUDE);
					String longitude = (String) rawComplexDisp.get(CTA_LONGITUDE);
					String address = (String) rawComplexDisp.get(CTA_ADDRESS);
					ComplexDisplayable compDisplayable = ComplexDisplayable.create(title, latitude, longitude, address);
					if( compDisplayable != null ){
						result.add(compDisplayable);
					}
				}
			}
		} else {
			result = Collections.emptyList();
		}
		return result;
	}


	/**
	 * Returns null for a missing or empty text object, and that null reaches TextAdagogoAd.create
	 * as the creative.
	 */
	private static TextAdCreative parseTextAdDefinition(Map<?, ?> rawTextDef) {
		TextAdCreative creative;

		if( rawTextDef != null && !rawTextDef.isEmpty() ){
			String title = (String) rawTextDef.get(TEXT_AD_TITLE);
			String image = (String) rawTextDef.get(TEXT_AD_IMAGE);
			String content = (String) rawTextDef.get(TEXT_AD_CONTENT);
			String position = (String) rawTextDef.get(TEXT_AD_POSITION);
			// Position defaults to 2; an unparsable value such as "top" prints a stack trace and
			// the default is kept.
			int tPos = 2;
			if( position != null ){
				try{
					tPos = Integer.parseInt(position);
				} catch( Exception e ){
					e.printStackTrace();
				}
			}
			creative = TextAdCreative.create(title, content, image, tPos);
		} else {
			creative = null;
		}
		return creative;
	}
}
