/*
 * Detects whether Chrome is both the default handler for web links and the resolved Custom Tabs
 * service, and caches the answer in the static isChrome flag. init must run before the flag is
 * read. Until then the flag stays false, so callers such as JSInterface fall back to the plain
 * browser. The two checks query PackageManager independently and are combined in
 * isChromeDefaultWithCustomTabs.
 */
package com.example.bintradelib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

public class BrowserUtils {
    // Флаг: установлен ли Chrome как дефолтный с поддержкой Custom Tabs
    public static boolean isChrome;

    /**
     * Инициализация: вызывается один раз, чтобы определить,
     * используется ли Chrome как дефолтный браузер и поддерживает ли он Custom Tabs.
     */
    public static void init(final Context context) {
        isChrome = isChromeDefaultWithCustomTabs(context);
    }

    /**
     * Проверяет, является ли указанный пакет дефолтным браузером на устройстве.
     *
     * @param context        Контекст приложения и/или активности
     * @param browserPackage Имя пакета браузера (например, "com.android.chrome")
     * @return true если пакет является системным дефолтным браузером, иначе false
     */
    public static boolean isDefaultBrowser(final Context context, final String browserPackage) {
        try {
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            // The URL only serves to build a web-link intent, so the resolver reports which
            // activity handles web links.
            browserIntent.setData(Uri.parse("http://www.example.com"));

            // MATCH_DEFAULT_ONLY limits matches to activities that accept the default category.
            // When several browsers qualify and none is set as default, the resolved entry is the
            // system chooser, so the package comparison fails.
            final ResolveInfo result = context.getPackageManager().resolveActivity(
                    browserIntent,
                    PackageManager.MATCH_DEFAULT_ONLY
            );

            // A null browserPackage would throw here when an activity resolves, which ends in the
            // catch and returns false.
            return result != null
                    && result.activityInfo != null
                    && browserPackage.equals(result.activityInfo.packageName);
        } catch (final Exception ignored) {
            // Ошибки (например, отсутствие браузера) игнорируем
            return false;
        }
    }

    /**
     * Находит пакет, который поддерживает Custom Tabs Service.
     * Обычно это Chrome или другой совместимый браузер.
     *
     * @param context Контекст для доступа к PackageManager
     * @return имя пакета браузера с поддержкой Custom Tabs, либо null, если не найден
     */
    public static String getCustomTabsProviderPackageName(final Context context) {
        final PackageManager pm = context.getPackageManager();

        // Интент, указывающий, что нам нужен сервис, реализующий Custom Tabs
        final Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");

        // Ищем сервис, который обрабатывает данный Intent
        final ResolveInfo resolveInfo = pm.resolveService(serviceIntent, 0);

        // resolveService returns a single best match, so with several providers only one package
        // is reported. Unlike isDefaultBrowser, errors here are not caught.
        return (resolveInfo != null && resolveInfo.serviceInfo != null)
                ? resolveInfo.serviceInfo.packageName
                : null;
    }

    /**
     * Проверяет, является ли Chrome одновременно:
     * 1) дефолтным браузером на устройстве,
     * 2) поставщиком сервиса Custom Tabs.
     *
     * @param context Контекст приложения и/или активности
     * @return true, если Chrome используется как дефолтный браузер, поддерживающий Custom Tabs
     */
    public static boolean isChromeDefaultWithCustomTabs(final Context context) {
        final String chromePkgName = "com.android.chrome";

        final boolean isChromeDefault = isDefaultBrowser(context, chromePkgName);
        // Calling equals on the constant means a null provider name yields false instead of
        // throwing.
        final boolean isCustomTabsProviderChrome = chromePkgName.equals(getCustomTabsProviderPackageName(context));

        return isChromeDefault && isCustomTabsProviderChrome;
    }
}
