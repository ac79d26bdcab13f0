// Stand-in for the missing outside code: only what this project uses.
package flex.messaging.annotations;

/**
 * Marks a class whose getters carry FlexField; it is serialised by AnnotatedBeanProxy.
 */
public interface IAnnotatedProxy {
}
