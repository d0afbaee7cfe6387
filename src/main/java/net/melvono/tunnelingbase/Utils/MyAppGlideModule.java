package net.melvono.tunnelingbase.Utils;

import imageloader.AppModuleBase;

/**
 * 应用程序的Glide模块
 */
public final class MyAppGlideModule extends AppModuleBase {
}
