package com.quabevik.homepackutil.android;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.quabevik.aqua.homepackxml.XHomepack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the homepack from the assets and looks up the launchers that can import it, off the main
 * thread; the listener is called on the main thread.
 */
public class HomepackLoadTask extends AsyncTask<Void, Void, Throwable> {

	public interface OnHomepackLoadCompleteListener {
		void onFailed(Throwable t);
		void onComplete(XHomepack xhomepack, List<ImportableLauncherInfo> importableLauncherInfoList, String homepackDir);
	}

	/**
	 * A launcher that answers the homepack import action.
	 */
	public static class ImportableLauncherInfo {
		final ResolveInfo resolveInfo;

		ImportableLauncherInfo(ResolveInfo resolveInfo) {
			this.resolveInfo = resolveInfo;
		}
	}

	private static final String HOMEPACK_XML = "homepack.xml";

	private final Context context;
	private final OnHomepackLoadCompleteListener listener;

	private XHomepack xhomepack;
	/**
	 * Filled on the background thread and read in onPostExecute, which runs after doInBackground
	 * returns.
	 */
	private final List<ImportableLauncherInfo> importableLauncherInfoList = new ArrayList<ImportableLauncherInfo>();
	private String homepackDir;

	public HomepackLoadTask(Context context, OnHomepackLoadCompleteListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Returns what loading threw, or null when the homepack and the launchers were read.
	 */
	@Override
	protected Throwable doInBackground(Void... params) {
		// Any Throwable, Errors included, is returned and reaches onFailed on the main thread.
		try {
			HomepackUtil homepackUtil = new HomepackUtil(context);
			homepackDir = homepackUtil.findHomepackAssetFolderPath();
			// The XML comes from the folder chosen for the locale, such as
			// homepack_kr/homepack.xml.
			xhomepack = homepackUtil.getXHomepack(context.getAssets().open(homepackDir + File.separator + HOMEPACK_XML));
			for(ResolveInfo resolveInfo : homepackUtil.getHomepackImportableLaunchers())
				importableLauncherInfoList.add(new ImportableLauncherInfo(resolveInfo));
			// Null tells onPostExecute that loading succeeded.
			return null;
		} catch (Throwable t) {
			return t;
		}
	}

	@Override
	protected void onPostExecute(Throwable result) {
		// After a failure the fields may be partly set, and they are not passed on.
		if(result != null)
			listener.onFailed(result);
		else
			listener.onComplete(xhomepack, importableLauncherInfoList, homepackDir);
	}
}
