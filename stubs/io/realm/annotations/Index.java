// Stands in for Realm Java 3.x (in-memory): io.realm.annotations.Index. Kept at run time: the
// in-memory store allows distinct() only on indexed fields, as Realm 3.x does.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Index {
}
