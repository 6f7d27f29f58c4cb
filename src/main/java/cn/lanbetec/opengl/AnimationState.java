/*
 * Holds a zoom size and a last time value, both starting at zero.
 */
package cn.lanbetec.opengl;

public final class AnimationState
{
    /**
     * 缩放尺寸
     */
    private float zoom = 0;
    private long lastTime = 0;
}
