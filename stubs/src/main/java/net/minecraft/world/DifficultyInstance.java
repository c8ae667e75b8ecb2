// Stand-in for Minecraft's DifficultyInstance (local difficulty; plain value holder).
package net.minecraft.world;

public class DifficultyInstance {
}
