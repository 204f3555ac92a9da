/*
 * Defines a config contract with three parts: change-listener registration, a request trigger with
 * a force flag, and typed lookups addressed by a varargs key path. The opt variants take their
 * default as the first parameter because a varargs path must come last. It also exposes a user
 * info bundle and an arbitrary extra-data store keyed by string.
 */
package net.vallara.goldeneye.config;

import android.os.Bundle;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IAcbConfig {
    void addAcbAdConfigChangeListener(AcbConfigChangeListener configChangeListener);

    void removeAcbAdConfigChangeListener(AcbConfigChangeListener configChangeListener);

    void requestAdConfig(boolean forceRequest);

    Bundle getUserInfo();

    Object getExtraData(String extKey);

    void putExtraData(String extKey, Object extValue);

    boolean exists(String... path);

    int getInteger(String... path);

    float getFloat(String... path);

    boolean getBoolean(String... path);

    String getString(String... path);

    List<?> getList(String... path);

    Map<String, ?> getMap(String... path);

    Date getDate(String... path);

    int optInteger(int defaultValue, String... path);

    float optFloat(float defaultValue, String... path);

    boolean optBoolean(boolean defaultValue, String... path);

    String optString(String defaultValue, String... path);

    Date optDate(Date defaultValue, String... path);
}
