/*
 * Turns a JSON ad response into a list of ads and picks one placement for a given position. parse
 * uses extractData to pull body.data only when code is 0, then keeps each entry that Ad.parse
 * accepts. selectAd gathers each ad's placement for the position and drops pushed placements that
 * have reached their schedule maximum according to the loader from AdManager. filterTopOrder then
 * narrows the candidates to the first group sharing a positive order, and pickWeighted draws one
 * by chance weight.
 */
package app.ad;

import android.text.TextUtils;

import app.util.DeviceUtils;

import com.torbedor.ad.AdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdList {
	/**
	 * Filled only by parse; the constructor makes it non-null.
	 */
	private List<Ad> ads;
	
	private static final String dataLabel = "Data";
	private static final String keyLabel = "Key";
	private static final String bodyKey = "body";
	private static final String dataKey = "data";
	private static final String codeKey = "code";
	
	private AdList()
	{
		ads = new ArrayList<Ad>();
	}
	
	/**
	 * Returns null when the text is empty, is not JSON, has a non-zero code or has an empty data
	 * array; an array whose entries all fail Ad.parse still gives an empty, non-null list.
	 */
	public static AdList parse(String data){
		AdList list = null;
		try
		{
			JSONArray datas = extractData(data);
			
			if (datas != null && datas.length() > 0)
			{
				list = new AdList();
				
				for (int i=0; i < datas.length(); i++)
				{
					Ad ad = Ad.parse(datas.optJSONObject(i));
					if (ad != null)
					{
						list.ads.add(ad);
					}
				}
			}
		}
		catch (Throwable e)
		{
			list = null;
		}
		return list;
	}
	
	/**
	 * Returns null when no ad has a placement for pos or every candidate is capped.
	 */
	public ScoredPlacement selectAd(String pos)
	{
		ScoredPlacement targetAd = null;
		
		if (ads != null)
		{
			AdHistory history = AdManager.getInstance().getLoader();
			List<ScoredPlacement> selectList = new ArrayList<ScoredPlacement>();
			long now = DeviceUtils.currentTimeMillis();
			Placement placement;
			for (int i=0; i < ads.size(); i++)
			{
				Ad ad = ads.get(i);
				if (ad == null){
					continue;
				}

				placement = ad.findPlacement(pos);
				if (placement == null){
					continue;
				}
				
				// 获得决策效果时，需要检查限制，否则只要有数据即可
				if (placement.isDecisionPushed() && history != null)
				{
					int count = history.getShowCount(now, ad.getAdId(), pos);
					int max = placement.getSchedule().getDayTimes();
					// A zero count or a zero daily maximum means no cap; e.g. max 3 skips the ad
					// once count reaches 3, while max 0 never skips it.
					if (count != 0 && max != 0 && count >= max)
						continue;
				}
				selectList.add(new ScoredPlacement(ad, placement));
			}
			
			if (!selectList.isEmpty())
			{
				// If no candidate has a positive order the group is empty and the draw falls back
				// to all candidates, now in the sorted order filterTopOrder left them in.
				List<ScoredPlacement> preselectList = filterTopOrder(selectList);
				if (!preselectList.isEmpty())
				{
					targetAd = pickWeighted(preselectList);
				}
				else
				{
					targetAd = pickWeighted(selectList);
				}
			}
		}
		return targetAd;
	}
	
	/**
	 * 返回活动的广告数据
	 * @return 广告列表
	 */
	public List<Ad> getActiveAds()
	{		
		// Always returns a new list, empty rather than null.
		List<Ad> selectList = new ArrayList<Ad>();
		
		if (ads != null)
		{			
			Ad ad;
			for (int i=0; i < ads.size(); i++)
			{
				ad = ads.get(i);
				
				if (ad != null && ad.isAvailable())
				{
					selectList.add(ad);
				}
			}
		}
		return selectList;
	}
	
	private List<ScoredPlacement> filterTopOrder(List<ScoredPlacement> selectList)
	{
		int roundId = 0;
		
		// Sorts the caller's list in place using ScoredPlacement's own ordering.
		Collections.sort(selectList);
		List<ScoredPlacement> result = new ArrayList<ScoredPlacement>();
		
		for (int i=0; i < selectList.size(); i++)
		{
			ScoredPlacement ap = selectList.get(i);
			int order = ap.getPlacement().getDecision().getOrder();
			// Orders of 0 or less are passed over without ending the group; e.g. sorted orders
			// 0,2,2,0,2,3 give the three entries with order 2 and stop at 3.
			if (order > 0)
			{
				// 遇到有效数字，那么roundId为0，这是一个新的候选开始，并保存到结果中
				if (roundId == 0)
				{
					roundId = order;
					result.add(ap);
				}
				else
				{
					// 当连续序号的是一个轮播组，添加到结果中，此时如果碰到非轮播组，
					// 或者ID不是当前轮播组，那么结束对轮播组筛选，避免跨轮播组被选中。
					if (roundId == order)
					{
						result.add(ap);
					}
					else
					{
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 按权重随机选择，返回最终选择的广告
	 * @param selectList 筛选完符合条件的列表
	 * @return 选中的广告
	 */
	private ScoredPlacement pickWeighted(List<ScoredPlacement> selectList)
	{
		int total = 0;
		int size = selectList.size();
		Random rand = new Random();
		
		for (int i=0; i < size; i++)
		{
			total += selectList.get(i).getPlacement().getDecision().getChance();
		}
		
		if (total != 0)
		{
			// The draw falls in [0, total) and subtracting each chance finds its slot; e.g.
			// chances 10,30,60 with a draw of 35 leave 25, then -5, so the second entry wins.
			int number = rand.nextInt(total);
			for (int i=0; i < size; i++)
			{
				number -= selectList.get(i).getPlacement().getDecision().getChance();
				if (number < 0)
					return selectList.get(i);
			}
			return null;
		}
		else // total == 0
		{
			// With all chances zero, every candidate is equally likely.
			int number = rand.nextInt(size);
			return selectList.get(number);
		}
	}
	
	private static JSONArray extractData(String data)
	{
		JSONArray dataList = null;
		
		if (!TextUtils.isEmpty(data))
		{
			try
			{
				JSONObject root = new JSONObject(data);
				int code = root.getInt(codeKey);
				// Any other code, or a missing body or data key, leaves the result null; the
				// exception is printed, not thrown.
				if (code == 0)
				{
					JSONObject body = root.getJSONObject(bodyKey);
					dataList = body.getJSONArray(dataKey);
				}
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}
		return dataList;
	}
}
