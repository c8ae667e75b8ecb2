/*
 * Holds a fixed table of item specifications and turns each one into an Item instance of the
 * matching class. create tests the spec in a fixed priority order: durability first, then the
 * breeding factory, then two pairs of ids, then the action, and finally the glint flag. Because
 * the earlier tests win, a spec's action or glint only matters when nothing before it matched,
 * e.g. the elphidran saddles carry PARTNER_GEAR yet become ElphidranSaddleItem. ALL is immutable,
 * so adding an item means adding a Spec row and, if it needs its own class, a branch in create.
 */
package com.evbeza.common.content;

import com.evbeza.common.base.BasePlacementItem;
import com.evbeza.common.breeding.BreedingItems;
import com.evbeza.common.player.PalShieldItem;

import java.util.List;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class PalContentItems {
    /**
     * Selects the Item class create builds once no earlier id or durability rule has matched; NONE
     * falls through to a plain item.
     */
    public enum Action { NONE, PLACE, FAST_TRAVEL, PALDECK, PARTY_REMOTE, WORLD_MAP, RECEIPT, PARTNER_GEAR }
    /**
     * nutrition above 0 makes a food item, durability above 0 makes a shield, and category is not
     * read by create.
     */
    public record Spec(String id,int stackSize,int nutrition,float saturationModifier,int durability,Action action,boolean glint,String category){}
    /**
     * List.of keeps the order and rejects null entries; eggs stack to 16, placeables, shields and
     * tools to 1, materials and food to 64.
     */
    public static final List<Spec> ALL=List.of(
        new Spec("advanced_shield",1,0,0,21000,Action.NONE,false,"items"),new Spec("ancient_shield",1,0,0,22000,Action.NONE,false,"items"),
        new Spec("berry_seeds",64,0,0,0,Action.NONE,false,"nature"),new Spec("common_egg",16,0,0,0,Action.NONE,false,"items"),
        new Spec("dark_egg",16,0,0,0,Action.NONE,false,"items"),new Spec("diamond_quarry",1,0,0,0,Action.PLACE,false,"items"),
        new Spec("dragon_egg",16,0,0,0,Action.NONE,false,"items"),new Spec("earth_egg",16,0,0,0,Action.NONE,false,"items"),
        new Spec("electric_organ",64,0,0,0,Action.NONE,false,"items"),new Spec("electricity_egg",16,0,0,0,Action.NONE,false,"items"),
        new Spec("elphidran_aqua_saddle",1,0,0,0,Action.PARTNER_GEAR,false,"items"),new Spec("elphidran_saddle",1,0,0,0,Action.PARTNER_GEAR,false,"items"),new Spec("emerald_quarry",1,0,0,0,Action.PLACE,false,"items"),
        new Spec("fast_travel_statue",1,0,0,0,Action.FAST_TRAVEL,false,"construction"),new Spec("feed_box",1,0,0,0,Action.PLACE,false,"items"),
        new Spec("fire_egg",16,0,0,0,Action.NONE,false,"items"),new Spec("flame_organ",64,0,0,0,Action.NONE,false,"items"),new Spec("fluffy_pal_bed",1,0,0,0,Action.PLACE,false,"items"),
        new Spec("giga_shield",1,0,0,2250,Action.NONE,false,"items"),new Spec("gold_coin",64,0,0,0,Action.NONE,false,"items"),
        new Spec("high_grade_medical_supplies",64,0,0,0,Action.NONE,false,"items"),new Spec("high_quality_hot_spring",1,0,0,0,Action.PLACE,false,"items"),
        new Spec("hot_spring",1,0,0,0,Action.PLACE,false,"items"),new Spec("hyper_shield",1,0,0,3500,Action.NONE,false,"items"),
        new Spec("ice_egg",16,0,0,0,Action.NONE,false,"items"),new Spec("incubator",16,0,0,0,Action.NONE,false,"items"),
        new Spec("katress_hair",64,0,0,0,Action.NONE,false,"items"),new Spec("lapis_quarry",1,0,0,0,Action.PLACE,false,"items"),
        new Spec("large_pal_bed",1,0,0,0,Action.PLACE,false,"items"),new Spec("large_pal_soul",64,0,0,0,Action.NONE,false,"items"),
        new Spec("leaf_egg",16,0,0,0,Action.NONE,false,"items"),new Spec("lettuce",64,3,0.2F,0,Action.NONE,false,"nature"),
        new Spec("lettuce_crop",1,0,0,0,Action.PLACE,false,"items"),new Spec("lettuce_seeds",64,0,0,0,Action.NONE,false,"nature"),
        new Spec("lifmunk_recoil",1,0,0,0,Action.PARTNER_GEAR,false,"equipment"),
        new Spec("logging_site",1,0,0,0,Action.PLACE,false,"items"),new Spec("low_grade_medical_supplies",64,0,0,0,Action.NONE,false,"items"),
        new Spec("mammorest_meat",64,4,0.1F,0,Action.NONE,false,"items"),new Spec("medical_supplies",64,0,0,0,Action.NONE,false,"items"),
        new Spec("mega_shield",1,0,0,1500,Action.NONE,false,"items"),
        new Spec("mossanda_grenade_launchers",1,0,0,0,Action.PARTNER_GEAR,false,"equipment"),new Spec("mossanda_lux_grenade_launchers",1,0,0,0,Action.PARTNER_GEAR,false,"equipment"),
        new Spec("mutationpal_egg",16,0,0,0,Action.NONE,false,"items"),
        new Spec("onion",64,2,0.2F,0,Action.NONE,false,"nature"),new Spec("onion_crop",1,0,0,0,Action.PLACE,false,"items"),
        new Spec("onion_seeds",64,0,0,0,Action.NONE,false,"nature"),new Spec("pal_cria",1,0,0,0,Action.NONE,false,"items"),
        new Spec("pal_horn",64,0,0,0,Action.NONE,false,"items"),new Spec("pal_oil",64,0,0,0,Action.NONE,false,"items"),
        new Spec("palbox",1,0,0,0,Action.PLACE,false,"items"),
        new Spec("paldeck",1,0,0,0,Action.PALDECK,false,"items"),new Spec("paldium_fragment",64,0,0,0,Action.NONE,false,"nature"),
        new Spec("party_remote",1,0,0,0,Action.PARTY_REMOTE,true,"items"),new Spec("polymer",64,0,0,0,Action.NONE,false,"items"),
        new Spec("red_berries",64,2,0.1F,0,Action.NONE,false,"nature"),new Spec("red_berry_crop",1,0,0,0,Action.PLACE,false,"items"),
        new Spec("redstone_quarry",1,0,0,0,Action.PLACE,false,"items"),
        new Spec("relaxaurus_lux_missile_launcher",1,0,0,0,Action.PARTNER_GEAR,false,"equipment"),
        new Spec("relaxaurus_missile_launcher",1,0,0,0,Action.PARTNER_GEAR,false,"equipment"),
        new Spec("ribunny_ribbon",64,0,0,0,Action.NONE,false,"items"),
        new Spec("ruby",64,0,0,0,Action.NONE,false,"items"),new Spec("sapphire",64,0,0,0,Action.NONE,false,"items"),
        new Spec("stone_pit",1,0,0,0,Action.PLACE,false,"items"),new Spec("straw_pal_bed",1,0,0,0,Action.PLACE,false,"items"),
        new Spec("supply_receipt",1,0,0,0,Action.RECEIPT,false,"none"),
        new Spec("technical_manual",64,0,0,0,Action.NONE,false,"items"),new Spec("tomato",64,3,0.25F,0,Action.NONE,false,"nature"),
        new Spec("tomato_crop",1,0,0,0,Action.PLACE,false,"items"),new Spec("tomato_seeds",64,0,0,0,Action.NONE,false,"nature"),
        new Spec("treasure_chest_large_placer",64,0,0,0,Action.NONE,true,"items"),new Spec("treasure_chest_medium_placer",64,0,0,0,Action.NONE,false,"items"),
        new Spec("ultra_shield",1,0,0,20000,Action.NONE,false,"items"),new Spec("water_egg",16,0,0,0,Action.NONE,false,"items"),
        new Spec("world_map",1,0,0,0,Action.WORLD_MAP,true,"items"),new Spec("worldtree_egg",16,0,0,0,Action.NONE,false,"items")
    );
    private PalContentItems() {}
    public static Item create(Spec spec) {
        // Stack size is set first and every later branch except the shield one receives these
        // properties.
        Item.Properties properties=new Item.Properties().m_41487_(spec.stackSize());
        // Food uses the nutrition and saturation fields, e.g. lettuce gets 3 and 0.2; specs with
        // zero nutrition stay non-food.
        if(spec.nutrition()>0)properties.m_41489_(new FoodProperties.Builder().m_38760_(spec.nutrition()).m_38758_(spec.saturationModifier()).m_38767_());
        // The shield gets a fresh Properties carrying only durability, so stack size and food from
        // above are dropped, e.g. giga_shield gets 2250.
        if(spec.durability()>0)return new PalShieldItem(new Item.Properties().m_41503_(spec.durability()));
        // A null result means the breeding factory does not handle this id, and the remaining
        // rules apply.
        Item breeding=BreedingItems.create(spec.id(),properties);
        if(breeding!=null)return breeding;
        // Id checks run before the action checks, so these saddles skip the PARTNER_GEAR branch.
        if("elphidran_saddle".equals(spec.id())||"elphidran_aqua_saddle".equals(spec.id()))return new ElphidranSaddleItem(spec.id(),properties);
        // treasure_chest_large_placer has glint set, but this branch returns first, so its glint
        // flag is not consulted.
        if("treasure_chest_medium_placer".equals(spec.id())||"treasure_chest_large_placer".equals(spec.id()))return new TreasurePlacerItem(spec.id(),properties);
        if(spec.action()==Action.PLACE)return new BasePlacementItem(spec.id(),properties);
        if(spec.action()==Action.FAST_TRAVEL)return new FastTravelStatueItem(properties);
        if(spec.action()==Action.PALDECK)return new PaldeckItem(properties);
        if(spec.action()==Action.PARTY_REMOTE)return new PartyRemoteItem(properties);
        if(spec.action()==Action.WORLD_MAP)return new WorldMapItem(properties);
        if(spec.action()==Action.PARTNER_GEAR)return new PartnerGearItem(spec.id(),properties);
        // The anonymous subclass overrides m_5812_ to return true for every stack; it is reached
        // only by specs that matched no earlier rule.
        if(spec.glint())return new Item(properties){public boolean m_5812_(ItemStack stack){return true;}};
        return new Item(properties);
    }
}
