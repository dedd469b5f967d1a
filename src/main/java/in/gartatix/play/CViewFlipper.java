/*
 * Switches a ViewFlipper among five screens by child index: 0 please-wait, 1 file browser, 2
 * message, 3 key entry and 4 license required. The layout's child order must match these numbers.
 */
package in.gartatix.play;

import android.widget.TextView;
import android.widget.ViewFlipper;

class CViewFlipper {

    private ViewFlipper mVF;
    private TextView mStatusText;
    private TextView mMessageText;
    private TextView mIns2;
    private final int VIEW_KEYREQUIRED = 3;
    private final int VIEW_LICREQUIRED = 4;

    CViewFlipper(ViewFlipper vf,
                               TextView txtStatus,
                               TextView txtMessage,
                               TextView lblKeyIns2
    ){
        mVF = vf;
        mStatusText = txtStatus;
        mMessageText = txtMessage;
        mIns2 = lblKeyIns2;
    }

    void ShowPleaseWait(String message) {
        mStatusText.setText(message);
        final int VIEW_PLEASEWAIT = 0;
        mVF.setDisplayedChild(VIEW_PLEASEWAIT);
    }

    void ShowMessage(String message) {
        mMessageText.setText(message);
        final int VIEW_MESSAGE = 2;
        mVF.setDisplayedChild(VIEW_MESSAGE);
    }

    void ShowFileBrowser() {
        final int VIEW_FILEBROWSER = 1;
        mVF.setDisplayedChild(VIEW_FILEBROWSER);
    }

    void showOnlineLoginBox(String message) {

        // A null or empty message keeps whatever instruction text was shown before.
        if(message != null && !message.isEmpty())
            mIns2.setText(message);

        mVF.setDisplayedChild(VIEW_KEYREQUIRED);

    }

    void ShowLicenseRequired() {
        mVF.setDisplayedChild(VIEW_LICREQUIRED);
    }


    boolean IsViewKeyRequiredOpen() {
        int displayChild = mVF.getDisplayedChild();
        // Returns true for both the key-entry screen and the license screen.
        return (VIEW_KEYREQUIRED == displayChild || VIEW_LICREQUIRED == displayChild);
    }
}
