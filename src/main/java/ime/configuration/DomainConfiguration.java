package ime.configuration;

import ime.core.entity.Domain;
import ime.core.entity.DomainConfig;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * 域配置：the domain's configuration XML (DomainConfig.configXml), parsed. A domain without
 * configuration, or with XML that does not parse, has no document (null).
 */
public class DomainConfiguration {
	private static Logger logger = Logger.getLogger(DomainConfiguration.class);
	private Document document = null;

	public DomainConfiguration(Domain domain) {
		DomainConfig config = domain.getConfig();
		if (config == null || config.getConfigXml() == null
				|| config.getConfigXml().trim().length() == 0)
			return;
		try {
			document = DocumentHelper.parseText(config.getConfigXml());
		} catch (DocumentException e) {
			logger.error("域" + domain.getName() + "的配置无法解析：" + e.getMessage());
		}
	}

	public Document getDocument() {
		return document;
	}
}
