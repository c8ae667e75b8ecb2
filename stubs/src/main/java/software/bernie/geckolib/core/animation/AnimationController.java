// Stand-in for GeckoLib's AnimationController (records the requested clips and runs a plain
// transition -> running -> loop/next/hold/stop clock; no bone interpolation).
package software.bernie.geckolib.core.animation;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoModel;
import software.bernie.geckolib.core.keyframe.event.SoundKeyframeEvent;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.core.state.BoneSnapshot;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected Queue<AnimationProcessor.QueuedAnimation> animationQueue = new LinkedList<>();
    protected boolean needsAnimationReload = false;
    protected boolean shouldResetTick = false;
    protected boolean justStopped = true;
    protected boolean justStartedTransition = false;
    protected SoundKeyframeHandler<T> soundKeyframeHandler;
    protected RawAnimation currentRawAnimation;
    protected AnimationProcessor.QueuedAnimation currentAnimation;
    protected int transitionLength;
    protected State animationState = State.STOPPED;
    protected double tickOffset;
    /**
     * Stays 1, since nothing here changes it; GeckoLib lets the speed be set per controller.
     */
    protected double animationSpeed = 1;
    protected CoreGeoModel<T> lastModel;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = handler;
    }

    public State getAnimationState() {
        return animationState;
    }

    /**
     * The handler is stored but never called, since no keyframes are read here; GeckoLib calls it
     * for each sound keyframe reached.
     */
    public AnimationController<T> setSoundKeyframeHandler(SoundKeyframeHandler<T> handler) {
        this.soundKeyframeHandler = handler;
        return this;
    }

    public AnimationController<T> transitionLength(int ticks) {
        this.transitionLength = ticks;
        return this;
    }

    /** The next setAnimation call rebuilds the queue even for the same RawAnimation. */
    public void forceAnimationReset() {
        this.needsAnimationReload = true;
    }

    /** Stops the controller; the next requested animation starts afresh. */
    public void stop() {
        this.animationState = State.STOPPED;
        this.currentRawAnimation = null;
        this.currentAnimation = null;
        this.animationQueue.clear();
        this.justStopped = true;
    }

    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (!needsAnimationReload && rawAnimation.equals(currentRawAnimation)) return;
        Queue<AnimationProcessor.QueuedAnimation> queue = buildQueue(rawAnimation);
        if (queue.isEmpty()) {
            stop();
            return;
        }
        this.animationQueue = queue;
        this.currentRawAnimation = rawAnimation;
        this.shouldResetTick = true;
        this.animationState = State.TRANSITIONING;
        this.justStartedTransition = true;
        this.needsAnimationReload = false;
    }

    /**
     * Each stage becomes a clip from the last model seen; without a model (server side) the clip
     * is only recorded by name, with an unbounded length.
     */
    protected Queue<AnimationProcessor.QueuedAnimation> buildQueue(RawAnimation rawAnimation) {
        Queue<AnimationProcessor.QueuedAnimation> queue = new LinkedList<>();
        for (RawAnimation.Stage stage : rawAnimation.getAnimationStages()) {
            Animation clip;
            if (RawAnimation.Stage.WAIT.equals(stage.animationName())) {
                clip = Animation.generateWaitAnimation(stage.additionalTicks());
            } else if (lastModel == null) {
                clip = new Animation(stage.animationName(), Double.POSITIVE_INFINITY, stage.loopType());
            } else {
                clip = lastModel.getAnimation(animatable, stage.animationName());
                // A clip the model lacks is skipped and the remaining stages still queue, whereas
                // GeckoLib logs an error and drops the whole queue.
                if (clip == null) continue;
            }
            Animation.LoopType loop = stage.loopType() == Animation.LoopType.DEFAULT ? clip.loopType() : stage.loopType();
            queue.add(new AnimationProcessor.QueuedAnimation(clip, loop));
        }
        return queue;
    }

    /** Runs the handler for this frame and moves the clock; seekTime is in ticks. */
    public void process(CoreGeoModel<T> model, AnimationState<T> state, Map<String, CoreGeoBone> bones,
                        Map<String, BoneSnapshot> snapshots, double seekTime, boolean crashWhenCantFindBone) {
        this.lastModel = model;
        state.withController(this);
        PlayState playState = stateHandler.handle(state);
        if (playState == PlayState.STOP) {
            stop();
            return;
        }
        if (currentAnimation == null && animationQueue.isEmpty()) {
            animationState = State.STOPPED;
            justStopped = true;
            return;
        }
        double tick = adjustTick(seekTime);
        if (animationState == State.TRANSITIONING) {
            if (justStartedTransition) {
                justStartedTransition = false;
                justStopped = false;
                currentAnimation = animationQueue.poll();
                for (CoreGeoBone bone : bones.values()) snapshots.put(bone.getName(), new BoneSnapshot(bone));
            }
            // During the transition only the clock runs; GeckoLib also blends each bone from its
            // snapshot toward the clip's first frame.
            if (tick >= transitionLength) {
                animationState = State.RUNNING;
                shouldResetTick = true;
                tick = adjustTick(seekTime);
            }
        }
        if (animationState == State.RUNNING && currentAnimation != null
                && tick >= currentAnimation.animation().length()) {
            if (currentAnimation.loopType() == Animation.LoopType.LOOP) {
                shouldResetTick = true;
                tick = adjustTick(seekTime);
            } else {
                AnimationProcessor.QueuedAnimation next = animationQueue.poll();
                if (next != null) {
                    currentAnimation = next;
                    shouldResetTick = true;
                    tick = adjustTick(seekTime);
                } else if (currentAnimation.loopType() == Animation.LoopType.HOLD_ON_LAST_FRAME) {
                    animationState = State.PAUSED;
                } else {
                    currentAnimation = null;
                    animationState = State.STOPPED;
                    justStopped = true;
                }
            }
        }
        state.animationTick = tick;
    }

    /** Ticks since the current clip (or transition) began, scaled by the animation speed. */
    protected double adjustTick(double tick) {
        if (shouldResetTick) {
            if (animationState != State.STOPPED) tickOffset = tick;
            shouldResetTick = false;
            return 0;
        }
        return Math.max(tick - tickOffset, 0) * animationSpeed;
    }

    public enum State {
        RUNNING,
        TRANSITIONING,
        PAUSED,
        STOPPED
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    @FunctionalInterface
    public interface SoundKeyframeHandler<A extends GeoAnimatable> {
        void handle(SoundKeyframeEvent<A> event);
    }
}
