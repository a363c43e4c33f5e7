// Stands in for Realm Java 3.x (in-memory): io.realm.annotations.PrimaryKey. Kept at run time so the
// in-memory store can find the key field by reflection (copyToRealmOrUpdate replaces by it).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
