/*
 * Holds a fixed table of natural spawn rules for Pal species, one rule per species and biome pair.
 * Each rule also carries a group size range, a light range, grass and underground flags, and the
 * allowed ground block ids. Callers read the ALL list directly or fetch a single rule with find.
 * The class is a non-instantiable holder of constants and keeps no mutable state.
 */
package com.evbeza.common;

import java.util.List;

public final class PalNaturalSpawns {
    /**
     * The light bounds and group bounds are stored as given and are not checked against each other
     * here, so a rule with minGroup above maxGroup would still build.
     */
    public record Rule(String species, String biome, int weight, int minGroup, int maxGroup, boolean grassRequired,
            int minLight, int maxLight, boolean underground, List<String> grounds) {
        /**
         * The compact constructor runs before the fields are assigned, so the stored grounds list
         * is always an unmodifiable copy; List.copyOf also throws on a null list or a null
         * element.
         */
        public Rule {
            grounds = List.copyOf(grounds);
        }
    }

    /**
     * Some species appear more than once, once per biome: anubis has desert and badlands rows, and
     * eikthyrdeer has forest and plains rows. katress_ignis is the only row marked underground,
     * with biome "overworld" and weight 20. sekhmet has an empty grounds list.
     */
    public static final List<Rule> ALL = List.of(
            new Rule("anubis","desert",3,1,1,false,0,15,false,List.of("minecraft:sand","minecraft:red_sand","minecraft:sandstone")),
            new Rule("anubis","badlands",3,1,1,false,0,15,false,List.of("minecraft:sand","minecraft:red_sand","minecraft:sandstone")),
            new Rule("cattiva","plains",3,1,2,true,7,15,false,List.of("minecraft:grass_block")),
            new Rule("chikipi","plains",3,1,2,true,7,15,false,List.of("minecraft:grass_block")),
            new Rule("depresso","plains",3,1,2,true,0,7,false,List.of("minecraft:grass_block")),
            new Rule("eikthyrdeer","forest",1,1,2,true,7,15,false,List.of("minecraft:grass_block")),
            new Rule("eikthyrdeer","plains",1,1,2,true,7,15,false,List.of("minecraft:grass_block")),
            new Rule("eikthyrdeer_terra","savanna",1,1,2,false,7,15,false,List.of("minecraft:grass_block","minecraft:sand","minecraft:red_sand","minecraft:terracotta")),
            new Rule("eikthyrdeer_terra","badlands",1,1,2,false,7,15,false,List.of("minecraft:grass_block","minecraft:sand","minecraft:red_sand","minecraft:terracotta")),
            new Rule("elphidran","forest",1,1,1,true,0,15,false,List.of("minecraft:grass_block")),
            new Rule("elphidran","plains",1,1,1,true,0,15,false,List.of("minecraft:grass_block")),
            new Rule("elphidran_aqua","river",1,1,1,false,0,15,false,List.of("minecraft:grass_block","minecraft:sand")),
            new Rule("elphidran_aqua","beach",1,1,1,false,0,15,false,List.of("minecraft:grass_block","minecraft:sand")),
            new Rule("elphidran_aqua","swamp",1,1,1,false,0,15,false,List.of("minecraft:grass_block","minecraft:sand")),
            new Rule("fuack","plains",3,1,2,true,7,15,false,List.of("minecraft:grass_block")),
            new Rule("gumoss","forest",3,1,2,true,7,15,false,List.of("minecraft:grass_block")),
            new Rule("katress","forest",2,1,1,true,0,7,false,List.of("minecraft:grass_block")),
            new Rule("katress","taiga",2,1,1,true,0,7,false,List.of("minecraft:grass_block")),
            new Rule("katress_ignis","overworld",20,1,1,false,0,7,true,List.of("minecraft:stone","minecraft:deepslate")),
            new Rule("lamball","plains",3,1,2,true,7,15,false,List.of("minecraft:grass_block")),
            new Rule("lifmunk","forest",3,1,2,true,7,15,false,List.of("minecraft:grass_block")),
            new Rule("mossanda","forest",2,1,1,true,7,15,false,List.of("minecraft:grass_block")),
            new Rule("mossanda_lux","forest",1,1,1,true,7,15,false,List.of("minecraft:grass_block")),
            new Rule("mossanda_lux","taiga",1,1,1,true,7,15,false,List.of("minecraft:grass_block")),
            new Rule("relaxaurus","forest",1,1,1,true,7,15,false,List.of("minecraft:grass_block")),
            new Rule("relaxaurus","swamp",1,1,1,true,7,15,false,List.of("minecraft:grass_block")),
            new Rule("relaxaurus_lux","plains",1,1,1,true,7,15,false,List.of("minecraft:grass_block")),
            new Rule("relaxaurus_lux","taiga",1,1,1,true,7,15,false,List.of("minecraft:grass_block")),
            new Rule("sekhmet","desert",1,1,1,false,7,15,false,List.of()),
            new Rule("sparkit","plains",3,1,2,true,7,15,false,List.of("minecraft:grass_block")),
            new Rule("vixy","plains",3,1,2,true,7,15,false,List.of("minecraft:grass_block"))
    );

    private PalNaturalSpawns() {
    }

    /**
     * Scans ALL in order and returns the first rule whose species matches exactly, so a species
     * listed for several biomes yields only its first row: find("anubis") returns the desert rule.
     * Species absent from the table, such as chillet from PalSpecies, give null.
     */
    public static Rule find(String species) {
        for (Rule rule : ALL) {
            if (rule.species().equals(species)) return rule;
        }
        return null;
    }
}
