// Stand-in for Minecraft's PlayerList (logged-in players; saveAll writes <world>/playerdata/<uuid>.dat).
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();
    /**
     * Fixed at 10 with no setter, while the game's view distance can be changed.
     */
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Logs a player in: listed here and added to its level. */
    public void addPlayer(ServerPlayer player) {
        this.players.put(player.m_20148_(), player);
        player.m_284548_().addNewPlayer(player);
    }

    /** Logs a player out: saved, then dropped from the list and its level. */
    public void removePlayer(ServerPlayer player) {
        this.save(player);
        this.players.remove(player.m_20148_());
        player.m_284548_().removeEntity(player);
    }

    public List<ServerPlayer> m_11314_() {
        // A fresh copy on each call, where the game returns its live list.
        return new ArrayList<>(this.players.values());
    }

    public ServerPlayer m_11259_(UUID uuid) {
        return this.players.get(uuid);
    }

    public int m_11309_() {
        return this.players.size();
    }

    public int m_11312_() {
        return this.viewDistance;
    }

    /** Writes the player's saved data to <world>/playerdata/<uuid>.dat as gzip NBT. */
    protected void save(ServerPlayer player) {
        File dir = this.server.m_129843_(LevelResource.f_78176_).toFile();
        dir.mkdirs();
        CompoundTag tag = player.saveWithoutId(new CompoundTag());
        File tmp = new File(dir, player.m_20148_() + ".dat.tmp");
        File file = new File(dir, player.m_20148_() + ".dat");
        try {
            NbtIo.writeCompressed(tag, tmp);
            if (file.exists() && !file.delete()) throw new IOException("cannot replace " + file);
            if (!tmp.renameTo(file)) throw new IOException("cannot move " + tmp + " to " + file);
        } catch (IOException e) {
            // A failed write throws here, while the game logs the failure and carries on.
            throw new UncheckedIOException(e);
        }
    }

    public void m_11302_() {
        for (ServerPlayer player : this.players.values()) this.save(player);
    }
}
