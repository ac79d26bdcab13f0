/*
 * Wraps a Hibernate query so scripts can bind named parameters, page results, run updates and read
 * rows, which come back as a script array. Map rows that carry a "$type$" key are wrapped as
 * JSEntity for that entity name, so scripts can read, change and save them.
 */
package ime.core.script;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;

public class ScriptQuery {
	private Query query;

	public ScriptQuery(Query query) {
		this.query = query;
	}
	
	public void setString(String name,String value) {
		query.setString(name, value);
	}
	
	public void setInt(String name,int value) {
		query.setInteger(name, value);
	}
	
	public void setLong(String name,long value) {
		query.setLong(name, value);
	}
	
	public void setBoolean(String name,boolean value) {
		query.setBoolean(name, value);
	}
	
	public void setDouble(String name,double value) {
		query.setDouble(name, value);
	}
	
	public void setTimestamp(String name,Date value){
		query.setTimestamp(name, value);
	}
	
	public void setTimestamp(String name,Object val){
		if(val==null) {
			return;
		}
		// Only a script Date, recognized by its class name, is bound, using its millisecond value;
		// null or any other type leaves the parameter unbound.
		if(val.getClass().getName().equals("org.mozilla.javascript.NativeDate")) {
			Date date = new Date(Double.valueOf(ScriptRuntime.toNumber(val)).longValue());
			query.setTimestamp(name, date);
		}		

	}

	public void setFirstResult(Integer n) {
		query.setFirstResult(n);
	}

	public void setMaxResults(Integer n) {
		query.setMaxResults(n);
	}

	public int executeUpdate() {
		return query.executeUpdate();
	}

	public NativeArray executeQuery() {
		return toNativeArray(query.list());
	}
	
	@SuppressWarnings("rawtypes")
	public static NativeArray toNativeArray(List list) {
		List result = new ArrayList();
		for(int i=0;i<list.size();i++) {
			Object obj = list.get(i);
			if(obj instanceof Map) {
				Map item = (Map)obj;
				if(item.containsKey("$type$")) {
					result.add(new JSEntity(item,(String)item.get("$type$")));
				} else {
					result.add(obj);
				}
			} else {
				result.add(obj);
			}
		}

		// Other rows, such as scalars or object arrays, go into the array unchanged.
		return new NativeArray(result.toArray());
	}
}
