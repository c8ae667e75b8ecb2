// Stand-in for Mojang's Window (a fixed-size window with a GUI scale; no real window is opened).
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle;
    private int width;
    private int height;
    private double guiScale;

    public Window(long handle, int width, int height, double guiScale) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long m_85439_() { return this.handle; }

    public double m_85449_() { return this.guiScale; }

    public int m_85445_() { return (int) Math.ceil(this.width / this.guiScale); }

    public int m_85446_() { return (int) Math.ceil(this.height / this.guiScale); }
}
