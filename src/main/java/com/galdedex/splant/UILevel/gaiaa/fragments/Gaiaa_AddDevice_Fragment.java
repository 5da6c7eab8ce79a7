/*
 * Shows a single add-device button: when PermissionUtils reports the camera usable, it posts
 * ScanQRCode(0) on the default EventBus for a subscriber to start scanning, otherwise it shows a
 * toast.
 */
package com.galdedex.splant.UILevel.gaiaa.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galdedex.splant.ModelLevel.event.ScanQRCode;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Permission.PermissionUtils;

import de.greenrobot.event.EventBus;

public class Gaiaa_AddDevice_Fragment extends Fragment {

    private ImageButton imgBtn_addDevice;
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and cached in mView, so later onCreateView calls return the
        // same view with its listener already attached.
        if (mView == null) {
            mView = inflater.inflate(R.layout.gaiaa_adddevice_fragment, container, false);
            imgBtn_addDevice = (ImageButton) mView.findViewById(R.id.imgBtn_addDevice);
            imgBtn_addDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PermissionUtils.cameraIsCanUse()) {
                        EventBus.getDefault().post(new ScanQRCode(0));
                    } else {
                        Toast.makeText(getContext(), getString(R.string.gaiaa_home_table_txt5), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        return mView;
    }
}
