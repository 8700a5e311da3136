/*
 * Checks HomepackUtil under Robolectric: parsing a homepack XML file into its panels, the shipped
 * homepack ID, and the choice of asset folder by the default locale. After each test the default
 * locale is reset to the value saved when that test's instance was built.
 */
package com.quabevik.homepackutil.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quabevik.aqua.homepackxml.XDesktop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomepackUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so this holds the locale in force before that test
     * ran.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void homepackFileGivesItsPanelsInOrder() throws Exception {
        // Two panels in the XML must come back in document order, each with its screenshot
        // attribute.
        XDesktop desktop = new HomepackUtil(context).getXHomepack(write("<homepack><workspace><desktop>"
                + "<panel screenshot=\"content://a/p0.png\"/><panel screenshot=\"content://a/p1.png\"/>"
                + "</desktop></workspace></homepack>")).getWorkspace().getDesktop();

        assertEquals(2, desktop.getChildCount());
        assertEquals("content://a/p0.png", desktop.getChildAt(0).getScreenshot());
        assertEquals("content://a/p1.png", desktop.getChildAt(1).getScreenshot());
    }

    @Test
    public void homepackIdIsTheShippedOne() {
        assertEquals("1008", new HomepackUtil(context).getHomepackId());
    }

    @Test
    public void countryFolderIsTakenOnlyWhereTheAssetRootHasIt() {
        // Only homepack_kr exists in this stubbed asset root.
        HomepackUtil util = new HomepackUtil(context) {
            @Override
            public boolean isExistInAssetRoot(String testPath) {
                return testPath.equals("homepack_kr");
            }
        };
        Locale.setDefault(Locale.KOREA);
        assertEquals("homepack_kr", util.findHomepackAssetFolderPath());
        Locale.setDefault(Locale.JAPAN);
        assertEquals("homepack", util.findHomepackAssetFolderPath());
        // Korean language without a country also gets the base folder, so the language alone does
        // not select the country folder.
        Locale.setDefault(new Locale("ko"));
        assertEquals("homepack", util.findHomepackAssetFolderPath());
    }

    private static File write(String xml) throws Exception {
        File file = File.createTempFile("homepack", ".xml");
        // The temporary file is removed when the JVM exits.
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(xml.getBytes("UTF-8"));
        }
        return file;
    }
}
