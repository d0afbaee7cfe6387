package net.melvono.tunnelingbase;

import android.graphics.drawable.Drawable;

public class InstalledPackage {

	public String appname = "";
	public String pname = "";
	public String versionName = "";
	public int versionCode = 0;
	public Drawable icon;

}
