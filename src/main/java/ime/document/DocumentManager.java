/*
 * Keeps an in-memory registry of locks, keyed by uid. lock creates an entry on first use and
 * records the holder. unlock removes the entry when the same holder releases it. All access goes
 * through the one synchronized instance, so a lock check and its update never interleave between
 * threads.
 */
package ime.document;

import ime.security.entity.Principal;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DocumentManager {
	
	private static DocumentManager instance;
	private Map<String, Document> documents = new HashMap<String,Document>();
	
	private DocumentManager()
	{
		
	}
	/**
	 * Creates the single instance lazily; synchronized so two first callers cannot each build one.
	 */
	public static synchronized DocumentManager getInstance()
	{
		if(instance==null){
			instance = new DocumentManager();
		}
		return instance;
	}
	public synchronized Document getDocument(String uid)
	{
		return documents.get(uid);
	}

	/**
	 * If another holder has the lock, overlook true takes it over. Otherwise this throws with the
	 * holder's name and the lock time, written as year-month-day hour:minute:second with unpadded
	 * fields. A call by the current holder does nothing.
	 */
	public synchronized void lock(String uid, Principal operator, boolean overlook) throws Exception{
		Document document = this.documents.get(uid);
		if(document==null){
			document = new Document();
			document.setUid(uid);
			this.documents.put(uid, document);
		}
		
		if(document.getState()==Document.State.LOCKED){
			if(overlook){
				document.setState(Document.State.LOCKED);
				document.setLockUser(operator);
			}else{
				if(document.getLockUser().getId() == operator.getId()){	//已经锁定
					//do nothing
				}else{
					StringBuilder buffer = new StringBuilder();
					Calendar updateTime = document.getUpdateTime();
					buffer.append("文件已被").append(document.getLockUser().getName()).append("于");
					// Calendar.MONTH counts from 0, so 1 is added to get the calendar month.
					buffer.append(updateTime.get(Calendar.YEAR)).append("-").append(updateTime.get(Calendar.MONTH) + 1).append("-").append(updateTime.get(Calendar.DATE));
					buffer.append(" ").append(updateTime.get(Calendar.HOUR_OF_DAY)).append(":").append(updateTime.get(Calendar.MINUTE)).append(":").append(updateTime.get(Calendar.SECOND));
					buffer.append("锁定。");
					throw new Exception(buffer.toString());
				}
			}
		}else{
			document.setState(Document.State.LOCKED);
			document.setLockUser(operator);
		}
	}
	/**
	 * Removing the entry means a later lock starts from a fresh Document. A caller who is not the
	 * holder gets no error, and the lock stays.
	 */
	public synchronized void unlock(String uid, Principal operator){
		Document document = this.documents.get(uid);
		if(document==null){
			return ;
		}else{
			if(document.getLockUser().getId() == operator.getId()){	//已经锁定
				this.documents.remove(uid);
			}
			else{
				//无法解锁
			}
		}
	}

}
