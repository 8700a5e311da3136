/*
 * Shows a preview of a homepack and lets the user apply it to a launcher, or download a launcher
 * when none can import it. onCreate picks a market controller, schedules a splash fade, then
 * starts an asynchronous HomepackLoadTask. Its completion callback fills the paged preview with
 * one ImageView per desktop panel, each filled from app assets by its own background task, and
 * wires the apply button. An apply click either opens a download dialog or hands the homepack to
 * the launcher, sends a tracking beacon in both cases, and then calls the overridable
 * onClickedApply hook.
 */
package com.quabevik.homepack.lib.app;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.quabevik.aqua.homepackxml.XDesktop;
import com.quabevik.aqua.homepackxml.XHomepack;
import com.quabevik.aqua.homepackxml.XPanel;
import com.quabevik.aqua.homepackxml.XWorkspace;
import com.quabevik.homepack.lib.R;
import com.quabevik.homepack.lib.view.HomepackDialog;
import com.quabevik.homepack.lib.view.PagedView;
import com.quabevik.homepack.lib.view.PreviewView;
import com.quabevik.homepack.lib.yjssens.AdSdkHelper;
import com.quabevik.homepack.lib.yjssens.SSensHelper;
import com.quabevik.homepackutil.android.HomepackLoadTask;
import com.quabevik.homepackutil.android.HomepackUtil;
import com.quabevik.homepackutil.android.MarketController;
import com.quabevik.homepackutil.android.ReferrerUrlParam;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class HomepackLibActivity extends Activity {
	public static final String HOMEPACK_ID_PREFIX = "homepack_";
    public static final String HOMEPACK_APK_PREFIX = "hpkapk_";
	
	/**
	 * Fallback package for the download dialog when the launcher_packagename string resource is
	 * empty.
	 */
	private static final String DEFAULT_LAUNCHER_PACKAGENAME = "com.quabevik.aqua.launcher"; 
	
	private PreviewView previewView;
	private View applyButton;

	private HomepackLoadTask loadTask;

	/**
	 * Chosen once in setupMarketController, then read by the download dialog and by the download
	 * call.
	 */
	private MarketController marketController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// marketController is set here, before any apply click can reach the dialog that reads it.
		setupMarketController();
		setupViews();
		
		// The apply button's click listener is set only in setupHomepack, which is reached from
		// this task's onComplete.
		loadHomepack();
		
		AdSdkHelper adSdkInstance = AdSdkHelper.getInstance();
		adSdkInstance.requestFreshAd(this, adSdkInstance.getAdAppliId(), "pv", adSdkInstance.getTestModeData(), adSdkInstance.getAdSpaceId());
		
		SSensHelper.getInstance().setInitialSetting(this, adSdkInstance.getAdSpaceId(), adSdkInstance.getTestModeData());
		// The top-page view beacon is told whether an importable launcher exists, checked directly
		// through hasImportableLauncher.
		SSensHelper.getInstance().doViewBeaconTop(this, hasImportableLauncher(this));
	}
	
	private void setupMarketController() {
		// Any market_kind value other than the T store name selects the Play Store controller.
		String marketKind = getResources().getString(R.string.market_kind);
		if(HomepackUtil.MarketKind.TSTORE.toString().equals(marketKind))
			marketController = new TStoreMarketController();
		else
			marketController = new PlayStoreMarketController();
	}
	
	private static final String SPLASH_BG_DRAWABLE_NAME = "splash_bg";
	
	private void setupViews() {
		previewView = findViewById(R.id.preview_view);
		applyButton = findViewById(R.id.apply_button);
		
		
		final View splashGroup = findViewById(R.id.splash_group);
		
		ImageView splashBgView = findViewById(R.id.splash_bg);
		// getIdentifier returns 0 when no drawable named splash_bg exists; the view then keeps
		// whatever image the layout gave it.
		int bgResId = getResources().getIdentifier(SPLASH_BG_DRAWABLE_NAME, "drawable", getPackageName());
		if(bgResId != 0)
			splashBgView.setImageResource(bgResId);
		
		Handler handler = new Handler();
		// After a fixed 2000 ms the splash fades to transparent over splash_screen_duration ms.
		// Only when the animation ends is it set GONE, so it stops taking part in layout and
		// drawing.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				splashGroup.animate().alpha(0).setDuration(getResources().getInteger(R.integer.splash_screen_duration)).setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						splashGroup.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				}).start();
			}
		}, 2000L);
	}
	
	private void loadHomepack() {
		loadTask = new HomepackLoadTask(this, new HomepackLoadTask.OnHomepackLoadCompleteListener() {
			@Override
			public void onFailed(Throwable t) {
				
			}

			@Override
			public void onComplete(XHomepack xhomepack, List<HomepackLoadTask.ImportableLauncherInfo> importableLauncherInfoList, final String homepackDir) {
				setupHomepack(xhomepack, importableLauncherInfoList, homepackDir);
			}
		});
		loadTask.execute();
		
	}
	
	private void setupHomepack(XHomepack xhomepack, List<HomepackLoadTask.ImportableLauncherInfo> importableLauncherInfoList, final String homepackDir) {
		final PagedView pagedView = previewView.getPagedView();
		// Clears pages from any earlier load so that a repeated call does not stack duplicate
		// pages.
		pagedView.removeAllViews();
		
		XWorkspace workspace = xhomepack.getWorkspace();
		XDesktop desktop = workspace.getDesktop();
		int panelCount = desktop.getChildCount();
		for(int i = 0; i < panelCount; ++i) {
			XPanel panel = desktop.getChildAt(i);
			Uri uri = Uri.parse(panel.getScreenshot());
			String filename = uri.getLastPathSegment();
			
			ImageView imageView = new ImageView(this);
			// The ImageView is added empty and in panel order, and its own task fills it later, so
			// page order holds even if bitmaps finish out of order.
			pagedView.addView(imageView);
			new ScreenshotLoadTask(homepackDir, imageView).execute(filename);
		}
		
		// A null list and an empty list both count as no launcher; the flag is final so the
		// listener below can capture it.
		final boolean noLauncher = importableLauncherInfoList == null || importableLauncherInfoList.size() == 0;
		
		View.OnClickListener applyButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onApplyButtonClicked(!noLauncher);
			}
		};
		applyButton.setOnClickListener(applyButtonClickListener);
	}
    
	/**
	 * A false flag from the load result is checked again through hasImportableLauncher, so a
	 * launcher that appeared after loading is still found.
	 */
	protected void onApplyButtonClicked(boolean hasImportableLauncher) {
		if(!hasImportableLauncher)
			hasImportableLauncher = hasImportableLauncher(this);
		
        if(!hasImportableLauncher) {
            HomepackDialog dialog = new HomepackDialog(this, marketController);
            
            dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    HomepackUtil homepackUtil = new HomepackUtil(HomepackLibActivity.this);

                    String packageName = getResources().getString(R.string.launcher_packagename);
                    // An empty resource falls back to the default launcher package.
                    if(TextUtils.isEmpty(packageName))
                        packageName = DEFAULT_LAUNCHER_PACKAGENAME;
                    // The referrer comes from createUrlParam and carries the homepack id and this
                    // app's package name.
                    homepackUtil.downloadBuzzLauncher(createUrlParam(homepackUtil), marketController.getMarketKind(), packageName);
                    
                    SSensHelper.getInstance().doClickBeaconDlDialog();
                }
            });
            dialog.show();
            SSensHelper.getInstance().doViewBeaconDlDialog(this);
        } else {
    		HomepackUtil homepackUtil = new HomepackUtil(this);
        	homepackUtil.applyHomepackToBuzzLauncher();
        }
        
		// Runs on both branches with the possibly rechecked flag; on the dialog branch it runs
		// right after show(), before the user picks anything.
		SSensHelper.getInstance().doClickBeaconTop(hasImportableLauncher);
        onClickedApply();
	}
	
	/**
	 * Fixed source, medium and term from string resources, and the homepack id used raw as the
	 * campaign name and prefixed as the content. For id "abc" and package "p.q", content is
	 * "homepack_abc" and buzz is "hpkapk_p.q".
	 */
	private ReferrerUrlParam createUrlParam(HomepackUtil homepackUtil) {
		String homepackPackageName = getPackageName();
		
		String source = "homepack_play";
		String content = HOMEPACK_ID_PREFIX+homepackUtil.getHomepackId(); //homepackId
		String buzz = HOMEPACK_APK_PREFIX + homepackPackageName; //apk
		Resources res = this.getResources();
		String medium= res.getString(R.string.utm_medium);
		String campaignName = homepackUtil.getHomepackId();
		String term= res.getString(R.string.utm_term);
		
		ReferrerUrlParam.Builder builder = new ReferrerUrlParam.Builder();
		builder.setCampaignSource(source);
		builder.setCampaignMedium(medium);
		builder.setCampaignContent(content);
		builder.setCampaignTerm(term);
		builder.setCampaignName(campaignName);
		builder.setCampaignBuzz(buzz);
		return builder.create();
	}
	
	/**
	 * Empty hook, called last on every apply click, for subclasses to override.
	 */
	public void onClickedApply() {
	}
	
	/**
	 * True only when HomepackUtil returns a non-null, non-empty launcher list. Any Throwable
	 * thrown during the lookup is printed and treated as false.
	 */
	protected boolean hasImportableLauncher(Context context) {
		try {
			final HomepackUtil homepackUtil = new HomepackUtil(context);
			List<ResolveInfo> launchers = homepackUtil.getHomepackImportableLaunchers();
			return (launchers != null && !launchers.isEmpty());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Non-static inner task: it reads through the activity's getAssets() and keeps its target
	 * ImageView until it finishes.
	 */
	class ScreenshotLoadTask extends AsyncTask<String, Void, Bitmap> {
		private String homepackAssetDir;
		private ImageView imageView;
		
        ScreenshotLoadTask(String homepackAssetDir, ImageView imageView) {
			this.homepackAssetDir = homepackAssetDir;
			this.imageView = imageView;
		}
        
		@Override
        protected Bitmap doInBackground(String... params) {
			String filePath = new StringBuilder(String.valueOf(homepackAssetDir)).append(File.separator).append(params[0]).toString();
			
			Bitmap bitmap = null;
            // try-with-resources closes the asset stream even when decoding throws.
            try (InputStream stream = getAssets().open(filePath)) {
				BitmapFactory.Options decodingOpts = new BitmapFactory.Options();
				// RGB_565 takes 2 bytes per pixel, half of ARGB_8888, and has no alpha; dithering
				// smooths the reduced colour depth.
				decodingOpts.inPreferredConfig = Bitmap.Config.RGB_565;
				decodingOpts.inDither = true;
				bitmap = BitmapFactory.decodeStream(stream, null, decodingOpts);
			} catch (IOException e) {
				// When open fails, the task returns null, onPostExecute sets a null bitmap, and
				// the page is left blank.
				e.printStackTrace();
			}
            return bitmap;
        }
		@Override
        protected void onPostExecute(Bitmap result) {
			// AsyncTask runs this on the UI thread, so the view can be updated here.
			imageView.setImageBitmap(result);
		}
	}
}
