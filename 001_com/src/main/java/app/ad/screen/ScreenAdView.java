/*
 * The host creates the view, sets the listener inherited from AdReporter and calls loadAd, then
 * calls showAd on success or handleLoadAdFailed on failure. showAd fills the container with the
 * cached picture, records the show and tells the listener. AdReporter's reportEvent is answered
 * here by its download and click reports.
 */
package app.ad.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.ad.AdAction;
import app.ad.AdResource;
import app.ad.ScoredPlacement;
import app.ad.view.AdReporter;
import app.util.DeviceUtils;

import com.torbedor.ad.AdManager;

import java.io.File;
import java.util.Map;

/**
 * Full-screen (splash) ad of the in-house schedule: the placement's picture, downloaded ahead by
 * AdService, shown in the host's container. Shows and clicks are recorded and reported with the
 * placement's report URLs.
 */
public class ScreenAdView extends AdReporter {

	private Activity activity;
	private String position;
	private ViewGroup container;
	/**
	 * Stays null until loadAd decodes the cached file; showAd displays whatever it holds, so it
	 * belongs after a successful load.
	 */
	private Bitmap picture;

	public ScreenAdView(Activity activity, String position, ViewGroup container, ScoredPlacement placement) {
		super(placement);
		this.activity = activity;
		this.position = position;
		this.container = container;
	}

	@Override
	protected Context getContext() {
		return activity;
	}

	/**
	 * The picture must be in the cache; when it is not, it is downloaded for the next start and
	 * loading fails.
	 */
	public void loadAd() {
		AdResource resource = placementAd.getAd().getResource();
		// The cache file is found through DeviceUtils from the resource's URL and type.
		File file = new File(DeviceUtils.getCachePath(resource.getUrl(), resource.getType()));
		if (file.exists()) {
			picture = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		// A missing file and an undecodable one both leave picture null and take the failure
		// branch.
		if (picture == null) {
			AdManager.getInstance().downloadResources(activity);
			if (listener != null) {
				listener.onLoadAdFailed();
			}
		} else if (listener != null) {
			listener.onLoadAdSuccess();
		}
	}

	/**
	 * The host shows the ad itself (showAd) once it is loaded.
	 */
	public boolean isAutoShow() {
		return false;
	}

	public void showAd() {
		ImageView view = new ImageView(activity);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setImageBitmap(picture);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdAction action = placementAd.getPlacement().getAction();
				if (listener != null && action != null) {
					listener.onClickAd(action.getActionType(), action.getData());
				}
			}
		});
		// Earlier views are removed so the ad image is the container's only child.
		container.removeAllViews();
		container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.setVisibility(View.VISIBLE);
		// recordShow is given the loader as it is before refreshLoader runs.
		recordShow(AdManager.getInstance().getLoader(), position);
		AdManager.getInstance().refreshLoader();
		if (listener != null) {
			// The listener receives the show time from the ad's platform settings.
			listener.onShowAd(placementAd.getAd().getPlatform().getShowTime());
		}
	}

	public void handleLoadAdFailed() {
		container.removeAllViews();
	}

	/**
	 * Event 0: shown, 1: clicked.
	 */
	@Override
	public void reportEvent(int event, Map<String, String> eventParams) {
		// Other event codes are ignored.
		if (event == 0) {
			reportDownload();
		} else if (event == 1) {
			reportClick();
		}
	}
}
