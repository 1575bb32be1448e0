/*
 * Holds further per-model special cases, read from its own upper-cased copies of
 * Build.MANUFACTURER and Build.MODEL and combined with two inherited family flags. Its static
 * flags are fixed when the class loads. Each method compares against fixed model lists, some
 * scoped by manufacturer, and returns a boolean or a small code. The first matching branch wins,
 * and a device that matches nothing gets a default.
 */
package com.bbpos.cswiper;

import android.os.Build;

import java.util.Locale;

/**
 * This class implements special cases depending on the device model.
 */

final class DeviceQuirks extends DeviceModelInfo {

    private static final String manufacturer2 = Build.MANUFACTURER.toUpperCase(Locale.ENGLISH);
    /**
     * Upper-cased with Locale.ENGLISH, separately from the parent's copies; every comparison here
     * ignores case anyway.
     */
    private static final String model2 = Build.MODEL.toUpperCase(Locale.ENGLISH);

    // Includes special checking for a device model
    static boolean isZteN881E = model2.equalsIgnoreCase("ZTE N881E");

    /**
     * True for any device of this manufacturer, and also for one extra model whatever its maker.
     */
    static boolean isHtcDevice = manufacturer2.equalsIgnoreCase("HTC") || model2.equalsIgnoreCase("ST25i");
    static boolean isHtcT528wFamily = (model2.equalsIgnoreCase("HTC T528w") || model2.equalsIgnoreCase("HTC S720t") || model2.equalsIgnoreCase("HM NOTE 1TD"));

    /**
     * Exact model names, ignoring case, plus the two inherited family flags, which match by
     * substring.
     */
    static final boolean isSpecialDeviceModel() {
        return ((model2.equalsIgnoreCase("MB860"))
                || (model2.equalsIgnoreCase("MB855"))
                || (model2.equalsIgnoreCase("MT870"))
                || (model2.equalsIgnoreCase("DROID2"))
                || (model2.equalsIgnoreCase("ME722"))
                || (model2.equalsIgnoreCase("DROIDX"))
                || (model2.equalsIgnoreCase("DROID X2"))
                || (model2.equalsIgnoreCase("XT882"))
                || (model2.equalsIgnoreCase("U9200"))
                || (model2.equalsIgnoreCase("ST25i"))
                || (model2.equalsIgnoreCase("LT22i"))
                || (model2.equalsIgnoreCase("LG-LS970"))
                || isSamsungGalaxyTab3Family
                || isSamsungGalaxyS4Family
        );
    }

    /**
     * Chooses the list by manufacturer first, so a device from either of the two named
     * manufacturers is tested only against its own list. Every other device is tested against the
     * mixed list in the last branch, where a few models also require a given manufacturer.
     */
    static final boolean isLenovoOrZteModel() {
        if (manufacturer2.equalsIgnoreCase("Lenovo"))
            return (model2.equalsIgnoreCase("Lenovo A360") || model2.equalsIgnoreCase("Lenovo A308t") || model2.equalsIgnoreCase("Lenovo A680") || model2.equalsIgnoreCase("Lenovo A690") || model2.equalsIgnoreCase("Lenovo S880"));
        else if (manufacturer2.equalsIgnoreCase("ZTE")) {
            return model2.equalsIgnoreCase("ZTE M901C") || model2.equalsIgnoreCase("ZTE Q705U") || model2.equalsIgnoreCase("ZTE N5S");
        } else
            return model2.equalsIgnoreCase("HTC Wildfire") || model2.equalsIgnoreCase("TOOKY T85") || model2.equalsIgnoreCase("TOOKY T1982") || model2.equalsIgnoreCase("HYUNDAI H6") || model2.equalsIgnoreCase("HUAWEI C8800") || model2.equalsIgnoreCase("HUAWEI C8812") || model2.equalsIgnoreCase("P-02D") || model2.equalsIgnoreCase("P-07C") || model2.equalsIgnoreCase("ACER-A500") || model2.equalsIgnoreCase("H30-T00") || model2.equalsIgnoreCase("Coolpad8295C") || (manufacturer2.equalsIgnoreCase("ALPS") && model2.equalsIgnoreCase("TD009")) || (manufacturer2.equalsIgnoreCase("Gionee") && model2.equalsIgnoreCase("V185")) || (manufacturer2.equalsIgnoreCase("YuSun") && model2.equalsIgnoreCase("LA2-T"));
    }

    /**
     * Returns the correction value for the current device.
     *
     * @return int
     */
    static final int getDeviceCorrection() {
        // Within each manufacturer block, a listed model returns its value. The first two blocks
        // return -3 for an unlisted model, while in the other blocks an unlisted model falls
        // through to the final 0.
        if (manufacturer2.equalsIgnoreCase("motorola") || manufacturer2.equalsIgnoreCase("moto") || manufacturer2.equalsIgnoreCase("mot")) {
            if (model2.equalsIgnoreCase("MT620") || model2.equalsIgnoreCase("MT680")) {
                return 0;
            } else if (model2.equalsIgnoreCase("milestone") || model2.equalsIgnoreCase("XT702") || model2.equalsIgnoreCase("XT910") || model2.equalsIgnoreCase("MT917")) {
                return -4;
            } else if (model2.equalsIgnoreCase("MB525") || model2.equalsIgnoreCase("DROIDX")) return -2;
            else if (model2.equalsIgnoreCase("MT870") || model2.equalsIgnoreCase("XT702")) return -2;
            else if (model2.equalsIgnoreCase("MB612")) return -7;
            // Default for a device of these manufacturers that none of the lists above match.
            return -3;
        } else if (manufacturer2.equalsIgnoreCase("samsung")) {
            if (model2.equalsIgnoreCase("GT-I9082") || model2.equalsIgnoreCase("GT-I9082i")) return -6;
            else if (model2.equalsIgnoreCase("GT-S7562")) return -1;
            return -3;
        } else if (manufacturer2.equalsIgnoreCase("HTC")) {
            // An unlisted model of this manufacturer has no block default and ends at 0.
            if (model2.equalsIgnoreCase("HTC One")) return -2;
            else if (model2.equalsIgnoreCase("HTC 603e") || model2.equalsIgnoreCase("HTC 603e") || model2.equalsIgnoreCase("HTC M8t")) return -3;
            else if (model2.equalsIgnoreCase("HTC 802d")) return -4;
            else if (model2.equalsIgnoreCase("HTC EVO")) return -5;
        } else if(manufacturer2.equalsIgnoreCase("Sony")){
            if(model2.equalsIgnoreCase("S36H")) return -1;
        } else if(manufacturer2.equalsIgnoreCase("Lenovo")){
            if(model2.equalsIgnoreCase("Lenovo A288t") || model2.equalsIgnoreCase("Lenovo K900")) return -3;
            else if(model2.equalsIgnoreCase("Lenovo Idea TabA1020-T")) return -3;
        } else if(manufacturer2.equalsIgnoreCase("MEIZU")){
            if(model2.equalsIgnoreCase("M355")) return -8;
            else if(model2.equalsIgnoreCase("M356") || model2.equalsIgnoreCase("MX4")) return -5;
        } else if(manufacturer2.equalsIgnoreCase("XIAOMI")){
            if(model2.equalsIgnoreCase("MI 3")) return -5;
            else if(model2.equalsIgnoreCase("HM NOTE 1TD")) return -6;
        } else if(manufacturer2.equalsIgnoreCase("COOLPAD") || manufacturer2.equalsIgnoreCase("YuLong")){
            if(model2.equalsIgnoreCase("Coolpad8295C")) return -1;
            else if(model2.equalsIgnoreCase("7260A") || model2.equalsIgnoreCase("Coolpad 8297") || model2.equalsIgnoreCase("Coolpad 9080W")) return -6;
        } else if(manufacturer2.equalsIgnoreCase("HUAWEI")){
            if(model2.equalsIgnoreCase("T9200") || model2.equalsIgnoreCase("U9200") || model2.equalsIgnoreCase("U9500")) return -2;
            else if(model2.equalsIgnoreCase("HUAWEI T8950")) return -6;
        } else if(manufacturer2.equalsIgnoreCase("ZTE") || manufacturer2.equalsIgnoreCase("BRCM")){
            // Two manufacturer names share this block.
            if(model2.equalsIgnoreCase("ZTE V768")) return -1;
            else if(model2.equalsIgnoreCase("X501_USA_Cricket")) return -4;
        } else if(manufacturer2.equalsIgnoreCase("GiONEE")){
            if(model2.equalsIgnoreCase("E6")) return -5;
        } else if(manufacturer2.equalsIgnoreCase("Hisense")){
            if(model2.equalsIgnoreCase("HS-T950")) return -1;
        } else if(manufacturer2.equalsIgnoreCase("OPPO")){
            if(model2.equalsIgnoreCase("N5207")) return -5;
        }

        // Reached by unknown manufacturers and by listed manufacturers whose model is not named in
        // their block.
        return 0;
    }

    /**
     * This method will get the device's class
     *
     * @return int
     */
    static final int getModelClass() {
        // Exact model names, ignoring case: the first list gives class 2, the two models in the
        // second list give 0, and every other device gets 1.
        if (model2.equalsIgnoreCase("HTC Wildfire") || model2.equalsIgnoreCase("GT-I9082i") || model2.equalsIgnoreCase("GT-I9128") || model2.equalsIgnoreCase("GT-I9060") || model2.equalsIgnoreCase("GT-I9082") || model2.equalsIgnoreCase("GT-I9152"))
            return 2;
        else if(model2.equalsIgnoreCase("Lenovo A789") || model2.equalsIgnoreCase("Lenovo P700I"))
            return 0;

        return 1;
    }

    /**
     * Returns the default code, which is always 1.
     *
     * @return int
     */
    static final int getDefaultCode() {
        return 1;
    }

}
