/*
 * Room calls these to map SyncMode fields to an integer column and back.
 */
package com.ixroren.android.converter;

import androidx.room.TypeConverter;

import com.ixroren.android.util.OfflineSyncUtils.SyncMode;

/**
 * Stores a SyncMode as its ordinal: ONE_WAY is 0, TWO_WAY is 1. Null stays null both ways.
 */
public class SyncTypeConverter {

    @TypeConverter
    public static Integer fromSyncMode(SyncMode mode) {
        return mode == null ? null : mode.ordinal();
    }

    @TypeConverter
    public static SyncMode toSyncMode(Integer value) {
        // A stored number outside the enum's ordinals throws ArrayIndexOutOfBoundsException.
        // Reordering the enum constants changes what existing rows mean.
        return value == null ? null : SyncMode.values()[value];
    }
}
