/*
 * Manages application designs kept as Group and Resource trees, publishes entity designs into
 * database tables, and reads and writes design, script and mobile files in document storage.
 * Publishing walks an application's EntityRoot tree, writes one Hibernate mapping file per Entity
 * design under WEB-INF/hbm, records it in hbm-register.xml, runs a schema update, then installs
 * each built entity's stored procedures; the buildedEntity field carries entities from the walk to
 * that step. Most public methods take the current SessionContext, require AppWorkshop.edit, and
 * begin or commit a transaction only when isCreater() is true. Path-taking methods first check
 * isInsideFolder.
 */
package ime.core.services;

import apf.framework.Framework;
import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.License;
import ime.core.dynamic.DynamicEntity;
import ime.core.entity.Group;
import ime.core.entity.Resource;
import ime.core.entity.SequenceType;
import ime.core.event.EventManager;
import ime.core.event.ProcedureEventHandler;
import ime.core.event.ScriptEventHandler;
import ime.core.i18n.ResourceManager;
import ime.core.procedure.ProcedureWork;
import ime.core.query.XmlQuery;
import ime.core.script.ScriptEngine;
import ime.core.utils.NumberUtil;
import ime.document.DocumentStorage;
import ime.document.services.DocumentService;
import ime.security.LoginSession;
import ime.security.Service;
import ime.security.entity.Role;
import ime.security.services.PrincipalService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.ejb.Ejb3Configuration;
import org.hibernate.exception.GenericJDBCException;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

public class WorkshopService { 
	private static Logger logger = Logger.getLogger(WorkshopService.class.getName());
	/**
	 * generateHbm puts this in front of the entity name to get the table name, so an entity named
	 * Order maps to table DYNA_Order.
	 */
	public static final String TABLE_PREFIX = "DYNA_";
	/**
	 * Folder name used twice: as the directory under WEB-INF where mapping files are written, and
	 * as the first segment of the relative path stored in hbm-register.xml, e.g.
	 * /hbm/crm.Order.hbm.xml.
	 */
	public static final String HBM_FILE_PATH = "hbm";
	/**
	 * Reserved column names. generateHbm rejects a design property with one of these names unless
	 * it carries systemProperty="true", and maps the column through addBuildinField only when the
	 * design lists it.
	 */
	public static final String FIELD_ID = "id";
	public static final String FIELD_DOMAIN_ID = "domainId";
	public static final String FIELD_STATE = "WF_State";
	public static final String FIELD_STATE_NAME = "WF_StateName";
	public static final String FIELD_PROCESS_ID = "WF_ProcessId";
	public static final String FIELD_PROCESS_NAME = "WF_ProcessName";
	public static final String FIELD_CREATE_PRIN_ID = "FM_CreatePrinId";
	public static final String FIELD_CREATE_PRIN_NAME = "FM_CreatePrinName";
	public static final String FIELD_UPDATE_PRIN_ID = "FM_UpdatePrinId";
	public static final String FIELD_UPDATE_PRIN_NAME = "FM_UpdatePrinName";
	public static final String FIELD_CREATE_TIME = "FM_CreateTime";
	public static final String FIELD_UPDATE_TIME = "FM_UpdateTime";
	public static final String FIELD_PROC_PRIN_ID = "WF_ProcessorPrinId";
	public static final String FIELD_PROC_PRIN_NAME = "WF_ProcessorPrinName";
	public static final String FIELD_WORK_ITEM_ID = "WF_WorkItemId";
	//多层结构字段
	public static final String FIELD_ML_PARENT = "ml_parent";
	/**
	 * The two multilevel columns are not in generateHbm's reserved list; they are added only when
	 * the entity's multilevel attribute is a number above zero, and both are mapped not-null.
	 */
	public static String FIELD_ML_CODE = "_ml_code_";
	public static String FIELD_ML_LEVEL = "_ml_level_";
	
	/**
	 * Added together by generateHbm whenever the entity design has at least one extension/Entity
	 * child; both map to nullable long columns.
	 */
	public static String FIELD_EXT_ID = "ext_id";
	public static String FIELD_EXT_RT = "ext_rt";
		
	/**
	 * Node kind codes passed in by callers; among the methods here only ENTITY_NODE changes what
	 * createNode, saveNode and removeNode do.
	 */
	public static final int APPLICATION_NODE = 0;
	public static final int ENTITY_NODE = 1;
	public static final int FORM_NODE = 2;
	public static final int QUERY_NODE = 3;
	public static final int REPORT_NODE = 4;
	public static final int PAGE_NODE = 5;
	public static final int PERMISSION_NODE = 6;
	public static final int MENU_NODE = 7;
	public static final int OTHER_NODE = 8;
	
	/**
	 * Entity uid to entity name for every entity built in the current publish run. publish and
	 * publishApplications clear it first, buildEntity fills it, and the publish methods then read
	 * it to install service extension procedures; two publish runs on one instance share it.
	 */
	private Map<String, String> buildedEntity =  new HashMap<String, String>();
	
	/**
	 * Counts groups whose memberType is 7, the value createNode also assigns to new entity nodes,
	 * so the result is the number of existing entity nodes checked against the license limit.
	 */
	private static long getEntityCount(EntityManager em) {
		Query q = em.createQuery("select count(*) from Group g where g.memberType = :memberType");
		q.setParameter("memberType", 7);
		return (Long)q.getSingleResult();
	}

	/**
	 * 获取所有已定义的实体
	 */
	public List<Group> getAllEntity() throws Exception {
		// Entity groups whose privateValue is null or empty are left out, so only entities with a
		// stored definition are returned. The session is closed in finally whether the query
		// succeeds or throws.
		SessionContext session = null;

		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();

			// 执行查询
			Query query = em.createQuery(
					"from Group g where g.memberType = :memberType");
			query.setParameter("memberType", Group.MemberType.ENTITY);
			List<Group> glist = query.getResultList();
			List<Group> elist = new ArrayList<Group>();
			// 过滤没有定义的实体
			for (int i=0; i<glist.size(); i++) {
				Group g = glist.get(i);
				if (g != null && g.getPrivateValue() != null && !"".equals(g.getPrivateValue())) {
					elist.add(g);
				}
			}
			return elist;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	/**
	 * Adds group as a child of nodeId through GroupService. For an entity node it first enforces
	 * the license entity limit and a unique name among memberType 7 groups, then forces memberType
	 * to 7. Other node kinds go straight to createGroup.
	 */
	public static Group createNode(int nodeType, long nodeId, Group group) throws Exception {
		SessionContext session = null;

		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			Service.checkPermission(session, "AppWorkshop.edit", true);

			if (nodeType == ENTITY_NODE) {
				// A limit of -1 skips the check. Otherwise the count is taken before the new group
				// is added, and the call throws only when that count is already above the limit.
				if (License.getMaxEntities() != -1) {
					if (getEntityCount(em) > License.getMaxEntities()) {
						throw new Exception(Environment.instance().getSystemProperty("system.maxEntityExceed"));
					}
				}
			
				// Name clash check: any existing entity group with the same name stops creation,
				// whatever its parent.
				Query q = em.createQuery("from Group g where g.name = :name and g.memberType = :memberType");
				q.setParameter("name", group.getName());
				q.setParameter("memberType", 7);
				if (q.getResultList().size() > 0) {
					throw new Exception("无法创建新实体,已存在相同的实体名:" + group.getName());
				}
				group.setMemberType(7);
			}

			// Transaction is begun and committed here only when this call opened the session; when
			// an outer caller owns the session its own transaction covers the work. On any failure
			// it is rolled back under the same condition and the exception is rethrown.
			EntityTransaction tx = em.getTransaction();
			try {
				if (session.isCreater()) {
					tx.begin();
				}
	
				GroupService gservice = new GroupService();
				Group ret = gservice.createGroup(nodeId, group);
	
				if (session.isCreater()) {
					tx.commit();
				}
	
				return ret;
			} catch (Exception e) {
				if (session.isCreater()) {
					tx.rollback();
				}
				throw e;
			} 
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	/**
	 * Updates an existing group through GroupService.modifyGroup. For an entity node the name must
	 * not be used by another entity; the query excludes the group's own id, so saving without
	 * renaming passes.
	 */
	public static Group saveNode(int nodeType, Group group) throws Exception {
		SessionContext session = null;

		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			Service.checkPermission(session, "AppWorkshop.edit", true);

			if (nodeType == ENTITY_NODE) {
				Query q = em.createQuery("from Group g where g.id != :id and g.name = :name and g.memberType = :memberType");
				q.setParameter("id", group.getId());
				q.setParameter("name", group.getName());
				q.setParameter("memberType", Group.MemberType.ENTITY);
				if (q.getResultList().size() > 0) {
					throw new Exception("无法修改实体名称,已存在相同的实体名:" + group.getName());
				}
				group.setMemberType(Group.MemberType.ENTITY);
			}

			EntityTransaction tx = em.getTransaction();
			try {
				if (session.isCreater()) {
					tx.begin();
				}

				GroupService gservice = new GroupService();
				Group ret = gservice.modifyGroup(group);

				if (session.isCreater()) {
					tx.commit();
				}

				return ret;
			} catch (Exception e) {
				if (session.isCreater()) {
					tx.rollback();
				}
				throw e;
			} 
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	/**
	 * Removes the group tree at nodeId. For an entity node it first deletes the matching entry
	 * from hbm-register.xml, keyed by the uid attribute of the root element in the group's
	 * privateValue XML.
	 */
	public static void removeNode(int nodeType, long nodeId) throws Exception {
		SessionContext session = null;

		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			Service.checkPermission(session, "AppWorkshop.edit", true);

			EntityTransaction tx = em.getTransaction();
			try {
				if (session.isCreater()) {
					tx.begin();
				}

				if (nodeType == ENTITY_NODE) {
					// Any failure while updating the register, such as unparsable privateValue, is
					// only logged, so the group tree is still removed.
					try {
						Group g = em.find(Group.class, nodeId);
						if (g != null) {
							SAXReader reader = new SAXReader();
							Document doc = reader.read(new StringReader(g.getPrivateValue()));
							Document xmlregister = getHBMRegisterXml();
							StringBuilder buf = new StringBuilder();
							buf.setLength(0);
							// Selects the register entry by uid; for a uid of crm.Order the XPath
							// becomes /hbm/entity[@uid="crm.Order"].
							buf.append("/hbm/entity[@uid=\"").append(doc.getRootElement().attributeValue("uid")).append("\"]");
							Element xmlentity = (Element)xmlregister.selectSingleNode(buf.toString());
							if (xmlentity != null) {
								xmlregister.getRootElement().remove(xmlentity);
							
								// The register file is rewritten at once, pretty-printed in UTF-8,
								// outside the database transaction that removes the group tree.
								buf.setLength(0);
								buf.append(Framework.instance().getResourcePath()).append("hbm-register.xml");
								OutputStreamWriter write = new OutputStreamWriter(new FileOutputStream(buf.toString()), "UTF-8");
								OutputFormat format = OutputFormat.createPrettyPrint();
								XMLWriter writer = new XMLWriter( write,format );
								writer.write(xmlregister);
								writer.close();
							}
						}
					} catch (Exception e) {
						logger.error(e);
					}
				}
				
				GroupService gservice = new GroupService();
				gservice.removeGroupTree(nodeId);

				if (session.isCreater()) {
					tx.commit();
				}
			} catch (Exception e) {
				if (session.isCreater()) {
					tx.rollback();
				}
				throw e;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	/**
	 * Creates resource under group nodeId through ResourceService inside the shared transaction
	 * pattern and returns what createResource returns.
	 */
	public static Resource createResourceNode(int nodeType, Resource resource, long nodeId) throws Exception {
		SessionContext session = null;

		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			Service.checkPermission(session, "AppWorkshop.edit", true);

			EntityTransaction tx = em.getTransaction();
			try {
				if (session.isCreater()) {
					tx.begin();
				}
	
				ResourceService rservice = new ResourceService();
				Resource ret = rservice.createResource(resource, nodeId);
	
				if (session.isCreater()) {
					tx.commit();
				}
	
				return ret;
			} catch (Exception e) {
				if (session.isCreater()) {
					tx.rollback();
				}
				throw e;
			} 
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	/**
	 * Saves changes to an existing resource through ResourceService.modifyResource and returns its
	 * result.
	 */
	public static Resource saveResourceNode(int nodeType, Resource resource) throws Exception {
		SessionContext session = null;

		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			Service.checkPermission(session, "AppWorkshop.edit", true);

			EntityTransaction tx = em.getTransaction();
			try {
				if (session.isCreater()) {
					tx.begin();
				}

				ResourceService rservice = new ResourceService();
				Resource ret = rservice.modifyResource(resource);

				if (session.isCreater()) {
					tx.commit();
				}

				return ret;
			} catch (Exception e) {
				if (session.isCreater()) {
					tx.rollback();
				}
				throw e;
			} 
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	/**
	 * Deletes the resource with id nodeId through ResourceService inside the shared transaction
	 * pattern.
	 */
	public static void removeResourceNode(int nodeType, long nodeId) throws Exception {
		SessionContext session = null;

		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			Service.checkPermission(session, "AppWorkshop.edit", true);

			EntityTransaction tx = em.getTransaction();
			try {
				if (session.isCreater()) {
					tx.begin();
				}

				ResourceService rservice = new ResourceService();
				rservice.removeResource(nodeId);

				if (session.isCreater()) {
					tx.commit();
				}
			} catch (Exception e) {
				if (session.isCreater()) {
					tx.rollback();
				}
				throw e;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	/**
	 * Moves resource srcId into group targetId through ResourceService.changeGroup.
	 */
	public static void chageResourceParent(int nodeType, long srcId, long targetId) throws Exception {
		SessionContext session = null;

		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			Service.checkPermission(session, "AppWorkshop.edit", true);

			EntityTransaction tx = em.getTransaction();
			try {
				if (session.isCreater()) {
					tx.begin();
				}

				ResourceService rservice = new ResourceService();
				rservice.changeGroup(srcId, targetId);

				if (session.isCreater()) {
					tx.commit();
				}
			} catch (Exception e) {
				if (session.isCreater()) {
					tx.rollback();
				}
				throw e;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	/**
	 * Moves group srcId under group targetId through GroupService.changeParent.
	 */
	public static void chageGroupParent(int nodeType, long srcId, long targetId) throws Exception {
		SessionContext session = null;

		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			Service.checkPermission(session, "AppWorkshop.edit", true);

			EntityTransaction tx = em.getTransaction();
			try {
				if (session.isCreater()) {
					tx.begin();
				}

				GroupService gservice = new GroupService();
				gservice.changeParent(srcId, targetId);

				if (session.isCreater()) {
					tx.commit();
				}
			} catch (Exception e) {
				if (session.isCreater()) {
					tx.rollback();
				}
				throw e;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	/**
	 * Writes content to name inside the applications folder through DocumentService after the
	 * permission check; no database transaction is opened.
	 */
	public static void saveFile(int nodeType, String name, String content) throws Exception {
		SessionContext session = null;

		try {
			session = EntityManagerUtil.currentContext();
			
			Service.checkPermission(session, "AppWorkshop.edit", true);

			DocumentService ds = new DocumentService();
			ds.saveFile("applications", name, content);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	/**
	 * Deletes name from the applications folder through DocumentService after the permission
	 * check.
	 */
	public static void removeFile(int nodeType, String name) throws Exception {
		SessionContext session = null;

		try {
			session = EntityManagerUtil.currentContext();
			Service.checkPermission(session, "AppWorkshop.edit", true);

			DocumentService ds = new DocumentService();
			ds.deleteFile("applications", name);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}	
	
	/**
	 * Unlike the other file methods it opens no session and checks no permission. It throws when
	 * name resolves outside rootdm/applications, and otherwise reports whether the path exists,
	 * file or directory.
	 */
	public static boolean isFileExist(int nodeType, String name) throws Exception {
		String path = DocumentStorage.getAbsolutePath("", "rootdm/applications");
		StringBuilder buf = new StringBuilder();
		buf.append(path).append(name);
		File file = new File(buf.toString());
		if (!isInsideFolder(new File(path), file)) {
			throw new Exception("文件路径错误");
		}
		return file.exists();
	}
	
	/**
	 * Reads a file below rootdm/applications as UTF-8 text in 1024-character chunks. Returns null
	 * when the path does not exist or is a directory, and throws when it resolves outside the base
	 * folder.
	 */
	public static String getFileContent(int nodeType, String name) throws Exception {
		SessionContext session = null;

		try {
			session = EntityManagerUtil.currentContext();
			Service.checkPermission(session, "AppWorkshop.edit", true);

			StringBuilder buf = new StringBuilder();
			buf.append(DocumentStorage.getAbsolutePath("", "rootdm/applications")).append(name);
			File file = new File(buf.toString());
			if (!isInsideFolder(new File(DocumentStorage.getAbsolutePath("", "rootdm/applications")), file)) {
				throw new Exception("文件路径错误");
			}
			if (file.exists() && file.isFile()) {
				BufferedReader reader = null; 
				// The path buffer is reused to collect the file text.
				buf.setLength(0);
	      try {
	      	reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
	      	char[] buffer = new char[1024];
		      int numRead = 0;
		      while ((numRead = reader.read(buffer)) != -1) {
		      	buf.append(new String(buffer, 0, numRead));
				  }
		      reader.close();
	      } catch (Exception e) {
	        throw e;    
	      } finally {
		      if (reader != null) {
		      	try {
				      reader.close();
			      } catch (Exception e) {
				      e.printStackTrace();
			      }
		      }
				}
	      return buf.toString();
			}
			return null;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	/**
	 * Publishes one application: finds its EntityRoot group, builds every entity design below it
	 * into a shared Ejb3Configuration, updates the database schema from that configuration,
	 * installs service extension procedures, then commits. EntityManagerUtil.reinitialize and the
	 * dynamic entity register update run only after the commit succeeds, since any earlier failure
	 * is rethrown before reaching them.
	 */
	public void publish(long appId) throws Exception {
		SessionContext session = null;

		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			Service.checkPermission(session, "AppWorkshop.edit", true);
			// Cleared so only entities built by this run get their extension procedures installed
			// below.
			buildedEntity.clear();
			Group application = Environment.instance().getGroup(appId);
			if ( application == null ) {
				throw new BusinessException("Workshop.ApplicationNotFound", "无法找到相应的应用程序对象。");
			}

			Group entitygp = application.findFromName("EntityRoot");
			if ( entitygp == null ) {
				throw new BusinessException("Workshop.ApplicationError", "应用程序结构错误。");
			}

			EntityTransaction tx = em.getTransaction();
			try {
				if (session.isCreater()) {
					tx.begin();
				}
				//建立实体
				Ejb3Configuration cfg = new Ejb3Configuration().configure( "default", EntityManagerUtil.currentConfiguration().getProperties() );
				
				findAndBuildEntity(entitygp, cfg);
				//更新实体
				AnnotationConfiguration acfg = cfg.getHibernateConfiguration();
				// SchemaUpdate.execute(true, true) prints the DDL script and applies it to the
				// database; it must run after findAndBuildEntity so all new mapping files are
				// included.
				SchemaUpdate hbmupd = new SchemaUpdate(acfg);
				hbmupd.execute(true, true);

				// Procedures are installed after the schema update so they are created once the
				// entity tables are in place.
				Iterator itr = buildedEntity.entrySet().iterator();
				while ( itr.hasNext() ) {
					Map.Entry entry = (Map.Entry)itr.next();
					publishServiceExtension((String)entry.getKey(), (String)entry.getValue());
				}

				if (session.isCreater()) {
					tx.commit();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				if (session.isCreater()) {
					tx.rollback();
				}
				throw e;
			} 
			EntityManagerUtil.reinitialize();
		
			ime.core.dynamic.EntityManager.instance().updateRegister(application);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	/**
	 * Same steps as publish for several applications at once: all entities go into one
	 * configuration, then one schema update and one round of procedure installs follow. A missing
	 * application or missing EntityRoot aborts the whole batch and rolls back. Here updateRegister
	 * runs per application inside the loop, before the schema update and commit.
	 */
	public void publishApplications(List<Long> appIds) throws Exception {
		SessionContext session = null;

		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			buildedEntity.clear();
			
			Service.checkPermission(session, "AppWorkshop.edit", true);
			EntityTransaction tx = em.getTransaction();
			try {
				if (session.isCreater()) {
					tx.begin();
				}
				//建立实体
				Ejb3Configuration cfg = new Ejb3Configuration().configure( "default", EntityManagerUtil.currentConfiguration().getProperties() );
				
				// The list is iterated as plain objects, since its elements may not be Long at run
				// time despite the declared type.
				for ( Object id : (List<?>) appIds ) {
					long appId = NumberUtil.toLong(String.valueOf(id)); // AMF 传来 Integer 或 Double
					Group application = Environment.instance().getGroup(appId);
					if ( application == null ) {
						throw new BusinessException("Workshop.ApplicationNotFound", "无法找到相应的应用程序对象。");
					}
					Group entitygp = application.findFromName("EntityRoot");
					if ( entitygp == null ) {
						throw new BusinessException("Workshop.ApplicationError", "应用程序结构错误。");
					}
					findAndBuildEntity(entitygp, cfg);
					ime.core.dynamic.EntityManager.instance().updateRegister(application);
				}
				
				//更新实体
				AnnotationConfiguration acfg = cfg.getHibernateConfiguration();
				SchemaUpdate hbmupd = new SchemaUpdate(acfg);
				hbmupd.execute(true, true);

				Iterator itr = buildedEntity.entrySet().iterator();
				while ( itr.hasNext() ) {
					Map.Entry entry = (Map.Entry)itr.next();
					publishServiceExtension((String)entry.getKey(), (String)entry.getValue());
				}

				if (session.isCreater()) {
					tx.commit();
				}
			} catch (Exception e) {
				if (session.isCreater()) {
					tx.rollback();
				}
				throw e;
			} 
			EntityManagerUtil.reinitialize();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	/**
	 * Returns one XML string for the application named name, found among the children of group 16.
	 * The application's privateValue is inserted as raw XML, followed by generated menu,
	 * permission and report sections and the current principal's roles. For name crm with id 42
	 * the result starts with application name="crm" id="42".
	 */
	public String getApplicationXml(String name) throws Exception {
		Group medata = Environment.instance().getGroup(16L);
		Group application = medata.findFromName(name);
		if ( application == null ) {
			throw new BusinessException("Workshop.ApplicationNotFound", "无法找到相应的应用程序对象。");
		}
		
		StringBuilder buf = new StringBuilder();
		buf.append("<application ").append("name=\"")
		.append(name).append("\" ")
		.append("id=\"")
		.append(((Long)application.getId()).toString())
		.append("\" >")
		.append(application.getPrivateValue())
		.append("<menu>").append(generateMenuXml(application)).append("</menu>")
		.append("<permission>").append(generatePermissionXml(application)).append("</permission>")
		.append("<report>").append(generateReportXml(application)).append("</report>")
		.append("<roles>").append(generateRolesXml()).append("</roles>")
		.append("</application>");
		return buf.toString();
	}
	
	/**
	 * Menu XML comes from LoginSession.generateMenu for the application's MenuRoot group; a
	 * missing MenuRoot throws a BusinessException.
	 */
	private String generateMenuXml(Group application) throws Exception {
		Group menu = application.findFromName("MenuRoot");
		if ( menu == null ) {
			throw new BusinessException("Workshop.ApplicationError", "应用程序结构错误，无法找到菜单结构定义。");
		}
		
		LoginSession session = new LoginSession();
		return session.generateMenu(menu.getId());
	} 

	/**
	 * Builds the report section from the ReportRoot group's tree; a missing ReportRoot throws a
	 * BusinessException.
	 */
	private String generateReportXml(Group application) throws Exception {
    Group group = application.findFromName("ReportRoot");
		if ( group == null ) {
			throw new BusinessException("Workshop.ApplicationError", "应用程序结构错误，无法找到报表结构定义。");
		}
    
		StringBuilder buf = new StringBuilder();
		buildReportXml(group, buf);
		return buf.toString();
	}
	
	/**
	 * Each child's privateValue is one XML element. The tag name runs from the second character to
	 * the first space; values without a space are skipped. A ReportGroup tag has its last two
	 * characters (the self-closing slash and bracket) replaced by a closing bracket, its children
	 * are nested inside, and a closing tag follows: ReportGroup label="Sales" /> becomes an open
	 * tag, child reports, then /ReportGroup. Report tags are copied as they are; other tags are
	 * dropped.
	 */
	private void buildReportXml(Group group, StringBuilder buf) throws Exception {
		for ( Object o : group.getChildren() ) {
			Group gp = (Group)o;
			String privateValue = gp.getPrivateValue();
			//<ReportGroup label="1" id="81e8616e-cfc2-4be5-a0bb-582af4e96d80" resourceId="2" />
			int p;
			if ( (p = privateValue.indexOf(" ")) == -1 ) continue;
			String tagName = privateValue.substring(1, p);
			if ( tagName.equals("ReportGroup") ) {
				buf.append(privateValue.substring(0, privateValue.length() - 2)).append(">");
				buildReportXml(gp, buf);
				buf.append("</ReportGroup>");
			} else if ( tagName.equals("Report") ) {
				buf.append(privateValue);
			}
		}
	}
	
  /**
   * Builds nested PermissionGroup elements from the PermissionRoot tree; a missing PermissionRoot
   * throws a BusinessException.
   */
  private String generatePermissionXml(Group application) throws Exception {
		Group permission = application.findFromName("PermissionRoot");
		if ( permission == null ) {
			throw new BusinessException("Workshop.ApplicationError", "应用程序结构错误，无法找到权限结构定义。");
		}

		StringBuilder buf = new StringBuilder();
		buildPermissionXml(permission, buf);
		return buf.toString();
	} 

  /**
   * Depth-first: every child group, whatever it holds, becomes a PermissionGroup element with its
   * id and name, and its own children are nested inside it before the closing tag.
   */
  private void buildPermissionXml(Group permission, StringBuilder buf) throws Exception {
		for ( Object obj : permission.getChildren() ) {
			Group gp = (Group)obj;
			buf.append("<PermissionGroup ")
			.append("id=\"").append(((Long)gp.getId()).toString()).append("\" ")
			.append("name=\"").append(gp.getName()).append("\" >");
			buildPermissionXml(gp, buf);
			buf.append("</PermissionGroup>");
		}
	} 
	
	/**
	 * Lists the roles of the current login principal as self-closing role elements carrying id and
	 * name.
	 */
	private String generateRolesXml() throws Exception {
		StringBuilder buf = new StringBuilder();
		PrincipalService psvc = new PrincipalService();
		List<Role> rolelist = psvc.getRoles(LoginSession.currentPrincipalId());
		for ( Role role : rolelist ) {
			buf.append("<role id=\"")
			.append(role.getId())
			.append("\" name=\"")
			.append(role.getName())
			.append("\" />");
		}
		return buf.toString();
	}
	
	/**
	 * Depth-first walk of the design tree. When a group's privateValue parses to a root element
	 * named Entity, that entity is built, its forms, queries and reports are checked, and the walk
	 * does not go below it. Otherwise the group is treated as a folder and each child is visited.
	 * A DocumentException from anywhere in the try block, including the checks, is logged and the
	 * walk then continues into this group's children.
	 */
	private void findAndBuildEntity(Group entitygp, Ejb3Configuration cfg) throws Exception {
		try {
			SAXReader reader = new SAXReader();
			Document doc = reader.read(new StringReader(entitygp.getPrivateValue()));
			if ( doc != null && doc.getRootElement().getName().equals("Entity") ) {
				Element entity = null;
				try {
					entity = buildEntity(doc.getRootElement().attributeValue("uid"), cfg);
					if ( entity == null ) {
						//outdb entity
						return;
					}
				} catch (Exception e) {
					// The rethrown message carries the entity's label attribute so the caller can
					// tell which entity failed to build.
					throw new Exception("构建实体\"" + doc.getRootElement().attributeValue("label") + "\"时发生错误:" + e.getMessage());
				}

				Group group = entitygp.findFromName("FormGroup");
				if ( group != null ) {
					for ( Object obj : group.getChildren() ) {
						Group gp = (Group)obj;
						verifyForm(gp, entity);
					}
				}
				group = entitygp.findFromName("QueryGroup");
				if ( group != null ) {
					for ( Object obj : group.getChildren() ) {
						Group gp = (Group)obj;
						verifyQuery(gp, entity);
					}
				}
				group = entitygp.findFromName("ReportGroup");
				if ( group != null ) {
					for ( Object obj : group.getChildren() ) {
						Group gp = (Group)obj;
						verifyReport(gp, entity);
					}
				}
				
				return;
			} 
		} catch (DocumentException e) {
			logger.error(e);
		}
		
		for ( Object obj : entitygp.getChildren() ) {
			Group gp = (Group)obj;
			findAndBuildEntity(gp, cfg);
		}
	} 
	
	/**
	 * Parses the form definition; a form that fails to parse raises DocumentException to
	 * findAndBuildEntity.
	 */
	private void verifyForm(Group form, Element entity) throws Exception {
		SAXReader reader = new SAXReader();
		//不修改表单
		Document doc = reader.read(new StringReader(form.getPrivateValue()));
		if ( doc != null && doc.getRootElement().getName().equals("EntityForm") ) {
			//EntityForm类型
		}
	}
	
	/**
	 * Parses the report definition; as with forms, nothing beyond parsing is done.
	 */
	private void verifyReport(Group report, Element entity) throws Exception {
		SAXReader reader = new SAXReader();
		Document doc = reader.read(new StringReader(report.getPrivateValue()));
		if ( doc != null && doc.getRootElement().getName().equals("Report") ) {
			//报表类型
		}
	}
	
	/**
	 * Refreshes a saved query after its entity was rebuilt. The query file is read from disk; each
	 * DataGrid column and each xmlQuery field takes the current name (and for fields also label
	 * and type) of the property whose uid it refers to. Entity designs are cached by uid, seeded
	 * with the entity being published. Only the updated xmlQuery element is passed to
	 * QueryService.updateQueryDefintion.
	 */
	private void verifyQuery(Group query, Element entity) throws Exception {
		SAXReader reader = new SAXReader();
		Document doc = reader.read(new StringReader(query.getPrivateValue()));
		if ( doc != null && doc.getRootElement().getName().equals("EntityQuery") ) {
			//查询类型
			//修改查询，刷新查询定义，确保字段对应的表达式不变。
			String queryUid = doc.getRootElement().attributeValue("uid");
			String path = getQueryFile(queryUid);
			Document qdoc = reader.read(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			{
				HashMap<String, Element> cache = new HashMap<String, Element>();
				//首先给实体建立一个cache，实体名，实体定义
				
				cache.put(entity.attributeValue("uid"), entity);
				
				//首先修改DataGrid的column
				StringBuilder querybuf = new StringBuilder();
				for ( Object obj : qdoc.selectNodes("/EntityQuery/DataGrid/column") ) {
					Element column = (Element)obj;
					String uid = column.attributeValue("uid");
					// A column uid has three dot-separated parts: entity app, entity name and
					// property uid. For crm.Order.p7 the entity key is crm.Order and the property
					// uid is p7; uids of any other shape are skipped.
					String[] pes = uid.split("\\.");
					if ( pes.length != 3 ) {
						continue;
					}
					
					//实体名，实体定义
					querybuf.setLength(0);
					querybuf.append(pes[0]).append(".").append(pes[1]);
					Element e = cache.get(querybuf.toString());
					// An entity design that cannot be loaded makes this column keep its current
					// name rather than failing the publish.
					if ( e == null ) {
						try {
							Document m = getEntityXml(querybuf.toString());
							if ( m == null ) {
								continue;
							}
							e = m.getRootElement();
							cache.put(querybuf.toString(), m.getRootElement());
						} catch (Exception ex) {
							continue;
						}
					}
					querybuf.setLength(0);
					querybuf.append("property[@uid = \"").append(pes[2]).append("\"]");
					Element field = (Element)e.selectSingleNode(querybuf.toString());
					if ( field != null ) {
						// Only the name attribute changes; for a property p7 now named total, the
						// column gets name="total".
						column.addAttribute("name", field.attributeValue("name"));
					}
				}
				
				//更新XMLQuery中的所有表达式
				for ( Object obj : qdoc.selectNodes("/EntityQuery/xmlQuery/select/Entity") ) {
					Element qentity = (Element)obj;
					String uid = qentity.attributeValue("uid");
					
					Element e = cache.get(uid);
					if ( e == null ) {
						try {
							Document m = getEntityXml(uid);
							if ( m == null ) {
								continue;
							}
							e = m.getRootElement();
							cache.put(uid, m.getRootElement());
						} catch (Exception ex) {
							continue;
						}
					}
					
					// Each field under the select entity is looked up by uid, and name, label and
					// type are copied from the current property definition; fields with no
					// matching property are left unchanged.
					for ( Object obj2 : qentity.selectNodes("field") ) {
						Element field = (Element)obj2;
						querybuf.setLength(0);
						querybuf.append("property[@uid = \"").append(field.attributeValue("uid")).append("\"]");
						Element prop = (Element)e.selectSingleNode(querybuf.toString());
						if ( prop != null ) {
							field.addAttribute("name", prop.attributeValue("name"));
							field.addAttribute("label", prop.attributeValue("label"));
							field.addAttribute("type", prop.attributeValue("type"));
						}
					}
				}
				//更新查询定义
				
				Element xmlq = (Element)qdoc.getRootElement().selectSingleNode("/EntityQuery/xmlQuery");
				if ( xmlq != null ) {
					QueryService qs = new QueryService();
					qs.updateQueryDefintion(queryUid, xmlq.asXML());
				}
			}
		}
	}

	/**
	 * A uid must be exactly app.name; crm.Order resolves to /applications/crm/Entity/Order.xml in
	 * domain 1's storage. Any other number of dot-separated parts throws a BusinessException.
	 */
	public static String getEntityFile(String uid) throws Exception {
		String[] par = uid.split("\\.");
		if ( par.length != 2) {
			throw new BusinessException("Workshop.EntityUIDError", "实体UID格式错误。");
		}
		StringBuilder buf = new StringBuilder();
		buf.append("/applications/").append(par[0]).append("/Entity/").append(par[1]).append(".xml");
		return DocumentStorage.getAbsolutePath(Environment.instance().getDomain(1L).getStorageName(), buf.toString());
	}
	
	/**
	 * Same mapping as getEntityFile with an _EXT suffix, so crm.Order gives
	 * /applications/crm/Entity/Order_EXT.xml.
	 */
	public static String getEntityExtFile(String uid) throws Exception {
		String[] par = uid.split("\\.");
		if ( par.length != 2) {
			throw new BusinessException("Workshop.EntityUIDError", "实体UID格式错误。");
		}
		StringBuilder buf = new StringBuilder();
		buf.append("/applications/").append(par[0]).append("/Entity/").append(par[1]).append("_EXT.xml");
		return DocumentStorage.getAbsolutePath(Environment.instance().getDomain(1L).getStorageName(), buf.toString());
	}
	
	/**
	 * Resolves app.name to the Diagram folder file, e.g. crm.Main gives
	 * /applications/crm/Diagram/Main.xml.
	 */
	public static String getDiagramFile(String uid) throws Exception {
		String[] par = uid.split("\\.");
		if ( par.length != 2) {
			throw new BusinessException("Workshop.DiagramUIDError", "实体关系图UID格式错误。");
		}
		StringBuilder buf = new StringBuilder();
		buf.append("/applications/").append(par[0]).append("/Diagram/").append(par[1]).append(".xml");
		return DocumentStorage.getAbsolutePath(Environment.instance().getDomain(1L).getStorageName(), buf.toString());
	}

	/**
	 * Resolves app.name to the Form folder file in domain 1's storage.
	 */
	public static String getFormFile(String uid) throws Exception {
		String[] par = uid.split("\\.");
		if ( par.length != 2) {
			throw new BusinessException("Workshop.FormUIDError", "表单UID格式错误。");
		}
		StringBuilder buf = new StringBuilder();
		buf.append("/applications/").append(par[0]).append("/Form/").append(par[1]).append(".xml");
		return DocumentStorage.getAbsolutePath(Environment.instance().getDomain(1L).getStorageName(), buf.toString());
	}

	/**
	 * Resolves app.name to the Query folder file; verifyQuery reads queries through this path.
	 */
	public static String getQueryFile(String uid) throws Exception {
		String[] par = uid.split("\\.");
		if ( par.length != 2) {
			throw new BusinessException("Workshop.QueryUIDError", "查询UID格式错误。");
		}
		StringBuilder buf = new StringBuilder();
		buf.append("/applications/").append(par[0]).append("/Query/").append(par[1]).append(".xml");
		return DocumentStorage.getAbsolutePath(Environment.instance().getDomain(1L).getStorageName(), buf.toString());
	}

	/**
	 * Resolves app.name to the Page folder file in domain 1's storage.
	 */
	public static String getPageFile(String uid) throws Exception {
		String[] par = uid.split("\\.");
		if ( par.length != 2) {
			throw new BusinessException("Workshop.PageUIDError", "页面UID格式错误。");
		}
		StringBuilder buf = new StringBuilder();
		buf.append("/applications/").append(par[0]).append("/Page/").append(par[1]).append(".xml");
		return DocumentStorage.getAbsolutePath(Environment.instance().getDomain(1L).getStorageName(), buf.toString());
	}

	/**
	 * Resolves app.name to the Report folder file in domain 1's storage.
	 */
	public static String getReportFile(String uid) throws Exception {
		String[] par = uid.split("\\.");
		if ( par.length != 2) {
			throw new BusinessException("Workshop.ReportUIDError", "报表UID格式错误。");
		}
		StringBuilder buf = new StringBuilder();
		buf.append("/applications/").append(par[0]).append("/Report/").append(par[1]).append(".xml");
		return DocumentStorage.getAbsolutePath(Environment.instance().getDomain(1L).getStorageName(), buf.toString());
	}

	/**
	 * Reads the entity design as UTF-8; a missing file throws FileNotFoundException instead of
	 * returning null.
	 */
	public static Document getEntityXml(String uid) throws Exception {
		SAXReader reader = new SAXReader();
		return reader.read(new InputStreamReader(new FileInputStream(getEntityFile(uid)), "UTF-8"));
	}
	
	/**
	 * Returns null when the entity has no _EXT file; read errors are logged with the uid and
	 * rethrown.
	 */
	public static Document getEntityExtXml(String uid) throws Exception {
		try {
			String fileName = getEntityExtFile(uid);
			if (!new File(fileName).exists()) {
				return null;
			}
			SAXReader reader = new SAXReader();
			return reader.read(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
		} catch (Exception e) {
			logger.error("getEntityExtXml error. entityUID = " + uid);
			throw e;
		}
	}
	
	/**
	 * Creates a sequence type for a coding property, named from the entity-name part of the uid
	 * and the property uid: entity crm.Order with property uid code gives Order.code. recyclable
	 * and zeroStart are true only for the exact text true. An empty resetPeriod gives 0, and a
	 * non-numeric one throws NumberFormatException.
	 */
	private void generateSequenceType(String entityUID, Element property) throws Exception {
		String name = property.attributeValue("uid");
		String[] par = entityUID.split("\\.");
		StringBuilder buf = new StringBuilder();
		buf.append(par[1]).append(".").append(name);
		name = buf.toString();
		String re = property.attributeValue("recyclable", "false");
		String zeros = property.attributeValue("zeroStart", "false");
		String reset = property.attributeValue("resetPeriod", "");
		SequenceType st = new SequenceType();
		st.setName(name);
		st.setRecyclable(re.equals("true") ? true : false);
		st.setZeroStart(zeros.equals("true") ? true : false);
		int rs = 0;
		if ( reset.length() > 0 ) {
			rs = Integer.valueOf(reset);
		}
		st.setResetPeriod(rs);
		SequenceService ss = new SequenceService();
		ss.createSequenceType(st);
	}

	/**
	 * 返回值：outdb实体不生成表，返回值为null。
	 */
	private Element buildEntity(String entityUID, Ejb3Configuration cfg) throws Exception {
		// Build order matters: generateHbm marks the design's properties dbcreated in doc, and
		// updateEntity later writes that same doc back to the design file.
		Document doc = getEntityXml(entityUID);
		String name = doc.getRootElement().attributeValue("name");
		
		if ( "true".equals(doc.getRootElement().attributeValue("outdb"))) {
			//outdb实体不生成表。
			return null;
		}
		
		DynamicEntity entity = ime.core.dynamic.EntityManager.instance().getEntity(name);
		// A name may be reused only by the entity with the same uid, so republishing an entity
		// passes while a second entity with the same name is refused.
		if ( entity != null && !entity.getUid().equals(entityUID)) {
			throw new Exception("存在相同名称的实体定义：" + name);
		} 

		Document hbm = generateHbm(doc);
		
		StringBuilder buf = new StringBuilder();
		String path = null;
	
		//生成编码序列
		
		List coding =  doc.selectNodes("/Entity/property[@type=\"coding\"]");
		for ( int i=0; i<coding.size(); i++ ) {
			generateSequenceType(entityUID, (Element)coding.get(i));
		}
		
	 	buf.setLength(0);
		// Mapping files go to application path/WEB-INF/hbm/; the folder is created when missing,
		// and the file for uid crm.Order is crm.Order.hbm.xml, overwritten on every publish.
		buf.append(Framework.instance().getApplicationPath()).append("/").append("WEB-INF").append("/").append(HBM_FILE_PATH).append("/");
		path = buf.toString();
		File dir = new File(path);
		if ( !dir.exists() ) {
			dir.mkdirs();
		}
		
		buf.append(entityUID).append(".hbm.xml");
		path = buf.toString();

		OutputFormat format = OutputFormat.createPrettyPrint();
		OutputStreamWriter write = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
		XMLWriter writer = new XMLWriter( write,format );
		writer.write(hbm);
		writer.close();
		
		// Adding the file to the shared configuration is what lets the later schema update create
		// or alter this entity's table.
		cfg.addFile(path);
    
		//更新hbm-register
		
		Document xmlregister = getHBMRegisterXml();
		buf.setLength(0);
		buf.append("/hbm/entity[@uid=\"").append(entityUID).append("\"]");
		
		Element xmlentity = (Element)xmlregister.selectSingleNode(buf.toString());
		// A register entry is added only when none exists for this uid, so republishing does not
		// duplicate entries; the stored path is relative, e.g. /hbm/crm.Order.hbm.xml.
		if ( xmlentity == null ) {
			buf.setLength(0);
			buf.append("/").append(HBM_FILE_PATH).append("/").append(entityUID).append(".hbm.xml");
			path = buf.toString();
		
			xmlentity = xmlregister.getRootElement().addElement("entity");
			xmlentity.addAttribute("uid", entityUID);
			xmlentity.addAttribute("path", path);

			buf.setLength(0);
			buf.append(Framework.instance().getResourcePath()).append("hbm-register.xml");
			OutputStreamWriter write1 = new OutputStreamWriter(new FileOutputStream(buf.toString()), "UTF-8");
			OutputFormat format1 = OutputFormat.createPrettyPrint();
			XMLWriter writer1 = new XMLWriter( write1,format1 );
			writer1.write(xmlregister);
			writer1.close();
		}
	
		updateEntity(doc);

		// Recorded only after the mapping, register and design file are written, so an entity that
		// fails midway gets no extension procedures.
		buildedEntity.put(entityUID, name);
			
		return doc.getRootElement();
	}
	
	/**
	 * Installs the stored procedures declared in the entity's _EXT file for the current database
	 * alias. Each matching database element's text is the procedure body, and its parent's name
	 * attribute is joined to the entity name: entity Order with an extension named onSave becomes
	 * procedure Order_onSave. Without an _EXT file nothing happens.
	 */
	public void publishServiceExtension(String entityUID, String entityName) throws Exception {
		StringBuilder buf = new StringBuilder();
		
		Document edoc = getEntityExtXml(entityUID);
		if (edoc != null) {
			String alias = XmlQuery.getCurrentDatabase();
			buf.setLength(0);
			buf.append("/EntityService/extension/database[@name = \"").append(alias).append("\"]");
			List sqllist = edoc.selectNodes(buf.toString());
			for (Object obj : sqllist) {
				Element sql = (Element)obj;
				String str = sql.getText();
				String pname = sql.getParent().attributeValue("name");
				buf.setLength(0);
				buf.append(entityName).append("_").append(pname);
				saveProcedure(buf.toString(), str);
			}
		}
	}
	
	/**
	 * The resource path is URL-decoded before the existence check, so an escaped space becomes a
	 * real space. When the file does not exist, an empty document with root element hbm is
	 * returned; it is written out only by the callers that change it.
	 */
	private static Document getHBMRegisterXml() throws Exception {
		StringBuilder buf = new StringBuilder();
		buf.append(Framework.instance().getResourcePath()).append("hbm-register.xml");
		String path = URLDecoder.decode(buf.toString(), "UTF-8");
		if ( new File(path).exists() ) {
			SAXReader reader = new SAXReader();
			return reader.read(new FileReader(path));
		}
		Document doc =  DocumentFactory.getInstance().createDocument("UTF-8");
		doc.addElement("hbm");
		return doc;
	}

	/**
	 * Sets dbcreated="true" on the entity root and overwrites the design file with the whole
	 * document, pretty-printed in UTF-8, including the property-level dbcreated marks set by
	 * generateHbm.
	 */
	private void updateEntity(Document doc) throws Exception {
		Element entity = doc.getRootElement();
		entity.addAttribute("dbcreated", "true");
		String fn = getEntityFile(entity.attributeValue("uid"));

		OutputFormat format = OutputFormat.createPrettyPrint();
		OutputStreamWriter write = new OutputStreamWriter(new FileOutputStream(fn), "UTF-8");
		XMLWriter writer = new XMLWriter( write,format );
		writer.write(doc);
		writer.close();
	}
	
	/**
	 * Turns an entity design into a Hibernate mapping document: one class element with entity-name
	 * set to the entity name and table set to DYNA_ plus that name. Built-in columns come first,
	 * then multilevel and extension columns when asked for, then one or two properties per design
	 * property, chosen by its type.
	 */
	private Document generateHbm(Document design) throws Exception {
		StringBuilder buf = new StringBuilder();
		Document hbm = DocumentFactory.getInstance().createDocument();
		hbm.addDocType("hibernate-mapping", "PUBLIC", "http://hibernate.sourceforge.net/hibernate-mapping-3.0.dtd");
		Element hmapping = DocumentFactory.getInstance().createElement("hibernate-mapping");
		hbm.setRootElement(hmapping);
		
		Element entity = design.getRootElement();
		String name = entity.attributeValue("name");
		String table = TABLE_PREFIX + name;
		
		Element emapping = hmapping.addElement("class")
		.addAttribute("entity-name", name)
		.addAttribute("table", table);

		String[] fields = new String[]{FIELD_ID, FIELD_STATE, FIELD_STATE_NAME, FIELD_PROCESS_ID, FIELD_PROCESS_NAME, FIELD_CREATE_PRIN_ID, FIELD_CREATE_PRIN_NAME, FIELD_UPDATE_PRIN_ID, FIELD_UPDATE_PRIN_NAME,
				FIELD_CREATE_TIME, FIELD_UPDATE_TIME, FIELD_PROC_PRIN_ID, FIELD_PROC_PRIN_NAME, FIELD_WORK_ITEM_ID, FIELD_DOMAIN_ID, FIELD_ML_PARENT};
		
		// hasDef receives every reserved name, declared or not, so the property loop below always
		// skips design properties with these names.
		Map<String, Boolean> hasDef =  new HashMap<String, Boolean>();
		for (int i=0; i<fields.length; i++) {
			buf.setLength(0);
			buf.append("/Entity/property[@name=\"").append(fields[i]).append("\"]");
			Element n = (Element)design.selectSingleNode(buf.toString());
			if (n != null) {
				// A reserved name is accepted only when the design marks it systemProperty="true";
				// a user property named, for example, domainId makes publishing fail.
				if (!"true".equals(n.attributeValue("systemProperty"))) {
					throw new BusinessException("WorkshopService.generateHbm", "实体定义中自定义字段与系统字段冲突：" + fields[i]);
				}
				addBuildinField(emapping, name, fields[i]);
			}
			hasDef.put(fields[i], true);
		}

		//判断是否是多层结构实体，是则添加多层结构字段
		String ml = entity.attributeValue("multilevel");
		// Integer.parseInt throws on a non-numeric value; 0 or an empty attribute means no
		// multilevel columns.
		if (ml != null && ml.length()>0 && Integer.parseInt(ml)>0) {
			addBuildinField(emapping, name, FIELD_ML_CODE);
			addBuildinField(emapping, name, FIELD_ML_LEVEL);
		}
		
		//如果存在扩展实体则创建内建ext_id, ext_rt属性
		List extendes = entity.selectNodes("extension/Entity");
		if (extendes.size()>0) {
			addBuildinField(emapping, name, FIELD_EXT_ID);
			addBuildinField(emapping, name, FIELD_EXT_RT);
		}
		
		List list = entity.selectNodes("property");
		for ( Object obj : list ) {
			Element p =(Element)obj;
			if ( hasDef.containsKey(p.attributeValue("name")) ) {
				continue;
			}
			// A relation property becomes two columns: property owner gives an indexed long
			// owner_id (index owner_idx) and a 200-character owner_label.
			if ( "relation".equals(p.attributeValue("type")) ) {
				emapping.addElement("property")
				   .addAttribute("name", p.attributeValue("name") + "_id")
				   .addAttribute("not-null", "false")
				   .addAttribute("type", "long")
				   .addAttribute("index", p.attributeValue("name") + "_idx");
				 
				emapping.addElement("property")
				   .addAttribute("name", p.attributeValue("name") + "_label")
				   .addAttribute("not-null", "false")
				   .addAttribute("type", "string")
				   .addAttribute("length", "200");
			} else if ( "principal".equals(p.attributeValue("type")) ) {
				// A principal property becomes an indexed long X_id and a 100-character X_name,
				// e.g. approver_id and approver_name.
				emapping.addElement("property")
				   .addAttribute("name", p.attributeValue("name") + "_id")
				   .addAttribute("not-null", "false")
				   .addAttribute("type", "long")
				   .addAttribute("index", p.attributeValue("name") + "_idx");
				 
				emapping.addElement("property")
				   .addAttribute("name", p.attributeValue("name") + "_name")
				   .addAttribute("not-null", "false")
				   .addAttribute("type", "string")
				   .addAttribute("length", "100");
			} else if ( "image".equals(p.attributeValue("type")) ) {
				// An image property is kept as one 200-character string column under its own name.
				emapping.addElement("property")
				   .addAttribute("name", p.attributeValue("name"))
				   .addAttribute("not-null", "false")
				   .addAttribute("type", "string")
				   .addAttribute("length", "200");
			} else if ( "coding".equals(p.attributeValue("type")) ) {
				// A coding property is a string column whose length comes straight from the
				// design; in dom4j a null value removes the attribute, so with no length the
				// mapping has none.
				emapping.addElement("property")
				   .addAttribute("name", p.attributeValue("name"))
				   .addAttribute("not-null", "false")
				   .addAttribute("type", "string")
				   .addAttribute("length", p.attributeValue("length"));
			} else if ( "attachments".equals(p.attributeValue("type")) ) {
				Element prop = emapping.addElement("property")
				   .addAttribute("name", p.attributeValue("name"))
				   .addAttribute("not-null", "false")
				   .addAttribute("type", "string");
				
				//附件数上限为10，每个附件按100字符计算长度
				String len = p.attributeValue("length");
				if (len != null && len.length()>0) {
					long l = Long.valueOf(len);
					if (l > 10) l = 10;
					len = Long.toString(l * 100);
				} else {
					len = "2000";
				}
				prop.addAttribute("length", len);
			} else {
				// Any other type name is passed unchanged as the Hibernate type, and the length is
				// set only when the design gives one.
				Element prop = emapping.addElement("property")
				   .addAttribute("name", p.attributeValue("name"))
				   .addAttribute("not-null", "false")
				   .addAttribute("type", p.attributeValue("type"));
				String len = p.attributeValue("length");
				if (len != null && len.length()>0) {
					prop.addAttribute("length", len);
				}
			}

			// The mark is set on the design document, which updateEntity later saves;
			// reserved-name properties are skipped before this line and do not get it.
			p.addAttribute("dbcreated", "true");
		}
	
		return hbm;
	}
	
	/**
	 * Appends the mapping for one built-in column; a name that matches no branch adds nothing. The
	 * id column uses an Oracle sequence named IDSEQ_ plus the entity name only when the database
	 * type is Oracle and system.oracle.generate_id_sequence is true; otherwise, or when reading
	 * either setting throws, it uses the native generator.
	 */
	private void addBuildinField(Element emapping, String entityName, String name) {
		if ( FIELD_ID.equals(name) ) {
			boolean generate = false;
			try {
				if ( Framework.instance().getDatabaseType() == Framework.DB_ORACLE && 
						"true".equals(Environment.instance().getSystemProperty("system.oracle.generate_id_sequence"))) {
					generate = true;
				}
			} catch ( Exception e1 ) {
				logger.error(e1.getMessage(), e1);
			}
			if ( generate ) {
				emapping.addElement("id")
				   .addAttribute("name", FIELD_ID)
				   .addAttribute("type", "long")
				   .addElement("generator").addAttribute("class", "sequence")
				   .addElement("param").addAttribute("name", "sequence").addText("IDSEQ_" + entityName);
			} else {
				emapping.addElement("id")
				   .addAttribute("name", FIELD_ID)
				   .addAttribute("type", "long")
				   .addElement("generator").addAttribute("class", "native");
			}
		} else if ( FIELD_STATE.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", FIELD_STATE)
			   .addAttribute("not-null", "false")
			   .addAttribute("type", "integer");
		} else if ( FIELD_STATE_NAME.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", FIELD_STATE_NAME)
			   .addAttribute("not-null", "false")
			   .addAttribute("length", "50")
			   .addAttribute("type", "string");
		} else if ( FIELD_PROCESS_ID.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", FIELD_PROCESS_ID)
			   .addAttribute("not-null", "false")
			   .addAttribute("type", "long")
			   .addAttribute("index", "IDX_PROCESSID");
		} else if ( FIELD_PROCESS_NAME.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", FIELD_PROCESS_NAME)
			   .addAttribute("not-null", "false")
			   .addAttribute("length", "100")
			   .addAttribute("type", "string");
		} else if ( FIELD_DOMAIN_ID.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", FIELD_DOMAIN_ID)
			   .addAttribute("not-null", "false")
			   .addAttribute("type", "long")
			   .addAttribute("index", "IDX_DOMAINID");
		} else if ( FIELD_CREATE_PRIN_ID.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", FIELD_CREATE_PRIN_ID)
			   .addAttribute("not-null", "false")
			   .addAttribute("type", "long")
			   .addAttribute("index", "IDX_CREATEPRINID");
		} else if ( FIELD_CREATE_PRIN_NAME.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", FIELD_CREATE_PRIN_NAME)
			   .addAttribute("not-null", "false")
			   .addAttribute("length", "100")
			   .addAttribute("type", "string");
		} else if ( FIELD_UPDATE_PRIN_ID.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", FIELD_UPDATE_PRIN_ID)
			   .addAttribute("not-null", "false")
			   .addAttribute("type", "long")
			   .addAttribute("index", "IDX_UPDATEPRINID");
		} else if ( FIELD_UPDATE_PRIN_NAME.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", FIELD_UPDATE_PRIN_NAME)
			   .addAttribute("not-null", "false")
			   .addAttribute("length", "100")
			   .addAttribute("type", "string");
		} else if ( FIELD_PROC_PRIN_ID.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", FIELD_PROC_PRIN_ID)
			   .addAttribute("not-null", "false")
			   .addAttribute("type", "long")
			   .addAttribute("index", "IDX_PROCPRINID");
		} else if ( FIELD_PROC_PRIN_NAME.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", FIELD_PROC_PRIN_NAME)
			   .addAttribute("not-null", "false")
			   .addAttribute("length", "100")
			   .addAttribute("type", "string");
		} else if ( FIELD_WORK_ITEM_ID.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", FIELD_WORK_ITEM_ID)
			   .addAttribute("not-null", "false")
			   .addAttribute("type", "long")
			   .addAttribute("index", "IDX_WORKITEMID");
		} else if ( FIELD_CREATE_TIME.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", FIELD_CREATE_TIME)
			   .addAttribute("not-null", "false")
			   .addAttribute("type", "timestamp");
		} else if ( FIELD_UPDATE_TIME.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", FIELD_UPDATE_TIME)
			   .addAttribute("not-null", "false")
			   .addAttribute("type", "timestamp");
		} else if ( FIELD_ML_CODE.equals(name) ) {
			// The multilevel and ml_parent columns are the only built-in ones mapped not-null; the
			// others accept nulls.
			emapping.addElement("property")
			   .addAttribute("name", FIELD_ML_CODE)
			   .addAttribute("not-null", "true")
			   .addAttribute("type", "long");
		} else if ( FIELD_ML_LEVEL.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", FIELD_ML_LEVEL)
			   .addAttribute("not-null", "true")
			   .addAttribute("type", "integer");
		} else if ( FIELD_ML_PARENT.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", "ml_parent")
			   .addAttribute("not-null", "true")
			   .addAttribute("type", "long");
		} else if ( FIELD_EXT_ID.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", FIELD_EXT_ID)
			   .addAttribute("not-null", "false")
			   .addAttribute("type", "long");
		} else if ( FIELD_EXT_RT.equals(name) ) {
			emapping.addElement("property")
			   .addAttribute("name", FIELD_EXT_RT)
			   .addAttribute("not-null", "false")
			   .addAttribute("type", "long");
		}
	}

	/**
	 * Deletes the application's storage folder, named by the uid attribute of its privateValue
	 * XML, then removes its group tree. The folder is deleted through DocumentService before the
	 * database removal and is not part of the transaction.
	 */
	public void removeApplication(long appId) throws Exception {
		SessionContext session = null;

		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			Service.checkPermission(session, "AppWorkshop.edit", true);

			EntityTransaction tx = em.getTransaction();
			try {
				if (session.isCreater()) {
					tx.begin();
				}
				
				Group application = Environment.instance().getGroup(appId);
				if (application != null) {
					SAXReader reader = new SAXReader();
					Document doc = reader.read(new StringReader(application.getPrivateValue()));
					if (doc != null) {
						String uid = doc.getRootElement().attributeValue("uid");
						if (uid != null) {
							DocumentService ds = new DocumentService();
							ds.deleteFolder("applications", uid);
						}
					}
				}
				
				GroupService gservice = new GroupService();
				gservice.removeGroupTree(appId);

				if (session.isCreater()) {
					tx.commit();
				}
			} catch (Exception e) {
				if (session.isCreater()) {
					tx.rollback();
				}
				throw e;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	/**
	 * Deletes the entity's design file and the form, query and report files of its child groups,
	 * drops its hbm-register.xml entry, then removes its group tree. Files are deleted only when
	 * the uid has exactly two parts; the register entry is dropped whatever the uid's shape.
	 */
	public void removeEntity(long entityId) throws Exception {
		SessionContext session = null;

		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			Service.checkPermission(session, "AppWorkshop.edit", true);

			EntityTransaction tx = em.getTransaction();
			try {
				if (session.isCreater()) {
					tx.begin();
				}
				
				Group entity = Environment.instance().getGroup(entityId);
				if (entity != null) {
					SAXReader reader = new SAXReader();
					Document doc = reader.read(new StringReader(entity.getPrivateValue()));
					if (doc != null) {
						String entityUID = doc.getRootElement().attributeValue("uid");
						if (entityUID != null) {
							String uid = doc.getRootElement().attributeValue("uid");
							String[] par = uid.split("\\.");
							if ( par.length == 2) {
								StringBuilder buf = new StringBuilder();
								buf.append(par[0]).append("/Entity/").append(par[1]).append(".xml");
								DocumentService ds = new DocumentService();
								ds.deleteFile("applications", buf.toString());
								
								// Called after the design file is deleted; these read child groups
								// from Environment, not from the deleted file, so the order does
								// not affect them.
								removeAllEntityForm(entityId);
								removeAllEntityQuery(entityId);
								removeAllEntityReport(entityId);

							}
						}

						Document xmlregister = getHBMRegisterXml();
						StringBuilder buf = new StringBuilder();
						buf.setLength(0);
						buf.append("/hbm/entity[@uid=\"").append(entityUID).append("\"]");
						
						Element xmlentity = (Element)xmlregister.selectSingleNode(buf.toString());
						if ( xmlentity != null ) {
							xmlregister.getRootElement().remove(xmlentity);
							
							buf.setLength(0);
							buf.append(Framework.instance().getResourcePath()).append("hbm-register.xml");
							OutputStreamWriter write = new OutputStreamWriter(new FileOutputStream(buf.toString()), "UTF-8");
							OutputFormat format = OutputFormat.createPrettyPrint();
							XMLWriter writer = new XMLWriter( write,format );
							writer.write(xmlregister);
							writer.close();
						}
					}
				}
				
				GroupService gservice = new GroupService();
				gservice.removeGroupTree(entityId);

				if (session.isCreater()) {
					tx.commit();
				}
			} catch (Exception e) {
				if (session.isCreater()) {
					tx.rollback();
				}
				throw e;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	/**
	 * For each child of the entity's FormGroup, the uid of its privateValue root element gives the
	 * file to delete: crm.OrderForm maps to crm/Form/OrderForm.xml. Uids without exactly two parts
	 * are skipped; unparsable privateValue throws.
	 */
	private void removeAllEntityForm(long entityId) throws Exception {
		Set<Group> gps = getEntityItem(entityId, "FormGroup");
		SAXReader reader = new SAXReader();
		DocumentService ds = new DocumentService();
		StringBuilder buf = new StringBuilder();
		for ( Group gp : gps ) {
			Document doc = reader.read(new StringReader(gp.getPrivateValue()));
			if (doc != null) {
				String uid = doc.getRootElement().attributeValue("uid");
				String[] par = uid.split("\\.");
				if ( par.length != 2) {
					continue;
				}
				buf.setLength(0);
				buf.append(par[0]).append("/Form/").append(par[1]).append(".xml");
				ds.deleteFile("applications", buf.toString());
			}
		}
	}

	/**
	 * Same as removeAllEntityForm for the QueryGroup children, deleting files under the Query
	 * folder.
	 */
	private void removeAllEntityQuery(long entityId) throws Exception {
		Set<Group> gps = getEntityItem(entityId, "QueryGroup");
		SAXReader reader = new SAXReader();
		DocumentService ds = new DocumentService();
		StringBuilder buf = new StringBuilder();
		for ( Group gp : gps ) {
			Document doc = reader.read(new StringReader(gp.getPrivateValue()));
			if (doc != null) {
				String uid = doc.getRootElement().attributeValue("uid");
				String[] par = uid.split("\\.");
				if ( par.length != 2) {
					continue;
				}
				buf.setLength(0);
				buf.append(par[0]).append("/Query/").append(par[1]).append(".xml");
				ds.deleteFile("applications", buf.toString());
			}
		}
	}
	
	/**
	 * Same as removeAllEntityForm for the ReportGroup children, deleting files under the Report
	 * folder.
	 */
	private void removeAllEntityReport(long entityId) throws Exception {
		Set<Group> gps = getEntityItem(entityId, "ReportGroup");
		SAXReader reader = new SAXReader();
		DocumentService ds = new DocumentService();
		StringBuilder buf = new StringBuilder();
		for ( Group gp : gps ) {
			Document doc = reader.read(new StringReader(gp.getPrivateValue()));
			if (doc != null) {
				String uid = doc.getRootElement().attributeValue("uid");
				String[] par = uid.split("\\.");
				if ( par.length != 2) {
					continue;
				}
				buf.setLength(0);
				buf.append(par[0]).append("/Report/").append(par[1]).append(".xml");
				ds.deleteFile("applications", buf.toString());
			}
		}
	}
	
	/**
	 * 根据实体Id和类型获取相关的表单、查询和报表
	 */
	public Set<Group> getEntityItem(long entityId, String type) throws Exception {
		// Returns the children of the entity's subgroup named type, such as FormGroup, or an empty
		// set when that subgroup is absent.
		Group group = Environment.instance().getGroup(entityId);
		Group gps = group.findFromName(type);
		if (gps != null) {
			return gps.getChildren();
		}
		return new HashSet<Group>();
	}
	
	/**
	 * Finds the entity group by searching privateValue for the uid in double quotes, so crm.Ord
	 * does not match a group holding "crm.Order". The first hit is used, and its copy from
	 * Environment supplies the child tree.
	 */
	public Set<Group> getEntityItemWithUID(String entityUID, String type) throws Exception {
		SessionContext session = null;

		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			
			// 执行查询
			Query query = em.createQuery("from Group g where g.privateValue like :uid and g.memberType = :memberType");
			query.setParameter("uid", "%\"" + entityUID + "\"%");
			query.setParameter("memberType", Group.MemberType.ENTITY);
			List<Group> glist = query.getResultList();
			if (glist.size() == 0) {
				return new HashSet<Group>();
			}
			Group group = glist.get(0);
			Group gps = Environment.instance().getGroup(group.getId()).findFromName(type);
			if (gps != null) {
				return gps.getChildren();
			}
			return new HashSet<Group>();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	/**
	 * Reads a stored procedure's definition through a READ ProcedureWork run on the Hibernate
	 * session. Any failure is logged and returned as an empty string, so callers cannot tell a
	 * missing procedure from an empty one.
	 */
	public String getProcedure(String name) throws Exception {
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			
			ProcedureWork pw = new ProcedureWork();
			pw.setWorkType(ProcedureWork.READ);
			pw.setName(name);
			session.getHibernateSession().doWork(pw);
			
			return pw.getDefStatement();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return "";
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	/**
	 * Creates or replaces the stored procedure name with body def through a SAVE ProcedureWork. A
	 * GenericJDBCException is unwrapped to its SQLException so the database's own message reaches
	 * the caller. Every failure is rethrown as a new Exception whose message names the procedure
	 * and carries the cause's message when there is a cause.
	 */
	public void saveProcedure(String name, String def) throws Exception {
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			Service.checkPermission(session, "AppWorkshop.edit", true);
			EntityTransaction tx = em.getTransaction();
			try {
				if (session.isCreater()) {
					tx.begin();
				}
				
				ProcedureWork pw = new ProcedureWork();
				pw.setWorkType(ProcedureWork.SAVE);
				pw.setName(name);
				pw.setDefStatement(def);

				try {
					session.getHibernateSession().doWork(pw);
				} catch ( GenericJDBCException ge ) {
					if ( ge.getSQLException() != null )
						throw ge.getSQLException();
					else
						throw ge;
				}

				if (session.isCreater()) {
					tx.commit();
				}
			} catch (Exception e) {
				if (session.isCreater()) {
					tx.rollback();
				}
				throw e;
			}
		} catch (Exception e) {
			StringBuilder msg = new StringBuilder();
			msg.append("在存储过程").append(name).append("中存在错误：");
			if ( e.getCause() != null ) {
				msg.append(e.getCause().getMessage());
				throw new Exception(msg.toString());
			}
			
			msg.append(e.getMessage());
			throw new Exception(msg.toString());
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	/**
	 * Drops the stored procedure name through a REMOVE ProcedureWork. A GenericJDBCException is
	 * rethrown as its SQLException when it has one; without one the exception is ignored and the
	 * transaction still commits.
	 */
	public void removeProcedure(String name) throws Exception {
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			EntityManager em = session.getEntityManager();
			Service.checkPermission(session, "AppWorkshop.edit", true);
			EntityTransaction tx = em.getTransaction();
			try {
				if (session.isCreater()) {
					tx.begin();
				}
				
				ProcedureWork pw = new ProcedureWork();
				pw.setWorkType(ProcedureWork.REMOVE);
				pw.setName(name);
				
				try {
					session.getHibernateSession().doWork(pw);
				} catch ( GenericJDBCException ge ) {
					if ( ge.getSQLException() != null )
						throw ge.getSQLException();
				}
				
				if (session.isCreater()) {
					tx.commit();
				}
			} catch (Exception e) {
				if (session.isCreater()) {
					tx.rollback();
				}
				throw e;
			}
		} catch (Exception e) {
			// When the failure has a cause, only the cause's message is passed on, in a new
			// Exception.
			if ( e.getCause() != null ) {
				logger.error(e.getCause());
				throw new Exception (e.getCause().getMessage());
			}
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	//更新实体扩展处理器
	public static void updateEntityExtenstionHandler(String entityUID) throws Exception {
		// Does nothing unless the entity is registered; otherwise its procedure and script form
		// event handlers are removed, the entity manager reloads the handlers, and all compiled
		// scripts are cleared so they are compiled again on next use.
		DynamicEntity de = ime.core.dynamic.EntityManager.instance().getEntity(entityUID);
		if (de != null) {
			//删除实体事件处理器注册
			EventManager.instance().removeFormEventHandler(entityUID, ProcedureEventHandler.class);
			EventManager.instance().removeFormEventHandler(entityUID, ScriptEventHandler.class);
			//重新读取实体定义
			ime.core.dynamic.EntityManager.instance().updateEntityExtenstionHandler(entityUID, de.getUid());
			//清除编译过的脚本
			ScriptEngine.clearCompiledScript();
		}
	}
	
	/**
	 * biz_js lists a folder below js without the application folders at its top; mxpt lists an
	 * application's Mobile folder; any other type returns null.
	 */
	public static List<String> getFolderChildren(String type, String folderName) throws Exception {
		if ("biz_js".equals(type)) {
			return getFolderChildren(type, folderName, true);
		} else if ("mxpt".equals(type)) {
			return getMxptFiles(folderName);
		} else {
			return null;
		}
	}
	
	/**
	 * Lists entry names, files and folders alike, of folderName/Mobile below rootdm/applications.
	 * The Mobile folder is created when missing, so a new application returns an empty list
	 * instead of failing.
	 */
	private static List<String> getMxptFiles(String folderName) throws Exception {
		List<String> list = new ArrayList<String>();
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			Service.checkPermission(session, "AppWorkshop.edit", true);
			String path = DocumentStorage.getAbsolutePath("", "rootdm/applications/");
			StringBuilder builder = new StringBuilder();
			builder.append(path).append(folderName).append("/Mobile");
			File root = new File(builder.toString());
			if (!isInsideFolder(new File(path), root)) {
				throw new Exception("文件路径错误");
			}
			if (!root.exists()) {
				root.mkdirs();
			}
			
			File[] files = root.listFiles();
			for (int i=0; i<files.length; i++) {
				list.add(files[i].getName());
			}
			return list;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	/**
	 * Reads folderName/Mobile/fileName below rootdm/applications as UTF-8 text; returns null when
	 * the path is missing or is a directory.
	 */
	public static String getMxptFileContent(String folderName, String fileName) throws Exception {
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			Service.checkPermission(session, "AppWorkshop.edit", true);
			StringBuilder builder = new StringBuilder();
			builder.append(DocumentStorage.getAbsolutePath("", "rootdm/applications")).append(folderName).append("/Mobile/").append(fileName);
			File file = new File(builder.toString());
			if (!isInsideFolder(new File(DocumentStorage.getAbsolutePath("", "rootdm/applications")), file)) {
				throw new Exception("文件路径错误");
			}
			if (!file.exists() || !file.isFile()) {
				return null;
			} else {
				BufferedReader reader = null; 
				builder.setLength(0);
	      try {
	      	reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
	      	char[] buffer = new char[1024];
		      int numRead = 0;
		      while ((numRead = reader.read(buffer)) != -1) {
		      	builder.append(new String(buffer, 0, numRead));
				  }
		      reader.close();
	      } catch (Exception e) {
	        throw e;    
	      } finally {
		      if (reader != null) {
		      	try {
				      reader.close();
			      } catch (Exception e) {
				      e.printStackTrace();
			      }
		      }
				}
	      return builder.toString();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	/**
	 * First makes sure js, js/client, js/server and a client and server folder for each child of
	 * group 16 exist, then lists js/folderName. Folders are returned as d:name and files as
	 * f:name. With exceptRoot, folders named after one of those children are left out: listing
	 * client with children crm (an application), lib and a.js gives d:lib and f:a.js. Returns null
	 * when the folder does not exist.
	 */
	public static List<String> getFolderChildren(String type, String folderName, boolean exceptRoot) throws Exception {
		if (!"biz_js".equals(type)) {
			return null;
		}
		List<String> xingeppList = new ArrayList<String>();
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			Service.checkPermission(session, "AppWorkshop.edit", true);
			Group applications = Environment.instance().getGroup(16L);
			for (Object obj :applications.getChildren()) {
				Group application = (Group)obj;
				xingeppList.add(application.getName());
			}
			String path = DocumentStorage.getAbsolutePath("", "rootdm/applications");
			File root;
			StringBuilder builder = null;
			builder = new StringBuilder();
			builder.append(path).append("/js");
			root = new File(builder.toString());
			if (!root.exists()) {
				root.mkdirs();
			}
			builder.setLength(0);
			builder.append(path).append("/js/client");
			root = new File(builder.toString());
			if (!root.exists()) {
				root.mkdirs();
			}
			builder.setLength(0);
			builder.append(path).append("/js/server");
			root = new File(builder.toString());
			if (!root.exists()) {
				root.mkdirs();
			}
			for (String xingepp : xingeppList) {
				builder.setLength(0);
				builder.append(path).append("/js/client/").append(xingepp);
				root = new File(builder.toString());
				if (!root.exists()) {
					root.mkdirs();
				}
				builder.setLength(0);
				builder.append(path).append("/js/server/").append(xingepp);
				root = new File(builder.toString());
				if (!root.exists()) {
					root.mkdirs();
				}
			}
			builder.setLength(0);
			builder.append(path).append("/js/").append(folderName);
			root = new File(builder.toString());
			// The listed folder is checked against rootdm/applications, not against js.
			if (!isInsideFolder(new File(path), root)) {
				throw new Exception("文件路径错误");
			}
			if (!root.exists()) {
				return null;
			}
			List<String> list = new ArrayList<String>();
			File[] files = root.listFiles();
			for (int i=0; i<files.length; i++) {
				if (files[i].isDirectory()) {
					if (!exceptRoot) {
						list.add("d:" + files[i].getName());
					} else if (!xingeppList.contains(files[i].getName())) {
						list.add("d:" + files[i].getName());
					}
				} else {
					list.add("f:" + files[i].getName());
				}
			}
			return list;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	/**
	 * Creates js/folderName for biz_js only, refusing a folder that already exists. Before that it
	 * makes the client and server folders for each child of group 16 and maps each child's name to
	 * the label in its privateValue.
	 */
	public static void createFolder(String type, String folderName) throws Exception {
		if (!"biz_js".equals(type)) {
			return;
		}
		SAXReader reader = new SAXReader();
		StringBuilder builder = new StringBuilder();
		Map<String, String> xingeppMap = new HashMap<String, String>();
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			Service.checkPermission(session, "AppWorkshop.edit", true);
			String path = DocumentStorage.getAbsolutePath("", "rootdm/applications");
			Group applications = Environment.instance().getGroup(16L);
			for (Object obj :applications.getChildren()) {
				Group application = (Group)obj;
				Document doc = reader.read(new StringReader(application.getPrivateValue()));
				xingeppMap.put(application.getName(), doc.getRootElement().attributeValue("label"));
				builder.setLength(0);
				builder.append(path).append("/js/client/").append(application.getName());
				File root = new File(builder.toString());
				if (!root.exists()) {
					root.mkdirs();
				}
				builder.setLength(0);
				builder.append(path).append("/js/server/").append(application.getName());
				root = new File(builder.toString());
				if (!root.exists()) {
					root.mkdirs();
				}
			}
			builder.setLength(0);
			builder.append(path).append("/js/").append(folderName);
			File root = new File(builder.toString());
			if (!isInsideFolder(new File(path, "js"), root)) {
				throw new Exception("文件路径错误");
			}
			if (!root.exists()) {
				root.mkdirs();
			} else {
				// Because those folders were made above, a name such as client/crm where crm is an
				// application always exists and gets the message naming that application's label;
				// other existing names get the generic exists message.
				if (xingeppMap.containsKey(root.getName().trim())) {
					throw new Exception("文件夹的名称不能和业务应用【" + xingeppMap.get(root.getName().trim()) + "】标识名相同");
				} else {
					throw new Exception("文件夹名已经存在");
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	/**
	 * Renames within js for biz_js, or directly below rootdm/applications for mxpt; both old and
	 * new paths must resolve inside that base. A missing source or an unknown type does nothing.
	 */
	public static void renameFolder(String type, String folderFrom, String folderTo) throws Exception {
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			Service.checkPermission(session, "AppWorkshop.edit", true);
			if ("biz_js".equals(type)) {
				String path = DocumentStorage.getAbsolutePath("", "rootdm/applications");
				StringBuilder builder = new StringBuilder();
				builder.append(path).append("/js/").append(folderFrom);
				File file = new File(builder.toString());
				if (file.exists()) {
					builder.setLength(0);
					builder.append(path).append("/js/").append(folderTo);
					if (!isInsideFolder(new File(path, "js"), file) || !isInsideFolder(new File(path, "js"), new File(builder.toString()))) {
						throw new Exception("文件路径错误");
					}
					file.renameTo(new File(builder.toString()));
				}
			} else if ("mxpt".equals(type)) {
				String path = DocumentStorage.getAbsolutePath("", "rootdm/applications");
				StringBuilder builder = new StringBuilder();
				builder.append(path).append(folderFrom);
				File file = new File(builder.toString());
				if (file.exists()) {
					builder.setLength(0);
					builder.append(path).append(folderTo);
					if (!isInsideFolder(new File(path), file) || !isInsideFolder(new File(path), new File(builder.toString()))) {
						throw new Exception("文件路径错误");
					}
					file.renameTo(new File(builder.toString()));
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	/**
	 * For biz_js, deletes a file, or a folder whose direct entries include no file; a folder
	 * holding a file throws. hasChildrenFile looks only at direct entries. For mxpt, only a
	 * regular file is deleted. A missing path does nothing.
	 */
	public static void delFolder(String type, String folderName) throws Exception {
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			Service.checkPermission(session, "AppWorkshop.edit", true);
			if ("biz_js".equals(type)) {
				StringBuilder builder = new StringBuilder();
				builder.append(DocumentStorage.getAbsolutePath("", "rootdm/applications")).append("/js/").append(folderName);
				File file = new File(builder.toString());
				if (!isInsideFolder(new File(DocumentStorage.getAbsolutePath("", "rootdm/applications"), "js"), file)) {
					throw new Exception("文件路径错误");
				}
				if (file.exists()) {
					if (file.isFile()) {
						file.delete();
					} else if (file.isDirectory()) {
						if (!hasChildrenFile(file)) {   // 创建的目录不存在文件
							file.delete();
						} else {       // 创建的目录存在文件
							throw new Exception("请先删除目录下的文件");
						}
					}
				}
			} else if ("mxpt".equals(type)) {
				String path = DocumentStorage.getAbsolutePath("", "rootdm/applications");
				StringBuilder builder = new StringBuilder();
				builder.append(path).append(folderName);
				File file = new File(builder.toString());
				if (!isInsideFolder(new File(path), file)) {
					throw new Exception("文件路径错误");
				}
				if (file.exists() && file.isFile()) {
					file.delete();
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	/**
	 * Canonical paths resolve dot segments and symbolic links before the prefix test, and the base
	 * gets a trailing separator. With base /data/apps, /data/apps/../x resolves to /data/x and
	 * fails, /data/apps2/a fails because the prefix is /data/apps/, and the base itself fails.
	 */
	private static boolean isInsideFolder(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * True as soon as one direct entry is a regular file; subfolders are not searched.
	 */
	private static Boolean hasChildrenFile(File root) throws Exception {
		boolean status = false;
		File[] files = root.listFiles();
		for (int i=0; i<files.length; i++) {
			if (files[i].isFile()) {
				status = true;
				break;
			}
		}
		
		return status;
	}

	/**
	 * Writes fileContent as UTF-8 to fileName under applications/js for biz_js or WEB-INF/weixin
	 * for wx_js; any other type returns without writing. Missing parent folders and the file are
	 * created, and an existing file is overwritten. Compiled scripts are cleared only for biz_js.
	 */
	public static void saveScriptFile(String type, String fileName, String fileContent) throws Exception {
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			Service.checkPermission(session, "AppWorkshop.edit", true);
			StringBuilder builder = new StringBuilder();
			if ("biz_js".equals(type)) {
				builder.append(DocumentStorage.getAbsolutePath("", "rootdm/applications")).append("/js/");
				
			} else if ("wx_js".equals(type)) {
				builder.append(Framework.instance().getApplicationPath()).append("/").append("WEB-INF").append("/weixin/");
			} else {
				return;
			}
			File baseDir = new File(builder.toString());
			builder.append(fileName);
			File file = new File(builder.toString());
			if (!isInsideFolder(baseDir, file)) {
				throw new Exception("文件路径错误");
			}
			File root = file.getParentFile();
			if (!root.exists()) {
				root.mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			BufferedWriter out = null;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
		    out = new BufferedWriter(new OutputStreamWriter(fos,"UTF-8"));
		    out.write(fileContent);
		    out.close();
		    fos.close();
			} catch (Exception e) {
        throw e;
      } finally {
        if (out != null) {
        	out.close();
        }
        if (fos != null) {
        	fos.close();
        }
      }
			
			if ("biz_js".equals(type)) {
			  ScriptEngine.clearCompiledScript();
			}
		} catch (Exception e) {	
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	/**
	 * Reads fileName under the biz_js or wx_js base as UTF-8 text. Returns null for any other
	 * type, or when the path is missing or is a directory.
	 */
	public static String getScriptFileContent(String type, String fileName) throws Exception {
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			Service.checkPermission(session, "AppWorkshop.edit", true);
			StringBuilder builder = new StringBuilder();
			if ("biz_js".equals(type)) {
				builder.append(DocumentStorage.getAbsolutePath("", "rootdm/applications")).append("/js/");
			} else if ("wx_js".equals(type)) {
				builder.append(Framework.instance().getApplicationPath()).append("/").append("WEB-INF").append("/weixin/");
			} else {
				return null;
			}
			File baseDir = new File(builder.toString());
			builder.append(fileName);
			File file = new File(builder.toString());
			if (!isInsideFolder(baseDir, file)) {
				throw new Exception("文件路径错误");
			}
			if (!file.exists() || !file.isFile()) {
				return null;
			} else {
				BufferedReader reader = null; 
				builder.setLength(0);
	      try {
	      	reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
	      	char[] buffer = new char[1024];
		      int numRead = 0;
		      while ((numRead = reader.read(buffer)) != -1) {
		      	builder.append(new String(buffer, 0, numRead));
				  }
		      reader.close();
	      } catch (Exception e) {
	        throw e;    
	      } finally {
		      if (reader != null) {
		      	try {
				      reader.close();
			      } catch (Exception e) {
				      e.printStackTrace();
			      }
		      }
				}
	      return builder.toString();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	/**
	 * Moves a file or folder below js into an existing folder below js, keeping its name: moving
	 * lib/a.js to server/crm gives server/crm/a.js. Any other case throws.
	 */
	public static void moveScriptFile(String type, String fromPath, String toPath) throws Exception {
		if (!"biz_js".equals(type)) { return; }
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			Service.checkPermission(session, "AppWorkshop.edit", true);
			StringBuilder builderFrom = new StringBuilder();
			builderFrom.append(DocumentStorage.getAbsolutePath("", "rootdm/applications")).append("/js/").append(fromPath);
			StringBuilder builderTo = new StringBuilder();
			builderTo.append(DocumentStorage.getAbsolutePath("", "rootdm/applications")).append("/js/").append(toPath);
			File fromFile = new File(builderFrom.toString());
			File toFile = new File(builderTo.toString());
			File baseDir = new File(DocumentStorage.getAbsolutePath("", "rootdm/applications"), "js");
			if (!isInsideFolder(baseDir, fromFile) || !isInsideFolder(baseDir, toFile)) {
				throw new Exception("文件路径错误");
			}
			if (fromFile.exists() && fromFile.isFile()) {
				if (toFile.exists() && toFile.isDirectory()) {
					fileMove(builderFrom.toString(), builderTo.toString());
				} else {
					throw new Exception("文件移动错误");
				}
			} else if (fromFile.exists() && fromFile.isDirectory()) {
				if (toFile.exists() && toFile.isDirectory()) {
					directoryMove(builderFrom.toString(), builderTo.toString());
				} else {
					throw new Exception("文件移动错误");
				}
			} else {
				throw new Exception("文件移动错误");
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	/**
	 * Creates the destination folder when missing, then renames the source folder to
	 * destination/source name.
	 */
	private static void directoryMove(String fromPath, String toPath) throws Exception {
		try {
			File fromFile = new File(fromPath);
			File toFile = new File(toPath);
			if (!toFile.exists()) {
				toFile.mkdirs();
			}
			fromFile.renameTo(new File(toFile + "/" + fromFile.getName()));
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Renames the file into the destination folder under its own name.
	 */
	private static void fileMove(String fromPath, String toPath) throws Exception {
		try {
			File fromFile = new File(fromPath);
			File toFile = new File(toPath);
			if (fromFile.renameTo(new File(toFile, fromFile.getName()))) {
				fromFile.delete();
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Stores a language resource set through ResourceManager after the permission check.
	 */
	public static void setLanguageResourceSet(String type, String key, List<Map<String, String>> list) throws Exception {
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			Service.checkPermission(session, "AppWorkshop.edit", true);
			ResourceManager.getInstance().setResourceSet(type, key, list);
		} catch (Exception e) {	
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	/**
	 * Removes a language resource through ResourceManager after the permission check.
	 */
	public static void removeLanguageResource(String type, String key) throws Exception {
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			Service.checkPermission(session, "AppWorkshop.edit", true);
			ResourceManager.getInstance().removeLanguageResource(type, key);
		} catch (Exception e) {	
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	/**
	 * Returns ResourceManager's filtered list for type and key, passing search unchanged, after
	 * the permission check.
	 */
	public static List<Map<String, String>> getLanguageResourcesList(String type, String key, Map<String, String> search) throws Exception {
		SessionContext session = null;
		try {
			session = EntityManagerUtil.currentContext();
			Service.checkPermission(session, "AppWorkshop.edit", true);
			return ResourceManager.getInstance().getResourcesList(type, key, search);
		} catch (Exception e) {	
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

	/**
	 * Unlike its neighbours it opens no session and checks no permission; it passes type together
	 * with a one-element list holding system to ResourceManager.getAllResources.
	 */
	public static Map<String, Map<String, String>> getAllLanguageResources(String type) {
		List<String> removeType =  new ArrayList<String>();
		removeType.add("system");
		return ResourceManager.getInstance().getAllResources(type, removeType);
	}

	/**
	 * Returns normally when mxptName is free, and throws when the path already exists or when any
	 * Mobile folder of any application folder, searched recursively, holds a .mxpt file with the
	 * same last name component. For crm/Mobile/home.mxpt, the name home.mxpt is checked in every
	 * application's Mobile tree.
	 */
	public static void isMxptExists(String type, String mxptName) throws Exception {
		if (!"mxpt".equals(type)) {
			throw new Exception("访问的类型不存在");
		}
		String path = DocumentStorage.getAbsolutePath("", "rootdm/applications");
		StringBuilder builder = new StringBuilder();
		builder.append(path).append(mxptName);
		File mxptFile = new File(builder.toString());
		if (!isInsideFolder(new File(path), mxptFile)) {
			throw new Exception("文件路径错误");
		}
		if (mxptFile.exists()) {
			throw new Exception("文件名已经存在");
		}
		String curName = mxptFile.getName();
		File dir = new File(path);
		if (dir.exists() && dir.isDirectory()) {
			try {
				File[] files = dir.listFiles();     // 一个应用
				for (File file : files) {
					builder.setLength(0);
					builder.append(file.getPath()).append(File.separator).append("Mobile");
					File mobile = new File(builder.toString());
					if (mobile.exists() && mobile.isDirectory()) {
						mxptChildren(mobile, curName);
					}
				}
			} catch(Exception e) {
				throw e;
			}
		}
	}

	/**
	 * Walks the folder recursively; a file counts when .mxpt appears anywhere in its name, and it
	 * clashes only when its whole name equals fileName exactly.
	 */
	private static void mxptChildren(File file, String fileName) throws Exception {
		File[] files = file.listFiles();
		for (File _file : files) {
			if (_file.isFile() && _file.getName().lastIndexOf(".mxpt") != -1) {
				if (fileName.equals(_file.getName())) {
					throw new Exception("文件名已经存在");
				}
			} else if (_file.isDirectory()) {
				mxptChildren(_file, fileName);
			}
		}
	}
}
