/*
 * Builds a new IWebdavStorage per call by reflecting on the configured class's no-argument
 * constructor.
 */
package ime.document.webdav;

public class WebdavStoreFactory {
	
	private Class fImplementation;

	public WebdavStoreFactory(Class pImplementation) {
		fImplementation = pImplementation;
	}

	public IWebdavStorage getStore() throws InstantiationException, IllegalAccessException {
		return (IWebdavStorage)fImplementation.newInstance();
	}

}
