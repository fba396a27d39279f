/*
 * Callbacks an ad view raises as it loads, shows, is clicked and closes.
 */
package app.ad.view;

public interface AdCallback {
	public void onLoadAdSuccess();
	public void onLoadAdFailed();
	public void onShowAd(int showTime);
	public void onClickAd(int type, String data);
	public void onCloseAd();
}
