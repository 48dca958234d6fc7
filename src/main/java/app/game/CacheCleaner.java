package app.game;

/**
 * Background worker that processes the resource cache queue
 * and loads the queued images that are not cached yet.
 */
public class CacheCleaner implements Runnable {

    public static CacheCleaner instance;

    public KeyedCache queue = new KeyedCache();
    private lib.Thread thread;
    public static long lastFrameMs;

    static {
        Static.regClass(17);
        initStatics();
    }

    /**
     * Creates the single instance lazily; autoStart applies only on that first call.
     */
    public static CacheCleaner getInstance(boolean autoStart) {
        if (instance == null) {
            instance = new CacheCleaner();

            if (autoStart) {
                instance.start();
            }
        }

        return instance;
    }

    public static void initStatics() {
    }

    public void start() {
        // Only one worker thread is ever started; the loop runs while thread is non-null.
        if (thread == null) {
            thread = new lib.Thread(this);
            thread.start();
        }
    }

    @Override
    public void run() {

        while (this.thread != null) {
            try {
                long startTime = System.currentTimeMillis();

                // ==========================================
                // PROCESS CACHE QUEUE
                // ==========================================

                for (int i = 0, count = queue.snapshot(); i < count; i++) {

                    // The queue is read up to its snapshot size, and null entries are skipped.
                    Integer cacheId = (Integer) queue.next();

                    if (cacheId == null) {
                        continue;
                    }

                    // Check if the image is cached yet
                    int resourceId = cacheId;

                    // Ids that Resources.getCachedImage queued on a miss are loaded here.
                    if (Resources.imageCache.get(resourceId) == null) {

                        // Not cached yet, load it
                        Resources.loadImage(resourceId);
                    }
                }

                // Clean processed entries
                queue.clear();

                // ==========================================
                // CALCULATE FRAME TIME
                // ==========================================

                lastFrameMs = System.currentTimeMillis() - startTime;

                // Targets an 80 ms cycle: a pass taking 30 ms sleeps 50 ms, and a pass over 80 ms
                // runs again at once.
                long delay = 80 - lastFrameMs;

                // Sleep only if needed
                if (delay > 0) {
                    lib.Thread.sleep(delay);
                }

            } catch (Exception e) {
            }
        }
    }
}
