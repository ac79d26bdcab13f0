// Stand-in for the missing outside code: only what this project uses.
package flex.messaging.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a getter: Excluded is never sent to the client; Transient is sent although it has no
 * setter. See AnnotatedBeanProxy.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FlexField {

	enum FlexFieldType {
		Excluded, Transient
	}

	FlexFieldType fieldType();
}
