// Stand-in for Minecraft's OpenDoorGoal (opens a closed door on the mob's path; closes it behind if asked).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.Path;

public class OpenDoorGoal extends Goal {
    protected final Mob mob;
    private final boolean closeDoor;
    protected BlockPos doorPos = BlockPos.f_121853_;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        this.mob = mob;
        this.closeDoor = closeDoor;
    }

    @Override
    public boolean m_8036_() {
        // The mob need not have bumped into anything here, while Minecraft's door goal requires a
        // horizontal collision.
        if (!(mob.m_21573_() instanceof GroundPathNavigation navigation) || !navigation.canOpenDoors()) return false;
        Path path = navigation.m_26570_();
        if (path == null || path.m_77392_()) return false;
        int end = Math.min(path.m_77399_() + 2, path.m_77398_());
        for (int i = path.m_77399_(); i < end; i++) {
            BlockPos pos = path.getNodePos(i);
            double dx = pos.m_123341_() + 0.5D - mob.m_20185_(), dz = pos.m_123343_() + 0.5D - mob.m_20189_();
            if (dx * dx + dz * dz <= 2.25D && isDoor(mob.m_9236_().m_8055_(pos))) {
                doorPos = pos;
                return true;
            }
        }
        return false;
    }

    private static boolean isDoor(BlockState state) {
        // Any block with an OPEN property counts here, so trapdoors, gates and iron doors too,
        // while Minecraft opens only wooden doors.
        return state.m_61138_(BlockStateProperties.OPEN);
    }

    protected void setOpen(boolean open) {
        Level level = mob.m_9236_();
        BlockState state = level.m_8055_(doorPos);
        if (isDoor(state) && state.m_61143_(BlockStateProperties.OPEN) != open) {
            level.m_7731_(doorPos, state.m_61124_(BlockStateProperties.OPEN, open), 10);
        }
    }

    @Override
    public boolean m_8045_() {
        return closeDoor && forgetTime > 0;
    }

    @Override
    public void m_8056_() {
        forgetTime = 20;
        setOpen(true);
    }

    @Override
    public void m_8041_() {
        if (closeDoor) setOpen(false);
    }

    @Override
    public void m_8037_() {
        --forgetTime;
    }
}
