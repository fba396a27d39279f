/*
 * A WebView that renders a note's HTML inside a bundled template and reports its rendered size.
 * The constructor removes in-page anchor links, puts the remaining HTML into the template's
 * ${BODYHTML} placeholder and configures the view; loadContent then loads it. When the page
 * finishes loading, the client calls the template's testResizeWindow script. The HTMLOUT bridge's
 * adjustContentRealWidth converts the CSS size it receives to pixels, stores it, and passes it to
 * LoadListener on the UI thread. Link taps never navigate; they are only forwarded to
 * LinkClickListener.
 */
package com.torbedor.iReader.read.HighLine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import dns.DnsManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("ViewConstructor")
public class TaggingViewExtended extends WebView {
	
	public int contentWidth;
	public int contentHeight;
	
	private int maxWidth;
	private String html = null;
	
	private LoadListener loadListener = null;
	private LinkClickListener linkClickListener = null;
	
	private Activity activity = null;
	
	public TaggingViewExtended(Context context,String html,int maxWidth,int padding_LR,int padding_TB) {
		super(context);
		{
			// The context must be an Activity, otherwise this cast throws. It is kept for
			// runOnUiThread.
			activity = (Activity) context;
			
			// collect links whose href is an in-page anchor ("#...") so they can be stripped
			ArrayList<String> hrefs = new ArrayList<String>();
			// The outer pattern finds each anchor that has an href. The inner pattern keeps only
			// those whose href starts with optional spaces and then '#'. Without DOTALL, neither
			// pattern matches an anchor that spans a line break.
			String  strPattern = "<a.*?href=\"(.*?)\".*?>.*?</a>";
			
			Pattern p = Pattern.compile(strPattern);
			Matcher m = p.matcher(html);
			while(m.find())
			{
				strPattern = "<a.*?href=\" *?#(.*?)\".*?>.*?</a>";
				Pattern anchorPattern = Pattern.compile(strPattern);
				Matcher anchorMatcher = anchorPattern.matcher(m.group());
				if (anchorMatcher.find()) 
					hrefs.add(anchorMatcher.group());
			}
			
	        for(int i = 0;i<hrefs.size();i++){
	        	// The whole anchor element, including its link text, is removed. For example, <a
	        	// href="#n1">1</a> disappears completely.
	        	html = html.replace(hrefs.get(i), "");
	        }
	        
			this.maxWidth = maxWidth;
			this.html = readTemplate();
			// The right-hand html is the stripped parameter, while this.html holds the template.
			this.html = this.html.replace("${BODYHTML}", html);
			setupWebView(context);
		}
	}
	
	    void setupWebView(Context context)
	    {
	    	getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	    	getSettings().setJavaScriptEnabled(true);
	    	setSaveEnabled(true);
	        Util.fixWebView(this);
	        addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
	        setBackgroundColor(Color.TRANSPARENT);
	        removeJavascriptInterface("searchBoxJavaBridge_"); // try remove system js
	        removeJavascriptInterface("accessibility");
	        removeJavascriptInterface("accessibilityTraversal");
	        getSettings().setSavePassword(false);
	        
	        setWebViewClient(new WebViewClient(){
	    	  @Override
	          public void onPageFinished(WebView view, String url) {
	              super.onPageFinished(view, url);
	              // This starts the size report from the page once loading has finished.
	              view.loadUrl("javascript:testResizeWindow()");
	       }
	    	  
	    	  @Override
	    	  public boolean shouldOverrideUrlLoading(WebView view, final String url)
	    	  {
	    		  if (linkClickListener != null)
	    		  {
	    			  activity.runOnUiThread(new Runnable() {
	    				  @Override
	    				  public void run() 
	    				  {
	    					  linkClickListener.onLinkClick(url);
	    				  }
	    			  });
	    		  }
	    		 // Returning true for every URL keeps the WebView from navigating anywhere.
	    		 return true;
	    	  }
	    	});
	        
		  setWebChromeClient(new WebChromeClient() {
		    @Override
		    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		  	  return super.onJsAlert(view, url, message, result);
		    }
	    });
		  
		  setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Consuming the long click stops the WebView's default long-press handling.
				return true;
			}
		});
	 }
	 
	 public void loadContent()
	 {
		 loadDataWithBaseURL("file:///", html, "text/html", "UTF-8", "");
	 }
	 
	 public void setOnLoadListener(LoadListener l)
	 {
		 loadListener = l;
	 }
	 
	 public void setOnClickLinkListener(LinkClickListener l)
	 {
		 linkClickListener = l;
	 }
	 
    public class JavaScriptInterface {
        @JavascriptInterface
        public void adjustContentRealWidth(double x, double y)
        {
        	// The page reports sizes in CSS pixels, which are scaled by density here. For example,
        	// 200 at density 2.0 becomes 400 px. Bridge calls arrive off the UI thread, hence
        	// runOnUiThread below.
        	contentWidth = (int)(x * getResources().getDisplayMetrics().density);
        	contentHeight = (int)(y * getResources().getDisplayMetrics().density);
        	
        	if (loadListener != null)
        	{
        		activity.runOnUiThread(new Runnable() {
        		    @Override
        		    public void run() 
        		    {
        		    	 loadListener.onContentResized(contentWidth, contentHeight);
        		    }
        		});
        	}
        }
         
        @Override
        @JavascriptInterface
        public String toString() { return "HTMLOUT"; }
    }
    
	public static interface LoadListener {
		void onContentResized(int widthOfPixel, int heightOfPixel);
	}
	
	public static interface LinkClickListener {
		void onLinkClick(String href);
	}
    
    public String readTemplate() 
    {
        InputStream fileStream = null;
        try 
        {
        	fileStream = APP.getAppContext().getResources().openRawResource(R.raw.tagingview_ex);
            int size = fileStream.available();
            byte[] buffer = new byte[size];
            fileStream.read(buffer);
            // The raw template is decoded as UTF-8. Any exception makes the method return null.
            return new String(buffer, "utf-8");
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        finally 
        {
            if (fileStream != null)
            {
                try 
                {
                    fileStream.close();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    
    @Override
	public void loadUrl(String url)
	{
		// Every loadUrl, including the javascript: call above, first passes through
		// DnsManager.resolveUrl.
		url = DnsManager.getInstance().resolveUrl(url);
		super.loadUrl(url);
	}
}
