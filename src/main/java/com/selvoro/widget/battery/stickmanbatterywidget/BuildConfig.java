package com.selvoro.widget.battery.stickmanbatterywidget;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
