// Replacement of the maker's geometry kernel (not available): holds only what the loader calls.
package com.welvorix.gm3d.core;

import java.awt.Color;
import java.util.Objects;

/**
 * How a solid is drawn: colour, alpha, diffuse colour, shininess and face culling, plus a priority
 * that decides which appearance a solid keeps. Two appearances are equal when they are drawn alike
 * (the priority is not compared).
 */
public class Appearance {

    /**
     * Which faces are not drawn.
     */
    public enum FaceCullingMode {
        /** Both sides are drawn. */
        Off,
        /** Back faces are not drawn. */
        Back,
        /** Front faces are not drawn. */
        Front
    }

    private final Color color;
    private float alpha = 1f;
    private Color diffuseColor;
    private float shininess;
    private int priority;
    private FaceCullingMode faceCullMode = FaceCullingMode.Back;

    /**
     * @param color the colour
     */
    public Appearance(Color color) {
        this.color = color;
    }

    /**
     * @return the colour
     */
    public Color getColor() {
        return color;
    }

    /**
     * @return the alpha (1 = opaque, the default)
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * @param alpha the alpha (1 = opaque)
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * @param diffuseColor the diffuse colour
     */
    public void setDiffuseColor(Color diffuseColor) {
        this.diffuseColor = diffuseColor;
    }

    /**
     * @param shininess the shininess
     */
    public void setShininess(float shininess) {
        this.shininess = shininess;
    }

    /**
     * @return the priority (0 by default)
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @param priority the priority
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * @param faceCullMode which faces are not drawn ({@link FaceCullingMode#Back} by default)
     */
    public void setFaceCullMode(FaceCullingMode faceCullMode) {
        this.faceCullMode = faceCullMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Appearance)) {
            return false;
        }
        Appearance a = (Appearance) o;
        return Objects.equals(color, a.color) && Float.compare(alpha, a.alpha) == 0
                && Objects.equals(diffuseColor, a.diffuseColor) && Float.compare(shininess, a.shininess) == 0
                && faceCullMode == a.faceCullMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, alpha, diffuseColor, shininess, faceCullMode);
    }

    @Override
    public String toString() {
        return "Appearance[" + color + ", alpha=" + alpha + "]";
    }
}
