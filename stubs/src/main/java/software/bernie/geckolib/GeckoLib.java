// Stand-in for GeckoLib's GeckoLib (the library's start call; models and animations load lazily, so it only records the call).
package software.bernie.geckolib;

public final class GeckoLib {
    private static volatile boolean initialized;

    private GeckoLib() {
    }

    public static synchronized void initialize() {
        initialized = true;
    }
}
