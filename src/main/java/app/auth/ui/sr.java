/*
 * Declares deserialize, which takes a JsonValue, a target Type and a context.
 */
package app.auth.ui;

import java.lang.reflect.Type;

public interface sr {
    Object deserialize(JsonValue json, Type typeOfT, DeserializationContext ctx);
}
