package ime.core.query;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.dom4j.Element;

/**
 * SQL Server: XmlQuery's SQL is used as it is. Paging goes through Hibernate's setFirstResult and
 * setMaxResults, which the configured dialect turns into the database's own form.
 */
public class SQLServerXmlQuery extends XmlQuery {

	public SQLServerXmlQuery(EntityManager handler, Element root, List<Map<String, String>> listParam, Map<String, String> props) throws Exception {
		super(handler, root, listParam, props);
	}

}
