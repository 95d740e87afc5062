package com.albeno.zjzmlp.listener;

/**
 * Told when a child view's value changes (quantity, express choice), so the page can recompute.
 */
public interface OnChangeListener {
    void onChange();
}
