package app.ad.view;

/**
 * Events raised by an ad view to its host.
 */
public interface AdCallback {
	public void onShow();
	public void onClick(int destination);
	public void onError(int code, String message);
	public void onClose();
	public void onDismiss();
}
