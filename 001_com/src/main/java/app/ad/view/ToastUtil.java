/*
 * Shows short centred toasts in a custom dark, rounded text view. All the overloads share one
 * static Toast that is built on the first call and reused afterwards, so later calls only change
 * its text and show it again. The int overload resolves a string resource and delegates to the
 * String overload.
 */
package app.ad.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import app.util.DeviceUtils;

public class ToastUtil {

	/**
	 * Created by whichever showToast overload runs first, and that overload's padding stays for
	 * all later toasts.
	 */
	private static Toast toast;
	
    public static void showToast(String msg, Context context){
        try{
	        if (toast == null) {
	        	toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
	        	// Centred, then offset by 50 dp vertically.
	        	toast.setGravity(Gravity.CENTER, 0, DeviceUtils.dipToPx(context.getResources(), 50));
				GradientDrawable gd = new GradientDrawable();
	            gd.setColor(Color.parseColor("#dd000000"));
	            int roundRadius = DeviceUtils.dipToPx(context.getResources(), 6);
	            gd.setCornerRadius(roundRadius);
	            
	            TextView textView = new TextView(context);
	            int padding = DeviceUtils.dipToPx(context.getResources(), 13);
	            textView.setPadding(padding, DeviceUtils.dipToPx(context.getResources(), 11), 
	            		padding, padding);
	            textView.setTextColor(Color.WHITE);
	            textView.setTextSize(16);
	            textView.setBackgroundDrawable(gd);
	            toast.setView(textView);
	        }
	        // Relies on the view set above being a TextView; any failure, including a bad cast, is
	        // swallowed by the empty catch.
	        TextView tView = (TextView) toast.getView();
	    	tView.setText(msg);
			toast.show();
        }
        catch(Exception e){;}
    }
    
    public static void showToast(Spanned msg, Context context) {
        try{
	        if (toast == null) {
	        	GradientDrawable gd = new GradientDrawable();
	            gd.setColor(Color.parseColor("#dd000000"));
	            int roundRadius = DeviceUtils.dipToPx(context.getResources(), 6);
	            gd.setCornerRadius(roundRadius);
	            
	            TextView textView = new TextView(context);
	            int padding = DeviceUtils.dipToPx(context.getResources(), 11);
	            textView.setPadding(padding, padding, padding, padding);
	            textView.setTextColor(Color.WHITE);
	            textView.setTextSize(16);
	            textView.setBackgroundDrawable(gd);
	            
	            toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
	        	toast.setGravity(Gravity.CENTER, 0, DeviceUtils.dipToPx(context.getResources(), 50));
	            toast.setView(textView);
	        }
	        TextView tView = (TextView) toast.getView();
	        tView.setText(msg);
			toast.show();
        }
        catch(Exception e){;}
    }
    
    public static void showToast(int resId, Context context){
    	Resources res = context.getResources();
    	// getString runs outside any try block, so a missing resource id throws to the caller.
    	String msg = res.getString(resId);
    	
    	showToast(msg, context);
    }
}
