package ime.core.event;

/**
 * 系统事件。type is one of the EventType strings; source is the object the event is about and
 * data carries any extra value (may be null).
 */
public class Event {
	private String type;
	private Object source;
	private Object data;

	public Event(String type, Object source, Object data) {
		this.type = type;
		this.source = source;
		this.data = data;
	}

	public String getType() {
		return type;
	}

	public Object getSource() {
		return source;
	}

	public Object getData() {
		return data;
	}
}
