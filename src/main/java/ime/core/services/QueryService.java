/*
 * Runs ad-hoc and stored queries and maintains stored query definitions. Raw HQL and SQL text
 * arrives as '$' followed by Base64 of an XXTEA-encrypted string; it is decrypted and screened by
 * a keyword pattern before it runs. XML queries are parsed with a reader that blanks external
 * entities, then handed to XmlQuery. Named queries are resolved through getDefinitionXml, which
 * caches parsed roots in Environment. Each public method opens the current SessionContext, checks
 * login or edit permission, and closes the context in finally; the definition writers also refresh
 * Environment after the database change.
 */
package ime.core.services;

import apf.crypto.Base64;
import apf.crypto.XXTEA;
import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.dynamic.IEntityImplementer;
import ime.core.entity.QueryDefinition;
import ime.core.query.XmlQuery;
import ime.security.Service;
import ime.security.constant.SystemAction;

import java.io.StringReader;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 高级查询服务
 *
 */
public class QueryService {
    private static Logger logger =
            Logger.getLogger(QueryService.class.getName());

    /**
     * Key bytes for XXTEA decryption in decodeSql, taken with the platform default charset.
     */
    static String key = "<xxtea-key>";

    /**
     * Matches, case-insensitively and across lines, any text that contains a semicolon or one of
     * these words as a whole word. For example, "select updated_at from t" passes because "update"
     * is followed by a word character, while "select 1; select 2" is rejected.
     */
    private static Pattern pattern = Pattern.compile("(?is).*(\\b(exec|insert|delete|update|xp_cmdshell|drop)\\b|;).*");

    public static boolean validateSql(String sql){
        // A match means the statement is refused, so true is returned only when no listed keyword
        // or semicolon appears anywhere in the text.
        if (pattern.matcher(sql).matches()) return false;
        return true;
    }

    //外部实体一律解析为空内容
    private static SAXReader createReader(){
        // Every XML parse in this class goes through this reader, so any external entity reference
        // resolves to an empty document instead of being fetched.
        SAXReader reader = new SAXReader();
        reader.setEntityResolver(new EntityResolver(){
            public InputSource resolveEntity(String publicId, String systemId){
                return new InputSource(new StringReader(""));
            }
        });
        return reader;
    }


    /**
     * Runs an encoded HQL string and returns all rows, with no paging.
     */
    public static List executeEntityHQL(String hql) throws Exception{
        SessionContext sctx = null;

        try{
            // Payloads must start with '$'; the rest is the encoded statement. An empty string
            // fails inside charAt with an index exception, which the catch below logs and
            // rethrows.
            if (hql==null || hql.charAt(0)!='$'){
                throw new Exception("无效语句。");
            }

            // Decoding and screening happen before a session context is opened, so a bad payload
            // never reaches the database.
            hql = decodeSql(hql.substring(1));
            if(!validateSql(hql))
                throw new Exception("非法的SQL语句。");

            sctx = EntityManagerUtil.currentContext();

            Service.checkLogin();

            return sctx.getHibernateSession().createQuery(hql).list();

        }catch(Exception ex){
            // Logs the decoded statement if decoding succeeded, otherwise the raw '$' payload.
            logger.error(hql);
            logger.error(ex.getMessage(),ex);
            throw ex;
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }

    /**
     * Runs an encoded native SELECT, either through a dynamic entity implementer or as a plain JPA
     * native query, with paging.
     */
    public static List executeSQLQuery(String entityNames, String sql,int firstResult,int maxResults) throws Exception{
        SessionContext sctx = null;

        try{
            if (sql==null || sql.charAt(0)!='$'){
                throw new Exception("无效语句。");
            }

            sql = decodeSql(sql.substring(1));
            if(!validateSql(sql))
                throw new Exception("非法的SQL语句。");

            sctx = EntityManagerUtil.currentContext();

            EntityManager em = sctx.getEntityManager();


            Service.checkLogin();

            // The first space-delimited token must contain "select" in any case. "SELECT id FROM
            // t" gives the token "SELECT" and passes; a statement with no space at all is refused.
            sql = sql.trim();
            int spaceIndex = sql.indexOf(" ");
            if(spaceIndex == -1)
                throw new Exception("非法的SQL语句："+sql);
            String sqlStart = sql.substring(0,spaceIndex);
            if(sqlStart.toLowerCase().indexOf("select")== -1){
                throw new Exception("非法的SQL语句："+sql);
            }
            IEntityImplementer eiImpl = null;
            if(entityNames != null){
                // Names are split on commas but not trimmed, so "a, b" looks up "a" and " b". The
                // first name that has an implementer wins, and the rest are ignored.
                String []entityArray = entityNames.split(",");
                for(int i =0;i<entityArray.length;i++){
                    eiImpl = ime.core.dynamic.EntityManager.instance().getEntityImplementer(entityArray[i]);
                    if(eiImpl != null){
                        break;
                    }
                }
            }
            // When an implementer is found, it runs the SQL and applies the paging itself; the
            // native query path below is skipped.
            if(eiImpl != null)
                return eiImpl.executeQuery(null,sql, null,firstResult,maxResults);

            Query query = em.createNativeQuery(sql);
            query.setFirstResult(firstResult);
            // A maxResults of zero or less leaves the result unbounded, while firstResult is
            // always applied.
            if(maxResults > 0)
                query.setMaxResults(maxResults);
            return query.getResultList();

        }catch(Exception ex){
            logger.error("SQL语句执行错误："+sql);
            logger.error(ex.getMessage(),ex);
            // A wrapped failure is replaced by a new plain Exception whose message is
            // "message:causeMessage", so callers see the cause text but not the original exception
            // type.
            if (ex.getCause()!=null){
                throw new Exception(ex.getMessage() + ":" + ex.getCause().getMessage());
            }else{
                throw ex;
            }
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }

    /**
     * 将XML语句执行解析成SQL，只返回SQL文本
     *
     * @param xml 查询语句（XML格式）
     * @param envVariables 环境变量
     *
     * @return SQL文本
     *
     * @throws Exception 查询不能执行
     */
    public static String translateXmlQuery(String xml, Map<String,String> envVariables)
        throws Exception{
        SessionContext sctx = null;

        try{
            sctx = EntityManagerUtil.currentContext();

            EntityManager em = sctx.getEntityManager();

            Service.checkLogin();

            Element queryXml = createReader().read(new StringReader(xml)).getRootElement();

            // Writes the flag into the caller's map before the query is built, so the map passed
            // in is changed and must not be null. The flag is also set on the instance afterwards.
            envVariables.put(XmlQuery.Parameter.ALWAYS_GENERATE_SQL, "true");
            XmlQuery sq = XmlQuery.newInstance(em, queryXml, null, envVariables);
            sq.setAlwaysGenerateSQL(true);
            return sq.getSql();

        }catch(Exception ex){
            logger.error(ex.getMessage(),ex);
            if (ex.getCause()!=null){
                throw new Exception(ex.getMessage() + ":" + ex.getCause().getMessage());
            }else{
                throw ex;
            }
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }

    /**
     *
     *执行XML查询
     *
     * @param xml 查询语句（XML格式）
     * @param conditions 查询参数
     * @param envVariables 环境变量
     * @param firstIndex 起始位置，从0开始
     * @param pageSize 每页记录数
     *
     * @return 查询结果列表
     *
     * @throws Exception 查询不能执行
     */
    public static List executeXmlQuery(String xml, List<Map<String,String>> conditions,
        Map<String,String> envVariables, int firstIndex, int pageSize)
        throws Exception{
        SessionContext sctx = null;

        try{
            sctx = EntityManagerUtil.currentContext();

            EntityManager em = sctx.getEntityManager();

            Service.checkLogin();

            Element queryXml = createReader().read(new StringReader(xml)).getRootElement();

            // Conditions and environment values are passed unchanged to XmlQuery, which does the
            // paging in getResultList.
            XmlQuery sq = XmlQuery.newInstance(em, queryXml, conditions, envVariables);

            return sq.getResultList(sctx, firstIndex, pageSize);

        }catch(Exception ex){
            logger.error(ex.getMessage(),ex);
            if (ex.getCause()!=null){
                throw new Exception(ex.getMessage() + ":" + ex.getCause().getMessage());
            }else{
                throw ex;
            }
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }

    /**
     *
     *执行查询
     *
     * @param name 查询名
     * @param conditions 查询参数
     * @param envVariables 环境变量
     * @param firstIndex 起始位置，从0开始
     * @param pageSize 每页记录数
     *
     * @return 查询结果列表
     *
     * @throws Exception 查询不能执行
     */
    public static List executeQuery(String name, List<Map<String,String>> conditions,
        Map<String,String> envVariables, int firstIndex, int pageSize)
        throws Exception{
        SessionContext sctx = null;

        try{
            sctx = EntityManagerUtil.currentContext();

            EntityManager em = sctx.getEntityManager();

            Service.checkLogin();

            // Resolves the name through the cached definition lookup; an unknown name raises
            // Query.NotFoundQuery.
            Element queryXml = getDefinitionXml(name);

            // Definitions whose root element is not xmlQuery yield null rather than an error.
            if ( ! queryXml.getName().equals("xmlQuery") ){
                //不支持其他查询
                return null;
            }

            XmlQuery sq = XmlQuery.newInstance(em, queryXml, conditions, envVariables);

            return sq.getResultList(sctx, firstIndex, pageSize);

        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            if (ex.getCause()!=null){
                throw new Exception(ex.getMessage() + ":" + ex.getCause().getMessage());
            }else{
                throw ex;
            }
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }

    /**
     *针对查询结果集执行统计
     *
     * @param name 查询名
     * @param conditions 查询参数
     * @param envVariables 环境变量
     * @param groups 分组字段名
     * @param columns 统计列名
     *
     * @return 返回统计信息
     *
     * @throws Exception 查询不能执行
     */
    public static List executeStatQuery(String name, List<Map<String,String>> conditions,
        Map<String,String> envVariables,List<String> groups,List<String> columns)
        throws Exception{
        SessionContext sctx = null;

        try{
            sctx = EntityManagerUtil.currentContext();

            EntityManager em = sctx.getEntityManager();

            Service.checkLogin();

            Element queryXml = getDefinitionXml(name);

            if ( ! queryXml.getName().equals("xmlQuery") ){
                //不支持其他查询
                return null;
            }

            // getStatList takes columns before groups, the reverse of this method's parameter
            // order.
            XmlQuery sq = XmlQuery.newInstance(em, queryXml, conditions, envVariables);

            return sq.getStatList(sctx, columns, groups);

        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            if (ex.getCause()!=null){
                throw new Exception(ex.getMessage() + ":" + ex.getCause().getMessage());
            }else{
                throw ex;
            }
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }

    /**
     *获取结果集总记录数
     *
     * @param name 查询名
     * @param conditions 查询参数
     * @param envVariables 环境变量
     *
     * @return 总记录数
     *
     * @throws Exception 查询不能执行
     */
    public static long getResultCount(String name, List<Map<String,String>> conditions, Map<String,String> envVariables)
        throws Exception{
        SessionContext sctx = null;

        try{
            sctx = EntityManagerUtil.currentContext();

            EntityManager em = sctx.getEntityManager();

            Service.checkLogin();

            Element queryXml = getDefinitionXml(name);

            // Unsupported definition types report a count of zero instead of failing.
            if ( ! queryXml.getName().equals("xmlQuery") ){
                //不支持其他查询
                return 0;
            }

            XmlQuery sq = XmlQuery.newInstance(em, queryXml, conditions, envVariables);

            return sq.getResultCount(sctx);

        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            if (ex.getCause()!=null){
                throw new Exception(ex.getMessage() + ":" + ex.getCause().getMessage());
            }else{
                throw ex;
            }
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }

    private static String decodeSql(String data) throws Exception{
        // Base64-decodes the payload, decrypts it with XXTEA and the class key, then reads the
        // plaintext as UTF-8.
        byte[] keyData = XXTEA.decrypt(Base64.decode(data),key.getBytes());
        return new String(keyData ,"UTF-8");
    }

    /**
     * Returns the parsed root for a named query, parsing it from the stored QueryDefinition on
     * first use and caching it in Environment; later calls reuse that element.
     */
    public static Element getDefinitionXml(String queryName) throws Exception{
        Element elem = Environment.instance().getQueryXml(queryName);
        if (elem==null){
            QueryDefinition qd = Environment.instance().getQuery(queryName);
            if (qd==null){
                throw new BusinessException("Query.NotFoundQuery","找不到指定的查询：" + queryName);
            }

            //解析定义
            try{
                // Any parse failure is reported as a BusinessException with code Query.ErrorQuery,
                // and nothing is cached for that name.
                elem = createReader().read(new StringReader(qd.getDefinitionXml())).getRootElement();
            }catch(Exception ex){
                throw new BusinessException("Query.ErrorQuery","查询定义存在配置错误，无法执行:"+ ex.getMessage());
            }

            Environment.instance().setQueryXml(queryName, elem);
        }

        return elem;
    }

    /**
     * Both timestamps are set to the current time before persisting. Environment is refreshed only
     * after a successful persist, so its cache reflects the saved row.
     */
    public QueryDefinition createQueryDefinition(QueryDefinition definition) throws Exception{
        SessionContext sctx = null;

        try{
            sctx = EntityManagerUtil.currentContext();

            Service.checkPermission(sctx, "AppWorkshop.edit",true);

            EntityManager em = sctx.getEntityManager();

            definition.setCreateTime(new Timestamp(System.currentTimeMillis()));
            definition.setUpdateTime(new Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try{
                // A transaction is begun, committed or rolled back here only when this call
                // created the context; otherwise an outer caller owns the transaction.
                if (sctx.isCreater()) tran.begin();

                em.persist(definition);

                if (sctx.isCreater()) tran.commit();

            }catch(Exception ex){
                if (sctx.isCreater()) tran.rollback();
                throw ex;
            }

            Environment.instance().updateQuery(definition, SystemAction.CREATE_ACTION);

            return definition;
        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            throw ex;
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }

    public QueryDefinition modifyQueryDefintion(QueryDefinition definition) throws Exception{
        SessionContext sctx = null;

        try{
            sctx = EntityManagerUtil.currentContext();

            Service.checkPermission(sctx, "AppWorkshop.edit",true);

            EntityManager em = sctx.getEntityManager();

            // Loads a reference by the incoming id and copies the incoming bean onto it. The copy
            // happens before the transaction begins, and the timestamp is set inside it.
            QueryDefinition qd = em.getReference(QueryDefinition.class,definition.getId());

            EntityManagerUtil.beanCopy(definition,qd);

            EntityTransaction tran = em.getTransaction();

            try{
                if (sctx.isCreater()) tran.begin();

                qd.setUpdateTime(new Timestamp(System.currentTimeMillis()));

                em.merge(qd);

                if (sctx.isCreater()) tran.commit();

            }catch(Exception ex){
                if (sctx.isCreater()) tran.rollback();
                throw ex;
            }

            Environment.instance().updateQuery(qd, SystemAction.WRITE_ACTION);

            return qd;
        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            throw ex;
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }

    /**
     * Upserts by uid, using Environment's view of definitions for the lookup. When no definition
     * exists, one is created whose name and uid both equal the uid.
     */
    public QueryDefinition updateQueryDefintion(String uid,String queryDefinition) throws Exception{
        SessionContext sctx = null;
        QueryDefinition qd = this.getQueryDefinitionByUID(uid);
        if(qd == null){//创建qd
            qd = new QueryDefinition();
            qd.setName(uid);
            qd.setUid(uid);
            qd.setDefinitionXml(queryDefinition);
            return this.createQueryDefinition(qd);
        }else{
            try{
                sctx = EntityManagerUtil.currentContext();

                Service.checkPermission(sctx, "AppWorkshop.edit",true);

                EntityManager em = sctx.getEntityManager();

                EntityTransaction tran = em.getTransaction();

                try{
                    if (sctx.isCreater()) tran.begin();

                    //只修改有意义的字段
                    qd = em.find(QueryDefinition.class,qd.getId());
                    if(qd == null)
                        return null;
                    qd.setDefinitionXml(queryDefinition);
                    qd.setUpdateTime(new Timestamp(System.currentTimeMillis()));

                    em.merge(qd);

                    if (sctx.isCreater()) tran.commit();

                }catch(Exception ex){
                    if (sctx.isCreater()) tran.rollback();
                    throw ex;
                }

                Environment.instance().updateQuery(qd, SystemAction.WRITE_ACTION);
                return qd;
            }catch(Exception ex){
                logger.error(ex.getMessage(), ex);
                throw ex;
            }finally{
                EntityManagerUtil.closeSession(sctx);
            }
        }
    }

    /**
     * Removes the row through a lazy reference and then passes that same reference to Environment
     * with DELETE_ACTION.
     */
    public void removeQueryDefinition(long id) throws Exception{
        SessionContext sctx = null;

        try{
            sctx = EntityManagerUtil.currentContext();

            Service.checkPermission(sctx, "AppWorkshop.edit",true);

            EntityManager em = sctx.getEntityManager();

            QueryDefinition qd = em.getReference(QueryDefinition.class,id);

            EntityTransaction tran = em.getTransaction();
            try{
                if (sctx.isCreater()) tran.begin();

                em.remove(qd);

                if (sctx.isCreater()) tran.commit();

            }catch(Exception ex){
                if (sctx.isCreater()) tran.rollback();
                throw ex;
            }

            Environment.instance().updateQuery(qd, SystemAction.DELETE_ACTION);

        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            throw ex;
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }

    public void removeQueryDefinitionByUID(String uid) throws Exception{
        // An unknown uid is silently ignored.
        QueryDefinition qd = this.getQueryDefinitionByUID(uid);
        if(qd != null){
            removeQueryDefinition(qd.getId());
        }
    }

    public QueryDefinition getQueryDefinitionByUID(String uid) throws Exception {
        // Reads from Environment rather than from the database, so it reflects Environment's
        // registered definitions.
        return Environment.instance().getQuery(uid);
    }

    public QueryDefinition getQueryDefinition(long id) throws Exception{
        SessionContext sctx = null;

        try{
            sctx = EntityManagerUtil.currentContext();

            EntityManager em = sctx.getEntityManager();

            // JPA find returns null when no row has this id.
            return em.find(QueryDefinition.class, id);

        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            throw ex;
        }finally{
            EntityManagerUtil.closeSession(sctx);
        }
    }
}
