// Stand-in for Minecraft's Options (the settings and key mappings the mod reads).
package net.minecraft.client;

public class Options {
    public boolean f_92062_;
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", "key.keyboard.w", "key.categories.movement");
    public final KeyMapping f_92086_ = new KeyMapping("key.left", "key.keyboard.a", "key.categories.movement");
    public final KeyMapping f_92087_ = new KeyMapping("key.back", "key.keyboard.s", "key.categories.movement");
    public final KeyMapping f_92088_ = new KeyMapping("key.right", "key.keyboard.d", "key.categories.movement");
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", "key.keyboard.space", "key.categories.movement");
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", "key.keyboard.left.shift", "key.categories.movement");
    private final OptionInstance<Boolean> touchscreen = new OptionInstance<>("options.touchscreen", false);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    /**
     * Nothing here changes the camera type, so it stays first person, while Minecraft's options
     * let it be switched and saved.
     */
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Boolean> m_231828_() { return this.touchscreen; }

    public OptionInstance<ParticleStatus> m_231929_() { return this.particles; }

    public CameraType m_92176_() { return this.cameraType; }
}
