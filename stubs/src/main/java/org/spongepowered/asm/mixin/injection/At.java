// Stand-in for SpongePowered Mixin's @At injection point (metadata only).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface At {
    enum Shift { NONE, BEFORE, AFTER, BY }

    String id() default "";

    String value();

    String target() default "";

    Shift shift() default Shift.NONE;

    int by() default 0;

    String[] args() default {};

    int ordinal() default -1;

    int opcode() default -1;

    boolean remap() default true;
}
