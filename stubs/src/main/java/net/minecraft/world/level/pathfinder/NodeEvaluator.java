// Stand-in for Minecraft's NodeEvaluator (turns block cells into path nodes for one mob and search).
package net.minecraft.world.level.pathfinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;

public abstract class NodeEvaluator {
    protected BlockGetter level;
    protected Mob mob;
    protected final Map<Long, Node> nodes = new HashMap<>();
    protected int entityWidth;
    protected int entityHeight;
    protected int entityDepth;
    protected boolean canPassDoors;
    protected boolean canOpenDoors;
    protected boolean canFloat;
    protected boolean canWalkOverFences;

    public void prepare(PathNavigationRegion region, Mob mob) {
        this.level = region;
        this.mob = mob;
        this.nodes.clear();
        this.entityWidth = (int) Math.floor(mob.m_20205_() + 1.0F);
        this.entityHeight = (int) Math.floor(mob.m_20206_() + 1.0F);
        this.entityDepth = this.entityWidth;
    }

    public void done() {
        this.level = null;
        this.mob = null;
    }

    protected Node getNode(int x, int y, int z) {
        // This stub fills in the type and malus when it first creates a node. Minecraft's getNode
        // only creates the node and leaves the rest to the evaluator.
        return nodes.computeIfAbsent(Node.key(x, y, z), key -> {
            Node node = new Node(x, y, z);
            node.type = m_8086_(level, x, y, z);
            node.costMalus = malus(node.type);
            return node;
        });
    }

    /** The cost of entering a cell of this type; negative means it cannot be entered. */
    protected float malus(BlockPathTypes type) {
        return mob == null ? type.getMalus() : mob.getPathfindingMalus(type);
    }

    public abstract Node getStart();

    /** The nodes a mob standing on this node can step to. */
    public abstract List<Node> getNeighbors(Node node);

    /** getBlockPathType: what the cell at x, y, z is for this kind of movement. */
    public abstract BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z);

    /** setCanPassDoors */
    public void m_77351_(boolean value) {
        this.canPassDoors = value;
    }

    /** setCanOpenDoors */
    public void m_77355_(boolean value) {
        this.canOpenDoors = value;
    }

    /** setCanFloat */
    public void m_77358_(boolean value) {
        this.canFloat = value;
    }

    /** setCanWalkOverFences */
    public void m_254850_(boolean value) {
        this.canWalkOverFences = value;
    }

    /** canPassDoors */
    public boolean m_77357_() {
        return canPassDoors;
    }

    /** canOpenDoors */
    public boolean m_77360_() {
        return canOpenDoors;
    }

    /** canFloat */
    public boolean m_77361_() {
        return canFloat;
    }

    /** canWalkOverFences */
    public boolean m_255100_() {
        return canWalkOverFences;
    }
}
