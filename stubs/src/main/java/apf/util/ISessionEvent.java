// Stand-in for the missing outside framework: only what this project calls.
package apf.util;

/**
 * Told when EntityManagerUtil opens or closes the EntityManager of a thread.
 */
public interface ISessionEvent {

	void onSessionCreate();

	void onSessionClose();
}
