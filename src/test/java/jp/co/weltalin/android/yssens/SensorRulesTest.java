/*
 * Checks rules of the sensor SDK with the device offline: which keys page params accept, how start
 * settings are bounded, how the SQLite event buffer clamps, trims and flushes, how the log report
 * formats and toasts beacons, and how the timezone offset is written. The tests share the
 * singletons YSSensPrivate._instance and YSmartSensor._instance, and each resets what it uses
 * before building on it.
 */
package jp.co.weltalin.android.yssens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the beacons rest on. The device is offline here, so nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void offline() {
        // A null active network replaces Robolectric's default connected one before each test.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void ultKeysHaveOneToEightCharactersAndNoUnderscoreButP() {
        // Null and empty keys fail. At most eight characters are allowed, so "abcdefgh" passes and
        // "abcdefghi" fails. A leading underscore fails except in "_p".
        assertFalse(YSSensULTUtil.isValidUltKey(null));
        assertFalse(YSSensULTUtil.isValidUltKey(""));
        assertFalse(YSSensULTUtil.isValidUltKey("_bg"));
        assertTrue(YSSensULTUtil.isValidUltKey("_p"));
        assertTrue(YSSensULTUtil.isValidUltKey("abcdefgh"));
        assertFalse(YSSensULTUtil.isValidUltKey("abcdefghi"));

        YSSensPageParams params = new YSSensPageParams();
        // put returns null when it refuses a pair, here an underscore key and then an empty value.
        // It returns the value when it stores it.
        assertNull(params.put("_sn", "top"));
        assertNull(params.put("key", ""));
        assertEquals("v", params.put("key", "v"));
        params._put("_sn", "top"); // the SDK's own keys skip the check
        assertEquals("top", params.getByKey("_sn"));
        assertEquals(2, params.size());
    }

    @Test
    public void startSettingsKeepTheirRanges() {
        // A flush frequency of 41 falls back to 20, compression 9 is kept as the level, and secure
        // transport "0" turns HTTPS off.
        YSSensPrivate yssp = started(YSmartSensor.CONFIG_KEY_FLUSH_FREQUENCY_SECONDS, "41", YSmartSensor.CONFIG_KEY_COMPRESSION, "9",
                YSmartSensor.CONFIG_KEY_SECURE_TRANSPORT, "0");
        assertEquals(20, yssp.getFlushFrequencySeconds());
        assertEquals(9, (int) yssp.getCompressionLevel());
        assertFalse(yssp.getUseHttps());

        // A flush frequency of 0 is kept. Compression "5" is not taken as a level: the level reads
        // -1 while getCompression gives "1".
        yssp = started(YSmartSensor.CONFIG_KEY_FLUSH_FREQUENCY_SECONDS, "0", YSmartSensor.CONFIG_KEY_COMPRESSION, "5",
                YSmartSensor.CONFIG_KEY_SECURE_TRANSPORT, "1");
        assertEquals(0, yssp.getFlushFrequencySeconds());
        assertEquals(-1, (int) yssp.getCompressionLevel());
        assertEquals("1", yssp.getCompression());
        assertTrue(yssp.getUseHttps());

        // -1 also falls back to 20, and with no secure transport setting HTTPS stays on.
        yssp = started(YSmartSensor.CONFIG_KEY_FLUSH_FREQUENCY_SECONDS, "-1");
        assertEquals(20, yssp.getFlushFrequencySeconds());
        assertTrue(yssp.getUseHttps());
    }

    @Test
    public void bufferRowsAreClampedTo5Through256() {
        // The core gets a fresh instance with only appContext set, without start(), before the
        // buffer is built.
        YSSensPrivate._instance = null;
        YSSensPrivate.getInstance().appContext = app;
        YSSensSQLiteEventBuffer buffer = new YSSensSQLiteEventBuffer(3);
        buffer.drain();
        // A limit of 3 is raised to 5: four rows need no flush, and the fifth does.
        storeEvents(buffer, 4);
        assertFalse(buffer.needsToFlush());
        storeEvents(buffer, 1);
        assertTrue(buffer.needsToFlush());
        buffer.cleanup();

        // A limit of 1000 is lowered to 256: 255 rows stay below it, and the 256th reaches it.
        buffer = new YSSensSQLiteEventBuffer(1000);
        buffer.drain();
        storeEvents(buffer, 255);
        assertFalse(buffer.needsToFlush());
        storeEvents(buffer, 1);
        assertTrue(buffer.needsToFlush());
        buffer.cleanup();
    }

    @Test
    public void bufferTrimsTheOldestAndFlushesWhatWasStored() throws Exception {
        YSSensPrivate._instance = null;
        YSSensPrivate.getInstance().appContext = app;
        YSSensSQLiteEventBuffer buffer = new YSSensSQLiteEventBuffer(5);
        buffer.drain();
        // Persisting alone does not trim, so seven rows stay above the limit of five.
        YSSensEvent[] events = storeEvents(buffer, 7);
        assertEquals(7, buffer.getRowCount());

        buffer.trim();
        assertEquals(5, buffer.getRowCount());

        JSONArray rows = new JSONArray();
        // Moves the stored rows into rows, oldest first, and empties the buffer. After the trim,
        // row i is events[i + 2], e.g. row 0 is events[2].
        buffer.prepareToFlush(rows, 10240);
        assertEquals(5, rows.length());
        for (int i = 0; i < 5; i++) {
            assertEquals(events[i + 2].toJSONObject().toString(), rows.getJSONObject(i).toString());
        }
        // events[2] is a link view and carries "lv"; events[3] is a click and carries "ci".
        assertTrue(rows.getJSONObject(0).has("lv"));
        assertTrue(rows.getJSONObject(1).has("ci"));
        assertEquals(0, buffer.getRowCount());
        buffer.cleanup();
    }

    @Test
    public void logReportFormatsAndShowsEachBeaconOnlyWhenAskedTo() {
        // Numeric positions are sorted and consecutive runs collapse, so 1, 2, 3 become "1..3";
        // the non-numeric "x" comes last.
        assertEquals("1..3,5,x", YSSensLogReport.posToDisplayFormat(new ArrayList<String>(Arrays.asList("5", "x", "1", "3", "2"))));
        assertEquals("sec, 3", YSSensLogReport.createMessageClick("sec", "", "3", null));
        YSSensList linkData = new YSSensList();
        // Links of the same module and name are grouped and their positions merged: inst 1 and 2
        // become "inst, 1..2", and not_inst keeps its own line.
        linkData.add(new YSSensLinkModuleCreator("apply_btn").addLinks("inst", "1").addLinks("inst", "2").addLinks("not_inst", "0").get());
        YSSensMap shared = new YSSensMap(); // one params map for links at different positions
        linkData.add(new YSSensLinkModuleCreator("dialog").addLinks("dl", "1", shared).addLinks("dl", "2", shared).get());
        YSSensMap view = new YSSensMap();
        view.put("linkData", linkData);
        assertEquals("リンクデータ:\napply_btn, inst, 1..2\napply_btn, not_inst, 0\ndialog, dl, 1..2\n", YSSensLogReport.createMessageView(view));

        // Without the log report setting, no toast appears. The main looper is idled first, so
        // anything the beacon posted has run.
        started(YSmartSensor.CONFIG_KEY_APP_SPACEID, "123");
        new YSSensBeaconerImple(app, "", "123").doClickBeacon("", "sec", "slk", "0", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        // With the log report setting "1", the click is toasted with its space id and its sec, slk
        // and pos.
        started(YSmartSensor.CONFIG_KEY_APP_SPACEID, "123", YSmartSensor.CONFIG_KEY_LOG_REPORT, "1");
        new YSSensBeaconerImple(app, "", "123").doClickBeacon("", "sec", "slk", "0", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Clickログ（SpaceID: 123）\nsec, slk, 0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewAndEventBeaconsLeaveOutAParamWithoutAValue() {
        final List<YSSensPageParams> sent = new ArrayList<YSSensPageParams>();
        started(YSmartSensor.CONFIG_KEY_APP_SPACEID, "123");
        // Replaces the sensor singleton so that logView and logEvent only record the params they
        // are given. The finally block clears the field so no later test gets this subclass.
        YSmartSensor._instance = new YSmartSensor() {
            @Override
            boolean logView(String name, long spaceid, YSSensPageParams pageParams, YSSensLinkData linkData) {
                return sent.add(pageParams);
            }

            @Override
            boolean logEvent(String name, long spaceid, YSSensPageParams pageParams) {
                return sent.add(pageParams);
            }
        };
        try {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("a", "b");
            data.put("k", null);
            YSSensBeaconerImple beaconer = new YSSensBeaconerImple(app, "", "123");
            beaconer.doViewBeacon("top", null, data);
            beaconer.doEventBeacon("ev", data);
            for (YSSensPageParams params : sent) {
                assertEquals("b", params.getByKey("a"));
                assertNull(params.getByKey("k"));
            }
            // Two entries show that both beacons reached the overrides, so the loop above checked
            // each.
            assertEquals(2, sent.size());
        } finally {
            YSmartSensor._instance = null;
        }
    }

    @Test
    public void timezoneOffsetKeepsADotWhereTheLocaleWritesAComma() {
        // Locale and time zone are JVM-wide defaults, so both are saved and restored in finally.
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            // GMT+05:30 is 5.5 hours, written with two decimals and a dot although the German
            // locale uses a comma.
            assertEquals("5.50", YSSensCommon.getTimezone());
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    /** A freshly started SDK core with these settings (key, value, ...). */
    private YSSensPrivate started(String... settings) {
        Properties config = new Properties();
        // Settings come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) {
            config.setProperty(settings[i], settings[i + 1]);
        }
        YSSensPrivate._instance = null;
        YSSensPrivate yssp = YSSensPrivate.getInstance();
        yssp.start(app, config);
        return yssp;
    }

    /** Stores views and clicks in turn, a second apart, and returns them. */
    private static YSSensEvent[] storeEvents(YSSensSQLiteEventBuffer buffer, int count) {
        YSSensEvent[] events = new YSSensEvent[count];
        for (int i = 0; i < count; i++) {
            YSSensPageParams pageParams = new YSSensPageParams();
            pageParams.put("A_sid", "sid" + i);
            // _o goes through _put because put refuses underscore keys, while _p below passes put.
            pageParams._put("_o", "1");
            YSSensLinkData linkData = new YSSensLinkData();
            YSSensClickInfo clickInfo = new YSSensClickInfo();
            // Even indexes become link views with one apply_btn link at pos 0, and odd ones become
            // clicks on that module.
            if (i % 2 == 0) {
                YSSensLinkModuleCreatorInternal module = new YSSensLinkModuleCreatorInternal();
                module.setMod("apply_btn");
                YSSensPageParams linkParams = new YSSensPageParams();
                linkParams.put("pos", "0");
                linkParams.put("_p", "1");
                module.addLinks("not_inst", linkParams);
                linkData.add(module.get());
            } else {
                clickInfo.set("apply_btn", "not_inst", "1");
            }
            events[i] = new YSSensEvent();
            events[i].initData(i % 2 == 0 ? YSSensEvent.EventType.LINKVIEWS : YSSensEvent.EventType.CLICK, 123, pageParams, linkData, clickInfo);
            events[i].timestampSec = String.valueOf(1000 + i);
            buffer.persist(events[i]);
        }
        return events;
    }
}
