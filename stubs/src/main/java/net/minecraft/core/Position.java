// Stand-in for Minecraft's Position (an x/y/z point; Vec3 implements it).
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
