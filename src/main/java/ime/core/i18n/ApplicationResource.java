/*
 * Holds one application's localized strings, read from i18n.xml in that application's folder under
 * the storage of domain 1. The strings are kept twice: in a cache map of locale to key to text for
 * lookups, and in the parsed dom4j document for edits and attribute queries. The constructor fills
 * both. setResource, setResourceSet and removeLanguageResource change the cache and the document
 * together, and only the latter two write the document back to the file. getResourcesList reads
 * the document, while the other getters read the cache.
 */
package ime.core.i18n;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.document.DocumentStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ApplicationResource implements IResourceSet {

    private static Logger logger = Logger.getLogger(ApplicationResource.class);

    /**
     * Cache keyed first by the Locale name attribute exactly as written in the file, then by Item
     * key; ResourceManager looks locales up in lowercase.
     */
    private Map<String,Map<String,String>> resources = new HashMap<String,Map<String,String>>();
    /**
     * Not null once load completes: an empty document with a Resource root is created when the
     * file is missing or cannot be parsed.
     */
    private Document xmlDoc;
    /**
     * Absolute path of the backing i18n.xml, set by load and reused by save.
     */
    private String file;
    private String appUid;

    public ApplicationResource(String appUid){

        this.appUid = appUid;
        load();
    }

    private void load(){

        try {
            // The path is the location DocumentStorage gives for applications/ in domain 1's
            // storage, followed by appUid and /i18n.xml.
            Domain domain = Environment.instance().getDomain(1L);
            StringBuilder sb = new StringBuilder();
            sb.append(DocumentStorage.getAbsolutePath(domain.getStorageName(),"applications/")).append(appUid).append("/").append("i18n.xml");
            this.file = sb.toString();
            File i18nFile = new File(file);
            Element nodeRoot = null;
            // A missing path or a directory leaves xmlDoc null, so the empty document below is
            // used.
            if(!i18nFile.exists() || !i18nFile.isFile()) {
            }
            else{
                try (FileInputStream in = new FileInputStream(file)) {
                    SAXReader reader = new SAXReader();
                    //禁止解析外部实体
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    //读入xml文档
                    xmlDoc = reader.read(new InputStreamReader(in,"UTF-8"));
                    nodeRoot = xmlDoc.getRootElement();
                }
                catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

            //尝试初始化配置数据
            if(xmlDoc==null) {
                xmlDoc = DocumentFactory.getInstance().createDocument();
                nodeRoot = DocumentFactory.getInstance().createElement("Resource");
                xmlDoc.setRootElement(nodeRoot);
            }

            //写入语言资源
            for(Object langNode : nodeRoot.elements("Locale")){
                Element langElement = (Element) langNode;
                // Each Locale element becomes one cache map; when two Locale elements share a
                // name, only the last one's items remain in the cache.
                resources.put(langElement.attributeValue("name"),getResources(langElement));
            }
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Maps each Item's key attribute to its text; for a repeated key, the last text wins.
     */
    private Map<String,String> getResources(Element langElement){

        Map<String,String> itemNode = new HashMap<String,String>();
        List items = langElement.elements("Item");
        for(Object node: items){
            Element item = (Element)node;
            itemNode.put(item.attributeValue("key"), item.getText());
        }
        return itemNode;
    }

    /**
     * Overwrites the file with the whole document, pretty-printed in UTF-8; errors are logged and
     * not passed on to the caller.
     */
    private void save() throws Exception{
        try{
            //实现xml的保存
            OutputFormat format = OutputFormat.createPrettyPrint();
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(this.file),"UTF-8");
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(xmlDoc);
            writer.close();
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    public String getResource(String locale,String key){
        Map<String,String> langMap = resources.get(locale);
        if(langMap!=null)
            return langMap.get(key);
        else
            return null;
    }
    /**
     * Updates the cache and the document, creating the Locale and Item elements when absent. It
     * does not call save, so the file only reflects this change after a later save.
     */
    public void setResource(String locale,String key,String value){
        Map<String,String> langMap = resources.get(locale);
        if(langMap!=null)
            langMap.put(key,value);
        else{
            langMap = new HashMap<String,String>();
            langMap.put(key,value);
            resources.put(locale, langMap);
        }
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        sb.append("/Resource/Locale[@name=\"").append(locale).append("\"]");
        Element langNode = (Element)xmlDoc.selectSingleNode(sb.toString());
        // A locale not yet in the document gets a new Locale element appended to the root.
        if(langNode==null){
            langNode = DocumentFactory.getInstance().createElement("Locale");
            langNode.addAttribute("name", locale);
            Element rootNode = xmlDoc.getRootElement();
            rootNode.add(langNode);
        }
        sb.setLength(0);
        sb.append("Item[@key=\"").append(key).append("\"]");
        Element itemNode = (Element)langNode.selectSingleNode(sb.toString());
        if(itemNode==null){
            itemNode = DocumentFactory.getInstance().createElement("Item");
            itemNode.addAttribute("key",key);
            langNode.add(itemNode);
        }
        itemNode.setText(value);
    }

    /**
     * Removes the key from every locale, in both the cache and the document, then writes the file.
     */
    public void removeLanguageResource(String key) throws Exception {

        for(Iterator<Map<String,String>> itrLang = resources.values().iterator();itrLang.hasNext();){
            Map<String,String> langMap = itrLang.next();
            if(langMap.containsKey(key)){
                langMap.remove(key);
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        sb.append("/Resource/Locale/Item[@key=\"").append(key).append("\"]");
        List<Element> itemNodes = (List<Element>) xmlDoc.selectNodes(sb.toString());
        for(Element itemNode:itemNodes){
            Element parentNode = itemNode.getParent();
            if(parentNode!=null)
                parentNode.remove(itemNode);
        }

        save();

    }

    /**
     * Every requested key appears in the result, with null for keys the locale lacks; an unknown
     * locale gives an empty map.
     */
    public Map<String, String> getResourceSet(String locale, List<String> keys){
        Map<String,String> ret =new HashMap<String,String>();
        Map<String,String> langMap = resources.get(locale);
        if(langMap!=null){
            for(String key:keys){
                ret.put(key, langMap.get(key));
            }
        }
        return ret;
    }

    /**
     * Creates the locale in the cache and the document when absent, and skips entries whose key is
     * null or empty. A null or empty value deletes the key from both places. Otherwise, map
     * entries other than key and value become Item attributes, e.g. {key=title, value=Title,
     * group=menu} gives <Item key="title" group="menu">Title</Item>. The file is saved once, after
     * all items.
     */
    public void setResourceSet(String locale, List<Map<String, String>> items)throws Exception{
        Map<String,String> langMap = resources.get(locale);
        if(langMap==null){
            langMap = new HashMap<String,String>();
            resources.put(locale, langMap);
        }

        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        sb.append("/Resource/Locale[@name=\"").append(locale).append("\"]");
        Element langNode = (Element)xmlDoc.selectSingleNode(sb.toString());
        if(langNode==null){
            langNode = DocumentFactory.getInstance().createElement("Locale");
            langNode.addAttribute("name", locale);
            Element rootNode = xmlDoc.getRootElement();
            rootNode.add(langNode);
        }

        //更新资源信息
        for(Map<String,String> item:items){

            String key = item.get("key");
            String value = item.get("value");
            if(key==null||key.length()==0)
                continue;

            //更新缓存
            if(value==null||value.length()==0)
                langMap.remove(key);
            else
                langMap.put(key, value);

            //更新配置数据
            sb.setLength(0);
            sb.append("Item[@key=\"").append(key).append("\"]");
            Element itemNode = (Element)langNode.selectSingleNode(sb.toString());
            if(value!=null && value.length()!=0){
                if(itemNode==null){
                    itemNode = DocumentFactory.getInstance().createElement("Item");
                    itemNode.addAttribute("key",key);
                    langNode.add(itemNode);
                }
                // Attributes are only added or replaced, never removed, so attributes set by
                // earlier calls stay on the element.
                for(Iterator<String> itrAttr = item.keySet().iterator();itrAttr.hasNext();){
                    String name = itrAttr.next();
                    if(!"key".equals(name)&&!"value".equals(name))
                        itemNode.addAttribute(name, item.get(name));
                }
                itemNode.setText(value);
            }
            else{
                if(itemNode!=null){
                    Element parent = itemNode.getParent();
                    if(parent!=null){
                        parent.remove(itemNode);
                    }
                }
            }
        }
        save();
    }

    /**
     * Reads the document, not the cache, and returns one map per matching Item of the locale; an
     * unknown locale gives an empty list.
     */
    public List<Map<String,String>> getResourcesList(String locale,Map<String,String> filter){

        List<Map<String,String>> resultList = new ArrayList<Map<String,String>>();
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        sb.append("/Resource/Locale[@name=\"").append(locale).append("\"]");
        Element langNode = (Element)xmlDoc.selectSingleNode(sb.toString());
        if(langNode==null){
            return resultList;
        }
        for(Object itemNode : langNode.elements("Item")){
            if(matchFilter((Element)itemNode,filter)){
                resultList.add(getElementMap((Element)itemNode));
            }
        }
        return resultList;
    }

    /**
     * Contains every attribute of the element plus its text, which is put last under value and
     * replaces any attribute with that name.
     */
    private Map<String,String> getElementMap(Element element){

        Map<String,String> param = new HashMap<String,String>();
        Iterator itrAttr = element.attributeIterator();
        while(itrAttr.hasNext()){
            Attribute attr = (Attribute) itrAttr.next();
            param.put(attr.getName(), attr.getValue());
        }
        param.put("value",element.getText());
        return param;
    }
    /**
     * A null or empty filter matches everything. Otherwise each non-null filter value must equal
     * the attribute of the same name, and null filter values are ignored; e.g. {group=menu}
     * matches the Item above but not an Item without a group attribute.
     */
    private boolean matchFilter(Element element,Map<String,String> filter){

        if(filter==null||filter.isEmpty())
            return true;
        //逐个比较属性
        for(Map.Entry<String,String> attr:filter.entrySet()){
            String key = attr.getKey();
            String value = attr.getValue();
            if(value!=null && !value.equals(element.attributeValue(key))){
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the cache map itself, or null for a locale with no entries.
     */
    public Map<String,String> getAllResources(String locale){

        return resources.get(locale);
    }
}
