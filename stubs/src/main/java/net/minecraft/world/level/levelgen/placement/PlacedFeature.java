// Stand-in for Minecraft's PlacedFeature (a feature with its configuration, placed at a position).
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}
