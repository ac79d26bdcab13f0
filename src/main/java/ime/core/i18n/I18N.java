/*
 * Static helpers that pick the current user's language and fetch formatted strings from
 * ResourceManager.
 */
package ime.core.i18n;

import ime.core.Environment;
import ime.security.LoginSession;

/**
 * 国际化处理工具
 *
 */
public class I18N {
    /**
     * 获取当前用户的语言选择
     * @return
     */
    public static String getCurrentLocale(){
        // The language is chosen in this order: the session attribute _Locale, then the
        // system.locale property, then zh_CN. Empty strings count as unset, and a failing property
        // lookup falls through to the default.
        String locale = (String)LoginSession.getCurrentAttribute("_Locale");
        if(locale!=null&&locale.length()>0)
            return locale;
        else{
            try {
                locale = Environment.instance().getSystemProperty("system.locale");
            }
            catch (Exception e) {
            }
            if(locale!=null&&locale.length()>0)
                return locale;
            else
                return "zh_CN";
        }
    }

    /**
     * 获取国际化字符串
     * @param appResourceID 应用资源ID
     * @param key
     * @return
     */
    public static String getString(String appResourceID,String key,Object ... objs){
        // A missing resource returns the key itself, unformatted. Otherwise the {n} placeholders
        // are filled from objs, and the unformatted text is returned if formatting throws.
        String str = ResourceManager.getInstance().getResource(getCurrentLocale(), appResourceID, key);
        if(str==null)
            return key;
        else{
            try {
                return StringFormatter.formatString(str,objs);

            }
            catch (Exception e) {
                return str;
            }
        }
    }

    /**
     * 获取国际化字符串
     * @param locale 指定的语言
     * @param appResourceID 应用资源ID
     * @param key
     * @param objs
     * @return
     */
    public static String getString(String locale,String appResourceID,String key,Object ... objs){
        String str = ResourceManager.getInstance().getResource(locale,appResourceID, key);
        if(str==null)
            return key;
        else{
            try {
                return StringFormatter.formatString(str,objs);

            }
            catch (Exception e) {
                    return str;
            }
        }
    }

}
