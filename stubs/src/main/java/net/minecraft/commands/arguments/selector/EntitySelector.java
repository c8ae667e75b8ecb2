// Stand-in for Minecraft's EntitySelector (a parsed @s/@p/@a/@e/@r selector, player name or UUID, resolved when run).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class EntitySelector {
    public static final int INFINITE = Integer.MAX_VALUE;

    public enum Order { NEAREST, FURTHEST, RANDOM, ARBITRARY }

    private final int maxResults;
    private final boolean includesEntities;
    private final boolean worldLimited;
    private final Predicate<Entity> predicate;
    private final Double minDistance;
    private final Double maxDistance;
    private final Double x;
    private final Double y;
    private final Double z;
    private final Order order;
    private final boolean currentEntity;
    private final String playerName;
    private final UUID entityUUID;
    private final boolean usesSelector;

    public EntitySelector(int maxResults, boolean includesEntities, boolean worldLimited, Predicate<Entity> predicate,
                          Double minDistance, Double maxDistance, Double x, Double y, Double z, Order order,
                          boolean currentEntity, String playerName, UUID entityUUID, boolean usesSelector) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.worldLimited = worldLimited;
        this.predicate = predicate;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.x = x;
        this.y = y;
        this.z = z;
        this.order = order;
        this.currentEntity = currentEntity;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.usesSelector = usesSelector;
    }

    public int getMaxResults() { return maxResults; }
    public boolean includesEntities() { return includesEntities; }
    public boolean isSelfSelector() { return currentEntity; }
    public boolean usesSelector() { return usesSelector; }

    private void checkPermissions(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector && !source.m_6761_(2)) throw EntityArgument.ERROR_SELECTORS_NOT_ALLOWED.create();
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        if (found.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        return found.get(0);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return found.get(0);
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (!includesEntities) return findPlayers(source);
        MinecraftServer server = source.m_81377_();
        if (playerName != null) {
            ServerPlayer player = playerByName(server, playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            ServerPlayer player = server.m_6846_().m_11259_(entityUUID);
            if (player != null) return List.of(player);
            for (ServerLevel level : server.m_129785_()) {
                Entity entity = level.m_8791_(entityUUID);
                if (entity != null) return List.of(entity);
            }
            return List.of();
        }
        Vec3 origin = origin(source);
        if (currentEntity) {
            Entity self = source.m_81373_();
            return self != null && matches(self, origin) ? List.of(self) : List.of();
        }
        Map<UUID, Entity> all = new LinkedHashMap<>();
        List<ServerLevel> levels = new ArrayList<>();
        if (worldLimited) levels.add(source.m_81372_());
        else for (ServerLevel level : server.m_129785_()) levels.add(level);
        // Only entities inside this fixed box are collected in this stub, so any entity with y
        // below -4096 or above 4096, or beyond 3.0E7 on x or z, is never found. The game instead
        // asks each level for all of its entities when no volume option is given.
        AABB everywhere = new AABB(-3.0E7, -4096.0, -3.0E7, 3.0E7, 4096.0, 3.0E7);
        for (ServerLevel level : levels) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (player.m_9236_() == level) all.putIfAbsent(player.m_20148_(), player);
            }
            for (Entity entity : level.m_6443_(Entity.class, everywhere, entity -> true)) {
                all.putIfAbsent(entity.m_20148_(), entity);
            }
        }
        return select(new ArrayList<>(all.values()), origin);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        MinecraftServer server = source.m_81377_();
        if (playerName != null) {
            ServerPlayer player = playerByName(server, playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            ServerPlayer player = server.m_6846_().m_11259_(entityUUID);
            return player == null ? List.of() : List.of(player);
        }
        Vec3 origin = origin(source);
        if (currentEntity) {
            return source.m_81373_() instanceof ServerPlayer self && matches(self, origin) ? List.of(self) : List.of();
        }
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!worldLimited || player.m_9236_() == source.m_81372_()) players.add(player);
        }
        return select(players, origin);
    }

    private static ServerPlayer playerByName(MinecraftServer server, String name) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_5446_().getString().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    private Vec3 origin(CommandSourceStack source) {
        Vec3 at = source.m_81371_();
        return new Vec3(x != null ? x : at.f_82479_, y != null ? y : at.f_82480_, z != null ? z : at.f_82481_);
    }

    private static double distanceSqr(Entity entity, Vec3 origin) {
        Vec3 at = entity.m_20182_();
        double dx = at.f_82479_ - origin.f_82479_, dy = at.f_82480_ - origin.f_82480_, dz = at.f_82481_ - origin.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    private boolean matches(Entity entity, Vec3 origin) {
        if (!predicate.test(entity)) return false;
        if (minDistance != null || maxDistance != null) {
            double distance = Math.sqrt(distanceSqr(entity, origin));
            if (minDistance != null && distance < minDistance) return false;
            if (maxDistance != null && distance > maxDistance) return false;
        }
        return true;
    }

    private <T extends Entity> List<T> select(List<T> candidates, Vec3 origin) {
        List<T> result = new ArrayList<>();
        for (T entity : candidates) if (matches(entity, origin)) result.add(entity);
        switch (order) {
            case NEAREST -> result.sort(Comparator.comparingDouble(e -> distanceSqr(e, origin)));
            case FURTHEST -> result.sort(Comparator.<T>comparingDouble(e -> distanceSqr(e, origin)).reversed());
            case RANDOM -> Collections.shuffle(result);
            case ARBITRARY -> { }
        }
        return result.size() > maxResults ? new ArrayList<>(result.subList(0, maxResults)) : result;
    }
}
