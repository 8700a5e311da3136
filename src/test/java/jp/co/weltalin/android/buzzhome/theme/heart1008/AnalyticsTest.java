/*
 * Runs the app against a local HTTP collector. The SDK is started with settings pointing at the
 * collector, the main activity loads its preview and Apply is clicked, then the test polls until
 * the received batches hold a start event, a link view of apply_btn and a click. Each request body
 * is decoded back into JSON events, whose fields are checked along with an observed status of 200.
 */
package jp.co.weltalin.android.buzzhome.theme.heart1008;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quabevik.homepack.lib.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import jp.co.weltalin.android.yssens.YSmartSensor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The beacons of a start and an Apply click reach a collector on this machine, which the SDK's own
 * start settings point at.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Thread-safe lists, since the collector's handler thread adds queries while the test thread
     * reads them during polling.
     */
    private final List<String> queries = new CopyOnWriteArrayList<String>();
    private final List<String> statuses = new CopyOnWriteArrayList<String>();
    private HttpServer collector;

    @After
    public void stopCollector() {
        collector.stop(0);
    }

    @Test
    public void startAndApplyBeaconsReachTheCollector() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the settings.
        collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        collector.createContext("/v1/public/yql", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // Assumes the form body starts with q=; the rest is URL-decoded and kept as one query.
            queries.add(URLDecoder.decode(body.substring("q=".length()), "UTF-8"));
            // Length 2 matches the two bytes of the {} body written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes("UTF-8"));
            exchange.close();
        });
        collector.start();

        Host.connectWifi();
        Properties settings = new Properties();
        settings.setProperty(YSmartSensor.CONFIG_KEY_APP_SPACEID, MainActivity.AD_SPACE_ID);
        settings.setProperty(YSmartSensor.CONFIG_KEY_YQL_SERVER_PRODUCTION, "127.0.0.1:" + collector.getAddress().getPort());
        // The collector speaks plain HTTP, so the secure transport setting is turned off.
        settings.setProperty(YSmartSensor.CONFIG_KEY_SECURE_TRANSPORT, "0");
        settings.setProperty(YSmartSensor.CONFIG_KEY_FLUSH_FREQUENCY_SECONDS, "0");
        YSmartSensor.getInstance().start(RuntimeEnvironment.getApplication(), settings);
        YSmartSensor.getInstance().addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // Each notification's status is kept; the test later needs 200 among them.
                statuses.add(((JSONObject) data).optString("status"));
            }
        });

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreviewLoad.await(activity);
        activity.findViewById(R.id.apply_button).performClick();

        JSONObject start = null, topView = null, click = null;
        // Stops once all three events are found, or after 300 rounds of about 50 ms each.
        for (int i = 0; i < 300 && (start == null || topView == null || click == null); i++) {
            // Runs the tasks queued on the main looper so callbacks posted there can progress
            // between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // Every round decodes all batches again, so a later event of a kind replaces an
            // earlier one.
            for (JSONObject event : events()) {
                JSONObject pp = event.getJSONObject("pp");
                if (event.getString("t").equals("ev") && pp.optString("_E").equals("start")) {
                    start = event;
                } else if (event.getString("t").equals("lv") && event.getJSONArray("lv").getJSONObject(0).getString("m").equals("apply_btn")) {
                    topView = event;
                } else if (event.getString("t").equals("cl")) {
                    click = event;
                }
            }
        }

        // An event not found in time leaves its variable null, and the test fails here with an
        // exception.
        assertEquals(MainActivity.AD_SPACE_ID, start.getString("s"));
        JSONObject link = topView.getJSONArray("lv").getJSONObject(0).getJSONArray("l").getJSONObject(0);
        assertEquals("not_inst", link.getString("slk"));
        assertEquals("0", link.getString("pos"));
        assertEquals("1", link.getString("_p"));
        JSONObject clickInfo = click.getJSONObject("ci");
        assertEquals("apply_btn", clickInfo.getString("sec"));
        assertEquals("not_inst", clickInfo.getString("slk"));
        assertEquals("1", clickInfo.getString("_p"));
        // The view and the click must carry the same A_sid page parameter.
        assertEquals(topView.getJSONObject("pp").getString("A_sid"), click.getJSONObject("pp").getString("A_sid"));
        assertTrue(statuses.contains("200"));
    }

    /** Every event of every batch received: q is "SELECT ... a = '<base64 of gzip of JSON>'". */
    private List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (String query : queries) {
            // The payload is whatever lies between the first and the last single quote of the
            // query.
            String payload = query.substring(query.indexOf('\'') + 1, query.lastIndexOf('\''));
            InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(payload)));
            JSONObject batch = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            // Every batch must name this app's package as bp.aid.
            assertEquals(RuntimeEnvironment.getApplication().getPackageName(), batch.getJSONObject("bp").getString("aid"));
            JSONArray rows = batch.getJSONArray("r");
            for (int i = 0; i < rows.length(); i++) {
                events.add(rows.getJSONObject(i));
            }
        }
        return events;
    }
}
