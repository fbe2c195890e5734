package com.cylenex.autosync.applock;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.cylenex.autosync.R;
import com.cylenex.autosync.sync.SyncSettings;

import butterknife.ButterKnife;

/**
 * The lock screen AppLocker opens: the PIN (or, when enabled, the fingerprint) lets the user in.
 * With the extra "cancelable" (settings-only lock) Back closes it; otherwise Back leaves the app.
 */
public class AppLockActivity extends AppCompatActivity {
    EditText mViewPasscode;
    TextView mViewPasscodeErrorMessage;
    ViewSwitcher mViewFingerprintPasscodeSwitcher;
    ViewGroup mViewFingerprintViewGroup;
    ImageView mViewFingerprintIcon;
    TextView mViewFingerprintMessage;
    TextView mViewFingerprintErrorMessage;

    private boolean cancelable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lock_activity);
        ButterKnife.bind(this);
        cancelable = getIntent().getBooleanExtra("cancelable", false);

        if (SyncSettings.getInstance().isFingerprintUnlockEnabled()) {
            // child 0: the fingerprint view
            mViewFingerprintPasscodeSwitcher.setDisplayedChild(0);
            showBiometricPrompt();
        } else {
            onUsePasscode();
        }
    }

    private void showBiometricPrompt() {
        BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        onUnlocked();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                            onUsePasscode();
                            return;
                        }
                        mViewFingerprintErrorMessage.setText(errString);
                        mViewFingerprintErrorMessage.setVisibility(View.VISIBLE);
                    }
                });
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.label_app_locked))
                .setNegativeButtonText(getString(R.string.label_use_passcode))
                .build();
        prompt.authenticate(info);
    }

    void onOK() {
        String pin = mViewPasscode.getText().toString();
        if (SyncSettings.getInstance().isPinMatching(pin)) {
            onUnlocked();
        } else {
            mViewPasscode.setText("");
            mViewPasscodeErrorMessage.setText(R.string.message_wrong_passcode);
            mViewPasscodeErrorMessage.setVisibility(View.VISIBLE);
        }
    }

    void onUsePasscode() {
        // child 1: the PIN entry
        mViewFingerprintPasscodeSwitcher.setDisplayedChild(1);
        mViewPasscode.requestFocus();
    }

    private void onUnlocked() {
        AppLocker.INSTANCE.unlock();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (cancelable) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            moveTaskToBack(true);
        }
    }
}
