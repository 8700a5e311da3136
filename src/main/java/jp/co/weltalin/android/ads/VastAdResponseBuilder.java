/*
 * Copies the "xml" string of a JSON ad response into a shared VastXmlStore, then wraps whatever
 * the store holds in an AdResponse with a fixed success code and message. parseXml must run first,
 * or buildResponse returns whatever the store held before.
 */
package jp.co.weltalin.android.ads;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the VAST XML of a JSON ad response and builds an AdResponse from it.
 */
public class VastAdResponseBuilder implements AdResponseProvider {

    private final Context context;
    private VastXmlStore xmlStore;
    private JSONObject responseJson;

    public VastAdResponseBuilder(Context context, VastXmlStore xmlStore, JSONObject responseJson){
        this.context =context;
        this.xmlStore = xmlStore;
        this.responseJson =  responseJson;
    }

    @Override
    public void parseXml(){
        try {
            // Without an "xml" key the store is left unchanged and nothing is logged.
            if (responseJson.has("xml")) {
                String xml = responseJson.getString("xml");
                xmlStore.setVastXml(xml);
            }
        } catch (JSONException e) {
            AdLogger.log(Log.ERROR, "JSONException Failed to parse vast xml response:  " + responseJson,e);
        }
    }

    @Override
    public AdResponse buildResponse(){
        AdResponse response = new AdResponse();
        response.setXmlString(xmlStore.getVastXml());
        // The success code and message are set even when no XML was stored.
        response.setCode("200");
        response.setMessage("AdView Success");
        return response;
    }
}
