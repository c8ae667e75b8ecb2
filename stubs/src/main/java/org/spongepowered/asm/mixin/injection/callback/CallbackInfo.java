// Stand-in for SpongePowered Mixin's CallbackInfo (cancel state of an injected call).
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    /**
     * Mixin's CallbackInfo exposes this flag through isCancelled(); here only toString reads it.
     */
    private boolean cancelled;

    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public void cancel() {
        if (!cancellable) {
            throw new IllegalStateException("The call " + name + " is not cancellable");
        }
        cancelled = true;
    }

    @Override
    public String toString() {
        return "CallbackInfo[" + name + ", cancellable=" + cancellable + ", cancelled=" + cancelled + "]";
    }
}
