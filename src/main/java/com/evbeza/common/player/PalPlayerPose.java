/*
 * Poses the client-side player model and its render root for dodge, climb and throw animations,
 * choosing one by priority each frame. apply first lets PalElphidranRiderPose claim the model,
 * then tries a dodge, then a climb, then a throw, and stops at the first one found.
 * applyRootTransform adds the matching whole-body turn and offset to the PoseStack, and
 * applyFirstPerson moves the held item during a throw. Climb state is kept per player UUID in a
 * static map so a short cancel pose can play after the climb visual ends; the map is emptied
 * whenever the client's world reference changes.
 */
package com.evbeza.common.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.evbeza.common.client.PalElphidranRiderPose;
import com.evbeza.common.player.climb.PalClimbClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

public final class PalPlayerPose {
   /**
    * Keyframe times for the throw curves; every THROW_ARM_* and THROW_ITEM_* array must have this
    * length, since sample indexes times and values by the same i.
    */
   private static final float[] THROW_TIME = new float[]{0.0F, 0.08F, 0.18F, 0.32F, 0.5F};
   private static final float[] THROW_ARM_X = new float[]{0.0F, -24.0F, -16.0F, -5.0F, 0.0F};
   private static final float[] THROW_ARM_Y = new float[]{0.0F, 8.0F, 3.0F, 0.0F, 0.0F};
   private static final float[] THROW_ARM_Z = new float[]{0.0F, -6.0F, -3.0F, 0.0F, 0.0F};
   private static final float[] THROW_ITEM_X = new float[]{0.0F, -16.0F, -10.0F, -3.0F, 0.0F};
   private static final float[] THROW_ITEM_Y = new float[]{0.0F, 9.0F, 3.0F, 0.0F, 0.0F};
   private static final float[] THROW_ITEM_Z = new float[]{0.0F, -8.0F, -3.0F, 0.0F, 0.0F};
   /**
    * Separate time base for the first-person item offset; its two value arrays must match its
    * length of 4.
    */
   private static final float[] THROW_MOVE_TIME = new float[]{0.0F, 0.08F, 0.25F, 0.5F};
   private static final float[] THROW_MOVE_Y = new float[]{0.0F, 0.6F, 0.0F, 0.0F};
   private static final float[] THROW_MOVE_Z = new float[]{0.0F, -1.2F, 0.0F, 0.0F};
   /**
    * Vertical root offsets read by dodgeRootY at 120 entries per second; the 73 entries span 0.6
    * s, and each value is divided by 16 before translating.
    */
   private static final float[] DODGE_ROOT_Y = new float[]{
      0.0F,
      0.3078F,
      0.4407F,
      0.3988F,
      0.1846F,
      -0.197F,
      -0.7383F,
      -1.4297F,
      -1.5474F,
      -1.3625F,
      -0.6761F,
      0.5897F,
      1.8544F,
      3.1015F,
      4.315F,
      6.3526F,
      8.5762F,
      10.6952F,
      13.0524F,
      15.3977F,
      17.5502F,
      19.4821F,
      21.1683F,
      23.0648F,
      25.2154F,
      27.046F,
      28.5331F,
      29.6574F,
      30.4043F,
      30.7641F,
      30.7323F,
      30.3092F,
      29.5003F,
      28.3161F,
      26.7719F,
      24.8876F,
      22.6877F,
      20.883F,
      19.1558F,
      17.1872F,
      15.0027F,
      12.6304F,
      10.9436F,
      9.8548F,
      8.6448F,
      7.3295F,
      5.9258F,
      4.4518F,
      2.9267F,
      1.3702F,
      0.1008F,
      -1.0215F,
      -2.1241F,
      -3.1806F,
      -4.1625F,
      -5.1223F,
      -6.0489F,
      -6.08F,
      -4.7725F,
      -3.4841F,
      -2.2632F,
      -1.1534F,
      -0.1929F,
      0.2487F,
      0.3929F,
      0.4953F,
      0.5551F,
      0.5718F,
      0.5449F,
      0.4743F,
      0.3599F,
      0.2017F,
      0.0F
   };

   /**
    * Heading, world tick when a non-idle climb visual was last seen, and the tick the cancel pose
    * began, or -1 while none has begun.
    */
   private record LastClimb(float heading, long lastSeen, long cancelStartedAt) {
   }

   private static final Map<UUID, LastClimb> CLIMB_HISTORY = new HashMap<>();
   /**
    * World that CLIMB_HISTORY belongs to, compared by identity in climb so records from a previous
    * world are dropped.
    */
   private static Object historyWorld;

   private PalPlayerPose() {
   }

   public static void apply(PlayerModel<?> model, AbstractClientPlayer player, float partialTick) {
      // A true return means the rider pose owns the model this frame, so nothing below runs.
      if (PalElphidranRiderPose.apply(model, player)) {
         return;
      }

      PalDodgePose.Visual dodge = PalDodgePose.visual(player.m_20148_());
      if (dodge != null) {
         // Dropping the climb record here keeps a cancel pose from playing once the dodge ends.
         CLIMB_HISTORY.remove(player.m_20148_());
         // age plus partialTick over 20 gives seconds; throws use the same conversion.
         dodge(model, (dodge.age() + partialTick) / 20.0F);
         syncOverlays(model);
         return;
      }

      PalClimbClient.Visual climb = climb(player);
      if (climb != null) {
         switch (climb.phase()) {
            case "wall", "corner" -> {
               // A corner always uses the move cycle; on a wall it is used only when m_82556_ of
               // the player's m_20184_() exceeds 0.0025.
               boolean moving = climb.phase().equals("corner") || player.m_20184_().m_82556_() > 0.0025;
               if (moving) {
                  move(model, player.f_19797_ / 20.0F);
               } else {
                  hold(model, player.f_19797_ / 20.0F);
               }
            }
            case "mantle" -> mantle(model, climb.mantleProgress());
            case "cancel" -> cancel(model);
            // Unknown phases return before syncOverlays and before the throw check, leaving the
            // model as it was.
            default -> {
               return;
            }
         }
         syncOverlays(model);
         return;
      }

      // Reached only with no dodge and no climb or cancel visual, so a throw never layers on those
      // poses.
      PalThrowPose.Visual throwPose = PalThrowPose.visual(player.m_20148_());
      if (throwPose != null) {
         throwArm(model, (throwPose.age() + partialTick) / 20.0F, throwPose.leftHand());
         syncOverlays(model);
      }
   }

   public static void applyRootTransform(PoseStack poseStack, AbstractClientPlayer player, float partialTick) {
      // Yaw mixed between the two body-yaw fields by partialTick; both heading deltas below are
      // measured from it.
      float yaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
      PalDodgePose.Visual dodge = PalDodgePose.visual(player.m_20148_());
      if (dodge != null) {
         float seconds = (dodge.age() + partialTick) / 20.0F;
         // The body is turned by the wrapped delta toward the dodge heading, faded in over the
         // first 0.06 s and out over the last 0.08 s before 0.6 s; at 0.3 s both ratios exceed 1,
         // so with bounds 0 and 1 the full delta applies.
         float headingDelta = Mth.m_14177_(yaw - dodge.heading());
         float blendIn = Mth.m_14036_(seconds / 0.06F, 0.0F, 1.0F);
         float blendOut = Mth.m_14036_((0.6F - seconds) / 0.08F, 0.0F, 1.0F);
         poseStack.m_252781_(Axis.f_252436_.m_252977_(headingDelta * Math.min(blendIn, blendOut)));

         // One 360-degree turn spread from 0.06 s to 0.52 s; at 0.29 s the ratio is 0.5, giving
         // 180 degrees. The lateral offset feeds that angle to the same function sinDegrees uses,
         // scaled by 0.875.
         float roll = Mth.m_14036_((seconds - 0.06F) / 0.46F, 0.0F, 1.0F);
         float degrees = 360.0F * roll;
         float lateral = 0.875F * Mth.m_14031_(degrees * 0.017453292F);
         poseStack.m_85837_(0.0, dodgeRootY(seconds) / 16.0, lateral);
         poseStack.m_252781_(Axis.f_252529_.m_252977_(degrees));
         return;
      }

      PalClimbClient.Visual climb = climb(player);
      // The idle phase leaves the root alone; the cancel visual built by climb passes and keeps
      // the stored heading.
      if (climb != null && !climb.phase().equals("idle")) {
         poseStack.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14177_(yaw - climb.heading())));
      }
   }

   private static void hold(PlayerModel<?> model, float time) {
      // Slow cycle: at time 1.0 the phase has advanced 108 degrees, so one cycle takes about 3.33
      // time units.
      float pulse = sinDegrees(time * 108.0F);
      model.f_102810_.f_104203_ = rad(5.0F + pulse);
      model.f_102810_.f_104205_ = rad(1.2F * pulse);
      model.f_102808_.f_104203_ = rad(-13.0F + 1.5F * pulse);
      model.f_102808_.f_104204_ = rad(2.0F * pulse);
      model.f_102812_.f_104203_ = rad(-168.0F - 2.0F * pulse);
      model.f_102812_.f_104205_ = rad(-11.0F);
      model.f_102811_.f_104203_ = rad(-154.0F + 2.0F * pulse);
      model.f_102811_.f_104205_ = rad(11.0F);
      model.f_102814_.f_104203_ = rad(-18.0F);
      model.f_102814_.f_104205_ = rad(-6.0F);
      model.f_102813_.f_104203_ = rad(-10.0F);
      model.f_102813_.f_104205_ = rad(6.0F);
   }

   private static void move(PlayerModel<?> model, float time) {
      // Faster cycle at 414 degrees per time unit, about 0.87 units per stride; paired limbs take
      // opposite signs of step so they alternate.
      float step = sinDegrees(time * 414.0F);
      model.f_102810_.f_104203_ = rad(6.0F);
      model.f_102810_.f_104204_ = rad(3.0F * step);
      model.f_102810_.f_104205_ = rad(2.5F * step);
      model.f_102808_.f_104203_ = rad(-13.0F + 2.0F * step);
      model.f_102808_.f_104204_ = rad(3.0F * step);
      model.f_102808_.f_104205_ = rad(-1.5F * step);
      model.f_102812_.f_104203_ = rad(-156.0F - 16.0F * step);
      model.f_102812_.f_104205_ = rad(-10.0F - 3.0F * step);
      model.f_102811_.f_104203_ = rad(-156.0F + 16.0F * step);
      model.f_102811_.f_104205_ = rad(10.0F + 3.0F * step);
      model.f_102814_.f_104203_ = rad(-14.0F + 6.0F * step);
      model.f_102814_.f_104205_ = rad(-5.0F - 2.0F * step);
      model.f_102813_.f_104203_ = rad(-14.0F - 6.0F * step);
      model.f_102813_.f_104205_ = rad(5.0F + 2.0F * step);
   }

   private static void mantle(PlayerModel<?> model, float progress) {
      // ascend is progress/0.6 and settle is (progress-0.6)/0.4, each given bounds 0 and 1; the
      // inner m_14179_ mixes hold's base angle toward the pull-up angle by ascend, and the outer
      // mixes that toward 0 by settle. At progress 0.8 the raw ratios are 1.33 and 0.5.
      float ascend = Mth.m_14036_(progress / 0.6F, 0.0F, 1.0F);
      float settle = Mth.m_14036_((progress - 0.6F) / 0.4F, 0.0F, 1.0F);
      model.f_102810_.f_104203_ = rad(Mth.m_14179_(settle, Mth.m_14179_(ascend, 6.0F, 22.0F), 0.0F));
      model.f_102808_.f_104203_ = rad(Mth.m_14179_(ascend, -13.0F, 3.0F));
      model.f_102812_.f_104203_ = rad(Mth.m_14179_(settle, Mth.m_14179_(ascend, -168.0F, -110.0F), 0.0F));
      model.f_102812_.f_104205_ = rad(Mth.m_14179_(settle, Mth.m_14179_(ascend, -11.0F, -4.0F), 0.0F));
      model.f_102811_.f_104203_ = rad(Mth.m_14179_(settle, Mth.m_14179_(ascend, -154.0F, -118.0F), 0.0F));
      model.f_102811_.f_104205_ = rad(Mth.m_14179_(settle, Mth.m_14179_(ascend, 11.0F, 4.0F), 0.0F));
      model.f_102814_.f_104203_ = rad(Mth.m_14179_(settle, Mth.m_14179_(ascend, -18.0F, -55.0F), 0.0F));
      // The head and these two angles use ascend only, so they do not move toward zero during
      // settle.
      model.f_102814_.f_104205_ = rad(Mth.m_14179_(ascend, -6.0F, 0.0F));
      model.f_102813_.f_104203_ = rad(Mth.m_14179_(settle, Mth.m_14179_(ascend, -10.0F, -42.0F), 0.0F));
      model.f_102813_.f_104205_ = rad(Mth.m_14179_(ascend, 6.0F, 0.0F));
   }

   private static void dodge(PlayerModel<?> model, float seconds) {
      // Fades in over 0.08 s and out over the last 0.16 s before 0.6 s; at 0.04 s the ratios are
      // 0.5 and 3.5, so weight is 0.5 and each arm's first angle is -47.5 degrees.
      float weight = Math.min(Mth.m_14036_(seconds / 0.08F, 0.0F, 1.0F), Mth.m_14036_((0.6F - seconds) / 0.16F, 0.0F, 1.0F));
      model.f_102810_.f_104203_ = 0.0F;
      model.f_102808_.f_104203_ = rad(25.0F * weight);
      model.f_102808_.f_104204_ = 0.0F;
      model.f_102812_.f_104203_ = rad(-95.0F * weight);
      model.f_102812_.f_104205_ = rad(-15.0F * weight);
      model.f_102811_.f_104203_ = rad(-95.0F * weight);
      model.f_102811_.f_104205_ = rad(15.0F * weight);
      model.f_102814_.f_104203_ = rad(-65.0F * weight);
      model.f_102814_.f_104205_ = rad(-6.0F * weight);
      model.f_102813_.f_104203_ = rad(-65.0F * weight);
      model.f_102813_.f_104205_ = rad(6.0F * weight);
   }

   /**
    * Fixed pose with no time input; it shows only while climb keeps returning the cancel visual.
    */
   private static void cancel(PlayerModel<?> model) {
      model.f_102810_.f_104203_ = rad(-4.0F);
      model.f_102808_.f_104203_ = rad(-4.0F);
      model.f_102812_.f_104203_ = rad(-70.0F);
      model.f_102812_.f_104205_ = rad(-28.0F);
      model.f_102811_.f_104203_ = rad(-70.0F);
      model.f_102811_.f_104205_ = rad(28.0F);
      model.f_102814_.f_104203_ = rad(4.0F);
      model.f_102814_.f_104205_ = rad(-10.0F);
      model.f_102813_.f_104203_ = rad(4.0F);
      model.f_102813_.f_104205_ = rad(10.0F);
   }

   private static void throwArm(PlayerModel<?> model, float seconds, boolean leftHand) {
      float x = sample(seconds, THROW_TIME, THROW_ARM_X);
      float y = sample(seconds, THROW_TIME, THROW_ARM_Y);
      float z = sample(seconds, THROW_TIME, THROW_ARM_Z);
      ModelPart hand = leftHand ? model.f_102812_ : model.f_102811_;
      // Adds to angles already set on the model instead of replacing them; y and z are negated for
      // the left hand to mirror the motion.
      hand.f_104203_ += rad(x);
      hand.f_104204_ += rad(leftHand ? -y : y);
      hand.f_104205_ += rad(leftHand ? -z : z);
   }

   public static void applyFirstPerson(PoseStack poseStack, AbstractClientPlayer player, InteractionHand hand, float partialTick) {
      PalThrowPose.Visual throwPose = PalThrowPose.visual(player.m_20148_());
      if (throwPose == null) {
         return;
      }
      // The hand counts as left when it is the main hand and m_5737_() is LEFT, or the off hand
      // and it is RIGHT; only the hand that threw is moved.
      boolean leftHand = hand == InteractionHand.MAIN_HAND ? player.m_5737_() == HumanoidArm.LEFT : player.m_5737_() == HumanoidArm.RIGHT;
      if (leftHand != throwPose.leftHand()) {
         return;
      }
      float seconds = (throwPose.age() + partialTick) / 20.0F;
      float x = sample(seconds, THROW_TIME, THROW_ITEM_X);
      float y = sample(seconds, THROW_TIME, THROW_ITEM_Y);
      float z = sample(seconds, THROW_TIME, THROW_ITEM_Z);
      float moveY = sample(seconds, THROW_MOVE_TIME, THROW_MOVE_Y);
      float moveZ = sample(seconds, THROW_MOVE_TIME, THROW_MOVE_Z);
      // Translating before the rotations keeps the offset independent of the rotation angles.
      poseStack.m_85837_(0.0, moveY / 16.0, moveZ / 16.0);
      poseStack.m_252781_(Axis.f_252529_.m_252977_(x));
      poseStack.m_252781_(Axis.f_252436_.m_252977_(leftHand ? -y : y));
      poseStack.m_252781_(Axis.f_252403_.m_252977_(leftHand ? -z : z));
   }

   private static float sample(float t, float[] times, float[] values) {
      // Before the first key the first value is returned, past the last key the last; between keys
      // the bracketing values are mixed by the fraction of the interval. For t 0.13 on THROW_TIME
      // the pair is 0.08 and 0.18, fraction 0.5, mixing -24 and -16 of THROW_ARM_X.
      if (t <= times[0]) {
         return values[0];
      }
      for (int i = 1; i < times.length; i++) {
         if (t <= times[i]) {
            return Mth.m_14179_((t - times[i - 1]) / (times[i] - times[i - 1]), values[i - 1], values[i]);
         }
      }
      return values[values.length - 1];
   }

   private static float dodgeRootY(float seconds) {
      // frame is seconds times 120 with bounds 0 and 72; at 0.25 s frame is exactly 30, so the
      // fraction 0 selects entry 30, 30.7323.
      float frame = Mth.m_14036_(seconds * 120.0F, 0.0F, DODGE_ROOT_Y.length - 1.0F);
      int lower = (int) frame;
      // Capped so the final frame does not read past the array end.
      int upper = Math.min(lower + 1, DODGE_ROOT_Y.length - 1);
      return Mth.m_14179_(frame - lower, DODGE_ROOT_Y[lower], DODGE_ROOT_Y[upper]);
   }

   private static PalClimbClient.Visual climb(AbstractClientPlayer player) {
      Minecraft client = Minecraft.m_91087_();
      // Any world change, including to null, clears stale records.
      if (historyWorld != client.f_91073_) {
         historyWorld = client.f_91073_;
         CLIMB_HISTORY.clear();
      }
      UUID id = player.m_20148_();
      PalClimbClient.Visual visual = PalClimbClient.visual(id);
      // A live climb refreshes the record with the current tick and resets any pending cancel to
      // -1.
      if (visual != null && !visual.phase().equals("idle")) {
         CLIMB_HISTORY.put(id, new LastClimb(visual.heading(), client.f_91073_.m_46467_(), -1L));
         return visual;
      }

      LastClimb last = CLIMB_HISTORY.get(id);
      if (last == null || client.f_91073_ == null) {
         return null;
      }

      long now = client.f_91073_.m_46467_();
      // A record whose climb stopped more than 6 ticks ago without a cancel having started is
      // discarded.
      if (last.cancelStartedAt < 0L && now - last.lastSeen > 6L) {
         CLIMB_HISTORY.remove(id);
         return null;
      }

      // The first call after the climb ends stamps the cancel start and later calls keep it.
      // Example: last seen at tick 100, idle at 103, so the cancel is returned at ticks 103 to 105
      // and the record is removed at 106.
      long cancelStartedAt = last.cancelStartedAt < 0L ? now : last.cancelStartedAt;

      if (now - cancelStartedAt >= 3L) {
         CLIMB_HISTORY.remove(id);
         return null;
      }
      CLIMB_HISTORY.put(id, new LastClimb(last.heading, last.lastSeen, cancelStartedAt));
      // Reuses the stored heading so applyRootTransform keeps the body turned as during the climb.
      return new PalClimbClient.Visual("cancel", last.heading, 0.0F);
   }

   private static void syncOverlays(PlayerModel<?> model) {
      // Each paired part receives the posed part through m_104315_; every branch of apply that
      // poses the model calls this afterwards.
      model.f_102809_.m_104315_(model.f_102808_);
      model.f_103378_.m_104315_(model.f_102810_);
      model.f_103374_.m_104315_(model.f_102812_);
      model.f_103375_.m_104315_(model.f_102811_);
      model.f_103376_.m_104315_(model.f_102814_);
      model.f_103377_.m_104315_(model.f_102813_);
   }

   private static float rad(float degrees) {
      // 0.017453292 is pi/180, turning degrees into radians.
      return degrees * 0.017453292F;
   }

   private static float sinDegrees(float degrees) {
      return Mth.m_14031_(rad(degrees));
   }
}
