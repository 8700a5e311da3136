/*
 * Finds this app's homepack assets, reads the homepack id and XML definitions, and either hands
 * the homepack to a launcher that can import it or sends the user to a store to get that launcher.
 * The asset folder is chosen from the device country. The id read from that folder goes into the
 * import intent, which is used both to list launchers that accept it and to start the import.
 * Downloads go through Play with an encoded referrer, or through T store with a fallback to a web
 * page. Activity start failures are caught and do not propagate.
 */
package com.quabevik.homepackutil.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.quabevik.aqua.homepackxml.XHomepack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HomepackUtil {

	public enum MarketKind {
		PLAYSTORE, TSTORE
	}

	private static class TStoreController {

		/**
		 * Product id used in both the web URL and the T store product-view URI.
		 */
		private static final String BUZZLAUNCHER_PID = "0000660374";

		private static Intent getWebIntent() {
			Intent webIntent = new Intent(Intent.ACTION_VIEW);
			final String baseStoreUrl = "http://tsto.re/";
			String buzzlauncherUrl = baseStoreUrl + BUZZLAUNCHER_PID;
			webIntent.setData(Uri.parse(buzzlauncherUrl));
			return webIntent;
		}

		private static Intent getTStoreIntent() {
			Intent tstoreIntent = new Intent();
			tstoreIntent
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			tstoreIntent.setAction(Intent.ACTION_VIEW);
			tstoreIntent.setClassName("com.skt.skaf.A000Z00040",
					"com.skt.skaf.A000Z00040.A000Z00040");
			// Replaces the ACTION_VIEW set above, so the explicit intent is delivered with
			// COLLAB_ACTION.
			tstoreIntent.setAction("COLLAB_ACTION");
			tstoreIntent.putExtra("com.skt.skaf.COL.URI",
					("PRODUCT_VIEW/" + BUZZLAUNCHER_PID + "/0").getBytes());
			tstoreIntent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");

			return tstoreIntent;
		}
	}

	private static final String HOMEPACK_DIR = "homepack";
	private static final String HOMEPACK_IMPORT_ACTION = "com.quabevik.aqua.launcher.home.intent.action.IMPORT_HOMEPACK_APK";
	private static final String HOMEPACK_PATH_DELIMITER = "_";

	private Context context;
	private PackageManager pm;

	public HomepackUtil(Context context) {
		this.context = context;
		this.pm = context.getPackageManager();
	}

	/**
	 * The extras carry this app's package name and the homepack id, which is read again from the
	 * assets each time this method runs.
	 */
	private Intent createHomepackApplyIntent() {
		Intent intent = new Intent(HOMEPACK_IMPORT_ACTION);
		intent.putExtra("packageName", context.getPackageName());
		intent.putExtra("homepackId", getHomepackId());
		
		return intent;
	}

	/**
	 * 国内コードを取ってくる
	 */
	public String getCountry() {
		// Taken from the default locale; an empty country code is returned unchanged rather than
		// being upper-cased.
		String country = Locale.getDefault().getCountry();
		if (!TextUtils.isEmpty(country)) {
			country = country.toUpperCase(Locale.ENGLISH);
		}
		return country;
	}

	public List<ResolveInfo> getHomepackImportableLaunchers() {
		Intent intent = createHomepackApplyIntent();
		// Returns an empty list when no installed activity handles the import action.
		return pm.queryIntentActivities(intent, 0);
	}

	public XHomepack getXHomepack(File xmlFile) throws Exception {
		InputStream stream = new FileInputStream(xmlFile);
		// The InputStream overload closes this file stream.
		return getXHomepack(stream);
	}

	/**
	 * Closes the reader, and with it the stream, whether or not unmarshalling succeeds.
	 */
	public XHomepack getXHomepack(InputStream is) throws Exception {
		XHomepack xhomepack;

		try (Reader reader = new InputStreamReader(is, "UTF-8")) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(reader);
			xhomepack = new XHomepack();
			xhomepack.unmarshall(parser);
		}
		return xhomepack;
	}

	/**
	 * With country JP, this looks for a root asset folder named homepack_jp and returns homepack
	 * if that folder is not there.
	 */
	public String findHomepackAssetFolderPath() {
		String countryCode = getCountry();
		String homepackCountryPath = HOMEPACK_DIR + HOMEPACK_PATH_DELIMITER
				+ countryCode.toLowerCase(Locale.ENGLISH);
		if (isExistInAssetRoot(homepackCountryPath)) {
			return homepackCountryPath;
		}
		return HOMEPACK_DIR;
	}

	public boolean isExistInAssetRoot(String testPath) {
		try {
			// Only top-level asset names are listed and compared exactly; an IOException counts as
			// not found.
			String [] filelists = context.getAssets().list("");
			return Arrays.asList(filelists).contains(testPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private Intent createMarketIntentWithReferrer(
			ReferrerUrlParam referrerUrlParam, String launcherPackageName) {
		String referrer = referrerUrlParam.toString();
		try {
			// The whole referrer is encoded so its & and = do not split the market URI, for
			// example utm_source=a&utm_medium=b becomes utm_source%3Da%26utm_medium%3Db.
			referrer = URLEncoder.encode(referrer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + launcherPackageName
				+ "&referrer=" + referrer));
		// Opens the store in a fresh task that clears any existing one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}


	/**
	 * Returns the last text node in homepack_id.xml that is not only whitespace, or null if the
	 * file is missing or unreadable.
	 */
	public String getHomepackId() {
		String homepackDir = findHomepackAssetFolderPath();
		String homepackXMLPath = homepackDir + File.separator + "homepack_id.xml";
		// Stays null if the asset cannot be opened or parsed, because the catch below discards the
		// exception.
		String id = null;
		try (InputStream stream = context.getAssets().open(homepackXMLPath);
				Reader reader = new InputStreamReader(stream, "UTF-8")) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(reader);
			int eventType;
			eventType = parser.getEventType();
			// Whitespace between tags is skipped, so the indentation after the element keeps the id.
			while (eventType != XmlPullParser.END_DOCUMENT) { // ドキュメントの終わりまで回す
				// Each non-whitespace text node overwrites the previous one, so the last one in
				// the document wins.
				if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
					id = parser.getText();
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
		}
		return id;
	}

	public void downloadBuzzLauncher(ReferrerUrlParam referrerUrlParam,
			MarketKind marketKind, String launcherPackageName) {
		Intent intent;
		switch (marketKind) {
		case PLAYSTORE:
			intent = createMarketIntentWithReferrer(referrerUrlParam,
					launcherPackageName);
			startActivitySafely(intent);
			break;

		case TSTORE:
			intent = TStoreController.getTStoreIntent();
			// If starting the T store app throws, for example because no matching activity exists,
			// the code falls through to the web intent.
			if (startActivitySafely(intent)) {
				break;
			}

			// T store app unavailable: fall back to the web page
			intent = TStoreController.getWebIntent();
			startActivitySafely(intent);
			break;
		}
	}

	public void applyHomepackToBuzzLauncher() {
		Intent intent = createHomepackApplyIntent();
		startActivitySafely(intent);
	}

	/**
	 * Catches any exception from startActivity and reports it as false, which the TSTORE branch
	 * relies on to choose its fallback.
	 */
	private boolean startActivitySafely(Intent intent) {
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
		}
		return false;
	}
}
