/*
 * Shows a permission request screen and reports through the default EventBus, with a
 * PermissionsGrantedEvent, once every permission named in the permissionsNames array resource is
 * granted. getMissingPermissions is the single source of truth, checked on resume, before each
 * request and after each system dialog. A denial that the system will no longer prompt for sets
 * permanentlyDenied, and from then on a request opens the app's system settings page instead of
 * the dialog.
 */
package com.cylenex.autosync.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cylenex.autosync.util.AppContextProvider;
import com.cylenex.onesyncv2.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import tt.RequestPermissionsBinding;

public class RequestPermissionsFragment extends Fragment {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static int permissionRequestCode = 101;
    /**
     * Once set to true it is never cleared here, so every later request goes to the settings page.
     */
    private boolean permanentlyDenied;

    public static boolean hasAllPermissions() {
        return getMissingPermissions().length == 0;
    }

    /**
     * Returns the subset of the array resource's permissions not yet granted, in resource order;
     * an empty array means everything is granted.
     */
    private static String[] getMissingPermissions() {
        Context context = AppContextProvider.getContext();
        String[] permissions = context.getResources().getStringArray(R.array.permissionsNames);
        ArrayList<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        return missingPermissions.toArray(new String[0]);
    }

    private void openAppSettings() {
        // The package URI points the settings screen at this app's own details page.
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getContext().getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * When nothing is missing the event is posted directly instead of showing an empty system
     * dialog.
     */
    public void requestMissingPermissions() {
        String[] missingPermissions = getMissingPermissions();
        if (missingPermissions.length == 0) {
            // there are no more permissions to be granted
            EventBus.getDefault().post(new PermissionsGrantedEvent());
        }
        else if (permanentlyDenied) {
            openAppSettings();
        }
        else {
            requestPermissions(missingPermissions, permissionRequestCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RequestPermissionsBinding v = RequestPermissionsBinding.inflate(inflater, container, false);
        v.setFragment(this);
        // Builds an HTML anchor to the user guide; LinkMovementMethod below is what makes the link
        // clickable in the TextView.
        String link = String.format("<a href=\"%s\">%s</a>", AppLinks.getUserGuideUrl(), getString(R.string.label_user_guide));
        v.userGuideText.setText(Html.fromHtml(link));
        v.userGuideText.setMovementMethod(LinkMovementMethod.getInstance());
        return v.getRoot();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != permissionRequestCode) {
            return;
        }

        // Re-checks the real grant state rather than trusting grantResults, so permissions granted
        // elsewhere also count.
        if (hasAllPermissions()) {
            // all permissions have now been granted
            EventBus.getDefault().post(new PermissionsGrantedEvent());
        }
        else {
            for (int i=0; i<permissions.length; i++) {
                // A denial for which the system no longer wants a rationale shown means the dialog
                // will not appear again.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(permissions[i]))
                    permanentlyDenied = true;
            }
            if (permanentlyDenied) {
                // permissions can now only be granted from the app settings
                openAppSettings();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches permissions granted in the settings page while this screen was in the
        // background.
        if (hasAllPermissions())
            EventBus.getDefault().post(new PermissionsGrantedEvent());
    }

    /**
     * Marker event with no data; subscribers only react to its arrival.
     */
    public static class PermissionsGrantedEvent {
    }

}
