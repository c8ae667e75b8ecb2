// Stand-in for Minecraft's FoodData (a player's food level and saturation; no hunger ticking).
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    /** getFoodLevel (0 to 20) */
    public int m_38702_() { return this.foodLevel; }

    /**
     * These setters clamp, unlike the game's, which store the value as given.
     */
    public void setFoodLevel(int foodLevel) { this.foodLevel = Math.max(0, Math.min(20, foodLevel)); }

    public void setSaturation(float saturation) { this.saturationLevel = Math.max(0.0F, Math.min(saturation, this.foodLevel)); }

    public void addAdditionalSaveData(CompoundTag tag) {
        tag.m_128405_("foodLevel", this.foodLevel);
        tag.m_128350_("foodSaturationLevel", this.saturationLevel);
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        if (!tag.m_128425_("foodLevel", 99)) return;
        this.setFoodLevel(tag.m_128451_("foodLevel"));
        this.setSaturation(tag.m_128457_("foodSaturationLevel"));
    }
}
