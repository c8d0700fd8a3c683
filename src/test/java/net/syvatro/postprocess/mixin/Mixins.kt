package net.syvatro.postprocess.mixin

import net.syvatro.postprocess.Target
import org.spongepowered.asm.mixin.*

@Mixin(Target::class)
public class TargetMixin {
    @Overwrite
    public fun greet() = "mixed"
}
