/*
 * Keeps the study count and size totals for each of the last 14 days before today, cached in a
 * text file so that each day is fetched only once. When the class loads, it reads the file into
 * VOLUME_MAP and then calls fillMap, which runs a shell script for each day not already cached and
 * then rewrites the file. fillMap also recomputes sumCount and sumSize, which the getters return.
 * The getters rebuild the window under LOCK when yesterday is missing from the map, and the annual
 * predictions scale those totals from 14 days to 365.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public final class VolumeChecker
{
    public static final int DAYS_COUNT = 14;

    private static final String VOL_FILE_NAME = IMEnv.getEnv("VAR") + "/volume_info.prp";

    /**
     * Keys are dates in year-MM-dd form; each value is {count, size} as strings, exactly as stored
     * in the file. fillMap replaces the whole map instead of editing it.
     */
    private static Map<String, String[]> VOLUME_MAP = new HashMap<String, String[]>();

    private static final Object LOCK = new Object();

    /**
     * These are totals over the days present in VOLUME_MAP only; a day whose script run failed
     * adds nothing.
     */
    private static double sumSize = 0d;
    private static long sumCount = 0l;

    static {
        // each line of the cache file: <date> <count> <size>
        String s = Helper.readTextFile(VOL_FILE_NAME);
        if (s != null && s.length() > 0) {
            StringTokenizer st1 = new StringTokenizer(s, "\n");
            while (st1.hasMoreTokens()) {
                String line = st1.nextToken();
                StringTokenizer st2 = new StringTokenizer(line);
                String date = st2.nextToken();
                String count = st2.nextToken();
                String size = st2.nextToken();

                VOLUME_MAP.put(date, new String[] {count, size});
            }
        }

        fillMap();
    }

    /**
     * Month adds 1 because Calendar months start at 0; month and day are zero-padded to two digits
     * so the keys match the cached file lines.
     */
    private static String getBackDate(int daysBack) {
        Date d = new Date();
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(d);
        cal.add(Calendar.DATE, -1 * daysBack);
        StringBuffer res = new StringBuffer(String.valueOf(cal.get(Calendar.YEAR)));
        res.append("-" + Helper.getIntWithZeros(cal.get(Calendar.MONTH) + 1, 2));
        res.append("-" + Helper.getIntWithZeros(cal.get(Calendar.DATE), 2));
        return res.toString();
    }

    private static String[] getBackVolume(int daysBack) {
        String dateBack = getBackDate(daysBack);

        // Start and end dates are the same, so the script reports a single day.
        RunCommandResult res = Helper.runCommandEx(new String[] {IMEnv.getEnv("LOG_HOME") + "/collectstudies.sh", "-s", dateBack, "-e", dateBack});
        if (res.getExitCode() != 0) {
            Helper.DEBUG("VolumeChecker.getBackVolume", "" + res);
            return null;
        }

        StringTokenizer st = new StringTokenizer(res.getOutput(), "\n");
        String line = st.nextToken();
        st = new StringTokenizer(line);
        if (!"TOTAL".equals(st.nextToken())) {
            Helper.DEBUG("VolumeChecker.getBackVolume", "" + res);
            return null;
        }

        // The tokens after TOTAL on the first output line are the count, then the size.
        return new String[] {st.nextToken(), st.nextToken()};
    }

    private static void fillMap() {
        boolean wasChanged = false;

        Map<String, String[]> oldmap = VOLUME_MAP;
        VOLUME_MAP = new HashMap<String, String[]>();

        sumCount = 0;
        sumSize = 0;

        // Covers 1 to 14 days back, so today, whose totals may still grow, is never included.
        for (int i = 1; i < (DAYS_COUNT + 1); i++) {
            String date = getBackDate(i);

            if (oldmap.containsKey(date)) {
                // Only dates inside the window are copied, so entries older than 14 days drop out.
                VOLUME_MAP.put(date, oldmap.get(date));
            } else {
                wasChanged = true;
                String[] vol = getBackVolume(i);
                if (vol == null) {
                    // A failed day stays out of the map and the sums, so a later rebuild tries it
                    // again.
                    continue;
                }
                VOLUME_MAP.put(date, vol);
            }

            sumCount += Long.parseLong(VOLUME_MAP.get(date)[0]);
            sumSize += Double.parseDouble(VOLUME_MAP.get(date)[1]);
        }

        if (wasChanged) {
            StringBuffer sb = new StringBuffer(DAYS_COUNT * 30);
            for (int i = 0; i < DAYS_COUNT; i++) {
                // Counts down from 14 to 1, so the file lists the oldest day first.
                String date = getBackDate(DAYS_COUNT - i);
                String[] arr = VOLUME_MAP.get(date);
                if (arr != null) {
                    sb.append(date + " " + arr[0] + " " + arr[1] + "\n");
                }
            }
            Helper.writeTextFile(VOL_FILE_NAME, sb.toString());
        }
    }

    public static double getVolume() {
        String date = getBackDate(1);
        synchronized (LOCK) {
            // A missing yesterday means the date has rolled over since the last rebuild, or
            // yesterday's fetch failed.
            if (!VOLUME_MAP.containsKey(date)) {
                fillMap();
            }
        }

        return sumSize;
    }

    public static long getCount() {
        String date = getBackDate(1);
        synchronized (LOCK) {
            if (!VOLUME_MAP.containsKey(date)) {
                fillMap();
            }
        }

        return sumCount;
    }

    public static long predictAnnualCount() {
        // For example, 280 studies over 14 days gives 280 * 365 / 14 = 7300; the long division
        // truncates any fraction.
        return (getCount() * 365l) / DAYS_COUNT;
    }

    public static double predictAnnualVolume() {
        return (getVolume() * 365d) / DAYS_COUNT;
    }
}
