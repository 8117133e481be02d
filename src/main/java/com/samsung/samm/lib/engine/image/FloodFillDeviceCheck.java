/*
 * Runs a native flood fill only on recognised devices: floodFillByDistance calls
 * checkSupportedDevice, which gets a key from getDeviceKey and passes its characters and length to
 * the native engine before the fill. Emulators and matching-brand devices get a fixed key; any
 * other device gets null and the fill returns false.
 */
package com.samsung.samm.lib.engine.image;

import android.os.Build;
import android.util.Log;

public class FloodFillDeviceCheck
{
    static boolean checkSupportedDevice()
    {
        boolean ret = false;
        String deviceKey = getDeviceKey();
        if(deviceKey != null)
        {
            char[] deviceModel = deviceKey.toCharArray();
            if(deviceModel!=null)
            {
                // The key is sent again on every fill call, just before the native fill runs.
                ImageFillingEngineJNI.setCheckSupportingModel(deviceModel, deviceModel.length);
                ret = true;
            }
        }
        return ret;
    }

    public static boolean floodFillByDistance(int[] inputData, int[] maskedData, int r, int c,
                                       int x, int y, int threshold, int fillType)
    {
        // Without a device key the native fill is never reached.
        if(checkSupportedDevice()==false)
            return false;
        return ImageFillingEngineJNI.applyFloodFillByDistance(inputData, maskedData,  r, c, x, y, threshold, fillType);
    }
    
    static String getDeviceKey()
    {
        String model = android.os.Build.MODEL;
        // Emulator model names match case-insensitively and skip the brand checks.
        if(android.os.Build.MODEL.compareToIgnoreCase("google_sdk") == 0 || android.os.Build.MODEL.compareToIgnoreCase("sdk") == 0)
        {
            return "SAMSUNG_SAMMFORMAT";
        }
        
        String brand = android.os.Build.BRAND;
        String manufature = android.os.Build.MANUFACTURER;
        if(brand == null || manufature == null)
        {
            Log.e("ImageEffectEngine", "Unknown Brand/Manufacturer Device");
            return null;
        }
        String device = android.os.Build.DEVICE;

        // A match on either field is enough, so a matching brand with a different manufacturer
        // still gets the key.
        if(brand.compareToIgnoreCase("Samsung") == 0 || manufature.compareToIgnoreCase("Samsung") == 0)
        {
            return "SAMSUNG_SAMMFORMAT";
        }

        Log.e("ImageEffectEngine", "Device(" + device + "), Model(" + model + "), Brand(" + brand + "), Manufacturer(" + manufature + ") is not a Saumsung device.");
        return null;    
    }
}
