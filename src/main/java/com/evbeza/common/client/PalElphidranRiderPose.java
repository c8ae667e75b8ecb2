/*
 * Rewrites a player model's parts so the rider stays seated while the mount leans. begin installs
 * a Frame for the current thread and returns the frame it replaced, and end puts that frame back,
 * so calls must be paired and can nest. apply acts only when the thread's frame names the same
 * player UUID; otherwise it returns false and leaves the model untouched. When it acts, it sets
 * fixed angles and positions, then counter-rotates them by the lean about an axis taken from the
 * difference between body yaw and vehicle yaw.
 */
package com.evbeza.common.client;

import java.util.UUID;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Render-only rider compensation for Elphidran's GeoBone mount pose. */
public final class PalElphidranRiderPose {
    /** Rider render plan; not an entity type identifier. */
    public record Frame(UUID player, double lean, double vehicleYaw, double bodyYaw) {}
    /**
     * Per-thread, so frames from different threads never mix.
     */
    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();
    private PalElphidranRiderPose() {}

    static Frame begin(Frame frame) {
        Frame old = CURRENT.get();
        CURRENT.set(frame);
        return old;
    }

    static void end(Frame previous) {
        // Removing instead of storing null leaves no entry behind once the outermost frame ends.
        if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
    }

    public static boolean apply(PlayerModel<?> model, AbstractClientPlayer player) {
        Frame frame = CURRENT.get();
        if (frame == null || !frame.player.equals(player.m_20148_())) return false;
        double delta = Math.toRadians(frame.bodyYaw - frame.vehicleYaw);
        // The angle is the negated lean, and the axis lies in the X/Z plane at the yaw difference.
        // Equal yaws give delta 0 and axis (-1, 0, 0).
        Quaternionf counter = new Quaternionf().rotationAxis((float) -Math.toRadians(frame.lean),
                (float) -Math.cos(delta), 0F, (float) -Math.sin(delta));
        // f_104203_ of f_102808_ is limited to ±60 degrees before it is compensated.
        model.f_102808_.f_104203_ = Math.max((float) Math.toRadians(-60D),
                Math.min((float) Math.toRadians(60D), model.f_102808_.f_104203_));
        model.f_102808_.m_104227_(0F, 0F, 0F);
        compensate(model.f_102808_, counter);
        model.f_102810_.m_104227_(0F, 0F, 0F);
        model.f_102810_.f_104203_ = model.f_102810_.f_104204_ = model.f_102810_.f_104205_ = 0F;
        model.f_102814_.f_104201_ = model.f_102813_.f_104201_ = 10.5F;
        model.f_102814_.f_104202_ = model.f_102813_.f_104202_ = 0F;
        model.f_102814_.f_104203_ = model.f_102813_.f_104203_ = (float) Math.toRadians(-75D);
        model.f_102814_.f_104204_ = (float) Math.toRadians(-38D);
        model.f_102813_.f_104204_ = (float) Math.toRadians(38D);
        model.f_102814_.f_104205_ = (float) Math.toRadians(-7D);
        model.f_102813_.f_104205_ = (float) Math.toRadians(7D);
        compensate(model.f_102814_, counter); compensate(model.f_102813_, counter);
        model.f_102812_.f_104203_ = model.f_102811_.f_104203_ = (float) Math.toRadians(-45D);
        compensate(model.f_102812_, counter); compensate(model.f_102811_, counter);
        // These copies run after every compensate call, so each m_104315_ call receives its
        // argument part's final values.
        model.f_102809_.m_104315_(model.f_102808_);
        model.f_103378_.m_104315_(model.f_102810_);
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103376_.m_104315_(model.f_102814_);
        model.f_103377_.m_104315_(model.f_102813_);
        return true;
    }

    private static void compensate(ModelPart part, Quaternionf counter) {
        // Puts the counter rotation in front of the part's own rotation, built from its Z, Y and X
        // angles, and then reads the combined rotation back as three angles.
        Quaternionf relative = new Quaternionf(counter)
                .mul(new Quaternionf().rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_));
        Vector3f angles = eulerZYX(new Matrix3f().set(relative));
        part.f_104203_ = angles.x; part.f_104204_ = angles.y; part.f_104205_ = angles.z;
    }

    private static Vector3f eulerZYX(Matrix3f matrix) {
        // Reads the Euler angles from the matrix. When horizontal is below 1e-6 the rotation is
        // near gimbal lock, so Z is fixed at 0 and X is solved from the other entries.
        double horizontal = Math.hypot(matrix.m00(), matrix.m01()), pitch = Math.atan2(-matrix.m02(), horizontal);
        return horizontal < 0.000001D
                ? new Vector3f((float) Math.atan2(-matrix.m21(), matrix.m11()), (float) pitch, 0F)
                : new Vector3f((float) Math.atan2(matrix.m12(), matrix.m22()), (float) pitch,
                (float) Math.atan2(matrix.m01(), matrix.m00()));
    }
}
