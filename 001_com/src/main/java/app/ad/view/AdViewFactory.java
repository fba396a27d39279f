/*
 * Chooses a view for the ad that AdManager picks for a position.
 */
package app.ad.view;

import android.app.Activity;
import android.view.ViewGroup;

import app.ad.Ad;
import app.ad.ScoredPlacement;
import app.ad.screen.ScreenAdView;

import com.torbedor.ad.AdManager;

public class AdViewFactory {
	/**
	 * 创建AdView对象
	 * @param container 展示的容器
	 * @return AdView对象，没有合适的广告时为空
	 */
	public static AdReporter create(Activity activity, String position, ViewGroup container)
	{
		AdReporter reporter = null;
		ScoredPlacement ad = AdManager.getInstance().getAdByPosition(position);
		
		if (ad != null)
		{
			Ad handle = ad.getAd();
			int platformId = handle.getPlatform().getPlatformId();
			
			if (platformId == 0)
				reporter = createByPosition(activity, position, container, ad);
		}
		return reporter;
	}
	
	private static AdReporter createByPosition(Activity activity, String position, ViewGroup container, ScoredPlacement placement)
	{
		AdReporter adView = null;
		
		if (position.equals("6"))
			adView = new ScreenAdView(activity, position, container, placement);
		
		return adView;
	}
}
