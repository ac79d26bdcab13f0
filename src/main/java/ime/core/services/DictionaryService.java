/*
 * Keeps per-domain lists of labelled dictionary values in the database and writes them out as an
 * XML file. Dictionary types come from the group tree under group 7: its children become type
 * elements, and their children are the entries that a Dictionary's dictionaryType points at. Reads
 * start at the current login domain and walk up through parent domains. Each write checks the
 * "Dictionary.setValue" permission, opens and commits a transaction only when its session context
 * reports isCreater(), and reports each change to Environment.updateDictionary. Every method that
 * takes a session context closes it in finally.
 */
package ime.core.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.entity.Dictionary;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.document.DocumentStorage;
import ime.security.LoginSession;
import ime.security.Service;
import ime.security.constant.SystemAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
 * this is a service bean used to maintain the dictionary
 *
 *
 */
public class DictionaryService
{
    /** name of the generated dictionary XML file */
    public static String DICTIONARY_FILE = "dictionary.xml";

    /**
     * Separates the key=value pairs in a group's private value, as in "type=Number%~%default=0";
     * it is passed to String.split, where these characters match literally.
     */
    public static String VALUE_SEPARATE = "%~%";

    /** logging mechanism */
    private static Logger logger = Logger.getLogger(DictionaryService.class.getName());

    /**
     * get the dictionary types
     *
     * @return array of dictionary types
     * @throws Exception
     *             throw exception when failed
     */
    public Set<Group> getDictionaryTypes() throws Exception
    {
        try
        {
            // The same group 7 that genDictElement walks; the result is that group's live child
            // set from Environment, not a copy made here.
            return Environment.instance().getGroup(7L).getChildren();
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * get the dictionaries with specified parent
     *
     * @param parent
     *            parent of the dictionaries
     * @return array of dictionary
     * @throws Exception
     *             throw exception on fail
     */
    public Set<Group> getDictionaries(long parent) throws Exception
    {
        try
        {
            return Environment.instance().getGroup(parent).getChildren();
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
            throw ex;
        }

    }

    /**
     * get the dictionary values with specified dictionary type
     *
     * @param dictionaryType
     *            dictionary type
     * @param isByAdmin
     *            if it is modify by admin
     * @return dictionary value
     * @throws Exception
     *             throw exception when failed
     */
    public List<Dictionary> getDictionaryValues(long dictionaryType, boolean isByAdmin) throws Exception
    {
        // Declared outside the try so the finally block can close the context even when obtaining
        // it or a query fails.
        SessionContext ctx = null;
        try
        {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();

            long domainId = LoginSession.currentDomainId();

            Domain cd = Environment.instance().getDomain(domainId);
            List<Dictionary> result = null;
            // The walk stops at the first domain with at least one matching value. For example, if
            // the login domain has none but its parent has three, those three are returned. If the
            // walk reaches the top with nothing found, the last empty query result is returned.
            while (cd != null)
            {
                Query query = null;

                // Admin callers also see disabled values, so they can switch them back on; other
                // callers get only enabled ones.
                if (isByAdmin)
                {
                    query = em.createQuery("from Dictionary d where d.dictionaryType.id = :dict and d.domain = :domain");
                }
                else
                {
                    query = em.createQuery("from Dictionary d where d.enable = true and d.dictionaryType.id = :dict and d.domain = :domain");
                }
                query.setParameter("dict", dictionaryType);
                query.setParameter("domain", cd);
                result = query.getResultList();
                if (result.size() > 0)
                {
                    break;
                }

                cd = cd.getParent();
            }
            // This is only null when the login domain itself could not be found, since no query
            // ran; any query leaves a list here, even if it is empty.
            if (result == null)
            {
                result = new ArrayList<Dictionary>();
            }
            return result;
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
            throw ex;
        }
        finally
        {
            EntityManagerUtil.closeSession(ctx);
        }

    }

    public Dictionary createDictionaryValue(long dictionaryType, Dictionary value) throws Exception
    {
        SessionContext ctx = null;
        try
        {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();
            // All four writing methods check this same permission name before touching the entity
            // manager.
            Service.checkPermission(ctx, "Dictionary.setValue", true);

            // getReference gives a proxy without loading the group, which is enough to set the
            // foreign key on the new value.
            Group type = em.getReference(Group.class, dictionaryType);

            long domainId = LoginSession.currentDomainId();

            // The value is always stored under the caller's own domain, whatever domain it carried
            // in.
            value.setDomain(Environment.instance().getDomain(domainId));
            value.setDictionaryType(type);

            EntityTransaction tx = em.getTransaction();
            try
            {
                // When this call did not create the context, it neither begins nor commits,
                // leaving the transaction to whoever owns the context.
                if (ctx.isCreater())
                {
                    tx.begin();
                }

                em.persist(value);

                if (ctx.isCreater())
                {
                    tx.commit();
                }
            }
            catch (Exception ex)
            {
                if (ctx.isCreater())
                {
                    tx.rollback();
                }

                throw ex;
            }

            // Reached only after a successful persist and commit, because the rethrow above skips
            // it, so a failed insert never reaches Environment.
            Environment.instance().updateDictionary(value, SystemAction.CREATE_ACTION);

            return value;
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
            throw ex;
        }
        finally
        {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    public Dictionary modifyDictionaryValue(Dictionary value) throws Exception
    {
        SessionContext ctx = null;
        try
        {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();
            Service.checkPermission(ctx, "Dictionary.setValue", true);

            // Only enable, label, number value, string value and order number are copied; the
            // domain and type of the stored row stay as they were.
            Dictionary d = em.getReference(Dictionary.class, value.getId());
            d.setEnable(value.isEnable());
            d.setLabel(value.getLabel());
            d.setNumberValue(value.getNumberValue());
            d.setStringValue(value.getStringValue());
            d.setOrderNo(value.getOrderNo());

            EntityTransaction tx = em.getTransaction();
            try
            {
                if (ctx.isCreater())
                {
                    tx.begin();
                }

                em.merge(d);

                if (ctx.isCreater())
                {
                    tx.commit();
                }
            }
            catch (Exception ex)
            {
                if (ctx.isCreater())
                {
                    tx.rollback();
                }

                throw ex;
            }

            // Environment receives the managed entity d, while the method returns the caller's
            // argument value rather than d.
            Environment.instance().updateDictionary(d, SystemAction.WRITE_ACTION);
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
            throw ex;
        }
        finally
        {
            EntityManagerUtil.closeSession(ctx);
        }
        return value;
    }

    public void removeDictionaryValue(long value) throws Exception
    {
        SessionContext ctx = null;
        try
        {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();
            Service.checkPermission(ctx, "Dictionary.setValue", true);

            // A proxy is enough for remove, so the row is not loaded first.
            Dictionary d = em.getReference(Dictionary.class, value);

            EntityTransaction tx = em.getTransaction();
            try
            {
                if (ctx.isCreater())
                {
                    tx.begin();
                }

                em.remove(d);

                if (ctx.isCreater())
                {
                    tx.commit();
                }
            }
            catch (Exception ex)
            {
                if (ctx.isCreater())
                {
                    tx.rollback();
                }

                throw ex;
            }

            // Called after removal with the same reference, so Environment can drop its entry for
            // this value.
            Environment.instance().updateDictionary(d, SystemAction.DELETE_ACTION);
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
            throw ex;
        }
        finally
        {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    /**
     * set the dictionary value on specified dictionary, values may include
     * remove, create and modify operation
     *
     * @param dictionaryType
     *            dictionary type
     * @param values
     *            the dictionary value to be set
     * @throws Exception
     *             throw exception when failed
     */
    public void setDictionaryValue(long dictionaryType, List<Dictionary> values) throws Exception
    {
        SessionContext ctx = null;
        try
        {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();
            Service.checkPermission(ctx, "Dictionary.setValue", true);

            Group type = em.getReference(Group.class, dictionaryType);

            long domainId = LoginSession.currentDomainId();

            Domain cd = Environment.instance().getDomain(domainId);

            // Unlike getDictionaryValues, this takes only the current domain's own values of this
            // type and no inherited ones. The input list is reconciled against exactly this set.
            Query query = em.createQuery("from Dictionary d where d.dictionaryType.id = :dict and d.domain = :domain");
            query.setParameter("dict", dictionaryType);
            query.setParameter("domain", cd);

            List<Dictionary> result = query.getResultList();

            // existing values by id
            Map<Long, Dictionary> cache = new HashMap<Long, Dictionary>();
            for (Dictionary d : result)
            {
                cache.put(d.getId(), d);
            }

            EntityTransaction tx = em.getTransaction();
            try
            {
                if (ctx.isCreater())
                {
                    tx.begin();
                }

                // Example: stored ids {10, 11, 12} and input ids [10, 0, 99]. Then 10 is updated,
                // 0 and 99 are inserted as new rows after their id is reset to 0, and 11 and 12
                // are deleted.
                for (Dictionary value : values)
                {
                    // An id that is zero, negative or not among this domain's own values of this
                    // type (e.g. a value inherited from a parent domain) is persisted as a new
                    // value for this domain and type.
                    if ((value.getId() <= 0) || !cache.containsKey(value.getId()))
                    {
                        // The id is reset so the persist creates a new row rather than reusing an
                        // id that belongs to another domain or does not exist.
                        value.setId(0);
                        value.setDictionaryType(type);
                        value.setDomain(cd);
                        em.persist(value);

                        // Environment is updated value by value inside the transaction, before the
                        // commit.
                        Environment.instance().updateDictionary(value, SystemAction.CREATE_ACTION);
                    }
                    else
                    {
                        // d is the same instance the query returned, so removing it from result
                        // below takes it out of the delete set; whatever remains after this loop
                        // was absent from the input.
                        Dictionary d = cache.get(value.getId());

                        d.setEnable(value.isEnable());
                        d.setLabel(value.getLabel());
                        d.setNumberValue(value.getNumberValue());
                        d.setOrderNo(value.getOrderNo());
                        d.setStringValue(value.getStringValue());
                        d.setDictionaryType(type);

                        // remove the processed one
                        result.remove(d);

                        em.merge(d);

                        Environment.instance().updateDictionary(d, SystemAction.WRITE_ACTION);
                    }
                }

                // remove the extra
                for (Dictionary d : result)
                {
                    // Only this domain's own values of this type can be deleted here, because
                    // result held nothing else.
                    em.remove(d);

                    Environment.instance().updateDictionary(d, SystemAction.DELETE_ACTION);
                }

                if (ctx.isCreater())
                {
                    tx.commit();
                }
            }
            catch (Exception ex)
            {
                if (ctx.isCreater())
                {
                    tx.rollback();
                }

                throw ex;
            }
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
            throw ex;
        }
        finally
        {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    /**
     * generate the dictionary configure file
     *
     * @throws Exception
     *             throw exception when failed
     */
    public void generateXml() throws Exception
    {
        // Writes the file for the current login domain; generateDomainXml can target any domain
        // id.
        long domainId = LoginSession.currentDomainId();

        generateDomainXml(domainId);
    }

    /**
     * generate dictionary xml file for specified domain
     *
     * @param domainId
     *            domain identifier
     * @throws Exception
     *             throw exception when failed
     */
    public void generateDomainXml(long domainId) throws Exception
    {
        SessionContext ctx = null;
        try
        {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();

            Domain cd = Environment.instance().getDomain(domainId);

            // entry elements by dictionary type id
            Hashtable<Long, Element> cache = new Hashtable<Long, Element>();

            Document doc = DocumentHelper.createDocument();
            Element root = doc.addElement("dictionary");

            genDictElement(root, cache);

            Query query = em.createQuery("from Dictionary d where d.domain.id = :domainId");
            query.setParameter("domainId", domainId);

            List<Dictionary> dicts = query.getResultList();
            for (Dictionary d : dicts)
            {
                // Values whose type is not an entry under group 7 get no element and are left out
                // of the file.
                Element parent = cache.get(d.getDictionaryType().getId());
                if (parent == null)
                {
                    continue;
                }

                // The entry's type attribute picks which field goes into the value attribute:
                // "Number" writes numberValue and anything else writes stringValue. An empty type
                // is treated as "String".
                String typeName = parent.attributeValue("type");
                if ((typeName == null) || (typeName.length() == 0))
                {
                    typeName = "String";
                }

                Element e = parent.addElement("value");
                e.addAttribute("order", new Long(d.getOrderNo()).toString());
                e.addAttribute("enable", new Boolean(d.isEnable()).toString());
                e.addAttribute("label", d.getLabel());
                e.addAttribute("id", new Long(d.getId()).toString());
                if (typeName.equals("Number"))
                {
                    e.addAttribute("value", new Long(d.getNumberValue()).toString());
                }
                else
                {
                    e.addAttribute("value", d.getStringValue());
                }
            }

            // fill the types without own values from the root domain
            if (domainId != 1L)
            {
                // Collects the entry ids that already received values from this domain. Those
                // entries keep only their own values, and the other entries take every value that
                // domain 1 holds.
                List<Long> values = new ArrayList<Long>();

                Iterator<Map.Entry<Long, Element>> it = cache.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry<Long, Element> entry = it.next();
                    Element ele = entry.getValue();
                    // Entry elements have only value children at this point, so any child means
                    // the domain supplied at least one value for that type.
                    if (ele.elements().size() > 0)
                    {
                        values.add(entry.getKey());
                    }
                }
                // The same query object is reused with only its parameter changed, so it selects
                // all of domain 1's values.
                query.setParameter("domainId", 1L);
                dicts = query.getResultList();
                for (Dictionary d : dicts)
                {
                    if (values.contains(d.getDictionaryType().getId()))
                    {
                        continue;
                    }

                    Element parent = cache.get(d.getDictionaryType().getId());
                    if (parent == null)
                    {
                        continue;
                    }

                    String typeName = parent.attributeValue("type");
                    if ((typeName == null) || (typeName.length() == 0))
                    {
                        typeName = "String";
                    }

                    Element e = parent.addElement("value");
                    e.addAttribute("order", new Long(d.getOrderNo()).toString());
                    e.addAttribute("enable", new Boolean(d.isEnable()).toString());
                    e.addAttribute("label", d.getLabel());
                    e.addAttribute("id", new Long(d.getId()).toString());

                    if (typeName.equals("Number"))
                    {
                        e.addAttribute("value", new Long(d.getNumberValue()).toString());
                    }
                    else
                    {
                        e.addAttribute("value", d.getStringValue());
                    }
                }
            }

            // The domain's storage directory is created first, because FileOutputStream cannot
            // create missing parent directories.
            String path = DocumentStorage.getAbsolutePath(cd.getStorageName(), "");
            File file = new File(path);
            if (!file.exists())
            {
                file.mkdirs();
            }

            path = DocumentStorage.getAbsolutePath(cd.getStorageName(), DICTIONARY_FILE);
            OutputFormat format = OutputFormat.createPrettyPrint();
            // The writer is wrapped explicitly in UTF-8, so the file's bytes are UTF-8 whatever
            // the platform default charset is.
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
            XMLWriter xmlWriter = new XMLWriter(writer, format);
            xmlWriter.write(doc);
            // Closing the XMLWriter flushes and closes the underlying file stream.
            xmlWriter.close();
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
            throw ex;
        }
        finally
        {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    /**
     * generate the structure
     *
     * @param root
     *            xml element
     * @param cache
     *            type cache
     * @throws Exception
     *             throw exception when failed
     */
    private void genDictElement(Element root, Hashtable<Long, Element> cache)
        throws Exception
    {
        // Builds two levels: one type element per child of group 7, and one entry element per
        // grandchild. Deeper groups are not visited.
        Group gdt = Environment.instance().getGroup(7L);
        for (Group c : gdt.getChildren())
        {
            Element e = root.addElement("type");
            e.addAttribute("name", c.getName());
            e.addAttribute("note", c.getNote());
            e.addAttribute("id", new Long(c.getId()).toString());

            for (Group p : c.getChildren())
            {
                String type = "";
                String d = "";
                if (p.getPrivateValue() != null)
                {
                    // Each key=value piece must split into exactly two parts. "type=Number" gives
                    // type Number, while "default=" (split drops the trailing empty string,
                    // leaving one part) and "default=a=b" (three parts) are skipped, so their
                    // default stays empty.
                    String[] s = p.getPrivateValue().split(VALUE_SEPARATE);
                    for (int i = 0; i < s.length; i++)
                    {
                        String[] line = s[i].split("=");
                        if (line.length != 2)
                        {
                            continue;
                        }

                        // Keys other than type and default are ignored, and when a key repeats,
                        // the later piece wins.
                        if (line[0].equals("type"))
                        {
                            type = line[1];
                        }
                        else if (line[0].equals("default"))
                        {
                            d = line[1];
                        }
                    }
                }

                if (type == null)
                {
                    type = "";
                }

                if (d == null)
                {
                    d = "";
                }

                // The entry carries the parsed type and default values, so readers of the XML can
                // interpret each value without looking at the group's private value.
                Element n = e.addElement("entry");
                n.addAttribute("name", p.getName());
                n.addAttribute("note", p.getNote());
                n.addAttribute("type", type);
                n.addAttribute("default", d);
                n.addAttribute("id", new Long(p.getId()).toString());

                // Keyed by the entry group's id, the same id that a Dictionary's dictionaryType
                // refers to.
                cache.put(p.getId(), n);
            }
        }

    }
}
