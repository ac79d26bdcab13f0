// Stand-in for the missing outside code: only what this project uses.
package flex.messaging.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class the remote client receives as a typed object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FlexClass {

	enum FlexClassType {
		RemoteObject
	}

	FlexClassType classType();
}
