// Stand-in for Minecraft's Mob (plain: goals, target, navigation, move/look controls, persistence, NoAI).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

/**
 * A cut-down Mob whose AI step, navigation and saving follow Minecraft's in outline; it has no
 * despawn check.
 */
public abstract class Mob extends LivingEntity {
    /** goalSelector */
    public final GoalSelector f_21345_;
    /** targetSelector */
    public final GoalSelector f_21346_;
    /** moveControl */
    protected MoveControl f_21342_;
    /** xpReward */
    protected int f_21364_;
    protected LookControl lookControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean leftHanded;
    private final Map<BlockPathTypes, Float> pathfindingMalus = new EnumMap<>(BlockPathTypes.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21345_ = new GoalSelector();
        this.f_21346_ = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = this.m_6037_(level);
        if (level != null && !level.f_46443_) this.m_8099_();
    }

    /** createMobAttributes */
    public static AttributeSupplier.Builder m_21552_() {
        // Minecraft's builder also adds attack knockback, which this one leaves out.
        return LivingEntity.createLivingAttributes().m_22268_(Attributes.f_22277_, 16.0D);
    }

    /** registerGoals */
    protected void m_8099_() {
    }

    /** createNavigation */
    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); }

    /** getNavigation */
    public PathNavigation m_21573_() { return this.navigation; }

    /** getMoveControl */
    public MoveControl m_21566_() { return this.f_21342_; }

    /** getLookControl */
    public LookControl m_21563_() { return this.lookControl; }

    public JumpControl getJumpControl() { return this.jumpControl; }

    /** getTarget */
    public LivingEntity m_5448_() { return this.target; }

    /** setTarget */
    public void m_6710_(LivingEntity target) { this.target = target; }

    /** isNoAi */
    public boolean m_21525_() { return this.noAi; }

    /** setNoAi */
    public void m_21557_(boolean noAi) { this.noAi = noAi; }

    @Override
    public HumanoidArm m_5737_() { return this.leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }

    /** setPersistenceRequired */
    public void m_21530_() { this.persistenceRequired = true; }

    public boolean isPersistenceRequired() { return this.persistenceRequired; }

    /** requiresCustomPersistence */
    public boolean m_21531_() { return false; }

    /** removeWhenFarAway */
    public boolean m_6785_(double distanceToClosestPlayer) { return true; }

    /** getPathfindingMalus */
    public float getPathfindingMalus(BlockPathTypes type) {
        Float malus = this.pathfindingMalus.get(type);
        return malus != null ? malus : type.getMalus();
    }

    /** setPathfindingMalus */
    public void m_21441_(BlockPathTypes type, float malus) { this.pathfindingMalus.put(type, malus); }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        this.setZza(speed);
    }

    /** finalizeSpawn */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  SpawnGroupData spawnData, CompoundTag spawnTag) {
        return spawnData;
    }

    /** checkMobSpawnRules: the block below must not be air. */
    public static boolean m_217057_(EntityType<? extends Mob> type, LevelAccessor level, MobSpawnType reason,
                                    BlockPos pos, RandomSource random) {
        // Minecraft asks the block below whether it is a valid spawn for this type; this stub only
        // requires it not to be air.
        return reason == MobSpawnType.SPAWNER || !level.m_8055_(pos.m_7495_()).m_60795_();
    }

    // ---- interaction ----
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Unlike Minecraft, leads, name tags and spawn eggs get no handling here before
        // mobInteract.
        if (!this.m_6084_()) return InteractionResult.PASS;
        return this.m_6071_(player, hand);
    }

    /** mobInteract */
    protected InteractionResult m_6071_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    // ---- riding ----
    @Override
    public LivingEntity m_6688_() {
        return !this.m_21525_() && this.m_146895_() instanceof Mob mob ? mob : null;
    }

    // ---- AI ----
    @Override
    protected boolean isImmobile() { return super.isImmobile() || this.m_21525_(); }

    @Override
    public boolean isEffectiveAi() { return super.isEffectiveAi() && !this.m_21525_(); }

    @Override
    protected final void serverAiStep() {
        this.f_21346_.tick();
        this.f_21345_.tick();
        this.navigation.tick();
        this.m_8024_();
        this.f_21342_.tick();
        this.lookControl.tick();
        this.jumpControl.tick();
    }

    /** customServerAiStep */
    protected void m_8024_() {
    }

    // ---- saving ----
    @Override
    public void m_7380_(CompoundTag tag) {
        // Unlike Minecraft, armour items, drop chances, loot pickup and leash state are not saved.
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", this.persistenceRequired);
        tag.m_128379_("LeftHanded", this.leftHanded);
        if (this.noAi) tag.m_128379_("NoAI", true);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.persistenceRequired = tag.m_128471_("PersistenceRequired");
        this.leftHanded = tag.m_128471_("LeftHanded");
        this.m_21557_(tag.m_128471_("NoAI"));
    }
}
