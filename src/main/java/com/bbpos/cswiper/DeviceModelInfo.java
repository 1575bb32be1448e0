/*
 * Classifies the running Android device from Build.MANUFACTURER and Build.MODEL, which are
 * upper-cased once when the class loads. The family flags are also fixed at class load and feed
 * getQuirkCode. getModulationType and getQuirkCode each pick a value by comparing the model string
 * against fixed lists, in a fixed order where the first match wins.
 */
package com.bbpos.cswiper;

import android.os.Build;

import java.util.Locale;

class DeviceModelInfo {

    private static final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.US);
    private static final String model = Build.MODEL.toUpperCase(Locale.US);

    /**
     * Matches by substring, so a model string that merely contains one of these codes, such as one
     * with a prefix, still counts. The model is upper case, which matches these upper-case codes.
     */
    static final boolean isSamsungGalaxyS4Family = (manufacturer.equalsIgnoreCase("samsung")
            && (
            model.contains("GT-I9500")
                    || model.contains("GT-I9505")
                    || model.contains("GT-I9506")
                    || model.contains("SHV-E300")
                    || model.contains("SGH-I337")
                    || model.contains("SGH-I537")
                    || model.contains("SGH-M919")
                    || model.contains("SCH-I545")
                    || model.contains("SPH-L720")
                    || model.contains("SCH-R970")
                    || model.contains("GT-I9502")
                    || model.contains("GT-I9508")
                    || model.contains("SCH-I959")
                    || model.contains("SGH-N045")
                    || model.contains("SC-04E"))

    );

    static final boolean isSamsungGalaxyTab3Family = (manufacturer.equalsIgnoreCase("samsung")
            && (model.contains("GT-P3100") || model.contains("GT-P3110") || model.contains("GT-P3113") || model.contains("SCH-I705")));

    // Sony phone family
    private static boolean isSonyC6900Family = (manufacturer.equalsIgnoreCase("sony") &&
            (model.contains("C6902") || model.contains("L39") || model.contains("C6906") || model.contains("C6903") || model.contains("C6943") || model.contains("SO-01F")));

    // Sony phone family
    private static boolean isSonyL50Family = (manufacturer.equalsIgnoreCase("sony") &&
            (model.contains("L50T") || model.contains("D6502") || model.contains("D6503") || model.contains("D6543") || model.contains("SO-03F")));

    // Sony phone family
    private static boolean isSonyC6800Family = (manufacturer.equalsIgnoreCase("sony") &&
            (model.equalsIgnoreCase("C6802") || model.equalsIgnoreCase("XL39h") || model.equalsIgnoreCase("C6806") || model.equalsIgnoreCase("C6833") || model.equalsIgnoreCase("C6843")));

    // Return EncryptionMode.DiffNew2K for ST25i and LT22i
    static AudioSegment.EncryptionMode getModulationType() {
        // Compares the model only; the manufacturer is not checked.
        boolean isSonyST25i = model.equalsIgnoreCase("ST25i");
        boolean isSonyLT22i = model.equalsIgnoreCase("LT22i");

        if (isSonyST25i || isSonyLT22i) {
            return AudioSegment.EncryptionMode.DiffNew2K;
        }

        // Otherwise return default
        return AudioSegment.EncryptionMode.NORMAL;
    }

    /**
     * Returns the code of the first matching branch, or 0. Order matters: in the first branch,
     * every model of those manufacturers other than its one listed model gets 0 without reaching
     * the later branches. Every device of the manufacturer in the fourth branch gets 4 before the
     * final branch is tried.
     */
    static int getQuirkCode() {

        if (manufacturer.equalsIgnoreCase("motorola") ||  manufacturer.equalsIgnoreCase("moto")) {
            if(model.equalsIgnoreCase("XT800"))
                return 1;
        } else if (model.equalsIgnoreCase("Lenovo A60") || model.equalsIgnoreCase("Lenovo A65") || model.equalsIgnoreCase("Lenovo A590") || model.equalsIgnoreCase("Lenovo A308t")) {
            // These four models are recognised by model name alone, whatever the manufacturer.
            return 6;
        } else if (model.equalsIgnoreCase("Hyundai H6")) {
            return 1;
        } else if (manufacturer.equalsIgnoreCase("Samsung") ||model.equalsIgnoreCase("GHONG W100")) {
            return 4;
        } else if(isSonyC6900Family || isSonyL50Family || isSonyC6800Family || model.equalsIgnoreCase("SGP511")){
            return 34;
        }

        return 0;
    }

}
