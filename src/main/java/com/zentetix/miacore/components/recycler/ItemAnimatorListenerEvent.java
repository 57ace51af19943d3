package com.zentetix.miacore.components.recycler;

/**
 * The last swipe event of a list (removed, pinned or unpinned row), kept until the item animator
 * reports that its animations have finished.
 */
public class ItemAnimatorListenerEvent {

    public enum Type {
        NONE,
        REMOVED,
        PINNED,
        UNPINNED
    }

    private Type type;
    private int position;
    private boolean left;

    public ItemAnimatorListenerEvent(Type type, int position, boolean left) {
        this.type = type;
        this.position = position;
        this.left = left;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isLeft() {
        return left;
    }

    public void setLeft(boolean left) {
        this.left = left;
    }
}
