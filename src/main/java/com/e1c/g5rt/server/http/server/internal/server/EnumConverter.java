/*
 * Converts a string to a constant of one enum type by name, ignoring case and surrounding
 * whitespace; unknown or empty input gives null.
 */
package com.e1c.g5rt.server.http.server.internal.server;

import com.e1c.annotations.Nullable;

import java.util.EnumSet;

import org.springframework.core.convert.converter.Converter;

final class EnumConverter<T extends Enum<T>> implements Converter<String, T> {

    private final EnumSet<T> values;

    EnumConverter(Class<T> enumType) {
        values = EnumSet.allOf(enumType);
    }

    @Nullable
    public T parse(String source) {
        if (source.isEmpty()) {
            return null;
        }
        // Trimming before the lookup makes " high " match HIGH; a blank string trims to empty and
        // matches nothing.
        String str = source.trim();

        // Case-insensitive lookup by constant name
        for (T value : values) {
            if (value.name().equalsIgnoreCase(str)) {
                return value;
            }
        }

        return null;
    }

    @Override
    @Nullable
    public T convert(String source) {
        return parse(source);
    }
}
