// Stand-in for Minecraft's VoxelShape (a block-local shape kept as a list of boxes).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps the shape as a fixed list of boxes; bounds, clip and collide each walk that list, and move
 * builds a shifted copy.
 */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    /** isEmpty */
    public boolean m_83281_() { return boxes.isEmpty(); }

    /** toAabbs */
    public List<AABB> m_83299_() { return boxes; }

    /** bounds: the box around every part */
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (AABB b : boxes) {
            x0 = Math.min(x0, b.f_82288_); y0 = Math.min(y0, b.f_82289_); z0 = Math.min(z0, b.f_82290_);
            x1 = Math.max(x1, b.f_82291_); y1 = Math.max(y1, b.f_82292_); z1 = Math.max(z1, b.f_82293_);
        }
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    /** clip(from, to, pos): where the segment hits this shape placed at pos, or null */
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 delta = to.m_82546_(from);
        if (delta.m_82556_() < 1.0E-7) return null;
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB b : boxes) {
            AABB placed = b.m_82338_(pos);
            if (placed.m_82390_(from)) {
                return new BlockHitResult(from, Direction.getNearest(delta.f_82479_, delta.f_82480_, delta.f_82481_).m_122424_(), pos, true);
            }
            var hit = placed.m_82371_(from, to);
            if (hit.isEmpty()) continue;
            double d = hit.get().m_82557_(from);
            if (d < bestDist) {
                bestDist = d;
                best = new BlockHitResult(hit.get(), faceAt(placed, hit.get()), pos, false);
            }
        }
        return best;
    }

    private static Direction faceAt(AABB box, Vec3 p) {
        Direction face = Direction.UP;
        double best = Double.MAX_VALUE;
        double[][] cand = {
            {Math.abs(p.f_82479_ - box.f_82288_), 4}, {Math.abs(p.f_82479_ - box.f_82291_), 5},
            {Math.abs(p.f_82480_ - box.f_82289_), 0}, {Math.abs(p.f_82480_ - box.f_82292_), 1},
            {Math.abs(p.f_82481_ - box.f_82290_), 2}, {Math.abs(p.f_82481_ - box.f_82293_), 3}};
        // The hit face is the box side nearest the hit point, with ties going to the earlier
        // candidate, whereas Minecraft takes the face from the clip itself.
        for (double[] c : cand) if (c[0] < best) { best = c[0]; face = Direction.values()[(int) c[1]]; }
        return face;
    }

    /** optimize: the shape kept as is (boxes are not merged) */
    public VoxelShape m_83296_() { return this; }

    public VoxelShape move(double x, double y, double z) {
        return new VoxelShape(boxes.stream().map(b -> b.m_82386_(x, y, z)).toList());
    }

    /** How far a box may move along the axis (towards the wanted distance) before touching this shape. */
    public double collide(Direction.Axis axis, AABB moving, double distance) {
        for (AABB b : boxes) distance = Shapes.collideBox(axis, moving, b, distance);
        return distance;
    }

    /**
     * Shapes holding the same boxes in the same order are equal here, while Minecraft's VoxelShape
     * keeps identity equality.
     */
    @Override public boolean equals(Object o) { return o instanceof VoxelShape v && v.boxes.equals(boxes); }
    @Override public int hashCode() { return boxes.hashCode(); }
    @Override public String toString() { return "VoxelShape" + boxes; }
}
