package com.rentelix.shell.shop.ydt;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
