package cc.cyvinor;

/** “打开设置 → 进入分屏 → 打开配对码”状态机。 */
final class SplitPairing {
    static final class Result {
        final String phase;
        final String path;

        Result(String phase, String path) {
            this.phase = phase;
            this.path = path;
        }

        /**
         * Only these two phases mean the flow never started. "manual" still counts as ok because
         * the user can finish the steps by hand.
         */
        boolean ok() {
            return !"unsupported".equals(phase) && !"foreground".equals(phase);
        }

        String message() {
            switch (phase) {
                case "opening": return "正在分屏打开设置…";
                case "multiwindow": return "已进入分屏：请在另一侧打开「无线调试 → 使用配对码配对」，再回此处填写配对码与端口。";
                case "manual": return "未进入分屏：请在最近任务中将本应用与系统设置并排分屏，再打开配对码弹窗。";
                case "unsupported": return "此 Android 版本不支持分屏。";
                case "foreground": return "请先回到 cccodroid 前台，再尝试分屏打开设置。";
                default: return "";
            }
        }
    }

    interface Host {
        int sdk();
        boolean foreground();
        boolean visibleInMultiWindow();
        void openAdjacent() throws Exception;
        void later(Runnable action, int delayMs);
        void showManualHint();
    }

    static final int MIN_SDK = 24;
    static final int FULLSCREEN_SDK = 32;
    static final int CHECK_MS = 250;
    static final int CHECKS = 10;

    private volatile Result result = new Result("idle", "");
    /**
     * Each new attempt or state change bumps this number, so delayed checks from an earlier
     * attempt see a mismatch and stop.
     */
    private long generation;

    Result snapshot() {
        return result;
    }

    void reset() {
        generation++;
        result = new Result("idle", "");
    }

    boolean multiWindowDetected() {
        if (!"opening".equals(result.phase) && !"manual".equals(result.phase)) return false;
        // Bumping the generation here cancels pending polls so they can't later overwrite
        // "multiwindow" with "manual".
        generation++;
        result = new Result("multiwindow", result.path);
        return true;
    }

    Result start(Host host) {
        if (!supported(host.sdk())) return new Result("unsupported", "");
        if (!host.foreground()) return new Result("foreground", "");
        // A second start while one is opening returns the current state rather than launching
        // settings again.
        if ("opening".equals(result.phase)) return result;

        // From SDK 32 on, when the app is not already split, the path is recorded as "fullscreen";
        // otherwise it is "adjacent".
        String path = host.sdk() >= FULLSCREEN_SDK && !host.visibleInMultiWindow()
            ? "fullscreen" : "adjacent";
        long current = ++generation;
        result = new Result("opening", path);
        try {
            host.openAdjacent();
        } catch (Exception error) {
            return manual(host, path);
        }
        // Polls up to CHECKS times, CHECK_MS apart: 10 × 250 ms gives about 2.5 s before falling
        // back to manual.
        host.later(() -> check(host, current, path, CHECKS), CHECK_MS);
        return result;
    }

    private void check(Host host, long current, String path, int remaining) {
        if (current != generation) return;
        if (host.visibleInMultiWindow()) {
            result = new Result("multiwindow", path);
            return;
        }
        // The last remaining check that still finds no split screen switches to manual and shows
        // the hint.
        if (remaining <= 1) {
            manual(host, path);
            return;
        }
        host.later(() -> check(host, current, path, remaining - 1), CHECK_MS);
    }

    private Result manual(Host host, String path) {
        result = new Result("manual", path);
        host.showManualHint();
        return result;
    }

    static boolean supported(int sdk) {
        return sdk >= MIN_SDK;
    }
}
