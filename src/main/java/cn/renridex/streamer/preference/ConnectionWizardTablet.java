/*
 * The same wizard with its window flagged not touch modal, so touches outside its bounds go to the
 * windows behind it instead of being taken by the wizard.
 */
package cn.renridex.streamer.preference;

import android.os.Bundle;
import android.view.WindowManager;

public class ConnectionWizardTablet extends ConnectionWizard {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    }
}
