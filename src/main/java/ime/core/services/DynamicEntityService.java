/*
 * Creates, updates, deletes and reads records of runtime-defined entities, which Hibernate stores
 * as maps keyed by entity name. The public entry points follow the same pattern: they take the
 * current session context, usually check the login, and begin and commit or roll back a
 * transaction only when that context created the session. Request values arrive as strings, and
 * convertEntity turns them into typed maps, replacing placeholder values through a bindValues map.
 * Each write goes either to a registered IEntityImplementer or to the Hibernate session, between
 * PRE and POST entity events, and a PRE handler can veto it. The family methods save linked '#'
 * records, the master record and nested '$' child records in one transaction, and hold back the
 * POST events until a flush.
 */
package ime.core.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.configuration.ServerConfig;
import ime.core.dynamic.DynamicEntity;
import ime.core.dynamic.EntityManager;
import ime.core.dynamic.IEntityImplementer;
import ime.core.event.DynamicEntityEvent;
import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.core.utils.NumberUtil;
import ime.core.workflow.WorkflowContext;
import ime.core.workflow.WorkflowFactory;
import ime.security.LoginSession;
import ime.security.Service;
import ime.security.entity.Principal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.MappingException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;

public class DynamicEntityService {
	
	/**
	 * One logger shared by all the static methods. Every public entry point logs a failure here
	 * before rethrowing it.
	 */
	private static Logger logger = Logger.getLogger(DynamicEntityService.class.getName());
	
	/**
	 * Turns a request string into the Java object for a type name, which is either a Hibernate
	 * basic type name or the type name from a dynamic property definition. The value must not be
	 * null for the typed branches, because each one calls methods on it.
	 */
	public static Object convertValue(String value , String javaType)
		{
		
		if ("boolean".equals(javaType))
			{
			// Only the exact strings "true" and "1" give TRUE. "TRUE", "yes" and " 1" all give
			// FALSE.
			if (value.equals("true") || value.equals("1"))
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
			}
		else if ("byte".equals(javaType))
			{
			// The empty check is made before trimming, so "" becomes 0 but "  " still goes to the
			// parser. The same holds for the other numeric branches.
			if (value.length() == 0)
				return new Byte((byte) 0);
			else
				return NumberUtil.toByte(value.trim());
			}
		else if ("short".equals(javaType))
			{
			if (value.length() == 0)
				return new Short((short) 0);
			else
				return NumberUtil.toShort(value.trim());
			}
		else if ("integer".equals(javaType))
			{
			if (value.length() == 0)
				return new Integer(0);
			else
				return NumberUtil.toInt(value.trim());
			}
		else if ("long".equals(javaType))
			{
			if (value.length() == 0)
				return new Long(0);
			else
				return NumberUtil.toLong(value.trim());
			}
		else if ("float".equals(javaType))
			{
			if (value.length() == 0)
				return new Float(0);
			else
				return NumberUtil.toFloat(value.trim());
			}
		else if ("double".equals(javaType))
			{
			if (value.length() == 0)
				return new Double(0);
			else
				return new Double(value.trim());
			}
		else if ("timestamp".equals(javaType)||"time".equals(javaType)||"date".equals(javaType))
			{
			// The three date-like types all expect epoch milliseconds, for example "0" becomes the
			// epoch instant. There is no empty-string default here, so the value goes straight to
			// NumberUtil.toLong.
			long ts = NumberUtil.toLong(value.trim());
			Date date = new Date();
			date.setTime(ts);
			return date;
			}
		
		// Any other type name, such as "string", returns the original string unchanged.
		return value;
		}
	
	/**
	 * Builds a typed map from string values. A statically mapped Hibernate class is preferred and
	 * the dynamic definition is the fallback. It returns null when neither exists, and callers
	 * turn that null into a BusinessException.
	 */
	public static Map<String,Object> convertEntity(String entityName , Map<String , String> values , Map<String,Object> bindValues) throws Exception
		{
		
		// A non-null mapping means the entity is a configured Hibernate class, so de stays null
		// and only the mapping branch below is used.
		PersistentClass persistentClass = EntityManagerUtil.currentConfiguration().getClassMapping(entityName);
		DynamicEntity de = null;
		if(persistentClass == null){
			de = EntityManager.instance().getEntity(entityName);
			if (de == null)
				return null;
		}
		
		Map<String , Object> e = new HashMap<String , Object>();
		Iterator<Map.Entry<String , String>> it = values.entrySet().iterator();
		
		while(it.hasNext())
			{
			Map.Entry<String , String> entry = it.next();
			String value = entry.getValue();
			
			String key = entry.getKey();
			
			if (bindValues != null)
				{
				// The lookup key is the field's value, not its name. A field whose value is, say,
				// "$parent.id" gets the real id that the family methods stored under that
				// placeholder, and it skips type conversion.
				Object bindValue = bindValues.get(value);
				if (bindValue != null)
					{
					// "$null" is a sentinel bind value that stores an explicit null for the field.
					if (bindValue.equals("$null"))
						e.put(key , null);
					else
						e.put(key , bindValue);
					continue;
					}
				}
			
			String javaType = null;
			
			if(persistentClass != null){
				Property property;
				// Keys that the Hibernate mapping does not know are dropped from the result
				// entirely, whether getProperty returns null or throws MappingException.
				try { property = persistentClass.getProperty(key); } catch (MappingException me) { property = null; }
				if(property == null)
					continue;
				// For mapped classes the Hibernate type name, such as "long" or "timestamp", is
				// what selects the branch in convertValue.
				javaType = property.getType().getName();
			}else{
				DynamicEntity.Property property = de.getPropertyDefinition(key);
				if (property != null)
					javaType = property.getJavaTypeName();
				else
					{
					// Unknown keys are split at their last underscore to recognise the derived
					// columns of relation and principal properties. For example "owner_id" becomes
					// long and "owner_label" becomes string when "owner" is a relation, and
					// "owner_name" becomes string when it is a principal.
					int pos = key.lastIndexOf("_");
					if (pos != -1)
						{
						String shead = key.substring(0 , pos);
						String stail = key.substring(pos + 1);
						property = de.getPropertyDefinition(shead);
						if (property != null)
							{
							if ("relation".equals(property.type))
								{
								if ("id".equals(stail))
									javaType = "long";
								else if("label".equals(stail))
									javaType = "string";
								}
							if("principal".equals(property.type))
								{
								if ("id".equals(stail))
									javaType = "long";
								else if("name".equals(stail))
									javaType = "string";
								}
							}
						}
					}
				
				// On the dynamic path, a key whose type still cannot be found is kept as its raw
				// string rather than dropped, unlike the mapped path above.
				if (javaType == null)
					{
					e.put(key , value);
					continue;
					}
			}
	
				
			// String-typed and null values are stored as they are. Other values go through
			// convertValue, and a parse error is logged with the field name and rethrown, which
			// aborts the whole conversion.
			if(value != null && !javaType.equals("string"))
				{
					try{
						e.put(key, convertValue(value, javaType));
					}catch(Exception ex){
						logger.error("属性字段" + key + "在数据转换时发生错误：" + ex.getMessage() , ex);
						throw ex;
					}
				}
			else
				e.put(key , value);
			}
	
		return e;
		}
	
	/**
	 * 创建新对象的方法。
	 */
	public static Map<String,Object> createEntity(String entityName , Map<String,String> values , WorkflowContext flowContext) throws Exception
		{
		// Entry point for a single create. It resolves the definition, converts and persists the
		// values through newEntity with POST_CREATE enabled, and then optionally continues the
		// workflow, all in one transaction.
		Map<String,Object> e = null;
		SessionContext sContext = null;
		try
			{
			sContext = EntityManagerUtil.currentContext();
			Session session = sContext.getHibernateSession();
			
			Service.checkLogin();
			
			DynamicEntity de = EntityManager.instance().getEntity(entityName);
			if (de == null)
				{
				throw new BusinessException("DynamicEntity.NoEntity" , "找不到指定的实体对象定义：" + entityName);
				}
			
			Transaction tran = session.getTransaction();
			try
				{
				// The transaction is begun and committed here only when this context opened the
				// session. Otherwise the caller's transaction owns the commit and this work joins
				// it.
				if (sContext.isCreater())
					tran.begin();
				e = newEntity(de, values, null , session ,true , flowContext);
				
				/**
				 * 工作流触发机制
				 */
				if (flowContext != null)
					{
					// The workflow continues only when a context was passed and the definition
					// declares a workflow field. It runs inside the transaction, so a failure
					// there rolls back the insert too.
					if (de.hasWorkflowField())
						{
						flowContext.setDynamicEntity(e, entityName);
						WorkflowFactory.instance().getWorkflowService().continueFlow(flowContext);
						}
					}
				
				if (sContext.isCreater())
					tran.commit();
				return e;
				}
			catch(Exception ex)
				{
				// The rollback has the same ownership rule as begin and commit. When the session
				// came from an outer context, the exception is rethrown and the outer code
				// decides.
				if (sContext.isCreater())
					tran.rollback();
				throw ex;
				}
			}
		catch(Exception ex)
			{
			logger.error(ex.getMessage(), ex);
			throw ex;
			}
		finally
			{
			// The context is closed on success and on failure. It is left null when currentContext
			// itself threw.
			EntityManagerUtil.closeSession(sContext);
			}
		}
	
	/**
	 * Converts the string values, including bind substitutions, and adds the hierarchy fields for
	 * multilevel entities. It then delegates to the map-based newEntity.
	 */
	private static Map<String, Object> newEntity(DynamicEntity de, Map<String, String> values , Map<String , Object> bindValues, Session session , boolean needPostEvent, WorkflowContext flowContext) throws Exception
		{
		Map<String , Object> e = convertEntity(de.getName(), values , bindValues);
		if(e == null)
			throw new BusinessException("DynamicEntity.createEntity" , "实体对象转换错误");
		
		// The raw string map is passed, because putMultilevelField reads ml_parent from the
		// request strings rather than from the converted map.
		if(de.getMultilevel() > 0)
			putMultilevelField(de, values, e, session);
		
		e = newEntity(de, e, session,needPostEvent,flowContext);
		return e;
		}
	
	/**
	 * Persists an already typed map and returns that same map, now carrying the generated id and
	 * "$type$". The caller's map is changed in place.
	 */
	public static Map<String,Object> newEntity(DynamicEntity de, Map<String , Object> values , Session session , boolean needPostEvent, WorkflowContext flowContext) throws Exception
		{
		String entityName = de.getName();
		
		// A false result from PRE_CREATE skips the insert and the audit and domain fields. The
		// "$type$" marker and the optional POST_CREATE below still run.
		if (EventManager.instance().fireEntityEvent(entityName, EventManager.EntityEvent.PRE_CREATE, values , flowContext , session))
			{
			if ( de.hasLogField() )
				{
				// The audit fields take the current principal's id and name, and the creation and
				// update stamps start out equal.
				Principal account = (Principal)session.load(Principal.class , LoginSession.currentPrincipalId());
				values.put("FM_CreatePrinId", account.getId());
				values.put("FM_CreatePrinName", account.getName());
				values.put("FM_UpdatePrinId" , account.getId());
				values.put("FM_UpdatePrinName", account.getName());
				values.put("FM_CreateTime" , new java.sql.Timestamp(System.currentTimeMillis()));
				values.put("FM_UpdateTime" , new java.sql.Timestamp(System.currentTimeMillis()));
				}
			// The record is tagged with the caller's domain. saveEntity, deleteEntity and the
			// queries later compare against this value when domains are not shared.
			values.put("domainId" , LoginSession.currentDomainId());
			IEntityImplementer ei = EntityManager.instance().getEntityImplementer(entityName);
			if(ei != null){
				ei.createEntity(entityName, values, flowContext);
			}
			else{
				// The map is persisted under the entity name, and the flush makes the insert run
				// now, so later queries in the same transaction (for example the sibling max code
				// or reference counts) can see the row.
				session.persist(entityName, values);
				session.flush();
			}
			}
		
		// The entity name is recorded under "$type$" unless a value is already there, so consumers
		// of the returned map can tell its type.
		if (values.get("$type$") == null)
			values.put("$type$", entityName);
		
		// Family methods pass false here and fire POST_CREATE themselves after every record of the
		// family has been written.
		if (needPostEvent)
			EventManager.instance().fireEntityEvent(entityName, EventManager.EntityEvent.POST_CREATE, values , flowContext, session);
		
		return values;
		}
	
	
	/**
	 * Computes ml_parent, the level and the hierarchical code for a new node. Each level gets a
	 * fixed-width bit field of the code, with the root level in the highest bits, and the three
	 * results are written into the converted map.
	 */
	public static void putMultilevelField(DynamicEntity de, Map<String, String> values , Map<String , Object> me, Session session) throws Exception{
		long parentId = 0;
		long mlCode = 0;
		int mlLevel = 0;
		long levelMask;	// 每一级编码的掩码
		int levelBits;	// 每一级编码占用的位数
		int multilevel = de.getMultilevel();
		// Only depths 3, 4 and 5 are supported, and the width shrinks as the depth grows. For
		// example depth 3 uses 20 bits per level (mask 2^20-1), so the codes fill 60 bits.
		switch(multilevel){
		case 3: levelMask = 1048575L; levelBits = 20; break;
		case 4: levelMask = 65535L; levelBits = 16; break;
		case 5: levelMask = 4095L; levelBits = 12; break;
		default:
			throw new BusinessException("DynamicEntity.ErrorMultilevel" , "不支持当前的分类层次：" + multilevel);
		}

		// A missing or empty ml_parent means a root node, with parent id 0.
		String sparent = values.get("ml_parent");
		if(sparent == null || sparent.length() == 0)
			parentId = 0;
		else
			parentId = NumberUtil.toLong(sparent);
		
		StringBuilder s = new StringBuilder();
		// The parent's code becomes the prefix of the child's code, and the child's level is one
		// more than the parent's. The parent row must exist, because its fields are read directly.
		if(parentId != 0){
			s.append("from ").append(de.getName()).append(" where id = :entityId");
			Query query = session.createQuery(s.toString());
			query.setParameter("entityId", parentId);
			Map<String, Object> pm = (Map<String, Object>) query.uniqueResult();
			mlCode = (Long)pm.get(WorkshopService.FIELD_ML_CODE);
			mlLevel = ((Integer)pm.get(WorkshopService.FIELD_ML_LEVEL)).intValue() + 1;
			// For example, with depth 3 a parent at level 3 would give level 4 and is rejected.
			if(mlLevel > multilevel)
				throw new BusinessException("DynamicEntity.Multilevel", "无法创建对象，已超出当前最大级数");
		}else
			mlLevel = 1;
		
		s.setLength(0);
		// The highest code among the existing siblings, those with the same ml_parent, decides the
		// next slot.
		s.append("select max(").append(WorkshopService.FIELD_ML_CODE).append(") from ").append(de.getName()).append(" where ").append("ml_parent").append(" = :parentId ");
		Query query = session.createQuery(s.toString());
		query.setParameter("parentId", parentId);
		long code;
		// pos is the shift of this level's field. With depth 3, level 1 gives (3-1)*20 = 40 and
		// level 2 gives 20.
		int pos = (multilevel - mlLevel) * levelBits;
		List c = query.list();
		// The first child takes slot 1 at its level plus the parent prefix. For example, the first
		// child of root code 1<<40 at level 2 gets (1<<40)+(1<<20).
		if(c == null || c.size() == 0 || c.get(0) == null)
			code = (1L << pos) + mlCode;
		else{
			long maxCode = (Long)c.get(0);
			if(maxCode == 0)
				code = (1L << pos) + mlCode;
			else{
				// The sibling maximum is shifted down to this level, incremented and shifted back,
				// which clears the lower fields. For example (1<<40)+(2<<20) at pos 20 gives
				// (1<<40)+(3<<20).
				code = ((maxCode >>> pos) + 1L) << pos;
				// When the field was already full, the increment carries into the parent's field
				// and this level's bits become 0. A negative code means a carry into the sign bit.
				// Both cases reject the new node.
				if(code < 0 || (code & (levelMask << pos)) == 0 )
					throw new BusinessException("DynamicEntity.Multilevel", "无法创建对象，子节点已超出最大允许数。");
			}
		}
		
		me.put("ml_parent", parentId);
		me.put(WorkshopService.FIELD_ML_LEVEL, mlLevel);
		me.put(WorkshopService.FIELD_ML_CODE, code);
	}
	
	/**
	 * Saves the '#' linked records before the master record and returns their deferred POST
	 * events. The id of each saved record is stored in me, which is the shared bind map, under
	 * "$<master>.id", so that master fields holding that placeholder resolve to it.
	 */
	private static List<EventAction> saveRelationEntity(Session session , Map<String , Map<String , String>> relationFamily , Map<String , Object> me) throws Exception{
		Map<String , Object> e = null;
		
		List<EventAction> actions = new ArrayList<EventAction>();
		
		List<String> sort = new ArrayList<String>();
		// The keys are sorted and then walked from the end, so the linked records are saved in
		// descending string order of their keys.
		for(Map.Entry<String, Map<String, String>> entry : relationFamily.entrySet()){
			sort.add(entry.getKey());
		}
		Collections.sort(sort);
		
		StringBuilder s = new StringBuilder();
		for(int i = sort.size() -1; i >= 0; i --){
			String key = sort.get(i);
			Map<String , String> values = relationFamily.get(key);
			
			// The key begins with '#', so the split yields an empty first token. Tokens 2 and 3
			// are therefore the master property name and the linked entity name.
			String[] tokens = key.split("\\#");
			String master = tokens[2];
			String entityName = tokens[3];
			DynamicEntity de = EntityManager.instance().getEntity(entityName);
			if (de == null)
				throw new BusinessException("DynamicEntity.NoEntity" , "找不到指定的实体对象定义：" + entityName);
			EventAction action = new EventAction();
			// A present "id" makes this an update of an existing record, and a missing one makes
			// it a create. Both pass me as bind values, so placeholders that earlier linked
			// records filled are also substituted here.
			if(values.containsKey("id")){
				e = saveEntity(de, values, me, session,false, null);
				action.event = EventManager.EntityEvent.POST_UPDATE;
			}else{
				e = newEntity(de, values, me, session,false, null);
				action.event = EventManager.EntityEvent.POST_CREATE;
			}
			action.entityName = de.getName();
			action.entity = e;
			actions.add(action);
			
			s.setLength(0);
			// For example, master property "customer" stores the saved id under "$customer.id".
			s.append("$").append(master).append(".id");
			me.put(s.toString(), e.get("id"));
		}
		
		return actions;
	}
	
	/**
	 * 批量创建对象方法。
	 * @param entityName:实体名称。
	 * @param values : 创建对象的属性字段值。其中id字段，必须是用于映射之用的临时ID，id字段值如果为空，则不产生额外的 $... 的映射。
	 * @param families : 父子关系值。其中一个对象关系下面，可能存在多个一对多的子关系。所以基本数组为： List<Map<String,String>>。其中 map：key = 属性名，value = 属性值。
	 * 以 # 开头的 key 为关联对象，按 # 分隔，第3、4段依次为主属性名和关联实体名称；
	 * 其余 key 为子对象，按 $ 分隔，第2至5段依次为：父对象层级、主实体名称、子实体名称、关联属性名。
	 * List<Map<String,String>> :关联对象，多个对象每个一个map分别描述
	 * @param flowContext 流程上下文对象
	 * @return 返回主对象实体 
	 * @throws Exception 抛出异常
	 */
	public static Map<String,Object> createEntityFamily(String entityName , Map<String,String> values , Map<String , List<Map<String,String>>> families , WorkflowContext flowContext) throws Exception
		{
		SessionContext sContext = null;
		try
			{
			sContext = EntityManagerUtil.currentContext();
			Session session = sContext.getHibernateSession();
			
			Service.checkLogin();
			DynamicEntity de = EntityManager.instance().getEntity(entityName);
			if (de == null)
				{
				throw new BusinessException("DynamicEntity.NoEntity" , "找不到指定的实体对象定义：" + entityName);
				}
			
			// The families are split by key prefix. For '#' keys only the first map of each list
			// is kept. Every other key names a group of child records.
			Map<String , Map<String,String>> relationFamily = new HashMap<String, Map<String,String>>();
			Map<String , Object> me = null;
			List<String> familyKeys = new ArrayList<String>();
			for(Map.Entry<String, List<Map<String, String>>> entry : families.entrySet()){
				String key = entry.getKey();
				if(key.startsWith("#")){
					List<Map<String, String>> list = entry.getValue();
					if(list != null && list.size() > 0)
						relationFamily.put(key, list.get(0));
				}else{
					familyKeys.add(key);
				}
			}
			
			// Sorting as strings puts keys with a lower level token first (for levels written with
			// the same number of digits), so parents are created before the children whose
			// "$...id" placeholders refer to them.
			Collections.sort(familyKeys);
			// created maps placeholder strings to saved record maps. It is how a child finds the
			// real id of a parent created earlier in this call.
			Map<String,Object> created = new HashMap<String, Object>();
			Map<String,Object> bindValues = new HashMap<String, Object>();
			StringBuilder s = new StringBuilder();
			
			Transaction tran = session.getTransaction();
			try
				{
				if(sContext.isCreater())
					tran.begin();
				
				// The linked records are saved first and fill bindValues, which the master's
				// conversion then uses.
				List<EventAction> relationActions = saveRelationEntity( session, relationFamily, bindValues);
				
				// A master id beginning with '$' is a temporary reference. It is removed so the
				// insert generates a real id, and it is registered in created so children can
				// point at it. Any other id value is left in the values and not registered.
				String mref = values.get("id");
				if (mref != null && mref.length() > 0 && mref.charAt(0) == '$')
					values.remove("id");
				else
					mref = null;
				me = newEntity(de, values, bindValues, session,false, flowContext);
				if (mref != null)
					{
					created.put(mref, me);
					created.put(mref + ".id", me);
					}
				
				// "$parent.id" always resolves to the master, whatever the child's level.
				created.put("$parent.id", me);
				s.setLength(0);
				// Every created record is also reachable by "$<entity>.<realId>.id". For example,
				// master "order" with id 42 gives "$order.42.id".
				s.append("$").append(entityName).append(".").append(me.get("id")).append(".id");
				created.put(s.toString(), me);
			
				
				Map<Integer,List<EventAction>> ractions = new HashMap<Integer, List<EventAction>>();
				for(String familyKey : familyKeys){
					// A child key such as "$1$order$orderItem$order" splits into an empty token,
					// the level "1", the master entity, the child entity and the child's property
					// that points to the master.
					String[] tokens = familyKey.split("\\$");
					String masterEntityName = tokens[2];
					String slaverEntityName = tokens[3];
					String pk = tokens[4];
					int level = NumberUtil.toInt(tokens[1]);
					if(!ractions.containsKey(level)){
						ractions.put(level, new ArrayList<EventAction>());
					}
					s.setLength(0);
					//找关联字段位置
					s.append(slaverEntityName).append("_").append(pk);	// 构造 key
					
					//找关联实体对象应该指向哪个主实体
					DynamicEntity parentDE = EntityManager.instance().getEntity(masterEntityName);
					if (parentDE == null)
						throw new BusinessException("DynamicEntity.NoEntity" , "找不到指定的实体对象定义：" + masterEntityName);
					// The master's relation table is looked up by "<child>_<property>". A missing
					// entry means the two entities are not parent and child, and the whole family
					// is rejected.
					DynamicEntity.Relation rr = parentDE.getRelation().get(s.toString());
					if(rr == null)
						throw new BusinessException("DynamicEntity.NoRelation" , masterEntityName+"与"+slaverEntityName+"不存在父子关系。");
					
					//创建
					DynamicEntity de2 = EntityManager.instance().getEntity(slaverEntityName);
					if (de2 == null)
						throw new BusinessException("DynamicEntity.NoEntity" , "找不到指定的实体对象定义：" + slaverEntityName);
					List<Map<String , String>> list = families.get(familyKey);
					for(Map<String , String> me2 : list){
						// The bind map is rebuilt for each child, so a child sees only its parent
						// id and label placeholders and not the bindings from the linked records.
						bindValues.clear();
						//映射id;
						String oid = me2.get(pk + "_id");
						Map<String , Object> mm = (Map<String , Object>)created.get(oid);
						bindValues.put(oid, mm.get("id"));
						
						// A child field whose value is "$parent.label" receives the parent's label
						// field as a string, or "" when the parent has no label.
						Object label = mm.get(rr.labelField);
						if(label != null)
							bindValues.put("$parent.label", label.toString());
						else
							bindValues.put("$parent.label", "");
						
						//处理临时id；空 id 同样表示新建
						String id2 = me2.get("id");
						// An empty id is removed so the child is created. A '$' id is removed and
						// kept as id2 so that deeper children can refer to this child through
						// created.
						if ("".equals(id2))
							me2.remove("id");
						if (id2 != null && id2.length() > 0 && id2.charAt(0) == '$')
							me2.remove("id");
						else
							id2 = null;
						Map<String , Object> e2 = newEntity(de2, me2, bindValues, session,false, null);
						if (id2 != null)
							{
							created.put(id2, e2);
							created.put(id2 + ".id", e2);
							}
						s.setLength(0);
						s.append("$").append(slaverEntityName).append(".").append(e2.get("id")).append(".id");
						created.put(s.toString(), e2);
						
						
						// POST_CREATE for children is only queued here, grouped by level, and
						// fired after the flush below.
						EventAction action = new EventAction();
						action.event = EventManager.EntityEvent.POST_CREATE;
						action.entityName = de2.getName();
						action.entity = e2;
						ractions.get(level).add(action);
					}
				}
				
				// The flush writes all inserts before any POST handler runs, so handlers can query
				// the whole family.
				session.flush();
				
				List<Integer> levelKeys = new ArrayList<Integer>();
				for(Integer key : ractions.keySet())
					levelKeys.add(key);
				Collections.sort(levelKeys);
				// The levels are fired from the highest number to the lowest, and within a level
				// in creation order, before the master's own POST_CREATE.
				for(int k = levelKeys.size() -1; k >= 0; k --){
					int i = levelKeys.get(k);
					List<EventAction> actions = ractions.get(i);
					for(int j = 0; j < actions.size(); j ++){
						EventAction action = actions.get(j);
						EventManager.instance().fireEntityEvent(action.entityName, action.event, action.entity, null, session);
					}
				}
				
				EventManager.instance().fireEntityEvent(entityName, EventManager.EntityEvent.POST_CREATE, me, flowContext, session);
				
				// The linked records' events are fired last, in reverse of their save order, that
				// is in ascending key order.
				for(int i = relationActions.size() - 1; i >= 0; i --){
					EventAction action = relationActions.get(i);
					EventManager.instance().fireEntityEvent(action.entityName, action.event, action.entity, null, session);
				}
				
				/**
				 * 工作流触发机制
				 */
				if (flowContext != null)
					{
					if (me != null && de.hasWorkflowField())
						{
						flowContext.setDynamicEntity(me, entityName);
						WorkflowFactory.instance().getWorkflowService().continueFlow(flowContext);
						}
					}
				
				if(sContext.isCreater())
					tran.commit();
				return me;
			}
			catch(Exception ex)
				{
				if(sContext.isCreater())
					tran.rollback();
				throw ex;
				}
			}
		catch(Exception ex)
			{
			logger.error(ex.getMessage(), ex);
			throw ex;
			}
		finally
			{
			EntityManagerUtil.closeSession(sContext);
			}
		}
	
	/**
	 * 修改对象的方法，关联属性的说明请参考createEntity和createEntityFamily方法注解。
	 */
	public static Map<String,Object> modifyEntity(String entityName , Map<String,String> values , WorkflowContext flowContext) throws Exception
		{
		Map<String,Object> e = null;
		SessionContext sContext = null;
		
		try
			{
			sContext = EntityManagerUtil.currentContext();
			Session session = sContext.getHibernateSession();
			
			logger.info("modifyEntity session_create = " + sContext.isCreater());
			
			Service.checkLogin();
			
			DynamicEntity de = EntityManager.instance().getEntity(entityName);
			if (de == null)
				{
				throw new BusinessException("DynamicEntity.NoEntity" , "找不到指定的实体对象定义：" + entityName);
				}
			
			Transaction tran = session.getTransaction();
			
			try
				{
				if(sContext.isCreater())
					tran.begin();
				// needPostEvent is true, so saveEntity fires POST_UPDATE itself before the
				// workflow continues.
				e = saveEntity(de, values, null, session, true , flowContext);
				if (e != null && flowContext != null)
					{
					if (de.hasWorkflowField())
						{
						flowContext.setDynamicEntity(e, entityName);
						WorkflowFactory.instance().getWorkflowService().continueFlow(flowContext);
						}
					}
				
				if(sContext.isCreater())
					tran.commit();
				
				return e;
				}
			catch(Exception ex)
				{
				if(sContext.isCreater())
					tran.rollback();
				throw ex;
				}
			}
		catch(Exception ex)
			{
			logger.error(ex.getMessage() , ex);
			throw ex;
			}
		finally
			{
			EntityManagerUtil.closeSession(sContext);
			}
		}

	/**
	 * Converts the string values, including bind substitutions, into a typed map and delegates to
	 * the map-based saveEntity. A null conversion means the entity is unknown.
	 */
	private static Map<String, Object> saveEntity(DynamicEntity de, Map<String, String> values , Map<String , Object> bindValues, Session session, boolean needPostEvent , WorkflowContext flowContext) throws Exception
		{
		Map<String , Object> e = convertEntity(de.getName(), values , bindValues);
		if(e == null)
			throw new BusinessException("DynamicEntity.modifyEntity" , "实体对象转换错误");
		return saveEntity(de, e, session, needPostEvent, flowContext);
		}
	
	/**
	 * 针对制定实体对象，在数据库中修改记录。
	 * @param de 动态对象定义
	 * @param values hibernate实体封装对象
	 * @param session hibernate会话
	 * @param needPostEvent  是否激发post_event
	 * @param flowContext  流程上下文对象
	 * @return 返回 hibernate实体封装对象
	 * @throws Exception 抛出异常
	 */
	public static Map<String,Object> saveEntity(DynamicEntity de, Map<String , Object> values , Session session, boolean needPostEvent , WorkflowContext flowContext) throws Exception
		{
		
		String entityName = de.getName();
		// Loads the current record, overlays the new values, fires PRE_UPDATE with the old and new
		// states, refreshes labels that other entities copy, writes the changed fields and
		// optionally fires POST_UPDATE. values must hold the id, already typed by convertEntity.
		IEntityImplementer ei = EntityManager.instance().getEntityImplementer(entityName);
		
		Map<String , Object> me = null;
		StringBuilder s = new StringBuilder();
		s.append("from ").append(entityName)
				.append(" where id = :entityId");
		
		// 如果没有实体实现类，那么就用查询语句从数据库中取数据
		if(ei == null){
			Query query = session.createQuery(s.toString());
			query.setParameter("entityId", values.get("id"));
			me = (Map<String,Object>)query.uniqueResult();
		}
		else{
			// The implementer path casts the id to Long, so a missing id fails here rather than
			// with the not-found error below.
			me = ei.getEntity((Long) values.get("id"), entityName); 
		}
		if(me == null)
			{
			throw new BusinessException("DynamicEntity.NoEntity" , "找不到相应的实体对象"); 
			}
		// When domains are not shared, records tagged with another domain cannot be changed.
		if ( !ServerConfig.isDomainShare() && !LoginSession.currentDomainId().equals(me.get("domainId")))
			{
			throw new BusinessException("DynamicEntity.NoPermission" , "您无权操作该对象，该对象不属于当前域。");
			}
		
		// The merged view, loaded fields overwritten by the request values, is what PRE_UPDATE
		// handlers see as the new entity. oldeme is a separate snapshot of the loaded state.
		Map<String, Object> map = new HashMap<String, Object>();
		map.putAll(me);
		
		for(Map.Entry<String, Object> entry:values.entrySet()){
			map.put(entry.getKey(), entry.getValue());
		}
		
		Map<String , Object> nme = map;
		
		
		Map<String , Object> oldeme = new HashMap<String , Object>();
		oldeme.putAll(me);
		
		DynamicEntityEvent event = new DynamicEntityEvent("system");
		event.setEntityName(entityName);
		event.setEntity(nme);
		event.setOldEntity(oldeme);
		event.setWorkflowContext(flowContext);
		
		// A false result skips the label refresh and the write. With needPostEvent set, the POST
		// event still fires and the merged map is returned unsaved.
		if (EventManager.instance().fireEntityEvent(EventManager.EntityEvent.PRE_UPDATE, event, session))			{
			// Each relation describes an entity that copies this entity's label into
			// "<field>_label" and references it through "<field>_id". A label change is pushed to
			// those rows with one bulk HQL update.
			for(Map.Entry<String, DynamicEntity.Relation> entry : de.getRelation().entrySet()){
				DynamicEntity.Relation r = entry.getValue();
				String masterField = r.field; //原始字段
				String exprField = r.labelField;	//引用实体对象字段
				String labelValue = "";	// 标签字段
				
				if(nme.get(exprField) != null)
					labelValue = nme.get(exprField).toString();
				
				// The new label is compared as a string with the loaded value. For example, when
				// the loaded label is not a String the comparison fails, and the update is issued
				// even if the text is the same.
				if(labelValue != null && !labelValue.equals(me.get(exprField))){
					s.setLength(0);
					s.append("update ").append(r.entityName).append(" set ")
					 .append(masterField).append("_label ").append("= :labelValue")
					 .append(" where ").append(masterField).append("_id =").append(nme.get("id"));
					
					session.createQuery(s.toString()).setParameter("labelValue", labelValue).executeUpdate();
				}
			}
			
			Iterator<Map.Entry<String , Object>> vi = nme.entrySet().iterator();
			while(vi.hasNext())
				{
				Map.Entry<String , Object> ve = vi.next();
				String key = ve.getKey();
				Object value = ve.getValue();
				
				Object oldv = me.get(key);
				// Changed values are copied into the loaded map me, which becomes the object that
				// is written.
				if(oldv == null && value == null)
					continue;
				else if(oldv != null && oldv.equals(value))
					{
					// With an implementer, unchanged fields are removed from me except the id
					// field, so the implementer receives only the id and the changed fields. On
					// the Hibernate path the full loaded map is kept for merge.
					if (ei == null)
						continue;
					String idField = (de.getIdField() == null ? "id" : de.getIdField());
					if (!idField.equalsIgnoreCase(key))
						me.remove(key);
					continue;
					}
				else
					me.put(ve.getKey() , value);
				}
			
			// After this point the loaded map holds the result. It is the map written below and
			// the one returned.
			nme = me;
			
			if (de.hasLogField())
				{
				Principal pcp = (Principal)session.load(Principal.class , LoginSession.currentPrincipalId());
				nme.put("FM_UpdatePrinId" , pcp.getId());
				nme.put("FM_UpdatePrinName" , pcp.getName());
				nme.put("FM_UpdateTime" , new java.sql.Timestamp(System.currentTimeMillis()));
				}
			if(ei != null){
				ei.saveEntity(entityName, nme, flowContext);
			}
			else{
				// merge writes the loaded map under the entity name, and the flush runs the update
				// so the following queries and events see it.
				session.merge(entityName , nme);
				session.flush();
			}
			}
		
		// Flushing again before POST_UPDATE covers the vetoed and implementer cases, in which no
		// flush happened above.
		if (needPostEvent)
			{
			session.flush();
			EventManager.instance().fireEntityEvent(entityName, EventManager.EntityEvent.POST_UPDATE, nme, flowContext, session);
			}

		if (nme.get("$type$") == null)
			nme.put("$type$", entityName);
		
		return nme;
		}
	
	/**
	 * 修改对象家族对象的方法。
	 * @param entityName:实体对象名字。
	 * @param values: 以Map<String,String>格式传入主实体对象的所有属性字段值，其中id字段表示实体ID。
	 * @param families: 父子关系值。其中一个对象关系下面，可能存在多个一对多的子关系。所以基本数组为： List<Map<String,String>>。其中 map：key = 属性名，value = 属性值。
	 * 子对象的 id 为空或以 $ 开头时创建新对象，$delete$ 为 true 时删除该对象，否则修改该对象。
	 * @param flowContext 流程上下文对象
	 * @return 返回修改后的主对象
	 */
	@SuppressWarnings({ "unchecked" })
	public static Map<String,Object> modifyEntityFamily(String entityName , Map<String,String> values , Map<String , List<Map<String,String>>> families , WorkflowContext flowContext) throws Exception
		{
		SessionContext sContext = null;
		try
			{
			sContext = EntityManagerUtil.currentContext();
			Session session = sContext.getHibernateSession();
			
			logger.info("modifyEntityFamily session_create = " + sContext.isCreater());
			
			Service.checkLogin();
			
			DynamicEntity de = EntityManager.instance().getEntity(entityName);
			if (de == null)
				{
				throw new BusinessException("DynamicEntity.NoEntity" , "找不到指定的实体对象定义：" + entityName);
				}
			
			// Same family layout as createEntityFamily, but the master is updated, and each child
			// is created, updated or deleted according to its id and "$delete$" flag.
			Map<String , Map<String,String>> relationFamily = new HashMap<String, Map<String,String>>();
			Map<String , Object> me = null;
			List<String> familyKeys = new ArrayList<String>();
			for(Map.Entry<String, List<Map<String, String>>> entry : families.entrySet()){
				String key = entry.getKey();
				if(key.startsWith("#")){
					List<Map<String, String>> list = entry.getValue();
					if(list != null && list.size() > 0)
						relationFamily.put(key, list.get(0));
				}else{
					familyKeys.add(key);
				}
			}
			
			Collections.sort(familyKeys);
			Map<String,Object> created = new HashMap<String, Object>();
			Map<String,Object> bindValues = new HashMap<String, Object>();
			StringBuffer s = new StringBuffer();
			
			Transaction tran = session.getTransaction();
			try
				{
				if(sContext.isCreater())
					tran.begin();
				
				// The linked records are saved first, as on create, and their placeholders fill
				// bindValues for the master's update.
				List<EventAction> relationActions = saveRelationEntity( session, relationFamily, bindValues);
				
				// needPostEvent is false, so the master's POST_UPDATE is fired later, after every
				// child event.
				me = saveEntity(de, values, bindValues, session , false , flowContext);
				
				created.put("$parent.id", me);
				s.setLength(0);
				s.append("$").append(entityName).append(".").append(me.get("id")).append(".id");
				created.put(s.toString(), me);
			
				
				Map<Integer,List<EventAction>> ractions = new HashMap<Integer, List<EventAction>>();
				for(String familyKey : familyKeys){
					String[] tokens = familyKey.split("\\$");
					String masterEntityName = tokens[2];
					String slaverEntityName = tokens[3];
					String pk = tokens[4];
					int level = NumberUtil.toInt(tokens[1]);
					if(!ractions.containsKey(level)){
						ractions.put(level, new ArrayList<EventAction>());
					}
					s.setLength(0);
					//找关联字段位置
					s.append(slaverEntityName).append("_").append(pk);	// 构造 key
					
					//找关联实体对象应该指向哪个主实体
					DynamicEntity parentDE = EntityManager.instance().getEntity(masterEntityName);
					if (parentDE == null)
						throw new BusinessException("DynamicEntity.NoEntity" , "找不到指定的实体对象定义：" + masterEntityName);
					DynamicEntity.Relation rr = parentDE.getRelation().get(s.toString());
					if(rr == null)
						throw new BusinessException("DynamicEntity.NoRelation" , "不存在父子关系。");
					
					//创建
					DynamicEntity de2 = EntityManager.instance().getEntity(slaverEntityName);
					if (de2 == null)
						throw new BusinessException("DynamicEntity.NoEntity" , "找不到指定的实体对象定义：" + slaverEntityName);
					List<Map<String , String>> list = families.get(familyKey);
					for(Map<String , String> me2 : list){
						//处理临时id；空 id 同样表示新建
						String id2 = me2.get("id");
						if ("".equals(id2))
							me2.remove("id");
						if (id2 != null && id2.length() > 0 && id2.charAt(0) == '$')
							me2.remove("id");
						else
							id2 = null;
						
						bindValues.clear();
						// oid is reused. It is null here for new children, and it is then replaced
						// by the parent placeholder used for binding.
						String oid = me2.get("id");
						if(oid == null){
							//映射id;
							oid = me2.get(pk + "_id");
							Map<String , Object> mm = (Map<String , Object>)created.get(oid);
							bindValues.put(oid, mm.get("id"));
							
							Object label = mm.get(rr.labelField);
							if(label != null)
								bindValues.put("$parent.label", label.toString());
							else
								bindValues.put("$parent.label", "");
							
							Map<String , Object> e2 = newEntity(de2, me2, bindValues, session,false, null);
							if (id2 != null)
								{
								created.put(id2, e2);
								created.put(id2 + ".id", e2);
								}
							s.setLength(0);
							s.append("$").append(slaverEntityName).append(".").append(e2.get("id")).append(".id");
							created.put(s.toString(), e2);
							
							
							EventAction action = new EventAction();
							action.event = EventManager.EntityEvent.POST_CREATE;
							action.entityName = de2.getName();
							action.entity = e2;
							ractions.get(level).add(action);
						}else{
							// A deleted child goes through deleteEntity, which fires its own
							// PRE_REMOVE and POST_REMOVE at once, and queues no deferred action.
							// The id must parse as a long.
							if("true".equals(me2.get("$delete$"))){
								deleteEntity(de2, Long.parseLong(oid), session, null);
							}else{
								// Existing children are updated with the bind map just cleared, so
								// a placeholder in their values is not substituted.
								Map<String , Object> e2 = saveEntity(de2, me2, bindValues, session, false, null);
								if(id2 != null){
									created.put(id2, e2);
									created.put(id2 + ".id", e2);
								}
								
								s.setLength(0);
								s.append("$").append(slaverEntityName).append(".").append(e2.get("id")).append(".id");
								created.put(s.toString(), e2);
								
								EventAction action = new EventAction();
								action.event = EventManager.EntityEvent.POST_UPDATE;
								action.entityName = de2.getName();
								action.entity = e2;
								ractions.get(level).add(action);
							}
						}
					}
				}
				
				session.flush();
				
				List<Integer> levelKeys = new ArrayList<Integer>();
				for(Integer key : ractions.keySet())
					levelKeys.add(key);
				Collections.sort(levelKeys);
				for(int k = levelKeys.size() -1; k >= 0; k --){
					int i = levelKeys.get(k);
					List<EventAction> actions = ractions.get(i);
					for(int j = 0; j < actions.size(); j ++){
						EventAction action = actions.get(j);
						EventManager.instance().fireEntityEvent(action.entityName, action.event, action.entity, null, session);
					}
				}
				
				EventManager.instance().fireEntityEvent(entityName, EventManager.EntityEvent.POST_UPDATE, me, flowContext, session);
				
				for(int i = relationActions.size() - 1; i >= 0; i --){
					EventAction action = relationActions.get(i);
					EventManager.instance().fireEntityEvent(action.entityName, action.event, action.entity, null, session);
				}
				
				/**
				 * 工作流触发机制
				 */
				if (flowContext != null)
					{
					if (me != null && de.hasWorkflowField())
						{
						flowContext.setDynamicEntity(me, entityName);
						WorkflowFactory.instance().getWorkflowService().continueFlow(flowContext);
						}
					}
				
				if(sContext.isCreater())
					tran.commit();
				return me;
			}
			catch(Exception ex)
				{
				if(sContext.isCreater())
					tran.rollback();
				throw ex;
				}
			}
		catch(Exception ex)
			{
			logger.error(ex.getMessage(), ex);
			throw ex;
			}
		finally
			{
			EntityManagerUtil.closeSession(sContext);
			}
		}

	/**
	 * 删除指定的实体对象
	 */
	public static void removeEntity(long id , String entityName , WorkflowContext flowContext) throws Exception
		{
		SessionContext sContext = null;
		try
			{
			sContext = EntityManagerUtil.currentContext();
			Session session = sContext.getHibernateSession();
			
			Service.checkLogin();
			
			
			DynamicEntity de = EntityManager.instance().getEntity(entityName);
			if (de == null)
				{
				throw new BusinessException("DynamicEntity.NoEntity" , "找不到指定的实体对象定义：" + entityName);
				}
			
			Map<String , Object> me = null;
			
			Transaction tran = session.getTransaction();
			try
				{
				if(sContext.isCreater())
					tran.begin();
				// The removed record's map is returned by deleteEntity and passed on to the
				// workflow. A missing record throws before this point.
				me = deleteEntity(de,id , session, flowContext);
				if (me != null && flowContext != null)
					{
					if (de.hasWorkflowField())
						{
						flowContext.setDynamicEntity(me, entityName);
						WorkflowFactory.instance().getWorkflowService().continueFlow(flowContext);
						}
					}
				
				if(sContext.isCreater())
					tran.commit();
				}
			catch(Exception ex)
				{
				if(sContext.isCreater())
					tran.rollback();
				throw ex;
				}
			}
		catch(Exception ex)
			{
			logger.error(ex.getMessage(), ex);
			throw ex;
			}
		finally
			{
			EntityManagerUtil.closeSession(sContext);
			}
		}

	/**
	 * 实际删除的方法。
	 */
	private static Map<String, Object> deleteEntity(DynamicEntity de, long id , Session session, WorkflowContext flowContext) throws Exception
		{
		String entityName = de.getName();
		// Loads the record, checks the domain, fires PRE_REMOVE, refuses the delete while other
		// entities still reference it, deletes it and fires POST_REMOVE. It returns the loaded
		// map.
		IEntityImplementer ei = EntityManager.instance().getEntityImplementer(entityName);
		
		Map<String , Object> me = null;
		
		StringBuilder s = new StringBuilder();
		s.append("from ").append(entityName)
			.append(" where id = :entityId");
	
		if(ei == null){
			Query query = session.createQuery(s.toString());
			query.setParameter("entityId", id);
			me = (Map<String,Object>)query.uniqueResult();
		}
		else {
			me = ei.getEntity(id, entityName);
		}
		
		if(me == null){
			logger.error("找不到相应的实体对象: " + de.getName() + ", id = " + id);
			throw new BusinessException("DynamicEntity.NoEntity" , "找不到相应的实体对象"); 
		}
		// The domain check matches saveEntity, so a record from another domain cannot be deleted
		// unless domains are shared.
		if (!ServerConfig.isDomainShare() && !LoginSession.currentDomainId().equals(me.get("domainId")))
			{
			throw new BusinessException("DynamicEntity.NoPermission" , "您无权删除该对象，该对象不属于当前域。"); 
			}
	
			
		// A false result from PRE_REMOVE skips the reference check and the delete, but the flush
		// and POST_REMOVE below still run.
		if (EventManager.instance().fireEntityEvent(entityName, EventManager.EntityEvent.PRE_REMOVE,me, flowContext , session))
			{
			for(Map.Entry<String, DynamicEntity.Relation> entry : de.getRelation().entrySet()){
				DynamicEntity.Relation r = entry.getValue();
				s.setLength(0);
				// Every relation gives a count of rows whose "<field>_id" equals this id. Any
				// non-zero count aborts the delete and names the referencing entity by its label.
				s.append("select count(*) from ").append(r.entityName)
					.append(" where ").append(r.field).append("_id").append(" = ").append(me.get("id"));
				
				List c = session.createQuery(s.toString()).list();
				if(c.size() > 0)
					{
					if(((Long)c.get(0)).longValue() > 0)
						{
						s.setLength(0);
						s.append("无法删除当前对象，在").append(r.entityLabel)
							.append("中尚存在对当前对象的引用。");
						throw new BusinessException("DynamicEntity.ForeignKeyViolation" , s.toString());
						}
					}
			}
			
			if(ei != null){
				ei.removeEntity(id, entityName, flowContext);
			}
			else
				session.delete(entityName, me);
			
			if (de.hasWorkflowField())
				{
				// For workflow entities that have a process id, a "workflow form removed" event is
				// fired with the removed map.
				if (me.get("WF_ProcessId") != null)
					EventManager.instance().fireEvent(new Event("workflow form removed" , me , null));
				}
			}
		
		session.flush();
		EventManager.instance().fireEntityEvent(entityName, EventManager.EntityEvent.POST_REMOVE, me , flowContext , session);
		
		return me;
		}
	
	/**
	 * Counts the records that match an HQL condition, limited to the caller's domain unless
	 * domains are shared. It uses its own context, with no transaction and no login check.
	 */
	public static long getEntityCount(String entityName , String whereClause) throws Exception
		{
		SessionContext context = null;
		try
			{
			context = EntityManagerUtil.currentContext();
			Session s = context.getHibernateSession();
			DynamicEntity de = EntityManager.instance().getEntity(entityName);
			if (de == null)
				{
				throw new BusinessException("DynamicEntity.NoEntity" , "找不到指定的实体对象定义：" + entityName);
				}
		
			StringBuilder ql = new StringBuilder();
			// The where clause is built from the inputs. With "x > 1" and no sharing it becomes "x
			// > 1 and domainId= :domainId". With sharing and no condition it becomes "1 = 1". The
			// condition is appended verbatim, so it must be valid HQL over the entity's
			// properties.
			ql.append("select count(*) from ").append(entityName).append(" where ");
			if(whereClause != null && whereClause.length() > 0){
				ql.append(whereClause);
				if (!ServerConfig.isDomainShare())
					ql.append(" and ");
			}
			if ( !ServerConfig.isDomainShare())
				{
				ql.append("domainId").append("= :domainId");
				}
			else if (whereClause == null || whereClause.length() == 0)
				ql.append("1 = 1");
			
			Query query = s.createQuery(ql.toString());
			if (!ServerConfig.isDomainShare())
				query.setParameter("domainId", LoginSession.currentDomainId());
			return (Long) query.uniqueResult();
			}
		catch(Exception ex)
			{
			logger.error(ex.getMessage() , ex);
			throw ex;
			}
		finally
			{
			EntityManagerUtil.closeSession(context);
			}
		}
	
	/**
	 * Returns one page of records with the same where-clause rules as getEntityCount.
	 */
	public static List queryEntity(String entityName , String whereClause , int firstResult , int count) throws Exception
		{
		SessionContext context = null;
		try
			{
			context = EntityManagerUtil.currentContext();
			Session s = context.getHibernateSession();
			DynamicEntity de = EntityManager.instance().getEntity(entityName);
			if (de == null)
				{
				throw new BusinessException("DynamicEntity.NoEntity" , "找不到指定的实体对象定义：" + entityName);
				}
			
			StringBuilder ql = new StringBuilder();
			ql.append("from ").append(entityName).append(" where ");
			if(whereClause != null && whereClause.length() > 0){
				ql.append(whereClause);
				if (!ServerConfig.isDomainShare())
					ql.append(" and ");
			}
			if (!ServerConfig.isDomainShare())
				{
				ql.append("domainId").append("= :domainId");
				}
			else if (whereClause == null || whereClause.length() == 0)
				ql.append("1 = 1");
			
			Query query = s.createQuery(ql.toString());
			if (!ServerConfig.isDomainShare())
				query.setParameter("domainId", LoginSession.currentDomainId());
			
			// firstResult is the offset of the first row and count is the page size. For example
			// (20, 10) returns rows 21 to 30 of the filtered result.
			query.setFirstResult(firstResult);
			query.setMaxResults(count);
			
			return query.list();
			}
		catch(Exception ex)
			{
			logger.error(ex.getMessage() , ex);
			throw ex;
			}
		finally
			{
			EntityManagerUtil.closeSession(context);
			}
		}
	
	/**
	 * 查找指定的动态实体
	 */
	public static Map<String , Object> getEntity(long id , String entityName) throws Exception
		{
		DynamicEntity de = EntityManager.instance().getEntity(entityName);
		if (de == null)
			throw new BusinessException("DynamicEntity.NoEntity" , "找不到指定的实体对象定义：" + entityName);
			
		// An implementer answers without opening a session context. There is no domain check on
		// either path.
		IEntityImplementer ei = EntityManager.instance().getEntityImplementer(entityName);
		if(ei != null){
			return ei.getEntity(id, entityName);
		}
		
		SessionContext context = null;
		try
			{
			context = EntityManagerUtil.currentContext();
			Session s = context.getHibernateSession();
			
			StringBuilder ql = new StringBuilder();
			ql.append("from ").append(de.getName())
				.append(" where id = :entityId");
			
			Query query = s.createQuery(ql.toString());
			query.setParameter("entityId", id);
			
			// uniqueResult gives null when no row has the id, and more than one row makes
			// Hibernate throw.
			return (Map<String, Object>)query.uniqueResult();
			}
		catch(Exception ex)
			{
			logger.error(ex.getMessage() , ex);
			throw ex;
			}
		finally
			{
			EntityManagerUtil.closeSession(context);
			}
		}
	
	/**
	 * Same lookup as getEntity, but on the caller's session, which it leaves open, so
	 * getEntityFamily can load several records through one context.
	 */
	private static  Map<String , Object> findEntity(Session s , long id , String entityName) throws Exception
		{
		DynamicEntity de = EntityManager.instance().getEntity(entityName);
		if (de == null)
			throw new BusinessException("DynamicEntity.NoEntity" , "找不到指定的实体对象定义：" + entityName);
			
		IEntityImplementer ei = EntityManager.instance().getEntityImplementer(entityName);
		if(ei != null){
			return ei.getEntity(id, entityName);
		}
		
		StringBuilder ql = new StringBuilder();
		ql.append("from ").append(de.getName())
			.append(" where id = :entityId");
		
		Query query = s.createQuery(ql.toString());
		query.setParameter("entityId", id);
		
		return (Map<String, Object>)query.uniqueResult();
		}
	/**
	 * Loads a master record and the records reachable from it through relation id fields. The
	 * values are keyed "$master" and by dotted path. Each families key carries the path as its
	 * third '#'-separated token, and its value names the entity to load.
	 */
	public static Map<String,Map<String,Object>> getEntityFamily(long id , String entityName , Map<String,String> families) throws Exception
		{
		Map<String,Map<String,Object>> result = new HashMap<String, Map<String,Object>>();
		
		List<String> sort = new ArrayList<String>();
		for(Map.Entry<String, String> entry : families.entrySet()){
			sort.add(entry.getKey());
		}
		// In a string sort a path comes before its extensions, for example "a" before "a.b", so a
		// parent record is already in result when its child path is resolved.
		Collections.sort(sort);
	
		SessionContext context = null;
		try
			{
			context = EntityManagerUtil.currentContext();
			Session s = context.getHibernateSession();

			
			result.put("$master", findEntity(s, id, entityName));
			
			for(String key : sort){
				// For "a.b" the parent is result["a"] and the id comes from its "b_id" field. A
				// path without a dot reads from the master.
				String path = key.split("\\#")[2];
				String en = families.get(key);
				int pos = path.lastIndexOf(".");
				String attrName;
				Map<String , Object> et;
				if(pos == -1){
					attrName = path;
					et = result.get("$master");
				}
				else {
					attrName = path.substring(pos + 1);
					et = result.get(path.substring(0, pos));
				}
				
				if(et != null){
					// A missing parent, or a null id field, leaves that path out of the result,
					// and the paths below it are then skipped as well.
					Long rid = (Long) et.get(attrName + "_id");
					if(rid != null){
						result.put(path, findEntity(s, rid, en));
					}
				}
			}
			}
		catch(Exception ex)
			{
			logger.error(ex.getMessage() , ex);
			throw ex;
			}
		finally
			{
			EntityManagerUtil.closeSession(context);
			}
		
		return result;
		}

	/**
	 * Runs a named custom event in a transaction and returns the handler's result map. It does not
	 * rely on isCreater: it begins a transaction only when none is active, and commits or rolls
	 * back only the one it began.
	 */
	public static Map<String , Object> fireCustomeEvent(String name , String eventName , Map<String , Object> params) throws Exception
		{
		SessionContext sContext = null;
		try
			{
			sContext = EntityManagerUtil.currentContext();
			Session session = sContext.getHibernateSession();
			
			Transaction tran = session.getTransaction();
			boolean manualTxt = false;
			try
				{
				if (!tran.isActive())
					{
					manualTxt = true;
					tran.begin();
					}
				
				Map<String , Object> result = EventManager.instance().fireCustomerEvent(name, eventName, params, session);
				
				// The isActive check avoids committing when a handler has already ended the
				// transaction.
				if (manualTxt && tran.isActive())
					tran.commit();
				return result;
				}
			catch(Exception ex)
				{
				if (manualTxt && tran.isActive())
					tran.rollback();
				throw ex;
				}
			}
		catch(Exception ex)
			{
			logger.error(ex.getMessage(), ex);
			throw ex;
			}
		finally
			{
			EntityManagerUtil.closeSession(sContext);
			}
		}
	
	/**
	 * Resolves a property's type name the same way convertEntity does, through the Hibernate
	 * mapping first and then the dynamic definition. It has no relation-suffix fallback and
	 * returns null when the property cannot be found.
	 */
	private static String propertyTypeName(String entityName , String propertyName) throws Exception
		{
		PersistentClass persistentClass = EntityManagerUtil.currentConfiguration().getClassMapping(entityName);
		if (persistentClass != null)
			{
			Property property;
			try { property = persistentClass.getProperty(propertyName); } catch (MappingException me) { property = null; }
			return property == null ? null : property.getType().getName();
			}
		DynamicEntity de = EntityManager.instance().getEntity(entityName);
		if (de == null)
			return null;
		DynamicEntity.Property property = de.getPropertyDefinition(propertyName);
		return property == null ? null : property.getJavaTypeName();
		}
	
	/**
	 * Runs one atomic counter instruction, "increase" or "decrease", as a single HQL bulk update
	 * in a transaction. It requires the id, entity, property and count keys.
	 */
	public static void executeInstruction(Map<String , String> instruction) throws Exception
		{
		SessionContext sContext = null;
		try
			{
			sContext = EntityManagerUtil.currentContext();
			Session session = sContext.getHibernateSession();
			
			String cmd = instruction.get("cmd");
			if (cmd == null)
				throw new BusinessException("DynamicEntity.InstructionError" , "不支持的服务指令：" + instruction.toString());
			
			StringBuilder s = new StringBuilder();
			
			Transaction tran = session.getTransaction();
			try
				{
				if (sContext.isCreater())
					tran.begin();
				
				if (cmd.equals("increase"))
					{
					String id = instruction.get("id");
					String entity = instruction.get("entity");
					
					String property = instruction.get("property");
					String value = instruction.get("count");
					if (id == null || entity == null || property == null || value == null)
						throw new BusinessException("DynamicEntity.InstructionError" , "累加指令不完整：" + instruction.toString());
					// The property's type decides how count is converted, so the bound parameter
					// matches the column type. An unknown property is rejected before any update.
					String javaType = propertyTypeName(entity, property);
					if (javaType == null)
						throw new BusinessException("DynamicEntity.InstructionError" , "不支持的服务指令：" + instruction.toString());
					// For example {cmd=increase, entity=Stock, property=qty, id="12", count="3"}
					// with an integer qty runs "update Stock set qty=qty + :count where id =
					// :entityId" with count 3 and entityId 12.
					s.append("update ").append(entity).append(" set ").append(property).append("=").append(property).append(" + :count").append(" where id = :entityId");
					Query query = session.createQuery(s.toString());
					query.setParameter("count", convertValue(value, javaType));
					query.setParameter("entityId", NumberUtil.toLong(id.trim()));
					query.executeUpdate();
					}
				else if (cmd.equals("decrease"))
					{
					String id = instruction.get("id");
					String entity = instruction.get("entity");
					String property = instruction.get("property");
					String value = instruction.get("count");
					if (id == null || entity == null || property == null || value == null)
						throw new BusinessException("DynamicEntity.InstructionError" , "累加指令不完整：" + instruction.toString());
					String javaType = propertyTypeName(entity, property);
					if (javaType == null)
						throw new BusinessException("DynamicEntity.InstructionError" , "不支持的服务指令：" + instruction.toString());
					s.append("update ").append(entity).append(" set ").append(property).append("=").append(property).append(" - :count").append(" where id = :entityId");
					Query query = session.createQuery(s.toString());
					query.setParameter("count", convertValue(value, javaType));
					query.setParameter("entityId", NumberUtil.toLong(id.trim()));
					query.executeUpdate();
					}
				else
					throw new BusinessException("DynamicEntity.InstructionError" , "不支持的服务指令：" + instruction.toString());
				
				if (sContext.isCreater())
					tran.commit();
				}
			catch(Exception ex)
				{
				if (sContext.isCreater())
					tran.rollback();
				
				throw ex;
				}
			}
		catch(Exception ex)
			{
			logger.error(ex.getMessage(), ex);
			throw ex;
			}
		finally
			{
			EntityManagerUtil.closeSession(sContext);
			}
		}
	
}
