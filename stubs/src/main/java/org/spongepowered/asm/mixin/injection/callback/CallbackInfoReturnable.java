// Stand-in for SpongePowered Mixin's CallbackInfoReturnable (cancel state plus a return value).
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable) {
        super(name, cancellable);
    }

    /** Setting a return value cancels the call, as in Mixin. */
    public void setReturnValue(R value) {
        cancel();
        this.returnValue = value;
    }

    public R getReturnValue() {
        return returnValue;
    }
}
