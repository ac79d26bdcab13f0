/*
 * Stand-in for the JDK interface java.security.acl.Group, removed in Java 14, which Jackrabbit 1.6.5
 * (document library) still uses. A java.* class cannot come from the class path: StartListener
 * defines this compiled interface in the bootstrap class loader at start.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

	boolean addMember(Principal user);

	boolean removeMember(Principal user);

	boolean isMember(Principal member);

	Enumeration<? extends Principal> members();
}
