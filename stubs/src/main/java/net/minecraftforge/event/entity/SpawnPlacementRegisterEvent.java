// Stand-in for Forge's SpawnPlacementRegisterEvent (mod bus: where and under which rule each entity type may spawn).
package net.minecraftforge.event.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/**
 * Collects one entry per entity type in registration order; the first call for a type, or a
 * REPLACE, stores the new entry, while a later AND or OR keeps the old placement and heightmap.
 */
public class SpawnPlacementRegisterEvent extends Event implements IModBusEvent {
    public enum Operation { OR, AND, REPLACE }

    /** The placement collected for one type; predicates given with AND/OR are merged into the earlier one. */
    public record Entry(SpawnPlacements.Type placement, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<?> predicate) {
    }

    private final Map<EntityType<?>, Entry> entries = new LinkedHashMap<>();

    public SpawnPlacementRegisterEvent() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacements.Type placementType,
                                            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate,
                                            Operation operation) {
        Entry old = entries.get(entityType);
        if (old == null || operation == Operation.REPLACE) {
            entries.put(entityType, new Entry(placementType, heightmap, predicate));
            return;
        }
        SpawnPlacements.SpawnPredicate first = old.predicate();
        SpawnPlacements.SpawnPredicate second = predicate;
        SpawnPlacements.SpawnPredicate merged = operation == Operation.AND
                ? (type, level, reason, pos, random) -> first.test(type, level, reason, pos, random) && second.test(type, level, reason, pos, random)
                : (type, level, reason, pos, random) -> first.test(type, level, reason, pos, random) || second.test(type, level, reason, pos, random);
        entries.put(entityType, new Entry(old.placement(), old.heightmap(), merged));
    }

    public Map<EntityType<?>, Entry> getEntries() {
        return entries;
    }
}
