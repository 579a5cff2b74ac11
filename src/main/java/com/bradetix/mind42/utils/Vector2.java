/*
 * Holds x and y as public fields. set, add, substract and zero each change this instance and
 * return nothing.
 */
package com.bradetix.mind42.utils;

/**
 * A mutable 2D vector of floats, changed in place so the render loop allocates nothing.
 */
public class Vector2 {

    public float x;

    public float y;

    public Vector2() {
    }

    /**
     * Both components get the same value, so Vector2(1.5f) is (1.5, 1.5).
     */
    public Vector2(float value) {
        set(value, value);
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(Vector2 other) {
        set(other.x, other.y);
    }

    public void add(float x, float y) {
        this.x += x;
        this.y += y;
    }

    /**
     * Subtracts from this vector, so (5, 3) minus (2, 1) leaves (3, 2).
     */
    public void substract(float x, float y) {
        this.x -= x;
        this.y -= y;
    }

    public void substract(Vector2 other) {
        substract(other.x, other.y);
    }

    public void zero() {
        set(0, 0);
    }
}
