/*
 * Puts a logging uncaught-exception handler in front of whatever default handler the process
 * already had. takeCareOn reads the current default, wraps it in a YesSir together with the
 * package name and installs that. On a crash YesSir logs first and then delegates, so the earlier
 * handler still decides how the process ends.
 */
package com.quamefen.quamefen.Presentation.ui.utilities;

import android.app.Application;
import android.util.Log;

/**
 * Crash care for the app: an uncaught exception is logged with the app's package, then handed to
 * the handler that was there before.
 */
public class AppCare {

    public static class YesSir implements Thread.UncaughtExceptionHandler {

        private final String packageName;
        private final Thread.UncaughtExceptionHandler previous;

        private YesSir(String packageName, Thread.UncaughtExceptionHandler previous) {
            this.packageName = packageName;
            this.previous = previous;
        }

        public static void takeCareOn(Application application) {
            Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
            // Installed once, even when the application is created again in the same process.
            if (!(current instanceof YesSir)) {
                Thread.setDefaultUncaughtExceptionHandler(new YesSir(application.getPackageName(), current));
            }
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            Log.e("AppCare", packageName + " crashed on thread " + thread.getName(), throwable);
            // With no earlier handler the crash is only logged and the method returns.
            if (previous != null) previous.uncaughtException(thread, throwable);
        }
    }
}
