/*
 * Holds sign-in state for the bookshelf header, plus a list of tips and a parallel list of their
 * display names. getTipShowList keeps the name list in step with tipList and inserts a default
 * tip, with an empty id, whenever tipList is empty. addTip and removeTip edit both lists at
 * matching indexes and cap the list at five entries. mOldTip keeps an entry displaced by the cap
 * and brings it back once there is room.
 */
package com.torbedor.iReader.sign;

import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SignData implements Serializable
{
    //是否签到
    public boolean is_signed;
    public String formatDate;
    public long current_ts;
    public String userId;
    // 判定是否默认签到
    public boolean isDefault;
    public String buttonIconUrl;
    public String buttonText;
    public String buttonUrl;

    /**
     * Tips in display order; tipShowList holds their names at the same indexes.
     */
    public List<SignTip> tipList;
    public String tipListStr;

    @Override
    public String toString() {
        return "SignData{" +
                "is_signed=" + is_signed +
                ", userId='" + userId + '\'' +
                ", isDefault=" + isDefault +
                ", buttonIconUrl='" + buttonIconUrl + '\'' +
                ", buttonText='" + buttonText + '\'' +
                ", buttonUrl='" + buttonUrl + '\'' +
                ", tipList=" + tipList +
                ", tipShowList="+tipShowList+
                ", tipListStr='" + tipListStr + '\'' +
                '}';
    }

    public int cacheTime = 20*60;
    /**
     * Names aligned with tipList, built lazily, so it stays null until getTipShowList, addTip or
     * removeTip runs; toString prints the raw field.
     */
    private List<String> tipShowList;
    /**
     * The last tip overwritten when addTip replaced the final entry of a full list; removeTip puts
     * it back.
     */
    private SignTip mOldTip;

    public SignData()
    {
    }
    /**
     * Rebuilds the names when the two lists differ in size or tipList is empty. A null tip adds no
     * name, so while tipList holds a null the sizes stay unequal and the names are rebuilt on
     * every call. The default tip's text depends on is_signed at the moment it is added.
     */
    public List<String> getTipShowList(){
        if(tipShowList == null){
            tipShowList = new ArrayList<>();
        }
        if(tipList == null){
            tipList = new ArrayList<>();
        }
        if(tipShowList.size() != tipList.size() || tipList.size() == 0){
            if(tipList.size() == 0){
                tipList.add(new SignData.SignTip("",is_signed? APP.getString(R.string.sign_tip):APP.getString(R.string.not_sing_tip), URL.URL_SIGN_JUMP_DEFAULT));
            }
            tipShowList.clear();
            for(SignTip signTip : tipList){
                if(signTip != null){
                    tipShowList.add(signTip.tipName);
                }
            }
        }
        return tipShowList;
    }
    public static class SignTip implements Serializable{
        public String tipName;
        public String tipUrl;
        public String tipId;

        public SignTip(String tipId,String tipName,String tipUrl){
            this.tipId = tipId;
            this.tipName = tipName;
            this.tipUrl = tipUrl;
        }
    }

    /**
     * maxIndex is only checked for being negative, in which case nothing happens. Any tip with an
     * empty id counts as the default, and its presence clears both lists so the new tip replaces
     * it. With five or more tips the last one is overwritten. For tips A to E, adding F gives A to
     * D then F, and E goes into mOldTip because its id differs from F's.
     */
    public void addTip(SignTip signTip,int maxIndex){
        if(maxIndex >= 0){
            if(tipList == null){
                tipList = new ArrayList<>();
            }
            getTipShowList();
            if(tipList.size()>0){
                boolean hasDefault = false;
                for (SignTip tip : tipList){
                    if(TextUtils.isEmpty(tip.tipId)){
                        hasDefault = true;
                    }
                }

                if(hasDefault){
                    tipList.clear();
                    tipShowList.clear();
                }
            }
            if(tipList.size() >= 5){
                SignTip oldTip = tipList.set(tipList.size() - 1 , signTip);
                if (oldTip != null && !TextUtils.equals(oldTip.tipId,signTip.tipId)){
                    this.mOldTip = oldTip;
                }
                tipShowList.set(tipShowList.size() - 1 , signTip.tipName);
            }else{
                tipList.add(signTip);
                tipShowList.add(signTip.tipName);
            }
        }

    }

    /**
     * Searches from the end and removes the last tip whose id matches signTip's, then removes the
     * name at the same index, which relies on the two lists being aligned. Continuing the addTip
     * example, removing F leaves four tips, so E comes back at the end.
     */
    public void removeTip(SignData.SignTip signTip){
        if(signTip == null || tipList == null  || tipList.size() == 0){
            return;
        }
        getTipShowList();
        SignData.SignTip tempTip = null;
        int index = -1;
        for(int length = tipList.size() - 1; length >= 0; --length){
            tempTip = tipList.get(length);
            if(TextUtils.equals( tempTip.tipId,signTip.tipId)){
               index = length;
                tipList.remove(length);
                break;
            }
        }

        if(index >= 0 && tipShowList.size() > index){
            tipShowList.remove(index);

        }

        // An emptied list gets the default tip back. Otherwise, a list under five entries gets the
        // saved mOldTip back; mOldTip is cleared once it has been restored.
        if(tipList.size() == 0){
            SignTip defTip = new SignTip("",is_signed? APP.getString(R.string.sign_tip):APP.getString(R.string.not_sing_tip),URL.URL_SIGN_JUMP_DEFAULT);
            tipList.add(defTip);
            tipShowList.add(defTip.tipName);
        }else if(tipList.size() < 5 && mOldTip != null ){
            tipList.add(mOldTip);
            tipShowList.add(mOldTip.tipName);
            mOldTip = null;

        }
    }
}
