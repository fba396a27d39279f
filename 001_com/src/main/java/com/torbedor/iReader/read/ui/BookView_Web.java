/*
 * WebView for web book pages that loads URLs containing the API base URL itself. Other links, and
 * ones containing "b10/app", go to an ACTION_VIEW intent instead. Before loading, it applies a
 * one-time zoom from setZoom or keeps the current scale, and it rewrites the URL through
 * DnsManager. It also reports and restores the scroll position as fractions of the scroll range.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.torbedor.iReader.tools.Util;
import api.APIFactory;
import dns.DnsManager;

public class BookView_Web extends WebView
{
    private int pendingInitialScale;

    public BookView_Web(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        Util.disableAccessibility(context);
    }

    public BookView_Web(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Util.disableAccessibility(context);
    }

    public BookView_Web(Context context)
    {
        super(context);
        Util.disableAccessibility(context);
    }

    public void loadUrl(String url)
    {
        APIFactory api = APIFactory.getInstance();

        // A null, empty or exactly-the-API-URL address first shows a page with the address text
        // centred. A non-null address then continues through the checks below.
        if (url == null || url.length() < 1 || api.getUrl().equalsIgnoreCase(url))
        {
            String temp = String.format("%s", url);
            String err = "<html><body><table width='100%25' height='100%25' border=0><tr><td align=center valign=middle><b><br><br>" + temp
                    + "</b></td></tr></table></body></html>";
            loadDataWithBaseURL(null, err, "text/html", "UTF-8", null);
        }

        if (url == null)
        {
            return;
        }

        // The match is made against the lowercased URL. A failure such as no activity to handle
        // the intent is printed, and the load still stops here.
        if (url.toLowerCase().contains("b10/app") || !url.toLowerCase().contains(api.getUrl()))
        {
            try
            {
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(it);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return;
        }

        // A zoom from setZoom is used once and then reset to -1. The field starts at 0, so the
        // first load passes 0. Otherwise the current scale is turned into a percent, so 1.5 gives
        // 150.
        if (pendingInitialScale >= 0){
            setInitialScale(pendingInitialScale);
            pendingInitialScale = -1;
        }else{
            setInitialScale((int) (getScale() * 100));
        }

        super.loadUrl(DnsManager.getInstance().resolveUrl(url));
    }

    public float getHorizontalScrollPercent()
    {
        int xEx = computeHorizontalScrollRange();
        int nScrollX = getScrollX();

        float xPer = 0;

        // The result is a fraction of the scroll range: scrollX 300 of range 1200 gives 0.25. It
        // is 0 when either value is not positive.
        if (xEx > 0 && nScrollX > 0)
            xPer = (float) nScrollX / xEx;

        return xPer;
    }

    public float getVerticalScrollPercent()
    {
        int nScrollY = getScrollY();
        int yEx = computeVerticalScrollRange();

        float yPer = 0;

        if (nScrollY > 0 && yEx > 0)
            yPer = (float) nScrollY / yEx;

        return yPer;
    }

    public void scrollToPercent(float xPer, float yPer)
    {
        int xEx = computeHorizontalScrollRange();
        int yEx = computeVerticalScrollRange();

        // The int range is multiplied by the float and truncated, so 1200 * 0.25 restores 300.
        xEx *= xPer;
        yEx *= yPer;

        scrollTo(xEx, yEx);

        invalidate();
    }

    public void clearState()
    {

    }
    
    public void setZoom(int scale)
    {
        pendingInitialScale = scale;
    }
}
