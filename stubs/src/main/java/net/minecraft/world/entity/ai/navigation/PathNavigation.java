// Stand-in for Minecraft's PathNavigation (finds a path for a mob and steers its MoveControl along it).
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    protected Path path;
    protected double speedModifier;
    protected int tick;
    protected int lastStuckCheck;
    protected Vec3 lastStuckCheckPos = Vec3.f_82478_;
    protected NodeEvaluator f_26508_;
    protected float maxDistanceToWaypoint = 0.5F;
    protected final PathFinder pathFinder;
    private BlockPos targetPos;
    private int reachRange;
    private float maxVisitedNodesMultiplier = 1.0F;

    protected PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
        // Minecraft takes follow range times 16, with no lower bound of 16.
        this.pathFinder = m_5532_(Math.max(16, (int) Math.floor(followRange() * 16.0D)));
    }

    /** createPathFinder: sets f_26508_ and wraps it in a PathFinder. */
    protected abstract PathFinder m_5532_(int maxVisitedNodes);

    protected abstract boolean canUpdatePath();

    protected Vec3 getTempMobPos() {
        return f_26494_.m_20182_();
    }

    private double followRange() {
        AttributeInstance range = f_26494_.m_21051_(Attributes.f_22277_);
        return range == null ? 16.0D : range.getValue();
    }

    /** createPath to a block */
    public Path m_7864_(BlockPos pos, int accuracy) {
        return createPath(Set.of(pos), 8, false, accuracy);
    }

    public Path createPath(Entity entity, int accuracy) {
        return createPath(Set.of(entity.m_20183_()), 16, true, accuracy);
    }

    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy) {
        if (targets.isEmpty() || f_26494_.m_20186_() < f_26495_.m_141937_() || !canUpdatePath()) return null;
        // Minecraft reuses an unfinished path to a listed target whatever the accuracy; this stub
        // also needs the accuracy to match.
        if (path != null && !path.m_77392_() && targets.contains(targetPos) && reachRange == accuracy) return path;
        float range = (float) followRange();
        BlockPos from = offsetUpward ? f_26494_.m_20183_().m_7494_() : f_26494_.m_20183_();
        int radius = (int) (range + regionOffset);
        PathNavigationRegion region = new PathNavigationRegion(f_26495_,
                from.m_7918_(-radius, -radius, -radius), from.m_7918_(radius, radius, radius));
        Path found = pathFinder.m_77427_(region, f_26494_, targets, range, accuracy, maxVisitedNodesMultiplier);
        if (found != null && found.getTarget() != null) {
            targetPos = found.getTarget();
            reachRange = accuracy;
        }
        return found;
    }

    /** moveTo a point */
    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_7864_(BlockPos.m_274561_(x, y, z), 1), speed);
    }

    /** moveTo an entity */
    public boolean m_5624_(Entity entity, double speed) {
        return m_26536_(createPath(entity, 1), speed);
    }

    /** moveTo along a path */
    public boolean m_26536_(Path newPath, double speed) {
        if (newPath == null) {
            this.path = null;
            return false;
        }
        if (!newPath.sameAs(this.path)) this.path = newPath;
        if (m_26571_() || this.path.m_77398_() <= 0) return false;
        this.speedModifier = speed;
        this.lastStuckCheck = tick;
        this.lastStuckCheckPos = getTempMobPos();
        return true;
    }

    /** getPath */
    public Path m_26570_() {
        return path;
    }

    /** One server tick: advance along the path and point the move control at the next node. */
    public void tick() {
        ++tick;
        if (m_26571_()) return;
        if (canUpdatePath()) {
            m_7636_();
        } else if (path != null && !path.m_77392_()) {
            Vec3 at = getTempMobPos();
            Vec3 next = path.m_77380_(f_26494_);
            if (Math.abs(at.f_82479_ - next.f_82479_) < 0.5 && Math.abs(at.f_82481_ - next.f_82481_) < 0.5
                    && Math.abs(at.f_82480_ - next.f_82480_) < 1.0) path.m_77374_();
        }
        if (m_26571_()) return;
        Vec3 next = path.m_77380_(f_26494_);
        f_26494_.m_21566_().m_6849_(next.f_82479_, m_183345_(next), next.f_82481_, speedModifier);
    }

    /** getGroundY: the height the mob aims at for a node position. */
    protected double m_183345_(Vec3 target) {
        // Minecraft gives the floor level of that block unless the block below is air; this stub
        // always gives the node's own y.
        return target.f_82480_;
    }

    /** followThePath: skips the next node once the mob stands on it, then checks for being stuck. */
    protected void m_7636_() {
        Vec3 at = getTempMobPos();
        float width = f_26494_.m_20205_();
        maxDistanceToWaypoint = width > 0.75F ? width / 2.0F : 0.75F - width / 2.0F;
        BlockPos next = path.getNextNodePos();
        double dx = Math.abs(f_26494_.m_20185_() - (next.m_123341_() + 0.5D));
        double dy = Math.abs(f_26494_.m_20186_() - next.m_123342_());
        double dz = Math.abs(f_26494_.m_20189_() - (next.m_123343_() + 0.5D));
        // Minecraft also advances when the node type allows cutting corners and the mob already
        // heads past the node; here only this distance test does.
        if (dx < maxDistanceToWaypoint && dz < maxDistanceToWaypoint && dy < 1.0D) path.m_77374_();
        doStuckDetection(at);
    }

    /** Gives up a path when the mob made almost no progress over 100 ticks. */
    protected void doStuckDetection(Vec3 at) {
        if (tick - lastStuckCheck <= 100) return;
        AttributeInstance speed = f_26494_.m_21051_(Attributes.f_22279_);
        // Minecraft uses the mob's current speed, squared when below 1, has no 0.5 floor, and also
        // times out nodes that take too long to reach.
        double perTick = speedModifier * (speed == null ? 0.1D : speed.getValue());
        double expected = Math.max(0.5D, perTick * 100.0D * 0.25D);
        if (at.m_82557_(lastStuckCheckPos) < expected * expected) m_26573_();
        lastStuckCheck = tick;
        lastStuckCheckPos = at;
    }

    /** isDone */
    public boolean m_26571_() {
        return path == null || path.m_77392_();
    }

    /** isInProgress */
    public boolean m_26572_() {
        return !m_26571_();
    }

    /** stop */
    public void m_26573_() {
        this.path = null;
    }

    /** getNodeEvaluator */
    public NodeEvaluator m_26575_() {
        return f_26508_;
    }

    public void setCanFloat(boolean canFloat) {
        f_26508_.m_77358_(canFloat);
    }
}
