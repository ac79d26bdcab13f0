/*
 * Keeps localized strings in memory only. They are loaded from an XML file whose root holds Item
 * elements, each with a key attribute and Locale children that name a language and carry its text.
 * load fills a locale-to-key-to-text map, and later set and remove calls change only that map;
 * nothing is written back to the file.
 */
package ime.core.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 默认国际化资源集
 *
 */
public class DefaultResourceSet implements IResourceSet{

    private static Logger logger = Logger.getLogger(DefaultResourceSet.class);

    /**
     * Locale names read from the file are lowercased; names passed to the setters are stored as
     * given.
     */
    private Map<String,Map<String,String>> resources = new HashMap<String,Map<String,String>>();

    /**
     * Returns false when the path is not a file or cannot be parsed, leaving the map unchanged. On
     * success, items are merged into what earlier loads stored, with later values replacing
     * earlier ones for the same locale and key.
     */
    public boolean load(String xmlFile){

        File file = new File(xmlFile);
        Document xmlDoc = null;
        Element nodeRoot = null;
        if(!file.exists() || !file.isFile())
            return false;

        try (FileInputStream in = new FileInputStream(xmlFile)) {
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
        if(xmlDoc==null)
            return false;

        //写入语言资源
        List itemList = nodeRoot.elements("Item");
        for(Object node:itemList){
            loadItem((Element)node);
        }
        return true;
    }

    /**
     * Spreads one Item across locales, e.g. <Item key="ok"><Locale name="EN">OK</Locale></Item>
     * stores ok -> OK under en.
     */
    private void loadItem(Element itemNode){

        String key = itemNode.attributeValue("key");
        List localeList = itemNode.elements("Locale");
        for(Object node:localeList){
            Element localeNode = (Element)node;
            String localeName =localeNode.attributeValue("name").toLowerCase();
            String value = localeNode.getText();
            Map<String,String> localeMap = resources.get(localeName);
            if(localeMap==null){
                localeMap = new HashMap<String,String>();
                resources.put(localeName, localeMap);
            }
            localeMap.put(key, value);
        }
    }

    public String getResource(String locale,String key){
        Map<String,String> langMap = resources.get(locale);
        if(langMap!=null)
            return langMap.get(key);
        else
            return null;
    }
    public void setResource(String locale,String key,String value){
        Map<String,String> langMap = resources.get(locale);
        if(langMap!=null)
            langMap.put(key,value);
        else{
            langMap = new HashMap<String,String>();
            langMap.put(key,value);
            resources.put(locale, langMap);
        }
    }

    /**
     * Every requested key appears in the result, with null for absent keys; an unknown locale
     * gives an empty map.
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
     * Skips entries with no key. A null or empty value removes the key, any other value replaces
     * it, and extra entries in an item map are ignored.
     */
    public void setResourceSet(String locale, List<Map<String, String>> items)throws Exception{
        Map<String,String> langMap = resources.get(locale);
        if(langMap==null){
            langMap = new HashMap<String,String>();
            resources.put(locale, langMap);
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
        }
    }

    /**
     * Removes the key from every locale map.
     */
    public void removeLanguageResource(String key) throws Exception {

        for(Iterator<Map<String,String>> itrLang = resources.values().iterator();itrLang.hasNext();){
            Map<String,String> langMap = itrLang.next();
            if(langMap.containsKey(key)){
                langMap.remove(key);
            }
        }
    }

    public List<Map<String,String>> getResourcesList(String locale,Map<String,String> filter){

        return null;
    }

    /**
     * Returns the stored map, or null for an unknown locale.
     */
    public Map<String,String> getAllResources(String locale){
        return resources.get(locale);
    }
}
