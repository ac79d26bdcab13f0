/*
 * Manages form attribute definitions for each domain and exports the form tree as XML. Form types
 * and form definitions come from the Environment group tree: the children of group 8, then their
 * children. Attributes are FormAttribute rows read through the session's EntityManager.
 * createFormAttribute always puts new rows in domain 1; another domain gets its own row only
 * through setEncrypt, and getFormAttributes and generateXml lay that row's encrypt flag over the
 * domain-1 row with the same name. Each method takes the current SessionContext and closes it in
 * its finally block; each write method also checks a permission first.
 */
package ime.core.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.core.entity.FormAttribute;
import ime.core.entity.Group;
import ime.document.DocumentStorage;
import ime.security.LoginSession;
import ime.security.Service;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 定义表单结构属性的文件序列化xml
 */
public class FormDefinitionService {
	public static String FORM_DIFITION_FILE = "formdifintion.xml";
	private static Logger logger = Logger.getLogger(FormDefinitionService.class.getName());

	/**
	 * 获得表单类型节点
	 * 
	 * @return
	 * @throws Exception
	 */
	public Set<Group> getFormTypes() throws Exception {
		try {
			// The children of group 8 are the same set that genFormElement turns into type
			// elements; any failure is logged and rethrown unchanged.
			return Environment.instance().getGroup(8).getChildren();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
	}

	/**
	 * 获得表单类型下的表单定义
	 * 
	 * @param groupId
	 *            表单类型的id
	 * @return
	 * @throws Exception
	 */
	public Set<Group> getFormDefinitions(long groupId) throws Exception {
		try {
			return Environment.instance().getGroup(groupId).getChildren();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
	}

	/**
	 * 获得表单定义下的属性
	 * 
	 * @param formId
	 *            表单定义的id
	 * @return
	 * @throws Exception
	 */
	public List<FormAttribute> getFormAttributes(long formId) throws Exception {
		SessionContext sc = null;
		try {
			sc = EntityManagerUtil.currentContext();
			EntityManager em = sc.getEntityManager();
			HashMap<String, FormAttribute> exists = new HashMap<String, FormAttribute>();
			// The one query is run twice with the domain parameter rebound: first for the current
			// domain's rows, indexed by name, then for domain 1's rows, which are the ones
			// returned.
			Query query = em.createQuery("from FormAttribute f where f.formDefinition.id = :form and f.domain.id = :domainId");
			query.setParameter("form", formId);
			query.setParameter("domainId", LoginSession.currentDomainId());
			List<FormAttribute> datas = query.getResultList();
			for (FormAttribute d : datas) {
				exists.put(d.getName(), d);
			}
			// 默认域的属性，加密标记以当前域的设置为准
			query.setParameter("domainId", 1l);
			datas = query.getResultList();
			FormAttribute attr;
			for (FormAttribute d : datas) {
				// Only names defined in domain 1 come back, so a current-domain row with no
				// domain-1 counterpart is dropped. For example, if domain 1 has "amount" with
				// encrypt=false and the current domain has "amount" with encrypt=true, the
				// returned "amount" reports true.
				if (exists.containsKey(d.getName()) == true) {
					attr = exists.get(d.getName());
					d.setEncrypt(attr.isEncrypt());
				}
			}
			return datas;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			EntityManagerUtil.closeSession(sc);
		}
	}

	/**
	 * 创建表单属性定义
	 * 
	 * @param groupId
	 *            表单定义的id
	 * @param attribute
	 *            属性对象
	 * @return
	 * @throws Exception
	 */
	public FormAttribute createFormAttribute(long groupId, FormAttribute attribute) throws Exception {
		SessionContext sc = null;
		EntityManager em = null;
		try {
			sc = EntityManagerUtil.currentContext();
			em = sc.getEntityManager();
			// The permission is checked against domain 1 because the new attribute is always
			// stored there, whatever the caller's domain.
			Service.checkPermission(sc, "FormDefinition.createAttribute", true, 1l);
			Group g = em.getReference(Group.class, new Long(groupId));
			Domain d = em.getReference(Domain.class, 1l);
			// A group type mismatch is rejected with a BusinessException before the attribute is
			// given a domain or persisted.
			if (g.isValidMember(attribute) == false) {
				throw new BusinessException("FormDefinition.GroupNotMatch", "无法将表单定义加入到组：组类型不符。");
			}
			attribute.setDomain(d);
			attribute.setFormDefinition(g);
			EntityTransaction trans = em.getTransaction();
			try {
				// Begin, commit and rollback run only when this call created the session context,
				// so a caller that already holds a context keeps control of the transaction.
				if (sc.isCreater())
					trans.begin();
				em.persist(attribute);
				if (sc.isCreater())
					trans.commit();
			} catch (Exception ex) {
				if (sc.isCreater())
					trans.rollback();
				throw ex;
			}
			return attribute;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			EntityManagerUtil.closeSession(sc);
		}
	}

	/**
	 * 修改表单属性定义
	 * 
	 * @param attribute
	 * @return
	 * @throws Exception
	 */
	public FormAttribute modifyFormAttribute(FormAttribute attribute) throws Exception {
		SessionContext sc = null;
		EntityManager em = null;
		try {
			sc = EntityManagerUtil.currentContext();
			em = sc.getEntityManager();
			FormAttribute attr = em.getReference(FormAttribute.class, attribute.getId());
			// The permission is checked against the stored attribute's own domain, not the
			// caller's domain.
			Service.checkPermission(sc, "FormDefinition.modifyAttribute", true, attr.getDomain().getId());
			// Only these five fields are copied from the argument; the stored row's id, domain and
			// form definition stay unchanged.
			attr.setDictionaryType(attribute.getDictionaryType());
			attr.setEncrypt(attribute.isEncrypt());
			attr.setLabel(attribute.getLabel());
			attr.setName(attribute.getName());
			attr.setType(attribute.getType());
			EntityTransaction trans = em.getTransaction();
			try {
				if (sc.isCreater())
					trans.begin();
				em.merge(attr);
				if (sc.isCreater())
					trans.commit();
			} catch (Exception ex) {
				if (sc.isCreater())
					trans.rollback();
				throw ex;
			}
			return attr;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			EntityManagerUtil.closeSession(sc);
		}
	}

	/**
	 * 删除表单属性定义
	 * 
	 * @param attributeId
	 *            属性对象的id
	 * @throws Exception
	 */
	public void removeFormAttribute(long attributeId) throws Exception {
		SessionContext sc = null;
		EntityManager em = null;
		try {
			sc = EntityManagerUtil.currentContext();
			em = sc.getEntityManager();
			FormAttribute pd = em.getReference(FormAttribute.class, new Long(attributeId));
			// Reading the domain here loads the referenced row, so an unknown id fails before any
			// transaction starts.
			Service.checkPermission(sc, "FormDefinition.removeAttribute", true, pd.getDomain().getId());
			EntityTransaction trans = em.getTransaction();
			try {
				if (sc.isCreater())
					trans.begin();
				em.remove(pd);
				if (sc.isCreater())
					trans.commit();
			} catch (Exception ex) {
				if (sc.isCreater())
					trans.rollback();
				throw ex;
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			EntityManagerUtil.closeSession(sc);
		}
	}
	
	/**
	 * 设置属性加密标记
	 * 
	 * @param attributeId
	 *            属性的id
	 * @param encrypt
	 *            加密标记
	 * @throws Exception
	 */
	public void setEncrypt(long attributeId, boolean encrypt) throws Exception {
		SessionContext sc = null;
		EntityManager em = null;
		try {
			sc = EntityManagerUtil.currentContext();
			em = sc.getEntityManager();
			// The override is stored in the logged-in domain, while the permission is checked
			// against the domain of the attribute being overridden.
			Domain domain = em.getReference(Domain.class, LoginSession.currentDomainId());
			FormAttribute pd = em.getReference(FormAttribute.class, new Long(attributeId));
			Service.checkPermission(sc, "FormDefinition.setEncrypt", true, pd.getDomain().getId());
			EntityTransaction trans = em.getTransaction();
			try {
				if (sc.isCreater())
					trans.begin();

				FormAttribute attr = null;
				// This looks for a row with the same name and form definition in the current
				// domain. If none exists, pd's fields are copied into a new row for that domain
				// with the requested flag. Otherwise only that row's flag changes. When the
				// current domain is 1, the lookup finds the domain-1 row with that name, so the
				// flag is changed in place.
				Query query = em.createQuery("from FormAttribute f where f.name = :name and f.formDefinition.id = :formId and f.domain = :domain");
				query.setParameter("name", pd.getName());
				query.setParameter("formId", pd.getFormDefinition().getId());
				query.setParameter("domain", domain);
				List<FormAttribute> datas = query.getResultList();
				if (datas.size() > 0) {
					attr = datas.get(0);
				}
				if (attr == null) {
					attr = new FormAttribute();
					attr.setDictionaryType(pd.getDictionaryType());
					attr.setDomain(domain);
					attr.setEncrypt(encrypt);
					attr.setFormDefinition(pd.getFormDefinition());
					attr.setLabel(pd.getLabel());
					attr.setName(pd.getName());
					attr.setType(pd.getType());

					em.persist(attr);
				} else {
					attr.setEncrypt(encrypt);
					em.merge(attr);
				}
				if (sc.isCreater())
					trans.commit();
			} catch (Exception ex) {
				if (sc.isCreater())
					trans.rollback();
				throw ex;
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			EntityManagerUtil.closeSession(sc);
		}
	}

	/**
	 * 序列化所有数据到xml文件中。
	 * 
	 * @throws Exception
	 */
	public void generateXml(long id) throws Exception {
		SessionContext sc = null;
		EntityManager em = null;
		try {
			sc = EntityManagerUtil.currentContext();
			em = sc.getEntityManager();
			long defaultId = 1;
			Domain domain = Environment.instance().getDomain(LoginSession.currentDomainId());
			Hashtable<Long, Element> forms = new Hashtable<Long, Element>();
			Document document = DocumentHelper.createDocument();

			Element root = document.addElement("form_definition");
			// genFormElement fills the root and the id-to-element map, and attributes below are
			// attached through that map.
			genFormElement(root, forms);

			Query query = em.createQuery("from FormAttribute f where f.domain.id = :domainId");
			query.setParameter("domainId", defaultId);
			List<FormAttribute> attrs = query.getResultList();
			Element form;
			for (FormAttribute attr : attrs) {
				form = forms.get(attr.getFormDefinition().getId());
				// Attributes whose form definition is not a grandchild of group 8 have no form
				// element and are left out of the XML.
				if (form == null)
					continue;
				String t = "";
				// Type codes 0, 1, 2 and 3 map to string, number, date and boolean; any other code
				// leaves the type attribute empty.
				switch (attr.getType()) {
				case 0:
					t = "string";
					break;
				case 3:
					t = "boolean";
					break;
				case 1:
					t = "number";
					break;
				case 2:
					t = "date";
					break;
				}
				// The id written is that of the domain-1 row, and encrypt holds the domain-1 flag
				// until the override pass below replaces it.
				form.addElement("attribute").addAttribute("name", attr.getName()).addAttribute("label", attr.getLabel()).addAttribute("type", t).addAttribute("encrypt", new Boolean(attr.isEncrypt()).toString()).addAttribute("dictionaryType", attr.getDictionaryType()).addAttribute("id", new Long(attr.getId()).toString());
			}

			// 当前域的加密标记覆盖默认域的设置
			if (domain.getId() != defaultId) {
				query.setParameter("domainId", domain.getId());
				attrs = query.getResultList();
				for (FormAttribute attr : attrs) {
					// The XPath matches by form id and attribute name. An override row with no
					// matching domain-1 attribute in the document is ignored, and addAttribute
					// replaces the existing encrypt value.
					Element e = (Element) document.selectSingleNode("//type/form[@id='" + attr.getFormDefinition().getId() + "']/attribute[@name='" + attr.getName() + "']");
					if (e != null) {
						e.addAttribute("encrypt", new Boolean(attr.isEncrypt()).toString());
					}
				}
			}
			// The file is written into the storage of the logged-in domain, so each domain gets
			// its own copy; the storage directory is made when it is missing.
			DocumentStorage.createStorage(domain.getStorageName());
			String file = DocumentStorage.getAbsolutePath(domain.getStorageName(), FORM_DIFITION_FILE);
			// The XML is pretty-printed in UTF-8 and replaces any earlier file. The writer is
			// closed in finally so the file handle is released even if writing fails.
			OutputFormat format = OutputFormat.createPrettyPrint();
			XMLWriter writer = new XMLWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"), format);
			try {
				writer.write(document);
			} finally {
				writer.close();
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			EntityManagerUtil.closeSession(sc);
		}
	}

	/**
	 * Builds two levels under the parent: one type element (name, id) for each child of group 8,
	 * and one form element for each of that type's children. A form element carries the group's
	 * name, its raw private value as the file attribute, and its id. Each form element is also
	 * registered in the map under its group id.
	 */
	private void genFormElement(Element parent, Hashtable<Long, Element> forms) throws Exception {
		Group t = Environment.instance().getGroup(8);
		Set<Group> types = t.getChildren();
		Element type;
		for (Group gt : types) {
			type = parent.addElement("type").addAttribute("name", gt.getName()).addAttribute("id", new Long(gt.getId()).toString());
			Set<Group> children = gt.getChildren();
			Element form;
			for (Group g : children) {
				String def = "";
				String typeName = "";
				// The private value is read as comma-separated key=value pairs, so
				// "type=x,default=y" gives typeName "x" and def "y".
				String[] values = g.getPrivateValue().split(",");
				String[] pair;
				for (int i = 0; i < values.length; i++) {
					pair = values[i].split("=");
					if (pair[0].equals("type") == true) {
						typeName = pair[1];
					} else if (pair[0].equals("default") == true) {
						def = pair[1];
					}
				}
				if (typeName == null)
					typeName = "";
				if (def == null)
					def = "";
				form = type.addElement("form").addAttribute("name", g.getName()).addAttribute("file", g.getPrivateValue()).addAttribute("id", new Long(g.getId()).toString());
				forms.put(g.getId(), form);
			}
		}
	}

}
