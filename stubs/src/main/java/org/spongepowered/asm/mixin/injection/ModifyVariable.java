// Stand-in for SpongePowered Mixin's @ModifyVariable annotation (metadata only).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ModifyVariable {
    String[] method() default {};

    At at();

    int ordinal() default -1;

;

    boolean argsOnly() default false;
}
