/*
 * Stores the excluded packages as one comma-joined preference string under DISABLED_APPS.
 * applyDisallowedApps hands them to a VpnService.Builder when PERAPP_STATUS is on, which is the
 * default. getInstalledApps builds the rows for the picker.
 */
package app.vpn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;

import java.util.ArrayList;
import java.util.List;

import net.melvono.tunnelingbase.Utils.SharedPreferenceHelper;

import timber.log.Timber;

public class PerAppVpn {
	public static List<String> getDisabledPackages(Context context) {
		String packages = SharedPreferenceHelper.getSharedPreferenceString(context, "DISABLED_APPS", "");
		List<String> pkgs = new ArrayList<>();
		// Empty pieces are skipped: an empty stored value splits into one empty piece, and "a,,b"
		// gives [a, b].
		for (String pkg:packages.split(",")) {
			if (!pkg.equals("")) pkgs.add(pkg);
		}
		// This app's package is appended on every read, even if it is already stored, so the
		// result can hold it twice.
		pkgs.add(context.getPackageName());
		return pkgs;
	}

	public static void setDisabledPackages(Context context,List<String> pkgs) {
		StringBuilder packages = new StringBuilder();
		for (String pkg:pkgs) {
			// Each name is followed by a comma, so [a, b] is stored as "a,b,".
			packages.append(pkg).append(",");
		}
		SharedPreferenceHelper.setSharedPreferenceString(context, "DISABLED_APPS",packages.toString());
	}

	public static void applyDisallowedApps(Context mContext, VpnService.Builder builder) {
		if (SharedPreferenceHelper.getSharedPreferenceBoolean(mContext, "PERAPP_STATUS", true)) {
            List<String> packages = getDisabledPackages(mContext);
            // Two lists are kept: packages is iterated while pkgs is edited and saved. Dropping a
            // name therefore does not disturb the loop. This app's package is taken out of pkgs so
            // a save does not store it; reads add it back anyway.
            List<String> pkgs = getDisabledPackages(mContext);
            pkgs.remove(mContext.getPackageName());
            for (String pkg : packages) {
                try {
                    builder.addDisallowedApplication(pkg);
                } catch (PackageManager.NameNotFoundException nnfe) {
                    // A package that is no longer installed throws NameNotFoundException. It is
                    // dropped from pkgs and the stored list is rewritten at once.
                    pkgs.remove(pkg);
                    Timber.d("Package %s removed , removing from perapp", pkg);
                    setDisabledPackages(mContext, pkgs);
                } catch (Exception e) {
                    Timber.v(e);
                }
            }

			try {//disable own app
				builder.addDisallowedApplication(mContext.getPackageName());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	public static List<AppInfo> getInstalledApps(Context mContext, boolean getSysPackages) {
		List<AppInfo> res = new ArrayList<>();

		List<PackageInfo>  packs = mContext.getPackageManager().getInstalledPackages(0);
		for(int i=0;i<packs.size();i++) {
			PackageInfo p = packs.get(i);
			// With getSysPackages false, a package with no versionName is skipped.
			if ((!getSysPackages) && (p.versionName == null)) {
				continue ;
			}
			// This app never appears in the list.
			if (p.packageName.equals(mContext.getPackageName())) {
				continue ;
			}
			AppInfo newInfo = new AppInfo();
			newInfo.name = p.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
			newInfo.pname = p.packageName;
			newInfo.versionName = p.versionName;
			newInfo.versionCode = p.versionCode;
			newInfo.icon = p.applicationInfo.loadIcon(mContext.getPackageManager());
			res.add(newInfo);
		}
		return res;
	}
}
