// Stand-in for Minecraft's OptionInstance (one option value with get and set).
package net.minecraft.client;

public class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T value) {
        this.key = key;
        this.value = value;
    }

    /**
     * This stub has no setter, unlike the game's OptionInstance, which also has set.
     */
    public T m_231551_() { return this.value; }
}
