package com.alnerix.ps8web;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
