/*
 * Plain holder for one installed app's label, package, version and icon.
 */
package app.vpn;

import android.graphics.drawable.Drawable;

public class AppInfo {

	public String name = "";
	public String pname = "";
	public String versionName = "";
	public int versionCode = 0;
	public Drawable icon;

}
