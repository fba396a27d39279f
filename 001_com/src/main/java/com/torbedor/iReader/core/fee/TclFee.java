/*
 * Fee task set up with a channel name. For the channel "TCL" (any case), initFormJson requires a
 * non-empty Tn field, while other channels accept any non-null JSON. exec reads Tn again and
 * passes it, with mode "00", to startTclPay.
 */
package com.torbedor.iReader.core.fee;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

import org.json.JSONObject;

public class TclFee extends FeeTask
{

	private String channel;
	private JSONObject jsonData;
	public TclFee(String type){
		this.channel=type;
	}
	
	@Override
	public boolean initFormJson(JSONObject jsonSMS)
	{
		// The JSON is stored before the null check, so a null argument leaves jsonData null and
		// returns false.
		jsonData=jsonSMS;
		
		if(jsonSMS==null)
			return false;
			
		if(channel.equalsIgnoreCase("TCL")){
			String tn=jsonSMS.optString("Tn", "");
			
			if(TextUtils.isEmpty(tn))
				return false;
		}
		return true;
	}

	@Override
	public void exec()
	{
		if(channel.equalsIgnoreCase("TCL")){
			String tn=jsonData.optString("Tn", "");
			startTclPay("00",tn,null);
		}
	}

	private void startTclPay(String serverMode,
			String tradeNO,String subExtraData) {
		if(APP.getCurrActivity() != null){
			Bundle extra = new Bundle();
			extra.putInt("reqOriginalId", 2);
			
			extra.putString("ex_mode", serverMode);
			extra.putString("tn", tradeNO);		
			extra.putString("extra", subExtraData);
		}
	}
}
