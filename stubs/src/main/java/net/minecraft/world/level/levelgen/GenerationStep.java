// Stand-in for Minecraft's GenerationStep (the decoration steps features are added in; nothing generates).
package net.minecraft.world.level.levelgen;

public final class GenerationStep {
    private GenerationStep() {}

    public enum Decoration { UNDERGROUND_ORES, SURFACE_STRUCTURES, VEGETAL_DECORATION }
}
