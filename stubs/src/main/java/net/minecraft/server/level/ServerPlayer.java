// Stand-in for Minecraft's ServerPlayer (plain: records the messages it receives, game mode, permission level, menus, respawn point).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import net.minecraft.client.main.ClientLaunch;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.launch.ClientLink;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    /** Game modes as their vanilla names. */
    public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }

    /** Every message this player received (system, chat and action bar), in order. */
    public final List<Component> received = new ArrayList<>();
    /** server */
    public final MinecraftServer f_8924_;
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int permissionLevel;
    private int containerCounter;
    /** The title of the menu opened last (null while only the inventory is open). */
    public Component menuTitle;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, level.m_220360_(), 0.0F, new GameProfile(uuid, name));
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    /** serverLevel */
    public ServerLevel m_284548_() { return (ServerLevel) this.m_9236_(); }

    @Override
    public MinecraftServer m_20194_() { return this.f_8924_; }

    // ---- game mode and permissions ----
    public GameMode getGameMode() { return this.gameMode; }

    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
        Abilities abilities = this.m_150110_();
        abilities.f_35937_ = mode == GameMode.CREATIVE;
        abilities.mayfly = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        abilities.mayBuild = mode == GameMode.SURVIVAL || mode == GameMode.CREATIVE;
        if (!abilities.mayfly) abilities.f_35935_ = false;
        abilities.f_35935_ = abilities.f_35935_ || mode == GameMode.SPECTATOR;
    }

    @Override
    public boolean m_7500_() { return this.gameMode == GameMode.CREATIVE; }

    @Override
    public boolean m_5833_() { return this.gameMode == GameMode.SPECTATOR; }

    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    @Override
    public int getPermissionLevel() { return this.permissionLevel; }

    // ---- messages ----
    /** sendSystemMessage */
    @Override
    public void m_213846_(Component message) { this.received.add(message); }

    /** displayClientMessage(message, actionBar): the action bar is recorded too. */
    @Override
    public void m_5661_(Component message, boolean actionBar) { this.received.add(message); }

    /**
     * Always true here, while the game's answer follows the sendCommandFeedback game rule.
     */
    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    @Override
    public boolean shouldInformAdmins() { return true; }

    // ---- menus ----
    public int nextContainerCounter() {
        this.containerCounter = this.containerCounter % 100 + 1;
        return this.containerCounter;
    }

    /** openMenu: closes the open menu, then opens the provider's menu under a new container id. */
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (this.f_36096_ != this.f_36095_) this.m_6915_();
        int id = this.nextContainerCounter();
        AbstractContainerMenu menu = provider.m_7208_(id, this.m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        this.f_36096_ = menu;
        this.menuTitle = provider.m_5446_();
        return OptionalInt.of(id);
    }

    @Override
    public void m_6915_() {
        // No close packet is added to the connection's sent list here; only an attached local
        // client is told, through ClientLink.
        this.f_36096_.removed(this);
        this.f_36095_.m_38946_();
        this.f_36096_ = this.f_36095_;
        this.menuTitle = null;
        // As the game's close packet does, the client learns of it before any packet sent after it.
        if (ClientLink.attached() && ClientLink.localPlayer() == this) ClientLink.runOnClient(ClientLaunch::menuSync);
    }

    // ---- position ----
    /** teleportTo(level, x, y, z, yRot, xRot): changes level when needed. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.m_8127_();
        if (level != this.m_9236_()) {
            this.m_284548_().removeEntity(this);
            this.setLevel(level);
            level.addNewPlayer(this);
        }
        this.f_8906_.m_9774_(x, y, z, yRot, xRot);
    }

    @Override
    public void m_6021_(double x, double y, double z) {
        this.f_8906_.m_9774_(x, y, z, this.m_146908_(), this.m_146909_());
    }

    /** No client steers this player: it only falls and slides with the motion it was given (not while flying). */
    @Override
    public void m_7023_(Vec3 input) {
        // The game still moves a flying player in travel; here a flying player does not move at
        // all.
        if (this.m_150110_().f_35935_) return;
        super.m_7023_(input);
    }

    public BlockPos m_8961_() { return this.respawnPosition; }

    public ResourceKey<Level> m_8963_() { return this.respawnDimension; }

    /**
     * sendMessage is ignored: unlike the game, no spawn-set message is sent or recorded.
     */
    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (pos == null) {
            this.respawnDimension = Level.f_46428_;
            this.respawnPosition = null;
            this.respawnAngle = 0.0F;
            this.respawnForced = false;
            return;
        }
        this.respawnDimension = dimension;
        this.respawnPosition = pos;
        this.respawnAngle = angle;
        this.respawnForced = forced;
    }

    /** Copies what a respawned player keeps from the old one (keepInventory or a dimension change keeps all). */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        if (keepEverything || this.m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46133_)) {
            this.m_150109_().replaceWith(old.m_150109_());
            this.f_36078_ = old.f_36078_;
            this.f_36079_ = old.f_36079_;
            this.f_36080_ = old.f_36080_;
        }
        this.setGameMode(old.gameMode);
        this.permissionLevel = old.permissionLevel;
        // received is a list only this stub keeps, and it is carried over to the respawned player.
        this.received.addAll(old.received);
        this.setRespawnPosition(old.respawnDimension, old.respawnPosition, old.respawnAngle, old.respawnForced, false);
        for (String tag : old.m_19880_()) this.m_20049_(tag);
    }

    // ---- ticking and death ----
    @Override
    public void m_8119_() {
        super.m_8119_();
        this.f_36096_.m_38946_();
        if (this.f_36096_ != this.f_36095_ && !this.f_36096_.m_6875_(this)) this.m_6915_();
    }

    /** die: drops the loot (unless spectating) and closes the open menu. */
    @Override
    public void m_6667_(DamageSource source) {
        if (this.m_213877_() || this.dead) return;
        if (this.f_36096_ != this.f_36095_) this.m_6915_();
        if (this.m_5833_()) {
            this.dead = true;
            return;
        }
        super.m_6667_(source);
    }

    // ---- saving ----
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("playerGameType", this.gameMode.ordinal());
        if (this.respawnPosition != null) {
            tag.m_128405_("SpawnX", this.respawnPosition.m_123341_());
            tag.m_128405_("SpawnY", this.respawnPosition.m_123342_());
            tag.m_128405_("SpawnZ", this.respawnPosition.m_123343_());
            tag.m_128379_("SpawnForced", this.respawnForced);
            tag.m_128350_("SpawnAngle", this.respawnAngle);
            tag.m_128359_("SpawnDimension", this.respawnDimension.m_135782_().toString());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128425_("playerGameType", 99)) {
            int mode = tag.m_128451_("playerGameType");
            if (mode >= 0 && mode < GameMode.values().length) this.setGameMode(GameMode.values()[mode]);
        }
        if (tag.m_128425_("SpawnX", 99) && tag.m_128425_("SpawnY", 99) && tag.m_128425_("SpawnZ", 99)) {
            this.respawnPosition = new BlockPos(tag.m_128451_("SpawnX"), tag.m_128451_("SpawnY"), tag.m_128451_("SpawnZ"));
            this.respawnForced = tag.m_128471_("SpawnForced");
            this.respawnAngle = tag.m_128457_("SpawnAngle");
            if (tag.m_128441_("SpawnDimension")) {
                this.respawnDimension = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                        new ResourceLocation(tag.m_128461_("SpawnDimension")));
            }
        }
    }
}
