/*
 * Contract for delivering one string message to a named destination.
 */
package ime.message;

/**
 * 消息发送器。
 *
 */
public interface IMessageSender 
{
	void sendMessage(String destination, String message);
}
