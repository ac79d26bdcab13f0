package ime.core.ext;

import java.util.Map;

/**
 * 扩展接口定义
 *
 */
public interface IExtension {

    /**
     * 设置扩展服务的属性（配置信息）
     * @param props 键值对字典
     */
    public void setProperties(Map<String,String> props);

    /**
     * 获取扩展服务的属性（配置信息）
     * @return
     */
    public Map<String,String> getProperties();

    /**
     * 处理扩展服务的加载事件
     */
    public void handleLoad() throws Exception;

    /**
     * 处理扩展服务的卸出事件
     * @throws Exception
     */
    public void handleUnload() throws Exception;
}
