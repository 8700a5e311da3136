/*
 * Shows that a builder stores the xml field of its JSON in the shared VastXmlStore and answers
 * with code 200.
 */
package jp.co.weltalin.android.ads;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class VastAdResponseBuilderTest {

    @Test
    public void responseCarriesTheStoredVastXml() throws Exception {
        VastXmlStore store = new VastXmlStore();
        VastAdResponseBuilder builder = new VastAdResponseBuilder(null, store, new JSONObject().put("xml", "<VAST version=\"3.0\"/>"));
        builder.parseXml();
        AdResponse response = builder.buildResponse();

        assertEquals("<VAST version=\"3.0\"/>", response.getXmlString());
        assertEquals("200", response.getCode());
        assertEquals("AdView Success", response.getMessage());

        // This JSON has no xml field, yet the response still carries what the first builder stored
        // in the same store.
        builder = new VastAdResponseBuilder(null, store, new JSONObject().put("status", "ok"));
        builder.parseXml();
        assertEquals("<VAST version=\"3.0\"/>", builder.buildResponse().getXmlString());
    }
}
