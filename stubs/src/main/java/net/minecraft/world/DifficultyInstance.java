// Stand-in for Minecraft's DifficultyInstance (local difficulty; plain value holder).
package net.minecraft.world;

public class DifficultyInstance {
    private final float effectiveDifficulty;

    public DifficultyInstance(float effectiveDifficulty) {
        this.effectiveDifficulty = effectiveDifficulty;
    }

    public float getEffectiveDifficulty() {
        return effectiveDifficulty;
    }

    public boolean isHard() {
        return effectiveDifficulty >= 3.0F;
    }
}
