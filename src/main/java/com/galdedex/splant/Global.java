/*
 * Static fields form one process-wide store that screens read and write directly, with no locking
 * and no persistence. They return to the Java defaults (null, 0, false) whenever the process
 * starts again.
 */
package com.galdedex.splant;

import com.galdedex.splant.ModelLevel.Device;
import com.galdedex.splant.ModelLevel.User;
import com.galdedex.splant.UILevel.gaiaa.Services.sPlantUdpService;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by all screens for the life of the process.
 */
public class Global {

    /** The signed-in user; null while nobody is signed in. */
    public static User user;
    /** The UDP service bound by the main screen; null until it is connected. */
    public static sPlantUdpService udpService;
    /** The signed-in user's devices, the "add device" entry last. */
    public static List<Device> deviceList = new ArrayList<>();
    /** How the device list is shown: 0 not chosen yet, 1 table, 2 slides. */
    public static int displayMode;
    /** Set when a device changed, so the device list reloads. */
    public static boolean isUpdateDeviceList;
    /**
     * These three start false, and nothing in this class sets them.
     */
    public static boolean isInit;
    public static boolean isReCreate;
    public static boolean isLogined;
    /** 1 simplified Chinese, 2 English, 3 Italian, 4 French, 5 German, 6 traditional Chinese, 7 Japanese. */
    public static int language;
    /** 0 own account, 1 WeChat, 2 Sina. */
    public static int loginType;
    public static String token = "";
    /**
     * Index into deviceList. It starts at 0, so it points at the first entry until a screen sets
     * it.
     */
    public static int selectDeviceIndex;
}
