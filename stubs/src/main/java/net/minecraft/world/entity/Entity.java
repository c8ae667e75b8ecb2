// Stand-in for Minecraft's Entity (plain: position, motion, rotation, box, tags, passengers, NBT; simple block collision, no real physics).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity implements CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    private final EntityType<?> type;
    private Level level;
    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;
    private boolean onGround;
    private Entity.RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private final Set<String> tags = new LinkedHashSet<>();
    private Component customName;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean invisible;
    private boolean silent;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private Pose pose = Pose.STANDING;
    private int remainingFireTicks;
    private int ticksFrozen;
    protected int boardingCooldown;

    /** xo, yo, zo: the position at the start of the tick. */
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    /** xOld, zOld: the position at the start of the tick, for drawing between ticks. */
    public double f_19854_;
    public double f_19856_;
    /** yRotO, xRotO */
    public float f_19859_;
    public float f_19860_;
    /** horizontalCollision, verticalCollision */
    public boolean f_19862_;
    public boolean f_19863_;
    /** hurtMarked: the velocity must be sent to the client. */
    public boolean f_19864_;
    /** hasImpulse */
    public boolean f_19812_;
    /** fallDistance */
    public float f_19789_;
    /** tickCount */
    public int f_19797_;
    /** random */
    protected final RandomSource f_19796_ = RandomSource.create();
    /** entityData */
    protected final SynchedEntityData f_19804_;
    public int invulnerableTime;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        this.dimensions = type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0.0D, 0.0D, 0.0D);
        this.eyeHeight = this.getEyeHeight(Pose.STANDING, this.dimensions);
    }

    // ---- identity ----
    public int m_19879_() { return this.id; }

    public UUID m_20148_() { return this.uuid; }

    public void m_20084_(UUID uuid) { this.uuid = uuid; }

    public String getStringUUID() { return this.uuid.toString(); }

    public EntityType<?> m_6095_() { return this.type; }

    /**
     * The in-process client's view while it draws the world (set by the launcher's render pass, else null): the
     * entities it sees are the server's, and there their level reads as the client level that mirrors it.
     */
    public static java.util.function.UnaryOperator<Level> clientView;

    public Level m_9236_() {
        java.util.function.UnaryOperator<Level> view = clientView;
        return view == null ? this.level : view.apply(this.level);
    }

    public void setLevel(Level level) { this.level = level; }

    public MinecraftServer m_20194_() { return this.level == null ? null : this.level.m_7654_(); }

    public RandomSource m_217043_() { return this.f_19796_; }

    /**
     * Builds a new DamageSources on every call, and with no level it uses the built-in damage
     * types; Minecraft's Entity returns the level's own damageSources().
     */
    public DamageSources m_269291_() { return DamageSources.of(this.level); }

    protected abstract void m_8097_();

    /** onSyncedDataUpdated */
    public void m_7350_(EntityDataAccessor<?> key) { }

    // ---- position and rotation ----
    public Vec3 m_20182_() { return this.position; }

    public BlockPos m_20183_() { return this.blockPosition; }

    public double m_20185_() { return this.position.f_82479_; }

    public double m_20186_() { return this.position.f_82480_; }

    public double m_20189_() { return this.position.f_82481_; }

    public int m_146903_() { return this.blockPosition.m_123341_(); }

    public int m_146904_() { return this.blockPosition.m_123342_(); }

    public int m_146907_() { return this.blockPosition.m_123343_(); }

    public double m_20188_() { return this.position.f_82480_ + this.eyeHeight; }

    public float m_20192_() { return this.eyeHeight; }

    protected float getEyeHeight(Pose pose, EntityDimensions dimensions) { return dimensions.f_20378_ * 0.85F; }

    public Vec3 m_146892_() { return new Vec3(this.m_20185_(), this.m_20188_(), this.m_20189_()); }

    public Vec3 m_20299_(float partialTick) {
        double x = this.f_19790_ + (this.m_20185_() - this.f_19790_) * partialTick;
        double y = this.f_19791_ + (this.m_20186_() - this.f_19791_) * partialTick + this.eyeHeight;
        double z = this.f_19792_ + (this.m_20189_() - this.f_19792_) * partialTick;
        return new Vec3(x, y, z);
    }

    /** getPosition(partialTick): between the tick's start position and the current one. */
    public Vec3 m_20318_(float partialTick) {
        double x = this.f_19790_ + (this.m_20185_() - this.f_19790_) * partialTick;
        double y = this.f_19791_ + (this.m_20186_() - this.f_19791_) * partialTick;
        double z = this.f_19792_ + (this.m_20189_() - this.f_19792_) * partialTick;
        return new Vec3(x, y, z);
    }

    /** setPos(x, y, z): moves the entity and its box. */
    public void m_6034_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.m_274561_(x, y, z);
        this.bb = this.dimensions.m_20393_(x, y, z);
    }

    public void m_146884_(Vec3 pos) { this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    /** moveTo(x, y, z, yRot, xRot): places the entity, also as its previous position. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        this.m_6034_(x, y, z);
        this.f_19790_ = x;
        this.f_19791_ = y;
        this.f_19792_ = z;
        this.f_19854_ = x;
        this.f_19856_ = z;
        this.m_146922_(yRot);
        this.m_146926_(xRot);
        this.f_19859_ = this.yRot;
        this.f_19860_ = this.xRot;
    }

    /** teleportTo(x, y, z) */
    public void m_6021_(double x, double y, double z) {
        this.m_7678_(x, y, z, this.yRot, this.xRot);
        for (Entity passenger : this.m_20197_()) this.m_7332_(passenger);
    }

    public float m_146908_() { return this.yRot; }

    public void m_146922_(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }

    public float m_146909_() { return this.xRot; }

    /** getViewYRot(partialTick): the yaw between the tick's start and now. */
    public float m_5675_(float partialTick) {
        return partialTick == 1.0F ? this.yRot : this.f_19859_ + (this.yRot - this.f_19859_) * partialTick;
    }

    /**
     * Clamps pitch to -90..90 here, while Minecraft's Entity.setXRot stores any finite value as
     * given.
     */
    public void m_146926_(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)); }

    /** setYHeadRot: living entities keep a head rotation. */
    public void m_5616_(float yHeadRot) { }

    public float getYHeadRot() { return 0.0F; }

    public Vec3 m_20154_() { return this.m_20252_(1.0F); }

    /**
     * Ignores partialTick and uses the current rotation, while Minecraft's getViewVector
     * interpolates pitch and yaw from their start-of-tick values; pick therefore aims along the
     * current view.
     */
    public Vec3 m_20252_(float partialTick) { return calculateViewVector(this.xRot, this.yRot); }

    protected static Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    /** lookAt(anchor, target) */
    public void m_7618_(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor.apply(this);
        double dx = target.f_82479_ - from.f_82479_;
        double dy = target.f_82480_ - from.f_82480_;
        double dz = target.f_82481_ - from.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        this.m_146926_((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        // No wrapDegrees here, unlike Minecraft's lookAt. A target at dx = -1, dz = -0.0001 gives
        // atan2 near 180 degrees from dz toward dx, that is near -180, so yaw comes out near -270
        // where the game stores about 90.
        this.m_146922_((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        this.m_5616_(this.yRot);
        this.f_19859_ = this.yRot;
        this.f_19860_ = this.xRot;
    }

    /** getDirection: the horizontal direction the entity faces. */
    public Direction m_6350_() { return Direction.fromYRot(this.yRot); }

    /** getMotionDirection */
    public Direction m_6374_() { return this.m_6350_(); }

    public Vec3 m_20184_() { return this.deltaMovement; }

    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }

    public void m_20334_(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }

    // ---- distances ----
    public float m_20270_(Entity other) { return (float) Math.sqrt(this.m_20280_(other)); }

    public double m_20280_(Entity other) { return this.m_20182_().m_82557_(other.m_20182_()); }

    public double m_20238_(Vec3 pos) { return this.m_20182_().m_82557_(pos); }

    public double m_20275_(double x, double y, double z) {
        double dx = this.m_20185_() - x, dy = this.m_20186_() - y, dz = this.m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- box and dimensions ----
    public AABB m_20191_() { return this.bb; }

    /** getBoundingBoxForCulling */
    public AABB m_6921_() { return this.m_20191_(); }

    /** shouldRender(camX, camY, camZ): near enough to the camera for its size. */
    public boolean m_6000_(double camX, double camY, double camZ) {
        return this.shouldRenderAtSqrDistance(this.m_20275_(camX, camY, camZ));
    }

    public boolean shouldRenderAtSqrDistance(double distanceSq) {
        AABB box = this.m_20191_();
        double size = (box.m_82362_() + box.getYsize() + box.m_82385_()) / 3.0D;
        if (Double.isNaN(size)) size = 1.0D;
        // Minecraft also multiplies by a static view-scale factor; this acts as if that scale were
        // 1. Example: a 0.6 x 1.8 x 0.6 box averages 1.0, so the limit is 64 blocks, or 4096
        // squared.
        size *= 64.0D;
        return distanceSq < size * size;
    }

    public float m_20205_() { return this.dimensions.f_20377_; }

    public float m_20206_() { return this.dimensions.f_20378_; }

    /** getDimensions(pose) */
    public EntityDimensions m_6972_(Pose pose) { return this.type.m_20680_(); }

    /** refreshDimensions: recomputes the size from the current pose. */
    public void m_6210_() {
        EntityDimensions fresh = this.m_6972_(this.m_20089_());
        this.dimensions = fresh;
        this.eyeHeight = this.getEyeHeight(this.m_20089_(), fresh);
        this.bb = fresh.m_20393_(this.m_20185_(), this.m_20186_(), this.m_20189_());
    }

    public Pose m_20089_() { return this.pose; }

    public void setPose(Pose pose) {
        this.pose = pose;
        this.m_6210_();
    }

    // ---- movement ----
    public boolean m_20096_() { return this.onGround; }

    /** move(type, motion): moves axis by axis, stopping at blocks that collide. */
    public void m_6478_(MoverType type, Vec3 motion) {
        double dx = motion.f_82479_, dy = motion.f_82480_, dz = motion.f_82481_;
        AABB box = this.m_20191_();
        // Always resolves y, then x, then z, and never steps up. Minecraft's collide also does y
        // first, but it takes z before x when |dx| < |dz| and lets a grounded entity step up onto
        // blocks.
        double ay = this.fit(box, 0, dy, 0) ? dy : this.settle(box, 0, dy, 0);
        box = box.m_82386_(0, ay, 0);
        double ax = this.fit(box, dx, 0, 0) ? dx : this.settle(box, dx, 0, 0);
        box = box.m_82386_(ax, 0, 0);
        double az = this.fit(box, 0, 0, dz) ? dz : this.settle(box, 0, 0, dz);
        this.f_19862_ = ax != dx || az != dz;
        this.f_19863_ = ay != dy;
        this.onGround = this.f_19863_ && dy < 0;
        if (this.onGround) this.f_19789_ = 0.0F;
        else if (ay < 0) this.f_19789_ -= (float) ay;
        double ny = this.m_20186_() + ay;
        if (ay != dy && Math.abs(ny * 16.0D - Math.rint(ny * 16.0D)) < 1.0E-5D) ny = Math.rint(ny * 16.0D) / 16.0D;
        this.m_6034_(this.m_20185_() + ax, ny, this.m_20189_() + az);
        if (ax != dx || az != dz) this.m_20334_(ax != dx ? 0 : this.deltaMovement.f_82479_, this.deltaMovement.f_82480_, az != dz ? 0 : this.deltaMovement.f_82481_);
        if (ay != dy) this.m_20334_(this.deltaMovement.f_82479_, 0, this.deltaMovement.f_82481_);
    }

    /** True when the moved box enters no block shape; as in the game, shapes the box already overlaps do not stop it. */
    private boolean fit(AABB box, double dx, double dy, double dz) {
        if (this.level == null || this.noPhysics()) return true;
        AABB moved = box.m_82386_(dx, dy, dz);
        for (VoxelShape shape : this.level.m_186434_(this, moved)) {
            for (AABB part : shape.m_83299_()) if (part.m_82381_(moved) && !part.m_82381_(box)) return false;
        }
        return true;
    }

    /** The largest part of a move along one axis that fits (binary search on the fraction). */
    private double settle(AABB box, double dx, double dy, double dz) {
        // Thirty halvings of the fraction land within about a billionth of the move, and a
        // fraction under 1e-6 becomes 0. Minecraft's shape collision computes the exact gap
        // instead.
        double lo = 0.0D, hi = 1.0D;
        for (int i = 0; i < 30; i++) {
            double mid = (lo + hi) / 2.0D;
            if (this.fit(box, dx * mid, dy * mid, dz * mid)) lo = mid;
            else hi = mid;
        }
        double f = lo < 1.0E-6D ? 0.0D : lo;
        return dx != 0 ? dx * f : dy != 0 ? dy * f : dz * f;
    }

    protected boolean noPhysics() { return false; }

    // ---- ticking ----
    /** tick */
    public void m_8119_() {
        this.baseTick();
    }

    public void baseTick() {
        // Old position and rotation are recorded here. In Minecraft, baseTick records just the old
        // rotation, and the level's entity ticking sets the old position and raises tickCount
        // before calling tick.
        this.f_19790_ = this.m_20185_();
        this.f_19791_ = this.m_20186_();
        this.f_19792_ = this.m_20189_();
        this.f_19854_ = this.m_20185_();
        this.f_19856_ = this.m_20189_();
        this.f_19859_ = this.yRot;
        this.f_19860_ = this.xRot;
        if (this.boardingCooldown > 0) this.boardingCooldown--;
        if (this.invulnerableTime > 0) this.invulnerableTime--;
        // There is no fire-immunity, lava or water handling: every burning entity loses one fire
        // tick per tick and takes 1 damage whenever the count is a multiple of 20, so 40 ticks
        // deal 2 damage (at 40 and 20). Minecraft burns a fire-immune entity down 4 ticks at a
        // time without damage.
        if (this.remainingFireTicks > 0) {
            if (this.remainingFireTicks % 20 == 0 && this.level != null && !this.level.f_46443_) {
                this.m_6469_(this.m_269291_().onFire(), 1.0F);
            }
            this.remainingFireTicks--;
        }
        if (this.vehicle != null && this.vehicle.m_213877_()) this.m_8127_();
        this.f_19797_++;
    }

    /** Ticks the passengers after this vehicle's tick (the level calls it for every vehicle). */
    public void tickPassengers() {
        for (Entity passenger : this.m_20197_()) {
            if (passenger.m_213877_() || passenger.m_20202_() != this) {
                passenger.m_8127_();
                continue;
            }
            passenger.rideTick();
            passenger.tickPassengers();
        }
    }

    /** Ticks a passenger: its own tick, then it is placed on its vehicle. */
    public void rideTick() {
        this.m_20256_(Vec3.f_82478_);
        this.m_8119_();
        if (this.vehicle != null) this.vehicle.m_7332_(this);
    }

    // ---- flags ----
    public boolean m_20068_() { return this.noGravity; }

    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    public boolean m_20147_() { return this.invulnerable; }

    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean m_20145_() { return this.invisible; }

    public void m_6842_(boolean invisible) { this.invisible = invisible; }

    /** setSilent */
    public void m_20225_(boolean silent) { this.silent = silent; }

    public boolean m_6144_() { return this.shiftKeyDown; }

    /** isCrouching */
    public boolean m_6047_() { return this.pose == Pose.CROUCHING; }

    /**
     * Also switches the pose between CROUCHING and STANDING; Minecraft's setShiftKeyDown only sets
     * the shared flag and leaves the pose to the player's pose update.
     */
    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
        this.setPose(shiftKeyDown ? Pose.CROUCHING : Pose.STANDING);
    }

    public boolean m_20142_() { return this.sprinting; }

    /** isSwimming */
    public boolean m_6069_() { return this.swimming; }

    /** isInWater: a fluid fills the block at the entity's feet. */
    public boolean m_20069_() {
        // Any non-empty fluid at the feet block counts, lava included, while Minecraft's isInWater
        // reads a flag that its fluid update sets only for water.
        return this.level != null && !this.level.m_6425_(this.blockPosition).m_76178_();
    }

    /** isInWaterOrBubble */
    public boolean m_20072_() { return this.m_20069_(); }

    /** isFullyFrozen */
    public boolean m_146890_() { return this.ticksFrozen >= 140; }

    public boolean m_6087_() { return false; }

    public boolean m_6094_() { return false; }

    public boolean m_7307_(Entity other) { return false; }

    /** isSpectator */
    public boolean m_5833_() { return false; }

    /** getTeamColor: the stand-in has no scoreboard teams, so every entity has the no-team white. */
    public int m_19876_() { return 0xFFFFFF; }

    // ---- fire ----
    public int m_20094_() { return this.remainingFireTicks; }

    public void m_20095_() { this.remainingFireTicks = 0; }

    public void m_20254_(int seconds) {
        // Skips the fire-protection dampening that Minecraft applies to living entities. A longer
        // burn already running is kept, so 3 seconds (60 ticks) on an entity with 100 ticks left
        // leaves 100.
        int ticks = seconds * 20;
        if (this.remainingFireTicks < ticks) this.remainingFireTicks = ticks;
    }

    public boolean m_6060_() { return this.remainingFireTicks > 0; }

    // ---- tags and names ----
    public Set<String> m_19880_() { return this.tags; }

    public boolean m_20049_(String tag) { return this.tags.size() < 1024 && this.tags.add(tag); }

    public boolean m_20137_(String tag) { return this.tags.remove(tag); }

    public Component m_7755_() {
        Component custom = this.customName;
        return custom != null ? custom : this.type.m_20676_();
    }

    public Component m_5446_() { return this.m_7755_(); }

    public Component m_7770_() { return this.customName; }

    public void m_6593_(Component name) { this.customName = name; }

    public boolean m_8077_() { return this.customName != null; }

    public String m_6302_() { return this.getStringUUID(); }

    // ---- removal ----
    public void m_142687_(Entity.RemovalReason reason) {
        // Passengers are ejected only when the given reason destroys, and the vehicle is always
        // left. Minecraft's setRemoved does the reverse: it dismounts every passenger for any
        // reason and leaves the vehicle only when the stored reason destroys.
        if (this.removalReason == null) this.removalReason = reason;
        if (reason.shouldDestroy()) this.m_20153_();
        if (this.vehicle != null) this.removeVehicle();
    }

    public void m_146870_() { this.m_142687_(Entity.RemovalReason.DISCARDED); }

    /** kill */
    public void m_6074_() { this.m_142687_(Entity.RemovalReason.KILLED); }

    public boolean m_213877_() { return this.removalReason != null; }

    public boolean m_6084_() { return !this.m_213877_(); }

    // ---- riding ----
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity v = vehicle.vehicle; v != null; v = v.vehicle) if (v == this) return false;
        if (!force && (!this.canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (this.m_20159_()) this.m_8127_();
        this.setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.m_20348_(this);
        vehicle.m_7332_(this);
        return true;
    }

    protected boolean canRide(Entity vehicle) { return !this.m_6144_() && this.boardingCooldown <= 0; }

    protected boolean canAddPassenger(Entity passenger) { return this.passengers.isEmpty(); }

    /** stopRiding */
    public void m_8127_() { this.removeVehicle(); }

    public void removeVehicle() {
        if (this.vehicle != null) {
            Entity old = this.vehicle;
            this.vehicle = null;
            old.m_20351_(this);
            this.boardingCooldown = 60;
        }
    }

    /** ejectPassengers */
    public void m_20153_() {
        for (int i = this.passengers.size() - 1; i >= 0; i--) this.passengers.get(i).m_8127_();
    }

    /** addPassenger */
    protected void m_20348_(Entity passenger) {
        if (passenger.m_20202_() != this) throw new IllegalStateException("Use startRiding instead of addPassenger");
        // Always appends. On the server, Minecraft's addPassenger puts a player at the front when
        // the first passenger is not already a player.
        this.passengers.add(passenger);
    }

    /** removePassenger */
    protected void m_20351_(Entity passenger) {
        if (passenger.m_20202_() == this) throw new IllegalStateException("Use stopRiding instead of removePassenger");
        this.passengers.remove(passenger);
        passenger.boardingCooldown = 60;
    }

    public boolean m_20159_() { return this.vehicle != null; }

    public boolean m_20160_() { return !this.passengers.isEmpty(); }

    public List<Entity> m_20197_() { return List.copyOf(this.passengers); }

    public Entity m_146895_() { return this.passengers.isEmpty() ? null : this.passengers.get(0); }

    public Entity m_20202_() { return this.vehicle; }

    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    public boolean m_20363_(Entity passenger) { return this.passengers.contains(passenger); }

    /** positionRider(passenger) */
    public void m_7332_(Entity passenger) { this.m_19956_(passenger, Entity::m_6034_); }

    /** positionRider(passenger, move) */
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        if (!this.m_20363_(passenger)) return;
        double y = this.m_20186_() + this.m_6049_() + passenger.m_6048_();
        move.m_20372_(passenger, this.m_20185_(), y, this.m_20189_());
    }

    /** getPassengersRidingOffset */
    public double m_6049_() { return this.dimensions.f_20378_ * 0.75D; }

    /** getMyRidingOffset */
    public double m_6048_() { return 0.0D; }

    /** getControllingPassenger */
    public LivingEntity m_6688_() { return null; }

    /** getControlledVehicle */
    public Entity m_275832_() { return this.vehicle != null && this.vehicle.m_6688_() == this ? this.vehicle : null; }

    /** isControlledByLocalInstance: the server controls an entity unless a player steers it. */
    public boolean m_6109_() {
        LivingEntity controller = this.m_6688_();
        // Any player controller gives false here, even on the client that steers it. Minecraft
        // returns that player's isLocalPlayer() and otherwise isEffectiveAi().
        if (controller instanceof Player) return false;
        return this.level == null || !this.level.f_46443_;
    }

    /** getDismountLocationForPassenger */
    public Vec3 m_7688_(LivingEntity passenger) {
        return new Vec3(this.m_20185_(), this.m_20191_().f_82292_, this.m_20189_());
    }

    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
    }

    // ---- damage and interaction ----
    /** hurt */
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.isInvulnerableTo(source)) return false;
        this.markHurt();
        return false;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        return this.m_213877_() || this.invulnerable && !source.isCreativeOrKill();
    }

    protected void markHurt() { this.f_19864_ = true; }

    /** interact: a player uses an empty or held hand on this entity. */
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** pick(distance, partialTick, fluids): the block the entity looks at. */
    public HitResult m_19907_(double distance, float partialTick, boolean fluids) {
        Vec3 from = this.m_20299_(partialTick);
        Vec3 to = from.m_82549_(this.m_20252_(partialTick).m_82490_(distance));
        return this.level.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public ItemEntity m_19983_(ItemStack stack) { return this.m_5552_(stack, 0.0F); }

    /** spawnAtLocation(stack, yOffset) */
    public ItemEntity m_5552_(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || this.level == null || this.level.f_46443_) return null;
        ItemEntity item = new ItemEntity(this.level, this.m_20185_(), this.m_20186_() + yOffset, this.m_20189_(), stack);
        item.m_32060_();
        this.level.m_7967_(item);
        return item;
    }

    public Packet<ClientGamePacketListener> m_5654_() { return new ClientboundAddEntityPacket(this); }

    // ---- commands ----
    /** createCommandSourceStack */
    public CommandSourceStack m_20203_() {
        ServerLevel serverLevel = this.level instanceof ServerLevel s ? s : null;
        return new CommandSourceStack(this, this.m_20182_(), this.yRot, this.xRot, serverLevel,
                this.getPermissionLevel(), this.m_7755_().getString(), this.m_5446_(), this.m_20194_(), this);
    }

    protected int getPermissionLevel() { return 0; }

    /** hasPermissions */
    public boolean m_20310_(int level) { return this.getPermissionLevel() >= level; }

    @Override
    public void m_213846_(Component message) { }

    @Override
    public boolean acceptsSuccess() { return false; }

    @Override
    public boolean acceptsFailure() { return false; }

    @Override
    public boolean shouldInformAdmins() { return false; }

    // ---- saving ----
    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(this.m_20185_(), this.m_20186_(), this.m_20189_()));
        tag.m_128365_("Motion", doubles(this.deltaMovement.f_82479_, this.deltaMovement.f_82480_, this.deltaMovement.f_82481_));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(this.yRot));
        rotation.add(FloatTag.valueOf(this.xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", this.f_19789_);
        tag.m_128405_("Fire", this.remainingFireTicks);
        tag.m_128379_("OnGround", this.onGround);
        tag.m_128379_("Invulnerable", this.invulnerable);
        tag.m_128362_("UUID", this.uuid);
        // The name is saved as plain text, and load reads it back as a literal, so styling is
        // lost. Minecraft stores CustomName as a JSON component.
        if (this.customName != null) tag.m_128359_("CustomName", this.customName.getString());
        if (this.silent) tag.m_128379_("Silent", true);
        if (this.noGravity) tag.m_128379_("NoGravity", true);
        if (this.invisible) tag.m_128379_("Invisible", true);
        if (this.ticksFrozen > 0) tag.m_128405_("TicksFrozen", this.ticksFrozen);
        if (!this.tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : this.tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        this.m_7380_(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.m_128437_("Motion", Tag.TAG_DOUBLE);
        ListTag rotation = tag.m_128437_("Rotation", Tag.TAG_FLOAT);
        // No range checks here. Minecraft's load zeroes any motion component whose size is above
        // 10, clamps the position, and throws on a non-finite position or rotation.
        if (motion.size() == 3) {
            this.m_20334_(number(motion, 0), number(motion, 1), number(motion, 2));
        }
        // A missing or short Pos list keeps the current position. In Minecraft, ListTag.getDouble
        // gives 0 for each absent index, so the entity is placed at 0, 0, 0.
        if (pos.size() == 3) this.m_7678_(number(pos, 0), number(pos, 1), number(pos, 2), this.yRot, this.xRot);
        if (rotation.size() == 2) {
            this.m_146922_((float) number(rotation, 0));
            this.m_146926_((float) number(rotation, 1));
            this.f_19859_ = this.yRot;
            this.f_19860_ = this.xRot;
            this.m_5616_(this.yRot);
        }
        this.f_19789_ = tag.m_128457_("FallDistance");
        this.remainingFireTicks = tag.m_128451_("Fire");
        this.onGround = tag.m_128471_("OnGround");
        this.invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) this.uuid = tag.m_128342_("UUID");
        this.customName = tag.m_128425_("CustomName", Tag.TAG_STRING) ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        this.silent = tag.m_128471_("Silent");
        this.noGravity = tag.m_128471_("NoGravity");
        this.invisible = tag.m_128471_("Invisible");
        this.ticksFrozen = tag.m_128451_("TicksFrozen");
        this.tags.clear();
        ListTag list = tag.m_128437_("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) this.tags.add(list.m_128778_(i));
        this.m_7378_(tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    private static double number(ListTag list, int index) {
        return list.get(index) instanceof net.minecraft.nbt.NumericTag n ? n.getAsDouble() : 0.0D;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "['" + this.m_7755_().getString() + "'/" + this.id + ", "
                + String.format(java.util.Locale.ROOT, "x=%.2f, y=%.2f, z=%.2f", this.m_20185_(), this.m_20186_(), this.m_20189_()) + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return this.destroy; }
    }
}
