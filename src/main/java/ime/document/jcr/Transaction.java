/*
 * Runs one XA branch of a Jackrabbit session under a fresh Xid. Call start, do the repository
 * work, then end and commit, or rollback on failure.
 */
package ime.document.jcr;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.jackrabbit.api.XASession;

public class Transaction {
	XAResource xares = null;
	Xid xid = null;
	public Transaction(XASession sess)
	{
		xares = sess.getXAResource();
		xid = XidFactory.createXid();
	}
	/**
	 * Errors from start and end are only printed, so a failure there surfaces later, at commit.
	 */
	public void start()
	{
		try {
			xares.start(xid, XAResource.TMNOFLAGS);
		} catch (XAException e) {
			e.printStackTrace();
		}
	}
	public void end()
	{
		try {
			xares.end(xid, XAResource.TMSUCCESS);
		} catch (XAException e) {
			e.printStackTrace();
		}
	}
	/**
	 * commit is called only when prepare returns XA_OK. Any other vote, such as XA_RDONLY, ends
	 * without committing and without an error.
	 */
	public void commit() throws XAException{
		try {
			if (xares.prepare(xid)==XAResource.XA_OK) {
			    xares.commit(xid, false);
			}
		} catch (XAException e) {
			e.printStackTrace();
			throw e;
		}
	}
	public void rollback(){
		try {
			xares.rollback(xid);
		} catch (XAException e) {
			e.printStackTrace();
		}
	}
}
