/*
 * Sends authenticated HTTPS requests to REST hosts whose domain parts come from the "WEBAPI" and
 * "DEVAPI" string resources, passing the hotspot's uuid and signature with every call. The read
 * calls (metaData, history, credentialList, providerList) send a GET, stream the reply into a SAX
 * content handler and return what that handler collected. metaDataUpload form-encodes its fields
 * through getPostData and performPostCallSecure, then pulls a rating out of a DOM-parsed reply;
 * aggregateReportUpload posts raw JSON with the credentials in headers. Failures inside the
 * request blocks are logged and become null, -1 or false rather than being thrown. The only shared
 * state is the context and hotspot passed to the constructor.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class DSServerRequest {
	/**
	 * Log tag used only by aggregateReportUpload; the other methods pass their own literal tags.
	 */
	private static final String TAG = "HotspotAggregateReport";
	private Hotspot mHotspot = null;
	private Context mContext = null;
	/**
	 * Keeps both references without checking them; most methods read the hotspot while building
	 * URLs outside their try blocks, so a null hotspot throws instead of yielding the failure
	 * value.
	 */
	public DSServerRequest(Context context, Hotspot harsptotObject){
		/*Context is needed to get DEVAPI and WEBAPI*/
		mContext = context;
		/*Hotspot object is needed to get uuid and signature*/
		mHotspot = harsptotObject;
	}

	/**
	 * Returns the reply body only for HTTP 200 and an empty string for any other status; on an
	 * exception it returns what was read so far, which is normally still empty. Both timeouts are
	 * 15 seconds.
	 */
	private String performPostCallSecure(String requestURL, HashMap<String, String> postDataParams) {

        URL url;
        String response = "";
        try {
            url = new URL(requestURL);

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // The body must be fully written and the stream closed before getResponseCode, which
            // is the call that completes the request.
            writer.write(getPostData(postDataParams));

            writer.flush();
            writer.close();
            os.close();
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    // readLine drops line terminators, so a multi-line reply comes back joined
                    // into one line with no separators.
                    response += line;
                }
            }
            else {
                response = "";

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds an application/x-www-form-urlencoded body, e.g. {"name":"Cafe A","rating":"4"} gives
     * "name=Cafe+A&rating=4". Pairs come out in HashMap iteration order, which has no fixed order.
     * A null value would make URLEncoder throw, so callers only put non-null values.
     */
    private String getPostData(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The first flag puts "&" between pairs only, never before the first one or after the
            // last.
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

	/**
	 * Returns copy of the specific metadata entry
	 *
	 * @param bssid BSSID
	 * @param venueId Venue ID
	 * @return Copy of the metadata entry
	 */
	public HashMap<String, Object> metaData(String bssid, int venueId) {
		/* Parse response */
		HashMap<String, Object> dataMap = null;
		final MetadataXMLHandler handler = new MetadataXMLHandler();
		final String WEBAPI = ResourceHelper.getString(mContext, "WEBAPI");
		String urlStr = "https://api." + WEBAPI + "/location/rest?" +
				"method=ds.location.metadata.get&" +
				"uuid=" + mHotspot.hotspotUuid() + "&" +
                "sig=" + mHotspot.hotspotGetSig();

		// A non-null bssid takes precedence; venueId is sent only when bssid is null.
		if (bssid != null)
			urlStr = urlStr + "&bssid=" + bssid;
		else
			urlStr = urlStr + "&venueId=" + venueId;
		try {
			/* Fetch address */
			URL url = new URL(urlStr);

			/* Create HTTP connection */
			HttpsURLConnection urlConnection =
					(HttpsURLConnection) url.openConnection();
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setConnectTimeout(5000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			// For HTTP error statuses getInputStream throws, so the method falls through to the
			// catch and returns null.
			InputStream data = urlConnection.getInputStream();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(handler);
			InputSource isrc = new InputSource(data);
			xr.parse(isrc);
			// dataMap is set only after a complete parse; any exception before this leaves it
			// null.
			dataMap = handler.getDataMap();
		} catch (Exception e) {
			Hotspot.hotspotLog("metaData", "Exception processing request: " + e);
			Hotspot.hotspotLogStackTrace("metaData", e);
		}
		return dataMap;
	}

	/**
	 * Uploads metadata for specific location
	 *
	 * @param bssid BSSID
	 * @param venueId Venue ID
	 * @param name Venue name
	 * @param location Venue address
	 * @param rating Venue rating, number between 0 and 5
	 * @param tags List of tags
	 * @param comment User comment
	 * @param reportIssue Issue report
	 * @param reportMessage Report message; the upload is only sent when set
	 * @param reportCommentId comment ID
	 * @return rating from the response, 0 if none, -1 on failure
	 */
	public float metaDataUpload(String bssid, int venueId, String name,
			String location, int rating, List<String> tags, String comment,
			String reportIssue, String reportMessage, int reportCommentId) {

		// Stays 0 when no upload happens or when an ok reply carries no rating, so 0 cannot tell
		// "no rating" apart from a rating of zero.
		float randVal = 0;
		final String WEBAPI = ResourceHelper.getString(mContext, "WEBAPI");
		String urlStr = "https://api." + WEBAPI + "/location/rest?" +
				"method=ds.location.metadata.upload&" +
				"uuid=" + mHotspot.hotspotUuid() + "&" +
				"sig=" + mHotspot.hotspotGetSig();
		if (bssid != null)
			urlStr = urlStr + "&bssid=" + bssid;
		else
			urlStr = urlStr + "&venueId=" + venueId;
		HashMap<String, String> postDataParams = new HashMap<String, String>();

		if (name != null)
			postDataParams.put("name", name);

		if (location != null)
			postDataParams.put("location", location);

		// Values outside 0..5, such as -1, leave the rating field out of the upload.
		if (rating >= 0 && rating <= 5)
			postDataParams.put("rating", Integer.toString(rating));

		// Joins the tags with commas, e.g. ["wifi","quiet"] gives "wifi,quiet"; an empty list
		// still sends an empty "tags" field.
		if (tags != null) {
			String tagsString = "";
			int numTags = tags.size();
			for (int i = 0; i < numTags; i++) {
				if (i != 0)
					tagsString = tagsString + ",";
				tagsString = tagsString + tags.get(i);
			}
			postDataParams.put("tags", tagsString);
		}

		if (comment != null)
			postDataParams.put("comment", comment);

		if (reportIssue != null)
			postDataParams.put("report_issue", reportIssue);

		// The request is sent only inside this block, so without a report message the method
		// returns 0 and makes no network call.
		if (reportMessage != null) {
			postDataParams.put("report_message", reportMessage);

			// Only positive comment IDs are sent; zero or negative means none.
			if (reportCommentId > 0)
				postDataParams.put("report_comment_id", Integer.toString(reportCommentId));

			/* Parse response */
			try {
				final DocumentBuilder db = DocumentBuilderFactory.newInstance().
						newDocumentBuilder();
				// performPostCallSecure returns "" on failure, and parsing an empty string throws,
				// which the catch below turns into -1.
				final Document doc = db.parse(new InputSource(
						new StringReader(performPostCallSecure(urlStr, postDataParams))));

				// When the reply has no rsp element, item(0) is null, the cast keeps it null, and
				// the else branch returns -1.
				final Element rsp = (Element) doc.getElementsByTagName("rsp").item(0);
				if (rsp != null && rsp.getAttribute("status").equals("ok")) {
					// TODO: How do we know if rating was not provided in XML response at all?
					if (rsp.getElementsByTagName("rating") != null &&
							rsp.getElementsByTagName("rating").item(0) != null &&
							rsp.getElementsByTagName("rating").item(0).getFirstChild() != null) {
						Node element = rsp.getElementsByTagName("rating").item(0).getFirstChild();
						// The first text node of the first rating element is parsed, e.g. "4.5"
						// gives 4.5f; non-numeric text throws NumberFormatException, caught as -1.
						randVal = Float.valueOf(element.getNodeValue());
					}
				} else {
					Hotspot.hotspotLog("metaDataUpload", "response not ok");
					randVal = -1;
				}

			} catch (Exception e) {
				Hotspot.hotspotLog("metaDataUpload", "Exception processing request: " + e);
				Hotspot.hotspotLogStackTrace("metaDataUpload", e);
				randVal = -1;
			}
		}
		return randVal;
	}
	
	/**
	 * Uploads aggregate report data
	 *
	 * @param jsonContent JSON object with report data
	 * @return status flag, true for success
	 */
	public boolean aggregateReportUpload(String jsonContent) {
		// Uses the "anapi." host built from the DEVAPI resource, not the WEBAPI host used by the
		// other calls.
		String urlstr = "https://anapi." + ResourceHelper.getString(mContext, "DEVAPI") + "/data/AggregateReport";

		Hotspot.hotspotLog(TAG, "URL = " + urlstr);
		Hotspot.hotspotLog(TAG, "JSON = " + jsonContent);

		try {
			final URL url = new URL(urlstr);
			final HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

			urlConnection.setAllowUserInteraction(false);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setConnectTimeout(5000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);

			// Credentials travel as headers here instead of as query parameters.
			urlConnection.setRequestProperty("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
			urlConnection.setRequestProperty("X-DS-UUID", mHotspot.hotspotUuid());
			urlConnection.setRequestProperty("X-DS-VERSION", Hotspot.hotspotVersion());
			urlConnection.setRequestProperty("User-Agent", mHotspot.hotspotGetUserAgent());

			urlConnection.setDoOutput(true);

			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			// The JSON is sent as UTF-8 exactly as given, with no validation or escaping.
			writer.write(jsonContent);
			writer.flush();
			writer.close();
			os.close();

			Hotspot.hotspotLog(TAG,
					   4,
					   new StringBuilder().
					   append("Executing POST request for ").
					   append(url).
					   toString());

			// Reading the response code sends the request and waits for the server's status.
			final int code = urlConnection.getResponseCode();

			Hotspot.hotspotLog(TAG, "CODE = " + code);
			
			// Only 200 counts as success; other 2xx codes such as 201 or 204 also return false.
			if (code == HttpURLConnection.HTTP_OK) {
				return true;
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG,
					   new StringBuilder().
					   append("upload failed, exception: ").
					   append(e).
					   toString());
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
		return false;
	}
	
	/**
	 * Returns list of logged sessions
	 *
	 * @return List of session metadata entries
	 */
	public List<Map<String, Object>> history() {
		/* Allocate parser */
		final HistoryXMLHandler handler = new HistoryXMLHandler();
		/* Parse response */
		List<Map<String, Object>> data = null;
		final String WEBAPI = ResourceHelper.getString(mContext, "WEBAPI");
		String urlStr = "https://api." + WEBAPI + "/location/rest?" +
				"method=ds.location.history&" +
				"uuid=" + mHotspot.hotspotUuid() + "&sig=" + mHotspot.hotspotGetSig();
		// Same GET-and-SAX sequence as metaData; on any exception only the message is logged and
		// null is returned.
		try {
			/* Fetch address */
			URL url = new URL(urlStr);
			/* Create HTTP connection */
			HttpsURLConnection urlConnection =
					(HttpsURLConnection) url.openConnection();
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setConnectTimeout(5000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			// Unlike metaData, this request and the remaining GETs send the hotspot's User-Agent.
			urlConnection.setRequestProperty("User-Agent", mHotspot.hotspotGetUserAgent());
			InputStream responseStream = urlConnection.getInputStream();
			/* Parse response */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(handler);
			InputSource isrc = new InputSource(responseStream);
			xr.parse(isrc);
			data = handler.getData();
		} catch (Exception e) {
			Hotspot.hotspotLog("Hotspot", "Exception processing request: " + e);
		}
		return data;
	}
	
	/**
	 * Returns list of credentials.
	 *
	 * @return List of credential entries
	 */
	public List<Map<String, Object>> credentialList() {
		/* Parse response */
    	final HotspotService service = com.ixvirio.hotspot.service.HotspotService.getInstance();
        final HotspotPolicy policy = service.getHotspotPolicy();
        // The provider ID read from policy key "ewfn-cpid" and the auto-add credential IDs are
        // handed to the handler, which decides per entry what it records.
        final int cpid = policy.getValueInteger("ewfn-cpid");

        /* Allocate auto-credential IDs */
        final Set<Integer> autoAddCredentials = HotspotAutoCredentialHandler.getInstance().getAutoAddCredentials(policy);

        /* Parse response */
        final CredentialXMLHandler handler = new CredentialXMLHandler(cpid, autoAddCredentials);
        List<Map<String, Object>> data = null;
        final String WEBAPI = ResourceHelper.getString(mContext, "WEBAPI");
		// Credentials are served from the "ws/rest" path rather than "location/rest".
		String urlStr = "https://api." + WEBAPI + "/" +
				"ws/rest?" +
				"method=ds.credential.list&" +
				"uuid=" + mHotspot.hotspotUuid() + "&" +
				"sig=" + mHotspot.hotspotGetSig();
		try {
            /* Fetch address */
			URL url = new URL(urlStr);
			/* Create HTTP connection */
			HttpsURLConnection urlConnection =
					(HttpsURLConnection) url.openConnection();
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setConnectTimeout(5000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("User-Agent", mHotspot.hotspotGetUserAgent());
			final InputStream responseStream = urlConnection.getInputStream();
			
			/* Parse response */
			final SAXParserFactory spf = SAXParserFactory.newInstance();
			final SAXParser sp = spf.newSAXParser();
			final XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(handler);
			final InputSource isrc = new InputSource(responseStream);
			xr.parse(isrc);
			data = handler.getData();
			// Returning inside the try makes the final return reached only after an exception, so
			// callers get null exactly when a step failed.
			return data;
		} catch (Exception e) {
            Hotspot.hotspotLog("Hotspot", "Exception processing request: " + e);
            Hotspot.hotspotLogStackTrace("Hotspot", e);
		}
		return null;
	}
	
	public List<Map<String, Object>> providerList(String query) {
		// The query parameter is always present; a null query sends it with an empty value.
		String queryStr = "&query=";
		if (query != null) {
		    try {
		        // Encodes the user text so spaces and separators cannot break the URL, e.g.
		        // "coffee shop" becomes "coffee+shop".
		        queryStr = queryStr + URLEncoder.encode(query,"UTF-8");
		    } catch (Exception e) {
		        Hotspot.hotspotLog("HotspotProviderList", "Failed to encode URL " + e);
		        return null;
		    }
		}
		final String WEBAPI = ResourceHelper.getString(mContext, "WEBAPI");
		// The three %s slots take, in order, the query fragment (which begins with its own "&"),
		// the uuid and the signature.
		final String URL_FMT = "https://api." + WEBAPI + "/" + "ws/rest?" +
                "method=ds.providers.query&format=short%s&uuid=%s&sig=%s";
		final String urlstr =
				String.format(URL_FMT, queryStr, mHotspot.hotspotUuid(), mHotspot.hotspotGetSig());

		/* The signature is masked in the log */
		Hotspot.hotspotLog("HotspotProviderList", "URL = "
				+ String.format(URL_FMT, queryStr, mHotspot.hotspotUuid(), "***"));

		/* Allocate parser */
		final ProviderXMLHandler handler = new ProviderXMLHandler();
		
		/* Parse response */
		List<Map<String, Object>> data = null;
		
		try {
            /* Fetch address */
			URL url = new URL(urlstr);
			/* Create HTTP connection */
			HttpsURLConnection urlConnection =
					(HttpsURLConnection) url.openConnection();
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setConnectTimeout(5000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("User-Agent", mHotspot.hotspotGetUserAgent());
			InputStream responseStream = urlConnection.getInputStream();
			/* Parse response */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(handler);
			InputSource isrc = new InputSource(responseStream);
			xr.parse(isrc);
			// data is assigned only after a full parse; any exception above leaves it null.
			data = handler.getData();
		} catch (Exception e) {
		    // Only the exception message is logged here, with no stack trace, and null is
		    // returned.
		    Hotspot.hotspotLog("HotspotProviderList", "Exception in providerList " + e);
		}
		return data;
	}
}
