/*
 * Holds the fixed "don't ask again" durations in minutes and encodes or decodes the stored
 * "expiryMs:minutes" string.
 */
package cc.cyvinor;

/**
 * 「这段时间内别再问」的档位，选项写死。
 * 存的值是 "到期毫秒:分钟"，分钟只供展示回显。
 * 空串/只有毫秒/档位外/解析失败的分钟都算 0，由调方退回默认档。
 */
final class NoAskDuration {
    // 默认 1440 分钟（1 天）
    static final int DEFAULT = 1440;

    private static final int[] DURATIONS = {
            60, 240, 1440, 4320, 10080
    };

    static int[] options() {
        // Returns a copy, so callers cannot change the fixed list.
        return DURATIONS.clone();
    }

    static boolean supports(int minutes) {
        for (int m : DURATIONS) if (m == minutes) return true;
        return false;
    }

    static String value(int minutes, long nowMs) {
        // Minutes 60 at nowMs 1000 gives "3601000:60"; the long constant keeps the multiply from
        // overflowing int.
        return (nowMs + minutes * 60_000L) + ":" + minutes;
    }

    /** 到期毫秒。缺失或坏值是 0（过期）。*/
    static long until(String raw) {
        if (raw == null) return 0;
        int colon = raw.indexOf(':');
        try {
            // Without a colon the whole string is read as the expiry; an empty or non-numeric part
            // fails to parse and gives 0.
            return Long.parseLong(colon >= 0 ? raw.substring(0, colon) : raw);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 展示用的分钟。冒号后的值不是档位 → 0，调方退回默认档。*/
    static int minutes(String raw) {
        int colon = raw == null ? -1 : raw.indexOf(':');
        if (colon < 0) return 0;
        try {
            int m = Integer.parseInt(raw.substring(colon + 1));
            // A parsed value outside the fixed list, such as 30, returns 0.
            return supports(m) ? m : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
