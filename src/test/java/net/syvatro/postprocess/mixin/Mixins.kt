/*
 * Overwrites Target.greet so that it returns "mixed" instead of "plain".
 */
package net.syvatro.postprocess.mixin

import org.spongepowered.asm.mixin.*

@Mixin(targets = ["net.syvatro.postprocess.Target"])
public class TargetMixin {
    @Overwrite
    public fun greet() = "mixed"
}
