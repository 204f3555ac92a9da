/*
 * Declares one callback, onChanged, taking no arguments and returning nothing.
 */
package net.vallara.goldeneye.config;

public interface AcbConfigChangeListener {
    void onChanged();
}
