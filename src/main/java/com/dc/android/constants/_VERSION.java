/*
 * Builds two identifying strings from the installed package's version name and the device's
 * android.os.Build fields, one detailed and pipe-separated, one short in user-agent style. Each
 * method falls back to the bare text "DC" when the package lookup fails.
 */
package com.dc.android.constants;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dc.android.MainActivity;

public class _VERSION {
    public static String getVersionName(Context ctx){
	String version = "DC";
	try{
	    // Built in a local first, so a failed lookup returns "DC" rather than a half-built string.
	    String name = "SND|";
	    ComponentName comp = new ComponentName(ctx, MainActivity.class);
	    PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
	    name += pinfo.versionName + "|";
	    // MODEL and PRODUCT are joined with no separator between them.
	    name += android.os.Build.BRAND + "|" + android.os.Build.MODEL + android.os.Build.PRODUCT + "|" + android.os.Build.FINGERPRINT + "|";
	    version = name + "Android-"+ android.os.Build.VERSION.RELEASE + "|";
	}catch(PackageManager.NameNotFoundException e){}

	return version;
    }

    public static String getCustomUserAgent(Context ctx){
	String version = "DC";
	PackageInfo pinfo = null;
	try{
	    ComponentName comp = new ComponentName(ctx, MainActivity.class);
	    pinfo = ctx.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
	}catch(PackageManager.NameNotFoundException e){}
	if(pinfo != null) {
	    // With version name V and release R the result is "DC/V/Android/R".
	    version += "/"+ pinfo.versionName + "/Android/" + android.os.Build.VERSION.RELEASE;
	}

	return version;
    }
}
