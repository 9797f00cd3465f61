/*
 * Room calls these static converters to map Date fields to an integer column and back.
 */
package com.ixroren.android.converter;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Stores a Date as epoch milliseconds. Null stays null both ways.
 */
public class DateConverter {

    @TypeConverter
    public static Long fromDate(Date date) {
        // Converting the epoch itself, for example, gives 0.
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static Date toDate(Long millis) {
        return millis == null ? null : new Date(millis);
    }
}
