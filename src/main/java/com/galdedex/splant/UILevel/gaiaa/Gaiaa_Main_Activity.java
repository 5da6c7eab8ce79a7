/*
 * Hosts the four bottom tabs (devices, plants, community, me) as tagged fragments in fl_container.
 * A tab change hides and shows them rather than replacing them. onCreate binds the UDP service
 * into Global.udpService, checks once per process for a newer app version, adds the devices tab
 * and requests storage permission. onResume sends the user back to login whenever Global.user is
 * null. A LanguageChange event sets Global.isReCreate and recreates the activity; the next tab
 * change then drops the devices and plants fragments so new ones are added.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.loopj.android.http.RequestParams;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.CommunicationLevel.sPlantJsonHttpResponseHandler;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.event.LanguageChange;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.AutoUpdateSoft.SoftVersionManager;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;
import com.galdedex.splant.UILevel.gaiaa.Services.sPlantUdpService;
import com.galdedex.splant.UILevel.gaiaa.fragments.Gaiaa_Community_Fragment;
import com.galdedex.splant.UILevel.gaiaa.fragments.Gaiaa_Devices_Fragment;
import com.galdedex.splant.UILevel.gaiaa.fragments.Gaiaa_Ency_Fragment;
import com.galdedex.splant.UILevel.gaiaa.fragments.Gaiaa_Me_Fragment;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONObject;

public class Gaiaa_Main_Activity extends Gaiaa_Base_Activity {

    /**
     * Request code for the storage prompt; onRequestPermissionsResult only passes the answer to
     * super.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private RadioGroup rdoGp_changeMenu;
    private FragmentManager fm;
    private sPlantAsyncHttpClient sPlantClient;
    /**
     * SDK level that the version-check response compares with M.
     */
    private int currentapiVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        System_Util.configLanguage(this);
        setContentView(R.layout.gaiaa_main_activity);

        fm = getSupportFragmentManager();

        initView();
        createUdpComm();

        // Global.isInit is static, so the check runs once per process and not again when the
        // activity is recreated, e.g. after a language change.
        if (!Global.isInit) {
            checkSoftVersion();
            Global.isInit = true;
        }
        initTab();
        verifyStoragePermissions(this);

        //获取当前系统版本号
        currentapiVersion = Build.VERSION.SDK_INT;
    }

    protected void onResume() {
        super.onResume();
        // Whenever this screen resumes with no logged-in user, it opens login and finishes itself.
        if (Global.user == null) {
            Intent i = new Intent(Gaiaa_Main_Activity.this
                    , Gaiaa_Login_Activity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Adds the devices fragment only when the manager has none under "devices". After a restore
     * the fragment already exists, so no second copy is added.
     */
    private void initTab() {
        Fragment devices = fm.findFragmentByTag("devices");
        if (devices == null) {
            FragmentTransaction ft = fm.beginTransaction();
            devices = new Gaiaa_Devices_Fragment();
            ft.add(R.id.fl_container, devices, "devices");
            ft.commit();
        }
    }

    private void initView() {
        rdoGp_changeMenu = (RadioGroup) findViewById(R.id.rdoGp_changeMenu);
        rdoGp_changeMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Hides every existing tab fragment, then shows the chosen one or adds it under
                // its tag the first time. For example, pressing "me" twice adds Gaiaa_Me_Fragment
                // once and later just shows it.
                FragmentTransaction ft = fm.beginTransaction();
                Fragment devices = fm.findFragmentByTag("devices");
                Fragment plants = fm.findFragmentByTag("plants");
                Fragment community = fm.findFragmentByTag("community");
                Fragment me = fm.findFragmentByTag("me");
                // Set by the LanguageChange handler before recreate. The devices and plants
                // fragments are removed and nulled, so the switch below adds new instances. The
                // flag is cleared so this happens on one tab change only; community and me are
                // only hidden.
                if (Global.isReCreate) {
                    if (devices != null) {
                        ft.remove(devices);
                        devices = null;
                    }
                    if (plants != null) {
                        ft.remove(plants);
                        plants = null;
                    }
                    Global.isReCreate = false;
                } else {
                    if (devices != null) {
                        ft.hide(devices);
                    }
                }

                if (plants != null) {
                    ft.hide(plants);
                }
                if (community != null) {
                    ft.hide(community);
                }
                if (me != null) {
                    ft.hide(me);
                }


                switch (checkedId) {
                    case R.id.rdoBtn_devices:
                        if (devices == null) {
                            devices = new Gaiaa_Devices_Fragment();
                            ft.add(R.id.fl_container, devices,
                                    "devices");
                        } else {
                            ft.show(devices);
                        }
                        break;
                    case R.id.rdoBtn_plants:
                        if (plants == null) {
                            plants = new Gaiaa_Ency_Fragment();
                            ft.add(R.id.fl_container, plants, "plants");
                        } else {
                            ft.show(plants);
                        }

                        break;
                    case R.id.rdoBtn_community:
                        if (community == null) {
                            community = new Gaiaa_Community_Fragment();
                            ft.add(R.id.fl_container, community, "community");
                        } else {
                            ft.show(community);
                        }

                        // Every selection of the community tab also opens the user's shopping URL
                        // in an outside viewer. For any language other than simplified Chinese
                        // (1), "/en/" is appended, e.g. "base" becomes "base/en/".
                        if(Global.user!=null&& Global.user.getShoppingurl()!=null) {
                            String url = Global.user.getShoppingurl();
                            if(Global.language!=1){
                                url+="/en/";
                            }

                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                            startActivity(intent);
                        }
                        break;
                    case R.id.rdoBtn_me:
                        if (me == null) {
                            me = new Gaiaa_Me_Fragment();
                            ft.add(R.id.fl_container, me, "me");
                        } else {
                            ft.show(me);
                        }
                        break;
                }
                // At once, so that the next tab change finds the fragments this one added or removed.
                ft.commitNow();
            }
        });
    }

    /**
     * Holds the UDP service link; onServiceConnected stores the service in Global.udpService,
     * which stays unset until the bind completes.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                Global.udpService = ((sPlantUdpService.sPlantUdpBinder) service).getService();
            } catch (Exception e) {
            }
        }
    };

    private void createUdpComm() {
        Intent intentService = new Intent(this, sPlantUdpService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the binding lasts until
        // unbindService in onDestroy.
        bindService(intentService, conn, BIND_AUTO_CREATE);
    }

    /**
     * Sends the installed version name to checkVersion. On succeed == 1 it may offer a download of
     * the newer build.
     */
    private void checkSoftVersion() {
        sPlantClient = sPlantAsyncHttpClient.getInstance();

        String apkVersionName = System_Util.getVersion(this);
        RequestParams params = new RequestParams();
        params.put("versionNum", apkVersionName);

        sPlantClient.post("/Admin/Apis/checkVersion", params, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("succeed") == 1) {
                        final String newVersion = response.getString("newVersion");
                        final String downloadAddr = response.getString("downloadAddr");

                        // currentapiVersion is set at the end of onCreate, after this request is
                        // sent. Below M the update is offered directly; on M and later only if
                        // write-storage is already granted, otherwise it is skipped.
                        if (currentapiVersion < Build.VERSION_CODES.M) {
                            showUpdateVersion(newVersion, downloadAddr);
                        } else {
                            int permission = ActivityCompat.checkSelfPermission(Gaiaa_Main_Activity.this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

                            if (permission == PackageManager.PERMISSION_GRANTED) {
                                showUpdateVersion(newVersion, downloadAddr);
                            }
                        }

                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void showUpdateVersion(String newVersion, String downloadAddr) {
        // The prompt wraps the new version between two resource strings: txt0, then newVersion,
        // then txt1.
        String msg = getString(R.string.gaiaa_home_txt0) + newVersion + getString(R.string.gaiaa_home_txt1);

        SoftVersionManager softVersionManager = new SoftVersionManager(Gaiaa_Main_Activity.this);
        softVersionManager.downLoadFile(downloadAddr, getString(R.string.gaiaa_home_txt2), msg);
    }

    /**
     * Static so any activity can call it. It asks for both read and write storage when write is
     * not yet granted.
     */
    public static void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After a restore, hides the fragment of every tab whose button is not checked, so only
        // the selected tab stays visible. Every child of the group must be a RadioButton whose tag
        // is its fragment's tag; each child gets its own transaction.
        for (int i = 0; i < rdoGp_changeMenu.getChildCount(); i++) {
            RadioButton mTab = (RadioButton) rdoGp_changeMenu.getChildAt(i);
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag((String) mTab.getTag());

            FragmentTransaction ft = fm.beginTransaction();
            if (fragment != null) {
                if (!mTab.isChecked()) {
                    ft.hide(fragment);
                }
            }
            ft.commit();
        }
    }

    /**
     * recreate rebuilds the activity in the new language; isReCreate makes the next tab change
     * replace the devices and plants fragments.
     */
    public void onEventMainThread(LanguageChange languageChange) {
        Global.isReCreate = true;
        recreate();
    }

    @Override
    protected void onDestroy() {
        // Undoes the bindService and EventBus register done in onCreate.
        super.onDestroy();
        unbindService(conn);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode,event);
    }
}
