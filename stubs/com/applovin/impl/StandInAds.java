// Stand-in for MAX's ad serving, shared by the stand-in ad classes. Answers come after a short
// delay on the stand-in's own thread and follow what the caller gives: an ad unit id holding
// "nofill" never fills; one holding "cpm<number>" fills at that cpm (else at cpm 1); a floor
// (extra parameter "jC7Fp", a cpm) above the unit's cpm is not filled; "@<network>" at the end
// names the network that fills (else AppLovin); "displayfail" makes showing fail. A load answers
// once a listener is there to hear it.
package com.applovin.impl;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInAds {
    public static final long DELAY_MS = 30;
    public static final int NO_FILL = 204;
    public static final int DISPLAY_FAILED = -4205;

    private static final Pattern CPM = Pattern.compile("cpm([0-9]+(\\.[0-9]+)?)");
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "MaxStandIn");
        thread.setDaemon(true);
        return thread;
    });

    private StandInAds() {
    }

    public static void later(Runnable task) {
        // Listeners run on the MaxStandIn daemon thread, not on the main thread where MAX calls
        // them, so code that touches views is not on the UI thread here.
        TIMER.schedule(() -> {
            // A failing listener reaches the thread's handler, as it would crash the app with MAX.
            try {
                task.run();
            } catch (Throwable t) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
            }
        }, DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** Runs [task] once [listener] gives a listener, as an answer waits for someone to hear it. */
    public static void whenListened(Supplier<Object> listener, Runnable task) {
        later(() -> {
            if (listener.get() == null) whenListened(listener, task); else task.run();
        });
    }

    public static double cpm(String adUnitId) {
        Matcher matcher = CPM.matcher(adUnitId);
        return matcher.find() ? Double.parseDouble(matcher.group(1)) : 1.0;
    }

    public static String network(String adUnitId) {
        int at = adUnitId.lastIndexOf('@');
        return at >= 0 ? adUnitId.substring(at + 1) : "AppLovin";
    }

    /** Null when the unit fills under the given extra parameters, else the no-fill error. */
    public static MaxError answer(String adUnitId, Map<String, String> extras) {
        if (adUnitId.contains("nofill")) return error(NO_FILL, "No Fill");
        String floor = extras.get("jC7Fp");
        if (floor != null && Double.parseDouble(floor) > cpm(adUnitId)) return error(NO_FILL, "No Fill");
        return null;
    }

    public static boolean displayFails(String adUnitId) {
        return adUnitId.contains("displayfail");
    }

    public static StandInAd ad(String adUnitId, MaxAdFormat format) {
        if (format == MaxAdFormat.BANNER || format == MaxAdFormat.LEADER) return new u2(adUnitId, format);
        return new t2(adUnitId, format);
    }

    public static MaxError error(int code, String message) {
        return new MaxError() {
            @Override
            public int getCode() {
                return code;
            }

            @Override
            public String getMessage() {
                return message;
            }

            @Override
            public String getAdLoadFailureInfo() {
                return null;
            }

            @Override
            public int getMediatedNetworkErrorCode() {
                return 0;
            }

            @Override
            public String getMediatedNetworkErrorMessage() {
                return null;
            }

            @Override
            public String toString() {
                return "MaxError(code=" + code + ", message=" + message + ")";
            }
        };
    }
}
