// Stand-in for Minecraft's LocalPlayer (the client's own player; in the one-process stand-in it mirrors its server player).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.ClientHooks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike the game, whose client player keeps its own state fed over the network, this stub
 * forwards most overridden getters to the server player that mirror stores, using the inherited
 * value until then, and its three boolean checks give false until mirror is called.
 */
public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    /** The server player this client player shows (same process, same UUID). */
    private Player server;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
    }

    /** Copies what the server knows of the player: position, rotation, age, experience, open menu. */
    public void mirror(Player server) {
        this.server = server;
        this.f_19790_ = this.m_20185_();
        this.f_19791_ = this.m_20186_();
        this.f_19792_ = this.m_20189_();
        this.f_19854_ = this.m_20185_();
        this.f_19856_ = this.m_20189_();
        this.f_20884_ = this.f_20883_;
        this.f_20886_ = this.f_20885_;
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
        this.m_6034_(server.m_20185_(), server.m_20186_(), server.m_20189_());
        this.m_146922_(server.m_146908_());
        this.m_146926_(server.m_146909_());
        this.f_20883_ = server.f_20883_;
        this.f_20885_ = server.f_20885_;
        if (this.m_20089_() != server.m_20089_()) this.setPose(server.m_20089_());
        this.f_19797_ = server.f_19797_;
        this.f_36078_ = server.f_36078_;
        this.f_36080_ = server.f_36080_;
        this.f_36096_ = server.f_36096_ == server.f_36095_ ? this.f_36095_ : server.f_36096_;
    }

    @Override
    public Inventory m_150109_() { return this.server == null ? super.m_150109_() : this.server.m_150109_(); }

    @Override
    public ItemStack m_21120_(InteractionHand hand) { return this.server == null ? super.m_21120_(hand) : this.server.m_21120_(hand); }

    @Override
    public float m_21223_() { return this.server == null ? super.m_21223_() : this.server.m_21223_(); }

    @Override
    public float m_21233_() { return this.server == null ? super.m_21233_() : this.server.m_21233_(); }

    @Override
    public FoodData m_36324_() { return this.server == null ? super.m_36324_() : this.server.m_36324_(); }

    @Override
    public int m_21230_() { return this.server == null ? super.m_21230_() : this.server.m_21230_(); }

    @Override
    public float m_6103_() { return this.server == null ? super.m_6103_() : this.server.m_6103_(); }

    @Override
    public boolean m_21023_(MobEffect effect) { return this.server == null ? super.m_21023_(effect) : this.server.m_21023_(effect); }

    @Override
    public Entity m_20202_() { return this.server == null ? super.m_20202_() : this.server.m_20202_(); }

    @Override
    public boolean m_6144_() { return this.server != null && this.server.m_6144_(); }

    @Override
    public boolean m_7500_() { return this.server != null && this.server.m_7500_(); }

    @Override
    public boolean m_5833_() { return this.server != null && this.server.m_5833_(); }

    /** closeContainer: the server side closes the menu, then the client drops its screen. */
    @Override
    public void m_6915_() {
        // The game sends a close-container packet to the server here, but this stub runs the
        // closeMenu hook directly in the same process.
        ClientHooks.closeMenu.run();
        this.f_36096_ = this.f_36095_;
        this.minecraft.m_91152_(null);
    }
}
