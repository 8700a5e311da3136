/*
 * Wallpaper service whose onCreateEngine returns null instead of an engine.
 */
package com.quabevik.homepack.lib.app;

import android.service.wallpaper.WallpaperService;

public class HomepackWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return null;
	}

}
