/*
 * Base for ad views that record impressions and send tracking reports for one chosen placement.
 * Subclasses supply the Context. recordShow logs a show in AdHistory. Each report method sends the
 * action's matching URL, if one is set, through sendReport, which fills in template values from
 * buildCommonParams and hands the result to AdService.
 */
package app.ad.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import app.ad.AdAction;
import app.ad.AdHistory;
import app.ad.ScoredPlacement;

import app.util.DeviceUtils;
import app.util.HashUtils;
import app.util.TemplateUtils;

import com.torbedor.ad.AdService;

import java.util.Date;
import java.util.Map;

public abstract class AdReporter {
	
	protected ScoredPlacement placementAd;
	protected AdCallback listener;
	
	public AdReporter(ScoredPlacement placementAd){
		this.placementAd = placementAd;
	}
	
	public void setListener(AdCallback listener) {
		this.listener = listener;
	}

	protected abstract Context getContext();
	
	public abstract void reportEvent(int event, Map<String,String> event_params);
	
	protected void recordShow(AdHistory loader, String pos)
	{
		// Records nothing when the loader or placement is missing or pos is empty.
		if (loader != null && placementAd != null && !TextUtils.isEmpty(pos))
		{
			long now = DeviceUtils.currentTimeMillis();
			Date date = new Date(now);
			loader.recordShow(date, placementAd.getAd().getAdId(), pos);
		}
	}
	
	/**
	 * Sends the action's show-report URL; there is no separate download URL on the action.
	 */
	protected void reportDownload()
	{
		AdAction action = placementAd.getPlacement().getAction();
		
		if (action.hasShowReport())
		{
			String url = action.getShowReportUrl();
			sendReport(url);
		}
	}
	
	protected void reportInstall()
	{
		AdAction action = placementAd.getPlacement().getAction();
		
		if (action.hasInstallReport())
		{
			String url = action.getInstallReportUrl();
			sendReport(url);
		}
	}
	
	protected void reportClick()
	{
		AdAction action = placementAd.getPlacement().getAction();
		
		if (action.hasClickReport())
		{
			String url = action.getClickReportUrl();
			sendReport(url);
		}
	}
	
	public String getAdId()
	{
		// Returns null when no placement or ad is attached.
		return (placementAd != null && placementAd.getAd() != null) ? placementAd.getAd().getAdId() : null;
	}
	
	public String getPlacementId()
	{
		return (placementAd != null && placementAd.getPlacement() != null) ? placementAd.getPlacement().getPosId() : null;
	}
	
	private ArrayMap<String,String> buildCommonParams()
	{
		Context ctx = getContext();
		ArrayMap<String,String> baseMaps = new ArrayMap<String, String>();
		
		// Device identifiers are sent only as upper-case MD5 hashes, and an entry is left out when
		// its hash comes back empty.
		String md5IMEI = HashUtils.md5(DeviceUtils.getDeviceId(ctx));
		String md5MAC = HashUtils.md5(DeviceUtils.getMacAddress(ctx));
		String md5AID = HashUtils.md5(DeviceUtils.getAndroidId(ctx));
		String ua = DeviceUtils.urlEncode(DeviceUtils.getUserAgent(ctx));
		
		baseMaps.put("OS", "Android");
		baseMaps.put("TS", String.valueOf(System.currentTimeMillis()));
		baseMaps.put("UA", ua);
		// IP is always present in the map but empty.
		baseMaps.put("IP", "");
		
		if (!TextUtils.isEmpty(md5IMEI))
			baseMaps.put("IMEI", md5IMEI.toUpperCase());
			
		if (!TextUtils.isEmpty(md5MAC))
			baseMaps.put("MAC", md5MAC.toUpperCase());
		
		if (!TextUtils.isEmpty(md5AID))
			baseMaps.put("ANDROIDID", md5AID.toUpperCase());
		
		return baseMaps;
	}
	
	private void sendReport(String url)
	{
		// 这里要把填写的模板内容解析掉
		String dstUrl = TemplateUtils.replaceParams(url, buildCommonParams());
		Context ctx = getContext();
		Intent intent = new Intent(ctx, AdService.class);
		// Each report is a separate startService call carrying this action string, a retry limit
		// of 1 and the filled URL.
		intent.setAction("com.torbedor.ad.report.log");
		intent.putExtra("max_retry", 1);
		intent.putExtra("url", dstUrl);
		ctx.startService(intent);
	}
}
