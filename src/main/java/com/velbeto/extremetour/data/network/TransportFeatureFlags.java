/*
 * Holds on/off switches for groups of endpoints in one static map that every caller shares. Reads
 * go through isEnabled, so a group counts as enabled only after setEnabled stored true for it.
 * clearAll puts every group back to disabled.
 */
package com.velbeto.extremetour.data.network;

import java.util.EnumMap;
import java.util.Map;

public final class TransportFeatureFlags {

    public enum EndpointGroup {
        PUBLIC_CACHE_READS,
        API_KEY_READS,
        BEARER_READS,
        MIXED_READS,
        HMAC_SECURITY,
        FORM_POST,
        CRITICAL_WRITES
    }

    /**
     * Absent keys mean disabled, so an empty map turns every group off.
     */
    public static final Map<EndpointGroup, Boolean> groupEnabled = new EnumMap<>(EndpointGroup.class);

    public static void setEnabled(EndpointGroup group, boolean enabled) {
        groupEnabled.put(group, enabled);
    }

    // Groups that were never set count as disabled.
    public static boolean isEnabled(EndpointGroup group) {
        Boolean value = groupEnabled.get(group);
        return value != null && value;
    }

    public static void clearAll() {
        groupEnabled.clear();
    }
}
