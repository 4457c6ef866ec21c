/*
 * Gives Spring an EnumConverter for any requested enum type, after first resolving the declaring
 * enum class from the target type.
 */
package com.e1c.g5rt.server.http.server.internal.server;

import com.e1c.annotations.Nonnull;

import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.ConverterFactory;

final class EnumConverterFactory implements ConverterFactory<String, Enum> {
    @Override
    public <T extends Enum> Converter<String, T> getConverter(@Nonnull Class<T> targetType) {
        Class<?> enumType = getEnumClass(targetType);
        return new EnumConverter(enumType);
    }

    private static Class<?> getEnumClass(Class<?> targetType) {
        // Special handling required for enum subclasses
        Class<?> enumType;
        // A constant with its own body has an anonymous subclass whose isEnum is false, so the
        // loop climbs through superclasses until it reaches the enum class or runs out.
        for (enumType = targetType; enumType != null && !enumType.isEnum(); enumType = enumType.getSuperclass()) {
            // Do nothing
        }
        if (enumType == null) {
            throw new IllegalArgumentException("The target type " + targetType.getName() + " does not refer to an enum");
        } else {
            return enumType;
        }
    }
}
