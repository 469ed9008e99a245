/*
 * Maps an activity's class name to its position in the R.array.activity_000_classes resource,
 * looks up a title by position in R.array.activity_000_titles, and sends two menu item ids to
 * MenuActions. Titles are fetched by position only, so an index from the class lookups names the
 * right title only if both arrays list their entries in the same order.
 */
package com.ixlerel.dev11395.app108560;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

final class ActivityNavigation {

    /**
     * Array entries are relative to the package: each is prefixed with the package name and a dot
     * before it is compared with the context's runtime class name. Returns -1 when no entry
     * matches.
     */
    static int getActivityIndex(Context context) {
        String[] packageClasses = context.getResources().getStringArray(R.array.activity_000_classes);
        String className = context.getClass().getName();
        String packageName = context.getPackageName() + ".";
        for (int i = 0, l = packageClasses.length; i < l; i++)
            if (className.equals(packageName + packageClasses[i])) return i;
        return -1;
    }

    static int getActivityIndexByName(Context context, String targetClass) {
        // Only one array is listed, so this behaves like getActivityIndex but compares targetClass
        // instead of the context's own class.
        final int[] ARRAY_IDS = {
                R.array.activity_000_classes,
        };
        for (int id : ARRAY_IDS) {
            String[] packageClasses = context.getResources().getStringArray(id);
            String packageName = context.getPackageName() + ".";
            for (int i = 0, l = packageClasses.length; i < l; i++)
                if (targetClass.equals(packageName + packageClasses[i])) return i;
        }
        return -1;
    }

    static String getActivityTitle(Context context, int activityIndex) {
        String[] titles = context.getResources()
                .getStringArray(R.array.activity_000_titles);
        // Indexes out of range, including the -1 from a failed lookup, give an empty title rather
        // than an exception.
        if (titles == null || activityIndex < 0 || activityIndex >= titles.length)
            return "";
        return titles[activityIndex];
    }

    static boolean handleMenuItem(final AppCompatActivity activity,
                                  MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.about:
                return MenuActions.showAbout(activity);

            case android.R.id.home:
                return MenuActions.navigateHome(activity);
        }
        // Ids other than these two are left unhandled and reported as false.
        return false;
    }
}
