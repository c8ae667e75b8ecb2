// Stand-in for SpongePowered Mixin's @At injection point (metadata only).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface At {
    enum Shift { NONE, BEFORE, AFTER, BY }

    String value();

    String target() default "";

    Shift shift() default Shift.NONE;

;

    int ordinal() default -1;
}
