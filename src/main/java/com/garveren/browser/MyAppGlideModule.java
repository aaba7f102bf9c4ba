/*
 * An empty AppGlideModule subclass, which Glide requires for application-wide configuration.
 */
package com.garveren.browser;

import com.bumptech.glide.module.AppGlideModule;

public class MyAppGlideModule extends AppGlideModule {

}
