// Stand-in for Minecraft's CompassItem (plain item; no lodestone tracking).
package net.minecraft.world.item;

public class CompassItem extends Item {
    public CompassItem(Item.Properties properties) {
        super(properties);
    }
}
