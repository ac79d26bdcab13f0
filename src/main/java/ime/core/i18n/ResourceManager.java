/*
 * Keeps one resource set per application ID and routes lookups and updates to it, lowercasing the
 * locale first. The shared instance builds its map on creation by scanning the applications folder
 * of domain 1's storage. reload rebuilds the map from disk, and setResourceSet creates a set on
 * demand for an unknown ID. I18N reads strings through getResource.
 */
package ime.core.i18n;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.document.DocumentStorage;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 国际化资源管理
 *
 */
public class ResourceManager {

    private static Logger logger = Logger.getLogger(ResourceManager.class);

    /**单件操作*/
    private static ResourceManager instance;

    /**当前的所有资源集*/
    private Map<String,IResourceSet> resources = new HashMap<String,IResourceSet>();

    /**构造函数*/
    protected ResourceManager(){

        //读入应用资源
        reload();
    }

    /**
     * Created on the first call, which also scans the disk through the constructor.
     */
    public static ResourceManager getInstance(){

        if(instance==null){
            instance = new ResourceManager();
        }
        return instance;
    }

    /**
     * 添加一个语言资源集
     * @param resourceID
     * @param resourceSet
     */
    public void addResourceSet(String resourceID, IResourceSet resourceSet){
        // Replaces any set under the same ID; sets added here are dropped by the next reload,
        // which clears the map first.
        resources.put(resourceID, resourceSet);
    }
    /**
     * 重新加载所有资源
     */
    public void reload(){

        try {
            // Cleared before scanning, so a missing applications folder leaves the map empty, and
            // an exception partway through keeps only the sets added before it.
            this.resources.clear();

            //装入应用资源集
            Domain domain = Environment.instance().getDomain(1L);
            StringBuilder sb = new StringBuilder();
            File appRoot = new File(DocumentStorage.getAbsolutePath(domain.getStorageName(), "applications"));
            if(!appRoot.exists()||!appRoot.isDirectory()){
                return;
            }
            File[] apps = appRoot.listFiles();
            // Each subdirectory holding an i18n.xml becomes an ApplicationResource keyed by the
            // directory name, e.g. applications/crm/i18n.xml gives the ID crm.
            for(File app:apps){
                if(app.isDirectory()){
                    sb.setLength(0);
                    sb.append(app.getPath()).append("/").append("i18n.xml");
                    File i18nFile = new File(sb.toString());
                    if(i18nFile.exists()){
                        ApplicationResource appResource = new ApplicationResource(app.getName());
                        resources.put(app.getName(), appResource);
                    }
                }
            }
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(),ex);
        }
    }

    /**
     * 获取字符串资源
     * @param locale 语言
     * @param appResourceId 资源所属的应用ID
     * @param resourceKey
     * @return
     */
    public String getResource(String locale,String appResourceId,String resourceKey){

        //找到对应的应用资源
        IResourceSet resBundle = resources.get(appResourceId);
        // An unknown application ID gives null, which I18N turns into the key itself.
        if(resBundle==null)
            return null;
        //语言全部使用小写
        return resBundle.getResource(locale.toLowerCase(), resourceKey);
    }

    /**
     * 获取指定资源集的所有字符串
     * @param locale
     * @param appResourceId
     * @return
     */
    public Map<String,String> getResourceSet(String locale,String appResourceId,List<String> keys){
        //语言全部使用小写
        String lowerLocale = locale.toLowerCase();
        //找到对应的应用资源
        IResourceSet resBundle = resources.get(appResourceId);
        // Returns null for an unknown application, but an empty map for a known one that lacks the
        // locale.
        if(resBundle!=null)
            return resBundle.getResourceSet(lowerLocale,keys);
        return null;
    }

    /**
     * 更新资源集
     * @param locale
     * @param appResourceId
     * @param items
     * @throws Exception
     */
    public void setResourceSet(String locale,String appResourceId,List<Map<String,String>> items) throws Exception{

        //语言全部使用小写
        String lowerLocale = locale.toLowerCase();

        //找到对应的应用资源
        IResourceSet appResource = resources.get(appResourceId);
        // An unknown ID gets a new ApplicationResource, which starts from an empty document when
        // its file is absent; its save then writes to that application's i18n.xml path.
        if(appResource==null){
            appResource = new ApplicationResource(appResourceId);
            resources.put(appResourceId, appResource);
        }

        appResource.setResourceSet(lowerLocale, items);
    }

    /**
     * 删除指定键的语言资源
     * @param appResourceId
     * @param item
     * @throws Exception
     */
    public void removeLanguageResource(String appResourceId,String item) throws Exception{

        //找到对应的应用资源
        IResourceSet appResource = resources.get(appResourceId);
        // Unknown IDs are ignored.
        if(appResource!=null){
            appResource.removeLanguageResource(item);
        }
    }

    /**
     * 获取指定应用资源集的所有资源列表
     * @param locale 指定语言
     * @param appResourceID 应用资源ID
     * @param filter 输出过滤器
     */
    public List<Map<String,String>> getResourcesList(String locale,String appResourceID,Map<String,String> filter){
        //语言全部使用小写
        String lowerLocale = locale.toLowerCase();

        //找到对应的应用资源
        IResourceSet resBundle = resources.get(appResourceID);
        if(resBundle!=null)
            return resBundle.getResourcesList(lowerLocale,filter);
        return null;
    }

    /**
     * 获取指定语言的所有资源
     * @param locale
     * @return
     */
    public Map<String,Map<String,String>> getAllResources(String locale,List<String> systemResources){

        //语言全部使用小写
        String lowerLocale = locale.toLowerCase();

        // Maps each application ID to its strings for the locale, skipping IDs listed in
        // systemResources, which must not be null. A set with no entries for the locale
        // contributes a null value.
        Map<String,Map<String,String>> outputMap = new HashMap<String,Map<String,String>>();
        Set resKeys = resources.keySet();
        for(Iterator itrKeySet=resKeys.iterator();itrKeySet.hasNext();){
            String resKey = (String)itrKeySet.next();
            //不返回name为系统资源的数据
            if(systemResources.contains(resKey))
                continue;

            IResourceSet set = resources.get(resKey);
            if(set!=null)
                outputMap.put(resKey, set.getAllResources(lowerLocale));
        }
        return outputMap;
    }
}
