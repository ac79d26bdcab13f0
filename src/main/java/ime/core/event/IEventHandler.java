package ime.core.event;

/**
 * 全局事件处理接口。
 */
public interface IEventHandler {
    
    /**
     * 处理事件。可以通过 getType() 获得触发事件的类型，并根据不同的事件类型
     * 做出不同的处理。
     */
    void handleEvent(Event evt) throws Exception;
}
