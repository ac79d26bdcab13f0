/*
 * Declares a WebDAV storage contract addressed by URI strings. It covers a begin call that takes
 * the main principal and a parameter table, an authentication check, commit and rollback, and
 * existence and type tests. It also covers creating folders and resources, writing and reading
 * content, dates, lengths, child names and removal.
 */
package ime.document.webdav;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Date;
import java.util.Hashtable;

public interface IWebdavStorage {

	public void begin(Principal pMainPrincipal, Hashtable pParameters) throws Exception;

	public void checkAuthentication() throws SecurityException;

	public void commit() throws IOException;

	public void rollback() throws IOException;

	public boolean objectExists(String pUri) throws IOException;

	public boolean isFolder(String pUri) throws IOException;

	public boolean isResource(String pUri) throws IOException;

	public void createFolder(String pUri) throws IOException;

	public void createResource(String pUri) throws IOException;

	public void setResourceContent(String pUri, InputStream pContent, String pContentType, String pCharacterEncoding)
			throws IOException;

	public Date getLastModified(String pUri) throws IOException;

	public Date getCreationDate(String pUri) throws IOException;

	public String[] getChildrenNames(String pFolderUri) throws IOException;

	public InputStream getResourceContent(String pUri) throws IOException;

	public long getResourceLength(String pUri) throws IOException;

	public void removeObject(String pUri) throws IOException;
	
}
