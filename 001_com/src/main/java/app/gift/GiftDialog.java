/*
 * A centered dialog with a transparent background that shows the gift image along with a receive
 * button and a close button. The constructor stores its inputs and then builds views and binds
 * buttons, so the bitmap must be ready before construction. Receiving is left to the listener the
 * caller passes in. Closing dismisses the dialog and stores a per-user closed flag. show also
 * records the per-user pop-up time, and both show and dismiss catch any Throwable from the
 * platform call.
 */
package app.gift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

public class GiftDialog extends Dialog {

    private Activity activity;
    private View contentView;
    private ImageView giftImage;
    private TextView receiveButton;
    private ImageView closeButton;

    private UserGift gift;
    private Bitmap bitmap;
    private View.OnClickListener receiveListener;

    public GiftDialog(Activity context, UserGift gift, Bitmap bitmap, View.OnClickListener onReceiveListener) {
        super(context, R.style.book_list__dialog_default);
        this.activity = context;
        this.gift = gift;
        this.bitmap = bitmap;
        this.receiveListener = onReceiveListener;
        // initViews must run before bindListeners, because the buttons are only found during
        // inflation.
        initViews();
        bindListeners();
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.windowAnimations = R.style.dialogWindowAnim;
        lp.gravity = Gravity.CENTER;

        // Taps outside the window do not dismiss it.
        setCanceledOnTouchOutside(false);

        getWindow().setBackgroundDrawableResource(R.color.transparent);

        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent, so its layout params are supplied in
        // setContentView below.
        contentView = mInflater.inflate(R.layout.dialog_user_gift, null);
        giftImage = (ImageView) contentView.findViewById(R.id.user_gift_img);
        receiveButton = (TextView) contentView.findViewById(R.id.user_gift_btn);
        closeButton = (ImageView)contentView.findViewById(R.id.user_gift_close);
        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        applyImage();
    }

    private void applyImage() {
        // In night mode the bitmap is wrapped in a drawable that carries the night color filter,
        // and the bitmap itself is not changed.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            BitmapDrawable pic = new BitmapDrawable(bitmap);
            pic.setColorFilter(Util.getNightModeColorFilter());
            giftImage.setImageDrawable(pic);
        } else {
            giftImage.setImageBitmap(bitmap);
        }
    }

    private void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first triggers any dismiss listener set on the dialog. The saved key
                // is gift_close_ followed by the current user name, which is the key
                // GiftParser.isGiftClosed reads.
                dismiss();
                String userName = Account.getInstance().getUserName();
                SPHelper.getInstance().setBoolean(UserGift.closeKeyPrefix + userName, true);
                BEvent.event("close_pop_gift");
            }
        });
        // Receive handling comes entirely from the constructor argument, and the dialog does not
        // dismiss itself on receive.
        receiveButton.setOnClickListener(receiveListener);
    }

    @Override
    public void show() {
        try {
            super.show();

            SPHelper sph = SPHelper.getInstance();
            String userName = Account.getInstance().getUserName();
            // This is written only if super.show did not throw, because it follows that call
            // inside the try.
            sph.setLong(UserGift.requestTimeKey + userName, System.currentTimeMillis());

            BEvent.event("auto_pop_gift");
        } catch (Throwable throwable) {
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Throwable throwable) {
        }
    }
}
