/*
 * An activity that opens the tablet wizard once and finishes itself as soon as the wizard returns,
 * whatever the result. The result launcher is registered in onCreate, before the activity starts,
 * and the launch happens in onStart, forwarding the incoming-connection extra from the holder's
 * own intent; mWizardLaunched prevents a second launch on later starts.
 */
package cn.renridex.streamer.preference;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

public class ConnectionWizardTabletHolder extends AppCompatActivity {
    protected ActivityResultLauncher<Intent> mConnectionWizardActivityResultLauncher;
    private boolean mWizardLaunched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A holder recreated after a configuration change still waits for the wizard it opened.
        mWizardLaunched = savedInstanceState != null;

        mConnectionWizardActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> finish());
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The flag is set before launching, so coming back to this activity from the wizard does
        // not open another wizard.
        if (mConnectionWizardActivityResultLauncher != null && !mWizardLaunched) {
            mWizardLaunched = true;
            Intent intent = new Intent(this, ConnectionWizardTablet.class);
            intent.putExtra(ConnectionWizard.INCOMING_CONNECTION, getIntent().getBooleanExtra(ConnectionWizard.INCOMING_CONNECTION, false));
            mConnectionWizardActivityResultLauncher.launch(intent);
        }
    }
}
