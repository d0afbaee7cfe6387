package net.melvono.tunnelingbase.Utils;

import com.bumptech.glide.module.AppGlideModule;

/**
 * 应用程序的Glide模块
 */
public final class MyAppGlideModule extends AppGlideModule {
}
