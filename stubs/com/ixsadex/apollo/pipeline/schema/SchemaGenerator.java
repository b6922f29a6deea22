// Stand-in for the platform (host): a form's schema from a config class, the public fields of a new instance.
package com.ixsadex.apollo.pipeline.schema;

import java.lang.reflect.Field;
import java.util.*;

public class SchemaGenerator {
    public static ObjectType processObject(Class<?> type) {
        try {
            Object config = type.getDeclaredConstructor().newInstance();
            Map<String, Object> properties = new LinkedHashMap<>();
            for (Field field : type.getFields())
                properties.put(field.getName(), field.get(config));
            return new ObjectType(properties);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
