/*
 * Contract for a source of localized strings keyed by locale and key, with bulk reads and writes,
 * key removal across all locales, filtered listing and whole-locale access.
 */
package ime.core.i18n;

import java.util.List;
import java.util.Map;

/**
 * 国际化资源集接口
 *
 */
public interface IResourceSet {

    public String getResource(String locale,String key);
    public void setResource(String locale,String key,String value);
    public Map<String, String> getResourceSet(String locale, List<String> keys);
    public void setResourceSet(String locale, List<Map<String, String>> items)throws Exception;
    public void removeLanguageResource(String key) throws Exception;
    public List<Map<String,String>> getResourcesList(String locale,Map<String,String> filter);
    public Map<String,String> getAllResources(String locale);

}
